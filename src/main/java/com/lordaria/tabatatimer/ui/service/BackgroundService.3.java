package com.lordaria.tabatatimer.ui.service;
import android.app.Service;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.fragment.SettingsFragment;
import com.lordaria.tabatatimer.util.AdManager;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ThreadUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.TabataIntervals;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the interval countdown for a workout. It mirrors progress into a main notification and,
 * when wear is enabled, a secondary one. Time, reps, elapsed time and notification text are
 * persisted through AppPreferences timer-state editors.
 */
public class BackgroundService extends Service implements TimerListenerRegistry.StateListener, AdManager.InterstitialCallback {
    private int soundCount;
    private int beepCount;
    private int beepMaxC;
    private int pauseCount;
    private int beepMaxD;
    private int vibrationCount;
    private Vibrator vibrator;
    private ExecutorService noLogExecutor;
    private ExecutorService priorityExecutor;
    private IntervalCountdown countDownTimer;
    private ArrayList<Interval> intervals;
    private long startTimeMillis;
    private boolean showElapsedTime;
    private boolean timerUpdatesEnabled;
    private boolean hasBpmService;
    private boolean hasVibrationPhase;
    private Interval mCurrentInterval;
    private boolean isPaused;
    private int elapsedSeconds;
    private int remainingReps;
    private int totalTime;
    private boolean isVibratorReady;
    private boolean threadPriorityPending;
    private Runnable timerRunnable;
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationCompat.Builder mSecondaryNotificationBuilder;
    private int intervalElapsedSeconds;
    private long pauseTimeMillis;
    private boolean isLeftEveryNextStart;
    private boolean endWarnEnabled;
    private boolean isLeftStartFinish;
    private boolean cycleWarnEnabled;
    private boolean cycleWarnFirstOnly;
    private boolean beepTypeOneB;
    private boolean beepTypeOneC;
    private boolean isWearEnabled2;
    private boolean isWearVibrationEnabled;
    private boolean hideTotalTimeOnWear;
    private String countText;
    private boolean vibrationPhaseEnabled;
    private boolean cycleWarnSpeakEnabled;
    private boolean isLeftEveryFinish;
    private boolean beepTypeOneA;
    private boolean beepDelayC;
    private int totalTimeShowDelay;
    private Tabata tabata;
    private long elapsedMillis;
    private long lastTickMillis;
    private long lastUpdateMillis;
    private long lastSaveMillis;
    private int largeIconSize;
    private int lastSoundSecond = -1;
    private int lastBeepSecond = -1;
    /**
     * These stay at -1 unless initVibrators reads the matching preference.
     */
    private int beepStepsC = -1;
    private int cycleWarnTime = -1;
    private int beepStepsD = -1;
    private int currentIntervalIndex = -1;
    /**
     * This scratch buffer is reused by every formatHmsTime call, so it must not be used from two
     * threads at once.
     */
    private final StringBuilder tmpStringBuilder = new StringBuilder(8);
    /**
     * Starts at 1. startInterval overwrites both with the interval's tabata and cycle when
     * endWarnEnabled is set.
     */
    private int pauseStartTabata = 1;
    private int pauseStartCycle = 1;

