/*
 * Checks that LocationDAO trims to maxRecordsToPersist and drops the oldest record. With a limit
 * of 2 and three persisted locations, the first is gone and the other two come back oldest first.
 */
package com.dorbefen.locationmanager.data.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationDAOTest {
    @Test
    public void persistKeepsTheNewestRecordsUpToMaxRecordsToPersist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject("{\"maxRecordsToPersist\": 2}"));
        LocationDAO dao = LocationDAO.getInstance(context);
        List<String> uuids = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            // Each new TSLocation carries its own uuid in toJson, so the uuids list records the
            // insertion order.
            TSLocation location = new TSLocation(context, new Location("gps"), "still");
            uuids.add(location.toJson().getString("uuid"));
            // persist is expected to return true even for the third record, which pushes the count
            // past the limit.
            assertTrue(dao.persist(location));
        }
        List<LocationModel> stored = dao.all();
        assertEquals(2, stored.size());
        assertEquals(uuids.get(1), stored.get(0).getJson().getString("uuid"));
        assertEquals(uuids.get(2), stored.get(1).getJson().getString("uuid"));
    }
}
