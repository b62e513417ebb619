/*
 * Picks the largest whole-pixel text size at which the text fits inside the view's content width
 * and height. Each setter that affects layout stores its value in a field and calls
 * adjustTextSize. That method measures the content area into bounds and has applyTextSize
 * binary-search from minTextSize up to textSize. The search probes sizes through sizer, which lays
 * the text out in a private paint copy and answers -1 for fits or 1 for too big. Only the final
 * result is passed to the superclass as a pixel size.
 */
package com.lordaria.tabatatimer.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.devspark.robototextview.widget.RobotoTextView;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;

public class AutoFitRobotoTextViewWithHeightCalculation extends RobotoTextView {

    /**
     * Stored in maxLines when no line limit applies; sizer skips the line-count check for it.
     */
    private static final int NO_LINE_LIMIT = -1;

    /**
     * Don't attempt to scale below this size.
     */
    private float minTextSize;

    /**
     * A separate copy, so trial sizes during the search never change the paint that draws the
     * view.
     */
    private TextPaint paint;

    /**
     * Largest text size to fit with
     */
    private float textSize;

    private SizeTester sizer;

    /**
     * Tracked here because getMaxLines is overridden to return this field instead of the
     * superclass value.
     */
    private int maxLines;
    /**
     * The content area the text must fit: right is the width, bottom the height, and left and top
     * stay 0.
     */
    private final RectF bounds = new RectF();
    private int availableWidth;

    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;

    /**
     * Setters can run from the superclass constructor before init has built paint and sizer;
     * adjustTextSize does nothing until this is true.
     */
    private boolean initialized = false;

    /**
     * Starts at -1 so that the first text change of any length triggers a fit.
     */
    private int lastTextLength = -1;

    public AutoFitRobotoTextViewWithHeightCalculation(Context context) {
        super(context);
        init();
    }

    public AutoFitRobotoTextViewWithHeightCalculation(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public AutoFitRobotoTextViewWithHeightCalculation(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
    }

    private void init() {
        // Defaults to 12sp converted to pixels; for example, at a scaled density of 2 this is
        // 24px.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());

        // The size already set on the view, in pixels, becomes the search ceiling.
        textSize = getTextSize();
        if (getPaint() != null) {
            // get the paint of the context of the view in which this is used
            paint = new TextPaint(getPaint());
        } else {
            paint = new TextPaint();
        }

        if (maxLines == 0) {
            // no value was assigned during construction
            maxLines = NO_LINE_LIMIT;
        }

        sizer = new SizeTester() {

            final RectF bounds = new RectF();

            // Never returns 0, so findBestSize always runs until its range is exhausted rather
            // than stopping early.
            @Override
            public int fits(int size, final RectF availableSpace) {
                paint.setTextSize(size);
                final TransformationMethod method = getTransformationMethod();

                // Measures the text as shown, for example after an all-caps transformation, not
                // the raw text.
                final String text;
                if (method != null) {
                    text = method.getTransformation(getText(), AutoFitRobotoTextViewWithHeightCalculation.this).toString();
                } else {
                    text = getText().toString();
                }

                final int maxLines = getMaxLines();
                // A single line never wraps, so its height is one line's font spacing and its
                // width the full measured text width.
                if (maxLines == 1) {
                    bounds.bottom = paint.getFontSpacing();
                    bounds.right = paint.measureText(text, 0, text.length());
                } else {
                    final StaticLayout layout = new StaticLayout(text, paint, availableWidth,
                            Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                            lineSpacingExtra, true);
                    // Exceeding a real line limit at this size counts as too big.
                    if (getMaxLines() != NO_LINE_LIMIT && layout.getLineCount() > getMaxLines()) {
                        return 1;
                    }

                    bounds.bottom = layout.getHeight();

                    // use the widest line as the text width
                    int lineCount = layout.getLineCount();
                    int maxWidth = -1;
                    for (int i = 0; i < lineCount; i++) {
                        final int end = layout.getLineEnd(i);
                        // A non-final line ending between two characters where no space, hyphen or
                        // newline precedes the break means a word was split, so this size fails;
                        // the index end is valid because a later line follows.
                        if (i < lineCount - 1 && end > 0 && !isWordBreak(text.charAt(end - 1),
                                text.charAt(end))) {
                            // the line was wrapped and we don't have a line break, fits = false
                            return 1;
                        }
                        if (maxWidth < layout.getLineRight(i) - layout.getLineLeft(i)) {
                            maxWidth = (int) layout.getLineRight(i) - (int) layout.getLineLeft(i);
                        }
                    }
                    bounds.right = maxWidth;
                }

                // Both rectangles then start at the origin, so contains compares sizes only; for
                // example, 280x90 inside 300x100 fits.
                bounds.offsetTo(0, 0);
                if (availableSpace.contains(bounds)) {
                    // may be too small, don't worry we will find the best match
                    return -1;
                }

                // else, too big
                return 1;
            }
        };

        initialized = true;
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);

        adjustTextSize();
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        // paint is still null if the superclass constructor sets the typeface before init runs.
        if (paint != null) {
            paint.setTypeface(tf);
        }
        adjustTextSize();
    }

