package com.jalvenex.gamelibrary.connection.model;

/**
 * A product of the shop in ProductsListResponse; the id "free" is the trial code.
 */
public class Product {
    private String productId;

    /**
     * Nothing in this class sets the id, so it holds only what deserialization wrote.
     */
    public String getProductId() {
        return productId;
    }
}
