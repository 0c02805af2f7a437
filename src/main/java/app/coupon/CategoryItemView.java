/*
 * Renders a single coupon or product card: image, title, price, description, a type badge, an
 * optional code badge, and a bottom bar. The bottom bar is either a buy button or a remove / count
 * / insert counter. Both setItem overloads clear the card and pass the coupon or product data to
 * bindCoupon or bindProduct, which set the count without notifying anyone. Button clicks change
 * the count through updateCount, which notifies the delegate of the new and old count and, at
 * zero, of the cleared cart item. The switch between buy button and counter is deferred to the
 * next onDraw through needsRefresh, and onMeasure sizes the counter parts and text margins from
 * the card width.
 */
package app.coupon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.PhoneDigitUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.CartItemObject;
import ir.alvitia.android.model.CategoryItemObject;
import ir.alvitia.android.model.CouponInfoObject;
import ir.alvitia.android.model.ProductObject;
import ir.alvitia.ui.Components.LayoutHelper;
import app.support.FormatUtils;
import utils.AndroidUtilities;
import utils.StringResources;

public class CategoryItemView extends FrameLayout {
    /**
     * These callbacks fire only for counts changed by the card's own buttons. setCount, bindCoupon
     * and bindProduct change the count silently.
     */
    public interface CouponItemDelegate {
        void onCouponCountChanged(String couponInfoId, int count, int oldCount);

        void onProductCountChanged(String productId, int count, int oldCount);

        void onMaxCountReached(int maxCount);

        void onCartItemCleared(CartItemObject cartItem);
    }

    /**
     * These sizes are passed to LayoutHelper for the inner frame and the image.
     */
    int itemHeight = 169;
    int imageWidth = 72;
    int imageHeight = 92;
    /**
     * This is the share of the card width used by the image column on the right and by each
     * counter button. A 300 px wide card gives 96 px.
     */
    float rightPanelRatio = 0.32291666f;
    /**
     * True while the count is zero, which shows the buy button instead of the counter. updateCount
     * flips it only when the count crosses zero.
     */
    boolean notInCart = false;
    Context context;
    ImageView image;
    TextView title;
    TextView totalCostLabel;
    TextView priceText;
    TextView descriptionText;
    TextView couponCodeText;
    TextView typeLabel;

    TextView buyButton;
    FrameLayout counterLayout;
    ImageView insertButton;
    TextView countText;
    ImageView removeButton;

    CouponInfoObject couponInfo;
    ProductObject product;
    private CartItemObject cartItem;

    private int count;
    /**
     * Upper limit for the count. bindCoupon reads it from the coupon, bindProduct sets 2, and both
     * setItem overloads reset it to 0 first.
     */
    private int maxCount = 2;

    /**
     * Set when the buy button and counter visibility must be reapplied. onDraw reads it and clears
     * it.
     */
    private boolean needsRefresh = false;
    private CouponItemDelegate delegate;

