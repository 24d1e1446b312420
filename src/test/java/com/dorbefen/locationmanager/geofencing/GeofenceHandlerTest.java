/*
 * Exercises GeofenceHandler with one ENTER event. Each test configures TSConfig, stores the
 * geofence "home" and holds a background task, then gives the handler that task with "home" and an
 * unknown id. It checks what the EventBus delivered, what LocationDAO stored, whether the wake
 * lock was released, and what an auto sync uploaded.
 */
package com.dorbefen.locationmanager.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.HttpReceiver;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The two subscriber methods fill this in delivery order, and JUnit makes a new instance per
     * test, so it starts empty.
     */
    private final List<Object> events = new ArrayList<Object>();

    @Subscribe
    public void onLocation(TSLocation location) {
        events.add(location);
    }

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        events.add(event);
    }

    /**
     * Kept apart from the test class so that a test can register for PersistEvent alone.
     */
    public static class PersistSubscriber {
        private final List<PersistEvent> events = new ArrayList<PersistEvent>();

        @Subscribe
        public void onPersist(PersistEvent event) {
            events.add(event);
        }
    }

    /** Hands the handler an ENTER event for the stored geofence "home" and an unknown one; returns how many locations are stored. */
    private int enter(JSONObject config) throws Exception {
        TSConfig.getInstance(context).updateWithJSONObject(config);
        BackgroundGeolocation.getInstance(context).addGeofence(new TSGeofence.Builder()
                .setIdentifier("home").setLatitude(52.5).setLongitude(13.4).setRadius(100).build());
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        List<Geofence> geofences = Arrays.asList(() -> "home", () -> "unknown");
        // The constructor does all the handling, and the stored count is read as soon as it
        // returns.
        new GeofenceHandler(context, new GeofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER, geofences, new Location("gps")), taskId);
        return LocationDAO.getInstance(context).all().size();
    }

    @Test
    public void enterPostsTheLocationAndOneGeofenceEventStoresItAndReleasesTheTask() throws Exception {
        EventBus.getDefault().register(this);
        try {
            assertEquals(1, enter(new JSONObject()));
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // Two events arrive, the location first and then one geofence event, because "unknown"
        // produces none.
        assertEquals(2, events.size());
        assertTrue(events.get(0) instanceof TSLocation);
        JSONObject geofence = ((GeofenceEvent) events.get(1)).getLocation().toJson().getJSONObject("geofence");
        assertEquals("home", geofence.getString("identifier"));
        assertEquals("ENTER", geofence.getString("action"));

        // The latest wake lock is the one taken in enter. It is still held after the handler
        // returns and is released only once the main looper has run for a second.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void noRecordsToPersistOrPersistModeNoneStoresNothingButTheEventIsPosted() throws Exception {
        EventBus.getDefault().register(this);
        try {
            // With maxRecordsToPersist 0 nothing is stored, yet the geofence event is still the
            // second one posted.
            assertEquals(0, enter(new JSONObject("{\"maxRecordsToPersist\": 0}")));
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertTrue(events.get(1) instanceof GeofenceEvent);
        // This call comes after unregistering, so only the count is checked: -1 together with
        // persistMode none also stores nothing.
        assertEquals(0, enter(new JSONObject("{\"maxRecordsToPersist\": -1, \"persistMode\": \"none\"}")));
    }

    @Test
    public void aPersistSubscriberIsRefusedWithoutAKey() throws Exception {
        PersistSubscriber subscriber = new PersistSubscriber();
        EventBus.getDefault().register(subscriber);
        try {
            // The first test stores one record under the default config. Here a registered
            // PersistEvent subscriber with no licence key leaves zero stored and no event
            // delivered.
            assertEquals(0, enter(new JSONObject()));
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        assertTrue(subscriber.events.isEmpty());
    }

    @Test
    public void autoSyncPostsTheStoredLocationAndDeletesIt() throws Exception {
        try (HttpReceiver receiver = new HttpReceiver(200)) {
            // The uploaded body carries the params at top level and a location array whose first
            // element holds the geofence. poll gives up after five seconds.
            enter(new JSONObject().put("autoSync", true).put("url", receiver.url).put("params", new JSONObject("{\"device\": \"x\"}")));
            JSONObject body = new JSONObject(receiver.bodies.poll(5, TimeUnit.SECONDS));
            assertEquals("x", body.getString("device"));
            assertEquals("home", body.getJSONArray("location").getJSONObject(0).getJSONObject("geofence").getString("identifier"));
            // Deletion after the 200 answer is not immediate, so the count is polled for up to
            // five seconds.
            for (int i = 0; i < 100 && !LocationDAO.getInstance(context).all().isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        }
    }
}
