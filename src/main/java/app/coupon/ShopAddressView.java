/*
 * A card with a shop-address heading in an inner card, followed by the address text, stacked in
 * one vertical layout. The address shows a sample string resource until setData supplies a store.
 */
package app.coupon;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.EmployeeStoreObject;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

import utils.AndroidUtilities;
import utils.StringResources;

public class ShopAddressView extends MyCardView {

    private TextView addressText;

    public ShopAddressView(Context context) {
        super(context);

        // The heading sits in its own nested card, giving it a separate card surface above the
        // address.
        FrameLayout childLayout = new MyCardView(context);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Matches the width and wraps the height, so the card grows with the length of the
        // address.
        addView(linearLayout, LayoutHelper.createFrame(-1, -2));

        TextView shopAddress = ViewFactory.createBlackTextView(context, 14, false);
        shopAddress.setText(StringResources.getString(R.string.shop_address));
        shopAddress.setPadding(AndroidUtilities.dp(8),AndroidUtilities.dp(8), AndroidUtilities.dp(8),AndroidUtilities.dp(8));
        childLayout.addView(shopAddress, LayoutHelper.createFrame(-1, -2,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        linearLayout.addView(childLayout, LayoutHelper.createFrame(-1, -2,
                Gravity.CENTER_HORIZONTAL));

        FrameLayout mainLayout = new FrameLayout(context);
        // Right-aligned within a full-width frame, with 8dp padding on every side like the
        // heading.
        addressText = ViewFactory.createBlackTextView(context, 12, false);
        addressText.setText(StringResources.getString(R.string.shop_address_sample));
        addressText.setPadding(AndroidUtilities.dp(8),AndroidUtilities.dp(8), AndroidUtilities.dp(8),AndroidUtilities.dp(8));
        mainLayout.addView(addressText, LayoutHelper.createFrame(-1, -2,
                Gravity.RIGHT));
        linearLayout.addView(mainLayout, LayoutHelper.createFrame(-1, -2));

    }

    /**
     * A null store leaves whatever address is already shown, either the sample text or the
     * previous store's address.
     */
    public void setData(EmployeeStoreObject store) {

        if (store != null) {
            addressText.setText(store.address);
        }

    }

}