    public CategoryItemView(Context context) {
        super(context);
        // A FrameLayout skips onDraw by default. Without this call, the deferred visibility switch
        // in onDraw would never run.
        this.setWillNotDraw(false);

        this.context = context;
        setBackground(context.getResources().getDrawable(R.drawable.coupon_background2));

        FrameLayout main = new FrameLayout(context);
        addView(main,
                LayoutHelper.createFrameWithGravity(ViewGroup.LayoutParams.MATCH_PARENT,
                        itemHeight,
                        Gravity.RIGHT));

        image = new ImageView(context);
        main.addView(image, LayoutHelper.createFrameWithMargins(
                imageWidth,
                imageHeight,
                Gravity.RIGHT | Gravity.TOP,
                12, 32, 12, 4));

        title = ViewFactory.createBlackTextView(context, 14, true);
        title.setText("");
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.RIGHT);
        main.addView(title, LayoutHelper.createFrameWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.TOP,
                8, 36, 109, 8));

        totalCostLabel = ViewFactory.createGrayTextView(context, 12, false);
        totalCostLabel.setText(StringResources.getString(R.string.totalCost));
        totalCostLabel.setMaxLines(1);
        totalCostLabel.setEllipsize(TextUtils.TruncateAt.END);
        totalCostLabel.setGravity(Gravity.RIGHT);
        main.addView(totalCostLabel, LayoutHelper.createFrameWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.TOP,
                8, 64, 109, 8));

        // The price uses the same top margin as the total cost label, so both sit on one line.
        // onMeasure moves the price past the label's text.
        priceText = ViewFactory.createBlackTextView(context, 12, false);
        priceText.setText("");
        priceText.setMaxLines(1);
        priceText.setEllipsize(TextUtils.TruncateAt.END);
        priceText.setGravity(Gravity.RIGHT);
        main.addView(priceText, LayoutHelper.createFrameWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.TOP,
                8, 64, 109, 8));

        descriptionText = ViewFactory.createGrayTextView(context, 10, false);
        descriptionText.setText("");
        descriptionText.setMaxLines(2);
        descriptionText.setEllipsize(TextUtils.TruncateAt.END);
        descriptionText.setGravity(Gravity.RIGHT);
        main.addView(descriptionText, LayoutHelper.createFrameWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.TOP,
                8, 88, 109, 8));

        // The code badge sits in the top-left corner. setItem hides it, and only a coupon with a
        // positive code shows it again.
        couponCodeText = ViewFactory.createStyledTextView(context, 12, context.getResources().getColor(R.color.colorPrimaryLight), false);
        couponCodeText.setText("");
        couponCodeText.setSingleLine(true);
        couponCodeText.setEllipsize(TextUtils.TruncateAt.END);
        couponCodeText.setGravity(Gravity.CENTER);
        couponCodeText.setPadding(
                AndroidUtilities.dp(12),
                0,
                AndroidUtilities.dp(12),
                0);
        couponCodeText.setBackground(
                context.getResources().getDrawable(R.drawable.shape_coupon_rounded_bottomright_topleft_blue));
        couponCodeText.setMaxWidth(AndroidUtilities.dp(100));
        main.addView(couponCodeText, LayoutHelper.createFrameWithGravity(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                30,
                Gravity.LEFT | Gravity.TOP));

        typeLabel = ViewFactory.createStyledTextView(context, 12, context.getResources().getColor(R.color.colorPrimaryDark), false);
        typeLabel.setText("");
        typeLabel.setSingleLine(true);
        typeLabel.setEllipsize(TextUtils.TruncateAt.END);
        typeLabel.setGravity(Gravity.CENTER);
        typeLabel.setPadding(
                AndroidUtilities.dp(12),
                0,
                AndroidUtilities.dp(12),
                0);
        typeLabel.setBackground(
                context.getResources().getDrawable(R.drawable.shape_coupon_rounded_bottomleft_topright_gray));
        typeLabel.setMaxWidth(AndroidUtilities.dp(100));
        main.addView(typeLabel, LayoutHelper.createFrameWithGravity(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                30,
                Gravity.RIGHT | Gravity.TOP));

        // The buy button and counterLayout fill the same 40-high strip at the bottom.
        // refreshVisibility keeps only one of them visible.
        buyButton = ViewFactory.createStyledTextView(context, 14, Color.WHITE, true);
        buyButton.setText(StringResources.getString(R.string.buy));
        buyButton.setGravity(Gravity.CENTER);
        buyButton.setBackground(
                context.getResources().getDrawable(R.drawable.shape_coupon_rounded_bottom_blue_dark));
        main.addView(buyButton, LayoutHelper.createFrameWithGravity(
                ViewGroup.LayoutParams.MATCH_PARENT,
                40,
                Gravity.BOTTOM));
        buyButton.setOnClickListener(this::onBuyClicked);

        counterLayout = new FrameLayout(context);
        main.addView(counterLayout, LayoutHelper.createFrameWithGravity(
                ViewGroup.LayoutParams.MATCH_PARENT,
                40,
                Gravity.BOTTOM));

        insertButton = new ImageView(context);
        insertButton.setBackground(
                context.getResources().getDrawable(R.drawable.shape_coupon_rectangle_bottom_right_blue));
        insertButton.setImageResource(R.drawable.coupon_ic_plus);
        insertButton.setPadding(AndroidUtilities.dp(8),
                AndroidUtilities.dp(8),
                AndroidUtilities.dp(8),
                AndroidUtilities.dp(8));
        // The three counter children are WRAP_CONTENT here. onMeasure replaces their widths and
        // side margins on every measure while the counter is in use.
        counterLayout.addView(insertButton, LayoutHelper.createFrame(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        insertButton.setOnClickListener(this::onPlusClicked);

        countText = ViewFactory.createBlackTextView(context, 20, false);
        countText.setMaxLines(1);
        countText.setGravity(Gravity.CENTER);
        countText.setEllipsize(TextUtils.TruncateAt.END);
        countText.setBackground(
                context.getResources().getDrawable(R.drawable.shape_coupon_line_top));
        counterLayout.addView(countText, LayoutHelper.createFrame(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // This button gets no image here. updateCount sets the minus or trash icon once the count
        // reaches 1 or more.
        removeButton = new ImageView(context);
        removeButton.setBackground(
                context.getResources().getDrawable(R.drawable.shape_coupon_rectangle_bottomleft_red));
        removeButton.setPadding(AndroidUtilities.dp(8),
                AndroidUtilities.dp(8),
                AndroidUtilities.dp(8),
                AndroidUtilities.dp(8));
        counterLayout.addView(removeButton, LayoutHelper.createFrame(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        removeButton.setOnClickListener(this::onMinusClicked);
    }

    /**
     * The buy button is shown only at count 0, so one tap normally takes the count to 1 and brings
     * up the counter on the next draw. Hitting the limit here is not reported.
     */
    private void onBuyClicked(View view) {
        incrementCount();
    }

    /**
     * Stops only when count equals maxCount exactly. The return value tells whether the count went
     * up, so onPlusClicked can report the limit.
     */
    private boolean incrementCount() {
        if (count == maxCount)
            return false;

        setCounts(count + 1);
        return true;
    }

    private void onPlusClicked(View view) {
        // Reports the limit to the delegate. With maxCount 2, a tap at count 2 calls
        // onMaxCountReached(2) and leaves the count unchanged.
        if (!incrementCount() && delegate != null)
            delegate.onMaxCountReached(maxCount);
    }

    private void onMinusClicked(View view) {
        decrementCount();
    }

    /**
     * The count never goes below zero. A tap at 1 takes it to 0, which tells the delegate the cart
     * item is cleared and brings the buy button back.
     */
    private void decrementCount() {
        if (count <= 0)
            return;
        setCounts(count - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // updateCount ends with invalidate, so this runs on the draw after a count change. The
        // flag is cleared so later redraws don't reapply the visibility.
        if (needsRefresh) {
            refreshVisibility();
            needsRefresh = false;
        }

        super.onDraw(canvas);
    }

    private void refreshVisibility() {
        if (notInCart) {
            buyButton.setVisibility(View.VISIBLE);
            counterLayout.setVisibility(GONE);
        } else {
            buyButton.setVisibility(GONE);
            counterLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example with w = 300: rw = 96 and the count text gets 300 - 192 = 108. The insert
        // button's right margin is 0, the count text's is 96 and the remove button's is 204, which
        // places remove at the left edge and insert at the right edge. The left margins mirror
        // these.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int rw = (int) (w * rightPanelRatio);
        // The counter is sized only while it is in use. The text margins below use rw in either
        // state.
        if (!notInCart) {
            removeButton.getLayoutParams().width = rw;
            insertButton.getLayoutParams().width = rw;
            countText.getLayoutParams().width = w - rw * 2;

            ((FrameLayout.LayoutParams) insertButton.getLayoutParams()).rightMargin = 0;
            ((FrameLayout.LayoutParams) countText.getLayoutParams()).rightMargin = rw;
            ((FrameLayout.LayoutParams) removeButton.getLayoutParams()).rightMargin = w - rw;
            ((FrameLayout.LayoutParams) insertButton.getLayoutParams()).leftMargin = w - rw;
            ((FrameLayout.LayoutParams) countText.getLayoutParams()).leftMargin = rw;
            ((FrameLayout.LayoutParams) removeButton.getLayoutParams()).leftMargin = 0;
        }

        // Centres the image horizontally inside the right-hand panel of width rw, using the
        // image's own layout width.
        int iw = image.getLayoutParams().width;
        ((FrameLayout.LayoutParams) image.getLayoutParams()).rightMargin = (rw - iw) / 2;
        ((FrameLayout.LayoutParams) title.getLayoutParams()).rightMargin = rw + AndroidUtilities.dp(16);
        ((FrameLayout.LayoutParams) totalCostLabel.getLayoutParams()).rightMargin = rw + AndroidUtilities.dp(16);
        ((FrameLayout.LayoutParams) priceText.getLayoutParams()).rightMargin = rw +
                AndroidUtilities.dp(16)
                + (int) totalCostLabel.getPaint().measureText(totalCostLabel.getText().toString())
                + AndroidUtilities.dp(16);
        ((FrameLayout.LayoutParams) descriptionText.getLayoutParams()).rightMargin = rw + AndroidUtilities.dp(16);

        // The margins are written straight into the existing params, without setLayoutParams and
        // before super.onMeasure. This pass uses them without scheduling another layout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * @param count new count
     *              sets the count and notifies the delegate
     */
    private void setCounts(int count) {
        updateCount(count, true);
    }

    /**
     * @param count new count, set without notifying the delegate
     */
    public void setCount(int count) {
        updateCount(count, false);
    }

    /**
     * @param count          current count
     * @param withDelegation notify delegate of a change in count
     */
    private void updateCount(int count, boolean withDelegation) {
        // Until a coupon or product is bound, counts are ignored. A setCount call before setItem
        // has no effect.
        if (product == null && couponInfo == null)
            return;

        // The previous count is kept so the delegate can receive both the old and the new value.
        int old = this.count;
        this.count = count;

        // The remove button shows a minus icon above 1 and a trash icon at exactly 1. At 0 it
        // keeps its last image, because the counter is hidden then.
        if (count > 1)
            removeButton.setImageResource(R.drawable.coupon_ic_minus);
        else if (count == 1)
            removeButton.setImageResource(R.drawable.coupon_ic_trash);

        // Only crossing zero asks for a visibility switch. Going 0 to 1 or 1 to 0 sets
        // needsRefresh; going 1 to 2 leaves it alone.
        if (count > 0 && notInCart) {
            notInCart = false;
            needsRefresh = true;
        } else if (count == 0 && !notInCart) {
            notInCart = true;
            needsRefresh = true;
        }

        countText.setText(PhoneDigitUtils.toPersianDigits(this.count));

        // The coupon id takes precedence. The product id is reported only when no coupon is bound.
        if (withDelegation && delegate != null) {
            if (couponInfo != null)
                delegate.onCouponCountChanged(couponInfo.coupon_info_id, this.count, old);
            else if (product != null)
                delegate.onProductCountChanged(product.product_id, this.count, old);
        }

        // This fires after the count-change callback. When the card was filled from a
        // CategoryItemObject, cartItem is null and the delegate receives null.
        if (this.count == 0 && withDelegation && delegate != null)
            delegate.onCartItemCleared(cartItem);

        // Schedules onDraw, where a pending switch between buy button and counter is applied.
        invalidate();
    }

    /**
     * Clears the card and binds a cart entry. The count is set to 0 directly, so the bind's
     * updateCount sees an old count of 0 and notifies no one. Both bottom bars stay hidden if the
     * entry is null or of neither type, because only the bind methods set needsRefresh.
     */
    public void setItem(CartItemObject cartItemObject) {
        cartItem = cartItemObject;
        title.setText("");
        typeLabel.setText("");
        descriptionText.setText("");
        image.setImageResource(R.drawable.shape_coupon_rounded_rectangle_gray);
        couponInfo = null;
        product = null;

        buyButton.setVisibility(View.GONE);
        counterLayout.setVisibility(GONE);
        couponCodeText.setVisibility(GONE);
        maxCount = 0;

        count = 0;

        if (cartItemObject != null && cartItemObject.type == CartItemObject.CategoryItemType.Coupon)
            bindCoupon(cartItemObject.coupon_info, cartItemObject.count);
        else if (cartItemObject != null && cartItemObject.type == CartItemObject.CategoryItemType.Product)
            bindProduct(cartItemObject.product_info, cartItemObject.count);
    }

    /**
     * Works like the cart overload, but reads the count from cart_count. It also drops any cart
     * item, so a later clear reports null.
     */
    public void setItem(CategoryItemObject categoryItemObject) {
        title.setText("");
        typeLabel.setText("");
        descriptionText.setText("");
        image.setImageResource(R.drawable.shape_coupon_rounded_rectangle_gray);

        buyButton.setVisibility(View.GONE);
        counterLayout.setVisibility(GONE);
        couponCodeText.setVisibility(View.GONE);

        cartItem = null;
        couponInfo = null;
        product = null;
        maxCount = 0;
        count = 0;

        if (categoryItemObject != null && categoryItemObject.type == CategoryItemObject.TypeEnum.Coupon)
            bindCoupon(categoryItemObject.coupon_info, categoryItemObject.cart_count);
        else if (categoryItemObject != null && categoryItemObject.type == CategoryItemObject.TypeEnum.Product)
            bindProduct(categoryItemObject.product_info, categoryItemObject.cart_count);
    }

    /**
     * The background and type badge are set even for a null coupon. In that case the rest of the
     * card stays cleared and both bottom bars stay hidden.
     */
    public void bindCoupon(CouponInfoObject couponInfoObject, int count) {
        setBackground(context.getResources().getDrawable(R.drawable.coupon_background2));
        typeLabel.setText(StringResources.getString(R.string.coupon));

        if (couponInfoObject != null) {
            couponInfo = couponInfoObject;
            if (couponInfoObject.name != null)
                title.setText(couponInfoObject.name);

            priceText.setText(FormatUtils.formatPrice(couponInfoObject.price));

            // A code of zero or less keeps the badge hidden, as setItem left it.
            if (couponInfoObject.coupon_code > 0) {
                couponCodeText.setVisibility(View.VISIBLE);
                couponCodeText.setText(FormatUtils.formatCode(couponInfoObject.coupon_code));
            }
            if (couponInfoObject.price_description != null) {
                descriptionText.setText(couponInfoObject.price_description);
            }

            ImageLoader.loadImageFitCenter(context, image, couponInfoObject.image_url, R.drawable.shape_coupon_rounded_rectangle_gray);
            // With a limit of 3, for example, the buy and insert buttons allow three taps in
            // total.
            maxCount = couponInfoObject.max_coupon_add_to_cart;
            updateCount(count, false);
            // The refresh is forced because setItem hid both bars, while updateCount sets the flag
            // only when notInCart flips. A card bound again with a count of 2 would otherwise show
            // neither bar.
            needsRefresh = true;
        }
    }

    public void bindProduct(ProductObject productObject, int count) {
        setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_rectangle_white));
        typeLabel.setText(StringResources.getString(R.string.product));

        if (productObject != null) {
            this.product = productObject;
            if (productObject.name != null)
                title.setText(productObject.name);

            priceText.setText(FormatUtils.formatPrice(productObject.price));

            ImageLoader.loadImageFitCenter(context, image, productObject.image_url, R.drawable.shape_coupon_rounded_rectangle_gray);
            ImageLoader.loadImageFitCenter(context, image, productObject.image_url, R.drawable.shape_coupon_rounded_rectangle_gray);

            if (productObject.price_description != null) {
                descriptionText.setText(productObject.price_description);
            }

            // Products are always capped at 2 per card.
            maxCount = 2;
            updateCount(count, false);
            needsRefresh = true;
        }
    }

    public void setDelegate(CouponItemDelegate couponItemDelegate) {
        delegate = couponItemDelegate;
    }
}
