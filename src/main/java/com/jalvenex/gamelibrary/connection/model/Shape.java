/*
 * Holds a polygon described by coordinate points and styling, and turns it into a Google Maps
 * polygon on request. updatePolygon draws only when the caller has no polygon yet, so a caller
 * that holds the returned Polygon gets null on later calls and keeps its own instance. Identity
 * for equals and hashCode is the id alone.
 */
package com.jalvenex.gamelibrary.connection.model;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;

public class Shape {

    private String id;
    private ArrayList<MapObjectLocation> points;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns null when a polygon already exists or when points is null or empty. Otherwise it
     * adds one vertex per point in list order, applies the stored stroke and fill, and returns the
     * Polygon that the map created.
     */
    public Polygon updatePolygon(Polygon currentPolygon, GoogleMap googleMap) {
        if (currentPolygon != null) {
            return null;
        }

        if (points != null && points.size() > 0) {
            PolygonOptions rectOptions = new PolygonOptions();
            for (MapObjectLocation latLng : points) {
                rectOptions.add(new LatLng(latLng.getLatitude(), latLng.getLongitude()));
            }
            rectOptions.strokeWidth(strokeWidth);
            rectOptions.strokeColor(strokeColor);
            rectOptions.fillColor(fillColor);
            // A higher zIndex draws above overlays with lower values on the same map.
            rectOptions.zIndex(0.2f);
            // Get back the mutable Polygon
            return googleMap.addPolygon(rectOptions);
        }

        return null;
    }

    public ArrayList<MapObjectLocation> getPoints() {
        return points;
    }

    public void setPoints(ArrayList<MapObjectLocation> points) {
        this.points = points;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Shape) {
            Shape s = (Shape) obj;

            String id2 = s.getId();
            return (id2 != null && this.id != null && this.id.equals(id2));

        } else
            return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
