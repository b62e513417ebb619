/*
 * Loads and shows two interstitial ads for users without premium: a workout ad that starts loading
 * at init and reloads after each close, and a settings ad that loads only once finish counts are
 * high enough and a delay since the stored launch timestamp has passed. init must run first,
 * because until then both ad objects stay null and every other call does nothing. The static
 * fields hold the shared state: the two ad objects, the initialized flag, the registered callback
 * and lastLoadTime, which the listener passes to that callback. Every public entry point checks
 * premium again and catches Throwable, reporting it to Analytics under a numeric tag. Listener
 * callbacks update the shown and clicked counters in AppPreferences.
 */
package com.lordaria.tabatatimer.util;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.Locale;

/**
 * Loads and shows interstitial ads for users without premium.
 */
public class AdManager {

    /**
     * Picks the ad unit in createInterstitialAd and createSettingsAd: in debug builds both ads use
     * mainAdUnitId.
     */
    public static final boolean DEBUG = AppUtils.isDebug();

    // Ad unit used in debug builds.
    private static final String mainAdUnitId = StringDecryptor.getStringResource(R.string.f);

    // Ad unit of the workout interstitial in release builds.
    private static final String testAdUnitId = StringDecryptor.getStringResource(R.string.c);

    /**
     * onLoadStarted is called from onAdLoaded and onLoadFinished from onAdFailedToLoad; both
     * receive lastLoadTime rather than the time of the event.
     */
    public interface InterstitialCallback {
        void onLoadStarted(long loadStartTime);

        void onLoadFinished(long loadStartTime);
    }

    /**
     * Read once at class load; shouldShowInterstitial compares the finished tabata count against
     * it.
     */
    private static final int defaultLastSeconds = ResourceUtils.getInteger(R.integer.default_last_seconds_for_sound);
    /**
     * Read once at class load; shouldShowInterstitial compares the finished interval count against
     * it.
     */
    private static final int soundCount = ResourceUtils.getInteger(R.integer.sound_count);
    /**
     * Converted from seconds to milliseconds, so a resource value of 3 gives 3000; this is
     * subtracted from the current time to back-date lastLoadTime.
     */
    private static final long finishAllSoundDurationMs = ResourceUtils.getInteger(R.integer.finish_all_sound_duration_in_seconds) * 1000L;

    /**
     * Settings ad unit, used only when DEBUG is false.
     */
    private static final String settingsAdUnitId = StringDecryptor.getStringResource(R.string.j);
    /**
     * Minimum finished tabata count for the settings ad, checked by loadSettingsAdIfNeeded and
     * isSettingsAdReady.
     */
    private static final int defaultColorId = ResourceUtils.getInteger(R.integer.default_color_id);
    /**
     * Minimum finished interval count for the settings ad; reaching either this or the tabata
     * minimum is enough.
     */
    private static final int secondaryColorId = ResourceUtils.getInteger(R.integer.secondary_color_id);

    public static final String sharedAdUnitId = StringDecryptor.getStringResource(R.string.lt);
    public static final String sharedAdExtra = StringDecryptor.getStringResource(R.string.kd);

    /**
     * The single registered listener; setCallback replaces it, and while it is null the load
     * results go unreported.
     */
    private static InterstitialCallback callback;
    /**
     * Set as soon as initialize has been called, without waiting for onInitialized; stays false
     * for premium users, because init returns before this point.
     */
    private static boolean initialized;
    private static InterstitialAd interstitialAd;
    /**
     * Written just before each loadAd call and handed to the callback on success or failure.
     */
    private static long lastLoadTime;
    private static InterstitialAd settingsInterstitialAd;

    public static void init() {
        try {
            // Premium users get no SDK initialization and no ad objects, so later load and show
            // calls find null ads and skip.
            final boolean isPremium = PurchaseManager.hasPremium();

            if (isPremium) {
                return;
            }

            // The completion callback does nothing, so the ads are created and the first load is
            // requested without waiting for initialization to finish.
            MobileAds.initialize(AppUtils.getContext(), AdManager::onInitialized);
            initialized = true;
            // Only the workout ad starts loading here; the settings ad is created idle and is
            // loaded later by loadSettingsAdIfNeeded.
            createInterstitialAd();
            createSettingsAd();

        } catch (Throwable error) {
            // Catches every Throwable so that an ad SDK failure cannot break app startup.
            Analytics.logException("308", error);
        }
    }

    private static void onInitialized(InitializationStatus status) {
        // no op
    }

    /*
    ========================================================================
    Interstitial Ad
    ========================================================================
     */

