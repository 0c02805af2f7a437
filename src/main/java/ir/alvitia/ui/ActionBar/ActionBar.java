package ir.alvitia.ui.ActionBar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ir.alvitia.ui.Components.LayoutHelper;
import theme.ThemeColors;
import utils.AndroidUtilities;

/**
 * Top bar of a fragment: an optional back item on the left, a centered title and a menu on the
 * right. The back item reports id -1 to the listener; menu items and their sub items report their
 * own ids.
 */
public class ActionBar extends FrameLayout {

    public interface ActionBarMenuListener {
        void onItemClick(int id);
    }

    /**
     * This must be set before any tap, since onItemClick calls it directly.
     */
    ActionBarMenuListener actionBarMenuOnItemClick;

    private ImageView backButtonImageView;
    private final FrameLayout titleContainer;
    private final TextView titleTextView;
    private ActionBarMenu menu;

    public ActionBar(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);

        titleContainer = new FrameLayout(context);
        // The 54dp side margins keep the title clear of the 54dp back item and the menu.
        addView(titleContainer, LayoutHelper.createFrameParamsWithMargins(-1, -1, Gravity.TOP | Gravity.LEFT, 54, 0, 54, 0));

        titleTextView = new TextView(context);
        titleTextView.setTextSize(18);
        titleTextView.setTextColor(ThemeColors.getColor("dialogTextBlack"));
        titleTextView.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_bold.ttf"));
        titleTextView.setSingleLine(true);
        titleTextView.setGravity(Gravity.CENTER);
        titleContainer.addView(titleTextView, LayoutHelper.createFrameParamsWithGravity(-1, -1, Gravity.CENTER));
    }

    public static int getCurrentActionBarHeight() {
        return AndroidUtilities.dp(56);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is always 56dp plus top padding, whatever the parent asks, e.g. 56dp + 24dp
        // status bar = 80dp.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getCurrentActionBarHeight() + getPaddingTop(), MeasureSpec.EXACTLY));
    }

    public void setTitle(CharSequence value) {
        titleTextView.setText(value);
    }

    public void setTitleColor(int color) {
        titleTextView.setTextColor(color);
    }

    /**
     * This bar has no subtitle line, so there is nothing to color.
     */
    public void setSubtitleColor(int color) {
    }

    /**
     * There is no action mode and no overlay title here, so the title always stays in place.
     */
    public void setAllowOverlayTitle(boolean value) {
    }

    /**
     * An occupied status bar adds its height on top of the bar.
     */
    public void setOccupyStatusBar(boolean value) {
        // Padding, not margin, is used so that onMeasure adds it to the 56dp height.
        setPadding(0, value ? AndroidUtilities.statusBarHeight : 0, 0, 0);
    }

    public void setBackButtonImage(int resource) {
        // The view is created on the first call; later calls only swap the image.
        if (backButtonImageView == null) {
            backButtonImageView = new ImageView(getContext());
            backButtonImageView.setScaleType(ImageView.ScaleType.CENTER);
            // The back item reports -1, so menu items must not use -1 as an id.
            backButtonImageView.setOnClickListener(v -> onItemClick(-1));
            addView(backButtonImageView, LayoutHelper.createFrameParamsWithGravity(54, -1, Gravity.TOP | Gravity.LEFT));
        }
        backButtonImageView.setImageResource(resource);
    }

    /**
     * Colors the back item. There is no action mode, so isActionMode changes nothing.
     */
    public void setItemsColor(int color, boolean isActionMode) {
        // Call this after setBackButtonImage; only the back item is tinted, not menu items.
        backButtonImageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    /**
     * The items here draw no touch feedback, so there is nothing to color.
     */
    public void setItemsBackgroundColor(int color, boolean isActionMode) {
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuListener listener) {
        actionBarMenuOnItemClick = listener;
    }

    void onItemClick(int id) {
        actionBarMenuOnItemClick.onItemClick(id);
    }

    public FrameLayout getTitleContainer() {
        return titleContainer;
    }

    /**
     * The menu is created once and kept, so repeated calls return the same menu.
     */
    public ActionBarMenu createMenu() {
        if (menu == null) {
            menu = new ActionBarMenu(getContext(), this);
            addView(menu, LayoutHelper.createFrameParamsWithGravity(-2, -1, Gravity.TOP | Gravity.RIGHT));
        }
        return menu;
    }

    /**
     * Puts a ready-made view, such as a toggle, into the menu.
     */
    public void addMenuItem(android.view.View view) {
        // This creates the menu if needed; the view fills the bar's height.
        createMenu().addView(view, LayoutHelper.createLinearParams(-2, -1));
    }
}
