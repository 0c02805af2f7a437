/*
 * Shows one cart or catalog entry, a coupon or a product, as a card with image, name, description
 * and price. Its bottom control is either a buy button (when the count is zero) or a minus, count
 * and plus counter. setItem resets every field and hands off to bindCoupon or bindProduct, which
 * fill the texts, set the count limit and call updateCount without notifying. Taps go through
 * increment or decrement to updateCount with notification on, which reports each change to the
 * CouponCartListener. Switching between buy button and counter is deferred: updateCount marks
 * layoutDirty and invalidates, onDraw applies it, and onMeasure sizes whichever control isEmpty
 * selects from the measured width.
 */
package app.coupon;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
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

import utils.AndroidUtilities;
import utils.StringResources;
import app.support.FormatUtils;

public class CouponCartView extends FrameLayout {
    Context context;
    ImageView image;
    TextView nameText;
    TextView valueLabel;
    TextView priceText;
    TextView descriptionText;
    TextView codeBadge;
    TextView buyButton;
    FrameLayout counterLayout;
    ImageView plusButton;
    TextView countText;
    ImageView minusButton;
    CouponInfoObject coupon;
    ProductObject product;

    /**
     * These are LayoutHelper units. iconWidth and iconHeight size the image view at construction,
     * while onMeasure computes its own width-based icon column in a local of the same name.
     */
    int containerHeight = 169;
    int iconWidth = 72;
    int iconHeight = 92;
    /**
     * Fraction of the measured width that onMeasure uses as the icon column. For example, 960 px
     * wide gives (int)(960 × 0.322916667) = 310 px.
     */
    float iconRatio = 0.322916667f;
    /**
     * True while the count is zero, which selects the buy button over the counter. It starts
     * false, setItem does not reset it, and only updateCount flips it.
     */
    boolean isEmpty = false;
    /**
     * Set when the visible bottom control must be chosen again. onDraw clears it after
     * refreshControls runs.
     */
    private boolean layoutDirty = false;

    private int count = 0;
    /**
     * Upper bound checked by increment. bindCoupon takes it from the coupon, bindProduct fixes it
     * at 2, and setItem sets 0, so before a bind increment returns false.
     */
    private int maxCount = 2;
    private CouponCartListener delegate;
    /**
     * Only the CartItemObject overload of setItem assigns this, and it is what onItemRemoved
     * receives. A view filled through the category overload passes whatever was set last, or null.
     */
    private CartItemObject cartItem;

