// Stand-in for the Google Maps Android API (a renderer that cannot be had here). It keeps what is
// added, applies camera moves at once, and projects between the screen and the earth with the Web
// Mercator projection of 256-pixel tiles, so taps, bounds and read-backs work as on a device. It
// draws the markers and polygon outlines, no tiles.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    /** How far from a marker's point, in pixels, a tap still hits it. */
    static final int MARKER_HIT_PIXELS = 24;

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private final List<Marker> markers = new ArrayList<>();
    private final List<Object> shapes = new ArrayList<>();
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setOnMapClickListener(OnMapClickListener listener) { onMapClickListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }
    /**
     * Both do nothing, while the real map turns indoor floor plans and 3D buildings on or off.
     */
    public void setIndoorEnabled(boolean enabled) { }
    public void setBuildingsEnabled(boolean enabled) { }

    public CameraPosition getCameraPosition() { return camera; }

    /** Moves the camera at once. */
    public void animateCamera(CameraUpdate update) { camera = update.apply(this, camera); }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) { return add(new Circle(this, options)); }
    public Polygon addPolygon(PolygonOptions options) { return add(new Polygon(this, options)); }
    public Polyline addPolyline(PolylineOptions options) { return add(new Polyline(this, options)); }

    /** Removes every marker and shape. */
    public void clear() {
        markers.clear();
        shapes.clear();
    }
    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) { return add(new GroundOverlay(this, options)); }

    private <T> T add(T shape) {
        shapes.add(shape);
        return shape;
    }

    /** Called by the kept objects' remove(). */
    public void remove(Object object) {
        markers.remove(object);
        shapes.remove(object);
    }

    /** Asks the adapter for the window and then its contents, as the real map does. */
    public boolean showInfoWindow(Marker marker) {
        // It always reports the window as shown and leaves other markers marked open, while the
        // real map keeps only one info window open at a time.
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
            infoWindowAdapter.getInfoContents(marker);
        }
        return true;
    }

    /** A tap at a screen point: the nearest visible marker within reach, else the map itself. */
    public void onTap(int x, int y) {
        Marker hit = null;
        double best = MARKER_HIT_PIXELS;
        for (Marker marker : markers) {
            if (marker.isVisible() && marker.getPosition() != null) {
                Point p = toScreenLocation(marker.getPosition());
                double distance = Math.hypot(p.x - x, p.y - y);
                if (distance <= best) {
                    best = distance;
                    hit = marker;
                }
            }
        }
        if (hit != null) {
            // When the listener leaves the click unhandled, this stub only opens the info window.
            // The real map also moves the camera to centre the marker.
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(hit)) {
                hit.showInfoWindow();
            }
        } else if (onMapClickListener != null) {
            onMapClickListener.onMapClick(fromScreenLocation(new Point(x, y)));
        }
    }

    /** Draws what is kept, without tiles: the polygons' outlines and then the visible markers. */
    void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        // Circles, polylines and ground overlays are kept but never drawn, and markers hide no
        // tiles because none are drawn.
        for (Object shape : shapes) {
            if (shape instanceof Polygon) {
                Path path = new Path();
                for (LatLng point : ((Polygon) shape).getPoints()) {
                    Point p = toScreenLocation(point);
                    if (path.isEmpty()) {
                        path.moveTo(p.x, p.y);
                    } else {
                        path.lineTo(p.x, p.y);
                    }
                }
                path.close();
                canvas.drawPath(path, paint);
            }
        }
        for (Marker marker : markers) {
            if (marker.isVisible()) {
                Point p = toScreenLocation(marker.getPosition());
                marker.draw(canvas, p.x, p.y);
            }
        }
    }

    /**
     * Bearing and tilt are ignored in both directions, so a rotated or tilted camera projects as
     * if flat and facing north, unlike on a device.
     */
    public Point toScreenLocation(LatLng point) {
        double scale = worldSize(camera.zoom);
        double x = (worldX(point.longitude) - worldX(camera.target.longitude)) * scale + view.getWidth() / 2.0;
        double y = (worldY(point.latitude) - worldY(camera.target.latitude)) * scale + view.getHeight() / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = worldSize(camera.zoom);
        double x = worldX(camera.target.longitude) + (point.x - view.getWidth() / 2.0) / scale;
        double y = worldY(camera.target.latitude) + (point.y - view.getHeight() / 2.0) / scale;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360 - 180);
    }

    /** The camera that shows the bounds with padding pixels to spare on each side. */
    CameraPosition cameraFor(LatLngBounds bounds, int padding) {
        int width = view.getWidth() - 2 * padding, height = view.getHeight() - 2 * padding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double spanX = worldX(bounds.northeast.longitude) - worldX(bounds.southwest.longitude);
        double spanY = worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude);
        double zoom = MAX_ZOOM;
        if (spanX > 0 || spanY > 0) {
            zoom = Math.log(Math.min(width / (256 * spanX), height / (256 * spanY))) / Math.log(2);
        }
        double centerY = (worldY(bounds.southwest.latitude) + worldY(bounds.northeast.latitude)) / 2;
        LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * centerY)))),
                bounds.getCenter().longitude);
        return new CameraPosition(center, clampZoom((float) zoom), 0, 0);
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
