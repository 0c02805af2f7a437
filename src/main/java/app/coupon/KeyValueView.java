/*
 * Shows a caption on the right and a value on the left of one padded row; callers set each text
 * and its colour through setCaption and setValue.
 */
package app.coupon;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.ui.Components.LayoutHelper;
import utils.AndroidUtilities;

public class KeyValueView extends FrameLayout {

    public TextView captionText;
    public TextView valueText;

    public KeyValueView(Context context) {
        super(context);

        setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4));


        captionText = ViewFactory.createBlackTextView(context, 10, false);
        addView(captionText, LayoutHelper.createFrame(-2, -2,
                Gravity.RIGHT));

        valueText = ViewFactory.createBlackTextView(context, 12, false);
        // The value sits at the left edge, opposite the right-aligned caption, and both wrap their
        // content within the same frame.
        addView(valueText, LayoutHelper.createFrame(-2, -2,
                Gravity.LEFT));

    }

    public void setValue(String value, int color) {
        valueText.setText(value);
        valueText.setTextColor(color);
    }
    public void setCaption(String caption , int color) {
        captionText.setText(caption);
        captionText.setTextColor(color);
    }

    /**
     * Changes only the caption text and keeps the colour set by an earlier setCaption.
     */
    public void setTextRight(String text) {
        captionText.setText(text);
    }

}
