/*
 * Builds a ticket-style card for one employee coupon or product: a type label and code header, a
 * line image, an info row with image, name, count and price, and a blue action bar. The
 * constructor creates every child view once; bindCoupon or bindProduct then fill them and may be
 * called again to reuse the card. A bind stores exactly one of the coupon or product and sets the
 * dimmed flag. dispatchDraw reads that flag to paint the card in grayscale. Tapping the action bar
 * passes the bound item's qr_token to the delegate, but only when the item was bound with
 * notReturned true.
 */
package app.coupon;

import static ir.alvitia.ui.Components.LayoutHelper.createFrame;
import static ir.alvitia.ui.Components.LayoutHelper.createFrameWithMargins;
import static ir.alvitia.ui.Components.LayoutHelper.createLinear;
import static utils.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.FormatUtils;
import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.EmployeeCouponObject;
import ir.alvitia.android.model.EmployeeProductObject;
import ir.alvitia.ui.Components.MyCardView;
import ir.alvitia.ui.Components.ProgressSpinner;
import utils.StringResources;

public class CouponCardView extends MyCardView {
    private ImageView imageView;
    private TextView nameView;
    private TextView countView;
    private TextView priceView;
    private TextView codeView;

    private TextView typeView;

    private TextView scanDoneView;
    private ProgressSpinner progressView;

    /**
     * Kept so the builders and the bind methods, which run after super(), can create views and
     * read string resources.
     */
    private Context context;

    public CouponCardView(Context context) {
        super(context);
        // The gray paint must exist before the first draw, because dispatchDraw uses it whenever
        // dimmed is set.
        initGrayPaint();
        setWillNotDraw(false);
        this.context = context;

        // Rows are stacked top to bottom in this order: header, line image, info row, action bar.
        LinearLayout mainView = new LinearLayout(context);
        mainView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        mainView.setOrientation(LinearLayout.VERTICAL);

        // build header view
        View headerView = buildHeaderRow();
        ViewGroup.LayoutParams lp = createFrameWithMargins(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
                0, 0, 0, 0
        );
        mainView.addView(headerView, lp);

        // build dash view
        ImageView dashView = new ImageView(context);
        mainView.addView(dashView, createFrame(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL));
        // Fit-center scaling keeps the line image's aspect ratio while the view spans the full
        // card width.
        ImageLoader.loadResourceFitCenter(context, dashView, R.drawable.coupon_ic_seller_horizontal_line);

        // build info view
        View infoView = buildInfoRow();
        lp = createFrameWithMargins(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
                dp(8), dp(8), dp(8), dp(16)
        );
        mainView.addView(infoView, lp);

        View statusView = buildStatusFrame();
        mainView.addView(statusView, createLinear(
                ViewGroup.LayoutParams.MATCH_PARENT,
                48.0f));

        this.addView(mainView);
    }


