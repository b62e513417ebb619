/*
 * Stand-in for the app's in-app billing client (util.inappbilling), whose source is not part of
 * the project and which no registry serves. Inventory: the owned items and item prices that an
 * inventory query found. The stand-in's inventory holds no price, and no purchase unless a test
 * recorded one.
 */
package com.lordaria.tabatatimer.util.inappbilling;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    /** The stand-in knows no prices. */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
