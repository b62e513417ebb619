package com.lordaria.tabatatimer.ui.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.preference.VibrationPreference;
import com.lordaria.tabatatimer.util.AdManager;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.PhoneCallListener;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.SoundPlayer;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * Foreground service that runs the workout timer. It rebuilds its state from saved preferences
 * whenever the system restarts it, and it handles the notification buttons through start intents.
 */
public class BackgroundService extends Service implements TimerListenerRegistry.StateListener, AdManager.InterstitialCallback {

	private int currentSecond;
	private int currentIntervalSeconds;
	private int totalSeconds;
	private int elapsedTotalSeconds;
	private int remainingSeconds;
	private int currentTabata;
	private int currentRound;
	private int currentRep;
	private int tabatasCount;
	private int cyclesCount;
	private Vibrator vibrator;
	private ExecutorService soundExecutor;
	private ExecutorService voiceExecutor;
	private TimerHandler timerHandler;
	private StateHandler stateHandler;
	private ScheduledExecutorService scheduler;
	private ScheduledFuture<?> scheduledTick;
	private ArrayList<Interval> intervals;
	private long finishSoundFadeMillis;
	private boolean isNotificationShown;
	private PhoneCallListener phoneCallListener;
	private boolean isSoundEnabled;
	private boolean isSpeechEnabled;
	private boolean countingDownReps;
	private boolean isCountingUp;
	private boolean isLocked;
	private boolean isSimpleMode;
	private boolean isSoundForRest;
	private boolean isSoundForCoolDown;
	private boolean isKeepScreenOn;
	private int prepareColor;
	private int workColor;
	private int restColor;
	private int restBetweenTabatasColor;
	private int coolDownColor;
	private int finishColor;
	private boolean isWakeLockNeeded;
	private boolean isMuted;
	private boolean hasSoundsButton;
	private boolean hasVoiceButton;
	private boolean hasMusicButton;
	private boolean hasVibrationButton;
	private boolean hasAnySound;
	private Interval currentInterval;
	private boolean isPaused;
	private int pausedSecond;
	private int currentIntervalSecond;
	private int elapsedSeconds;
	/**
	 * Boxed so that null can mean "not yet known". Callers must null-check it before unboxing.
	 */
	private Boolean hasCycles;
	private long pauseStartTime;
	private boolean isFinished;
	private boolean isStopping;
	private boolean isForeground;
	private boolean isMusicLowered;
	private boolean hasAudioFocus;
	private int volumeBeforeLowering;
	private Runnable tickRunnable;
	private Runnable finishRunnable;
	private Runnable stopRunnable;
	private Runnable restoreVolumeRunnable;
	private Runnable wearRunnable;
	private Runnable notificationRunnable;
	private Runnable speechRunnable;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationCompat.Builder publicNotificationBuilder;
	private int largeIconColor;
	private NotificationManagerCompat notificationManager;
	private boolean listenForCalls;
	private long lastTickTime;
	private boolean announceTime;
	private boolean announceDescription;
	private boolean dontPronounceName;
	private boolean announceOnlyIfHasDescription;
	private boolean announceSetDescription;
	private boolean announceSequenceSetDescription;
	private boolean announceWorkoutTitle;
	private boolean voicePrevNext;
	private boolean voiceFinish;
	private boolean voicePause;
	private boolean showLowVolumeWarning;
	private boolean voiceLastSecondsEach;
	private boolean voiceTimeLeftWork;
	private boolean voiceTimeLeftEach;
	private boolean voiceTimeEveryWork;
	private boolean voiceTimeEveryEach;
	private boolean voiceHalfwayWork;
	private boolean voiceHalfwayEach;
	private boolean voiceCurrentSet;
	private boolean voiceCurrentCycle;
	private boolean voiceLastCycle;
	private boolean announceProgress;
	private boolean announceNextInterval;
	private boolean nextIntervalNumber;
	private boolean nextIntervalTime;
	private boolean isPrevNextSoundEnabled;
	private boolean lowerMusicVolume;
	private boolean lowerMusicVolumeWholeRest;
	private boolean isVoiceEnabled;
	private boolean voiceTts;
	private boolean voiceCurrentInterval;
	private boolean announceIntervalNumber;
	private int secondsToStartState;
	private boolean vibrateHalfwayEach;
	private boolean vibrateTimeLeftWork;
	private boolean vibrateTimeLeftEach;
	private boolean vibrateTimeEveryWork;
	private boolean vibrateTimeEveryEach;
	private boolean vibrateEverySecondWork;
	private boolean vibrateEverySecondEach;
	private boolean isAndroidWearEnabled;
	private boolean isWearEnabled;
	private boolean isSetupAndroidWear;
	private String subtitleText;
	private boolean alarmShowPause;
	private long[] prepareWearPattern;
	private long[] workWearPattern;
	private long[] restWearPattern;
	private long[] finishWearPattern;
	private String lastSpokenText;
	private boolean isGoogleFitEnabled;
	private HashSet<Integer> playedSoundIds;
	private boolean hasSequence;
	private boolean isDemoTabata;
	private boolean hasMultipleSets;
	private boolean nextIntervalDescription;
	private boolean nextDontPronounceName;
	private boolean nextOnlyIfHasDescription;
	private boolean nextSetDescription;
	private boolean nextSequenceSetDescription;
	private boolean nextWorkoutTitle;
	private boolean nextAddNextWork;
	private boolean voiceEverySecondWork;
	private boolean voiceEverySecondEach;
	private boolean voiceCountRepsWork;
	private boolean voiceCountRepsEach;
	private boolean isMusicEnabled;
	private String prepareMusic;
	private String workMusic;
	private String restMusic;
	private String restBetweenTabatasMusic;
	private String coolDownMusic;
	private boolean hasVibrator;
	private boolean hasVibrationSettings;
	private boolean vibrateOnStates;
	private boolean vibrateOnPrevNext;
	private boolean vibrateOnFinish;
	private boolean vibrateOnPause;
	private boolean vibrateLastSecondsWork;
	private boolean vibrateLastSecondsEach;
	private boolean vibrateHalfwayWork;
	private int elapsedSecondsToShowTotal;
	private Tabata tabata;
	private Toast toast;
	private long vibrationPrepareMillis;
	private long vibrationWorkMillis;
	private long vibrationHalfwayMillis;
	private long vibrationTimeLeftMillis;
	private long vibrationRestMillis;
	private long vibrationRestBetweenTabatasMillis;
	private long vibrationCoolDownMillis;
	private long vibrationEverySecondMillis;
	private long vibrationLastSecondsMillis;
	private long vibrationFinishAllMillis;
	private long vibrationPauseMillis;
	private int minIntervalSecondsForSounds;
	private int minIntervalsCount;
	private int iconSize;
	private int halfwaySecond;
	private int timeLeftSecond;
	private int countRepsSecond;
	/**
	 * These last-handled seconds start at -1 so that second 0 still counts as new on the first
	 * tick.
	 */
	private int lastSpokenSecond = -1;
	private int lastBeepSecond = -1;
	private int lastVibratedSecond = -1;
	private int lastHalfwaySecond = -1;
	private int lastTimeLeftSecond = -1;
	private int lastTimeEverySecond = -1;
	private int lastEverySecond = -1;
	private int lastCountdownSecond = -1;
	private int lastMetronomeSecond = -1;
	private int lastRandomSecond = -1;
	private int lastRepsSecond = -1;
	private int lastNotifiedSecond = -1;
	private int lastWearSecond = -1;
	/**
	 * -1 means no interval has been selected yet. checkState overwrites it from the saved timer
	 * state.
	 */
	private int intervalIndex = -1;
	/**
	 * Every sound starts out silent. The flags are only recomputed in loadTabataState when sounds
	 * or the sounds button are on, so otherwise they stay true.
	 */
	private boolean isPrepareSoundSilent = true;
	private boolean isWorkSoundSilent = true;
	private boolean isRestSoundSilent = true;
	private boolean isRestBetweenTabatasSoundSilent = true;
	private boolean isCoolDownSoundSilent = true;
	private boolean isFinishSoundSilent = true;
	private boolean isPauseSoundSilent = true;
	private boolean isLastSecondsWorkSoundSilent = true;
	private boolean isLastSecondsEachSoundSilent = true;
	private boolean isHalfwayWorkSoundSilent = true;
	private boolean isHalfwayEachSoundSilent = true;
	private boolean isTimeLeftWorkSoundSilent = true;
	private boolean isTimeLeftEachSoundSilent = true;
	private boolean isTimeEveryWorkSoundSilent = true;
	private boolean isTimeEveryEachSoundSilent = true;
	private boolean isRandomWorkSoundSilent = true;
	private boolean isRandomEachSoundSilent = true;
	private boolean isMetronomeWorkSoundSilent = true;
	private boolean isMetronomeEachSoundSilent = true;
	private boolean isEverySecondWorkSoundSilent = true;
	private boolean isEverySecondEachSoundSilent = true;
	private int lastUpdatedIntervalIndex = -1;
	/**
	 * Initial capacity of 8 is enough for a time string such as "12:34:56" without growing.
	 */
	private final StringBuilder timeBuilder = new StringBuilder(8);
	/**
	 * Set and cycle numbers are 1-based.
	 */
	private int currentSet = 1;
	private int currentCycleNumber = 1;
	private boolean isFirstStart = true;
	private boolean isFirstInterval = true;

