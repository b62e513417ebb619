/*
 * Runs a sound-settings screen built from a preference XML resource, and keeps the enabled state
 * and summary of each preference in step with the values read back from AppPreferences. Edits to
 * the stream or media-percent lists are handled 32 ms later, after the framework has stored the
 * accepted value, so the refresh reads the new setting. Test rows stop any running playback, play
 * a sample sound or spoken phrase, then raise the volume and warn once if it is still zero.
 * Preference fields are bound in onCreateView and cleared in onDestroyView, so delayed callbacks
 * check them for null before use.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Acts as its own change and click listener; the two callbacks tell preferences apart by comparing
 * keys, not object identity.
 */
public class CountdownFragment extends PreferenceFragment implements
        OnPreferenceChangeListener, OnPreferenceClickListener {
    /**
     * Bound by findPreferences and set back to null by releasePreferences, so outside a live view
     * these may be null.
     */
    private ListPreference soundStreamPreference;
    private ListPreference mediaStreamPercentPreference;
    private TwoStatePreference mediaStreamPercentVoicePreference;
    private Preference testWorkSoundPreference;
    private Preference testRestSoundPreference;
    private Preference testVoicePreference;
    private Preference restoreDefaultsPreference;

    /**
     * Set after the first zero-volume toast so later test clicks on the same fragment instance do
     * not repeat it.
     */
    private boolean warningShown;

    /**
     * The first time the screen is opened, this records the sound-settings dialog as shown and
     * clears the pending flag; later calls only construct the fragment.
     */
    public static CountdownFragment newInstance() {
        if (!AppPreferences.getSoundSettingsDialogShown()) {
            AppPreferences.setSoundSettingsDialogShown(null, true);
            AppPreferences.setNeedToShowSoundSettingsDialog(null, false);
        }
        return new CountdownFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_sound_settings);
        setHasOptionsMenu(true);
        // Preloads the current sounds with no Tabata so the test rows can play at once.
        SoundPlayer2.loadCurrentSounds((Tabata) null);
        // Starts the default text-to-speech engine only when it is not ready yet and both voice
        // and TTS are enabled.
        if (!TextToSpeechManager.getInstance().isPrimaryReady() && AppPreferences.isVoice() && AppPreferences.isVoiceTts()) {
            TextToSpeechManager.getInstance().startDefault();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        setupActionBar();
        // If a lookup or cast fails, the error is logged and the view is still returned, with some
        // preference fields possibly left null.
        try {
            findPreferences();
            updateSummaries();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("788", t, R.string.message_unknown_error);
        }
        return root;
    }

    private void setupActionBar() {
        // The cast requires the host activity to be an AppCompatActivity; a missing action bar is
        // skipped.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_sound_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Each key string comes from resources and must match the XML. A missing key gives a null that
     * throws on the listener call, and a wrong type fails the cast. The voice-percent toggle gets
     * no listener because only its enabled state is managed here.
     */
    private void findPreferences() {
        soundStreamPreference = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_sound_stream));
        soundStreamPreference.setOnPreferenceChangeListener(this);
        mediaStreamPercentPreference = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_sound_media_stream_percent));
        mediaStreamPercentPreference.setOnPreferenceChangeListener(this);
        mediaStreamPercentVoicePreference = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_sound_media_stream_percent_voice));
        testWorkSoundPreference = findPreference(ResourceUtils.getString(R.string.key_sound_test_work_sound));
        testWorkSoundPreference.setOnPreferenceClickListener(this);
        testRestSoundPreference = findPreference(ResourceUtils.getString(R.string.key_sound_test_rest_sound));
        testRestSoundPreference.setOnPreferenceClickListener(this);
        testVoicePreference = findPreference(ResourceUtils.getString(R.string.key_sound_test_voice));
        testVoicePreference.setOnPreferenceClickListener(this);
        restoreDefaultsPreference = findPreference(ResourceUtils.getString(R.string.key_sound_settings_restore));
        restoreDefaultsPreference.setOnPreferenceClickListener(this);
    }

    private void updateSummaries() {
        updateSummary(soundStreamPreference);

        // The media-only controls depend on whether the stored stream equals the media stream
        // constant.
        boolean mediaStreamChosen = AppPreferences.VALUE_SOUND_STREAM_MEDIA_VALUE_PLACEHOLDER.equals(AppPreferences.getSoundStream());

        if (mediaStreamPercentPreference != null) {
            mediaStreamPercentPreference.setEnabled(mediaStreamChosen);
            updateMediaStreamPercentSummary();
        }

        if (mediaStreamPercentVoicePreference != null) {
            // The voice toggle is enabled only for the media stream and a percent other than the
            // 100 value; for example, media stream at the 100 value leaves it disabled.
            mediaStreamPercentVoicePreference.setEnabled(mediaStreamChosen && !AppPreferences.getMediaStreamPercent().equals(ResourceUtils.getString(R.string.value_sound_media_stream_percent_100)));
        }

        final boolean soundOn = AppPreferences.getSound();
        // The work test is enabled only if sound is on and the chosen work sound is not the silent
        // entry. Its summary is then the display label looked up from the entries arrays;
        // otherwise it explains whether all sound is off or only this sound is silent.
        final boolean workSoundEnabled = soundOn && !SoundPlayer2.isSilentEntry(AppPreferences.getSoundWork());
        testWorkSoundPreference.setEnabled(workSoundEnabled);
        if (workSoundEnabled) {
            testWorkSoundPreference.setSummary(SettingsFragment.findEntryForValue(AppPreferences.getSoundWork(), R.array.entries_sound_work, R.array.entry_values_sound_work));
        } else {
            testWorkSoundPreference.setSummary(!soundOn ?
                    R.string.summary_sound_test_sounds_disabled :
                    R.string.summary_sound_test_work_sound_silent);
        }

        // Same rule as the work row, using the rest sound and its own arrays.
        final boolean restSoundEnabled = soundOn && !SoundPlayer2.isSilentEntry(AppPreferences.getSoundRest());
        testRestSoundPreference.setEnabled(restSoundEnabled);
        if (restSoundEnabled) {
            testRestSoundPreference.setSummary(SettingsFragment.findEntryForValue(AppPreferences.getSoundRest(), R.array.entries_sound_rest, R.array.entry_values_sound_rest));
        } else {
            testRestSoundPreference.setSummary(!soundOn ?
                    R.string.summary_sound_test_sounds_disabled :
                    R.string.summary_sound_test_rest_sound_silent);
        }

        final boolean voiceOn = AppPreferences.isVoice();
        final boolean voiceTtsOn = AppPreferences.isVoiceTts();
        // The voice test needs both voice and TTS on. The summaries distinguish both off, only
        // voice off, and only TTS off.
        final boolean voiceTestEnabled = voiceOn && voiceTtsOn;
        testVoicePreference.setEnabled(voiceTestEnabled);
        if (voiceTestEnabled) {
            // Previews the exact phrase the test click speaks: the push-ups label plus 30 seconds
            // formatted as TTS time.
            testVoicePreference.setSummary(ResourceUtils.formatString(R.string.tts_up_next_time, ResourceUtils.getString(R.string.summary_voice_push_ups), TimeFormatter.formatTtsTime(30, false, true, true)));
        } else if (!voiceOn && !voiceTtsOn) {
            testVoicePreference.setSummary(R.string.summary_sound_test_voice_and_tts_disabled);
        } else if (!voiceOn) {
            testVoicePreference.setSummary(R.string.summary_sound_test_voice_disabled);
        } else {
            testVoicePreference.setSummary(R.string.summary_sound_test_voice_tts_disabled);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false rejects a null value, so nothing is stored.
        if (newValue == null) {
            Logger.d("newValue == null");
            return false;
        }
        try {
            final String key = preference.getKey();
            // Only the stream and percent lists get follow-up work. Their keys are copied into
            // locals so the delayed task compares strings rather than reading fields that may be
            // cleared by then.
            if (key.equals(soundStreamPreference.getKey()) || key.equals(mediaStreamPercentPreference.getKey())) {
                final String soundStreamKey = soundStreamPreference.getKey();
                final String mediaStreamPercentKey = mediaStreamPercentPreference.getKey();
                // The 32 ms delay lets the value be persisted after this method returns true, so
                // the refresh reads the new setting.
                AppUtils.postDelayed(() -> onKeyChangedDelayed(key, soundStreamKey, mediaStreamPercentKey), 32L);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("790", t, R.string.message_unknown_error);
        }
        // Returns true even after a caught exception, so the user's choice is still saved.
        return true;
    }

    /**
     * Runs after the new value is stored. The null check skips summary updates when the view was
     * destroyed during the delay, while sound state is still refreshed.
     */
    private void onKeyChangedDelayed(String key, String soundStreamKey, String mediaStreamPercentKey) {
        try {
            if (key.equals(soundStreamKey)) {
                if (soundStreamPreference != null) {
                    updateSummaries();
                }
                // A stream change reloads sounds, points the activity's volume keys at the new
                // stream, and starts the TTS engine if it was already ready or voice and TTS are
                // enabled.
                SoundPlayer2.loadCurrentSounds((Tabata) null);
                if (getActivity() != null) {
                    SoundPlayer2.setVolumeControlStream(getActivity());
                }
                if (TextToSpeechManager.getInstance().isPrimaryReady() || AppPreferences.isVoice() && AppPreferences.isVoiceTts()) {
                    TextToSpeechManager.getInstance().startDefault();
                }
            } else if (key.equals(mediaStreamPercentKey)) {
                if (soundStreamPreference != null) {
                    updateSummaries();
                }
                // A percent change only needs the playback volume recomputed from settings.
                SoundPlayer2.updateVolumeFromSettings();
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("789", t, R.string.message_unknown_error);
        }
    }

    /**
     * Sets a list preference's summary to its displayed entry label; any other type gets an empty
     * summary and a debug log.
     */
    private void updateSummary(Preference preference) {
        try {
            String summary = "";

            if (preference instanceof ListPreference) {
                summary = (String) ((ListPreference) preference).getEntry();
            } else {
                Logger.d("updateSummary for type " + preference.getClass() + " is not defined");
            }

            preference.setSummary(summary);
        } catch (Throwable t) {
            Analytics.logException("922", t);
        }
    }

    private void updateMediaStreamPercentSummary() {
        if (mediaStreamPercentPreference != null) {
            try {
                // Shows the stored percent value directly rather than a looked-up entry label.
                mediaStreamPercentPreference.setSummary(AppPreferences.getMediaStreamPercent());
            } catch (Throwable t) {
                Analytics.logException("923", t);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        try {
            boolean checkVolume = false;
            final String key = preference.getKey();

            // Every row except restore stops current sounds, and also stops speech when the voice
            // test is enabled, so test samples never overlap. The flag then triggers the volume
            // check after playback starts.
            if (!key.equals(restoreDefaultsPreference.getKey())) {
                SoundPlayer2.stopAllSounds();
                if (testVoicePreference.isEnabled()) {
                    TextToSpeechManager.getInstance().stopAll();
                }
                checkVolume = true;
            }

            if (key.equals(testWorkSoundPreference.getKey())) {
                SoundPlayer2.playWorkSound();
            } else if (key.equals(testRestSoundPreference.getKey())) {
                SoundPlayer2.playRestSound();
            } else if (key.equals(testVoicePreference.getKey())) {
                // Speaks the same sample phrase that updateSummaries shows as the voice row
                // summary.
                TextToSpeechManager.getInstance().speakOverlap(ResourceUtils.formatString(R.string.tts_up_next_time,
                        ResourceUtils.getString(R.string.summary_voice_push_ups),
                        TimeFormatter.formatTtsTime(30, false, true, true)));
            } else if (key.equals(restoreDefaultsPreference.getKey())) {
                restoreDefaults();
            }

            if (checkVolume) {
                SoundPlayer2.adjustVolumeUp();
                // The warning fires only when the level is exactly zero after the volume was
                // raised, and at most once per fragment instance.
                if (!warningShown && Float.compare(SoundPlayer2.getVolumeLevel(), 0) == 0) {
                    String soundStream = AppPreferences.getSoundStream();
                    if (AppPreferences.VALUE_SOUND_STREAM_MEDIA_VALUE_PLACEHOLDER.equals(soundStream)) {
                       ToastUtils.show(R.string.volume_media_warning_no_sound);
                    } else if (AppPreferences.VALUE_SOUND_STREAM_SYSTEM.equals(soundStream)) {
                        ToastUtils.show(R.string.volume_system_warning_no_sound);
                    } else if (AppPreferences.VALUE_SOUND_STREAM_ALARM.equals(soundStream)) {
                        ToastUtils.show(R.string.volume_alarm_warning_no_sound);
                    } else {
                        // An unrecognised stream value is logged and falls back to the media
                        // warning.
                        Logger.d("soundStream value " + soundStream + " is not defined");
                        ToastUtils.show(R.string.volume_media_warning_no_sound);
                    }
                    warningShown = true;
                }
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("930", t, R.string.message_unknown_error);
        }
        // Always reports the click as handled, including after a caught exception.
        return true;
    }

    /**
     * Writing values through setValue and setChecked stores them but does not call
     * onPreferenceChange, so the follow-up work is posted here explicitly.
     */
    private void restoreDefaults() {
        try {
            // Preferences
            if (soundStreamPreference != null) {
                soundStreamPreference.setValue(ResourceUtils.getString(R.string.default_sound_stream));
            }

            if (mediaStreamPercentPreference != null) {
                mediaStreamPercentPreference.setValue(ResourceUtils.getString(R.string.default_sound_media_stream_percent));
            }

            if (mediaStreamPercentVoicePreference != null) {
                mediaStreamPercentVoicePreference.setChecked(ResourceUtils.getBoolean(R.bool.sound_media_stream_percent_voice_default_value));
            }

            // Checkboxes
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_sound_lower_music_volume))).setChecked(ResourceUtils.getBoolean(R.bool.sound_lower_music_volume_default_value));
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_sound_lower_music_volume_whole_rest))).setChecked(ResourceUtils.getBoolean(R.bool.sound_lower_music_volume_whole_rest_default_value));
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_sound_set_max_volume))).setChecked(ResourceUtils.getBoolean(R.bool.sound_set_max_volume_default_value));
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_sound_show_low_volume_warning))).setChecked(ResourceUtils.getBoolean(R.bool.sound_show_low_volume_warning_default_value));

            // Delayed by the same 32 ms as a user edit before refreshing summaries and sound
            // state.
            AppUtils.postDelayed(() -> applySoundChanges(), 32L);

            ToastUtils.show(R.string.message_defaults_restored);
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("932", t, R.string.message_unknown_error);
        }
    }

    /**
     * Repeats the stream-change work of onKeyChangedDelayed: summaries if the view still exists,
     * sound reload, volume stream, and TTS start.
     */
    private void applySoundChanges() {
        try {
            if (soundStreamPreference != null) {
                updateSummaries();
            }
            SoundPlayer2.loadCurrentSounds((Tabata) null);
            if (getActivity() != null) {
                SoundPlayer2.setVolumeControlStream(getActivity());
            }
            if (TextToSpeechManager.getInstance().isPrimaryReady() || AppPreferences.isVoice() && AppPreferences.isVoiceTts()) {
                TextToSpeechManager.getInstance().startDefault();
            }
        } catch (Throwable t) {
            Analytics.logException("925", t);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(getActivity(), "s_settings_sound_settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sounds and speech are left running across a configuration change such as rotation and
        // stopped only when the screen really stops.
        if (getActivity() != null && !getActivity().isChangingConfigurations()) {
            SoundPlayer2.stopAllSounds();
            // The null check covers a voice row that was never bound or has already been released.
            if (testVoicePreference != null && testVoicePreference.isEnabled()) {
                TextToSpeechManager.getInstance().stopAll();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow behaves like the back button; without an activity the
            // error is reported and a toast is shown.
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                } else {
                    reportNullActivity(true, "1");
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Listeners are detached after the base class tears down the view so preferences no longer
        // call back into this fragment.
        super.onDestroyView();
        releasePreferences();
    }

    /**
     * Clears listeners in field order. If one field is already null, the exception stops the
     * sequence and the remaining fields keep their references.
     */
    private void releasePreferences() {
        try {
            soundStreamPreference.setOnPreferenceChangeListener(null);
            soundStreamPreference = null;
            mediaStreamPercentPreference.setOnPreferenceChangeListener(null);
            mediaStreamPercentPreference = null;
            mediaStreamPercentVoicePreference = null;
            testWorkSoundPreference.setOnPreferenceClickListener(null);
            testWorkSoundPreference = null;
            testRestSoundPreference.setOnPreferenceClickListener(null);
            testRestSoundPreference = null;
            testVoicePreference.setOnPreferenceClickListener(null);
            testVoicePreference = null;
            restoreDefaultsPreference.setOnPreferenceClickListener(null);
            restoreDefaultsPreference = null;
        } catch (Throwable t) {
            Analytics.logException("791", t);
        }
    }

    /**
     * Logs and reports a missing activity with an id that identifies the caller, and optionally
     * shows the generic error toast.
     */
    private void reportNullActivity(boolean showToast, String id) {
        String message = "activity == null in method " + id;
        Logger.d(message);
        Analytics.logException("782", new Exception(message));
        if (showToast) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

}
