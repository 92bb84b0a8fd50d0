package com.jalvenex.gamelibrary.connection.model.resources;

/**
 * A text, such as a marker's description.
 */
public class TextResource extends Resource {
    /**
     * The text itself is held here, not loaded by name.
     */
    private String text;

    public TextResource() {
    }

    public String getText() {
        return text;
    }
}
