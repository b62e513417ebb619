package com.lordaria.tabatatimer.ui.service;

import android.app.Service;
import android.os.VibrationEffect;
import android.os.Vibrator;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.util.AdManager;
import com.lordaria.tabatatimer.util.ErrorReporter;
import com.lordaria.tabatatimer.util.Languages;
import com.lordaria.tabatatimer.util.RepsCalculator;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.RandomHelper;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;

/**
 * Plays timer cues, meaning sounds, vibrations and voice, per interval and tick. The handlers
 * share a played array (sound, vibration, voice) so one tick never repeats a cue.
 */
public class BackgroundService extends Service implements
        TimerListenerRegistry.StateListener,
        AdManager.InterstitialCallback {

    private int randomMin;
    private int randomMax;
    private int lastSecondsVoiceCount;
    private int timeEveryVoiceStep;
    private int lastSecondsVibrationCount;
    private int currentIntervalIndex;
    private int timeEveryVibrationStep;
    private int currentSetIndex;
    private Vibrator vibrator;
    private ExecutorService vibrationExecutor;
    private long startTime;
    private boolean formatLongTimes;
    private boolean reverseTimeCount;
    private boolean reverseRepsCount;
    private boolean soundsEnabled;
    private boolean finished;
    private boolean muted;
    private boolean raiseVibrationThreadPriority;
    private Runnable pendingSpeech;
    private long pauseTime;
    private boolean workLastSecondsVoiceOn;
    private boolean lastSecondsVoiceOn;
    private boolean workTimeEveryVoiceOn;
    private boolean timeEveryVoiceOn;
    private boolean workHalfwayVoiceOn;
    private boolean halfwayVoiceOn;
    private boolean voiceEnabled;
    private boolean ttsEnabled;
    private boolean voiceSkipRestricted;
    private boolean halfwayVibrationOn;
    private boolean workTimeEveryVibrationOn;
    private boolean timeEveryVibrationOn;
    private boolean workEverySecondVibrationOn;
    private boolean everySecondVibrationOn;
    private boolean weakVibrationEnabled;
    private HashSet<Integer> randomSoundTimes;
    private boolean workEverySecondVoiceOn;
    private boolean everySecondVoiceOn;
    private boolean workRepsVoiceOn;
    private boolean repsVoiceOn;
    private boolean lockEnabled;
    private boolean skipVibratorCheck;
    private boolean vibrationEnabled;
    private boolean vibrationSkipRestricted;
    private boolean workLastSecondsVibrationOn;
    private boolean lastSecondsVibrationOn;
    private boolean workHalfwayVibrationOn;
    private long elapsedTime;
    private long halfwayVibrationMs;
    private long timeEveryVibrationMs;
    private long everySecondVibrationMs;
    private long lastSecondsVibrationMs;
    private long lastTickTime;
    private int minHalfwayTime;
    private int lastSecondsCount;
    private int timeEveryStep;
    /**
     * -1 means unset. Where the matching work override is active, the handlers log -1 as an
     * illegal state, and 0 turns that cue off for work intervals.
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
     * These permissions are read only in restricted mode.
     */
    private boolean prepareSoundAllowed = true;
    private boolean workSoundAllowed = true;
    private boolean restSoundAllowed = true;
    private boolean restBetweenSetsSoundAllowed = true;
    private boolean coolDownSoundAllowed = true;
    /**
     * By default work intervals use the general settings, and the general cues are off.
     */
    private boolean workLastSecondsSoundInherited = true;
    private boolean lastSecondsSoundOff = true;
    private boolean workHalfwaySoundInherited = true;
    private boolean halfwaySoundOff = true;
    private boolean workTimeEverySoundInherited = true;
    private boolean timeEverySoundOff = true;
    private boolean workRandomSoundInherited = true;
    private boolean randomSoundOff = true;
    private boolean workEverySecondSoundInherited = true;
    private boolean everySecondSoundOff = true;

    private void speakText(String text, Interval interval, int second) {
        TextToSpeechManager.getInstance().speakMessage(text, shouldShortenSpeech(interval.time, (long) second));
    }

    /**
     * Plays the halfway sound, vibration and voice. Returns which of them have been played
     * (sound, vibration, voice), including those already played before.
     */
    private boolean[] handleHalfway(Interval interval, int second, boolean isReps, boolean[] played) {
        if (interval == null) {
            logIllegalState("18");
            return played;
        }
        // Halfway is interval.time / 2 with integer division, so a 25 second interval fires at 12.
        // Intervals no longer than minHalfwayTime, or of 1 second, get no halfway cue.
        if (!isReps && (interval.isRepsMode || interval.time / 2 != second || interval.time <= minHalfwayTime
                || interval.time <= 1)) {
            return played;
        }
        // In reps mode second is compared with half the reps, and the length tested against
        // minHalfwayTime is the one RepsCalculator gives for reps and bpm.
        if (isReps && (interval.reps / 2 != second
                || RepsCalculator.getDuration(interval.reps, interval.bpm) <= minHalfwayTime || interval.reps <= 1)) {
            return played;
        }
        boolean workSound = interval.type == 1 && !workHalfwaySoundInherited;
        boolean workVibration = interval.type == 1 && workHalfwayVibrationOn;
        boolean workVoice = interval.type == 1 && workHalfwayVoiceOn;
        boolean playSound = !played[0] && !muted && soundsEnabled && (workSound || !halfwaySoundOff);
        boolean playVibration = !played[1] && vibrationEnabled && (workVibration || halfwayVibrationOn);
        boolean playVoice = !played[2] && !muted && voiceEnabled && (workVoice || halfwayVoiceOn);
        if (playSound) {
            if (workSound) {
                SoundPlayer2.playHalfwayWorkSound();
            } else if (!halfwaySoundOff) {
                SoundPlayer2.playHalfwayEachSound();
            } else {
                logIllegalState("24." + interval.type);
            }
        }
        if (playVibration) {
            vibrate(halfwayVibrationMs, false);
        }
        if (playVoice) {
            boolean playedBefore = played[0] || played[1];
            // Reps mode never defers and speaks at once. Otherwise, speech that follows a sound or
            // vibration from this or an earlier handler waits until the vibration should be over.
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
                // When TTS is disabled or not ready, the recorded clip is used, and readiness is
                // rechecked if TTS is on.
                SoundPlayer2.playSoundId(com.lordaria.tabatatimer.R.raw.voice_halfway);
            }
        }
        // A new array is returned and the input is left as it was. Each flag stays true once any
        // handler has played it, so later handlers skip that cue on the same tick.
        return new boolean[]{playSound || played[0], playVibration || played[1], playVoice || played[2]};
    }

    /**
     * Runs after the delay and checks TTS readiness again at that moment.
     */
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
            logIllegalState("19");
            return played;
        }
        if (!interval.isRepsMode && interval.time > 1) {
            // Unlike the last-seconds check, a bad step here stops all three cues for this tick. A
            // work step of 0 passes, because 0 disables the cue for work intervals, but a general
            // step must be positive.
            if (soundsEnabled && (!workTimeEverySoundInherited && workTimeEveryStep <= -1
                    || !timeEverySoundOff && timeEveryStep <= 0)
                    || vibrationEnabled && (workTimeEveryVibrationOn && workTimeEveryVibrationStep <= -1
                    || timeEveryVibrationOn && timeEveryVibrationStep <= 0)
                    || voiceEnabled && ttsEnabled && (workTimeEveryVoiceOn && workTimeEveryVoiceStep <= -1
                    || timeEveryVoiceOn && timeEveryVoiceStep <= 0)) {
                logIllegalState("5." + workTimeEveryStep + "," + timeEveryStep + "," + workTimeEveryVibrationStep
                        + "," + timeEveryVibrationStep + "," + workTimeEveryVoiceStep + "," + timeEveryVoiceStep);
                return played;
            }

            boolean workSound = interval.type == 1 && !workTimeEverySoundInherited;
            boolean playSound = !played[0] && !muted && soundsEnabled
                    && (!workSound && !timeEverySoundOff || workSound && workTimeEveryStep > 0);
            if (playSound) {
                int step = workSound ? workTimeEveryStep : timeEveryStep;
                if (step > 0) {
                    // the second has to be a whole number of steps before the end of the interval
                    int time = interval.time;
                    playSound = false;
                    // Matches only when second equals interval.time minus a whole number of steps.
                    // With time 60 and step 20, seconds 40, 20 and 0 match and 30 doesn't: the
                    // loop stops at the first value not above second, and only that last
                    // comparison counts. If second is not below interval.time, the loop never runs
                    // and nothing plays.
                    while (time > second) {
                        time -= step;
                        playSound = time == second;
                    }
                } else {
                    logIllegalState("33." + workSound);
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
                    logIllegalState("34." + workVibration);
                    playVibration = false;
                }
            }

            boolean workVoice = interval.type == 1 && workTimeEveryVoiceOn;
            boolean playVoice = !played[2] && !muted && voiceEnabled && ttsEnabled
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
                    logIllegalState("35." + workVoice);
                    playVoice = false;
                }
            }

            if (playSound) {
                if (workSound) {
                    SoundPlayer2.playTimeEveryWorkSound();
                } else if (!timeEverySoundOff) {
                    SoundPlayer2.playTimeEveryEachSound();
                } else {
                    logIllegalState("26." + interval.type);
                }
            }
            if (playVibration) {
                vibrate(timeEveryVibrationMs, false);
            }
            if (playVoice) {
                if (reverseTimeCount) {
                    // The spoken value becomes interval.time minus second. With time 60 and second
                    // 45, "15" is spoken; at second == interval.time it is 0 and nothing is
                    // spoken.
                    spokenSecond = interval.time - second;
                }
                if (spokenSecond > 0) {
                    String text = spokenSecond > 59 && formatLongTimes
                            ? TimeFormatter.format(spokenSecond, false, false,
                            TimeFormatter.language.equals(Languages.COMPACT_FORMAT))
                            : String.valueOf(spokenSecond);
                    if (!AppUtils.isEmpty(text)) {
                        boolean playedBefore = played[0] || played[1];
                        if (!playSound && !playVibration && !playedBefore) {
                            TextToSpeechManager.getInstance().speakInterimTime(text,
                                    (workVoice ? workTimeEveryVoiceStep : timeEveryVoiceStep) < 6
                                            || shouldShortenSpeech(interval.time, (long) second));
                        } else {
                            // pendingSpeech holds only the most recently posted runnable; each
                            // deferral overwrites it.
                            pendingSpeech = () -> speakTimeEvery(text, workVoice, interval, second);
                            AppUtils.postDelayed(pendingSpeech,
                                    (playedBefore ? Math.max(lastSecondsVibrationMs, timeEveryVibrationMs)
                                            : timeEveryVibrationMs) + 25L);
                        }
                    } else {
                        logIllegalState("8");
                    }
                }
            }
            return new boolean[]{playSound || played[0], playVibration || played[1], playVoice || played[2]};
        }
        return played;
    }

    private void speakTimeEvery(String text, boolean workStep, Interval interval, int second) {
        TextToSpeechManager.getInstance().speakInterimTime(text,
                (workStep ? workTimeEveryVoiceStep : timeEveryVoiceStep) < 6
                        || shouldShortenSpeech(interval.time, (long) second));
    }

    /**
     * Plays the sound at random moments of the interval; the moments are chosen once
     * from the configured range of gaps.
     */
    private boolean[] handleRandomSound(Interval interval, int second, boolean[] played) {
        if (interval == null) {
            logIllegalState("41");
            return played;
        }
        // Random cues are sound only; vibration and voice flags pass through unchanged.
        if (!played[0] && soundsEnabled && !muted && (!workRandomSoundInherited || !randomSoundOff)
                && !interval.isRepsMode && interval.time > 1) {
            // The work range must be fully set (both values above -1) unless inherited, and the
            // general range must be positive unless it is off. Anything else falls through to the
            // log below and plays nothing.
            if ((workRandomSoundInherited || workRandomMin > -1 && workRandomMax > -1)
                    && (randomSoundOff || randomMin > 0 && randomMax > 0)
                    && workRandomMin <= workRandomMax && randomMin <= randomMax) {
                boolean workSound = interval.type == 1 && !workRandomSoundInherited;
                boolean playSound = !workSound && !randomSoundOff
                        || workSound && workRandomMin > 0 && workRandomMax > 0;
                if (playSound) {
                    // The moments are built once, from whatever interval is passed first, and
                    // reused on later ticks until the field is set back to null.
                    if (randomSoundTimes == null) {
                        int time = interval.time;
                        int min = workSound ? workRandomMin : randomMin;
                        int max = workSound ? workRandomMax : randomMax;
                        // Equal min and max are rejected here, although the check above accepts
                        // them. An empty set is stored so the bad range isn't retried on every
                        // tick, and no random sound plays while that set stays.
                        if (time <= 0 || min <= 0 || max <= 0 || max <= min) {
                            randomSoundTimes = new HashSet<>();
                            logIllegalState("45." + time + "," + min + "," + max);
                            return played;
                        }
                        // time / min is only a capacity hint, roughly the most gaps of at least
                        // min that fit.
                        randomSoundTimes = new HashSet<>(time / min);
                        // With time 30, min 5 and gaps 7, 9, 6, the set becomes {23, 14, 8}. A
                        // further gap of 7 would reach 1, which is dropped because moments below 2
                        // are never stored.
                        while (time > min) {
                            int gap = RandomHelper.getRandomInt(min, max);
                            // A gap below 1 would leave time unchanged or raise it, so the loop
                            // would never end; it stops instead.
                            if (gap < 1) {
                                logIllegalState("43." + workSound + "," + gap);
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
                    if (times != null && !times.isEmpty() && randomSoundTimes.contains(second)) {
                        if (workSound) {
                            SoundPlayer2.playRandomWorkSound();
                        } else if (!randomSoundOff) {
                            SoundPlayer2.playRandomEachSound();
                        } else {
                            logIllegalState("44." + interval.type);
                        }
                    } else {
                        playSound = false;
                    }
                }
                return new boolean[]{playSound || played[0], played[1], played[2]};
            }
            logIllegalState("42." + workRandomMin + "," + workRandomMax + "," + randomMin + "," + randomMax);
        }
        return played;
    }

    private void handleEverySecond(Interval interval, int second, boolean restricted, boolean[] played) {
        // Unlike the other handlers, interval is read without a null check, and nothing is
        // returned, so callers can't see what this played.
        if (interval.isRepsMode) {
            return;
        }
        boolean workSound = interval.type == 1 && !workEverySecondSoundInherited;
        boolean workVibration = interval.type == 1 && workEverySecondVibrationOn;
        boolean workVoice = interval.type == 1 && workEverySecondVoiceOn;
        boolean playSound = !played[0] && !muted && soundsEnabled && (workSound || !everySecondSoundOff)
                && isSoundAllowedForType(interval, restricted);
        boolean playVibration = !played[1] && vibrationEnabled && (workVibration || everySecondVibrationOn)
                && (!vibrationSkipRestricted || !restricted);
        boolean playVoice = !played[2] && !muted && voiceEnabled && ttsEnabled
                && (workVoice || everySecondVoiceOn) && (!voiceSkipRestricted || !restricted);
        if (playSound) {
            if (workSound) {
                SoundPlayer2.playEverySecondWorkSound();
            } else if (!everySecondSoundOff) {
                SoundPlayer2.playEverySecondEachSound();
            } else {
                logIllegalState("27." + interval.type);
            }
        }
        if (playVibration) {
            vibrate(everySecondVibrationMs, false);
        }
        if (playVoice) {
            if (reverseTimeCount) {
                // From here second holds the spoken value, not the tick's second.
                second = interval.time - second;
            }
            if (second > 0) {
                String text;
                if (second > 59 && formatLongTimes) {
                    // The compact flag is always false here, unlike the every-N-seconds voice,
                    // which follows the language.
                    text = TimeFormatter.format(second, false, false, false);
                } else {
                    text = String.valueOf(second);
                }
                if (!AppUtils.isEmpty(text)) {
                    boolean playedBefore = played[0] || played[1];
                    if (!playSound && !playVibration && !playedBefore) {
                        TextToSpeechManager.getInstance().speakNow(text);
                    } else {
                        pendingSpeech = () -> speakEverySecond(text);
                        // The delay rule is the same as for the other voice cues: the vibration
                        // length, or the longer of two when an earlier handler already played,
                        // plus 25 ms.
                        AppUtils.postDelayed(pendingSpeech,
                                (playedBefore ? Math.max(timeEveryVibrationMs, everySecondVibrationMs)
                                        : everySecondVibrationMs) + 25L);
                    }
                } else {
                    logIllegalState("9");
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
    private boolean[] handleLastSeconds(Interval interval, int second, boolean restricted, boolean[] played,
                                        boolean forReps) {
        if (interval == null) {
            logIllegalState("20");
            return played;
        }
        if (interval.isRepsMode && !forReps) {
            return played;
        }
        // This only logs; playback below still runs, and the count checks there keep bad counts
        // from playing.
        if (soundsEnabled && (!workLastSecondsSoundInherited && workLastSecondsCount <= -1
                || !lastSecondsSoundOff && lastSecondsCount <= 0)
                || vibrationEnabled && (workLastSecondsVibrationOn && workLastSecondsVibrationCount <= -1
                || lastSecondsVibrationOn && lastSecondsVibrationCount <= 0)
                || voiceEnabled && (workLastSecondsVoiceOn && workLastSecondsVoiceCount <= -1
                || lastSecondsVoiceOn && lastSecondsVoiceCount <= 0)) {
            logIllegalState("6." + workLastSecondsCount + "," + lastSecondsCount + "," + workLastSecondsVibrationCount
                    + "," + lastSecondsVibrationCount + "," + workLastSecondsVoiceCount + "," + lastSecondsVoiceCount);
        }
        boolean workSound = interval.type == 1 && !workLastSecondsSoundInherited;
        boolean workVibration = interval.type == 1 && workLastSecondsVibrationOn;
        boolean workVoice = interval.type == 1 && workLastSecondsVoiceOn;
        boolean playSound = !played[0] && !muted && soundsEnabled
                && (workSound ? workLastSecondsCount > 0 && second <= workLastSecondsCount
                : !lastSecondsSoundOff && second <= lastSecondsCount)
                && isSoundAllowedForType(interval, restricted);
        boolean playVibration = !played[1] && vibrationEnabled
                && (workVibration ? workLastSecondsVibrationCount > 0 && second <= workLastSecondsVibrationCount
                : lastSecondsVibrationOn && second <= lastSecondsVibrationCount)
                && (!vibrationSkipRestricted || !restricted);
        boolean playVoice = !played[2] && !muted && voiceEnabled
                && (workVoice ? workLastSecondsVoiceCount > 0 && second <= workLastSecondsVoiceCount
                : lastSecondsVoiceOn && second <= lastSecondsVoiceCount)
                && (!voiceSkipRestricted || !restricted);
        if (playSound) {
            if (workSound) {
                SoundPlayer2.playLastSecondsWorkSound();
            } else if (!lastSecondsSoundOff) {
                SoundPlayer2.playLastSecondsEachSound();
            } else {
                logIllegalState("29." + interval.type);
            }
        }
        if (playVibration) {
            vibrate(lastSecondsVibrationMs, false);
        }
        if (playVoice) {
            boolean ttsReady = TextToSpeechManager.getInstance().isPrimaryReady();
            int soundId;
            // With TTS, soundId just carries the nonzero second. Recorded clips exist only for 1
            // to 5, so without TTS other seconds get 0 and no voice.
            if (ttsEnabled && ttsReady) {
                soundId = second;
            } else {
                if (ttsEnabled) {
                    TextToSpeechManager.getInstance().checkReady("10");
                }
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
            // Without TTS, a second outside 1 to 5 is logged only in debug builds.
            if (soundId != 0) {
                String text = second > 59 && formatLongTimes
                        ? TimeFormatter.format(second, false, false, false) : String.valueOf(second);
                boolean playedBefore = played[0] || played[1];
                if (!playSound && !playVibration && !playedBefore) {
                    if (ttsEnabled && ttsReady) {
                        if (!AppUtils.isEmpty(text)) {
                            // The flag is true exactly when second is above 2; forReps doesn't
                            // change it.
                            TextToSpeechManager.getInstance().speakCountdown(text, second > 2 || forReps && second > 2);
                        } else {
                            logIllegalState("40");
                        }
                    } else {
                        SoundPlayer2.playSoundId(soundId);
                    }
                } else {
                    // ttsReady is captured now and not rechecked when the deferred speech runs;
                    // only ttsEnabled is read again.
                    pendingSpeech = () -> speakLastSeconds(ttsReady, text, second, forReps, soundId);
                    AppUtils.postDelayed(pendingSpeech,
                            (playedBefore ? Math.max(halfwayVibrationMs, lastSecondsVibrationMs)
                                    : lastSecondsVibrationMs) + 25L);
                }
            } else if (AppUtils.isDebug()) {
                logIllegalState("28");
            }
        }
        return new boolean[]{playSound || played[0], playVibration || played[1], playVoice || played[2]};
    }

    private void speakLastSeconds(boolean ttsReady, String text, int second, boolean forReps, int soundId) {
        if (ttsEnabled && ttsReady) {
            if (!AppUtils.isEmpty(text)) {
                TextToSpeechManager.getInstance().speakCountdown(text, second > 2 || forReps && second > 2);
            } else {
                logIllegalState("39");
            }
        } else {
            SoundPlayer2.playSoundId(soundId);
        }
    }

    private boolean isSoundAllowedForType(Interval interval, boolean restricted) {
        // Permissions apply only in restricted mode; otherwise every type may play.
        if (!restricted) {
            return true;
        }
        // Types 0 to 4 each have their own permission. An unknown type is logged and allowed.
        switch (interval.type) {
            case 0:
                return prepareSoundAllowed;
            case 1:
                return workSoundAllowed;
            case 2:
                return restSoundAllowed;
            case 3:
                return restBetweenSetsSoundAllowed;
            case 4:
                return coolDownSoundAllowed;
            default:
                logUnknownType(interval.type, "4");
                return true;
        }
    }

    private void vibrate(long durationMs, boolean weak) {
        try {
            // A weak vibration can run with vibration disabled if weak vibration is enabled.
            // Vibration runs on the executor so the caller isn't blocked, and a rejected or failed
            // submit is reported, not thrown.
            if ((vibrationEnabled || weak && weakVibrationEnabled) && vibrator != null && vibrationExecutor != null
                    && !vibrationExecutor.isShutdown()) {
                vibrationExecutor.execute(() -> vibrateNow(durationMs, weak));
            }
        } catch (Throwable e) {
            ErrorReporter.report("251", e);
        }
    }

    private void vibrateNow(long durationMs, boolean weak) {
        try {
            if (skipVibratorCheck || vibrator.hasVibrator()) {
                if (AppUtils.isApi26OrLater()) {
                    // Amplitude 1 is the weakest level; -1 is VibrationEffect.DEFAULT_AMPLITUDE.
                    vibrator.vibrate(VibrationEffect.createOneShot(durationMs, weak ? 1 : -1));
                } else {
                    // Before API 26 there's no amplitude control, so weak and normal vibrations
                    // feel the same.
                    vibrator.vibrate(durationMs);
                }
                if (raiseVibrationThreadPriority) {
                    // Larger numbers mean lower priority, so the thread is raised to -2 only if it
                    // runs below that. It's tried once: the flag is cleared after the first
                    // vibration or on any failure.
                    if (android.os.Process.getThreadPriority(android.os.Process.myTid()) > -2) {
                        android.os.Process.setThreadPriority(-2);
                    }
                    raiseVibrationThreadPriority = false;
                }
            }
        } catch (Throwable e) {
            ErrorReporter.report("250", e);
            raiseVibrationThreadPriority = false;
        }
    }

    private void handleReps(Interval interval, int rep) {
        // Reps are spoken only when reps and bpm are both positive.
        if (interval.isRepsMode && interval.reps > 0 && interval.bpm > 0) {
            boolean workVoice = interval.type == 1 && workRepsVoiceOn;
            if (!muted && voiceEnabled && ttsEnabled && (workVoice || repsVoiceOn)) {
                if (reverseRepsCount) {
                    // With reverseRepsCount, reps 10 and rep 3 speak "7". A result of 0 or less is
                    // not spoken.
                    rep = interval.reps - rep;
                }
                if (rep > 0) {
                    String text = String.valueOf(rep);
                    if (!AppUtils.isEmpty(text)) {
                        TextToSpeechManager.getInstance().speakRep(text);
                    } else {
                        logIllegalState("52");
                    }
                }
            }
        }
    }

    private void updateLock(boolean isPaused, boolean isFinishing) {
        // When locking is disabled the lock is left as it is, neither held nor released.
        if (lockEnabled) {
            // The lock is held only while the timer runs, meaning not finished, paused or
            // finishing, and canHoldLock allows it; in every other case it is released.
            if (!finished && !isPaused && !isFinishing) {
                if (canHoldLock()) {
                    holdLock();
                } else {
                    releaseLock();
                }
            } else {
                releaseLock();
            }
        }
    }
}
