/*
 * Builds a fixed-height cart header: a white frame holding a rounded bar with an icon, a centered
 * label and a numeric badge, plus a thin shadow strip along the top edge. The badge is the only
 * child kept in a field, so setCount is the one way callers change the header after construction,
 * and the constructor ends by showing 0.
 */
package app.coupon;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import utils.AndroidUtilities;
import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.ui.Components.LayoutHelper;

public class CartHeaderView extends FrameLayout {

    /**
     * Badge text view, written only through setCount.
     */
    private final TextView countBadge;

    public CartHeaderView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);

        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setBackgroundResource(R.drawable.shape_cart_rounded_rectangle_dark_blue);
        // The bar fills the width at a height of 48, centered, with 16 on each side and 4 above
        // and below.
        addView(headerLayout, LayoutHelper.frameParamsWithMargins(LayoutParams.MATCH_PARENT, 48, Gravity.CENTER, 16, 4, 16, 4));
        headerLayout.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
        headerLayout.setGravity(Gravity.CENTER);

        ImageView bagIcon = new ImageView(context);
        ImageLoader.loadResourceFitCenter(context, bagIcon, R.drawable.coupon_ic_basket_white);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AndroidUtilities.dp(20), AndroidUtilities.dp(20));
        layoutParams.setMargins(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(32), 0);
        // Explicit indices 0, 1 and 2 fix the child order as icon, label, badge.
        headerLayout.addView(bagIcon, 0, layoutParams);

        TextView headerLabel = ViewFactory.createStyledTextView(context, 14, Color.WHITE, true);
        headerLabel.setText("دریافت کالابرگ");
        headerLabel.setGravity(Gravity.CENTER);
        // Weight 17 lets the label take the bar's spare width, pushing the icon and badge toward
        // the ends.
        headerLayout.addView(headerLabel, 1, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 17.0f));

        countBadge = ViewFactory.createStyledTextView(context, 12, Color.WHITE, true);
        countBadge.setBackgroundResource(R.drawable.background_coupons_count_textview);
        countBadge.setTextColor(Color.parseColor("#005975"));
        countBadge.setGravity(Gravity.CENTER);
        headerLayout.addView(countBadge, 2, LayoutHelper.frameParamsWithMargins(24, 24, Gravity.CENTER, 32, 0, 8, 0));

        View shadowOverlay = new View(getContext());
        shadowOverlay.setBackgroundResource(R.drawable.header_shadow);
        // Added after the bar, so it comes later in the frame's child order and the 3-high shadow
        // sits over the bar's top.
        addView(shadowOverlay, LayoutHelper.frameParams(LayoutParams.MATCH_PARENT, 3, Gravity.TOP));
        setCount(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to exactly dp(58) whatever the parent asks; the width spec passes
        // through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(58), MeasureSpec.EXACTLY));
    }

    public void setCount(int count) {
        // Any int is shown as its plain decimal text, so -1 appears as "-1"; no clamping happens.
        countBadge.setText(String.valueOf(count));
    }
}
