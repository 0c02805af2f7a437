/*
 * Draws a white bar holding one centered title label with a dark blue rounded background, inset by
 * margins on every side. The label starts with a default string resource, and setTitle replaces
 * that text.
 */
package app.coupon;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.ui.Components.LayoutHelper;

public class TitleBarView extends FrameLayout {

    public TitleBarView(Context context) {
        super(context);

        setBackgroundColor(Color.WHITE);

        titleView = ViewFactory.createStyledTextView(context, 14, Color.WHITE, true);
        titleView.setText(context.getString(R.string.BackButtonCouponTitle));
        titleView.setBackgroundResource(R.drawable.shape_cart_rounded_rectangle_dark_blue);
        titleView.setGravity(Gravity.CENTER);


        // The margins keep the white frame visible around the blue label: 16 on the left and
        // right, 8 on the top and bottom.
        addView(titleView, LayoutHelper.createFrameWithMargins(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER, 16, 8, 16, 8));

    }


    private final TextView titleView;

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
