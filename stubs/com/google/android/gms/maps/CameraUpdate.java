// Stand-in for the Google Maps Android API: a camera move, applied to the map's current camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(GoogleMap map, CameraPosition current);
}
