package com.lordaria.tabatatimer.ui.fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.BaseActivity;
import com.lordaria.tabatatimer.ui.adapter.TabatasListAdapter;
import com.lordaria.tabatatimer.ui.dialog.WorkoutTooLongDialog;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerDialog;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.github.clans.fab.FloatingActionMenu;
import java.util.ArrayList;

public class TabatasListFragment extends Fragment implements
        MenuItem.OnActionExpandListener,
        SearchView.OnQueryTextListener,
        BaseActivity.SignInFailureCallback,
        BaseActivity.SignInResultCallback,
        TabatasListAdapter.OnItemActionListener,
        BackPressHandler,
        ColorPickerDialog.ColorPickedListener {
    /**
     * Delay in milliseconds before afterInsertCheck runs after an insertion.
     */
    private static final int DELAY = 32;
    /**
     * Window in milliseconds within which a second back press exits.
     */
    private static final long BACK_PRESS_DELAY = 2500;
    private int typeFilter = 0;
    private int colorFilter = -1;
    private boolean selectionMode;
    private boolean firstScroll = true;
    private boolean flagRating = AppPreferences.isSkipLastSetRest();
    private boolean flagPromo = AppPreferences.isSkipLastRestBeforeRestBetweenSets();
    private boolean flagFeedback = AppPreferences.isLegacyRestBetweenSets();
    private boolean showIntervals = AppPreferences.isDisableHints();
    private boolean keepScreenOn = AppPreferences.isDisableWorkoutsAnimation();
    private int tabatasCount;
    private int lastPosition;
    private Toast exitToast;
    private long lastBackPressTime;
    private int selectedPosition;
    private String searchQuery;
    private Unbinder unbinder;
    private TabatasListAdapter adapter;
    private int columnCount;
    private int maxImagesCount;
    private int maxIntervalsBeforeImageCheck;
    private MenuItem searchMenuItem;
    private MenuItem searchMenuItem2;
    private SearchView searchView;
    private View emptyListView;
    private View emptyView;
    private TextView typeFilterText;
    private TextView colorFilterText;
    private ImageButton favoritesButton;
    private ImageButton colorFilterButton;
    private ImageButton expandCollapseButton;
    private RecyclerView.i layoutManager;
    private int scrollThreshold;
    private com.a.e doneTooltip;
    private com.a.e enterAnimator;
    private boolean demoWorkoutStarted;
    private boolean favoritesFilterOn;
    private int state;
    private Bundle savedState;
    private boolean isSequenceMode;
    private com.a.e actionMode;
    private Toolbar toolbar;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.fabMenu)
    FloatingActionMenu fabMenu;


    private void addToSequenceAndFinish() {
        if (adapter == null || adapter.getTabatas() == null) {
            reportNullAdapter(true, "2");
            return;
        }

        try {
            ArrayList<Long> tabataIds = adapter.getSelectedIds();
            if (tabataIds == null) {
                reportShouldNeverHappen("5");
                ToastUtils.show(R.string.message_unknown_error);
                return;
            }

            ArrayList<Long> sequenceIds = new ArrayList<>();
            for (Long tabataId : tabataIds) {
                // Null ids and missing workouts are reported and skipped, and the rest of the
                // selection is still processed.
                if (tabataId == null) {
                    reportShouldNeverHappen("7");
                    ToastUtils.show(R.string.message_unknown_error);
                    continue;
                }
                Tabata tabata = TabataStorage.getById(tabataId);
                if (tabata == null) {
                    reportNullTabata(true, "10");
                    continue;
                }
                // A selected sequence is flattened into its member ids. Only one level is
                // expanded: member ids are added as stored, without checking whether they are
                // sequences themselves.
                if (tabata.sequenceIds == null || !tabata.hasSequence()) {
                    sequenceIds.add(tabata.id);
                    continue;
                }
                for (Long sequenceId : tabata.sequenceIds) {
                    if (sequenceId == null) {
                        reportShouldNeverHappen("6");
                        ToastUtils.show(R.string.message_unknown_error);
                        continue;
                    }
                    tabata = TabataStorage.getById(sequenceId);
                    if (tabata == null) {
                        reportNullTabata(true, "9");
                        continue;
                    }
                    sequenceIds.add(tabata.id);
                }
            }

            if (searchView != null) {
                AppUtils.hideKeyboard(searchView);
            }
            if (getActivity() != null) {
                // The result carries the flattened ids in selection order. The keyboard is hidden
                // first so it does not stay up after finish.
                getActivity().setResult(44, new Intent().putExtra("result_data_add_to_sequence", sequenceIds));
                getActivity().finish();
            } else {
                reportNullActivity(true, "5");
            }
        } catch (Throwable exception) {
            Analytics.logExceptionWithResId("646", exception, R.string.message_unknown_error);
        }
    }

    public void createSequence() {
        try {
            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "1");
                return;
            }
            ArrayList<Long> tabataIds = adapter.getSelectedIds();
            if (tabataIds == null) {
                reportShouldNeverHappen("1");
                ToastUtils.show(R.string.message_unknown_error);
                return;
            }
            // A new sequence needs at least two selected cards. This counts selected ids before
            // flattening, so a single selected sequence is rejected.
            if (tabataIds.size() < 2) {
                ToastUtils.show(R.string.new_sequence_not_enough_selected_cards, true);
                return;
            }

            ArrayList<Long> ids = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();
            int totalTime = 0;
            int intervalsCount = 0;
            for (Long tabataId : tabataIds) {
                if (tabataId == null) {
                    reportShouldNeverHappen("3");
                    ToastUtils.show(R.string.message_unknown_error);
                    continue;
                }
                Tabata tabata = TabataStorage.getById(tabataId);
                if (tabata == null) {
                    reportNullTabata(true, "12");
                    continue;
                }
                // Plain workouts and members of selected sequences are added the same way. A
                // workout chosen both directly and through a sequence is added twice and counted
                // twice in the totals.
                if (tabata.sequenceIds == null || !tabata.hasSequence()) {
                    ids.add(tabata.id);
                    titles.add(tabata.title);
                    // Workouts without custom intervals use their per-workout preferences.
                    // Workouts with custom intervals use their own sets count and skip flags.
                    if (tabata.intervals == null || !tabata.hasIntervals()) {
                        boolean skipLastRest = AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata);
                        boolean skipRating = AppPreferences.isSkipLastSetRest(tabata);
                        boolean legacy = AppPreferences.isLegacyRestBetweenSetsFor(tabata);
                        totalTime += TabataIntervals.calculateTotalTime(tabata, skipLastRest, skipRating, legacy);
                        intervalsCount += TabataIntervals.countTabataIntervals(tabata, skipLastRest, skipRating, legacy);
                    } else {
                        totalTime += TabataIntervals.calculateIntervalsTime(
                                tabata.intervals,
                                tabata.intervalsSetsCount,
                                tabata.doNotRepeatFirstPrepareAndLastCoolDown,
                                tabata.skipLastRestInterval
                        );
                        intervalsCount += TabataIntervals.calculateIntervalsCount(
                                tabata.intervals,
                                tabata.intervalsSetsCount,
                                tabata.doNotRepeatFirstPrepareAndLastCoolDown,
                                tabata.skipLastRestInterval
                        );
                    }
                    continue;
                }
                for (Long sequenceId : tabata.sequenceIds) {
                    if (sequenceId == null) {
                        reportShouldNeverHappen("2");
                        ToastUtils.show(R.string.message_unknown_error);
                        continue;
                    }
                    tabata = TabataStorage.getById(sequenceId);
                    if (tabata == null) {
                        reportNullTabata(true, "11");
                        continue;
                    }
                    ids.add(tabata.id);
                    titles.add(tabata.title);
                    if (tabata.intervals == null || !tabata.hasIntervals()) {
                        boolean skipLastRest = AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata);
                        boolean skipRating = AppPreferences.isSkipLastSetRest(tabata);
                        boolean legacy = AppPreferences.isLegacyRestBetweenSetsFor(tabata);
                        totalTime += TabataIntervals.calculateTotalTime(tabata, skipLastRest, skipRating, legacy);
                        intervalsCount += TabataIntervals.countTabataIntervals(tabata, skipLastRest, skipRating, legacy);
                    } else {
                        totalTime += TabataIntervals.calculateIntervalsTime(
                                tabata.intervals,
                                tabata.intervalsSetsCount,
                                tabata.doNotRepeatFirstPrepareAndLastCoolDown,
                                tabata.skipLastRestInterval
                        );
                        intervalsCount += TabataIntervals.calculateIntervalsCount(
                                tabata.intervals,
                                tabata.intervalsSetsCount,
                                tabata.doNotRepeatFirstPrepareAndLastCoolDown,
                                tabata.skipLastRestInterval
                        );
                    }
                }
            }

            // This is reached only when every selected id was null or pointed to a missing
            // workout.
            if (ids.isEmpty()) {
                reportShouldNeverHappen("4");
                ToastUtils.show(R.string.message_unknown_error);
                return;
            }

            String sequenceTitle = ResourceUtils.getString(R.string.sequence_title, TextUtils.join(", ", titles));
            int maxLength = ResourceUtils.getInteger(R.integer.max_tabata_title_length);
            // The joined title is cut to the configured limit. For example, a limit of 50 and a
            // 70-character title keep the first 50 characters.
            if (sequenceTitle.length() > maxLength) {
                sequenceTitle = sequenceTitle.substring(0, maxLength);
            }

            Tabata sequence = new Tabata(AppPreferences.incrementUniqueId(),
                    sequenceTitle,
                    ColorHelper.getRandomItemBg(),
                    ResourceUtils.getInteger(R.integer.tabatas_count_default_value),
                    ResourceUtils.getBoolean(R.bool.do_not_repeat_first_prepare_and_last_cool_down_default_value),
                    !AppPreferences.isSkipLastSetRest(),
                    ids,
                    ResourceUtils.getBoolean(R.bool.skip_prepare_and_cool_down_between_workouts_default_value),
                    ResourceUtils.getInteger(R.integer.rest_between_workouts_default_value),
                    ResourceUtils.getBoolean(R.bool.rest_between_workouts_reps_mode_default_value),
                    ResourceUtils.getInteger(R.integer.rest_between_workouts_reps_count_default_value),
                    null,
                    null,
                    null
            );

            // Limits are checked before anything is stored, so a rejected sequence changes neither
            // storage nor the list.
            if (exceedsWorkoutLimits(totalTime, intervalsCount, sequence)) {
                return;
            }

            if (emptyListView != null) {
                AppPreferences.setToolbarFiltersShown(false);
            }
            // The selection is cleared before the new card is inserted, so the new card never
            // starts out selected.
            clearSelection();
            // The storage and the adapter list both insert at index 0 so that their positions stay
            // aligned. tabatasCount is re-read from storage, not incremented.
            TabataStorage.insert(sequence, 0, false);
            tabatasCount = TabataStorage.getCount();
            adapter.getTabatas().add(0, sequence);
            adapter.d(0);

            if (recyclerView != null) {
                // Scrolling to the top only happens when the list is long and the view is already
                // past scrollThreshold.
                if (tabatasCount > scrollThreshold && layoutManager != null && getLastVisibleItemPosition() > scrollThreshold) {
                    scrollToPositionSafe(0);
                } else {
                    recyclerView.d(0);
                }
            }
            setSelectionMode(false);

            updateEmptyView(true);

            AppUtils.postDelayed(this::afterInsertCheck, DELAY);
        } catch (Throwable exception) {
            Analytics.logExceptionWithResId("647", exception, R.string.message_unknown_error);
        }
    }

    /**
     * Checks run in a fixed order (total time, then interval count, then image text length) and
     * the first one exceeded shows its dialog and returns true, so at most one dialog appears per
     * call. totalTime is compared against state and intervalsCount against columnCount.
     */
    private boolean exceedsWorkoutLimits(int totalTime, int intervalsCount, Tabata sequence) {
        if (totalTime > state) {
            Analytics.logEventWithName("e_workout_too_long",
                    ResourceUtils.getString(R.string.event_workout_too_long, true));
            Analytics.logEventWithName("e_workout_too_long_duration_minutes",
                    String.valueOf(Math.round(totalTime / 60.0F)));
            WorkoutTooLongDialog.newInstance(true, totalTime).show(getFragmentManager(), null);
            return true;
        }

        if (intervalsCount > columnCount) {
            Analytics.logEventWithName("e_workout_too_long",
                    ResourceUtils.getString(R.string.event_workout_too_long, false));
            Analytics.logEventWithName("e_workout_too_long_number_intervals", String.valueOf(intervalsCount));
            WorkoutTooLongDialog.newInstance(false, intervalsCount).show(getFragmentManager(), null);
            return true;
        }

        // The image check is the costly one, because it builds the full interval list. It only
        // runs once the count passes maxIntervalsBeforeImageCheck and the workout has a sequence
        // or custom intervals.
        if (intervalsCount > maxIntervalsBeforeImageCheck && (sequence.hasSequence() || sequence.hasIntervals())) {
            if (sequence.intervalsSetsCount > 1) {
                // The copy has id -1L and intervalsSetsCount 1 so that buildIntervals expands a
                // single set. Reassigning the parameter leaves the caller's sequence, which is
                // later stored, unchanged.
                sequence = new Tabata(-1L,
                        sequence.title,
                        sequence.prepare,
                        sequence.work,
                        sequence.isWorkRepsMode,
                        sequence.workReps,
                        sequence.workBpm,
                        sequence.workDescription,
                        sequence.workUrl,
                        sequence.rest,
                        sequence.isRestRepsMode,
                        sequence.restReps,
                        sequence.restBpm,
                        sequence.restDescription,
                        sequence.restUrl,
                        sequence.cycles,
                        sequence.tabatasCount,
                        sequence.restBetweenTabatas,
                        sequence.coolDown,
                        sequence.colorId,
                        (sequence.intervals == null || !sequence.hasIntervals()) ? null : sequence.intervals,
                        1,
                        sequence.doNotRepeatFirstPrepareAndLastCoolDown,
                        sequence.skipLastRestInterval,
                        (sequence.sequenceIds == null || !sequence.hasSequence()) ? null : sequence.sequenceIds,
                        sequence.skipPrepareAndCoolDownBetweenWorkouts,
                        sequence.restBetweenWorkoutsTime,
                        sequence.restBetweenWorkoutsRepsMode,
                        sequence.restBetweenWorkoutsReps,
                        sequence.settings,
                        null,
                        null,
                        sequence.isFavorite,
                        null
                );
            }

            ArrayList<Interval> intervals = WorkoutManager.buildIntervals(sequence, flagPromo, flagRating, flagFeedback);
            if (intervals != null && !intervals.isEmpty() && TabataIntervals.hasImages(intervals)) {
                // The limit applies to the combined text length of the intervals, but the event
                // logs the interval count. The dialog gets -1 because neither a time nor a count
                // applies here.
                if (TabataIntervals.getTextLength(intervals) > maxImagesCount) {
                    Analytics.logEventWithName("e_workout_too_long_images", String.valueOf(intervals.size()));
                    WorkoutTooLongDialog.newInstance(false, -1).show(getFragmentManager(), null);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean onBackPressed() {
        if (isAddToSequenceMode()) {
            if (getActivity() != null) {
                // In add-to-sequence mode back finishes without calling setResult, unlike
                // addToSequenceAndFinish.
                getActivity().finish();
            } else {
                reportNullActivity(true, "6");
                return false;
            }
            return true;
        } else if (hasTooltipShowing()) {
            cancelTooltips();
            return true;
        } else if (selectionMode) {
            clearSelection();
            setSelectionMode(false);
            return true;
        } else if (isSearchExpanded()) {
            clearSelection();
            return true;
        } else if (closeFabMenu(true)) {
            return true;
        } else if (isRootScreen() && AppPreferences.isDoubleBackToExit()) {
            try {
                // A press starts a 2500 ms window and is consumed. For example, a press at t=10000
                // is consumed; a press at t=11000 gives 8500 > 10000, which is false, so it falls
                // through and returns false to let the activity exit. A press at t=13000 gives
                // 10500 > 10000, which is true, so it opens a new window.
                if (System.currentTimeMillis() - BACK_PRESS_DELAY > lastBackPressTime) {
                    lastBackPressTime = System.currentTimeMillis();
                    // This avoids stacking a second toast while the first is still visible.
                    // lastBackPressTime is still reset.
                    if (ToastUtils.isNotShowing(exitToast)) {
                        exitToast = ToastUtils.showAndGet(R.string.message_press_again_to_exit, true);
                    }
                    return true;
                } else if (exitToast != null && exitToast.getView() != null && exitToast.getView().isShown()) {
                    exitToast.cancel();
                }
            } catch (Throwable exception) {
                Analytics.logExceptionWithResId("1693", exception, R.string.message_unknown_error);
            }
        }

        return false;
    }

    private boolean closeFabMenu(boolean animate) {
        // The press is consumed while either b() or c() holds, but c(animate) is only called when
        // b() holds.
        if (fabMenu != null && (fabMenu.b() || fabMenu.c())) {
            if (fabMenu.b()) {
                fabMenu.c(animate);
            }
            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // saveState refreshes savedState first. The whole bundle is stored under the class's
            // simple name, so the reading side must use the same key.
            saveState();
            outState.putBundle(getClass().getSimpleName(), savedState);
        } catch (Throwable exception) {
            Analytics.logException("187", exception);
        }
    }

    private void saveState() {
        // With no view, savedState is left as it was, possibly null, rather than rebuilt from
        // detached state.
        if (getView() == null) {
            return;
        }

        try {
            savedState = new Bundle(10);
            savedState.putInt("1", selectedPosition);

            savedState.putBoolean("2", selectionMode);

            tabatasCount = TabataStorage.getCount();
            savedState.putInt("3", tabatasCount);

            if (searchView != null) {
                // Key "5" holds the query only while a search query is active, and null otherwise.
                // It is absent entirely when searchView is null.
                savedState.putString("5", isSearchQueryActive() ? searchQuery : null);
            }

            savedState.putInt("6", typeFilter);
            savedState.putInt("7", colorFilter);

            savedState.putBoolean("8", favoritesFilterOn);

            savedState.putBoolean("9", demoWorkoutStarted);

            savedState.putBoolean("10", isSequenceMode);

            if (adapter != null) {
                ArrayList<Long> selectedIds = adapter.getSelectedIds();
                // Key "4" is written last, so a failure reading the adapter still leaves the other
                // keys saved.
                savedState.putLongArray("4", selectedIds == null ? null : toLongArray(selectedIds));
            } else {
                reportNullAdapter(false, "6");
            }
        } catch (Throwable exception) {
            Analytics.logException("188", exception);
        }
    }

    /**
     * Elements are unboxed one by one into a primitive array of the same size, keeping their
     * order.
     */
    private long[] toLongArray(ArrayList<Long> selectedIds) {
        int size = selectedIds.size();
        long[] ids = new long[size];
        for (int i = 0; i < selectedIds.size(); i++) {
            ids[i] = selectedIds.get(i);
        }
        return ids;
    }

    @Override
    public void onDestroyView() {
        // The snapshot is taken here while the view still exists. A later onSaveInstanceState with
        // no view then puts this last snapshot instead of building a new one.
        saveState();

        super.onDestroyView();

        // unbinder is set to null at the end, so a second call skips the whole block. Click
        // listeners are removed before the references are dropped, so the views no longer point
        // back at this fragment.
        if (unbinder != null) {
            try {
                unbinder.unbind();

                searchView = null;
                searchMenuItem = null;
                searchMenuItem2 = null;
                emptyView = null;
                colorFilterText = null;
                emptyListView = null;

                if (typeFilterText != null) {
                    typeFilterText.setOnClickListener(null);
                    typeFilterText = null;
                }
                if (colorFilterButton != null) {
                    colorFilterButton.setOnClickListener(null);
                    colorFilterButton = null;
                }
                if (favoritesButton != null) {
                    favoritesButton.setOnClickListener(null);
                    favoritesButton = null;
                }
                if (expandCollapseButton != null) {
                    expandCollapseButton.setOnClickListener(null);
                    expandCollapseButton = null;
                }
                toolbar = null;
                unbinder = null;
            } catch (Throwable exception) {
                Analytics.logException("189", exception);
            }
        }
    }

    private void reportNullTabata(boolean showError, String where) {
        String message = "tabata == null in method " + where;
        Logger.log(message);
        Analytics.logException("445", new Exception(message));
        if (showError) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    private void reportNullActivity(boolean showError, String where) {
        String message = "activity == null in method " + where;
        Logger.log(message);
        Analytics.logException("446", new Exception(message));
        if (showError) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    /**
     * Unlike the other report methods, this one never shows a toast, so callers show
     * message_unknown_error themselves.
     */
    private void reportShouldNeverHappen(String where) {
        String message = "should never happen in method " + where;
        Logger.log(message);
        Analytics.logException("533", new Exception(message));
    }

    private void reportNullActionBar(boolean showError, String where) {
        String message = "actionBar == null in method " + where;
        Logger.log(message);
        Analytics.logException("1041", new Exception(message));
        if (showError) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    private void reportNullAdapter(boolean showError, String where) {
        String message = "adapter == null in method " + where;
        Logger.log(message);
        Analytics.logException("534", new Exception(message));
        if (showError) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    /**
     * Events from this method and the ones below are logged as exceptions for counting, and never
     * show a toast.
     */
    private void reportFastUndoDoubleClick(String where) {
        String message = "not an error if happens rarely, fast undo double click in method " + where;
        Logger.log(message);
        Analytics.logException("580", new Exception(message));
    }

    private void reportEmptyIntervals(boolean showError, String where) {
        String message = "intervals null or empty in method " + where;
        Logger.log(message);
        Analytics.logException("482", new Exception(message));
        if (showError) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    private void reportIgnoredFabClick(String where) {
        String message = "not an error if happens rarely, click ignored because Of Fab in method " + where;
        Logger.log(message);
        Analytics.logException("910", new Exception(message));
    }

    private void reportShareError(String where, boolean showError) {
        String message = "share workout error in method " + where;
        Logger.log(message);
        Analytics.logException("1228", new Exception(message));
        if (showError) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    private void reportFastDoubleClick(String where) {
        String message = "not an error if happens rarely, fast double click in method " + where;
        Logger.log(message);
        Analytics.logException("1490", new Exception(message));
    }
}
