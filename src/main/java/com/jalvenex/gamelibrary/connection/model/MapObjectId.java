/*
 * Wraps a single map object id, as used for MoShape points.
 */
package com.jalvenex.gamelibrary.connection.model;

public class MapObjectId {
    private String moId;

    public String getMoId() {
        return moId;
    }

    public void setMoId(String moId) {
        this.moId = moId;
    }
}
