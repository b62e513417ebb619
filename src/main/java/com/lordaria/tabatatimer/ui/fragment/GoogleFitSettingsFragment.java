/*
 * Shows the Google Fit settings screen and keeps the summaries of its two preferences in step with
 * their values: a text preference for a name and a list preference for an activity. onCreate loads
 * the preference XML. onCreateView then looks up both preferences, makes this fragment their
 * change listener and writes the first summaries. Edits arrive in onPreferenceChange, which posts
 * its follow-up work 32 ms later so that it runs after the framework has stored the new value, and
 * onDestroyView detaches and clears both preferences. Failures in these steps are caught and
 * reported through Analytics, so they do not crash the screen.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.os.Bundle;
import android.preference.EditTextPreference;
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
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class GoogleFitSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Both fields are set in initPreferences and cleared in releasePreferences, so they are
     * non-null only while the view exists.
     */
    private EditTextPreference namePreference;
    private ListPreference activityPreference;

    public static GoogleFitSettingsFragment newInstance() {
        return new GoogleFitSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML has to be loaded here, before onCreateView, because initPreferences finds its
        // keys with findPreference.
        addPreferencesFromResource(R.xml.preferences_google_fit);
        // Without this, onOptionsItemSelected never receives the Up item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        setupActionBar();

        // If looking up or summarising the preferences fails, the failure is reported and the view
        // is still returned, with its summaries left unset.
        try {
            initPreferences();
            updateSummaries();
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("119", e, R.string.message_unknown_error);
        }

        return view;
    }

    private void setupActionBar() {
        // The host has to be an AppCompatActivity, because this cast runs outside the try in
        // onCreateView.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_setup_google_fit);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initPreferences() {
        // The casts rely on the XML declaring these keys with these types; a missing key gives
        // null, the next call throws, and onCreateView catches that.
        namePreference = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_google_fit_name));
        namePreference.setOnPreferenceChangeListener(this);

        activityPreference = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_google_fit_activity));
        activityPreference.setOnPreferenceChangeListener(this);
    }

    private void updateSummaries() {
        // The stored name goes through checkName in silent mode, so an empty stored value shows
        // the default name without a toast when the screen opens.
        updateNameSummary(namePreference, checkName(AppPreferences.getGoogleFitName(), true));
        updateSummary(activityPreference);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(getActivity(), "s_settings_google_fit");
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Returning false rejects the change, so the preference keeps its old value.
        if (newValue == null) {
            Logger.d("newValue == null");
            return false;
        }

        try {
            final String key = preference.getKey();

            if (key.equals(namePreference.getKey())) {
                final String name = checkName(newValue.toString().trim(), false);
                // Returning true lets the framework store the raw text first; 32 ms later
                // setNameValue replaces it with the checked name. For example, typing "  Run "
                // ends up stored and summarised as "Run", and input that checkName treats as empty
                // is replaced by the default name, with a toast.
                AppUtils.postDelayed(() -> setNameValue(preference, name), 32);
            } else if (key.equals(activityPreference.getKey())) {
                // ListPreference.getEntry reads the stored value, and that value changes only
                // after this method returns true, so the summary is refreshed later instead of
                // here.
                AppUtils.postDelayed(() -> updateSummaryLater(preference), 32);
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("122", e, R.string.message_unknown_error);
        }

        return true;
    }

    private void setNameValue(final Preference preference, final String newValue) {
        try {
            ((EditTextPreference) preference).setText(newValue);
            updateNameSummary(preference, newValue);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("120", e, R.string.message_unknown_error);
        }
    }

    private void updateSummaryLater(final Preference preference) {
        try {
            updateSummary(preference);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("121", e, R.string.message_unknown_error);
        }
    }

    /**
     * Public and static so that other code can apply the same rule; silent controls only the
     * toast, and the default name is substituted either way.
     */
    public static String checkName(String name, boolean silent) {
        if (AppUtils.isEmpty(name)) {
            name = ResourceUtils.getString(R.string.default_google_fit_name);
            if (!silent) {
                ToastUtils.show(R.string.message_can_not_be_empty);
            }
        }

        return name;
    }

    private void updateNameSummary(final Preference preference, final String name) {
        try {
            // The name is placed into a formatted summary string resource.
            preference.setSummary(ResourceUtils.getFormattedString(R.string.summary_google_fit_name, new Object[]{name}));
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("123", e, R.string.message_unknown_error);
        }
    }

    private void updateSummary(final Preference preference) {
        try {
            String summary;

            // Only list preferences get a real summary, the entry label of their current value;
            // any other type gets an empty summary and a debug log line.
            if (preference instanceof ListPreference) {
                summary = (String) ((ListPreference) preference).getEntry();
            } else {
                summary = "";
                Logger.d("Need to implement summary update for " + preference.getKey());
            }

            preference.setSummary(summary);
        } catch (Throwable e) {
            Analytics.logException("124", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The Up button acts like the system back press, and the event counts as handled even
            // when there is no activity.
            case android.R.id.home:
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
    public void onDestroyView() {
        super.onDestroyView();
        releasePreferences();
    }

    private void releasePreferences() {
        try {
            // The listeners are detached before the fields are cleared, so no later change
            // callback can reach the null fields; a callback that is already posted keeps its own
            // reference to the preference.
            namePreference.setOnPreferenceChangeListener(null);
            namePreference = null;

            activityPreference.setOnPreferenceChangeListener(null);
            activityPreference = null;
        } catch (Throwable e) {
            Analytics.logException("125", e);
        }
    }

    private void logNullActivity(boolean showToast, String method) {
        // Reports a synthetic exception tagged with the caller's label and can also show an error
        // toast.
        final String msg = "activity == null in method " + method;
        Logger.d(msg);
        Analytics.logException("1233", new Exception(msg));

        if (showToast) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }
}
