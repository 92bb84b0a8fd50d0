package com.jalvenex.gamelibrary.util.billing;

/**
 * A purchase of a product (sku); a purchase made through billing has an order id, the free one
 * has none. It travels to the public server and back as part of the messages.
 */
public class Purchase {
    private String sku;
    /**
     * Null for the free purchase; toString then leaves out the order part.
     */
    private String orderId;

    public Purchase(String sku) {
        // orderId stays null here.
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku + (orderId == null ? "" : " order " + orderId);
    }
}
