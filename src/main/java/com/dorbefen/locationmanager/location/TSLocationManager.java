/*
 * Reports whether device location and the GPS and network providers are enabled, as a JSON object
 * with the keys enabled, gps and network.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TSLocationManager {
    private final LocationManager locationManager;

    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context);
    }

    private TSLocationManager(Context context) {
        // Each instance fetches the system service, and nothing else is kept.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Whether location, GPS and network are enabled.
     */
    public JSONObject getCurrentLocationProvider() {
        JSONObject provider = new JSONObject();
        try {
            provider.put("enabled", locationManager.isLocationEnabled());
            provider.put("gps", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            provider.put("network", locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (JSONException e) {
            // On a failed put, the object keeps whichever keys were set before it.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return provider;
    }
}
