/*
 * Pill-shaped label: white bold text on a rounded background that setColor tints, with an optional
 * icon drawn at the right end of the text by setIcon. Padding is 8dp on the left, 16dp on the
 * right and 4dp top and bottom around the centered text.
 */
package app.coupon;

import static utils.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.ui.Components.LayoutHelper;

public class LabelView extends FrameLayout {

    private final TextView labelView;

    public LabelView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.label_rounded_background);

        labelView = ViewFactory.createStyledTextView(context,12,Color.WHITE,true);
        labelView.setCompoundDrawablePadding(dp(8));

        addView(labelView, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER));


        setPadding(dp(8),dp(4),dp(16),dp(4));

    }

    public void setIcon(Context context, int iconId)
    {
        // Loads the drawable scaled by ViewFactory with 17 as its size argument. It goes into the
        // right compound slot, 8dp from the text.
        Drawable drawable =  ViewFactory.loadScaledDrawable(context, iconId, 17);
        labelView.setCompoundDrawables(null,null,drawable,null);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST), heightMeasureSpec);

   }

    public void setColor(int color) {

        // SRC_ATOP paints the color over the drawable's opaque pixels, so the rounded shape keeps
        // its outline but takes the new color.
        getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public void setTitle(String s) {

        labelView.setText(s);
    }
}
