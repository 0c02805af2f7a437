/*
 * Shows the wallet balance above a list of wallet transactions that is loaded page by page with a
 * cursor. Every onResume calls reload, which refreshes the balance text, drops any page request
 * still in flight, clears the list and asks for the first page with a null cursor. Each page
 * appends its transactions and stores next_start_id and has_continue, and recalculateRows then
 * lays out the transaction rows plus a trailing progress row while more pages remain. Binding a
 * row near the end asks for the next page, and loadTransactions refuses to run while a request is
 * pending or when no pages remain, so repeated binds start only one request at a time.
 */
package app.shop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.marketqr.customer.R;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.WalletTransaction;
import ir.alvitia.android.model.api.GetWalletStatusOutput;
import ir.alvitia.android.model.api.GetWalletTransactionsOutput;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;
import ir.alvitia.ui.Components.RecyclerListView;

import app.coupon.DividerItemDecoration;
import app.coupon.ProgressRetryView;
import app.coupon.WalletTransactionView;
import app.repository.AppRepository;

import app.support.FormatUtils;
import utils.AndroidUtilities;
import network.ApiCall;

import java.util.ArrayList;

public class WalletTransactionsFragment extends BaseFragment {

    /**
     * Set while a page request is pending; loadTransactions returns at once while it is true.
     */
    private boolean loading;
    private LinearLayout contentLayout;
    private TransactionsAdapter adapter;
    private RecyclerListView recyclerView;
    /**
     * Adapter item count: the transactions plus one progress row when hasMore is set.
     */
    private int totalCount;
    /**
     * Cursor for the next page, taken from next_start_id; null asks for the first page.
     */
    private String nextStartId = null;
    /**
     * Comes from has_continue of the last page; once it is false, loadTransactions stops asking
     * and the progress row disappears.
     */
    private boolean hasMore = true;
    /**
     * Set when a page request fails; the progress row then shows its retry state, and the
     * end-of-list prefetch in onBindViewHolder is held back.
     */
    private boolean loadFailed;
    /**
     * The last page request started, kept so that reload can dispose it.
     */
    private ApiCall<MessengerOutput<GetWalletTransactionsOutput>> pageCall;
    private ArrayList<WalletTransaction> transactions = new ArrayList<>();

    private int transactionsStart;
    private int transactionsEnd;
    private int loadingRow;

    private void loadTransactions() {
        if (loading || !hasMore) {
            return;
        }

        loading = true;
        ApiCall<MessengerOutput<GetWalletTransactionsOutput>> call = this.getApi().getWalletTransactions(
                nextStartId,
                new LoadListener<GetWalletTransactionsOutput>() {
                    @Override
                    public void onDidLoad(GetWalletTransactionsOutput result) {
                        loading = false;
                        nextStartId = result.next_start_id;
                        hasMore = result.has_continue;
                        // The new page goes after the earlier ones; when hasMore has just turned
                        // false, the rebuild that follows drops the progress row.
                        transactions.addAll(result.transactions);
                        recalculateRows();
                    }

                    @Override
                    public void onError(Exception e) {
                        // On error hasMore stays true, so the progress row stays and shows a retry
                        // button that asks for the same cursor again.
                        loading = false;
                        loadFailed = true;
                        recalculateRows();
                    }
                });
        if (call != null) {
            pageCall = call;
            disposables.add(call);
        }
    }

