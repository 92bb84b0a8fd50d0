package com.jalvenex.gamelibrary.connection.model;

import com.jalvenex.gamelibrary.util.billing.Purchase;

/**
 * Asks the public server to act on a purchase of a user; "save" stores it and makes its code.
 */
public class PurchaseAction extends GsonMessage {
    private String action;
    private String userId;
    private String email;
    private Purchase purchase;

    /**
     * All four values are stored unchanged, and none is checked for null here.
     */
    public PurchaseAction(String action, String userId, String email, Purchase purchase) {
        this.action = action;
        this.userId = userId;
        this.email = email;
        this.purchase = purchase;
    }
}
