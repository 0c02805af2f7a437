/*
 * Shows a paged list of the current store's orders in the Done state below a store selector, with
 * a loading row that turns into a retry button after a failed request. createView and each
 * onResume call reload, which drops the running request, resets the cursor and the list, and calls
 * loadOrders. Each answer appends orders, and updateItemIndices recomputes the row ranges that
 * OrderAdapter reads. Binding a row near the end asks for the next page. Tapping an order card
 * opens showOrderDetail, which shows that order in a dialog. Search text sets a searching flag in
 * both the fragment and the adapter, and while it is set no order rows are counted.
 */
package app.shop;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import theme.ThemeColors;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.EmployeeOrder;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.SellerUsedItemObject;
import ir.alvitia.android.model.api.GetStoreOrdersInput;
import ir.alvitia.android.model.api.GetStoreOrdersOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.AlertDialog;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.ActionBar.AlertDialog.AlertDialogBuilder;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.RecyclerListView;
import ir.alvitia.ui.cells.SearchCell;

import utils.AndroidUtilities;
import utils.StringResources;

import app.coupon.EmployeeOrderView;
import app.coupon.OrderCardView;
import app.coupon.ProgressRetryView;
import app.coupon.SellerCardView;

import java.util.ArrayList;

import network.ApiCall;

public class OrderHistoryFragment extends BaseFragment {
    /**
     * Set from the search text; while true, updateItemIndices counts no order rows. The adapter
     * keeps its own copy.
     */
    private boolean searching;
    private boolean loading;
    private boolean hasMore = true;
    private SellerCardView storeView;
    private SearchCell searchCell;
    private ArrayList<EmployeeOrder> orders = new ArrayList<>();
    private RecyclerListView recyclerView;
    private OrderAdapter adapter;
    /**
     * Row layout read by OrderAdapter and set only by updateItemIndices: orders fill the rows from
     * itemStart up to but not including itemEnd, loadingIndex follows when hasMore is true, and -1
     * marks an absent range.
     */
    private int itemCount;
    private int itemStart;
    private int itemEnd;
    private int loadingIndex;
    /**
     * Paging cursor; null asks for the first page.
     */
    private String nextStartId;
    /**
     * Kept from createView for the views built in showOrderDetail.
     */
    private Context context;
    // The running page request, which reload() drops so its late answer does not land in the new list.
    private ApiCall<MessengerOutput<GetStoreOrdersOutput>> ordersRequest;
    // Set when a page request fails, so the loading row offers a retry instead of asking again at once.
    private boolean loadFailed;

    @Override
    public View createView(final Context context) {
        this.context = context;

        actionBar.setTitle(StringResources.formatString(R.string.history));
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

        adapter = new OrderAdapter(context);

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        FrameLayout listLayout = ((FrameLayout) fragmentView);

        storeView = ViewFactory.createStoreSelector(context);
        listLayout.addView(storeView, LayoutHelper.createFrameParams(-1, -2.0f));

        FrameLayout.LayoutParams sellerLayoutParams = (FrameLayout.LayoutParams) storeView.getLayoutParams();
        // The store selector sits 54 dp from the top.
        sellerLayoutParams.topMargin = AndroidUtilities.dp(54);

        recyclerView = new RecyclerListView(context);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        listLayout.addView(recyclerView, LayoutHelper.createFrame(-1, -1, Gravity.TOP | Gravity.LEFT, 0, 0, 0, 0));

        recyclerView.setAdapter(adapter);
        // The 116 dp top padding starts the first row below the store selector; with clipping off,
        // rows can scroll into that space.
        recyclerView.setPadding(0, AndroidUtilities.dp(116), 0, AndroidUtilities.dp(32));
        recyclerView.setClipToPadding(false);
        recyclerView.setOnItemClickListener((view, position, x, y) -> {

        });

        // The search row is built here but not attached to the layout
        LinearLayout searchContainer = new LinearLayout(context);
        searchContainer.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        searchContainer.setOrientation(LinearLayout.HORIZONTAL);

        searchCell = new SearchCell(context);
        searchCell.setSearchTitle("جستجوی کد سفارش");
        searchCell.setSearchType(SearchCell.SearchType.NUMBER);
        searchCell.setDelegate(text -> {
            onSearchTextChanged(text);
        });
        LinearLayout.LayoutParams searchLayoutParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        searchLayoutParams.leftMargin = AndroidUtilities.dp(16);
        searchLayoutParams.rightMargin = AndroidUtilities.dp(16);
        searchContainer.addView(searchCell, searchLayoutParams);
        searchContainer.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(4));

