// Stand-in for the Google Maps Android API: the map's controls and gestures (it draws and moves by
// none of them).
package com.google.android.gms.maps;

public final class UiSettings {
    public void setCompassEnabled(boolean enabled) { }
    public void setMyLocationButtonEnabled(boolean enabled) { }
    public void setZoomControlsEnabled(boolean enabled) { }
    public void setRotateGesturesEnabled(boolean enabled) { }
    public void setScrollGesturesEnabled(boolean enabled) { }
    public void setTiltGesturesEnabled(boolean enabled) { }
    public void setZoomGesturesEnabled(boolean enabled) { }
    public void setAllGesturesEnabled(boolean enabled) { }
}
