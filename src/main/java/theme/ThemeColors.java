/*
 * Keeps a fixed map of color values by string key, filled once when the class loads, along with
 * two shared Paint objects and a helper for round pressed-state backgrounds. Loading the class
 * calls AndroidUtilities.dp, whose static setup reads ApplicationLoader.applicationContext, so
 * that context must be set before ThemeColors is first used.
 */
package theme;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.util.HashMap;

import utils.AndroidUtilities;

/**
 * The app's colors by key, and paints shared by views that draw themselves.
 */
public class ThemeColors {

    public static Paint dividerPaint;
    public static Paint sharedPaint;

    private static final HashMap<String, Integer> colors = new HashMap<>();

    static {
        // Keys are matched exactly as written, prefixes included, so callers must pass
        // key_windowBackgroundGray rather than windowBackgroundGray.
        colors.put("key_windowBackgroundGray", 0xfff0f0f0);
        colors.put("dialogBackground", 0xffffffff);
        colors.put("dialogBackgroundGray", 0xfff0f0f0);
        colors.put("dialogTextBlack", 0xff222222);
        colors.put("dialogTextGray2", 0xff757575);
        colors.put("dialogTextGray3", 0xff999999);
        colors.put("dialogButtonSelector", 0x0f000000);
        colors.put("dialogShadowLine", 0x12000000);
        colors.put("actionBarDefaultIcon", 0xff737373);
        colors.put("player_actionBarSubtitle", 0xff8a8a8a);
        colors.put("key_sheet_scrollUp", 0xffe1e4e8);
        colors.put("progressCircle", 0xff1c93e3);
        colors.put("location_markerX", 0xff808080);
        colors.put("profile_actionBackground", 0xffffffff);
        colors.put("profile_actionPressedBackground", 0xfff2f2f2);
        colors.put("profile_actionIcon", 0xff81868a);

        dividerPaint = new Paint();
        dividerPaint.setColor(0xffd9d9d9);
        // dp rounds up, so 0.5 dp gives 1 px at density 1 and 2 px at density 3; the max keeps the
        // line at least 1 px wide.
        dividerPaint.setStrokeWidth(Math.max(1, AndroidUtilities.dp(0.5f)));
        sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public static int getColor(String key) {
        return colors.get(key);
    }

    /**
     * A filled circle of the given size that takes pressedColor while pressed.
     */
    public static Drawable createCircleSelectorDrawable(int size, int color, int pressedColor) {
        OvalShape ovalShape = new OvalShape();
        ovalShape.resize(size, size);
        ShapeDrawable defaultDrawable = new ShapeDrawable(ovalShape);
        defaultDrawable.getPaint().setColor(color);
        ShapeDrawable pressedDrawable = new ShapeDrawable(ovalShape);
        pressedDrawable.getPaint().setColor(pressedColor);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The pressed state goes in first because a StateListDrawable takes the first entry that
        // matches, and the empty state set matches every state; added the other way round, the
        // pressed color would never show.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateListDrawable.addState(new int[]{}, defaultDrawable);
        return stateListDrawable;
    }
}
