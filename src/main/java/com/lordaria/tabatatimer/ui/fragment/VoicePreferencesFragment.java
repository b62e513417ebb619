/*
 * Runs the voice-announcement settings screen: it inflates the preference list, registers itself
 * as listener on most entries, and keeps titles, summaries, enabled states and numeric input
 * limits consistent with whether text-to-speech is on. User edits arrive in onPreferenceChange,
 * which mostly posts a short delayed refresh that reads the stored values back through
 * AppPreferences. The TextToSpeechManager singleton reports engine events through the TtsListener
 * callbacks, which update the switch, the language list and the dependent summaries. Lifecycle
 * methods attach and detach that listener, keep two flags across recreation, and drop all
 * preference references when the view is destroyed.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.dialog.TtsErrorInSettingsDialog;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.LocalizedStrings;
import com.lordaria.tabatatimer.util.NumberRangeInputFilter;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own change listener, click listener and TTS listener, so every callback works out
 * what to do from the preference key or from which engine callback fired. The preference fields
 * are bound in onCreateView and nulled in onDestroyView, so any code that can run later must
 * null-check them.
 */
public class VoicePreferencesFragment extends PreferenceFragment
		implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, TextToSpeechManager.TtsListener {
	/**
	 * The three button-like entries; these get a click listener, not a change listener, and are
	 * dispatched in onPreferenceClick.
	 */
	private Preference ttsSettings;
	private Preference installTts;
	private Preference restoreButton;

	/**
	 * Switches and fields of the voice screen. lastSecondsEach, currentIntervalAnnounceOnlyIf,
	 * prevNext, timeLeftEach, nextIntervalAnnounceOnlyIfDescription, timeEveryEach,
	 * everySecondWork, everySecondEach, countRepsWork and countRepsEach get no change listener;
	 * the code only sets their summary, enabled or checked state.
	 */
	private TwoStatePreference ttsSwitch;
	private ListPreference languagePref;
	private EditTextPreference ttsTestText;
	private TwoStatePreference lastSecondsWork;
	private EditTextPreference lastSecondsWorkTime;
	private TwoStatePreference lastSecondsEach;
	private EditTextPreference lastSecondsEachTime;
	private TwoStatePreference currentInterval;
	private TwoStatePreference currentIntervalNumber;
	private TwoStatePreference currentIntervalTime;
	private TwoStatePreference currentIntervalDescription;
	private TwoStatePreference currentIntervalNoName;
	private TwoStatePreference currentIntervalAnnounceOnlyIf;
	private TwoStatePreference currentIntervalWorkoutTitle;
	private TwoStatePreference currentIntervalSetDescription;
	private TwoStatePreference currentSet;
	private TwoStatePreference currentCycle;
	private TwoStatePreference lastCycle;
	private TwoStatePreference prevNext;
	private TwoStatePreference timeLeftWork;
	private EditTextPreference timeLeftWorkTime;
	private TwoStatePreference timeLeftEach;
	private EditTextPreference timeLeftEachTime;
	private TwoStatePreference nextInterval;
	private TwoStatePreference nextIntervalNumber;
	private TwoStatePreference nextIntervalTime;
	private TwoStatePreference nextIntervalDescription;
	private TwoStatePreference nextIntervalNoName;
	private TwoStatePreference nextIntervalAnnounceOnlyIfDescription;
	private TwoStatePreference nextIntervalWorkoutTitle;
	private TwoStatePreference nextIntervalSetDescription;
	private ListPreference upNextTime;
	private TwoStatePreference addNextWork;
	private TwoStatePreference timeEveryWork;
	private EditTextPreference timeEveryWorkTime;
	private TwoStatePreference timeEveryEach;
	private EditTextPreference timeEveryEachTime;
	private TwoStatePreference everySecondWork;
	private TwoStatePreference everySecondEach;
	private TwoStatePreference countRepsWork;
	private TwoStatePreference countRepsEach;

	/**
	 * Set once populateLanguages has restarted the engine itself because the saved description
	 * language was not in the list. It keeps that restart from repeating for this fragment
	 * instance.
	 */
	private boolean ttsListenerAdded;
	/**
	 * Limits the zero-volume toast after a test phrase to one showing per fragment instance.
	 */
	private boolean volumeWarningShown;
	/**
	 * Captured in onPause from Activity.isChangingConfigurations. When true, onStart does not
	 * restart the engine, so a rotation reuses the running one.
	 */
	private boolean configChanging;
	/**
	 * Captured in onPause from whether the manager still has a listener; onStart reattaches this
	 * fragment when it is set.
	 */
	private boolean ttsSessionActive;

	/**
	 * Holds the two flags above under the keys "1" and "2". saveState writes it, and onCreate
	 * restores it from the outer bundle entry named after the class's simple name.
	 */
	private Bundle savedState;

	/**
	 * Takes no arguments; everything the screen shows comes from shared preferences and resources.
	 */
	public static VoicePreferencesFragment newInstance() {
		final VoicePreferencesFragment fragment = new VoicePreferencesFragment();
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before onCreateView, because bindPreferences looks up every entry by key and
		// casts it. A key absent from the XML gives null and throws on the next call, which the
		// catch in onCreateView logs.
		addPreferencesFromResource(R.xml.preferences_voice);

		// On recreation the flags come back from the nested bundle; either flag falls back to
		// false when the bundle or its key is absent.
		if (savedInstanceState != null) {
			savedState = savedInstanceState.getBundle(getClass().getSimpleName());
			configChanging = savedState != null && savedState.getBoolean("1", false);
			ttsSessionActive = savedState != null && savedState.getBoolean("2", false);
		}

		// Needed for onOptionsItemSelected to receive the home (up) item.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState
	) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);

		configureActionBar();

		// Binding and the first summary pass share one catch. If a lookup or cast throws, the
		// preferences after it stay unbound (null) and the error is logged, but the screen is
		// still returned.
		try {
			bindPreferences();
			updateSummaries();
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("147", t, R.string.message_unknown_error);
		}

		return view;
	}

	private void configureActionBar() {
		// Casts the host to AppCompatActivity, so this fragment works only inside that kind of
		// activity; a missing action bar is simply skipped.
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.title_setup_voice);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Looks up each preference by its string-resource key, stores it in a field and registers this
	 * fragment where it should react. Numeric fields get a NumberRangeInputFilter appended to the
	 * filters already on their EditText, so filters declared in XML survive. The two last-seconds
	 * time fields get no range filter here; applyNumberFilters sets theirs later, because their
	 * upper limit depends on TTS state.
	 */
	@SuppressWarnings("deprecation")
	private void bindPreferences() {
		ttsSwitch = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_tts));
		ttsSwitch.setOnPreferenceChangeListener(this);

		languagePref = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_voice_description_language));
		languagePref.setOnPreferenceChangeListener(this);
		// A TTS error flag left pending by an earlier engine failure opens the error dialog as
		// soon as the screen is built. languagePref is assigned just above, and onFinished clears
		// the flag, so the dialog is shown once.
		if (AppPreferences.getNeedToShowTtsErrorDialog()) {
			onFinished();
		}

		ttsTestText = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_voice_tts_test));
		ttsTestText.setOnPreferenceChangeListener(this);

		ttsSettings = findPreference(ResourceUtils.getString(R.string.key_voice_tts_settings));
		ttsSettings.setOnPreferenceClickListener(this);

		installTts = findPreference(ResourceUtils.getString(R.string.key_voice_install_tts));
		installTts.setOnPreferenceClickListener(this);

		lastSecondsWork = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_last_seconds_work));
		lastSecondsWork.setOnPreferenceChangeListener(this);

		lastSecondsWorkTime = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_voice_last_seconds_work_time));
		lastSecondsWorkTime.setOnPreferenceChangeListener(this);

		lastSecondsEach = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_last_seconds_each));

		lastSecondsEachTime = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_voice_last_seconds_each_time));
		lastSecondsEachTime.setOnPreferenceChangeListener(this);

		currentInterval = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_current_interval));
		currentInterval.setOnPreferenceChangeListener(this);

		currentIntervalNumber = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_current_interval_number));
		currentIntervalNumber.setOnPreferenceChangeListener(this);

		currentIntervalTime = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_current_interval_time));
		currentIntervalTime.setOnPreferenceChangeListener(this);

		currentIntervalDescription = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_current_interval_description));
		currentIntervalDescription.setOnPreferenceChangeListener(this);

		currentIntervalNoName = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_current_interval_dont_pronounce_name));
		currentIntervalNoName.setOnPreferenceChangeListener(this);

		currentIntervalAnnounceOnlyIf =
				(TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_current_interval_announce_only_if_has_description));

		currentIntervalWorkoutTitle =
				(TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_current_interval_workout_title));
		currentIntervalWorkoutTitle.setOnPreferenceChangeListener(this);

		currentIntervalSetDescription =
				(TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_current_interval_set_description));
		currentIntervalSetDescription.setOnPreferenceChangeListener(this);

		currentSet = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_current_set));
		currentSet.setOnPreferenceChangeListener(this);

		currentCycle = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_current_cycle));
		currentCycle.setOnPreferenceChangeListener(this);

		lastCycle = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_last_cycle));
		lastCycle.setOnPreferenceChangeListener(this);

		prevNext = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_prev_next));

		timeLeftWork = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_time_left_work));
		timeLeftWork.setOnPreferenceChangeListener(this);

		timeLeftWorkTime = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_voice_time_left_work_time));
		// The min and max come from integer resources; the new filter is added after whatever
		// filters the EditText already had.
		timeLeftWorkTime.getEditText().setFilters(SettingsFragment.appendInputFilter(
				timeLeftWorkTime.getEditText().getFilters(),
				new NumberRangeInputFilter(
						ResourceUtils.getInteger(R.integer.voice_time_left_work_time_min_value),
						ResourceUtils.getInteger(R.integer.voice_time_left_work_time_max_value))
		));
		timeLeftWorkTime.setOnPreferenceChangeListener(this);

		timeLeftEach = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_time_left_each));

		timeLeftEachTime = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_voice_time_left_each_time));
		timeLeftEachTime.getEditText().setFilters(SettingsFragment.appendInputFilter(
				timeLeftEachTime.getEditText().getFilters(),
				new NumberRangeInputFilter(
						ResourceUtils.getInteger(R.integer.voice_time_left_each_time_min_value),
						ResourceUtils.getInteger(R.integer.voice_time_left_each_time_max_value))
		));
		timeLeftEachTime.setOnPreferenceChangeListener(this);

		nextInterval = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_next_interval));
		nextInterval.setOnPreferenceChangeListener(this);

		nextIntervalNumber = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_next_interval_number));
		nextIntervalNumber.setOnPreferenceChangeListener(this);

		nextIntervalTime = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_next_interval_time));
		nextIntervalTime.setOnPreferenceChangeListener(this);

		nextIntervalDescription = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_next_interval_description));
		nextIntervalDescription.setOnPreferenceChangeListener(this);

		nextIntervalNoName = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_next_interval_dont_pronounce_name));
		nextIntervalNoName.setOnPreferenceChangeListener(this);

		nextIntervalAnnounceOnlyIfDescription =
				(TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_next_interval_announce_only_if_has_description));

		nextIntervalWorkoutTitle =
				(TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_next_interval_workout_title));
		nextIntervalWorkoutTitle.setOnPreferenceChangeListener(this);

		nextIntervalSetDescription =
				(TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_next_interval_set_description));
		nextIntervalSetDescription.setOnPreferenceChangeListener(this);

		upNextTime = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_voice_next_interval_up_next_time));
		// Labels the list entry that holds the default value before the list is first shown;
		// resetToDefaults later restores that same value.
		markDefaultEntry(upNextTime, R.string.default_voice_next_interval_up_next_time);
		upNextTime.setOnPreferenceChangeListener(this);

		addNextWork = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_next_interval_add_next_work));
		addNextWork.setOnPreferenceChangeListener(this);

		timeEveryWork = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_time_every_work));
		timeEveryWork.setOnPreferenceChangeListener(this);

		timeEveryWorkTime = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_voice_time_every_work_time));
		timeEveryWorkTime.getEditText().setFilters(SettingsFragment.appendInputFilter(
				timeEveryWorkTime.getEditText().getFilters(),
				new NumberRangeInputFilter(
						ResourceUtils.getInteger(R.integer.voice_time_every_work_time_min_value),
						ResourceUtils.getInteger(R.integer.voice_time_every_work_time_max_value))
		));
		timeEveryWorkTime.setOnPreferenceChangeListener(this);

		timeEveryEach = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_time_every_each));

		timeEveryEachTime = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_voice_time_every_each_time));
		timeEveryEachTime.getEditText().setFilters(SettingsFragment.appendInputFilter(
				timeEveryEachTime.getEditText().getFilters(),
				new NumberRangeInputFilter(
						ResourceUtils.getInteger(R.integer.voice_time_every_each_time_min_value),
						ResourceUtils.getInteger(R.integer.voice_time_every_each_time_max_value))
		));
		timeEveryEachTime.setOnPreferenceChangeListener(this);

		// These four switches get no listener; only updateLastSecondsSummary changes their
		// summaries, and resetToDefaults changes their checked state.
		everySecondWork = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_every_second_work));
		everySecondEach = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_every_second_each));
		countRepsWork = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_count_reps_work));
		countRepsEach = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_count_reps_each));

		restoreButton = findPreference(ResourceUtils.getString(R.string.key_voice_restore));
		restoreButton.setOnPreferenceClickListener(this);
	}

	// Appends the default marker to the label of the entry holding the default value.
	private void markDefaultEntry(ListPreference preference, int defaultResId) {
		// findIndexOfValue returns -1 when the default string is not among the entry values, and
		// the first check below then makes the call a no-op.
		final int defaultIndex = preference.findIndexOfValue(ResourceUtils.getString(defaultResId));
		final CharSequence[] entries = preference.getEntries();
		// The endsWith test keeps the marker from being appended twice when the view is rebuilt
		// and the same entries come back. For example, an entry "30 s" becomes "30 s" plus the
		// label once; a second call sees the suffix and changes nothing.
		if (defaultIndex >= 0 && entries != null && entries.length > defaultIndex && entries[defaultIndex] != null
				&& !entries[defaultIndex].toString().endsWith(LocalizedStrings.defaultCaptionLabel)) {
			entries[defaultIndex] = entries[defaultIndex] + LocalizedStrings.defaultCaptionLabel;
			preference.setEntries(entries);
		}
	}

	/**
	 * Enables the prev/next switch when AppPreferences reports it available on its own, or when
	 * TTS is on and at least one of the set, cycle or last-cycle announcements is on. For example,
	 * TTS on with only the current-cycle switch checked enables it, while TTS off with nothing
	 * available disables it. The checked state is left as it is.
	 */
	private void refreshPrevNext() {
		if (prevNext != null) {
			prevNext.setEnabled(AppPreferences.isPrevNextAvailable()
					|| (AppPreferences.isTtsEnabled() && (AppPreferences.isVoiceCurrentSet()
							|| AppPreferences.isVoiceCurrentCycle() || AppPreferences.isVoiceLastCycle())));
		}
	}

	/**
	 * Rebuilds every summary from the stored values. With TTS on it runs onStopped and onReady to
	 * refresh the switch text and the language list; with TTS off it sets the off text and the
	 * disabled-language text directly.
	 */
	private void updateSummaries() {
		final boolean isTtsEnabled = AppPreferences.isTtsEnabled();

		if (isTtsEnabled) {
			onStopped();
			onReady();
		} else {
			ttsSwitch.setSummary(R.string.summary_voice_tts_off);
			languagePref.setSummary(R.string.summary_voice_description_language_disabled);
		}

		// The allowed maximum differs with TTS: the _tts max resource applies while speech is on.
		// When the matching 'work' switch is off, the time field shows the shared
		// use-each-interval text instead of its number.
		final int lastSecondsWorkTimeValue = SettingsFragment.getValueOrDefault(
				lastSecondsWorkTime.getKey(), AppPreferences.getVoiceLastSecondsWorkTime(),
				ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value),
				ResourceUtils.getInteger(isTtsEnabled ? R.integer.voice_time_last_seconds_work_max_value_tts : R.integer.voice_time_last_seconds_work_max_value));
		if (AppPreferences.isVoiceLastSecondsWork()) {
			SettingsFragment.setFormattedSummary(lastSecondsWorkTime, R.plurals.summary_voice_last_seconds_time, lastSecondsWorkTimeValue);
		} else {
			lastSecondsWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
		}
		// Passing true here also refreshes the titles, filters and every TTS-dependent summary.
		// The 'each' call below passes false so that work is not repeated.
		updateLastSecondsSummary(lastSecondsWork, lastSecondsWorkTimeValue, true);

		final int lastSecondsEachTimeValue = SettingsFragment.getValueOrDefault(
				lastSecondsEachTime.getKey(), AppPreferences.getVoiceLastSecondsEachTime(),
				ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value),
				ResourceUtils.getInteger(isTtsEnabled ? R.integer.voice_time_last_seconds_each_max_value_tts : R.integer.voice_time_last_seconds_each_max_value));
		// The 'each' time fields always show their number; only the three 'work' time fields
		// switch to the use-each-interval text.
		SettingsFragment.setFormattedSummary(lastSecondsEachTime, R.plurals.summary_voice_last_seconds_time, lastSecondsEachTimeValue);
		updateLastSecondsSummary(lastSecondsEach, lastSecondsEachTimeValue, false);

		if (AppPreferences.isVoiceTimeLeftWork()) {
			SettingsFragment.setFormattedSummary(
					timeLeftWorkTime,
					R.plurals.summary_voice_time_left_time,
					SettingsFragment.getValueOrDefault(
							timeLeftWorkTime.getKey(),
							AppPreferences.getVoiceTimeLeftWorkTime(),
							ResourceUtils.getInteger(R.integer.voice_time_left_work_time_min_value),
							ResourceUtils.getInteger(R.integer.voice_time_left_work_time_max_value)));
		} else {
			timeLeftWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
		}

		SettingsFragment.setFormattedSummary(
				timeLeftEachTime,
				R.plurals.summary_voice_time_left_time,
				SettingsFragment.getValueOrDefault(
						timeLeftEachTime.getKey(),
						AppPreferences.getVoiceTimeLeftEachTime(),
						ResourceUtils.getInteger(R.integer.voice_time_left_each_time_min_value),
						ResourceUtils.getInteger(R.integer.voice_time_left_each_time_max_value)));

		if (AppPreferences.isVoiceTimeEveryWork()) {
			SettingsFragment.setFormattedSummary(
					timeEveryWorkTime,
					R.plurals.summary_voice_time_every_time,
					SettingsFragment.getValueOrDefault(
							timeEveryWorkTime.getKey(),
							AppPreferences.getVoiceTimeEveryWorkTime(),
							ResourceUtils.getInteger(R.integer.voice_time_every_work_time_min_value),
							ResourceUtils.getInteger(R.integer.voice_time_every_work_time_max_value)));
		} else {
			timeEveryWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
		}

		SettingsFragment.setFormattedSummary(
				timeEveryEachTime,
				R.plurals.summary_voice_time_every_time,
				SettingsFragment.getValueOrDefault(
						timeEveryEachTime.getKey(),
						AppPreferences.getVoiceTimeEveryEachTime(),
						ResourceUtils.getInteger(R.integer.voice_time_every_each_time_min_value),
						ResourceUtils.getInteger(R.integer.voice_time_every_each_time_max_value)));
	}

	/**
	 * Formats the up-next list value as a plural summary, reading the stored value with the min
	 * and max integer resources. It null-checks because a posted callback can reach it after the
	 * view is gone.
	 */
	private void updateUpNextSummary() {
		if (upNextTime != null) {
			SettingsFragment.setFormattedSummary(
					upNextTime,
					R.plurals.summary_voice_next_interval_time,
					SettingsFragment.getValueOrDefault(
							upNextTime.getKey(),
							AppPreferences.getVoiceNextIntervalUpNextTime(),
							ResourceUtils.getInteger(R.integer.voice_next_interval_up_next_time_min_value),
							ResourceUtils.getInteger(R.integer.voice_next_interval_up_next_time_max_value)));
		}
	}

	/**
	 * Sets the summary of a last-seconds switch. When isLast is true it also retitles and
	 * refilters both last-seconds time fields and refreshes every TTS-dependent summary. Callers
	 * pass true once per full refresh and false for a single-field update, so the heavy part runs
	 * once. Failures are caught and logged, and changes made before the failure stay in place.
	 */
	private void updateLastSecondsSummary(
			final Preference pref,
			final int value,
			final boolean isLast
	) {
		try {
			final boolean isTtsEnabled = AppPreferences.isTtsEnabled();

			if (pref != null) {
				// With TTS on no fixed text applies. Without TTS only counts 1 to 5 have a
				// dedicated summary string: value 3 picks summary_voice_last_seconds_3, while
				// value 7 clears the summary.
				if (isTtsEnabled) {
					pref.setSummary(null);
				} else {
					switch (value) {
						case 1:
							pref.setSummary(R.string.summary_voice_last_seconds_1);
							break;
						case 2:
							pref.setSummary(R.string.summary_voice_last_seconds_2);
							break;
						case 3:
							pref.setSummary(R.string.summary_voice_last_seconds_3);
							break;
						case 4:
							pref.setSummary(R.string.summary_voice_last_seconds_4);
							break;
						case 5:
							pref.setSummary(R.string.summary_voice_last_seconds_5);
							break;
						default:
							pref.setSummary(null);
							break;
					}
				}
			}
			if (isLast) {
				if (lastSecondsWorkTime != null) {
					// The title and the dialog title switch to the TTS wording together, so the
					// dialog heading matches the list row.
					lastSecondsWorkTime.setTitle(isTtsEnabled ? R.string.title_voice_last_seconds_work_time_tts : R.string.title_voice_last_seconds_work_time);
					lastSecondsWorkTime.setDialogTitle(isTtsEnabled ? R.string.title_voice_last_seconds_work_time_tts : R.string.title_voice_last_seconds_work_time);
					final int lastSecondsWorkTimeValue = SettingsFragment.getValueOrDefault(
							lastSecondsWorkTime.getKey(), AppPreferences.getVoiceLastSecondsWorkTime(),
							ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value),
							ResourceUtils.getInteger(isTtsEnabled ? R.integer.voice_time_last_seconds_work_max_value_tts : R.integer.voice_time_last_seconds_work_max_value));
					// Writes the value read with the current min and max back as text, so the
					// stored text matches the number shown in the summary.
					lastSecondsWorkTime.setText(String.valueOf(lastSecondsWorkTimeValue));
					if (AppPreferences.isVoiceLastSecondsWork()) {
						SettingsFragment.setFormattedSummary(lastSecondsWorkTime, R.plurals.summary_voice_last_seconds_time, lastSecondsWorkTimeValue);
					}
					// The input limits depend on TTS state too, so they are rebuilt on every full
					// refresh.
					applyNumberFilters(lastSecondsWorkTime, isTtsEnabled);
				}
				if (lastSecondsEachTime != null) {
					lastSecondsEachTime.setTitle(isTtsEnabled ? R.string.title_voice_last_seconds_each_time_tts : R.string.title_voice_last_seconds_each_time);
					lastSecondsEachTime.setDialogTitle(isTtsEnabled ? R.string.title_voice_last_seconds_each_time_tts : R.string.title_voice_last_seconds_each_time);
					final int lastSecondsEachTimeValue = SettingsFragment.getValueOrDefault(
							lastSecondsEachTime.getKey(), AppPreferences.getVoiceLastSecondsEachTime(),
							ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value),
							ResourceUtils.getInteger(isTtsEnabled ? R.integer.voice_time_last_seconds_each_max_value_tts : R.integer.voice_time_last_seconds_each_max_value));
					lastSecondsEachTime.setText(String.valueOf(lastSecondsEachTimeValue));
					SettingsFragment.setFormattedSummary(lastSecondsEachTime, R.plurals.summary_voice_last_seconds_time, lastSecondsEachTimeValue);
					applyNumberFilters(lastSecondsEachTime, isTtsEnabled);
				}

				// Each TTS-only option shows this hint while speech is off, and its own text (or
				// none) while it is on.
				final String notAvailable = ResourceUtils.getString(R.string.summary_voice_enable_tts);
				if (currentSet != null) {
					currentSet.setSummary(isTtsEnabled ? null : notAvailable);
				}
				if (currentCycle != null) {
					currentCycle.setSummary(isTtsEnabled ? ResourceUtils.getString(R.string.summary_voice_current_cycle) : notAvailable);
				}
				if (lastCycle != null) {
					lastCycle.setSummary(isTtsEnabled ? ResourceUtils.getString(R.string.summary_voice_last_cycle) : notAvailable);
				}
				if (timeLeftWork != null) {
					timeLeftWork.setSummary(isTtsEnabled ? null : notAvailable);
				}
				if (timeLeftEach != null) {
					timeLeftEach.setSummary(isTtsEnabled ? null : notAvailable);
				}

				// Both interval groups rebuild their sample announcements from the same TTS state.
				// The current group also rebuilds its enabled states.
				updateCurrentIntervalSummaries();
				updateNextIntervalSummaries();

				if (timeEveryWork != null) {
					timeEveryWork.setSummary(isTtsEnabled ? null : notAvailable);
				}
				if (timeEveryEach != null) {
					timeEveryEach.setSummary(isTtsEnabled ? null : notAvailable);
				}
				if (everySecondWork != null) {
					everySecondWork.setSummary(isTtsEnabled ? null : notAvailable);
				}
				if (everySecondEach != null) {
					everySecondEach.setSummary(isTtsEnabled ? null : notAvailable);
				}
				if (countRepsWork != null) {
					countRepsWork.setSummary(isTtsEnabled ? ResourceUtils.getString(R.string.summary_voice_count_reps) : notAvailable);
				}
				if (countRepsEach != null) {
					countRepsEach.setSummary(isTtsEnabled ? ResourceUtils.getString(R.string.summary_voice_count_reps) : notAvailable);
				}
			}
		} catch (Throwable t) {
			Analytics.logException("870", t);
		}
	}

	/**
	 * Builds a sample of the current-interval announcement from the checked sub-options, and
	 * enables or disables those sub-options. The sample is built in this order: set description,
	 * workout title, number, interval title, description. It is then wrapped with a sample time of
	 * 30 when the time option is on. For example, number and description on, no-name off and time
	 * off give "1. ", then the index-1 title, a space and the push-ups text.
	 */
	private void updateCurrentIntervalSummaries() {
		if (currentInterval != null) {
			final boolean isTtsEnabled = AppPreferences.isTtsEnabled();

			// Stays null unless TTS is on, the main switch is checked and every sub-option is
			// bound. So with TTS on but the switch unchecked, the summary set below is null.
			String summary = null;
			if (isTtsEnabled && currentInterval.isChecked() && currentIntervalNumber != null && currentIntervalTime != null
					&& currentIntervalDescription != null && currentIntervalNoName != null && currentIntervalWorkoutTitle != null
					&& currentIntervalSetDescription != null) {
				final StringBuilder sections = new StringBuilder(80);
				if (currentIntervalSetDescription.isChecked()) sections.append(ResourceUtils.getString(R.string.summary_voice_set_description)).append("\n");
				if (currentIntervalWorkoutTitle.isChecked()) sections.append(ResourceUtils.getString(R.string.summary_voice_workout_title)).append("\n");

				if (currentIntervalNumber.isChecked()) sections.append("1. ");

				boolean hasSpace = false;
				// The interval title is left out only when description and no-name are both
				// checked; hasSpace then records whether a separator is needed before the
				// description.
				if (!currentIntervalDescription.isChecked() || !currentIntervalNoName.isChecked()) {
					sections.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(1)));
					hasSpace = true;
				}
				if (currentIntervalDescription.isChecked()) {
					if (hasSpace) sections.append(" ");
					sections.append(ResourceUtils.getString(R.string.summary_voice_push_ups));
				}

				summary = currentIntervalTime.isChecked()
						? ResourceUtils.getString(R.string.tts_current_interval_time, sections.toString(), TimeFormatter.formatTtsTime(30, false, true, true))
						: sections.toString();
			}
			currentInterval.setSummary(isTtsEnabled ? summary : ResourceUtils.getString(R.string.summary_voice_current_interval));

			// One hint serves every sub-option: enable TTS, enable the parent switch, or, when
			// both are on, the parent's own description text.
			final String enableWarning;
			if (isTtsEnabled) {
				if (currentInterval.isChecked()) {
					enableWarning = ResourceUtils.getString(R.string.summary_voice_current_interval_description);
				} else {
					enableWarning = ResourceUtils.getString(R.string.summary_voice_enable_item, ResourceUtils.getString(R.string.title_voice_current_interval));
				}
			} else {
				enableWarning = ResourceUtils.getString(R.string.summary_voice_enable_tts);
			}
			final boolean isEnabled = isTtsEnabled && currentInterval.isChecked();
			if (currentIntervalNumber != null) {
				currentIntervalNumber.setEnabled(isEnabled);
				currentIntervalNumber.setSummary(isEnabled ? null : enableWarning);
			}
			if (currentIntervalTime != null) {
				currentIntervalTime.setEnabled(isEnabled);
				currentIntervalTime.setSummary(isEnabled ? null : enableWarning);
			}
			if (currentIntervalDescription != null) {
				currentIntervalDescription.setEnabled(isEnabled);
				// The description switch carries the hint text even while it is enabled, unlike
				// its siblings, which clear theirs.
				currentIntervalDescription.setSummary(enableWarning);
			}
			if (currentIntervalNoName != null) {
				currentIntervalNoName.setEnabled(isEnabled);
				// No-name and announce-only-if both depend on the description switch. While
				// enabled, they show an enable-description hint until description is checked, and
				// then nothing.
				currentIntervalNoName.setSummary(isEnabled
						? (currentIntervalDescription == null || !currentIntervalDescription.isChecked()
								? ResourceUtils.getString(R.string.summary_voice_enable_item, ResourceUtils.getString(R.string.title_voice_current_interval_description))
								: null)
						: enableWarning);
			}
			if (currentIntervalAnnounceOnlyIf != null) {
				currentIntervalAnnounceOnlyIf.setEnabled(isEnabled);
				currentIntervalAnnounceOnlyIf.setSummary(isEnabled
						? (currentIntervalDescription == null || !currentIntervalDescription.isChecked()
								? ResourceUtils.getString(R.string.summary_voice_enable_item, ResourceUtils.getString(R.string.title_voice_current_interval_description))
								: null)
						: enableWarning);
			}
			if (currentIntervalWorkoutTitle != null) {
				currentIntervalWorkoutTitle.setEnabled(isEnabled);
				currentIntervalWorkoutTitle.setSummary(isEnabled ? null : enableWarning);
			}
			if (currentIntervalSetDescription != null) {
				currentIntervalSetDescription.setEnabled(isEnabled);
				currentIntervalSetDescription.setSummary(isEnabled ? ResourceUtils.getString(R.string.summary_voice_current_interval_set_description) : enableWarning);
			}

			// Prev/next availability depends partly on TTS state, so it is recomputed after each
			// current-interval refresh.
			refreshPrevNext();
		}
	}

	/**
	 * Mirrors updateCurrentIntervalSummaries for the next-interval group, but changes summaries
	 * only, not enabled states. It also builds a second sample for the add-next-work option from
	 * two parts. Part one holds the optional "2. " and the index-2 title; part two holds the
	 * index-1 title and/or the description. With time on, part one gets a sample 20, and part two
	 * and the main sample get a sample 30.
	 */
	private void updateNextIntervalSummaries() {
		if (nextInterval != null) {
			final boolean isTtsEnabled = AppPreferences.isTtsEnabled();

			String summary = null;
			String summaryAddNextWork = null;
			if (isTtsEnabled && nextInterval.isChecked() && nextIntervalNumber != null
					&& nextIntervalTime != null
					&& nextIntervalDescription != null
					&& nextIntervalNoName != null
					&& nextIntervalWorkoutTitle != null
					&& nextIntervalSetDescription != null) {
				final StringBuilder sections = new StringBuilder(80);
				final StringBuilder sectionsAddNextWork1 = new StringBuilder(50);
				final StringBuilder sectionsAddNextWork2 = new StringBuilder(50);
				if (nextIntervalSetDescription.isChecked()) sections.append(ResourceUtils.getString(R.string.summary_voice_set_description)).append("\n");
				if (nextIntervalWorkoutTitle.isChecked()) sections.append(ResourceUtils.getString(R.string.summary_voice_workout_title)).append("\n");

				if (nextIntervalNumber.isChecked()) {
					sections.append("2. ");
					sectionsAddNextWork1.append("2. ");
				}
				// Part one always contains the index-2 title; the no-name and description options
				// change only part two and the main sample.
				sectionsAddNextWork1.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(2)));

				boolean hasSpace = false;
				if (!nextIntervalDescription.isChecked() || !nextIntervalNoName.isChecked()) {
					sections.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(1)));
					sectionsAddNextWork2.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(1)));
					hasSpace = true;
				}
				if (nextIntervalDescription.isChecked()) {
					if (hasSpace) {
						sections.append(" ");
						sectionsAddNextWork2.append(" ");
					}
					sections.append(ResourceUtils.getString(R.string.summary_voice_push_ups));
					sectionsAddNextWork2.append(ResourceUtils.getString(R.string.summary_voice_push_ups));
				}

				if (nextIntervalTime.isChecked()) {
					summary = ResourceUtils.getString(R.string.tts_up_next_time, sections.toString(), TimeFormatter.formatTtsTime(30, false, true, true));
					summaryAddNextWork = ResourceUtils.getString(R.string.tts_add_next_work_summary_time,
							sectionsAddNextWork1.toString(), TimeFormatter.formatTtsTime(20, false, true, true),
							sectionsAddNextWork2.toString(), TimeFormatter.formatTtsTime(30, false, true, true));
				} else {
					summary = ResourceUtils.getString(R.string.tts_up_next_without_time, sections.toString());
					summaryAddNextWork = ResourceUtils.getString(R.string.tts_add_next_work_without_summary_time,
							sectionsAddNextWork1.toString(), sectionsAddNextWork2.toString());
				}
			}
			// With TTS off this group shows the enable-TTS hint, whereas the current group shows
			// its own descriptive text.
			nextInterval.setSummary(isTtsEnabled ? summary : ResourceUtils.getString(R.string.summary_voice_enable_tts));

			final String enableWarning;
			if (isTtsEnabled) {
				if (nextInterval.isChecked()) {
					enableWarning = ResourceUtils.getString(R.string.summary_voice_next_interval_description);
				} else {
					enableWarning = ResourceUtils.getString(R.string.summary_voice_enable_item, ResourceUtils.getString(R.string.title_voice_next_interval));
				}
			} else {
				enableWarning = ResourceUtils.getString(R.string.summary_voice_enable_tts);
			}
			final boolean isEnabled = isTtsEnabled && nextInterval.isChecked();
			if (nextIntervalNumber != null) {
				nextIntervalNumber.setSummary(isEnabled ? null : enableWarning);
			}
			if (nextIntervalTime != null) {
				nextIntervalTime.setSummary(isEnabled ? null : enableWarning);
			}
			if (nextIntervalDescription != null) {
				nextIntervalDescription.setSummary(enableWarning);
			}
			if (nextIntervalNoName != null) {
				nextIntervalNoName.setSummary(isEnabled
						? (nextIntervalDescription == null || !nextIntervalDescription.isChecked()
								? ResourceUtils.getString(R.string.summary_voice_enable_item, ResourceUtils.getString(R.string.title_voice_next_interval_description))
								: null)
						: enableWarning);
			}
			if (nextIntervalAnnounceOnlyIfDescription != null) {
				nextIntervalAnnounceOnlyIfDescription.setSummary(isEnabled
						? (nextIntervalDescription == null || !nextIntervalDescription.isChecked()
								? ResourceUtils.getString(R.string.summary_voice_enable_item, ResourceUtils.getString(R.string.title_voice_next_interval_description))
								: null)
						: enableWarning);
			}
			if (nextIntervalWorkoutTitle != null) {
				nextIntervalWorkoutTitle.setSummary(isEnabled ? null : enableWarning);
			}
			if (nextIntervalSetDescription != null) {
				nextIntervalSetDescription.setSummary(isEnabled ? ResourceUtils.getString(R.string.summary_voice_next_interval_set_description) : enableWarning);
			}
			// The up-next list shows its formatted value only while the group is active; otherwise
			// it carries the shared hint.
			if (upNextTime != null) {
				if (isEnabled) {
					updateUpNextSummary();
				} else {
					upNextTime.setSummary(enableWarning);
				}
			}
			if (addNextWork != null) {
				addNextWork.setSummary(isEnabled ? summaryAddNextWork : enableWarning);
			}
		}
	}

	/**
	 * Replaces the range and length filters on one of the two last-seconds fields. Existing
	 * NumberRangeInputFilter and LengthFilter instances are dropped first, so repeated calls do
	 * not stack limits; other filters are kept in order. The range maximum follows TTS state. The
	 * length cap is 5 characters with TTS and 1 without, so without TTS only a single digit can be
	 * typed. Any other key is reported and gets only the length filter.
	 */
	private void applyNumberFilters(
			final EditTextPreference preference,
			final boolean isTtsEnabled
	) {
		if (preference != null) {
			try {
				InputFilter[] oldFilters = null;
				final ArrayList<InputFilter> filters = new ArrayList<>();
				oldFilters = preference.getEditText().getFilters();
				if (oldFilters != null) {
					for (InputFilter f : oldFilters) {
						if (f != null && !(f instanceof NumberRangeInputFilter) && !(f instanceof InputFilter.LengthFilter))
							filters.add(f);
					}
				}

				if (preference.getKey().equals(ResourceUtils.getString(R.string.key_voice_last_seconds_work_time))) {
					preference.getEditText().setFilters(SettingsFragment.appendInputFilter(
							filters.toArray(new InputFilter[0]),
							new NumberRangeInputFilter(
									ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value),
									ResourceUtils.getInteger(isTtsEnabled ? R.integer.voice_time_last_seconds_work_max_value_tts : R.integer.voice_time_last_seconds_work_max_value))
					));
				} else if (preference.getKey().equals(ResourceUtils.getString(R.string.key_voice_last_seconds_each_time))) {
					preference.getEditText().setFilters(SettingsFragment.appendInputFilter(
							filters.toArray(new InputFilter[0]),
							new NumberRangeInputFilter(
									ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value),
									ResourceUtils.getInteger(isTtsEnabled ? R.integer.voice_time_last_seconds_each_max_value_tts : R.integer.voice_time_last_seconds_each_max_value))
					));
				} else reportUnexpected("2." + preference.getKey());
				// Reads back the filters just set, so the length filter is appended after the new
				// range filter.
				preference.getEditText().setFilters(SettingsFragment.appendInputFilter(
						preference.getEditText().getFilters(),
						new InputFilter.LengthFilter(isTtsEnabled ? 5 : 1)
				));
			} catch (Throwable t) {
				Analytics.logException("871", t);
			}
		}
	}

	/**
	 * Decides what to do from the preference key. Returning true lets the preference store
	 * newValue. Follow-up refreshes are posted with a 32 ms delay because, at call time, the new
	 * value is not yet stored, and the refresh code reads values through AppPreferences. A null
	 * value is refused and nothing is stored. Exceptions are logged and the change is still
	 * accepted.
	 */
	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		if (newValue == null) {
			Logger.warn("newValue == null");
			return false;
		}

		try {
			final String key = preference.getKey();

			// The TTS switch never stores its own value. onTtsToggled starts or stops the engine,
			// and onPausedChanged later writes the preference and sets the checked state.
			if (key.equals(ttsSwitch.getKey())) {
				onTtsToggled();
				return false;

			} else if (key.equals(languagePref.getKey())) {
				// A new description language restarts the engine through initTts once the choice
				// has been stored.
				AppUtils.postDelayed(this::initTts, 32);

			} else if (key.equals(ttsTestText.getKey())) {
				// The test phrase is trimmed, and a blank phrase is not spoken.
				final String text = newValue.toString().trim();
				final boolean empty = AppUtils.isEmpty(text);
				if (!empty) {
					TextToSpeechManager.getInstance().speakCompact(text);

					// The zero-volume check below reads the level after this adjustment.
					SoundPlayer2.adjustVolumeUp();

					// Float.compare against 0f treats only an exact zero as muted. The toast
					// wording follows the configured sound stream; an unrecognised stream is
					// logged and gets the media wording.
					if (!volumeWarningShown && Float.compare(SoundPlayer2.getVolumeLevel(), 0f) == 0) {
						final String soundStreamValue = AppPreferences.getSoundStream();
						if (AppPreferences.soundStreamMediaValue.equals(soundStreamValue)) {
							ToastUtils.show(R.string.volume_media_warning_no_sound);
						} else if (AppPreferences.VALUE_SOUND_STREAM_SYSTEM.equals(soundStreamValue)) {
							ToastUtils.show(R.string.volume_system_warning_no_sound);
						} else if (AppPreferences.VALUE_SOUND_STREAM_ALARM.equals(soundStreamValue)) {
							ToastUtils.show(R.string.volume_alarm_warning_no_sound);
						} else {
							Logger.warn("soundStream value " + soundStreamValue + " is not defined");
							ToastUtils.show(R.string.volume_media_warning_no_sound);
						}

						volumeWarningShown = true;
					}
				}
				// The preference stores the untrimmed input when this method returns. The posted
				// call then overwrites it with the trimmed phrase, or with null when the phrase is
				// empty.
				AppUtils.postDelayed(() -> setTextOrNull(preference, empty, text), 32);

			} else if (key.equals(upNextTime.getKey())) {
				AppUtils.postDelayed(this::refreshUpNextTime, 32);

			} else if (key.equals(lastSecondsWorkTime.getKey()) || key.equals(lastSecondsEachTime.getKey())
					|| key.equals(timeLeftWorkTime.getKey()) || key.equals(timeLeftEachTime.getKey())
					|| key.equals(timeEveryWorkTime.getKey()) || key.equals(timeEveryEachTime.getKey())) {
				// The typed text becomes a valid number now. The posted applyNumericValue then
				// overwrites the raw text the preference stores with that number and updates the
				// summary.
				final int validValue = SettingsFragment.getValidValue(key, newValue.toString(), false);
				AppUtils.postDelayed(() -> applyNumericValue(preference, validValue, key), 32);

			} else if (key.equals(lastSecondsWork.getKey()) || key.equals(timeLeftWork.getKey()) || key.equals(timeEveryWork.getKey())) {
				// Toggling one of the three 'work' switches swaps its time field between its
				// number and the use-each-interval text.
				AppUtils.postDelayed(() -> refreshTimeSummary(key), 32);

			} else if (key.equals(currentInterval.getKey()) || key.equals(currentIntervalNumber.getKey()) || key.equals(currentIntervalTime.getKey())
					|| key.equals(currentIntervalDescription.getKey()) || key.equals(currentIntervalNoName.getKey())
					|| key.equals(currentIntervalWorkoutTitle.getKey()) || key.equals(currentIntervalSetDescription.getKey())) {
				AppUtils.postDelayed(this::refreshCurrentInterval, 32);

			} else if (key.equals(currentSet.getKey()) || key.equals(currentCycle.getKey()) || key.equals(lastCycle.getKey())) {
				// The set, cycle and last-cycle switches only affect whether prev/next is
				// available.
				AppUtils.postDelayed(this::refreshPrevNextSafely, 32);

			} else if (key.equals(nextInterval.getKey()) || key.equals(nextIntervalNumber.getKey()) || key.equals(nextIntervalTime.getKey())
					|| key.equals(nextIntervalDescription.getKey()) || key.equals(nextIntervalNoName.getKey()) || key.equals(nextIntervalWorkoutTitle.getKey())
					|| key.equals(nextIntervalSetDescription.getKey()) || key.equals(addNextWork.getKey())) {
				// addNextWork is included here because its sample summary is built in the
				// next-interval refresh.
				AppUtils.postDelayed(this::refreshNextInterval, 32);
			}
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("149", t, R.string.message_unknown_error);
		}

		return true;
	}

	/**
	 * Restarts the engine with this fragment as listener, unless populateLanguages has already
	 * done so. The outcome arrives later through the TtsListener callbacks.
	 */
	private void initTts() {
		if (!populateLanguages()) {
			TextToSpeechManager.getInstance().setListener(this);
			TextToSpeechManager.getInstance().startDefault();
		}
	}

	/**
	 * Casts to EditTextPreference, which holds for the test-text preference that posts this call.
	 * Any failure is logged.
	 */
	private static void setTextOrNull(
			final Preference preference,
			final boolean empty,
			final String text
	) {
		try {
			((EditTextPreference) preference).setText(empty ? null : text);
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("963", t, R.string.message_unknown_error);
		}
	}

	private void refreshUpNextTime() {
		if (upNextTime != null) updateUpNextSummary();
	}

	/**
	 * Writes the validated number as text and updates the field's summary. For the two
	 * last-seconds fields it also refreshes the matching switch summary with isLast false, so only
	 * that switch changes.
	 */
	private void applyNumericValue(
			final Preference preference,
			final int value,
			final String key
	) {
		try {
			((EditTextPreference) preference).setText(String.valueOf(value));
			SettingsFragment.setSummaryForKey(preference, value);

			if (lastSecondsWork != null && lastSecondsWorkTime != null && key.equals(lastSecondsWorkTime.getKey())) {
				updateLastSecondsSummary(lastSecondsWork, value, false);
			} else if (lastSecondsEach != null && lastSecondsEachTime != null && key.equals(lastSecondsEachTime.getKey())) {
				updateLastSecondsSummary(lastSecondsEach, value, false);
			}
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("148", t, R.string.message_unknown_error);
		}
	}

	/**
	 * Only the three 'work' switches are handled; any other key changes nothing. The stored time
	 * is validated again before it is shown.
	 */
	private void refreshTimeSummary(final String key) {
		try {
			if (lastSecondsWork != null && lastSecondsWorkTime != null
					&& key.equals(lastSecondsWork.getKey())) {
				if (AppPreferences.isVoiceLastSecondsWork()) {
					final int value = SettingsFragment.getValidValue(lastSecondsWorkTime.getKey(), AppPreferences.getVoiceLastSecondsWorkTime(), true);
					SettingsFragment.setSummaryForKey(lastSecondsWorkTime, value);
				} else {
					lastSecondsWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
				}
			} else if (timeLeftWork != null && timeLeftWorkTime != null && key.equals(timeLeftWork.getKey())) {
				if (AppPreferences.isVoiceTimeLeftWork()) {
					SettingsFragment.setSummaryForKey(
							timeLeftWorkTime,
							SettingsFragment.getValidValue(timeLeftWorkTime.getKey(), AppPreferences.getVoiceTimeLeftWorkTime(), true));
				} else {
					timeLeftWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
				}
			} else if (timeEveryWork != null && timeEveryWorkTime != null && key.equals(timeEveryWork.getKey())) {
				if (AppPreferences.isVoiceTimeEveryWork()) {
					SettingsFragment.setSummaryForKey(
							timeEveryWorkTime,
							SettingsFragment.getValidValue(timeEveryWorkTime.getKey(), AppPreferences.getVoiceTimeEveryWorkTime(), true));
				} else {
					timeEveryWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
				}
			}
		} catch (Throwable t) {
			Analytics.logException("1202", t);
		}
	}

	/**
	 * These posted wrappers catch errors, so a failure inside a delayed callback is logged instead
	 * of propagating out of it.
	 */
	private void refreshCurrentInterval() {
		try {
			updateCurrentIntervalSummaries();
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("933", t, R.string.message_unknown_error);
		}
	}

	private void refreshPrevNextSafely() {
		try {
			refreshPrevNext();
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("1215", t, R.string.message_unknown_error);
		}
	}

	private void refreshNextInterval() {
		try {
			updateNextIntervalSummaries();
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("893", t, R.string.message_unknown_error);
		}
	}

	/**
	 * Reads the stored state before any change. Off means the user is turning TTS on: the engine
	 * is started, and the switch and language list are disabled until onPausedChanged reports
	 * back. On means turning it off: onPausedChanged(false) clears the preference, the detected
	 * language is forgotten, the summaries refresh and the engine is released.
	 */
	private void onTtsToggled() {
		if (!AppPreferences.isTtsEnabled()) {
			TextToSpeechManager.getInstance().setListener(this);
			TextToSpeechManager.getInstance().startDefault();
			if (ttsSwitch != null) {
				ttsSwitch.setEnabled(false);
				if (languagePref != null) languagePref.setEnabled(false);
			}
			// A pending TTS suggestion is cleared once the user enables TTS here.
			if (AppPreferences.isTtsSuggestionPending()) AppPreferences.setTtsSuggestionPending(null, false);

		} else {
			onPausedChanged(false);
			// Clearing the language makes onReady below disable the language list and the test
			// field.
			AppPreferences.setTtsLanguage(null, null);
			onStopped();
			onReady();
			TextToSpeechManager.getInstance().release();
		}
	}

	/**
	 * Engine callback carrying the new enabled state, which is written to the TTS preference and
	 * mirrored on the re-enabled switch. The success event is logged only on a false-to-true
	 * change. The language and test fields are enabled only once a language has been detected.
	 * Both last-seconds switches are refreshed with the maximum for the new state; the first uses
	 * isLast true so the dependent summaries follow.
	 */
	@Override
	public void onPausedChanged(boolean isTtsPaused) {
		if (isTtsPaused && !AppPreferences.isTtsEnabled()) {
			Analytics.logItemView("c_tts_enable_success");
		}

		// Written before the refresh below, because updateLastSecondsSummary reads the TTS state
		// back from preferences.
		AppPreferences.setVoiceTts(null, isTtsPaused);

		if (ttsSwitch != null) {
			ttsSwitch.setEnabled(true);
			ttsSwitch.setChecked(isTtsPaused);
		}
		if (languagePref != null && !AppUtils.isEmpty(AppPreferences.getTtsLanguage())) {
			languagePref.setEnabled(true);
			if (ttsTestText != null) ttsTestText.setEnabled(true);
		}

		if (lastSecondsWork != null && lastSecondsWorkTime != null) {
			updateLastSecondsSummary(lastSecondsWork, SettingsFragment.getValueOrDefault(
					lastSecondsWorkTime.getKey(), AppPreferences.getVoiceLastSecondsWorkTime(),
					ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value),
					ResourceUtils.getInteger(isTtsPaused ? R.integer.voice_time_last_seconds_work_max_value_tts : R.integer.voice_time_last_seconds_work_max_value)),
					true);
		}
		if (lastSecondsEach != null && lastSecondsEachTime != null) {
			updateLastSecondsSummary(lastSecondsEach, SettingsFragment.getValueOrDefault(
					lastSecondsEachTime.getKey(), AppPreferences.getVoiceLastSecondsEachTime(),
					ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value),
					ResourceUtils.getInteger(isTtsPaused ? R.integer.voice_time_last_seconds_each_max_value_tts : R.integer.voice_time_last_seconds_each_max_value)),
					false);
		}
	}

	/**
	 * Refreshes the switch summary only. With TTS on and an empty detected language, the text says
	 * the language could not be determined; with TTS off no language is shown.
	 */
	@Override
	public void onStopped() {
		if (ttsSwitch != null) {
			final boolean isTtsEnabled = AppPreferences.isTtsEnabled();
			final String detectedLanguage = AppPreferences.getTtsLanguage();
			final String label = isTtsEnabled && AppUtils.isEmpty(detectedLanguage)
					? ResourceUtils.getString(R.string.voice_unable_to_determine)
					: detectedLanguage;
			ttsSwitch.setSummary(isTtsEnabled
					? ResourceUtils.getString(R.string.summary_voice_tts_on, label)
					: ResourceUtils.getString(R.string.summary_voice_tts_off));
		}
	}

	@Override
	public void onReady() {
		// A known language fills the list; otherwise the language list and the test phrase are
		// disabled together.
		if (!AppUtils.isEmpty(AppPreferences.getTtsLanguage())) {
			populateLanguages();
		} else {
			if (languagePref != null) {
				languagePref.setSummary(R.string.summary_voice_description_language_disabled);
				languagePref.setEnabled(false);
				ttsTestText.setEnabled(false);
			}
		}
	}

	// Returns true when the TTS engine was restarted to apply a changed language.
	private boolean populateLanguages() {
		// The list is rebuilt only when the engine's primary voice is ready. Otherwise this
		// returns false with nothing changed, and initTts then starts the engine.
		boolean invokeInitTts = false;
		try {
			if (languagePref != null) {
				String detectedLanguage = AppPreferences.getTtsLanguage();
				if (!AppUtils.isEmpty(detectedLanguage) && detectedLanguage != null) {
					if (TextToSpeechManager.getInstance().isPrimaryReady()) {
						// Entries are display names in the app's TTS locale, and null locales and
						// empty names are skipped. Two locales with the same name give duplicate
						// labels, and the map keeps the later locale.
						final ArrayList<Locale> locales = TextToSpeechManager.getInstance().listLocales();
						final Map<String, Locale> localesMap = new HashMap<>(locales.size());
						final List<String> localesLabels = new ArrayList<>(locales.size());
						final Locale language = App.getTtsLocale();
						for (Locale locale : locales) {
							if (locale != null) {
								String label = locale.getDisplayName(language);
								if (!AppUtils.isEmpty(label)) {
									localesMap.put(label, locale);
									localesLabels.add(label);
								}
							}
						}
						// Plain String ordering, so the list is sorted alphabetically with case
						// mattering.
						Collections.sort(localesLabels);
						final String[] localesLabelsArray = localesLabels.toArray(new String[0]);
						languagePref.setEntries(localesLabelsArray);
						// Entry values equal the labels, so the stored description language is a
						// display name, not a code; the codes are saved separately below.
						languagePref.setEntryValues(localesLabelsArray);

						// An unset description language is seeded with the detected engine
						// language.
						if (AppUtils.isEmpty(AppPreferences.getDescriptionLanguage())) {
							AppPreferences.setDescriptionLanguage((SharedPreferences.Editor) null, detectedLanguage);
						}
						languagePref.setDefaultValue(detectedLanguage);

						String selectedLanguage = AppPreferences.getDescriptionLanguage();

						// The choice is made in order. The stored label is kept if it is listed.
						// Otherwise the fallback locale is tried when its first two letters match
						// the user's text language; for example, text language "de" and fallback
						// de_AT match on "de". Failing both, the detected language is used.
						boolean listed = false;
						if (!AppUtils.isEmpty(selectedLanguage) && selectedLanguage != null) {
							for (String localeLabel : localesLabelsArray) {
								if (selectedLanguage.equals(localeLabel)) {
									languagePref.setValue(selectedLanguage);
									listed = true;
									break;
								}
							}
						}

						if (!listed) {
							final String userTextLanguage = AppPreferences.getTextLanguage();
							if (!AppUtils.isEmpty(userTextLanguage) && userTextLanguage != null) {
								final Locale suggestedLocale = TextToSpeechManager.getInstance().getFallbackLocale();
								if (suggestedLocale != null && suggestedLocale.getLanguage() != null && userTextLanguage.length() >= 2
										&& suggestedLocale.getLanguage().length() >= 2
										&& userTextLanguage.substring(0, 2).equalsIgnoreCase(suggestedLocale.getLanguage().substring(0, 2))) {
									// The outer loop runs over every listed locale; the break
									// leaves only the inner label loop.
									for (Locale locale : locales) {
										if (suggestedLocale.equals(locale)) {
											String label = suggestedLocale.getDisplayName(language);
											if (!AppUtils.isEmpty(label)) {
												for (String localeLabel : localesLabelsArray) {
													if (label.equals(localeLabel)) {
														AppPreferences.setDescriptionLanguage((SharedPreferences.Editor) null, label);
														selectedLanguage = label;
														languagePref.setValue(selectedLanguage);
														listed = true;
														break;
													}
												}
											}
										}
									}
								}
							}
							// The detected language is saved even when it is not in the list. In
							// that case the list value stays unchanged and listed stays false.
							if (!listed) {
								selectedLanguage = detectedLanguage;
								AppPreferences.setDescriptionLanguage((SharedPreferences.Editor) null, selectedLanguage);
								for (String localeLabel : localesLabelsArray) {
									if (selectedLanguage.equals(localeLabel)) {
										languagePref.setValue(selectedLanguage);
										break;
									}
								}
							}
						}

						// Language and country codes come from the locale behind the chosen label
						// and are applied in one edit. A label missing from the map writes no
						// codes and is reported.
						Locale selectedLocale = localesMap.get(selectedLanguage);
						languagePref.setSummary(ResourceUtils.getString(R.string.summary_voice_description_language, selectedLanguage));
						if (selectedLocale != null) {
							final SharedPreferences.Editor editor = AppPreferences.newEditor();
							AppPreferences.setDescriptionLanguageCode(editor, selectedLocale.getLanguage());
							AppPreferences.setDescriptionCountryCode(editor, selectedLocale.getCountry());
							if (editor != null) editor.apply();
						} else reportUnexpected("1");

						// An unresolved choice restarts the engine once per fragment instance, and
						// the true result tells initTts not to start it again.
						if (!listed && !ttsListenerAdded) {
							TextToSpeechManager.getInstance().setListener(this);
							TextToSpeechManager.getInstance().startDefault();
							invokeInitTts = true;
							ttsListenerAdded = true;
						}
					}
				} else {
					// With no detected language, the description label and both codes are cleared
					// in one edit.
					final SharedPreferences.Editor editor = AppPreferences.newEditor();
					AppPreferences.setDescriptionLanguage(editor, null);
					AppPreferences.setDescriptionLanguageCode(editor, null);
					AppPreferences.setDescriptionCountryCode(editor, null);
					if (editor != null) editor.apply();
					languagePref.setSummary(R.string.summary_voice_description_language_disabled);
				}
			}
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("851", t, R.string.message_unknown_error);
		}
		return invokeInitTts;
	}

	/**
	 * Engine failure callback, also called from bindPreferences when an error is pending. It
	 * clears the pending flag before showing the dialog, so the next bind does not show it again.
	 * The dialog gets the TTS locale's language name, or an empty string.
	 */
	@Override
	public void onFinished() {
		try {
			final Locale language = App.getTtsLocale();
			// getDisplayLanguage(language) names the language in that same language; for a German
			// locale it gives "Deutsch".
			final String displayLanguage = language.getDisplayLanguage(language);

			Analytics.logItemView("c_tts_error_dialog_shown");
			AppPreferences.setNeedToShowTtsErrorDialog(null, false);
			TtsErrorInSettingsDialog.newInstance(AppUtils.isEmpty(displayLanguage) ? "" : displayLanguage)
					.show(getFragmentManager(), null);
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("837", t, R.string.message_unknown_error);
		}
	}

	/**
	 * Reattaches the listener if one was attached before the last pause. Outside a configuration
	 * change, enabled TTS also restarts the engine. After a rotation configChanging is true, so
	 * only the reattach happens; on a first start it is false.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (ttsSessionActive) TextToSpeechManager.getInstance().setListener(this);

		if (!configChanging && AppPreferences.isTtsEnabled()) {
			TextToSpeechManager.getInstance().setListener(this);
			TextToSpeechManager.getInstance().startDefault();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.logScreenView(getActivity(), "s_settings_voice");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Recorded here, before onStop clears the listener, so onStart and the saved state see the
		// values from pause time.
		configChanging = getActivity() != null && getActivity().isChangingConfigurations();
		ttsSessionActive = TextToSpeechManager.getInstance().hasListener();
	}

	@Override
	public void onStop() {
		// Cleared on every stop so the singleton no longer calls into a stopped fragment; onStart
		// sets it again when needed.
		TextToSpeechManager.getInstance().setListener((TextToSpeechManager.TtsListener) null);
		if (AppPreferences.isTtsEnabled()) TextToSpeechManager.getInstance().stopFallbackIfSpeaking();

		super.onStop();
	}

	/**
	 * Always reports the click as handled; keys other than the three bound buttons do nothing.
	 */
	@Override
	public boolean onPreferenceClick(final Preference preference) {
		try {
			final String key = preference.getKey();

			if (key.equals(ttsSettings.getKey())) {
				openTtsSettings();

			} else if (key.equals(installTts.getKey())) {
				installTtsEngine();

			} else if (key.equals(restoreButton.getKey())) {
				resetToDefaults();
			}
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("832", t, R.string.message_unknown_error);
		}

		return true;
	}

	/**
	 * Opens the system TTS settings screen by its action; when no activity handles it, a toast is
	 * shown.
	 */
	private void openTtsSettings() {
		try {
			final Intent intent = new Intent();
			intent.setAction("com.android.settings.TTS_SETTINGS");
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Analytics.logException("836", e);
			ToastUtils.show(R.string.message_no_apps_error, true);
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("855", t, R.string.message_unknown_error);
		}
	}

	/**
	 * Tries the first link resource built with the TTS package name, then the second one if no app
	 * handles the first. If neither works, a toast is shown.
	 */
	private void installTtsEngine() {
		try {
			final Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(ResourceUtils.getString(
					R.string.share_app_link,
					ResourceUtils.getString(R.string.install_tts_package))));
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Logger.error(ex);
			try {
				final Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse(ResourceUtils.getString(
						R.string.share_app_market_link,
						ResourceUtils.getString(R.string.install_tts_package))));
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Analytics.logException("834", e);
				ToastUtils.show(R.string.message_no_apps_error, true);
			} catch (Throwable t) {
				Analytics.logExceptionWithResId("856", t, R.string.message_unknown_error);
			}
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("857", t, R.string.message_unknown_error);
		}
	}

	/**
	 * Restores every voice setting to its resource default. Stored language state and the
	 * pending-error flag are cleared in one edit first, and TTS, if on, is turned off the same way
	 * the switch does it. Switches and texts are then set directly. These setters store values
	 * without calling onPreferenceChange, so the posted refreshLastSecondsSummaries rebuilds all
	 * summaries afterwards.
	 */
	private void resetToDefaults() {
		try {
			final SharedPreferences.Editor editor = AppPreferences.newEditor();

			AppPreferences.setTtsLanguage(editor, null);
			AppPreferences.setDescriptionLanguage(editor, null);
			AppPreferences.setDescriptionLanguageCode(editor, null);
			AppPreferences.setDescriptionCountryCode(editor, null);
			AppPreferences.setNeedToShowTtsErrorDialog(editor, false);

			if (editor != null) editor.apply();

			// TTS is forced off here rather than set to a default, so a reset always leaves speech
			// disabled.
			if (AppPreferences.isTtsEnabled()) {
				onPausedChanged(false);
				onStopped();
				onReady();
				TextToSpeechManager.getInstance().release();
			}

			if (currentInterval != null) {
				currentInterval.setChecked(ResourceUtils.getBoolean(R.bool.voice_current_interval_default_value));
			}
			if (currentIntervalNumber != null) {
				currentIntervalNumber.setChecked(ResourceUtils.getBoolean(R.bool.voice_current_interval_number_default_value));
			}
			if (currentIntervalTime != null) {
				currentIntervalTime.setChecked(ResourceUtils.getBoolean(R.bool.voice_current_interval_time_default_value));
			}
			if (currentIntervalDescription != null) {
				currentIntervalDescription.setChecked(ResourceUtils.getBoolean(R.bool.voice_current_interval_description_default_value));
			}
			if (currentIntervalNoName != null) {
				currentIntervalNoName.setChecked(ResourceUtils.getBoolean(R.bool.voice_current_interval_dont_pronounce_name_default_value));
			}
			if (currentIntervalAnnounceOnlyIf != null) {
				currentIntervalAnnounceOnlyIf.setChecked(ResourceUtils.getBoolean(R.bool.voice_current_interval_announce_only_if_has_description_default_value));
			}
			if (currentIntervalWorkoutTitle != null) {
				currentIntervalWorkoutTitle.setChecked(ResourceUtils.getBoolean(R.bool.voice_current_interval_workout_title_default_value));
			}
			if (currentIntervalSetDescription != null) {
				currentIntervalSetDescription.setChecked(ResourceUtils.getBoolean(R.bool.voice_current_interval_set_description_default_value));
			}

			if (prevNext != null) {
				prevNext.setChecked(ResourceUtils.getBoolean(R.bool.voice_prev_next_default_value));
			}

			// These switches have no field and are looked up here; a missing key would throw,
			// skipping the rest of the reset and the toast.
			final TwoStatePreference finishPref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_finish));
			finishPref.setChecked(ResourceUtils.getBoolean(R.bool.voice_finish_default_value));

			final TwoStatePreference pausePref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_pause));
			pausePref.setChecked(ResourceUtils.getBoolean(R.bool.voice_pause_default_value));

			final TwoStatePreference lastSecondsWorkPref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_last_seconds_work));
			lastSecondsWorkPref.setChecked(ResourceUtils.getBoolean(R.bool.voice_last_seconds_work_default_value));

			final TwoStatePreference lastSecondsEachPref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_last_seconds_each));
			lastSecondsEachPref.setChecked(ResourceUtils.getBoolean(R.bool.voice_last_seconds_each_default_value));

			final TwoStatePreference timeLeftWorkPref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_time_left_work));
			timeLeftWorkPref.setChecked(ResourceUtils.getBoolean(R.bool.voice_time_left_work_default_value));

			final TwoStatePreference timeLeftEachPref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_time_left_each));
			timeLeftEachPref.setChecked(ResourceUtils.getBoolean(R.bool.voice_time_left_each_default_value));

			final TwoStatePreference timeEveryWorkPref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_time_every_work));
			timeEveryWorkPref.setChecked(ResourceUtils.getBoolean(R.bool.voice_time_every_work_default_value));

			final TwoStatePreference timeEveryEachPref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_time_every_each));
			timeEveryEachPref.setChecked(ResourceUtils.getBoolean(R.bool.voice_time_every_each_default_value));

			final TwoStatePreference halfwayWorkPref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_halfway_work));
			halfwayWorkPref.setChecked(ResourceUtils.getBoolean(R.bool.voice_halfway_work_default_value));

			final TwoStatePreference halfwayEachPref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_halfway_each));
			halfwayEachPref.setChecked(ResourceUtils.getBoolean(R.bool.voice_halfway_each_default_value));

			final TwoStatePreference everySecondWorkPref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_every_second_work));
			everySecondWorkPref.setChecked(ResourceUtils.getBoolean(R.bool.voice_every_second_work_default_value));

			final TwoStatePreference everySecondEachPref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_every_second_each));
			everySecondEachPref.setChecked(ResourceUtils.getBoolean(R.bool.voice_every_second_each_default_value));

			final TwoStatePreference countRepsWorkPref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_count_reps_work));
			countRepsWorkPref.setChecked(ResourceUtils.getBoolean(R.bool.voice_count_reps_work_default_value));

			final TwoStatePreference countRepsEachPref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_voice_count_reps_each));
			countRepsEachPref.setChecked(ResourceUtils.getBoolean(R.bool.voice_count_reps_each_default_value));

			if (currentSet != null) currentSet.setChecked(ResourceUtils.getBoolean(R.bool.voice_current_set_default_value));
			if (currentCycle != null) currentCycle.setChecked(ResourceUtils.getBoolean(R.bool.voice_current_cycle_default_value));
			if (lastCycle != null) lastCycle.setChecked(ResourceUtils.getBoolean(R.bool.voice_last_cycle_default_value));

			if (nextInterval != null) {
				nextInterval.setChecked(ResourceUtils.getBoolean(R.bool.voice_next_interval_default_value));
			}
			if (nextIntervalNumber != null) {
				nextIntervalNumber.setChecked(ResourceUtils.getBoolean(R.bool.voice_next_interval_number_default_value));
			}
			if (nextIntervalTime != null) {
				nextIntervalTime.setChecked(ResourceUtils.getBoolean(R.bool.voice_next_interval_time_default_value));
			}
			if (nextIntervalDescription != null) {
				nextIntervalDescription.setChecked(ResourceUtils.getBoolean(R.bool.voice_next_interval_description_default_value));
			}
			if (nextIntervalNoName != null) {
				nextIntervalNoName.setChecked(ResourceUtils.getBoolean(R.bool.voice_next_interval_dont_pronounce_name_default_value));
			}
			if (nextIntervalAnnounceOnlyIfDescription != null) {
				nextIntervalAnnounceOnlyIfDescription.setChecked(ResourceUtils.getBoolean(R.bool.voice_next_interval_announce_only_if_has_description_default_value));
			}
			if (nextIntervalWorkoutTitle != null) {
				nextIntervalWorkoutTitle.setChecked(ResourceUtils.getBoolean(R.bool.voice_next_interval_workout_title_default_value));
			}
			if (nextIntervalSetDescription != null) {
				nextIntervalSetDescription.setChecked(ResourceUtils.getBoolean(R.bool.voice_next_interval_set_description_default_value));
			}
			// Uses the same default string resource that markDefaultEntry labelled in the list.
			if (upNextTime != null) {
				upNextTime.setValue(ResourceUtils.getString(R.string.default_voice_next_interval_up_next_time));
			}
			if (addNextWork != null) {
				addNextWork.setChecked(ResourceUtils.getBoolean(R.bool.voice_next_interval_add_next_work_default_value));
			}

			if (lastSecondsWorkTime != null) {
				lastSecondsWorkTime.setText(String.valueOf(ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_default_value)));
			}
			if (lastSecondsEachTime != null) {
				lastSecondsEachTime.setText(String.valueOf(ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_default_value)));
			}
			if (timeLeftWorkTime != null) {
				timeLeftWorkTime.setText(String.valueOf(ResourceUtils.getInteger(R.integer.voice_time_left_work_time_default_value)));
			}
			if (timeLeftEachTime != null) {
				timeLeftEachTime.setText(String.valueOf(ResourceUtils.getInteger(R.integer.voice_time_left_each_time_default_value)));
			}
			if (timeEveryWorkTime != null) {
				timeEveryWorkTime.setText(String.valueOf(ResourceUtils.getInteger(R.integer.voice_time_every_work_time_default_value)));
			}
			if (timeEveryEachTime != null) {
				timeEveryEachTime.setText(String.valueOf(ResourceUtils.getInteger(R.integer.voice_time_every_each_time_default_value)));
			}

			AppUtils.postDelayed(this::refreshLastSecondsSummaries, 32);

			ToastUtils.show(R.string.message_defaults_restored);
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("876", t, R.string.message_unknown_error);
		}
	}

	/**
	 * Checks lastSecondsEachTime as a sign that the preferences are still bound, because this
	 * delayed call may run after releasePreferences.
	 */
	private void refreshLastSecondsSummaries() {
		try {
			if (lastSecondsEachTime != null) updateSummaries();
		} catch (Throwable t) {
			Analytics.logException("786", t);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow behaves like back; a missing activity is reported, with a toast.
			case android.R.id.home:
				if (getActivity() != null) {
					getActivity().onBackPressed();
				} else {
					reportNullActivity(true, "1");
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Saves the flags into the outgoing bundle. If the view is already gone, saveState keeps the
	 * bundle built earlier in onDestroyView.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			saveState();
			outState.putBundle(getClass().getSimpleName(), savedState);
		} catch (Throwable t) {
			Analytics.logException("840", t);
		}
	}

	/**
	 * State is saved before super so getView is still non-null, and the preferences are released
	 * after it, dropping listener links and field references.
	 */
	@Override
	public void onDestroyView() {
		saveState();
		super.onDestroyView();
		releasePreferences();
	}

	/**
	 * Builds a fresh two-flag bundle only while a view exists; otherwise the previous bundle
	 * stays.
	 */
	private void saveState() {
		if (getView() != null) {
			try {
				savedState = new Bundle(2);
				savedState.putBoolean("1", configChanging);
				savedState.putBoolean("2", ttsSessionActive);
			} catch (Throwable t) {
				Analytics.logException("841", t);
			}
		}
	}

	/**
	 * Detaches this fragment from each preference it registered on and nulls every field. The
	 * update methods null-check fields because posted callbacks may run after this. A throw stops
	 * the remaining detaching and is logged.
	 */
	private void releasePreferences() {
		try {
			ttsSwitch.setOnPreferenceChangeListener(null);
			ttsSwitch = null;
			languagePref.setOnPreferenceChangeListener(null);
			languagePref = null;
			ttsTestText.setOnPreferenceChangeListener(null);
			ttsTestText = null;
			ttsSettings.setOnPreferenceClickListener(null);
			ttsSettings = null;
			installTts.setOnPreferenceClickListener(null);
			installTts = null;
			lastSecondsWork.setOnPreferenceChangeListener(null);
			lastSecondsWork = null;
			lastSecondsWorkTime.setOnPreferenceChangeListener(null);
			lastSecondsWorkTime = null;
			lastSecondsEach = null;
			lastSecondsEachTime.setOnPreferenceChangeListener(null);
			lastSecondsEachTime = null;
			currentInterval.setOnPreferenceChangeListener(null);
			currentInterval = null;
			currentIntervalNumber.setOnPreferenceChangeListener(null);
			currentIntervalNumber = null;
			currentIntervalTime.setOnPreferenceChangeListener(null);
			currentIntervalTime = null;
			currentIntervalDescription.setOnPreferenceChangeListener(null);
			currentIntervalDescription = null;
			currentIntervalNoName.setOnPreferenceChangeListener(null);
			currentIntervalNoName = null;
			currentIntervalAnnounceOnlyIf = null;
			currentIntervalWorkoutTitle.setOnPreferenceChangeListener(null);
			currentIntervalWorkoutTitle = null;
			currentIntervalSetDescription.setOnPreferenceChangeListener(null);
			currentIntervalSetDescription = null;
			currentSet.setOnPreferenceChangeListener(null);
			currentSet = null;
			currentCycle.setOnPreferenceChangeListener(null);
			currentCycle = null;
			lastCycle.setOnPreferenceChangeListener(null);
			lastCycle = null;
			prevNext = null;
			timeLeftWork.setOnPreferenceChangeListener(null);
			timeLeftWork = null;
			timeLeftWorkTime.setOnPreferenceChangeListener(null);
			timeLeftWorkTime = null;
			timeLeftEach = null;
			timeLeftEachTime.setOnPreferenceChangeListener(null);
			timeLeftEachTime = null;
			nextInterval.setOnPreferenceChangeListener(null);
			nextInterval = null;
			nextIntervalNumber.setOnPreferenceChangeListener(null);
			nextIntervalNumber = null;
			nextIntervalTime.setOnPreferenceChangeListener(null);
			nextIntervalTime = null;
			nextIntervalDescription.setOnPreferenceChangeListener(null);
			nextIntervalDescription = null;
			nextIntervalNoName.setOnPreferenceChangeListener(null);
			nextIntervalNoName = null;
			nextIntervalAnnounceOnlyIfDescription = null;
			nextIntervalWorkoutTitle.setOnPreferenceChangeListener(null);
			nextIntervalWorkoutTitle = null;
			nextIntervalSetDescription.setOnPreferenceChangeListener(null);
			nextIntervalSetDescription = null;
			upNextTime.setOnPreferenceChangeListener(null);
			upNextTime = null;
			addNextWork.setOnPreferenceChangeListener(null);
			addNextWork = null;
			timeEveryWork.setOnPreferenceChangeListener(null);
			timeEveryWork = null;
			timeEveryWorkTime.setOnPreferenceChangeListener(null);
			timeEveryWorkTime = null;
			timeEveryEach = null;
			timeEveryEachTime.setOnPreferenceChangeListener(null);
			timeEveryEachTime = null;
			everySecondWork = null;
			everySecondEach = null;
			countRepsWork = null;
			countRepsEach = null;
			restoreButton.setOnPreferenceClickListener(null);
			restoreButton = null;
		} catch (Throwable t) {
			Analytics.logException("150", t);
		}
	}

	/**
	 * Logs and reports a missing activity under the given method label, and shows a generic error
	 * toast when asked to.
	 */
	private void reportNullActivity(final boolean doToast, final String methodName) {
		final String logString = "activity == null in method " + methodName;
		Logger.warn(logString);
		Analytics.logException("436", new Exception(logString));
		if (doToast) ToastUtils.show(R.string.message_unknown_error);
	}

	/**
	 * Logs and reports a branch the code does not expect, labelled by the given string.
	 */
	private void reportUnexpected(final String methodName) {
		final String logString = "should never happen in method " + methodName;
		Logger.warn(logString);
		Analytics.logException("839", new Exception(logString));
	}
}
