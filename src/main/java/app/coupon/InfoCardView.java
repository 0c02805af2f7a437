package app.coupon;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

import util.AppVersionUtil;
import utils.AndroidUtilities;
import utils.StringResources;

/**
 * Card with the app name and version, at the foot of the profile.
 */
public class InfoCardView extends MyCardView {

    public InfoCardView(Context context) {
        super(context);

        TextView infoText = ViewFactory.createGrayTextView(context, 12, false);
        // The version is read once, when the card is built. A single space separates it from the
        // app name.
        infoText.setText(StringResources.getString(R.string.AppName) + " " + AppVersionUtil.getVersionName(context));
        infoText.setGravity(Gravity.CENTER);
        infoText.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        addView(infoText, LayoutHelper.createFrame(-1, -2));
    }
}
