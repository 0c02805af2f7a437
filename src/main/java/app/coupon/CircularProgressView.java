/*
 * Draws a circular progress ring with a centred percent label and a caption. setProgress clamps
 * the percent and hands it to the inner ArcView, which animates the arc from its current sweep to
 * the new one. The animation state lives in fields of the outer class and is written by ArcView
 * methods. animateToProgress sets the start, delta, direction and target, and startAnimation
 * stamps the start time. Each onDraw then calls updateAnimation, whose invalidate schedules the
 * next frame until the elapsed time reaches the duration and the sweep snaps to the target.
 * onLayout rebuilds the arc's sweep-gradient shader whenever the bounds change.
 */
package app.coupon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import logging.AppLog;
import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.ui.Components.LayoutHelper;
import utils.AndroidUtilities;

public class CircularProgressView extends FrameLayout {

    private RectF arcBounds = new RectF();
    private Paint arcPaint;
    private float sweepAngle;
    /**
     * Zero in all the shown code, which makes the arc start at -90 degrees, the top of the circle.
     */
    private float arcOffset;
    private LinearInterpolator linearInterpolator;
    private float animationStart;
    private long startTime;
    /**
     * Size of the sweep change in degrees for the current animation; updateAnimation keeps it
     * within 0 to 1440.
     */
    private float sweepDelta = 360;
    private boolean clockwise = false;
    private boolean animating = false;
    private float elapsed;
    private float targetSweep;
    private float duration = 5000;
    private AccelerateInterpolator accelerateInterpolator;
    /**
     * Upper bound on the drawn sweep; 360 keeps the arc from drawing past one full circle.
     */
    private float maxSweep;
    private float strokeWidth = 6.0f;
    /**
     * Both stops use the same colour, so the sweep gradient renders as a single colour around the
     * ring.
     */
    int[] gradientColors = {0xFFA6549D, 0xFFA6549D};
    float[] gradientPositions = {0f, 1f};
    public ArcView arcView;
    TextView percentText;
    TextView captionText;

    public CircularProgressView(Context context) {
        super(context);

        arcView = new ArcView(context);
        addView(arcView, LayoutHelper.createFrame(-1, -1, Gravity.CENTER));

        percentText = ViewFactory.createStyledTextView(context, 24, Color.parseColor("#A6549D"), true);
        percentText.setText("");
        percentText.setGravity(Gravity.CENTER);

        // Margins derive from the stroke width so the label stays inside the ring; the larger
        // bottom margin lifts the percent above the caption.
        addView(percentText, LayoutHelper.createFrame(-2, -2,
                Gravity.CENTER, strokeWidth * 2, strokeWidth, strokeWidth *2, strokeWidth*2 +8));

        captionText = ViewFactory.createGrayTextView(context, 10, true);
        captionText.setText("اعتبار باقیمانده");
        captionText.setGravity(Gravity.CENTER);
        addView(captionText, LayoutHelper.createFrame(-2, -2,
                Gravity.CENTER, strokeWidth, strokeWidth+12, strokeWidth, strokeWidth));


        // Starts the ring empty, with no animation.
        arcView.setProgressImmediately(0);

    }



    public void setProgress(String caption, int targetPercents, int dur) {

        // Clamped here too, so the label never shows a value outside 0 to 100; for example, 130
        // shows "%100".
        if (targetPercents > 100) {
            targetPercents = 100;
        }
        if (targetPercents < 0) {
            targetPercents = 0;
        }
        arcView.animateToProgress(targetPercents, dur);


        // The percent sign is placed before the number.
        percentText.setText("%" + targetPercents);

    }

    private class ArcView extends FrameLayout {

        public ArcView(Context context) {
            super(context);
            setWillNotDraw(false);

            // The grey track is drawn as a full circle under the arc, with the same 8dp stroke
            // width as the arc.
            trackPaint.setColor(getResources().getColor(R.color.grey_300));
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeWidth(AndroidUtilities.dp(8));

            linearInterpolator = new LinearInterpolator();
            accelerateInterpolator = new AccelerateInterpolator();
            arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            arcPaint.setStrokeWidth(AndroidUtilities.dp(8));
            arcPaint.setColor(Color.WHITE);
            sweepAngle = 0;
            arcOffset = 0;
            maxSweep = 360;
        }

