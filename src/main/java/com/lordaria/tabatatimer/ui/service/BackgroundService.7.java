package com.lordaria.tabatatimer.ui.service;

import android.app.Service;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.util.AdManager;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.util.ArrayList;

/**
 * Service part that turns the current timer interval into speech, sounds and vibration, driven by
 * its own flags and counters.
 */
public class BackgroundService extends Service implements TimerListenerRegistry.StateListener, AdManager.InterstitialCallback {

    private boolean hasAnySound;
    private boolean hasVibration;

    private long postWrongPeriod;

    private int minIntervalsCount;

    private ArrayList<Interval> intervals;
    private Runnable pendingAction;

    /**
     * A value of -1 marks these as unset; handleIntervalStart logs an impossible state when a cue
     * it needs is still at or below -1.
     */
    private int eachVibrationCue = -1;

    private int cycleWarnTime = -1;

    private int currentIntervalIndex = -1;

    private boolean isMuted;
    private boolean isRestVoiceEnabled = true;
    private boolean isHalfwayVoiceEnabled = true;

    private int minHalfwayTime;
    private int cycleWarnStart;
    private long elapsedMillis;
    /**
     * Start at 1 so the first interval of set 1, cycle 1 is not taken as a set or cycle change.
     */
    private int tabataNumber = 1;
    private int cycleNumber = 1;
    private boolean cycleAnnounced = true;
    private boolean isFirstTabata = true;

    private long intervalStartTime;
    private long elapsedOffsetMillis;

    private boolean announceWorkoutTitle;
    private boolean firstWarnEnabled;
    private boolean cycleWarnEnabled;
    private boolean countdownEnabled;
    private boolean countdownSecondEnabled;
    private int endCountdownTime = -1;
    private boolean endCountdownEnabled;
    private boolean endWarnEnabled;
    private boolean cycleWarnSpeakEnabled;
    private boolean cycleWarnSkipFirst;
    private boolean cycleWarnFirstOnly;
    private boolean isWearVibrationForWork;
    private boolean announceTime;
    private boolean announceIntervalNumber;
    private boolean announceLastFlag;
    private boolean announceTabataChange;
    private boolean announceCycleChange;
    private boolean isVibrationForRestBetween;
    private boolean announceSetDescription;
    private boolean announceSequenceSetDescription;

    private int secondWarnTime;

    private int lastNotificationState = -1;

    private boolean announceDescription;
    private boolean announceNextDescription;
    private boolean announceNextCount;
    private boolean isVibrationForPrepareSets;
    private boolean isVibrationForTabataStart;
    private boolean isVibrationForTabataEnd;
    private boolean isVibrationForWorkSetsOnly;
    private boolean isVibrationForCoolDownSetsOnly;
    private boolean isVibrationForRestOnly;
    private boolean isVibrationForPauseOnly;
    private int previousTabataIndex = -1;

    private int pauseCount;

    private long lastTickTime;
    private long previousTickTime;

    private boolean isSpeechEnabled;

    private long ttsDelayMs;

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

            if (!hasVibration) {
                logImpossibleState("30");
                return 0L;
            }

