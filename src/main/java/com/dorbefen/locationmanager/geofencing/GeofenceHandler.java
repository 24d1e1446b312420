/*
 * Handles one Play Services geofencing event, doing all of its work from the constructor. It plays
 * a debug sound chosen by the transition type, logs the ids of the triggering geofences, adds
 * odometer, battery and motion extras to the triggering location, and posts that location on the
 * default EventBus. It then looks up each triggering geofence in GeofenceDAO, persists its
 * location and posts a GeofenceEvent. Each outcome of each geofence ends by scheduling the
 * background task named by taskId to stop after one second.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceHandler {
    public static String logTag = Application.decodeString("");

    /**
     * Identifies the background task that stopTaskDelayed stops once the event has been handled.
     */
    private int taskId;
    private Context context;

    public GeofenceHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;

        // Processing runs synchronously inside the constructor, so callers only need to construct
        // the handler.
        onGeofenceEvent(event);
    }

    private void stopTaskDelayed(long delay) {
        // The Runnable goes to a main-looper Handler, so the stop runs on the main thread after
        // delay milliseconds, whatever thread schedules it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logTag + Application.decodeString(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Adds odometer and battery information to the location's extras.
     */
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        // Creates a new Bundle when the location carries none, so the extras set at the end are
        // never null.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decodeString(""),
                Application.decodeString(""));

        float odometer = config.getOdometer();
        extras.putFloat(Application.decodeString(""), odometer);

        // Registering a null receiver registers nothing and returns the current sticky broadcast
        // that matches the filter, or null when there is none.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Application.decodeString("")));
        if (batteryIntent != null) {
            // The level is divided by the scale as floats, so a level of 45 on a scale of 100
            // gives 0.45.
            float batteryLevel = batteryIntent.getIntExtra(Application.decodeString(""), -1) / (float) batteryIntent.getIntExtra(Application.decodeString(""), -1);
            extras.putFloat(Application.decodeString(""), batteryLevel);

            // are we charging / charged?
            int status = batteryIntent.getIntExtra(Application.decodeString(""), -1);
            // Both charging and full count as charging.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(Application.decodeString(""), isCharging);
        }
        location.setExtras(extras);

    }

    private void onGeofenceEvent(GeofencingEvent event) {
        String action = Application.decodeString("");
        String soundId = "";
        // For a transition other than these three, action keeps its initial value and soundId
        // stays empty.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                soundId = Application.decodeString("");
                action = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                soundId = Application.decodeString("");
                action = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                soundId = Application.decodeString("");
                action = Application.decodeString("");
                break;
        }
        TSMediaPlayer.getInstance().debug(context, soundId);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.decodeString("") + action));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.decodeString(""));
        TSLog.logger.info(sb.toString());

        Location location = event.getTriggeringLocation();
        addLocationExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);

        TSLocationManager adapter = TSLocationManager.getInstance(context);

        // Set additional information about the location.
        Bundle extras = location.getExtras();
        // extras is non-null here because addLocationExtras always stores a bundle on the
        // location.
        boolean isMoving = config.getIsMoving();
        extras.putBoolean(Application.decodeString(""), isMoving);
        float odometer = config.getOdometer();
        extras.putFloat(Application.decodeString(""), odometer);

        //
        // Always post the triggering location.
        //
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), adapter.getCurrentLocationProvider()));

        //
        // Now send the Geofence transition event.
        //
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // A request id with no stored geofence is logged as an error and skipped, and it still
            // schedules the task stop.
            TSGeofence tsGeofence = dao.find(geofence.getRequestId());
            if (tsGeofence == null) {
                TSLog.logger.error(Application.decodeString("") + geofence.getRequestId());
                stopTaskDelayed(1000);
                continue;
            }
            // Unlike the location posted above, this TSLocation is built without the current
            // location provider.
            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
            GeofenceEvent gEvent = new GeofenceEvent(event, tsGeofence, tsLocation);
            // The location is persisted before the event is posted, and each persist call
            // schedules its own task stop.
            persistLocation(gEvent.getLocation());
            EventBus.getDefault().post(gEvent);
        }
    }

    /**
     * Persists the location, or hands it to a PersistEvent subscriber, then stops the background task.
     */
    private void persistLocation(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        // When the config declines to persist this location, the method only schedules the stop.
        if (!config.shouldPersist(location)) {
            stopTaskDelayed(1000);
            return;
        }

        // With a PersistEvent subscriber present, the subscriber takes the location instead of the
        // local database, and control falls through to the stop at the end.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (a.a().a(context)) {
                EventBus.getDefault().post(new PersistEvent(context, location, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decodeString("")));
            }
        } else {
            // With no subscriber, a max-days value of zero or persistence switched off skips
            // storage.
            if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
                stopTaskDelayed(1000);
                return;
            }
            // Save the location to DB as per normal
            if (LocationDAO.getInstance(context).persist(location)) {
                // With auto-sync on, the stop moves into the sync callbacks, so success and
                // failure each stop the task once after one second.
                if (config.getAutoSync()) {
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            stopTaskDelayed(1000);
                        }

                        @Override
                        public void onFailure(String error) {
                            stopTaskDelayed(1000);
                        }
                    });
                    // Returning here prevents the final stop from being scheduled a second time
                    // while the sync is still running.
                    return;
                }
            } else {
                // A failed database write is logged with the location and still reaches the final
                // stop.
                TSLog.logger.error(TSLog.error(Application.decodeString("") + location));
            }
        }

        stopTaskDelayed(1000);
    }
}