    /**
     * A unitless size is treated as sp, as TextView does.
     */
    @Override
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);

        this.maxLines = maxLines;
        adjustTextSize();
    }

    /**
     * Returns -1 when there is no limit; sizer reads this value for its line checks.
     */
    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();

        maxLines = 1;
        adjustTextSize();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);

        if (singleLine) {
            maxLines = 1;
        } else {
            maxLines = NO_LINE_LIMIT;
        }

        adjustTextSize();
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);

        maxLines = lines;
        adjustTextSize();
    }

    /**
     * Does not call the superclass; it only stores the pixel ceiling, for example 20sp at a scaled
     * density of 3 gives 60px, and the drawn size comes from the next fit.
     */
    @Override
    public void setTextSize(int unit, float size) {
        final Context context = getContext();
        final Resources r;
        if (context == null) {
            r = Resources.getSystem();
        } else {
            r = context.getResources();
        }
        textSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        adjustTextSize();
    }

    /**
     * Stored so the StaticLayout in sizer measures with the same spacing as the view; it takes
     * effect at the next fit.
     */
    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);

        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    /**
     * Compared directly against pixel sizes, so the value is in pixels, not sp.
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        adjustTextSize();
    }

    // Fits the text size into the measured width and height.
    public void adjustTextSize() {
        if (!initialized) {
            return;
        }

        try {
            // Measured width minus padding and compound drawables; this is 0 before the first
            // layout, which ends the method early.
            availableWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
            if (availableWidth <= 0) { // no point to do this work...
                return;
            }

            bounds.right = availableWidth;
            bounds.bottom = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();

            // The cast drops any fraction, so a minimum of 24.8px searches from 24.
            applyTextSize((int) minTextSize);
        } catch (Throwable t) {
            final String msg = "adjustTextSize " + toString() + ", " + getText() + ", " + minTextSize + ", " + textSize;
            Logger.error(t, msg);
            Analytics.logException(msg, t);
        }
    }

    // set the text size to the largest value that won't cause the text to
    // wrap or be clipped.

    private void applyTextSize(int start) {
        // The search result is applied as a pixel size.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, findBestSize(start, (int) textSize,
                sizer, bounds));
    }

    // Binary search over text sizes
    private int findBestSize(int validStart, int invalidEnd, SizeTester sizeTester, final RectF availableArea) {
        // invalidEnd is exclusive. For example, with start 12 and invalidEnd 60, the search probes
        // 35 (fits), 47 (too big), 41 (fits), 44 (too big), then 42 and 43 (fit) and returns 43.
        int end = invalidEnd - 1;
        int start = validStart, midPoint;
        int lastBest = start;
        while (start <= end) {
            // The unsigned shift gives the right midpoint even if start + end overflows int.
            midPoint = (start + end) >>> 1;

            final int midPointResult = sizeTester.fits(midPoint, availableArea);
            if (midPointResult < 0) {
                lastBest = start;
                start = midPoint + 1;
            } else if (midPointResult > 0) {
                end = midPoint - 1;
                lastBest = end;
            } else {
                return midPoint;
            }
        }
        return lastBest;
    }

    /**
     * Refits only when the length changes, so replacing text with text of equal length keeps the
     * current size without running the search.
     */
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
                                 final int after) {
        // lastTextLength is updated only after the fit has run.
        if (lastTextLength != text.length()) {
            adjustTextSize();
            lastTextLength = text.length();
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Any change to width or height alters bounds, so the size is searched again.
        if (w != oldw || h != oldh) {
            adjustTextSize();
        }
    }

    /**
     * Only charBefore is checked; a break counts only after a space, a hyphen or a newline.
     */
    public boolean isWordBreak(char charBefore, char charAfter) {
        return charBefore == ' ' || charBefore == '-' || charBefore == '\n';
    }

    /**
     * A negative result means the size fits, a positive one means too big, and 0 means an exact
     * match that ends the search.
     */
    private interface SizeTester {

        int fits(int size, final RectF availableSpace);
    }
}