    public static boolean isInitialized() {
        return initialized;
    }

    private static void createInterstitialAd() {
        try {
            interstitialAd = new InterstitialAd(AppUtils.getContext());
            interstitialAd.setAdUnitId(DEBUG ? mainAdUnitId : testAdUnitId);
            // The listener is attached before the first load so that the result of that load
            // reaches onAdLoaded or onAdFailedToLoad.
            setupInterstitialListener();
            loadInterstitialAd();

        } catch (Throwable error) {
            Analytics.logException("619", error);
        }
    }

    private static void loadInterstitialAd() {
        try {
            final boolean hasPremium = PurchaseManager.hasPremium();
            // Skips when an ad is already loaded or loading, when the user has premium, or when
            // AppUtils.canShowAds refuses.
            final boolean shouldLoadAd = interstitialAd != null && !interstitialAd.isLoaded() && !interstitialAd.isLoading() && !hasPremium && AppUtils.canShowAds();

            if (shouldLoadAd) {
                // Always back-dated, the same as loadInterstitial(false).
                lastLoadTime = System.currentTimeMillis() - finishAllSoundDurationMs;
                // The app volume is set to zero before every load of either ad.
                MobileAds.setAppVolume(0.0F);
                interstitialAd.loadAd(new AdRequest.Builder().build());

                Analytics.logItemView("c_interstitial_ad_load");
            }

        } catch (Throwable error) {
            Analytics.logException("735", error);
        }
    }

    /**
     * Starts loading a new ad unless one is already loading.
     *
     * @param showNow true to record the load start as now, false to back-date it by the finish sound duration.
     * @return whether loading was started.
     */
    public static boolean loadInterstitial(boolean showNow) {
        // Unlike loadInterstitialAd, this skips only a missing ad, a load in progress and premium;
        // it checks neither isLoaded nor canShowAds.
        boolean isLoading = false;

        try {
            final boolean hasPremium = PurchaseManager.hasPremium();
            isLoading = interstitialAd != null && !interstitialAd.isLoading() && !hasPremium;

            if (isLoading) {
                // With showNow false and a duration of 3000 ms, a load started at time t records t
                // − 3000; with showNow true it records t.
                lastLoadTime = System.currentTimeMillis() - (showNow ? 0 : finishAllSoundDurationMs);
                MobileAds.setAppVolume(0.0F);
                interstitialAd.loadAd(new AdRequest.Builder().build());

                Analytics.logItemView("c_interstitial_ad_load");
            }

        } catch (Throwable error) {
            Analytics.logException("736", error);
        }

        // False when the ad is null, already loading, the user has premium, or an exception is
        // thrown before the flag is assigned.
        return isLoading;
    }

    public static boolean shouldShowInterstitial() {
        final boolean hasPremium = PurchaseManager.hasPremium();

        final int tabataCount = AppPreferences.getFinishedTabatasCount();
        final int intervalCount = AppPreferences.getFinishedIntervalsCount();
        // Either count is enough: with thresholds of 3 and 5, a user with 2 finished tabatas and 5
        // finished intervals qualifies.
        final boolean eligibleCount = tabataCount >= defaultLastSeconds || intervalCount >= soundCount;

        // When an ad is already loaded, canShowAds is not consulted; otherwise the answer depends
        // on whether a load could still be started.
        return !hasPremium && eligibleCount && (isInterstitialLoaded() || AppUtils.canShowAds());
    }

