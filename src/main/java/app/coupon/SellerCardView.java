/*
 * Shows a seller card: a horizontal line image with a centered row of a shop label and the shop
 * name, on a grey background with square corners. The name starts as a sample string from
 * resources, and setStore replaces it once a store is known.
 */
package app.coupon;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import utils.AndroidUtilities;
import utils.StringResources;
import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.EmployeeStoreObject;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

public class SellerCardView extends MyCardView {

    private final TextView shopNameText;

    public SellerCardView(Context context) {
        super(context);
        setRadius(0);

        LinearLayout cardLayout = new LinearLayout(context);
        cardLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView sellerLabel = ViewFactory.createGrayTextView(context, 12, false);
        shopNameText = ViewFactory.createStyledTextView(context, 13, context.getResources().getColor(R.color.blue_200), false);
        sellerLabel.setText(StringResources.getString(R.string.your_shop));
        shopNameText.setText(StringResources.getString(R.string.shop_name_sample));
        shopNameText.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);

        cardLayout.addView(sellerLabel);
        cardLayout.addView(shopNameText);

        ImageView separator = new ImageView(context);
        // The separator is added before the label row, so it precedes it in child order; both are
        // centered horizontally.
        addView(separator, LayoutHelper.frameParamsWithMargins(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), 0));
        ImageLoader.loadResourceFitCenter(context, separator, R.drawable.coupon_ic_seller_horizontal_line);

        // The label row is centered in both directions over the card, with 4 on every side.
        addView(cardLayout, LayoutHelper.frameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER, AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4)));
        setBackgroundColor(context.getResources().getColor(R.color.grey_100));
    }

    public void setStore(EmployeeStoreObject item) {
        // A null store leaves whatever name was shown, the sample text at first.
        if (item != null) {
            shopNameText.setText(item.name);
        }
    }
}
