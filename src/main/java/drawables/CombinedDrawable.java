package drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws an icon over a background. The background fills the bounds; the icon is centred, at its
 * own size or the one set with setIconSize, and moved by the offsets.
 */
public class CombinedDrawable extends Drawable {

    private Drawable background;
    private Drawable icon;
    private int leftOffset;
    private int topOffset;
    private int iconWidth;
    private int iconHeight;

    public CombinedDrawable(Drawable background, Drawable icon, int leftOffset, int topOffset) {
        this.background = background;
        this.icon = icon;
        this.leftOffset = leftOffset;
        this.topOffset = topOffset;
    }

    /**
     * A zero for either side keeps the icon's intrinsic size on that axis.
     */
    public void setIconSize(int width, int height) {
        iconWidth = width;
        iconHeight = height;
    }

    @Override
    public void draw(Canvas canvas) {
        background.setBounds(getBounds());
        background.draw(canvas);
        // Example: bounds 0..100 wide, an icon 24 wide, leftOffset 2 gives x = 50 - 12 + 2 = 40.
        // An icon without an intrinsic size reports -1, so give it a size with setIconSize.
        int w = iconWidth != 0 ? iconWidth : icon.getIntrinsicWidth();
        int h = iconHeight != 0 ? iconHeight : icon.getIntrinsicHeight();
        int x = getBounds().centerX() - w / 2 + leftOffset;
        int y = getBounds().centerY() - h / 2 + topOffset;
        icon.setBounds(x, y, x + w, y + h);
        icon.draw(canvas);
    }

    @Override
    public boolean isStateful() {
        return background.isStateful() || icon.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // The icon call comes first in the || so it is never short-circuited; both drawables
        // always get the new state.
        boolean changed = background.setState(state);
        return icon.setState(state) || changed;
    }

    /**
     * Only the background sets the size; the icon can overflow it.
     */
    @Override
    public int getIntrinsicWidth() {
        return background.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return background.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        background.setAlpha(alpha);
        icon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the icon is tinted; the background keeps its colours.
        icon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the two drawables are.
        return PixelFormat.TRANSLUCENT;
    }
}