	/**
	 * Goes through startForegroundService, so on newer Android the service must call
	 * startForeground soon after it starts. checkState does this through
	 * startForegroundNotification.
	 */
	public static void startService() {
		Intent intent = new Intent(AppUtils.getContext(), BackgroundService.class);
		intent.setAction("com.lordaria.tabatatimer.ui.service.action.1");
		ContextCompat.startForegroundService(AppUtils.getContext(), intent);
	}

	@Override
	public void onCreate() {
		// When the process is started just for this service, as on a sticky restart, the app
		// context may not be set yet. It has to be set before loadResourceValues and
		// AppPreferences read anything.
		if (AppUtils.getContext() == null) AppUtils.setupService(this, false);
		super.onCreate();
		loadResourceValues();

		// phoneCallListener is only created when this condition holds; otherwise it stays null.
		listenForCalls = AppUtils.isAndroidWearAvailable() && !AppPreferences.callPauseNever.equals(AppPreferences.getCallPause());
		if (listenForCalls) {
			phoneCallListener = new PhoneCallListener();
			phoneCallListener.startListening();
		}
		// Registered here so the service receives timer state changes for its whole lifetime.
		TimerListenerRegistry.addStateListener(this);
	}

	// Reads the fixed durations and limits from resources.
	private void loadResourceValues() {
		int seconds = ResourceUtils.getInteger(R.integer.finish_all_sound_duration_in_seconds);
		// Multiplying by a long keeps the product from overflowing int. For example, 3 seconds
		// gives 3000 ms, and lastTickTime becomes 2000 ms, one second before the end.
		finishSoundFadeMillis = seconds * 1000L;
		lastTickTime = finishSoundFadeMillis - 1000L;
		secondsToStartState = ResourceUtils.getInteger(R.integer.seconds_passed_to_start_state_from_beginning);
		elapsedSecondsToShowTotal = ResourceUtils.getInteger(R.integer.elapsed_seconds_to_show_total_time);
		vibrationPrepareMillis = ResourceUtils.getInteger(R.integer.vibration_duration_prepare_in_millis);
		vibrationWorkMillis = ResourceUtils.getInteger(R.integer.vibration_duration_work_in_millis);
		vibrationHalfwayMillis = ResourceUtils.getInteger(R.integer.vibration_duration_halfway_in_millis);
		vibrationTimeLeftMillis = ResourceUtils.getInteger(R.integer.vibration_duration_time_left_in_millis);
		vibrationRestMillis = ResourceUtils.getInteger(R.integer.vibration_duration_rest_in_millis);
		vibrationRestBetweenTabatasMillis = ResourceUtils.getInteger(R.integer.vibration_duration_rest_between_tabatas_in_millis);
		vibrationCoolDownMillis = ResourceUtils.getInteger(R.integer.vibration_duration_cool_down_in_millis);
		vibrationEverySecondMillis = ResourceUtils.getInteger(R.integer.vibration_duration_every_second_in_millis);
		vibrationLastSecondsMillis = ResourceUtils.getInteger(R.integer.vibration_duration_last_seconds_in_millis);
		vibrationFinishAllMillis = ResourceUtils.getInteger(R.integer.vibration_duration_finish_all_in_millis);
		vibrationPauseMillis = ResourceUtils.getInteger(R.integer.vibration_duration_pause_in_millis);
		minIntervalSecondsForSounds = ResourceUtils.getInteger(R.integer.min_interval_time_for_some_sounds_and_voice_in_seconds);
		minIntervalsCount = ResourceUtils.getInteger(R.integer.min_intervals_count_for_last_work_interval);
		iconSize = ResourceUtils.getDimensionPixelSize(R.dimen.notification_large_icon_bg_size);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is how START_STICKY redelivers after the process was killed, so state is
		// restored from preferences. The event reports whether this is the first restart since the
		// flag was last cleared, and then the flag is set.
		if (intent == null) {
			checkState("1");
			Analytics.logEventWithName(
					"e_workout_service_restarted",
					ResourceUtils.getString(R.string.event_workout_service_restarted, !AppPreferences.isTimerStateServiceRestarted()));
			AppPreferences.setTimerStateServiceRestarted(null, true);
		} else {
			// An intent without an action also only restores state.
			if (intent.getAction() == null) {
				checkState("2");
				logNullStartIntent();
			} else {
				int action;
				// Maps the action strings to internal codes. Unknown actions become -1 and are
				// only logged.
				switch (intent.getAction()) {
					case "com.lordaria.tabatatimer.ui.service.action.1":
						action = 0; // start service
						break;
					case "com.lordaria.tabatatimer.ui.service.action.2":
						action = 1; // rewind
						break;
					case "com.lordaria.tabatatimer.ui.service.action.3":
						action = 2; // toggle pause
						break;
					case "com.lordaria.tabatatimer.ui.service.action.4":
						action = 3; // skip
						break;
					default:
						action = -1;
						break;
				}

				switch (action) {
					case 0:
						checkState("3");
						// -1 means no start time has been recorded yet, so the time is written
						// once. It is set to 0 while nothing has elapsed.
						if (AppPreferences.getTimerStateStartedTimestamp() == -1L) {
							AppPreferences.setTimerStateStartedTimestamp(null,
									elapsedSeconds > 0 ? System.currentTimeMillis() : 0L);
						}
						// Null check first, because unboxing a null Boolean would throw.
						if (hasCycles != null && hasCycles) {
							saveState(null);
						}
						break;

					case 1: // rewind
						// The buttons count as locked only when both the workout option and the
						// saved timer state say so. A new toast is shown only after the previous
						// one is gone, so taps do not stack toasts.
						if (isLocked && AppPreferences.isTimerStateLocked()) {
							if (ToastUtils.isToastDismissed(toast)) {
								toast = ToastUtils.makeToast(R.string.toast_lock_notification_buttons);
							}
						} else {
							Analytics.logViewItem("c_notification_button", "previous");
							rewindInterval();
						}
						break;

					case 2: // toggle pause
						if (isLocked && AppPreferences.isTimerStateLocked()) {
							if (ToastUtils.isToastDismissed(toast)) {
								toast = ToastUtils.makeToast(R.string.toast_lock_notification_buttons);
							}
						} else {
							Analytics.logViewItem("c_notification_button", "pause");
							togglePauseResume(true, true);
						}
						break;

					case 3: // skip
						if (isLocked && AppPreferences.isTimerStateLocked()) {
							if (ToastUtils.isToastDismissed(toast)) {
								toast = ToastUtils.makeToast(R.string.toast_lock_notification_buttons);
							}
						} else {
							Analytics.logViewItem("c_notification_button", "next");
							skipForward();
						}
						break;

					default:
						logUndefinedAction("1", intent.getAction());
						break;
				}
			}
		}

		// START_STICKY makes the system recreate the service with a null intent, which is handled
		// at the top of this method.
		return START_STICKY;
	}

