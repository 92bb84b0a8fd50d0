// Stand-in for the Google Maps Android API: a line kept by the map it was added to.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private List<LatLng> points;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
    }

    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    /**
     * Ignored in this stub; the Maps API recolours the line.
     */
    public void setColor(int color) { }

    public void remove() {
        map.remove(this);
    }
}
