/*
 * An image view that catches any throwable thrown while drawing, so a failed draw leaves the frame
 * undrawn instead of crashing. Only the first failure of each instance is sent to analytics.
 */
package com.lordaria.tabatatimer.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.lordaria.tabatatimer.util.Analytics;

public class ImageViewImageDialog extends AppCompatImageView {

    /**
     * Per instance, so a view that fails on every redraw reports once.
     */
    private boolean drawErrorLogged;

    public ImageViewImageDialog(Context context) {
        super(context);
    }

    public ImageViewImageDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewImageDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Throwable t) {
            if (!drawErrorLogged) {
                drawErrorLogged = true;
                Analytics.logException("1718", t);
            }
        }
    }
}
