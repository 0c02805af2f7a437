package util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version name; empty when the package has none.
 */
public class AppVersionUtil {

    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }
}
