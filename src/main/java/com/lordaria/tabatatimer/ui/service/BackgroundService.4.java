package com.lordaria.tabatatimer.ui.service;

import android.app.Service;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.util.AdManager;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppRater;
import com.lordaria.tabatatimer.util.FitSessionManager;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class BackgroundService extends Service
        implements TimerListenerRegistry.StateListener, AdManager.InterstitialCallback {
    private int eachVibrationCue = -1;
    private int cycleWarnTime = -1;
    private long lastTickTime;
    private long lastTickTime2;
    private long intervalStartTime;
    private long elapsedOffsetMillis;
    private long elapsedMillis;
    private long[] defaultPattern;
    private long[] typeOnePattern;
    private long[] typeTwoPattern;
    private long[] typeFivePattern;
    private long finishSoundFadeMillis;
    private boolean isSpeechEnabled;
    private boolean isSoundEnabled;
    private boolean isSoundForRest;
    private boolean isSoundForCoolDown;
    private boolean endWarnEnabled;
    private boolean flagBd;
    private boolean flagCu;
    private boolean flagH;
    private boolean isWearEnabled2;
    private boolean isWearVibrationEnabled;
    private boolean isSimpleMode;
    private boolean isPaused;
    private boolean isGoogleFitEnabled;
    private boolean hasSequence;
    private boolean hasPendingChange;
    private boolean finishedByUser;
    private boolean countdownMode;
    private boolean isWakeLockNeeded;
    private boolean countingDown;
    private boolean countingDownReps;
    private int cycleNumber = 1;
    private int tabataNumber = 1;
    private int currentIntervalIndex = -1;
    private int lastIntervalIndex;
    private int intervalElapsed;
    private int remainingReps;
    private int repsLeft;
    private Interval currentInterval;
    private ArrayList<Interval> intervals;
    private DelayTimer delayTimer;
    private int delaySeconds;
    private ExecutorService executor;
    private Runnable updateTask;
    private Runnable finishTask;
    private Runnable delayedStartTask;
    private final StringBuilder notificationTextBuilder = new StringBuilder(8);
    private NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationCompat.Builder secondaryNotificationBuilder;
    private int lastIntervalValue;
    private int iconSize;
    private int secondsToStartState;
    private int beepMaxC;
    private int beepMaxD;

    /**
     * Does nothing unless the current interval resolves, playback is active and the builder
     * exists. The secondary builder mirrors every change only when isWearEnabled2 is set.
     */
    private void updateNotification(int baseTimeOrReps, int countingTimeOrReps) {
        if (!ensureCurrentInterval(true, "56")
                || currentInterval == null
                || !startPlayback(false, "7")
                || notificationBuilder == null) {
            return;
        }
        StringBuilder subText = new StringBuilder();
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
            if (countingDownReps) {
                // Reps left is reps minus the count. For example, 30 reps with 12 counted shows
                // 18.
                repsText = TimeFormatter.formatRepsLeft(currentInterval.reps - countingTimeOrReps) + subText.toString();
            } else {
                repsText = TimeFormatter.formatRepsUnit(countingTimeOrReps) + subText.toString();
            }
            notificationBuilder.a((CharSequence) repsText);
            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                secondaryNotificationBuilder.a((CharSequence) repsText);
            }
            // Progress shows how much is used up. With lastIntervalValue 20 and 5 counted, the bar
            // is at 15 of 20.
            notificationBuilder.setProgress(lastIntervalValue, lastIntervalValue - countingTimeOrReps, false);
            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                secondaryNotificationBuilder.setProgress(lastIntervalValue, lastIntervalValue - countingTimeOrReps, false);
            }
        } else if (currentInterval.isRepsMode) {
            String repsText = TimeFormatter.formatRepsUnit(currentInterval.reps) + subText.toString();
            notificationBuilder.a((CharSequence) repsText);
            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                secondaryNotificationBuilder.a((CharSequence) repsText);
            }
            if (isPaused) {
                updateProgressToEnd();
            } else {
                notificationBuilder.setProgress(0, 0, true);
                if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                    secondaryNotificationBuilder.setProgress(0, 0, true);
                }
            }
        } else {
            notificationBuilder.setProgress(lastIntervalValue, lastIntervalValue - baseTimeOrReps, false);
            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                secondaryNotificationBuilder.setProgress(lastIntervalValue, lastIntervalValue - baseTimeOrReps, false);
            }
            // A finished (type 5) interval being counted down shows the previous interval's
            // duration, without the sub text. If currentIntervalIndex is 0, get(-1) throws; the
            // catch logs it and falls through to the general text below. A reps-mode previous
            // interval also falls through.
            if (countingDown && currentInterval.type == 5) {
                ensureTabataIndex("8");
                if (ensureIntervalList(true, "18") && intervals != null) {
                    try {
                        Interval lastInterval = intervals.get(currentIntervalIndex - 1);
                        if (lastInterval != null && !lastInterval.isRepsMode) {
                            String text = TimeFormatter.formatDurationNoSpaces(
                                    notificationTextBuilder,
                                    lastInterval.time,
                                    isSpeechEnabled
                            );
                            notificationBuilder.a((CharSequence) text);
                            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                                secondaryNotificationBuilder.a((CharSequence) text);
                            }
                            return;
                        }
                    } catch (Throwable e) {
                        Analytics.logException("725", e);
                    }
                }
            }
            // When counting down, the remaining time is shown: time 20 with 7 elapsed shows 13.
            String text = TimeFormatter.formatDurationNoSpaces(
                    notificationTextBuilder,
                    countingDown ? currentInterval.time - baseTimeOrReps : baseTimeOrReps,
                    isSpeechEnabled
            ) + subText.toString();
            notificationBuilder.a((CharSequence) text);
            if (isWearEnabled2 && secondaryNotificationBuilder != null) {
                secondaryNotificationBuilder.a((CharSequence) text);
            }
        }
    }

    /**
     * When isWearEnabled2 is set, a new runnable is built on every call so it carries the current
     * flags. Otherwise the first runnable is reused, and later calls post it with the flags it was
     * created with.
     */
    private void scheduleUpdate(final boolean isonUpdate, final boolean isWearUpdate) {
        if (updateTask == null || isWearEnabled2) {
            updateTask = () -> refreshNotification(isonUpdate, isWearUpdate);
        }
        AppUtils.post(updateTask);
    }

    /**
     * 777 is the primary notification and 778 the secondary one. Any exception is logged rather
     * than thrown, so a failed post never stops the timer.
     */
    private void refreshNotification(boolean isonUpdate, boolean isWearUpdate) {
        if (!startPlayback(false, "1") || notificationBuilder == null || !ensureNotificationManager("1")
                || notificationManager == null) {
            return;
        }
        try {
            notificationManager.notify(777, notificationBuilder.b());
            if (isWearEnabled2 && isonUpdate) {
                if (secondaryNotificationBuilder != null) {
                    // The secondary notification is removed before being posted again, except in
                    // countdownMode.
                    if (!countdownMode) {
                        notificationManager.cancel(778);
                    }
                    long[] vibrationPattern = null;
                    // A vibration pattern is picked only for a wear update or while the app is in
                    // the foreground. Otherwise null is set and the post is silent.
                    if (isWearUpdate || AppUtils.isForeground()) {
                        if (ensureCurrentInterval(true, "64") && currentInterval != null) {
                            if (currentInterval.type == 1) {
                                vibrationPattern = typeOnePattern;
                            } else if (currentInterval.type == 2) {
                                vibrationPattern = typeTwoPattern;
                            } else if (currentInterval.type == 5) {
                                vibrationPattern = typeFivePattern;
                            } else {
                                vibrationPattern = defaultPattern;
                            }
                        }
                    }
                    secondaryNotificationBuilder.setVibrate(vibrationPattern);
                    notificationManager.notify(778, secondaryNotificationBuilder.b());
                    // The extra tick runs 250 ms later, and only when the pattern starts with a
                    // non-zero delay. The first element of a vibration pattern is the wait before
                    // the vibrator turns on.
                    if (isWearVibrationEnabled && vibrationPattern != null && vibrationPattern.length > 0 && vibrationPattern[0] > 0) {
                        AppUtils.postDelayed(this::tickNotification, 250);
                    }
                }
            }
        } catch (Throwable e) {
            Analytics.logException("225", e);
        }
    }

    private void tickNotification() {
        vibrateAsync(1L, true);
    }

    /**
     * With skipDelay the timer toggles at once. Without it, only a timer-started service waits. A
     * non-positive delay there is logged as an impossible state, and the timer is left untouched.
     */
    private void startDelay(boolean skipDelay, boolean serviceStartedByTimer) {
        if (skipDelay) {
            togglePauseResume(false, false);
        } else {
            if (serviceStartedByTimer) {
                if (delaySeconds > 0) {
                    togglePauseResume(false, false);

                    String delayMessage;
                    try {
                        delayMessage = ResourceUtils.getQuantityString(R.plurals.delayed_time, delaySeconds, delaySeconds);
                    } catch (Throwable e) {
                        Analytics.logException("1104", e);
                        delayMessage = ResourceUtils.getString(R.string.delayed_time_fallback, delaySeconds);
                    }

                    // Delays over 3 seconds get the long toast.
                    if (delaySeconds > 3) {
                        ToastUtils.showLong(delayMessage);
                    } else {
                        ToastUtils.showShort(delayMessage);
                    }

                    if (delayedStartTask == null) {
                        delayedStartTask = this::onDelayFinished;
                    }
                    AppUtils.postDelayed(delayedStartTask, delaySeconds * 1000L);
                    if (isSoundForCoolDown && delaySeconds > 1) {
                        // Runs only for delays over 1 second. It ends 25 ms before
                        // delayedStartTask fires and ticks about once a second. For example, 5 s
                        // gives a 4975 ms timer.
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
     * The reference is cleared first so the next delay creates a new task. The interval starts
     * only if the timer is still paused; resuming during the delay makes this a no-op.
     */
    private void onDelayFinished() {
        delayedStartTask = null;
        resetDelayState();
        if (!isPaused || !ensureCurrentInterval(true, "52") || currentInterval == null) {
            return;
        }
        ensureTabataIndex("12");
        // A finished (type 5) interval is only logged, never started.
        if (currentInterval.type == 5) {
            logFinishState("9");
        } else {
            beginInterval(currentInterval, currentIntervalIndex, true, true, true);
            togglePauseResume(false, false);
        }
    }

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
            // intervalElapsed reaches 17. Reps-only intervals always step back.
            boolean needsSoundForRest = (isCurrentIntervalBpmMode
                    ? remainingReps >= currentInterval.reps - secondsToStartState
                    : (isCurrentIntervalRepsMode || intervalElapsed >= currentInterval.time - secondsToStartState));
            if (needsSoundForRest) {
                currentIntervalIndex--;
                AppPreferences.setTimerStateCurrentInterval(null, currentIntervalIndex);
                ensureCurrentInterval(false, "62");
            }
            // The isCurrentInterval* locals describe the interval we left. currentInterval may
            // already be the previous one here, because the index was moved back above. A non-zero
            // userScrollIndex is used as the absolute position in the target interval; it becomes
            // 0 for reps-only intervals.
            intervalElapsed = (userScrollIndex == 0 || (isCurrentIntervalRepsMode && !isCurrentIntervalBpmMode)
                    || (currentInterval != null && currentInterval.isRepsMode)) ? 0 : Math.abs(userScrollIndex);
            remainingReps = (userScrollIndex == 0 || (isCurrentIntervalRepsMode && !isCurrentIntervalBpmMode)
                    || (currentInterval != null && !currentInterval.hasBpm())) ? 0 : Math.abs(userScrollIndex);
            // Out-of-range positions fall back to the start. For example, with time 20, a scroll
            // of 25 gives intervalElapsed 0.
            if (intervalElapsed < 0 || (currentInterval != null && intervalElapsed >= currentInterval.time)) {
                intervalElapsed = 0;
            }
            if (remainingReps < 0 || (currentInterval != null && remainingReps >= currentInterval.reps)) {
                remainingReps = 0;
            }
        } else {
            intervalElapsed = 0;
            remainingReps = 0;
        }
        releaseFeedback();
        // The editor may be null; the new position is written only when one is returned.
        SharedPreferences.Editor editor = AppPreferences.editTimerState();
        AppPreferences.setTimerStateTime(editor, intervalElapsed);
        AppPreferences.setTimerStateReps(editor, remainingReps);
        saveTimerState(editor);
        if (editor != null) {
            editor.apply();
        }

        boolean isSimple = isSimpleMode;
        boolean needsSoundForRest = hasPendingChange && (!isSoundForRest
                || ((!isCurrentIntervalRepsMode || isCurrentIntervalBpmMode)
                && (currentInterval == null || !currentInterval.isRepsMode || currentInterval.hasBpm())));
        // Restarts the interval immediately only while running and not in simple mode. A position
        // from 1 to 5 skips beginInterval.
        if (!isPaused && !isSimple && !needsSoundForRest && (intervalElapsed == 0 || intervalElapsed > 5)) {
            beginInterval(currentInterval, currentIntervalIndex, flagBd, flagCu, flagH);
        } else if (endWarnEnabled && (!needsSoundForRest || isPaused)) {
            if (currentInterval != null) {
                tabataNumber = currentInterval.tabata;
                cycleNumber = currentInterval.cycle;
            }
        }
        updateTimerState(isSimple, needsSoundForRest);
        if (currentInterval != null && !currentInterval.hasBpm()) {
            startBeat(isSimple, needsSoundForRest);
        }
        startInterval(false, isSimple, needsSoundForRest);
        // Rescheduling happens only while running.
        if (!isPaused) {
            rescheduleIfNeeded();
        }
    }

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
        prepareNextInterval();
        ensureTabataIndex("2");
        // The index is advanced and persisted before the new interval is resolved. If it cannot be
        // resolved, the method returns with the index already moved.
        currentIntervalIndex++;
        AppPreferences.setTimerStateCurrentInterval(null, currentIntervalIndex);
        if (!ensureCurrentInterval(false, "60") || currentInterval == null) {
            return;
        }

        // lastIntervalIndex keeps the highest index reached. finishAndShowAd compares it with 2.
        if (currentIntervalIndex > lastIntervalIndex) {
            lastIntervalIndex = currentIntervalIndex;
        }
        // After a settings change, feedback is kept, and beginInterval below runs with every flag
        // true.
        if (!afterSettingsChange) {
            releaseFeedback();
        }
        intervalElapsed = 0;
        remainingReps = 0;
        SharedPreferences.Editor editor = AppPreferences.editTimerState();
        AppPreferences.setTimerStateTime(editor, intervalElapsed);
        AppPreferences.setTimerStateReps(editor, remainingReps);
        if (editor != null) {
            editor.apply();
        }

        boolean isSimple = isSimpleMode;
        boolean needsSoundForRest = !afterSettingsChange && hasPendingChange && !(isSoundForRest
                && ((isCurrentIntervalRepsMode && !isCurrentIntervalBpmMode)
                || (currentInterval.isRepsMode && !currentInterval.hasBpm())));
        // Landing on a type 5 interval ends the workout instead of starting it.
        if (currentInterval.type == 5) {
            if (endWarnEnabled) {
                tabataNumber = currentInterval.tabata;
                cycleNumber = currentInterval.cycle;
            }
            finishWorkout();
        } else {
            if (afterSettingsChange) {
                beginInterval(currentInterval, currentIntervalIndex, true, true, true);
            } else if (!isPaused && !isSimple && !needsSoundForRest) {
                beginInterval(currentInterval, currentIntervalIndex, flagBd, flagCu, flagH);
            } else if (endWarnEnabled && (!needsSoundForRest || isPaused)) {
                tabataNumber = currentInterval.tabata;
                cycleNumber = currentInterval.cycle;
            }
            updateTimerState(isSimple, needsSoundForRest);
            if (!currentInterval.hasBpm()) {
                startBeat(isSimple, needsSoundForRest);
            }
        }
        startInterval(afterSettingsChange, isSimple, needsSoundForRest);
        // Rescheduling follows only when a reps-mode interval was left while running.
        if (currentInterval.type != 5 && !isPaused && isCurrentIntervalRepsMode) {
            rescheduleIfNeeded();
        }
    }

    /**
     * The finally block makes the stop and the duration logging run even if cleanup or counting
     * throws.
     */
    private void finishWorkout() {
        try {
            resetProgress();
            SoundPlayer2.restoreVolumeLater(finishSoundFadeMillis);
            clearTimers();
            releaseAudio();
            AppPreferences.setTimerStateNeedToUnpause(null, false);
            isSoundEnabled = false;

            if (ensureCurrentInterval(true, "43") && currentInterval != null) {
                SharedPreferences.Editor editor = AppPreferences.newEditor();
                if (currentInterval.hasSets()) {
                    // With sets, finished grows by tabatasCount and both started counters by one
                    // less. For example, 4 sets add 4 and 3.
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
     * repsLeft is compared with a duration in seconds. The gap is logged only beyond the larger of
     * 5 s and 1% of repsLeft. For example, 1200 gives a 12 s threshold, and 300 gives 5 s.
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
     * The finally block removes the foreground notification, cancels 778, stops and clears the
     * workout even when cleanup throws.
     */
    private void cancelWorkout() {
        try {
            cleanupTimers();
            SoundPlayer2.restoreVolumeIfNeeded();
            releaseAudio();
            AppPreferences.setTimerStateNeedToUnpause(null, false);
            isSoundEnabled = false;

            if (ensureCurrentInterval(true, "31") && currentInterval != null) {
                if (currentInterval.type == 5) {
                    logFinishState("7");
                }
                if (currentInterval.hasSets()) {
                    SharedPreferences.Editor editor = AppPreferences.newEditor();
                    // Only sets before the current one count. Cancelling in set 3 adds 2 to each
                    // counter.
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
     * The stored identifier is cleared before the session is stopped, so a second call finds it
     * empty and only logs.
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
     * finishedByUser is stored for the ad load callbacks. Only a finishedByUser stop waits
     * lastTickTime; otherwise the delay is 0. Every path, including the catch, ends in a scheduled
     * stop or an ad load that schedules one.
     */
    private void finishAndShowAd(boolean finishedByUser) {
        try {
            WorkoutManager.setProcessing(false);
            this.finishedByUser = finishedByUser;
            boolean isOnUpdateResumed = TimerListenerRegistry.hasProgressListeners();
            boolean isRateUsShown = AppRater.shouldShowRate();

            if (finishedByUser && !isOnUpdateResumed && isWakeLockNeeded) {
                sendStopIntent();
            }

            // This is the fast path: no interstitial is wanted, or the user is present with no
            // progress listeners, no wake lock and an ad already loaded.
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
            // An ad is wanted after a finish or once an index beyond 2 was reached. It is not
            // wanted when progress listeners and the rating prompt are both active.
            boolean needToShowInterstitial =
                    (finishedByUser || currentIntervalIndex > 2 || lastIntervalIndex > 2)
                    && !(finishedByUser && isOnUpdateResumed && isRateUsShown);
            boolean isRequiredInterval = AppUtils.isInterstitialDue();

            if (!PurchaseManager.hasPremium()) {
                Analytics.logViewItem("c_interstitial_ad_need_to_show", ResourceUtils.getString(
                        R.string.event_need_to_show_ad, needToShowInterstitial, isRequiredInterval));
            }

            if (needToShowInterstitial) {
                boolean isInterstitialLoaded = AdManager.isInterstitialLoaded();

                Analytics.logViewItem("c_interstitial_ad_need_to_load_after_finish",
                        ResourceUtils.getString(R.string.event_need_to_load_interstitial_ad_after_finish,
                                !isInterstitialLoaded, isRequiredInterval));

                if (isInterstitialLoaded) {
                    scheduleStop(finishedByUser ? lastTickTime : 0, true);
                } else if (isRequiredInterval) {
                    if (finishedByUser) {
                        if (AppUtils.isUserPresent() && !isOnUpdateResumed && !isWakeLockNeeded) {
                            AdManager.prepareInterstitial();
                            scheduleStopService(lastTickTime, false);
                        } else {
                            // The ad load waits for the timer animation duration.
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

    private void finishWithoutAd(boolean finishedByUser) {
        try {
            // The callback is registered before loading so that onLoadStarted or onLoadFinished
            // can stop the service. A false return means no load will call back, so the stop is
            // scheduled here.
            AdManager.setCallback(this);
            if (!AdManager.loadInterstitial(finishedByUser)) {
                scheduleStopService(finishedByUser ? lastTickTime : 0, finishedByUser);
            }
        } catch (Throwable e) {
            Analytics.logException("232", e);
            scheduleStopService(finishedByUser ? lastTickTime : 0, finishedByUser);
        }
    }

    private void sendStopIntent() {
        try {
            createContentIntent(true).send();
        } catch (Throwable e) {
            Analytics.logException("234", e);
        }
    }

    /**
     * The callback is cleared only after the stop is scheduled. If scheduling throws, the catch
     * still stops the service with the stored finishedByUser.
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
}
