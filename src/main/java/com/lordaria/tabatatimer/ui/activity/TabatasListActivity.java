/*
 * Hosts the workout list screen and starts workouts from it. The static starters build intents
 * whose extras `initialize` reads to choose what fills the content container: an editor for a
 * passed-in `Tabata`, the list with a shortcut workout started at once, or the plain list.
 * `startWorkout` loads a stored `Tabata` and copies its settings into `AppPreferences` through
 * `saveTabataToPreferences`. It then builds the interval list, hands it to `WorkoutManager`, and
 * starts the background service and `TimerActivity`. The finished or stopped result is mirrored in
 * two flags saved in the instance state, so a recreated instance sets the same result again.
 */
package com.lordaria.tabatatimer.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.dialog.FinishCurrentWorkoutDialog;
import com.lordaria.tabatatimer.ui.dialog.WorkoutTooLongDialog;
import com.lordaria.tabatatimer.ui.fragment.CustomizeIntervalsFragment;
import com.lordaria.tabatatimer.ui.fragment.EditTabataFragment;
import com.lordaria.tabatatimer.ui.fragment.SettingsFragment;
import com.lordaria.tabatatimer.ui.fragment.TabatasListFragment;
import com.lordaria.tabatatimer.ui.service.BackgroundService;
import com.lordaria.tabatatimer.util.ActivityFrameMetricsMonitor;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.WorkoutTooLongBecauseOfIntervalsCountException;
import com.lordaria.tabatatimer.util.WorkoutTooLongBecauseOfIntervalsImageCountException;
import com.lordaria.tabatatimer.util.WorkoutTooLongBecauseOfTotalTimeException;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;

/**
 * Activity whose content container holds one fragment at a time; back presses are offered to that
 * fragment before the default handling runs.
 */
