/*
 * Settings screen that shows a root settings fragment and swaps in sub-screens on request, each
 * pushed onto the platform fragment back stack so that Back returns to the previous one. Unless
 * the user has premium or ads are disabled, it places a banner ad in the settings container and
 * keeps the ad view in step with pause, resume and destroy. It adds up the time spent in the
 * foreground across resumes and recreation. That total schedules an interstitial ad load and
 * decides whether to show that ad when the screen finishes. Back presses are offered to the
 * visible fragment first.
 */
package com.lordaria.tabatatimer.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.dialog.AttributionDialog;
import com.lordaria.tabatatimer.ui.dialog.VersionHistoryDialog;
import com.lordaria.tabatatimer.ui.fragment.BackupExportFragment;
import com.lordaria.tabatatimer.ui.fragment.BackupImportFragment;
import com.lordaria.tabatatimer.ui.fragment.ColorsSettingsFragment;
import com.lordaria.tabatatimer.ui.fragment.CountdownFragment;
import com.lordaria.tabatatimer.ui.fragment.CustomSoundsFragment;
import com.lordaria.tabatatimer.ui.fragment.DefaultValuesFragment;
import com.lordaria.tabatatimer.ui.fragment.DefaultValuesFragment2;
import com.lordaria.tabatatimer.ui.fragment.GoogleFitSettingsFragment;
import com.lordaria.tabatatimer.ui.fragment.MusicSettingsFragment;
import com.lordaria.tabatatimer.ui.fragment.OtherSettingsFragment;
import com.lordaria.tabatatimer.ui.fragment.SettingsFragment;
import com.lordaria.tabatatimer.ui.fragment.SetupAndroidWearFragment;
import com.lordaria.tabatatimer.ui.fragment.SoundSettingsFragment;
import com.lordaria.tabatatimer.ui.fragment.StatisticsFragment;
import com.lordaria.tabatatimer.ui.fragment.TimerSettingsFragment;
import com.lordaria.tabatatimer.ui.fragment.VibrationPreferencesFragment;
import com.lordaria.tabatatimer.ui.fragment.VoicePreferencesFragment;
import com.lordaria.tabatatimer.util.ActivityFrameMetricsMonitor;
import com.lordaria.tabatatimer.util.AdManager;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

