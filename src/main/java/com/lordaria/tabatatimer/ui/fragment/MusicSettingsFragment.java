/*
 * Shows the music settings screen, where five list preferences choose the track for the prepare,
 * work, rest, rest-between-tabatas and cool-down phases. onCreateView finds each preference, marks
 * the entry that matches its default value with a default caption label, makes this fragment its
 * change listener and writes summaries with that label stripped off. A change refreshes the
 * summary 32 ms later, once the new value is stored. onStop silences SoundPlayer2 unless the
 * activity is only being recreated, back presses reload its music ids, and onDestroyView detaches
 * every listener.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.preference.MusicPreference;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.LocalizedStrings;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class MusicSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, BackPressHandler {
    /**
     * All five fields are set in initPreferences and cleared in releasePreferences, so they hold
     * values only while the view exists.
     */
    private MusicPreference prepareMusic;
    private MusicPreference workMusic;
    private MusicPreference restMusic;
    private MusicPreference restBetweenTabatasMusic;
    private MusicPreference coolDownMusic;

    public static MusicSettingsFragment newInstance() {
        return new MusicSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to run before onCreateView, where findPreference looks up these keys.
        addPreferencesFromResource(R.xml.preferences_music);
        // Needed so that onOptionsItemSelected receives the Up item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        setupActionBar();

        // If setup fails, the failure is reported and the view is still returned, which may leave
        // some entries unlabelled or summaries unset.
        try {
            initPreferences();
            updateSummaries();
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("126", e, R.string.message_unknown_error);
        }

        return view;
    }

    private void setupActionBar() {
        // The host has to be an AppCompatActivity, because this cast runs outside the try in
        // onCreateView.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_setup_music);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initPreferences() {
        // Each preference is cast to MusicPreference and also passed to addDefaultSuffix as a
        // ListPreference, so the XML has to declare every one of these keys as a MusicPreference.
        prepareMusic = (MusicPreference) findPreference(ResourceUtils.getString(R.string.key_music_prepare));
        addDefaultSuffix(prepareMusic, R.string.default_music_prepare);
        prepareMusic.setOnPreferenceChangeListener(this);

        workMusic = (MusicPreference) findPreference(ResourceUtils.getString(R.string.key_music_work));
        addDefaultSuffix(workMusic, R.string.default_music_work);
        workMusic.setOnPreferenceChangeListener(this);

        restMusic = (MusicPreference) findPreference(ResourceUtils.getString(R.string.key_music_rest));
        addDefaultSuffix(restMusic, R.string.default_music_rest);
        restMusic.setOnPreferenceChangeListener(this);

        restBetweenTabatasMusic = (MusicPreference) findPreference(ResourceUtils.getString(R.string.key_music_rest_between_tabatas));
        addDefaultSuffix(restBetweenTabatasMusic, R.string.default_music_rest_between_tabatas);
        restBetweenTabatasMusic.setOnPreferenceChangeListener(this);

        coolDownMusic = (MusicPreference) findPreference(ResourceUtils.getString(R.string.key_music_cool_down));
        addDefaultSuffix(coolDownMusic, R.string.default_music_cool_down);
        coolDownMusic.setOnPreferenceChangeListener(this);
    }

    private void addDefaultSuffix(ListPreference lp, int defaultValueResId) {
        // Looks up which entry belongs to the default value. For example, if the default value is
        // at index 2, entries[2] becomes its old text followed by the label. An unknown default
        // (index -1), a missing entries array or a short one leaves the list unchanged.
        int index = lp.findIndexOfValue(ResourceUtils.getString(defaultValueResId));

        CharSequence[] entries = lp.getEntries();
        if (index >= 0 && entries != null && entries.length > index && entries[index] != null
                && !entries[index].toString().endsWith(LocalizedStrings.defaultCaptionLabel)) {
            entries[index] = entries[index] + LocalizedStrings.defaultCaptionLabel;
            // The changed array is set back so that the choice list shows the label.
            lp.setEntries(entries);
        }
    }

    private void updateSummaries() {
        updateSummary(prepareMusic);
        updateSummary(workMusic);
        updateSummary(restMusic);
        updateSummary(restBetweenTabatasMusic);
        updateSummary(coolDownMusic);
    }

    private void updateSummary(final Preference preference) {
        try {
            String summary;

            if (preference instanceof ListPreference) {
                summary = (String) ((ListPreference) preference).getEntry();
                // The label added by addDefaultSuffix belongs only in the choice list, so the
                // summary is cut at the label's first occurrence and a default entry shows just
                // its own text.
                if (!AppUtils.isEmpty(summary)
                        && summary.contains(LocalizedStrings.defaultCaptionLabel)) {
                    summary = summary.substring(0, summary.indexOf(LocalizedStrings.defaultCaptionLabel));
                }
            } else {
                summary = "";
                Logger.d("Need to implement summary update for " + preference.getKey());
            }

            preference.setSummary(summary);
        } catch (Throwable e) {
            Analytics.logException("127", e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sounds are stopped on a real exit, but not when the activity is only being recreated for
        // a configuration change such as a rotation.
        if (getActivity() != null && !getActivity().isChangingConfigurations()) {
            SoundPlayer2.stopAllSounds();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(getActivity(), "s_settings_music");
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        if (newValue == null) {
            Logger.d("newValue == null");
            return false;
        }

        try {
            // The delay lets the framework store the new value first, since getEntry reads the
            // stored value.
            AppUtils.postDelayed(() -> updateSummaryLater(preference), 32);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("129", e, R.string.message_unknown_error);
        }

        // Any non-null value is accepted, even if posting the refresh failed.
        return true;
    }

    private void updateSummaryLater(final Preference preference) {
        try {
            updateSummary(preference);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("128", e, R.string.message_unknown_error);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button acts like the system back press, and the event counts as handled
                // even without an activity.
                if (getActivity() != null) {
                    // Respond to the action bar's Up/Home button
                    getActivity().onBackPressed();
                } else {
                    logNullActivity(true, "1");
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleBackPress() {
        // SoundPlayer2 reloads its music ids every time back is pressed on this screen, after the
        // user may have picked new tracks; the result is always false.
        SoundPlayer2.loadMusicIds();
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releasePreferences();
    }

    private void releasePreferences() {
        try {
            // Each listener is detached before its field is cleared; a delayed refresh that is
            // already posted keeps its own reference to the preference.
            prepareMusic.setOnPreferenceChangeListener(null);
            prepareMusic = null;

            workMusic.setOnPreferenceChangeListener(null);
            workMusic = null;

            restMusic.setOnPreferenceChangeListener(null);
            restMusic = null;

            restBetweenTabatasMusic.setOnPreferenceChangeListener(null);
            restBetweenTabatasMusic = null;

            coolDownMusic.setOnPreferenceChangeListener(null);
            coolDownMusic = null;
        } catch (Throwable e) {
            Analytics.logException("130", e);
        }
    }

    private void logNullActivity(boolean showToast, String method) {
        // Reports a synthetic exception tagged with the caller's label and can also show an error
        // toast.
        final String msg = "activity == null in method " + method;
        Logger.d(msg);
        Analytics.logException("433", new Exception(msg));

        if (showToast) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }
}
