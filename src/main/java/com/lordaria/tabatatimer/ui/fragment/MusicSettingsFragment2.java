/*
 * Shows and edits one workout's five per-phase music choices (prepare, work, rest, rest between
 * tabatas, cool down) as list preferences. The workout id comes from the fragment arguments.
 * onCreate loads the workout, onCreateView binds each preference to its stored per-workout value
 * and builds summaries, and onPreferenceChange writes a new choice back through AppPreferences.
 * onCreate, onCreateView and onResume each check the shared import-update flag: they close the
 * screen when the workout is gone, or clear the flag otherwise. The workout field stays null when
 * the id is missing or the workout is not found; every step that uses it checks for null first and
 * reports the problem instead.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.graphics.drawable.ColorDrawable;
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
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.WorkoutSettingsActivity;
import com.lordaria.tabatatimer.ui.preference.MusicPreference;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.LocalizedStrings;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class MusicSettingsFragment2 extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private MusicPreference prepareMusic;
    private MusicPreference workMusic;
    private MusicPreference restMusic;
    private MusicPreference restBetweenTabatasMusic;
    private MusicPreference coolDownMusic;

    /**
     * Loaded once in onCreate and only read after that; null when no id was passed or the lookup
     * failed.
     */
    private Tabata tabata;

    // constructor

    public static MusicSettingsFragment2 newInstance(final long tabataId) {
        // The id travels in the arguments bundle, so a fragment recreated by the system gets it
        // back without this factory being called again.
        final MusicSettingsFragment2 fragment = new MusicSettingsFragment2();
        final Bundle args = new Bundle(1);
        args.putLong("arg_tabata_id", tabataId);
        fragment.setArguments(args);
        return fragment;
    }

    private long getTabataId() {
        // Returns -1 both when there are no arguments and when the key is absent, so every caller
        // treats any negative value as "no workout".
        return getArguments() != null ? getArguments().getLong("arg_tabata_id", -1) : -1;
    }

    // life cycle

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.workout_preferences_music);
        setHasOptionsMenu(true);

        // With a negative id none of the lookups run and the workout stays null, so later steps
        // only report the missing workout.
        if (getTabataId() >= 0) {
            // close the screen if its tabata no longer exists
            if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
                if (TabataStorage.findById(getTabataId()) == null) {
                    try {
                        getActivity().finish();
                        // Returning leaves the workout null; if finish throws, the error is logged
                        // and loading goes on as usual.
                        return;
                    } catch (final Throwable t) {
                        Analytics.logExceptionWithResId("1336", t, R.string.message_unknown_error);
                    }
                } else {
                    // Clearing the flag here means the same check in onCreateView and onResume is
                    // skipped while this screen stays open.
                    AppPreferences.setImportUpdateWorkoutEditScreen(false);
                }
            }

            tabata = TabataStorage.getById(getTabataId());
            // getById is a second lookup, separate from findById, so a null result here is
            // reported with its own location tag.
            if (tabata == null) reportNullTabata("1");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View result = super.onCreateView(inflater, container, savedInstanceState);

        // close the screen if its tabata no longer exists
        if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
            // Unlike onCreate, a negative id falls into the else branch and clears the flag as
            // well.
            if (getTabataId() >= 0 && TabataStorage.findById(getTabataId()) == null) {
                try {
                    getActivity().finish();
                    return result;
                } catch (final Throwable t) {
                    Analytics.logExceptionWithResId("1337", t, R.string.message_unknown_error);
                }
            } else {
                AppPreferences.setImportUpdateWorkoutEditScreen(false);
            }
        }

        setupActionBar();

        // If the workout is null, setupMusicPreferences returns early and the five fields stay
        // null. updateSummaries then hits null in every updateSummary call, and each of those
        // errors is caught and logged separately.
        try {
            setupMusicPreferences();
            updateSummaries();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("849", t, R.string.message_unknown_error);
        }

        return result;
    }

    // views

    private void setupActionBar() {
        // The cast assumes the host is an AppCompatActivity; the action bar and both system bars
        // take the workout's colour.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.title_setup_music);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (tabata != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(ColorHelper.getBgColor(tabata.colorId)));
                setWindowColor(ColorHelper.getStatusBarColor(tabata.colorId));
            } else {
                reportNullTabata("2");
            }
        }
    }

    private void setWindowColor(final int color) {
        // Exits quietly when the activity or its window is gone, so no colour change is attempted.
        if (getActivity() == null || getActivity().getWindow() == null) return;

        getActivity().getWindow().setStatusBarColor(color);
        getActivity().getWindow().setNavigationBarColor(color);
    }

    private void setupMusicPreferences() {
        if (tabata == null) {
            reportNullTabata("3");
            return;
        }

        // For each preference: find it by key, show the value stored for this workout, mark the
        // app-wide default option in the list, then attach this fragment as the change listener.
        prepareMusic = (MusicPreference) findPreference(AppPreferences.workoutMusicPrepare);
        prepareMusic.setValue(AppPreferences.getMusicPrepare(tabata));
        addEntrySuffix(prepareMusic, R.string.default_music_prepare);
        prepareMusic.setOnPreferenceChangeListener(this);

        workMusic = (MusicPreference) findPreference(AppPreferences.workoutMusicWork);
        workMusic.setValue(AppPreferences.getMusicWork(tabata));
        addEntrySuffix(workMusic, R.string.default_music_work);
        workMusic.setOnPreferenceChangeListener(this);

        restMusic = (MusicPreference) findPreference(AppPreferences.workoutMusicRest);
        restMusic.setValue(AppPreferences.getMusicRest(tabata));
        addEntrySuffix(restMusic, R.string.default_music_rest);
        restMusic.setOnPreferenceChangeListener(this);

        restBetweenTabatasMusic = (MusicPreference) findPreference(AppPreferences.workoutMusicRestBetweenTabatas);
        restBetweenTabatasMusic.setValue(AppPreferences.getMusicRestBetweenTabatas(tabata));
        addEntrySuffix(restBetweenTabatasMusic, R.string.default_music_rest_between_tabatas);
        restBetweenTabatasMusic.setOnPreferenceChangeListener(this);

        coolDownMusic = (MusicPreference) findPreference(AppPreferences.workoutMusicCoolDown);
        coolDownMusic.setValue(AppPreferences.getMusicCoolDown(tabata));
        addEntrySuffix(coolDownMusic, R.string.default_music_cool_down);
        coolDownMusic.setOnPreferenceChangeListener(this);
    }

    /**
     * Appends the default caption to the display text of the option whose value equals the default
     * resource string. For example, if that value sits at index 2 and entries[2] is "Beep", it
     * becomes "Beep" followed by the caption. The endsWith check stops a second caption from being
     * added when the view is built again. Nothing changes when the default value is not in the
     * list.
     */
    private void addEntrySuffix(final ListPreference preference, final int valueResId) {
        final int i = preference.findIndexOfValue(ResourceUtils.getString(valueResId));
        final CharSequence[] entries = preference.getEntries();
        if (i >= 0 && entries != null && entries.length > i && entries[i] != null &&
                !entries[i].toString().endsWith(LocalizedStrings.defaultCaptionLabel)) {
            entries[i] = entries[i] + LocalizedStrings.defaultCaptionLabel;
            preference.setEntries(entries);
        }
    }

    private void updateSummaries() {
        updateSummary(prepareMusic);
        updateSummary(workMusic);
        updateSummary(restMusic);
        updateSummary(restBetweenTabatasMusic);
        updateSummary(coolDownMusic);
    }

    /**
     * Errors are caught here, so one bad preference cannot stop the summaries that follow it.
     */
    private void updateSummary(final Preference preference) {
        try {
            String summary = "";

            if (preference instanceof ListPreference) {
                summary = (String) ((ListPreference) preference).getEntry();

                if (!AppUtils.isEmpty(summary) && summary.contains(LocalizedStrings.defaultCaptionLabel)) {
                    // Cuts the text at the first caption, so the summary shows the plain option
                    // name. "Beep" plus the caption shows as "Beep".
                    summary = summary.substring(0, summary.indexOf(LocalizedStrings.defaultCaptionLabel));
                }
            } else {
                Logger.d("Need to implement summary update for " + preference.getKey());
            }

            preference.setSummary(summary);
        } catch (Throwable t) {
            Analytics.logException("848", t);
        }
    }

    // life cycle

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(getActivity(), "s_workout_settings_music");

        // Here finish is not followed by a return, because onResume has no later work that depends
        // on the workout.
        if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
            if (getTabataId() >= 0 && TabataStorage.findById(getTabataId()) == null) {
                try {
                    getActivity().finish();
                } catch (final Throwable t) {
                    Analytics.logExceptionWithResId("1351", t, R.string.message_unknown_error);
                }
            } else {
                AppPreferences.setImportUpdateWorkoutEditScreen(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Sounds keep playing through a configuration change such as rotation, while any real stop
        // of the screen silences them.
        if (getActivity() != null && !getActivity().isChangingConfigurations()) {
            SoundPlayer2.stopAllSounds();
        }
    }

    // interface OnPreferenceChangeListener

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Returning false rejects the change, so the list keeps its old value and nothing is
        // saved.
        if (newValue == null) {
            Logger.d("newValue == null");
            return false;
        }

        if (tabata == null) {
            reportNullTabata("4");
            return false;
        }

        try {
            final String key = preference.getKey();
            // The new value is stored per workout under the preference key, as a string.
            AppPreferences.putSetting(tabata, key, newValue.toString());

            if (getActivity() != null) {
                ((WorkoutSettingsActivity) getActivity()).markSettingsChanged();
            } else {
                reportNullActivity(false, "1");
            }

            // update the summary after a short delay
            AppUtils.postDelayed(() -> updateSummarySafely(preference), 32L);

        } catch (Throwable t) {
            Analytics.logExceptionWithResId("723", t, R.string.message_unknown_error);
        }

        // Returns true even when saving threw, so the list still shows the new choice.
        return true;
    }

    private void updateSummarySafely(final Preference preference) {
        try {
            updateSummary(preference);
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("724", t, R.string.message_unknown_error);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                } else {
                    reportNullActivity(true, "2");
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each call to onCreateView runs setupMusicPreferences again, which looks up and binds the
        // preferences anew.
        releasePreferences();
    }

    private void releasePreferences() {
        // A null prepareMusic means setup never ran or the fields were already released, and all
        // five are then skipped. Setup assigns the five fields in a fixed order, so if one lookup
        // or call fails part way, the later fields stay null and the resulting error here is
        // caught and logged.
        if (prepareMusic == null) return;

        try {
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
        } catch (Throwable t) {
            Analytics.logException("722", t);
        }
    }

    private void reportNullActivity(final boolean isShowToast, final String where) {
        // The where string tells apart the call sites that share this logging code; only some of
        // them show a toast.
        final String errorMessage = "activity == null in method " + where;
        Logger.d(errorMessage);
        Analytics.logException("206", new Exception(errorMessage));
        if (isShowToast) ToastUtils.show(R.string.message_unknown_error);
    }

    private void reportNullTabata(final String where) {
        final String message = "tabata == null in method " + where;
        Logger.d(message);
        Analytics.logException("487", new Exception(message));
        // Unlike reportNullActivity, this always shows the error toast.
        ToastUtils.show(R.string.message_unknown_error);
    }
}
