package com.jalvenex.gamelibrary.connection.model;

/**
 * Asks the public server for the shop's products for a user (profile id or device id).
 */
public class ProductsListRequest extends GsonMessage {
    private String userId;

    /**
     * Profile id or device id, stored unchanged. Null is not checked here.
     */
    public ProductsListRequest(String userId) {
        this.userId = userId;
    }
}
