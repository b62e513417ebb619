/*
 * Shows the app's lifetime workout counters, stored in AppPreferences, as read-only preference
 * summaries. It also offers two actions: sharing the counters as text and resetting them through a
 * confirmation dialog. onCreateView looks up the preferences and fills their summaries,
 * onPreferenceClick sends share and reset taps to their handlers, and onReset zeroes the counters
 * and refreshes the summaries. The reset dialog is found by tag when the fragment starts and
 * unhooked when it stops, so it only calls back while the fragment is started. The preference
 * fields are cleared when the view is destroyed and looked up again each time the view is created.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.dialog.ResetStatisticsDialog;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class StatisticsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, ResetStatisticsDialog.ResetListener {

    /**
     * A reusable buffer handed to TimeFormatter by both updateSummary and buildShareText, so time
     * formatting reuses one builder.
     */
    private final StringBuilder timeBuilder = new StringBuilder(8);

    private Preference tabatasCountPreference;
    private Preference cyclesCountPreference;
    private Preference tabatasTimePreference;
    private Preference workingTimePreference;
    private Preference intervalsCountPreference;
    private Preference intervalsInRepsPreference;
    private Preference repsCountPreference;
    private Preference sharePreference;
    private Preference resetPreference;

    /**
     * Set by createResetDialog or restored in onStart; onStop uses it to detach the listener.
     */
    private ResetStatisticsDialog resetDialog;

    // constructor

    public static StatisticsFragment newInstance() {
        return new StatisticsFragment();
    }

    // life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_statistics);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View result = super.onCreateView(inflater, container, savedInstanceState);

        setupActionBar();

        try {
            findPreferences();
            updateSummaries();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("151", t, R.string.message_unknown_error);
        }

        return result;
    }

    // views

    private void setupActionBar() {
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.title_tabata_statistics);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void findPreferences() {
        // All keys come from string resources. Only the share and reset entries get a click
        // listener, so the counter entries are display-only.
        tabatasCountPreference = findPreference(ResourceUtils.getString(R.string.key_statistics_tabatas_count));
        cyclesCountPreference = findPreference(ResourceUtils.getString(R.string.key_statistics_cycles_count));
        tabatasTimePreference = findPreference(ResourceUtils.getString(R.string.key_statistics_tabatas_time));
        workingTimePreference = findPreference(ResourceUtils.getString(R.string.key_statistics_working_time));
        intervalsCountPreference = findPreference(ResourceUtils.getString(R.string.key_statistics_intervals_count));
        intervalsInRepsPreference = findPreference(ResourceUtils.getString(R.string.key_statistics_intervals_count_in_reps_mode));
        repsCountPreference = findPreference(ResourceUtils.getString(R.string.key_statistics_reps_count));
        sharePreference = findPreference(ResourceUtils.getString(R.string.key_share_statistics));
        sharePreference.setOnPreferenceClickListener(this);
        resetPreference = findPreference(ResourceUtils.getString(R.string.key_reset_statistics));
        resetPreference.setOnPreferenceClickListener(this);
    }

    private void updateSummaries() {
        updateSummary(tabatasCountPreference);
        updateSummary(cyclesCountPreference);
        updateSummary(tabatasTimePreference);
        updateSummary(workingTimePreference);
        updateSummary(intervalsCountPreference);
        updateSummary(intervalsInRepsPreference);
        updateSummary(repsCountPreference);
    }

    private void updateSummary(final Preference preference) {
        try {
            String summary = "";
            final String key = preference.getKey();

            // The preference is identified by comparing its key with each field's key, so all
            // seven counter fields must be set before this runs.
            if (key.equals(tabatasCountPreference.getKey())) {
                summary = String.valueOf(AppPreferences.getStartedTabatasCount());
            } else if (key.equals(cyclesCountPreference.getKey())) {
                summary = String.valueOf(AppPreferences.getTotalCyclesCount());
            } else if (key.equals(tabatasTimePreference.getKey())) {
                // Total times are stored as long seconds and narrowed to int for the formatter;
                // the final true argument is passed through unchanged.
                summary = TimeFormatter.formatHmsTime(timeBuilder, (int) AppPreferences.getTotalTabatasTimeInSeconds(), true);
            } else if (key.equals(workingTimePreference.getKey())) {
                summary = TimeFormatter.formatHmsTime(timeBuilder, (int) AppPreferences.getTotalWorkingTimeInSeconds(), true);
            } else if (key.equals(intervalsCountPreference.getKey())) {
                summary = String.valueOf(AppPreferences.getTotalIntervalsCount());
            } else if (key.equals(intervalsInRepsPreference.getKey())) {
                summary = String.valueOf(AppPreferences.getTotalIntervalsCountInRepsMode());
            } else if (key.equals(repsCountPreference.getKey())) {
                summary = String.valueOf(AppPreferences.getTotalRepsCount());
            } else {
                Logger.d("Need to implement summary update for " + preference.getKey());
            }

            preference.setSummary(summary);
        } catch (Throwable t) {
            Analytics.logException("152", t);
        }
    }

    private ResetStatisticsDialog createResetDialog() {
        // A new dialog is made for each show, and it is kept in the field so onStop can detach it
        // later.
        resetDialog = ResetStatisticsDialog.newInstance();
        resetDialog.setListener(this);
        return resetDialog;
    }

    // lifecycle

    @Override
    public void onStart() {
        super.onStart();

        // After the activity is recreated, the FragmentManager restores a dialog that was open,
        // but without its listener. Finding it by the tag used in showResetDialog and setting the
        // listener again lets a later confirmation reach onReset.
        resetDialog = findDialogByTag(getFragmentManager(), "tag_reset_statistics");
        if (resetDialog != null) {
            resetDialog.setListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(getActivity(), "s_settings_tabata_statistics");
    }

    @Override
    public void onStop() {
        // Paired with onStart, so the dialog holds a listener only while this fragment is started.
        if (resetDialog != null) {
            resetDialog.setListener(null);
        }

        super.onStop();
    }

    // utils

    private <T extends Fragment> T findDialogByTag(final FragmentManager manager, final String tag) {
        // Unchecked cast to whatever type the caller expects; returns null when no fragment has
        // that tag.
        return (T) manager.findFragmentByTag(tag);
    }

    // interface OnPreferenceClickListener

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        try {
            final String key = preference.getKey();

            // A share failure gets its own share-error toast, while any other failure falls
            // through to the outer catch and the general error message.
            if (key.equals(sharePreference.getKey())) {
                try {
                    shareStatistics();
                } catch (Throwable t) {
                    Analytics.logException("153", t);
                    ToastUtils.show(R.string.message_share_error);
                }

            } else if (key.equals(resetPreference.getKey())) {
                showResetDialog();
            }

        } catch (Throwable t) {
            Analytics.logExceptionWithResId("931", t, R.string.message_unknown_error);
        }

        // Always reports the click as handled, including when handling it threw.
        return true;
    }

    // share

    private void shareStatistics() {
        // Sends plain text through the system chooser, with the statistics title as the subject.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, ResourceUtils.getString(R.string.share_statistics_title));
        intent.putExtra(Intent.EXTRA_TEXT, buildShareText());
        startActivity(Intent.createChooser(intent, ResourceUtils.getString(R.string.share_with)));
    }

    private String buildShareText() {
        // Builds one "title: value" line per counter in the same order as the screen, with a
        // newline after each line except the last. Times use the same formatter as the summaries.
        final StringBuilder b = new StringBuilder(300);

        b.append(ResourceUtils.getString(R.string.title_statistics_tabatas_count)).append(": ")
                .append(AppPreferences.getStartedTabatasCount()).append("\n");
        b.append(ResourceUtils.getString(R.string.title_statistics_cycles_count)).append(": ")
                .append(AppPreferences.getTotalCyclesCount()).append("\n");
        b.append(ResourceUtils.getString(R.string.title_statistics_tabatas_time)).append(": ")
                .append(TimeFormatter.formatHmsTime(timeBuilder, (int) AppPreferences.getTotalTabatasTimeInSeconds(), true)).append("\n");
        b.append(ResourceUtils.getString(R.string.title_statistics_working_time)).append(": ")
                .append(TimeFormatter.formatHmsTime(timeBuilder, (int) AppPreferences.getTotalWorkingTimeInSeconds(), true)).append("\n");
        b.append(ResourceUtils.getString(R.string.title_statistics_intervals_count)).append(": ")
                .append(AppPreferences.getTotalIntervalsCount()).append("\n");
        b.append(ResourceUtils.getString(R.string.title_statistics_intervals_count_in_reps_mode)).append(": ")
                .append(AppPreferences.getTotalIntervalsCountInRepsMode()).append("\n");
        b.append(ResourceUtils.getString(R.string.title_statistics_reps_count)).append(": ")
                .append(AppPreferences.getTotalRepsCount());

        // The counter block is inserted into the share message template together with a store link
        // built from the package name and a fixed iOS link.
        return ResourceUtils.getString(R.string.share_statistics_message, b.toString(),
                ResourceUtils.getString(R.string.share_app_link, AppUtils.getPackageName()),
                ResourceUtils.getString(R.string.ios_app_link));
    }

    // reset

    private void showResetDialog() {
        try {
            createResetDialog().show(getFragmentManager(), "tag_reset_statistics");
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("154", t, R.string.message_unknown_error);
        }
    }

    // interface ResetListener

    @Override
    public void onReset() {
        // All seven counters are zeroed through one editor and saved in a single apply. apply
        // updates the in-memory values at once, so the refresh below already reads zeros.
        final SharedPreferences.Editor editor = AppPreferences.newEditor();
        AppPreferences.setStartedTabatasCount(editor, 0);
        AppPreferences.setTotalCyclesCount(editor, 0);
        AppPreferences.setTotalTabatasTimeInSeconds(editor, 0L);
        AppPreferences.setTotalWorkingTimeInSeconds(editor, 0L);
        AppPreferences.setTotalIntervalsCount(editor, 0);
        AppPreferences.setTotalIntervalsCountInRepsMode(editor, 0);
        AppPreferences.setTotalRepsCount(editor, 0);
        // The setters receive the editor as given, so the null check only guards the final apply.
        if (editor != null) editor.apply();

        try {
            updateSummaries();
        } catch (final Throwable t) {
            Analytics.logExceptionWithResId("155", t, R.string.message_unknown_error);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releasePreferences();
    }

    /**
     * Drops every preference reference and unhooks the click listeners. If findPreferences had
     * failed, the null share or reset entry throws here, and that error is logged.
     */
    private void releasePreferences() {
        try {
            tabatasCountPreference = null;
            cyclesCountPreference = null;
            tabatasTimePreference = null;
            workingTimePreference = null;
            intervalsCountPreference = null;
            intervalsInRepsPreference = null;
            repsCountPreference = null;
            // Each time onCreateView runs, findPreferences attaches the click listeners again.
            sharePreference.setOnPreferenceClickListener(null);
            sharePreference = null;
            resetPreference.setOnPreferenceClickListener(null);
            resetPreference = null;
        } catch (Throwable t) {
            Analytics.logException("156", t);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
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
     * Logs the missing activity with a tag naming the call site; the caller decides whether the
     * user also sees the error toast.
     */
    private void reportNullActivity(final boolean isShowToast, final String where) {
        final String errorMessage = "activity == null in method " + where;
        Logger.d(errorMessage);
        Analytics.logException("437", new Exception(errorMessage));
        if (isShowToast) ToastUtils.show(R.string.message_unknown_error);
    }
}
