/*
 * Text-entry preference whose row gets the shared multiline style and whose dialog focuses its
 * text field when bound. When App.isSamsungDevice is true, it applies a device orientation rule as
 * the dialog view binds and reapplies the activity's requested orientation when the dialog closes.
 * These two steps bracket the dialog's lifetime.
 */
package com.lordaria.tabatatimer.ui.preference;

import android.app.Activity;
import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;

import com.lordaria.tabatatimer.util.App;

/**
 * A {@link android.preference.EditTextPreference} with long multiline title and summary.
 */
public class LongSummaryEditTextPreference extends EditTextPreference {

	public LongSummaryEditTextPreference(Context context) {
		super(context);
	}

	public LongSummaryEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LongSummaryEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LongSummaryEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		LongSummaryPreference.applyLongSummaryStyle(view, 4);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		if (App.isSamsungDevice()) {
			final Context context = getContext();
			// Orientation can only be changed through an Activity, so any other context skips this
			// step.
			if (context instanceof Activity) {
				App.applyOrientationForDevice((Activity) context);
			}
		}

		if (getEditText() != null) {
			// Focusing the field places the cursor in it as soon as the dialog appears.
			getEditText().requestFocus();
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (App.isSamsungDevice()) {
			final Context context = getContext();
			if (context instanceof Activity) {
				// Pairs with applyOrientationForDevice in onBindDialogView, run once the dialog is
				// gone.
				App.reapplyRequestedOrientation((Activity) context);
			}
		}
	}
}
