/*
 * Shows a paged list of category items as cards with quantity controls, with a button at the top
 * that opens bought coupons and a cart bar at the bottom that opens the cart. Each resume calls
 * reload, which drops any running page request, clears the list and asks for the first page. Each
 * page answer appends items, and updateItemIndices then recomputes the row ranges that
 * CategoryAdapter reads. Binding a row near the end asks for the next page. A quantity change on a
 * card goes through its delegate to addCouponToCart or addProductToCart, which keep one request
 * per id, and updateCartCount writes the server's cart total to both the bar and the shared
 * mainInfo.
 */
package app.shop;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.CartItemObject;
import ir.alvitia.android.model.CategoryItemObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MainInfo;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.api.ActionCouponToCartOutput;
import ir.alvitia.android.model.api.ActionProductToCartOutput;
import ir.alvitia.android.model.api.GetCategoryItemListOutput;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.RecyclerListView;

import network.ApiCall;
import theme.ThemeColors;
import utils.AndroidUtilities;
import utils.StringResources;

import app.coupon.CartHeaderView;
import app.coupon.CouponCartView;
import app.coupon.ProgressRetryView;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryFragment extends BaseFragment {
    /**
     * Items loaded so far, in the order the pages arrived; reload empties it and each successful
     * page appends to it.
     */
    private ArrayList<CategoryItemObject> categoryItems = new ArrayList<>();
    private RecyclerListView recyclerView;
    private TextView claimButton;
    /**
     * Row layout read by the adapter and set only by updateItemIndices: items fill the rows from
     * itemStart up to but not including itemEnd, loadingIndex is the row after them when more
     * pages may exist, itemCount is the total, and -1 marks an absent range.
     */
    private int itemCount;
    private int itemStart;
    private int itemEnd;
    private int loadingIndex;
    /**
     * Paging cursor taken from the last page answer; null asks for the first page.
     */
    private String nextStartId = null;
    private boolean hasMore = true;
    /**
     * loading stops a second page request while one is running; loadFailed stops automatic
     * prefetch until the retry button is pressed.
     */
    private boolean loading = false;
    private boolean loadFailed = false;
    /**
     * Latest page request, kept so reload can dispose it.
     */
    private ApiCall<MessengerOutput<GetCategoryItemListOutput>> pageCall;
    private CategoryAdapter adapter;
    private CartHeaderView cartBar;
    /**
     * At most one tracked quantity request per coupon id here, and per product id in
     * productRequests, so a newer change for the same id can dispose the older call.
     */
    private HashMap<String, ApiCall<MessengerOutput<ActionCouponToCartOutput>>> couponRequests = new HashMap<>();
    private HashMap<String, ApiCall<MessengerOutput<ActionProductToCartOutput>>> productRequests = new HashMap<>();

    @Override
    public void onResume() {
        super.onResume();
        // Every resume rebuilds the list from the first page and refreshes the cart bar. The
        // adapter is assigned only in createView, so it is checked for null.
        reload();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void loadNextPage() {
        // Only one page request runs at a time, and none is sent once the server has reported that
        // no more pages exist.
        if (loading || !hasMore) {
            return;
        }
        loading = true;
        ApiCall<MessengerOutput<GetCategoryItemListOutput>> apiCall =
                getApi().getCategoryItemList(null, nextStartId, new LoadListener<GetCategoryItemListOutput>() {
                    @Override
                    public void onDidLoad(final GetCategoryItemListOutput output) {
                        loading = false;
                        // When has_continue is false, updateItemIndices drops the loading row, so
                        // no row can trigger another request.
                        nextStartId = output.next_start_id;
                        hasMore = output.has_continue;
                        categoryItems.addAll(output.category_items);
                        updateItemIndices();
                    }

                    @Override
                    public void onError(Exception ex) {
                        loading = false;
                        // hasMore keeps its value, so the loading row stays and shows a retry
                        // button that asks for the same page again.
                        loadFailed = true;
                        updateItemIndices();
                    }
                });
        // Only a call that was actually created is tracked, both as pageCall and in the fragment's
        // disposables.
        if (apiCall != null) {
            pageCall = apiCall;
            disposables.add(apiCall);
        }
    }

    @Override
    public View createView(final Context context) {
        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        actionBar.setTitle("کالابرگ");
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

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        FrameLayout listLayout = (FrameLayout) fragmentView;

        claimButton = ViewFactory.createStyledTextView(context, 14, Color.WHITE, true);
        claimButton.setText("کالابرگ های دریافت شده");
        claimButton.setSingleLine(true);
        claimButton.setEllipsize(TextUtils.TruncateAt.END);
        claimButton.setGravity(Gravity.CENTER);
        claimButton.setPadding(AndroidUtilities.dp(25), 0, AndroidUtilities.dp(25), 0);
        claimButton.setBackgroundResource(R.drawable.shape_coupon_rounded_rectangle_blue_dark);
        claimButton.setOnClickListener(this::openCoupons);
        // The button is inset 16 on each side, is 40 high and sits 12 from the top, so it ends at
        // 52; the list and empty view below start at 56, leaving a gap of 4.
        listLayout.addView(claimButton, LayoutHelper.createFrame(-1, 40.0f, Gravity.TOP, 16, 12, 16, 0));

        adapter = new CategoryAdapter(context);

        recyclerView = new RecyclerListView(context);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        View emptyView = ViewFactory.createPlaceholder(context, null);
        recyclerView.setEmptyView(emptyView);

        listLayout.addView(recyclerView, LayoutHelper.createFrame(-1, -1.0f, Gravity.TOP | Gravity.LEFT, 0, 56.0f, 0, 0));
        // Unlike the list, the empty view also stops 90 above the bottom.
        listLayout.addView(emptyView, LayoutHelper.createFrame(-1, -1.0f, Gravity.TOP | Gravity.LEFT, 0, 56.0f, 0, 90.0f));

        recyclerView.setAdapter(adapter);
        // With clipping off, the 64 dp bottom padding lets the last rows scroll up past the cart
        // bar, which is added over the bottom of the layout afterwards.
        recyclerView.setPadding(0, 0, 0, AndroidUtilities.dp(64));
        recyclerView.setClipToPadding(false);
        recyclerView.setOnItemClickListener((view, position, x, y) -> {

        });

        cartBar = new CartHeaderView(context);
        // The cart bar is added last, so it is drawn over the list; updateCartCount decides
        // whether it is shown.
        listLayout.addView(cartBar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.LEFT));
        cartBar.setOnClickListener(this::openCart);

        return fragmentView;
    }

    private void openCoupons(View v) {
        presentFragment(new BoughtCouponsFragment());
    }

    private void openCart(View v) {
        presentFragment(new CartFragment());
    }

    /**
     * Sends a new quantity for one coupon. count is the requested quantity and oldValue is the
     * card's quantity before the change, which is used to undo it on failure. An empty id or a
     * negative count is ignored and leaves the card as it is.
     */
    private void addCouponToCart(final CouponCartView couponCartView, final String couponId, int count, final int oldValue){
        if (TextUtils.isEmpty(couponId) || count < 0) {
            return;
        }
        // Cancel the previous request for the same coupon before sending a new one
        ApiCall<MessengerOutput<ActionCouponToCartOutput>> prev = couponRequests.get(couponId);
        if (prev != null) {
            prev.dispose();
        }
        // After the older call is disposed, the new call replaces it in couponRequests below, so
        // the map holds only the latest request for this id.
        ApiCall<MessengerOutput<ActionCouponToCartOutput>> apiCall = getApi().actionCouponToCart(couponId, count,
                new LoadListener<ActionCouponToCartOutput>() {
                    @Override
                    public void onDidLoad(final ActionCouponToCartOutput output) {
                        // OK only updates the cart total. Impossible also sets the card back to
                        // the largest count the server allows and shows a toast. A null output or
                        // any other status changes nothing.
                        if (output != null && output.status == ActionCouponToCartOutput.Status.OK) {
                            updateCartCount(output.total_cart_count);
                        }
                        else if (output != null && output.status == ActionCouponToCartOutput.Status.Impossible) {
                            updateCartCount(output.total_cart_count);
                            couponCartView.setCount(output.max_possible_count);
                            ToastUtils.showShortToast(getParentActivity(), getParentActivity().getString(R.string.ErrorImpossibleAdd));
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        // On failure the card goes back to its previous quantity for this item;
                        // the bar keeps the last total the server gave.
                        couponCartView.setCount(oldValue);
                    }
                });
        if (apiCall != null) {
            couponRequests.put(couponId, apiCall);
            disposables.add(apiCall);
        }
    }

    /**
     * Follows the same flow as addCouponToCart, but for a product id tracked in productRequests.
     */
    private void addProductToCart(final CouponCartView couponCartView, final String productId, int count, final int oldValue) {
        if (TextUtils.isEmpty(productId) || count < 0) {
            return;
        }
        // Cancel the previous request for the same product before sending a new one
        ApiCall<MessengerOutput<ActionProductToCartOutput>> prev = productRequests.get(productId);
        if (prev != null) {
            prev.dispose();
        }
        ApiCall<MessengerOutput<ActionProductToCartOutput>> apiCall = getApi().actionProductToCart(productId, count,
                new LoadListener<ActionProductToCartOutput>() {
                    @Override
                    public void onDidLoad(final ActionProductToCartOutput output) {
                        if (output != null && output.status == ActionProductToCartOutput.Status.OK) {
                            updateCartCount(output.total_cart_count);
                        } else if (output != null && output.status == ActionProductToCartOutput.Status.Impossible) {
                            updateCartCount(output.total_cart_count);
                            couponCartView.setCount(output.max_possible_count);
                            ToastUtils.showShortToast(getParentActivity(), getParentActivity().getString(R.string.ErrorImpossibleAdd));
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        // Puts the card back to its quantity before the change; the cart bar is
                        // left unchanged.
                        couponCartView.setCount(oldValue);
                    }
                });
        if (apiCall != null) {
            productRequests.put(productId, apiCall);
            disposables.add(apiCall);
        }
    }

    private void reload() {
        // A page still on its way belongs to the old list, so it is dropped.
        if (pageCall != null) {
            pageCall.dispose();
        }
        // loading is cleared so the loadNextPage call below is not turned away by the dropped
        // request; hasMore set to true and a null cursor make it ask for the first page.
        loading = false;
        loadFailed = false;
        hasMore = true;
        nextStartId = null;
        categoryItems.clear();
        // With the list empty and hasMore true, a single row remains: the loading row at index 0.
        updateItemIndices();
        loadNextPage();

        // The bar starts from the count held in the shared mainInfo until a cart answer supplies a
        // newer total.
        MainInfo mainInfo = getApi().mainInfo;
        if (mainInfo != null) {
            updateCartCount(mainInfo.itemCartCount);
        }
    }

    /**
     * Shows the bar only for a positive count, so 3 shows it with 3 and 0 hides it. The count is
     * also stored back into mainInfo, where the next reload reads it.
     */
    private void updateCartCount(int count) {
        if (cartBar != null) {
            cartBar.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            cartBar.setCount(count);
        }

        MainInfo mainInfo = getApi().mainInfo;
        if (mainInfo != null) {
            mainInfo.itemCartCount = count;
        }
    }

    // Recomputes the adapter row ranges: item rows first, then an optional loading row
    private void updateItemIndices() {
        itemStart = -1;
        itemEnd = -1;
        loadingIndex = -1;

        itemCount = 0;
        int size = categoryItems.size();

        // Example: 10 items with more to come give itemStart 0, itemEnd 10, loadingIndex 10 and
        // itemCount 11. With no more to come, itemCount is 10 and loadingIndex stays -1.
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

    /**
     * Reads categoryItems and the fragment's row fields directly, so any change to the list must
     * be followed by updateItemIndices to keep the count and the positions consistent.
     */
    private class CategoryAdapter extends RecyclerListView.RecyclerAdapter {
        private Context context;
        public CategoryAdapter(final Context context) {
            this.context = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            int position = holder.getAdapterPosition();
            return isPositionEnabled(position);
        }

        public boolean isPositionEnabled(int position) {
            // No row is enabled for the list's own click handling; quantity changes come through
            // each card's delegate instead.
            return false;
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Rows outside both ranges fall back to the card type 0.
            if (position >= itemStart && position < itemEnd) {
                return 0;
            }
            if (position == loadingIndex) {
                return 1;
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Prefetch starts when a row within two of itemEnd is bound. After an error the
            // loading row waits for its retry button instead.
            if(hasMore && position >= itemEnd - 2 && !loadFailed) {
                loadNextPage();
            }
            int type = holder.getItemViewType();
            if (type == 0) {
                CouponCartView view = (CouponCartView) holder.itemView;
                // itemStart is 0 whenever items exist, so the adapter position is also the list
                // index.
                view.setItem(categoryItems.get(position - itemStart));
            } else {
                ((ProgressRetryView) holder.itemView).showState(loadFailed, () -> {
                    loadFailed = false;
                    loadNextPage();
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case 0:
                default: {
                    CouponCartView card = new CouponCartView(context);
                    // Each card gets its own delegate, which captures that card, so a server
                    // answer or an error updates the card where the change was made.
                    card.setDelegate(new CouponCartView.CouponCartListener() {
                        private void addCoupon(CouponCartView cardView, String id, int newValue, int oldValue) {
                            addCouponToCart(cardView, id, newValue, oldValue);
                        }

                        private void addProduct(CouponCartView cardView, String id, int newValue, int oldValue) {
                            addProductToCart(cardView, id, newValue, oldValue);
                        }

                        @Override
                        public void onProductCountChanged(final String productId, int newValue, final int oldValue) {
                            // The cart call is posted through AndroidUtilities.runOnUIThread with
                            // 5 as its second argument instead of being sent inside the card's
                            // callback.
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    addProduct(card, productId, newValue, oldValue);
                                }
                            }, 5);
                        }

                        @Override
                        public void onCouponCountChanged(final String couponId, int newValue, final int oldValue) {
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    addCoupon(card, couponId, newValue, oldValue);
                                }
                            }, 5);
                        }

                        @Override
                        public void onItemRemoved(CartItemObject item) {

                        }

                        @Override
                        public void onMaxCountExceeded(int maxCoupon) {
                            // Tells the user the maximum number of coupons the card reported.
                            ToastUtils.showShortToast(getParentActivity(), StringResources.formatString(R.string.ReachedMaxCoupon, maxCoupon));
                        }
                    });
                    view = card;

                    break;
                }
                case 1:
                    view = new ProgressRetryView(getParentActivity());
                    break;
            }
            // Both row types fill the width with 16 dp side margins and 4 dp top and bottom
            // margins, and wrap their height.
            RecyclerView.LayoutParams layoutParams =
                    new RecyclerView.LayoutParams(-1, -2);
            layoutParams.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
            view.setLayoutParams(layoutParams);
            return new RecyclerListView.RecyclerViewHolder(view);
        }
    }
}
