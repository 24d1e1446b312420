/*
 * Keeps locations in the locations table as JSON text with their creation time, and prunes the
 * table by the config's age and count limits on each insert. all returns the rows with their ids,
 * and destroy deletes by those ids, which is how sync removes only what it uploaded.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationDAO {
    private final Context context;
    private final SQLiteDatabase db;

    public static LocationDAO getInstance(Context context) {
        return new LocationDAO(context);
    }

    private LocationDAO(Context context) {
        this.context = context;
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Stores the location, then drops the records beyond maxRecordsToPersist and older than maxDaysToPersist days.
     * @return true when stored.
     */
    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("created", System.currentTimeMillis());
        values.put("json", location.toString());
        // insert returns -1 on failure, and then no pruning is done.
        if (db.insert("locations", null, values) == -1) {
            return false;
        }
        TSConfig config = TSConfig.getInstance(context);
        int maxDays = config.getMaxDaysToPersist();
        if (maxDays > 0) {
            // Example: maxDays 2 deletes rows created before now minus 172800000 ms. The long
            // literal keeps the product from overflowing int.
            db.execSQL("DELETE FROM locations WHERE created < ?", new Object[]{System.currentTimeMillis() - maxDays * 86400000L});
        }
        int maxRecords = config.getMaxRecordsToPersist();
        if (maxRecords >= 0) {
            // Keeps the maxRecords highest ids, which are the newest rows. A value of 0 deletes
            // every row, including the one just inserted, though true is still returned; -1 skips
            // this step.
            db.execSQL("DELETE FROM locations WHERE id NOT IN (SELECT id FROM locations ORDER BY id DESC LIMIT ?)", new Object[]{maxRecords});
        }
        return true;
    }

    /**
     * Every stored location, oldest first.
     */
    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<LocationModel>();
        try (Cursor cursor = db.query("locations", new String[]{"id", "json"}, null, null, null, null, "id ASC")) {
            // A row with unparsable JSON ends the loop. The rows read before it are returned, and
            // later rows are not.
            while (cursor.moveToNext()) {
                locations.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return locations;
    }

    public void destroy(List<LocationModel> locations) {
        for (LocationModel location : locations) {
            // One delete runs per id, and an id that is already gone deletes nothing.
            db.delete("locations", "id = ?", new String[]{String.valueOf(location.getId())});
        }
    }
}
