package com.jalvenex.gamelibrary.connection.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A latitude/longitude pair as sent to and from the server; the LatLng is computed, not stored.
 */
public class MapObjectLocation {
    private double latitude;
    private double longitude;

    public MapObjectLocation() {
    }

    public MapObjectLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Builds a new LatLng on every call, so changing it does not reach this object.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