    public static boolean isInterstitialLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    public static void showInterstitial() {
        try {
            final boolean hasPremium = PurchaseManager.hasPremium();

            // Shows only an ad that has finished loading; it never triggers a load itself.
            if (!hasPremium && interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();

                // Showing while state listeners exist and a workout is processing is reported as a
                // non-fatal exception with tag "1".
                if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
                    reportWorkoutRunning("1");
                }
            }

        } catch (Throwable error) {
            Analytics.logException("309", error);
        }
    }

    private static void setupInterstitialListener() {
        // Reported as tag "1"; without an ad there is nothing to attach the listener to.
        if (interstitialAd == null) {
            reportUnexpectedState("1");
            return;
        }

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // The callback is told before the error code is filtered, so it hears about every
                // failure, including network errors and empty fills.
                if (callback != null) {
                    callback.onLoadFinished(lastLoadTime);
                }

                if (error != null) {
                    final int code = error.getCode();

                    // Network errors and empty fills are not reported.
                    if (code != AdRequest.ERROR_CODE_NETWORK_ERROR && code != AdRequest.ERROR_CODE_NO_FILL) {
                        String eventName;

                        // Internal and invalid-request errors get fixed event strings; any other
                        // code is formatted into a generic string.
                        if (code == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                            eventName = ResourceUtils.getString(R.string.event_interstitial_ad_failed_to_load_code_0);
                        } else if (code == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                            eventName = ResourceUtils.getString(R.string.event_interstitial_ad_failed_to_load_code_1);
                        } else {
                            eventName = ResourceUtils.getString(R.string.event_interstitial_ad_failed_to_load, new Object[]{code});
                        }

                        Logger.d(eventName);
                        // Sent as a view_item event whose item name is the event string, which
                        // Analytics cuts to 100 characters.
                        Analytics.logViewItem("c_interstitial_ad_load_error", eventName);
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                if (callback != null) {
                    callback.onLoadStarted(lastLoadTime);
                }

                Analytics.logItemView("c_interstitial_ad_loaded");
            }

            @Override
            public void onAdOpened() {
                // The shown count is incremented before it is read, so the ratio below already
                // includes this showing.
                AppPreferences.setShownAdCount(AppPreferences.getShownAdCount() + 1);

                String fillRate = null;
                if (AppPreferences.getShownAdCount() > 0 && AppPreferences.getFinishedTabatasCount() > 0) {
                    // Ads shown per finished tabata, formatted with the US locale: 3 shown ads
                    // over 6 tabatas gives 0.5. With no finished tabatas the item name stays null
                    // and no division happens.
                    fillRate = String.format(Locale.US, ResourceUtils.getString(R.string.event_show_interstitial_ad), (float) AppPreferences.getShownAdCount() / AppPreferences.getFinishedTabatasCount());
                }
                Analytics.logViewItem("c_interstitial_ad_show", fillRate);
            }

            @Override
            public void onAdLeftApplication() {
                // Leaving the app through the ad counts as a click; the ratio is clicks per shown
                // ad, so 1 click over 4 shows gives 0.25.
                AppPreferences.setClickedAdCount(AppPreferences.getClickedAdCount() + 1);

                String clickRate = null;
                if (AppPreferences.getClickedAdCount() > 0 && AppPreferences.getShownAdCount() > 0) {
                    clickRate = String.format(Locale.US, ResourceUtils.getString(R.string.event_click_interstitial_ad), (float) AppPreferences.getClickedAdCount() / AppPreferences.getShownAdCount());
                }
                Analytics.logViewItem("c_interstitial_ad_click", clickRate);
            }

            @Override
            public void onAdClosed() {
                // Reloads through loadInterstitial(false), which back-dates lastLoadTime.
                if (AppUtils.canShowAds()) {
                    loadInterstitial(false);
                }
                // Resetting the launch timestamp restarts the 10- and 15-minute waits that the
                // settings ad checks.
                AppPreferences.setAppLaunchTimestampNow();
            }
        });
    }

    /**
     * Replaces any earlier callback; passing null stops the notifications.
     */
    public static void setCallback(InterstitialCallback callback) {
        AdManager.callback = callback;
    }

    /*
    ========================================================================
    Ad for Main Settings
    ========================================================================
     */

    private static void createSettingsAd() {
        try {
            settingsInterstitialAd = new InterstitialAd(AppUtils.getContext());
            settingsInterstitialAd.setAdUnitId(DEBUG ? mainAdUnitId : settingsAdUnitId);
            // No load is requested here, unlike the workout ad.
            setupSettingsListener();

        } catch (Throwable error) {
            Analytics.logException("716", error);
        }
    }

    public static void loadSettingsAdIfNeeded() {
        try {
            final boolean hasPremium = PurchaseManager.hasPremium();
            final int tabataCount = AppPreferences.getFinishedTabatasCount();
            final int intervalCount = AppPreferences.getFinishedIntervalsCount();
            final boolean eligibleCount = tabataCount >= defaultColorId || intervalCount >= secondaryColorId;
            // The settings ad may start loading only when more than 600000 ms have passed since
            // the stored launch timestamp, which a close of either ad resets.
            final boolean eligibleDelay = System.currentTimeMillis() > AppPreferences.getAppLaunchTimestamp() + 10 * 60 * 1000L /*10.min.*/;
            // Every condition must hold: the ad exists and is neither loaded nor loading, the user
            // has no premium, the delay has passed, a count threshold is met and canShowAds allows
            // it.
            final boolean shouldLoadAd = settingsInterstitialAd != null && !settingsInterstitialAd.isLoaded() && !settingsInterstitialAd.isLoading() && !hasPremium && eligibleDelay && eligibleCount && AppUtils.canShowAds();

            if (shouldLoadAd) {
                MobileAds.setAppVolume(0.0F);
                settingsInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

        } catch (Throwable error) {
            Analytics.logException("737", error);
        }
    }

    private static void reloadSettingsAd() {
        try {
            final boolean hasPremium = PurchaseManager.hasPremium();
            // Used after a close, so it skips the count, delay and isLoaded checks that
            // loadSettingsAdIfNeeded applies.
            final boolean shouldLoadAd = settingsInterstitialAd != null && !settingsInterstitialAd.isLoading() && !hasPremium && AppUtils.canShowAds();

            if (shouldLoadAd) {
                MobileAds.setAppVolume(0.0F);
                settingsInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

        } catch (Throwable error) {
            Analytics.logException("738", error);
        }
    }

    /**
     * Ready means loaded, no premium, a count threshold met and more than 900000 ms since the
     * launch timestamp; canShowAds is not checked here.
     */
    public static boolean isSettingsAdReady() {
        final boolean hasPremium = PurchaseManager.hasPremium();
        final int tabataCount = AppPreferences.getFinishedTabatasCount();
        final int intervalCount = AppPreferences.getFinishedIntervalsCount();
        final boolean eligibleCount = tabataCount >= defaultColorId || intervalCount >= secondaryColorId;
        // Showing needs a longer delay than the one required to start loading.
        final boolean eligibleDelay = System.currentTimeMillis() > AppPreferences.getAppLaunchTimestamp() + 15 * 60 * 1000L /*15.min.*/;

        return settingsInterstitialAd != null && settingsInterstitialAd.isLoaded() && !hasPremium && eligibleDelay && eligibleCount;
    }

    public static void showSettingsAd() {
        try {
            final boolean hasPremium = PurchaseManager.hasPremium();

            // Checks only premium and loaded state; the count and delay rules are checked only in
            // isSettingsAdReady.
            if (!hasPremium && settingsInterstitialAd != null && settingsInterstitialAd.isLoaded()) {
                settingsInterstitialAd.show();
            }

        } catch (Throwable error) {
            Analytics.logException("717", error);
        }
    }

    /**
     * Unlike the workout listener, this one notifies no callback and updates no shown or click
     * counters.
     */
    private static void setupSettingsListener() {
        if (settingsInterstitialAd == null) {
            reportUnexpectedState("2");
            return;
        }

        settingsInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // A null error is ignored, and network and empty-fill codes are filtered out as in
                // the workout listener.
                if (error != null) {
                    final int code = error.getCode();

                    // Network errors and empty fills are not reported.
                    if (code != AdRequest.ERROR_CODE_NETWORK_ERROR && code != AdRequest.ERROR_CODE_NO_FILL) {
                        String eventName;

                        if (code == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                            eventName = ResourceUtils.getString(R.string.event_interstitial_settings_ad_failed_to_load_code_0);
                        } else if (code == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                            eventName = ResourceUtils.getString(R.string.event_interstitial_settings_ad_failed_to_load_code_1);
                        } else {
                            eventName = ResourceUtils.getString(R.string.event_interstitial_settings_ad_failed_to_load, new Object[]{code});
                        }

                        Logger.d(eventName);
                        Analytics.logViewItem("c_interstitial_settings_ad_load_error", eventName);
                    }
                }
            }

            @Override
            public void onAdClosed() {
                // Because the timestamp is reset after the reload starts, the next
                // isSettingsAdReady call returns false until another 15 minutes have passed.
                reloadSettingsAd();
                AppPreferences.setAppLaunchTimestampNow();
            }
        });
    }

    /**
     * Reloads the interstitial ad if needed.
     */
    public static void reloadInterstitialIfNeeded() {
        // Premium is checked here and again inside loadInterstitialAd.
        final boolean hasPremium = PurchaseManager.hasPremium();

        if (!hasPremium) {
            loadInterstitialAd();
        }
    }

    private static void reportUnexpectedState(String method) {
        // The passed tag ends up in both the debug log and the non-fatal report, which is sent
        // under tag "622".
        final String errorMsg = "should never happen in method " + method;
        Logger.d(errorMsg);

        Analytics.logException("622", new Exception(errorMsg));
    }

    private static void reportWorkoutRunning(String method) {
        final String errorMsg = "workout running in method " + method;
        Logger.d(errorMsg);

        // Sent under tag "1111"; reaching this does not stop the ad that has already been shown.
        Analytics.logException("1111", new Exception(errorMsg));
    }
}
