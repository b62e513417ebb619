/*
 * Lets the user edit the stored default values for the timer: prepare, work, rest, rest-between
 * and cool-down durations, work and rest repetition settings and descriptions, and the cycle and
 * tabata counts. onCreate loads the preference XML, and onCreateView then binds every preference,
 * fills its summary and sets which time and repetition fields are enabled. Each edit arrives in
 * onPreferenceChange, which updates summaries at once and hands write-backs and enabled-state
 * refreshes to AppUtils.postDelayed so they run after the framework has applied the new value. The
 * preference fields are shared by all of these methods, and onDestroyView clears them to null, so
 * deferred work must tolerate that.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.NumberRangeInputFilter;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Preference screen for default values that acts as the single change listener for all fifteen
 * bound preferences and keeps their summaries and enabled states in step with the stored values.
 */
public class DefaultValuesFragment extends PreferenceFragment implements OnPreferenceChangeListener {

	/**
	 * Delay for every posted follow-up in onPreferenceChange, so it runs after that callback has
	 * returned true and the preference has taken the new value.
	 */
	private static final long NUMBER_DELAY_FOR_POST_MSG_MS = 32L;

	/**
	 * Every preference field is assigned in bindPreferences and set back to null in
	 * releaseListeners, so any code that runs after onDestroyView may see null here.
	 */
	private EditTextPreference prepareTimePref;

	private EditTextPreference workTimePref;
	private TwoStatePreference workRepsModePref;
	private EditTextPreference workRepsCountPref;
	private EditTextPreference workRepsBpmPref;
	private EditTextPreference workDescriptionPref;

	private EditTextPreference restTimePref;
	private TwoStatePreference restRepsModePref;
	private EditTextPreference restRepsCountPref;
	private EditTextPreference restRepsBpmPref;
	private EditTextPreference restDescriptionPref;

	private EditTextPreference cyclesPref;
	private EditTextPreference tabatasCountPref;
	private EditTextPreference restBetweenTabatasPref;
	private EditTextPreference coolDownPref;

	// ***** LIFECYCLE ***** //

	@NonNull
	public static DefaultValuesFragment newInstance() {
		return new DefaultValuesFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before bindPreferences, because findPreference can only find keys that this XML
		// has already added to the screen.
		addPreferencesFromResource(R.xml.preferences_default_values);
		// Without this the fragment is not offered menu items, and the home button handled in
		// onOptionsItemSelected would never reach it.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		setupActionBar();

		// Binding must come first because updateSummaries dereferences every field; if a key is
		// missing, its cast result is null, the next call throws, and the error is logged while
		// the view is still returned with only part of the setup done.
		try {
			bindPreferences();

			updateSummaries();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("76", e, R.string.message_unknown_error);
		}

		return view;
	}

