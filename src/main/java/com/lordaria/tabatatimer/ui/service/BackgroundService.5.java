package com.lordaria.tabatatimer.ui.service;

import android.app.Service;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.util.AdManager;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;

/**
 * Foreground service that runs a workout. It reacts to numeric commands through onState and shows
 * its state in one notification, plus a second one when isWearEnabled2 is set.
 */
public class BackgroundService extends Service implements TimerListenerRegistry.StateListener, AdManager.InterstitialCallback {
    private int iconSize;
    private int cycleWarnStart;
    private int totalTime;
    private int elapsedTotalTime;
    private int remainingTotalTime;
    private ExecutorService executor;
    private ArrayList<Interval> intervals;
    private long intervalStartTime;
    private boolean autoPaused;
    private boolean countingDown;
    private boolean countingDownReps;
    private boolean isCountingUp;
    private boolean isSimpleMode;
    private boolean hasPendingChange;
    private boolean isSoundForRest;
    private int sound0Index;
    private int sound1Index;
    private int sound2Index;
    private int sound3Index;
    private int sound4Index;
    private int sound5Index;
    private boolean hasAnySound;
    private Interval currentInterval;
    private boolean isPaused;
    private int intervalElapsed;
    private int remainingReps;
    private boolean isMuted;
    private boolean finishedByUser;
    private int lastIntervalIndex;
    private Runnable stopRunnable;
    private Runnable stopServiceRunnable;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationCompat.Builder notificationBuilder2;
    private NotificationManagerCompat notificationManager2;
    private boolean serviceStarted;
    private long lastIntervalStartTime;
    private boolean hasVibration;
    private boolean endWarnEnabled;
    private boolean startSoundEnabled;
    private boolean isVoiceEnabled;
    private boolean countdownEnabled;
    private boolean isWearEnabled2;
    private HashSet<Integer> halfwayTimes;
    private boolean hasVibrationSettings;
    private boolean cycleWarnSpeakAvailable;
    private boolean cycleWarnSpeakEnabled;
    private boolean startVoiceEnabled;
    private Tabata tabata;
    private long lastTickTime;
    private long elapsedMillis;
    private long finishSoundFadeMillis;
    private int progressMax;
    private int progressValue;
    /**
     * -1 means no interval index is known yet. ensureTabataIndex then reloads it from the saved
     * timer state.
     */
    private int currentIntervalIndex = -1;
    private int tabataNumber = 1;
    private int cycleNumber = 1;

    /**
     * With no delay and no finish, playback stops at once. Otherwise stopPlayback is posted to run
     * after delayMillis.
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

    private void stopPlayback() {
        // Action 54 is sent here only. The stop below passes false so it is not sent a second
        // time.
        if (finishedByUser) {
            notifyAction(54);
        }
        AdManager.showInterstitial();
        scheduleStopService(0, false);
    }

    /**
     * A delay of 0 stops right away. Any other delay posts finishServiceDelayed, and if posting
     * fails the service stops at once.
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
     * Clears the processing flag before stopSelf, so the workout no longer counts as running.
     * Errors are logged and never thrown to the caller.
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
     * With existingOk, a cached currentInterval is returned as is. Otherwise the interval is read
     * again from the list at currentIntervalIndex. Returns false, and has asked the service to
     * stop, when no interval can be found.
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
                // An index out of range throws here. The error is logged and the interval stays
                // null.
                interval = intervals.get(currentIntervalIndex);
            } catch (Throwable ex) {
                Analytics.logException("240." + context, ex);
            }
            currentInterval = interval;
            // halfwayTimes belongs to the previous interval, so it is dropped whenever the
            // interval is reloaded.
            halfwayTimes = null;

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
     * With existingOk, a non-empty cached list is kept. Otherwise the list is rebuilt from
     * WorkoutManager, then from the saved JSON. If both give nothing, the service stops and false
     * is returned.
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
            // The service works on a copy, never on the list WorkoutManager holds.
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
     * Only acts while the index is unset (-1). It takes the index saved with the timer state and
     * reloads the interval for it.
     */
    private void ensureTabataIndex(String context) {
        if (currentIntervalIndex == -1) {
            logInvalidIntervalIndex(context + ".1");
            currentIntervalIndex = AppPreferences.getTimerStateCurrentInterval();
            ensureCurrentInterval(false, "45");
        }
    }

