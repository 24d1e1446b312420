/*
 * Stand-in for Google Play services' Geofence, which no registry here serves:
 * only the members that the library calls.
 */
package com.google.android.gms.location;

/**
 * Only getRequestId, unlike Play services.
 */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();
}
