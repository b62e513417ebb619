/*
 * Edits a vibration setting stored as a "duration/repeat" string through a dialog with two number
 * pickers; duration is in tenths of a second, and a repeat of 0 means vibration is off. The
 * dialog's picker bounds come from XML attributes, while the static helpers take bounds and
 * defaults from the preference key. Those helpers validate stored strings, build summaries from
 * them and turn them into vibrator patterns. On OK the picker values are persisted and played once
 * as a preview. While the dialog is open, its picker state survives recreation through
 * VibrationSavedState and pendingValue, which the next dialog bind consumes.
 */
package com.lordaria.tabatatimer.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioAttributes;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.math.MathUtils;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.dialog.TimeDialog;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.LocalizedStrings;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class VibrationPreference extends LongSummaryDialogPreference {

    /**
     * Picker value restored from saved state. onBindDialogView shows it once instead of the
     * persisted value and then clears it, and onClick clears it so that a normal open shows the
     * persisted value.
     */
    private String pendingValue;

    /**
     * Dialog widgets, null until onCreateDialogView runs; the label helpers and getPickerValue
     * check for null before using them.
     */
    private NumberPicker durationPicker;
    private NumberPicker repeatPicker;
    private TextView durationText;
    private TextView repeatText;

    /**
     * Bounds for the dialog pickers only, set by readAttributes. The static helpers ignore these
     * fields and use the key-based bounds instead.
     */
    private int defaultDurationValue;
    private int minDurationValue;
    private int maxDurationValue;
    private int defaultRepeatValue;
    private int minRepeatValue;
    private int maxRepeatValue;

    /**
     * No attributes are read here, so the bound fields keep their initial value 0.
     */
    public VibrationPreference(Context context) {
        super(context);
    }

    public VibrationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0, 0);
    }

    public VibrationPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle, 0);
    }

    public VibrationPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        readAttributes(attrs, defStyle, defStyleRes);
    }

    /**
     * Clears any restored pendingValue before the dialog opens, so an open started by a click
     * binds the persisted value rather than one left over from an earlier recreation.
     */
    @Override
    protected void onClick() {
        pendingValue = null;
        super.onClick();
    }

    /**
     * @param defStyleRes can be 0
     */
    private void readAttributes(AttributeSet attrs, int defStyle, int defStyleRes) {
        // Reads the six bounds from the VibrationPreference styleable by index, with built-in
        // defaults for absent attributes; each default value falls back to its min. Min duration
        // is raised to at least 1, max duration is lowered to at most 10, and repeat is limited to
        // 0 and 5 in the same way. A default outside the corrected range is reset to min. For
        // example, min 0, max 12 and default 0 become 1, 10 and 1.
        Context context = getContext();
        TypedArray attributesArray = context
                .obtainStyledAttributes(attrs, R.styleable.VibrationPreference,
                        defStyle, defStyleRes);

        minDurationValue = attributesArray.getInt(4, 1);
        maxDurationValue = attributesArray.getInt(2, 10);
        defaultDurationValue = attributesArray.getInt(0, minDurationValue);
        if (minDurationValue < 1) {
            Logger.debug("minDurationValue can't be less than 1, current value " + minDurationValue);
            minDurationValue = 1;
        }
        if (maxDurationValue > 10) {
            Logger.debug("maxDurationValue can't be more than 10, current value "
                    + maxDurationValue);
            maxDurationValue = 10;
        }
        if (defaultDurationValue < minDurationValue
                || defaultDurationValue > maxDurationValue) {
            Logger.debug("defaultDurationValue can't be less than minDurationValue and more"
                    + " than maxDurationValue, current values: defaultDurationValue = "
                    + defaultDurationValue + ", minDurationValue = "
                    + minDurationValue + ", maxDurationValue = " + maxDurationValue);
            defaultDurationValue = minDurationValue;
        }

        minRepeatValue = attributesArray.getInt(5, 0);
        maxRepeatValue = attributesArray.getInt(3, 5);
        defaultRepeatValue = attributesArray.getInt(1, minRepeatValue);
        if (minRepeatValue < 0) {
            Logger.debug("minRepeatValue can't be less than 0, current value " + minRepeatValue);
            minRepeatValue = 0;
        }
        if (maxRepeatValue > 5) {
            Logger.debug("maxRepeatValue can't be more than 5, current value "
                    + maxRepeatValue);
            maxRepeatValue = 5;
        }
        if (defaultRepeatValue < minRepeatValue || defaultRepeatValue > maxRepeatValue) {
            Logger.debug("defaultRepeatValue can't be less than minRepeatValue and more"
                    + " than maxRepeatValue, current values: defaultRepeatValue = "
                    + defaultRepeatValue + ", minRepeatValue = " + minRepeatValue
                    + ", maxRepeatValue = " + maxRepeatValue);
            defaultRepeatValue = minRepeatValue;
        }

        // Recycled after the last read; the TypedArray must not be used after this.
        attributesArray.recycle();
    }

    @Override
    protected View onCreateDialogView() {
        // Inflated with no parent view. DialogPreference puts the returned view into the dialog,
        // and onBindDialogView then fills the widgets cached here.
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.vibration_preference_dialog, null);

        durationPicker = (NumberPicker) view.findViewById(R.id.number_picker_duration);
        repeatPicker = (NumberPicker) view.findViewById(R.id.number_picker_repeat);
        durationText = (TextView) view.findViewById(R.id.duration);
        repeatText = (TextView) view.findViewById(R.id.repeat);

        // Before Lollipop, the picker dividers are recolored with ColorHelper.primaryColor through
        // TimeDialog.setDividerColor.
        if (!AppUtils.isLollipopOrHigher()) {
            TimeDialog.setDividerColor(durationPicker, ColorHelper.primaryColor);
            TimeDialog.setDividerColor(repeatPicker, ColorHelper.primaryColor);
        }

        return view;
    }

    /**
     * Picks the value to show, then sets up both pickers and both labels. The inner try falls back
     * to the default values when the chosen string can't be split or parsed. The outer try logs
     * any other failure instead of letting it escape the bind.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        try {
            String value;
            // A restored pendingValue is used once and cleared, so later binds read the persisted
            // value again.
            if (AppUtils.isEmpty(pendingValue)) {
                value = getSavedValue();
            } else {
                value = pendingValue;
                pendingValue = null;
            }

            int duration;
            int repeat;
            try {
                // Each part is parsed with its own default and then clamped to this preference's
                // picker bounds. With duration bounds 1..10, a stored "30/2" shows duration 10 and
                // repeat 2.
                duration = MathUtils.clamp(
                        parseValue(getDurationPart(value), defaultDurationValue), minDurationValue, maxDurationValue);
                repeat = MathUtils
                        .clamp(parseValue(getRepeatPart(value), defaultRepeatValue), minRepeatValue,
                                maxRepeatValue);
            } catch (Throwable t) {
                Analytics.logException("803", t);
                duration = defaultDurationValue;
                repeat = defaultRepeatValue;
            }

            // The range is set before the value, so the value lands inside it. Wrapping is off, so
            // scrolling stops at each end. Blocking descendant focus keeps the picker's inner text
            // field from taking focus.
            durationPicker.setMinValue(minDurationValue);
            durationPicker.setMaxValue(maxDurationValue);
            durationPicker.setValue(duration);
            durationPicker.setWrapSelectorWheel(false);
            durationPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // Only the duration picker gets the formatter, so it shows tenths as seconds (15 shows
            // as "1.5"), while the repeat picker shows plain counts.
            configurePicker(durationPicker);

            repeatPicker.setMinValue(minRepeatValue);
            repeatPicker.setMaxValue(maxRepeatValue);
            repeatPicker.setValue(repeat);
            repeatPicker.setWrapSelectorWheel(false);
            repeatPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            // Labels are filled for the initial values before the listeners are attached. The
            // duration label reads repeatPicker's value, which is set just above.
            updateDurationText(duration);
            durationPicker.setOnValueChangedListener(this::onDurationPickerChanged);

            updateRepeatText(repeat);
            repeatPicker.setOnValueChangedListener(this::onRepeatPickerChanged);

            TimeDialog.hideInputText(durationPicker);
            TimeDialog.hideInputText(repeatPicker);
        } catch (Throwable t) {
            Analytics.logException("795", t);
        }
    }

    @SuppressWarnings("UnusedParameters")
    private void onDurationPickerChanged(NumberPicker numberPicker, int oldValue, int newValue) {
        updateDurationText(newValue);
    }

    @SuppressWarnings("UnusedParameters")
    private void onRepeatPickerChanged(NumberPicker numberPicker, int oldValue, int newValue) {
        updateRepeatText(newValue);
        // Moving repeat away from 0 must rewrite the duration label, because resetTexts had
        // replaced it with the disabled message while repeat was 0. A move to 0 is handled inside
        // updateRepeatText.
        if (oldValue == 0 && durationPicker != null) {
            updateDurationText(durationPicker.getValue());
        }
    }

    private void updateDurationText(int duration) {
        if (durationText != null) {
            // The duration label depends on the repeat picker. A repeat of 0 shows the first
            // disabled message; otherwise, for example, duration 15 is formatted as "1.5" into the
            // duration string resource.
            if (repeatPicker != null && repeatPicker.getValue() == 0) {
                durationText.setText(LocalizedStrings.wearVibrationDisabled1);
            } else {
                String title = String.format(Locale.US, ResourceUtils
                        .getString(R.string.setup_android_wear_vibration_duration), formatDuration(duration));
                durationText.setText(title);
            }
        }
    }

    private void updateRepeatText(int repeat) {
        if (repeatText != null) {
            // Repeat 0 switches both labels to the two disabled messages through resetTexts.
            if (repeat == 0) {
                resetTexts();
            } else {
                String title;
                try {
                    // The count is passed both as the plural quantity and as the format argument.
                    // If the plural lookup throws, the count is formatted into a non-plural
                    // fallback string instead.
                    title = ResourceUtils.getQuantityString(R.plurals.setup_android_wear_vibration_repeat,
                            repeat, repeat);
                } catch (Throwable t) {
                    Analytics.logException("796", t);
                    title = ResourceUtils.getString(R.string.setup_android_wear_vibration_repeat_fallback,
                            repeat);
                }

                repeatText.setText(title);
            }
        }
    }

    private void resetTexts() {
        if (durationText != null && repeatText != null) {
            durationText.setText(LocalizedStrings.wearVibrationDisabled1);
            repeatText.setText(LocalizedStrings.wearVibrationDisabled2);
        }
    }

    private void configurePicker(NumberPicker picker) {
        // invalidate redraws the picker so the formatter also applies to the numbers already on
        // screen.
        picker.setFormatter(VibrationPreference::formatDuration);
        picker.invalidate();
    }

    /**
     * @param duration which represents time in 1/10 of a second
     * */
    private static String formatDuration(int duration) {
        // Divides by 10 as a float and prints one decimal with a US locale, so 15 gives "1.5" and
        // 10 gives "1.0", with a dot in every locale.
        return String.format(Locale.US, "%.1f", duration / 10f);
    }

    public String getSavedValue() {
        // Reads the persisted string, falling back to the key's default string, then passes it
        // through getValidatedValue. The result is a "duration/repeat" string clamped to the key's
        // bounds.
        return getValidatedValue(
                getPersistedString(getDefaultValue(getKey())), getKey());
    }

    private String getPickerValue() {
        // Returns null until both pickers exist. Otherwise it joins the current positions, clamped
        // again to the field bounds, as for example "15/3".
        if (durationPicker != null && repeatPicker != null) {
            int duration = MathUtils.clamp(
                    durationPicker.getValue(), minDurationValue, maxDurationValue);
            int repeat = MathUtils
                    .clamp(repeatPicker.getValue(), minRepeatValue, maxRepeatValue);

            return duration + "/" + repeat;
        } else {
            return null;
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Only the positive button saves. The change listener can veto the new value. The
        // persisted value is compared before persisting, so notifyChanged runs only on a real
        // change; then the value is played once as a preview and a toast is shown.
        if (positiveResult) {
            try {
                String pickerValue = getPickerValue();
                if (!AppUtils.isEmpty(pickerValue)
                        && callChangeListener(pickerValue)) {
                    boolean changed = !getSavedValue().equals(pickerValue);
                    persistString(pickerValue);
                    if (changed) {
                        notifyChanged();
                    }
                    Vibrator v = (Vibrator) AppUtils.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    if (v != null && v.hasVibrator()) {
                        long[] vibration = createVibrationPattern(pickerValue, getKey(), false);
                        // vibration[1] is the first on-time. It is 0 in the {0, 0} pattern for
                        // repeat 0, so a disabled setting neither vibrates nor shows the toast.
                        if (vibration != null && vibration.length > 1 && vibration[1] > 0) {
                            if (AppUtils.isAtLeastOreo()) {
                                // A repeat index of -1 plays the pattern once. Oreo and newer use
                                // a VibrationEffect waveform; older versions use the long[]
                                // overload.
                                v.vibrate(VibrationEffect.createWaveform(vibration, -1),
                                        (AudioAttributes) null);
                            } else {
                                v.vibrate(vibration, -1);
                            }

                            ToastUtils.show(R.string.category_vibration);
                        }
                    }
                }
            } catch (Throwable t) {
                Analytics.logExceptionWithResId("800", t, R.string.message_unknown_error);
            }
        }
    }

    // region Save / Restore state

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable state = null;
        try {
            // The picker value is wrapped in a VibrationSavedState only while the dialog is
            // showing; otherwise the superclass state is returned as is. If a step throws, null is
            // returned.
            if (getDialog() != null && getDialog().isShowing()) {
                final VibrationSavedState myState = new VibrationSavedState(super.onSaveInstanceState());
                String pickerValue = getPickerValue();
                if (!AppUtils.isEmpty(pickerValue)) {
                    myState.value = pickerValue;
                }
                state = myState;
            } else {
                state = super.onSaveInstanceState();
            }
        } catch (Throwable t) {
            Analytics.logException("801", t);
        }
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        try {
            // Only an exact VibrationSavedState is unwrapped; any other state, including null,
            // goes to the superclass unchanged.
            if (state == null || !state.getClass().equals(VibrationSavedState.class)) {
                super.onRestoreInstanceState(state);
                return;
            }

            VibrationSavedState myState = (VibrationSavedState) state;
            // The value is stored in pendingValue before the superclass restore, because that
            // restore can reshow the dialog, and the bind that follows reads pendingValue.
            // Reversing these two steps would bind the persisted value instead.
            pendingValue = myState.value;
            super.onRestoreInstanceState(myState.getSuperState());
        } catch (Throwable t) {
            Analytics.logException("802", t);
        }
    }

    /**
     * The parcel holds the superclass state followed by one string, and the Parcel constructor
     * reads them back in the same order. The value stays null when no picker value was available.
     */
    private static class VibrationSavedState extends BaseSavedState {

        String value;

        public VibrationSavedState(Parcel source) {
            super(source);
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        public VibrationSavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Rebuilds saved states from a parcel through the Parcel constructor, as Parcelable
         * requires.
         */
        public static final Creator<VibrationSavedState> CREATOR =
                new Creator<VibrationSavedState>() {
                    public VibrationSavedState createFromParcel(Parcel in) {
                        return new VibrationSavedState(in);
                    }

                    public VibrationSavedState[] newArray(int size) {
                        return new VibrationSavedState[size];
                    }
                };
    }

    // endregion

    // region Values processing

    public static String getDefaultValue(String key) {
        // Joins the key's default duration and repeat, so defaults 15 and 2 give "15/2".
        return getDefaultDuration(key) + "/" + getDefaultRepeat(key);
    }

    private static String getMinValue(String key) {
        return getMinDuration(key) + "/" + getMinRepeat(key);
    }

    private static int getMinDuration(String key) {
        // Each per-key getter compares the key with the four setting key strings from resources
        // and reads the integer resource that belongs to the matching key.
        if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_prepare))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_prepare_duration_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_work))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_work_duration_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_rest))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_rest_duration_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_finish))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_finish_duration_min_value);
        }

        // An unknown key is logged and reported. Debug builds then throw IllegalStateException;
        // other builds return 1.
        String errorMessage = "min value for preference " + key + " is not defined";
        Logger.debug(errorMessage);
        Analytics.logException("811", new IllegalStateException(errorMessage));
        if (AppUtils.isDebug()) {
            throw new IllegalStateException(errorMessage);
        }
        return 1;
    }

    private static int getMaxDuration(String key) {
        if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_prepare))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_prepare_duration_max_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_work))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_work_duration_max_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_rest))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_rest_duration_max_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_finish))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_finish_duration_max_value);
        }

        // Unknown key: other builds return 10, the same ceiling readAttributes enforces.
        String errorMessage = "max value for preference " + key + " is not defined";
        Logger.debug(errorMessage);
        Analytics.logException("812", new IllegalStateException(errorMessage));
        if (AppUtils.isDebug()) {
            throw new IllegalStateException(errorMessage);
        }
        return 10;
    }

    private static int getDefaultDuration(String key) {
        if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_prepare))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_prepare_duration_default_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_work))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_work_duration_default_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_rest))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_rest_duration_default_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_finish))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_finish_duration_default_value);
        }

        // Unknown key: other builds return a default duration of 2.
        String errorMessage = "default value for preference " + key + " is not defined";
        Logger.debug(errorMessage);
        Analytics.logException("813", new IllegalStateException(errorMessage));
        if (AppUtils.isDebug()) {
            throw new IllegalStateException(errorMessage);
        }
        return 2;
    }

    private static int getMinRepeat(String key) {
        if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_prepare))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_prepare_repeat_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_work))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_work_repeat_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_rest))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_rest_repeat_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_finish))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_finish_repeat_min_value);
        }

        // Unknown key: other builds return 0, which means vibration off.
        String errorMessage = "min value for preference " + key + " is not defined";
        Logger.debug(errorMessage);
        Analytics.logException("814", new IllegalStateException(errorMessage));
        if (AppUtils.isDebug()) {
            throw new IllegalStateException(errorMessage);
        }
        return 0;
    }

    private static int getMaxRepeat(String key) {
        if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_prepare))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_prepare_repeat_max_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_work))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_work_repeat_max_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_rest))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_rest_repeat_max_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_finish))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_finish_repeat_max_value);
        }

        // Unknown key: other builds return 5, the same repeat ceiling readAttributes enforces.
        String errorMessage = "max value for preference " + key + " is not defined";
        Logger.debug(errorMessage);
        Analytics.logException("815", new IllegalStateException(errorMessage));
        if (AppUtils.isDebug()) {
            throw new IllegalStateException(errorMessage);
        }
        return 5;
    }

    private static int getDefaultRepeat(String key) {
        if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_prepare))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_prepare_repeat_default_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_work))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_work_repeat_default_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_rest))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_rest_repeat_default_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_setup_android_wear_finish))) {
            return ResourceUtils
                    .getInteger(R.integer.android_wear_finish_repeat_default_value);
        }

        // Unknown key: other builds return a default repeat of 2.
        String errorMessage = "default value for preference " + key + " is not defined";
        Logger.debug(errorMessage);
        Analytics.logException("816", new IllegalStateException(errorMessage));
        if (AppUtils.isDebug()) {
            throw new IllegalStateException(errorMessage);
        }
        return 2;
    }

    /**
     * Returns the min value for an empty value and the default value if parsing fails.
     * Duration and repeat values are corrected to be in min/max range.
     */
    private static String getValidatedValue(String value, String key) {
        // Empty input yields the key's minimum string. For example, min duration 5 and min repeat
        // 0 give "5/0".
        if (AppUtils.isEmpty(value)) {
            return getMinValue(key);
        }

        try {
            // A non-numeric part falls back to that part's default before clamping. A string with
            // no "/" makes getDurationPart throw, and the catch then returns the whole default
            // string. With bounds 1..10 and 0..5, " 8 / 9" becomes "8/5".
            int duration = MathUtils.clamp(
                    parseValue(getDurationPart(value), getDefaultDuration(key)),
                    getMinDuration(key), getMaxDuration(key));
            int repeat = MathUtils
                    .clamp(parseValue(getRepeatPart(value), getDefaultRepeat(key)),
                            getMinRepeat(key), getMaxRepeat(key));
            return duration + "/" + repeat;
        } catch (Throwable t) {
            Analytics.logException("797", t);
            return getDefaultValue(key);
        }
    }

    private static int parseValue(String value, int defaultValue) {
        try {
            if (value != null) {
                // Spaces are stripped first, so " 1 2" parses as 12. A null value reaches
                // parseInt, which throws NumberFormatException, so it also returns the default.
                value = value.replace(" ", "");
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger.error(e);
            Analytics.logException("798", e);
            try {
                // Each failed parse also shows a long toast. A failure to show that toast is only
                // logged, and the default is still returned.
                ToastUtils.showLong(R.string.message_some_error_default_values_will_be_set);
            } catch (Throwable t) {
                Analytics.logException("799", t);
            }
            return defaultValue;
        }
    }

    private static String getDurationPart(String value) {
        // Returns the text before the first "/". Without a "/", indexOf returns -1 and substring
        // throws StringIndexOutOfBoundsException.
        return value.substring(0, value.indexOf("/"));
    }

    private static String getRepeatPart(String value) {
        // Returns the text after the first "/". Without a "/", the start index becomes 0 and the
        // whole string is returned.
        return value.substring(value.indexOf("/") + 1);
    }

    // endregion

    // region Summary updating

    public static void updateSummary(Preference preference, String newValue) {
        // Parses and clamps with the preference key's bounds. Repeat 0 sets both disabled messages
        // joined by a space; any other repeat sets the vibrate string built from the formatted
        // duration and repeat texts. On any failure the summary stays unchanged.
        try {
            String key = preference.getKey();
            int duration = MathUtils
                    .clamp(parseValue(getDurationPart(newValue), getDefaultDuration(key)),
                            getMinDuration(key), getMaxDuration(key));
            int repeat = MathUtils
                    .clamp(parseValue(getRepeatPart(newValue), getDefaultRepeat(key)),
                            getMinRepeat(key), getMaxRepeat(key));

            String summary;
            if (repeat == 0) {
                summary = LocalizedStrings.wearVibrationDisabled1 + " " + LocalizedStrings.wearVibrationDisabled2;
            } else {
                String duration1 = String.format(Locale.US, ResourceUtils
                        .getString(R.string.setup_android_wear_vibration_duration), formatDuration(duration));
                String repeat1;
                try {
                    repeat1 = ResourceUtils.getQuantityString(R.plurals.setup_android_wear_vibration_repeat,
                            repeat, repeat);
                } catch (Throwable t) {
                    Analytics.logException("809", t);
                    repeat1 = ResourceUtils
                            .getString(R.string.setup_android_wear_vibration_repeat_fallback, repeat);
                }

                summary = ResourceUtils
                        .getString(R.string.setup_android_wear_vibrate, duration1, repeat1);
            }

            preference.setSummary(summary);
        } catch (Throwable t) {
            Analytics.logException("804", t);
        }
    }

    public static void appendSummary(StringBuilder appendTo, int settingResId, String key, String value) {
        try {
            int duration = MathUtils
                    .clamp(parseValue(getDurationPart(value), getDefaultDuration(key)),
                            getMinDuration(key), getMaxDuration(key));
            int repeat = MathUtils
                    .clamp(parseValue(getRepeatPart(value), getDefaultRepeat(key)),
                            getMinRepeat(key), getMaxRepeat(key));

            // A disabled setting (repeat 0) adds nothing. Otherwise a newline separates this entry
            // from earlier text, and the entry reads as the setting name, a colon, the duration
            // text, a comma and the repeat text.
            if (repeat > 0) {
                if (appendTo.length() > 0) {
                    appendTo.append("\n");
                }

                String duration1 = String.format(Locale.US, ResourceUtils
                        .getString(R.string.setup_android_wear_vibration_duration), formatDuration(duration));
                String repeat1;
                try {
                    repeat1 = ResourceUtils.getQuantityString(R.plurals.setup_android_wear_vibration_repeat,
                            repeat, repeat);
                } catch (Throwable t) {
                    Analytics.logException("810", t);
                    repeat1 = ResourceUtils.getString(R.string.setup_android_wear_vibration_repeat_fallback,
                            repeat);
                }

                appendTo
                        .append(ResourceUtils.getString(settingResId))
                        .append(": ")
                        .append(duration1)
                        .append(", ")
                        .append(repeat1);
            }
        } catch (Throwable t) {
            Analytics.logException("817", t);
        }
    }

    // endregion

    // region Vibration pattern

    public static long[] createVibrationPattern(String value, final String key,
                                                boolean addWaveStartDelay) {
        // Builds a vibrator pattern of alternating off and on times in milliseconds; duration is
        // in tenths of a second, so it is multiplied by 100. For "5/3" without start delay the
        // pattern is [0, 500, 500, 500, 500, 500]; with the delay the first entry is 500. Repeat 0
        // gives {0, 0}, and an empty value or any failure gives null.
        long[] vibration = null;
        if (!AppUtils.isEmpty(value)) {
            try {
                int duration = MathUtils.clamp(
                        parseValue(getDurationPart(value), getDefaultDuration(key)),
                        getMinDuration(key), getMaxDuration(key));
                int repeat = MathUtils
                        .clamp(parseValue(getRepeatPart(value), getDefaultRepeat(key)),
                                getMinRepeat(key), getMaxRepeat(key));

                if (repeat > 0) {
                    List<Long> vibrationList = new ArrayList<>();
                    for (int i = 0; i < repeat; i++) {
                        vibrationList
                                .add(i == 0 ? getWaveStartDelay(addWaveStartDelay) : duration * 100L);
                        vibrationList.add(duration * 100L);
                    }
                    vibration = toPrimitiveArray(vibrationList.toArray(new Long[vibrationList.size()]));
                } else {
                    vibration = new long[] {0, 0};
                }
            } catch (Throwable t) {
                Analytics.logException("819", t);
            }
        }
        return vibration;
    }

    // endregion

    // region Utils

    private static long[] toPrimitiveArray(final Long... objects) {
        // Unboxes each Long into a long array of the same length.
        final long[] rv = new long[objects.length];
        for (int i = 0; i < objects.length; i++) {
            rv[i] = objects[i];
        }
        return rv;
    }

    /**
     * Compares values with min/max ranges.
     */
    public static boolean isValidValue(String value, int minDurationValue, int maxDurationValue,
                                       int minRepeatValue, int maxRepeatValue) {
        // Unlike getValidatedValue, nothing is clamped or defaulted here: an empty string, an
        // unparsable number or a part outside the given bounds returns false. With bounds 1..10
        // and 0..5, "10/5" is valid and "11/0" is not. The repeat part is parsed only after the
        // duration passes.
        if (AppUtils.isEmpty(value)) {
            return false;
        }

        try {
            int duration = Integer
                    .parseInt(getDurationPart(value).replace(" ", ""));
            if (duration < minDurationValue || duration > maxDurationValue) {
                return false;
            }
            int repeat = Integer
                    .parseInt(getRepeatPart(value).replace(" ", ""));
            return repeat >= minRepeatValue && repeat <= maxRepeatValue;
        } catch (NumberFormatException e) {
            Logger.error(e);
            Analytics.logException("1315", e);
            return false;
        }
    }

    private static long getWaveStartDelay(boolean addWaveStartDelay) {
        // Adds half a second of silence before the first vibration when requested.
        return addWaveStartDelay ? 500 : 0;
    }

    // endregion
}
