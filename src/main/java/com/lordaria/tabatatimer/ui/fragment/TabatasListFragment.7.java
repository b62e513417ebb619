package com.lordaria.tabatatimer.ui.fragment;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.SignInActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.adapter.TabatasListAdapter;
import com.lordaria.tabatatimer.ui.dialog.DoNotEditDemoWorkoutDialog;
import com.lordaria.tabatatimer.ui.dialog.GetPremiumInfoDialog;
import com.lordaria.tabatatimer.ui.dialog.ShowListOfIntervalsDialog;
import com.lordaria.tabatatimer.ui.dialog.ShuffleIntervalsDialog;
import com.lordaria.tabatatimer.ui.dialog.ShuffleSequenceDialog;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.colorpicker.ColorPicker;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import java.util.ArrayList;
import java.util.Collections;

public class TabatasListFragment extends Fragment
        implements MenuItem.OnActionExpandListener, SearchView.b_2, SignInActivity.SignInFailureCallback,
        SignInActivity.SignInResultCallback, TabatasListAdapter.OnItemActionListener, BackPressHandler,
        ColorPicker.ColorPickedListener {

    @BindView(R.id.recyclerView) RecyclerView recyclerView;

    private int state;
    private TabatasListAdapter adapter;
    private TextView typeFilterText;
    private String sortOrderKey = AppPreferences.getKeepScreenOn();
    private String sortOrderName = AppPreferences.getDisableKeyguard();
    private int columnCount;

    private Runnable fabActionRunnable;
    private boolean dialogPending;
    private long lastClickTime;
    private long lastClickTime2;
    private int tabatasCount;
    private int lastPosition;
    private boolean hasPendingUpdate;

    /**
     * Menu actions are matched by their visible label text against the string resources, not by
     * index. Renaming a string or giving two actions the same text changes which branch runs. Both
     * favorite labels go to the same toggle. An empty label is reported as "55" and an unknown one
     * as "54". A `which` outside menuItems throws, and that is caught and reported as "1426".
     */
    private void onMenuItemSelected(String[] menuItems, int position, DialogInterface dialog, int which) {
        try {
            String selectedOption = menuItems[which];

            if (!AppUtils.isEmpty(selectedOption)) {
                if (selectedOption.equals(ResourceUtils.getString(R.string.tabata_edit))) {
                    editTabata(position);
                } else if (selectedOption.equals(ResourceUtils.getString(R.string.action_show_list_of_intervals))) {
                    previewTabata(position);
                } else if (selectedOption.equals(ResourceUtils.getString(R.string.action_settings))) {
                    openSettings(position);
                } else if (selectedOption.equals(ResourceUtils.getString(R.string.tabata_notes))) {
                    openNotes(position);
                } else if (selectedOption.equals(ResourceUtils.getString(R.string.tabata_remove_from_favorites))
                        || selectedOption.equals(ResourceUtils.getString(R.string.tabata_add_to_favorites))) {
                    toggleFavorite(position);
                } else if (selectedOption.equals(ResourceUtils.getString(R.string.tabata_copy))) {
                    copyTabata(position);
                } else if (selectedOption.equals(ResourceUtils.getString(R.string.tabata_shuffle))) {
                    shuffleTabata(position);
                } else if (selectedOption.equals(ResourceUtils.getString(R.string.action_share))) {
                    shareWorkout(position, true);
                } else if (selectedOption.equals(ResourceUtils.getString(R.string.tabata_shortcut))) {
                    createShortcut(position);
                } else if (selectedOption.equals(ResourceUtils.getString(R.string.tabata_delete))) {
                    deleteWorkout(position);
                } else {
                    reportShouldNeverHappen("54");
                }
            } else {
                reportShouldNeverHappen("55");
            }
        } catch (Throwable e) {
            Analytics.reportError("1426", e, R.string.message_unknown_error);
        }
    }

    private void editTabata(int position) {
        try {
            // Both click timestamps are set before any check, so they change even when the method
            // returns early.
            lastClickTime = lastClickTime2 = System.currentTimeMillis();
            Analytics.logEvent("c_workout_action_edit");
            boolean newFragment = true;

            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(newFragment, "13");
                return;
            }
            // An out-of-range position throws rather than yielding null, and the outer catch
            // reports it.
            Tabata tabata = adapter.getTabatas().get(position);

            if (tabata == null) {
                reportNullTabata(newFragment, "4");
                return;
            }
            // A sequence is checked first, so a workout that reports both a sequence and intervals
            // opens the sequence editor.
            if (tabata.hasSequence()) {
                FragmentHelper.replaceFragment(x(), R.id.content,
                        EditSequenceFragment.newInstance(tabata.id), null, R.anim.open_enter, 0,
                        R.anim.close_enter, 0, newFragment);
            } else if (tabata.hasIntervals()) {
                FragmentHelper.replaceFragment(x(), R.id.content,
                        CustomizeIntervalsFragment.newInstance(tabata.id), null, R.anim.open_enter, 0,
                        R.anim.close_enter, 0, newFragment);
            } else {
                FragmentHelper.replaceFragment(x(), R.id.content,
                        EditTabataFragment.newInstance(tabata.id), null, R.anim.open_enter, 0,
                        R.anim.close_enter, 0, newFragment);
            }
            // The edit tooltip is switched off after the first edit and never turned back on here.
            if (AppPreferences.isTooltipEditWorkout()) {
                AppPreferences.setTooltipEditWorkout(null, false);
            }
            if (!AppPreferences.getEditButtonPressed()) {
                // newFragment is always true at this point.
                AppPreferences.setEditButtonPressed(null, newFragment);
            }
        } catch (Throwable e) {
            Analytics.reportError("648", e, R.string.message_unknown_error);
        }
    }

    private void copyTabata(int position) {
        try {
            Analytics.logEvent("c_workout_action_copy");
            boolean hasNewItem = true;

            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(hasNewItem, "9");
                return;
            }

            dismissUndoSnackbar();
            Tabata tabata = adapter.getTabatas().get(position);

            if (tabata == null) {
                reportNullTabata(hasNewItem, "5");
                return;
            }
            // Demo workouts cannot be copied. This returns before any intervals are built.
            if (TabataStorage.isDemo(tabata)) {
                showLimitDialog();
                return;
            }
            ArrayList<Interval> intervals = WorkoutManager.buildIntervals(tabata,
                    AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata),
                    AppPreferences.isSkipLastSetRest(tabata),
                    AppPreferences.isLegacyRestBetweenSetsFor(tabata)
            );

            if (intervals == null || intervals.isEmpty()) {
                reportEmptyIntervals(hasNewItem, "7");
                return;
            }
            // The limit check runs before the premium check, so an over-limit workout returns
            // without the premium dialog. The second argument is the interval count minus one,
            // e.g. 9 for 10 intervals.
            if (exceedsWorkoutLimits(TabataIntervals.
                    calculateIntervalsTime(intervals, 1, false, false), intervals.size() - 1, tabata)) {
                return;
            }
            // Sequences are never blocked here. For non-sequence workouts, free users with a count
            // above 1 get the premium dialog instead of a copy. Example: 2 counted workouts means
            // no copy. The legacy flag decides whether demo workouts count.
            if (!tabata.hasSequence() && !PurchaseManager.hasPremium()
                    && (AppPreferences.isUseLegacyDemoTabataLogic()
                    ? TabataStorage.getTabatasCount() : TabataStorage.getUserTabatasCount()) > 1) {
                showGetPremiumDialog();
                return;
            }
            String title = ResourceUtils.getFormattedString(R.string.copy_title, new Object[]{tabata.title});
            int maxTitleLength = ResourceUtils.getInteger(R.integer.max_tabata_title_length);

            // Keeps only the first maxTitleLength characters. Example: with a maximum of 30, a
            // 35-character formatted title keeps its first 30.
            if (title.length() > maxTitleLength) {
                title = title.substring(0, maxTitleLength);
            }
            // Only the id and title differ from the original. Each list or map is passed through a
            // TabataIntervals helper only when it is non-null and its has-check passes; otherwise
            // the copy gets null.
            Tabata newTabata = new Tabata(
                    AppPreferences.incrementUniqueId(), // changed / unique
                    title, // changed
                    tabata.prepare,
                    tabata.work,
                    tabata.isWorkRepsMode,
                    tabata.workReps,
                    tabata.workBpm,
                    tabata.workDescription,
                    tabata.workUrl,
                    tabata.rest,
                    tabata.isRestRepsMode,
                    tabata.restReps,
                    tabata.restBpm,
                    tabata.restDescription,
                    tabata.restUrl,
                    tabata.cycles,
                    tabata.tabatasCount,
                    tabata.restBetweenTabatas,
                    tabata.coolDown,
                    tabata.colorId,
                    tabata.intervals != null && tabata.hasIntervals() ? TabataIntervals.copyIntervals(tabata.intervals, false) : null,
                    tabata.intervalsSetsCount,
                    tabata.doNotRepeatFirstPrepareAndLastCoolDown,
                    tabata.skipLastRestInterval,
                    tabata.sequenceIds != null && tabata.hasSequence() ? TabataIntervals.copyLongList(tabata.sequenceIds) : null,
                    tabata.skipPrepareAndCoolDownBetweenWorkouts,
                    tabata.restBetweenWorkoutsTime,
                    tabata.restBetweenWorkoutsRepsMode,
                    tabata.restBetweenWorkoutsReps,
                    tabata.settings != null && tabata.hasSettings() ? TabataIntervals.copyStringMap(tabata.settings) : null,
                    tabata.setDescriptions != null && tabata.hasSetDescriptions() ? TabataIntervals.copyIntMap(tabata.setDescriptions) : null,
                    tabata.setUrls != null && tabata.hasSetImages() ? TabataIntervals.copyIntMapSafe(tabata.setUrls) : null,
                    tabata.isFavorite,
                    tabata.notes
            );

            // The copy is stored at the position of the original workout
            int index = TabataStorage.getPosition(tabata.id);
            // A negative storage position means the original was not found, and the copy then goes
            // to the top.
            TabataStorage.insert(newTabata, index < 0 ? 0 : index, false);
            tabatasCount = TabataStorage.getTabatasCount();
            // The adapter gets the copy at the original's adapter position, which pushes the
            // original down one row. Under a filter, adapter and storage positions can differ, so
            // the list is rebuilt from getFilteredTabatas below.
            adapter.getTabatas().add(position, newTabata);
            adapter.d(position);
            refreshListViews();

            if (recyclerView != null) {
                recyclerView.d(position);
            }
            // The early return keeps onTabatasCountChanged from running twice on the filtered
            // path.
            if (isFilterApplied()) {
                if (adapter != null) {
                    adapter.setTabatas(getFilteredTabatas(), hasNewItem);
                    onTabatasCountChanged(hasNewItem);
                    refreshListViews();
                } else {
                    reportNullAdapter(false, "10");
                }
                return;
            }
            onTabatasCountChanged(hasNewItem);
        } catch (Throwable e) {
            Analytics.reportError("649", e, R.string.message_unknown_error);
        }
    }

    private void shuffleTabata(int position) {
        Analytics.logEvent("c_workout_action_shuffle");

        try {
            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "49");
                return;
            }
            Tabata tabata = adapter.getTabatas().get(position);

            if (tabata == null) {
                reportNullTabata(true, "27");
                return;
            }
            boolean hasSequence = tabata.hasSequence();
            boolean hasIntervals = tabata.intervals != null && tabata.hasIntervals();

            if (!hasSequence && !hasIntervals) {
                reportShouldNeverHappen("63");
                ToastUtils.show(R.string.message_unknown_error);
                return;
            }
            // A sequence is not size-checked here; shuffleTabataItems checks it later.
            if (!hasSequence && tabata.intervals.size() < 2) {
                reportShouldNeverHappen("63");
                ToastUtils.show(R.string.message_unknown_error);
                return;
            }
            if (hasSequence) {
                // Only sequences may skip the dialog. The direct shuffle here is always a sequence
                // shuffle. Interval workouts always go through the dialog.
                if (AppPreferences.isShuffleSequenceDialog()) {
                    showSequenceShuffleDialog(tabata.title, position);
                } else {
                    shuffleTabataItems(position, true, false);
                }
            } else {
                showIntervalShuffleDialog(tabata.title, position);
            }
        } catch (Throwable e) {
            Analytics.reportError("1623", e, R.string.message_unknown_error);
        }
    }

    private void showSequenceShuffleDialog(String tabataTitle, int tabataPosition) {
        try {
            ShuffleSequenceDialog dialog = ShuffleSequenceDialog.newInstance(tabataTitle, tabataPosition);
            dialog.a(y(), null);
        } catch (Throwable e) {
            Analytics.reportError("1627", e, R.string.message_unknown_error);
        }
    }

    private void showIntervalShuffleDialog(String tabataTitle, int tabataPosition) {
        try {
            ShuffleIntervalsDialog dialog = ShuffleIntervalsDialog.newInstance(tabataTitle, tabataPosition);
            dialog.a(y(), null);
        } catch (Throwable e) {
            Analytics.reportError("1692", e, R.string.message_unknown_error);
        }
    }

    /**
     * Public entry point, reached directly from shuffleTabata and with a position passed through
     * the shuffle dialogs. The position must still index the adapter list. An out-of-range index
     * throws, and that is caught as "1628".
     */
    public void shuffleTabataItems(int position, boolean isSequenceShuffle, boolean isProperShuffle) {
        try {
            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "43");
                return;
            }
            Tabata tabata = adapter.getTabatas().get(position);

            if (tabata == null) {
                reportNullTabata(true, "28");
                return;
            }
            // Stricter than the check in shuffleTabata: this one also requires sequenceIds to be
            // non-null before any list access.
            boolean hasSequence = tabata.sequenceIds != null && tabata.hasSequence();
            boolean hasIntervals = tabata.intervals != null && tabata.hasIntervals();

            if (!hasSequence && !hasIntervals) {
                reportShouldNeverHappen("64");
                ToastUtils.show(R.string.message_unknown_error);
                return;
            }
            // The caller's flag must match the kind of workout at that position. A mismatch aborts
            // with a toast instead of shuffling the wrong list.
            if (isSequenceShuffle && !hasSequence || !isSequenceShuffle && hasSequence) {
                reportShouldNeverHappen("66");
                ToastUtils.show(R.string.message_unknown_error);
                return;
            }
            if (hasSequence) {
                int size = tabata.sequenceIds.size();

                if (size < 2) {
                    reportShouldNeverHappen("67");
                    ToastUtils.show(R.string.message_unknown_error);
                    return;
                }
                // Two items are swapped, so the order always changes. Three or more items may
                // still end in the original order after 5 tries. With 3 items each try keeps the
                // order with chance 1/6, so all 5 keep it with chance about 1 in 7776.
                if (size > 2) {
                    ArrayList<Long> originals = TabataIntervals.copyLongList(tabata.sequenceIds);
                    int count = 0;

                    // Reshuffle up to 5 times while the order is still the original one
                    do {
                        // The list is shuffled in place on the Tabata object held by the adapter,
                        // so the adapter already sees the new order before the update below.
                        Collections.shuffle(tabata.sequenceIds);
                    } while (++count < 5 && originals.equals(tabata.sequenceIds));
                } else if (size == 2) {
                    Collections.swap(tabata.sequenceIds, 0, 1);
                }
            } else {
                int size = tabata.intervals.size();

                if (size < 2) {
                    reportShouldNeverHappen("68");
                    ToastUtils.show(R.string.message_unknown_error);
                    return;
                }
                if (isProperShuffle) {
                    // Only work intervals change places, all other intervals keep their positions
                    ArrayList<Interval> workIntervals = new ArrayList<>();
                    ArrayList<Integer> positions = new ArrayList<>();

                    // Collects copies of the work intervals and their indexes. Null entries and
                    // other types are skipped and never move.
                    for (int i = 0; i < size; i++) {
                        Interval interval = tabata.intervals.get(i);

                        // type 1 is a work interval
                        if (interval != null && interval.type == 1) {
                            workIntervals.add(interval.copy(false));
                            positions.add(i);
                        }
                    }
                    int workSize = positions.size();

                    // With 0 or 1 work intervals nothing is stored, and only a toast explains why.
                    if (workSize < 2) {
                        ToastUtils.show(workSize == 0 ? R.string.shuffle_0_work_intervals
                                : R.string.shuffle_1_work_interval);
                        return;
                    }
                    // The indexes are shuffled, not the intervals. Example: work at indexes 1, 3,
                    // 5 with shuffled positions [5, 1, 3] puts the first work interval at 5, the
                    // second at 1 and the third at 3.
                    if (workSize > 2) {
                        ArrayList<Integer> originals = new ArrayList<>(positions);
                        int count = 0;

                        do {
                            Collections.shuffle(positions);
                        } while (++count < 5 && originals.equals(positions));
                    } else if (workSize == 2) {
                        Collections.swap(positions, 0, 1);
                    }
                    for (int i = 0; i < workSize; i++) {
                        tabata.intervals.set(positions.get(i), workIntervals.get(i));
                    }
                } else {
                    if (size > 2) {
                        ArrayList<Interval> originals = TabataIntervals.copyIntervals(tabata.intervals, false);
                        int count = 0;

                        do {
                            Collections.shuffle(tabata.intervals);
                        } while (++count < 5 && originals.equals(tabata.intervals));
                    } else if (size == 2) {
                        Collections.swap(tabata.intervals, 0, 1);
                    }
                }
            }
            // Save the new order to the storage
            TabataStorage.update(tabata, tabata.id, false, false);
            int index = adapter.getTabatas().indexOf(tabata);

            if (index >= 0) {
                adapter.getTabatas().set(index, tabata);
            }
            adapter.c(position);

            boolean doUpdateGoogleFit = false;

            // Stored interval data is refreshed only when a current workout id exists. That
            // happens when the shuffled workout is the current one, or when it is an interval
            // workout inside the current sequence. A shuffled sequence is refreshed only when it
            // is itself the current workout.
            if (AppPreferences.hasId()) {
                if (hasSequence) {
                    if (AppPreferences.getId() == tabata.id) {
                        TabataIntervals.saveSequenceIntervals(tabata, "25");
                        doUpdateGoogleFit = true;
                    }
                } else {
                    if (AppPreferences.getId() == tabata.id) {
                        AppPreferences.setIntervals(null, TabataStorage.serializeIntervals(tabata.intervals));
                        doUpdateGoogleFit = true;
                    } else {
                        Tabata activeTabata = TabataStorage.get(AppPreferences.getId());

                        if (activeTabata != null && activeTabata.sequenceIds != null
                                && activeTabata.hasSequence() && activeTabata.sequenceIds.contains(tabata.id)) {
                            TabataIntervals.saveSequenceIntervals(activeTabata, "26");
                            doUpdateGoogleFit = true;
                        }
                    }
                }
                if (doUpdateGoogleFit) {
                    if (s() != null) {
                        ((TabatasListActivity) s()).trySilentSignIn();
                    } else {
                        reportNullActivity(false, "14");
                    }
                }
            }
        } catch (Throwable e) {
            Analytics.reportError("1628", e, R.string.message_unknown_error);
        }
    }

    private void showLimitDialog() {
        try {
            DoNotEditDemoWorkoutDialog dialog = DoNotEditDemoWorkoutDialog.newInstance();
            dialog.a(y(), null);
        } catch (Throwable e) {
            Analytics.reportError("1603", e, R.string.message_unknown_error);
        }
    }

    /**
     * There is no catch of its own, so a failure here ends in the caller's catch. dialogPending is
     * set before the dialog is shown.
     */
    private void showGetPremiumDialog() {
        Analytics.logEventWithValue("c_get_premium_dialog_shown",
                ResourceUtils.getFormattedString(R.string.event_started_tabatas_count,
                        new Object[]{AppPreferences.getStartedTabatasCountInternal()}));
        dialogPending = true;
        GetPremiumInfoDialog dialog = GetPremiumInfoDialog.newInstance();
        dialog.a(y(), null);
    }

    private void previewTabata(int position) {
        try {
            lastClickTime = lastClickTime2 = System.currentTimeMillis();
            Analytics.logEvent("c_workout_action_preview");

            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "26");
                return;
            }
            Tabata tabata = adapter.getTabatas().get(position);

            if (tabata == null) {
                reportNullTabata(true, "18");
                return;
            }
            // Built with the same per-workout preferences as in copyTabata, so the limit check
            // sees the same list that the dialog shows.
            ArrayList<Interval> intervals = WorkoutManager.buildIntervals(tabata,
                    AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata),
                    AppPreferences.isSkipLastSetRest(tabata),
                    AppPreferences.isLegacyRestBetweenSetsFor(tabata)
            );

            if (intervals == null || intervals.isEmpty()) {
                reportEmptyIntervals(true, "3");
                return;
            }
            if (exceedsWorkoutLimits(TabataIntervals.
                    calculateIntervalsTime(intervals, 1, false, false), intervals.size() - 1, tabata)) {
                return;
            }
            ShowListOfIntervalsDialog.newInstance(tabata, AppPreferences.isMinutes(tabata), true,
                    intervals, true, false).a(y(), null);
        } catch (Throwable e) {
            Analytics.reportError("1044", e, R.string.message_unknown_error);
        }
    }
}
