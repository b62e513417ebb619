/*
 * Image view whose height is measured under the same constraint as its width; drawing failures are
 * caught and reported to analytics at most once per view.
 */
package com.lordaria.tabatatimer.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.lordaria.tabatatimer.util.Analytics;

public class SquareImageView extends AppCompatImageView {
    private boolean errorReported;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passing widthMeasureSpec as both specs gives the height the same limit as the width; with an
     * exact width of 200px, both sides are 200px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // for square we should use only width
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Throwable e) {
            // errorReported limits analytics to the first failing draw of this view; later
            // failures are swallowed without a report.
            if (!errorReported) {
                errorReported = true;
                Analytics.logException("1732", e);
            }
        }
    }
}
