/*
 * Centres the text of a help-message row. The parent class first applies the multiline style, then
 * onBindView centres the title and summary and stretches the summary to its parent's width.
 * Without that width, the centred lines would sit in the middle of the text's own width rather
 * than the row's. Failures are reported through Analytics, and the row keeps the parent's styling.
 */
package com.lordaria.tabatatimer.ui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordaria.tabatatimer.util.Analytics;

/**
 * A {@link LongSummaryPreference} whose title and summary are centered.
 */
public class LongSummaryHelpMessagePreference extends LongSummaryPreference {

	public LongSummaryHelpMessagePreference(Context context) {
		super(context);
	}

	public LongSummaryHelpMessagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LongSummaryHelpMessagePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LongSummaryHelpMessagePreference(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		if (view == null) {
			return;
		}

		try {
			final TextView title = (TextView) view.findViewById(android.R.id.title);
			if (title != null) {
				title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			}

			final TextView summary = (TextView) view.findViewById(android.R.id.summary);
			if (summary != null) {
				// Gravity only centres lines within the summary's own bounds; the width change
				// below is what makes those bounds span the row.
				summary.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

				final ViewGroup.LayoutParams layoutParams = summary.getLayoutParams();
				if (layoutParams != null) {
					layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					// The params are set again so the view requests a new layout with the changed
					// width.
					summary.setLayoutParams(layoutParams);
				}
			}
		} catch (Throwable e) {
			Analytics.logException("642", e);
		}
	}
}
