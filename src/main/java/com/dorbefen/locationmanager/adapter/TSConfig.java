/*
 * Holds the library's settings as one JSON object mirrored in SharedPreferences, loaded once per
 * application context. Every setter goes through set into updateWithJSONObject, which merges the
 * keys into the in-memory object and writes the whole object back. Getters read the in-memory
 * object and fall back to fixed defaults. shouldPersist combines persistMode with
 * maxRecordsToPersist to decide whether a location is stored.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings: one JSON object kept in SharedPreferences.
 */
public class TSConfig {
    private static final String KEY = "config";
    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences preferences;
    private JSONObject values;

    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new instance, reloaded from preferences, is built whenever a different application
        // context arrives.
        if (instance == null || instance.context != app) {
            instance = new TSConfig(app);
        }
        return instance;
    }

    private TSConfig(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(TSConfig.class.getName(), Context.MODE_PRIVATE);
        try {
            // A missing key gives an empty object. Unparsable text is logged and also replaced by
            // an empty object, which the next write then overwrites.
            values = new JSONObject(preferences.getString(KEY, "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            values = new JSONObject();
        }
    }

    /**
     * Stores each key that the object holds.
     */
    public synchronized void updateWithJSONObject(JSONObject config) {
        try {
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys are merged, not replaced wholesale, so keys absent from config keep their
                // current values.
                values.put(key, config.get(key));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        // This runs even after an exception, so keys merged before the failure are still saved.
        // apply writes in the background.
        preferences.edit().putString(KEY, values.toString()).apply();
    }

    private void set(String key, Object value) {
        try {
            updateWithJSONObject(new JSONObject().put(key, value));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    public boolean getEnabled() {
        return values.optBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    public boolean getIsMoving() {
        return values.optBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    /**
     * 1 tracks locations, 0 geofences only.
     */
    public int getTrackingMode() {
        return values.optInt("trackingMode", 1);
    }

    public void setTrackingMode(int trackingMode) {
        set("trackingMode", trackingMode);
    }

    public float getOdometer() {
        // The value is stored as a JSON number and narrowed to float; it is 0 when unset.
        return (float) values.optDouble("odometer", 0);
    }

    /**
     * -1: no limit.
     */
    public int getMaxRecordsToPersist() {
        return values.optInt("maxRecordsToPersist", -1);
    }

    public int getMaxDaysToPersist() {
        // The default is 1 day. LocationDAO prunes by age only when this is above 0.
        return values.optInt("maxDaysToPersist", 1);
    }

    public boolean getPersist() {
        return values.optBoolean("persist", true);
    }

    public boolean getAutoSync() {
        return values.optBoolean("autoSync", false);
    }

    public String getUrl() {
        return values.optString("url", "");
    }

    public JSONObject getParams() {
        JSONObject params = values.optJSONObject("params");
        // Returns the object held inside the config, not a copy, so a caller that changes it
        // changes the config in memory.
        return (params != null) ? params : new JSONObject();
    }

    /**
     * By persistMode: "all", "location", "geofence" or "none". A location that carries a geofence counts as a geofence.
     * Nothing is persisted when maxRecordsToPersist is 0.
     */
    public boolean shouldPersist(TSLocation location) {
        String persistMode = values.optString("persistMode", "all");
        // Checks for the key that TSLocation.setGeofence adds. Example: persistMode "location"
        // with a geofence event gives kind "geofence", so the result is false.
        String kind = location.toJson().has("geofence") ? "geofence" : "location";
        return getMaxRecordsToPersist() != 0 && (persistMode.equals("all") || persistMode.equals(kind));
    }

    /**
     * The value is stored under "plugin." plus the plugin name, with the event as the value, so
     * each plugin has one event and a later call replaces it.
     */
    public void setPluginForEvent(int event, String plugin) {
        set("plugin." + plugin, event);
    }

    /**
     * @return the event that the plugin is recorded for, 0 when none.
     */
    public int getPluginForEvent(String plugin) {
        return values.optInt("plugin." + plugin, 0);
    }
}
