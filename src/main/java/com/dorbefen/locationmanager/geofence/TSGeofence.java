/*
 * Describes a circular region to watch: its center, its radius, which transitions to report, a
 * dwell delay and free-form extras. Instances are made only through Builder, whose build checks
 * the identifier, coordinates and radius and throws the nested Exception when a check fails.
 * GeofenceDAO stores the fields and rebuilds geofences through the same builder.
 */
package com.dorbefen.locationmanager.geofence;

import android.text.TextUtils;

import org.json.JSONObject;

public class TSGeofence {
    public final String identifier;
    public final double latitude;
    public final double longitude;
    public final float radius;
    public final boolean notifyOnEntry;
    public final boolean notifyOnExit;
    public final boolean notifyOnDwell;
    public final int loiteringDelay;
    /**
     * final fixes only the reference; the JSON object's contents can still change.
     */
    public final JSONObject extras;

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public static class Builder {
        private String identifier;
        private double latitude;
        private double longitude;
        private float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        /**
         * Starts as an empty object, so a geofence built without extras still has one for
         * persisting and for events.
         */
        private JSONObject extras = new JSONObject();

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }
        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }
        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }
        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }
        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }
        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }
        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }
        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }
        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        /**
         * throws here refers to the nested TSGeofence.Exception, which shadows java.lang.Exception
         * inside this class.
         */
        public TSGeofence build() throws Exception {
            // Both null and empty identifiers are rejected.
            if (TextUtils.isEmpty(identifier)) {
                throw new Exception("A geofence needs an identifier");
            }
            // Example: latitude 91 or longitude -181 throws, while 90 and -180 are accepted.
            if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                throw new Exception("Invalid coordinate for geofence " + identifier + ": " + latitude + ", " + longitude);
            }
            // Written as a negation so that NaN, for which every comparison is false, is rejected
            // along with zero and negative radii.
            if (!(radius > 0)) {
                throw new Exception("Invalid radius for geofence " + identifier + ": " + radius);
            }
            return new TSGeofence(this);
        }
    }

    /**
     * The superclass is qualified because, inside this class, the simple name Exception refers to
     * this type.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }
}
