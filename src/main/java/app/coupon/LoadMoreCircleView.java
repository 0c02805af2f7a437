/*
 * Load-more prompt with no frame: a 22dp down arrow on a silver circle and the LoadMoreTitle text
 * in a fixed color, both centered. The margins mirror LoadMoreArrowView: the arrow's 20dp left
 * margin moves it 10dp right of center, and the text's 20dp right margin moves it 10dp left.
 */
package app.coupon;

import static utils.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.ViewFactory;

public class LoadMoreCircleView extends FrameLayout {

    public LoadMoreCircleView(Context context) {
        super(context);
        // With a null background, only the arrow circle and the text are drawn.
        setBackground(null);

        ImageView imageView = new ImageView(context);
        ImageLoader.loadResourceFitCenter(context,imageView,R.drawable.arrow_down);
        imageView.setBackground(ContextCompat.getDrawable(context,R.drawable.circle_silver));

        LayoutParams imageParam = new LayoutParams(dp(22),dp(22),Gravity.CENTER);
        imageParam.setMargins(dp(20),0,0,0);

        addView(imageView,imageParam);

        TextView textView = ViewFactory.createStyledTextView(context,12,Color.parseColor("#0099C9"),false);
        textView.setText(R.string.LoadMoreTitle);

        FrameLayout.LayoutParams textParam= new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        textParam.setMargins(0,0,dp(20),0);
        addView(textView,textParam);
    }
}