	/**
	 * Restores a running workout from saved preferences. When the app is already initialized,
	 * state is loaded and the foreground notification is started before any early return.
	 * Otherwise this waits until the intervals and the current interval have been checked.
	 */
	private void checkState(String reason) {
		try {
			boolean initialized = AppUtils.isInitialized();
			if (initialized) {
				loadWorkoutState();
				loadTabataState();
				createNotifications();
				startForegroundNotification();
			}

			// A cancelled timer takes priority over everything else. The workout is torn down and
			// nothing is resumed.
			if (AppPreferences.isTimerStateCancelled()) {
				logTimerCancelled("1");
				cancelWorkout();
				return;
			}

			// Gives up when the interval list cannot be provided. The reason is extended with a
			// suffix to tell call sites apart in logs.
			if (!ensureIntervalList(false, reason + ".22") || intervals == null) return;

			// The saved index must be in place before ensureCurrentInterval resolves it.
			intervalIndex = AppPreferences.getTimerStateCurrentInterval();
			if (!ensureCurrentInterval(false, "69") || currentInterval == null) return;

			// An interval of type 5 ends the service instead of resuming it, and the stop is
			// scheduled with no delay.
			if (currentInterval.type == 5) {
				logStopService("1");
				scheduleStopService(0L, false);
				return;
			}

			if (!initialized) {
				loadWorkoutState();
				loadTabataState();
				createNotifications();
				startForegroundNotification();
			} else if ((isVoiceEnabled || hasVoiceButton) && voiceTts) {
				findLastWorkIntervalIndex();
			}

			// Order matters: the notification, wake-up, preferences and vibrators are all set up
			// before advanceInterval resumes the timer.
			updateNotificationActions();
			scheduleWakeUp();
			loadPreferences();
			initVibrators();
			advanceInterval();
		} catch (Throwable error) {
			Analytics.logExceptionWithResId("222", error, R.string.message_unknown_error);
		}
	}

