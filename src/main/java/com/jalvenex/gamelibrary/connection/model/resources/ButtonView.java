package com.jalvenex.gamelibrary.connection.model.resources;

/**
 * An extra dialog button: its label and the action it runs.
 */
public class ButtonView implements java.io.Serializable {
    /**
     * Must stay Serializable, because ViewResource keeps these in a list and is itself serialized.
     */
    private String text;
    private String action;

    public ButtonView() {
    }

    public String getText() {
        return text;
    }

    public String getAction() {
        return action;
    }
}
