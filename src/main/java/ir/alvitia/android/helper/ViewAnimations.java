/*
 * Animates a view's layout height between zero and its natural height, calling requestLayout on
 * every frame. expand measures the view against its parent's current width, so the parent must
 * already be laid out. collapse starts from the last measured height, so the view must have been
 * measured. The duration grows with height: at density 2, a 300px view is 150dp, and with speed 2
 * the animation runs 300ms.
 */
package ir.alvitia.android.helper;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens and closes a view by animating its height. speed is the number of milliseconds taken per
 * dp of height.
 */
public class ViewAnimations {

    public static void expand(final View view, int speed) {
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // The height is set to 0 before the view becomes VISIBLE so that it does not show at full
        // size for a frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height goes back to WRAP_CONTENT, so the view can resize
                // later instead of staying fixed at targetHeight.
                view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // The height in dp is truncated to an int before it is multiplied by speed, so a view
        // under 1dp tall gets a duration of 0.
        animation.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density) * speed);
        view.startAnimation(animation);
    }

    public static void collapse(final View view, int speed) {
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    // On the last frame the view is hidden and its height stays at the previous
                    // frame's value; expand sets it back to 0 before showing the view again.
                    view.setVisibility(View.GONE);
                } else {
                    // Example: with initialHeight 200 at time 0.25, the height is 200 - 50 = 150.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density) * speed);
        view.startAnimation(animation);
    }
}
