package ir.alvitia.android.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.model.ApiCacheObject;

/**
 * Local cache of server answers, keyed by method, request body and app version. The caller
 * decides whether an entry is still fresh.
 */
public class CacheDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "api_cache.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "api_cache";

    private static volatile CacheDatabaseHelper instance;

    private final Context context;

    // A new helper is made when the application context changes.
    public static CacheDatabaseHelper getInstance() {
        CacheDatabaseHelper localInstance = instance;
        if (localInstance == null || localInstance.context != ApplicationLoader.applicationContext) {
            synchronized (CacheDatabaseHelper.class) {
                localInstance = instance;
                if (localInstance == null || localInstance.context != ApplicationLoader.applicationContext) {
                    instance = localInstance = new CacheDatabaseHelper(ApplicationLoader.applicationContext);
                }
            }
        }
        return localInstance;
    }

    private CacheDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per method, body and version, so answers cached under one app version are never
        // read by another.
        db.execSQL("CREATE TABLE " + TABLE + " (method TEXT NOT NULL, body TEXT NOT NULL, app_version TEXT NOT NULL, "
                + "output TEXT, expired_time INTEGER NOT NULL, PRIMARY KEY (method, body, app_version))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every cached answer and starts with an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    // Returns the stored answer, expired or not, or null.
    public ApiCacheObject getCache(String method, String body, String appVersion) {
        // Bound arguments, so method and body text need no escaping.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"output", "expired_time"},
                "method = ? AND body = ? AND app_version = ?", new String[]{method, body, appVersion},
                null, null, null);
        try {
            // The key is unique, so at most one row can match.
            if (cursor.moveToFirst()) {
                return new ApiCacheObject(method, body, appVersion, cursor.getString(0), cursor.getLong(1));
            }
            return null;
        } finally {
            // Closed in finally, so the cursor is released on both return paths.
            cursor.close();
        }
    }

    public void saveCache(ApiCacheObject item) {
        ContentValues values = new ContentValues();
        values.put("method", item.method);
        values.put("body", item.body);
        values.put("app_version", item.appVersion);
        values.put("output", item.output);
        values.put("expired_time", item.expiredTime);
        // Saving an existing key replaces its output and expiry instead of failing.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void clearCache() {
        // Deletes all rows and keeps the table.
        getWritableDatabase().delete(TABLE, null, null);
    }
}
