/*
 * Draws an indeterminate spinner: an arc of fixed size, centered in the view, that keeps turning
 * while its length grows and shrinks. Each onDraw draws the arc with the current rotation and
 * sweep. advance then updates both from the time since the last frame and calls invalidate, so the
 * view redraws on every frame while it is shown.
 */
package ir.alvitia.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import utils.AndroidUtilities;

public class ProgressSpinner extends View {

    private RectF arcBounds = new RectF();
    private int size = AndroidUtilities.dp(40.0f);
    private int color = 0xffff0000;

    private float rotation;
    private float sweep;
    private long lastTime;
    private float elapsed;
    private DecelerateInterpolator decelerateInterpolator;
    private AccelerateInterpolator accelerateInterpolator;
    private boolean growing;
    private Paint paint;

    public ProgressSpinner(Context context) {
        super(context);

        decelerateInterpolator = new DecelerateInterpolator();
        accelerateInterpolator = new AccelerateInterpolator();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(AndroidUtilities.dp(3.0f));
        paint.setColor(color);
    }

    private void advance() {
        long newTime = System.currentTimeMillis();
        long dt = newTime - lastTime;
        // Caps the step at 17 ms, so a long pause between frames, or the first frame with lastTime
        // at 0, does not make the arc jump.
        if (dt > 17) {
            dt = 17;
        }
        lastTime = newTime;

        // Turns 360 degrees per 2000 ms; the next line drops whole turns, so 365 becomes 5.
        rotation += (360 * dt / 2000.0f);
        rotation -= (int) (rotation / 360) * 360;

        elapsed += dt;
        if (elapsed >= 500) {
            elapsed = 500;
        }
        // Each phase lasts 500 ms. Growing lengthens the sweep from 4 to 270 degrees on an
        // accelerating curve; shrinking goes from -266 back to 4.
        if (growing) {
            float progress = accelerateInterpolator.getInterpolation(elapsed / 500);
            sweep = 4 + 266 * progress;
        } else {
            float progress = 1 - decelerateInterpolator.getInterpolation(elapsed / 500);
            sweep = 4 - 270 * progress;
        }
        if (elapsed == 500) {
            if (growing) {
                // The arc from rotation to rotation + 270 is redrawn as nearly the same span seen
                // from its far end (start rotation + 270, sweep -266). This lets the shrink phase
                // pull in the tail without a visible jump.
                rotation += 270;
                sweep = -266;
            }
            growing = !growing;
            elapsed = 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int x = (getMeasuredWidth() - size) / 2;
        int y = (getMeasuredHeight() - size) / 2;
        arcBounds.set(x, y, x + size, y + size);
        canvas.drawArc(arcBounds, rotation, sweep, false, paint);
        advance();
    }

    public void setProgressColor(int value) {
        color = value;
        paint.setColor(color);
    }

    public void setSize(int value) {
        size = value;
        invalidate();
    }
}
