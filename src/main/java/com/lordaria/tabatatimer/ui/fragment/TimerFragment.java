/*
 * Runs the workout timer screen. It reads the running timer state that AppPreferences and
 * WorkoutManager hold and draws it as time text, title, set or cycle text, a progress bar,
 * background colours and a list of intervals. Button presses and taps become numbered commands
 * sent through TimerListenerRegistry. The timer answers through onProgress with commands 50 to 54;
 * each answer first reloads the stored state with loadSettings and then redraws only the parts
 * that command affects. onCreate applies the stored Tabata's own settings over the global
 * preferences once, and onStart/onStop pair the progress listener, the wake lock and the posted
 * runnables. At interval type 5 the controls are hidden, and the screen shows a rating view,
 * finishes after a delay, or waits for a back press.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.adapter.TimerIntervalsAdapter;
import com.lordaria.tabatatimer.ui.dialog.CancelWorkoutDialog;
import com.lordaria.tabatatimer.ui.widget.AutoFitRobotoTextView;
import com.lordaria.tabatatimer.ui.widget.AutoFitRobotoTextViewWithHeightCalculation;
import com.lordaria.tabatatimer.ui.widget.RateView;
import com.lordaria.tabatatimer.util.AdManager;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ActivityFrameMetricsMonitor;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppRater;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.FitSessionManager;
import com.lordaria.tabatatimer.util.GlideRequests;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.bumptech.glide.RequestManager;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.common.decoration.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class TimerFragment extends Fragment
		implements TimerIntervalsAdapter.OnIntervalClickListener, RateView.RateHiddenListener,
				   BackPressHandler, TimerListenerRegistry.ProgressListener {

	/**
	 * Bound by ButterKnife in onCreateView and released by unbinder in onDestroyView, so these are
	 * only usable while the view exists; several methods null-check timer, progress or
	 * intervalsList because posted runnables can run after unbinding.
	 */
	@BindView(R.id.root) ViewGroup root;
	@BindView(R.id.title) AutoFitRobotoTextViewWithHeightCalculation title;
	@BindView(R.id.counter) TextView counter;
	@BindView(R.id.timer) AutoFitRobotoTextView timer;
	@BindView(R.id.cycle) TextView cycle;
	@BindView(R.id.topLeft) ImageButton topLeft;
	@BindView(R.id.topRight) ImageButton topRight;
	@BindView(R.id.bottomLeft) ImageButton bottomLeft;
	@BindView(R.id.bottomRight) ImageButton bottomRight;
	@BindView(R.id.progress) MaterialProgressBar progress;
	@BindView(R.id.recyclerView) RecyclerView intervalsList;
	/**
	 * Present only in the landscape layout; updateLayout, updateTimerSize and createRateView take
	 * a null divider to mean portrait.
	 */
	@BindView(R.id.divider) View landscapeDivider;

	/**
	 * This fragment's own sub-bundle, stored under the class simple name. onCreate takes it from
	 * the saved state, onCreateView passes it to restoreState, and saveState rebuilds it from the
	 * current flags.
	 */
	@Nullable private Bundle savedState;

	/**
	 * The fragment's working list of intervals, filled by ensureIntervals from WorkoutManager's
	 * list through TabataIntervals.copyIntervals, or from the stored JSON. addTime changes entries
	 * of this list in place so the visible list shows the new values.
	 */
	private ArrayList<Interval> intervals;
	private boolean hasImages;
	/**
	 * currentInterval is the entry at currentIntervalIndex, set only by ensureInterval. An index
	 * of -1 means the index was never loaded; initIntervalIndex detects that and reloads it from
	 * the stored timer state.
	 */
	private Interval currentInterval;
	private int currentIntervalIndex = -1;
	private boolean paused;
	/**
	 * Computed lazily by the wake lock methods from TabataIntervals.hasRepsWithoutBpm; null means
	 * not computed yet, and it is never reset afterwards.
	 */
	@Nullable private Boolean allRepsMode;

	/**
	 * A snapshot of the stored timer state, overwritten on every loadSettings call;
	 * updateTimerText and updateProgress read these fields, never the preferences directly.
	 */
	private int timeLeft;
	private int remainingReps;

	/**
	 * Whole-workout total and elapsed values: they set the progress bar's maximum and position and
	 * bound the wake lock timeout.
	 */
	private int totalDuration;
	private int intervalElapsed;
	/**
	 * wakeLockExpiry is the wall-clock time when the current timed acquire runs out, and 0 after a
	 * release; extendWakeLock compares the time still needed against it.
	 */
	private PowerManager.WakeLock wakeLock;
	private long wakeLockExpiry;

	/**
	 * The title text and whether its change should fade, both taken from preferences by
	 * loadSettings; titleAnimator keeps the running fade so updateTitle and cancelAnimations can
	 * end it.
	 */
	private boolean titleAnimated;
	@Nullable private String titleTimeOrText;
	private AnimatorSet titleAnimator;

	/**
	 * counterStartTime stays -1 until scheduleCounter first runs and goes back to -1 once the
	 * frame metrics sample is full; onProgress moves it to now only while it is positive.
	 */
	private final boolean supportsCounter = AppPreferences.isCounterSupported();
	private long counterStartTime = -1;
	private Runnable counterRunnable;
	private Runnable indeterminateRunnable;

	/**
	 * scrollPending is set when a scroll happens before the list has its bottom padding;
	 * updateTimerSize scrolls again once it has set that padding.
	 */
	private LinearLayoutManager layoutManager;
	private boolean scrollPending;

	/**
	 * finishRunnable exists only while a delayed finish is scheduled; cancelFinishScheduled clears
	 * it, and handleBackPress reads its presence.
	 */
	@Nullable private Runnable finishRunnable;
	private boolean rateShown, rated, soundRated;
	private int rateState;
	/**
	 * When true, the bottom buttons act as previous and next whatever actions are configured for
	 * them; refresh flips it as reps intervals without BPM come and go.
	 */
	private boolean swapBottomButtons;
	private boolean repsMode;
	private boolean listHidden;

	/**
	 * The rating view is added to root on demand by createRateView; rateRunnable, once made, is
	 * kept, and onPause uses its presence as the sign that a prompt was scheduled.
	 */
	@Nullable private RateView rateView;
	@Nullable private Runnable rateRunnable;

	/**
	 * Preference colours indexed by interval type 0 to 5, read once at construction;
	 * getStateColor, getStateTintColor and getStateAltColor derive the background, status bar and
	 * secondary progress shades from them.
	 */
	private final int stateColor0 = AppPreferences.getPrepareColor();
	private final int stateColor1 = AppPreferences.getWorkColor();
	private final int stateColor2 = AppPreferences.getRestColor();
	private final int stateColor3 = AppPreferences.getRestBetweenTabatasColor();
	private final int stateColor4 = AppPreferences.getCoolDownColor();
	private final int stateColor5 = AppPreferences.getFinishColor();

	/**
	 * Both margin styles require Marshmallow or later, so on older devices these flags are false
	 * whatever the preference says.
	 */
	private final boolean useIntervalMargins =
			AppPreferences.isIntervalMarginsEnabled() && AppUtils.hasMarshmallow();
	private final boolean useAltMargins =
			AppPreferences.isAltMarginsEnabled() && AppUtils.hasMarshmallow();

	/**
	 * The two colour animators run together in updateColors; endBackgroundAnimations jumps both to
	 * their final colour before a new change starts.
	 */
	private ObjectAnimator backgroundAnimator;
	private ValueAnimator statusBarAnimator;
	private int argbAnimationDuration;
	private int totalTimeAnimationDuration;
	private TimerIntervalsAdapter intervalsAdapter;

	/**
	 * Toast handles let each hint be shown again only after ToastUtils reports the previous one is
	 * no longer showing, so repeated taps do not stack toasts.
	 */
	private Toast intervalToast, longPressToast, disableClickToast, ttsToast, cycleToast;
	private int maxDisableClickMessages;

	/**
	 * Resource flags for the condensed set/cycle string: condensedSetCycle always uses it, and
	 * condensedSetCycleTen only when a count is above nine.
	 */
	private boolean condensedSetCycle, condensedSetCycleTen;

	/**
	 * The workout loaded in onCreate by the stored id, or null when no id is stored; its settings
	 * map supplies per-workout overrides and is where toggles write when it has the key.
	 */
	@Nullable private Tabata tabata;

	/**
	 * Milliseconds, set in initDurations; the delay is half the duration.
	 */
	private long finishSoundDuration, finishSoundDelay;

	private Unbinder unbinder;

	/**
	 * Global preference values read when the fragment is constructed. onCreate may replace many of
	 * the non-final ones with the tabata's own settings, so later code reads these fields for
	 * display and layout choices.
	 */
	private final boolean blackBackground = AppPreferences.isUseBlackColor();
	private final boolean tintProgress = AppPreferences.isColoredProgress();
	/**
	 * True only when dim screen is on and keep screen on is not set to off. Every wake lock call
	 * checks it, and the keep-screen-on button recomputes it.
	 */
	private boolean keepScreenOn =
			AppPreferences.getDimScreen() &&
					!AppPreferences.KEEP_SCREEN_OFF.equals(AppPreferences.getKeepScreenOn());
	private final boolean rateDisabled = AppPreferences.isRateDisabled();
	private final boolean rateEnabled = AppPreferences.isRateEnabled();
	private boolean soundEnabled = AppPreferences.getBackground();
	private boolean showFraction = AppPreferences.isShowFraction();
	private boolean showElapsedTime = AppPreferences.isShowElapsedTime();
	private boolean showRepsElapsed = AppPreferences.isShowRepsElapsed();
	private String topLeftButton = AppPreferences.getTopLeftButton();
	private String topRightButton = AppPreferences.getTopRightButton();
	private String bottomLeftButton = AppPreferences.getBottomLeftButton();
	private String bottomRightButton = AppPreferences.getBottomRightButton();
	/**
	 * When the bottom buttons are already previous and next, refresh never swaps them and
	 * applyInterval always draws them.
	 */
	private boolean defaultNavButtons = AppPreferences.BUTTON_PREVIOUS.equals(bottomLeftButton) &&
			AppPreferences.BUTTON_NEXT.equals(bottomRightButton);
	/**
	 * With no lock button configured, updateAllButtons leaves every button enabled and at full
	 * alpha.
	 */
	private boolean hasLockButton = AppPreferences.BUTTON_LOCK.equals(topLeftButton) ||
			AppPreferences.BUTTON_LOCK.equals(topRightButton) ||
			AppPreferences.BUTTON_LOCK.equals(bottomLeftButton) ||
			AppPreferences.BUTTON_LOCK.equals(bottomRightButton);
	/**
	 * The action run by a tap on the root view; hasCenterButton is false when it is none, and then
	 * updateRootClickListener installs no listener.
	 */
	@Nullable private String centerButton = AppPreferences.getTapOnScreenAction();
	private boolean hasCenterButton = !AppPreferences.BUTTON_NONE.equals(centerButton);
	// true when the pause action is available only through the center tap
	private boolean pauseOnlyOnCenterTap = hasCenterButton &&
			AppPreferences.BUTTON_PAUSE.equals(centerButton) &&
			!AppPreferences.BUTTON_PAUSE.equals(topRightButton) &&
			!AppPreferences.BUTTON_PAUSE.equals(topLeftButton) &&
			!AppPreferences.BUTTON_PAUSE.equals(bottomLeftButton) &&
			!AppPreferences.BUTTON_PAUSE.equals(bottomRightButton);
	/**
	 * In long press mode a plain click on a button only shows a use-long-press toast and the long
	 * click runs the action; otherwise the long click shows the button's name as a hint.
	 */
	private boolean longPressMode = AppPreferences.isLongPress();
	private boolean setCycleEnabled = AppPreferences.isSetCycleEnabled();
	private boolean showIntervalNumber = AppPreferences.isShowIntervalNumber();
	private boolean showTotalTime = AppPreferences.isShowTotalTime();
	private boolean ignoreIntervalClicks = AppPreferences.isDisableIntervalsClick();
	/**
	 * One of the TIMER_SIZE values; updateTimerSize logs an unknown value and then treats it like
	 * the big size.
	 */
	private String timerSize = AppPreferences.getTimerSize();
	private boolean showCounter = supportsCounter && AppPreferences.isShowCounter();
	private boolean confirmCancel = AppPreferences.isCancelTabataDialog();
	private boolean showProgress = AppPreferences.isShowProgressBar();
	/**
	 * Recomputed at the end of onCreate from premium status and the forced auto finish flag, so
	 * the preference value alone does not decide it.
	 */
	private boolean autoFinishDisabled = AppPreferences.isAutoFinishDisabled();
	private boolean screenLocked;
	/**
	 * Google Fit tracking; onStart starts a session and onPause ends it through
	 * AppPreferences.finishSession.
	 */
	private boolean trackStats = AppPreferences.isGoogleFit();
	private final boolean bluetoothSync = AppPreferences.isBluetoothSync();

	/**
	 * One builder shared by every formatHmsTime call in this fragment.
	 */
	private final StringBuilder timeBuilder = new StringBuilder(8);

	public static TimerFragment newInstance() {
		return new TimerFragment();
	}

	/**
	 * Reads resource durations first, then the saved sub-bundle, the interval list and the tabata
	 * overrides; the view-dependent restore happens later in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDurations();

		if (savedInstanceState != null) {
			savedState = savedInstanceState.getBundle(getClass().getSimpleName());
		}

		// skipIfNotNull false forces a fresh read of the interval list; if neither WorkoutManager
		// nor the stored JSON has intervals, ensureIntervals finishes the activity.
		ensureIntervals(false, "1");
		setHasOptionsMenu(true);
		condensedSetCycle =
				ResourceUtils.getBoolean(getContext(), R.bool.fragment_timer_set_cycle_condensed_no_spaces);
		condensedSetCycleTen =
				ResourceUtils.getBoolean(getContext(), R.bool.fragment_timer_set_cycle_condensed_no_spaces_ten);
		// A stored id that matches no tabata also leaves tabata null, and then all global values
		// stay.
		tabata = AppPreferences.hasId() ?
				TabataStorage.getById(AppPreferences.getId()) : null;

		// Each override applies only when the tabata's settings map holds that key, so a missing
		// key keeps the global value set in the field initialisers.
		if (tabata != null && tabata.settings != null && tabata.hasSettings()) {
			if (tabata.settings.containsKey(AppPreferences.KEY_SHOW_FRACTION)) {
				showFraction = AppPreferences.isShowFractionFor(tabata);
			}
			if (tabata.settings.containsKey(AppPreferences.KEY_SOUND_ENABLED)) {
				soundEnabled = AppPreferences.isVoiceAssistant(tabata);
			}
			if (tabata.settings.containsKey(AppPreferences.KEY_SHOW_INTERVAL_NUMBER)) {
				showIntervalNumber = AppPreferences.isShowIntervalNumberFor(tabata);
			}
			if (tabata.settings.containsKey(AppPreferences.KEY_SHOW_TOTAL_TIME)) {
				showTotalTime = AppPreferences.isShowTotalTimeFor(tabata);
			}
			if (tabata.settings.containsKey(AppPreferences.KEY_IGNORE_INTERVAL_CLICKS)) {
				ignoreIntervalClicks = AppPreferences.isIgnoreIntervalClicksFor(tabata);
			}
			if (tabata.settings.containsKey(AppPreferences.KEY_LONG_PRESS)) {
				longPressMode = AppPreferences.isLongPressFor(tabata);
			}
			if (tabata.settings.containsKey(AppPreferences.KEY_SET_CYCLE_ENABLED)) {
				setCycleEnabled = AppPreferences.isSetCycleEnabledFor(tabata);
			}
			if (tabata.settings.containsKey(AppPreferences.KEY_TIMER_SIZE)) {
				timerSize = AppPreferences.getTimerSize(tabata);
			}
			if (tabata.settings.containsKey(AppPreferences.KEY_SHOW_COUNTER)) {
				// The counter still requires supportsCounter, so a tabata cannot turn it on where
				// counters are unsupported.
				showCounter = supportsCounter && AppPreferences.isShowCounterFor(tabata);
			}
			if (tabata.settings.containsKey(AppPreferences.KEY_SHOW_ELAPSED_TIME)) {
				showElapsedTime = AppPreferences.isShowElapsedTimeFor(tabata);
			}
			if (tabata.settings.containsKey(AppPreferences.KEY_SHOW_REPS_ELAPSED)) {
				showRepsElapsed = AppPreferences.isShowRepsElapsedFor(tabata);
			}

			// These track which derived flags depend on a changed button. Any button affects
			// pauseOnlyOnCenterTap and hasLockButton; only bottom buttons affect defaultNavButtons.
			boolean renewButton = false;
			boolean renewNavButtons = false;
			boolean renewLockButton = false;

			if (tabata.settings.containsKey(AppPreferences.KEY_TOP_LEFT_BUTTON)) {
				topLeftButton = AppPreferences.getTopLeftButtonFor(tabata);
				renewButton = renewLockButton = true;
			}
			if (tabata.settings.containsKey(AppPreferences.KEY_TOP_RIGHT_BUTTON)) {
				topRightButton = AppPreferences.getTopRightButtonFor(tabata);
				renewButton = renewLockButton = true;
			}
			if (tabata.settings.containsKey(AppPreferences.KEY_BOTTOM_LEFT_BUTTON)) {
				bottomLeftButton = AppPreferences.getBottomLeftButtonFor(tabata);
				renewButton = renewNavButtons = renewLockButton = true;
			}
			if (tabata.settings.containsKey(AppPreferences.KEY_BOTTOM_RIGHT_BUTTON)) {
				bottomRightButton = AppPreferences.getBottomRightButtonFor(tabata);
				renewButton = renewNavButtons = renewLockButton = true;
			}

			if (renewNavButtons) {
				defaultNavButtons = AppPreferences.BUTTON_PREVIOUS.equals(bottomLeftButton) &&
						AppPreferences.BUTTON_NEXT.equals(bottomRightButton);
			}
			if (renewLockButton) {
				hasLockButton = AppPreferences.BUTTON_LOCK.equals(topLeftButton) ||
						AppPreferences.BUTTON_LOCK.equals(topRightButton) ||
						AppPreferences.BUTTON_LOCK.equals(bottomLeftButton) ||
						AppPreferences.BUTTON_LOCK.equals(bottomRightButton);
			}
			// Changing only the center button still has to recompute pauseOnlyOnCenterTap.
			if (tabata.settings.containsKey(AppPreferences.KEY_CENTER_BUTTON)) {
				centerButton = AppPreferences.getTapOnScreenAction(tabata);
				hasCenterButton = !AppPreferences.BUTTON_NONE.equals(centerButton);
				renewButton = true;
			}
			if (renewButton) {
				pauseOnlyOnCenterTap = hasCenterButton && AppPreferences.BUTTON_PAUSE.equals(centerButton) &&
						!AppPreferences.BUTTON_PAUSE.equals(topRightButton) &&
						!AppPreferences.BUTTON_PAUSE.equals(topLeftButton) &&
						!AppPreferences.BUTTON_PAUSE.equals(bottomLeftButton) &&
						!AppPreferences.BUTTON_PAUSE.equals(bottomRightButton);
			}

			if (tabata.settings.containsKey(AppPreferences.KEY_CONFIRM_CANCEL)) {
				confirmCancel = AppPreferences.isConfirmCancelFor(tabata);
			}
			if (tabata.settings.containsKey(AppPreferences.KEY_SHOW_PROGRESS)) {
				showProgress = AppPreferences.isShowProgressFor(tabata);
			}
			if (tabata.settings.containsKey(AppPreferences.KEY_AUTO_FINISH_DISABLED)) {
				autoFinishDisabled = AppPreferences.isAutoFinishDisabledFor(tabata);
			}
			// The tabata's own setting is read only when tracking is on globally, so a tabata can
			// switch tracking off but never on.
			if (trackStats && tabata.settings.containsKey(AppPreferences.KEY_TRACK_STATS)) {
				trackStats = AppPreferences.isTrackStatsFor(tabata);
			}
		}

		// Without premium, auto finish is always disabled; after that a forced auto finish turns
		// it back on, so the forced flag beats both the preference and premium. Example: no
		// premium and forced gives true, then false.
		if (!autoFinishDisabled && !PurchaseManager.hasPremium()) {
			autoFinishDisabled = true;
		}
		if (autoFinishDisabled && AppUtils.isAutoFinishForced()) {
			autoFinishDisabled = false;
		}
	}

	/**
	 * Example: if the resource gave 4 seconds, finishSoundDuration would be 4000 ms and
	 * finishSoundDelay 2000 ms; scheduleRate waits the delay and scheduleFinish waits the full
	 * duration.
	 */
	private void initDurations() {
		argbAnimationDuration =
				ResourceUtils.getInteger(R.integer.argb_timer_animation_duration);
		totalTimeAnimationDuration =
				ResourceUtils.getInteger(R.integer.total_time_remaining_animation_duration);
		maxDisableClickMessages =
				ResourceUtils.getInteger(R.integer.max_intervals_list_disable_click_message_count);

		final long finishSoundDurationInSeconds =
				ResourceUtils.getInteger(R.integer.finish_all_sound_duration_in_seconds);
		finishSoundDuration = finishSoundDurationInSeconds * 1000;
		finishSoundDelay = finishSoundDuration / 2;
	}

	/**
	 * The saved flags must be restored before updateLayout, because listHidden, which updateLayout
	 * reads, comes from restoreState.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_timer, container, false);
		unbinder = ButterKnife.bind(this, view);

		// With a black background updateColors is never called by refresh, so the root and system
		// bars stay black and only the progress bar may be tinted.
		if (blackBackground) {
			root.setBackgroundColor(Color.BLACK);
			setSystemBarColor(Color.BLACK);
		}

		restoreState(savedState);
		updateLayout();
		return view;
	}

	/**
	 * Status and navigation bars always get the same colour here; it does nothing when the
	 * fragment has no activity or window.
	 */
	private void setSystemBarColor(int color) {
		if (getActivity() == null || getActivity().getWindow() == null) {
			return;
		}

		getActivity().getWindow().setStatusBarColor(color);
		getActivity().getWindow().setNavigationBarColor(color);
	}

	/**
	 * Keys "1" to "8" must match the ones saveState writes. Without a saved bundle each flag is
	 * computed from the intervals; with one, the saved values keep the layout unchanged across
	 * recreation.
	 */
	private void restoreState(@Nullable Bundle savedInstanceState) {
		final boolean restored = savedInstanceState != null;
		rateShown = restored && savedInstanceState.getBoolean("1", false);
		rateState = restored ? savedInstanceState.getInt("2", 0) : 0;
		rated = restored && savedInstanceState.getBoolean("3", false);
		soundRated = restored && savedInstanceState.getBoolean("4", false);
		// Swapping starts on when the bottom buttons are already previous and next, since then
		// showing previous and next changes nothing.
		swapBottomButtons =
				restored ? savedInstanceState.getBoolean("5", defaultNavButtons) : defaultNavButtons;
		// Each ensureIntervals(true, ...) call returns at once when a list is already held, so
		// these lookups do not reload it.
		repsMode = restored ? savedInstanceState.getBoolean("6", false) :
				ensureIntervals(true, "15") && intervals != null &&
						TabataIntervals.hasRepsIntervals(intervals);
		hasImages = restored ? savedInstanceState.getBoolean("7", false) :
				ensureIntervals(true, "14") && intervals != null &&
						TabataIntervals.hasAnyImages(intervals);
		// The list is hidden only when set/cycle display is on and no interval has an image or a
		// description.
		listHidden = restored ? savedInstanceState.getBoolean("8", false) :
				setCycleEnabled && ensureIntervals(true, "4") && intervals != null && !hasImages &&
						!TabataIntervals.hasAnyDescriptions(intervals);
		// The lock state is not part of the saved bundle; it is always read from the stored timer
		// state.
		screenLocked = AppPreferences.isScreenLocked();
	}

	/**
	 * Shows or hides the progress bar, lets the timer take the list's space when the list is
	 * hidden, and defers the size calculation until layout is done.
	 */
	private void updateLayout() {
		progress.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);

		final boolean portrait = landscapeDivider == null;
		// With the list hidden, in portrait the timer stretches between title and cycle; in
		// landscape the divider is hidden and the LEFT_OF and START_OF rules are removed (anchor 0
		// drops a rule), so the timer spans the width.
		if (listHidden) {
			intervalsList.setVisibility(View.GONE);
			RelativeLayout.LayoutParams layoutParams =
					(RelativeLayout.LayoutParams) timer.getLayoutParams();
			if (portrait) {
				layoutParams.topMargin = 0;
				layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				layoutParams.addRule(RelativeLayout.BELOW, title.getId());
				layoutParams.addRule(RelativeLayout.ABOVE, cycle.getId());
			} else {
				landscapeDivider.setVisibility(View.GONE);
				layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
				layoutParams.addRule(RelativeLayout.START_OF, 0);
			}
			timer.setLayoutParams(layoutParams);
		}

		// The sizes come from measured view heights, which are known only after layout.
		AppUtils.runAfterLayout(timer, true, () -> updateTimerSize(portrait));
	}

	/**
	 * Works out the timer height from its width, gives the list the bottom padding that leaves its
	 * current row in view, and sets the text size to the timer height. Failures are logged and
	 * leave the layout as it was.
	 */
	private void updateTimerSize(boolean portrait) {
		if (timer != null) {
			try {
				final int intervalHeight = ResourceUtils.getDimensionPixelSize(getContext(),
						R.dimen.fragment_timer_interval_item_approximate_height);
				final int horizontalMargins = useIntervalMargins ? ResourceUtils.getDimensionPixelSize(getContext(),
						portrait ? R.dimen.fragment_timer_portrait_intervals_list_margin_left_right :
								R.dimen.half_left_right_padding) : 0;
				// A fifth of the horizontal margin, rounded; for example 20 px margins give a 4 px
				// bottom margin.
				final int marginBottom =
						useIntervalMargins ? Math.round(horizontalMargins * 0.2f) : 0;
				// Unmeasured or negative sizes are clamped to 0; a zero height then skips the
				// resizing further down.
				final int timerWidth = Math.max(timer.getWidth(), 0);
				final int timerHeight = Math.max(timer.getHeight(), 0);
				final int intervalsListHeight = Math.max(intervalsList.getHeight(), 0);

				int realTimerHeight = 0, intervalsListPadding = 0;
				if (portrait) {
					// Multi-window and picture-in-picture count only when the list is hidden, and
					// need Nougat or later for the activity calls.
					boolean multiWindow =
							listHidden && AppUtils.isAtLeastNougat() && getActivity() != null &&
									(getActivity().isInMultiWindowMode() || getActivity().isInPictureInPictureMode());
					boolean square;
					// Auto size uses the short timer only when images are shown in a visible list;
					// small uses it whenever the list is visible; big and unknown values never do.
					if (AppPreferences.TIMER_SIZE_AUTO.equals(timerSize)) {
						square = hasImages && !listHidden;
					} else if (AppPreferences.TIMER_SIZE_SMALL.equals(timerSize)) {
						square = !listHidden;
					} else {
						if (!AppPreferences.TIMER_SIZE_BIG.equals(timerSize)) {
							String message = "timerSize value " + timerSize + " is not defined";
							Logger.error(message);
							Analytics.logException("1716", new IllegalStateException(message));
						}
						square = false;
					}
					// Target height is 0.903 of the width, or half that when square or in
					// multi-window; for example a 1000 px wide timer gets 903 px, or 451 px.
					realTimerHeight =
							(int) (timerWidth * (square || multiWindow ? 0.4515f : 0.903f));

					// listHeight is room for two list rows with their margins. The timer sits
					// partly under the space above it (setViewHeight moves it up by height / 6.6),
					// so that sixth is added back when checking what is left for the list.
					if (!listHidden) {
						int listHeight = (horizontalMargins + intervalHeight) * 2;
						int timerAndListHeight = timerHeight + intervalsListHeight;
						// Shrinks the timer when the list would get too little room. Example:
						// timer 700 px, list 200 px, rows 100 px, no margins: 900 - 903 < 200 -
						// 136.8, so the available 700 becomes 700 + 700 / 6.6 × 1.16 = 823 px.
						if (timerAndListHeight - realTimerHeight <
								listHeight - (float) realTimerHeight / 6.6f) {
							float availableHeight = timerAndListHeight - listHeight;
							realTimerHeight = (int) (availableHeight + availableHeight / 6.6f * 1.16f);
						}

						// Padding that keeps the first row at the top of the space left, e.g. 900
						// - 823 + 124 - 100 - 0 = 101 px after the shrink above.
						intervalsListPadding =
								timerAndListHeight - realTimerHeight + (int) (realTimerHeight / 6.6f) -
										intervalHeight - marginBottom;
					}
				} else {
					// In landscape the list sits beside the timer, so the timer keeps its measured
					// height plus the same 1.16 / 6.6 share: 600 px becomes 705 px. The list
					// padding leaves one row visible at its top.
					float height = timerHeight;
					realTimerHeight = (int) (height + height / 6.6f * 1.16f);
					if (!listHidden) {
						intervalsListPadding =
								intervalsListHeight - intervalHeight - marginBottom;
					}
				}

				// Only a positive padding is applied; a zero or negative result keeps the list's
				// existing padding.
				if (!listHidden && intervalsListPadding > 0) {
					intervalsList.setPadding(0, 0, 0, intervalsListPadding);
				}
				// In portrait with the list hidden the timer already fills its space from
				// updateLayout, so only the text size is set.
				if (realTimerHeight > 0) {
					if (!listHidden || !portrait) {
						setViewHeight(timer, realTimerHeight);
					}
					timer.setAutoTextSize(TypedValue.COMPLEX_UNIT_PX, realTimerHeight);
				}

				// A scroll attempted before the padding existed is repeated now that the list has
				// it.
				if (scrollPending) {
					scheduleScroll();
					scrollPending = false;
				}
			} catch (Throwable e) {
				Analytics.logExceptionWithResId("475", e, R.string.message_unknown_error);
			}
		}

		// Switches the cycle view to RobotoTypefaces typeface 14 whenever updateCycleText would
		// choose the condensed string for this interval, keeping the typeface and the text in
		// step.
		if (cycle != null && supportsCounter && (condensedSetCycle || condensedSetCycleTen) &&
				ensureInterval(true, "37") && currentInterval != null && currentInterval.hasSets() &&
				currentInterval.tabatasCount > 1) {

			if (currentInterval.hasCycles()) {
				if (condensedSetCycle || currentInterval.tabatasCount > 9 ||
						currentInterval.cyclesCount > 9) {
					try {
						com.devspark.robototextview.RobotoTypefaces.setUpTypeface(cycle, 14);
					} catch (Throwable e) {
						Analytics.logExceptionWithResId("1209", e, R.string.message_unknown_error);
					}
				}
			} else {
				if (ensureIntervals(true, "11") && intervals != null) {
					// Same maximum that updateCycleText shows, the interval count minus one; e.g.
					// 12 intervals give 11, which is above nine.
					final int intervalsSize = intervals.size() - 1;
					if (condensedSetCycle || currentInterval.tabatasCount > 9 ||
							intervalsSize > 9) {
						try {
							com.devspark.robototextview.RobotoTypefaces.setUpTypeface(cycle, 14);
						} catch (Throwable e) {
							Analytics.logExceptionWithResId("1210", e, R.string.message_unknown_error);
						}
					}
				}
			}
		}
	}

	/**
	 * Example: at 660 px height the top margin becomes the initial margin resource minus 100 px,
	 * so a taller timer is pulled further up. Zero or negative heights are ignored.
	 */
	private void setViewHeight(View view, int height) {
		if (height > 0) {
			RelativeLayout.LayoutParams layoutParams =
					(RelativeLayout.LayoutParams) view.getLayoutParams();
			layoutParams.height = height;
			layoutParams.topMargin =
					ResourceUtils.getDimensionPixelSize(getContext(), R.dimen.fragment_timer_timer_initial_margin_top) -
							(int) (height / 6.6f);
			view.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Reloads the stored state and redraws for the interval reached while the fragment was
	 * stopped, registers for progress callbacks, and handles either the running case or type 5.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// True only when both the fragment and the interval held before the reload are in reps
		// mode; refresh refits the text only when this differs from the interval loaded now.
		boolean repsModeChanged =
				repsMode && currentInterval != null && currentInterval.isRepsMode;

		// refresh true reloads the list when WorkoutManager's size changed and re-resolves the
		// interval even if the index is unchanged.
		loadSettings(true, "1");
		if (ensureInterval(true, "41") && currentInterval != null) {
			// applyInterval draws buttons and the list before refresh, so refresh's swap of the
			// bottom buttons works on views already set up.
			applyInterval(currentInterval);
			refresh(repsModeChanged != currentInterval.isRepsMode);

			// Paired with removeProgressListener in onStop().
			TimerListenerRegistry.addProgressListener(this);
			if (currentInterval.type != 5) {
				// onStop() sends command 10 and sets this flag when leaving with sound off. Here the
				// flag is cleared, and command 10 is sent back only if the timer is still paused.
				if (AppPreferences.isPausedOnLeave()) {
					AppPreferences.setPausedOnLeave(null, false);
					if (paused) {
						sendCommand(10);
					}
				}
				// The stored session identifier marks that a session was started, so this runs
				// once per workout; the identifier is the AppUtils prefix followed by the current
				// time minus 1 ms, the same time passed as the session start.
				if (trackStats && !AppPreferences.hasGoogleFitSessionIdentifier()) {
					long time = System.currentTimeMillis() - 1;
					String google_fit_session_id =
							AppUtils.getSessionIdPrefix() + time;
					AppPreferences.setGoogleFitSessionIdentifier(null, google_fit_session_id);
					FitSessionManager.startSession(google_fit_session_id, time,
							AppPreferences.getFitActivity(tabata));
				}
			} else {
				// At type 5: if an ad is ready and auto finish is not forced, nothing is scheduled
				// and the back press decides. Otherwise a rating prompt is tried only when no ad
				// is ready, and the delayed finish is scheduled unless already rated, a prompt is
				// pending or auto finish is off; the ad goes with it only when forced and ready.
				boolean adReady = AdManager.isInterstitialLoaded();
				if (AppUtils.isAutoFinishForced() || !adReady) {
					boolean ratePending = !adReady && showRateIfNeeded();
					if (!rated && !ratePending && !autoFinishDisabled) {
						scheduleFinish(AppUtils.isAutoFinishForced() && adReady);
					}
				}
			}
			// Re-acquired on every return; onStop() releases it.
			if (keepScreenOn) {
				acquireWakeLock();
			}
		}
	}

	/**
	 * Copies the stored timer state into the fields on every call; refresh also reloads the list
	 * if its size no longer matches WorkoutManager's, for example after intervals were added.
	 */
	private void loadSettings(boolean refresh, String method) {
		if (refresh) {
			ArrayList<Interval> workout = WorkoutManager.getIntervals();
			if (workout != null && !workout.isEmpty() && intervals != null &&
					workout.size() != intervals.size()) {
				ensureIntervals(false, "7");
			}
		}

		// The interval is re-resolved only when the index moved or refresh is asked, so each
		// onProgress call does not redo the lookup.
		int index = AppPreferences.getTimerStateCurrentInterval();
		if (currentIntervalIndex != index || refresh) {
			currentIntervalIndex = index;
			ensureInterval(false, method + ".35");
		}

		paused = AppPreferences.isTimerStatePaused();
		timeLeft = AppPreferences.getTimerStateTime();
		remainingReps = AppPreferences.getTimerStateReps();
		totalDuration = AppPreferences.getTimerStateTotalTime();
		intervalElapsed = AppPreferences.getTimerStateElapsedTime();
		titleAnimated = AppPreferences.isTitleAnimated();
		titleTimeOrText = AppPreferences.getTitleTimeOrText();
	}

	/**
	 * Draws the controls for a running interval, or for type 5 restores a rating view that was
	 * showing before recreation; the interval list is set up in both cases.
	 */
	private void applyInterval(Interval interval) {
		if (interval.type != 5) {
			updateTopLeft();
			updateTopRight();
			// Skipped only for a reps interval without BPM while no swap is active; refresh then
			// turns the swap on and draws the bottom buttons itself.
			if (defaultNavButtons || swapBottomButtons || !interval.isRepsMode ||
					interval.hasBpm()) {
				updateBottomButtons();
			}
			updateAllButtons();
			updateRootClickListener();
		} else {
			// The restored rateState lets the view reopen at the step it had reached.
			if (rateShown) {
				createRateView();
				if (rateView != null) {
					rateView.setBackgroundColor(blackBackground ? Color.BLACK :
							ColorHelper.getBgColor(stateColor5));
					rateView.show(rateState);
				}
			}
		}
		setupIntervalsList();
	}

	/**
	 * Takes a fresh timed dim wake lock sized from the workout duration; both start-of-return and
	 * button handlers call it.
	 */
	private void acquireWakeLock() {
		if (!keepScreenOn) {
			logNeverHappens("11");
			return;
		}

		// Releasing first means at most one lock is held by this fragment at any time.
		releaseWakeLock();
		try {
			PowerManager powerManager =
					(PowerManager) AppUtils.getContext().getSystemService(Context.POWER_SERVICE);
			if (powerManager != null) {
				// SCREEN_DIM_WAKE_LOCK keeps the screen on but dimmed, and ON_AFTER_RELEASE keeps
				// it lit briefly after release. Not reference counted, so a single release frees
				// it however often acquire ran.
				wakeLock = powerManager.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
						"tabatatimer:dim_wake_lock");
				wakeLock.setReferenceCounted(false);

				if (allRepsMode == null) {
					if (!ensureIntervals(true, "9") || intervals == null) {
						return;
					}
					allRepsMode = TabataIntervals.hasRepsWithoutBpm(intervals);
				}

				// The timeout is value × 2000 ms: twice the workout total when it is known and not
				// all reps; otherwise 1740, unless a reps-only total exceeds 1740. E.g. total 600
				// timed gives 1,200,000 ms; total 0 gives 3,480,000 ms; reps-only total 2000 gives
				// 4,000,000 ms.
				boolean setTimeout =
						(totalDuration <= 0 || allRepsMode) && totalDuration <= 1740;
				long timeout = (setTimeout ? 1740 : totalDuration) * 2000L;
				wakeLock.acquire(timeout);
				wakeLockExpiry = System.currentTimeMillis() + timeout;
			}
		} catch (Throwable e) {
			Analytics.logException("1194", e);
		}
	}

	/**
	 * Re-acquires the lock only when the time still needed would run past wakeLockExpiry; called
	 * after actions that can lengthen the workout.
	 */
	private void extendWakeLock() {
		if (!keepScreenOn) {
			logNeverHappens("12");
			return;
		}

		if (allRepsMode == null) {
			if (!ensureIntervals(true, "12") || intervals == null) {
				return;
			}
			allRepsMode = TabataIntervals.hasRepsWithoutBpm(intervals);
		}

		// Timed workouts need the remaining total minus elapsed; when no elapsed value is stored
		// it is computed from the interval position. Example: total 600, elapsed 100 gives 500,000
		// ms.
		boolean byTime = totalDuration > 0 && !allRepsMode;
		long maxTimeDiff;
		if (byTime) {
			int elapsed;
			if (intervalElapsed <= 0) {
				if (!ensureIntervals(true, "13") || intervals == null) {
					return;
				}
				initIntervalIndex("6");
				elapsed = TabataIntervals.calculateTimeUpTo(intervals,
						currentIntervalIndex, timeLeft, remainingReps);
			} else {
				elapsed = intervalElapsed;
			}
			maxTimeDiff = 1000L * (totalDuration - elapsed);
		} else {
			// Reps workouts have no known end, so the larger of the total and 1740 is used, e.g.
			// total 600 gives 1,740,000 ms.
			maxTimeDiff = 1000L * (totalDuration > 1740 ? totalDuration : 1740);
		}

		// The timed need is doubled to match acquireWakeLock's factor; e.g. 500,000 ms becomes
		// 1,000,000 ms after now before a new lock is taken.
		if (System.currentTimeMillis() + maxTimeDiff * (byTime ? 2 : 1) > wakeLockExpiry) {
			acquireWakeLock();
		}
	}

	/**
	 * Clears the expiry together with the lock so extendWakeLock re-acquires on its next check; an
	 * exception from release is logged.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			try {
				wakeLockExpiry = 0;
				wakeLock.release();
				wakeLock = null;
			} catch (Throwable e) {
				Analytics.logException("1195", e);
			}
		}
	}

	private void updateTopLeft() {
		setButtonIcon(topLeft, topLeftButton);
	}

	private void updateTopRight() {
		setButtonIcon(topRight, topRightButton);
	}

	/**
	 * setButtonIcon hides a slot whose action is none, so when swapped such a slot is made visible
	 * again to show previous or next.
	 */
	private void updateBottomButtons() {
		if (swapBottomButtons) {
			if (AppPreferences.BUTTON_NONE.equals(bottomLeftButton)) {
				bottomLeft.setVisibility(View.VISIBLE);
			}
			if (AppPreferences.BUTTON_NONE.equals(bottomRightButton)) {
				bottomRight.setVisibility(View.VISIBLE);
			}
		}

		updateBottomLeft();
		updateBottomRight();
	}

	private void updateBottomLeft() {
		setButtonIcon(bottomLeft, swapBottomButtons ? AppPreferences.BUTTON_PREVIOUS : bottomLeftButton);
	}

	private void updateBottomRight() {
		setButtonIcon(bottomRight, swapBottomButtons ? AppPreferences.BUTTON_NEXT : bottomRightButton);
	}

	/**
	 * Redraws each slot currently showing that action. Swapped bottom slots always show previous
	 * and next, so their configured action is not matched.
	 */
	private void refreshButton(@Nullable String which) {
		if (which == null) {
			logNeverHappens("7");
			return;
		}

		if (which.equals(topLeftButton)) {
			updateTopLeft();
		}
		if (which.equals(topRightButton)) {
			updateTopRight();
		}
		if (!swapBottomButtons && which.equals(bottomLeftButton)) {
			updateBottomLeft();
		}
		if (!swapBottomButtons && which.equals(bottomRightButton)) {
			updateBottomRight();
		}
	}

	/**
	 * Applies the lock state to all four slots, using previous and next for swapped bottom slots.
	 */
	private void updateAllButtons() {
		if (hasLockButton) {
			setButtonState(topLeft, topLeftButton);
			setButtonState(topRight, topRightButton);
			setButtonState(bottomLeft, swapBottomButtons ? AppPreferences.BUTTON_PREVIOUS : bottomLeftButton);
			setButtonState(bottomRight, swapBottomButtons ? AppPreferences.BUTTON_NEXT : bottomRightButton);
		}
	}

	/**
	 * The lock button itself stays enabled so the screen can be unlocked; every other button is
	 * disabled and drawn at alpha 128 of 255 while locked.
	 */
	private void setButtonState(ImageButton imageButton, String which) {
		if (imageButton == null || which == null) {
			logNeverHappens("8");
			return;
		}

		if (!AppPreferences.BUTTON_LOCK.equals(which)) {
			imageButton.setEnabled(!screenLocked);
			imageButton.setImageAlpha(screenLocked ? 128 : 255);
		}
	}

	/**
	 * Sets only one of the two root listeners; the long press toggle in handleButton clears both
	 * before calling this again.
	 */
	private void updateRootClickListener() {
		if (hasCenterButton) {
			if (longPressMode) {
				root.setOnLongClickListener(this::onRootLongClick);
			} else {
				root.setOnClickListener(this::onRootClick);
			}
		}
	}

	private boolean onRootLongClick(View view) {
		return handleCenterTap();
	}

	private void onRootClick(View view) {
		handleCenterTap();
	}

	/**
	 * Builds the divider decoration once and a new adapter and layout manager on every call;
	 * nothing happens when the list is hidden or there are no intervals.
	 */
	private void setupIntervalsList() {
		if (listHidden || !ensureIntervals(true, "3") || intervals == null) {
			return;
		}

		intervalsList.setHasFixedSize(true);
		// applyInterval runs on every onStart, so the decoration is added only when none is
		// present, otherwise dividers would stack.
		if (intervalsList.getItemDecorationCount() == 0 || intervalsList.getItemDecorationAt(0) == null) {
			int margins = ResourceUtils.isPortrait(getContext()) ? R.dimen
					.fragment_timer_portrait_intervals_list_margin_left_right :
					R.dimen.half_left_right_padding;
			intervalsList.addItemDecoration(
					new DividerItemDecoration.Builder(requireContext())
							.marginRes(margins)
							.color(useIntervalMargins ? 0 : -1)
							.sizeRes(useIntervalMargins ? margins : R.dimen.divider_height_1px)
							.build());
		}

		// Glide is needed only when an interval has an image; if getting the manager fails the
		// adapter receives null.
		RequestManager requestManager = null;
		if (hasImages) {
			try {
				requestManager = GlideRequests.getRequestManager(this);
			} catch (Throwable e) {
				Analytics.logException("1762", e);
			}
		}
		// The six trailing colours are the status bar shades for types 0 to 5, passed only with
		// interval margins and 0 otherwise.
		intervalsAdapter = new TimerIntervalsAdapter(landscapeDivider == null,
				tabata != null && tabata.hasSequence(), hasImages, requestManager, intervals,
				showCounter, showFraction, hasCenterButton, longPressMode, ignoreIntervalClicks,
				showIntervalNumber, showTotalTime, useIntervalMargins, useAltMargins,
				blackBackground, this,
				useIntervalMargins ? getStateTintColor(0) : 0,
				useIntervalMargins ? getStateTintColor(1) : 0,
				useIntervalMargins ? getStateTintColor(2) : 0,
				useIntervalMargins ? getStateTintColor(3) : 0,
				useIntervalMargins ? getStateTintColor(4) : 0,
				useIntervalMargins ? getStateTintColor(5) : 0);
		intervalsList.setAdapter(intervalsAdapter);
		layoutManager = new LinearLayoutManager(getContext());
		intervalsList.setLayoutManager(layoutManager);
	}

	/**
	 * Full redraw after a change of interval: texts, list position, progress, bottom button mode
	 * and colours. It returns early when the view is gone or no interval resolves.
	 */
	private void refresh(boolean refitText) {
		if (progress == null || !ensureInterval(true, "48") || currentInterval == null) {
			return;
		}

		updateTimerText(refitText);
		updateTitle();
		updateCycleText();
		scheduleScroll();

		if (currentInterval.type != 5) {
			updateProgress();

			// Unless the bottom buttons are already previous and next, a reps interval without BPM
			// turns the swap on and any other interval turns it off; the buttons are redrawn only
			// when the flag flips.
			if (!defaultNavButtons) {
				if (currentInterval.isRepsMode && !currentInterval.hasBpm()) {
					if (!swapBottomButtons) {
						swapBottomButtons = true;
						updateBottomButtons();
					}
				} else {
					if (swapBottomButtons) {
						swapBottomButtons = false;
						updateBottomButtons();
					}
				}
			}
		} else {
			hideControls();
		}

		// Black background keeps the root black and only tints the progress bar to the type's
		// colours, when tinting is on.
		if (!blackBackground) {
			updateColors(currentInterval.type);
		} else {
			if (showProgress && tintProgress) {
				progress.setSupportProgressTintList(new ColorStateList(
						new int[][] {new int[0]},
						new int[] {getStateColor(currentInterval.type)}));
				progress.setSupportSecondaryProgressTintList(new ColorStateList(
						new int[][] {new int[0]},
						new int[] {getStateAltColor(currentInterval.type)}));
				progress.setSupportIndeterminateTintList(new ColorStateList(
						new int[][] {new int[0]},
						new int[] {getStateColor(currentInterval.type)}));
			}
		}
	}

	/**
	 * Writes the big number: reps for BPM intervals, the target count for reps-only intervals, and
	 * otherwise time left or, with elapsed display, time spent. Example: time 30 and timeLeft 12
	 * shows 12, or 18 when elapsed.
	 */
	private void updateTimerText(boolean refitText) {
		if (ensureInterval(true, "46")) {
			if (currentInterval != null) {
				// With reps elapsed on, a BPM interval of 20 reps with 5 remaining shows 15;
				// otherwise it shows 5.
				if (currentInterval.hasBpm()) {
					if (showRepsElapsed) {
						timer.setText(TimeFormatter.formatRepsUnit(currentInterval.reps - remainingReps));
					} else {
						timer.setText(TimeFormatter.formatRepetitionsCount(remainingReps));
					}
				} else if (currentInterval.isRepsMode) {
					timer.setText(TimeFormatter.formatRepetitionsCount(currentInterval.reps));
				} else {
					// At type 5 with elapsed display the previous interval's full time is shown
					// when it was timed; at index 0 the get throws, which is logged and falls
					// through to the normal time text.
					if (showElapsedTime && currentInterval.type == 5) {
						initIntervalIndex("7");
						if (ensureIntervals(true, "8") && intervals != null) {
							try {
								Interval previous = intervals.get(currentIntervalIndex - 1);
								if (previous != null && !previous.isRepsMode) {
									timer.setText(TimeFormatter
											.formatHmsTime(timeBuilder, previous.time, showFraction));
									return;
								}
							} catch (Throwable e) {
								Analytics.logException("726", e);
							}
						}
					}
					timer.setText(TimeFormatter.formatHmsTime(timeBuilder,
							showElapsedTime ? currentInterval.time - timeLeft : timeLeft,
							showFraction));
				}
			} else {
				timer.setText(TimeFormatter.formatHmsTime(timeBuilder, timeLeft, showFraction));
			}
		} else {
			timer.setText(TimeFormatter.formatHmsTime(timeBuilder, timeLeft, showFraction));
		}

		// Refitting is asked for only when the reps display changes shape; per-tick updates keep
		// the current size.
		if (refitText) {
			timer.refit();
		}
	}

	/**
	 * Sets the main bar to elapsed over total and a secondary bar ahead of it, or, for reps
	 * intervals without BPM, shows an indeterminate bar or the interval position.
	 */
	private void updateProgress() {
		if (!showProgress) {
			return;
		}

		try {
			if (progress == null || !ensureInterval(true, "45") || currentInterval == null) {
				return;
			}

			if (currentInterval.hasBpm()) {
				cancelIndeterminateCheck();

				if (progress.isIndeterminate()) {
					progress.setIndeterminate(false);
				}

				if (progress.getMax() != totalDuration) {
					progress.setMax(totalDuration);
				}
				progress.setProgress(intervalElapsed);

				// For BPM intervals, the time spent is derived from the reps done (reps minus
				// remainingReps) and the cadence, and is 0 before any rep is done.
				float timeByCadence = currentInterval.reps - remainingReps > 0 ?
						TabataIntervals.calculateRepsDuration(currentInterval.reps - remainingReps,
								currentInterval.bpm) : 0.0f;

				// For BPM intervals the time done in the interval comes from the reps done and the
				// cadence, then the same extrapolation as timed intervals is applied with the full
				// reps duration as the interval length.
				float calculatedTime = 0;
				if (timeByCadence > 0) {
					calculatedTime = (intervalElapsed - timeByCadence) + (((float) (totalDuration -
							intervalElapsed) + timeByCadence) /
							TabataIntervals.calculateRepsDuration(currentInterval.reps,
									currentInterval.bpm)) * timeByCadence;
				}
				// Before the first rep, or at the very start of a timed interval, the secondary
				// bar sits one step ahead of elapsed, and only for totals of 100 or more; e.g.
				// elapsed 40 of 100 gives 41.
				int secondaryProgress = timeByCadence > 0 ? (int) calculatedTime : intervalElapsed +
						(intervalElapsed > 0 && totalDuration >= 100 ? 1 : 0);
				progress.setSecondaryProgress(secondaryProgress);
			} else if (currentInterval.isRepsMode) {
				if (paused) {
					setIntervalsProgress();
				} else {
					if (!progress.isIndeterminate()) {
						progress.setIndeterminate(true);
					}
					scheduleIndeterminateCheck(2200);
				}
			} else {
				cancelIndeterminateCheck();

				if (progress.isIndeterminate()) {
					progress.setIndeterminate(false);
				}

				if (progress.getMax() != totalDuration) {
					progress.setMax(totalDuration);
				}
				progress.setProgress(intervalElapsed);

				// Example: total 100, elapsed 40, interval time 20, time left 10: time done is 10,
				// and (40 - 10) + (100 - 40 + 10) / 20 × 10 = 30 + 35 = 65 for the secondary bar.
				int time = currentInterval.time - timeLeft;
				int calculatedTime = time > 0 ? (int) ((intervalElapsed - time) +
						(float) (totalDuration - intervalElapsed + time) /
						currentInterval.time * time) : 0;
				int secondaryProgress = time > 0 ? calculatedTime : intervalElapsed +
						(intervalElapsed > 0 && totalDuration >= 100 ? 1 : 0);
				progress.setSecondaryProgress(secondaryProgress);
			}
		} catch (Throwable e) {
			Analytics.logException("517", e);
		}
	}

	/**
	 * Shows the position among intervals instead of time, e.g. 9 intervals at index 3 shows 3 of
	 * 8; the secondary bar is cleared.
	 */
	private void setIntervalsProgress() {
		cancelIndeterminateCheck();

		if (!showProgress) {
			return;
		}

		if (progress != null) {
			if (progress.isIndeterminate()) {
				progress.setIndeterminate(false);
			}

			if (ensureIntervals(true, "5") && intervals != null) {
				initIntervalIndex("8");
				progress.setMax(intervals.size() - 1);
				progress.setProgress(currentIntervalIndex);
				progress.setSecondaryProgress(0);
			}
		}
	}

	/**
	 * Puts the stored title text on screen, fading it out and back in when enabled and the current
	 * text qualifies; errors are logged.
	 */
	private void updateTitle() {
		try {
			// Ending a running fade first makes its end listener set that text before the next
			// change is compared.
			endTitleAnimation();

			if (!ensureTitle("2") || titleTimeOrText == null) {
				logNeverHappens("3");
				return;
			}

			final String currentText = title.getText().toString();
			final String newText = titleTimeOrText;
			// A fade plays only when the current text is non-empty and has no colon; otherwise the
			// text is replaced at once.
			if (titleAnimated) {
				if (isTitleNotTime(currentText)) {
					ObjectAnimator animatorToAlpha0 =
							ObjectAnimator.ofFloat(title, View.ALPHA, 1, 0);
					animatorToAlpha0.setDuration(totalTimeAnimationDuration);
					animatorToAlpha0.setInterpolator(new AccelerateInterpolator());
					// The text is swapped at the end of the fade out, while invisible, and newText
					// and currentText are captured for the listener.
					animatorToAlpha0.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							if (title != null) {
								title.setText(newText);
								// The text size is readjusted only when old and new text have the
								// same length.
								if (currentText != null && currentText.length() == newText.length()) {
									title.adjustTextSize();
								}
							}
						}
					});

					ObjectAnimator animatorToAlpha1 =
							ObjectAnimator.ofFloat(title, View.ALPHA, 0, 1);
					animatorToAlpha1.setDuration(totalTimeAnimationDuration);
					animatorToAlpha1.setInterpolator(new DecelerateInterpolator());

					titleAnimator = new AnimatorSet();
					titleAnimator.playSequentially(animatorToAlpha0, animatorToAlpha1);
					titleAnimator.start();
				} else {
					title.setText(newText);
				}
			} else {
				if (!newText.equals(currentText)) {
					title.setText(newText);
					if (currentText != null && currentText.length() == newText.length()) {
						title.adjustTextSize();
					}
				}
			}
		} catch (Throwable e) {
			Analytics.logException("191", e);
		}
	}

	/**
	 * True for non-empty text without a colon; null or empty gives false.
	 */
	private boolean isTitleNotTime(@Nullable String preview) {
		return !TextUtils.isEmpty(preview) && !preview.contains(":");
	}

	/**
	 * With cycles the text reads cycle of cycles, prefixed by set of sets when there are several
	 * sets. Without cycles it shows the interval position: index 2 of 9 intervals reads 3 of 8,
	 * and type 5 is not advanced, so index 8 reads 8 of 8.
	 */
	private void updateCycleText() {
		if (!ensureInterval(true, "44") || currentInterval == null) {
			return;
		}

		String text = "";
		if (currentInterval.hasCycles()) {
			if (currentInterval.hasSets() && currentInterval.tabatasCount > 1) {
				// The condensed string is used always with condensedSetCycle, or with
				// condensedSetCycleTen when the set or cycle count is above nine.
				text = ResourceUtils.formatString(condensedSetCycle ||
						(condensedSetCycleTen &&
								(currentInterval.tabatasCount > 9 || currentInterval.cyclesCount > 9)) ?
						R.string.sets_cycles_count_no_text_no_spaces :
						R.string.sets_cycles_count_no_text, currentInterval.tabata,
						currentInterval.tabatasCount, currentInterval.cycle,
						currentInterval.cyclesCount);
			} else {
				text = ResourceUtils.formatString(R.string.cycles_count_no_text,
						currentInterval.cycle, currentInterval.cyclesCount);
			}
		} else {
			initIntervalIndex("3");
			if (ensureIntervals(true, "6") && intervals != null) {
				int value = currentIntervalIndex +
						(currentInterval.type == 5 ? 0 : 1);
				int maxValue = intervals.size() - 1;
				if (currentInterval.hasSets() && currentInterval.tabatasCount > 1) {
					text = ResourceUtils.formatString(condensedSetCycle ||
							(condensedSetCycleTen &&
									(currentInterval.tabatasCount > 9 || maxValue > 9)) ?
							R.string.sets_cycles_count_no_text_no_spaces :
							R.string.sets_cycles_count_no_text, currentInterval.tabata,
							currentInterval.tabatasCount, value, maxValue);
				} else {
					text = ResourceUtils.formatString(R.string.cycles_count_no_text, value, maxValue);
				}
			}
		}
		cycle.setText(text);
	}

	/**
	 * Posted through AppUtils.post rather than run at once; skipped when the list is hidden.
	 */
	private void scheduleScroll() {
		if (!listHidden) {
			AppUtils.post(this::scrollToCurrentInterval);
		}
	}

	/**
	 * Puts the current interval at the top of the list and marks it in the adapter.
	 */
	private void scrollToCurrentInterval() {
		if (listHidden || intervalsList == null || layoutManager == null) {
			return;
		}

		initIntervalIndex("4");

		// Zero bottom padding means updateTimerSize has not sized the list yet, so the scroll is
		// repeated there once it has.
		if (intervalsList.getPaddingBottom() == 0) {
			scrollPending = true;
		}
		layoutManager.scrollToPositionWithOffset(currentIntervalIndex, 0);

		if (intervalsAdapter != null) {
			intervalsAdapter.setCurrentPosition(currentIntervalIndex);
		} else {
			logNullAdapter(false, "1");
		}
	}

	/**
	 * Animates the root background and the system bars to the colours of the given interval type,
	 * ending any running colour change first.
	 */
	private void updateColors(int type) {
		try {
			endBackgroundAnimations();

			final int newBgColor = getStateColor(type);
			ColorDrawable currentBg = (ColorDrawable) root.getBackground();
			// The background animates only when it already has a different colour; otherwise it is
			// set directly.
			if (currentBg != null && currentBg.getColor() != newBgColor) {
				backgroundAnimator = ObjectAnimator
						.ofObject(root, "backgroundColor", new ArgbEvaluator(),
								currentBg.getColor(), newBgColor);

				if (backgroundAnimator != null) {
					backgroundAnimator.setDuration(argbAnimationDuration);
					backgroundAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
					backgroundAnimator.start();
				}
			} else {
				root.setBackgroundColor(newBgColor);
			}

			if (getActivity() == null || getActivity().getWindow() == null) {
				logNullActivity(false, "3");
				return;
			}

			final int newStatusBarColor = getStateTintColor(type);
			int statusBarColor = getActivity().getWindow().getStatusBarColor();
			// The bars jump straight to the new colour when already there or still at the app's
			// primary dark colour; otherwise they animate, with each frame setting both bars.
			if (statusBarColor == newStatusBarColor ||
					statusBarColor == ColorHelper.primaryDarkColor) {
				setSystemBarColor(newStatusBarColor);
			} else {
				statusBarAnimator = ValueAnimator
						.ofObject(new ArgbEvaluator(), statusBarColor, newStatusBarColor);

				if (statusBarAnimator != null) {
					statusBarAnimator.addUpdateListener(this::onStatusBarColorChanged);
					statusBarAnimator.setDuration(argbAnimationDuration);
					statusBarAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
					statusBarAnimator.start();
				}
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("193", e, R.string.message_unknown_error);
		}
	}

	private void onStatusBarColorChanged(ValueAnimator animation) {
		setSystemBarColor((int) animation.getAnimatedValue());
	}

	/**
	 * Lighter redraw used by command 51: the time text, the progress bar for timed or BPM
	 * intervals, and the title for timed intervals; colours, list and buttons are left alone.
	 */
	private void refreshState() {
		if (timer == null) {
			logTimerNull("1");
			return;
		}

		updateTimerText(false);
		if (currentInterval != null) {
			if (!currentInterval.isRepsMode || currentInterval.hasBpm()) {
				updateProgress();
			}
			if (!currentInterval.isRepsMode) {
				updateTitle();
			}
		}
	}

	/**
	 * The frame metrics counter is polled only when monitoring is enabled and on Nougat or later,
	 * starting after 5000 ms.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Analytics.logScreenView(getActivity(), "s_timer");

		if (ActivityFrameMetricsMonitor.isEnabled() && AppUtils.isAtLeastNougat()) {
			scheduleCounter(5000);
		}
	}

	@Override
	public void onPause() {
		// A scheduled rating prompt is shown now only when the activity is being recreated and not
		// finishing, since onStop removes the posted runnable.
		boolean showRateNow = rateRunnable != null && !rated;
		if (showRateNow) {
			boolean finishing = getActivity() != null && getActivity().isFinishing();
			boolean changingConfigurations =
					getActivity() != null && getActivity().isChangingConfigurations();
			showRateNow = !finishing && changingConfigurations;
		}
		if (showRateNow) {
			showRate();
		}

		if (trackStats) {
			AppPreferences.finishSession();
		}
		// The counter stops while paused; onResume schedules it again.
		cancelCounter();
		super.onPause();
	}

	/**
	 * Undoes what onStart set up, then, when simply going to the background, either finishes at
	 * type 5 or pauses or keeps running depending on sound.
	 */
	@Override
	public void onStop() {
		super.onStop();
		TimerListenerRegistry.removeProgressListener(this);
		cancelIndeterminateCheck();
		cancelRateScheduled();
		cancelFinishScheduled();
		cancelAnimations();
		releaseWakeLock();

		if (!ensureInterval(true, "42") || currentInterval == null) {
			return;
		}

		// Rotation and finishing skip the rest, so only real backgrounding pauses or finishes the
		// workout.
		boolean finishing = getActivity() != null && getActivity().isFinishing();
		boolean changingConfigurations = getActivity() != null && getActivity().isChangingConfigurations();
		if (finishing || changingConfigurations) {
			return;
		}

		// A type 5 interval calls getActivity().finish() instead of staying in the background.
		if (currentInterval.type == 5) {
			try {
				if (getActivity() != null) {
					getActivity().finish();
				} else {
					logNullActivity(false, "2");
				}
			} catch (Throwable e) {
				Analytics.logException("494", e);
			}
			return;
		}

		// With sound off, leaving pauses a running timer and records that, so onStart() can resume it.
		// Otherwise the flag is cleared and an ad is loaded.
		if (!soundEnabled && !paused) {
			sendCommand(10);
			AppPreferences.setPausedOnLeave(null, true);
		} else {
			AdManager.reloadInterstitialIfNeeded();
			AppPreferences.setPausedOnLeave(null, false);
		}

		// Sync is cleared only when this fragment started with it on, it is still on in
		// preferences, and sound is enabled.
		if (bluetoothSync && soundEnabled && AppPreferences.isBluetoothSync() &&
				currentInterval.type != 5) {
			Notifications.cancel();
			AppPreferences.setBluetoothSync(null, false);
		}
	}

	/**
	 * Runs for command 53, and only at type 5: it closes an open cancel dialog, logs the finished
	 * share, and may schedule the rating prompt.
	 */
	private void handleFinish() {
		if (ensureInterval(true, "33") && currentInterval != null && currentInterval.type != 5) {
			logNeverHappens("1");
			return;
		}

		dismissCancelDialog();
		// The event value is elapsed over total with Locale.US, e.g. 450 of 600 passes 0.75 into
		// event_finish; it is null when either is zero.
		Analytics.logEventWithName("c_finish_in_foreground",
				AppPreferences.getTimerStateElapsedTime() > 0 && AppPreferences.getTimerStateTotalTime() > 0 ?
						String.format(Locale.US, ResourceUtils.getString(R.string.event_finish),
								(float) AppPreferences.getTimerStateElapsedTime() / AppPreferences.getTimerStateTotalTime()) :
						null);

		showRateIfNeeded();
	}

	/**
	 * The return value tells onStart() a prompt is pending, so auto finish is not scheduled.
	 */
	private boolean showRateIfNeeded() {
		boolean showRate = !rated && AppRater.shouldShowRate();
		if (showRate) {
			scheduleRate();
		}
		return showRate;
	}

	/**
	 * The runnable is created once and reused. Its presence also tells onPause() that a prompt was
	 * scheduled.
	 */
	private void scheduleRate() {
		if (rateRunnable == null) {
			rateRunnable = this::showRate;
		}
		AppUtils.postDelayed(rateRunnable, finishSoundDelay);
	}

	/**
	 * rated is set as soon as the view is shown, which stops later calls from scheduling or
	 * showing the prompt again.
	 */
	private void showRate() {
		try {
			createRateView();
			if (rateView != null) {
				rateView.setBackgroundColor(blackBackground ? Color.BLACK :
						ColorHelper.getBgColor(stateColor5));
				rateView.show(0);
				rated = true;
				AppRater.onRateShown();
			}
		} catch (Throwable e) {
			Analytics.logException("194", e);
		}
	}

	/**
	 * Adds a full-size RateView between title and cycle, kept left of the divider in landscape
	 * when the list is visible. Once added it is reused until onDestroyView drops it; on failure
	 * the field stays null.
	 */
	private void createRateView() {
		if (rateView != null || root == null) {
			return;
		}

		try {
			rateView = new RateView(getContext());

			RelativeLayout.LayoutParams layoutParams =
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
			final int sideMargins = ResourceUtils.getDimension(R.dimen.half_left_right_padding);
			layoutParams.setMargins(sideMargins, 0, sideMargins, 0);
			layoutParams.addRule(RelativeLayout.BELOW, title.getId());
			layoutParams.addRule(RelativeLayout.ABOVE, cycle.getId());
			if (landscapeDivider != null && !listHidden) {
				layoutParams.addRule(RelativeLayout.START_OF, landscapeDivider.getId());
			}

			// Being clickable, the view takes taps over its area instead of passing them to the
			// root's center-tap listener.
			rateView.setClickable(true);
			rateView.setGravity(Gravity.CENTER);
			rateView.setMotionEventSplittingEnabled(false);
			rateView.setRateHiddenListener(this);
			root.addView(rateView, layoutParams);
		} catch (Throwable e) {
			Analytics.logException("491", e);
			rateView = null;
		}
	}

	/**
	 * Hiding the rating view finishes the screen without an ad.
	 */
	@Override
	public void onRateHidden() {
		finishTimer(true, false);
	}

	/**
	 * The lambda captures the first showAd value; later calls post the same runnable until
	 * cancelFinishScheduled clears it.
	 */
	private void scheduleFinish(boolean showAd) {
		if (finishRunnable == null) {
			finishRunnable = () -> finishAfterDelay(showAd);
		}
		AppUtils.postDelayed(finishRunnable, finishSoundDuration);
	}

	private void finishAfterDelay(boolean showAd) {
		finishTimer(true, showAd);
	}

	/**
	 * Works only at type 5. endReached is true for the delayed finish and for the rating view
	 * closing, which send command 17 when a state listener exists; command 54 passes false. The ad
	 * is shown right after finish() only when asked.
	 */
	private void finishTimer(boolean endReached, boolean showAd) {
		if (!ensureInterval(true, "34") || currentInterval == null) {
			return;
		}

		if (currentInterval.type != 5) {
			logNeverHappens("2");
			return;
		}

		if (endReached && TimerListenerRegistry.hasStateListeners()) {
			sendCommand(17);
		}

		try {
			if (getActivity() != null) {
				getActivity().finish();
				if (showAd) {
					AdManager.showInterstitial();
				}
			} else {
				logNullActivity(false, "4");
			}
		} catch (Throwable e) {
			Analytics.logException("492", e);
		}
	}

	/**
	 * While locked only a slot holding the lock action reacts.
	 */
	@OnClick(R.id.topLeft)
	void onTopLeftButtonClick() {
		if (screenLocked && !AppPreferences.BUTTON_LOCK.equals(topLeftButton)) {
			return;
		}

		if (!longPressMode) {
			pressTopLeft();
		} else if (ToastUtils.isNotShowing(longPressToast)) {
			longPressToast = ToastUtils.show(R.string.use_long_press);
		}
	}

	@OnLongClick(R.id.topLeft)
	boolean onTopLeftButtonLongClick() {
		if (screenLocked && !AppPreferences.BUTTON_LOCK.equals(topLeftButton)) {
			return false;
		}

		// Without long press mode the long click only names the button; returning its result tells
		// Android whether the long click was consumed.
		return longPressMode ? pressTopLeft() : showButtonHint(topLeftButton);
	}

	private boolean pressTopLeft() {
		return handleButton(topLeftButton, false);
	}

	@OnClick(R.id.topRight)
	void onTopRightButtonClick() {
		if (screenLocked && !AppPreferences.BUTTON_LOCK.equals(topRightButton)) {
			return;
		}

		if (!longPressMode) {
			pressTopRight();
		} else if (ToastUtils.isNotShowing(longPressToast)) {
			longPressToast = ToastUtils.show(R.string.use_long_press);
		}
	}

	@OnLongClick(R.id.topRight)
	boolean onTopRightButtonLongClick() {
		if (screenLocked && !AppPreferences.BUTTON_LOCK.equals(topRightButton)) {
			return false;
		}

		return longPressMode ? pressTopRight() : showButtonHint(topRightButton);
	}

	private boolean pressTopRight() {
		return handleButton(topRightButton, false);
	}

	/**
	 * Toggle icons show the current value, read per tabata where the getter takes one; none hides
	 * the slot; an unknown value is logged and throws only in debug builds.
	 */
	private void setButtonIcon(ImageButton imageButton, String which) {
		if (imageButton == null || which == null) {
			logNeverHappens("4");
			return;
		}

		// The pause slot shows play while paused, so it always shows the action a tap would
		// perform.
		if (AppPreferences.BUTTON_PAUSE.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(paused ? R.drawable.ic_play : R.drawable.ic_pause));
		} else if (AppPreferences.BUTTON_NEXT.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(R.drawable.ic_next));
		} else if (AppPreferences.BUTTON_PREVIOUS.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(R.drawable.ic_previous));
		} else if (AppPreferences.BUTTON_SOUND.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(
							AppPreferences.getSound(tabata) ? R.drawable.ic_sound_on :
									R.drawable.ic_sound_off));
		} else if (AppPreferences.BUTTON_VOICE.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(
							AppPreferences.isVoice(tabata) ? R.drawable.ic_voice_on :
									R.drawable.ic_voice_off));
		} else if (AppPreferences.BUTTON_MUTE.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(
							AppPreferences.isMuted() ? R.drawable.ic_mute_on :
									R.drawable.ic_mute_off));
		} else if (AppPreferences.BUTTON_VIBRATION.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(
							AppPreferences.getVibration(tabata) ? R.drawable.ic_vibration_on :
									R.drawable.ic_vibration_off));
		} else if (AppPreferences.BUTTON_MUSIC.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(
							AppPreferences.getMusic(tabata) ? R.drawable.ic_music_on :
									R.drawable.ic_music_off));
		} else if (AppPreferences.BUTTON_ELAPSED_TIME.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(
							AppPreferences.isShowElapsedTimeFor(tabata) ? R.drawable.ic_elapsed_time_on :
									R.drawable.ic_elapsed_time_off));
		} else if (AppPreferences.BUTTON_ELAPSED_TOTAL_TIME.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(
							AppPreferences.isElapsedTotalTime(tabata) ?
									R.drawable.ic_elapsed_total_time_on :
									R.drawable.ic_elapsed_total_time_off));
		} else if (AppPreferences.BUTTON_ELAPSED_REPS.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(
							AppPreferences.isShowRepsElapsedFor(tabata) ? R.drawable.ic_elapsed_time_on :
									R.drawable.ic_elapsed_time_off));
		} else if (AppPreferences.BUTTON_ORIENTATION_LOCK.equals(which)) {
			// The icon shows the current orientation setting; an unknown value is logged and
			// reported, throws in debug builds, and otherwise leaves the icon unchanged.
			final String orientation = AppPreferences.getOrientation();
			int res;
			if (AppPreferences.ORIENTATION_SYSTEM.equals(orientation)) {
				res = R.drawable.ic_screen_rotation;
			} else if (AppPreferences.ORIENTATION_PORTRAIT.equals(orientation)) {
				res = R.drawable.ic_screen_lock_portrait;
			} else if (AppPreferences.ORIENTATION_LANDSCAPE.equals(orientation)) {
				res = R.drawable.ic_screen_lock_landscape;
			} else {
				String error = "orientation " + orientation + " is not defined";
				Logger.error(error);
				Analytics.logException("190", new IllegalStateException(error));
				if (AppUtils.isDebug()) {
					throw new IllegalStateException(error);
				}
				res = 0;
			}
			if (res != 0) {
				imageButton.setImageDrawable(ResourceUtils.getDrawable(res));
			} else {
				logZeroResource("1");
			}
		} else if (AppPreferences.BUTTON_ORIENTATION_CHANGE.equals(which)) {
			final String orientation = AppPreferences.getOrientation();
			int res;
			if (AppPreferences.ORIENTATION_SYSTEM.equals(orientation)) {
				res = R.drawable.ic_screen_rotation;
			} else if (AppPreferences.ORIENTATION_PORTRAIT.equals(orientation)) {
				res = R.drawable.ic_screen_lock_portrait;
			} else if (AppPreferences.ORIENTATION_LANDSCAPE.equals(orientation)) {
				res = R.drawable.ic_screen_lock_landscape;
			} else {
				String error = "orientation " + orientation + " is not defined";
				Logger.error(error);
				Analytics.logException("1372", new IllegalStateException(error));
				if (AppUtils.isDebug()) {
					throw new IllegalStateException(error);
				}
				res = 0;
			}
			if (res != 0) {
				imageButton.setImageDrawable(ResourceUtils.getDrawable(res));
			} else {
				logZeroResource("2");
			}
		} else if (AppPreferences.BUTTON_KEEP_SCREEN_ON.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(
							!AppPreferences.KEEP_SCREEN_OFF.equals(AppPreferences.getKeepScreenOn()) ?
									R.drawable.ic_keep_screen_on :
									R.drawable.ic_keep_screen_off));
		} else if (AppPreferences.BUTTON_LONG_PRESS.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(
							AppPreferences.isLongPressFor(tabata) ? R.drawable.ic_long_press_on :
									R.drawable.ic_long_press_off));
		} else if (AppPreferences.BUTTON_LOCK.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(
							AppPreferences.isScreenLocked() ? R.drawable.ic_lock_on : R.drawable.ic_lock_off));
		} else if (AppPreferences.BUTTON_REWIND_5.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(R.drawable.ic_rewind_5_sec));
		} else if (AppPreferences.BUTTON_REWIND_10.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(R.drawable.ic_rewind_10_sec));
		} else if (AppPreferences.BUTTON_REWIND_30.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(R.drawable.ic_rewind_30_sec));
		} else if (AppPreferences.BUTTON_FORWARD_5.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(R.drawable.ic_forward_5_sec));
		} else if (AppPreferences.BUTTON_FORWARD_10.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(R.drawable.ic_forward_10_sec));
		} else if (AppPreferences.BUTTON_FORWARD_30.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(R.drawable.ic_forward_30_sec));
		} else if (AppPreferences.BUTTON_ADD_3.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(R.drawable.ic_add_3_sec));
		} else if (AppPreferences.BUTTON_ADD_10.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(R.drawable.ic_add_10_sec));
		} else if (AppPreferences.BUTTON_REPLAY.equals(which)) {
			imageButton.setImageDrawable(
					ResourceUtils.getDrawable(R.drawable.ic_replay));
		} else if (AppPreferences.BUTTON_NONE.equals(which)) {
			// Hidden rather than gone, so the other buttons keep their places.
			imageButton.setVisibility(View.INVISIBLE);
		} else {
			String error = "button value " + which + " is not defined";
			Logger.error(error);
			if (AppUtils.isDebug()) {
				throw new IllegalStateException(error);
			}
		}
	}

	/**
	 * centerTap is true only for the center tap and selects the analytics event. Returns true when
	 * the action was taken. Type 5 and a not-yet-started service return false.
	 */
	private boolean handleButton(@Nullable String which, boolean centerTap) {
		if (which == null) {
			logNeverHappens("5");
			return false;
		}

		// Every action needs a resolved interval, and none runs at type 5.
		if (!ensureInterval(true, "30") || currentInterval == null) {
			return false;
		}

		if (currentInterval.type == 5) {
			return false;
		}

		if (centerTap) {
			Analytics.logEventWithName("c_timer_tap_on_screen", getButtonLabel(which, true));
		} else {
			Analytics.logEventWithName("c_timer_button", getButtonLabel(which, false));
		}

		// Timer actions require a state listener and WorkoutManager to be processing; otherwise
		// they log and return false. For pause, a true paused field takes the lock afresh,
		// otherwise it is extended.
		if (AppPreferences.BUTTON_PAUSE.equals(which)) {
			if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
				sendCommand(10);
				if (keepScreenOn) {
					if (paused) {
						acquireWakeLock();
					} else {
						extendWakeLock();
					}
				}
			} else {
				logButtonBeforeStart("2");
				return false;
			}
		} else if (AppPreferences.BUTTON_NEXT.equals(which)) {
			if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
				// The reps flag is read before the command is sent; only moving on from a reps
				// interval while running extends the lock.
				boolean isReps = currentInterval.isRepsMode;
				sendCommand(12);
				if (keepScreenOn && currentInterval != null &&
						currentInterval.type != 5) {
					if (!paused && isReps) {
						extendWakeLock();
					}
				}
			} else {
				logButtonBeforeStart("3");
				return false;
			}
		} else if (AppPreferences.BUTTON_PREVIOUS.equals(which)) {
			if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
				sendCommand(11);
				if (keepScreenOn) {
					if (!paused) {
						extendWakeLock();
					}
				}
			} else {
				logButtonBeforeStart("4");
				return false;
			}
		} else if (AppPreferences.BUTTON_SOUND.equals(which)) {
			if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
				// A tabata that stores its own sounds key is toggled in its settings, otherwise
				// the global preference is. Voice, vibration, music and the display toggles follow
				// the same rule.
				if (tabata != null && tabata.settings != null &&
						!tabata.settings.isEmpty() && tabata.settings.containsKey(AppPreferences.KEY_SOUNDS)) {
					AppPreferences.setSetting(tabata, AppPreferences.KEY_SOUNDS,
							(AppPreferences.getSound(tabata) ?
									Boolean.FALSE : Boolean.TRUE).toString());
				} else {
					AppPreferences.setSound(!AppPreferences.getSound());
				}
				refreshButton(AppPreferences.BUTTON_SOUND);
				sendCommand(18);
				// The sample plays when the change leaves sound audible and soundRated is false.
				// soundRated becomes true only when rating is enabled and not disabled; otherwise
				// the sample plays on every such toggle.
				if (!soundRated && !AppPreferences.isMuted()
						&& AppPreferences.getSound(tabata)) {
					SoundPlayer2.playSample();
					soundRated = !rateDisabled && rateEnabled;
				}
			} else {
				logButtonBeforeStart("5");
				return false;
			}
		} else if (AppPreferences.BUTTON_VOICE.equals(which)) {
			if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
				if (tabata != null && tabata.settings != null &&
						!tabata.settings.isEmpty() && tabata.settings.containsKey(AppPreferences.KEY_VOICE)) {
					AppPreferences.setSetting(tabata, AppPreferences.KEY_VOICE,
							(AppPreferences.isVoice(tabata) ?
									Boolean.FALSE : Boolean.TRUE).toString());
				} else {
					AppPreferences.setVoice(!AppPreferences.isVoice());
				}
				refreshButton(AppPreferences.BUTTON_VOICE);
				sendCommand(19);
				if (!soundRated && !AppPreferences.isMuted()
						&& AppPreferences.isVoice(tabata)) {
					SoundPlayer2.playSample();
					soundRated = !rateDisabled && rateEnabled;
				}
			} else {
				logButtonBeforeStart("6");
				return false;
			}
		} else if (AppPreferences.BUTTON_MUTE.equals(which)) {
			if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
				// Mute lives in the stored timer state, not in the tabata's settings.
				AppPreferences.setTimerStateMuted(null, !AppPreferences.isMuted());
				refreshButton(AppPreferences.BUTTON_MUTE);
				sendCommand(20);
				if (!soundRated && !AppPreferences.isMuted() &&
						(AppPreferences.getSound(tabata) || AppPreferences
								.isVoice(tabata))) {
					SoundPlayer2.playSample();
					soundRated = !rateDisabled && rateEnabled;
				}
			} else {
				logButtonBeforeStart("7");
				return false;
			}
		} else if (AppPreferences.BUTTON_VIBRATION.equals(which)) {
			if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
				if (tabata != null && tabata.settings != null &&
						!tabata.settings.isEmpty() && tabata.settings.containsKey(AppPreferences.KEY_VIBRATION)) {
					AppPreferences.setSetting(tabata, AppPreferences.KEY_VIBRATION,
							(AppPreferences.getVibration(tabata) ? Boolean.FALSE :
									Boolean.TRUE).toString());
				} else {
					AppPreferences.setVibration(!AppPreferences.isVibration());
				}
				refreshButton(AppPreferences.BUTTON_VIBRATION);
				sendCommand(21);
			} else {
				logButtonBeforeStart("8");
				return false;
			}
		} else if (AppPreferences.BUTTON_MUSIC.equals(which)) {
			if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
				if (tabata != null && tabata.settings != null &&
						!tabata.settings.isEmpty() && tabata.settings.containsKey(AppPreferences.KEY_MUSIC)) {
					AppPreferences.setSetting(tabata, AppPreferences.KEY_MUSIC,
							(AppPreferences.getMusic(tabata) ? Boolean.FALSE :
									Boolean.TRUE).toString());
				} else {
					AppPreferences.setMusic(!AppPreferences.getMusic());
				}
				refreshButton(AppPreferences.BUTTON_MUSIC);
				sendCommand(22);
			} else {
				logButtonBeforeStart("9");
				return false;
			}
		} else if (AppPreferences.BUTTON_ELAPSED_TIME.equals(which)) {
			if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
				if (tabata != null && tabata.settings != null &&
						!tabata.settings.isEmpty() && tabata.settings.containsKey(AppPreferences.KEY_SHOW_ELAPSED_TIME)) {
					AppPreferences.setSetting(tabata, AppPreferences.KEY_SHOW_ELAPSED_TIME,
							(AppPreferences.isShowElapsedTimeFor(tabata) ? Boolean.FALSE :
									Boolean.TRUE).toString());
				} else {
					AppPreferences.setElapsedTime(!AppPreferences.isShowElapsedTime());
				}
				// The field is refreshed so the next updateTimerText uses the new elapsed display.
				showElapsedTime = AppPreferences.isShowElapsedTimeFor(tabata);
				refreshButton(AppPreferences.BUTTON_ELAPSED_TIME);
				sendCommand(23);
			} else {
				logButtonBeforeStart("10");
				return false;
			}
		} else if (AppPreferences.BUTTON_ELAPSED_TOTAL_TIME.equals(which)) {
			if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
				if (tabata != null && tabata.settings != null &&
						!tabata.settings.isEmpty() &&
						tabata.settings.containsKey(AppPreferences.KEY_SHOW_ELAPSED_TOTAL_TIME)) {
					AppPreferences.setSetting(tabata, AppPreferences.KEY_SHOW_ELAPSED_TOTAL_TIME,
							(AppPreferences.isElapsedTotalTime(tabata) ? Boolean.FALSE :
									Boolean.TRUE).toString());
				} else {
					AppPreferences.setElapsedTotalTime(!AppPreferences.isElapsedTotalTime());
				}
				refreshButton(AppPreferences.BUTTON_ELAPSED_TOTAL_TIME);
				sendCommand(24);
			} else {
				logButtonBeforeStart("11");
				return false;
			}
		} else if (AppPreferences.BUTTON_ELAPSED_REPS.equals(which)) {
			if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
				if (tabata != null && tabata.settings != null &&
						!tabata.settings.isEmpty() && tabata.settings.containsKey(AppPreferences.KEY_SHOW_REPS_ELAPSED)) {
					AppPreferences.setSetting(tabata, AppPreferences.KEY_SHOW_REPS_ELAPSED,
							(AppPreferences.isShowRepsElapsedFor(tabata) ? Boolean.FALSE :
									Boolean.TRUE).toString());
				} else {
					AppPreferences.setElapsedReps(!AppPreferences.isShowRepsElapsed());
				}
				showRepsElapsed = AppPreferences.isShowRepsElapsedFor(tabata);
				refreshButton(AppPreferences.BUTTON_ELAPSED_REPS);
				sendCommand(34);
			} else {
				logButtonBeforeStart("15");
				return false;
			}
		} else if (AppPreferences.BUTTON_ORIENTATION_LOCK.equals(which)) {
			try {
				// From system it locks to the current orientation; from any locked value it goes
				// back to system. Both orientation icons are redrawn, since they share the
				// setting.
				final String orientation = AppPreferences.getOrientation();
				if (AppPreferences.ORIENTATION_SYSTEM.equals(orientation)) {
					if (getContext() != null) {
						AppPreferences.setOrientation(ResourceUtils.isPortrait(getContext()) ?
								AppPreferences.ORIENTATION_PORTRAIT : AppPreferences.ORIENTATION_LANDSCAPE);
					} else {
						logNullActivity(false, "5");
					}
				} else {
					AppPreferences.setOrientation(AppPreferences.ORIENTATION_SYSTEM);
				}

				refreshButton(AppPreferences.BUTTON_ORIENTATION_LOCK);
				refreshButton(AppPreferences.BUTTON_ORIENTATION_CHANGE);
				if (getActivity() != null) {
					App.applyRequestedOrientation(getActivity());
				} else {
					logNullActivity(false, "6");
				}
			} catch (Throwable e) {
				Analytics.logException("195", e);
			}
		} else if (AppPreferences.BUTTON_ORIENTATION_CHANGE.equals(which)) {
			try {
				// Cycles system, portrait, landscape and back to system.
				final String orientation = AppPreferences.getOrientation();
				if (AppPreferences.ORIENTATION_SYSTEM.equals(orientation)) {
					AppPreferences.setOrientation(AppPreferences.ORIENTATION_PORTRAIT);
				} else if (AppPreferences.ORIENTATION_PORTRAIT.equals(orientation)) {
					AppPreferences.setOrientation(AppPreferences.ORIENTATION_LANDSCAPE);
				} else if (AppPreferences.ORIENTATION_LANDSCAPE.equals(orientation)) {
					AppPreferences.setOrientation(AppPreferences.ORIENTATION_SYSTEM);
				} else {
					logNeverHappens("16");
				}

				refreshButton(AppPreferences.BUTTON_ORIENTATION_CHANGE);
				refreshButton(AppPreferences.BUTTON_ORIENTATION_LOCK);
				if (getActivity() != null) {
					App.applyRequestedOrientation(getActivity());
				} else {
					logNullActivity(false, "12");
				}
			} catch (Throwable e) {
				Analytics.logException("1271", e);
			}
		} else if (AppPreferences.BUTTON_KEEP_SCREEN_ON.equals(which)) {
			// Flips between off and on; keepScreenOn is then recomputed with the dim screen
			// preference, as in its field initialiser.
			String keepScreenOnValue =
					AppPreferences.KEEP_SCREEN_OFF.equals(AppPreferences.getKeepScreenOn()) ?
							AppPreferences.KEEP_SCREEN_ON :
							AppPreferences.KEEP_SCREEN_OFF;
			AppPreferences.setKeepScreenOn(keepScreenOnValue);
			keepScreenOn = AppPreferences.getDimScreen() &&
					!AppPreferences.KEEP_SCREEN_OFF.equals(keepScreenOnValue);

			if (getActivity() != null && getActivity().getWindow() != null) {
				if (keepScreenOn || AppPreferences.KEEP_SCREEN_OFF.equals(keepScreenOnValue)) {
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams
							.FLAG_KEEP_SCREEN_ON);
				} else {
					getActivity().getWindow().addFlags(WindowManager.LayoutParams
							.FLAG_KEEP_SCREEN_ON);
				}
			} else {
				logNullActivity(false, "1");
			}

			// The wake lock follows the recomputed flag: acquired when on, released when off.
			if (keepScreenOn) {
				acquireWakeLock();
			} else {
				releaseWakeLock();
			}

			refreshButton(AppPreferences.BUTTON_KEEP_SCREEN_ON);
		} else if (AppPreferences.BUTTON_LONG_PRESS.equals(which)) {
			if (tabata != null && tabata.settings != null &&
					!tabata.settings.isEmpty() && tabata.settings.containsKey(AppPreferences.KEY_LONG_PRESS)) {
				AppPreferences.setSetting(tabata, AppPreferences.KEY_LONG_PRESS,
						(AppPreferences.isLongPressFor(tabata) ? Boolean.FALSE :
								Boolean.TRUE).toString());
			} else {
				AppPreferences.setLongPress(!AppPreferences.isLongPress());
			}

			// Read back through the tabata getter so a per-tabata value wins over the global one.
			longPressMode = AppPreferences.isLongPressFor(tabata);
			// Both root listeners are cleared first, because updateRootClickListener only sets one
			// and would leave the other in place.
			if (hasCenterButton) {
				root.setOnClickListener(null);
				root.setOnLongClickListener(null);
				updateRootClickListener();
			}

			if (!listHidden) {
				if (intervalsAdapter != null) {
					intervalsAdapter.setLongPressMode(longPressMode);
					// Setting the adapter again rebinds every row with the new mode; the scroll
					// then restores the position.
					intervalsList.setAdapter(intervalsAdapter);
					scrollToCurrentInterval();
				} else {
					logNullAdapter(false, "2");
				}
			}
			refreshButton(AppPreferences.BUTTON_LONG_PRESS);
		} else if (AppPreferences.BUTTON_LOCK.equals(which)) {
			// Toggles the stored lock, then redraws the lock icon and enables or dims every other
			// button.
			AppPreferences.setTimerStateLocked(null, !AppPreferences.isScreenLocked());
			screenLocked = AppPreferences.isScreenLocked();
			refreshButton(AppPreferences.BUTTON_LOCK);
			updateAllButtons();
		} else if (AppPreferences.BUTTON_REWIND_5.equals(which)) {
			return adjustTime(currentInterval, -5);
		} else if (AppPreferences.BUTTON_REWIND_10.equals(which)) {
			return adjustTime(currentInterval, -10);
		} else if (AppPreferences.BUTTON_REWIND_30.equals(which)) {
			return adjustTime(currentInterval, -30);
		} else if (AppPreferences.BUTTON_FORWARD_5.equals(which)) {
			return adjustTime(currentInterval, 5);
		} else if (AppPreferences.BUTTON_FORWARD_10.equals(which)) {
			return adjustTime(currentInterval, 10);
		} else if (AppPreferences.BUTTON_FORWARD_30.equals(which)) {
			return adjustTime(currentInterval, 30);
		} else if (AppPreferences.BUTTON_ADD_3.equals(which)) {
			return addTime(currentInterval, 3);
		} else if (AppPreferences.BUTTON_ADD_10.equals(which)) {
			return addTime(currentInterval, 10);
		} else if (AppPreferences.BUTTON_REPLAY.equals(which)) {
			if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
				// The index is stored and the interval re-resolved before command 27 is sent;
				// while running the lock is taken afresh for the whole workout.
				currentIntervalIndex = 0;
				AppPreferences.setTimerStateCurrentInterval(null, currentIntervalIndex);
				ensureInterval(false, "31");
				sendCommand(27);
				if (keepScreenOn) {
					if (!paused) {
						acquireWakeLock();
					}
				}
			} else {
				logButtonBeforeStart("12");
				return false;
			}
		} else if (AppPreferences.BUTTON_NONE.equals(which)) {
			logNeverHappens("13");
		} else {
			String error = "button value " + which + " is not defined";
			Logger.error(error);
			if (AppUtils.isDebug()) {
				throw new IllegalStateException(error);
			}
		}

		return true;
	}

	private boolean adjustTime(Interval interval, int time) {
		// Reps intervals without BPM have no time to move, so nothing is sent. Each allowed step
		// has its own command: -5, -10, -30 send 28 to 30 and 5, 10, 30 send 31 to 33.
		if (interval.isRepsMode && !interval.hasBpm()) {
			return false;
		}

		if (!TimerListenerRegistry.hasStateListeners() || !WorkoutManager.isProcessing()) {
			logButtonBeforeStart("14");
			return false;
		}

		if (time != -5 && time != -10 && time != -30 &&
				time != 5 && time != 10 && time != 30) {
			logNeverHappens("10. time = " + time);
			return false;
		}

		if (time == -5) {
			sendCommand(28);
		} else if (time == -10) {
			sendCommand(29);
		} else if (time == -30) {
			sendCommand(30);
		} else if (time == 5) {
			sendCommand(31);
		} else if (time == 10) {
			sendCommand(32);
		} else {
			sendCommand(33);
		}

		// Only rewinding while running extends the lock, since only it leaves more time to go.
		if (keepScreenOn) {
			if (!paused && time < 0) {
				extendWakeLock();
			}
		}
		return true;
	}

	private boolean addTime(Interval interval, int time) {
		// Reps intervals need at least one rep. Reps intervals gain reps and others gain time,
		// e.g. time 20 with +10 becomes 30; the list is redrawn, then 25 is sent for +3 and 26 for
		// +10.
		if (interval.isRepsMode && interval.reps < 1) {
			return false;
		}

		if (!TimerListenerRegistry.hasStateListeners() || !WorkoutManager.isProcessing()) {
			logButtonBeforeStart("13");
			return false;
		}

		if (!ensureIntervals(true, "10") || intervals == null) {
			return false;
		}

		if (time != 3 && time != 10) {
			logNeverHappens("9. time = " + time);
			return false;
		}

		if (interval.isRepsMode) {
			if (interval.reps > 0) {
				interval.reps += time;
			} else {
				logNeverHappens("15");
			}
		} else {
			interval.time += time;
		}

		if (!listHidden) {
			if (intervalsAdapter != null) {
				intervalsAdapter.notifyDataSetChanged();
			} else {
				logNullAdapter(false, "3");
			}
		}

		if (time == 3) {
			sendCommand(25);
		} else {
			sendCommand(26);
		}
		if (keepScreenOn) {
			if (!paused) {
				extendWakeLock();
			}
		}
		return true;
	}

	private boolean showButtonHint(@Nullable String which) {
		if (which == null) {
			logNeverHappens("6");
			return false;
		}

		if (!ensureInterval(true, "47") || currentInterval == null) {
			return false;
		}

		if (currentInterval.type == 5) {
			return false;
		}

		// The pause hint names the action a tap would perform now: play while paused, pause
		// otherwise.
		if (AppPreferences.BUTTON_PAUSE.equals(which)) {
			ToastUtils.show(paused ?
					R.string.notification_action_play :
					R.string.notification_action_pause);
		} else if (AppPreferences.BUTTON_NEXT.equals(which)) {
			ToastUtils.show(R.string.notification_action_next_interval);
		} else if (AppPreferences.BUTTON_PREVIOUS.equals(which)) {
			ToastUtils.show(R.string.notification_action_previous_interval);
		} else if (AppPreferences.BUTTON_SOUND.equals(which)) {
			ToastUtils.show(R.string.title_sound);
		} else if (AppPreferences.BUTTON_VOICE.equals(which)) {
			ToastUtils.show(R.string.title_sound_voice);
		} else if (AppPreferences.BUTTON_MUTE.equals(which)) {
			ToastUtils.show(R.string.entry_button_mute);
		} else if (AppPreferences.BUTTON_VIBRATION.equals(which)) {
			ToastUtils.show(R.string.title_vibration);
		} else if (AppPreferences.BUTTON_MUSIC.equals(which)) {
			ToastUtils.show(R.string.title_music);
		} else if (AppPreferences.BUTTON_ELAPSED_TIME.equals(which)) {
			ToastUtils.show(R.string.title_elapsed_time);
		} else if (AppPreferences.BUTTON_ELAPSED_TOTAL_TIME.equals(which)) {
			ToastUtils.show(R.string.title_elapsed_total_time);
		} else if (AppPreferences.BUTTON_ELAPSED_REPS.equals(which)) {
			ToastUtils.show(R.string.title_elapsed_reps);
		} else if (AppPreferences.BUTTON_ORIENTATION_LOCK.equals(which)) {
			final String orientation = AppPreferences.getOrientation();
			int res;
			if (AppPreferences.ORIENTATION_SYSTEM.equals(orientation)) {
				res = R.string.entry_orientation_system;
			} else if (AppPreferences.ORIENTATION_PORTRAIT.equals(orientation)) {
				res = R.string.entry_orientation_portrait;
			} else if (AppPreferences.ORIENTATION_LANDSCAPE.equals(orientation)) {
				res = R.string.entry_orientation_landscape;
			} else {
				res = 0;
				String error = "orientation " + orientation + " is not defined";
				Logger.error(error);
				Analytics.logException("516", new IllegalStateException(error));
			}
			ToastUtils.show(res);
		} else if (AppPreferences.BUTTON_ORIENTATION_CHANGE.equals(which)) {
			final String orientation = AppPreferences.getOrientation();
			int res;
			if (AppPreferences.ORIENTATION_SYSTEM.equals(orientation)) {
				res = R.string.entry_orientation_system;
			} else if (AppPreferences.ORIENTATION_PORTRAIT.equals(orientation)) {
				res = R.string.entry_orientation_portrait;
			} else if (AppPreferences.ORIENTATION_LANDSCAPE.equals(orientation)) {
				res = R.string.entry_orientation_landscape;
			} else {
				res = 0;
				String error = "orientation " + orientation + " is not defined";
				Logger.error(error);
				Analytics.logException("1367", new IllegalStateException(error));
			}
			ToastUtils.show(res);
		} else if (AppPreferences.BUTTON_KEEP_SCREEN_ON.equals(which)) {
			ToastUtils.show(R.string.title_keep_screen_on);
		} else if (AppPreferences.BUTTON_LONG_PRESS.equals(which)) {
			ToastUtils.show(R.string.title_long_press);
		} else if (AppPreferences.BUTTON_LOCK.equals(which)) {
			ToastUtils.show(R.string.entry_button_lock);
		} else if (AppPreferences.BUTTON_REWIND_5.equals(which)) {
			ToastUtils.show(R.string.entry_button_rewind_5_sec);
		} else if (AppPreferences.BUTTON_REWIND_10.equals(which)) {
			ToastUtils.show(R.string.entry_button_rewind_10_sec);
		} else if (AppPreferences.BUTTON_REWIND_30.equals(which)) {
			ToastUtils.show(R.string.entry_button_rewind_30_sec);
		} else if (AppPreferences.BUTTON_FORWARD_5.equals(which)) {
			ToastUtils.show(R.string.entry_button_forward_5_sec);
		} else if (AppPreferences.BUTTON_FORWARD_10.equals(which)) {
			ToastUtils.show(R.string.entry_button_forward_10_sec);
		} else if (AppPreferences.BUTTON_FORWARD_30.equals(which)) {
			ToastUtils.show(R.string.entry_button_forward_30_sec);
		} else if (AppPreferences.BUTTON_ADD_3.equals(which)) {
			ToastUtils.show(R.string.entry_button_add_3_sec);
		} else if (AppPreferences.BUTTON_ADD_10.equals(which)) {
			ToastUtils.show(R.string.entry_button_add_10_sec);
		} else if (AppPreferences.BUTTON_REPLAY.equals(which)) {
			ToastUtils.show(R.string.entry_button_replay);
		} else if (AppPreferences.BUTTON_NONE.equals(which)) {
			logNeverHappens("14");
		} else {
			String error = "button value " + which + " is not defined";
			Logger.error(error);
			if (AppUtils.isDebug()) {
				throw new IllegalStateException(error);
			}
		}

		return true;
	}

	/**
	 * Runs for command 52: redraws the pause icon, and when a reps interval without BPM is paused
	 * while the bar is still indeterminate, switches it to the interval position.
	 */
	private void updateTopButtonsPress() {
		if (topRight == null || !ensureInterval(true, "43") || currentInterval == null) {
			return;
		}

		if (currentInterval.type == 5) {
			logFinishState("2");
			return;
		}

		refreshButton(AppPreferences.BUTTON_PAUSE);

		if (showProgress && paused && currentInterval.isRepsMode && !currentInterval.hasBpm() &&
				progress.isIndeterminate()) {
			setIntervalsProgress();
		}
	}

	/**
	 * Jumps to the tapped interval while running; with list clicks ignored a tap acts like a
	 * center tap instead. Nothing happens while locked or at type 5.
	 */
	@Override
	public void onIntervalClick(int position) {
		if (screenLocked) {
			return;
		}

		if (!ignoreIntervalClicks) {
			if (!ensureInterval(true, "39") || currentInterval == null) {
				return;
			}

			if (currentInterval.type == 5) {
				return;
			}

			if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
				initIntervalIndex("5");
				// The index is stored and the interval re-resolved before command 13 is sent.
				if (currentIntervalIndex != position) {
					Analytics.logEvent("c_timer_interval");

					boolean isReps = currentInterval.isRepsMode;
					// Taken before the index changes, to tell a move back from a move forward.
					boolean movedForward = position > currentIntervalIndex;
					currentIntervalIndex = position;
					AppPreferences.setTimerStateCurrentInterval(null, currentIntervalIndex);
					ensureInterval(false, "40");
					sendCommand(13);
					if (currentInterval != null && currentInterval.type != 5) {
						if (ToastUtils.isNotShowing(intervalToast)) {
							intervalToast = ToastUtils
									.show(ResourceUtils
											.formatString(R.string.interval_number, currentIntervalIndex + 1));
						}
						if (!longPressMode && ToastUtils.isNotShowing(disableClickToast)) {
							// The hint about disabling list clicks is shown at most
							// maxDisableClickMessages times in all, counted in preferences, and
							// never in long press mode.
							int messageCount = AppPreferences.getDisableClickMessageCount();
							if (messageCount < maxDisableClickMessages) {
								disableClickToast =
										ToastUtils.showLong(R.string.intervals_list_disable_click);
								AppPreferences.setDisableClickMessageCount(null, messageCount + 1);
							}
						}

						// While running, the lock is extended when moving back, or on any move
						// away from a reps interval.
						if (keepScreenOn) {
							if (!paused && (!movedForward || isReps)) {
								extendWakeLock();
							}
						}
					}
				} else {
					// Tapping the current interval only shows a toast.
					if (ToastUtils.isNotShowing(intervalToast)) {
						intervalToast =
								ToastUtils.show(R.string.fragment_timer_current_interval);
					}
				}
			} else {
				logButtonBeforeStart("1");
			}
		} else {
			if (hasCenterButton) {
				handleCenterTap();
			}
		}
	}

	/**
	 * Runs the configured center action for root taps and for row taps when list clicks are
	 * ignored; refuses while locked or at type 5.
	 */
	private boolean handleCenterTap() {
		if (screenLocked) {
			return false;
		}

		if (!ensureInterval(true, "49") || currentInterval == null) {
			return false;
		}

		if (currentInterval.type == 5) {
			return false;
		}

		// When pause is reachable only by tapping, no icon shows the state, so a toast confirms
		// it, naming the result based on paused before the tap.
		if (pauseOnlyOnCenterTap && ToastUtils.isNotShowing(ttsToast)) {
			ttsToast = ToastUtils.show(paused ? R.string.tts_resumed : R.string.tts_paused);
		}
		return handleButton(centerButton, true);
	}

	@OnClick(R.id.bottomLeft)
	void onBottomLeftButtonClick() {
		if (screenLocked && !AppPreferences.BUTTON_LOCK.equals(bottomLeftButton)) {
			return;
		}

		if (!longPressMode) {
			pressBottomLeft();
		} else if (ToastUtils.isNotShowing(longPressToast)) {
			longPressToast = ToastUtils.show(R.string.use_long_press);
		}
	}

	@OnLongClick(R.id.bottomLeft)
	boolean onBottomLeftButtonLongClick() {
		if (screenLocked && !AppPreferences.BUTTON_LOCK.equals(bottomLeftButton)) {
			return false;
		}

		// The hint names previous when the bottom buttons are swapped, matching what
		// pressBottomLeft would do.
		return longPressMode ? pressBottomLeft() :
				showButtonHint(swapBottomButtons ? AppPreferences.BUTTON_PREVIOUS : bottomLeftButton);
	}

	private boolean pressBottomLeft() {
		return handleButton(swapBottomButtons ? AppPreferences.BUTTON_PREVIOUS : bottomLeftButton,
				false);
	}

	@OnClick(R.id.cycle)
	void onCycleClick() {
		if (screenLocked) {
			return;
		}

		// In long press mode a plain click does nothing here; the long click shows the tooltip in
		// either mode.
		if (!longPressMode) {
			showCycleTooltip();
		}
	}

	@OnLongClick(R.id.cycle)
	boolean onCycleLongClick() {
		if (screenLocked) {
			return false;
		}

		return showCycleTooltip();
	}

	/**
	 * Shows the set, cycle or interval number as a toast, at most one at a time; e.g. index 4
	 * without cycles or sets reads interval 5.
	 */
	private boolean showCycleTooltip() {
		if (!ToastUtils.isNotShowing(cycleToast)) {
			return false;
		}

		if (!ensureInterval(true, "32") || currentInterval == null) {
			return false;
		}

		if (currentInterval.type == 5) {
			return false;
		}

		String message;
		if (currentInterval.hasCycles()) {
			if (currentInterval.hasSets() && currentInterval.tabatasCount > 1) {
				message = ResourceUtils
						.formatString(R.string.set_cycle_number, currentInterval.tabata,
								currentInterval.cycle);
			} else {
				message = ResourceUtils
						.formatString(R.string.cycle_number, currentInterval.cycle);
			}
		} else {
			initIntervalIndex("2");
			int value = currentIntervalIndex + 1;
			if (currentInterval.hasSets() && currentInterval.tabatasCount > 1) {
				message = ResourceUtils.formatString(R.string.set_interval_number,
						currentInterval.tabata, value);
			} else {
				message = ResourceUtils.formatString(R.string.interval_number, value);
			}
		}
		cycleToast = ToastUtils.show(message);
		return true;
	}

	@OnClick(R.id.bottomRight)
	void onBottomRightButtonClick() {
		if (screenLocked && !AppPreferences.BUTTON_LOCK.equals(bottomRightButton)) {
			return;
		}

		if (!longPressMode) {
			pressBottomRight();
		} else if (ToastUtils.isNotShowing(longPressToast)) {
			longPressToast = ToastUtils.show(R.string.use_long_press);
		}
	}

	@OnLongClick(R.id.bottomRight)
	boolean onBottomRightButtonLongClick() {
		if (screenLocked && !AppPreferences.BUTTON_LOCK.equals(bottomRightButton)) {
			return false;
		}

		return longPressMode ? pressBottomRight() :
				showButtonHint(swapBottomButtons ? AppPreferences.BUTTON_NEXT : bottomRightButton);
	}

	private boolean pressBottomRight() {
		return handleButton(swapBottomButtons ? AppPreferences.BUTTON_NEXT : bottomRightButton,
				false);
	}

	private void sendCommand(int command) {
		TimerListenerRegistry.notifyState(command);
	}

	/**
	 * Callback from the timer. The state is always reloaded first; 50 does a full refresh, 51 a
	 * tick, 52 the pause state, 53 the finish handling, and 54 cancels the scheduled finish and
	 * finishes; anything else is logged.
	 */
	@Override
	public void onProgress(int command) {
		// Each callback pushes counterStartTime to now, so updateCounter writes its text only
		// after more than 80 ms pass with no callback.
		if (counterStartTime > 0) {
			counterStartTime = System.currentTimeMillis();
		}

		loadSettings(false, "2");
		switch (command) {
			case 50:
				// refresh(repsMode) refits the timer text whenever the fragment is in reps mode.
				refresh(repsMode);
				break;
			case 51:
				refreshState();
				break;
			case 52:
				updateTopButtonsPress();
				break;
			case 53:
				handleFinish();
				break;
			case 54:
				cancelFinishScheduled();
				finishTimer(false, false);
				break;
			default:
				logUnknownCommand(command, "1");
				break;
		}
	}

	/**
	 * With skipIfNotNull a cached interval is returned as is. Otherwise it is re-resolved from the
	 * index. An out-of-range index gives null: an error toast is shown, getActivity().finish() is called,
	 * and false is returned.
	 */
	private boolean ensureInterval(boolean skipIfNotNull, String caller) {
		boolean success;
		if (skipIfNotNull) {
			success = currentInterval != null;
			if (success) {
				return true;
			}
			logNullInterval(false, caller + ".1");
		}

		if (!ensureIntervals(true, caller + ".2") || intervals == null) {
			return false;
		}

		Interval interval;
		try {
			// An index outside the list throws here, is logged, and leaves the interval null,
			// which then finishes the activity.
			initIntervalIndex(caller + ".1");
			interval = intervals.get(currentIntervalIndex);
		} catch (Throwable e) {
			Analytics.logException("196." + caller, e);
			interval = null;
		}
		currentInterval = interval;

		if (currentInterval == null) {
			logNullInterval(true, caller + ".2");
			if (getActivity() != null) {
				getActivity().finish();
			} else {
				logNullActivity(false, "7");
			}
		}

		success = currentInterval != null;
		if (success) {
			return true;
		}
		return false;
	}

	/**
	 * Prefers the workout's list and falls back to the stored JSON. With neither, or an empty
	 * result, it logs, calls getActivity().finish(), and returns false.
	 */
	private boolean ensureIntervals(boolean skipIfNotNull, String caller) {
		if (skipIfNotNull) {
			boolean success = intervals != null && !intervals.isEmpty();
			if (success) {
				return true;
			}
			logEmptyIntervals(false, caller + ".1");
		}

		// WorkoutManager's list wins when it has entries; the stored JSON is used only when it is
		// null or empty.
		ArrayList<Interval> workout = WorkoutManager.getIntervals();
		if (workout != null && !workout.isEmpty()) {
			intervals = TabataIntervals.copyIntervals(workout, true);
		} else {
			String json = AppPreferences.getIntervals();
			if (!AppUtils.isEmpty(json)) {
				intervals = TabataStorage.intervalsFromJson(json);
			} else {
				logEmptyIntervals(true, caller + ".2");
				if (getActivity() != null) {
					getActivity().finish();
				} else {
					logNullActivity(false, "8");
				}
				return false;
			}
		}

		// Covers JSON that parses to null or an empty list as well.
		if (intervals == null || intervals.isEmpty()) {
			logEmptyIntervals(true, caller + ".3");
			if (getActivity() != null) {
				getActivity().finish();
			} else {
				logNullActivity(false, "9");
			}
			return false;
		}
		return true;
	}

	/**
	 * Reloads the index from the stored timer state and re-resolves the interval when the index
	 * was never loaded.
	 */
	private void initIntervalIndex(String caller) {
		if (currentIntervalIndex == -1) {
			logInvalidIndex(caller + ".1");
			currentIntervalIndex = AppPreferences.getTimerStateCurrentInterval();
			ensureInterval(false, "36");
		}
	}

	/**
	 * Falls back to the stored title when the field is null; returns false only if the stored
	 * value is null too.
	 */
	private boolean ensureTitle(String caller) {
		if (titleTimeOrText == null) {
			logNullTitle(caller + ".1");
			titleTimeOrText = AppPreferences.getTitleTimeOrText();
		}

		return titleTimeOrText != null;
	}

	/**
	 * Background colour for each interval type from the preference colours; an unknown type is
	 * logged and gives 0, a transparent colour.
	 */
	private int getStateColor(int type) {
		int color;
		switch (type) {
			case 0:
				color = ColorHelper.getBgColor(stateColor0);
				break;
			case 1:
				color = ColorHelper.getBgColor(stateColor1);
				break;
			case 2:
				color = ColorHelper.getBgColor(stateColor2);
				break;
			case 3:
				color = ColorHelper.getBgColor(stateColor3);
				break;
			case 4:
				color = ColorHelper.getBgColor(stateColor4);
				break;
			case 5:
				color = ColorHelper.getBgColor(stateColor5);
				break;
			default:
				logUnknownState(type, "1");
				color = 0;
				break;
		}
		return color;
	}

	/**
	 * Status bar shade for each type, also used as the list's per-type colours; unknown types log
	 * and give 0.
	 */
	private int getStateTintColor(int type) {
		int color;
		switch (type) {
			case 0:
				color = ColorHelper.getStatusBarColor(stateColor0);
				break;
			case 1:
				color = ColorHelper.getStatusBarColor(stateColor1);
				break;
			case 2:
				color = ColorHelper.getStatusBarColor(stateColor2);
				break;
			case 3:
				color = ColorHelper.getStatusBarColor(stateColor3);
				break;
			case 4:
				color = ColorHelper.getStatusBarColor(stateColor4);
				break;
			case 5:
				color = ColorHelper.getStatusBarColor(stateColor5);
				break;
			default:
				logUnknownState(type, "2");
				color = 0;
				break;
		}
		return color;
	}

	/**
	 * Secondary progress shade for each type, used only when tinting the bar on a black
	 * background.
	 */
	private int getStateAltColor(int type) {
		int color;
		switch (type) {
			case 0:
				color = ColorHelper.getSecProgressColor(stateColor0);
				break;
			case 1:
				color = ColorHelper.getSecProgressColor(stateColor1);
				break;
			case 2:
				color = ColorHelper.getSecProgressColor(stateColor2);
				break;
			case 3:
				color = ColorHelper.getSecProgressColor(stateColor3);
				break;
			case 4:
				color = ColorHelper.getSecProgressColor(stateColor4);
				break;
			case 5:
				color = ColorHelper.getSecProgressColor(stateColor5);
				break;
			default:
				logUnknownState(type, "3");
				color = 0;
				break;
		}
		return color;
	}

	/**
	 * Used at type 5: hidden rather than gone, so the layout keeps its shape under the rating
	 * view.
	 */
	private void hideControls() {
		progress.setVisibility(View.INVISIBLE);
		topLeft.setVisibility(View.INVISIBLE);
		topRight.setVisibility(View.INVISIBLE);
		bottomLeft.setVisibility(View.INVISIBLE);
		bottomRight.setVisibility(View.INVISIBLE);
	}

	/**
	 * Home is handled as a back press on the activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (getActivity() != null) {
					getActivity().onBackPressed();
				} else {
					logNullActivity(true, "10");
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * At type 5 it always returns false, first sending command 17 and showing an ad when the timer
	 * listens, or showing an ad when a forced auto finish is scheduled. While running it cancels
	 * at once only with no confirmation, no lock and no long press mode; otherwise it shows the
	 * dialog.
	 */
	@Override
	public boolean handleBackPress() {
		if (!ensureInterval(true, "38") || currentInterval == null) {
			return false;
		}

		if (currentInterval.type == 5) {
			if (TimerListenerRegistry.hasStateListeners()) {
				sendCommand(17);
				if (!rated && AdManager.isInterstitialLoaded()) {
					AdManager.showInterstitial();
				}
			} else {
				boolean adOnBackPress = finishRunnable != null && AppUtils.isAutoFinishForced() && !rated &&
						AdManager.isInterstitialLoaded() && !autoFinishDisabled;
				if (adOnBackPress) {
					AdManager.showInterstitial();
				}
			}
			return false;
		} else {
			return !confirmCancel && !screenLocked && !longPressMode ?
					cancelTabata(false) : showCancelDialogFragment();
		}
	}

	/**
	 * The dialog receives the same three flags that decided it was needed; returns false if
	 * showing it throws.
	 */
	private boolean showCancelDialogFragment() {
		try {
			CancelWorkoutDialog.newInstance(confirmCancel, screenLocked, longPressMode)
					.show(getChildFragmentManager(), "tag_cancel_tabata");
			return true;
		} catch (Throwable e) {
			Analytics.logException("197", e);
			return false;
		}
	}

	/**
	 * neverAskAgain turns confirmation off for the tabata when it stores that key, otherwise
	 * globally. Command 14 is sent before the in-progress flag is cleared and getActivity().finish() is
	 * called.
	 */
	public boolean cancelTabata(boolean neverAskAgain) {
		if (neverAskAgain) {
			if (tabata != null && tabata.settings != null &&
					!tabata.settings.isEmpty() && tabata.settings.containsKey(AppPreferences.KEY_CONFIRM_CANCEL)) {
				AppPreferences.setSetting(tabata, AppPreferences.KEY_CONFIRM_CANCEL,
						Boolean.FALSE.toString());
			} else {
				AppPreferences.setCancelTabataDialog(false);
			}
		}

		sendCommand(14);
		AppPreferences.setWorkoutInProgress(false);

		if (getActivity() != null) {
			getActivity().finish();
			return true;
		}

		logNullActivity(true, "11");
		return false;
	}

	/**
	 * Closes the cancel dialog if it is showing; dismissAllowingStateLoss lets this run even after
	 * state was saved.
	 */
	private void dismissCancelDialog() {
		try {
			CancelWorkoutDialog cancelDialog =
					(CancelWorkoutDialog) FragmentHelper
							.findFragmentByTag(getChildFragmentManager(), "tag_cancel_tabata");
			if (FragmentHelper.isFragmentAdded(cancelDialog)) {
				cancelDialog.dismissAllowingStateLoss();
			}
		} catch (Throwable e) {
			Analytics.logException("198", e);
		}
	}

	/**
	 * The runnable is kept, unlike cancelFinishScheduled, so scheduleRate can post it again and
	 * onPause still sees it.
	 */
	private void cancelRateScheduled() {
		if (rateRunnable != null) {
			AppUtils.removeCallbacks(rateRunnable);
		}
	}

	/**
	 * Clearing the runnable lets the next scheduleFinish capture a new showAd value, and tells
	 * handleBackPress that no finish is pending.
	 */
	private void cancelFinishScheduled() {
		if (finishRunnable != null) {
			AppUtils.removeCallbacks(finishRunnable);
			finishRunnable = null;
		}
	}

	/**
	 * Stops polling once the frame metrics sample is full and sets counterStartTime to -1; the
	 * runnable and start time are created only once.
	 */
	private void scheduleCounter(long delay) {
		if (ActivityFrameMetricsMonitor.isSampleFull()) {
			counterStartTime = -1;
			return;
		}

		if (counterRunnable == null) {
			counterStartTime = System.currentTimeMillis();
			counterRunnable = this::updateCounter;
		}
		AppUtils.postDelayed(counterRunnable, delay);
	}

	/**
	 * While performance is poor the counter text is set when more than 80 ms pass with no progress
	 * callback and the bar is not indeterminate. It re-polls every 80 ms, every 2200 ms while
	 * indeterminate, or every 30 s when performance is fine.
	 */
	private void updateCounter() {
		if (counter != null) {
			boolean enabled = ActivityFrameMetricsMonitor.isPerformancePoor();
			boolean indeterminate = progress != null && progress.isIndeterminate();
			if (enabled && !indeterminate &&
					System.currentTimeMillis() > counterStartTime + 80) {
				counter.setText("1");
			}

			scheduleCounter(enabled ? (indeterminate ? 2200 : 80) : 30 * 1000);
		}
	}

	private void cancelCounter() {
		if (counterRunnable != null) {
			AppUtils.removeCallbacks(counterRunnable);
		}
	}

	/**
	 * Replaces any pending check; if the bar is still indeterminate after the delay it switches to
	 * the interval position.
	 */
	private void scheduleIndeterminateCheck(long delay) {
		cancelIndeterminateCheck();
		if (!showProgress) {
			return;
		}

		indeterminateRunnable = this::onIndeterminateTimeout;
		AppUtils.postDelayed(indeterminateRunnable, delay);
	}

	private void onIndeterminateTimeout() {
		if (progress != null && progress.isIndeterminate()) {
			setIntervalsProgress();
		}
	}

	private void cancelIndeterminateCheck() {
		if (indeterminateRunnable != null) {
			AppUtils.removeCallbacks(indeterminateRunnable);
			indeterminateRunnable = null;
		}
	}

	/**
	 * end() jumps each animation to its final value, so the root and bars get the new colour and
	 * the title fade's listener sets its text.
	 */
	private void cancelAnimations() {
		endBackgroundAnimations();
		endTitleAnimation();
	}

	private void endBackgroundAnimations() {
		try {
			if (backgroundAnimator != null && backgroundAnimator.isRunning()) {
				backgroundAnimator.end();
			}

			if (statusBarAnimator != null && statusBarAnimator.isRunning()) {
				statusBarAnimator.end();
			}
		} catch (Throwable e) {
			Analytics.logException("199", e);
		}
	}

	private void endTitleAnimation() {
		try {
			if (titleAnimator != null && titleAnimator.isRunning()) {
				titleAnimator.end();
			}
		} catch (Throwable e) {
			Analytics.logException("200", e);
		}
	}

	/**
	 * Saved under the class simple name, the same key onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			saveState();
			outState.putBundle(getClass().getSimpleName(), savedState);
		} catch (Throwable e) {
			Analytics.logException("201", e);
		}
	}

	/**
	 * Rebuilt only when getView() is non-null; otherwise the previous savedState is kept. The capacity 8
	 * matches the keys written.
	 */
	private void saveState() {
		if (getView() != null) {
			try {
				savedState = new Bundle(8);
				// The rating keys are written only at type 5 with a view; without them
				// restoreState falls back to false and 0.
				if (rateView != null && currentInterval != null &&
						currentInterval.type == 5) {
					savedState.putBoolean("1", rateView.isShown());
					savedState.putInt("2", rateView.getState());
				}
				savedState.putBoolean("3", rated);
				savedState.putBoolean("4", soundRated);
				savedState.putBoolean("5", swapBottomButtons);
				savedState.putBoolean("6", repsMode);
				savedState.putBoolean("7", hasImages);
				savedState.putBoolean("8", listHidden);
			} catch (Throwable e) {
				Analytics.logException("202", e);
			}
		}
	}

	/**
	 * saveState runs first, as it does nothing once getView() is null. The rating view's listener
	 * is cleared so it no longer calls into this fragment.
	 */
	@Override
	public void onDestroyView() {
		saveState();
		super.onDestroyView();

		try {
			unbinder.unbind();
			if (rateView != null) {
				rateView.setRateHiddenListener(null);
				rateView = null;
			}
		} catch (Throwable e) {
			Analytics.logException("203", e);
		}
	}

	/**
	 * Analytics label for an action; none gives a different label for a center tap than for a
	 * button. An unknown value gives an empty label and throws only in debug builds.
	 */
	private static String getButtonLabel(String which, boolean onScreen) {
		String label;
		if (AppPreferences.BUTTON_PREVIOUS.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_previous);
		} else if (AppPreferences.BUTTON_PAUSE.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_pause);
		} else if (AppPreferences.BUTTON_NEXT.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_next);
		} else if (AppPreferences.BUTTON_SOUND.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_sounds);
		} else if (AppPreferences.BUTTON_VOICE.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_voice);
		} else if (AppPreferences.BUTTON_MUTE.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_mute);
		} else if (AppPreferences.BUTTON_VIBRATION.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_vibration);
		} else if (AppPreferences.BUTTON_MUSIC.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_music);
		} else if (AppPreferences.BUTTON_ELAPSED_TIME.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_elapsed_time);
		} else if (AppPreferences.BUTTON_ELAPSED_TOTAL_TIME.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_elapsed_total_time);
		} else if (AppPreferences.BUTTON_ELAPSED_REPS.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_elapsed_reps);
		} else if (AppPreferences.BUTTON_ORIENTATION_LOCK.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_orientation_lock);
		} else if (AppPreferences.BUTTON_ORIENTATION_CHANGE.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_orientation_change);
		} else if (AppPreferences.BUTTON_KEEP_SCREEN_ON.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_keep_screen_on);
		} else if (AppPreferences.BUTTON_LONG_PRESS.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_long_press);
		} else if (AppPreferences.BUTTON_LOCK.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_lock);
		} else if (AppPreferences.BUTTON_REWIND_5.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_rewind_5_seconds);
		} else if (AppPreferences.BUTTON_REWIND_10.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_rewind_10_seconds);
		} else if (AppPreferences.BUTTON_REWIND_30.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_rewind_30_seconds);
		} else if (AppPreferences.BUTTON_FORWARD_5.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_forward_5_seconds);
		} else if (AppPreferences.BUTTON_FORWARD_10.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_forward_10_seconds);
		} else if (AppPreferences.BUTTON_FORWARD_30.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_forward_30_seconds);
		} else if (AppPreferences.BUTTON_ADD_3.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_add_3_seconds);
		} else if (AppPreferences.BUTTON_ADD_10.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_add_10_seconds);
		} else if (AppPreferences.BUTTON_REPLAY.equals(which)) {
			label = ResourceUtils.getString(R.string.event_button_replay);
		} else if (AppPreferences.BUTTON_NONE.equals(which)) {
			label = ResourceUtils.getString(
					onScreen ? R.string.event_button_no_action : R.string.event_button_no_button);
		} else {
			label = "";
			String error = "button value " + which + " is not defined";
			Logger.error(error);
			if (AppUtils.isDebug()) {
				throw new IllegalStateException(error);
			}
		}
		return label;
	}

	/**
	 * Logging helpers: each writes its message to Logger and reports it to Analytics under its own
	 * fixed code; those taking showMessage also show the generic error toast when it is true.
	 */
	private void logTimerNull(String method) {
		String error = "timer == null in method " + method;
		Logger.error(error);
		Analytics.logException("460", new Exception(error));
	}

	private void logUnknownState(int state, String method) {
		String error = "state " + state + " is not defined in method " + method;
		Logger.error(error);
		Analytics.logException("447", new Exception(error));
	}

	private void logUnknownCommand(int command, String method) {
		String error = "command " + command + " is not defined in method " + method;
		Logger.error(error);
		Analytics.logException("448", new Exception(error));
	}

	private void logNullInterval(boolean showMessage, String method) {
		String error = "interval == null in method " + method;
		Logger.error(error);
		Analytics.logException("449", new Exception(error));
		if (showMessage) {
			ToastUtils.showLong(R.string.message_unknown_error);
		}
	}

	private void logEmptyIntervals(boolean showMessage, String method) {
		String error = "intervals null or empty in method " + method;
		Logger.error(error);
		Analytics.logException("450", new Exception(error));
		if (showMessage) {
			ToastUtils.showLong(R.string.message_unknown_error);
		}
	}

	private void logNullActivity(boolean showMessage, String method) {
		String error = "activity == null in method " + method;
		Logger.error(error);
		Analytics.logException("451", new Exception(error));
		if (showMessage) {
			ToastUtils.showLong(R.string.message_unknown_error);
		}
	}

	private void logInvalidIndex(String method) {
		String error = "currentIntervalIndex == -1 in method " + method;
		Logger.error(error);
		Analytics.logException("452", new Exception(error));
	}

	private void logNullTitle(String method) {
		String error = "titleTimeOrText == null in method " + method;
		Logger.error(error);
		Analytics.logException("512", new Exception(error));
	}

	private void logFinishState(String method) {
		String error = "finish state in method " + method;
		Logger.error(error);
		Analytics.logException("508", new Exception(error));
	}

	private void logNeverHappens(String method) {
		String error = "should never happen in method " + method;
		Logger.error(error);
		Analytics.logException("509", new Exception(error));
	}

	private void logZeroResource(String method) {
		String error = "res 0 in method " + method;
		Logger.error(error);
		Analytics.logException("511", new Exception(error));
	}

	private void logNullAdapter(boolean showMessage, String method) {
		String error = "adapter == null in method " + method;
		Logger.error(error);
		Analytics.logException("418", new Exception(error));
		if (showMessage) {
			ToastUtils.showLong(R.string.message_unknown_error);
		}
	}

	/**
	 * Static, as it needs no fragment state; used by each timer action that was pressed with no
	 * state listener or while WorkoutManager was not processing.
	 */
	private static void logButtonBeforeStart(String method) {
		String error = "button has been pressed before the service is started in method " + method;
		Logger.error(error);
		Analytics.logException("1206", new Exception(error));
	}
}
