/*
 * Stores TSGeofence objects in the geofences table, one row per identifier, and rebuilds them from
 * rows. Each getInstance call wraps the shared writable database, and a DAO holds no other state.
 * Rebuilding goes through TSGeofence.Builder, so a stored row is validated again when it is read.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceDAO {
    private final SQLiteDatabase db;

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(DatabaseHelper.getInstance(context).getWritableDatabase());
    }

    private GeofenceDAO(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Stores the geofence, in place of one with the same identifier.
     */
    public void persist(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.identifier);
        values.put("latitude", geofence.latitude);
        values.put("longitude", geofence.longitude);
        values.put("radius", geofence.radius);
        // Booleans are stored as 1 or 0, and find turns them back with != 0.
        values.put("notifyOnEntry", geofence.notifyOnEntry);
        values.put("notifyOnExit", geofence.notifyOnExit);
        values.put("notifyOnDwell", geofence.notifyOnDwell);
        values.put("loiteringDelay", geofence.loiteringDelay);
        // The extras are stored as JSON text and parsed back in find.
        values.put("extras", geofence.extras.toString());
        // identifier is the primary key, so a conflict deletes the old row and inserts this one.
        db.insertWithOnConflict("geofences", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public TSGeofence find(String identifier) {
        // Null columns select every column in table order, which the indexes below rely on.
        try (Cursor cursor = db.query("geofences", null, "identifier = ?", new String[]{identifier}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new TSGeofence.Builder()
                    .setIdentifier(cursor.getString(0))
                    .setLatitude(cursor.getDouble(1))
                    .setLongitude(cursor.getDouble(2))
                    .setRadius(cursor.getFloat(3))
                    .setNotifyOnEntry(cursor.getInt(4) != 0)
                    .setNotifyOnExit(cursor.getInt(5) != 0)
                    .setNotifyOnDwell(cursor.getInt(6) != 0)
                    .setLoiteringDelay(cursor.getInt(7))
                    .setExtras(new JSONObject(cursor.getString(8)))
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            // Unparsable extras text and a row that fails the builder's checks both end here: the
            // error is logged and the result reads as not found.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return null;
        }
    }

    /**
     * @return true when there was such a geofence.
     */
    public boolean destroy(String identifier) {
        return db.delete("geofences", "identifier = ?", new String[]{identifier}) > 0;
    }

    public void destroyAll() {
        db.delete("geofences", null, null);
    }
}
