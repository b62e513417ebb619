/*
 * Edits a workout that is built as a sequence of other stored workouts. The user can reorder,
 * duplicate, remove and add entries, change the title, color and sets options, preview the
 * resulting intervals, and then save back to TabataStorage or discard. onCreate loads the stored
 * tabata, or the values restored from savedState, into working fields. onCreateView binds the
 * views and sets up the toolbar, action bar and list. Dialogs, card menus and the workout picker
 * report back through public methods and onActivityResult, and each change refreshes the toolbar
 * summary through updateTitle. The stored workout is only changed when saveSequence calls
 * applySequenceToTabata. updateSetInfo is the exception: with a non-negative id it writes set info
 * for one listed workout straight to storage.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomizeIntervalsAdapter;
import com.lordaria.tabatatimer.ui.adapter.EditSequenceAdapter;
import com.lordaria.tabatatimer.ui.adapter.TabatasListAdapter;
import com.lordaria.tabatatimer.ui.dialog.CustomIntervalsCyclesDialog;
import com.lordaria.tabatatimer.ui.dialog.DiscardChangesDialog;
import com.lordaria.tabatatimer.ui.dialog.SetsCountDialog;
import com.lordaria.tabatatimer.ui.dialog.ShowListOfIntervalsDialog;
import com.lordaria.tabatatimer.ui.dialog.TitleDialog;
import com.lordaria.tabatatimer.ui.dialog.WorkoutTooLongDialog;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerContract;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerDialog;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.core.decoration.SpacingItemDecoration;
import com.lordaria.tabatatimer.util.touch.ItemTouchCallback;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the card-action listener for EditSequenceAdapter, as the activity's back-press handler
 * and as the color picker's listener. All of its state lives in the fields below, which survive
 * view rebuilds through savedState.
 */