        View emptyView = ViewFactory.createPlaceholder(context, null);
        recyclerView.setEmptyView(emptyView);

        // The empty view stops 90 above the bottom.
        listLayout.addView(emptyView, LayoutHelper.createFrame(-1, -1, Gravity.TOP | Gravity.LEFT, 0, 0, 0, 90));

        // The first load starts as soon as the views exist, and onResume calls reload again.
        reload();
        return fragmentView;
    }

    private void onSearchTextChanged(String text) {
        // Any non-empty text turns search mode on in both the fragment and the adapter, hides fast
        // scroll and shows the scroll bar; empty text turns search mode off.
        if(text.length() > 0){
            searching = true;
            adapter.setSearching(true);
            recyclerView.setFastScrollVisible(false);
            recyclerView.setVerticalScrollBarEnabled(true);
        } else {
            searching = false;

            adapter.setSearching(false);
        }
    }

    private void loadOrders() {
        // Only a running request blocks a new one. loadFailed is cleared here, so the retry button
        // can call this method directly.
        if (loading) {
            return;
        }
        loading = true;
        loadFailed = false;
        // Asks for Done orders of the currently selected store, starting from nextStartId.
        String storeId = getApi().getCurrentStoreCode();
        ordersRequest = getApi().getStoreOrders(storeId, nextStartId, GetStoreOrdersInput.StateEnum.Done, new LoadListener<GetStoreOrdersOutput>() {
            @Override
            public void onDidLoad(final GetStoreOrdersOutput output) {
                loading = false;
                // A null output leaves the cursor and the list unchanged but still recomputes the
                // rows. A null order list moves the cursor on without adding rows.
                if (output != null) {
                    hasMore = output.has_continue;
                    nextStartId = output.next_start_id;
                    if (output.orders != null) {
                        orders.addAll(output.orders);
                    }
                }
                updateItemIndices();
            }

            @Override
            public void onError(Exception ex) {
                loading = false;
                // hasMore is left unchanged, so the loading row stays and shows retry, and
                // prefetch in onBindViewHolder stops until that retry.
                loadFailed = true;
                updateItemIndices();
            }
        });
    }

    private void reload() {
        // Drops any running request and clears loading before the cursor is reset, so the
        // loadOrders call below is not turned away.
        clearPending();

        hasMore = true;
        nextStartId = null;

        orders.clear();

        // Only the loading row at 0 remains until the first page arrives.
        updateItemIndices();

        loadOrders();
    }

    // Recomputes the adapter row ranges; while searching no order rows are shown
    private void updateItemIndices() {
        itemStart = -1;
        itemEnd = -1;
        loadingIndex = -1;

        itemCount = 0;
        int size = 0;
        if (!searching) {
            size = orders.size();
        }

        // Example: 5 orders with more to come give itemStart 0, itemEnd 5, loadingIndex 5 and
        // itemCount 6. While searching the orders are not counted, which leaves just the loading
        // row at 0 if hasMore is true.
        if (size > 0) {
            itemStart = itemCount;
            itemCount += size;
            itemEnd = itemCount;
        }
        if (hasMore) {
            loadingIndex = itemCount;
            itemCount++;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selector shows the store that is current at each resume, and reload then fetches
        // that store's orders from the first page.
        if (storeView != null) {
            storeView.setStore(getApi().getCurrentStore());
        }
        reload();
    }

    @Override
    public boolean onBackPressed() {
        // Rows are recomputed after the base handling, and true is returned whatever super
        // returned.
        super.onBackPressed();
        updateItemIndices();
        return true;
    }

    public void showOrderDetail(EmployeeOrder item) {
        // The builder gets the application context, while the content views use the context stored
        // in createView.
        AlertDialogBuilder builder = new AlertDialogBuilder(ApplicationLoader.applicationContext);

        EmployeeOrderView itemView = new EmployeeOrderView(context);
        itemView.setItem(item);
        // The action card's button dismisses the current dialog.
        View dialogContainer = ViewFactory.createActionCard(context, StringResources.getString(R.string.boughtDetail), StringResources.getString(R.string.gotIt), itemView, new ViewFactory.ActionCallback() {
            @Override
            public void onAction() {
                dismissCurrentDialog();
            }
        });
        builder.setView(dialogContainer);
        AlertDialog dialog = builder.create();
        showDialog(dialog);
    }

    private class OrderAdapter extends RecyclerListView.RecyclerAdapter {
        /**
         * Separate from the fragment's flag and changed only through setSearching.
         */
        private boolean searching;
        private final Context context;
        private ArrayList<SellerUsedItemObject> searchResults = new ArrayList<>();

        public OrderAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            if (position >= itemStart && position < itemEnd) {
                return 0;
            }
            if (position == loadingIndex) {
                return 1;
            }
            // Rows outside both ranges get -1, which onCreateViewHolder maps to an order card
            // through its default branch.
            return -1;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            int pos = holder.getAdapterPosition();
            return isPositionEnabled(pos);
        }

        public boolean isPositionEnabled(int position) {
            // Only order rows are enabled.
            return getItemViewType(position) == 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            int type = holder.getItemViewType();
            if (type == 0) {
                OrderCardView card = (OrderCardView) holder.itemView;
                // While searching, the card keeps the item it last showed.
                if (!searching) {
                    EmployeeOrder item = orders.get(position - itemStart);
                    card.setItem(item);
                }
            } else if (type == 1) {
                ((ProgressRetryView) holder.itemView).showState(loadFailed, () -> loadOrders());
            }
            // Load the next page when close to the end of the list
            if (hasMore && !loadFailed) {
                // Example: with 20 orders and itemStart 0, binding position 17 leaves 3 and
                // triggers a load, and the loading row at 20 leaves 0. With no orders itemStart is
                // -1, so the loading row at 0 gives -1 and also triggers one.
                if (!searching && orders.size() - (position - itemStart) <= 3) {
                    loadOrders();
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case 0:
                default: {
                    OrderCardView card = new OrderCardView(context);
                    card.setDelegate((EmployeeOrder item) -> {
                        showOrderDetail(item);
                    });

                    view = card;

                    break;
                }
                case 1:
                    view = new ProgressRetryView(context);
                    break;
            }
            RecyclerView.LayoutParams layoutParams =
                    new RecyclerView.LayoutParams(-1, -2);
            layoutParams.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
            view.setLayoutParams(layoutParams);
            return new RecyclerListView.RecyclerViewHolder(view);
        }

        public void setSearching(boolean searching) {
            // A call with an unchanged value does nothing; turning search on clears searchResults
            // before the redraw.
            if (this.searching == searching) {
                return;
            }
            if (!this.searching) {
                searchResults.clear();
            }
            this.searching = searching;
            notifyDataSetChanged();
        }
    }

    private void clearPending() {
        // The request is disposed and loading is cleared so the next loadOrders is not blocked.
        // ordersRequest keeps pointing at the disposed call until the next load replaces it.
        if (ordersRequest != null) {
            ordersRequest.dispose();
        }
        loading = false;
    }
}
