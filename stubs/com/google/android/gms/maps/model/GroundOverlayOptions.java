// Stand-in for the Google Maps Android API: what a new ground overlay looks like (sizes in metres).
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLng position;
    float width;
    boolean visible = true;

    /** Like the real one, an overlay needs an image. */
    public GroundOverlayOptions image(BitmapDescriptor image) {
        if (image == null) {
            throw new IllegalArgumentException("image must not be null");
        }
        this.image = image;
        return this;
    }

    public GroundOverlayOptions anchor(float u, float v) { return this; }
    /**
     * The height is dropped; the real overlay keeps both sizes.
     */
    public GroundOverlayOptions position(LatLng position, float width, float height) { return position(position, width); }

    public GroundOverlayOptions position(LatLng position, float width) {
        this.position = position;
        this.width = width;
        return this;
    }

    public GroundOverlayOptions visible(boolean visible) { this.visible = visible; return this; }
    public GroundOverlayOptions zIndex(float zIndex) { return this; }
}
