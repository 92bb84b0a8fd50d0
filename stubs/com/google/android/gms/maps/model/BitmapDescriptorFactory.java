// Stand-in for the Google Maps Android API: makes marker images; a resource is read lazily, when drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0, HUE_GREEN = 120, HUE_BLUE = 240;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap, 0);
    }

    /**
     * Drawn as the plain red pin here; the real map shows the resource's image.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null, 0);
    }

    /** The default pin in a colour; the stand-in draws every pin alike. */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(null, 0);
    }
}
