/*
 * Shows the user's completed orders as a paged list, with a progress footer while a page loads.
 * loadOrders asks for orders in the Done state from the stored cursor, appends the result and
 * calls refreshItems. refreshItems recomputes the item range and footer position that OrderAdapter
 * reads. The first page is requested from createView, and later pages when the adapter binds a row
 * near the end. Tapping an order card opens a dialog with that order's details.
 */
package app.shop;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import theme.ThemeColors;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.Order;
import ir.alvitia.android.model.api.GetTokenOrdersInput;
import ir.alvitia.android.model.api.GetTokenOrdersOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.AlertDialog;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.RecyclerListView;

import app.coupon.OrderCardView;
import app.coupon.OrderDetailView;
import app.coupon.ProgressRetryView;

import utils.AndroidUtilities;
import utils.StringResources;

import network.ApiCall;

import java.util.ArrayList;

public class BoughtOrdersFragment extends BaseFragment {
    private OrderAdapter adapter;
    private Context context;
    private int itemCount;
    /**
     * Range of order rows, start inclusive and end exclusive, or -1 for both when there are no
     * orders.
     */
    private int itemStart = -1;
    private int itemEnd = -1;
    private ArrayList<Order> orders = new ArrayList<>();
    /**
     * Set from has_continue; once false, loadOrders returns at its guard.
     */
    private boolean hasMore = true;
    /**
     * Blocks overlapping requests and decides whether the footer row is laid out.
     */
    private boolean loading = false;
    /**
     * Null for the first page, then the server's next_start_id.
     */
    private String nextStartId;
    private int footerPosition = -1;

