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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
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
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Suggestion;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.model.TimeDialogItem;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.activity.TimerActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomizeIntervalsAdapter;
import com.lordaria.tabatatimer.ui.adapter.SetupIntervalsAdapter;
import com.lordaria.tabatatimer.ui.dialog.AndroidWearLimitDialog;
import com.lordaria.tabatatimer.ui.dialog.BackgroundRestrictedDialog;
import com.lordaria.tabatatimer.ui.dialog.BackgroundRestrictionsSendDialog;
import com.lordaria.tabatatimer.ui.dialog.ChannelNotificationsDialog;
import com.lordaria.tabatatimer.ui.dialog.CustomizeIntervalsInfoDialog;
import com.lordaria.tabatatimer.ui.dialog.DescriptionDialog;
import com.lordaria.tabatatimer.ui.dialog.DuplicateValuesDialog;
import com.lordaria.tabatatimer.ui.dialog.EditWorkoutHelpDialog;
import com.lordaria.tabatatimer.ui.dialog.FinishCurrentWorkoutDialog;
import com.lordaria.tabatatimer.ui.dialog.GetPremiumDialog;
import com.lordaria.tabatatimer.ui.dialog.ImageDialog;
import com.lordaria.tabatatimer.ui.dialog.MinutesOptionDialog;
import com.lordaria.tabatatimer.ui.dialog.NotificationsDialog;
import com.lordaria.tabatatimer.ui.dialog.RepsMetronomeBpmDialog;
import com.lordaria.tabatatimer.ui.dialog.RestoreDefaultsDialog;
import com.lordaria.tabatatimer.ui.dialog.SetsCountDialog;
import com.lordaria.tabatatimer.ui.dialog.ShowListOfIntervalsDialog;
import com.lordaria.tabatatimer.ui.dialog.SkipLastRestOptionDialog;
import com.lordaria.tabatatimer.ui.dialog.SoundSettingsDialog;
import com.lordaria.tabatatimer.ui.dialog.TaskRemovedDialog;
import com.lordaria.tabatatimer.ui.dialog.TimeDialog;
import com.lordaria.tabatatimer.ui.dialog.TtsErrorDialog;
import com.lordaria.tabatatimer.ui.dialog.WhatsNewDialog;
import com.lordaria.tabatatimer.ui.dialog.WorkoutTooLongDialog;
import com.lordaria.tabatatimer.ui.service.BackgroundService;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.ui.widget.SetupInterval;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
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
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.touch.DragStartListener;
import com.lordaria.tabatatimer.util.touch.ItemTouchCallback;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * The fragment is its own listener for Google Fit sign-in results, for the interval list's row
 * actions (type menu, title menu, minutes, description, removal, drag start) and for the simple
 * rows' value, minutes, title and description clicks. It also answers back presses through
 * BackPressHandler, so all user input on this screen arrives at methods of this class.
 */
