/*
 * Checks geofence removal through both the callback results and the stored rows. Two geofences are
 * added, a removal by an identifier that was never added is tried, and then an empty list is
 * passed to removeGeofences.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationTest {
    @Test
    public void removingAnUnknownGeofenceFailsAndAnEmptyListRemovesThemAll() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        // Every call shares this one list and records its outcome in order, so the expected three
        // entries also show that each call reported once.
        final List<String> results = new ArrayList<String>();
        TSCallback callback = new TSCallback() {
            @Override public void onSuccess() { results.add("success"); }
            @Override public void onFailure(String error) { results.add("failure"); }
        };
        bgGeo.addGeofences(Arrays.asList(
                new TSGeofence.Builder().setIdentifier("home").setRadius(100).build(),
                new TSGeofence.Builder().setIdentifier("work").setRadius(100).build()), callback);

        // This call is expected to fail and give the second entry, since "nowhere" was never
        // added.
        bgGeo.removeGeofence("nowhere", callback);
        // An empty list is expected to succeed and to delete every stored geofence, which the two
        // lookups below check.
        bgGeo.removeGeofences(Collections.<String>emptyList(), callback);
        assertEquals(Arrays.asList("success", "failure", "success"), results);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        assertNull(dao.find("home"));
        assertNull(dao.find("work"));
    }
}
