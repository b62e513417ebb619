/*
 * Shows a dialog for choosing a sets count between two resource-defined bounds, using plus and
 * minus buttons that repeat while held, or by typing into a range-filtered field. The two per-set
 * checkboxes are shown only when the count is above one. When the arguments mark workouts as
 * repeated, extra options appear, and the rest value between workouts is stored through
 * setRestBetweenWorkouts. Each value is restored from saved-state keys "10" to "16" if present,
 * otherwise from argument keys "1" to "9". On OK or the keyboard's Done action, applyChanges
 * compares the values with the arguments and passes any change to the parent fragment, with the
 * method chosen by the parent's type.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnLongClick;
import butterknife.OnTextChanged;
import butterknife.OnTouch;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.CustomizeIntervalsFragment;
import com.lordaria.tabatatimer.ui.fragment.EditSequenceFragment;
import com.lordaria.tabatatimer.ui.fragment.SettingsFragment;
import com.lordaria.tabatatimer.ui.fragment.SetupFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.NumberRangeInputFilter;
import com.lordaria.tabatatimer.util.TickTimer;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class SetsCountDialog extends androidx.fragment.app.DialogFragment {

	/**
	 * Static because the static newInstance factories need the lower bound before any instance
	 * exists; it is read once when the class is initialised.
	 */
	private static final int minValue = ResourceUtils.getInteger(R.integer.tabatas_count_min_value);

	private final int minCount = minValue;
	private final int maxCount = ResourceUtils.getInteger(R.integer.tabatas_count_max_value);

	/**
	 * Short factory that puts no key "4", so isWorkoutsRepeated is false and the workout-repeat
	 * options are not shown or saved. A defaultCount below the minimum is raised to it, so with a
	 * minimum of 1, a passed 0 is stored as 1.
	 */
	public static SetsCountDialog newInstance(int defaultCount, boolean doNotRepeatFirst, boolean skipLastRest, boolean showMinutes) {
		SetsCountDialog dialog = new SetsCountDialog();

		if (defaultCount < minValue) {
			defaultCount = minValue;
		}

		Bundle args = new Bundle(4);
		args.putInt("1", defaultCount);
		args.putBoolean("2", doNotRepeatFirst);
		args.putBoolean("3", skipLastRest);
		args.putBoolean("9", showMinutes);
		dialog.setArguments(args);

		return dialog;
	}

	/**
	 * Full factory that also carries the workout-repeat settings read by the getDefault methods. A
	 * restBetweenWorkouts of zero or less with reps mode off is shown as no rest.
	 */
	public static SetsCountDialog newInstance(
			int defaultCount, boolean doNotRepeatFirst, boolean skipLastRest,
			boolean isWorkoutsRepeated, boolean skipPrepareAndCoolDownBetweenWorkouts,
			int restBetweenWorkouts, boolean isRestBetweenWorkoutsRepsMode, int repsCount,
			boolean showMinutes) {
		SetsCountDialog dialog = new SetsCountDialog();

		if (defaultCount < minValue) {
			defaultCount = minValue;
		}

		Bundle args = new Bundle(9);
		args.putInt("1", defaultCount);
		args.putBoolean("2", doNotRepeatFirst);
		args.putBoolean("3", skipLastRest);
		args.putBoolean("4", isWorkoutsRepeated);
		args.putBoolean("5", skipPrepareAndCoolDownBetweenWorkouts);
		args.putInt("6", restBetweenWorkouts);
		args.putBoolean("7", isRestBetweenWorkoutsRepsMode);
		args.putInt("8", repsCount);
		args.putBoolean("9", showMinutes);
		dialog.setArguments(args);

		return dialog;
	}

	@BindView(R.id.leftButton) ImageButton minusButton;
	@BindView(R.id.rightButton) ImageButton plusButton;
	@BindView(R.id.countField) EditText countField;
	@BindView(R.id.doNotRepeatFirstPrepareAndLastCoolDown) CheckBox doNotRepeatFirstPrepareAndLastCoolDown;
	@BindView(R.id.skipLastRestInterval) CheckBox skipLastRestInterval;
	@BindView(R.id.skipPrepareAndCoolDownBetweenWorkouts) CheckBox skipPrepareAndCoolDownBetweenWorkouts;
	@BindView(R.id.restBetweenWorkouts) CheckBox restBetweenWorkouts;

	/**
	 * Each flag limits its limit toast to once per dialog instance; nothing in this class resets
	 * them, so held buttons do not repeat the toast on every tick.
	 */
	private boolean minimumMessageShown;
	private boolean maximumMessageShown;
	/**
	 * -1 marks rest between workouts as off, matching the fallback in
	 * getDefaultRestBetweenWorkouts, so comparisons in applyChanges line up.
	 */
	private int restBetweenWorkoutsValue = -1;
	private boolean restBetweenWorkoutsRepsMode;
	private int restBetweenWorkoutsRepsCount;
	private AutoRepeatTimer minusTimer;
	private AutoRepeatTimer plusTimer;
	/**
	 * Reused by every formatDuration call instead of allocating a new builder.
	 */
	private final StringBuilder stringBuilder = new StringBuilder(8);

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.sets_count_dialog, null);
		ButterKnife.bind(this, view);

		minusButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_minus));
		plusButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_plus));

		// Appends a range filter to the field's existing filters so typed input is bounded by the
		// same limits the buttons use.
		countField.setFilters(SettingsFragment.appendInputFilter(countField.getFilters(), new NumberRangeInputFilter(minCount, maxCount)));

		int count;
		// Saved state wins over arguments, so a rotation keeps the user's unconfirmed edits
		// instead of reverting to the values passed in.
		if (savedInstanceState != null && savedInstanceState.containsKey("10")) {
			count = savedInstanceState.getInt("10", getDefaultCount());
		} else {
			count = getDefaultCount();
		}
		countField.setText(String.valueOf(count));
		// Computed after setText, so getCount reads the restored text and clamps it; with one set,
		// the first-prepare and last-rest options have no effect and are hidden.
		int visibility = (getCount() > 1) ? View.VISIBLE : View.GONE;

		boolean doNotRepeatFirst;
		if (savedInstanceState != null && savedInstanceState.containsKey("11")) {
			doNotRepeatFirst = savedInstanceState.getBoolean("11", getDefaultDoNotRepeatFirst());
		} else {
			doNotRepeatFirst = getDefaultDoNotRepeatFirst();
		}
		doNotRepeatFirstPrepareAndLastCoolDown.setChecked(doNotRepeatFirst);
		doNotRepeatFirstPrepareAndLastCoolDown.setVisibility(visibility);

		boolean skipLastRest;
		if (savedInstanceState != null && savedInstanceState.containsKey("12")) {
			skipLastRest = savedInstanceState.getBoolean("12", getDefaultSkipLastRest());
		} else {
			skipLastRest = getDefaultSkipLastRest();
		}
		skipLastRestInterval.setChecked(skipLastRest);
		skipLastRestInterval.setVisibility(visibility);

		// The workout-repeat views and fields are only set up here; otherwise the fields keep
		// their initial values, and applyChanges and onSaveInstanceState also skip them.
		if (isWorkoutsRepeated()) {
			boolean skipPrepareAndCoolDownBetweenWorkouts;
			if (savedInstanceState != null && savedInstanceState.containsKey("13")) {
				skipPrepareAndCoolDownBetweenWorkouts = savedInstanceState.getBoolean("13", getDefaultSkipPrepareBetweenWorkouts());
			} else {
				skipPrepareAndCoolDownBetweenWorkouts = getDefaultSkipPrepareBetweenWorkouts();
			}
			this.skipPrepareAndCoolDownBetweenWorkouts.setChecked(skipPrepareAndCoolDownBetweenWorkouts);
			this.skipPrepareAndCoolDownBetweenWorkouts.setVisibility(View.VISIBLE);

			if (savedInstanceState != null && savedInstanceState.containsKey("14")) {
				restBetweenWorkoutsValue = savedInstanceState.getInt("14", getDefaultRestBetweenWorkouts());
			} else {
				restBetweenWorkoutsValue = getDefaultRestBetweenWorkouts();
			}

			if (savedInstanceState != null && savedInstanceState.containsKey("15")) {
				restBetweenWorkoutsRepsMode = savedInstanceState.getBoolean("15", getDefaultRepsMode());
			} else {
				restBetweenWorkoutsRepsMode = getDefaultRepsMode();
			}

			if (savedInstanceState != null && savedInstanceState.containsKey("16")) {
				restBetweenWorkoutsRepsCount = savedInstanceState.getInt("16", getDefaultRepsCount());
			} else {
				restBetweenWorkoutsRepsCount = getDefaultRepsCount();
			}

			// Rest counts as off when the time is zero or less and reps mode is off. The label
			// then offers to add rest; otherwise it shows the reps count or the formatted
			// duration.
			if (restBetweenWorkoutsValue <= 0 && !restBetweenWorkoutsRepsMode) {
				restBetweenWorkouts.setChecked(false);
				restBetweenWorkouts.setText(ResourceUtils.getString(R.string.add_rest_between_workouts));

			} else {
				restBetweenWorkouts.setChecked(true);
				restBetweenWorkouts.setText(ResourceUtils.getString(R.string.rest_between_workouts_with_value,
						restBetweenWorkoutsRepsMode ?
						TimeFormatter.formatRepsUnit(restBetweenWorkoutsRepsCount) :
						TimeFormatter.formatDuration(stringBuilder, restBetweenWorkoutsValue)));
			}

			restBetweenWorkouts.setVisibility(View.VISIBLE);
		}

		// Sized so one hold can sweep the whole range at 48 ms per step plus 10% margin. For
		// example, a range of 1 to 100 gives 99 * 48 * 1.1 = 5227 ms.
		final int totalCount = maxCount - minCount;
		final long totalDuration = (long) (totalCount * 48L * 1.1);
		minusTimer = new AutoRepeatTimer(false, totalDuration, 48L);
		plusTimer = new AutoRepeatTimer(true, totalDuration, 48L);

		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor);
		// The longer title with help text is used while fewer than five finished tabatas are
		// recorded.
		final int titleId = AppPreferences.getFinishedTabatasCount() < 5 ? R.string.tabatas_count_with_help_text : R.string.tabatas_count;
		final androidx.appcompat.app.AlertDialog dialog = builder
				.setTitle(titleId)
				.setView(view)
				.setPositiveButton(R.string.ok_button, this::onOkClick)
				.setNegativeButton(R.string.dialog_cancel, this::onCancelClick)
				.create();
		// Stops a stray touch outside from closing the dialog and discarding the edit; cancel must
		// be explicit.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	private void onOkClick(DialogInterface dialog, int whichButton) {
		applyChanges();
	}

	/**
	 * Cancel only hides the keyboard; nothing is passed to the parent fragment.
	 */
	private void onCancelClick(DialogInterface dialog, int whichButton) {
		try {
			AppUtils.hideKeyboard(countField);
		} catch (Throwable e) {
			Analytics.logException("1421", e);
		}
	}

	// Repeats increment or decrement while a button is held down
	class AutoRepeatTimer extends TickTimer {
		/**
		 * Chooses whether each tick steps up or down; one instance exists for each button.
		 */
		final boolean isIncrement;

		AutoRepeatTimer(boolean isIncrement, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.isIncrement = isIncrement;
		}

		/**
		 * Each tick takes one step. At a bound the step is refused inside increment or decrement,
		 * so the timer may keep ticking harmlessly until it is cancelled or ends.
		 */
		@Override public void onTick(long millisUntilFinished) {
			if (isIncrement) {
				increment();
			} else {
				decrement();
			}
		}

		/**
		 * Nothing to do when the duration runs out; stepping simply stops.
		 */
		@Override public void onFinish() {
		}
	}

	@OnClick(R.id.leftButton) void onMinusClick() {
		decrement();
	}

	/**
	 * Reads the clamped current value, so text outside the range is corrected before stepping; at
	 * the minimum it only shows the toast the first time.
	 */
	private void decrement() {
		int count = getCount();
		if (count > minCount) {
			count--;
			setCount(count);
		} else if (!minimumMessageShown) {
			ToastUtils.show(R.string.message_minimum_value);
			minimumMessageShown = true;
		}
	}

	@OnClick(R.id.rightButton) void onPlusClick() {
		increment();
	}

	private void increment() {
		int count = getCount();
		if (count < maxCount) {
			count++;
			setCount(count);
		} else if (!maximumMessageShown) {
			ToastUtils.show(R.string.message_maximum_value);
			maximumMessageShown = true;
		}
	}

	@SuppressWarnings("unused")
	@OnTouch({R.id.leftButton, R.id.rightButton})
	boolean onTouch(View view, MotionEvent ev) {
		final int action = ev.getActionMasked();
		boolean stopTimer = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		if (stopTimer) {
			AutoRepeatTimer timer = getTimer(view.getId());
			if (timer != null) {
				if (timer.isRunning()) {
					timer.cancel();
				}
			} else {
				logTimerNull("1");
			}
		}
		return false;
	}

	@SuppressWarnings("unused")
	@OnLongClick({R.id.leftButton, R.id.rightButton})
	boolean onLongClick(View view) {
		AutoRepeatTimer timer = getTimer(view.getId());
		if (timer != null) {
			timer.start();
		} else {
			logTimerNull("2");
		}
		// Returning true consumes the long press, so on release the button's click does not also
		// run and add one more step.
		return true;
	}

	/**
	 * Maps a button id to its timer. An unknown id is logged and throws in debug builds, but
	 * returns null in release builds, which callers log as a null timer.
	 */
	private AutoRepeatTimer getTimer(int viewId) {
		if (viewId == R.id.leftButton) {
			return minusTimer;
		}
		if (viewId == R.id.rightButton) {
			return plusTimer;
		}
		String msg = "Timer for a View with id " + viewId + " is not defined";
		Logger.log(msg);
		Analytics.logException("701", new IllegalStateException(msg));
		if (AppUtils.isDebug()) {
			throw new IllegalStateException(msg);
		}
		return null;
	}

	/**
	 * Falls back in order: the argument default if the view is unbound, the minimum if the text is
	 * empty, otherwise the parsed value clamped into range, so text above the maximum yields the
	 * maximum.
	 */
	private int getCount() {
		if (countField == null) {
			logFieldNull("2");
			return getDefaultCount();
		} else {
			String value = countField.getText().toString();
			if (AppUtils.isEmpty(value)) {
				return minCount;
			} else {
				return androidx.core.math.MathUtils.clamp(parseCount(value), minCount, maxCount);
			}
		}
	}

	/**
	 * Spaces are removed before parsing. A null value or text that Integer.parseInt rejects, such
	 * as a number too large for an int, is logged and replaced by the argument default with an
	 * error toast.
	 */
	private int parseCount(String value) {
		int count;

		try {
			if (value != null) {
				value = value.replace(" ", "");
			}
			count = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			Analytics.logException("700", e);
			count = getDefaultCount();
			ToastUtils.show(R.string.message_some_error_default_values_will_be_set);
		}

		return count;
	}

	/**
	 * Called on every text change, including those made by setCount itself. The rewritten text
	 * never starts with "0" unless it is exactly "0" with a minimum of 0, so the second pass ends
	 * in the visibility branch and does not loop.
	 */
	@OnTextChanged(R.id.countField) void valueChanged(CharSequence charSequence) {
		if (charSequence == null) {
			logShouldNeverHappen("1");
			return;
		}

		String value = charSequence.toString();
		if (AppUtils.isEmpty(value)) {
			setCount(minCount);
		} else if (value.startsWith("0") && (value.length() > 1 || minCount > 0)) {
			setCount(androidx.core.math.MathUtils.clamp(parseCount(value), minCount, maxCount));
		} else {
			int visibility = (getCount() > 1) ? View.VISIBLE : View.GONE;
			doNotRepeatFirstPrepareAndLastCoolDown.setVisibility(visibility);
			skipLastRestInterval.setVisibility(visibility);
		}
	}

	/**
	 * At the minimum, the whole text is selected so the next typed digit replaces it; otherwise
	 * the cursor goes to the end so typing appends.
	 */
	private void setCount(int count) {
		if (countField == null) {
			logFieldNull("1");
		} else {
			countField.setText(String.valueOf(count));

			if (count == minCount) {
				countField.setSelection(0, countField.length());
			} else {
				countField.setSelection(countField.length());
			}

			int visibility = (getCount() > 1) ? View.VISIBLE : View.GONE;
			doNotRepeatFirstPrepareAndLastCoolDown.setVisibility(visibility);
			skipLastRestInterval.setVisibility(visibility);
		}
	}

	@SuppressWarnings("unused")
	@OnEditorAction(R.id.countField) boolean onEditorAction(int actionId) {
		// Done on the keyboard acts like OK: it applies the changes and closes the dialog.
		// Returning true stops the IME from handling the action further.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			applyChanges();

			try {
				dismiss();
			} catch (Throwable e) {
				Analytics.logException("1161", e);
			}

			return true;
		}
		return false;
	}

	/**
	 * Nothing is sent when every value equals its argument default, so reopening and confirming
	 * without edits triggers no update. All failures are logged with an unknown-error message
	 * rather than thrown.
	 */
	private void applyChanges() {
		try {
			//если пустая строка, то применяем минимальное значение
			final int count;
			if (AppUtils.isEmpty(countField)) {
				count = minCount;
			} else {
				count = getCount();
			}
			boolean doNotRepeatFirstPrepareAndLastCoolDown = this.doNotRepeatFirstPrepareAndLastCoolDown.isChecked();
			boolean skipLastRestInterval = this.skipLastRestInterval.isChecked();
			boolean isWorkoutsRepeated = isWorkoutsRepeated();
			// Forced to false when workouts are not repeated, whatever the hidden checkbox holds.
			boolean skipPrepareAndCoolDownBetweenWorkouts = isWorkoutsRepeated && this.skipPrepareAndCoolDownBetweenWorkouts.isChecked();

			boolean noChanges = count == getDefaultCount()
					&& doNotRepeatFirstPrepareAndLastCoolDown == getDefaultDoNotRepeatFirst()
					&& skipLastRestInterval == getDefaultSkipLastRest();
			if (isWorkoutsRepeated) {
				noChanges = noChanges
						&& skipPrepareAndCoolDownBetweenWorkouts == getDefaultSkipPrepareBetweenWorkouts()
						&& restBetweenWorkoutsValue == getDefaultRestBetweenWorkouts() //restBetweenWorkoutsValue = -1, если выключено
						&& restBetweenWorkoutsRepsMode == getDefaultRepsMode()
						&& restBetweenWorkoutsRepsCount == getDefaultRepsCount();
			}

			if (noChanges) {
				AppUtils.hideKeyboard(countField);
				return;
			}

			// Only EditSequenceFragment receives the workout-repeat values; the other two parents
			// get just the count and the two per-set flags.
			Fragment fragment = getParentFragment();
			if (fragment instanceof CustomizeIntervalsFragment) {
				CustomizeIntervalsFragment customizeIntervalsFragment = (CustomizeIntervalsFragment) fragment;
				customizeIntervalsFragment.onSetsCountChanged(
						count,
						doNotRepeatFirstPrepareAndLastCoolDown,
						skipLastRestInterval);
			} else if (fragment instanceof SetupFragment) {
				SetupFragment setupFragment = (SetupFragment) fragment;
				setupFragment.applySetsCount(
						count,
						doNotRepeatFirstPrepareAndLastCoolDown,
						skipLastRestInterval);
			} else if (fragment instanceof EditSequenceFragment) {
				EditSequenceFragment editSequenceFragment = (EditSequenceFragment) fragment;
				editSequenceFragment.onSetsCountChanged(
						count,
						doNotRepeatFirstPrepareAndLastCoolDown,
						skipLastRestInterval,
						skipPrepareAndCoolDownBetweenWorkouts,
						restBetweenWorkoutsValue,
						restBetweenWorkoutsRepsMode, restBetweenWorkoutsRepsCount);
			} else {
				// A parent of any other type, or none, is logged and the user sees an
				// unknown-error toast; the keyboard is still hidden afterwards.
				String msg = "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
				Logger.log(msg);
				Analytics.logException("693", new Exception(msg));
				ToastUtils.show(R.string.message_unknown_error);
			}

			AppUtils.hideKeyboard(countField);
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("694", e, R.string.message_unknown_error);
		}
	}

	/**
	 * The click has already toggled the checkbox when this runs, so a checked state means the user
	 * just turned rest on. The box is unchecked again, and it is only rechecked once
	 * setRestBetweenWorkouts gets a value.
	 */
	@OnClick(R.id.restBetweenWorkouts)
	void onRestBetweenWorkoutsClick() {
		if (restBetweenWorkouts == null) {
			logFieldNull("3");
			return;
		}

		if (restBetweenWorkouts.isChecked()) {
			restBetweenWorkouts.setChecked(false);
			showRestBetweenWorkoutsDialog();

		} else {
			restBetweenWorkouts.setChecked(false);
			restBetweenWorkouts.setText(R.string.add_rest_between_workouts);
		}

		// Both branches reset rest to off, so cancelling the picker leaves no stale value for
		// applyChanges.
		restBetweenWorkoutsValue = -1;
		restBetweenWorkoutsRepsMode = false;
		restBetweenWorkoutsRepsCount = ResourceUtils.getInteger(R.integer.rest_between_workouts_reps_count_default_value);
	}

	/**
	 * The picker opens with resource defaults rather than the previous rest value, as a child of
	 * this dialog.
	 */
	private void showRestBetweenWorkoutsDialog() {
		try {
			RestBetweenWorkoutsDialog.newInstance(
					ResourceUtils.getInteger(R.integer.rest_between_workouts_dialog_default_value),
					ResourceUtils.getBoolean(R.bool.rest_between_workouts_reps_mode_default_value),
					ResourceUtils.getInteger(R.integer.rest_between_workouts_reps_count_default_value),
					getDefaultShowMinutes()).show(getChildFragmentManager(), null);
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("945", e, R.string.message_unknown_error);
		}
	}

	/**
	 * Updates the label and checkbox, then stores the values that applyChanges and
	 * onSaveInstanceState read.
	 */
	void setRestBetweenWorkouts(int time, boolean repsMode, int repsCount) {
		if (restBetweenWorkouts == null) {
			logFieldNull("4");
			return;
		}

		// The same rule as in onCreateDialog: zero or negative time without reps mode shows the
		// unchecked "add" text.
		if (time <= 0 && !repsMode) {
			restBetweenWorkouts.setChecked(false);
			restBetweenWorkouts.setText(ResourceUtils.getString(R.string.add_rest_between_workouts));
		} else {
			restBetweenWorkouts.setChecked(true);
			restBetweenWorkouts.setText(ResourceUtils.getString(R.string.rest_between_workouts_with_value,
					repsMode ?
					TimeFormatter.formatRepsUnit(repsCount) :
					TimeFormatter.formatDuration(stringBuilder, time)));
		}

		restBetweenWorkoutsValue = time;
		restBetweenWorkoutsRepsMode = repsMode;
		restBetweenWorkoutsRepsCount = repsCount;
	}

	@Override
	public void onStart() {
		super.onStart();

		// On Samsung devices, orientation handling is applied while the dialog is visible and
		// reapplied in onStop.
		if (App.isSamsungDevice()) {
			App.applyOrientationForDevice(requireActivity());
		}

		// Keyboard display is posted with a short delay; focusCountField checks for a null field
		// because the view may be gone by the time it runs.
		AppUtils.postDelayed(this::focusCountField, 16L);
	}

	private void focusCountField() {
		if (countField != null) {
			AppUtils.showKeyboard(countField);
		}
	}

	@Override
	public void onStop() {
		if (App.isSamsungDevice()) {
			App.reapplyRequestedOrientation(requireActivity());
		}

		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// State is written only while getDialog() is non-null. Otherwise no keys are saved
		// and onCreateDialog rebuilds from the arguments.
		super.onSaveInstanceState(outState);

		try {
			// Without a dialog the views may not be bound, so no keys are written and the restore
			// falls back to the arguments.
			if (getDialog() != null) {
				outState.putInt("10", getCount());
				outState.putBoolean("11", doNotRepeatFirstPrepareAndLastCoolDown.isChecked());
				outState.putBoolean("12", skipLastRestInterval.isChecked());
				// Keys 13 to 16 are written only for repeated workouts, matching the restore in
				// onCreateDialog, which reads them only then.
				if (isWorkoutsRepeated()) {
					outState.putBoolean("13", skipPrepareAndCoolDownBetweenWorkouts.isChecked());
					outState.putInt("14", restBetweenWorkoutsValue);
					outState.putBoolean("15", restBetweenWorkoutsRepsMode);
					outState.putInt("16", restBetweenWorkoutsRepsCount);
				}
			}
		} catch (Throwable e) {
			Analytics.logException("696", e);
		}
	}

	/**
	 * Returns the minimum when there are no arguments or the key is missing.
	 */
	private int getDefaultCount() {
		int value = minCount;
		if (getArguments() != null) {
			value = getArguments().getInt("1", minCount);
		}
		return value;
	}

	private boolean getDefaultDoNotRepeatFirst() {
		return getArguments() != null && getArguments().getBoolean("2",
				ResourceUtils.getBoolean(R.bool.do_not_repeat_first_prepare_and_last_cool_down_default_value));
	}

	/**
	 * Falls back to the opposite of the last-rest preference when key "3" is missing, but false
	 * when there are no arguments at all.
	 */
	private boolean getDefaultSkipLastRest() {
		return getArguments() != null && getArguments().getBoolean("3", !AppPreferences.isLastRestIntervalEnabled());
	}

	private boolean isWorkoutsRepeated() {
		return getArguments() != null && getArguments().getBoolean("4", false);
	}

	private boolean getDefaultSkipPrepareBetweenWorkouts() {
		return getArguments() != null && getArguments().getBoolean("5", false);
	}

	/**
	 * -1 is the off value, consistent with restBetweenWorkoutsValue's initial value.
	 */
	private int getDefaultRestBetweenWorkouts() {
		return getArguments() != null ? getArguments().getInt("6", -1) : -1;
	}

	private boolean getDefaultRepsMode() {
		return getArguments() != null && getArguments().getBoolean("7", false);
	}

	private int getDefaultRepsCount() {
		// The fallback reps count is the resource minimum, not the default used when the picker
		// opens.
		int value = ResourceUtils.getInteger(R.integer.rest_between_workouts_reps_count_min_value);
		if (getArguments() != null) {
			value = getArguments().getInt("8", value);
		}
		return value;
	}

	/**
	 * Passed on to RestBetweenWorkoutsDialog so it opens with the same minutes setting as this
	 * dialog.
	 */
	private boolean getDefaultShowMinutes() {
		return getArguments() != null && getArguments().getBoolean("9", AppPreferences.isMinutes());
	}

	/**
	 * The method argument is a short tag that identifies the calling site in the log and analytics
	 * report.
	 */
	private void logFieldNull(String method) {
		String msg = "field == null in method " + method;
		Logger.log(msg);
		Analytics.logException("699", new Exception(msg));
	}

	private void logTimerNull(String method) {
		String msg = "timer == null in method " + method;
		Logger.log(msg);
		Analytics.logException("698", new Exception(msg));
	}

	private void logShouldNeverHappen(String method) {
		String msg = "should never happen in method " + method;
		Logger.log(msg);
		Analytics.logException("702", new Exception(msg));
	}
}
