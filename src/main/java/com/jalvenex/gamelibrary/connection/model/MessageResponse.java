package com.jalvenex.gamelibrary.connection.model;

/**
 * Tells the server which button (response 0 left, 1 right) or option the player chose in a view
 * resource.
 */
public class MessageResponse extends GsonMessage {
    private String id;
    private String sourceId;
    /**
     * 0 for the left button and 1 for the right. It stays 0 when never set.
     */
    private int response;
    /**
     * Defaults to 0 when never set.
     */
    private int option;

    public MessageResponse() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setResponse(int response) {
        this.response = response;
    }

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }
}
