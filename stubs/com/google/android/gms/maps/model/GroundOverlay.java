// Stand-in for the Google Maps Android API: an image laid on the ground, kept by its map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class GroundOverlay {
    private final GoogleMap map;
    private LatLng position;
    private BitmapDescriptor image;
    private float width;
    private boolean visible;

    public GroundOverlay(GoogleMap map, GroundOverlayOptions options) {
        this.map = map;
        position = options.position;
        image = options.image;
        width = options.width;
        visible = options.visible;
    }

    public void setPosition(LatLng position) { this.position = position; }
    public void setImage(BitmapDescriptor image) { this.image = image; }
    /**
     * Only the width is stored. The real overlay also sets the height from the image's aspect
     * ratio.
     */
    public void setDimensions(float width) { this.width = width; }
    public LatLng getPosition() { return position; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public void remove() {
        map.remove(this);
    }
}