    /**
     * Creates the vibrator and its single-thread executor only when some vibration feature is on.
     * Any Throwable is reported as "1040" and swallowed, which leaves whatever was set before the
     * failure.
     */
    private void initVibrators() {
        try {
            // In this branch only the secondary notification's vibration needs the vibrator, so no
            // per-second preferences are read.
            if (!cycleWarnSpeakEnabled && (!hasVibrationPhase || !vibrationPhaseEnabled)) {
                // Only the vibration on the secondary notification is needed.
                if (isWearEnabled2 && isWearVibrationEnabled) {
                    vibrator = (Vibrator) AppUtils.getApp().getSystemService("vibrator");
                    noLogExecutor = Executors.newSingleThreadExecutor();
                    isVibratorReady = true;
                }
            } else {
                String wLSWT = AppPreferences.getVibrationLastSecondsWorkTime(tabata);
                String wLSET = AppPreferences.getVibrationLastSecondsEachTime(tabata);
                String wTLWT = AppPreferences.getVibrationTimeLeftWorkTime(tabata);
                String wTLET = AppPreferences.getVibrationTimeLeftEachTime(tabata);
                String wTEWT = AppPreferences.getVibrationTimeEveryWorkTime(tabata);
                String wTEET = AppPreferences.getVibrationTimeEveryEachTime(tabata);
                // A missing preference is only logged. The parsing below still runs with the null
                // value.
                if (wLSWT == null || wLSET == null || wTLWT == null || wTLET == null || wTEWT == null || wTEET == null) {
                    logTabataState("1");
                }

                vibrator = (Vibrator) AppUtils.getApp().getSystemService("vibrator");
                noLogExecutor = Executors.newSingleThreadExecutor();
                isVibratorReady = true;
                if (beepTypeOneA) {
                    beepStepsC = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(com.lordaria.tabatatimer.R.string.key_vibration_last_seconds_work_time), wLSWT,
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_last_seconds_work_min_value),
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_last_seconds_work_max_value));
                }
                if (beepDelayC) {
                    beepMaxC = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(com.lordaria.tabatatimer.R.string.key_vibration_last_seconds_each_time), wLSET,
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_last_seconds_each_min_value),
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_last_seconds_each_max_value));
                }
                if (cycleWarnEnabled) {
                    cycleWarnTime = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(com.lordaria.tabatatimer.R.string.key_vibration_time_left_work_time), wTLWT,
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_left_work_time_min_value),
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_left_work_time_max_value));
                }
                if (cycleWarnFirstOnly) {
                    pauseCount = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(com.lordaria.tabatatimer.R.string.key_vibration_time_left_each_time), wTLET,
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_left_each_time_min_value),
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_left_each_time_max_value));
                }
                if (beepTypeOneB) {
                    beepStepsD = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(com.lordaria.tabatatimer.R.string.key_vibration_time_every_work_time), wTEWT,
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_every_work_time_min_value),
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_every_work_time_max_value));
                }
                if (beepTypeOneC) {
                    beepMaxD = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(com.lordaria.tabatatimer.R.string.key_vibration_time_every_each_time), wTEET,
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_every_each_time_min_value),
                            ResourceUtils.getInteger(com.lordaria.tabatatimer.R.integer.vibration_time_every_each_time_max_value));
                }
            }
        } catch (Throwable e) {
            Analytics.logException("1040", e);
        }
    }

    private void advanceInterval() {
        if (!ensureCurrentInterval(true, "58") || mCurrentInterval == null) {
            return;
        }
        WorkoutManager.setProcessing(true);
        // elapsedSeconds holds the seconds left to resume from, since startInterval seeds the
        // countdown with it. A running timed interval with 0 left is logged and skipped.
        if (!isPaused && elapsedSeconds == 0 && !mCurrentInterval.isRepsMode && mCurrentInterval.type != 5) {
            logImpossibleState("1");
            goToNextInterval(true);
        } else {
            ensureTabataIndex("15");
            // Settings are applied only at the first interval of a running workout.
            if (currentIntervalIndex == 0 && !isPaused && mCurrentInterval.type != 5) {
                setSettings(mCurrentInterval, currentIntervalIndex, isLeftStartFinish, isLeftEveryFinish, isLeftEveryNextStart);
            }
            updateTimerState(false, false);
            // Intervals with bpm start their beat inside startInterval, not here.
            if (!mCurrentInterval.hasBpm() && mCurrentInterval.type != 5) {
                startBeat(false, false);
            }
            startInterval(true, false, false);
        }
    }

    /**
     * Order matters: a cancelled state ends the workout before any notification work, and
     * everything after needs both the interval and the builder. verifyTimerState or pausesNeeded
     * suppresses the countdown and the bpm beat start.
     */
    private void startInterval(boolean isOnStartCommand, boolean verifyTimerState, boolean pausesNeeded) {
        if (AppPreferences.isTimerStateCancelled()) {
            logTimerCancelled("2");
            cancelWorkout();
            return;
        }

        if (!ensureCurrentInterval(true, "63") || mCurrentInterval == null) {
            return;
        }

        if (!startPlayback(false, "4") || mNotificationBuilder == null) {
            return;
        }

        if (hasBpmService && isOnStartCommand) {
            boostPriority();
        }

        int reps;
        int time;
        // A stored remaining value of 0 means the interval starts fresh. For time 20 with
        // elapsedSeconds 0 the countdown gets 20. A resumed value of 7 gives 7.
        if (!mCurrentInterval.isRepsMode) {
            time = elapsedSeconds;
            if (time == 0) {
                time = mCurrentInterval.time;
            }
            reps = 0;
        } else {
            reps = remainingReps == 0 ? mCurrentInterval.reps : remainingReps;
            time = 0;
        }

        // Left unchanged for reps intervals without bpm.
        if (!mCurrentInterval.isRepsMode) {
            intervalElapsedSeconds = mCurrentInterval.time;
        } else if (mCurrentInterval.hasBpm()) {
            intervalElapsedSeconds = mCurrentInterval.reps;
        }

        // Type 5 zeroes time and reps and clears the action lists on both builders.
        if (mCurrentInterval.type == 5) {
            intervalElapsedSeconds = 0;
            ArrayList<NotificationCompat.Action> actions = mNotificationBuilder.b;
            if (actions != null) {
                actions.clear();
            }
            if (isWearEnabled2 && mSecondaryNotificationBuilder != null) {
                ArrayList<NotificationCompat.Action> secondaryActions = mSecondaryNotificationBuilder.b;
                if (secondaryActions != null) {
                    secondaryActions.clear();
                }
            }
            time = 0;
            reps = 0;
        }

        // If the Interval Time is zero, move to the next Interval.
        if (time > 0 || mCurrentInterval.isRepsMode || mCurrentInterval.type == 5) {
            updateNotificationText();

            // The returned value is used as the notification color and the icon circle color.
            int bgColor = getSoundVolume(mCurrentInterval.type);
            updateNotificationIcon(bgColor, WorkoutManager.getNotificationIconRes(mCurrentInterval.type));
            mNotificationBuilder.c(bgColor);

            if (isWearEnabled2 && mSecondaryNotificationBuilder != null) {
                mSecondaryNotificationBuilder.c(bgColor);
                mSecondaryNotificationBuilder.setLights(bgColor, 1000, 1000);
                // The wear channel id is passed only on Oreo or newer, where notification channels
                // exist.
                if (AppUtils.isOreoOrNewer()) {
                    mSecondaryNotificationBuilder.b(Notifications.getWearChannelId(mCurrentInterval.type));
                }
            }
            updateRemainingValue(time, reps);
            updateNotification(time, reps);
            scheduleUpdate(true, isOnStartCommand || mCurrentInterval.type == 5);
        } else {
            logImpossibleState("3");
        }

        if (mCurrentInterval.isRepsMode) {
            elapsedSeconds = 0;
            remainingReps = reps;
            SharedPreferences.Editor editor = AppPreferences.editTimerState();
            AppPreferences.setTimerStateTime(editor, elapsedSeconds);
            AppPreferences.setTimerStateReps(editor, remainingReps);
            // editTimerState can return null. The setters receive it as is, and apply runs only on
            // a non-null editor.
            if (editor != null) {
                editor.apply();
            }
            onTimerStateUpdated(50);
            // The beat starts only for a running interval with neither flag set. Otherwise it is
            // only prepared.
            if (mCurrentInterval.hasBpm()) {
                if (!isPaused && !verifyTimerState && !pausesNeeded) {
                    startBeat(false, false);
                } else {
                    prepareBeat();
                }
            }
        } else if (time > 0 && !isPaused) {
            elapsedSeconds = time;
            remainingReps = 0;
            SharedPreferences.Editor editor = AppPreferences.editTimerState();
            AppPreferences.setTimerStateTime(editor, elapsedSeconds);
            AppPreferences.setTimerStateReps(editor, remainingReps);
            if (editor != null) {
                editor.apply();
            }
            onTimerStateUpdated(50);
            startTimer();
            if (!verifyTimerState && !pausesNeeded) {
                // The countdown runs 25 ms short of the full time and ticks every 999 ms. For 20 s
                // that gives 19975 ms in total, with ticks just under each whole second.
                countDownTimer = new IntervalCountdown(time * 1000L - 25L, 999L);
                countDownTimer.start();
            }
        } else if (time == 0 && mCurrentInterval.type != 5) {
            logImpossibleState("2");
            goToNextInterval(isOnStartCommand);
        } else {
            elapsedSeconds = time;
            remainingReps = 0;
            SharedPreferences.Editor editor = AppPreferences.editTimerState();
            AppPreferences.setTimerStateTime(editor, elapsedSeconds);
            AppPreferences.setTimerStateReps(editor, remainingReps);
            if (editor != null) {
                editor.apply();
            }
            onTimerStateUpdated(50);
        }

        if (timerUpdatesEnabled && timerRunnable != null) {
            // Removing first leaves a single pending callback.
            removeTimerCallbacks();
            postTimerCallbacks();
            if (endWarnEnabled) {
                pauseStartTabata = mCurrentInterval.tabata;
                pauseStartCycle = mCurrentInterval.cycle;
            }
        }

        // Type 5 with no time and no reps gets no delay.
        if ((time > 0 || mCurrentInterval.isRepsMode) && !isPaused) {
            startDelay(verifyTimerState, pausesNeeded);
        }

        if (hasIntervalListeners() && shouldNotifyInterval(mCurrentInterval)) {
            notifyInterval(mCurrentInterval);
        }

        // Long intervals get an extra timeout about halfway through.
        if (time > 360 || mCurrentInterval.isRepsMode && !mCurrentInterval.hasBpm()
                || mCurrentInterval.hasBpm() && TabataIntervals.calculateRepsDuration(mCurrentInterval.reps, mCurrentInterval.bpm) > 360.0F) {
            // The timeout fires 2 s before the midpoint. Time 400 gives (200 - 2) * 1000 = 198000
            // ms. Reps without bpm always give 90000 ms. A bpm duration of 400 s also gives 198000
            // ms. The check uses the remaining time, so a resumed interval with 360 s or less left
            // gets no timeout.
            final long delay = mCurrentInterval.hasBpm()
                    ? (long) ((TabataIntervals.calculateRepsDuration(mCurrentInterval.reps, mCurrentInterval.bpm) / 2.0F - 2.0F) * 1000.0F)
                    : mCurrentInterval.isRepsMode ? 90000L : (time / 2 - 2) * 1000L;
            AppUtils.post(() -> scheduleTimeout(delay));
        }
    }

    private void scheduleTimeout(long delay) {
        postTimeout(delay);
    }

    /**
     * The flag is set only when the executor is first created, so later calls still queue a task,
     * but that task does nothing.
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
     * Runs on priorityExecutor's worker thread, so the raised priority applies to that thread and
     * not to the caller. The flag is cleared even when the call throws, so a failed raise is never
     * retried.
     */
    private void raiseThreadPriority() {
        ThreadUtils.prepare();
        if (threadPriorityPending) {
            try {
                // Lower values mean higher priority on Android, so this only raises the priority
                // and never lowers one that is already at -2 or above.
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
     * Each plural lookup falls back to a plain format string if it throws. The set counts appear
     * only when there is more than one tabata.
     */
    private void updateNotificationText() {
        if (ensureCurrentInterval(true, "55") && mCurrentInterval != null) {
            String text;
            if (mCurrentInterval.hasCycles()) {
                if (mCurrentInterval.hasSets() && mCurrentInterval.tabatasCount > 1) {
                    try {
                        text = ResourceUtils.getQuantityString(com.lordaria.tabatatimer.R.plurals.sets_cycles_count, mCurrentInterval.cyclesCount,
                                new Object[]{Integer.valueOf(mCurrentInterval.tabata),
                                Integer.valueOf(mCurrentInterval.tabatasCount), Integer.valueOf(mCurrentInterval.cycle),
                                Integer.valueOf(mCurrentInterval.cyclesCount)});
                    } catch (Throwable e) {
                        Analytics.logException("666", e);
                        text = ResourceUtils.getString(com.lordaria.tabatatimer.R.string.sets_cycles_count_fallback,
                                new Object[]{Integer.valueOf(mCurrentInterval.tabata),
                                Integer.valueOf(mCurrentInterval.tabatasCount), Integer.valueOf(mCurrentInterval.cycle),
                                Integer.valueOf(mCurrentInterval.cyclesCount)});
                    }
                } else {
                    try {
                        text = ResourceUtils.getQuantityString(com.lordaria.tabatatimer.R.plurals.cycles_count, mCurrentInterval.cyclesCount,
                                new Object[]{Integer.valueOf(mCurrentInterval.cycle),
                                Integer.valueOf(mCurrentInterval.cyclesCount)});
                    } catch (Throwable e) {
                        Analytics.logException("1207", e);
                        text = ResourceUtils.getString(com.lordaria.tabatatimer.R.string.cycles_count_fallback,
                                new Object[]{Integer.valueOf(mCurrentInterval.cycle),
                                Integer.valueOf(mCurrentInterval.cyclesCount)});
                    }
                }
            } else {
                ensureTabataIndex("6");
                if (ensureIntervalList(true, "16") && intervals != null) {
                    // A type 5 interval keeps the raw index and the others count from 1. With 9
                    // intervals in the list, index 3 reads "4 of 8" and a type 5 at index 8 reads
                    // "8 of 8".
                    int intervalNumber = currentIntervalIndex + (mCurrentInterval.type != 5 ? 1 : 0);
                    int intervalsCount = intervals.size() - 1;
                    if (mCurrentInterval.hasSets() && mCurrentInterval.tabatasCount > 1) {
                        try {
                            text = ResourceUtils.getQuantityString(com.lordaria.tabatatimer.R.plurals.sets_intervals_count, intervalsCount,
                                    new Object[]{Integer.valueOf(mCurrentInterval.tabata),
                                    Integer.valueOf(mCurrentInterval.tabatasCount), Integer.valueOf(intervalNumber),
                                    Integer.valueOf(intervalsCount)});
                        } catch (Throwable e) {
                            Analytics.logException("704", e);
                            text = ResourceUtils.getString(com.lordaria.tabatatimer.R.string.sets_intervals_count_fallback,
                                    new Object[]{Integer.valueOf(mCurrentInterval.tabata),
                                    Integer.valueOf(mCurrentInterval.tabatasCount), Integer.valueOf(intervalNumber),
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
                    // Without an interval list the text is empty.
                    text = "";
                }
            }
            // The same text goes through a different builder call on Nougat or newer than on older
            // releases.
            if (startPlayback(false, "2") && mNotificationBuilder != null) {
                if (AppUtils.isNougatOrNewer()) {
                    mNotificationBuilder.c(text);
                } else {
                    mNotificationBuilder.d(text);
                }
                if (isWearEnabled2 && mSecondaryNotificationBuilder != null) {
                    if (AppUtils.isNougatOrNewer()) {
                        mSecondaryNotificationBuilder.c(text);
                    } else {
                        mSecondaryNotificationBuilder.d(text);
                    }
                    // countText is refreshed only when the secondary builder exists.
                    // updateRemainingValue appends it to the wear text.
                    countText = text;
                }
            }
        }
    }

    /**
     * Draws a filled circle in the given color with the state icon centered on it. Failures are
     * logged and never thrown.
     */
    private void updateNotificationIcon(int color, int iconRes) {
        Bitmap bitmap = null;
        try {
            // A largeIconSize of 0 makes createBitmap throw. bitmap then stays null and the icon
            // is left unchanged.
            bitmap = Bitmap.createBitmap(largeIconSize, largeIconSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            // Integer division: center and radius are both largeIconSize / 2.
            canvas.drawCircle(largeIconSize / 2, largeIconSize / 2, largeIconSize / 2, paint);
            Drawable stateIconDrawable = ResourceUtils.getDrawable(iconRes);
            if (stateIconDrawable != null) {
                int intrinsicWidth = stateIconDrawable.getIntrinsicWidth();
                // The icon is drawn as a square of its intrinsic width, ignoring its height. A
                // drawable with no intrinsic size returns -1, so createBitmap throws. The circle
                // bitmap is still set on the builder below, because it was assigned before the
                // throw.
                Bitmap iconBitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicWidth, Bitmap.Config.ARGB_8888);
                Canvas iconCanvas = new Canvas(iconBitmap);
                stateIconDrawable.setBounds(0, 0, intrinsicWidth, intrinsicWidth);
                stateIconDrawable.draw(iconCanvas);
                // Center the state icon inside the colored circle.
                canvas.drawBitmap(iconBitmap, (largeIconSize - iconBitmap.getWidth()) / 2, (largeIconSize - iconBitmap.getHeight()) / 2, null);
            } else {
                // The circle-only bitmap is still set below.
                Logger.log("stateIconDrawable == null");
                Analytics.logException("226", new Exception("stateIconDrawable == null"));
                ToastUtils.show(com.lordaria.tabatatimer.R.string.message_unknown_error);
            }
        } catch (Throwable e) {
            Analytics.logException("227", e);
        }
        if (bitmap != null && startPlayback(false, "3") && mNotificationBuilder != null) {
            mNotificationBuilder.setLargeIcon(bitmap);
            if (isWearEnabled2 && mSecondaryNotificationBuilder != null) {
                mSecondaryNotificationBuilder.setLargeIcon(bitmap);
            }
        }
    }

    /**
     * Elapsed time is totalTime for type 5 and 0 for reps without bpm or when there is no interval
     * list. Otherwise it is computed from the interval list.
     */
    private void updateRemainingValue(int time, int reps) {
        if (ensureCurrentInterval(true, "57") && mCurrentInterval != null) {
            int elapsedTime;
            if (mCurrentInterval.type == 5) {
                elapsedTime = totalTime;
            } else if (mCurrentInterval.isRepsMode && !mCurrentInterval.hasBpm() || !ensureIntervalList(true, "19") || intervals == null) {
                elapsedTime = 0;
            } else {
                ensureTabataIndex("7");
                elapsedTime = TabataIntervals.calculateElapsedTime(intervals, currentIntervalIndex, time, reps);
            }
            SharedPreferences.Editor editor = AppPreferences.editTimerState();
            AppPreferences.setTimerStateElapsedTime(editor, elapsedTime);
            boolean hasTotalTime = !mCurrentInterval.isRepsMode && totalTime > 0 && mCurrentInterval.type != 5;
            // The total time is shown only when enough of the interval has passed and enough of it is left.
            boolean showTotalTime = hasTotalTime && time <= mCurrentInterval.time - totalTimeShowDelay
                    && mCurrentInterval.time - totalTimeShowDelay >= totalTimeShowDelay;
            AppPreferences.setTimerStateTotalTimeShown(editor, showTotalTime);
            if (showTotalTime) {
                // The remaining total is shown unless showElapsedTime is set. With totalTime 600
                // and elapsedTime 150 this shows 450 s.
                String text = TimeFormatter.formatHmsTime(tmpStringBuilder, !showElapsedTime ? totalTime - elapsedTime : elapsedTime, true);
                AppPreferences.setTimerStateNotificationText(editor, text);
                if (startPlayback(false, "5") && mNotificationBuilder != null) {
                    mNotificationBuilder.b((CharSequence) text);
                    if (isWearEnabled2 && mSecondaryNotificationBuilder != null) {
                        String wearText = !TextUtils.isEmpty(countText) ? text + " \u2022 " + countText : text;
                        mSecondaryNotificationBuilder.b((CharSequence) wearText);
                    }
                }
            } else {
                int titleRes = WorkoutManager.getIntervalTitleRes(mCurrentInterval.type);
                if (titleRes != 0) {
                    String text = ResourceUtils.getString(titleRes);
                    AppPreferences.setTimerStateNotificationText(editor, text);
                    if (startPlayback(false, "6") && mNotificationBuilder != null) {
                        mNotificationBuilder.b((CharSequence) text);
                        if (isWearEnabled2 && mSecondaryNotificationBuilder != null) {
                            if (!TextUtils.isEmpty(countText)) {
                                text = text + " \u2022 " + countText;
                            }
                            // Uses hasTotalTime rather than showTotalTime, so the wear text can
                            // carry the total time even while the phone text shows the interval
                            // title.
                            String wearText = !hideTotalTimeOnWear && hasTotalTime
                                    ? new StringBuilder().append(text).append(" \u2022 ")
                                    .append(TimeFormatter.formatHmsTime(tmpStringBuilder, !showElapsedTime ? totalTime - elapsedTime : elapsedTime, true)).toString() : text;
                            mSecondaryNotificationBuilder.b((CharSequence) wearText);
                        }
                    }
                } else {
                    // An unknown type writes no text, but the elapsed time and shown flag are
                    // still applied.
                    logUnknownIntervalType("1");
                }
            }
            // All timer-state writes above are committed in this one apply.
            if (editor != null) {
                editor.apply();
            }
        }
    }
}
