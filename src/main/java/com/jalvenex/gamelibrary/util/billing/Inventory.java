/*
 * Looks products up by sku in two maps; a sku absent from a map gives null from its getter.
 */
package com.jalvenex.gamelibrary.util.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The products billing knows of (their details) and the ones the player owns (their purchases).
 */
public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public void addSkuDetails(SkuDetails details) {
        // A second entry for the same sku replaces the first.
        skuDetails.put(details.getSku(), details);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public void erasePurchase(String sku) {
        // Removing a sku that is not there does nothing.
        purchases.remove(sku);
    }
}
