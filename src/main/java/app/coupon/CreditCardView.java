/*
 * Builds a credit summary card with three parts: a circular progress ring at the top left, a
 * right-hand column holding a label, the credit amount and a details link, and a full-width token
 * bar pinned to the bottom. The owner calls updateCredit to fill the amount text and the ring, and
 * registers a CreditCardDelegate to hear taps. Taps on the ring and on the details link both go to
 * onDetailsClicked, and the token bar goes to onTokenClicked. With no delegate set, every tap is
 * ignored.
 */
package app.coupon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

import app.support.FormatUtils;
import utils.AndroidUtilities;
import utils.StringResources;

public class CreditCardView extends MyCardView {
    CircularProgressView progressRing;
    TextView creditLabel;
    public TextView creditAmount;
    TextView detailsButton;
    public TextView tokenButton;
    FrameLayout tokenContainer;

    /**
     * columnHeight is the fixed height of the right-hand column and ringSize is both the width and
     * height of the ring. Both are passed to LayoutHelper when the views are added in the
     * constructor.
     */
    int columnHeight = 192;
    int ringSize = 122;
    
    private CreditCardDelegate delegate;

    public CreditCardView(Context context) {
        super(context);

        progressRing = new CircularProgressView(context);
        setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        // The ring is anchored top-left with left and top margins, while the text column is added
        // with RIGHT gravity, so the two sit side by side in the card.
        addView(progressRing, LayoutHelper.createWithMargins(ringSize, ringSize, Gravity.TOP | Gravity.LEFT, 32, 16, 0, 0));

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad8 = AndroidUtilities.dp(8);
        linearLayout.setPadding(pad8, 0, pad8, 0);
        // The column gets the fixed columnHeight instead of wrapping its content, so its height
        // does not change with the text lengths.
        addView(linearLayout, LayoutHelper.createWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, columnHeight, Gravity.RIGHT, 8, 16, 16, 0));

        creditLabel = ViewFactory.createGrayTextView(context, 10, false);
        creditLabel.setText(StringResources.getString(R.string.currentCredit));
        creditLabel.setGravity(Gravity.CENTER);
        linearLayout.addView(creditLabel, LayoutHelper.createWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 4, 0, 4));

        creditAmount = ViewFactory.createBlackTextView(context, 17, false);
        creditAmount.setText("");
        creditAmount.setGravity(Gravity.CENTER);
        linearLayout.addView(creditAmount, LayoutHelper.createWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 4, 0, 4));

        // The same color is used for the link text and tinted onto its arrow so both match.
        // SRC_ATOP keeps the icon's shape and replaces its colors.
        detailsButton = ViewFactory.createStyledTextView(context, 12, Color.parseColor("#A6549D"), true);
        detailsButton.setText("جزئیات بیشتر");
        detailsButton.setPadding(AndroidUtilities.dp(25), 0, AndroidUtilities.dp(25), 0);
        detailsButton.setGravity(Gravity.CENTER);
        detailsButton.setSingleLine(true);
        detailsButton.setEllipsize(TextUtils.TruncateAt.END);
        Drawable detailsIcon = ViewFactory.loadScaledDrawable(context, R.drawable.arrow_left,16);
        detailsIcon.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#A6549D"), PorterDuff.Mode.SRC_ATOP));
        // The arrow goes in the left compound slot. The text is single-line with an end ellipsis,
        // so a long label is cut short instead of wrapping.
        detailsButton.setCompoundDrawablesWithIntrinsicBounds(detailsIcon,null,null,null);
        detailsButton.setCompoundDrawablePadding(AndroidUtilities.dp(6));
        detailsButton.setOnClickListener(this::onDetailsButtonClick);
        linearLayout.addView(detailsButton, LayoutHelper.createWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, 40, Gravity.CENTER, 0, 8, 0, 0));
        // token container

        tokenButton = ViewFactory.createStyledTextView(context, 16, Color.WHITE, true);
        tokenButton.setText(StringResources.getString(R.string.userToken));
        tokenButton.setSingleLine(true);
        tokenButton.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        tokenButton.setEllipsize(TextUtils.TruncateAt.END);
        tokenButton.setGravity(Gravity.CENTER);
        Drawable tokenIcon = ViewFactory.loadScaledDrawable(context, R.drawable.coupon_ic_barcode,16);
        // The barcode icon goes in the right compound slot, on the opposite side from the details
        // arrow.
        tokenButton.setCompoundDrawablesWithIntrinsicBounds(null, null, tokenIcon, null);
        tokenButton.setCompoundDrawablePadding(AndroidUtilities.dp(8));

        tokenContainer = new FrameLayout(context);
        // The token button is centered in a 56-tall container that spans the card's bottom. The
        // click listener is on the container, so a tap anywhere in the bar counts, not only a tap
        // on the text.
        tokenContainer.addView(tokenButton, LayoutHelper.createWithGravity(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        tokenContainer.setBackgroundResource(R.drawable.shape_coupon_rounded_bottom_blue_dark);
        addView(tokenContainer, LayoutHelper.createWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, 56, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0));
        tokenContainer.setOnClickListener(this::onTokenContainerClick);
        // The ring shares the details action, which gives a second, larger target for the same
        // delegate call.
        progressRing.setOnClickListener(this::onRingClick);
    }

    private void onDetailsButtonClick(View view) {
        if (delegate != null) {
            delegate.onDetailsClicked();
        }
    }

    private void onTokenContainerClick(View view) {
        if(delegate != null) {
            delegate.onTokenClicked();
        }
    }

    private void onRingClick(View view) {
        if(delegate != null) {
            delegate.onDetailsClicked();
        }
    }

    /**
     * Fills the text from credit and sets the ring's fill to credit as a share of balance. For
     * example, balance 200 and credit 50 give a fill of 25 with a 300 ms animation.
     */
    public void updateCredit(long balance, long credit) {
        // Set human-readable text for creditAmount
        creditAmount.setText(FormatUtils.formatCredit(credit));

        // Only compute percentage if balance is not zero
        if (balance != 0) {
            // Multiplying by 100.0f makes the division run in float, and the cast below then
            // truncates. For example, credit 37 of balance 150 gives 24.67, so the ring gets 24.
            float percentage = (credit * 100.0f) / balance;
            // The third argument is the animation time in ms; the zero-balance branch passes 0 so
            // no animation runs.
            progressRing.setProgress(FormatUtils.formatCredit(credit), (int) percentage, 300);

        } else {
            // If balance is zero, show the credit text with zero progress
            progressRing.setProgress(FormatUtils.formatCredit(credit), 0, 0);

        }
    }

    /**
     * Replaces any earlier delegate. Passing null turns every tap on the card into a no-op.
     */
    public void setDelegate(CreditCardDelegate delegate){
        this.delegate = delegate;
    }

    public interface CreditCardDelegate{
        void onDetailsClicked();
        void onTokenClicked();
    }


}
