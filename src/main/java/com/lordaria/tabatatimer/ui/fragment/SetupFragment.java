package com.lordaria.tabatatimer.ui.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomizeIntervalsAdapter;
import com.lordaria.tabatatimer.ui.adapter.SetupIntervalsAdapter;
import com.lordaria.tabatatimer.ui.dialog.DescriptionDialog;
import com.lordaria.tabatatimer.ui.dialog.ImageDialog;
import com.lordaria.tabatatimer.ui.dialog.RepsMetronomeBpmDialog;
import com.lordaria.tabatatimer.ui.dialog.TimeDialog;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.touch.DragStartListener;
import com.lordaria.tabatatimer.util.touch.ItemTouchCallback;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Setup screen with two layouts: a simple form of SetupItem rows, or a reorderable list of
 * intervals. AppPreferences.hasIntervals() decides which one is shown. The fragment is also the
 * listener for the rows, the list items, drag start, back press and the Google Fit sign-in result.
 */
public class SetupFragment extends Fragment implements GoogleFitActivity.SignInFailureCallback,
        GoogleFitActivity.SignInResultCallback, CustomizeIntervalsAdapter.OnIntervalClickListener,
        SetupItem.OnValueChangeListener, SetupItem.OnDurationChangeListener,
        SetupItem.OnRepsChangeListener, SetupItem.OnResetListener, BackPressHandler, DragStartListener {

    public static SetupFragment newInstance() {
        return new SetupFragment();
    }

    @BindView(R.id.intervalsUI) RelativeLayout intervalsUI;
    @BindView(R.id.listHint) TextView listHint;
    @BindView(R.id.simpleUI) ScrollView simpleUI;
    @BindView(R.id.recyclerView) RecyclerView recyclerView;
    @BindView(R.id.fabScrollToTop) FloatingActionButton fabScrollToTop;
    @BindView(R.id.fabMenu) FloatingActionMenu fabMenu;
    @BindView(R.id.prepare) SetupItem prepare;
    @BindView(R.id.work) SetupItem work;
    @BindView(R.id.rest) SetupItem rest;
    @BindView(R.id.cycles) SetupItem cycles;
    @BindView(R.id.tabatasCount) SetupItem tabatasCount;
    @BindView(R.id.restBetweenTabatas) SetupItem restBetweenTabatas;
    @BindView(R.id.coolDown) SetupItem coolDown;
    @BindView(R.id.add) MaterialButton addWorkout;
    @BindView(R.id.workoutsList) MaterialButton workoutsList;
    @BindView(R.id.snackbarContainer) CoordinatorLayout snackbarContainer;
    @BindView(R.id.snackbarContainerSimpleUI) CoordinatorLayout snackbarContainerSimpleUI;

    private int currentPosition;
    private Snackbar infoSnackbar;
    private boolean snackbarShown;
    private int cycleCount;
    private boolean doNotRepeatFirstAndLast;
    private boolean dialogShowing;
    private HashMap<Integer, String> descriptionsById;
    private HashMap<Integer, String> imagesById;
    private PopupMenuWrapper menuWrapper;
    private AlertDialog menuDialog;
    private int selectedPosition;
    private int selectedValue;
    private boolean moveInProgress;
    private boolean swipeInProgress;
    private boolean restoreInProgress;
    private PopupMenuWrapper itemMenuWrapper;
    private AlertDialog itemMenuDialog;
    private PopupMenuWrapper titleMenuWrapper;
    private AlertDialog titleMenuDialog;
    private ObjectAnimator hintAnimator;
    private ValueAnimator fadeInAnimator;
    private ValueAnimator fadeAnimator;
    private ObjectAnimator fabAnimator;
    private boolean hintFadingIn;
    private boolean hintFadingOut;

    private int maxImages;
    private int maxImageSize;
    private int maxIntervalsForSmoothScroll;
    private int fabScrollThreshold;
    private int animationDuration;
    private int tooltipDelay;
    private int fastAnimationDuration;
    private int fastAnimationStep;
    private int hintMaxLines;
    private int deleteMessageShownMax;

    private ActionBar actionBar;
    private Toolbar toolbar;
    private View backgroundView;
    private TextView titleText;
    private boolean isInitialized;

    private Unbinder unbinder;
    private Bundle savedState;

    private SetupIntervalsAdapter intervalsAdapter;
    private LinearLayoutManager layoutManager;
    private ItemTouchHelper itemTouchHelper;
    private Snackbar deleteSnackbar;
    private boolean isTouchInProgress;
    private int intervalCount;
    private ArrayList<Interval> intervals;
    private int descriptionIndex;
    private int imageIndex;

    private boolean needsRecreate;
    private boolean dialogsChecked;

    private Runnable pendingRunnable;
    private com.a.e mainTooltip;
    private com.a.e secondaryTooltip;
    private Runnable listTooltipsRunnable;
    private com.a.e listTooltip;
    private com.a.e itemTooltip;
    private com.a.e itemTitleTooltip;
    private com.a.e itemTimeTooltip;
    private com.a.e itemMenuTooltip;
    private com.a.e fabTooltip;
    private boolean tooltipsShown;
    private boolean listTooltipsShown;
    private boolean tooltipsCancelled;

    private long lastBackPressTime;
    private Toast exitToast;
    private long lastClickTime;
    private long animStartTime;
    private long lastScrollTime;

    private boolean changesPending;
    private String savedTitle;
    private boolean titleChanged;
    private String descriptionText;

    private int minSets;
    private boolean updateRequested;
    private com.google.android.play.core.a.b_2 appUpdateManager;
    private com.google.android.play.core.install.b_2 installStateListener;
    private boolean hasSavedWorkout;
    private int coolDownCycles;
    private boolean doNotRepeatDefault;
    private int maxDurationSeconds;
    private int maxIntervalCount;

    /**
     * These stay -1 until loadConfigValues reads them from resources in onCreate.
     */
    private int intervalMinReps = -1;
    private int intervalMaxReps = -1;
    private int lastSelectedPosition = -1;

    /**
     * These initializers read preferences when the fragment object is constructed, before onCreate
     * runs.
     */
    private boolean isSoundEnabled = AppPreferences.isSkipLastRestBeforeRestBetweenSets();
    private boolean isSoundEnabledCurrent = isSoundEnabled;
    private boolean ignoreRest = AppPreferences.isSkipLastSetRest();
    private boolean ignoreRestCurrent = ignoreRest;
    private boolean isBeepOn = AppPreferences.isLegacyRestBetweenSets();
    private boolean isBeepOnCurrent = isBeepOn;
    private boolean globalOptionEnabled = AppPreferences.isGlobalOptionEnabled();
    private boolean animateScroll = AppPreferences.isMinutes();
    private boolean animateScrollCurrent = animateScroll;
    private String initialTextSetting = AppPreferences.getTextSetting();
    private String initialNameSetting = AppPreferences.getNameSetting();
    private boolean initialFlagSetting = AppPreferences.isFlagSetting();
    private String initialModeSetting = AppPreferences.getModeSetting();
    private final StringBuilder timeBuilder = new StringBuilder(8);
    private final StringBuilder infoBuilder = new StringBuilder(100);
    private int lastTotalTime = -1;
    private int lastIntervalsCount = -1;
    private int lastWorkValue = -1;
    private int lastRestValue = -1;
    private int lastCyclesValue = -1;
    private int lastTabatasValue = -1;
    private int lastRestBetweenValue = -1;
    private int lastCoolDownValue = -1;
    private int lastPrepareValue = -1;
    private int lastRecyclerPosition = -1;
    private int lastImageIndex = -1;

    public void markNeedsRecreate() {
        needsRecreate = true;
    }

    public void markNeedsReload() {
        dialogsChecked = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadConfigValues();
        if (savedInstanceState != null) {
            // The fragment's own state sits in a nested bundle keyed by the class's simple name.
            // Without saved state, savedState stays null and restoreState reads everything from
            // preferences.
            savedState = savedInstanceState.getBundle(getClass().getSimpleName());
        }
        setHasOptionsMenu(true);

        // Only the *Current copies take the saved workout's own settings. The plain fields keep
        // the global values loaded when the object was constructed.
        if (AppPreferences.hasId()) {
            Tabata tabata = TabataStorage.getById(AppPreferences.getId());
            if (tabata != null && tabata.hasSettings()) {
                isSoundEnabledCurrent = AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata);
                ignoreRestCurrent = AppPreferences.isSkipLastSetRest(tabata);
                isBeepOnCurrent = AppPreferences.isLegacyRestBetweenSetsFor(tabata);
                animateScrollCurrent = AppPreferences.isMinutes(tabata);
            }
        }
    }

    /**
     * Limits and durations are read from resources once per fragment creation.
     */
    private void loadConfigValues() {
        minSets = ResourceUtils.getInteger(R.integer.tabatas_count_min_value);
        intervalMinReps = ResourceUtils.getInteger(R.integer.interval_reps_count_min_value);
        intervalMaxReps = ResourceUtils.getInteger(R.integer.interval_reps_count_max_value);

        coolDownCycles = ResourceUtils.getInteger(R.integer.tabatas_count_default_value);
        doNotRepeatDefault = ResourceUtils.getBoolean(R.bool.do_not_repeat_first_prepare_and_last_cool_down_default_value);

        maxDurationSeconds = ResourceUtils.getInteger(R.integer.max_workout_total_time);
        maxIntervalCount = ResourceUtils.getInteger(R.integer.max_workout_intervals_count);
        maxImages = ResourceUtils.getInteger(R.integer.max_workout_intervals_count_with_images);
        maxImageSize = ResourceUtils.getInteger(R.integer.max_intervals_images_and_descriptions_length);
        maxIntervalsForSmoothScroll = ResourceUtils.getInteger(R.integer.max_intervals_count_for_smooth_scroll);
        // The scroll-to-top threshold is an interval index, doubled on tablets because more rows
        // fit on screen. For example, a resource value of 10 gives 10 on phones and 20 on tablets.
        fabScrollThreshold = ResourceUtils.getInteger(R.integer.interval_index_to_show_scroll_to_top) * (ResourceUtils.isTablet() ? 2 : 1);
        animationDuration = ResourceUtils.getInteger(R.integer.argb_edit_tabata_animation_duration);

        tooltipDelay = ResourceUtils.getInteger(R.integer.show_tooltips_delay_in_millis);

        fastAnimationDuration = ResourceUtils.getInteger(R.integer.argb_fast_animation_duration);
        // Integer division splits the fast animation into 20 steps. For example, 300 ms gives a 15
        // ms step, and any duration under 20 ms gives a step of 0.
        fastAnimationStep = fastAnimationDuration / 20;

        hintMaxLines = ResourceUtils.getInteger(R.integer.list_hint_text_max_lines);
        deleteMessageShownMax = ResourceUtils.getInteger(R.integer.max_swipe_interval_to_delete_message_shown_count);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup, container, false);
        unbinder = ButterKnife.bind(this, view);

        setupToolbar();
        applyTimeUnits();

        // This must run after ButterKnife.bind, because restoring touches the bound rows, list and
        // hint views.
        restoreState(savedState, true);

        TooltipCompat.setTooltipText(workoutsList, ResourceUtils.getString(R.string.title_tabatas_list));
        TooltipCompat.setTooltipText(addWorkout, ResourceUtils.getString(R.string.action_add));

        // The flag is cleared before loading, so an imported setup is applied only once, on the
        // first view creation after the import.
        if (AppPreferences.isImportUpdateSetupScreen()) {
            AppPreferences.setImportUpdateSetupScreen(false);
            loadSettings();
            applyImportedSetup();
        }

        restoreStartupDialogs(savedInstanceState);

        // This is reset only after the whole view has been rebuilt.
        needsRecreate = false;
        return view;
    }

    private void setupToolbar() {
        if (getActivity() != null) {
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            toolbar = getActivity().findViewById(R.id.toolbar);
            backgroundView = getActivity().findViewById(R.id.toolbarWithWorkoutInfo);
            if (backgroundView != null) {
                titleText = getActivity().findViewById(R.id.toolbarWorkoutInfo);
                // Visibility is set only when the title is not already visible.
                if (titleText != null && titleText.getVisibility() != View.VISIBLE) {
                    titleText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void applyTimeUnits() {
        if (AppPreferences.hasColorId()) {
            applyBackgroundColor(ColorHelper.getBgColor(AppPreferences.getColorId()));
            setStatusAndNavigationBarColor(ColorHelper.getStatusBarColor(AppPreferences.getColorId()));
        } else {
            applyBackgroundColor(ColorHelper.primaryColor);
            setStatusAndNavigationBarColor(ColorHelper.primaryDarkColor);
        }
    }

    @SuppressWarnings("unchecked")
    private void restoreState(Bundle savedInstanceState, boolean applySummary) {
        boolean showIntervals = AppPreferences.hasIntervals();
        showSimpleUi(showIntervals);
        if (showIntervals) {
            restoreIntervals(savedInstanceState);
        } else {
            restoreSetupItems(savedInstanceState);
        }

        // On a fresh start the description and image maps are parsed from stored JSON, and an
        // empty string leaves the map null. On restore they come from bundle keys "24" and "25".
        // Images use the legacy id-map parser.
        if (savedInstanceState == null) {
            String setDescriptionJson = AppPreferences.getSetDescriptions();
            descriptionsById = !AppUtils.isEmpty(setDescriptionJson) ? TabataStorage.idMapFromJson(setDescriptionJson) : null;
        } else {
            descriptionsById = (HashMap<Integer, String>) savedInstanceState.getSerializable("24");
        }

        if (savedInstanceState == null) {
            String setImagePathsJson = AppPreferences.getSetImages();
            imagesById = !AppUtils.isEmpty(setImagePathsJson) ? TabataStorage.idMapFromJsonLegacy(setImagePathsJson) : null;
        } else {
            imagesById = (HashMap<Integer, String>) savedInstanceState.getSerializable("25");
        }

        // This is false both with no saved state and when key "26" is absent.
        hasSavedWorkout = savedInstanceState != null && savedInstanceState.getBoolean("26");
        if (applySummary) {
            updateSummary(true);
        }
    }

    /**
     * Passing true shows the intervals list and hides the simple form; the two are never visible
     * together.
     */
    private void showSimpleUi(boolean showIntervals) {
        simpleUI.setVisibility(showIntervals ? View.GONE : View.VISIBLE);
        intervalsUI.setVisibility(showIntervals ? View.VISIBLE : View.GONE);
    }

    private void restoreSetupItems(Bundle savedInstanceState) {
        // Listeners are cleared before any value is restored and attached again only after every
        // row is set and redrawn. Any change callback raised while restoring therefore finds no
        // listener and is not handled as a user edit.
        setValueListeners(null);

        // Each row reads preferences on a fresh start and the bundle otherwise. Missing bundle
        // keys default to 1 for work, cycles and tabatas count, and to 0 for the rest.
        prepare.setValue(savedInstanceState == null ? AppPreferences.getPrepare2() : savedInstanceState.getInt("1", 0));

        work.setValue(savedInstanceState == null ? AppPreferences.getWork() : savedInstanceState.getInt("2", 1));
        // Reps mode, reps count and BPM are restored together, along with the per-workout minutes
        // flag.
        work.setRepsMode(savedInstanceState == null ? AppPreferences.isWorkRepsMode() : savedInstanceState.getBoolean("3"),
                savedInstanceState == null ? AppPreferences.getWorkRepsCount() : savedInstanceState.getInt("4", 0),
                savedInstanceState == null ? AppPreferences.getWorkRepsBpm() : savedInstanceState.getInt("5", 0),
                animateScrollCurrent);
        work.setDescription(savedInstanceState == null ? AppPreferences.getWorkDescription() : savedInstanceState.getString("6"));
        work.setImage(savedInstanceState == null ? AppPreferences.getWorkImage() : savedInstanceState.getString("7"));

        rest.setValue(savedInstanceState == null ? AppPreferences.getRest() : savedInstanceState.getInt("8", 0));
        rest.setRepsMode(savedInstanceState == null ? AppPreferences.isRestRepsMode() : savedInstanceState.getBoolean("9"),
                savedInstanceState == null ? AppPreferences.getRestRepsCount() : savedInstanceState.getInt("10", 0),
                savedInstanceState == null ? AppPreferences.getRestRepsBpm() : savedInstanceState.getInt("11", 0),
                animateScrollCurrent);
        rest.setDescription(savedInstanceState == null ? AppPreferences.getRestDescription() : savedInstanceState.getString("12"));
        rest.setImage(savedInstanceState == null ? AppPreferences.getRestImage() : savedInstanceState.getString("13"));

        cycles.setValue(savedInstanceState == null ? AppPreferences.getCycles() : savedInstanceState.getInt("14", 1));

        tabatasCount.setValue(savedInstanceState == null ? AppPreferences.getTabatasCount() : savedInstanceState.getInt("15", 1));
        restBetweenTabatas.setValue(savedInstanceState == null ? AppPreferences.getRestBetweenTabatas() : savedInstanceState.getInt("16", 0));
        coolDown.setValue(savedInstanceState == null ? AppPreferences.getCoolDown() : savedInstanceState.getInt("17", 0));

        // All rows are redrawn only after every value is set, each using the per-workout minutes
        // flag.
        prepare.updateDisplay(false, animateScrollCurrent);
        work.updateDisplay(false, animateScrollCurrent);
        rest.updateDisplay(false, animateScrollCurrent);
        cycles.updateDisplay(false, animateScrollCurrent);
        tabatasCount.updateDisplay(false, animateScrollCurrent);
        restBetweenTabatas.updateDisplay(false, animateScrollCurrent);
        coolDown.updateDisplay(false, animateScrollCurrent);

        setValueListeners(this);
        setMinutesListeners(this);
        setTitleListeners(this);
        setDescriptionListeners(this);

        scheduleTooltips();
    }

    private void setValueListeners(SetupItem.OnResetListener listener) {
        prepare.setOnValueChangedListener(listener);
        work.setOnValueChangedListener(listener);
        rest.setOnValueChangedListener(listener);
        cycles.setOnValueChangedListener(listener);
        tabatasCount.setOnValueChangedListener(listener);
        restBetweenTabatas.setOnValueChangedListener(listener);
        coolDown.setOnValueChangedListener(listener);
    }

    /**
     * Only the time-valued rows get this listener; cycles and tabatasCount are counts.
     */
    private void setMinutesListeners(SetupItem.OnDurationChangeListener listener) {
        prepare.setOnMinutesClickedListener(listener);
        work.setOnMinutesClickedListener(listener);
        rest.setOnMinutesClickedListener(listener);
        restBetweenTabatas.setOnMinutesClickedListener(listener);
        coolDown.setOnMinutesClickedListener(listener);
    }

    /**
     * Only the work and rest rows take title and description listeners.
     */
    private void setTitleListeners(SetupItem.OnRepsChangeListener listener) {
        work.setOnTitleClickedListener(listener);
        rest.setOnTitleClickedListener(listener);
    }

    private void setDescriptionListeners(SetupItem.OnValueChangeListener listener) {
        work.setOnDescriptionClickedListener(listener);
        rest.setOnDescriptionClickedListener(listener);
    }

    private void restoreIntervals(Bundle savedInstanceState) {
        // The hint starts fully transparent. showListHint runs only at the end of a successful
        // rebuild.
        if (listHint != null) {
            listHint.setAlpha(0f);
        }

        // Description and image indices start at 0 when there is no saved state.
        descriptionIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt("19", 0);
        imageIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt("20", 0);

        // If the bundle lacks key "21", the default is the tabatas_count default value, not
        // minSets.
        cycleCount = savedInstanceState == null ? AppPreferences.getIntervalsSetsCount() : savedInstanceState.getInt("21", coolDownCycles);
        // Whether it comes from preferences or the bundle, the set count never goes below minSets.
        // For example, a stored 0 with a minimum of 1 becomes 1 and is logged as unexpected.
        if (cycleCount < minSets) {
            logUnexpected("11");
            cycleCount = minSets;
        }
        doNotRepeatFirstAndLast = savedInstanceState == null ? AppPreferences.getDoNotRepeatFirstPrepareAndLastCoolDown() : savedInstanceState.getBoolean("22", doNotRepeatDefault);
        // If the bundle lacks key "23", the default is the inverse of ignoreRest, which is the
        // global preference and not the per-workout ignoreRestCurrent.
        dialogShowing = savedInstanceState == null ? AppPreferences.getIntervalsSkipLastRest() : savedInstanceState.getBoolean("23", !ignoreRest);

        ArrayList<Interval> list;
        // A saved bundle without the "18" list falls back to the intervals stored as JSON, as on a
        // fresh start. If neither source gives a list, list stays null and the branch below resets
        // to defaults.
        if (savedInstanceState == null || savedInstanceState.getParcelableArrayList("18") == null) {
            String intervalsJson = AppPreferences.getIntervals();
            if (!AppUtils.isEmpty(intervalsJson)) {
                list = TabataStorage.intervalsFromJson(intervalsJson);
            } else {
                logIntervalsEmpty(false, "3");
                list = null;
            }
        } else {
            list = savedInstanceState.getParcelableArrayList("18");
        }

        // This early return skips the adapter, touch helper, dialog scrolling, scroll listener,
        // hint and tooltips. Everything after this point may assume a non-null list.
        if (list == null) {
            logIntervalsNull(true, "1");
            logUnexpected("1");
            resetIntervalsToDefault();
            return;
        }

        // With change animations off, updating a single interval in place redraws it without the
        // default cross-fade.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // Item updates do not resize the RecyclerView itself, so it can skip a full layout pass
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        intervalsAdapter = new SetupIntervalsAdapter(list, this, this, this, animateScrollCurrent);
        recyclerView.setAdapter(intervalsAdapter);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        ItemTouchCallback touchCallback = new ItemTouchCallback(intervalsAdapter);
        touchCallback.setLongPressDragEnabled(false);
        touchCallback.setSwipeEnabled(false);
        touchCallback.setDragThreshold(5);
        // The touch helper field outlives each view, so the previous helper is detached before a
        // new one is created. Only the new helper then handles touches on the list.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        initFabListeners();
        applyFabColors();

        // Keep an open dialog's interval on screen after the list is rebuilt.
        TimeDialog timeDialog = (TimeDialog) FragmentHelper.findFragmentByTag(getFragmentManager(), "tag_time_dialog");
        if (FragmentHelper.isFragmentAdded(timeDialog)) {
            int position = timeDialog.getPosition();
            // A negative position means the dialog is not tied to an interval, so the list is not
            // scrolled.
            if (position >= 0) {
                scrollToPosition(position);
            }
        }

        DescriptionDialog descriptionDialog = (DescriptionDialog) FragmentHelper.findFragmentByTag(getFragmentManager(), "tag_description_dialog");
        if (FragmentHelper.isFragmentAdded(descriptionDialog)) {
            int position = descriptionDialog.getSetIndex();
            if (position >= 0) {
                scrollToPosition(position);
            }
        }

        ImageDialog imageDialog = (ImageDialog) FragmentHelper.findFragmentByTag(getFragmentManager(), "tag_image_dialog");
        if (FragmentHelper.isFragmentAdded(imageDialog)) {
            int position = imageDialog.getIndex();
            if (position >= 0) {
                scrollToPosition(position);
            }
        }

        RepsMetronomeBpmDialog repsDialog = (RepsMetronomeBpmDialog) FragmentHelper.findFragmentByTag(getFragmentManager(), "tag_reps_metronome_bpm_dialog");
        if (FragmentHelper.isFragmentAdded(repsDialog)) {
            int position = repsDialog.getPosition();
            if (position >= 0) {
                scrollToPosition(position);
            }
        }

        // On every scroll, the hint's visibility and the scroll-to-top button are updated to match
        // the list position.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateHintVisibility();
                updateScrollToTopFab();
            }
        });

        showListHint();
        scheduleRecyclerTooltips();
    }
}