        /**
         * Stamping the start time before the first update makes elapsed begin at zero; dur is in
         * milliseconds, because elapsed comes from currentTimeMillis.
         */
        private void startAnimation(float dur) {

            startTime = System.currentTimeMillis();
            duration = dur;
            updateAnimation();

        }

        /**
         * Worked example: going from 90 to 270 degrees over 1000 ms gives a sweepDelta of 180 with
         * clockwise true, so at 500 ms the sweep is 90 + 180 × 0.5 = 180. Once elapsed is capped
         * at duration, the sweep is set to targetSweep and animating turns off, which stops onDraw
         * from requesting more frames.
         */
        private void updateAnimation() {

            if (sweepDelta < 0) {
                sweepDelta = 0;
            }
            if (sweepDelta > 360 * 4) {
                sweepDelta = 360 * 4;
            }
            elapsed = System.currentTimeMillis() - startTime;
            if (elapsed >= duration) {
                elapsed = duration;
            }
            // Clockwise means the sweep grows; a shrinking animation subtracts the delta from the
            // starting sweep.
            if (clockwise) {
                sweepAngle = animationStart + sweepDelta * linearInterpolator.getInterpolation(elapsed / duration);
            } else {
                sweepAngle = animationStart - sweepDelta * linearInterpolator.getInterpolation(elapsed / duration);
            }
            // Snapping to targetSweep places the arc on the target value, and clearing animating
            // ends the redraw loop.
            if (elapsed == duration) {
                sweepAngle = targetSweep;
                clockwise = false;
                animating = false;
                elapsed = 0;
            }
            invalidate();
        }

        public void setProgressImmediately(int targetPercents) {

            animationStart = 0;
            sweepDelta = 360;
            if (targetPercents < 0) {
                targetPercents = 0;
            }
            if (targetPercents > 100) {
                targetPercents = 100;
            }
            // This is integer arithmetic, so 33 percent gives 360 * 33 / 100 = 118 degrees, not
            // 118.8.
            sweepAngle = 360 * targetPercents / 100;
            targetSweep = sweepAngle;
            animating = false;
            invalidate();
        }

        public void animateToProgress(int targetPercents, int dur) {

            if (targetPercents < 0) {
                targetPercents = 0;
            }
            try {
                if (targetPercents > 100) {
                    targetPercents = 100;
                }
                targetSweep = 360 * targetPercents / 100;
                // The animation starts from the sweep currently drawn, so a new call mid-animation
                // continues from where the arc is instead of jumping.
                animationStart = sweepAngle;

                // Equal sweeps take the else branch with a zero delta, so the arc stays put for
                // the whole duration.
                if (targetSweep > sweepAngle) {
                    sweepDelta = targetSweep - sweepAngle;
                    clockwise = true;
                } else {
                    sweepDelta = sweepAngle - targetSweep;
                    clockwise = false;
                }
                animating = true;
                startAnimation(dur);
            } catch (Exception ex) {
                AppLog.logException(ex);
            }
        }

        Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float cx = getMeasuredWidth() / 2.0f;
            float cy = getMeasuredHeight() / 2.0f;

            // The radius is the smaller half-dimension minus 6dp, so the 8dp stroke, which extends
            // 4dp outward from the radius, stays inside the view.
            float radius = Math.min(getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f) - AndroidUtilities.dp(strokeWidth);
            canvas.drawCircle(cx, cy, radius, trackPaint);

            arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.save();
            // The sweep is capped at maxSweep; with arcOffset zero the start angle is -90 (the
            // top), and positive sweeps run clockwise on screen.
            canvas.drawArc(arcBounds, arcOffset > 0 ? -90 : -90 - arcOffset, Math.min(sweepAngle, maxSweep), false, arcPaint);
            canvas.restore();
            // keep advancing the animation frame by frame while it runs
            if (animating) {
                updateAnimation();
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {

            // Each time a touch is checked for interception here, the parent is told not to
            // intercept the rest of the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            if (changed) {
                // The gradient is centred on the view and rotated -95 degrees about the centre,
                // which puts its seam just before the arc's top start. It is rebuilt only when the
                // bounds change, because the centre depends on the size.
                SweepGradient gradient = new SweepGradient(getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f, gradientColors, gradientPositions);
                Matrix matrix = new Matrix();
                matrix.setRotate(-90 - 5, getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f);
                gradient.setLocalMatrix(matrix);
                arcPaint.setShader(gradient);
            }
        }

    }

}
