/*
 * Shows and edits the vibration settings of one stored workout, chosen by the id passed in the
 * fragment arguments. onCreate loads the Tabata. onCreateView colours the action bar, fills every
 * preference from the workout's stored values, registers this fragment as their change listener
 * and writes the summaries. Toggle changes are saved at once in onPreferenceChange. The six
 * numeric time fields are saved only in applyPreferenceChange, posted shortly afterwards, which
 * validates the value and then rewrites the field text and summary. onCreate, onCreateView and
 * onResume each check the import-update flag and close the screen when the workout can no longer
 * be found in TabataStorage.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.graphics.drawable.ColorDrawable;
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
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.WorkoutSettingsActivity;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.LocalizedStrings;
import com.lordaria.tabatatimer.util.NumberRangeInputFilter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class WorkoutVibrationFragment extends PreferenceFragment implements
    Preference.OnPreferenceChangeListener {

  /**
   * Workout whose settings are edited, loaded once in onCreate. It stays null when the id argument
   * is negative or missing, or the lookup fails. Every method that reads it either checks for null
   * first, logging through logMissingTabata, or is reached only after such a check.
   */
  private Tabata tabata;

  /**
   * Each preference field is assigned in bindPreferences and set back to null in
   * clearPreferenceListeners. The TwoStatePreference fields are on/off toggles saved directly
   * under their own key.
   */
  private TwoStatePreference startVibrationPreference;
  private TwoStatePreference prevNextVibrationPreference;
  private TwoStatePreference finishVibrationPreference;
  private TwoStatePreference pauseVibrationPreference;
  private TwoStatePreference lastSecondsWorkEnabledPreference;
  /**
   * The EditTextPreference fields hold numeric time values. Typing is limited by a
   * NumberRangeInputFilter, and the value is validated again in applyPreferenceChange before it is
   * stored.
   */
  private EditTextPreference lastSecondsWorkTimePreference;
  private TwoStatePreference lastSecondsEachEnabledPreference;
  private EditTextPreference lastSecondsEachTimePreference;
  private TwoStatePreference halfwayWorkPreference;
  private TwoStatePreference halfwayEachPreference;
  private TwoStatePreference timeLeftWorkEnabledPreference;
  private EditTextPreference timeLeftWorkTimePreference;
  private TwoStatePreference timeLeftEachEnabledPreference;
  private EditTextPreference timeLeftEachTimePreference;
  private TwoStatePreference everyWorkEnabledPreference;
  private EditTextPreference everyWorkTimePreference;
  private TwoStatePreference everyEachEnabledPreference;
  private EditTextPreference everyEachTimePreference;
  private TwoStatePreference everySecondWorkPreference;
  private TwoStatePreference everySecondEachPreference;

  /**
   * The workout id travels in the arguments Bundle under "arg_tabata_id", so it survives the
   * framework recreating the fragment. The Bundle is sized for this single entry.
   */
  public static WorkoutVibrationFragment newInstance(long tabataId) {
    WorkoutVibrationFragment f = new WorkoutVibrationFragment();
    Bundle args = new Bundle(1);
    args.putLong("arg_tabata_id", tabataId);
    f.setArguments(args);
    return f;
  }

  /**
   * Returns -1 when there are no arguments or the key is absent. Callers treat any negative id as
   * "no workout", so the load and the storage checks are skipped.
   */
  private long getTabataId() {
    return getArguments() != null ? getArguments().getLong("arg_tabata_id", -1) : -1;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The preference hierarchy must be inflated here, before bindPreferences looks preferences up
    // by key.
    addPreferencesFromResource(R.xml.workout_preferences_vibration);

    // Without this call onOptionsItemSelected would never receive the home/up item.
    setHasOptionsMenu(true);

    if (getTabataId() >= 0) {
      // The import-update flag means stored workouts may have changed. When findById no longer
      // returns this workout, the activity is closed instead of editing a missing record. When it
      // is still found, the flag is cleared so the checks in onCreateView and onResume let the
      // screen through.
      if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
        if (TabataStorage.findById(getTabataId()) == null) {
          try {
            // The return skips loading the workout. If finish() throws, for example because
            // getActivity() is null, the error is logged and execution falls through to the load
            // below.
            getActivity().finish();
            return;
          } catch (Throwable throwable) {
            Analytics.logExceptionWithResId("1345", throwable, R.string.message_unknown_error);
          }
        } else {
          AppPreferences.setImportUpdateWorkoutEditScreen(false);
        }
      }

      // A null result here shows the error toast, and every later binding, summary and change step
      // then returns early.
      tabata = TabataStorage.getById(getTabataId());
      if (tabata == null) {
        logMissingTabata("1");
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The list view built by the superclass is returned even on the early exit, so the framework
    // still gets a view while the activity finishes.
    View v = super.onCreateView(inflater, container, savedInstanceState);
    // Same check as in onCreate, except that the flag is also cleared here when there is no
    // workout id (id below zero). In that case there is nothing to look up.
    if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
      if (getTabataId() >= 0 && TabataStorage.findById(getTabataId()) == null) {
        try {
          getActivity().finish();
          return v;
        } catch (Throwable throwable) {
          Analytics.logExceptionWithResId("1346", throwable, R.string.message_unknown_error);
        }
      } else {
        AppPreferences.setImportUpdateWorkoutEditScreen(false);
      }
    }

    // Must run after onCreate has loaded tabata, because the bar and window colours come from
    // tabata.colorId.
    setupActionBar();

    // bindPreferences has to finish before updateSummaries, because the summaries are written
    // through the fields it assigns. A failed cast or a missing preference is logged here instead
    // of crashing view creation.
    try {
      bindPreferences();
      updateSummaries();
    } catch (Throwable throwable) {
      Analytics.logExceptionWithResId("651", throwable, R.string.message_unknown_error);
    }
    return v;
  }

  private void setupActionBar() {
    // Assumes the host is an AppCompatActivity. When it has no support action bar, nothing is
    // styled, and the missing-workout log is skipped as well.
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.title_setup_vibration);
      actionBar.setDisplayHomeAsUpEnabled(true);

      if (tabata != null) {
        actionBar.setBackgroundDrawable(new ColorDrawable(ColorHelper.getBgColor(tabata.colorId)));
        setWindowColors(ColorHelper.getStatusBarColor(tabata.colorId));
      } else {
        logMissingTabata("2");
      }
    }
  }

  /**
   * The status bar and the navigation bar get the same colour. Nothing happens when the fragment
   * is detached or the window is not available.
   */
  private void setWindowColors(int color) {
    if (getActivity() != null &&
        getActivity().getWindow() != null) {
      getActivity().getWindow().setStatusBarColor(color);
      getActivity().getWindow().setNavigationBarColor(color);
    }
  }

  /**
   * For each key the pattern is the same: find the preference, load the workout's stored value
   * into it, then attach this fragment as listener. The casts assume the XML declares the matching
   * preference types. A mismatch throws, and onCreateView catches it.
   */
  private void bindPreferences() {
    if (tabata == null) {
      logMissingTabata("3");
      return;
    }

    startVibrationPreference = (TwoStatePreference) findPreference(
        AppPreferences.workoutVibrationStates);
    startVibrationPreference.setChecked(AppPreferences.getVibrationStates(tabata));
    startVibrationPreference.setOnPreferenceChangeListener(this);

    prevNextVibrationPreference = (TwoStatePreference) findPreference(
        AppPreferences.workoutVibrationPrevNext
    );
    prevNextVibrationPreference.setChecked(AppPreferences.getVibrationPrevNext(tabata));
    prevNextVibrationPreference.setOnPreferenceChangeListener(this);

    finishVibrationPreference = (TwoStatePreference) findPreference(
        AppPreferences.workoutVibrationFinish
    );
    finishVibrationPreference.setChecked(AppPreferences.getVibrationFinish(tabata));
    finishVibrationPreference.setOnPreferenceChangeListener(this);

    pauseVibrationPreference = (TwoStatePreference) findPreference(
        AppPreferences.workoutVibrationPause
    );
    pauseVibrationPreference.setChecked(AppPreferences.getVibrationPause(tabata));
    pauseVibrationPreference.setOnPreferenceChangeListener(this);

    lastSecondsWorkEnabledPreference = (TwoStatePreference) findPreference(
        AppPreferences.workoutVibrationLastSecondsWork
    );
    lastSecondsWorkEnabledPreference.setChecked(AppPreferences.getVibrationLastSecondsWork(tabata));
    lastSecondsWorkEnabledPreference.setOnPreferenceChangeListener(this);

    lastSecondsWorkTimePreference = (EditTextPreference) findPreference(
        AppPreferences.workoutVibrationLastSecondsWorkTime
    );
    // The field text is the stored per-workout value passed through
    // SettingsFragment.getValueOrDefault, together with the global settings key and the min and
    // max from resources. The same bounds are reused for the input filter below.
    lastSecondsWorkTimePreference.setText(
        String.valueOf(
            SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_vibration_last_seconds_work_time),
                AppPreferences.getVibrationLastSecondsWorkTime(tabata),
                ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_min_value),
                ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_max_value)
            )
        )
    );
    // appendInputFilter keeps the filters the EditText already has and adds a range filter. Typed
    // input is therefore limited to the resource min..max instead of replacing the existing
    // filtering.
    lastSecondsWorkTimePreference.getEditText().setFilters(SettingsFragment.appendInputFilter(
        lastSecondsWorkTimePreference.getEditText().getFilters(),
        new NumberRangeInputFilter(
            ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_min_value),
            ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_max_value))
    ));
    lastSecondsWorkTimePreference.setOnPreferenceChangeListener(this);

    lastSecondsEachEnabledPreference = (TwoStatePreference) findPreference(
        AppPreferences.workoutVibrationLastSecondsEach
    );
    lastSecondsEachEnabledPreference.setChecked(AppPreferences.getVibrationLastSecondsEach(tabata));
    lastSecondsEachEnabledPreference.setOnPreferenceChangeListener(this);

    lastSecondsEachTimePreference = (EditTextPreference) findPreference(
        AppPreferences.workoutVibrationLastSecondsEachTime
    );
    // Same text and range setup as the work field above, using the "each" keys and bounds.
    lastSecondsEachTimePreference.setText(
        String.valueOf(
            SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_vibration_last_seconds_each_time),
                AppPreferences.getVibrationLastSecondsEachTime(tabata),
                ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_min_value),
                ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_max_value)
            )
        )
    );
    lastSecondsEachTimePreference.getEditText().setFilters(SettingsFragment.appendInputFilter(
        lastSecondsEachTimePreference.getEditText().getFilters(),
        new NumberRangeInputFilter(
            ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_min_value),
            ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_max_value
            ))));
    lastSecondsEachTimePreference.setOnPreferenceChangeListener(this);

    halfwayWorkPreference = (TwoStatePreference) findPreference(
        AppPreferences.workoutVibrationHalfwayWork
    );
    halfwayWorkPreference.setChecked(AppPreferences.getVibrationHalfwayWork(tabata));
    halfwayWorkPreference.setOnPreferenceChangeListener(this);

    halfwayEachPreference = (TwoStatePreference) findPreference(
        AppPreferences.workoutVibrationHalfwayEach
    );
    halfwayEachPreference.setChecked(AppPreferences.getVibrationHalfwayEach(tabata));
    halfwayEachPreference.setOnPreferenceChangeListener(this);

    timeLeftWorkEnabledPreference = (TwoStatePreference) findPreference(
        AppPreferences.workoutVibrationTimeLeftWork
    );
    timeLeftWorkEnabledPreference.setChecked(AppPreferences.getVibrationTimeLeftWork(tabata));
    timeLeftWorkEnabledPreference.setOnPreferenceChangeListener(this);

    timeLeftWorkTimePreference = (EditTextPreference) findPreference(
        AppPreferences.keyWorkoutVibrationTimeLeftWorkTime
    );
    // Same setup for the time-left work value. Its key constant comes from the keyWorkout... group
    // of AppPreferences.
    timeLeftWorkTimePreference.setText(
        String.valueOf(
            SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_vibration_time_left_work_time),
                AppPreferences.getVibrationTimeLeftWorkTime(tabata),
                ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_min_value),
                ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_max_value)
            )
        )
    );
    timeLeftWorkTimePreference.getEditText().setFilters(SettingsFragment.appendInputFilter(
        timeLeftWorkTimePreference.getEditText().getFilters(),
        new NumberRangeInputFilter(
            ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_min_value),
            ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_max_value
            ))));
    timeLeftWorkTimePreference.setOnPreferenceChangeListener(this);

    timeLeftEachEnabledPreference = (TwoStatePreference) findPreference(
        AppPreferences.keyWorkoutVibrationTimeLeftEach
    );
    timeLeftEachEnabledPreference.setChecked(AppPreferences.getVibrationTimeLeftEach(tabata));
    timeLeftEachEnabledPreference.setOnPreferenceChangeListener(this);

    timeLeftEachTimePreference = (EditTextPreference) findPreference(
        AppPreferences.keyWorkoutVibrationTimeLeftEachTime
    );
    timeLeftEachTimePreference.setText(
        String.valueOf(
            SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_vibration_time_left_each_time),
                AppPreferences.getVibrationTimeLeftEachTime(tabata),
                ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_min_value),
                ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_max_value)
            )
        )
    );
    timeLeftEachTimePreference.getEditText().setFilters(SettingsFragment.appendInputFilter(
        timeLeftEachTimePreference.getEditText().getFilters(),
        new NumberRangeInputFilter(
            ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_min_value),
            ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_max_value
            ))));
    timeLeftEachTimePreference.setOnPreferenceChangeListener(this);

    everyWorkEnabledPreference = (TwoStatePreference) findPreference(
        AppPreferences.keyWorkoutVibrationTimeEveryWork
    );
    everyWorkEnabledPreference.setChecked(AppPreferences.getVibrationTimeEveryWork(tabata));
    everyWorkEnabledPreference.setOnPreferenceChangeListener(this);

    everyWorkTimePreference = (EditTextPreference) findPreference(
        AppPreferences.keyWorkoutVibrationTimeEveryWorkTime
    );
    // Same text and range setup for the "every" work time field.
    everyWorkTimePreference.setText(
        String.valueOf(
            SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_vibration_time_every_work_time),
                AppPreferences.getVibrationTimeEveryWorkTime(tabata),
                ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_min_value),
                ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_max_value)
            )
        )
    );
    everyWorkTimePreference.getEditText().setFilters(SettingsFragment.appendInputFilter(
        everyWorkTimePreference.getEditText().getFilters(),
        new NumberRangeInputFilter(
            ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_min_value),
            ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_max_value
            ))));
    everyWorkTimePreference.setOnPreferenceChangeListener(this);

    everyEachEnabledPreference = (TwoStatePreference) findPreference(
        AppPreferences.keyWorkoutVibrationTimeEveryEach
    );
    everyEachEnabledPreference.setChecked(AppPreferences.isVibrationTimeEveryEach(tabata));
    everyEachEnabledPreference.setOnPreferenceChangeListener(this);

    everyEachTimePreference = (EditTextPreference) findPreference(
        AppPreferences.keyWorkoutVibrationTimeEveryEachTime
    );
    everyEachTimePreference.setText(
        String.valueOf(
            SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_vibration_time_every_each_time),
                AppPreferences.getVibrationTimeEveryEachTime(tabata),
                ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_min_value),
                ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_max_value)
            )
        )
    );
    everyEachTimePreference.getEditText().setFilters(SettingsFragment.appendInputFilter(
        everyEachTimePreference.getEditText().getFilters(),
        new NumberRangeInputFilter(
            ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_min_value),
            ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_max_value
            ))));
    everyEachTimePreference.setOnPreferenceChangeListener(this);

    // The two every-second toggles have no paired time field, so only their checked state is
    // bound.
    everySecondWorkPreference = (TwoStatePreference) findPreference(
        AppPreferences.workoutVibrationEverySecondWork
    );
    everySecondWorkPreference.setChecked(AppPreferences.getVibrationEverySecondWork(tabata));
    everySecondWorkPreference.setOnPreferenceChangeListener(this);

    everySecondEachPreference = (TwoStatePreference) findPreference(
        AppPreferences.workoutVibrationEverySecondEach
    );
    everySecondEachPreference.setChecked(AppPreferences.getVibrationEverySecondEach(tabata));
    everySecondEachPreference.setOnPreferenceChangeListener(this);
  }

  /**
   * The three work time fields depend on their toggle. When it is on, the summary shows the
   * formatted stored value. When it is off, it shows the shared useEachIntervalTimeSummary text.
   * For example, with the last-seconds work toggle off, that field shows the shared text whatever
   * number is stored. The three "each" fields always show their formatted value.
   */
  private void updateSummaries() {
    if (tabata == null) {
      logMissingTabata("4");
      return;
    }

    if (AppPreferences.getVibrationLastSecondsWork(tabata)) {
      lastSecondsWorkTimePreference.setSummary(
          WorkoutChangedSettingsFragment.getSettingSummary(
              R.string.title_vibration_last_seconds_work_time,
              AppPreferences.getVibrationLastSecondsWorkTime(tabata),
              tabata
          )
      );
    } else {
      lastSecondsWorkTimePreference.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
    }

    // The "each" summaries do not look at any toggle; they always show the stored value.
    lastSecondsEachTimePreference.setSummary(
        WorkoutChangedSettingsFragment.getSettingSummary(
            R.string.title_for_summary_vibration_last_seconds_each_time,
            AppPreferences.getVibrationLastSecondsEachTime(tabata),
            tabata
        )
    );

    if (AppPreferences.getVibrationTimeLeftWork(tabata)) {
      timeLeftWorkTimePreference.setSummary(
          WorkoutChangedSettingsFragment.getSettingSummary(
              R.string.title_vibration_time_left_work_time,
              AppPreferences.getVibrationTimeLeftWorkTime(tabata),
              tabata
          )
      );
    } else {
      timeLeftWorkTimePreference.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
    }

    timeLeftEachTimePreference.setSummary(
        WorkoutChangedSettingsFragment.getSettingSummary(
            R.string.title_for_summary_vibration_time_left_each_time,
            AppPreferences.getVibrationTimeLeftEachTime(tabata),
            tabata
        )
    );

    if (AppPreferences.getVibrationTimeEveryWork(tabata)) {
      everyWorkTimePreference.setSummary(
          WorkoutChangedSettingsFragment.getSettingSummary(
              R.string.title_vibration_time_every_work_time,
              AppPreferences.getVibrationTimeEveryWorkTime(tabata),
              tabata
          )
      );
    } else {
      everyWorkTimePreference.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
    }

    everyEachTimePreference.setSummary(
        WorkoutChangedSettingsFragment.getSettingSummary(
            R.string.title_for_summary_vibration_time_every_each_time,
            AppPreferences.getVibrationTimeEveryEachTime(tabata),
            tabata
        )
    );
  }

  @Override
  public void onResume() {
    super.onResume();
    // Logs the screen view each time the fragment becomes visible, not only on first creation.
    Analytics.logScreenView(getActivity(), "s_workout_settings_vibration");

    // Same import-flag check, run again on every resume. Unlike onCreate, there is no early return
    // after finish().
    if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
      if (getTabataId() >= 0 && TabataStorage.findById(getTabataId()) == null) {
        try {
          getActivity().finish();
        } catch (Throwable throwable) {
          Analytics.logExceptionWithResId("1347", throwable, R.string.message_unknown_error);
        }
      } else {
        AppPreferences.setImportUpdateWorkoutEditScreen(false);
      }
    }
  }

  @Override
  public boolean onPreferenceChange(final Preference preference, final Object newValue) {
    // Returning false rejects the change, so the preference keeps its previous value.
    if (newValue == null) {
      Logger.d("newValue == null");
      return false;
    }

    if (tabata == null) {
      logMissingTabata("5");
      return false;
    }

    try {
      // The keys are read into finals while the fields are still set. The delayed task can then
      // compare keys even if the fields are nulled before it runs. A null field here throws and is
      // caught below.
      final String key = preference.getKey();
      final String lastSecondsWorkTimeKey = lastSecondsWorkTimePreference.getKey();
      final String lastSecondsEachTimeKey = lastSecondsEachTimePreference.getKey();
      final String timeLeftWorkTimeKey = timeLeftWorkTimePreference.getKey();
      final String timeLeftEachTimeKey = timeLeftEachTimePreference.getKey();
      final String everyWorkTimeKey = everyWorkTimePreference.getKey();
      final String everyEachTimeKey = everyEachTimePreference.getKey();
      // The six numeric fields are not saved here. The raw text could be out of range, so
      // applyPreferenceChange stores the validated value instead.
      if (key.equals(lastSecondsWorkTimeKey) ||
          key.equals(lastSecondsEachTimeKey) ||
          key.equals(timeLeftWorkTimeKey) ||
          key.equals(timeLeftEachTimeKey) ||
          key.equals(everyWorkTimeKey) ||
          key.equals(everyEachTimeKey)) {

        // saved after validation in applyPreferenceChange()
      } else {
        // Toggles and any other key are stored as the string form of the new value; for example,
        // Boolean true is saved as "true".
        AppPreferences.putSetting(tabata, key, newValue.toString());
      }

      // Marks the workout as edited on the host, which must be a WorkoutSettingsActivity for this
      // cast to succeed.
      if (getActivity() != null) {
        ((WorkoutSettingsActivity) getActivity()).markSettingsChanged();
      } else {
        logMissingActivity(false, "1");
      }

      // Posted 32 ms later so that it runs after the framework, once this method returns true, has
      // applied the raw value to the preference. The validated text set in applyPreferenceChange
      // then replaces the raw text instead of being overwritten by it.
      AppUtils.postDelayed(
          () -> applyPreferenceChange(key, lastSecondsWorkTimeKey, lastSecondsEachTimeKey,
              timeLeftWorkTimeKey, timeLeftEachTimeKey, everyWorkTimeKey, everyEachTimeKey,
              newValue, preference), 32);
    } catch (Throwable throwable) {
      Analytics.logExceptionWithResId("587", throwable, R.string.message_unknown_error);
    }

    // Returns true even when an exception was caught, so the framework still accepts the raw
    // value.
    return true;
  }

  /**
   * Two kinds of keys are handled here. For a numeric time key, the value is validated, stored,
   * written back to the field and shown in that field's summary. For one of the three work
   * toggles, the summary of its paired time field is recomputed. Other keys need no further UI
   * change, because their value was already saved in onPreferenceChange.
   */
  private void applyPreferenceChange(String key, String lastSecondsWorkTimeKey,
      String lastSecondsEachTimeKey, String timeLeftWorkTimeKey, String timeLeftEachTimeKey,
      String everyWorkCriticalTimeKey, String everyEachCriticalTimeKey, Object newValue,
      Preference preference) {
    try {
      if (key.equals(lastSecondsWorkTimeKey) ||
          key.equals(lastSecondsEachTimeKey) ||
          key.equals(timeLeftWorkTimeKey) ||
          key.equals(timeLeftEachTimeKey) ||
          key.equals(everyWorkCriticalTimeKey) ||
          key.equals(everyEachCriticalTimeKey)) {
        // getKeyResource maps the preference key to the global settings key that
        // SettingsFragment.getValidValue validates against.
        int value = SettingsFragment.getValidValue(
            getKeyResource(key),
            newValue.toString(),
            false
        );
        // The validated value is stored, not the raw input. Only the six EditTextPreference keys
        // reach this branch, which is what the cast relies on.
        AppPreferences.putSetting(tabata, key, String.valueOf(value));
        ((EditTextPreference) preference).setText(String.valueOf(value));

        // The null checks cover the view having been destroyed, and the fields cleared, before
        // this delayed task ran. Each summary is built from the validated value just stored.
        if (lastSecondsWorkTimePreference != null && key.equals(lastSecondsWorkTimeKey)) {
          lastSecondsWorkTimePreference.setSummary(
              WorkoutChangedSettingsFragment.getSettingSummary(
                  R.string.title_vibration_last_seconds_work_time,
                  String.valueOf(value),
                  tabata
              )
          );
        }
        if (lastSecondsEachTimePreference != null && key.equals(lastSecondsEachTimeKey)) {
          lastSecondsEachTimePreference.setSummary(
              WorkoutChangedSettingsFragment.getSettingSummary(
                  R.string.title_for_summary_vibration_last_seconds_each_time,
                  String.valueOf(value),
                  tabata
              )
          );
        }
        if (timeLeftWorkTimePreference != null && key.equals(timeLeftWorkTimeKey)) {
          timeLeftWorkTimePreference.setSummary(
              WorkoutChangedSettingsFragment.getSettingSummary(
                  R.string.title_vibration_time_left_work_time,
                  String.valueOf(value),
                  tabata
              )
          );
        }
        if (timeLeftEachTimePreference != null && key.equals(timeLeftEachTimeKey)) {
          timeLeftEachTimePreference.setSummary(
              WorkoutChangedSettingsFragment.getSettingSummary(
                  R.string.title_for_summary_vibration_time_left_each_time,
                  String.valueOf(value),
                  tabata
              )
          );
        }
        if (everyWorkTimePreference != null && key.equals(everyWorkCriticalTimeKey)) {
          everyWorkTimePreference.setSummary(
              WorkoutChangedSettingsFragment.getSettingSummary(
                  R.string.title_vibration_time_every_work_time,
                  String.valueOf(value),
                  tabata
              )
          );
        }
        if (everyEachTimePreference != null && key.equals(everyEachCriticalTimeKey)) {
          everyEachTimePreference.setSummary(
              WorkoutChangedSettingsFragment.getSettingSummary(
                  R.string.title_for_summary_vibration_time_every_each_time,
                  String.valueOf(value),
                  tabata
              )
          );
        }
      } else if (lastSecondsWorkEnabledPreference != null &&
          lastSecondsWorkTimePreference != null &&
          key.equals(lastSecondsWorkEnabledPreference.getKey())) {

        // The toggle was already saved in onPreferenceChange, so this read reflects the new state.
        // Switching it off shows the shared interval text; switching it on shows the stored time.
        if (AppPreferences.getVibrationLastSecondsWork(tabata)) {
          lastSecondsWorkTimePreference.setSummary(
              WorkoutChangedSettingsFragment.getSettingSummary(
                  R.string.title_vibration_last_seconds_work_time,
                  AppPreferences.getVibrationLastSecondsWorkTime(tabata),
                  tabata
              )
          );
        } else {
          lastSecondsWorkTimePreference.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
        }
      } else if (timeLeftWorkEnabledPreference != null &&
          timeLeftWorkTimePreference != null &&
          key.equals(timeLeftWorkEnabledPreference.getKey())) {

        // Same summary switch for the time-left work field when its toggle changes.
        if (AppPreferences.getVibrationTimeLeftWork(tabata)) {
          timeLeftWorkTimePreference.setSummary(
              WorkoutChangedSettingsFragment.getSettingSummary(
                  R.string.title_vibration_time_left_work_time,
                  AppPreferences.getVibrationTimeLeftWorkTime(tabata),
                  tabata
              )
          );
        } else {
          timeLeftWorkTimePreference.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
        }
      } else if (everyWorkEnabledPreference != null &&
          everyWorkTimePreference != null &&
          key.equals(everyWorkEnabledPreference.getKey())) {

        // Same summary switch for the "every" work field when its toggle changes.
        if (AppPreferences.getVibrationTimeEveryWork(tabata)) {
          everyWorkTimePreference.setSummary(
              WorkoutChangedSettingsFragment.getSettingSummary(
                  R.string.title_vibration_time_every_work_time,
                  AppPreferences.getVibrationTimeEveryWorkTime(tabata),
                  tabata
              )
          );
        } else {
          everyWorkTimePreference.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
        }
      }
    } catch (Throwable throwable) {
      // Any failure in the delayed update is only logged; the raw value stays in the field.
      Analytics.logExceptionWithResId("588", throwable, R.string.message_unknown_error);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow behaves like the back button. A missing activity is logged with a toast, and
    // the item still counts as handled.
    if (item.getItemId() == android.R.id.home) {
      if (getActivity() != null) {
        getActivity().onBackPressed();
      } else {
        logMissingActivity(true, "2");
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Listeners are detached when the view goes away. The fields are nulled so that delayed tasks
    // skip their UI updates, and a later onCreateView binds the preferences again.
    clearPreferenceListeners();
  }

  private void clearPreferenceListeners() {
    // A null first field means bindPreferences returned early (no workout) or the fields were
    // already cleared, so there is nothing to detach.
    if (startVibrationPreference == null)
      return;

    // The fields are cleared in the order they were bound. If binding stopped partway, the first
    // null field throws, the error is logged, and the remaining fields stay set.
    try {
      startVibrationPreference.setOnPreferenceChangeListener(null);
      startVibrationPreference = null;
      prevNextVibrationPreference.setOnPreferenceChangeListener(null);
      prevNextVibrationPreference = null;
      finishVibrationPreference.setOnPreferenceChangeListener(null);
      finishVibrationPreference = null;
      pauseVibrationPreference.setOnPreferenceChangeListener(null);
      pauseVibrationPreference = null;
      lastSecondsWorkEnabledPreference.setOnPreferenceChangeListener(null);
      lastSecondsWorkEnabledPreference = null;
      lastSecondsWorkTimePreference.setOnPreferenceChangeListener(null);
      lastSecondsWorkTimePreference = null;

      lastSecondsEachEnabledPreference.setOnPreferenceChangeListener(null);
      lastSecondsEachEnabledPreference = null;
      lastSecondsEachTimePreference.setOnPreferenceChangeListener(null);
      lastSecondsEachTimePreference = null;

      halfwayWorkPreference.setOnPreferenceChangeListener(null);
      halfwayWorkPreference = null;
      halfwayEachPreference.setOnPreferenceChangeListener(null);
      halfwayEachPreference = null;
      timeLeftWorkEnabledPreference.setOnPreferenceChangeListener(null);
      timeLeftWorkEnabledPreference = null;
      timeLeftWorkTimePreference.setOnPreferenceChangeListener(null);
      timeLeftWorkTimePreference = null;
      timeLeftEachEnabledPreference.setOnPreferenceChangeListener(null);
      timeLeftEachEnabledPreference = null;
      timeLeftEachTimePreference.setOnPreferenceChangeListener(null);
      timeLeftEachTimePreference = null;

      everyWorkEnabledPreference.setOnPreferenceChangeListener(null);
      everyWorkEnabledPreference = null;
      everyWorkTimePreference.setOnPreferenceChangeListener(null);
      everyWorkTimePreference = null;
      everyEachEnabledPreference.setOnPreferenceChangeListener(null);
      everyEachEnabledPreference = null;
      everyEachTimePreference.setOnPreferenceChangeListener(null);
      everyEachTimePreference = null;

      everySecondWorkPreference.setOnPreferenceChangeListener(null);
      everySecondWorkPreference = null;
      everySecondEachPreference.setOnPreferenceChangeListener(null);
      everySecondEachPreference = null;
    } catch (Throwable throwable) {
      Analytics.logException("586", throwable);
    }
  }

  /**
   * Maps a preference key to the global settings key string used to validate that value. Only the
   * six numeric time fields are recognised. Any other key is logged, throws in debug builds, and
   * returns an empty string in other builds.
   */
  private String getKeyResource(String workoutKey) {
    if (lastSecondsWorkTimePreference != null &&
        lastSecondsWorkTimePreference.getKey().equals(workoutKey)) {
      return ResourceUtils.getString(R.string.key_vibration_last_seconds_work_time);
    }

    if (lastSecondsEachTimePreference != null &&
        lastSecondsEachTimePreference.getKey().equals(workoutKey)) {
      return ResourceUtils.getString(R.string.key_vibration_last_seconds_each_time);
    }

    if (timeLeftWorkTimePreference != null &&
        timeLeftWorkTimePreference.getKey().equals(workoutKey)) {
      return ResourceUtils.getString(R.string.key_vibration_time_left_work_time);
    }

    if (timeLeftEachTimePreference != null &&
        timeLeftEachTimePreference.getKey().equals(workoutKey)) {
      return ResourceUtils.getString(R.string.key_vibration_time_left_each_time);
    }

    if (everyWorkTimePreference != null &&
        everyWorkTimePreference.getKey().equals(workoutKey)) {
      return ResourceUtils.getString(R.string.key_vibration_time_every_work_time);
    }

    if (everyEachTimePreference != null &&
        everyEachTimePreference.getKey().equals(workoutKey)) {
      return ResourceUtils.getString(R.string.key_vibration_time_every_each_time);
    }

    // Reached only when the key matches none of the six numeric fields, or when those fields were
    // already cleared.
    String errorMessage = "key for workoutKey " + workoutKey + " is not defined";
    Logger.d(errorMessage);
    Analytics.logException("1156", new IllegalStateException(errorMessage));
    if (AppUtils.isDebug()) {
      throw new IllegalStateException(errorMessage);
    }

    return "";
  }

  /**
   * showToast is true only on the home-button path. onPreferenceChange logs without showing the
   * user anything.
   */
  private void logMissingActivity(boolean showToast, String method) {
    String message = "activity == null in method " + method;
    Logger.d(message);
    Analytics.logException("208", new Exception(message));
    if (showToast) {
      ToastUtils.show(R.string.message_unknown_error);
    }
  }

  /**
   * Always shows the generic error toast. The method argument ("1" to "5") identifies which call
   * site found the workout missing.
   */
  private void logMissingTabata(String method) {
    String message = "tabata == null in method " + method;
    Logger.d(message);
    Analytics.logException("489", new Exception(message));
    ToastUtils.show(R.string.message_unknown_error);
  }

}
