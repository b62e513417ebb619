/*
 * Hosts the workout setup screen: it applies the keep-screen-on and lock-screen preferences, binds
 * the toolbar, and then decides from the launch intent what to show. Depending on the intent's
 * action, the shortcut workout id extra and the launched-from-history flag, it opens a stored
 * workout, starts a workout, starts the default workout, or just shows SetupFragment. Some of
 * these paths finish the activity right after handing off. Activity results for request 42 go to
 * the hosted fragment. In debug builds with frame monitoring on, a counter polled on the main
 * thread reflects frame performance between onResume and onPause.
 */
package com.lordaria.tabatatimer.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.dialog.FinishCurrentWorkoutDialog;
import com.lordaria.tabatatimer.ui.fragment.SetupFragment;
import com.lordaria.tabatatimer.util.ActivityFrameMetricsMonitor;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class SetupActivity extends GoogleFitActivity {

    /**
     * Both fields stay null until ButterKnife.bind runs inside initContent.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.counter)
    TextView counter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Sets the shared AppUtils context from this activity when none is set yet, before
        // super.onCreate and the content setup use it.
        if (AppUtils.getContext() == null) {
            AppUtils.init(this, false);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_for_fragment_with_workout_info);

        // If setup throws, it is tried once more 500 ms later with the same bundle. The delayed
        // retry calls initContent again without its own catch.
        try {
            initContent(savedInstanceState);
        } catch (Throwable e) {
            // retry initialization after a short delay
            AppUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryInit(savedInstanceState);
                }
            }, 500);
        }
    }

    private void retryInit(final Bundle savedInstanceState) {
        initContent(savedInstanceState);
    }

    private void initContent(final Bundle savedInstanceState) {
        // Repeats the context check because this method can also run from the delayed retry.
        if (AppUtils.getContext() == null) {
            AppUtils.init(this, false);
        }

        // The screen is kept on only when the preference equals the all-screens value. Other
        // values leave the window flags untouched.
        if (AppPreferences.keepScreenOnAllScreens.equals(AppPreferences.getKeepScreenOn())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (AppPreferences.valueDisableKeyguardAllScreens.equals(AppPreferences.getDisableKeyguard())) {
            // API 27 and later use setShowWhenLocked. Older versions fall back to the deprecated
            // window flags.
            if (AppUtils.isOreoMr1OrLater()) {
                setShowWhenLocked(true);
            } else {
                //noinspection deprecation
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }
        SoundPlayer2.setVolumeControlStream(this);
        // Must run before setSupportActionBar, which reads the bound toolbar field.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        App.applyToolbarFont(toolbar);

        // Routing runs only on first creation. On recreation the FragmentManager restores the
        // content fragment itself.
        if (savedInstanceState == null) {
            try {
                boolean launchedFromHistory = isLaunchedFromHistory();
                // -42 is the fallback when the intent or extra is missing. It matches neither the
                // >= 0 test nor the == -1 tests, so it ends in the final else branch and shows a
                // plain SetupFragment.
                long workoutId = getIntent() != null ? getIntent().getLongExtra("arg_shortcut_workout_id", -42) : -42;
                if (!launchedFromHistory && workoutId >= 0 && getIntent() != null) {
                    // Saves the found workout to preferences so SetupFragment shows it. A missing
                    // workout is logged and reported with a toast. Both cases still show the setup
                    // fragment.
                    if ("com.lordaria.tabatatimer.util.action.9".equals(getIntent().getAction())) {
                        Tabata tabata = TabataStorage.findById(workoutId);
                        if (tabata != null) {
                            TabatasListActivity.saveTabataToPreferences(tabata);
                        } else {
                            logMissingTabata(false, "1");
                            ToastUtils.showToast(R.string.shortcut_workout_deleted);
                        }
                        FragmentHelper.replaceFragment(getSupportFragmentManager(), R.id.content, SetupFragment.newInstance(), null);
                        Analytics.logViewItem("c_shortcut_open_workout", "s_setup_timer");
                        AppShortcuts.reportShortcutUsedLater(workoutId);
                    } else if ("com.example.tabatatimer.util.action.8".equals(getIntent().getAction())) {
                        // finish is true only when the launch came from the workouts list and the
                        // no-main-screen preference is set. In that case no fragment is created,
                        // null is passed on, and the activity finishes after the hand-off.
                        boolean startFromWorkoutsList = getIntent().getBooleanExtra("extra_start_from_workouts_list_compat", false);
                        boolean finish = startFromWorkoutsList && AppPreferences.isShortcutWorkoutsListNoMainScreen();
                        SetupFragment fragment = null;
                        if (!finish) {
                            fragment = SetupFragment.newInstance();
                            if (startFromWorkoutsList) {
                                fragment.markNeedsRecreate();
                            }
                            // The flags are set before commitNow, so they are already in place
                            // while the transaction attaches the fragment synchronously. The
                            // fragment is therefore added before it is passed to the shortcut
                            // start below.
                            fragment.markNeedsReload();
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.content, fragment, fragment.getClass().getSimpleName())
                                    .commitNow();
                        }
                        if (startFromWorkoutsList) {
                            TabatasListActivity.startWorkoutShortcut(finish, fragment, this, workoutId, 42);
                            if (finish) {
                                finish();
                            }
                        } else {
                            // While a workout is processing with state listeners registered, the
                            // finish-current-workout dialog appears instead of a direct start.
                            if (!showFinishCurrentWorkoutDialog()) {
                                TabatasListActivity.startWorkout(workoutId, this, "s_setup_timer", false, "2");
                            }
                        }
                    } else {
                        logUnexpectedCase("1");
                        FragmentHelper.replaceFragment(getSupportFragmentManager(), R.id.content, SetupFragment.newInstance(), null);
                    }
                } else if (!launchedFromHistory && workoutId == -1 && getIntent() != null && "com.lordaria.tabatatimer.util.action.10".equals(getIntent().getAction())) {
                    boolean finish = AppPreferences.isShortcutWorkoutsListNoMainScreen();
                    SetupFragment fragment = null;
                    if (!finish) {
                        fragment = SetupFragment.newInstance();
                        fragment.markNeedsRecreate();
                        fragment.markNeedsReload();
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.content, fragment, fragment.getClass().getSimpleName())
                                .commitNow();
                    }
                    TabatasListActivity.startDefaultWorkoutShortcut(finish, fragment, this, 42);
                    if (finish) {
                        finish();
                    }
                } else if (launchedFromHistory && !AppUtils.isFreshLaunch() && AppPreferences.isShortcutWorkoutsListNoMainScreen() &&
                        getIntent() != null && (workoutId == -1 && "com.lordaria.tabatatimer.util.action.10".equals(getIntent().getAction()) ||
                        workoutId >= 0 && "com.example.tabatatimer.util.action.8".equals(getIntent().getAction()) && getIntent().getBooleanExtra("extra_start_from_workouts_list_compat", false))) {
                    TabatasListActivity.startDefaultWorkoutShortcut(true, null, this, 42);
                    finish();
                } else {
                    FragmentHelper.replaceFragment(getSupportFragmentManager(), R.id.content, SetupFragment.newInstance(), null);
                }
            } catch (Throwable e) {
                // Any routing failure is logged with the unknown-error message. The content area
                // may then stay without a fragment.
                Analytics.logExceptionWithResId("971", e, R.string.message_unknown_error);
            }
        }
    }

    /**
     * Returns true only when the dialog was actually shown. It returns false when no workout is
     * running or when showing the dialog throws, and the caller then starts the workout directly.
     */
    private boolean showFinishCurrentWorkoutDialog() {
        if (!TimerListenerRegistry.hasStateListeners() || !WorkoutManager.isProcessing()) {
            return false;
        }
        try {
            Analytics.logViewItem("c_finish_current_workout_dialog_shown", "1");
            FinishCurrentWorkoutDialog.newInstance().show(getSupportFragmentManager(), null);
            return true;
        } catch (Throwable e) {
            Analytics.logException("1016", e);
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 42 with result 43 or 143 is handled here. All other results get just the
        // super call.
        if (requestCode == 42 && (resultCode == 43 || resultCode == 143)) {
            try {
                // Masking has no effect on 42: 42 & 0xffff = 42.
                int _requestCode = requestCode & 0xffff; // keep only the lower 16 bits of the request code
                Fragment fragment = FragmentHelper.findFragmentById(getSupportFragmentManager(), R.id.content);
                // The result is forwarded only to a fragment that is currently added to
                // R.id.content.
                if (FragmentHelper.isFragmentAdded(fragment)) {
                    fragment.onActivityResult(_requestCode, resultCode, data);
                    logUnexpectedCase("2");
                } else {
                    logUnexpectedCase("3");
                }
            } catch (Throwable e) {
                Analytics.logException("1005", e);
            }
        }
    }

    private boolean isLaunchedFromHistory() {
        // True only when FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is set in the intent flags. A null
        // intent gives false.
        return getIntent() != null && ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first counter check is scheduled 5 seconds after each resume.
        if (ActivityFrameMetricsMonitor.isEnabled() && AppUtils.isDebug()) {
            scheduleCounterUpdate(5000L);
        }
    }

    @Override
    protected void onPause() {
        // Pending updates are removed before super.onPause, so no counter update runs while
        // paused.
        cancelCounterUpdate();
        super.onPause();
    }

    private void scheduleCounterUpdate(long delay) {
        // Polling stops for good once the frame-metrics sample is full.
        if (ActivityFrameMetricsMonitor.isSampleFull()) {
            return;
        }
        // A single Runnable is created and reused, so cancelCounterUpdate can remove exactly the
        // posted instance.
        if (updateRunnable == null) {
            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    updateCounter();
                }
            };
        }
        AppUtils.postDelayed(updateRunnable, delay);
    }

    private void updateCounter() {
        // When performance is poor, the text is set and the next check comes after 80 ms instead
        // of 30 s. A null counter ends the polling chain.
        if (counter != null) {
            boolean isPerformancePoor = ActivityFrameMetricsMonitor.isPerformancePoor();
            if (isPerformancePoor) {
                counter.setText("1");
            }
            scheduleCounterUpdate(isPerformancePoor ? 80L : 30000L);
        }
    }

    private void cancelCounterUpdate() {
        if (updateRunnable != null) {
            AppUtils.removeCallbacks(updateRunnable);
        }
    }

    @Override
    public void onBackPressed() {
        // The back press goes first to a content fragment that implements BackPressHandler. A true
        // return consumes it. Otherwise, or while finishing, the default handling runs.
        if (!isFinishing()) {
            Fragment f = FragmentHelper.findFragmentById(getSupportFragmentManager(), R.id.content);
            if (FragmentHelper.isFragmentAdded(f) && BackPressHandler.class.isAssignableFrom(f.getClass())) {
                if (((BackPressHandler) f).handleBackPress()) {
                    return;
                }
            }
        }

        super.onBackPressed();
    }

    /**
     * Logs locally and to analytics under code "970", with the caller's code inside the message.
     * The caller in this class passes false and shows its own toast.
     */
    private void logMissingTabata(boolean showToast, String code) {
        String message = "tabata == null in method " + code;
        Logger.log(message);
        Analytics.logException("970", new Exception(message));
        if (showToast) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

    private void logUnexpectedCase(String code) {
        // Builds the message from the caller's code, for example "should never happen in method
        // 3", and reports it under "979".
        String message = "should never happen in method " + code;
        Logger.log(message);
        Analytics.logException("979", new Exception(message));
    }

    /**
     * Shared by scheduleCounterUpdate and cancelCounterUpdate. It is null until the first
     * schedule.
     */
    private Runnable updateRunnable;

    @Override
    protected void onStart() {
        // An exception thrown by super.onStart is logged under "833" and not rethrown.
        try {
            super.onStart();
        } catch (Throwable e) {
            // Something wrong with super
            Analytics.logException("833", e);
        }
    }

    @Override
    protected void onStop() {
        // An exception thrown by super.onStop is logged under "315" and not rethrown.
        try {
            super.onStop();
        } catch (Throwable e) {
            // Something wrong with super
            Analytics.logException("315", e);
        }
    }

    @Override
    protected void onDestroy() {
        // An exception thrown by super.onDestroy is logged under "318" and not rethrown.
        try {
            super.onDestroy();
        } catch (Throwable e) {
            // Something wrong with super
            Analytics.logException("318", e);
        }
    }
}
