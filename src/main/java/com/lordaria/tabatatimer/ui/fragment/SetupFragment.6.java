package com.lordaria.tabatatimer.ui.fragment;

import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.OnClick;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomizeIntervalsAdapter;
import com.lordaria.tabatatimer.ui.adapter.SetupIntervalsAdapter;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ItemDragHelper;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.Utils;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Setup screen. Each preference is cached in a field when the fragment is created, and the check
 * methods below act only when the stored preference no longer matches that cached value.
 */
public class SetupFragment extends Fragment
        implements GoogleFitActivity.SignInFailureCallback, GoogleFitActivity.SignInResultCallback,
        CustomizeIntervalsAdapter.OnIntervalClickListener, SetupItem.OnValueChangeListener,
        SetupItem.OnDurationChangeListener, SetupItem.OnRepsChangeListener, SetupItem.OnResetListener,
        BackPressHandler, ItemDragHelper.DragStartListener {

    @BindView(R.id.prepare) SetupItem prepare;
    @BindView(R.id.work) SetupItem work;
    @BindView(R.id.rest) SetupItem rest;
    @BindView(R.id.cycles) SetupItem cycles;
    @BindView(R.id.tabatasCount) SetupItem tabatasCount;
    @BindView(R.id.restBetweenTabatas) SetupItem restBetweenTabatas;
    @BindView(R.id.coolDown) SetupItem coolDown;

    @BindView(R.id.listHint) TextView listHint;
    @BindView(R.id.fabMenu) FloatingActionMenu fabMenu;

    private int currentPosition;

    private boolean changesPending;
    private boolean dialogsSuppressed;
    private String savedTitle;
    private int coolDownCycles;
    private boolean doNotRepeatDefault;
    private String descriptionText;

    /**
     * Every pair starts out equal. Later the second field of a pair (isSoundEnabledCurrent,
     * ignoreRest, isBeepOn, animateScroll) may hold the per-tabata value instead of the global
     * one.
     */
    private boolean isSoundEnabled = AppPreferences.isSoundEnabled();
    private boolean isSoundEnabledCurrent = isSoundEnabled;
    private boolean isSoundEnabled2 = AppPreferences.isSoundEnabled2();
    private boolean ignoreRest = isSoundEnabled2;
    private boolean isKeepScreenOn = AppPreferences.isKeepScreenOn();
    private boolean isBeepOn = isKeepScreenOn;
    private boolean isLastTabataEnabled = AppPreferences.isLastTabataEnabled();
    private boolean isCustomDurations = AppPreferences.isCustomDurations();
    private boolean animateScroll = isCustomDurations;
    private String keepScreenOnMode = AppPreferences.getKeepScreenOnMode();
    private String lockScreenMode = AppPreferences.getLockScreenMode();
    private boolean isFirstLaunch = AppPreferences.isFirstLaunch();
    private String defaultSound = AppPreferences.getDefaultSound();

    /**
     * -1 means the value is not loaded yet. ensureSettingsLoaded reloads everything while any of
     * these is still -1.
     */
    private int lastTouchedIndex = -1;
    private int lastRestIndex = -1;
    private int lastCyclesIndex = -1;
    private int lastTabatasIndex = -1;
    private int lastRestBetweenIndex = -1;
    private int lastCoolDownIndex = -1;
    private int lastSelectedPosition = -1;
    private int cyclesCount = -1;
    private int lastImageIndex = -1;
    private int lastRecyclerPosition = -1;
    private int coolDownDuration = -1;

    private int pendingAction;

    private ArrayList<Interval> intervals;
    private SetupIntervalsAdapter intervalsAdapter;
    private boolean hasErrorShown;
    private boolean hasFatalErrorShown;
    private Snackbar snackbar;
    private long lastClickTime;

    private ObjectAnimator hintAnimator;
    private boolean hintFadingOut;
    private boolean hintFadingIn;

    private Bundle savedState;

    /**
     * Each value is clamped into the min/max range from its integer resources and checked under
     * its preference key. If anything throws, it is logged and swallowed. Fields assigned before
     * the throw keep their new values, and intervals can stay null or stale.
     */
    private void loadSettings() {
        try {
            lastTouchedIndex = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_prepare), AppPreferences.getPrepare(), ResourceUtils.getInteger(R.integer.prepare_min_value), ResourceUtils.getInteger(R.integer.prepare_max_value));
            lastRestIndex = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_work), AppPreferences.getWork(), ResourceUtils.getInteger(R.integer.work_min_value), ResourceUtils.getInteger(R.integer.work_max_value));
            changesPending = AppPreferences.isWorkRepsEnabled();
            lastCyclesIndex = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_work_reps_count), AppPreferences.getWorkRepsCount(), ResourceUtils.getInteger(R.integer.work_reps_count_min_value), ResourceUtils.getInteger(R.integer.work_reps_count_max_value));
            lastTabatasIndex = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_work_reps_bpm), AppPreferences.getWorkRepsBpm(), ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value));
            savedTitle = AppPreferences.getWorkRepsMode();
            lastRestBetweenIndex = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_rest), AppPreferences.getRest(), ResourceUtils.getInteger(R.integer.rest_min_value), ResourceUtils.getInteger(R.integer.rest_max_value));
            dialogsSuppressed = AppPreferences.isRestRepsEnabled();
            lastCoolDownIndex = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_rest_reps_count), AppPreferences.getRestRepsCount(), ResourceUtils.getInteger(R.integer.rest_reps_count_min_value), ResourceUtils.getInteger(R.integer.rest_reps_count_max_value));
            lastSelectedPosition = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_rest_reps_bpm), AppPreferences.getRestRepsBpm(), ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value));
            descriptionText = AppPreferences.getRestRepsMode();
            cyclesCount = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_cycles), AppPreferences.getCycles(), ResourceUtils.getInteger(R.integer.cycles_min_value), ResourceUtils.getInteger(R.integer.cycles_max_value));
            lastImageIndex = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_tabatas_count), AppPreferences.getTabatasCount(), ResourceUtils.getInteger(R.integer.tabatas_count_min_value), ResourceUtils.getInteger(R.integer.tabatas_count_max_value));
            lastRecyclerPosition = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_rest_between_tabatas), AppPreferences.getRestBetweenTabatas(), ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value), ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value));
            coolDownDuration = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_cool_down), AppPreferences.getCoolDown(), ResourceUtils.getInteger(R.integer.cool_down_min_value), ResourceUtils.getInteger(R.integer.cool_down_max_value));

            // The three sound and screen flags are read fresh from AppPreferences here, not taken
            // from the cached fields.
            intervals = TabataIntervals.create(new Tabata("", lastTouchedIndex, lastRestIndex, changesPending, lastCyclesIndex, lastTabatasIndex, savedTitle, null, lastRestBetweenIndex, dialogsSuppressed, lastCoolDownIndex, lastSelectedPosition, descriptionText, null, cyclesCount, lastImageIndex, lastRecyclerPosition, coolDownDuration, 0, null, null, null),
                    AppPreferences.isSoundEnabled(), AppPreferences.isSoundEnabled2(), AppPreferences.isKeepScreenOn(), false);
        } catch (Throwable t) {
            Analytics.logException("164", t);
        }
    }

    /**
     * Any unset value, or a null or empty interval list, triggers a full reload of all values.
     */
    private void ensureSettingsLoaded() {
        if (lastTouchedIndex == -1 || lastRestIndex == -1 || lastCyclesIndex == -1 || lastTabatasIndex == -1 || lastRestBetweenIndex == -1 || lastCoolDownIndex == -1
                || lastSelectedPosition == -1 || cyclesCount == -1 || lastImageIndex == -1 || lastRecyclerPosition == -1 || coolDownDuration == -1 || intervals == null || intervals.isEmpty()) {
            loadSettings();
        }
    }

    /**
     * The sequence is written only from a non-empty list. A null list is always logged with reload
     * set to true. An empty list passes on the caller's tryReloadIfError. The from tag gets ".1"
     * or ".2" appended so each path shows separately in the logs.
     */
    private void saveSetup(boolean updateVisibility, boolean tryReloadIfError, String from) {
        ensureSettingsLoaded();

        if (intervals == null) {
            logIntervalNull(true, from + ".1");
        } else if (intervals.isEmpty()) {
            logIntervalsEmpty(tryReloadIfError, from + ".2");
        } else {
            SharedPreferences.Editor editor = AppPreferences.edit();
            AppPreferences.putSequence(editor, TabataStorage.intervalsToJson(intervals));
            AppPreferences.putCoolDownCycles(editor, coolDownCycles);
            AppPreferences.putDoNotRepeatDefault(editor, doNotRepeatDefault);
            AppPreferences.putSoundDisabled2(editor, !isSoundEnabled2);
            // Title and description are cleared whenever a new sequence is saved.
            AppPreferences.putSequenceTitle(editor, null);
            AppPreferences.putSequenceDescription(editor, null);
            if (editor != null) editor.apply();
            // savedState is dropped so restoreState rebuilds the screen from the values just
            // saved, not from an older bundle.
            savedState = null;
            restoreState(null, updateVisibility);
        }
    }

    /**
     * This runs only when the global or per-tabata custom-durations flag differs from the cached
     * one. When loadIntervals is false, animateScroll follows the global setting.
     */
    private void updateItemsEnabled(boolean loadIntervals, Tabata tabata, boolean updateIntervals) {
        if (isCustomDurations != AppPreferences.isCustomDurations() || animateScroll != AppPreferences.isCustomDurationsIn(tabata)) {
            isCustomDurations = AppPreferences.isCustomDurations();
            animateScroll = loadIntervals ? AppPreferences.isCustomDurationsIn(tabata) : isCustomDurations;
            try {
                // the listener is detached while the items are updated
                setOnResetListener((SetupItem.OnResetListener) null);
                prepare.setDurationsMode(false, animateScroll);
                work.setDurationsMode(false, animateScroll);
                rest.setDurationsMode(false, animateScroll);
                cycles.setDurationsMode(false, animateScroll);
                tabatasCount.setDurationsMode(false, animateScroll);
                restBetweenTabatas.setDurationsMode(false, animateScroll);
                coolDown.setDurationsMode(false, animateScroll);
                boolean hasSequence = AppPreferences.hasSequence();
                // prepare is refreshed directly only when the interval list will not be redrawn
                // below.
                if (animateScroll && (!updateIntervals || !hasSequence)) {
                    Utils.updateView(prepare);
                }
                setOnResetListener((SetupItem.OnResetListener) this);
                if (updateIntervals && hasSequence) {
                    if (intervalsAdapter != null) {
                        intervalsAdapter.setCustomDurations(animateScroll);
                        intervalsAdapter.notifyDataSetChanged();
                    } else {
                        logAdapterNull(hasErrorShown, "2");
                        if (!hasErrorShown) {
                            hasErrorShown = true;
                            restoreState(savedState, true);
                            logAdapterRecreated("14");
                        } else if (!hasFatalErrorShown) {
                            hasFatalErrorShown = true;
                            reloadScreen();
                        }
                    }
                }
            } catch (Throwable t) {
                Analytics.logException("1065", t);
            }
        }
    }

    /**
     * The cached mode is updated before the activity check. If the activity is missing, that
     * change is logged and not applied again on later calls.
     */
    private void updateKeepScreenOn() {
        if (!keepScreenOnMode.equals(AppPreferences.getKeepScreenOnMode())) {
            keepScreenOnMode = AppPreferences.getKeepScreenOnMode();
            if (getActivity() != null && getActivity().getWindow() != null) {
                // WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                if (AppPreferences.KEEP_SCREEN_ON_ENABLED.equals(keepScreenOnMode)) {
                    getActivity().getWindow().addFlags(128);
                } else {
                    getActivity().getWindow().clearFlags(128);
                }
            } else {
                logActivityNull(false, "4");
            }
        }
    }

    private void updateShowWhenLocked() {
        if (!lockScreenMode.equals(AppPreferences.getLockScreenMode())) {
            lockScreenMode = AppPreferences.getLockScreenMode();
            if (getActivity() != null && getActivity().getWindow() != null) {
                // 4718592 is FLAG_SHOW_WHEN_LOCKED | FLAG_DISMISS_KEYGUARD
                if (AppPreferences.SHOW_WHEN_LOCKED.equals(lockScreenMode)) {
                    // API 27 and above use Activity.setShowWhenLocked. Older versions set the
                    // window flags instead.
                    if (Utils.isApi27OrHigher()) {
                        getActivity().setShowWhenLocked(true);
                    } else {
                        getActivity().getWindow().addFlags(4718592);
                    }
                } else if (Utils.isApi27OrHigher()) {
                    getActivity().setShowWhenLocked(false);
                } else {
                    getActivity().getWindow().clearFlags(4718592);
                }
            } else {
                logActivityNull(false, "9");
            }
        }
    }

    /**
     * Returns true only when restoreState has already rebuilt the screen. With no stored sequence,
     * only the summary is refreshed. With a sequence, the rebuild happens only when intervals come
     * from a tabata that has its own sequence. Otherwise just the cached flags change.
     */
    private boolean checkSoundChange(boolean loadIntervals, Tabata tabata) {
        if (isSoundEnabled2 != AppPreferences.isSoundEnabled2() || ignoreRest != AppPreferences.isSoundEnabled2In(tabata)) {
            isSoundEnabled2 = AppPreferences.isSoundEnabled2();
            ignoreRest = loadIntervals ? AppPreferences.isSoundEnabled2In(tabata) : isSoundEnabled2;

            if (!AppPreferences.hasSequence()) {
                updateSummary(false);
            } else if (loadIntervals && tabata != null && tabata.hasSequence()) {
                savedState = null;
                restoreState(null, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Same rules as checkSoundChange, applied to isSoundEnabled.
     */
    private boolean checkVibrationChange(boolean loadIntervals, Tabata tabata) {
        if (isSoundEnabled != AppPreferences.isSoundEnabled() || isSoundEnabledCurrent != AppPreferences.isSoundEnabledIn(tabata)) {
            isSoundEnabled = AppPreferences.isSoundEnabled();
            isSoundEnabledCurrent = loadIntervals ? AppPreferences.isSoundEnabledIn(tabata) : isSoundEnabled;

            if (!AppPreferences.hasSequence()) {
                updateSummary(false);
            } else if (loadIntervals && tabata != null && tabata.hasSequence()) {
                savedState = null;
                restoreState(null, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Same rules as checkSoundChange, applied to isKeepScreenOn.
     */
    private boolean checkTabataSettingChange(boolean loadIntervals, Tabata tabata) {
        if (isKeepScreenOn != AppPreferences.isKeepScreenOn() || isBeepOn != AppPreferences.isKeepScreenOnIn(tabata)) {
            isKeepScreenOn = AppPreferences.isKeepScreenOn();
            isBeepOn = loadIntervals ? AppPreferences.isKeepScreenOnIn(tabata) : isKeepScreenOn;

            if (!AppPreferences.hasSequence()) {
                updateSummary(false);
            } else if (loadIntervals && tabata != null && tabata.hasSequence()) {
                savedState = null;
                restoreState(null, true);
                return true;
            }
        }
        return false;
    }

    /**
     * This matters only when a sequence is stored. The screen is rebuilt when the Last Tabata
     * option points to a stored tabata with its own sequence. Otherwise only the summary is
     * refreshed.
     */
    private void checkLastTabataChange() {
        if (isLastTabataEnabled != AppPreferences.isLastTabataEnabled()) {
            isLastTabataEnabled = AppPreferences.isLastTabataEnabled();

            if (AppPreferences.hasSequence()) {
                Tabata tabata = AppPreferences.isLastTabataSelected() ? TabataStorage.findById(AppPreferences.getLastTabataId()) : null;
                if (tabata != null && tabata.hasSequence()) {
                    savedState = null;
                    restoreState(null, true);
                } else {
                    updateSummary(false);
                }
            }
        }
    }

    private void checkSequenceChange() {
        boolean value = AppPreferences.isSequenceMode();
        // The applied mode is stored first, so each mode change is handled once even if a later
        // step throws.
        if (AppPreferences.getAppliedSequenceMode() != value) {
            AppPreferences.setAppliedSequenceMode(value);

            if (!AppPreferences.isLastTabataSelected()) { // bypass it if using the Last Tabata option
                SharedPreferences.Editor editor;
                // When the mode is turned on and no sequence exists, the current setup values are
                // saved as the sequence, without retrying on an empty list.
                if (value && !AppPreferences.hasSequence()) {
                    updateSetupItems();
                    saveSetup(true, false, "21");
                } else if (!value && AppPreferences.hasSequence()) {
                    // When the mode is turned off, the sequence is removed before restoreState
                    // runs, so the rebuild no longer finds a stored sequence.
                    editor = AppPreferences.edit();
                    AppPreferences.removeSequence(editor);
                    if (editor != null) editor.apply();
                    updateSetupItems();
                    savedState = null;
                    restoreState(null, true);
                }
            }
        }
    }

    private void updateListHint() {
        if (isFirstLaunch != AppPreferences.isFirstLaunch()) {
            isFirstLaunch = AppPreferences.isFirstLaunch();

            if (listHint != null) {
                // On first launch the hint is hidden. Otherwise it is shown.
                listHint.setVisibility(isFirstLaunch ? View.GONE : View.VISIBLE);
                updateHintVisibility();
            }
        }
    }

    private void updateLanguage() {
        // SoundPlayer2 is reinitialized when the default sound preference changes. Without an
        // activity it is skipped, although the cached value has already been updated.
        if (!defaultSound.equals(AppPreferences.getDefaultSound())) {
            defaultSound = AppPreferences.getDefaultSound();
            if (getActivity() != null) SoundPlayer2.init(getActivity());
        }
    }

    @OnClick(R.id.viewWorkouts)
    void onWorkoutListClick() {
        long now = System.currentTimeMillis();
        // Any click within 500 ms of the previous click is dropped, and the dropped click also
        // moves the window. For example, taps at 0, 400 and 800 ms let only the first one through.
        if (lastClickTime > now - 500) {
            lastClickTime = now; // update value even if ignore click
            logFastDoubleClick("8");
            return;
        }
        lastClickTime = now;

        boolean hasSequence = AppPreferences.hasSequence();
        if (hasSequence) closeFabMenu(false);

        // With a sequence present, the click goes through only when fabMenu exists and fabMenu.c()
        // is false. Without a sequence it always goes through.
        if (hasSequence && (fabMenu == null || fabMenu.c())) {
            if (fabMenu != null && !fabMenu.c()) {
                return;
            }
            logFabClickIgnored("4");
            return;
        }

        // The event carries the current number of stored workouts.
        Analytics.logEvent("c_workouts_list_button", ResourceUtils.getString(R.string.event_workouts, TabataStorage.getCount()));
        TabatasListActivity.startForSequenceRequest(this, 42, false, true);
        // The first opening of the list records it as opened and turns off its highlight.
        if (!AppPreferences.isWorkoutsListOpened()) {
            AppPreferences.putWorkoutsListOpened(null, true);
            AppPreferences.setWorkoutsListHighlighted(false);
        }
    }

    @OnClick(R.id.addWorkout)
    void onAddWorkoutClick() {
        long now = System.currentTimeMillis();
        if (lastClickTime > now - 500) {
            lastClickTime = now; // update value even if ignore click
            logFastDoubleClick("11");
            return;
        }
        lastClickTime = now;

        boolean hasSequence = AppPreferences.hasSequence();
        if (hasSequence) closeFabMenu(false);

        // Same gate as the workouts list button.
        if (hasSequence && (fabMenu == null || fabMenu.c())) {
            if (fabMenu != null && !fabMenu.c()) {
                return;
            }
            logFabClickIgnored("3");
            return;
        }

        Analytics.logEvent("c_add_workout_button");
        // addWorkout receives whether a sequence existed at the moment of the click.
        addWorkout(hasSequence);
    }
}
