/*
 * Edits one workout's custom intervals in a working list. The adapter changes that list in place,
 * and it goes into the workout object only on save. onCreate loads the workout from a parcelled
 * new one or a stored id. It takes the edit state from the saved bundle or the workout, and builds
 * intervals from the plain values when the workout has none. onCreateView binds the list, drag
 * helper and FAB menu. Child dialogs call the public setters, which change one interval, rebind
 * its row and refresh the summary. Saving checks title, list and length limits, then inserts or
 * updates through TabataStorage and brings the preferences in line when the workout is current.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Suggestion;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.model.TimeDialogItem;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomizeIntervalsAdapter;
import com.lordaria.tabatatimer.ui.dialog.CustomIntervalsCyclesDialog;
import com.lordaria.tabatatimer.ui.dialog.DescriptionDialog;
import com.lordaria.tabatatimer.ui.dialog.DiscardChangesDialog;
import com.lordaria.tabatatimer.ui.dialog.DiscardCustomIntervalsDialog;
import com.lordaria.tabatatimer.ui.dialog.DoNotEditDemoWorkoutDialog;
import com.lordaria.tabatatimer.ui.dialog.DuplicateValuesDialog;
import com.lordaria.tabatatimer.ui.dialog.GetPremiumInfoDialog;
import com.lordaria.tabatatimer.ui.dialog.ImageDialog;
import com.lordaria.tabatatimer.ui.dialog.RepsMetronomeBpmDialog;
import com.lordaria.tabatatimer.ui.dialog.SetsCountDialog;
import com.lordaria.tabatatimer.ui.dialog.ShowListOfIntervalsDialog;
import com.lordaria.tabatatimer.ui.dialog.TimeDialog;
import com.lordaria.tabatatimer.ui.dialog.TitleDialog;
import com.lordaria.tabatatimer.ui.dialog.WorkoutTooLongDialog;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerContract;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerDialog;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.touch.DragStartListener;
import com.lordaria.tabatatimer.util.touch.ItemTouchCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Editor of a workout made of custom intervals: one set of intervals, repeated a number of sets.
 * Intervals are added from the FAB menu, changed in their rows and through the dialogs, dragged to
 * another place or swiped away. The workout is written to storage on save; a new workout is
 * inserted, which needs premium past the free count, like the plain editor.
 */
