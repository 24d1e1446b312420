/*
 * Gives one location answer on demand. start turns tracking on in TSConfig, checks the
 * fine-location permission, and reads the GPS provider's last known fix. It then hands the
 * callback either a TSLocation tagged with the last activity or an error code. changeTrackingMode
 * logs the mode and then takes the same path through start.
 */
package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

public class TrackingService {
    /**
     * These are the codes passed to onError. LOCATION_UNKNOWN means the provider has no cached
     * fix, and PERMISSION_DENIED means fine location is not granted.
     */
    public static final int LOCATION_UNKNOWN = 0;
    public static final int PERMISSION_DENIED = 1;

    /**
     * Enables tracking and answers with the last known location.
     */
    public static void start(Context context, TSLocationCallback callback) {
        // The enabled flag is stored before any check, so it stays set when one of the errors
        // below is reported.
        TSConfig.getInstance(context).setEnabled(true);
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onError(PERMISSION_DENIED);
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's cached fix is read and no new fix is requested, so a device with
        // no earlier GPS fix gets null here.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            callback.onError(LOCATION_UNKNOWN);
            return;
        }
        callback.onLocation(new TSLocation(context, location, ActivityRecognitionService.getLastActivity()));
    }

    /**
     * Starts in the tracking mode that the caller has stored.
     */
    public static void changeTrackingMode(Context context, int mode, TSLocationCallback callback) {
        TSLog.logger.info(TSLog.header("Tracking mode: " + mode));
        start(context, callback);
    }
}
