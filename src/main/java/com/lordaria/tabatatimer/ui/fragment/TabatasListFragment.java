/*
 * Shows the stored workouts as cards and handles the actions on them: filtering by type, color,
 * favorites and search text, selecting cards to build a sequence, swiping to delete with undo,
 * copying, shuffling, sharing, pinning and starting a workout. TabataStorage holds the stored list
 * and TabatasListAdapter holds a separate copy, so edits change both and then refresh the empty
 * state, title and colors as needed. The toolbar, status bar and floating buttons take the color
 * of the first visible card. onStart reapplies changed settings, shows at most one pending prompt,
 * and otherwise asks Play Core whether an app update exists.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.activity.TimerActivity;
import com.lordaria.tabatatimer.ui.adapter.TabatasListAdapter;
import com.lordaria.tabatatimer.ui.dialog.AndroidWearLimitDialog;
import com.lordaria.tabatatimer.ui.dialog.BackgroundRestrictedDialog;
import com.lordaria.tabatatimer.ui.dialog.BackgroundRestrictionsSendDialog;
import com.lordaria.tabatatimer.ui.dialog.ChannelNotificationsDialog;
import com.lordaria.tabatatimer.ui.dialog.CreateSequencesDialog;
import com.lordaria.tabatatimer.ui.dialog.CustomIntervalsCyclesDialog;
import com.lordaria.tabatatimer.ui.dialog.CustomizeIntervalsInfoDialog;
import com.lordaria.tabatatimer.ui.dialog.DeleteWorkoutDialog;
import com.lordaria.tabatatimer.ui.dialog.DoNotEditDemoWorkoutDialog;
import com.lordaria.tabatatimer.ui.dialog.FinishCurrentWorkoutDialog;
import com.lordaria.tabatatimer.ui.dialog.GetPremiumDialog;
import com.lordaria.tabatatimer.ui.dialog.GetPremiumInfoDialog;
import com.lordaria.tabatatimer.ui.dialog.MinutesOptionDialog;
import com.lordaria.tabatatimer.ui.dialog.NotificationsDialog;
import com.lordaria.tabatatimer.ui.dialog.ShareWorkoutDialog;
import com.lordaria.tabatatimer.ui.dialog.ShortcutActionDialog;
import com.lordaria.tabatatimer.ui.dialog.ShowListOfIntervalsDialog;
import com.lordaria.tabatatimer.ui.dialog.ShuffleIntervalsDialog;
import com.lordaria.tabatatimer.ui.dialog.ShuffleSequenceDialog;
import com.lordaria.tabatatimer.ui.dialog.SkipLastRestOptionDialog;
import com.lordaria.tabatatimer.ui.dialog.SoundSettingsDialog;
import com.lordaria.tabatatimer.ui.dialog.TaskRemovedDialog;
import com.lordaria.tabatatimer.ui.dialog.TtsErrorDialog;
import com.lordaria.tabatatimer.ui.dialog.WhatsNewDialog;
import com.lordaria.tabatatimer.ui.dialog.WorkoutTooLongDialog;
import com.lordaria.tabatatimer.ui.dialog.WorkoutsListShortcutDialog;
import com.lordaria.tabatatimer.ui.service.BackgroundService;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.FitSessionManager;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.PromoPolicy;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.WorkoutTooLongBecauseOfIntervalsCountException;
import com.lordaria.tabatatimer.util.WorkoutTooLongBecauseOfIntervalsImageCountException;
import com.lordaria.tabatatimer.util.WorkoutTooLongBecauseOfTotalTimeException;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerContract;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerDialog;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.IoUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.core.decoration.SpacingItemDecoration;
import com.lordaria.tabatatimer.util.touch.ItemTouchCallback;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.tooltip.Tooltip;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fragment is itself the listener for search, search expand and collapse, card actions, Fit
 * sign-in, back press and the color picker. onStop clears the search and color picker listeners,
 * and onStart sets them again, so the fragment never receives those callbacks while stopped.
 */
