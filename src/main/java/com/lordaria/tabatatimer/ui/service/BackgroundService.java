/*
 * Runs a workout timer as an Android foreground service. It loads the interval list and settings
 * through AppPreferences and TabataStorage, counts each interval down with IntervalCountdown or a
 * BPM beat, and keeps an ongoing notification (id 777) and an optional wear notification (id 778)
 * in step with it. Commands arrive three ways: start and notification button intents through
 * onStartCommand, numbered states through onState from TimerListenerRegistry, and ticks from the
 * two TickTimer subclasses at the end. Nearly every step re-reads the list and the current
 * interval through ensureIntervalList and ensureCurrentInterval, which rebuild them from
 * WorkoutManager or the saved JSON and stop the service when nothing is left. Progress is written
 * to the timer-state preferences on every tick, so a sticky restart can resume from the stored
 * index, seconds and reps.
 */
package com.lordaria.tabatatimer.ui.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.activity.TimerActivity;
import com.lordaria.tabatatimer.ui.fragment.SettingsFragment;
import com.lordaria.tabatatimer.ui.preference.RandomSoundTimePreference;
import com.lordaria.tabatatimer.ui.preference.VibrationPreference;
import com.lordaria.tabatatimer.util.AdManager;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppRater;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.FitSessionManager;
import com.lordaria.tabatatimer.util.LocalizedStrings;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.PhoneCallListener;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.SoundPlayer;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TickTimer;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.RandomHelper;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The service is both a TimerListenerRegistry state listener, which receives numbered commands in
 * onState, and an AdManager interstitial callback, which receives onLoadStarted and onLoadFinished
 * after finishWithoutAd registers it.
 */
public class BackgroundService extends Service implements TimerListenerRegistry.StateListener, AdManager.InterstitialCallback {
    /**
     * Channel of the ongoing timer notification built in createNotifications. The wear
     * notification takes its channel from Notifications.getWearChannelId instead, and on Oreo and
     * later startInterval switches that channel per interval type.
     */
    private static final String CHANNEL_BACKGROUND = "channel_background";

    /**
     * Actions of the three notification buttons. addActionButton puts them on intents aimed back
     * at this service, and onStartCommand matches the same literal strings to rewind, toggle pause
     * and skip.
     */
    private static final String ACTION_PREVIOUS = "com.lordaria.tabatatimer.ui.service.action.2";
    private static final String ACTION_PAUSE = "com.lordaria.tabatatimer.ui.service.action.3";
    private static final String ACTION_NEXT = "com.lordaria.tabatatimer.ui.service.action.4";

    /**
     * Actions put on the TimerActivity intent by createContentIntent: the solo one is used only by
     * sendStopIntent after a finish, the plain one by the notification's content intent.
     */
    private static final String ACTION_CONTINUE_IN_APP = "com.lordaria.tabatatimer.ui.service.action.5";
    private static final String ACTION_CONTINUE_IN_APP_IN_SOLO_MODE = "com.lordaria.tabatatimer.ui.service.action.6";

    /**
     * Separate request codes for the three button PendingIntents created with
     * PendingIntent.getService in addActionButton.
     */
    private static final int REQUEST_CODE_PREVIOUS = 222;
    private static final int REQUEST_CODE_PAUSE = 333;
    private static final int REQUEST_CODE_NEXT = 444;

    /**
     * Id passed to startForeground. refreshNotification and onDestroy post and cancel the same
     * value as the literal 777, and the wear notification uses 778.
     */
    private static final int NOTIFICATION_ID_ALARM = 777;

    /**
     * Request code shared by scheduleAlarm and cancelAlarm through buildAlarmIntent, so a cancel
     * matches the alarm set before it.
     */
    private static final int REQUEST_CODE_ALARM = 0;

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
	private ScheduledExecutorService scheduler;
	private ScheduledFuture<?> scheduledTick;
	/**
	 * Working list of the workout's intervals, filled by ensureIntervalList from WorkoutManager or
	 * from the JSON saved with the timer state. It is replaced as a whole on every reload, and
	 * seekBy edits the matching entry in WorkoutManager's list as well.
	 */
	private ArrayList<Interval> intervals;
	/**
	 * Length of the finish sound from resources in milliseconds. finishWorkout passes it to
	 * SoundPlayer2.restoreVolumeLater, and lastTickTime is derived from it.
	 */
	private long finishSoundFadeMillis;
	private boolean isNotificationShown;
	private PhoneCallListener phoneCallListener;
	private boolean isSoundEnabled;
	private boolean useMinutes;
	private boolean showRepsElapsed;
	private boolean isLocked;
	private boolean pauseAfterEachInterval;
	private boolean prevNextDelayIgnoreReps;
	private boolean prevNextDelayCountdown;
	private int prepareColor;
	private int workColor;
	private int restColor;
	private int restBetweenTabatasColor;
	private int coolDownColor;
	private int finishColor;
	/**
	 * Decides in finishAndShowAd whether the timer screen is reopened after a finish and which
	 * stop path is taken; loadTabataState derives it from the open-timer-screen setting, premium
	 * and the device's RAM.
	 */
	private boolean isWakeLockNeeded;
	private boolean wakeUpScreen;
	private boolean isMuted;
	private boolean hasSoundsButton;
	private boolean hasVoiceButton;
	private boolean hasMusicButton;
	private boolean hasVibrationButton;
	/**
	 * Per-workout sound switch. Together with hasSoundsButton it decides whether the sound
	 * settings are read at all, and every sound cue checks it along with isMuted.
	 */
	private boolean hasAnySound;
	/**
	 * Interval at currentIntervalIndex, cached. Most methods reach it through
	 * ensureCurrentInterval, which returns it as is or reloads it, and which stops the service
	 * when no interval can be found.
	 */
	private Interval currentInterval;
	private boolean isPaused;
	private int pausedSecond;
	private int currentIntervalSecond;
	/**
	 * Null until computed. scheduleWakeUp and rescheduleIfNeeded fill it from
	 * TabataIntervals.hasRepsWithoutBpm over the list, and updateNotificationActions and onDestroy
	 * set it back to null so the next wake-up computes it again.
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
	/**
	 * Delay before the service stops after a workout that ran to its end: one second less than
	 * finishSoundFadeMillis. A 4 s finish sound gives 3000 ms; the ad callbacks subtract the time
	 * already spent from it.
	 */
	private long lastTickTime;
	private boolean announceTime;
	private boolean announceDescription;
	private boolean announceOnlyIfHasDescription;
	private boolean announceSetDescription;
	private boolean announceSequenceSetDescription;
	private boolean announceWorkoutTitle;
	private boolean voiceFinish;
	private boolean voicePause;
	private boolean showLowVolumeWarning;
	private boolean voiceHalfwayWork;
	private boolean voiceHalfwayEach;
	private boolean voiceCurrentSet;
	private boolean voiceCurrentCycle;
	private boolean voiceLastCycle;
	private boolean lowerMusicVolume;
	private boolean lowerMusicVolumeWholeRest;
	private boolean announceIntervalNumber;
	/**
	 * Seconds from the start of an interval during which the previous button steps back to the
	 * previous interval instead of restarting this one; goToPreviousInterval compares the seconds
	 * or reps left with the full length minus this value.
	 */
	private int secondsToStartState;
	private boolean vibrateHalfwayEach;
	private boolean vibrateEverySecondWork;
	private boolean vibrateEverySecondEach;
	/**
	 * Read from isWearDoNotVibrate when wear is on. When phone vibration is off, it is kept only
	 * on a device with a vibrator. It allows the weak vibration in tickNotification and is passed
	 * into the wear vibration patterns.
	 */
	private boolean isWearEnabled;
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
	private boolean nextAddNextWork;
	private boolean voiceEverySecondWork;
	private boolean voiceEverySecondEach;
	private boolean voiceCountRepsWork;
	private boolean voiceCountRepsEach;
	private boolean musicEnabled;
	private String prepareMusic;
	private String workMusic;
	private String restMusic;
	private String restBetweenTabatasMusic;
	private String coolDownMusic;
	private boolean hasVibrator;
	private boolean vibrateOnFinish;
	private boolean vibrateOnPause;
	private boolean vibrateHalfwayWork;
	/**
	 * Threshold used by updateRemainingValue, setCurrentRound and IntervalCountdown.onTick to
	 * decide when the workout total shows. At least this many seconds must have passed, and an
	 * interval shorter than twice this value never shows the total.
	 */
	private int elapsedSecondsToShowTotal;
	private Tabata tabata;
	private Toast toast;
	private long vibrationWorkMillis;
	private long vibrationRestMillis;
	private long vibrationRestBetweenTabatasMillis;
	private long vibrationCoolDownMillis;
	/**
	 * A list must be longer than this for findLastWorkIntervalIndex to look for the last work
	 * interval, and announceLastInterval uses that index only for such lists.
	 */
	private int minIntervalsCount;
	private int halfwaySecond;
	private int timeLeftSecond;
	private int countRepsSecond;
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
	 * Position in intervals. -1 means not known yet; ensureTabataIndex then reloads it from the
	 * timer state and reloads the interval before the position is used.
	 */
	private int currentIntervalIndex = -1;
	/**
	 * All silent flags start true, so every sound counts as off until loadTabataState reads the
	 * settings, which it does only when sound or the sounds button is on.
	 */
	private boolean isPrepareSoundSilent = true;
	private boolean isWorkSoundSilent = true;
	private boolean isRestSoundSilent = true;
	private boolean isRestBetweenTabatasSoundSilent = true;
	private boolean isCoolDownSoundSilent = true;
	private boolean isFinishSoundSilent = true;
	private boolean isPauseSoundSilent = true;
	private boolean isLastSecondsWorkSoundSilent = true;
	private boolean isHalfwayWorkSoundSilent = true;
	private boolean isHalfwayEachSoundSilent = true;
	private boolean isTimeEveryWorkSoundSilent = true;
	private boolean isEverySecondWorkSoundSilent = true;
	private boolean isEverySecondEachSoundSilent = true;
	private int lastUpdatedIntervalIndex = -1;
	private final StringBuilder timeBuilder = new StringBuilder(8);
	private int currentSet = 1;
	private int currentCycleNumber = 1;
	private boolean isFirstStart = true;
	private boolean isFirstInterval = true;

    /**
     * Tempo and voice times of -1 mark a setting not read yet. The cue handlers treat work values
     * of -1 or less as invalid and log them instead of playing.
     */
    private int metronomeWorkBpm = -1;
    private int metronomeEachBpm;
    private int voiceUpNextTime = -1;
    private int voiceTimeLeftWorkTime = -1;
    private NotificationCompat.Builder secondaryNotificationBuilder;

    private long vibrationFinishMillis;
    private long vibrationPrepareMillis;
    /**
     * Wall-clock time of the wake-up alarm set by scheduleWakeUp, 0 when none is known.
     * rescheduleIfNeeded moves the alarm only when the remaining workout reaches past it.
     */
    private long alarmDeadline;
    private int soundTimeLeftWorkTime = -1;

    /**
     * Seconds left in a timed interval, as stored by the last tick; 0 means start from the full
     * interval time. IntervalCountdown writes it on every tick and the timer state mirrors it.
     */
    private int intervalSecondsLeft;
    /**
     * Reps left in a reps interval; 0 means the full rep count, the same convention as
     * intervalSecondsLeft.
     */
    private int remainingReps;
    /**
     * Workout total in seconds, loaded from the timer state's total time in
     * updateNotificationActions. A value of 0 or less turns off the total-time text, the
     * known-length wake-up and the duration log.
     */
    private int repsLeft;
    private int soundTimeLeftEachTime;
    private boolean isTimeLeftWorkSoundSilent = true;
    private boolean isTimeLeftEachSoundSilent = true;
    private boolean isMetronomeWorkSoundSilent = true;
    private boolean isMetronomeEachSoundSilent = true;
    private boolean voiceEnabled;
    private boolean prevNextDelay;
    private boolean voiceNextInterval;
    private boolean voiceTimeLeftEach;
    private boolean ttsEnabled;
    private boolean voiceTimeLeftWork;
    /**
     * True when wear notifications are on for this workout and the user has premium or trial
     * workouts left. It gates every use of secondaryNotificationBuilder.
     */
    private boolean isWearEnabled2;
    /**
     * Set-announcement state for announceLastInterval: false while set 1 of several has not been
     * announced, so the first set is still spoken.
     */
    private boolean isFirstTabata = true;
    /**
     * The same for cycles: false while cycle 1 of a multi-cycle, single-set workout that starts
     * with work has not been announced.
     */
    private boolean cycleAnnounced = true;

    /**
     * Wear inline action setting read in loadTabataState. addActionButtons uses it to pick the one
     * button shown inline on the watch.
     */
    private String inlineActionValue;

    /**
     * Index of the last work interval found by findLastWorkIntervalIndex, or -1.
     * announceLastInterval speaks the last-work notice when the timer reaches it.
     */
    private int lastNotificationState = -1;
    /**
     * Set and cycle numbers last announced or synced; announceLastInterval compares them with the
     * starting interval to detect a new set or cycle.
     */
    private int tabataNumber = 1;
    private int cycleNumber = 1;

    private int soundCount;
    private int beepCount;
    private int vibrationTimeLeftEachTime;
    private int vibrationCount;
    /**
     * Single thread created by boostPriority; threadPriorityPending is true from its creation
     * until raiseThreadPriority has run on it.
     */
    private ExecutorService priorityExecutor;
    private long startTimeMillis;
    private boolean showElapsedTotalTime;
    private boolean hasBpmService;
    private boolean threadPriorityPending;
    private long pauseTimeMillis;
    private boolean voiceProgressEnabled;
    private boolean vibrateTimeLeftWork;
    private boolean vibrateTimeLeftEach;
    /**
     * Last count text given to the wear notification, appended to its content text in
     * updateRemainingValue.
     */
    private String countText;
    private boolean vibrationEnabled;
    private long lastTickMillis;
    private long lastUpdateMillis;
    private long lastSaveMillis;
    private int largeIconSize;
    private int lastSoundSecond = -1;
    private int vibrationTimeLeftWorkTime = -1;
    private final StringBuilder tmpStringBuilder = new StringBuilder(8);

    private long lastTickTime2;
    private long vibrationPauseMillis;
    private boolean soundPrevNext;
    private boolean vibratePrevNext;
    private boolean voicePrevNext;
    /**
     * Whether the current stop follows a completed workout (true) or a cancel (false); read later
     * by the ad callbacks and stopPlayback.
     */
    private boolean finishedByUser;
    /**
     * Wear every-second setting. When on, refreshNotification updates notification 778 in place
     * instead of cancelling it first, and the wear content text leaves out the total time.
     */
    private boolean countdownMode;
    private boolean showElapsedTime;
    /**
     * Highest interval index reached in this run; finishAndShowAd uses it, with the current index,
     * to decide whether an interstitial is due.
     */
    private int lastIntervalIndex;
    /**
     * Seconds of the delayed start after previous or next, read in loadPreferences only while
     * prevNextDelay is on.
     */
    private int delaySeconds;
    /**
     * Single thread that runs vibrations, so vibrator calls never run on the caller's thread.
     */
    private ExecutorService executor;
    /**
     * Posted notification refresh; reused while wear is off, see scheduleUpdate.
     */
    private Runnable updateTask;
    private Runnable finishTask;
    /**
     * Pending onDelayFinished callback of a delayed start; null when no delay is waiting.
     * DelayTimer speaks only while it is set.
     */
    private Runnable delayedStartTask;
    private final StringBuilder notificationTextBuilder = new StringBuilder(8);
    /**
     * Maximum of the notification progress bar: the interval time, or the rep count for BPM
     * intervals, and 0 on the finish interval.
     */
    private int lastIntervalValue;

    private int elapsedTotalTime;
    private int remainingTotalTime;
    /**
     * True only while the timer was paused by state 15, so state 16 resumes that pause and never
     * one the user made.
     */
    private boolean autoPaused;
    private Runnable stopServiceRunnable;
    /**
     * True on Marshmallow and later when the call-pause setting is not 'never'. Then a
     * PhoneCallListener runs, and states 15 and 16 are acted on.
     */
    private boolean serviceStarted;
    private long lastIntervalStartTime;
    private int progressMax;
    private int progressValue;

    private int finishTimeout;
    private int endWarnTimeout;
    private int lastAnnouncedSecond = -1;
    private int beepSoundId;
    private int beepStreamId = -1;
    private int halfwaySoundId;
    private int halfwayStreamId = -1;
    private int timeLeftSoundId;
    private int timeLeftStreamId = -1;
    private int countdownSoundId;
    private int countdownStreamId = -1;
    private int finishSoundId;
    private int finishStreamId = -1;
    private int savedMusicVolume;
    private int savedAlarmVolume;
    private int totalTabatas;
    /**
     * One-thread scheduler running the metronome or BPM beat, created on first use in startBeat
     * and shut down in shutdownBeatExecutor.
     */
    private ScheduledExecutorService beatExecutor;
    /**
     * Countdown of the running timed interval; startInterval creates a new one for every start and
     * resetIntervalTimer cancels it.
     */
    private IntervalCountdown intervalCountdown;

    private ScheduledFuture<?> beatFuture;
    /**
     * Latest deferred speech after a start, finish or pause cue. Only this one reference is kept,
     * and cancelPendingAction removes it from the handler queue.
     */
    private Runnable pendingAction;
    private Runnable repsTask;
    private boolean vibrateStates;
    private boolean voiceFilesDisabled;
    /**
     * True from the beat executor's creation until the first beat has raised the beat thread to
     * urgent audio priority.
     */
    private boolean threadPriorityRaised;

    private long startTimestamp;
    private long vibrationCountdownMillis;

    private long postWrongPeriod;

    private int minHalfwayTime;
    private boolean voiceCurrentInterval;
    private boolean announceNextTime;
    private boolean dontPronounceIntervalName;

    private int voiceTimeLeftEachTime;
    private boolean announceNextDescription;
    private boolean announceNextCount;
    private boolean dontPronounceNextName;
    private boolean announceNextOnlyIfHasDescription;
    private boolean announceNextSetDescription;
    private boolean announceNextSequenceSetDescription;
    private boolean announceNextWorkoutTitle;
    private long previousTickTime;

    private int randomMin;
    private int randomMax;
    private int lastSecondsVoiceCount;
    private int timeEveryVoiceStep;
    private int lastSecondsVibrationCount;
    private int timeEveryVibrationStep;
    private int currentSetIndex;
    private long startTime;
    /**
     * True from the vibration executor's creation until the first vibration has raised that
     * thread's priority.
     */
    private boolean raiseVibrationThreadPriority;
    /**
     * Latest deferred speech posted by the halfway, time-every, every-second and last-seconds
     * handlers.
     */
    private Runnable pendingSpeech;
    private long pauseTime;
    private boolean workLastSecondsVoiceOn;
    private boolean lastSecondsVoiceOn;
    private boolean workTimeEveryVoiceOn;
    private boolean timeEveryVoiceOn;
    private boolean workTimeEveryVibrationOn;
    private boolean timeEveryVibrationOn;
    /**
     * Random moments of the current interval, in seconds left, drawn once by handleRandomSound.
     * ensureCurrentInterval sets it back to null whenever it loads an interval, so each interval
     * draws its own.
     */
    private HashSet<Integer> randomSoundTimes;
    private boolean workLastSecondsVibrationOn;
    private boolean lastSecondsVibrationOn;
    private long elapsedTime;
    private long halfwayVibrationMs;
    private long timeEveryVibrationMs;
    private long everySecondVibrationMs;
    private long lastSecondsVibrationMs;
    private int lastSecondsCount;
    private int timeEveryStep;
    /**
     * Work counts and steps start at -1 and the each counts at 0; loadPreferences and
     * initVibrators read them only for cues that are on, and the handlers log values that stayed
     * at these defaults.
     */
    private int workLastSecondsCount = -1;
    private int workTimeEveryStep = -1;
    private int workRandomMin = -1;
    private int workRandomMax = -1;
    private int workLastSecondsVoiceCount = -1;
    private int workTimeEveryVoiceStep = -1;
    private int workLastSecondsVibrationCount = -1;
    private int workTimeEveryVibrationStep = -1;
    /**
     * Silent flags for the each-type last-seconds, time-every and random sounds and for the work
     * random sound; like the others they stay true until loadTabataState reads them.
     */
    private boolean lastSecondsSoundOff = true;
    private boolean timeEverySoundOff = true;
    private boolean workRandomSoundInherited = true;
    private boolean randomSoundOff = true;

    private int intervalCount;
    private int lastDelayedRound;
    /**
     * Countdown shown during a delayed start, created in startDelay only with the countdown option
     * and a delay above one second.
     */
    private DelayTimer delayTimer;
    private long lastUpdateTime;
    private long pausedMillis;
    private int lastVibrationSecond = -1;

	/**
	 * Starts the service as a foreground service with the start action, which onStartCommand maps
	 * to case 0. Android then expects startForeground, which checkState reaches through
	 * startForegroundNotification.
	 */
	public static void startService() {
		Intent intent = new Intent(AppUtils.getContext(), BackgroundService.class);
		intent.setAction("com.lordaria.tabatatimer.ui.service.action.1");
		ContextCompat.startForegroundService(AppUtils.getContext(), intent);
	}

	@Override
	public void onCreate() {
		// Initializes AppUtils with the service itself when no context is set yet, before
		// super.onCreate and the resource reads below.
		if (AppUtils.getContext() == null) AppUtils.init(this, false);
		super.onCreate();
		loadResourceValues();

		// Call listening runs only when serviceStarted is true; onDestroy stops it under the same
		// condition.
		serviceStarted = AppUtils.hasMarshmallow() && !AppPreferences.callPauseNever.equals(AppPreferences.getCallPause());
		if (serviceStarted) {
			phoneCallListener = new PhoneCallListener();
			phoneCallListener.startListening();
		}
		// Registers for onState commands; onDestroy removes the listener as its first step.
		TimerListenerRegistry.addStateListener(this);
	}