    public CouponCartView(final Context context) {
        super(context);
        // FrameLayout is a ViewGroup, and ViewGroups skip onDraw by default. Without this, the
        // deferred control switch in onDraw would never run.
        setWillNotDraw(false);
        this.context=context;
        setBackground(context.getResources().getDrawable(R.drawable.coupon_background2));
        FrameLayout container = new FrameLayout(context);
        // All content lives in one fixed-height container. The buy button and the counter both sit
        // at its bottom, overlapping, and refreshControls keeps only one of them visible.
        addView(container, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, containerHeight, Gravity.RIGHT));
        image = new ImageView(context);
        container.addView(image, LayoutHelper.createFrame(iconWidth, iconHeight,
                Gravity.TOP | Gravity.RIGHT, 12, 32, 12, 4));
        nameText = ViewFactory.createBlackTextView(context, 14, true);
        nameText.setText("");
        nameText.setMaxLines(1);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        nameText.setGravity(Gravity.RIGHT);
        container.addView(nameText,
                LayoutHelper.createFrame(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT,
                        8, 30, iconWidth + 16 + 21, 8));
        valueLabel = ViewFactory.createGrayTextView(context, 12, false);
        valueLabel.setText("\u0627\u0631\u0632\u0634 \u06cc\u0627\u0631\u0627\u0646\u0647 \u0627\u06cc:");
        valueLabel.setMaxLines(1);
        valueLabel.setEllipsize(TextUtils.TruncateAt.END);
        valueLabel.setGravity(Gravity.RIGHT);
        container.addView(valueLabel,
                LayoutHelper.createFrame(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT,
                        8, 88, iconWidth + 16 + 21, 8));
        priceText = ViewFactory.createStyledTextView(
                context, 12, getResources().getColor(R.color.green_600), true);
        priceText.setText("");
        priceText.setMaxLines(1);
        priceText.setEllipsize(TextUtils.TruncateAt.END);
        priceText.setGravity(Gravity.RIGHT);
        // Unlike the other texts it is anchored top-left, on the same row as valueLabel. onMeasure
        // replaces its left margin with 16 dp.
        container.addView(priceText,
                LayoutHelper.createFrame(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT,
                        8, 88, iconWidth + 16 + 21, 8));
        descriptionText = ViewFactory.createGrayTextView(context, 10, false);
        descriptionText.setText("");
        descriptionText.setMaxLines(2);
        descriptionText.setEllipsize(TextUtils.TruncateAt.END);
        descriptionText.setGravity(Gravity.RIGHT);
        container.addView(descriptionText,
                LayoutHelper.createFrame(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT,
                        8, 58, iconWidth + 16 + 21, 8));
        codeBadge = ViewFactory.createStyledTextView(
                context, 12, context.getResources().getColor(R.color.blue_100), true);
        codeBadge.setText("");
        codeBadge.setSingleLine(true);
        codeBadge.setEllipsize(TextUtils.TruncateAt.END);
        codeBadge.setGravity(Gravity.CENTER);
        codeBadge.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
        codeBadge.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_bottomleft_topright_blue_light));
        codeBadge.setMaxWidth(AndroidUtilities.dp(100));
        // Sits in the top-right corner with no margins. It stays hidden until bindCoupon sees a
        // positive coupon_code.
        container.addView(codeBadge,
                LayoutHelper.createFrame(FrameLayout.LayoutParams.WRAP_CONTENT, 30, Gravity.TOP | Gravity.RIGHT));
        buyButton = ViewFactory.createStyledTextView(
                context, 14, getResources().getColor(R.color.blue_200), true);
        buyButton.setText(StringResources.getString(R.string.buy));
        buyButton.setGravity(Gravity.CENTER);
        buyButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_border_blue));
        container.addView(buyButton, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, 40, Gravity.BOTTOM));
        // Buying is just the first increment: from zero it moves the count to 1, and through
        // updateCount that swaps in the counter.
        buyButton.setOnClickListener(this::onBuyClicked);
        // Holds minus, count and plus in one frame. Their sizes and positions come only from the
        // widths and margins onMeasure writes.
        counterLayout = new FrameLayout(context);
        container.addView(counterLayout, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, 40, Gravity.BOTTOM));
        plusButton = new ImageView(context);
        plusButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_blue));
        plusButton.setImageResource(R.drawable.coupon_ic_plus);
        plusButton.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8),
                AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        counterLayout.addView(plusButton, LayoutHelper.createFrame(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        plusButton.setOnClickListener(this::onPlusClicked);
        countText = ViewFactory.createBlackTextView(context, 20, false);
        countText.setMaxLines(1);
        countText.setGravity(Gravity.CENTER);
        countText.setEllipsize(TextUtils.TruncateAt.END);
        counterLayout.addView(countText, LayoutHelper.createFrame(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        minusButton = new ImageView(context);
        minusButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_red));
        minusButton.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        counterLayout.addView(minusButton, LayoutHelper.createFrame(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        minusButton.setOnClickListener(this::onMinusClicked);
    }

    /**
     * The count never goes below zero here. The step from 1 to 0 is what leads updateCount to send
     * onItemRemoved.
     */
    private void decrement() {
        if (count > 0) {
            setCounts(count - 1);
        }
    }

    /**
     * Returns false without changing anything when the count already reaches maxCount, so callers
     * can react to the limit. A count above maxCount is never lowered here.
     */
    private boolean increment() {
        int value = count;
        if (value >= maxCount) return false;
        value = value + 1;
        setCounts(value);
        return true;
    }


    /**
     * The result of increment is dropped, so reaching the limit through this button raises no
     * onMaxCountExceeded; only the plus button reports it.
     */
    private void onBuyClicked(View unused) {
        increment();
    }

    /**
     * Example with maxCount 2: at count 2 a plus tap makes increment return false, the count stays
     * 2 and the delegate gets onMaxCountExceeded(2).
     */
    private void onPlusClicked(View unused) {
        if (!increment()) {
            if (delegate != null) {
                delegate.onMaxCountExceeded(maxCount);
            }
        }
    }

    private void onMinusClicked(View unused) {
        decrement();
    }

    /**
     * setItem hides both controls, so this has to run after every bind for either one to reappear.
     */
    private void refreshControls() {
        if (isEmpty) {
            buyButton.setVisibility(View.VISIBLE);
            counterLayout.setVisibility(View.GONE);
        } else {
            buyButton.setVisibility(View.GONE);
            counterLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes user-driven changes through updateCount with notification, unlike setCount and the
     * binds.
     */
    private void setCounts(int value) {
        updateCount(value, true);
    }

    /**
     * When couponInfo is null, only the background changes and everything else keeps the values
     * setItem reset.
     */
    public void bindCoupon(CouponInfoObject couponInfo, int count){
        setBackground(context.getResources().getDrawable(R.drawable.coupon_background1));
        if (couponInfo != null) {
            this.coupon = couponInfo;
            if (coupon.name != null) {
                nameText.setText(coupon.name);
            }
            priceText.setText(FormatUtils.formatPrice(coupon.price));
            // A code of zero or less leaves the badge hidden, as setItem left it.
            if (coupon.coupon_code > 0) {
                codeBadge.setVisibility(View.VISIBLE);
                codeBadge.setText(coupon.coupon_code + "");
            }
            if (coupon.price_description != null) {
                descriptionText.setText(coupon.price_description);
            }
            ImageLoader.loadImageFitCenter(context, image, coupon.image_url, R.drawable.shape_coupon_rounded_rectangle_gray);
            // The limit comes from the coupon itself. A value of 0 makes increment refuse even the
            // first add.
            this.maxCount = coupon.max_coupon_add_to_cart;
            // Runs without notification, so syncing from data does not echo back to the delegate.
            // coupon is already assigned, so updateCount's null guard passes.
            updateCount(count, false);
            // Forced even when isEmpty did not change, because setItem hid both controls and
            // refreshControls must show one again.
            layoutDirty = true;
        }
    }

    public void bindProduct(ProductObject productInfo, int count){
        setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_rectangle_white));
        if (productInfo != null) {
            this.product = productInfo;
            if (product.name != null) {
                nameText.setText(product.name);
            }
            priceText.setText(FormatUtils.formatPrice(product.price));
            ImageLoader.loadImageFitCenter(context, image, product.image_url, R.drawable.shape_coupon_rounded_rectangle_gray);
            ImageLoader.loadImageFitCenter(context, image, product.image_url, R.drawable.shape_coupon_rounded_rectangle_gray);
            if (product.price_description != null) {
                descriptionText.setText(product.price_description);
            }
            // Products always get a limit of 2, whatever productInfo holds.
            this.maxCount = 2;
            updateCount(count, false);
            layoutDirty = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // apply a pending switch between the buy button and the counter
        if (layoutDirty) {
            refreshControls();
            layoutDirty = false;
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Shadows the field: this is width-based pixels, not the fixed 72 given to the image view.
        int iconWidth = (int) (width * iconRatio);
        int margin = AndroidUtilities.dp(8);
        // Space left for the bottom control after the icon column and two margins. For example,
        // width 960, margin 16 (dp(8) at density 2) and icon column 310 give 960 − 342 = 618.
        int counterWidth = width - (margin + margin + iconWidth);

        // Both branches write layout params before the closing super.onMeasure, so children are
        // measured with the new values. The branch follows isEmpty, the same flag refreshControls
        // uses to pick the visible control. The counter branch also gives counterLayout a right
        // margin of icon column plus margin (310 + 16 = 326) and a bottom margin.
        if (!isEmpty) {
            // Minus and plus each take half the icon column (155 in the example). Each child gets
            // mirrored left and right margins, so with default start gravity the order is the same
            // in either layout direction: minus at the outer edge, count after 155, and plus
            // ending at counterWidth (618 − 155 = 463 from the other side).
            minusButton.getLayoutParams().width = iconWidth / 2;
            plusButton.getLayoutParams().width = iconWidth / 2;
            // The count text gets what the two halves leave: 618 − 2 × 155 = 308.
            countText.getLayoutParams().width = counterWidth - 2 * (iconWidth / 2);
            ((LayoutParams) plusButton.getLayoutParams()).rightMargin = 0;
            ((LayoutParams) countText.getLayoutParams()).rightMargin = iconWidth / 2;
            ((LayoutParams) minusButton.getLayoutParams()).rightMargin = counterWidth - iconWidth / 2;
            ((LayoutParams) plusButton.getLayoutParams()).leftMargin = counterWidth - iconWidth / 2;
            ((LayoutParams) countText.getLayoutParams()).leftMargin = iconWidth / 2;
            ((LayoutParams) minusButton.getLayoutParams()).leftMargin = 0;
            ((LayoutParams) counterLayout.getLayoutParams()).rightMargin = iconWidth + margin;
            ((LayoutParams) counterLayout.getLayoutParams()).bottomMargin = margin;
        } else {
            // The buy button spans the same space as the counter: from the left margin to the icon
            // column, lifted off the bottom edge.
            buyButton.getLayoutParams().width = counterWidth;
            ((LayoutParams) buyButton.getLayoutParams()).rightMargin = iconWidth;
            ((LayoutParams) buyButton.getLayoutParams()).bottomMargin = margin;
            ((LayoutParams) buyButton.getLayoutParams()).leftMargin = margin;
        }
        // This is the fixed width from the constructor (72). The right margin centers the image
        // within the width-based icon column.
        int iconWidthActual = image.getLayoutParams().width;
        codeBadge.getPaint().measureText(codeBadge.getText().toString());
        ((LayoutParams) image.getLayoutParams()).rightMargin = (iconWidth - iconWidthActual) / 2;
        ((LayoutParams) nameText.getLayoutParams()).rightMargin = AndroidUtilities.dp(16) + iconWidth;
        ((LayoutParams) valueLabel.getLayoutParams()).rightMargin = AndroidUtilities.dp(16) + iconWidth;
        ((LayoutParams) priceText.getLayoutParams()).leftMargin = AndroidUtilities.dp(16);
        ((LayoutParams) descriptionText.getLayoutParams()).rightMargin = iconWidth + AndroidUtilities.dp(16);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void updateCount(int newCount, boolean notify) {
        // Returns before touching anything when no coupon or product is bound, so setCount on a
        // freshly reset view is ignored.
        if (product == null && coupon == null) {
            return;
        }
        final int oldCount = count;
        count = newCount;
        // Above 1 the left button shows minus; at exactly 1 it shows a trash icon, since the next
        // tap empties the entry. At 0 the icon is left as it was while the counter is hidden.
        if (count > 1) {
            minusButton.setImageResource(R.drawable.coupon_ic_minus);
        } else if (count == 1) {
            minusButton.setImageResource(R.drawable.coupon_ic_trash);
        }
        // Only a move between zero and non-zero marks the layout dirty: 2 to 1 does not, 1 to 0
        // and 0 to 1 do.
        if (count > 0 && isEmpty) {
            isEmpty = false;
            layoutDirty = true;
        } else if (count == 0 && !isEmpty) {
            isEmpty = true;
            layoutDirty = true;
        }
        countText.setText(PhoneDigitUtils.toPersianDigits(count));
        // Coupon takes precedence when both are set. Callbacks get the new and the previous count,
        // so a minus tap at 2 reports (id, 1, 2).
        if (notify && delegate != null) {
            if (coupon != null) {
                delegate.onCouponCountChanged(coupon.coupon_info_id, count, oldCount);
            } else if (product != null) {
                delegate.onProductCountChanged(product.product_id, count, oldCount);
            }
        }
        // Removal comes after the count change: a tap from 1 to 0 gives onCouponCountChanged(id,
        // 0, 1), or the product variant, and then onItemRemoved.
        if (count == 0 && notify && delegate != null) {
            delegate.onItemRemoved(cartItem);
        }
        // Requests a redraw so onDraw runs and applies any pending layoutDirty switch.
        invalidate();
    }

    /**
     * Updates the display from outside without calling the delegate.
     */
    public void setCount(int newCount) {
        updateCount(newCount, false);
    }

    public void setDelegate(CouponCartListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Clears every text, the image, both controls, the badge and the bound objects before binding,
     * so a reused view keeps nothing of its previous item. cartItem is left untouched. Any type
     * other than Coupon or Product leaves the card blank with no control shown.
     */
    public void setItem(CategoryItemObject item) {
        nameText.setText("");
        descriptionText.setText("");
        priceText.setText("");
        image.setImageResource(R.drawable.shape_coupon_rounded_rectangle_gray);
        buyButton.setVisibility(GONE);
        counterLayout.setVisibility(GONE);
        codeBadge.setVisibility(GONE);
        coupon = null;
        product = null;
        maxCount = 0;
        count = 0;
        if (item != null && item.type == CategoryItemObject.TypeEnum.Coupon) {
            bindCoupon(item.coupon_info, item.cart_count);
        } else if (item != null && item.type == CategoryItemObject.TypeEnum.Product) {
            bindProduct(item.product_info, item.cart_count);
        }
    }

    /**
     * Same reset as the category overload, but it also records the cart item that onItemRemoved
     * hands back.
     */
    public void setItem(CartItemObject item) {
        this.cartItem = item;
        nameText.setText("");
        descriptionText.setText("");
        priceText.setText("");
        image.setImageResource(R.drawable.shape_coupon_rounded_rectangle_gray);
        coupon = null;
        product = null;
        buyButton.setVisibility(GONE);
        counterLayout.setVisibility(GONE);
        codeBadge.setVisibility(GONE);
        maxCount = 0;
        count = 0;
        if (item != null && item.type == CartItemObject.CategoryItemType.Coupon) {
            bindCoupon(item.coupon_info, item.count);
        } else if (item != null && item.type == CartItemObject.CategoryItemType.Product) {
            bindProduct(item.product_info, item.count);
        }
    }




    /**
     * Count and removal callbacks fire only for user taps, never for setCount or the binds. Ids
     * are coupon_info_id or product_id.
     */
    public interface CouponCartListener {
        void onProductCountChanged(String id, int count, int oldCount);
        void onCouponCountChanged(String id, int count, int oldCount);
        void onItemRemoved(CartItemObject item);
        void onMaxCountExceeded(int max);

    }
}
