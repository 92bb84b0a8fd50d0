/*
 * Carries the shop's products; the list is created empty and the getter returns that same list,
 * not a copy.
 */
package com.jalvenex.gamelibrary.connection.model;

import java.util.ArrayList;

/**
 * The shop's products.
 */
public class ProductsListResponse extends GsonMessage {
    private ArrayList<Product> productsList = new ArrayList<>();

    public ArrayList<Product> getProductsList() {
        return productsList;
    }
}
