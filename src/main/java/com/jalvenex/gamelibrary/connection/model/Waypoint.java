/*
 * Holds a walkable target with id, name, description and coordinates, set by the full constructor
 * or left at defaults by the empty one; only the name and coordinates can be read back.
 */
package com.jalvenex.gamelibrary.connection.model;

/**
 * A named position to walk to; lists show the name.
 */
public class Waypoint {
    private String id;
    private String name;
    private String description;
    private double latitude;
    private double longitude;

    public Waypoint() {
    }

    public Waypoint(String id, String name, String description, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Gives null when no name was set.
        return name;
    }
}
