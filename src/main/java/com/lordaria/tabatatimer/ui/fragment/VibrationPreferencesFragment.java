/*
 * Builds the vibration settings screen from an XML preference resource and keeps its summary texts
 * in step with the values stored in AppPreferences. Three work switches each pair with a numeric
 * work-time field, three more numeric each-time fields stand alone, and a restore entry resets
 * everything. In onCreateView, initPreferences looks up those preferences, adds range filters and
 * registers this fragment as their listener; updateSummaries then fills in their summaries. Edits
 * and switch flips go to onPreferenceChange, which posts a 32 ms delayed write-back or summary
 * refresh. onDestroyView detaches the listeners and nulls the fields, which is why the delayed
 * callbacks check for null.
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

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.LocalizedStrings;
import com.lordaria.tabatatimer.util.NumberRangeInputFilter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class VibrationPreferencesFragment extends PreferenceFragment implements
  Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

  /**
   * These fields are set in initPreferences and cleared in releasePreferences. If a lookup fails
   * part way, the exception is logged in onCreateView and the fields after it stay null.
   */
  private TwoStatePreference lastSecondsWorkSwitch;
  private EditTextPreference lastSecondsWorkTime;
  private EditTextPreference lastSecondsEachTime;
  private TwoStatePreference timeLeftWorkSwitch;
  private EditTextPreference timeLeftWorkTime;
  private EditTextPreference timeLeftEachTime;
  private TwoStatePreference timeEveryWorkSwitch;
  private EditTextPreference timeEveryWorkTime;
  private EditTextPreference timeEveryEachTime;
  private Preference restorePreference;

  /**
   * Takes no arguments, so there is no Bundle to restore; all state comes from the preference
   * resource and stored values.
   */
  public static VibrationPreferencesFragment newInstance() {
    return new VibrationPreferencesFragment();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The hierarchy has to be inflated here, before onCreateView, because initPreferences finds
    // every preference by key in it.
    addPreferencesFromResource(R.xml.preferences_vibration);
    // Without this, onOptionsItemSelected would never receive the home (up) item that the action
    // bar shows.
    setHasOptionsMenu(true);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    setupActionBar();

    // A failure during lookup or summary setup is logged with an error message resource, and the
    // view is still returned. The screen then shows with whatever summaries were set before the
    // failure.
    try {
      initPreferences();
      updateSummaries();
    } catch (Throwable e) {
      Analytics.logExceptionWithResId("143", e, R.string.message_unknown_error);
    }

    return view;
  }

  private void setupActionBar() {
    // The cast requires the host to be an AppCompatActivity. This call sits outside the try block
    // in onCreateView, so a ClassCastException would propagate.
    androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();

    if (actionBar != null) {
      actionBar.setTitle(R.string.title_setup_vibration);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  /**
   * Keys come from string resources and must match the keys in R.xml.preferences_vibration. The
   * casts fix each preference's type, so a key bound to a different type throws here.
   */
  private void initPreferences() {
    // "last seconds" on work
    lastSecondsWorkSwitch =
      (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_last_seconds_work));
    lastSecondsWorkSwitch.setOnPreferenceChangeListener(this);

    lastSecondsWorkTime =
      (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_vibration_last_seconds_work_time));
    // appendInputFilter receives the EditText's current filter array, so the range filter is added
    // to the existing filters rather than replacing them. The min and max bounds come from integer
    // resources.
    lastSecondsWorkTime.getEditText().setFilters(SettingsFragment.appendInputFilter(
      lastSecondsWorkTime.getEditText().getFilters(),
      new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_min_value),
        ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_max_value))));

    lastSecondsWorkTime.setOnPreferenceChangeListener(this);

    // "last seconds" on each
    lastSecondsEachTime =
      (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_vibration_last_seconds_each_time));
    lastSecondsEachTime.getEditText().setFilters(SettingsFragment.appendInputFilter(
      lastSecondsEachTime.getEditText().getFilters(),
      new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_min_value),
        ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_max_value))));

    lastSecondsEachTime.setOnPreferenceChangeListener(this);

    // "time left" on work
    timeLeftWorkSwitch =
      (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_time_left_work));
    timeLeftWorkSwitch.setOnPreferenceChangeListener(this);

    timeLeftWorkTime =
      (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_vibration_time_left_work_time));
    timeLeftWorkTime.getEditText().setFilters(SettingsFragment.appendInputFilter(
      timeLeftWorkTime.getEditText().getFilters(),
      new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_min_value),
        ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_max_value))));

    timeLeftWorkTime.setOnPreferenceChangeListener(this);

    // "time left" on each
    timeLeftEachTime =
      (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_vibration_time_left_each_time));
    timeLeftEachTime.getEditText().setFilters(SettingsFragment.appendInputFilter(
      timeLeftEachTime.getEditText().getFilters(),
      new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_min_value),
        ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_max_value))));

    timeLeftEachTime.setOnPreferenceChangeListener(this);

    // "time every" on work
    timeEveryWorkSwitch =
      (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_time_every_work));
    timeEveryWorkSwitch.setOnPreferenceChangeListener(this);

    timeEveryWorkTime =
      (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_vibration_time_every_work_time));
    timeEveryWorkTime.getEditText().setFilters(SettingsFragment.appendInputFilter(
      timeEveryWorkTime.getEditText().getFilters(),
      new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_min_value),
        ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_max_value))));

    timeEveryWorkTime.setOnPreferenceChangeListener(this);

    // "time every" on each
    timeEveryEachTime =
      (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_vibration_time_every_each_time));
    timeEveryEachTime.getEditText().setFilters(SettingsFragment.appendInputFilter(
      timeEveryEachTime.getEditText().getFilters(),
      new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_min_value),
        ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_max_value))));

    timeEveryEachTime.setOnPreferenceChangeListener(this);

    // The restore entry holds no value, so it gets a click listener instead of a change listener.
    restorePreference = findPreference(ResourceUtils.getString(R.string.key_vibration_restore));
    restorePreference.setOnPreferenceClickListener(this);
  }

  /**
   * Each work field shows its number only while its AppPreferences switch is on. When the switch
   * is off, the shared useEachIntervalTimeSummary text is shown instead. Each-time fields always
   * show a plural-formatted number. getValueOrDefault receives the key, the stored value and the
   * same min and max used by that field's input filter.
   */
  private void updateSummaries() {
    if (AppPreferences.getVibrationLastSecondsWork()) {
      SettingsFragment.setFormattedSummary(lastSecondsWorkTime, R.plurals.summary_vibration_last_seconds_time,
          SettingsFragment.getValueOrDefault(lastSecondsWorkTime.getKey(),
              AppPreferences.getVibrationLastSecondsWorkTime(),
              ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_min_value),
              ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_max_value)));
    } else {
      lastSecondsWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
    }

    SettingsFragment.setFormattedSummary(lastSecondsEachTime, R.plurals.summary_vibration_last_seconds_time,
        SettingsFragment.getValueOrDefault(lastSecondsEachTime.getKey(),
            AppPreferences.getVibrationLastSecondsEachTime(),
            ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_min_value),
            ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_max_value)));

    if (AppPreferences.getVibrationTimeLeftWork()) {
      SettingsFragment.setFormattedSummary(timeLeftWorkTime, R.plurals.summary_vibration_time_left_time,
          SettingsFragment.getValueOrDefault(timeLeftWorkTime.getKey(),
              AppPreferences.getVibrationTimeLeftWorkTime(),
              ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_min_value),
              ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_max_value)));
    } else {
      timeLeftWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
    }

    SettingsFragment.setFormattedSummary(timeLeftEachTime, R.plurals.summary_vibration_time_left_time,
        SettingsFragment.getValueOrDefault(timeLeftEachTime.getKey(),
            AppPreferences.getVibrationTimeLeftEachTime(),
            ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_min_value),
            ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_max_value)));

    if (AppPreferences.getVibrationTimeEveryWork()) {
      SettingsFragment.setFormattedSummary(timeEveryWorkTime, R.plurals.summary_vibration_time_every_time,
          SettingsFragment.getValueOrDefault(timeEveryWorkTime.getKey(),
              AppPreferences.getVibrationTimeEveryWorkTime(),
              ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_min_value),
              ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_max_value)));
    } else {
      timeEveryWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
    }

    SettingsFragment.setFormattedSummary(timeEveryEachTime, R.plurals.summary_vibration_time_every_time,
        SettingsFragment.getValueOrDefault(timeEveryEachTime.getKey(),
            AppPreferences.getVibrationTimeEveryEachTime(),
            ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_min_value),
            ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_max_value)));
  }

  /**
   * Runs on every resume, so returning from another screen logs the view again.
   */
  @Override public void onResume() {
    super.onResume();
    Analytics.logScreenView(getActivity(), "s_settings_vibration");
  }

  /**
   * Returning false for a null value makes the framework drop the change. Every other value
   * returns true, even after a caught exception, so the framework persists the raw newValue
   * itself.
   */
  @Override public boolean onPreferenceChange(final Preference preference, Object newValue) {
    if (null == newValue) {
      Logger.d("newValue == null");
      return false;
    }

    try {
      final String key = preference.getKey();

      // Only the six time fields and three switches register this listener. Any key not in this
      // list is therefore one of the switches.
      if (key.equals(lastSecondsWorkTime.getKey()) ||
          key.equals(lastSecondsEachTime.getKey()) ||
          key.equals(timeLeftWorkTime.getKey()) ||
          key.equals(timeLeftEachTime.getKey()) ||
          key.equals(timeEveryWorkTime.getKey()) ||
          key.equals(timeEveryEachTime.getKey())) {

        // The final false argument is passed as given. Note that refreshSummaryForKey passes true
        // together with an int.
        final int value = SettingsFragment.getValidValue(key, newValue.toString(), false);
        // The framework persists newValue only after this method returns. Posting 32 ms later lets
        // applyIntValue's setText run after that save and replace the raw text with the validated
        // value.
        AppUtils.postDelayed(() -> applyIntValue(preference, value), 32L);

      } else {

        // it's a switch, refresh the related summary
        AppUtils.postDelayed(() -> refreshSummaryForKey(key), 32L);
      }

    } catch (Throwable e) {
      Analytics.logExceptionWithResId("145", e, R.string.message_unknown_error);
    }

    return true;
  }

  /**
   * Static and given the preference directly, so it does not depend on the fragment's fields still
   * being set. The cast means it must only receive one of the six time fields. A failure is logged
   * under "144".
   */
  private static void applyIntValue(Preference preference, int value) {
    try {
      ((EditTextPreference) preference).setText(String.valueOf(value));

      // setText has already persisted the value; this step only updates the visible summary for
      // that key.
      SettingsFragment.setSummaryForKey(preference, value);

    } catch (Throwable e) {
      Analytics.logExceptionWithResId("144", e, R.string.message_unknown_error);
    }
  }

  /**
   * Runs from a post, possibly after releasePreferences has nulled the fields, so each branch
   * checks both the switch and its paired field. Only the three work switches are matched; any
   * other key changes nothing. When a switch is on, the stored time goes back through
   * getValidValue before it becomes the summary.
   */
  private void refreshSummaryForKey(String key) {
    try {
      if (null != lastSecondsWorkSwitch && null != lastSecondsWorkTime && key.equals(lastSecondsWorkSwitch.getKey())) {
        if (AppPreferences.getVibrationLastSecondsWork()) {
          SettingsFragment.setSummaryForKey(lastSecondsWorkTime,
              SettingsFragment.getValidValue(lastSecondsWorkTime.getKey(), AppPreferences.getVibrationLastSecondsWorkTime(), true));
        } else {
          lastSecondsWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
        }
      } else if (null != timeLeftWorkSwitch && null != timeLeftWorkTime && key.equals(timeLeftWorkSwitch.getKey())) {
        if (AppPreferences.getVibrationTimeLeftWork()) {
          SettingsFragment.setSummaryForKey(timeLeftWorkTime,
              SettingsFragment.getValidValue(timeLeftWorkTime.getKey(),
                  AppPreferences.getVibrationTimeLeftWorkTime(), true));
        } else {
          timeLeftWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
        }
      } else if (null != timeEveryWorkSwitch && null != timeEveryWorkTime && key.equals(timeEveryWorkSwitch.getKey())) {
        if (AppPreferences.getVibrationTimeEveryWork()) {
          SettingsFragment.setSummaryForKey(timeEveryWorkTime,
              SettingsFragment.getValidValue(timeEveryWorkTime.getKey(),
                  AppPreferences.getVibrationTimeEveryWorkTime(), true));
        } else {
          timeEveryWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
        }
      }
    } catch (Throwable e) {
      Analytics.logException("1201", e);
    }
  }

  /**
   * Returning true marks the click as handled, even when the key is not the restore entry or an
   * exception was logged.
   */
  @Override public boolean onPreferenceClick(Preference preference) {
    try {
      String key = preference.getKey();

      if (key.equals(restorePreference.getKey())) {
        restoreDefaults();
      }
    } catch (Throwable e) {
      Analytics.logExceptionWithResId("929", e, R.string.message_unknown_error);
    }

    return true;
  }

  /**
   * Fourteen switches are looked up by key here, including ones with no field in this class.
   * setChecked persists each one but does not call onPreferenceChange, so no per-switch refresh is
   * posted. If a lookup returns null, the exception skips the remaining resets and the toast, and
   * is logged under "875".
   */
  private void restoreDefaults() {
    try {
      ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_states)))
        .setChecked(ResourceUtils.getBoolean(R.bool.vibration_states_default_value));
      ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_prev_next)))
        .setChecked(ResourceUtils.getBoolean(R.bool.vibration_prev_next_default_value));
      ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_finish)))
        .setChecked(ResourceUtils.getBoolean(R.bool.vibration_finish_default_value));
      ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_pause)))
        .setChecked(ResourceUtils.getBoolean(R.bool.vibration_pause_default_value));
      ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_last_seconds_work)))
        .setChecked(ResourceUtils.getBoolean(R.bool.vibration_last_seconds_work_default_value));
      ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_last_seconds_each)))
        .setChecked(ResourceUtils.getBoolean(R.bool.vibration_last_seconds_each_default_value));
      ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_time_left_work)))
        .setChecked(ResourceUtils.getBoolean(R.bool.vibration_time_left_work_default_value));
      ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_time_left_each)))
        .setChecked(ResourceUtils.getBoolean(R.bool.vibration_time_left_each_default_value));
      ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_halfway_work)))
        .setChecked(ResourceUtils.getBoolean(R.bool.vibration_halfway_work_default_value));
      ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_halfway_each)))
        .setChecked(ResourceUtils.getBoolean(R.bool.vibration_halfway_each_default_value));
      ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_time_every_work)))
        .setChecked(ResourceUtils.getBoolean(R.bool.vibration_time_every_work_default_value));
      ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_time_every_each)))
        .setChecked(ResourceUtils.getBoolean(R.bool.vibration_time_every_each_default_value));
      ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_every_second_work)))
        .setChecked(ResourceUtils.getBoolean(R.bool.vibration_every_second_work_default_value));
      ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_vibration_every_second_each)))
        .setChecked(ResourceUtils.getBoolean(R.bool.vibration_every_second_each_default_value));

      // Each time field is checked for null because the view may already be released. setText
      // persists the default without going through the input filter or onPreferenceChange.
      if (null != lastSecondsWorkTime) {
        lastSecondsWorkTime.setText(String.valueOf(ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_default_value)));
      }

      if (null != lastSecondsEachTime) {
        lastSecondsEachTime.setText(String.valueOf(ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_default_value)));
      }

      if (null != timeLeftWorkTime) {
        timeLeftWorkTime.setText(String.valueOf(ResourceUtils.getInteger(
          R.integer.vibration_time_left_work_time_default_value)));
      }

      if (null != timeLeftEachTime) {
        timeLeftEachTime.setText(String.valueOf(ResourceUtils.getInteger(
          R.integer.vibration_time_left_each_time_default_value)));
      }

      if (null != timeEveryWorkTime) {
        timeEveryWorkTime.setText(String.valueOf(ResourceUtils.getInteger(
          R.integer.vibration_time_every_work_time_default_value)));
      }

      if (null != timeEveryEachTime) {
        timeEveryEachTime.setText(String.valueOf(ResourceUtils.getInteger(
          R.integer.vibration_time_every_each_time_default_value)));
      }

      // The summaries are refreshed after the writes above, through a 32 ms post, because neither
      // setChecked nor setText updated them. The toast is shown right away, before that refresh
      // runs.
      AppUtils.postDelayed(this::refreshSummaries, 32L);
      ToastUtils.showToast(R.string.message_defaults_restored);

    } catch (Throwable e) {
      Analytics.logExceptionWithResId("875", e, R.string.message_unknown_error);
    }
  }

  /**
   * lastSecondsEachTime serves as the marker that initPreferences has run and releasePreferences
   * has not. When it is null, the refresh is skipped rather than letting updateSummaries fail on
   * the cleared fields.
   */
  private void refreshSummaries() {
    try {
      if (null != lastSecondsEachTime) {
        updateSummaries();
      }
    } catch (Throwable e) {
      Analytics.logException("785", e);
    }
  }

  /**
   * The home (up) arrow acts like the back key. If there is no activity, logMissingActivity
   * records the failure and shows an error toast, and the item is still reported as handled.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      if (null != getActivity()) {
        getActivity().onBackPressed();
      } else {
        logMissingActivity(true, "1");
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Listeners are cleared when the view goes, not in onDestroy. Posted callbacks that run later
   * see null fields.
   */
  @Override public void onDestroyView() {
    super.onDestroyView();
    releasePreferences();
  }

  /**
   * Each preference is detached before its field is nulled. If a field is already null, the
   * exception stops the sequence at that point and is logged under "146"; the fields after it keep
   * their references.
   */
  private void releasePreferences() {
    try {
      lastSecondsWorkSwitch.setOnPreferenceChangeListener(null);
      lastSecondsWorkSwitch = null;

      lastSecondsWorkTime.setOnPreferenceChangeListener(null);
      lastSecondsWorkTime = null;

      lastSecondsEachTime.setOnPreferenceChangeListener(null);
      lastSecondsEachTime = null;

      timeLeftWorkSwitch.setOnPreferenceChangeListener(null);
      timeLeftWorkSwitch = null;

      timeLeftWorkTime.setOnPreferenceChangeListener(null);
      timeLeftWorkTime = null;

      timeLeftEachTime.setOnPreferenceChangeListener(null);
      timeLeftEachTime = null;

      timeEveryWorkSwitch.setOnPreferenceChangeListener(null);
      timeEveryWorkSwitch = null;

      timeEveryWorkTime.setOnPreferenceChangeListener(null);
      timeEveryWorkTime = null;

      timeEveryEachTime.setOnPreferenceChangeListener(null);
      timeEveryEachTime = null;

      restorePreference.setOnPreferenceClickListener(null);
      restorePreference = null;
    } catch (Throwable e) {
      Analytics.logException("146", e);
    }
  }

  /**
   * The method argument is a caller tag added to the message. The message goes both to the debug
   * log and to analytics under "435"; the toast appears only when showToast is true.
   */
  private void logMissingActivity(boolean showToast, String method) {
    String message = "activity == null in method " + method;
    Logger.d(message);
    Analytics.logException("435", new Exception(message));

    if (showToast) {
      ToastUtils.showToast(R.string.message_unknown_error);
    }
  }
}
