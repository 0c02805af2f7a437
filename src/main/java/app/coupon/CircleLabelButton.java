/*
 * Builds a tappable tile with an icon on a circular dark blue background at the top center and a
 * small bold label under it. bind sets the label text, the icon drawable and the click listener,
 * and it can be called again to rebind the same view.
 */
package app.coupon;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.ui.Components.LayoutHelper;

import utils.AndroidUtilities;

public class CircleLabelButton extends FrameLayout {

    private final TextView label;
    /**
     * Side of the icon square passed to LayoutHelper. The label's top margin reuses it (48 + 8 =
     * 56), so the text starts just below the icon.
     */
    private int iconSize = 48;
    private ImageView icon;
    private Context context;


    public CircleLabelButton(Context context) {
        super(context);
        this.context = context;
        setBackgroundColor(Color.WHITE);
        setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(16),
                AndroidUtilities.dp(4), AndroidUtilities.dp(16));
        icon = new ImageView(context);
        icon.setBackgroundResource(R.drawable.shape_coupon_circle_dark_blue);
        addView(icon, LayoutHelper.createFrame(iconSize, iconSize, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        icon.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(12),
                AndroidUtilities.dp(12), AndroidUtilities.dp(12));

        label = ViewFactory.createBlackTextView(context, 10, true);
        label.setText("");
        label.setGravity(Gravity.CENTER);
        addView(label, LayoutHelper.createFrame(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, iconSize + 8, 0, 0));
    }

    public void bind(String labelText, int iconId, OnClickListener listener) {
        // A null label shows as empty text instead of failing.
        label.setText(labelText != null ? labelText : "");
        icon.setImageDrawable(context.getResources().getDrawable(iconId));
        setOnClickListener(listener);
    }
}
