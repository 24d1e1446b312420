/*
 * Pairs a geofence with the location at which one of its transitions fired, and stamps that
 * transition onto the location.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

public class GeofenceEvent {
    private final TSGeofence geofence;
    private final TSLocation location;

    /**
     * Sets the geofence's identifier, the transition's action and the geofence's extras on the location.
     */
    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.geofence = geofence;
        this.location = location;
        String action;
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = "ENTER";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = "EXIT";
                break;
            // Any transition other than enter or exit is reported as DWELL.
            default:
                action = "DWELL";
        }
        // Changes the passed location in place. The added geofence key then makes
        // TSConfig.shouldPersist count it as a geofence record.
        location.setGeofence(geofence.identifier, action, geofence.extras);
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public TSLocation getLocation() {
        return location;
    }
}
