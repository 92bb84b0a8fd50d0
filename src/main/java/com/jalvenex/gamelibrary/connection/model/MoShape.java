/*
 * Describes a shape with stroke width, stroke colour and fill colour whose points are map object
 * ids rather than coordinates. Equality and hashing use only the id.
 */
package com.jalvenex.gamelibrary.connection.model;

import java.util.ArrayList;

public class MoShape {

    private String id;
    private ArrayList<MapObjectId> points;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<MapObjectId> getPoints() {
        return points;
    }

    public void setPoints(ArrayList<MapObjectId> points) {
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

    /**
     * Two shapes match only when both ids are non-null and equal, whatever their points or
     * styling.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MoShape) {
            MoShape s = (MoShape) obj;

            String id2 = s.getId();
            return (id2 != null && this.id != null && this.id.equals(id2));

        } else
            return false;
    }

    /**
     * Consistent with equals; the id must be set before the shape is hashed.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
