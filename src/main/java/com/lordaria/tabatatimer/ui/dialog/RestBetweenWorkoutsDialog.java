/*
 * Lets the user pick the rest between workouts, either as a number or, in reps mode, as a count of
 * reps, and passes the choice to a parent SetsCountDialog. newInstance stores the start value,
 * reps mode, reps count and display flag as arguments "1" to "4". onCreateDialog binds the views,
 * reads saved state or those arguments, and builds an AlertDialog. Button clicks, long-press
 * auto-repeat ticks and typed text all go through decrementValue, incrementValue and setValue,
 * which stop at the configured bounds. OK and the keyboard Done action both end in
 * sendValueToTarget.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.math.MathUtils;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnLongClick;
import butterknife.OnTextChanged;
import butterknife.OnTouch;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.NumberRangeInputFilter;
import com.lordaria.tabatatimer.util.TickTimer;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.ui.fragment.SettingsFragment;

/**
 * UI for the 'RestBetweenWorkouts' dialog.
 */
public class RestBetweenWorkoutsDialog extends androidx.fragment.app.DialogFragment {
    /**
     * Shared lower bound for the value: newInstance raises smaller values to it, and minValue
     * copies it.
     */
    private static final int intervalMinValue = ResourceUtils.getInteger(R.integer.interval_min_value);
    /**
     * Cap on how often the reps mode hint is shown, compared against a count kept in
     * AppPreferences so it holds across dialogs.
     */
    private static final int maxRepsModeClickNextMessageCount = ResourceUtils.getInteger(R.integer.max_reps_mode_click_next_message_count);

    /**
     * Bounds for the reps count: getRepsCount clamps into them and the step methods stop at them.
     */
    private static final int restRepsCountMinValue =
        ResourceUtils.getInteger(R.integer.rest_between_workouts_reps_count_min_value);
    private static final int restRepsCountMaxValue =
        ResourceUtils.getInteger(R.integer.rest_between_workouts_reps_count_max_value);

    /**
     * Range of the value, enforced by NumberRangeInputFilter while typing, by the clamp in
     * getValue and by the step methods.
     */
    private final int minValue = intervalMinValue;
    private final int maxValue = ResourceUtils.getInteger(R.integer.rest_max_value);

    @BindView(R.id.leftButton) ImageButton minusButton;
    @BindView(R.id.rightButton) ImageButton plusButton;
    @BindView(R.id.valueField) EditText valueField;
    @BindView(R.id.minutes) TextView minutes;
    @BindView(R.id.repsModeButton) ImageView repsModeButton;
    @BindView(R.id.repsModeText) TextView repsModeText;

    /**
     * This starts from the preference but onCreateDialog overwrites it with argument "4".
     * getShowMinutesArgument falls back to this preference value when there are no arguments.
     */
    private boolean showMinutes = AppPreferences.isMinutes();
    /**
     * Buffer reused by each TimeFormatter.formatDuration call rather than allocating a new one per
     * update.
     */
    private final StringBuilder timeBuilder = new StringBuilder(8);

    /**
     * Last hint toast, kept so that onRepsModeButtonClick does not show another one while it is
     * still on screen.
     */
    private Toast toast;

    /**
     * Each limit message is shown at most once per dialog instance and these flags are not reset,
     * so holding a button at a bound does not stack toasts.
     */
    private boolean minMessageShown;
    private boolean maxMessageShown;

    /**
     * Current mode state, saved under keys "6" and "7" and sent to the parent together with the
     * value.
     */
    private boolean repsMode;
    private int repsCount;

    /**
     * Created in onCreateDialog; onLongClick starts one and onTouch cancels it when the finger
     * lifts.
     */
    private AutoRepeatTimer minusTimer;
    private AutoRepeatTimer plusTimer;

