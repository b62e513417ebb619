/*
 * Stand-in for the app's in-app billing client (util.inappbilling), whose source is not part of
 * the project and which no registry serves. SkuDetails: an item's listing with its price. The
 * stand-in knows no prices, so its inventory never holds any.
 */
package com.lordaria.tabatatimer.util.inappbilling;

public class SkuDetails {
    public String getPrice() {
        return null;
    }

    public long getPriceMicros() {
        return 0;
    }
}