public class SetupFragment extends Fragment implements GoogleFitActivity.SignInFailureCallback,
        GoogleFitActivity.SignInResultCallback, CustomizeIntervalsAdapter.IntervalActionListener,
        SetupItem.DescriptionClickedListener, SetupItem.MinutesClickedListener,
        SetupItem.TitleClickedListener, SetupItem.ValueChangedListener, BackPressHandler, DragStartListener {

    /**
     * Takes no arguments. All state comes later, from AppPreferences and from the Bundle that
     * onCreate pulls out of the saved instance state.
     */
    public static SetupFragment newInstance() {
        return new SetupFragment();
    }

    /**
     * Bound by ButterKnife in onCreateView. The Unbinder call in onDestroyView clears these fields
     * again, which is why delayed callbacks such as showTooltips and helpers such as
     * hasUnsavedChanges test them for null before use.
     */
    @BindView(R.id.intervalsUI) RelativeLayout intervalsUI;
    @BindView(R.id.listHint) TextView listHint;
    /**
     * Scroll container of the seven simple-mode rows. showIntervalsUi makes exactly one of
     * simpleUI and intervalsUI visible, and scrollToItem smooth-scrolls this view to a row's top
     * when a dialog targets a row that is not fully on screen.
     */
    @BindView(R.id.simpleUI) ScrollView simpleUI;
    /**
     * Interval list for intervals mode. restoreIntervals gives it a new adapter, layout manager,
     * touch helper and scroll listener on every call, removing the earlier touch helper and scroll
     * listener first.
     */
    @BindView(R.id.recyclerView) RecyclerView recyclerView;
    @BindView(R.id.fabScrollToTop) FloatingActionButton fabScrollToTop;
    /**
     * Menu for adding intervals. Its open state gates the toolbar buttons, the option items and
     * the start button in intervals mode: while it is open, those clicks close it, are logged
     * through logFabClickIgnored and do nothing else.
     */
    @BindView(R.id.fabMenu) FloatingActionMenu fabMenu;
    /**
     * The seven simple-mode rows. updateSummary, hasUnsavedChanges, saveState,
     * saveSetupToPreferences and onStartClick all read every one of them, so a new row needs
     * handling in each of these places.
     */
    @BindView(R.id.prepare) SetupItem prepare;
    @BindView(R.id.work) SetupItem work;
    @BindView(R.id.rest) SetupItem rest;
    @BindView(R.id.cycles) SetupItem cycles;
    /**
     * Number of sets in simple mode. Per-set descriptions and images are written out only while
     * this row holds more than one set; otherwise they are cleared.
     */
    @BindView(R.id.tabatasCount) SetupItem tabatasCount;
    @BindView(R.id.restBetweenTabatas) SetupItem restBetweenTabatas;
    @BindView(R.id.coolDown) SetupItem coolDown;
    @BindView(R.id.add) MaterialButton addWorkout;
    @BindView(R.id.workoutsList) MaterialButton workoutsList;
    /**
     * Host for the undo snackbar and, in intervals mode, the update snackbar. In simple mode
     * showUpdateSnackbar uses snackbarContainerSimpleUI instead.
     */
    @BindView(R.id.snackbarContainer) CoordinatorLayout snackbarContainer;
    @BindView(R.id.snackbarContainerSimpleUI) CoordinatorLayout snackbarContainerSimpleUI;

    private int currentPosition;
    private Snackbar infoSnackbar;
    private boolean snackbarShown;
    /**
     * Sets count for intervals mode. restoreIntervals and updateSummary both raise it to minSets
     * when it falls below, and applySetsCount overwrites it with the value from the sets dialog.
     */
    private int intervalsSetsCount;
    /**
     * Intervals-mode flag saved with the sets count under key "22". It only counts as a change
     * from the defaults in hasUnsavedChanges when there is more than one set.
     */
    private boolean doNotRepeatFirstAndLast;
    /**
     * Intervals-mode skip-last-rest flag. Its default is always the inverse of the global
     * skipLastSetRest, both when restoring without a stored value and in resetToDefaults.
     */
    private boolean intervalsSkipLastRest;
    /**
     * Per-set descriptions keyed by an Integer id. This map and imagesById are set to null
     * whenever the sets count is one, because per-set values only apply to multiple sets.
     */
    private HashMap<Integer, String> descriptionsById;
    /**
     * Per-set image paths, handled like descriptionsById but serialized with the legacy id-map
     * format of TabataStorage.
     */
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
    /**
     * Fade animator for listHint. animateHintAlpha ends any running instance before it starts a
     * new one, so only one fade is ever in progress.
     */
    private ObjectAnimator hintAnimator;
    /**
     * Animators for the toolbar colour change in animateColors. cancelValueAnimators ends them so
     * a new colour change starts from the final colour of the previous one.
     */
    private ValueAnimator statusBarColorAnimator;
    private ValueAnimator menuButtonColorAnimator;
    private ObjectAnimator fabAnimator;
    /**
     * True only while a hint fade toward the given direction is running. updateHintAlpha reads
     * them so that an instant alpha change does not fight a running fade.
     */
    private boolean hintFadingIn;
    private boolean hintFadingOut;

    /**
     * Limits and timings read from integer resources in loadConfigValues, once per onCreate.
     */
    private int maxImages;
    private int maxImageSize;
    private int maxIntervalsForSmoothScroll;
    /**
     * First visible position past which the scroll-to-top button appears. It is doubled on
     * tablets.
     */
    private int fabScrollThreshold;
    private int animationDuration;
    private int tooltipDelay;
    private int fastAnimationDuration;
    /**
     * One twentieth of fastAnimationDuration, used as the duration of the hint fade-out.
     */
    private int fastAnimationStep;
    private int hintMaxLines;
    private int deleteMessageShownMax;

    /**
     * Toolbar pieces that live in the activity's layout, not the fragment's. setupToolbar fills
     * them, and onDestroyView clears toolbar, backgroundView and titleText but keeps actionBar.
     */
    private ActionBar actionBar;
    private Toolbar toolbar;
    private View backgroundView;
    private TextView titleText;
    /**
     * Holds the previous result of areTooltipsVisible; the next call reads it to decide whether to
     * look at the tooltips at all.
     */
    private boolean tooltipsVisible;

    private Unbinder unbinder;
    /**
     * Bundle form of the edit state. saveState fills it, onCreate restores it from the saved
     * instance state, and the missing-adapter recovery paths feed it back to restoreState.
     */
    private Bundle savedState;

    /**
     * Null in simple mode and before restoreIntervals has run. Most intervals-mode methods check
     * it and fall into the hasErrorShown and hasFatalErrorShown escalation when it is missing.
     */
    private SetupIntervalsAdapter intervalsAdapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView.OnScrollListener intervalsScrollListener;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Undo snackbar for a removed interval. undoPressed keeps a double tap on its action from
     * inserting the interval twice.
     */
    private Snackbar deleteSnackbar;
    private boolean undoPressed;
    /**
     * Number of intervals the whole workout expands to, computed by updateSummary. It is not the
     * adapter's item count: with four sets a list of eight rows can count as thirty-two or more
     * intervals.
     */
    private int intervalCount;
    /**
     * Interval list built from the default settings in loadSettings. saveSetup writes it as the
     * default list, and hasUnsavedChanges compares the adapter's list with it.
     */
    private ArrayList<Interval> intervals;
    /**
     * Positions last given a description or an image in intervals mode. buildSuggestions compares
     * the edited position with them to decide which side of the list supplies suggestions first.
     */
    private int descriptionIndex;
    private int imageIndex;

    /**
     * Set through markNeedsRecreate. It stops restoreStartupDialogs from showing dialogs and is
     * cleared at the end of onCreateView.
     */
    private boolean needsRecreate;
    /**
     * When true, startup dialogs, tooltips and the Google Fit connection in onStart are skipped.
     * onStart resets it to false as its last step, so the suppression covers one onStart.
     */
    private boolean dialogsChecked;

    private Runnable pendingRunnable;
    private Tooltip mainTooltip;
    private Tooltip secondaryTooltip;
    private Runnable listTooltipsRunnable;
    private Tooltip listTooltip;
    private Tooltip itemTooltip;
    private Tooltip itemTitleTooltip;
    private Tooltip itemTimeTooltip;
    private Tooltip itemMenuTooltip;
    private Tooltip fabTooltip;
    private boolean tooltipsShown;
    private boolean listTooltipsShown;
    private boolean tooltipsCancelled;

    /**
     * Time of the last back press that showed the press-again toast, used by handleBackPress for
     * the double-back-to-exit rule.
     */
    private long lastBackPressTime;
    private Toast exitToast;
    /**
     * Debounce timestamps. lastClickTime guards the toolbar buttons and start, lastMenuClickTime
     * the options menu, and lastClickTime2 the row and interval popups and dialogs, so a tap in
     * one group does not block the others.
     */
    private long lastClickTime;
    private long lastMenuClickTime;
    private long lastScrollTime;

    private boolean defaultWorkRepsMode;
    private String defaultWorkDescription;
    private boolean titleChanged;
    private String defaultRestDescription;

    /**
     * Lowest allowed sets count, from the same resource that bounds the tabatas count in simple
     * mode.
     */
    private int minSets;
    private boolean updateRequested;
    /**
     * In-app update state. installStateListener is registered on appUpdateManager, and
     * releaseInstallUpdate unregisters it and drops both fields.
     */
    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener installStateListener;
    /**
     * True once an update flow has been started. It survives recreation through key "26", and
     * checkForAppUpdate then only re-registers a status listener instead of asking for update info
     * again.
     */
    private boolean updateFlowStarted;
    /**
     * Defaults for the intervals-mode sets settings, used by resetToDefaults, saveSetup,
     * hasUnsavedChanges and buildTabataAndOpen.
     */
    private int defaultIntervalsSetsCount;
    private boolean doNotRepeatDefault;
    /**
     * Limits for the whole workout: total seconds and number of intervals. updateSummary,
     * checkWorkoutTooLong and the add handlers compare against them.
     */
    private int maxDurationSeconds;
    private int maxIntervalCount;

    /**
     * -1 means not read yet. createIntervalTimeItem reloads all four interval limits when either
     * of these is still -1 or either time limit is still 0.
     */
    private int intervalMinReps = -1;
    private int intervalMaxReps = -1;
    /**
     * Field initializers like these read AppPreferences once, when the fragment object is
     * constructed, so they hold the values of that moment until code refreshes them.
     */
    private boolean globalOptionEnabled = AppPreferences.isGlobalOptionEnabled();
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

    /**
     * Update-available snackbar. showUndoSnackbar refuses to show while this one is on screen.
     */
    private Snackbar snackbar;
    private int pendingAction;
    /**
     * Guards onUpdateSnackbarAction so completeUpdate runs at most once per shown snackbar;
     * showUpdateSnackbar resets it.
     */
    private boolean updateCompleted;
    /**
     * Insertion index requested through "new interval above" or "below". The add handlers insert
     * there instead of at the end and then reset it to -1; onFabMenuClick also resets it when the
     * menu is opened.
     */
    private int editIndex = -1;
    /**
     * Snapshot of the disable-hints preference. updateListHint acts only when the preference no
     * longer matches it.
     */
    private boolean hintsDisabled = AppPreferences.isDisableHints();

    /**
     * Pending tooltip jobs. Each is posted at most once per fragment instance, because the
     * schedule methods return when it is already set and the cancel methods leave it set.
     */
    private Runnable tooltipsRunnable;
    private Runnable recyclerTooltipsRunnable;

    private Tooltip addTooltip;
    private Tooltip restoreTooltip;
    private Tooltip setsCountTooltip;
    private Tooltip showListTooltip;
    private Tooltip workoutsListTooltip;
    private Tooltip repsModeTooltip;
    private Tooltip repsBpmTooltip;
    private Tooltip descriptionTooltip;
    private boolean needsRefresh;

    private ObjectAnimator backgroundColorAnimator;

    /**
     * Total seconds of the workout as last computed by updateSummary. The empty-workout checks and
     * checkWorkoutTooLong read it instead of recalculating.
     */
    private int totalTimeSeconds;
    private int dialogPosition;
    private int dialogValue;
    private boolean isViewRestored;
    private boolean isEditMode;
    private boolean isDragging;
    private boolean isScrolling;

	/**
	 * Snapshot of the keep-screen-on preference compared in updateKeepScreenOn.
	 */
	private String keepScreenOnMode = AppPreferences.getKeepScreenOn();
	/**
	 * Reused buffer for the toolbar summary; updateSummary empties it before each use.
	 */
	private final StringBuilder descriptionBuilder = new StringBuilder(100);
	/**
	 * Each too-long toast is shown at most once per fragment instance, even if later edits push
	 * the workout over the limit again.
	 */
	private boolean tooLongTimeShown, tooManyIntervalsShown;

	/**
	 * Set when onStartClick starts the demo workout and renames it. The next onStart refreshes the
	 * summary so the new title shows, then clears it.
	 */
	private boolean demoWorkoutDeleted;

	private int animatedViewId;

    private boolean defaultRestRepsMode;

    /**
     * Every pair starts out equal. Later the second field of a pair
     * (workoutSkipLastRestBeforeRestBetweenSets, workoutSkipLastSetRest,
     * workoutLegacyRestBetweenSets, workoutInMinutes) may hold the per-tabata value instead of the
     * global one.
     */
    private boolean skipLastRestBeforeRestBetweenSets = AppPreferences.isSkipLastRestBeforeRestBetweenSets();
    private boolean workoutSkipLastRestBeforeRestBetweenSets = skipLastRestBeforeRestBetweenSets;
    private boolean skipLastSetRest = AppPreferences.isSkipLastSetRest();
    private boolean workoutSkipLastSetRest = skipLastSetRest;
    private boolean legacyRestBetweenSets = AppPreferences.isLegacyRestBetweenSets();
    private boolean workoutLegacyRestBetweenSets = legacyRestBetweenSets;
    /**
     * Snapshots compared in onStart and onActivityResult. Each check method updates its snapshot
     * and then rebuilds the part of the screen the change affects.
     */
    private boolean isLastTabataEnabled = AppPreferences.isLastTabataEnabled();
    private boolean globalInMinutes = AppPreferences.isMinutes();
    private boolean workoutInMinutes = globalInMinutes;
    private String lockScreenMode = AppPreferences.getDisableKeyguard();
    private String soundStream = AppPreferences.getSoundStream();

    /**
     * Defaults from the settings screen, clamped by loadSettings. -1 means not loaded, and
     * ensureSettingsLoaded reloads all of them when any one is still -1.
     */
    private int defaultPrepare = -1;
    private int defaultWork = -1;
    private int defaultWorkReps = -1;
    private int defaultWorkBpm = -1;
    private int defaultRest = -1;
    private int defaultRestReps = -1;
    private int defaultRestBpm = -1;
    private int defaultCycles = -1;
    private int defaultTabatasCount = -1;
    private int defaultRestBetweenTabatas = -1;
    private int defaultCoolDown = -1;
    /**
     * Escalation for a missing adapter. The first occurrence rebuilds the state from savedState,
     * the second runs resetToDefaults, and later ones are only logged.
     */
    private boolean hasErrorShown;
    private boolean hasFatalErrorShown;

    private int scrollPosition;
    private boolean stateRestored;
    /**
     * Last visibility given to the restore menu item. onValueChanged compares it with
     * hasUnsavedChanges to invalidate the menu only when the answer changes.
     */
    private boolean restoreMenuVisible;
    private int scrollOffset;
    private boolean hintsEnabled = AppPreferences.isHintsEnabled();
    private String soundName = AppPreferences.getSoundName();
    private String voiceName = AppPreferences.getTtsVoiceName();
    private boolean vibrationEnabled = AppPreferences.isVibration();
    private String themeName = AppPreferences.getThemeName();
    private final StringBuilder textBuilder = new StringBuilder(100);

  /**
   * Popup and fallback dialog for a simple row's title. dismissThirdPopup and dismissThirdDialog
   * close them.
   */
  private PopupMenuWrapper tempoImageMenu;
  private AlertDialog imageChoiceDialog;
  private long lastClickTime2;
  private boolean isUpdateDialogShown;
  private boolean initialPreferenceFlag = AppPreferences.getInitialPreferenceFlag();

    /**
     * The cached minimum interval time (R.integer.interval_min_value).
     */
    private int intervalMinTime;
    /**
     * The cached maximum interval time (R.integer.interval_max_value).
     */
    private int intervalMaxTime;

	/**
	 * Popups and fallback dialogs for an interval's type and title menus, closed by the first and
	 * second dismiss helpers and in onDestroy.
	 */
	private PopupMenuWrapper intervalTypeMenu;

	private PopupMenuWrapper intervalTitleMenu;

	private AlertDialog intervalTypeDialog;

	private AlertDialog intervalTitleDialog;
	/**
	 * Limits the swipe-to-delete toast to one showing per fragment instance, on top of the stored
	 * count limit.
	 */
	private boolean deleteHintShown;
	private boolean stateFlag;

	/**
	 * Keys of the saved-state Bundle. saveState writes through these constants, while
	 * restoreState, restoreSetupItems and restoreIntervals read the same strings as literals, so a
	 * changed value here must change there too.
	 */
	private static final String KEY_DESCRIPTIONS = "24";
	private static final String KEY_IMAGES = "25";
	private static final String KEY_HAS_WORK_OUT = "26";
	private static final String KEY_CYCLE = "21";
	private static final String KEY_DO_NOT_REPEAT = "22";
	private static final String KEY_TRY_MODE_ON = "23";
	private static final String KEY_CUSTOM_INTERVALS = "18";
	private static final String KEY_DESCRIPTION_INDEX = "19";
	private static final String KEY_IMAGE_INDEX = "20";
	private static final String KEY_PREPARE = "1";
	private static final String KEY_WORK = "2";
	private static final String KEY_WORK_REPS_MODE = "3";
	private static final String KEY_WORK_COUNT = "4";
	private static final String KEY_WORK_BPM = "5";
	private static final String KEY_WORK_DESCRIPTION = "6";
	private static final String KEY_WORK_IMAGE = "7";
	private static final String KEY_REST = "8";
	private static final String KEY_REST_REPS_MODE = "9";
	private static final String KEY_REST_COUNT = "10";
	private static final String KEY_REST_BPM = "11";
	private static final String KEY_REST_DESCRIPTION = "12";
	private static final String KEY_REST_IMAGE = "13";
	private static final String KEY_CYCLES = "14";
	private static final String KEY_TABATAS = "15";
	private static final String KEY_REST_BETWEEN = "16";
	private static final String KEY_COOL_DOWN = "17";

	private String mTitle;
	private int mTabataCount;
	private boolean mDoNotRepeatDefault;
	private String mLockScreenMode = AppPreferences.getDisableKeyguard();
	private int mUndoSnackbarIntervalIndex = -1;
	private int mLastTouchedCustomIntervalIndex = -1;
	private int mLastRepsModeRestItemIndex = -1;
	private int mLastRepsModeCycleItemIndex = -1;
	private int mSelectedIntervalIndex = -1;
	private int mEditedIntervalIndex = -1;
	private int mScrollPosition = -1;
	private int mHighlightedIntervalIndex = -1;
	private int mRestoredIntervalIndex = -1;
	private boolean mDoNotRepeatFirstAndLast2;
	private boolean mIsFirstElementDuringNewModel;
	private String mMessageToShow;
	private int mDialogTitleResIdToShow;

    /**
     * Makes the next onCreateView skip the startup dialogs; onCreateView clears the flag after
     * that check.
     */
    public void markNeedsRecreate() {
        needsRecreate = true;
    }

    /**
     * Sets dialogsChecked, which keeps startup dialogs, tooltips and the Google Fit connection
     * from running until the end of the next onStart.
     */
    public void markNeedsReload() {
        dialogsChecked = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resource limits are loaded before anything else, so restore and summary code below can
        // clamp against them.
        loadConfigValues();
        if (savedInstanceState != null) {
            // The fragment's Bundle is stored nested under the simple class name, matching
            // onSaveInstanceState.
            savedState = savedInstanceState.getBundle(getClass().getSimpleName());
        }
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // Only the per-workout copies take the saved workout's own settings. The global fields keep
        // the values loaded when the object was constructed.
        if (AppPreferences.hasId()) {
            // A missing workout or one without its own settings leaves the per-workout copies
            // equal to the global values from construction.
            Tabata tabata = TabataStorage.getById(AppPreferences.getId());
            if (tabata != null && tabata.hasSettings()) {
                workoutSkipLastRestBeforeRestBetweenSets = AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata);
                workoutSkipLastSetRest = AppPreferences.isSkipLastSetRest(tabata);
                workoutLegacyRestBetweenSets = AppPreferences.isLegacyRestBetweenSetsFor(tabata);
                workoutInMinutes = AppPreferences.isMinutes(tabata);
            }
        }
    }

    private void loadConfigValues() {
        // minSets is read from the same resource that gives the tabatas count minimum in
        // loadSettings.
        minSets = ResourceUtils.getInteger(R.integer.tabatas_count_min_value);
        intervalMinReps = ResourceUtils.getInteger(R.integer.interval_reps_count_min_value);
        intervalMaxReps = ResourceUtils.getInteger(R.integer.interval_reps_count_max_value);

        defaultIntervalsSetsCount = ResourceUtils.getInteger(R.integer.tabatas_count_default_value);
        doNotRepeatDefault = ResourceUtils.getBoolean(R.bool.do_not_repeat_first_prepare_and_last_cool_down_default_value);

        maxDurationSeconds = ResourceUtils.getInteger(R.integer.max_workout_total_time);
        maxIntervalCount = ResourceUtils.getInteger(R.integer.max_workout_intervals_count);
        maxImages = ResourceUtils.getInteger(R.integer.max_workout_intervals_count_with_images);
        maxImageSize = ResourceUtils.getInteger(R.integer.max_intervals_images_and_descriptions_length);
        maxIntervalsForSmoothScroll = ResourceUtils.getInteger(R.integer.max_intervals_count_for_smooth_scroll);
        // With a resource value of 10 the scroll-to-top button appears past position 10 on phones
        // and past 20 on tablets.
        fabScrollThreshold = ResourceUtils.getInteger(R.integer.interval_index_to_show_scroll_to_top) * (ResourceUtils.isTablet() ? 2 : 1);
        animationDuration = ResourceUtils.getInteger(R.integer.argb_edit_tabata_animation_duration);

        tooltipDelay = ResourceUtils.getInteger(R.integer.show_tooltips_delay_in_millis);

        fastAnimationDuration = ResourceUtils.getInteger(R.integer.argb_fast_animation_duration);
        // Integer division. With a duration of 300 ms the step is 15 ms; durations below 20 give
        // 0.
        fastAnimationStep = fastAnimationDuration / 20;

        hintMaxLines = ResourceUtils.getInteger(R.integer.list_hint_text_max_lines);
        deleteMessageShownMax = ResourceUtils.getInteger(R.integer.max_swipe_interval_to_delete_message_shown_count);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup, container, false);
        // Must run before any code below touches the bound views.
        unbinder = ButterKnife.bind(this, view);

        setupToolbar();
        // Colours are applied at once here, without the animation applyThemeColors uses, because
        // the screen is just being built.
        applyColors();

        // savedState is null on a fresh start, in which case restoreState reads everything from
        // AppPreferences.
        restoreState(savedState, true);

        TooltipCompat.setTooltipText(workoutsList, ResourceUtils.getString(R.string.title_tabatas_list));
        TooltipCompat.setTooltipText(addWorkout, ResourceUtils.getString(R.string.action_add));

        // An import may have changed the stored setup. The flag is cleared first so onStart and
        // onResume do not apply the same import again.
        if (AppPreferences.isImportUpdateSetupScreen()) {
            AppPreferences.setImportUpdateSetupScreen(false);
            loadSettings();
            applyImportedSetup();
        }

        // Gets the framework's Bundle, not savedState, so the background-restriction and
        // notification dialogs appear only on a fresh creation.
        restoreStartupDialogs(savedInstanceState);

        // Cleared only after restoreStartupDialogs has read it.
        needsRecreate = false;
        return view;
    }

    private void setupToolbar() {
        // The toolbar views belong to the activity. Without an activity all four fields stay as
        // they were, and callers retry later.
        if (getActivity() != null) {
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            toolbar = getActivity().findViewById(R.id.toolbar);
            backgroundView = getActivity().findViewById(R.id.toolbarWithWorkoutInfo);
            if (backgroundView != null) {
                titleText = getActivity().findViewById(R.id.toolbarWorkoutInfo);
                // The info text view is forced visible only when the separate background view
                // exists, because only then does it carry the summary.
                if (titleText != null && titleText.getVisibility() != View.VISIBLE) {
                    titleText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void applyColors() {
        // Uses the selected workout's colours when one is set, otherwise the app's primary
        // colours, for the toolbar background and both system bars.
        if (AppPreferences.hasColorId()) {
            applyBackgroundColor(ColorHelper.getBgColor(AppPreferences.getColorId()));
            setStatusAndNavigationBarColor(ColorHelper.getStatusBarColor(AppPreferences.getColorId()));
        } else {
            applyBackgroundColor(ColorHelper.primaryColor);
            setStatusAndNavigationBarColor(ColorHelper.primaryDarkColor);
        }
    }

    /**
     * Shows the setup an import left in the preferences: the rows or the interval list are rebuilt
     * from the stored values, and the colours follow the workout that is now selected, if any.
     */
    private void applyImportedSetup() {
        // Dropping savedState makes restoreState read the imported values from preferences instead
        // of an older Bundle.
        savedState = null;
        restoreState(null, true);
        applyColors();
    }

    @SuppressWarnings("unchecked")
    private void restoreState(Bundle savedInstanceState, boolean applySummary) {
        // The stored interval list decides the mode. Both UIs are switched first, then only the
        // active one is filled.
        boolean showIntervals = AppPreferences.hasIntervals();
        showIntervalsUi(showIntervals);
        if (showIntervals) {
            restoreIntervals(savedInstanceState);
        } else {
            restoreSetupItems(savedInstanceState);
        }

        // Without a Bundle the per-set maps come from their JSON preferences. An empty string
        // gives null rather than an empty map.
        if (savedInstanceState == null) {
            String setDescriptionJson = AppPreferences.getSetDescriptions();
            descriptionsById = !AppUtils.isEmpty(setDescriptionJson) ? TabataStorage.idMapFromJson(setDescriptionJson) : null;
        } else {
            // Key "24" is KEY_DESCRIPTIONS and "25" below is KEY_IMAGES, the keys saveState
            // writes.
            descriptionsById = (HashMap<Integer, String>) savedInstanceState.getSerializable("24");
        }

        if (savedInstanceState == null) {
            String setImagePathsJson = AppPreferences.getSetImages();
            imagesById = !AppUtils.isEmpty(setImagePathsJson) ? TabataStorage.idMapFromJsonLegacy(setImagePathsJson) : null;
        } else {
            imagesById = (HashMap<Integer, String>) savedInstanceState.getSerializable("25");
        }

        // Key "26" holds updateFlowStarted. Without a Bundle it is false, so a fresh start never
        // resumes an update flow.
        updateFlowStarted = savedInstanceState != null && savedInstanceState.getBoolean("26");
        if (applySummary) {
            // resetToDefaults passes false because its later resetSettings call updates the
            // summary anyway.
            updateSummary(true);
        }
    }

    private void showIntervalsUi(boolean showIntervals) {
        // The two containers always get opposite visibilities.
        simpleUI.setVisibility(showIntervals ? View.GONE : View.VISIBLE);
        intervalsUI.setVisibility(showIntervals ? View.VISIBLE : View.GONE);
    }

    private void restoreSetupItems(Bundle savedInstanceState) {
        // With the listener null, change reports from the setValue calls below have no target.
        // onValueChanged would otherwise clear a selected workout id while state is only being
        // restored.
        setValueListeners(null);

        // Defaults used when a key is absent from the Bundle: 0 for prepare, rest, rest between
        // and cool down, 1 for work, cycles and sets.
        prepare.setValue(savedInstanceState == null ? AppPreferences.getPrepare2() : savedInstanceState.getInt("1", 0));

        work.setValue(savedInstanceState == null ? AppPreferences.getWork() : savedInstanceState.getInt("2", 1));
        // Reps mode, count and bpm are set together, with the per-workout minutes flag deciding
        // the display unit.
        work.setRepsMode(savedInstanceState == null ? AppPreferences.isWorkRepsMode() : savedInstanceState.getBoolean("3"),
                savedInstanceState == null ? AppPreferences.getWorkRepsCount() : savedInstanceState.getInt("4", 0),
                savedInstanceState == null ? AppPreferences.getWorkRepsBpm() : savedInstanceState.getInt("5", 0),
                workoutInMinutes);
        work.setDescription(savedInstanceState == null ? AppPreferences.getWorkDescription() : savedInstanceState.getString("6"));
        work.setImage(savedInstanceState == null ? AppPreferences.getWorkImage() : savedInstanceState.getString("7"));

        rest.setValue(savedInstanceState == null ? AppPreferences.getRest() : savedInstanceState.getInt("8", 0));
        rest.setRepsMode(savedInstanceState == null ? AppPreferences.isRestRepsMode() : savedInstanceState.getBoolean("9"),
                savedInstanceState == null ? AppPreferences.getRestRepsCount() : savedInstanceState.getInt("10", 0),
                savedInstanceState == null ? AppPreferences.getRestRepsBpm() : savedInstanceState.getInt("11", 0),
                workoutInMinutes);
        rest.setDescription(savedInstanceState == null ? AppPreferences.getRestDescription() : savedInstanceState.getString("12"));
        rest.setImage(savedInstanceState == null ? AppPreferences.getRestImage() : savedInstanceState.getString("13"));

        cycles.setValue(savedInstanceState == null ? AppPreferences.getCycles() : savedInstanceState.getInt("14", 1));

        tabatasCount.setValue(savedInstanceState == null ? AppPreferences.getTabatasCount() : savedInstanceState.getInt("15", 1));
        restBetweenTabatas.setValue(savedInstanceState == null ? AppPreferences.getRestBetweenTabatas() : savedInstanceState.getInt("16", 0));
        coolDown.setValue(savedInstanceState == null ? AppPreferences.getCoolDown() : savedInstanceState.getInt("17", 0));

        // Displays are refreshed only after every value is set, each in the per-workout minutes
        // unit.
        prepare.updateDisplay(false, workoutInMinutes);
        work.updateDisplay(false, workoutInMinutes);
        rest.updateDisplay(false, workoutInMinutes);
        cycles.updateDisplay(false, workoutInMinutes);
        tabatasCount.updateDisplay(false, workoutInMinutes);
        restBetweenTabatas.updateDisplay(false, workoutInMinutes);
        coolDown.updateDisplay(false, workoutInMinutes);

        // Listeners are attached after all values are in place. Minutes listeners go only to the
        // five time rows, and title and description listeners only to work and rest.
        setValueListeners(this);
        setMinutesListeners(this);
        setTitleListeners(this);
        setDescriptionListeners(this);

        // Posts the simple-mode tooltips once, unless dialogsChecked suppresses them.
        scheduleTooltips();
    }

    private void setValueListeners(SetupItem.ValueChangedListener listener) {
        // Passing null detaches all seven rows; passing this re-attaches them.
        prepare.setOnValueChangedListener(listener);
        work.setOnValueChangedListener(listener);
        rest.setOnValueChangedListener(listener);
        cycles.setOnValueChangedListener(listener);
        tabatasCount.setOnValueChangedListener(listener);
        restBetweenTabatas.setOnValueChangedListener(listener);
        coolDown.setOnValueChangedListener(listener);
    }

    private void setMinutesListeners(SetupItem.MinutesClickedListener listener) {
        prepare.setOnMinutesClickedListener(listener);
        work.setOnMinutesClickedListener(listener);
        rest.setOnMinutesClickedListener(listener);
        restBetweenTabatas.setOnMinutesClickedListener(listener);
        coolDown.setOnMinutesClickedListener(listener);
    }

    private void setTitleListeners(SetupItem.TitleClickedListener listener) {
        work.setOnTitleClickedListener(listener);
        rest.setOnTitleClickedListener(listener);
    }

    private void setDescriptionListeners(SetupItem.DescriptionClickedListener listener) {
        work.setOnDescriptionClickedListener(listener);
        rest.setOnDescriptionClickedListener(listener);
    }

    private void restoreIntervals(Bundle savedInstanceState) {
        if (listHint != null) {
            // The hint starts invisible. showListHint and the scroll listener fade it in only once
            // the list end is visible.
            listHint.setAlpha(0f);
        }

        // Suggestion ordering starts from position 0 on a fresh start.
        descriptionIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt("19", 0);
        imageIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt("20", 0);

        // If the Bundle lacks key "21", the resource default is used. A stored 0 with a minSets of
        // 1 is logged and raised to 1.
        intervalsSetsCount = savedInstanceState == null ? AppPreferences.getIntervalsSetsCount() : savedInstanceState.getInt("21", defaultIntervalsSetsCount);
        if (intervalsSetsCount < minSets) {
            logUnexpected("11");
            intervalsSetsCount = minSets;
        }
        // Without key "22" the resource default applies.
        doNotRepeatFirstAndLast = savedInstanceState == null ? AppPreferences.getDoNotRepeatFirstPrepareAndLastCoolDown() : savedInstanceState.getBoolean("22", doNotRepeatDefault);
        // If the bundle lacks key "23", the default is the inverse of skipLastSetRest, which is the
        // global preference and not the per-workout workoutSkipLastSetRest.
        intervalsSkipLastRest = savedInstanceState == null ? AppPreferences.getIntervalsSkipLastRest() : savedInstanceState.getBoolean("23", !skipLastSetRest);

        ArrayList<Interval> list;
        // A Bundle without a stored list falls back to the JSON in preferences, as on a fresh
        // start.
        if (savedInstanceState == null || savedInstanceState.getParcelableArrayList("18") == null) {
            String intervalsJson = AppPreferences.getIntervals();
            if (!AppUtils.isEmpty(intervalsJson)) {
                list = TabataStorage.intervalsFromJson(intervalsJson);
            } else {
                // An empty stored string leaves list null, which the next check turns into a
                // reset.
                logIntervalsEmpty(false, "3");
                list = null;
            }
        } else {
            list = savedInstanceState.getParcelableArrayList("18");
        }

        // No list from either source means the intervals mode cannot be shown, so the whole setup
        // is reset and this method stops before building an adapter.
        if (list == null) {
            logIntervalsNull(true, "1");
            logUnexpected("1");
            resetToDefaultsSimple();
            return;
        }

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Change animations are switched off, so notifyItemChanged redraws a row without a
        // cross-fade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setHasFixedSize(true);
        // A fresh adapter is created on every call, replacing any earlier one, and it is given the
        // current per-workout minutes unit.
        intervalsAdapter = new SetupIntervalsAdapter(list, this, this, this, workoutInMinutes);
        recyclerView.setAdapter(intervalsAdapter);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Long-press drag and swipe are both off in the callback, so drags begin only through
        // onStartDrag calling itemTouchHelper.startDrag.
        ItemTouchCallback touchCallback = new ItemTouchCallback(intervalsAdapter);
        touchCallback.setLongPressDragEnabled(false);
        touchCallback.setSwipeEnabled(false);
        touchCallback.setDragThreshold(5);
        // The old helper is detached first; otherwise two helpers would handle touches on the same
        // list.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        initFabListeners();
        applyFabColors();

        // Keep an open dialog's interval on screen after the list is rebuilt.
        TimeDialog timeDialog = (TimeDialog) FragmentHelper.findFragmentByTag(getChildFragmentManager(), "tag_time_dialog");
        if (FragmentHelper.isFragmentAdded(timeDialog)) {
            // Each dialog type stores its interval position in its own getter. A negative value
            // means the dialog is not tied to a row.
            int position = timeDialog.getPosition();
            if (position >= 0) {
                scrollToPosition(position);
            }
        }

        DescriptionDialog descriptionDialog = (DescriptionDialog) FragmentHelper.findFragmentByTag(getChildFragmentManager(), "tag_description_dialog");
        if (FragmentHelper.isFragmentAdded(descriptionDialog)) {
            int position = descriptionDialog.getSetIndex();
            if (position >= 0) {
                scrollToPosition(position);
            }
        }

        ImageDialog imageDialog = (ImageDialog) FragmentHelper.findFragmentByTag(getChildFragmentManager(), "tag_image_dialog");
        if (FragmentHelper.isFragmentAdded(imageDialog)) {
            int position = imageDialog.getIndex();
            if (position >= 0) {
                scrollToPosition(position);
            }
        }

        RepsMetronomeBpmDialog repsDialog = (RepsMetronomeBpmDialog) FragmentHelper.findFragmentByTag(getChildFragmentManager(), "tag_reps_metronome_bpm_dialog");
        if (FragmentHelper.isFragmentAdded(repsDialog)) {
            int position = repsDialog.getPosition();
            if (position >= 0) {
                scrollToPosition(position);
            }
        }

        // Removing the old listener keeps repeated restores from stacking listeners that each
        // update the hint and button.
        if (intervalsScrollListener != null) {
            recyclerView.removeOnScrollListener(intervalsScrollListener);
        }
        intervalsScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Both the hint and the scroll-to-top button depend on the scroll position, so
                // every scroll rechecks them.
                updateHintVisibility();
                updateScrollToTopFab();
            }
        };
        recyclerView.addOnScrollListener(intervalsScrollListener);

        // The hint text and alpha depend on the new list, so they are set after the adapter
        // exists.
        showListHint();
        scheduleRecyclerTooltips();
    }

    private void initFabListeners() {
        // A touch outside closes the menu. Its main button and its item buttons each have their
        // own handler below.
        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setOnMenuButtonClickListener(this::onFabMenuClick);
        fabMenu.setMenuButtonTooltipText(ResourceUtils.getString(R.string.tooltip_compat_new_interval));
        fabMenu.setFabsClickListener(this::onFabItemClick);
        fabScrollToTop.setOnClickListener(this::onScrollToTopClick);
        TooltipCompat.setTooltipText(fabScrollToTop, ResourceUtils.getString(R.string.tooltip_compat_scroll_to_top));
    }

    private void onFabMenuClick(View v) {
        try {
            // The main button acts as a toggle: a tap while the menu is shut opens it, and a tap
            // while it is open closes it without animation and adds a work and rest pair.
            boolean shouldCloseMenuButton = fabMenu.isMenuOpening() && fabMenu.isOpened();
            if (!shouldCloseMenuButton) {
                // The keyboard is hidden only when opening, so an open description field does not
                // cover the menu.
                AppUtils.hideKeyboard(recyclerView);
            }

            fabMenu.toggle(!shouldCloseMenuButton && fabMenu.isAnimated());
            if (!shouldCloseMenuButton) {
                // Opening from the button itself means a plain append, so a leftover above or
                // below position is dropped.
                editIndex = -1;
                dismissUndoSnackbar();

                if (fabMenu.isIconAnimated()) {
                    // With an animated icon the button's tooltip text is cleared, so no tooltip
                    // pops up while the menu is open.
                    fabMenu.setMenuButtonTooltipText(null);
                }
                return;
            }

            if (intervalsAdapter == null) {
                logAdapterNull(true, "1");
                return;
            }

            int type, time, reps, bpm;
            boolean isRepsMode;
            String description, url;

            // a work and a rest interval are added together
            if (intervalCount > (maxIntervalCount - 2)) {
                String tooMuchIntervalsText;

                // The plural lookup can throw for some locales, in which case a fallback string
                // with the same count is used.
                try {
                    tooMuchIntervalsText = ResourceUtils.getQuantityString(R.plurals.intervals, intervalCount, intervalCount);
                } catch (Throwable t) {
                    Analytics.logException("1796", t);
                    tooMuchIntervalsText = ResourceUtils.getString(R.string.intervals_fallback, intervalCount);
                }

                ToastUtils.show(ResourceUtils.getString(R.string.dialog_message_workout_too_long_intervals,
                        tooMuchIntervalsText));
                return;
            }

            // With editIndex 3, the pair goes in at positions 3 and 4 and the old rows from 3
            // onward move down by two.
            int position = editIndex >= 0 ? editIndex : intervalsAdapter.getItemCount();

            // type 1 is work
            Interval interval = intervalsAdapter.findClosestInterval(1, position);
            // A nearby work interval is copied, so a new pair matches its neighbours' time, reps
            // mode, tempo, description and image.
            if (interval != null) {
                time = interval.time;
                isRepsMode = interval.isRepsMode;
                reps = interval.reps;
                bpm = interval.bpm;
                description = interval.description;
                url = interval.url;
            } else {
                time = AppPreferences.getWork();
                // Without a neighbour, the stored work defaults apply. Reps mode is kept only if
                // the list already holds a reps-mode work interval, and bpm only when there is a
                // positive reps count.
                isRepsMode = AppPreferences.isWorkRepsMode() && intervalsAdapter.hasRepsIntervalOfType(1);
                reps = isRepsMode ? AppPreferences.getWorkRepsCount() : 0;
                bpm = isRepsMode && reps > 0 ? AppPreferences.getWorkRepsBpm() : 0;
                description = AppPreferences.getWorkDescription();
                url = AppPreferences.getWorkImage();

                // A default description or image is dropped unless some work interval in the list
                // already uses the same one.
                if (!AppUtils.isEmpty(description)
                        && !intervalsAdapter.hasDescriptionOfType(1, description)) {
                    description = null;
                }
                if (!AppUtils.isEmpty(url)
                        && !intervalsAdapter.hasImageOfType(1, url)) {
                    url = null;
                }
            }
            // A zero time would make an empty interval, so the type's default from WorkoutManager
            // is used.
            if (time == 0) {
                time = WorkoutManager.getDefaultValue(1);
            }

            type = 1;
            intervalsAdapter.addInterval(new Interval(type, time, isRepsMode, reps, bpm, description, url), position);
            // The rest interval goes right after the work interval just inserted.
            position++;

            // type 2 is rest
            interval = intervalsAdapter.findClosestInterval(2, position);
            if (interval != null) {
                time = interval.time;
                isRepsMode = interval.isRepsMode;
                reps = interval.reps;
                bpm = interval.bpm;
                description = interval.description;
                url = interval.url;
            } else {
                time = AppPreferences.getRest();
                isRepsMode = AppPreferences.isRestRepsMode() && intervalsAdapter.hasRepsIntervalOfType(2);
                reps = isRepsMode ? AppPreferences.getRestRepsCount() : 0;
                bpm = isRepsMode && reps > 0 ? AppPreferences.getRestRepsBpm() : 0;
                description = AppPreferences.getRestDescription();
                url = AppPreferences.getRestImage();

                if (!AppUtils.isEmpty(description)
                        && !intervalsAdapter.hasDescriptionOfType(2, description)) {
                    description = null;
                }
                if (!AppUtils.isEmpty(url)
                        && !intervalsAdapter.hasImageOfType(2, url)) {
                    url = null;
                }
            }
            if (time == 0) {
                time = WorkoutManager.getDefaultValue(2);
            }

            type = 2;
            intervalsAdapter.addInterval(new Interval(type, time, isRepsMode, reps, bpm, description, url), position);

            // Back to the work interval's index, so the insert notice covers both new rows.
            // Appending to four rows inserts at 4 and 5 and reports (4, 2).
            position--;

            intervalsAdapter.notifyItemRangeInserted(position, 2);

            if (editIndex >= 0) {
                // Inserting in the middle shifts every later row. With 10 rows after the insert,
                // editIndex 3 and position 3, rows 3 to 9 get the position payload.
                intervalsAdapter.notifyItemRangeChanged(editIndex, intervalsAdapter.getItemCount() - position,
                        CustomizeIntervalsAdapter.positionPayload);
            }

            // onValueChanged refreshes intervalCount, which the next add compares against the
            // limit.
            onValueChanged();
            updateHintVisibility();
            Analytics.logViewItem("c_fab_add_interval", "Work and rest");

            if (recyclerView != null) {
                // The view follows the new rows: the insert position when one was requested,
                // otherwise the last row.
                int positionForScroll = editIndex >= 0 ? editIndex
                        : intervalsAdapter.getItemCount() - 1;
                // The target scroll position is compared with the first visible position. For
                // example, with a limit of 20, a target of 50 and a first visible position of 10, the
                // distance is 40 and the first call is used. Small targets or nearby jumps use the second
                // call.
                if (positionForScroll > maxIntervalsForSmoothScroll
                        && layoutManager != null
                        && Math.abs(layoutManager.findFirstVisibleItemPosition() - positionForScroll) > maxIntervalsForSmoothScroll) {
                    recyclerView.scrollToPosition(positionForScroll);
                } else {
                    recyclerView.smoothScrollToPosition(positionForScroll);
                }
            }

            // An above or below request is used for one insertion only.
            editIndex = -1;
        } catch (Throwable t) {
            // Any failure is reported with the unknown-error message; nothing is rolled back.
            Analytics.logExceptionWithResId("157", t, R.string.message_unknown_error);
        }
    }

    private void onFabItemClick(View v) {
        try {
            // Nothing is added unless both fabMenu.isMenuOpening() and fabMenu.isOpened() hold.
            if (!fabMenu.isMenuOpening() || !fabMenu.isOpened()) {
                return;
            }

            // Closed at once, without animation, before the interval is added.
            fabMenu.close(false);

            int type, time, reps, bpm;
            boolean isRepsMode;
            String description, url;

            switch (v.getId()) {
                // Each button fixes the type: prepare 0, work 1, rest 2, rest between sets 3, cool
                // down 4. Only work and rest start from stored reps mode, description and image;
                // the other types start with none.
                case R.id.fabWork:
                    type = 1;
                    time = AppPreferences.getWork();
                    isRepsMode = AppPreferences.isWorkRepsMode();
                    reps = isRepsMode ? AppPreferences.getWorkRepsCount() : 0;
                    bpm = isRepsMode && reps > 0 ? AppPreferences.getWorkRepsBpm() : 0;
                    description = AppPreferences.getWorkDescription();
                    url = AppPreferences.getWorkImage();

                    Analytics.logViewItem("c_fab_add_interval", "Work");
                    break;
                case R.id.fabRest:
                    type = 2;
                    time = AppPreferences.getRest();
                    isRepsMode = AppPreferences.isRestRepsMode();
                    reps = isRepsMode ? AppPreferences.getRestRepsCount() : 0;
                    bpm = isRepsMode && reps > 0 ? AppPreferences.getRestRepsBpm() : 0;
                    description = AppPreferences.getRestDescription();
                    url = AppPreferences.getRestImage();

                    Analytics.logViewItem("c_fab_add_interval", "Rest");
                    break;
                case R.id.fabRestBetweenTabatas:
                    type = 3;
                    time = AppPreferences.getRestBetweenTabatas();
                    isRepsMode = false;
                    reps = 0;
                    bpm = 0;
                    description = null;
                    url = null;

                    Analytics.logViewItem("c_fab_add_interval", "Rest between sets");
                    break;
                case R.id.fabPrepare:
                    type = 0;
                    time = AppPreferences.getPrepare2();
                    isRepsMode = false;
                    reps = 0;
                    bpm = 0;
                    description = null;
                    url = null;

                    Analytics.logViewItem("c_fab_add_interval", "Prepare");
                    break;
                case R.id.fabCoolDown:
                    type = 4;
                    time = AppPreferences.getCoolDown();
                    isRepsMode = false;
                    reps = 0;
                    bpm = 0;
                    description = null;
                    url = null;

                    Analytics.logViewItem("c_fab_add_interval", "Cool down");
                    break;
                default:
                    // An unknown button id leaves type and time at -1, which the check below reads
                    // as nothing to add.
                    type = -1;
                    time = -1;
                    isRepsMode = false;
                    reps = 0;
                    bpm = 0;
                    description = null;
                    url = null;

                    String error = "case for id " + v.getId() + " is not defined";
                    Logger.log(error);
                    Analytics.logException("158", new Exception(error));
                    ToastUtils.show(R.string.message_unknown_error);
                    break;
            }

            if (type >= 0 && time >= 0) {
                if (intervalsAdapter == null) {
                    logAdapterNull(true, "5");
                    return;
                }
                // A single insertion needs room for one interval. With a limit of 100, a count of
                // 100 is refused and 99 is allowed.
                if (intervalCount > (maxIntervalCount - 1)) {
                    String tooMuchIntervalsText;

                    try {
                        tooMuchIntervalsText = ResourceUtils.getQuantityString(R.plurals.intervals, intervalCount, intervalCount);
                    } catch (Throwable t) {
                        Analytics.logException("1797", t);
                        tooMuchIntervalsText = ResourceUtils.getString(R.string.intervals_fallback, intervalCount);
                    }

                    ToastUtils.show(ResourceUtils.getString(R.string.dialog_message_workout_too_long_intervals,
                            tooMuchIntervalsText));
                    return;
                }

                int position = editIndex >= 0 ? editIndex : intervalsAdapter.getItemCount();

                // A neighbour of the same type overrides the stored defaults, as in
                // onFabMenuClick.
                Interval interval = intervalsAdapter.findClosestInterval(type, position);
                if (interval != null) {
                    time = interval.time;
                    isRepsMode = interval.isRepsMode;
                    reps = interval.reps;
                    bpm = interval.bpm;
                    description = interval.description;
                    url = interval.url;
                } else {
                    // A stored reps-mode default is kept only when the list already has a
                    // reps-mode interval of this type; otherwise reps and bpm fall back to 0.
                    if (isRepsMode) {
                        isRepsMode = intervalsAdapter.hasRepsIntervalOfType(type);
                        if (!isRepsMode) {
                            reps = 0;
                            bpm = 0;
                        }
                    }

                    if (!AppUtils.isEmpty(description)
                            && !intervalsAdapter.hasDescriptionOfType(type, description)) {
                        description = null;
                    }
                    if (!AppUtils.isEmpty(url)
                            && !intervalsAdapter.hasImageOfType(type, url)) {
                        url = null;
                    }
                }
                // Prepare, rest between sets and cool down can be stored as 0, so a zero time
                // takes the type's default.
                if (time == 0) {
                    time = WorkoutManager.getDefaultValue(type);
                }

                intervalsAdapter.addInterval(new Interval(type, time, isRepsMode, reps, bpm, description, url), position);

                // One row is reported as inserted; later rows are refreshed below when the insert
                // was not at the end.
                intervalsAdapter.notifyItemInserted(position);

                if (editIndex >= 0) {
                    intervalsAdapter.notifyItemRangeChanged(editIndex, intervalsAdapter.getItemCount() - position,
                            CustomizeIntervalsAdapter.positionPayload);
                }

                onValueChanged();
                updateHintVisibility();

                if (recyclerView != null) {
                    int positionForScroll = editIndex >= 0 ? editIndex
                            : intervalsAdapter.getItemCount() - 1;
                    if (positionForScroll > maxIntervalsForSmoothScroll
                            && layoutManager != null
                            && Math.abs(layoutManager.findFirstVisibleItemPosition() - positionForScroll) > maxIntervalsForSmoothScroll) {
                        recyclerView.scrollToPosition(positionForScroll);
                    } else {
                        recyclerView.smoothScrollToPosition(positionForScroll);
                    }
                }

                // A requested position is used for a single insertion only.
                editIndex = -1;
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("159", t, R.string.message_unknown_error);
        }
    }

    private void onScrollToTopClick(View v) {
        if (recyclerView != null) {
            // Jumps without animation, then hides the button itself, since the scroll listener may
            // not see a change large enough to hide it.
            recyclerView.scrollToPosition(0);
            if (fabScrollToTop != null) {
                fabScrollToTop.hide(true);
            }
        }
    }

    private void applyFabColors() {
        try {
            // The colour comes from the selected workout, or the primary colour when none is set.
            int colorId = AppPreferences.getColorId();
            int color;
            if (AppPreferences.hasColorId()) {
                color = ColorHelper.getBgColor(colorId);
            } else {
                color = ColorHelper.primaryColor;
            }

            if (fabMenu != null) {
                // Normal and pressed colours are both set to the theme colour, and the ripple
                // keeps its current value.
                fabMenu.setMenuButtonColors(color, color, fabMenu.getMenuButtonColorRipple(), false);
            }

            if (fabScrollToTop != null) {
                fabScrollToTop.setColorNormal(color);
                fabScrollToTop.setColorPressed(color);
                fabScrollToTop.setColorRipple(fabScrollToTop.getColorRipple());
            }
        } catch (Throwable t) {
            Analytics.logException("160", t);
        }
    }

    private void applyFabColor(int color) {
        // Called on every frame of the menu button colour animation with the interpolated colour,
        // so it must stay cheap and cannot throw past its catch.
        try {
            if (fabMenu != null) {
                fabMenu.setMenuButtonColors(color, color, fabMenu.getMenuButtonColorRipple(), true);
            }

            if (fabScrollToTop != null) {
                fabScrollToTop.setColorNormal(color);
                fabScrollToTop.setColorPressed(color);
                fabScrollToTop.setColorRipple(fabScrollToTop.getColorRipple());
            }
        } catch (Throwable t) {
            Analytics.logException("161", t);
        }
    }

    private void updateHintVisibility() {
        // A hint that is gone, not yet laid out (height 0) or disabled is left alone, as are
        // missing views.
        if (hintsDisabled
                || listHint == null
                || listHint.getVisibility() == View.GONE
                || listHint.getHeight() <= 0
                || recyclerView == null
                || intervalsAdapter == null) {
            return;
        }

        // An empty list hides the hint. A list that can still scroll down hides it too, and the
        // hint fades in only when the end of a non-empty list is on screen.
        if (intervalsAdapter.getItemCount() == 0) {
            animateHintAlpha(false);
        } else if (recyclerView.canScrollVertically(1)) {
            animateHintAlpha(false);
        } else {
            animateHintAlpha(true);
        }
    }

    private void showListHint() {
        if (listHint == null) {
            return;
        }

        if (hintsDisabled) {
            listHint.setVisibility(View.GONE);
        } else {
            listHint.setVisibility(View.VISIBLE);
            // A selected workout gets the edit hint, a new setup the general list hint.
            listHint.setText(AppPreferences.hasId() ? R.string.main_screen_edit_workout_hint
                    : R.string.intervals_list_hint);
            // Line counts are only known after layout, so the fit check runs once the hint is laid
            // out.
            AppUtils.runAfterLayout(listHint, true, this::updateHintAlpha);
        }
    }

    private void updateHintAlpha() {
        if (listHint == null) {
            return;
        }

        // fall back to the short text, and hide the hint if even that does not fit
        if (listHint.getLayout() != null && listHint.getLayout().getLineCount() > hintMaxLines) {
            listHint.setText(AppPreferences.hasId() ? R.string.main_screen_edit_workout_hint_short
                    : R.string.intervals_list_hint_short);
            if (listHint.getLayout() != null && listHint.getLayout().getLineCount() > hintMaxLines) {
                listHint.setVisibility(View.GONE);
            }
        }

        // Alpha is set instantly only when no fade toward the same end is running; otherwise the
        // fade finishes on its own.
        if (listHint.getVisibility() != View.GONE) {
            if (intervalsAdapter != null && intervalsAdapter.getItemCount() == 0) {
                if (!hintFadingOut) {
                    listHint.setAlpha(0);
                }
            } else if (recyclerView != null
                    && !recyclerView.canScrollVertically(1)
                    && !hintFadingIn) {
                listHint.setAlpha(1);
            }
        }
    }

    private void animateHintAlpha(boolean show) {
        if (listHint == null) {
            return;
        }

        try {
            float alpha = listHint.getAlpha();
            // Nothing happens when the hint is already at the target alpha or already fading
            // toward it.
            if (show && (hintFadingIn || Float.compare(alpha, 1) == 0)
                    || !show && (hintFadingOut || Float.compare(alpha, 0) == 0)) {
                return;
            }

            // Ending the previous fade jumps it to its final alpha; the new fade then starts from
            // that value.
            cancelObjectAnimator();
            hintAnimator = ObjectAnimator.ofFloat(listHint, "alpha",
                    alpha, !show ? 0 : 1);

            if (hintAnimator != null) {
                hintAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The flags are set when the fade actually starts, not when it is created.
                        hintFadingIn = show;
                        hintFadingOut = !show;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (listHint != null) {
                            try {
                                // The final alpha is set explicitly, so an ended or interrupted
                                // fade still leaves the hint fully shown or fully hidden.
                                listHint.setAlpha(show ? 1 : 0);
                            } catch (Throwable t) {
                                Analytics.logException("772", t);
                            }
                        }

                        hintFadingIn = false;
                        hintFadingOut = false;
                    }
                });
                // Fade-in uses the full fast duration and fade-out a twentieth of it, so the hint
                // leaves almost at once when the list scrolls.
                hintAnimator.setDuration(show ? fastAnimationDuration : fastAnimationStep);
                hintAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                hintAnimator.start();
            }
        } catch (Throwable t) {
            Analytics.logException("771", t);
        }
    }

    private void updateScrollToTopFab() {
        if (fabScrollToTop == null || layoutManager == null) {
            return;
        }

        // When the first visible position equals fabScrollThreshold neither branch runs, so the
        // button keeps its current state at the boundary.
        if (!fabScrollToTop.isHidden()
                && layoutManager.findFirstVisibleItemPosition() < fabScrollThreshold) {
            fabScrollToTop.hide(true);
        } else if (fabScrollToTop.isHidden()
                && layoutManager.findFirstVisibleItemPosition() > fabScrollThreshold) {
            fabScrollToTop.show(true);
        }
    }

    private void scrollToPosition(final int position) {
        // Negative positions are only logged. A valid one is handed to AppUtils.post instead of
        // being scrolled inline.
        if (position >= 0) {
            AppUtils.post(() -> scrollToPositionNow(position));
        } else {
            logNegativePosition(position, false, "1");
        }
    }

    private void scrollToPositionNow(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    private void scheduleTooltips() {
        // Suppressed for the onStart cycle that follows a startup dialog.
        if (dialogsChecked) {
            return;
        }

        boolean isNewWorkout = !AppPreferences.hasId();

        // Posted only if at least one simple-mode tooltip is still pending, and only when no job
        // has been posted yet.
        if ((AppPreferences.isTooltipAddFirstWorkout() ||
                (AppPreferences.isTooltipRestoreDefaultValues() && hasUnsavedChanges()) ||
                (!AppPreferences.isShowListOfIntervalsButtonPressed() &&
                        AppPreferences.isTooltipShowListOfIntervalsSetupScreen()) ||
                (!AppPreferences.isWorkoutsListButtonPressed() && AppPreferences.isTooltipWorkoutsList()) ||
                (isNewWorkout && AppPreferences.isTooltipDescription()) ||
                (isNewWorkout && AppPreferences.isTooltipRepsMode()) ||
                (isNewWorkout && AppPreferences.isTooltipRepsBpm()) ||
                AppPreferences.isTooltipCycles()) &&
                tooltipsRunnable == null) {

            tooltipsRunnable = () -> showTooltips();
            // The add-first-workout tooltip waits five times the normal delay: with a delay of
            // 1000 ms it appears after 5000 ms.
            AppUtils.postDelayed(tooltipsRunnable,
                    AppPreferences.isTooltipAddFirstWorkout() ? tooltipDelay * 5 : tooltipDelay);
        }
    }

    private void showTooltips() {
        // This runs after a delay, so getActivity() or the bound views may already be gone.
        if (getActivity() == null || work == null) {
            return;
        }

        // At most one tooltip is normally shown per run; shown stops the later branches.
        boolean shown = false;

        if (AppPreferences.isTooltipAddFirstWorkout()) {
            // With a saved id, stored workouts or no getView(), the hint no longer applies, so its flag
            // is cleared without showing it.
            if (AppPreferences.hasId() || !TabataStorage.isEmpty2() || getView() == null) {
                // Clearing the flag here means the tooltip is never offered again.
                AppPreferences.setTooltipAddFirstWorkout(null, false);
            } else {
                try {
                    View add = getView().findViewById(R.id.add);
                    // A button that is not fully visible leaves the flag set, so a later run can
                    // try again.
                    if (add != null && App.isFullyVisible(add)) {
                        addTooltip = new Tooltip.Builder(add).setCancelable(true).setDismissOnClick(true)
                                .setBackgroundColor(ColorHelper.primaryDarkColor)
                                .setCornerRadius(R.dimen.default_tooltip_radius).setGravity(48)
                                .setText(R.string.tooltip_add_first_workout)
                                .setTextSize(R.dimen.text_subhead_regular).setTextColor(-1).show();
                        shown = true;
                        AppPreferences.setTooltipAddFirstWorkout(null, false);
                    }
                } catch (Throwable e) {
                    // A failure clears the flag so the same error does not repeat on every start.
                    AppPreferences.setTooltipAddFirstWorkout(null, false);
                    Analytics.logException("912", e);
                }
            }
        }

        if (shown) {
            return;
        }

        // Offered only while the restore item is visible, which needs the setup to differ from the
        // defaults.
        if (AppPreferences.isTooltipRestoreDefaultValues() && hasUnsavedChanges()) {
            try {
                View restore = getActivity().findViewById(R.id.menu_restore);
                if (restore != null && App.isFullyVisible(restore)) {
                    restoreTooltip = new Tooltip.Builder(restore).setCancelable(true).setDismissOnClick(true)
                            .setBackgroundColor(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                            .setCornerRadius(R.dimen.default_tooltip_radius).setGravity(80)
                            .setText(R.string.action_restore)
                            .setTextSize(R.dimen.text_subhead_regular).setTextColor(-1).show();
                    shown = true;
                    AppPreferences.setTooltipRestoreDefaultValues(null, false);
                }
            } catch (Throwable e) {
                AppPreferences.setTooltipRestoreDefaultValues(null, false);
                Analytics.logException("1605", e);
            }
        }

        // This branch does not set shown, so the workouts-list tooltip below can appear together
        // with it.
        if (!shown && !AppPreferences.isShowListOfIntervalsButtonPressed() &&
                AppPreferences.isTooltipShowListOfIntervalsSetupScreen()) {

            try {
                View showList = getActivity().findViewById(R.id.menu_show_list_of_intervals);
                if (showList != null && App.isFullyVisible(showList)) {
                    showListTooltip = new Tooltip.Builder(showList).setCancelable(true).setDismissOnClick(true)
                            .setBackgroundColor(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                            .setCornerRadius(R.dimen.default_tooltip_radius).setGravity(80)
                            .setText(R.string.tooltip_show_list_of_intervals)
                            .setTextSize(R.dimen.text_subhead_regular).setTextColor(-1).show();
                    AppPreferences.setTooltipShowListOfIntervalsSetupScreen(null, false);
                }
            } catch (Throwable e) {
                AppPreferences.setTooltipShowListOfIntervalsSetupScreen(null, false);
                Analytics.logException("1087", e);
            }
        }

        // Checked even when an earlier tooltip was shown, because it anchors to a fragment button
        // rather than a toolbar item.
        if (!AppPreferences.isWorkoutsListButtonPressed() && AppPreferences.isTooltipWorkoutsList() &&
                getView() != null) {
            try {
                View workouts = getView().findViewById(R.id.workoutsList);
                if (workouts != null && App.isFullyVisible(workouts)) {
                    workoutsListTooltip = new Tooltip.Builder(workouts).setCancelable(true).setDismissOnClick(true)
                            .setBackgroundColor(ColorHelper.primaryDarkColor)
                            .setCornerRadius(R.dimen.default_tooltip_radius).setGravity(48)
                            .setText(AppPreferences.isWorkoutsListButtonMigration() ?
                                    R.string.tooltip_workouts_list_migration : R.string.tooltip_workouts_list)
                            .setTextSize(R.dimen.text_subhead_regular).setTextColor(-1).show();
                    shown = true;
                    AppPreferences.setTooltipWorkoutsList(null, false);
                }
            } catch (Throwable e) {
                AppPreferences.setTooltipWorkoutsList(null, false);
                Analytics.logException("1242", e);
            }
        }

        if (!shown && AppPreferences.isTooltipCycles() && cycles != null) {
            if (App.isFullyVisible(cycles)) {
                // The second argument tells the row whether the cool-down row is fully visible
                // too.
                cycles.showTooltip(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor,
                        coolDown != null && App.isFullyVisible(coolDown));
                shown = true;
            } else {
                // In landscape the cycles row may never be fully visible, so the flag is cleared;
                // in portrait it stays for a later try.
                if (ResourceUtils.isLandscape()) {
                    AppPreferences.setTooltipCycles(null, false);
                }
            }
        }

        // The work row's tooltips are offered only for a new setup, not for a selected saved
        // workout.
        if (!shown && !AppPreferences.hasId() && (AppPreferences.isTooltipDescription() ||
                AppPreferences.isTooltipRepsMode() || AppPreferences.isTooltipRepsBpm())) {
            if (work != null && App.isFullyVisible(work)) {
                work.showTooltip(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor,
                        rest != null && App.isFullyVisible(rest));
            }
        }
    }

    /**
     * This only acts if showTooltips was scheduled. Each tooltip is dismissed only when its isShowing()
     * reports true. tooltipsRunnable is left set, so scheduleTooltips will not post again
     * afterwards.
     */
    private void cancelTooltips() {
        if (tooltipsRunnable != null) {
            // The pending job is removed before the open tooltips are closed, so none appears
            // after the cancel.
            AppUtils.removeCallbacks(tooltipsRunnable);

            if (addTooltip != null && addTooltip.isShowing()) {
                addTooltip.dismiss();
            }

            if (restoreTooltip != null && restoreTooltip.isShowing()) {
                restoreTooltip.dismiss();
            }

            if (showListTooltip != null && showListTooltip.isShowing()) {
                showListTooltip.dismiss();
            }

            if (workoutsListTooltip != null && workoutsListTooltip.isShowing()) {
                workoutsListTooltip.dismiss();
            }

            // The rows manage their own tooltips, so only a dismiss call is passed on.
            if (cycles != null) {
                cycles.dismissTooltips();
            }

            if (work != null) {
                work.dismissTooltips();
            }
        }
    }

    private void scheduleRecyclerTooltips() {
        // Same suppression as scheduleTooltips, for the onStart cycle after a startup dialog.
        if (dialogsChecked) {
            return;
        }

        boolean isNewWorkout = !AppPreferences.hasId();

        // The sets-count tooltip, like the description and reps ones, is offered only for a new
        // setup.
        if ((isNewWorkout && !AppPreferences.isSetsCountButtonPressed() && AppPreferences.isTooltipSetsCountSetupScreen()) ||
                (AppPreferences.isTooltipRestoreDefaultValues() && hasUnsavedChanges()) ||
                (!AppPreferences.isShowListOfIntervalsButtonPressed() && AppPreferences.isTooltipShowListOfIntervalsSetupScreen()) ||
                (!AppPreferences.isWorkoutsListButtonPressed() && AppPreferences.isTooltipWorkoutsList()) ||
                (isNewWorkout && AppPreferences.isTooltipDescription()) ||
                (isNewWorkout && AppPreferences.isTooltipRepsMode()) ||
                (isNewWorkout && AppPreferences.isTooltipRepsBpm())) {

            if (recyclerTooltipsRunnable == null) {
                recyclerTooltipsRunnable = () -> showRecyclerTooltips();
                // With the workouts-list tooltip pending the delay is tripled; with a delay of
                // 1000 ms the job runs after 3000 ms.
                AppUtils.postDelayed(recyclerTooltipsRunnable,
                        (!AppPreferences.isWorkoutsListButtonPressed() && AppPreferences.isTooltipWorkoutsList()) ?
                                tooltipDelay * 3 : tooltipDelay);
            }
        }
    }

    private void showRecyclerTooltips() {
        // Runs after a delay, so the activity or the list may already be gone.
        if (getActivity() == null || recyclerView == null || layoutManager == null || intervalsAdapter == null) {
            return;
        }

        boolean shown = false;

        if (AppPreferences.isTooltipRestoreDefaultValues() && hasUnsavedChanges()) {
            try {
                View restore = getActivity().findViewById(R.id.menu_restore);
                if (restore != null && App.isFullyVisible(restore)) {
                    restoreTooltip = new Tooltip.Builder(restore).setCancelable(true).setDismissOnClick(true)
                            .setBackgroundColor(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                            .setCornerRadius(R.dimen.default_tooltip_radius).setGravity(80)
                            .setText(R.string.action_restore)
                            .setTextSize(R.dimen.text_subhead_regular).setTextColor(-1).show();
                    shown = true;
                    AppPreferences.setTooltipRestoreDefaultValues(null, false);
                }
            } catch (Throwable e) {
                AppPreferences.setTooltipRestoreDefaultValues(null, false);
                Analytics.logException("1606", e);
            }
        }

        boolean isNewWorkout = !AppPreferences.hasId();

        if (!shown) {
            // The sets-count tooltip takes precedence over the show-list one; only one of the two
            // is tried per run.
            if (isNewWorkout && !AppPreferences.isSetsCountButtonPressed() &&
                    AppPreferences.isTooltipSetsCountSetupScreen()) {

                try {
                    View setsCount = getActivity().findViewById(R.id.menu_intervals_sets_count);

                    if (setsCount != null && App.isFullyVisible(setsCount)) {
                        setsCountTooltip = new Tooltip.Builder(setsCount).setCancelable(true).setDismissOnClick(true)
                                .setBackgroundColor(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                                .setCornerRadius(R.dimen.default_tooltip_radius).setGravity(80)
                                .setText(R.string.tooltip_sets_count)
                                .setTextSize(R.dimen.text_subhead_regular).setTextColor(-1).show();
                        // As in showTooltips, the flag is cleared only once the tooltip is
                        // actually shown.
                        AppPreferences.setTooltipSetsCountSetupScreen(null, false);
                    }
                } catch (Throwable e) {
                    AppPreferences.setTooltipSetsCountSetupScreen(null, false);
                    Analytics.logException("756", e);
                }

            } else if (!AppPreferences.isShowListOfIntervalsButtonPressed() &&
                    AppPreferences.isTooltipShowListOfIntervalsSetupScreen()) {

                try {
                    View showList = getActivity().findViewById(R.id.menu_show_list_of_intervals);

                    if (showList != null && App.isFullyVisible(showList)) {
                        showListTooltip = new Tooltip.Builder(showList).setCancelable(true).setDismissOnClick(true)
                                .setBackgroundColor(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                                .setCornerRadius(R.dimen.default_tooltip_radius).setGravity(80)
                                .setText(R.string.tooltip_show_list_of_intervals)
                                .setTextSize(R.dimen.text_subhead_regular).setTextColor(-1).show();
                        AppPreferences.setTooltipShowListOfIntervalsSetupScreen(null, false);
                    }
                } catch (Throwable e) {
                    AppPreferences.setTooltipShowListOfIntervalsSetupScreen(null, false);
                    Analytics.logException("1086", e);
                }
            }
        }

        // Checked independently of the earlier branches, as in showTooltips.
        if (!AppPreferences.isWorkoutsListButtonPressed() && AppPreferences.isTooltipWorkoutsList() &&
                getView() != null) {
            try {
                View workouts = getView().findViewById(R.id.workoutsList);
                if (workouts != null && App.isFullyVisible(workouts)) {
                    workoutsListTooltip = new Tooltip.Builder(workouts).setCancelable(true).setDismissOnClick(true)
                            .setBackgroundColor(ColorHelper.primaryDarkColor)
                            .setCornerRadius(R.dimen.default_tooltip_radius).setGravity(48)
                            .setText(AppPreferences.isWorkoutsListButtonMigration() ?
                                    R.string.tooltip_workouts_list_migration : R.string.tooltip_workouts_list)
                            .setTextSize(R.dimen.text_subhead_regular).setTextColor(-1).show();
                    shown = true;
                    AppPreferences.setTooltipWorkoutsList(null, false);
                }
            } catch (Throwable e) {
                AppPreferences.setTooltipWorkoutsList(null, false);
                Analytics.logException("1597", e);
            }
        }

        if (isNewWorkout && !shown && (AppPreferences.isTooltipDescription() ||
                AppPreferences.isTooltipRepsMode() || AppPreferences.isTooltipRepsBpm())) {

            try {
                // the second child when more than two are laid out, else the first one
                View child = layoutManager.getChildAt(layoutManager.getChildCount() > 2 ? 1 : 0);
                if (child != null && App.isFullyVisible(child)) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);
                    // Only an interval row has the description, reps button and title views these
                    // tooltips anchor to.
                    if (viewHolder instanceof SetupIntervalsAdapter.ViewHolder) {
                        SetupInterval interval = (SetupInterval) ((SetupIntervalsAdapter.ViewHolder) viewHolder).itemView;
                        if (interval.description == null || interval.repsModeButton == null || interval.titleMenu == null) {
                            return;
                        }

                        // Only one of the three row tooltips is shown per run, in the order
                        // description, reps mode, tempo.
                        if (AppPreferences.isTooltipDescription()) {
                            descriptionTooltip = new Tooltip.Builder(interval.description).setCancelable(true).setDismissOnClick(true)
                                    .setBackgroundColor(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                                    .setCornerRadius(R.dimen.default_tooltip_radius).setGravity(80)
                                    .setText(R.string.tooltip_description)
                                    .setTextSize(R.dimen.text_subhead_regular).setTextColor(-1).show();
                            AppPreferences.setTooltipDescription(null, false);
                        } else if (AppPreferences.isTooltipRepsMode()) {
                            // A row already in reps mode makes the reps-mode tooltip pointless, so
                            // its flag is cleared without showing it.
                            if (!interval.isRepsMode()) {
                                repsModeTooltip = new Tooltip.Builder(interval.repsModeButton).setCancelable(true).setDismissOnClick(true)
                                        .setBackgroundColor(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                                        .setCornerRadius(R.dimen.default_tooltip_radius).setGravity(80)
                                        .setText(R.string.tooltip_reps_mode_1_interval)
                                        .setTextSize(R.dimen.text_subhead_regular).setTextColor(-1).show();
                                AppPreferences.setTooltipRepsMode(null, false);
                            } else {
                                AppPreferences.setTooltipRepsMode(null, false);
                            }
                        } else {
                            // The tempo tooltip needs a reps-mode row with a tempo set; otherwise
                            // its flag stays for a later run.
                            if (interval.isRepsMode() && interval.getBpm() > 0 && AppPreferences.isTooltipRepsBpm()) {
                                repsBpmTooltip = new Tooltip.Builder(interval.titleMenu).setCancelable(true).setDismissOnClick(true)
                                        .setBackgroundColor(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                                        .setCornerRadius(R.dimen.default_tooltip_radius).setGravity(80)
                                        .setText(R.string.tooltip_reps_mode_bpm)
                                        .setTextSize(R.dimen.text_subhead_regular).setTextColor(-1).show();
                                AppPreferences.setTooltipRepsBpm(null, false);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // A failure clears all three row tooltip flags at once.
                AppPreferences.setTooltipDescription(null, false);
                AppPreferences.setTooltipRepsMode(null, false);
                AppPreferences.setTooltipRepsBpm(null, false);
                Analytics.logException("916", e);
            }
        }
    }

    private void cancelRecyclerTooltips() {
        // Acts only if the job was posted, and leaves the field set so the job is not posted
        // again.
        if (recyclerTooltipsRunnable != null) {
            AppUtils.removeCallbacks(recyclerTooltipsRunnable);

            if (setsCountTooltip != null && setsCountTooltip.isShowing()) {
                setsCountTooltip.dismiss();
            }

            if (restoreTooltip != null && restoreTooltip.isShowing()) {
                restoreTooltip.dismiss();
            }

            if (showListTooltip != null && showListTooltip.isShowing()) {
                showListTooltip.dismiss();
            }

            if (workoutsListTooltip != null && workoutsListTooltip.isShowing()) {
                workoutsListTooltip.dismiss();
            }

            if (repsModeTooltip != null && repsModeTooltip.isShowing()) {
                repsModeTooltip.dismiss();
            }

            if (repsBpmTooltip != null && repsBpmTooltip.isShowing()) {
                repsBpmTooltip.dismiss();
            }

            if (descriptionTooltip != null && descriptionTooltip.isShowing()) {
                descriptionTooltip.dismiss();
            }
        }
    }

    // Returns true only once while a pending action exists and a tooltip is showing; the next call resets it.
    private boolean areTooltipsVisible() {
        boolean visible = false;

        if (!tooltipsVisible && (tooltipsRunnable != null || recyclerTooltipsRunnable != null)) {
            // Intervals mode has its own tooltip set, so only that set is checked.
            if (AppPreferences.hasIntervals()) {
                visible = ((setsCountTooltip != null && setsCountTooltip.isShowing())
                        || (restoreTooltip != null && restoreTooltip.isShowing())
                        || (showListTooltip != null && showListTooltip.isShowing())
                        || (workoutsListTooltip != null && workoutsListTooltip.isShowing())
                        || (repsModeTooltip != null && repsModeTooltip.isShowing())
                        || (repsBpmTooltip != null && repsBpmTooltip.isShowing())
                        || (descriptionTooltip != null && descriptionTooltip.isShowing()));
            } else {
                visible = ((addTooltip != null && addTooltip.isShowing())
                        || (restoreTooltip != null && restoreTooltip.isShowing())
                        || (showListTooltip != null && showListTooltip.isShowing())
                        || (workoutsListTooltip != null && workoutsListTooltip.isShowing())
                        || (cycles != null && cycles.isTooltipShowing())
                        || (work != null && work.isTooltipShowing()));
            }
        }

        // Storing the result is what makes the answer alternate: a true result blocks the next
        // call through the !tooltipsVisible check, and that call's false result clears the flag
        // again.
        tooltipsVisible = visible;
        return visible;
    }

    private void restoreStartupDialogs(Bundle savedInstanceState) {
        // A pending recreate skips these dialogs; onCreateView clears the flag afterwards.
        if (needsRecreate) {
            return;
        }

        // Background restriction is checked first; the notification dialog is tried only if that
        // dialog was not shown.
        boolean isSkipRestoreDialogs = showBackgroundRestrictedDialog(savedInstanceState);
        if (!isSkipRestoreDialogs) {
            isSkipRestoreDialogs = showNotificationDialogIfNeeded(savedInstanceState);
        }

        if (isSkipRestoreDialogs) {
            // A shown dialog suppresses the startup dialogs and tooltips of the next onStart, so
            // the user sees one dialog at a time.
            markNeedsReload();
        }
    }

    private void showStartupDialogs() {
        if (dialogsChecked) {
            return;
        }

        // Each check returns true once it shows a dialog, so at most one appears per onStart, in
        // this priority order; the update check runs only if none did.
        boolean dialogShown = showWhatsNewDialog();
        if (!dialogShown) {
            dialogShown = showTaskRemovedDialog();
            if (!dialogShown) {
                dialogShown = showTtsErrorDialog();
                if (!dialogShown) {
                    dialogShown = showWearLimitDialog();
                    if (!dialogShown) {
                        dialogShown = showBackgroundRestrictionsDialog();
                        if (!dialogShown) {
                            dialogShown = showSkipLastRestOptionDialog();
                            if (!dialogShown) {
                                dialogShown = showMinutesOptionDialog();
                                if (!dialogShown) {
                                    dialogShown = showCustomizeIntervalsInfoDialog();
                                    if (!dialogShown) {
                                        dialogShown = showSoundSettingsDialog();
                                        if (!dialogShown) {
                                            dialogShown = showPremiumDialog();
                                            if (!dialogShown) {
                                                checkForAppUpdate();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean showWhatsNewDialog() {
        try {
            // A stored -1 means the version has never been recorded. The first run stores it
            // without showing anything.
            int latestVersionCode = AppPreferences.getLastVersionCode();

            if (latestVersionCode == -1) {
                AppPreferences.saveLastVersionCode();
            } else {
                int versionCode = AppUtils.getVersionCode();

                // With a stored 50 and a current 51, the new code is saved, and the dialog appears
                // only if the what's-new text names the current version.
                if (versionCode > latestVersionCode) {
                    AppPreferences.saveLastVersionCode();

                    // We show dialog only if whats_new_text contains the current versionName
                    if (ResourceUtils.getString(R.string.whats_new_text)
                            .contains(AppUtils.getVersionName())) {
                        WhatsNewDialog.newInstance().show(getChildFragmentManager(), null);
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            Analytics.logException("162", e);
        }

        return false;
    }

    private boolean showTaskRemovedDialog() {
        // The flag is cleared before showing, so the dialog appears once per flag set.
        if (AppPreferences.getNeedToShowTaskRemovedDialog()) {
            try {
                //noinspection ConstantConditions
                Analytics.logViewItem("c_task_removed_dialog_shown", ResourceUtils.getString(
                        R.string.event_workout_running,
                        (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing())));
                AppPreferences.setNeedToShowTaskRemovedDialog(false);
                TaskRemovedDialog.newInstance().show(getChildFragmentManager(), null);
                return true;
            } catch (Throwable e) {
                Analytics.logException("1024", e);
            }
        }

        return false;
    }

    private boolean showTtsErrorDialog() {
        if (AppPreferences.getNeedToShowTtsErrorDialog()) {
            Tabata ttsErrorTabata = AppPreferences.hasId() ? TabataStorage.getById(AppPreferences.getId()) : null;

            // Shown if voice is on globally or for the selected workout.
            if (AppPreferences.isVoice() || AppPreferences.isVoice(ttsErrorTabata)) {
                try {
                    Locale locale = App.getTtsLocale();
                    String language = locale.getDisplayLanguage(locale);
                    Analytics.logItemView("c_tts_error_dialog_shown");
                    AppPreferences.setNeedToShowTtsErrorDialog(null, false);
                    // An empty language name is passed as an empty string rather than null.
                    TtsErrorDialog.newInstance(AppUtils.isEmpty(language) ? "" : language)
                            .show(getChildFragmentManager(), null);
                    return true;
                } catch (Throwable e) {
                    Analytics.logException("838", e);
                }
            }
        }

        return false;
    }

    private boolean showWearLimitDialog() {
        // Requires the stored flag and a used-up trial count of 0 or less.
        if (AppPreferences.getNeedToShowAndroidWearLimitReachedDialog()
                && AppPreferences.getAndroidWearTrialWorkouts() <= 0) {
            Tabata limitReachedTabata = AppPreferences.hasId()
                    ? TabataStorage.getById(AppPreferences.getId()) : null;

            if ((AppPreferences.isAndroidWearEnabled() || AppPreferences.isAndroidWearEnabledFor(limitReachedTabata))
                    && !PurchaseManager.hasPremium()) {
                try {
                    Analytics.logItemView("c_android_wear_limit_reached_dialog_shown");
                    AppPreferences.setNeedToShowAndroidWearLimitReachedDialog(false);
                    // Wear support is switched off globally along with showing the dialog.
                    AppPreferences.setAndroidWearEnabled(false);
                    AndroidWearLimitDialog.newInstance().show(getChildFragmentManager(), null);
                    return true;
                } catch (Throwable e) {
                    Analytics.logException("824", e);
                }
            }
        }

        return false;
    }

    private boolean showBackgroundRestrictionsDialog() {
        if (AppPreferences.isWorkoutLastedLonger()
                && !AppPreferences.isBackgroundRestrictionsDialogShown()) {
            // On a device that is not restricted the flag is set without a dialog, so the check
            // never runs again.
            if (SettingsFragment.isBackgroundRestrictedDevice(false)) {
                try {
                    Analytics.logViewItem("c_background_restrictions_dialog_shown",
                            !AppUtils.isEmpty(Build.MANUFACTURER)
                                    ? Build.MANUFACTURER.toLowerCase() : null);
                    AppPreferences.setBackgroundRestrictionsDialogShown(true);
                    BackgroundRestrictionsSendDialog.newInstance().show(getChildFragmentManager(), null);
                    return true;
                } catch (Throwable e) {
                    Analytics.logException("1466", e);
                }
            } else {
                AppPreferences.setBackgroundRestrictionsDialogShown(true);
            }
        }

        return false;
    }

    private boolean showSkipLastRestOptionDialog() {
        // Offered once, and only when skipping the last rest is still off globally.
        if (AppPreferences.getNeedToShowSkipLastRestOptionDialog()
                && !AppPreferences.getSkipLastRestOptionDialogShown()
                && !skipLastSetRest) {
            try {
                // Both flags change before the dialog shows, so a crash while showing does not
                // bring it back on every start.
                AppPreferences.setSkipLastRestOptionDialogShown(null, true);
                AppPreferences.setNeedToShowSkipLastRestOptionDialog(null, false);
                SkipLastRestOptionDialog.newInstance().show(getChildFragmentManager(), null);
                return true;
            } catch (Throwable e) {
                Analytics.logException("917", e);
            }
        }

        return false;
    }

    private boolean showMinutesOptionDialog() {
        // Offered only while the global minutes option is off.
        if (AppPreferences.getNeedToShowEnableMinutesOptionDialog()
                && !AppPreferences.getEnableMinutesOptionDialogShown()
                && !globalInMinutes) {
            try {
                AppPreferences.setEnableMinutesOptionDialogShown(null, true);
                AppPreferences.setNeedToShowEnableMinutesOptionDialog(null, false);
                MinutesOptionDialog.newInstance().show(getChildFragmentManager(), null);
                return true;
            } catch (Throwable e) {
                Analytics.logException("918", e);
            }
        }

        return false;
    }

    private boolean showCustomizeIntervalsInfoDialog() {
        // Offered only to users who do not already use the intervals UI by default.
        if (AppPreferences.getNeedToShowCustomizeIntervalsDialog()
                && !AppPreferences.getCustomizeIntervalsDialogShown()
                && !AppPreferences.isUseIntervalsUiByDefault()) {
            try {
                AppPreferences.setCustomizeIntervalsDialogShown(null, true);
                AppPreferences.setNeedToShowCustomizeIntervalsDialog(null, false);
                CustomizeIntervalsInfoDialog.newInstance().show(getChildFragmentManager(), null);
                return true;
            } catch (Throwable e) {
                Analytics.logException("1118", e);
            }
        }

        return false;
    }

    private boolean showSoundSettingsDialog() {
        // Needs more than five started workouts, so the sixth start is the first that qualifies,
        // and needs sound or voice to be on.
        if (AppPreferences.getNeedToShowSoundSettingsDialog()
                && !AppPreferences.getSoundSettingsDialogShown()
                && AppPreferences.getStartedTabatasCountInternal() > 5
                && (AppPreferences.getSound() || AppPreferences.isVoice())) {
            try {
                AppPreferences.setSoundSettingsDialogShown(null, true);
                AppPreferences.setNeedToShowSoundSettingsDialog(null, false);
                SoundSettingsDialog.newInstance().show(getChildFragmentManager(), null);
                return true;
            } catch (Throwable e) {
                Analytics.logException("1187", e);
            }
        }

        return false;
    }

    private boolean showPremiumDialog() {
        if (PromoPolicy.shouldShowPromo()) {
            try {
                //noinspection ConstantConditions
                Analytics.logViewItem("c_get_premium_dialog_shown", ResourceUtils.getString(
                        R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));
                // The promo state is reset before the dialog shows, so the policy decides afresh
                // when it may show next.
                PromoPolicy.resetPromoState();
                GetPremiumDialog.newInstance().show(getChildFragmentManager(), null);
                return true;
            } catch (Throwable e) {
                Analytics.logException("1441", e);
            }
        }

        return false;
    }

    private void checkForAppUpdate() {
        // The next allowed time is moved two weeks ahead before the request, so a failed or slow
        // request does not cause a retry on every start.
        if (System.currentTimeMillis() > AppPreferences.getUpdateAppDialogNextShowTimestamp()
                && AppUtils.isPlayStoreAvailable()) {
            AppPreferences.setUpdateAppDialogNextShowTimestamp(System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS * 2);

            try {
                // Any listener from an earlier attempt is unregistered before a new manager is
                // created.
                releaseInstallUpdate();
                appUpdateManager = AppUpdateManagerFactory.create(requireContext());

                if (appUpdateManager != null) {
                    Task<AppUpdateInfo> task = appUpdateManager.getAppUpdateInfo();

                    if (task != null) {
                        task.addOnSuccessListener((OnSuccessListener<AppUpdateInfo>)
                                result -> onAppUpdateInfo(result));
                    }
                }
            } catch (Throwable e) {
                Analytics.logException("1371", e);
            }
        } else if (updateFlowStarted) {
            try {
                releaseInstallUpdate();
                appUpdateManager = AppUpdateManagerFactory.create(requireContext());

                if (appUpdateManager != null) {
                    installStateListener = state -> onInstallStatusUpdate(state);
                    appUpdateManager.registerListener(installStateListener);
                }
            } catch (Throwable e) {
                Analytics.logException("1407", e);
            }
        }
    }

    private void onAppUpdateInfo(AppUpdateInfo appUpdateInfo) {
        try {
            // Only a strictly newer available version code is acted on. Depending on the install
            // and availability statuses, either the restart snackbar is shown or the update flow
            // starts.
            if ((appUpdateInfo != null)
                    && (appUpdateInfo.availableVersionCode() > AppUtils.getVersionCode())) {
                if (appUpdateInfo.installStatus() == 11) {
                    showUpdateSnackbar();
                } else if ((appUpdateInfo.updateAvailability() == 2)
                        && appUpdateInfo.isUpdateTypeAllowed(0)) {
                    startUpdateFlow(appUpdateInfo);
                }
            }
        } catch (Throwable e) {
            Analytics.logException("1401", e);
        }
    }

    private void onInstallStatusUpdate(InstallState state) {
        if (state != null) {
            try {
                int installStatus = state.installStatus();

                // Status 11 shows the snackbar; statuses 4, 5 and 6 release the listener, and any
                // other status leaves it registered.
                if (installStatus == 11) {
                    showUpdateSnackbar();
                } else if ((installStatus == 6)
                        || (installStatus == 5)
                        || (installStatus == 4)) {
                    releaseInstallUpdate();
                }
            } catch (Throwable e) {
                Analytics.logException("1373", e);
            }
        }
    }

    private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {
        if (appUpdateManager == null) {
            logUnexpected("25");
            return;
        }

        boolean result = false;

        try {
            // A detached fragment cannot start the flow, so the next allowed time is set to now
            // and the next check tries again.
            if (!isAdded()) {
                AppPreferences.setUpdateAppDialogNextShowTimestamp(System.currentTimeMillis());
                return;
            }

            // The listener is registered before the flow starts, so status changes during the flow
            // are not missed.
            installStateListener = state -> onInstallStatusChanged(state);
            appUpdateManager.registerListener(installStateListener);

            // Request code 41 comes back in onActivityResult, which logs the result and throttles
            // on anything but RESULT_OK.
            result = appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 0,
                    this::startIntentSenderForResult,
                    41   // request code
            );

            if (result) {
                updateFlowStarted = true;
                Analytics.logViewItem("c_update_app_dialog_shown", AppUtils.getVersionName());
            } else {
                // A flow that did not start leaves nothing to listen for.
                releaseInstallUpdate();
            }
        } catch (Throwable e) {
            Analytics.logException("1374", e);

            // After an exception the listener is released only if the flow had not started.
            if (!result) {
                releaseInstallUpdate();
            }
        }
    }

    private void onInstallStatusChanged(InstallState state) {
        if (state != null) {
            try {
                int installStatus = state.installStatus();

                if (installStatus == 11) {
                    showUpdateSnackbar();
                } else if ((installStatus == 6)
                        || (installStatus == 5)
                        || (installStatus == 4)) {
                    releaseInstallUpdate();
                }
            } catch (Throwable e) {
                Analytics.logException("1373", e);
            }
        }
    }

    private void showUpdateSnackbar() {
        // Set to now before the checks, so even a snackbar that cannot show leaves the next check
        // free to run.
        AppPreferences.setUpdateAppDialogNextShowTimestamp(System.currentTimeMillis());

        if (appUpdateManager == null || !isAdded()) {
            return;
        }

        try {
            // Other snackbars, tooltips and animations are cleared, so this indefinite snackbar
            // stands alone.
            dismissUndoSnackbar();
            dismissMessageSnackbar();

            cancelTooltips();
            cancelRecyclerTooltips();
            cancelAnimations();

            snackbar = Snackbar.make(AppPreferences.hasIntervals() ? snackbarContainer
                            : snackbarContainerSimpleUI,
                    R.string.app_update_snackbar, Snackbar.LENGTH_INDEFINITE);

            snackbar.getView().setBackgroundColor(AppPreferences.hasColorId()
                    ? ColorHelper.getBgColor(AppPreferences.getColorId()) : ColorHelper.primaryColor);

            snackbar.setAction(R.string.app_update_snackbar_button,
                    view -> onUpdateSnackbarAction(view))
                    .setActionTextColor(Color.WHITE)
                    .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);

                            // Dismissal with event 0 allows the snackbar again in ten minutes;
                            // other dismissals keep the now timestamp set above.
                            if (event == 0) {
                                AppPreferences.setUpdateAppDialogNextShowTimestamp(System.currentTimeMillis()
                                        + DateUtils.MINUTE_IN_MILLIS * 10);
                            }
                        }
                    })
                    .show();

            // Reset each time the snackbar shows, so its action works once per showing.
            updateCompleted = false;
            Analytics.logViewItem("c_update_app_snackbar_shown", AppUtils.getVersionName());
        } catch (Throwable e) {
            Analytics.logException("1376", e);
        }
    }

    private void onUpdateSnackbarAction(View view) {
        try {
            // Tapping the action moves the next allowed check two weeks ahead.
            AppPreferences.setUpdateAppDialogNextShowTimestamp(System.currentTimeMillis()
                    + DateUtils.WEEK_IN_MILLIS * 2);

            // A second tap on the same snackbar is logged and ignored.
            if (updateCompleted) {
                logFastUndoClick("2");
                return;
            }

            appUpdateManager.completeUpdate();
            updateCompleted = true;
            Analytics.logViewItem("c_update_app_snackbar_positive_button", AppUtils.getVersionName());
        } catch (Throwable e) {
            Analytics.logException("1375", e);
        }
    }

    private boolean showBackgroundRestrictedDialog(Bundle savedInstanceState) {
        // Only on a fresh creation, on Android 9 or later where
        // ActivityManager.isBackgroundRestricted exists, and only when the user has not opted out.
        if ((savedInstanceState == null)
                && AppUtils.isPieOrHigher()
                && !AppPreferences.getNeverShowBackgroundRestrictedDialog()) {
            try {
                ActivityManager activityManager = (ActivityManager) requireActivity()
                        .getSystemService(Context.ACTIVITY_SERVICE);

                if ((activityManager != null)
                        && activityManager.isBackgroundRestricted()) {
                    Analytics.logItemView("c_background_restricted_dialog_shown");
                    BackgroundRestrictedDialog.newInstance().show(getChildFragmentManager(), null);
                    return true;
                }
            } catch (Throwable e) {
                Analytics.logException("1697", e);
            }
        }

        return false;
    }

    private boolean showNotificationDialogIfNeeded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return false;
        }

        try {
            // Notifications turned off entirely take priority over per-channel checks.
            if (!NotificationManagerCompat.from(AppUtils.getContext()).areNotificationsEnabled()) {
                if (!AppPreferences.getNeverShowEnableNotificationsDialog()) {
                    Analytics.logItemView("c_enable_notifications_dialog_shown");
                    NotificationsDialog.newInstance().show(getChildFragmentManager(), null);
                    return true;
                }
            } else {
                // Channels exist only from Android 8, so the channel checks run only there.
                if (AppUtils.isAtLeastOreo() && getContext() != null) {
                    final NotificationManager notificationManager2 = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager2 != null) {
                        final NotificationChannel channelBackground = notificationManager2.getNotificationChannel("channel_background");
                        final NotificationChannel channelGoogleFit = notificationManager2.getNotificationChannel("channel_google_fit_error");

                        // A channel whose importance is 0 triggers its dialog unless the user
                        // opted out. The background channel is checked before the Google Fit error
                        // channel.
                        if (!AppPreferences.getNeverShowEnableChannelBackgroundDialog() && channelBackground != null
                                && channelBackground.getImportance() == 0) {
                            Analytics.logItemView("c_enable_channel_background_dialog_shown");
                            ChannelNotificationsDialog.newInstance("channel_background").show(getChildFragmentManager(), null);
                            return true;
                        }

                        if (!AppPreferences.getNeverShowEnableChannelGoogleFitErrorDialog() && channelGoogleFit != null
                                && channelGoogleFit.getImportance() == 0) {
                            Analytics.logItemView("c_enable_channel_google_fit_dialog_shown");
                            ChannelNotificationsDialog.newInstance("channel_google_fit_error").show(getChildFragmentManager(), null);
                            return true;
                        }

                        if (!AppPreferences.getNeverShowEnableChannelAndroidWearDialog()) {
                            // The six wear channels are checked only when their group exists; any
                            // one of them at importance 0 shows a single dialog for the whole
                            // group.
                            if (Notifications.hasWearGroup(notificationManager2)) {
                                final NotificationChannel channelWear0 = notificationManager2.getNotificationChannel(Notifications.getWearChannelId(0));
                                final NotificationChannel channelWear3 = notificationManager2.getNotificationChannel(Notifications.getWearChannelId(3));
                                final NotificationChannel channelWear4 = notificationManager2.getNotificationChannel(Notifications.getWearChannelId(4));
                                final NotificationChannel channelWear1 = notificationManager2.getNotificationChannel(Notifications.getWearChannelId(1));
                                final NotificationChannel channelWear2 = notificationManager2.getNotificationChannel(Notifications.getWearChannelId(2));
                                final NotificationChannel channelWear5 = notificationManager2.getNotificationChannel(Notifications.getWearChannelId(5));

                                if (channelWear0 != null && channelWear0.getImportance() == 0
                                        || channelWear3 != null && channelWear3.getImportance() == 0
                                        || channelWear4 != null && channelWear4.getImportance() == 0
                                        || channelWear1 != null && channelWear1.getImportance() == 0
                                        || channelWear2 != null && channelWear2.getImportance() == 0
                                        || channelWear5 != null && channelWear5.getImportance() == 0) {
                                    Analytics.logItemView("c_enable_channel_android_wear_dialog_shown");
                                    ChannelNotificationsDialog.newInstance("channel_android_wear_group").show(getChildFragmentManager(), null);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Analytics.logException("628", e);
        }

        return false;
    }

	private void applyThemeColors() {
		// The animated counterpart of applyColors, used when a colour change should be visible.
		if (AppPreferences.hasColorId()) {
			animateColors(ColorHelper.getBgColor(AppPreferences.getColorId()), ColorHelper.getStatusBarColor(AppPreferences.getColorId()));
		} else {
			animateColors(ColorHelper.primaryColor, ColorHelper.primaryDarkColor);
		}
	}

	private void animateColors(int bgColor, int statusColor) {
		try {
			// Running colour animations are ended first, so each new animation starts from a
			// settled colour.
			cancelValueAnimators();

			// The toolbar may have been cleared in onDestroyView, so one rebuild is tried before
			// giving up.
			if (toolbar == null) {
				setupToolbar();
				logActionBarNull(false, "5");

				if (toolbar == null) {
					logActionBarNull(false, "6");
					return;
				}
			}

			final View viewWithBgColor;
			// The separate background view carries the colour when it exists; otherwise the
			// toolbar itself does.
			if (backgroundView != null) {
				viewWithBgColor = backgroundView;
			} else {
				viewWithBgColor = toolbar;
			}

			if (viewWithBgColor == null) {
				logUnexpected("3");
				return;
			}

			// With a separate background view, the toolbar's own background is removed so it does
			// not cover the animated colour.
			if (backgroundView != null && toolbar != null && toolbar.getBackground() != null) {
				toolbar.setBackground(null);
			}

			// The cast assumes a ColorDrawable background, which applyBackgroundColor sets; a null
			// background skips the animation.
			final ColorDrawable background = (ColorDrawable) viewWithBgColor.getBackground();

			// Animates only when the colour actually changes, from the current colour to bgColor
			// over animationDuration.
			if (background != null && background.getColor() != bgColor) {
				backgroundColorAnimator = ObjectAnimator.ofObject(viewWithBgColor, "backgroundColor", new ArgbEvaluator(), background.getColor(), bgColor);
				if (backgroundColorAnimator != null) {
					backgroundColorAnimator.setDuration(animationDuration);
					backgroundColorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
					backgroundColorAnimator.start();
				}
			}

			// The animation starts from the window's current status bar colour; the navigation bar
			// follows through updateStatusBarColor.
			final int currentStatusColor = requireActivity().getWindow().getStatusBarColor();
			if (currentStatusColor != statusColor) {
				statusBarColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentStatusColor, statusColor);
				if (statusBarColorAnimator != null) {
					statusBarColorAnimator.addUpdateListener(animation -> updateStatusBarColor(animation));
					statusBarColorAnimator.setDuration(animationDuration);
					statusBarColorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
					statusBarColorAnimator.start();
				}
			}

			// The menu button exists only in intervals mode. When its animation ends,
			// applyFabColors sets the final colours from preferences.
			if (AppPreferences.hasIntervals()) {
				final int currentMenuButtonColor = fabMenu.getMenuButtonColorNormal();

				if (currentMenuButtonColor != bgColor) {
					menuButtonColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentMenuButtonColor, bgColor);
					if (menuButtonColorAnimator != null) {
						menuButtonColorAnimator.addUpdateListener(animation -> updateMenuButtonColor(animation));
						menuButtonColorAnimator.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								applyFabColors();
							}
						});
						menuButtonColorAnimator.setDuration(animationDuration);
						menuButtonColorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
						menuButtonColorAnimator.start();
					}
				}
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("163", e, R.string.message_unknown_error);
		}
	}

    private void updateStatusBarColor(ValueAnimator animation) {
        // Each frame sets the status and navigation bars to the same interpolated colour.
        setStatusAndNavigationBarColor((int) animation.getAnimatedValue());
    }

	private void updateMenuButtonColor(ValueAnimator animation) {
		applyFabColor((int) animation.getAnimatedValue());
	}

	private void updateSummary(final boolean handleTitle) {
		// A missing action bar gets one rebuild attempt; if it is still missing the summary is
		// skipped.
		if (actionBar == null) {
			setupToolbar();
			logActionBarNull(false, "1");

			if (actionBar == null) {
				logActionBarNull(false, "2");
				return;
			}
		}

		final boolean hasIntervals = AppPreferences.hasIntervals();

		int repsForText;
		int totalTime = 0;
		int totalReps = 0;
		int numberOfIntervals = 0;
		int tabatasCount = 1;
		final boolean hasId = AppPreferences.hasId();

		if (hasIntervals) {
			// Without an adapter the title falls back to the plain setup title and no totals are
			// computed.
			if (intervalsAdapter == null) {
				logAdapterNull(false, "15");

				if (titleText != null) {
					titleText.setText(ResourceUtils.getString(R.string.title_setup));

					if (handleTitle) {
						actionBar.setTitle("");
					}
				} else {
					actionBar.setTitle(ResourceUtils.getString(R.string.title_setup));
				}

				return;
			}

			// Repeats the restore clamp in case the field was changed later.
			if (intervalsSetsCount < minSets) {
				logUnexpected("10");
				intervalsSetsCount = minSets;
			}

			try {
				// Time, reps and interval count come from the adapter for the current sets
				// settings. If one call throws, the totals keep whatever was set before the
				// failure and the set count shown falls back to 1.
				repsForText = intervalsAdapter.calculateIntervalsTime(intervalsSetsCount, doNotRepeatFirstAndLast, intervalsSkipLastRest);
				totalTime = repsForText;

				repsForText = intervalsAdapter.calculateIntervalsReps(intervalsSetsCount, doNotRepeatFirstAndLast, intervalsSkipLastRest);
				totalReps = repsForText;

				numberOfIntervals = intervalsAdapter.calculateIntervalsCount(intervalsSetsCount, doNotRepeatFirstAndLast, intervalsSkipLastRest);
				tabatasCount = intervalsSetsCount;
			} catch (Throwable e) {
				Analytics.logException("896", e);
				tabatasCount = 1;
			}

            // A saved sequence with more than one set adds its rest between workouts once per gap.
            // With a rest of 30 s and 4 sets that is 90 s and 3 more intervals; a reps-mode rest
            // adds reps instead of seconds.
            if (intervalsSetsCount > 1 && hasId) {
				final Tabata tabata = TabataStorage.getById(AppPreferences.getId());

				if (tabata != null && tabata.hasSequence() && tabata.intervalsSetsCount > 1
						&& (tabata.restBetweenWorkoutsTime > 0 || tabata.restBetweenWorkoutsRepsMode)) {
					if (tabata.restBetweenWorkoutsRepsMode) {
						totalReps = totalReps + tabata.restBetweenWorkoutsReps * (tabata.intervalsSetsCount - 1);
					} else {
						totalTime = totalTime + tabata.restBetweenWorkoutsTime * (tabata.intervalsSetsCount - 1);
					}

					numberOfIntervals = numberOfIntervals + tabata.intervalsSetsCount - 1;
				}
			}
		} else {
			final Tabata tabata;

			// Any missing row means the view is gone, so the title falls back and nothing is
			// computed.
			if (prepare == null || work == null || rest == null || cycles == null
					|| this.tabatasCount == null || restBetweenTabatas == null || coolDown == null) {
				Logger.logDebug("interval field is null");
				Analytics.logException("520", new Exception("interval field is null"));

				if (titleText != null) {
					titleText.setText(ResourceUtils.getString(R.string.title_setup));

					if (handleTitle) {
						actionBar.setTitle("");
					}
				} else {
					actionBar.setTitle(ResourceUtils.getString(R.string.title_setup));
				}

				return;
			}

			// A temporary Tabata built from the rows, with no title, descriptions, images or
			// settings, only for counting.
			tabata = new Tabata("",
					prepare.getValue(),
					work.getValue(),
					work.isRepsModeOn(),
					work.getRepsCount(),
					work.getBpm(),
					null, null,
					rest.getValue(),
					rest.isRepsModeOn(),
					rest.getRepsCount(),
					rest.getBpm(),
					null, null,
					cycles.getValue(),
					this.tabatasCount.getValue(),
					restBetweenTabatas.getValue(),
					coolDown.getValue(),
					0, null, null, null);

			// The per-workout copies of the three rest flags are used, so a selected workout's own
			// settings shape the totals.
			totalTime = TabataIntervals.calculateTotalTime(tabata, workoutSkipLastRestBeforeRestBetweenSets, workoutSkipLastSetRest, workoutLegacyRestBetweenSets);
			totalReps = TabataIntervals.calculateTotalReps(tabata, workoutSkipLastRestBeforeRestBetweenSets, workoutSkipLastSetRest, workoutLegacyRestBetweenSets);
			numberOfIntervals = TabataIntervals.countTabataIntervals(tabata, workoutSkipLastRestBeforeRestBetweenSets, workoutSkipLastSetRest, workoutLegacyRestBetweenSets);
			tabatasCount = tabata.tabatasCount;
		}

		// Cached for checkWorkoutTooLong, the empty-workout checks and the add limits.
		totalTimeSeconds = totalTime;
		intervalCount = numberOfIntervals;
		descriptionBuilder.setLength(0);

		// The summary includes the stored title only when one exists.
		TabataIntervals.appendSummary(descriptionBuilder, totalTime, timeBuilder, totalReps, numberOfIntervals,
				tabatasCount, AppPreferences.hasTitle() ? AppPreferences.getTitle() : null, true,
				"15");

		// With the info text view the summary goes there, and the action bar title is blank for a
		// saved workout or the setup title otherwise; without it the summary becomes the action
		// bar title.
		if (titleText != null) {
			titleText.setText(descriptionBuilder.toString());

			if (handleTitle) {
				actionBar.setTitle(hasId ? "" : ResourceUtils.getString(R.string.title_setup));
			}
		} else {
			actionBar.setTitle(descriptionBuilder.toString());
		}

		// Only one too-long toast per call, and each kind at most once per fragment instance. With
		// a limit of 3600 s and a total of 4000 s the time toast appears, and the interval toast
		// waits for a later call.
		if (!tooLongTimeShown && totalTimeSeconds > maxDurationSeconds) {
			ToastUtils.showToast(ResourceUtils.getString(R.string.dialog_message_workout_too_long_time,
					TimeFormatter.formatDuration(null, totalTimeSeconds)));
			tooLongTimeShown = true;
		} else if (!tooManyIntervalsShown && intervalCount > maxIntervalCount) {
			final String intervalsCount;

			try {
				intervalsCount = ResourceUtils.getQuantityString(R.plurals.intervals, numberOfIntervals, numberOfIntervals);
			} catch (Throwable e) {
				Analytics.logException("1238", e);
				ToastUtils.showToast(ResourceUtils.getString(R.string.dialog_message_workout_too_long_intervals,
						ResourceUtils.getString(R.string.intervals_fallback, numberOfIntervals)));
				tooManyIntervalsShown = true;
				return;
			}

			ToastUtils.showToast(ResourceUtils.getString(R.string.dialog_message_workout_too_long_intervals, intervalsCount));
			tooManyIntervalsShown = true;
		}
	}

	private void applyBackgroundColor(int bgColor) {
		// Same one-time rebuild attempt as updateSummary.
		if (actionBar == null) {
			setupToolbar();
			logActionBarNull(false, "3");

			if (actionBar == null) {
				logActionBarNull(false, "4");
				return;
			}
		}

		// The colour goes to the separate background view when it exists, with the toolbar
		// background removed; otherwise to the action bar.
		if (backgroundView != null) {
			backgroundView.setBackground(new ColorDrawable(bgColor));

			if (toolbar != null && toolbar.getBackground() != null) {
				toolbar.setBackground(null);
			}
		} else {
			actionBar.setBackgroundDrawable(new ColorDrawable(bgColor));
		}
	}

	private void setStatusAndNavigationBarColor(int statusColor) {
		// Both system bars always get the same colour.
		if (getActivity() != null && getActivity().getWindow() != null) {
			getActivity().getWindow().setStatusBarColor(statusColor);
			getActivity().getWindow().setNavigationBarColor(statusColor);
		}
	}

    @Override
    public void onStart() {
        super.onStart();

        // A due Google Fit sync connects the client, except in the onStart after a startup dialog.
        if (!dialogsChecked && FitSessionManager.isSyncDue()) {
            connectGoogleFit();
        }

        // Defaults are reloaded on every start because the settings screen may have changed them.
        loadSettings();

        // The import flag is cleared before applying, so an import is applied once even though
        // onCreateView and onResume check the same flag. Settings are loaded first so the import is
        // applied on top of them.
        if (AppPreferences.isImportUpdateSetupScreen()) {
            AppPreferences.setImportUpdateSetupScreen(false);
            applyImportedSetup();
        }

        // The following checks each compare a snapshot with the current preference and act only on
        // a change, so returning from elsewhere rebuilds only what changed.
        updateKeepScreenOn();
        updateShowWhenLocked();
        checkSequenceChange();

        Tabata tabata = null;
		final boolean hasId = AppPreferences.hasId();

		if (hasId) {
			tabata = TabataStorage.getById(AppPreferences.getId());

			// Set by onStartClick after the demo was renamed; the summary now shows the new title.
			if (demoWorkoutDeleted && tabata != null && TabataStorage.isDemo(tabata)) {
				updateSummary(false);
				demoWorkoutDeleted = false;
			}
		}

		// The rest flags are checked after the last-tabata option, with the selected workout
		// passed so its own settings apply.
		checkLastTabataChange();
		checkSkipLastSetRestChange(hasId, tabata);
		checkSkipLastRestBeforeRestBetweenSetsChange(hasId, tabata);
		checkLegacyRestBetweenSetsChange(hasId, tabata);
		// The minutes unit may differ per workout, so the selected one is passed.
		updateMinutesDisplay(hasId, tabata, true);

        updateListHint();
        // Sounds are reloaded on every start, regardless of what changed.
        SoundPlayer2.reloadSounds();
        updateVolumeControlStream();

        if (getActivity() != null) {
            // Orientation follows the current preference; the menu is rebuilt so its items match
            // the refreshed state.
            App.applyRequestedOrientation(getActivity());
            invalidateMenu("29");
        } else {
            logActivityNull(false, "3");
        }

        // Startup dialogs run last, then the one-cycle suppression set by markNeedsReload ends.
        showStartupDialogs();
        dialogsChecked = false;
    }

	@Override
	public void onResume() {
		super.onResume();

		// Counted as a screen view on every resume, including a return from a dialog activity.
		Analytics.logScreenView(getActivity(), "s_setup_timer");

		// Whichever of onCreateView, onStart and onResume sees the flag first consumes it.
		if (AppPreferences.isImportUpdateSetupScreen()) {
			AppPreferences.setImportUpdateSetupScreen(false);
			loadSettings();
			applyImportedSetup();
		}
	}

    private void loadSettings() {
        try {
            // Each default is clamped between its resource bounds by
            // SettingsFragment.getValidValue; with bounds 0 to 60 a stored 90 would come out
            // within that range.
            defaultPrepare = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_prepare), AppPreferences.getPrepare(), ResourceUtils.getInteger(R.integer.prepare_min_value), ResourceUtils.getInteger(R.integer.prepare_max_value));
            defaultWork = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_work), AppPreferences.getWork2(), ResourceUtils.getInteger(R.integer.work_min_value), ResourceUtils.getInteger(R.integer.work_max_value));
            // The reps-mode flags and descriptions are taken as stored, without clamping.
            defaultWorkRepsMode = AppPreferences.getWorkRepsMode();
            defaultWorkReps = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_work_reps_count), AppPreferences.getWorkRepsCount2(), ResourceUtils.getInteger(R.integer.work_reps_count_min_value), ResourceUtils.getInteger(R.integer.work_reps_count_max_value));
            defaultWorkBpm = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_work_reps_bpm), AppPreferences.getWorkRepsBpm2(), ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value));
            defaultWorkDescription = AppPreferences.getWorkDescription2();
            defaultRest = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_rest), AppPreferences.getRest2(), ResourceUtils.getInteger(R.integer.rest_min_value), ResourceUtils.getInteger(R.integer.rest_max_value));
            defaultRestRepsMode = AppPreferences.getRestRepsMode();
            defaultRestReps = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_rest_reps_count), AppPreferences.getRestRepsCount2(), ResourceUtils.getInteger(R.integer.rest_reps_count_min_value), ResourceUtils.getInteger(R.integer.rest_reps_count_max_value));
            defaultRestBpm = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_rest_reps_bpm), AppPreferences.getRestRepsBpm2(), ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value));
            defaultRestDescription = AppPreferences.getRestDescription2();
            defaultCycles = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_cycles), AppPreferences.getCycles2(), ResourceUtils.getInteger(R.integer.cycles_min_value), ResourceUtils.getInteger(R.integer.cycles_max_value));
            defaultTabatasCount = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_tabatas_count), AppPreferences.getTabatasCount2(), ResourceUtils.getInteger(R.integer.tabatas_count_min_value), ResourceUtils.getInteger(R.integer.tabatas_count_max_value));
            defaultRestBetweenTabatas = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_rest_between_tabatas), AppPreferences.getRestBetweenTabatas2(), ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value), ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value));
            defaultCoolDown = SettingsFragment.getValidValue(ResourceUtils.getString(R.string.key_cool_down), AppPreferences.getCoolDown2(), ResourceUtils.getInteger(R.integer.cool_down_min_value), ResourceUtils.getInteger(R.integer.cool_down_max_value));

            // The three rest flags are read fresh from AppPreferences here, not taken
            // from the cached fields.
            intervals = TabataIntervals.createIntervals(new Tabata("", defaultPrepare, defaultWork, defaultWorkRepsMode, defaultWorkReps, defaultWorkBpm, defaultWorkDescription, null, defaultRest, defaultRestRepsMode, defaultRestReps, defaultRestBpm, defaultRestDescription, null, defaultCycles, defaultTabatasCount, defaultRestBetweenTabatas, defaultCoolDown, 0, null, null, null),
                    AppPreferences.isSkipLastRestBeforeRestBetweenSets(), AppPreferences.isSkipLastSetRest(), AppPreferences.isLegacyRestBetweenSets(), false);
        } catch (Throwable t) {
            // After a failure some defaults may still be -1, which makes ensureSettingsLoaded try
            // again on its next call.
            Analytics.logException("164", t);
        }
    }

    private void ensureSettingsLoaded() {
        // Any -1 default or a missing or empty default list triggers a full reload.
        if (defaultPrepare == -1 || defaultWork == -1 || defaultWorkReps == -1 || defaultWorkBpm == -1 || defaultRest == -1 || defaultRestReps == -1
                || defaultRestBpm == -1 || defaultCycles == -1 || defaultTabatasCount == -1 || defaultRestBetweenTabatas == -1 || defaultCoolDown == -1 || intervals == null || intervals.isEmpty()) {
            loadSettings();
        }
    }

    private void saveSetup(boolean updateVisibility, boolean tryReloadIfError, String from) {
        // The default list must exist before it is written out below.
        ensureSettingsLoaded();

        if (intervals == null) {
            // The from tag gets ".1" or ".2" so the log shows which check failed.
            logIntervalNull(true, from + ".1");
        } else if (intervals.isEmpty()) {
            logIntervalsEmpty(tryReloadIfError, from + ".2");
        } else {
            SharedPreferences.Editor editor = AppPreferences.newEditor();
            // The default list is written with the default sets settings and no per-set maps,
            // replacing whatever list was stored.
            AppPreferences.setIntervals(editor, TabataStorage.intervalsToJson(intervals));
            AppPreferences.setIntervalsSetsCount(editor, defaultIntervalsSetsCount);
            AppPreferences.setDoNotRepeatFirstPrepareAndLastCoolDown(editor, doNotRepeatDefault);
            AppPreferences.setIntervalsSkipLastRest(editor, !skipLastSetRest);
            AppPreferences.setSetDescriptions(editor, null);
            AppPreferences.setSetImages(editor, null);
            if (editor != null) editor.apply();
            // restoreState then reads the new values from preferences, which also sets the per-set
            // map fields to null.
            savedState = null;
            restoreState(null, updateVisibility);
        }
    }

    /**
     * This runs only when the global or per-tabata minutes flag differs from the cached
     * one. When loadIntervals is false, workoutInMinutes follows the global setting.
     */
    private void updateMinutesDisplay(boolean loadIntervals, Tabata tabata, boolean updateIntervals) {
        // Runs only when the global or per-workout minutes setting has changed.
        if (globalInMinutes != AppPreferences.isMinutes() || workoutInMinutes != AppPreferences.isMinutes(tabata)) {
            globalInMinutes = AppPreferences.isMinutes();
            workoutInMinutes = loadIntervals ? AppPreferences.isMinutes(tabata) : globalInMinutes;
            try {
                // the listener is detached while the items are updated
                setValueListeners((SetupItem.ValueChangedListener) null);
                prepare.updateDisplay(false, workoutInMinutes);
                work.updateDisplay(false, workoutInMinutes);
                rest.updateDisplay(false, workoutInMinutes);
                cycles.updateDisplay(false, workoutInMinutes);
                tabatasCount.updateDisplay(false, workoutInMinutes);
                restBetweenTabatas.updateDisplay(false, workoutInMinutes);
                coolDown.updateDisplay(false, workoutInMinutes);
                boolean hasSequence = AppPreferences.hasIntervals();
                // prepare gets the extra redraw only in minutes mode and only when the interval
                // list is not refreshed below.
                if (workoutInMinutes && (!updateIntervals || !hasSequence)) {
                    prepare.updateDisplay(true, workoutInMinutes);
                }
                setValueListeners((SetupItem.ValueChangedListener) this);
                // In intervals mode the adapter takes the new unit and redraws every row.
                if (updateIntervals && hasSequence) {
                    if (intervalsAdapter != null) {
                        intervalsAdapter.setInMinutes(workoutInMinutes);
                        intervalsAdapter.notifyDataSetChanged();
                    } else {
                        // A missing adapter follows the usual escalation: rebuild first, then
                        // reset.
                        logAdapterNull(hasErrorShown, "2");
                        if (!hasErrorShown) {
                            hasErrorShown = true;
                            restoreState(savedState, true);
                            invalidateMenu("14");
                        } else if (!hasFatalErrorShown) {
                            hasFatalErrorShown = true;
                            resetToDefaults();
                        }
                    }
                }
            } catch (Throwable t) {
                Analytics.logException("1065", t);
            }
        }
    }

    private void updateKeepScreenOn() {
        // The window flag changes only when the preference differs from the snapshot.
        if (!keepScreenOnMode.equals(AppPreferences.getKeepScreenOn())) {
            keepScreenOnMode = AppPreferences.getKeepScreenOn();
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
        // Only a changed preference is applied. Android 8.1 and later use
        // Activity.setShowWhenLocked, older versions the window flags.
        if (!lockScreenMode.equals(AppPreferences.getDisableKeyguard())) {
            lockScreenMode = AppPreferences.getDisableKeyguard();
            if (getActivity() != null && getActivity().getWindow() != null) {
                // 4718592 is FLAG_SHOW_WHEN_LOCKED | FLAG_DISMISS_KEYGUARD
                if (AppPreferences.SHOW_WHEN_LOCKED.equals(lockScreenMode)) {
                    if (AppUtils.isOreoMr1OrLater()) {
                        getActivity().setShowWhenLocked(true);
                    } else {
                        getActivity().getWindow().addFlags(4718592);
                    }
                } else if (AppUtils.isOreoMr1OrLater()) {
                    getActivity().setShowWhenLocked(false);
                } else {
                    getActivity().getWindow().clearFlags(4718592);
                }
            } else {
                logActivityNull(false, "9");
            }
        }
    }

    private boolean checkSkipLastSetRestChange(boolean loadIntervals, Tabata tabata) {
        // Runs when the global flag or the selected workout's own flag differs from its cached
        // copy.
        if (skipLastSetRest != AppPreferences.isSkipLastSetRest() || workoutSkipLastSetRest != AppPreferences.isSkipLastSetRest(tabata)) {
            skipLastSetRest = AppPreferences.isSkipLastSetRest();
            // Without a workout to load, the per-workout copy simply follows the global value.
            workoutSkipLastSetRest = loadIntervals ? AppPreferences.isSkipLastSetRest(tabata) : skipLastSetRest;

            // Simple mode only needs new totals; intervals mode is rebuilt only for a saved
            // sequence.
            if (!AppPreferences.hasIntervals()) {
                updateSummary(false);
            } else if (loadIntervals && tabata != null && tabata.hasSequence()) {
                savedState = null;
                restoreState(null, true);
                // The return value tells onActivityResult that the intervals UI was already
                // rebuilt, so it can skip its own rebuild.
                return true;
            }
        }
        return false;
    }

    /**
     * Same rules as checkSkipLastSetRestChange, applied to skipLastRestBeforeRestBetweenSets.
     */
    private boolean checkSkipLastRestBeforeRestBetweenSetsChange(boolean loadIntervals, Tabata tabata) {
        if (skipLastRestBeforeRestBetweenSets != AppPreferences.isSkipLastRestBeforeRestBetweenSets() || workoutSkipLastRestBeforeRestBetweenSets != AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata)) {
            skipLastRestBeforeRestBetweenSets = AppPreferences.isSkipLastRestBeforeRestBetweenSets();
            workoutSkipLastRestBeforeRestBetweenSets = loadIntervals ? AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata) : skipLastRestBeforeRestBetweenSets;

            if (!AppPreferences.hasIntervals()) {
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
     * Same rules as checkSkipLastSetRestChange, applied to legacyRestBetweenSets.
     */
    private boolean checkLegacyRestBetweenSetsChange(boolean loadIntervals, Tabata tabata) {
        if (legacyRestBetweenSets != AppPreferences.isLegacyRestBetweenSets() || workoutLegacyRestBetweenSets != AppPreferences.isLegacyRestBetweenSetsFor(tabata)) {
            legacyRestBetweenSets = AppPreferences.isLegacyRestBetweenSets();
            workoutLegacyRestBetweenSets = loadIntervals ? AppPreferences.isLegacyRestBetweenSetsFor(tabata) : legacyRestBetweenSets;

            if (!AppPreferences.hasIntervals()) {
                updateSummary(false);
            } else if (loadIntervals && tabata != null && tabata.hasSequence()) {
                savedState = null;
                restoreState(null, true);
                return true;
            }
        }
        return false;
    }

    private void checkLastTabataChange() {
        // Only a change of the last-tabata option matters here.
        if (isLastTabataEnabled != AppPreferences.isLastTabataEnabled()) {
            isLastTabataEnabled = AppPreferences.isLastTabataEnabled();

            if (AppPreferences.hasIntervals()) {
                // A selected last workout that is a sequence needs its list rebuilt; anything else
                // only needs new totals.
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
        boolean value = AppPreferences.isUseIntervalsUiByDefault();
        // The applied mode records what this screen last switched to, so each change of the
        // default is acted on once.
        if (AppPreferences.getAppliedSequenceMode() != value) {
            AppPreferences.setAppliedSequenceMode(value);

            // With the last-tabata option in use the screen is left as it is.
            if (!AppPreferences.isLastTabataSelected()) { // bypass it if using the Last Tabata option
                SharedPreferences.Editor editor;
                // Switching to intervals by default writes the defaults to the rows and stores a
                // default interval list.
                if (value && !AppPreferences.hasIntervals()) {
                    applySettingsToViews();
                    saveSetup(true, false, "21");
                } else if (!value && AppPreferences.hasIntervals()) {
                    editor = AppPreferences.newEditor();
                    AppPreferences.resetIntervals(editor);
                    if (editor != null) editor.apply();
                    applySettingsToViews();
                    savedState = null;
                    restoreState(null, true);
                }
            }
        }
    }

    private void updateListHint() {
        if (hintsDisabled != AppPreferences.isDisableHints()) {
            // Only a changed preference is applied to the hint.
            hintsDisabled = AppPreferences.isDisableHints();

            if (listHint != null) {
                // With hints disabled the hint is hidden. Otherwise it is shown.
                listHint.setVisibility(hintsDisabled ? View.GONE : View.VISIBLE);
                // Re-evaluates the alpha, because a newly shown hint starts from whatever alpha it
                // had.
                updateHintVisibility();
            }
        }
    }

    private void updateVolumeControlStream() {
        // SoundPlayer2 is reinitialized when the sound stream preference changes. Without an
        // activity it is skipped, although the cached value has already been updated.
        if (!soundStream.equals(AppPreferences.getSoundStream())) {
            soundStream = AppPreferences.getSoundStream();
            if (getActivity() != null) SoundPlayer2.setVolumeControlStream(getActivity());
        }
    }

    @OnClick(R.id.workoutsList)
    void onWorkoutListClick() {
        long now = System.currentTimeMillis();
        // The timestamp moves on ignored clicks too, so with taps at 0, 400 and 800 ms only the
        // first one opens the list.
        if (lastClickTime > now - 500) {
            lastClickTime = now; // update value even if ignore click
            logFastDoubleClick("8");
            return;
        }
        lastClickTime = now;

        boolean hasSequence = AppPreferences.hasIntervals();
        // In intervals mode the menu is closed first, and the click is dropped while it is still
        // open.
        if (hasSequence) closeFabMenu(false);

        // With a sequence present, the click goes through only when fabMenu exists and
        // fabMenu.isOpened() is false. Without a sequence it always goes through.
        if (hasSequence && (fabMenu == null || fabMenu.isOpened())) {
            if (fabMenu != null && !fabMenu.isOpened()) {
                return;
            }
            logFabClickIgnored("4");
            return;
        }

        Analytics.logViewItem("c_workouts_list_button", ResourceUtils.getString(R.string.event_workouts, TabataStorage.getCount()));
        // Request code 42 brings the result to onActivityResult. The first opening also records
        // that the list was opened and clears its highlight.
        TabatasListActivity.startForSequenceRequest(this, 42, false, true);
        if (!AppPreferences.isWorkoutsListOpened()) {
            AppPreferences.putWorkoutsListOpened(null, true);
            AppPreferences.setWorkoutsListHighlighted(false);
        }
    }

    @OnClick(R.id.add)
    void onAddWorkoutClick() {
        long now = System.currentTimeMillis();
        // Same debounce as the workouts-list button, sharing lastClickTime with it.
        if (lastClickTime > now - 500) {
            lastClickTime = now; // update value even if ignore click
            logFastDoubleClick("11");
            return;
        }
        lastClickTime = now;

        boolean hasSequence = AppPreferences.hasIntervals();
        if (hasSequence) closeFabMenu(false);

        // A click while the menu is still open only closes the menu.
        if (hasSequence && (fabMenu == null || fabMenu.isOpened())) {
            if (fabMenu != null && !fabMenu.isOpened()) {
                return;
            }
            logFabClickIgnored("3");
            return;
        }

        Analytics.logEvent("c_add_workout_button");
        // buildTabataAndOpen receives whether a sequence existed at the moment of the click.
        buildTabataAndOpen(hasSequence);
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.start)
    void onStartClick() {
        // With no activity nothing is started and resetToDefaults runs instead. getActivity() is also what
        // TimerActivity.start receives below.
        if (getActivity() == null) {
            logActivityNull(true, "5");
            resetToDefaults();
            return;
        }

        // A second click within 500 ms of the previous one is ignored.
        long timeNow = System.currentTimeMillis();
        if (lastClickTime > timeNow - 500) {
            lastClickTime = timeNow;
            logFastDoubleClick("3");
            return;
        }
        lastClickTime = timeNow;

        boolean multipleIntervalsEnabled = AppPreferences.hasIntervals();
        // Limits are checked before the running-workout dialog, so an oversized workout is never
        // started even after the user finishes the current one.
        if (checkWorkoutTooLong(multipleIntervalsEnabled)) {
            return;
        }
        if (showFinishCurrentDialog()) {
            return;
        }

        try {
            // A stored id refers to a saved workout, which is looked up to get its own sound,
            // voice and interval settings.
            boolean loadSavedTabata = AppPreferences.hasId();
            Tabata savedTabata = null;
            if (loadSavedTabata) {
                savedTabata = TabataStorage.findById(AppPreferences.getId());
            }
            // A saved workout that is a sequence counts only in intervals mode.
            final boolean isSequence =
                    loadSavedTabata && multipleIntervalsEnabled && savedTabata != null && savedTabata.hasSequence();

            if (multipleIntervalsEnabled) {
                closeFabMenu(false);
                // Handling of a missing adapter escalates. The first time, the state is rebuilt
                // from savedState. The second time, hasErrorShown stays true, hasFatalErrorShown
                // is set and resetToDefaults runs, as it does every time after that. In every case this
                // click starts nothing.
                if (intervalsAdapter == null) {
                    logAdapterNull(true, "4");
                    if (!hasErrorShown) {
                        hasErrorShown = true;
                        restoreState(savedState, true);
                        invalidateMenu("15");
                    } else if (!hasFatalErrorShown) {
                        hasFatalErrorShown = true;
                        resetToDefaults();
                    } else {
                        resetToDefaults();
                    }
                    return;
                }
                try {
                    // The workout counts as empty when it has no intervals at all. It also counts
                    // as empty when totalTimeSeconds is 0, calculateIntervalsTime returns 0 and the
                    // adapter has no reps intervals.
                    boolean isEmptyWorkout = intervalsAdapter.getIntervals().isEmpty() ||
                            (totalTimeSeconds == 0 &&
                            intervalsAdapter.calculateIntervalsTime(intervalsSetsCount, doNotRepeatFirstAndLast, intervalsSkipLastRest) == 0 &&
                            !intervalsAdapter.hasRepsIntervals());
                    if (isEmptyWorkout) {
                        ToastUtils.showToast(R.string.error_empty_workout, true);
                        return;
                    }
                } catch (Throwable ex) {
                    Analytics.logException("897", ex);
                }
            }

            // Start is refused whenever fabMenu is null or fabMenu.isOpened() returns true. This
            // applies only in multiple-interval mode, after closeFabMenu(false) was called above.
            if (multipleIntervalsEnabled && (fabMenu == null || fabMenu.isOpened())) {
                if (fabMenu != null && !fabMenu.isOpened()) {
                    return;
                }
                logFabClickIgnored("1");
                return;
            }

            // Sounds and text-to-speech are prepared for the chosen workout before the intervals
            // are built.
            SoundPlayer2.updateSounds(savedTabata);
            TextToSpeechManager.getInstance().startOrReleaseIfNeeded(savedTabata);

            ArrayList<Interval> intervals;
            if (isSequence) {
                // Placeholder list; the empty check below skips sequences.
                intervals = new ArrayList<>();
            } else if (multipleIntervalsEnabled) {
                // A copy of the adapter's list is handed on, so the timer does not share objects
                // with the editable rows.
                intervals = TabataIntervals.copyIntervals(intervalsAdapter.getIntervals(), false);
                // For an unsaved setup, the current list and sets settings become the stored
                // setup; a saved workout is left untouched.
                if (!loadSavedTabata) {
                    final String intervalsSerialized = TabataStorage.intervalsToJson(intervals);
                    if (intervalsSerialized == null) {
                        logIntervalsNull(true, "2");
                        logUnexpected("2");
                        resetToDefaults();
                        return;
                    }

                    SharedPreferences.Editor editor = AppPreferences.newEditor();
                    AppPreferences.setIntervals(editor, intervalsSerialized);
                    AppPreferences.setIntervalsSetsCount(editor, intervalsSetsCount);
                    AppPreferences.setDoNotRepeatFirstPrepareAndLastCoolDown(editor, doNotRepeatFirstAndLast);
                    AppPreferences.setIntervalsSkipLastRest(editor, intervalsSkipLastRest);
                    // Per-set maps are stored only with more than one set; otherwise both the
                    // preference and the field are cleared.
                    if (descriptionsById != null && !descriptionsById.isEmpty() && intervalsSetsCount > 1) {
                        final String setDescriptionsSerialized = TabataStorage.idMapToJson(descriptionsById);
                        AppPreferences.setSetDescriptions(editor, setDescriptionsSerialized);
                    } else {
                        AppPreferences.setSetDescriptions(editor, null);
                        descriptionsById = null;
                    }
                    if (imagesById != null && !imagesById.isEmpty() && intervalsSetsCount > 1) {
                        final String setImagesSerialized = TabataStorage.idMapToJsonLegacy(imagesById);
                        AppPreferences.setSetImages(editor, setImagesSerialized);
                    } else {
                        AppPreferences.setSetImages(editor, null);
                        imagesById = null;
                    }
                    if (editor != null) {
                        editor.apply();
                    }
                }
            } else {
                // An unsaved simple setup is written to preferences row by row, then expanded into
                // intervals with the global rest flags.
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
                    // Same rule as in intervals mode, with the sets row as the count.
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
                    // A saved simple workout is copied field by field, with an empty title for a
                    // missing one, and expanded with its own rest flags.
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
                                AppPreferences.isSkipLastRestBeforeRestBetweenSets(savedTabata),
                                AppPreferences.isSkipLastSetRest(savedTabata),
                                AppPreferences.isLegacyRestBetweenSetsFor(savedTabata),
                                true);
                    } else {
                        // A stored id without a stored workout is logged, and the workout is built
                        // from the stored preferences instead.
                        logUnexpected("14");
                        String title = AppPreferences.getTitle();
                        if (!AppUtils.isEmpty(title)) {
                            tabataTitle = title;
                        }
                        int prepareValue = AppPreferences.getPrepare2();
                        int workValue = AppPreferences.getWork();
                        boolean isWorkRepsMode = AppPreferences.isWorkRepsMode();
                        int workRepsCount = AppPreferences.getWorkRepsCount();
                        int workBpm = AppPreferences.getWorkRepsBpm();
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

            // A sequence passes an empty list on purpose; any other empty result resets the
            // screen.
            if (!isSequence && intervals.isEmpty()) {
                logIntervalsEmpty(true, "1");
                resetToDefaults();
                return;
            }

            boolean isDemoWorkout = savedTabata != null && TabataStorage.isDemo(savedTabata);

            try {
                // The workout is saved before the counters, the Wear trial and the service start.
                // If saving throws, the method returns after resetToDefaults, and none of those later
                // steps run.
                WorkoutManager.saveWorkout(intervals,
                        intervalsSetsCount,
                        doNotRepeatFirstAndLast,
                        intervalsSkipLastRest,
                        false,
                        false,
                        false,
                        descriptionsById,
                        imagesById,
                        isDemoWorkout);
                // The first start of the demo renames it and marks it so that this happens only
                // once; demoWorkoutDeleted tells the next onStart to refresh the title.
                if (isDemoWorkout && !savedTabata.skipPrepareAndCoolDownBetweenWorkouts) {
                    savedTabata.title = ResourceUtils.getString(R.string.demo_workout_title_delete);
                    savedTabata.skipPrepareAndCoolDownBetweenWorkouts = true;
                    TabataStorage.updateById(savedTabata, savedTabata.id, true, false);
                    AppPreferences.setTitle(null, savedTabata.title);
                    demoWorkoutDeleted = true;
                }
            } catch (Throwable ex) {
                Analytics.logExceptionWithResId("165", ex, R.string.message_unknown_error);
                resetToDefaults();
                return;
            }

            // During the Wear trial each start uses one trial workout, counted three seconds
            // later.
            if (AppPreferences.isAndroidWearEnabledFor(savedTabata) &&
                    AppPreferences.getAndroidWearTrialWorkouts() > 0 &&
                    !PurchaseManager.hasPremium()) {
                AppUtils.postDelayed(AppPreferences::decrementAndroidWearTrialWorkouts, 3000L);
            }

            SharedPreferences.Editor editor = AppPreferences.newEditor();
            AppPreferences.setGoogleFitSessionIdentifier(editor, null);
            // Two separate counters are each raised by one; the internal one drives the sound
            // settings dialog and the promo analytics.
            int startedTabatasCount = AppPreferences.getStartedTabatasCount() + 1;
            AppPreferences.setStartedTabatasCount(editor, startedTabatasCount);
            startedTabatasCount = AppPreferences.getStartedTabatasCountInternal() + 1;
            AppPreferences.setStartedTabatasCountInternal(editor, startedTabatasCount);
            if (editor != null) {
                editor.apply();
            }

            // The volume is checked only if the workout will play sound, voice or music.
            if (AppPreferences.getSound(savedTabata) ||
                    AppPreferences.isVoice(savedTabata) ||
                    AppPreferences.getMusic(savedTabata)) {
                SoundPlayer2.checkVolume();
            }
            // The service is started before the timer screen opens.
            BackgroundService.startService();
            TimerActivity.start(getActivity());
            Analytics.logItemView("c_start_workout");
            if (isDemoWorkout) {
                Analytics.logItemView("c_start_demo_workout_button");
            } else {
                Analytics.logItemView("c_start_button");
                Analytics.logEventWithName("e_start_workout_type",
                        isSequence ? "Sequence" : multipleIntervalsEnabled ? "Custom intervals" : "Simple");
                // The duration is reported in rounded minutes: 1230 s gives 20.5, which rounds to
                // 21.
                Analytics.logEventWithName("e_start_workout_duration_minutes",
                        String.valueOf(Math.round(AppPreferences.getTimerStateTotalTime() / 60.0F)));
                ArrayList<Interval> intervals2 = WorkoutManager.getIntervals();
                if (intervals2 != null && !intervals2.isEmpty()) {
                    Analytics.logEventWithName("e_start_workout_number_of_intervals",
                            String.valueOf(intervals2.size() - 1));
                }
            }
            // Only saved workouts are reported as shortcut use.
            if (loadSavedTabata) {
                AppShortcuts.reportShortcutUsedLater(AppPreferences.getId());
            }
        } catch (Throwable ex) {
            Analytics.logExceptionWithResId("903", ex, R.string.message_unknown_error);
        }
    }

    private boolean checkWorkoutTooLong(final boolean multipleIntervalsEnabled) {
        try {
            // The checks run in order and the first hit shows its dialog: total time, then
            // interval count, then the image limit.
            if (totalTimeSeconds > maxDurationSeconds) {
                Analytics.logEventWithName("e_workout_too_long",
                        ResourceUtils.getString(R.string.event_workout_too_long, new Object[]{true}));
                Analytics.logEventWithName("e_workout_too_long_duration_minutes",
                        String.valueOf(Math.round(totalTimeSeconds / 60.0F)));
                WorkoutTooLongDialog.newInstance(true, totalTimeSeconds).show(getChildFragmentManager(), null);
                return true;
            }
            if (intervalCount > maxIntervalCount) {
                Analytics.logEventWithName("e_workout_too_long",
                        ResourceUtils.getString(R.string.event_workout_too_long, new Object[]{false}));
                Analytics.logEventWithName("e_workout_too_long_number_intervals", String.valueOf(intervalCount));
                WorkoutTooLongDialog.newInstance(false, intervalCount).show(getChildFragmentManager(), null);
                return true;
            }
            // The image limit needs all three conditions: more intervals than maxImages, at least
            // one image, and a text length above maxImageSize. The dialog then gets -1 as the
            // count.
            if (multipleIntervalsEnabled && intervalsAdapter != null && intervalsAdapter.getIntervals().size() > maxImages
                && TabataIntervals.hasImages(intervalsAdapter.getIntervals()) &&
                TabataIntervals.getTextLength(intervalsAdapter.getIntervals()) > maxImageSize) {

                Analytics.logEventWithName("e_workout_too_long_images",
                        String.valueOf(intervalsAdapter.getIntervals().size()));
                WorkoutTooLongDialog.newInstance(false, -1).show(getChildFragmentManager(), null);
                return true;
            }
        } catch (Throwable ex) {
            Analytics.logException("902", ex);
        }
        return false;
    }

    private boolean showFinishCurrentDialog() {
        // A workout counts as running only when state listeners exist and WorkoutManager is
        // processing.
        if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
            try {
                Analytics.logViewItem("c_finish_current_workout_dialog_shown", "3");
                FinishCurrentWorkoutDialog.newInstance().show(getChildFragmentManager(), null);
                return true;
            } catch (Throwable ex) {
                Analytics.logException("1014", ex);
                return false;
            }
        }
        return false;
    }

    private void showRestoreDefaultsDialog() {
        try {
            RestoreDefaultsDialog.newInstance().show(getChildFragmentManager(), null);
        } catch (Throwable ex) {
            Analytics.logExceptionWithResId("1223", ex, R.string.message_unknown_error);
        }
    }

    public void resetToDefaults() {
        try {
            dismissUndoSnackbar();

            // The sets settings go back to their defaults before anything is rebuilt from them.
            intervalsSetsCount = defaultIntervalsSetsCount;
            doNotRepeatFirstAndLast = doNotRepeatDefault;
            // The default for intervalsSkipLastRest is the inverse of skipLastSetRest. This matches
            // skipLastRestValue in buildTabataAndOpen and the comparison in hasUnsavedChanges.
            intervalsSkipLastRest = !skipLastSetRest;

            if (toolbar != null) {
                App.applyToolbarFont(toolbar);
            }

            // Clearing the id, title and colour turns the screen back into a new, unsaved setup.
            SharedPreferences.Editor editor = AppPreferences.newEditor();
            AppPreferences.clearId(editor);
            AppPreferences.clearTitle(editor);
            AppPreferences.resetColorId(editor);
            if (editor != null) editor.apply();

            // The target mode follows the intervals-by-default setting. saveSetup is told to show
            // errors and to skip the summary.
            if (AppPreferences.isUseIntervalsUiByDefault()) {
                applySettingsToViews();
                saveSetup(false, true, "22");
            } else {
                applySettingsToViews();

                // In simple-by-default mode an existing list is dropped and simple mode is rebuilt
                // from the defaults just written.
                if (AppPreferences.hasIntervals()) {
                    SharedPreferences.Editor editor2 = AppPreferences.newEditor();
                    AppPreferences.resetIntervals(editor2);
                    if (editor2 != null) editor2.apply();

                    savedState = null;
                    restoreState(null, false);
                }
            }

            // resetSettings recomputes the summary, animates the colours and re-syncs the rest and
            // minutes flags with the cleared workout.
            resetSettings();

            invalidateMenu("10");

            ToastUtils.show(R.string.message_defaults_restored);
        } catch (Throwable throwable) {
            Analytics.logExceptionWithResId(
                    "166", throwable, R.string.message_unknown_error);
        }
    }

    /**
     * Same steps as resetToDefaults, without the confirmation toast, and it drops the stored list
     * whether or not one exists.
     */
    private void resetToDefaultsSimple() {
        try {
            dismissUndoSnackbar();

            intervalsSetsCount = defaultIntervalsSetsCount;
            doNotRepeatFirstAndLast = doNotRepeatDefault;
            intervalsSkipLastRest = !skipLastSetRest;

            if (toolbar != null) {
                App.applyToolbarFont(toolbar);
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

    private void applySettingsToViews() {
        try {
            // The defaults must be loaded before they are copied into the rows.
            ensureSettingsLoaded();

            // Listeners are detached while the default values are written back
            setValueListeners((SetupItem.ValueChangedListener) null);

            // Every row value is written both to its view and to the matching preference through
            // one editor applied at the end.
            SharedPreferences.Editor editor = AppPreferences.newEditor();

            prepare.setValue(defaultPrepare);
            AppPreferences.setPrepare(editor, defaultPrepare);

            work.setValue(defaultWork);
            AppPreferences.setWork(editor, defaultWork);
            work.setRepsMode(
                    defaultWorkRepsMode, defaultWorkReps, defaultWorkBpm, globalInMinutes);
            AppPreferences.setWorkRepsMode(editor, defaultWorkRepsMode);
            AppPreferences.setWorkRepsCount(editor, defaultWorkReps);
            AppPreferences.setWorkRepsBpm(editor, defaultWorkBpm);
            work.setDescription(defaultWorkDescription);
            AppPreferences.setWorkDescription(editor, defaultWorkDescription);
            // The default setup has no images, so both are cleared.
            work.setImage(null);
            AppPreferences.setWorkImage(editor, null);

            rest.setValue(defaultRest);
            AppPreferences.setRest(editor, defaultRest);
            rest.setRepsMode(
                    defaultRestRepsMode,
                    defaultRestReps,
                    defaultRestBpm,
                    globalInMinutes);
            AppPreferences.setRestRepsMode(editor, defaultRestRepsMode);
            AppPreferences.setRestRepsCount(editor, defaultRestReps);
            AppPreferences.setRestRepsBpm(editor, defaultRestBpm);
            rest.setDescription(defaultRestDescription);
            AppPreferences.setRestDescription(editor, defaultRestDescription);
            rest.setImage(null);
            AppPreferences.setRestImage(editor, null);

            cycles.setValue(defaultCycles);
            AppPreferences.setCycles(editor, defaultCycles);

            tabatasCount.setValue(defaultTabatasCount);
            AppPreferences.setTabatasCount(editor, defaultTabatasCount);

            restBetweenTabatas.setValue(defaultRestBetweenTabatas);
            AppPreferences.setRestBetweenTabatas(editor, defaultRestBetweenTabatas);

            coolDown.setValue(defaultCoolDown);
            AppPreferences.setCoolDown(editor, defaultCoolDown);

            // Per-set maps have no default, so both the fields and preferences are cleared.
            descriptionsById = null;
            AppPreferences.setSetDescriptions(editor, null);
            imagesById = null;
            AppPreferences.setSetImages(editor, null);

            if (editor != null) editor.apply();

            // Displays are refreshed in the per-workout minutes unit before the listeners are
            // re-attached.
            prepare.updateDisplay(false, workoutInMinutes);
            work.updateDisplay(false, workoutInMinutes);
            rest.updateDisplay(false, workoutInMinutes);
            cycles.updateDisplay(false, workoutInMinutes);
            tabatasCount.updateDisplay(false, workoutInMinutes);
            restBetweenTabatas.updateDisplay(false, workoutInMinutes);
            coolDown.updateDisplay(false, workoutInMinutes);

            setValueListeners((SetupItem.ValueChangedListener) this);
        } catch (Throwable throwable) {
            Analytics.logException("1064", throwable);
        }
    }

    private void connectGoogleFit() {
        // The hosting activity must be a GoogleFitActivity; the cast in getTabataActivity throws
        // otherwise. The client is built once and then reused.
        if (getTabataActivity() != null) {
            if (getTabataActivity().getApiClient() == null) getTabataActivity().buildApiClient();

            // This fragment receives the sign-in callbacks, with retries and network error dialogs
            // allowed.
            getTabataActivity().setSignInFailureCallback((GoogleFitActivity.SignInFailureCallback) this);
            getTabataActivity().setSignInResultCallback((GoogleFitActivity.SignInResultCallback) this);
            getTabataActivity().setCanRetryConnection(true);
            getTabataActivity().setShowNetworkErrorDialog(true);
            getTabataActivity().connectClient();
        }
    }

    private GoogleFitActivity getTabataActivity() {
        return (GoogleFitActivity) getActivity();
    }

    @Override
    public void onSignInResult(boolean signedId) {
        // The boolean argument is ignored; what counts is whether the client is connected.
        if (getTabataActivity() != null
                && getTabataActivity().getApiClient() != null
                && getTabataActivity().getApiClient().isConnected()) {
            FitSessionManager.subscribe(getTabataActivity().getApiClient());
        }
    }

    @Override
    public void onSignInFailed() {
        // A failure still subscribes if the client turned out to be connected, and then records
        // that a visible sign-in is needed.
        onSignInResult(false);

        Analytics.logViewItem(
                "c_google_fit_need_ui_sign_in", "s_setup_timer");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_setup, menu);
    }

    private void invalidateMenu(String line) {
        // The tag gets ".1" so a missing activity is traceable to the caller.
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
            // intervalsSetsCount.
            MenuItem item1 = menu.findItem(R.id.menu_intervals_sets_count);
            if (item1 != null) {
                item1.setVisible(hasIntervals);
                if (hasIntervals) {
                    item1.setIcon(
                            ResourceUtils.getDrawable(
                                    App.getIntervalsCountIcon(intervalsSetsCount)));
                }
            }

            MenuItem item4 = menu.findItem(R.id.menu_restore);
            if (item4 != null) {
                // Restore is offered only when the setup differs from the defaults. The result is
                // also kept in restoreMenuVisible.
                restoreMenuVisible = hasUnsavedChanges();

                item4.setVisible(restoreMenuVisible);
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // Missing rows mean the view is gone, so there is nothing to compare.
        boolean hasChanges = prepare != null && work != null && rest != null && cycles != null
                && tabatasCount != null && restBetweenTabatas != null && coolDown != null;

        if (!hasChanges) return false;

        // A selected saved workout always counts as a change, so restore is offered.
        if (AppPreferences.hasId()) {
            return true;
        }

        final boolean isUseIntervalsUiByDefault = AppPreferences.isUseIntervalsUiByDefault();

        final boolean hasIntervals = AppPreferences.hasIntervals();

        // Being in the mode that is not the default also counts as a change.
        if ((isUseIntervalsUiByDefault && !hasIntervals)
                || (!isUseIntervalsUiByDefault && hasIntervals)) {
            return true;
        }

        ensureSettingsLoaded();

        if (hasIntervals) {
            // The set count differs from its default: changed.
            if (intervalsSetsCount != defaultIntervalsSetsCount) {
                return true;
            }

            // The two flags only matter with more than one set. intervalsSkipLastRest equal to
            // skipLastSetRest means it differs from its default, !skipLastSetRest.
            if (intervalsSetsCount > 1
                    && (doNotRepeatFirstAndLast != doNotRepeatDefault
                                || intervalsSkipLastRest == skipLastSetRest)) {
                return true;
            }

            // A missing or empty default list or a missing adapter cannot be compared, so restore
            // is offered.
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

            // Any difference between the default list and the current rows counts, using element
            // equality of the two lists.
            if (!intervals.equals(intervalsAdapter.getIntervals())) {
                return true;
            }
        } else {
            // Any image counts as a change, because the default setup has none; descriptions are
            // compared with null and empty treated alike.
            if (prepare.getValue() != defaultPrepare
                    || work.getValue() != defaultWork
                    || work.isRepsModeOn() != defaultWorkRepsMode
                    || work.getRepsCount() != defaultWorkReps
                    || work.getBpm() != defaultWorkBpm
                    || !equalsOrBothEmpty(work.getDescription(), defaultWorkDescription)
                    || !AppUtils.isEmpty(work.getImage())
                    || rest.getValue() != defaultRest
                    || rest.isRepsModeOn() != defaultRestRepsMode
                    || rest.getRepsCount() != defaultRestReps
                    || rest.getBpm() != defaultRestBpm
                    || !equalsOrBothEmpty(rest.getDescription(), defaultRestDescription)
                    || !AppUtils.isEmpty(rest.getImage())
                    || cycles.getValue() != defaultCycles
                    || tabatasCount.getValue() != defaultTabatasCount
                    || restBetweenTabatas.getValue() != defaultRestBetweenTabatas
                    || coolDown.getValue() != defaultCoolDown) {
                return true;
            }

            // Any per-set description or image is a change from the defaults.
            if ((descriptionsById != null && !descriptionsById.isEmpty())
                    || (imagesById != null && !imagesById.isEmpty())) {
                return true;
            }
        }

        return false;
    }

    private boolean equalsOrBothEmpty(String str1, String str2) {
        // null and "" count as equal: (null, "") gives true, ("a", null) false and ("a", "a")
        // true.
        if (AppUtils.isEmpty(str1) && AppUtils.isEmpty(str2)) {
            return true;
        } else if (!AppUtils.isEmpty(str1) && !AppUtils.isEmpty(str2)) {
            return str1.equals(str2);
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final long now = System.currentTimeMillis();

        // Clicks that come within 500 ms of the previous one are ignored
        if (lastMenuClickTime > now - 500L) {
            // The timestamp also moves on ignored clicks, so a fast series of taps keeps being
            // ignored.
            lastMenuClickTime = now;

            logFastDoubleClick("1");
            return true;
        } else {
            lastMenuClickTime = now;
        }

        final boolean hasIntervals = AppPreferences.hasIntervals();

        // In intervals mode an open menu is closed, and most items then refuse to act while it is
        // still open.
        if (hasIntervals) closeFabMenu(false);

        final int id = item.getItemId();

        switch (id) {
            case R.id.menu_intervals_sets_count:
                {
                    // The sets item exists only in intervals mode; reaching it in simple mode is
                    // logged and the menu is rebuilt to hide it.
                    if (hasIntervals) {
                        if (fabMenu != null && !fabMenu.isOpened()) {
                            Analytics.logItemView("c_number_of_sets_menu");

                            showSetsCountDialog();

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
                    if (hasIntervals && (fabMenu == null || fabMenu.isOpened())) {
                        if (fabMenu != null && !fabMenu.isOpened()) {
                            return true;
                        }

                        logFabClickIgnored("5");
                        return true;
                    }

                    Analytics.logItemView("c_restore_default_values_menu");

                    // A preference decides whether restoring asks for confirmation first.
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

                    // Settings need an activity to start from; without one the tap shows an error.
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

                    // The first use is recorded so the show-list tooltip is no longer offered.
                    showIntervalsPreview(hasIntervals);

                    if (!AppPreferences.isShowListOfIntervalsButtonPressed()) {
                        AppPreferences.setShowListOfIntervalsButtonPressed(null, true);
                    }

                    return true;
                }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showSetsCountDialog() {
        try {
            // The dialog gets the current sets settings and the per-workout minutes unit.
            SetsCountDialog
                    .newInstance(intervalsSetsCount, doNotRepeatFirstAndLast, intervalsSkipLastRest, workoutInMinutes)
                    .show(getChildFragmentManager(), null);
        } catch (Throwable throwable) {
            Analytics.logExceptionWithResId(
                    "695", throwable, R.string.message_unknown_error);
        }
    }

    /**
     * Applies values from the sets-count dialog. The last parameter maps onto intervalsSkipLastRest.
     */
    public void applySetsCount(int newCount, boolean doNotRepeatFirst, boolean skipLast) {
        Analytics.logEventWithName(
                "e_number_of_sets_d_number_of_sets", String.valueOf(newCount));
        Analytics.logEventWithName(
                "e_number_of_sets_d_do_not_repeat_prepare",
                String.valueOf(doNotRepeatFirst));
        Analytics.logEventWithName(
                "e_number_of_sets_d_skip_last_rest", String.valueOf(skipLast));

        // The dialog's values replace the current ones as they are, without clamping.
        this.intervalsSetsCount = newCount;
        this.doNotRepeatFirstAndLast = doNotRepeatFirst;
        this.intervalsSkipLastRest = skipLast;

        // One set leaves no room for per-set descriptions or images, so both maps are dropped.
        if (newCount == 1) {
            descriptionsById = null;
            imagesById = null;
        }

        onValueChanged();

        // The menu is rebuilt so the sets icon shows the new count.
        invalidateMenu("13");
    }

    /**
     * Builds a new Tabata from the current setup and opens it in the list with request code 42.
     * isIntervalsMode selects intervals mode, not the simple fields.
     */
    private void buildTabataAndOpen(boolean isIntervalsMode) {
        // An oversized workout shows its dialog and is not opened in the list.
        final boolean tooLong = checkWorkoutTooLong(isIntervalsMode);
        if (tooLong) return;

        try {
            final HashMap<String, String> hiddenSettings;

            // The hidden settings of the selected workout are copied, so the new workout keeps
            // them, unless that workout is the demo.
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

            if (isIntervalsMode) {
                // A missing adapter takes the usual escalation and opens nothing.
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

                // The workout counts as empty if the list is empty, or if totalTimeSeconds is 0,
                // calculateIntervalsTime returns 0 for the current sets settings and the adapter has
                // no reps intervals.
                final boolean showEmptyMessage =
                        intervalsAdapter.getIntervals().isEmpty()
                                || (totalTimeSeconds == 0
                                        && intervalsAdapter.calculateIntervalsTime(
                                                        intervalsSetsCount,
                                                        doNotRepeatFirstAndLast,
                                                        intervalsSkipLastRest)
                                                == 0
                                        && !intervalsAdapter.hasRepsIntervals());

                if (showEmptyMessage) {
                    ToastUtils.show(R.string.error_empty_workout, true);
                    return;
                }

                // A new unique id is taken, and the new workout is given the default title.
                final long id = AppPreferences.incrementUniqueId();
                final String title = ResourceUtils.getString(R.string.default_title);

                // In intervals mode the simple fields take the defaults and images are left out;
                // the real content is the copied interval list.
                final int prepareValue = defaultPrepare;
                final int workValue = defaultWork;
                final boolean workRepsMode = defaultWorkRepsMode;
                final int workRepsCount = defaultWorkReps;
                final int workBpm = defaultWorkBpm;
                final String workDescription = defaultWorkDescription;
                final String workImage = null;

                final int restValue = defaultRest;
                final boolean restRepsMode = defaultRestRepsMode;
                final int restRepsCount = defaultRestReps;
                final int restBpm = defaultRestBpm;
                final String restDescription = defaultRestDescription;
                final String restImage = null;

                final int cyclesValue = defaultCycles;
                final int tabatasCountValue = defaultTabatasCount;
                final int restBetweenCyclesValue = defaultRestBetweenTabatas;
                final int coolDownValue = defaultCoolDown;
                final int themeIndex = ColorHelper.getRandomBgIndex();
                final ArrayList<Interval> intervals =
                        TabataIntervals.copyIntervals(intervalsAdapter.getIntervals(), false);
                final int intervalsSetsCountValue = intervalsSetsCount;
                final boolean doNotRepeatValue = doNotRepeatFirstAndLast;
                final boolean skipLastRestValue = intervalsSkipLastRest;

                // Per-set maps are copied only for more than one set; images are copied with
                // copyIntMapSafe.
                final HashMap<Integer, String> descriptions =
                        descriptionsById != null && !descriptionsById.isEmpty() && intervalsSetsCount > 1
                                ? TabataIntervals.copyIntMap(descriptionsById)
                                : null;
                final HashMap<Integer, String> images =
                        imagesById != null && !imagesById.isEmpty() && intervalsSetsCount > 1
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
                        intervalsSetsCountValue,
                        doNotRepeatValue,
                        skipLastRestValue,
                        hiddenSettings,
                        descriptions,
                        images);

                setsCount = intervalsSetsCount;
            } else {
                // In simple mode the rows supply everything, and the sets settings take their
                // defaults.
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
                // Each new workout gets a random background colour index.
                final int themeIndex = ColorHelper.getRandomBgIndex();
                final int intervalsSetsCountValue = defaultIntervalsSetsCount;
                final boolean doNotRepeatValue = doNotRepeatDefault;
                final boolean skipLastRestValue = !skipLastSetRest;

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
                        intervalsSetsCountValue,
                        doNotRepeatValue,
                        skipLastRestValue,
                        hiddenSettings,
                        descriptions,
                        images);
            }

            // With a single set the per-set maps are dropped from this screen too, matching what
            // was copied.
            if (descriptionsById != null && !descriptionsById.isEmpty() && setsCount == 1) {
                descriptionsById = null;
            }

            if (imagesById != null && !imagesById.isEmpty() && setsCount == 1) {
                imagesById = null;
            }

            // Request code 42 returns to onActivityResult, which rebuilds the screen from whatever
            // the list activity selected.
            TabatasListActivity.startWithNewTabata(this, tabata, 42);
        } catch (Throwable throwable) {
            Analytics.logExceptionWithResId(
                    "898", throwable, R.string.message_unknown_error);
        }
    }

  private void showIntervalsPreview(boolean isIntervalsMode) {
    try {
      // An oversized workout shows the too-long dialog instead of the preview.
      if (checkWorkoutTooLong(isIntervalsMode)) return;

      if (toolbar != null) {
        AppUtils.hideKeyboard(toolbar);
      }

      Tabata tabata;
      boolean hasTabataId = AppPreferences.hasId();

      if (hasTabataId) {
        tabata = TabataStorage.getById(AppPreferences.getId());

        // A stored id whose workout is gone resets the screen, but only the first time; later
        // attempts only show the error.
        if (tabata == null) {
          logUnexpected("13");
          ToastUtils.showToast(R.string.message_unknown_error);
          if (!hasFatalErrorShown) {
            hasFatalErrorShown = true;
            resetToDefaults();
          }
          return;
        }
      } else if (isIntervalsMode) {
        if (intervalsAdapter == null) {
          logAdapterNull(true, "22");
          if (!hasErrorShown) {
            hasErrorShown = true;
            restoreState(savedState, true);
            invalidateMenu("17");
          } else if (!hasFatalErrorShown) {
            hasFatalErrorShown = true;
            resetToDefaults();
          }
          return;
        }

        // Same empty-workout test as start and save: no rows, or zero time with no reps intervals.
        boolean isEmptyWorkout = intervalsAdapter.getIntervals().isEmpty()
                || (totalTimeSeconds == 0
                && intervalsAdapter.calculateIntervalsTime(intervalsSetsCount, doNotRepeatFirstAndLast, intervalsSkipLastRest) == 0
                && !intervalsAdapter.hasRepsIntervals());

        if (isEmptyWorkout) {
          ToastUtils.showToast(R.string.error_empty_workout, true);
          return;
        }

        // Id -1 marks a preview workout that is not stored. The simple fields take the defaults
        // and the adapter's own list is passed.
        tabata = new Tabata(
                -1L,
                ResourceUtils.getString(R.string.default_title),
                defaultPrepare,
                defaultWork,
                defaultWorkRepsMode,
                defaultWorkReps,
                defaultWorkBpm,
                defaultWorkDescription,
                null,
                defaultRest,
                defaultRestRepsMode,
                defaultRestReps,
                defaultRestBpm,
                defaultRestDescription,
                null,
                defaultCycles,
                defaultTabatasCount,
                defaultRestBetweenTabatas,
                defaultCoolDown,
                ColorHelper.getRandomBgIndex(),
                intervalsAdapter.getIntervals(),
                intervalsSetsCount,
                doNotRepeatFirstAndLast,
                intervalsSkipLastRest,
                null,
                descriptionsById,
                imagesById);
      } else {
        // Simple mode reads everything from the SetupItem views. Skip-last-rest is the inverse of
        // skipLastSetRest, the global setting.
        tabata = new Tabata(
                -1L,
                ResourceUtils.getString(R.string.default_title),
                prepare.getValue(),
                work.getValue(),
                work.isRepsModeOn(),
                work.getRepsCount(),
                work.getBpm(),
                work.getDescription(),
                work.getImage(),
                rest.getValue(),
                rest.isRepsModeOn(),
                rest.getRepsCount(),
                rest.getBpm(),
                rest.getDescription(),
                rest.getImage(),
                cycles.getValue(),
                tabatasCount.getValue(),
                restBetweenTabatas.getValue(),
                coolDown.getValue(),
                ColorHelper.getRandomBgIndex(),
                null,
                defaultIntervalsSetsCount,
                doNotRepeatDefault,
                !skipLastSetRest,
                null,
                descriptionsById,
                imagesById);
      }

      // buildIntervals gets the per-workout flags, which can differ from skipLastSetRest used for
      // the Tabata above.
      ArrayList<Interval> intervals = WorkoutManager.buildIntervals(tabata, workoutSkipLastRestBeforeRestBetweenSets, workoutSkipLastSetRest, workoutLegacyRestBetweenSets);
      // An empty result is logged with a toast and no dialog appears.
      if (intervals == null || intervals.isEmpty()) {
        logIntervalsEmpty(true, "4");
        return;
      }

      // The last flag is true only for a saved workout whose edit button has not been pressed yet.
      ShowListOfIntervalsDialog.newInstance(tabata, workoutInMinutes, hasTabataId, intervals, true, hasTabataId && !AppPreferences.getEditButtonPressed())
          .show(getChildFragmentManager(), null);
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1063", t, R.string.message_unknown_error);
    }
  }

  @Override
  public boolean handleBackPress() {
    // The first back press with tooltips showing only closes them.
    if (areTooltipsVisible()) {
      cancelTooltips();
      cancelRecyclerTooltips();
      return true;
    }

    // Next, an open fab menu is closed, with animation.
    if (AppPreferences.hasIntervals() && closeFabMenu(true)) {
      return true;
    }

    if (AppPreferences.isDoubleBackToExit()) {
      try {
        // a second back press within 2.5 seconds exits
        if (System.currentTimeMillis() - 2500 > lastBackPressTime) {
          lastBackPressTime = System.currentTimeMillis();
          if (ToastUtils.isNotShowing(exitToast)) {
            exitToast = ToastUtils.show(R.string.message_press_again_to_exit, true);
          }
          return true;
        } else {
          // The exit toast is cancelled if still visible, so it does not outlive the screen.
          if (exitToast != null && exitToast.getView() != null && exitToast.getView().isShown()) {
            exitToast.cancel();
          }
        }
      } catch (Throwable t) {
        Analytics.logExceptionWithResId("1468", t, R.string.message_unknown_error);
      }
    }

    // Leaving saves the current unsaved setup; returning false lets the activity handle the press.
    saveSetupToPreferences();
    return false;
  }

  /**
   * Does nothing while a saved workout is selected. Per-set descriptions and images are kept only
   * when there is more than one set. Otherwise both the preference and the field are set to null,
   * so a later showIntervalsPreview passes null maps.
   */
  private void saveSetupToPreferences() {
    if (AppPreferences.hasId()) {
      return;
    }

    try {
      SharedPreferences.Editor editor;
      // The setup is saved in whichever mode is active.
      if (AppPreferences.hasIntervals()) {
        if (intervalsAdapter == null) return;

        boolean isEmptyWorkout = intervalsAdapter.getIntervals().isEmpty()
                || (totalTimeSeconds == 0
                && intervalsAdapter.calculateIntervalsTime(intervalsSetsCount, doNotRepeatFirstAndLast, intervalsSkipLastRest) == 0
                && !intervalsAdapter.hasRepsIntervals());

        // An empty workout is not saved, so a stored non-empty list survives.
        if (isEmptyWorkout) return;

        editor = AppPreferences.newEditor();
        AppPreferences.setIntervals(editor, TabataStorage.intervalsToJson(intervalsAdapter.getIntervals()));
        AppPreferences.setIntervalsSetsCount(editor, intervalsSetsCount);
        AppPreferences.setDoNotRepeatFirstPrepareAndLastCoolDown(editor, doNotRepeatFirstAndLast);
        AppPreferences.setIntervalsSkipLastRest(editor, intervalsSkipLastRest);

        // Intervals mode counts sets with intervalsSetsCount, while simple mode uses the tabatas count.
        if (descriptionsById != null && !descriptionsById.isEmpty() && intervalsSetsCount > 1) {
          AppPreferences.setSetDescriptions(editor, TabataStorage.idMapToJson(descriptionsById));
        } else {
          AppPreferences.setSetDescriptions(editor, null);
          descriptionsById = null;
        }

        if (imagesById != null && !imagesById.isEmpty() && intervalsSetsCount > 1) {
          AppPreferences.setSetImages(editor, TabataStorage.idMapToJsonLegacy(imagesById));
        } else {
          AppPreferences.setSetImages(editor, null);
          imagesById = null;
        }

        if (editor != null) {
          editor.apply();
        }
      } else {
        editor = AppPreferences.newEditor();
        AppPreferences.setPrepare(editor, prepare.getValue());
        AppPreferences.setWork(editor, work.getValue());
        AppPreferences.setWorkRepsMode(editor, work.isRepsModeOn());
        AppPreferences.setWorkRepsCount(editor, work.getRepsCount());
        AppPreferences.setWorkRepsBpm(editor, work.getBpm());
        AppPreferences.setWorkDescription(editor, work.getDescription());
        AppPreferences.setWorkImage(editor, work.getImage());
        AppPreferences.setRest(editor, rest.getValue());
        AppPreferences.setRestRepsMode(editor, rest.isRepsModeOn());
        AppPreferences.setRestRepsCount(editor, rest.getRepsCount());
        AppPreferences.setRestRepsBpm(editor, rest.getBpm());
        AppPreferences.setRestDescription(editor, rest.getDescription());
        AppPreferences.setRestImage(editor, rest.getImage());
        AppPreferences.setCycles(editor, cycles.getValue());
        int tabCount = tabatasCount.getValue();
        AppPreferences.setTabatasCount(editor, tabCount);
        AppPreferences.setRestBetweenTabatas(editor, restBetweenTabatas.getValue());
        AppPreferences.setCoolDown(editor, coolDown.getValue());

        if (descriptionsById != null && !descriptionsById.isEmpty() && tabCount > 1) {
          AppPreferences.setSetDescriptions(editor, TabataStorage.idMapToJson(descriptionsById));
        } else {
          AppPreferences.setSetDescriptions(editor, null);
          descriptionsById = null;
        }

        if (imagesById != null && !imagesById.isEmpty() && tabCount > 1) {
          AppPreferences.setSetImages(editor, TabataStorage.idMapToJsonLegacy(imagesById));
        } else {
          AppPreferences.setSetImages(editor, null);
          imagesById = null;
        }

        if (editor != null) {
          editor.apply();
        }
      }
    } catch (Throwable t) {
      Analytics.logException("1216", t);
    }
  }

  private boolean closeFabMenu(boolean isAnimationRequired) {
    // Returns false only when the menu is neither opening nor open.
    if (fabMenu == null || (!fabMenu.isMenuOpening() && !fabMenu.isOpened())) {
      return false;
    }

    // It closes only while isMenuOpening is true, but returns true for an open menu either way, so
    // the caller treats the press as handled.
    if (fabMenu.isMenuOpening()) {
      fabMenu.close(isAnimationRequired);
    }

    return true;
  }

  @Override
  public void onActivityResult(final int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 42 is the request code of the tabatas list opened in openTabatasList()
    if (requestCode == 42 && (resultCode == 43 || resultCode == 143)) {
      // The import flag is cleared before reloading, so settings and sound stream reload once
      // per import.
      if (AppPreferences.isImportUpdateSetupScreen()) {
        AppPreferences.setImportUpdateSetupScreen(false);
        loadSettings();
        updateVolumeControlStream();
      }

      // 43 changes the colours with animation, 143 changes them at once.
      if (resultCode == 43) {
        applyThemeColors();
      } else {
        applyColors();
      }

      boolean hasTabataId = AppPreferences.hasId();
      Tabata tabata = hasTabataId ? TabataStorage.getById(AppPreferences.getId()) : null;
      // Each check may rebuild the intervals UI itself and reports whether it did.
      boolean skipLastSetRestChanged = checkSkipLastSetRestChange(hasTabataId, tabata);
      boolean skipLastRestBeforeRestBetweenSetsChanged = checkSkipLastRestBeforeRestBetweenSetsChange(hasTabataId, tabata);
      boolean legacyRestBetweenSetsChanged = checkLegacyRestBetweenSetsChange(hasTabataId, tabata);
      // Intervals-by-default with no selected workout and no stored list means the list must be
      // recreated from the defaults.
      boolean isIntervals = AppPreferences.isUseIntervalsUiByDefault() && !AppPreferences.hasId() && !AppPreferences.hasIntervals();

      if (isIntervals) {
        resetToDefaultsSimple();
        saveSetup(true, false, "23");
      } else if (!skipLastSetRestChanged && !skipLastRestBeforeRestBetweenSetsChanged && !legacyRestBetweenSetsChanged) {
        savedState = null;
        restoreState(null, true);
      }

      // The minutes unit and the menu are refreshed in every case.
      updateMinutesDisplay(hasTabataId, tabata, true);
      invalidateMenu("11");
    } else {
      // 41 is the request code of the update app dialog
      if (requestCode == 41) {
        isUpdateDialogShown = false;

        if (resultCode == Activity.RESULT_OK) {
          Analytics.logViewItem("c_update_app_dialog_positive_button", AppUtils.getInstallerName());
        } else if (resultCode != Activity.RESULT_CANCELED) {
          Analytics.logViewItem("c_update_app_dialog_result_error", String.valueOf(resultCode));
        }

        // Any result other than RESULT_OK releases the listener and waits 14 * 24 * 60 * 60 * 1000
        // = 1,209,600,000 ms, two weeks, before the next check.
        if (resultCode != Activity.RESULT_OK) {
          releaseInstallUpdate();
          AppPreferences.setUpdateAppDialogNextShowTimestamp(System.currentTimeMillis() + 14 * 24 * 60 * 60 * 1000L);
        }
      }
    }
  }

  @Override
  public void onValueChanged() {
    // Editing a saved workout turns it into a new, unsaved setup: resetSettings clears the id, the
    // title and the colour.
    if (AppPreferences.hasId()) {
      long id = AppPreferences.getId();
      resetSettings();
      // The id is read before resetSettings clears it, so the demo check can still find the
      // workout.
      showTabataDialogIfNeeded(id);

      if (AppPreferences.hasIntervals()) {
        // The hint text changes from the edit hint to the list hint once the id is gone.
        showListHint();
      }
    } else {
      // Without a saved workout only the totals need refreshing.
      updateSummary(false);
    }

    // The menu is rebuilt only when the restore item's visibility would change.
    if (restoreMenuVisible != hasUnsavedChanges()) {
      invalidateMenu("12");
    }
  }

  private void resetSettings() {
    SharedPreferences.Editor editor = AppPreferences.newEditor();
    AppPreferences.clearId(editor);
    AppPreferences.clearTitle(editor);
    AppPreferences.resetColorId(editor);
    if (editor != null) {
      editor.apply();
    }

    // Runs after the id is cleared, so the summary, colours and flags describe the unsaved setup.
    updateSummary(true);
    applyThemeColors();
    // Passing false makes each per-workout flag follow its global value.
    checkSkipLastSetRestChange(false, (Tabata) null);
    checkSkipLastRestBeforeRestBetweenSetsChange(false, (Tabata) null);
    checkLegacyRestBetweenSetsChange(false, (Tabata) null);
    updateMinutesDisplay(false, null, true);
  }

  private void showTabataDialogIfNeeded(long id) {
    // The edit-workout help is shown once. The demo workout skips it and leaves the flag for a
    // later workout.
    if (AppPreferences.getNeedToShowEditWorkoutHelpDialog()) {
      Tabata tabata = TabataStorage.findById(id);
      if (tabata != null && TabataStorage.isDemo(tabata))
        return;

      try {
        AppPreferences.setNeedToShowEditWorkoutHelpDialog(null, false);
        EditWorkoutHelpDialog.newInstance().show(getChildFragmentManager(), null);
      } catch (Throwable t) {
        Analytics.logException("935", t);
      }
    }
  }

  public void openTabatasList() {
    try {
      // An open time dialog refers to the current rows and is dismissed before the list opens.
      TimeDialog timeDialog = (TimeDialog) FragmentHelper.findFragmentByTag(getChildFragmentManager(), "tag_time_dialog");
      if (FragmentHelper.isFragmentAdded(timeDialog)) {
        timeDialog.dismiss();
      }
    } catch (Throwable t) {
      Analytics.logException("1614", t);
    }

    // Turns on the edit-workout tooltip for the list screen.
    AppPreferences.setTooltipEditWorkout(null, true);
    TabatasListActivity.startForSequenceRequest(this, 42, false, true);
  }

  @Override
  public void onTitleClicked(final int titleResId, final boolean hasTempo, final int repsCount, final int bpm, final String image, View view) {
    try {
      // clicks less than 500 ms apart are ignored
      long currentClickTime = System.currentTimeMillis();
      // Shares lastClickTime2 with the other row and interval actions, so a fast tap on another
      // row is also ignored.
      if (lastClickTime2 > currentClickTime - 500) {
        lastClickTime2 = currentClickTime;
        logFastDoubleClick("10");
        return;
      }
      lastClickTime2 = currentClickTime;

      // Without a tempo, or with repsCount of 0 or less, the popup is skipped and suggestions open
      // directly.
      if (!hasTempo || repsCount <= 0) {
        showImageSuggestions(titleResId, image);
        return;
      }

      tempoImageMenu = new PopupMenuWrapper(new ContextThemeWrapper(getContext(), R.style.AppThemeWithAppTextColor),
              view, Gravity.END);
      Menu popupMenu = tempoImageMenu.getMenu();
      tempoImageMenu.getMenuInflater().inflate(R.menu.menu_tempo_image, popupMenu);

      MenuItem tempoItem = popupMenu.findItem(R.id.menu_set_tempo);
      if (tempoItem != null) {
        // Only a positive bpm replaces the tempo title and icon. Otherwise the inflated title
        // is kept.
        if (bpm > 0) {
          tempoItem.setTitle(TimeFormatter.formatMetronomeBpmShort(bpm));
          tempoItem.setIcon(ResourceUtils.getDrawable(R.drawable.ic_reset_tempo));
        }
        tempoItem.setVisible(true);
      }

      MenuItem imageItem = popupMenu.findItem(R.id.menu_add_image);
      if (imageItem != null) {
        // The image item reads change or add depending on whether the row has an image.
        imageItem.setTitle(!AppUtils.isEmpty(image) ? R.string.change_image : R.string.add_image);
      }

      tempoImageMenu.setOnMenuItemClickListener(item -> onImageMenuItemClick(titleResId, bpm, image, item));
      tempoImageMenu.show();
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1666", t, R.string.message_unknown_error);
      // If the popup fails, an item list dialog with the same choices is shown instead.
      if (hasTempo && repsCount > 0) {
        showImageChoiceDialog(titleResId, hasTempo, repsCount, bpm, image);
      }
    }
  }

  private boolean onImageMenuItemClick(int titleResId, int bpm, final String image, MenuItem item) {
    // The popup is closed before the chosen dialog opens.
    dismissThirdPopup();

    switch (item.getItemId()) {
      case R.id.menu_set_tempo:
        showTempoDialog(titleResId, bpm);
        return true;
      case R.id.menu_add_image:
        showImageSuggestions(titleResId, image);
        return true;
      default:
        logUnexpected("22");
    }

    return false;
  }

  private void showImageChoiceDialog(int titleResId, final boolean hasTempo, final int repsCount, final int bpm, final String image) {
    try {
      final ArrayList<String> items = new ArrayList<>();
      if (hasTempo && repsCount > 0) {
        items.add(ResourceUtils.getString(R.string.set_tempo));
      }

      // Items are matched by their text when clicked, so labels and matching must use the same
      // strings.
      items.add(ResourceUtils.getString(!AppUtils.isEmpty(image) ? R.string.change_image : R.string.add_image));
      String[] itemsArray = items.toArray(new String[0]);

      imageChoiceDialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
              .setItems(itemsArray, (dialog, which) -> onImageChoiceClick(itemsArray, titleResId, bpm, image, dialog, which))
              .create();
      imageChoiceDialog.show();
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1783", t, R.string.message_unknown_error);
    }

  }

  private void onImageChoiceClick(String[] itemsArray, int titleResId, int bpm, final String image, DialogInterface dialog, int which) {
    try {
      String item = itemsArray[which];

      if (AppUtils.isEmpty(item)) {
        logUnexpected("24");
        return;
      }

      // The clicked label is compared with the resource strings to find the action.
      if (item.equals(ResourceUtils.getString(R.string.set_tempo))) {
        showTempoDialog(titleResId, bpm);
      } else if (item.equals(ResourceUtils.getString(R.string.change_image)) || item.equals(ResourceUtils.getString(R.string.add_image))) {
        showImageSuggestions(titleResId, image);
      } else {
        logUnexpected("23");
      }
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1782", t, R.string.message_unknown_error);
    }

  }

  private void showTempoDialog(int titleResId, int bpm) {
    try {
      Analytics.logItemView("c_simple_set_tempo");
      RepsMetronomeBpmDialog.newInstance(titleResId, bpm).show(getChildFragmentManager(), null);
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1784", t, R.string.message_unknown_error);
    }

  }

  private void showImageSuggestions(int titleResId, String image) {
    try {
      Analytics.logItemView("c_simple_add_image");
      ArrayList<Suggestion> suggestions = new ArrayList<>();
      // suggestion type: 1 for work images, 2 for rest images
      TabataStorage.collectSuggestions(true, suggestions, new LinkedHashSet<Suggestion>(),
              titleResId == R.string.title_work ? 1 : 2, image);
      ImageDialog.newInstance(titleResId, image, suggestions).show(getChildFragmentManager(), null);
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1785", t, R.string.message_unknown_error);
    }
  }

    @Override public void onDescriptionClicked(int titleResId, String description) {
        long now = System.currentTimeMillis();
        // Ignores repeated taps that come within 500 ms of the previous one.
        if (lastClickTime2 > now - 500) {
            lastClickTime2 = now;
            logFastDoubleClick("5");
            return;
        }
        lastClickTime2 = now;

        try {
            ArrayList<Suggestion> suggestions = new ArrayList<>();
            // Description suggestions for the row's type come from stored data only.
            TabataStorage.collectSuggestions(false, suggestions, new LinkedHashSet<Suggestion>(),
                    titleResId == R.string.title_work ? 1 : 2, description);
            DescriptionDialog.newInstance(titleResId, description, suggestions)
                    .show(getChildFragmentManager(), null);
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("167", t, R.string.message_unknown_error);
        }
    }

    public void setTitleDescription(int titleResId, String description) {
        // Empty input is stored as null, so a cleared description is not kept as "".
        if (AppUtils.isEmpty(description)) {
            description = null;
        }

        // Only work and rest have descriptions; any other title is logged with an error toast.
        switch (titleResId) {
            case R.string.title_work:
                work.setDescription(description);
                break;
            case R.string.title_rest:
                rest.setDescription(description);
                break;
            default:
                logMissingTitleResId(titleResId, "1");
                break;
        }
    }

    public void setTitleImage(int titleResId, String url) {
        // Same null rule and title switch as setTitleDescription, for images.
        if (AppUtils.isEmpty(url)) {
            url = null;
        }

        switch (titleResId) {
            case R.string.title_work:
                work.setImage(url);
                break;
            case R.string.title_rest:
                rest.setImage(url);
                break;
            default:
                logMissingTitleResId(titleResId, "5");
                break;
        }
    }

    @Override public void onDescriptionClicked(int position) {
        // Counted before any checks, so taps that are later ignored are counted too.
        Analytics.logItemView("c_interval_add_description");
        try {
            if (intervalsAdapter == null) {
                logAdapterNull(true, "6");
                if (!hasErrorShown) {
                    hasErrorShown = true;
                    restoreState(savedState, true);
                    invalidateMenu("18");
                } else if (!hasFatalErrorShown) {
                    hasFatalErrorShown = true;
                    resetToDefaults();
                }
                return;
            }

            long now = System.currentTimeMillis();
            // Unlike the simple row, the debounce comes after the adapter check here.
            if (lastClickTime2 > now - 500) {
                lastClickTime2 = now;
                logFastDoubleClick("4");
                return;
            }
            lastClickTime2 = now;

            Interval interval = intervalsAdapter.getInterval(position);
            if (interval == null) {
                logIntervalNull(true, "1");
                return;
            }

            // The dialog is tagged so restoreIntervals can find it and scroll back to its row
            // after recreation.
            DescriptionDialog.newInstanceWithSetIndex(
                    WorkoutManager.getTitleStringRes(interval.type), position, interval.description,
                    buildSuggestions(false, position, interval.type, interval.description))
                    .show(getChildFragmentManager(), "tag_description_dialog");
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("168", t, R.string.message_unknown_error);
        }
    }

    public void setIntervalDescription(int position, String description) {
        // Negative positions are rejected with a toast before anything else.
        if (position < 0) {
            logNegativePosition(position, true, "2");
            return;
        }

        try {
            if (AppUtils.isEmpty(description)) {
                description = null;
            }

            if (intervalsAdapter == null) {
                logAdapterNull(true, "7");
                if (!hasErrorShown) {
                    hasErrorShown = true;
                    restoreState(savedState, true);
                    invalidateMenu("19");
                } else if (!hasFatalErrorShown) {
                    hasFatalErrorShown = true;
                    resetToDefaults();
                }
                return;
            }

            Interval interval = intervalsAdapter.getInterval(position);
            if (interval == null) {
                logIntervalNull(true, "5");
                return;
            }

            // The interval object is changed in place; the adapter is only told to redraw that
            // row.
            interval.description = description;
            intervalsAdapter.notifyItemChanged(position);
            onValueChanged();
            // Remembered so the next suggestion list prefers intervals near this one.
            descriptionIndex = position;
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("169", t, R.string.message_unknown_error);
        }
    }

    private void showImageDialog(Interval interval, int setIndex) {
        try {
            Analytics.logItemView("c_interval_title_action_add_image");
            // Tagged so a rebuilt list scrolls back to the row.
            ImageDialog.newInstance(
                    WorkoutManager.getTitleStringRes(interval.type), setIndex, interval.url,
                    buildSuggestions(true, setIndex, interval.type, interval.url))
                    .show(getChildFragmentManager(), "tag_image_dialog");
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1727", t, R.string.message_unknown_error);
        }
    }

    public void setIntervalImage(int position, String url) {
        if (position < 0) {
            logNegativePosition(position, true, "5");
            return;
        }

        try {
            if (AppUtils.isEmpty(url)) {
                url = null;
            }

            if (intervalsAdapter == null) {
                logAdapterNull(true, "19");
                if (!hasErrorShown) {
                    hasErrorShown = true;
                    restoreState(savedState, true);
                    invalidateMenu("31");
                } else if (!hasFatalErrorShown) {
                    hasFatalErrorShown = true;
                    resetToDefaults();
                }
                return;
            }

            Interval interval = intervalsAdapter.getInterval(position);
            if (interval == null) {
                logIntervalNull(true, "16");
                return;
            }

            interval.url = url;
            intervalsAdapter.notifyItemChanged(position);
            onValueChanged();
            // Remembered for image suggestion ordering, like descriptionIndex.
            imageIndex = position;
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1722", t, R.string.message_unknown_error);
        }
    }

    public void setSetDescriptionsAndUrls(HashMap<Integer, String> descriptions,
            HashMap<Integer, String> images) {
        // An empty map becomes null, a null stays null, and a non-empty map is kept by reference.
        descriptionsById = (descriptions == null || !descriptions.isEmpty()) ? descriptions : null;
        imagesById = (images == null || !images.isEmpty()) ? images : null;
        onValueChanged();
    }

    @Override public void onMinutesClicked(int titleResId) {
        try {
            long now = System.currentTimeMillis();
            // Shares the lastClickTime2 debounce with the other row actions.
            if (lastClickTime2 > now - 500) {
                lastClickTime2 = now;
                logFastDoubleClick("6");
                return;
            }
            lastClickTime2 = now;

            TimeDialogItem item = createTimeDialogItem(titleResId, false, "10");
            if (item != null) {
                // Tagged so restoreIntervals can scroll back to the dialog's row after recreation.
                TimeDialog.newInstance(item).show(getChildFragmentManager(), "tag_time_dialog");
            } else {
                logUnexpected("17");
                ToastUtils.show(R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("170", t, R.string.message_unknown_error);
        }
    }

    public TimeDialogItem createTimeDialogItem(int titleResId, boolean canScroll, String postfix) {
        // 0 is not a valid title resource and yields no item.
        if (titleResId == 0) {
            logUnexpected("18");
            return null;
        }

        try {
            switch (titleResId) {
                case R.string.title_work:
                    // When canScroll is set, the row is first scrolled into view.
                    if (canScroll && !App.isFullyVisible(work)) {
                        scrollToItem(true, work.getTop());
                    }
                    // A reps-mode row uses the interval reps limits and its reps count, otherwise
                    // its own time limits and value. bpm is passed only with a positive reps
                    // count.
                    return new TimeDialogItem(!work.isRepsModeOn(), titleResId,
                            work.isRepsModeOn() ? intervalMinReps : work.getMinValue(),
                            work.isRepsModeOn() ? intervalMaxReps : work.getMaxValue(),
                            work.isRepsModeOn() ? work.getRepsCount() : work.getValue(),
                            work.isRepsModeOn() && work.getRepsCount() > 0
                                    ? work.getBpm() : 0,
                            true, true);

                case R.string.title_rest:
                    if (canScroll && !App.isFullyVisible(rest)) {
                        scrollToItem(true, rest.getTop());
                    }
                    return new TimeDialogItem(!rest.isRepsModeOn(), titleResId,
                            rest.isRepsModeOn() ? intervalMinReps : rest.getMinValue(),
                            rest.isRepsModeOn() ? intervalMaxReps : rest.getMaxValue(),
                            rest.isRepsModeOn() ? rest.getRepsCount() : rest.getValue(),
                            rest.isRepsModeOn() && rest.getRepsCount() > 0
                                    ? rest.getBpm() : 0,
                            true, true);

                case R.string.title_prepare:
                    if (canScroll && !App.isFullyVisible(prepare)) {
                        scrollToItem(true, prepare.getTop());
                    }
                    return new TimeDialogItem(!prepare.isRepsModeOn(), titleResId,
                            prepare.isRepsModeOn() ? intervalMinReps : prepare.getMinValue(),
                            prepare.isRepsModeOn() ? intervalMaxReps : prepare.getMaxValue(),
                            prepare.isRepsModeOn() ? prepare.getRepsCount() : prepare.getValue(),
                            prepare.isRepsModeOn() && prepare.getRepsCount() > 0
                                    ? prepare.getBpm() : 0,
                            false, true);

                case R.string.cool_down:
                    if (canScroll && !App.isFullyVisible(coolDown)) {
                        scrollToItem(true, coolDown.getTop());
                    }
                    return new TimeDialogItem(!coolDown.isRepsModeOn(), titleResId,
                            coolDown.isRepsModeOn() ? intervalMinReps : coolDown.getMinValue(),
                            coolDown.isRepsModeOn() ? intervalMaxReps : coolDown.getMaxValue(),
                            coolDown.isRepsModeOn() ? coolDown.getRepsCount() : coolDown.getValue(),
                            coolDown.isRepsModeOn() && coolDown.getRepsCount() > 0
                                    ? coolDown.getBpm() : 0,
                            true, false);

                // Both cycles titles produce an item titled R.string.title_cycles. This is why
                // setValueForTitle only needs to handle the plain id. The same applies to the two sets
                // titles below.
                case R.string.title_cycles:
                case R.string.title_cycles_with_help_text:
                    if (canScroll && !App.isFullyVisible(cycles)) {
                        scrollToItem(true, cycles.getTop());
                    }
                    return new TimeDialogItem(false, R.string.title_cycles,
                            cycles.getMinValue(), cycles.getMaxValue(), cycles.getValue(),
                            0, true, true);

                case R.string.sets_with_help_text:
                case R.string.sets:
                    if (canScroll && !App.isFullyVisible(tabatasCount)) {
                        scrollToItem(true, tabatasCount.getTop());
                    }
                    return new TimeDialogItem(false, R.string.sets,
                            tabatasCount.getMinValue(), tabatasCount.getMaxValue(),
                            tabatasCount.getValue(), 0, true, true);

                case R.string.rest_between_tabatas:
                    if (canScroll && !App.isFullyVisible(restBetweenTabatas)) {
                        scrollToItem(true, restBetweenTabatas.getTop());
                    }
                    return new TimeDialogItem(!restBetweenTabatas.isRepsModeOn(), titleResId,
                            restBetweenTabatas.isRepsModeOn()
                                    ? intervalMinReps : restBetweenTabatas.getMinValue(),
                            restBetweenTabatas.isRepsModeOn()
                                    ? intervalMaxReps : restBetweenTabatas.getMaxValue(),
                            restBetweenTabatas.isRepsModeOn()
                                    ? restBetweenTabatas.getRepsCount() : restBetweenTabatas.getValue(),
                            restBetweenTabatas.isRepsModeOn() && restBetweenTabatas.getRepsCount() > 0
                                    ? restBetweenTabatas.getBpm() : 0,
                            true, true);

                default:
                    logMissingTitleResId(titleResId, "2");
                    return null;
            }
        } catch (Throwable t) {
            Analytics.logException("1613." + postfix, t);
        }
        return null;
    }

    private void scrollToItem(boolean otherViewOutsideScreen, int targetTop) {
        // The scroll is posted to the scroll view, so it runs after the current layout work.
        if (otherViewOutsideScreen && simpleUI != null) {
            simpleUI.post(() -> smoothScrollTo(targetTop));
        }
    }

    private void smoothScrollTo(int targetTop) {
        if (simpleUI != null) {
            try {
                simpleUI.smoothScrollTo(0, targetTop);
            } catch (Throwable t) {
                Analytics.logException("1616", t);
            }
        }
    }

    public void setValueForTitle(int titleResId, int newValue) {
        switch (titleResId) {
            case R.string.title_work:
                // The row is brought into view so the change can be seen.
                if (!App.isFullyVisible(work)) {
                    scrollToItem(true, work.getTop());
                }

                // In reps mode the new value is the reps count, with the tempo kept.
                if (work.isRepsModeOn()) {
                    work.setRepsMode(true, newValue, work.getBpm(), workoutInMinutes);
                } else {
                    work.setValue(newValue);
                }
                break;

            case R.string.title_rest:
                if (!App.isFullyVisible(rest)) {
                    scrollToItem(true, rest.getTop());
                }

                if (rest.isRepsModeOn()) {
                    rest.setRepsMode(true, newValue, rest.getBpm(), workoutInMinutes);
                } else {
                    rest.setValue(newValue);
                }
                break;

            case R.string.title_prepare:
                if (!App.isFullyVisible(prepare)) {
                    scrollToItem(true, prepare.getTop());
                }

                prepare.setValue(newValue);
                break;

            case R.string.cool_down:
                if (!App.isFullyVisible(coolDown)) {
                    scrollToItem(true, coolDown.getTop());
                }

                coolDown.setValue(newValue);
                break;

            case R.string.title_cycles:
                if (!App.isFullyVisible(cycles)) {
                    scrollToItem(true, cycles.getTop());
                }

                cycles.setValue(newValue);
                break;

            case R.string.sets:
                if (!App.isFullyVisible(tabatasCount)) {
                    scrollToItem(true, tabatasCount.getTop());
                }

                tabatasCount.setValue(newValue);
                break;

            case R.string.rest_between_tabatas:
                if (!App.isFullyVisible(restBetweenTabatas)) {
                    scrollToItem(true, restBetweenTabatas.getTop());
                }

                restBetweenTabatas.setValue(newValue);
                break;

            default:
                logMissingTitleResId(titleResId, "3");
                break;
        }
    }

    public void setBpm(int titleResId, int newBpm) {
        switch (titleResId) {
            case R.string.title_work:
                // The reps mode and count stay as they are; only the tempo changes.
                work.setRepsMode(work.isRepsModeOn(), work.getRepsCount(), newBpm, workoutInMinutes);
                break;

            case R.string.title_rest:
                rest.setRepsMode(rest.isRepsModeOn(), rest.getRepsCount(), newBpm, workoutInMinutes);
                break;

            default:
                logMissingTitleResId(titleResId, "4");
                break;
        }
    }

    private void showBpmDialog(Interval interval, int setIndex) {
        try {
            Analytics.logItemView("c_interval_title_action_set_tempo");
            // Tagged so a rebuilt list scrolls back to this interval.
            RepsMetronomeBpmDialog.newInstanceWithPosition(
                    WorkoutManager.getTitleStringRes(interval.type), setIndex, interval.bpm)
                    .show(getChildFragmentManager(), "tag_reps_metronome_bpm_dialog");
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1684", t, R.string.message_unknown_error);
        }
    }

    @Override public void onIntervalMinutesClicked(int position) {
        try {
            if (intervalsAdapter == null) {
                logAdapterNull(true, "8");
                if (!hasErrorShown) {
                    hasErrorShown = true;
                    restoreState(savedState, true);
                    invalidateMenu("20");
                } else if (!hasFatalErrorShown) {
                    hasFatalErrorShown = true;
                    resetToDefaults();
                }
                return;
            }

            long now = System.currentTimeMillis();
            if (lastClickTime2 > now - 500) {
                lastClickTime2 = now;
                logFastDoubleClick("7");
                return;
            }
            lastClickTime2 = now;

            Interval interval = intervalsAdapter.getInterval(position);
            if (interval == null) {
                logIntervalNull(true, "7");
                return;
            }

            // Built without scrolling, since the tapped row is already on screen.
            TimeDialogItem item = createIntervalTimeItem(position, false, "10");
            if (item != null) {
                TimeDialog.newInstance(item).show(getChildFragmentManager(), "tag_time_dialog");
            } else {
                logUnexpected("12");
                ToastUtils.show(R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("171", t, R.string.message_unknown_error);
        }
    }

    public TimeDialogItem createIntervalTimeItem(int position,
            boolean scrollToPosition, String postfix) {
        try {
            if (intervalsAdapter == null) {
                logAdapterNull(false, "17");
                if (!hasErrorShown) {
                    hasErrorShown = true;
                    restoreState(savedState, true);
                    invalidateMenu("26");
                } else if (!hasFatalErrorShown) {
                    hasFatalErrorShown = true;
                    resetToDefaults();
                }
                return null;
            }
            // Positions outside 0 to count - 1 are logged and yield no item.
            if (position < 0) {
                logUnexpected("15." + postfix);
                return null;
            }
            if (position >= intervalsAdapter.getItemCount()) {
                logUnexpected("16." + postfix);
                return null;
            }

            Interval interval = intervalsAdapter.getInterval(position);
            if (interval == null) {
                logIntervalNull(false, "12." + postfix);
                return null;
            }

            // Callers that pass true get the list scrolled to the position first.
            if (scrollToPosition && recyclerView != null) {
                recyclerView.smoothScrollToPosition(position);
            }

            // Limits are read from resources once and then cached.
            if (intervalMinTime == 0 || intervalMaxTime == 0 || intervalMinReps == -1
                    || intervalMaxReps == -1) {
                intervalMinTime = ResourceUtils.getInteger(R.integer.interval_min_value);
                intervalMaxTime = ResourceUtils.getInteger(R.integer.interval_max_value);
                intervalMinReps = ResourceUtils.getInteger(R.integer.interval_reps_count_min_value);
                intervalMaxReps = ResourceUtils.getInteger(R.integer.interval_reps_count_max_value);
            }

            // The trailing flags tell whether rows exist before and after: position 0 of 5 gives
            // false and true, position 4 gives true and false.
            return new TimeDialogItem(position, !interval.isRepsMode,
                    WorkoutManager.getTitleStringRes(interval.type), interval.isRepsMode
                    ? intervalMinReps : intervalMinTime,
                    interval.isRepsMode ? intervalMaxReps : intervalMaxTime,
                    interval.isRepsMode ? interval.reps : interval.time,
                    interval.isRepsMode && interval.reps > 0 ? interval.bpm : 0,
                    position > 0, position < intervalsAdapter.getItemCount() - 1);

        } catch (Throwable t) {
            Analytics.logException("1609." + postfix, t);
        }
        return null;
    }

    public void setIntervalValue(int position, int newValue) {
        if (position < 0) {
            logNegativePosition(position, true, "3");
            return;
        }

        try {
            if (intervalsAdapter == null) {
                logAdapterNull(true, "9");
                if (!hasErrorShown) {
                    hasErrorShown = true;
                    restoreState(savedState, true);
                    invalidateMenu("21");
                } else if (!hasFatalErrorShown) {
                    hasFatalErrorShown = true;
                    resetToDefaults();
                }
                return;
            }

            Interval interval = intervalsAdapter.getInterval(position);
            if (interval == null) {
                logIntervalNull(true, "4");
                return;
            }

            // The new value goes to reps or to time depending on the interval's mode.
            if (interval.isRepsMode) {
                interval.reps = newValue;
            } else {
                interval.time = newValue;
            }
            intervalsAdapter.notifyItemChanged(position);
            onValueChanged();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("172", t, R.string.message_unknown_error);
        }
    }

    public void setIntervalBpm(int position, int newBpm) {
        if (position < 0) {
            logNegativePosition(position, true, "4");
            return;
        }

        try {
            if (intervalsAdapter == null) {
                logAdapterNull(true, "27");
                if (!hasErrorShown) {
                    hasErrorShown = true;
                    restoreState(savedState, true);
                    invalidateMenu("28");
                } else if (!hasFatalErrorShown) {
                    hasFatalErrorShown = true;
                    resetToDefaults();
                }
                return;
            }

            Interval interval = intervalsAdapter.getInterval(position);
            if (interval == null) {
                logIntervalNull(true, "15");
                return;
            }

            // Set unchecked; any range limits are up to the caller.
            interval.bpm = newBpm;
            intervalsAdapter.notifyItemChanged(position);
            onValueChanged();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1685", t, R.string.message_unknown_error);
        }
    }

	@Override
	public void onTypeMenuRequested(int position, View view) {
		try {
			// Recovery from a missing adapter escalates. The first time, state is rebuilt from
			// savedState. The second time, resetToDefaults runs. After that the call only
			// returns.
			if (intervalsAdapter == null) {
				logAdapterNull(true, "10");
				if (!hasErrorShown) {
					hasErrorShown = true;
					restoreState(savedState, true);
					invalidateMenu("22");
				} else if (!hasFatalErrorShown) {
					hasFatalErrorShown = true;
					resetToDefaults();
				}
				return;
			}
			final Interval interval = intervalsAdapter.getInterval(position);
			if (interval == null) {
				logIntervalNull(true, "6");
				return;
			}
			// A pending undo is dropped as soon as another row's menu is opened.
			dismissUndoSnackbar();

			// ignore repeated clicks within 500 ms
			long currentTime = System.currentTimeMillis();
			if (lastClickTime2 > currentTime - 500) {
				lastClickTime2 = currentTime;
				logFastDoubleClick("2");
				return;
			}
			lastClickTime2 = currentTime;

			if (toolbar != null) {
				AppUtils.hideKeyboard(toolbar);
			}

			intervalTypeMenu = new PopupMenuWrapper(
							new ContextThemeWrapper(getContext(), R.style.AppThemeWithAppTextColor), view,
							Gravity.START);
			final Menu menu = intervalTypeMenu.getMenu();
			intervalTypeMenu.getMenuInflater().inflate(R.menu.menu_interval_types, menu);
			// The current type is hidden from the menu, so choosing it again is not possible.
			int id = WorkoutManager.getMenuId(interval.type);
			if (id != 0) {
				MenuItem menuItem = menu.findItem(id);
				if (menuItem != null) menuItem.setVisible(false);
			}
			intervalTypeMenu.setOnMenuItemClickListener(item -> onIntervalTypeItemClick(interval, position, item));
			Analytics.logItemView("c_interval_type_actions");
			intervalTypeMenu.show();
		} catch (Throwable e) {
			Analytics.logException("174", e);
			// If the popup fails, an item list dialog with the same choices is shown instead.
			showIntervalTypeDialog(position);
		}
	}

	private boolean onIntervalTypeItemClick(Interval interval, int position, MenuItem item) {
		// The popup is closed before the action runs.
		dismissFirstPopup();

		switch (item.getItemId()) {
			case R.id.menu_prepare:
				setIntervalType(0, interval, position);
				return true;
			case R.id.menu_work:
				setIntervalType(1, interval, position);
				return true;
			case R.id.menu_rest:
				setIntervalType(2, interval, position);
				return true;
			case R.id.menu_rest_between_tabatas:
				setIntervalType(3, interval, position);
				return true;
			case R.id.menu_cool_down:
				setIntervalType(4, interval, position);
				return true;
			case R.id.menu_delete:
				deleteInterval(position);
				return true;
			default:
				logUnexpected("5");
				return false;
		}
	}

	private void showIntervalTypeDialog(int position) {
		try {
			if (intervalsAdapter == null) {
				logAdapterNull(true, "20");
				return;
			}
			final Interval interval = intervalsAdapter.getInterval(position);
			if (interval == null) {
				logIntervalNull(true, "10");
				return;
			}

			ArrayList<String> types = new ArrayList<>();
			types.add(ResourceUtils.getString(R.string.title_prepare));
			types.add(ResourceUtils.getString(R.string.title_work));
			types.add(ResourceUtils.getString(R.string.title_rest));
			types.add(ResourceUtils.getString(R.string.rest_between_tabatas));
			types.add(ResourceUtils.getString(R.string.cool_down));
			types.add(ResourceUtils.getString(R.string.tabata_delete));

			// The current type's label is removed, so the dialog matches the popup.
			switch (WorkoutManager.getMenuId(interval.type)) {
				case R.id.menu_prepare:
					types.remove(ResourceUtils.getString(R.string.title_prepare));
					break;
				case R.id.menu_work:
					types.remove(ResourceUtils.getString(R.string.title_work));
					break;
				case R.id.menu_rest:
					types.remove(ResourceUtils.getString(R.string.title_rest));
					break;
				case R.id.menu_rest_between_tabatas:
					types.remove(ResourceUtils.getString(R.string.rest_between_tabatas));
					break;
				case R.id.menu_cool_down:
					types.remove(ResourceUtils.getString(R.string.cool_down));
					break;
				default:
					logUnexpected("6");
					break;
			}

			final String[] items = types.toArray(new String[0]);
			intervalTypeDialog = new AlertDialog.Builder(requireContext(),
							R.style.DialogStyleWithAppTextColor)
							.setItems(items, (d, w) -> onIntervalTypeDialogClick(items, interval,
											position, d, w)).create();
			intervalTypeDialog.show();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("676", e, R.string.message_unknown_error);
		}
	}

	private void onIntervalTypeDialogClick(String[] items, Interval interval, int position,
					DialogInterface d, int which) {
		try {
			String selectedItem = items[which];
			if (!AppUtils.isEmpty(selectedItem)) {
				// Labels map to the same type numbers the popup uses: prepare 0, work 1, rest 2,
				// rest between 3, cool down 4.
				if (selectedItem.equals(ResourceUtils.getString(R.string.title_prepare))) {
					setIntervalType(0, interval, position);
				} else if (selectedItem.equals(ResourceUtils.getString(R.string.title_work))) {
					setIntervalType(1, interval, position);
				} else if (selectedItem.equals(ResourceUtils.getString(R.string.title_rest))) {
					setIntervalType(2, interval, position);
				} else if (selectedItem
								.equals(ResourceUtils.getString(R.string.rest_between_tabatas))) {
					setIntervalType(3, interval, position);
				} else if (selectedItem.equals(ResourceUtils.getString(R.string.cool_down))) {
					setIntervalType(4, interval, position);
				} else if (selectedItem.equals(ResourceUtils.getString(R.string.tabata_delete))) {
					deleteInterval(position);
				} else {
					logUnexpected("7");
				}
			} else {
				logUnexpected("8");
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1425", e, R.string.message_unknown_error);
		}
	}

	private void setIntervalType(int type, Interval interval, int position) {
		try {
			Analytics.logViewItem("c_interval_type_action_update", String.valueOf(type));
			// The type is changed on the interval object before the adapter check, so it stays
			// changed even if the redraw is skipped.
			interval.type = type;
			if (intervalsAdapter == null) {
				logAdapterNull(true, "21");
				return;
			}
			intervalsAdapter.notifyItemChanged(position);
			onValueChanged();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("675", e, R.string.message_unknown_error);
		}
	}

	private void deleteInterval(int position) {
		try {
			Analytics.logItemView("c_interval_type_action_delete");
			if (intervalsAdapter == null) {
				logAdapterNull(true, "18");
				return;
			}
			// The interval is removed from the adapter's own list, and an index out of range ends
			// in the catch.
			Interval interval = intervalsAdapter.getIntervals().remove(position);
			if (interval == null) {
				logIntervalNull(true, "11");
				return;
			}
			intervalsAdapter.notifyItemRemoved(position);
			// Later rows shift up, so they get the position payload.
			intervalsAdapter.notifyItemRangeChanged(position, intervalsAdapter.getItemCount() - position,
							CustomizeIntervalsAdapter.positionPayload);
			onValueChanged();
			updateHintVisibility();
			// Undo re-inserts the same object at the same position.
			showUndoSnackbar(interval, position);

			// hint about swipe-to-delete is shown a limited number of times
			int currentCount = AppPreferences.getSwipeToDeleteHintCount();
			// The swipe hint shows at most deleteMessageShownMax times overall and once per
			// fragment instance.
			if (currentCount < deleteMessageShownMax && !deleteHintShown) {
				deleteHintShown = true;
				ToastUtils.showLong(R.string.swipe_interval_to_delete_msg);
				AppPreferences.setSwipeToDeleteHintCount(null, currentCount + 1);
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("173", e, R.string.message_unknown_error);
		}
	}

	@Override
	public void onTitleMenuRequested(int position, View view) {
		try {
			if (intervalsAdapter == null) {
				logAdapterNull(true, "25");
				if (!hasErrorShown) {
					hasErrorShown = true;
					restoreState(savedState, true);
					invalidateMenu("27");
				} else if (!hasFatalErrorShown) {
					hasFatalErrorShown = true;
					resetToDefaults();
				}
				return;
			}
			final Interval interval = intervalsAdapter.getInterval(position);
			if (interval == null) {
				logIntervalNull(true, "13");
				return;
			}
			// As with the type menu, a pending undo is dropped first.
			dismissUndoSnackbar();

			// ignore repeated clicks within 500 ms
			long currentTime = System.currentTimeMillis();
			if (lastClickTime2 > currentTime - 500) {
				lastClickTime2 = currentTime;
				logFastDoubleClick("9");
				return;
			}
			lastClickTime2 = currentTime;

			if (toolbar != null) {
				AppUtils.hideKeyboard(toolbar);
			}

			intervalTitleMenu = new PopupMenuWrapper(
							new ContextThemeWrapper(getContext(), R.style.AppThemeWithAppTextColor), view,
							Gravity.END);
			final Menu menu = intervalTitleMenu.getMenu();
			intervalTitleMenu.getMenuInflater().inflate(R.menu.menu_interval_add, menu);
			// The tempo item is shown only for reps-mode intervals with a positive reps count.
			if (interval.isRepsMode && interval.reps > 0) {
				MenuItem tempoItem = menu.findItem(R.id.menu_set_tempo);
				if (tempoItem != null) {
					if (interval.bpm > 0) {
						tempoItem.setTitle(TimeFormatter.formatMetronomeBpmShort(interval.bpm));
						tempoItem.setIcon(ResourceUtils.getDrawable(R.drawable.ic_reset_tempo));
					}
					tempoItem.setVisible(true);
				}
			}

			MenuItem addImageItem = menu.findItem(R.id.menu_add_image);
			if (addImageItem != null) addImageItem.setTitle(!interval.hasImage()
							? R.string.add_image : R.string.change_image);

			// Duplicating values needs at least two intervals, so a single row hides the item.
			if (intervalsAdapter.getItemCount() <= 1) {
				MenuItem duplicateItem = menu.findItem(R.id.menu_duplicate_values);
				if (duplicateItem != null) duplicateItem.setVisible(false);
			}
			intervalTitleMenu.setOnMenuItemClickListener(item -> onIntervalTitleItemClick(interval, position, item));
			Analytics.logItemView("c_interval_title_actions");
			intervalTitleMenu.show();
		} catch (Throwable e) {
			Analytics.logException("1654", e);
			showIntervalTitleDialog(position);
		}
	}

	private boolean onIntervalTitleItemClick(Interval interval, int position, MenuItem item) {
		// The popup is closed before the action runs.
		dismissSecondPopup();

		switch (item.getItemId()) {
			case R.id.menu_set_tempo:
				showBpmDialog(interval, position);
				return true;
			case R.id.menu_add_image:
				showImageDialog(interval, position);
				return true;
			case R.id.menu_new_interval_above:
				Analytics.logItemView("c_interval_title_action_new_interval_above");
				// Opening the fab menu and setting editIndex only prepares the insertion; it
				// happens when a type is picked. For position 3, above inserts at 3 and below at
				// 4.
				fabMenu.open(fabMenu.isAnimated());
				editIndex = position;
				return true;
			case R.id.menu_new_interval_below:
				Analytics.logItemView("c_interval_title_action_new_interval_below");
				fabMenu.open(fabMenu.isAnimated());
				editIndex = position + 1;
				return true;
			case R.id.menu_duplicate_values:
				showDuplicateValuesDialog(interval);
				return true;
			default:
				logUnexpected("19");
				return false;
		}
	}

	private void showIntervalTitleDialog(int position) {
		try {
			if (intervalsAdapter == null) {
				logAdapterNull(true, "26");
				return;
			}
			final Interval interval = intervalsAdapter.getInterval(position);
			if (interval == null) {
				logIntervalNull(true, "14");
				return;
			}

			ArrayList<String> types = new ArrayList<>();
			// Same items as the popup, in a dialog; the tempo and duplicate items follow the same
			// conditions.
			if (interval.isRepsMode && interval.reps > 0) {
				types.add(ResourceUtils.getString(R.string.set_tempo));
			}
			types.add(ResourceUtils.getString(interval.hasImage()
							? R.string.change_image : R.string.add_image));
			types.add(ResourceUtils.getString(R.string.new_interval_above));
			types.add(ResourceUtils.getString(R.string.new_interval_below));
			if (intervalsAdapter.getItemCount() > 1) {
				types.add(ResourceUtils.getString(R.string.duplicate_values));
			}

			final String[] items = types.toArray(new String[0]);
			intervalTitleDialog = new AlertDialog.Builder(requireContext(),
							R.style.DialogStyleWithAppTextColor)
							.setItems(items, (d, w) -> onIntervalTitleDialogClick(items, interval,
											position, d, w)).create();
			intervalTitleDialog.show();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1656", e, R.string.message_unknown_error);
		}
	}

	private void onIntervalTitleDialogClick(String[] items, Interval interval, int position,
					DialogInterface d, int which) {
		try {
			String selectedItem = items[which];
			if (!AppUtils.isEmpty(selectedItem)) {
				if (selectedItem.equals(ResourceUtils.getString(R.string.set_tempo))) {
					showBpmDialog(interval, position);
				} else if (selectedItem
								.equals(ResourceUtils.getString(R.string.change_image))
								|| selectedItem
								.equals(ResourceUtils.getString(R.string.add_image))) {
					showImageDialog(interval, position);
				} else if (selectedItem
								.equals(ResourceUtils.getString(R.string.new_interval_above))) {
					Analytics.logItemView("c_interval_title_action_new_interval_above");
					fabMenu.open(fabMenu.isAnimated());
					editIndex = position;
				} else if (selectedItem
								.equals(ResourceUtils.getString(R.string.new_interval_below))) {
					Analytics.logItemView("c_interval_title_action_new_interval_below");
					fabMenu.open(fabMenu.isAnimated());
					editIndex = position + 1;
				} else if (selectedItem
								.equals(ResourceUtils.getString(R.string.duplicate_values))) {
					showDuplicateValuesDialog(interval);
				} else {
					logUnexpected("20");
				}
			} else {
				logUnexpected("21");
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1655", e, R.string.message_unknown_error);
		}
	}

	private void showDuplicateValuesDialog(Interval interval) {
		try {
			if (intervalsAdapter == null) {
				logAdapterNull(true, "23");
				if (!hasErrorShown) {
					hasErrorShown = true;
					restoreState(savedState, true);
					invalidateMenu("24");
				} else if (!hasFatalErrorShown) {
					hasFatalErrorShown = true;
					resetToDefaults();
				}
				return;
			}
			Analytics.logItemView("c_interval_title_action_duplicate_values");
			// The dialog is told which kinds of values exist in the list, so it can offer only
			// those.
			DuplicateValuesDialog.newInstance(interval.type, interval.time, interval.isRepsMode,
							interval.reps, interval.bpm, interval.description,
							TabataIntervals.hasDescriptions(intervalsAdapter.getIntervals()), interval.url,
							TabataIntervals.hasImages(intervalsAdapter.getIntervals()),
							TabataIntervals.hasRepsIntervals(intervalsAdapter.getIntervals()),
							TabataIntervals.hasBpmIntervals(intervalsAdapter.getIntervals()))
							.show(getChildFragmentManager(), null);
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1478", e, R.string.message_unknown_error);
		}
	}

	public void applyDuplicateValues(boolean applyTime, boolean resetRepsMode, boolean applyBpm,
					boolean applyDesc, boolean applyImage, boolean allTypes, int type, int time,
					boolean isRepsMode, int reps, int bpm, String description, String url) {
		try {
			// Nothing chosen shows a message and changes nothing.
			if (!applyTime && !applyDesc && !applyImage && !applyBpm) {
				ToastUtils.show(R.string.dialog_duplicate_values_nothing_selected);
				return;
			}
			if (intervalsAdapter == null) {
				logAdapterNull(true, "24");
				if (!hasErrorShown) {
					hasErrorShown = true;
					restoreState(savedState, true);
					invalidateMenu("25");
				} else if (!hasFatalErrorShown) {
					hasFatalErrorShown = true;
					resetToDefaults();
				}
				return;
			}

			boolean hasChanges = false;
			// Empty strings become null before being copied to the intervals.
			if (AppUtils.isEmpty(description)) description = null;
			if (AppUtils.isEmpty(url)) url = null;
			for (Interval interval : intervalsAdapter.getIntervals()) {
				if (interval == null) continue;
				// With allTypes false only intervals of the given type change; with type 1 only
				// work intervals.
				if (!allTypes && interval.type != type) continue;

				if (applyTime) {
					// A reps-mode source switches every target to reps mode with its count. A time
					// source changes reps-mode targets only when resetRepsMode is set, and
					// otherwise only sets the time.
					if (isRepsMode) {
						if (!hasChanges && !interval.isRepsMode) hasChanges = true;
						interval.isRepsMode = true;
						interval.reps = reps;
					} else if (interval.isRepsMode) {
						if (resetRepsMode) {
							if (!hasChanges) hasChanges = true;
							interval.isRepsMode = false;
							interval.time = time;
						}
					} else {
						if (!hasChanges && interval.time != time) hasChanges = true;
						interval.time = time;
					}
				}

				// The tempo is copied only between intervals that are both in reps mode with a
				// positive count.
				if (applyBpm && isRepsMode && reps > 0 && interval.isRepsMode && interval.reps > 0) {
					if (!hasChanges && interval.bpm != bpm) hasChanges = true;
					interval.bpm = bpm;
				}

				if (applyDesc) {
					// Only the first detected change matters, and null and "" count as equal in
					// the comparison.
					if (!hasChanges) {
						String oldDescription = interval.description != null && interval.hasDescription()
										? interval.description : "";
						String newDescription = !AppUtils.isEmpty(description) ? description : "";
						if (!oldDescription.equals(newDescription)) hasChanges = true;
					}
					interval.description = description;
				}

				if (applyImage) {
					if (!hasChanges) {
						String oldUrl = interval.url != null && interval.hasImage()
										? interval.url : "";
						String newUrl = !AppUtils.isEmpty(url) ? url : "";
						if (!oldUrl.equals(newUrl)) hasChanges = true;
					}
					interval.url = url;
				}
			}

			// The list is redrawn and the summary refreshed only when something actually changed.
			if (hasChanges) {
				intervalsAdapter.notifyDataSetChanged();
				onValueChanged();
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1479", e, R.string.message_unknown_error);
		}
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		// Drags start only here, since long-press dragging is off.
		if (itemTouchHelper != null) {
			itemTouchHelper.startDrag(viewHolder);
		} else {
			logUnexpected("4");
		}
	}

	@Override
	public void onIntervalRemoved(Interval interval, int position) {
		Analytics.logItemView("c_interval_dismiss");
		if (intervalsAdapter == null) {
			logAdapterNull(true, "14");
			return;
		}
		if (interval == null) {
			logIntervalNull(true, "2");
			return;
		}
		// Nothing is removed from the list here; the removal is only reported to the adapter, with
		// the same refresh and undo as deleteInterval.
		intervalsAdapter.notifyItemRemoved(position);
		intervalsAdapter.notifyItemRangeChanged(position, intervalsAdapter.getItemCount() - position, CustomizeIntervalsAdapter.positionPayload);
		onValueChanged();
		updateHintVisibility();

		showUndoSnackbar(interval, position);
	}

	private void showUndoSnackbar(Interval interval, int position) {
		if (interval == null) {
			logIntervalNull(false, "3");
			return;
		}
		try {
			// The undo snackbar is not shown over the update snackbar.
			if (snackbar != null && snackbar.isShown()) {
				return;
			}
			String title = ResourceUtils.getString(WorkoutManager.getUndoTitleRes(interval.type), ResourceUtils.getString(WorkoutManager.getTitleStringRes(interval.type)));
			deleteSnackbar = Snackbar.make(snackbarContainer, title, Snackbar.LENGTH_LONG);
			deleteSnackbar.getView().setBackgroundColor(AppPreferences.hasColorId() ? ColorHelper.getBgColor(AppPreferences.getColorId()) : ColorHelper.primaryColor);
			deleteSnackbar.setAction(R.string.action_undo, v -> undoDelete(interval, position, v))
					.setActionTextColor(Color.WHITE).show();
			// Cleared for each new snackbar, so its undo works once.
			undoPressed = false;
			if (intervalsAdapter == null) {
				logAdapterNull(false, "12");
				return;
			}
			// When the last row was removed, position equals the new item count, and the list is
			// scrolled there in a posted step.
			if (intervalsAdapter.getItemCount() == position) {
				AppUtils.post(() -> scrollToPosition(position));
			}
		} catch (Throwable e) {
			Analytics.logException("176", e);
		}
	}

	private void undoDelete(Interval interval, int position, View v) {
		try {
			// A second tap on the same snackbar is logged and ignored.
			if (undoPressed) {
				logFastUndoClick("1");
				return;
			}
			if (intervalsAdapter == null) {
				logAdapterNull(true, "11");
				return;
			}
			Analytics.logItemView("c_interval_delete_undo");

			undoPressed = true;

			// The interval goes back at the position it had when it was removed.
			intervalsAdapter.addInterval(interval, position);
			intervalsAdapter.notifyItemInserted(position);
			intervalsAdapter.notifyItemRangeChanged(position, intervalsAdapter.getItemCount() - position, CustomizeIntervalsAdapter.positionPayload);
			onValueChanged();
			updateHintVisibility();

			if (recyclerView != null) {
				recyclerView.scrollToPosition(position);
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("175", e, R.string.message_unknown_error);
		}
	}

	private void dismissUndoSnackbar() {
		// Only a visible snackbar is dismissed; a dismiss failure is logged.
		if (deleteSnackbar != null && deleteSnackbar.isShown()) {
			try {
				deleteSnackbar.dismiss();
			} catch (Throwable e) {
				Analytics.logException("549", e);
			}
		}
	}

	private void dismissMessageSnackbar() {
		if (snackbar != null && snackbar.isShown()) {
			try {
				snackbar.dismiss();
			} catch (Throwable e) {
				Analytics.logException("1377", e);
			}
		}
	}

	private void dismissFirstPopup() {
		// Each of these dismiss helpers acts only on a popup or dialog that is showing and logs
		// any failure, so onDestroy can call all of them.
		if (intervalTypeMenu != null && intervalTypeMenu.isShowing()) {
			try {
				intervalTypeMenu.dismiss();
			} catch (Throwable e) {
				Analytics.logException("617", e);
			}
		}
	}

	private void dismissFirstDialog() {
		if (intervalTypeDialog != null && intervalTypeDialog.isShowing()) {
			try {
				intervalTypeDialog.dismiss();
			} catch (Throwable e) {
				Analytics.logException("677", e);
			}
		}
	}

	private void dismissSecondPopup() {
		if (intervalTitleMenu != null && intervalTitleMenu.isShowing()) {
			try {
				intervalTitleMenu.dismiss();
			} catch (Throwable e) {
				Analytics.logException("1657", e);
			}
		}
	}

	private void dismissSecondDialog() {
		if (intervalTitleDialog != null && intervalTitleDialog.isShowing()) {
			try {
				intervalTitleDialog.dismiss();
			} catch (Throwable e) {
				Analytics.logException("1658", e);
			}
		}
	}

	private void dismissThirdPopup() {
		if (tempoImageMenu != null && tempoImageMenu.isShowing()) {
			try {
				tempoImageMenu.dismiss();
			} catch (Throwable e) {
				Analytics.logException("1786", e);
			}
		}
	}

	private void dismissThirdDialog() {
		if (imageChoiceDialog != null && imageChoiceDialog.isShowing()) {
			try {
				imageChoiceDialog.dismiss();
			} catch (Throwable e) {
				Analytics.logException("1787", e);
			}
		}
	}

	private ArrayList<Suggestion> buildSuggestions(boolean isImage, int editedIntervalIndex /* or lastEdited index */, int suggestionsLimit, String targetDescription) {
		ArrayList<Suggestion> suggestions = new ArrayList<>();
		LinkedHashSet<Suggestion> collectedSuggestions = new LinkedHashSet<Suggestion>();
		try {
			// Without an adapter an empty list is returned.
			if (intervalsAdapter == null) {
				logAdapterNull(false, "13");
				return suggestions;
			}

			ArrayList<Interval> intervals = intervalsAdapter.getIntervals();

			// The edited index is compared with the stored description or image index. At or past
			// it, earlier intervals are collected first, otherwise later ones. The LinkedHashSet
			// keeps that first-insertion order and drops repeats, so the side collected first
			// leads the suggestions. Example: descriptionIndex 3 and edited index 5 collect 4, 3,
			// 2, 1, 0, then 6 onward.
			if (isImage ? editedIntervalIndex - imageIndex >= 0 : editedIntervalIndex - descriptionIndex >= 0) {
				// check suggestions before having priority
				collectSuggestionsBefore(isImage, editedIntervalIndex, collectedSuggestions, intervals);
				collectSuggestionsAfter(isImage, editedIntervalIndex, collectedSuggestions, intervals);
			} else {
				// check suggestions after having priority
				collectSuggestionsAfter(isImage, editedIntervalIndex, collectedSuggestions, intervals);
				collectSuggestionsBefore(isImage, editedIntervalIndex, collectedSuggestions, intervals);
			}

			// Callers pass the interval type as suggestionsLimit, in the same position where
			// simple mode passes 1 or 2.
			TabataStorage.collectSuggestions(isImage, suggestions, collectedSuggestions, suggestionsLimit, targetDescription);
		} catch (Throwable e) {
			Analytics.logException("177", e);
		}
		return suggestions;
	}

	static void collectSuggestionsBefore(boolean isImage, int editedIntervalIndex /* or lastEdited index */,
										  LinkedHashSet<Suggestion> collectedSuggestions, ArrayList<Interval> intervals) {
		Interval item;
		// Walks from the nearest earlier interval back to position 0: from index 5 it visits 4, 3,
		// 2, 1, 0.
		for (int i = editedIntervalIndex - 1; i >= 0; i--) {
			item = intervals.get(i);
			if (item == null) continue;
			// An interval counts only with a non-null value its hasImage or hasDescription
			// accepts.
			if (isImage && item.url != null && item.hasImage()) {
				collectedSuggestions.add(new Suggestion(item.type, item.url));
			} else if (!isImage && item.description != null && item.hasDescription()) {
				collectedSuggestions.add(new Suggestion(item.type, item.description));
			}
		}
	}

	static void collectSuggestionsAfter(boolean isImage, int editedIntervalIndex /* or lastEdited index */,
										  LinkedHashSet<Suggestion> collectedSuggestions, ArrayList<Interval> intervals) {
		Interval item;
		final int size = intervals.size();
		// Walks from the next interval to the end of the list: from index 5 in a list of 8 it
		// visits 6 and 7.
		for (int i = editedIntervalIndex + 1; i < size; i++) {
			item = intervals.get(i);
			if (item == null) continue;
			if (isImage && item.url != null && item.hasImage()) {
				collectedSuggestions.add(new Suggestion(item.type, item.url));
			} else if (!isImage && item.description != null && item.hasDescription()) {
				collectedSuggestions.add(new Suggestion(item.type, item.description));
			}
		}
	}

	@Override
	public void onDestroy() {
		// Every snackbar, popup, dialog, tooltip and animation is closed, and the update listener
		// and Google Fit client are released before the fragment goes.
		dismissUndoSnackbar();
		dismissMessageSnackbar();
		dismissFirstPopup();
		dismissFirstDialog();
		dismissSecondPopup();
		dismissSecondDialog();
		dismissThirdPopup();
		dismissThirdDialog();
		cancelTooltips();
		cancelRecyclerTooltips();
		cancelAnimations();
		releaseInstallUpdate();
		if (getTabataActivity() != null) {
			getTabataActivity().disconnectClient();
		}
		super.onDestroy();
	}

	private void cancelAnimations() {
		// Both groups are ended, not cancelled, so views end at their final colours and alpha.
		cancelValueAnimators();
		cancelObjectAnimator();
	}

	private void cancelValueAnimators() {
		try {
			// Ending the menu button animator also runs its end listener, which applies the final
			// fab colours.
			if (backgroundColorAnimator != null && backgroundColorAnimator.isRunning()) {
				backgroundColorAnimator.end();
			}
			if (statusBarColorAnimator != null && statusBarColorAnimator.isRunning()) {
				statusBarColorAnimator.end();
			}
			if (menuButtonColorAnimator != null && menuButtonColorAnimator.isRunning()) {
				menuButtonColorAnimator.end();
			}
		} catch (Throwable e) {
			Analytics.logException("178", e);
		}
	}

	private void cancelObjectAnimator() {
		try {
			if (hintAnimator != null && hintAnimator.isRunning()) {
				hintAnimator.end();
			}
		} catch (Throwable e) {
			Analytics.logException("612", e);
		}
	}

	private void releaseInstallUpdate() {
		// Both fields are cleared only when a manager exists; a listener without a manager keeps
		// its field.
		if (installStateListener != null) {
			if (appUpdateManager != null) {
				try {
					appUpdateManager.unregisterListener(installStateListener);
				} catch (Throwable e) {
					Analytics.logException("1380", e);
				}
				installStateListener = null;
				appUpdateManager = null;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The bundle is stored under the simple class name. If saveState returns early or throws,
		// whatever savedState already held is stored, possibly null.
		super.onSaveInstanceState(outState);
		try {
			saveState();
			outState.putBundle(getClass().getSimpleName(), savedState);
		} catch (Throwable e) {
			Analytics.logException("179", e);
		}
	}

	private void saveState() {
		// Without an activity nothing is saved and savedState keeps its old contents.
		if (getActivity() == null) return;
		try {
			if (AppPreferences.hasIntervals()) {
				// With no adapter, nothing is saved and savedState keeps its previous contents.
				if (intervalsAdapter == null) return;
				// The capacity hints only size the Bundle; keys beyond them still fit.
				savedState = new Bundle(9);
				savedState.putInt(KEY_CYCLE, intervalsSetsCount);
				savedState.putBoolean(KEY_DO_NOT_REPEAT, doNotRepeatFirstAndLast);
				savedState.putBoolean(KEY_TRY_MODE_ON, intervalsSkipLastRest);
				savedState.putInt(KEY_DESCRIPTION_INDEX, descriptionIndex);
				savedState.putInt(KEY_IMAGE_INDEX, imageIndex);
				// The adapter's own list is put into the Bundle, not a copy.
				savedState.putParcelableArrayList(KEY_CUSTOM_INTERVALS, intervalsAdapter.getIntervals());
			} else {
				savedState = new Bundle(20);
				savedState.putInt(KEY_PREPARE, prepare.getValue());
				savedState.putInt(KEY_WORK, work.getValue());
				savedState.putBoolean(KEY_WORK_REPS_MODE, work.isRepsModeOn());
				savedState.putInt(KEY_WORK_COUNT, work.getRepsCount());
				savedState.putInt(KEY_WORK_BPM, work.getBpm());
				savedState.putString(KEY_WORK_DESCRIPTION, work.getDescription());
				savedState.putString(KEY_WORK_IMAGE, work.getImage());
				savedState.putInt(KEY_REST, rest.getValue());
				savedState.putBoolean(KEY_REST_REPS_MODE, rest.isRepsModeOn());
				savedState.putInt(KEY_REST_COUNT, rest.getRepsCount());
				savedState.putInt(KEY_REST_BPM, rest.getBpm());
				savedState.putString(KEY_REST_DESCRIPTION, rest.getDescription());
				savedState.putString(KEY_REST_IMAGE, rest.getImage());
				savedState.putInt(KEY_CYCLES, cycles.getValue());
				savedState.putInt(KEY_TABATAS, tabatasCount.getValue());
				savedState.putInt(KEY_REST_BETWEEN, restBetweenTabatas.getValue());
				savedState.putInt(KEY_COOL_DOWN, coolDown.getValue());
			}
			// The per-set maps and the update flag are saved in both modes.
			savedState.putSerializable(KEY_DESCRIPTIONS, descriptionsById);
			savedState.putSerializable(KEY_IMAGES, imagesById);
			savedState.putBoolean(KEY_HAS_WORK_OUT, updateFlowStarted);
		} catch (Throwable e) {
			Analytics.logException("180", e);
		}
	}

	@Override
	public void onDestroyView() {
		// Saved before unbinding, while the rows can still be read; the next onCreateView restores
		// from it.
		saveState();
		super.onDestroyView();
		try {
			// Unbinding clears the bound views; the activity's toolbar views are dropped too.
			unbinder.unbind();
			toolbar = null;
			backgroundView = null;
			titleText = null;
		} catch (Throwable e) {
			Analytics.logException("181", e);
		}
	}

	/**
	 * Each log helper writes a debug line and reports it to Analytics under a fixed code. Most
	 * show the unknown-error toast only when asked; this one always does.
	 */
	private void logMissingTitleResId(int titleResId, String methodName) {
		String message = "titleResId " + titleResId + " is not defined in method " + methodName;
		Logger.d(message);
		Analytics.logException("438", new Exception(message));
		ToastUtils.showToast(R.string.message_unknown_error);
	}

	private void logIntervalsNull(boolean showToast, String methodName) {
		String message = "intervals == null in method " + methodName;
		Logger.d(message);
		Analytics.logException("439", new Exception(message));
		if (showToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	private void logIntervalNull(boolean showToast, String methodName) {
		String message = "interval == null in method " + methodName;
		Logger.d(message);
		Analytics.logException("440", new Exception(message));
		if (showToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	private void logNegativePosition(int position, boolean showToast, String methodName) {
		String message = "position < 0, position = " + position + " in method " + methodName;
		Logger.d(message);
		Analytics.logException("441", new Exception(message));
		if (showToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	private void logAdapterNull(boolean showToast, String methodName) {
		String message = "adapter == null in method " + methodName;
		Logger.d(message);
		Analytics.logException("442", new Exception(message));
		if (showToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	private void logIntervalsEmpty(boolean showToast, String methodName) {
		String message = "intervals null or empty in method " + methodName;
		Logger.d(message);
		Analytics.logException("443", new Exception(message));
		if (showToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	private void logActivityNull(boolean showToast, String methodName) {
		String message = "activity == null in method " + methodName;
		Logger.d(message);
		Analytics.logException("444", new Exception(message));
		if (showToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	/**
	 * Reported without a toast, since the user needs no notice.
	 */
	private void logUnexpected(String methodName) {
		String message = "should never happen in method " + methodName;
		Logger.d(message);
		Analytics.logException("501", new Exception(message));
	}

	private void logActionBarNull(boolean showToast, String methodName) {
		String message = "actionBar == null in method " + methodName;
		Logger.d(message);
		Analytics.logException("519", new Exception(message));
		if (showToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	/**
	 * These three report expected, harmless events such as fast double taps, without a toast.
	 */
	private void logFastUndoClick(String methodName) {
		String message = "not an error if happens rarely, fast undo double click in method " + methodName;
		Logger.d(message);
		Analytics.logException("583", new Exception(message));
	}

	private void logFabClickIgnored(String methodName) {
		String message = "not an error if happens rarely, click ignored because Of Fab in method " + methodName;
		Logger.d(message);
		Analytics.logException("909", new Exception(message));
	}

	private void logFastDoubleClick(String methodName) {
		String message = "not an error if happens rarely, fast double click in method " + methodName;
		Logger.d(message);
		Analytics.logException("1480", new Exception(message));
	}

	@Override
	public void onItemMoved(int fromPosition, int toPosition) {
	}
}
