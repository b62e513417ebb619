/*
 * Runs in-app billing for the app as one process-wide object around IabHelper. startSetup builds
 * the helper with a key joined from two string resources, and onIabSetupFinished then registers a
 * purchase broadcast receiver and queries the inventory. onQueryInventoryFinished saves prices and
 * premium and subscription flags into AppPreferences, then tells the single PremiumStateListener.
 * Purchases started by the launch methods come back through handleActivityResult to
 * onIabPurchaseFinished, which sets the same flags. Almost every call stamps lastActionTime, and
 * scheduleTimeout keeps one delayed runnable that re-initializes the helper only after 180 seconds
 * with no activity, while the object is not paused and no listener is set.
 */
package com.lordaria.tabatatimer.util;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.inappbilling.IabHelper;
import com.lordaria.tabatatimer.util.inappbilling.IabResult;
import com.lordaria.tabatatimer.util.inappbilling.Inventory;
import com.lordaria.tabatatimer.util.inappbilling.Purchase;
import com.lordaria.tabatatimer.util.inappbilling.PurchaseReceiver;
import com.lordaria.tabatatimer.util.inappbilling.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManager implements IabHelper.OnIabSetupFinishedListener,
    IabHelper.OnQueryInventoryFinishedListener, IabHelper.OnConsumeFinishedListener, PurchaseReceiver.OnPurchaseFinishedListener {
    /**
     * Every SKU is decoded once, when the class loads, through StringDecryptor.getStringResource.
     */
    private static final String SKU_PREMIUM = StringDecryptor.getStringResource(R.string.d);
    private static final String SKU_MAIN = StringDecryptor.getStringResource(R.string.m);

    /**
     * Subscription SKUs; getSkuByIndex and the stored rate step both number them 1M=1, 3M=2, 6M=3,
     * 1Y=4, lifetime=5.
     */
    private static final String SKU_SUBSCRIPTION_1M = StringDecryptor.getStringResource(R.string.q);
    private static final String SKU_SUBSCRIPTION_3M = StringDecryptor.getStringResource(R.string.h);
    private static final String SKU_SUBSCRIPTION_6M = StringDecryptor.getStringResource(R.string.a);
    private static final String SKU_SUBSCRIPTION_1Y = StringDecryptor.getStringResource(R.string.z);
    private static final String SKU_SUBSCRIPTION_LIFETIME = StringDecryptor.getStringResource(R.string.bb);

    /**
     * The helper gets this code when a purchase flow starts, and handleActivityResult passes
     * incoming request codes on to the helper.
     */
    private static final int REQUEST_CODE_PURCHASE = ResourceUtils.getInteger(R.integer.add_new_tabata_request_code);

    /**
     * Built eagerly at class load; the private constructor leaves every field at its default until
     * startSetup runs.
     */
    private static final PurchaseManager instance = new PurchaseManager();

    /**
     * Null until startSetup first constructs it; checkHelperReady guards most uses and logs when
     * it is missing.
     */
    private IabHelper helper;
    private PurchaseReceiver receiver2;
    /**
     * While paused is true or listener is non-null, the timeout runnable only reschedules itself
     * and never re-initializes the helper.
     */
    private boolean paused;
    /**
     * Time of the latest billing activity; the timeout runnable measures its 180 s idle window
     * from here.
     */
    private long lastActionTime;
    /**
     * The single pending timeout task; scheduleTimeout removes the old one before posting a new
     * one.
     */
    private Runnable retryRunnable;
    /**
     * Caps only the third retry condition, allowing two retries (0 to 1 to 2); retries caused by
     * paused or a set listener still increment it but are not capped.
     */
    private int retryCount;
    private PremiumStateListener listener;

    private PurchaseManager() { }

    public static PurchaseManager getInstance() {
        return instance;
    }

    /**
     * The setup result arrives asynchronously in onIabSetupFinished. If construction throws, the
     * exception is logged and helper keeps whatever value it had before.
     */
    public void startSetup() {
        lastActionTime = System.currentTimeMillis();

        try {
            String key = StringDecryptor.getStringPair(R.string.l, R.string.v);
            helper = new IabHelper(AppUtils.getContext(), key);
            helper.setHandler(AppUtils.getHandler());
            helper.startSetup(this);
        } catch (Throwable ex) {
            Analytics.logException("299", ex);
        }
    }

    public void reconnect() {
        startSetup();
    }

    public void retryConnection() {
        // Outside the retry conditions, this cancels any pending timeout runnable, so no idle
        // re-initialization follows.
        if (paused || listener != null || (!hasPremium() && retryCount < 2 && AppPreferences.isRateShowTomorrow())) {
            retryCount++;
            reconnect();
        } else if (retryRunnable != null) {
            AppUtils.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
    }

    public void checkPurchases() {
        lastActionTime = System.currentTimeMillis();

        if (checkHelperReady("14")) {
            // Disposes the helper when an async call is running, setup is not done, or it is
            // already disposed; the field still holds the disposed helper afterwards.
            if (helper.isAsyncInProgress() || !helper.isSetupDone() || helper.isDisposed()) {
                helper.dispose();
            }
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        lastActionTime = System.currentTimeMillis();

        if (checkHelperAndResult(result, "1")) {
            registerReceiver2();

            // Price details are fetched at most about once a day: with a stored time T, a setup at
            // T+25h queries them and one at T+2h does not.
            boolean querySkuDetails = System.currentTimeMillis() > AppPreferences.getRateError() + DateUtils.DAY_IN_MILLIS;
            queryInventory(querySkuDetails, "1");

            // The stored time moves forward only when prices were already saved and
            // AppUtils.isDebug() is true; otherwise every later setup queries details again.
            if (querySkuDetails && AppPreferences.hasPricesBeenSet() && AppUtils.isDebug()) {
                AppPreferences.updateRateErrorTime();
            }
        } else {
            // A failed or helper-less setup falls back to the idle re-initialization cycle.
            scheduleTimeout();
        }
    }

    /**
     * Each call resets the idle clock and replaces the pending task. Example: posted at 0 s, a
     * billing call at 100 s, the task fires at 181 s and sees only 81 s idle, so it reschedules
     * (clock now 181 s); it fires again at 362 s, 181 s idle, and initializes the helper. After
     * initialize runs, this runnable posts nothing further.
     */
    private void scheduleTimeout() {
        lastActionTime = System.currentTimeMillis();

        try {
            if (retryRunnable != null) {
                AppUtils.removeCallbacks(retryRunnable);
            }

            retryRunnable = () -> {
                if (!paused && listener == null && System.currentTimeMillis() >= lastActionTime + 180000) {
                    try {
                        if (checkHelperReady("15")) {
                            // Initialization is skipped only when all three hold together: an
                            // async call is in progress, setup is not done, and the helper is
                            // disposed.
                            if (!helper.isAsyncInProgress() || helper.isSetupDone() || !helper.isDisposed()) {
                                helper.initialize();
                            }
                        }
                    } catch (Throwable ex) {
                        Analytics.logException("1365", ex);
                    }
                } else {
                    scheduleTimeout();
                }
            };
            // re-check in a little over 3 minutes
            AppUtils.postDelayed(retryRunnable, 181000);
        } catch (Throwable ex) {
            Analytics.logException("1114", ex);
        }
    }

    /**
     * One receiver object is kept and reused, and it is registered again after every successful
     * setup.
     */
    private void registerReceiver2() {
        try {
            if (receiver2 == null) {
                receiver2 = new PurchaseReceiver(this);
            }
            AppUtils.getContext().registerReceiver(receiver2, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
        } catch (Throwable ex) {
            Analytics.logException("1804", ex);
        }
    }

    /**
     * The field is cleared whether unregistering succeeds or throws, so the next registerReceiver2
     * builds a new receiver.
     */
    public void unregisterReceiver2() {
        if (receiver2 != null) {
            try {
                AppUtils.getContext().unregisterReceiver(receiver2);
                receiver2 = null;
            } catch (Throwable ex) {
                receiver2 = null;
                Analytics.logException("1113", ex);
            }
        }
    }

    /**
     * The gate reads only the stored one-time premium flag, not the static hasPremium(), so a
     * subscriber can still start this flow. The outcome comes back through handleActivityResult to
     * onIabPurchaseFinished, and every path ends by rescheduling the timeout.
     */
    public void launchPurchaseFlow(Activity activity) {
        lastActionTime = System.currentTimeMillis();

        if (!AppPreferences.hasPremium()) {
            Analytics.logEventWithName("e_get_premium_started",
                ResourceUtils.getString(R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));

            try {
                if (checkHelperReady("5")) {
                    helper.launchPurchaseFlow(activity, getPremiumSku(), REQUEST_CODE_PURCHASE, this, AppUtils.getDecryptKey());
                } else {
                    ToastUtils.showToast(R.string.message_unknown_error, true);
                }
            } catch (Throwable ex) {
                Analytics.logExceptionWithResId("954", ex, R.string.message_unknown_error);
            }
        } else {
            Logger.error("User already has premium");
            Analytics.logException("300", new Exception("User already has premium"));
            ToastUtils.showToast(R.string.message_unknown_error, true);
        }

        scheduleTimeout();
    }

    /**
     * Indexes 1 to 5 pick a subscription; 0 and any out-of-range index give null, which shows an
     * error toast and returns early. buildSkuListForPurchase adds the auto-renewing SKU already
     * held, or null if none is held.
     */
    public void launchSubscriptionFlowByIndex(Activity activity, int index) {
        lastActionTime = System.currentTimeMillis();

        try {
            String sku = getSkuByIndex(index);
            if (AppUtils.isEmpty(sku)) {
                reportShouldNeverHappen("4");
                ToastUtils.showToast(R.string.message_unknown_error, true);
                scheduleTimeout();
                return;
            }

            Analytics.logEventWithName("e_get_premium_sub_started",
                ResourceUtils.getString(R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));
            Analytics.logEventWithName("e_get_premium_sub_started_sku", sku);

            if (checkHelperReady("6")) {
                helper.launchSubscriptionPurchaseFlow(activity, sku, "subs", buildSkuListForPurchase(),
                    REQUEST_CODE_PURCHASE, this, AppUtils.getDecryptKey());
            } else {
                ToastUtils.showToast(R.string.message_unknown_error, true);
            }
        } catch (Throwable ex) {
            Analytics.logExceptionWithResId("644", ex, R.string.message_unknown_error);
        }

        scheduleTimeout();
    }

    /**
     * Returns false when the helper is missing or declines the request code. If the helper throws,
     * the result stays true and the exception is logged.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        lastActionTime = System.currentTimeMillis();
        boolean handled = true;

        try {
            if (!checkHelperReady("7") || !helper.handleActivityResult(requestCode, resultCode, data)) {
                handled = false;
            }
        } catch (Throwable ex) {
            Analytics.logExceptionWithResId("301", ex, R.string.message_unknown_error);
        }

        scheduleTimeout();
        return handled;
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        lastActionTime = System.currentTimeMillis();

        try {
            // isPurchaseValid accepts any purchase, so this branch depends only on a present
            // helper and a successful result.
            if (checkHelperAndResult(result, "2") && isPurchaseValid(purchase)) {
                if (purchase == null) {
                    reportShouldNeverHappen("3");
                    ToastUtils.showToast(R.string.message_unknown_error, true);
                    scheduleTimeout();
                    return;
                }

                // The one-time SKU sets the stored premium flag. Each subscription SKU sets
                // NeedToShowRate, which the static hasPremium() reads as premium, and an
                // auto-renewing one also records its step number and RateDone.
                if (purchase.getSku().equals(getPremiumSku())) {
                    AppPreferences.setHasPremium(true);

                    Analytics.logEventWithName("e_get_premium_finished_ok",
                        ResourceUtils.getString(R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));
                    Analytics.logEventWithName("e_get_premium_order_id",
                        ResourceUtils.getString(R.string.event_order_id, purchase.getOrderId()));
                } else if (purchase.getSku().equals(SKU_SUBSCRIPTION_1M)) {
                    // Example: an auto-renewing 3M purchase stores step 2 and RateDone true, so a
                    // later subscription launch passes [SKU_SUBSCRIPTION_3M] to the helper.
                    AppPreferences.setNeedToShowRate(true);
                    if (purchase.isAutoRenewing()) {
                        AppPreferences.setRateStep(1);
                        AppPreferences.setRateDone(true);
                    }
                    Analytics.logEventWithName("e_get_premium_sub_finished_ok",
                        ResourceUtils.getString(R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));
                    Analytics.logEventWithName("e_get_premium_sub_finished_ok_sku", purchase.getSku());
                    Analytics.logEventWithName("e_get_premium_sub_order_id",
                        ResourceUtils.getString(R.string.event_order_id, purchase.getOrderId()));
                } else if (purchase.getSku().equals(SKU_SUBSCRIPTION_3M)) {
                    AppPreferences.setNeedToShowRate(true);
                    if (purchase.isAutoRenewing()) {
                        AppPreferences.setRateStep(2);
                        AppPreferences.setRateDone(true);
                    }
                    Analytics.logEventWithName("e_get_premium_sub_finished_ok",
                        ResourceUtils.getString(R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));
                    Analytics.logEventWithName("e_get_premium_sub_finished_ok_sku", purchase.getSku());
                    Analytics.logEventWithName("e_get_premium_sub_order_id",
                        ResourceUtils.getString(R.string.event_order_id, purchase.getOrderId()));
                } else if (purchase.getSku().equals(SKU_SUBSCRIPTION_6M)) {
                    AppPreferences.setNeedToShowRate(true);
                    if (purchase.isAutoRenewing()) {
                        AppPreferences.setRateStep(3);
                        AppPreferences.setRateDone(true);
                    }
                    Analytics.logEventWithName("e_get_premium_sub_finished_ok",
                        ResourceUtils.getString(R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));
                    Analytics.logEventWithName("e_get_premium_sub_finished_ok_sku", purchase.getSku());
                    Analytics.logEventWithName("e_get_premium_sub_order_id",
                        ResourceUtils.getString(R.string.event_order_id, purchase.getOrderId()));
                } else if (purchase.getSku().equals(SKU_SUBSCRIPTION_1Y)) {
                    // The 1Y purchase is still applied, with step 4, after the report is logged.
                    reportShouldNeverHappen("6");
                    AppPreferences.setNeedToShowRate(true);
                    if (purchase.isAutoRenewing()) {
                        AppPreferences.setRateStep(4);
                        AppPreferences.setRateDone(true);
                    }
                    Analytics.logEventWithName("e_get_premium_sub_finished_ok",
                        ResourceUtils.getString(R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));
                    Analytics.logEventWithName("e_get_premium_sub_finished_ok_sku", purchase.getSku());
                    Analytics.logEventWithName("e_get_premium_sub_order_id",
                        ResourceUtils.getString(R.string.event_order_id, purchase.getOrderId()));
                } else if (purchase.getSku().equals(SKU_SUBSCRIPTION_LIFETIME)) {
                    AppPreferences.setNeedToShowRate(true);
                    if (purchase.isAutoRenewing()) {
                        AppPreferences.setRateStep(5);
                        AppPreferences.setRateDone(true);
                    }
                    Analytics.logEventWithName("e_get_premium_sub_finished_ok",
                        ResourceUtils.getString(R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));
                    Analytics.logEventWithName("e_get_premium_sub_finished_ok_sku", purchase.getSku());
                    Analytics.logEventWithName("e_get_premium_sub_order_id",
                        ResourceUtils.getString(R.string.event_order_id, purchase.getOrderId()));
                } else {
                    // An unrecognised SKU sets no flag, yet the listener below is still notified.
                    reportShouldNeverHappen("7");
                }

                notifyListener();
            } else if (helper != null && result != null) {
                // Failures whose text contains -1005 show no toast. Other failures show their raw
                // text, and "Item Already Owned" adds the localized already-owned message.
                if (!result.isSuccess() && !result.toString().contains(String.valueOf(-1005))) {
                    ToastUtils.show(result.toString(), true);
                    if (result.toString().contains("Item Already Owned")) {
                        ToastUtils.showToast(R.string.message_already_owned_error, true);
                    }
                }
            } else {
                // Reached when the helper or the result is null.
                ToastUtils.showToast(R.string.message_unknown_error, true);
            }
        } catch (Throwable ex) {
            Analytics.logExceptionWithResId("302", ex, R.string.message_unknown_error);
        }

        scheduleTimeout();
    }

    /**
     * True for either the stored one-time premium flag or an active subscription recorded in
     * NeedToShowRate.
     */
    public static boolean hasPremium() {
        return AppPreferences.hasPremium() || AppPreferences.getNeedToShowRate();
    }

    @Override
    public void onConsumeFinished() {
        // Re-reads ownership after a consume, without price details.
        queryInventory(false, "2");
    }

    /**
     * With querySkuDetails, the premium SKU list and the subscription SKU list are sent for detail
     * lookup; otherwise both are null. The code is appended to the logged tag, e.g. "303.1" after
     * setup and "303.2" after a consume.
     */
    public void queryInventory(boolean querySkuDetails, String code) {
        lastActionTime = System.currentTimeMillis();

        try {
            if (checkHelperReady("8")) {
                helper.queryInventoryAsync(querySkuDetails,
                    querySkuDetails ? buildSubsSkuList() : null,
                    querySkuDetails ? buildSubsSkuListForPurchase() : null,
                    this);
            } else {
                scheduleTimeout();
            }
        } catch (Throwable ex) {
            Analytics.logException("303." + code, ex);
            scheduleTimeout();
        }
    }

    private List<String> buildSubsSkuList() {
        List<String> skuList = new ArrayList<>();
        skuList.add(getPremiumSku());
        return skuList;
    }

    /**
     * 1Y is not in this list, so savePriceDetails never receives its details.
     */
    private List<String> buildSubsSkuListForPurchase() {
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_SUBSCRIPTION_1M);
        skuList.add(SKU_SUBSCRIPTION_3M);
        skuList.add(SKU_SUBSCRIPTION_6M);
        skuList.add(SKU_SUBSCRIPTION_LIFETIME);
        return skuList;
    }

    private String getSkuByIndex(int index) {
        switch (index) {
            case 0:
                reportShouldNeverHappen("1");
                return null;
            case 1:
                return SKU_SUBSCRIPTION_1M;
            case 2:
                return SKU_SUBSCRIPTION_3M;
            case 3:
                return SKU_SUBSCRIPTION_6M;
            case 4:
                reportShouldNeverHappen("5");
                return SKU_SUBSCRIPTION_1Y;
            case 5:
                return SKU_SUBSCRIPTION_LIFETIME;
            default:
                logUnexpectedSwitchCase(index, "2");
                return null;
        }
    }

    /**
     * Builds the list only when RateDone is set and the step is nonzero; step 5 gives
     * [SKU_SUBSCRIPTION_LIFETIME], and an unknown step such as 7 is logged and gives null.
     */
    private List<String> buildSkuListForPurchase() {
        List<String> skuList = null;

        if (AppPreferences.isRateDone() && AppPreferences.getRateStep() != 0) {
            skuList = new ArrayList<>();
            switch (AppPreferences.getRateStep()) {
                case 0:
                    reportShouldNeverHappen("2");
                    skuList = null;
                    break;
                case 1:
                    skuList.add(SKU_SUBSCRIPTION_1M);
                    break;
                case 2:
                    skuList.add(SKU_SUBSCRIPTION_3M);
                    break;
                case 3:
                    skuList.add(SKU_SUBSCRIPTION_6M);
                    break;
                case 4:
                    skuList.add(SKU_SUBSCRIPTION_1Y);
                    break;
                case 5:
                    skuList.add(SKU_SUBSCRIPTION_LIFETIME);
                    break;
                default:
                    logUnexpectedSwitchCase(AppPreferences.getRateStep(), "1");
                    skuList = null;
            }
        }

        return skuList;
    }

    /**
     * Prices and flags change only when the helper exists, the result succeeded and an inventory
     * arrived; the timeout is rescheduled in every case.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        lastActionTime = System.currentTimeMillis();

        try {
            if (checkHelperAndResult(result, "3")) {
                if (inventory != null) {
                    savePriceDetails(inventory);
                    updatePremiumState(inventory);
                    notifyListener();
                }
            }
        } catch (Throwable ex) {
            Analytics.logException("304", ex);
        }

        scheduleTimeout();
    }

    /**
     * Each price string is saved when non-empty, but a SKU counts as found only if its micros
     * price is also positive. PricesHaveBeenSet turns true only when all five are found in one
     * query, and it is never reset here.
     */
    private void savePriceDetails(Inventory inventory) {
        boolean priceGetPremium = false;
        boolean priceGetPremiumSub1Month = false;
        boolean priceGetPremiumSub3Months = false;
        boolean priceGetPremiumSub6Months = false;
        boolean priceGetPremiumSub12Months = false;

        SkuDetails skuDetails = inventory.getSkuDetails(getPremiumSku());
        if (skuDetails != null) {
            String price = skuDetails.getPrice();
            if (!AppUtils.isEmpty(price)) {
                priceGetPremium = true;
                AppPreferences.setPriceGetPremium(price);
            }
        }

        skuDetails = inventory.getSkuDetails(SKU_SUBSCRIPTION_1M);
        if (skuDetails != null) {
            String price = skuDetails.getPrice();
            if (!AppUtils.isEmpty(price)) {
                AppPreferences.setPriceGetPremiumSub1Month(price);

                long priceMicros = skuDetails.getPriceMicros();
                if (priceMicros > 0) {
                    priceGetPremiumSub1Month = true;
                    AppPreferences.setPriceGetPremiumSub1MonthMicros(priceMicros);
                }
            }
        }

        skuDetails = inventory.getSkuDetails(SKU_SUBSCRIPTION_3M);
        if (skuDetails != null) {
            String price = skuDetails.getPrice();
            if (!AppUtils.isEmpty(price)) {
                AppPreferences.setPriceGetPremiumSub3Months(price);

                long priceMicros = skuDetails.getPriceMicros();
                if (priceMicros > 0) {
                    priceGetPremiumSub3Months = true;
                    AppPreferences.setPriceGetPremiumSub3MonthsMicros(priceMicros);
                }
            }
        }

        skuDetails = inventory.getSkuDetails(SKU_SUBSCRIPTION_6M);
        if (skuDetails != null) {
            String price = skuDetails.getPrice();
            if (!AppUtils.isEmpty(price)) {
                AppPreferences.setPriceGetPremiumSub6Months(price);

                long priceMicros = skuDetails.getPriceMicros();
                if (priceMicros > 0) {
                    priceGetPremiumSub6Months = true;
                    AppPreferences.setPriceGetPremiumSub6MonthsMicros(priceMicros);
                }
            }
        }

        skuDetails = inventory.getSkuDetails(SKU_SUBSCRIPTION_LIFETIME);
        if (skuDetails != null) {
            String price = skuDetails.getPrice();
            if (!AppUtils.isEmpty(price)) {
                // The lifetime SKU's price goes into the 12-month preference setters.
                AppPreferences.setPriceGetPremiumSub12Months(price);

                long priceMicros = skuDetails.getPriceMicros();
                if (priceMicros > 0) {
                    priceGetPremiumSub12Months = true;
                    AppPreferences.setPriceGetPremiumSub12MonthsMicros(priceMicros);
                }
            }
        }

        if (priceGetPremium && priceGetPremiumSub1Month && priceGetPremiumSub3Months && priceGetPremiumSub6Months
            && priceGetPremiumSub12Months) {
            AppPreferences.setPricesHaveBeenSet(true);
        }
    }

    /**
     * A premium flag that has disappeared from the inventory is not revoked on the first query.
     * Example: the stored premium flag is true and query 1 lacks the purchase, so
     * RateShowAgainLater is set and the method returns with premium kept. Query 2 also lacks it,
     * finds the flag already set, and writes hasPremium false. A lost subscription goes through
     * the same two-step check below.
     */
    private void updatePremiumState(Inventory inventory) {
        Purchase getPremiumPurchase = inventory.getPurchase(getPremiumSku());
        boolean hasPremium = getPremiumPurchase != null && isPurchaseValid(getPremiumPurchase);
        if (!hasPremium && AppPreferences.hasPremium() && !AppPreferences.isRateShowAgainLater()) {
            AppPreferences.setRateShowAgainLater(true);
            return;
        }
        AppPreferences.setHasPremium(hasPremium);

        Purchase getPremiumSub1MPurchase = inventory.getPurchase(SKU_SUBSCRIPTION_1M);
        Purchase getPremiumSub3MPurchase = inventory.getPurchase(SKU_SUBSCRIPTION_3M);
        Purchase getPremiumSub6MPurchase = inventory.getPurchase(SKU_SUBSCRIPTION_6M);
        Purchase getPremiumSub1YPurchase = inventory.getPurchase(SKU_SUBSCRIPTION_1Y);
        Purchase getPremiumSubLifetimePurchase = inventory.getPurchase(SKU_SUBSCRIPTION_LIFETIME);
        boolean isSubscribed = (getPremiumSub1MPurchase != null && isPurchaseValid(getPremiumSub1MPurchase))
            || (getPremiumSub3MPurchase != null && isPurchaseValid(getPremiumSub3MPurchase))
            || (getPremiumSub6MPurchase != null && isPurchaseValid(getPremiumSub6MPurchase))
            || (getPremiumSub1YPurchase != null && isPurchaseValid(getPremiumSub1YPurchase))
            || (getPremiumSubLifetimePurchase != null && isPurchaseValid(getPremiumSubLifetimePurchase));
        if (!hasPremium && !isSubscribed && AppPreferences.getNeedToShowRate() && !AppPreferences.isRateShowAgainLater()) {
            AppPreferences.setRateShowAgainLater(true);
            return;
        }

        // Both checks passed, so the one-query grace flag is cleared for the next loss.
        if (AppPreferences.isRateShowAgainLater()) {
            AppPreferences.setRateShowAgainLater(false);
        }
        AppPreferences.setNeedToShowRate(isSubscribed);

        // The first valid auto-renewing subscription in the order 1M, 3M, 6M, lifetime, 1Y sets
        // the step. A subscription that does not auto-renew still counts in isSubscribed but
        // leaves step 0 and RateDone false.
        if (getPremiumSub1MPurchase != null && isPurchaseValid(getPremiumSub1MPurchase) && getPremiumSub1MPurchase.isAutoRenewing()) {
            AppPreferences.setRateStep(1);
            AppPreferences.setRateDone(true);
        } else if (getPremiumSub3MPurchase != null && isPurchaseValid(getPremiumSub3MPurchase) && getPremiumSub3MPurchase.isAutoRenewing()) {
            AppPreferences.setRateStep(2);
            AppPreferences.setRateDone(true);
        } else if (getPremiumSub6MPurchase != null && isPurchaseValid(getPremiumSub6MPurchase) && getPremiumSub6MPurchase.isAutoRenewing()) {
            AppPreferences.setRateStep(3);
            AppPreferences.setRateDone(true);
        } else if (getPremiumSubLifetimePurchase != null && isPurchaseValid(getPremiumSubLifetimePurchase) && getPremiumSubLifetimePurchase.isAutoRenewing()) {
            AppPreferences.setRateStep(5);
            AppPreferences.setRateDone(true);
        } else if (getPremiumSub1YPurchase != null && isPurchaseValid(getPremiumSub1YPurchase) && getPremiumSub1YPurchase.isAutoRenewing()) {
            AppPreferences.setRateStep(4);
            AppPreferences.setRateDone(true);
        } else {
            AppPreferences.setRateStep(0);
            AppPreferences.setRateDone(false);
        }
    }

    /**
     * These three queries delegate to the helper and return false, with a log, when it is missing.
     */
    public boolean isSubscribed() {
        lastActionTime = System.currentTimeMillis();

        if (checkHelperReady("10")) {
            return helper.isSubscriptionAvailable();
        } else {
            return false;
        }
    }

    public boolean isSubscriptionSupported() {
        lastActionTime = System.currentTimeMillis();

        if (checkHelperReady("11")) {
            return helper.isSubscriptionSupported();
        } else {
            return false;
        }
    }

    public boolean isInventoryReady() {
        lastActionTime = System.currentTimeMillis();

        if (checkHelperReady("12")) {
            return helper.isInventoryAvailable();
        } else {
            return false;
        }
    }

    public boolean isAsyncInProgress() {
        // Checks the helper without checkHelperReady, so a missing helper gives false with no log
        // and no timestamp update.
        return helper != null && helper.isAsyncInProgress();
    }

    /**
     * Ends a stuck async operation so that a purchase can start.
     */
    public void resetAsyncInProgress() {
        lastActionTime = System.currentTimeMillis();

        if (checkHelperReady("16")) {
            helper.flagEndAsync();
        }
    }

    public void launchSubscriptionFlow() {
        lastActionTime = System.currentTimeMillis();

        if (checkHelperReady("13")) {
            helper.launchSubscriptionFlow();
        }
    }

    /**
     * Every premium-SKU lookup in this class goes through here and uses SKU_MAIN.
     */
    private String getPremiumSku() {
        return SKU_MAIN;
    }

    /**
     * Success clears the billing-error flag. A failure whose text contains -1005 is only logged as
     * info. Any other failure sets the flag and is reported only when AppUtils.isDebug() is true.
     * A null result yields "Problem with result: null" and false.
     */
    private boolean checkResultOk(IabResult result, String code) {
        if (result != null && result.isSuccess()) {
            AppPreferences.setBillingErrorOccurred(false);
            return true;
        }

        String s = "Problem with result: " + result;
        if (s.contains(String.valueOf(-1005))) {
            Logger.info(s);
        } else if (AppUtils.isDebug()) {
            AppPreferences.setBillingErrorOccurred(true);
            Logger.error(s);
            Analytics.logException("467", new Exception(ResourceUtils.getString(R.string.event_in_app_billing_helper_error, s, code)));
        }
        return false;
    }

    private boolean checkHelperAndResult(IabResult result, String code) {
        // Short-circuits, so a missing helper skips the result check; the code gets ".1" or ".2",
        // e.g. "3.1" for a helper failure from the inventory callback.
        return checkHelperReady(code + ".1") && checkResultOk(result, code + ".2");
    }

    private boolean checkHelperReady(String code) {
        if (helper == null) {
            Logger.error("helper == null");
            Analytics.logException("306", new Exception(ResourceUtils.getString(R.string.event_in_app_billing_helper_error, "helper == null", code)));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Pausing keeps the timeout runnable from re-initializing the helper until this is set back to
     * false.
     */
    public void setPaused(boolean paused) {
        lastActionTime = System.currentTimeMillis();
        this.paused = paused;
    }

    /**
     * Holds only one listener, and a new one replaces the old; a non-null listener also holds off
     * idle re-initialization and allows retryConnection to retry.
     */
    public void setListener(PremiumStateListener listener) {
        lastActionTime = System.currentTimeMillis();
        this.listener = listener;
    }

    public void notifyListener() {
        if (listener != null) {
            listener.onPremiumStateChanged();
        }
    }

    private void logUnexpectedSwitchCase(int value, String code) {
        // E.g. value 7 with code "1" gives "switch case 7 is not defined in method 1".
        String s = "switch case " + value + " is not defined in method " + code;
        Logger.error(s);
        Analytics.logException("629", new Exception(s));
    }

    private static void reportShouldNeverHappen(String code) {
        String s = "should never happen in method " + code;
        Logger.error(s);
        Analytics.logException("630", new Exception(s));
    }

    private boolean isPurchaseValid(Purchase purchase) {
        // every purchase is accepted as valid
        return true;
    }

    /**
     * Called after a successful purchase and after each inventory update that returned data.
     */
    public interface PremiumStateListener {
        void onPremiumStateChanged();
    }
}
