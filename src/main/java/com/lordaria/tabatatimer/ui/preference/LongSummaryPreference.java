/*
 * Plain preference row with wrapping title and summary, and home of the static
 * applyLongSummaryStyle helper that the sibling preference classes call. Each caller binds the row
 * first and then calls the helper, which clears single-line mode, caps the line count and passes
 * the factor on to App.applyTextViewFont.
 */
package com.lordaria.tabatatimer.ui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.Analytics;

/**
 * A {@link Preference} with long multiline title and summary.
 */
public class LongSummaryPreference extends Preference {

	public LongSummaryPreference(Context context) {
		super(context);
	}

	public LongSummaryPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LongSummaryPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LongSummaryPreference(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		applyLongSummaryStyle(view, 4);
	}

	/**
	 * A null view is ignored, and a title or summary missing from the row is skipped. The title is
	 * capped at 5 lines and the summary at 50. Any exception is reported rather than thrown.
	 */
	public static void applyLongSummaryStyle(View view, int factor) {
		if (view == null) {
			return;
		}

		try {
			final TextView title = (TextView) view.findViewById(android.R.id.title);
			if (title != null) {
				// Clearing single-line mode resets the line limit, so the cap is set after it.
				title.setSingleLine(false);
				title.setMaxLines(5);
				App.applyTextViewFont(title, factor);
			}

			final TextView summary = (TextView) view.findViewById(android.R.id.summary);
			if (summary != null) {
				summary.setSingleLine(false);
				summary.setMaxLines(50);
				App.applyTextViewFont(summary, factor);
			}
		} catch (Throwable e) {
			Analytics.logException("210", e);
		}
	}
}
