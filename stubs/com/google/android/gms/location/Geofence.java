// Stands in for Google Play services' com.google.android.gms.location.Geofence and its Builder (Play services can't
// run here): a circular region with an id, the transitions it reports and how long it lives.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude, longitude;
        private float radius;
        private long expirationDuration;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        /**
         * Nothing is checked here, so a missing request id, transition type, region or expiration
         * still gives a geofence; with no expiration set, it lapses at the first check after its
         * build time. Play services' build throws IllegalArgumentException in those cases.
         */
        public Geofence build() {
            return new CircularGeofence(requestId, transitionTypes, latitude, longitude, radius,
                    expirationDuration == NEVER_EXPIRE ? NEVER_EXPIRE : System.currentTimeMillis() + expirationDuration);
        }
    }

    /** The built region; the location stand-in decides enter and exit from it. */
    final class CircularGeofence implements Geofence {
        public final String requestId;
        public final int transitionTypes;
        public final double latitude, longitude;
        public final float radius;
        public final long expirationTime;

        CircularGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius,
                         long expirationTime) {
            this.requestId = requestId;
            this.transitionTypes = transitionTypes;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.expirationTime = expirationTime;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }

        @Override
        public String toString() {
            return "Geofence[" + requestId + " transitions:" + transitionTypes + " " + latitude + ", " + longitude
                    + " " + radius + "m]";
        }
    }
}
