/*
 * Shows a dialog that lets the user choose which values of one interval to copy: the time or
 * repetition count, the reps override, the tempo, the description and the image. It also asks
 * whether to copy them to intervals of the same type or to all types. newInstance packs the values
 * into the arguments bundle, and the private getters read them back. onCreateDialog shows only the
 * checkboxes that apply and restores their checked states from the saved bundle under keys "12" to
 * "17", which onSaveInstanceState writes. The positive button calls applyChanges, which hands the
 * chosen flags and the original values to the parent fragment.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.CustomizeIntervalsFragment;
import com.lordaria.tabatatimer.ui.fragment.SetupFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class DuplicateValuesDialog extends androidx.fragment.app.DialogFragment implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    @BindView(R.id.time)
    CheckBox time;
    @BindView(R.id.overrideReps)
    CheckBox overrideReps;
    @BindView(R.id.repsBpm)
    CheckBox repsBpm;
    @BindView(R.id.description)
    CheckBox description;
    @BindView(R.id.image)
    CheckBox image;
    @BindView(R.id.applyToRadioGroup)
    RadioGroup applyToRadioGroup;
    @BindView(R.id.applyToThisType)
    RadioButton applyToThisType;
    @BindView(R.id.applyToAllTypes)
    RadioButton applyToAllTypes;
    /**
     * Passed to TimeFormatter.formatDuration when the time label is built in timed mode.
     */
    private final StringBuilder stringBuilder = new StringBuilder(8);

    /**
     * descriptionChanged and imageChanged keep the description and image rows visible even when
     * their string is empty, so that an empty value can still be copied. overrideRepsEnabled and
     * repsBpmEnabled decide whether those two rows can appear at all.
     */
    public static DuplicateValuesDialog newInstance(int type,
                                                    int time,
                                                    boolean customMode,
                                                    int repsCount,
                                                    int repsBpm,
                                                    String description,
                                                    boolean descriptionChanged,
                                                    String image,
                                                    boolean imageChanged,
                                                    boolean overrideRepsEnabled,
                                                    boolean repsBpmEnabled) {
        DuplicateValuesDialog dialog = new DuplicateValuesDialog();
        // Arguments are stored under numeric keys and read back by the getters below.
        Bundle args = new Bundle(11);
        args.putInt("1", type);
        args.putInt("2", time);
        args.putBoolean("3", customMode);
        args.putInt("4", repsCount);
        args.putInt("5", repsBpm);
        args.putString("6", description);
        args.putBoolean("7", descriptionChanged);
        args.putString("8", image);
        args.putBoolean("9", imageChanged);
        args.putBoolean("10", overrideRepsEnabled);
        args.putBoolean("11", repsBpmEnabled);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with no parent because the AlertDialog hosts it. ButterKnife.bind
        // must run before any bound field is read below.
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.duplicate_values_dialog, null);
        ButterKnife.bind(this, customView);

        final boolean customMode = isCustomMode();
        final int repsCount = getRepsCount();
        final int bpmValue = getRepsBpm();

        // In custom mode the label shows the repetition count, otherwise the formatted duration
        // from getTime().
        time.setText(ResourceUtils.getString(
                R.string.dialog_duplicate_values_time,
                customMode ? TimeFormatter.formatRepetitionsCount(repsCount) : TimeFormatter.formatDuration(stringBuilder, getTime())));
        // Checked on first show; after recreation it takes the value saved under "12", defaulting
        // to true.
        time.setChecked(savedInstanceState == null || savedInstanceState.getBoolean("12", true));

        // The override row appears only in timed mode with the override option enabled.
        if (customMode || !isOverrideRepsEnabled()) {
            overrideReps.setVisibility(View.GONE);
        } else {
            overrideReps.setVisibility(View.VISIBLE);
            // Unchecked on first show, and restored from "13" after recreation.
            overrideReps.setChecked(savedInstanceState != null && savedInstanceState.getBoolean("13", false));
            // This runs before the listener is attached, so the initial enabled state already
            // matches the time box. After that, unchecking time disables overrideReps.
            updateOverrideRepsEnabled();
            time.setOnCheckedChangeListener(this);
        }

        // The tempo row needs the tempo option, custom mode and at least one repetition. For
        // example, 0 reps hides it even when bpm is set.
        if (!isRepsBpmEnabled() || !customMode || repsCount <= 0) {
            repsBpm.setVisibility(View.GONE);
        } else {
            repsBpm.setText(ResourceUtils.getString(R.string.dialog_duplicate_values_tempo, TimeFormatter.formatMetronomeBpmShort(bpmValue)));
            // Default checked only when a tempo exists. For example, a bpm of 0 gives an unchecked
            // box unless "14" says otherwise.
            repsBpm.setChecked(savedInstanceState == null ? bpmValue > 0 : savedInstanceState.getBoolean("14", bpmValue > 0));
            repsBpm.setVisibility(View.VISIBLE);
        }

        String descText = getDescription();
        boolean hasDesc = !AppUtils.isEmpty(descText);
        // The row is shown for non-empty text or a changed description. For example, empty text
        // that was changed shows the "no description" label, unchecked by default.
        boolean hasDescriptions = hasDesc || isDescriptionChanged();

        if (!hasDescriptions) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            description.setText(hasDesc
                    ? ResourceUtils.getString(R.string.dialog_duplicate_values_description, descText)
                    : ResourceUtils.getString(R.string.dialog_duplicate_values_no_description));
            description.setChecked(savedInstanceState == null ? hasDesc : savedInstanceState.getBoolean("15", hasDesc));
        }

        boolean hasImage = !AppUtils.isEmpty(getImage());
        // Same rule as the description row. An empty but changed image shows the "no image" label
        // and starts unchecked.
        boolean hasImages = hasImage || isImageChanged();

        if (!hasImages) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            image.setText(ResourceUtils.getString(hasImage ? R.string.dialog_duplicate_values_image : R.string.dialog_duplicate_values_no_image));
            image.setChecked(savedInstanceState == null ? hasImage : savedInstanceState.getBoolean("16", hasImage));
        }

        applyToThisType.setText(getTypeTitleRes(getType()));
        // Key "17" stores whether "this type" was checked, so only a saved false selects all
        // types. First show defaults to this type.
        applyToRadioGroup.check(savedInstanceState != null && !savedInstanceState.getBoolean("17", true) ? R.id.applyToAllTypes : R.id.applyToThisType);
        // Bolds the initial choice before the listener is attached, so the typeface matches from
        // the start.
        updateApplyTypeface();
        applyToRadioGroup.setOnCheckedChangeListener(this);

        // The plural title is used when a description or image row is visible.
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
                .setTitle(hasDescriptions || hasImages ? R.string.dialog_duplicate_values_title : R.string.dialog_duplicate_value_title)
                .setView(customView)
                .setPositiveButton(R.string.dialog_duplicate_values_apply_btn, this::onApplyClick)
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
        // A tap outside the dialog does not dismiss it, so a selection is not lost by accident.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void onApplyClick(DialogInterface dialog, int which) {
        applyChanges();
    }

    /**
     * Maps interval types 0 to 4 to a radio label. Any other value is reported through
     * logUnknownState and gets a generic fallback label.
     */
    private int getTypeTitleRes(int type) {
        int res;

        switch (type) {
            case 0:
                res = R.string.dialog_duplicate_values_prepare;
                break;

            case 1:
                res = R.string.dialog_duplicate_values_work;
                break;

            case 2:
                res = R.string.dialog_duplicate_values_rest;
                break;

            case 3:
                res = R.string.dialog_duplicate_values_rest_between_sets;
                break;

            case 4:
                res = R.string.dialog_duplicate_values_cool_down;
                break;

            default:
                logUnknownState(type, "1");
                res = R.string.dialog_duplicate_values_this_type_fallback;
        }

        return res;
    }

    /**
     * Registered only on the time checkbox; the radio group uses the other overload.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateOverrideRepsEnabled();
    }

    /**
     * The fields are null until binding has run, so the check guards against early or late calls.
     * Any failure is reported rather than thrown.
     */
    private void updateOverrideRepsEnabled() {
        try {
            if (time == null || overrideReps == null) {
                return;
            }

            overrideReps.setEnabled(time.isChecked());
        } catch (Throwable t) {
            Analytics.logException("1472", t);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateApplyTypeface();
    }

    /**
     * The checked option is shown bold and the other normal, so the current choice stands out.
     */
    private void updateApplyTypeface() {
        try {
            if (applyToThisType == null || applyToAllTypes == null) {
                return;
            }

            applyToThisType.setTypeface(null, applyToThisType.isChecked() ? Typeface.BOLD : Typeface.NORMAL);
            applyToAllTypes.setTypeface(null, applyToAllTypes.isChecked() ? Typeface.BOLD : Typeface.NORMAL);
        } catch (Throwable t) {
            Analytics.logException("1473", t);
        }
    }

    /**
     * The dialog itself changes nothing; the parent fragment applies the values. applyToAllTypes
     * being checked means all types, otherwise only the interval's own type.
     */
    private void applyChanges() {
        try {
            Fragment fragment = getParentFragment();

            if (fragment instanceof CustomizeIntervalsFragment) {
                CustomizeIntervalsFragment customizeIntervalsFragment = (CustomizeIntervalsFragment) fragment;
                customizeIntervalsFragment.applyDuplicateValues(time.isChecked(),
                        overrideReps.isChecked(),
                        repsBpm.isChecked(),
                        description.isChecked(),
                        image.isChecked(),
                        applyToAllTypes.isChecked(),
                        getType(),
                        getTime(),
                        isCustomMode(),
                        getRepsCount(),
                        getRepsBpm(),
                        getDescription(),
                        getImage());
            } else if (fragment instanceof SetupFragment) {
                SetupFragment setupFragment = (SetupFragment) fragment;
                setupFragment.applyDuplicateValues(time.isChecked(),
                        overrideReps.isChecked(),
                        repsBpm.isChecked(),
                        description.isChecked(),
                        image.isChecked(),
                        applyToAllTypes.isChecked(),
                        getType(),
                        getTime(),
                        isCustomMode(),
                        getRepsCount(),
                        getRepsBpm(),
                        getDescription(),
                        getImage());
            } else {
                // The parent is neither supported fragment, so nothing is applied; the case is
                // logged, reported and shown as an unknown error.
                String msg = "case for " + (fragment == null ? "null" : fragment.getClass()) + " is not defined";
                Logger.d(msg);
                Analytics.logException("1474", new Exception(msg));
                ToastUtils.showToast(R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            // Any failure while applying is reported along with the unknown-error message
            // resource.
            Analytics.logExceptionWithResId("1475", t, R.string.message_unknown_error);
        }
    }

    /**
     * Writes only when getDialog() is non-null. Otherwise nothing is saved and the first-show
     * defaults apply on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            if (getDialog() == null) {
                return;
            }

            // These keys match the ones onCreateDialog reads, so the checked states survive
            // recreation.
            outState.putBoolean("12", time.isChecked());
            outState.putBoolean("13", overrideReps.isChecked());
            outState.putBoolean("14", repsBpm.isChecked());
            outState.putBoolean("15", description.isChecked());
            outState.putBoolean("16", image.isChecked());
            outState.putBoolean("17", applyToThisType.isChecked());
        } catch (Throwable t) {
            Analytics.logException("1476", t);
        }
    }

    /**
     * Each getter falls back when getArguments() is null or the key is absent: type 0, resource
     * minimums for time, reps and bpm, null strings, and false flags.
     */
    private int getType() {
        return getArguments() == null ? 0 : getArguments().getInt("1", 0);
    }

    /**
     * Falls back to the interval_min_value resource, so a missing time still produces a valid
     * duration label.
     */
    private int getTime() {
        return getArguments() == null ? ResourceUtils.getInteger(R.integer.interval_min_value) : getArguments().getInt("2", ResourceUtils.getInteger(R.integer.interval_min_value));
    }

    private boolean isCustomMode() {
        return getArguments() != null && getArguments().getBoolean("3", false);
    }

    private int getRepsCount() {
        return getArguments() == null ? ResourceUtils.getInteger(R.integer.interval_reps_count_min_value) : getArguments()
                .getInt("4", ResourceUtils.getInteger(R.integer.interval_reps_count_min_value));
    }

    private int getRepsBpm() {
        return getArguments() == null ? ResourceUtils.getInteger(R.integer.interval_reps_bpm_min_value) : getArguments()
                .getInt("5", ResourceUtils.getInteger(R.integer.interval_reps_bpm_min_value));
    }

    private String getDescription() {
        return getArguments() == null ? null : getArguments().getString("6");
    }

    private boolean isDescriptionChanged() {
        return getArguments() != null && getArguments().getBoolean("7", false);
    }

    private String getImage() {
        return getArguments() == null ? null : getArguments().getString("8");
    }

    private boolean isImageChanged() {
        return getArguments() != null && getArguments().getBoolean("9", false);
    }

    private boolean isOverrideRepsEnabled() {
        return getArguments() != null && getArguments().getBoolean("10", false);
    }

    private boolean isRepsBpmEnabled() {
        return getArguments() != null && getArguments().getBoolean("11", false);
    }

    /**
     * The method argument is a short tag, such as "1" from getTypeTitleRes, that goes into the
     * reported message.
     */
    private void logUnknownState(int state, String method) {
        String msg = "state " + state + " is not defined in method " + method;
        Logger.d(msg);
        Analytics.logException("1477", new Exception(msg));
    }
}
