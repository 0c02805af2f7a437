/*
 * Shows a tappable icon whose optional sub items live in a vertical layout, created by the first
 * addSubItem call. The popup window that shows this layout is made on the first openSubMenu and
 * reused afterwards, so openSubMenu expects at least one sub item to have been added. Sub items
 * are found again through their id, stored as the view tag, so showSubItem and hideSubItem rely on
 * each id being unique within one item.
 */
package ir.alvitia.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ir.alvitia.ui.Components.LayoutHelper;
import theme.ThemeColors;
import utils.AndroidUtilities;

/**
 * An icon item, either in an ActionBarMenu or standing alone (menu null), with an optional popup
 * of sub items. A sub item tap goes to the bar's listener, or to the delegate when standing alone.
 */
public class ActionBarMenuItem extends FrameLayout {

    /**
     * Receives sub item ids only when the item has no parent menu.
     */
    public interface ActionBarMenuItemDelegate {
        void onItemClick(int id);
    }

    /**
     * Null when the item stands alone, which sends sub item taps to the delegate instead.
     */
    private final ActionBarMenu parentMenu;
    private final ImageView iconView;
    private LinearLayout popupLayout;
    private PopupWindow popupWindow;
    private int subMenuOpenSide;
    private ActionBarMenuItemDelegate delegate;

    /**
     * An iconColor of 0 leaves the icon in its own colors. Any other value is multiplied over it.
     */
    public ActionBarMenuItem(Context context, ActionBarMenu menu, int backgroundColor, int iconColor) {
        super(context);
        parentMenu = menu;
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        if (iconColor != 0) {
            iconView.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.MULTIPLY));
        }
        addView(iconView, LayoutHelper.createFrameParams(-1, -1));
    }

    public ImageView getImageView() {
        return iconView;
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setLongClickEnabled(boolean value) {
        setLongClickable(value);
    }

    /**
     * Side 2 lines the popup up with the item's left edge; any other side with its right edge.
     */
    public void setSubMenuOpenSide(int side) {
        subMenuOpenSide = side;
    }

    public void setDelegate(ActionBarMenuItemDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The first call creates the popup layout, at least 180dp wide. Each call then appends a 48dp
     * row below the last, with the icon placed to the right of right-aligned text.
     */
    public void addSubItem(int id, int icon, String text, int textColor) {
        if (popupLayout == null) {
            popupLayout = new LinearLayout(getContext());
            popupLayout.setOrientation(LinearLayout.VERTICAL);
            popupLayout.setMinimumWidth(AndroidUtilities.dp(180));
        }
        TextView textView = new TextView(getContext());
        textView.setTextSize(16);
        textView.setTextColor(textColor);
        textView.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_medium.ttf"));
        textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        textView.setCompoundDrawablePadding(AndroidUtilities.dp(12));
        textView.setText(text);
        // The boxed id becomes the tag, and findViewWithTag matches tags with equals, so any
        // Integer of the same value finds this row.
        textView.setTag(id);
        textView.setOnClickListener(v -> onSubItemClick(id));
        popupLayout.addView(textView, LayoutHelper.createLinearParams(-1, 48));
    }

    public void showSubItem(int id) {
        setSubItemVisibility(id, View.VISIBLE);
    }

    public void hideSubItem(int id) {
        setSubItemVisibility(id, View.GONE);
    }

    /**
     * Expects a sub item with this id to have been added. With duplicate ids, only the first
     * matching row changes.
     */
    private void setSubItemVisibility(int id, int visibility) {
        popupLayout.findViewWithTag(id).setVisibility(visibility);
    }

    boolean hasSubItems() {
        return popupLayout != null;
    }

    public void openSubMenu() {
        if (popupWindow == null) {
            // Focusable, so the popup takes key events such as back. It wraps the size of the
            // popup layout.
            popupWindow = new PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            GradientDrawable background = new GradientDrawable();
            background.setColor(ThemeColors.getColor("dialogBackground"));
            background.setCornerRadius(AndroidUtilities.dp(6));
            popupWindow.setBackgroundDrawable(background);
            popupWindow.setElevation(AndroidUtilities.dp(4));
        }
        // Reopening reuses the same window, so the background and elevation are set only once. The
        // popup drops just below the item with no offset.
        popupWindow.showAsDropDown(this, 0, 0, subMenuOpenSide == 2 ? Gravity.LEFT : Gravity.RIGHT);
    }

    private void onSubItemClick(int id) {
        // The popup closes before the tap is routed. A standalone item must have its delegate set
        // before a sub item is tapped.
        popupWindow.dismiss();
        if (parentMenu != null) {
            parentMenu.onItemClick(id);
        } else {
            delegate.onItemClick(id);
        }
    }
}
