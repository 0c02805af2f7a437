/*
 * Draws a settings-style row in a card: a title aligned right, a gray value in parentheses just to
 * its left, an optional icon at the far right and an arrow icon at the far left. onMeasure gives
 * the row a fixed 50dp height and measures the value before the title. onLayout then places every
 * child by hand, from right to left, using the margin fields. bind fills the row and resets those
 * margins, so any margin change must come after bind.
 */
package app.coupon;

import static utils.AndroidUtilities.dp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.ui.ActionBar.SingleLineTextView;
import ir.alvitia.ui.Components.MyCardView;

public class KeyValueRowView extends MyCardView {

    /**
     * Gap in dp between the right edge and the title while iconView is hidden; wideImageMargin
     * replaces it while the icon is visible.
     */
    private int textMargin;
    private int wideImageMargin = 50;
    /**
     * Distance in dp from the right edge to iconView. bind sets it back to 21, so setImageLeft
     * only lasts until the next bind.
     */
    public int imageMargin = 21;

    public final SingleLineTextView titleView;
    public final  SingleLineTextView valueView;
    public final ImageView iconView;
    public final ImageView endIconView;

    public KeyValueRowView(Context context) {
        // Uses a default text margin of 23dp.
        this(context, 23);
    }

    public KeyValueRowView(Context context, int margin) {
        super(context);

        this.textMargin = margin;
        this.titleView = ViewFactory.createBlackSingleLineTextView(context, 16, false);
        this.titleView.setGravity(Gravity.RIGHT);
        // Both texts are kept out of accessibility, and the row itself is made focusable.
        this.titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(this.titleView);
        this.valueView = ViewFactory.createGraySingleLineTextView(context, 14, false);
        this.valueView.setGravity(Gravity.RIGHT);
        this.valueView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(this.valueView);
        this.iconView = new ImageView(context);
        this.iconView.setScaleType(ImageView.ScaleType.CENTER);
        this.endIconView = new ImageView(context);
        this.endIconView.setScaleType(ImageView.ScaleType.CENTER);
        addView(this.iconView);
        addView(this.endIconView);
        // The arrow is always shown and is moved 7dp down by its top padding.
        this.endIconView.setVisibility(View.VISIBLE);
        this.endIconView.setPadding(0, dp(7.0f), 0, 0);
        this.endIconView.setImageResource(R.drawable.coupon_ic_details_left);
        setFocusable(true);
    }

    public void bind(String title, String value, int iconRes, boolean divider) {

        this.imageMargin = 21;
        this.wideImageMargin = 50;

        this.titleView.setText(title);
        // Java string concatenation wraps the value, so "3" shows as "(3)" and null shows as
        // "(null)".
        this.valueView.setText("(" + value + ")");
        this.valueView.setVisibility(View.VISIBLE);
        this.iconView.setVisibility(View.VISIBLE);
        this.iconView.setPadding(0, dp(7.0f), 0, 0);
        this.iconView.setImageResource(iconRes);
    }

    public ImageView getImageView() {
        return this.iconView;
    }

    public SingleLineTextView getTextView() {
        return this.titleView;
    }

    public SingleLineTextView getValueTextView() {
        return this.valueView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = (bottom - top);
        int width = (right - left);
        // Centers the title by its text height: in a 50dp row, a 20dp text height puts the title
        // 15dp from the top.
        int offset = (height - this.titleView.getTextHeight()) / 2;
        // Aligns the title to the right. With the icon visible, the title's right edge sits
        // wideImageMargin (50dp) from the right edge, leaving room for the icon placed 21dp in;
        // without the icon, textMargin is used.
        int textLeft = (getMeasuredWidth() - this.titleView.getMeasuredWidth()) - dp(this.iconView.getVisibility() == VISIBLE ? this.wideImageMargin : this.textMargin);
        int textRight = this.titleView.getMeasuredWidth() + textLeft;
        this.titleView.layout(textLeft, offset, textRight, this.titleView.getMeasuredHeight() + offset);

        int valueOffset = (height - this.valueView.getTextHeight()) / 2;

        // The value sits left of the title, 4dp from it, as wide as it was measured.
        this.valueView.layout(
                textLeft - this.valueView.getMeasuredWidth() - dp(4), valueOffset, textLeft - dp(4), valueOffset + this.valueView.getMeasuredHeight());

        if (this.iconView.getVisibility() == View.VISIBLE) {
            int imageTop = dp(5.0f);
            // The icon's right edge sits imageMargin dp from the row's right edge, and its top is
            // 5dp down.
            int imageLeft = (width - this.iconView.getMeasuredWidth()) - dp(this.imageMargin);
            this.iconView.layout(imageLeft, imageTop, imageLeft + this.iconView.getMeasuredWidth(), imageTop + this.iconView.getMeasuredHeight());
        }
        if (this.endIconView.getVisibility() == View.VISIBLE) {
            // The arrow is placed vertically from the value's text height and sits a fixed 16dp
            // from the left edge.
            int arrowOffset = (height - this.valueView.getTextHeight()) / 2;
            int arrowLeft = dp(16.0f);
            this.endIconView.layout(arrowLeft, arrowOffset, arrowLeft + this.endIconView.getMeasuredWidth(), arrowOffset + this.endIconView.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // This height only bounds the icons; the row itself is always reported as 50dp tall.
        int height = dp(48);

        // The value is measured first because the title's width limit subtracts the value's text
        // width. A long value therefore narrows the title, not the other way round.
        this.valueView.measure(
                MeasureSpec.makeMeasureSpec(width - dp(this.textMargin), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(dp(25.0f), MeasureSpec.EXACTLY));

        this.titleView.measure(MeasureSpec.makeMeasureSpec(((width - dp(this.textMargin)) - this.valueView.getTextWidth()), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(dp(25.0f), MeasureSpec.EXACTLY));

        if (this.iconView.getVisibility() == View.VISIBLE) {
            this.iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        if (this.endIconView.getVisibility() == View.VISIBLE) {
            this.endIconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(width, dp(50));
    }

    public void setImageLeft(int padding) {
        this.imageMargin = padding;
    }

    public void setTextColor(int color) {
        this.titleView.setTextColor(color);
    }
}
