/*
 * Lays out a horizontal row of three equally weighted CircleLabelButtons. bindButtons gives each
 * button a label, an icon and a click handler, and every click reports its fixed index (0, 1 or 2)
 * to the MenuListener set by setDelegate, if there is one.
 */
package app.coupon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import ir.marketqr.customer.R;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

import utils.StringResources;

public class MenuCardView extends MyCardView {
    private MenuListener listener;
    private CircleLabelButton[] buttons;
    /**
     * Sets the size of the button array, and bindButtons indexes buttons 0 to 2 directly, so count
     * must stay at least 3.
     */
    int count = 3;
    LinearLayout rowLayout;
    private boolean isFirstOnly;

    public MenuCardView(Context context) {
        super(context);

        rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(rowLayout, LayoutHelper.create(-1, -2));

        buttons = new CircleLabelButton[count];
        for (int i = 0; i < count; i++) {
            buttons[i] = new CircleLabelButton(context);
            rowLayout.addView(buttons[i], LayoutHelper.createLinearParamsWeightedGravity(-2, -2, 1, Gravity.LEFT));
            // Each button carries its index as a tag, but the click handlers use constant indexes
            // instead of reading it.
            buttons[i].setTag(i);
        }

        bindButtons();
    }

    private void onFirstClick(View view) {
        if (listener != null)
            listener.onSelect(0);
    }
    private void onLastClick(View view) {
        if (listener != null)
            listener.onSelect(2);
    }

    private void bindButtons() {
        // The first and last buttons use lambdas that call private methods, and the middle one
        // uses an anonymous class. All three behave the same way: they notify the listener only if
        // it is non-null.
        this.buttons[0].bind(StringResources.getString(R.string.userToken), R.drawable.coupon_ic_barcode, view -> onFirstClick(view));
        this.buttons[1].bind(StringResources.getString(R.string.boughtHistory), R.drawable.coupon_ic_shopping_cart, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSelect(1);
            }
        });
        this.buttons[2].bind(StringResources.getString(R.string.stores), R.drawable.coupon_ic_shop, view -> onLastClick(view));
    }

    public interface MenuListener {
        public void onSelect(int i);
    }

    public void setDelegate(MenuListener delegate) {
        this.listener = delegate;
    }

    @Override
    public void requestLayout() {
        // While isFirstOnly is true, layout requests from this view, and requests from children
        // that pass up through it, stop here.
        if (isFirstOnly)
            return;
        super.requestLayout();
    }

    public void setIsFirst(boolean isFirst) {
    }
}
