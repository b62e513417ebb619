package com.lordaria.tabatatimer.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.OnClick;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.activity.TimerActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomizeIntervalsAdapter;
import com.lordaria.tabatatimer.ui.adapter.SetupIntervalsAdapter;
import com.lordaria.tabatatimer.ui.dialog.FinishCurrentWorkoutDialog;
import com.lordaria.tabatatimer.ui.dialog.RestoreDefaultsDialog;
import com.lordaria.tabatatimer.ui.dialog.WorkoutTooLongDialog;
import com.lordaria.tabatatimer.ui.service.BackgroundService;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.SimpleItemTouchHelperCallback;
import com.lordaria.tabatatimer.util.SoundPlayer;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.Tracker;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.common.ResUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.HashMap;

public class SetupFragment extends Fragment implements
        GoogleFitActivity.SignInFailureCallback,
        GoogleFitActivity.SignInResultCallback,
        CustomizeIntervalsAdapter.OnIntervalClickListener,
        SetupItem.OnValueChangeListener,
        SetupItem.OnDurationChangeListener,
        SetupItem.OnRepsChangeListener,
        SetupItem.OnResetListener,
        BackPressHandler,
        SimpleItemTouchHelperCallback.DragStartListener {

    @SuppressWarnings({"unused", "WeakerAccess"})
    @BindView(R.id.prepare)
    SetupItem prepare;
    @SuppressWarnings({"unused", "WeakerAccess"})
    @BindView(R.id.work)
    SetupItem work;
    @SuppressWarnings({"unused", "WeakerAccess"})
    @BindView(R.id.rest)
    SetupItem rest;
    @SuppressWarnings({"unused", "WeakerAccess"})
    @BindView(R.id.cycles)
    SetupItem cycles;
    @SuppressWarnings({"unused", "WeakerAccess"})
    @BindView(R.id.tabatasCount)
    SetupItem tabatasCount;
    @SuppressWarnings({"unused", "WeakerAccess"})
    @BindView(R.id.restBetweenTabatas)
    SetupItem restBetweenTabatas;
    @SuppressWarnings({"unused", "WeakerAccess"})
    @BindView(R.id.coolDown)
    SetupItem coolDown;

    @SuppressWarnings({"unused", "WeakerAccess"})
    @BindView(R.id.fabMenu)
    FloatingActionMenu fabMenu;

    private SetupIntervalsAdapter intervalsAdapter;

    private HashMap<Integer, String> descriptionsById;
    private HashMap<Integer, String> imagesById;

    /**
     * This is the bundle passed to restoreState when the intervals adapter is missing at start.
     */
    private Bundle savedState;
    private int currentPosition;

    private boolean isLastTabataEnabled = AppPreferences.isLegacySkipLastRest();
    private boolean isBeepOn = isKeepScreenOn;
    private long lastClickTime;
    private boolean hasErrorShown;
    private boolean hasFatalErrorShown;
    private boolean demoWorkoutDeleted;
    private boolean skipLastRest;
    private int pendingAction;
    private int cycleCount;
    private boolean doNotRepeatFirstAndLast;
    private int intervalCount;
    private int pendingRepsValue;
    /**
     * These limits are read only by checkWorkoutTooLong.
     */
    private int maxDurationSeconds;
    private int maxIntervalCount;
    private int maxImages;
    private int maxImageSize;

    @SuppressWarnings("unused")
    @OnClick(R.id.start)
    void onStartClick() {
        // When s() returns null, nothing is started and retryStart runs instead. s() is also what
        // TimerActivity.start receives below.
        if (s() == null) {
            logActivityNull(true, "5");
            retryStart();
            return;
        }

        // A second click within 500 ms of the previous one is ignored.
        long timeNow = System.currentTimeMillis();
        // The timestamp is refreshed even when a click is ignored, so a burst of taps keeps
        // extending the window. Taps at 0, 300 and 600 ms start once; the 300 and 600 ms taps are
        // both dropped, because each lands within 500 ms of the one before it.
        if (lastClickTime > timeNow - 500) {
            lastClickTime = timeNow;
            logFastDoubleClick("3");
            return;
        }
        lastClickTime = timeNow;

        boolean multipleIntervalsEnabled = AppPreferences.hasIntervals();
        // The length limits are checked first, then a running workout. Each check returns true
        // only after it has shown its own dialog.
        if (checkWorkoutTooLong(multipleIntervalsEnabled)) {
            return;
        }
        if (showFinishCurrentDialog()) {
            return;
        }

        try {
            boolean loadSavedTabata = AppPreferences.hasId();
            Tabata savedTabata = null;
            if (loadSavedTabata) {
                savedTabata = TabataStorage.findById(AppPreferences.getId());
            }
            // A sequence needs all four conditions. For a sequence, the interval list stays an
            // empty placeholder and the empty check further down is skipped.
            final boolean isSequence =
                    loadSavedTabata && multipleIntervalsEnabled && savedTabata != null && savedTabata.hasSequence();

            if (multipleIntervalsEnabled) {
                closeFabMenu(false);
                // Handling of a missing adapter escalates. The first time, the state is rebuilt
                // from savedState. The second time, hasErrorShown stays true, hasFatalErrorShown
                // is set and retryStart runs. After that, only retryStart runs. In every case this
                // click starts nothing.
                if (intervalsAdapter == null) {
                    logAdapterNull(true, "4");
                    if (!hasErrorShown) {
                        hasErrorShown = true;
                        restoreState(savedState, true);
                        logStateRestored("15");
                    } else if (!hasFatalErrorShown) {
                        hasFatalErrorShown = true;
                        retryStart();
                    } else {
                        retryStart();
                    }
                    return;
                }
                try {
                    // The workout counts as empty when it has no intervals at all. It also counts
                    // as empty when pendingRepsValue is 0, findNextInterval returns 0 and the
                    // adapter reports itself invalid.
                    boolean isEmptyWorkout = intervalsAdapter.getIntervals().isEmpty() ||
                            (pendingRepsValue == 0 &&
                            intervalsAdapter.findNextInterval(cycleCount, doNotRepeatFirstAndLast, skipLastRest) == 0 &&
                            !intervalsAdapter.isValid());
                    if (isEmptyWorkout) {
                        ToastUtils.showToast(R.string.error_empty_workout, true);
                        return;
                    }
                } catch (Throwable ex) {
                    Tracker.logException("897", ex);
                }
            }

            // Start is refused whenever fabMenu is null or c() returns true. This applies only in
            // multiple-interval mode, after closeFabMenu(false) was called above.
            if (multipleIntervalsEnabled && (fabMenu == null || fabMenu.c())) {
                if (fabMenu != null && !fabMenu.c()) {
                    return;
                }
                logFabClickIgnored("1");
                return;
            }

            // savedTabata is null when no id is set or the lookup failed. Sounds and speech are
            // still updated with that null value.
            SoundPlayer.updateSounds(savedTabata);
            TextToSpeechManager.getInstance().onTabataChanged(savedTabata);

            ArrayList<Interval> intervals;
            if (isSequence) {
                // Placeholder list; the empty check below skips sequences.
                intervals = new ArrayList<>();
            } else if (multipleIntervalsEnabled) {
                intervals = TabataIntervals.copyIntervals(intervalsAdapter.getIntervals(), false);
                // Interval settings are written to preferences only when no saved workout id is
                // set, so starting a saved workout never overwrites them.
                if (!loadSavedTabata) {
                    final String intervalsSerialized = TabataStorage.intervalsToJson(intervals);
                    // If the intervals serialize to null, nothing is stored and start is
                    // abandoned.
                    if (intervalsSerialized == null) {
                        logIntervalsNull(true, "2");
                        logUnexpected("2");
                        retryStart();
                        return;
                    }

                    SharedPreferences.Editor editor = AppPreferences.newEditor();
                    AppPreferences.setIntervals(editor, intervalsSerialized);
                    AppPreferences.setIntervalsSetsCount(editor, cycleCount);
                    AppPreferences.setDoNotRepeatFirstPrepareAndLastCoolDown(editor, doNotRepeatFirstAndLast);
                    AppPreferences.setIntervalsSkipLastRest(editor, skipLastRest);
                    // Per-set descriptions and images are stored only when there is more than one
                    // set. Otherwise they are cleared in preferences and the fields are set to
                    // null. saveWorkout below then receives the same nulls that were persisted.
                    if (descriptionsById != null && !descriptionsById.isEmpty() && cycleCount > 1) {
                        final String setDescriptionsSerialized = TabataStorage.idMapToJson(descriptionsById);
                        AppPreferences.setSetDescriptions(editor, setDescriptionsSerialized);
                    } else {
                        AppPreferences.setSetDescriptions(editor, null);
                        descriptionsById = null;
                    }
                    if (imagesById != null && !imagesById.isEmpty() && cycleCount > 1) {
                        // Images are written with idMapToJsonLegacy while descriptions use
                        // idMapToJson. Keep each map on its own serializer.
                        final String setImagesSerialized = TabataStorage.idMapToJsonLegacy(imagesById);
                        AppPreferences.setSetImages(editor, setImagesSerialized);
                    } else {
                        AppPreferences.setSetImages(editor, null);
                        imagesById = null;
                    }
                    // If newEditor returns null, nothing from this block is persisted, but the
                    // start still goes ahead.
                    if (editor != null) {
                        editor.apply();
                    }
                }
            } else {
                if (!loadSavedTabata) {
                    SharedPreferences.Editor editor = AppPreferences.newEditor();
                    int prepareValue = prepare.getValue();
                    AppPreferences.setPrepare(editor, prepareValue);
                    int workValue = work.getValue();
                    AppPreferences.setWork(editor, workValue);
                    boolean isWorkRepsMode = work.isRepsModeOn();
                    AppPreferences.setWorkRepsMode(editor, isWorkRepsMode);
                    int workRepsCount = work.getRepsCount();
                    AppPreferences.setWorkRepsCount(editor, workRepsCount);
                    int workBpm = work.getBpm();
                    AppPreferences.setWorkRepsBpm(editor, workBpm);
                    String workDescription = work.getDescription();
                    AppPreferences.setWorkDescription(editor, workDescription);
                    String workUrl = work.getImage();
                    AppPreferences.setWorkImage(editor, workUrl);
                    int restValue = rest.getValue();
                    AppPreferences.setRest(editor, restValue);
                    boolean isRestRepsMode = rest.isRepsModeOn();
                    AppPreferences.setRestRepsMode(editor, isRestRepsMode);
                    int restRepsCount = rest.getRepsCount();
                    AppPreferences.setRestRepsCount(editor, restRepsCount);
                    int restBpm = rest.getBpm();
                    AppPreferences.setRestRepsBpm(editor, restBpm);
                    String restDescription = rest.getDescription();
                    AppPreferences.setRestDescription(editor, restDescription);
                    String restUrl = rest.getImage();
                    AppPreferences.setRestImage(editor, restUrl);
                    int cyclesValue = cycles.getValue();
                    AppPreferences.setCycles(editor, cyclesValue);
                    int tabatasCountValue = tabatasCount.getValue();
                    AppPreferences.setTabatasCount(editor, tabatasCountValue);
                    int restBetweenTabatasValue = restBetweenTabatas.getValue();
                    AppPreferences.setRestBetweenTabatas(editor, restBetweenTabatasValue);
                    int coolDownValue = coolDown.getValue();
                    AppPreferences.setCoolDown(editor, coolDownValue);
                    // Same rule as in interval mode, keyed on tabatasCountValue: set maps survive
                    // only when there is more than one tabata.
                    if (descriptionsById != null && !descriptionsById.isEmpty() && tabatasCountValue > 1) {
                        final String setDescriptionsSerialized = TabataStorage.idMapToJson(descriptionsById);
                        AppPreferences.setSetDescriptions(editor, setDescriptionsSerialized);
                    } else {
                        AppPreferences.setSetDescriptions(editor, null);
                        descriptionsById = null;
                    }
                    if (imagesById != null && !imagesById.isEmpty() && tabatasCountValue > 1) {
                        final String setImagesSerialized = TabataStorage.idMapToJsonLegacy(imagesById);
                        AppPreferences.setSetImages(editor, setImagesSerialized);
                    } else {
                        AppPreferences.setSetImages(editor, null);
                        imagesById = null;
                    }
                    if (editor != null) {
                        editor.apply();
                    }
                    // The Tabata is built after the maps may have been set to null above, so it
                    // matches what was just stored. Its title is empty and its colour id is 0.
                    Tabata tabata = new Tabata("",
                            prepareValue,
                            workValue, isWorkRepsMode, workRepsCount, workBpm, workDescription, workUrl,
                            restValue, isRestRepsMode, restRepsCount, restBpm, restDescription, restUrl,
                            cyclesValue,
                            tabatasCountValue,
                            restBetweenTabatasValue,
                            coolDownValue,
                            0,
                            null,
                            descriptionsById,
                            imagesById);
                    intervals = TabataIntervals.createIntervals(
                            tabata,
                            AppPreferences.isSkipLastRestBeforeRestBetweenSets(),
                            AppPreferences.isSkipLastSetRest(),
                            AppPreferences.isLegacyRestBetweenSets(),
                            true);
                } else {
                    // The saved workout is copied with a title that falls back to "" when empty.
                    // The skip-rest flags are read per workout through the For(savedTabata)
                    // variants.
                    String tabataTitle = "";
                    if (savedTabata != null) {
                        if (!AppUtils.isEmpty(savedTabata.title)) {
                            tabataTitle = savedTabata.title;
                        }
                        Tabata tabata = new Tabata(tabataTitle,
                                savedTabata.prepare,
                                savedTabata.work, savedTabata.isWorkRepsMode, savedTabata.workReps,
                                savedTabata.workBpm, savedTabata.workDescription, savedTabata.workUrl,
                                savedTabata.rest, savedTabata.isRestRepsMode, savedTabata.restReps,
                                savedTabata.restBpm, savedTabata.restDescription, savedTabata.restUrl,
                                savedTabata.cycles,
                                savedTabata.tabatasCount,
                                savedTabata.restBetweenTabatas,
                                savedTabata.coolDown,
                                savedTabata.colorId,
                                savedTabata.settings,
                                savedTabata.setDescriptions,
                                savedTabata.setUrls);
                        intervals = TabataIntervals.createIntervals(
                                tabata,
                                AppPreferences.isSkipLastRestBeforeRestBetweenSetsFor(savedTabata),
                                AppPreferences.isSkipLastSetRestFor(savedTabata),
                                AppPreferences.isLegacyRestBetweenSetsFor(savedTabata),
                                true);
                    } else {
                        // The id is set but no stored workout matched it. The values are rebuilt
                        // from global preferences, without set descriptions or images.
                        logUnexpected("14");
                        String title = AppPreferences.getTitle();
                        if (!AppUtils.isEmpty(title)) {
                            tabataTitle = title;
                        }
                        int prepareValue = AppPreferences.getPrepare2();
                        int workValue = AppPreferences.getWork();
                        boolean isWorkRepsMode = AppPreferences.isWorkRepsMode();
                        int workRepsCount = AppPreferences.getWorkRepsCount();
                        int workBpm = AppPreferences.getWorkRepsBpm2();
                        String workDescription = AppPreferences.getWorkDescription();
                        String workUrl = AppPreferences.getWorkImage();
                        int restValue = AppPreferences.getRest();
                        boolean isRestRepsMode = AppPreferences.isRestRepsMode();
                        int restRepsCount = AppPreferences.getRestRepsCount();
                        int restBpm = AppPreferences.getRestRepsBpm();
                        String restDescription = AppPreferences.getRestDescription();
                        String restUrl = AppPreferences.getRestImage();
                        int cyclesValue = AppPreferences.getCycles();
                        int tabatasCountValue = AppPreferences.getTabatasCount();
                        int restBetweenTabatasValue = AppPreferences.getRestBetweenTabatas();
                        int coolDownValue = AppPreferences.getCoolDown();
                        int colorId = AppPreferences.getColorId();
                        Tabata tabata = new Tabata(tabataTitle,
                                prepareValue,
                                workValue, isWorkRepsMode, workRepsCount, workBpm, workDescription, workUrl,
                                restValue, isRestRepsMode, restRepsCount, restBpm, restDescription, restUrl,
                                cyclesValue,
                                tabatasCountValue,
                                restBetweenTabatasValue,
                                coolDownValue,
                                colorId,
                                null,
                                null,
                                null);
                        intervals = TabataIntervals.createIntervals(
                                tabata,
                                AppPreferences.isSkipLastRestBeforeRestBetweenSets(),
                                AppPreferences.isSkipLastSetRest(),
                                AppPreferences.isLegacyRestBetweenSets(),
                                true);
                    }
                }
            }

            // An empty list aborts the start for every type except a sequence, whose list is empty
            // here by design.
            if (!isSequence && intervals.isEmpty()) {
                logIntervalsEmpty(true, "1");
                retryStart();
                return;
            }

            boolean isDemoWorkout = savedTabata != null && TabataStorage.isDemo(savedTabata);

            try {
                // The workout is saved before the counters, the Wear trial and the service start.
                // If saving throws, the method returns after retryStart, and none of those later
                // steps run.
                WorkoutManager.saveWorkout(intervals,
                        cycleCount,
                        doNotRepeatFirstAndLast,
                        skipLastRest,
                        false,
                        false,
                        false,
                        descriptionsById,
                        imagesById,
                        isDemoWorkout);
                // The demo workout is renamed only on its first start. Setting
                // skipPrepareAndCoolDownBetweenWorkouts to true and storing it makes this
                // condition false on every later start. savedTabata is not null here because
                // isDemoWorkout requires it.
                if (isDemoWorkout && !savedTabata.skipPrepareAndCoolDownBetweenWorkouts) {
                    savedTabata.title = ResUtils.getString(R.string.demo_workout_title_delete);
                    savedTabata.skipPrepareAndCoolDownBetweenWorkouts = true;
                    TabataStorage.updateById(savedTabata, savedTabata.id, true, false);
                    AppPreferences.setTitle(null, savedTabata.title);
                    demoWorkoutDeleted = true;
                }
            } catch (Throwable ex) {
                Tracker.logExceptionWithResId("165", ex, R.string.message_unknown_error);
                retryStart();
                return;
            }

            // The trial is counted 3000 ms after start, and only while trial workouts remain and
            // premium is absent.
            if (AppPreferences.isAndroidWearEnabledFor(savedTabata) &&
                    AppPreferences.getAndroidWearTrialWorkouts() > 0 &&
                    !PurchaseManager.hasPremium()) {
                AppUtils.postDelayed(AppPreferences::onAndroidWearTrialWorkoutStarted, 3000L);
            }

            // The Google Fit session id is cleared and both started counters go up by one. All
            // three changes go through a single editor.
            SharedPreferences.Editor editor = AppPreferences.newEditor();
            AppPreferences.setGoogleFitSessionIdentifier(editor, null);
            int startedTabatasCount = AppPreferences.getStartedTabatasCount() + 1;
            AppPreferences.setStartedTabatasCount(editor, startedTabatasCount);
            startedTabatasCount = AppPreferences.getStartedTabatasCountInternal() + 1;
            AppPreferences.setStartedTabatasCountInternal(editor, startedTabatasCount);
            if (editor != null) {
                editor.apply();
            }

            // Volume is checked only when at least one of sound, voice or music is on for this
            // workout.
            if (AppPreferences.getSound(savedTabata) ||
                    AppPreferences.isVoice(savedTabata) ||
                    AppPreferences.getMusic(savedTabata)) {
                SoundPlayer.checkVolume();
            }
            BackgroundService.startService();
            TimerActivity.start(s());
            Tracker.logItemView("c_start_workout");
            if (isDemoWorkout) {
                Tracker.logItemView("c_start_demo_workout_button");
            } else {
                Tracker.logItemView("c_start_button");
                Tracker.logEventWithName("e_start_workout_type",
                        isSequence ? "Sequence" : multipleIntervalsEnabled ? "Custom intervals" : "Simple");
                // Minutes are rounded half up. For example, 270 s gives 4.5, which rounds to 5,
                // and 269 s gives 4.48, which rounds to 4.
                Tracker.logEventWithName("e_start_workout_duration_minutes",
                        String.valueOf(Math.round(AppPreferences.getTimerStateTotalTime() / 60.0F)));
                ArrayList<Interval> intervals2 = WorkoutManager.getIntervals();
                if (intervals2 != null && !intervals2.isEmpty()) {
                    Tracker.logEventWithName("e_start_workout_number_of_intervals",
                            String.valueOf(intervals2.size() - 1));
                }
            }
            // Shortcut usage is reported only for a saved workout, under its id.
            if (loadSavedTabata) {
                AppShortcuts.reportUsage(AppPreferences.getId());
            }
        } catch (Throwable ex) {
            Tracker.logExceptionWithResId("903", ex, R.string.message_unknown_error);
        }
    }

    /**
     * The checks run in a fixed order: duration, then interval count, then images. The first one
     * exceeded shows its dialog and wins. All comparisons use a strict >, so a value equal to its
     * limit passes. If a check throws, it is logged and false is returned, which lets start
     * proceed.
     */
    private boolean checkWorkoutTooLong(final boolean multipleIntervalsEnabled) {
        try {
            if (pendingRepsValue > maxDurationSeconds) {
                Tracker.logEventWithName("e_workout_too_long",
                        ResUtils.getFormattedString(R.string.event_workout_too_long, new Object[]{true}));
                Tracker.logEventWithName("e_workout_too_long_duration_minutes",
                        String.valueOf(Math.round(pendingRepsValue / 60.0F)));
                WorkoutTooLongDialog.newInstance(true, pendingRepsValue).showDialog(y(), null);
                return true;
            }
            if (intervalCount > maxIntervalCount) {
                Tracker.logEventWithName("e_workout_too_long",
                        ResUtils.getFormattedString(R.string.event_workout_too_long, new Object[]{false}));
                Tracker.logEventWithName("e_workout_too_long_number_intervals", String.valueOf(intervalCount));
                WorkoutTooLongDialog.newInstance(false, intervalCount).showDialog(y(), null);
                return true;
            }
            // The image limit applies only when all three hold: more than maxImages intervals, at
            // least one image, and text length above maxImageSize. This dialog gets -1 instead of
            // a count.
            if (multipleIntervalsEnabled && intervalsAdapter != null && intervalsAdapter.getIntervals().size() > maxImages
                && TabataIntervals.hasImages(intervalsAdapter.getIntervals()) &&
                TabataIntervals.getTextLength(intervalsAdapter.getIntervals()) > maxImageSize) {

                Tracker.logEventWithName("e_workout_too_long_images",
                        String.valueOf(intervalsAdapter.getIntervals().size()));
                WorkoutTooLongDialog.newInstance(false, -1).showDialog(y(), null);
                return true;
            }
        } catch (Throwable ex) {
            Tracker.logException("902", ex);
        }
        return false;
    }

    /**
     * The dialog is shown only while a state listener is registered and a workout is processing.
     * If showing it throws, false is returned and the new start continues.
     */
    private boolean showFinishCurrentDialog() {
        if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
            try {
                Tracker.logViewItem("c_finish_current_workout_dialog_shown", "3");
                FinishCurrentWorkoutDialog.newInstance().showDialog(y(), null);
                return true;
            } catch (Throwable ex) {
                Tracker.logException("1014", ex);
                return false;
            }
        }
        return false;
    }

    private void showRestoreDefaultsDialog() {
        try {
            RestoreDefaultsDialog.newInstance().showDialog(y(), null);
        } catch (Throwable ex) {
            Tracker.logExceptionWithResId("1223", ex, R.string.message_unknown_error);
        }
    }
}
