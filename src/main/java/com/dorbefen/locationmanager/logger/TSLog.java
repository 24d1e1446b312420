/*
 * All state is static, so the level and the Logger instance are shared by the whole process.
 * Messages logged before DatabaseHelper.getInstance has opened the database reach android.util.Log
 * only. The class also formats message decorations, prunes old records and uploads the table as
 * text on the shared pool.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;

import java.io.IOException;

/**
 * The library's log: each record goes to android.util.Log and, up to the level set by setLogLevel
 * (0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose), to the log table once the database is open.
 */
public class TSLog {
    public static final String TAG = "TSLocationManager";
    public static final Logger logger = new Logger();
    private static final String LINE = "══════════════════════════════════════════════════\n";

    /**
     * The default 5 records every level that Logger writes.
     */
    private static int logLevel = 5;

    public static class Logger {
        public void error(String message) {
            error(message, null);
        }
        public void error(String message, Throwable error) {
            Log.e(TAG, message, error);
            // Android's log receives the message at every level; only record applies the level
            // filter.
            record(1, "ERROR", message);
        }
        public void warn(String message) {
            Log.w(TAG, message);
            record(2, "WARN", message);
        }
        public void info(String message) {
            Log.i(TAG, message);
            record(3, "INFO", message);
        }
        public void debug(String message) {
            debug(message, null);
        }
        public void debug(String message, Throwable error) {
            Log.d(TAG, message, error);
            record(4, "DEBUG", message);
        }
    }

    private static void record(int level, String levelName, String message) {
        SQLiteDatabase db = DatabaseHelper.getOpenDatabase();
        // Example: after setLogLevel(2), error (1) and warn (2) are stored, while info (3) and
        // debug (4) are not. Level 0 stores nothing.
        if (db == null || level > logLevel) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        values.put("level", levelName);
        values.put("message", message);
        db.insert("log", null, values);
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Deletes the records older than the given number of days.
     */
    public static void setMaxHistory(int days) {
        SQLiteDatabase db = DatabaseHelper.getOpenDatabase();
        if (db != null) {
            // Example: 7 days removes records older than now minus 604800000 ms. The long literal
            // avoids int overflow.
            long oldest = System.currentTimeMillis() - days * 86400000L;
            db.delete("log", "timestamp < ?", new String[]{String.valueOf(oldest)});
        }
    }

    public static String header(String title) {
        // The title sits between two rules of box-drawing characters.
        return "\n" + LINE + "║ " + title + "\n" + LINE;
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    /**
     * Posts the records that the query selects, as text, to the url.
     */
    public static void uploadLog(final Context context, final String url, final SQLQuery query, final TSCallback callback) {
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder text = new StringBuilder();
                // getInstance opens the database even when nothing has opened it yet.
                SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
                // Every row is read, in the query's order; the query supplies only the ordering.
                try (Cursor cursor = db.query("log", new String[]{"timestamp", "level", "message"}, null, null, null, null, query.orderBy)) {
                    while (cursor.moveToNext()) {
                        // Each line holds the millisecond timestamp, the level name and the
                        // message, separated by spaces.
                        text.append(cursor.getLong(0)).append(' ').append(cursor.getString(1)).append(' ')
                                .append(cursor.getString(2)).append('\n');
                    }
                }
                try {
                    // Uploaded records stay in the table. The callback runs on the pool thread.
                    BackgroundGeolocation.post(url, "text/plain", text.toString());
                    callback.onSuccess();
                } catch (IOException e) {
                    callback.onFailure(e.getMessage());
                }
            }
        });
    }
}
