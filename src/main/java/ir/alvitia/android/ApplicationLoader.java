package ir.alvitia.android;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;

import ir.alvitia.android.activity.MainActivity;

/**
 * The Application: keeps the application context for the static helpers.
 */
public class ApplicationLoader extends Application {

    /**
     * Null until onCreate runs. volatile makes the assignment visible to background threads.
     */
    public static volatile Context applicationContext;
    /**
     * The running MainActivity, set by the activity itself; null before the first one is created.
     */
    public static volatile MainActivity currentActivity;

    /**
     * One Gson is shared by all callers; Gson instances can be used from several threads.
     */
    private static final Gson gson = new Gson();

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context outlives every activity, so holding it statically does not keep
        // an activity alive.
        applicationContext = getApplicationContext();
    }

    public static Gson getGson() {
        return gson;
    }
}