public class CustomizeIntervalsFragment extends Fragment implements
        CustomizeIntervalsAdapter.IntervalActionListener, CustomizeIntervalsAdapter.DiscardListener,
        SetupItem.ValueChangedListener, DragStartListener, BackPressHandler,
        ColorPickerContract.ColorPickedListener {

    /**
     * Bounds and limits come from resources, read once when the class loads.
     */
    private static final int minSetsCount = ResourceUtils.getInteger(R.integer.tabatas_count_min_value);
    private static final int minValue = ResourceUtils.getInteger(R.integer.interval_min_value);
    private static final int maxValue = ResourceUtils.getInteger(R.integer.interval_max_value);
    private static final int minReps = ResourceUtils.getInteger(R.integer.interval_reps_count_min_value);
    private static final int maxReps = ResourceUtils.getInteger(R.integer.interval_reps_count_max_value);
    private static final int maxWorkoutTotalTime = ResourceUtils.getInteger(R.integer.max_workout_total_time);
    private static final int maxWorkoutIntervalsCount = ResourceUtils.getInteger(R.integer.max_workout_intervals_count);
    private static final int maxIntervalsCountWithImages = ResourceUtils.getInteger(R.integer.max_workout_intervals_count_with_images);
    private static final int maxImagesAndDescriptionsLength = ResourceUtils.getInteger(R.integer.max_intervals_images_and_descriptions_length);
    /**
     * The list index past which the scroll-to-top button appears; doubled on tablets.
     */
    private static final int scrollToTopThreshold = ResourceUtils.getInteger(R.integer.interval_index_to_show_scroll_to_top)
            * (ResourceUtils.isTablet() ? 2 : 1);

    /**
     * Keys inside the nested state bundle that onSaveInstanceState stores under the class's simple
     * name.
     */
    private static final String KEY_TITLE = "1";
    private static final String KEY_COLOR_ID = "2";
    private static final String KEY_SETS_COUNT = "3";
    private static final String KEY_DO_NOT_REPEAT = "4";
    /**
     * Despite its name, this key holds skipLastRestInterval.
     */
    private static final String workoutSkipLastRestBeforeRestBetweenSets = "5";
    private static final String KEY_INTERVALS = "6";
    private static final String KEY_SET_DESCRIPTIONS = "7";
    private static final String KEY_SET_URLS = "8";

    /**
     * Edits a stored workout by id; no sequence, so the options come from the workout alone.
     */
    public static CustomizeIntervalsFragment newInstance(long tabataId) {
        CustomizeIntervalsFragment fragment = new CustomizeIntervalsFragment();

        Bundle bundle = new Bundle(1);
        bundle.putLong("arg_edit_tabata_id", tabataId);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * With a sequence id, the rest and time-unit options are read from that sequence along with
     * the workout.
     */
    public static CustomizeIntervalsFragment newInstance(long tabataId, long sequenceId) {
        CustomizeIntervalsFragment fragment = new CustomizeIntervalsFragment();

        Bundle bundle = new Bundle(2);
        bundle.putLong("arg_edit_tabata_id", tabataId);
        bundle.putLong("arg_edit_tabata_sequence_id", sequenceId);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Edits a new, unsaved workout; the flag decides whether saving or discarding returns to the
     * list or replaces the screen.
     */
    public static CustomizeIntervalsFragment newInstance(Tabata tabata, boolean fromTabatasListActivity) {
        CustomizeIntervalsFragment fragment = new CustomizeIntervalsFragment();

        Bundle bundle = new Bundle(2);
        bundle.putParcelable("arg_new_tabata", tabata);
        bundle.putBoolean("arg_new_tabata_from_tabatas_list_screen", fromTabatasListActivity);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Views bound by ButterKnife in onCreateView and released in onDestroyView.
     */
    @BindView(R.id.recyclerView) RecyclerView recyclerView;
    @BindView(R.id.fabMenu) FloatingActionMenu fabMenu;
    @BindView(R.id.fabScrollToTop) FloatingActionButton fabScrollToTop;
    @BindView(R.id.listHint) TextView listHint;
    @BindView(R.id.snackbarContainer) CoordinatorLayout snackbarContainer;

    private Unbinder unbinder;

    private ActionBar actionBar;
    private Toolbar toolbar;
    private View toolbarWithWorkoutInfo;
    private TextView toolbarWorkoutInfo;

    private Tabata tabata;
    private String title;
    private int colorId;
    /**
     * Edit state of the set options; compared with the stored workout in hasUnsavedChanges and
     * written on save.
     */
    private int intervalsSetsCount;
    private boolean doNotRepeatFirstPrepareAndLastCoolDown;
    private boolean skipLastRestInterval;
    private HashMap<Integer, String> setDescriptions;
    private HashMap<Integer, String> setUrls;
    /**
     * The edited copy of the workout's intervals. The adapter holds the same list and changes it
     * in place; the workout gets a copy only on save.
     */
    private ArrayList<Interval> intervals;

    /**
     * Options of the workout (or of its sequence) that shape the interval list built from it.
     */
    private boolean skipLastRestBeforeRestBetweenSets;
    /**
     * Read in onCreate from AppPreferences for the workout, or the sequence holding it.
     */
    private boolean lastRestEnabled;
    private boolean legacyRestBetweenSets;
    private boolean inMinutes;

    /**
     * Null when no view exists or no workout was loaded, and most callbacks check it and return
     * early.
     */
    private CustomizeIntervalsAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ItemTouchHelper itemTouchHelper;
    private Snackbar undoSnackbar;
    /**
     * Reset each time a snackbar is shown, so each removal can be undone once.
     */
    private boolean undoPressed;
    /**
     * Kept so onStop can dismiss a popup that is still open.
     */
    private PopupMenuWrapper popupMenu;
    /**
     * Kept so onStop and onStart can detach and reattach this fragment as its listener.
     */
    private ColorPickerDialog colorPicker;

    /**
     * Where the interval picked in the FAB menu goes; -1 appends it.
     */
    private int editIndex = -1;

    /**
     * Reused buffers that updateSummary clears and refills.
     */
    private final StringBuilder timeBuilder = new StringBuilder(8);
    private final StringBuilder summaryBuilder = new StringBuilder(100);

    // for ignoring fast double clicks
    private long lastClickTime, lastMenuClickTime;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        // Options menu on: onCreateOptionsMenu inflates the sequence edit menu.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The fragment's own state is nested in one bundle under its simple class name.
        Bundle state = savedInstanceState != null ? savedInstanceState.getBundle(getClass().getSimpleName()) : null;

        // A new workout comes from its parcel argument; an edit loads by id.
        if (isNewTabata()) {
            tabata = getArguments() != null ? (Tabata) getArguments().getParcelable("arg_new_tabata") : null;
        } else if (getEditTabataId() >= 0) {
            // After an import the workout may be gone; the screen then closes.
            if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
                // The flag is cleared before the check, so the check runs once after an import.
                AppPreferences.setImportUpdateWorkoutEditScreen(false);
                if (TabataStorage.findById(getEditTabataId()) == null) {
                    requireActivity().finish();
                    return;
                }
            }
            tabata = TabataStorage.getById(getEditTabataId());
        }
        // Without a workout every edit field stays unset; onCreateView, save and back handling
        // then return early on tabata == null.
        if (tabata == null) {
            logNullTabata(true, "1");
            return;
        }

        // A missing sequence id gives null, and the options below come from the workout alone.
        Tabata sequence = getEditSequenceId() >= 0 ? TabataStorage.getById(getEditSequenceId()) : null;
        skipLastRestBeforeRestBetweenSets = AppPreferences.isSkipLastRestBeforeRestBetweenSets(sequence, tabata);
        lastRestEnabled = AppPreferences.isLastRestEnabled(sequence, tabata);
        legacyRestBetweenSets = AppPreferences.resolveLegacyRestBetweenSets(sequence, tabata);
        inMinutes = AppPreferences.isMinutes(sequence, tabata);

        // Restoring from saved state; intervals restored here skip the build below.
        if (state != null) {
            title = state.getString(KEY_TITLE);
            colorId = state.getInt(KEY_COLOR_ID);
            // A missing sets count falls back to the minimum.
            intervalsSetsCount = state.getInt(KEY_SETS_COUNT, minSetsCount);
            doNotRepeatFirstPrepareAndLastCoolDown = state.getBoolean(KEY_DO_NOT_REPEAT);
            skipLastRestInterval = state.getBoolean(workoutSkipLastRestBeforeRestBetweenSets);
            intervals = state.getParcelableArrayList(KEY_INTERVALS);
            setDescriptions = (HashMap<Integer, String>) state.getSerializable(KEY_SET_DESCRIPTIONS);
            setUrls = (HashMap<Integer, String>) state.getSerializable(KEY_SET_URLS);
        } else {
            title = tabata.title;
            colorId = tabata.colorId;
            // A workout with custom intervals keeps its own set options.
            if (tabata.intervals != null && tabata.hasIntervals()) {
                intervalsSetsCount = tabata.intervalsSetsCount;
                doNotRepeatFirstPrepareAndLastCoolDown = tabata.doNotRepeatFirstPrepareAndLastCoolDown;
                skipLastRestInterval = tabata.skipLastRestInterval;
            } else {
                // A plain workout becomes one set holding all of its intervals.
                intervalsSetsCount = ResourceUtils.getInteger(R.integer.tabatas_count_default_value);
                doNotRepeatFirstPrepareAndLastCoolDown = ResourceUtils.getBoolean(R.bool.do_not_repeat_first_prepare_and_last_cool_down_default_value);
                // A plain workout skips the last rest exactly when its last rest is disabled.
                skipLastRestInterval = !lastRestEnabled;
            }
            // Set maps are taken only when present and non-empty; otherwise null.
            setDescriptions = tabata.setDescriptions != null && tabata.hasSetDescriptions()
                    ? TabataIntervals.copyIntMap(tabata.setDescriptions) : null;
            setUrls = tabata.setUrls != null && tabata.hasSetImages()
                    ? TabataIntervals.copyIntMapSafe(tabata.setUrls) : null;
        }
        // Built only when the saved state held none: a custom workout starts from its stored list,
        // a plain one from intervals generated with the options read above.
        if (intervals == null) {
            intervals = tabata.intervals != null && tabata.hasIntervals()
                    ? TabataIntervals.copyIntervals(tabata.intervals, true)
                    : TabataIntervals.createIntervals(tabata, skipLastRestBeforeRestBetweenSets, lastRestEnabled,
                    legacyRestBetweenSets, false);
        }
        // A stored or restored count below the minimum is raised to it.
        if (intervalsSetsCount < minSetsCount) {
            intervalsSetsCount = minSetsCount;
        }
    }

    private boolean isNewTabata() {
        // A new workout is recognised by the key alone, even if the parcel it holds is null.
        return getArguments() != null && getArguments().containsKey("arg_new_tabata");
    }

    private boolean isFromTabatasList() {
        return getArguments() != null && getArguments().getBoolean("arg_new_tabata_from_tabatas_list_screen");
    }

    private long getEditTabataId() {
        // -1 when the argument is missing, which onCreate takes as no stored workout.
        return getArguments() != null ? getArguments().getLong("arg_edit_tabata_id", -1) : -1;
    }

    private long getEditSequenceId() {
        return getArguments() != null ? getArguments().getLong("arg_edit_tabata_sequence_id", -1) : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customize_intervals, container, false);
        // Binding happens before the null check, so onDestroyView always has an unbinder to
        // release.
        unbinder = ButterKnife.bind(this, view);

        initToolbar();
        // Without a workout, only the toolbar is set; the adapter stays null and the list stays
        // empty.
        if (tabata == null) {
            return view;
        }

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Without change animations, a changed row is rebound in place rather than cross-faded.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // The adapter gets the same list object, so its moves and removals change intervals
        // directly.
        adapter = new CustomizeIntervalsAdapter(intervals, this, this, this, this, isNewTabata(), inMinutes);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        ItemTouchCallback touchCallback = new ItemTouchCallback(adapter);
        // Long-press drag is off; a drag starts only through onStartDrag.
        touchCallback.setLongPressDragEnabled(false);
        // A helper left from an earlier view is detached first, so only one helper serves the
        // list.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Each scroll rechecks whether the scroll-to-top button should show.
                updateScrollToTopButton();
            }
        });

        // A touch outside closes the menu; the menu button and the item buttons have separate
        // handlers.
        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setOnMenuButtonClickListener(this::onFabMenuClick);
        fabMenu.setMenuButtonTooltipText(ResourceUtils.getString(R.string.tooltip_compat_new_interval));
        fabMenu.setFabsClickListener(this::onFabItemClick);
        fabScrollToTop.setOnClickListener(this::onScrollToTopClick);
        TooltipCompat.setTooltipText(fabScrollToTop, ResourceUtils.getString(R.string.tooltip_compat_scroll_to_top));
        // The hint under the list follows the disable-hints preference.
        listHint.setVisibility(AppPreferences.isDisableHints() ? View.GONE : View.VISIBLE);

        // Colour and summary come after the adapter exists, since updateSummary needs it.
        applyColor();
        updateSummary();
        return view;
    }

    private void initToolbar() {
        if (getActivity() == null) {
            return;
        }

        // Views are looked up in the activity layout, and any of them may be missing.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbarWithWorkoutInfo = getActivity().findViewById(R.id.toolbarWithWorkoutInfo);
        // When the toolbar with workout info is present, the info line is shown, the filters are
        // hidden, and the summary goes there instead of into the subtitle.
        if (toolbarWithWorkoutInfo != null) {
            toolbarWorkoutInfo = getActivity().findViewById(R.id.toolbarWorkoutInfo);
            if (toolbarWorkoutInfo != null && toolbarWorkoutInfo.getVisibility() != View.VISIBLE) {
                toolbarWorkoutInfo.setVisibility(View.VISIBLE);
            }
            View filters = getActivity().findViewById(R.id.toolbarFilters);
            if (filters != null && filters.getVisibility() != View.GONE) {
                filters.setVisibility(View.GONE);
            }
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title reflects add or edit.
            actionBar.setTitle(isNewTabata() ? R.string.title_add_tabata : R.string.title_edit_tabata);
        }
    }

    /**
     * Shows the title, total time, reps and number of intervals of the workout as edited.
     */
    private void updateSummary() {
        if (adapter == null) {
            return;
        }

        // The summary is rebuilt from empty in a reused buffer.
        summaryBuilder.setLength(0);
        // Reps, time and interval counts come from the adapter with the current set options, so a
        // change of sets count changes the total.
        TabataIntervals.appendSummary(summaryBuilder, getTotalTime(), timeBuilder,
                adapter.calculateIntervalsReps(intervalsSetsCount, doNotRepeatFirstPrepareAndLastCoolDown, skipLastRestInterval),
                getIntervalsCount(), intervalsSetsCount, title, true, "15");
        if (toolbarWorkoutInfo != null) {
            toolbarWorkoutInfo.setText(summaryBuilder.toString());
        } else if (actionBar != null) {
            actionBar.setSubtitle(summaryBuilder.toString());
        }
    }

    private int getTotalTime() {
        return adapter.calculateIntervalsTime(intervalsSetsCount, doNotRepeatFirstPrepareAndLastCoolDown, skipLastRestInterval);
    }

    private int getIntervalsCount() {
        return adapter.calculateIntervalsCount(intervalsSetsCount, doNotRepeatFirstPrepareAndLastCoolDown, skipLastRestInterval);
    }

    private void applyColor() {
        // The background colour goes on the info toolbar when that toolbar exists, and the plain
        // toolbar's own background is cleared; otherwise it goes on the action bar.
        int color = ColorHelper.getBgColor(colorId);
        if (toolbarWithWorkoutInfo != null) {
            toolbarWithWorkoutInfo.setBackground(new ColorDrawable(color));
            if (toolbar != null && toolbar.getBackground() != null) {
                toolbar.setBackground(null);
            }
        } else if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
        if (getActivity() != null && getActivity().getWindow() != null) {
            // Status and navigation bars take the status-bar colour for the same id.
            getActivity().getWindow().setStatusBarColor(ColorHelper.getStatusBarColor(colorId));
            getActivity().getWindow().setNavigationBarColor(ColorHelper.getStatusBarColor(colorId));
        }
        if (fabMenu != null) {
            // The menu button's normal and pressed colours become the workout colour; its ripple
            // colour stays.
            fabMenu.setMenuButtonColors(color, color, fabMenu.getMenuButtonColorRipple(), false);
        }
        if (fabScrollToTop != null) {
            fabScrollToTop.setColorNormal(color);
            fabScrollToTop.setColorPressed(color);
        }
    }

    private void updateScrollToTopButton() {
        if (fabScrollToTop == null || layoutManager == null) {
            return;
        }

        // With a threshold of 10, a first visible row of 9 hides the button and 11 shows it; at
        // exactly 10 neither branch runs, so the button keeps its state.
        int first = layoutManager.findFirstVisibleItemPosition();
        if (!fabScrollToTop.isHidden() && first < scrollToTopThreshold) {
            fabScrollToTop.hide(true);
        } else if (fabScrollToTop.isHidden() && first > scrollToTopThreshold) {
            fabScrollToTop.show(true);
        }
    }

    private void onScrollToTopClick(View v) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
            // The button hides at once, before any scroll event.
            fabScrollToTop.hide(true);
        }
    }

    /**
     * The first tap opens the menu. A tap on the opened menu's button adds a work and a rest
     * interval together.
     */
    private void onFabMenuClick(View v) {
        try {
            // Read before the toggle, so it is true only if the menu was already open when the
            // button was tapped.
            boolean opened = fabMenu.isMenuOpening() && fabMenu.isOpened();
            fabMenu.toggle(fabMenu.isAnimated());
            if (!opened) {
                // Opened from its own button, the menu appends; a position from an earlier pick is stale.
                editIndex = -1;
                // A first tap also clears the keyboard and any undo snackbar.
                AppUtils.hideKeyboard(recyclerView);
                dismissUndoSnackbar();
                return;
            }

            // Both intervals are counted before either is added.
            if (isTooManyIntervals(2)) {
                return;
            }
            // An editIndex set from a row's above or below item inserts there; otherwise the pair
            // is appended.
            int position = editIndex >= 0 ? editIndex : intervals.size();
            // With editIndex 3, work goes to 3 and rest to 4, so the pair keeps that order.
            adapter.addInterval(createInterval(1, position), position);
            adapter.addInterval(createInterval(2, position + 1), position + 1);
            onIntervalsInserted(position, 2);
            Analytics.logViewItem("c_fab_add_interval", "Work and rest");
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1906", t, R.string.message_unknown_error);
        }
    }

    private void onFabItemClick(View v) {
        try {
            // Taps are ignored unless the menu is open and not closing.
            if (!fabMenu.isMenuOpening() || !fabMenu.isOpened()) {
                return;
            }
            // The menu closes without animation before the interval is added.
            fabMenu.close(false);

            int type;
            int id = v.getId();
            // FAB ids map to types: 0 prepare, 1 work, 2 rest, 3 rest between sets, 4 cool down.
            if (id == R.id.fabPrepare) {
                type = 0;
            } else if (id == R.id.fabWork) {
                type = 1;
            } else if (id == R.id.fabRest) {
                type = 2;
            } else if (id == R.id.fabRestBetweenTabatas) {
                type = 3;
            } else if (id == R.id.fabCoolDown) {
                type = 4;
            } else {
                // Reported, and nothing is added.
                TabataIntervals.reportShouldNeverHappen("1");
                return;
            }

            if (isTooManyIntervals(1)) {
                return;
            }
            int position = editIndex >= 0 ? editIndex : intervals.size();
            adapter.addInterval(createInterval(type, position), position);
            onIntervalsInserted(position, 1);
            Analytics.logViewItem("c_fab_add_interval", String.valueOf(type));
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1907", t, R.string.message_unknown_error);
        }
    }

    private boolean isTooManyIntervals(int adding) {
        // count is the whole workout's interval count across all sets as computed by the adapter,
        // not the list size; with 5 and more than the limit minus adding, the add is refused.
        int count = getIntervalsCount();
        if (count + adding <= maxWorkoutIntervalsCount) {
            return false;
        }

        String text;
        try {
            // If the plural text fails, a plain fallback string is used so the message still
            // shows.
            text = ResourceUtils.getQuantityString(R.plurals.intervals, count, count);
        } catch (Throwable t) {
            Analytics.logException("1908", t);
            text = ResourceUtils.getString(R.string.intervals_fallback, count);
        }
        ToastUtils.show(ResourceUtils.getString(R.string.dialog_message_workout_too_long_intervals, text));
        return true;
    }

    /**
     * A new interval copies the nearest interval of its type; without one it takes the setup
     * screen's values for that type.
     */
    private Interval createInterval(int type, int position) {
        // The nearest interval of the same type to the insertion point provides every value when
        // one exists.
        Interval closest = adapter.findClosestInterval(type, position);
        Interval interval;
        if (closest != null) {
            interval = new Interval(type, closest.time, closest.isRepsMode, closest.reps, closest.bpm,
                    closest.description, closest.url);
        } else if (type == 1) {
            // Reps count and tempo are taken only in reps mode; otherwise both are 0.
            boolean repsMode = AppPreferences.isWorkRepsMode();
            interval = new Interval(type, AppPreferences.getWork(), repsMode,
                    repsMode ? AppPreferences.getWorkRepsCount() : 0, repsMode ? AppPreferences.getWorkRepsBpm() : 0,
                    AppPreferences.getWorkDescription(), AppPreferences.getWorkImage());
        } else if (type == 2) {
            boolean repsMode = AppPreferences.isRestRepsMode();
            interval = new Interval(type, AppPreferences.getRest(), repsMode,
                    repsMode ? AppPreferences.getRestRepsCount() : 0, repsMode ? AppPreferences.getRestRepsBpm() : 0,
                    AppPreferences.getRestDescription(), AppPreferences.getRestImage());
        } else {
            // Prepare, rest between sets and cool down get only a time from the setup values.
            interval = new Interval(type, type == 0 ? AppPreferences.getPrepare2()
                    : type == 3 ? AppPreferences.getRestBetweenTabatas() : AppPreferences.getCoolDown());
        }
        if (interval.time <= 0) {
            // never below the minimum, so a type whose default is 0 (cool down) gets a valid time
            interval.time = Math.max(WorkoutManager.getDefaultValue(type), minValue);
        }
        return interval;
    }

    private void onIntervalsInserted(int position, int count) {
        // Rows from the insertion point on are rebound with positionPayload, since their numbers
        // shift.
        adapter.notifyItemRangeInserted(position, count);
        adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position,
                CustomizeIntervalsAdapter.positionPayload);
        // An insert at a chosen place scrolls there; an append scrolls to the end.
        recyclerView.smoothScrollToPosition(editIndex >= 0 ? position : adapter.getItemCount() - 1);
        // Cleared after use, so the next FAB pick appends.
        editIndex = -1;
        onValueChanged();
    }

    @Override
    public void onValueChanged() {
        updateSummary();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (itemTouchHelper != null) {
            // Starts a drag explicitly, as long-press drag is off; ignored when no view exists.
            itemTouchHelper.startDrag(viewHolder);
        }
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // The adapter has already moved the item in the shared list, so only the summary needs
        // updating.
        onValueChanged();
    }

    @Override
    public void onIntervalRemoved(Interval interval, int position) {
        Analytics.logItemView("c_interval_dismiss");
        // Notified here, after the removal: later rows are renumbered, the summary changes, and
        // undo is offered with the old position.
        adapter.notifyItemRemoved(position);
        adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position,
                CustomizeIntervalsAdapter.positionPayload);
        onValueChanged();
        showUndoSnackbar(interval, position);
    }

    private void showUndoSnackbar(Interval interval, int position) {
        try {
            // The message names the interval's type, from its undo and title strings.
            String text = ResourceUtils.getString(WorkoutManager.getUndoTitleRes(interval.type),
                    ResourceUtils.getString(WorkoutManager.getTitleStringRes(interval.type)));
            undoSnackbar = Snackbar.make(snackbarContainer, text, Snackbar.LENGTH_LONG);
            undoSnackbar.getView().setBackgroundColor(ColorHelper.getBgColor(colorId));
            undoSnackbar.setAction(R.string.action_undo, v -> undoRemove(interval, position))
                    .setActionTextColor(Color.WHITE).show();
            // Reset after show, so this snackbar's undo can run once.
            undoPressed = false;
        } catch (Throwable t) {
            Analytics.logException("1909", t);
        }
    }

    private void undoRemove(Interval interval, int position) {
        // A second tap on the same action would insert the interval twice.
        if (undoPressed || adapter == null) {
            return;
        }
        undoPressed = true;
        Analytics.logItemView("c_interval_delete_undo");

        // Reinserted at its old position with the same object, then the rows after it are
        // renumbered.
        adapter.addInterval(interval, position);
        adapter.notifyItemInserted(position);
        adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position,
                CustomizeIntervalsAdapter.positionPayload);
        // Scrolls so that the restored row is visible.
        recyclerView.scrollToPosition(position);
        onValueChanged();
    }

    private void dismissUndoSnackbar() {
        // Only a snackbar still on screen is dismissed.
        if (undoSnackbar != null && undoSnackbar.isShown()) {
            undoSnackbar.dismiss();
        }
    }

    private boolean isFastClick(String method) {
        long now = System.currentTimeMillis();
        // Shared by every row action: a tap within 500 ms of the previous one is dropped. Taps at
        // 1000 and 1300 ms drop the second. The time is recorded even for a dropped tap, so a
        // burst of taps keeps being dropped.
        boolean fast = lastClickTime > now - 500;
        lastClickTime = now;
        if (fast) {
            logFastDoubleClick(method);
        }
        return fast;
    }

    @Override
    public void onTypeMenuRequested(int position, View anchor) {
        // A position no longer in the list gives null and no menu.
        Interval interval = adapter.getInterval(position);
        if (interval == null || isFastClick("1")) {
            return;
        }
        dismissUndoSnackbar();

        try {
            // The themed wrapper gives the popup the app's text colour; it anchors at the start of
            // the row view.
            popupMenu = new PopupMenuWrapper(new ContextThemeWrapper(getContext(), R.style.AppThemeWithAppTextColor),
                    anchor, Gravity.START);
            Menu menu = popupMenu.getMenu();
            popupMenu.getMenuInflater().inflate(R.menu.menu_interval_types, menu);
            // The interval's own type is not offered.
            MenuItem current = menu.findItem(WorkoutManager.getMenuId(interval.type));
            if (current != null) {
                current.setVisible(false);
            }
            // The listener captures this interval and position at open time.
            popupMenu.setOnMenuItemClickListener(item -> onTypeItemClick(interval, position, item));
            Analytics.logItemView("c_interval_type_actions");
            popupMenu.show();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1910", t, R.string.message_unknown_error);
        }
    }

    private boolean onTypeItemClick(Interval interval, int position, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_delete) {
            Analytics.logItemView("c_interval_type_action_delete");
            // Delete is handed to the adapter's onItemDismiss instead of removing the interval
            // here.
            adapter.onItemDismiss(position);
            return true;
        }

        // Types 0 to 4 are matched by their menu ids; only the type changes, so time, reps and
        // texts stay.
        for (int type = 0; type <= 4; type++) {
            if (id == WorkoutManager.getMenuId(type)) {
                Analytics.logViewItem("c_interval_type_action_update", String.valueOf(type));
                interval.type = type;
                adapter.notifyItemChanged(position);
                onValueChanged();
                return true;
            }
        }
        // An unmatched id is left to the popup's default handling.
        return false;
    }

    @Override
    public void onTitleMenuRequested(int position, View anchor) {
        Interval interval = adapter.getInterval(position);
        if (interval == null || isFastClick("2")) {
            return;
        }
        dismissUndoSnackbar();

        try {
            popupMenu = new PopupMenuWrapper(new ContextThemeWrapper(getContext(), R.style.AppThemeWithAppTextColor),
                    anchor, Gravity.END);
            Menu menu = popupMenu.getMenu();
            popupMenu.getMenuInflater().inflate(R.menu.menu_interval_add, menu);
            // The tempo applies to reps intervals only; a set tempo shows its value.
            if (interval.isRepsMode && interval.reps > 0) {
                MenuItem tempoItem = menu.findItem(R.id.menu_set_tempo);
                if (tempoItem != null) {
                    // A set tempo shows its value and the reset icon in place of the default
                    // title.
                    if (interval.bpm > 0) {
                        tempoItem.setTitle(TimeFormatter.formatMetronomeBpmShort(interval.bpm));
                        tempoItem.setIcon(ResourceUtils.getDrawable(R.drawable.ic_reset_tempo));
                    }
                    // The item is shown only for a reps interval with reps.
                    tempoItem.setVisible(true);
                }
            }
            MenuItem imageItem = menu.findItem(R.id.menu_add_image);
            if (imageItem != null) {
                // The label reflects whether the interval already has an image.
                imageItem.setTitle(interval.hasImage() ? R.string.change_image : R.string.add_image);
            }
            MenuItem duplicateItem = menu.findItem(R.id.menu_duplicate_values);
            // Duplicating needs another interval to copy to, so it is hidden when the list has one
            // or none.
            if (duplicateItem != null && intervals.size() <= 1) {
                duplicateItem.setVisible(false);
            }
            popupMenu.setOnMenuItemClickListener(item -> onTitleItemClick(interval, position, item));
            Analytics.logItemView("c_interval_title_actions");
            popupMenu.show();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1911", t, R.string.message_unknown_error);
        }
    }

    private boolean onTitleItemClick(Interval interval, int position, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_set_tempo) {
            Analytics.logItemView("c_interval_title_action_set_tempo");
            // The position goes with the dialog, so its result comes back through setIntervalBpm.
            RepsMetronomeBpmDialog.newInstanceWithPosition(WorkoutManager.getTitleStringRes(interval.type),
                    position, interval.bpm).show(getChildFragmentManager(), "tag_reps_metronome_bpm_dialog");
        } else if (id == R.id.menu_add_image) {
            Analytics.logItemView("c_interval_title_action_add_image");
            // The position goes with the dialog, so its result comes back through
            // onIntervalImageChanged.
            ImageDialog.newInstance(WorkoutManager.getTitleStringRes(interval.type), position, interval.url,
                    buildSuggestions(true, position, interval.type, interval.url))
                    .show(getChildFragmentManager(), "tag_image_dialog");
        } else if (id == R.id.menu_new_interval_above || id == R.id.menu_new_interval_below) {
            // The type of the new interval is picked in the opened FAB menu.
            editIndex = id == R.id.menu_new_interval_above ? position : position + 1;
            // Opening the menu from here keeps editIndex, while opening it from its own button
            // resets it.
            fabMenu.open(fabMenu.isAnimated());
        } else if (id == R.id.menu_duplicate_values) {
            Analytics.logItemView("c_interval_title_action_duplicate_values");
            // The has-flags tell the dialog which options make sense for this list.
            DuplicateValuesDialog.newInstance(interval.type, interval.time, interval.isRepsMode,
                    interval.reps, interval.bpm, interval.description,
                    TabataIntervals.hasDescriptions(intervals), interval.url,
                    TabataIntervals.hasImages(intervals), TabataIntervals.hasRepsIntervals(intervals),
                    TabataIntervals.hasBpmIntervals(intervals))
                    .show(getChildFragmentManager(), null);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onDescriptionClicked(int position) {
        Interval interval = adapter.getInterval(position);
        if (interval == null || isFastClick("3")) {
            return;
        }

        Analytics.logItemView("c_interval_add_description");
        // The position travels as the set index and comes back through setIntervalDescription.
        DescriptionDialog.newInstanceWithSetIndex(WorkoutManager.getTitleStringRes(interval.type), position,
                interval.description, buildSuggestions(false, position, interval.type, interval.description))
                .show(getChildFragmentManager(), "tag_description_dialog");
    }

    @Override
    public void onIntervalMinutesClicked(int position) {
        if (isFastClick("4")) {
            return;
        }

        // false: the tapped row is already on screen, so no scroll.
        TimeDialogItem item = getTimeDialogItemByPosition(position, false, "10");
        if (item != null) {
            TimeDialog.newInstance(item).show(getChildFragmentManager(), "tag_time_dialog");
        } else {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    /**
     * Descriptions or images of the other intervals come first, the nearest before the edited one
     * first, then those of other workouts.
     */
    private ArrayList<Suggestion> buildSuggestions(boolean isImage, int position, int type, String value) {
        ArrayList<Suggestion> suggestions = new ArrayList<>();
        // Suggestion equality is by text, so a LinkedHashSet keeps one of each text in first-seen
        // order.
        LinkedHashSet<Suggestion> used = new LinkedHashSet<>();
        try {
            // Texts of this list's intervals are collected into used, the ones before the position
            // first.
            SetupFragment.collectSuggestionsBefore(isImage, position, used, intervals);
            SetupFragment.collectSuggestionsAfter(isImage, position, used, intervals);
            // Only this call receives the result list, together with used and the current value.
            TabataStorage.collectSuggestions(isImage, suggestions, used, type, value);
        } catch (Throwable t) {
            // A failure still returns what was collected so far.
            Analytics.logException("1912", t);
        }
        return suggestions;
    }

    /**
     * The item for the time dialog: reps for a reps interval, else the time. Returns null for a
     * position outside the list, which the dialog takes as the end of its stepping.
     */
    public TimeDialogItem getTimeDialogItemByPosition(int position, boolean scrollToPosition, String postfix) {
        try {
            // An empty, no-view or out-of-range case gives null, which ends the dialog's stepping.
            if (adapter == null || position < 0 || position >= intervals.size()) {
                return null;
            }
            Interval interval = intervals.get(position);
            if (interval == null) {
                return null;
            }

            if (scrollToPosition && recyclerView != null) {
                // Scrolls when the time dialog steps to another row.
                recyclerView.smoothScrollToPosition(position);
            }
            // Reps use the reps bounds and count; time uses the seconds bounds. The last two flags
            // are the previous and next row: in a list of 3, position 2 has a previous row but no
            // next one.
            return new TimeDialogItem(position, !interval.isRepsMode,
                    WorkoutManager.getTitleStringRes(interval.type),
                    interval.isRepsMode ? minReps : minValue,
                    interval.isRepsMode ? maxReps : maxValue,
                    interval.isRepsMode ? interval.reps : interval.time,
                    interval.hasBpm() ? interval.bpm : 0,
                    position > 0, position < intervals.size() - 1);
        } catch (Throwable t) {
            // The caller's postfix tags the report.
            Analytics.logException("1913." + postfix, t);
            return null;
        }
    }

    /**
     * The value is reps for a reps interval and seconds otherwise, as the time dialog edits it.
     */
    public void setIntervalValue(int position, int value) {
        Interval interval = getIntervalToChange(position);
        if (interval == null) {
            return;
        }

        if (interval.isRepsMode) {
            // Only the field of the interval's current mode is changed.
            interval.reps = value;
        } else {
            interval.time = value;
        }
        onIntervalChanged(position);
    }

    public void setIntervalBpm(int position, int bpm) {
        Interval interval = getIntervalToChange(position);
        if (interval == null) {
            return;
        }

        // No range check here: RepsMetronomeBpmDialog has already clamped the value.
        interval.bpm = bpm;
        onIntervalChanged(position);
    }

    /**
     * DescriptionDialog hands back the interval's position as its set index.
     */
    public void setIntervalDescription(int position, String description) {
        Interval interval = getIntervalToChange(position);
        if (interval == null) {
            return;
        }

        // An empty description is stored as null.
        interval.description = AppUtils.isEmpty(description) ? null : description;
        onIntervalChanged(position);
    }

    public void onIntervalImageChanged(int position, String url) {
        Interval interval = getIntervalToChange(position);
        if (interval == null) {
            return;
        }

        // An empty url is stored as null.
        interval.url = AppUtils.isEmpty(url) ? null : url;
        onIntervalChanged(position);
    }

    private Interval getIntervalToChange(int position) {
        // A stale or bad position is reported, shown as an error and ignored, so no setter throws.
        if (adapter == null || position < 0 || position >= intervals.size()) {
            TabataIntervals.reportShouldNeverHappen("2." + position);
            ToastUtils.show(R.string.message_unknown_error);
            return null;
        }
        return intervals.get(position);
    }

    private void onIntervalChanged(int position) {
        adapter.notifyItemChanged(position);
        onValueChanged();
    }

    /**
     * Copies the chosen values of one interval to the other intervals of its type, or to all
     * intervals. A reps source turns time intervals into reps ones; a time source turns reps
     * intervals back only with overrideReps.
     */
    public void applyDuplicateValues(boolean applyTime, boolean overrideReps, boolean applyBpm,
                                     boolean applyDescription, boolean applyImage, boolean allTypes, int type,
                                     int time, boolean isRepsMode, int reps, int bpm, String description,
                                     String url) {
        // With no option chosen, nothing changes and the user is told.
        if (!applyTime && !applyBpm && !applyDescription && !applyImage) {
            ToastUtils.show(R.string.dialog_duplicate_values_nothing_selected);
            return;
        }
        if (adapter == null) {
            return;
        }

        // Empty texts become null, as the single-interval setters store them.
        description = AppUtils.isEmpty(description) ? null : description;
        url = AppUtils.isEmpty(url) ? null : url;
        for (Interval interval : intervals) {
            // Only the source's type is changed unless allTypes is set; null entries are skipped.
            if (interval == null || (!allTypes && interval.type != type)) {
                continue;
            }

            if (applyTime) {
                // A reps source always makes the target a reps interval with its count.
                if (isRepsMode) {
                    interval.isRepsMode = true;
                    interval.reps = reps;
                } else if (!interval.isRepsMode || overrideReps) {
                    interval.isRepsMode = false;
                    interval.time = time;
                }
            }
            // Tempo is copied only from a reps source with reps into a reps interval with reps,
            // checked after any mode change above.
            if (applyBpm && isRepsMode && reps > 0 && interval.isRepsMode && interval.reps > 0) {
                interval.bpm = bpm;
            }
            if (applyDescription) {
                interval.description = description;
            }
            if (applyImage) {
                interval.url = url;
            }
        }
        // Any row may have changed, so the whole list is rebound.
        adapter.notifyDataSetChanged();
        onValueChanged();
    }

    /**
     * The descriptions and images of the sets, as edited in the list of intervals. Empty maps are
     * kept as null.
     */
    public void setSetDescriptionsAndUrls(HashMap<Integer, String> descriptions, HashMap<Integer, String> urls) {
        // An empty map is kept as null, as onCreate stores a workout without set texts.
        setDescriptions = descriptions != null && descriptions.isEmpty() ? null : descriptions;
        setUrls = urls != null && urls.isEmpty() ? null : urls;
    }

    public void onSetsCountChanged(int setsCount, boolean doNotRepeatFirstPrepareAndLastCoolDown,
                                   boolean skipLastRestInterval) {
        Analytics.logEventWithName("e_number_of_sets_d_number_of_sets", String.valueOf(setsCount));
        Analytics.logEventWithName("e_number_of_sets_d_do_not_repeat_prepare",
                String.valueOf(doNotRepeatFirstPrepareAndLastCoolDown));
        Analytics.logEventWithName("e_number_of_sets_d_skip_last_rest", String.valueOf(skipLastRestInterval));

        // A count below the minimum is raised to it.
        intervalsSetsCount = Math.max(setsCount, minSetsCount);
        this.doNotRepeatFirstPrepareAndLastCoolDown = doNotRepeatFirstPrepareAndLastCoolDown;
        this.skipLastRestInterval = skipLastRestInterval;
        updateSummary();
        if (getActivity() != null) {
            // Redrawing the menu lets onPrepareOptionsMenu update the sets icon.
            getActivity().invalidateOptionsMenu();
        }
    }

    public void setTitle(String title) {
        this.title = title;
        updateSummary();
    }

    @Override
    public void onColorSelected(int color) {
        // The picked colour is stored as its index in the background colours.
        colorId = ColorHelper.indexOfBgColor(color);
        Analytics.logViewItem("c_color_selected", ResourceUtils.getString(R.string.event_selected_color_id, colorId));
        applyColor();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_sequence, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem setsCount = menu.findItem(R.id.menu_intervals_sets_count);
        if (setsCount != null) {
            // The icon reflects the current sets count.
            setsCount.setIcon(ResourceUtils.getDrawable(App.getIntervalsCountIcon(intervalsSetsCount)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Separate from isFastClick: menu taps within 500 ms of each other are swallowed and
        // logged.
        long now = System.currentTimeMillis();
        if (lastMenuClickTime > now - 500) {
            lastMenuClickTime = now;
            logFastDoubleClick("5");
            return true;
        }
        lastMenuClickTime = now;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (getActivity() != null) {
                // Home acts as the back button.
                getActivity().onBackPressed();
            }
        } else if (id == R.id.menu_title) {
            Analytics.logItemView("c_title_menu");
            TitleDialog.newInstance(title).show(getChildFragmentManager(), null);
        } else if (id == R.id.menu_intervals_sets_count) {
            Analytics.logItemView("c_number_of_sets_menu");
            SetsCountDialog.newInstance(intervalsSetsCount, doNotRepeatFirstPrepareAndLastCoolDown,
                    skipLastRestInterval, inMinutes).show(getChildFragmentManager(), null);
        } else if (id == R.id.menu_color) {
            Analytics.logItemView("c_color_picker");
            // The picker starts on the workout's current colour; the listener is set both here and
            // on each onStart.
            colorPicker = ColorPickerDialog.newInstance(R.string.color_picker_default_title, -1,
                    ColorHelper.getBgColors(), null, ColorHelper.getBgColor(colorId), 4);
            colorPicker.setListener(this);
            colorPicker.show(getChildFragmentManager(), "tag_color_picker");
        } else if (id == R.id.menu_show_list_of_intervals) {
            Analytics.logItemView("c_preview_menu");
            showIntervalsPreview();
        } else if (id == R.id.menu_done) {
            if (!AppUtils.isEmpty(title)) {
                Analytics.logViewItem("c_save_workout_menu", title);
            }
            // confirm is true, so the demo and first-custom-workout dialogs may step in.
            saveTabata(true);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The workout as it would be saved, with the given intervals.
     */
    private Tabata buildTabata(long id, ArrayList<Interval> list) {
        // Plain workout values come from the loaded workout; title, colour, intervals and set
        // options come from the edit state, with the set maps filtered.
        return new Tabata(id, title,
                tabata.prepare, tabata.work, tabata.isWorkRepsMode, tabata.workReps, tabata.workBpm,
                tabata.workDescription, tabata.workUrl,
                tabata.rest, tabata.isRestRepsMode, tabata.restReps, tabata.restBpm,
                tabata.restDescription, tabata.restUrl,
                tabata.cycles, tabata.tabatasCount, tabata.restBetweenTabatas, tabata.coolDown, colorId,
                list, intervalsSetsCount, doNotRepeatFirstPrepareAndLastCoolDown, skipLastRestInterval,
                tabata.settings, getSavedSetMap(setDescriptions), getSavedSetMap(setUrls));
    }

    /**
     * Only entries of existing sets with a value are kept, and none with a single set.
     */
    private HashMap<Integer, String> getSavedSetMap(HashMap<Integer, String> map) {
        // With 3 sets, entries {1: "a", 2: "", 4: "b"} keep only 1; a single set or a missing or
        // empty map gives null.
        if (intervalsSetsCount <= 1 || map == null || map.isEmpty()) {
            return null;
        }
        HashMap<Integer, String> result = new HashMap<>(intervalsSetsCount);
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getKey() <= intervalsSetsCount && !AppUtils.isEmpty(entry.getValue())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result.isEmpty() ? null : result;
    }

    private void showIntervalsPreview() {
        // Nothing is previewed without a list or when a limit is exceeded; the limit check shows
        // its own dialog.
        if (tabata == null || adapter == null || intervals.isEmpty() || hasTooLongWorkout()) {
            return;
        }

        Tabata preview = buildTabata(-1, intervals);
        // The preview expands the unsaved workout into its full interval sequence with the same
        // options as the real run.
        ArrayList<Interval> list = WorkoutManager.buildIntervals(preview, skipLastRestBeforeRestBetweenSets,
                lastRestEnabled, legacyRestBetweenSets);
        if (list == null || list.isEmpty()) {
            ToastUtils.show(R.string.message_unknown_error);
            return;
        }
        ShowListOfIntervalsDialog.newInstance(preview, inMinutes, true, list, true, false)
                .show(getChildFragmentManager(), null);
        if (!AppPreferences.isShowListOfIntervalsButtonPressed()) {
            // Remembers that the preview button has been used.
            AppPreferences.setShowListOfIntervalsButtonPressed(null, true);
        }
    }

    /**
     * Time, then the number of intervals, then the length of the texts of a workout with images.
     * The first limit passed shows its dialog.
     */
    private boolean hasTooLongWorkout() {
        int totalTime = getTotalTime();
        int intervalsCount = getIntervalsCount();
        if (totalTime > maxWorkoutTotalTime) {
            // Duration is logged in rounded minutes: 5430 s gives 90.5 and rounds to 91.
            Analytics.logEventWithName("e_workout_too_long_duration_minutes", String.valueOf(Math.round(totalTime / 60f)));
            WorkoutTooLongDialog.newInstance(true, totalTime).show(getChildFragmentManager(), null);
            return true;
        }
        if (intervalsCount > maxWorkoutIntervalsCount) {
            Analytics.logEventWithName("e_workout_too_long_number_intervals", String.valueOf(intervalsCount));
            WorkoutTooLongDialog.newInstance(false, intervalsCount).show(getChildFragmentManager(), null);
            return true;
        }
        // Text length is checked only when the count is over the images limit and some interval
        // has an image, since it needs the full built list.
        if (intervalsCount > maxIntervalsCountWithImages && TabataIntervals.hasImages(intervals)) {
            ArrayList<Interval> list = WorkoutManager.buildIntervals(buildTabata(-1, intervals),
                    skipLastRestBeforeRestBetweenSets, lastRestEnabled, legacyRestBetweenSets);
            if (list != null && TabataIntervals.getTextLength(list) > maxImagesAndDescriptionsLength) {
                WorkoutTooLongDialog.newInstance(false, -1).show(getChildFragmentManager(), null);
                return true;
            }
        }
        return false;
    }

    private boolean hasUnsavedChanges() {
        // Without a workout there is nothing to save or discard.
        if (tabata == null) {
            return false;
        }
        // Built without an id, so the workouts compare field by field; the set options are not
        // part of that comparison.
        return isNewTabata() || !buildTabata(-1, intervals).equals(tabata)
                || tabata.intervalsSetsCount != intervalsSetsCount
                || tabata.doNotRepeatFirstPrepareAndLastCoolDown != doNotRepeatFirstPrepareAndLastCoolDown
                || tabata.skipLastRestInterval != skipLastRestInterval;
    }

    /**
     * With confirm, a changed demo workout and the first custom workout ask first; their dialogs
     * then call back with false.
     */
    public void saveTabata(boolean confirm) {
        try {
            // A missing workout or view is logged, and the save stops.
            if (tabata == null || adapter == null) {
                logNullTabata(true, "2");
                return;
            }
            // An empty title opens the title dialog instead of saving.
            if (AppUtils.isEmpty(title)) {
                ToastUtils.showToast(R.string.error_empty_title, true);
                TitleDialog.newInstance(title).show(getChildFragmentManager(), null);
                return;
            }
            if (intervals.isEmpty()) {
                ToastUtils.show(R.string.intervals_list_hint_short);
                return;
            }
            // The limit check shows its own dialog.
            if (hasTooLongWorkout()) {
                return;
            }
            // Only an edit of a demo workout that really changed is stopped by this dialog.
            if (confirm && !isNewTabata() && TabataStorage.isDemo(tabata) && hasUnsavedChanges()) {
                DoNotEditDemoWorkoutDialog.newInstance().show(getChildFragmentManager(), null);
                return;
            }
            // The flag is cleared before the dialog, so it appears at most once.
            if (confirm && AppPreferences.getNeedToShowCyclesForCustomIntervalsDialog()) {
                AppPreferences.setNeedToShowCyclesForCustomIntervalsDialog(null, false);
                CustomIntervalsCyclesDialog.newInstance().show(getChildFragmentManager(), null);
                return;
            }

            if (isNewTabata()) {
                // The free version keeps one workout of the user's own.
                if (!PurchaseManager.hasPremium() && (AppPreferences.isUseLegacyDemoTabataLogic()
                        ? TabataStorage.getCount() : TabataStorage.getUserCount()) > 1) {
                    Analytics.logViewItem("c_get_premium_dialog_shown", ResourceUtils.getString(
                            R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));
                    GetPremiumInfoDialog.newInstance().show(getChildFragmentManager(), null);
                    return;
                }
                // Edit state goes into the workout object before the insert.
                copyToTabata();
                // The new workout is inserted at index 0.
                TabataStorage.insert(tabata, 0, true);
                closeNewTabata();
            } else {
                // A demo workout keeps its stored values unless the legacy logic is on.
                if (!TabataStorage.isDemo(tabata) || AppPreferences.isUseLegacyDemoTabataLogic()) {
                    boolean changed = copyToTabata();
                    // changed tells the storage update whether title or colour moved while
                    // shortcuts are on.
                    TabataStorage.updateById(tabata, getEditTabataId(), changed, true);
                    updatePreferencesIfCurrent();
                }
                // The screen closes after an edit, a demo workout included.
                getParentFragmentManager().popBackStack();
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1914", t, R.string.message_unknown_error);
        }
    }

    /**
     * Returns whether the title or the colour changed while shortcuts are on, which the storage
     * update passes on to the shortcuts.
     */
    private boolean copyToTabata() {
        // Compared before the fields are overwritten; always false while shortcuts are off.
        boolean changed = AppShortcuts.enabled && (tabata.colorId != colorId || tabata.title == null
                || !tabata.title.equals(title));

        tabata.title = title;
        tabata.colorId = colorId;
        tabata.intervals = TabataIntervals.copyIntervals(intervals, true);
        tabata.intervalsSetsCount = intervalsSetsCount;
        tabata.doNotRepeatFirstPrepareAndLastCoolDown = doNotRepeatFirstPrepareAndLastCoolDown;
        tabata.skipLastRestInterval = skipLastRestInterval;
        tabata.setDescriptions = getSavedSetMap(setDescriptions);
        tabata.setUrls = getSavedSetMap(setUrls);
        // A workout saved here holds intervals of its own, so any sequence ids are dropped.
        tabata.sequenceIds = null;
        return changed;
    }

    /**
     * The setup screen shows the current workout, or the sequence holding it, from the
     * preferences; they follow the saved workout.
     */
    private void updatePreferencesIfCurrent() {
        if (!AppPreferences.hasId() || getActivity() == null) {
            return;
        }

        // The saved workout is either the current one itself, or part of the sequence that is
        // current.
        if (AppPreferences.getId() == tabata.id) {
            TabatasListActivity.saveTabataToPreferences(tabata);
            ((TabatasListActivity) getActivity()).setWorkoutFinishedResult();
        } else {
            Tabata sequence = TabataStorage.getById(AppPreferences.getId());
            if (sequence != null && sequence.sequenceIds != null && sequence.hasSequence()
                    && sequence.sequenceIds.contains(tabata.id)) {
                // Only a sequence that lists this workout has its intervals saved again.
                TabataIntervals.saveSequenceIntervals(sequence, "14");
                ((TabatasListActivity) getActivity()).setWorkoutFinishedResult();
            }
        }
    }

    /**
     * A new workout opened from the list goes back to it; otherwise the list replaces this screen.
     */
    private void closeNewTabata() {
        // The new workout's screen is popped; from elsewhere, the list is then put in the content
        // area.
        FragmentHelper.popBackStack(getParentFragmentManager());
        if (!isFromTabatasList()) {
            FragmentHelper.replaceFragment(getParentFragmentManager(), R.id.content,
                    TabatasListFragment.newInstance(false, false, false), null);
        }
    }

    @Override
    public boolean handleBackPress() {
        // An open FAB menu closes first and drops any pending insertion point, and back stops
        // there.
        if (fabMenu != null && (fabMenu.isMenuOpening() || fabMenu.isOpened())) {
            fabMenu.close(true);
            editIndex = -1;
            return true;
        }
        // Unchanged or missing workouts let the activity handle back.
        if (tabata == null || !hasUnsavedChanges()) {
            return false;
        }

        // A new workout, or one that cannot be saved as it stands, asks whether to discard; any
        // other change is saved with confirmation.
        if (isNewTabata() || AppUtils.isEmpty(title) || getTotalTime() > maxWorkoutTotalTime
                || getIntervalsCount() > maxWorkoutIntervalsCount || intervals.isEmpty()) {
            DiscardChangesDialog.newInstance(isNewTabata()).show(getChildFragmentManager(), null);
        } else {
            Analytics.logViewItem("c_save_workout_back_button", title);
            saveTabata(true);
        }
        return true;
    }

    @Override
    public void onDiscardClicked() {
        // The adapter's discard action asks again before anything is dropped.
        DiscardCustomIntervalsDialog.newInstance().show(getChildFragmentManager(), null);
    }

    /**
     * Leaves the screen without saving. A new workout is dropped: back to the list it came from,
     * or the screen closes.
     */
    public void discardChanges() {
        try {
            // A new workout returns to the list it came from, or closes the activity.
            if (isNewTabata()) {
                Analytics.logItemView("c_add_workout_discard_button");
                if (isFromTabatasList()) {
                    FragmentHelper.popBackStack(getParentFragmentManager());
                } else {
                    requireActivity().finish();
                }
            } else {
                Analytics.logItemView("c_edit_workout_discard_button");
                // An edit closes without writing anything.
                getParentFragmentManager().popBackStack();
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1915", t, R.string.message_unknown_error);
        }
    }

    /**
     * The discard button under the list: a new workout is dropped; a saved one loses its custom
     * intervals and is a plain workout again.
     */
    public void finishEditing() {
        try {
            // A new or missing workout has nothing stored to reset, so it is discarded instead.
            if (isNewTabata() || tabata == null) {
                discardChanges();
                return;
            }

            // A demo workout keeps its stored intervals unless legacy logic is on; the screen
            // closes either way.
            if (!TabataStorage.isDemo(tabata) || AppPreferences.isUseLegacyDemoTabataLogic()) {
                tabata.intervals = null;
                tabata.intervalsSetsCount = ResourceUtils.getInteger(R.integer.tabatas_count_default_value);
                tabata.doNotRepeatFirstPrepareAndLastCoolDown = ResourceUtils.getBoolean(
                        R.bool.do_not_repeat_first_prepare_and_last_cool_down_default_value);
                // Set options return to the plain-workout defaults onCreate uses.
                tabata.skipLastRestInterval = !lastRestEnabled;
                TabataStorage.updateById(tabata, getEditTabataId(), false, true);
                updatePreferencesIfCurrent();
            }
            Analytics.logItemView("c_discard_custom_intervals");
            getParentFragmentManager().popBackStack();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1916", t, R.string.message_unknown_error);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A picker that outlived the previous instance answers this one.
        colorPicker = FragmentHelper.findFragmentByTag(getChildFragmentManager(), "tag_color_picker");
        // Found only when a picker survived recreation.
        if (colorPicker != null) {
            colorPicker.setListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(getActivity(), "s_customize_intervals");
    }

    @Override
    public void onStop() {
        if (colorPicker != null) {
            // Detached so a picker outliving this instance does not call back into it.
            colorPicker.setListener(null);
        }
        if (popupMenu != null && popupMenu.isShowing()) {
            // Dismissed so that no popup outlives the view.
            popupMenu.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a workout nothing is saved, and onCreate finds no state.
        if (tabata == null) {
            return;
        }

        // Stored in a nested bundle under the keys onCreate reads back.
        Bundle state = new Bundle(8);
        state.putString(KEY_TITLE, title);
        state.putInt(KEY_COLOR_ID, colorId);
        state.putInt(KEY_SETS_COUNT, intervalsSetsCount);
        state.putBoolean(KEY_DO_NOT_REPEAT, doNotRepeatFirstPrepareAndLastCoolDown);
        state.putBoolean(workoutSkipLastRestBeforeRestBetweenSets, skipLastRestInterval);
        // The working intervals are saved with the rest of the state, so a recreated screen
        // restores unsaved edits.
        state.putParcelableArrayList(KEY_INTERVALS, intervals);
        state.putSerializable(KEY_SET_DESCRIPTIONS, setDescriptions);
        state.putSerializable(KEY_SET_URLS, setUrls);
        outState.putBundle(getClass().getSimpleName(), state);
    }

    @Override
    public void onDestroyView() {
        // Dismissed while the snackbar's container still exists.
        dismissUndoSnackbar();
        super.onDestroyView();
        if (itemTouchHelper != null) {
            // The helper is detached so it no longer holds the old RecyclerView.
            itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = null;
        }
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        // Nulling the adapter makes later dialog callbacks return early through their adapter
        // checks.
        adapter = null;
        layoutManager = null;
        toolbar = null;
        toolbarWithWorkoutInfo = null;
        toolbarWorkoutInfo = null;
    }

    /**
     * Logs and reports a missing workout, tagged with the calling method's code; the toast is
     * optional.
     */
    private void logNullTabata(boolean showToast, String method) {
        String message = "tabata == null in method " + method;
        Logger.d(message);
        Analytics.logException("1917", new Exception(message));
        if (showToast) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

    /**
     * Reported as an exception so repeated fast taps show up in reports; a rare one is harmless.
     */
    private void logFastDoubleClick(String method) {
        String message = "not an error if happens rarely, fast double click in method " + method;
        Logger.d(message);
        Analytics.logException("1919", new Exception(message));
    }
}
