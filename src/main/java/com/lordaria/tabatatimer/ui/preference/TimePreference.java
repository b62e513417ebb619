/*
 * Lets the user pick a duration on hour, minute and second wheels in a dialog, and stores the
 * total as a string of seconds. Bounds come from styled attributes and are clamped to 0..35999,
 * which is 9:59:59 and matches the hour wheel's top value of 9. onBindDialogView splits the stored
 * or restored total across the wheels. Each wheel change updates the title and may lower or
 * restore the seconds minimum, and a positive close sums the wheels and saves them. pendingSeconds
 * carries the picked total across recreation: onRestoreInstanceState sets it, and onBindDialogView
 * uses it once.
 */
package com.lordaria.tabatatimer.ui.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.dialog.TimeDialog;
import com.lordaria.tabatatimer.ui.fragment.SettingsFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.util.Locale;

/**
 * A preference that shows three number pickers to choose time (hh:mm:ss) in a dialog and
 * persists the chosen time as a string of seconds.
 */
public class TimePreference extends LongSummaryDialogPreference
    implements NumberPicker.OnValueChangeListener {
    /**
     * Set in onCreateDialogView and null until the first dialog exists, which onValueChange and
     * getPickedSeconds check for.
     */
    private NumberPicker hoursPicker, minutesPicker, secondsPicker;
    /**
     * Dialog title stored once and placed before the formatted time each time the title is
     * rebuilt.
     */
    private String cachedTitle;
    /**
     * Bounds and fallback in seconds, fixed by readAttributes; the context-only constructor leaves
     * all three at 0.
     */
    private int minSeconds, maxSeconds, defaultSeconds;
    /**
     * Lets one unexpected-state report through per instance, shared by every place that reports.
     */
    private boolean loggedWarning;
    /**
     * Buffer passed to formatDuration on every title rebuild.
     */
    private final StringBuilder timeBuilder = new StringBuilder(8);
    private int pendingSeconds = -1; // used after restoring from saved state

    public TimePreference(Context context) {
        super(context);
    }

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs, 0, 0);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(attrs, defStyle, 0);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyleAttr,
                          int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        readAttributes(attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onClick() {
        // This preference may be reused, so the 'pendingSeconds' must be cleared explicitly.
        pendingSeconds = -1;
        super.onClick();
    }

    /**
     * Reads three ints by styleable index: 2 as the minimum (default 0), 1 as the maximum (default
     * 35999) and 0 as the default (falling back to the minimum). Out-of-range values are reported
     * and clamped. Example: min 5, max 40000, default 2 ends as max 35999 and default 5.
     */
    private void readAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable
            .TimePreference, defStyleAttr, defStyleRes);

        minSeconds = a.getInt(2, 0);
        maxSeconds = a.getInt(1, 35999);
        defaultSeconds = a.getInt(0, minSeconds);

        a.recycle();

        // Any range other than the full one is reported, even a usable one such as min 5, and is
        // then kept as it is.
        if (minSeconds > 1 || maxSeconds < 35999) {
            reportUnexpected("1.minValueInSeconds = " + minSeconds +
                ", maxValueInSeconds = " + maxSeconds);
        }

        if (minSeconds < 0) {
            Logger.debug("minValueInSeconds can't be less than 0 seconds, current value "
                + minSeconds);
            reportUnexpected("2.minValueInSeconds = " + minSeconds);
            minSeconds = 0;
        }

        if (maxSeconds > 35999) {
            Logger.debug("maxValueInSeconds can't be more than 35999 seconds, current value "
                + maxSeconds);
            reportUnexpected("3.maxValueInSeconds = " + maxSeconds);
            maxSeconds = 35999;
        }

        if (defaultSeconds < minSeconds || defaultSeconds > maxSeconds) {
            Logger.debug("defaultValueInSeconds can't be less than minValueInSeconds and more " +
                "than maxValueInSeconds, current values: defaultValueInSeconds = "
                + defaultSeconds + ", minValueInSeconds = "
                + minSeconds + ", maxValueInSeconds = " + maxSeconds);
            reportUnexpected("4.defaultValueInSeconds = " + defaultSeconds +
                ", minValueInSeconds = " + minSeconds +
                ", maxValueInSeconds = " + maxSeconds);
            defaultSeconds = minSeconds;
        }
    }

    @Override
    protected View onCreateDialogView() {
        // Inflated without a parent, since the dialog supplies the container.
        View view = LayoutInflater.from(getContext()).inflate(R.layout
            .time_picker_dialog, null);

        final int primary = ResourceUtils.getColor(R.color.primary);
        ((TextView) view.findViewById(R.id.colon1)).setTextColor(primary);
        ((TextView) view.findViewById(R.id.colon2)).setTextColor(primary);

        hoursPicker = (NumberPicker) view.findViewById(R.id.number_picker_hours);
        minutesPicker = (NumberPicker) view.findViewById(R.id.number_picker_minutes);
        secondsPicker = (NumberPicker) view.findViewById(R.id.number_picker_seconds);

        // Divider colouring is skipped when AppUtils.isApiRestricted() reports true.
        if (!AppUtils.isApiRestricted()) {
            TimeDialog.setDividerColor(hoursPicker, ColorHelper.primaryColor);
            TimeDialog.setDividerColor(minutesPicker, ColorHelper.primaryColor);
            TimeDialog.setDividerColor(secondsPicker, ColorHelper.primaryColor);
        }

        return view;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        try {
            // Listeners are removed while bounds and values are reset and are attached again at
            // the end, so setup changes do not reach onValueChange.
            hoursPicker.setOnValueChangedListener(null);
            minutesPicker.setOnValueChangedListener(null);
            secondsPicker.setOnValueChangedListener(null);

            // Cache the dialog title once, it prefixes the selected time.
            if (cachedTitle == null && getDialogTitle() != null) {
                final String title = String.valueOf(getDialogTitle());
                if (!AppUtils.isBlank(title)) cachedTitle = title;
            }

            int currentValue;
            // A total restored from saved state takes precedence over storage and is cleared after
            // use, so the next opening reads storage again.
            if (pendingSeconds == -1) {
                currentValue = getPersistedSeconds();
            } else {
                currentValue = pendingSeconds;
                pendingSeconds = -1;
            }
            final int totalValue = currentValue;

            // Example: 3725 seconds gives 1 hour, leaving 125, then 2 minutes, leaving 5 seconds.
            int hoursValue = 0;
            if (currentValue >= 60 * 60) {
                hoursValue = currentValue / (60 * 60);
                currentValue -= hoursValue * 60 * 60;
            }

            int minutesValue = 0;
            if (currentValue >= 60) {
                minutesValue = currentValue / 60;
                currentValue -= minutesValue * 60;
            }

            int secondsValue = currentValue;

            hoursPicker.setMinValue(0);
            // Nine is the largest whole hour under the 35999-second cap.
            hoursPicker.setMaxValue(9);
            hoursPicker.setValue(hoursValue);
            // Hours stop at the ends, while minutes and seconds wrap around.
            hoursPicker.setWrapSelectorWheel(false);
            hoursPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            minutesPicker.setMinValue(0);
            minutesPicker.setMaxValue(59);
            minutesPicker.setValue(minutesValue);
            minutesPicker.setWrapSelectorWheel(true);
            minutesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            setupPicker(minutesPicker);

            // Example with minSeconds 5: a saved 0:00:30 opens with seconds starting at 5, 0:01:00
            // opens with seconds from 0, and a minimum of 60 or more always leaves the floor at 0.
            if (minSeconds > 0) {
                // A time of a minute or more allows any seconds, otherwise keep the minimum.
                if (totalValue > 59) {
                    secondsPicker.setMinValue(0);
                } else {
                    secondsPicker.setMinValue(minSeconds <= 59 ? minSeconds : 0);
                }
            } else {
                secondsPicker.setMinValue(0);
            }

            // Seconds end at 59 unless the maximum is lower; a maximum of 30 caps the wheel at 30.
            secondsPicker.setMaxValue(maxSeconds < 59 ? maxSeconds : 59);
            secondsPicker.setValue(secondsValue);
            secondsPicker.setWrapSelectorWheel(true);
            secondsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            setupPicker(secondsPicker);

            hoursPicker.setOnValueChangedListener(this);
            minutesPicker.setOnValueChangedListener(this);
            secondsPicker.setOnValueChangedListener(this);

            // Done after values and formatters are set, so the wheels show only the formatted
            // values.
            TimeDialog.hideInputText(hoursPicker);
            TimeDialog.hideInputText(minutesPicker);
            TimeDialog.hideInputText(secondsPicker);
        } catch (Throwable e) {
            Analytics.logException("218", e);
        }
    }

    /**
     * For whichever wheel changed, a new value of 0 while hours and minutes are both 0 puts the
     * seconds floor back at minSeconds (0 if minSeconds exceeds 59). A nonzero value drops the
     * floor to 0 once hours or minutes are above 0. Example with minSeconds 5 at 0:01:10: turning
     * minutes to 0 brings back the floor of 5, and turning them back to 1 removes it.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (minSeconds > 0
                && hoursPicker != null && minutesPicker != null && secondsPicker != null) {
            if (newVal == 0) {
                if (hoursPicker.getValue() == 0 && minutesPicker.getValue() == 0) {
                    secondsPicker.setMinValue(minSeconds > 59 ? 0 : minSeconds);
                }
            } else if (secondsPicker.getMinValue() != 0) {
                if (hoursPicker.getValue() > 0 || minutesPicker.getValue() > 0) {
                    secondsPicker.setMinValue(0);
                }
            }
        }

        // The title tracks the wheels on every change, whether or not a floor was adjusted.
        updateDialogTitle();
    }

    /**
     * Reports once when called without a live dialog.
     */
    private void updateDialogTitle() {
        try {
            Dialog dialog = getDialog();
            if (dialog != null) {
                final String title = buildTitle(getPickedSeconds());
                if (title != null) dialog.setTitle(title);
            } else if (!loggedWarning) {
                reportUnexpected("7");
                loggedWarning = true;
            }
        } catch (Throwable e) {
            Analytics.logException("1617", e);
        }
    }

    /**
     * Returns null, which leaves the title unchanged, for a negative total or when no title was
     * stored; otherwise the stored title, a colon and the formatted duration.
     */
    private String buildTitle(int currentValue) {
        if (currentValue < 0 || cachedTitle == null) {
            if (!loggedWarning) {
                reportUnexpected("6");
                loggedWarning = true;
            }
            return null;
        }

        return cachedTitle + ": " + TimeFormatter.formatDuration(timeBuilder, currentValue);
    }

    private void setupPicker(NumberPicker picker) {
        // Shows each value with two digits, so 7 appears as 07; Locale.US keeps ASCII digits
        // whatever the device locale.
        picker.setFormatter(value -> formatTwoDigits(value));
        // Redrawn so the new formatter applies to the values already on screen.
        picker.invalidate();
    }

    private static String formatTwoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * The stored string, or defaultSeconds as a string when nothing is stored, passed through
     * getValueOrDefault with the key and both bounds.
     */
    private int getPersistedSeconds() {
        return SettingsFragment.getValueOrDefault(getKey(),
            getPersistedString(String.valueOf(defaultSeconds)), minSeconds, maxSeconds);
    }

    /**
     * Sums the wheels and sends the total through the same getValueOrDefault call as stored
     * values, so picked and stored totals are handled alike. Returns -1 before the wheels exist.
     * Example: 0, 2, 5 gives 125.
     */
    private int getPickedSeconds() {
        if (hoursPicker == null || minutesPicker == null || secondsPicker == null) {
            Logger.debug("hoursPicker == null || minutesPicker == null || secondsPicker == null");
            if (!loggedWarning) {
                reportUnexpected("5");
                loggedWarning = true;
            }
            return -1;
        }

        return SettingsFragment.getValueOrDefault(getKey(), String.valueOf(
            hoursPicker.getValue() * 60 * 60
                + minutesPicker.getValue() * 60
                + secondsPicker.getValue()), minSeconds, maxSeconds);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            try {
                final int newValue = getPickedSeconds();
                // callChangeListener receives the int and can reject it, while the string form is
                // what gets stored.
                if (newValue >= 0 && callChangeListener(newValue)) {
                    // Compared before persisting, because afterwards the stored value would equal
                    // newValue; notifyChanged runs only on a real change.
                    boolean changed = newValue != getPersistedSeconds();
                    persistString(String.valueOf(newValue));
                    if (changed) notifyChanged();
                }
            } catch (Throwable e) {
                Analytics.logExceptionWithResId("219", e, R.string.message_unknown_error);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        try {
            // The picked time is saved only while the dialog is showing.
            if (getDialog() != null && getDialog().isShowing()) {
                final TimeSavedState myState = new TimeSavedState(super.onSaveInstanceState());
                final int selectedSeconds = getPickedSeconds();

                // Without wheels the field stays at -1, which onBindDialogView treats as nothing
                // pending.
                if (selectedSeconds >= 0) myState.selectedSeconds = selectedSeconds;

                return myState;
            }

            return super.onSaveInstanceState();
        } catch (Throwable e) {
            Analytics.logException("220", e);
            return null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        try {
            // Check whether the state was saved in onSaveInstanceState().
            if (state == null || !state.getClass().equals(TimeSavedState.class)) {
                // Didn't save the state.
                super.onRestoreInstanceState(state);
                return;
            }

            TimeSavedState myState = (TimeSavedState) state;
            // Set before the superclass call, which can reopen the dialog, so onBindDialogView
            // shows the picked time instead of the stored one.
            pendingSeconds = myState.selectedSeconds;

            super.onRestoreInstanceState(myState.getSuperState());
        } catch (Throwable e) {
            Analytics.logException("221", e);
        }
    }

    /**
     * Logs and sends a non-fatal report tagged with where the unexpected case arose.
     */
    private void reportUnexpected(String where) {
        final String errorMessage = "should never happen in method " + where;

        Logger.debug(errorMessage);
        Analytics.logException("1554", new Exception(errorMessage));
    }

    /**
     * Parcels the superclass state followed by selectedSeconds; -1 marks no picked time.
     */
    private static class TimeSavedState extends BaseSavedState {
        int selectedSeconds = -1;

        public TimeSavedState(Parcel source) {
            super(source);

            selectedSeconds = source.readInt();
        }

        public TimeSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(selectedSeconds);
        }

        /**
         * Required by Parcelable so the framework can rebuild this state from a Parcel.
         */
        public static final Creator<TimeSavedState> CREATOR = new Creator<TimeSavedState>() {
            @Override
            public TimeSavedState createFromParcel(Parcel in) {
                return new TimeSavedState(in);
            }

            @Override
            public TimeSavedState[] newArray(int size) {
                return new TimeSavedState[size];
            }
        };
    }
}
