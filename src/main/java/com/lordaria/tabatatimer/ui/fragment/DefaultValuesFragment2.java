/*
 * Runs the settings screen for default workout values. It loads the screen from a preferences
 * resource, binds fifteen preferences, adds range filters to the numeric text fields and fills
 * every summary from the stored values. Each edit passes through onPreferenceChange. That method
 * updates the affected summary at once and hands follow-up work to AppUtils.postDelayed with a 32
 * ms delay. The follow-up rewrites text or refreshes enabled states after Android has stored the
 * accepted value. The fields are bound in onCreateView and cleared in onDestroyView, which is why
 * updateEnabledStates checks for nulls before touching them.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.preference.TimePreference;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.NumberRangeInputFilter;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Registers itself as the change listener for every bound preference, so one onPreferenceChange
 * handles all fifteen keys and tells them apart by key.
 */
public class DefaultValuesFragment2 extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

	/**
	 * Duration preferences for the prepare, work, rest, rest-between-tabatas and cool-down phases;
	 * their summaries are written with SettingsFragment.setDurationSummary.
	 */
	private TimePreference prepareTime;
	private TimePreference workTime;
	/**
	 * Toggles that switch work or rest between duration mode and repetitions mode; they decide
	 * which related preferences are enabled.
	 */
	private TwoStatePreference workRepsMode;
	private EditTextPreference workRepsCount;
	private EditTextPreference workRepsBpm;
	private EditTextPreference workDescription;
	private TimePreference restTime;
	private TwoStatePreference restRepsMode;
	private EditTextPreference restRepsCount;
	private EditTextPreference restRepsBpm;
	private EditTextPreference restDescription;
	private EditTextPreference cycles;
	private EditTextPreference tabatasCount;
	private TimePreference restBetweenTabatas;
	private TimePreference coolDown;

	/**
	 * Takes no arguments; all state comes from the preferences resource and AppPreferences.
	 */
	public static DefaultValuesFragment2 newInstance() {
		return new DefaultValuesFragment2();
	}

	// ==== LIFECYCLE ==================================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run in onCreate so the preferences exist before onCreateView calls findPreference
		// on them.
		addPreferencesFromResource(R.xml.preferences_default_values_minutes);

		// Without this the fragment would never receive the home item in onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list view comes from the superclass; binding runs afterwards, so the preferences are
		// attached by the time summaries are written.
		final View result = super.onCreateView(inflater, container, savedInstanceState);

		setupActionBar();

		// If a key is missing or a preference has an unexpected type, the error is logged and the
		// screen still shows, with the fields bound before the failure staying set.
		try {
			bindPreferences();
			updateSummaries();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("80", e, R.string.message_unknown_error);
		}

		return result;
	}

	private void setupActionBar() {
		// Assumes the host activity is an AppCompatActivity; the action bar itself may be absent,
		// hence the null check.
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.title_default_values);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void bindPreferences() {
		// Each key comes from a string resource and must match the key in the XML, or
		// findPreference returns null and the next call throws.
		prepareTime = (TimePreference) findPreference(ResourceUtils.getString(R.string.key_prepare));
		prepareTime.setOnPreferenceChangeListener(this);
		workTime = (TimePreference) findPreference(ResourceUtils.getString(R.string.key_work));
		workTime.setOnPreferenceChangeListener(this);
		workRepsMode = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_work_reps_mode));
		workRepsMode.setOnPreferenceChangeListener(this);
		workRepsCount = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_work_reps_count));
		// The range filter gets its min and max from integer resources and is combined with the
		// field's current filters, so typing a number out of range is blocked at input time.
		workRepsCount.getEditText().setFilters(SettingsFragment.appendInputFilter(workRepsCount.getEditText().getFilters(),
				new NumberRangeInputFilter(ResourceUtils.getIntResource(R.integer.work_reps_count_min_value),
						ResourceUtils.getIntResource(R.integer.work_reps_count_max_value))));
		workRepsCount.setOnPreferenceChangeListener(this);
		workRepsBpm = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_work_reps_bpm));
		workRepsBpm.getEditText().setFilters(SettingsFragment.appendInputFilter(workRepsBpm.getEditText().getFilters(),
				new NumberRangeInputFilter(ResourceUtils.getIntResource(R.integer.work_reps_bpm_min_value),
						ResourceUtils.getIntResource(R.integer.work_reps_bpm_max_value))));
		workRepsBpm.setOnPreferenceChangeListener(this);
		workDescription = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_work_description));
		workDescription.setOnPreferenceChangeListener(this);
		restTime = (TimePreference) findPreference(ResourceUtils.getString(R.string.key_rest));
		restTime.setOnPreferenceChangeListener(this);
		restRepsMode = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_rest_reps_mode));
		restRepsMode.setOnPreferenceChangeListener(this);
		restRepsCount = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_rest_reps_count));
		restRepsCount.getEditText().setFilters(SettingsFragment.appendInputFilter(restRepsCount.getEditText().getFilters(),
				new NumberRangeInputFilter(ResourceUtils.getIntResource(R.integer.rest_reps_count_min_value),
						ResourceUtils.getIntResource(R.integer.rest_reps_count_max_value))));
		restRepsCount.setOnPreferenceChangeListener(this);
		restRepsBpm = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_rest_reps_bpm));
		restRepsBpm.getEditText().setFilters(SettingsFragment.appendInputFilter(restRepsBpm.getEditText().getFilters(),
				new NumberRangeInputFilter(ResourceUtils.getIntResource(R.integer.rest_reps_bpm_min_value),
						ResourceUtils.getIntResource(R.integer.rest_reps_bpm_max_value))));
		restRepsBpm.setOnPreferenceChangeListener(this);
		restDescription = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_rest_description));
		restDescription.setOnPreferenceChangeListener(this);
		cycles = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_cycles));
		cycles.getEditText().setFilters(SettingsFragment.appendInputFilter(cycles.getEditText().getFilters(),
				new NumberRangeInputFilter(ResourceUtils.getIntResource(R.integer.cycles_min_value),
						ResourceUtils.getIntResource(R.integer.cycles_max_value))));
		cycles.setOnPreferenceChangeListener(this);
		tabatasCount = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_tabatas_count));
		tabatasCount.getEditText().setFilters(SettingsFragment.appendInputFilter(tabatasCount.getEditText().getFilters(),
				new NumberRangeInputFilter(ResourceUtils.getIntResource(R.integer.tabatas_count_min_value),
						ResourceUtils.getIntResource(R.integer.tabatas_count_max_value))));
		tabatasCount.setOnPreferenceChangeListener(this);
		restBetweenTabatas = (TimePreference) findPreference(ResourceUtils.getString(R.string.key_rest_between_tabatas));
		restBetweenTabatas.setOnPreferenceChangeListener(this);
		coolDown = (TimePreference) findPreference(ResourceUtils.getString(R.string.key_cool_down));
		coolDown.setOnPreferenceChangeListener(this);
	}

	/**
	 * Each numeric summary uses SettingsFragment.getValueOrDefault with the key, the stored
	 * AppPreferences value and the resource range, so the shown value matches the range the input
	 * filter uses.
	 */
	private void updateSummaries() {
		SettingsFragment.setDurationSummary(prepareTime, SettingsFragment.getValueOrDefault(prepareTime.getKey(), AppPreferences.getPrepare(),
				ResourceUtils.getIntResource(R.integer.prepare_min_value), ResourceUtils.getIntResource(R.integer.prepare_max_value)));
		SettingsFragment.setDurationSummary(workTime, SettingsFragment.getValueOrDefault(workTime.getKey(), AppPreferences.getWork2(),
				ResourceUtils.getIntResource(R.integer.work_min_value), ResourceUtils.getIntResource(R.integer.work_max_value)));
		workRepsCount.setSummary(TimeFormatter.formatRepetitionsCount(SettingsFragment.getValueOrDefault(workRepsCount.getKey(),
				AppPreferences.getWorkRepsCount2(),
				ResourceUtils.getIntResource(R.integer.work_reps_count_min_value),
				ResourceUtils.getIntResource(R.integer.work_reps_count_max_value))));
		workRepsBpm.setSummary(TimeFormatter.formatMetronomeBpm(SettingsFragment.getValueOrDefault(workRepsBpm.getKey(),
				AppPreferences.getWorkRepsBpm2(),
				ResourceUtils.getIntResource(R.integer.work_reps_bpm_min_value),
				ResourceUtils.getIntResource(R.integer.work_reps_bpm_max_value))));
		// Descriptions are shown as stored, with no formatting.
		workDescription.setSummary(AppPreferences.getWorkDescription2());
		SettingsFragment.setDurationSummary(restTime, SettingsFragment.getValueOrDefault(restTime.getKey(), AppPreferences.getRest2(),
				ResourceUtils.getIntResource(R.integer.rest_min_value), ResourceUtils.getIntResource(R.integer.rest_max_value)));
		restRepsCount.setSummary(TimeFormatter.formatRepetitionsCount(SettingsFragment.getValueOrDefault(restRepsCount.getKey(),
				AppPreferences.getRestRepsCount2(),
				ResourceUtils.getIntResource(R.integer.rest_reps_count_min_value),
				ResourceUtils.getIntResource(R.integer.rest_reps_count_max_value))));
		restRepsBpm.setSummary(TimeFormatter.formatMetronomeBpm(SettingsFragment.getValueOrDefault(restRepsBpm.getKey(),
				AppPreferences.getRestRepsBpm2(),
				ResourceUtils.getIntResource(R.integer.rest_reps_bpm_min_value),
				ResourceUtils.getIntResource(R.integer.rest_reps_bpm_max_value))));
		restDescription.setSummary(AppPreferences.getRestDescription2());
		// Cycles and tabatas use plural resources, so the wording follows the count.
		SettingsFragment.setFormattedSummary(cycles, R.plurals.summary_cycles, SettingsFragment.getValueOrDefault(cycles.getKey(),
				AppPreferences.getCycles2(), ResourceUtils.getIntResource(R.integer.cycles_min_value),
				ResourceUtils.getIntResource(R.integer.cycles_max_value)));
		SettingsFragment.setFormattedSummary(tabatasCount, R.plurals.summary_tabatas, SettingsFragment.getValueOrDefault(tabatasCount.getKey(),
				AppPreferences.getTabatasCount2(),
				ResourceUtils.getIntResource(R.integer.tabatas_count_min_value),
				ResourceUtils.getIntResource(R.integer.tabatas_count_max_value)));
		SettingsFragment.setDurationSummary(restBetweenTabatas, SettingsFragment.getValueOrDefault(restBetweenTabatas.getKey(),
				AppPreferences.getRestBetweenTabatas2(),
				ResourceUtils.getIntResource(R.integer.rest_between_tabatas_min_value),
				ResourceUtils.getIntResource(R.integer.rest_between_tabatas_max_value)));
		SettingsFragment.setDurationSummary(coolDown, SettingsFragment.getValueOrDefault(coolDown.getKey(), AppPreferences.getCoolDown2(),
				ResourceUtils.getIntResource(R.integer.cool_down_min_value), ResourceUtils.getIntResource(R.integer.cool_down_max_value)));

		// Enabled states are set last, after every preference is bound and its summary written.
		updateEnabledStates();
	}

	/**
	 * Disables or enables values for work and rest reps depending on current mode.
	 */
	private void updateEnabledStates() {
		// Posted refresh tasks can run after releasePreferences has cleared these fields, so a
		// missing field means there is nothing to update.
		if (workTime == null || workRepsMode == null || workRepsCount == null || workRepsBpm == null ||
				restTime == null || restRepsMode == null || restRepsCount == null || restRepsBpm == null) {
			return;
		}

		// In repetitions mode the duration is not used, so the time preference is disabled while
		// the toggle is checked.
		workTime.setEnabled(!workRepsMode.isChecked());
		// Reads the stored count rather than the text field; callers therefore run this after the
		// new value has been saved.
		final int workRepsCount = SettingsFragment.getValueOrDefault(this.workRepsCount.getKey(), AppPreferences.getWorkRepsCount2(),
				ResourceUtils.getIntResource(R.integer.work_reps_count_min_value),
				ResourceUtils.getIntResource(R.integer.work_reps_count_max_value));
		// BPM only matters in repetitions mode with some repetitions. With the mode on and a count
		// of 0 it is disabled; with a count of 10 it is enabled; with the mode off it is disabled
		// whatever the count.
		workRepsBpm.setEnabled(workRepsMode.isChecked() && workRepsCount > 0);

		restTime.setEnabled(!restRepsMode.isChecked());
		final int restRepsCount = SettingsFragment.getValueOrDefault(this.restRepsCount.getKey(), AppPreferences.getRestRepsCount2(),
				ResourceUtils.getIntResource(R.integer.rest_reps_count_min_value),
				ResourceUtils.getIntResource(R.integer.rest_reps_count_max_value));
		restRepsBpm.setEnabled(restRepsMode.isChecked() && restRepsCount > 0);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Logged on every resume, so returning to the screen counts as a new view.
		Analytics.logScreenView(getActivity(), "s_settings_default_values");
	}

	// ==== LISTENERS =================================================================================================

	@Override
	public boolean onPreferenceChange(final Preference preference, Object value) {
		// Returning false makes Android discard the change and keep the old value.
		if (value == null) {
			Logger.log("newValue == null");
			return false;
		}

		try {
			final String key = preference.getKey();

			// The toggle value is saved only after this method returns true, so the refresh is
			// delayed to read the new state.
			if (key.equals(workRepsMode.getKey()) || key.equals(restRepsMode.getKey())) {
				// toggle/checkbox preference
				AppUtils.postDelayed(DefaultValuesFragment2.this::refreshEnabledStatesSafely, 32L);
			} else if (key.equals(workDescription.getKey()) || key.equals(restDescription.getKey())) {
				// text preference
				final String text = value.toString().trim();
				// The trimmed text is written later so it replaces the untrimmed value Android
				// stores once this method returns.
				AppUtils.postDelayed(() -> setPreferenceText(text, preference), 32L);
			} else {
				// time or numeric preference
				final int intValue = SettingsFragment.getValidValue(key, value.toString(), false);

				// Only text fields get their text rewritten; time preferences keep the value they
				// reported.
				if (preference instanceof EditTextPreference) {
					AppUtils.postDelayed(() -> setPreferenceInt(preference, intValue), 32L);
				}

				// The summary is set at once from intValue, because the stored count still holds
				// the old value at this point.
				if (key.equals(workRepsCount.getKey())) {
					workRepsCount.setSummary(TimeFormatter.formatRepetitionsCount(intValue));
					AppUtils.postDelayed(DefaultValuesFragment2.this::refreshWorkState, 32L);
				} else if (key.equals(restRepsCount.getKey())) {
					restRepsCount.setSummary(TimeFormatter.formatRepetitionsCount(intValue));
					AppUtils.postDelayed(DefaultValuesFragment2.this::refreshRestState, 32L);
				} else if (key.equals(workRepsBpm.getKey())) {
					workRepsBpm.setSummary(TimeFormatter.formatMetronomeBpm(intValue));
				} else if (key.equals(restRepsBpm.getKey())) {
					restRepsBpm.setSummary(TimeFormatter.formatMetronomeBpm(intValue));
				} else if (key.equals(cycles.getKey()) || key.equals(tabatasCount.getKey())) {
					// Cycles and tabatas share one helper that picks the summary format by the
					// preference's key.
					SettingsFragment.setSummaryForKey(preference, intValue);
				} else {
					// The remaining keys are the five time preferences, all shown as durations.
					SettingsFragment.setDurationSummary(preference, intValue);
				}
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("82", e, R.string.message_unknown_error);
		}

		// True is returned even after a caught error, so Android still stores the new value.
		return true;
	}

	/**
	 * Runs as a posted task after a mode toggle; errors are caught here because nothing up the
	 * stack would catch them.
	 */
	private void refreshEnabledStatesSafely() {
		try {
			updateEnabledStates();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1593", e, R.string.message_unknown_error);
		}
	}

	/**
	 * Blank text is stored and shown as null rather than an empty string, so the text and summary
	 * stay the same.
	 */
	private static void setPreferenceText(String text, Preference preference) {
		try {
			boolean isEmpty = AppUtils.isEmpty(text);
			((EditTextPreference) preference).setText(isEmpty ? null : text);
			preference.setSummary(isEmpty ? null : text);
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("81", e, R.string.message_unknown_error);
		}
	}

	/**
	 * Replaces what Android stored with the validated number as a string, so the saved text
	 * matches the summary.
	 */
	private static void setPreferenceInt(Preference preference, int value) {
		try {
			((EditTextPreference) preference).setText(String.valueOf(value));
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1595", e, R.string.message_unknown_error);
		}
	}

	/**
	 * Works like refreshEnabledStatesSafely but logs under a separate tag, so work-count failures
	 * can be told apart.
	 */
	private void refreshWorkState() {
		try {
			updateEnabledStates();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1686", e, R.string.message_unknown_error);
		}
	}

	/**
	 * The rest-count version, again with its own log tag.
	 */
	private void refreshRestState() {
		try {
			updateEnabledStates();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1687", e, R.string.message_unknown_error);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled here; any other item goes to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				if (getActivity() != null) {
					// Up navigation behaves like the back button, closing this screen.
					getActivity().onBackPressed();
				} else {
					// If the fragment is already detached there is no activity to navigate, so the
					// case is logged and an error toast is shown.
					logNullActivity(true, "1");
				}
				// The item counts as handled whether or not navigation happened.
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// ==== EXIT ======================================================================================================

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Listeners are detached once the view is destroyed, so the preferences no longer point at
		// this fragment.
		releasePreferences();
	}

	/**
	 * Fields are cleared in binding order. If binding stopped partway, the first null field
	 * throws, the error is logged, and the fields after it stay set.
	 */
	private void releasePreferences() {
		try {
			prepareTime.setOnPreferenceChangeListener(null);
			prepareTime = null;
			workTime.setOnPreferenceChangeListener(null);
			workTime = null;
			workRepsMode.setOnPreferenceChangeListener(null);
			workRepsMode = null;
			workRepsCount.setOnPreferenceChangeListener(null);
			workRepsCount = null;
			workRepsBpm.setOnPreferenceChangeListener(null);
			workRepsBpm = null;
			workDescription.setOnPreferenceChangeListener(null);
			workDescription = null;
			restTime.setOnPreferenceChangeListener(null);
			restTime = null;
			restRepsMode.setOnPreferenceChangeListener(null);
			restRepsMode = null;
			restRepsCount.setOnPreferenceChangeListener(null);
			restRepsCount = null;
			restRepsBpm.setOnPreferenceChangeListener(null);
			restRepsBpm = null;
			restDescription.setOnPreferenceChangeListener(null);
			restDescription = null;
			cycles.setOnPreferenceChangeListener(null);
			cycles = null;
			tabatasCount.setOnPreferenceChangeListener(null);
			tabatasCount = null;
			restBetweenTabatas.setOnPreferenceChangeListener(null);
			restBetweenTabatas = null;
			coolDown.setOnPreferenceChangeListener(null);
			coolDown = null;
		} catch (Throwable e) {
			Analytics.logException("83", e);
		}
	}

	/**
	 * The where argument names the calling site in the logged message, and showUnknownError
	 * decides whether the user also sees a toast.
	 */
	private void logNullActivity(boolean showUnknownError, String where) {
		String msg = "activity == null in method " + where;
		Logger.log(msg);
		Analytics.logException("431", new Exception(msg));

		if (showUnknownError) {
			ToastUtils.show(R.string.message_unknown_error);
		}
	}
}
