package utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Hashtable;

import ir.alvitia.android.ApplicationLoader;

/**
 * Screen density, the main thread, fonts, the keyboard and small view effects.
 */
public class AndroidUtilities {

    /**
     * Stays 0 when the platform has no status_bar_height dimension.
     */
    public static int statusBarHeight = 0;

    private static float density = 1;
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();
    private static ToneGenerator toneGenerator;

    static {
        // Runs on the first use of the class, so ApplicationLoader.applicationContext must already
        // be set by then.
        density = ApplicationLoader.applicationContext.getResources().getDisplayMetrics().density;
        // getIdentifier returns 0 when no such resource exists, hence the check for a positive id.
        int resourceId = ApplicationLoader.applicationContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = ApplicationLoader.applicationContext.getResources().getDimensionPixelSize(resourceId);
        }
    }

    public static int dp(float value) {
        // Rounds up, so any positive value gives at least one pixel: at density 2.625, dp(1) is 3
        // and dp(0.1) is 1.
        return (int) Math.ceil(density * value);
    }

    public static boolean isTablet() {
        return ApplicationLoader.applicationContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        // Always goes through the main looper's queue, even from the main thread, so the runnable
        // never runs inline; a delay of 0 still waits its turn.
        uiHandler.postDelayed(runnable, delay);
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        // Removes only pending posts of this same Runnable instance; one already running is not
        // stopped.
        uiHandler.removeCallbacks(runnable);
    }

    /**
     * Fonts are read from the assets once and kept by path.
     */
    public static Typeface getTypeface(String assetPath) {
        Typeface typeface = typefaceCache.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(ApplicationLoader.applicationContext.getAssets(), assetPath);
            typefaceCache.put(assetPath, typeface);
        }
        return typeface;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Moves the view x dp to one side, then the other, one 50 ms step at a time. step counts up
     * to 6, where the view is put back at 0, so a larger start gives a shorter shake.
     */
    public static void shake(final View view, final float x, final int step) {
        // From step 0 there are six 50 ms moves (x, -x, x, -x, x, -x, 300 ms in all), then this
        // jump to 0. A start above 6 never reaches 6, so the chain does not end.
        if (step == 6) {
            view.setTranslationX(0);
            return;
        }
        // Each move starts from the view's current translation, so the first one starts wherever
        // the view is.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", dp(x));
        animator.setDuration(50);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The x passed at step 5 is never used, because step 6 only resets.
                shake(view, step == 5 ? 0 : -x, step + 1);
            }
        });
        animator.start();
    }

    /**
     * The opaque average of the two colors.
     */
    public static int mixColors(int color1, int color2) {
        // Integer halving truncates: red 255 and 0 give 127. The alpha of both inputs is ignored.
        return Color.argb(255, (Color.red(color1) + Color.red(color2)) / 2, (Color.green(color1) + Color.green(color2)) / 2, (Color.blue(color1) + Color.blue(color2)) / 2);
    }

    public static void playBeep() {
        if (toneGenerator == null) {
            // Made on the first beep and kept from then on; 100 is the volume on a scale of 0 to
            // 100.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    /**
     * Starts the text with a right-to-left mark, so text that begins with digits or Latin letters
     * is still laid out right to left.
     */
    public static String toRtlText(String text) {
        // A null text gives the mark followed by "null".
        return "\u200F" + text;
    }
}