	// Reads the fixed durations and limits from resources.
	private void loadResourceValues() {
		int seconds = ResourceUtils.getInteger(R.integer.finish_all_sound_duration_in_seconds);
		// Example: a 4 s finish sound gives finishSoundFadeMillis 4000 and lastTickTime 3000.
		finishSoundFadeMillis = seconds * 1000L;
		lastTickTime = finishSoundFadeMillis - 1000L;
		secondsToStartState = ResourceUtils.getInteger(R.integer.seconds_passed_to_start_state_from_beginning);
		elapsedSecondsToShowTotal = ResourceUtils.getInteger(R.integer.elapsed_seconds_to_show_total_time);
		vibrationPrepareMillis = ResourceUtils.getInteger(R.integer.vibration_duration_prepare_in_millis);
		vibrationWorkMillis = ResourceUtils.getInteger(R.integer.vibration_duration_work_in_millis);
		halfwayVibrationMs = ResourceUtils.getInteger(R.integer.vibration_duration_halfway_in_millis);
		timeEveryVibrationMs = ResourceUtils.getInteger(R.integer.vibration_duration_time_left_in_millis);
		vibrationRestMillis = ResourceUtils.getInteger(R.integer.vibration_duration_rest_in_millis);
		vibrationRestBetweenTabatasMillis = ResourceUtils.getInteger(R.integer.vibration_duration_rest_between_tabatas_in_millis);
		vibrationCoolDownMillis = ResourceUtils.getInteger(R.integer.vibration_duration_cool_down_in_millis);
		everySecondVibrationMs = ResourceUtils.getInteger(R.integer.vibration_duration_every_second_in_millis);
		lastSecondsVibrationMs = ResourceUtils.getInteger(R.integer.vibration_duration_last_seconds_in_millis);
		vibrationFinishMillis = ResourceUtils.getInteger(R.integer.vibration_duration_finish_all_in_millis);
		vibrationPauseMillis = ResourceUtils.getInteger(R.integer.vibration_duration_pause_in_millis);
		minHalfwayTime = ResourceUtils.getInteger(R.integer.min_interval_time_for_some_sounds_and_voice_in_seconds);
		minIntervalsCount = ResourceUtils.getInteger(R.integer.min_intervals_count_for_last_work_interval);
		largeIconSize = ResourceUtils.getDimensionPixelSize(R.dimen.notification_large_icon_bg_size);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky service restarted by the system gets a null intent. The state is rebuilt from
		// preferences, the restart is logged with whether the restart flag was already set, and
		// the flag is then set in the timer state.
		if (intent == null) {
			checkState("1");
			Analytics.logEventWithName(
					"e_workout_service_restarted",
					ResourceUtils.getString(R.string.event_workout_service_restarted, !AppPreferences.isTimerStateServiceRestarted()));
			AppPreferences.setTimerStateServiceRestarted(null, true);
		} else {
			// A non-null intent without an action still rebuilds the state before it is logged.
			if (intent.getAction() == null) {
				checkState("2");
				logNullStartIntent();
			} else {
				// The action string is turned into a small code first so the handling switch below
				// works by number; an unknown string becomes -1 and is logged with the string
				// itself.
				int action;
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
						// The start timestamp is written only while it is still -1: the current
						// time when the interval has seconds left, otherwise 0. A 0 keeps
						// logWorkoutDuration from running for this workout.
						if (AppPreferences.getTimerStateStartedTimestamp() == -1L) {
							AppPreferences.setTimerStateStartedTimestamp(null,
									intervalSecondsLeft > 0 ? System.currentTimeMillis() : 0L);
						}
						// For a workout with reps without BPM, persistState clears the timestamp
						// right away, so logWorkoutDuration, which needs a positive timestamp, is
						// skipped.
						if (hasCycles != null && hasCycles) {
							persistState(null);
						}
						break;

					case 1: // rewind
						// The button is ignored only when both the lock setting and a locked
						// screen apply; a new toast is shown only when the previous one is no
						// longer showing.
						if (isLocked && AppPreferences.isScreenLocked()) {
							if (ToastUtils.isNotShowing(toast)) {
								toast = ToastUtils.show(R.string.toast_lock_notification_buttons);
							}
						} else {
							Analytics.logViewItem("c_notification_button", "previous");
							rewindInterval();
						}
						break;

					case 2: // toggle pause
						if (isLocked && AppPreferences.isScreenLocked()) {
							if (ToastUtils.isNotShowing(toast)) {
								toast = ToastUtils.show(R.string.toast_lock_notification_buttons);
							}
						} else {
							Analytics.logViewItem("c_notification_button", "pause");
							togglePauseResume(true, true);
						}
						break;

					case 3: // skip
						if (isLocked && AppPreferences.isScreenLocked()) {
							if (ToastUtils.isNotShowing(toast)) {
								toast = ToastUtils.show(R.string.toast_lock_notification_buttons);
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

		// START_STICKY makes Android restart the service after it is killed, with the null intent
		// handled above.
		return START_STICKY;
	}

	/**
	 * Rebuilds the timer from stored state after a start, a restart or a missing builder. Any
	 * error is logged and not rethrown, so the service stays in whatever state it reached.
	 */
	private void checkState(String reason) {
		try {
			boolean initialized = AppUtils.isInitialized();
			if (initialized) {
				loadResourceValues();
				loadTabataState();
				createNotifications();
				startForegroundNotification();
			}

			// A cancelled timer state ends the workout before any interval is loaded.
			if (AppPreferences.isTimerStateCancelled()) {
				logTimerCancelled("1");
				cancelWorkout();
				return;
			}

			// Passing false forces a fresh list from WorkoutManager or the saved JSON instead of
			// the cached one.
			if (!ensureIntervalList(false, reason + ".22") || intervals == null) return;

			// The index comes from the timer state, and false forces the interval to be read from
			// the list at that index.
			currentIntervalIndex = AppPreferences.getTimerStateCurrentInterval();
			if (!ensureCurrentInterval(false, "69") || currentInterval == null) return;

			// A restart that lands on the finish interval stops the service at once.
			if (currentInterval.type == 5) {
				logStopService("1");
				scheduleStopService(0L, false);
				return;
			}

			// Without initialization, settings, notifications and the foreground state are set up
			// only after the intervals have loaded.
			if (!initialized) {
				loadResourceValues();
				loadTabataState();
				createNotifications();
				startForegroundNotification();
			} else if ((voiceEnabled || hasVoiceButton) && ttsEnabled) {
				findLastWorkIntervalIndex();
			}

			// Order matters: updateNotificationActions loads the paused flag, seconds, reps and
			// total; scheduleWakeUp needs that total; loadPreferences and initVibrators read the
			// cue timings; advanceInterval starts the timer last.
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
	 * Loads the per-workout settings into fields. tabata is null when no workout id is stored, and
	 * the AppPreferences getters then receive null. Most groups are read only when the feature or
	 * its corner button is on, so a field of a feature that is off keeps its previous or default
	 * value.
	 */
	private void loadTabataState() {
		tabata = AppPreferences.hasId() ? TabataStorage.getById(AppPreferences.getId()) : null;
		hasSequence = tabata != null && tabata.hasSequence();
		isDemoTabata = tabata != null && TabataStorage.isDemo(tabata);
		hasMultipleSets = tabata == null ? AppPreferences.hasSetDescriptions() : tabata.hasSetDescriptions();
		// With set descriptions, the flag stays true only when there is more than one set: a plain
		// workout without sequence or intervals counts tabatasCount, the others count
		// intervalsSetsCount. Example: tabatasCount 3 keeps it true, 1 clears it.
		if (hasMultipleSets) {
			if (tabata != null) {
				hasMultipleSets = !hasSequence && !tabata.hasIntervals() ? tabata.tabatasCount > 1 : tabata.intervalsSetsCount > 1;
			} else {
				hasMultipleSets = AppPreferences.hasIntervals() ? AppPreferences.getIntervalsSetsCount() > 1 : AppPreferences.getTabatasCount() > 1;
			}
		}
		// Prepares the sound player, text to speech and the wear channels for this workout before
		// any cue can run.
		SoundPlayer2.updateSounds(tabata);
		TextToSpeechManager.getInstance().startOrReleaseIfNeeded(tabata);
		Notifications.refreshWearChannels(tabata);

		useMinutes = AppPreferences.isMinutes(tabata);
		showElapsedTime = AppPreferences.isShowElapsedTimeFor(tabata);
		showElapsedTotalTime = AppPreferences.isElapsedTotalTime(tabata);
		showRepsElapsed = AppPreferences.isShowRepsElapsedFor(tabata);
		isLocked = AppPreferences.isLockNotificationButtonsFor(tabata);
		pauseAfterEachInterval = AppPreferences.isPauseAfterEachInterval(tabata);
		// prevNextDelay is read only without pause after each interval, and the two options after it only
		// when prevNextDelay is on.
		if (!pauseAfterEachInterval) {
			prevNextDelay = AppPreferences.isPrevNextDelay(tabata);
			if (prevNextDelay) {
				prevNextDelayIgnoreReps = AppPreferences.isPrevNextDelayIgnoreReps(tabata);
				prevNextDelayCountdown = AppPreferences.isPrevNextDelayCountdown(tabata);
			}
		}

		// The six interval colors are global settings read without the workout; getSoundVolume
		// turns them into background colors.
		prepareColor = AppPreferences.getPrepareColor();
		workColor = AppPreferences.getWorkColor();
		restColor = AppPreferences.getRestColor();
		restBetweenTabatasColor = AppPreferences.getRestBetweenTabatasColor();
		coolDownColor = AppPreferences.getCoolDownColor();
		finishColor = AppPreferences.getFinishColor();

		wakeUpScreen = AppPreferences.getWakeUpScreen();
		// isWakeLockNeeded follows the open-timer-after-finish setting, is forced on without
		// premium and forced off on low-RAM devices, in that order, so a low-RAM device never gets
		// it.
		isWakeLockNeeded = AppPreferences.isOpenTimerScreenAfterFinish(tabata);
		if (!isWakeLockNeeded && !PurchaseManager.hasPremium()) isWakeLockNeeded = true;
		if (isWakeLockNeeded && AppUtils.isLowRamDevice()) isWakeLockNeeded = false;

		String topLeft = AppPreferences.getTopLeftButtonFor(tabata);
		String topRight = AppPreferences.getTopRightButtonFor(tabata);
		String bottomLeft = AppPreferences.getBottomLeftButtonFor(tabata);
		String bottomRight = AppPreferences.getBottomRightButtonFor(tabata);
		// Each button flag is true when any of the four corner buttons is that button; the related
		// settings are then read even when the feature itself is off.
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
		if (hasAnySound || hasSoundsButton) {
			// For each sound, isSilentEntry sets the silent flag, and a value that is set yet
			// counts as silent is logged with its own tag.
			String prepareSound = AppPreferences.getSoundPrepare(tabata);
			isPrepareSoundSilent = SoundPlayer2.isSilentEntry(prepareSound);
			if (isPrepareSoundSilent && TabataIntervals.isValueSet(prepareSound)) logNullSound("1");

			String workSound = AppPreferences.getSoundWork(tabata);
			isWorkSoundSilent = SoundPlayer2.isSilentEntry(workSound);
			if (isWorkSoundSilent && TabataIntervals.isValueSet(workSound)) logNullSound("2");

			String restSound = AppPreferences.getSoundRest(tabata);
			isRestSoundSilent = SoundPlayer2.isSilentEntry(restSound);
			if (isRestSoundSilent && TabataIntervals.isValueSet(restSound)) logNullSound("3");

			String restBetweenTabatasSound = AppPreferences.getSoundRestBetweenTabatas(tabata);
			isRestBetweenTabatasSoundSilent = SoundPlayer2.isSilentEntry(restBetweenTabatasSound);
			if (isRestBetweenTabatasSoundSilent && TabataIntervals.isValueSet(restBetweenTabatasSound)) logNullSound("4");

			String coolDownSound = AppPreferences.getSoundCoolDown(tabata);
			isCoolDownSoundSilent = SoundPlayer2.isSilentEntry(coolDownSound);
			if (isCoolDownSoundSilent && TabataIntervals.isValueSet(coolDownSound)) logNullSound("5");

			// soundPrevNext is read with the sounds; it and vibratePrevNext and voicePrevNext are
			// the cue permissions passed to beginInterval after previous or next.
			soundPrevNext = AppPreferences.getSoundPrevNext(tabata);

			String finishSound = AppPreferences.getSoundFinish(tabata);
			isFinishSoundSilent = SoundPlayer2.isSilentEntry(finishSound);
			if (isFinishSoundSilent && TabataIntervals.isValueSet(finishSound)) logNullSound("6");

			String pauseSound = AppPreferences.getSoundPause(tabata);
			isPauseSoundSilent = SoundPlayer2.isSilentEntry(pauseSound);
			if (isPauseSoundSilent && TabataIntervals.isValueSet(pauseSound)) logNullSound("14");

			String lastSecondsWorkSound = AppPreferences.getSoundLastSecondsWork(tabata);
			isLastSecondsWorkSoundSilent = SoundPlayer2.isSilentEntry(lastSecondsWorkSound);
			if (isLastSecondsWorkSoundSilent && TabataIntervals.isValueSet(lastSecondsWorkSound)) logNullSound("13");

			String lastSecondsEachSound = AppPreferences.getSoundLastSecondsEach(tabata);
			// lastSecondsSoundOff is the each last-seconds silent flag; announceCountdown reads it
			// that way.
			lastSecondsSoundOff = SoundPlayer2.isSilentEntry(lastSecondsEachSound);
			if (lastSecondsSoundOff && TabataIntervals.isValueSet(lastSecondsEachSound)) logNullSound("7");

			String halfwayWorkSound = AppPreferences.getSoundHalfwayWork(tabata);
			isHalfwayWorkSoundSilent = SoundPlayer2.isSilentEntry(halfwayWorkSound);
			String halfwayEachSound = AppPreferences.getSoundHalfwayEach(tabata);
			isHalfwayEachSoundSilent = SoundPlayer2.isSilentEntry(halfwayEachSound);
			// Work and each variants are checked as a pair: one log covers both when either is
			// silent while either has a value.
			if ((isHalfwayWorkSoundSilent || isHalfwayEachSoundSilent)
					&& (TabataIntervals.isValueSet(halfwayWorkSound) || TabataIntervals.isValueSet(halfwayEachSound))) {
				logNullSound("8");
			}

			String timeLeftWorkSound = AppPreferences.getSoundTimeLeftWork(tabata);
			isTimeLeftWorkSoundSilent = SoundPlayer2.isSilentEntry(timeLeftWorkSound);
			String timeLeftEachSound = AppPreferences.getSoundTimeLeftEach(tabata);
			isTimeLeftEachSoundSilent = SoundPlayer2.isSilentEntry(timeLeftEachSound);
			if ((isTimeLeftWorkSoundSilent || isTimeLeftEachSoundSilent)
					&& (TabataIntervals.isValueSet(timeLeftWorkSound) || TabataIntervals.isValueSet(timeLeftEachSound))) {
				logNullSound("9");
			}

			String timeEveryWorkSound = AppPreferences.getSoundTimeEveryWork(tabata);
			isTimeEveryWorkSoundSilent = SoundPlayer2.isSilentEntry(timeEveryWorkSound);
			String timeEveryEachSound = AppPreferences.getSoundTimeEveryEach(tabata);
			// timeEverySoundOff is the each time-every silent flag; handleTimeEvery reads it that
			// way.
			timeEverySoundOff = SoundPlayer2.isSilentEntry(timeEveryEachSound);
			if ((isTimeEveryWorkSoundSilent || timeEverySoundOff)
					&& (TabataIntervals.isValueSet(timeEveryWorkSound) || TabataIntervals.isValueSet(timeEveryEachSound))) {
				logNullSound("10");
			}

			String randomWorkSound = AppPreferences.getSoundRandomWork(tabata);
			// workRandomSoundInherited is true when the work random sound is silent;
			// handleRandomSound then treats work intervals like the others and uses the each
			// random sound.
			workRandomSoundInherited = SoundPlayer2.isSilentEntry(randomWorkSound);
			String randomEachSound = AppPreferences.getSoundRandomEach(tabata);
			randomSoundOff = SoundPlayer2.isSilentEntry(randomEachSound);
			if ((workRandomSoundInherited || randomSoundOff)
					&& (TabataIntervals.isValueSet(randomWorkSound) || TabataIntervals.isValueSet(randomEachSound))) {
				logNullSound("15");
			}

			String metronomeWorkSound = AppPreferences.getSoundMetronomeWork(tabata);
			isMetronomeWorkSoundSilent = SoundPlayer2.isSilentEntry(metronomeWorkSound);
			String metronomeEachSound = AppPreferences.getMetronomeEach(tabata);
			isMetronomeEachSoundSilent = SoundPlayer2.isSilentEntry(metronomeEachSound);
			if ((isMetronomeWorkSoundSilent || isMetronomeEachSoundSilent)
					&& (TabataIntervals.isValueSet(metronomeWorkSound) || TabataIntervals.isValueSet(metronomeEachSound))) {
				logNullSound("16");
			}

			String everySecondWorkSound = AppPreferences.getSoundEverySecondWork(tabata);
			isEverySecondWorkSoundSilent = SoundPlayer2.isSilentEntry(everySecondWorkSound);
			String everySecondEachSound = AppPreferences.getSoundEverySecondEach(tabata);
			isEverySecondEachSoundSilent = SoundPlayer2.isSilentEntry(everySecondEachSound);
			if ((isEverySecondWorkSoundSilent || isEverySecondEachSoundSilent)
					&& (TabataIntervals.isValueSet(everySecondWorkSound) || TabataIntervals.isValueSet(everySecondEachSound))) {
				logNullSound("11");
			}
		}

		// The music-lowering options are read for every workout, independent of the sound and
		// music switches.
		lowerMusicVolume = AppPreferences.isLowerMusicVolume();
		lowerMusicVolumeWholeRest = AppPreferences.isLowerMusicVolumeWholeRest();

		voiceEnabled = AppPreferences.isVoice(tabata);
		// Voice settings load when voice or the voice button is on; all time-based voice options
		// further need text to speech.
		if (voiceEnabled || hasVoiceButton) {
			ttsEnabled = AppPreferences.isVoiceTts(tabata);
			voiceCurrentInterval = AppPreferences.isVoiceCurrentInterval(tabata);
			voicePrevNext = AppPreferences.isVoicePrevNext(tabata);
			voiceFinish = AppPreferences.isVoiceFinish(tabata);
			voicePause = AppPreferences.isVoicePause(tabata);
			showLowVolumeWarning = AppPreferences.isShowLowVolumeWarning(tabata);
			workLastSecondsVoiceOn = AppPreferences.isVoiceLastSecondsWork(tabata);
			lastSecondsVoiceOn = AppPreferences.isVoiceLastSecondsEach(tabata);

			if (ttsEnabled) {
				if (voiceCurrentInterval) {
					announceIntervalNumber = AppPreferences.isVoiceCurrentIntervalNumber(tabata);
					announceTime = AppPreferences.isVoiceCurrentIntervalTime(tabata);
					announceDescription = AppPreferences.isVoiceCurrentIntervalDescription(tabata);
					// Sub-options depend on their parent: not pronouncing the name and speaking
					// only with a description need announceDescription, set descriptions need
					// several sets, and sequence set descriptions and workout titles need a
					// sequence.
					dontPronounceIntervalName = announceDescription && AppPreferences.isVoiceCurrentIntervalDontPronounceName(tabata);
					announceOnlyIfHasDescription = announceDescription && AppPreferences.isVoiceCurrentIntervalAnnounceOnlyIfHasDescription(tabata);
					announceSetDescription = hasMultipleSets && AppPreferences.isVoiceCurrentIntervalSetDescription(tabata);
					announceSequenceSetDescription = hasSequence && AppPreferences.isVoiceCurrentIntervalSetDescription(tabata);
					announceWorkoutTitle = hasSequence && AppPreferences.isVoiceCurrentIntervalWorkoutTitle(tabata);
				}

				voiceTimeLeftWork = AppPreferences.isVoiceTimeLeftWork(tabata);
				voiceTimeLeftEach = AppPreferences.isVoiceTimeLeftEach(tabata);
				workTimeEveryVoiceOn = AppPreferences.isVoiceTimeEveryWork(tabata);
				timeEveryVoiceOn = AppPreferences.isVoiceTimeEveryEach(tabata);
				voiceCurrentSet = AppPreferences.isVoiceCurrentSet(tabata);
				voiceCurrentCycle = AppPreferences.isVoiceCurrentCycle(tabata);
				voiceLastCycle = AppPreferences.isVoiceLastCycle(tabata);
				// Runs after voiceLastCycle is set, since findLastWorkIntervalIndex checks it
				// first.
				findLastWorkIntervalIndex();
				// Any of the three progress announcements turns on announceLastInterval and the
				// syncing of tabataNumber and cycleNumber across all the start paths.
				voiceProgressEnabled = voiceCurrentSet
						|| voiceCurrentCycle
						|| voiceLastCycle;

				voiceNextInterval = AppPreferences.isVoiceNextInterval(tabata);
				if (voiceNextInterval) {
					announceNextCount = AppPreferences.isVoiceNextIntervalNumber(tabata);
					announceNextTime = AppPreferences.isVoiceNextIntervalTime(tabata);
					announceNextDescription = AppPreferences.isVoiceNextIntervalDescription(tabata);
					dontPronounceNextName = announceNextDescription && AppPreferences.isVoiceNextIntervalDontPronounceName(tabata);
					announceNextOnlyIfHasDescription = announceNextDescription && AppPreferences.isVoiceNextIntervalAnnounceOnlyIfHasDescription(tabata);
					announceNextSetDescription = hasMultipleSets && AppPreferences.isVoiceNextIntervalSetDescription(tabata);
					announceNextSequenceSetDescription = hasSequence && AppPreferences.isVoiceNextIntervalSetDescription(tabata);
					announceNextWorkoutTitle = hasSequence && AppPreferences.isVoiceNextIntervalWorkoutTitle(tabata);
					// With nextAddNextWork, the up-next speech also names the work interval that
					// follows a non-work next interval.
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

		// The five per-type music values are read only when music or its button is on;
		// hasIntervalSound picks one by interval type.
		musicEnabled = AppPreferences.getMusic(tabata);
		if (musicEnabled || hasMusicButton) {
			prepareMusic = AppPreferences.getMusicPrepare(tabata);
			workMusic = AppPreferences.getMusicWork(tabata);
			restMusic = AppPreferences.getMusicRest(tabata);
			restBetweenTabatasMusic = AppPreferences.getMusicRestBetweenTabatas(tabata);
			coolDownMusic = AppPreferences.getMusicCoolDown(tabata);
		}

		vibrationEnabled = AppPreferences.getVibration(tabata);
		if (vibrationEnabled || hasVibrationButton) {
			try {
				// hasVibrator is probed here and in the wear block; a failure leaves it as it was
				// and is logged.
				Vibrator systemVibrator = (Vibrator) AppUtils.getContext().getSystemService(Context.VIBRATOR_SERVICE);
				hasVibrator = systemVibrator != null && systemVibrator.hasVibrator();
			} catch (Throwable error) {
				Analytics.logException("1032", error);
			}
			// The vibration switch is cleared on a device without a vibrator, so later checks of
			// vibrationEnabled also imply the hardware exists.
			if (vibrationEnabled) vibrationEnabled = hasVibrator;

			// Read as vibrationEnabled || (hasVibrationButton && hasVibrator): the button alone
			// loads the vibration settings only on a device that can vibrate.
			if (vibrationEnabled || hasVibrationButton && hasVibrator) {
				vibrateStates = AppPreferences.getVibrationStates(tabata);
				vibratePrevNext = AppPreferences.getVibrationPrevNext(tabata);
				vibrateOnFinish = AppPreferences.getVibrationFinish(tabata);
				vibrateOnPause = AppPreferences.getVibrationPause(tabata);
				workLastSecondsVibrationOn = AppPreferences.getVibrationLastSecondsWork(tabata);
				lastSecondsVibrationOn = AppPreferences.getVibrationLastSecondsEach(tabata);
				vibrateHalfwayWork = AppPreferences.getVibrationHalfwayWork(tabata);
				vibrateHalfwayEach = AppPreferences.getVibrationHalfwayEach(tabata);
				vibrateTimeLeftWork = AppPreferences.getVibrationTimeLeftWork(tabata);
				vibrateTimeLeftEach = AppPreferences.getVibrationTimeLeftEach(tabata);
				workTimeEveryVibrationOn = AppPreferences.getVibrationTimeEveryWork(tabata);
				timeEveryVibrationOn = AppPreferences.isVibrationTimeEveryEach(tabata);
				vibrateEverySecondWork = AppPreferences.getVibrationEverySecondWork(tabata);
				vibrateEverySecondEach = AppPreferences.getVibrationEverySecondEach(tabata);
			}
		}

		// Wear needs the per-workout setting plus premium or remaining trial workouts.
		isWearEnabled2 = AppPreferences.isAndroidWearEnabledFor(tabata)
				&& (PurchaseManager.hasPremium()
				|| AppPreferences.getAndroidWearTrialWorkouts() > 0);
		if (isWearEnabled2) {
			// isWearEnabled controls the phone vibration that goes with the wear notification;
			// with phone vibration fully off it also needs a vibrator.
			isWearEnabled = AppPreferences.isWearDoNotVibrate();

			if (isWearEnabled && !vibrationEnabled && !hasVibrationButton) {
				try {
					Vibrator systemVibrator = (Vibrator) AppUtils.getContext().getSystemService(Context.VIBRATOR_SERVICE);
					hasVibrator = systemVibrator != null && systemVibrator.hasVibrator();
					isWearEnabled = hasVibrator;
				} catch (Throwable error) {
					Analytics.logException("1033", error);
				}
			}

			// countdownMode, the inline action and the maximum-priority option shape the wear
			// notification in createNotifications and refreshNotification.
			countdownMode = AppPreferences.isSetupAndroidWearEverySecond();
			inlineActionValue = AppPreferences.getSetupAndroidWearInlineAction();
			alarmShowPause = AppPreferences.isWearMaxPriority();
			// One pattern per interval kind, chosen in refreshNotification: work, rest and finish
			// have their own, and prepare also serves rest between sets and cool down.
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

		// Google Fit needs both the global and the per-workout setting; stopFitSession acts only
		// when this is on.
		isGoogleFitEnabled = AppPreferences.isGoogleFit() && AppPreferences.isGoogleFit(tabata);
	}

    /**
     * Only for a list longer than minIntervalsCount whose first interval has no cycles. Scans from
     * the end for the last type 1 entry and stores its index; with work at 2, 4 and 6, it stores
     * 6. When no work entry exists, the field keeps its previous value.
     */
    private void findLastWorkIntervalIndex() {
        if (voiceLastCycle && intervals != null && intervals.size() > minIntervalsCount) {
            final Interval interval = intervals.get(0);
            if (interval != null && !interval.hasCycles()) {
                try {
                    for (int i = intervals.size() - 1; i >= 0; i--) {
                        final Interval interval2 = intervals.get(i);
                        if (interval2 != null && interval2.type == 1) {
                            lastNotificationState = i;
                            break;
                        }
                    }
                } catch (Throwable t) {
                    Analytics.logExceptionWithResId("890", t, R.string.message_unknown_error);
                }
            }
        }
    }

    /**
     * Replaces the wake-up alarm. The delay is the total workout seconds when the total is known
     * and no interval counts reps without BPM, otherwise at least 1740 seconds, and both are
     * doubled. Example: a 600 s workout gives 1,200,000 ms; with reps without BPM it gives
     * 3,480,000 ms.
     */
    private void scheduleWakeUp() {
        cancelAlarm();
        alarmDeadline = 0;
        if (hasCycles == null) {
            if (!ensureIntervalList(true, "10")) {
                return;
            }
            if (intervals == null) {
                return;
            }
            hasCycles = TabataIntervals.hasRepsWithoutBpm(intervals);
        }
        boolean useReps = repsLeft > 0 && !hasCycles;
        // Without a known total time the wake-up is set at least 1740 seconds ahead.
        long delay = useReps || repsLeft > 1740L ? repsLeft : 1740L;
        delay *= 1000;
        delay *= 2;
        scheduleAlarm(delay);
        // The deadline is wall-clock time, while the alarm itself counts elapsed realtime;
        // rescheduleIfNeeded compares against this wall-clock value.
        alarmDeadline = System.currentTimeMillis() + delay;
    }

    /**
     * Pushes the wake-up later when needed. With a known total, the remaining seconds are the
     * total minus the stored elapsed time, or a value computed from the position when none is
     * stored, and are doubled; otherwise the 1740-second floor is used once. Example: total 600
     * and elapsed 100 give 1,000,000 ms from now.
     */
    private void rescheduleIfNeeded() {
        if (hasCycles == null) {
            if (!ensureIntervalList(true, "11")) {
                return;
            }
            if (intervals == null) {
                return;
            }
            hasCycles = TabataIntervals.hasRepsWithoutBpm(intervals);
        }
        boolean useReps = repsLeft > 0 && !hasCycles;
        long delay;
        if (useReps) {
            int currentTime = AppPreferences.getTimerStateElapsedTime();
            if (currentTime <= 0) {
                if (!ensureIntervalList(true, "12")) {
                    return;
                }
                if (intervals == null) {
                    return;
                }
                ensureTabataIndex("16");
                currentTime = TabataIntervals.calculateTimeUpTo(intervals, currentIntervalIndex, intervalSecondsLeft, remainingReps);
            }
            delay = repsLeft - currentTime;
            delay *= 1000;
        } else {
            delay = repsLeft > 1740L ? repsLeft : 1740L;
            delay *= 1000;
        }
        // Move the wake-up only when the remaining time reaches past the scheduled one.
        long extraDelay = System.currentTimeMillis() + delay * (useReps ? 2 : 1);
        if (extraDelay > alarmDeadline) {
            // scheduleWakeUp then sets a fresh alarm from the full total, not from the remaining
            // part used in the comparison.
            scheduleWakeUp();
        }
    }

    /**
     * Builds the foreground notification and, with wear on, a second one. Texts start empty and
     * are filled by startInterval. Buttons are added in the order previous, pause, next, so index
     * 1 of mActions is the pause toggle edited later, until the finish interval clears the
     * actions.
     */
    private void createNotifications() {
        try {
            notificationBuilder = new NotificationCompat.Builder(AppUtils.getContext(), CHANNEL_BACKGROUND);

            notificationBuilder.setContentTitle((CharSequence) "");
            notificationBuilder.setContentText((CharSequence) "");
            // Nougat and later get the count as sub text; older versions put it in the content
            // info, and updateNotificationText follows the same split.
            if (AppUtils.isAtLeastNougat()) {
                notificationBuilder.setSubText("");
            } else {
                notificationBuilder.setContentInfo("");
            }
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_small_icon_timer);
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setColorized(true);
            notificationBuilder.setCategory("service");
            // Priority 2 and visibility 1 are NotificationCompat.PRIORITY_MAX and
            // VISIBILITY_PUBLIC.
            notificationBuilder.setPriority(2);
            notificationBuilder.setVisibility(1);

            addContentIntent(notificationBuilder);
            addActionButtons(notificationBuilder, false);

            // Ongoing and alerting only once, so the per-second updates replace the notification
            // quietly and it cannot be swiped away.
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true);

            if (isWearEnabled2) {
                secondaryNotificationBuilder = new NotificationCompat.Builder(AppUtils.getContext(), Notifications.getWearChannelId(1));

                secondaryNotificationBuilder.setContentTitle((CharSequence) "");
                secondaryNotificationBuilder.setContentText((CharSequence) "");
                if (AppUtils.isAtLeastNougat()) {
                    secondaryNotificationBuilder.setSubText("");
                } else {
                    secondaryNotificationBuilder.setContentInfo("");
                }
                secondaryNotificationBuilder.setSmallIcon(R.drawable.ic_notification_small_icon_timer);
                secondaryNotificationBuilder.setShowWhen(false);
                secondaryNotificationBuilder.setCategory("alarm");
                // The wear notification has maximum priority only with alarmShowPause; otherwise
                // it uses priority 0.
                secondaryNotificationBuilder.setPriority(alarmShowPause ? 2 : 0);
                secondaryNotificationBuilder.setVisibility(1);

                addContentIntent(secondaryNotificationBuilder);
                addActionButtons(secondaryNotificationBuilder, true);

                // Unlike the main one, the wear notification alerts on every post, can be swiped
                // away and is not local only, so each repost can vibrate with the pattern set in
                // refreshNotification.
                secondaryNotificationBuilder.setOnlyAlertOnce(false);
                secondaryNotificationBuilder.setOngoing(false);
                secondaryNotificationBuilder.setAutoCancel(true);
                secondaryNotificationBuilder.setLocalOnly(false);

                final NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender()
                        .setCustomSizePreset(2)
                        .setContentIntentAvailableOffline(false)
                        .setHintScreenTimeout(-1);
                secondaryNotificationBuilder.extend(extender);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("223", t, R.string.message_unknown_error);
        }
    }

    private void addContentIntent(NotificationCompat.Builder builder) {
        builder.setContentIntent(createContentIntent(false));
    }

    /**
     * Builds the back stack for opening the timer screen. When the workout was started from the
     * list, the list screen sits under the timer, either with the no-setup-screen extra or with
     * its own parent stack; otherwise the timer's parent stack is used. Request codes 111 and 112
     * keep the solo and normal intents apart.
     */
    private PendingIntent createContentIntent(boolean alarm) {
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(AppUtils.getContext());
        final Intent intent = new Intent(AppUtils.getContext(), TimerActivity.class);
        intent.setAction(alarm ? ACTION_CONTINUE_IN_APP_IN_SOLO_MODE : ACTION_CONTINUE_IN_APP);
        if (AppPreferences.isTimerStateStartedFromWorkoutsList()) {
            final Intent upIntent = new Intent(AppUtils.getContext(), TabatasListActivity.class);
            if (AppPreferences.isNoSetupScreen()) {
                stackBuilder.addNextIntent(upIntent.putExtra("arg_no_setup_screen", true));
            } else {
                stackBuilder.addNextIntentWithParentStack(upIntent);
            }
            stackBuilder.addNextIntent(intent);
        } else {
            stackBuilder.addNextIntentWithParentStack(intent);
        }
        return stackBuilder.getPendingIntent(alarm ? 112 : 111, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * On the phone all three buttons are plain actions. On the watch, the inline action setting
     * picks the one button marked for inline display; an unknown value is logged and no button is
     * marked. Errors are logged and may leave fewer than three buttons.
     */
    private void addActionButtons(NotificationCompat.Builder builder, boolean isWear) {
        boolean isPause = false;
        boolean isPrevious = false;
        boolean isNext = false;

        try {
            if (isWear) {
                if (AppPreferences.setupAndroidWearInlineActionPause.equals(inlineActionValue)) {
                    isPause = true;
                } else if (AppPreferences.setupAndroidWearInlineActionNext.equals(inlineActionValue)) {
                    isNext = true;
                } else if (AppPreferences.VALUE_SETUP_ANDROID_WEAR_INLINE_ACTION_PREVIOUS.equals(inlineActionValue)) {
                    isPrevious = true;
                } else {
                    final String message = "inline action value " + inlineActionValue + " is not defined";
                    Logger.d(message);
                    logImpossibleState("22");
                }
            }

            addActionButton(builder, R.drawable.ic_notification_action_previous, ResourceUtils.getString(R.string.notification_action_previous), ACTION_PREVIOUS, REQUEST_CODE_PREVIOUS, isPrevious);
            addActionButton(builder, R.drawable.ic_notification_action_pause, ResourceUtils.getString(R.string.notification_action_pause), ACTION_PAUSE, REQUEST_CODE_PAUSE, isPause);
            addActionButton(builder, R.drawable.ic_notification_action_next, ResourceUtils.getString(R.string.notification_action_next), ACTION_NEXT, REQUEST_CODE_NEXT, isNext);
        } catch (Throwable t) {
            Analytics.logException("228", t);
        }
    }

    /**
     * Each button is a PendingIntent to this service carrying its action; FLAG_UPDATE_CURRENT
     * updates an existing PendingIntent with the same request code instead of making another.
     */
    private void addActionButton(NotificationCompat.Builder builder, int iconId, String title, String action, int requestCode, boolean isWearOnly) {
        final Intent intent = new Intent(this, BackgroundService.class);
        intent.setAction(action);
        final PendingIntent pendingIntent = PendingIntent.getService(AppUtils.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (isWearOnly) {
            final NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(iconId, title, pendingIntent);
            final NotificationCompat.Action.WearableExtender extender = new NotificationCompat.Action.WearableExtender()
                    .setHintDisplayActionInline(true)
                    .setAvailableOffline(false);
            final NotificationCompat.Action wearOnlyAction = actionBuilder.extend(extender).build();
            builder.addAction(wearOnlyAction);
        } else {
            final NotificationCompat.Action action2 = new NotificationCompat.Action(iconId, title, pendingIntent);
            builder.addAction(action2);
        }
    }

    /**
     * Moves the service to the foreground with the current builder; without a builder nothing is
     * shown and only a log is written.
     */
    private void startForegroundNotification() {
        final NotificationCompat.Builder builder = this.notificationBuilder;
        if (builder != null) {
            startForeground(NOTIFICATION_ID_ALARM, builder.build());
        } else {
            logNullBuilder("20");
        }
    }

    /**
     * Loads the stored progress into fields and sets the pause button to match. hasCycles and
     * alarmDeadline are reset so the next wake-up is recomputed, and the announced set and cycle
     * are synced to the current interval so a resume does not announce them again.
     */
    private void updateNotificationActions() {
        if (ensureCurrentInterval(true, "46") && currentInterval != null) {
            lastIntervalIndex = currentIntervalIndex;
            isPaused = AppPreferences.isTimerStatePaused();
            intervalSecondsLeft = AppPreferences.getTimerStateTime();
            remainingReps = AppPreferences.getTimerStateReps();
            repsLeft = AppPreferences.getTimerStateTotalTime();
            NotificationCompat.Action wearAction = null;
            hasCycles = null;
            alarmDeadline = 0;
            isMuted = AppPreferences.isMuted();
            tabataNumber = currentInterval.tabata;
            cycleNumber = currentInterval.cycle;
            isFirstTabata = true;
            cycleAnnounced = true;
            // At set 1 of several, isFirstTabata is cleared so the first set is still announced
            // when its first interval starts.
            if (currentInterval.tabata == 1 && currentInterval.tabatasCount > 1) {
                isFirstTabata = false;
            }
            // Likewise cycle 1 stays unannounced when a single-set workout with several cycles
            // starts with work, or with prepare followed by work.
            if (!hasMultipleSets && currentInterval.cycle == 1 && currentInterval.cyclesCount > 1) {
                if (ensureIntervalList(true, "23") && intervals != null && intervals.size() > 2) {
                    final Interval interval = intervals.get(0);
                    final Interval interval2 = intervals.get(1);
                    if (interval != null && interval2 != null) {
                        if ((interval.type == 0 && interval2.type == 1) || interval.type == 1) {
                            cycleAnnounced = false;
                        }
                    }
                }
            }
            // The finish interval has no buttons, so only other intervals get the icon and title
            // update.
            if (currentInterval.type != 5) {
                NotificationCompat.Action action = null;
                try {
                    if (notificationBuilder != null) {
                        action = notificationBuilder.mActions.get(1);
                    } else {
                        logNullBuilder("21");
                    }
                } catch (Throwable t) {
                    Analytics.logExceptionWithResId("224", t, R.string.message_unknown_error);
                }
                // The second action is the play/pause toggle.
                if (action != null) {
                    action.icon = isPaused ? R.drawable.ic_notification_action_play : R.drawable.ic_notification_action_pause;
                    action.title = isPaused ? ResourceUtils.getString(R.string.notification_action_play) : ResourceUtils.getString(R.string.notification_action_pause);
                } else {
                    logNullAction("1");
                }
                if (isWearEnabled2) {
                    try {
                        if (secondaryNotificationBuilder != null) {
                            wearAction = secondaryNotificationBuilder.mActions.get(1);
                        } else {
                            logNullBuilder("22");
                        }
                    } catch (Throwable t) {
                        Analytics.logExceptionWithResId("792", t, R.string.message_unknown_error);
                    }
                    if (wearAction != null) {
                        wearAction.icon = isPaused ? R.drawable.ic_notification_action_play : R.drawable.ic_notification_action_pause;
                        wearAction.title = isPaused ? ResourceUtils.getString(R.string.notification_action_play) : ResourceUtils.getString(R.string.notification_action_pause);
                    } else {
                        logNullAction("4");
                    }
                }
            }
        }
    }

    /**
     * Reads the numeric cue settings for the delay, sounds and voice, each through
     * SettingsFragment.getValueOrDefault with its key, the stored value and min and max resource
     * values, and only for cues that are on.
     */
    private void loadPreferences() {
        // prevNextDelayTime is refreshed only while prevNextDelay is set.
        if (prevNextDelay) {
            String preferenceValue = AppPreferences.getPrevNextDelayTime(tabata);
            if (preferenceValue == null) {
                logNullPrevNextDelay("1");
            }
            delaySeconds = SettingsFragment.getValueOrDefault(
                    ResourceUtils.getString(R.string.key_prev_next_delay_time),
                    preferenceValue,
                    ResourceUtils.getInteger(R.integer.prev_next_delay_time_min_value),
                    ResourceUtils.getInteger(R.integer.prev_next_delay_time_max_value));
        }
        // Sound settings load when either sound flag is set. The voice settings further down
        // depend on voiceEnabled or hasVoiceButton instead.
        if (hasAnySound || hasSoundsButton) {
            // Work counts stay at -1 when the work sound is silent, and the handlers then fall
            // back to the each setting for work intervals.
            if (!isLastSecondsWorkSoundSilent) {
                final String defaultValue = AppPreferences.getSoundLastSecondsWorkTime(tabata);
                workLastSecondsCount = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_last_seconds_work_time),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_max_value));
            }
            if (!lastSecondsSoundOff) {
                final String defaultValue = AppPreferences.getSoundLastSecondsEachTime(tabata);
                lastSecondsCount = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_last_seconds_each_time),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_max_value));
            }
            if (!isTimeLeftWorkSoundSilent) {
                final String defaultValue = AppPreferences.getSoundTimeLeftWorkTime(tabata);
                soundTimeLeftWorkTime = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_time_left_work_time),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_time_left_work_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_left_work_time_max_value));
            }
            if (!isTimeLeftEachSoundSilent) {
                final String defaultValue = AppPreferences.getSoundTimeLeftEachTime(tabata);
                soundTimeLeftEachTime = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_time_left_each_time),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_time_left_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_left_each_time_max_value));
            }
            if (!isTimeEveryWorkSoundSilent) {
                final String defaultValue = AppPreferences.getSoundTimeEveryWorkTime(tabata);
                workTimeEveryStep = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_time_every_work_time),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_time_every_work_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_every_work_time_max_value));
            }
            if (!timeEverySoundOff) {
                final String defaultValue = AppPreferences.getSoundTimeEveryEachTime(tabata);
                timeEveryStep = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_time_every_each_time),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_time_every_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_every_each_time_max_value));
            }
            if (!workRandomSoundInherited) {
                // Both ends of the random range come from one stored value, each with its own
                // default, min and max.
                final String preferenceValue = AppPreferences.getSoundRandomWorkTime(tabata);
                workRandomMin = RandomSoundTimePreference.parseFirstInRange(
                        preferenceValue,
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_1_default_value),
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_1_min_value),
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_1_max_value));
                workRandomMax = RandomSoundTimePreference.parseSecondInRange(
                        preferenceValue,
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_2_default_value),
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_2_min_value),
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_2_max_value));
                // An invalid range turns the random sound off.
                if (workRandomMin > workRandomMax) {
                    logImpossibleState("46." + workRandomMin + "," + workRandomMax);
                    workRandomSoundInherited = true;
                }
            }
            if (!isMetronomeWorkSoundSilent) {
                final String defaultValue = AppPreferences.getMetronomeWorkBpm(tabata);
                metronomeWorkBpm = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_metronome_work_bpm),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_min_value),
                        ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_max_value));
            }
            if (!isMetronomeEachSoundSilent) {
                final String defaultValue = AppPreferences.getMetronomeEachBpm(tabata);
                metronomeEachBpm = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_metronome_each_bpm),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_min_value),
                        ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_max_value));
            }
            if (!randomSoundOff) {
                final String preferenceValue = AppPreferences.getSoundRandomEachTime(tabata);
                randomMin = RandomSoundTimePreference.parseFirstInRange(
                        preferenceValue,
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_1_default_value),
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_1_min_value),
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_1_max_value));
                randomMax = RandomSoundTimePreference.parseSecondInRange(
                        preferenceValue,
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_2_default_value),
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_2_min_value),
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_2_max_value));
                // Here equal ends also count as invalid: a range of 5 to 5 turns the each random
                // sound off, while the work range above accepts it.
                if (randomMin >= randomMax) {
                    logImpossibleState("47." + randomMin + "," + randomMax);
                    randomSoundOff = true;
                }
            }
        }
        if (voiceEnabled || hasVoiceButton) {
            if (workLastSecondsVoiceOn) {
                String preferenceValue = AppPreferences.getVoiceLastSecondsWorkTime(tabata);
                if (preferenceValue == null) {
                    logNullVoiceParams("6");
                }
                // The upper bound depends on ttsEnabled: the _tts maximum applies when it is
                // true.
                workLastSecondsVoiceCount = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_voice_last_seconds_work_time),
                        preferenceValue,
                        ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value),
                        ResourceUtils.getInteger(ttsEnabled ? R.integer.voice_time_last_seconds_work_max_value_tts : R.integer.voice_time_last_seconds_work_max_value));
            }
            if (lastSecondsVoiceOn) {
                String preferenceValue = AppPreferences.getVoiceLastSecondsEachTime(tabata);
                if (preferenceValue == null) {
                    logNullVoiceParams("1");
                }
                lastSecondsVoiceCount = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_voice_last_seconds_each_time),
                        preferenceValue,
                        ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value),
                        ResourceUtils.getInteger(ttsEnabled ? R.integer.voice_time_last_seconds_each_max_value_tts : R.integer.voice_time_last_seconds_each_max_value));
            }
            // The remaining voice settings are read only when ttsEnabled is true, the same
            // flag that picks the _tts maxima above.
            if (ttsEnabled) {
                if (voiceNextInterval) {
                    String preferenceValue = AppPreferences.getVoiceNextIntervalUpNextTime(tabata);
                    if (preferenceValue == null) {
                        logNullVoiceParams("7");
                    }
                    // voiceUpNextTime is the second left at which announceUpcomingInterval speaks;
                    // it stays -1 when up-next is off, and announceUpcomingInterval logs a -1 when
                    // up-next is on.
                    voiceUpNextTime = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(R.string.key_voice_next_interval_up_next_time),
                            preferenceValue,
                            ResourceUtils.getInteger(R.integer.voice_next_interval_up_next_time_min_value),
                            ResourceUtils.getInteger(R.integer.voice_next_interval_up_next_time_max_value));
                }
                if (voiceTimeLeftWork) {
                    String preferenceValue = AppPreferences.getVoiceTimeLeftWorkTime(tabata);
                    if (preferenceValue == null) {
                        logNullVoiceParams("2");
                    }
                    voiceTimeLeftWorkTime = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(R.string.key_voice_time_left_work_time),
                            preferenceValue,
                            ResourceUtils.getInteger(R.integer.voice_time_left_work_time_min_value),
                            ResourceUtils.getInteger(R.integer.voice_time_left_work_time_max_value));
                }
                if (voiceTimeLeftEach) {
                    String preferenceValue = AppPreferences.getVoiceTimeLeftEachTime(tabata);
                    if (preferenceValue == null) {
                        logNullVoiceParams("4");
                    }
                    voiceTimeLeftEachTime = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(R.string.key_voice_time_left_each_time),
                            preferenceValue,
                            ResourceUtils.getInteger(R.integer.voice_time_left_each_time_min_value),
                            ResourceUtils.getInteger(R.integer.voice_time_left_each_time_max_value));
                }
                if (workTimeEveryVoiceOn) {
                    String preferenceValue = AppPreferences.getVoiceTimeEveryWorkTime(tabata);
                    if (preferenceValue == null) {
                        logNullVoiceParams("3");
                    }
                    workTimeEveryVoiceStep = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(R.string.key_voice_time_every_work_time),
                            preferenceValue,
                            ResourceUtils.getInteger(R.integer.voice_time_every_work_time_min_value),
                            ResourceUtils.getInteger(R.integer.voice_time_every_work_time_max_value));
                }
                if (timeEveryVoiceOn) {
                    String preferenceValue = AppPreferences.getVoiceTimeEveryEachTime(tabata);
                    if (preferenceValue == null) {
                        logNullVoiceParams("5");
                    }
                    timeEveryVoiceStep = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(R.string.key_voice_time_every_each_time),
                            preferenceValue,
                            ResourceUtils.getInteger(R.integer.voice_time_every_each_time_min_value),
                            ResourceUtils.getInteger(R.integer.voice_time_every_each_time_max_value));
                }
            }
        }
    }

    /**
     * Sets up vibration. With phone vibration off, only the weak wear vibration may need the
     * vibrator and executor. Otherwise the six stored timings are read, logged together when any
     * is null, and bounded like the other settings. Both paths mark the next vibration to raise
     * its thread's priority.
     */
    private void initVibrators() {
        try {
            if (!vibrationEnabled && (!hasVibrationButton || !hasVibrator)) {
                // Only the vibration on the secondary notification is needed.
                if (isWearEnabled2 && isWearEnabled) {
                    vibrator = (Vibrator) AppUtils.getContext().getSystemService("vibrator");
                    if (executor == null || executor.isShutdown()) executor = Executors.newSingleThreadExecutor();
                    raiseVibrationThreadPriority = true;
                }
            } else {
                String wLSWT = AppPreferences.getVibrationLastSecondsWorkTime(tabata);
                String wLSET = AppPreferences.getVibrationLastSecondsEachTime(tabata);
                String wTLWT = AppPreferences.getVibrationTimeLeftWorkTime(tabata);
                String wTLET = AppPreferences.getVibrationTimeLeftEachTime(tabata);
                String wTEWT = AppPreferences.getVibrationTimeEveryWorkTime(tabata);
                String wTEET = AppPreferences.getVibrationTimeEveryEachTime(tabata);
                if (wLSWT == null || wLSET == null || wTLWT == null || wTLET == null || wTEWT == null || wTEET == null) {
                    logTabataState("1");
                }

                vibrator = (Vibrator) AppUtils.getContext().getSystemService("vibrator");
                if (executor == null || executor.isShutdown()) executor = Executors.newSingleThreadExecutor();
                raiseVibrationThreadPriority = true;
                // Each timing is read only when its cue is on, so a cue that is off keeps its
                // default of -1 or 0.
                if (workLastSecondsVibrationOn) {
                    workLastSecondsVibrationCount = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(com.lordaria.tabatatimer.R.string.key_vibration_last_seconds_work_time), wLSWT,
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_last_seconds_work_min_value),
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_last_seconds_work_max_value));
                }
                if (lastSecondsVibrationOn) {
                    lastSecondsVibrationCount = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(com.lordaria.tabatatimer.R.string.key_vibration_last_seconds_each_time), wLSET,
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_last_seconds_each_min_value),
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_last_seconds_each_max_value));
                }
                if (vibrateTimeLeftWork) {
                    vibrationTimeLeftWorkTime = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(com.lordaria.tabatatimer.R.string.key_vibration_time_left_work_time), wTLWT,
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_left_work_time_min_value),
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_left_work_time_max_value));
                }
                if (vibrateTimeLeftEach) {
                    vibrationTimeLeftEachTime = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(com.lordaria.tabatatimer.R.string.key_vibration_time_left_each_time), wTLET,
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_left_each_time_min_value),
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_left_each_time_max_value));
                }
                if (workTimeEveryVibrationOn) {
                    workTimeEveryVibrationStep = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(com.lordaria.tabatatimer.R.string.key_vibration_time_every_work_time), wTEWT,
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_every_work_time_min_value),
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_every_work_time_max_value));
                }
                if (timeEveryVibrationOn) {
                    timeEveryVibrationStep = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(com.lordaria.tabatatimer.R.string.key_vibration_time_every_each_time), wTEET,
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_every_each_time_min_value),
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_every_each_time_max_value));
                }
            }
        } catch (Throwable e) {
            Analytics.logException("1040", e);
        }
    }

    /**
     * Resumes the timer from the stored position, called last in checkState. It marks the workout
     * as processing, which the button handlers require, plays the start cues only at index 0 while
     * running, starts the interval music, the metronome for intervals without their own BPM, and
     * then the interval itself.
     */
    private void advanceInterval() {
        if (!ensureCurrentInterval(true, "58") || currentInterval == null) {
            return;
        }
        WorkoutManager.setProcessing(true);
        // intervalSecondsLeft holds the seconds left to resume from, since startInterval seeds the
        // countdown with it. A running timed interval with 0 left is logged and skipped.
        if (!isPaused && intervalSecondsLeft == 0 && !currentInterval.isRepsMode && currentInterval.type != 5) {
            logImpossibleState("1");
            // goToNextInterval(true) moves on without stopping cues and without a delayed start.
            goToNextInterval(true);
        } else {
            ensureTabataIndex("15");
            if (currentIntervalIndex == 0 && !isPaused && currentInterval.type != 5) {
                beginInterval(currentInterval, currentIntervalIndex, soundPrevNext, vibratePrevNext, voicePrevNext);
            }
            updateTimerState(false, false);
            if (!currentInterval.hasBpm() && currentInterval.type != 5) {
                startBeat(false, false);
            }
            startInterval(true, false, false);
        }
    }

    /**
     * Order matters: a cancelled state ends the workout before any notification work, and
     * everything after needs both the interval and the builder. pauseAfterInterval or delayStart
     * suppresses the countdown and the bpm beat start.
     */
    private void startInterval(boolean isOnStartCommand, boolean pauseAfterInterval, boolean delayStart) {
        if (AppPreferences.isTimerStateCancelled()) {
            logTimerCancelled("2");
            cancelWorkout();
            return;
        }

        if (!ensureCurrentInterval(true, "63") || currentInterval == null) {
            return;
        }

        if (!startPlayback(false, "4") || notificationBuilder == null) {
            return;
        }

        if (hasBpmService && isOnStartCommand) {
            boostPriority();
        }

        // Timed intervals resume from intervalSecondsLeft or the full time when it is 0; reps
        // intervals resume from remainingReps or the full count.
        int reps;
        int time;
        if (!currentInterval.isRepsMode) {
            time = intervalSecondsLeft;
            if (time == 0) {
                time = currentInterval.time;
            }
            reps = 0;
        } else {
            reps = remainingReps == 0 ? currentInterval.reps : remainingReps;
            time = 0;
        }

        if (!currentInterval.isRepsMode) {
            // Progress maximum: the interval time, or the rep count for BPM intervals. Reps
            // without BPM keep the previous value, as their progress bar is indeterminate.
            lastIntervalValue = currentInterval.time;
        } else if (currentInterval.hasBpm()) {
            lastIntervalValue = currentInterval.reps;
        }

        // The finish interval drops every button from both notifications and counts nothing.
        if (currentInterval.type == 5) {
            lastIntervalValue = 0;
            ArrayList<NotificationCompat.Action> actions = notificationBuilder.mActions;
            if (actions != null) {
                actions.clear();
            }
            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                ArrayList<NotificationCompat.Action> secondaryActions = secondaryNotificationBuilder.mActions;
                if (secondaryActions != null) {
                    secondaryActions.clear();
                }
            }
            time = 0;
            reps = 0;
        }

        // If the Interval Time is zero, move to the next Interval.
        if (time > 0 || currentInterval.isRepsMode || currentInterval.type == 5) {
            updateNotificationText();

            // getSoundVolume returns the background color for the interval type; it colors the
            // large icon, the notification and the wear light, which blinks 1000 ms on and 1000 ms
            // off.
            int bgColor = getSoundVolume(currentInterval.type);
            updateNotificationIcon(bgColor, WorkoutManager.getNotificationIconRes(currentInterval.type));
            notificationBuilder.setColor(bgColor);

            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                secondaryNotificationBuilder.setColor(bgColor);
                secondaryNotificationBuilder.setLights(bgColor, 1000, 1000);
                if (AppUtils.isAtLeastOreo()) {
                    secondaryNotificationBuilder.setChannelId(Notifications.getWearChannelId(currentInterval.type));
                }
            }
            updateRemainingValue(time, reps);
            updateNotification(time, reps);
            // Posts the refresh. The wear vibration pattern is attached on a start from
            // onStartCommand and for the finish interval, besides whenever the app is in front.
            scheduleUpdate(true, isOnStartCommand || currentInterval.type == 5);
        } else {
            logImpossibleState("3");
        }

        // Reps intervals store 0 seconds and the reps left. A BPM interval starts its beat only
        // when running and not held by a pause or delay; otherwise any beat is stopped.
        if (currentInterval.isRepsMode) {
            intervalSecondsLeft = 0;
            remainingReps = reps;
            SharedPreferences.Editor editor = AppPreferences.editTimerState();
            AppPreferences.setTimerStateTime(editor, intervalSecondsLeft);
            AppPreferences.setTimerStateReps(editor, remainingReps);
            if (editor != null) {
                editor.apply();
            }
            notifyAction(50);
            if (currentInterval.hasBpm()) {
                if (!isPaused && !pauseAfterInterval && !delayStart) {
                    startBeat(false, false);
                } else {
                    cancelTicks();
                }
            }
        } else if (time > 0 && !isPaused) {
            // A running timed interval stores its seconds, stops any old countdown and starts a
            // new one unless it is about to pause or wait for a delay.
            intervalSecondsLeft = time;
            remainingReps = 0;
            SharedPreferences.Editor editor = AppPreferences.editTimerState();
            AppPreferences.setTimerStateTime(editor, intervalSecondsLeft);
            AppPreferences.setTimerStateReps(editor, remainingReps);
            if (editor != null) {
                editor.apply();
            }
            notifyAction(50);
            resetIntervalTimer();
            if (!pauseAfterInterval && !delayStart) {
                // The length is the seconds minus 25 ms with ticks every 999 ms; onTick adds the
                // 25 ms back before rounding. Example: 20 s gives 19,975 ms, read as 20.
                intervalCountdown = new IntervalCountdown(time * 1000L - 25L, 999L);
                intervalCountdown.start();
            }
        } else if (time == 0 && currentInterval.type != 5) {
            // A timed interval with no time is logged and skipped.
            logImpossibleState("2");
            goToNextInterval(isOnStartCommand);
        } else {
            // The remaining cases are a paused timed interval and the finish interval; only the
            // values are stored.
            intervalSecondsLeft = time;
            remainingReps = 0;
            SharedPreferences.Editor editor = AppPreferences.editTimerState();
            AppPreferences.setTimerStateTime(editor, intervalSecondsLeft);
            AppPreferences.setTimerStateReps(editor, remainingReps);
            if (editor != null) {
                editor.apply();
            }
            notifyAction(50);
        }

        // A delayed start still pending from before is dropped along with its countdown, and the
        // announced set and cycle are synced.
        if (prevNextDelay && delayedStartTask != null) {
            cancelDelayedStart();
            cancelDelayTimer();
            if (voiceProgressEnabled) {
                tabataNumber = currentInterval.tabata;
                cycleNumber = currentInterval.cycle;
            }
        }

        // Pausing after an interval or delaying its start applies only to a running interval that
        // has time or reps.
        if ((time > 0 || currentInterval.isRepsMode) && !isPaused) {
            startDelay(pauseAfterInterval, delayStart);
        }

        // While music lowering applies, a rest interval lowers the music now; see
        // scheduleRepsAnnounce.
        if (isVoiceActive() && isRepsAnnouncePending(currentInterval)) {
            scheduleRepsAnnounce(currentInterval);
        }

        // Long intervals get an extra timeout about halfway through.
        if (time > 360 || currentInterval.isRepsMode && !currentInterval.hasBpm()
                || currentInterval.hasBpm() && TabataIntervals.calculateRepsDuration(currentInterval.reps, currentInterval.bpm) > 360.0F) {
            // Example: a 600 s interval gets (300 - 2) * 1000 = 298,000 ms and a reps interval
            // without BPM 90,000 ms. scheduleAlarm uses the same PendingIntent as scheduleWakeUp,
            // so this alarm takes the place of the wake-up.
            final long delay = currentInterval.hasBpm()
                    ? (long) ((TabataIntervals.calculateRepsDuration(currentInterval.reps, currentInterval.bpm) / 2.0F - 2.0F) * 1000.0F)
                    : currentInterval.isRepsMode ? 90000L : (time / 2 - 2) * 1000L;
            AppUtils.post(() -> scheduleTimeout(delay));
        }
    }

    private void scheduleTimeout(long delay) {
        scheduleAlarm(delay);
    }

    /**
     * Runs raiseThreadPriority on a dedicated single thread created once; the pending flag makes
     * the raise happen once per executor.
     */
    private void boostPriority() {
        try {
            if (priorityExecutor == null) {
                priorityExecutor = Executors.newSingleThreadExecutor();
                threadPriorityPending = true;
            }
            if (priorityExecutor != null) {
                priorityExecutor.execute(() -> raiseThreadPriority());
            }
        } catch (Throwable e) {
            Analytics.logException("1198", e);
        }
    }

    /**
     * Raises the calling thread to priority -2 unless its value is already -2 or lower. A failure
     * is logged and the flag is cleared anyway, so it is not retried.
     */
    private void raiseThreadPriority() {
        AppUtils.prepareLooper();
        if (threadPriorityPending) {
            try {
                if (android.os.Process.getThreadPriority(android.os.Process.myTid()) > -2) {
                    android.os.Process.setThreadPriority(-2);
                }
                threadPriorityPending = false;
            } catch (Throwable e) {
                Analytics.logException("1630", e);
                threadPriorityPending = false;
            }
        }
    }

    /**
     * Sets the count shown as sub text: set and cycle for cycle intervals, otherwise set and
     * interval number. The interval count is the list size minus one and a finish entry does not
     * add 1; with 9 entries, index 3 reads as 4 of 8. Each plural has a plain-string fallback when
     * formatting fails.
     */
    private void updateNotificationText() {
        if (ensureCurrentInterval(true, "55") && currentInterval != null) {
            String text;
            if (currentInterval.hasCycles()) {
                if (currentInterval.hasSets() && currentInterval.tabatasCount > 1) {
                    try {
                        text = ResourceUtils.getQuantityString(com.lordaria.tabatatimer.R.plurals.sets_cycles_count, currentInterval.cyclesCount,
                                new Object[]{Integer.valueOf(currentInterval.tabata),
                                Integer.valueOf(currentInterval.tabatasCount), Integer.valueOf(currentInterval.cycle),
                                Integer.valueOf(currentInterval.cyclesCount)});
                    } catch (Throwable e) {
                        Analytics.logException("666", e);
                        text = ResourceUtils.getString(com.lordaria.tabatatimer.R.string.sets_cycles_count_fallback,
                                new Object[]{Integer.valueOf(currentInterval.tabata),
                                Integer.valueOf(currentInterval.tabatasCount), Integer.valueOf(currentInterval.cycle),
                                Integer.valueOf(currentInterval.cyclesCount)});
                    }
                } else {
                    try {
                        text = ResourceUtils.getQuantityString(com.lordaria.tabatatimer.R.plurals.cycles_count, currentInterval.cyclesCount,
                                new Object[]{Integer.valueOf(currentInterval.cycle),
                                Integer.valueOf(currentInterval.cyclesCount)});
                    } catch (Throwable e) {
                        Analytics.logException("1207", e);
                        text = ResourceUtils.getString(com.lordaria.tabatatimer.R.string.cycles_count_fallback,
                                new Object[]{Integer.valueOf(currentInterval.cycle),
                                Integer.valueOf(currentInterval.cyclesCount)});
                    }
                }
            } else {
                ensureTabataIndex("6");
                if (ensureIntervalList(true, "16") && intervals != null) {
                    int intervalNumber = currentIntervalIndex + (currentInterval.type != 5 ? 1 : 0);
                    int intervalsCount = intervals.size() - 1;
                    if (currentInterval.hasSets() && currentInterval.tabatasCount > 1) {
                        try {
                            text = ResourceUtils.getQuantityString(com.lordaria.tabatatimer.R.plurals.sets_intervals_count, intervalsCount,
                                    new Object[]{Integer.valueOf(currentInterval.tabata),
                                    Integer.valueOf(currentInterval.tabatasCount), Integer.valueOf(intervalNumber),
                                    Integer.valueOf(intervalsCount)});
                        } catch (Throwable e) {
                            Analytics.logException("704", e);
                            text = ResourceUtils.getString(com.lordaria.tabatatimer.R.string.sets_intervals_count_fallback,
                                    new Object[]{Integer.valueOf(currentInterval.tabata),
                                    Integer.valueOf(currentInterval.tabatasCount), Integer.valueOf(intervalNumber),
                                    Integer.valueOf(intervalsCount)});
                        }
                    } else {
                        try {
                            text = ResourceUtils.getQuantityString(com.lordaria.tabatatimer.R.plurals.intervals_count, intervalsCount,
                                    new Object[]{Integer.valueOf(intervalNumber), Integer.valueOf(intervalsCount)});
                        } catch (Throwable e) {
                            Analytics.logException("1208", e);
                            text = ResourceUtils.getString(com.lordaria.tabatatimer.R.string.intervals_count_fallback,
                                    new Object[]{Integer.valueOf(intervalNumber), Integer.valueOf(intervalsCount)});
                        }
                    }
                } else {
                    text = "";
                }
            }
            if (startPlayback(false, "2") && notificationBuilder != null) {
                if (AppUtils.isAtLeastNougat()) {
                    notificationBuilder.setSubText(text);
                } else {
                    notificationBuilder.setContentInfo(text);
                }
                if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                    if (AppUtils.isAtLeastNougat()) {
                        secondaryNotificationBuilder.setSubText(text);
                    } else {
                        secondaryNotificationBuilder.setContentInfo(text);
                    }
                    // countText is kept only with wear on, for updateRemainingValue to append to
                    // the wear text.
                    countText = text;
                }
            }
        }
    }

    /**
     * Draws the large icon: a filled circle of the interval color, largeIconSize across, with the
     * state icon centered in it. Example: a 96 px circle and a 48 px icon put the icon at 24, 24.
     * Failures are logged and the bitmap is used only when it was created.
     */
    private void updateNotificationIcon(int color, int iconRes) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(largeIconSize, largeIconSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(largeIconSize / 2, largeIconSize / 2, largeIconSize / 2, paint);
            Drawable stateIconDrawable = ResourceUtils.getDrawable(iconRes);
            if (stateIconDrawable != null) {
                int intrinsicWidth = stateIconDrawable.getIntrinsicWidth();
                Bitmap iconBitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicWidth, Bitmap.Config.ARGB_8888);
                Canvas iconCanvas = new Canvas(iconBitmap);
                stateIconDrawable.setBounds(0, 0, intrinsicWidth, intrinsicWidth);
                stateIconDrawable.draw(iconCanvas);
                // Center the state icon inside the colored circle.
                canvas.drawBitmap(iconBitmap, (largeIconSize - iconBitmap.getWidth()) / 2, (largeIconSize - iconBitmap.getHeight()) / 2, null);
            } else {
                Logger.log("stateIconDrawable == null");
                Analytics.logException("226", new Exception("stateIconDrawable == null"));
                ToastUtils.show(com.lordaria.tabatatimer.R.string.message_unknown_error);
            }
        } catch (Throwable e) {
            Analytics.logException("227", e);
        }
        if (bitmap != null && startPlayback(false, "3") && notificationBuilder != null) {
            notificationBuilder.setLargeIcon(bitmap);
            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                secondaryNotificationBuilder.setLargeIcon(bitmap);
            }
        }
    }

    /**
     * Stores the elapsed workout time and sets the notification content text. Elapsed time is the
     * total on the finish interval, 0 for reps without BPM or a missing list, else
     * TabataIntervals.calculateTimeUpTo at this position. The text is the formatted total once the
     * interval qualifies, else the interval type title.
     */
    private void updateRemainingValue(int time, int reps) {
        if (ensureCurrentInterval(true, "57") && currentInterval != null) {
            int elapsedTime;
            if (currentInterval.type == 5) {
                elapsedTime = repsLeft;
            } else if (currentInterval.isRepsMode && !currentInterval.hasBpm() || !ensureIntervalList(true, "19") || intervals == null) {
                elapsedTime = 0;
            } else {
                ensureTabataIndex("7");
                elapsedTime = TabataIntervals.calculateTimeUpTo(intervals, currentIntervalIndex, time, reps);
            }
            SharedPreferences.Editor editor = AppPreferences.editTimerState();
            AppPreferences.setTimerStateElapsedTime(editor, elapsedTime);
            boolean hasTotalTime = !currentInterval.isRepsMode && repsLeft > 0 && currentInterval.type != 5;
            // The total time is shown only when enough of the interval has passed and enough of it is left.
            boolean showTotalTime = hasTotalTime && time <= currentInterval.time - elapsedSecondsToShowTotal
                    && currentInterval.time - elapsedSecondsToShowTotal >= elapsedSecondsToShowTotal;
            // Example with elapsedSecondsToShowTotal 5: a 30 s interval shows the total from 25 s
            // left; a 9 s interval never does, since 4 is below 5.
            AppPreferences.setTimerStateNeedToShowTitleTime(editor, showTotalTime);
            if (showTotalTime) {
                // The remaining total is shown unless showElapsedTotalTime is set. With totalTime 600
                // and elapsedTime 150 this shows 450 s.
                String text = TimeFormatter.formatHmsTime(tmpStringBuilder, !showElapsedTotalTime ? repsLeft - elapsedTime : elapsedTime, true);
                AppPreferences.setTimerStateTitleTimeOrText(editor, text);
                if (startPlayback(false, "5") && notificationBuilder != null) {
                    notificationBuilder.setContentText((CharSequence) text);
                    if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                        String wearText = !TextUtils.isEmpty(countText) ? text + " \u2022 " + countText : text;
                        secondaryNotificationBuilder.setContentText((CharSequence) wearText);
                    }
                }
            } else {
                int titleRes = WorkoutManager.getTitleStringRes(currentInterval.type);
                if (titleRes != 0) {
                    String text = ResourceUtils.getString(titleRes);
                    AppPreferences.setTimerStateTitleTimeOrText(editor, text);
                    if (startPlayback(false, "6") && notificationBuilder != null) {
                        notificationBuilder.setContentText((CharSequence) text);
                        if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                            if (!TextUtils.isEmpty(countText)) {
                                text = text + " \u2022 " + countText;
                            }
                            // Outside countdownMode the wear text adds the total after the title
                            // and count, so the watch sees it even while the phone shows the
                            // title.
                            String wearText = !countdownMode && hasTotalTime
                                    ? new StringBuilder().append(text).append(" \u2022 ")
                                    .append(TimeFormatter.formatHmsTime(tmpStringBuilder, !showElapsedTotalTime ? repsLeft - elapsedTime : elapsedTime, true)).toString() : text;
                            secondaryNotificationBuilder.setContentText((CharSequence) wearText);
                        }
                    }
                } else {
                    logZeroResult("1");
                }
            }
            if (editor != null) {
                editor.apply();
            }
        }
    }

    /**
     * Builds the notification title and progress. A sub text joins the set, workout title,
     * sequence set description and description with bullets. The title shows reps for BPM
     * intervals, the rep count for plain reps, or time for timed ones, and the progress is the
     * used part of lastIntervalValue: 20 with 13 left gives 7 of 20.
     */
    private void updateNotification(int baseTimeOrReps, int countingTimeOrReps) {
        if (!ensureCurrentInterval(true, "56")
                || currentInterval == null
                || !startPlayback(false, "7")
                || notificationBuilder == null) {
            return;
        }
        StringBuilder subText = new StringBuilder();
        // addSet puts the set number into the title, followed by the set description when there is
        // one.
        if (currentInterval.addSet) {
            subText.append(" • ").append(ResourceUtils.getString(R.string.show_list_of_intervals_set, currentInterval.tabata));
            if (currentInterval.hasSetDescription()) {
                subText.append(" • ").append(currentInterval.setDescription);
            }
        }
        if (hasSequence && currentInterval.hasWorkoutTitle()) {
            subText.append(" • ").append(currentInterval.workoutTitle);
        }
        if (hasSequence && currentInterval.hasSequenceSetDescription()) {
            subText.append(" • ").append(currentInterval.sequenceSetDescription);
        }
        if (currentInterval.hasDescription()) {
            subText.append(" • ").append(currentInterval.description);
        }
        if (currentInterval.hasBpm()) {
            String repsText;
            if (showRepsElapsed) {
                // Elapsed reps are reps minus the reps left. For example, 30 reps with 12 left shows
                // 18.
                repsText = TimeFormatter.formatRepsUnit(currentInterval.reps - countingTimeOrReps) + subText.toString();
            } else {
                repsText = TimeFormatter.formatRepsUnit(countingTimeOrReps) + subText.toString();
            }
            notificationBuilder.setContentTitle((CharSequence) repsText);
            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                secondaryNotificationBuilder.setContentTitle((CharSequence) repsText);
            }
            notificationBuilder.setProgress(lastIntervalValue, lastIntervalValue - countingTimeOrReps, false);
            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                secondaryNotificationBuilder.setProgress(lastIntervalValue, lastIntervalValue - countingTimeOrReps, false);
            }
        } else if (currentInterval.isRepsMode) {
            String repsText = TimeFormatter.formatRepsUnit(currentInterval.reps) + subText.toString();
            notificationBuilder.setContentTitle((CharSequence) repsText);
            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                secondaryNotificationBuilder.setContentTitle((CharSequence) repsText);
            }
            // A paused reps interval shows its place in the list instead of a spinner.
            if (isPaused) {
                updateProgressToEnd();
            } else {
                notificationBuilder.setProgress(0, 0, true);
                if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                    secondaryNotificationBuilder.setProgress(0, 0, true);
                }
            }
        } else {
            // Timed progress: used seconds out of lastIntervalValue.
            notificationBuilder.setProgress(lastIntervalValue, lastIntervalValue - baseTimeOrReps, false);
            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                secondaryNotificationBuilder.setProgress(lastIntervalValue, lastIntervalValue - baseTimeOrReps, false);
            }
            // With showElapsedTime, a finished (type 5) interval shows the previous interval's
            // duration, without the sub text. If currentIntervalIndex is 0, get(-1) throws; the
            // catch logs it and falls through to the general text below. A reps-mode previous
            // interval also falls through.
            if (showElapsedTime && currentInterval.type == 5) {
                ensureTabataIndex("8");
                if (ensureIntervalList(true, "18") && intervals != null) {
                    try {
                        Interval lastInterval = intervals.get(currentIntervalIndex - 1);
                        if (lastInterval != null && !lastInterval.isRepsMode) {
                            String text = TimeFormatter.formatDurationNoSpaces(
                                    notificationTextBuilder,
                                    lastInterval.time,
                                    useMinutes
                            );
                            notificationBuilder.setContentTitle((CharSequence) text);
                            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                                secondaryNotificationBuilder.setContentTitle((CharSequence) text);
                            }
                            return;
                        }
                    } catch (Throwable e) {
                        Analytics.logException("725", e);
                    }
                }
            }
            // With showElapsedTime, the elapsed time is shown: time 20 with 13 left shows 7.
            String text = TimeFormatter.formatDurationNoSpaces(
                    notificationTextBuilder,
                    showElapsedTime ? currentInterval.time - baseTimeOrReps : baseTimeOrReps,
                    useMinutes
            ) + subText.toString();
            notificationBuilder.setContentTitle((CharSequence) text);
            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                secondaryNotificationBuilder.setContentTitle((CharSequence) text);
            }
        }
    }

    /**
     * Posts a refresh. Without wear the first task is reused with its first arguments; those
     * arguments are read only on the wear branch of refreshNotification, so they matter only with
     * wear on.
     */
    private void scheduleUpdate(final boolean isonUpdate, final boolean isWearUpdate) {
        if (updateTask == null || isWearEnabled2) {
            updateTask = () -> refreshNotification(isonUpdate, isWearUpdate);
        }
        AppUtils.post(updateTask);
    }

    /**
     * Posts the phone notification, then with wear and isonUpdate reposts the wear one. Outside
     * countdownMode the wear one is cancelled first so it alerts anew. The vibration pattern
     * follows the type: work, rest, finish, or prepare for the other types, and is set only when
     * isWearUpdate or the app is in front.
     */
    void refreshNotification(boolean isonUpdate, boolean isWearUpdate) {
        if (!startPlayback(false, "1") || notificationBuilder == null || !ensureNotificationManager("1")
                || notificationManager == null) {
            return;
        }
        try {
            notificationManager.notify(777, notificationBuilder.build());
            if (isWearEnabled2 && isonUpdate) {
                if (secondaryNotificationBuilder != null) {
                    if (!countdownMode) {
                        notificationManager.cancel(778);
                    }
                    long[] vibrationPattern = null;
                    if (isWearUpdate || AppUtils.isAppInForeground()) {
                        if (ensureCurrentInterval(true, "64") && currentInterval != null) {
                            if (currentInterval.type == 1) {
                                vibrationPattern = workWearPattern;
                            } else if (currentInterval.type == 2) {
                                vibrationPattern = restWearPattern;
                            } else if (currentInterval.type == 5) {
                                vibrationPattern = finishWearPattern;
                            } else {
                                vibrationPattern = prepareWearPattern;
                            }
                        }
                    }
                    secondaryNotificationBuilder.setVibrate(vibrationPattern);
                    notificationManager.notify(778, secondaryNotificationBuilder.build());
                    // When the pattern's first value is positive, a 1 ms weak phone vibration
                    // follows 250 ms later.
                    if (isWearEnabled && vibrationPattern != null && vibrationPattern.length > 0 && vibrationPattern[0] > 0) {
                        AppUtils.postDelayed(this::tickNotification, 250);
                    }
                }
            }
        } catch (Throwable e) {
            Analytics.logException("225", e);
        }
    }

    /**
     * The weak flag lets this pass vibrateAsync through isWearEnabled even when phone vibration is
     * off.
     */
    private void tickNotification() {
        vibrateAsync(1L, true);
    }

    /**
     * With pauseAfterInterval the timer toggles at once. Without it, only a delayed start waits. A
     * non-positive delay there is logged as an impossible state, and the timer is left untouched.
     */
    private void startDelay(boolean pauseAfterInterval, boolean delayStart) {
        if (pauseAfterInterval) {
            // togglePauseResume with false, false pauses without pause cues; the pause is what
            // stops the timer while the delay or the pause-after-interval lasts.
            togglePauseResume(false, false);
        } else {
            if (delayStart) {
                if (delaySeconds > 0) {
                    togglePauseResume(false, false);

                    String delayMessage;
                    try {
                        delayMessage = ResourceUtils.getQuantityString(R.plurals.delayed_time, delaySeconds, delaySeconds);
                    } catch (Throwable e) {
                        Analytics.logException("1104", e);
                        delayMessage = ResourceUtils.getString(R.string.delayed_time_fallback, delaySeconds);
                    }

                    // Delays over three seconds get a long toast.
                    if (delaySeconds > 3) {
                        ToastUtils.showLong(delayMessage);
                    } else {
                        ToastUtils.show(delayMessage);
                    }

                    if (delayedStartTask == null) {
                        delayedStartTask = this::onDelayFinished;
                    }
                    // onDelayFinished resumes when the delay ends; DelayTimer only speaks the
                    // seconds. Example: a 5 s delay posts at 5000 ms and, with the countdown, runs
                    // DelayTimer for 4975 ms.
                    AppUtils.postDelayed(delayedStartTask, delaySeconds * 1000L);
                    if (prevNextDelayCountdown && delaySeconds > 1) {
                        delayTimer = new DelayTimer(delaySeconds * 1000L - 25, 999);
                        delayTimer.start();
                    }
                } else {
                    logImpossibleState("23");
                }
            }
        }
    }

    /**
     * Ends a delayed start. It acts only while the timer is still paused, so a resume by the user
     * in between wins; then it plays every start cue and resumes.
     */
    private void onDelayFinished() {
        delayedStartTask = null;
        cancelDelayTimer();
        if (!isPaused || !ensureCurrentInterval(true, "52") || currentInterval == null) {
            return;
        }
        ensureTabataIndex("12");
        if (currentInterval.type == 5) {
            logFinishState("9");
        } else {
            beginInterval(currentInterval, currentIntervalIndex, true, true, true);
            togglePauseResume(false, false);
        }
    }

    /**
     * Steps back or restarts. userScrollIndex is 0 from the previous button, or a negative second
     * or rep count from adjustRemaining that becomes the position in the previous interval.
     */
    private void goToPreviousInterval(int userScrollIndex) {
        if (!ensureCurrentInterval(true, "61") || currentInterval == null) {
            return;
        }
        if (currentInterval.type == 5) {
            logFinishState("2");
            return;
        }

        boolean isCurrentIntervalRepsMode = currentInterval.isRepsMode;
        boolean isCurrentIntervalBpmMode = currentInterval.hasBpm();
        ensureTabataIndex("1");
        if (currentIntervalIndex > 0) {
            // Steps back one index only when the target check passes; otherwise the current
            // interval restarts. Example: time 20 and secondsToStartState 3 step back once
            // intervalSecondsLeft reaches 17. Reps-only intervals always step back.
            boolean stepBack = (isCurrentIntervalBpmMode
                    ? remainingReps >= currentInterval.reps - secondsToStartState
                    : (isCurrentIntervalRepsMode || intervalSecondsLeft >= currentInterval.time - secondsToStartState));
            if (stepBack) {
                currentIntervalIndex--;
                AppPreferences.setTimerStateCurrentInterval(null, currentIntervalIndex);
                ensureCurrentInterval(false, "62");
            }
            // A timed target resumes with |userScrollIndex| seconds left and a BPM target with
            // that many reps; reps targets and rewinds start from 0. Example: -10 into a 30 s
            // interval resumes it at 10 s left.
            intervalSecondsLeft = (userScrollIndex == 0 || (isCurrentIntervalRepsMode && !isCurrentIntervalBpmMode)
                    || (currentInterval != null && currentInterval.isRepsMode)) ? 0 : Math.abs(userScrollIndex);
            remainingReps = (userScrollIndex == 0 || (isCurrentIntervalRepsMode && !isCurrentIntervalBpmMode)
                    || (currentInterval != null && !currentInterval.hasBpm())) ? 0 : Math.abs(userScrollIndex);
            // Out-of-range positions fall back to the start. For example, with time 20, a scroll
            // of 25 gives intervalSecondsLeft 0.
            if (intervalSecondsLeft < 0 || (currentInterval != null && intervalSecondsLeft >= currentInterval.time)) {
                intervalSecondsLeft = 0;
            }
            if (remainingReps < 0 || (currentInterval != null && remainingReps >= currentInterval.reps)) {
                remainingReps = 0;
            }
        } else {
            intervalSecondsLeft = 0;
            remainingReps = 0;
        }
        // Stops the old interval's sounds and speech, then stores the new position; persistState
        // also turns off the duration check.
        releaseFeedback();
        SharedPreferences.Editor editor = AppPreferences.editTimerState();
        AppPreferences.setTimerStateTime(editor, intervalSecondsLeft);
        AppPreferences.setTimerStateReps(editor, remainingReps);
        persistState(editor);
        if (editor != null) {
            editor.apply();
        }

        boolean pauseAfterInterval = pauseAfterEachInterval;
        // The delay applies unless prevNextDelayIgnoreReps is set and the old or new interval
        // counts reps without BPM.
        boolean delayStart = prevNextDelay && (!prevNextDelayIgnoreReps
                || ((!isCurrentIntervalRepsMode || isCurrentIntervalBpmMode)
                && (currentInterval == null || !currentInterval.isRepsMode || currentInterval.hasBpm())));
        // Restarts the interval immediately only while running and not pausing after each interval. A position
        // from 1 to 5 skips beginInterval.
        if (!isPaused && !pauseAfterInterval && !delayStart && (intervalSecondsLeft == 0 || intervalSecondsLeft > 5)) {
            beginInterval(currentInterval, currentIntervalIndex, soundPrevNext, vibratePrevNext, voicePrevNext);
        } else if (voiceProgressEnabled && (!delayStart || isPaused)) {
            if (currentInterval != null) {
                tabataNumber = currentInterval.tabata;
                cycleNumber = currentInterval.cycle;
            }
        }
        updateTimerState(pauseAfterInterval, delayStart);
        if (currentInterval != null && !currentInterval.hasBpm()) {
            startBeat(pauseAfterInterval, delayStart);
        }
        startInterval(false, pauseAfterInterval, delayStart);
        // Going back adds time, so a running timer may need a later wake-up.
        if (!isPaused) {
            rescheduleIfNeeded();
        }
    }

    /**
     * Moves to the next interval. afterSettingsChange is true when the interval ran out, from
     * IntervalCountdown.onFinish, resetRounds or advanceInterval: cues keep playing, no delay
     * applies and all start cues are allowed. false comes from a user skip or adjustRemaining:
     * cues stop and the prev/next options decide.
     */
    private void goToNextInterval(boolean afterSettingsChange) {
        if (!ensureCurrentInterval(true, "59") || currentInterval == null) {
            return;
        }
        if (currentInterval.type == 5) {
            logFinishState("1");
            return;
        }

        boolean isCurrentIntervalRepsMode = currentInterval.isRepsMode;
        boolean isCurrentIntervalBpmMode = currentInterval.hasBpm();
        // Stats go to the interval being left, before the index moves.
        saveIntervalStats();
        ensureTabataIndex("2");
        currentIntervalIndex++;
        AppPreferences.setTimerStateCurrentInterval(null, currentIntervalIndex);
        if (!ensureCurrentInterval(false, "60") || currentInterval == null) {
            return;
        }

        // lastIntervalIndex only grows, so going back and forward does not lower it.
        if (currentIntervalIndex > lastIntervalIndex) {
            lastIntervalIndex = currentIntervalIndex;
        }
        if (!afterSettingsChange) {
            releaseFeedback();
        }
        intervalSecondsLeft = 0;
        remainingReps = 0;
        SharedPreferences.Editor editor = AppPreferences.editTimerState();
        AppPreferences.setTimerStateTime(editor, intervalSecondsLeft);
        AppPreferences.setTimerStateReps(editor, remainingReps);
        if (editor != null) {
            editor.apply();
        }

        boolean pauseAfterInterval = pauseAfterEachInterval;
        boolean delayStart = !afterSettingsChange && prevNextDelay && !(prevNextDelayIgnoreReps
                && ((isCurrentIntervalRepsMode && !isCurrentIntervalBpmMode)
                || (currentInterval.isRepsMode && !currentInterval.hasBpm())));
        // Reaching the finish interval ends the workout; startInterval below then shows the finish
        // notification with no buttons.
        if (currentInterval.type == 5) {
            if (voiceProgressEnabled) {
                tabataNumber = currentInterval.tabata;
                cycleNumber = currentInterval.cycle;
            }
            finishWorkout();
        } else {
            if (afterSettingsChange) {
                beginInterval(currentInterval, currentIntervalIndex, true, true, true);
            } else if (!isPaused && !pauseAfterInterval && !delayStart) {
                beginInterval(currentInterval, currentIntervalIndex, soundPrevNext, vibratePrevNext, voicePrevNext);
            } else if (voiceProgressEnabled && (!delayStart || isPaused)) {
                tabataNumber = currentInterval.tabata;
                cycleNumber = currentInterval.cycle;
            }
            updateTimerState(pauseAfterInterval, delayStart);
            if (!currentInterval.hasBpm()) {
                startBeat(pauseAfterInterval, delayStart);
            }
        }
        startInterval(afterSettingsChange, pauseAfterInterval, delayStart);
        // Only leaving a reps interval changes the time estimate, so only then is the wake-up
        // checked.
        if (currentInterval.type != 5 && !isPaused && isCurrentIntervalRepsMode) {
            rescheduleIfNeeded();
        }
    }

    /**
     * Ends a completed workout: finish cues, volume restore after the finish sound, beat and music
     * stop, set counters, the finish notice 53 to listeners and the Fit session. The finally block
     * always runs the stop and ad logic and the duration log, even after an error.
     */
    private void finishWorkout() {
        try {
            announceFinish();
            SoundPlayer2.restoreVolumeLater(finishSoundFadeMillis);
            cancelTicks();
            releaseAudio();
            AppPreferences.setTimerStateNeedToUnpause(null, false);
            isSoundEnabled = false;

            if (ensureCurrentInterval(true, "43") && currentInterval != null) {
                SharedPreferences.Editor editor = AppPreferences.newEditor();
                // With sets, every set counts as finished and all but one are added as started.
                if (currentInterval.hasSets()) {
                    AppPreferences.setFinishedTabatasCount(editor, AppPreferences.getFinishedTabatasCount() + currentInterval.tabatasCount);
                    AppPreferences.setStartedTabatasCount(editor, AppPreferences.getStartedTabatasCount() + currentInterval.tabatasCount - 1);
                    AppPreferences.setStartedTabatasCountInternal(editor, AppPreferences.getStartedTabatasCountInternal() + currentInterval.tabatasCount - 1);
                } else {
                    AppPreferences.setFinishedTabatasCount(editor, AppPreferences.getFinishedTabatasCount() + 1);
                }
                if (editor != null) {
                    editor.apply();
                }
            }
            notifyAction(53);
            Analytics.logItemView("c_finish");
            stopFitSession("1");
        } catch (Throwable e) {
            Analytics.logException("229", e);
        } finally {
            finishAndShowAd(true);
            logWorkoutDuration();
        }
    }

    /**
     * Logs a completed workout whose wall-clock length differs from the planned total by more than
     * 5 seconds or 1 percent, whichever is larger. Example: a 1800 s total allows 18 s, so lasting
     * 1830 s is logged as longer by 30.
     */
    private void logWorkoutDuration() {
        if (repsLeft > 0 && AppPreferences.getTimerStateStartedTimestamp() > 0) {
            int workoutDurationSeconds = Math.round((System.currentTimeMillis() - AppPreferences.getTimerStateStartedTimestamp()) / 1000f);
            int workoutDiff = workoutDurationSeconds - repsLeft;

            if (Math.abs(workoutDiff) > Math.max(5, repsLeft * 0.01)) {
                String eventName;
                String eventDetails;
                if (workoutDiff > 0) {
                    AppPreferences.setWorkoutLastedLonger(true);
                    eventName = "e_workout_lasted_longer";
                    eventDetails = ResourceUtils.getString(R.string.event_workout_lasted_longer, workoutDiff, workoutDurationSeconds, repsLeft, AppPreferences.isTimerStateServiceRestarted());
                } else {
                    eventName = "e_workout_lasted_shorter";
                    eventDetails = ResourceUtils.getString(R.string.event_workout_lasted_shorter, workoutDiff, workoutDurationSeconds, repsLeft, AppPreferences.isTimerStateServiceRestarted());
                }

                Analytics.logEventWithName(eventName, eventDetails);
            }
        }
    }

    /**
     * Cancels the workout: stops all tasks and audio and credits the sets before the current one.
     * The finally block removes the foreground and wear notifications, runs the stop and ad logic
     * as a cancel and clears the workout, even after an error.
     */
    private void cancelWorkout() {
        try {
            cancelAllTasks();
            SoundPlayer2.restoreVolumeIfNeeded();
            releaseAudio();
            AppPreferences.setTimerStateNeedToUnpause(null, false);
            isSoundEnabled = false;

            if (ensureCurrentInterval(true, "31") && currentInterval != null) {
                if (currentInterval.type == 5) {
                    logFinishState("7");
                }
                // Example: cancelling in set 3 adds 2 finished and 2 started sets.
                if (currentInterval.hasSets()) {
                    SharedPreferences.Editor editor = AppPreferences.newEditor();
                    AppPreferences.setFinishedTabatasCount(editor, AppPreferences.getFinishedTabatasCount() + currentInterval.tabata - 1);
                    AppPreferences.setStartedTabatasCount(editor, AppPreferences.getStartedTabatasCount() + currentInterval.tabata - 1);
                    AppPreferences.setStartedTabatasCountInternal(editor, AppPreferences.getStartedTabatasCountInternal() + currentInterval.tabata - 1);
                    if (editor != null) {
                        editor.apply();
                    }
                }
            }

            stopFitSession("2");
            Analytics.logItemView("c_cancel_workout");
        } catch (Throwable e) {
            Analytics.logException("230", e);
        } finally {
            try {
                stopForeground(true);

                if (isWearEnabled2 && ensureNotificationManager("3") && notificationManager != null) {
                    notificationManager.cancel(778);
                }
            } catch (Throwable e) {
                Analytics.logException("231", e);
            }

            finishAndShowAd(false);
            WorkoutManager.clearWorkout();
        }
    }

    /**
     * Ends the Fit session once: the id is cleared before the stop, and a missing id is logged
     * with the caller's tag.
     */
    private void stopFitSession(String methodIdentifier) {
        if (isGoogleFitEnabled) {
            String fitSessionId = AppPreferences.getGoogleFitSessionIdentifier();
            if (!AppUtils.isEmpty(fitSessionId)) {
                AppPreferences.setGoogleFitSessionIdentifier(null, null);
                FitSessionManager.stopSession(fitSessionId);
            } else {
                String errorMessage = "Google Fit session identifier is empty 9, in method " + methodIdentifier;
                Logger.debug(errorMessage);
                Analytics.logException("462", new Exception(errorMessage));
            }
        }
    }

    /**
     * Decides how the service stops after a finish or cancel and whether an interstitial comes
     * first. isOnUpdateResumed is true while a progress listener is registered. Any error falls
     * back to a plain stop.
     */
    private void finishAndShowAd(boolean finishedByUser) {
        try {
            WorkoutManager.setProcessing(false);
            this.finishedByUser = finishedByUser;
            boolean isOnUpdateResumed = TimerListenerRegistry.hasProgressListeners();
            boolean isRateUsShown = AppRater.shouldShowRate();

            // A finished workout with no listener and isWakeLockNeeded reopens the timer screen
            // through the solo content intent.
            if (finishedByUser && !isOnUpdateResumed && isWakeLockNeeded) {
                sendStopIntent();
            }

            // No ad is due, or the user is present with no listener, no wake-lock need and a
            // loaded ad: the service just stops, after lastTickTime when finished. The flag sends
            // the stop notice 54 for a finish with no rate prompt and a listener or wake-lock
            // need.
            if (!AdManager.shouldShowInterstitial()
                    || (AppUtils.isUserPresent() && !isOnUpdateResumed && !isWakeLockNeeded
                    && AdManager.isInterstitialLoaded())) {
                scheduleStopService(finishedByUser ? lastTickTime : 0,
                        finishedByUser && !isRateUsShown && (isOnUpdateResumed || isWakeLockNeeded));
                if (finishedByUser) {
                    TabataStorage.cleanupImageCacheIfDue();
                }
                return;
            }

            ensureTabataIndex("3");
            // An ad is wanted after a finish or once past the third interval, except when a
            // finished workout has a listener and a rate prompt is due.
            boolean needToShowInterstitial =
                    (finishedByUser || currentIntervalIndex > 2 || lastIntervalIndex > 2)
                    && !(finishedByUser && isOnUpdateResumed && isRateUsShown);
            boolean isRequiredInterval = AdManager.shouldShowInterstitial();

            if (!PurchaseManager.hasPremium()) {
                Analytics.logViewItem("c_interstitial_ad_need_to_show", ResourceUtils.getString(
                        R.string.event_need_to_show_ad, needToShowInterstitial, isRequiredInterval));
            }

            if (needToShowInterstitial) {
                boolean isInterstitialLoaded = AdManager.isInterstitialLoaded();

                Analytics.logViewItem("c_interstitial_ad_need_to_load_after_finish",
                        ResourceUtils.getString(R.string.event_need_to_load_interstitial_ad_after_finish,
                                !isInterstitialLoaded, isRequiredInterval));

                // A loaded ad is shown after the delay by scheduleStop. Without one but when
                // required, a finish either reloads and stops, or loads after the animation delay
                // through finishAfterAd; a cancel tries to load at once.
                if (isInterstitialLoaded) {
                    scheduleStop(finishedByUser ? lastTickTime : 0, true);
                } else if (isRequiredInterval) {
                    if (finishedByUser) {
                        if (AppUtils.isUserPresent() && !isOnUpdateResumed && !isWakeLockNeeded) {
                            AdManager.reloadInterstitialIfNeeded();
                            scheduleStopService(lastTickTime, false);
                        } else {
                            finishTask = this::finishAfterAd;
                            AppUtils.postDelayed(finishTask,
                                    ResourceUtils.getInteger(R.integer.argb_timer_animation_duration));
                        }
                    } else {
                        finishWithoutAd(false);
                    }
                } else {
                    scheduleStopService(finishedByUser ? lastTickTime : 0, finishedByUser);
                }
            } else {
                scheduleStopService(finishedByUser ? lastTickTime : 0, false);
            }

            if (finishedByUser) {
                TabataStorage.cleanupImageCacheIfDue();
            }
        } catch (Throwable e) {
            Analytics.logException("233", e);
            scheduleStopService(finishedByUser ? lastTickTime : 0, finishedByUser);
        }
    }

    private void finishAfterAd() {
        finishWithoutAd(true);
    }

    /**
     * Registers for the load callbacks and starts a load; when no load starts, the service stops
     * without an ad.
     */
    private void finishWithoutAd(boolean finishedByUser) {
        try {
            AdManager.setCallback(this);
            if (!AdManager.loadInterstitial(finishedByUser)) {
                scheduleStopService(finishedByUser ? lastTickTime : 0, finishedByUser);
            }
        } catch (Throwable e) {
            Analytics.logException("232", e);
            scheduleStopService(finishedByUser ? lastTickTime : 0, finishedByUser);
        }
    }

    /**
     * Opens TimerActivity in solo mode with the same back stack as the content intent.
     */
    private void sendStopIntent() {
        try {
            createContentIntent(true).send();
        } catch (Throwable e) {
            Analytics.logException("234", e);
        }
    }

    /**
     * Called when a load started at loadStartedTime; the part of lastTickTime already spent is
     * subtracted. Example: 3000 ms with 1200 spent leaves 1800 ms before stopPlayback shows the ad
     * and stops.
     */
    @Override
    public void onLoadStarted(long loadStartedTime) {
        long ellapsedMillis = System.currentTimeMillis() - loadStartedTime;
        try {
            scheduleStop(ellapsedMillis >= lastTickTime ? 0 : lastTickTime - ellapsedMillis, false);
            AdManager.setCallback(null);
        } catch (Throwable e) {
            Analytics.logException("235", e);
            scheduleStopService(ellapsedMillis >= lastTickTime ? 0 : lastTickTime - ellapsedMillis, finishedByUser);
        }
    }

    /**
     * When loading finished without the start callback, the service stops after the same remaining
     * delay without calling showInterstitial.
     */
    @Override
    public void onLoadFinished(long loadStartedTime) {
        long ellapsedMillis = System.currentTimeMillis() - loadStartedTime;
        try {
            scheduleStopService(ellapsedMillis >= lastTickTime ? 0 : lastTickTime - ellapsedMillis, finishedByUser);
            AdManager.setCallback(null);
        } catch (Throwable e) {
            Analytics.logException("236", e);
            scheduleStopService(ellapsedMillis >= lastTickTime ? 0 : lastTickTime - ellapsedMillis, finishedByUser);
        }
    }

    /**
     * A zero delay without finish shows the ad and stops at once; otherwise stopPlayback is
     * posted, even with a zero delay when finish is set.
     */
    private void scheduleStop(long delayMillis, boolean finish) {
        if (delayMillis == 0 && !finish) {
            stopPlayback();
        } else {
            stopRunnable = () -> stopPlayback();
            try {
                AppUtils.postDelayed(stopRunnable, delayMillis);
            } catch (Throwable ex) {
                Analytics.logException("237", ex);
                scheduleStopService(0, finishedByUser);
            }
        }
    }

    /**
     * Sends the stop notice for a completed workout, calls AdManager.showInterstitial and stops.
     */
    private void stopPlayback() {
        if (finishedByUser) {
            notifyAction(54);
        }
        AdManager.showInterstitial();
        scheduleStopService(0, false);
    }

    /**
     * Stops now for a zero delay, else posts the stop; flag adds the stop notice 54 to listeners.
     * A failing post falls back to stopping now.
     */
    private void scheduleStopService(long delayMillis, boolean flag) {
        if (delayMillis == 0) {
            stopSelfSafely(flag);
        } else {
            stopServiceRunnable = () -> finishServiceDelayed(flag);
            try {
                AppUtils.postDelayed(stopServiceRunnable, delayMillis);
            } catch (Throwable ex) {
                Analytics.logException("238", ex);
                stopSelfSafely(flag);
            }
        }
    }

    private void finishServiceDelayed(boolean flag) {
        stopSelfSafely(flag);
    }

    /**
     * Clears the processing mark first, so the button handlers reject presses from then on, then
     * stops the service.
     */
    private void stopSelfSafely(boolean flag) {
        try {
            if (flag) {
                notifyAction(54);
            }
            WorkoutManager.setProcessing(false);
            stopSelf();
        } catch (Throwable ex) {
            Analytics.logException("239", ex);
        }
    }

    /**
     * Returns whether currentInterval is available. With existingOk a cached interval is returned
     * as is; otherwise, or when it is missing, it is read from the list at currentIntervalIndex.
     * Each reload drops randomSoundTimes so new random moments are drawn, and a missing entry
     * stops the service.
     */
    private boolean ensureCurrentInterval(boolean existingOk, String context) {
        boolean ok = false;
        if (existingOk) {
            if (currentInterval != null) {
                return true;
            }
            logNullInterval(false, context + ".1");
        }

        ok = ensureIntervalList(true, context + ".21") && intervals != null;
        if (ok) {
            Interval interval = null;
            try {
                ensureTabataIndex(context + ".4");
                interval = intervals.get(currentIntervalIndex);
            } catch (Throwable ex) {
                Analytics.logException("240." + context, ex);
            }
            currentInterval = interval;
            randomSoundTimes = null;

            if (currentInterval == null) {
                logNullInterval(true, context);
                logStopService("4");
                scheduleStopService(0, false);
            }

            if (currentInterval != null) {
                ok = true;
            } else {
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Returns whether a non-empty list is loaded. With existingOk a cached non-empty list is kept;
     * otherwise the list comes from TabataIntervals.copyIntervals over WorkoutManager's list, or
     * from the saved JSON when that list is empty. No list stops the service.
     */
    private boolean ensureIntervalList(boolean existingOk, String context) {
        if (existingOk) {
            if (intervals != null && !intervals.isEmpty()) {
                return true;
            }
            logEmptyIntervals(false, context + ".1");
        }

        ArrayList<Interval> processingIntervals = WorkoutManager.getIntervals();
        if (processingIntervals != null && !processingIntervals.isEmpty()) {
            intervals = TabataIntervals.copyIntervals(processingIntervals, true);
        } else {
            // Falls back to the intervals saved with the timer state.
            String json = AppPreferences.getTimerStateIntervals();
            if (AppUtils.isEmpty(json)) {
                logEmptyIntervals(existingOk, context + ".2");
                logStopService("2");
                scheduleStopService(0, false);
                return false;
            }
            intervals = TabataStorage.intervalsFromJson(json);
        }

        if (intervals == null || intervals.isEmpty()) {
            logEmptyIntervals(existingOk, context + ".3");
            logStopService("3");
            scheduleStopService(0, false);
            return false;
        }
        return intervals != null && !intervals.isEmpty();
    }

    /**
     * Repairs an unknown index from the timer state and reloads the interval; callers run it
     * before indexing intervals.
     */
    private void ensureTabataIndex(String context) {
        if (currentIntervalIndex == -1) {
            logInvalidIntervalIndex(context + ".1");
            currentIntervalIndex = AppPreferences.getTimerStateCurrentInterval();
            ensureCurrentInterval(false, "45");
        }
    }

    /**
     * Returns whether the main builder exists, and rebuilds when either builder is missing. With
     * existingOk false, settings, alarm, notifications and cue timings are set up again; with
     * true, the countdown and beat stop and checkState restarts the timer. A cancelled timer state
     * cancels the workout instead.
     */
    private boolean startPlayback(boolean existingOk, String context) {
        if (notificationBuilder == null || isWearEnabled2 && secondaryNotificationBuilder == null) {
            logNullBuilder(context + ".1" + (notificationBuilder == null ? "" : ".1"));

            if (AppPreferences.isTimerStateCancelled()) {
                logTimerCancelled("3");
                cancelWorkout();
                return false;
            }

            try {
                if (!existingOk) {
                    if (!ensureIntervalList(false, "15") || intervals == null) {
                        return false;
                    }
                    loadTabataState();
                    scheduleWakeUp();
                    loadResourceValues();
                    createNotifications();
                    startForegroundNotification();
                    loadPreferences();
                    initVibrators();
                } else {
                    resetIntervalTimer();
                    cancelTicks();
                    checkState("4");
                }
            } catch (Throwable ex) {
                Analytics.logException("515." + context, ex);
            }
        }

        return notificationBuilder != null;
    }

    private boolean ensureNotificationManager(String context) {
        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(AppUtils.getContext());
        }

        if (notificationManager == null) {
            logNullNotificationManager(context + ".1");
        }

        return notificationManager != null;
    }

    /**
     * Returns the background color for interval types 0 to 5 through ColorHelper.getBgColor; an
     * unknown type is logged and gives 0.
     */
    private int getSoundVolume(int index) {
        int volume;
        switch (index) {
            case 0:
                volume = ColorHelper.getBgColor(prepareColor);
                break;
            case 1:
                volume = ColorHelper.getBgColor(workColor);
                break;
            case 2:
                volume = ColorHelper.getBgColor(restColor);
                break;
            case 3:
                volume = ColorHelper.getBgColor(restBetweenTabatasColor);
                break;
            case 4:
                volume = ColorHelper.getBgColor(coolDownColor);
                break;
            case 5:
                volume = ColorHelper.getBgColor(finishColor);
                break;
            default:
                logUndefinedState(index, "1");
                volume = 0;
                break;
        }
        return volume;
    }

    /**
     * Toggles pause. shouldReleaseFeedback stops current sounds and speech on pause, and
     * shouldApplyPauseState plays the pause or resume cues. User commands pass true for both,
     * states 15 and 16 pass true and false, and startDelay passes false for both.
     */
    private void togglePauseResume(boolean shouldReleaseFeedback, boolean shouldApplyPauseState) {
        if (AppPreferences.isTimerStateCancelled()) {
            logTimerCancelled("4");
            cancelWorkout();
            return;
        }

        if (ensureCurrentInterval(true, "50") && currentInterval != null) {
            if (currentInterval.type == 5) {
                logFinishState("3");
                return;
            }

            // Presses are ignored when no state listener is registered or the workout is not
            // processing, as after a stop.
            if (!TimerListenerRegistry.hasStateListeners() || !WorkoutManager.isProcessing()) {
                logButtonWhileStopped("2");
                return;
            }

            // The flipped state is stored at once, so a restart resumes it.
            isPaused ^= true;
            AppPreferences.setTimerStatePaused(null, isPaused);

            NotificationCompat.Action action = null;
            try {
                if (startPlayback(true, "8") && notificationBuilder != null) {
                    action = notificationBuilder.mActions.get(1);
                }
            } catch (Throwable ex) {
                Analytics.logExceptionWithResId("241", ex, com.lordaria.tabatatimer.R.string.message_unknown_error);
            }

            NotificationCompat.Action action2 = null;
            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                try {
                    action2 = secondaryNotificationBuilder.mActions.get(1);
                } catch (Throwable ex) {
                    Analytics.logExceptionWithResId("793", ex, com.lordaria.tabatatimer.R.string.message_unknown_error);
                }
            }

            persistState(null);

            if (isPaused) {
                if (action != null) {
                    action.icon = com.lordaria.tabatatimer.R.drawable.ic_notification_action_play;
                    action.title = ResourceUtils.getString(com.lordaria.tabatatimer.R.string.notification_action_play);
                } else {
                    logNullAction("2");
                }

                if (isWearEnabled2) {
                    if (action2 != null) {
                        action2.icon = com.lordaria.tabatatimer.R.drawable.ic_notification_action_play;
                        action2.title = ResourceUtils.getString(com.lordaria.tabatatimer.R.string.notification_action_play);
                    } else {
                        logNullAction("5");
                    }
                }

                // Pausing stops the beat, music and countdown. On resume the countdown restarts
                // from intervalSecondsLeft, the whole second of the last tick.
                cancelTicks();
                if (musicEnabled) {
                    SoundPlayer2.pauseMusic();
                }
                resetIntervalTimer();
                if (shouldReleaseFeedback) {
                    releaseFeedback();
                }
                if (shouldApplyPauseState) {
                    applyPauseState(isPaused);
                }
                notifyAction(52);

                if (currentInterval.isRepsMode && !currentInterval.hasBpm()) {
                    updateProgressToEnd();
                }
                // While paused, the notification is refreshed, the ad reloaded, the wake-up set
                // from the full total and the image cache cleaned.
                scheduleUpdate(true, false);
                AdManager.reloadInterstitialIfNeeded();
                scheduleWakeUp();
                TabataStorage.cleanupImageCacheIfDue();
            } else {
                if (action != null) {
                    action.icon = com.lordaria.tabatatimer.R.drawable.ic_notification_action_pause;
                    action.title = ResourceUtils.getString(com.lordaria.tabatatimer.R.string.notification_action_pause);
                } else {
                    logNullAction("3");
                }

                if (isWearEnabled2) {
                    if (action2 != null) {
                        action2.icon = com.lordaria.tabatatimer.R.drawable.ic_notification_action_pause;
                        action2.title = ResourceUtils.getString(com.lordaria.tabatatimer.R.string.notification_action_pause);
                    } else {
                        logNullAction("6");
                    }
                }

                if (shouldApplyPauseState) {
                    applyPauseState(isPaused);
                }

                // Music resumes from its position, or starts again through updateTimerState when
                // it has no position or resuming fails.
                if (musicEnabled && hasIntervalSound()) {
                    if (SoundPlayer2.getMusicPosition() > 0) {
                        if (!SoundPlayer2.resumeMusic()) {
                            updateTimerState(false, false);
                        }
                    } else {
                        updateTimerState(false, false);
                    }
                }

                if (!currentInterval.hasBpm()) {
                    startBeat(false, false);
                }

                AppPreferences.setTimerStateNeedToUnpause(null, false);
                autoPaused = false;
                notifyAction(52);
                // startInterval restarts the countdown from the stored seconds, and the wake-up is
                // moved if the workout now runs past it.
                startInterval(false, false, false);
                rescheduleIfNeeded();
            }
        }
    }

    /**
     * Shows the interval's place in the list as progress, for reps intervals that have no time to
     * show.
     */
    private void updateProgressToEnd() {
        if (startPlayback(false, "9") && notificationBuilder != null && ensureIntervalList(true, "17") && intervals != null) {
            ensureTabataIndex("10");
            notificationBuilder.setProgress(intervals.size() - 1, currentIntervalIndex, false);
            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                secondaryNotificationBuilder.setProgress(intervals.size() - 1, currentIntervalIndex, false);
            }
        }
    }

    /**
     * Handles the previous button: after the cancel, finish and running checks, the countdown and
     * beat stop and goToPreviousInterval restarts or steps back.
     */
    private void rewindInterval() {
        if (AppPreferences.isTimerStateCancelled()) {
            logTimerCancelled("5");
            cancelWorkout();
            return;
        }

        if (ensureCurrentInterval(true, "51") && currentInterval != null) {
            if (currentInterval.type == 5) {
                logFinishState("4");
                return;
            }

            if (!TimerListenerRegistry.hasStateListeners() || !WorkoutManager.isProcessing()) {
                logButtonWhileStopped("1");
                return;
            }

            startPlayback(true, "10");
            resetIntervalTimer();
            cancelTicks();
            goToPreviousInterval(0);
        }
    }

    /**
     * Handles the next button; persistState turns off the duration check before the skip.
     */
    private void skipForward() {
        if (AppPreferences.isTimerStateCancelled()) {
            logTimerCancelled("6");
            cancelWorkout();
            return;
        }

        if (ensureCurrentInterval(true, "49") && currentInterval != null) {
            startPlayback(true, "11");

            if (currentInterval.type == 5) {
                logFinishState("5");
                return;
            }

            if (!TimerListenerRegistry.hasStateListeners() || !WorkoutManager.isProcessing()) {
                logButtonWhileStopped("3");
                return;
            }

            resetIntervalTimer();
            cancelTicks();
            persistState(null);
            goToNextInterval(false);
        }
    }

    /**
     * Jumps to the index stored in the timer state (state 13). Moving forward credits the left
     * interval's stats. The new interval starts like after a skip, and the wake-up is checked
     * unless the jump went forward from an interval that is not in reps mode.
     */
    private void resetCycle() {
        if (AppPreferences.isTimerStateCancelled()) {
            logTimerCancelled("7");
            cancelWorkout();
            return;
        }

        if (!ensureCurrentInterval(true, "72") || currentInterval == null) {
            return;
        }

        if (currentInterval.type == 5) {
            logFinishState("6");
            return;
        }

        ensureTabataIndex("13");
        int savedIndex = AppPreferences.getTimerStateCurrentInterval();
        boolean wasRepsMode = currentInterval.isRepsMode;
        boolean hadBpm = currentInterval.hasBpm();

        boolean movedForward = savedIndex > currentIntervalIndex;
        if (movedForward) {
            saveIntervalStats();
        }
        currentIntervalIndex = savedIndex;

        if (!ensureCurrentInterval(false, "48") || currentInterval == null) {
            return;
        }

        if (currentIntervalIndex > lastIntervalIndex) {
            lastIntervalIndex = currentIntervalIndex;
        }

        releaseFeedback();
        startPlayback(true, "14");
        resetIntervalTimer();
        cancelTicks();

        intervalSecondsLeft = 0;
        remainingReps = 0;
        SharedPreferences.Editor editor = AppPreferences.editTimerState();
        AppPreferences.setTimerStateTime(editor, intervalSecondsLeft);
        AppPreferences.setTimerStateReps(editor, remainingReps);
        persistState(editor);
        if (editor != null) {
            editor.apply();
        }

        boolean pauseAfterInterval = pauseAfterEachInterval;
        boolean delayStart = prevNextDelay;
        // When prevNextDelayIgnoreReps is set and either the old or the new interval is reps without BPM,
        // the start is not delayed.
        if (prevNextDelayIgnoreReps) {
            // Either the old or the new interval being reps without BPM is enough to drop the
            // delay.
            if (wasRepsMode && !hadBpm || currentInterval.isRepsMode && !currentInterval.hasBpm()) {
                delayStart = false;
            }
        }

        if (currentInterval.type == 5) {
            if (voiceProgressEnabled) {
                tabataNumber = currentInterval.tabata;
                cycleNumber = currentInterval.cycle;
            }
            finishWorkout();
        } else {
            if (isPaused || pauseAfterInterval || delayStart) {
                // When the start cues are skipped, tabata and cycle numbers are still synced
                // unless only the start is delayed while running.
                if (voiceProgressEnabled && (delayStart == false || isPaused)) {
                    tabataNumber = currentInterval.tabata;
                    cycleNumber = currentInterval.cycle;
                }
            } else {
                beginInterval(currentInterval, currentIntervalIndex, soundPrevNext, vibratePrevNext, voicePrevNext);
            }

            updateTimerState(pauseAfterInterval, delayStart);
            if (!currentInterval.hasBpm()) {
                startBeat(pauseAfterInterval, delayStart);
            }
        }

        startInterval(false, pauseAfterInterval, delayStart);
        if (currentInterval.type != 5 && !isPaused && (!movedForward || wasRepsMode)) {
            rescheduleIfNeeded();
        }
    }

    private void notifyAction(int action) {
        TimerListenerRegistry.notifyProgress(action);
    }

    /**
     * Handles numbered commands from TimerListenerRegistry: 10 to 14 pause, previous, next, jump
     * and cancel; 15 and 16 auto-pause and resume; 17 stops; 18 to 24 and 34 reload one setting;
     * 25 and 26 extend by 3 or 10; 27 jumps like 13; 28 to 33 call adjustRemaining with -5, -10,
     * -30, 5, 10 and 30. Unknown codes are logged.
     */
    @Override
    public void onState(int state) {
        switch (state) {
            case 10:
                togglePauseResume(true, true);
                break;
            case 11:
                rewindInterval();
                break;
            case 12:
                skipForward();
                break;
            case 13:
                resetCycle();
                break;
            case 14:
                cancelWorkout();
                break;
            case 15: {
                // Pauses only a running, unfinished timer and marks the pause, so state 16 resumes
                // only a pause made here.
                if (serviceStarted && !isPaused) {
                    if (ensureCurrentInterval(true, "32") && currentInterval != null) {
                        if (currentInterval.type != 5) {
                            togglePauseResume(true, false);
                            autoPaused = true;
                        }
                    }
                }
                break;
            }
            case 16: {
                if (serviceStarted && autoPaused) {
                    autoPaused = false;
                    if (ensureCurrentInterval(true, "33") && currentInterval != null) {
                        // Resumes only when the timer is still paused; autoPaused is cleared
                        // either way.
                        if (currentInterval.type != 5 && isPaused) {
                            togglePauseResume(true, false);
                        }
                    }
                }
                break;
            }
            case 17: {
                // Stopping mid-workout ends the Fit session; on the finish interval finishWorkout
                // has already ended it.
                if (currentInterval != null && currentInterval.type != 5) {
                    stopFitSession("4");
                }
                scheduleStopService(0, false);
                break;
            }
            case 18: {
                if (ensureCurrentInterval(true, "34") && currentInterval != null) {
                    if (currentInterval.type == 5) {
                        logFinishState("12");
                        return;
                    }
                    // Re-reads the sound switch; turning it off stops sounds that are playing.
                    hasAnySound = AppPreferences.getSound(tabata);
                    if (!hasAnySound) {
                        SoundPlayer2.stopAllSounds();
                    }
                }
                break;
            }
            case 19: {
                if (ensureCurrentInterval(true, "35") && currentInterval != null) {
                    if (currentInterval.type == 5) {
                        logFinishState("13");
                        return;
                    }
                    // Turning voice off stops running speech, unless muted.
                    voiceEnabled = AppPreferences.isVoice(tabata);
                    if (!voiceEnabled && ttsEnabled && !isMuted) {
                        TextToSpeechManager.getInstance().stopAll();
                    }
                }
                break;
            }
            case 20: {
                if (ensureCurrentInterval(true, "36") && currentInterval != null) {
                    if (currentInterval.type == 5) {
                        logFinishState("14");
                        return;
                    }
                    // Mute lowers or restores the music and, when muting, stops sounds and speech.
                    isMuted = AppPreferences.isMuted();
                    if (musicEnabled) {
                        if (isMuted) {
                            SoundPlayer2.muteMusicAsync();
                        } else {
                            SoundPlayer2.restoreMusicVolumeAsync();
                        }
                    }
                    if (isMuted) {
                        if (hasAnySound) {
                            SoundPlayer2.stopAllSounds();
                        }
                        if (voiceEnabled && ttsEnabled) {
                            TextToSpeechManager.getInstance().stopAll();
                        }
                    }
                }
                break;
            }
            case 21: {
                if (ensureCurrentInterval(true, "37") && currentInterval != null) {
                    if (currentInterval.type == 5) {
                        logFinishState("15");
                        return;
                    }
                    // The vibration switch turns on only with a vibrator present.
                    vibrationEnabled = AppPreferences.getVibration(tabata);
                    if (vibrationEnabled) {
                        vibrationEnabled = hasVibrator;
                    }
                }
                break;
            }
            case 22: {
                if (ensureCurrentInterval(true, "38") && currentInterval != null) {
                    if (currentInterval.type == 5) {
                        logFinishState("16");
                        return;
                    }
                    // Turning music on starts the interval's music; turning it off stops it.
                    musicEnabled = AppPreferences.getMusic(tabata);
                    if (musicEnabled) {
                        updateTimerState(false, false);
                    } else {
                        releaseAudio();
                    }
                }
                break;
            }
            case 23: {
                if (ensureCurrentInterval(true, "39") && currentInterval != null) {
                    if (currentInterval.type == 5) {
                        logFinishState("17");
                        return;
                    }
                    // Re-reads the elapsed-time option and redraws the notification from the
                    // stored seconds.
                    showElapsedTime = AppPreferences.isShowElapsedTimeFor(tabata);
                    startTimedInterval(currentInterval);
                }
                break;
            }
            case 24: {
                if (ensureCurrentInterval(true, "40") && currentInterval != null) {
                    if (currentInterval.type == 5) {
                        logFinishState("18");
                        return;
                    }
                    // Re-reads the elapsed-total option and redraws the same way.
                    showElapsedTotalTime = AppPreferences.isElapsedTotalTime(tabata);
                    startTimedInterval(currentInterval);
                }
                break;
            }
            case 25:
                seekBy(3);
                break;
            case 26:
                seekBy(10);
                break;
            case 27: {
                if (AppPreferences.isTimerStateCancelled()) {
                    logTimerCancelled("8");
                    cancelWorkout();
                    return;
                }

                if (!ensureCurrentInterval(true, "41") || currentInterval == null) {
                    return;
                }
                if (currentInterval.type == 5) {
                    logFinishState("20");
                    return;
                }

                // Like state 13, but without stats, with the tabata and cycle sync whenever the
                // start is held, and with a fresh wake-up instead of rescheduleIfNeeded.
                boolean wasRepsMode = currentInterval.isRepsMode;
                boolean hadBpm = currentInterval.hasBpm();
                currentIntervalIndex = AppPreferences.getTimerStateCurrentInterval();
                if (!ensureCurrentInterval(false, "42") || currentInterval == null) {
                    return;
                }

                releaseFeedback();
                startPlayback(true, "15");
                resetIntervalTimer();
                cancelTicks();

                intervalSecondsLeft = 0;
                remainingReps = 0;
                SharedPreferences.Editor editor = AppPreferences.editTimerState();
                AppPreferences.setTimerStateTime(editor, intervalSecondsLeft);
                AppPreferences.setTimerStateReps(editor, remainingReps);
                persistState(editor);
                if (editor != null) {
                    editor.apply();
                }

                boolean pauseAfterInterval = pauseAfterEachInterval;
                boolean delayStart = prevNextDelay;
                if (prevNextDelayIgnoreReps) {
                    if (wasRepsMode && !hadBpm || currentInterval.isRepsMode && !currentInterval.hasBpm()) {
                        delayStart = false;
                    }
                }

                if (isPaused || pauseAfterInterval || delayStart) {
                    if (voiceProgressEnabled) {
                        tabataNumber = currentInterval.tabata;
                        cycleNumber = currentInterval.cycle;
                    }
                } else {
                    beginInterval(currentInterval, currentIntervalIndex, soundPrevNext, vibratePrevNext, voicePrevNext);
                }

                updateTimerState(pauseAfterInterval, delayStart);
                if (!currentInterval.hasBpm()) {
                    startBeat(pauseAfterInterval, delayStart);
                }
                startInterval(false, pauseAfterInterval, delayStart);
                if (!isPaused) {
                    scheduleWakeUp();
                }
                break;
            }
            case 28:
                adjustRemaining(-5);
                break;
            case 29:
                adjustRemaining(-10);
                break;
            case 30:
                adjustRemaining(-30);
                break;
            case 31:
                adjustRemaining(5);
                break;
            case 32:
                adjustRemaining(10);
                break;
            case 33:
                adjustRemaining(30);
                break;
            case 34: {
                if (ensureCurrentInterval(true, "73") && currentInterval != null) {
                    if (currentInterval.type == 5) {
                        logFinishState("24");
                        return;
                    }
                    showRepsElapsed = AppPreferences.isShowRepsElapsedFor(tabata);
                    startRepsInterval(currentInterval);
                }
                break;
            }
            default:
                logUndefinedCommand(state, "1");
                break;
        }
    }

    /**
     * Timed intervals only. intervalSecondsLeft holds the seconds left, and 0 means the full interval.
     * For example, time 20 with stored 0 shows 20.
     */
    private void startTimedInterval(Interval interval) {
        if (!interval.isRepsMode) {
            if (AppPreferences.isTimerStateCancelled()) {
                logTimerCancelled("9");
                cancelWorkout();
                return;
            }

            startPlayback(false, "16");

            int remaining = intervalSecondsLeft == 0 ? interval.time : intervalSecondsLeft;
            if (remaining > 0) {
                updateRemainingValue(remaining, 0);
                updateNotification(remaining, 0);
                scheduleUpdate(true, false);
            } else {
                logImpossibleState("15");
            }

            // Listeners get 51, the same code sent after every tick.
            notifyAction(51);
        }
    }

    /**
     * Redraws a BPM interval's notification with its reps left, 0 meaning all, without restarting
     * the beat.
     */
    private void startRepsInterval(Interval interval) {
        if (interval.hasBpm()) {
            if (AppPreferences.isTimerStateCancelled()) {
                logTimerCancelled("17");
                cancelWorkout();
                return;
            }

            startPlayback(false, "17");

            int remaining = remainingReps == 0 ? interval.reps : remainingReps;
            if (remaining > 0) {
                updateNotification(0, remaining);
                scheduleUpdate(true, false);
            } else {
                logImpossibleState("50");
            }

            notifyAction(51);
        }
    }

    /**
     * Moves the position in the current interval by seconds, or by reps for BPM intervals:
     * positive values cut the remaining amount, negative ones add to it. Example: a 20 s interval
     * with 12 left becomes 7 after +5 and 17 after -5.
     */
    private void adjustRemaining(int seconds) {
        if (AppPreferences.isTimerStateCancelled()) {
            logTimerCancelled("10");
            cancelWorkout();
            return;
        }

        if (ensureCurrentInterval(true, "54") && currentInterval != null) {
            if (currentInterval.type == 5) {
                logFinishState("21");
                return;
            }

            if (currentInterval.isRepsMode && !currentInterval.hasBpm()) {
                logImpossibleState("37");
                return;
            }

            if (currentInterval.hasBpm()) {
                cancelTicks();

                // Going back from the very start jumps into the previous interval instead.
                if (seconds < 0 && remainingReps == currentInterval.reps) {
                    goToPreviousInterval(seconds);
                    return;
                }

                // Going past the end moves to the next interval.
                if (remainingReps - seconds <= 0) {
                    persistState(null);
                    goToNextInterval(false);
                    return;
                }

                releaseFeedback();
                remainingReps -= seconds;
                // A result at or past the full count becomes 0, meaning start over.
                if (remainingReps >= currentInterval.reps) {
                    remainingReps = 0;
                }
                AppPreferences.setTimerStateReps(null, remainingReps);
            } else {
                resetIntervalTimer();

                if (seconds < 0 && intervalSecondsLeft == currentInterval.time) {
                    goToPreviousInterval(seconds);
                    return;
                }

                if (intervalSecondsLeft - seconds <= 0) {
                    persistState(null);
                    goToNextInterval(false);
                    return;
                }

                releaseFeedback();
                intervalSecondsLeft -= seconds;
                // Example: 12 left with -10 gives 22 in a 20 s interval, stored as 0, so the full
                // 20 s run again.
                if (intervalSecondsLeft >= currentInterval.time) {
                    intervalSecondsLeft = 0;
                }
                AppPreferences.setTimerStateTime(null, intervalSecondsLeft);
            }

            persistState(null);
            // startInterval restarts from the new value; only added time can push the wake-up
            // later.
            startInterval(false, false, false);
            if (!isPaused && seconds < 0) {
                rescheduleIfNeeded();
            }
        }
    }

    /**
     * Extends the current interval by amountToAdd seconds or reps in the local list,
     * WorkoutManager's list and, when one is saved, the intervals JSON. For BPM intervals the
     * total time is recomputed from the list; for timed ones it grows by the same amount. Reps
     * without BPM change only the count.
     */
    private void seekBy(int amountToAdd) {
        if (AppPreferences.isTimerStateCancelled()) {
            logTimerCancelled("11");
            cancelWorkout();
        } else {
            if (!ensureIntervalList(true, "13") || intervals == null) return;

            if (!ensureCurrentInterval(true, "30")) return;

            if (currentInterval == null) return;

            if (currentInterval.type == 5) {
                logFinishState("19");
                return;
            }
            // A reps interval with no reps is not extended.
            if (currentInterval.isRepsMode && currentInterval.reps < 1) {
                logImpossibleState("36");
                return;
            }
            if (currentInterval.hasBpm()) {
                cancelTicks();
                releaseFeedback();

                currentInterval.reps += amountToAdd;
                SharedPreferences.Editor editor = AppPreferences.editTimerState();
                remainingReps += amountToAdd;
                AppPreferences.setTimerStateReps(editor, remainingReps);
                // calculateIntervalsTime over the whole list gives the new total, since extra reps
                // change the BPM interval's duration.
                repsLeft = TabataIntervals.calculateIntervalsTime(intervals, 1, false, false);
                AppPreferences.setTimerStateTotalTime(editor, repsLeft);
                persistState(editor);
                if (editor != null) editor.apply();

                // Adjust the matching interval in the WorkoutManager list as well.
                ArrayList<Interval> workoutManagerIntervals = WorkoutManager.getIntervals();
                if (workoutManagerIntervals != null && !workoutManagerIntervals.isEmpty()) {
                    try {
                        ensureTabataIndex("21");
                        workoutManagerIntervals.get(currentIntervalIndex).reps += amountToAdd;
                    } catch (Throwable t) {
                        Analytics.logException("273", t);
                    }
                }
            } else if (currentInterval.isRepsMode) {
                if (currentInterval.reps > 0) {
                    currentInterval.reps += amountToAdd;
                    remainingReps += amountToAdd;
                    AppPreferences.setTimerStateReps(null, remainingReps);

                    ArrayList<Interval> workoutManagerIntervals = WorkoutManager.getIntervals();
                    if (workoutManagerIntervals != null && !workoutManagerIntervals.isEmpty()) {
                        try {
                            ensureTabataIndex("22");
                            workoutManagerIntervals.get(currentIntervalIndex).reps += amountToAdd;
                        } catch (Throwable t) {
                            Analytics.logException("1690", t);
                        }
                    }
                } else {
                    logImpossibleState("51");
                }
            } else {
                // Both time and intervalSecondsLeft grow by the same amount, so time -
                // intervalSecondsLeft, the part saveIntervalStats credits, is unchanged. For example,
                // time 20 and intervalSecondsLeft 8 with +10 become 30 and 18, still 12. The countdown
                // is cancelled first so it does not keep ticking on the old length.
                resetIntervalTimer();
                releaseFeedback();

                currentInterval.time += amountToAdd;
                SharedPreferences.Editor editor = AppPreferences.editTimerState();
                intervalSecondsLeft += amountToAdd;
                AppPreferences.setTimerStateTime(editor, intervalSecondsLeft);
                repsLeft += amountToAdd;
                AppPreferences.setTimerStateTotalTime(editor, repsLeft);
                persistState(editor);
                if (editor != null) editor.apply();

                // Adjust the matching interval in the WorkoutManager list as well.
                ArrayList<Interval> workoutManagerIntervals = WorkoutManager.getIntervals();
                if (workoutManagerIntervals != null && !workoutManagerIntervals.isEmpty()) {
                    try {
                        ensureTabataIndex("14");
                        workoutManagerIntervals.get(currentIntervalIndex).time += amountToAdd;
                    } catch (Throwable t) {
                        Analytics.logException("1205", t);
                    }
                }
            }

            // The saved JSON is updated only when one exists, so a restart reads the extended
            // interval.
            if (!AppUtils.isEmpty(AppPreferences.getTimerStateIntervals())) {
                String intervalsJson = TabataStorage.intervalsToJson(intervals);
                if (intervalsJson != null) {
                    AppPreferences.setTimerStateIntervals(null, intervalsJson);
                } else {
                    logImpossibleState("32. intervalsJson == null");
                }
            }

            // Restarts the interval with its new length.
            startInterval(false, false, false);

            if (!isPaused) rescheduleIfNeeded();
        }
    }

    /**
     * Turns off the duration check for this run by zeroing a positive start timestamp;
     * logWorkoutDuration requires it above 0.
     */
    private void persistState(SharedPreferences.Editor editor) {
        if (AppPreferences.getTimerStateStartedTimestamp() > 0) {
            AppPreferences.setTimerStateStartedTimestamp(editor, 0);
        }
    }

    /**
     * Called when the app's task is removed. When no running notification is visible, because the
     * timer is paused, finished or notifications are off, the workout ends with the sets before
     * the current one credited; otherwise the service keeps running and a dialog is flagged for
     * later.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        boolean notificationWasNotShown = isPaused
                || currentInterval == null || currentInterval.type == 5
                || !Notifications.areNotificationsEnabled();
        if (notificationWasNotShown) {
            if (currentInterval != null && currentInterval.type != 5) {
                AppPreferences.setTimerStateNeedToUnpause(null, false);
                isSoundEnabled = false;

                if (currentInterval.hasSets()) {
                    SharedPreferences.Editor editor = AppPreferences.newEditor();
                    AppPreferences.setFinishedTabatasCount(editor, AppPreferences.getFinishedTabatasCount()
                            + currentInterval.tabata - 1);
                    AppPreferences.setStartedTabatasCount(editor, AppPreferences.getStartedTabatasCount()
                            + currentInterval.tabata - 1);
                    AppPreferences.setStartedTabatasCountInternal(editor, AppPreferences.getStartedTabatasCountInternal()
                            + currentInterval.tabata - 1);
                    if (editor != null) editor.apply();
                }
            }

            stopFitSession("3");
            scheduleStopService(0, false);
        } else {
            AppPreferences.setNeedToShowTaskRemovedDialog(true);
            ToastUtils.show(R.string.task_removed_service_not_stopped, true);
        }
        Analytics.logViewItem(
                "c_task_removed",
                ResourceUtils.getString(R.string.event_task_removed, notificationWasNotShown));
    }

    /**
     * Tears down in order: listener, processing mark, call listener, tasks and executors, volume
     * and music, foreground state and both notifications. The finally block clears caches and
     * state and always calls super.onDestroy.
     */
    @Override
    public void onDestroy() {
        try {
            TimerListenerRegistry.removeStateListener(this);
            WorkoutManager.setProcessing(false);

            if (serviceStarted && phoneCallListener != null) {
                phoneCallListener.stopListening();
            }

            cancelAllTasks();

            SoundPlayer2.restoreVolumeIfNeeded();
            releaseAudio();

            try {
                stopForeground(true);
            } catch (Throwable t) {
                Analytics.logException("242", t);
            }

            if (ensureNotificationManager("2") && notificationManager != null) {
                notificationManager.cancel(777);
                if (isWearEnabled2) {
                    notificationManager.cancel(778);
                }
            }
        } catch (Throwable t) {
            Analytics.logException("243", t);
        } finally {
            TabataStorage.clearFileNamesCache();
            hasCycles = null;
            alarmDeadline = 0;

            super.onDestroy();
        }
    }

    /**
     * Cancels every posted runnable, both timers, all three executors and the alarm, then stops
     * sounds and speech.
     */
    private void cancelAllTasks() {
        resetIntervalTimer();
        cancelTicks();
        cancelUpdateTask();
        cancelFinishTask();
        cancelStopRunnable();
        cancelStopServiceRunnable();
        cancelPendingAction();
        cancelRepsTask();
        cancelDelayedStart();
        cancelDelayTimer();
        shutdownExecutor();
        shutdownAlarmExecutor();
        shutdownBeatExecutor();
        cancelAlarm();
        releaseFeedback();
    }

    /**
     * Cancels the countdown only while it runs.
     */
    private void resetIntervalTimer() {
        if (intervalCountdown != null && intervalCountdown.isRunning()) {
            intervalCountdown.cancel();
        }
    }

    private void cancelUpdateTask() {
        if (updateTask != null) {
            AppUtils.removeCallbacks(updateTask);
            updateTask = null;
        }
    }

    private void cancelFinishTask() {
        AdManager.setCallback(null);
        if (finishTask != null) {
            AppUtils.removeCallbacks(finishTask);
            finishTask = null;
        }
    }

    private void cancelStopRunnable() {
        if (stopRunnable != null) {
            AppUtils.removeCallbacks(stopRunnable);
            stopRunnable = null;
        }
    }

    private void cancelStopServiceRunnable() {
        if (stopServiceRunnable != null) {
            AppUtils.removeCallbacks(stopServiceRunnable);
            stopServiceRunnable = null;
        }
    }

    private void cancelPendingAction() {
        if (pendingAction != null) {
            AppUtils.removeCallbacks(pendingAction);
        }
    }

    private void cancelRepsTask() {
        if (repsTask != null) {
            AppUtils.removeCallbacks(repsTask);
            repsTask = null;
        }
    }

    private void cancelDelayedStart() {
        if (delayedStartTask != null) {
            AppUtils.removeCallbacks(delayedStartTask);
            delayedStartTask = null;
        }
    }

    private void cancelDelayTimer() {
        if (delayTimer != null && delayTimer.isRunning()) {
            delayTimer.cancel();
        }
    }

    /**
     * shutdownNow interrupts a running vibration; the field is cleared so initVibrators makes a
     * new executor.
     */
    private void shutdownExecutor() {
        if (executor != null) {
            try {
                executor.shutdownNow();
                executor = null;
                raiseVibrationThreadPriority = false;
            } catch (Throwable t) {
                Analytics.logException("244", t);
            }
        }
    }

    private void shutdownAlarmExecutor() {
        if (priorityExecutor != null) {
            try {
                priorityExecutor.shutdownNow();
                priorityExecutor = null;
                threadPriorityPending = false;
            } catch (Throwable t) {
                Analytics.logException("1197", t);
            }
        }
    }

    private void shutdownBeatExecutor() {
        if (beatExecutor != null) {
            try {
                beatExecutor.shutdownNow();
                beatExecutor = null;
                threadPriorityRaised = false;
            } catch (Throwable t) {
                Analytics.logException("1633", t);
            }
        }
    }

    /**
     * True when music lowering is on, with music on or lowering for the whole rest, and the timer
     * runs.
     */
    private boolean isVoiceActive() {
        return lowerMusicVolume && (musicEnabled || lowerMusicVolumeWholeRest) && !isPaused;
    }

    /**
     * True for rest and rest between sets, or while a reps lowering task is pending, so that
     * leaving a rest reaches the cancel in scheduleRepsAnnounce.
     */
    private boolean isRepsAnnouncePending(Interval interval) {
        return interval.type == 2 || interval.type == 3 || repsTask != null;
    }

    /**
     * Lowers music for rest intervals for lowerMusicVolumeMillis. In a reps rest it reposts itself
     * 500 ms before the lowering lapses, every 4500 ms for 5000; timed rests are renewed by
     * IntervalCountdown on even seconds instead. Other intervals cancel the task.
     */
    private void scheduleRepsAnnounce(Interval interval) {
        if (interval.type == 2 || interval.type == 3) {
            if (lowerMusicVolumeWholeRest) {
                SoundPlayer2.requestFocusTimed(SoundPlayer2.lowerMusicVolumeMillis,
                        false, true);
            }
            if (musicEnabled && !isMuted) {
                SoundPlayer2.lowerVolumeAsync(SoundPlayer2.lowerMusicVolumeMillis, false);
            }

            if (interval.isRepsMode && !isPaused) {
                if (repsTask == null) {
                    repsTask = () -> BackgroundService.this.announceRepsNow();
                }
                AppUtils.postDelayed(repsTask, SoundPlayer2.lowerMusicVolumeMillis - 500L);
            } else {
                cancelRepsTask();
            }
        } else {
            cancelRepsTask();
        }
    }

    /**
     * Next step of the reps lowering loop; it stops when paused or without an interval.
     */
    private void announceRepsNow() {
        if (!isPaused && ensureCurrentInterval(true, "47") && currentInterval != null) {
            scheduleRepsAnnounce(currentInterval);
        }
    }

    /**
     * Stats are written for the interval that just ended, with one apply. Time spent is time -
     * intervalSecondsLeft, and working time is counted only for type 1. The cycle count grows only for
     * a work interval that has cycles.
     */
    private void saveIntervalStats() {
        if (ensureCurrentInterval(true, "65")) {
            if (currentInterval != null) {
                // Save stats for the finished interval.
                SharedPreferences.Editor editor = AppPreferences.newEditor();
                AppPreferences.setTotalIntervalsCount(editor,
                        AppPreferences.getTotalIntervalsCount() + 1);
                AppPreferences.setFinishedIntervalsCount(editor,
                        AppPreferences.getFinishedIntervalsCount() + 1);
                // Reps intervals count their full reps even when skipped early.
                if (currentInterval.isRepsMode) {
                    AppPreferences.setTotalIntervalsCountInRepsMode(editor,
                            AppPreferences.getTotalIntervalsCountInRepsMode() + 1);
                    AppPreferences.setTotalRepsCount(editor,
                            AppPreferences.getTotalRepsCount() + currentInterval.reps);
                } else {
                    // Example: a 20 s interval left at 8 seconds adds 12; one that ran out, stored
                    // as 0, adds all 20.
                    AppPreferences.setTotalTabatasTimeInSeconds(editor,
                            AppPreferences.getTotalTabatasTimeInSeconds()
                                    + currentInterval.time
                                    - intervalSecondsLeft);
                    if (currentInterval.type == 1) {
                        AppPreferences.setTotalWorkingTimeInSeconds(editor,
                                AppPreferences.getTotalWorkingTimeInSeconds()
                                        + currentInterval.time
                                        - intervalSecondsLeft);
                    }
                }

                if (currentInterval.type == 1 && currentInterval.hasCycles()) {
                    AppPreferences.setTotalCyclesCount(editor,
                            AppPreferences.getTotalCyclesCount() + 1);
                }
                if (editor != null) editor.apply();
            }
        }
    }

    /**
     * Acts only if at least one of sound, vibration, interval speech or progress speech
     * applies. Otherwise, with voiceProgressEnabled, it just records the tabata and cycle numbers for
     * later warnings.
     */
    private void beginInterval(Interval interval,
                                  int intervalIndex,
                                  boolean allowSound,
                                  boolean allowVibration,
                                  boolean allowVoice) {
        if (interval == null) {
            logImpossibleState("21");
            return;
        }
        // Sound needs the caller's permission, no mute and the sound switch; each type's own
        // silent flag narrows it further below.
        final boolean shouldPlaySound = allowSound && !isMuted && hasAnySound;
        // Vibration needs both vibrationEnabled and vibrateStates.
        final boolean shouldVibrate = allowVibration && vibrationEnabled
                && vibrateStates;
        // Interval and progress speech apply only with allowVoice, unmuted, with voice
        // available.
        final boolean intervalSpeechOn = allowVoice && !isMuted && voiceEnabled
                && voiceCurrentInterval;
        // When speech is limited to described intervals, only speak if there is some text.
        final boolean shouldSpeakInterval = intervalSpeechOn
                && (!(ttsEnabled && announceOnlyIfHasDescription)
                || (announceDescription && interval.hasDescription())
                || (announceSetDescription && interval.hasSetDescription())
                || (announceWorkoutTitle && interval.hasWorkoutTitle())
                || (announceSequenceSetDescription && interval.hasSequenceSetDescription()));
        final boolean shouldSpeakProgress = allowVoice && !isMuted && voiceEnabled
                && voiceProgressEnabled;

        if (shouldPlaySound
                || shouldVibrate
                || shouldSpeakInterval
                || shouldSpeakProgress) {
            // Zero-length timed intervals get no start cues.
            if (interval.time > 0 || interval.isRepsMode) {
                switch (interval.type) {
                    case 0: // prepare
                        // With voice files disabled, a prepare interval does nothing at index 0.
                        if (!voiceFilesDisabled || intervalIndex != 0) {
                            playPrepareInterval(interval,
                                    intervalIndex,
                                    shouldPlaySound && !isPrepareSoundSilent,
                                    shouldVibrate,
                                    shouldSpeakInterval,
                                    shouldSpeakProgress);
                        }
                        break;
                    case 1: // work
                        playWorkInterval(interval,
                                intervalIndex,
                                shouldPlaySound && !isWorkSoundSilent,
                                shouldVibrate,
                                shouldSpeakInterval,
                                shouldSpeakProgress);
                        break;
                    case 2: // rest
                        playRestInterval(interval,
                                intervalIndex,
                                shouldPlaySound && !isRestSoundSilent,
                                shouldVibrate,
                                shouldSpeakInterval,
                                shouldSpeakProgress);
                        break;
                    case 3: // rest between tabatas
                        playRestBetweenInterval(interval,
                                intervalIndex,
                                shouldPlaySound && !isRestBetweenTabatasSoundSilent,
                                shouldVibrate,
                                shouldSpeakInterval,
                                shouldSpeakProgress);
                        break;
                    case 4: // cool down
                        playCoolDownInterval(interval,
                                intervalIndex,
                                shouldPlaySound && !isCoolDownSoundSilent,
                                shouldVibrate,
                                shouldSpeakInterval,
                                shouldSpeakProgress);
                        break;
                    default:
                        logUndefinedState(interval.type, "2");
                        break;
                }
            }
        } else if (voiceProgressEnabled) {
            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
        }
    }

    /**
     * Plays the prepare sound, then the vibration, then speech. Speech is immediate only when
     * neither sound nor vibration played.
     */
    private void playPrepareInterval(Interval interval,
                                     int intervalIndex,
                                     boolean shouldPlaySound,
                                     boolean shouldVibrate,
                                     boolean shouldSpeakInterval,
                                     boolean shouldSpeakProgress) {
        if (shouldPlaySound) {
            SoundPlayer2.stopAllSounds();
            SoundPlayer2.playPrepareSound();
        }

        if (shouldVibrate) {
            vibrateAsync(vibrationPrepareMillis, false);
        }

        if (shouldSpeakInterval || shouldSpeakProgress) {
            if (!shouldPlaySound && !shouldVibrate) {
                speakIntervalNow(shouldSpeakInterval,
                        shouldSpeakProgress,
                        interval,
                        intervalIndex);
            } else {
                // Sound or vibration already played, so speech waits for that vibration
                // length plus 25 ms. With 400 ms it starts at 425 ms. For prepare the same
                // vibrationPrepareMillis value is both the vibration length and the delay base.
                pendingAction = () -> speakPrepareAfterDelay(
                        shouldSpeakInterval,
                        shouldSpeakProgress,
                        interval,
                        intervalIndex);
                AppUtils.postDelayed(pendingAction, vibrationPrepareMillis + 25L);
            }
        } else if (voiceProgressEnabled) {
            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
        }
    }

    /**
     * Deferred step of playPrepareInterval, run from pendingAction.
     */
    private void speakPrepareAfterDelay(boolean shouldSpeakInterval,
                                        boolean shouldSpeakProgress,
                                        Interval interval,
                                        int intervalIndex) {
        speakIntervalNow(shouldSpeakInterval,
                shouldSpeakProgress,
                interval,
                intervalIndex);
    }

    /**
     * Same order as playPrepareInterval with the work sound and vibrationWorkMillis; speech waits
     * vibrationWorkMillis + 25 ms after a sound or vibration.
     */
    private void playWorkInterval(Interval interval,
                                  int intervalIndex,
                                  boolean shouldPlaySound,
                                  boolean shouldVibrate,
                                  boolean shouldSpeakInterval,
                                  boolean shouldSpeakProgress) {
        if (shouldPlaySound) {
            SoundPlayer2.stopAllSounds();
            SoundPlayer2.playWorkSound();
        }

        if (shouldVibrate) {
            vibrateAsync(vibrationWorkMillis, false);
        }

        if (shouldSpeakInterval || shouldSpeakProgress) {
            if (!shouldPlaySound && !shouldVibrate) {
                speakIntervalNow(shouldSpeakInterval,
                        shouldSpeakProgress,
                        interval,
                        intervalIndex);
            } else {
                pendingAction = () -> speakWorkAfterDelay(
                        shouldSpeakInterval,
                        shouldSpeakProgress,
                        interval,
                        intervalIndex);
                AppUtils.postDelayed(pendingAction, vibrationWorkMillis + 25L);
            }
        } else if (voiceProgressEnabled) {
            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
        }
    }

    /**
     * Deferred step of playWorkInterval.
     */
    private void speakWorkAfterDelay(boolean shouldSpeakInterval,
                                     boolean shouldSpeakProgress,
                                     Interval interval,
                                     int intervalIndex) {
        speakIntervalNow(shouldSpeakInterval,
                shouldSpeakProgress,
                interval,
                intervalIndex);
    }

    /**
     * Same order with the rest sound and vibrationRestMillis, which is also the speech delay base.
     */
    private void playRestInterval(Interval interval,
                                  int intervalIndex,
                                  boolean shouldPlaySound,
                                  boolean shouldVibrate,
                                  boolean shouldSpeakInterval,
                                  boolean shouldSpeakProgress) {
        if (shouldPlaySound) {
            SoundPlayer2.stopAllSounds();
            SoundPlayer2.playRestSound();
        }

        if (shouldVibrate) {
            vibrateAsync(vibrationRestMillis, false);
        }

        if (shouldSpeakInterval || shouldSpeakProgress) {
            if (!shouldPlaySound && !shouldVibrate) {
                speakIntervalNow(shouldSpeakInterval,
                        shouldSpeakProgress,
                        interval,
                        intervalIndex);
            } else {
                pendingAction = () -> speakRestAfterDelay(
                        shouldSpeakInterval,
                        shouldSpeakProgress,
                        interval,
                        intervalIndex);
                AppUtils.postDelayed(pendingAction, vibrationRestMillis + 25L);
            }
        } else if (voiceProgressEnabled) {
            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
        }
    }

    /**
     * Deferred step of playRestInterval.
     */
    private void speakRestAfterDelay(boolean shouldSpeakInterval,
                                     boolean shouldSpeakProgress,
                                     Interval interval,
                                     int intervalIndex) {
        speakIntervalNow(shouldSpeakInterval,
                shouldSpeakProgress,
                interval,
                intervalIndex);
    }

    /**
     * Same order with the sound and vibration for rest between sets;
     * vibrationRestBetweenTabatasMillis + 25 ms delays the speech.
     */
    private void playRestBetweenInterval(Interval interval,
                                         int intervalIndex,
                                         boolean shouldPlaySound,
                                         boolean shouldVibrate,
                                         boolean shouldSpeakInterval,
                                         boolean shouldSpeakProgress) {
        if (shouldPlaySound) {
            SoundPlayer2.stopAllSounds();
            SoundPlayer2.playRestBetweenSound();
        }

        if (shouldVibrate) {
            vibrateAsync(vibrationRestBetweenTabatasMillis, false);
        }

        if (shouldSpeakInterval || shouldSpeakProgress) {
            if (!shouldPlaySound && !shouldVibrate) {
                speakIntervalNow(shouldSpeakInterval,
                        shouldSpeakProgress,
                        interval,
                        intervalIndex);
            } else {
                pendingAction = () -> speakRestBetweenAfterDelay(
                        shouldSpeakInterval,
                        shouldSpeakProgress,
                        interval,
                        intervalIndex);
                AppUtils.postDelayed(pendingAction, vibrationRestBetweenTabatasMillis + 25L);
            }
        } else if (voiceProgressEnabled) {
            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
        }
    }

    /**
     * Deferred step of playRestBetweenInterval.
     */
    private void speakRestBetweenAfterDelay(boolean shouldSpeakInterval,
                                            boolean shouldSpeakProgress,
                                            Interval interval,
                                            int intervalIndex) {
        speakIntervalNow(shouldSpeakInterval,
                shouldSpeakProgress,
                interval,
                intervalIndex);
    }

    /**
     * Same order with the cool down sound and vibrationCoolDownMillis.
     */
    private void playCoolDownInterval(Interval interval,
                                      int intervalIndex,
                                      boolean shouldPlaySound,
                                      boolean shouldVibrate,
                                      boolean shouldSpeakInterval,
                                      boolean shouldSpeakProgress) {
        if (shouldPlaySound) {
            SoundPlayer2.stopAllSounds();
            SoundPlayer2.playCoolDownSound();
        }

        if (shouldVibrate) {
            vibrateAsync(vibrationCoolDownMillis, false);
        }

        if (shouldSpeakInterval || shouldSpeakProgress) {
            if (!shouldPlaySound && !shouldVibrate) {
                speakIntervalNow(shouldSpeakInterval,
                        shouldSpeakProgress,
                        interval,
                        intervalIndex);
            } else {
                pendingAction = () -> speakCoolDownAfterDelay(
                        shouldSpeakInterval,
                        shouldSpeakProgress,
                        interval,
                        intervalIndex);
                AppUtils.postDelayed(pendingAction, vibrationCoolDownMillis + 25L);
            }
        } else if (voiceProgressEnabled) {
            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
        }
    }

    /**
     * Deferred step of playCoolDownInterval.
     */
    private void speakCoolDownAfterDelay(boolean shouldSpeakInterval,
                                         boolean shouldSpeakProgress,
                                         Interval interval,
                                         int intervalIndex) {
        speakIntervalNow(shouldSpeakInterval,
                shouldSpeakProgress,
                interval,
                intervalIndex);
    }

    /**
     * Speaks the interval and the progress. With text to speech ready, the interval text is queued
     * and its character count goes to announceLastInterval as ttsDelayMs. Otherwise the numbers
     * are synced and, unless voice files are disabled, the recorded clip for the type plays.
     */
    private void speakIntervalNow(boolean shouldSpeakInterval,
                                  boolean shouldSpeakProgress,
                                  Interval interval,
                                  int intervalIndex) {
        if (ttsEnabled && TextToSpeechManager.getInstance().isPrimaryReady()) {
            long lastIntervalTimeLeftMillis = shouldSpeakInterval ? speakInterval(interval) : 0L;
            if (shouldSpeakProgress) {
                announceLastInterval(interval, intervalIndex, lastIntervalTimeLeftMillis);
            } else if (voiceProgressEnabled) {
                tabataNumber = interval.tabata;
                cycleNumber = interval.cycle;
            }
        } else {
            if (ttsEnabled) {
                TextToSpeechManager.getInstance().checkReady("3, interval.type = " + interval.type);
                if (voiceProgressEnabled) {
                    tabataNumber = interval.tabata;
                    cycleNumber = interval.cycle;
                }
            }
            if (!shouldSpeakInterval || voiceFilesDisabled) return;

            switch (interval.type) {
                case 0:
                    SoundPlayer2.playSoundId(R.raw.voice_prepare);
                    break;
                case 1:
                    SoundPlayer2.playSoundId(R.raw.voice_work);
                    break;
                case 2:
                    SoundPlayer2.playSoundId(R.raw.voice_rest);
                    break;
                case 3:
                    SoundPlayer2.playSoundId(R.raw.voice_rest_between_tabatas);
                    break;
                case 4:
                    SoundPlayer2.playSoundId(R.raw.voice_cool_down);
                    break;
                default:
                    logUndefinedState(interval.type, "5");
                    break;
            }
        }
    }

    /**
     * Plays the finish cues in the order sound, vibration, speech; speech waits when either of the
     * first two played.
     */
    private void announceFinish() {
        // Runs when unmuted with sound or voice available, or whenever vibrationEnabled
        // is set, even if muted.
        if ((!isMuted && (hasAnySound || voiceEnabled)) || vibrationEnabled) {
            final boolean shouldPlaySound = !isMuted && hasAnySound && !isFinishSoundSilent;
            final boolean shouldVibrate = vibrationEnabled && vibrateOnFinish;
            final boolean shouldSpeak = !isMuted && voiceEnabled && voiceFinish;

            if (shouldPlaySound) {
                SoundPlayer2.stopAllSounds();
                SoundPlayer2.playFinishSound();
            }

            if (shouldVibrate) {
                vibrateAsync(vibrationFinishMillis, false);
            }

            if (shouldSpeak) {
                if (!shouldPlaySound && !shouldVibrate) {
                    if (ttsEnabled && TextToSpeechManager.getInstance().isPrimaryReady()) {
                        TextToSpeechManager.getInstance().speakInterrupting(
                                ResourceUtils.getString(R.string.finish));
                    } else {
                        if (ttsEnabled) {
                            TextToSpeechManager.getInstance().checkReady("5");
                        }
                        if (!voiceFilesDisabled) {
                            SoundPlayer2.playSoundId(R.raw.voice_finish);
                        }
                    }
                } else {
                    // Deferred by vibrationFinishMillis + 25 ms so the spoken "finish" starts after
                    // the sound or vibration.
                    pendingAction = this::announceFinishNow;
                    AppUtils.postDelayed(
                            pendingAction, vibrationFinishMillis + 25L);
                }
            }
        }
    }

    private void announceFinishNow() {
        if (ttsEnabled && TextToSpeechManager.getInstance().isPrimaryReady()) {
            TextToSpeechManager.getInstance().speakInterrupting(
                    ResourceUtils.getString(R.string.finish));
        } else {
            if (ttsEnabled) {
                TextToSpeechManager.getInstance().checkReady("4");
            }
            if (!voiceFilesDisabled) {
                SoundPlayer2.playSoundId(R.raw.voice_finish);
            }
        }
    }

    /**
     * isPaused picks between the paused and resumed speech and clips.
     */
    private void applyPauseState(boolean isPaused) {
        // Same gating as announceFinish, using the pause sound flag and vibrationPauseMillis
        // for the delay.
        if ((!isMuted && (hasAnySound || voiceEnabled)) || vibrationEnabled) {
            final boolean shouldPlaySound = !isMuted && hasAnySound && !isPauseSoundSilent;
            final boolean shouldVibrate = vibrationEnabled && vibrateOnPause;
            final boolean shouldSpeak = !isMuted && voiceEnabled && voicePause;

            if (shouldPlaySound) {
                SoundPlayer2.stopAllSounds();
                SoundPlayer2.playPauseSound();
            }

            if (shouldVibrate) {
                vibrateAsync(vibrationPauseMillis, false);
            }

            if (shouldSpeak) {
                if (!shouldPlaySound && !shouldVibrate) {
                    if (ttsEnabled && TextToSpeechManager.getInstance().isPrimaryReady()) {
                        TextToSpeechManager.getInstance().speakPauseState(isPaused);
                    } else {
                        if (ttsEnabled) {
                            TextToSpeechManager.getInstance().checkReady("7");
                        }
                        SoundPlayer2.playSoundId(isPaused ? R.raw.voice_paused : R.raw.voice_resumed);
                    }
                } else {
                    pendingAction = () -> announcePauseStateNow(isPaused);
                    AppUtils.postDelayed(
                            pendingAction, vibrationPauseMillis + 25L);
                }
            }
        }
    }

    private void announcePauseStateNow(boolean isPaused) {
        if (ttsEnabled && TextToSpeechManager.getInstance().isPrimaryReady()) {
            TextToSpeechManager.getInstance().speakPauseState(isPaused);
        } else {
            if (ttsEnabled) {
                TextToSpeechManager.getInstance().checkReady("6");
            }
            SoundPlayer2.playSoundId(isPaused ? R.raw.voice_paused : R.raw.voice_resumed);
        }
    }

    // Returns the length of the queued text, or 0 when nothing is spoken.
    private long speakInterval(Interval interval) {
        try {
            if (interval == null) {
                logImpossibleState("14");
                return 0L;
            }

            if (interval.type == 5) {
                logFinishState("10");
                return 0L;
            }

            if (!voiceEnabled) {
                logImpossibleState("30");
                return 0L;
            }

            // With no option beyond the name, only the type title is spoken, through
            // speakInterrupting.
            if (!announceIntervalNumber && !announceTime
                    && (!announceSetDescription || !interval.hasSetDescription())
                    && (!announceSequenceSetDescription || !interval.hasSequenceSetDescription())
                    && (!announceWorkoutTitle || !interval.hasWorkoutTitle())
                    && (!announceDescription || !interval.hasDescription())) {

                String title = ResourceUtils.getString(WorkoutManager.getTitleStringRes(interval.type));

                TextToSpeechManager.getInstance().speakInterrupting(title);
                return title.length();
            }

            boolean usesDefaultLocaleCheck = TextToSpeechManager.getInstance().usesDefaultLocaleCheck();

            // Speak a single phrase when required or when there are no descriptions to split out.
            boolean force = usesDefaultLocaleCheck
                    || ((!announceSetDescription || !interval.hasSetDescription())
                    && (!announceSequenceSetDescription || !interval.hasSequenceSetDescription())
                    && (!announceWorkoutTitle || !interval.hasWorkoutTitle())
                    && (!announceDescription || !interval.hasDescription()));

            String timer;

            // Single phrase order: set description, workout title, sequence set description,
            // interval number, type title, description, then reps, or a time template wrapped
            // around all of it. Example: the number option at index 2 gives "3, Work".
            if (force) {
                StringBuilder sb = new StringBuilder(100);

                if (announceSetDescription && interval.hasSetDescription()) {
                    sb.append(interval.setDescription);
                }

                if (announceWorkoutTitle && interval.hasWorkoutTitle()) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(interval.workoutTitle);
                }

                if (announceSequenceSetDescription && interval.hasSequenceSetDescription()) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(interval.sequenceSetDescription);
                }

                if (announceIntervalNumber) {
                    if (sb.length() > 0) sb.append(", ");
                    ensureTabataIndex("11");
                    sb.append(currentIntervalIndex + 1);
                }

                // The type title is left out only when the description is announced, present and
                // dontPronounceIntervalName is on, so the description takes its place.
                if (!announceDescription || !dontPronounceIntervalName || !interval.hasDescription()) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(interval.type)));
                }

                if (announceDescription && interval.hasDescription()) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(interval.description);
                }

                if (announceTime) {
                    if (interval.isRepsMode) {
                        sb.append(", ")
                                .append(TimeFormatter.formatRepsOrEmpty(interval.reps));
                    } else {
                        sb = new StringBuilder(ResourceUtils.getString(R.string.tts_current_interval_time,
                                sb.toString(), TimeFormatter.formatTtsTime(interval.time, false, true, true)));
                    }
                }

                timer = sb.toString();
            } else {
                // Split form for speakThree: number and title, then the descriptions, then only
                // the time; when set, sequence or title descriptions lead, the first part is just
                // the number and the title moves to the third.
                StringBuilder ex = new StringBuilder(30);
                StringBuilder timer2 = new StringBuilder(70);
                StringBuilder work = new StringBuilder(30);
                if (announceIntervalNumber) {
                    ensureTabataIndex("17");
                    ex.append(currentIntervalIndex + 1);
                }
                if ((!announceSetDescription || !interval.hasSetDescription()) && (!announceSequenceSetDescription || !interval.hasSequenceSetDescription()) && (!announceWorkoutTitle || !interval.hasWorkoutTitle())) {
                    if (!announceDescription || !dontPronounceIntervalName || !interval.hasDescription()) {
                        if (ex.length() > 0) {
                            ex.append(", ");
                        }
                        ex.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(interval.type)));
                    }
                    if (announceDescription && interval.hasDescription()) {
                        timer2.append(interval.description);
                    }
                } else {
                    if (announceSetDescription && interval.hasSetDescription()) {
                        timer2.append(interval.setDescription);
                    }
                    if (announceWorkoutTitle && interval.hasWorkoutTitle()) {
                        if (timer2.length() > 0) {
                            timer2.append(", ");
                        }
                        timer2.append(interval.workoutTitle);
                    }
                    if (announceSequenceSetDescription && interval.hasSequenceSetDescription()) {
                        if (timer2.length() > 0) {
                            timer2.append(", ");
                        }
                        timer2.append(interval.sequenceSetDescription);
                    }
                    if (announceDescription && interval.hasDescription()) {
                        if (timer2.length() > 0) {
                            timer2.append(", ");
                        }
                        timer2.append(interval.description);
                    }
                    if (!announceDescription || !dontPronounceIntervalName || !interval.hasDescription()) {
                        work.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(interval.type)));
                    }
                }
                if (announceTime) {
                    if (!interval.isRepsMode) {
                        if (work.length() > 0) {
                            work.append(" ");
                        }
                    } else if (work.length() > 0) {
                        work.append(", ");
                    }
                    if (interval.isRepsMode) {
                        work.append(TimeFormatter.formatRepsOrEmpty(interval.reps));
                    } else {
                        String ttsTime = TimeFormatter.formatTtsTime(interval.time, false, true, true);
                        work.append(ResourceUtils.getString(R.string.tts_up_next_two_locales_for, ttsTime));
                    }
                }
                // Returns the total length of the three parts.
                TextToSpeechManager.getInstance().speakThree(ex.toString(), timer2.toString(), work.toString());

                return ex.length() + timer2.length() + work.length();
            }

            if (!AppUtils.isEmpty(timer)) {
                TextToSpeechManager.getInstance().speakDelayed(timer, false);
                return timer.length();
            }
            logImpossibleState("13");
            return 0L;
        } catch (Throwable t) {
            Analytics.logException("934", t);
            return 0L;
        }
    }

    /**
     * Speaks the last-cycle, last-interval, set or cycle notice for a starting interval and
     * records its set and cycle. Short intervals and a finish only record them. ttsDelayMs is
     * passed to every timed speech call.
     */
    private void announceLastInterval(Interval interval, int intervalIndex, long ttsDelayMs) {
        if (interval == null) {
            logImpossibleState("16");
            return;
        }

        if (!interval.isRepsMode && interval.time < minHalfwayTime
                || interval.hasBpm()
                && TabataIntervals.calculateRepsDuration(interval.reps, interval.bpm) < minHalfwayTime) {
            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
            return;
        }

        if (interval.type == 5) {
            logFinishState("8");
            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
            return;
        }

        if (!voiceEnabled) {
            logImpossibleState("31");
            return;
        }

        try {
            boolean isSpeaking = false;

            // Last-notice branch: for cycle workouts, the last cycle of the last set when the
            // numbers changed; otherwise a check against the list.
            if (voiceLastCycle) {
                if (interval.hasCycles()) {
                    if ((interval.tabatasCount > 1 || interval.cyclesCount > 1)
                            && interval.tabata == interval.tabatasCount
                            && interval.cycle == interval.cyclesCount
                            && (cycleNumber != interval.cycle || tabataNumber != interval.tabata)) {
                        TextToSpeechManager.getInstance().speakResourceTimed(R.string.tts_last_cycle, ttsDelayMs);
                        isSpeaking = true;
                    }
                } else {
                    if (!ensureIntervalList(true, "14") || intervals == null) {
                        tabataNumber = interval.tabata;
                        cycleNumber = interval.cycle;
                        return;
                    }
                    // size leaves out the finish entry. Example: 9 entries give 8, so index 7 is
                    // the last interval.
                    int size = intervals.size() - 1;
                    if (size <= minIntervalsCount || lastNotificationState <= 0) {
                        if (intervalIndex + 1 == size) {
                            TextToSpeechManager.getInstance().speakResourceTimed(lastNotificationState > 0
                                    ? R.string.tts_last_work_interval
                                    : R.string.tts_last_interval, ttsDelayMs);
                            isSpeaking = true;
                        }
                    } else {
                        // With a known last work index, the notice plays exactly at that index.
                        size = lastNotificationState;
                        if (intervalIndex == size) {
                            TextToSpeechManager.getInstance().speakResourceTimed(R.string.tts_last_work_interval, ttsDelayMs);
                            isSpeaking = true;
                        }
                    }
                }
            }

            if (!isSpeaking) {
                // A set change is a new set number, or set 1 of several not yet announced while
                // cycle 1 was announced or a work interval starts.
                boolean isTabataChange = voiceCurrentSet
                        && interval.hasSets()
                        && (tabataNumber != interval.tabata
                        || (!isFirstTabata
                        && tabataNumber == 1
                        && interval.tabata == 1
                        && interval.tabatasCount > 1
                        && (cycleAnnounced || interval.type == 1)));

                // A cycle change is a new cycle number, a new set when sets are not voiced, or
                // cycle 1 of several not yet announced at a work interval.
                boolean isCycleChange = voiceCurrentCycle
                        && interval.hasCycles()
                        && (cycleNumber != interval.cycle
                        || (!voiceCurrentSet
                        && interval.hasSets()
                        && interval.tabatasCount > 1
                        && interval.cyclesCount > 1
                        && tabataNumber != interval.tabata)
                        || (!cycleAnnounced
                        && cycleNumber == 1
                        && interval.cycle == 1
                        && interval.cyclesCount > 1
                        && interval.type == 1));

                // A new set also speaks its cycle when cycles are voiced and there are several.
                if (isTabataChange) {
                    TextToSpeechManager.getInstance().speakSet(interval.tabata, ttsDelayMs);
                    if (interval.tabata == 1) isFirstTabata = true;

                    if (voiceCurrentCycle && interval.hasCycles() && interval.cyclesCount > 1) {
                        TextToSpeechManager.getInstance().speakCycle(interval.cycle, ttsDelayMs);
                        if (interval.cycle == 1) cycleAnnounced = true;
                    }
                } else if (isCycleChange) {
                    TextToSpeechManager.getInstance().speakCycle(interval.cycle, ttsDelayMs);
                    if (interval.cycle == 1) cycleAnnounced = true;
                }
            }

            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
        } catch (Throwable t) {
            Analytics.logException("883", t);
        }
    }

    /**
     * Speaks what comes next when the second left matches the up-next time and returns whether it
     * spoke. canSpeakUpNextWork is true on the BPM reps path, where currentTime is the reps left.
     */
    private boolean announceUpcomingInterval(Interval interval, int intervalIndex, int currentTime, boolean canSpeakUpNextWork) {
        if (!canSpeakUpNextWork && (interval.isRepsMode || interval.time <= minHalfwayTime)) {
            return false;
        }

        if (canSpeakUpNextWork &&
                TabataIntervals.calculateRepsDuration(interval.reps, interval.bpm) <= minHalfwayTime) {
            return false;
        }

        // An enabled up-next announcement with no time set is logged with its value, and nothing is
        // spoken.
        if (voiceEnabled && ttsEnabled && voiceNextInterval && voiceUpNextTime <= -1) {
            logImpossibleState("38." + voiceUpNextTime);
            return false;
        }

        boolean result;

        if (!isMuted && voiceEnabled && ttsEnabled && voiceNextInterval) {
            // The up-next phrase fires at exactly one second. With voiceUpNextTime 10, a 30 s
            // interval fires at 10; an 8 s interval fires at 7.
            int countdown = interval.time > voiceUpNextTime
                    ? voiceUpNextTime
                    : (interval.time - 1);
            result = currentTime == countdown;
        } else {
            result = false;
        }

        if (result) {
            try {
                if (!ensureIntervalList(true, "20") || intervals == null) {
                    return false;
                }

                // A finish as the next entry gets its own phrase.
                if (intervals.size() > intervalIndex + 1) {
                    Interval next = intervals.get(intervalIndex + 1);
                    if (next == null) {
                        logImpossibleState("11");
                    } else if (next.type == 5) {
                        TextToSpeechManager.getInstance().speakOverlap(ResourceUtils.getString(R.string.tts_up_next_finish));
                        return true;
                    } else {
                        // Also announce the following work interval when the next one is not a work interval.
                        boolean canSpeakUpNextWorkAndRest = nextAddNextWork
                                && next.type != 1
                                && intervals.size() > intervalIndex + 2;
                        Interval nextNext = null;
                        if (canSpeakUpNextWorkAndRest) {
                            Interval candidate = intervals.get(intervalIndex + 2);
                            if (candidate != null && candidate.type == 1) {
                                nextNext = candidate;
                            } else {
                                canSpeakUpNextWorkAndRest = false;
                            }
                        }

                        // With announceNextOnlyIfHasDescription on and no enabled description part on
                        // either interval, nothing is spoken and false is returned, although the
                        // countdown second matched.
                        if (announceNextOnlyIfHasDescription
                                && (!announceNextDescription
                                || !next.hasDescription() && (nextNext == null || !nextNext.hasDescription()))
                                && (!announceNextSetDescription
                                || !next.hasSetDescription() && (nextNext == null || !nextNext.hasSetDescription()))
                                && (!announceNextWorkoutTitle
                                || !next.hasWorkoutTitle() && (nextNext == null || !nextNext.hasWorkoutTitle()))
                                && (!announceNextSequenceSetDescription
                                || !next.hasSequenceSetDescription()
                                && (nextNext == null || !nextNext.hasSequenceSetDescription()))) {
                            return false;
                        }

                        // Without any number, time or description, the short phrase with only the
                        // type names is used.
                        if (!announceNextCount && !announceNextTime
                                && (!announceNextSetDescription
                                || !next.hasSetDescription() && (nextNext == null || !nextNext.hasSetDescription()))
                                && (!announceNextSequenceSetDescription
                                || !next.hasSequenceSetDescription()
                                && (nextNext == null || !nextNext.hasSequenceSetDescription()))
                                && (!announceNextWorkoutTitle
                                || !next.hasWorkoutTitle() && (nextNext == null || !nextNext.hasWorkoutTitle()))
                                && (!announceNextDescription
                                || !next.hasDescription() && (nextNext == null || !nextNext.hasDescription()))) {
                            String upNext = canSpeakUpNextWorkAndRest && nextNext != null
                                    ? ResourceUtils.getString(R.string.tts_up_next_without_time_add_next_work,
                                    ResourceUtils.getString(WorkoutManager.getTitleStringRes(next.type)),
                                    ResourceUtils.getString(WorkoutManager.getTitleStringRes(nextNext.type)))
                                    : ResourceUtils.getString(R.string.tts_up_next_without_time,
                                    ResourceUtils.getString(WorkoutManager.getTitleStringRes(next.type)));
                            TextToSpeechManager.getInstance().speakOverlap(upNext);
                            return true;
                        }

                        // Descriptions to split out go through speakUpNext; otherwise one built
                        // phrase is spoken. The following work interval, if any, is handled the
                        // same way.
                        boolean force = TextToSpeechManager.getInstance().usesDefaultLocaleCheck()
                                || ((!announceNextSetDescription || !next.hasSetDescription())
                                && (!announceNextSequenceSetDescription || !next.hasSequenceSetDescription())
                                && (!announceNextWorkoutTitle || !next.hasWorkoutTitle())
                                && (!announceNextDescription || !next.hasDescription()));

                        if (force) {
                            String upNext = buildUpNextText(next, false);

                            if (!AppUtils.isEmpty(upNext)) {
                                TextToSpeechManager.getInstance().speakOverlap(upNext);
                            } else {
                                logImpossibleState("10");
                            }
                        } else {
                            speakUpNext(next, false);
                        }

                        if (canSpeakUpNextWorkAndRest && nextNext != null) {
                            force = TextToSpeechManager.getInstance().usesDefaultLocaleCheck()
                                    || ((!announceNextSetDescription || !nextNext.hasSetDescription())
                                    && (!announceNextSequenceSetDescription || !nextNext.hasSequenceSetDescription())
                                    && (!announceNextWorkoutTitle || !nextNext.hasWorkoutTitle())
                                    && (!announceNextDescription || !nextNext.hasDescription()));

                            if (force) {
                                String upNext = buildUpNextText(nextNext, true);

                                if (!AppUtils.isEmpty(upNext)) {
                                    TextToSpeechManager.getInstance().speakOverlap(upNext);
                                } else {
                                    logImpossibleState("57");
                                }
                            } else {
                                speakUpNext(nextNext, true);
                            }
                        }
                    }
                } else {
                    logImpossibleState("12");
                }
            } catch (Throwable t) {
                Analytics.logException("886", t);
            }
        }

        return result;
    }

    /**
     * Builds the single up-next phrase: set description, workout title, sequence set description,
     * number, type title and description, inside a template with or without time. The number is
     * currentIntervalIndex + 2, the next interval counted from 1: index 3 gives 5. The following
     * work interval gets no number and its own templates.
     */
    private String buildUpNextText(Interval interval, boolean isNextNext) {
        StringBuilder sb = new StringBuilder(100);

        if (announceNextSetDescription && interval.hasSetDescription()) {
            sb.append(interval.setDescription);
        }

        if (announceNextWorkoutTitle && interval.hasWorkoutTitle()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(interval.workoutTitle);
        }

        if (announceNextSequenceSetDescription && interval.hasSequenceSetDescription()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(interval.sequenceSetDescription);
        }

        if (announceNextCount && !isNextNext) {
            if (sb.length() > 0) sb.append(", ");
            ensureTabataIndex("18");
            sb.append(currentIntervalIndex + 2);
        }

        if (!announceNextDescription || !dontPronounceNextName || !interval.hasDescription()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(interval.type)));
        }

        if (announceNextDescription && interval.hasDescription()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(interval.description);
        }

        String message;

        // announceNextTime decides whether a time or reps count is added; without it, the
        // template without time is used.
        if (!announceNextTime) {
            int id;
            if (isNextNext) {
                id = R.string.tts_add_next_work_without_time;
            } else {
                id = R.string.tts_up_next_without_time;
            }
            message = ResourceUtils.getString(id, sb.toString());
        } else if (interval.isRepsMode) {
            StringBuilder sb2 = sb.append(", ")
                    .append(TimeFormatter.formatRepsOrEmpty(interval.reps));

            int id;
            if (isNextNext) {
                id = R.string.tts_add_next_work_without_time;
            } else {
                id = R.string.tts_up_next_without_time;
            }

            message = ResourceUtils.getString(id, sb2.toString());
        } else {
            String time = TimeFormatter.formatTtsTime(interval.time, false, true, true);

            int id;
            if (isNextNext) {
                id = R.string.tts_add_next_work_time;
            } else {
                id = R.string.tts_up_next_time;
            }

            message = ResourceUtils.getString(id, sb.toString(), time);
        }
        return message;
    }

    /**
     * Speaks the up-next notice in three parts: the prefix with the number, the descriptions, and
     * the type title with the time when descriptions are present. Without set, sequence or title
     * descriptions, the title joins the prefix and the description, if any, is the second part.
     */
    private void speakUpNext(Interval interval, boolean work) {
        StringBuilder sb = new StringBuilder(30);
        StringBuilder description = new StringBuilder(70);
        StringBuilder time = new StringBuilder(30);

        int upNextTwoLocalesResId;

        if (work) {
            upNextTwoLocalesResId = R.string.tts_add_next_work_two_locales;
        } else {
            upNextTwoLocalesResId = R.string.tts_up_next_two_locales;
        }

        sb.append(ResourceUtils.getString(upNextTwoLocalesResId));

        if (announceNextCount && !work) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            ensureTabataIndex("19");
            sb.append(currentIntervalIndex + 2);
        }

        if ((announceNextSetDescription && interval.hasSetDescription())
                || (announceNextSequenceSetDescription && interval.hasSequenceSetDescription())
                || (announceNextWorkoutTitle && interval.hasWorkoutTitle())) {

            if (announceNextSetDescription && interval.hasSetDescription()) {
                description.append(interval.setDescription);
            }

            if (announceNextWorkoutTitle && interval.hasWorkoutTitle()) {
                if (description.length() > 0) description.append(", ");
                description.append(interval.workoutTitle);
            }

            if (announceNextSequenceSetDescription && interval.hasSequenceSetDescription()) {
                if (description.length() > 0) description.append(", ");
                description.append(interval.sequenceSetDescription);
            }

            if (announceNextDescription && interval.hasDescription()) {
                if (description.length() > 0) description.append(", ");
                description.append(interval.description);
            }

            if (!announceNextDescription || !dontPronounceNextName || !interval.hasDescription()) {
                time.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(interval.type)));
            }
        } else {
            if (!announceNextDescription || !dontPronounceNextName || !interval.hasDescription()) {
                if (sb.length() > 0) {
                    sb.append(announceNextCount
                            ? ", "
                            : " ");
                }
                sb.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(interval.type)));
            }

            if (announceNextDescription && interval.hasDescription()) {
                description.append(interval.description);
            }
        }

        if (announceNextTime) {
            if (time.length() > 0) {
                time.append(interval.isRepsMode ? ", " : " ");
            }

            if (interval.isRepsMode) {
                time.append(TimeFormatter.formatRepsOrEmpty(interval.reps));
            } else {
                String ttsTime = TimeFormatter.formatTtsTime(interval.time, false, true, true);
                time.append(ResourceUtils.getString(R.string.tts_up_next_two_locales_for, ttsTime));
            }
        }

        TextToSpeechManager.getInstance().speakThreeOverlap(sb.toString(), description.toString(),
                time.toString());
    }

    /**
     * Returns true near the start of the interval or inside the up-next window, and false whenever
     * voice is off.
     */
    private boolean shouldShortenSpeech(int currentIntervalTime, long timeLeft) {
        if (!voiceEnabled) {
            return false;
        }

        // These two checks hold near the interval's start: for a 30 s interval, timeLeft from 23
        // up with voiceCurrentInterval, or from 27 up with voiceProgressEnabled.
        if ((ttsEnabled && voiceCurrentInterval && timeLeft >= currentIntervalTime - 7)
                || (voiceProgressEnabled && timeLeft >= currentIntervalTime - 3)) {
            return true;
        }

        if (!voiceNextInterval) {
            return false;
        }

        // Example: with voiceUpNextTime 10, 12 seconds left is outside the window.
        if (timeLeft > voiceUpNextTime) {
            return false;
        }

        // For a long interval the window runs over the last ten seconds up to voiceUpNextTime.
        // With 10 that is 1..10. A shorter interval uses currentIntervalTime - 19, which leaves
        // almost no lower bound.
        int start = currentIntervalTime > voiceUpNextTime ? voiceUpNextTime - 9 : currentIntervalTime - 19;
        if (timeLeft < start) {
            return false;
        }
        return true;
    }

    /**
     * Returns {time-left sound played, time-left vibration played, time-left spoken or already spoken}.
     * The third flag carries forward, so once it is true, later calls skip the time-left speech.
     */
    private boolean[] handleIntervalStart(Interval interval, int secondsLeft, boolean isSetHalfway, boolean isPostFinishSounds) {
        if (interval == null) {
            logImpossibleState("17");
            return new boolean[]{false, false, isPostFinishSounds};
        }

        if (interval.isRepsMode) {
            return new boolean[]{false, false, isPostFinishSounds};
        }

        // Logs when a time-left cue is on without a valid time; the checks below still run.
        if (hasAnySound && ((!isTimeLeftEachSoundSilent && soundTimeLeftEachTime <= 0)
                || (!isTimeLeftWorkSoundSilent && soundTimeLeftWorkTime <= -1))

                || vibrationEnabled
                && ((vibrateTimeLeftEach && vibrationTimeLeftEachTime <= 0)
                || (vibrateTimeLeftWork && vibrationTimeLeftWorkTime <= -1))

                || voiceEnabled && ttsEnabled
                && ((voiceTimeLeftEach && voiceTimeLeftEachTime <= 0)
                || (voiceTimeLeftWork && voiceTimeLeftWorkTime <= -1))) {

            logImpossibleState("4." + soundTimeLeftWorkTime + ","
                    + soundTimeLeftEachTime + "," + vibrationTimeLeftWorkTime + "," + vibrationTimeLeftEachTime + ","
                    + voiceTimeLeftWorkTime + "," + voiceTimeLeftEachTime);
        }

        // Work intervals with their own time-left setting use the work time; all other intervals
        // use the each time.
        boolean isWorkTimeLeftSound = interval.type == 1 && !isTimeLeftWorkSoundSilent;

        boolean isWorkTimeLeftVibration = interval.type == 1 && vibrateTimeLeftWork;
        boolean isWorkFirstWarn = interval.type == 1 && voiceTimeLeftWork;
        // The time-left sound plays at the second matching soundTimeLeftEachTime, or for a type 1
        // interval with its own time-left sound at the positive soundTimeLeftWorkTime, and only
        // when isSoundAllowedForType allows it.
        boolean playTimeLeftSound = !isMuted
                && hasAnySound
                && ((!isWorkTimeLeftSound && !isTimeLeftEachSoundSilent && soundTimeLeftEachTime == secondsLeft)
                || (isWorkTimeLeftSound && soundTimeLeftWorkTime > 0 && soundTimeLeftWorkTime == secondsLeft))
                && isSoundAllowedForType(interval, isSetHalfway);
        // Vibration is skipped on the interval's first second when vibrateStates is on, the second
        // that already vibrates for the start.
        boolean playTimeLeftVibration = vibrationEnabled
                && ((!isWorkTimeLeftVibration && vibrateTimeLeftEach && vibrationTimeLeftEachTime == secondsLeft)
                || (isWorkTimeLeftVibration && vibrationTimeLeftWorkTime > 0 && vibrationTimeLeftWorkTime == secondsLeft))
                && !(vibrateStates && isSetHalfway);
        // Not spoken when it would repeat after finish sounds, or on a set halfway with
        // voiceCurrentInterval.
        boolean playTimeLeft = !isPostFinishSounds && !isMuted && voiceEnabled && ttsEnabled
                && ((!isWorkFirstWarn && voiceTimeLeftEach && voiceTimeLeftEachTime == secondsLeft)
                || (isWorkFirstWarn && voiceTimeLeftWorkTime > 0 && voiceTimeLeftWorkTime == secondsLeft))
                && !(voiceCurrentInterval && isSetHalfway);

        // Example: soundTimeLeftEachTime 10 plays the each sound at 10 seconds left in any
        // interval that has no work time-left sound of its own.
        if (playTimeLeftSound) {
            if (isWorkTimeLeftSound) {
                SoundPlayer2.playTimeLeftWorkSound();
            } else {
                if (!isTimeLeftEachSoundSilent) {
                    SoundPlayer2.playTimeLeftEachSound();
                } else {
                    logImpossibleState("25." + interval.type);
                }
            }
        }

        if (playTimeLeftVibration) {
            vibrateAsync(timeEveryVibrationMs, false);
        }

        if (playTimeLeft) {
            final String time = TimeFormatter.formatTimeSummary(secondsLeft, useMinutes);

            if (!AppUtils.isEmpty(time)) {
                if (playTimeLeftSound || playTimeLeftVibration) {
                    // Let the sound or vibration go first.
                    pendingAction = () -> speakText(time, interval, secondsLeft);

                    // Speech waits timeEveryVibrationMs + 25 ms after a sound or vibration.
                    AppUtils.postDelayed(pendingAction, timeEveryVibrationMs + 25L);
                } else {
                    TextToSpeechManager.getInstance().speakText(time, shouldShortenSpeech(interval.time, (long) secondsLeft));
                }
            } else {
                logImpossibleState("7");
            }
        }

        return new boolean[]{playTimeLeftSound, playTimeLeftVibration, playTimeLeft || isPostFinishSounds};
    }

    private void speakText(String text, Interval interval, int second) {
        TextToSpeechManager.getInstance().speakText(text, shouldShortenSpeech(interval.time, (long) second));
    }

    /**
     * Plays the halfway sound, vibration and voice. Returns which of them have been played
     * (sound, vibration, voice), including those already played before.
     */
    private boolean[] handleHalfway(Interval interval, int second, boolean isReps, boolean[] played) {
        if (interval == null) {
            logImpossibleState("18");
            return played;
        }
        // The halfway second is time / 2 rounded down: 30 and 31 both give 15. For BPM intervals
        // it is reps / 2 in reps left.
        if (!isReps && (interval.isRepsMode || interval.time / 2 != second || interval.time <= minHalfwayTime
                || interval.time <= 1)) {
            return played;
        }
        if (isReps && (interval.reps / 2 != second
                || TabataIntervals.calculateRepsDuration(interval.reps, interval.bpm) <= minHalfwayTime || interval.reps <= 1)) {
            return played;
        }
        boolean workSound = interval.type == 1 && !isHalfwayWorkSoundSilent;
        boolean workVibration = interval.type == 1 && vibrateHalfwayWork;
        boolean workVoice = interval.type == 1 && voiceHalfwayWork;
        boolean playSound = !played[0] && !isMuted && hasAnySound && (workSound || !isHalfwayEachSoundSilent);
        boolean playVibration = !played[1] && vibrationEnabled && (workVibration || vibrateHalfwayEach);
        boolean playVoice = !played[2] && !isMuted && voiceEnabled && (workVoice || voiceHalfwayEach);
        if (playSound) {
            if (workSound) {
                SoundPlayer2.playHalfwayWorkSound();
            } else if (!isHalfwayEachSoundSilent) {
                SoundPlayer2.playHalfwayEachSound();
            } else {
                logImpossibleState("24." + interval.type);
            }
        }
        if (playVibration) {
            vibrateAsync(halfwayVibrationMs, false);
        }
        if (playVoice) {
            // A timed interval waits after its own or earlier cues, for the longer of the two
            // vibrations when an earlier one played; the reps path speaks at once.
            boolean playedBefore = played[0] || played[1];
            if (!isReps && (playSound || playVibration || playedBefore)) {
                // let the sound and the vibration finish first
                pendingSpeech = () -> speakHalfway(interval, second);
                AppUtils.postDelayed(pendingSpeech,
                        (playedBefore ? Math.max(timeEveryVibrationMs, halfwayVibrationMs) : halfwayVibrationMs) + 25L);
            } else if (ttsEnabled && TextToSpeechManager.getInstance().isPrimaryReady()) {
                TextToSpeechManager.getInstance().speakHalfway(isReps,
                        !isReps && shouldShortenSpeech(interval.time, (long) second));
            } else {
                if (ttsEnabled) {
                    TextToSpeechManager.getInstance().checkReady("9");
                }
                SoundPlayer2.playSoundId(com.lordaria.tabatatimer.R.raw.voice_halfway);
            }
        }
        return new boolean[]{playSound || played[0], playVibration || played[1], playVoice || played[2]};
    }

    private void speakHalfway(Interval interval, int second) {
        if (ttsEnabled && TextToSpeechManager.getInstance().isPrimaryReady()) {
            TextToSpeechManager.getInstance().speakHalfway(false, shouldShortenSpeech(interval.time, (long) second));
        } else {
            if (ttsEnabled) {
                TextToSpeechManager.getInstance().checkReady("8");
            }
            SoundPlayer2.playSoundId(com.lordaria.tabatatimer.R.raw.voice_halfway);
        }
    }

    /**
     * Plays the "every N seconds" sound, vibration and voice.
     */
    private boolean[] handleTimeEvery(Interval interval, int second, boolean[] played) {
        int spokenSecond = second;
        if (interval == null) {
            logImpossibleState("19");
            return played;
        }
        // Only for timed intervals over 1 s; an invalid step for any cue that is on logs and skips
        // all three.
        if (!interval.isRepsMode && interval.time > 1) {
            if (hasAnySound && (!isTimeEveryWorkSoundSilent && workTimeEveryStep <= -1
                    || !timeEverySoundOff && timeEveryStep <= 0)
                    || vibrationEnabled && (workTimeEveryVibrationOn && workTimeEveryVibrationStep <= -1
                    || timeEveryVibrationOn && timeEveryVibrationStep <= 0)
                    || voiceEnabled && ttsEnabled && (workTimeEveryVoiceOn && workTimeEveryVoiceStep <= -1
                    || timeEveryVoiceOn && timeEveryVoiceStep <= 0)) {
                logImpossibleState("5." + workTimeEveryStep + "," + timeEveryStep + "," + workTimeEveryVibrationStep
                        + "," + timeEveryVibrationStep + "," + workTimeEveryVoiceStep + "," + timeEveryVoiceStep);
                return played;
            }

            boolean workSound = interval.type == 1 && !isTimeEveryWorkSoundSilent;
            boolean playSound = !played[0] && !isMuted && hasAnySound
                    && (!workSound && !timeEverySoundOff || workSound && workTimeEveryStep > 0);
            if (playSound) {
                int step = workSound ? workTimeEveryStep : timeEveryStep;
                if (step > 0) {
                    // the second has to be a whole number of steps before the end of the interval
                    int time = interval.time;
                    // Example with time 30 and step 10: seconds 20 and 10 match and 15 does not,
                    // as the loop steps 30, 20, 10 and stops once at or below the second.
                    playSound = false;
                    while (time > second) {
                        time -= step;
                        playSound = time == second;
                    }
                } else {
                    logImpossibleState("33." + workSound);
                    playSound = false;
                }
            }

            boolean workVibration = interval.type == 1 && workTimeEveryVibrationOn;
            boolean playVibration = !played[1] && vibrationEnabled
                    && (!workVibration && timeEveryVibrationOn || workVibration && workTimeEveryVibrationStep > 0);
            if (playVibration) {
                int step = workVibration ? workTimeEveryVibrationStep : timeEveryVibrationStep;
                if (step > 0) {
                    int time = interval.time;
                    playVibration = false;
                    while (time > second) {
                        time -= step;
                        playVibration = time == second;
                    }
                } else {
                    logImpossibleState("34." + workVibration);
                    playVibration = false;
                }
            }

            boolean workVoice = interval.type == 1 && workTimeEveryVoiceOn;
            boolean playVoice = !played[2] && !isMuted && voiceEnabled && ttsEnabled
                    && (!workVoice && timeEveryVoiceOn || workVoice && workTimeEveryVoiceStep > 0);
            if (playVoice) {
                int step = workVoice ? workTimeEveryVoiceStep : timeEveryVoiceStep;
                if (step > 0) {
                    int time = interval.time;
                    playVoice = false;
                    while (time > second) {
                        time -= step;
                        playVoice = time == second;
                    }
                } else {
                    logImpossibleState("35." + workVoice);
                    playVoice = false;
                }
            }

            if (playSound) {
                if (workSound) {
                    SoundPlayer2.playTimeEveryWorkSound();
                } else if (!timeEverySoundOff) {
                    SoundPlayer2.playTimeEveryEachSound();
                } else {
                    logImpossibleState("26." + interval.type);
                }
            }
            if (playVibration) {
                vibrateAsync(timeEveryVibrationMs, false);
            }
            if (playVoice) {
                // In elapsed mode the spoken number counts up: 20 left of a 30 s interval speaks
                // 10.
                if (showElapsedTime) {
                    spokenSecond = interval.time - second;
                }
                if (spokenSecond > 0) {
                    String text = spokenSecond > 59 && useMinutes
                            ? TimeFormatter.formatTtsTime(spokenSecond, false, false,
                            TimeFormatter.ttsLanguageEn.equals(LocalizedStrings.ttsLanguageLabel))
                            : String.valueOf(spokenSecond);
                    if (!AppUtils.isEmpty(text)) {
                        boolean playedBefore = played[0] || played[1];
                        if (!playSound && !playVibration && !playedBefore) {
                            // Steps under 6 seconds always use short speech.
                            TextToSpeechManager.getInstance().speakQueued(text,
                                    (workVoice ? workTimeEveryVoiceStep : timeEveryVoiceStep) < 6
                                            || shouldShortenSpeech(interval.time, (long) second));
                        } else {
                            pendingSpeech = () -> speakTimeEvery(text, workVoice, interval, second);
                            AppUtils.postDelayed(pendingSpeech,
                                    (playedBefore ? Math.max(lastSecondsVibrationMs, timeEveryVibrationMs)
                                            : timeEveryVibrationMs) + 25L);
                        }
                    } else {
                        logImpossibleState("8");
                    }
                }
            }
            return new boolean[]{playSound || played[0], playVibration || played[1], playVoice || played[2]};
        }
        return played;
    }

    private void speakTimeEvery(String text, boolean workStep, Interval interval, int second) {
        TextToSpeechManager.getInstance().speakQueued(text,
                (workStep ? workTimeEveryVoiceStep : timeEveryVoiceStep) < 6
                        || shouldShortenSpeech(interval.time, (long) second));
    }

    /**
     * Plays the sound at random moments of the interval; the moments are chosen once
     * from the configured range of gaps.
     */
    private boolean[] handleRandomSound(Interval interval, int second, boolean[] played) {
        if (interval == null) {
            logImpossibleState("41");
            return played;
        }
        if (!played[0] && hasAnySound && !isMuted && (!workRandomSoundInherited || !randomSoundOff)
                && !interval.isRepsMode && interval.time > 1) {
            // Runs only with valid ranges for both kinds; otherwise the values are logged and
            // nothing plays.
            if ((workRandomSoundInherited || workRandomMin > -1 && workRandomMax > -1)
                    && (randomSoundOff || randomMin > 0 && randomMax > 0)
                    && workRandomMin <= workRandomMax && randomMin <= randomMax) {
                boolean workSound = interval.type == 1 && !workRandomSoundInherited;
                boolean playSound = !workSound && !randomSoundOff
                        || workSound && workRandomMin > 0 && workRandomMax > 0;
                if (playSound) {
                    // Example: time 60 with gaps 10 to 20: gaps 15, 12 and 18 give moments 45, 33
                    // and 15; a further gap of 14 would reach 1, under 2, and ends the draw.
                    if (randomSoundTimes == null) {
                        int time = interval.time;
                        int min = workSound ? workRandomMin : randomMin;
                        int max = workSound ? workRandomMax : randomMax;
                        if (time <= 0 || min <= 0 || max <= 0 || max <= min) {
                            randomSoundTimes = new HashSet<>();
                            logImpossibleState("45." + time + "," + min + "," + max);
                            return played;
                        }
                        randomSoundTimes = new HashSet<>(time / min);
                        while (time > min) {
                            int gap = RandomHelper.randomInt(min, max);
                            if (gap < 1) {
                                logImpossibleState("43." + workSound + "," + gap);
                                break;
                            }
                            time -= gap;
                            if (time < 2) {
                                break;
                            }
                            randomSoundTimes.add(time);
                        }
                    }
                    HashSet<Integer> times = randomSoundTimes;
                    if (times != null && !times.isEmpty() && times.contains(second)) {
                        if (workSound) {
                            SoundPlayer2.playRandomWorkSound();
                        } else if (!randomSoundOff) {
                            SoundPlayer2.playRandomEachSound();
                        } else {
                            logImpossibleState("44." + interval.type);
                        }
                    } else {
                        playSound = false;
                    }
                }
                return new boolean[]{playSound || played[0], played[1], played[2]};
            }
            logImpossibleState("42." + workRandomMin + "," + workRandomMax + "," + randomMin + "," + randomMax);
        }
        return played;
    }

    /**
     * Plays the every-second cues. restricted is true on the interval's first second: sound then
     * needs the type's start sound silent, vibration needs state vibrations off and voice needs
     * interval speech off.
     */
    private void handleEverySecond(Interval interval, int second, boolean restricted, boolean[] played) {
        if (interval.isRepsMode) {
            return;
        }
        boolean workSound = interval.type == 1 && !isEverySecondWorkSoundSilent;
        boolean workVibration = interval.type == 1 && vibrateEverySecondWork;
        boolean workVoice = interval.type == 1 && voiceEverySecondWork;
        boolean playSound = !played[0] && !isMuted && hasAnySound && (workSound || !isEverySecondEachSoundSilent)
                && isSoundAllowedForType(interval, restricted);
        boolean playVibration = !played[1] && vibrationEnabled && (workVibration || vibrateEverySecondEach)
                && (!vibrateStates || !restricted);
        boolean playVoice = !played[2] && !isMuted && voiceEnabled && ttsEnabled
                && (workVoice || voiceEverySecondEach) && (!voiceCurrentInterval || !restricted);
        if (playSound) {
            if (workSound) {
                SoundPlayer2.playEverySecondWorkSound();
            } else if (!isEverySecondEachSoundSilent) {
                SoundPlayer2.playEverySecondEachSound();
            } else {
                logImpossibleState("27." + interval.type);
            }
        }
        if (playVibration) {
            vibrateAsync(everySecondVibrationMs, false);
        }
        if (playVoice) {
            // Elapsed mode counts up, so a 30 s interval speaks 10 at 20 left.
            if (showElapsedTime) {
                second = interval.time - second;
            }
            if (second > 0) {
                String text;
                if (second > 59 && useMinutes) {
                    text = TimeFormatter.formatTtsTime(second, false, false, false);
                } else {
                    text = String.valueOf(second);
                }
                if (!AppUtils.isEmpty(text)) {
                    boolean playedBefore = played[0] || played[1];
                    if (!playSound && !playVibration && !playedBefore) {
                        TextToSpeechManager.getInstance().speakNow(text);
                    } else {
                        pendingSpeech = () -> speakEverySecond(text);
                        AppUtils.postDelayed(pendingSpeech,
                                (playedBefore ? Math.max(timeEveryVibrationMs, everySecondVibrationMs)
                                        : everySecondVibrationMs) + 25L);
                    }
                } else {
                    logImpossibleState("9");
                }
            }
        }
    }

    private static void speakEverySecond(String text) {
        TextToSpeechManager.getInstance().speakNow(text);
    }

    /**
     * Plays the last seconds countdown: sound, vibration and voice (TTS or recorded numbers).
     */
    private boolean[] announceCountdown(Interval interval, int second, boolean restricted, boolean[] played,
                                        boolean forReps) {
        if (interval == null) {
            logImpossibleState("20");
            return played;
        }
        // Reps intervals get the countdown only from DelayTimer, which passes forReps.
        if (interval.isRepsMode && !forReps) {
            return played;
        }
        if (hasAnySound && (!isLastSecondsWorkSoundSilent && workLastSecondsCount <= -1
                || !lastSecondsSoundOff && lastSecondsCount <= 0)
                || vibrationEnabled && (workLastSecondsVibrationOn && workLastSecondsVibrationCount <= -1
                || lastSecondsVibrationOn && lastSecondsVibrationCount <= 0)
                || voiceEnabled && (workLastSecondsVoiceOn && workLastSecondsVoiceCount <= -1
                || lastSecondsVoiceOn && lastSecondsVoiceCount <= 0)) {
            logImpossibleState("6." + workLastSecondsCount + "," + lastSecondsCount + "," + workLastSecondsVibrationCount
                    + "," + lastSecondsVibrationCount + "," + workLastSecondsVoiceCount + "," + lastSecondsVoiceCount);
        }
        boolean workSound = interval.type == 1 && !isLastSecondsWorkSoundSilent;
        boolean workVibration = interval.type == 1 && workLastSecondsVibrationOn;
        boolean workVoice = interval.type == 1 && workLastSecondsVoiceOn;
        // A cue plays at every second up to its count: with 3, at 3, 2 and 1.
        boolean playSound = !played[0] && !isMuted && hasAnySound
                && (workSound ? workLastSecondsCount > 0 && second <= workLastSecondsCount
                : !lastSecondsSoundOff && second <= lastSecondsCount)
                && isSoundAllowedForType(interval, restricted);
        boolean playVibration = !played[1] && vibrationEnabled
                && (workVibration ? workLastSecondsVibrationCount > 0 && second <= workLastSecondsVibrationCount
                : lastSecondsVibrationOn && second <= lastSecondsVibrationCount)
                && (!vibrateStates || !restricted);
        boolean playVoice = !played[2] && !isMuted && voiceEnabled
                && (workVoice ? workLastSecondsVoiceCount > 0 && second <= workLastSecondsVoiceCount
                : lastSecondsVoiceOn && second <= lastSecondsVoiceCount)
                && (!voiceCurrentInterval || !restricted);
        if (playSound) {
            if (workSound) {
                SoundPlayer2.playLastSecondsWorkSound();
            } else if (!lastSecondsSoundOff) {
                SoundPlayer2.playLastSecondsEachSound();
            } else {
                logImpossibleState("29." + interval.type);
            }
        }
        if (playVibration) {
            vibrateAsync(lastSecondsVibrationMs, false);
        }
        if (playVoice) {
            boolean ttsReady = TextToSpeechManager.getInstance().isPrimaryReady();
            int soundId;
            // With text to speech, soundId is simply the nonzero second, used as the go-ahead for
            // speaking.
            if (ttsEnabled && ttsReady) {
                soundId = second;
            } else {
                if (ttsEnabled) {
                    TextToSpeechManager.getInstance().checkReady("10");
                }
                // Without text to speech, recorded numbers exist only for 1 to 5; other seconds
                // give 0 and nothing is spoken.
                switch (second) {
                    case 1:
                        soundId = com.lordaria.tabatatimer.R.raw.voice_one;
                        break;
                    case 2:
                        soundId = com.lordaria.tabatatimer.R.raw.voice_two;
                        break;
                    case 3:
                        soundId = com.lordaria.tabatatimer.R.raw.voice_three;
                        break;
                    case 4:
                        soundId = com.lordaria.tabatatimer.R.raw.voice_four;
                        break;
                    case 5:
                        soundId = com.lordaria.tabatatimer.R.raw.voice_five;
                        break;
                    default:
                        soundId = 0;
                        break;
                }
            }
            if (soundId != 0) {
                String text = second > 59 && useMinutes
                        ? TimeFormatter.formatTtsTime(second, false, false, false) : String.valueOf(second);
                boolean playedBefore = played[0] || played[1];
                if (!playSound && !playVibration && !playedBefore) {
                    if (ttsEnabled && ttsReady) {
                        if (!AppUtils.isEmpty(text)) {
                            TextToSpeechManager.getInstance().speakDelayed(text, second > 2 || forReps && second > 2);
                        } else {
                            logImpossibleState("40");
                        }
                    } else {
                        SoundPlayer2.playSoundId(soundId);
                    }
                } else {
                    pendingSpeech = () -> speakLastSeconds(ttsReady, text, second, forReps, soundId);
                    AppUtils.postDelayed(pendingSpeech,
                            (playedBefore ? Math.max(halfwayVibrationMs, lastSecondsVibrationMs)
                                    : lastSecondsVibrationMs) + 25L);
                }
            } else if (AppUtils.isDebug()) {
                logImpossibleState("28");
            }
        }
        return new boolean[]{playSound || played[0], playVibration || played[1], playVoice || played[2]};
    }

    private void speakLastSeconds(boolean ttsReady, String text, int second, boolean forReps, int soundId) {
        if (ttsEnabled && ttsReady) {
            if (!AppUtils.isEmpty(text)) {
                TextToSpeechManager.getInstance().speakDelayed(text, second > 2 || forReps && second > 2);
            } else {
                logImpossibleState("39");
            }
        } else {
            SoundPlayer2.playSoundId(soundId);
        }
    }

    /**
     * On an interval's first second a cue sound plays only when that type's start sound is silent,
     * so the two never play together; on other seconds every sound is allowed.
     */
    private boolean isSoundAllowedForType(Interval interval, boolean restricted) {
        if (!restricted) {
            return true;
        }
        switch (interval.type) {
            case 0:
                return isPrepareSoundSilent;
            case 1:
                return isWorkSoundSilent;
            case 2:
                return isRestSoundSilent;
            case 3:
                return isRestBetweenTabatasSoundSilent;
            case 4:
                return isCoolDownSoundSilent;
            default:
                logUndefinedState(interval.type, "4");
                return true;
        }
    }

    /**
     * Queues a vibration on the executor; weak vibrations pass under isWearEnabled even when phone
     * vibration is off.
     */
    private void vibrateAsync(long durationMs, boolean weak) {
        try {
            if ((vibrationEnabled || weak && isWearEnabled) && vibrator != null && executor != null
                    && !executor.isShutdown()) {
                executor.execute(() -> vibrateNow(durationMs, weak));
            }
        } catch (Throwable e) {
            Analytics.logException("251", e);
        }
    }

    /**
     * On Oreo and later, amplitude 1 makes the weak vibration and -1,
     * VibrationEffect.DEFAULT_AMPLITUDE, the normal one. The first vibration raises the executor
     * thread to priority -2.
     */
    private void vibrateNow(long durationMs, boolean weak) {
        try {
            if (hasVibrator || vibrator.hasVibrator()) {
                if (AppUtils.isAtLeastOreo()) {
                    vibrator.vibrate(VibrationEffect.createOneShot(durationMs, weak ? 1 : -1));
                } else {
                    vibrator.vibrate(durationMs);
                }
                if (raiseVibrationThreadPriority) {
                    if (android.os.Process.getThreadPriority(android.os.Process.myTid()) > -2) {
                        android.os.Process.setThreadPriority(-2);
                    }
                    raiseVibrationThreadPriority = false;
                }
            }
        } catch (Throwable e) {
            Analytics.logException("250", e);
            raiseVibrationThreadPriority = false;
        }
    }

    /**
     * Speaks the rep count for BPM intervals, counting up when showRepsElapsed; a result of 0 or
     * less is skipped.
     */
    private void handleReps(Interval interval, int rep) {
        if (interval.isRepsMode && interval.reps > 0 && interval.bpm > 0) {
            boolean workVoice = interval.type == 1 && voiceCountRepsWork;
            if (!isMuted && voiceEnabled && ttsEnabled && (workVoice || voiceCountRepsEach)) {
                if (showRepsElapsed) {
                    // With showRepsElapsed, reps 10 and rep 3 speak "7". A result of 0 or less is
                    // not spoken.
                    rep = interval.reps - rep;
                }
                if (rep > 0) {
                    String text = String.valueOf(rep);
                    if (!AppUtils.isEmpty(text)) {
                        TextToSpeechManager.getInstance().speakNow(text);
                    } else {
                        logImpossibleState("52");
                    }
                }
            }
        }
    }

    private void updateTimerState(boolean pauseAfterInterval, boolean delayStart) {
        // When music is off, the music is left as it is, neither started nor stopped.
        if (musicEnabled) {
            // The interval's music plays only while the timer runs, meaning not paused, not pausing
            // after the interval and not delaying its start, and the interval has music; in every
            // other case it is stopped.
            if (!isPaused && !pauseAfterInterval && !delayStart) {
                if (hasIntervalSound()) {
                    announceInterval();
                } else {
                    releaseAudio();
                }
            } else {
                releaseAudio();
            }
        }
    }

    /**
     * Returns whether the interval's type has music set that is not silent; a timed interval
     * without time has none.
     */
    private boolean hasIntervalSound() {
        if (ensureCurrentInterval(true, "44")) {
            if (currentInterval != null) {
                if (currentInterval.time <= 0 && !currentInterval.isRepsMode) {
                    return false;
                }
                String sound = null;
                switch (currentInterval.type) {
                    case 0: sound = prepareMusic; break;
                    case 1: sound = workMusic; break;
                    case 2: sound = restMusic; break;
                    case 3: sound = restBetweenTabatasMusic; break;
                    case 4: sound = coolDownMusic; break;
                    default: logUndefinedState(currentInterval.type, "3"); break;
                }
                if (AppUtils.isEmpty(sound)) {
                    logNullSound("12." + currentInterval.type);
                    return false;
                }
                return !SoundPlayer2.isSilentEntry(sound);
            }
        }

        return false;
    }

    /**
     * Starts the music of the current interval type; an unknown type is logged.
     */
    private void announceInterval() {
        if (ensureCurrentInterval(true, "53") && currentInterval != null) {
            switch (currentInterval.type) {
                case 0:
                    SoundPlayer2.playPrepareMusic();
                    break;

                case 1:
                    SoundPlayer2.playWorkMusic();
                    break;

                case 2:
                    SoundPlayer2.playRestMusic();
                    break;

                case 3:
                    SoundPlayer2.playRestBetweenTabatasMusic();
                    break;

                case 4:
                    SoundPlayer2.playCoolDownMusic();
                    break;

                default:
                    logUndefinedState(currentInterval.type, "6");
                    break;
            }
        }
    }

    /**
     * Stops music only when music or its button is on.
     */
    private void releaseAudio() {
        if (musicEnabled || hasMusicButton) {
            SoundPlayer2.stopMusic();
        }
    }

    private void startBeat(boolean pauseAfterInterval, boolean delayStart) {
        // Any running beat stops first, so only one beat is ever scheduled.
        cancelTicks();

        if (ensureCurrentInterval(true, "71") && currentInterval != null) {
            // type 5 is the finish state
            if (currentInterval.type == 5) {
                logFinishState("23");
                return;
            }

            boolean hasBpm = currentInterval.hasBpm();

            // Without its own bpm, the interval gets no beat when sound is off or when both
            // metronome sounds are silent, because no fallback tempo applies then.
            if (!hasBpm && (!hasAnySound || (isMetronomeWorkSoundSilent && isMetronomeEachSoundSilent))) {
                return;
            }

            // The tempo of each metronome sound that is on must be set. The work tempo must be
            // above -1 and the each tempo above 0, otherwise the state is logged and no beat
            // starts.
            if (!hasBpm && (((!isMetronomeWorkSoundSilent && metronomeWorkBpm <= -1) || (!isMetronomeEachSoundSilent && metronomeEachBpm <= 0)))) {
                logImpossibleState("48." + metronomeWorkBpm + "," + metronomeEachBpm);
                return;
            }

            if (!isPaused && !pauseAfterInterval && !delayStart) {
                boolean useWorkMetronome = currentInterval.type == 1 && !isMetronomeWorkSoundSilent;
                // The beat runs for an interval bpm. Otherwise it runs only when a fallback
                // applies: the each tempo when the work metronome does not apply and the each
                // metronome sound is on, or a positive work tempo for a work interval with the
                // work metronome sound on.
                boolean shouldUse = hasBpm || (!useWorkMetronome && !isMetronomeEachSoundSilent) || (useWorkMetronome && metronomeWorkBpm > 0);
                if (shouldUse) {
                    try {
                        // The beat thread is created once; its policies drop delayed and periodic
                        // tasks on shutdown and remove cancelled ones from the queue.
                        if (beatExecutor == null) {
                            beatExecutor = Executors.newScheduledThreadPool(1);
                            threadPriorityRaised = true;
                            try {
                                if (beatExecutor instanceof ScheduledThreadPoolExecutor) {
                                    ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = (ScheduledThreadPoolExecutor) beatExecutor;
                                    scheduledThreadPoolExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                                    scheduledThreadPoolExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
                                    scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
                                }
                            } catch (Throwable e) {
                                Analytics.logException("1634", e);
                            }
                        }

                        // The period is one beat, 60000 / bpm ms: 120 BPM beats every 500 ms, the
                        // first beat after one period.
                        long millis = Math.round(60000.0F / (hasBpm ? currentInterval.bpm : (useWorkMetronome ? metronomeWorkBpm : metronomeEachBpm)));

                        beatFuture = beatExecutor.scheduleAtFixedRate(this::onBeat, millis, millis, TimeUnit.MILLISECONDS);
                    } catch (Throwable e) {
                        Analytics.logException("1636", e);
                    }
                }
            }
        }
    }

    /**
     * Runs on the beat thread. Tempos above 60 use the start sound and slower ones the work or
     * each sound; a BPM interval with both metronome sounds silent still uses the start sound.
     */
    private void onBeat() {
        if (ensureCurrentInterval(true, "74") && currentInterval != null) {
            if (currentInterval.type == 5) {
                logFinishState("25");
                return;
            }
            if (isPaused) {
                logImpossibleState("53");
                return;
            }

            if (currentInterval.hasBpm()) {
                if (!isMuted && hasAnySound) {
                    if (currentInterval.type == 1 && !isMetronomeWorkSoundSilent) {
                        if (currentInterval.bpm > 60) {
                            SoundPlayer.playStartSound();
                        } else {
                            SoundPlayer.playWorkSound();
                        }
                    } else if (!isMetronomeEachSoundSilent) {
                        if (currentInterval.bpm > 60) {
                            SoundPlayer.playStartSound();
                        } else {
                            SoundPlayer.playEachSound();
                        }
                    } else {
                        SoundPlayer.playStartSound();
                    }
                }

                // Each beat counts down one rep on the main thread, off the beat thread, so sound
                // timing is not held up by state writes, and the last rep starts the next interval
                // where its timer and screen can run.
                AppUtils.runOnUiThread(this::advanceRepCounter);
            } else {
                if (!isMuted && hasAnySound) {
                    if (currentInterval.type == 1 && !isMetronomeWorkSoundSilent) {
                        if (metronomeWorkBpm > 60) {
                            SoundPlayer.playStartSound();
                        } else {
                            SoundPlayer.playWorkSound();
                        }
                    } else if (!isMetronomeEachSoundSilent) {
                        if (metronomeEachBpm > 60) {
                            SoundPlayer.playStartSound();
                        } else {
                            SoundPlayer.playEachSound();
                        }
                    } else {
                        logImpossibleState("49." + currentInterval.type);
                    }
                }
            }

            // The first beat raises the beat thread to urgent audio priority.
            if (threadPriorityRaised) {
                try {
                    int tid = android.os.Process.myTid();
                    if (android.os.Process.getThreadPriority(tid) > android.os.Process.THREAD_PRIORITY_URGENT_AUDIO) {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    }
                    threadPriorityRaised = false;
                } catch (Throwable e) {
                    Analytics.logException("1632", e);
                    threadPriorityRaised = false;
                }
            }
        }
    }

    /**
     * Counts down one rep: above 1 it stores the next count, at 1 the interval ends, and 0 or
     * below is logged.
     */
    private void advanceRepCounter() {
        if (ensureCurrentInterval(true, "75") && currentInterval != null
                && currentInterval.type != 5 && !isPaused && currentInterval.hasBpm()) {
            if (remainingReps > 1) {
                setCurrentRound(remainingReps - 1);
            } else if (remainingReps == 1) {
                resetRounds();
            } else if (remainingReps == 0) {
                logImpossibleState("54");
            } else {
                logImpossibleState("56");
                cancelTicks();
            }
        }
    }

    /**
     * Cancels the beat with interruption; an already cancelled future is left in the field.
     */
    private void cancelTicks() {
        if (beatFuture != null) {
            try {
                if (!beatFuture.isCancelled()) {
                    beatFuture.cancel(true);
                    beatFuture = null;
                }
            } catch (Throwable e) {
                Analytics.logException("1635", e);
            }
        }
    }

    /**
     * Applies a new reps-left value for a BPM interval: stores elapsed time and reps, redraws,
     * tells listeners with 51 and hands the voice checks to AppUtils.runInBackground.
     */
    public void setCurrentRound(int repsValue) {
        if (AppPreferences.isTimerStateCancelled()) {
            logTimerCancelled("15");
            cancelWorkout();
            return;
        }

        startPlayback(false, "12");

        if (repsValue == 0) {
            logImpossibleState("55");
            return;
        }

        if (ensureCurrentInterval(true, "76")) {
            if (currentInterval != null) {
                int intervalElapsedInSeconds;
                if (currentInterval.type == 5) {
                    intervalElapsedInSeconds = repsLeft;
                } else if (ensureIntervalList(true, "24") && intervals != null) {
                    ensureTabataIndex("20");
                    intervalElapsedInSeconds = TabataIntervals.calculateTimeUpTo(intervals, currentIntervalIndex, 0, repsValue);
                } else {
                    intervalElapsedInSeconds = 0;
                }

                SharedPreferences.Editor state = AppPreferences.editTimerState();
                AppPreferences.setTimerStateElapsedTime(state, intervalElapsedInSeconds);

                updateNotification(0, repsValue);

                // In countdownMode the wear notification is reposted for tempos of 60 BPM or less,
                // under the same total-time rule as timed intervals.
                boolean reload = countdownMode
                        && repsLeft > 0 && currentInterval.type != 5 && currentInterval.reps > 1
                        && currentInterval.bpm > 0 && currentInterval.bpm < 61
                        && repsValue <= TabataIntervals.calculateRepsDuration(currentInterval.reps, currentInterval.bpm) - elapsedSecondsToShowTotal
                        && TabataIntervals.calculateRepsDuration(currentInterval.reps, currentInterval.bpm) - elapsedSecondsToShowTotal >= elapsedSecondsToShowTotal;
                scheduleUpdate(countdownMode && reload, false);

                remainingReps = repsValue;
                AppPreferences.setTimerStateReps(state, remainingReps);
                if (state != null) {
                    state.apply();
                }

                notifyAction(51);

                if (!isMuted && voiceEnabled && (voiceCountRepsEach
                        || voiceCountRepsWork || voiceNextInterval || voiceHalfwayWork || voiceHalfwayEach)) {
                    if (currentInterval.type == 5) {
                        logFinishState("11");
                        return;
                    }
                    Interval interval = currentInterval;
                    int intervalIndex = currentIntervalIndex;
                    // The interval and index are copied so the background check uses this beat's
                    // values.
                    AppUtils.runInBackground(() -> checkIntervalState(interval, repsValue, intervalIndex));
                }
            }
        }
    }

    /**
     * Voice-only checks for one beat: the halfway voice, with sound and vibration passed as
     * already played, then with text to speech the up-next notice, and otherwise the rep count.
     */
    private void checkIntervalState(Interval interval, int repsValue, int intervalIndex) {
        try {
            boolean halfwayHandled = handleHalfway(interval, repsValue, true, new boolean[] {true, true, false})[2];
            if (!ttsEnabled) {
                return;
            }

            boolean upNextSpoken = announceUpcomingInterval(interval, intervalIndex, repsValue, true);
            if (!halfwayHandled && !upNextSpoken) {
                handleReps(interval, repsValue);
            }
        } catch (Throwable e) {
            Analytics.logException("266", e);
        }
    }

    /**
     * The last rep ended: reps are cleared and the next interval starts as if the interval ran
     * out.
     */
    public void resetRounds() {
        if (AppPreferences.isTimerStateCancelled()) {
            logTimerCancelled("16");
            cancelWorkout();
            return;
        }

        startPlayback(false, "13");

        remainingReps = 0;
        AppPreferences.setTimerStateReps(null, remainingReps);

        goToNextInterval(true);
    }

    /**
     * Sets an exact elapsed-realtime alarm that wakes the device even when idle, aimed at
     * DoNothingWakefulReceiver; a new call replaces the previous alarm, as the PendingIntent is
     * the same.
     */
    private void scheduleAlarm(long delay) {
        try {
            AlarmManager alarmManager = (AlarmManager) AppUtils.getContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, buildAlarmIntent());
            }
        } catch (Throwable e) {
            Analytics.logException("518", e);
        }
    }

    /**
     * Cancels the alarm set with the same PendingIntent.
     */
    private void cancelAlarm() {
        try {
            AlarmManager alarmManager = (AlarmManager) AppUtils.getContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(buildAlarmIntent());
            }
        } catch (Throwable e) {
            Analytics.logException("1437", e);
        }
    }

    /**
     * Stops cue sounds and speech; skipped while muted.
     */
    private void releaseFeedback() {
        if (!isMuted) {
            if (hasAnySound) {
                SoundPlayer2.stopAllSounds();
            }
            if (voiceEnabled && ttsEnabled) {
                TextToSpeechManager.getInstance().stopAll();
            }
        }
    }

    private PendingIntent buildAlarmIntent() {
        Intent myIntent = new Intent(AppUtils.getContext(), DoNothingWakefulReceiver.class);
        return PendingIntent.getBroadcast(AppUtils.getContext(), REQUEST_CODE_ALARM, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Each log helper writes a debug line and sends it to Analytics as an exception with a fixed
     * code; the method strings only tell call sites apart.
     */
    private void logUndefinedCommand(int command, String method) {
        Logger.d("command " + command + " is not defined in method " + method);
        Analytics.logException("252", new Exception("command " + command + " is not defined in method " + method));
    }

    private void logUndefinedState(int state, String method) {
        Logger.d("state " + state + " is not defined in method " + method);
        Analytics.logException("253", new Exception("state " + state + " is not defined in method " + method));
    }

    private void logNullBuilder(String method) {
        Logger.d("builder == null in method " + method);
        Analytics.logException("254", new Exception("builder == null in method " + method));
    }

    private void logInvalidIntervalIndex(String method) {
        Logger.d("currentIntervalIndex == -1 in method " + method);
        Analytics.logException("255", new Exception("currentIntervalIndex == -1 in method " + method));
    }

    /**
     * Logs all six stored vibration timings in one message.
     */
    private void logTabataState(String method) {
        final String message = method + "."
                + AppPreferences.getVibrationLastSecondsWorkTime(tabata) + ","
                + AppPreferences.getVibrationLastSecondsEachTime(tabata) + ","
                + AppPreferences.getVibrationTimeLeftWorkTime(tabata) + ","
                + AppPreferences.getVibrationTimeLeftEachTime(tabata) + ","
                + AppPreferences.getVibrationTimeEveryWorkTime(tabata) + ","
                + AppPreferences.getVibrationTimeEveryEachTime(tabata);
        Logger.d(message);
        Analytics.logException("256", new Exception(message));
    }

    private void logNullSound(String method) {
        Logger.d("sound == null or empty in method " + method);
        Analytics.logException("258", new Exception("sound == null or empty in method " + method));
    }

    private void logNullPrevNextDelay(String method) {
        Logger.d("prevNextDelayTimeInSeconds == null in method " + method);
        Analytics.logException("1102", new Exception("prevNextDelayTimeInSeconds == null in method " + method));
    }

    private void logNullVoiceParams(String method) {
        Logger.d("voice params == null in method " + method);
        Analytics.logException("259", new Exception("voice params == null in method " + method));
    }

    private void logNullNotificationManager(String method) {
        Logger.d("notificationManager == null in method " + method);
        Analytics.logException("260", new Exception("notificationManager == null in method " + method));
    }

    private void logNullAction(String method) {
        Logger.d("action == null in method " + method);
        Analytics.logException("261", new Exception("action == null in method " + method));
    }

    private void logUndefinedAction(String method, String action) {
        Logger.d("action " + action + " is not defined in method " + method);
        Analytics.logException("262", new Exception("action " + action + " is not defined in method " + method));
    }

    /**
     * showError also shows the generic error toast.
     */
    private void logNullInterval(boolean showError, String method) {
        Logger.d("interval == null in method " + method);
        Analytics.logException("263", new Exception("interval == null in method " + method));
        if (showError) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    private void logEmptyIntervals(boolean showError, String method) {
        Logger.d("intervals null or empty in method " + method);
        Analytics.logException("264", new Exception("intervals null or empty in method " + method));
        if (showError) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    private void logFinishState(String method) {
        Logger.d("finish state in method " + method);
        Analytics.logException("265", new Exception("finish state in method " + method));
    }

    private void logImpossibleState(String method) {
        Logger.d("should never happen in method " + method);
        Analytics.logException("500", new Exception("should never happen in method " + method));
    }

    private void logZeroResult(String method) {
        Logger.d("res 0 in method " + method);
        Analytics.logException("510", new Exception("res 0 in method " + method));
    }

    private void logTimerCancelled(String method) {
        Logger.d("timer state cancelled in method " + method);
        Analytics.logException("1217", new Exception("timer state cancelled in method " + method));
    }

    private void logStopService(String method) {
        Logger.d("stop service in method " + method);
        Analytics.logException("1218", new Exception("stop service in method " + method));
    }

    private static void logButtonWhileStopped(String method) {
        Logger.d("button has been pressed when the service is not running in method " + method);
        Analytics.logException("1219", new Exception("button has been pressed when the service is not running in method " + method));
    }

    private static void logNullStartIntent() {
        Logger.d("onStartCommand called with intent.getAction() == null");
        Analytics.logException("461", new Exception("onStartCommand called with intent.getAction() == null"));
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // counts down the delay before a deferred start
    class DelayTimer extends TickTimer {

        public DelayTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (AppPreferences.isTimerStateCancelled()) {
                logTimerCancelled("14");
                cancelWorkout();
                return;
            }

            if (delayedStartTask != null && (intervalCountdown == null || !intervalCountdown.isRunning())) {
                // Adds back the 25 ms trimmed in startDelay before rounding: 4975 ms reads as 5.
                int secondsLeft = Math.round((millisUntilFinished + 25L) / 1000f);

                // The announcement is skipped for zero and for the second held in
                // lastDelayedRound. It needs sound or voice while unmuted, or vibration.
                if (secondsLeft != lastDelayedRound && secondsLeft != 0
                        && ((!isMuted && (hasAnySound || voiceEnabled)) || vibrationEnabled)
                        && ensureCurrentInterval(true, "70") && currentInterval != null) {
                    if (currentInterval.type == 5) {
                        logFinishState("22");
                        return;
                    }

                    try {
                        // forReps lets the countdown run for reps intervals too.
                        announceCountdown(currentInterval, secondsLeft, false, new boolean[] {false, false, false}, true);
                    } catch (Throwable e) {
                        Analytics.logException("1505", e);
                    }
                }
                return;
            }

            cancelDelayTimer();
        }

        /**
         * Nothing happens at the end; onDelayFinished restarts the timer.
         */
        @Override
        public void onFinish() {
        }
    }

    // counts down the time of the current interval
    class IntervalCountdown extends TickTimer {

        public IntervalCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Handles one second of a timed interval: redraws, stores the seconds left, tells
         * listeners and hands the cue checks to AppUtils.runInBackground.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (AppPreferences.isTimerStateCancelled()) {
                logTimerCancelled("12");
                cancelWorkout();
                return;
            }

            startPlayback(false, "12");

            // Rounds with the 25 ms added back; 0 is left to onFinish.
            int secondsLeft = Math.round((millisUntilFinished + 25L) / 1000f);
            if (secondsLeft == 0) {
                return;
            }

            updateRemainingValue(secondsLeft, 0);
            updateNotification(secondsLeft, 0);

            boolean reload = false;
            // countdownMode reposts the wear notification each second once the total time shows.
            if (countdownMode) {
                if (!ensureCurrentInterval(true, "66") || currentInterval == null) {
                    return;
                }

                ensureTabataIndex("9");

                reload = !currentInterval.isRepsMode
                        && repsLeft > 0 && currentInterval.type != 5
                        && secondsLeft <= currentInterval.time - elapsedSecondsToShowTotal
                        && currentInterval.time - elapsedSecondsToShowTotal >= elapsedSecondsToShowTotal;
            }
            scheduleUpdate(countdownMode && reload, false);

            intervalSecondsLeft = secondsLeft;
            AppPreferences.setTimerStateTime(null, intervalSecondsLeft);

            notifyAction(51);

            // every second tick re-checks the cues of the current interval
            if (isVoiceActive() && secondsLeft % 2 == 0 && ensureCurrentInterval(true, "67")
                    && currentInterval != null && secondsLeft != currentInterval.time) {
                if (isRepsAnnouncePending(currentInterval)) {
                    scheduleRepsAnnounce(currentInterval);
                }
            }

            // Cues are checked only when something can play: unmuted sound or voice, or vibration.
            if (!isMuted && (hasAnySound || voiceEnabled) || vibrationEnabled) {
                if (!countdownMode) {
                    if (!ensureCurrentInterval(true, "68") || currentInterval == null) {
                        return;
                    }

                    ensureTabataIndex("5");
                }

                if (currentInterval != null && currentInterval.type == 5) {
                    logFinishState("11");
                    return;
                }

                // Copies keep the background check on this tick's interval even if the timer moves
                // on meanwhile.
                Interval interval = currentInterval;
                int intervalIndex = currentIntervalIndex;
                AppUtils.runInBackground(() -> checkIntervalTransitions(interval, intervalIndex, secondsLeft));
            }
        }

        /**
         * Runs one second's cues in order: up next, time left, halfway, last seconds, time every,
         * random and every second. Each step gets the flags of what already played, so later steps
         * skip a channel already used, and the chain stops once sound, vibration and voice have
         * all played. An up-next phrase counts as the time-left speech.
         */
        private void checkIntervalTransitions(Interval interval, int intervalIndex, int secondsLeft) {
            try {
                boolean upNextSpoken = announceUpcomingInterval(interval, intervalIndex, secondsLeft, false);

                boolean isIntervalStart = secondsLeft == interval.time && !interval.isRepsMode;
                boolean[] soundsDelivered = handleIntervalStart(interval, secondsLeft, isIntervalStart, upNextSpoken);
                if (soundsDelivered[0] && soundsDelivered[1] && soundsDelivered[2]) {
                    return;
                }

                boolean[] soundsDeliveredHalfway = handleHalfway(interval, secondsLeft, false, soundsDelivered);
                if (soundsDeliveredHalfway[0] && soundsDeliveredHalfway[1] && soundsDeliveredHalfway[2]) {
                    return;
                }

                boolean[] soundsDeliveredCountdown = announceCountdown(interval, secondsLeft, isIntervalStart, soundsDeliveredHalfway, false);
                if (soundsDeliveredCountdown[0] && soundsDeliveredCountdown[1] && soundsDeliveredCountdown[2]) {
                    return;
                }

                boolean[] soundsDeliveredTimeEvery = handleTimeEvery(interval, secondsLeft, soundsDeliveredCountdown);
                if (soundsDeliveredTimeEvery[0] && soundsDeliveredTimeEvery[1] && soundsDeliveredTimeEvery[2]) {
                    return;
                }

                boolean[] soundsDeliveredRandom = handleRandomSound(interval, secondsLeft, soundsDeliveredTimeEvery);
                if (soundsDeliveredRandom[0] && soundsDeliveredRandom[1] && soundsDeliveredRandom[2]) {
                    return;
                }

                handleEverySecond(interval, secondsLeft, isIntervalStart, soundsDeliveredRandom);
            } catch (Throwable e) {
                Analytics.logException("266", e);
            }
        }

        /**
         * The interval ran out: its stored seconds and reps are cleared and goToNextInterval(true)
         * starts the next one, keeping the last cues playing.
         */
        @Override
        public void onFinish() {
            if (AppPreferences.isTimerStateCancelled()) {
                logTimerCancelled("13");
                cancelWorkout();
                return;
            }

            startPlayback(false, "13");

            intervalSecondsLeft = 0;
            remainingReps = 0;

            SharedPreferences.Editor state = AppPreferences.editTimerState();
            AppPreferences.setTimerStateTime(state, intervalSecondsLeft);
            AppPreferences.setTimerStateReps(state, remainingReps);
            if (state != null) {
                state.apply();
            }

            goToNextInterval(true);
        }
    }

}
