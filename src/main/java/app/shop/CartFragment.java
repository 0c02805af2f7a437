/*
 * Shows the shopping cart as a list of cart entries with a checkout bar pinned to the bottom. Each
 * resume clears the list and fetches the cart from the API. updateRows then rebuilds the row
 * indices that CartAdapter reads, adding a progress row while that fetch runs. Count changes made
 * in a row go to the API, with at most one request tracked per barcode or coupon id, and the cart
 * total they return updates the bar and the shared MainInfo count. Checkout sends the cart for
 * purchase and opens a payment sheet on success. Once payment completes, it shows a result dialog
 * and clears and reloads the cart.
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

import app.coupon.CouponCartView;
import app.coupon.PaymentBottomSheet;
import app.coupon.ProgressRetryView;

import app.support.FormatUtils;
import theme.ThemeColors;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.CartItemObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MainInfo;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.api.ActionCouponToCartOutput;
import ir.alvitia.android.model.api.ActionProductToCartOutput;
import ir.alvitia.android.model.api.BuyCartOutput;
import ir.alvitia.android.model.api.GetCartItemsOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.AlertDialog;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.ProgressSpinner;
import ir.alvitia.ui.Components.RecyclerListView;

import network.ApiCall;

import utils.AndroidUtilities;
import utils.StringResources;

import java.util.ArrayList;
import java.util.HashMap;

public class CartFragment extends BaseFragment {
    private RecyclerListView cartList;
    private CartAdapter cartAdapter;
    /**
     * Row layout computed by updateRows. Items occupy firstItemRow up to but not including
     * endItemRow, and loadingRow is the progress row. Each index is -1 when that part is absent,
     * and itemCount is the adapter's row count.
     */
    private int itemCount;
    private int firstItemRow;
    private int endItemRow;
    private int loadingRow;
    /**
     * Cart entries shown by the adapter; loadCartItems appends to this list, so callers clear it
     * first or rows would appear twice.
     */
    private ArrayList<CartItemObject> cartItems = new ArrayList<>();
    /**
     * Latest in-flight coupon count request per coupon id, kept so a newer change for the same
     * coupon can dispose the older request before it answers.
     */
    private HashMap<String, ApiCall<MessengerOutput<ActionCouponToCartOutput>>> pendingCouponRequests = new HashMap<>();
    /**
     * Latest in-flight product count request per barcode, used the same way as
     * pendingCouponRequests.
     */
    private HashMap<String, ApiCall<MessengerOutput<ActionProductToCartOutput>>> pendingProductRequests = new HashMap<>();
    private CheckoutBarView checkoutBar;
    /**
     * Guards against overlapping cart fetches; while it is true, updateRows also adds the progress
     * row.
     */
    private boolean loadingCartItems = false;

    /**
     * Sends the whole cart for purchase, swapping the checkout title for a spinner until the
     * answer comes back. OK opens the payment sheet. Impossible shows a retry toast and reloads
     * the cart from scratch. A null answer or any other status only stops the spinner.
     */
    private void checkout() {
        checkoutBar.setLoading(true);
        var call = getApi().buyCart(new LoadListener<BuyCartOutput>() {
            @Override
            public void onDidLoad(BuyCartOutput item) {
                checkoutBar.setLoading(false);
                if (item != null && item.status == ActionProductToCartOutput.Status.OK) {
                    showCheckoutDialog(item);
                } else if (item != null && item.status == ActionProductToCartOutput.Status.Impossible) {
                    ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
                    cartItems.clear();
                    // updateRows runs before loadCartItems sets its flag, so the list shows no
                    // rows, not a progress row, until the reload answers.
                    updateRows();
                    loadCartItems();
                }
            }

            @Override
            public void onError(Exception exp) {
                checkoutBar.setLoading(false);
                ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
            }
        });
        if (call != null) {
            disposables.add(call);
        }
    }

    /**
     * Fetches the cart, appends its entries to cartItems and rebuilds the rows. If a fetch is
     * already running it returns at once, so a second call during a load is dropped, not queued.
     * On error the flag is cleared and updateRows removes the progress row, leaving whatever
     * entries the list already held.
     */
    private void loadCartItems() {
        if (loadingCartItems)
            return;
        loadingCartItems = true;
        var call = getApi().getCartItems(new LoadListener<GetCartItemsOutput>() {
            @Override
            public void onDidLoad(GetCartItemsOutput item) {
                loadingCartItems = false;
                cartItems.addAll(item.cart_items);
                // The checkout bar gets total_count from the response. It is the same value that
                // updateCartCount uses to hide the bar.
                checkoutBar.setTotal(item.total_count);
                updateRows();
            }

            @Override
            public void onError(Exception exp) {
                loadingCartItems = false;
                updateRows();
            }
        });
        if (call != null) {
            disposables.add(call);

        }
    }

    /**
     * Opens the payment sheet for the purchase answer; when the sheet reports completion, its
     * message goes to showMessagePage.
     */
    private void showCheckoutDialog(BuyCartOutput item) {
        PaymentBottomSheet sheet = new PaymentBottomSheet(getParentActivity());
        sheet.bindCart(item);
        sheet.setCompletedListener(this::showMessagePage);
        showDialog(sheet);
    }

    private void onCheckoutClick(View view) {
        checkout();
    }

    /**
     * Button action of the result dialog: closes that dialog and sends the app back to its home
     * screen.
     */
    private void openProducts() {
        dismissCurrentDialog();
        ApplicationLoader.currentActivity.returnToHome();
    }

    /**
     * Asks the API to set a coupon's count to newCount for the given row view; an empty id or a
     * negative count is ignored. Any request still pending for the same id is disposed first, so
     * with quick taps only the last count is followed through. For example, taps to 2 then 3 leave
     * only the request for 3. OK updates the cart total. Impossible also snaps the row to
     * max_possible_count and shows a toast. An error puts the row back to oldCount.
     */
    private void changeCouponCount(CouponCartView view, String couponId, int newCount, int oldCount) {
        if (TextUtils.isEmpty(couponId) || newCount < 0)
            return;
        var existingCall = pendingCouponRequests.get(couponId);
        if (existingCall != null) {
            existingCall.dispose();
        }
        var call = getApi().actionCouponToCart(couponId, newCount, new LoadListener<ActionCouponToCartOutput>() {

            @Override
            public void onDidLoad(ActionCouponToCartOutput item) {
                if (item != null && item.status == ActionCouponToCartOutput.Status.OK) {
                    updateCartCount(item.total_cart_count);
                } else if (item != null && item.status == ActionCouponToCartOutput.Status.Impossible) {
                    updateCartCount(item.total_cart_count);
                    view.setCount(item.max_possible_count);
                    ToastUtils.showShortToast(getParentActivity(), getParentActivity().getString(R.string.ErrorImpossibleAdd));
                }

            }

            @Override
            public void onError(Exception exp) {
                view.setCount(oldCount);
            }
        });
        if (call != null) {
            pendingCouponRequests.put(couponId, call);
            disposables.add(call);
        }
    }

    /**
     * Same flow as changeCouponCount, keyed by barcode instead of coupon id, except that an OK
     * answer also calls updateRows so the list is redrawn along with the new total.
     */
    private void changeProductCount(CouponCartView view, String barcode, int count, int oldCount) {
        if (TextUtils.isEmpty(barcode) || count < 0)
            return;
        var existingCall = pendingProductRequests.get(barcode);
        if (existingCall != null) {
            existingCall.dispose();
        }
        var call = getApi().actionProductToCart(barcode, count, new LoadListener<ActionProductToCartOutput>() {

            @Override
            public void onDidLoad(ActionProductToCartOutput item) {
                if (item != null && item.status == ActionProductToCartOutput.Status.OK) {
                    updateCartCount(item.total_cart_count);
                    updateRows();
                } else if (item != null && item.status == ActionProductToCartOutput.Status.Impossible) {
                    updateCartCount(item.total_cart_count);
                    view.setCount(item.max_possible_count);
                    ToastUtils.showShortToast(getParentActivity(), getParentActivity().getString(R.string.ErrorImpossibleAdd));
                }
            }

            @Override
            public void onError(Exception exp) {
                view.setCount(oldCount);
            }
        });
        if (call != null) {
            pendingProductRequests.put(barcode, call);
            disposables.add(call);
        }
    }

    /**
     * Runs when payment completes. It closes the payment sheet, clears the local cart and reloads
     * it, then shows a result dialog with msg and a button that runs openProducts.
     */
    private void showMessagePage(String msg) {
        dismissCurrentDialog();
        cartItems.clear();
        loadCartItems();
        View view = ViewFactory.createResultView(getParentActivity(), msg, "\u0635\u0641\u062d\u0647 \u0627\u0635\u0644\u06cc", this::openProducts);
        AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(getParentActivity(), true);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        showDialog(dialog);
    }

    /**
     * Applies a cart total from a count-change answer. It writes the total to the checkout bar,
     * hides the bar when the total is 0 and shows it otherwise, and stores the total in the
     * MainInfo held by the API object. When mainInfo is null, only the bar changes.
     */
    private void updateCartCount(int itemCartCount) {
        // checkoutBar is dereferenced here before the null checks below, so this must only run
        // after createView.
        checkoutBar.setTotal(itemCartCount);
        if (checkoutBar != null && itemCartCount == 0) {
            checkoutBar.setVisibility(View.GONE);
        } else if (checkoutBar != null) {
            checkoutBar.setVisibility(View.VISIBLE);
        }
        MainInfo mainInfo = getApi().mainInfo;
        if (mainInfo != null) {
            mainInfo.itemCartCount = itemCartCount;
        }

    }

    /**
     * Recomputes row indices from cartItems and loadingCartItems, then redraws the whole list.
     * Example: 3 entries while a load runs give firstItemRow 0, endItemRow 3 (exclusive),
     * loadingRow 3 and itemCount 4. An empty cart with no load running gives itemCount 0 and every
     * index -1.
     */
    private void updateRows() {
        firstItemRow = -1;
        endItemRow = -1;
        loadingRow = -1;
        itemCount = 0;
        int count = cartItems.size();
        if (count > 0) {
            firstItemRow = itemCount;
            itemCount += count;
            endItemRow = itemCount;
        }
        // progress row shown while the cart items are loading
        if (loadingCartItems) {
            loadingRow = itemCount++;
        }
        if (cartAdapter != null) {
            cartAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws the existing rows when the fragment starts again; fetching is left to onResume.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (cartAdapter != null) {
            cartAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the screen. The action bar's back item (id -1) closes the fragment. A vertical cart
     * list has a placeholder view for an empty cart, and the checkout bar sits at the bottom.
     */
    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        actionBar.setTitle("\u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u0627\u0644\u0627\u0628\u0631\u06af");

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
        cartAdapter = new CartAdapter(context);

        // Initialize the main UI
        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        {
            cartList = new RecyclerListView(context);
            cartList.setVerticalScrollBarEnabled(false);

            View emptyView = ViewFactory.createPlaceholder(context, "\u0644\u06cc\u0633\u062a \u06a9\u0627\u0644\u0627\u0628\u0631\u06af \u0647\u0627\u06cc \u0627\u0646\u062a\u062e\u0627\u0628\u06cc \u0634\u0645\u0627 \u062e\u0627\u0644\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a");
            cartList.setEmptyView(emptyView);

            // Set up layout manager
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            cartList.setLayoutManager(linearLayoutManager);

            // Set up adapter
            frameLayout.addView(cartList, LayoutHelper.createFrameWithMargins(-1, -1, Gravity.TOP | Gravity.LEFT, 0, 0, 0, 90));
            frameLayout.addView(emptyView, LayoutHelper.createFrameWithMargins(-1, -1, Gravity.TOP | Gravity.LEFT, 0, 0, 0, 90));
            cartList.setAdapter(cartAdapter);
            // Bottom padding with clipToPadding off lets the last row scroll clear of the bottom
            // edge while rows still draw through the padding area.
            cartList.setPadding(0, 0, 0, AndroidUtilities.dp(32));
            cartList.setClipToPadding(false);

            // Row clicks reach onCartItemClick, which does nothing, and the adapter reports every
            // row as not enabled.
            cartList.setOnItemClickListener(CartFragment::onCartItemClick);
        }

        checkoutBar = new CheckoutBarView(context);
        frameLayout.addView(checkoutBar, LayoutHelper.createFrame(-1, 58, Gravity.BOTTOM));
        // Only the rounded inner container starts checkout, not the whole bar.
        checkoutBar.container.setOnClickListener(CartFragment.this::onCheckoutClick);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The load appends, so the rows of an earlier resume go first.
        cartItems.clear();
        loadCartItems();
        // updateRows runs after loadCartItems has set its flag, so the list shows only the
        // progress row until the answer arrives.
        updateRows();
    }

    private static void onCartItemClick(View view, int position, float x, float y) {
    }

    /**
     * Maps the indices from updateRows to rows: cart entries shown in CouponCartView (type 0) and
     * the progress row (type 1).
     */
    private class CartAdapter extends RecyclerListView.RecyclerAdapter {

        private Context context;

        public CartAdapter(Context context) {
            this.context = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return isSelectable(holder.getAdapterPosition());
        }

        public boolean isSelectable(int position) {
            return false;
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 0:
                    CouponCartView cartView = (CouponCartView) holder.itemView;
                    // Row position minus firstItemRow gives the cartItems index; with firstItemRow
                    // 0 this is the position itself.
                    cartView.setItem(cartItems.get(position - firstItemRow));
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Positions in the item range, and any position outside every range, are type 0; only
            // loadingRow is type 1.
            if (position >= firstItemRow && position < endItemRow)
                return 0;
            if (position == loadingRow)
                return 1;
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case 1: // loading or retry to load
                    view = new ProgressRetryView(getParentActivity());
                    break;
                default: {
                    // Each cart row view gets its own delegate, which routes the user's edits in
                    // that row back to the fragment's cart requests.
                    final CouponCartView cartView = new CouponCartView(context);
                    cartView.setDelegate(new CouponCartView.CouponCartListener() {

                        @Override
                        public void onItemRemoved(CartItemObject item) {
                            cartItems.remove(item);
                            updateRows();
                        }

                        @Override
                        public void onProductCountChanged(String barcode, int count, int oldCount) {
                            // The request is posted to the UI thread with a delay of 5 instead of
                            // being sent inside the callback. It is given this row's view so the
                            // answer can correct that row's count.
                            AndroidUtilities.runOnUIThread(() -> {
                                changeProduct(cartView, barcode, count, oldCount);
                            }, 5);
                        }

                        @Override
                        public void onCouponCountChanged(String couponId, int count, int oldCount) {
                            // Same deferral as product changes, routed to changeCouponCount with
                            // this row's view.
                            AndroidUtilities.runOnUIThread(() -> {
                                changeCoupon(cartView, couponId, count, oldCount);
                            }, 5);
                        }

                        private void changeProduct(CouponCartView view, String barcode, int count, int oldCount) {
                            changeProductCount(view, barcode, count, oldCount);
                        }

                        private void changeCoupon(CouponCartView view, String couponId, int count, int oldCount) {
                            changeCouponCount(view, couponId, count, oldCount);
                        }

                        @Override
                        public void onMaxCountExceeded(int max) {
                            // Shows the limit reported by the row, formatted into the
                            // ReachedMaxCoupon string.
                            ToastUtils.showShortToast(getParentActivity(), StringResources.formatString(R.string.ReachedMaxCoupon, max));
                        }
                    });
                    view = cartView;
                }
                break;
            }

            ViewGroup.MarginLayoutParams params;
            if (viewType == 2) {
                params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
                params.setMargins(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
            } else {
                // Cart and progress rows take the full width and wrap their height, with 16 dp
                // side margins and 4 dp top and bottom margins.
                params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                params.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
            }
            view.setLayoutParams(params);

            return new RecyclerListView.RecyclerViewHolder(view);
        }
    }

    /**
     * White bar holding a price label, a top shadow strip and the rounded checkout button
     * container. The container stacks a title and a spinner at the same centre.
     */
    private class CheckoutBarView extends FrameLayout {
        private final TextView priceView;
        private final TextView titleView;
        private final FrameLayout container;
        private ProgressSpinner progress;

        public CheckoutBarView(Context context) {
            super(context);

            container = new FrameLayout(context);
            setBackgroundColor(Color.WHITE);
            TextView label = ViewFactory.createBlackTextView(context, 12, false);
            label.setText(R.string.CouponPriceTitles);
            addView(label, LayoutHelper.createFrameWithMargins(-2, -2, Gravity.TOP | Gravity.RIGHT, 0, AndroidUtilities.dp(4), AndroidUtilities.dp(16), 0));
            label.setVisibility(GONE);

            priceView = ViewFactory.createStyledTextView(context, 12, Color.parseColor("#0099C9"), false);
            priceView.setVisibility(GONE);
            addView(priceView, LayoutHelper.createFrameWithMargins(-2, -2, Gravity.TOP | Gravity.LEFT, AndroidUtilities.dp(16), AndroidUtilities.dp(4), 0, 0));

            titleView = ViewFactory.createStyledTextView(context, 14, Color.WHITE, true);
            titleView.setText(R.string.FinalOderTitle);
            titleView.setGravity(Gravity.CENTER);
            container.addView(titleView, LayoutHelper.createFrame(-2, -2, Gravity.CENTER));

            progress = new ProgressSpinner(context);
            progress.setProgressColor(Color.WHITE);
            progress.setSize(AndroidUtilities.dp(16));
            progress.setVisibility(GONE);
            container.addView(progress, LayoutHelper.createFrame(-2, -2, Gravity.CENTER));

            container.setBackgroundResource(R.drawable.shape_cart_rounded_rectangle_dark_blue);
            addView(container, LayoutHelper.createFrameWithMargins(-1, 48, Gravity.CENTER, 16, 4, 16, 4));

            View shadow = new View(getContext());
            shadow.setBackgroundResource(R.drawable.header_shadow);
            addView(shadow, LayoutHelper.createFrame(-1, 3, Gravity.TOP));
        }

        /**
         * Takes a long so the int totals from both API answers can be passed in; FormatUtils turns
         * the value into price text.
         */
        public void setTotal(long total_count) {
            priceView.setText(FormatUtils.formatPrice(total_count));
        }

        /**
         * Title and spinner share the container's centre, so exactly one of them is visible: the
         * spinner while loading, otherwise the title.
         */
        public void setLoading(boolean loading) {
            if (loading) {
                titleView.setVisibility(GONE);
                progress.setVisibility(VISIBLE);
            } else {
                titleView.setVisibility(VISIBLE);
                progress.setVisibility(GONE);
            }
        }
    }
}
