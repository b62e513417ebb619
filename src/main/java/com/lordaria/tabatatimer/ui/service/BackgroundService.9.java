package com.lordaria.tabatatimer.ui.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;

import androidx.core.app.AlarmManagerCompat;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.util.AdManager;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.SoundPlayer;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TickTimer;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundService extends Service implements
        TimerListenerRegistry.StateListener,
        AdManager.InterstitialCallback {

    private static final int REQUEST_CODE_ALARM = 0;

    private int bpmSecondary;
    private int intervalCount;
    private int pauseCount;
    private int lastDelayedRound;
    private Vibrator vibrator;
    private ExecutorService executor;
    private ExecutorService alarmExecutor;
    private IntervalCountdown intervalCountdown;
    private DelayTimer delayTimer;
    private ScheduledExecutorService beatExecutor;
    private ScheduledFuture<?> beatFuture;
    private ArrayList<Interval> intervals;
    private long elapsedMillis;
    private boolean hasCoolDownPhaseSound;
    private boolean hasAnySound;
    private Interval currentInterval;
    private boolean isPaused;
    private int intervalElapsed;
    private int remainingReps;
    private int repsLeft;
    private boolean isMuted;
    private boolean threadPriorityRaised;
    private Runnable delayedStartTask;
    private long intervalStartTime;
    private boolean altTypeEnabled;
    private boolean altTypeDelayed;
    private boolean endCountdownEnabled;
    private boolean hasVibration;
    private boolean countdownEnabled;
    private boolean countdownMode;
    private boolean isVibrationForTimeLeftOnly;
    private boolean isVibrationForEverySecondOnly;
    private boolean hasVibrationSettings;
    private String workDescription;
    private String restDescription;
    private String coolDownDescription;
    private String cooldownSound;
    private String finishSound;
    private boolean cycleWarnSpeakEnabled;
    private int elapsedSecondsToShowTotal;
    private Tabata tabata;
    private long lastTickTime;
    private long lastUpdateTime;
    private long elapsedOffsetMillis;
    private long pausedMillis;
    private int iconSize;
    /**
     * -1 marks a value not yet set. 0 and above are real values.
     */
    private int bpmPrimary = -1;
    private int lastSpokenSecond = -1;
    private int eachVibrationCue = -1;
    private int lastBeepSecond = -1;
    private int lastVibrationSecond = -1;
    private int currentIntervalIndex = -1;
    private boolean isPauseVoiceEnabled = true;
    private boolean isCoolDownVoiceEnabled = true;

    /**
     * True only when the current interval has a non-empty sound entry for its type that is not the
     * silent entry. A zero-time interval not in reps mode counts as having no sound.
     */
    private boolean hasIntervalSound() {
        if (ensureCurrentInterval(true, "44")) {
            if (currentInterval != null) {
                if (currentInterval.time <= 0 && !currentInterval.isRepsMode) {
                    return false;
                }
                String sound = null;
                switch (currentInterval.type) {
                    case 0: sound = workDescription; break;
                    case 1: sound = restDescription; break;
                    case 2: sound = coolDownDescription; break;
                    case 3: sound = cooldownSound; break;
                    case 4: sound = finishSound; break;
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

    private void announceInterval() {
        if (ensureCurrentInterval(true, "53") && currentInterval != null) {
            switch (currentInterval.type) {
                case 0:
                    SoundPlayer2.playFirstLoopMusic();
                    break;

                case 1:
                    SoundPlayer2.playSecondLoopMusic();
                    break;

                case 2:
                    SoundPlayer2.playThirdLoopMusic();
                    break;

                case 3:
                    SoundPlayer2.playFourthLoopMusic();
                    break;

                case 4:
                    SoundPlayer2.playFifthLoopMusic();
                    break;

                default:
                    logUndefinedState(currentInterval.type, "6");
                    break;
            }
        }
    }

    private void releaseAudio() {
        if (hasVibrationSettings || hasCoolDownPhaseSound) {
            SoundPlayer2.stopMusic();
        }
    }

    private void startBeat(boolean skipIntervalType, boolean isReadyInterval) {
        // Any running beat is stopped first, so at most one periodic beat is scheduled.
        cancelBeat();

        if (ensureCurrentInterval(true, "71") && currentInterval != null) {
            // type 5 is the finish state
            if (currentInterval.type == 5) {
                logFinishState("23");
                return;
            }

            boolean hasBpm = currentInterval.hasBpm();

            // Without its own bpm, the interval gets no beat when sound is off or when both voice
            // flags are on, because no fallback tempo applies then.
            if (!hasBpm && (!hasAnySound || (isPauseVoiceEnabled && isCoolDownVoiceEnabled))) {
                return;
            }

            // The fallback tempo for a disabled voice must be set. The primary tempo must be above
            // -1 and the secondary above 0, otherwise the state is logged and no beat starts.
            if (!hasBpm && (((!isPauseVoiceEnabled && bpmPrimary <= -1) || (!isCoolDownVoiceEnabled && bpmSecondary <= 0)))) {
                logImpossibleState("48." + bpmPrimary + "," + bpmSecondary);
                return;
            }

            if (!isPaused && !skipIntervalType && !isReadyInterval) {
                boolean isWorkVoiceEnabled = currentInterval.type == 1 && !isPauseVoiceEnabled;
                // The beat runs for an interval bpm. Otherwise it runs only when a fallback
                // applies: the secondary tempo when neither voice flag for this interval is set,
                // or a positive primary tempo for a rest-type interval with pause voice off.
                boolean shouldUse = hasBpm || (!isWorkVoiceEnabled && !isCoolDownVoiceEnabled) || (isWorkVoiceEnabled && bpmPrimary > 0);
                if (shouldUse) {
                    try {
                        // One single-thread scheduler is created lazily and reused.
                        // threadPriorityRaised makes the first onBeat on that thread raise its
                        // priority once.
                        if (beatExecutor == null) {
                            beatExecutor = Executors.newScheduledThreadPool(1);
                            threadPriorityRaised = true;
                            try {
                                if (beatExecutor instanceof ScheduledThreadPoolExecutor) {
                                    ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = (ScheduledThreadPoolExecutor) beatExecutor;
                                    // After shutdown, no queued or periodic beat may still run.
                                    // Cancelled beats are removed from the queue at once instead
                                    // of waiting for their due time.
                                    scheduledThreadPoolExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                                    scheduledThreadPoolExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
                                    scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
                                }
                            } catch (Throwable e) {
                                Analytics.logException("1634", e);
                            }
                        }

                        // Beat period in milliseconds is 60000 divided by the tempo, rounded. For
                        // example, 90 bpm gives 666.67, so 667 ms, and 60 bpm gives 1000 ms. The
                        // guards above keep the divisor positive on every path that reaches this
                        // line.
                        long millis = Math.round(60000.0F / (hasBpm ? currentInterval.bpm : (isWorkVoiceEnabled ? bpmPrimary : bpmSecondary)));

                        // At a fixed rate, the first beat comes one period after the start, not
                        // immediately.
                        beatFuture = beatExecutor.scheduleAtFixedRate(this::onBeat, millis, millis, TimeUnit.MILLISECONDS);
                    } catch (Throwable e) {
                        Analytics.logException("1636", e);
                    }
                }
            }
        }
    }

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
                    if (currentInterval.type == 1 && !isPauseVoiceEnabled) {
                        // Tempos above 60 bpm use the start sound on every beat. Slower tempos use
                        // the work or each sound.
                        if (currentInterval.bpm > 60) {
                            SoundPlayer.playStartSound();
                        } else {
                            SoundPlayer.playWorkSound();
                        }
                    } else if (!isCoolDownVoiceEnabled) {
                        if (currentInterval.bpm > 60) {
                            SoundPlayer.playStartSound();
                        } else {
                            SoundPlayer.playEachSound();
                        }
                    } else {
                        SoundPlayer.playStartSound();
                    }
                }

                // Each beat counts down one rep off the beat thread, so sound timing is not held
                // up by state writes.
                AppUtils.runInBackground(this::advanceRepCounter);
            } else {
                if (!isMuted && hasAnySound) {
                    if (currentInterval.type == 1 && !isPauseVoiceEnabled) {
                        if (bpmPrimary > 60) {
                            SoundPlayer.playStartSound();
                        } else {
                            SoundPlayer.playWorkSound();
                        }
                    } else if (!isCoolDownVoiceEnabled) {
                        if (bpmSecondary > 60) {
                            SoundPlayer.playStartSound();
                        } else {
                            SoundPlayer.playEachSound();
                        }
                    } else {
                        logImpossibleState("49." + currentInterval.type);
                    }
                }
            }

            // The priority runs on the beat thread itself, so raising it once covers all later
            // beats on that thread. The flag is cleared even on failure, so it is tried only once.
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

    private void advanceRepCounter() {
        if (ensureCurrentInterval(true, "75") && currentInterval != null
                && currentInterval.type != 5 && !isPaused && currentInterval.hasBpm()) {
            // More than one rep left counts down one rep. The last rep moves on to the next
            // interval. Zero is logged, and a negative count is logged and stops the beat.
            if (remainingReps > 1) {
                setCurrentRound(remainingReps - 1);
            } else if (remainingReps == 1) {
                resetRounds();
            } else if (remainingReps == 0) {
                logImpossibleState("54");
            } else {
                logImpossibleState("56");
                cancelBeat();
            }
        }
    }

    private void cancelBeat() {
        if (beatFuture != null) {
            try {
                if (!beatFuture.isCancelled()) {
                    // Cancel with interrupt. The reference is cleared only when this call did the
                    // cancelling.
                    beatFuture.cancel(true);
                    beatFuture = null;
                }
            } catch (Throwable e) {
                Analytics.logException("1635", e);
            }
        }
    }

    public void setCurrentRound(int repsValue) {
        // A cancelled timer state ends the workout before anything is played or stored.
        if (AppPreferences.isTimerStateCancelled()) {
            logTimerCancelled("15");
            cancelWorkout();
            return;
        }

        startPlayback(false, "12");

        // Zero reps are never stored. Reaching the end goes through resetRounds.
        if (repsValue == 0) {
            logImpossibleState("55");
            return;
        }

        if (ensureCurrentInterval(true, "76")) {
            if (currentInterval != null) {
                int intervalElapsedInSeconds;
                // A finish interval uses repsLeft. Other intervals sum the time up to the current
                // index, so the current interval index is ensured first.
                if (currentInterval.type == 5) {
                    intervalElapsedInSeconds = repsLeft;
                } else if (ensureIntervalList(true, "24") && intervals != null) {
                    ensureTabataIndex("20");
                    intervalElapsedInSeconds = TabataIntervals.calculateTimeUpTo(intervals, currentIntervalIndex, 0, repsValue);
                } else {
                    intervalElapsedInSeconds = 0;
                }

                // Elapsed time and reps are written into one editor and applied together. The
                // editor may be null, so apply is guarded.
                SharedPreferences.Editor state = AppPreferences.editTimerState();
                AppPreferences.setTimerStateElapsedTime(state, intervalElapsedInSeconds);

                updateNotification(0, repsValue);

                // Reload only in countdown mode, for a timed-rep interval of 1 to 60 bpm with more
                // than one rep. The reps duration minus elapsedSecondsToShowTotal must be at least
                // elapsedSecondsToShowTotal, and repsValue must not exceed that difference. With a
                // duration of 20 and a threshold of 5, reload holds for repsValue 15 and below.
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

                if (!isMuted && hasVibration && (isVibrationForEverySecondOnly
                        || isVibrationForTimeLeftOnly || endCountdownEnabled || altTypeEnabled || altTypeDelayed)) {
                    if (currentInterval.type == 5) {
                        logFinishState("11");
                        return;
                    }
                    // Interval and index are captured now, because the fields can change before
                    // the background task runs.
                    Interval interval = currentInterval;
                    int cycle = currentIntervalIndex;
                    AppUtils.runInBackground(() -> checkIntervalState(interval, repsValue, cycle));
                }
            }
        }
    }

    private void checkIntervalState(Interval interval, int repsValue, int cycle) {
        try {
            // The third flag returned by handleHalfway shows whether a halfway cue went out. If
            // so, the reps are not spoken again.
            boolean halfwayHandled = handleHalfway(interval, repsValue, true, new boolean[] {true, true, false})[2];
            if (!countdownEnabled) {
                return;
            }

            boolean isIntervalContainerSwipeRight = announceUpcomingInterval(interval, cycle, repsValue, true);
            if (!halfwayHandled && !isIntervalContainerSwipeRight) {
                speakReps(interval, repsValue);
            }
        } catch (Throwable e) {
            Analytics.logException("266", e);
        }
    }

    public void resetRounds() {
        if (AppPreferences.isTimerStateCancelled()) {
            logTimerCancelled("16");
            cancelWorkout();
            return;
        }

        startPlayback(false, "13");

        // Reps are set to zero before advancing, so the next interval starts with no leftover
        // count.
        remainingReps = 0;
        AppPreferences.setTimerStateReps(null, remainingReps);

        goToNextInterval(true);
    }

    private void scheduleAlarm(long delay) {
        try {
            AlarmManager alarmManager = (AlarmManager) AppUtils.getContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // The alarm uses elapsed realtime, which keeps counting in deep sleep, and the
                // wake-up type wakes the device when it fires.
                AlarmManagerCompat.b(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, buildAlarmIntent());
            }
        } catch (Throwable e) {
            Analytics.logException("518", e);
        }
    }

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

    private void releaseFeedback() {
        if (!isMuted) {
            if (hasAnySound) {
                SoundPlayer2.stopAllSounds();
            }
            // Speech is stopped only when vibration and countdown are both on.
            if (hasVibration && countdownEnabled) {
                TextToSpeechManager.getInstance().stopAll();
            }
        }
    }

    private PendingIntent buildAlarmIntent() {
        Intent myIntent = new Intent(AppUtils.getContext(), DoNothingWakefulReceiver.class);
        // The fixed request code and target give the same PendingIntent each time. cancelAlarm
        // therefore matches the alarm set by scheduleAlarm, and FLAG_UPDATE_CURRENT reuses it
        // instead of adding a new one.
        return PendingIntent.getBroadcast(AppUtils.getContext(), REQUEST_CODE_ALARM, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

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
     * Binding is not supported, so the service only runs through start commands.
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

            // The delay timer announces only while a deferred start is pending and the interval
            // countdown is not running. Otherwise it stops itself.
            if (delayedStartTask != null && (intervalCountdown == null || !intervalCountdown.isRunning())) {
                // Adding 25 ms before rounding moves the cut-off for rounding up. 2480 ms becomes
                // 2.505, so 3, while 2470 ms becomes 2.495, so 2. A tick that fires slightly early
                // still counts as the intended second.
                int intervalElapsedInSeconds = Math.round((millisUntilFinished + 25L) / 1000f);

                // The announcement is skipped for zero and for the second held in
                // lastDelayedRound. It needs sound or vibration while unmuted, or cycle warning
                // speech.
                if (intervalElapsedInSeconds != lastDelayedRound && intervalElapsedInSeconds != 0
                        && ((!isMuted && (hasAnySound || hasVibration)) || cycleWarnSpeakEnabled)
                        && ensureCurrentInterval(true, "70") && currentInterval != null) {
                    if (currentInterval.type == 5) {
                        logFinishState("22");
                        return;
                    }

                    try {
                        // An exception in one announcement is logged so the delay ticks keep
                        // running.
                        announceCountdown(currentInterval, intervalElapsedInSeconds, false, new boolean[] {false, false, false}, true);
                    } catch (Throwable e) {
                        Analytics.logException("1505", e);
                    }
                }
                return;
            }

            stopDelayTimer();
        }

        @Override
        public void onFinish() {
        }
    }

    // counts down the time of the current interval
    class IntervalCountdown extends TickTimer {

        public IntervalCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (AppPreferences.isTimerStateCancelled()) {
                logTimerCancelled("12");
                cancelWorkout();
                return;
            }

            startPlayback(false, "12");

            // Same rounding as the delay timer. 975 ms left gives 1.0, so 1, and 474 ms gives
            // 0.499, so 0. The 0 case is skipped just below.
            int intervalElapsedInSeconds = Math.round((millisUntilFinished + 25L) / 1000f);
            // A zero here is left to onFinish, which stores zero time and advances to the next
            // interval.
            if (intervalElapsedInSeconds == 0) {
                return;
            }

            updateRemainingValue(intervalElapsedInSeconds, 0);
            updateNotification(intervalElapsedInSeconds, 0);

            boolean reload = false;
            if (countdownMode) {
                if (!ensureCurrentInterval(true, "66") || currentInterval == null) {
                    return;
                }

                ensureTabataIndex("9");

                // Same rule as the reps case, using the interval time. With time 30 and threshold
                // 5, reload holds from 25 seconds down to 1.
                reload = !currentInterval.isRepsMode
                        && repsLeft > 0 && currentInterval.type != 5
                        && intervalElapsedInSeconds <= currentInterval.time - elapsedSecondsToShowTotal
                        && currentInterval.time - elapsedSecondsToShowTotal >= elapsedSecondsToShowTotal;
            }
            scheduleUpdate(countdownMode && reload, false);

            intervalElapsed = intervalElapsedInSeconds;
            AppPreferences.setTimerStateTime(null, intervalElapsed);

            notifyAction(51);

            // every second tick re-checks the cues of the current interval
            if (needsPeriodicCheck() && intervalElapsedInSeconds % 2 == 0 && ensureCurrentInterval(true, "67")
                    && currentInterval != null && intervalElapsedInSeconds != currentInterval.time) {
                if (isCueOutdated(currentInterval)) {
                    updateCues(currentInterval);
                }
            }

            if (!isMuted && (hasAnySound || hasVibration) || cycleWarnSpeakEnabled) {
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

                Interval interval = currentInterval;
                int cycle = currentIntervalIndex;
                // Values are captured for the background check, because later ticks may replace
                // currentInterval first.
                AppUtils.runInBackground(() -> checkIntervalTransitions(interval, cycle, intervalElapsedInSeconds));
            }
        }

        private void checkIntervalTransitions(Interval interval, int cycle, int intervalElapsedInSeconds) {
            try {
                // Each stage gets the three delivered flags of the earlier stages. Once all three
                // are set, the remaining stages are skipped.
                boolean isIntervalContainerSwipeRight = announceUpcomingInterval(interval, cycle, intervalElapsedInSeconds, false);

                // This is true when the remaining seconds equal the full time of a timed interval.
                // It is never true in reps mode.
                boolean isIntervalEnded = intervalElapsedInSeconds == interval.time && !interval.isRepsMode;
                boolean[] soundsDelivered = checkIntervalSounds(interval, intervalElapsedInSeconds, isIntervalEnded, isIntervalContainerSwipeRight);
                if (soundsDelivered[0] && soundsDelivered[1] && soundsDelivered[2]) {
                    return;
                }

                boolean[] soundsDeliveredHalfway = handleHalfway(interval, intervalElapsedInSeconds, false, soundsDelivered);
                if (soundsDeliveredHalfway[0] && soundsDeliveredHalfway[1] && soundsDeliveredHalfway[2]) {
                    return;
                }

                boolean[] soundsDeliveredCountdown = announceCountdown(interval, intervalElapsedInSeconds, isIntervalEnded, soundsDeliveredHalfway, false);
                if (soundsDeliveredCountdown[0] && soundsDeliveredCountdown[1] && soundsDeliveredCountdown[2]) {
                    return;
                }

                boolean[] soundsDeliveredCountdownZipper = handleCountdown(interval, intervalElapsedInSeconds, soundsDeliveredCountdown);
                if (soundsDeliveredCountdownZipper[0] && soundsDeliveredCountdownZipper[1] && soundsDeliveredCountdownZipper[2]) {
                    return;
                }

                boolean[] soundsDeliveredSpeech = handleRangeSpeech(interval, intervalElapsedInSeconds, soundsDeliveredCountdownZipper);
                if (soundsDeliveredSpeech[0] && soundsDeliveredSpeech[1] && soundsDeliveredSpeech[2]) {
                    return;
                }

                handleIntervalSpeech(interval, intervalElapsedInSeconds, isIntervalEnded, soundsDeliveredSpeech);
            } catch (Throwable e) {
                Analytics.logException("266", e);
            }
        }

        @Override
        public void onFinish() {
            if (AppPreferences.isTimerStateCancelled()) {
                logTimerCancelled("13");
                cancelWorkout();
                return;
            }

            startPlayback(false, "13");

            // Time and reps are cleared together in one apply before moving on. A restart from
            // stored state then sees no leftover values.
            intervalElapsed = 0;
            remainingReps = 0;

            SharedPreferences.Editor state = AppPreferences.editTimerState();
            AppPreferences.setTimerStateTime(state, intervalElapsed);
            AppPreferences.setTimerStateReps(state, remainingReps);
            if (state != null) {
                state.apply();
            }

            goToNextInterval(true);
        }
    }
}