    // draws the whole card in grayscale while dimmed
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (dimmed) {
            // Children are drawn into an offscreen layer, and restore() composites that layer
            // through grayPaint's zero-saturation filter. Without the matching restore, the layer
            // would not be popped or composited.
            canvas.saveLayer(null, grayPaint, Canvas.ALL_SAVE_FLAG);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * A null object leaves the card unchanged. When notReturned is false, the action bar reports
     * no token.
     */
    public void bindCoupon(boolean notReturned, EmployeeCouponObject couponObject) {
        if (couponObject == null) {
            return;
        }
        // After a bind only one of coupon and product is non-null, so the click handlers resolve
        // an unambiguous token.
        coupon = couponObject;
        product = null;
        // The code label is a fixed prefix followed by the token.
        codeView.setText("کد: " + couponObject.qr_token);
        nameView.setText(couponObject.name);
        countView.setText(String.valueOf(couponObject.count));
        priceView.setText(FormatUtils.formatPrice(couponObject.price));
        typeView.setText(context.getString(R.string.coupon));

        // Items that are not marked notReturned are drawn gray from the next draw pass onward.
        dimmed = !notReturned;
        if (couponObject.img_url != null) {
            ImageLoader.loadImage(context, imageView, couponObject.img_url);
        }
        if (notReturned) {
            // The listener is set or cleared on every bind, so a reused card never keeps a tap
            // action from an earlier item.
            scanDoneView.setOnClickListener(this::onCouponClick);
        } else {
            scanDoneView.setOnClickListener(null);
        }
    }

    /**
     * Products come without an image, so the image is cleared.
     */
    public void bindProduct(boolean notReturned, EmployeeProductObject productObject) {
        if (productObject == null) {
            return;
        }
        product = productObject;
        coupon = null;
        // Loading the transparent drawable replaces any image left over from an earlier coupon
        // bind on this same card.
        ImageLoader.loadImage(context, imageView, R.drawable.transparent);
        codeView.setText("کد: " + productObject.qr_token);
        nameView.setText(productObject.name);

        countView.setText(String.valueOf(productObject.count));
        priceView.setText(FormatUtils.formatPrice(productObject.price));
        typeView.setText(context.getString(R.string.product));

        dimmed = !notReturned;
        if (notReturned) {
            scanDoneView.setOnClickListener(this::onProductClick);
        } else {
            scanDoneView.setOnClickListener(null);
        }
    }


    /**
     * Exactly one of the spinner and the label is visible at a time. While loading, the label is
     * GONE, so the bar cannot be tapped.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            progressView.setVisibility(VISIBLE);
            scanDoneView.setVisibility(GONE);
        } else {
            progressView.setVisibility(GONE);
            scanDoneView.setVisibility(VISIBLE);
        }
    }

    // build sub views ------------------------------------------------------------------------------------------------------------------------

    private View buildHeaderRow() {

        LinearLayout v = new LinearLayout(context);
        v.setOrientation(LinearLayout.HORIZONTAL);
        // With zero widths and weightSum 100, the children take 34% and 66% of the row. For
        // example, a 300px row gives about 102px for the type label and 198px for the code.
        v.setWeightSum(100);

        typeView = ViewFactory.createStyledTextView(context, 12, Color.parseColor("#2F6FB6"), false);
        typeView.setGravity(Gravity.CENTER);
        typeView.setBackgroundColor(Color.parseColor("#C5C5C5"));
        typeView.setPadding(0, dp(8), 0, dp(8));
        v.addView(typeView, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                34.0f));

        codeView = ViewFactory.createBlackTextView(context, 14, false);
        codeView.setGravity(Gravity.CENTER);
        // This text is overwritten by the code line on the first bind.
        codeView.setText("۱۳:۱۱  - ۱۴۰۱/۱۲/۲۴");
        v.addView(codeView, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                66.0f));
        return v;
    }

    private View buildInfoRow() {
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setWeightSum(100);

        // image
        FrameLayout imageFrame = new FrameLayout(context);
        // The image column uses the same 34/66 split as the header, so it sits directly under the
        // type label.
        mainLayout.addView(imageFrame, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                34.0f));
        imageFrame.setPadding(dp(2), dp(4), dp(4), dp(2));
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageFrame.addView(imageView, createFrame(
                FrameLayout.LayoutParams.MATCH_PARENT,
                150,
                Gravity.CENTER
        ));

        LinearLayout rightContainer = new LinearLayout(context);
        rightContainer.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(rightContainer, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                66.0f));

        nameView = ViewFactory.createBlackTextView(context, 16, false);
        nameView.setText(StringResources.getString(R.string.coupon_name));
        nameView.setPadding(dp(8), 0, 0, dp(8));

        TextView countTitle = ViewFactory.createGrayTextView(context, 14, false);
        countTitle.setText(StringResources.getString(R.string.order_count));
        countTitle.setPadding(0, 0, 0, dp(4));

        countView = ViewFactory.createBlackTextView(context, 14, true);
        // The count, name and price texts set here are replaced on each bind.
        countView.setText(StringResources.formatString(R.string.sell_balance, 14));

        TextView priceTitle = ViewFactory.createGrayTextView(context, 14, false);
        priceTitle.setText(StringResources.getString(R.string.total_price));
        priceTitle.setPadding(0, 0, 0, dp(4));

        priceView = ViewFactory.createBlackTextView(context, 14, true);
        priceView.setText(FormatUtils.formatPrice(50000));

        rightContainer.addView(nameView);
        rightContainer.addView(countTitle);
        rightContainer.addView(countView);
        rightContainer.addView(priceTitle);
        rightContainer.addView(priceView);

        return mainLayout;
    }

    private View buildStatusFrame() {
        FrameLayout frame = new FrameLayout(context);

        // This label is the tap target whose listener the bind methods set or clear.
        scanDoneView = ViewFactory.createStyledTextView(context, 14, Color.WHITE, true);
        scanDoneView.setText(StringResources.getString(R.string.sell_scan_done));
        scanDoneView.setGravity(Gravity.CENTER);
        frame.setBackgroundColor(Color.parseColor("#2F6FB6"));
        // The label fills the bar while the spinner stays centered at its own size.
        frame.addView(scanDoneView, createFrame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        progressView = new ProgressSpinner(context);
        progressView.setProgressColor(Color.WHITE);
        progressView.setSize(dp(16));
        // Hidden until setLoading(true) swaps it in place of the label.
        progressView.setVisibility(GONE);

        frame.addView(progressView, createFrame(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        return frame;
    }

    private Paint grayPaint;

    private void initGrayPaint() {
        ColorMatrix cm = new ColorMatrix();
        // Zero saturation maps each pixel to its gray luminance while keeping alpha.
        cm.setSaturation(0f);
        grayPaint = new Paint();
        grayPaint.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /**
     * Set by the bind methods and read only by dispatchDraw.
     */
    private boolean dimmed;


    // interactions ---------------------------------------------------------------------------------------------------------------------------------

    private void onCouponClick(View view) {
        if (delegate == null) {
            return;
        }
        // The product is checked first. Because each bind nulls the other field, at most one
        // branch can match.
        if (product != null) {
            delegate.onTokenSelected(product.qr_token);
        } else if (coupon != null) {
            delegate.onTokenSelected(coupon.qr_token);
        }
    }

    /**
     * Resolves the token the same way as onCouponClick. Nothing happens when no delegate is set.
     */
    private void onProductClick(View view) {
        if (delegate == null) {
            return;
        }
        if (product != null) {
            delegate.onTokenSelected(product.qr_token);
        } else if (coupon != null) {
            delegate.onTokenSelected(coupon.qr_token);
        }
    }

    private EmployeeProductObject product;
    private EmployeeCouponObject coupon;

    public void setDelegate(CouponCardListener delegate) {
        this.delegate = delegate;
    }

    /**
     * When null, taps on the action bar are ignored.
     */
    private CouponCardListener delegate;

    public interface CouponCardListener {
        void onTokenSelected(String token);
    }
}
