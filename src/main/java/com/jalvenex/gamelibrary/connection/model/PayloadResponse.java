package com.jalvenex.gamelibrary.connection.model;

/**
 * A developer payload from the public server for the purchase of a product.
 */
public class PayloadResponse extends GsonMessage {
    /**
     * There are no setters, so these fields hold only what the reply filled in.
     */
    private String payload;
    private String productId;

    public String getPayload() {
        return payload;
    }

    public String getProductId() {
        return productId;
    }
}
