/*
 * Renders one purchased entry, either a coupon or a product, as a card with a QR code built from
 * its token, the token printed vertically, name, count, price, a date row and a delete button.
 * setItem or setProduct first clears the views through resetViews, fills them, then lets
 * applyStatus choose the background, delete visibility, date row and the expired flag. That flag
 * is shared with dispatchDraw, which greys out the children. onMeasure recomputes right margins on
 * each pass so the text columns sit left of a QR area sized as a fraction of the width. Clicks go
 * to the delegate with whichever of coupon or product is set.
 */
package app.coupon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.support.FormatUtils;
import utils.AndroidUtilities;
import utils.StringResources;
import ir.marketqr.customer.R;
import ir.alvitia.android.helper.BarcodeUtils;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.BoughtCouponObject;
import ir.alvitia.android.model.BoughtProductObject;
import ir.alvitia.ui.Components.LayoutHelper;

public class CouponItemView extends FrameLayout {
    /**
     * Sizes handed to LayoutHelper for the inner frame height, the square QR view and the product
     * image box.
     */
    int itemHeight = 136;
    int qrSize = 72;
    int imageWidth = 92;
    int imageHeight = 120;
    /**
     * Fraction of the measured width reserved for the QR area in onMeasure.
     */
    float imageWidthRatio = 0.32291666f;
    int smallTextSize = 10;
    int mediumTextSize = 12;

    /**
     * Paint whose color filter removes all saturation; built once in the constructor.
     */
    private Paint grayscalePaint;
    Context context;

    /**
     * True for Used or Expired entries; read by dispatchDraw to decide on the grey layer.
     */
    private boolean expired;
    TextView typeLabel;
    ImageView qrImage;
    ImageView infoIcon;
    ImageView productImage;
    TextView rotatedCode;
    TextView nameText;
    TextView countLabel;
    TextView countValue;
    TextView totalCostLabel;
    TextView totalCostValue;
    TextView dateLabel;
    TextView dateValue;
    TextView deleteButton;
    /**
     * After setItem or setProduct at most one of coupon and product is non-null, because
     * resetViews clears both first.
     */
    BoughtCouponObject coupon;
    BoughtProductObject product;

    /**
     * Receives delete and click events; may stay null, in which case taps do nothing.
     */
    private CouponItemListener delegate;
    private void initGrayscalePaint() {
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 maps every color to its grey value, so anything composited with this paint
        // loses its hue.
        colorMatrix.setSaturation(0);
        grayscalePaint = new Paint();
        grayscalePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    public interface CouponItemListener {
        void onCouponDelete(BoughtCouponObject boughtCoupon);
        void onProductDelete(BoughtProductObject product);
        void onCouponClick(BoughtCouponObject couponObject);
        void onProductClick(BoughtProductObject product);
    }

    public CouponItemView(Context context) {
        super(context);
        initGrayscalePaint();
        setWillNotDraw(false);
        this.context = context;

        setBackground(context.getResources().getDrawable(R.drawable.coupon_background1));

        FrameLayout frameLayout = new FrameLayout(context);
        addView(frameLayout, LayoutHelper.frameParams(LayoutParams.MATCH_PARENT, itemHeight, Gravity.RIGHT));

        typeLabel = ViewFactory.createStyledTextView(context, mediumTextSize, context.getResources().getColor(R.color.colorPrimaryDark), false);
        typeLabel.setText("");
        typeLabel.setSingleLine(true);
        typeLabel.setGravity(Gravity.CENTER);
        typeLabel.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
        typeLabel.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_bottomleft_topright_gray));
        typeLabel.setMaxWidth(AndroidUtilities.dp(100));
        frameLayout.addView(typeLabel, LayoutHelper.frameParams(LayoutParams.WRAP_CONTENT, 26, Gravity.RIGHT | Gravity.TOP));

        qrImage = new ImageView(context);
        // Placed at the right edge; its right margin is replaced in onMeasure to center it inside
        // the QR area.
        frameLayout.addView(qrImage, LayoutHelper.frameParamsWithMargins(qrSize, qrSize, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 12, 0, 12, 0));

        infoIcon = new ImageView(context);
        infoIcon.setImageResource(R.drawable.coupon_ic_info_circle);
        frameLayout.addView(infoIcon, LayoutHelper.frameParamsWithMargins(16, 16, Gravity.TOP | Gravity.LEFT, 8, 8, 0, 0));

