/*
 * Holds a game event's text, sound, importance, view and timestamp behind getters. Equality uses
 * only id, so two messages with the same id but different text are equal and collapse into one
 * entry of a set or map.
 */
package com.jalvenex.gamelibrary.connection.model;

import com.jalvenex.gamelibrary.connection.model.resources.ViewResource;

/**
 * A game event from the server; equality is by id, so repeated messages are merged.
 */
public class GameMessage {
    private int id;
    private String text;
    private String sound;
    private int importance;
    private ViewResource view;
    private long timestamp;

    public GameMessage() {
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getSound() {
        return sound;
    }

    public int getImportance() {
        return importance;
    }

    public ViewResource getView() {
        return view;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof GameMessage && ((GameMessage) object).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself, consistent with equals.
        return id;
    }
}
