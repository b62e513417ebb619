/*
 * Stand-in for the app's in-app billing client (util.inappbilling), whose source is not part of
 * the project and which no registry serves. IabHelper talks to no store and answers unpaid:
 * setup succeeds, an inventory query finds no purchase and no price, and every purchase flow
 * ends unpaid with a "billing unavailable" result. Only a test's own call,
 * addOwnedPurchaseForTest, adds an owned item to what inventory queries report; nothing in the
 * app calls it. Results reach the listeners through the handler given to setHandler (the main
 * thread's otherwise), as the store's answers would.
 */
package com.lordaria.tabatatimer.util.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final List<Purchase> ownedForTest = new ArrayList<>();

    private Handler handler;
    private OnIabSetupFinishedListener setupListener;
    private boolean setupDone;
    private boolean disposed;
    private boolean asyncInProgress;
    private boolean inventoryAvailable;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: every inventory query from now on reports this purchase as owned. */
    public static synchronized void addOwnedPurchaseForTest(Purchase purchase) {
        ownedForTest.add(purchase);
    }

    /** For tests only: forgets the purchases that addOwnedPurchaseForTest recorded. */
    public static synchronized void clearOwnedPurchasesForTest() {
        ownedForTest.clear();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        setupListener = listener;
        disposed = false;
        post(() -> {
            if (disposed) {
                return;
            }
            setupDone = true;
            Log.d(TAG, "setup finished");
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /** Sets the helper up again, with the listener given to startSetup. */
    public void initialize() {
        setupDone = false;
        inventoryAvailable = false;
        asyncInProgress = false;
        startSetup(setupListener);
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
        asyncInProgress = false;
        inventoryAvailable = false;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    /** Ends the async operation in progress, so that another can start. */
    public void flagEndAsync() {
        asyncInProgress = false;
    }

    public boolean isSubscriptionSupported() {
        return setupDone;
    }

    /** The stand-in's store offers no item and holds no subscription, so none is available. */
    public boolean isSubscriptionAvailable() {
        return false;
    }

    /** Whether an inventory query has finished since setup. */
    public boolean isInventoryAvailable() {
        return setupDone && inventoryAvailable;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseReceiver.OnPurchaseFinishedListener listener, String extraData) {
        endUnpaid("launchPurchaseFlow", sku, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus,
            int requestCode, PurchaseReceiver.OnPurchaseFinishedListener listener, String extraData) {
        endUnpaid("launchSubscriptionPurchaseFlow", sku, listener);
    }

    /** No store screen is ever started, so there is no pending flow to finish: nothing is handled. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** There is no store to manage subscriptions in, so nothing opens. */
    public void launchSubscriptionFlow() {
        Log.d(TAG, "launchSubscriptionFlow: no store to open");
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            final OnQueryInventoryFinishedListener listener) {
        checkReady("queryInventory");
        asyncInProgress = true;
        post(() -> {
            if (disposed) {
                return;
            }
            Inventory inventory = new Inventory();
            synchronized (IabHelper.class) {
                for (Purchase purchase : ownedForTest) {
                    inventory.addPurchase(purchase);
                }
            }
            asyncInProgress = false;
            inventoryAvailable = true;
            if (listener != null) {
                listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK,
                        "Inventory refresh successful."), inventory);
            }
        });
    }

    /** A purchase flow that ends at once, unpaid: the listener hears a failure and no purchase. */
    private void endUnpaid(String operation, String sku, PurchaseReceiver.OnPurchaseFinishedListener listener) {
        checkReady(operation);
        Log.d(TAG, operation + " " + sku + ": billing unavailable, nothing bought");
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing unavailable"), null);
        }
    }

    private void checkReady(String operation) {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used: " + operation);
        }
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void post(Runnable runnable) {
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(runnable);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished();
    }
}
