/*
 * Settings screen for one tabata, whose id arrives as an intent extra and is passed to the
 * settings fragments. The fragments are framework fragments placed in R.id.content. The first is
 * added on creation, and each show method pushes a sub-screen onto the back stack. For users
 * without premium who are online, a banner is loaded into the settings container, an ad refresh is
 * scheduled from time spent on screen, and a settings ad may show when the activity finishes. The
 * result code and the accumulated time are saved and restored across recreation, and in debug
 * builds a counter polls frame metrics.
 */
package com.lordaria.tabatatimer.ui.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.CustomSoundsFragment;
import com.lordaria.tabatatimer.ui.fragment.MusicSettingsFragment2;
import com.lordaria.tabatatimer.ui.fragment.SoundSettingsFragment2;
import com.lordaria.tabatatimer.ui.fragment.TimerSettingsFragment2;
import com.lordaria.tabatatimer.ui.fragment.WorkoutSettingsFragment;
import com.lordaria.tabatatimer.ui.fragment.WorkoutVibrationFragment;
import com.lordaria.tabatatimer.ui.fragment.WorkoutVoiceFragment;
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
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

public class WorkoutSettingsActivity extends AppCompatActivity {

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.settings) ViewGroup settings;
    @BindView(R.id.counter) TextView counter;

    private AdView adView;

    /**
     * Set to -1 when the extra is missing; the timer, sound and custom-sound show methods refuse
     * to open with a negative id.
     */
    private long tabataId;

    /**
     * Both tasks are created once and reused, so removeCallbacks receives the same instance that
     * was posted.
     */
    private Runnable adRefreshTask;
    private Runnable counterTask;

    /**
     * Milliseconds spent resumed, summed over every pause and carried through recreation under key
     * "1".
     */
    private long elapsedTime;
    /**
     * Wall-clock time of the latest onResume; onPause subtracts it to add the last stretch to
     * elapsedTime.
     */
    private long lastResumeTime;

    /**
     * These mirror the result code, so it can be saved and set again after recreation.
     */
    private boolean tabataUpdated;
    private boolean settingsChanged;

    public static void startForResult(Fragment fragment, int requestCode, long tabataId) {
        try {
            Intent intent = new Intent(fragment.getContext(), WorkoutSettingsActivity.class)
                    .putExtra("arg_tabata_id", tabataId);
            // Started from a fragment, so the result codes 43 and 46 arrive in that fragment's
            // onActivityResult.
            fragment.startActivityForResult(intent, requestCode);
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1127", t, R.string.message_unknown_error);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initialize the app utils if they are not initialized yet
        if (AppUtils.getContext() == null) {
            AppUtils.init(this, false);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // prevent screen from going into sleep if specified in preferences
        if (AppPreferences.keepScreenOnAllScreens.equals(AppPreferences.getKeepScreenOn())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // enable visibility over lock screen if specified in preferences
        if (AppPreferences.valueDisableKeyguardAllScreens.equals(AppPreferences.getDisableKeyguard())) {
            // FLAG_DISMISS_KEYGUARD and FLAG_SHOW_WHEN_LOCKED are deprecated in API level 27
            if (AppUtils.isOreoMr1OrLater()) {
                setShowWhenLocked(true);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }

        App.applyRequestedOrientation(this);

        SoundPlayer2.setVolumeControlStream(this);

        // apply butterknife binding
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        App.applyToolbarFont(toolbar);

        if (getIntent() != null) {
            // Falls back to -1 when the extra is absent, matching the null-intent case.
            tabataId = getIntent().getLongExtra("arg_tabata_id", -1);
        } else {
            tabataId = -1;
        }

        // Runs after ButterKnife.bind, because it adds the banner to the bound settings container.
        loadAds();

        // Cleared on creation, so the onResume check does not immediately close a freshly created
        // instance.
        if (AppPreferences.isImportUpdateSettings()) {
            AppPreferences.setImportUpdateSettings(false);
        }

        if (savedInstanceState == null) {
            if (tabataId >= 0) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.content, WorkoutSettingsFragment.newInstance(tabataId),
                                WorkoutSettingsFragment.class.getSimpleName())
                        .commit();
            } else {
                // should never happen
                reportUnexpectedCall("2");
                // unknown error
                ToastUtils.show(R.string.message_unknown_error);
            }
        } else {
            // The restored time lets the ad refresh delay and the 40-second check continue from
            // the previous instance.
            elapsedTime = savedInstanceState.getLong("1", 0);
            // Going through the setters reapplies the result code for this new instance; updated
            // takes precedence over settings changed.
            if (savedInstanceState.getBoolean("2")) {
                markTabataUpdated();
            } else if (savedInstanceState.getBoolean("3")) {
                markSettingsChanged();
            }
        }
    }

    private void loadAds() {
        // Premium users and offline devices get no banner.
        if (PurchaseManager.hasPremium() || !AppUtils.isOnline()) return;

        try {
            if (!AdManager.isInitialized()) {
                // Initialisation starts only when AdManager reports it has not happened yet; the
                // completion callback does nothing.
                MobileAds.initialize(AppUtils.getContext(), WorkoutSettingsActivity::onAdsInitialized);
            }

            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            // AdManager.DEBUG selects which of the two unit ids the banner uses.
            adView.setAdUnitId(AdManager.DEBUG ? AdManager.sharedAdUnitId : AdManager.sharedAdExtra);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    if (error != null) {
                        int code = error.getCode();
                        // network errors and "no fill" are not reported
                        if (code != 2 && code != 3) {
                            String text;
                            // Codes 0 and 1 use dedicated messages. Any other reported code is
                            // formatted into a general one, and each is logged as an exception
                            // under 1178.
                            if (code == 0) {
                                text = ResourceUtils.getString(R.string.event_banner_ad_failed_to_load_code_0);
                            } else if (code == 1) {
                                text = ResourceUtils.getString(R.string.event_banner_ad_failed_to_load_code_1);
                            } else {
                                text = ResourceUtils.getString(R.string.event_banner_ad_failed_to_load,
                                        new Object[]{code});
                            }
                            Logger.d(text);
                            Analytics.logException("1178", new Exception(text));
                        }
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    // Leaving the app from the ad resets the stored launch timestamp.
                    AppPreferences.setAppLaunchTimestampNow();
                }
            });

            // The container is emptied first, so it holds only this banner.
            if (settings.getChildCount() > 0) {
                settings.removeAllViews();
            }

            if (adView != null && adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            settings.addView(adView);
            // Ad audio is muted before the request.
            MobileAds.setAppVolume(0f);
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Throwable t) {
            Analytics.logException("1181", t);
        }
    }

    private void scheduleAdRefresh() {
        if (!PurchaseManager.hasPremium()) {
            if (adRefreshTask == null) {
                adRefreshTask = AdManager::loadSettingsAdIfNeeded;
            }
            // the task runs once 35 seconds have been spent on this screen, at least 1 second from now
            long delay = (elapsedTime >= 35000L ? 1000 : 35000L - elapsedTime);
            AppUtils.postDelayed(adRefreshTask, delay);
        }
    }

    private void scheduleCounterUpdate(long millis) {
        // Polling stops once the frame-metrics sample is full, so no further update is posted.
        if (!ActivityFrameMetricsMonitor.isSampleFull()) {
            if (counterTask == null) {
                counterTask = this::updateCounter;
            }
            AppUtils.postDelayed(counterTask, millis);
        }
    }

    private void updateCounter() {
        if (counter != null) {
            boolean isPerformancePoor = ActivityFrameMetricsMonitor.isPerformancePoor();
            if (isPerformancePoor) {
                counter.setText("1");
            }
            // Poor performance polls again in 80 ms, otherwise in 30 s, until the sample fills or
            // onPause cancels it.
            scheduleCounterUpdate(isPerformancePoor ? 80 : 30 * 1000);
        }
    }

    private void cancelAdRefresh() {
        if (adRefreshTask != null) {
            AppUtils.removeCallbacks(adRefreshTask);
        }
    }

    private void cancelCounterUpdate() {
        if (counterTask != null) {
            AppUtils.removeCallbacks(counterTask);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppPreferences.isImportUpdateSettings()) {
            AppPreferences.setImportUpdateSettings(false);
            // Set before finishing, so the following onPause measures from this resume rather than
            // an older one.
            lastResumeTime = System.currentTimeMillis();
            // close the activity to update all settings
            try {
                this.finish();
                return;
            } catch (Throwable t) {
                Analytics.logExceptionWithResId("1352", t, R.string.message_unknown_error);
            }
        }

        if (adView != null) {
            try {
                adView.resume();
            } catch (Throwable t) {
                Analytics.logException("1179", t);
            }
        }

        lastResumeTime = System.currentTimeMillis();
        scheduleAdRefresh();
        // The counter runs only in debug builds with the monitor enabled, first after 5 s.
        if (ActivityFrameMetricsMonitor.isEnabled() && AppUtils.isDebug()) {
            scheduleCounterUpdate(5 * 1000);
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            try {
                adView.pause();
            } catch (Throwable t) {
                Analytics.logException("1180", t);
            }
        }

        // The counter stops on pause, while the ad refresh is kept until onStop.
        cancelCounterUpdate();
        super.onPause();

        // Example: elapsedTime 20000 and 25 s since resume gives 45000, which is above 40000, so a
        // finishing activity with a ready ad shows it.
        elapsedTime += (System.currentTimeMillis() - lastResumeTime);
        if (elapsedTime > 40000L && isFinishing() && AdManager.isSettingsAdReady()) {
            AdManager.showSettingsAd();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelAdRefresh();
    }

    /**
     * Result 43 tells the caller the tabata changed; a later markSettingsChanged overrides it with
     * 46, since the last setResult wins.
     */
    public void markTabataUpdated() {
        tabataUpdated = true;
        setResult(43);
    }

    /**
     * Sets result 46 and leaves tabataUpdated as it was.
     */
    public void markSettingsChanged() {
        settingsChanged = true;
        setResult(46);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Keys "1", "2" and "3" must match those read back in onCreate.
            outState.putLong("1", elapsedTime);
            outState.putBoolean("2", tabataUpdated);
            outState.putBoolean("3", settingsChanged);
        } catch (Throwable t) {
            Analytics.logException("1131", t);
        }
    }

    public void showTimerSettingsFragment() {
        // A negative id logs a distinct code for each method and shows an error toast instead of
        // opening the screen.
        if (tabataId >= 0) {
            // Each sub-screen enters with fragment_enter and is added to the back stack, so Back
            // returns to the previous screen.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                    .replace(R.id.content, TimerSettingsFragment2.newInstance(tabataId), TimerSettingsFragment2.class.getSimpleName())
                    .addToBackStack(null)
                    .commit();
        } else {
            reportUnexpectedCall("3");
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    public void showSoundSettingsFragment() {
        if (tabataId >= 0) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                    .replace(R.id.content, SoundSettingsFragment2.newInstance(tabataId), SoundSettingsFragment2.class.getSimpleName())
                    .addToBackStack(null)
                    .commit();
        } else {
            reportUnexpectedCall("4");
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    public void showCustomSoundsFragment(int soundNo) {
        if (tabataId >= 0) {
            // Receives the sound number rather than the tabata id, though the id is still checked
            // first.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                    .replace(R.id.content, CustomSoundsFragment.newInstance(soundNo), CustomSoundsFragment.class.getSimpleName())
                    .addToBackStack(null)
                    .commit();
        } else {
            reportUnexpectedCall("5");
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    public void showVoiceFragment() {
        // These three pass tabataId without the >= 0 check used above.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, WorkoutVoiceFragment.newInstance(tabataId), WorkoutVoiceFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public void showMusicSettingsFragment() {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, MusicSettingsFragment2.newInstance(tabataId), MusicSettingsFragment2.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public void showVibrationFragment() {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.fragment_enter, 0, R.animator.fragment_enter, 0)
                .replace(R.id.content, WorkoutVibrationFragment.newInstance(tabataId), WorkoutVibrationFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed() {
        if (!isFinishing()) {
            // Looks up the framework fragment in R.id.content, not a support fragment, because the
            // screens are added through getFragmentManager.
            android.app.Fragment fragment = findFragment(getFragmentManager(), R.id.content);
            if (isFragmentAdded(fragment) &&
                    BackPressHandler.class.isAssignableFrom(fragment.getClass())) {
                // A fragment that handles the press keeps the activity open; otherwise the default
                // handling pops the back stack or finishes.
                if (((BackPressHandler) fragment).handleBackPress()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Destroyed before the container is cleared, and set to null so later code sees no banner.
        if (adView != null) {
            try {
                adView.destroy();
                adView = null;
            } catch (Throwable t) {
                Analytics.logException("1182", t);
            }
        }
        removeAdViews();
        super.onDestroy();
    }

    private void removeAdViews() {
        try {
            if (settings != null && settings.getChildCount() > 0) {
                settings.removeAllViews();
            }
        } catch (Throwable t) {
            Analytics.logException("715", t);
        }
    }

    /**
     * Only the container's children are removed; the AdView itself is destroyed later in
     * onDestroy.
     */
    public void removeAdsIfPremium() {
        if (PurchaseManager.hasPremium()) {
            removeAdViews();
        }
    }

    /**
     * The cast is unchecked, so T must match the fragment's real type or the caller gets a
     * ClassCastException.
     */
    private <T extends android.app.Fragment> T findFragment(FragmentManager fragmentManager, int id) {
        return (T) fragmentManager.findFragmentById(id);
    }

    private static boolean isFragmentAdded(android.app.Fragment fragment) {
        return (fragment != null && fragment.isAdded());
    }

    /**
     * code identifies the call site in the logged message, e.g. "should never happen in method 3".
     */
    private void reportUnexpectedCall(String code) {
        String err = "should never happen in method " + code;
        Logger.d(err);
        Analytics.logException("711", new Exception(err));
    }

    /**
     * Left empty; the banner is requested right after initialize without waiting for this
     * callback.
     */
    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }
}
