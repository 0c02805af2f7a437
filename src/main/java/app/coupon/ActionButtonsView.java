package app.coupon;

import android.content.Context;
import android.widget.LinearLayout;

import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

/**
 * Row of spanCount equal-width cards, each holding one CircleLabelButton that setButton fills in.
 */
public class ActionButtonsView extends LinearLayout {
    public CircleLabelButton[] buttons;

    public ActionButtonsView(Context context, int spanCount) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);

        // A spanCount of 0 gives an empty row; a negative one makes the array allocation throw.
        buttons = new CircleLabelButton[spanCount];
        for (int i = 0; i < spanCount; i++) {
            MyCardView cardView = new MyCardView(context);
            buttons[i] = new CircleLabelButton(context);
            cardView.addView(buttons[i], LayoutHelper.create(-1, -2));
            // 4dp on each side, so with the row's 12dp margins the cards line up with the 16dp
            // cards above and below.
            addView(cardView, LayoutHelper.createLinear(0, -2, 1f, 4, 0, 4, 0));
        }
    }

    /**
     * index must be in 0..spanCount-1; any other value throws ArrayIndexOutOfBoundsException.
     */
    public void setButton(int index, String label, int iconRes, OnClickListener listener) {
        buttons[index].bind(label, iconRes, listener);
    }
}
