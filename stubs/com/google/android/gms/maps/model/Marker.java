// Stand-in for the Google Maps Android API: a marker kept by the map it was added to.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private String title;
    private String snippet;
    private LatLng position;
    private BitmapDescriptor icon;
    private boolean visible;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        title = options.title;
        snippet = options.snippet;
        position = options.position;
        icon = options.icon;
        visible = options.visible;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    /**
     * Anchors are ignored; draw always uses the bottom centre, which is the real default.
     */
    public void setAnchor(float u, float v) { }
    public void setInfoWindowAnchor(float u, float v) { }
    public boolean isInfoWindowShown() { return infoWindowShown; }

    /** Asks the map's adapter for the window, as the real map does. */
    public void showInfoWindow() {
        infoWindowShown = map.showInfoWindow(this);
    }

    public void hideInfoWindow() { infoWindowShown = false; }

    /** Draws the icon with its bottom centre at the point; without one, a red pin head. */
    public void draw(Canvas canvas, int x, int y) {
        if (icon != null && icon.bitmap != null) {
            canvas.drawBitmap(icon.bitmap, x - icon.bitmap.getWidth() / 2f, y - icon.bitmap.getHeight(), null);
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            canvas.drawCircle(x, y - 12, 12, paint);
        }
    }

    public void remove() {
        infoWindowShown = false;
        map.remove(this);
    }
}
