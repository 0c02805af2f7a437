package utils;

import ir.alvitia.android.ApplicationLoader;

/**
 * Reads the app's string resources through the application context.
 */
public class StringResources {

    public static String getString(int resId) {
        return ApplicationLoader.applicationContext.getString(resId);
    }

    /**
     * A call with only an id resolves to the overload above, not this one.
     */
    public static String getString(int resId, Object... args) {
        // The string is formatted with the arguments, so a literal percent sign in it must be
        // written %%.
        return ApplicationLoader.applicationContext.getString(resId, args);
    }

    /**
     * The key names the resource; the id alone is looked up.
     */
    public static String getString(String key, int resId) {
        return getString(resId);
    }

    public static String formatString(int resId, Object... args) {
        return getString(resId, args);
    }
}
