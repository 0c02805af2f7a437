package ir.alvitia.ui.ActionBar;

import android.content.Context;
import android.widget.LinearLayout;

import ir.alvitia.ui.Components.LayoutHelper;

/**
 * The row of items on the right of an ActionBar.
 */
public class ActionBarMenu extends LinearLayout {

    private final ActionBar parentActionBar;

    public ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        parentActionBar = actionBar;
    }

    /**
     * An item with sub items opens them on tap; an item without reports its own id.
     */
    public ActionBarMenuItem addItem(int id, int icon) {
        // Zero colors leave the icon untinted.
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), this, 0, 0);
        item.setIcon(icon);
        item.setOnClickListener(v -> {
            // This is checked at tap time, so sub items added after addItem still open a popup.
            if (item.hasSubItems()) {
                item.openSubMenu();
            } else {
                onItemClick(id);
            }
        });
        // Each item is 48dp wide and as tall as the bar.
        addView(item, LayoutHelper.createLinearParams(48, -1));
        return item;
    }

    void onItemClick(int id) {
        parentActionBar.onItemClick(id);
    }
}
