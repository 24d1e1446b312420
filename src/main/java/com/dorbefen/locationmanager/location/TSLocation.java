/*
 * Converts an Android Location into the JSON record that the library stores and uploads. The
 * constructor copies the coordinates and Bundle extras and adds a random uuid, plus the moving
 * flag and odometer read from TSConfig at that moment. setGeofence can later add a geofence
 * object. The JSON is created once and changed in place, so toJson and toString reflect every
 * later change.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TSLocation {
    private final JSONObject json = new JSONObject();

    public TSLocation(Context context, Location location, String activity) {
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, String activity, JSONObject provider) {
        // Config values are read once here, so later config changes do not alter an existing
        // location.
        TSConfig config = TSConfig.getInstance(context);
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            // The platform's bearing is stored under the key heading.
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());

            JSONObject extras = new JSONObject();
            Bundle bundle = location.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    // wrap turns bundle values into JSON-compatible ones, such as arrays and
                    // collections into JSONArray.
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                }
            }
            // A new uuid is drawn each time, so two TSLocation objects built from the same
            // Location still differ.
            json.put("uuid", UUID.randomUUID().toString());
            json.put("timestamp", location.getTime());
            json.put("coords", coords);
            json.put("is_moving", config.getIsMoving());
            json.put("odometer", config.getOdometer());
            json.put("activity", activity);
            json.put("extras", extras);
            if (provider != null) {
                json.put("provider", provider);
            }
        } catch (JSONException e) {
            // A failure leaves json partly filled, and keys put before the failure stay.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    /**
     * Marks this location as the one of a geofence event.
     */
    public void setGeofence(String identifier, String action, JSONObject extras) {
        try {
            JSONObject geofence = new JSONObject();
            geofence.put("identifier", identifier);
            geofence.put("action", action);
            geofence.put("extras", extras);
            // Replaces any earlier geofence key.
            json.put("geofence", geofence);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    public JSONObject toJson() {
        // Returns the live object, not a copy.
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