	private void setupActionBar() {
		// The cast requires the host activity to be an AppCompatActivity; this call is outside the
		// try block in onCreateView.
		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (ab != null) {
			ab.setTitle(R.string.title_default_values);
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	// ***** BIND ***** //

	@SuppressWarnings("deprecation")
	private void bindPreferences() {
		// Each numeric preference follows the same three steps: look it up by its key string, add
		// a range filter to its EditText, and register this fragment as its change listener.
		prepareTimePref = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_prepare));

		// appendInputFilter keeps the EditText's existing filters and adds a
		// NumberRangeInputFilter built from the same min and max resource integers that
		// updateSummaries and applyEnabledStates use for this preference.
		prepareTimePref.getEditText().setFilters(
				SettingsFragment.appendInputFilter(prepareTimePref.getEditText().getFilters(),
						new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.prepare_min_value),
								ResourceUtils.getInteger(R.integer.prepare_max_value))));

		prepareTimePref.setOnPreferenceChangeListener(this);

		workTimePref = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_work));

		workTimePref.getEditText().setFilters(
				SettingsFragment.appendInputFilter(workTimePref.getEditText().getFilters(),
						new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.work_min_value),
								ResourceUtils.getInteger(R.integer.work_max_value))));

		workTimePref.setOnPreferenceChangeListener(this);

		// The reps-mode switches take no input filter; their change only triggers an enabled-state
		// refresh in onPreferenceChange.
		workRepsModePref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_work_reps_mode));

		workRepsModePref.setOnPreferenceChangeListener(this);

		workRepsCountPref = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_work_reps_count));

		workRepsCountPref.getEditText().setFilters(
				SettingsFragment.appendInputFilter(workRepsCountPref.getEditText().getFilters(),
						new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.work_reps_count_min_value),
								ResourceUtils.getInteger(R.integer.work_reps_count_max_value))));

		workRepsCountPref.setOnPreferenceChangeListener(this);

		workRepsBpmPref = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_work_reps_bpm));

		workRepsBpmPref.getEditText().setFilters(
				SettingsFragment.appendInputFilter(workRepsBpmPref.getEditText().getFilters(),
						new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value),
								ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value))));

		workRepsBpmPref.setOnPreferenceChangeListener(this);

		// Descriptions are free text, so no range filter is added here; onPreferenceChange trims
		// them instead.
		workDescriptionPref = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_work_description));

		workDescriptionPref.setOnPreferenceChangeListener(this);

		restTimePref = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_rest));

		restTimePref.getEditText().setFilters(
				SettingsFragment.appendInputFilter(restTimePref.getEditText().getFilters(),
						new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.rest_min_value),
								ResourceUtils.getInteger(R.integer.rest_max_value))));

		restTimePref.setOnPreferenceChangeListener(this);

		restRepsModePref = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_rest_reps_mode));

		restRepsModePref.setOnPreferenceChangeListener(this);

		restRepsCountPref = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_rest_reps_count));

		restRepsCountPref.getEditText().setFilters(
				SettingsFragment.appendInputFilter(restRepsCountPref.getEditText().getFilters(),
						new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.rest_reps_count_min_value),
								ResourceUtils.getInteger(R.integer.rest_reps_count_max_value))));

		restRepsCountPref.setOnPreferenceChangeListener(this);

		restRepsBpmPref = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_rest_reps_bpm));

		restRepsBpmPref.getEditText().setFilters(
				SettingsFragment.appendInputFilter(restRepsBpmPref.getEditText().getFilters(),
						new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value),
								ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value))));

		restRepsBpmPref.setOnPreferenceChangeListener(this);

		restDescriptionPref = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_rest_description));

		restDescriptionPref.setOnPreferenceChangeListener(this);

		cyclesPref = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_cycles));

		cyclesPref.getEditText().setFilters(
				SettingsFragment.appendInputFilter(cyclesPref.getEditText().getFilters(),
						new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.cycles_min_value),
								ResourceUtils.getInteger(R.integer.cycles_max_value))));

		cyclesPref.setOnPreferenceChangeListener(this);

		tabatasCountPref = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_tabatas_count));

		tabatasCountPref.getEditText().setFilters(
				SettingsFragment.appendInputFilter(tabatasCountPref.getEditText().getFilters(),
						new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.tabatas_count_min_value),
								ResourceUtils.getInteger(R.integer.tabatas_count_max_value))));

		tabatasCountPref.setOnPreferenceChangeListener(this);

		restBetweenTabatasPref = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_rest_between_tabatas));

		restBetweenTabatasPref.getEditText().setFilters(
				SettingsFragment.appendInputFilter(restBetweenTabatasPref.getEditText().getFilters(),
						new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value),
								ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value))));

		restBetweenTabatasPref.setOnPreferenceChangeListener(this);

		coolDownPref = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_cool_down));

		coolDownPref.getEditText().setFilters(
				SettingsFragment.appendInputFilter(coolDownPref.getEditText().getFilters(),
						new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.cool_down_min_value),
								ResourceUtils.getInteger(R.integer.cool_down_max_value))));

		coolDownPref.setOnPreferenceChangeListener(this);
	}

	private void updateSummaries() {
		// Every numeric summary passes the key, the stored AppPreferences value and the resource
		// min and max through SettingsFragment.getValueOrDefault, then formats the result as a
		// duration, a repetition count, a BPM value or a plural string.
		SettingsFragment.setDurationSummary(prepareTimePref,
				SettingsFragment.getValueOrDefault(prepareTimePref.getKey(), AppPreferences.getPrepare(),
						ResourceUtils.getInteger(R.integer.prepare_min_value), ResourceUtils.getInteger(R.integer.prepare_max_value)));

		SettingsFragment.setDurationSummary(workTimePref,
				SettingsFragment.getValueOrDefault(workTimePref.getKey(), AppPreferences.getWork2(),
						ResourceUtils.getInteger(R.integer.work_min_value), ResourceUtils.getInteger(R.integer.work_max_value)));
		workRepsCountPref.setSummary(TimeFormatter.formatRepetitionsCount(
				SettingsFragment.getValueOrDefault(workRepsCountPref.getKey(), AppPreferences.getWorkRepsCount2(),
						ResourceUtils.getInteger(R.integer.work_reps_count_min_value), ResourceUtils.getInteger(R.integer.work_reps_count_max_value))));
		workRepsBpmPref.setSummary(TimeFormatter.formatMetronomeBpm(
				SettingsFragment.getValueOrDefault(workRepsBpmPref.getKey(), AppPreferences.getWorkRepsBpm2(),
						ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value))));
		// Description summaries show the stored text exactly as returned, without going through
		// getValueOrDefault.
		workDescriptionPref.setSummary(AppPreferences.getWorkDescription2());

		SettingsFragment.setDurationSummary(restTimePref,
				SettingsFragment.getValueOrDefault(restTimePref.getKey(), AppPreferences.getRest2(),
						ResourceUtils.getInteger(R.integer.rest_min_value), ResourceUtils.getInteger(R.integer.rest_max_value)));
		restRepsCountPref.setSummary(TimeFormatter.formatRepetitionsCount(
				SettingsFragment.getValueOrDefault(restRepsCountPref.getKey(), AppPreferences.getRestRepsCount2(),
						ResourceUtils.getInteger(R.integer.rest_reps_count_min_value), ResourceUtils.getInteger(R.integer.rest_reps_count_max_value))));
		restRepsBpmPref.setSummary(TimeFormatter.formatMetronomeBpm(
				SettingsFragment.getValueOrDefault(restRepsBpmPref.getKey(), AppPreferences.getRestRepsBpm2(),
						ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value))));
		restDescriptionPref.setSummary(AppPreferences.getRestDescription2());

		// Cycles and tabata counts use plural string resources, so the summary wording follows the
		// count.
		SettingsFragment.setFormattedSummary(cyclesPref, R.plurals.summary_cycles,
				SettingsFragment.getValueOrDefault(cyclesPref.getKey(), AppPreferences.getCycles2(),
						ResourceUtils.getInteger(R.integer.cycles_min_value), ResourceUtils.getInteger(R.integer.cycles_max_value)));
		SettingsFragment.setFormattedSummary(tabatasCountPref, R.plurals.summary_tabatas,
				SettingsFragment.getValueOrDefault(tabatasCountPref.getKey(), AppPreferences.getTabatasCount2(),
						ResourceUtils.getInteger(R.integer.tabatas_count_min_value), ResourceUtils.getInteger(R.integer.tabatas_count_max_value)));
		SettingsFragment.setDurationSummary(restBetweenTabatasPref,
				SettingsFragment.getValueOrDefault(restBetweenTabatasPref.getKey(), AppPreferences.getRestBetweenTabatas2(),
						ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value), ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value)));
		SettingsFragment.setDurationSummary(coolDownPref,
				SettingsFragment.getValueOrDefault(coolDownPref.getKey(), AppPreferences.getCoolDown2(),
						ResourceUtils.getInteger(R.integer.cool_down_min_value), ResourceUtils.getInteger(R.integer.cool_down_max_value)));

		// Runs last, once the summaries are in place, so the first display already has the time
		// and repetition fields enabled to match the reps-mode switches.
		applyEnabledStates();
	}

	/**
	 * Applies enabled states for Work and Rest sections based on reps mode and values.
	 */
	private void applyEnabledStates() {
		// Posted refreshes can run after releaseListeners has nulled these fields; this guard
		// makes such a late call do nothing, and it checks only the eight fields read below.
		if (workTimePref == null
				|| workRepsModePref == null
				|| workRepsCountPref == null
				|| workRepsBpmPref == null
				|| restTimePref == null
				|| restRepsModePref == null
				|| restRepsCountPref == null
				|| restRepsBpmPref == null) {
			return;
		}

		// Work
		workTimePref.setEnabled(!workRepsModePref.isChecked());
		// The time field is editable only when reps mode is off, and the BPM field only when reps
		// mode is on and the stored count is above zero; for example, with reps mode on and a
		// count of 0 both fields are disabled.
		int workRepsCount = SettingsFragment.getValueOrDefault(workRepsCountPref.getKey(), AppPreferences.getWorkRepsCount2(),
				ResourceUtils.getInteger(R.integer.work_reps_count_min_value), ResourceUtils.getInteger(R.integer.work_reps_count_max_value));
		// The count is read from stored preferences, not from a pending edit, which is why callers
		// defer this until the new value has been persisted.
		workRepsBpmPref.setEnabled(workRepsModePref.isChecked() && workRepsCount > 0);

		// Rest
		restTimePref.setEnabled(!restRepsModePref.isChecked());
		// Same rule as for work: rest time only outside reps mode, rest BPM only in reps mode with
		// a positive count.
		int restRepsCount = SettingsFragment.getValueOrDefault(restRepsCountPref.getKey(), AppPreferences.getRestRepsCount2(),
				ResourceUtils.getInteger(R.integer.rest_reps_count_min_value), ResourceUtils.getInteger(R.integer.rest_reps_count_max_value));
		restRepsBpmPref.setEnabled(restRepsModePref.isChecked() && restRepsCount > 0);
	}

	// ***** LIFECYCLE (CONTINUED) ***** //

	@Override
	public void onResume() {
		super.onResume();

		// Logs this screen under its own screen name every time it comes back into view.
		Analytics.logScreenView(getActivity(), "s_settings_default_values");
	}

    // ***** LISTENERS ***** //

	/**
	 * Called when a Preference has been changed by the user. This is called before the state of the
	 * Preference is about to be updated and before the state is persisted.
	 *
	 * @param preference The changed Preference.
	 * @param newValue The new value of the Preference.
	 * @return True to update the state of the Preference with the new value.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false rejects the change, so a null value is never stored.
		if (newValue == null) {
			Logger.d("newValue == null");
			return false;
		}

		final Preference pref = preference;
		try {
			String key = pref.getKey();

			// The switch state that applyEnabledStates reads changes only after this method
			// returns true, so the refresh is posted instead of being run now.
			if (key.equals(workRepsModePref.getKey()) || key.equals(restRepsModePref.getKey())) {
				AppUtils.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshEnabledStates();
					}
				}, NUMBER_DELAY_FOR_POST_MSG_MS);
				return true;
			}

			final String value = newValue.toString();

			// The trimmed text is written back after the framework has stored the raw input; for
			// example, "  Squats " ends up stored and shown as "Squats".
			if (key.equals(workDescriptionPref.getKey()) || key.equals(restDescriptionPref.getKey())) {
				AppUtils.postDelayed(new Runnable() {
					@Override
					public void run() {
						setTextAndSummary(value.trim(), pref);
					}
				}, NUMBER_DELAY_FOR_POST_MSG_MS);
				return true;
			}

			// Write the validated value back to the EditText.
			final int validValue = SettingsFragment.getValidValue(key, value, false);
			// The framework first stores the typed text, and the posted setIntText then replaces
			// it with the number from getValidValue, so the stored text always matches the summary
			// set below.
			if (pref instanceof EditTextPreference) {
				AppUtils.postDelayed(new Runnable() {
					@Override
					public void run() {
						setIntText(pref, validValue);
					}
				}, NUMBER_DELAY_FOR_POST_MSG_MS);
			}

			// Update the summary of the changed preference.
			if (key.equals(workRepsCountPref.getKey())) {
				// The summary uses validValue at once, but the enabled-state refresh is posted
				// because applyEnabledStates reads the count from storage, which holds the new
				// count only after this callback returns.
				workRepsCountPref.setSummary(TimeFormatter.formatRepetitionsCount(validValue));

				AppUtils.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshWorkRepsEnabled();
					}
				}, NUMBER_DELAY_FOR_POST_MSG_MS);
			} else if (key.equals(restRepsCountPref.getKey())) {
				restRepsCountPref.setSummary(TimeFormatter.formatRepetitionsCount(validValue));

				AppUtils.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshRestRepsEnabled();
					}
				}, NUMBER_DELAY_FOR_POST_MSG_MS);
			} else if (key.equals(workRepsBpmPref.getKey())) {
				// BPM changes only update the summary; they do not affect which fields are
				// enabled.
				workRepsBpmPref.setSummary(TimeFormatter.formatMetronomeBpm(validValue));
			} else if (key.equals(restRepsBpmPref.getKey())) {
				restRepsBpmPref.setSummary(TimeFormatter.formatMetronomeBpm(validValue));
			} else if (key.equals(cyclesPref.getKey()) || key.equals(tabatasCountPref.getKey())) {
				// Cycles and tabata counts get their plural summaries through setSummaryForKey,
				// which chooses the format from the preference.
				SettingsFragment.setSummaryForKey(pref, validValue);
			} else {
				// Only the duration preferences reach this branch: prepare, work, rest, rest
				// between tabatas and cool down.
				SettingsFragment.setDurationSummary(pref, validValue);
			}
		} catch (Throwable e) {
			// A failure is only logged; the method still returns true, so the framework keeps the
			// value the user entered.
			Analytics.logExceptionWithResId("78", e, R.string.message_unknown_error);
		}

		return true;
	}

	/**
	 * Wrapper used for reps-mode toggles so that an error in a deferred refresh is logged with its
	 * own tag and does not escape from the posted runnable.
	 */
	private void refreshEnabledStates() {
		try {
			applyEnabledStates();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1266", e, R.string.message_unknown_error);
		}
	}

	/**
	 * Sets a new text and summary for the preference.
	 *
	 * @param value A new text to set.
	 * @param pref The preference to set new text/summary.
	 */
	private static void setTextAndSummary(String value, Preference pref) {
		try {
			// When AppUtils.isEmpty reports the trimmed text as empty, both the stored text and
			// the summary are cleared to null rather than set to an empty string.
			final boolean isValueBlank = AppUtils.isEmpty(value);

			((EditTextPreference) pref).setText(isValueBlank ? null : value);
			pref.setSummary(isValueBlank ? null : value);
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("77", e, R.string.message_unknown_error);
		}
	}

	/**
	 * Only called for EditTextPreference instances, as checked in onPreferenceChange, so the cast
	 * below matches; the stored text becomes the decimal form of the validated number.
	 */
	private static void setIntText(Preference pref, int value) {
		try {
			((EditTextPreference) pref).setText(String.valueOf(value));
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1594", e, R.string.message_unknown_error);
		}
	}

	/**
	 * Re-applies enabled states after the work reps count has changed.
	 */
	private void refreshWorkRepsEnabled() {
		// Runs the same enabled-state pass as refreshEnabledStates; only the logging tag differs,
		// which identifies the source of a failure.
		try {
			applyEnabledStates();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1669", e, R.string.message_unknown_error);
		}
	}

	/**
	 * Re-applies enabled states after the rest reps count has changed.
	 */
	private void refreshRestRepsEnabled() {
		// Rest counterpart of refreshWorkRepsEnabled, posted after the rest reps count has been
		// changed.
		try {
			applyEnabledStates();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1640", e, R.string.message_unknown_error);
		}
	}

	/**
	 * This hook is called whenever an item in your options menu is selected.
	 *
	 * @param item The menu item that was selected.
	 * @return Return false to allow normal menu processing to proceed, true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow enabled in setupActionBar is handled as a back press, so it leaves this
		// screen the same way the system Back button does.
		if (item.getItemId() == android.R.id.home) {
			if (getActivity() != null) {
				getActivity().onBackPressed();
			} else {
				// Without an activity the press is reported and a toast is shown, but the event is
				// still consumed.
				reportNullActivity(true, "1");
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// ***** LIFECYCLE (CONTINUED) ***** //

	/**
	 * Called when the view previously created by {@link #onCreateView} has been detached from the
	 * fragment.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Detaches this fragment from every preference once the view is gone, so no change
		// callbacks arrive for a fragment that no longer has a view.
		releaseListeners();
	}

	/**
	 * Releases all the listeners and related objects.
	 */
	private void releaseListeners() {
		try {
			// Each listener is removed and its field nulled in turn; if one field is already null,
			// for example after a partial bind, the exception stops the rest and is logged.
			// Runnables that were posted earlier hold their own preference reference, so they can
			// still run after this.
			prepareTimePref.setOnPreferenceChangeListener(null);
			prepareTimePref = null;

			workTimePref.setOnPreferenceChangeListener(null);
			workTimePref = null;

			workRepsModePref.setOnPreferenceChangeListener(null);
			workRepsModePref = null;

			workRepsCountPref.setOnPreferenceChangeListener(null);
			workRepsCountPref = null;

			workRepsBpmPref.setOnPreferenceChangeListener(null);
			workRepsBpmPref = null;

			workDescriptionPref.setOnPreferenceChangeListener(null);
			workDescriptionPref = null;

			restTimePref.setOnPreferenceChangeListener(null);
			restTimePref = null;

			restRepsModePref.setOnPreferenceChangeListener(null);
			restRepsModePref = null;

			restRepsCountPref.setOnPreferenceChangeListener(null);
			restRepsCountPref = null;

			restRepsBpmPref.setOnPreferenceChangeListener(null);
			restRepsBpmPref = null;

			restDescriptionPref.setOnPreferenceChangeListener(null);
			restDescriptionPref = null;

			cyclesPref.setOnPreferenceChangeListener(null);
			cyclesPref = null;

			tabatasCountPref.setOnPreferenceChangeListener(null);
			tabatasCountPref = null;

			restBetweenTabatasPref.setOnPreferenceChangeListener(null);
			restBetweenTabatasPref = null;

			coolDownPref.setOnPreferenceChangeListener(null);
			coolDownPref = null;
		} catch (Throwable e) {
			Analytics.logException("79", e);
		}
	}

	// ***** OTHER METHODS ***** //

	private void reportNullActivity(boolean showToast, @NonNull String methodPosition) {
		// The message includes the caller's position code, so the logged exception shows which
		// method found no activity.
		String text = "activity == null in method " + methodPosition;
		Logger.d(text);
		Analytics.logException("430", new Exception(text));

		if (showToast) {
			ToastUtils.show(R.string.message_unknown_error);
		}
	}

}
