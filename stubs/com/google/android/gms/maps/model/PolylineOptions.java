// Stand-in for the Google Maps Android API: what a new line looks like.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng point) { points.add(point); return this; }
    /**
     * Width and colour are ignored here, unlike the Maps API, which keeps them.
     */
    public PolylineOptions width(float width) { return this; }
    public PolylineOptions color(int color) { return this; }
}
