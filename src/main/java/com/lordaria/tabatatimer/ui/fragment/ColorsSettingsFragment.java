/*
 * Shows the screen where the user picks a color for each timer interval and sets the related
 * display toggles. `onCreate` loads the preference XML, and `onCreateView` then looks the
 * preferences up and wires this fragment as their click or change listener. A click on a color
 * opens a `ColorPickerDialog`. The chosen color comes back through `onColorSelected`, which stores
 * a palette index in `AppPreferences`, updates the swatch and, on Oreo and later, may recreate a
 * wear notification channel. `onStart` and `onStop` attach and detach the dialog listener, and
 * `onDestroyView` clears all preference fields, which the update methods test before use.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.preference.ColorPreference;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerContract;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerDialog;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * `PreferenceFragment` and the framework fragment classes are deprecated, so the warning is
 * suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
public class ColorsSettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        ColorPickerContract.OnColorPickedListener {
    /**
     * Six color rows, one per interval. Each is assigned in `initPreferences` and set to null
     * again in `releaseViews`.
     */
    private ColorPreference prepareColor;
    private ColorPreference workColor;
    private ColorPreference restColor;
    private ColorPreference restBetweenTabatasColor;
    private ColorPreference coolDownColor;
    private ColorPreference finishColor;
    /**
     * These two toggles stay null when they are missing from the XML or have been removed below
     * Marshmallow, so every use checks for null.
     */
    private TwoStatePreference coloredIntervalsList;
    private TwoStatePreference highlightCurrentInterval;
    private TwoStatePreference useBlackColor;
    private TwoStatePreference coloredProgress;
    private Preference restoreColorButton;
    /**
     * Holds the dialog last created in `createColorPickerDialog` or found again in `onStart`, so
     * that `onStop` can detach this fragment from it.
     */
    private ColorPickerDialog colorPickerDialog;

    public static ColorsSettingsFragment newInstance() {
        return new ColorsSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be added here, before `onCreateView` runs `initPreferences`;
        // otherwise every `findPreference` call returns null.
        addPreferencesFromResource(R.xml.preferences_colors);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setupActionBar();

        // A missing key or a preference of the wrong type throws here, as a null dereference or a
        // `ClassCastException`. It is logged under code "112" with an error message, and the view
        // is still returned.
        try {
            initPreferences();
            updateEnabledState();
        } catch (Throwable ex) {
            Analytics.logExceptionWithResId("112", ex, R.string.message_unknown_error);
        }

        return view;
    }

    private void setupActionBar() {
        // The cast requires the host to be an `AppCompatActivity`. Any other host throws here,
        // outside the `try` in `onCreateView`.
        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_setup_colors);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initPreferences() {
        // Each cast assumes the XML declares a `ColorPreference` under that key. A missing key
        // gives null, and the next line then throws into the catch in `onCreateView`.
        prepareColor = (ColorPreference) findPreference(AppPreferences.colorPrepare);
        prepareColor.setOnPreferenceClickListener(this);

        workColor = (ColorPreference) findPreference(AppPreferences.colorWork);
        workColor.setOnPreferenceClickListener(this);

        restColor = (ColorPreference) findPreference(AppPreferences.colorRest);
        restColor.setOnPreferenceClickListener(this);

        restBetweenTabatasColor = (ColorPreference) findPreference(AppPreferences.colorRestBetweenTabatas);
        restBetweenTabatasColor.setOnPreferenceClickListener(this);

        coolDownColor = (ColorPreference) findPreference(AppPreferences.colorCoolDown);
        coolDownColor.setOnPreferenceClickListener(this);

        finishColor = (ColorPreference) findPreference(AppPreferences.colorFinish);
        finishColor.setOnPreferenceClickListener(this);

        // Only these two lookups are null-checked. For any that is found, the method may remove it
        // from the screen below Marshmallow.
        coloredIntervalsList = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_colored_intervals_list));
        if (coloredIntervalsList != null) {
            removeColoredIntervalsListIfNeeded();
        }

        highlightCurrentInterval = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_highlight_current_interval));
        if (highlightCurrentInterval != null) {
            removeHighlightCurrentIntervalIfNeeded();
        }

        // Both toggles get change listeners because their values decide which rows
        // `updateEnabledState` enables.
        useBlackColor = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_use_black_color));
        useBlackColor.setOnPreferenceChangeListener(this);

        coloredProgress = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_colored_progress));
        coloredProgress.setOnPreferenceChangeListener(this);

        restoreColorButton = findPreference(ResourceUtils.getString(R.string.key_color_restore));
        restoreColorButton.setOnPreferenceClickListener(this);
    }

    /**
     * The null guard is for other callers; `initPreferences` already checks before calling.
     */
    private void removeColoredIntervalsListIfNeeded() {
        if (coloredIntervalsList == null) {
            Logger.logDebug("removeColoredIntervalsListIfNeeded called with coloredIntervalsList == null");
            Analytics.logException("1501", new Exception("removeColoredIntervalsListIfNeeded called with coloredIntervalsList == null"));
            return;
        }

        // Below Marshmallow the toggle is looked up again by key, removed from the screen and the
        // field set to null, so later null checks skip it. A failure is logged under "1502" and
        // leaves the field as it was.
        if (!AppUtils.hasMarshmallow()) {
            try {
                Preference preference = findPreference(ResourceUtils.getString(R.string.key_colored_intervals_list));
                if (preference != null) {
                    getPreferenceScreen().removePreference(preference);
                    coloredIntervalsList = null;
                }
            } catch (Throwable ex) {
                Analytics.logException("1502", ex);
            }
        }
    }

    private void removeHighlightCurrentIntervalIfNeeded() {
        if (highlightCurrentInterval == null) {
            Logger.logDebug("removeHighlightCurrentIntervalIfNeeded called with highlightCurrentInterval == null");
            Analytics.logException("1073", new Exception("removeHighlightCurrentIntervalIfNeeded called with highlightCurrentInterval == null"));
            return;
        }

        // The same removal as for the colored list, for the highlight toggle, logged under "1072".
        if (!AppUtils.hasMarshmallow()) {
            try {
                Preference preference = findPreference(ResourceUtils.getString(R.string.key_highlight_current_interval));
                if (preference != null) {
                    getPreferenceScreen().removePreference(preference);
                    highlightCurrentInterval = null;
                }
            } catch (Throwable ex) {
                Analytics.logException("1072", ex);
            }
        }
    }

    /**
     * Unchecked cast: a tag that maps to a fragment of another type fails at the caller with
     * `ClassCastException`, not here.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T findFragmentByTag(FragmentManager fragmentManager, String tag) {
        return (T) fragmentManager.findFragmentByTag(tag);
    }

    /**
     * Each stored value is a palette index, and `ColorHelper.getBgColor` turns it back into the
     * RGB shown on the swatch. `prepareColor` being non-null stands for "views are still bound",
     * since this also runs from a posted callback that may arrive after `releaseViews`.
     */
    private void updateColorPreviews() {
        try {
            if (prepareColor != null) {
                prepareColor.setSwatchColor(ColorHelper.getBgColor(getPreferenceColor(prepareColor)));
                workColor.setSwatchColor(ColorHelper.getBgColor(getPreferenceColor(workColor)));
                restColor.setSwatchColor(ColorHelper.getBgColor(getPreferenceColor(restColor)));
                restBetweenTabatasColor.setSwatchColor(ColorHelper.getBgColor(getPreferenceColor(restBetweenTabatasColor)));
                coolDownColor.setSwatchColor(ColorHelper.getBgColor(getPreferenceColor(coolDownColor)));
                finishColor.setSwatchColor(ColorHelper.getBgColor(getPreferenceColor(finishColor)));
            }
        } catch (Throwable ex) {
            Analytics.logExceptionWithResId("113", ex, R.string.message_unknown_error);
        }
    }

    /**
     * Color rows are disabled only when black color is on and colored progress is off. Black on
     * with progress off disables them; black on with progress on, or black off, leaves them
     * enabled. The two toggles are disabled whenever black color is on.
     */
    private void updateEnabledState() {
        try {
            if (prepareColor != null) {
                boolean disable = AppPreferences.isUseBlackColor() && !AppPreferences.isColoredProgress();
                prepareColor.setEnabled(!disable);
                workColor.setEnabled(!disable);
                restColor.setEnabled(!disable);
                restBetweenTabatasColor.setEnabled(!disable);
                coolDownColor.setEnabled(!disable);
                finishColor.setEnabled(!disable);
                if (coloredIntervalsList != null) {
                    coloredIntervalsList.setEnabled(!AppPreferences.isUseBlackColor());
                }
                if (highlightCurrentInterval != null) {
                    highlightCurrentInterval.setEnabled(!AppPreferences.isUseBlackColor());
                }
            }
        } catch (Throwable ex) {
            Analytics.logExceptionWithResId("683", ex, R.string.message_unknown_error);
        }
    }

    /**
     * Always returns true, so the click counts as handled even when the key matches nothing or an
     * exception is logged.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        try {
            String key = preference.getKey();
            // A click on any of the six color rows opens the picker. The tag "tag_color_picker" is
            // the same one `onStart` uses to find the dialog again after the activity is
            // recreated.
            if (key.equals(prepareColor.getKey()) || key.equals(workColor.getKey())
                    || key.equals(restColor.getKey()) || key.equals(restBetweenTabatasColor.getKey())
                    || key.equals(coolDownColor.getKey()) || key.equals(finishColor.getKey())) {
                try {
                    // The cast to `FragmentActivity` is needed because the dialog is shown through
                    // the support fragment manager, not the framework one this fragment belongs
                    // to.
                    createColorPickerDialog(preference).show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "tag_color_picker");
                } catch (Throwable ex) {
                    Analytics.logExceptionWithResId("114", ex, R.string.message_unknown_error);
                }
            } else if (key.equals(restoreColorButton.getKey())) {
                restoreDefaultColors();
            }
        } catch (Throwable ex) {
            Analytics.logExceptionWithResId("927", ex, R.string.message_unknown_error);
        }

        return true;
    }

    private ColorPickerDialog createColorPickerDialog(Preference preference) {
        String key = preference.getKey();
        // The dialog gets the row's title, the full palette, the RGB of the current stored index,
        // the value 4, and the preference key as its tag. That tag is what `onColorSelected`
        // receives to know which row to update.
        colorPickerDialog = ColorPickerDialog.newInstance(preference.getTitleRes(), ColorHelper.getBgColors(),
                ColorHelper.getBgColor(getPreferenceColor(preference)), 4, key);
        // The listener is set here for a fresh dialog; a dialog restored after recreation is
        // rewired in `onStart` instead.
        colorPickerDialog.setListener(this);
        return colorPickerDialog;
    }

    @Override
    public void onColorSelected(int colorRgb, String tag) {
        try {
            NotificationManager notificationManager;
            // Computed once for whichever branch runs. It is true only on Oreo or later with an
            // activity, a notification manager and a wear group present. The manager is assigned
            // inside the condition, so it is fetched only when the earlier checks pass.
            boolean wearPresent = AppUtils.isAtLeastOreo() && getActivity() != null
                    && (notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)) != null
                    && Notifications.hasWearGroup(notificationManager);

            boolean shouldRecreateChannel;
            int colorId;

            // Each branch maps the RGB to its palette index, passing that interval's default id as
            // the fallback. It compares the index with the row's current color to decide on
            // channel recreation, saves the index with a null editor, shows the picked RGB on the
            // swatch, and then recreates the channel with the interval's position, 0 to 5 in field
            // order.
            if (tag.equals(prepareColor.getKey())) {
                colorId = ColorHelper.indexOfBgColorOrDefault(colorRgb, ResourceUtils.getInteger(R.integer.prepare_default_color_id));
                // The comparison is taken before the save on the next line, so picking the color
                // already set causes no channel recreation.
                shouldRecreateChannel = wearPresent && (colorId != prepareColor.getCurrentColor());
                AppPreferences.setPrepareColor(null, colorId);
                prepareColor.setSwatchColor(colorRgb);
                if (shouldRecreateChannel) {
                    Notifications.recreateWearChannel(0);
                }
            } else if (tag.equals(workColor.getKey())) {
                colorId = ColorHelper.indexOfBgColorOrDefault(colorRgb, ResourceUtils.getInteger(R.integer.work_default_color_id));
                shouldRecreateChannel = wearPresent && (colorId != workColor.getCurrentColor());
                AppPreferences.setWorkColor(null, colorId);
                workColor.setSwatchColor(colorRgb);
                if (shouldRecreateChannel) {
                    Notifications.recreateWearChannel(1);
                }
            } else if (tag.equals(restColor.getKey())) {
                colorId = ColorHelper.indexOfBgColorOrDefault(colorRgb, ResourceUtils.getInteger(R.integer.rest_default_color_id));
                shouldRecreateChannel = wearPresent && (colorId != restColor.getCurrentColor());
                AppPreferences.setRestColor(null, colorId);
                restColor.setSwatchColor(colorRgb);
                if (shouldRecreateChannel) {
                    Notifications.recreateWearChannel(2);
                }
            } else if (tag.equals(restBetweenTabatasColor.getKey())) {
                colorId = ColorHelper.indexOfBgColorOrDefault(colorRgb, ResourceUtils.getInteger(R.integer.rest_between_tabatas_default_color_id));
                shouldRecreateChannel = wearPresent && (colorId != restBetweenTabatasColor.getCurrentColor());
                AppPreferences.setRestBetweenTabatasColor(null, colorId);
                restBetweenTabatasColor.setSwatchColor(colorRgb);
                if (shouldRecreateChannel) {
                    Notifications.recreateWearChannel(3);
                }
            } else if (tag.equals(coolDownColor.getKey())) {
                colorId = ColorHelper.indexOfBgColorOrDefault(colorRgb, ResourceUtils.getInteger(R.integer.cool_down_default_color_id));
                shouldRecreateChannel = wearPresent && (colorId != coolDownColor.getCurrentColor());
                AppPreferences.setCoolDownColor(null, colorId);
                coolDownColor.setSwatchColor(colorRgb);
                if (shouldRecreateChannel) {
                    Notifications.recreateWearChannel(4);
                }
            } else if (tag.equals(finishColor.getKey())) {
                colorId = ColorHelper.indexOfBgColorOrDefault(colorRgb, ResourceUtils.getInteger(R.integer.finish_default_color_id));
                shouldRecreateChannel = wearPresent && (colorId != finishColor.getCurrentColor());
                AppPreferences.setFinishColor(null, colorId);
                finishColor.setSwatchColor(colorRgb);
                if (shouldRecreateChannel) {
                    Notifications.recreateWearChannel(5);
                }
            } else {
                // A tag matching no color row is logged under "115" with a toast, and nothing is
                // stored.
                String errorText = "We shouldn't be here. tag = " + tag;
                Logger.logDebug(errorText);
                Analytics.logException("115", new Exception(errorText));
                ToastUtils.showToast(R.string.message_unknown_error);
            }

        } catch (Throwable ex) {
            Analytics.logExceptionWithResId("116", ex, R.string.message_unknown_error);
        }
    }

    /**
     * Returns the stored palette index for the row whose key matches. An unmatched key is logged
     * under "867", shows a toast and returns 0.
     */
    private int getPreferenceColor(Preference preference) {
        int color = 0;
        String key = preference.getKey();
        if (key.equals(prepareColor.getKey())) {
            color = AppPreferences.getPrepareColor();
        } else if (key.equals(workColor.getKey())) {
            color = AppPreferences.getWorkColor();
        } else if (key.equals(restColor.getKey())) {
            color = AppPreferences.getRestColor();
        } else if (key.equals(restBetweenTabatasColor.getKey())) {
            color = AppPreferences.getRestBetweenTabatasColor();
        } else if (key.equals(coolDownColor.getKey())) {
            color = AppPreferences.getCoolDownColor();
        } else if (key.equals(finishColor.getKey())) {
            color = AppPreferences.getFinishColor();
        } else {
            String errorText = "We shouldn't be here. key = " + key;
            Logger.logDebug(errorText);
            Analytics.logException("867", new Exception(errorText));
            ToastUtils.showToast(R.string.message_unknown_error);
        }

        return color;
    }

    private void restoreDefaultColors() {
        try {
            // Evaluated before any write, so it compares the old values with the defaults. It is
            // true only on Oreo or later when at least one of the six colors differs; if all are
            // already defaults, the channels are not recreated afterwards.
            boolean colorChanged = AppUtils.isAtLeastOreo() && (
                    (AppPreferences.getPrepareColor() != ResourceUtils.getInteger(R.integer.prepare_default_color_id)) ||
                    (AppPreferences.getWorkColor() != ResourceUtils.getInteger(R.integer.work_default_color_id)) ||
                    (AppPreferences.getRestColor() != ResourceUtils.getInteger(R.integer.rest_default_color_id)) ||
                    (AppPreferences.getRestBetweenTabatasColor() != ResourceUtils.getInteger(R.integer.rest_between_tabatas_default_color_id)) ||
                    (AppPreferences.getCoolDownColor() != ResourceUtils.getInteger(R.integer.cool_down_default_color_id)) ||
                    (AppPreferences.getFinishColor() != ResourceUtils.getInteger(R.integer.finish_default_color_id))
            );

            // One editor collects all six default writes, so they are saved together by a single
            // `apply`, and only when `newEditor` returned an editor.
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

            // Both change listeners are detached while the toggles are set from code, and
            // reattached below.
            useBlackColor.setOnPreferenceChangeListener(null);
            coloredProgress.setOnPreferenceChangeListener(null);
            boolean changed;
            // The list and highlight toggles are reset only on Marshmallow and later, the only
            // versions where they stay on the screen. Each toggle is written and rechecked only
            // when its stored value differs from its default.
            if (AppUtils.hasMarshmallow()) {
                changed = ResourceUtils.getBoolean(R.bool.colored_intervals_list_default_value) != AppPreferences.isColoredIntervalsList();
                if (changed) {
                    AppPreferences.setColoredIntervalsList(ResourceUtils.getBoolean(R.bool.colored_intervals_list_default_value));
                    if (coloredIntervalsList != null) {
                        coloredIntervalsList.setChecked(ResourceUtils.getBoolean(R.bool.colored_intervals_list_default_value));
                    }
                }

                changed = ResourceUtils.getBoolean(R.bool.highlight_current_interval_default_value) != AppPreferences.isHighlightCurrentInterval();
                if (changed) {
                    AppPreferences.setHighlightCurrentInterval(ResourceUtils.getBoolean(R.bool.highlight_current_interval_default_value));
                    if (highlightCurrentInterval != null) {
                        highlightCurrentInterval.setChecked(ResourceUtils.getBoolean(R.bool.highlight_current_interval_default_value));
                    }
                }
            }
            // The black color and colored progress toggles exist on every version, so they are
            // reset unconditionally, using the same compare-then-write step.
            changed = ResourceUtils.getBoolean(R.bool.use_black_color_default_value) != AppPreferences.isUseBlackColor();
            if (changed) {
                AppPreferences.setUseBlackColor(ResourceUtils.getBoolean(R.bool.use_black_color_default_value));
                if (useBlackColor != null) {
                    useBlackColor.setChecked(ResourceUtils.getBoolean(R.bool.use_black_color_default_value));
                }
            }

            changed = ResourceUtils.getBoolean(R.bool.colored_progress_default_value) != AppPreferences.isColoredProgress();
            if (changed) {
                AppPreferences.setColoredProgress(ResourceUtils.getBoolean(R.bool.colored_progress_default_value));
                if (coloredProgress != null) {
                    coloredProgress.setChecked(ResourceUtils.getBoolean(R.bool.colored_progress_default_value));
                }
            }
            if (useBlackColor != null) {
                useBlackColor.setOnPreferenceChangeListener(this);
            }
            if (coloredProgress != null) {
                coloredProgress.setOnPreferenceChangeListener(this);
            }

            // The enabled state, the swatches and possibly the wear channels are refreshed after a
            // 32 ms post. `colorChanged` is captured in the lambda from before the writes.
            AppUtils.postDelayed(() -> refreshColors(colorChanged), 32);

            ToastUtils.showToast(R.string.message_default_colors_restored);
        } catch (Throwable ex) {
            Analytics.logExceptionWithResId("873", ex, R.string.message_unknown_error);
        }
    }

    /**
     * Recomputes enabled state and swatches first, then recreates all wear channels only if colors
     * actually changed, the device runs Oreo or later, and an activity, notification manager and
     * wear group all exist. The early return skips only the channel step.
     */
    private void refreshColors(boolean recreateChannels) {
        updateEnabledState();
        updateColorPreviews();
        if (recreateChannels && AppUtils.isAtLeastOreo() && getActivity() != null) {
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null || !Notifications.hasWearGroup(notificationManager)) {
                return;
            }
            Notifications.createWearChannels(true);
        }
    }

    /**
     * Returning true lets the new value be stored. The listener fires before the preference saves
     * the value, so the enabled-state update is posted 32 ms later to read the new state.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        AppUtils.postDelayed(this::updateEnabledState, 32);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A picker shown earlier can survive activity recreation in the support fragment manager
        // while this fragment is a new instance. Rewiring it here sends later picks to this
        // instance.
        colorPickerDialog = (ColorPickerDialog) ((FragmentActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("tag_color_picker");
        if (colorPickerDialog != null) {
            colorPickerDialog.setListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.logScreenView(getActivity(), "s_settings_colors");
    }

    @Override
    public void onStop() {
        // Detaching here stops the dialog from calling into a stopped fragment; `onStart`
        // reattaches it.
        if (colorPickerDialog != null) {
            colorPickerDialog.setListener(null);
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation acts like Back and returns true. With no activity, the error is logged
        // under "432" with a toast instead.
        switch (item.getItemId()) {
            case android.R.id.home: {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                } else {
                    logNullActivity(true, "1");
                }

                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        releaseViews();
    }

    /**
     * Detaches every listener and clears every field, after which `updateColorPreviews` and
     * `updateEnabledState` skip their work. If a field is already null, the throw stops the
     * sequence there, leaving later fields set, and the error is logged under "118".
     */
    private void releaseViews() {
        try {
            prepareColor.setOnPreferenceClickListener(null);
            prepareColor = null;
            workColor.setOnPreferenceClickListener(null);
            workColor = null;
            restColor.setOnPreferenceClickListener(null);
            restColor = null;
            restBetweenTabatasColor.setOnPreferenceClickListener(null);
            restBetweenTabatasColor = null;
            coolDownColor.setOnPreferenceClickListener(null);
            coolDownColor = null;
            finishColor.setOnPreferenceClickListener(null);
            finishColor = null;
            coloredIntervalsList = null;
            highlightCurrentInterval = null;
            useBlackColor.setOnPreferenceChangeListener(null);
            useBlackColor = null;
            coloredProgress.setOnPreferenceChangeListener(null);
            coloredProgress = null;
            restoreColorButton.setOnPreferenceClickListener(null);
            restoreColorButton = null;
        } catch (Throwable ex) {
            Analytics.logException("118", ex);
        }
    }

    /**
     * `where` names the calling site in the logged message; `showToast` decides whether the user
     * also sees the generic error.
     */
    private void logNullActivity(boolean showToast, String where) {
        String errorText = "activity == null in method " + where;
        Logger.logDebug(errorText);
        Analytics.logException("432", new Exception(errorText));

        if (showToast) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }
}
