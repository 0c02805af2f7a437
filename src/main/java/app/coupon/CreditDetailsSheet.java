/*
 * A bottom sheet that loads one wallet status from the repository and shows its amount and a list
 * of detail entries. The int passed at construction picks both the request to make (BALANCE_TYPE
 * or INCOME_TYPE) and the heading text. loadWallet hides the main content behind a progress view.
 * On success, control flows through showWallet into bindWallet, which fills balanceText and the
 * shared walletDetails list that the inner adapter reads. On failure, the progress view switches
 * to retry, and tapping it runs loadWallet again. Every request is added to a CompositeDisposable,
 * which is disposed when the sheet leaves the window.
 */
package app.coupon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.marketqr.customer.R;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.WalletDetail;
import ir.alvitia.android.model.api.GetWalletStatusOutput;
import ir.alvitia.ui.ActionBar.BottomSheet;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.RecyclerListView;

import app.repository.AppRepository;
import app.support.FormatUtils;
import io.reactivex.disposables.CompositeDisposable;
import network.ApiCall;
import utils.AndroidUtilities;

import java.util.ArrayList;

public class CreditDetailsSheet extends BottomSheet {

    /**
     * These are the values the constructor's type argument is compared against. Any other value
     * matches no request in loadWallet and no heading.
     */
    public static int INCOME_TYPE = 0;
    public static int BALANCE_TYPE = 1;

    /**
     * The row holding the detail list. It is hidden when the loaded details come back empty.
     */
    private final View detailsRow;

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Backing list for WalletDetailsAdapter. bindWallet appends to it and then calls refreshList
     * so the list redraws.
     */
    private final ArrayList<WalletDetail> walletDetails = new ArrayList<>();
    private TextView balanceText;
    private FrameLayout progressContainer;
    private ProgressRetryView progressView;
    private LinearLayout mainContent;
    private int walletType;

    private WalletDetailsAdapter adapter;
    private TextView typeLabel;

    public CreditDetailsSheet(Context context, int type){
        super(context, true);
        walletType = type;
        View view = LayoutInflater.from(context).inflate(R.layout.credit_details, null);
        detailsRow = view.findViewById(R.id.rowCardView);
        balanceText = view.findViewById(R.id.textViewWalletAmount);
        progressContainer = view.findViewById(R.id.progressContainer);
        progressView = new ProgressRetryView(context);
        // The retry view's delegate is loadWallet itself, so a retry resets the visibilities and
        // starts a new request.
        progressView.setDelegate(this::loadWallet);
        progressContainer.addView(progressView, LayoutHelper.create(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainContent = view.findViewById(R.id.linearLayoutMain);
        typeLabel = view.findViewById(R.id.textViewCredit);
        // Starts in the loading state. loadWallet sets the same visibilities again, so a retry
        // looks the same as the first load.
        mainContent.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        LinearLayout parent = view.findViewById(R.id.linearLayout);
        RecyclerListView mListView = new RecyclerListView(context);
        mListView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new WalletDetailsAdapter(context);
        mListView.setAdapter(adapter);
        // The list is created in code and appended as the last child of the inflated LinearLayout.
        parent.addView(mListView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View btn = view.findViewById(R.id.button);
        btn.setOnClickListener(this::onCloseClick);
        this.setCustomView(view);
        // The request starts from the constructor, so loading begins as soon as the sheet is
        // created, before it is shown.
        loadWallet();
        // walletDetails is still empty at this point, so this only draws an empty list.
        refreshList();

        // Picks the heading by type. Any other value keeps the layout's own text.
        if(type == BALANCE_TYPE){
            typeLabel.setText("موجودی فعلی من :");
        }else if(type == INCOME_TYPE){
            typeLabel.setText("درآمد من :");
        }
    }

    private void loadWallet() {
        mainContent.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        // Stays null when walletType matches neither constant. In that case no request is made and
        // the progress view stays shown.
        ApiCall<MessengerOutput<GetWalletStatusOutput>> callTask = null;
        if (walletType == BALANCE_TYPE) {
            // A failed load turns the spinner into a retry button.
            callTask = AppRepository.getInstance().getVisitorWalletStatus(new LoadListener<GetWalletStatusOutput>() {
                @Override
                public void onDidLoad(GetWalletStatusOutput item) {
                    showWallet(item);
                }

                @Override
                public void onError(Exception error) {
                    progressView.showRetry();
                }
            });
        } else if(walletType == INCOME_TYPE){
            callTask = AppRepository.getInstance().getWalletStatus(new LoadListener<GetWalletStatusOutput>() {
                @Override
                public void onDidLoad(GetWalletStatusOutput item) {
                    showWallet(item);
                }

                @Override
                public void onError(Exception error) {
                    progressView.showRetry();
                }
            });
        }

        // Only a call that was actually started is tracked, so that onDetachedFromWindow can
        // dispose it.
        if(callTask != null) {
            disposables.add(callTask);
        }
    }

    private void onCloseClick(View view){
        this.dismiss();
    }

    /**
     * Runs from the success callback. A null item still swaps to the main content but leaves the
     * balance text and list as they were.
     */
    private void showWallet(GetWalletStatusOutput item){
        mainContent.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        if(item != null){
            bindWallet(item.wallet_amount, item.wallet_details);
        }
    }

    private void bindWallet(long balance, ArrayList<WalletDetail> details) {
        balanceText.setText(FormatUtils.formatCredit(balance));
        // A null list leaves the row's visibility alone, an empty list hides the row, and
        // otherwise the entries are appended.
        if(details != null){
            if(details.isEmpty()){
                detailsRow.setVisibility(View.GONE);
            }else{
                detailsRow.setVisibility(View.VISIBLE);
                walletDetails.addAll(details);
            }
        }
        refreshList();
    }

    /**
     * The adapter is null only before the constructor creates it.
     */
    public void refreshList() {
        if (adapter == null)
            return;

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(disposables != null){
            // Disposing ends the tracked calls. A disposed CompositeDisposable also disposes
            // anything added to it afterwards.
            disposables.dispose();
        }
    }

    private class WalletDetailsAdapter extends RecyclerListView.RecyclerAdapter {
        public WalletDetailsAdapter(Context context) {
        }
        @Override
        public int getItemCount() {
            return walletDetails.size();
        }

        /**
         * Returning false for every position makes every row non-clickable through isEnabled
         * below.
         */
        public boolean isPositionEnabled(int position) {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // There is a single view type, 0, so the margin branch in onCreateViewHolder runs for
            // every row.
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((WalletDetailView) holder.itemView).setData(walletDetails.get(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row is a WalletDetailView, which is why onBindViewHolder can cast itemView
            // back to it before calling setData.
            View view = new WalletDetailView(getContext());

            if (viewType != 2) {
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
                view.setLayoutParams(layoutParams);
            }

            return new RecyclerListView.RecyclerViewHolder(view);
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return isPositionEnabled(holder.getAdapterPosition());
        }
    }
}