    /**
     * Example: with 3 orders and a request in flight, order rows are 0-2, the footer is at 3 and
     * itemCount is 4. Without the request, itemCount is 3 and footerPosition is -1.
     */
    private void refreshItems() {
        footerPosition = -1;
        itemStart = -1;
        itemEnd = -1;
        itemCount = 0;
        int size = orders.size();
        if (size > 0) {
            itemStart = itemCount;
            itemCount += size;
            itemEnd = itemCount;
        }
        if (loading) {
            footerPosition = itemCount;
            itemCount++;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebinds the visible rows with the current data when the fragment returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing while a request is in flight or after the last page has arrived.
     */
    public void loadOrders() {
        if (loading || !hasMore) {
            return;
        }
        // The flag is set before refreshItems so the footer row shows for the whole request.
        loading = true;
        refreshItems();
        ApiCall<MessengerOutput<GetTokenOrdersOutput>> call = getApi().getTokenOrders(GetTokenOrdersInput.StateEnum.Done, nextStartId, new LoadListener<GetTokenOrdersOutput>() {
            @Override
            public void onDidLoad(GetTokenOrdersOutput getTokenOrdersOutput) {
                loading = false;
                // The page is appended and the cursor stored before refreshItems; with loading
                // already false, the footer row is removed in the same pass.
                orders.addAll(getTokenOrdersOutput.orders);
                BoughtOrdersFragment.this.hasMore = getTokenOrdersOutput.has_continue;
                BoughtOrdersFragment.this.nextStartId = getTokenOrdersOutput.next_start_id;
                refreshItems();
            }

            @Override
            public void onError(Exception e) {
                // An error keeps hasMore and nextStartId, so the next trigger asks for the same
                // page again.
                loading = false;
                ToastUtils.showShortToast(BoughtOrdersFragment.this.getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
                refreshItems();
            }
        });
        // disposables is checked for null here.
        if (disposables != null) {
            disposables.add(call);
        }
    }

    /**
     * Wraps an OrderDetailView for the order in an action card; its single button dismisses the
     * dialog.
     */
    public void showOrderDetail(Order order) {
        AlertDialog.AlertDialogBuilder alertDialogBuilder = new AlertDialog.AlertDialogBuilder(getParentActivity());
        OrderDetailView orderDetailView = new OrderDetailView(context);
        orderDetailView.setItem(order);
        alertDialogBuilder.setView(ViewFactory.createActionCard(context, StringResources.getString(R.string.boughtDetail), StringResources.getString(R.string.gotIt), orderDetailView, new ViewFactory.ActionCallback() {
            @Override
            public void onAction() {
                BoughtOrdersFragment.this.dismissCurrentDialog();
            }
        }));
        showDialog(alertDialogBuilder.create());
    }

    private class OrderAdapter extends RecyclerListView.RecyclerAdapter {
        private Context context;

        public OrderAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        /**
         * Counts view types 0 and 1; this adapter only produces 1, which is used for order rows.
         */
        public boolean isSelectablePosition(int position) {
            int viewType = getItemViewType(position);
            return viewType == 0 || viewType == 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Order rows are type 1, the footer is 20 and anything else is -1.
            if (position >= itemStart && position < itemEnd) {
                return 1;
            }
            return position == footerPosition ? 20 : -1;
        }

        @Override
        public boolean onFailedToRecycleView(RecyclerView.ViewHolder viewHolder) {
            // Returns true for order rows, so RecyclerView reuses them even when transient state
            // blocked recycling.
            return isSelectablePosition(viewHolder.getAdapterPosition());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Order rows bind the order at position minus itemStart.
            switch (viewHolder.getItemViewType()) {
                case 0:
                case 1:
                    ((OrderCardView) viewHolder.itemView).setItem(orders.get(position - itemStart));
                }
            // Request the next page when binding near the end of the list
            if (position - itemStart >= itemEnd - 5) {
                // Example: with itemStart 0 and itemEnd 20, binding position 15 or later triggers
                // a request. Rows bound again later in the same range trigger it again, but the
                // loading and hasMore guards in loadOrders turn those repeats into no-ops.
                AndroidUtilities.runOnUIThread(BoughtOrdersFragment.this::loadOrders);
            }
        }

        @Override 
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            FrameLayout cell = null;
            switch (viewType) {
                case 1:
                    cell = new OrderCardView(getParentActivity());
                    ((OrderCardView) cell).setDelegate((OrderCardView.OrderListener) BoughtOrdersFragment.this::showOrderDetail);
                    break;
                case 20:
                    cell = new ProgressRetryView(this.context);
                    break;
                default:
                    break;
            }
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(-1, -2);
            // No row here has type 3, so every row gets 16dp side margins, 4dp on top and 8dp
            // below.
            if (viewType != 3) {
                layoutParams.setMargins(AndroidUtilities.dp(16.0f), AndroidUtilities.dp(4.0f), AndroidUtilities.dp(16.0f), AndroidUtilities.dp(8.0f));
            } else {
                layoutParams.setMargins(AndroidUtilities.dp(16.0f), AndroidUtilities.dp(4.0f), 0, AndroidUtilities.dp(16.0f));
            }
            cell.setLayoutParams(layoutParams);
            return new RecyclerListView.RecyclerViewHolder(cell);
        }
    }

    @Override
    public View createView(Context context) {
        this.context = context;
        this.actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        this.actionBar.setTitle(StringResources.getString(R.string.boughtHistory));
        if (AndroidUtilities.isTablet()) {
            this.actionBar.setOccupyStatusBar(false);
        }
        this.actionBar.setAllowOverlayTitle(true);
        this.actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                switch (id) {
                    case -1:
                        BoughtOrdersFragment.this.finishFragment();
                        return;
                    default:
                        return;
                }
            }
        });
        this.adapter = new OrderAdapter(context);
        this.fragmentView = new FrameLayout(context);
        this.fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        RecyclerListView recyclerListView = new RecyclerListView(context);
        recyclerListView.setVerticalScrollBarEnabled(false);
        recyclerListView.setPadding(0, 0, 0, AndroidUtilities.dp(48.0f));
        recyclerListView.setClipToPadding(false);
        recyclerListView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        ((FrameLayout) this.fragmentView).addView(recyclerListView, LayoutHelper.createFrame(-1, -1, Gravity.TOP | Gravity.LEFT));
        recyclerListView.setAdapter(this.adapter);
        View emptyView = ViewFactory.createPlaceholder(context, null);
        recyclerListView.setEmptyView(emptyView);
        ((FrameLayout) this.fragmentView).addView(emptyView, LayoutHelper.createFrameWithMargins(-1, -1.0f, Gravity.TOP | Gravity.LEFT, 0.0f, 0.0f, 0.0f, 90.0f));
        // The first page is requested after the adapter is attached, so the footer shown by
        // refreshItems reaches the list at once.
        loadOrders();
        return this.fragmentView;
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        // With no orders and no request yet, this sets itemCount to 0.
        refreshItems();
        return true;
    }
}
