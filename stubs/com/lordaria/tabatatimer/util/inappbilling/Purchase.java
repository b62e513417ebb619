/*
 * Stand-in for the app's in-app billing client (util.inappbilling), whose source is not part of
 * the project and which no registry serves. Purchase: an owned item. The stand-in itself never
 * makes one; only a test may, through IabHelper.addOwnedPurchaseForTest.
 */
package com.lordaria.tabatatimer.util.inappbilling;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final boolean autoRenewing;

    public Purchase(String sku, String orderId, boolean autoRenewing) {
        this.sku = sku;
        this.orderId = orderId;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        return "Purchase{" + sku + " " + orderId + (autoRenewing ? " auto-renewing" : "") + "}";
    }
}
