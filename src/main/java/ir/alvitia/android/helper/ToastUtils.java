package ir.alvitia.android.helper;

import android.content.Context;
import android.widget.Toast;

/**
 * Short and long messages shown at the bottom of the screen.
 */
public class ToastUtils {

    public static void showShortToast(Context context, String text) {
        // Must be called on a thread with a Looper, normally the main thread.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
