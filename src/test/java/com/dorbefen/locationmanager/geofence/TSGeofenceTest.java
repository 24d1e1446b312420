/*
 * Checks the limits that TSGeofence.Builder.build enforces. Each case starts from one valid
 * builder and breaks a single field.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSGeofenceTest {
    private static TSGeofence.Builder valid() {
        // These are boundary values: -90 and 180 are accepted, so those limits are inclusive, and
        // 1 is a radius above zero. The values 90.5 and -180.5 below fall just outside.
        return new TSGeofence.Builder().setIdentifier("home").setLatitude(-90).setLongitude(180).setRadius(1);
    }

    @Test
    public void buildRefusesAnEmptyIdentifierABadCoordinateAndARadiusNotAboveZero() throws Exception {
        valid().build();
        assertThrows(TSGeofence.Exception.class, () -> valid().setIdentifier("").build());
        assertThrows(TSGeofence.Exception.class, () -> valid().setLatitude(90.5).build());
        assertThrows(TSGeofence.Exception.class, () -> valid().setLongitude(-180.5).build());
        assertThrows(TSGeofence.Exception.class, () -> valid().setRadius(0).build());
    }
}