    private void loadWalletStatus() {
        // The balance comes from a separate repository request; its error is ignored, leaving the
        // previous text in place.
        final ApiCall<MessengerOutput<GetWalletStatusOutput>> call = AppRepository.getInstance().getVisitorWalletStatus(new LoadListener<GetWalletStatusOutput>() {
            @Override
            public void onDidLoad(GetWalletStatusOutput result) {
                // contentLayout is null until createView runs, so a result arriving before then is
                // dropped.
                if (result != null && contentLayout != null) {
                    TextView textView = contentLayout.findViewById(R.id.textViewValue);
                    textView.setText(FormatUtils.formatCredit(result.wallet_amount));
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
        if (call != null) {
            disposables.add(call);
        }
    }

    private void reload() {
        loadWalletStatus();
        // The paging state is reset before loading so the first page starts from a null cursor.
        // Order matters here: if loading were still true, loadTransactions would return without
        // requesting anything. A page still on its way belongs to the old list, so it is dropped.
        if (pageCall != null) {
            pageCall.dispose();
        }
        loading = false;
        loadFailed = false;
        nextStartId = null;
        transactions.clear();
        hasMore = true;
        loadTransactions();
        // Right after a reload, the list has transactionsStart -1 and hasMore is true, so this
        // shows a single progress row: loadingRow 0 and totalCount 1.
        recalculateRows();
    }

    private void recalculateRows() {
        if (transactions == null) {
            return;
        }

        transactionsStart = -1;
        transactionsEnd = -1;
        loadingRow = -1;
        totalCount = 0;

        int transactionsCount = transactions.size();
        if (transactionsCount > 0) {
            // Transactions always begin at position 0; 20 transactions fill positions 0 to 19, and
            // transactionsEnd is 20, exclusive.
            transactionsStart = totalCount;
            transactionsEnd = transactionsStart + transactionsCount;
            totalCount = transactionsEnd;
        }
        // A trailing progress row is shown while more pages remain.
        if (hasMore) {
            // With 20 transactions and more pages to come, the progress row is position 20 and
            // totalCount is 21; with no transactions and no more pages, totalCount is 0.
            loadingRow = totalCount;
            totalCount++;
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View createView(final Context context) {
        fragmentView = new FrameLayout(context);
        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        actionBar.setTitle(getParentActivity().getResources().getString(R.string.transactions));

        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        // The inflated layout holds the textViewValue that loadWalletStatus fills, and the list
        // card is appended after its existing children.
        contentLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.coupon_account_content, null);

        recyclerView = new RecyclerListView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        MyCardView cardView = new MyCardView(context);
        cardView.addView(recyclerView, LayoutHelper.createFrame(-1, -2));
        contentLayout.addView(cardView, LayoutHelper.createLinear(-1, -2, 1, 8, 16, 8, 16));

        adapter = new TransactionsAdapter(context);
        recyclerView.setAdapter(adapter);
        recyclerView.setPadding(0, 0, 0, 0);

        ((FrameLayout) fragmentView).addView(contentLayout);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(ContextCompat.getDrawable(context, R.drawable.divider));
        recyclerView.addItemDecoration(itemDecoration);

        String title = "تراکنشی موجود نیست";
        View empty = ViewFactory.createPlaceholder(context, title);
        recyclerView.setEmptyView(empty);
        // The placeholder sits in the same card as the list and is registered as the list's empty
        // view.
        cardView.addView(empty, LayoutHelper.createLinear(-1, -1, 51, 0, 32, 0, 32));

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restarts from the first page, discarding the pages loaded before.
        reload();
    }

    class TransactionsAdapter extends RecyclerListView.RecyclerAdapter {

        private Context context;

        public TransactionsAdapter(Context context) {
            this.context = context;
        }

        public boolean isPositionEnabled(int position) {
            // No row takes clicks.
            return false;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return isPositionEnabled(holder.getAdapterPosition());
        }

        @Override
        public int getItemCount() {
            return totalCount;
        }

        @Override
        public int getItemViewType(int position) {

            // Only the progress row is type 1; every other position is a transaction row.
            if (position == loadingRow) {
                return 1;
            } else if (position >= transactionsStart && position < transactionsEnd) {
                return 0;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                default:
                    view = new View(context);
                    break;
                case 1:
                    view = new ProgressRetryView(context);
                    break;
                case 0:
                    view = new WalletTransactionView(context);
                    int dp = AndroidUtilities.dp(4f);
                    view.setPadding(0, dp, 0, dp);
                    break;

            }
            return new RecyclerListView.RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            switch (holder.getItemViewType()) {
                case 0:
                    WalletTransactionView view = (WalletTransactionView) holder.itemView;
                    view.setLayoutParams(LayoutHelper.createLinear(-1, -2, 17, 4, 8, 4, 8));

                    // transactionsStart is 0 whenever transaction rows exist, so the list index
                    // equals the position.
                    WalletTransaction data = transactions.get(position - transactionsStart);
                    view.setData(data);

                    break;
                case 1:
                    ((ProgressRetryView) holder.itemView).showState(loadFailed, () -> {
                        loadFailed = false;
                        loadTransactions();
                    });
                    break;
            }

            // Request the next page when the list nears its end; after an error the progress row
            // waits for its retry button instead.
            if ((position - transactionsStart) >= (transactionsEnd - 5) && !loadFailed) {
                // With 20 transactions at positions 0 to 19, binding position 15 or later,
                // including the progress row at 20, asks for the next page. With an empty list
                // both bounds are -1, so binding the progress row at 0 gives 1 >= -6 and asks for
                // the first page.
                loadTransactions();
            }
        }
    }

}
