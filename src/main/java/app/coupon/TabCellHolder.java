/*
 * Inflates a new tab cell or reuses a given one, sets its title text and color and its icon, and
 * hides its count. It keeps references to these views in public fields for later updates. create
 * and bind differ only in where the view comes from.
 */
package app.coupon;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ir.marketqr.customer.R;

public class TabCellHolder {
    public TextView titleText;
    public ImageView iconView;
    public TextView countText;
    public View rootView;

    public View create(Activity activity, String title, int color, int drawable) {
        // Inflated with no parent, so layout attributes on the root of cell_tab are not applied
        // until a container adds it.
        View convertView = activity.getLayoutInflater().inflate(R.layout.cell_tab, null);
        titleText = convertView.findViewById(R.id.textView);
        if (titleText != null) {
            titleText.setText(title);
            titleText.setTextColor(color);
        }
        iconView = convertView.findViewById(R.id.imageView);
        if (iconView != null) {
            iconView.setImageResource(drawable);
        }
        countText = convertView.findViewById(R.id.textViewNumber);
        // INVISIBLE rather than GONE keeps the count's space reserved.
        countText.setVisibility(View.INVISIBLE);
        rootView = convertView;
        return convertView;
    }

    public View bind(View convertView, String title, int color, int drawable){
        titleText = convertView.findViewById(R.id.textView);
        if (titleText != null) {
            titleText.setText(title);
            titleText.setTextColor(color);
        }
        iconView = convertView.findViewById(R.id.imageView);
        if (iconView != null) {
            iconView.setImageResource(drawable);
        }
        countText = convertView.findViewById(R.id.textViewNumber);
        countText.setVisibility(View.INVISIBLE);
        rootView = convertView;
        return convertView;
    }
}
