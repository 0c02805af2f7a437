/*
 * A row for one wallet detail: the constructor inflates a layout into this frame, and setData
 * writes the detail's count, name and price into its three text views.
 */
package app.coupon;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.support.FormatUtils;
import ir.marketqr.customer.R;
import ir.alvitia.android.model.WalletDetail;

public class WalletDetailView extends FrameLayout {

    public WalletDetailView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.details_of_credit_item, this, true);
    }

    public void setData(WalletDetail detail) {

        // A null detail is ignored, and the values already shown remain.
        if (detail == null) {
            return;
        }

        ((TextView) findViewById(R.id.textCount)).setText(String.valueOf(detail.value_desc));
        ((TextView) findViewById(R.id.textName)).setText(String.valueOf(detail.title));
        ((TextView) findViewById(R.id.textPrice)).setText(FormatUtils.formatPrice(detail.price));

    }

}
