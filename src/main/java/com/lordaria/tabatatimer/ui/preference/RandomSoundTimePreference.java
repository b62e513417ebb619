/*
 * Edits a pair of integers stored as one "first/second" string through a dialog with two
 * NumberPickers, keeping the first as a lower bound and the second as an upper bound. Limits come
 * from XML attributes, narrowed in readAttributes to per-key bounds that the static lookups read
 * from integer resources. When the dialog binds, it fills the pickers from a restored pendingValue
 * or from the stored string, and changing the first picker moves the second picker's minimum. On a
 * positive close the pair is clamped, checked and persisted. The static helpers parse, format and
 * summarize the same string for callers that have only a key and a value.
 */
package com.lordaria.tabatatimer.ui.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.math.MathUtils;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.dialog.TimeDialog;
import com.lordaria.tabatatimer.ui.fragment.SettingsFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class RandomSoundTimePreference extends LongSummaryDialogPreference {
	/**
	 * Limits and defaults for the two numbers, set by readAttributes and used to configure the
	 * pickers, clamp their values and fall back on parse failure.
	 */
	private int firstMinValue;
	private int firstMaxValue;
	private int firstDefaultValue;
	private int secondMinValue;
	private int secondMaxValue;
	private int secondDefaultValue;

	/**
	 * The dialog's pair string taken from saved instance state; onBindDialogView uses it once in
	 * place of the stored value and then clears it.
	 */
	@Nullable
	private String pendingValue;

	/**
	 * The picker and label views are assigned in onCreateDialogView and stay null until the dialog
	 * view has been created.
	 */
	@Nullable
	private NumberPicker minPicker;

	@Nullable
	private NumberPicker maxPicker;

	@Nullable
	private TextView minText;

	@Nullable
	private TextView maxText;

	public RandomSoundTimePreference(final Context context) {
		super(context);
	}

	public RandomSoundTimePreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs, 0, 0);
	}

	public RandomSoundTimePreference(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs, defStyle, 0);
	}

	public RandomSoundTimePreference(final Context context, final AttributeSet attrs,
			final int defStyle, final int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		readAttributes(attrs, defStyle, defStyleRes);
	}

	@Override
	protected void onClick() {
		// Clearing here makes a dialog opened by a tap show the stored value rather than a pair
		// left over from an earlier restore.
		pendingValue = null;
		super.onClick();
	}

	private void readAttributes(final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		// Each getInt falls back to a built-in value when the attribute is absent: 1 and 998 for
		// the first number, 2 and 999 for the second, with each default starting at its minimum.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RandomSoundTimePreference, defStyle, defStyleRes);
		firstMinValue = a.getInt(4, 1); // min1Value
		firstMaxValue = a.getInt(2, 998); // max1Value
		firstDefaultValue = a.getInt(0, firstMinValue); // default1Value

		// Each XML limit is only narrowed to the per-key bound, never widened. The lookups call
		// equals on getKey(), so the preference needs a key set by the time this runs.
		if (firstMinValue < getFirstMinForKey(getKey())) {
			Logger.d("min1Value can't be less than " + getFirstMinForKey(getKey()) + ", current value " + firstMinValue);
			firstMinValue = getFirstMinForKey(getKey());
		}

		if (firstMaxValue > getFirstMaxForKey(getKey())) {
			Logger.d("max1Value can't be more than " + getFirstMaxForKey(getKey()) + ", current value " + firstMaxValue);
			firstMaxValue = getFirstMaxForKey(getKey());
		}

		// A default outside its range is reset to the minimum, for example min 5, max 60 and
		// default 90 gives 5.
		if (firstDefaultValue < firstMinValue || firstDefaultValue > firstMaxValue) {
			Logger.d("default1Value can't be less than min1Value and more than max1Value, current values: default1Value = " + firstDefaultValue + ", min1Value = " + firstMinValue + ", max1Value = " + firstMaxValue);
			firstDefaultValue = firstMinValue;
		}

		secondMinValue = a.getInt(5, 2); // min2Value
		secondMaxValue = a.getInt(3, 999); // max2Value
		secondDefaultValue = a.getInt(1, secondMinValue); // default2Value

		if (secondMinValue < getSecondMinForKey(getKey())) {
			Logger.d("min2Value can't be more than " + getSecondMinForKey(getKey()) + ", current value " + secondMinValue);
			secondMinValue = getSecondMinForKey(getKey());
		}

		if (secondMaxValue > getSecondMaxForKey(getKey())) {
			Logger.d("max2Value can't be more than " + getSecondMaxForKey(getKey()) + ", current value " + secondMaxValue);
			secondMaxValue = getSecondMaxForKey(getKey());
		}

		if (secondDefaultValue < secondMinValue || secondDefaultValue > secondMaxValue) {
			Logger.d("default2Value can't be less than min2Value and more than max2Value, current values: default2Value = " + secondDefaultValue + ", min2Value = " + secondMinValue + ", max2Value = " + secondMaxValue);
			secondDefaultValue = secondMinValue;
		}

		// Recycled only after all six values have been read from the array.
		a.recycle();
	}

	@SuppressLint("InflateParams")
	@Override
	protected View onCreateDialogView() {
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		// The first picker sets the lower number and the second picker the upper number; the
		// labels are set to the min and max strings in onBindDialogView.
		final View dialogView = inflater.inflate(R.layout.vibration_preference_dialog, null);
		minPicker = (NumberPicker) dialogView.findViewById(R.id.number_picker_duration);
		maxPicker = (NumberPicker) dialogView.findViewById(R.id.number_picker_repeat);
		minText = (TextView) dialogView.findViewById(R.id.duration);
		maxText = (TextView) dialogView.findViewById(R.id.repeat);

		// The divider color is set by hand only below Lollipop.
		if (!AppUtils.isLollipopOrHigher()) {
			TimeDialog.setDividerColor(minPicker, ColorHelper.primaryColor);
			TimeDialog.setDividerColor(maxPicker, ColorHelper.primaryColor);
		}

		return dialogView;
	}

	@Override
	protected void onBindDialogView(final View v) {
		super.onBindDialogView(v);

		try {
			final String value;
			// A restored pendingValue wins once and is cleared, so a later bind reads the
			// persisted value again.
			if (AppUtils.isEmpty(pendingValue)) {
				value = getStoredValue();
			} else {
				value = pendingValue;
				pendingValue = null;
			}

			int parsedFirstValue;
			int parsedSecondValue;

			// A value with no "/" makes firstPart throw, and any such failure resets both pickers
			// to their defaults.
			try {
				parsedFirstValue = parseFirstInRange(value, firstDefaultValue, firstMinValue, firstMaxValue);
				parsedSecondValue = parseSecondInRange(value, secondDefaultValue, secondMinValue, secondMaxValue);
			} catch (Throwable e) {
				Analytics.logException("1555", e);
				parsedFirstValue = firstDefaultValue;
				parsedSecondValue = secondDefaultValue;
			}

			// The range is set before setValue so the value is placed inside the picker's limits.
			minPicker.setMinValue(firstMinValue);
			minPicker.setMaxValue(firstMaxValue);
			minPicker.setValue(parsedFirstValue);
			minPicker.setWrapSelectorWheel(true);
			minPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			maxPicker.setMinValue(secondMinValue);
			maxPicker.setMaxValue(secondMaxValue);
			maxPicker.setValue(parsedSecondValue);
			maxPicker.setWrapSelectorWheel(true);
			maxPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			minText.setText(ResourceUtils.getString(R.string.min));

			// When secondMinValue is 0 no coupling is wired, so the second picker can still sit at
			// 0 beside a first value of 0. onDialogClosed accepts that pair as 0/0 when both
			// minimums are 0.
			if (secondMinValue > 0) {
				// Raises the second picker's minimum to one above the first value: a min value of
				// 10 gives the max picker a minimum of 11. NumberPicker moves a lower current value up to
				// the new minimum.
				updateMaxPickerMinValue(parsedFirstValue + 1);
				minPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onPickerValueChanged(picker, oldVal, newVal));
			}

			maxText.setText(ResourceUtils.getString(R.string.max));
			TimeDialog.hideInputText(minPicker);
			TimeDialog.hideInputText(maxPicker);
		} catch (Throwable e) {
			Analytics.logException("1556", e);
		}
	}

	/**
	 * Runs on every change of the first picker and can lower the second minimum as well as raise
	 * it. Moving the first value from 10 to 5 sets the second minimum from 11 to 6, provided 6 is
	 * within the second range.
	 */
	private void onPickerValueChanged(@NonNull final NumberPicker picker, final int oldVal, final int newVal) {
		updateMaxPickerMinValue(newVal + 1);
	}

	private void updateMaxPickerMinValue(final int val) {
		// The new minimum is applied only inside the second picker's configured range. A min value
		// of 20 with a second maximum of 20 leaves the minimum unchanged.
		if (maxPicker != null && val >= secondMinValue && val <= secondMaxValue) {
			maxPicker.setMinValue(val);
		}
	}

	@NonNull
	private String getStoredValue() {
		// The persisted string, or the per-key default when nothing is stored, goes through
		// formatSoundTime. The result is clamped to the per-key bounds, not to the narrowed XML
		// limits held in the fields.
		return formatSoundTime(getPersistedString(getDefaultValue(getKey())), getKey());
	}

	/**
	 * Returns null before the dialog view exists. Otherwise it returns the clamped picker values
	 * joined by "/", for example "10/30".
	 */
	@Nullable
	private String getDialogValue() {
		if (minPicker == null || maxPicker == null) {
			return null;
		} else {
			return MathUtils.clamp(minPicker.getValue(), firstMinValue, firstMaxValue) + "/" + MathUtils.clamp(maxPicker.getValue(), secondMinValue, secondMaxValue);
		}
	}

	@Override
	protected void onDialogClosed(final boolean positiveResult) {
		if (positiveResult) {
			try {
				// Clamped again because the second picker's minimum may have been moved away from
				// secondMinValue.
				final int value1 = MathUtils.clamp(minPicker.getValue(), firstMinValue, firstMaxValue);
				final int value2 = MathUtils.clamp(maxPicker.getValue(), secondMinValue, secondMaxValue);

				// A pair is accepted when the first value is positive and the second is strictly
				// greater, so 10/30 passes and 30/30 fails. The only other accepted pair is 0/0,
				// and only when both minimums are 0.
				if ((value1 > 0 && value2 > value1) || (firstMinValue == 0 && secondMinValue == 0 && value1 == 0 && value2 == 0)) {
					final String value = getDialogValue();
					// callChangeListener can veto the change, in which case nothing is persisted.
					if (!AppUtils.isEmpty(value) && callChangeListener(value)) {
						final String storedValue = getStoredValue();
						// The comparison uses the normalized stored string. The value is always
						// persisted, but listeners are notified only when it differs.
						final boolean changed = !storedValue.equals(value);
						persistString(value);
						if (changed) {
							notifyChanged();
						}
					}
				} else if (firstMinValue == 0 && secondMinValue == 0 && (value1 == 0 || value2 == 0)) {
					ToastUtils.show(R.string.sound_random_error_use_0_0, true);
				} else {
					ToastUtils.show(R.string.sound_random_error_max_greater_min, true);
				}
			} catch (Throwable e) {
				Analytics.logExceptionWithResId("1557", e, R.string.message_unknown_error);
			}
		}
	}

	/**
	 * Persists the string as given, with no parsing, range check or change notification. An empty
	 * value is logged, throws only in debug builds, and otherwise leaves storage untouched.
	 */
	public void setValue(@NonNull final String value) {
		if (AppUtils.isEmpty(value)) {
			Logger.d("value is empty");
			Analytics.logException("1558", new IllegalStateException("value is empty"));
			if (AppUtils.isDebug()) {
				throw new IllegalStateException("value is empty");
			}
		} else {
			persistString(value);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		try {
			// Custom state is saved only while the dialog is showing, so the picker pair survives
			// recreation through pendingValue. Any failure returns null state.
			if (getDialog() != null && getDialog().isShowing()) {
				final SoundTimeSavedState myState = new SoundTimeSavedState(super.onSaveInstanceState());
				final String value = getDialogValue();
				if (!AppUtils.isEmpty(value)) {
					myState.value = value;
				}

				return myState;
			} else {
				return super.onSaveInstanceState();
			}
		} catch (Throwable e) {
			Analytics.logException("1559", e);
			return null;
		}
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable state) {
		try {
			// An exact class match is required. Any other state, including null, goes straight to
			// the superclass.
			if (state == null || !state.getClass().equals(SoundTimeSavedState.class)) {
				super.onRestoreInstanceState(state);
				return;
			}

			final SoundTimeSavedState myState = (SoundTimeSavedState) state;
			// Kept for the next onBindDialogView, which shows it in place of the stored value.
			pendingValue = myState.value;
			super.onRestoreInstanceState(myState.getSuperState());
		} catch (Throwable e) {
			Analytics.logException("1560", e);
		}
	}

	@NonNull
	public static String getDefaultValue(@NonNull final String key) {
		// Joins the two per-key defaults, so an unknown key in a release build gives "10/30" from
		// the fallback values.
		return getFirstDefaultForKey(key) + "/" + getSecondDefaultForKey(key);
	}

	@NonNull
	private static String getMinValues(@NonNull final String key) {
		return getFirstMinForKey(key) + "/" + getSecondMinForKey(key);
	}

	/**
	 * The six per-key lookups follow one pattern: two pairs of keys share one set of integer
	 * resources. Any other key returns a built-in fallback, is logged and reported, and throws
	 * only in debug builds.
	 */
	private static int getFirstMinForKey(@NonNull final String key) {
		final int defaultValue;
		if (key.equals(ResourceUtils.getString(R.string.key_sound_random_work_time)) || key.equals(ResourceUtils.getString(R.string.key_workout_sound_random_work_time))) {
			defaultValue = ResourceUtils.getInteger(R.integer.sound_random_work_time_1_min_value);
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_random_each_time)) || key.equals(ResourceUtils.getString(R.string.key_workout_sound_random_each_time))) {
			defaultValue = ResourceUtils.getInteger(R.integer.sound_random_each_time_1_min_value);
		} else {
			defaultValue = 1;

			final String msg = "min value for preference " + key + " is not defined";
			Logger.d(msg);
			Analytics.logException("1561", new IllegalStateException(msg));
			if (AppUtils.isDebug()) {
				throw new IllegalStateException(msg);
			}
		}

		return defaultValue;
	}

	private static int getFirstMaxForKey(@NonNull final String key) {
		final int defaultValue;
		if (key.equals(ResourceUtils.getString(R.string.key_sound_random_work_time)) || key.equals(ResourceUtils.getString(R.string.key_workout_sound_random_work_time))) {
			defaultValue = ResourceUtils.getInteger(R.integer.sound_random_work_time_1_max_value);
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_random_each_time)) || key.equals(ResourceUtils.getString(R.string.key_workout_sound_random_each_time))) {
			defaultValue = ResourceUtils.getInteger(R.integer.sound_random_each_time_1_max_value);
		} else {
			defaultValue = 998;

			final String msg = "max value for preference " + key + " is not defined";
			Logger.d(msg);
			Analytics.logException("1562", new IllegalStateException(msg));
			if (AppUtils.isDebug()) {
				throw new IllegalStateException(msg);
			}
		}

		return defaultValue;
	}

	private static int getFirstDefaultForKey(@NonNull final String key) {
		final int defaultValue;
		if (key.equals(ResourceUtils.getString(R.string.key_sound_random_work_time)) || key.equals(ResourceUtils.getString(R.string.key_workout_sound_random_work_time))) {
			defaultValue = ResourceUtils.getInteger(R.integer.sound_random_work_time_1_default_value);
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_random_each_time)) || key.equals(ResourceUtils.getString(R.string.key_workout_sound_random_each_time))) {
			defaultValue = ResourceUtils.getInteger(R.integer.sound_random_each_time_1_default_value);
		} else {
			defaultValue = 10;

			final String msg = "default value for preference " + key + " is not defined";
			Logger.d(msg);
			Analytics.logException("1563", new IllegalStateException(msg));
			if (AppUtils.isDebug()) {
				throw new IllegalStateException(msg);
			}
		}

		return defaultValue;
	}

	private static int getSecondMinForKey(@NonNull final String key) {
		final int defaultValue;
		if (key.equals(ResourceUtils.getString(R.string.key_sound_random_work_time)) || key.equals(ResourceUtils.getString(R.string.key_workout_sound_random_work_time))) {
			defaultValue = ResourceUtils.getInteger(R.integer.sound_random_work_time_2_min_value);
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_random_each_time)) || key.equals(ResourceUtils.getString(R.string.key_workout_sound_random_each_time))) {
			defaultValue = ResourceUtils.getInteger(R.integer.sound_random_each_time_2_min_value);
		} else {
			defaultValue = 2;

			final String msg = "min value for preference " + key + " is not defined";
			Logger.d(msg);
			Analytics.logException("1564", new IllegalStateException(msg));
			if (AppUtils.isDebug()) {
				throw new IllegalStateException(msg);
			}
		}

		return defaultValue;
	}

	private static int getSecondMaxForKey(@NonNull final String key) {
		final int defaultValue;
		if (key.equals(ResourceUtils.getString(R.string.key_sound_random_work_time)) || key.equals(ResourceUtils.getString(R.string.key_workout_sound_random_work_time))) {
			defaultValue = ResourceUtils.getInteger(R.integer.sound_random_work_time_2_max_value);
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_random_each_time)) || key.equals(ResourceUtils.getString(R.string.key_workout_sound_random_each_time))) {
			defaultValue = ResourceUtils.getInteger(R.integer.sound_random_each_time_2_max_value);
		} else {
			defaultValue = 999;

			final String msg = "max value for preference " + key + " is not defined";
			Logger.d(msg);
			Analytics.logException("1565", new IllegalStateException(msg));
			if (AppUtils.isDebug()) {
				throw new IllegalStateException(msg);
			}
		}

		return defaultValue;
	}

	private static int getSecondDefaultForKey(@NonNull final String key) {
		final int defaultValue;
		if (key.equals(ResourceUtils.getString(R.string.key_sound_random_work_time)) || key.equals(ResourceUtils.getString(R.string.key_workout_sound_random_work_time))) {
			defaultValue = ResourceUtils.getInteger(R.integer.sound_random_work_time_2_default_value);
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_random_each_time)) || key.equals(ResourceUtils.getString(R.string.key_workout_sound_random_each_time))) {
			defaultValue = ResourceUtils.getInteger(R.integer.sound_random_each_time_2_default_value);
		} else {
			defaultValue = 30;

			final String msg = "default value for preference " + key + " is not defined";
			Logger.d(msg);
			Analytics.logException("1566", new IllegalStateException(msg));
			if (AppUtils.isDebug()) {
				throw new IllegalStateException(msg);
			}
		}

		return defaultValue;
	}

	@NonNull
	public static String formatSoundTime(@Nullable final String value, @NonNull final String key) {
		// An empty or null value gives the per-key minimums, not the defaults. Any parse failure,
		// such as a missing "/", gives the per-key defaults instead.
		String formatted;
		if (AppUtils.isEmpty(value)) {
			formatted = getMinValues(key);
		} else {
			try {
				formatted = parseFirstValue(value, key) + "/" + parseSecondValue(value, key);
			} catch (Throwable e) {
				Analytics.logException("1567", e);
				formatted = getDefaultValue(key);
			}
		}

		return formatted;
	}

	private static int parseFirstValue(@Nullable final String value, @NonNull final String key) {
		return parseFirstInRange(value, getFirstDefaultForKey(key), getFirstMinForKey(key), getFirstMaxForKey(key));
	}

	/**
	 * Parses the text before "/" and then clamps it. With min 10 and max 60, "5/40" yields 10 and
	 * "x/40" yields the default, which is then clamped too.
	 */
	public static int parseFirstInRange(@Nullable final String value, int defaultValue, int min, int max) {
		int parsedValue;
		final String first = firstPart(value);

		parsedValue = parseIntOrDefault(first, defaultValue);

		return MathUtils.clamp(parsedValue, min, max);
	}

	private static int parseSecondValue(@Nullable final String value, @NonNull final String key) {
		return parseSecondInRange(value, getSecondDefaultForKey(key), getSecondMinForKey(key), getSecondMaxForKey(key));
	}

	/**
	 * Parses the text after the first "/" and clamps it the same way the first part is handled.
	 */
	public static int parseSecondInRange(@Nullable final String value, int defaultValue, int min, int max) {
		int parsedValue;
		final String second = secondPart(value);

		parsedValue = parseIntOrDefault(second, defaultValue);

		return MathUtils.clamp(parsedValue, min, max);
	}

	private static int parseIntOrDefault(@Nullable final String value, int defaultValue) {
		int parsedValue = defaultValue;

		try {
			// Spaces are removed first, so "1 2" parses as 12. A null value makes parseInt throw
			// NumberFormatException, which also falls back to the default.
			parsedValue = Integer.parseInt(value != null ? value.replace(" ", "") : value);
		} catch (NumberFormatException e) {
			Logger.error(e);
			Analytics.logException("1568", e);

			try {
				// A failure to show the toast is reported separately and does not affect the
				// returned default.
				ToastUtils.show(R.string.message_some_error_default_values_will_be_set);
			} catch (Throwable e1) {
				Analytics.logException("1569", e1);
			}
		}

		return parsedValue;
	}

	@NonNull
	private static String firstPart(@NonNull final String str) {
		// Without a "/", indexOf gives -1 and substring throws StringIndexOutOfBoundsException;
		// the callers catch this.
		return str.substring(0, str.indexOf("/"));
	}

	@NonNull
	private static String secondPart(@NonNull final String str) {
		// Without a "/", the whole string is returned. With extra slashes, as in "12/30/5", the
		// result is "30/5", which then fails to parse and falls back to the default.
		return str.substring(str.indexOf("/") + 1, str.length());
	}

	/**
	 * The plural form is chosen by the second number. If anything throws, each part still 0 is
	 * replaced by its per-key default, and the fallback string for the key is formatted with both
	 * parts.
	 */
	public static String getSummaryText(@NonNull final String key, @Nullable final String value) {
		String summary = null;
		int firstPart = 0;
		int secondPart = 0;

		try {
			firstPart = parseFirstValue(value, key);
			secondPart = parseSecondValue(value, key);
			summary = ResourceUtils.getQuantityString(R.plurals.summary_sound_random_time, secondPart, firstPart, secondPart);
		} catch (Throwable e) {
			Analytics.logException("1570", e);
			if (firstPart == 0) {
				firstPart = getFirstDefaultForKey(key);
			}

			if (secondPart == 0) {
				secondPart = getSecondDefaultForKey(key);
			}

			summary = ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key), firstPart, secondPart);
		}

		return summary;
	}

	public static void updateSummary(@NonNull final Preference pref, final String value) {
		pref.setSummary(getSummaryText(pref.getKey(), value));
	}

	/**
	 * Rows are separated by newlines and read like "Title: title, 10–30" followed by the seconds
	 * suffix. An exception partway through leaves what was already appended and is only logged.
	 */
	public static void appendRowSummary(@NonNull final StringBuilder summary, final boolean condition, @StringRes final int titleResId, @NonNull final String title, @NonNull final String key, @Nullable final String value) {
		if (condition) {
			try {
				if (summary.length() > 0) {
					summary.append("\n");
				}

				summary.append(ResourceUtils.getString(titleResId));
				summary.append(": ");
				summary.append(title);
				summary.append(", ");
				summary.append(parseFirstValue(value, key));
				summary.append("–"); // абзацное тире (en dash), не дефис
				summary.append(parseSecondValue(value, key));
				summary.append(ResourceUtils.getString(R.string.row_tabata_sec));
			} catch (Throwable e) {
				Analytics.logException("1571", e);
			}
		}
	}

	/**
	 * Strict check with no clamping and no defaults. Any unparsable part, missing "/" or
	 * out-of-range number returns false. The final rule matches onDialogClosed: "5/5" is false,
	 * and "0/0" is true only when both minimums are 0.
	 */
	public static boolean isValidRange(@Nullable final String value, final int min1Value, final int max1Value, final int min2Value, final int max2Value) {
		if (AppUtils.isEmpty(value)) {
			return false;
		}

		final int first;
		final int second;
		try {
			first = Integer.parseInt(firstPart(value).replace(" ", ""));

			if (first < min1Value || first > max1Value) {
				return false;
			}

			second = Integer.parseInt(secondPart(value).replace(" ", ""));

			if (second < min2Value || second > max2Value) {
				return false;
			}
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			Logger.error(e);
			Analytics.logException("1572", e);
			return false;
		}

		return (first > 0 && second > first) || (min1Value == 0 && min2Value == 0 && first == 0 && second == 0);
	}

	/**
	 * Adds the dialog's pair string to the superclass state. The value stays null when no pair was
	 * available.
	 */
	private static class SoundTimeSavedState extends Preference.BaseSavedState {
		String value;

		public SoundTimeSavedState(Parcel source) {
			super(source);
			value = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(value);
		}

		public SoundTimeSavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Rebuilds the state through the Parcel constructor, which reads the fields in the same
		 * order writeToParcel writes them.
		 */
		public static final Parcelable.Creator<SoundTimeSavedState> CREATOR = new Parcelable.Creator<SoundTimeSavedState>() {
			@Override
			public SoundTimeSavedState createFromParcel(Parcel source) {
				return new SoundTimeSavedState(source);
			}

			@Override
			public SoundTimeSavedState[] newArray(int size) {
				return new SoundTimeSavedState[size];
			}
		};
	}
}
