/*
 * Shows one category as a card: a fixed-height vertical column with a square image above a
 * one-line title. The constructor builds the views once, and setItem only changes their contents,
 * so the same view can be rebound to another category.
 */
package app.coupon;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.CategoryObject;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

public class CategoryView extends MyCardView {

    Context context;
    TextView titleView;
    ImageView imageView;

    /**
     * The image, its 4-unit bottom margin and the title must all fit in itemHeight, which leaves
     * 26 units for the title (130 - 100 - 4).
     */
    int itemHeight = 130;
    int imageSize = 100;

    public CategoryView(Context context) {
        super(context);
        this.context = context;

        int padding = 4;

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL );
        addView(container,LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT,itemHeight, Gravity.CENTER));

        imageView = new ImageView(context);
        container.addView(imageView, LayoutHelper.createFrameWithMargins(imageSize, imageSize,Gravity.CENTER_HORIZONTAL,0,0,0,padding));

        titleView = ViewFactory.createBlackTextView(context,11,true);
        titleView.setText("");
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        container.addView(titleView, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER_HORIZONTAL));

    }
    public void setItem(CategoryObject item)
    {
        // Clearing the title and showing the gray placeholder first means a rebound view never
        // keeps the previous category's name or picture. A null item leaves just the placeholder
        // and an empty title.
        titleView.setText("");
        imageView.setImageResource(R.drawable.shape_coupon_rounded_rectangle_gray);

        if (item!= null)
        {
            if(item.name!=null)
            {
                titleView.setText(item.name);
            }
            // Loads the image URL with corner radius 8 and the same gray shape as its placeholder.
            // This runs even when name is null.
            ImageLoader.loadRoundedFitCenterImage(context,imageView,item.image_url,8,R.drawable.shape_coupon_rounded_rectangle_gray);

        }



    }

}
