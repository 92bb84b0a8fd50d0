// Stand-in for Google Play services' fused location: how often a requester wants locations.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 60000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Priority is ignored; locations always come from GPS.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
