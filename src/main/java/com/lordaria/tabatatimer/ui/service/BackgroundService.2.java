package com.lordaria.tabatatimer.ui.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.activity.TimerActivity;
import com.lordaria.tabatatimer.ui.fragment.SettingsFragment;
import com.lordaria.tabatatimer.ui.preference.RandomSoundTimePreference;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AdManager;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.core.AlarmHelper;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.util.ArrayList;

public class BackgroundService extends Service
        implements
            TimerListenerRegistry.StateListener,
            AdManager.InterstitialCallback {

    private static final String CHANNEL_BACKGROUND = "channel_background";

    private static final String ACTION_PREVIOUS = "com.lordaria.tabatatimer.ui.service.action.2";
    private static final String ACTION_PAUSE = "com.lordaria.tabatatimer.ui.service.action.3";
    private static final String ACTION_NEXT = "com.lordaria.tabatatimer.ui.service.action.4";

    private static final String ACTION_CONTINUE_IN_APP = "com.lordaria.tabatatimer.ui.service.action.5";
    private static final String ACTION_CONTINUE_IN_APP_IN_SOLO_MODE = "com.lordaria.tabatatimer.ui.service.action.6";

    /**
     * These codes are kept distinct so each button gets its own PendingIntent.
     */
    private static final int REQUEST_CODE_PREVIOUS = 222;
    private static final int REQUEST_CODE_PAUSE = 333;
    private static final int REQUEST_CODE_NEXT = 444;

    private static final int NOTIFICATION_ID_ALARM = 777;

    private boolean isPaused;

    /**
     * A null value means it has not yet been derived from the interval list.
     * updateNotificationActions resets it to null so the next scheduling recomputes it.
     */
    private Boolean hasCycles;
    private int intervalIndex;
    private int maxTimeRange;
    /**
     * A value of -1 marks settings that loadPreferences has not read yet.
     */
    private int secondWarnTime = -1;
    private int beepMaxA;
    private int voiceTimeLeftEach;
    private int beepStepB = -1;
    private int beepMaxB;
    private int prevNextDelayTime;
    private int bpmPrimary = -1;
    private int bpmSecondary;
    private int endCountdownTime = -1;
    private int eachVibrationCue = -1;
    private int minRepsRange = -1;
    private int maxRepsRange = -1;

    private Tabata tabata;
    private Interval currentInterval;
    private ArrayList<Interval> intervals;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationCompat.Builder secondaryNotificationBuilder;

    private long elapsedMillis;
    private long lastTickTime;
    private long finishSoundFadeMillis;
    private long intervalStartTime;
    /**
     * Wall-clock milliseconds of the pending wake-up. A value of 0 means none is set, which makes
     * the next rescheduleIfNeeded check always pass.
     */
    private long alarmDeadline;
    private int currentIntervalIndex;
    private int previousIntervalIndex = -1;
    private int previousTabataIndex = -1;
    private int previousSetIndex = -1;
    private int soundLastSecondsWork = -1;

    private int intervalElapsed;
    private int remainingReps;
    private int repsLeft;
    private int minIntervalsCount;
    private int soundLastSecondsEach;
    private int cycleWarnStart;
    private int cycleIndex;

    private boolean isPauseSoundEnabled = true;
    private boolean isCoolDownSoundEnabled = true;
    private boolean isRestVoiceEnabled = true;
    private boolean isHalfwayVoiceEnabled = true;
    private boolean isTimeLeftVoiceEnabled = true;
    private boolean isEverySecondVoiceEnabled = true;
    private boolean isFinishVoiceEnabled = true;
    private boolean isLastSecondsVoiceEnabled = true;
    private boolean isPauseVoiceEnabled = true;
    private boolean isCoolDownVoiceEnabled = true;

    private boolean isMuted;

    private boolean hasAnySound;
    private boolean hasVibration;
    private boolean hasPendingChange;
    private boolean hasWorkPhaseSound;
    private boolean hasRestPhaseSound;

    private boolean alarmShowPause;
    private boolean endCountdownEnabled;
    private boolean isVibrationForPrepareSets;
    private boolean countdownEnabled;
    private boolean firstWarnEnabled;
    private boolean beepEnabledA;
    private boolean beepEnabledB;
    private boolean beepDelayA;
    private boolean beepDelayB;
    private boolean isWearEnabled2;
    private boolean isFirstTabata = true;
    private boolean cycleAnnounced = true;
    private boolean announceLastFlag;
    private boolean hasMultipleSets;

    private String inlineActionValue;

    /**
     * Stays -1 until findLastWorkIntervalIndex finds a matching interval.
     */
    private int lastNotificationState = -1;
    private int tabataNumber = 1;
    private int cycleNumber = 1;

    /**
     * Stores in lastNotificationState the index of the last interval of type 1, scanning from the
     * end. It runs only when announceLastFlag is set, the list is longer than minIntervalsCount
     * and the first interval has no cycles. If nothing matches or an exception is logged, the
     * previous value stays, which is -1 initially.
     */
    private void findLastWorkIntervalIndex() {
        if (announceLastFlag && intervals != null && intervals.size() > minIntervalsCount) {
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
     * Cancels any pending wake-up, sets a new one twice the relevant time ahead and records its
     * deadline.
     */
    private void scheduleWakeUp() {
        AlarmHelper.cancel();
        // The deadline is zeroed before any early return. If setup then fails, no deadline is
        // recorded and the next rescheduleIfNeeded call always reschedules.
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
        // Reps mode applies only when time remains and the list has no reps without BPM.
        boolean useReps = repsLeft > 0 && !hasCycles;
        // Without a known total time the wake-up is set at least 1740 seconds ahead.
        long delay = useReps || repsLeft > 1740L ? repsLeft : 1740L;
        delay *= 1000;
        delay *= 2;
        AlarmHelper.schedule(delay);
        alarmDeadline = System.currentTimeMillis() + delay;
    }

    /**
     * Recomputes the remaining span and reschedules only when that span would run past the
     * recorded deadline.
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
            // A non-positive stored elapsed time falls back to summing the intervals up to the
            // current position, after ensureTabataIndex has run.
            if (currentTime <= 0) {
                if (!ensureIntervalList(true, "12")) {
                    return;
                }
                if (intervals == null) {
                    return;
                }
                ensureTabataIndex("16");
                currentTime = TabataIntervals.calculateTimeUpTo(intervals, previousIntervalIndex, intervalElapsed, remainingReps);
            }
            // In reps mode the delay is the remaining seconds. With repsLeft 600 and currentTime
            // 200 that is 400 s, so the check looks 800,000 ms ahead. If currentTime exceeds
            // repsLeft the value goes negative, and only an unset deadline (0) then triggers
            // rescheduling.
            delay = repsLeft - currentTime;
            delay *= 1000;
        } else {
            delay = repsLeft > 1740L ? repsLeft : 1740L;
            delay *= 1000;
        }
        // Move the wake-up only when the remaining time reaches past the scheduled one.
        long extraDelay = System.currentTimeMillis() + delay * (useReps ? 2 : 1);
        if (extraDelay > alarmDeadline) {
            scheduleWakeUp();
        }
    }

    /**
     * Builds the main notification and, when isWearEnabled2 is set, a second one for wear. An
     * exception is only logged and may leave a builder null or partly set up.
     * startForegroundNotification and the action updates log a null builder rather than fail.
     */
    private void createNotifications() {
        try {
            notificationBuilder = new NotificationCompat.Builder(AppUtils.getContext(), CHANNEL_BACKGROUND);

            notificationBuilder.a((CharSequence) "");
            notificationBuilder.b((CharSequence) "");
            if (AppUtils.isNewApi()) {
                notificationBuilder.c("");
            } else {
                notificationBuilder.d("");
            }
            notificationBuilder.a(R.drawable.ic_notification_small_icon_timer);
            notificationBuilder.a(false);
            notificationBuilder.c(true);
            notificationBuilder.a("service");
            notificationBuilder.b(2);
            notificationBuilder.d(1);

            addContentIntent(notificationBuilder);
            addActionButtons(notificationBuilder, false);

            notificationBuilder.d(true);
            notificationBuilder.b(true);

            if (isWearEnabled2) {
                secondaryNotificationBuilder = new NotificationCompat.Builder(AppUtils.getContext(), Notifications.getWearChannelId(1));

                secondaryNotificationBuilder.a((CharSequence) "");
                secondaryNotificationBuilder.b((CharSequence) "");
                if (AppUtils.isNewApi()) {
                    secondaryNotificationBuilder.c("");
                } else {
                    secondaryNotificationBuilder.d("");
                }
                secondaryNotificationBuilder.a(R.drawable.ic_notification_small_icon_timer);
                secondaryNotificationBuilder.a(false);
                secondaryNotificationBuilder.a("alarm");
                secondaryNotificationBuilder.b(alarmShowPause ? 2 : 0);
                secondaryNotificationBuilder.d(1);

                addContentIntent(secondaryNotificationBuilder);
                addActionButtons(secondaryNotificationBuilder, true);

                secondaryNotificationBuilder.d(false);
                secondaryNotificationBuilder.b(false);
                secondaryNotificationBuilder.e(true);
                secondaryNotificationBuilder.f(false);

                final NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender()
                        .a(2)
                        .a(false)
                        .b(-1);
                secondaryNotificationBuilder.a(extender);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("223", t, R.string.message_unknown_error);
        }
    }

    private void addContentIntent(NotificationCompat.Builder builder) {
        builder.a(createContentIntent(false));
    }

    /**
     * Request codes 111 and 112 pair with the two actions, so the normal and solo-mode intents
     * stay separate PendingIntents.
     */
    private PendingIntent createContentIntent(boolean alarm) {
        final TaskStackBuilder stackBuilder = TaskStackBuilder.a(AppUtils.getContext());
        final Intent intent = new Intent(AppUtils.getContext(), TimerActivity.class);
        intent.setAction(alarm ? ACTION_CONTINUE_IN_APP_IN_SOLO_MODE : ACTION_CONTINUE_IN_APP);
        // The activities placed in the stack depend on how the timer was started, which is read
        // from AppPreferences each time the intent is built.
        if (AppPreferences.isTimerStateStartedFromWorkoutsList()) {
            final Intent upIntent = new Intent(AppUtils.getContext(), TabatasListActivity.class);
            if (AppPreferences.isTimerStateNoSetupScreen()) {
                stackBuilder.a(upIntent.putExtra("arg_no_setup_screen", true));
            } else {
                stackBuilder.b(upIntent);
            }
            stackBuilder.a(intent);
        } else {
            stackBuilder.b(intent);
        }
        // The alarm flag selects both the action and the request code, so the two variants never
        // overwrite each other.
        return stackBuilder.a(alarm ? 112 : 111, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void addActionButtons(NotificationCompat.Builder builder, boolean isWear) {
        boolean isPause = false;
        boolean isPrevious = false;
        boolean isNext = false;

        // If adding a button throws, the exception is only logged and the builder may hold fewer
        // than three actions. The later index-1 reads catch that case and log it.
        try {
            if (isWear) {
                // On the wear builder, exactly one of the three buttons is flagged from
                // inlineActionValue. An unrecognised value flags none and is logged. The main
                // builder passes isWear false, so no button is flagged there.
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

            // The order matters. updateNotificationActions reads the entry at index 1 and restyles
            // it as play/pause, so the pause button must stay second.
            addActionButton(builder, R.drawable.ic_notification_action_previous, ResourceUtils.getString(R.string.notification_action_previous), ACTION_PREVIOUS, REQUEST_CODE_PREVIOUS, isPrevious);
            addActionButton(builder, R.drawable.ic_notification_action_pause, ResourceUtils.getString(R.string.notification_action_pause), ACTION_PAUSE, REQUEST_CODE_PAUSE, isPause);
            addActionButton(builder, R.drawable.ic_notification_action_next, ResourceUtils.getString(R.string.notification_action_next), ACTION_NEXT, REQUEST_CODE_NEXT, isNext);
        } catch (Throwable t) {
            Analytics.logException("228", t);
        }
    }

    private void addActionButton(NotificationCompat.Builder builder, int iconId, String title, String action, int requestCode, boolean isWearOnly) {
        final Intent intent = new Intent(this, BackgroundService.class);
        intent.setAction(action);
        // The main and wear builders use the same request code and action, so both notifications
        // share one PendingIntent per button. FLAG_UPDATE_CURRENT reuses the existing match and
        // replaces its extras instead of creating a second one.
        final PendingIntent pendingIntent = PendingIntent.getService(AppUtils.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (isWearOnly) {
            final NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(iconId, title, pendingIntent);
            final NotificationCompat.Action.WearableExtender extender = new NotificationCompat.Action.WearableExtender()
                    .b(true)
                    .a(false);
            final NotificationCompat.Action wearOnlyAction = actionBuilder.a(extender).b();
            builder.a(wearOnlyAction);
        } else {
            final NotificationCompat.Action action2 = new NotificationCompat.Action(iconId, title, pendingIntent);
            builder.a(action2);
        }
    }

    private void startForegroundNotification() {
        final NotificationCompat.Builder builder = this.notificationBuilder;
        if (builder != null) {
            // Without a builder the service is not put in the foreground; the failure is only
            // logged.
            startForeground(NOTIFICATION_ID_ALARM, builder.b());
        } else {
            logNullBuilder("20");
        }
    }

    /**
     * Reloads timer state from AppPreferences and restyles the play/pause button on both builders.
     * Resetting hasCycles and alarmDeadline makes the next wake-up calculation start from scratch.
     */
    private void updateNotificationActions() {
        if (ensureCurrentInterval(true, "46") && currentInterval != null) {
            currentIntervalIndex = previousIntervalIndex;
            isPaused = AppPreferences.isTimerStatePaused();
            intervalElapsed = AppPreferences.getTimerStateTime();
            remainingReps = AppPreferences.getTimerStateReps();
            repsLeft = AppPreferences.getTimerStateTotalTime();
            NotificationCompat.Action wearAction = null;
            hasCycles = null;
            alarmDeadline = 0;
            isMuted = AppPreferences.isTimerStateMuted();
            tabataNumber = currentInterval.tabata;
            cycleNumber = currentInterval.cycle;
            isFirstTabata = true;
            cycleAnnounced = true;
            // Being on the first of several tabatas clears isFirstTabata. Every other case leaves
            // it true.
            if (currentInterval.tabata == 1 && currentInterval.tabatasCount > 1) {
                isFirstTabata = false;
            }
            // cycleAnnounced is cleared only under all of these conditions: there is a single set,
            // this is the first of several cycles, the list has more than two entries, and it
            // starts either with a type-1 interval or with type 0 followed by type 1.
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
            // Type 5 intervals keep their buttons unchanged.
            if (currentInterval.type != 5) {
                NotificationCompat.Action action = null;
                try {
                    if (notificationBuilder != null) {
                        action = notificationBuilder.b.get(1);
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
                            wearAction = secondaryNotificationBuilder.b.get(1);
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
     * Reads the per-workout timing settings into fields, passing each its resource min and max.
     * Each setting is read only when its gating flag is false. A true flag leaves the field at its
     * previous value, which is -1 for the fields initialised that way.
     */
    private void loadPreferences() {
        // prevNextDelayTime is refreshed only while hasPendingChange is set.
        if (hasPendingChange) {
            String preferenceValue = AppPreferences.getPrevNextDelayTime(tabata);
            // A null value is logged and then still handed to getValueOrDefault together with the
            // bounds.
            if (preferenceValue == null) {
                logNullPrevNextDelay("1");
            }
            prevNextDelayTime = SettingsFragment.getValueOrDefault(
                    ResourceUtils.getString(R.string.key_prev_next_delay_time),
                    preferenceValue,
                    ResourceUtils.getInteger(R.integer.prev_next_delay_time_min_value),
                    ResourceUtils.getInteger(R.integer.prev_next_delay_time_max_value));
        }
        // Sound settings load when either sound flag is set. The voice settings further down
        // depend on hasVibration or hasRestPhaseSound instead.
        if (hasAnySound || hasWorkPhaseSound) {
            if (!isPauseSoundEnabled) {
                final String defaultValue = AppPreferences.getSoundLastSecondsWorkTime(tabata);
                soundLastSecondsWork = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_last_seconds_work_time),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_max_value));
            }
            if (!isCoolDownSoundEnabled) {
                final String defaultValue = AppPreferences.getSoundLastSecondsEachTime(tabata);
                soundLastSecondsEach = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_last_seconds_each_time),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_max_value));
            }
            if (!isRestVoiceEnabled) {
                final String defaultValue = AppPreferences.getSoundTimeLeftWorkTime(tabata);
                // Whatever their names, previousTabataIndex, cycleIndex, previousSetIndex,
                // cycleWarnStart and intervalIndex hold the sound time settings read in this
                // method after it runs.
                previousTabataIndex = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_time_left_work_time),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_time_left_work_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_left_work_time_max_value));
            }
            if (!isHalfwayVoiceEnabled) {
                final String defaultValue = AppPreferences.getSoundTimeLeftEachTime(tabata);
                cycleIndex = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_time_left_each_time),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_time_left_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_left_each_time_max_value));
            }
            if (!isTimeLeftVoiceEnabled) {
                final String defaultValue = AppPreferences.getSoundTimeEveryWorkTime(tabata);
                previousSetIndex = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_time_every_work_time),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_time_every_work_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_every_work_time_max_value));
            }
            if (!isEverySecondVoiceEnabled) {
                final String defaultValue = AppPreferences.getSoundTimeEveryEachTime(tabata);
                cycleWarnStart = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_time_every_each_time),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_time_every_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_every_each_time_max_value));
            }
            if (!isFinishVoiceEnabled) {
                final String preferenceValue = AppPreferences.getSoundRandomWorkTime(tabata);
                minRepsRange = RandomSoundTimePreference.getFirstValue(
                        preferenceValue,
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_1_default_value),
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_1_min_value),
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_1_max_value));
                maxRepsRange = RandomSoundTimePreference.getSecondValue(
                        preferenceValue,
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_2_default_value),
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_2_min_value),
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_2_max_value));
                // An invalid range turns the random sound off.
                if (minRepsRange > maxRepsRange) {
                    logImpossibleState("46." + minRepsRange + "," + maxRepsRange);
                    isFinishVoiceEnabled = true;
                }
            }
            if (!isPauseVoiceEnabled) {
                final String defaultValue = AppPreferences.getMetronomeWorkBpm(tabata);
                bpmPrimary = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_metronome_work_bpm),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_min_value),
                        ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_max_value));
            }
            if (!isCoolDownVoiceEnabled) {
                final String defaultValue = AppPreferences.getMetronomeEachBpm(tabata);
                bpmSecondary = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_sound_metronome_each_bpm),
                        defaultValue,
                        ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_min_value),
                        ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_max_value));
            }
            if (!isLastSecondsVoiceEnabled) {
                final String preferenceValue = AppPreferences.getSoundRandomEachTime(tabata);
                intervalIndex = RandomSoundTimePreference.getFirstValue(
                        preferenceValue,
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_1_default_value),
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_1_min_value),
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_1_max_value));
                maxTimeRange = RandomSoundTimePreference.getSecondValue(
                        preferenceValue,
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_2_default_value),
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_2_min_value),
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_2_max_value));
                // Unlike the work range above, equal values are rejected here. A first and second
                // value of 5 and 5 sets isLastSecondsVoiceEnabled to true, while the same pair is
                // accepted for the work range.
                if (intervalIndex >= maxTimeRange) {
                    logImpossibleState("47." + intervalIndex + "," + maxTimeRange);
                    isLastSecondsVoiceEnabled = true;
                }
            }
        }
        if (hasVibration || hasRestPhaseSound) {
            if (beepEnabledA) {
                String preferenceValue = AppPreferences.getVoiceLastSecondsWorkTime(tabata);
                if (preferenceValue == null) {
                    logNullVoiceParams("6");
                }
                // The upper bound depends on countdownEnabled: the _tts maximum applies when it is
                // true.
                secondWarnTime = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_voice_last_seconds_work_time),
                        preferenceValue,
                        ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value),
                        ResourceUtils.getInteger(countdownEnabled ? R.integer.voice_time_last_seconds_work_max_value_tts : R.integer.voice_time_last_seconds_work_max_value));
            }
            if (beepDelayA) {
                String preferenceValue = AppPreferences.getVoiceLastSecondsEachTime(tabata);
                if (preferenceValue == null) {
                    logNullVoiceParams("1");
                }
                beepMaxA = SettingsFragment.getValueOrDefault(
                        ResourceUtils.getString(R.string.key_voice_last_seconds_each_time),
                        preferenceValue,
                        ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value),
                        ResourceUtils.getInteger(countdownEnabled ? R.integer.voice_time_last_seconds_each_max_value_tts : R.integer.voice_time_last_seconds_each_max_value));
            }
            // The remaining voice settings are read only when countdownEnabled is true, the same
            // flag that picks the _tts maxima above.
            if (countdownEnabled) {
                if (endCountdownEnabled) {
                    String preferenceValue = AppPreferences.getVoiceNextIntervalUpNextTime(tabata);
                    if (preferenceValue == null) {
                        logNullVoiceParams("7");
                    }
                    endCountdownTime = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(R.string.key_voice_next_interval_up_next_time),
                            preferenceValue,
                            ResourceUtils.getInteger(R.integer.voice_next_interval_up_next_time_min_value),
                            ResourceUtils.getInteger(R.integer.voice_next_interval_up_next_time_max_value));
                }
                if (firstWarnEnabled) {
                    String preferenceValue = AppPreferences.getVoiceTimeLeftWorkTime(tabata);
                    if (preferenceValue == null) {
                        logNullVoiceParams("2");
                    }
                    eachVibrationCue = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(R.string.key_voice_time_left_work_time),
                            preferenceValue,
                            ResourceUtils.getInteger(R.integer.voice_time_left_work_time_min_value),
                            ResourceUtils.getInteger(R.integer.voice_time_left_work_time_max_value));
                }
                if (isVibrationForPrepareSets) {
                    String preferenceValue = AppPreferences.getVoiceTimeLeftEachTime(tabata);
                    if (preferenceValue == null) {
                        logNullVoiceParams("4");
                    }
                    voiceTimeLeftEach = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(R.string.key_voice_time_left_each_time),
                            preferenceValue,
                            ResourceUtils.getInteger(R.integer.voice_time_left_each_time_min_value),
                            ResourceUtils.getInteger(R.integer.voice_time_left_each_time_max_value));
                }
                if (beepEnabledB) {
                    String preferenceValue = AppPreferences.getVoiceTimeEveryWorkTime(tabata);
                    if (preferenceValue == null) {
                        logNullVoiceParams("3");
                    }
                    beepStepB = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(R.string.key_voice_time_every_work_time),
                            preferenceValue,
                            ResourceUtils.getInteger(R.integer.voice_time_every_work_time_min_value),
                            ResourceUtils.getInteger(R.integer.voice_time_every_work_time_max_value));
                }
                if (beepDelayB) {
                    String preferenceValue = AppPreferences.getVoiceTimeEveryEachTime(tabata);
                    if (preferenceValue == null) {
                        logNullVoiceParams("5");
                    }
                    beepMaxB = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(R.string.key_voice_time_every_each_time),
                            preferenceValue,
                            ResourceUtils.getInteger(R.integer.voice_time_every_each_time_min_value),
                            ResourceUtils.getInteger(R.integer.voice_time_every_each_time_max_value));
                }
            }
        }
    }

}
