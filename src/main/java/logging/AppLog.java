package logging;

import android.util.Log;

/**
 * Debug switch and log output; nothing is logged unless debug is set.
 */
public class AppLog {

    /**
     * This is read on every call, so changing it affects all later log calls.
     */
    public static boolean debug = false;

    public static void log(String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    public static void logException(Throwable e) {
        if (debug) {
            Log.e("AppLog", "exception", e);
        }
    }
}