	/**
	 * Reads all per-workout settings. tabata is null when no id is saved, and the getters are then
	 * called with null. Many fields are only assigned inside enabled branches, so when a branch is
	 * skipped they keep the values from an earlier call.
	 */
	private void loadTabataState() {
		tabata = AppPreferences.hasId() ? TabataStorage.getById(AppPreferences.getId()) : null;
		hasSequence = tabata != null && tabata.hasSequence();
		isDemoTabata = tabata != null && TabataStorage.isDemo(tabata);
		// True only if set descriptions exist and there is more than one set. A workout with
		// neither a sequence nor intervals counts tabatas; otherwise intervalsSetsCount is used.
		// For example, tabatasCount 3 gives true, and 1 gives false.
		hasMultipleSets = tabata == null ? AppPreferences.hasSetDescriptions() : tabata.hasSetDescriptions();
		if (hasMultipleSets) {
			if (tabata != null) {
				hasMultipleSets = !hasSequence && !tabata.hasIntervals() ? tabata.tabatasCount > 1 : tabata.intervalsSetsCount > 1;
			} else {
				hasMultipleSets = AppPreferences.hasIntervals() ? AppPreferences.getIntervalsSetsCount() > 1 : AppPreferences.getTabatasCount() > 1;
			}
		}
		// The sound player, speech and wear channels are switched to this workout before the flags
		// below are read.
		SoundPlayer.updateSounds(tabata);
		TextToSpeechManager.getInstance().onTabataChanged(tabata);
		Notifications.refreshWearChannels(tabata);

		isSoundEnabled = AppPreferences.isMinutes(tabata);
		isSpeechEnabled = AppPreferences.isElapsedTime(tabata);
		isCountingUp = AppPreferences.isElapsedTotalTime(tabata);
		countingDownReps = AppPreferences.isElapsedReps(tabata);
		isLocked = AppPreferences.isLockNotificationButtonsFor(tabata);
		isSimpleMode = AppPreferences.isPauseAfterEachInterval(tabata);
		// isSoundForRest is read only outside simple mode, and the two options after it only when
		// isSoundForRest is on.
		if (!isSimpleMode) {
			isSoundForRest = AppPreferences.isPrevNextDelay(tabata);
			if (isSoundForRest) {
				isSoundForCoolDown = AppPreferences.isPrevNextDelayIgnoreReps(tabata);
				isKeepScreenOn = AppPreferences.isPrevNextDelayCountdown(tabata);
			}
		}

		prepareColor = AppPreferences.getPrepareColor();
		workColor = AppPreferences.getWorkColor();
		restColor = AppPreferences.getRestColor();
		restBetweenTabatasColor = AppPreferences.getRestBetweenTabatasColor();
		coolDownColor = AppPreferences.getCoolDownColor();
		finishColor = AppPreferences.getFinishColor();

		isWakeLockNeeded = AppPreferences.getWakeUpScreen();
		isMuted = AppPreferences.isOpenTimerScreenAfterFinishFor(tabata);
		// Order matters: without premium isMuted is forced on, then low-RAM devices force it off
		// again, which overrides the premium check.
		if (!isMuted && !PurchaseManager.hasPremium()) isMuted = true;
		if (isMuted && AppUtils.isLowRamDevice()) isMuted = false;

		String topLeft = AppPreferences.getTopLeftButtonFor(tabata);
		String topRight = AppPreferences.getTopRightButtonFor(tabata);
		String bottomLeft = AppPreferences.getBottomLeftButtonFor(tabata);
		String bottomRight = AppPreferences.getBottomRightButtonFor(tabata);
		// A feature's button counts as present if it is placed in any of the four corners.
		hasSoundsButton = AppPreferences.soundsButton.equals(topLeft)
				|| AppPreferences.soundsButton.equals(topRight)
				|| AppPreferences.soundsButton.equals(bottomLeft)
				|| AppPreferences.soundsButton.equals(bottomRight);
		hasVoiceButton = AppPreferences.buttonLedValue.equals(topLeft)
				|| AppPreferences.buttonLedValue.equals(topRight)
				|| AppPreferences.buttonLedValue.equals(bottomLeft)
				|| AppPreferences.buttonLedValue.equals(bottomRight);
		hasMusicButton = AppPreferences.buttonMusicValue.equals(topLeft)
				|| AppPreferences.buttonMusicValue.equals(topRight)
				|| AppPreferences.buttonMusicValue.equals(bottomLeft)
				|| AppPreferences.buttonMusicValue.equals(bottomRight);
		hasVibrationButton = AppPreferences.buttonVibrationValue.equals(topLeft)
				|| AppPreferences.buttonVibrationValue.equals(topRight)
				|| AppPreferences.buttonVibrationValue.equals(bottomLeft)
				|| AppPreferences.buttonVibrationValue.equals(bottomRight);

		hasAnySound = AppPreferences.getSound(tabata);
		// A sound is flagged silent when its entry resolves to silence. If that entry is a custom
		// path, it is logged with a distinct code per sound.
		if (hasAnySound || hasSoundsButton) {
			String prepareSound = AppPreferences.getSoundPrepare(tabata);
			isPrepareSoundSilent = SoundPlayer.isSilentEntry(prepareSound);
			if (isPrepareSoundSilent && AppUtils.isCustomSoundPath(prepareSound)) logNullSound("1");

			String workSound = AppPreferences.getSoundWork(tabata);
			isWorkSoundSilent = SoundPlayer.isSilentEntry(workSound);
			if (isWorkSoundSilent && AppUtils.isCustomSoundPath(workSound)) logNullSound("2");

			String restSound = AppPreferences.getSoundRest(tabata);
			isRestSoundSilent = SoundPlayer.isSilentEntry(restSound);
			if (isRestSoundSilent && AppUtils.isCustomSoundPath(restSound)) logNullSound("3");

			String restBetweenTabatasSound = AppPreferences.getSoundRestBetweenTabatas(tabata);
			isRestBetweenTabatasSoundSilent = SoundPlayer.isSilentEntry(restBetweenTabatasSound);
			if (isRestBetweenTabatasSoundSilent && AppUtils.isCustomSoundPath(restBetweenTabatasSound)) logNullSound("4");

			String coolDownSound = AppPreferences.getSoundCoolDown(tabata);
			isCoolDownSoundSilent = SoundPlayer.isSilentEntry(coolDownSound);
			if (isCoolDownSoundSilent && AppUtils.isCustomSoundPath(coolDownSound)) logNullSound("5");

			isPrevNextSoundEnabled = AppPreferences.getSoundPrevNext(tabata);

			String finishSound = AppPreferences.getSoundFinish(tabata);
			isFinishSoundSilent = SoundPlayer.isSilentEntry(finishSound);
			if (isFinishSoundSilent && AppUtils.isCustomSoundPath(finishSound)) logNullSound("6");

			String pauseSound = AppPreferences.getSoundPause(tabata);
			isPauseSoundSilent = SoundPlayer.isSilentEntry(pauseSound);
			if (isPauseSoundSilent && AppUtils.isCustomSoundPath(pauseSound)) logNullSound("14");

			String lastSecondsWorkSound = AppPreferences.getSoundLastSecondsWork(tabata);
			isLastSecondsWorkSoundSilent = SoundPlayer.isSilentEntry(lastSecondsWorkSound);
			if (isLastSecondsWorkSoundSilent && AppUtils.isCustomSoundPath(lastSecondsWorkSound)) logNullSound("13");

			String lastSecondsEachSound = AppPreferences.getSoundLastSecondsEach(tabata);
			isLastSecondsEachSoundSilent = SoundPlayer.isSilentEntry(lastSecondsEachSound);
			if (isLastSecondsEachSoundSilent && AppUtils.isCustomSoundPath(lastSecondsEachSound)) logNullSound("7");

			String halfwayWorkSound = AppPreferences.getSoundHalfwayWork(tabata);
			isHalfwayWorkSoundSilent = SoundPlayer.isSilentEntry(halfwayWorkSound);
			String halfwayEachSound = AppPreferences.getSoundHalfwayEach(tabata);
			isHalfwayEachSoundSilent = SoundPlayer.isSilentEntry(halfwayEachSound);
			// Work and each sounds are checked as a pair and logged once if either is silent and
			// either is a custom path.
			if ((isHalfwayWorkSoundSilent || isHalfwayEachSoundSilent)
					&& (AppUtils.isCustomSoundPath(halfwayWorkSound) || AppUtils.isCustomSoundPath(halfwayEachSound))) {
				logNullSound("8");
			}

			String timeLeftWorkSound = AppPreferences.getSoundTimeLeftWork(tabata);
			isTimeLeftWorkSoundSilent = SoundPlayer.isSilentEntry(timeLeftWorkSound);
			String timeLeftEachSound = AppPreferences.getSoundTimeLeftEach(tabata);
			isTimeLeftEachSoundSilent = SoundPlayer.isSilentEntry(timeLeftEachSound);
			if ((isTimeLeftWorkSoundSilent || isTimeLeftEachSoundSilent)
					&& (AppUtils.isCustomSoundPath(timeLeftWorkSound) || AppUtils.isCustomSoundPath(timeLeftEachSound))) {
				logNullSound("9");
			}

			String timeEveryWorkSound = AppPreferences.getSoundTimeEveryWork(tabata);
			isTimeEveryWorkSoundSilent = SoundPlayer.isSilentEntry(timeEveryWorkSound);
			String timeEveryEachSound = AppPreferences.getSoundTimeEveryEach(tabata);
			isTimeEveryEachSoundSilent = SoundPlayer.isSilentEntry(timeEveryEachSound);
			if ((isTimeEveryWorkSoundSilent || isTimeEveryEachSoundSilent)
					&& (AppUtils.isCustomSoundPath(timeEveryWorkSound) || AppUtils.isCustomSoundPath(timeEveryEachSound))) {
				logNullSound("10");
			}

			String randomWorkSound = AppPreferences.getSoundRandomWork(tabata);
			isRandomWorkSoundSilent = SoundPlayer.isSilentEntry(randomWorkSound);
			String randomEachSound = AppPreferences.getSoundRandomEach(tabata);
			isRandomEachSoundSilent = SoundPlayer.isSilentEntry(randomEachSound);
			if ((isRandomWorkSoundSilent || isRandomEachSoundSilent)
					&& (AppUtils.isCustomSoundPath(randomWorkSound) || AppUtils.isCustomSoundPath(randomEachSound))) {
				logNullSound("15");
			}

			String metronomeWorkSound = AppPreferences.getSoundMetronomeWork(tabata);
			isMetronomeWorkSoundSilent = SoundPlayer.isSilentEntry(metronomeWorkSound);
			String metronomeEachSound = AppPreferences.getMetronomeEach(tabata);
			isMetronomeEachSoundSilent = SoundPlayer.isSilentEntry(metronomeEachSound);
			if ((isMetronomeWorkSoundSilent || isMetronomeEachSoundSilent)
					&& (AppUtils.isCustomSoundPath(metronomeWorkSound) || AppUtils.isCustomSoundPath(metronomeEachSound))) {
				logNullSound("16");
			}

			String everySecondWorkSound = AppPreferences.getSoundEverySecondWork(tabata);
			isEverySecondWorkSoundSilent = SoundPlayer.isSilentEntry(everySecondWorkSound);
			String everySecondEachSound = AppPreferences.getSoundEverySecondEach(tabata);
			isEverySecondEachSoundSilent = SoundPlayer.isSilentEntry(everySecondEachSound);
			if ((isEverySecondWorkSoundSilent || isEverySecondEachSoundSilent)
					&& (AppUtils.isCustomSoundPath(everySecondWorkSound) || AppUtils.isCustomSoundPath(everySecondEachSound))) {
				logNullSound("11");
			}
		}

		lowerMusicVolume = AppPreferences.isLowerMusicVolume();
		lowerMusicVolumeWholeRest = AppPreferences.isLowerMusicVolumeWholeRest();

		isVoiceEnabled = AppPreferences.isVoice(tabata);
		if (isVoiceEnabled || hasVoiceButton) {
			voiceTts = AppPreferences.isVoiceTts(tabata);
			voiceCurrentInterval = AppPreferences.isVoiceCurrentInterval(tabata);
			voicePrevNext = AppPreferences.isVoicePrevNext(tabata);
			voiceFinish = AppPreferences.isVoiceFinish(tabata);
			voicePause = AppPreferences.isVoicePause(tabata);
			showLowVolumeWarning = AppPreferences.isShowLowVolumeWarning(tabata);
			voiceLastSecondsEach = AppPreferences.isVoiceLastSecondsEach(tabata);

			// The detailed speech options apply only to text-to-speech. Halfway voice is read for
			// both kinds of voice.
			if (voiceTts) {
				if (voiceCurrentInterval) {
					announceIntervalNumber = AppPreferences.isVoiceCurrentIntervalNumber(tabata);
					announceTime = AppPreferences.isVoiceCurrentIntervalTime(tabata);
					announceDescription = AppPreferences.isVoiceCurrentIntervalDescription(tabata);
					// Both options depend on announcing the description and are false without it.
					dontPronounceName = announceDescription && AppPreferences.isVoiceCurrentIntervalDontPronounceName(tabata);
					announceOnlyIfHasDescription = announceDescription && AppPreferences.isVoiceCurrentIntervalAnnounceOnlyIfHasDescription(tabata);
					// Set-description and title options rely on hasMultipleSets and hasSequence,
					// which are computed above.
					announceSetDescription = hasMultipleSets && AppPreferences.isVoiceCurrentIntervalSetDescription(tabata);
					announceSequenceSetDescription = hasSequence && AppPreferences.isVoiceCurrentIntervalSetDescription(tabata);
					announceWorkoutTitle = hasSequence && AppPreferences.isVoiceCurrentIntervalWorkoutTitle(tabata);
				}

				voiceTimeLeftWork = AppPreferences.isVoiceTimeLeftWork(tabata);
				voiceTimeLeftEach = AppPreferences.isVoiceTimeLeftEach(tabata);
				voiceTimeEveryWork = AppPreferences.isVoiceTimeEveryWork(tabata);
				voiceTimeEveryEach = AppPreferences.isVoiceTimeEveryEach(tabata);
				voiceCurrentSet = AppPreferences.isVoiceCurrentSet(tabata);
				voiceCurrentCycle = AppPreferences.isVoiceCurrentCycle(tabata);
				voiceLastCycle = AppPreferences.isVoiceLastCycle(tabata);
				// Needs voiceTts. checkState repeats this once the intervals are ensured.
				findLastWorkIntervalIndex();
				// Progress is announced if any of the set, cycle or last-cycle options is on.
				announceProgress = voiceCurrentSet
						|| voiceCurrentCycle
						|| voiceLastCycle;

				announceNextInterval = AppPreferences.isVoiceNextInterval(tabata);
				if (announceNextInterval) {
					nextIntervalNumber = AppPreferences.isVoiceNextIntervalNumber(tabata);
					nextIntervalTime = AppPreferences.isVoiceNextIntervalTime(tabata);
					nextIntervalDescription = AppPreferences.isVoiceNextIntervalDescription(tabata);
					nextDontPronounceName = nextIntervalDescription && AppPreferences.isVoiceNextIntervalDontPronounceName(tabata);
					nextOnlyIfHasDescription = nextIntervalDescription && AppPreferences.isVoiceNextIntervalAnnounceOnlyIfHasDescription(tabata);
					nextSetDescription = hasMultipleSets && AppPreferences.isVoiceNextIntervalSetDescription(tabata);
					nextSequenceSetDescription = hasSequence && AppPreferences.isVoiceNextIntervalSetDescription(tabata);
					nextWorkoutTitle = hasSequence && AppPreferences.isVoiceNextIntervalWorkoutTitle(tabata);
					nextAddNextWork = AppPreferences.isVoiceNextIntervalAddNextWork(tabata);
				}

				voiceEverySecondWork = AppPreferences.isVoiceEverySecondWork(tabata);
				voiceEverySecondEach = AppPreferences.isVoiceEverySecondEach(tabata);
				voiceCountRepsWork = AppPreferences.getVoiceCountRepsWork(tabata);
				voiceCountRepsEach = AppPreferences.getVoiceCountRepsEach(tabata);
			}

			voiceHalfwayWork = AppPreferences.isVoiceHalfwayWork(tabata);
			voiceHalfwayEach = AppPreferences.isVoiceHalfwayEach(tabata);
		}

		isMusicEnabled = AppPreferences.getMusic(tabata);
		if (isMusicEnabled || hasMusicButton) {
			prepareMusic = AppPreferences.getMusicPrepare(tabata);
			workMusic = AppPreferences.getMusicWork(tabata);
			restMusic = AppPreferences.getMusicRest(tabata);
			restBetweenTabatasMusic = AppPreferences.getMusicRestBetweenTabatas(tabata);
			coolDownMusic = AppPreferences.getMusicCoolDown(tabata);
		}

		hasVibrationSettings = AppPreferences.getVibration(tabata);
		if (hasVibrationSettings || hasVibrationButton) {
			try {
				// If the lookup throws, hasVibrator keeps its earlier value. The settings are then
				// turned off when the device has no vibrator.
				Vibrator systemVibrator = (Vibrator) AppUtils.getContext().getSystemService(Context.VIBRATOR_SERVICE);
				hasVibrator = systemVibrator != null && systemVibrator.hasVibrator();
			} catch (Throwable error) {
				Analytics.logException("1032", error);
			}
			if (hasVibrationSettings) hasVibrationSettings = hasVibrator;

			// && binds tighter than ||: the settings alone, or the vibration button together with
			// a vibrator.
			if (hasVibrationSettings || hasVibrationButton && hasVibrator) {
				vibrateOnStates = AppPreferences.getVibrationStates(tabata);
				vibrateOnPrevNext = AppPreferences.getVibrationPrevNext(tabata);
				vibrateOnFinish = AppPreferences.getVibrationFinish(tabata);
				vibrateOnPause = AppPreferences.getVibrationPause(tabata);
				vibrateLastSecondsWork = AppPreferences.getVibrationLastSecondsWork(tabata);
				vibrateLastSecondsEach = AppPreferences.getVibrationLastSecondsEach(tabata);
				vibrateHalfwayWork = AppPreferences.getVibrationHalfwayWork(tabata);
				vibrateHalfwayEach = AppPreferences.getVibrationHalfwayEach(tabata);
				vibrateTimeLeftWork = AppPreferences.getVibrationTimeLeftWork(tabata);
				vibrateTimeLeftEach = AppPreferences.getVibrationTimeLeftEach(tabata);
				vibrateTimeEveryWork = AppPreferences.getVibrationTimeEveryWork(tabata);
				vibrateTimeEveryEach = AppPreferences.isVibrationTimeEveryEach(tabata);
				vibrateEverySecondWork = AppPreferences.getVibrationEverySecondWork(tabata);
				vibrateEverySecondEach = AppPreferences.getVibrationEverySecondEach(tabata);
			}
		}

		// Wear requires premium or at least one remaining trial workout.
		isAndroidWearEnabled = AppPreferences.isAndroidWearEnabledFor(tabata)
				&& (PurchaseManager.hasPremium()
				|| AppPreferences.getAndroidWearTrialWorkouts() > 0);
		if (isAndroidWearEnabled) {
			isWearEnabled = AppPreferences.isWearDoNotVibrate();

			// The vibrator has not been queried yet when neither vibration path is on, so it is
			// checked here. isWearEnabled stays on only when the device has a vibrator.
			if (isWearEnabled && !hasVibrationSettings && !hasVibrationButton) {
				try {
					Vibrator systemVibrator = (Vibrator) AppUtils.getContext().getSystemService(Context.VIBRATOR_SERVICE);
					hasVibrator = systemVibrator != null && systemVibrator.hasVibrator();
					isWearEnabled = hasVibrator;
				} catch (Throwable error) {
					Analytics.logException("1033", error);
				}
			}

			isSetupAndroidWear = AppPreferences.isSetupAndroidWearEverySecond();
			subtitleText = AppPreferences.getSetupAndroidWearInlineAction();
			alarmShowPause = AppPreferences.isWearMaxPriority();
			// Each state gets its own pattern built from its stored value and preference key, and
			// each honours isWearEnabled.
			prepareWearPattern = VibrationPreference.createVibrationPattern(
					AppPreferences.getVibrationFirst(),
					ResourceUtils.getString(R.string.key_setup_android_wear_prepare),
					isWearEnabled);
			workWearPattern = VibrationPreference.createVibrationPattern(
					AppPreferences.getVibrationSecond(),
					ResourceUtils.getString(R.string.key_setup_android_wear_work),
					isWearEnabled);
			restWearPattern = VibrationPreference.createVibrationPattern(
					AppPreferences.getVibrationThird(),
					ResourceUtils.getString(R.string.key_setup_android_wear_rest),
					isWearEnabled);
			finishWearPattern = VibrationPreference.createVibrationPattern(
					AppPreferences.getVibrationFourth(),
					ResourceUtils.getString(R.string.key_setup_android_wear_finish),
					isWearEnabled);
		}

		// Google Fit needs both the global switch and the per-workout switch.
		isGoogleFitEnabled = AppPreferences.isGoogleFit() && AppPreferences.isGoogleFit(tabata);
	}

}
