/*
 * Reads the versionName of this app's own package, giving an empty string when the package manager
 * cannot find it; getAppVersion returns the same value.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version name.
 */
public class AppVersionUtil {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }
}
