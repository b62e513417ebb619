/*
 * A Roboto text view that hands auto-fit sizing to an AutoFitTextHelper bound to itself. Text size
 * and line-limit setters update the view first and then mirror the value into the helper. The
 * remaining methods pass straight through to the helper. When the helper is absent they do
 * nothing, and the getters return 0.
 */
package com.lordaria.tabatatimer.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.devspark.robototextview.widget.RobotoTextView;

public class AutoFitRobotoTextView extends RobotoTextView {

    /**
     * Null until initHelper runs at the end of each constructor.
     */
    private AutoFitTextHelper autoFitHelper;

    public AutoFitRobotoTextView(Context context) {
        super(context);
        initHelper(context, null, 0);
    }

    public AutoFitRobotoTextView(Context context, AttributeSet attr) {
        super(context, attr);
        initHelper(context, attr, 0);
    }

    public AutoFitRobotoTextView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initHelper(context, attr, defStyle);
    }

    /**
     * The attribute set and style are not read here; the helper only receives this view.
     */
    private void initHelper(Context context, AttributeSet attr, int defStyle) {
        autoFitHelper = new AutoFitTextHelper(this);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Guards calls made before initHelper has run, such as any coming from the superclass
        // constructor.
        if (autoFitHelper != null) {
            autoFitHelper.setInitialTextSize(unit, size);
        }
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        if (autoFitHelper != null) {
            autoFitHelper.setMaxLines(lines);
        }
    }

    @Override
    public void setMaxLines(int lines) {
        super.setMaxLines(lines);
        if (autoFitHelper != null) {
            autoFitHelper.setMaxLines(lines);
        }
    }

    public AutoFitTextHelper getAutoFitHelper() {
        return autoFitHelper;
    }

    public void refit() {
        if (autoFitHelper != null) {
            autoFitHelper.refit();
        }
    }

    public void setSizeToFit(boolean sizeToFit) {
        if (autoFitHelper != null) {
            autoFitHelper.setEnabled(sizeToFit);
        }
    }

    public float getMinTextSize() {
        // Reports 0 rather than failing when no helper exists.
        return autoFitHelper != null ? autoFitHelper.getMinTextSize() : 0.0f;
    }

    /**
     * The value is always taken as sp, so 12 means 12sp whatever the caller intended.
     */
    public void setMinTextSize(float size) {
        if (autoFitHelper != null) {
            autoFitHelper.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    /**
     * Sets the helper's upper size limit in the given unit; it does not change the size currently
     * drawn.
     */
    public void setAutoTextSize(int unit, float size) {
        if (autoFitHelper != null) {
            autoFitHelper.setMaxTextSize(unit, size);
        }
    }

    public float getMaxTextSize() {
        return autoFitHelper != null ? autoFitHelper.getMaxTextSize() : 0.0f;
    }

    /**
     * Takes whole sp values only; for example, 18 sets an 18sp ceiling.
     */
    public void setMaxTextSize(int maxTextSize) {
        if (autoFitHelper != null) {
            autoFitHelper.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, maxTextSize);
        }
    }

    public float getPrecision() {
        return autoFitHelper != null ? autoFitHelper.getPrecision() : 0.0f;
    }

    public void setPrecision(float precision) {
        if (autoFitHelper != null) {
            autoFitHelper.setPrecision(precision);
        }
    }
}
