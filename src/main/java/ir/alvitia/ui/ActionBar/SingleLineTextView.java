package ir.alvitia.ui.ActionBar;

import android.content.Context;
import android.widget.TextView;

/**
 * A one-line text label that reports the size of its text.
 */
public class SingleLineTextView extends TextView {

    public SingleLineTextView(Context context) {
        super(context);
        setSingleLine(true);
    }

    public int getTextHeight() {
        return getLineHeight();
    }

    public int getTextWidth() {
        // Rounded up so the width is never less than the drawn text; for example, 37.2 becomes 38.
        // Padding is not included.
        return (int) Math.ceil(getPaint().measureText(getText().toString()));
    }
}
