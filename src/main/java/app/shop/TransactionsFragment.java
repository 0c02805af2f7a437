/*
 * Paged list of the current store's cashouts. onFragmentCreate calls reset, which clears all state
 * and asks for the first page. loadNextPage fetches from nextStartId and appends the results,
 * while the loading flag keeps at most one request running. refreshIndexes maps the list onto
 * adapter positions: cashouts fill itemsStart up to itemsEnd, followed by one loader row while
 * more pages exist. Binding a row near the end requests the next page.
 */
package app.shop;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import theme.ThemeColors;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.CashoutObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.api.GetStoreCashoutsOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;
import ir.alvitia.ui.Components.RecyclerListView;

import utils.AndroidUtilities;

import app.coupon.DividerItemDecoration;
import app.coupon.ProgressRetryView;
import app.coupon.CashoutView;

import network.ApiCall;

import java.util.ArrayList;

public class TransactionsFragment extends BaseFragment {

    private RecyclerListView recyclerView;
    private TransactionsAdapter adapter;
    /**
     * Adapter position layout rebuilt by refreshIndexes; -1 marks a section that is absent.
     */
    private int totalCount, itemsStart, itemsEnd, loaderPosition;
    private boolean loading;
    /**
     * Null asks the server for the first page; after that it holds the cursor returned with each
     * page.
     */
    private String nextStartId = null;
    private boolean hasMore = true;
    private ArrayList<CashoutObject> cashouts = new ArrayList<>();

    private void loadNextPage() {
        // A request already running or a list known to be complete makes this call do nothing,
        // however often binding calls it.
        if (loading || !hasMore)
            return;

        loading = true;

        ApiCall<MessengerOutput<GetStoreCashoutsOutput>> request = getApi().getStoreCashouts(nextStartId, getApi().getCurrentStoreCode(), new LoadListener<GetStoreCashoutsOutput>() {
            @Override
            public void onDidLoad(GetStoreCashoutsOutput output) {
                loading = false;

                // The cursor and the has_continue flag come from the same response, so the next
                // request continues after this page.
                nextStartId = output.next_start_id;
                hasMore = output.has_continue;

                cashouts.addAll(output.cashouts);

                refreshIndexes();
            }

            @Override
            public void onError(Exception ex) {
                loading = false;

                // hasMore is not changed on error, so the loader row stays in the list.
                refreshIndexes();
            }
        });
        if (request != null)
            disposables.add(request);
    }

    /**
     * Clears the cursor and the list before asking again, so the first page is not appended to old
     * rows.
     */
    private void reset() {
        loading = false;
        nextStartId = null;
        cashouts.clear();
        hasMore = true;

        refreshIndexes();
        loadNextPage();
    }

    /**
     * Example: 3 cashouts with hasMore true give itemsStart 0, itemsEnd 3, loaderPosition 3 and
     * totalCount 4. With no cashouts and hasMore false, every index is -1 and totalCount is 0.
     */
    private void refreshIndexes() {
        itemsStart = itemsEnd = loaderPosition = -1;
        totalCount = 0;

        int itemsCount = cashouts.size();
        if (itemsCount > 0) {
            itemsStart = totalCount;
            totalCount += itemsCount;
            itemsEnd = totalCount;
        }

        if (hasMore)
            loaderPosition = totalCount++;

        // The adapter is null when reset runs from onFragmentCreate before createView, so only the
        // counts are updated then.
        if (adapter != null)
            adapter.notifyDataSetChanged();

    }

    @Override
    public View createView(Context context) {

        fragmentView = new FrameLayout(context);

        // Action bar
        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        actionBar.setTitle(getContext().getResources().getString(R.string.transactions));
        if (AndroidUtilities.isTablet())
            actionBar.setOccupyStatusBar(false);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));

        recyclerView = new RecyclerListView(context);

        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        MyCardView cardView = new MyCardView(context);
        cardView.addView(recyclerView, LayoutHelper.createLayout(-1, -2));

        adapter = new TransactionsAdapter(context);
        recyclerView.setAdapter(adapter);
        recyclerView.setPadding(0, 0, 0, 0);


        ((FrameLayout) fragmentView).addView(cardView, LayoutHelper.createLayoutWithMargins(-1, -2f, Gravity.TOP, 16, 8, 16, 8));
        Drawable divider = ContextCompat.getDrawable(context, R.drawable.divider);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(divider);
        recyclerView.addItemDecoration(dividerItemDecoration);

        View placeholderView = ViewFactory.createPlaceholder(context, "تراکنشی موجود نیست");
        // The placeholder is registered with the list as its empty view and also added to the same
        // card.
        recyclerView.setEmptyView(placeholderView);
        cardView.addView(placeholderView, LayoutHelper.createLayoutWithMargins(-1, -1, Gravity.TOP | Gravity.LEFT, 0, 32, 0, 32));

        return fragmentView;
    }

    class TransactionsAdapter extends RecyclerListView.RecyclerAdapter {

        private Context context;

        public TransactionsAdapter(Context context) {
            this.context = context;
        }

        /**
         * No row is selectable; isEnabled below relies on this.
         */
        public boolean isItemSelectable(int position) {
            return false;
        }

        @Override
        public int getItemCount() {
            // Counts cashout rows plus the loader row, as computed by refreshIndexes.
            return totalCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {

                // Type 0 is a cashout row and type 1 the loader row, matching getItemViewType.
                case 0:
                    CashoutView walletTransactionView = new CashoutView(context);
                    walletTransactionView.setPadding(0, AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4));
                    view = walletTransactionView;
                    break;

                case 1:
                    view = new ProgressRetryView(context);
                    break;
                default:
                    view = new View(context);
                    break;
            }
            return new RecyclerListView.RecyclerViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // Only loaderPosition is a loader row; every other position is treated as a cashout.
            if (position == loaderPosition)
                return 1;

            return 0;
        }

        /**
         * Every bind, the loader row included, checks the trigger condition. Example: with 20
         * cashouts (itemsStart 0, itemsEnd 20), binding position 15 or later calls loadNextPage.
         * With no cashouts, both indexes are -1, so binding the loader row triggers it.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int itemType = holder.getItemViewType();

            if (itemType == 0) {
                final CashoutView tranView = (CashoutView) holder.itemView;
                tranView.setLayoutParams(LayoutHelper.createLayoutWithMargins(-1, -2, Gravity.CENTER, 4, 8, 4, 8));
                // Subtracting itemsStart turns the adapter position into an index in cashouts.
                final CashoutObject cashout = cashouts.get(position - itemsStart);
                tranView.bind(cashout, false);
            }

            // Load the next page when close to the end of the list
            if (position - itemsStart >= itemsEnd - 5)
                loadNextPage();
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder viewHolder) {
            return isItemSelectable(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();

        // Runs before createView, so the first page is requested before any view exists.
        reset();

        return true;
    }
}