        productImage = new ImageView(context);
        // The product picture is always drawn at 30% opacity as a faded backdrop on the left.
        productImage.setAlpha(0.3f);
        frameLayout.addView(productImage, LayoutHelper.frameParamsWithMargins(imageWidth, imageHeight, Gravity.LEFT | Gravity.CENTER_VERTICAL, 12, 0, 12, 0));

        rotatedCode = ViewFactory.createBlackTextView(context, 8, true);
        rotatedCode.setText("");
        rotatedCode.setMaxLines(1);
        rotatedCode.setEllipsize(TextUtils.TruncateAt.END);
        rotatedCode.setGravity(Gravity.RIGHT);
        // Turned a quarter turn about its center; onMeasure offsets its right margin by half its
        // text width to keep the turned text near the edge.
        rotatedCode.setRotation(90);
        frameLayout.addView(rotatedCode, LayoutHelper.frameParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        nameText = ViewFactory.createStyledTextView(context, 14, context.getResources().getColor(R.color.colorPrimaryLight), true);
        nameText.setText("");
        nameText.setMaxLines(1);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        nameText.setGravity(Gravity.RIGHT);
        // The right margin of 109 set here is overwritten in onMeasure before layout, so for the
        // text rows only the top margins (16, 44, 64, 88) take effect.
        frameLayout.addView(nameText, LayoutHelper.frameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT, 8, 16, 109, 8));

