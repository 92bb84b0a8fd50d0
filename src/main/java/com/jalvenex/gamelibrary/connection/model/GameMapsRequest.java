package com.jalvenex.gamelibrary.connection.model;

/**
 * Asks the public server for the game maps near a location.
 */
public class GameMapsRequest extends GsonMessage {
    private String userId;
    private MapObjectLocation location;

    /**
     * Keeps the given location object itself, not a copy.
     */
    public GameMapsRequest(String userId, MapObjectLocation location) {
        this.userId = userId;
        this.location = location;
    }
}
