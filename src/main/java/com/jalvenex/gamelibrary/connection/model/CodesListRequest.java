package com.jalvenex.gamelibrary.connection.model;

/**
 * Asks the public server for the codes of a user (profile id or device id).
 */
public class CodesListRequest extends GsonMessage {
    /**
     * Either a profile id or a device id. It is stored unchanged, and null is not checked here.
     */
    private String userId;

    public CodesListRequest(String userId) {
        this.userId = userId;
    }
}