        countLabel = ViewFactory.createGrayTextView(context, smallTextSize, false);
        countLabel.setText(StringResources.getString(R.string.count));
        countLabel.setMaxLines(1);
        countLabel.setEllipsize(TextUtils.TruncateAt.END);
        countLabel.setGravity(Gravity.RIGHT);
        frameLayout.addView(countLabel, LayoutHelper.frameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT, 8, 44, 109, 8));

        countValue = ViewFactory.createBlackTextView(context, mediumTextSize, false);
        countValue.setText("");
        countValue.setMaxLines(1);
        countValue.setEllipsize(TextUtils.TruncateAt.END);
        countValue.setGravity(Gravity.RIGHT);
        // Label and value share the same top offset; onMeasure moves the value further left by the
        // label's measured width plus dp(16) so the two read as one row. The cost and date pairs
        // follow the same pattern.
        frameLayout.addView(countValue, LayoutHelper.frameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT, 8, 44, 109, 8));

        totalCostLabel = ViewFactory.createGrayTextView(context, smallTextSize, false);
        totalCostLabel.setText(StringResources.getString(R.string.totalCost));
        totalCostLabel.setMaxLines(1);
        totalCostLabel.setEllipsize(TextUtils.TruncateAt.END);
        totalCostLabel.setGravity(Gravity.RIGHT);
        frameLayout.addView(totalCostLabel, LayoutHelper.frameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT, 8, 64, 109, 8));

        totalCostValue = ViewFactory.createBlackTextView(context, mediumTextSize, false);
        totalCostValue.setText("");
        totalCostValue.setMaxLines(1);
        totalCostValue.setEllipsize(TextUtils.TruncateAt.END);
        totalCostValue.setGravity(Gravity.RIGHT);
        frameLayout.addView(totalCostValue, LayoutHelper.frameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT, 8, 64, 109, 8));

        dateLabel = ViewFactory.createGrayTextView(context, smallTextSize, false);
        dateLabel.setText(StringResources.getString(R.string.expiration));
        dateLabel.setMaxLines(1);
        dateLabel.setEllipsize(TextUtils.TruncateAt.END);
        dateLabel.setGravity(Gravity.RIGHT);
        frameLayout.addView(dateLabel, LayoutHelper.frameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT, 8, 88, 109, 8));

        dateValue = ViewFactory.createBlackTextView(context, mediumTextSize, false);
        dateValue.setText("");
        dateValue.setMaxLines(1);
        dateValue.setEllipsize(TextUtils.TruncateAt.END);
        dateValue.setGravity(Gravity.RIGHT);
        frameLayout.addView(dateValue, LayoutHelper.frameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT, 8, 88, 109, 8));

        deleteButton = ViewFactory.createStyledTextView(context, smallTextSize, Color.WHITE, false);
        deleteButton.setText(StringResources.getString(R.string.delete));
        deleteButton.setMaxLines(1);
        deleteButton.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        deleteButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rectangle_red));
        // Pinned to the bottom-left corner of the card.
        frameLayout.addView(deleteButton, LayoutHelper.frameParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A coupon takes precedence over a product; with neither set, the tap is dropped.
                if (delegate != null) {
                    if (coupon != null) {
                        delegate.onCouponDelete(coupon);
                    } else if (product != null) {
                        delegate.onProductDelete(product);
                    }
                }
            }
        });

        // Taps on the inner frame not taken by the delete button count as a click on the entry.
        frameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    if (coupon != null) {
                        delegate.onCouponClick(coupon);
                    } else if (product != null) {
                        delegate.onProductClick(product);
                    }
                }
            }
        });
    }

    /**
     * Clears the texts and QR bitmap and drops both model references; the product image,
     * background, alpha, expired flag and delete visibility are left for applyStatus to set.
     */
    private void resetViews() {
        rotatedCode.setText("");
        nameText.setText("");
        countValue.setText("");
        totalCostValue.setText("");
        dateValue.setText("");
        typeLabel.setText("");
        qrImage.setImageResource(R.drawable.transparent);

        product = null;
        coupon = null;
    }

    /**
     * Maps the status to the card's look. For a coupon, NotUsed uses the first background and the
     * other two the third; products keep the background setProduct chose. NotUsed shows the delete
     * button and the expiry date; Expired hides the button and shows the expiry date; Used hides
     * it and shows payment_time as a short date under the bought-date label.
     */
    private void applyStatus(boolean isCoupon, BoughtCouponObject.StatusEnum statusEnum, long expire_time, long payment_time) {
        // A missing status means not expired and no delete button; the date value stays empty from
        // resetViews.
        if (statusEnum == null) {
            expired = false;
            deleteButton.setVisibility(GONE);
        } else {
            if (statusEnum == BoughtCouponObject.StatusEnum.NotUsed) {
                if (isCoupon) {
                    setBackground(context.getResources().getDrawable(R.drawable.coupon_background1));
                }
                deleteButton.setVisibility(VISIBLE);
                dateLabel.setText(StringResources.getString(R.string.expiration));
                dateValue.setText(FormatUtils.formatTimestamp(expire_time));
                expired = false;
            } else if (statusEnum == BoughtCouponObject.StatusEnum.Expired) {
                if (isCoupon) {
                    setBackground(context.getResources().getDrawable(R.drawable.coupon_background3));
                }
                deleteButton.setVisibility(GONE);
                dateLabel.setText(StringResources.getString(R.string.expiration));
                dateValue.setText(FormatUtils.formatTimestamp(expire_time));
                expired = true;
            } else if (statusEnum == BoughtCouponObject.StatusEnum.Used) {
                if (isCoupon) {
                    setBackground(context.getResources().getDrawable(R.drawable.coupon_background3));
                }
                deleteButton.setVisibility(GONE);
                dateLabel.setText(StringResources.getString(R.string.boughtDate));
                dateValue.setText(FormatUtils.formatShortDate(payment_time));
                expired = true;
            }
        }
        // Runs on every path; a non-null status outside the three handled values keeps the expired
        // value from before this call.
        if (expired) {
            // Expired cards are faded to 30% here and also desaturated in dispatchDraw.
            setAlpha(0.3f);
        } else {
            setAlpha(1.0f);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Items that can no longer be used are drawn through a desaturating layer.
        if (expired) {
            // Children are drawn into an offscreen layer that is composited through grayscalePaint
            // when restored; restore must follow so the layer is merged and the save count stays
            // balanced.
            canvas.saveLayer(null, grayscalePaint, Canvas.ALL_SAVE_FLAG);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The QR area takes a fixed share of the width; the text columns are placed to its left.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width of the QR area: a measured width of 1080 gives (int)(1080 * 0.32291666) = 348. The
        // QR view's right margin becomes half of what is left after its own layout width, plus
        // dp(4), centering it in that area; each label starts dp(16) past the area, and each value
        // further by its label's measured text width and another dp(16). All margins are
        // reassigned on every pass because width and texts change between binds.
        int imageTotalSize = (int) (width * imageWidthRatio);
        ((FrameLayout.LayoutParams) qrImage.getLayoutParams()).rightMargin = ((imageTotalSize - ((FrameLayout.LayoutParams) qrImage.getLayoutParams()).width) / 2) + (AndroidUtilities.dp(4));
        ((FrameLayout.LayoutParams) nameText.getLayoutParams()).rightMargin = imageTotalSize + AndroidUtilities.dp(16);
        ((FrameLayout.LayoutParams) countLabel.getLayoutParams()).rightMargin = imageTotalSize + AndroidUtilities.dp(16);
        ((FrameLayout.LayoutParams) countValue.getLayoutParams()).rightMargin = imageTotalSize + AndroidUtilities.dp(16) + (int)(countLabel.getPaint().measureText(countLabel.getText().toString())) + AndroidUtilities.dp(16);
        ((FrameLayout.LayoutParams) totalCostLabel.getLayoutParams()).rightMargin = imageTotalSize + AndroidUtilities.dp(16);
        ((FrameLayout.LayoutParams) totalCostValue.getLayoutParams()).rightMargin = imageTotalSize + AndroidUtilities.dp(16) + (int)(totalCostLabel.getPaint().measureText(totalCostLabel.getText().toString())) + AndroidUtilities.dp(16);
        ((FrameLayout.LayoutParams) dateLabel.getLayoutParams()).rightMargin = imageTotalSize +AndroidUtilities.dp(16);
        ((FrameLayout.LayoutParams) dateValue.getLayoutParams()).rightMargin = imageTotalSize + AndroidUtilities.dp(16) + (int)(dateLabel.getPaint().measureText(dateLabel.getText().toString())) + AndroidUtilities.dp(16);
        // Unrotated width of the token text, in pixels.
        int rotatedTextSize = (int)(rotatedCode.getPaint().measureText(rotatedCode.getText().toString()));
        // The turned text occupies a vertical strip at the view's horizontal center, half its
        // width in from the view's right edge; a margin of -w/2 + dp(16) puts that strip dp(16)
        // from the card's right side. Example: 200px of text gives -100 + dp(16).
        float rotatedTextMargin = -(rotatedTextSize / 2f) + AndroidUtilities.dp(16);
        ((FrameLayout.LayoutParams) rotatedCode.getLayoutParams()).rightMargin = (int)rotatedTextMargin;

        // Runs after the margins are set so this same pass lays the children out with them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setDelegate(CouponItemListener delegate) {
        // Replaces any earlier listener; null stops all callbacks.
        this.delegate = delegate;
    }

    /**
     * Binding null leaves a blank card showing only the coupon type label, and its taps then
     * report nothing.
     */
    public void setItem(BoughtCouponObject coupon) {
        resetViews();
        this.coupon = coupon;

        typeLabel.setText(StringResources.getString(R.string.coupon));
        if (coupon != null) {
            // The separator is a no-break space, so the grouped token stays one unbroken run on
            // the single line.
            rotatedCode.setText(FormatUtils.groupDigits(coupon.qr_token, "\u00a0"));
            // The QR bitmap is generated here from the same token at qrSize.
            qrImage.setImageBitmap(BarcodeUtils.encodeQrCode(coupon.qr_token, qrSize));
            nameText.setText(coupon.name);
            countValue.setText(FormatUtils.formatCount(coupon.count));
            totalCostValue.setText(FormatUtils.formatPrice(coupon.price));
            ImageLoader.loadRoundedImageWithPlaceholder(context, productImage, coupon.image_url, R.drawable.transparent);
            // The coupon's expire_time is passed for both time arguments, so the Used branch
            // formats expire_time as well.
            applyStatus(true, coupon.status, coupon.expire_time, coupon.expire_time);
        }
    }

    public void setProduct(BoughtProductObject product) {
        resetViews();

        this.product = product;
        typeLabel.setText(StringResources.getString(R.string.product));
        // Products always get the white background; applyStatus is told not to change it.
        setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_rectangle_white));
        if (product != null) {
            rotatedCode.setText(FormatUtils.groupDigits(product.qr_token, "\u00a0"));
            qrImage.setImageBitmap(BarcodeUtils.encodeQrCode(product.qr_token, qrSize));
            nameText.setText(product.name);
            countValue.setText(FormatUtils.formatCount(product.count));
            totalCostValue.setText(FormatUtils.formatPrice(product.price));
            ImageLoader.loadRoundedImageWithPlaceholder(context, productImage, product.image_url, R.drawable.transparent);
            // create_time is passed as payment_time, so a Used product shows its creation date.
            applyStatus(false, product.status, product.expire_time, product.create_time);
        }
    }
}