public class EditSequenceFragment extends Fragment implements TabatasListAdapter.OnItemActionListener,
    BackPressHandler, ColorPickerContract.ColorPickedListener {
    /**
     * Keys of the savedState bundle that saveState writes and that onCreate and setupContent read
     * back. Each key must stay distinct within that one bundle, or one saved value would overwrite
     * another.
     */
    private static final String KEY_SCROLL_POSITION = "1";
    private static final String KEY_TITLE = "9";
    private static final String KEY_SETS_COUNT = "2";
    private static final String KEY_DO_NOT_REPEAT = "3";
    /**
     * Key under which saveState stores skipLastRestInterval and from which onCreate restores it.
     */
    private static final String workoutSkipLastRestBeforeRestBetweenSets = "4";
    private static final String KEY_SKIP_BETWEEN_WORKOUTS = "5";
    private static final String KEY_REST_BETWEEN_WORKOUTS_TIME = "6";
    private static final String KEY_REST_BETWEEN_WORKOUTS_REPS_MODE = "7";
    private static final String KEY_REST_BETWEEN_WORKOUTS_REPS = "8";
    private static final String KEY_COLOR_ID = "10";
    private static final String KEY_SEQUENCE_IDS = "11";
    private static final String KEY_SET_DESCRIPTIONS = "12";
    private static final String KEY_SET_URLS = "13";
    /**
     * Lowest allowed sets count. Both onCreate and updateTitle raise any smaller
     * intervalsSetsCount to this value and log the case.
     */
    private static final int minSetsCount =
        ResourceUtils.getInteger(R.integer.tabatas_count_min_value);
    /**
     * Duration shared by the toolbar, status bar and FAB color transitions that applyColorAnimated
     * starts.
     */
    private static final int editTabataAnimationDuration =
        ResourceUtils.getInteger(R.integer.argb_edit_tabata_animation_duration);
    private static final int tooltipsDelayMillis =
        ResourceUtils.getInteger(R.integer.show_tooltips_delay_in_millis);
    /**
     * Limits used by hasTooLongWorkout and handleBackPress. Total time is checked against the time
     * limit and the adapter's last interval index against the interval count. The image
     * text-length limit is only tested once that index passes the lower images count.
     */
    private static final int maxWorkoutTotalTime =
        ResourceUtils.getInteger(R.integer.max_workout_total_time);
    private static final int maxWorkoutIntervalsCount =
        ResourceUtils.getInteger(R.integer.max_workout_intervals_count);
    private static final int maxWorkoutIntervalsCountWithImages =
        ResourceUtils.getInteger(R.integer.max_workout_intervals_count_with_images);
    private static final int maxIntervalsImagesAndDescriptionsLength =
        ResourceUtils.getInteger(R.integer.max_intervals_images_and_descriptions_length);
    /**
     * First visible position beyond which the scroll-to-top FAB appears. It is tripled on tablets,
     * so a resource value of 5 would give 15 there.
     */
    private static final int scrollToTopThreshold =
        ResourceUtils.getInteger(R.integer.tabata_index_to_show_scroll_to_top) *
            (ResourceUtils.isTablet() ? 3 : 1);
    private static final int fastAnimationDuration =
        ResourceUtils.getInteger(R.integer.argb_fast_animation_duration);
    /**
     * Hide duration for the list hint, a twentieth of the show duration, using integer division.
     * For example, 400 ms gives 20 ms, so the hint fades in slowly but disappears almost at once.
     */
    private static final int shortAnimationDuration = fastAnimationDuration / 20;
    /**
     * Line limit that adjustListHint applies before it switches to the short hint text or hides
     * the hint.
     */
    private static final int listHintMaxLines =
        ResourceUtils.getInteger(R.integer.list_hint_text_max_lines);
    /**
     * How many times the add-to-sequence toast may be shown. The running count is kept in
     * AppPreferences, so the limit holds across screens and launches.
     */
    private static final int maxAddToSequenceMessageCount =
        ResourceUtils.getInteger(R.integer.max_add_to_sequence_message_shown_count);
    // Injected:
    @BindView(R.id.recyclerView) RecyclerView recyclerView;
    /**
     * These views are bound by ButterKnife in onCreateView and released in onDestroyView, which is
     * why most helpers check them for null before use.
     */
    @BindView(R.id.fabAdd) FloatingActionButton fab;
    @BindView(R.id.fabScrollToTop) FloatingActionButton fabScrollToTop;
    @BindView(R.id.listHint) TextView listHint;
    @BindView(R.id.snackbarContainer) CoordinatorLayout snackbarContainer;
    // Fields:
    private String title = "";
    /**
     * Working copies of the sequence settings. They are filled in onCreate from the stored tabata
     * or savedState, changed by the sets-count, title and color dialogs, and copied into tabata
     * only by applySequenceToTabata.
     */
    private int intervalsSetsCount;
    private boolean doNotRepeatFirstPrepareAndLastCoolDown;
    private boolean skipLastRestInterval;
    private boolean skipPrepareAndCoolDownBetweenWorkouts;
    private int restBetweenWorkoutsTime;
    private boolean restBetweenWorkoutsRepsMode;
    private int restBetweenWorkoutsReps;
    private int colorId;
    /**
     * Pending per-set descriptions and image urls, keyed by set number. Null means none, and empty
     * maps passed to updateSetInfo are turned into null as well.
     */
    private HashMap<Integer, String> setDescriptions;
    private HashMap<Integer, String> setUrls;
    /**
     * The open card menu, item dialog and color picker are kept so that onStop can dismiss them or
     * detach the picker's listener.
     */
    private PopupMenuWrapper cardPopupMenu;
    private AlertDialog intervalsDialog;
    private ColorPickerDialog colorPickerDialog;
    /**
     * Running animators. They are ended before new ones start and again in onStop, so two
     * animations never drive the same view at once.
     */
    private ObjectAnimator backgroundColorAnimator;
    private ValueAnimator statusBarColorAnimator;
    private ValueAnimator fabColorAnimator;
    private ObjectAnimator listHintAlphaAnimator;
    /**
     * True while a show or hide alpha animation of the list hint is running. They are set in
     * onAnimationStart, cleared in onAnimationEnd and read by animateListHint and adjustListHint.
     */
    private boolean listHintShowing;
    private boolean listHintHiding;
    /**
     * Assigned only once, in scheduleTooltips, and never reset. While it is non-null, tooltips
     * count as scheduled for cancelTooltips and hasTooltipsVisible, and no new post is made.
     */
    private Runnable tooltipsRunnable;
    private com.tooltip.Tooltip tooltipTitle;
    private com.tooltip.Tooltip tooltipSetsCount;
    private com.tooltip.Tooltip tooltipShowList;
    /**
     * Holds hasTooltipsVisible's previous result.
     */
    private boolean tooltipsVisible;
    /**
     * Timestamps of the last menu and card clicks, including ignored ones, used by the 500 ms
     * double-click guards.
     */
    private long lastMenuClickTime;
    private long lastCardClickTime;
    private Unbinder unbinder;
    /**
     * Bundle of in-progress edits, read by onCreate and setupContent. saveState rebuilds it, and
     * onSaveInstanceState nests it in the outgoing state under the class's simple name.
     */
    private Bundle savedState;
    /**
     * Reusable output array for StaggeredGridLayoutManager.findFirstVisibleItemPositions, sized to
     * the column count. It stays null for a single-column list.
     */
    private int[] lastSpanPositions;
    /**
     * The stored workout being edited. Its fields change only when saving through
     * applySequenceToTabata.
     */
    private Tabata tabata;
    private EditSequenceAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ItemTouchHelper itemTouchHelper;
    private Snackbar snackbar;
    /**
     * Guards undoRemove against a second tap on the same snackbar action. showUndoSnackbar resets
     * it for each new snackbar.
     */
    private boolean undoPressed;
    private ActionBar actionBar;
    private Toolbar toolbar;
    /**
     * Optional toolbar container and info line from the activity layout. When they exist, the
     * summary goes into the info line and colors go onto the container instead of the action bar.
     */
    private View toolbarWithWorkoutInfo;
    private TextView toolbarWorkoutInfo;
    // Calculated fields:
    private final boolean hideListHint = AppPreferences.isDisableHints();
    private boolean skipLastRestBeforeRestBetweenSets = AppPreferences.isSkipLastRestBeforeRestBetweenSets();
    private boolean lastRestEnabled = AppPreferences.isSkipLastSetRest();
    private boolean legacyRestBetweenSets = AppPreferences.isLegacyRestBetweenSets();

    /**
     * Stores the id of the workout to edit in the arguments, where getTabataId reads it back.
     */
    public static EditSequenceFragment newInstance(long id) {
        final EditSequenceFragment fragment = new EditSequenceFragment();
        final Bundle args = new Bundle(1);
        args.putLong("arg_edit_tabata_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks up the nested bundle that onSaveInstanceState stored under the same key.
        if (savedInstanceState != null) {
            savedState = savedInstanceState.getBundle(getClass().getSimpleName());
        }
        setHasOptionsMenu(true);

        if (getTabataId() >= 0) {
            // If the import-update flag is set, it is cleared first. Then, when the workout can no
            // longer be found in storage, the host activity is closed instead of opening an editor
            // for a missing workout. onResume repeats the same check.
            if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
                AppPreferences.setImportUpdateWorkoutEditScreen(false);

                if (TabataStorage.findById(getTabataId()) == null) {
                    try {
                        requireActivity().finish();
                        return;
                    } catch (Throwable e) {
                        Analytics.logExceptionWithResId("1330", e,
                            R.string.message_unknown_error);
                    }
                }
            }

            tabata = TabataStorage.getById(getTabataId());
        } else {
            logInvalidTabataId("1");
        }
        // Without a tabata, every working field keeps its default and setupContent later returns
        // early, so no list is shown.
        if (tabata == null) {
            logNullTabata(true, "11");
            return;
        }

        // Per-tabata interval-building flags, passed to WorkoutManager.buildIntervals in previews
        // and in the images length check.
        skipLastRestBeforeRestBetweenSets = AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata);
        lastRestEnabled = AppPreferences.isSkipLastSetRest(tabata);
        legacyRestBetweenSets = AppPreferences.isLegacyRestBetweenSetsFor(tabata);

        // Each value comes from savedState when it exists, otherwise from the stored tabata. The
        // resource defaults only apply when savedState exists but lacks a key.
        title = savedState == null ? tabata.title : savedState.getString(KEY_TITLE, "");
        intervalsSetsCount = savedState == null ? tabata.intervalsSetsCount : savedState
            .getInt(KEY_SETS_COUNT, ResourceUtils.getInteger(R.integer.tabatas_count_default_value));
        if (intervalsSetsCount < minSetsCount) {
            logShouldNeverHappen("12");
            intervalsSetsCount = minSetsCount;
        }
        doNotRepeatFirstPrepareAndLastCoolDown =
            savedState == null ? tabata.doNotRepeatFirstPrepareAndLastCoolDown
                : savedState.getBoolean(KEY_DO_NOT_REPEAT,
                    ResourceUtils.getBoolean(R.bool.do_not_repeat_first_prepare_and_last_cool_down_default_value));
        // A missing key falls back to the opposite of lastRestEnabled.
        skipLastRestInterval = savedState == null ? tabata.skipLastRestInterval
            : savedState.getBoolean(workoutSkipLastRestBeforeRestBetweenSets, !lastRestEnabled);
        skipPrepareAndCoolDownBetweenWorkouts =
            savedState == null ? tabata.skipPrepareAndCoolDownBetweenWorkouts
                : savedState.getBoolean(KEY_SKIP_BETWEEN_WORKOUTS,
                    ResourceUtils.getBoolean(R.bool.skip_prepare_and_cool_down_between_workouts_default_value));
        restBetweenWorkoutsTime = savedState == null ? tabata.restBetweenWorkoutsTime
            : savedState.getInt(KEY_REST_BETWEEN_WORKOUTS_TIME,
                ResourceUtils.getInteger(R.integer.rest_between_workouts_default_value));
        restBetweenWorkoutsRepsMode = savedState == null ? tabata.restBetweenWorkoutsRepsMode
            : savedState.getBoolean(KEY_REST_BETWEEN_WORKOUTS_REPS_MODE, ResourceUtils
                .getBoolean(R.bool.rest_between_workouts_reps_mode_default_value));
        restBetweenWorkoutsReps = savedState == null ? tabata.restBetweenWorkoutsReps
            : savedState.getInt(KEY_REST_BETWEEN_WORKOUTS_REPS,
                ResourceUtils.getInteger(R.integer.rest_between_workouts_reps_count_default_value));
        // A missing color key falls back to index 0.
        colorId = savedState == null ? tabata.colorId : savedState.getInt(KEY_COLOR_ID, 0);
    }

    private long getTabataId() {
        // Returns -1 when there are no arguments or no id. Callers treat any negative id as
        // invalid.
        return getArguments() != null ? getArguments().getLong("arg_edit_tabata_id", -1) : -1;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        // Order matters: views must be bound before the toolbar and list setup touch them.
        // setupContent reads savedState, which on a rebuilt view holds the edits written by
        // onDestroyView.
        final View view = inflater.inflate(R.layout.fragment_edit_sequence, container, false);
        unbinder = ButterKnife.bind(this, view);

        initToolbar();
        setupActionBar();
        setupContent(savedState);
        return view;
    }

    private void initToolbar() {
        // Views are looked up in the activity, not in this fragment's view. With the info
        // container present, the action bar gets a fixed title, the info line is made visible for
        // the summary, and the filters row is hidden.
        if (getActivity() != null) {
            actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);

            toolbarWithWorkoutInfo = getActivity().findViewById(R.id.toolbarWithWorkoutInfo);
            if (toolbarWithWorkoutInfo != null) {
                toolbarWorkoutInfo = (TextView)getActivity().findViewById(R.id.toolbarWorkoutInfo);
                if (toolbarWorkoutInfo != null) {
                    if (toolbarWorkoutInfo.getVisibility() != View.VISIBLE) {
                        toolbarWorkoutInfo.setVisibility(View.VISIBLE);
                    }

                    if (actionBar != null) {
                        actionBar.setTitle(R.string.title_edit_sequence);
                    }
                }

                final View toolbarFilters = getActivity().findViewById(R.id.toolbarFilters);
                if (toolbarFilters != null && toolbarFilters.getVisibility() != View.GONE) {
                    toolbarFilters.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setupActionBar() {
        // Retries through initToolbar once before giving up. Both the retry and any final failure
        // are logged.
        if (actionBar == null) {
            initToolbar();
            logNullActionBar(false, "1");

            if (actionBar == null) {
                logNullActionBar(false, "2");
                return;
            }
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setupContent(Bundle savedInstanceState) {
        if (tabata == null) {
            logNullTabata(true, "1");
            return;
        }

        recyclerView.setHasFixedSize(true);

        // Saved ids take priority over the stored ones, so reorders, removals and additions
        // survive recreation. The stored list is only used when the tabata reports having a
        // sequence.
        ArrayList<Long> sequenceIds = null;
        if (savedInstanceState != null &&
            savedInstanceState.getSerializable(KEY_SEQUENCE_IDS) != null) {
            sequenceIds = (ArrayList<Long>)savedInstanceState.getSerializable(KEY_SEQUENCE_IDS);
        } else {
            if (tabata.sequenceIds != null && tabata.hasSequence()) {
                sequenceIds = TabataIntervals.copyLongList(tabata.sequenceIds);
            }
        }
        // Falls back to an empty list so the adapter can still be built when no ids are found.
        if (sequenceIds == null) {
            logSequenceIdsNull(true, "1");
            logShouldNeverHappen("1");
            sequenceIds = new ArrayList<>();
        }

        // On a fresh start, set info is taken from the tabata only when it actually has some. On
        // restore, whatever was saved is used, null included.
        if (savedInstanceState == null) {
            setDescriptions = tabata.setDescriptions == null || !tabata.hasSetDescriptions()
                ? null : TabataIntervals.copyIntMap(tabata.setDescriptions);
        } else {
            setDescriptions =
                (HashMap<Integer, String>)savedInstanceState.getSerializable(KEY_SET_DESCRIPTIONS);
        }
        if (savedInstanceState == null) {
            setUrls = tabata.setUrls == null || !tabata.hasSetImages() ? null
                : TabataIntervals.copyIntMapSafe(tabata.setUrls);
        } else {
            setUrls = (HashMap<Integer, String>)savedInstanceState.getSerializable(KEY_SET_URLS);
        }
        // From here on the adapter holds the working id list. adapter.getIds() is what later gets
        // compared, previewed, saved and written to savedState.
        adapter = new EditSequenceAdapter(tabata, this, sequenceIds);
        recyclerView.setAdapter(adapter);

        // A column count of 1 gives a plain vertical list. Any larger count gives a staggered grid
        // plus the reusable span array used by getFirstVisiblePosition.
        final int columnCount = ResourceUtils.getInteger(getContext(), R.integer.tabatas_grid_column_count);
        if (columnCount == 1) {
            layoutManager = new LinearLayoutManager(getContext());
        } else {
            layoutManager = new StaggeredGridLayoutManager(columnCount,
                StaggeredGridLayoutManager.VERTICAL);
            lastSpanPositions = new int[columnCount];
        }
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new SpacingItemDecoration(ResourceUtils
            .getDimensionPixelSize(getContext(), R.dimen.fragment_tatabas_list_card_margin)));

        final ItemTouchCallback callback = new ItemTouchCallback(adapter);
        // The callback is given up and down directions so cards can be dragged within the list.
        callback.setDirections(ItemTouchHelper.UP | ItemTouchHelper.DOWN);
        // The helper field outlives the view, so a helper still attached to the previous
        // RecyclerView is detached before the new one is attached.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The restored scroll position is applied through a post rather than directly. Position 0
        // needs no scroll.
        int position = 0;
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(KEY_SCROLL_POSITION, 0);
        }
        if (position > 0) {
            scrollToPositionDelayed(position);
        }

        // Summary and colors are applied at once here. Animated color changes only happen later,
        // after a color is picked.
        updateTitle();

        final int bgColor = ColorHelper.getBgColor(colorId);
        final int statusBarColor = ColorHelper.getStatusBarColor(colorId);
        setToolbarColor(bgColor);
        setStatusBarColor(statusBarColor);
        setFabColors(bgColor);

        initFabs();

        // Every scroll re-evaluates both the list-hint visibility and the scroll-to-top button.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView view, int dx, int dy) {
                updateListHintVisibility();
                updateScrollToTopButton();
            }
        });
        showListHint();
        scheduleTooltips();
    }

    private void scrollToPositionDelayed(final int position) {
        // Negative positions are logged and ignored.
        if (position >= 0) {
            AppUtils.post(() -> scrollToPositionNow(position));
        } else {
            logNegativePosition(position, false, "1");
        }
    }

    private void scrollToPositionNow(int position) {
        scrollToPosition(position);
    }

    private void scrollToPosition(int position) {
        // An offset of 0 puts the item at the top edge. Failures are reported rather than thrown,
        // and a missing RecyclerView is skipped silently.
        if (position >= 0) {
            try {
                if (recyclerView != null) {
                    if (layoutManager != null) {
                        if (layoutManager instanceof LinearLayoutManager) {
                            ((LinearLayoutManager)layoutManager).scrollToPositionWithOffset(position, 0);
                        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                            ((StaggeredGridLayoutManager)layoutManager).scrollToPositionWithOffset(position, 0);
                        } else {
                            Logger.log("Unknown type for layout manager");
                            logShouldNeverHappen("2");
                        }
                    } else {
                        logShouldNeverHappen("3");
                    }
                }
            } catch (Throwable e) {
                Analytics.logException("766", e);
            }
        } else {
            logNegativePosition(position, false, "2");
        }
    }

    private void updateTitle() {
        // Without an adapter there is no summary to build, so the method returns early.
        if (adapter == null) {
            logNullAdapter(false, "1");
            return;
        }
        // The sets count is clamped here too, because onSetsCountChanged stores the dialog's value
        // without checking it.
        if (intervalsSetsCount < minSetsCount) {
            logShouldNeverHappen("13");
            intervalsSetsCount = minSetsCount;
        }
        // The list hint is re-checked because the item count may just have changed.
        updateListHintVisibility();

        if (actionBar == null) {
            initToolbar();
            logNullActionBar(false, "3");

            if (actionBar == null) {
                logNullActionBar(false, "4");
                return;
            }
        }

        // The adapter builds the summary text from the title and all sequence settings. It goes
        // into the info line when one exists, otherwise into the action bar title.
        final String summary = adapter.buildSummary(title, intervalsSetsCount,
            doNotRepeatFirstPrepareAndLastCoolDown, skipLastRestInterval,
            skipPrepareAndCoolDownBetweenWorkouts, restBetweenWorkoutsTime,
            restBetweenWorkoutsRepsMode, restBetweenWorkoutsReps);
        if (toolbarWorkoutInfo != null) {
            toolbarWorkoutInfo.setText(summary);
        } else {
            actionBar.setTitle(summary);
        }
    }

    private void setToolbarColor(int color) {
        if (actionBar == null) {
            initToolbar();
            logNullActionBar(false, "7");

            if (actionBar == null) {
                logNullActionBar(false, "8");
                return;
            }
        }

        // With the container present, the container takes the color and the toolbar's own
        // background is removed. That leaves the container's ColorDrawable as the one
        // applyColorAnimated later reads and animates.
        if (toolbarWithWorkoutInfo != null) {
            toolbarWithWorkoutInfo.setBackground(new ColorDrawable(color));
            if (toolbar != null && toolbar.getBackground() != null) {
                toolbar.setBackground(null);
            }
        } else {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    private void setStatusBarColor(int color) {
        // The navigation bar is given the same color as the status bar.
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setStatusBarColor(color);
            getActivity().getWindow().setNavigationBarColor(color);
        }
    }

    private void setFabColors(int color) {
        // Both FABs take the same normal and pressed color. Any failure from the FAB library is
        // reported instead of thrown.
        try {
            if (fab != null) {
                fab.setColorNormal(color);
                fab.setColorPressed(color);
                fab.setColorRipple(fab.getColorRipple());
            }
            if (fabScrollToTop != null) {
                fabScrollToTop.setColorNormal(color);
                fabScrollToTop.setColorPressed(color);
                fabScrollToTop.setColorRipple(fabScrollToTop.getColorRipple());
            }
        } catch (Throwable e) {
            Analytics.logException("572", e);
        }
    }

    private void initFabs() {
        // Clicks go to method references, and long-press tooltips describe each FAB.
        fab.setOnClickListener(this::onAddToSequenceClick);
        TooltipCompat.setTooltipText(fab, ResourceUtils
            .getString(R.string.tooltip_compat_add_to_sequence));

        fabScrollToTop.setOnClickListener(this::onScrollToTopClick);
        TooltipCompat.setTooltipText(fabScrollToTop, ResourceUtils
            .getString(R.string.tooltip_compat_scroll_to_top));
    }

    private void onAddToSequenceClick(View v) {
        // With a limit of 3, for example, the toast appears on the first three clicks (stored
        // counts 0, 1 and 2). After that the count reaches 3 and later clicks skip it.
        final int messageShownCount = AppPreferences.getAddToSequenceMessageShownCount();
        if (messageShownCount < maxAddToSequenceMessageCount) {
            ToastUtils.showToast(R.string.add_to_sequence_title_msg);
            AppPreferences.setAddToSequenceMessageShownCount(null, messageShownCount + 1);
        }

        Analytics.logItemView("c_add_to_sequence_button");
        // An open undo snackbar is dismissed before the picker opens. The picked ids come back
        // through onActivityResult under request code 42.
        dismissSnackbar();
        TabatasListActivity.startForSequenceRequest(this, 42, true, false);
    }

    private void onScrollToTopClick(View v) {
        // Jumps to the first card and hides the button right away, without waiting for the scroll
        // listener.
        if (recyclerView != null) {
            scrollToPosition(0);
            if (fabScrollToTop != null) {
                fabScrollToTop.hide(true);
            }
        }
    }

    private void updateListHintVisibility() {
        // Does nothing when hints are disabled, the hint is gone or not yet laid out (height 0),
        // or the list or adapter is missing.
        if (hideListHint || listHint == null || listHint.getVisibility() == View.GONE ||
            listHint.getHeight() <= 0 || recyclerView == null || adapter == null) {
            return;
        }

        // The hint is shown only when a non-empty list cannot scroll further down, that is, at its
        // end. An empty list or more content below hides it.
        if (adapter.getItemCount() == 0) {
            animateListHint(false);
        } else {
            if (recyclerView.canScrollVertically(1)) { // 1 - down
                animateListHint(false);
            } else {
                animateListHint(true);
            }
        }
    }

    private void showListHint() {
        if (listHint == null) return;

        // With hints disabled the view is removed from layout entirely, and
        // updateListHintVisibility then skips it on every scroll.
        if (hideListHint) {
            listHint.setVisibility(View.GONE);
        } else {
            listHint.setVisibility(View.VISIBLE);
            listHint.setText(R.string.sequences_list_hint);
            // The line count needs a laid-out TextView, so adjustListHint runs only after layout.
            AppUtils.runAfterLayout(listHint, true, this::adjustListHint);
        }
    }

    private void adjustListHint() {
        if (listHint != null) {
            // If the hint has too many lines, the short text is tried. If that still has too many,
            // the hint is hidden for good. For example, with a limit of 2, a four-line hint
            // switches to the short text, and a three-line short text is then hidden.
            if (listHint.getLayout() != null &&
                listHint.getLayout().getLineCount() > listHintMaxLines) {
                listHint.setText(R.string.sequences_list_hint_short);

                if (listHint.getLayout() != null &&
                    listHint.getLayout().getLineCount() > listHintMaxLines) {
                    listHint.setVisibility(View.GONE);
                }
            }

            // Sets the starting alpha without animation to match the list state. It leaves the
            // alpha alone when an animation is already heading the same way.
            if (listHint.getVisibility() != View.GONE) {
                if (adapter != null && adapter.getItemCount() == 0) {
                    if (!listHintHiding) {
                        listHint.setAlpha(0);
                    }
                } else {
                    if (recyclerView != null && !recyclerView.canScrollVertically(1) && !listHintShowing) {
                        listHint.setAlpha(1);
                    }
                }
            }
        }
    }

    private void animateListHint(final boolean show) {
        if (listHint == null) return;

        try {
            // The alpha is read before any running animation is ended, because ending it jumps the
            // view to that animation's final value. The new animation starts from the value
            // captured here.
            float alpha = listHint.getAlpha();

            // These checks can prevent redundant animations
            if (show && (listHintShowing || Float.compare(alpha, 1) == 0)
                || (!show && (listHintHiding || Float.compare(alpha, 0) == 0))) {
                return;
            }

            endListHintAnimator();

            listHintAlphaAnimator = ObjectAnimator.ofFloat(listHint, "alpha",
                alpha, show ? 1 : 0);

            if (listHintAlphaAnimator != null) {
                // The flags describe the direction now running. animateListHint and adjustListHint
                // read them to avoid fighting a running animation.
                listHintAlphaAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationStart(Animator animation) {
                        listHintShowing = show;
                        listHintHiding = !show;
                    }

                    // Forces the exact final alpha and clears both flags, including when the
                    // animation is ended early by endListHintAnimator.
                    @Override public void onAnimationEnd(Animator animation) {
                        if (listHint != null) {
                            try {
                                listHint.setAlpha(show ? 1 : 0);
                            } catch (Throwable e) {
                                Analytics.logException("770", e);
                            }
                        }
                        listHintShowing = false;
                        listHintHiding = false;
                    }
                });

                // Showing uses the fast duration and hiding uses the much shorter one.
                listHintAlphaAnimator.setDuration(show ? fastAnimationDuration : shortAnimationDuration);
                listHintAlphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                listHintAlphaAnimator.start();
            }
        } catch (Throwable e) {
            Analytics.logException("769", e);
        }
    }

    private void updateScrollToTopButton() {
        if (fabScrollToTop != null) {
            // Hides below the threshold and shows above it, while exactly at the threshold nothing
            // changes. With a threshold of 5, position 3 hides the button, 7 shows it, and 5 keeps
            // its current state.
            if (!fabScrollToTop.isHidden() && getFirstVisiblePosition() < scrollToTopThreshold) {
                fabScrollToTop.hide(true);
            } else if (fabScrollToTop.isHidden() && getFirstVisiblePosition() > scrollToTopThreshold) {
                fabScrollToTop.show(true);
            }
        }
    }

    private void scheduleTooltips() {
        // Only one tip at a time
        if ((AppPreferences.isTooltipTitle() ||
            (!AppPreferences.isSetsCountButtonPressed() && AppPreferences.isTooltipSetsCountSequenceScreen()) ||
            (!AppPreferences.isShowListOfIntervalsButtonPressed() &&
                AppPreferences.isTooltipShowListOfIntervalsSequenceScreen())) &&
            tooltipsRunnable == null) {

            tooltipsRunnable = this::showTooltip;

            AppUtils.postDelayed(tooltipsRunnable, tooltipsDelayMillis);
        }
    }

    private void showTooltip() {
        // Tips are tried in order: title first, then sets count, then the intervals list. At most
        // one is shown per call.
        if (getActivity() != null && recyclerView != null) {
            if (AppPreferences.isTooltipTitle()) {
                try {
                    final View title = getActivity().findViewById(R.id.menu_title);
                    // A tip is built only over a fully visible menu anchor. Its preference is
                    // cleared after showing, or when building throws, so a failing tip is not
                    // retried. If the anchor is not fully visible, the preference stays set.
                    if (title != null && App.isFullyVisible(title)) {
                        tooltipTitle = new com.tooltip.Tooltip.Builder(title)
                            .setCancelable(true).setDismissOnClick(true)
                            .setBackgroundColor(ColorHelper.getStatusBarColor(colorId))
                            .setCornerRadius(R.dimen.default_tooltip_radius)
                            .setGravity(Gravity.BOTTOM)
                            .setText(R.string.tooltip_title)
                            .setTextSize(R.dimen.text_subhead_regular)
                            .setTextColor(Color.WHITE)
                            .show();
                        AppPreferences.setTooltipTitle(null, false);
                    }
                } catch (Throwable e) {
                    AppPreferences.setTooltipTitle(null, false);
                    Analytics.logException("754", e);
                }
            } else if (!AppPreferences.isSetsCountButtonPressed() &&
                AppPreferences.isTooltipSetsCountSequenceScreen()) {

                try {
                    final View sets = getActivity().findViewById(R.id.menu_intervals_sets_count);
                    if (sets != null && App.isFullyVisible(sets)) {
                        tooltipSetsCount = new com.tooltip.Tooltip.Builder(sets)
                            .setCancelable(true).setDismissOnClick(true)
                            .setBackgroundColor(ColorHelper.getStatusBarColor(colorId))
                            .setCornerRadius(R.dimen.default_tooltip_radius)
                            .setGravity(Gravity.BOTTOM)
                            .setText(R.string.tooltip_sets_count)
                            .setTextSize(R.dimen.text_subhead_regular)
                            .setTextColor(Color.WHITE)
                            .show();
                        AppPreferences.setTooltipSetsCountSequenceScreen(null, false);
                    }
                } catch (Throwable e) {
                    AppPreferences.setTooltipSetsCountSequenceScreen(null, false);
                    Analytics.logException("755", e);
                }
            } else if (!AppPreferences.isShowListOfIntervalsButtonPressed() &&
                AppPreferences.isTooltipShowListOfIntervalsSequenceScreen()) {

                try {
                    final View list = getActivity().findViewById(R.id.menu_show_list_of_intervals);
                    if (list != null && App.isFullyVisible(list)) {
                        tooltipShowList = new com.tooltip.Tooltip.Builder(list)
                            .setCancelable(true).setDismissOnClick(true)
                            .setBackgroundColor(ColorHelper.getStatusBarColor(colorId))
                            .setCornerRadius(R.dimen.default_tooltip_radius)
                            .setGravity(Gravity.BOTTOM)
                            .setText(R.string.tooltip_show_list_of_intervals)
                            .setTextSize(R.dimen.text_subhead_regular)
                            .setTextColor(Color.WHITE)
                            .show();
                        AppPreferences.setTooltipShowListOfIntervalsSequenceScreen(null, false);
                    }
                } catch (Throwable e) {
                    AppPreferences.setTooltipShowListOfIntervalsSequenceScreen(null, false);
                    Analytics.logException("1084", e);
                }
            }
        }
    }

    private void cancelTooltips() {
        // Acts only if tooltips were scheduled. It removes any pending post and dismisses
        // whichever tips are still showing.
        if (tooltipsRunnable != null) {
            AppUtils.removeCallbacks(tooltipsRunnable);
            if (tooltipTitle != null && tooltipTitle.isShowing()) {
                tooltipTitle.dismiss();
            }
            if (tooltipSetsCount != null && tooltipSetsCount.isShowing()) {
                tooltipSetsCount.dismiss();
            }
            if (tooltipShowList != null && tooltipShowList.isShowing()) {
                tooltipShowList.dismiss();
            }
        }
    }

    // Reports visible tooltips only once; the next call resets the flag
    private boolean hasTooltipsVisible() {
        boolean visible = false;
        // Trace: with a tip showing, the first call returns true and stores true. A second call
        // sees the stored true, returns false and stores false. handleBackPress uses the true
        // result to spend one back press on cancelling tips.
        if (!tooltipsVisible && tooltipsRunnable != null) {
            if ((tooltipTitle != null && tooltipTitle.isShowing()) ||
                (tooltipSetsCount != null && tooltipSetsCount.isShowing()) ||
                (tooltipShowList != null && tooltipShowList.isShowing())) {
                visible = true;
            }
        }
        tooltipsVisible = visible;
        return visible;
    }

    /**
     * EditSequenceAdapter is not expected to raise these events on this screen, so they are only
     * logged.
     */
    @Override public void onItemClicked(int position) {
        logShouldNeverHappen("14");
    }

    @Override public void onStartClicked(int position) {
        logShouldNeverHappen("18");
    }

    @Override public void onOverflowClicked(final int position, View v) {
        try {
            // Trace of the 500 ms guard: clicks at 0, 300 and 700 ms. The click at 0 is accepted.
            // The one at 300 is ignored and still updates the stamp, so the one at 700 is ignored
            // too, since 300 is later than 700 − 500.
            final long now = System.currentTimeMillis();
            if (lastCardClickTime > now - 500) {
                lastCardClickTime = now;
                logFastDoubleClick("2");
                return;
            }
            lastCardClickTime = now;

            // The popup uses the app text-color theme and is anchored to the card's overflow view.
            cardPopupMenu = new PopupMenuWrapper(new ContextThemeWrapper(v.getContext(),
                R.style.AppThemeWithAppTextColor), v, Gravity.END);
            cardPopupMenu.getMenuInflater().inflate(R.menu.menu_card_sequence, cardPopupMenu.getMenu());

            cardPopupMenu.setOnMenuItemClickListener(item -> onCardMenuItemSelected(position, item));

            cardPopupMenu.show();
        } catch (Throwable e) {
            Analytics.logException("591", e);
            // If the popup menu fails, the same four actions are offered as a list dialog.
            showItemDialog(position); // fall back to a list dialog
        }
    }

    private boolean onCardMenuItemSelected(int position, MenuItem item) {
        // The menu is dismissed before the action runs, so actions that open fragments or dialogs
        // do not leave it behind.
        dismissCardMenu();

        switch (item.getItemId()) {
            case R.id.menu_copy:
                duplicateItem(position);
                return true;
            case R.id.menu_delete:
                removeItem(position);
                return true;
            case R.id.menu_edit:
                editSequenceItem(position);
                return true;
            case R.id.menu_show_list_of_intervals:
                previewItem(position);
                return true;
            default:
                logShouldNeverHappen("9");
                return false;
        }
    }

    private void showItemDialog(int position) {
        // Offers the same four actions as the card menu, titled with the listed workout's stored
        // title when it can be found.
        try {
            final ArrayList<String> list = new ArrayList<>();
            list.add(ResourceUtils.getString(R.string.action_show_list_of_intervals));
            list.add(ResourceUtils.getString(R.string.tabata_duplicate_in_sequence));
            list.add(ResourceUtils.getString(R.string.tabata_delete_from_sequence));
            list.add(ResourceUtils.getString(R.string.tabata_edit));

            final String[] items = list.toArray(new String[0]);

            String title = null;
            if (adapter != null) {
                final Tabata tabata = TabataStorage
                    .getById(adapter.getIds().get(position));
                if (tabata != null) {
                    title = tabata.title;
                }
            }

            // The dialog is kept in a field so that onStop can dismiss it.
            intervalsDialog = new AlertDialog.Builder(requireContext(),
                R.style.DialogStyleWithAppTextColor)
                .setTitle(title)
                .setItems(items, (dialog, which) -> onItemDialogClick(items, position, dialog, which))
                .create();
            intervalsDialog.show();
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("680", e, R.string.message_unknown_error);
        }
    }

    private void onItemDialogClick(String[] items, int position, DialogInterface dialog, int which) {
        try {
            // The tapped entry is matched by its text against the same resource strings, not by
            // its index, so the order of the list does not matter.
            final String item = items[which];
            if (!AppUtils.isEmpty(item)) {
                if (item.equals(ResourceUtils.getString(R.string.action_show_list_of_intervals))) {
                    previewItem(position);
                } else if (item.equals(ResourceUtils.getString(R.string.tabata_duplicate_in_sequence))) {
                    duplicateItem(position);
                } else if (item.equals(ResourceUtils.getString(R.string.tabata_delete_from_sequence))) {
                    removeItem(position);
                } else if (item.equals(ResourceUtils.getString(R.string.tabata_edit))) {
                    editSequenceItem(position);
                } else {
                    logShouldNeverHappen("10");
                }
            } else {
                logShouldNeverHappen("11");
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1424", e, R.string.message_unknown_error);
        }
    }

    private void editSequenceItem(int position) {
        Analytics.logItemView("c_sequence_action_edit");
        if (tabata == null) {
            logNullTabata(true, "14");
            return;
        }
        if (adapter == null) {
            logNullAdapter(true, "2");
            return;
        }

        try {
            // Opens the interval editor when the listed workout has custom intervals, otherwise
            // the tabata editor. Both get the item id and this sequence's id. Replacing this
            // fragment destroys its view, and onDestroyView saves the current edits into
            // savedState.
            final Tabata editTabata = TabataStorage.getById(adapter.getIds().get(position));
            if (editTabata == null) {
                logNullTabata(true, "2");
                return;
            }

            if (editTabata.hasIntervals()) {
                FragmentHelper.replaceFragment(getParentFragmentManager(), R.id.content,
                    CustomizeIntervalsFragment.newInstance(editTabata.id, tabata.id), null,
                    R.anim.open_enter, 0, R.anim.close_enter, 0, true);
            } else {
                FragmentHelper.replaceFragment(getParentFragmentManager(), R.id.content,
                    EditTabataFragment.newInstance(editTabata.id, tabata.id), null,
                    R.anim.open_enter, 0, R.anim.close_enter, 0, true);
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("577", e, R.string.message_unknown_error);
        }
    }

    private void duplicateItem(int position) {
        Analytics.logItemView("c_sequence_action_duplicate");
        dismissSnackbar();
        if (adapter == null) {
            logNullAdapter(true, "3");
            return;
        }

        try {
            // Inserts the same id again at the same position, so a sequence may list one workout
            // several times.
            adapter.insertId(adapter.getIds().get(position), position);
            updateTitle();
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(position);
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("579", e, R.string.message_unknown_error);
        }
    }

    private void previewItem(int position) {
        try {
            if (adapter == null) {
                logNullAdapter(true, "14");
                return;
            }

            Tabata previewTabata;

            // Position -1 means preview the whole sequence from its unsaved settings; any other
            // value previews the listed workout at that index.
            final boolean previewList = position == -1;
            if (previewList) {
                Analytics.logItemView("c_preview_menu");

                // The whole-sequence preview needs a title, at least two cards and a length within
                // the limits, the same checks saveSequence applies.
                if (AppUtils.isEmpty(title)) {
                    logShouldNeverHappen("15");
                    ToastUtils.showToast(R.string.error_empty_title, true);
                    return;
                }

                if (adapter.getItemCount() < 2) {
                    ToastUtils.showToast(R.string.edit_sequence_not_enough_cards, true);
                    return;
                }

                if (hasTooLongWorkout()) return; // exit silently

                if (tabata == null) {
                    logNullTabata(true, "13");
                    return;
                }

                // A temporary Tabata with id -1 is built from the working fields and adapter ids,
                // so the preview shows unsaved edits and nothing is stored.
                previewTabata = new Tabata(-1, title, colorId, intervalsSetsCount,
                    doNotRepeatFirstPrepareAndLastCoolDown, skipLastRestInterval,
                    adapter.getIds(), skipPrepareAndCoolDownBetweenWorkouts,
                    restBetweenWorkoutsTime, restBetweenWorkoutsRepsMode, restBetweenWorkoutsReps,
                    tabata.settings, setDescriptions, setUrls);
            } else {
                Analytics.logItemView("c_sequence_action_preview");

                previewTabata = TabataStorage.getById(adapter.getIds().get(position));
                if (previewTabata == null) {
                    logNullTabata(true, "3");
                    return;
                }
            }

            // Intervals are built with this sequence's per-tabata flags, even when a single listed
            // workout is previewed.
            final ArrayList<Interval> intervals = WorkoutManager.buildIntervals(previewTabata,
                skipLastRestBeforeRestBetweenSets, lastRestEnabled, legacyRestBetweenSets);
            if (intervals == null || intervals.isEmpty()) {
                logEmptyIntervals(true, "1");
                return;
            }

            // The minutes display follows the sequence's setting for both preview kinds.
            ShowListOfIntervalsDialog.newInstance(previewTabata, AppPreferences.isMinutes(tabata),
                true, intervals, true, false).show(getChildFragmentManager(), null);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1056", e, R.string.message_unknown_error);
        }
    }

    public void updateSetInfo(long id, HashMap<Integer, String> setDescriptions,
        HashMap<Integer, String> setUrls) {
        // With a non-negative id, the filtered set info is written straight to that stored
        // workout. With a negative id, it is kept in this fragment until saveSequence.
        if (id >= 0) {
            if (setDescriptions != null && setDescriptions.isEmpty()) {
                setDescriptions = null;
            }
            if (setUrls != null && setUrls.isEmpty()) {
                setUrls = null;
            }

            final Tabata sequence = TabataStorage.getById(id);
            if (sequence == null) {
                logNullTabata(true, "12");
                return;
            }
            // Refuses to write set info into a workout that is itself a sequence.
            if (sequence.hasSequence()) {
                logShouldNeverHappen("17");
                return;
            }
            // The number of sets is 0 when both maps are null. Otherwise it is the intervals sets
            // count for workouts with custom intervals and the tabatas count for the rest.
            final int count = setDescriptions == null && setUrls == null ? 0 :
                sequence.hasIntervals() ? sequence.intervalsSetsCount : sequence.tabatasCount;

            // Keeps only keys up to the set count that have non-empty values. For example, with a
            // count of 3, {1:"a", 2:"", 5:"b"} becomes {1:"a"}. A count of 1 or less clears the
            // map.
            if (count <= 1 || setDescriptions == null) {
                sequence.setDescriptions = null;
            } else {
                final HashMap<Integer, String> map = new HashMap<>(count);
                for (Map.Entry<Integer, String> entry : setDescriptions.entrySet()) {
                    if (entry != null && entry.getKey() != null && entry.getKey() <= count) {
                        String description = entry.getValue();
                        if (!AppUtils.isEmpty(description)) {
                            map.put(entry.getKey(), description);
                        }
                    }
                }
                sequence.setDescriptions = map.isEmpty() ? null : map;
            }

            if (count <= 1 || setUrls == null) {
                sequence.setUrls = null;
            } else {
                final HashMap<Integer, String> map = new HashMap<>(count);
                for (Map.Entry<Integer, String> entry : setUrls.entrySet()) {
                    if (entry != null && entry.getKey() != null && entry.getKey() <= count) {
                        String url = entry.getValue();
                        if (!AppUtils.isEmpty(url)) {
                            map.put(entry.getKey(), url);
                        }
                    }
                }
                sequence.setUrls = map.isEmpty() ? null : map;
            }

            // Stored at once; the cards are then redrawn since their displayed data may include
            // this info.
            TabataStorage.updateById(sequence, sequence.id, false, true);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // The active workout keeps its own copy of the set info
            if (AppPreferences.hasId() && AppPreferences.getId() == sequence.id) {
                // The active workout's set info is replaced in preferences with JSON of the new
                // maps, or null when empty. The host, cast to TabatasListActivity, is told the
                // workout changed.
                AppPreferences.setSetDescriptions(null,
                    sequence.setDescriptions == null || !sequence.hasSetDescriptions()
                        ? null : TabataStorage.idMapToJson(sequence.setDescriptions));
                AppPreferences.setSetImages(null,
                    sequence.setUrls == null || !sequence.hasSetImages()
                        ? null : TabataStorage.idMapToJsonLegacy(sequence.setUrls));

                if (getActivity() != null) {
                    ((TabatasListActivity)getActivity()).setWorkoutFinishedResult();
                } else {
                    logNullActivity(false, "3");
                }
            }
        } else {
            // Kept, with empty maps turned into null, until applySequenceToTabata filters and
            // stores them with the sequence.
            this.setDescriptions = setDescriptions != null && setDescriptions.isEmpty() ? null : setDescriptions;
            this.setUrls = setUrls != null && setUrls.isEmpty() ? null : setUrls;
        }
    }

    private void removeItem(int position) {
        Analytics.logItemView("c_sequence_action_remove");
        try {
            if (adapter == null) {
                logNullAdapter(true, "4");
                return;
            }

            // The workout is read before removal, because the snackbar needs its title and color
            // and undo needs its id.
            final Tabata tabata = adapter.getTabataAt(position);
            if (tabata == null) {
                logNullTabata(true, "4");
                return;
            }

            // After removing, all cards from the position to the end are rebound with the position
            // payload. For example, with 5 cards left and the removal at index 2, cards 2 to 4 are
            // rebound.
            adapter.removeAt(position);
            adapter.notifyItemRemoved(position);
            adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position, CustomizeIntervalsAdapter.positionPayload);
            updateTitle();

            showUndoSnackbar(tabata, position);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("593", e, R.string.message_unknown_error);
        }
    }

    /**
     * Unlike removeItem, this does not call removeAt. It only notifies the change, refreshes the
     * summary and offers undo.
     */
    @Override public void onItemRemoved(Tabata tabata, int position, int direction) {
        Analytics.logItemView("c_sequence_dismiss");

        if (tabata == null) {
            logNullTabata(true, "5");
            return;
        }
        if (adapter == null) {
            logNullAdapter(true, "5");
            return;
        }

        adapter.notifyItemRemoved(position);
        adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position, CustomizeIntervalsAdapter.positionPayload);
        updateTitle();

        showUndoSnackbar(tabata, position);
    }

    @Override public void onItemMoved(int fromPosition, int toPosition) {
        // After a drag, the summary is rebuilt only when one of these settings is active;
        // otherwise it is left as it is.
        if ((intervalsSetsCount > 1 &&
            (doNotRepeatFirstPrepareAndLastCoolDown || skipLastRestInterval)) ||
            skipPrepareAndCoolDownBetweenWorkouts) {

            updateTitle();
        }
    }

    private void showUndoSnackbar(final Tabata tabata, final int position) {
        if (tabata == null) {
            logNullTabata(false, "6");
            return;
        }

        try {
            // The message names the removed workout, and the bar takes that workout's background
            // color.
            snackbar = Snackbar.make(snackbarContainer, ResourceUtils
                    .getString(R.string.tabata_undo_removed_title, new Object[]{tabata.title}),
                Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(ColorHelper.getBgColor(tabata.colorId));
            snackbar
                .setAction(R.string.action_undo, v -> undoRemove(tabata, position, v))
                .setActionTextColor(Color.WHITE)
                .show();

            // Reset for every new snackbar so its undo action works once.
            undoPressed = false;
            if (adapter == null) {
                logNullAdapter(false, "7");
                return;
            }
            // When the removed card was the last one, a smooth scroll to that index is posted.
            if (adapter.getItemCount() == position) {
                AppUtils.post(() -> scrollToItem(position));
            }
        } catch (Throwable e) {
            Analytics.logException("595", e);
        }
    }

    private void undoRemove(Tabata tabata, int position, View v) {
        try {
            // A second tap on the same undo is logged and ignored, so the id is not inserted
            // twice.
            if (undoPressed) {
                logFastUndoClick("1");
                return;
            }

            if (adapter == null) {
                logNullAdapter(true, "6");
                return;
            }

            Analytics.logItemView("c_sequence_remove_undo");
            undoPressed = true;
            // The id is put back at its former index.
            adapter.insertId(tabata.id, position);
            updateTitle();
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(position);
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("594", e, R.string.message_unknown_error);
        }
    }

    private void scrollToItem(int position) {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    private void dismissSnackbar() {
        // Only a snackbar that is still shown is dismissed; failures are reported.
        if (snackbar != null && snackbar.isShown()) {
            try {
                snackbar.dismiss();
            } catch (Throwable e) {
                Analytics.logException("596", e);
            }
        }
    }

    private void dismissCardMenu() {
        if (cardPopupMenu != null && cardPopupMenu.isShowing()) {
            try {
                cardPopupMenu.dismiss();
            } catch (Throwable e) {
                Analytics.logException("615", e);
            }
        }
    }

    private void dismissIntervalsDialog() {
        if (intervalsDialog != null && intervalsDialog.isShowing()) {
            try {
                intervalsDialog.dismiss();
            } catch (Throwable e) {
                Analytics.logException("681", e);
            }
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_sequence, menu);
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        // The sets-count icon reflects the current count. onSetsCountChanged calls
        // invalidateOptionsMenu so this runs again.
        if (menu != null) {
            final MenuItem intervalsCount = menu.findItem(R.id.menu_intervals_sets_count);
            if (intervalsCount != null) {
                intervalsCount.setIcon(ResourceUtils
                    .getDrawable(App.getIntervalsCountIcon(intervalsSetsCount)));
            }
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Same 500 ms guard as the card menu, with its own timestamp. Ignored clicks still return
        // true and refresh the stamp.
        final long now = System.currentTimeMillis();
        if (lastMenuClickTime > now - 500) {
            lastMenuClickTime = now;
            logFastDoubleClick("1");
            return true;
        }
        lastMenuClickTime = now;

        switch (item.getItemId()) {
            // Home goes through the activity's back handling, which leads to handleBackPress.
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                } else {
                    logNullActivity(true, "1");
                }
                return true;
            case R.id.menu_color:
                Analytics.logItemView("c_color_picker");
                showColorPicker();
                return true;
            case R.id.menu_done:
                if (!AppUtils.isEmpty(title)) {
                    Analytics.logViewItem("c_save_workout_menu", title);
                }

                // The first Done press shows the cycles dialog instead of saving. showCyclesDialog
                // clears the flag, so a later press saves.
                if (AppPreferences.getNeedToShowCyclesForCustomIntervalsDialog()) {
                    showCyclesDialog();
                } else {
                    saveSequence();
                }
                return true;
            case R.id.menu_intervals_sets_count:
                Analytics.logItemView("c_number_of_sets_menu");
                showSetsCountDialog();
                // Marking the button as pressed stops the sets-count tooltip from being scheduled
                // or shown afterwards. The list button below works the same way.
                if (!AppPreferences.isSetsCountButtonPressed()) {
                    AppPreferences.setSetsCountButtonPressed(null, true);
                }
                return true;
            case R.id.menu_show_list_of_intervals:
                previewItem(-1);
                if (!AppPreferences.isShowListOfIntervalsButtonPressed()) {
                    AppPreferences.setShowListOfIntervalsButtonPressed(null, true);
                }
                return true;
            case R.id.menu_title:
                Analytics.logItemView("c_title_menu");
                showTitleDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showTitleDialog() {
        try {
            TitleDialog.newInstance(title).show(getChildFragmentManager(), null);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("597", e, R.string.message_unknown_error);
        }
    }

    /**
     * Called with the new title, which is kept only in the working field until save.
     */
    public void setTitle(String title) {
        this.title = title;
        updateTitle();
    }

    private void showSetsCountDialog() {
        try {
            // The dialog starts from the working values and the minutes setting of the edited
            // workout.
            SetsCountDialog.newInstance(intervalsSetsCount, doNotRepeatFirstPrepareAndLastCoolDown,
                skipLastRestInterval, true, skipPrepareAndCoolDownBetweenWorkouts,
                restBetweenWorkoutsTime, restBetweenWorkoutsRepsMode, restBetweenWorkoutsReps,
                AppPreferences.isMinutes(tabata)).show(getChildFragmentManager(), null);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("697", e, R.string.message_unknown_error);
        }
    }

    public void onSetsCountChanged(int setsCount, boolean doNotRepeatFirstPrepareAndLastCoolDown,
        boolean skipLastRestInterval, boolean skipPrepareAndCoolDownBetweenWorkouts,
        int restBetweenWorkoutsTime, boolean restBetweenWorkoutsRepsMode, int restBetweenWorkoutsReps) {

        Analytics.logEventWithName("e_number_of_sets_d_number_of_sets", String.valueOf(setsCount));
        Analytics.logEventWithName("e_number_of_sets_d_do_not_repeat_prepare",
            String.valueOf(doNotRepeatFirstPrepareAndLastCoolDown));
        Analytics.logEventWithName("e_number_of_sets_d_skip_last_rest",
            String.valueOf(skipLastRestInterval));
        Analytics.logEventWithName("e_number_of_sets_d_skip_between_workouts",
            String.valueOf(skipPrepareAndCoolDownBetweenWorkouts));
        // Rest details are only logged when a rest time is set or reps mode is on, and then only
        // the value for the active mode.
        if (restBetweenWorkoutsTime > 0 || restBetweenWorkoutsRepsMode) {
            Analytics.logEventWithName("e_number_of_sets_d_rest_between_reps_m",
                String.valueOf(restBetweenWorkoutsRepsMode));
            if (restBetweenWorkoutsRepsMode) {
                Analytics.logEventWithName("e_number_of_sets_d_rest_between_reps",
                    String.valueOf(restBetweenWorkoutsReps));
            } else {
                Analytics.logEventWithName("e_number_of_sets_d_rest_between_time",
                    String.valueOf(restBetweenWorkoutsTime));
            }
        }

        // All values are stored as given. The summary refresh then clamps the count, and the menu
        // is invalidated so the count icon updates.
        this.intervalsSetsCount = setsCount;
        this.doNotRepeatFirstPrepareAndLastCoolDown = doNotRepeatFirstPrepareAndLastCoolDown;
        this.skipLastRestInterval = skipLastRestInterval;
        this.skipPrepareAndCoolDownBetweenWorkouts = skipPrepareAndCoolDownBetweenWorkouts;
        this.restBetweenWorkoutsTime = restBetweenWorkoutsTime;
        this.restBetweenWorkoutsRepsMode = restBetweenWorkoutsRepsMode;
        this.restBetweenWorkoutsReps = restBetweenWorkoutsReps;
        updateTitle();

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        } else {
            logNullActivity(false, "4");
        }
    }

    /**
     * Returns true when the back press was handled here. It returns false when adapter or tabata
     * is missing or an error is thrown.
     */
    @Override public boolean handleBackPress() {
        if (adapter == null) {
            logNullAdapter(true, "8");
            return false;
        }

        if (tabata == null) {
            logNullTabata(false, "7");
            return false;
        }

        // An open tooltip uses up one back press.
        if (hasTooltipsVisible()) {
            cancelTooltips();
            return true;
        }

        // Same images check as hasTooLongWorkout: one pass with sets count 1 and no set info,
        // flagged when it has images and its text is too long.
        boolean tooLongWithImages = false;
        try {
            if (adapter.getLastIntervalIndex() > maxWorkoutIntervalsCountWithImages) {
                final Tabata testEqualTabata = new Tabata(-1, title, colorId, 1,
                    doNotRepeatFirstPrepareAndLastCoolDown, skipLastRestInterval,
                    adapter.getIds(), skipPrepareAndCoolDownBetweenWorkouts,
                    restBetweenWorkoutsTime, restBetweenWorkoutsRepsMode, restBetweenWorkoutsReps,
                    tabata.settings, null, null);
                final ArrayList<Interval> testEqualIntervals = WorkoutManager
                    .buildIntervals(testEqualTabata, skipLastRestBeforeRestBetweenSets, lastRestEnabled, legacyRestBetweenSets);

                tooLongWithImages = testEqualIntervals != null && !testEqualIntervals.isEmpty() &&
                    TabataIntervals.hasImages(testEqualIntervals) &&
                    TabataIntervals.getTextLength(testEqualIntervals) >
                        maxIntervalsImagesAndDescriptionsLength;
            }

            // Checks run in order: empty title, fewer than two cards, then too long. Each shows
            // the discard dialog instead of saving; the too-long case shows no size dialog here.
            if (AppUtils.isEmpty(title)) { // show the dialog
                logShouldNeverHappen("4");
                showDiscardDialog();
                ToastUtils.showToast(R.string.error_empty_title, true);
            } else if (adapter.getItemCount() < 2) { // show the dialog
                showDiscardDialog();
                ToastUtils.showToast(R.string.edit_sequence_not_enough_cards, true);
            } else if (adapter.getTotalTime() > maxWorkoutTotalTime || // show the dialog
                adapter.getLastIntervalIndex() > maxWorkoutIntervalsCount || tooLongWithImages) {
                showDiscardDialog();
            } else if (tabata.hasSequence()) { // save automatically
                Analytics.logViewItem("c_save_workout_back_button", title);
                saveSequence();
            } else { // show the dialog or continue
                // Otherwise the screen is left silently only if ids, sets options, color and title
                // all equal the stored ones. Any difference opens the discard dialog. Pending set
                // info is not part of this comparison.
                if (tabata.sequenceIds != null &&
                    tabata.sequenceIds.equals(adapter.getIds()) &&
                    tabata.intervalsSetsCount == intervalsSetsCount &&
                    tabata.doNotRepeatFirstPrepareAndLastCoolDown ==
                        doNotRepeatFirstPrepareAndLastCoolDown &&
                    tabata.skipLastRestInterval == skipLastRestInterval &&
                    tabata.skipPrepareAndCoolDownBetweenWorkouts ==
                        skipPrepareAndCoolDownBetweenWorkouts &&
                    tabata.restBetweenWorkoutsTime == restBetweenWorkoutsTime &&
                    tabata.restBetweenWorkoutsRepsMode == restBetweenWorkoutsRepsMode &&
                    tabata.restBetweenWorkoutsReps == restBetweenWorkoutsReps &&
                    tabata.colorId == colorId && tabata.title != null &&
                    tabata.title.equals(title)) {

                    FragmentHelper.popBackStack(getParentFragmentManager());
                } else {
                    showDiscardDialog();
                }
            }
            return true;
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("584", e, R.string.message_unknown_error);
            return false;
        }
    }

    private void showDiscardDialog() {
        try {
            DiscardChangesDialog.newInstance(false).show(getChildFragmentManager(), null);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("585", e, R.string.message_unknown_error);
        }
    }

    public void discardChanges() {
        try {
            // With a valid id the fragment pops back; otherwise the activity is closed.
            if (getTabataId() >= 0) {
                FragmentHelper.popBackStack(getParentFragmentManager());
            } else {
                logInvalidTabataId("2");
                requireActivity().finish();
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("598", e, R.string.message_unknown_error);
        }
    }

    private void showCyclesDialog() {
        try {
            Analytics.logItemView("c_enable_cycles_for_custom_intervals_dialog_shown");
            // The flag is cleared before the dialog shows, so the dialog appears at most once even
            // if showing it fails.
            AppPreferences.setNeedToShowCyclesForCustomIntervalsDialog(null, false);
            CustomIntervalsCyclesDialog.newInstance().show(getChildFragmentManager(), null);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1081", e, R.string.message_unknown_error);
        }
    }

    public void saveSequence() {
        try {
            // The same guards as previewItem come first. Missing tabata or adapter leave the
            // screen without saving, while the other failures keep the user here.
            if (AppUtils.isEmpty(title)) {
                logShouldNeverHappen("5");
                ToastUtils.showToast(R.string.error_empty_title, true);
                return;
            }

            if (tabata == null) {
                logNullTabata(true, "8");
                FragmentHelper.popBackStack(getParentFragmentManager());
                return;
            }
            if (adapter == null) {
                logNullAdapter(true, "9");
                FragmentHelper.popBackStack(getParentFragmentManager());
                return;
            }

            if (adapter.getItemCount() < 2) {
                ToastUtils.showToast(R.string.edit_sequence_not_enough_cards, true);
                return;
            }

            // hasTooLongWorkout has already shown its dialog when it returns true.
            if (hasTooLongWorkout()) return; // exit silently

            if (getTabataId() >= 0) {
                // The working values are copied into tabata and stored. The color-or-title flag is
                // passed to storage, the active-workout preferences are synced, and then the
                // fragment pops back.
                boolean changedColor = applySequenceToTabata();

                TabataStorage.updateById(tabata, getTabataId(), changedColor, true);

                updateLastTabataPrefs();

                FragmentHelper.popBackStack(getParentFragmentManager());
            } else { // should never happen
                logInvalidTabataId("3");
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("599", e, R.string.message_unknown_error);
        }
    }

    private boolean hasTooLongWorkout() {
        // Returns true after showing a too-long dialog, checking total time first, then interval
        // count, then image text length.
        if (adapter == null) {
            logNullAdapter(true, "13");
            FragmentHelper.popBackStack(getParentFragmentManager());
            return false;
        }

        // The duration is logged in rounded minutes. For example, 5430 / 60 = 90.5, which rounds
        // to 91.
        if (adapter.getTotalTime() > maxWorkoutTotalTime) {
            Analytics.logEventWithName("e_workout_too_long", ResourceUtils
                .getString(R.string.event_workout_too_long, new Object[]{true}));
            Analytics.logEventWithName("e_workout_too_long_duration_minutes",
                String.valueOf(Math.round(adapter.getTotalTime() / 60f)));
            WorkoutTooLongDialog.newInstance(true, adapter.getTotalTime())
                .show(getChildFragmentManager(), null);
            return true;
        }
        if (adapter.getLastIntervalIndex() > maxWorkoutIntervalsCount) {
            Analytics.logEventWithName("e_workout_too_long", ResourceUtils
                .getString(R.string.event_workout_too_long, new Object[]{false}));
            Analytics.logEventWithName(
                "e_workout_too_long_number_intervals", String.valueOf(adapter.getLastIntervalIndex()));
            WorkoutTooLongDialog.newInstance(false, adapter.getLastIntervalIndex())
                .show(getChildFragmentManager(), null);
            return true;
        }
        // Builds one pass of the sequence (sets count 1, no set info) and measures the text of its
        // image intervals. The dialog gets -1 instead of a count for this case.
        if (adapter.getLastIntervalIndex() > maxWorkoutIntervalsCountWithImages && tabata != null) {
            final Tabata testEqualTabata = new Tabata(-1, title, colorId, 1,
                doNotRepeatFirstPrepareAndLastCoolDown, skipLastRestInterval,
                adapter.getIds(), skipPrepareAndCoolDownBetweenWorkouts,
                restBetweenWorkoutsTime, restBetweenWorkoutsRepsMode, restBetweenWorkoutsReps,
                tabata.settings, null, null);
            final ArrayList<Interval> testEqualIntervals = WorkoutManager
                .buildIntervals(testEqualTabata, skipLastRestBeforeRestBetweenSets, lastRestEnabled, legacyRestBetweenSets);
            if (testEqualIntervals != null && !testEqualIntervals.isEmpty() &&
                TabataIntervals.hasImages(testEqualIntervals) &&
                TabataIntervals.getTextLength(testEqualIntervals) >
                    maxIntervalsImagesAndDescriptionsLength) {

                Analytics.logEventWithName("e_workout_too_long_images",
                    String.valueOf(testEqualIntervals.size()));
                WorkoutTooLongDialog.newInstance(false, -1).show(getChildFragmentManager(), null);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when app shortcuts are enabled and the color or title changed, a case that
     * the storage update is told about.
     */
    private boolean applySequenceToTabata() {
        if (tabata == null) {
            logNullTabata(true, "9");
            return false;
        }
        if (adapter == null) {
            logNullAdapter(true, "10");
            return false;
        }

        boolean changedColor = false;

        if (AppShortcuts.enabled) {
            if (this.tabata.colorId != colorId || this.tabata.title == null ||
                !this.tabata.title.equals(title)) {

                changedColor = true;
            }
        }

        this.tabata.title = title;
        this.tabata.intervalsSetsCount = intervalsSetsCount;
        this.tabata.doNotRepeatFirstPrepareAndLastCoolDown = doNotRepeatFirstPrepareAndLastCoolDown;
        this.tabata.skipLastRestInterval = skipLastRestInterval;
        this.tabata.skipPrepareAndCoolDownBetweenWorkouts = skipPrepareAndCoolDownBetweenWorkouts;
        this.tabata.restBetweenWorkoutsTime = restBetweenWorkoutsTime;
        this.tabata.restBetweenWorkoutsRepsMode = restBetweenWorkoutsRepsMode;
        this.tabata.restBetweenWorkoutsReps = restBetweenWorkoutsReps;
        this.tabata.colorId = colorId;
        // The adapter's current id list becomes the stored sequence.
        this.tabata.sequenceIds = TabataIntervals.copyLongList(adapter.getIds());

        // Set info is filtered against the new sets count. For example, with a count of 2, {1:"a",
        // 2:"", 3:"c"} becomes {1:"a"}. A count of 1 or an empty map stores null.
        if (intervalsSetsCount > 1 && setDescriptions != null && !setDescriptions.isEmpty()) {
            final HashMap<Integer, String> map = new HashMap<>(intervalsSetsCount);
            for (Map.Entry<Integer, String> entry : setDescriptions.entrySet()) {
                if (entry != null && entry.getKey() != null && entry.getKey() <= intervalsSetsCount) {
                    String description = entry.getValue();
                    if (!AppUtils.isEmpty(description)) {
                        map.put(entry.getKey(), description);
                    }
                }
            }
            this.tabata.setDescriptions = map.isEmpty() ? null : map;
        } else {
            this.tabata.setDescriptions = null;
        }

        if (intervalsSetsCount > 1 && setUrls != null && !setUrls.isEmpty()) {
            final HashMap<Integer, String> map = new HashMap<>(intervalsSetsCount);
            for (Map.Entry<Integer, String> entry : setUrls.entrySet()) {
                if (entry != null && entry.getKey() != null && entry.getKey() <= intervalsSetsCount) {
                    String url = entry.getValue();
                    if (!AppUtils.isEmpty(url)) {
                        map.put(entry.getKey(), url);
                    }
                }
            }
            this.tabata.setUrls = map.isEmpty() ? null : map;
        } else {
            this.tabata.setUrls = null;
        }

        return changedColor;
    }

    // Updates the stored active workout if it is the edited sequence
    private void updateLastTabataPrefs() {
        // Only runs when the active workout in preferences is this sequence.
        if (AppPreferences.hasId()) {
            if (tabata == null) {
                logNullTabata(false, "10");
                return;
            }
            if (AppPreferences.getId() == tabata.id) {
                // Title, color and set info are written through one editor and applied once. The
                // sequence's intervals are then saved separately, and the host is told the workout
                // changed.
                final SharedPreferences.Editor editor = AppPreferences.newEditor();
                AppPreferences.setTitle(editor, tabata.title);
                AppPreferences.setColorId(editor, tabata.colorId);
                AppPreferences.setSetDescriptions(editor,
                    tabata.setDescriptions == null || !tabata.hasSetDescriptions()
                        ? null : TabataStorage.idMapToJson(tabata.setDescriptions));
                AppPreferences.setSetImages(editor,
                    tabata.setUrls == null || !tabata.hasSetImages()
                        ? null : TabataStorage.idMapToJsonLegacy(tabata.setUrls));

                if (editor != null) {
                    editor.apply();
                }

                TabataIntervals.saveSequenceIntervals(tabata, "10");

                if (getActivity() != null) {
                    ((TabatasListActivity)getActivity()).setWorkoutFinishedResult();
                } else {
                    logNullActivity(false, "2");
                }
            }
        }
    }

    private void showColorPicker() {
        try {
            // The tag lets onStart find a picker restored by the fragment manager and reattach
            // this listener.
            createColorPicker().show(getChildFragmentManager(), "tag_color_picker_dialog");
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("576", e, R.string.message_unknown_error);
        }
    }

    private ColorPickerDialog createColorPicker() {
        // The picker offers all background colors with the current one preselected.
        this.colorPickerDialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
            -1, ColorHelper.getBgColors(), null, ColorHelper.getBgColor(colorId), 4);
        colorPickerDialog.setListener(this);
        return colorPickerDialog;
    }

    @Override public void onColorSelected(int color) {
        // The picked color is stored as its index in the background color list, which is what
        // colorId means everywhere else.
        colorId = ColorHelper.indexOfBgColor(color);
        Analytics.logViewItem("c_color_selected", ResourceUtils
            .getString(R.string.event_selected_color_id, new Object[]{colorId}));
        applyColorAnimated();
    }

    private void applyColorAnimated() {
        try {
            // Running color animators are ended first, jumping them to their end colors, so the
            // new ones start from settled values.
            endColorAnimators();

            if (toolbar == null) {
                initToolbar();
                logNullActionBar(false, "5");
                if (toolbar == null) {
                    logNullActionBar(false, "6");
                    return;
                }
            }

            // Animates the info container when it exists, otherwise the toolbar itself, matching
            // the view that setToolbarColor painted.
            final View view = toolbarWithWorkoutInfo != null ? toolbarWithWorkoutInfo : toolbar;
            if (view == null) {
                logShouldNeverHappen("6");
                return;
            }

            if (toolbarWithWorkoutInfo != null && toolbar != null && toolbar.getBackground() != null) {
                toolbar.setBackground(null);
            }

            final int bgColor = ColorHelper.getBgColor(colorId);
            final int statusBarColor = ColorHelper.getStatusBarColor(colorId);

            // Relies on the ColorDrawable that setToolbarColor installs. With no background, or
            // one already showing the target color, no animation runs.
            final ColorDrawable background = (ColorDrawable)view.getBackground();
            if (background != null && background.getColor() != bgColor) {
                backgroundColorAnimator = ObjectAnimator.ofObject(view, "backgroundColor",
                    new ArgbEvaluator(), background.getColor(), bgColor);
                if (backgroundColorAnimator != null) {
                    backgroundColorAnimator.setDuration(editTabataAnimationDuration);
                    backgroundColorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    backgroundColorAnimator.start();
                }
            }

            // The status bar animates from the window's current color; each frame also sets the
            // navigation bar through setStatusBarColor.
            final int currentStatusBarColor = requireActivity().getWindow().getStatusBarColor();
            if (currentStatusBarColor != statusBarColor) {
                statusBarColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                    currentStatusBarColor, statusBarColor);
                if (statusBarColorAnimator != null) {
                    statusBarColorAnimator
                        .addUpdateListener(this::onStatusBarColorUpdate);
                    statusBarColorAnimator.setDuration(editTabataAnimationDuration);
                    statusBarColorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    statusBarColorAnimator.start();
                }
            }

            // The start color is read from the add FAB, and both FABs follow each frame. The end
            // listener sets the exact target color once the animation finishes or is ended.
            final int fabColor = fab.getColorNormal();
            if (fabColor != bgColor) {
                fabColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                    fabColor, bgColor);
                if (fabColorAnimator != null) {
                    fabColorAnimator.addUpdateListener(this::onFabColorUpdate);
                    fabColorAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator animation) {
                            setFabColors(bgColor);
                        }
                    });
                    fabColorAnimator.setDuration(editTabataAnimationDuration);
                    fabColorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    fabColorAnimator.start();
                }
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("600", e, R.string.message_unknown_error);
        }
    }

    private void onStatusBarColorUpdate(ValueAnimator animation) {
        setStatusBarColor((Integer)animation.getAnimatedValue());
    }

    private void onFabColorUpdate(ValueAnimator animation) {
        setFabColor((Integer)animation.getAnimatedValue());
    }

    /**
     * Ends both the color and list-hint animators, as onStop needs.
     */
    private void stopAllAnimations() {
        endColorAnimators();
        endListHintAnimator();
    }

    private void endColorAnimators() {
        try {
            if (backgroundColorAnimator != null && backgroundColorAnimator.isRunning()) {
                backgroundColorAnimator.end();
            }
            if (statusBarColorAnimator != null && statusBarColorAnimator.isRunning()) {
                statusBarColorAnimator.end();
            }
            if (fabColorAnimator != null && fabColorAnimator.isRunning()) {
                fabColorAnimator.end();
            }
        } catch (Throwable e) {
            Analytics.logException("575", e);
        }
    }

    private void endListHintAnimator() {
        try {
            if (listHintAlphaAnimator != null && listHintAlphaAnimator.isRunning()) {
                listHintAlphaAnimator.end();
            }
        } catch (Throwable e) {
            Analytics.logException("610", e);
        }
    }

    /**
     * Applied on every frame of the FAB color animation. It works like setFabColors but reports
     * under its own code.
     */
    private void setFabColor(int color) {
        try {
            if (fab != null) {
                fab.setColorNormal(color);
                fab.setColorPressed(color);
                fab.setColorRipple(fab.getColorRipple());
            }
            if (fabScrollToTop != null) {
                fabScrollToTop.setColorNormal(color);
                fabScrollToTop.setColorPressed(color);
                fabScrollToTop.setColorRipple(fabScrollToTop.getColorRipple());
            }
        } catch (Throwable e) {
            Analytics.logException("573", e);
        }
    }

    @Override public void onStart() {
        super.onStart();
        // Reattaches this fragment as the listener of a picker restored after recreation. onStop
        // detaches it again.
        colorPickerDialog = (ColorPickerDialog)FragmentHelper
            .findFragmentByTag(getChildFragmentManager(), "tag_color_picker_dialog");
        if (colorPickerDialog != null) {
            colorPickerDialog.setListener(this);
        }
    }

    @Override public void onResume() {
        super.onResume();
        Analytics.logScreenView(getActivity(), "s_edit_sequence");

        // Same import-update check as in onCreate, for when the screen returns to the foreground.
        if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
            AppPreferences.setImportUpdateWorkoutEditScreen(false);

            if (getTabataId() >= 0 && TabataStorage.findById(getTabataId()) == null) {
                try {
                    requireActivity().finish();
                } catch (Throwable e) {
                    Analytics.logExceptionWithResId("1322", e, R.string.message_unknown_error);
                }
            }
        }
    }

    @Override public void onStop() {
        // Snackbar, animations, card menu, item dialog and tooltips are closed and the picker
        // listener detached before super.onStop.
        dismissSnackbar();
        stopAllAnimations();
        dismissCardMenu();
        dismissIntervalsDialog();
        cancelTooltips();

        if (colorPickerDialog != null) {
            colorPickerDialog.setListener(null);
        }

        super.onStop();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 42 with result code 44 and a non-null intent are handled.
        if (requestCode == 42 && resultCode == 44 && data != null) {

            try {
                final ArrayList<Long> ids = (ArrayList<Long>)data
                    .getSerializableExtra("result_data_add_to_sequence");
                // Nothing to add when the picker returned no ids.
                if (ids == null || ids.isEmpty()) return;

                if (adapter == null) {
                    logNullAdapter(true, "11");
                    return;
                }

                // Ids are appended in the returned order. Null entries are skipped and duplicates
                // are kept.
                for (Long id : ids) {
                    if (id != null) {
                        adapter.addId(id);
                    }
                }

                updateTitle();
                if (recyclerView != null) {
                    // Scrolls to the last card. With 6 cards, that is index 5.
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                }
            } catch (Throwable e) {
                Analytics.logExceptionWithResId("592", e, R.string.message_unknown_error);
            }
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // saveState refreshes savedState only while the view exists. Otherwise the bundle that
            // onDestroyView wrote is what gets stored.
            saveState();
            outState.putBundle(getClass().getSimpleName(), savedState);
        } catch (Throwable e) {
            Analytics.logException("552", e);
        }
    }

    private void saveState() {
        if (getView() == null) return;

        try {
            // Capacity 13 matches the thirteen values written below.
            savedState = new Bundle(13);
            savedState.putInt(KEY_SCROLL_POSITION, getFirstVisiblePosition());
            savedState.putString(KEY_TITLE, title);
            savedState.putInt(KEY_SETS_COUNT, intervalsSetsCount);
            savedState.putBoolean(KEY_DO_NOT_REPEAT, doNotRepeatFirstPrepareAndLastCoolDown);
            savedState.putBoolean(workoutSkipLastRestBeforeRestBetweenSets, skipLastRestInterval);
            savedState.putBoolean(KEY_SKIP_BETWEEN_WORKOUTS, skipPrepareAndCoolDownBetweenWorkouts);
            savedState.putInt(KEY_REST_BETWEEN_WORKOUTS_TIME, restBetweenWorkoutsTime);
            savedState.putBoolean(KEY_REST_BETWEEN_WORKOUTS_REPS_MODE, restBetweenWorkoutsRepsMode);
            savedState.putInt(KEY_REST_BETWEEN_WORKOUTS_REPS, restBetweenWorkoutsReps);
            savedState.putInt(KEY_COLOR_ID, colorId);
            savedState.putSerializable(KEY_SET_DESCRIPTIONS, setDescriptions);
            savedState.putSerializable(KEY_SET_URLS, setUrls);
            if (adapter != null) {
                // The id list is stored as a Serializable, and setupContent casts it back to
                // ArrayList<Long>.
                savedState.putSerializable(KEY_SEQUENCE_IDS, adapter.getIds());
            } else {
                logNullAdapter(false, "12");
            }
        } catch (Throwable e) {
            Analytics.logException("571", e);
        }
    }

    /**
     * Returns the adapter position of the first visible card, or 0 for an empty list, a missing
     * layout manager or an error.
     */
    private int getFirstVisiblePosition() {
        int scrollPos = 0;
        try {
            if (layoutManager != null) {
                if (layoutManager instanceof LinearLayoutManager) {
                    scrollPos = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
                } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                    final StaggeredGridLayoutManager staggered = (StaggeredGridLayoutManager)layoutManager;
                    // The span array is reused only when it is big enough for the current span
                    // count. Otherwise null is passed and the method allocates its own.
                    final int[] positions = lastSpanPositions == null ||
                        lastSpanPositions.length < staggered.getSpanCount() ? null : lastSpanPositions;
                    if (positions == null) {
                        logShouldNeverHappen("16");
                        // In both cases the first span's value is taken as the first visible
                        // position.
                        scrollPos = staggered.findFirstVisibleItemPositions((int[])null)[0];
                    } else {
                        scrollPos = staggered.findFirstVisibleItemPositions(positions)[0];
                    }
                } else {
                    Logger.log("Unknown type for layout manager");
                    logShouldNeverHappen("7");
                }
            } else {
                logShouldNeverHappen("8");
            }
        } catch (Throwable e) {
            Analytics.logException("775", e);
            scrollPos = 0;
        }
        // RecyclerView reports NO_POSITION (-1) when nothing is visible, which is returned as 0.
        return scrollPos >= 0 ? scrollPos : 0;
    }

    @Override public void onDestroyView() {
        // The state is saved before super and before unbinding, while the list, layout manager and
        // adapter can still give the scroll position and ids.
        saveState();
        super.onDestroyView();

        try {
            // The activity toolbar references are dropped with the bindings. initToolbar finds
            // them again on the next view creation.
            unbinder.unbind();
            toolbar = null;
            toolbarWithWorkoutInfo = null;
            toolbarWorkoutInfo = null;
        } catch (Throwable e) {
            Analytics.logException("554", e);
        }
    }

    public void onColorPreview(int color) {}

    /**
     * All log helpers share this shape: a message with the given tag goes to Logger and to
     * Analytics as an exception, with an optional error toast.
     */
    private void logNullTabata(boolean showToast, String methodName) {
        final String message = "tabata == null in method " + methodName;
        Logger.log(message);
        Analytics.logException("551", new Exception(message));
        if (showToast) ToastUtils.showToast(R.string.message_unknown_error);
    }

    private void logSequenceIdsNull(boolean showToast, String methodName) {
        final String message = "sequenceIds == null in method " + methodName;
        Logger.log(message);
        Analytics.logException("568", new Exception(message));
        if (showToast) ToastUtils.showToast(R.string.message_unknown_error);
    }

    private void logNullAdapter(boolean showToast, String methodName) {
        final String message = "adapter == null in method " + methodName;
        Logger.log(message);
        Analytics.logException("601", new Exception(message));
        if (showToast) ToastUtils.showToast(R.string.message_unknown_error);
    }

    private void logNullActionBar(boolean showToast, String methodName) {
        final String message = "actionBar == null in method " + methodName;
        Logger.log(message);
        Analytics.logException("603", new Exception(message));
        if (showToast) ToastUtils.showToast(R.string.message_unknown_error);
    }

    private void logNegativePosition(int position, boolean showToast, String methodName) {
        final String message = "position < 0, position = " + position + " in method " + methodName;
        Logger.log(message);
        Analytics.logException("604", new Exception(message));
        if (showToast) ToastUtils.showToast(R.string.message_unknown_error);
    }

    /**
     * Unlike most helpers, this one always shows the error toast.
     */
    private void logInvalidTabataId(String methodName) {
        final String message = "tabata id < 0 in method " + methodName;
        Logger.log(message);
        Analytics.logException("605", new Exception(message));
        ToastUtils.showToast(R.string.message_unknown_error);
    }

    private void logNullActivity(boolean showToast, String methodName) {
        final String message = "activity == null in method " + methodName;
        Logger.log(message);
        Analytics.logException("606", new Exception(message));
        if (showToast) ToastUtils.showToast(R.string.message_unknown_error);
    }

    /**
     * Only logs and reports; it never shows a toast.
     */
    private void logShouldNeverHappen(String methodName) {
        final String message = "should never happen in method " + methodName;
        Logger.log(message);
        Analytics.logException("607", new Exception(message));
    }

    /**
     * Reported as an exception only to count how often the undo double tap occurs.
     */
    private void logFastUndoClick(String methodName) {
        final String message = "not an error if happens rarely, fast undo double click in method " +
            methodName;
        Logger.log(message);
        Analytics.logException("582", new Exception(message));
    }

    /**
     * Shown when buildIntervals returns null or an empty list during a preview.
     */
    private void logEmptyIntervals(boolean showToast, String methodName) {
        final String message = "intervals null or empty in method " + methodName;
        Logger.log(message);
        Analytics.logException("1055", new Exception(message));
        if (showToast) ToastUtils.showToast(R.string.message_unknown_error);
    }

    /**
     * Reported each time either 500 ms click guard ignores a click.
     */
    private void logFastDoubleClick(String methodName) {
        final String message = "not an error if happens rarely, fast double click in method " +
            methodName;
        Logger.log(message);
        Analytics.logException("1482", new Exception(message));
    }
}