    /**
     * Keys "1" to "4" are read back by getDefaultValue, getRepsModeArgument, getRepsCountArgument
     * and getShowMinutesArgument, which fall back to defaults when a key is absent.
     */
    public static RestBetweenWorkoutsDialog newInstance(int value, boolean repsMode, int repsCount, boolean showMinutes) {
        RestBetweenWorkoutsDialog dialog = new RestBetweenWorkoutsDialog();
        if (value < intervalMinValue) {
            value = intervalMinValue;
        }

        Bundle args = new Bundle(4);
        args.putInt("1", value);
        args.putBoolean("2", repsMode);
        args.putInt("3", repsCount);
        args.putBoolean("4", showMinutes);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext())
                                  .inflate(R.layout.rest_between_workouts_dialog, null);
        // Binding must come before any use of the @BindView fields below, which stay null until
        // then.
        ButterKnife.bind(this, view);
        // Runs before the value is shown, because showMinutes decides whether the minutes text
        // gets filled in.
        showMinutes = getShowMinutesArgument();

        minusButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_minus));
        plusButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_plus));

        // The range filter is appended, so any filters already set on the field in the layout keep
        // working.
        valueField.setFilters(SettingsFragment.appendInputFilter(valueField.getFilters(), new NumberRangeInputFilter(minValue, maxValue)));

        int value;
        // Keys "5" to "7" are written in onSaveInstanceState only while the dialog exists. When
        // they are absent, the argument values are used.
        if (savedInstanceState != null && savedInstanceState.containsKey("5")) {
            value = savedInstanceState.getInt("5", getDefaultValue());
        } else {
            value = getDefaultValue();
        }
        if (showMinutes) {
            minutes.setText(TimeFormatter.formatDuration(timeBuilder, value));
        }
        // Setting the text also fires valueChanged through the bound text watcher.
        valueField.setText(String.valueOf(value));

        if (savedInstanceState != null && savedInstanceState.containsKey("6")) {
            repsMode = savedInstanceState.getBoolean("6", getRepsModeArgument());
        } else {
            repsMode = getRepsModeArgument();
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("7")) {
            repsCount = savedInstanceState.getInt("7", getRepsCountArgument());
        } else {
            repsCount = getRepsCountArgument();
        }
        // In reps mode this hides the value field and the minutes text and shows the reps text
        // instead.
        updateRepsMode(repsMode, repsCount);

        // long press repeats every 48 ms, long enough to run through the whole range
        long millisInFuture = (long) ((maxValue - minValue) * 48L * 1.1);
        // Worked example: with a range of 100, millisInFuture is 100 * 48 * 1.1 = 5280 ms, about
        // 110 ticks, leaving a 10% margin to reach the bound from the far end.
        minusTimer = new AutoRepeatTimer(false, millisInFuture, 48L);
        plusTimer = new AutoRepeatTimer(true, millisInFuture, 48L);

        // When repsMode is on, updateVisibility calls updateRepsMode again, so the reps display
        // still wins over the value views.
        updateVisibility();

        final AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
                .setTitle(R.string.rest_between_workouts)
                .setView(view)
                .setPositiveButton(R.string.ok_button, this::onOkClick)
                .setNegativeButton(R.string.dialog_cancel, this::onCancelClick)
                .create();
        // Outside touches cannot dismiss the dialog; only the buttons and back can.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void onOkClick(DialogInterface dialog, int whichButton) {
        sendValueToTarget();
    }

    /**
     * Cancel sends nothing to the parent and only hides the keyboard; any failure is logged, not
     * rethrown.
     */
    private void onCancelClick(DialogInterface dialog, int whichButton) {
        try {
            AppUtils.hideKeyboard(valueField);
        } catch (Throwable t) {
            Analytics.logException("1419", t);
        }
    }

    /**
     * Flips reps mode, keeping the clamped count. The keyboard is hidden only when the text field
     * was the editor, and the hint toast is shown while the persisted count is below the cap, each
     * showing adding one to it.
     */
    @OnClick(R.id.repsModeButton)
    void onRepsModeButtonClick() {
        updateRepsMode(!repsMode, getRepsCount());

        if (repsMode && !showMinutes) {
            AppUtils.hideKeyboard(valueField);
        }

        if (repsMode && ToastUtils.isNotShowing(toast)) {
            int repsModeClickNextMessageShownCount = AppPreferences.getRepsModeClickNextMessageShownCount();
            if (repsModeClickNextMessageShownCount < maxRepsModeClickNextMessageCount) {
                toast = ToastUtils.showToast(R.string.reps_mode_click_next);
                ++repsModeClickNextMessageShownCount;
                AppPreferences.setRepsModeClickNextMessageShownCount(null, repsModeClickNextMessageShownCount);
            }
        }
    }

    /**
     * Needs both reps views bound; if either is null it logs and returns without changing repsMode
     * or repsCount. No recursion loop with updateVisibility: that calls back only when repsMode is
     * true, while this calls it only after setting repsMode to false.
     */
    private void updateRepsMode(boolean repsModeOn, int repsCountValue) {
        if (repsModeButton == null) {
            logFieldNull("3");
            return;
        }
        if (repsModeText == null) {
            logFieldNull("4");
            return;
        }

        repsMode = repsModeOn;
        repsCount = repsCountValue;

        int drawableId = repsModeOn ? R.drawable.ic_reps_mode_on : R.drawable.ic_reps_mode_off;
        try {
            repsModeButton.setImageDrawable(ResourceUtils.getDrawable(drawableId));
            setRepsCount(repsCountValue);
            repsModeText.setVisibility(repsModeOn ? View.VISIBLE : View.GONE);
        } catch (Throwable t) {
            Analytics.logException("936", t);
        }

        if (repsModeOn) {
            // INVISIBLE rather than GONE keeps the space these views take in the layout.
            valueField.setVisibility(View.INVISIBLE);
            minutes.setVisibility(View.INVISIBLE);
        } else {
            updateVisibility();
        }
    }

    /**
     * The count is stored even outside reps mode, but the text is refreshed only in reps mode;
     * clamping is left to getRepsCount.
     */
    public void setRepsCount(int repsCountValue) {
        if (repsModeButton == null) {
            logFieldNull("5");
            return;
        }
        if (repsModeText == null) {
            logFieldNull("6");
            return;
        }
        repsCount = repsCountValue;
        if (repsMode) {
            repsModeText.setText(TimeFormatter.formatRepsUnit(repsCountValue));
        }
    }

    public int getRepsCount() {
        // For example, a stored count above the maximum is reported as the maximum, so saved state
        // and the parent never get an out-of-range count.
        return MathUtils.clamp(repsCount, restRepsCountMinValue, restRepsCountMaxValue);
    }

    private void updateVisibility() {
        // With showMinutes the field stays invisible but in place while the formatted minutes
        // show; otherwise the minutes text is removed from the layout.
        valueField.setVisibility(showMinutes ? View.INVISIBLE : View.VISIBLE);
        minutes.setVisibility(showMinutes ? View.VISIBLE : View.GONE);

        if (repsMode) {
            updateRepsMode(true, getRepsCount());
        }
    }

    @OnClick(R.id.leftButton)
    void onMinusClick() {
        decrementValue();
    }

    /**
     * Steps the reps count in reps mode and the value otherwise; at the lower bound nothing
     * changes and the minimum message appears only the first time.
     */
    private void decrementValue() {
        if (repsMode) {
            int value = getRepsCount();
            if (value > restRepsCountMinValue) {
                setRepsCount(value - 1);
            } else if (!minMessageShown) {
                ToastUtils.showToast(R.string.message_minimum_value);
                minMessageShown = true;
            }
        } else {
            int value = getValue();
            if (value > minValue) {
                setValue(value - 1);
            } else if (!minMessageShown) {
                ToastUtils.showToast(R.string.message_minimum_value);
                minMessageShown = true;
            }
        }
    }

    @OnClick(R.id.rightButton)
    void onPlusClick() {
        incrementValue();
    }

    /**
     * Mirror of decrementValue for the upper bound and the maximum message.
     */
    private void incrementValue() {
        if (repsMode) {
            int value = getRepsCount();
            if (value < restRepsCountMaxValue) {
                setRepsCount(value + 1);
            } else if (!maxMessageShown) {
                ToastUtils.showToast(R.string.message_maximum_value);
                maxMessageShown = true;
            }
        } else {
            int value = getValue();
            if (value < maxValue) {
                setValue(value + 1);
            } else if (!maxMessageShown) {
                ToastUtils.showToast(R.string.message_maximum_value);
                maxMessageShown = true;
            }
        }
    }

    /**
     * Ends auto-repeat when the press lifts or is cancelled. Returning false lets the platform
     * still detect clicks and long clicks from the same events.
     */
    @OnTouch({R.id.leftButton, R.id.rightButton})
    boolean onTouch(View view, MotionEvent motionEvent) {
        final int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            final AutoRepeatTimer timer = getTimerForView(view.getId());
            if (timer == null) {
                logTimerNull("1");
            } else if (timer.isRunning()) {
                timer.cancel();
            }
        }

        return false;
    }

    /**
     * Each timer tick calls incrementValue or decrementValue, so holding the button keeps stepping
     * until release or a bound.
     */
    @OnLongClick({R.id.leftButton, R.id.rightButton})
    boolean onLongClick(View view) {
        final AutoRepeatTimer timer = getTimerForView(view.getId());
        if (timer == null) {
            logTimerNull("2");
        } else {
            timer.start();
        }

        // The press is consumed, so the platform does not also deliver a click on release, which
        // would add one more step.
        return true;
    }

    /**
     * Unknown ids are logged, throw in debug builds and return null otherwise, which callers log
     * through logTimerNull.
     */
    private AutoRepeatTimer getTimerForView(int viewId) {
        AutoRepeatTimer timer = null;
        if (viewId == R.id.leftButton) {
            timer = minusTimer;
        } else if (viewId == R.id.rightButton) {
            timer = plusTimer;
        } else {
            String logMessage = "Timer for a View with id " + viewId + " is not defined";
            Logger.log(logMessage);
            Analytics.logException("937", new IllegalStateException(logMessage));
            if (AppUtils.isDebug()) {
                throw new IllegalStateException(logMessage);
            }
        }

        return timer;
    }

    /**
     * An empty field counts as minValue; other text is parsed and clamped, and with no field bound
     * the argument value is returned.
     */
    private int getValue() {
        if (valueField == null) {
            logFieldNull("2");
            return getDefaultValue();
        }

        final String valueStr = valueField.getText().toString();
        final int value;
        if (AppUtils.isEmpty(valueStr)) {
            value = minValue;
        } else {
            value = MathUtils.clamp(parseValue(valueStr), minValue, maxValue);
        }
        return value;
    }

    /**
     * Spaces are stripped before parsing. Text that is not an int, such as digits too large for
     * int, logs the error, shows a toast and yields the argument value; a null string makes
     * parseInt throw and takes the same path.
     */
    private int parseValue(String str) {
        int result;
        try {
            result = Integer.parseInt(str == null ? str : str.replace(" ", ""));
        } catch (NumberFormatException e) {
            Analytics.logException("938", e);
            result = getDefaultValue();
            ToastUtils.showToast(R.string.message_some_error_default_values_will_be_set);
        }
        return result;
    }

    /**
     * Runs on every text change, including changes made by setValue. Empty text is replaced by
     * minValue, which fires this once more with non-empty text. A leading zero such as "05"
     * becomes "5", after which the next call changes nothing. A lone "0" is rewritten only when
     * minValue is above zero.
     */
    @OnTextChanged(R.id.valueField)
    void valueChanged(CharSequence sequence) {
        if (sequence == null) {
            logShouldNeverHappen("1");
            return;
        }

        final String valueStr = sequence.toString();
        if (AppUtils.isEmpty(valueStr)) {
            setValue(minValue);
        } else if (valueStr.startsWith("0") && (valueStr.length() > 1 || minValue > 0)) {
            // strip leading zeros and keep the value within the allowed range
            setValue(MathUtils.clamp(parseValue(valueStr), minValue, maxValue));
        }
    }

    /**
     * Writing the text re-enters valueChanged through the watcher. At the minimum the whole text
     * is selected so the next digit replaces it; otherwise the cursor moves to the end.
     */
    private void setValue(int value) {
        if (valueField == null) {
            logFieldNull("1");
            return;
        }

        if (showMinutes) {
            minutes.setText(TimeFormatter.formatDuration(timeBuilder, value));
        }

        valueField.setText(String.valueOf(value));

        if (!showMinutes) {
            if (value == minValue) {
                valueField.setSelection(0, valueField.length()); // selects everything
            } else {
                valueField.setSelection(valueField.length());
            }
        }
    }

    /**
     * Done sends the value and closes the dialog, and returning true stops the editor from
     * handling the action further; other actions are left to it.
     */
    @OnEditorAction(R.id.valueField)
    boolean onEditorAction(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendValueToTarget();

            try {
                dismiss();
            } catch (Throwable t) {
                Analytics.logException("1160", t);
            }

            return true;
        }
        return false;
    }

    /**
     * Only a parent SetsCountDialog receives the result, so this dialog must be shown as its
     * child; any other parent gets a log entry and an error toast. The keyboard is hidden in both
     * cases.
     */
    private void sendValueToTarget() {
        try {
            final Fragment fragment = getParentFragment();
            if (fragment instanceof SetsCountDialog) {
                ((SetsCountDialog) fragment).setRestBetweenWorkouts(getValue(), repsMode, getRepsCount());
            } else {
                String logMessage = "case for " + (fragment == null ? "null" : fragment.getClass())
                        + " is not defined";
                Logger.log(logMessage);
                Analytics.logException("939", new Exception(logMessage));
                ToastUtils.showToast(R.string.message_unknown_error);
            }

            AppUtils.hideKeyboard(valueField);
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("940", t,
                    R.string.message_unknown_error);
        }
    }

    /**
     * The keyboard request is posted 16 ms later rather than run directly inside onStart.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (App.isSamsungDevice()) {
            App.applyOrientationForDevice(requireActivity());
        }

        AppUtils.postDelayed(this::focusValueField, 16L);
    }

    private void focusValueField() {
        if (valueField != null) {
            AppUtils.showKeyboard(valueField);
        }
    }

    @Override
    public void onStop() {
        if (App.isSamsungDevice()) {
            App.reapplyRequestedOrientation(requireActivity());
        }

        super.onStop();
    }

    /**
     * Keys "5" to "7" are written only while the dialog exists, so onCreateDialog otherwise falls
     * back to the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            if (getDialog() != null) {
                outState.putInt("5", getValue());
                outState.putBoolean("6", repsMode);
                outState.putInt("7", getRepsCount());
            }
        } catch (Throwable t) {
            Analytics.logException("941", t);
        }
    }

    /**
     * The argument value, or minValue when there are no arguments or key "1" is missing.
     */
    private int getDefaultValue() {
        int defaultValue = minValue;
        if (getArguments() != null) {
            defaultValue = getArguments().getInt("1", minValue);
        }
        return defaultValue;
    }

    private boolean getRepsModeArgument() {
        boolean repsModeArg = false;
        if (getArguments() != null) {
            repsModeArg = getArguments().getBoolean("2", false);
        }
        return repsModeArg;
    }

    private int getRepsCountArgument() {
        int repsCountArg = restRepsCountMinValue;
        if (getArguments() != null) {
            repsCountArg = getArguments().getInt("3", restRepsCountMinValue);
        }
        return repsCountArg;
    }

    /**
     * With no arguments the current field value is kept, which before onCreateDialog is the
     * preference value.
     */
    private boolean getShowMinutesArgument() {
        boolean showMinutesParam = showMinutes;
        if (getArguments() != null) {
            showMinutesParam = getArguments().getBoolean("4", showMinutes);
        }
        return showMinutesParam;
    }

    /**
     * The action tag tells which null check failed; the message goes both to the local log and to
     * Analytics.
     */
    private void logFieldNull(String action) {
        String logMessage = "field == null in method " + action;
        Logger.log(logMessage);
        Analytics.logException("942",
                               new Exception(logMessage));
    }

    private void logTimerNull(String action) {
        String logMessage = "timer == null in method " + action;
        Logger.log(logMessage);
        Analytics.logException("943", new Exception(logMessage));
    }

    private void logShouldNeverHappen(String action) {
        String logMessage = "should never happen in method " + action;
        Logger.log(logMessage);
        Analytics.logException("944", new Exception(logMessage));
    }

    /**
     * Inner class, so ticks reach the enclosing dialog's step methods. The run ends after
     * millisInFuture and finishing does nothing, so stepping simply stops.
     */
    class AutoRepeatTimer extends TickTimer {
        final boolean increment;

        AutoRepeatTimer(boolean increment, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

            this.increment = increment;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (increment) {
                RestBetweenWorkoutsDialog.this.incrementValue();
            } else {
                RestBetweenWorkoutsDialog.this.decrementValue();
            }
        }

        @Override
        public void onFinish() {
        }
    }
}