            // No number, time or description part applies, so only the type title is spoken,
            // interrupting current speech; its character count is returned.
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
                    // The index is checked before reading; the spoken number is 1-based, so index
                    // 0 is spoken as "1".
                    ensureTabataIndex("11");
                    sb.append(currentIntervalIndex + 1);
                }

                // The type title is left out only when the description is announced, present and
                // isVibrationForRestBetween is on, so the description takes its place.
                if (!announceDescription || !isVibrationForRestBetween || !interval.hasDescription()) {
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
                        // In time mode the text built so far becomes the first argument of the
                        // tts_current_interval_time template, with the time as the second; reps
                        // mode appends the reps after a comma instead.
                        sb = new StringBuilder(ResourceUtils.getString(R.string.tts_current_interval_time,
                                sb.toString(), TimeFormatter.formatTtsTime(interval.time, false, true, true)));
                    }
                }

                timer = sb.toString();
            } else {
                StringBuilder ex = new StringBuilder(30);
                StringBuilder timer2 = new StringBuilder(70);
                StringBuilder work = new StringBuilder(30);
                if (announceIntervalNumber) {
                    ensureTabataIndex("17");
                    ex.append(currentIntervalIndex + 1);
                }
                if ((!announceSetDescription || !interval.hasSetDescription()) && (!announceSequenceSetDescription || !interval.hasSequenceSetDescription()) && (!announceWorkoutTitle || !interval.hasWorkoutTitle())) {
                    if (!announceDescription || !isVibrationForRestBetween || !interval.hasDescription()) {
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
                    if (!announceDescription || !isVibrationForRestBetween || !interval.hasDescription()) {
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
                TextToSpeechManager.getInstance().speakThree(ex.toString(), timer2.toString(), work.toString());

                // The length counts only the three parts, not any joining speakThree may add.
                return ex.length() + timer2.length() + work.length();
            }

            if (!AppUtils.isEmpty(timer)) {
                TextToSpeechManager.getInstance().speakDelayed(timer);
                return timer.length();
            }
            // An empty joined text is logged and reported as 0 so callers treat it as nothing
            // spoken.
            logImpossibleState("13");
            return 0L;
        } catch (Throwable t) {
            // Any failure is logged and reported as 0, so callers never see an exception.
            Analytics.logException("934", t);
            return 0L;
        }
    }

    private void announceLastInterval(Interval interval, int intervalIndex, long ttsDelayMs) {
        if (interval == null) {
            logImpossibleState("16");
            return;
        }

        // && binds tighter than ||: the interval is skipped when it is timed and shorter than
        // minHalfwayTime, or has a bpm and its reps duration is shorter. The set and cycle are
        // still recorded, so the next interval's change checks compare against this one.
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

        // Unlike the early returns above, this one leaves tabataNumber and cycleNumber unchanged.
        if (!hasVibration) {
            logImpossibleState("31");
            return;
        }

        try {
            boolean isSpeaking = false;

            if (announceLastFlag) {
                if (interval.hasCycles()) {
                    // This fires only on the first interval of the final set of the final cycle:
                    // at least one of the counts must exceed 1, and the recorded set or cycle must
                    // still differ from this interval's.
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
                    // This holds the last index, not the count. With 10 intervals it is 9, and the
                    // phrase fires at intervalIndex 8.
                    int size = intervals.size() - 1;
                    // For a list no longer than minIntervalsCount, or when lastNotificationState
                    // is not positive, the position is counted from the end; otherwise
                    // lastNotificationState is the exact index to announce at.
                    if (size <= minIntervalsCount || lastNotificationState <= 0) {
                        if (intervalIndex + 1 == size) {
                            TextToSpeechManager.getInstance().speakResourceTimed(lastNotificationState > 0
                                    ? R.string.tts_last_work_interval
                                    : R.string.tts_last_interval, ttsDelayMs);
                            isSpeaking = true;
                        }
                    } else {
                        size = lastNotificationState;
                        if (intervalIndex == size) {
                            TextToSpeechManager.getInstance().speakResourceTimed(R.string.tts_last_work_interval, ttsDelayMs);
                            isSpeaking = true;
                        }
                    }
                }
            }

            // A set or cycle change is announced only when no "last" phrase was queued, so one
            // interval gets at most one of them, apart from a set change that also carries its
            // cycle.
            if (!isSpeaking) {
                // A set change is a different set number, or a return to set 1 of several after
                // the first set was left, when cycleAnnounced is set or the interval is type 1.
                boolean isTabataChange = announceTabataChange
                        && interval.hasSets()
                        && (tabataNumber != interval.tabata
                        || (!isFirstTabata
                        && tabataNumber == 1
                        && interval.tabata == 1
                        && interval.tabatasCount > 1
                        && (cycleAnnounced || interval.type == 1)));

                // A cycle change is a different cycle number, or a set change while set
                // announcements are off with several sets and cycles, or cycle 1 of several not
                // yet announced on a type 1 interval.
                boolean isCycleChange = announceCycleChange
                        && interval.hasCycles()
                        && (cycleNumber != interval.cycle
                        || (!announceTabataChange
                        && interval.hasSets()
                        && interval.tabatasCount > 1
                        && interval.cyclesCount > 1
                        && tabataNumber != interval.tabata)
                        || (!cycleAnnounced
                        && cycleNumber == 1
                        && interval.cycle == 1
                        && interval.cyclesCount > 1
                        && interval.type == 1));

                if (isTabataChange) {
                    TextToSpeechManager.getInstance().speakSet(interval.tabata, ttsDelayMs);
                    // The flag is set only when set 1 itself is announced.
                    if (interval.tabata == 1) isFirstTabata = true;

                    if (announceCycleChange && interval.hasCycles() && interval.cyclesCount > 1) {
                        TextToSpeechManager.getInstance().speakCycle(interval.cycle, ttsDelayMs);
                        if (interval.cycle == 1) cycleAnnounced = true;
                    }
                } else if (isCycleChange) {
                    TextToSpeechManager.getInstance().speakCycle(interval.cycle, ttsDelayMs);
                    if (interval.cycle == 1) cycleAnnounced = true;
                }
            }

            // Recorded after speaking so the next call compares against this interval.
            tabataNumber = interval.tabata;
            cycleNumber = interval.cycle;
        } catch (Throwable t) {
            // On a failure the set and cycle are not recorded.
            Analytics.logException("883", t);
        }
    }

    private boolean announceUpcomingInterval(Interval interval, int intervalIndex, int currentTime, boolean canSpeakUpNextWork) {
        // Without canSpeakUpNextWork, reps-mode intervals and intervals not longer than
        // minHalfwayTime get no up-next phrase; with it, the reps duration from reps and bpm is
        // checked instead.
        if (!canSpeakUpNextWork && (interval.isRepsMode || interval.time <= minHalfwayTime)) {
            return false;
        }

        if (canSpeakUpNextWork &&
                TabataIntervals.calculateRepsDuration(interval.reps, interval.bpm) <= minHalfwayTime) {
            return false;
        }

        // An enabled end countdown with no time set is logged with its value, and nothing is
        // spoken.
        if (hasVibration && countdownEnabled && endCountdownEnabled && endCountdownTime <= -1) {
            logImpossibleState("38." + endCountdownTime);
            return false;
        }

        boolean result;

        if (!isMuted && hasVibration && countdownEnabled && endCountdownEnabled) {
            // The up-next phrase fires at exactly one second. With endCountdownTime 10, a 30 s
            // interval fires at 10; an 8 s interval fires at 7.
            int countdown = interval.time > endCountdownTime
                    ? endCountdownTime
                    : (interval.time - 1);
            result = currentTime == countdown;
        } else {
            result = false;
        }

        // From here the method returns true even if nothing is spoken, except on the early false
        // returns below.
        if (result) {
            try {
                if (!ensureIntervalList(true, "20") || intervals == null) {
                    return false;
                }

                if (intervals.size() > intervalIndex + 1) {
                    Interval next = intervals.get(intervalIndex + 1);
                    if (next == null) {
                        logImpossibleState("11");
                    } else if (next.type == 5) {
                        TextToSpeechManager.getInstance().speakOverlap(ResourceUtils.getString(R.string.tts_up_next_finish));
                        return true;
                    } else {
                        // Also announce the following work interval when the next one is not a work interval.
                        boolean canSpeakUpNextWorkAndRest = isVibrationForPauseOnly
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

                        // With isVibrationForTabataEnd on and no enabled description part on
                        // either interval, nothing is spoken and false is returned, although the
                        // countdown second matched.
                        if (isVibrationForTabataEnd
                                && (!announceNextDescription
                                || !next.hasDescription() && (nextNext == null || !nextNext.hasDescription()))
                                && (!isVibrationForWorkSetsOnly
                                || !next.hasSetDescription() && (nextNext == null || !nextNext.hasSetDescription()))
                                && (!isVibrationForRestOnly
                                || !next.hasWorkoutTitle() && (nextNext == null || !nextNext.hasWorkoutTitle()))
                                && (!isVibrationForCoolDownSetsOnly
                                || !next.hasSequenceSetDescription()
                                && (nextNext == null || !nextNext.hasSequenceSetDescription()))) {
                            return false;
                        }

                        // No count, no time and no description parts: one short phrase names the
                        // next type, plus the following type 1 interval when there is one.
                        if (!announceNextCount && !isWearVibrationForWork
                                && (!isVibrationForWorkSetsOnly
                                || !next.hasSetDescription() && (nextNext == null || !nextNext.hasSetDescription()))
                                && (!isVibrationForCoolDownSetsOnly
                                || !next.hasSequenceSetDescription()
                                && (nextNext == null || !nextNext.hasSequenceSetDescription()))
                                && (!isVibrationForRestOnly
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

                        // One phrase when required or when the next interval has no description
                        // parts; otherwise speakUpNext splits it into three.
                        boolean force = TextToSpeechManager.getInstance().usesDefaultLocaleCheck()
                                || ((!isVibrationForWorkSetsOnly || !next.hasSetDescription())
                                && (!isVibrationForCoolDownSetsOnly || !next.hasSequenceSetDescription())
                                && (!isVibrationForRestOnly || !next.hasWorkoutTitle())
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

                        // The following type 1 interval is queued after the next one, through the
                        // "add next work" strings and without a number.
                        if (canSpeakUpNextWorkAndRest && nextNext != null) {
                            force = TextToSpeechManager.getInstance().usesDefaultLocaleCheck()
                                    || ((!isVibrationForWorkSetsOnly || !nextNext.hasSetDescription())
                                    && (!isVibrationForCoolDownSetsOnly || !nextNext.hasSequenceSetDescription())
                                    && (!isVibrationForRestOnly || !nextNext.hasWorkoutTitle())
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
                // After a failure the true result is still returned.
                Analytics.logException("886", t);
            }
        }

        return result;
    }

    private String buildUpNextText(Interval interval, boolean isNextNext) {
        StringBuilder sb = new StringBuilder(100);

        if (isVibrationForWorkSetsOnly && interval.hasSetDescription()) {
            sb.append(interval.setDescription);
        }

        if (isVibrationForRestOnly && interval.hasWorkoutTitle()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(interval.workoutTitle);
        }

        if (isVibrationForCoolDownSetsOnly && interval.hasSequenceSetDescription()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(interval.sequenceSetDescription);
        }

        // Only the next interval gets a number: current index 3 is spoken as "5", the next
        // interval's 1-based position.
        if (announceNextCount && !isNextNext) {
            if (sb.length() > 0) sb.append(", ");
            ensureTabataIndex("18");
            sb.append(currentIntervalIndex + 2);
        }

        // The type title gives way to the description under the same three conditions as in
        // speakInterval.
        if (!announceNextDescription || !isVibrationForTabataStart || !interval.hasDescription()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(interval.type)));
        }

        if (announceNextDescription && interval.hasDescription()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(interval.description);
        }

        String message;

        // isWearVibrationForWork decides whether a time or reps count is added; without it, the
        // template without time is used.
        if (!isWearVibrationForWork) {
            int id;
            if (isNextNext) {
                id = R.string.tts_add_next_work_without_time;
            } else {
                id = R.string.tts_up_next_without_time;
            }
            message = ResourceUtils.getString(id, sb.toString());
        } else if (interval.isRepsMode) {
            // append returns the same builder, so sb2 and sb are one object.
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

            // The time templates take the description text and the formatted time as two
            // arguments.
            message = ResourceUtils.getString(id, sb.toString(), time);
        }
        return message;
    }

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

        // The first part always starts with the up-next phrase; a number is added only for the
        // next interval, never for the one after.
        sb.append(ResourceUtils.getString(upNextTwoLocalesResId));

        if (announceNextCount && !work) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            ensureTabataIndex("19");
            sb.append(currentIntervalIndex + 2);
        }

        // When a set, workout or sequence description applies, the descriptions go to the middle
        // part and the type title moves to the third part; otherwise the title joins the first
        // part.
        if ((isVibrationForWorkSetsOnly && interval.hasSetDescription())
                || (isVibrationForCoolDownSetsOnly && interval.hasSequenceSetDescription())
                || (isVibrationForRestOnly && interval.hasWorkoutTitle())) {

            if (isVibrationForWorkSetsOnly && interval.hasSetDescription()) {
                description.append(interval.setDescription);
            }

            if (isVibrationForRestOnly && interval.hasWorkoutTitle()) {
                if (description.length() > 0) description.append(", ");
                description.append(interval.workoutTitle);
            }

            if (isVibrationForCoolDownSetsOnly && interval.hasSequenceSetDescription()) {
                if (description.length() > 0) description.append(", ");
                description.append(interval.sequenceSetDescription);
            }

            if (announceNextDescription && interval.hasDescription()) {
                if (description.length() > 0) description.append(", ");
                description.append(interval.description);
            }

            if (!announceNextDescription || !isVibrationForTabataStart || !interval.hasDescription()) {
                time.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(interval.type)));
            }
        } else {
            if (!announceNextDescription || !isVibrationForTabataStart || !interval.hasDescription()) {
                if (sb.length() > 0) {
                    // After a number a comma separates the title; after the bare phrase a space
                    // does.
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

        // The time or reps goes in the third part, after a comma in reps mode and after a space
        // otherwise.
        if (isWearVibrationForWork) {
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

    private boolean isInCountdownWindow(int currentIntervalTime, long timeLeft) {
        if (!hasVibration) {
            return false;
        }

        // These two checks hold near the interval's start: for a 30 s interval, timeLeft from 23
        // up with countdownSecondEnabled, or from 27 up with endWarnEnabled.
        if ((countdownEnabled && countdownSecondEnabled && timeLeft >= currentIntervalTime - 7)
                || (endWarnEnabled && timeLeft >= currentIntervalTime - 3)) {
            return true;
        }

        if (!endCountdownEnabled) {
            return false;
        }

        if (timeLeft > endCountdownTime) {
            return false;
        }

        // For a long interval the window runs over the last ten seconds up to endCountdownTime.
        // With 10 that is 1..10. A shorter interval uses currentIntervalTime - 19, which leaves
        // almost no lower bound.
        int start = currentIntervalTime > endCountdownTime ? endCountdownTime - 9 : currentIntervalTime - 19;
        if (timeLeft < start) {
            return false;
        }
        return true;
    }

    /**
     * Returns {halfway sound played, cycle warning played, time-left spoken or already spoken}.
     * The third flag carries forward, so once it is true, later calls skip the time-left speech.
     */
    private boolean[] handleIntervalStart(Interval interval, int intervalIndex, boolean isSetHalfway, boolean isPostFinishSounds) {
        if (interval == null) {
            logImpossibleState("17");
            return new boolean[]{false, false, isPostFinishSounds};
        }

        // Reps-mode intervals get none of these cues.
        if (interval.isRepsMode) {
            return new boolean[]{false, false, isPostFinishSounds};
        }

        // Consistency check only: unset cue values are logged and the method carries on.
        if (hasAnySound && ((!isHalfwayVoiceEnabled && cycleWarnStart <= 0)
                || (!isRestVoiceEnabled && previousTabataIndex <= -1))

                || cycleWarnSpeakEnabled
                && ((cycleWarnFirstOnly && pauseCount <= 0)
                || (cycleWarnEnabled && cycleWarnTime <= -1))

                || hasVibration && countdownEnabled
                && ((isVibrationForPrepareSets && secondWarnTime <= 0)
                || (firstWarnEnabled && eachVibrationCue <= -1))) {

            logImpossibleState("4." + previousTabataIndex + ","
                    + cycleWarnStart + "," + cycleWarnTime + "," + pauseCount + ","
                    + eachVibrationCue + "," + secondWarnTime);
        }

        boolean isWorkNoVoice = interval.type == 1 && !isRestVoiceEnabled;

        boolean isWorkCycleWarn = interval.type == 1 && cycleWarnEnabled;
        boolean isWorkFirstWarn = interval.type == 1 && firstWarnEnabled;
        // The halfway sound plays at the index matching cycleWarnStart, or for a type 1 interval
        // with rest voice off at the positive previousTabataIndex, and only when isTypeEnabled
        // allows it.
        boolean playRestHalfway = !isMuted
                && hasAnySound
                && ((!isWorkNoVoice && !isHalfwayVoiceEnabled && cycleWarnStart == intervalIndex)
                || (isWorkNoVoice && previousTabataIndex > 0 && previousTabataIndex == intervalIndex))
                && isTypeEnabled(interval, isSetHalfway);
        // isMuted does not gate this cue.
        boolean playCycleWarn = cycleWarnSpeakEnabled
                && ((!isWorkCycleWarn && cycleWarnFirstOnly && pauseCount == intervalIndex)
                || (isWorkCycleWarn && cycleWarnTime > 0 && cycleWarnTime == intervalIndex))
                && !(cycleWarnSkipFirst && isSetHalfway);
        // Not spoken when it would repeat after finish sounds, or on a set halfway with
        // countdownSecondEnabled.
        boolean playTimeLeft = !isPostFinishSounds && !isMuted && hasVibration && countdownEnabled
                && ((!isWorkFirstWarn && isVibrationForPrepareSets && secondWarnTime == intervalIndex)
                || (isWorkFirstWarn && eachVibrationCue > 0 && eachVibrationCue == intervalIndex))
                && !(countdownSecondEnabled && isSetHalfway);

        if (playRestHalfway) {
            if (isWorkNoVoice) {
                SoundPlayer2.playTimeLeftWorkSound();
            } else {
                if (!isHalfwayVoiceEnabled) {
                    SoundPlayer2.playTimeLeftEachSound();
                } else {
                    logImpossibleState("25." + interval.type);
                }
            }
        }

        if (playCycleWarn) {
            vibrateAsync(ttsDelayMs, false);
        }

        if (playTimeLeft) {
            final String time = TimeFormatter.formatTimeSummary(intervalIndex, isSpeechEnabled);

            if (!AppUtils.isEmpty(time)) {
                if (playRestHalfway || playCycleWarn) {
                    // Let the sound or vibration go first.
                    pendingAction = () -> speakTimeLeft(time, interval, intervalIndex);

                    // The 25 ms is added to ttsDelayMs so the speech starts after the sound or
                    // vibration: with 300 ms it runs at 325 ms.
                    AppUtils.postDelayed(pendingAction, ttsDelayMs + 25L);
                } else {
                    TextToSpeechManager.getInstance().speakText(time, isInCountdownWindow(interval.time, (long) intervalIndex));
                }
            } else {
                logImpossibleState("7");
            }
        }

        // The third flag stays true if it was already true on input.
        return new boolean[]{playRestHalfway, playCycleWarn, playTimeLeft || isPostFinishSounds};
    }

}
