/*
 * Runs text-to-speech for workouts as a process-wide singleton with two Android TextToSpeech
 * engines: a primary one set to App.getTtsLocale() and a fallback one set to the user's chosen
 * text language and country. Setup is a chain on one single-thread executor. start posts
 * initPrimary, and the primary's onInit posts setupPrimary back onto the executor. Only a ready
 * primary leads to creating and configuring the fallback, and initInProgress stays set until the
 * chain ends or fails. Speak methods check readiness, request audio focus, duck music for an
 * estimated time and post the actual speak call to the same executor. Failures shut both engines
 * down and either tell the listener on the UI thread or switch voice TTS off in preferences.
 */
package com.lordaria.tabatatimer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.fragment.SettingsFragment;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class TextToSpeechManager {
    /**
     * Read once when the class loads; it gates the "wrong thread" warnings that fire when engine
     * work runs on the main thread.
     */
    private static final boolean debugMode = AppUtils.isDebug();

    /**
     * Eager singleton; the constructor is private, so getInstance is the only way in.
     */
    private static final TextToSpeechManager instance = new TextToSpeechManager();

    /**
     * The workout from the last start call, or null after startDefault. It is volatile because the
     * executor thread and the locale receiver read it as well as callers.
     */
    public static volatile Tabata currentTabata;
    /**
     * Cached result of hasVoiceTabata. Null means not yet computed; once startOrReleaseIfNeeded
     * sets it, this class reuses it and never recomputes it.
     */
    public static Boolean voiceEnabled;

    /**
     * True from start until the setup chain ends (onFallbackInit), fails (handleError or a catch),
     * or stops early after the primary fails; start and checkReady read it to avoid overlapping
     * setups.
     */
    private final AtomicBoolean initInProgress = new AtomicBoolean();
    /**
     * Seeded from the value stored by the last setupFallback, so speak calls made before this
     * run's setup finishes use the previous comparison. When true, the fallback engine is left out
     * of the skip-if-speaking check.
     */
    private boolean usesDefaultLocale = AppPreferences.getTtsLastIsUserTextLocaleTheSame();

    private TtsListener listener;
    private TextToSpeech primaryEngine;
    private TextToSpeech fallbackEngine;
    private ExecutorService executor;
    private BroadcastReceiver localeReceiver;
    /**
     * The ready flags are set only after setLanguage succeeds and are cleared by shutdownEngines.
     */
    private boolean primaryReady;
    private boolean fallbackReady;
    /**
     * Set only when start creates the executor; onFallbackInit then raises the executor thread's
     * priority once.
     */
    private boolean priorityBoostPending;
    /**
     * Whether setAudioAttributes succeeded per engine; when false, speakWithEngine passes the
     * stream type with each utterance instead.
     */
    private boolean primaryAudioOk;
    private boolean fallbackAudioOk;
    /**
     * One Bundle reused for every utterance; only speakWithEngine touches it, and only on the
     * executor thread.
     */
    private Bundle speechParams;

    private TextToSpeechManager() {
    }

    public static TextToSpeechManager getInstance() {
        return instance;
    }

    /**
     * Starts setup with no workout, so currentTabata becomes null and demo checks see null.
     */
    public void startDefault() {
        start(null);
    }

    public void start(Tabata tabata) {
        try {
            // Updated before the in-progress check, so a setup that is already running uses the
            // newest workout in its error handling.
            currentTabata = tabata;
            // A call made while a chain is running returns here; the chain itself clears the flag
            // when it finishes or fails.
            if (initInProgress.get()) return;
            initInProgress.set(true);
            // The executor is created once and kept. Engine creation, language setup, speaking,
            // stopping and shutdown all run on this one thread, so they happen in the order they
            // were posted.
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
                priorityBoostPending = true;
            }
            //noinspection Convert2Lambda
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    initPrimary();
                }
            });
        } catch (Throwable t) {
            // Clearing the flag lets a later start retry; with a listener attached, the error is
            // logged together with the unknown-error message resource.
            initInProgress.set(false);
            if (listener != null) {
                Analytics.logExceptionWithResId("842", t, R.string.message_unknown_error);
            } else {
                Analytics.logException("842", t);
            }
        }
    }

    private void initPrimary() {
        try {
            if (primaryEngine != null || fallbackEngine != null) shutdownEngines();
            registerLocaleReceiver();

            //noinspection Convert2Lambda
            primaryEngine = new TextToSpeech(AppUtils.getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(final int status) {
                    onPrimaryInit(status);
                }
            });
        } catch (Throwable t) {
            initInProgress.set(false);
            if (listener != null) {
                Analytics.logExceptionWithResId("843", t, R.string.message_unknown_error);
            } else {
                Analytics.logException("843", t);
            }
        }
    }

    private void onPrimaryInit(final int status) {
        try {
            // The init callback hops back onto the executor so that language setup runs in order
            // with the other engine work.
            if (executor == null) executor = Executors.newSingleThreadExecutor();
            //noinspection Convert2Lambda
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (status == TextToSpeech.SUCCESS) {
                        setupPrimary();
                        // If setupPrimary's checks failed, handleError has already shut the
                        // engines down and cleared the flag. Clearing it again here also covers
                        // the case where setupPrimary threw and was caught.
                        if (isPrimaryReady()) {
                            initFallback();
                        } else {
                            initInProgress.set(false);
                        }
                    } else {
                        String text = "TTS onInit 1 status " + status;
                        Logger.debug(text);
                        Analytics.logException("853", new Exception(text));
                        handleError("1");
                    }
                }
            });
        } catch (Throwable t) {
            initInProgress.set(false);
            if (listener != null) {
                Analytics.logExceptionWithResId("844", t, R.string.message_unknown_error);
            } else {
                Analytics.logException("844", t);
            }
        }
    }

    // Starts TTS when the workout needs it, otherwise releases it if no workout uses voice
    public void startOrReleaseIfNeeded(Tabata tabata) {
        boolean ready = isPrimaryReady();
        boolean voiceText = AppPreferences.isVoiceText(tabata);
        boolean voiceTts = AppPreferences.isVoiceTts(tabata);
        // Counts only when spoken text is off: true if any of the prepare, work, rest or cool-down
        // sounds is SOUND_TTS.
        boolean ttsSound = !voiceText && (AppPreferences.SOUND_TTS.equals(AppPreferences.getSoundPrepare(tabata))
                || AppPreferences.SOUND_TTS.equals(AppPreferences.getSoundWork(tabata))
                || AppPreferences.SOUND_TTS.equals(AppPreferences.getSoundRest(tabata))
                || AppPreferences.SOUND_TTS.equals(AppPreferences.getSoundCoolDown(tabata)));
        // Starts only when nothing is ready yet, this workout enables voice TTS, and something
        // will actually speak. Example: voiceTts true, voiceText false and the work sound set to
        // SOUND_TTS give ttsSound true, so start runs.
        if (!ready && voiceTts && (voiceText || ttsSound)) {
            start(tabata);
        } else if (ready && (!voiceTts || !voiceText && !ttsSound) && !AppPreferences.isVoiceTts()) {
            if (voiceEnabled == null) {
                voiceEnabled = hasVoiceTabata();
            }
            if (!voiceEnabled) {
                release();
            }
        }
    }

    private void setupPrimary() {
        try {
            if (debugMode && AppUtils.isMainThread()) {
                Logger.debug("wrong thread");
                ToastUtils.showDebug("wrong thread");
            }

            if (primaryEngine == null) {
                logUnexpected("3");
                return;
            }

            // The primary engine always uses the app's TTS locale; only the fallback honours the
            // user's text language.
            Locale locale = App.getTtsLocale();

            // Both calls return negative codes for missing data or unsupported languages and 0 to
            // 2 for language, country or variant matches, so >= 0 accepts any level of match.
            if (primaryEngine.isLanguageAvailable(locale) >= 0) {
                if (primaryEngine.setLanguage(locale) >= 0) {
                    primaryReady = true;

                    // Stores the display name of the voice's actual locale, written in the
                    // requested locale's language.
                    Locale voiceLocale = getVoiceLocale(primaryEngine);
                    if (voiceLocale != null) {
                        AppPreferences.setTtsLanguage(null, voiceLocale.getDisplayName(locale));
                    }

                    // Listener callbacks are always posted to the UI thread, because this method
                    // runs on the executor.
                    if (listener != null) {
                        //noinspection Convert2Lambda
                        AppUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyListenerReady();
                            }
                        });
                    }

                    // Runs after the listener is notified; if it fails, speakWithEngine adds
                    // KEY_PARAM_STREAM to each utterance instead.
                    primaryAudioOk = primaryEngine.setAudioAttributes(new AudioAttributes.Builder()
                            .setLegacyStreamType(SoundPlayer2.getSoundStreamType())
                            .build()) == TextToSpeech.SUCCESS;
                } else {
                    handleError("2");
                }
            } else {
                handleError("3");
            }
        } catch (Throwable t) {
            // A throw leaves primaryReady as it was; onPrimaryInit then uses isPrimaryReady to
            // decide whether to go on to the fallback.
            if (listener != null) {
                Analytics.logExceptionWithResId("835", t, R.string.message_unknown_error);
            } else {
                Analytics.logException("835", t);
            }
        }
    }

    /**
     * Checks the listener again because setListener may have replaced or cleared it between
     * posting and running.
     */
    private void notifyListenerReady() {
        if (listener != null) {
            listener.onPausedChanged(true);
            listener.onStopped();
        }
    }

    /**
     * Reached only from onPrimaryInit after the primary became ready; the second engine's onInit
     * continues in onFallbackInit.
     */
    private void initFallback() {
        try {
            if (debugMode && AppUtils.isMainThread()) {
                Logger.debug("wrong thread");
                ToastUtils.showDebug("wrong thread");
            }

            //noinspection Convert2Lambda
            fallbackEngine = new TextToSpeech(AppUtils.getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(final int status) {
                    onFallbackInit(status);
                }
            });
        } catch (Throwable t) {
            // The chain ends here, but the primary engine stays ready and can still speak.
            initInProgress.set(false);
            if (listener != null) {
                Analytics.logExceptionWithResId("845", t, R.string.message_unknown_error);
            } else {
                Analytics.logException("845", t);
            }
        }
    }

    private void onFallbackInit(final int status) {
        try {
            if (executor == null) executor = Executors.newSingleThreadExecutor();
            //noinspection Convert2Lambda
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (status == TextToSpeech.SUCCESS) {
                        // The engine may have been shut down by release or handleError between
                        // creation and this callback.
                        if (fallbackEngine != null) setupFallback();
                    } else {
                        String text = "TTS onInit 2 status " + status;
                        Logger.debug(text);
                        Analytics.logException("854", new Exception(text));
                    }

                    // The chain ends here whatever the fallback's status; a non-success status is
                    // only logged and leaves the primary usable.
                    initInProgress.set(false);

                    // Lower numbers mean higher priority, so the priority is set only when the
                    // current one is numerically above FOREGROUND. Example: the default 0 is above
                    // -2, so the thread moves to -2. Both branches clear the flag, so only one
                    // attempt is made.
                    if (priorityBoostPending) {
                        try {
                            if (Process.getThreadPriority(Process.myTid()) > Process.THREAD_PRIORITY_FOREGROUND) {
                                Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                            }
                            priorityBoostPending = false;
                        } catch (Throwable t) {
                            Analytics.logException("1631", t);
                            priorityBoostPending = false;
                        }
                    }
                }
            });
        } catch (Throwable t) {
            initInProgress.set(false);
            if (listener != null) {
                Analytics.logExceptionWithResId("846", t, R.string.message_unknown_error);
            } else {
                Analytics.logException("846", t);
            }
        }
    }

    private void setupFallback() {
        try {
            if (debugMode && AppUtils.isMainThread()) {
                Logger.debug("wrong thread");
                ToastUtils.showDebug("wrong thread");
            }

            if (fallbackEngine == null) {
                logUnexpected("4");
                return;
            }

            String language = AppPreferences.getTtsUserTextLanguage();
            String country = AppPreferences.getTtsUserTextCountry();

            boolean hasLanguage = !AppUtils.isEmpty(language);
            boolean hasCountry = !AppUtils.isEmpty(country);
            Locale locale;
            // Language without a country gives a language-only Locale; with no language at all,
            // the app's TTS locale is used and any stored country is ignored.
            if (hasLanguage) {
                if (!hasCountry) country = "";
                locale = new Locale(language, country);
            } else {
                locale = App.getTtsLocale();
            }

            // If the user's locale is unavailable or rejected, useDefaultLocale wipes that choice
            // and retries with the app locale.
            if (fallbackEngine.isLanguageAvailable(locale) >= 0) {
                if (fallbackEngine.setLanguage(locale) >= 0) {
                    fallbackReady = true;

                    if (listener != null) {
                        //noinspection Convert2Lambda
                        AppUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyListenerFallbackReady();
                            }
                        });
                    }

                    fallbackAudioOk = fallbackEngine.setAudioAttributes(new AudioAttributes.Builder()
                            .setLegacyStreamType(SoundPlayer2.getSoundStreamType())
                            .build()) == TextToSpeech.SUCCESS;
                } else {
                    useDefaultLocale();
                }
            } else {
                useDefaultLocale();
            }

            // Compares the voices' actual locales: both null or equal gives true, and one null
            // with the other set gives false. Example: en_US and en_US give true, while en_US and
            // de_DE give false. The result is stored so the next launch starts with it.
            Locale primary = getPrimaryLocale();
            Locale fallback = getFallbackLocale();
            usesDefaultLocale = (primary == null && fallback == null)
                    || (primary != null && primary.equals(fallback));
            AppPreferences.setTtsLastIsUserTextLocaleTheSame(usesDefaultLocale);
        } catch (Throwable t) {
            if (listener != null) {
                Analytics.logExceptionWithResId("847", t, R.string.message_unknown_error);
            } else {
                Analytics.logException("847", t);
            }
        }
    }

    private void notifyListenerFallbackReady() {
        if (listener != null) {
            listener.onReady();
        }
    }

    private void useDefaultLocale() {
        if (fallbackEngine == null) {
            logUnexpected("2");
            return;
        }

        // Read before the wipe below so the toast can name the voice the user had picked.
        String oldVoiceName = AppPreferences.getTtsVoiceName();

        // The voice name and the user's language and country are cleared in one editor batch, and
        // apply runs only if newEditor returned an editor.
        SharedPreferences.Editor editor = AppPreferences.newEditor();
        AppPreferences.setTtsVoiceName(editor, null);
        AppPreferences.setTtsUserTextLanguage(editor, null);
        AppPreferences.setTtsUserTextCountry(editor, null);
        if (editor != null) editor.apply();

        Locale locale = App.getTtsLocale();

        if (fallbackEngine.isLanguageAvailable(locale) >= 0) {
            if (fallbackEngine.setLanguage(locale) >= 0) {
                fallbackReady = true;

                if (listener != null) {
                    //noinspection Convert2Lambda
                    AppUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyListenerDefaultReady();
                        }
                    });
                }

                // The toast appears only after the default locale worked and a voice name had been
                // stored.
                if (!AppUtils.isEmpty(oldVoiceName)) {
                    ToastUtils.show(ResourceUtils.getString(R.string.toast_tts_description_error, oldVoiceName), true);
                }
            } else {
                // If even the app locale fails, handleError shuts down both engines, including the
                // ready primary.
                handleError("4");
            }
        } else {
            handleError("5");
        }
    }

    private void notifyListenerDefaultReady() {
        if (listener != null) {
            listener.onReady();
        }
    }

    /**
     * Always reached on the executor, from the init and setup paths, with a number that marks the
     * failing branch in the log.
     */
    private void handleError(String num) {
        logTtsError(num);

        if (debugMode && AppUtils.isMainThread()) {
            Logger.debug("wrong thread");
            ToastUtils.showDebug("wrong thread");
        }

        AppPreferences.setTtsLanguage(null, null);
        shutdownEngines();

        // With a listener, the UI gets the stop sequence. Without one, and with voice TTS on
        // globally or for the current workout, voice TTS is switched off in preferences and the
        // voice and language choices are cleared.
        if (listener != null) {
            //noinspection Convert2Lambda
            AppUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyListenerStopped();
                }
            });
        } else if (AppPreferences.isVoiceTts() || AppPreferences.isVoiceTts(currentTabata)) {
            SharedPreferences.Editor editor = AppPreferences.newEditor();
            AppPreferences.setVoiceTts(editor, false);
            AppPreferences.setTtsVoiceName(editor, null);
            AppPreferences.setTtsUserTextLanguage(editor, null);
            AppPreferences.setTtsUserTextCountry(editor, null);

            // The error dialog flag is not set for a demo workout; checkReady also stays quiet
            // while that flag is set.
            if (!TabataStorage.isDemo(currentTabata)) {
                AppPreferences.setNeedToShowTtsErrorDialog(editor, true);
            }

            if (editor != null) editor.apply();

            // Both last-seconds values are stored again after passing through
            // SettingsFragment.getValidValue.
            AppPreferences.setVoiceLastSecondsWorkTime(String.valueOf(SettingsFragment
                    .getValidValue(ResourceUtils.getString(R.string.key_voice_last_seconds_work_time),
                            AppPreferences.getVoiceLastSecondsWorkTime(), true)));
            AppPreferences.setVoiceLastSecondsEachTime(String.valueOf(SettingsFragment
                    .getValidValue(ResourceUtils.getString(R.string.key_voice_last_seconds_each_time),
                            AppPreferences.getVoiceLastSecondsEachTime(), true)));

            // A local copy of the volatile field, so every check and the removal below see the
            // same workout.
            Tabata tabata = currentTabata;
            if (tabata != null &&
                    tabata.settings != null &&
                    !tabata.settings.isEmpty() &&
                    !TabataStorage.isDemo(tabata) &&
                    tabata.settings.containsKey(AppPreferences.workoutVoiceTts)) {
                // Workout-level overrides are removed only when the workout has its own voiceTts
                // key and is not a demo.
                AppPreferences.removeSettings(tabata,
                        AppPreferences.workoutVoiceTts,
                        AppPreferences.workoutVoiceLastSecondsWorkTime,
                        AppPreferences.workoutVoiceLastSecondsEachTime);
            }
        }

        // Cleared last so that a start call made after this error can run a fresh setup.
        initInProgress.set(false);
    }

    /**
     * The UI is told, in order, that it is not paused, stopped, ready and finished.
     */
    private void notifyListenerStopped() {
        if (listener != null) {
            listener.onPausedChanged(false);
            listener.onStopped();
            listener.onReady();
            listener.onFinished();
        }
    }

    /**
     * queueAdd queues the phrase instead of flushing.
     * skipIfSpeaking drops the phrase if either engine is speaking.
     */
    public void speakHalfway(boolean queueAdd, boolean skipIfSpeaking) {
        // Always uses the primary engine with transient focus and the base ducking time.
        speakResourceInternal(R.string.tts_halfway, false, queueAdd, skipIfSpeaking,
                SoundPlayer2.lowerMusicVolumeMillis, false);
    }

    /**
     * The public flag becomes skipIfSpeaking: when true, the phrase is skipped if an engine is
     * already speaking.
     */
    public void speakText(String text, boolean skipIfSpeaking) {
        speakInternal(text, false, false, skipIfSpeaking,
                SoundPlayer2.lowerMusicVolumeMillis, false);
    }

    public void speakQueued(String text, boolean skipIfSpeaking) {
        speakInternal(text, false, false, skipIfSpeaking,
                SoundPlayer2.lowerMusicVolumeMillis, false);
    }

    /**
     * skipIfSpeaking is fixed at true, so this never cuts into speech already playing on the
     * primary, or on the fallback when the locales differ.
     */
    public void speakNow(String text) {
        speakInternal(text, false, false, true,
                SoundPlayer2.lowerMusicVolumeMillis, false);
    }

    /**
     * Same arguments as speakNow: primary engine, flushing, and skipped while speaking.
     */
    public void speakDefault(String text) {
        speakInternal(text, false, false, true,
                SoundPlayer2.lowerMusicVolumeMillis, false);
    }

    /**
     * Flushes the primary queue, and the caller's flag decides whether to skip while speaking.
     */
    public void speakDelayed(String text, boolean skipIfSpeaking) {
        speakInternal(text, false, false, skipIfSpeaking,
                SoundPlayer2.lowerMusicVolumeMillis, false);
    }

    /**
     * Queued behind current speech and never skipped. Ducking lasts the base time plus 85 ms per
     * unit of approxDuration; example: 20 adds 1700 ms. Playback focus is used only when
     * approxDuration is 0 or less.
     */
    public void speakResourceTimed(int rid, long approxDuration) {
        speakResourceInternal(rid, false, true, false,
                SoundPlayer2.lowerMusicVolumeMillis +
                        (approxDuration > 0 ? approxDuration * 85 : 0), approxDuration <= 0);
    }

    /**
     * Formats the set phrase with the number and uses the same timing rule as speakResourceTimed;
     * the catch also covers formatting errors.
     */
    public void speakSet(int setNumber, long approxDuration) {
        try {
            speakInternal(ResourceUtils.getString(R.string.tts_set, setNumber), false, true, false,
                    SoundPlayer2.lowerMusicVolumeMillis +
                            (approxDuration > 0 ? approxDuration * 85 : 0), approxDuration <= 0);
        } catch (Throwable t) {
            Analytics.logException("884", t);
        }
    }

    public void speakCycle(int cycleNumber, long approxDuration) {
        try {
            speakInternal(ResourceUtils.getString(R.string.tts_cycle, cycleNumber), false, true, false,
                    SoundPlayer2.lowerMusicVolumeMillis +
                            (approxDuration > 0 ? approxDuration * 85 : 0), approxDuration <= 0);
        } catch (Throwable t) {
            Analytics.logException("885", t);
        }
    }

    /**
     * The paused phrase is never skipped and takes playback focus. The resumed phrase is skipped
     * while an engine speaks and takes transient focus.
     */
    public void speakPauseState(boolean paused) {
        speakResourceInternal(paused ? R.string.tts_paused : R.string.tts_resumed,
                false, false, !paused, SoundPlayer2.lowerMusicVolumeMillis, paused);
    }

    public void speakInterrupting(String text) {
        // Only when the fallback has its own locale is it stopped first; that stop is posted
        // before the speak task on the same executor, so it runs first.
        if (!usesDefaultLocaleCheck()) stopFallbackIfSpeaking();
        speakInternal(text, false, false, false,
                SoundPlayer2.lowerMusicVolumeMillis, true);
    }

    public void speakScaled(String text) {
        if (!usesDefaultLocaleCheck()) stopFallbackIfSpeaking();
        // Ducking is 85 ms per character, but at least the base time; example: 40 characters give
        // 3400 ms if that exceeds the base.
        speakInternal(text, false, false, false,
                Math.max(SoundPlayer2.lowerMusicVolumeMillis, text.length() * 85L), true);
    }

    /**
     * The fallback is stopped whatever the locale flag says. Lengths 5, 10 and 4 give 19 × 85 =
     * 1615 ms of ducking, or the base time if that is larger.
     */
    public void speakThree(String one, String two, String three) {
        stopFallbackIfSpeaking();

        long approxDuration = Math.max(SoundPlayer2.lowerMusicVolumeMillis,
                (one.length() + two.length() + three.length()) * 85L);
        boolean hasOne = !AppUtils.isEmpty(one);
        // When one is present it flushes the primary with playback focus, and two and three are
        // queued on their own engines' queues with transient focus. Without one, two flushes the
        // fallback, three flushes the primary, and both take playback focus.
        if (hasOne) speakInternal(one, false, false, false, approxDuration, true);
        speakInternal(two, true, hasOne, false, approxDuration, !hasOne);
        if (!AppUtils.isEmpty(three)) speakInternal(three, false, hasOne, false, approxDuration, !hasOne);
    }

    /**
     * Queued on the primary behind current speech, with transient focus and length-based ducking.
     */
    public void speakOverlap(String text) {
        speakInternal(text, false, true, false,
                Math.max(SoundPlayer2.lowerMusicVolumeMillis, text.length() * 85L), false);
    }

    /**
     * Nothing here flushes: every part is queued, and the middle part goes to the fallback engine.
     * An empty first part is rejected inside speakInternal and logged as unexpected.
     */
    public void speakThreeOverlap(String one, String two, String three) {
        long approxDuration = Math.max(SoundPlayer2.lowerMusicVolumeMillis,
                (one.length() + two.length() + three.length()) * 85L);
        speakInternal(one, false, true, false, approxDuration, false);
        speakInternal(two, true, true, false, approxDuration, false);
        if (!AppUtils.isEmpty(three))
            speakInternal(three, false, true, false, approxDuration, false);
    }

    /**
     * Sends the text to the fallback engine and flushes its queue.
     */
    public void speakCompact(String text) {
        speakInternal(text, true, false, false,
                Math.max(SoundPlayer2.lowerMusicVolumeMillis, text.length() * 85L), false);
    }

    /**
     * The resource lookup is inside the try, so a bad id is logged under a code with ".1" added
     * for fallback calls.
     */
    private void speakResourceInternal(int rid, boolean useFallback,
                                       boolean queueAdd, boolean skipIfSpeaking,
                                       long approxDuration, boolean usePlaybackFocus) {
        try {
            speakInternal(ResourceUtils.getString(rid), useFallback, queueAdd,
                    skipIfSpeaking, approxDuration, usePlaybackFocus);
        } catch (Throwable t) {
            Analytics.logException("869" + (useFallback ? ".1" : ""), t);
        }
    }

    /**
     * useFallback true routes the text to fallbackEngine, false to primaryEngine.
     * queueAdd picks QUEUE_ADD over QUEUE_FLUSH.
     */
    private void speakInternal(String text, boolean useFallback,
                               boolean queueAdd, boolean skipIfSpeaking,
                               final long approxDuration, final boolean usePlaybackFocus) {

        // Empty or null text is logged as an unexpected case and dropped.
        if (AppUtils.isEmpty(text)) {
            logUnexpected("1" + (useFallback ? ".1" : ""));
            return;
        }

        // A phrase for an engine that is not ready is dropped, not saved; checkReady may restart
        // setup so that later phrases can play.
        if (useFallback) {
            if (!isFallbackReady() || fallbackEngine == null) {
                checkReady("1");
                return;
            }
        } else {
            if (!isPrimaryReady() || primaryEngine == null) {
                checkReady("2");
                return;
            }
        }

        try {
            // The primary is always checked; the fallback is checked only when its locale differs
            // from the primary's.
            if (skipIfSpeaking &&
                    (isPrimaryReady() && primaryEngine != null && primaryEngine.isSpeaking() ||
                            !usesDefaultLocaleCheck() && isFallbackReady() && fallbackEngine != null &&
                                    fallbackEngine.isSpeaking())) {
                return;
            }

            // Focus and ducking are requested on the caller's thread with the same duration,
            // before the speak call is queued.
            SoundPlayer2.requestFocusTimed(approxDuration, usePlaybackFocus, false);
            SoundPlayer2.lowerVolumeAsync(approxDuration, usePlaybackFocus);

            // Speaking is posted to the executor so it runs after any pending setup or stop task.
            if (executor == null) executor = Executors.newSingleThreadExecutor();
            //noinspection Convert2Lambda
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    speakWithEngine(useFallback, text, queueAdd);
                }
            });
        } catch (Throwable t) {
            Analytics.logException("848" + (useFallback ? ".1" : ""), t);
        }
    }

    private void speakWithEngine(boolean useFallback, String text, boolean queueAdd) {
        try {
            float rawVolume;
            // With the media-stream-percent preference on, the engine always gets full volume.
            if (AppPreferences.isMediaStreamPercentVoice()) {
                rawVolume = 1.0f;
            } else {
                rawVolume = SoundPlayer2.getVolume();
            }

            // quiet volumes are raised by 0.1, volumes from 0.9 up to 1 play at full volume
            float volume = 1.0f;
            // Example: 0.5 becomes 0.6, and a raw value of 1 or more is passed through unchanged.
            if (rawVolume < 1) {
                if (!(rawVolume >= 0.9f)) volume = rawVolume + 0.1f;
            } else {
                volume = rawVolume;
            }

            // Cleared on every call so that a stream key from a previous utterance does not carry
            // over.
            if (speechParams == null) {
                speechParams = new Bundle(2);
            } else {
                speechParams.clear();
            }

            // The stream type is added only for an engine whose setAudioAttributes call failed.
            if ((useFallback && !fallbackAudioOk) || (!useFallback && !primaryAudioOk)) {
                speechParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, SoundPlayer2.getSoundStreamType());
            }
            speechParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);

            if (useFallback) {
                // The text itself is the utterance id, so identical phrases share an id.
                fallbackEngine.speak(text,
                        queueAdd ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH,
                        speechParams, text);
            } else {
                primaryEngine.speak(text,
                        queueAdd ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH,
                        speechParams, text);
            }
        } catch (Throwable t) {
            Analytics.logException("849" + (useFallback ? ".1" : ""), t);
        }
    }

    /**
     * True only when the engine exists and its language was accepted.
     */
    public boolean isPrimaryReady() {
        return primaryEngine != null && primaryReady;
    }

    private boolean isFallbackReady() {
        return fallbackEngine != null && fallbackReady;
    }

    public boolean usesDefaultLocaleCheck() {
        return usesDefaultLocale;
    }

    /**
     * Lists locales from the primary engine only. The list is empty when there is no engine or the
     * engine returns null; if the engine throws, the device's locales are scanned instead.
     */
    public ArrayList<Locale> listLocales() {
        ArrayList<Locale> locales = new ArrayList<>();
        if (primaryEngine != null) {
            try {
                Set<Locale> set = primaryEngine.getAvailableLanguages();
                if (set != null) locales.addAll(set);
            } catch (Throwable t) {
                Analytics.logException("826", t);
                addSupportedLocales(primaryEngine, locales);
            }
        } else {
            Logger.debug("engine == null");
        }
        return locales;
    }

    /**
     * Keeps only locales with at least country-level support, so language-only matches are left
     * out; a locale whose check throws is logged and skipped.
     */
    private void addSupportedLocales(TextToSpeech engine, ArrayList<Locale> list) {
        try {
            if (engine != null) {
                Locale[] locales = Locale.getAvailableLocales();
                if (locales != null) {
                    for (Locale locale : locales) {
                        if (locale == null) continue;
                        try {
                            if (engine.isLanguageAvailable(locale) >= TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                                list.add(locale);
                            }
                        } catch (Throwable t) {
                            Analytics.logException("891", t);
                        }
                    }
                }
            } else {
                Logger.debug("engine == null");
            }
        } catch (Throwable t) {
            Analytics.logException("827", t);
        }
    }

    /**
     * Both locale getters return null until their engine is ready.
     */
    private Locale getPrimaryLocale() {
        return isPrimaryReady() ? getVoiceLocale(primaryEngine) : null;
    }

    public Locale getFallbackLocale() {
        return isFallbackReady() ? getVoiceLocale(fallbackEngine) : null;
    }

    /**
     * Reads the engine's current voice; a missing voice or an exception gives null.
     */
    private Locale getVoiceLocale(TextToSpeech engine) {
        if (engine == null) {
            Logger.debug("engine == null");
            return null;
        }

        try {
            Voice voice = engine.getVoice();
            return voice != null ? voice.getLocale() : null;
        } catch (Throwable t) {
            Analytics.logException("831", t);
            return null;
        }
    }

    /**
     * Does nothing unless an engine is ready. The stop runs on the executor, so speech posted
     * earlier starts first and is then stopped.
     */
    public void stopAll() {
        if (isPrimaryReady() || isFallbackReady()) {
            try {
                if (executor == null) executor = Executors.newSingleThreadExecutor();
                //noinspection Convert2Lambda
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        stopEngines();
                    }
                });
            } catch (Throwable t) {
                Analytics.logException("988", t);
            }
        }
    }

    /**
     * Each engine is stopped in its own try, so one failure does not keep the other playing.
     */
    private void stopEngines() {
        if (primaryEngine != null) {
            try {
                primaryEngine.stop();
            } catch (Throwable t) {
                Analytics.logException("888", t);
            }
        }
        if (fallbackEngine != null) {
            try {
                fallbackEngine.stop();
            } catch (Throwable t) {
                Analytics.logException("889", t);
            }
        }
    }

    /**
     * Checks isSpeaking on the caller's thread but stops on the executor, keeping the stop in
     * order with queued speech.
     */
    public void stopFallbackIfSpeaking() {
        try {
            if (isFallbackReady() && fallbackEngine != null && fallbackEngine.isSpeaking()) {
                if (executor == null) executor = Executors.newSingleThreadExecutor();
                //noinspection Convert2Lambda
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        stopFallback();
                    }
                });
            }
        } catch (Throwable t) {
            Analytics.logException("892", t);
        }
    }

    private void stopFallback() {
        if (fallbackEngine != null) {
            try {
                fallbackEngine.stop();
            } catch (Throwable t) {
                Analytics.logException("887", t);
            }
        }
    }

    /**
     * Posts the shutdown; the ready flags drop only when the task runs, and initInProgress and
     * voiceEnabled are left alone.
     */
    public void release() {
        try {
            if (executor == null) executor = Executors.newSingleThreadExecutor();
            //noinspection Convert2Lambda
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    shutdownEngines();
                }
            });
        } catch (Throwable t) {
            Analytics.logException("850", t);
        }
    }

    private void shutdownEngines() {
        if (debugMode && AppUtils.isMainThread()) {
            Logger.debug("wrong thread");
            ToastUtils.showDebug("wrong thread");
        }

        // The receiver is unregistered first, so a locale change during teardown does not restart
        // setup.
        unregisterLocaleReceiver();

        if (primaryEngine != null) {
            try {
                primaryEngine.stop();
                primaryEngine.shutdown();
                // The fields are set to null only if stop and shutdown did not throw, but the
                // ready flags are cleared either way, so isPrimaryReady and isFallbackReady return
                // false.
                primaryEngine = null;
            } catch (Throwable t) {
                Analytics.logException("829", t);
            }
            primaryReady = false;
        }

        if (fallbackEngine != null) {
            try {
                fallbackEngine.stop();
                fallbackEngine.shutdown();
                fallbackEngine = null;
            } catch (Throwable t) {
                Analytics.logException("830", t);
            }
            fallbackReady = false;
        }
    }

    public boolean hasListener() {
        return listener != null;
    }

    /**
     * Posted callbacks read this field when they run, so passing null detaches the UI before
     * pending notifications arrive.
     */
    public void setListener(TtsListener listener) {
        this.listener = listener;
    }

    private void registerLocaleReceiver() {
        try {
            // Created once and reused; it restarts setup with the current workout, and start
            // returns early if a chain is already running.
            if (localeReceiver == null) {
                localeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        start(currentTabata);
                    }
                };
            }

            AppUtils.getContext().registerReceiver(localeReceiver,
                    new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        } catch (Throwable t) {
            Analytics.logException("1168", t);
        }
    }

    private void unregisterLocaleReceiver() {
        if (localeReceiver != null) {
            try {
                AppUtils.getContext().unregisterReceiver(localeReceiver);
                localeReceiver = null;
            } catch (Throwable t) {
                // The reference is dropped even when unregistering throws, so the next
                // registration creates a new receiver.
                localeReceiver = null;
                Analytics.logException("1169", t);
            }
        }
    }

    /**
     * Counts installed services that handle the TTS service intent: 0 when the query returns null,
     * and -1 on an exception, so callers can tell a failure from having none.
     */
    public static int countTtsServices() {
        try {
            List<ResolveInfo> list = AppUtils.getContext().getPackageManager().queryIntentServices(
                    new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), PackageManager.MATCH_DEFAULT_ONLY);
            return list == null ? 0 : list.size();
        } catch (Throwable t) {
            Analytics.logException("881", t);
            return -1;
        }
    }

    /**
     * Returns true as soon as any stored workout has a voiceTts setting that Boolean.parseBoolean
     * reads as true; any other value, including null, counts as false.
     */
    private boolean hasVoiceTabata() {
        for (Tabata tabata : TabataStorage.getTabatas()) {
            if (tabata == null
                    || tabata.settings == null
                    || tabata.settings.isEmpty()
                    || !tabata.settings.containsKey(AppPreferences.workoutVoiceTts))
                continue;

            if (Boolean.parseBoolean(tabata.settings.get(AppPreferences.workoutVoiceTts))) return true;
        }

        return false;
    }

    private void logTtsError(String num) {
        String text = "TTS error in method " + num;
        Logger.debug(text);
        Analytics.logException("852", new Exception(text));
    }

    private void logUnexpected(String num) {
        String text = "should never happen in method " + num;
        Logger.debug(text);
        Analytics.logException("868", new Exception(text));
    }

    /**
     * Stays quiet while the error dialog is pending or the workout is a demo. Otherwise it logs
     * and restarts setup unless one is running; example: speakInternal passes "2" when the primary
     * is not ready, which leads to start(currentTabata).
     */
    public void checkReady(String num) {
        if (AppPreferences.getNeedToShowTtsErrorDialog()
                || TabataStorage.isDemo(currentTabata)) return;

        // Adding the AtomicBoolean to the string uses its toString, giving "true" or "false".
        String text = "TTS is not ready in method " + num + ", isInitInProgress " + initInProgress;
        Logger.debug(text);
        Analytics.logException("1214", new Exception(text));

        if (!initInProgress.get()) start(currentTabata);
    }

    /**
     * Every call this class makes to the listener is posted to the UI thread. Primary ready sends
     * paused true and then stopped, fallback or default ready sends ready, and an error sends the
     * four callbacks in declaration order.
     */
    public interface TtsListener {
        void onPausedChanged(boolean paused);

        void onStopped();

        void onReady();

        void onFinished();
    }
}
