package ir.alvitia.android.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import ir.Utilities;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.model.EmployeeObject;
import ir.alvitia.android.model.EmployeeStoreObject;
import ir.alvitia.android.model.UserObject;

/**
 * The app's stored settings and session values. Objects are kept as Gson JSON strings.
 */
public class AppPreferences {

    public enum Key {
        auth1,
        lastEnteredPersonalId,
        lastEnteredPhone,
        lastFireBaseTokenRegistered,
        lastLocation,
        lastVersion
    }

    private static final String PREFERENCES_NAME = "app_preferences";
    private static final String EMPLOYEE = "employee";
    private static final String USER = "user";
    private static final String VISITOR = "visitor";
    private static final String SELECTED_STORE = "selectedStore";

    private static volatile AppPreferences instance;

    /**
     * Double-checked locking: the volatile field publishes the finished instance, and the local
     * copy saves a second volatile read.
     */
    public static AppPreferences getInstance() {
        AppPreferences localInstance = instance;
        if (localInstance == null) {
            synchronized (AppPreferences.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AppPreferences();
                }
            }
        }
        return localInstance;
    }

    // A hash of the device's identity, sent when the device is registered.
    public static String getDeviceHash(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The hash stays the same only while ANDROID_ID, manufacturer and model stay the same.
        return Utilities.md5(androidId + Build.MANUFACTURER + Build.MODEL);
    }

    /**
     * Looked up on every call, so the application context must be set before any access.
     */
    private SharedPreferences getPreferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // An unset key reads as an empty string.
    public String getString(Key key) {
        return getString(key, "");
    }

    public String getString(Key key, String defaultValue) {
        // Stored under the enum constant's name, so renaming a constant loses its saved value.
        return getPreferences().getString(key.name(), defaultValue);
    }

    public void putString(Key key, String value) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        getPreferences().edit().putString(key.name(), value).apply();
    }

    public void clear() {
        // Removes everything in this file, including the saved objects, not only the Key values.
        getPreferences().edit().clear().apply();
    }

    // The seller's current store, as saved by setSelectedStore; null when none is selected.
    public EmployeeStoreObject getEmployeeStore() {
        // A null default tells an unset store apart from a stored one.
        String json = getPreferences().getString(SELECTED_STORE, null);
        if (json == null) {
            return null;
        }
        return ApplicationLoader.getGson().fromJson(json, EmployeeStoreObject.class);
    }

    public void setSelectedStore(EmployeeStoreObject store) {
        putObject(SELECTED_STORE, store);
    }

    public void setEmployee(EmployeeObject employee) {
        putObject(EMPLOYEE, employee);
    }

    public void setUser(UserObject user) {
        putObject(USER, user);
    }

    public void setVisitor(EmployeeObject visitor) {
        putObject(VISITOR, visitor);
    }

    private void putObject(String name, Object value) {
        // Gson writes a null value as the text null, which reads back as null.
        getPreferences().edit().putString(name, ApplicationLoader.getGson().toJson(value)).apply();
    }
}
