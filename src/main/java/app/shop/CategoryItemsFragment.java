/*
 * Shows one category's items in a paged list with a cart badge, and sends each coupon or product
 * count change to the cart API. recalculatePositions turns categoryItems and the paging flags into
 * row positions that the adapter reads. Binding a row near the end calls loadNextPage, which
 * appends the next page and recalculates the rows. Row delegates pass count changes to addCoupon
 * or addProduct, whose replies reach updateCartCount; that method updates the badge and the shared
 * mainInfo count. Each onResume calls reload, which clears the list and fetches the first page
 * again.
 */
package app.shop;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.CartItemObject;
import ir.alvitia.android.model.CategoryItemObject;
import ir.alvitia.android.model.CategoryObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.api.ActionCouponToCartOutput;
import ir.alvitia.android.model.api.ActionProductToCartOutput;
import ir.alvitia.android.model.api.GetCategoryItemListOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.RecyclerListView;

import utils.AndroidUtilities;
import utils.StringResources;

import theme.ThemeColors;

import app.coupon.CartHeaderView;
import app.coupon.CategoryItemView;
import app.coupon.ProgressRetryView;

import network.ApiCall;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryItemsFragment extends BaseFragment {
    /**
     * Gives the id for every page request and the action bar title; a null name shows as an empty
     * title.
     */
    private final CategoryObject category;
    private RecyclerListView recyclerView;
    private CategoryItemsAdapter adapter;
    private CartHeaderView cartBadge;

    /**
     * Items of all pages loaded since the last reload, in server order; row positions index into
     * it through itemsStart.
     */
    private ArrayList<CategoryItemObject> categoryItems = new ArrayList<>();

    /**
     * Row layout built by recalculatePositions: itemCount is the adapter size, itemsStart up to
     * itemsEnd (end exclusive) are item rows, and loadingIndex is the loading or retry row; -1
     * marks a part that is absent.
     */
    private int itemCount;
    private int itemsStart;
    private int itemsEnd;
    private int loadingIndex;
    /**
     * Cursor for the next page; null asks for the first page. hasMore, isLoading and loadFailed
     * decide whether loadNextPage runs and whether the loading row shows and in which state.
     */
    private String nextStartId = null;
    private boolean hasMore = true;
    private boolean isLoading = false;
    private boolean loadFailed = false;
    /**
     * The latest page request, kept so reload can dispose it.
     */
    private ApiCall<MessengerOutput<GetCategoryItemListOutput>> pageCall;

    /**
     * The latest cart request for each coupon code and each product id; a newer change for the
     * same key disposes the older call before the new one is stored.
     */
    private HashMap<String, ApiCall<MessengerOutput<ActionCouponToCartOutput>>> couponRequests = new HashMap<>();
    private HashMap<String, ApiCall<MessengerOutput<ActionProductToCartOutput>>> productRequests = new HashMap<>();

    public CategoryItemsFragment(CategoryObject category) {
        super();
        this.category = category;
    }

    /**
     * Fetches the page after nextStartId. The guard makes the repeated calls from binding do
     * nothing while a request is out or after the last page.
     */
    private void loadNextPage() {
        if (isLoading || !hasMore) return;
        isLoading = true;
        ApiCall<MessengerOutput<GetCategoryItemListOutput>> apiCall = getApi().getCategoryItemList(category.category_id, nextStartId, new LoadListener<GetCategoryItemListOutput>() {
            @Override
            public void onDidLoad(GetCategoryItemListOutput data) {
                isLoading = false;
                // The cursor and hasMore are set before the rows are recalculated, so the loading
                // row goes away once has_continue is false.
                nextStartId = data.next_start_id;
                hasMore = data.has_continue;
                categoryItems.addAll(data.category_items);
                recalculatePositions();
            }

            @Override
            public void onError(Exception e) {
                isLoading = false;
                // Positions are recalculated even on failure so the adapter refreshes; hasMore
                // stays true, so the loading row remains and shows a retry button that asks for
                // the same page again.
                loadFailed = true;
                recalculatePositions();
            }
        });
        // Only a non-null call is kept, both for reload to dispose and in the fragment's
        // disposables.
        if (apiCall != null) {
            pageCall = apiCall;
            disposables.add(apiCall);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume, including a return from the cart screen, empties the list, fetches the
        // first page again and sets the badge from the shared cart count.
        reload();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void onCartBadgeClick(View v) {
        presentFragment(new CartFragment());
    }

    /**
     * Sends the new count for a coupon and matches the row and badge to the server's reply. An
     * empty code or a negative count sends nothing, but a count of zero is sent.
     */
    private void addCoupon(CategoryItemView item, String couponCode, int count, int previousCount){
        if (TextUtils.isEmpty(couponCode) || count < 0) return;

        ApiCall<MessengerOutput<ActionCouponToCartOutput>> previousRequest = couponRequests.get(couponCode);
        if (previousRequest != null) {
            previousRequest.dispose();
        }

        ApiCall<MessengerOutput<ActionCouponToCartOutput>> apiCall = getApi().actionCouponToCart(couponCode, count, new LoadListener<ActionCouponToCartOutput>() {
            @Override
            public void onDidLoad(ActionCouponToCartOutput data) {
                // OK changes only the badge. Impossible sets the badge to the server total, limits
                // the row to max_possible_count and shows a toast. Null data or any other status
                // leaves the row and badge as they are.
                if (data != null && data.status == ActionCouponToCartOutput.Status.OK) {
                    updateCartCount(data.total_cart_count);
                } else {
                    if (data != null && data.status == ActionCouponToCartOutput.Status.Impossible) {
                        updateCartCount(data.total_cart_count);
                        item.setCount(data.max_possible_count);
                        ToastUtils.showShortToast(getParentActivity(), getParentActivity().getString(R.string.ErrorImpossibleAdd));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // On failure the row falls back to the count the delegate passed as the previous
                // value; the badge keeps the last total the server gave.
                item.setCount(previousCount);
            }
        });
        if (apiCall != null) {
            couponRequests.put(couponCode, apiCall);
            disposables.add(apiCall);
        }
    }

    /**
     * Works like addCoupon, but the request is keyed by product id in productRequests; on error
     * the row falls back to previousCount.
     */
    private void addProduct(CategoryItemView item, String productId, int count, int previousCount) {
        if (TextUtils.isEmpty(productId) || count < 0) return;

        ApiCall<MessengerOutput<ActionProductToCartOutput>> previousRequest = productRequests.get(productId);
        if (previousRequest != null) {
            previousRequest.dispose();
        }

        ApiCall<MessengerOutput<ActionProductToCartOutput>> apiCall = getApi().actionProductToCart(productId, count, new LoadListener<ActionProductToCartOutput>() {
            @Override
            public void onDidLoad(ActionProductToCartOutput data) {
                if (data != null && data.status == ActionProductToCartOutput.Status.OK) {
                    updateCartCount(data.total_cart_count);
                } else {
                    if (data != null && data.status == ActionProductToCartOutput.Status.Impossible) {
                        updateCartCount(data.total_cart_count);
                        item.setCount(data.max_possible_count);
                        ToastUtils.showShortToast(getParentActivity(), getParentActivity().getString(R.string.ErrorImpossibleAdd));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                item.setCount(previousCount);
            }
        });
        if (apiCall != null) {
            productRequests.put(productId, apiCall);
            disposables.add(apiCall);
        }
    }

    private void reload() {
        // A page still on its way belongs to the old list, so it is dropped before the first page
        // is asked for again.
        if (pageCall != null) {
            pageCall.dispose();
        }
        // The state is reset before the rows are recalculated. With the list empty and hasMore
        // true, the only row is the loading row (loadingIndex 0, itemCount 1), and loadNextPage
        // passes its guard.
        isLoading = false;
        loadFailed = false;
        hasMore = true;
        nextStartId = null;
        categoryItems.clear();
        recalculatePositions();
        loadNextPage();
        // When mainInfo is null the badge keeps its current state until a cart reply arrives.
        if (getApi().mainInfo != null) {
            updateCartCount(getApi().mainInfo.itemCartCount);
        }
    }

    /**
     * Shows the badge only for a positive count and writes the count back into the shared
     * mainInfo, so the next reload starts from the latest server total. Before createView the
     * badge is null and only mainInfo changes.
     */
    private void updateCartCount(int count) {
        if (cartBadge != null) {
            cartBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            cartBadge.setCount(count);
        }
        if (getApi().mainInfo != null) {
            getApi().mainInfo.itemCartCount = count;
        }
    }

    /**
     * Example: 10 items with hasMore true give item rows 0–9 (itemsStart 0, itemsEnd 10), loading
     * row 10 and itemCount 11. No items and no further pages give itemCount 0.
     */
    private void recalculatePositions() {
        itemCount = 0;
        itemsStart = -1;
        itemsEnd = -1;
        loadingIndex = -1;
        int n = categoryItems.size();
        if (n > 0) {
            itemsStart = itemCount;
            itemCount += n;
            itemsEnd = itemCount;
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
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        actionBar.setTitle(category.name == null ? "" : category.name);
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
        adapter = new CategoryItemsAdapter(context);

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));

        FrameLayout frameLayout = (FrameLayout) fragmentView;
        recyclerView = new RecyclerListView(context);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        View emptyView = ViewFactory.createPlaceholder(context, null);
        recyclerView.setEmptyView(emptyView);
        frameLayout.addView(recyclerView, LayoutHelper.createFrameWithGravity(-1, -1, Gravity.TOP | Gravity.LEFT));
        frameLayout.addView(emptyView, LayoutHelper.createFrameWithMargins(-1, -1, Gravity.TOP | Gravity.LEFT, 0, 0, 0, 90));
        recyclerView.setAdapter(adapter);

        // Bottom padding with clipToPadding off leaves space below the last row, while the
        // bottom-aligned cart bar lies over the list.
        recyclerView.setPadding(0, 0, 0, AndroidUtilities.dp(64));
        recyclerView.setClipToPadding(false);

        recyclerView.setOnItemClickListener((view, position, x, y) -> onItemClicked(view, position, x, y));
        // The badge sits over the bottom of the list and opens the cart screen when tapped.
        cartBadge = new CartHeaderView(context);
        frameLayout.addView(cartBadge, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.LEFT));
        cartBadge.setOnClickListener(this::onCartBadgeClick);
        return fragmentView;
    }

    private static void onItemClicked(View v, int adapterPosition, float x, float y) {

    }

    /**
     * Reads the fragment's row layout fields. isItemEnabled returns false for every position, so
     * no row counts as an enabled list item.
     */
    private class CategoryItemsAdapter extends RecyclerListView.RecyclerAdapter {
        private Context context;

        public CategoryItemsAdapter(Context context) {
            this.context = context;
        }

        public boolean isItemEnabled(int position) {
            return false;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return isItemEnabled(holder.getAdapterPosition());
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Item rows are type 0 and only the loading row is type 1; any other position also
            // falls back to 0.
            if (position >= itemsStart && position < itemsEnd) return 0;
            if (position == loadingIndex) return 1;
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Reaching the third-from-last item row or later starts the next page. Because
            // itemsEnd is -1 when the list is empty, binding the lone loading row also starts a
            // load. After an error the loading row waits for its retry button instead.
            if (hasMore && position >= itemsEnd - 2 && !loadFailed) { // Load when 2 items from the end
                // With 10 items (itemsEnd 10), binding row 8, row 9 or loading row 10 calls
                // loadNextPage; while a page is in flight the isLoading guard turns further calls
                // into no-ops.
                loadNextPage();
            }
            switch (holder.getItemViewType()) {
                case 0:
                    // itemsStart is 0 whenever items exist, so the position maps straight to the
                    // list index.
                    CategoryItemObject item = categoryItems.get(position - itemsStart);
                    CategoryItemView view = (CategoryItemView) holder.itemView;
                    view.setItem(item);

                    break;
                case 1:
                    ((ProgressRetryView) holder.itemView).showState(loadFailed, () -> {
                        // loadFailed is cleared before the load, so the same cursor is requested
                        // again and loads started by binding can resume.
                        loadFailed = false;
                        loadNextPage();
                    });
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case 1:
                    view = new ProgressRetryView(getParentActivity());
                    break;
                default:
                    CategoryItemView itemView = new CategoryItemView(context);
                    view = itemView;
                    // The delegate holds on to the row view, so a reply updates whichever item
                    // that view shows when the reply arrives.
                    itemView.setDelegate(new CategoryItemView.CouponItemDelegate() {
                        @Override
                        public void onCartItemCleared(CartItemObject model) {

                        }

                        @Override
                        public void onCouponCountChanged(String couponCode, int count, int previousCount) {
                            // Count changes are posted to the UI thread with a delay argument of 5
                            // before the request is sent.
                            AndroidUtilities.runOnUIThread(() -> addCoupon(itemView, couponCode, count, previousCount), 5);
                        }

                        @Override
                        public void onProductCountChanged(String productId, int count, int previousCount) {
                            AndroidUtilities.runOnUIThread(() -> addProduct(itemView, productId, count, previousCount), 5);
                        }

                        @Override
                        public void onMaxCountReached(int maxValue) {
                            ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ReachedMaxCoupon, maxValue));
                        }
                    });
                    break;
            }
            // Every row, item or loading, gets the same side and vertical margins inside the list.
            ViewGroup.MarginLayoutParams margins = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            margins.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
            view.setLayoutParams(margins);
            return new RecyclerListView.RecyclerViewHolder(view);
        }
    }
}
