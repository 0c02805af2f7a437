/*
 * Lays out a centered column with a barcode image, the token text and a resend button. setItem
 * fills the card from a GetUserTokenOutput. It first resets to empty text and a placeholder image,
 * so a missing token leaves the card blank. It then draws the grouped token and its barcode and
 * works out the time left until expiry.
 */
package app.coupon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.BarcodeUtils;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.api.GetUserTokenOutput;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

import app.support.FormatUtils;
import utils.AndroidUtilities;

/**
 * Card showing the user's token both as text and as a barcode image, with a resend action exposed
 * as resendButton for the owner to wire.
 */
public class UserTokenView extends MyCardView {
    ImageView qrImage;
    TextView tokenText;
    public TextView resendButton;
    /**
     * Kept so that setItem can pass it to ImageLoader.
     */
    Context context;

    /**
     * Used both as the image view's layout size and as the size requested from
     * BarcodeUtils.encodeBarcode.
     */
    int imageWidth = 181;
    int imageHeight = 98;

    public UserTokenView(Context context) {
        super(context);
        this.context = context;

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad8 = AndroidUtilities.dp(8);
        linearLayout.setPadding(pad8, pad8, pad8, pad8);
        addView(linearLayout, LayoutHelper.create(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        qrImage = new ImageView(context);
        linearLayout.addView(qrImage, LayoutHelper.createWithGravity(imageWidth, imageHeight, Gravity.CENTER_HORIZONTAL));

        tokenText = ViewFactory.createBlackTextView(context, 20, true);
        // Left gravity inside the horizontally centered column puts the token text at the left
        // edge instead of the middle.
        linearLayout.addView(tokenText, LayoutHelper.createWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT, 0, 8, 0, 0));

        // The owner gives resendButton its click listener.
        resendButton = ViewFactory.createStyledTextView(context, 14, context.getResources().getColor(R.color.colorPrimaryDark), false);
        resendButton.setText("ارسال مجدد رمز");
        Drawable icon = ViewFactory.loadScaledDrawable(context, R.drawable.coupon_ic_retry, 24);
        resendButton.setCompoundDrawables(null, null, icon, null);
        resendButton.setCompoundDrawablePadding(AndroidUtilities.dp(10));
        linearLayout.addView(resendButton, LayoutHelper.createWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void setTimer(long time) {
    }

    public void reset() {
    }

    public void setItem(GetUserTokenOutput item) {
        tokenText.setText("");
        ImageLoader.loadImageWithPlaceholder(context, qrImage, null, R.drawable.shape_coupon_rounded_rectangle_gray);
        if (item.user_token == null)
            return;
        // The digits are grouped with a non-breaking space so that the groups are not split across
        // lines.
        tokenText.setText(FormatUtils.groupDigits(item.user_token,"\u00A0"));
        qrImage.setImageBitmap(BarcodeUtils.encodeBarcode(item.user_token, imageWidth, imageHeight));
        // Multiplying by 1000 turns the expiry, given in seconds, into milliseconds before the
        // current time is subtracted. The long literal keeps the product in long arithmetic. For
        // example, an expiry of 1,000,100 s at a clock of 1,000,000,000 ms gives 100,000 ms left,
        // and an expiry in the past gives a negative value.
        long endTime = (item.expired_time * 1000L) - System.currentTimeMillis();
        setTimer(endTime);
    }
}
