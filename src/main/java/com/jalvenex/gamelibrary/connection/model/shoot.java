package com.jalvenex.gamelibrary.connection.model;

/**
 * The command that reports a shot hitting a map object; like InRange it carries only the id.
 */
public class shoot extends GsonMessage {
    private String mapObject;

    public shoot() {
    }

    public shoot(MapObject mapObject) {
        // Only the id is kept. Passing null throws NullPointerException.
        this.mapObject = mapObject.getId();
    }
}
