/*
 * Shows a dialog for editing one duration or count of a workout item with number pickers. It
 * writes the chosen value back to whichever parent fragment opened it, and can step to the
 * previous or next item. The item arrives as a parcelable argument, or from saved state after
 * recreation. onCreateDialog configures the pickers through updateViews, and onValueChange keeps
 * the title and the seconds range in step. notifyFragment compares the picker value with the value
 * the item was opened with and pushes only real changes, both on OK and before each prev/next
 * step.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.math.MathUtils;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.TimeDialogItem;
import com.lordaria.tabatatimer.ui.fragment.CustomizeIntervalsFragment;
import com.lordaria.tabatatimer.ui.fragment.EditTabataFragment;
import com.lordaria.tabatatimer.ui.fragment.SetupFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Implements OnValueChangeListener itself, so each picker registers this, and passing null
 * detaches it while the pickers are reconfigured.
 */
public class TimeDialog extends androidx.fragment.app.DialogFragment implements NumberPicker.OnValueChangeListener {

    private static final int SECONDS_IN_HOUR = 3600;
    private static final int SECONDS_IN_MINUTE = 60;

    @BindView(R.id.number_picker_hours)
    NumberPicker hoursPicker;

    @BindView(R.id.number_picker_minutes)
    NumberPicker minutesPicker;

    @BindView(R.id.number_picker_seconds)
    NumberPicker secondsPicker;

    @BindView(R.id.colon1)
    TextView colon1;

    @BindView(R.id.colon2)
    TextView colon2;

    @BindView(R.id.prev)
    ImageButton previous;

    @BindView(R.id.next)
    ImageButton next;

    /**
     * Position of the item shown now; onCreate restores it from key "3", and -1 means unknown, in
     * which case getPosition falls back to timeItem or the argument item.
     */
    private int savedPosition = -1;
    /**
     * Baseline value of the current item when it was loaded; notifyFragment compares the pickers
     * against it, and -1 means not yet set.
     */
    private int savedValue = -1;
    /**
     * Set after the first report in onValueChange, updateTitle and getCurrentValue, so those paths
     * log at most once; buildTitle reads it but never sets it.
     */
    private boolean errorReported;
    /**
     * Scratch buffer reused by TimeFormatter.formatDuration on every title rebuild.
     */
    private final StringBuilder titleBuilder = new StringBuilder(8);

    /**
     * Item being edited; changeTime replaces it when the user steps with the arrows.
     */
    private TimeDialogItem timeItem;

    /**
     * Stores the item under argument key "1", which getInitialItem reads back; a dialog created
     * any other way has no initial item.
     */
    public static TimeDialog newInstance(final TimeDialogItem timeItem) {
        final TimeDialog dialog = new TimeDialog();

        final Bundle args = new Bundle(1);
        args.putParcelable("1", timeItem);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the position is restored here; the item and the baseline value are restored in
        // onCreateDialog, which runs after onCreate.
        savedPosition = savedInstanceState != null ? savedInstanceState.getInt("3", -1) : -1;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Binding must happen before any picker, colon or arrow field is touched, since those
        // fields stay null until then.
        final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.time_picker_dialog, null);
        ButterKnife.bind(this, dialogView);

