/*
 * Builds the timer-screen settings page from an XML preference hierarchy and keeps its summaries,
 * default markers and premium-gated option in step with the stored app preferences. onCreate loads
 * the hierarchy once, and onCreateView looks each preference up into a field, registers this
 * fragment as change or click listener and fills the summaries. onDestroyView detaches those
 * listeners and nulls the fields. onPreferenceChange mostly posts follow-up work through
 * AppUtils.postDelayed so that it runs after the framework has stored the new value, and each
 * posted callback checks a field for null so it does nothing once the view is gone. A flag set
 * when the purchase screen is launched makes onStart refresh the menu and the premium-gated
 * setting on return.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.LocalizedStrings;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.NumberRangeInputFilter;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * <p>Timer Settings fragment.</p>
 */
public class TimerSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Fields are filled by initPreferences on every view creation and nulled by clearPreferences
     * in onDestroyView. Posted callbacks test some of them for null to detect a destroyed view.
     */
    private ListPreference timerSizePreference, imageSizePreference;
    private TwoStatePreference dontShowIntervalNamePreference, dontShowIntervalNumberPreference;
    /**
     * Only enabled or disabled and given a summary in updateSummaries; no listener is registered,
     * so clearPreferences just drops the reference.
     */
    private Preference useCondensedFontPreference;
    /**
     * Looked up as a plain Preference but reset through a TwoStatePreference cast in
     * restoreDefaults. Its change clears the cached timer.
     */
    private Preference cyclesForCustomIntervalsPreference;
    private ListPreference topLeftButtonPreference, topRightButtonPreference, bottomLeftButtonPreference,
            bottomRightButtonPreference, tapOnScreenActionPreference;
    private EditTextPreference prevNextDelayTimePreference;
    private Preference setupColorsPreference;
    /**
     * Stays null when the preference is removed for background-start restrictions, so
     * updateOpenTimerScreenAfterFinish and restoreDefaults skip it.
     */
    private TwoStatePreference openTimerScreenAfterFinishPreference;
    private Preference restorePreference;
    /**
     * Set when the premium item launches the purchase screen; onStart consumes it once, on the
     * next start, and resets it.
     */
    private boolean purchasesOpened;
    /**
     * Wall-clock time of the last options-menu tap, used to drop taps arriving within 500 ms of
     * the previous one.
     */
    private long lastMenuClickTime;

    /**
     * Creates a new TimerSettingsFragment.
     *
     * @return a new TimerSettingsFragment.
     */
    public static TimerSettingsFragment newInstance() {
        return new TimerSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The hierarchy is inflated here, once per fragment instance, while lookups and listeners
        // are set up in onCreateView. A recreated view therefore finds the same preference
        // objects, already marked as default, again.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_timer_screen);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Any failure while wiring or summarising, such as a missing key or a cast that no longer
        // matches the XML, is logged with an error message instead of aborting view creation. The
        // view is still returned.
        setupActionBar();
        try {
            initPreferences();
            updateSummaries();
        } catch (Throwable ex) { // catches all exceptions
            Analytics.logExceptionWithResId("529", ex, R.string.message_unknown_error);
        }
        return view;
    }

    private void setupActionBar() {
        // The cast assumes the host is an AppCompatActivity; without a support action bar the
        // title and up arrow are simply not set.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_setup_timer_screen);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initPreferences() {
        // Each list preference gets its default entry marked before the listener is attached, so
        // the entry text already carries the label when updateSummaries later reads it.
        timerSizePreference = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_timer_size));
        markDefaultEntry(timerSizePreference, R.string.default_timer_size);
        timerSizePreference.setOnPreferenceChangeListener(this);

        imageSizePreference = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_image_size));
        markDefaultEntry(imageSizePreference, R.string.default_image_size);
        imageSizePreference.setOnPreferenceChangeListener(this);

        // Both interval display switches share one listener path, because their summaries depend
        // on each other.
        dontShowIntervalNamePreference = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_dont_show_interval_name));
        dontShowIntervalNamePreference.setOnPreferenceChangeListener(this);

        dontShowIntervalNumberPreference = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_dont_show_interval_number));
        dontShowIntervalNumberPreference.setOnPreferenceChangeListener(this);

        // Looked up without a listener: its enabled state and summary are set in updateSummaries
        // from AppPreferences.canUseCondensedFont.
        useCondensedFontPreference = findPreference(ResourceUtils.getString(R.string.key_use_condensed_font));

        cyclesForCustomIntervalsPreference = findPreference(ResourceUtils.getString(R.string.key_cycles_for_custom_intervals));
        cyclesForCustomIntervalsPreference.setOnPreferenceChangeListener(this);

        topLeftButtonPreference = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_top_left_button));
        markDefaultEntry(topLeftButtonPreference, R.string.default_top_left_button);
        topLeftButtonPreference.setOnPreferenceChangeListener(this);

        topRightButtonPreference = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_top_right_button));
        markDefaultEntry(topRightButtonPreference, R.string.default_top_right_button);
        topRightButtonPreference.setOnPreferenceChangeListener(this);

        bottomLeftButtonPreference = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_bottom_left_button));
        markDefaultEntry(bottomLeftButtonPreference, R.string.default_bottom_left_button);
        bottomLeftButtonPreference.setOnPreferenceChangeListener(this);

        bottomRightButtonPreference = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_bottom_right_button));
        markDefaultEntry(bottomRightButtonPreference, R.string.default_bottom_right_button);
        bottomRightButtonPreference.setOnPreferenceChangeListener(this);

        tapOnScreenActionPreference = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_tap_on_screen_action));
        markDefaultEntry(tapOnScreenActionPreference, R.string.default_tap_on_screen_action);
        tapOnScreenActionPreference.setOnPreferenceChangeListener(this);

        prevNextDelayTimePreference = (EditTextPreference) findPreference(ResourceUtils.getString(R.string.key_prev_next_delay_time));
        // Keeps any filters the edit text already has and appends a range filter built from the
        // min and max integer resources, so typed delays outside that range are filtered at input.
        prevNextDelayTimePreference.getEditText().setFilters(SettingsFragment.appendInputFilter(prevNextDelayTimePreference.getEditText().getFilters(),
                new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.prev_next_delay_time_min_value),
                        ResourceUtils.getInteger(R.integer.prev_next_delay_time_max_value))));
        prevNextDelayTimePreference.setOnPreferenceChangeListener(this);

        setupColorsPreference = findPreference(ResourceUtils.getString(R.string.key_setup_colors));
        setupColorsPreference.setOnPreferenceClickListener(this);

        // On systems restricting background activity starts the switch is taken out of the
        // hierarchy and its field stays null. Otherwise it is only looked up; it has no listener.
        if (AppUtils.hasBackgroundActivityStartRestrictions()) {
            removeOpenTimerScreenAfterFinish();
        } else {
            openTimerScreenAfterFinishPreference = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_open_timer_screen_after_finish));
        }
        restorePreference = findPreference(ResourceUtils.getString(R.string.key_timer_screen_restore));
        restorePreference.setOnPreferenceClickListener(this);
    }

    // Appends the "default" label to the entry that matches the default value.
    private void markDefaultEntry(ListPreference preference, int defaultValueResId) {
        // Works on the live entries array: with entries {"Small", "Medium", "Large"} and a default
        // value whose index is 1, entry 1 becomes "Medium" followed by the default label. A
        // missing default value yields index -1 and nothing changes.
        int index = preference.findIndexOfValue(ResourceUtils.getString(defaultValueResId));
        CharSequence[] entries = preference.getEntries();
        if (index >= 0 && entries != null && index < entries.length && entries[index] != null) {
            String entry = entries[index].toString();
            // Guards against a second append when onCreateView runs again on preference objects
            // that were already marked.
            if (!entry.endsWith(LocalizedStrings.defaultCaptionLabel)) {
                entries[index] = entry + LocalizedStrings.defaultCaptionLabel;
                preference.setEntries(entries);
            }
        }
    }

    private void updateSummaries() {
        // List summaries show the selected entry with the default label stripped, via
        // updateListSummary.
        updateListSummary(timerSizePreference);
        updateListSummary(imageSizePreference);
        updateListSummary(topLeftButtonPreference);
        updateListSummary(topRightButtonPreference);
        updateListSummary(bottomLeftButtonPreference);
        updateListSummary(bottomRightButtonPreference);
        updateListSummary(tapOnScreenActionPreference);

        EditTextPreference pref = prevNextDelayTimePreference;
        // The stored delay is checked against the same min and max resources as the input filter
        // before it is shown as a plural time summary.
        int value = SettingsFragment.getValidValue(pref.getKey(), AppPreferences.getPrevNextDelayTime(),
                ResourceUtils.getInteger(R.integer.prev_next_delay_time_min_value),
                ResourceUtils.getInteger(R.integer.prev_next_delay_time_max_value));
        SettingsFragment.setFormattedSummary(pref, R.plurals.summary_time, value);

        updateIntervalNameNumberSummaries();

        updateOpenTimerScreenAfterFinish();

        // Condensed font depends on AppPreferences.canUseCondensedFont; when it is false the
        // switch is disabled and an explanatory summary replaces the normal one.
        boolean enabled = AppPreferences.canUseCondensedFont();
        useCondensedFontPreference.setEnabled(enabled);
        useCondensedFontPreference.setSummary((enabled ? R.string.summary_use_condensed_font : R.string.summary_use_condensed_font_disabled));
    }

    /**
     * Errors are logged and swallowed, so one failing summary never stops the caller from updating
     * the others.
     */
    private void updateListSummary(Preference preference) {
        try {
            String value;
            if (preference instanceof ListPreference) {
                // getEntry is the label of the current value, or null when no value is selected;
                // the isEmpty check covers that case before the label search.
                value = (String) ((ListPreference) preference).getEntry();
                if (!AppUtils.isEmpty(value) && value.contains(LocalizedStrings.defaultCaptionLabel)) {
                    // Cuts everything from the first occurrence of the default label, so "Medium"
                    // plus the label is shown as just "Medium".
                    value = value.substring(0, value.indexOf(LocalizedStrings.defaultCaptionLabel));
                }
            } else {
                value = "";
                // Non-list preferences get an empty summary and a debug log naming the key.
                Logger.d("Need to implement summary update for " + preference.getKey());
            }
            preference.setSummary(value);

        } catch (Throwable ex) { // catches all exceptions
            Analytics.logException("1020", ex);
        }
    }

    private void updateIntervalNameNumberSummaries() {
        // Both fields are null after clearPreferences, so a posted call that lands after the view
        // is destroyed does nothing.
        if (dontShowIntervalNamePreference != null && dontShowIntervalNumberPreference != null) {
            try {
                // The four combinations of the two checked states each map to one summary
                // resource, and both switches always show that same text, so it must be refreshed
                // whenever either one changes.
                if (dontShowIntervalNumberPreference.isChecked()) {
                    final int summaryRes;
                    if (dontShowIntervalNamePreference.isChecked()) {
                        summaryRes = R.string.summary_dont_show_interval_number_off_name_off;
                    } else {
                        summaryRes = R.string.summary_dont_show_interval_number_off_name_on;
                    }
                    dontShowIntervalNamePreference.setSummary(summaryRes);
                    dontShowIntervalNumberPreference.setSummary(summaryRes);

                } else {
                    final int summaryRes;
                    if (dontShowIntervalNamePreference.isChecked()) {
                        summaryRes = R.string.summary_dont_show_interval_number_on_name_off;
                    } else {
                        summaryRes = R.string.summary_dont_show_interval_number_on_name_on;
                    }
                    dontShowIntervalNamePreference.setSummary(summaryRes);
                    dontShowIntervalNumberPreference.setSummary(summaryRes);
                }

            } catch (Throwable ex) { // catches all exceptions
                Analytics.logExceptionWithResId("1497", ex, R.string.message_unknown_error);
            }
        }
    }

    private void updateOpenTimerScreenAfterFinish() {
        // Null when the preference was removed or the view destroyed.
        if (openTimerScreenAfterFinishPreference != null) {
            try {
                // Without premium the option is forced on and locked: an unchecked stored value is
                // flipped to true both in the widget and in AppPreferences, and the switch is
                // disabled with the "disabled" summary. With premium the user's choice is left as
                // is and the switch is enabled.
                boolean enabled = PurchaseManager.hasPremium();
                if (!enabled && !AppPreferences.isOpenTimerScreenAfterFinish()) {
                    openTimerScreenAfterFinishPreference.setChecked(true);
                    AppPreferences.setOpenTimerScreenAfterFinish(true);
                }
                openTimerScreenAfterFinishPreference.setSummary(enabled ?
                        R.string.summary_open_timer_screen_after_finish_summary
                        : R.string.summary_open_timer_screen_after_finish_summary_disabled
                );
                openTimerScreenAfterFinishPreference.setEnabled(enabled);

            } catch (Throwable ex) { // catches all exceptions
                Analytics.logExceptionWithResId("1444", ex, R.string.message_unknown_error);
            }
        }
    }

    private void removeOpenTimerScreenAfterFinish() {
        try {
            // The switch is looked up inside the category given by key_other_settings; if either
            // lookup fails nothing is removed.
            PreferenceCategory category = (PreferenceCategory) findPreference(ResourceUtils.getString(R.string.key_other_settings));
            if (category != null) {
                Preference pref = findPreference(ResourceUtils.getString(R.string.key_open_timer_screen_after_finish));
                if (pref != null) {
                    category.removePreference(pref);
                }
            }
        } catch (Throwable ex) { // catches all exceptions
            Analytics.logException("1694", ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs only after a trip to the purchase screen, so a purchase made there hides the
        // premium menu item through onPrepareOptionsMenu, clears the banner and unlocks the
        // premium-gated switch.
        if (purchasesOpened) {
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
                ((SettingsActivity) getActivity()).clearBannerIfPaid();
            }
            updateOpenTimerScreenAfterFinish();

            // Reset so that later starts without a purchase trip skip the refresh.
            purchasesOpened = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on each resume, so returning from another screen counts as a new view.
        Analytics.logScreenView(getActivity(), "s_settings_timer");
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        try {
            String key = preference.getKey();
            // setupColorsPreference and restorePreference are the only preferences with this click
            // listener; the colors item asks the host SettingsActivity to show the colors page.
            if (key.equals(setupColorsPreference.getKey())) {
                ((SettingsActivity) getActivity()).openColorsSettingsFragment();

            } else if (key.equals(restorePreference.getKey())) {
                restoreDefaults();
            }

        } catch (Throwable ex) { // catches all exceptions
            Analytics.logExceptionWithResId("527", ex, R.string.message_unknown_error);
        }
        // Returns true for every click, marking it handled.
        return true;
    }

    private void restoreDefaults() {
        try {
            // Values are written through the preference objects, so the widgets on screen and the
            // stored values change together. The list preferences held in fields are null-checked,
            // while the switches are looked up again by key.
            if (timerSizePreference != null) {
                timerSizePreference.setValue(ResourceUtils.getString(R.string.default_timer_size));
            }
            if (imageSizePreference != null) {
                imageSizePreference.setValue(ResourceUtils.getString(R.string.default_image_size));
            }
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_dont_show_interval_name)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.dont_show_interval_name_default_value));
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_dont_show_interval_number)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.dont_show_interval_number_default_value));

            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_disable_intervals_click)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.disable_intervals_click_default_value));
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_long_press)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.long_press_default_value));
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_lock_notification_buttons)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.lock_notification_buttons_default_value));
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_hide_intervals_list)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.hide_intervals_list_default_value));
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_use_condensed_font)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.use_condensed_font_default_value));

            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_elapsed_time)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.elapsed_time_default_value));
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_elapsed_total_time)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.elapsed_total_time_default_value));
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_elapsed_reps)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.elapsed_reps_default_value));
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_pause_after_each_interval)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.pause_after_each_interval_default_value));

            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_prev_next_delay)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.prev_next_delay_default_value));
            // The delay is stored as text, so the integer default is converted with
            // String.valueOf.
            if (prevNextDelayTimePreference != null) {
                prevNextDelayTimePreference.setText(String.valueOf(ResourceUtils.getInteger(R.integer.prev_next_delay_time_default_value)));
            }
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_prev_next_delay_ignore_reps)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.prev_next_delay_ignore_reps_default_value));
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_prev_next_delay_countdown)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.prev_next_delay_countdown_default_value));

            // Colors are not preferences on this page; restoreDefaultColors writes them straight
            // to AppPreferences.
            restoreDefaultColors();

            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_cycles_for_custom_intervals)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.cycles_for_custom_intervals_default_value));

            if (topLeftButtonPreference != null) {
                topLeftButtonPreference.setValue(ResourceUtils.getString(R.string.default_top_left_button));
            }
            if (topRightButtonPreference != null) {
                topRightButtonPreference.setValue(ResourceUtils.getString(R.string.default_top_right_button));
            }
            if (bottomLeftButtonPreference != null) {
                bottomLeftButtonPreference.setValue(ResourceUtils.getString(R.string.default_bottom_left_button));
            }
            if (bottomRightButtonPreference != null) {
                bottomRightButtonPreference.setValue(ResourceUtils.getString(R.string.default_bottom_right_button));
            }
            if (tapOnScreenActionPreference != null) {
                tapOnScreenActionPreference.setValue(ResourceUtils.getString(R.string.default_tap_on_screen_action));
            }

            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_cancel_tabata_dialog)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.cancel_tabata_dialog_default_value));
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_show_progress_bar)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.show_progress_bar_default_value));

            // Only restored when the switch exists on this page, that is, when it was not removed
            // for background-start restrictions.
            if (openTimerScreenAfterFinishPreference != null) {
                ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_open_timer_screen_after_finish)))
                        .setChecked(ResourceUtils.getBoolean(R.bool.open_timer_screen_after_finish_default_value));
            }

            // Summaries are refreshed in a posted call rather than inline; refreshSummaries skips
            // the refresh if the view is destroyed meanwhile. The toast is shown right away.
            AppUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshSummaries();
                }
            }, 32L);
            ToastUtils.show(R.string.message_defaults_restored);

        } catch (Throwable ex) { // catches all exceptions
            // A failure anywhere above leaves the remaining defaults unrestored, is logged with an
            // error message, and no toast is shown.
            Analytics.logExceptionWithResId("1106", ex, R.string.message_unknown_error);
        }
    }

    private void refreshSummaries() {
        try {
            // prevNextDelayTimePreference serves as a marker that the view still exists, since
            // clearPreferences nulls it.
            if (prevNextDelayTimePreference != null) {
                updateSummaries();
            }
        } catch (Throwable ex) { // catches all exceptions
            Analytics.logException("1105", ex);
        }
    }

    private void restoreDefaultColors() {
        try {
            final boolean colorChanged;
            // The comparison must run before the editor below overwrites the colors. Only on Oreo
            // or later does a difference from any of the six defaults set colorChanged; on older
            // systems it stays false.
            if (AppUtils.isAtLeastOreo()
                    && (AppPreferences.getPrepareColor() != ResourceUtils.getInteger(R.integer.prepare_default_color_id)
                    || AppPreferences.getWorkColor() != ResourceUtils.getInteger(R.integer.work_default_color_id)
                    || AppPreferences.getRestColor() != ResourceUtils.getInteger(R.integer.rest_default_color_id)
                    || AppPreferences.getRestBetweenTabatasColor() != ResourceUtils.getInteger(R.integer.rest_between_tabatas_default_color_id)
                    || AppPreferences.getCoolDownColor() != ResourceUtils.getInteger(R.integer.cool_down_default_color_id)
                    || AppPreferences.getFinishColor() != ResourceUtils.getInteger(R.integer.finish_default_color_id))) {
                colorChanged = true;
            } else {
                colorChanged = false;
            }

            // The six colors go into one editor and are applied together. The null check allows
            // for newEditor returning null, in which case the colors are not applied.
            SharedPreferences.Editor editor = AppPreferences.newEditor();
            AppPreferences.setPrepareColor(editor, ResourceUtils.getInteger(R.integer.prepare_default_color_id));
            AppPreferences.setWorkColor(editor, ResourceUtils.getInteger(R.integer.work_default_color_id));
            AppPreferences.setRestColor(editor, ResourceUtils.getInteger(R.integer.rest_default_color_id));
            AppPreferences.setRestBetweenTabatasColor(editor, ResourceUtils.getInteger(R.integer.rest_between_tabatas_default_color_id));
            AppPreferences.setCoolDownColor(editor, ResourceUtils.getInteger(R.integer.cool_down_default_color_id));
            AppPreferences.setFinishColor(editor, ResourceUtils.getInteger(R.integer.finish_default_color_id));
            if (editor != null) {
                editor.apply();
            }

            // The two list-coloring flags are reset only on Marshmallow or later. Each of these
            // flags is written only when it differs from its default.
            if (AppUtils.hasMarshmallow()) {
                boolean coloredIntervalsList = ResourceUtils.getBoolean(R.bool.colored_intervals_list_default_value);
                if (coloredIntervalsList != AppPreferences.isColoredIntervalsList()) {
                    AppPreferences.setColoredIntervalsList(coloredIntervalsList);
                }
                boolean highlightCurrentInterval = ResourceUtils.getBoolean(R.bool.highlight_current_interval_default_value);
                if (highlightCurrentInterval != AppPreferences.isHighlightCurrentInterval()) {
                    AppPreferences.setHighlightCurrentInterval(highlightCurrentInterval);
                }
            }
            boolean useBlackColor = ResourceUtils.getBoolean(R.bool.use_black_color_default_value);
            if (useBlackColor != AppPreferences.isUseBlackColor()) {
                AppPreferences.setUseBlackColor(useBlackColor);
            }
            boolean coloredProgress = ResourceUtils.getBoolean(R.bool.colored_progress_default_value);
            if (coloredProgress != AppPreferences.isColoredProgress()) {
                AppPreferences.setColoredProgress(coloredProgress);
            }

            // Recreating the wear channels only when a color actually changed avoids rebuilding
            // them on every restore. It is posted so it runs after the color writes.
            if (colorChanged && AppUtils.isAtLeastOreo()) {
                AppUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recreateWearChannels();
                    }
                }, 32L);
            }

        } catch (Throwable ex) { // catches all exceptions
            Analytics.logExceptionWithResId("1107", ex, R.string.message_unknown_error);
        }
    }

    private void recreateWearChannels() {
        // The posted call may run after the fragment has left its activity, so it needs the
        // activity for the system service and otherwise does nothing.
        if (getActivity() != null) {
            NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels are recreated only if Notifications.hasWearGroup reports the wear group
            // already exists on this manager.
            if (manager != null && Notifications.hasWearGroup(manager)) {
                Notifications.createWearChannels(true);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        // Returning false makes the framework keep the old value, so a null change is never saved.
        if (newValue == null) {
            Logger.d("newValue == null");
            return false;
        }
        try {
            String key = preference.getKey();
            // The framework calls this listener before storing the new value, so every summary
            // refresh is posted to run afterwards, when getEntry and isChecked already reflect the
            // change.
            if (key.equals(dontShowIntervalNamePreference.getKey()) || key.equals(dontShowIntervalNumberPreference.getKey())) {
                AppUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateIntervalNameNumberSummaries();
                    }
                }, 32L);

            } else if (key.equals(topLeftButtonPreference.getKey()) || key.equals(topRightButtonPreference.getKey())
                    || key.equals(bottomLeftButtonPreference.getKey()) || key.equals(bottomRightButtonPreference.getKey())
                    || key.equals(tapOnScreenActionPreference.getKey()) || key.equals(timerSizePreference.getKey())
                    || key.equals(imageSizePreference.getKey())) {

                // A new image size resets the four cached image sizes to 0 in one editor batch.
                if (key.equals(imageSizePreference.getKey())) {
                    SharedPreferences.Editor editor = AppPreferences.newEditor();
                    AppPreferences.setFirstCachedImageSize(editor, 0);
                    AppPreferences.setSecondCachedImageSize(editor, 0);
                    AppPreferences.setThirdCachedImageSize(editor, 0);
                    AppPreferences.setFourthCachedImageSize(editor, 0);
                    if (editor != null) {
                        editor.apply();
                    }
                }
                // The posted task goes through updateSummaryIfNeeded, which skips the update once
                // the fields are cleared.
                AppUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateSummaryIfNeeded(preference);
                    }
                }, 32L);

            } else if (key.equals(prevNextDelayTimePreference.getKey())) {
                // The typed text is converted through SettingsFragment.getValidValue. The posted
                // task then writes that result back as the text, after the framework has stored
                // the raw new value, so the converted number is what remains saved and shown.
                int result = SettingsFragment.getValidValue(key, newValue.toString(), false);
                AppUtils.postDelayed(new UpdateEditTextPreferenceSummary(preference, result), 32L);

            } else if (key.equals(cyclesForCustomIntervalsPreference.getKey())) {
                // Changing whether cycles apply to custom intervals drops the cached timer through
                // AppPreferences.setCachedTimer(null, false).
                AppPreferences.setCachedTimer(null, false);
            }

        } catch (Throwable ex) { // catches all exceptions
            Analytics.logExceptionWithResId("1021", ex, R.string.message_unknown_error);
        }
        // True for every non-null value, so the framework stores it even if the follow-up work
        // above failed and was logged.
        return true;
    }

    /**
     * Static, so the posted task holds only the preference and the number, not the fragment.
     */
    private static class UpdateEditTextPreferenceSummary implements Runnable {
        private final Preference preference;
        private final int value;

        public UpdateEditTextPreferenceSummary(Preference preference, int value) {
            this.preference = preference;
            this.value = value;
        }

        @Override
        public void run() {
            try {
                ((EditTextPreference) preference).setText(String.valueOf(value));
                // The summary is formatted through SettingsFragment.setDurationSummary, while
                // updateSummaries formats the same value with the summary_time plural.
                SettingsFragment.setDurationSummary(preference, value);
            } catch (Throwable ex) { // catches all exceptions
                Analytics.logExceptionWithResId("1103", ex, R.string.message_unknown_error);
            }
        }
    }

    private void updateSummaryIfNeeded(Preference preference) {
        // tapOnScreenActionPreference is used as a marker that the view still exists; after
        // clearPreferences the posted update does nothing.
        if (tapOnScreenActionPreference != null) {
            updateListSummary(preference);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_timer_settings, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.menu_get_premium);
            if (item != null) {
                // The premium item is visible only while PurchaseManager reports no premium;
                // onStart invalidates the menu after a purchase trip so this is re-evaluated.
                item.setVisible(!PurchaseManager.hasPremium());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        long time = System.currentTimeMillis();
        // With taps at 10000, 10300 and 10700 ms, the second is dropped because 10000 > 9800, and
        // the third is dropped too, because the dropped tap still updated the time and 10300 >
        // 10200.
        if (lastMenuClickTime > time - 500) { // avoid double opens if the user tapped the items really fast
            lastMenuClickTime = time;
            // Dropped taps are reported as non-fatal exceptions with the call-site label "1" and
            // still return true, so the tap counts as handled.
            logFastDoubleClick("1");
            return true;
        }
        lastMenuClickTime = time;

        switch (item.getItemId()) {
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                } else {
                    logNullActivity(true, "1");
                }
                return true;

            case R.id.menu_get_premium:
                // The event carries the started-tabatas count formatted into a string resource.
                // The flag is set before launching, so onStart refreshes the menu and premium
                // option on return.
                Analytics.logEventWithName("c_get_premium_menu", ResourceUtils.getString(R.string.event_started_tabatas_count,
                        new Object[]{AppPreferences.getStartedTabatasCount()}));
                purchasesOpened = true;
                PurchasesActivity.start(getActivity());
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing after the view is gone makes pending posted callbacks find null fields and skip
        // their work.
        clearPreferences();
    }

    private void clearPreferences() {
        try {
            // Every field registered in initPreferences is detached here. If any field is already
            // null the rest are left as they are and the exception is logged.
            timerSizePreference.setOnPreferenceChangeListener(null);
            timerSizePreference = null;

            imageSizePreference.setOnPreferenceChangeListener(null);
            imageSizePreference = null;

            dontShowIntervalNamePreference.setOnPreferenceChangeListener(null);
            dontShowIntervalNamePreference = null;

            dontShowIntervalNumberPreference.setOnPreferenceChangeListener(null);
            dontShowIntervalNumberPreference = null;

            useCondensedFontPreference = null;

            cyclesForCustomIntervalsPreference.setOnPreferenceChangeListener(null);
            cyclesForCustomIntervalsPreference = null;

            topLeftButtonPreference.setOnPreferenceChangeListener(null);
            topLeftButtonPreference = null;

            topRightButtonPreference.setOnPreferenceChangeListener(null);
            topRightButtonPreference = null;

            bottomLeftButtonPreference.setOnPreferenceChangeListener(null);
            bottomLeftButtonPreference = null;

            bottomRightButtonPreference.setOnPreferenceChangeListener(null);
            bottomRightButtonPreference = null;

            tapOnScreenActionPreference.setOnPreferenceChangeListener(null);
            tapOnScreenActionPreference = null;

            prevNextDelayTimePreference.setOnPreferenceChangeListener(null);
            prevNextDelayTimePreference = null;

            setupColorsPreference.setOnPreferenceClickListener(null);
            setupColorsPreference = null;

            // Nulled without detaching, because no listener was ever registered on it.
            openTimerScreenAfterFinishPreference = null;

            restorePreference.setOnPreferenceClickListener(null);
            restorePreference = null;

        } catch (Throwable ex) { // catches all exceptions
            Analytics.logException("530", ex);
        }
    }

    private void logNullActivity(boolean showErrorMessage, String method) {
        // The method string names the call site in the debug log and in the non-fatal exception
        // sent to Analytics. The toast is optional per caller.
        String msg = "activity == null in method " + method;
        Logger.d(msg);
        Analytics.logException("528", new Exception(msg));
        if (showErrorMessage) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    private void logFastDoubleClick(String method) {
        // Reported as a non-fatal exception so that frequent double taps show up in analytics;
        // there is no user-facing message.
        String msg = "not an error if happens rarely, fast double click in method " + method;
        Logger.d(msg);
        Analytics.logException("1489", new Exception(msg));
    }

}
