package utils;

import ir.alvitia.android.ApplicationLoader;

/**
 * Reads the app's string resources through the application context.
 */
public class StringResources {

    public static String getString(int resId) {
        return ApplicationLoader.applicationContext.getString(resId);
    }

    public static String getString(int resId, Object... args) {
        return ApplicationLoader.applicationContext.getString(resId, args);
    }

    /**
     * The key names the resource; a failed lookup returns "LOC_ERR:" followed by the key.
     */
    public static String getString(String key, int resId) {
        try {
            return getString(resId);
        } catch (Exception e) {
            return "LOC_ERR:" + key;
        }
    }

    public static String formatString(int resId, Object... args) {
        return getString(resId, args);
    }
}
