/*
 * A preference row that opens a dialog. Each time its row view is bound, DialogPreference binds
 * the view first, and then the view goes to LongSummaryPreference.applyLongSummaryStyle with the
 * argument 4. The four constructors only forward to the matching superclass constructors.
 */
package com.lordaria.tabatatimer.ui.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

public class LongSummaryDialogPreference extends DialogPreference {

    public LongSummaryDialogPreference(Context context) {
        super(context);
    }

    public LongSummaryDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongSummaryDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LongSummaryDialogPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        LongSummaryPreference.applyLongSummaryStyle(view, 4);
    }
}
