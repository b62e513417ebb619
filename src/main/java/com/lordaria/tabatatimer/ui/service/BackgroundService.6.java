package com.lordaria.tabatatimer.ui.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;

import androidx.core.app.NotificationManagerCompat;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.util.AdManager;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.PhoneCallListener;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.core.onDestroyView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class BackgroundService extends Service
        implements TimerListenerRegistry.StateListener, AdManager.InterstitialCallback {

    private int finishTimeout;
    private int endWarnTimeout;
    /**
     * -1 means no second has been announced yet.
     */
    private int lastAnnouncedSecond = -1;
    private int beepSoundId;
    /**
     * -1 means no stream is playing for this sound; the other stream ids use the same rule.
     */
    private int beepStreamId = -1;
    private int lastBeepSecond = -1;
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

    private ArrayList<Interval> intervals;
    private Interval currentInterval;
    /**
     * -1 until an interval has been selected.
     */
    private int currentIntervalIndex = -1;
    private PhoneCallListener tts;
    private ExecutorService executor;
    private ExecutorService alarmExecutor;
    private ScheduledExecutorService beatExecutor;
    private IntervalCountdown intervalCountdown;
    private DelayCountdown delayTimer;

    private ScheduledFuture<?> beatFuture;
    private Runnable updateTask;
    private Runnable finishTask;
    private Runnable stopRunnable;
    private Runnable stopServiceRunnable;
    private Runnable pendingAction;
    private Runnable repsTask;
    private Runnable delayedStartTask;
    private Vibrator vibrator;
    private NotificationManagerCompat notificationManager;

    private int intervalElapsed;
    private int remainingReps;
    private int repsLeft;

    private boolean announceDescription;
    private boolean announceOnlyWithDescription;
    private boolean announceSetDescription;
    private boolean announceSequenceSetDescription;
    private boolean announceWorkoutTitle;
    private boolean isVibrationForTimeLeft;
    private boolean isVibrationForEverySecond;

    private boolean isMuted;
    private boolean needToUnpause;
    private boolean isPaused;
    private boolean isRestSoundEnabled = true;
    private boolean isHalfwaySoundEnabled = true;
    private boolean isTimeLeftSoundEnabled = true;
    private boolean isFinishSoundEnabled = true;
    private boolean isLastSecondsSoundEnabled = true;

    private boolean hasAnySound;
    private boolean hasVibration;
    private boolean hasVibrationSettings;
    private boolean isSpeechReady;
    private boolean isSpeechLanguageSet;
    private boolean useTextToSpeech;
    private boolean countdownEnabled;
    private boolean endWarnEnabled;
    private boolean cycleWarnSpeakEnabled;
    private boolean cycleWarnSkipFirst;
    private boolean vibrationForRest;
    private boolean vibrationForHalfway;
    private boolean voiceFilesDisabled;

    private boolean serviceStarted;
    private boolean isVibratorReady;
    private boolean isPriorityPending;
    private boolean threadPriorityRaised;

    private boolean isWearEnabled2;

    private long startTimestamp;
    private long lastTickTime;
    private long intervalStartTime;
    private long vibrationWorkMillis;
    private long vibrationRestMillis;
    private long vibrationRestBetweenTabatasMillis;
    private long vibrationCoolDownMillis;
    private long vibrationCountdownMillis;
    private long elapsedMillis;
    private long elapsedOffsetMillis;

    private boolean isPrepareSoundEnabled = true;
    private boolean isWorkSoundEnabled = true;

    private int tabataNumber = 1;
    private int cycleNumber = 1;

    /**
     * Three states: null means not yet known. It is reset to null on destroy.
     */
    private Boolean hasCycles;
    private long alarmDeadline;

    /**
     * Adds amountToAdd to the current interval's reps (bpm or reps mode) or time. It mirrors the
     * change into persisted timer state and the WorkoutManager list, then restarts the interval
     * with the new values. A cancelled timer state takes precedence and cancels the workout
     * instead.
     */
    private void adjustByAmount(int amountToAdd) {
        if (AppPreferences.isTimerStateCancelled()) {
            logTimerCancelled("11");
            cancelWorkout();
        } else {
            if (!ensureIntervalList(true, "13") || intervals == null) return;

            if (!ensureCurrentInterval(true, "30")) return;

            if (currentInterval == null) return;

            // Type 5 is handled as the finished state; nothing is adjusted.
            if (currentInterval.type == 5) {
                logFinishState("19");
                return;
            }
            // In reps mode fewer than one rep is an impossible state; it is logged and left
            // untouched.
            if (currentInterval.isRepsMode && currentInterval.reps < 1) {
                logImpossibleState("36");
                return;
            }
            if (currentInterval.hasBpm()) {
                // Speech and feedback are released before the rep count changes, so nothing queued
                // for the old count plays.
                releaseSpeech();
                releaseFeedback();

                currentInterval.reps += amountToAdd;
                SharedPreferences.Editor editor = AppPreferences.editTimerState();
                remainingReps += amountToAdd;
                AppPreferences.setTimerStateReps(editor, remainingReps);
                // Remaining total time is recomputed from the whole list rather than shifted by
                // amountToAdd. It must run after currentInterval.reps is changed above.
                repsLeft = TabataIntervals.calculateIntervalsTime(intervals, 1, false, false);
                AppPreferences.setTimerStateTotalTime(editor, repsLeft);
                resetStartedTimestamp(editor);
                // Reps, total time and the cleared timestamp are applied together in one write.
                if (editor != null) editor.apply();

                // Adjust the matching interval in the WorkoutManager list as well.
                ArrayList<Interval> workoutManagerIntervals = WorkoutManager.getIntervals();
                if (workoutManagerIntervals != null && !workoutManagerIntervals.isEmpty()) {
                    try {
                        // The index is ensured before reading the WorkoutManager list. Any failure
                        // there is logged and swallowed, so the local change above still stands.
                        ensureTabataIndex("21");
                        workoutManagerIntervals.get(currentIntervalIndex).reps += amountToAdd;
                    } catch (Throwable t) {
                        Analytics.logException("273", t);
                    }
                }
            } else if (currentInterval.isRepsMode) {
                // The reps-mode branch writes reps on its own and, unlike the other branches,
                // leaves total time and the started timestamp alone.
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
                // Both time and intervalElapsed grow by the same amount, so time -
                // intervalElapsed, the part saveIntervalStats credits, is unchanged. For example,
                // time 20 and intervalElapsed 8 with +10 become 30 and 18, still 12. The countdown
                // is cancelled first so it does not keep ticking on the old length.
                cancelIntervalCountdown();
                releaseFeedback();

                currentInterval.time += amountToAdd;
                SharedPreferences.Editor editor = AppPreferences.editTimerState();
                intervalElapsed += amountToAdd;
                AppPreferences.setTimerStateTime(editor, intervalElapsed);
                repsLeft += amountToAdd;
                AppPreferences.setTimerStateTotalTime(editor, repsLeft);
                resetStartedTimestamp(editor);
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

            // The intervals JSON is rewritten only when one is already stored, so an adjustment
            // never creates a stored list. If serialization returns null, the old stored list
            // stays and the case is logged.
            if (!AppUtils.isEmpty(AppPreferences.getTimerStateIntervals())) {
                String intervalsJson = TabataStorage.intervalsToJson(intervals);
                if (intervalsJson != null) {
                    AppPreferences.setTimerStateIntervals(null, intervalsJson);
                } else {
                    logImpossibleState("32. intervalsJson == null");
                }
            }

            // The interval is restarted only after state is persisted, so the restart reads the
            // adjusted values. Rescheduling is skipped while paused.
            startInterval(false, false, false);

            if (!isPaused) rescheduleIfNeeded();
        }
    }

    private void resetStartedTimestamp(SharedPreferences.Editor editor) {
        // Writes 0 only when the stored timestamp is positive. With an editor, the write lands
        // when that editor is applied.
        if (AppPreferences.getTimerStateStartedTimestamp() > 0) {
            AppPreferences.setTimerStateStartedTimestamp(editor, 0);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The service stops itself only when no notification could be showing: paused, no
        // interval, finished interval (type 5) or notifications disabled. Otherwise it keeps
        // running and flags a dialog to show later.
        boolean notificationWasNotShown = isPaused
                || currentInterval == null || currentInterval.type == 5
                || !Notifications.areNotificationsEnabled();
        if (notificationWasNotShown) {
            if (currentInterval != null && currentInterval.type != 5) {
                // The unpause flag is cleared in both the field and the persisted state before
                // stopping, so a later start does not resume this session.
                AppPreferences.setTimerStateNeedToUnpause(null, false);
                needToUnpause = false;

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

    @Override
    public void onDestroy() {
        // Every teardown step sits in one try, so a failure anywhere is logged and the finally
        // block still clears state and calls super.onDestroy.
        try {
            // The listener is removed first so no state callback reaches a service that is being
            // torn down.
            TimerListenerRegistry.removeStateListener(this);
            WorkoutManager.setProcessing(false);

            // The call listener is stopped only if the service was started, since only then may it
            // have been listening.
            if (serviceStarted && tts != null) {
                tts.stopListening();
            }

            cancelAllTasks();

            // Volume is restored before audio is released.
            SoundPlayer2.restoreVolumeIfNeeded();
            releaseAudio();

            // This has its own try so a failure here does not skip cancelling the notifications
            // below.
            try {
                stopForeground(true);
            } catch (Throwable t) {
                Analytics.logException("242", t);
            }

            if (ensureNotificationManager("2") && notificationManager != null) {
                notificationManager.cancel(777);
                // The second notification is cancelled only when isWearEnabled2 is set.
                if (isWearEnabled2) {
                    notificationManager.cancel(778);
                }
            }
        } catch (Throwable t) {
            Analytics.logException("243", t);
        } finally {
            onDestroyView.clear();
            hasCycles = null;
            alarmDeadline = 0;

            super.onDestroy();
        }
    }

    /**
     * Order: running countdown and speech first, then posted callbacks, then executors, alarm and
     * feedback. Each helper checks for null or a running state first, so a repeated call does no
     * further work.
     */
    private void cancelAllTasks() {
        cancelIntervalCountdown();
        releaseSpeech();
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

    private void cancelIntervalCountdown() {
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
        // The ad callback is cleared on every call, even when no finish task is posted.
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

    private void shutdownExecutor() {
        if (executor != null) {
            try {
                // shutdownNow interrupts running work and drops queued tasks. The field and its
                // flag are reset only if it returns; if it throws, both stay as they were.
                executor.shutdownNow();
                executor = null;
                isVibratorReady = false;
            } catch (Throwable t) {
                Analytics.logException("244", t);
            }
        }
    }

    private void shutdownAlarmExecutor() {
        if (alarmExecutor != null) {
            try {
                alarmExecutor.shutdownNow();
                alarmExecutor = null;
                isPriorityPending = false;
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

    private boolean isVoiceActive() {
        // True only while speech is ready, not paused, and either vibration settings or a set
        // speech language is present.
        return isSpeechReady && (hasVibrationSettings || isSpeechLanguageSet) && !isPaused;
    }

    private boolean isRepsAnnouncePending(Interval interval) {
        // True for types 2 and 3 even when no reps task exists yet.
        return interval.type == 2 || interval.type == 3 || repsTask != null;
    }

    private void scheduleRepsAnnounce(Interval interval) {
        // Only types 2 and 3 request audio focus or lower the music; any other type drops a
        // pending reps task.
        if (interval.type == 2 || interval.type == 3) {
            if (isSpeechLanguageSet) {
                SoundPlayer2.requestFocusTimed(SoundPlayer2.lowerMusicVolumeMillis,
                        false, true);
            }
            if (hasVibrationSettings && !isMuted) {
                SoundPlayer2.lowerVolumeAsync(SoundPlayer2.lowerMusicVolumeMillis, false);
            }

            if (interval.isRepsMode && !isPaused) {
                if (repsTask == null) {
                    repsTask = () -> BackgroundService.this.announceRepsNow();
                }
                // This reposts the same runnable. announceRepsNow calls back into
                // scheduleRepsAnnounce, so the announcement repeats every lowerMusicVolumeMillis -
                // 500 ms. For example, 3000 gives a run at 2500 ms. The loop ends when the service
                // is paused, the interval is not type 2 or 3, or reps mode is off.
                AppUtils.postDelayed(repsTask, SoundPlayer2.lowerMusicVolumeMillis - 500L);
            } else {
                cancelRepsTask();
            }
        } else {
            cancelRepsTask();
        }
    }

    private void announceRepsNow() {
        // The pause state and current interval are checked again on every run, so the loop stops
        // once the service is paused.
        if (!isPaused && ensureCurrentInterval(true, "47") && currentInterval != null) {
            scheduleRepsAnnounce(currentInterval);
        }
    }

    /**
     * Stats are written for the interval that just ended, with one apply. Time spent is time -
     * intervalElapsed, and working time is counted only for type 1. The cycle count grows only for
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
                if (currentInterval.isRepsMode) {
                    AppPreferences.setTotalIntervalsCountInRepsMode(editor,
                            AppPreferences.getTotalIntervalsCountInRepsMode() + 1);
                    AppPreferences.setTotalRepsCount(editor,
                            AppPreferences.getTotalRepsCount() + currentInterval.reps);
                } else {
                    AppPreferences.setTotalTabatasTimeInSeconds(editor,
                            AppPreferences.getTotalTabatasTimeInSeconds()
                                    + currentInterval.time
                                    - intervalElapsed);
                    if (currentInterval.type == 1) {
                        AppPreferences.setTotalWorkingTimeInSeconds(editor,
                                AppPreferences.getTotalWorkingTimeInSeconds()
                                        + currentInterval.time
                                        - intervalElapsed);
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
     * Acts only if at least one of sound, beat vibration, per-second or end-warning feedback
     * applies. Otherwise, with endWarnEnabled, it just records the tabata and cycle numbers for
     * later warnings.
     */
    private void dispatchInterval(Interval interval,
                                  int intervalElapsed,
                                  boolean hasAutoCountdown,
                                  boolean hasFixedCountdown,
                                  boolean isRefresh) {
        if (interval == null) {
            logImpossibleState("21");
            return;
        }
        final boolean shouldSpeak = hasAutoCountdown && !isMuted && hasAnySound;
        // Beat vibration needs both cycleWarnSpeakEnabled and cycleWarnSkipFirst.
        final boolean shouldSpeakBeat = hasFixedCountdown && cycleWarnSpeakEnabled
                && cycleWarnSkipFirst;
        // Per-second and end-warning feedback apply only on refresh, unmuted, with vibration
        // available.
        final boolean shouldVibrate = isRefresh && !isMuted && hasVibration
                && countdownEnabled;
        // When speech is limited to described intervals, only speak if there is some text.
        final boolean shouldVibrateSecond = shouldVibrate
                && (!(useTextToSpeech && announceOnlyWithDescription)
                || (announceDescription && interval.hasDescription())
                || (announceSetDescription && interval.hasSetDescription())
                || (announceWorkoutTitle && interval.hasWorkoutTitle())
                || (announceSequenceSetDescription && interval.hasSequenceSetDescription()));
        final boolean shouldVibrateWarn = isRefresh && !isMuted && hasVibration
                && endWarnEnabled;

        if (shouldSpeak
                || shouldSpeakBeat
                || shouldVibrateSecond
                || shouldVibrateWarn) {
            // Intervals with zero time are skipped unless they are in reps mode.
            if (interval.time > 0 || interval.isRepsMode) {
                switch (interval.type) {
                    case 0: // prepare
                        // With voice files disabled, a prepare interval does nothing at elapsed 0.
                        if (!voiceFilesDisabled || intervalElapsed != 0) {
                            playPrepareInterval(interval,
                                    intervalElapsed,
                                    shouldSpeak && !isPrepareSoundEnabled,
                                    shouldSpeakBeat,
                                    shouldVibrateSecond,
                                    shouldVibrateWarn);
                        }
                        break;
                    case 1: // work
                        playWorkInterval(interval,
                                intervalElapsed,
                                shouldSpeak && !isWorkSoundEnabled,
                                shouldSpeakBeat,
                                shouldVibrateSecond,
                                shouldVibrateWarn);
                        break;
                    case 2: // rest
                        playRestInterval(interval,
                                intervalElapsed,
                                shouldSpeak && !isTimeLeftSoundEnabled,
                                shouldSpeakBeat,
                                shouldVibrateSecond,
                                shouldVibrateWarn);
                        break;
                    case 3: // rest between tabatas
                        playRestBetweenInterval(interval,
                                intervalElapsed,
                                shouldSpeak && !isHalfwaySoundEnabled,
                                shouldSpeakBeat,
                                shouldVibrateSecond,
                                shouldVibrateWarn);
                        break;
                    case 4: // cool down
                        playCoolDownInterval(interval,
                                intervalElapsed,
                                shouldSpeak && !isRestSoundEnabled,
                                shouldSpeakBeat,
                                shouldVibrateSecond,
                                shouldVibrateWarn);
                        break;
                    default:
                        logUndefinedState(interval.type, "2");
                        break;
                }
            }
        } else if (endWarnEnabled) {
            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
        }
    }

    /**
     * Plays the prepare sound, then beat vibration, then speech. Speech is immediate only when
     * neither sound nor vibration played.
     */
    private void playPrepareInterval(Interval interval,
                                     int intervalElapsed,
                                     boolean shouldPlaySound,
                                     boolean shouldSpeakBeat,
                                     boolean shouldSpeakSecond,
                                     boolean shouldSpeakWarn) {
        if (shouldPlaySound) {
            SoundPlayer2.stopAllSounds();
            SoundPlayer2.playPrepareSound();
        }

        if (shouldSpeakBeat) {
            vibrateAsync(intervalStartTime, false);
        }

        if (shouldSpeakSecond || shouldSpeakWarn) {
            if (!shouldPlaySound && !shouldSpeakBeat) {
                speakIntervalNow(shouldSpeakSecond,
                        shouldSpeakWarn,
                        interval,
                        intervalElapsed);
            } else {
                // Sound or beat vibration already played, so speech waits for that vibration
                // length plus 25 ms. With 400 ms it starts at 425 ms. For prepare the same
                // intervalStartTime value is both the vibration length and the delay base.
                pendingAction = () -> speakPrepareAfterDelay(
                        shouldSpeakSecond,
                        shouldSpeakWarn,
                        interval,
                        intervalElapsed);
                AppUtils.postDelayed(pendingAction, intervalStartTime + 25L);
            }
        } else if (endWarnEnabled) {
            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
        }
    }

    private void speakPrepareAfterDelay(boolean shouldSpeakSecond,
                                        boolean shouldSpeakWarn,
                                        Interval interval,
                                        int intervalElapsed) {
        speakIntervalNow(shouldSpeakSecond,
                shouldSpeakWarn,
                interval,
                intervalElapsed);
    }

    private void playWorkInterval(Interval interval,
                                  int intervalElapsed,
                                  boolean shouldPlaySound,
                                  boolean shouldSpeakBeat,
                                  boolean shouldSpeakSecond,
                                  boolean shouldSpeakWarn) {
        if (shouldPlaySound) {
            SoundPlayer2.stopAllSounds();
            SoundPlayer2.playWorkSound();
        }

        if (shouldSpeakBeat) {
            vibrateAsync(vibrationWorkMillis, false);
        }

        if (shouldSpeakSecond || shouldSpeakWarn) {
            if (!shouldPlaySound && !shouldSpeakBeat) {
                speakIntervalNow(shouldSpeakSecond,
                        shouldSpeakWarn,
                        interval,
                        intervalElapsed);
            } else {
                pendingAction = () -> speakWorkAfterDelay(
                        shouldSpeakSecond,
                        shouldSpeakWarn,
                        interval,
                        intervalElapsed);
                AppUtils.postDelayed(pendingAction, vibrationWorkMillis + 25L);
            }
        } else if (endWarnEnabled) {
            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
        }
    }

    private void speakWorkAfterDelay(boolean shouldSpeakSecond,
                                     boolean shouldSpeakWarn,
                                     Interval interval,
                                     int intervalElapsed) {
        speakIntervalNow(shouldSpeakSecond,
                shouldSpeakWarn,
                interval,
                intervalElapsed);
    }

    private void playRestInterval(Interval interval,
                                  int intervalElapsed,
                                  boolean shouldPlaySound,
                                  boolean shouldSpeakBeat,
                                  boolean shouldSpeakSecond,
                                  boolean shouldSpeakWarn) {
        if (shouldPlaySound) {
            SoundPlayer2.stopAllSounds();
            SoundPlayer2.playRestSound();
        }

        if (shouldSpeakBeat) {
            vibrateAsync(vibrationRestMillis, false);
        }

        if (shouldSpeakSecond || shouldSpeakWarn) {
            if (!shouldPlaySound && !shouldSpeakBeat) {
                speakIntervalNow(shouldSpeakSecond,
                        shouldSpeakWarn,
                        interval,
                        intervalElapsed);
            } else {
                pendingAction = () -> speakRestAfterDelay(
                        shouldSpeakSecond,
                        shouldSpeakWarn,
                        interval,
                        intervalElapsed);
                AppUtils.postDelayed(pendingAction, vibrationRestMillis + 25L);
            }
        } else if (endWarnEnabled) {
            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
        }
    }

    private void speakRestAfterDelay(boolean shouldSpeakSecond,
                                     boolean shouldSpeakWarn,
                                     Interval interval,
                                     int intervalElapsed) {
        speakIntervalNow(shouldSpeakSecond,
                shouldSpeakWarn,
                interval,
                intervalElapsed);
    }

    private void playRestBetweenInterval(Interval interval,
                                         int intervalElapsed,
                                         boolean shouldPlaySound,
                                         boolean shouldSpeakBeat,
                                         boolean shouldSpeakSecond,
                                         boolean shouldSpeakWarn) {
        if (shouldPlaySound) {
            SoundPlayer2.stopAllSounds();
            SoundPlayer2.playRestBetweenSound();
        }

        if (shouldSpeakBeat) {
            vibrateAsync(vibrationRestBetweenTabatasMillis, false);
        }

        if (shouldSpeakSecond || shouldSpeakWarn) {
            if (!shouldPlaySound && !shouldSpeakBeat) {
                speakIntervalNow(shouldSpeakSecond,
                        shouldSpeakWarn,
                        interval,
                        intervalElapsed);
            } else {
                pendingAction = () -> speakRestBetweenAfterDelay(
                        shouldSpeakSecond,
                        shouldSpeakWarn,
                        interval,
                        intervalElapsed);
                AppUtils.postDelayed(pendingAction, vibrationRestBetweenTabatasMillis + 25L);
            }
        } else if (endWarnEnabled) {
            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
        }
    }

    private void speakRestBetweenAfterDelay(boolean shouldSpeakSecond,
                                            boolean shouldSpeakWarn,
                                            Interval interval,
                                            int intervalElapsed) {
        speakIntervalNow(shouldSpeakSecond,
                shouldSpeakWarn,
                interval,
                intervalElapsed);
    }

    private void playCoolDownInterval(Interval interval,
                                      int intervalElapsed,
                                      boolean shouldPlaySound,
                                      boolean shouldSpeakBeat,
                                      boolean shouldSpeakSecond,
                                      boolean shouldSpeakWarn) {
        if (shouldPlaySound) {
            SoundPlayer2.stopAllSounds();
            SoundPlayer2.playCoolDownSound();
        }

        if (shouldSpeakBeat) {
            vibrateAsync(vibrationCoolDownMillis, false);
        }

        if (shouldSpeakSecond || shouldSpeakWarn) {
            if (!shouldPlaySound && !shouldSpeakBeat) {
                speakIntervalNow(shouldSpeakSecond,
                        shouldSpeakWarn,
                        interval,
                        intervalElapsed);
            } else {
                pendingAction = () -> speakCoolDownAfterDelay(
                        shouldSpeakSecond,
                        shouldSpeakWarn,
                        interval,
                        intervalElapsed);
                AppUtils.postDelayed(pendingAction, vibrationCoolDownMillis + 25L);
            }
        } else if (endWarnEnabled) {
            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
        }
    }

    private void speakCoolDownAfterDelay(boolean shouldSpeakSecond,
                                         boolean shouldSpeakWarn,
                                         Interval interval,
                                         int intervalElapsed) {
        speakIntervalNow(shouldSpeakSecond,
                shouldSpeakWarn,
                interval,
                intervalElapsed);
    }

    /**
     * The time left returned by speakInterval is passed to announceLastInterval, and it is 0 when
     * the interval itself is not spoken. If text-to-speech is not ready, the warning is not
     * voiced; only the per-second voice file may play, and only if voice files are enabled.
     */
    private void speakIntervalNow(boolean shouldSpeakSecond,
                                  boolean shouldSpeakWarn,
                                  Interval interval,
                                  int intervalElapsed) {
        if (useTextToSpeech && TextToSpeechManager.getInstance().isPrimaryReady()) {
            long lastIntervalTimeLeftMillis = shouldSpeakSecond ? speakInterval(interval) : 0L;
            if (shouldSpeakWarn) {
                announceLastInterval(interval, intervalElapsed, lastIntervalTimeLeftMillis);
            } else if (endWarnEnabled) {
                tabataNumber = interval.tabata;
                cycleNumber = interval.cycle;
            }
        } else {
            if (useTextToSpeech) {
                TextToSpeechManager.getInstance().checkReady("3, interval.type = " + interval.type);
                if (endWarnEnabled) {
                    tabataNumber = interval.tabata;
                    cycleNumber = interval.cycle;
                }
            }
            // The tabata and cycle numbers are recorded before this return, so the fallback keeps
            // them current even when nothing is played.
            if (!shouldSpeakSecond || voiceFilesDisabled) return;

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

    private void announceFinish() {
        // Runs when unmuted with sound or vibration available, or whenever cycleWarnSpeakEnabled
        // is set, even if muted.
        if ((!isMuted && (hasAnySound || hasVibration)) || cycleWarnSpeakEnabled) {
            final boolean shouldPlaySound = !isMuted && hasAnySound && !isFinishSoundEnabled;
            final boolean shouldSpeakBeat = cycleWarnSpeakEnabled && vibrationForRest;
            final boolean shouldSpeakSecond = !isMuted && hasVibration && isVibrationForTimeLeft;

            if (shouldPlaySound) {
                SoundPlayer2.stopAllSounds();
                SoundPlayer2.playFinishSound();
            }

            if (shouldSpeakBeat) {
                vibrateAsync(elapsedMillis, false);
            }

            if (shouldSpeakSecond) {
                if (!shouldPlaySound && !shouldSpeakBeat) {
                    if (useTextToSpeech && TextToSpeechManager.getInstance().isPrimaryReady()) {
                        TextToSpeechManager.getInstance().speakInterrupting(
                                ResourceUtils.getString(R.string.finish));
                    } else {
                        if (useTextToSpeech) {
                            TextToSpeechManager.getInstance().checkReady("5");
                        }
                        if (!voiceFilesDisabled) {
                            SoundPlayer2.playSoundId(R.raw.voice_finish);
                        }
                    }
                } else {
                    // Deferred by elapsedMillis + 25 ms so the spoken "finish" starts after the
                    // sound or vibration.
                    pendingAction = this::announceFinishNow;
                    AppUtils.postDelayed(
                            pendingAction, elapsedMillis + 25L);
                }
            }
        }
    }

    /**
     * Same text-to-speech or voice-file choice as the immediate path in announceFinish, run after
     * the delay.
     */
    private void announceFinishNow() {
        if (useTextToSpeech && TextToSpeechManager.getInstance().isPrimaryReady()) {
            TextToSpeechManager.getInstance().speakInterrupting(
                    ResourceUtils.getString(R.string.finish));
        } else {
            if (useTextToSpeech) {
                TextToSpeechManager.getInstance().checkReady("4");
            }
            if (!voiceFilesDisabled) {
                SoundPlayer2.playSoundId(R.raw.voice_finish);
            }
        }
    }

    private void announcePauseState(boolean isPaused) {
        // Same gating as announceFinish, using the last-seconds sound flag and elapsedOffsetMillis
        // for the delay.
        if ((!isMuted && (hasAnySound || hasVibration)) || cycleWarnSpeakEnabled) {
            final boolean shouldPlaySound = !isMuted && hasAnySound && !isLastSecondsSoundEnabled;
            final boolean shouldSpeakBeat = cycleWarnSpeakEnabled && vibrationForHalfway;
            final boolean shouldSpeakSecond = !isMuted && hasVibration && isVibrationForEverySecond;

            if (shouldPlaySound) {
                SoundPlayer2.stopAllSounds();
                SoundPlayer2.playPauseSound();
            }

            if (shouldSpeakBeat) {
                vibrateAsync(elapsedOffsetMillis, false);
            }

            if (shouldSpeakSecond) {
                if (!shouldPlaySound && !shouldSpeakBeat) {
                    if (useTextToSpeech && TextToSpeechManager.getInstance().isPrimaryReady()) {
                        TextToSpeechManager.getInstance().speakPauseState(isPaused);
                    } else {
                        if (useTextToSpeech) {
                            TextToSpeechManager.getInstance().checkReady("7");
                        }
                        SoundPlayer2.playSoundId(isPaused ? R.raw.voice_paused : R.raw.voice_resumed);
                    }
                } else {
                    pendingAction = () -> announcePauseStateNow(isPaused);
                    AppUtils.postDelayed(
                            pendingAction, elapsedOffsetMillis + 25L);
                }
            }
        }
    }

    /**
     * The isPaused parameter hides the field. A delayed call therefore announces the state
     * captured when it was scheduled, even if the field has changed since.
     */
    private void announcePauseStateNow(boolean isPaused) {
        if (useTextToSpeech && TextToSpeechManager.getInstance().isPrimaryReady()) {
            TextToSpeechManager.getInstance().speakPauseState(isPaused);
        } else {
            if (useTextToSpeech) {
                TextToSpeechManager.getInstance().checkReady("6");
            }
            SoundPlayer2.playSoundId(isPaused ? R.raw.voice_paused : R.raw.voice_resumed);
        }
    }

}
