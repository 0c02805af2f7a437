/*
 * Load-more button in a card with a blue rounded border. It shows a down arrow, tinted the primary
 * dark color, beside the LoadMoreTitle text. Both children are centered in the frame and are moved
 * apart only by their margins.
 */
package app.coupon;

import static utils.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.ui.Components.MyCardView;

public class LoadMoreArrowView extends MyCardView {
    public LoadMoreArrowView(Context context) {
        super(context);

        this.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_border_blue_radius10));

        ImageView imageView = new ImageView(context);
        ImageLoader.loadResourceFitCenter(context,imageView,R.drawable.arrow_down);
        imageView.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP));

        FrameLayout.LayoutParams imageParam = new FrameLayout.LayoutParams(dp(22),dp(22),Gravity.CENTER);
        // FrameLayout centers a child within the space left after its margins. The 20dp right
        // margin therefore moves the arrow 10dp left of center, and the text's 20dp left margin
        // below moves it 10dp right of center.
        imageParam.setMargins(0,0,dp(20),0);

        addView(imageView,imageParam);

        TextView textView = ViewFactory.createStyledTextView(context,12,context.getResources().getColor(R.color.colorPrimaryDark),false);
        textView.setText(R.string.LoadMoreTitle);

        FrameLayout.LayoutParams textParam= new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        textParam.setMargins(dp(20),0,0,0);
        addView(textView,textParam);
    }
}