    /**
     * Only does work when a notification builder is missing, including the second builder when
     * isWearEnabled2 is set. Returns whether the main builder exists afterwards.
     */
    private boolean startPlayback(boolean existingOk, String context) {
        if (notificationBuilder == null || isWearEnabled2 && notificationBuilder2 == null) {
            logNullBuilder(context + ".1" + (notificationBuilder == null ? "" : ".1"));

            // A workout cancelled from elsewhere is torn down here instead of having its
            // notification rebuilt.
            if (AppPreferences.isTimerStateCancelled()) {
                logTimerCancelled("3");
                cancelWorkout();
                return false;
            }

            try {
                if (!existingOk) {
                    // Intervals must be loaded first, because the steps after this one use them.
                    if (!ensureIntervalList(false, "15") || intervals == null) {
                        return false;
                    }
                    loadTabataState();
                    scheduleWakeUp();
                    refreshTimerStates();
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
        if (notificationManager2 == null) {
            notificationManager2 = NotificationManagerCompat.from(AppUtils.getContext());
        }

        if (notificationManager2 == null) {
            logNullNotificationManager(context + ".1");
        }

        return notificationManager2 != null;
    }

    /**
     * Maps slot 0..5 to the value stored for that slot. Any other index is logged and gives 0.
     */
    private int getSoundVolume(int index) {
        int volume;
        switch (index) {
            case 0:
                volume = ColorHelper.getBgColor(sound0Index);
                break;
            case 1:
                volume = ColorHelper.getBgColor(sound1Index);
                break;
            case 2:
                volume = ColorHelper.getBgColor(sound2Index);
                break;
            case 3:
                volume = ColorHelper.getBgColor(sound3Index);
                break;
            case 4:
                volume = ColorHelper.getBgColor(sound4Index);
                break;
            case 5:
                volume = ColorHelper.getBgColor(sound5Index);
                break;
            default:
                logUndefinedState(index, "1");
                volume = 0;
                break;
        }
        return volume;
    }

    /**
     * Pause/resume toggle. It does nothing on a cancelled workout, on the type 5 interval, or when
     * no listener is registered or WorkoutManager is not processing.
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

            if (!TimerListenerRegistry.hasStateListeners() || !WorkoutManager.isProcessing()) {
                logButtonWhileStopped("2");
                return;
            }

            // The new paused state is saved before the notification and sound are changed.
            isPaused ^= true;
            AppPreferences.setTimerStatePaused(null, isPaused);

            NotificationCompat.Action action = null;
            try {
                if (startPlayback(true, "8") && notificationBuilder != null) {
                    // mActions index 1 is the action whose icon and title swap between play and
                    // pause below.
                    action = notificationBuilder.mActions.get(1);
                }
            } catch (Throwable ex) {
                Analytics.logExceptionWithResId("241", ex, com.lordaria.tabatatimer.R.string.message_unknown_error);
            }

            NotificationCompat.Action action2 = null;
            if (isWearEnabled2 && notificationBuilder2 != null) {
                try {
                    action2 = notificationBuilder2.mActions.get(1);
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

                // Pausing: stop ticks, pause music, reset the interval timer, then send action 52.
                cancelTicks();
                if (hasVibrationSettings) {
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

                // Reps intervals without BPM have no countdown, so the progress bar is moved to
                // the current interval instead.
                if (currentInterval.isRepsMode && !currentInterval.hasBpm()) {
                    updateProgressToEnd();
                }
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

                if (hasVibrationSettings && hasIntervalSound()) {
                    // Music resumes from its saved position when it has one. If it has none, or
                    // resume fails, updateTimerState starts it again.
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

                // Clearing autoPaused here means a later command 16 cannot resume a workout the
                // user has already resumed.
                AppPreferences.setTimerStateNeedToUnpause(null, false);
                autoPaused = false;
                notifyAction(52);
                startInterval(false, false, false);
                rescheduleIfNeeded();
            }
        }
    }

    /**
     * Progress max is the last index and progress value is the current index. With 10 intervals at
     * index 3, that is max 9 and value 3.
     */
    private void updateProgressToEnd() {
        if (startPlayback(false, "9") && notificationBuilder != null && ensureIntervalList(true, "17") && intervals != null) {
            ensureTabataIndex("10");
            notificationBuilder.setProgress(intervals.size() - 1, currentIntervalIndex, false);
            if (isWearEnabled2 && notificationBuilder2 != null) {
                notificationBuilder2.setProgress(intervals.size() - 1, currentIntervalIndex, false);
            }
        }
    }

    private void rewindInterval() {
        if (AppPreferences.isTimerStateCancelled()) {
            logTimerCancelled("5");
            cancelWorkout();
            return;
        }

        if (ensureCurrentInterval(true, "51") && currentInterval != null) {
            // The type 5 interval ends the workout. Every control command is ignored there and
            // only logged.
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
            // State is saved before moving on, so the interval being left is recorded.
            persistState(null);
            goToNextInterval(false);
        }
    }

    /**
     * Jumps to the interval index saved in the timer state. Elapsed time and reps restart, and
     * sound, voice and vibration follow the flags worked out below.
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
        boolean wasSkippingInterval = currentInterval.isRepsMode;
        boolean wasSkippingReps = currentInterval.hasBpm();

        // Compared before the index is replaced. After the change, the old position is lost.
        boolean movedForward = savedIndex > currentIntervalIndex;
        if (movedForward) {
            notifyIntervalChanged();
        }
        currentIntervalIndex = savedIndex;

        if (!ensureCurrentInterval(false, "48") || currentInterval == null) {
            return;
        }

        // lastIntervalIndex only ever grows. It holds the furthest interval reached.
        if (currentIntervalIndex > lastIntervalIndex) {
            lastIntervalIndex = currentIntervalIndex;
        }

        releaseFeedback();
        startPlayback(true, "14");
        resetIntervalTimer();
        cancelTicks();

        intervalElapsed = 0;
        remainingReps = 0;
        // Time and reps are written through one editor and applied once, so both values land
        // together.
        SharedPreferences.Editor editor = AppPreferences.editTimerState();
        AppPreferences.setTimerStateTime(editor, intervalElapsed);
        AppPreferences.setTimerStateReps(editor, remainingReps);
        persistState(editor);
        if (editor != null) {
            editor.apply();
        }

        boolean skipVibrator = isSimpleMode;
        boolean skipVoice = hasPendingChange;
        // When isSoundForRest is set and either the old or the new interval is reps without BPM,
        // the voice is not suppressed.
        if (isSoundForRest) {
            if (wasSkippingInterval && !wasSkippingReps || currentInterval.isRepsMode && !currentInterval.hasBpm()) {
                skipVoice = false;
            }
        }

        // Landing on the type 5 interval finishes the workout instead of starting an interval.
        if (currentInterval.type == 5) {
            if (endWarnEnabled) {
                tabataNumber = currentInterval.tabata;
                cycleNumber = currentInterval.cycle;
            }
            finishWorkout();
        } else {
            if (isPaused || skipVibrator || skipVoice) {
                // When the start cues are skipped, tabata and cycle numbers are still synced
                // unless only the voice is skipped while running.
                if (endWarnEnabled && (skipVoice == false || isPaused)) {
                    tabataNumber = currentInterval.tabata;
                    cycleNumber = currentInterval.cycle;
                }
            } else {
                beginInterval(currentInterval, currentIntervalIndex, startSoundEnabled, startVoiceEnabled, hasVibration);
            }

            updateTimerState(skipVibrator, skipVoice);
            if (!currentInterval.hasBpm()) {
                startBeat(skipVibrator, skipVoice);
            }
        }

        startInterval(false, skipVibrator, skipVoice);
        // Reschedules only while running, not finished, and not after a forward move from a timed
        // interval.
        if (currentInterval.type != 5 && !isPaused && (!movedForward || wasSkippingInterval)) {
            rescheduleIfNeeded();
        }
    }

    private void notifyAction(int action) {
        TimerListenerRegistry.notifyProgress(action);
    }

    /**
     * Command dispatcher. 10–14 are the control buttons, 15/16 are auto pause and resume, 17 stops
     * the service, and 18–24 and 34 reload one preference. 25–26 seek, 27 restarts at the saved
     * index, and 28–33 shift the remaining time or reps.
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
                // Auto pause only acts on a running workout. autoPaused records that this code,
                // not the user, paused it, so 16 resumes only that case.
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
                // The flag is cleared first, so one pause is resumed at most once. Resume happens
                // only if the workout is still paused.
                if (serviceStarted && autoPaused) {
                    autoPaused = false;
                    if (ensureCurrentInterval(true, "33") && currentInterval != null) {
                        if (currentInterval.type != 5 && isPaused) {
                            togglePauseResume(true, false);
                        }
                    }
                }
                break;
            }
            case 17: {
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
                        // This return leaves onState directly, and the same holds for the similar
                        // returns below.
                        return;
                    }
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
                    isVoiceEnabled = AppPreferences.isVoice(tabata);
                    if (!isVoiceEnabled && countdownEnabled && !isMuted) {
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
                    isMuted = AppPreferences.isTimerStateMuted();
                    if (hasVibrationSettings) {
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
                        if (isVoiceEnabled && countdownEnabled) {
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
                    cycleWarnSpeakEnabled = AppPreferences.getVibration(tabata);
                    // Vibration stays on only where it is available.
                    if (cycleWarnSpeakEnabled) {
                        cycleWarnSpeakEnabled = cycleWarnSpeakAvailable;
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
                    hasVibrationSettings = AppPreferences.getMusic(tabata);
                    if (hasVibrationSettings) {
                        // Music on restarts it through updateTimerState. Music off releases the
                        // audio.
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
                    countingDown = AppPreferences.isElapsedTime(tabata);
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
                    isCountingUp = AppPreferences.isElapsedTotalTime(tabata);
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
            // Like resetCycle, but it doesn't compare the old and new index, and it schedules a
            // wake-up instead of rescheduling.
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

                boolean wasSkippingInterval = currentInterval.isRepsMode;
                boolean wasSkippingReps = currentInterval.hasBpm();
                currentIntervalIndex = AppPreferences.getTimerStateCurrentInterval();
                if (!ensureCurrentInterval(false, "42") || currentInterval == null) {
                    return;
                }

                releaseFeedback();
                startPlayback(true, "15");
                resetIntervalTimer();
                cancelTicks();

                intervalElapsed = 0;
                remainingReps = 0;
                SharedPreferences.Editor editor = AppPreferences.editTimerState();
                AppPreferences.setTimerStateTime(editor, intervalElapsed);
                AppPreferences.setTimerStateReps(editor, remainingReps);
                persistState(editor);
                if (editor != null) {
                    editor.apply();
                }

                boolean skipVibrator = isSimpleMode;
                boolean skipVoice = hasPendingChange;
                if (isSoundForRest) {
                    if (wasSkippingInterval && !wasSkippingReps || currentInterval.isRepsMode && !currentInterval.hasBpm()) {
                        skipVoice = false;
                    }
                }

                if (isPaused || skipVibrator || skipVoice) {
                    if (endWarnEnabled) {
                        tabataNumber = currentInterval.tabata;
                        cycleNumber = currentInterval.cycle;
                    }
                } else {
                    beginInterval(currentInterval, currentIntervalIndex, startSoundEnabled, startVoiceEnabled, hasVibration);
                }

                updateTimerState(skipVibrator, skipVoice);
                if (!currentInterval.hasBpm()) {
                    startBeat(skipVibrator, skipVoice);
                }
                startInterval(false, skipVibrator, skipVoice);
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
                    countingDownReps = AppPreferences.isElapsedReps(tabata);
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
     * Timed intervals only. intervalElapsed holds the seconds left, and 0 means the full interval.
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

            int remaining = intervalElapsed == 0 ? interval.time : intervalElapsed;
            if (remaining > 0) {
                updateRemainingValue(remaining, 0);
                updateNotification(remaining, 0);
                scheduleUpdate(true, false);
            } else {
                logImpossibleState("15");
            }

            notifyAction(51);
        }
    }

    /**
     * BPM reps intervals only. remainingReps holds the reps left, and 0 means all of
     * interval.reps.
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
     * Positive values take that much off what is left, and negative values add it back. This is
     * seconds for timed intervals and reps for BPM intervals.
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

                // Going back when the interval is already full moves to the previous interval
                // instead.
                if (seconds < 0 && remainingReps == currentInterval.reps) {
                    goToPreviousInterval(seconds);
                    return;
                }

                // Using up all that is left moves to the next interval. For example, 8 left and
                // +10 gives -2, so the next interval starts.
                if (remainingReps - seconds <= 0) {
                    persistState(null);
                    goToNextInterval(false);
                    return;
                }

                releaseFeedback();
                remainingReps -= seconds;
                // Going past the full amount resets to 0, which means a full interval. For
                // example, reps 30 with 12 left and -30 gives 42, which resets to 0.
                if (remainingReps >= currentInterval.reps) {
                    remainingReps = 0;
                }
                AppPreferences.setTimerStateReps(null, remainingReps);
            } else {
                resetIntervalTimer();

                // Same rules as the reps branch, applied to the seconds left.
                if (seconds < 0 && intervalElapsed == currentInterval.time) {
                    goToPreviousInterval(seconds);
                    return;
                }

                if (intervalElapsed - seconds <= 0) {
                    persistState(null);
                    goToNextInterval(false);
                    return;
                }

                releaseFeedback();
                intervalElapsed -= seconds;
                // Time 30 with 12 s left and -30 gives 42, which resets to 0, so the interval
                // starts again from the full 30.
                if (intervalElapsed >= currentInterval.time) {
                    intervalElapsed = 0;
                }
                AppPreferences.setTimerStateTime(null, intervalElapsed);
            }

            persistState(null);
            startInterval(false, false, false);
            // Only a backward shift while running needs rescheduling.
            if (!isPaused && seconds < 0) {
                rescheduleIfNeeded();
            }
        }
    }
}
