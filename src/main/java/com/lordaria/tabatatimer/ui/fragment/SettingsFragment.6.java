package com.lordaria.tabatatimer.ui.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.WindowManager;

import androidx.core.math.MathUtils;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.SignInCallbacks;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Settings screen that reacts to preference changes and clicks and receives the sign-in callbacks
 * from its activity.
 */
public class SettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        SignInCallbacks.SignInFailureCallback,
        SignInCallbacks.ActivityResultCallback,
        SignInCallbacks.SignInResultCallback {

    private Preference countdownPreference;
    private TwoStatePreference voice;
    private ListPreference twoActionsKeepScreenOn;
    private ListPreference twoActions;
    private Preference dimScreen;
    private Preference lockScreenPreference;
    private ListPreference disableKeyguard;
    private Preference androidWear;
    private Preference checkUpdatesPreference;

    /**
     * Dispatches one changed key; the first matching branch handles it and returns, so keys must
     * stay distinct. Keys with no branch of their own only get their summary refreshed at the end.
     * Any Throwable is logged and swallowed, so a failing handler never reaches the preference
     * framework.
     */
    private void onPreferenceChanged(String key, String actionKey, Preference preference, String resetKey,
                                     String voiceAssistantKey, String voiceKey, String soundsKey,
                                     String secondResetKey, String sequenceKey, String sequenceResetKey) {
        try {
            if (key.equals(actionKey)) {
                updateSummary(preference);
                String action = AppPreferences.getAction();
                // Only fills in the second action while none is stored yet and the first action
                // isn't "none", so a second action the user already chose is never overwritten.
                if (!AppPreferences.hasSecondAction()
                        && !AppPreferences.valueActionNone.equals(action)) {
                    // the second action follows the chosen one
                    if (AppPreferences.valueActionFirst.equals(action)) {
                        AppPreferences.setSecondAction(AppPreferences.valueSecondActionFirst);
                    } else if (AppPreferences.valueActionSecond.equals(action)) {
                        AppPreferences.setSecondAction(AppPreferences.valueSecondActionSecond);
                    } else if (AppPreferences.valueActionThird.equals(action)) {
                        AppPreferences.setSecondAction(AppPreferences.valueSecondActionThird);
                    } else if (AppPreferences.valueActionFourth.equals(action)) {
                        AppPreferences.setSecondAction(AppPreferences.valueSecondActionFourth);
                    } else if (AppPreferences.valueActionFifth.equals(action)) {
                        AppPreferences.setSecondAction(AppPreferences.valueSecondActionFifth);
                    } else {
                        Logger.d("action value " + action + " is not defined");
                        // An action value with no matching second action leaves the second action
                        // unset.
                        logUnexpectedState("5");
                    }
                }
                return;
            }
            if (key.equals(resetKey)) {
                // The pending and done flags are always written as a pair, so a reset is marked as
                // requested and not yet carried out.
                AppPreferences.setResetPending(null, true);
                AppPreferences.setResetDone(null, false);
                return;
            }
            if (key.equals(voiceAssistantKey)) {
                checkVoiceAssistant();
                // The checked flag is cleared only after the check has been started.
                AppPreferences.setVoiceAssistantChecked(null, false);
                return;
            }
            // These preference fields can be null, so each is null-checked before its key is
            // compared.
            if (twoActionsKeepScreenOn != null && key.equals(twoActionsKeepScreenOn.getKey())) {
                updateSummary(preference);
                // With no activity or window, only the summary changes; the screen flag and the
                // dim summary are left until later.
                if (getActivity() != null && getActivity().getWindow() != null) {
                    String keepScreenOnValue = AppPreferences.getKeepScreenOn();
                    if (AppPreferences.valueKeepScreenOnAllTime.equals(keepScreenOnValue)) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    updateDimScreenSummary();
                }
                return;
            }
            if (dimScreen != null && key.equals(dimScreen.getKey())) {
                updateDimScreenSummary();
                return;
            }
            if (lockScreenPreference != null && key.equals(lockScreenPreference.getKey())) {
                updateLockScreenPreferences(true);
                return;
            }
            if (disableKeyguard != null && key.equals(disableKeyguard.getKey())) {
                updateSummary(preference);
                if (getActivity() != null && getActivity().getWindow() != null) {
                    String disableKeyguardValue = AppPreferences.getDisableKeyguard();
                    if (AppPreferences.valueDisableKeyguardOn.equals(disableKeyguardValue)) {
                        // Newer platforms use setShowWhenLocked and older ones the window flags;
                        // both branches of the on/off choice must mirror each other.
                        if (AppUtils.supportsShowWhenLocked()) {
                            getActivity().setShowWhenLocked(true);
                        } else {
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                        }
                    } else if (AppUtils.supportsShowWhenLocked()) {
                        getActivity().setShowWhenLocked(false);
                    } else {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                }
                // Runs even without an activity, with false where the lock screen key passes true.
                updateLockScreenPreferences(false);
                return;
            }
            if (key.equals(voiceKey)) {
                // Until the TTS engine has been checked, turning voice on shows the dialog instead
                // of starting speech, and turning it off does nothing here.
                if (AppPreferences.isTtsEngineChecked()) {
                    if (AppPreferences.isVoiceEnabled()) {
                        TextToSpeechManager.getInstance().start();
                    } else {
                        TextToSpeechManager.getInstance().stop();
                    }
                } else if (AppPreferences.isVoiceEnabled() && voice != null) {
                    showTtsDialog();
                }
                return;
            }
            if (key.equals(soundsKey)) {
                SoundPlayer2.reloadSounds();
                return;
            }
            if (key.equals(secondResetKey)) {
                AppPreferences.setSecondResetPending(null, true);
                AppPreferences.setSecondResetDone(null, false);
                return;
            }
            if (key.equals(sequenceKey)) {
                // Intervals are rebuilt only for a stored current tabata that has a sequence;
                // otherwise the change is only saved.
                if (AppPreferences.hasCurrentTabata()) {
                    Tabata tabata = TabataStorage.get(AppPreferences.getCurrentTabataId());
                    if (tabata != null && tabata.hasSequence()) {
                        TabataIntervals.update(tabata, "21");
                    }
                }
                return;
            }
            if (key.equals(sequenceResetKey)) {
                // The reset flags are set before the intervals are rebuilt.
                AppPreferences.setSequenceResetPending(null, true);
                AppPreferences.setSequenceResetDone(null, false);
                if (AppPreferences.hasCurrentTabata()) {
                    Tabata tabata = TabataStorage.get(AppPreferences.getCurrentTabataId());
                    if (tabata != null && tabata.hasSequence()) {
                        TabataIntervals.update(tabata, "15");
                    }
                }
                return;
            }
            if (androidWear != null && key.equals(androidWear.getKey())) {
                updateAndroidWearSummary();
                // Only on platforms with notification channels, and the wear channels are created
                // only when their group is missing, so repeated toggles don't create them again.
                if (AppUtils.supportsNotificationChannels() && getActivity() != null) {
                    NotificationManager notificationManager = (NotificationManager) getActivity()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null && !Notifications.hasWearGroup(notificationManager)) {
                        Notifications.createWearChannels(false);
                    }
                }
                return;
            }
            // Fallback for every other key; changing the two-actions setting also restarts the
            // app.
            updateSummary(preference);
            if (key.equals(twoActions.getKey())) {
                App.restart(getActivity());
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("94", e, R.string.message_unknown_error);
        }
    }

    /**
     * Same as the tabata variant with a null tabata, so the maximum is looked up without one.
     */
    public static int getValidValue(String keyValue, String newValue, boolean dontShowToast) {
        return getValidValueForTabata(keyValue, newValue, dontShowToast, null);
    }

    public static int getValidValueForTabata(String keyValue,
                                             String newValue,
                                             boolean dontShowToast,
                                             Tabata tabata) {
        int result;

        // Empty input becomes the key's minimum. The toast says "can't be empty" when that minimum
        // is 0, and "minimum value" otherwise.
        if (AppUtils.isEmpty(newValue)) {
            result = getMinValueForKey(keyValue);

            if (!dontShowToast) {
                ToastUtils.show(result == 0
                        ? R.string.message_can_not_be_empty
                        : R.string.message_minimum_value);
            }
        } else {
            // Parsed input is clamped into [min, max]; the maximum can depend on the tabata. With
            // a range of 1..60, "90" gives 60 and "0" gives 1. Unparsable text first becomes the
            // key's default, which is clamped too.
            result = MathUtils.clamp(
                    parseIntOrDefault(newValue, keyValue),
                    getMinValueForKey(keyValue),
                    getMaxValue(keyValue, tabata));
        }

        return result;
    }

    /**
     * Caller-supplied bounds; empty input returns minValue and shows no toast.
     */
    public static int getValidValue(String keyValue, String newValue, int minValue, int maxValue) {
        return !AppUtils.isEmpty(newValue)
                ? MathUtils.clamp(parseIntOrDefault(newValue, keyValue), minValue, maxValue)
                : minValue;
    }

    public static int parseIntOrDefault(String newValue, String keyValue) {
        int result;
        try {
            // Spaces are stripped first, so "1 000" parses as 1000. Null, non-numeric text and
            // values outside the int range all throw NumberFormatException and take the default
            // path.
            result = Integer.parseInt(newValue != null ? newValue.replace(" ", "") : newValue);
        } catch (NumberFormatException e) {
            Logger.log(e);
            Analytics.logException("96", e);

            // Stays 0 if the default can't be read either; the toast is shown only when a default
            // was found.
            result = 0;
            try {
                result = getDefaultPreferenceValue(keyValue);
                ToastUtils.show(R.string.message_some_error_default_values_will_be_set);
            } catch (Throwable e1) {
                Analytics.logException("97", e1);
            }
        }
        return result;
    }

    /**
     * Looks up the minimum by comparing the key with each string resource in turn. An unknown key
     * gets 1, is reported to analytics, and throws in debug builds so a missing entry shows up
     * during development.
     */
    public static int getMinValueForKey(String key) {
        int minValue;

        if (key.equals(ResourceUtils.getString(R.string.key_prepare))) {
            minValue = ResourceUtils.getInteger(R.integer.prepare_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_work))) {
            minValue = ResourceUtils.getInteger(R.integer.work_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_work_reps_count))) {
            minValue = ResourceUtils.getInteger(R.integer.work_reps_count_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_work_reps_bpm))) {
            minValue = ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_rest))) {
            minValue = ResourceUtils.getInteger(R.integer.rest_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_rest_reps_count))) {
            minValue = ResourceUtils.getInteger(R.integer.rest_reps_count_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_rest_reps_bpm))) {
            minValue = ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_cycles))) {
            minValue = ResourceUtils.getInteger(R.integer.cycles_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_tabatas_count))) {
            minValue = ResourceUtils.getInteger(R.integer.tabatas_count_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_rest_between_tabatas))) {
            minValue = ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_cool_down))) {
            minValue = ResourceUtils.getInteger(R.integer.cool_down_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_time_left_work_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_time_left_each_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_time_every_work_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_time_every_each_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_work_bpm))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_each_bpm))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_voice_next_interval_up_next_time))) {
            minValue = ResourceUtils.getInteger(R.integer.voice_next_interval_up_next_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.voice_time_left_work_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.voice_time_left_each_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.voice_time_every_work_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.voice_time_every_each_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_prev_next_delay_time))) {
            minValue = ResourceUtils.getInteger(R.integer.prev_next_delay_time_min_value);
        } else {
            // Release builds fall back to 1 instead of failing.
            minValue = 1;
            String msg = "min value for preference " + key + " is not defined";
            Logger.d(msg);
            Analytics.logException("98", new IllegalStateException(msg));

            if (AppUtils.isDebug()) {
                throw new IllegalStateException(msg);
            }
        }

        return minValue;
    }
}
