/*
 * Toggle preference whose row shows title and summary over several lines, using the shared style
 * with factor 4 after the framework has bound the row.
 */
package com.lordaria.tabatatimer.ui.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link android.preference.SwitchPreference} with long multiline title and summary.
 */
public class LongSummarySwitchPreference extends SwitchPreference {

	public LongSummarySwitchPreference(Context context) {
		super(context);
	}

	public LongSummarySwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LongSummarySwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LongSummarySwitchPreference(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Runs after super so it overrides the line settings the framework's binding applied.
		LongSummaryPreference.applyLongSummaryStyle(view, 4);
	}
}
