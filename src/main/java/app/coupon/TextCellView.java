/*
 * A single block of right-aligned text inside a gray rounded border, with 8dp of padding at the
 * sides and 16dp above and below. setText replaces the text shown.
 */
package app.coupon;

import static utils.AndroidUtilities.dp;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.ui.Components.LayoutHelper;

public class TextCellView extends FrameLayout {
    /**
     * Created once in the constructor and reused by every setText call.
     */
    TextView textView;

    public TextCellView(Context context) {
        super(context);
        textView = ViewFactory.createBlackTextView(context,12,false);
        textView.setGravity(Gravity.RIGHT);
        textView.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_border_gray));
        textView.setPadding(dp(8),dp(16),dp(8),dp(16));
        addView(textView,LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setText(String text)
    {
        textView.setText(text);
    }
}
