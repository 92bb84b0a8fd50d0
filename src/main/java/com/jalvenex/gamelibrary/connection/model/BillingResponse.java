package com.jalvenex.gamelibrary.connection.model;

import com.jalvenex.gamelibrary.util.billing.Purchase;

/**
 * The public server's answer to a saved purchase: the new code and the purchase it was saved for.
 */
public class BillingResponse extends GsonMessage {
    private String code;
    /**
     * Gson fills these from the server's JSON, since there are no setters.
     */
    private Purchase purchase;

    public String getCode() {
        return code;
    }

    public Purchase getPurchase() {
        return purchase;
    }
}