public class SettingsActivity extends GoogleFitActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.settings)
    ViewGroup settings;
    @BindView(R.id.counter)
    TextView counter;

    /**
     * Banner view; null when no banner was created, or after onDestroy has destroyed it.
     */
    private AdView adView;
    /**
     * Wall-clock time of the latest onResume, which onPause uses to measure the visible stretch.
     */
    private long resumedAt;
    /**
     * Total milliseconds spent between resume and pause so far, saved under key "1" so it survives
     * recreation.
     */
    private long elapsedTime;

    /**
     * Both tasks are created lazily and reused, so the posted instance is the one that is later
     * removed.
     */
    private Runnable interstitialTask;
    private Runnable counterTask;

    /**
     * Launches the screen; any failure to start is logged to analytics rather than thrown.
     */
    public static void start(Activity activity) {
        try {
            Intent intent = new Intent(activity, SettingsActivity.class);
            activity.startActivity(intent);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("11", e, R.string.message_unknown_error);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As in the other screens, AppUtils is set up before super.onCreate when it has no context
        // yet.
        if (AppUtils.getContext() == null) AppUtils.init(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (AppPreferences.keepScreenOnAllScreens.equals(AppPreferences.getKeepScreenOn())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (AppPreferences.valueDisableKeyguardAllScreens.equals(AppPreferences.getDisableKeyguard())) {
            if (AppUtils.isOreoMr1OrLater()) {
                setShowWhenLocked(true);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                );
            }
        }

        // Called here and from onNewIntent so that the notification action is counted however the
        // screen is reached.
        handleLaunchIntent();

        App.applyRequestedOrientation(this);
        SoundPlayer2.setVolumeControlStream(this);

        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        App.applyToolbarFont(toolbar);

        // Needs the bound settings container, so it must follow ButterKnife.bind.
        loadBanner();

        // A pending import-update flag is cleared on creation, so onResume does not immediately
        // finish this new instance.
        if (AppPreferences.isImportUpdateSettings()) AppPreferences.setImportUpdateSettings(false);

        // Only a fresh start installs the root fragment. After recreation the fragment manager
        // restores the stack, and only elapsedTime needs reading back.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, SettingsFragment.newInstance(), SettingsFragment.class.getSimpleName())
                    .commit();
        } else {
            elapsedTime = savedInstanceState.getLong("1", 0L);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunchIntent();
    }

    /**
     * Logs one analytics event when the launch intent carries the notification action, then clears
     * the action so a later pass over the same intent does not count it again.
     */
    private void handleLaunchIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (!AppUtils.isEmpty(action)) {
                if ("com.lordaria.tabatatimer.util.action.7".equals(action)) {
                    Analytics.logItemView("c_notification_google_fit_error_click");
                    intent.setAction(null);
                }
            }
        }
    }

    private void loadBanner() {
        // Premium users get no banner, and neither does anyone when ads are not allowed; adView
        // then stays null, which the lifecycle methods check.
        if (PurchaseManager.hasPremium() || !AppUtils.canShowAds()) return;

        try {
            if (!AdManager.isInitialized()) {
                // Initializes the ads SDK only when AdManager reports it has not been initialized.
                // The completion callback does nothing, and the banner is set up right away
                // without waiting for it.
                MobileAds.initialize(AppUtils.getContext(), SettingsActivity::onAdsInitialized);
            }
            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            // The DEBUG flag picks which of the two AdManager unit ids is used.
            adView.setAdUnitId(AdManager.DEBUG ? AdManager.sharedAdUnitId : AdManager.sharedAdExtra);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    if (loadAdError != null) {
                        int errorCode = loadAdError.getCode();
                        // Network errors and no-fill are ignored. Internal and invalid-request
                        // errors get fixed messages, and any other code is inserted into a
                        // formatted message; each is then logged and sent to analytics.
                        if (errorCode != AdRequest.ERROR_CODE_NETWORK_ERROR && errorCode != AdRequest.ERROR_CODE_NO_FILL) {
                            String message;
                            if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                                message = ResourceUtils.getString(R.string.event_banner_ad_failed_to_load_code_0);
                            } else if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                                message = ResourceUtils.getString(R.string.event_banner_ad_failed_to_load_code_1);
                            } else {
                                message = ResourceUtils.getString(R.string.event_banner_ad_failed_to_load, errorCode);
                            }
                            Logger.d(message);
                            Analytics.logViewItem("c_interstitial_banner_ad_load_error", message);
                        }
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    // Leaving the app through the ad records a new launch timestamp in the
                    // preferences.
                    AppPreferences.setAppLaunchTimestampNow();
                }
            });
            // The container is emptied and the ad view is detached from any earlier parent before
            // it is added, since a view can have only one parent.
            if (settings.getChildCount() > 0) settings.removeAllViews();
            if (adView != null && adView.getParent() != null) {
                ViewGroup adViewParent = (ViewGroup) adView.getParent();
                adViewParent.removeView(adView);
            }
            settings.addView(adView);
            // Sets the ads SDK's app volume to zero before the request is made.
            MobileAds.setAppVolume(0);
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Throwable e) {
            Analytics.logException("1173", e);
        }
    }

    /**
     * Posts the interstitial load so that it fires once 35 s of visible time have passed in total.
     * With elapsedTime at 20000 the delay is 15000 ms; at 36000 the delay is the 1000 ms floor.
     * Nothing is scheduled for premium users.
     */
    private void scheduleInterstitial() {
        if (PurchaseManager.hasPremium()) return;

        if (interstitialTask == null) interstitialTask = AdManager::loadSettingsAdIfNeeded;
        AppUtils.postDelayed(interstitialTask, elapsedTime >= 35000 ? 1000 : 35000 - elapsedTime);
    }

    private void scheduleCounter(long delay) {
        if (!ActivityFrameMetricsMonitor.isSampleFull()) {
            if (counterTask == null) counterTask = () -> updateCounter();
            AppUtils.postDelayed(counterTask, delay);
        }
    }

    /**
     * Marks the counter and polls again after 80 ms while performance is poor, otherwise after 30
     * s; scheduleCounter stops once the sample is full.
     */
    private void updateCounter() {
        if (counter != null) {
            boolean isPerformancePoor = ActivityFrameMetricsMonitor.isPerformancePoor();
            if (isPerformancePoor) counter.setText("1");
            scheduleCounter(isPerformancePoor ? 80 : 30000);
        }
    }

    private void cancelInterstitial() {
        if (interstitialTask != null) AppUtils.removeCallbacks(interstitialTask);
    }

    private void cancelCounter() {
        if (counterTask != null) AppUtils.removeCallbacks(counterTask);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the import-update flag was set while this screen was away, it clears the flag and
        // closes instead of resuming. If finish fails, the failure is logged and resuming
        // continues.
        if (AppPreferences.isImportUpdateSettings()) {
            AppPreferences.setImportUpdateSettings(false);
            try {
                finish();
                return;
            } catch (Throwable e) {
                Analytics.logExceptionWithResId("1323", e, R.string.message_unknown_error);
            }
        }

        if (adView != null) {
            try {
                adView.resume();
            } catch (Throwable e) {
                Analytics.logException("1174", e);
            }
        }
        // Starts the visible stretch that onPause adds to elapsedTime.
        resumedAt = System.currentTimeMillis();
        scheduleInterstitial();

        // The frame-metrics counter runs only in debug builds with monitoring on, starting 5 s
        // after each resume.
        if (ActivityFrameMetricsMonitor.isEnabled() && AppUtils.isDebug()) {
            scheduleCounter(5000);
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            try {
                adView.pause();
            } catch (Throwable e) {
                Analytics.logException("1175", e);
            }
        }
        // Only the counter is cancelled here; the interstitial task stays posted until onStop.
        cancelCounter();
        super.onPause();

        // Example: 25000 ms from earlier plus 18000 ms this time gives 43000. That passes the
        // 40000 check below when the screen is finishing, so a ready ad is shown on the way out.
        elapsedTime += (System.currentTimeMillis() - resumedAt);

        if (elapsedTime > 40000 && isFinishing()) {
            if (AdManager.isSettingsAdReady()) AdManager.showSettingsAd();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removing the pending interstitial load here means no load fires after the screen stops.
        cancelInterstitial();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Stored under the same key "1" that onCreate reads back; a failure is logged rather
            // than thrown.
            outState.putLong("1", elapsedTime);
        } catch (Throwable e) {
            Analytics.logException("719", e);
        }
    }

    /**
     * Picks DefaultValuesFragment2 when AppPreferences.isMinutes() is true and
     * DefaultValuesFragment otherwise, and tags the transaction with the chosen class's simple
     * name.
     */
    public void openDefaultValuesFragment() {
        boolean isMinutes = AppPreferences.isMinutes();
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, isMinutes ? DefaultValuesFragment2.newInstance() : DefaultValuesFragment.newInstance(),
                        isMinutes ? DefaultValuesFragment2.class.getSimpleName() : DefaultValuesFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Each open method from here on replaces the content fragment with a new sub-screen tagged by
     * its simple class name. It plays the enter animation both on entering and on popping back,
     * and adds the transaction to the back stack so that Back returns to the prior screen.
     */
    public void openOtherSettingsFragment() {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, OtherSettingsFragment.newInstance(), OtherSettingsFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public void openTimerSettingsFragment() {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, TimerSettingsFragment.newInstance(), TimerSettingsFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public void openSoundSettingsFragment() {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, SoundSettingsFragment.newInstance(), SoundSettingsFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public void openCustomSoundsFragment() {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, CustomSoundsFragment.newInstance(-1), CustomSoundsFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public void openCountdownFragment() {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, CountdownFragment.newInstance(), CountdownFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public void openVoicePreferencesFragment() {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, VoicePreferencesFragment.newInstance(), VoicePreferencesFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public void openMusicSettingsFragment() {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, MusicSettingsFragment.newInstance(), MusicSettingsFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public void openVibrationPreferencesFragment() {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, VibrationPreferencesFragment.newInstance(), VibrationPreferencesFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public void openColorsSettingsFragment() {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, ColorsSettingsFragment.newInstance(), ColorsSettingsFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public void openSetupAndroidWearFragment() {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, SetupAndroidWearFragment.newInstance(), SetupAndroidWearFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public void openGoogleFitSettingsFragment() {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, GoogleFitSettingsFragment.newInstance(), GoogleFitSettingsFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public void openBackupFragment() {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, BackupExportFragment.newInstance(), BackupExportFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public void openBackupImportFragment() {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, BackupImportFragment.newInstance(), BackupImportFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public void openStatisticsFragment() {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, StatisticsFragment.newInstance(), StatisticsFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Dialogs go through the support fragment manager, unlike the settings screens, which use the
     * platform one.
     */
    public void showVersionHistoryDialog() {
        VersionHistoryDialog.newInstance().show(getSupportFragmentManager(), null);
    }

    public void showAttributionDialog() {
        AttributionDialog.newInstance().show(getSupportFragmentManager(), null);
    }

    @Override
    public void onBackPressed() {
        // While the screen is not finishing, the fragment in the content area gets the first
        // chance at Back. If it is added, implements BackPressHandler and returns true, the press
        // is consumed; otherwise default back handling runs.
        if (!isFinishing()) {
            Fragment fragment = findFragment(getFragmentManager(), R.id.content);
            if (isFragmentAdded(fragment) &&
                    BackPressHandler.class.isAssignableFrom(fragment.getClass())) {
                if (((BackPressHandler) fragment).handleBackPress()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Destroys the banner and drops the reference; a failure is logged, and the container is
        // still cleared.
        if (adView != null) {
            try {
                adView.destroy();
                adView = null;
            } catch (Throwable e) {
                Analytics.logException("1176", e);
            }
        }
        removeSettingsViews();
        super.onDestroy();
    }

    /**
     * Checks settings for null and for children before clearing, and logs rather than throws on
     * failure.
     */
    private void removeSettingsViews() {
        try {
            if (settings != null && settings.getChildCount() > 0) settings.removeAllViews();
        } catch (Throwable e) {
            Analytics.logException("721", e);
        }
    }

    /**
     * Drops the banner at once when the user now has premium; without premium nothing changes.
     */
    public void clearBannerIfPaid() {
        if (PurchaseManager.hasPremium()) removeSettingsViews();
    }

    /**
     * Unchecked cast to the caller's expected type; a mismatch surfaces as a ClassCastException
     * where the result is used.
     */
    private <T extends Fragment> T findFragment(FragmentManager fm, int id) {
        return (T) fm.findFragmentById(id);
    }

    /**
     * False for null as well as for a fragment that is not attached.
     */
    private static boolean isFragmentAdded(Fragment fragment) {
        return fragment != null && fragment.isAdded();
    }

    /**
     * Completion callback required by MobileAds.initialize; the banner does not wait on it.
     */
    private static void onAdsInitialized(InitializationStatus initializationStatus) {
        // do nothing
    }
}
