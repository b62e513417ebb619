/*
 * Gives a preference category header the same multiline title and summary treatment as the other
 * preference rows, applying the shared style after the framework has bound the header.
 */
package com.lordaria.tabatatimer.ui.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link android.preference.PreferenceCategory} with long multiline title and summary, like
 * other preferences.
 */
public class CustomPreferenceCategory extends PreferenceCategory {

	public CustomPreferenceCategory(Context context) {
		super(context);
	}

	public CustomPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Uses factor 8 where the ordinary rows use 4; what the factor changes is decided inside
		// App.applyTextViewFont.
		LongSummaryPreference.applyLongSummaryStyle(view, 8);
	}
}
