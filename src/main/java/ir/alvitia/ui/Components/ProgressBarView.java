/*
 * Draws a horizontal progress bar that eases toward a target value and then fades out once it
 * reaches 1. setProgress records the start and target. Each onDraw paints the bar and then calls
 * updateAnimation, which advances progress by the time since the last frame. updateAnimation calls
 * invalidate while anything is still changing, so the view keeps redrawing itself until the
 * animation settles.
 */
package ir.alvitia.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import utils.AndroidUtilities;

public class ProgressBarView extends View {

    /**
     * Shared by every instance and created by the first constructor call; each draw sets color and
     * alpha before painting, so instances do not carry over each other's colors.
     */
    private static DecelerateInterpolator interpolator;
    private static Paint paint;
    private long lastTime = 0;
    private float targetProgress = 0;
    private float startProgress = 0;
    private long elapsed = 0;
    private float progress = 0;
    private float alpha = 1.0f;
    private int backColor;
    private int progressColor;

    public ProgressBarView(Context context) {
        super(context);

        if (interpolator == null) {
            interpolator = new DecelerateInterpolator();
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(AndroidUtilities.dp(2.0f));
        }
    }

    private void updateAnimation() {
        long newTime = System.currentTimeMillis();
        long dt = newTime - lastTime;
        lastTime = newTime;
        // Only a rise is eased: progress follows a decelerate curve from startProgress to
        // targetProgress over 300 ms. For example, going from 0.2 to 0.6, the bar is at 0.2 + 0.4
        // * 0.75 = 0.5 after 150 ms.
        if (progress != 1.0f && progress != targetProgress) {
            float progressDiff = targetProgress - startProgress;
            if (progressDiff > 0) {
                elapsed += dt;
                if (elapsed >= 300) {
                    progress = targetProgress;
                    startProgress = targetProgress;
                    elapsed = 0;
                } else {
                    progress = startProgress + progressDiff * interpolator.getInterpolation((float) elapsed / 300);
                }
            }
            invalidate();
        }
        // At exactly 1 the bar fades: alpha drops by dt/200, so a 16 ms frame removes 0.08 and the
        // bar is gone after about 200 ms.
        if (progress >= 1.0f && progress == 1.0f && alpha != 0.0f) {
            alpha -= dt / 200.0f;
            if (alpha <= 0.0f) {
                alpha = 0;
            }
            invalidate();
        }
    }

    public void setProgress(float value, boolean animated) {
        if (!animated) {
            progress = value;
            startProgress = value;
        } else {
            startProgress = progress;
        }
        // Any value other than 1 makes a faded bar fully visible again.
        if (value != 1.0f) {
            alpha = 1.0f;
        }
        targetProgress = value;
        elapsed = 0;
        // Resetting lastTime keeps the first frame's dt from including the time the view spent
        // idle.
        lastTime = System.currentTimeMillis();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The background covers only the unfilled part on the right: with width 200 and progress
        // 0.25 it spans 50 to 200, and the progress color spans 0 to 50.
        if (backColor != 0 && progress != 1) {
            paint.setColor(backColor);
            paint.setAlpha((int) (255 * alpha));
            canvas.drawRect((int) (getWidth() * progress), 0, getWidth(), getHeight(), paint);
        }
        paint.setColor(progressColor);
        paint.setAlpha((int) (255 * alpha));
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
        updateAnimation();
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }
}
