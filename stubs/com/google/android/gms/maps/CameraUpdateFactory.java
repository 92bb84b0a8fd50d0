// Stand-in for the Google Maps Android API: makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    /**
     * Zoom is clamped to a fixed 2 to 21 here. The real map's limits depend on place and map type.
     */
    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            CameraPosition apply(GoogleMap map, CameraPosition current) {
                return CameraPosition.builder(current).zoom(GoogleMap.clampZoom(current.zoom + amount)).build();
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition camera) {
        return new CameraUpdate() {
            CameraPosition apply(GoogleMap map, CameraPosition current) {
                return CameraPosition.builder(camera).zoom(GoogleMap.clampZoom(camera.zoom)).build();
            }
        };
    }

    /** Like the real one, fails while the map has no size yet. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            CameraPosition apply(GoogleMap map, CameraPosition current) {
                return map.cameraFor(bounds, padding);
            }
        };
    }
}