        // A saved item under key "2" takes precedence over the argument, so a recreated dialog
        // shows what the user had dialled, while key "4" keeps the original baseline so that
        // change is still detected on OK.
        if (savedInstanceState == null || !savedInstanceState.containsKey("2")) {
            timeItem = getInitialItem();
            if (timeItem != null) {
                savedValue = timeItem.value;
            }
        } else {
            timeItem = savedInstanceState.getParcelable("2");
            if (savedInstanceState.containsKey("4")) {
                savedValue = savedInstanceState.getInt("4", -1);
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor);

        if (timeItem != null) {
            // Overrides the position restored in onCreate with the item's own.
            savedPosition = timeItem.position;

            hideInputText(hoursPicker);
            hideInputText(minutesPicker);
            hideInputText(secondsPicker);

            // Divider colouring reflects into a private field and is skipped when
            // AppUtils.isApiRestricted returns true.
            if (!AppUtils.isApiRestricted()) {
                setDividerColor(hoursPicker, ColorHelper.primaryColor);
                setDividerColor(minutesPicker, ColorHelper.primaryColor);
                setDividerColor(secondsPicker, ColorHelper.primaryColor);
            }
            colon1.setTextColor(ColorHelper.primaryColor);
            colon2.setTextColor(ColorHelper.primaryColor);

            // The arrows are shown together or hidden together; for a one-sided item both stay
            // visible and updateViews disables the unavailable one.
            final boolean shouldShowControls = timeItem.hasPrevious || timeItem.hasNext;
            previous.setVisibility(shouldShowControls ? View.VISIBLE : View.GONE);
            next.setVisibility(shouldShowControls ? View.VISIBLE : View.GONE);

            updateViews();

            // The first title uses the item's stored value; later titles come from updateTitle
            // with the clamped picker value.
            builder.setTitle(buildTitle(timeItem.value));
            builder.setView(dialogView);
        } else {
            // Without an item the dialog shows only an error message and no pickers; OK then
            // reaches notifyFragment, which returns early on the null item.
            builder.setMessage(R.string.message_unknown_error);
            logError("5", false);
        }

        builder
            .setPositiveButton(R.string.ok_button, (dialog, which) -> onOkClick(dialog, which))
            .setNegativeButton(R.string.dialog_cancel, null);

        final AlertDialog dialog = builder.create();
        // A tap outside the dialog no longer closes it, so only the buttons or Back do.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Both arguments are ignored; the result is read from the pickers.
     */
    private void onOkClick(DialogInterface dialog, int which) {
        applyTimeToFragment();
    }

    @OnClick(R.id.prev)
    void onPreviousClick() {
        // The action strings "1" and "2" travel into error tags and fragment calls to tell the two
        // directions apart.
        changeTime(false, "1");
    }

    @OnClick(R.id.next)
    void onNextClick() {
        changeTime(true, "2");
    }

    /**
     * A failure while writing back is reported rather than thrown, so the dialog still closes
     * normally.
     */
    private void applyTimeToFragment() {
        try {
            notifyFragment("3");
        } catch (final Throwable t) {
            Analytics.logExceptionWithResId("36", t, R.string.message_unknown_error);
        }
    }

    /**
     * Commits the current item's edit first, then asks the parent fragment for the neighbouring
     * item and reloads the pickers from it. The order matters: once timeItem is replaced,
     * notifyFragment would compare against the new item's baseline. Every failure path dismisses
     * the dialog.
     */
    private void changeTime(final boolean forward, final String action) {
        try {
            if (timeItem == null) {
                logError("8." + action, true);
                dismiss();
                return;
            }

            notifyFragment(action);

            // The arrows are disabled when no neighbour exists, so this guard only catches a click
            // that arrives anyway; it closes the dialog.
            if ((forward && !timeItem.hasNext) || (!forward && !timeItem.hasPrevious)) {
                logError("9." + action + (forward ? ".next" : ".prev"), true);
                dismiss();
                return;
            }

            timeItem = findAdjacentItem(timeItem.position, timeItem.titleResId, forward, action);

            if (timeItem == null) {
                logError("10." + action, true);
                dismiss();
                return;
            }

            // Both are reset so the next notifyFragment compares against the new item's own
            // starting value.
            savedPosition = timeItem.position;
            savedValue = timeItem.value;
            updateViews();
            updateTitle(action);
        } catch (final Throwable t) {
            Analytics.logExceptionWithResId("1608." + action, t, R.string.message_unknown_error);
            dismiss();
        }
    }

    private void notifyFragment(final String action) {
        if (timeItem == null) {
            logError("12." + action, true);
            return;
        }

        // If savedValue was never set, the argument item's value is the baseline; for example, a
        // baseline of 30 with pickers reading 45 sends 45, while equal values send nothing.
        int initial = savedValue;
        if (initial < 0) {
            final TimeDialogItem initialItem = getInitialItem();
            if (initialItem != null) {
                initial = initialItem.value;
            } else {
                logError("13." + action, true);
                return;
            }
        }

        final int current = getCurrentValue();
        if (initial == current) {
            return;
        }

        // Dispatch depends on the concrete parent type, and findAdjacentItem repeats the same
        // branches, so a new host fragment needs a branch in both.
        final Fragment fragment = getParentFragment();

        // In SetupFragment a non-negative position addresses an interval by index, while a
        // negative one addresses a fixed field by its title resource.
        if (fragment instanceof SetupFragment) {
            if (timeItem.position >= 0) {
                ((SetupFragment) fragment).setIntervalValue(timeItem.position, current);
            } else {
                ((SetupFragment) fragment).setValueForTitle(timeItem.titleResId, current);
            }
        } else if (fragment instanceof CustomizeIntervalsFragment) {
            ((CustomizeIntervalsFragment) fragment).setIntervalValue(timeItem.position, current);
        } else if (fragment instanceof EditTabataFragment) {
            ((EditTabataFragment) fragment).setValueForTitle(timeItem.titleResId, current);
        } else {
            // For an unknown host the value is dropped, and the failure is logged, reported and
            // toasted.
            final String message =
                "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";

            Logger.d(message);
            Analytics.logException("35." + action, new Exception(message));
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    /**
     * Mirrors notifyFragment's dispatch: positional items move by one index (position 2 forward
     * asks for 3), and titled items move along getAdjacentTitle's order. A null result is handled
     * by changeTime.
     */
    private TimeDialogItem findAdjacentItem(final int position, final int titleResId, final boolean forward, final String action) {
        final Fragment fragment = getParentFragment();

        if (fragment instanceof SetupFragment) {
            if (position >= 0) {
                return ((SetupFragment) fragment).createIntervalTimeItem((forward ? position + 1 : position - 1), true, action);
            } else {
                return ((SetupFragment) fragment).createTimeDialogItem(getAdjacentTitle(titleResId, forward), true, action);
            }
        } else if (fragment instanceof CustomizeIntervalsFragment) {
            return ((CustomizeIntervalsFragment) fragment).getTimeDialogItemByPosition((forward ? position + 1 : position - 1), true, action);
        } else if (fragment instanceof EditTabataFragment) {
            return ((EditTabataFragment) fragment).getTimeDialogItem(getAdjacentTitle(titleResId, forward), true, action);
        } else {
            final String message =
                "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";

            Logger.d(message);
            Analytics.logException("1611." + action, new Exception(message));
            return null;
        }
    }

    /**
     * Listeners are detached while the pickers are reconfigured and re-attached at the end of
     * setupTimePickers or setupValuePicker.
     */
    private void updateViews() {
        if (timeItem == null) {
            logError("17", true);
            return;
        }

        updatePreviousButton();
        updateNextButton();

        hoursPicker.setOnValueChangedListener(null);
        minutesPicker.setOnValueChangedListener(null);
        secondsPicker.setOnValueChangedListener(null);

        // In value mode only the minutes picker stays visible, and it carries the whole count.
        final int visibility = timeItem.typeTime ? View.VISIBLE : View.GONE;
        hoursPicker.setVisibility(visibility);
        secondsPicker.setVisibility(visibility);
        colon1.setVisibility(visibility);
        colon2.setVisibility(visibility);

        if (timeItem.typeTime) {
            setupTimePickers();
        } else {
            setupValuePicker();
        }
    }

    private void setupTimePickers() {
        if (timeItem == null) {
            logError("18", true);
            return;
        }

        // A range outside the expected bounds is only logged; the pickers are still set up, and
        // getCurrentValue clamps to the item's range.
        if (timeItem.minValue > 1 || timeItem.maxValue < 35999) {
            final String message =
                "minValue = " + timeItem.minValue + ", maxValue = " + timeItem.maxValue;
            logError("19." + message, false);
        }

        // Splits total seconds into parts; for example, 3725 gives 1 hour with 125 left, then 2
        // minutes and 5 seconds.
        int hours = 0;
        int minutes = 0;
        int seconds = timeItem.value;
        if (seconds >= SECONDS_IN_HOUR) {
            hours = seconds / SECONDS_IN_HOUR;
            seconds %= SECONDS_IN_HOUR;
        }
        if (seconds >= SECONDS_IN_MINUTE) {
            minutes = seconds / SECONDS_IN_MINUTE;
            seconds %= SECONDS_IN_MINUTE;
        }

        hoursPicker.setMinValue(0);
        // Hours run 0 to 9 without wrapping, while minutes and seconds wrap.
        hoursPicker.setMaxValue(9);
        hoursPicker.setValue(hours);
        hoursPicker.setWrapSelectorWheel(false);
        hoursPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        minutesPicker.setValue(minutes);
        minutesPicker.setWrapSelectorWheel(true);
        minutesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        setupFormatter(minutesPicker);

        // The seconds floor rises to minValue only when the whole value is under a minute. With
        // minValue 5 and value 30 the seconds range is 5 to 59; with value 90 it stays 0. A
        // minValue above 59 leaves the floor at 0.
        if (timeItem.minValue > 0) {
            if (timeItem.value > 59) {
                secondsPicker.setMinValue(0);
            } else {
                secondsPicker.setMinValue(timeItem.minValue <= 59 ? timeItem.minValue : 0);
            }
        } else {
            secondsPicker.setMinValue(0);
        }
        // The seconds maximum is 59, or the item's maxValue when that is lower.
        secondsPicker.setMaxValue(timeItem.maxValue < 59 ? timeItem.maxValue : 59);
        secondsPicker.setValue(seconds);
        secondsPicker.setWrapSelectorWheel(true);
        secondsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        setupFormatter(secondsPicker);

        hoursPicker.setOnValueChangedListener(this);
        minutesPicker.setOnValueChangedListener(this);
        secondsPicker.setOnValueChangedListener(this);
    }

    /**
     * Uses the minutes picker for the raw count across the item's full range.
     */
    private void setupValuePicker() {
        if (timeItem == null) {
            logError("16", true);
            return;
        }

        minutesPicker.setMinValue(timeItem.minValue);
        minutesPicker.setMaxValue(timeItem.maxValue);
        minutesPicker.setValue(timeItem.value);
        minutesPicker.setWrapSelectorWheel(true);
        minutesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Clears the two-digit formatter that setupTimePickers may have installed on this same
        // picker.
        minutesPicker.setFormatter(null);

        minutesPicker.setOnValueChangedListener(this);
    }

    private void updatePreviousButton() {
        if (timeItem == null || previous == null) {
            logError("15", false);
            return;
        }
        // The icon and the enabled state both follow hasPrevious.
        previous.setImageDrawable(
            ResourceUtils.getDrawable(timeItem.hasPrevious ? R.drawable.ic_time_dialog_prev : R.drawable.ic_time_dialog_prev_disabled));
        previous.setEnabled(timeItem.hasPrevious);
    }

    private void updateNextButton() {
        if (timeItem == null || next == null) {
            logError("14", false);
            return;
        }
        // The icon and the enabled state both follow hasNext.
        next.setImageDrawable(
            ResourceUtils.getDrawable(timeItem.hasNext ? R.drawable.ic_time_dialog_next : R.drawable.ic_time_dialog_next_disabled));
        next.setEnabled(timeItem.hasNext);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (timeItem == null) {
            if (!errorReported) {
                logError("7", false);
                errorReported = true;
            }
            return;
        }

        // newVal may come from any of the three pickers. When it is 0 and hours and minutes are
        // both 0, seconds are held at or above minValue again. When it is nonzero and hours or
        // minutes are positive, the floor drops to 0 so that, for example, 1:00 becomes reachable.
        if (timeItem.typeTime && timeItem.minValue > 0 && hoursPicker != null && minutesPicker != null && secondsPicker != null) {
            if (newVal == 0) {
                if (hoursPicker.getValue() == 0 && minutesPicker.getValue() == 0) {
                    secondsPicker.setMinValue(timeItem.minValue <= 59 ? timeItem.minValue : 0);
                }
            } else {
                if (secondsPicker.getMinValue() != 0 && (hoursPicker.getValue() > 0 || minutesPicker.getValue() > 0)) {
                    secondsPicker.setMinValue(0);
                }
            }
        }

        // The title refreshes on every change, in value mode too.
        updateTitle("10");
    }

    private void updateTitle(final String action) {
        try {
            // getDialog returns null before creation or after dismissal; that case is logged once
            // and no title is set.
            final Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.setTitle(buildTitle(getCurrentValue()));
            } else if (!errorReported) {
                logError("11." + action, false);
                errorReported = true;
            }
        } catch (final Throwable t) {
            Analytics.logException("1607." + action, t);
        }
    }

    private void setupFormatter(NumberPicker picker) {
        // Pads to two digits, so 5 shows as 05; Locale.US gives ASCII digits regardless of the
        // device locale, and invalidate redraws with the new formatter.
        picker.setFormatter(TimeDialog::formatTwoDigits);
        picker.invalidate();
    }

    private static String formatTwoDigits(final int value) {
        return String.format(Locale.US, "%02d", value);
    }

    // Makes the picker's internal text field non-editable via reflection.
    public static void hideInputText(final NumberPicker picker) {
        try {
            // The field name is a private platform detail; if it cannot be read, the exception is
            // logged and the picker keeps its editable field.
            final Field f = picker.getClass().getDeclaredField("mInputText");
            f.setAccessible(true);

            final EditText inputText = (EditText) f.get(picker);
            if (inputText != null) {
                inputText.setCursorVisible(false);
                inputText.setFocusable(false);
                inputText.setFocusableInTouchMode(false);
                inputText.setLongClickable(false);
                inputText.setFilters(new InputFilter[0]);
            }
        } catch (final Throwable t) {
            Logger.error(t);
        }
    }

    // Replaces the picker's private selection divider drawable via reflection.
    public static void setDividerColor(final NumberPicker picker, final int color) {
        try {
            // If the field cannot be found or set, the exception is logged and the default divider
            // remains.
            final Field f = picker.getClass().getDeclaredField("mSelectionDivider");
            f.setAccessible(true);

            f.set(picker, new ColorDrawable(color));
        } catch (final Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Time mode totals h*3600 + m*60 + s, so 0:01:30 gives 90, while value mode reads the minutes
     * picker alone. The result is clamped to the item's range, so with minValue 5, pickers at
     * 0:00:00 yield 5. Without an item it returns 10; without bound pickers it returns the item's
     * stored value.
     */
    private int getCurrentValue() {
        if (timeItem == null) {
            if (!errorReported) {
                logError("1", true);
                errorReported = true;
            }
            return 10;
        }

        if (hoursPicker == null || minutesPicker == null || secondsPicker == null) {
            if (!errorReported) {
                logError("2", true);
                errorReported = true;
            }
            return timeItem.value;
        }

        int totalValue;
        if (timeItem.typeTime) {
            totalValue =
                hoursPicker.getValue() * SECONDS_IN_HOUR + minutesPicker.getValue() * SECONDS_IN_MINUTE + secondsPicker.getValue();
        } else {
            totalValue = minutesPicker.getValue();
        }

        return MathUtils.clamp(totalValue, timeItem.minValue, timeItem.maxValue);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // State is saved only while the dialog exists; otherwise recreation starts again
            // from the argument item.
            if (getDialog() != null) {
                if (timeItem != null) {
                    // The item is copied with the current picker value so recreation reopens at
                    // what the user dialled, while key "4" keeps the original baseline for change
                    // detection.
                    outState.putParcelable("2",
                        new TimeDialogItem(timeItem.position, timeItem.typeTime, timeItem.titleResId, timeItem.minValue,
                            timeItem.maxValue, getCurrentValue(), timeItem.bpm, timeItem.hasPrevious, timeItem.hasNext));
                    outState.putInt("3", savedPosition);
                    outState.putInt("4", savedValue);
                } else {
                    logError("6", false);
                }
            }
        } catch (final Throwable t) {
            Analytics.logException("688", t);
        }
    }

    /**
     * Builds the item's label, prefixed with a 1-based index for positional items (position 0
     * gives "1. "), then ": " and the value. The value is a formatted duration in time mode, a
     * bare number for cycles and sets, and otherwise reps with the bpm appended when both are
     * positive. Without a title resource it returns an empty string.
     */
    private String buildTitle(final int value) {
        String title = "";
        if (timeItem != null && timeItem.titleResId != 0) {
            title = ResourceUtils.getString(timeItem.titleResId);

            if (timeItem.position >= 0) {
                title = (timeItem.position + 1) + ". " + title;
            }

            if (timeItem.typeTime) {
                title += ": " + TimeFormatter.formatDuration(titleBuilder, value);
            } else if (timeItem.titleResId == R.string.title_cycles || timeItem.titleResId == R.string.sets) {
                title += ": " + value;
            } else {
                title += ": " + TimeFormatter.formatRepsUnit(value);
                if (value > 0 && timeItem.bpm > 0) {
                    title +=
                        ", " + timeItem.bpm + ResourceUtils.getString(R.string.summary_sound_metronome_bpm_short_fallback);
                }
            }
        } else {
            if (!errorReported) {
                logError("4", false);
            }
        }
        return title;
    }

    /**
     * Prefers savedPosition, then the current item, then the argument item, and returns -1 when
     * none is available.
     */
    public int getPosition() {
        if (savedPosition >= 0) {
            return savedPosition;
        } else if (timeItem != null) {
            return timeItem.position;
        }

        int position = -1;

        final TimeDialogItem item = getInitialItem();
        if (item != null) {
            position = item.position;
        } else {
            logError("3", false);
        }

        return position;
    }

    /**
     * Reads argument key "1" written by newInstance, or returns null when there are no arguments.
     */
    private TimeDialogItem getInitialItem() {
        return getArguments() != null ? getArguments().getParcelable("1") : null;
    }

    /**
     * Follows the fixed order prepare, work, rest, cycles, sets, rest between tabatas, cool down.
     * 0 marks either end, and is also returned and logged for an unknown title; findAdjacentItem
     * passes that 0 on to the fragment as is.
     */
    private int getAdjacentTitle(final int titleResId, final boolean forward) {
        switch (titleResId) {
            case R.string.title_prepare:
                return forward ? R.string.title_work : 0;
            case R.string.title_work:
                return forward ? R.string.title_rest : R.string.title_prepare;
            case R.string.title_rest:
                return forward ? R.string.title_cycles : R.string.title_work;
            case R.string.title_cycles:
                return forward ? R.string.sets : R.string.title_rest;
            case R.string.sets:
                return forward ? R.string.rest_between_tabatas : R.string.title_cycles;
            case R.string.rest_between_tabatas:
                return forward ? R.string.cool_down : R.string.sets;
            case R.string.cool_down:
                return forward ? 0 : R.string.rest_between_tabatas;
        }

        logError("20", false);
        return 0;
    }

    /**
     * Every call reports under the same analytics tag "1553" with the caller's tag embedded in the
     * message; toast adds a generic error toast.
     */
    private void logError(final String methodName, final boolean toast) {
        final String message = "should never happen in method " + methodName;
        Logger.d(message);
        Analytics.logException("1553", new Exception(message));
        if (toast) ToastUtils.show(R.string.message_unknown_error);
    }
}
