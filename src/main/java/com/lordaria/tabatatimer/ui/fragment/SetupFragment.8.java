package com.lordaria.tabatatimer.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomizeIntervalsAdapter;
import com.lordaria.tabatatimer.ui.adapter.SetupIntervalsAdapter;
import com.lordaria.tabatatimer.ui.dialog.SetsCountDialog;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.FitSessionManager;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.touch.DragStartListener;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Setup screen with two modes. With stored intervals, the sets count, flags and adapter list drive
 * the workout. Otherwise the SetupItem views drive it. The fields below hold the current values
 * and the defaults they are compared against.
 */
public class SetupFragment extends Fragment
        implements GoogleFitActivity.SignInResultCallback,
        GoogleFitActivity.SignInFailureCallback,
        CustomizeIntervalsAdapter.OnIntervalClickListener,
        SetupItem.OnValueChangeListener,
        SetupItem.OnDurationChangeListener, SetupItem.OnRepsChangeListener, SetupItem.OnResetListener,
        BackPressHandler, DragStartListener {
    private int scrollPosition;
    private int cycleCount;
    private boolean doNotRepeatFirstAndLast;
    private boolean dialogShowing;
    private HashMap<Integer, String> descriptionsById;
    private HashMap<Integer, String> imagesById;
    private int pendingRepsValue;
    private boolean stateRestored;
    private Toolbar toolbar;
    private boolean isSwipeHintShown;
    private Bundle savedState;
    private SetupIntervalsAdapter intervalsAdapter;
    private int scrollOffset;
    private ArrayList<Interval> intervals;
    private boolean hasErrorShown;
    private boolean hasFatalErrorShown;
    private long animStartTime;
    private boolean changesPending;
    private String savedTitle;
    private boolean dialogsSuppressed;
    private String descriptionText;
    @BindView(R.id.coolDown)
    SetupItem coolDown;
    @BindView(R.id.cycles)
    SetupItem cycles;
    private int coolDownCycles;
    @BindView(R.id.fabMenu)
    FloatingActionMenu fabMenu;
    private boolean doNotRepeatDefault;
    @BindView(R.id.prepare)
    SetupItem prepare;
    @BindView(R.id.rest)
    SetupItem rest;
    @BindView(R.id.restBetweenTabatas)
    SetupItem restBetweenTabatas;
    @BindView(R.id.tabatasCount)
    SetupItem tabatasCount;
    @BindView(R.id.work)
    SetupItem work;
    /**
     * Initializers run in textual order, so animateScroll must stay below isCustomDurations. Moved
     * above it, it would copy false.
     */
    private boolean isSoundEnabled4 = AppPreferences.isIncludeLastRest();
    private boolean hintsEnabled = AppPreferences.isHintsEnabled();
    private boolean isCustomDurations = AppPreferences.isCustomDurations();
    private boolean animateScroll = isCustomDurations;
    private String soundName = AppPreferences.getSoundName();
    private String voiceName = AppPreferences.getVoiceName();
    private boolean vibrationEnabled = AppPreferences.isVibrationEnabled();
    private String themeName = AppPreferences.getThemeName();
    private final StringBuilder textBuilder = new StringBuilder(100);
    /**
     * These defaults start at -1. hasUnsavedChanges and applySettingsToViews call
     * ensureSettingsLoaded before reading them.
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

    /**
     * Public reset. It shows a toast and clears stored intervals only if some exist.
     * resetToDefaultsSimple clears them unconditionally and shows no toast.
     */
    public void resetToDefaults() {
        try {
            dismissUndoSnackbar();

            cycleCount = coolDownCycles;
            doNotRepeatFirstAndLast = doNotRepeatDefault;
            // The default for dialogShowing is the inverse of isSoundEnabled4. This matches
            // skipLastRestValue in buildTabataAndOpen and the comparison in hasUnsavedChanges.
            dialogShowing = !isSoundEnabled4;

            if (toolbar != null) {
                AppUtils.applyToolbarFont(toolbar);
            }

            // The saved id, title and colour are dropped first, so the defaults are no longer tied
            // to a stored tabata. hasUnsavedChanges returns true whenever an id exists.
            SharedPreferences.Editor editor = AppPreferences.newEditor();
            AppPreferences.clearId(editor);
            AppPreferences.clearTitle(editor);
            AppPreferences.resetColorId(editor);
            if (editor != null) editor.apply();

            if (AppPreferences.isUseIntervalsUiByDefault()) {
                applySettingsToViews();
                saveSetup(false, true, "22");
            } else {
                applySettingsToViews();

                if (AppPreferences.hasIntervals()) {
                    SharedPreferences.Editor editor2 = AppPreferences.newEditor();
                    AppPreferences.resetIntervals(editor2);
                    if (editor2 != null) editor2.apply();

                    // Cleared so that a later restoreState(savedState, ...) call cannot bring back
                    // the pre-reset state. buildTabataAndOpen makes such a call on its recovery
                    // path.
                    savedState = null;
                    restoreState(null, false);
                }
            }

            resetSettings();

            invalidateMenu("10");

            ToastUtils.show(R.string.message_defaults_restored);
        } catch (Throwable throwable) {
            Analytics.logExceptionWithResId(
                    "166", throwable, R.string.message_unknown_error);
        }
    }

    private void resetToDefaultsSimple() {
        try {
            dismissUndoSnackbar();

            cycleCount = coolDownCycles;
            doNotRepeatFirstAndLast = doNotRepeatDefault;
            dialogShowing = !isSoundEnabled4;

            if (toolbar != null) {
                AppUtils.applyToolbarFont(toolbar);
            }

            SharedPreferences.Editor editor = AppPreferences.newEditor();
            AppPreferences.clearId(editor);
            AppPreferences.clearTitle(editor);
            AppPreferences.resetColorId(editor);
            if (editor != null) editor.apply();

            if (AppPreferences.isUseIntervalsUiByDefault()) {
                applySettingsToViews();
                saveSetup(false, true, "24");
            } else {
                applySettingsToViews();

                SharedPreferences.Editor editor2 = AppPreferences.newEditor();
                AppPreferences.resetIntervals(editor2);
                if (editor2 != null) editor2.apply();

                savedState = null;
                restoreState(null, false);
            }

            resetSettings();

            invalidateMenu("23");
        } catch (Throwable throwable) {
            Analytics.logExceptionWithResId(
                    "1326", throwable, R.string.message_unknown_error);
        }
    }

    /**
     * Writes every default into both the views and the preferences through one editor. The editor
     * is applied once, before any display refresh.
     */
    private void applySettingsToViews() {
        try {
            ensureSettingsLoaded();

            // Listeners are detached while the default values are written back
            setValueListeners((SetupItem.OnResetListener) null);

            SharedPreferences.Editor editor = AppPreferences.newEditor();

            // Each view value is paired with its preference write. Keep the pairs together so the
            // views and storage cannot diverge.
            prepare.setValue(lastTouchedIndex);
            AppPreferences.setPrepare(editor, lastTouchedIndex);

            work.setValue(lastRestIndex);
            AppPreferences.setWork(editor, lastRestIndex);
            work.setRepsMode(
                    changesPending, lastCyclesIndex, lastTabatasIndex, isCustomDurations);
            AppPreferences.setWorkRepsMode(editor, changesPending);
            AppPreferences.setWorkRepsCount(editor, lastCyclesIndex);
            AppPreferences.setWorkRepsBpm(editor, lastTabatasIndex);
            work.setDescription(savedTitle);
            AppPreferences.setWorkDescription(editor, savedTitle);
            // Defaults carry no image. hasUnsavedChanges therefore treats any non-empty image as a
            // change.
            work.setImage(null);
            AppPreferences.setWorkImage(editor, null);

            rest.setValue(lastRestBetweenIndex);
            AppPreferences.setRest(editor, lastRestBetweenIndex);
            rest.setRepsMode(
                    dialogsSuppressed,
                    lastCoolDownIndex,
                    lastSelectedPosition,
                    isCustomDurations);
            AppPreferences.setRestRepsMode(editor, dialogsSuppressed);
            AppPreferences.setRestRepsCount(editor, lastCoolDownIndex);
            AppPreferences.setRestRepsBpm(editor, lastSelectedPosition);
            rest.setDescription(descriptionText);
            AppPreferences.setRestDescription(editor, descriptionText);
            rest.setImage(null);
            AppPreferences.setRestImage(editor, null);

            cycles.setValue(cyclesCount);
            AppPreferences.setCycles(editor, cyclesCount);

            tabatasCount.setValue(lastImageIndex);
            AppPreferences.setTabatasCount(editor, lastImageIndex);

            restBetweenTabatas.setValue(lastRecyclerPosition);
            AppPreferences.setRestBetweenTabatas(editor, lastRecyclerPosition);

            coolDown.setValue(coolDownDuration);
            AppPreferences.setCoolDown(editor, coolDownDuration);

            // Descriptions and images keyed by id are removed from memory and from storage
            // together.
            descriptionsById = null;
            AppPreferences.setSetDescriptions(editor, null);
            imagesById = null;
            AppPreferences.setSetImages(editor, null);

            if (editor != null) editor.apply();

            // Displays are refreshed only after the editor is applied and before listeners are
            // reattached. No change callbacks fire for the reset itself.
            prepare.updateDisplay(false, animateScroll);
            work.updateDisplay(false, animateScroll);
            rest.updateDisplay(false, animateScroll);
            cycles.updateDisplay(false, animateScroll);
            tabatasCount.updateDisplay(false, animateScroll);
            restBetweenTabatas.updateDisplay(false, animateScroll);
            coolDown.updateDisplay(false, animateScroll);

            setValueListeners((SetupItem.OnResetListener) this);
        } catch (Throwable throwable) {
            Analytics.logException("1064", throwable);
        }
    }

    /**
     * The API client is built only if absent. Both callbacks are registered before connectClient,
     * so the connection result reaches this fragment.
     */
    private void connectGoogleFit() {
        if (getTabataActivity() != null) {
            if (getTabataActivity().getApiClient() == null) getTabataActivity().buildApiClient();

            getTabataActivity().setSignInFailureCallback((GoogleFitActivity.SignInFailureCallback) this);
            getTabataActivity().setSignInResultCallback((GoogleFitActivity.SignInResultCallback) this);
            getTabataActivity().setCanRetryConnection(true);
            getTabataActivity().setShowNetworkErrorDialog(true);
            getTabataActivity().connectClient();
        }
    }

    /**
     * Returns null while the fragment is detached, which is why every caller checks it. The cast
     * throws ClassCastException if the host is not a GoogleFitActivity.
     */
    private GoogleFitActivity getTabataActivity() {
        return (GoogleFitActivity) getActivity();
    }

    @Override
    public void onSignInResult(boolean signedId) {
        if (getTabataActivity() != null
                && getTabataActivity().getApiClient() != null
                && getTabataActivity().getApiClient().isConnected()) {
            FitSessionManager.subscribe(getTabataActivity().getApiClient());
        }
    }

    @Override
    public void onSignInFailed() {
        // A failure goes through the same connected check, so a client that still managed to
        // connect is subscribed.
        onSignInResult(false);

        Analytics.logViewItem(
                "c_google_fit_need_ui_sign_in", "s_setup_timer");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_setup, menu);
    }

    /**
     * line is a tag for the log entry written when no activity is attached. In that case the menu
     * is not refreshed.
     */
    private void invalidateMenu(String line) {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        } else {
            logActivityNull(false, line + ".1");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            final boolean hasIntervals = AppPreferences.hasIntervals();

            // The sets-count item exists only in intervals mode. Its icon reflects the current
            // cycleCount.
            MenuItem item1 = menu.findItem(R.id.menu_intervals_sets_count);
            if (item1 != null) {
                item1.setVisible(hasIntervals);
                if (hasIntervals) {
                    item1.setIcon(
                            ResourceUtils.getDrawable(
                                    App.getIntervalsCountIcon(cycleCount)));
                }
            }

            MenuItem item4 = menu.findItem(R.id.menu_restore);
            if (item4 != null) {
                // Restore is offered only when the setup differs from the defaults. The result is
                // also kept in isSwipeHintShown.
                isSwipeHintShown = hasUnsavedChanges();

                item4.setVisible(isSwipeHintShown);
            }
        }
    }

    /**
     * Returns true when the current setup differs from the defaults. Returns false while any view
     * is unbound.
     */
    private boolean hasUnsavedChanges() {
        boolean hasChanges = prepare != null && work != null && rest != null && cycles != null
                && tabatasCount != null && restBetweenTabatas != null && coolDown != null;

        if (!hasChanges) return false;

        if (AppPreferences.hasId()) {
            return true;
        }

        final boolean isUseIntervalsUiByDefault = AppPreferences.isUseIntervalsUiByDefault();

        final boolean hasIntervals = AppPreferences.hasIntervals();

        // A mode that differs from the default mode is itself a change, whatever the values are.
        if ((isUseIntervalsUiByDefault && !hasIntervals)
                || (!isUseIntervalsUiByDefault && hasIntervals)) {
            return true;
        }

        ensureSettingsLoaded();

        if (hasIntervals) {
            if (cycleCount != coolDownCycles) {
                return true;
            }

            // The two flags only matter with more than one set. dialogShowing equal to
            // isSoundEnabled4 means it differs from its default, !isSoundEnabled4.
            if (cycleCount > 1
                    && (doNotRepeatFirstAndLast != doNotRepeatDefault
                                || dialogShowing == isSoundEnabled4)) {
                return true;
            }

            // A missing or empty list or a missing adapter counts as changed, so restore stays
            // available as a way out.
            if (intervals == null) {
                logIntervalNull(true, "8");
                return true;
            }

            if (intervals.isEmpty()) {
                logIntervalsEmpty(false, "2");
                return true;
            }

            if (intervalsAdapter == null) {
                logAdapterNull(false, "16");
                return true;
            }

            if (!intervals.equals(intervalsAdapter.getIntervals())) {
                return true;
            }
        } else {
            if (prepare.getValue() != lastTouchedIndex
                    || work.getValue() != lastRestIndex
                    || work.isRepsModeOn() != changesPending
                    || work.getRepsCount() != lastCyclesIndex
                    || work.getBpm() != lastTabatasIndex
                    || !equalsOrBothEmpty(work.getDescription(), savedTitle)
                    || !AppUtils.isEmpty(work.getImage())
                    || rest.getValue() != lastRestBetweenIndex
                    || rest.isRepsModeOn() != dialogsSuppressed
                    || rest.getRepsCount() != lastCoolDownIndex
                    || rest.getBpm() != lastSelectedPosition
                    || !equalsOrBothEmpty(rest.getDescription(), descriptionText)
                    || !AppUtils.isEmpty(rest.getImage())
                    || cycles.getValue() != cyclesCount
                    || tabatasCount.getValue() != lastImageIndex
                    || restBetweenTabatas.getValue() != lastRecyclerPosition
                    || coolDown.getValue() != coolDownDuration) {
                return true;
            }

            // Any non-empty map keyed by id is a change, because the defaults hold none.
            if ((descriptionsById != null && !descriptionsById.isEmpty())
                    || (imagesById != null && !imagesById.isEmpty())) {
                return true;
            }
        }

        return false;
    }

    /**
     * null and "" count as equal. "a" vs null is false, and "a" vs "a" is true.
     */
    private boolean equalsOrBothEmpty(String str1, String str2) {
        if (AppUtils.isEmpty(str1) && AppUtils.isEmpty(str2)) {
            return true;
        } else if (!AppUtils.isEmpty(str1) && !AppUtils.isEmpty(str2)) {
            return str1.equals(str2);
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item1) {
        final long now = System.currentTimeMillis();

        // Clicks that come within 500 ms of the previous one are ignored
        if (animStartTime > now - 500L) {
            // The timestamp is refreshed even on an ignored click, so a burst keeps extending the
            // block. For example, with taps at 0, 400 and 800 ms, both the second and third taps
            // are ignored.
            animStartTime = now;

            logFastDoubleClick("1");
            return true;
        } else {
            animStartTime = now;
        }

        final boolean hasIntervals = AppPreferences.hasIntervals();

        // In intervals mode the FAB menu is closed before any item is handled.
        if (hasIntervals) closeFabMenu(false);

        final int id = item1.getItemId();

        switch (id) {
            case R.id.menu_intervals_sets_count:
                {
                    // The item is hidden outside intervals mode, so reaching the else branch means
                    // the menu was stale. It is logged and the menu is rebuilt to hide the item.
                    if (hasIntervals) {
                        if (fabMenu != null && !fabMenu.isOpened()) {
                            Analytics.logItemView("c_number_of_sets_menu");

                            showSetsCountDialog();

                            // The pressed flag is written only once.
                            if (!AppPreferences.isSetsCountButtonPressed()) {
                                AppPreferences.setSetsCountButtonPressed(null, true);
                            }
                        } else {
                            logFabClickIgnored("2");
                        }

                        return true;
                    } else {
                        logUnexpected("9");

                        ToastUtils.show(R.string.message_unknown_error);

                        invalidateMenu("30");
                        return true;
                    }
                }

            case R.id.menu_restore:
                {
                    // In intervals mode, a click is consumed without action while the FAB menu is
                    // open or unbound.
                    if (hasIntervals && (fabMenu == null || fabMenu.isOpened())) {
                        if (fabMenu != null && !fabMenu.isOpened()) {
                            return true;
                        }

                        logFabClickIgnored("5");
                        return true;
                    }

                    Analytics.logItemView("c_restore_default_values_menu");

                    // A preference chooses between confirming through a dialog and resetting at
                    // once.
                    if (AppPreferences.isRestoreDefaultValuesDialog()) {
                        showRestoreDefaultsDialog();
                    } else {
                        resetToDefaults();
                    }

                    return true;
                }

            case R.id.menu_settings:
                {
                    if (hasIntervals && (fabMenu == null || fabMenu.isOpened())) {
                        if (fabMenu != null && !fabMenu.isOpened()) {
                            return true;
                        }

                        logFabClickIgnored("6");
                        return true;
                    }

                    if (getActivity() != null) {
                        Analytics.logItemView("c_settings_menu");

                        SettingsActivity.start(getActivity());
                    } else {
                        logActivityNull(true, "7");
                    }

                    return true;
                }

            case R.id.menu_show_list_of_intervals:
                {
                    if (hasIntervals && (fabMenu == null || fabMenu.isOpened())) {
                        if (fabMenu != null && !fabMenu.isOpened()) {
                            return true;
                        }

                        logFabClickIgnored("7");
                        return true;
                    }

                    Analytics.logItemView("c_preview_menu");

                    startWorkout(hasIntervals);

                    if (!AppPreferences.isShowListOfIntervalsButtonPressed()) {
                        AppPreferences.setShowListOfIntervalsButtonPressed(null, true);
                    }

                    return true;
                }

            default:
                return super.onOptionsItemSelected(item1);
        }
    }

    private void showSetsCountDialog() {
        try {
            SetsCountDialog
                    .newInstance(cycleCount, doNotRepeatFirstAndLast, dialogShowing, animateScroll)
                    .show(getFragmentManager(), null);
        } catch (Throwable throwable) {
            Analytics.logExceptionWithResId(
                    "695", throwable, R.string.message_unknown_error);
        }
    }

    /**
     * Applies values from the sets-count dialog. The last parameter maps onto dialogShowing.
     */
    public void applySetsCount(int newCount, boolean doNotRepeatFirst, boolean skipLast) {
        Analytics.logEventWithName(
                "e_number_of_sets_d_number_of_sets", String.valueOf(newCount));
        Analytics.logEventWithName(
                "e_number_of_sets_d_do_not_repeat_prepare",
                String.valueOf(doNotRepeatFirst));
        Analytics.logEventWithName(
                "e_number_of_sets_d_skip_last_rest", String.valueOf(skipLast));

        this.cycleCount = newCount;
        this.doNotRepeatFirstAndLast = doNotRepeatFirst;
        this.dialogShowing = skipLast;

        // With one set, the maps keyed by id are dropped. buildTabataAndOpen likewise stores them
        // only when there is more than one set.
        if (newCount == 1) {
            descriptionsById = null;
            imagesById = null;
        }

        onValueChanged();

        invalidateMenu("13");
    }

    /**
     * Builds a new Tabata from the current setup and opens it in the list with request code 42.
     * allowEmpty selects intervals mode, not the simple fields.
     */
    private void buildTabataAndOpen(boolean allowEmpty) {
        final boolean tooLong = checkWorkoutTooLong(allowEmpty);
        if (tooLong) return;

        try {
            final HashMap<String, String> hiddenSettings;

            // Hidden settings are carried over only from a stored tabata that exists, has settings
            // and is not the demo. Otherwise null is used.
            if (AppPreferences.hasId()) {
                final Tabata tabata = TabataStorage.getById(AppPreferences.getId());

                if (tabata != null && tabata.settings != null && tabata.hasSettings()
                        && !TabataStorage.isDemo(tabata)) {
                    hiddenSettings = TabataIntervals.copyStringMap(tabata.settings);
                } else {
                    hiddenSettings = null;
                }
            } else {
                hiddenSettings = null;
            }

            final int setsCount;
            final Tabata tabata;

            if (allowEmpty) {
                // Recovery when there is no adapter. The first time, state is restored from
                // savedState. The second time, everything is reset to defaults. After that, the
                // call returns without doing anything.
                if (intervalsAdapter == null) {
                    logAdapterNull(true, "3");

                    if (!hasErrorShown) {
                        hasErrorShown = true;

                        restoreState(savedState, true);

                        invalidateMenu("16");
                    } else if (!hasFatalErrorShown) {
                        hasFatalErrorShown = true;

                        resetToDefaults();
                    }

                    return;
                }

                // The workout counts as empty if the list is empty, or if pendingRepsValue is 0,
                // findNextInterval returns 0 for the current sets settings and the adapter is not
                // valid.
                final boolean showEmptyMessage =
                        intervalsAdapter.getIntervals().isEmpty()
                                || (pendingRepsValue == 0
                                        && intervalsAdapter.findNextInterval(
                                                        cycleCount,
                                                        doNotRepeatFirstAndLast,
                                                        dialogShowing)
                                                == 0
                                        && !intervalsAdapter.isValid());

                if (showEmptyMessage) {
                    ToastUtils.show(R.string.error_empty_workout, true);
                    return;
                }

                // Ids are taken only after validation, so a rejected attempt does not consume one.
                final long id = AppPreferences.incrementUniqueId();
                final String title = ResourceUtils.getString(R.string.default_title);

                // In intervals mode the simple fields come from the loaded defaults, not from the
                // views. The intervals come from a copy of the adapter list.
                final int prepareValue = lastTouchedIndex;
                final int workValue = lastRestIndex;
                final boolean workRepsMode = changesPending;
                final int workRepsCount = lastCyclesIndex;
                final int workBpm = lastTabatasIndex;
                final String workDescription = savedTitle;
                final String workImage = null;

                final int restValue = lastRestBetweenIndex;
                final boolean restRepsMode = dialogsSuppressed;
                final int restRepsCount = lastCoolDownIndex;
                final int restBpm = lastSelectedPosition;
                final String restDescription = descriptionText;
                final String restImage = null;

                final int cyclesValue = cyclesCount;
                final int tabatasCountValue = lastImageIndex;
                final int restBetweenCyclesValue = lastRecyclerPosition;
                final int coolDownValue = coolDownDuration;
                // Each new tabata gets a randomly chosen background index.
                final int themeIndex = ColorHelper.getRandomBgIndex();
                final ArrayList<Interval> intervals =
                        TabataIntervals.copyIntervals(intervalsAdapter.getIntervals(), false);
                final int coolDownCyclesValue = cycleCount;
                final boolean doNotRepeatValue = doNotRepeatFirstAndLast;
                final boolean skipLastRestValue = dialogShowing;

                final HashMap<Integer, String> descriptions =
                        descriptionsById != null && !descriptionsById.isEmpty() && cycleCount > 1
                                ? TabataIntervals.copyIntMap(descriptionsById)
                                : null;
                final HashMap<Integer, String> images =
                        imagesById != null && !imagesById.isEmpty() && cycleCount > 1
                                ? TabataIntervals.copyIntMapSafe(imagesById)
                                : null;

                tabata = new Tabata(
                        id,
                        title,
                        prepareValue,
                        workValue,
                        workRepsMode,
                        workRepsCount,
                        workBpm,
                        workDescription,
                        workImage,
                        restValue,
                        restRepsMode,
                        restRepsCount,
                        restBpm,
                        restDescription,
                        restImage,
                        cyclesValue,
                        tabatasCountValue,
                        restBetweenCyclesValue,
                        coolDownValue,
                        themeIndex,
                        intervals,
                        coolDownCyclesValue,
                        doNotRepeatValue,
                        skipLastRestValue,
                        hiddenSettings,
                        descriptions,
                        images);

                setsCount = cycleCount;
            } else {
                // In simple mode the set count comes from the tabatasCount view. The sets-count
                // settings fall back to their defaults.
                setsCount = tabatasCount.getValue();

                final long id = AppPreferences.incrementUniqueId();
                final String title = ResourceUtils.getString(R.string.default_title);

                final int prepareValue = prepare.getValue();
                final int workValue = work.getValue();
                final boolean workRepsMode = work.isRepsModeOn();
                final int workRepsCount = work.getRepsCount();
                final int workBpm = work.getBpm();
                final String workDescription = work.getDescription();
                final String workImage = work.getImage();

                final int restValue = rest.getValue();
                final boolean restRepsMode = rest.isRepsModeOn();
                final int restRepsCount = rest.getRepsCount();
                final int restBpm = rest.getBpm();
                final String restDescription = rest.getDescription();
                final String restImage = rest.getImage();

                final int cyclesValue = cycles.getValue();
                final int restBetweenCyclesValue = restBetweenTabatas.getValue();
                final int coolDownValue = coolDown.getValue();
                final int themeIndex = ColorHelper.getRandomBgIndex();
                final int coolDownCyclesValue = coolDownCycles;
                final boolean doNotRepeatValue = doNotRepeatDefault;
                final boolean skipLastRestValue = !isSoundEnabled4;

                final HashMap<Integer, String> descriptions =
                        descriptionsById != null && !descriptionsById.isEmpty() && setsCount > 1
                                ? TabataIntervals.copyIntMap(descriptionsById)
                                : null;
                final HashMap<Integer, String> images =
                        imagesById != null && !imagesById.isEmpty() && setsCount > 1
                                ? TabataIntervals.copyIntMapSafe(imagesById)
                                : null;

                tabata = new Tabata(
                        id,
                        title,
                        prepareValue,
                        workValue,
                        workRepsMode,
                        workRepsCount,
                        workBpm,
                        workDescription,
                        workImage,
                        restValue,
                        restRepsMode,
                        restRepsCount,
                        restBpm,
                        restDescription,
                        restImage,
                        cyclesValue,
                        setsCount,
                        restBetweenCyclesValue,
                        coolDownValue,
                        themeIndex,
                        null,
                        coolDownCyclesValue,
                        doNotRepeatValue,
                        skipLastRestValue,
                        hiddenSettings,
                        descriptions,
                        images);
            }

            // A single-set workout drops the in-memory maps keyed by id after they were left out
            // of the tabata.
            if (descriptionsById != null && !descriptionsById.isEmpty() && setsCount == 1) {
                descriptionsById = null;
            }

            if (imagesById != null && !imagesById.isEmpty() && setsCount == 1) {
                imagesById = null;
            }

            TabatasListActivity.startWithNewTabata(this, tabata, 42);
        } catch (Throwable throwable) {
            Analytics.logExceptionWithResId(
                    "898", throwable, R.string.message_unknown_error);
        }
    }
}
