/*
 * Opens the SQLite database shared by GeofenceDAO, LocationDAO and TSLog, as one instance per
 * application context. getInstance opens or reuses the database. getOpenDatabase returns it only
 * after getInstance has run, which lets TSLog skip table writes until then.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's database: its geofences, its locations and its log.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    private final Context context;

    public static synchronized DatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DatabaseHelper(app);
        }
        return instance;
    }

    /**
     * The database once the library has opened it, else null.
     */
    public static synchronized SQLiteDatabase getOpenDatabase() {
        return (instance != null) ? instance.getWritableDatabase() : null;
    }

    private DatabaseHelper(Context context) {
        super(context, "tslocationmanager.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns are in the order GeofenceDAO.find reads them by index, so a new column must
        // go at the end, or find must change to match.
        db.execSQL("CREATE TABLE geofences (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL, "
                + "notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER, loiteringDelay INTEGER, extras TEXT)");
        // created holds milliseconds since the epoch, and LocationDAO's age pruning compares
        // against it.
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, json TEXT)");
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
