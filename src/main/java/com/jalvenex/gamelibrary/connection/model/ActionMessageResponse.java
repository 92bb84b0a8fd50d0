package com.jalvenex.gamelibrary.connection.model;

/**
 * A response carrying a custom button action and the player's value, or a camera result.
 */
public class ActionMessageResponse extends MessageResponse {
    /**
     * Both stay null when the JSON omits them.
     */
    private String action;
    private String value;

    public ActionMessageResponse() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
