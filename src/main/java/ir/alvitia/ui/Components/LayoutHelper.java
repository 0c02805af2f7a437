/*
 * Builds FrameLayout and LinearLayout parameter objects from sizes and margins given in dp, so
 * views can be laid out in code without converting units at each call site. Each factory sends
 * width and height through toPixels, which turns non-negative sizes into pixels with
 * AndroidUtilities.dp but keeps the negative MATCH_PARENT (-1) and WRAP_CONTENT (-2) constants.
 * Margins always go straight through AndroidUtilities.dp. The second group of methods only
 * forwards to the first, giving the same params under shorter or overloaded names.
 */
package ir.alvitia.ui.Components;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

import utils.AndroidUtilities;

public class LayoutHelper {

    /**
     * Example: createFrameParams(-1, 48) gives a width of MATCH_PARENT and a height of
     * AndroidUtilities.dp(48) pixels, with no gravity or margins set.
     */
    public static FrameLayout.LayoutParams createFrameParams(int width, float height) {
        return new FrameLayout.LayoutParams(toPixels(width), toPixels(height));
    }

    /**
     * Margins are converted with AndroidUtilities.dp directly rather than toPixels, so a negative
     * margin is scaled like any other number instead of being kept as a constant.
     */
    public static FrameLayout.LayoutParams createFrameParamsWithMargins(int width, float height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(toPixels(width), toPixels(height), gravity);
        params.setMargins(AndroidUtilities.dp(leftMargin), AndroidUtilities.dp(topMargin), AndroidUtilities.dp(rightMargin), AndroidUtilities.dp(bottomMargin));
        return params;
    }

    /**
     * Height is an int here, unlike in createFrameParams; toPixels widens it to float before
     * converting.
     */
    public static FrameLayout.LayoutParams createFrameParamsWithGravity(int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(toPixels(width), toPixels(height), gravity);
    }

    public static LinearLayout.LayoutParams createLinearParams(int width, int height) {
        return new LinearLayout.LayoutParams(toPixels(width), toPixels(height));
    }

    /**
     * A weight above zero gives the child a share of the LinearLayout's leftover space along its
     * orientation.
     */
    public static LinearLayout.LayoutParams createLinearParamsWeighted(int width, int height, float weight) {
        return new LinearLayout.LayoutParams(toPixels(width), toPixels(height), weight);
    }

    public static LinearLayout.LayoutParams createLinearParamsWithMargins(int width, int height, float left, float top, float right, float bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(toPixels(width), toPixels(height));
        params.setMargins(AndroidUtilities.dp(left), AndroidUtilities.dp(top), AndroidUtilities.dp(right), AndroidUtilities.dp(bottom));
        return params;
    }

    /**
     * Gravity is assigned to the field after construction because the LinearLayout.LayoutParams
     * constructors used here take no gravity.
     */
    public static LinearLayout.LayoutParams createLinearParamsWeightedGravity(int width, int height, float weight, int gravity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(toPixels(width), toPixels(height), weight);
        params.gravity = gravity;
        return params;
    }

    public static LinearLayout.LayoutParams createLinearParamsWeightedMargins(int width, int height, float weight, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(toPixels(width), toPixels(height), weight);
        params.setMargins(AndroidUtilities.dp(left), AndroidUtilities.dp(top), AndroidUtilities.dp(right), AndroidUtilities.dp(bottom));
        return params;
    }

    /**
     * Applies every option at once: size, weight, margins and then gravity. setMargins and the
     * gravity field are independent, so their order does not matter.
     */
    public static LinearLayout.LayoutParams createLinearParamsFull(int width, int height, float weight, int gravity, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(toPixels(width), toPixels(height), weight);
        params.setMargins(AndroidUtilities.dp(left), AndroidUtilities.dp(top), AndroidUtilities.dp(right), AndroidUtilities.dp(bottom));
        params.gravity = gravity;
        return params;
    }

    public static LinearLayout.LayoutParams createLinearParamsGravity(int width, int height, int gravity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(toPixels(width), toPixels(height));
        params.gravity = gravity;
        return params;
    }

    /**
     * Same as createLinearParamsFull without a weight, so the weight stays at the constructor's
     * default of 0.
     */
    public static LinearLayout.LayoutParams createLinearParamsGravityMargins(int width, int height, int gravity, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(toPixels(width), toPixels(height));
        params.setMargins(AndroidUtilities.dp(left), AndroidUtilities.dp(top), AndroidUtilities.dp(right), AndroidUtilities.dp(bottom));
        params.gravity = gravity;
        return params;
    }

    // The names below are the ones callers use; each does the same as one of the factories above.

