/*
 * Drives the library once end to end under Robolectric and prints each result. It subscribes to
 * location and geofence events, adds two geofences, and fires an ENTER for one known and one
 * unknown geofence while a background task is held. It then lists the stored locations, queues
 * commands until tracking is off, and asks for the licence state.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceHandler;
import com.dorbefen.locationmanager.licensing.LicenseValidator;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

import java.time.Duration;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's start: does a host's part under Robolectric and prints what came back.
 * Run by the README's example command, not by the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registering this object subscribes onLocation and onGeofence, and it is unregistered at
        // the end so the default bus keeps no reference to it.
        EventBus.getDefault().register(this);

        BackgroundGeolocation.getInstance(context).addGeofences(Arrays.asList(
                new TSGeofence.Builder().setIdentifier("home").setLatitude(52.52).setLongitude(13.40).setRadius(200).setNotifyOnEntry(true).build(),
                new TSGeofence.Builder().setIdentifier("work").setLatitude(52.50).setLongitude(13.37).setRadius(150).setNotifyOnExit(true).build()),
                new TSCallback() {
                    @Override public void onSuccess() { System.out.println("addGeofences: success"); }
                    @Override public void onFailure(String error) { System.out.println("addGeofences: " + error); }
                });

        // This id is passed to the handler below, which releases the task's wake lock when its
        // posted work runs.
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        System.out.println("background task: " + taskId);

        Location location = new Location("gps");
        location.setLatitude(52.52);
        location.setLongitude(13.40);
        location.setTime(System.currentTimeMillis());
        // Geofence has one abstract method, so each lambda only supplies a request id, and
        // "nowhere" matches no added geofence.
        Geofence home = () -> "home";
        Geofence unknown = () -> "nowhere";
        // The constructor does the handling, and no method is called on the new object.
        new GeofenceHandler(context, new GeofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER, Arrays.asList(home, unknown), location), taskId);
        // Idling the main looper for two seconds runs the work the handler posted there, including
        // the task release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        for (LocationModel stored : LocationDAO.getInstance(context).all()) {
            System.out.println("stored location " + stored.getId() + ": " + stored.getJson());
        }

        TSConfig config = TSConfig.getInstance(context);
        config.setEnabled(true);
        // The batch holds an empty-named command and an unknown one. The loop below waits up to 50
        // × 100 ms, five seconds, for the queue to turn the enabled flag off.
        CommandTask.enqueue(context, new JSONArray("[[\"\"], [\"unknown\"]]"));
        for (int i = 0; i < 50 && config.getEnabled(); i++) {
            Thread.sleep(100);
        }
        System.out.println("enabled after stop: " + config.getEnabled());

        System.out.println("licensed: " + LicenseValidator.isLicensed(context));
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onLocation(TSLocation location) {
        System.out.println("location event: " + location);
    }

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        System.out.println("geofence event: " + event.getLocation());
    }
}
