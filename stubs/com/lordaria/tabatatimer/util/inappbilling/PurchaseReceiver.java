/*
 * Stand-in for the app's in-app billing client (util.inappbilling), whose source is not part of
 * the project and which no registry serves. PurchaseReceiver: hears the store's
 * "com.android.vending.billing.PURCHASES_UPDATED" broadcast and asks its listener to refresh the
 * inventory (through onConsumeFinished, whose handler re-queries it). Its nested
 * OnPurchaseFinishedListener hears the end of a purchase flow.
 */
package com.lordaria.tabatatimer.util.inappbilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PurchaseReceiver extends BroadcastReceiver {
    private final IabHelper.OnConsumeFinishedListener listener;

    public PurchaseReceiver(IabHelper.OnConsumeFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onConsumeFinished();
        }
    }

    public interface OnPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
