/*
 * Message that names one map object by its id string.
 */
package com.jalvenex.gamelibrary.connection.model;

public class InRange extends GsonMessage {


    private String mapObject;

    public InRange() {
    }

    /**
     * Keeps only the object's id, not the object itself; the no-argument constructor leaves the id
     * null.
     */
    public InRange(MapObject mapObject) {
        setMapObject(mapObject.getId());
    }

    public String getMapObject() {
        return mapObject;
    }

    public void setMapObject(String mapObject) {
        this.mapObject = mapObject;
    }
}