public class TabatasListActivity extends GoogleFitActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Bound by ButterKnife in `initialize`; `updateCounter` is the only code that writes to it.
     */
    @BindView(R.id.counter)
    TextView counter;

    /**
     * Created once on first scheduling and reused, so `cancelCounterUpdate` removes the same
     * instance that was posted.
     */
    private Runnable counterUpdater;

    /**
     * Result codes returned to whoever started this activity for a result; the two values differ
     * so the caller can tell a finished workout from a stopped one.
     */
    private static final int RESULT_WORKOUT_FINISHED = 43;
    private static final int RESULT_WORKOUT_STOPPED = 143;
    /**
     * `setResult` alone does not survive recreation, so these flags record which result was set;
     * `onSaveInstanceState` stores them under "1" and "2" and `initialize` reapplies them.
     */
    private boolean workoutFinishedResult;
    private boolean workoutStoppedResult;

    /**
     * Opens the list for a result from a fragment. Both booleans travel as extras and are passed
     * to `TabatasListFragment.newInstance` in `initialize`. Any failure is logged and swallowed.
     */
    public static void startForSequenceRequest(Fragment fragment, int requestCode, boolean addToSequenceRequest, boolean fromSetupScreen) {
        try {
            fragment.startActivityForResult(new Intent(fragment.getContext(),
                    TabatasListActivity.class)
                    .putExtra("arg_add_to_sequence_request", addToSequenceRequest)
                    .putExtra("arg_from_setup_screen", fromSetupScreen), requestCode);
        } catch (Throwable ex) {
            Analytics.logExceptionWithResId("12", ex, R.string.message_unknown_error);
        }
    }

    /**
     * Hands a `Tabata` to the activity as a parcelable extra. `initialize` opens
     * `CustomizeIntervalsFragment` when it has intervals and `EditTabataFragment` otherwise.
     */
    public static void startWithNewTabata(Fragment fragment, Tabata newTabata, int requestCode) {
        try {
            fragment.startActivityForResult(new Intent(fragment.getContext(),
                    TabatasListActivity.class)
                    .putExtra("arg_new_tabata", newTabata), requestCode);
        } catch (Throwable ex) {
            Analytics.logExceptionWithResId("13", ex, R.string.message_unknown_error);
        }
    }

    /**
     * Launches a specific workout through the shortcut action. `initialize` starts it
     * automatically only when the id is at least 0, the action matches and the launch is not from
     * history. With `noSetupScreen` the activity is started without expecting a result; otherwise
     * the fragment receives the result.
     */
    public static void startWorkoutShortcut(boolean noSetupScreen, Fragment fragment, Activity fragmentActivity, long workoutId, int requestCode) {
        try {
            if (noSetupScreen) {
                fragmentActivity.startActivity(new Intent(fragmentActivity, TabatasListActivity.class)
                        .setAction("com.example.tabatatimer.util.action.8")
                        .putExtra("arg_shortcut_workout_id", workoutId)
                        .putExtra("arg_no_setup_screen", true));
            } else {
                // Falls back to the activity as context when the fragment is null or detached. A
                // null fragment still makes the call below throw, and the catch block then retries
                // through `fragmentActivity`.
                Context context = fragment != null ? fragment.getContext() : null;

                if (context == null) {
                    context = fragmentActivity;
                }

                fragment.startActivityForResult(new Intent(context, TabatasListActivity.class)
                        .setAction("com.example.tabatatimer.util.action.8")
                        .putExtra("arg_shortcut_workout_id", workoutId), requestCode);
            }
        } catch (Throwable ex) {
            // The retry builds the same intent on the activity, so in the result case the result
            // goes to `fragmentActivity` rather than to the fragment.
            Analytics.logException("994", ex);

            try {
                Intent startWorkout = new Intent(fragmentActivity, TabatasListActivity.class)
                        .setAction("com.example.tabatatimer.util.action.8")
                        .putExtra("arg_shortcut_workout_id", workoutId);

                if (noSetupScreen) {
                    fragmentActivity.startActivity(startWorkout.putExtra("arg_no_setup_screen", true));
                } else {
                    fragmentActivity.startActivityForResult(startWorkout, requestCode);
                }
            } catch (Throwable ex2) {
                // A second failure is only logged and toasted; nothing is launched.
                Analytics.logExceptionWithResId("1002", ex2, R.string.message_unknown_error);
            }
        }
    }

    /**
     * Same as `startWorkoutShortcut`, but with id -1 and no action. In `initialize`, -1 fails the
     * `>= 0` test, so the plain list opens and `arg_no_setup_screen` is forwarded to it.
     */
    public static void startDefaultWorkoutShortcut(boolean noSetupScreen, Fragment fragment, Activity fragmentActivity, int requestCode) {
        try {
            if (noSetupScreen) {
                fragmentActivity.startActivity(new Intent(fragmentActivity, TabatasListActivity.class)
                        .putExtra("arg_shortcut_workout_id", -1L)
                        .putExtra("arg_no_setup_screen", true));
            } else {
                Context context = fragment != null ? fragment.getContext() : null;

                if (context == null) {
                    context = fragmentActivity;
                }

                fragment.startActivityForResult(new Intent(context, TabatasListActivity.class)
                        .putExtra("arg_shortcut_workout_id", -1L), requestCode);
            }
        } catch (Throwable ex) {
            // Fallback path mirrors the shortcut starter, retrying through the activity.
            Analytics.logException("1003", ex);

            try {
                Intent startWorkout = new Intent(fragmentActivity, TabatasListActivity.class)
                        .putExtra("arg_shortcut_workout_id", -1L);

                if (noSetupScreen) {
                    fragmentActivity.startActivity(startWorkout.putExtra("arg_no_setup_screen", true));
                } else {
                    fragmentActivity.startActivityForResult(startWorkout, requestCode);
                }
            } catch (Throwable ex2) {
                Analytics.logExceptionWithResId("1004", ex2, R.string.message_unknown_error);
            }
        }
    }

    /**
     * `AppUtils` is initialized before `super.onCreate`, so anything restored inside the super
     * call already finds its context set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppUtils.getContext() == null) {
            AppUtils.init(this, false);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_for_fragment_with_workout_info_and_type_filter);

        // If setup throws, it is retried once after 500 ms; an exception from that delayed retry
        // is not caught here.
        try {
            initialize(savedInstanceState);
        } catch (Throwable ex) {
            AppUtils.postDelayed(() -> {
                reinitialize(savedInstanceState);
            }, 500);
        }
    }

    /**
     * Entry point for the delayed retry from `onCreate`; it runs the full `initialize` again,
     * including the `AppUtils` check.
     */
    private void reinitialize(Bundle savedInstanceState) {
        initialize(savedInstanceState);
    }

    /**
     * Applies window flags from preferences, binds views and sets up the toolbar. It then picks
     * the content fragment, but only on a fresh start; on recreation the `FragmentManager`
     * restores the fragment and only the result flags are reapplied.
     */
    private void initialize(Bundle savedInstanceState) {
        if (AppUtils.getContext() == null) {
            AppUtils.init(this, false);
        }

        if (AppPreferences.keepScreenOnAllScreens.equals(AppPreferences.getKeepScreenOn())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (AppPreferences.valueDisableKeyguardAllScreens.equals(AppPreferences.getDisableKeyguard())) {
            // Android 8.1 and later use `setShowWhenLocked`; older versions get the window flags,
            // which also dismiss the keyguard.
            if (AppUtils.isOreoMr1OrLater()) {
                setShowWhenLocked(true);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }

        App.applyRequestedOrientation(this);
        SoundPlayer2.setVolumeControlStream(this);
        // Binding has to come before `setSupportActionBar` because `toolbar` stays null until
        // ButterKnife fills it.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        App.applyToolbarFont(toolbar);

        // Adding a fragment on recreation would stack a second one over the fragment the system
        // already restored, hence the null check.
        if (savedInstanceState == null) {
            try {
                if (getIntent() != null && getIntent().hasExtra("arg_new_tabata")) {
                    Tabata newTabata = getIntent().getParcelableExtra("arg_new_tabata");

                    if (newTabata != null) {
                        if (newTabata.hasIntervals()) {
                            FragmentHelper.replaceFragment(getSupportFragmentManager(), R.id.content, CustomizeIntervalsFragment.newInstance(newTabata, false), null);
                        } else {
                            FragmentHelper.replaceFragment(getSupportFragmentManager(), R.id.content, EditTabataFragment.newInstance(newTabata, false), null);
                        }
                    } else {
                        // A missing or unreadable parcelable is logged with an error toast, and
                        // the activity closes instead of showing an empty editor.
                        logNullTabata(true, "1");

                        finish();
                    }
                } else {
                    // -42 is the value used when the intent or extra is missing; any negative id
                    // skips the auto-start branch.
                    long shortcutWorkoutId = getIntent() != null ? getIntent().getLongExtra("arg_shortcut_workout_id", -42) : -42;

                    // A launch from recents replays the original intent, so the history check
                    // keeps the shortcut workout from starting again. Both the id and the action
                    // must match as well.
                    if (shortcutWorkoutId >= 0 && !isLaunchedFromHistory() && "com.example.tabatatimer.util.action.8".equals(getIntent().getAction())) {
                        boolean noSetupScreen = getIntent().getBooleanExtra("arg_no_setup_screen", false);

                        TabatasListFragment fragment = TabatasListFragment.newInstance(false, false, noSetupScreen);
                        fragment.setDialogsChecked();

                        // Uses `add` with the class simple name as tag, rather than
                        // `FragmentHelper.replaceFragment` as the other branches do.
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.content, fragment, fragment.getClass().getSimpleName())
                                .commit();

                        // While a workout is already processing with state listeners attached, the
                        // dialog is shown and nothing starts here. Otherwise the finished result
                        // is set first, so the caller receives `RESULT_WORKOUT_FINISHED`, and then
                        // the workout starts with source `s_workouts_list`.
                        if (!showFinishCurrentWorkoutDialog()) {
                            setWorkoutFinishedResult();

                            startWorkout(shortcutWorkoutId, this, "s_workouts_list", noSetupScreen, "1");
                        }
                    } else {
                        // Default path: each of the three flags becomes false when the intent is
                        // null or the extra is absent.
                        FragmentHelper.replaceFragment(getSupportFragmentManager(), R.id.content, TabatasListFragment.newInstance((getIntent() != null ? getIntent().getBooleanExtra("arg_add_to_sequence_request", false) : false), (getIntent() != null ? getIntent().getBooleanExtra("arg_from_setup_screen", false) : false), (getIntent() != null ? getIntent().getBooleanExtra("arg_no_setup_screen", false) : false)), null);
                        AppShortcuts.reportShortcutUsedLater(-1);
                    }
                }
            } catch (Throwable ex) {
                // Any failure while choosing the fragment is logged with a toast, and the activity
                // closes.
                Analytics.logExceptionWithResId("14", ex, R.string.message_unknown_error);

                finish();
            }
        } else {
            // If both flags were saved, the finished result wins because it is checked first.
            if (savedInstanceState.getBoolean("1")) {
                setWorkoutFinishedResult();
            } else if (savedInstanceState.getBoolean("2")) {
                setWorkoutStoppedResult();
            }
        }
    }

    /**
     * Masks the intent flags so that only the launched-from-history bit is compared.
     */
    private boolean isLaunchedFromHistory() {
        return getIntent() != null && ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    }

    /**
     * Returns true only when the dialog was actually shown. It returns false when no state
     * listeners are registered, when no workout is processing, or when showing the dialog throws;
     * the caller then starts the workout directly.
     */
    private boolean showFinishCurrentWorkoutDialog() {
        if (!TimerListenerRegistry.hasStateListeners() || !WorkoutManager.isProcessing()) {
            return false;
        }

        try {
            Analytics.logViewItem("c_finish_current_workout_dialog_shown", "2");

            FinishCurrentWorkoutDialog.newInstance().show(getSupportFragmentManager(), null);

            return true;
        } catch (Throwable ex) {
            Analytics.logException("1017", ex);

            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Frame-metrics polling runs only in debug builds with the monitor enabled; the first
        // check comes 5 s after resume.
        if (ActivityFrameMetricsMonitor.isEnabled() && AppUtils.isDebug()) {
            scheduleCounterUpdate(5000);
        }
    }

    @Override
    protected void onPause() {
        // Pending counter updates are removed before pausing, so none runs while the activity is
        // in the background.
        cancelCounterUpdate();

        super.onPause();
    }

    /**
     * Stops rescheduling once the monitor reports a full sample; until then each call posts the
     * shared runnable after `delay` ms.
     */
    private void scheduleCounterUpdate(long delay) {
        if (!ActivityFrameMetricsMonitor.isSampleFull()) {
            if (counterUpdater == null) {
                counterUpdater = () -> {
                    updateCounter();
                };
            }

            AppUtils.postDelayed(counterUpdater, delay);
        }
    }

    /**
     * Does nothing and stops the loop while `counter` is unbound, for example when `initialize`
     * failed before binding. On poor performance it writes "1" and checks again after 80 ms;
     * otherwise it checks after 30000 ms. The text is never reset once set.
     */
    private void updateCounter() {
        if (counter != null) {
            boolean poorPerformance = ActivityFrameMetricsMonitor.isPerformancePoor();

            if (poorPerformance) {
                counter.setText("1");
            }

            scheduleCounterUpdate(poorPerformance ? 80 : 30000);
        }
    }

    /**
     * `counterUpdater` is only non-null after the first scheduling, so an activity that never
     * polled has nothing to remove.
     */
    private void cancelCounterUpdate() {
        if (counterUpdater != null) {
            AppUtils.removeCallbacks(counterUpdater);
        }
    }

    @Override
    public void onBackPressed() {
        // While finishing, the fragment is skipped. Otherwise an added fragment that implements
        // `BackPressHandler` and returns true from `handleBackPress` consumes the press.
        if (!isFinishing()) {
            final Fragment fragment = FragmentHelper.findFragmentById(getSupportFragmentManager(), R.id.content);

            if (FragmentHelper.isFragmentAdded(fragment)
                    && BackPressHandler.class.isAssignableFrom(fragment.getClass())
                    && ((BackPressHandler) fragment).handleBackPress()) {
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Static so that any `AppCompatActivity` can start a workout. Every failure is logged with a
     * code suffixed by `code`, and most paths return without starting the timer. For example, a
     * null activity with code "1" logs "1.1".
     */
    public static void startWorkout(long tabataId, AppCompatActivity activity, String source, boolean noSetupScreen, final String code) {
        if (activity == null) {
            logNullActivity("1." + code);

            return;
        }

        // A negative id, such as the -1 from the default shortcut, is treated as a missing tabata.
        if (tabataId < 0) {
            logNullTabata(true, "2." + code);

            return;
        }

        try {
            final Tabata tabata = TabataStorage.findById(tabataId);

            if (tabata != null) {
                // Setup App
                SoundPlayer2.updateSounds(tabata);
                TextToSpeechManager.getInstance().startOrReleaseIfNeeded(tabata);
                // Must run before the `AppPreferences` reads below, which then describe this
                // tabata rather than the previous one.
                saveTabataToPreferences(tabata);

                boolean hasCustomIntervals = AppPreferences.hasIntervals();
                // A sequence run needs the tabata's sequence flag, saved custom intervals and a
                // saved id.
                boolean sequence = tabata.hasSequence() && hasCustomIntervals && AppPreferences.hasId();
                ArrayList<Interval> workoutIntervals = null;

                // A sequence starts from an empty list; the empty-list check below exempts
                // sequences, so this list reaches `saveWorkout` empty.
                if (sequence) {
                    workoutIntervals = new ArrayList<>();
                } else if (hasCustomIntervals) {
                    // Prefers a copy of the tabata's own intervals. Otherwise it falls back to the
                    // JSON stored in preferences, logging "4". If that JSON is blank it logs "3"
                    // and the list stays null, which aborts the start below.
                    if (tabata.intervals != null && tabata.hasIntervals()) {
                        workoutIntervals = TabataIntervals.copyIntervals(tabata.intervals, false);
                    } else {
                        logEmptyIntervals(false, "4");

                        String jsonIntervals = AppPreferences.getIntervals();

                        if (!AppUtils.isBlank(jsonIntervals)) {
                            workoutIntervals = TabataStorage.intervalsFromJson(jsonIntervals);
                        } else {
                            logEmptyIntervals(false, "3");
                        }
                    }
                } else {
                    // Without custom intervals, the list is generated from the tabata's durations
                    // and the three skip and legacy options read for it.
                    workoutIntervals = TabataIntervals.createIntervals(tabata, AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata),
                            AppPreferences.isSkipLastSetRest(tabata), AppPreferences.isLegacyRestBetweenSetsFor(tabata), true);
                }

                // A null list aborts every run type with an error toast; an empty list aborts only
                // non-sequence runs.
                if (workoutIntervals == null) {
                    logEmptyIntervals(true, "1." + code);

                    return;
                } else if (!sequence && workoutIntervals.isEmpty()) {
                    logEmptyIntervals(true, "2." + code);

                    return;
                }

                boolean demo = TabataStorage.isDemo(tabata);

                // `saveWorkout` reports an overlong workout through three exception types whose
                // messages carry a number. For a total-time message of "5430", 5430 / 60f = 90.5
                // rounds to 91 minutes in analytics, while the dialog receives 5430 unchanged.
                try {
                    WorkoutManager.saveWorkout(workoutIntervals,
                            AppPreferences.getIntervalsSetsCount(),
                            AppPreferences.getDoNotRepeatFirstPrepareAndLastCoolDown(),
                            AppPreferences.getIntervalsSkipLastRest(),
                            "s_workouts_list".equals(source),
                            noSetupScreen,
                            true,
                            tabata.setDescriptions,
                            tabata.setUrls,
                            demo);

                    // On the first start of a demo tabata, it is retitled and the skip flag is set
                    // and stored, so this block runs once per demo tabata. The new title is also
                    // written to preferences, since `saveTabataToPreferences` already stored the
                    // old one.
                    if (demo && !tabata.skipPrepareAndCoolDownBetweenWorkouts) {
                        tabata.title = ResourceUtils.getString(R.string.demo_workout_title_delete);
                        tabata.skipPrepareAndCoolDownBetweenWorkouts = true;

                        TabataStorage.updateById(tabata, tabata.id, true, false);

                        AppPreferences.setTitle(null, tabata.title);
                    }
                } catch (WorkoutTooLongBecauseOfTotalTimeException ex) {
                    Analytics.logEventWithName("e_workout_too_long", ResourceUtils.getString(R.string
                            .event_workout_too_long, true));
                    Analytics.logEventWithName("e_workout_too_long_duration_minutes", String.valueOf
                            (Math.round(Integer.parseInt(ex.getMessage()) / 60f)));
                    WorkoutTooLongDialog.newInstance(true, Integer.parseInt(ex.getMessage())).show(activity
                            .getSupportFragmentManager(), null);

                    return;
                } catch (WorkoutTooLongBecauseOfIntervalsCountException ex) {
                    Analytics.logEventWithName("e_workout_too_long", ResourceUtils.getString(R.string
                            .event_workout_too_long, false));
                    Analytics.logEventWithName("e_workout_too_long_number_intervals", ex.getMessage());
                    WorkoutTooLongDialog.newInstance(false, Integer.parseInt(ex.getMessage())).show(activity
                            .getSupportFragmentManager(), null);

                    return;
                } catch (WorkoutTooLongBecauseOfIntervalsImageCountException ex) {
                    // For the image-count case, no number from the message reaches the dialog; -1
                    // is passed instead.
                    Analytics.logEventWithName("e_workout_too_long_images", ex.getMessage());
                    WorkoutTooLongDialog.newInstance(false, -1).show(activity
                            .getSupportFragmentManager(), null);

                    return;
                } catch (Throwable ex) {
                    // Any other failure from `saveWorkout` is logged with a toast, and the workout
                    // does not start.
                    Analytics.logExceptionWithResId("969." + code, ex, R.string.message_unknown_error);

                    return;
                }

                // The trial counter goes down only when wear is enabled for this tabata, trials
                // remain and premium is absent; the decrement is posted 3 s later.
                if (AppPreferences.isAndroidWearEnabledFor(tabata) && AppPreferences.getAndroidWearTrialWorkouts() > 0 && !PurchaseManager.hasPremium()) {
                    AppUtils.postDelayed(() -> {
                        AppPreferences.decrementAndroidWearTrialWorkouts();
                    }, 3000);
                }

                // The session identifier reset and both started counters share one editor and are
                // applied together; apply is skipped if no editor was returned.
                SharedPreferences.Editor preferencesEditor = AppPreferences.newEditor();

                AppPreferences.setGoogleFitSessionIdentifier(preferencesEditor, null);
                AppPreferences.setStartedTabatasCount(preferencesEditor, AppPreferences.getStartedTabatasCount() + 1);
                AppPreferences.setStartedTabatasCountInternal(preferencesEditor, AppPreferences.getStartedTabatasCountInternal() + 1);

                if (preferencesEditor != null) {
                    preferencesEditor.apply();
                }

                // Volume is checked only when the tabata uses sound, voice or music.
                if (AppPreferences.getSound(tabata) || AppPreferences.isVoice(tabata) || AppPreferences.getMusic(tabata)) {
                    SoundPlayer2.checkVolume();
                }

                // The background service is started before `TimerActivity` opens.
                BackgroundService.startService();

                TimerActivity.start(activity);

                Analytics.logViewItem("c_start_workout", source);

                // Demo starts log only the demo event. Other starts log the workout type, with
                // sequence taking precedence over custom intervals, and the duration, with the
                // stored total time divided by 60 and rounded.
                if (demo) {
                    Analytics.logViewItem("c_start_demo_workout_button", source);
                } else {
                    Analytics.logViewItem("c_shortcut_start_workout", source);
                    Analytics.logEventWithName("e_start_workout_type", (sequence ?
                            "Sequence" : (hasCustomIntervals ?
                            "Custom intervals" : "Simple")));
                    Analytics.logEventWithName("e_start_workout_duration_minutes", String.valueOf(Math
                            .round(AppPreferences.getTimerStateTotalTime() / 60f)));

                    // The list is read back from `WorkoutManager` instead of reusing the local
                    // one, and size minus one is logged; for example, 9 stored intervals log "8".
                    workoutIntervals = WorkoutManager.getIntervals();

                    if (workoutIntervals != null && !workoutIntervals.isEmpty()) {
                        Analytics.logEventWithName("e_start_workout_number_of_intervals", String.valueOf(workoutIntervals
                                .size() - 1));
                    }
                }

                // Reached only after a successful start, so only workouts that actually started
                // are reported.
                AppShortcuts.reportShortcutUsedLater(tabataId);
            } else {
                // A deleted tabata is logged without the generic error toast and shows a specific
                // toast instead.
                logNullTabata(false, "3." + code);

                ToastUtils.showToast(R.string.shortcut_workout_deleted);
            }
        } catch (Throwable ex) {
            // Outer guard covering storage lookup and setup; failures are logged with a toast.
            Analytics.logExceptionWithResId("967." + code, ex, R.string.message_unknown_error);
        }
    }

    /**
     * Copies a tabata into the preference fields the timer reads. Sequence tabatas keep their
     * current preference values, passing each through `SettingsFragment.getValueOrDefault` with
     * its key and resource min and max, clear the images and save their intervals through
     * `TabataIntervals`. Other tabatas copy their own fields.
     */
    public static void saveTabataToPreferences(Tabata tabata) {
        SharedPreferences.Editor preferencesEditor = AppPreferences.newEditor();

        AppPreferences.setId(preferencesEditor, tabata.id);
        AppPreferences.setTitle(preferencesEditor, tabata.title);
        AppPreferences.setColorId(preferencesEditor, tabata.colorId);

        if (tabata.hasSequence()) {
            AppPreferences.setPrepare(preferencesEditor, SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_prepare),
                    AppPreferences.getPrepare(), ResourceUtils.getInteger(R.integer.prepare_min_value), ResourceUtils.getInteger(R.integer.prepare_max_value)));
            AppPreferences.setWork(preferencesEditor, SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_work),
                    AppPreferences.getWork2(), ResourceUtils.getInteger(R.integer.work_min_value), ResourceUtils.getInteger(R.integer.work_max_value)));
            AppPreferences.setWorkRepsMode(preferencesEditor, AppPreferences.getWorkRepsMode());
            AppPreferences.setWorkRepsCount(preferencesEditor, SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string
                            .key_work_reps_count), AppPreferences.getWorkRepsCount2(),
                    ResourceUtils.getInteger(R.integer.work_reps_count_min_value), ResourceUtils.getInteger(R.integer.work_reps_count_max_value)));
            AppPreferences.setWorkRepsBpm(preferencesEditor, SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string
                            .key_work_reps_bpm), AppPreferences.getWorkRepsBpm2(),
                    ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value)));
            AppPreferences.setWorkDescription(preferencesEditor, AppPreferences.getWorkDescription2());
            AppPreferences.setWorkImage(preferencesEditor, null);
            AppPreferences.setRest(preferencesEditor, SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_rest),
                    AppPreferences.getRest2(), ResourceUtils.getInteger(R.integer.rest_min_value), ResourceUtils.getInteger(R.integer.rest_max_value)));
            AppPreferences.setRestRepsMode(preferencesEditor, AppPreferences.getRestRepsMode());
            AppPreferences.setRestRepsCount(preferencesEditor, SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string
                            .key_rest_reps_count), AppPreferences.getRestRepsCount2(),
                    ResourceUtils.getInteger(R.integer.rest_reps_count_min_value), ResourceUtils.getInteger(R.integer.rest_reps_count_max_value)));
            AppPreferences.setRestRepsBpm(preferencesEditor, SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string
                            .key_rest_reps_bpm), AppPreferences.getRestRepsBpm2(),
                    ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value)));
            AppPreferences.setRestDescription(preferencesEditor, AppPreferences.getRestDescription2());
            AppPreferences.setRestImage(preferencesEditor, null);
            AppPreferences.setCycles(preferencesEditor, SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_cycles),
                    AppPreferences.getCycles2(), ResourceUtils.getInteger(R.integer.cycles_min_value), ResourceUtils.getInteger(R.integer.cycles_max_value)));
            AppPreferences.setTabatasCount(preferencesEditor, SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_tabatas_count),
                    AppPreferences.getTabatasCount2(), ResourceUtils.getInteger(R.integer.tabatas_count_min_value), ResourceUtils.getInteger(R.integer.tabatas_count_max_value)));
            AppPreferences.setRestBetweenTabatas(preferencesEditor, SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string
                            .key_rest_between_tabatas), AppPreferences.getRestBetweenTabatas2(),
                    ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value), ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value)));
            AppPreferences.setCoolDown(preferencesEditor, SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_cool_down),
                    AppPreferences.getCoolDown2(), ResourceUtils.getInteger(R.integer.cool_down_min_value), ResourceUtils.getInteger(R.integer.cool_down_max_value)));
            // Per-set descriptions and images are stored only when there is more than one set;
            // otherwise null is written.
            AppPreferences.setSetDescriptions(preferencesEditor, ((tabata.setDescriptions != null && tabata
                    .hasSetDescriptions() && tabata.intervalsSetsCount > 1) ? TabataStorage.idMapToJson(tabata
                    .setDescriptions) : null));
            AppPreferences.setSetImages(preferencesEditor, ((tabata.setUrls != null && tabata.hasSetImages() && tabata
                    .intervalsSetsCount > 1) ? TabataStorage.idMapToJsonLegacy(tabata.setUrls) : null));
            // The editor is applied before `saveSequenceIntervals` runs.
            if (preferencesEditor != null) {
                preferencesEditor.apply();
            }

            TabataIntervals.saveSequenceIntervals(tabata, "13");
        } else {
            // Non-sequence tabatas overwrite every timer field with the tabata's own values,
            // including images.
            AppPreferences.setPrepare(preferencesEditor, tabata.prepare);
            AppPreferences.setWork(preferencesEditor, tabata.work);
            AppPreferences.setWorkRepsMode(preferencesEditor, tabata.isWorkRepsMode);
            AppPreferences.setWorkRepsCount(preferencesEditor, tabata.workReps);
            AppPreferences.setWorkRepsBpm(preferencesEditor, tabata.workBpm);
            AppPreferences.setWorkDescription(preferencesEditor, tabata.workDescription);
            AppPreferences.setWorkImage(preferencesEditor, tabata.workUrl);
            AppPreferences.setRest(preferencesEditor, tabata.rest);
            AppPreferences.setRestRepsMode(preferencesEditor, tabata.isRestRepsMode);
            AppPreferences.setRestRepsCount(preferencesEditor, tabata.restReps);
            AppPreferences.setRestRepsBpm(preferencesEditor, tabata.restBpm);
            AppPreferences.setRestDescription(preferencesEditor, tabata.restDescription);
            AppPreferences.setRestImage(preferencesEditor, tabata.restUrl);
            AppPreferences.setCycles(preferencesEditor, tabata.cycles);
            AppPreferences.setTabatasCount(preferencesEditor, tabata.tabatasCount);
            AppPreferences.setRestBetweenTabatas(preferencesEditor, tabata.restBetweenTabatas);
            AppPreferences.setCoolDown(preferencesEditor, tabata.coolDown);

            // Custom intervals are stored as JSON; a tabata without them stores null, and the
            // three related settings fall back to resource defaults or skip-rest preferences.
            boolean hasCustomIntervals = (tabata.intervals != null && tabata.hasIntervals());
            AppPreferences.setIntervals(preferencesEditor, (hasCustomIntervals ? TabataStorage.intervalsToJson(tabata.intervals) : null));
            AppPreferences.setIntervalsSetsCount(preferencesEditor, (hasCustomIntervals ? tabata.intervalsSetsCount : ResourceUtils.getInteger(R
                    .integer.tabatas_count_default_value)));
            AppPreferences.setDoNotRepeatFirstPrepareAndLastCoolDown(preferencesEditor, (hasCustomIntervals ? tabata
                    .doNotRepeatFirstPrepareAndLastCoolDown : ResourceUtils.getBoolean(R.bool.do_not_repeat_first_prepare_and_last_cool_down_default_value)));
            // Without custom intervals, this stores the negation of `isSkipLastSetRest` for the
            // tabata.
            AppPreferences.setIntervalsSkipLastRest(preferencesEditor, (hasCustomIntervals ? tabata.skipLastRestInterval :
                    !AppPreferences.isSkipLastSetRest(tabata)));

            // The set count that gates per-set data comes from `intervalsSetsCount` for custom
            // intervals and from `tabatasCount` otherwise. With a `tabatasCount` of 1,
            // descriptions are stored as null even when present.
            int intervalsSetsCount = (hasCustomIntervals ? tabata.intervalsSetsCount : tabata.tabatasCount);
            AppPreferences.setSetDescriptions(preferencesEditor, ((tabata.setDescriptions != null && tabata
                    .hasSetDescriptions() && intervalsSetsCount > 1) ? TabataStorage.idMapToJson(tabata.setDescriptions) :
                    null));
            AppPreferences.setSetImages(preferencesEditor, ((tabata.setUrls != null && tabata.hasSetImages() && intervalsSetsCount > 1) ? TabataStorage.idMapToJsonLegacy(tabata.setUrls) : null));

            if (preferencesEditor != null) {
                preferencesEditor.apply();
            }
        }
    }

    /**
     * Records the flag and sets the finished result; `onSaveInstanceState` persists the flag.
     */
    public void setWorkoutFinishedResult() {
        workoutFinishedResult = true;

        setResult(RESULT_WORKOUT_FINISHED);
    }

    /**
     * Records the flag and sets the stopped result; `initialize` reapplies it on recreation.
     */
    public void setWorkoutStoppedResult() {
        workoutStoppedResult = true;

        setResult(RESULT_WORKOUT_STOPPED);
    }

    /**
     * Saves both result flags under "1" and "2", the keys `initialize` reads back; write failures
     * are only logged.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            outState.putBoolean("1", workoutFinishedResult);
            outState.putBoolean("2", workoutStoppedResult);
        } catch (Throwable ex) {
            Analytics.logException("720", ex);
        }
    }

    /**
     * Builds a message from the call-site code, writes it to the log and analytics, and always
     * shows the generic error toast.
     */
    private static void logNullActivity(String code) {
        String message = "activity == null in method " + code;
        Logger.log(message);
        Analytics.logException("972", new Exception(message));
        ToastUtils.showToast(R.string.message_unknown_error);
    }

    /**
     * Same as `logNullActivity`, but the toast is optional; `startWorkout` skips it when it shows
     * its own toast.
     */
    private static void logNullTabata(boolean toast, String code) {
        String message = "tabata == null in method " + code;
        Logger.log(message);
        Analytics.logException("407", new Exception(message));

        if (toast) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

    /**
     * Logs null or empty interval lists; callers pass false for fallbacks that still continue, and
     * true when the start is aborted.
     */
    private static void logEmptyIntervals(boolean toast, String code) {
        String message = "intervals null or empty in method " + code;
        Logger.log(message);
        Analytics.logException("968", new Exception(message));

        if (toast) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

    /**
     * Exceptions from the framework's `onStart` are logged and swallowed instead of crashing the
     * activity.
     */
    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (Throwable ex) {
            Analytics.logException("1440", ex);
        }
    }

    /**
     * Exceptions from the framework's `onStop` are logged and swallowed as well.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Throwable ex) {
            Analytics.logException("1294", ex);
        }
    }

    /**
     * Destroy failures are logged and swallowed as well.
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Throwable ex) {
            Analytics.logException("713", ex);
        }
    }
}