    public static FrameLayout.LayoutParams createFrame(int width, float height) {
        return createFrameParams(width, height);
    }

    public static FrameLayout.LayoutParams create(int width, float height) {
        return createFrameParams(width, height);
    }

    public static FrameLayout.LayoutParams createLayout(int width, float height) {
        return createFrameParams(width, height);
    }

    public static FrameLayout.LayoutParams createSizeFrame(int width, float height) {
        return createFrameParams(width, height);
    }

    /**
     * Three arguments select this gravity overload, while two arguments pick the (int, float) one
     * above, so a call like createFrame(-1, 48) sets no gravity.
     */
    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity) {
        return createFrameParamsWithGravity(width, height, gravity);
    }

    public static FrameLayout.LayoutParams createFrameWithGravity(int width, int height, int gravity) {
        return createFrameParamsWithGravity(width, height, gravity);
    }

    public static FrameLayout.LayoutParams createWithGravity(int width, int height, int gravity) {
        return createFrameParamsWithGravity(width, height, gravity);
    }

    public static FrameLayout.LayoutParams frameParams(int width, int height, int gravity) {
        return createFrameParamsWithGravity(width, height, gravity);
    }

    public static FrameLayout.LayoutParams createFrame(int width, float height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        return createFrameParamsWithMargins(width, height, gravity, leftMargin, topMargin, rightMargin, bottomMargin);
    }

    public static FrameLayout.LayoutParams createFrameWithMargins(int width, float height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        return createFrameParamsWithMargins(width, height, gravity, leftMargin, topMargin, rightMargin, bottomMargin);
    }

    public static FrameLayout.LayoutParams createWithMargins(int width, float height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        return createFrameParamsWithMargins(width, height, gravity, leftMargin, topMargin, rightMargin, bottomMargin);
    }

    public static FrameLayout.LayoutParams createLayoutWithMargins(int width, float height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        return createFrameParamsWithMargins(width, height, gravity, leftMargin, topMargin, rightMargin, bottomMargin);
    }

    public static FrameLayout.LayoutParams frameParamsWithMargins(int width, float height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        return createFrameParamsWithMargins(width, height, gravity, leftMargin, topMargin, rightMargin, bottomMargin);
    }

    /**
     * Builds the params itself instead of calling createLinearParams, but the result is the same.
     * A call with two int arguments binds here, since there is no (int, int) createLinear.
     */
    public static LinearLayout.LayoutParams createLinear(int width, float height) {
        return new LinearLayout.LayoutParams(toPixels(width), toPixels(height));
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight) {
        return createLinearParamsWeighted(width, height, weight);
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight, int gravity) {
        return createLinearParamsWeightedGravity(width, height, weight, gravity);
    }

    public static LinearLayout.LayoutParams createLinearWeighted(int width, int height, float weight, int gravity) {
        return createLinearParamsWeightedGravity(width, height, weight, gravity);
    }

    public static LinearLayout.LayoutParams weightedLinearParams(int width, int height, float weight, int gravity) {
        return createLinearParamsWeightedGravity(width, height, weight, gravity);
    }

    /**
     * With six arguments the third one is the left margin, not a weight: createLinear(-1, -2, 1,
     * 0, 0, 0) sets a 1 dp left margin and leaves the weight at 0.
     */
    public static LinearLayout.LayoutParams createLinear(int width, int height, float left, float top, float right, float bottom) {
        return createLinearParamsWithMargins(width, height, left, top, right, bottom);
    }

    /**
     * Seven arguments select weight plus margins. Eight arguments add gravity between the weight
     * and the margins, as in createLinear(-1, -2, 1, Gravity.CENTER, 8, 0, 8, 0).
     */
    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight, int left, int top, int right, int bottom) {
        return createLinearParamsWeightedMargins(width, height, weight, left, top, right, bottom);
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight, int gravity, int left, int top, int right, int bottom) {
        return createLinearParamsFull(width, height, weight, gravity, left, top, right, bottom);
    }

    public static LinearLayout.LayoutParams createLinearWeighted(int width, int height, float weight, int gravity, int left, int top, int right, int bottom) {
        return createLinearParamsFull(width, height, weight, gravity, left, top, right, bottom);
    }

    // Negative values (MATCH_PARENT / WRAP_CONTENT) are passed through unchanged
    private static int toPixels(float value) {
        // Zero counts as a size and is converted, so only values below zero keep their meaning as
        // constants. The ternary yields a float, which is cast back to int.
        return (int) (!(value < 0) ? AndroidUtilities.dp(value) : value);
    }
}
