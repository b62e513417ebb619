/*
 * Single-choice list preference whose row shows title and summary over several lines, using the
 * shared style with factor 4 once the framework has bound the row.
 */
package com.lordaria.tabatatimer.ui.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link android.preference.ListPreference} with long multiline title and summary.
 */
public class LongSummaryListPreference extends ListPreference {

	public LongSummaryListPreference(Context context) {
		super(context);
	}

	public LongSummaryListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LongSummaryListPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LongSummaryListPreference(Context context, AttributeSet attrs, int defStyleAttr,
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