public class TabatasListFragment extends Fragment
		implements MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener, GoogleFitActivity.SignInResultCallback,
		GoogleFitActivity.SignInFailureCallback, TabatasListAdapter.OnItemActionListener, BackPressHandler,
		ColorPickerContract.ColorPickedListener {
   /**
    * Tag under which the color picker dialog is added to the child fragment manager. onStart looks
    * the dialog up by the same literal after recreation and sets this fragment as its listener
    * again, since the listener is not kept across recreation.
    */
   private static final String TAG_COLOR_PICKER = "tag_color_picker";

   // type filter values
   private static final int ALL = 0;
   private static final int SIMPLE = 1;
   private static final int CUSTOM_INTERVALS = 2;
   /**
    * These four values are stored in typeFilter. getTypeFilterIcon, getTypeFilterLabel and
    * filterTabatas test the literals 0 to 3 directly instead of these names, so a new value needs
    * a case in each of them.
    */
   private static final int SEQUENCES = 3;
    /**
     * Delay in milliseconds before scheduleAnimatorCheck runs after an insertion.
     */
    private static final int DELAY = 32;
    /**
     * Window for double back to exit in handleBackPress: the first press records the time and
     * shows a toast, and a second press less than 2500 ms later is passed on to the activity.
     */
    private static final long BACK_PRESS_DELAY = 2500;

	/**
	 * The views annotated with BindView are filled by ButterKnife in onCreateView and set back to
	 * null by unbinder.unbind() in onDestroyView, which is why many methods check them for null
	 * before use.
	 */
	@BindView(R.id.recyclerView)
	RecyclerView recyclerView;
	@BindView(R.id.listHint)
	TextView listHint;
	@BindView(R.id.emptyState)
	TextView emptyState;
	@BindView(R.id.fabMenu)
	FloatingActionMenu fabMenu;
	@BindView(R.id.fabScrollToTop)
	FloatingActionButton fabScrollToTop;
	@BindView(R.id.snackbarContainer)
	CoordinatorLayout snackbarContainer;
	/**
	 * Non-null only between onCreateView and onDestroyView. onPrepareOptionsMenu checks it to tell
	 * whether the view exists before it sets up the search view.
	 */
	private Unbinder unbinder;
	/**
	 * The next five views belong to the toolbar filters row in the activity layout, not to this
	 * fragment's view. initFilterViews looks them up only when the row is shown, so they stay null
	 * otherwise and callers fall back to menu items.
	 */
	private TextView typeFilterText;
	private TextView workoutInfoText;
	private ImageButton colorFilterButton;
	private ImageButton favoritesButton;
	private ImageButton expandCollapseButton;
	private Toolbar toolbar;
	private ActionBar actionBar;
	/**
	 * Navigation icon saved when selection mode puts the close icon on the toolbar.
	 * updateNavigationIcon and onStop put it back and clear this field.
	 */
	private Drawable originalNavIcon;
	/**
	 * Activity view that wraps the toolbar and the filters row. When it exists, background colors
	 * are applied to it instead of to the action bar.
	 */
	private View toolbarContainer;
	/**
	 * Holds the view found by R.id.toolbarFilters. Null means the activity layout has no filters
	 * row, and the type, color, favorites and expand actions are then shown as menu items instead.
	 */
	private View emptyListView;
	private SearchView searchView;
	private MenuItem searchMenuItem;
	private MenuItem actionMenuItem;
	/**
	 * Bundle with this fragment's own keys "1" to "10", stored inside the instance state under the
	 * class's simple name. onCreate restores it, and saveState rebuilds it from the current
	 * fields.
	 */
	private Bundle savedState;
	private TabatasListAdapter adapter;
	/**
	 * LinearLayoutManager when the column count resource is 1, StaggeredGridLayoutManager
	 * otherwise; getFirstVisiblePosition and scrollToPositionSafe branch on which one it is.
	 */
	private RecyclerView.LayoutManager layoutManager;
	private ItemTouchHelper itemTouchHelper;
	private Snackbar undoSnackbar;
	private Snackbar infoSnackbar;
	/**
	 * Both dialogs are kept so onStop can dismiss them if still showing; confirmDialog is the card
	 * action list, infoDialog the type filter list.
	 */
	private AlertDialog confirmDialog;
	private AlertDialog infoDialog;
	private ColorPickerDialog colorPicker;
	private Tooltip hintTooltip;
	private Tooltip filterTooltip;
	private Tooltip menuTooltip;
	private PopupMenuWrapper popup;
	private PopupMenuWrapper typeFilterPopup;
	private Toast exitToast;
	/**
	 * Running color and hint animators are kept so they can be ended before a new one starts,
	 * which keeps two blends from fighting over the same view.
	 */
	private ObjectAnimator toolbarColorAnimator;
	private ValueAnimator statusBarColorAnimator;
	private ValueAnimator fabColorAnimator;
	private ObjectAnimator hintAnimator;
	/**
	 * Pending tooltip task. scheduleTooltips only posts a new one while this is null, and
	 * cancelTooltips uses it both as a flag and to remove the task from the queue.
	 */
	private Runnable tooltipRunnable;
	/**
	 * Time stamps for 500 ms double-tap guards: lastClickTime for toolbar menu actions and filter
	 * buttons, lastClickTime2 for card taps and the start button, lastMenuClickTime for a card's
	 * overflow button.
	 */
	private long lastClickTime;
	private long lastClickTime2;
	private long lastMenuClickTime;
	/**
	 * Time of the first back press in the double back to exit check.
	 */
	private long lastBackPressTime;
	/**
	 * Workout size limits read from integer resources in loadConstants and checked by
	 * exceedsWorkoutLimits before a workout is copied, previewed, shared, pinned or saved as a
	 * sequence.
	 */
	private int maxTotalTime;
	private int maxIntervalsCount;
	private int maxIntervalsBeforeImageCheck;
	private int maxImagesCount;
	private int colorAnimationDuration;
	private int animationDuration;
	private int animationStep;
	/**
	 * Count above which createSequence jumps to the top instead of smooth scrolling, so a long
	 * list is not animated item by item.
	 */
	private int scrollThreshold;
	private int maxSequencesCount;
	/**
	 * Adapter position of the card whose color tints the toolbar, normally the first visible card.
	 * updateColorsForPosition keeps it inside the list size.
	 */
	private int selectedPosition;
	/**
	 * Storage count seen last. Comparing it with TabataStorage.getCount() after recreation tells
	 * whether workouts were added meanwhile; edits set it again from storage.
	 */
	private int tabatasCount;
	/**
	 * Current type filter, one of ALL, SIMPLE, CUSTOM_INTERVALS or SEQUENCES; 0 means no type
	 * filter.
	 */
	private int typeFilter = 0;
	/**
	 * Index of the color used as filter, or -1 when no color filter is on; it is compared with
	 * Tabata.colorId.
	 */
	private int colorFilter = -1;
	/**
	 * Scratch array, one slot per grid column, passed to findFirstVisibleItemPositions; it stays
	 * null with a single column.
	 */
	private int[] selectedPositions;

	private boolean isPaused;
	private boolean updateRequested;
	/**
	 * While true, showPendingDialogs and scheduleTooltips return at once. onStart clears it right
	 * after its own check, so it covers one start only.
	 */
	private boolean dialogsChecked;
	private boolean firstScroll = true;
	private boolean selectionMode;
	/**
	 * Set when a workout was changed in storage in a way the cards do not yet show; the next
	 * onStart calls notifyDataSetChanged and clears it.
	 */
	private boolean adapterDirty;
	/**
	 * Set when a demo workout was started. The next onStart resets the selected workout if it is
	 * still that demo, then clears the flag.
	 */
	private boolean demoWorkoutStarted;
	private boolean searchExpanded;
	private boolean isSequenceMode;
	private boolean favoritesFilterOn;
	/**
	 * Set when something opens that may change premium state or settings. The next onStart then
	 * rebuilds the options menu and refreshes the favorites in the adapter.
	 */
	private boolean dialogPending;
	private boolean hasPendingUpdate;
	/**
	 * Guards undoDelete against a second tap on the same undo snackbar; showUndoSnackbar clears it
	 * for each new snackbar.
	 */
	private boolean undoPending;
	private boolean showTooltipsPending;
	private boolean legacyRemote = AppPreferences.isLegacyEnableBluetoothEvents();
	private boolean legacyASunset = AppPreferences.isLegacyShowAllBluetoothValues();
	/**
	 * soundStream, keepScreenOnValue and disableKeyguardValue are snapshots taken when the
	 * fragment is created. onStart compares each with the current preference and reapplies only
	 * the one that changed.
	 */
	private String soundStream = AppPreferences.getSoundStream();
	private boolean legacyPinTip = AppPreferences.isLegacyPinTipShown();
	private String keepScreenOnValue = AppPreferences.getKeepScreenOn();
	private String disableKeyguardValue = AppPreferences.getDisableKeyguard();
	private String searchQuery;

	private ItemTouchCallback swipeCallback;
	/**
	 * Snapshot compared in updateSwipeCallback and read by setupListHint to pick the hint text.
	 */
	private boolean swipeToDeleteDisabled = AppPreferences.isDisableSwipeToDeleteForWorkouts();
	private ImageButton typeFilterButton;
	/**
	 * Snapshots of the hint and animation settings, updated by updateHintsSetting and
	 * applyAnimationsSetting in onStart.
	 */
	private boolean hintsDisabled = AppPreferences.isDisableHints();
	private boolean animationsDisabled = AppPreferences.isDisableWorkoutsAnimation();
	/**
	 * Largest number of lines the list hint may take before adjustListHint falls back to a shorter
	 * text or hides it.
	 */
	private int maxHintLines;
	/**
	 * Number of cards that must scroll past before the scroll to top button shows;
	 * updateFabScrollToTop doubles it in compact mode.
	 */
	private int visibleThreshold;
	private int delayMillis;
	/**
	 * True while the hint fades in or out, so animateListHint and adjustListHint do not restart or
	 * override a fade in progress.
	 */
	private boolean hintFadingIn, hintFadingOut;
	private int scrollPosition;
	private int scrollOffset;
	private MenuItem searchItem;
	/**
	 * Set once an update flow started here; a later checkAppUpdate that is not due then only
	 * registers the install listener again.
	 */
	private boolean updateFlowStarted;
	private boolean skipLastRest = AppPreferences.isSkipLastSetRest();
	private int[] pickerColors;
	private Tooltip startTooltip;
	private Tooltip editTooltip;
	private Tooltip doneTooltip;
	/**
	 * Snapshots of the rest settings. updateAdapterSettings compares them with the preferences,
	 * and exceedsWorkoutLimits passes them to buildIntervals.
	 */
	private boolean keepRestBeforeCoolDown = AppPreferences.isKeepRestBeforeCoolDown();
	private boolean skipLastSetRest = AppPreferences.isSkipLastSetRest();
	private boolean skipLastRestBeforeRestBetweenSets = AppPreferences.isSkipLastRestBeforeRestBetweenSets();
	private boolean legacyRestBetweenSets = AppPreferences.isLegacyRestBetweenSets();
	private MenuItem searchMenuItem2;
	private TextView headerText;
	private int panelHeight;
	private int panelTargetHeight;
	private int[] viewLocation;
	private boolean pendingSearchSetup;
	private int listPaddingTop;
	private long lastAddedTabataId;
	private long lastSearchTime;
	private long lastScrollTime;
	private boolean whatsNewDialogShown;
	private boolean canBeHighlighted;
	private int lastScrollPosition;
	private ImageButton resetFiltersButton;
	private boolean viewCreated;
	private boolean needsRefresh;

	/**
	 * The update manager and its install listener are kept together so unregisterAppUpdateListener
	 * can detach the listener in onStop.
	 */
	private AppUpdateManager appUpdateManager;
	private InstallStateUpdatedListener installStateListener;

	/**
	 * The three flags go into the arguments bundle so they survive recreation;
	 * isAddToSequenceRequest, isFromSetupScreen and isNoSetupScreen read them back.
	 */
	public static TabatasListFragment newInstance(boolean addToSequenceRequest, boolean fromSetupScreen, boolean noSetupScreen) {
		TabatasListFragment fragment = new TabatasListFragment();
		Bundle args = new Bundle(3);
		args.putBoolean("arg_add_to_sequence_request", addToSequenceRequest);
		args.putBoolean("arg_from_setup_screen", fromSetupScreen);
		args.putBoolean("arg_no_setup_screen", noSetupScreen);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Public so the host can mark the prompts as handled for this start. While set,
	 * showPendingDialogs, scheduleTooltips and the Fit sync in onStart are skipped.
	 */
	public void setDialogsChecked() {
		dialogsChecked = true;
	}

	/**
	 * False both when getArguments() returns null and when the flag was never set.
	 */
	private boolean isAddToSequenceRequest() {
		return getArguments() != null && getArguments().getBoolean("arg_add_to_sequence_request");
	}

	/**
	 * Read only in applyToolbarColors: without saved state, the toolbar starts from the setup
	 * screen's color and animates to the workout's color.
	 */
	private boolean isFromSetupScreen() {
		return getArguments() != null && getArguments().getBoolean("arg_from_setup_screen");
	}

	/**
	 * Decides the up button, the empty state text, which preference chooses the card tap action,
	 * and whether double back to exit applies.
	 */
	private boolean isNoSetupScreen() {
		return getArguments() != null && getArguments().getBoolean("arg_no_setup_screen");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Constants load first because setupRecyclerView, the scroll listener and loadConstants'
		// users read them while the view is built.
		loadConstants();
		if (savedInstanceState != null) {
			// Only the nested bundle is read. Its keys must match the ones written in saveState;
			// key "4", the selected ids, is read later by setupRecyclerView from the same bundle.
			savedState = savedInstanceState.getBundle(getClass().getSimpleName());
		}
		if (savedState != null) {
			selectedPosition = savedState.getInt("1", 0);
			selectionMode = savedState.getBoolean("2");
			tabatasCount = savedState.getInt("3", 0);
			searchQuery = savedState.getString("5");
			typeFilter = savedState.getInt("6", 0);
			colorFilter = savedState.getInt("7", -1);
			favoritesFilterOn = savedState.getBoolean("8");
			demoWorkoutStarted = savedState.getBoolean("9");
			isSequenceMode = savedState.getBoolean("10");
		} else {
			// A fresh add-to-sequence screen opens straight into selection mode, so the first tap
			// selects a card.
			if (isAddToSequenceRequest()) {
				selectionMode = true;
			}
			// Baseline for the later check in setupRecyclerView and applyToolbarColors that tells
			// whether workouts were added.
			tabatasCount = TabataStorage.getCount();
		}
		// Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called.
		setHasOptionsMenu(true);
	}

	private void loadConstants() {
		maxTotalTime = ResourceUtils.getInteger(R.integer.max_workout_total_time);
		maxIntervalsCount = ResourceUtils.getInteger(R.integer.max_workout_intervals_count);
		maxIntervalsBeforeImageCheck = ResourceUtils.getInteger(R.integer.max_workout_intervals_count_with_images);
		maxImagesCount = ResourceUtils.getInteger(R.integer.max_intervals_images_and_descriptions_length);
		// Tablets show more cards at once, so the thresholds are scaled: a resource value of 10
		// gives a scroll threshold of 20 and a scroll to top threshold of 30 on a tablet, and 10
		// for both on a phone.
		scrollThreshold = ResourceUtils.getInteger(R.integer.max_tabatas_count_for_smooth_scroll)
				* (ResourceUtils.isTablet() ? 2 : 1);
		visibleThreshold = ResourceUtils.getInteger(R.integer.tabata_index_to_show_scroll_to_top)
				* (ResourceUtils.isTablet() ? 3 : 1);
		colorAnimationDuration = ResourceUtils.getInteger(R.integer.argb_fast_animation_duration);
		delayMillis = ResourceUtils.getInteger(R.integer.show_tooltips_delay_in_millis);
		animationDuration = ResourceUtils.getInteger(R.integer.argb_fast_animation_duration);
		animationStep = animationDuration / 20;
		maxHintLines = ResourceUtils.getInteger(R.integer.list_hint_text_max_lines);
		maxSequencesCount = ResourceUtils.getInteger(R.integer.max_sequence_2_workouts_message_shown_count);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tabatas_list, container, false);
		// Must run before any method below, since they read the bound views.
		unbinder = ButterKnife.bind(this, view);
		initToolbarViews();
		// Colors are applied before the list exists; applyToolbarColors reads storage directly,
		// not the adapter.
		applyToolbarColors();
		// The list is set up from the bundle restored in onCreate, while handleSavedState gets
		// the raw instance state.
		setupRecyclerView(savedState);
		// The import flag is cleared here because the list built just above already reads storage,
		// so onResume does not rebuild it a second time.
		if (AppPreferences.isImportUpdateWorkoutsList()) {
			AppPreferences.setImportUpdateWorkoutsList(false);
		}
		// Receives the raw instance state, so the first-start prompts run only when the fragment
		// was not recreated.
		handleSavedState(savedInstanceState);
		return view;
	}

	private void initToolbarViews() {
		if (getActivity() != null) {
			// The views come from the hosting activity, and the cast assumes an AppCompatActivity
			// host. Fields stay null when the activity is missing.
			actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
			toolbarContainer = getActivity().findViewById(R.id.toolbarWithWorkoutInfo);
			if (toolbarContainer != null) {
				workoutInfoText = (TextView) getActivity().findViewById(R.id.toolbarWorkoutInfo);
				// The workout info line in the toolbar belongs to other screens and is hidden
				// while the list shows.
				if (workoutInfoText != null && workoutInfoText.getVisibility() != View.GONE) {
					workoutInfoText.setVisibility(View.GONE);
				}
				emptyListView = getActivity().findViewById(R.id.toolbarFilters);
				if (emptyListView != null) {
					final boolean show = AppPreferences.isToolbarFiltersShown();
					// The row shows only with premium and at least one stored workout, and then
					// when the saved preference says so or a filter is active. Example: premium,
					// three workouts, preference off and colorFilter 2 gives a shown row and sets
					// the preference to true.
					final boolean shouldShow = !TabataStorage.isEmpty2() && PurchaseManager.hasPremium()
							&& (show || isFiltered());
					// The preference is kept in step with what is shown, so onPrepareOptionsMenu
					// reads the same state.
					if (shouldShow && !show) {
						AppPreferences.setToolbarFiltersShown(true);
					} else if (!shouldShow && show) {
						AppPreferences.setToolbarFiltersShown(false);
					}
					emptyListView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
					if (shouldShow) {
						initFilterViews();
					}
				} else {
					reportShouldNeverHappen("17");
				}
			}
		}
	}

	private void initFilterViews() {
		if (getActivity() != null) {
			typeFilterText = (TextView) getActivity().findViewById(R.id.typeFilter);
			colorFilterButton = (ImageButton) getActivity().findViewById(R.id.colorFilter);
			favoritesButton = (ImageButton) getActivity().findViewById(R.id.favoritesFilter);
			expandCollapseButton = (ImageButton) getActivity().findViewById(R.id.expandCards);
			// All four views are needed; if any is missing, none get listeners, and the missing
			// row is reported.
			if (typeFilterText != null && colorFilterButton != null &&
					favoritesButton != null && expandCollapseButton != null) {
				// The row is drawn from the current fields, so a restored filter shows right away
				// after recreation.
				typeFilterText.setCompoundDrawablesWithIntrinsicBounds(
						ResourceUtils.getDrawable(getTypeFilterIcon()), null, null, null);
				typeFilterText.setText(getTypeFilterLabel());
				TooltipCompat.setTooltipText(typeFilterText, ResourceUtils.getString(R.string.action_type_filter));
				final boolean hasColorFilter = hasColorFilter();
				colorFilterButton.setImageDrawable(ResourceUtils.getDrawable(hasColorFilter
						? R.drawable.ic_action_color : R.drawable.ic_action_color_outline));
				TooltipCompat.setTooltipText(colorFilterButton, ResourceUtils.getString(hasColorFilter
						? R.string.action_reset_color_filter : R.string.action_color_filter));
				favoritesButton.setImageDrawable(ResourceUtils.getDrawable(favoritesFilterOn
						? R.drawable.ic_action_favorite : R.drawable.ic_action_favorite_outline));
				TooltipCompat.setTooltipText(favoritesButton, ResourceUtils.getString(favoritesFilterOn
						? R.string.action_reset_favorites_filter : R.string.action_favorites_filter));
				// The expand icon and tooltip come from AppPreferences.isSmallCards here.
				final boolean isExpanded = AppPreferences.isSmallCards();
				expandCollapseButton.setImageDrawable(ResourceUtils.getDrawable(isExpanded
						? R.drawable.ic_action_expand_more : R.drawable.ic_action_expand_less));
				TooltipCompat.setTooltipText(expandCollapseButton, ResourceUtils.getString(isExpanded
						? R.string.action_expand_more : R.string.action_expand_less));
				// These listeners are cleared in onDestroyView along with the view fields.
				typeFilterText.setOnClickListener(v -> onTypeFilterClick(v));
				colorFilterButton.setOnClickListener(v -> onColorFilterClick(v));
				favoritesButton.setOnClickListener(v -> onFavoritesClick(v));
				expandCollapseButton.setOnClickListener(v -> onExpandClick(v));
			} else {
				reportShouldNeverHappen("18");
			}
		}
	}

	/**
	 * The row buttons go through the same handlers as the toolbar menu, which carry the checks for
	 * empty storage, a missing adapter and an open fab menu.
	 */
	private void onTypeFilterClick(View v) {
		showTypeFilterMenu();
	}

	private void onColorFilterClick(View v) {
		showColorFilterMenu();
	}

	private void onFavoritesClick(View v) {
		toggleFavoritesFilter();
	}

	private void onExpandClick(View v) {
		toggleExpandCollapse();
	}

	private void applyToolbarColors() {
		try {
			// The action bar may not be ready yet, so the lookup is tried once more; each miss is
			// reported with its own code and colors are left unchanged if it is still missing.
			if (actionBar == null) {
				initToolbarViews();
				reportNullActionBar(false, "1");
				if (actionBar == null) {
					reportNullActionBar(false, "2");
					return;
				}
			}
			// The up arrow is hidden when the list is the first screen, since there is nothing to
			// go back to.
			actionBar.setDisplayHomeAsUpEnabled(!isNoSetupScreen());
			// A saved position at or past the end of storage cannot name a card, so the default
			// colors are used.
			if (TabataStorage.getCount() <= selectedPosition) {
				applyActionBarColors(actionBar, ColorHelper.primaryColor, ColorHelper.primaryDarkColor);
				return;
			}
			int color;
			// More workouts than counted means some were added while the view was gone;
			// setupRecyclerView scrolls to position 0 in that case, so the first card's color is
			// used.
			if (TabataStorage.getCount() > tabatasCount) {
				final Tabata tabata = TabataStorage.getTabata(0);
				if (tabata == null) {
					reportNullTabata(false, "14");
					applyActionBarColors(actionBar, ColorHelper.primaryColor, ColorHelper.primaryDarkColor);
					return;
				}
				color = tabata.colorId;
			} else {
				final Tabata tabata = TabataStorage.getTabata(selectedPosition);
				if (tabata == null) {
					reportNullTabata(false, "1");
					applyActionBarColors(actionBar, ColorHelper.primaryColor, ColorHelper.primaryDarkColor);
					return;
				}
				color = tabata.colorId;
			}
			// Coming from the setup screen on a fresh start, the toolbar first takes that screen's
			// saved color and then animates to the workout's color.
			if (savedState == null && isFromSetupScreen()) {
				if (AppPreferences.hasColorId()) {
					int savedColor = AppPreferences.getColorId();
					applyActionBarColors(actionBar, ColorHelper.getBgColor(savedColor),
							ColorHelper.getStatusBarColor(savedColor));
				} else {
					applyActionBarColors(actionBar, ColorHelper.primaryColor, ColorHelper.primaryDarkColor);
				}
				animateColors(ColorHelper.getBgColor(color), ColorHelper.getStatusBarColor(color));
			} else {
				// With a type filter on, the card at selectedPosition in storage may not be the
				// one on screen, so the color comes from the color filter when one is set and is
				// the primary color otherwise.
				if (hasTypeFilter()) {
					if (!hasColorFilter()) {
						applyActionBarColors(actionBar, ColorHelper.primaryColor, ColorHelper.primaryDarkColor);
						return;
					}
					color = colorFilter;
				}
				applyActionBarColors(actionBar, ColorHelper.getBgColor(color), ColorHelper.getStatusBarColor(color));
			}
		} catch (Throwable t) {
			Analytics.logException("762", t);
		}
	}

	private void updateTitle() {
		if (actionBar == null) {
			// Same retry as in applyToolbarColors: the title is not set when the action bar is
			// still missing.
			initToolbarViews();
			reportNullActionBar(false, "3");
			if (actionBar == null) {
				reportNullActionBar(false, "4");
				return;
			}
		}
		String title;
		// In selection mode the title counts the selected cards and adds a " • " part per active
		// filter; the type label is added only without the filters row, which already shows it.
		// Example: 3 selected, no row, type SEQUENCES and favorites on gives "3 • <sequences
		// label> • <favorites label>".
		if (selectionMode) {
			if (adapter != null) {
				final int count = adapter.getSelectedCount();
				if (count > 0) {
					title = String.valueOf(count);
					if (typeFilterText == null && hasTypeFilter()) {
						title += " \u2022 " + getTypeFilterLabel();
					}
					if (hasColorFilter()) {
						title += " \u2022 " +
								ResourceUtils.getString(R.string.color_filter);
					}
					if (favoritesFilterOn) {
						title += " \u2022 " +
								ResourceUtils.getString(R.string.favorites_filter);
					}
				} else {
					// With nothing selected the title names the task instead of a count.
					title = ResourceUtils.getString(!isAddToSequenceRequest() ?
							R.string.new_sequence_title : R.string.add_to_sequence_title);
				}
			} else {
				reportNullAdapter(false, "41");
				title = ResourceUtils.getString(!isAddToSequenceRequest() ?
						R.string.new_sequence_title : R.string.add_to_sequence_title);
			}
		} else if (adapter != null && isFiltered()) {
			title = ResourceUtils.getFormattedString(R.string.title_tabatas_list_found,
					adapter.getItemCount());
			if (typeFilterText == null && hasTypeFilter()) {
				title += " \u2022 " + getTypeFilterLabel();
			}
			if (hasColorFilter()) {
				title += " \u2022 " +
						ResourceUtils.getString(R.string.color_filter);
			}
			if (favoritesFilterOn) {
				title += " \u2022 " +
						ResourceUtils.getString(R.string.favorites_filter);
			}
		} else if (TabataStorage.getCount() > 0) {
			title = ResourceUtils.getFormattedString(R.string.title_tabatas_list_new_count,
					TabataStorage.getCount());
		} else {
			title = ResourceUtils.getString(R.string.title_tabatas_list_new);
		}
		actionBar.setTitle(title);
	}

	private void applyActionBarColors(final ActionBar actionBar, final int color, final int statusBarColor) {
		if (actionBar != null) {
			// When a container exists it carries the color and the toolbar's own background is
			// removed, so the toolbar does not hide the container's color.
			if (toolbarContainer != null) {
				toolbarContainer.setBackground(new ColorDrawable(color));
				if (toolbar != null && toolbar.getBackground() != null) {
					toolbar.setBackground(null);
				}
			} else {
				actionBar.setBackgroundDrawable(new ColorDrawable(color));
			}
			// The status and navigation bars get the darker color and the floating buttons the
			// main color, so one call recolors the whole screen.
			setWindowColors(statusBarColor);
			setFabColors(color);
		} else {
			reportShouldNeverHappen("51");
		}
	}

	private void setWindowColors(final int statusBarColor) {
		if (getActivity() != null && getActivity().getWindow() != null) {
			// Both system bars take the same color.
			getActivity().getWindow().setStatusBarColor(statusBarColor);
			getActivity().getWindow().setNavigationBarColor(statusBarColor);
		}
	}

	private void setFabColors(final int color) {
		try {
			if (fabMenu != null) {
				// Normal and pressed colors are the same, and the ripple color is passed back
				// unchanged.
				fabMenu.setMenuButtonColors(color, color, fabMenu.getMenuButtonColorRipple(), false);
			}
			if (fabScrollToTop != null) {
				fabScrollToTop.setColorNormal(color);
				fabScrollToTop.setColorPressed(color);
				fabScrollToTop.setColorRipple(fabScrollToTop.getColorRipple());
			}
		} catch (Throwable t) {
			Analytics.logException("537", t);
		}
	}

	/**
	 * Unselects every card and keeps the current mode.
	 */
	private void clearSelection() {
		if (adapter != null && adapter.getSelectedIds() != null && !adapter.getSelectedIds().isEmpty()) {
			adapter.getSelectedIds().clear();
			// Any card may have been selected, so the whole list is redrawn.
			adapter.notifyDataSetChanged();
			if (selectionMode) {
				updateTitle();
			}
		}
	}

	/**
	 * Applies the kept filters and query to a list rebuilt from storage.
	 */
	private void setupFilters() {
		if (adapter != null && isFiltered()) {
			// Does nothing when no filter or search is active, since the adapter was already built
			// from the full storage list.
			adapter.setTabatas(getFilteredTabatas(), false);
			updateEmptyState();
		}
	}

	/**
	 * Shows the current type, color and favorites filters on the filters row, when it is shown.
	 */
	private void updateFiltersState() {
		if (typeFilterText != null) {
			typeFilterText.setCompoundDrawablesWithIntrinsicBounds(
					ResourceUtils.getDrawable(getTypeFilterIcon()), null, null, null);
			typeFilterText.setText(getTypeFilterLabel());
		}
		if (colorFilterButton != null) {
			colorFilterButton.setImageDrawable(ResourceUtils.getDrawable(hasColorFilter()
					? R.drawable.ic_action_color : R.drawable.ic_action_color_outline));
		}
		if (favoritesButton != null) {
			favoritesButton.setImageDrawable(ResourceUtils.getDrawable(favoritesFilterOn
					? R.drawable.ic_action_favorite : R.drawable.ic_action_favorite_outline));
		}
	}

	/**
	 * The start and edit tooltips point at the first card, so they close once it scrolls away.
	 */
	private void updateTooltipPosition(int firstVisiblePosition) {
		if (firstVisiblePosition > 0) {
			if (startTooltip != null && startTooltip.isShowing()) {
				startTooltip.dismiss();
			}
			if (editTooltip != null && editTooltip.isShowing()) {
				editTooltip.dismiss();
			}
		}
	}

	private void onTabatasCountChanged(boolean delayed) {
		// delayed posts the color update so it runs after the adapter change has been laid out and
		// forces a recolor even if the position is unchanged.
		scheduleColorUpdate(delayed);
		updateTitle();
	}

	/**
	 * Keeps the first visible card in view after the cards or the filters row change size.
	 */
	private void updateListPadding() {
		// Posted from the expand and filters row toggles, so it runs after the new card sizes have
		// been laid out.
		scrollToPositionSafe(selectedPosition);
		refreshScrollState();
	}

	private void setupRecyclerView(Bundle savedInstanceState) {
		RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();

		// Change animations are off so that notifyItemChanged after a shuffle or favorite toggle
		// redraws the card in place instead of cross-fading it.
		if (animator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
		}

		recyclerView.setHasFixedSize(true);

		// The adapter gets its own copy of the stored list; storage and adapter are then edited
		// separately, and filters replace the adapter's list.
		adapter = new TabatasListAdapter(new ArrayList<>(TabataStorage.getTabatas()), this);
		adapter.setSelectionMode(selectionMode);

		// Selected ids are restored only in selection mode; key "4" holds them as a long array
		// written by saveState.
		if (selectionMode && savedInstanceState != null) {
			long[] selectedIds = savedInstanceState.getLongArray("4");

			if (selectedIds != null) {
				ArrayList<Long> selectedIdList = new ArrayList<>(selectedIds.length);

				for (long id : selectedIds) {
					selectedIdList.add(id);
				}

				adapter.setSelectedIds(selectedIdList);
			}
		}

		updateEmptyState();
		recyclerView.setAdapter(adapter);

		int columnCount = ResourceUtils.getInteger(getContext(), R.integer.tabatas_grid_column_count);

		// Column count comes from a resource, so the layout can differ by screen; with more than
		// one column the scratch array for the first visible lookup is sized to it.
		if (columnCount == 1) {
			layoutManager = new LinearLayoutManager(getContext());
		} else {
			layoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
			selectedPositions = new int[columnCount];
		}

		recyclerView.setLayoutManager(layoutManager);

		// The decoration adds the card margin as spacing around every card.
		int spacing = ResourceUtils.getDimension(getContext(), R.dimen.fragment_tatabas_list_card_margin);

		recyclerView.addItemDecoration(new SpacingItemDecoration(spacing));

		swipeCallback = new ItemTouchCallback(adapter);
		swipeCallback.setDirections(3);
		// Swiping is off in selection mode and when the user disabled swipe to delete; dragging is
		// off in selection mode and while any filter or search is active.
		swipeCallback.setSwipeEnabled(!selectionMode && !swipeToDeleteDisabled);
		swipeCallback.setDragEnabled(!selectionMode && !isFiltered());

		// A second call would otherwise leave the old helper attached, giving two touch helpers on
		// one list.
		if (itemTouchHelper != null) {
			itemTouchHelper.attachToRecyclerView(null);
		}

		itemTouchHelper = new ItemTouchHelper(swipeCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		setupFabMenu();

		// After recreation, more stored workouts than counted means new ones at the top, so the
		// selection is cleared and the list scrolls to position 0; otherwise it returns to the
		// saved position.
		if (savedInstanceState != null) {
			if (TabataStorage.getCount() > tabatasCount) {
				clearSelection();
				scrollToPosition(0);
				tabatasCount = TabataStorage.getCount();
			} else if (selectedPosition > 0) {
				scrollToPosition(selectedPosition);
			}
		}

		// Reapplies filters restored in onCreate to the list just built from storage.
		setupFilters();

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (firstScroll) {
					// the first callback comes during layout, so the state is updated once it has finished
					AppUtils.post(this::updateScrollState);
					firstScroll = false;
				} else {
					// Later scrolls recolor the toolbar from the first visible card, update the
					// hint and scroll to top button, and close the first-card tooltips once that
					// card scrolls off.
					int position = getFirstVisiblePosition();

					updateColors(false, position);

					refreshScrollState();

					updateTooltipPosition(position);
				}
			}

			private void updateScrollState() {
				int position = getFirstVisiblePosition();

				updateColors(false, position);

				refreshScrollState();

				updateTooltipPosition(position);
			}
		});

		// Hint and tooltips need the adapter and layout manager created above.
		setupListHint();

		scheduleTooltips();

		if (hasPendingUpdate) {
			refreshOptionsMenu("2");
			hasPendingUpdate = false;
		}
	}

	private void setupFabMenu() {
		// The add menu is hidden in selection mode, where the toolbar's done action is used
		// instead.
		fabMenu.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
		fabMenu.setClosedOnTouchOutside(true);
		fabMenu.setOnMenuButtonClickListener(this::onFabMenuClick);
		fabMenu.setMenuButtonTooltipText(ResourceUtils.getString(R.string.action_add));
		fabMenu.setFabsClickListener(this::onFabItemClick);

		fabScrollToTop.setOnClickListener(this::onScrollToTopClick);

		TooltipCompat.setTooltipText(fabScrollToTop, ResourceUtils.getString(R.string.tooltip_compat_scroll_to_top));
	}

	private void onFabMenuClick(View v) {
		try {
			// The first press on the menu button toggles the menu; a press while the menu is both
			// opening and opened adds a workout instead. In that case toggle gets false, so the
			// menu closes without animation.
			boolean addWorkout = fabMenu.isMenuOpening() && fabMenu.isOpened();
			fabMenu.toggle(!addWorkout && fabMenu.isAnimated());
			if (addWorkout) {
				dismissUndoSnackbar();
				// The new workout screen opens 170 ms later, after the menu has closed, and the
				// undo snackbar is dismissed first so it does not cover the new screen.
				AppUtils.postDelayed(this::addNewTabata, 170L);
			} else if (fabMenu.isIconAnimated()) {
				// With an animated icon, the tooltip text is removed once the menu is toggled.
				fabMenu.setMenuButtonTooltipText(null);
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("906", e, R.string.message_unknown_error);
		}
	}

	private void addNewTabata() {
		// The fragment may have been detached during the 170 ms delay, so nothing opens without a
		// fragment manager.
		if (fabMenu != null && getFragmentManager() != null) {
			Analytics.logItemView("c_add_workout_button");
			try {
				// oldLogicUsed is false only when the legacy demo flag is on, no workout is
				// selected, no custom intervals are stored and storage has sequences. The two
				// branches read different preference getters, and the old branch passes each
				// number through SettingsFragment.getValueOrDefault with that value's min and max
				// resources.
				boolean oldLogicUsed = !(AppPreferences.isUseLegacyDemoTabataLogic() && !AppPreferences.hasId() && !AppPreferences.hasIntervals() && TabataStorage.hasSequences());
				FragmentManager fm = getFragmentManager();
				// Each new workout gets the next unique id from preferences, even if the user
				// leaves the editor without saving.
				long id = AppPreferences.incrementUniqueId();
				String title = ResourceUtils.getString(R.string.default_title);
				int prepare =
						oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_prepare), AppPreferences.getPrepare(), ResourceUtils.getInteger(R.integer.prepare_min_value), ResourceUtils.getInteger(R.integer.prepare_max_value)) :
								AppPreferences.getPrepare2();
				int work = oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_work), AppPreferences.getWork2(), ResourceUtils.getInteger(R.integer.work_min_value), ResourceUtils.getInteger(R.integer.work_max_value)) :
						AppPreferences.getWork();
				boolean workRepsMode = oldLogicUsed ? AppPreferences.getWorkRepsMode() : AppPreferences.isWorkRepsMode();
				int workRepsCount =
						oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_work_reps_count), AppPreferences.getWorkRepsCount2(), ResourceUtils.getInteger(R.integer.work_reps_count_min_value), ResourceUtils.getInteger(R.integer.work_reps_count_max_value)) :
								AppPreferences.getWorkRepsCount();
				int workRepsBpm =
						oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_work_reps_bpm), AppPreferences.getWorkRepsBpm2(), ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value)) :
								AppPreferences.getWorkRepsBpm();
				String workDescription = oldLogicUsed ? AppPreferences.getWorkDescription2() : AppPreferences.getWorkDescription();
				// Images are carried over only in the new branch; the old one starts without
				// images.
				String workImage = oldLogicUsed ? null : AppPreferences.getWorkImage();
				int rest = oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_rest), AppPreferences.getRest2(), ResourceUtils.getInteger(R.integer.rest_min_value), ResourceUtils.getInteger(R.integer.rest_max_value)) :
						AppPreferences.getRest();
				boolean restRepsMode = oldLogicUsed ? AppPreferences.getRestRepsMode() : AppPreferences.isRestRepsMode();
				int restRepsCount =
						oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_rest_reps_count), AppPreferences.getRestRepsCount2(), ResourceUtils.getInteger(R.integer.rest_reps_count_min_value), ResourceUtils.getInteger(R.integer.rest_reps_count_max_value)) :
								AppPreferences.getRestRepsCount();
				int restRepsBpm =
						oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_rest_reps_bpm), AppPreferences.getRestRepsBpm2(), ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value)) :
								AppPreferences.getRestRepsBpm();
				String restDescription = oldLogicUsed ? AppPreferences.getRestDescription2() : AppPreferences.getRestDescription();
				String restImage = oldLogicUsed ? null : AppPreferences.getRestImage();
				int cycles = oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_cycles), AppPreferences.getCycles2(), ResourceUtils.getInteger(R.integer.cycles_min_value), ResourceUtils.getInteger(R.integer.cycles_max_value)) :
						AppPreferences.getCycles();
				int tabatas = oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_tabatas_count), AppPreferences.getTabatasCount2(), ResourceUtils.getInteger(R.integer.tabatas_count_min_value), ResourceUtils.getInteger(R.integer.tabatas_count_max_value)) :
						AppPreferences.getTabatasCount();
				int restBetweenTabatas =
						oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_rest_between_tabatas), AppPreferences.getRestBetweenTabatas2(), ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value), ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value)) :
								AppPreferences.getRestBetweenTabatas();
				int coolDown = oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_cool_down), AppPreferences.getCoolDown2(), ResourceUtils.getInteger(R.integer.cool_down_min_value), ResourceUtils.getInteger(R.integer.cool_down_max_value)) :
						AppPreferences.getCoolDown();
				// The new card gets a random background color index.
				int colorIndex = ColorHelper.getRandomBgIndex();
				int previousTabatasCount = ResourceUtils.getInteger(R.integer.tabatas_count_default_value);
				boolean noRepeatPrepare = ResourceUtils.getBoolean(R.bool.do_not_repeat_first_prepare_and_last_cool_down_default_value);
				boolean lastRest = !AppPreferences.isSkipLastSetRest();
				// The workout is not stored here; it goes to EditTabataFragment, which replaces
				// this fragment and adds it to the back stack.
				FragmentHelper.replaceFragment(fm, R.id.content,
						EditTabataFragment.newInstance(new Tabata(id, title, prepare, work, workRepsMode, workRepsCount, workRepsBpm, workDescription, workImage, rest, restRepsMode, restRepsCount,
								restRepsBpm, restDescription, restImage, cycles, tabatas, restBetweenTabatas, coolDown, colorIndex, null, previousTabatasCount, noRepeatPrepare, lastRest, null, null,
								null),
								true), null, true);
			} catch (Throwable e) {
				Analytics.logExceptionWithResId("953", e, R.string.message_unknown_error);
			}
		}
	}

	private void onFabItemClick(View v) {
		try {
			// Menu items react only while the menu is opening and opened, so a tap during closing
			// is ignored.
			if (fabMenu.isMenuOpening() && fabMenu.isOpened()) {
				dismissUndoSnackbar();
				// The toolbar filters preference is cleared only when the filters row (emptyListView) exists.
				if (emptyListView != null) {
					AppPreferences.setToolbarFiltersShown(false);
				}
				clearSelection();
				switch (v.getId()) {
					case R.id.fabSequence:
						// A sequence needs at least two stored workouts; with fewer a toast
						// explains why selection mode does not start.
						if (TabataStorage.getCount() >= 2) {
							Analytics.logItemView("c_add_sequence_button");
							fabMenu.close(false);
							setSelectionMode(true);
							// The how-to toast shows until it has been shown maxSequencesCount
							// times. Example: with a limit of 3 it appears on the first three uses
							// and not after.
							int count = AppPreferences.getSequence2WorkoutsMessageShownCount();
							if (count < maxSequencesCount) {
								ToastUtils.showToast(R.string.new_sequence_title_msg);
								AppPreferences.setSequence2WorkoutsMessageShownCount(null, count + 1);
							}
							// Using the sequence button marks the create-sequences prompt as shown
							// and no longer needed.
							if (!AppPreferences.getCreateSequencesDialogShown()) {
								AppPreferences.setCreateSequencesDialogShown(null, true);
								AppPreferences.setNeedToShowCreateSequencesDialog(null, false);
							}
						} else {
							ToastUtils.showToast(R.string.new_sequence_not_enough_cards, true);
						}
						break;
					default:
						// Any other id in the menu is logged with its id and the user sees a
						// generic error.
						String message = "case for id " + v.getId() + " is not defined";
						Logger.logDebug(message);
						Analytics.logException("536", new Exception(message));
						ToastUtils.showToast(R.string.message_unknown_error);
						break;
				}
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("907", e, R.string.message_unknown_error);
		}
	}

	private void onScrollToTopClick(View v) {
		if (recyclerView != null) {
			// Jumps straight to the top without smooth scrolling, then hides the button itself.
			scrollToPositionSafe(0);

			if (fabScrollToTop != null) {
				fabScrollToTop.hide(true);
			}
		}
	}

	private void scrollToPosition(final int position) {
		if (position >= 0) {
			// Posted so the scroll runs after the current layout pass, when the adapter count is
			// up to date; a negative position is reported and ignored.
			AppUtils.post(() -> scrollToPositionNow(position));
		} else {
			reportShouldNeverHappen("50");
		}
	}

	private void scrollToPositionNow(int position) {
		scrollToPositionSafe(position);
	}

	private void scrollToPositionSafe(int position) {
		if (position >= 0) {
			try {
				// Does nothing without a list or items. A position past the end is clamped to the
				// last card: with 10 cards, 15 becomes 9. Offset 0 puts the card at the very top.
				if (recyclerView != null && adapter != null && adapter.getTabatas() != null && adapter.getItemCount() > 0) {
					if (layoutManager != null) {
						if (position >= adapter.getItemCount()) {
							position = adapter.getItemCount() > 0 ? adapter.getItemCount() - 1 : 0;
						}
						if (layoutManager instanceof LinearLayoutManager) {
							((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position < 0 ? 0 : position, 0);
						} else if (layoutManager instanceof StaggeredGridLayoutManager) {
							((StaggeredGridLayoutManager) layoutManager).scrollToPositionWithOffset(position < 0 ? 0 : position, 0);
						} else {
							// Any other layout manager cannot be scrolled here and is only
							// reported.
							Logger.logDebug("Unknown type for layout manager");
							reportShouldNeverHappen("47");
						}
					} else {
						reportShouldNeverHappen("48");
					}
				}
			} catch (Throwable e) {
				Analytics.logException("765", e);
			}
		} else {
			reportShouldNeverHappen("49");
		}
	}

	private void scheduleAnimatorCheck() {
		// Posted so the check runs after the adapter update that triggered it has started its item
		// animations.
		AppUtils.post(this::scrollAfterAnimations);
	}

	private void scrollAfterAnimations() {
		if (recyclerView != null) {
			try {
				RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();

				// While inserts or removals are still animating, the scroll to top waits for them
				// through the animator's finished callback; otherwise it scrolls at once.
				if (animator != null && animator.isRunning()) {
					animator.isRunning(this::scrollToTopNow);
				} else {
					scrollToPosition(0);
				}
			} catch (Throwable e) {
				Analytics.logException("780", e);
			}
		}
	}

	private void scrollToTopNow() {
		if (recyclerView != null) {
			scrollToPositionSafe(0);
		}
	}

  private void updateEmptyState() {
    try {
      if (adapter == null) {
        reportNullAdapter(true, "44");
        return;
      }

      // The list stays visible when a filter matches nothing but storage has workouts, so the
      // empty text shows over the list area instead of replacing it.
      boolean show = adapter.getItemCount() > 0 || (isFiltered() && !TabataStorage.isEmpty2());
      recyclerView.setVisibility(show ? View.VISIBLE : View.GONE);

      // The empty text is chosen only when the adapter is empty, and the wording depends on why it
      // is empty.
      if (adapter.isEmpty()) {
        if (isFiltered() && !TabataStorage.isEmpty2()) {
          // Only the favorites filter on gives the no-favorites text, with a tap hint outside
          // selection mode. Any other filter or search gives nothing found, and an unfiltered
          // empty list gives the empty state text.
          if (favoritesFilterOn && !hasTypeFilter() && !hasColorFilter() && !hasSearchQuery()) {
            emptyState.setText(selectionMode ? R.string.tabatas_list_empty_state_no_favorites :
                R.string.tabatas_list_empty_state_no_favorites_tap);
          } else emptyState.setText(R.string.tabatas_list_empty_state_nothing_found);
        } else emptyState.setText(
            isNoSetupScreen() ? R.string.tabatas_list_empty_state_no_setup_screen :
            R.string.tabatas_list_empty_state);
      }

      // The text shows whenever the adapter has no items, whatever caused it.
      emptyState.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
      // Posted because the hint and the scroll to top button depend on the list's layout after
      // this visibility change.
      AppUtils.post(this::refreshScrollState);
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("182", t, R.string.message_unknown_error);
    }
  }

  private void refreshScrollState() {
    updateListHintVisibility();
    updateFabScrollToTop(getFirstVisiblePosition());
  }

  private void updateListHintVisibility() {
    // Acts only on a hint that is shown and already measured; a height of 0 means layout has not
    // run yet.
    if (!hintsDisabled && listHint != null && listHint.getVisibility() != View.GONE &&
        listHint.getHeight() > 0 && recyclerView != null) {
      // The hint fades in only at the bottom of an unfiltered list outside selection mode, when
      // the list cannot scroll further down; every other case fades it out.
      if (selectionMode || isFiltered()) animateListHint(false);
      else if (recyclerView.getVisibility() != View.VISIBLE) animateListHint(false);
      else if (recyclerView.canScrollVertically(1)) animateListHint(false);
      else animateListHint(true);
    }
  }

  private void setupListHint() {
    if (listHint == null) return;

    // The hint text depends on whether swipe to delete is off, since the default text mentions
    // swiping.
    if (hintsDisabled) listHint.setVisibility(View.GONE);
    else {
      listHint.setVisibility(View.VISIBLE);
      listHint.setText(swipeToDeleteDisabled ? R.string.tabatas_list_swipe_disabled_hint : R.string.tabatas_list_hint);
      // Line counts are known only after layout, so adjustListHint runs then.
      AppUtils.runAfterLayout(listHint, true, this::adjustListHint);
    }
  }

  private void adjustListHint() {
    if (listHint == null) return;

    // Falls back to shorter texts and hides the hint if it still doesn't fit
    if (listHint.getLayout() != null && listHint.getLayout().getLineCount() > maxHintLines) {
      // The swipe-disabled text is tried first because it is shorter, then the short variant for
      // the current mode, and the hint is hidden if even that needs more than maxHintLines lines.
      if (!swipeToDeleteDisabled) listHint.setText(R.string.tabatas_list_swipe_disabled_hint);
      if (listHint.getLayout() != null && listHint.getLayout().getLineCount() > maxHintLines) {
        listHint.setText(
            swipeToDeleteDisabled ? R.string.tabatas_list_swipe_disabled_hint_short : R.string.tabatas_list_hint_short);
      }
      if (listHint.getLayout() != null && listHint.getLayout().getLineCount() > maxHintLines) {
        listHint.setVisibility(View.GONE);
      }
    }

    // Alpha is set directly here to match the state, but not while a fade towards the same end is
    // running.
    if (listHint.getVisibility() != View.GONE) {
      if (selectionMode || isFiltered() ||
          (recyclerView != null && recyclerView.getVisibility() != View.VISIBLE)) {
        if (!hintFadingOut) listHint.setAlpha(0f);
      } else if (recyclerView != null && !recyclerView.canScrollVertically(1) && !hintFadingIn) {
        listHint.setAlpha(1f);
      }
    }
  }

  private void updateFabScrollToTop(int firstVisiblePosition) {
    if (fabScrollToTop == null) return;

    // Hides the button near the top and shows it farther down, with the threshold doubled in
    // compact mode. Example: with a threshold of 5, a normal list hides it below position 5 and
    // shows it above 5; compact mode uses 10 for both, and exactly at the threshold nothing
    // changes.
    if (!fabScrollToTop.isHidden() &&
        firstVisiblePosition < (visibleThreshold * (adapter != null && adapter.isCompactMode() ? 2 : 1))) {
      fabScrollToTop.hide(true);
      return;
    }

    if (fabScrollToTop.isHidden() && firstVisiblePosition > (visibleThreshold * (adapter == null ||
        !adapter.isCompactMode() ? 1 : 2))) {
      fabScrollToTop.show(true);
    }
  }

  private boolean isFiltered() {
    // Search text counts as a filter here; hasFilters leaves it out and covers only the type,
    // color and favorites filters.
    return hasFilters() || hasSearchQuery();
  }

  private boolean hasFilters() {
    return favoritesFilterOn || hasTypeFilter() || hasColorFilter();
  }

  private boolean hasSearchQuery() {
    // An empty query is treated as no search.
    return !AppUtils.isEmpty(searchQuery);
  }

  private boolean hasTypeFilter() {
    return typeFilter > 0;
  }

  private boolean hasColorFilter() {
    // A color index of 0 is a valid filter; -1 means none.
    return colorFilter >= 0;
  }

  @DrawableRes
  private int getTypeFilterIcon() {
    switch (typeFilter) {
      case 0:
        return R.drawable.ic_action_filter_all;
      case 1:
        return R.drawable.ic_action_filter_simple;
      case 2:
        return R.drawable.ic_action_filter_custom_intervals;
      case 3:
        return R.drawable.ic_action_filter_sequences;
      default:
        // An unknown value is reported and shown as the all filter instead of failing.
        reportShouldNeverHappen("15");
        return R.drawable.ic_action_filter_all;
    }
  }

  private String getTypeFilterLabel() {
    int label;
    switch (typeFilter) {
      case 0:
        label = R.string.type_filter_all;
        break;
      case 1:
        label = R.string.type_filter_simple;
        break;
      case 2:
        label = R.string.type_filter_custom_intervals;
        break;
      case 3:
        label = R.string.type_filter_sequences;
        break;
      default:
        // Same fallback as getTypeFilterIcon, so an unknown value labels as all.
        reportShouldNeverHappen("16");
        label = R.string.type_filter_all;
        break;
    }

    return ResourceUtils.getString(label);
  }

  private void animateListHint(final boolean in) {
    if (listHint == null) return;

    try {
      float viewAlpha = listHint.getAlpha();

      // Returns when the hint is already at the target alpha or fading towards it, so repeated
      // scroll events do not restart the fade.
      if ((in && (hintFadingIn || Float.compare(viewAlpha, 1f) == 0)) ||
          (!in && (hintFadingOut || Float.compare(viewAlpha, 0f) == 0))) return;

      // A fade in the other direction is ended first; it jumps to its end value, and the new fade
      // starts from there.
      endHintAnimation();

      // Starting from the current alpha lets a reversed fade continue from where it is instead of
      // jumping.
      hintAnimator = ObjectAnimator.ofFloat(listHint, "alpha", viewAlpha, in ? 1f : 0f);
      if (hintAnimator != null) {
        hintAnimator.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationStart(Animator animation) {
            // The direction flags are set when the fade actually starts and cleared when it ends.
            hintFadingIn = in;
            hintFadingOut = !in;
          }

          @Override
          public void onAnimationEnd(Animator animation) {
            if (listHint != null) {
              try {
                // The final alpha is set again at the end so an ended animation leaves an exact 0
                // or 1.
                listHint.setAlpha(in ? 1f : 0f);
              } catch (Throwable t) {
                Analytics.logException("774", t);
              }
            }

            hintFadingIn = false;
            hintFadingOut = false;
          }
        });

        hintAnimator.setDuration(animationDuration);
        hintAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        hintAnimator.start();
      }
    } catch (Throwable t) {
      Analytics.logException("773", t);
    }
  }

  private void scheduleColorUpdate(boolean delayed) {
    // -1 makes updateColorsForPosition use the first visible card.
    updateColors(delayed, -1);
  }

  private void updateColors(boolean delayed, int position) {
    if (delayed) {
      // The delayed path is posted and forced, so colors are applied after layout even when the
      // position did not change; the direct path, used while scrolling, applies only when the
      // position changed.
      AppUtils.post(() -> applyColorUpdate(position));
    } else {
      updateColorsForPosition(false, position);
    }
  }

  private void applyColorUpdate(int position) {
    updateColorsForPosition(true, position);
  }

  private void updateColorsForPosition(boolean force, int position) {
    if (recyclerView == null) return;

    if (adapter == null || adapter.getTabatas() == null) {
      reportNullAdapter(false, "3");
      return;
    }

    try {
      // Positions refer to the adapter's list, which is the filtered list while filters are on.
      if (position < 0) position = getFirstVisiblePosition();

      // Without force, the same position does nothing, so each scroll callback only recolors when
      // a different card comes first.
      if (selectedPosition != position || force) {
        selectedPosition = position;

        if (adapter.getItemCount() > 0) {
          // Clamped to the last card: with 4 cards and position 6, card 3 is used.
          if (selectedPosition >= adapter.getItemCount()) {
            selectedPosition = adapter.getItemCount() > 0 ? adapter.getItemCount() - 1 : 0;
          }

          Tabata tabata = adapter.getTabatas().get(selectedPosition);
          if (tabata == null) {
            reportNullTabata(false, "2");
            return;
          }

          animateColors(ColorHelper.getBgColor(tabata.colorId),
              ColorHelper.getStatusBarColor(tabata.colorId));
        } else if (hasColorFilter()) {
          animateColors(ColorHelper.getBgColor(colorFilter),
              ColorHelper.getStatusBarColor(colorFilter));
        } else animateColors(ColorHelper.primaryColor, ColorHelper.primaryDarkColor);
      }
    } catch (Throwable t) {
      Analytics.logException("624", t);
    }
  }

  private int getFirstVisiblePosition() {
    int position = 0;

    try {
      if (layoutManager != null) {
        if (layoutManager instanceof LinearLayoutManager) {
          position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
          StaggeredGridLayoutManager gridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
          // A staggered grid reports one first visible position per column; the first column's
          // value is taken.
          if (selectedPositions != null && selectedPositions.length >= gridLayoutManager.getSpanCount()) {
            position = gridLayoutManager.findFirstVisibleItemPositions(selectedPositions)[0];
          } else {
            reportShouldNeverHappen("12");
            // Without a scratch array of the right size, null lets the layout manager create its
            // own array.
            position = gridLayoutManager.findFirstVisibleItemPositions((int[]) null)[0];
          }
        } else {
          Logger.d("Unknown type for layout manager");
          reportShouldNeverHappen("13");
        }
      } else {
        reportShouldNeverHappen("14");
      }

    } catch (Throwable t) {
      Analytics.logException("776", t);
      position = 0;
    }

    // Layout managers return -1 for an empty list, so negative results become 0.
    return position >= 0 ? position : 0;
  }

  private void animateColors(int bgColor, int statusColor) {
    try {
      // With animationsDisabled, colors are applied instantly. Only the animated path needs running
      // animations ended first, so a new blend doesn't fight an old one.
      if (!animationsDisabled) endColorAnimations();

      if (toolbar == null) {
        initToolbarViews();
        reportNullActionBar(false, "5");
        if (toolbar == null) {
          reportNullActionBar(false, "6");
          return;
        }
      }

      // The background color goes on toolbarContainer when present. The toolbar's own background is then
      // cleared so it doesn't cover it.
      View view = toolbarContainer != null ? toolbarContainer : toolbar;
      if (view == null) {
        reportShouldNeverHappen("8");
        return;
      }

      if (toolbarContainer != null && toolbar != null) {
        if (toolbar.getBackground() != null) toolbar.setBackground(null);
      }

      // The cast expects the ColorDrawable set by applyActionBarColors. With no background, or
      // with the color already right, the toolbar is left as it is.
      ColorDrawable colorDrawable = (ColorDrawable) view.getBackground();
      if (colorDrawable != null && colorDrawable.getColor() != bgColor) {
        if (animationsDisabled) {
          view.setBackground(new ColorDrawable(bgColor));
        } else {
          // The view's backgroundColor property is animated, blending through ArgbEvaluator from
          // the current color to the new one.
          toolbarColorAnimator = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(),
              colorDrawable.getColor(), bgColor);
          if (toolbarColorAnimator != null) {
            // All three color animations share colorAnimationDuration as their duration.
            toolbarColorAnimator.setDuration(colorAnimationDuration);
            toolbarColorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            toolbarColorAnimator.start();
          }
        }
      }

      if (getActivity() != null) {
        int sbColor = getActivity().getWindow().getStatusBarColor();
        // The status bar is read from the window, so the blend starts from whatever color it shows
        // now.
        if (sbColor != statusColor) {
          if (animationsDisabled) {
            setWindowColors(statusColor);
          } else {
            statusBarColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), sbColor, statusColor);

            if (statusBarColorAnimator != null) {
              statusBarColorAnimator.addUpdateListener(this::onStatusColorUpdate);
              statusBarColorAnimator.setDuration(colorAnimationDuration);
              statusBarColorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
              statusBarColorAnimator.start();
            }
          }
        }
      }

      // The fab's current normal color is the start point, and nothing changes when it already
      // matches.
      int fabColor = fabMenu.getMenuButtonColorNormal();

      if (fabColor != bgColor) {
        if (animationsDisabled) {
          setFabColors(bgColor);
        } else {
          fabColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), fabColor, bgColor);

          if (fabColorAnimator != null) {
            fabColorAnimator.addUpdateListener(this::onFabColorUpdate);
            // The end listener sets the exact final color, since the last animated frame is not
            // guaranteed to be it.
            fabColorAnimator.addListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                setFabColors(bgColor);
              }
            });
            fabColorAnimator.setDuration(colorAnimationDuration);
            fabColorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            fabColorAnimator.start();
          }
        }
      }
    } catch (Throwable t) {
      Analytics.logException("531", t);
    }
  }

  private void onStatusColorUpdate(ValueAnimator animator) {
    // Each frame applies the blended color to both system bars.
    setWindowColors((int) animator.getAnimatedValue());
  }

  private void onFabColorUpdate(ValueAnimator animator) {
    setFabColors((int) animator.getAnimatedValue());
  }

  private void stopColorAnimations() {
    // Used when animations get turned off, so nothing keeps animating afterwards.
    endColorAnimations();
    endHintAnimation();
  }

  private void endColorAnimations() {
    try {
      // end() jumps each animation to its final value instead of leaving it half blended.
      if (toolbarColorAnimator != null && toolbarColorAnimator.isRunning()) toolbarColorAnimator.end();
      if (statusBarColorAnimator != null && statusBarColorAnimator.isRunning()) statusBarColorAnimator.end();
      if (fabColorAnimator != null && fabColorAnimator.isRunning()) fabColorAnimator.end();
    } catch (Throwable t) {
      Analytics.logException("532", t);
    }
  }

  private void endHintAnimation() {
    try {
      if (hintAnimator != null && hintAnimator.isRunning()) hintAnimator.end();
    } catch (Throwable t) {
      Analytics.logException("609", t);
    }
  }

  private void unregisterAppUpdateListener() {
    // Both fields are cleared only when a listener had been registered, so a manager created by an
    // update check without a listener is kept.
    if (installStateListener != null && appUpdateManager != null) {
      try {
        appUpdateManager.unregisterListener(installStateListener);
      } catch (Throwable t) {
        Analytics.logException("1381", t);
      }
      installStateListener = null;
      appUpdateManager = null;
    }
  }

  private void scheduleTooltips() {
    if (dialogsChecked) return;

    if (adapter == null || adapter.getTabatas() == null) {
      reportNullAdapter(false, "46");
      return;
    }

    boolean showStartTooltip = AppPreferences.isTooltipStartWorkout();
    boolean showEditTooltip = AppPreferences.isTooltipEditWorkout();

    // A non-null tooltipRunnable blocks a second post while one is pending. Tooltips also need a
    // pending tooltip preference, selection mode off and at least one visible workout.
    if ((showStartTooltip || showEditTooltip) && tooltipRunnable == null && !selectionMode && !TabataStorage.isEmpty2() &&
        !adapter.isEmpty()) {
      tooltipRunnable = () -> showFirstItemTooltip(showStartTooltip, showEditTooltip);
      AppUtils.postDelayed(tooltipRunnable, delayMillis);
    }
  }

  private void showFirstItemTooltip(boolean showStartTooltip, boolean showEditTooltip) {
    try {
      if (recyclerView == null || layoutManager == null || adapter == null
              || adapter.getTabatas() == null || adapter.isEmpty()) {
        return;
      }

      // Tooltips point at the first card on screen and are skipped when it is not fully visible,
      // since they would point off-screen.
      final View view = layoutManager.getChildAt(0);
      if (view == null || !App.isFullyVisible(view)) {
        return;
      }

      final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
      // When the first child is not a workout card, both tooltip preferences are cleared so they
      // are not tried again.
      if (!(holder instanceof TabatasListAdapter.ViewHolder)) {
        AppPreferences.setShowStartTooltip(null, false);
        AppPreferences.setTooltipEditWorkout(null, false);
        return;
      }

      final Tabata tabata = adapter.getTabatas().get(0);
      final int colorId;
      final int textColor;
      // In a single column the tooltip is white with the card's dark color as text; in a grid it
      // uses the card's dark color with white text.
      final int columnCount =
              ResourceUtils.getInteger(getContext(), R.integer.tabatas_grid_column_count);
      if (columnCount == 1) {
        colorId = Color.WHITE;
      } else {
        if (tabata != null) {
          colorId = ColorHelper.getStatusBarColor(tabata.colorId);
        } else {
          colorId = ColorHelper.primaryDarkColor;
        }
      }

      if (columnCount == 1) {
        if (tabata != null) {
          textColor = ColorHelper.getStatusBarColor(tabata.colorId);
        } else {
          textColor = ResourceUtils.getColor(
                  R.color.sel_primary_text_light);
        }
      } else {
        textColor = Color.WHITE;
      }

      if ((showStartTooltip && tabata != null && !TabataStorage.isDemo(tabata)) || !showEditTooltip) {
        // The start tooltip goes first when it is due and the first workout is not a demo, or
        // when the edit tooltip is not due. Otherwise the edit tooltip on the overflow
        // button goes first.
        try {
          final ImageButton startButton = ((TabatasListAdapter.ViewHolder) holder).start;
          if (startButton != null) {
            startTooltip = new Tooltip.Builder(startButton)
                    .setCancelable(true)
                    .setDismissOnClick(true)
                    .setBackgroundColor(colorId)
                    .setCornerRadius(R.dimen.default_tooltip_radius)
                    .setGravity(Gravity.BOTTOM)
                    .setText(R.string.tooltip_start_workout)
                    .setTextSize(R.dimen.text_subhead_regular)
                    .setTextColor(textColor)
                    .show();

            // The preference is cleared only after the tooltip was built, so a failure to find the
            // button leaves it for a later start.
            AppPreferences.setShowStartTooltip(null, false);
          }
        } catch (Throwable t) {
          Analytics.logException("1547", t);
          AppPreferences.setShowStartTooltip(null, false);
        }
      } else {
        try {
          final ImageButton overflowButton = ((TabatasListAdapter.ViewHolder) holder).overflow;
          if (overflowButton != null) {
            // When both tooltips are due, the start tooltip follows the edit one.
            final Tooltip.OnClickListener onNextListener = showStartTooltip
                    ? tooltip -> showStartTooltipAfter(holder, colorId, textColor, tooltip)
                    : null;
            // When both are due, the edit tooltip says press next and does not close on tap; its
            // click listener opens the start tooltip.
            editTooltip =
                    new Tooltip.Builder(overflowButton)
                            .setCancelable(true)
                            .setDismissOnClick(showStartTooltip ? false : true)
                            .setBackgroundColor(colorId)
                            .setCornerRadius(R.dimen.default_tooltip_radius)
                            .setGravity(Gravity.BOTTOM)
                            .setText(showStartTooltip ? R.string.tooltip_edit_workout_press_next : R.string.tooltip_edit_workout)
                            .setTextSize(R.dimen.text_subhead_regular)
                            .setTextColor(textColor)
                            .setOnClickListener(onNextListener)
                            .show();

            AppPreferences.setTooltipEditWorkout(null, false);
          }
        } catch (Throwable t) {
          // On any error both preferences are cleared so the same failure does not repeat on every
          // start.
          AppPreferences.setShowStartTooltip(null, false);
          AppPreferences.setTooltipEditWorkout(null, false);
          Analytics.logException("751", t);
        }
      }
    } catch (Throwable t) {
      AppPreferences.setShowStartTooltip(null, false);
      AppPreferences.setTooltipEditWorkout(null, false);
      Analytics.logException("1546", t);
    }
  }

  private void showStartTooltipAfter(RecyclerView.ViewHolder holder, int colorId, int textColor,
                                     Tooltip clickedTooltip) {
    try {
      if (clickedTooltip != null) {
        // The edit tooltip is closed first so only one tooltip shows at a time.
        clickedTooltip.dismiss();
      }

      final ImageButton startButton =
              ((TabatasListAdapter.ViewHolder) holder).start;
      if (startButton != null) {
        startTooltip = new Tooltip.Builder(startButton)
                .setCancelable(true)
                .setDismissOnClick(true)
                .setBackgroundColor(colorId)
                .setCornerRadius(R.dimen.default_tooltip_radius)
                .setGravity(Gravity.BOTTOM)
                .setText(R.string.tooltip_start_workout)
                .setTextSize(R.dimen.text_subhead_regular)
                .setTextColor(textColor)
                .show();

        AppPreferences.setShowStartTooltip(null, false);
      }
    } catch (Throwable t) {
      Analytics.logException("911", t);
      AppPreferences.setShowStartTooltip(null, false);
    }
  }

  private void handleSavedState(Bundle savedInstanceState) {
    // Only one of the two prompts shows: notifications are checked only when the
    // background-restricted prompt did not show.
    final boolean backgroundRestrictionsDialogShown = showBackgroundRestrictedDialogIfNeeded(savedInstanceState);

    final boolean notificationDialogShown = backgroundRestrictionsDialogShown
            ? false
            : showNotificationDialogIfNeeded(savedInstanceState);

    // Either prompt marks the prompts as handled, so the first onStart skips the Fit sync and the
    // pending-dialog chain.
    if (backgroundRestrictionsDialogShown || notificationDialogShown) {
      setDialogsChecked();
    }
  }

  private void showPendingDialogs() {
    if (dialogsChecked) {
      return;
    }

    // Checks run in this order and stop at the first that shows a dialog, so at most one appears
    // per start; the update check runs only when none did.
    if (!showWhatsNewDialog()
            && !showTaskRemovedDialog()
            && !showTtsErrorDialog()
            && !showWearLimitDialog()
            && !showBackgroundRestrictionsDialog()
            && !showSkipLastRestOptionDialog()
            && !showMinutesOptionDialog()
            && !showCustomizeIntervalsInfoDialog()
            && !showCreateSequencesDialog()
            && !showSoundSettingsDialog()
            && !showPremiumDialog()
            && !showWorkoutsListShortcutDialog()) {
      checkAppUpdate();
    }
  }

  private boolean showWhatsNewDialog() {
    try {
      // The first run only stores the version code; the dialog shows later when the version code
      // has grown and the text mentions the current version name.
      if (AppPreferences.getLastVersionCode() == -1) {
        AppPreferences.saveLastVersionCode();
      } else {
        if (AppUtils.getVersionCode() > AppPreferences.getLastVersionCode()) {
          AppPreferences.saveLastVersionCode();
          if (ResourceUtils.getString(R.string.whats_new_text)
                  .contains(AppUtils.getVersionName())) {
            WhatsNewDialog.newInstance().show(getChildFragmentManager(), null);
            return true;
          }
        }
      }
    } catch (Throwable t) {
      Analytics.logException("1006", t);
    }
    return false;
  }

  private boolean showTaskRemovedDialog() {
    // The flag is cleared before the dialog shows so it appears once; the logged value says
    // whether a workout was running.
    if (AppPreferences.isTaskRemovedDialogPending()) {
      try {
        Analytics.logViewItem("c_task_removed_dialog_shown",
                    ResourceUtils.getFormattedString(R.string.event_workout_running,
                    new Object[]{Boolean.valueOf(TimerListenerRegistry.hasStateListeners()
                            && WorkoutManager.isProcessing())}));

        AppPreferences.setTaskRemovedDialogPending(false);
        TaskRemovedDialog.newInstance().show(getChildFragmentManager(), null);
        return true;
      } catch (Throwable t) {
        Analytics.logException("1026", t);
        return false;
      }
    }
    return false;
  }

  private boolean showTtsErrorDialog() {
    if (AppPreferences.isTtsErrorPending()) {
      final Tabata tabata = AppPreferences.hasLastTabataId()
              ? TabataStorage.findById(AppPreferences.getLastTabataId())
              : null;
      // The TTS error dialog shows only when voice is on globally or for the last started workout;
      // otherwise the flag stays set.
      if (AppPreferences.isVoiceEnabled()
              || AppPreferences.isVoiceTts(tabata)) {
        try {
          final Locale locale = App.getTtsLocale();
          final String languageName = locale.getDisplayLanguage(locale);

          Analytics.logEvent("c_tts_error_dialog_shown");

          AppPreferences.setTtsErrorPending(null, false);

          // Non-premium users get a menu refresh on the next onStart.
          dialogPending = !PurchaseManager.hasPremium();
          TtsErrorDialog.newInstance(AppUtils.isEmpty(languageName) ? "" : languageName)
                  .show(getChildFragmentManager(), null);
          return true;
        } catch (Throwable t) {
          Analytics.logException("882", t);
          return false;
        }
      }
    }
    return false;
  }

  private boolean showWearLimitDialog() {
    if (AppPreferences.isWearLimitReached()) {
      // Shows only when the limit was reached, no launches are left, watch support is on and the
      // user lacks premium; watch support is then turned off.
      if (AppPreferences.getWearLaunchesLeft() <= 0) {
        final Tabata tabata = AppPreferences.hasLastTabataId()
                ? TabataStorage.findById(AppPreferences.getLastTabataId())
                : null;
        if (AppPreferences.isAndroidWearEnabled() || AppPreferences.isAndroidWearEnabledFor(tabata)) {
          if (!PurchaseManager.hasPremium()) {
            try {
              Analytics.logEvent("c_android_wear_limit_reached_dialog_shown");

              AppPreferences.setWearLimitReached(false);
              AppPreferences.setAndroidWearEnabled(false);

              dialogPending = true;
              AndroidWearLimitDialog.newInstance().show(getChildFragmentManager(), null);
              return true;
            } catch (Throwable t) {
              Analytics.logException("905", t);
              return false;
            }
          }
        }
      }
    }
    return false;
  }

  private boolean showBackgroundRestrictionsDialog() {
    if (AppPreferences.shouldCheckBackgroundRestrictions()
            && !AppPreferences.isBackgroundRestrictionsChecked()) {
      // The flag is set either way, so each device is checked once; the dialog shows only on a
      // restricted device.
      if (SettingsFragment.isBackgroundRestrictedDevice(false)) {
        try {
          Analytics.logViewItem("c_background_restrictions_dialog_shown",
                  !AppUtils.isEmpty(Build.MANUFACTURER) ? Build.MANUFACTURER.toLowerCase() : null);

          AppPreferences.setBackgroundRestrictionsChecked(true);

          BackgroundRestrictionsSendDialog.newInstance().show(getChildFragmentManager(), null);
          return true;
        } catch (Throwable t) {
          Analytics.logException("1467", t);
          return false;
        }
      } else {
        AppPreferences.setBackgroundRestrictionsChecked(true);
      }
    }

    return false;
  }

  private boolean showSkipLastRestOptionDialog() {
    // Offered once, and only while last-set rest is still not skipped.
    if (AppPreferences.shouldOfferSkipLastRest()
            && !AppPreferences.isSkipLastRestOfferShown()
            && !AppPreferences.isSkipLastSetRest()) {
      try {
        AppPreferences.setSkipLastRestOfferShown(null, true);

        AppPreferences.setShouldOfferSkipLastRest(null, false);

        dialogPending = !PurchaseManager.hasPremium();
        SkipLastRestOptionDialog.newInstance().show(getChildFragmentManager(), null);
        return true;
      } catch (Throwable t) {
        Analytics.logException("919", t);
        return false;
      }
    }

    return false;
  }

  private boolean showMinutesOptionDialog() {
    if (AppPreferences.shouldOfferMinutesOption()
            && !AppPreferences.isMinutesOptionOfferShown()
            && !AppPreferences.isMinutesOptionEnabled()) {
      try {
        AppPreferences.setMinutesOptionOfferShown(null, true);

        AppPreferences.setShouldOfferMinutesOption(null, false);

        dialogPending = !PurchaseManager.hasPremium();
        MinutesOptionDialog.newInstance().show(getChildFragmentManager(), null);
        return true;
      } catch (Throwable t) {
        Analytics.logException("920", t);
        return false;
      }
    }

    return false;
  }

  private boolean showCustomizeIntervalsInfoDialog() {
    if (AppPreferences.shouldShowCustomizeIntervalsInfo()
            && !AppPreferences.isCustomizeIntervalsInfoShown()
            && !AppPreferences.isCustomizeIntervalsEnabled()) {
      try {
        AppPreferences.setCustomizeIntervalsInfoShown(null, true);

        AppPreferences.setShouldShowCustomizeIntervalsInfo(null, false);

        CustomizeIntervalsInfoDialog.newInstance().show(getChildFragmentManager(), null);
        return true;
      } catch (Throwable t) {
        Analytics.logException("1119", t);
        return false;
      }
    }

    return false;
  }

  private boolean showCreateSequencesDialog() {
    // Needs at least two workouts; with exactly two, it is skipped when storage already has a
    // sequence. Example: 2 workouts, one of them a sequence, gives no dialog.
    if (tabatasCount >= 2
            && AppPreferences.shouldOfferSequences()
            && !AppPreferences.isSequencesOfferShown()
            && (tabatasCount > 2 || !TabataStorage.hasSequences())) {
      try {
        AppPreferences.setSequencesOfferShown(null, true);

        AppPreferences.setShouldOfferSequences(null, false);

        CreateSequencesDialog.newInstance().show(getChildFragmentManager(), null);
        return true;
      } catch (Throwable t) {
        Analytics.logException("1120", t);
        return false;
      }
    }

    return false;
  }

  private boolean showSoundSettingsDialog() {
    if (AppPreferences.shouldShowSoundSettingsHint()
            && !AppPreferences.isSoundSettingsHintShown()) {
      // Shows after more than five started workouts and only when sound or voice is on.
      if (AppPreferences.getStartedTabatasCount() > 5) {
        if (AppPreferences.getSound() || AppPreferences.isVoiceEnabled()) {
          try {
            AppPreferences.setSoundSettingsHintShown(null, true);

            AppPreferences.setShouldShowSoundSettingsHint(null, false);

            SoundSettingsDialog.newInstance().show(getChildFragmentManager(), null);
            return true;
          } catch (Throwable t) {
            Analytics.logException("1188", t);
            return false;
          }
        }
      }
    }

    return false;
  }

  private boolean showPremiumDialog() {
    if (PromoPolicy.shouldShowPromo()) {
      try {
        Analytics.logViewItem("c_get_premium_dialog_shown",
                ResourceUtils.getFormattedString(R.string.event_started_tabatas_count,
                new Object[]{Integer.valueOf(AppPreferences.getStartedTabatasCount())}));

        PromoPolicy.resetPromoState();

        dialogPending = true;
        GetPremiumDialog.newInstance().show(getChildFragmentManager(), null);
        return true;
      } catch (Throwable t) {
        Analytics.logException("1438", t);
        return false;
      }
    }
    return false;
  }

  private boolean showWorkoutsListShortcutDialog() {
    if (AppPreferences.getNeedToShowCreateWorkoutsListShortcutDialog()
            && !AppPreferences.getCreateWorkoutsListShortcutDialogShown()) {
      // Needs more than one workout and more than ten started workouts. The preferences are
      // cleared before the pinned check, so the prompt is used up even when the shortcut is
      // already pinned and no dialog shows.
      if (tabatasCount > 1) {
        if (AppPreferences.getStartedTabatasCount() > 10) {
          try {
            AppPreferences.setCreateWorkoutsListShortcutDialogShown(null, true);

            AppPreferences.setNeedToShowCreateWorkoutsListShortcutDialog(null, false);

            if (AppShortcuts.enabled && !AppShortcuts.isListShortcutPinned()) {
              WorkoutsListShortcutDialog.newInstance().show(getChildFragmentManager(), null);
              return true;
            }
          } catch (Throwable t) {
            Analytics.logException("1460", t);
          }
        }
      }
    }

    return false;
  }

  private void checkAppUpdate() {
    if (System.currentTimeMillis() > AppPreferences.getNextUpdateCheckTime()
            && AppUtils.isPlayStoreAvailable()) {
      // two weeks
      AppPreferences.setNextUpdateCheckTime(System.currentTimeMillis() + 1209600000L);

      try {
        appUpdateManager = AppUpdateManagerFactory.create(requireContext());
        if (appUpdateManager != null) {
          Task<AppUpdateInfo> task = appUpdateManager.getAppUpdateInfo();
          if (task != null) {
            // The result arrives on a later callback, after this method has returned.
            task.addOnSuccessListener((OnSuccessListener<AppUpdateInfo>)
                    this::onAppUpdateInfo);
          }
        }
      } catch (Throwable t) {
        Analytics.logException("1382", t);
      }
    } else if (updateFlowStarted) {
      try {
        appUpdateManager = AppUpdateManagerFactory.create(requireContext());
        if (appUpdateManager != null) {
          installStateListener = this::onInstallStateUpdated;
          appUpdateManager.registerListener(installStateListener);
        }
      } catch (Throwable t) {
        Analytics.logException("1403", t);
      }
    }
  }

  private void onAppUpdateInfo(AppUpdateInfo result) {
    try {
      if (result != null) {
        // Acts only when the store offers a higher version code than the installed one. One
        // install status shows the restart snackbar; otherwise the flow starts when availability
        // and the update type checks pass.
        if (result.availableVersionCode() > AppUtils.getVersionCode()) {
          if (result.installStatus() == 11) {
            showUpdateSnackbar();
          } else if (result.updateAvailability() == 2 && result.isUpdateTypeAllowed(0)) {
            startUpdateFlow(result);
          }
        }
      }
    } catch (Throwable t) {
      Analytics.logException("1378", t);
    }
  }

  private void onInstallStateUpdated(InstallState state) {
    if (state != null) {
      try {
        final int installStatus = state.installStatus();
        // One status shows the restart snackbar and three others remove it; all other statuses are
        // ignored.
        if (installStatus == 11) {
          showUpdateSnackbar();
        } else if (installStatus == 6
                || installStatus == 5
                || installStatus == 4) {
          dismissInfoSnackbar();
        }
      } catch (Throwable t) {
        Analytics.logException("1435", t);
      }
    }
  }

  private void startUpdateFlow(AppUpdateInfo result) {
    if (appUpdateManager != null) {
      boolean startedUpdate = false;
      try {
        // If the fragment is no longer attached, the next check time is set to now so the next
        // start tries again.
        if (!isAdded()) {
          AppPreferences.setNextUpdateCheckTime(System.currentTimeMillis());
          return;
        }

        // The listener is registered before the flow starts so no install state is missed.
        installStateListener = this::onInstallStateChanged;

        appUpdateManager.registerListener(installStateListener);

        // Request code 41 must match the one checked in onActivityResult.
        startedUpdate = appUpdateManager.startUpdateFlowForResult(result,
                0,
                this::startIntentSenderForResult,
                41);

        if (startedUpdate) {
          updateFlowStarted = true;
          Analytics.logViewItem("c_update_app_dialog_shown",
                  AppUtils.getVersionName());
        } else {
          // When the flow did not start, any shown update snackbar is removed.
          dismissInfoSnackbar();
        }
      } catch (Throwable t) {
        Analytics.logException("1385", t);
        if (!startedUpdate) {
          dismissInfoSnackbar();
        }
      }
    } else {
      reportShouldNeverHappen("76");
    }
  }

  private void onInstallStateChanged(InstallState state) {
    if (state != null) {
      try {
        final int installStatus = state.installStatus();
        if (installStatus == 11) {
          showUpdateSnackbar();
        } else if (installStatus == 6
                || installStatus == 5
                || installStatus == 4) {
          dismissInfoSnackbar();
        }
      } catch (Throwable t) {
        Analytics.logException("1384", t);
      }
    }
  }

    private void showUpdateSnackbar() {
        // The timestamp is stored before the guards, so it is set even when the snackbar cannot
        // show.
        AppPreferences.setUpdateAppDialogNextShowTimestamp(System.currentTimeMillis());

        if ((appUpdateManager == null) || !isAdded()) {
            return;
        }

        try {
            // Snackbars, tooltips and the selection are cleared first so the update snackbar is
            // the only thing competing for attention.
            dismissUndoSnackbar();
            dismissInfoSnackbar();
            cancelTooltips();
            clearSelection();

            // take the snackbar color from the app bar, or from the toolbar when there is none
            int color = ColorHelper.primaryColor;
            View colorSource = (toolbarContainer != null) ? toolbarContainer : toolbar;
            if (colorSource != null) {
                ColorDrawable background = (ColorDrawable) colorSource.getBackground();
                if (background != null) {
                    color = background.getColor();
                }
            }

            infoSnackbar =
                    Snackbar.make(
                            snackbarContainer, R.string.app_update_snackbar, Snackbar.LENGTH_INDEFINITE);
            infoSnackbar
                    .getView()
                    .setBackgroundColor(color);
            infoSnackbar
                    .setAction(R.string.app_update_snackbar_button, view -> onUpdateSnackbarButtonClick(view))
                    .setActionTextColor(Color.WHITE)
                    .addCallback(
                            new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);

                                    // swiped away: remind again in 10 minutes
                                    if (event == DISMISS_EVENT_SWIPE) {
                                        AppPreferences.setUpdateAppDialogNextShowTimestamp(
                                                System.currentTimeMillis() + 600000L);
                                    }
                                }
                            })
                    .show();
            // Reset for each new snackbar so its button works once.
            updateRequested = false;

            Analytics.logViewItem("c_update_app_snackbar_shown", AppUtils.getInstallerName());
        } catch (Throwable t) {
            Analytics.logException("1404", t);
        }
    }

    private void onUpdateSnackbarButtonClick(View view) {
        try {
            // postpone the next reminder by two weeks
            AppPreferences.setUpdateAppDialogNextShowTimestamp(
                    System.currentTimeMillis() + 1209600000L);

            // A second tap on the same snackbar is ignored and logged.
            if (updateRequested) {
                reportFastUndoDoubleClick("2");
                return;
            }

            // Completes the downloaded update; updateRequested then blocks further taps.
            appUpdateManager.completeUpdate();
            updateRequested = true;

            Analytics.logViewItem("c_update_app_snackbar_positive_button", AppUtils.getInstallerName());
        } catch (Throwable t) {
            Analytics.logException("1383", t);
        }
    }

    private boolean showBackgroundRestrictedDialogIfNeeded(Bundle savedInstanceState) {
        // Checked only on a fresh start, on Android P or later, and while the user has not opted
        // out.
        if (savedInstanceState == null
                && AppUtils.isPieOrHigher()
                && !AppPreferences.getNeverShowBackgroundRestrictedDialog()) {
            try {
                ActivityManager activityManager =
                        (ActivityManager) requireActivity().getSystemService(Context.ACTIVITY_SERVICE);

                if ((activityManager != null) && activityManager.isBackgroundRestricted()) {
                    Analytics.logItemView("c_background_restricted_dialog_shown");
                    BackgroundRestrictedDialog.newInstance().show(getChildFragmentManager(), null);
                    return true;
                }
            } catch (Throwable t) {
                Analytics.logException("1698", t);
            }
        }

        return false;
    }

    private boolean showNotificationDialogIfNeeded(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            try {
                // App notifications being off wins; channel checks run only when notifications are
                // on, on Oreo or later.
                if (!NotificationManagerCompat.from(AppUtils.getContext()).areNotificationsEnabled()) {
                    if (!AppPreferences.getNeverShowEnableNotificationsDialog()) {
                        Analytics.logItemView("c_enable_notifications_dialog_shown");
                        NotificationsDialog.newInstance().show(getChildFragmentManager(), null);
                        return true;
                    }
                } else if (AppUtils.isAtLeastOreo() && (getContext() != null)) {
                    NotificationManager notificationManager =
                            (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                    if (notificationManager != null) {
                        NotificationChannel channelBackground =
                                notificationManager.getNotificationChannel("channel_background");
                        NotificationChannel channelGoogleFitError =
                                notificationManager.getNotificationChannel("channel_google_fit_error");

                        // The background channel is checked first, then the Fit error channel,
                        // then the watch channels; the first blocked one shows a dialog for it
                        // unless the user opted out of that dialog.
                        if (!AppPreferences.getNeverShowEnableChannelBackgroundDialog()
                                && (channelBackground != null)
                                && (channelBackground.getImportance() == NotificationManager.IMPORTANCE_NONE)) {
                            Analytics.logItemView("c_enable_channel_background_dialog_shown");
                            ChannelNotificationsDialog.newInstance("channel_background")
                                    .show(getChildFragmentManager(), null);
                            return true;
                        } else if (!AppPreferences.getNeverShowEnableChannelGoogleFitErrorDialog()
                                && (channelGoogleFitError != null)
                                && (channelGoogleFitError.getImportance()
                                        == NotificationManager.IMPORTANCE_NONE)) {
                            Analytics.logItemView("c_enable_channel_google_fit_dialog_shown");
                            ChannelNotificationsDialog.newInstance("channel_google_fit_error")
                                    .show(getChildFragmentManager(), null);
                            return true;
                        } else if (!AppPreferences.getNeverShowEnableChannelAndroidWearDialog()
                                && Notifications.hasWearGroup(notificationManager)) {
                            NotificationChannel wearChannel0 =
                                    notificationManager.getNotificationChannel(Notifications.getWearChannelId(0));
                            NotificationChannel wearChannel3 =
                                    notificationManager.getNotificationChannel(Notifications.getWearChannelId(3));
                            NotificationChannel wearChannel4 =
                                    notificationManager.getNotificationChannel(Notifications.getWearChannelId(4));
                            NotificationChannel wearChannel1 =
                                    notificationManager.getNotificationChannel(Notifications.getWearChannelId(1));
                            NotificationChannel wearChannel2 =
                                    notificationManager.getNotificationChannel(Notifications.getWearChannelId(2));
                            NotificationChannel wearChannel5 =
                                    notificationManager.getNotificationChannel(Notifications.getWearChannelId(5));

                            // Any one of the six watch channels with no importance is enough to
                            // show the dialog for the whole watch channel group.
                            if (((wearChannel0 != null)
                                            && (wearChannel0.getImportance() == NotificationManager.IMPORTANCE_NONE))
                                    || ((wearChannel3 != null)
                                            && (wearChannel3.getImportance()
                                                    == NotificationManager.IMPORTANCE_NONE))
                                    || ((wearChannel4 != null)
                                            && (wearChannel4.getImportance()
                                                    == NotificationManager.IMPORTANCE_NONE))
                                    || ((wearChannel1 != null)
                                            && (wearChannel1.getImportance()
                                                    == NotificationManager.IMPORTANCE_NONE))
                                    || ((wearChannel2 != null)
                                            && (wearChannel2.getImportance() == NotificationManager.IMPORTANCE_NONE))
                                    || ((wearChannel5 != null)
                                            && (wearChannel5.getImportance()
                                                    == NotificationManager.IMPORTANCE_NONE))) {
                                Analytics.logItemView("c_enable_channel_android_wear_dialog_shown");
                                ChannelNotificationsDialog.newInstance("channel_android_wear_group")
                                        .show(getChildFragmentManager(), null);
                                return true;
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                Analytics.logException("1007", t);
            }
        }

        return false;
    }

    /**
     * Nothing is dismissed unless a tooltip runnable was scheduled. The runnable is removed first,
     * so a queued tooltip cannot appear after this cancel. tooltipRunnable itself keeps its
     * value.
     */
    private void cancelTooltips() {
        if (tooltipRunnable != null) {
            AppUtils.removeCallbacks(tooltipRunnable);

            if (startTooltip != null) {
                if (startTooltip.isShowing()) {
                    startTooltip.dismiss();
                }
            }

            if (editTooltip != null) {
                if (editTooltip.isShowing()) {
                    editTooltip.dismiss();
                }
            }

            if (doneTooltip != null) {
                if (doneTooltip.isShowing()) {
                    doneTooltip.dismiss();
                }
            }
        }
    }

    private boolean hasTooltipShowing() {
        // The result is stored in isPaused, so consecutive calls alternate: with a tooltip showing
        // and a runnable set, the first call returns true and the next false.
        isPaused =
                !isPaused
                        && (tooltipRunnable != null)
                        && ((startTooltip != null) && startTooltip.isShowing()
                                || (editTooltip != null) && editTooltip.isShowing()
                                || (doneTooltip != null) && doneTooltip.isShowing());
        return isPaused;
    }

    @Override
    public void onItemClicked(int position) {
        if ((adapter == null) || (adapter.getTabatas() == null)) {
            reportNullAdapter(true, "28");
            return;
        }

        try {
            Tabata tabata = adapter.getTabatas().get(position);
            if (tabata == null) {
                reportNullTabata(true, "3");
                return;
            }

            // In selection mode a tap toggles the card's selection; when the count reaches exactly
            // two and the tooltip preference is on, the done tooltip is scheduled.
            if (selectionMode) {
                adapter.updateSelection(
                        position, tabata.id, !adapter.isSelected(tabata.id)); // invert selection
                updateTitle();

                if ((adapter.getSelectedCount() == 2) && AppPreferences.isTooltipDoneSequence()) {
                    scheduleDoneTooltip();
                }
            } else if (isNoSetupScreen()
                    && (AppPreferences.isUseLegacyNoMainScreenActionLogic()
                            || AppPreferences.valueWorkoutsListActionOpenMain.equals(
                                    AppPreferences.getWorkoutsListAction()))) {
                String action = AppPreferences.getWorkoutsListNoMainScreenAction();
                Analytics.logViewItem("c_workout", action);

                if (AppPreferences.WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_START_WORKOUT_VALUE.equals(
                        action)) {
                    Analytics.logItemView("c_workouts_list_action_start_workout");
                    // The start action goes through onStartClicked, which has its own double-tap
                    // guard.
                    onStartClicked(position);
                } else if (AppPreferences.workoutsListNoMainScreenActionMenu.equals(action)) {
                    if (layoutManager == null) {
                        return;
                    }

                    // The menu action opens the card's overflow popup, which needs the card's view
                    // on screen; an off-screen card does nothing.
                    View itemView = layoutManager.findViewByPosition(position);

                    if (itemView == null) {
                        return;
                    }

                    RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(itemView);

                    if (!(viewHolder instanceof TabatasListAdapter.ViewHolder)) {
                        return;
                    }

                    ImageButton overflow = ((TabatasListAdapter.ViewHolder) viewHolder).overflow;

                    if (overflow == null) {
                        return;
                    }

                    onOverflowClicked(position, overflow);
                } else if (AppPreferences.WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_NO_VALUE.equals(action)) {
                    // leave empty
                } else {
                    long currentTime = System.currentTimeMillis();

                    // Edit, preview and unknown actions share a 500 ms guard: a second tap within
                    // it is dropped and logged, and the time is updated either way.
                    if (lastClickTime2 > (currentTime - 500L)) {
                        lastClickTime2 = currentTime;
                        reportFastDoubleClick("6");
                        return;
                    } else {
                        lastClickTime2 = currentTime;
                    }

                    if (AppPreferences.WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_EDIT_WORKOUT_VALUE.equals(
                            action)) {
                        closeFabMenu(false);

                        // If fabMenu is null, or isOpened() still returns true after closing, the tap is
                        // dropped and reported.
                        if ((fabMenu == null) || fabMenu.isOpened()) {
                            reportIgnoredFabClick("16");
                            return;
                        }

                        editTabata(position);
                    } else if (AppPreferences.WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_PREVIEW_WORKOUT_VALUE.equals(
                            action)) {
                        closeFabMenu(false);

                        if ((fabMenu == null) || fabMenu.isOpened()) {
                            reportIgnoredFabClick("17");
                            return;
                        }

                        previewTabata(position);
                    } else {
                        Logger.d("action value " + action + " is not defined");
                        reportShouldNeverHappen("69");
                    }
                }
            } else {
                String action = AppPreferences.getWorkoutsListAction();
                Analytics.logViewItem("c_workout", action);

                // Open main saves the workout as the selected one, prepares its sounds and speech,
                // sets the result and closes the list so the main screen shows it.
                if (AppPreferences.valueWorkoutsListActionOpenMain.equals(action)) {
                    if (getActivity() == null) {
                        reportNullActivity(true, "1");
                        return;
                    }

                    closeFabMenu(false);

                    if ((fabMenu == null) || fabMenu.isOpened()) {
                        reportIgnoredFabClick("1");
                        return;
                    }

                    SoundPlayer2.updateSounds(tabata);
                    TextToSpeechManager.getInstance().startOrReleaseIfNeeded(tabata);
                    TabatasListActivity.saveTabataToPreferences(tabata);
                    ((TabatasListActivity) getActivity()).setWorkoutFinishedResult();

                    if (searchView != null) {
                        AppUtils.hideKeyboard(searchView);
                    }

                    getActivity().finish();
                } else if (AppPreferences.workoutsListActionStartWorkout.equals(action)) {
                    Analytics.logItemView("c_workouts_list_action_start_workout");
                    onStartClicked(position);
                } else if (AppPreferences.valueWorkoutsListActionMenu.equals(action)) {
                    if (layoutManager == null) {
                        return;
                    }

                    View itemView = layoutManager.findViewByPosition(position);

                    if (itemView == null) {
                        return;
                    }

                    RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(itemView);

                    if (!(viewHolder instanceof TabatasListAdapter.ViewHolder)) {
                        return;
                    }

                    ImageButton overflow = ((TabatasListAdapter.ViewHolder) viewHolder).overflow;

                    if (overflow == null) {
                        return;
                    }

                    onOverflowClicked(position, overflow);
                } else if (AppPreferences.WORKOUTS_LIST_ACTION_NO_VALUE.equals(action)) {
                    // leave empty
                } else {
                    long currentTime = System.currentTimeMillis();

                    if (lastClickTime2 > (currentTime - 500L)) {
                        lastClickTime2 = currentTime;
                        reportFastDoubleClick("7");
                        return;
                    } else {
                        lastClickTime2 = currentTime;
                    }

                    if (AppPreferences.valueWorkoutsListActionEditWorkout.equals(action)) {
                        closeFabMenu(false);

                        if ((fabMenu == null) || fabMenu.isOpened()) {
                            reportIgnoredFabClick("18");
                            return;
                        }

                        editTabata(position);
                    } else if (AppPreferences.valueWorkoutsListActionPreviewWorkout.equals(action)) {
                        closeFabMenu(false);

                        if ((fabMenu == null) || fabMenu.isOpened()) {
                            reportIgnoredFabClick("19");
                            return;
                        }

                        previewTabata(position);
                    } else {
                        Logger.d("action value " + action + " is not defined");
                        reportShouldNeverHappen("70");
                    }
                }
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("759", t, R.string.message_unknown_error);
        }
    }

    /**
     * The runnable is kept in tooltipRunnable so that cancelTooltips can remove it before it
     * runs. Scheduling again replaces the earlier reference.
     */
    private void scheduleDoneTooltip() {
        tooltipRunnable = () -> showDoneTooltip();
        AppUtils.post(tooltipRunnable);
    }

    private void showDoneTooltip() {
        if (selectionMode && (recyclerView != null) && (getActivity() != null)) {
            try {
                View view = getActivity().findViewById(R.id.menu_done);

                if ((view == null) || !App.isFullyVisible(view)) {
                    return;
                }

                int color = ColorHelper.primaryDarkColor;

                if (getActivity().getWindow() != null) {
                    color = getActivity().getWindow().getStatusBarColor();
                }

                doneTooltip =
                        new Tooltip.Builder(view)
                                .setCancelable(true)
                                .setDismissOnClick(true)
                                .setBackgroundColor(color)
                                .setCornerRadius(R.dimen.default_tooltip_radius)
                                .setGravity(Gravity.BOTTOM)
                                .setText(R.string.tooltip_done)
                                .setTextSize(R.dimen.text_subhead_regular)
                                .setTextColor(Color.WHITE)
                                .show();
                AppPreferences.setTooltipDoneSequence(null, false);
            } catch (Throwable t) {
                AppPreferences.setTooltipDoneSequence(null, false);
                Analytics.logException("1622", t);
            }
        }
    }

    @Override
    public void onStartClicked(final int position) {
        // ignore a repeated click within 500 ms
        long currentTimeMillis = System.currentTimeMillis();
        // A second start within 500 ms is dropped and logged; the time is updated either way.
        if (lastClickTime2 > currentTimeMillis - 500) {
            lastClickTime2 = currentTimeMillis;
            reportFastDoubleClick("3");
            return;
        }

        lastClickTime2 = currentTimeMillis;

        // When a workout is already running, a dialog asks about finishing it and nothing starts.
        if (showCurrentWorkoutDialog()) {
            return;
        }

        if (adapter == null || adapter.getTabatas() == null) {
            reportNullAdapter(true, "27");
            return;
        }

        // Start buttons are not shown in selection mode; reaching this anyway leaves selection
        // mode and shows an error.
        if (selectionMode) {
            reportShouldNeverHappen("37");
            ToastUtils.showToast(R.string.message_unknown_error);
            setSelectionMode(false);
            return;
        }

        try {
            final Tabata tabata = adapter.getTabatas().get(position);
            if (tabata == null) {
                reportNullTabata(true, "16");
                return;
            }

            if (getActivity() == null) {
                reportNullActivity(true, "10");
                return;
            }

            closeFabMenu(false);

            if (fabMenu == null || fabMenu.isOpened()) {
                reportIgnoredFabClick("2");
                return;
            }

            // The workout is saved as the selected one before the timer starts, so the timer
            // screen reads it.
            SoundPlayer2.updateSounds(tabata);
            TextToSpeechManager.getInstance().startOrReleaseIfNeeded(tabata);
            TabatasListActivity.saveTabataToPreferences(tabata);
            ((TabatasListActivity) getActivity()).setWorkoutFinishedResult();

            if (searchView != null) {
                AppUtils.hideKeyboard(searchView);
            }

            // Three cases: a sequence with custom intervals and a selected workout passes an empty
            // list; custom intervals are copied from the workout or, when it has none, read from
            // the stored intervals JSON; a simple workout has its intervals built from its times.
            final boolean advancedEnabled = AppPreferences.hasIntervals();
            ArrayList<Interval> intervals;
            final boolean sequenceEnabled =
                    tabata.hasSequence() && advancedEnabled && AppPreferences.hasId();
            if (sequenceEnabled) {
                intervals = new ArrayList<>();
            } else if (advancedEnabled) {
                if (tabata.intervals != null && tabata.hasIntervals()) {
                    intervals = TabataIntervals.copyIntervals(tabata.intervals, false);
                } else {
                    reportEmptyIntervals(false, "8");
                    String intervalsJson = AppPreferences.getIntervals();
                    if (!AppUtils.isEmpty(intervalsJson)) {
                        intervals = TabataStorage.intervalsFromJson(intervalsJson);
                    } else {
                        reportEmptyIntervals(false, "4");
                        intervals = null;
                    }
                }
            } else {
                intervals = TabataIntervals.createIntervals(
                        tabata,
                        AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata),
                        AppPreferences.isSkipLastSetRest(tabata),
                        AppPreferences.isLegacyRestBetweenSetsFor(tabata),
                        true);
            }

            if (intervals == null) {
                reportEmptyIntervals(true, "1");
                return;
            }

            // Only the sequence case may pass an empty list; otherwise an empty list ends the
            // start with an error.
            if (!sequenceEnabled && intervals.isEmpty()) {
                reportEmptyIntervals(true, "2");
                return;
            }

            boolean isDemo = TabataStorage.isDemo(tabata);
            try {
                // saveWorkout throws a specific exception when the workout is too long; its
                // message holds the number shown in the dialog.
                WorkoutManager.saveWorkout(
                        intervals,
                        AppPreferences.getIntervalsSetsCount(),
                        AppPreferences.getDoNotRepeatFirstPrepareAndLastCoolDown(),
                        AppPreferences.getIntervalsSkipLastRest(),
                        true,
                        isNoSetupScreen(),
                        true,
                        tabata.setDescriptions,
                        tabata.setUrls,
                        isDemo);

                // A demo workout is renamed and flagged on its first start so this runs once.
                // adapterDirty makes the next onStart redraw the cards with the new title.
                if (isDemo && !tabata.skipPrepareAndCoolDownBetweenWorkouts) {
                    try {
                        tabata.title =
                                ResourceUtils.getString(R.string.demo_workout_title_delete);
                        tabata.skipPrepareAndCoolDownBetweenWorkouts = true;
                        TabataStorage.updateById(tabata,
                                tabata.id,
                                true,
                                false);
                        AppPreferences.setTitle(null, tabata.title);
                        adapterDirty = true;
                        int idx = adapter.getTabatas().indexOf(tabata);
                        if (idx >= 0) {
                            adapter.getTabatas().set(idx, tabata);
                        }
                    } catch (Throwable e) {
                        Analytics.logException("1545", e);
                    }
                }
            } catch (WorkoutTooLongBecauseOfTotalTimeException e) {
                Analytics.logEventWithName(
                        "e_workout_too_long",
                        ResourceUtils.getString(
                                R.string.event_workout_too_long, Boolean.TRUE));
                Analytics.logEventWithName(
                        "e_workout_too_long_duration_minutes",
                        String.valueOf(Math.round(Integer.parseInt(e.getMessage()) / 60f)));
                WorkoutTooLongDialog
                        .newInstance(true, Integer.parseInt(e.getMessage()))
                        .show(getFragmentManager(), null);
                return;
            } catch (WorkoutTooLongBecauseOfIntervalsCountException e) {
                Analytics.logEventWithName(
                        "e_workout_too_long",
                        ResourceUtils.getString(
                                R.string.event_workout_too_long, Boolean.FALSE));
                Analytics.logEventWithName(
                        "e_workout_too_long_number_intervals", e.getMessage());
                WorkoutTooLongDialog
                        .newInstance(false, Integer.parseInt(e.getMessage()))
                        .show(getFragmentManager(), null);
                return;
            } catch (WorkoutTooLongBecauseOfIntervalsImageCountException e) {
                Analytics.logEventWithName(
                        "e_workout_too_long_images", e.getMessage());
                WorkoutTooLongDialog.newInstance(false, -1).show(getFragmentManager(), null);
                return;
            } catch (Throwable e) {
                Analytics.logExceptionWithResId("904", e, R.string.message_unknown_error);
                return;
            }

            // A non-premium watch user has one trial workout taken 3 seconds after starting.
            if (AppPreferences.isAndroidWearEnabledFor(tabata)
                    && AppPreferences.getAndroidWearTrialWorkouts() > 0
                    && !PurchaseManager.hasPremium()) {
                AppUtils.postDelayed(AppPreferences::decrementAndroidWearTrialWorkouts,
                        3 * 1000);
            }

            // One editor collects the three writes, which are applied together.
            SharedPreferences.Editor editor = AppPreferences.newEditor();
            AppPreferences.setGoogleFitSessionIdentifier(editor, null);
            AppPreferences.setStartedTabatasCount(editor,
                    AppPreferences.getStartedTabatasCount() + 1);
            AppPreferences.setStartedTabatasCountInternal(editor,
                    AppPreferences.getStartedTabatasCountInternal() + 1);
            if (editor != null) {
                editor.apply();
            }

            if (AppPreferences.getSound(tabata)
                    || AppPreferences.isVoice(tabata)
                    || AppPreferences.getMusic(tabata)) {
                SoundPlayer2.checkVolume();
            }

            // Later, onStart resets the selected workout if it is still the demo.
            if (isDemo && !AppPreferences.isUseLegacyDemoTabataLogic()) {
                demoWorkoutStarted = true;
            }

            // The service starts before the timer screen opens.
            BackgroundService.startService();
            TimerActivity.start(getActivity());

            Analytics.logItemView("c_start_workout");
            if (isDemo) {
                Analytics.logItemView("c_start_demo_workout_button");
            } else {
                Analytics.logEventWithName(
                        "e_start_workout_type",
                        sequenceEnabled ? "Sequence"
                                : (advancedEnabled ? "Custom intervals" : "Simple"));
                Analytics.logEventWithName(
                        "e_start_workout_duration_minutes",
                        String.valueOf(
                                Math.round(AppPreferences.getTimerStateTotalTime() / 60f)));
                ArrayList<Interval> workoutIntervals = WorkoutManager.getIntervals();
                if (workoutIntervals != null && !workoutIntervals.isEmpty()) {
                    Analytics.logEventWithName(
                            "e_start_workout_number_of_intervals",
                            String.valueOf(workoutIntervals.size() - 1));
                }
            }

            // The shortcut use is reported with the workout id after the start.
            AppShortcuts.reportShortcutUsedLater(tabata.id);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("901", e, R.string.message_unknown_error);
        }
    }

    private boolean showCurrentWorkoutDialog() {
        // A workout counts as running only when a timer listener is registered and the workout
        // manager is processing.
        if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
            try {
                Analytics.logViewItem("c_finish_current_workout_dialog_shown", "4");
                FinishCurrentWorkoutDialog.newInstance().show(getFragmentManager(), null);
                return true;
            } catch (Throwable e) {
                Analytics.logException("1015", e);
                return false;
            }
        }
        return false;
    }

    @Override
    public void onOverflowClicked(final int position, final View anchor) {
        try {
            // ignore a repeated click within 500 ms
            long currentTimeMillis = System.currentTimeMillis();
            // A second tap within 500 ms is dropped and logged; the time is updated either way.
            if (lastMenuClickTime > currentTimeMillis - 500) {
                lastMenuClickTime = currentTimeMillis;
                reportFastDoubleClick("2");
                return;
            }

            lastMenuClickTime = currentTimeMillis;

            if (selectionMode) {
                reportShouldNeverHappen("32");
                ToastUtils.showToast(R.string.message_unknown_error);
                setSelectionMode(false);
                return;
            }

            closeFabMenu(false);

            // After closing the fab menu, the click is dropped when fabMenu is missing or isOpened()
            // returns true.
            if (fabMenu == null || fabMenu.isOpened()) {
                reportIgnoredFabClick("4");
                return;
            }

            // The popup is themed so its items use the app's text color, and it is anchored at the
            // end of the card's overflow button.
            popup = new PopupMenuWrapper(
                    new ContextThemeWrapper(anchor.getContext(),
                            R.style.AppThemeWithAppTextColor),
                    anchor,
                    Gravity.END);
            popup.getMenuInflater().inflate(R.menu.menu_card, popup.getMenu());

            boolean isFavorite = false;
            boolean canShuffle = false;
            boolean isDemo = false;
            // When the adapter or the workout is missing, the flags stay false and the full menu
            // shows, so the menu still opens.
            if (adapter != null && adapter.getTabatas() != null) {
                Tabata tabata = adapter.getTabatas().get(position);
                if (tabata != null) {
                    isDemo = TabataStorage.isDemo(tabata);
                    canShuffle = tabata.hasSequence() || (tabata.hasIntervals() && tabata.intervals != null && tabata.intervals.size() > 1);
                    isFavorite = tabata.isFavorite;
                } else {
                    reportNullTabata(true, "24");
                }
            } else {
                reportNullAdapter(true, "21");
            }

            // Demo workouts cannot be favorited, copied, shuffled, shared or pinned, so those five
            // items are hidden.
            if (isDemo) {
                MenuItem item = popup.getMenu().findItem(R.id.menu_favorites);
                if (item != null) {
                    item.setVisible(false);
                } else {
                    reportShouldNeverHappen("71");
                }

                item = popup.getMenu().findItem(R.id.menu_copy);
                if (item != null) {
                    item.setVisible(false);
                } else {
                    reportShouldNeverHappen("72");
                }

                item = popup.getMenu().findItem(R.id.menu_shuffle);
                if (item != null) {
                    item.setVisible(false);
                } else {
                    reportShouldNeverHappen("73");
                }

                item = popup.getMenu().findItem(R.id.menu_share);
                if (item != null) {
                    item.setVisible(false);
                } else {
                    reportShouldNeverHappen("74");
                }

                item = popup.getMenu().findItem(R.id.menu_shortcut);
                if (item != null) {
                    item.setVisible(false);
                } else {
                    reportShouldNeverHappen("75");
                }
            } else {
                MenuItem item = popup.getMenu().findItem(R.id.menu_favorites);
                if (item != null) {
                    // Favorites need premium; otherwise the item is hidden. The icon and title say
                    // whether the tap adds or removes.
                    if (PurchaseManager.hasPremium()) {
                        item.setIcon(ResourceUtils.getDrawable(isFavorite
                                ? R.drawable.ic_favorite_remove
                                : R.drawable.ic_favorite_add));
                        item.setTitle(isFavorite
                                ? R.string.tabata_remove_from_favorites
                                : R.string.tabata_add_to_favorites);
                    } else {
                        item.setVisible(false);
                    }
                } else {
                    reportShouldNeverHappen("33");
                }

                item = popup.getMenu().findItem(R.id.menu_shuffle);
                if (item != null) {
                    // Shuffle shows for sequences and for custom intervals with more than one
                    // interval.
                    item.setVisible(canShuffle);
                } else {
                    reportShouldNeverHappen("65");
                }

                if (!AppShortcuts.isPinShortcutSupported()) {
                    item = popup.getMenu().findItem(R.id.menu_shortcut);
                    if (item != null) {
                        item.setVisible(false);
                    } else {
                        reportShouldNeverHappen("34");
                    }
                }
            }

            popup.setOnMenuItemClickListener(item -> handleMenuItem(position, item));
            popup.show();
        } catch (Throwable e) {
            Analytics.logException("535", e);
            // If the popup fails, the same actions are offered as a list dialog.
            showItemDialog(position);
        }
    }

    private boolean handleMenuItem(int position, MenuItem item) {
        closeFabMenu(false);
        // The popup is closed before the action runs, since actions may open other screens.
        dismissPopup();

        if (fabMenu == null || fabMenu.isOpened()) {
            reportIgnoredFabClick("3");
            return false;
        }

        switch (item.getItemId()) {
            case R.id.menu_favorites:
                toggleFavorite(position);
                return true;
            case R.id.menu_notes:
                openNotes(position);
                return true;
            case R.id.menu_settings:
                openSettings(position);
                return true;
            case R.id.menu_edit:
                editTabata(position);
                return true;
            case R.id.menu_shuffle:
                shuffleTabata(position);
                return true;
            case R.id.menu_copy:
                copyTabata(position);
                return true;
            case R.id.menu_share:
                shareWorkout(position, true);
                return true;
            case R.id.menu_shortcut:
                createShortcut(position);
                return true;
            case R.id.menu_delete:
                deleteWorkout(position);
                return true;
            case R.id.menu_show_list_of_intervals:
                previewTabata(position);
                return true;
            default:
                reportShouldNeverHappen("35");
                return false;
        }
    }

    /**
     * Builds the same choices as the card popup, with the same rules for demo workouts, premium,
     * shuffling and pin support; delete is listed last.
     */
    private void showItemDialog(final int position) {
        try {
            final boolean isFavorite;
            final boolean isDemo;
            final boolean canShuffle;
            String title = null;
            if (adapter != null && adapter.getTabatas() != null) {
                Tabata tabata = adapter.getTabatas().get(position);
                if (tabata != null) {
                    title = tabata.title;
                    isDemo = TabataStorage.isDemo(tabata);
                    canShuffle = tabata.hasSequence() || (tabata.hasIntervals() && tabata.intervals != null && tabata.intervals.size() > 1);
                    isFavorite = tabata.isFavorite;
                } else {
                    reportNullTabata(true, "25");
                    isFavorite = false;
                    isDemo = false;
                    canShuffle = false;
                }
            } else {
                reportNullAdapter(true, "45");
                isFavorite = false;
                isDemo = false;
                canShuffle = false;
            }

            ArrayList<String> itemsList = new ArrayList<>();
            itemsList.add(ResourceUtils.getString(R.string.tabata_edit));
            itemsList.add(ResourceUtils.getString(R.string.action_show_list_of_intervals));
            itemsList.add(ResourceUtils.getString(R.string.action_settings));
            itemsList.add(ResourceUtils.getString(R.string.tabata_notes));

            if (!isDemo) {
                if (PurchaseManager.hasPremium()) {
                    itemsList.add(isFavorite
                            ? ResourceUtils.getString(R.string.tabata_remove_from_favorites)
                            : ResourceUtils.getString(R.string.tabata_add_to_favorites));
                }
                itemsList.add(ResourceUtils.getString(R.string.tabata_copy));
                if (canShuffle) {
                    itemsList.add(ResourceUtils.getString(R.string.tabata_shuffle));
                }
                itemsList.add(ResourceUtils.getString(R.string.action_share));
                if (AppShortcuts.isPinShortcutSupported()) {
                    itemsList.add(ResourceUtils.getString(R.string.tabata_shortcut));
                }
            }

            itemsList.add(ResourceUtils.getString(R.string.tabata_delete));
            final String[] items = itemsList.toArray(new String[0]);

            confirmDialog = new AlertDialog.Builder(
                    getContext(), R.style.DialogStyleWithAppTextColor)
                    .setTitle(title)
                    .setItems(items, (dialog, which) ->
                            onMenuItemSelected(items, position, dialog, which))
                    .create();
            confirmDialog.show();
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("679", e, R.string.message_unknown_error);
        }
    }

    private void onMenuItemSelected(String[] menuItems, int position, DialogInterface dialog, int which) {
        try {
            // The choice is matched by its text against each resource string, so the order of
            // items does not matter.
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
            Analytics.logExceptionWithResId("1426", e, R.string.message_unknown_error);
        }
    }

    private void editTabata(int position) {
        try {
            // Both click times are set so another tap within 500 ms of opening the editor is
            // ignored.
            lastClickTime = lastClickTime2 = System.currentTimeMillis();
            Analytics.logEvent("c_workout_action_edit");
            boolean newFragment = true;

            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(newFragment, "13");
                return;
            }
            Tabata tabata = adapter.getTabatas().get(position);

            if (tabata == null) {
                reportNullTabata(newFragment, "4");
                return;
            }
            // Sequences open the sequence editor, workouts with custom intervals the intervals
            // editor, and the rest the simple editor.
            if (tabata.hasSequence()) {
                FragmentHelper.replaceFragment(getParentFragmentManager(), R.id.content,
                        EditSequenceFragment.newInstance(tabata.id), null, R.anim.open_enter, 0,
                        R.anim.close_enter, 0, newFragment);
            } else if (tabata.hasIntervals()) {
                FragmentHelper.replaceFragment(getParentFragmentManager(), R.id.content,
                        CustomizeIntervalsFragment.newInstance(tabata.id), null, R.anim.open_enter, 0,
                        R.anim.close_enter, 0, newFragment);
            } else {
                FragmentHelper.replaceFragment(getParentFragmentManager(), R.id.content,
                        EditTabataFragment.newInstance(tabata.id), null, R.anim.open_enter, 0,
                        R.anim.close_enter, 0, newFragment);
            }
            if (AppPreferences.isTooltipEditWorkout()) {
                AppPreferences.setTooltipEditWorkout(null, false);
            }
            // The edit-button preference is recorded once, the first time.
            if (!AppPreferences.getEditButtonPressed()) {
                AppPreferences.setEditButtonPressed(null, newFragment);
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("648", e, R.string.message_unknown_error);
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
            // Demo workouts cannot be copied; a dialog explains why.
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
            // The copy must fit the workout limits, checked on one set of its built intervals.
            if (exceedsWorkoutLimits(TabataIntervals.
                    calculateIntervalsTime(intervals, 1, false, false), intervals.size() - 1, tabata)) {
                return;
            }
            // Non-premium users can copy only sequences once more than one workout exists; the
            // count is user workouts unless the legacy demo flag is on. Example: two user workouts
            // gives the premium dialog.
            if (!tabata.hasSequence() && !PurchaseManager.hasPremium()
                    && (AppPreferences.isUseLegacyDemoTabataLogic()
                    ? TabataStorage.getCount() : TabataStorage.getUserCount()) > 1) {
                showGetPremiumDialog();
                return;
            }
            String title = ResourceUtils.getFormattedString(R.string.copy_title, new Object[]{tabata.title});
            int maxTitleLength = ResourceUtils.getInteger(R.integer.max_tabata_title_length);

            // A title too long after adding the copy wording is cut to the maximum title length.
            if (title.length() > maxTitleLength) {
                title = title.substring(0, maxTitleLength);
            }
            // The copy gets a new id and title; intervals, sequence ids, settings and per-set maps
            // are copied through TabataIntervals helpers.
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
            int index = TabataStorage.indexOfId(tabata.id);
            // The copy goes at the original's storage index, pushing the original down by one: an
            // original at index 4 leaves the copy at 4 and the original at 5. The adapter gets the
            // copy at the same card position.
            TabataStorage.insert(newTabata, index < 0 ? 0 : index, false);
            tabatasCount = TabataStorage.getCount();
            adapter.getTabatas().add(position, newTabata);
            adapter.notifyItemInserted(position);
            updateEmptyState();

            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(position);
            }
            // While filtered, the adapter list is rebuilt so the copy shows only if it matches the
            // filters.
            if (isFiltered()) {
                if (adapter != null) {
                    adapter.setTabatas(getFilteredTabatas(), hasNewItem);
                    onTabatasCountChanged(hasNewItem);
                    updateEmptyState();
                } else {
                    reportNullAdapter(false, "10");
                }
                return;
            }
            onTabatasCountChanged(hasNewItem);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("649", e, R.string.message_unknown_error);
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

            // Shuffling needs a sequence or at least two custom intervals; the menu hides the item
            // otherwise, so reaching this is reported.
            if (!hasSequence && !hasIntervals) {
                reportShouldNeverHappen("63");
                ToastUtils.show(R.string.message_unknown_error);
                return;
            }
            if (!hasSequence && tabata.intervals.size() < 2) {
                reportShouldNeverHappen("63");
                ToastUtils.show(R.string.message_unknown_error);
                return;
            }
            if (hasSequence) {
                // Sequences open a dialog only when the preference asks for it; interval shuffles
                // always open their dialog.
                if (AppPreferences.isShuffleSequenceDialog()) {
                    showSequenceShuffleDialog(tabata.title, position);
                } else {
                    shuffleTabataItems(position, true, false);
                }
            } else {
                showIntervalShuffleDialog(tabata.title, position);
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1623", e, R.string.message_unknown_error);
        }
    }

    private void showSequenceShuffleDialog(String tabataTitle, int tabataPosition) {
        try {
            ShuffleSequenceDialog dialog = ShuffleSequenceDialog.newInstance(tabataTitle, tabataPosition);
            dialog.show(getChildFragmentManager(), null);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1627", e, R.string.message_unknown_error);
        }
    }

    private void showIntervalShuffleDialog(String tabataTitle, int tabataPosition) {
        try {
            ShuffleIntervalsDialog dialog = ShuffleIntervalsDialog.newInstance(tabataTitle, tabataPosition);
            dialog.show(getChildFragmentManager(), null);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1692", e, R.string.message_unknown_error);
        }
    }

    /**
     * Public so the shuffle dialogs can call it. The shuffle kind must match the workout: a
     * sequence shuffle on intervals, or the reverse, is refused with an error.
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
            boolean hasSequence = tabata.sequenceIds != null && tabata.hasSequence();
            boolean hasIntervals = tabata.intervals != null && tabata.hasIntervals();

            if (!hasSequence && !hasIntervals) {
                reportShouldNeverHappen("64");
                ToastUtils.show(R.string.message_unknown_error);
                return;
            }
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
                // More than two items are shuffled again, up to five tries, while the order is
                // still the original; two items are swapped so the order always changes.
                if (size > 2) {
                    ArrayList<Long> originals = TabataIntervals.copyLongList(tabata.sequenceIds);
                    int count = 0;

                    // Reshuffle up to 5 times while the order is still the original one
                    do {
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
                // A proper shuffle moves only the work intervals among their own positions.
                // Example: intervals P, W1, R, W2, R, W3 have work positions 1, 3, 5; a shuffle to
                // 5, 1, 3 puts W1 at 5, W2 at 1 and W3 at 3, leaving the rests in place.
                if (isProperShuffle) {
                    // Only work intervals change places, all other intervals keep their positions
                    ArrayList<Interval> workIntervals = new ArrayList<>();
                    ArrayList<Integer> positions = new ArrayList<>();

                    for (int i = 0; i < size; i++) {
                        Interval interval = tabata.intervals.get(i);

                        // type 1 is a work interval
                        if (interval != null && interval.type == 1) {
                            workIntervals.add(interval.copy(false));
                            positions.add(i);
                        }
                    }
                    int workSize = positions.size();

                    // With fewer than two work intervals there is nothing to swap, and a toast
                    // says how many were found.
                    if (workSize < 2) {
                        ToastUtils.show(workSize == 0 ? R.string.shuffle_0_work_intervals
                                : R.string.shuffle_1_work_interval);
                        return;
                    }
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
                        // A full shuffle moves every interval; the original is kept as a copy to
                        // detect an unchanged order.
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
            TabataStorage.updateById(tabata, tabata.id, false, false);
            // The adapter entry is replaced only if the same workout object is still in the list.
            int index = adapter.getTabatas().indexOf(tabata);

            if (index >= 0) {
                adapter.getTabatas().set(index, tabata);
            }
            adapter.notifyItemChanged(position);

            boolean doUpdateGoogleFit = false;

            // When the shuffled workout is the selected one, or a member of the selected sequence,
            // its saved intervals are written again and the activity result marks it as changed.
            if (AppPreferences.hasId()) {
                if (hasSequence) {
                    if (AppPreferences.getId() == tabata.id) {
                        TabataIntervals.saveSequenceIntervals(tabata, "25");
                        doUpdateGoogleFit = true;
                    }
                } else {
                    if (AppPreferences.getId() == tabata.id) {
                        AppPreferences.setIntervals(null, TabataStorage.intervalsToJson(tabata.intervals));
                        doUpdateGoogleFit = true;
                    } else {
                        Tabata activeTabata = TabataStorage.getById(AppPreferences.getId());

                        if (activeTabata != null && activeTabata.sequenceIds != null
                                && activeTabata.hasSequence() && activeTabata.sequenceIds.contains(tabata.id)) {
                            TabataIntervals.saveSequenceIntervals(activeTabata, "26");
                            doUpdateGoogleFit = true;
                        }
                    }
                }
                if (doUpdateGoogleFit) {
                    if (getActivity() != null) {
                        ((TabatasListActivity) getActivity()).setWorkoutFinishedResult();
                    } else {
                        reportNullActivity(false, "14");
                    }
                }
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1628", e, R.string.message_unknown_error);
        }
    }

    private void showLimitDialog() {
        try {
            DoNotEditDemoWorkoutDialog dialog = DoNotEditDemoWorkoutDialog.newInstance();
            dialog.show(getChildFragmentManager(), null);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1603", e, R.string.message_unknown_error);
        }
    }

    private void showGetPremiumDialog() {
        // dialogPending makes the next onStart refresh the menu and favorites in case premium was
        // bought.
        Analytics.logViewItem("c_get_premium_dialog_shown",
                ResourceUtils.getFormattedString(R.string.event_started_tabatas_count,
                        new Object[]{AppPreferences.getStartedTabatasCountInternal()}));
        dialogPending = true;
        GetPremiumInfoDialog dialog = GetPremiumInfoDialog.newInstance();
        dialog.show(getChildFragmentManager(), null);
    }

    private void previewTabata(int position) {
        try {
            // Same as editTabata: both click times are set so another tap within 500 ms is
            // ignored.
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
            ArrayList<Interval> intervals = WorkoutManager.buildIntervals(tabata,
                    AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata),
                    AppPreferences.isSkipLastSetRest(tabata),
                    AppPreferences.isLegacyRestBetweenSetsFor(tabata)
            );

            if (intervals == null || intervals.isEmpty()) {
                reportEmptyIntervals(true, "3");
                return;
            }
            // Previewing enforces the same limits as starting, so a workout too long to run cannot
            // be previewed either.
            if (exceedsWorkoutLimits(TabataIntervals.
                    calculateIntervalsTime(intervals, 1, false, false), intervals.size() - 1, tabata)) {
                return;
            }
            ShowListOfIntervalsDialog.newInstance(tabata, AppPreferences.isMinutes(tabata), true,
                    intervals, true, false).show(getChildFragmentManager(), null);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1044", e, R.string.message_unknown_error);
        }
    }

    /**
     * Public so the per-set descriptions screen can save its result. Empty maps count as none, and
     * a negative id is reported and ignored.
     */
    public void updateTabataDescriptions(long tabataId, HashMap<Integer, String> descriptions,
                                         HashMap<Integer, String> urls) {
        if (descriptions != null && descriptions.isEmpty()) {
            descriptions = null;
        }
        if (urls != null && urls.isEmpty()) {
            urls = null;
        }
        if (tabataId < 0) {
            reportShouldNeverHappen("53");
            return;
        }
        Tabata tabata = TabataStorage.getById(tabataId);
        if (tabata == null) {
            reportNullTabata(true, "13");
            return;
        }

        int intervalSize;
        // Per-set entries need more than one set; the set count is intervalsSetsCount for
        // sequences and custom intervals, tabatasCount for simple workouts.
        if (descriptions == null && urls == null) {
            intervalSize = 0;
        } else {
            if (tabata.hasSequence() || tabata.hasIntervals()) {
                intervalSize = tabata.intervalsSetsCount;
            } else {
                intervalSize = tabata.tabatasCount;
            }
        }

        // store descriptions
        if (intervalSize > 1 && descriptions != null) {
            // Entries with keys above the set count or empty values are dropped. Example: 3 sets
            // with keys 1, 2 and 5 keep 1 and 2; an empty result is stored as null.
            HashMap<Integer, String> fixedMap = new HashMap<>(intervalSize);
            for (Map.Entry<Integer, String> entry : descriptions.entrySet()) {
                if (entry != null && entry.getKey() != null && entry.getKey() <= intervalSize
                        && !AppUtils.isEmpty(entry.getValue())) {
                    fixedMap.put(entry.getKey(), entry.getValue());
                }
            }
            tabata.setDescriptions = fixedMap.isEmpty() ? null : fixedMap;
        } else {
            tabata.setDescriptions = null;
        }

        // store urls
        if (intervalSize > 1 && urls != null) {
            HashMap<Integer, String> fixedMap = new HashMap<>(intervalSize);
            for (Map.Entry<Integer, String> entry : urls.entrySet()) {
                if (entry != null && entry.getKey() != null && entry.getKey() <= intervalSize
                        && !AppUtils.isEmpty(entry.getValue())) {
                    fixedMap.put(entry.getKey(), entry.getValue());
                }
            }
            tabata.setUrls = fixedMap.isEmpty() ? null : fixedMap;
        } else {
            tabata.setUrls = null;
        }

        TabataStorage.updateById(tabata, tabata.id, false, true);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // When this is the selected workout, the saved per-set values are written again and the
        // result marks it as changed.
        if (AppPreferences.hasId() && AppPreferences.getId() == tabata.id) {
            AppPreferences.setSetDescriptions(null, tabata.setDescriptions != null && tabata.hasSetDescriptions()
                    ? TabataStorage.idMapToJson(tabata.setDescriptions) : null);
            AppPreferences.setSetImages(null, tabata.setUrls != null && tabata.hasSetImages()
                    ? TabataStorage.idMapToJsonLegacy(tabata.setUrls) : null);
            if (getActivity() != null) {
                ((TabatasListActivity) getActivity()).setWorkoutFinishedResult();
            } else {
                reportNullActivity(false, "13");
            }
        }
    }

    private void openSettings(int position) {
        try {
            Analytics.logItemView("c_workout_action_settings");
            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "24");
                return;
            }

            Tabata tabata = adapter.getTabatas().get(position);
            if (tabata != null) {

                if (getActivity() != null) {
                    // The settings screen replaces this fragment and returns to it through the
                    // back stack.
                    FragmentHelper.replaceFragment(getParentFragmentManager(),
                            R.id.content,
                            WorkoutChangedSettingsFragment.newInstance(tabata.id),
                            null,
                            R.anim.open_enter,
                            0,
                            R.anim.close_enter,
                            0,
                            true);
                } else {
                    reportNullActivity(true, "11");
                }

            } else {
                reportNullTabata(true, "19");
            }

        } catch (Throwable th) {
            Analytics.logExceptionWithResId("1121", th, R.string.message_unknown_error);
        }
    }

    private void openNotes(int position) {
        try {
            Analytics.logItemView("c_workout_action_notes");
            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "15");
                return;
            }

            Tabata tabata = adapter.getTabatas().get(position);
            if (tabata != null) {

                FragmentHelper.replaceFragment(getParentFragmentManager(),
                        R.id.content,
                        NotesFragment.newInstance(tabata.id),
                        null,
                        R.anim.open_enter,
                        0,
                        R.anim.close_enter,
                        0,
                        true);

            } else {
                reportNullTabata(true, "26");
            }

        } catch (Throwable th) {
            Analytics.logExceptionWithResId("1524", th, R.string.message_unknown_error);
        }
    }

    private void toggleFavorite(int position) {
        try {
            Analytics.logItemView("c_workout_action_favorite");
            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "14");
                return;
            }

            Tabata tabata = adapter.getTabatas().get(position);
            if (tabata != null) {
                // toggle 'favorite'
                tabata.isFavorite = !tabata.isFavorite;

                TabataStorage.updateById(tabata, tabata.id, false, false);

                // update item in the adapter
                final int index = adapter.getTabatas().indexOf(tabata);

                if (index >= 0) {
                    adapter.getTabatas().set(index, tabata);
                }
                adapter.notifyItemChanged(position);

                // reload the filtered list if a filter is active
                if (isFiltered()) {
                    adapter.setTabatas(getFilteredTabatas(), true);
                    scheduleColorUpdate(true);
                    updateTitle();
                    updateEmptyState();
                }
            } else {
                reportNullTabata(true, "23");
            }

        } catch (Throwable th) {
            Analytics.logExceptionWithResId("1522", th, R.string.message_unknown_error);
        }
    }

    /**
     * Public so the share dialog can call it again with shareLocalFiles false after the user chose
     * what to share.
     */
    public void shareWorkout(int position, boolean shareLocalFiles) {
        try {
            Analytics.logItemView("c_workout_action_share");
            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "25");
                return;
            }

            Tabata tabata = adapter.getTabatas().get(position);
            if (tabata == null) {
                reportNullTabata(true, "20");
                return;
            }

            if (getActivity() == null) {
                reportNullActivity(true, "12");
                return;
            }

            // intervals could be null or empty in case of broken data
            ArrayList<Interval> intervals = WorkoutManager.buildIntervals(
                    tabata,
                    AppPreferences.getPrimaryIntervalOption(tabata),
                    AppPreferences.getSecondaryIntervalOption(tabata),
                    AppPreferences.getTertiaryIntervalOption(tabata));

            if (intervals == null || intervals.isEmpty()) {
                reportEmptyIntervals(true, "5");
                return;
            }

            final int totalWorkoutLength = TabataIntervals.calculateIntervalsTime(intervals, 1, false, false);

            // Shares must fit the workout limits like any start.
            if (exceedsWorkoutLimits(totalWorkoutLength, intervals.size() - 1, tabata)) {
                return;
            }

            // check tabata on images and local files
            if (shareLocalFiles) {

                boolean hasSetImages;
                boolean hasIntervalImages;
                boolean hasSettingsValues = TabataIntervals.hasSettingsValues(tabata);

                // A set image or interval image counts as local when its value is not a network
                // URL or does not match Patterns.WEB_URL, such as a file path.
                if (tabata.hasSetImages() || TabataIntervals.hasAnyImages(intervals)) {

                    // first check tabata.setImages url
                    boolean found = false;
                    int intervalSize;
                    if (tabata.setUrls != null && tabata.hasSetImages()) {
                        if (tabata.hasSequence() || tabata.hasIntervals()) {
                            intervalSize = tabata.intervalsSetsCount;
                        } else {
                            intervalSize = tabata.tabatasCount;
                        }
                        // Set images are checked only when there is more than one set and only for
                        // keys within the set count, the same rule updateTabataDescriptions
                        // applies.
                        if (intervalSize > 1) {
                            for (Map.Entry<Integer, String> entry : tabata.setUrls.entrySet()) {
                                if (entry != null && entry.getKey() != null && entry.getKey() <= intervalSize) {
                                    String url = entry.getValue();
                                    if (url != null && !AppUtils.isEmpty(url)) {
                                        if (!URLUtil.isNetworkUrl(url) || !Patterns.WEB_URL.matcher(url).matches()) {
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    hasSetImages = found;

                    // Interval images are checked only when no local set image was found.
                    if (!hasSetImages) {
                        // then check urls of intervals
                        found = false;
                        for (Interval interval : intervals) {
                            if (interval != null) {
                                if (interval.hasImage()
                                        && (!URLUtil.isNetworkUrl(interval.url) || !Patterns.WEB_URL.matcher(interval.url).matches())
                                        || interval.hasSequenceSetImage()
                                        && (!URLUtil.isNetworkUrl(interval.sequenceSetUrl) || !Patterns.WEB_URL.matcher(interval.sequenceSetUrl).matches())) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        hasIntervalImages = found;
                    } else {
                        hasIntervalImages = false;
                    }
                } else {
                    hasSetImages = hasIntervalImages = false;
                }

                // Local files or per-workout settings first show a dialog, and sharing continues
                // from there.
                if (hasSetImages || hasIntervalImages || hasSettingsValues) {
                    // tabata has local files or settings values, show dialog
                    showLocalFilesDialog(position, hasSetImages || hasIntervalImages, hasSettingsValues);
                    return;
                }
            }

            String json;
            if (tabata.sequenceIds != null && tabata.hasSequence()) {
                // build sequence list
                LinkedHashSet<Tabata> sequences = new LinkedHashSet<>();
                for (Long id : tabata.sequenceIds) {
                    if (id != null) {
                        Tabata sequence = TabataStorage.getById(id);
                        if (sequence != null) {
                            sequences.add(sequence);
                        } else {
                            reportNullTabata(true, "21");
                        }
                    } else {
                        reportShouldNeverHappen("36");
                        ToastUtils.show(R.string.message_unknown_error);
                    }
                }

                if (sequences.isEmpty()) {
                    reportShareError("1", true);
                    return;
                }

                json = TabataStorage.sequenceToJson(tabata, new ArrayList<>(sequences));
            } else {
                json = TabataStorage.workoutToJson(tabata);
            }

            if (json != null) {
                if (IoUtils.isStorageAvailable()) {
                    final String fJson = json;
                    // File writing runs on a new thread; results come back on the UI thread.
                    new Thread(() -> writeShareFile(tabata, fJson)).start();
                } else {
                    reportShareError("3", false);
                    ToastUtils.show(R.string.message_storage_error);
                }
            } else {
                reportShareError("2", true);
            }

        } catch (Throwable th) {
            Analytics.logExceptionWithResId("1225", th, R.string.message_unknown_error);
        }
    }

    // in background thread
    private void writeShareFile(Tabata tabata, String json) {
        try {
            // Share files go to the external cache directory, which is needed for the file
            // provider URI in sendFile.
            File sharedFilesDir = AppUtils.getContext().getExternalCacheDir();
            if (sharedFilesDir == null) {
                AppUtils.runOnUiThread(() -> showCacheDirError());
                return;
            }
            if (!sharedFilesDir.exists() && !sharedFilesDir.mkdirs()) {
                AppUtils.runOnUiThread(() -> showCacheMkdirError());
                return;
            }

            // delete old backup, workout and sequence files
            final File[] files = sharedFilesDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file != null && !file.isDirectory()) {
                        String name = file.getName();
                        if (name != null) {
                            if (name.endsWith(".backup")
                                    || name.endsWith(".workout")
                                    || name.endsWith(".sequence")) {
                                file.delete();
                            }
                        }
                    }
                }
            }

            String name;
            final String title = sanitizeFileName(tabata.title);
            final String ext = tabata.hasSequence() ? ".sequence" : ".workout";
            boolean fileCreated;
            // The title is sanitized first. If creating the file throws, the localized default
            // title is tried, then the English default title.
            File shareFile = new File(sharedFilesDir, title + ext);
            try {
                fileCreated = shareFile.createNewFile();
            } catch (Throwable th) {
                // create new file with default title, if an exception occurred previously
                try {
                    Analytics.logException("1450." + shareFile.getPath(), th);
                    name = ResourceUtils.getString(R.string.default_title);
                    shareFile = new File(sharedFilesDir, name + ext);
                    fileCreated = shareFile.createNewFile();
                } catch (Throwable th2) {
                    // create new file with en default title, if an exception occurred previously
                    Analytics.logException("1451." + shareFile.getPath(), th2);
                    name = ResourceUtils.getString(R.string.default_title_en);
                    shareFile = new File(sharedFilesDir, name + ext);
                    fileCreated = shareFile.createNewFile();
                }
            }

            // createNewFile returns false when the file exists, which shows the file creation
            // error.
            if (fileCreated) {
                IoUtils.writeToFile(json, shareFile);

                final File fShareFile = shareFile;
                AppUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendFile(tabata, fShareFile);
                    }
                });
            } else {
                AppUtils.runOnUiThread(() -> showFileCreateError());
            }
        } catch (final Throwable th) {
            AppUtils.runOnUiThread(() -> logShareError(th));
        }
    }

    private void showCacheDirError() {
        reportShareError("4", false);
        ToastUtils.show(R.string.message_storage_error);
    }

    private void showCacheMkdirError() {
        reportShareError("5", false);
        ToastUtils.show(R.string.message_storage_error);
    }

    private void showFileCreateError() {
        reportShareError("6", false);
        ToastUtils.show(R.string.message_storage_error);
    }

    private void sendFile(Tabata tabata, File file) {
        try {
            if (getActivity() != null) {

                String shareMessage = ResourceUtils.getFormattedString(R.string.share_workout_message,
                        ResourceUtils.getFormattedString(R.string.share_app_link, AppUtils.getPackageName()),
                        ResourceUtils.getString(R.string.ios_app_link));

                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity())
                        .setType("application/octet-stream")
                        .setSubject(tabata.title)
                        .setText(shareMessage)
                        .setChooserTitle(ResourceUtils.getString(R.string.share_with_gmail))
                        .setStream(FileProvider.getUriForFile(AppUtils.getContext(),
                                "com.example.tabatatimer.fileprovider", file));

                final Intent intent = builder.getIntent();
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                builder.startChooser();

            } else {
                reportShareError("7", false);
            }

        } catch (ActivityNotFoundException e) {
            Analytics.logException("1224", e);
            // No app can take the share, so a long toast says so.
            ToastUtils.showLong(R.string.message_no_apps_error, true);

        } catch (Throwable th) {
            Analytics.logExceptionWithResId("1396", th, R.string.message_unknown_error);
        }
    }

    private static void logShareError(Throwable th) {
        Analytics.logExceptionWithResId("1397", th, R.string.message_unknown_error);
    }

    private void showLocalFilesDialog(int position, boolean hasImages, boolean hasSettings) {
        try {
            Analytics.logItemView("c_workout_share_local_files_dialog_shown");
            ShareWorkoutDialog.newInstance(position, hasImages, hasSettings).show(getChildFragmentManager(), null);
        } catch (Throwable th) {
            // If the dialog cannot show, sharing goes on without the local files check.
            Analytics.logException("684", th);
            // fall back to sharing without the local files check
            shareWorkout(position, false);
        }
    }

    private String sanitizeFileName(String str) {
        String s = "";
        try {
            // Each listed character is removed from the title. Example: "Legs: 1/2" becomes "Legs
            // 12". An empty result or an error gives the default title.
            s = containsInvalidChar(str)
                    ? str.replace("|", "").replace("\\", "").replace("?", "").replace("*", "").replace("<", "")
                    .replace("\"", "").replace("'", "").replace(":", "").replace(">", "").replace("/", "")
                    .replace("+", "").replace(",", "").replace(".", "").replace(";", "").replace("=", "")
                    .replace("[", "").replace("]", "").replace("(", "").replace(")", "").replace("^", "") : str;
        } catch (Throwable th) {
            Analytics.logException("1454", th);
        }
        if (AppUtils.isEmpty(s)) {
            s = ResourceUtils.getString(R.string.default_title);
        }
        return s;
    }

    private boolean containsInvalidChar(String str) {
        String[] invalidChars = {"|", "\\", "?", "*", "<", "\"", "'", ":", ">", "/", "+", ",", ".", ";", "=", "[",
                "]", "(", ")", "^"};
        for (String invalidChar : invalidChars) {
            if (str.contains(invalidChar)) {
                return true;
            }
        }
        return false;
    }

    private void createShortcut(int position) {
        try {
            Analytics.logItemView("c_workout_action_create_shortcut");
            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "11");
                return;
            }

            // The menu hides pinning when unsupported, so reaching this is reported.
            if (!AppShortcuts.enabled) {
                reportShouldNeverHappen("21");
                ToastUtils.show(R.string.message_unknown_error);
                return;
            }

            Tabata tabata = adapter.getTabatas().get(position);
            if (tabata == null) {
                reportNullTabata(true, "17");
                return;
            }

            // intervals could be null or empty in case of broken data
            ArrayList<Interval> intervals = WorkoutManager.buildIntervals(
                    tabata,
                    AppPreferences.getPrimaryIntervalOption(tabata),
                    AppPreferences.getSecondaryIntervalOption(tabata),
                    AppPreferences.getTertiaryIntervalOption(tabata));

            if (intervals == null || intervals.isEmpty()) {
                reportEmptyIntervals(true, "6");
                return;
            }

            final int totalWorkoutLength = TabataIntervals.calculateIntervalsTime(intervals, 1, false, false);

            if (exceedsWorkoutLimits(totalWorkoutLength, intervals.size() - 1, tabata)) {
                return;
            }

            // A dialog asks for the shortcut action until the user has chosen one; after that the
            // pin request goes out directly.
            if (AppPreferences.getNeedToShowSetShortcutActionDialog()) {
                ShortcutActionDialog.newInstance(tabata).show(getChildFragmentManager(), null);

            } else {
                AppShortcuts.requestPinWorkoutShortcut(tabata);
            }

        } catch (Throwable th) {
            Analytics.logExceptionWithResId("989", th, R.string.message_unknown_error);
        }
    }

    private void deleteWorkout(int position) {
        Analytics.logItemView("c_workout_action_delete");
        // A confirmation dialog shows when the preference asks for it; if showing it throws, the
        // workout is removed without confirmation.
        if (AppPreferences.isDeleteWorkoutDialog()) {
            try {
                if (adapter == null || adapter.getTabatas() == null) {
                    reportNullAdapter(true, "12");
                    return;
                }

                Tabata tabata = adapter.getTabatas().get(position);
                if (tabata != null) {
                    showDeleteDialog(tabata.title, position);
                } else {
                    reportNullTabata(true, "22");
                }
            } catch (Throwable th) {
                Analytics.logException("760", th);
                removeWorkout(position);
            }
        } else {
            removeWorkout(position);
        }
    }

    private void showDeleteDialog(String tabataName, int position) {
        DeleteWorkoutDialog.newInstance(tabataName, position).show(getChildFragmentManager(), null);
    }

    /**
     * Public so the delete dialog can call it. The card is removed from the adapter first; if that
     * fails, storage is left unchanged.
     */
    public void removeWorkout(int position) {
        try {
            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "4");
                return;
            }

            Tabata tabata;
            try {
                tabata = adapter.getTabatas().remove(position);

            } catch (Throwable th) {
                Analytics.logExceptionWithResId("761", th, R.string.message_unknown_error);
                return;
            }

            if (tabata != null) {
                // remove item from db and update main list
                final int idInDb = TabataStorage.indexOfId(tabata.id);
                TabataStorage.remove(tabata, idInDb);
                tabatasCount = TabataStorage.getCount();
                adapter.notifyItemRemoved(position);
                updateTitle();
                // Deleting the last workout resets any filters, or otherwise refreshes the menu,
                // since search and filters depend on stored workouts.
                if (tabatasCount == 0 && searchView != null) {
                    if (isFiltered()) {
                        // all tabatas were removed, reset all filters and reload list
                        resetFilters();
                    } else {
                        refreshOptionsMenu("1");
                    }
                }

                // show undo snackbar
                showUndoSnackbar(tabata, position, idInDb);

                updateEmptyState();
                // Colors change when the removed card set them or when a filter rebuilds the list.
                if (isFiltered() || position == selectedPosition) {
                    if (isFiltered()) {
                        // update the filter list to remove all removed items
                        if (adapter != null) {
                            adapter.setTabatas(getFilteredTabatas(), true);
                            scheduleColorUpdate(true);
                            updateTitle();
                        } else {
                            reportNullAdapter(false, "5");
                        }
                    } else {
                        scheduleColorUpdate(true);
                    }
                }

            } else {
                reportNullTabata(true, "6");
            }
        } catch (Throwable th) {
            Analytics.logExceptionWithResId("183", th, R.string.message_unknown_error);
        }
    }

   /**
    * Called by the adapter after a card was swiped away; position is the card's adapter position
    * and index its storage position.
    */
   @Override public void onItemRemoved(Tabata tabata, int position, int index) {
      try {

         Analytics.logItemView("c_workout_dismiss");

         tabatasCount = TabataStorage.getCount();
         if (tabatasCount == 0 && searchView != null) {
            if (isFiltered()) {
               resetFilters();
            } else {
               refreshOptionsMenu("11");
            }
         }

         if (tabata == null) {
            reportNullTabata(true, "7");
            return;
         }

         // Without an adapter there is no snackbar, but sequence cleanup and the selected workout
         // reset still run.
         if (adapter == null) {
            reportNullAdapter(true, "29");
            removeFromSequences(tabata.id);
            resetSelectedTabata(tabata.id);
            return;
         }

         adapter.notifyItemRemoved(position);
         showUndoSnackbar(tabata, position, index);
         updateEmptyState();

         updateTitle();
         if (isFiltered()) {
            if (adapter != null) {
               adapter.setTabatas(getFilteredTabatas(), true);
               scheduleColorUpdate(true);
               updateTitle();
            } else {
               reportNullAdapter(false, "30");
            }
         } else if (position == selectedPosition) {
            scheduleColorUpdate(true);
         }
      } catch (Throwable t) {
         Analytics.logExceptionWithResId("685", t, R.string.message_unknown_error);
      }
   }

   @Override public void onItemMoved(int from, int to) {
      // Colors change only when the move touched the card that set them.
      if (from == selectedPosition || to == selectedPosition) {
         scheduleColorUpdate(true);
      }
   }

   private void showUndoSnackbar(Tabata tabata, int position, int index) {
      if (tabata == null) {
         reportNullTabata(false, "8");
         return;
      }

      // Sequence cleanup and the selected-workout reset run before the snackbar, so they happen
      // whether or not undo is offered.
      removeFromSequences(tabata.id);
      resetSelectedTabata(tabata.id);

      try {
         // When infoSnackbar.isShown() is true, no undo snackbar is offered, yet the cleanup above has
         // already run.
         if (infoSnackbar != null && infoSnackbar.isShown()) {
            return;
         }

         undoSnackbar = Snackbar
               .make(snackbarContainer,
                     ResourceUtils.getString(R.string.tabata_undo_title, tabata.title), Snackbar.LENGTH_LONG);
         // The snackbar takes the removed workout's color, so it is clear which one was deleted.
         undoSnackbar.getView().setBackgroundColor(ColorHelper.getBgColor(tabata.colorId));
         undoSnackbar.setAction(R.string.action_undo, v -> undoDelete(position, index, tabata, v))
               .setActionTextColor(Color.WHITE)
               .show();
         undoPending = false;

         if (adapter == null) {
            reportNullAdapter(false, "48");
            return;
         }

         // the removed item was the last one: scroll to the end of the list
         if (adapter.getItemCount() > 0 && adapter.getItemCount() == position) {
            AppUtils.post(() -> smoothScrollTo(position));
         }
      } catch (Throwable t) {
         Analytics.logException("185", t);
      }
   }

   private void undoDelete(int position, int index, Tabata tabata, View v) {
      try {
         if (undoPending) {
            reportFastUndoDoubleClick("1");
            return;
         }
         if (adapter == null || adapter.getTabatas() == null) {
            reportNullAdapter(true, "47");
            return;
         }

         Analytics.logItemView("c_workout_delete_undo");

         undoPending = true;
         // Positions may have shifted since the removal, so each index is clamped to the current
         // size. Example: removing card 5 of 6, then deleting another, makes position 5 larger
         // than the 4 cards left, so it becomes 4.
         if (position > adapter.getItemCount()) {
            position = adapter.getItemCount() > 0 ? adapter.getItemCount() : 0;
         }
         if (index > TabataStorage.getCount()) {
            index = TabataStorage.getCount() > 0 ? TabataStorage.getCount() : 0;
         }

         // The workout goes back into storage at its old index, then into the adapter at its old
         // position.
         TabataStorage.insert(tabata, index < 0 ? 0 : index, true);
         tabatasCount = TabataStorage.getCount();

         adapter.getTabatas().add(position >= 0 ? position : 0, tabata);
         adapter.notifyItemInserted(position >= 0 ? position : 0);
         updateEmptyState();

         updateTitle();
         // Undo of the last deletion brings storage back to one workout, so filters are reset or
         // the menu refreshed, like the deletion did.
         if (tabatasCount == 1 && searchView != null) {
            if (isFiltered()) {
               resetFilters();
            } else {
               refreshOptionsMenu("21");
            }
         }

         if (isFiltered()) {
            adapter.setTabatas(getFilteredTabatas(), true);
            scheduleColorUpdate(true);
            updateTitle();
         } else if (position == selectedPosition) {
            scheduleColorUpdate(true);
         }
         if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(position < 0 ? 0 : position);
         }
      } catch (Throwable t) {
         Analytics.logExceptionWithResId("184", t, R.string.message_unknown_error);
      }
   }

   private void smoothScrollTo(int position) {
      if (recyclerView != null) {
         recyclerView.smoothScrollToPosition(position);
      }
   }

   private void dismissUndoSnackbar() {
      // Each dismiss helper acts only on something shown and logs a failure instead of throwing.
      if (undoSnackbar != null && undoSnackbar.isShown()) {
         try {
            undoSnackbar.dismiss();
         } catch (Throwable t) {
            Analytics.logException("550", t);
         }
      }
   }

   private void dismissInfoSnackbar() {
      if (infoSnackbar != null && infoSnackbar.isShown()) {
         try {
            infoSnackbar.dismiss();
         } catch (Throwable t) {
            Analytics.logException("1405", t);
         }
      }
   }

   private void dismissPopup() {
      if (popup != null && popup.isShowing()) {
         try {
            popup.dismiss();
         } catch (Throwable t) {
            Analytics.logException("616", t);
         }
      }
   }

   private void dismissConfirmDialog() {
      if (confirmDialog != null && confirmDialog.isShowing()) {
         try {
            confirmDialog.dismiss();
         } catch (Throwable t) {
            Analytics.logException("678", t);
         }
      }
   }

   private void dismissTypeFilterPopup() {
      if (typeFilterPopup != null && typeFilterPopup.isShowing()) {
         try {
            typeFilterPopup.dismiss();
         } catch (Throwable t) {
            Analytics.logException("1619", t);
         }
      }
   }

   private void dismissInfoDialog() {
      if (infoDialog != null && infoDialog.isShowing()) {
         try {
            infoDialog.dismiss();
         } catch (Throwable t) {
            Analytics.logException("1620", t);
         }
      }
   }

   /**
    * Removes the deleted id from every sequence that holds it. A sequence left with fewer than two
    * members is deleted entirely: removing A from a sequence of A and B leaves one member, so the
    * sequence goes.
    */
   private void removeFromSequences(long id) {
      try {

         List<Tabata> sequences = new ArrayList<>();
         List<Tabata> storageTabatas = TabataStorage.getTabatas();
         int storageCount = storageTabatas.size();
         int firstStorageIndex = Integer.MAX_VALUE;
         boolean updated = false;
         for (int i = 0; i < storageCount; i++) {
            Tabata sequence = storageTabatas.get(i);
            if (sequence != null && sequence.sequenceIds != null
                  && sequence.hasSequence() && sequence.sequenceIds.contains(id)) {
               // removeAll with a one-item list removes every occurrence of the id, so a workout
               // used twice leaves no trace.
               sequence.sequenceIds.removeAll(Collections.singletonList(id));
               if (sequence.sequenceIds.size() < 2) {
                  sequences.add(sequence);
                  firstStorageIndex = Math.min(i, firstStorageIndex);
                  resetSelectedTabata(sequence.id);
               } else {
                  // the changed sequence is the selected workout
                  if (AppPreferences.hasId() && AppPreferences.getId() == sequence.id) {
                     TabataIntervals.saveSequenceIntervals(sequence, "14");
                     if (getActivity() != null) {
                        ((TabatasListActivity) getActivity()).setWorkoutFinishedResult();
                     } else {
                        reportNullActivity(false, "7");
                     }
                  }

                  // Each changed sequence is stored at its storage index and replaced in the
                  // adapter when found.
                  TabataStorage.update(sequence, i, false, false);

                  if (adapter != null && adapter.getTabatas() != null) {
                     int idx = adapter.getTabatas().indexOf(sequence);
                     if (idx >= 0) {
                        adapter.getTabatas().set(idx, sequence);
                     }
                  }
               }
               updated = true;
            }
         }
         if (!sequences.isEmpty()) {
            // Too-short sequences are removed from storage together, starting at the lowest index
            // found, then from the adapter.
            TabataStorage.removeAll(sequences, firstStorageIndex);

            if (adapter != null && adapter.getTabatas() != null) {
               for (Tabata tabata : sequences) {
                  adapter.getTabatas().remove(tabata);
               }
            }

            tabatasCount = TabataStorage.getCount();
            updateTitle();
            if (tabatasCount == 0 && searchView != null) {
               if (isFiltered()) {
                  resetFilters();
               } else {
                  refreshOptionsMenu("17");
               }
            }
         }
         // Any change redraws the list, reapplies filters and shows a toast; a second toast says
         // when whole sequences were deleted.
         if (updated) {
            if (adapter != null) {
               adapter.notifyDataSetChanged();
               if (isFiltered()) {
                  adapter.setTabatas(getFilteredTabatas(), true);
               }
               scheduleColorUpdate(true);
               updateTitle();
               updateEmptyState();
            }

            ToastUtils.showToast(R.string.workout_deleted_from_sequences, true);
            if (!sequences.isEmpty()) {
               ToastUtils.showToast(R.string.one_workout_sequences_deleted, true);
            }
         }

      } catch (Throwable t) {
         Analytics.logException("544", t);
      }
   }

   // Resets the current workout settings when the removed workout was the selected one.
   private void resetSelectedTabata(long id) {
      // When the id is the selected workout, the selected workout is cleared and the timer
      // settings return to the stored defaults, each number clamped to its min and max resources.
      final boolean isSelected = AppPreferences.getId() == id;
      if (isSelected) {
         try {
            final SharedPreferences.Editor editor = AppPreferences.newEditor();
            AppPreferences.clearId(editor);
            AppPreferences.clearTitle(editor);
            AppPreferences.resetColorId(editor);
            AppPreferences.setPrepare(editor, SettingsFragment.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_prepare),
                  AppPreferences.getPrepare(),
                  ResourceUtils.getInteger(R.integer.prepare_min_value),
                  ResourceUtils.getInteger(R.integer.prepare_max_value)));
            AppPreferences.setWork(editor, SettingsFragment.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_work),
                  AppPreferences.getWork2(),
                  ResourceUtils.getInteger(R.integer.work_min_value),
                  ResourceUtils.getInteger(R.integer.work_max_value)));
            AppPreferences.setWorkRepsMode(editor, AppPreferences.getWorkRepsMode());
            AppPreferences.setWorkRepsCount(editor, SettingsFragment.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_work_reps_count),
                  AppPreferences.getWorkRepsCount2(),
                  ResourceUtils.getInteger(R.integer.work_reps_count_min_value),
                  ResourceUtils.getInteger(R.integer.work_reps_count_max_value)));
            AppPreferences.setWorkRepsBpm(editor, SettingsFragment.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_work_reps_bpm),
                  AppPreferences.getWorkRepsBpm2(),
                  ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value),
                  ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value)));
            AppPreferences.setWorkDescription(editor, AppPreferences.getWorkDescription2());
            // Images are cleared, so the defaults start without interval images.
            AppPreferences.setWorkImage(editor, null);

            AppPreferences.setRest(editor, SettingsFragment.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_rest),
                  AppPreferences.getRest2(),
                  ResourceUtils.getInteger(R.integer.rest_min_value),
                  ResourceUtils.getInteger(R.integer.rest_max_value)));
            AppPreferences.setRestRepsMode(editor, AppPreferences.getRestRepsMode());
            AppPreferences.setRestRepsCount(editor, SettingsFragment.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_rest_reps_count),
                  AppPreferences.getRestRepsCount2(),
                  ResourceUtils.getInteger(R.integer.rest_reps_count_min_value),
                  ResourceUtils.getInteger(R.integer.rest_reps_count_max_value)));
            AppPreferences.setRestRepsBpm(editor, SettingsFragment.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_rest_reps_bpm),
                  AppPreferences.getRestRepsBpm2(),
                  ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value),
                  ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value)));
            AppPreferences.setRestDescription(editor, AppPreferences.getRestDescription2());
            AppPreferences.setRestImage(editor, null);
            AppPreferences.setCycles(editor, SettingsFragment.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_cycles),
                  AppPreferences.getCycles2(),
                  ResourceUtils.getInteger(R.integer.cycles_min_value),
                  ResourceUtils.getInteger(R.integer.cycles_max_value)));

            AppPreferences.setTabatasCount(editor, SettingsFragment.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_tabatas_count),
                  AppPreferences.getTabatasCount2(),
                  ResourceUtils.getInteger(R.integer.tabatas_count_min_value),
                  ResourceUtils.getInteger(R.integer.tabatas_count_max_value)));
            AppPreferences.setRestBetweenTabatas(editor, SettingsFragment.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_rest_between_tabatas),
                  AppPreferences.getRestBetweenTabatas2(),
                  ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value),
                  ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value)));
            AppPreferences.setCoolDown(editor, SettingsFragment.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_cool_down),
                  AppPreferences.getCoolDown2(),
                  ResourceUtils.getInteger(R.integer.cool_down_min_value),
                  ResourceUtils.getInteger(R.integer.cool_down_max_value)));
            AppPreferences.setSetDescriptions(editor, null);
            AppPreferences.setSetImages(editor, null);
            // Stored custom intervals and per-set maps are cleared along with the times.
            AppPreferences.resetIntervals(editor);
            if (editor != null) {
               editor.apply();
            }

            if (getActivity() != null) {
               // This id combined with the legacy flag being off calls setWorkoutStoppedResult. Every
               // other id calls setWorkoutFinishedResult.
               if (id == 2147483647L && !AppPreferences.isUseLegacyDemoTabataLogic()) {
                  ((TabatasListActivity) getActivity()).setWorkoutStoppedResult();
               } else {
                  ((TabatasListActivity) getActivity()).setWorkoutFinishedResult();
               }
            } else {
               reportNullActivity(true, "2");
            }
         } catch (Throwable t) {
            Analytics.logException("186", t);
         }
      }
   }

   @Override public void onStart() {
      super.onStart();

      // The Fit sync runs only when due and not skipped for this start.
      if (!dialogsChecked && FitSessionManager.isSyncDue()) {
         attachFitCallbacks();
      }

      try {
         // The soft input mode is set only when different, so the keyboard stays hidden and pans
         // instead of resizing the list.
         if (requireActivity().getWindow().getAttributes().softInputMode != (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
               | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)) {
            requireActivity().getWindow()
                  .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
         }
      } catch (Throwable t) {
         Analytics.logException("1535", t);
      }

      initToolbarViews();

      // Changes made during the demo start are drawn now that the fragment is visible again.
      if (adapterDirty && adapter != null) {
         adapter.notifyDataSetChanged();
         adapterDirty = false;
      }

      // After a demo workout, the selected workout is reset if it is still the demo, so the main
      // screen does not keep it.
      if (demoWorkoutStarted) {
         if (AppPreferences.hasId()) {
            Tabata tabata = TabataStorage.getById(AppPreferences.getId());
            if (tabata != null && TabataStorage.isDemo(tabata)) {
               resetSelectedTabata(tabata.id);
            }
         }
         demoWorkoutStarted = false;
      }

      // Each of these compares a snapshot with the current preference and applies only what
      // changed in settings.
      updateAdapterSettings();
      updateSwipeCallback();
      updateHintsSetting();
      applyKeepScreenOn();
      applyShowWhenLocked();
      applyAnimationsSetting();
      applySoundStreamChange();
      updateTitle();
      // The query listener removed in onStop is set again.
      if (searchView != null) {
         searchView.setOnQueryTextListener(this);
      }
      // Premium or settings may have changed while another screen was open, so the menu and
      // favorites are refreshed.
      if (dialogPending) {
         refreshOptionsMenu("10");
         if (adapter != null) {
            adapter.refreshFavorites();
         }
         dialogPending = false;
      }

      SoundPlayer2.reloadSounds();
      setupFilters();
      if (getActivity() != null) {
         App.applyRequestedOrientation(getActivity());
      } else {
         reportNullActivity(false, "16");
      }

      // Prompts are checked last, after settings are applied; dialogsChecked is then cleared so
      // the next start checks again.
      showPendingDialogs();
      dialogsChecked = false;

      // After recreation the color picker may still be showing, so it gets this fragment as
      // listener again.
      colorPicker =
            (ColorPickerDialog) FragmentHelper.findFragmentByTag(getChildFragmentManager(), "tag_color_picker");
      if (colorPicker != null) {
         colorPicker.setListener(this);
      }
   }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.logScreenView(getActivity(), isAddToSequenceRequest() ? "s_add_to_sequence" : "s_workouts_list");

        // reload the list when an import changed the stored workouts or settings
        if (AppPreferences.isImportUpdateWorkoutsList() || AppPreferences.isImportUpdateSettings()) {
            AppPreferences.setImportUpdateWorkoutsList(false);
            if (adapter != null) {
                try {
                    if (selectionMode) {
                        setSelectionMode(false);
                    }

                    if (AppPreferences.isImportUpdateSettings()) {
                        AppPreferences.setImportUpdateSettings(false);
                    }

                    adapter.notifyDataSetChanged();
                    if (isFiltered()) {
                        resetFilters(); // it will set adapter data
                    } else {
                        // A fresh copy of storage is given to the adapter, like in
                        // setupRecyclerView.
                        adapter.setTabatas(new ArrayList<Tabata>(TabataStorage.getTabatas()), false);
                        updateEmptyState();
                        scheduleColorUpdate(true);
                        refreshOptionsMenu("9");
                    }
                    tabatasCount = TabataStorage.getCount();
                    updateTitle();

                    scrollToPosition(0);
                } catch (Throwable e) {
                    Analytics.logException("1269", e);
                }
            } else {
                reportNullAdapter(false, "23");
            }
        }
    }

    private void updateNavigationIcon() {
        if (toolbar == null) {
            // The second report is sent only if the toolbar is still missing after
            // initToolbarViews().
            initToolbarViews();
            reportNullActionBar(false, "7");
            if (toolbar == null) {
                reportNullActionBar(false, "8");
                return;
            }
        }
        if (selectionMode) {
            // The original icon is saved only once and not when there is no setup screen, where it
            // is null and restored as null.
            if (originalNavIcon == null && !isNoSetupScreen()) {
                originalNavIcon = toolbar.getNavigationIcon();
            }
            toolbar.setNavigationIcon(ResourceUtils.getDrawable(R.drawable.ic_action_close));
        } else if (originalNavIcon != null || isNoSetupScreen()) {
            toolbar.setNavigationIcon(originalNavIcon);
            originalNavIcon = null;
        }
    }

    private void updateAdapterSettings() {
        // Interval settings change the times on the cards, so any change redraws the whole list.
        if (adapter != null
                && (keepRestBeforeCoolDown != AppPreferences.isKeepRestBeforeCoolDown()
                || skipLastSetRest != AppPreferences.isSkipLastSetRest()
                || skipLastRestBeforeRestBetweenSets != AppPreferences.isSkipLastRestBeforeRestBetweenSets()
                || legacyRestBetweenSets != AppPreferences.isLegacyRestBetweenSets())) {
            keepRestBeforeCoolDown = AppPreferences.isKeepRestBeforeCoolDown();
            skipLastSetRest = AppPreferences.isSkipLastSetRest();
            skipLastRestBeforeRestBetweenSets = AppPreferences.isSkipLastRestBeforeRestBetweenSets();
            legacyRestBetweenSets = AppPreferences.isLegacyRestBetweenSets();
            adapter.notifyDataSetChanged();
        }
    }

    private void updateHintsSetting() {
        if (hintsDisabled != AppPreferences.isDisableHints()) {
            hintsDisabled = AppPreferences.isDisableHints();
            // The hint is set up again so it shows or hides with the new setting.
            setupListHint();
        }
    }

    private void applyAnimationsSetting() {
        if (animationsDisabled != AppPreferences.isDisableWorkoutsAnimation()) {
            animationsDisabled = AppPreferences.isDisableWorkoutsAnimation();

            // Turning animations off ends running ones at once.
            if (animationsDisabled) {
                stopColorAnimations();
            }
        }
    }

    private void applySoundStreamChange() {
        if (!soundStream.equals(AppPreferences.getSoundStream())) {
            soundStream = AppPreferences.getSoundStream();

            if (getActivity() != null) {
                // The activity's volume keys follow the new sound stream.
                SoundPlayer2.setVolumeControlStream(getActivity());
            }
        }
    }

    private void updateSwipeCallback() {
        if (swipeToDeleteDisabled != AppPreferences.isDisableSwipeToDeleteForWorkouts()) {
            swipeToDeleteDisabled = AppPreferences.isDisableSwipeToDeleteForWorkouts();
            if (swipeCallback != null) {
                // Swipe follows the new setting, while drag depends only on selection mode and
                // filters.
                swipeCallback.setSwipeEnabled(!selectionMode && !swipeToDeleteDisabled);
                swipeCallback.setDragEnabled(!selectionMode && !isFiltered());
            } else {
                reportShouldNeverHappen("9");
            }
        }
    }

    private void applyKeepScreenOn() {
        if (!keepScreenOnValue.equals(AppPreferences.getKeepScreenOn())) {
            keepScreenOnValue = AppPreferences.getKeepScreenOn();

            if (getActivity() != null && getActivity().getWindow() != null) {
                // Only the all-screens value keeps the screen on here; any other value clears the
                // flag.
                if (AppPreferences.keepScreenOnAllScreens.equals(keepScreenOnValue)) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } else {
                reportNullActivity(false, "4");
            }
        }
    }

    private void applyShowWhenLocked() {
        if (!disableKeyguardValue.equals(AppPreferences.getDisableKeyguard())) {
            disableKeyguardValue = AppPreferences.getDisableKeyguard();

            if (getActivity() != null && getActivity().getWindow() != null) {
                if (AppPreferences.valueDisableKeyguardAllScreens.equals(disableKeyguardValue)) {
                    // Oreo MR1 and later use setShowWhenLocked; older versions use the window
                    // flags for showing over and dismissing the keyguard.
                    if (AppUtils.isOreoMr1OrLater()) {
                        getActivity().setShowWhenLocked(true);
                    } else {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                } else {
                    if (AppUtils.isOreoMr1OrLater()) {
                        getActivity().setShowWhenLocked(false);
                    } else {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                }
            } else {
                reportNullActivity(false, "9");
            }
        }
    }

    @Override
    public void onStop() {
        // Snackbars, menus, dialogs, popups and tooltips are closed so none outlive the visible
        // fragment.
        dismissUndoSnackbar();
        dismissInfoSnackbar();
        closeFabMenu(false);
        dismissPopup();
        dismissConfirmDialog();
        dismissTypeFilterPopup();
        dismissInfoDialog();
        cancelTooltips();
        // The update listener is detached; checkAppUpdate registers it again when a flow is
        // running.
        unregisterAppUpdateListener();
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
        }
        if (colorPicker != null) {
            colorPicker.setListener((ColorPickerContract.ColorPickedListener) null);
        }
        // The original navigation icon is put back so other screens of the activity do not keep
        // the close icon.
        if (originalNavIcon != null || isNoSetupScreen()) {
            if (toolbar == null) {
                initToolbarViews();
                reportNullActionBar(false, "9");
                if (toolbar == null) {
                    reportNullActionBar(false, "10");
                }
            }
            if (toolbar != null) {
                toolbar.setNavigationIcon(originalNavIcon);
            }
        }
        // The Fit client is disconnected whenever the fragment stops; onStart connects it again
        // only when a sync is due.
        if (getFitActivity() != null) {
            getFitActivity().disconnectClient();
        }
        super.onStop();
    }

    private void setSelectionMode(boolean selectionMode) {
        // Every part that depends on selection mode is updated here: the add menu, swipe and drag,
        // the adapter, the title, the navigation icon, the filters row and the menu.
        this.selectionMode = selectionMode;

        if (fabMenu != null) {
            fabMenu.setVisibility(this.selectionMode ? View.GONE : View.VISIBLE);
        }
        if (swipeCallback != null) {
            swipeCallback.setSwipeEnabled(!this.selectionMode && !swipeToDeleteDisabled);
            swipeCallback.setDragEnabled(!this.selectionMode && !isFiltered());
        } else {
            reportShouldNeverHappen("52");
        }
        if (adapter != null) {
            adapter.setSelectionMode(selectionMode);
        } else {
            reportNullAdapter(true, "42");
        }

        updateTitle();
        updateNavigationIcon();
        updateFiltersState();

        refreshOptionsMenu("20");
    }

    private void clearSearchState() {
        if (!hasSearchQuery()) {
            return;
        }
        // Does nothing without a query. With a search view, clearing its text fires
        // onQueryTextChange, which rebuilds the list.
        try {
            if (searchView != null) {
                // will fire an event if it was open, thus calling onQueryTextChange(null)
                searchView.setQuery(null, true);
            } else if (adapter != null) {
                // We need to preserve this as we set searchQuery to null for good.
                boolean wasNullOrEmpty = AppUtils.isEmpty(searchQuery);
                // We need to preserve this before we submit the new list to the adapter,
                // because the method has side effects.
                boolean wasEmpty = adapter.isEmpty();

                // Without a search view, the query is cleared here and the list rebuilt directly,
                // then scrolled to the top unless it was empty.
                searchQuery = null;
                adapter.setTabatas(getFilteredTabatas(), isFiltered());
                scheduleColorUpdate(true);
                updateTitle();
                updateEmptyState();
                refreshFabEnabled();
                dismissUndoSnackbar();
                if (!wasNullOrEmpty) {
                    if (!wasEmpty) {
                        scrollToPositionSafe(0);
                    }
                    scheduleAnimatorCheck();
                }
            } else {
                reportNullAdapter(true, "39");
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("777", e, R.string.message_unknown_error);
        }
    }

    private void clearTypeFilter() {
        if (!hasTypeFilter()) {
            return;
        }
        try {
            if (adapter != null) {
                // We need to preserve this before we submit the new list to the adapter,
                // because the method has side effects.
                boolean wasEmpty = adapter.isEmpty();

                // Clearing one filter leaves the others and the search on.
                typeFilter = 0;
                adapter.setTabatas(getFilteredTabatas(), isFiltered());
                scheduleColorUpdate(true);
                updateTitle();
                updateEmptyState();
                refreshFabEnabled();
                dismissUndoSnackbar();
                if (!wasEmpty) {
                    scrollToPositionSafe(0);
                }
                scheduleAnimatorCheck();
            } else {
                reportNullAdapter(true, "40");
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1621", e, R.string.message_unknown_error);
        }
    }

    private void clearColorFilter() {
        if (!hasColorFilter()) {
            return;
        }
        try {
            if (adapter != null) {
                // We need to preserve this before we submit the new list to the adapter,
                // because the method has side effects.
                boolean wasEmpty = adapter.isEmpty();

                colorFilter = -1;
                adapter.setTabatas(getFilteredTabatas(), isFiltered());
                scheduleColorUpdate(true);
                updateTitle();
                updateEmptyState();
                refreshFabEnabled();
                dismissUndoSnackbar();
                if (!wasEmpty) {
                    scrollToPositionSafe(0);
                }
                scheduleAnimatorCheck();
            } else {
                reportNullAdapter(true, "37");
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1431", e, R.string.message_unknown_error);
        }
    }

    private void clearFavoritesFilter() {
        if (!favoritesFilterOn) {
            return;
        }
        try {
            if (adapter != null) {
                // We need to preserve this before we submit the new list to the adapter,
                // because the method has side effects.
                boolean wasEmpty = adapter.isEmpty();

                favoritesFilterOn = false;
                adapter.setTabatas(getFilteredTabatas(), isFiltered());
                scheduleColorUpdate(true);
                updateTitle();
                updateEmptyState();
                refreshFabEnabled();
                dismissUndoSnackbar();
                if (!wasEmpty) {
                    scrollToPositionSafe(0);
                }
                scheduleAnimatorCheck();
            } else {
                reportNullAdapter(true, "38");
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1523", e, R.string.message_unknown_error);
        }
    }

    private void resetFilters() {
        if (!isFiltered()) {
            return;
        }
        try {
            // With a search text and a search view, the filters are cleared first, then clearing
            // the query fires onQueryTextChange, which rebuilds the list with all filters gone.
            if (hasSearchQuery() && searchView != null) {
                typeFilter = 0;
                colorFilter = -1;
                favoritesFilterOn = false;
                // will fire an event that reloads the list
                searchView.setQuery(null, true);
                refreshOptionsMenu("18");
            } else if (adapter != null) {
                // We need to preserve this before we submit the new list to the adapter,
                // because the method has side effects.
                boolean wasEmpty = adapter.isEmpty();

                // Without a search view, all filters and the query are cleared and the list
                // rebuilt directly.
                typeFilter = 0;
                colorFilter = -1;
                favoritesFilterOn = false;
                searchQuery = null;
                adapter.setTabatas(getFilteredTabatas(), false);
                scheduleColorUpdate(true);
                updateTitle();
                updateEmptyState();
                refreshFabEnabled();
                dismissUndoSnackbar();
                if (!wasEmpty) {
                    scrollToPositionSafe(0);
                }
                scheduleAnimatorCheck();

                refreshOptionsMenu("19");
            } else {
                reportNullAdapter(false, "36");
            }
        } catch (Throwable e) {
            Analytics.logException("1432", e);
        }
    }

    private void refreshFabEnabled() {
        // Dragging is allowed only outside selection mode with no filter or search, since
        // reordering a filtered list would not match storage order.
        if (swipeCallback != null) {
            swipeCallback.setDragEnabled(!selectionMode && !isFiltered());
        } else {
            reportShouldNeverHappen("10");
        }
    }

    private void attachFitCallbacks() {
        if (getFitActivity() != null) {
            // The client is built on demand, and this fragment receives the sign-in result and
            // failure callbacks.
            if (getFitActivity().getApiClient() == null) {
                getFitActivity().buildApiClient();
            }
            getFitActivity().setSignInResultCallback(this);
            getFitActivity().setSignInFailureCallback(this);

            getFitActivity().setCanRetryConnection(true);
            getFitActivity().setShowNetworkErrorDialog(true);
            getFitActivity().connectClient();
        }
    }

    private GoogleFitActivity getFitActivity() {
        // The cast assumes the host activity extends GoogleFitActivity.
        return ((GoogleFitActivity) getActivity());
    }

    @Override
    public void onSignInResult(boolean connected) {
        // The argument is ignored. Subscribing depends only on the client's own state, checked
        // through isConnected().
        if (getFitActivity() != null && getFitActivity().getApiClient() != null
                && getFitActivity().getApiClient().isConnected()) {
            FitSessionManager.subscribe(getFitActivity().getApiClient());
        }
    }

    @Override
    public void onSignInFailed() {
        onSignInResult(false);
        // A failed sign-in still tries to subscribe when the client is connected, then logs that a
        // sign-in with UI is needed.
        Analytics.logViewItem("c_google_fit_need_ui_sign_in", "s_workouts_list");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 41 is the request code used in startUpdateFlow. Any result other than OK removes the
        // listener and pushes the next check 14 days ahead.
        if (requestCode == 41) {
            hasPendingUpdate = false;
            if (resultCode == Activity.RESULT_OK) {
                Analytics.logViewItem("c_update_app_dialog_positive_button", AppUtils.getVersionName());
            } else if (resultCode != Activity.RESULT_CANCELED) {
                Analytics.logViewItem("c_update_app_dialog_result_error", String.valueOf(resultCode));
            }
            if (resultCode != Activity.RESULT_OK) {
                unregisterAppUpdateListener();
                // ask again in 14 days
                AppPreferences.setNextUpdateCheckTime(System.currentTimeMillis() + 1209600000L);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tabatas_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The filters row, search and filter actions need premium and at least one stored workout.
        boolean isPremium = PurchaseManager.hasPremium();
        boolean hasTabatas = !TabataStorage.isEmpty2();
        boolean filtersShown = AppPreferences.isToolbarFiltersShown();
        // Same rule as initToolbarViews: the row shows with premium and workouts when the
        // preference is on or a filter is active, and the preference follows what is shown.
        if (emptyListView != null) {
            boolean showPanel = isPremium && hasTabatas && (filtersShown || isFiltered());
            if (showPanel && !filtersShown) {
                AppPreferences.setToolbarFiltersShown(true);
            } else if (!showPanel && filtersShown) {
                AppPreferences.setToolbarFiltersShown(false);
            }
            emptyListView.setVisibility(showPanel ? View.VISIBLE : View.GONE);
            // The row's views are found the first time it shows; later passes only refresh the
            // type filter's icon and label.
            if (showPanel && typeFilterText == null) {
                initFilterViews();
            } else if (typeFilterText != null) {
                typeFilterText.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getDrawable(getTypeFilterIcon()), null,
                        null, null);
                typeFilterText.setText(getTypeFilterLabel());
            }
        }
        if (menu != null) {
            boolean filtersEnabled = isPremium && hasTabatas;
            // filter actions go to the menu only when there is no filters panel
            boolean filtersInMenu = filtersEnabled && emptyListView == null;

            MenuItem searchItem = menu.findItem(R.id.menu_search);
            if (searchItem != null) {
                searchItem.setVisible(filtersEnabled);
                if (filtersEnabled) {
                    // The search view needs the adapter and the bound views; before they exist it
                    // is only marked as pending.
                    if (adapter != null && unbinder != null) {
                        setupSearchView(searchItem);
                    } else {
                        pendingSearchSetup = true;
                    }
                }
            }

            searchMenuItem = menu.findItem(R.id.menu_type_filter);
            if (searchMenuItem != null) {
                searchMenuItem.setVisible(filtersEnabled);
                if (filtersEnabled) {
                    // Without a filters row this item picks the type filter; with a row it shows
                    // or hides the row instead.
                    if (emptyListView == null) {
                        searchMenuItem.setIcon(ResourceUtils.getDrawable(getTypeFilterIcon()));
                        searchMenuItem.setTitle(R.string.action_type_filter);
                    } else {
                        searchMenuItem.setIcon(ResourceUtils.getDrawable(filtersShown
                                ? R.drawable.ic_action_filters_hide
                                : R.drawable.ic_action_filters_show));
                        searchMenuItem.setTitle(filtersShown ? R.string.action_filters_hide
                                : R.string.action_filters_show);
                    }
                }
            }

            searchMenuItem2 = menu.findItem(R.id.menu_color_filter);
            if (searchMenuItem2 != null) {
                // Color, favorites and expand items show in the menu only without a filters row;
                // with a row, the same icons and tooltips go on the row's buttons.
                searchMenuItem2.setVisible(filtersInMenu);
                if (filtersEnabled) {
                    boolean colorFilterOn = hasColorFilter();
                    Drawable drawable = ResourceUtils.getDrawable(colorFilterOn
                            ? R.drawable.ic_action_color
                            : R.drawable.ic_action_color_outline);
                    String title = ResourceUtils.getString(colorFilterOn
                            ? R.string.action_reset_color_filter
                            : R.string.action_color_filter);
                    if (filtersInMenu) {
                        searchMenuItem2.setIcon(drawable);
                        searchMenuItem2.setTitle(title);
                    } else if (colorFilterButton != null) {
                        colorFilterButton.setImageDrawable(drawable);
                        TooltipCompat.setTooltipText(colorFilterButton, title);
                    }
                }
            }

            MenuItem favoritesItem = menu.findItem(R.id.menu_favorites_filter);
            if (favoritesItem != null) {
                favoritesItem.setVisible(filtersInMenu);
                if (filtersEnabled) {
                    Drawable drawable = ResourceUtils.getDrawable(favoritesFilterOn
                            ? R.drawable.ic_action_favorite
                            : R.drawable.ic_action_favorite_outline);
                    String title = ResourceUtils.getString(favoritesFilterOn
                            ? R.string.action_reset_favorites_filter
                            : R.string.action_favorites_filter);
                    if (filtersInMenu) {
                        favoritesItem.setIcon(drawable);
                        favoritesItem.setTitle(title);
                    } else if (favoritesButton != null) {
                        favoritesButton.setImageDrawable(drawable);
                        TooltipCompat.setTooltipText(favoritesButton, title);
                    }
                }
            }

            MenuItem expandItem = menu.findItem(R.id.menu_expand);
            if (expandItem != null) {
                expandItem.setVisible(filtersInMenu);
                if (filtersEnabled) {
                    boolean collapsed = AppPreferences.areCardsCollapsed();
                    Drawable drawable = ResourceUtils.getDrawable(collapsed
                            ? R.drawable.ic_action_expand_more
                            : R.drawable.ic_action_expand_less);
                    String title = ResourceUtils.getString(collapsed
                            ? R.string.action_expand_more
                            : R.string.action_expand_less);
                    if (filtersInMenu) {
                        expandItem.setIcon(drawable);
                        expandItem.setTitle(title);
                    } else if (expandCollapseButton != null) {
                        expandCollapseButton.setImageDrawable(drawable);
                        TooltipCompat.setTooltipText(expandCollapseButton, title);
                    }
                }
            }

            MenuItem premiumItem = menu.findItem(R.id.menu_get_premium);
            if (premiumItem != null) {
                // Premium, done and settings switch with selection mode: done shows only while
                // selecting.
                premiumItem.setVisible(!selectionMode && !isPremium);
            }
            MenuItem doneItem = menu.findItem(R.id.menu_done);
            if (doneItem != null) {
                doneItem.setVisible(selectionMode);
            }
            MenuItem settingsItem = menu.findItem(R.id.menu_settings);
            if (settingsItem != null) {
                settingsItem.setVisible(!selectionMode);
            }
        }
    }

    private void setupSearchView(MenuItem searchItem) {
        if (searchItem == null) {
            return;
        }
        try {
            searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                searchItem.setOnActionExpandListener(this);
                searchView.setQueryHint(ResourceUtils.getString(R.string.hint_search));
                // After recreation with a filter on, the search item is expanded and its text
                // restored before the list is rebuilt, and colors come from the card at the saved
                // position.
                if (savedState != null && isFiltered()) {
                    if (adapter != null) {
                        boolean isSearchExpandedBeforeInflate = hasSearchQuery();
                        if (isSearchExpandedBeforeInflate) {
                            searchItem.expandActionView();
                            searchView.setQuery(searchQuery, false);
                        }
                        final ArrayList<Tabata> result = getFilteredTabatas();
                        adapter.setTabatas(result, true);
                        updateEmptyState();
                        updateTitle();
                        refreshFabEnabled();
                        dismissUndoSnackbar();
                        if (actionBar != null && result != null && selectedPosition < result.size()
                                && result.get(selectedPosition) != null) {
                            int colorId = result.get(selectedPosition).colorId;
                            applyActionBarColors(actionBar, ColorHelper.getBgColor(colorId), ColorHelper.getStatusBarColor(colorId));
                        } else if (actionBar != null && hasColorFilter()) {
                            applyActionBarColors(actionBar, ColorHelper.getBgColor(colorFilter), ColorHelper.getStatusBarColor(colorFilter));
                        } else {
                            scheduleColorUpdate(true);
                        }
                        if (isSearchExpandedBeforeInflate) {
                            // Focus is removed after restoring, so the keyboard does not open by
                            // itself.
                            searchView.clearFocus();
                        }
                    } else {
                        reportNullAdapter(false, "7");
                    }
                }
                // The listener is set last, so restoring the text above does not fire
                // onQueryTextChange.
                searchView.setOnQueryTextListener(this);
            }
        } catch (Throwable e) {
            Analytics.logException("763", e);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null) {
            boolean hasSearchQuery = !AppUtils.isEmpty(newText);
            // True when a non-empty query is changed to another non-empty one. Example: "ab" to
            // "abc" keeps the scroll position, while "" to "a" scrolls to the top and "a" to ""
            // waits for animations before scrolling.
            boolean didSearchQueryChange = !AppUtils.isEmpty(searchQuery) && hasSearchQuery;
            closeFabMenu(false);
            // Read before the list changes, since setTabatas changes the adapter's state.
            boolean adapterWasEmptyBeforeChange = adapter.isEmpty();
            searchQuery = newText;
            adapter.setTabatas(getFilteredTabatas(), isFiltered());
            scheduleColorUpdate(true);
            updateEmptyState();
            updateTitle();
            refreshFabEnabled();
            dismissUndoSnackbar();
            if (!didSearchQueryChange) {
                if (!adapterWasEmptyBeforeChange && hasSearchQuery) {
                    scrollToPositionSafe(0);
                }
                scheduleAnimatorCheck();
            }
        } else {
            reportNullAdapter(false, "22");
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (searchView != null) {
            try {
                searchView.clearFocus();
            } catch (Throwable e) {
                Analytics.logException("778", e);
            }
        }
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        Analytics.logItemView("c_filter_workouts_by_text_menu");
        searchExpanded = true;
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        searchExpanded = false;
        // Collapsing the search clears the query and rebuilds the list.
        clearSearchState();
        return true;
    }

    private ArrayList<Tabata> getFilteredTabatas() {
        return filterTabatas(true);
    }

    private ArrayList<Tabata> filterTabatas(boolean honorTypeFilter) {
        // honorTypeFilter false is used for the type filter counts, so each type shows how many
        // cards the other filters leave.
        boolean applyTypeFilter = honorTypeFilter && hasTypeFilter();
        boolean isColorFilterEnabled = hasColorFilter();
        boolean isFiltering = hasFilters();
        boolean isSearching = hasSearchQuery();
        // With no filter or search, the whole stored list is returned as a new list.
        if (!isFiltering && !isSearching) {
            return new ArrayList<>(TabataStorage.getTabatas());
        }
        try {
            final ArrayList<Tabata> filteredResult = new ArrayList<>();
            if (isFiltering) {
                for (Tabata tabata : TabataStorage.getTabatas()) {
                    if (tabata == null) {
                        continue;
                    }
                    boolean matchesColor = !isColorFilterEnabled || tabata.colorId == this.colorFilter;
                    boolean matchesFavorites = !favoritesFilterOn || tabata.isFavorite;
                    boolean matchesType = !applyTypeFilter;
                    // 3 - sequences, 2 - workouts with intervals, 1 - workouts without intervals
                    if (applyTypeFilter && ((typeFilter == 3 && tabata.hasSequence())
                            || (!tabata.hasSequence()
                            && ((typeFilter == 2 && tabata.hasIntervals())
                                    || (typeFilter == 1 && !tabata.hasIntervals()))))) {
                        matchesType = true;
                    }
                    if (matchesColor && matchesFavorites && matchesType) {
                        filteredResult.add(tabata);
                    }
                }
            }
            // Without a search the filtered list is returned. An empty filter result also ends
            // here, since search could find nothing in it.
            if (!isSearching || (isFiltering && filteredResult.isEmpty())) {
                return filteredResult;
            }
            ArrayList<Tabata> otherMatches = new ArrayList<>();
            ArrayList<Tabata> exactMatches = new ArrayList<>();
            ArrayList<Tabata> prefixMatches = new ArrayList<>();
            ArrayList<Tabata> wordMatches = new ArrayList<>();
            ArrayList<Tabata> containsMatches = new ArrayList<>();
            final String lowerSearchQuery = searchQuery.toLowerCase();
            List<Tabata> source = isFiltering ? filteredResult : TabataStorage.getTabatas();
            for (Tabata tabata : source) {
                if (tabata == null) {
                    continue;
                }
                String lowerTitle = tabata.title != null ? tabata.title.toLowerCase() : "";
                // Search results are ranked: exact title, title prefix, a word in the title
                // starting with the query, title containing it, then other matches. Example with
                // "run": "Run", then "Running", then "Morning run", then "Overrun".
                if (lowerTitle.equals(lowerSearchQuery)) {
                    exactMatches.add(tabata);
                } else if (lowerTitle.startsWith(lowerSearchQuery)) {
                    prefixMatches.add(tabata);
                } else if (lowerTitle.contains(lowerSearchQuery)) {
                    boolean matchesWordStart = false;
                    // first try to split by spaces
                    if (lowerTitle.trim().contains(" ")) {
                        String[] words = TextUtils.split(lowerTitle, " ");
                        if (words != null && words.length > 0) {
                            for (String word : words) {
                                if (word != null && word.startsWith(lowerSearchQuery)) {
                                    wordMatches.add(tabata);
                                    matchesWordStart = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!matchesWordStart) {
                        containsMatches.add(tabata);
                    }
                } else if (tabata.sequenceIds != null && tabata.hasSequence()) {
                    if (tabata.notes != null && tabata.hasNotes() && tabata.notes.toLowerCase().contains(lowerSearchQuery)) {
                        otherMatches.add(tabata);
                    } else {
                        for (Long tabataId : tabata.sequenceIds) {
                            if (tabataId != null) {
                                Tabata tabataById = TabataStorage.getById(tabataId);
                                if (tabataById != null) {
                                    if (matchesQuery(tabataById, lowerSearchQuery)) {
                                        otherMatches.add(tabata);
                                        break;
                                    }
                                } else {
                                    reportNullTabata(false, "15");
                                }
                            } else {
                                reportShouldNeverHappen("11");
                            }
                        }
                    }
                } else if (matchesQuery(tabata, lowerSearchQuery)) {
                    otherMatches.add(tabata);
                }
            }
            // Groups are put in front of the other matches in reverse order, so the final list
            // starts with exact matches.
            if (!containsMatches.isEmpty()) {
                otherMatches.addAll(0, containsMatches);
            }
            if (!wordMatches.isEmpty()) {
                otherMatches.addAll(0, wordMatches);
            }
            if (!prefixMatches.isEmpty()) {
                otherMatches.addAll(0, prefixMatches);
            }
            if (!exactMatches.isEmpty()) {
                otherMatches.addAll(0, exactMatches);
            }
            return otherMatches;
        } catch (Throwable e) {
            // On an error the unfiltered list is returned, so the screen still shows every
            // workout.
            Analytics.logExceptionWithResId("779", e, R.string.message_unknown_error);
            return new ArrayList<>(TabataStorage.getTabatas());
        }
    }

    private boolean matchesQuery(Tabata tabata, String lowerQuery) {
        if (tabata == null || lowerQuery == null || tabata.hasSequence()) {
            reportShouldNeverHappen("19." + (tabata == null) + "," + (lowerQuery == null) + ","
                    + tabata.hasSequence());
            return false;
        }
        // A workout matches by title or notes, then by interval descriptions for custom intervals
        // or by its work and rest descriptions otherwise.
        if (tabata.title != null && tabata.title.toLowerCase().contains(lowerQuery)) {
            return true;
        }
        if (tabata.notes != null && tabata.hasNotes() && tabata.notes.toLowerCase().contains(lowerQuery)) {
            return true;
        }
        if (tabata.intervals != null && tabata.hasIntervals()) {
            // Interval descriptions are searched only when TabataStorage.hasDescriptionRoom()
            // returns true.
            if (TabataStorage.hasDescriptionRoom()) {
                for (Interval interval : tabata.intervals) {
                    if (interval != null && interval.description != null && interval.hasDescription()
                            && interval.description.toLowerCase().contains(lowerQuery)) {
                        return true;
                    }
                }
            }
        } else {
            if (tabata.workDescription != null && tabata.hasWorkDescription()
                    && tabata.workDescription.toLowerCase().contains(lowerQuery)) {
                return true;
            }
            if (tabata.restDescription != null && tabata.hasRestDescription()
                    && tabata.restDescription.toLowerCase().contains(lowerQuery)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_get_premium
                || id == R.id.menu_done
                || (id == R.id.menu_type_filter && emptyListView == null)
                || (id == R.id.menu_color_filter && !hasColorFilter())
                || id == R.id.menu_settings) {
            final long now = System.currentTimeMillis();
            // The listed items share a 500 ms guard: diffMillis above -500 means less than 500 ms
            // since the last tap. Example: taps at 1000 and 1300 give -300, so the second is
            // dropped.
            final long diffMillis = lastClickTime - now;
            if (diffMillis > -500) {
                lastClickTime = now;
                reportFastDoubleClick("1");
                return true;
            } else {
                lastClickTime = now;
            }
        }

        switch (id) {
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                } else {
                    reportNullActivity(true, "3");
                }
                return true;
            case R.id.menu_color_filter:
                if (TabataStorage.isEmpty2()) {
                    reportShouldNeverHappen("27");
                    ToastUtils.show(R.string.message_unknown_error);
                    refreshOptionsMenu("5");
                    return true;
                }
                if (adapter == null) {
                    reportNullAdapter(true, "17");
                    return true;
                }
                // Each filter action first closes the add menu and acts only when it is not opened
                // afterwards.
                closeFabMenu(false);
                if (fabMenu != null && !fabMenu.isOpened()) {
                    Analytics.logItemView("c_filter_workouts_by_color_menu");
                    // With a color filter on, the same item clears it; without one it opens the
                    // color picker.
                    if (hasColorFilter()) {
                        clearColorFilter();
                        item.setIcon(ResourceUtils.getDrawable(R.drawable.ic_action_color_outline));
                        item.setTitle(R.string.action_color_filter);
                    } else {
                        showColorPicker();
                    }
                } else {
                    reportIgnoredFabClick("7");
                    return true;
                }
                return true;
            case R.id.menu_done:
                if (selectionMode) {
                    // Done returns the selection to the caller when adding to a sequence;
                    // otherwise it saves a new sequence when allowed, and asks for premium when
                    // not.
                    if (isAddToSequenceRequest()) {
                        Analytics.logItemView("c_save_new_sequence_menu");
                        addToSequenceAndFinish();
                    } else if (AppPreferences.isSequenceSavingAllowed()) {
                        if (adapter == null || adapter.getTabatas() == null) {
                            reportNullAdapter(true, "20");
                            return true;
                        }
                        final ArrayList<Long> selectedIds = adapter.getSelectedIds();
                        if (selectedIds == null) {
                            reportShouldNeverHappen("31");
                            ToastUtils.show(R.string.message_unknown_error);
                            return true;
                        }
                        Analytics.logViewItem("c_save_new_sequence_menu", String.valueOf(selectedIds.size()));
                        if (selectedIds.size() < 2) {
                            ToastUtils.show(R.string.new_sequence_not_enough_selected_cards, true);
                            return true;
                        }
                        // The cycles dialog shows once before the first sequence is created.
                        if (AppPreferences.getNeedToShowCyclesForCustomIntervalsDialog()) {
                            showEnableCyclesDialog();
                        } else {
                            createSequence();
                        }
                    } else {
                        showGetPremiumDialog();
                    }
                } else {
                    reportShouldNeverHappen("30");
                    ToastUtils.show(R.string.message_unknown_error);
                    refreshOptionsMenu("8");
                    return true;
                }
                return true;
            case R.id.menu_expand:
                if (TabataStorage.isEmpty2()) {
                    reportShouldNeverHappen("29");
                    ToastUtils.show(R.string.message_unknown_error);
                    refreshOptionsMenu("7");
                    return true;
                }
                if (adapter == null) {
                    reportNullAdapter(true, "19");
                    return true;
                }
                closeFabMenu(false);
                if (fabMenu != null && !fabMenu.isOpened()) {
                    Analytics.logItemView("c_expand_collapse_cards_menu");
                    // The collapsed flag is flipped and the cards redrawn, then posted padding
                    // keeps the first card in view.
                    AppPreferences.setCardsCollapsed(!AppPreferences.areCardsCollapsed());
                    adapter.refreshCompactMode();
                    AppUtils.post(this::updateListPadding);
                    boolean isDetailsHidden = AppPreferences.areCardsCollapsed();
                    item.setIcon(ResourceUtils.getDrawable(isDetailsHidden ? R.drawable.ic_action_expand_more : R.drawable.ic_action_expand_less));
                    item.setTitle(isDetailsHidden ? R.string.action_expand_more : R.string.action_expand_less);
                } else {
                    reportIgnoredFabClick("6");
                    return true;
                }
                return true;
            case R.id.menu_favorites_filter:
                if (TabataStorage.isEmpty2()) {
                    reportShouldNeverHappen("28");
                    ToastUtils.show(R.string.message_unknown_error);
                    refreshOptionsMenu("6");
                    return true;
                }
                if (adapter == null) {
                    reportNullAdapter(true, "18");
                    return true;
                }
                closeFabMenu(false);
                if (fabMenu != null && !fabMenu.isOpened()) {
                    Analytics.logItemView("c_filter_workouts_by_favorites_menu");
                    if (favoritesFilterOn) {
                        clearFavoritesFilter();
                    } else {
                        // Turning favorites on rebuilds the list like the other filters, then
                        // waits for animations before scrolling to the top.
                        favoritesFilterOn = true;
                        adapter.setTabatas(getFilteredTabatas(), true);
                        scheduleColorUpdate(true);
                        updateEmptyState();
                        updateTitle();
                        refreshFabEnabled();
                        dismissUndoSnackbar();
                        scheduleAnimatorCheck();
                    }
                    item.setIcon(ResourceUtils.getDrawable(favoritesFilterOn
                            ? R.drawable.ic_action_favorite
                            : R.drawable.ic_action_favorite_outline));
                    item.setTitle(favoritesFilterOn
                            ? R.string.action_reset_favorites_filter
                            : R.string.action_favorites_filter);
                } else {
                    reportIgnoredFabClick("8");
                    return true;
                }
                return true;
            case R.id.menu_get_premium:
                closeFabMenu(false);
                if (fabMenu != null && !fabMenu.isOpened()) {
                    Analytics.logViewItem("c_get_premium_menu",
                            ResourceUtils.getString(R.string.event_started_tabatas_count,
                                    AppPreferences.getStartedTabatasCount()));
                    // dialogPending makes the next onStart refresh the menu, since premium may
                    // change.
                    dialogPending = true;
                    PurchasesActivity.start(requireActivity());
                } else {
                    reportIgnoredFabClick("5");
                    return true;
                }
                return true;
            case R.id.menu_settings:
                closeFabMenu(false);
                if (fabMenu != null && !fabMenu.isOpened()) {
                    Analytics.logItemView("c_settings_menu");
                    dialogPending = true;
                    SettingsActivity.start(requireActivity());
                } else {
                    reportIgnoredFabClick("15");
                    return true;
                }
                return true;
            case R.id.menu_type_filter:
                if (TabataStorage.isEmpty2()) {
                    reportShouldNeverHappen("22");
                    ToastUtils.show(R.string.message_unknown_error);
                    refreshOptionsMenu("4");
                    return true;
                }
                if (adapter == null) {
                    reportNullAdapter(true, "16");
                    return true;
                }
                closeFabMenu(false);
                if (fabMenu != null && !fabMenu.isOpened()) {
                    // Without a row, the item opens a type popup anchored at the item's view. With
                    // a row, it shows or hides the row.
                    if (emptyListView == null) {
                        Analytics.logItemView("c_filter_workouts_by_type_menu");
                        if (getActivity() != null) {
                            View typeFilterView = getActivity().findViewById(R.id.menu_type_filter);
                            if (typeFilterView != null) {
                                showTypeFilterPopup(typeFilterView);
                            } else {
                                reportShouldNeverHappen("23");
                                ToastUtils.show(R.string.message_unknown_error);
                            }
                        } else {
                            reportNullActivity(false, "15");
                        }
                    } else {
                        Analytics.logItemView("c_filters_workouts_expand_collapse_menu");
                        boolean isShowing = !AppPreferences.isToolbarFiltersShown();
                        AppPreferences.setToolbarFiltersShown(isShowing);
                        emptyListView.setVisibility(isShowing ? View.VISIBLE : View.GONE);
                        if (typeFilterText == null) {
                            initFilterViews();
                        }
                        AppUtils.post(this::updateListPadding);
                        // Hiding the row with filters on resets everything when no search is
                        // active; during a search only the row's filters are cleared and the row's
                        // buttons reset, so the search text stays.
                        if (!isShowing && hasFilters()) {
                            if (!searchExpanded && !hasSearchQuery()) {
                                resetFilters();
                            } else {
                                if (hasTypeFilter()) {
                                    clearTypeFilter();
                                    if (typeFilterText != null) {
                                        typeFilterText.setCompoundDrawablesWithIntrinsicBounds(
                                                ResourceUtils.getDrawable(getTypeFilterIcon()), null, null, null);
                                        typeFilterText.setText(getTypeFilterLabel());
                                    } else {
                                        reportShouldNeverHappen("24");
                                    }
                                }

                                if (hasColorFilter()) {
                                    clearColorFilter();
                                    if (colorFilterButton != null) {
                                        colorFilterButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_action_color_outline));
                                        TooltipCompat.setTooltipText(colorFilterButton,
                                                ResourceUtils.getString(R.string.action_color_filter));
                                    } else {
                                        reportShouldNeverHappen("25");
                                    }
                                }

                                if (favoritesFilterOn) {
                                    clearFavoritesFilter();
                                    if (favoritesButton != null) {
                                        favoritesButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_action_favorite_outline));
                                        TooltipCompat.setTooltipText(favoritesButton,
                                                ResourceUtils.getString(R.string.action_favorites_filter));
                                    } else {
                                        reportShouldNeverHappen("26");
                                    }
                                }
                            }
                        }
                        item.setIcon(ResourceUtils.getDrawable(isShowing
                                ? R.drawable.ic_action_filters_hide
                                : R.drawable.ic_action_filters_show));
                        item.setTitle(isShowing
                                ? R.string.action_filters_hide
                                : R.string.action_filters_show);
                    }
                } else {
                    reportIgnoredFabClick("9");
                    return true;
                }
                return true;
            default:
                closeFabMenu(false);
                if (fabMenu != null && !fabMenu.isOpened()) {
                    return super.onOptionsItemSelected(item);
                }
                return true;
        }
    }

    private void refreshOptionsMenu(String secondId) {
        if (getActivity() != null) {
            // The menu is rebuilt later through onPrepareOptionsMenu; the id only tells apart
            // where a missing activity was reported.
            getActivity().invalidateOptionsMenu();
        } else {
            reportNullActivity(false, "8." + secondId);
        }
    }

   @Override
   public void onColorSelected(int color) {
      if (adapter != null) {
         closeFabMenu(false);

         // The picker returns a color value, which is turned back into the index that
         // Tabata.colorId uses.
         colorFilter = ColorHelper.indexOfBgColor(color);

         adapter.setTabatas(getFilteredTabatas(), true);
         scheduleColorUpdate(true);
         updateEmptyState();
         updateTitle();
         refreshOptionsMenu("22");
         refreshFabEnabled();

         Drawable icon = ResourceUtils.getDrawable(R.drawable.ic_action_color);
         String label = ResourceUtils.getString(R.string.action_reset_color_filter);

         // The row's button shows the filter when there is a row, the menu item otherwise; when
         // neither exists, the row's views or the menu are rebuilt.
         if (colorFilterButton != null) {
            colorFilterButton.setImageDrawable(icon);
            TooltipCompat.setTooltipText(colorFilterButton, label);
         } else {
            if (searchMenuItem2 != null) {
               searchMenuItem2.setIcon(icon);
               searchMenuItem2.setTitle(label);
            } else {
               reportShouldNeverHappen("20");
               if (colorFilterButton == null && emptyListView != null) {
                  initFilterViews();
               }
               if (searchMenuItem2 == null) {
                  refreshOptionsMenu("3");
               }
            }
         }

         updateFiltersState();
      } else {
         reportNullAdapter(true, "8");
      }
   }


   private void showEnableCyclesDialog() {
      try {
         Analytics.logItemView("c_enable_cycles_for_custom_intervals_dialog_shown");

         // The preference is cleared before showing, so the dialog appears once.
         AppPreferences.setNeedToShowCyclesForCustomIntervalsDialog(null, false);
         CustomIntervalsCyclesDialog.newInstance().show(getChildFragmentManager(), null);
      } catch (Throwable e) {
         Analytics.logExceptionWithResId("1079", e, R.string.message_unknown_error);
      }
   }

   private void showTypeFilterMenu() {
      final long time = System.currentTimeMillis();
      // ignore repeated taps within 500 ms
      if (lastClickTime > time - 500) {
         lastClickTime = time;
         reportFastDoubleClick("4");
         return;
      }
      lastClickTime = time;

      if (TabataStorage.isEmpty2()) {
         reportShouldNeverHappen("44");
         ToastUtils.show(R.string.message_unknown_error);
         refreshOptionsMenu("15");
         return;
      }

      if (adapter == null) {
         reportNullAdapter(true, "34");
         return;
      }

      closeFabMenu(false);

      // The menu opens only when fabMenu exists and fabMenu.isOpened() returns false. Otherwise the tap
      // is logged and ignored.
      if (fabMenu != null && !fabMenu.isOpened()) {
         Analytics.logItemView("c_filter_workouts_by_type_menu");

         // The popup is anchored at the row's type filter text; if it is missing, the row is set
         // up again and the tap shows an error.
         if (typeFilterText != null) {
            showTypeFilterPopup(typeFilterText);
         } else {
            reportShouldNeverHappen("45");
            ToastUtils.show(R.string.message_unknown_error);
            if (emptyListView != null) {
               initFilterViews();
            }
         }
      } else {
         reportIgnoredFabClick("11");
      }
   }

   private void showColorFilterMenu() {
      // The double-tap guard applies only when opening the picker; clearing an active filter is
      // not guarded.
      if (!hasColorFilter()) {
         final long time = System.currentTimeMillis();
         // ignore repeated taps within 500 ms
         if (lastClickTime > time - 500) {
            lastClickTime = time;
            reportFastDoubleClick("5");
            return;
         }
         lastClickTime = time;
      }

      if (TabataStorage.isEmpty2()) {
         reportShouldNeverHappen("38");
         ToastUtils.show(R.string.message_unknown_error);
         refreshOptionsMenu("12");
         return;
      }

      if (adapter == null) {
         reportNullAdapter(true, "31");
         return;
      }

      closeFabMenu(false);

      if (fabMenu != null && !fabMenu.isOpened()) {
         Analytics.logItemView("c_filter_workouts_by_color_menu");

         if (colorFilterButton != null) {
            if (hasColorFilter()) {
               clearColorFilter();
               colorFilterButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_action_color_outline));
               TooltipCompat.setTooltipText(colorFilterButton, ResourceUtils.getString(R.string.action_color_filter));
            } else {
               showColorPicker();
            }
         } else {
            reportShouldNeverHappen("39");
            ToastUtils.show(R.string.message_unknown_error);
            if (emptyListView != null) {
               initFilterViews();
            }
         }
      } else {
         reportIgnoredFabClick("7");
      }
   }

   private void toggleFavoritesFilter() {
      if (TabataStorage.isEmpty2()) {
         reportShouldNeverHappen("42");
         ToastUtils.show(R.string.message_unknown_error);
         refreshOptionsMenu("14");
         return;
      }

      if (adapter == null) {
         reportNullAdapter(true, "33");
         return;
      }

      closeFabMenu(false);

      if (fabMenu != null && !fabMenu.isOpened()) {
         Analytics.logItemView("c_filter_workouts_by_favorites_menu");

         // Favorites toggle like the toolbar item, then the row button's icon and tooltip follow
         // the new state.
         if (favoritesFilterOn) {
            clearFavoritesFilter();
         } else {
            favoritesFilterOn = true;

            adapter.setTabatas(getFilteredTabatas(), true);
            scheduleColorUpdate(true);
            updateEmptyState();
            updateTitle();
            refreshOptionsMenu("22");
            refreshFabEnabled();
            updateFiltersState();
         }

         if (favoritesButton != null) {
            favoritesButton.setImageDrawable(ResourceUtils.getDrawable(
                  favoritesFilterOn ? R.drawable.ic_action_favorite : R.drawable.ic_action_favorite_outline));

            TooltipCompat.setTooltipText(favoritesButton,
                  ResourceUtils.getString(favoritesFilterOn ? R.string.action_reset_favorites_filter : R.string.action_favorites_filter));
         } else {
            reportShouldNeverHappen("43");
            ToastUtils.show(R.string.message_unknown_error);
            if (emptyListView != null) {
               initFilterViews();
            }
         }
      } else {
         reportIgnoredFabClick("8");
      }
   }

   private void toggleExpandCollapse() {
      if (TabataStorage.isEmpty2()) {
         reportShouldNeverHappen("40");
         ToastUtils.show(R.string.message_unknown_error);
         refreshOptionsMenu("13");
         return;
      }

      if (adapter == null) {
         reportNullAdapter(true, "32");
         return;
      }

      closeFabMenu(false);

      if (fabMenu != null && !fabMenu.isOpened()) {
         Analytics.logItemView("c_expand_collapse_cards_menu");

         // The name is kept from the code: the new collapsed state is the opposite of the current
         // one, and it also picks the icon shown.
         final boolean isExpanding = !AppPreferences.areCardsCollapsed();
         AppPreferences.setCardsCollapsed(isExpanding);

         adapter.refreshCompactMode();

         AppUtils.post(this::updateListPadding);

         if (expandCollapseButton != null) {
            expandCollapseButton.setImageDrawable(ResourceUtils.getDrawable(
                  isExpanding ? R.drawable.ic_action_expand_more : R.drawable.ic_action_expand_less));

            TooltipCompat.setTooltipText(expandCollapseButton,
                  ResourceUtils.getString(isExpanding ? R.string.action_expand_more : R.string.action_expand_less));
         } else {
            reportShouldNeverHappen("41");
            ToastUtils.show(R.string.message_unknown_error);
            if (emptyListView != null) {
               initFilterViews();
            }
         }
      } else {
         reportIgnoredFabClick("14");
      }
   }

   private void showColorPicker() {
      try {
         createColorPicker().show(getChildFragmentManager(), TAG_COLOR_PICKER);
      } catch (Throwable e) {
         Analytics.logExceptionWithResId("1430", e, R.string.message_unknown_error);
      }
   }

   private ColorPickerDialog createColorPicker() {
      // Counts are taken over the list the other filters leave, so each color shows how many cards
      // remain.
      final List<Tabata> tabatas = getFilteredTabatas();
      final int allCount = tabatas.size();
      int count0 = 0;
      int count1 = 0;
      int count2 = 0;
      int count3 = 0;
      int count4 = 0;
      int count5 = 0;
      int count6 = 0;
      int count7 = 0;
      int count8 = 0;
      int count9 = 0;
      int count10 = 0;
      int count11 = 0;
      int count12 = 0;
      int count13 = 0;
      int count14 = 0;
      int count15 = 0;

      for (Tabata tabata : tabatas) {
         if (tabata == null) continue;

         // Only indexes 0 to 15 are counted; a card with another color index counts toward the
         // total only.
         switch (tabata.colorId) {
            case 0:
               count0++;
               break;
            case 1:
               count1++;
               break;
            case 2:
               count2++;
               break;
            case 3:
               count3++;
               break;
            case 4:
               count4++;
               break;
            case 5:
               count5++;
               break;
            case 6:
               count6++;
               break;
            case 7:
               count7++;
               break;
            case 8:
               count8++;
               break;
            case 9:
               count9++;
               break;
            case 10:
               count10++;
               break;
            case 11:
               count11++;
               break;
            case 12:
               count12++;
               break;
            case 13:
               count13++;
               break;
            case 14:
               count14++;
               break;
            case 15:
               count15++;
               break;
         }
      }

      // a count is shown only for colors that are in use
      String[] titles = new String[16];
      titles[0] = count0 > 0 ? String.valueOf(count0) : null;
      titles[1] = count1 > 0 ? String.valueOf(count1) : null;
      titles[2] = count2 > 0 ? String.valueOf(count2) : null;
      titles[3] = count3 > 0 ? String.valueOf(count3) : null;
      titles[4] = count4 > 0 ? String.valueOf(count4) : null;
      titles[5] = count5 > 0 ? String.valueOf(count5) : null;
      titles[6] = count6 > 0 ? String.valueOf(count6) : null;
      titles[7] = count7 > 0 ? String.valueOf(count7) : null;
      titles[8] = count8 > 0 ? String.valueOf(count8) : null;
      titles[9] = count9 > 0 ? String.valueOf(count9) : null;
      titles[10] = count10 > 0 ? String.valueOf(count10) : null;
      titles[11] = count11 > 0 ? String.valueOf(count11) : null;
      titles[12] = count12 > 0 ? String.valueOf(count12) : null;
      titles[13] = count13 > 0 ? String.valueOf(count13) : null;
      titles[14] = count14 > 0 ? String.valueOf(count14) : null;
      titles[15] = count15 > 0 ? String.valueOf(count15) : null;

      // The picker gets the total, the 16 background colors and their counts; -1 means no color is
      // preselected, and 4 is the column count passed to it.
      colorPicker = ColorPickerDialog.newInstance(R.string.color_filter_with_count,
            allCount, ColorHelper.getBgColors(), titles, -1, 4);
      colorPicker.setListener(this);

      return colorPicker;
   }

   private void showTypeFilterPopup(View view) {
      try {
         typeFilterPopup = new PopupMenuWrapper(
               new ContextThemeWrapper(view.getContext(), R.style.AppThemeWithAppTextColor), view, Gravity.START);
         typeFilterPopup.getMenuInflater().inflate(R.menu.menu_type_filter, typeFilterPopup.getMenu());

         // Counts use filterTabatas(false), not getFilteredTabatas(). Nulls add to allCount but to no
         // category.
         List<Tabata> tabatas = filterTabatas(false);
         int allCount = tabatas.size();
         int simpleCount = 0;
         int customIntervalsCount = 0;
         int sequencesCount = 0;

         for (Tabata tabata : tabatas) {
            if (tabata == null) continue;

            // Sequences count first, then custom intervals, and the rest as simple; null entries
            // are skipped.
            if (tabata.hasSequence()) {
               sequencesCount++;
               continue;
            }

            if (tabata.hasIntervals()) {
               customIntervalsCount++;
               continue;
            }

            simpleCount++;
         }

         MenuItem itemAll = typeFilterPopup.getMenu().findItem(R.id.menu_all);
         if (itemAll != null) {
            itemAll.setTitle(ResourceUtils.getString(R.string.type_filter_all_with_count, new Object[]{allCount}));
         } else {
            reportShouldNeverHappen("58");
         }

         MenuItem itemSimple = typeFilterPopup.getMenu().findItem(R.id.menu_simple);
         if (itemSimple != null) {
            itemSimple.setTitle(ResourceUtils.getString(R.string.type_filter_simple_with_count, new Object[]{simpleCount}));
         } else {
            reportShouldNeverHappen("59");
         }

         MenuItem itemCustomIntervals = typeFilterPopup.getMenu().findItem(R.id.menu_custom_intervals);
         if (itemCustomIntervals != null) {
            itemCustomIntervals.setTitle(ResourceUtils.getString(R.string.type_filter_custom_intervals_with_count, new Object[]{customIntervalsCount}));
         } else {
            reportShouldNeverHappen("60");
         }

         MenuItem itemSequences = typeFilterPopup.getMenu().findItem(R.id.menu_sequences);
         if (itemSequences != null) {
            itemSequences.setTitle(ResourceUtils.getString(R.string.type_filter_sequences_with_count, new Object[]{sequencesCount}));
         } else {
            reportShouldNeverHappen("61");
         }

         // Returns true only when an item was handled. An unknown id, or a blocked fabMenu.isOpened()
         // check, returns false.
         typeFilterPopup.setOnMenuItemClickListener(item -> selectTypeFilter(item));
         typeFilterPopup.show();
      } catch (Throwable e) {
         Analytics.logException("1172", e);
         // If the popup cannot show, the same choice is offered as a list dialog.
         showTypeFilterDialog();
      }
   }

   private boolean selectTypeFilter(MenuItem item) {
      // The popup is closed before the choice is applied.
      closeFabMenu(false);
      dismissTypeFilterPopup();

      if (fabMenu != null && !fabMenu.isOpened()) {
         switch (item.getItemId()) {
            case R.id.menu_all:
               setTypeFilter(ALL);
               break;
            case R.id.menu_simple:
               setTypeFilter(SIMPLE);
               break;
            case R.id.menu_custom_intervals:
               setTypeFilter(CUSTOM_INTERVALS);
               break;
            case R.id.menu_sequences:
               setTypeFilter(SEQUENCES);
               break;
            default:
               reportShouldNeverHappen("62");
               return false;
         }
      } else {
         reportIgnoredFabClick("10");
         return false;
      }

      return true;
   }

   private void showTypeFilterDialog() {
      try {
         // Counts are built like in showTypeFilterPopup, so both show the same numbers.
         List<Tabata> tabatas = filterTabatas(false);
         int allCount = tabatas.size();
         int simpleCount = 0;
         int customIntervalsCount = 0;
         int sequencesCount = 0;

         for (Tabata tabata : tabatas) {
            if (tabata == null) continue;

            if (tabata.hasSequence()) {
               sequencesCount++;
               continue;
            }

            if (tabata.hasIntervals()) {
               customIntervalsCount++;
               continue;
            }

            simpleCount++;
         }

         final ArrayList<String> items = new ArrayList<>();
         items.add(ResourceUtils.getString(R.string.type_filter_all_with_count, new Object[]{allCount}));
         items.add(ResourceUtils.getString(R.string.type_filter_simple_with_count, new Object[]{simpleCount}));
         items.add(ResourceUtils.getString(R.string.type_filter_custom_intervals_with_count, new Object[]{customIntervalsCount}));
         items.add(ResourceUtils.getString(R.string.type_filter_sequences_with_count, new Object[]{sequencesCount}));

         final String[] titles = items.toArray(new String[0]);

         infoDialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
               .setTitle(R.string.action_type_filter)
               .setItems(titles, (dialog, which) -> onTypeFilterDialogItem(titles, dialog, which))
               .create();

         infoDialog.show();
      } catch (Throwable e) {
         Analytics.logExceptionWithResId("1618", e, R.string.message_unknown_error);
      }
   }

   private void onTypeFilterDialogItem(String[] items, DialogInterface dialog, int which) {
      try {
         // The chosen text is lowercased and matched by its start against each type label, which
         // ignores the count at its end.
         String selected = items[which].toLowerCase();

         if (AppUtils.isEmpty(selected)) {
            reportShouldNeverHappen("57");
            return;
         }

         if (selected.startsWith(ResourceUtils.getString(R.string.type_filter_all))) {
            setTypeFilter(ALL);
         } else if (selected.startsWith(ResourceUtils.getString(R.string.type_filter_simple))) {
            setTypeFilter(SIMPLE);
         } else if (selected.startsWith(ResourceUtils.getString(R.string.type_filter_custom_intervals))) {
            setTypeFilter(CUSTOM_INTERVALS);
         } else if (selected.startsWith(ResourceUtils.getString(R.string.type_filter_sequences))) {
            setTypeFilter(SEQUENCES);
         } else {
            reportShouldNeverHappen("56");
         }
      } catch (Throwable e) {
         Analytics.logExceptionWithResId("414", e, R.string.message_unknown_error);
      }
   }

   private void setTypeFilter(int filter) {
      if (adapter != null) {
         closeFabMenu(false);

         // Read before the list changes, since setTabatas changes the adapter's state.
         boolean wasEmpty = adapter.isEmpty();

         this.typeFilter = filter;

         // Unlike the color and favorites paths, which always pass true, this passes
         // isFiltered(), so choosing ALL with no other filter passes false.
         adapter.setTabatas(getFilteredTabatas(), isFiltered());
         scheduleColorUpdate(true);
         updateEmptyState();
         updateTitle();
         refreshOptionsMenu("22");
         refreshFabEnabled();

         Drawable icon = ResourceUtils.getDrawable(getTypeFilterIcon());

         // The type shows on the row's text when there is a row, otherwise on the menu item; when
         // neither exists, they are set up again.
         if (typeFilterText != null) {
            typeFilterText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            typeFilterText.setText(getTypeFilterLabel());
         } else {
            if (searchMenuItem != null) {
               searchMenuItem.setIcon(icon);
               searchMenuItem.setTitle(R.string.action_type_filter);
            } else {
               reportShouldNeverHappen("46");
               if (typeFilterText == null && emptyListView != null) {
                  initFilterViews();
               }
               if (searchMenuItem == null) {
                  refreshOptionsMenu("16");
               }
            }
         }

         // The list scrolls to the top unless it was empty or a search is open.
         if (!wasEmpty && !searchExpanded) {
            scrollToPosition(0);
         }

         updateFiltersState();
      } else {
         reportNullAdapter(true, "35");
      }
   }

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
            // Sequences are replaced by their member ids, so the caller receives plain workouts
            // only; missing or null ids are skipped.
            for (Long tabataId : tabataIds) {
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
                // Result code 44 and the extra name are what the calling screen reads; the list
                // then closes.
                getActivity().setResult(44, new Intent().putExtra("result_data_add_to_sequence", sequenceIds));
                getActivity().finish();
            } else {
                reportNullActivity(true, "5");
            }
        } catch (Throwable exception) {
            Analytics.logExceptionWithResId("646", exception, R.string.message_unknown_error);
        }
    }

    /**
     * Public so the cycles dialog can call it after it closes.
     */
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
                // Sequences are flattened into their members, and each member's time and interval
                // count are added up. Simple workouts use the set rules for their times; custom
                // intervals use their own set count and options.
                if (tabata.sequenceIds == null || !tabata.hasSequence()) {
                    ids.add(tabata.id);
                    titles.add(tabata.title);
                    if (tabata.intervals == null || !tabata.hasIntervals()) {
                        boolean skipLastRest = AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata);
                        boolean skipLastSetRest = AppPreferences.isSkipLastSetRest(tabata);
                        boolean legacy = AppPreferences.isLegacyRestBetweenSetsFor(tabata);
                        totalTime += TabataIntervals.calculateTotalTime(tabata, skipLastRest, skipLastSetRest, legacy);
                        intervalsCount += TabataIntervals.countTabataIntervals(tabata, skipLastRest, skipLastSetRest, legacy);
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
                        boolean skipLastSetRest = AppPreferences.isSkipLastSetRest(tabata);
                        boolean legacy = AppPreferences.isLegacyRestBetweenSetsFor(tabata);
                        totalTime += TabataIntervals.calculateTotalTime(tabata, skipLastRest, skipLastSetRest, legacy);
                        intervalsCount += TabataIntervals.countTabataIntervals(tabata, skipLastRest, skipLastSetRest, legacy);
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

            if (ids.isEmpty()) {
                reportShouldNeverHappen("4");
                ToastUtils.show(R.string.message_unknown_error);
                return;
            }

            // The title joins the member titles and is cut to the maximum length.
            String sequenceTitle = ResourceUtils.getString(R.string.sequence_title, TextUtils.join(", ", titles));
            int maxLength = ResourceUtils.getInteger(R.integer.max_tabata_title_length);
            if (sequenceTitle.length() > maxLength) {
                sequenceTitle = sequenceTitle.substring(0, maxLength);
            }

            // The sequence gets a new id, a random color and default values for its settings.
            Tabata sequence = new Tabata(AppPreferences.incrementUniqueId(),
                    sequenceTitle,
                    ColorHelper.getRandomBgIndex(),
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

            // The limits check uses the summed time and count, so a sequence too long to run is
            // not saved.
            if (exceedsWorkoutLimits(totalTime, intervalsCount, sequence)) {
                return;
            }

            if (emptyListView != null) {
                AppPreferences.setToolbarFiltersShown(false);
            }
            clearSelection();
            // The new sequence goes first in storage and in the adapter, then selection mode ends.
            TabataStorage.insert(sequence, 0, false);
            tabatasCount = TabataStorage.getCount();
            adapter.getTabatas().add(0, sequence);
            adapter.notifyItemInserted(0);

            if (recyclerView != null) {
                // When the list is long and scrolled far down, it jumps to the top; otherwise it
                // smooth scrolls there.
                if (tabatasCount > scrollThreshold && layoutManager != null && getFirstVisiblePosition() > scrollThreshold) {
                    scrollToPositionSafe(0);
                } else {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
            setSelectionMode(false);

            updateEmptyState();

            // The animator check is delayed by DELAY so it starts after the insert animation
            // begins.
            AppUtils.postDelayed(this::scheduleAnimatorCheck, DELAY);
        } catch (Throwable exception) {
            Analytics.logExceptionWithResId("647", exception, R.string.message_unknown_error);
        }
    }

    /**
     * Checks run in a fixed order (total time, then interval count, then image text length) and
     * the first one exceeded shows its dialog and returns true, so at most one dialog appears per
     * call. totalTime is compared against maxTotalTime and intervalsCount against maxIntervalsCount.
     */
    private boolean exceedsWorkoutLimits(int totalTime, int intervalsCount, Tabata workout) {
        if (totalTime > maxTotalTime) {
            Analytics.logEventWithName("e_workout_too_long",
                    ResourceUtils.getString(R.string.event_workout_too_long, true));
            Analytics.logEventWithName("e_workout_too_long_duration_minutes",
                    String.valueOf(Math.round(totalTime / 60.0F)));
            WorkoutTooLongDialog.newInstance(true, totalTime).show(getFragmentManager(), null);
            return true;
        }

        if (intervalsCount > maxIntervalsCount) {
            Analytics.logEventWithName("e_workout_too_long",
                    ResourceUtils.getString(R.string.event_workout_too_long, false));
            Analytics.logEventWithName("e_workout_too_long_number_intervals", String.valueOf(intervalsCount));
            WorkoutTooLongDialog.newInstance(false, intervalsCount).show(getFragmentManager(), null);
            return true;
        }

        // Images are checked only for sequences and custom intervals with more than
        // maxIntervalsBeforeImageCheck intervals.
        if (intervalsCount > maxIntervalsBeforeImageCheck && (workout.hasSequence() || workout.hasIntervals())) {
            if (workout.intervalsSetsCount > 1) {
                // The copy has id -1L and intervalsSetsCount 1 so that buildIntervals expands a
                // single set. Reassigning the parameter leaves the caller's workout, which is
                // later stored, unchanged.
                workout = new Tabata(-1L,
                        workout.title,
                        workout.prepare,
                        workout.work,
                        workout.isWorkRepsMode,
                        workout.workReps,
                        workout.workBpm,
                        workout.workDescription,
                        workout.workUrl,
                        workout.rest,
                        workout.isRestRepsMode,
                        workout.restReps,
                        workout.restBpm,
                        workout.restDescription,
                        workout.restUrl,
                        workout.cycles,
                        workout.tabatasCount,
                        workout.restBetweenTabatas,
                        workout.coolDown,
                        workout.colorId,
                        (workout.intervals == null || !workout.hasIntervals()) ? null : workout.intervals,
                        1,
                        workout.doNotRepeatFirstPrepareAndLastCoolDown,
                        workout.skipLastRestInterval,
                        (workout.sequenceIds == null || !workout.hasSequence()) ? null : workout.sequenceIds,
                        workout.skipPrepareAndCoolDownBetweenWorkouts,
                        workout.restBetweenWorkoutsTime,
                        workout.restBetweenWorkoutsRepsMode,
                        workout.restBetweenWorkoutsReps,
                        workout.settings,
                        null,
                        null,
                        workout.isFavorite,
                        null
                );
            }

            // The intervals are built with the fragment's rest snapshots; the text length limit
            // applies only when they have images.
            ArrayList<Interval> intervals = WorkoutManager.buildIntervals(workout, skipLastRestBeforeRestBetweenSets, skipLastSetRest, legacyRestBetweenSets);
            if (intervals != null && !intervals.isEmpty() && TabataIntervals.hasImages(intervals)) {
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
    public boolean handleBackPress() {
        // Back is handled in this order: close an add-to-sequence screen, close tooltips, leave
        // selection mode, collapse search, close the add menu, then double back to exit. Returning
        // false lets the activity handle it.
        if (isAddToSequenceRequest()) {
            if (getActivity() != null) {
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
        } else if (searchExpanded) {
            // Collapsing the search action view fires onMenuItemActionCollapse, which clears the
            // search.
            toolbar.collapseActionView();
            return true;
        } else if (closeFabMenu(true)) {
            return true;
        } else if (isNoSetupScreen() && AppPreferences.isDoubleBackToExit()) {
            try {
                // A first press, or one more than 2500 ms after the last, shows the toast and is
                // consumed; a press within that window cancels the toast and lets the activity
                // exit.
                if (System.currentTimeMillis() - BACK_PRESS_DELAY > lastBackPressTime) {
                    lastBackPressTime = System.currentTimeMillis();
                    if (ToastUtils.isNotShowing(exitToast)) {
                        exitToast = ToastUtils.show(R.string.message_press_again_to_exit, true);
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
        // The press is consumed while either isMenuOpening() or isOpened() holds, but close(animate)
        // is only called when isMenuOpening() holds.
        if (fabMenu != null && (fabMenu.isMenuOpening() || fabMenu.isOpened())) {
            if (fabMenu.isMenuOpening()) {
                fabMenu.close(animate);
            }
            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // State is rebuilt here because the list may have changed since onDestroyView last
            // saved it.
            saveState();
            outState.putBundle(getClass().getSimpleName(), savedState);
        } catch (Throwable exception) {
            Analytics.logException("187", exception);
        }
    }

    private void saveState() {
        // Without a view, the previous savedState is kept, since fields like the search view would
        // be stale.
        if (getView() == null) {
            return;
        }

        try {
            savedState = new Bundle(10);
            savedState.putInt("1", selectedPosition);

            savedState.putBoolean("2", selectionMode);

            // The count is read again from storage so a restore can detect workouts added after
            // this point.
            tabatasCount = TabataStorage.getCount();
            savedState.putInt("3", tabatasCount);

            // The query is saved only while the search view exists.
            if (searchView != null) {
                savedState.putString("5", hasSearchQuery() ? searchQuery : null);
            }

            savedState.putInt("6", typeFilter);
            savedState.putInt("7", colorFilter);

            savedState.putBoolean("8", favoritesFilterOn);

            savedState.putBoolean("9", demoWorkoutStarted);

            savedState.putBoolean("10", isSequenceMode);

            if (adapter != null) {
                // Selected ids are saved as a long array under key "4"; setupRecyclerView reads
                // them back in selection mode.
                ArrayList<Long> selectedIds = adapter.getSelectedIds();
                savedState.putLongArray("4", selectedIds == null ? null : toLongArray(selectedIds));
            } else {
                reportNullAdapter(false, "6");
            }
        } catch (Throwable exception) {
            Analytics.logException("188", exception);
        }
    }

    private long[] toLongArray(ArrayList<Long> selectedIds) {
        // The list holds boxed values, each unboxed into the array.
        int size = selectedIds.size();
        long[] ids = new long[size];
        for (int i = 0; i < selectedIds.size(); i++) {
            ids[i] = selectedIds.get(i);
        }
        return ids;
    }

    @Override
    public void onDestroyView() {
        // State is saved before the views go away, since saveState needs the view.
        saveState();

        super.onDestroyView();

        if (unbinder != null) {
            try {
                // Unbinding clears the bound views; the fields taken from the activity are cleared
                // too, and the filter row listeners removed, so nothing holds the old view.
                unbinder.unbind();

                searchView = null;
                searchMenuItem = null;
                searchMenuItem2 = null;
                toolbarContainer = null;
                workoutInfoText = null;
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
        // Each report helper logs a message with a code for where it happened and sends it to
        // analytics; the ones with showError also show a generic error toast.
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
