/*
 * Looks up app settings, and a JVM system property takes precedence over the properties file in
 * the assets. The flavor checks compare the "flavor" setting against fixed strings, so a missing
 * or unknown flavor makes all three return false. The file is loaded lazily and cached in a static
 * field.
 */
package ir.alvitia.android.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import ir.alvitia.android.ApplicationLoader;
import logging.AppLog;

/**
 * Which app this is (customer, seller or visitor), from the setting "flavor".
 */
public class FlavorHelper {

    private static Properties settings;

    public static boolean isCustomer() {
        return "customer".equals(getSetting("flavor"));
    }

    public static boolean isSeller() {
        return "seller".equals(getSetting("flavor"));
    }

    public static boolean isVisitor() {
        return "visitor".equals(getSetting("flavor"));
    }

    // A Java system property of the same name overrides the value in assets/settings.properties.
    public static String getSetting(String name) {
        String value = System.getProperty(name);
        if (value != null) {
            return value;
        }
        return loadSettings().getProperty(name);
    }

    /**
     * This is synchronized so that first calls racing each other do not interleave. The cache is
     * only set after a successful load, so after an IOException an empty Properties is returned
     * and the next call tries the file again.
     */
    private static synchronized Properties loadSettings() {
        if (settings != null) {
            return settings;
        }
        Properties properties = new Properties();
        // ApplicationLoader.applicationContext must already be set by the first lookup that no
        // system property answers.
        try (InputStream in = ApplicationLoader.applicationContext.getAssets().open("settings.properties")) {
            properties.load(in);
            settings = properties;
        } catch (IOException e) {
            AppLog.logException(e);
        }
        return properties;
    }
}
