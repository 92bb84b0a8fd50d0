// Stand-in for the Google Maps Android API: a tile layer (only named by the code, never added).
package com.google.android.gms.maps.model;

public final class TileOverlay {
}
