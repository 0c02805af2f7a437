package ir.alvitia.ui.Components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * The card that the app's list items and panels are built on.
 */
public class MyCardView extends CardView {

    /**
     * This only passes through to CardView; the look comes from attributes or callers.
     */
    public MyCardView(Context context) {
        super(context);
    }

    public MyCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
