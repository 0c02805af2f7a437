package ir.alvitia.android;

import android.app.Application;
import android.content.Context;

/**
 * The Application: keeps the application context for the static helpers.
 */
public class ApplicationLoader extends Application {

    public static volatile Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
    }
}
