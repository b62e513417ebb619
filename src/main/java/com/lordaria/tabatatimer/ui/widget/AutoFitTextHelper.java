/*
 * Shrinks a TextView's font so its text fits the view's inner width within a line limit, and puts
 * the original size back when turned off. A text watcher and a layout-change listener both call
 * refit, which runs a binary search using a private copy of the view's paint and then sets the
 * result on the view in pixels. The setters for the bounds, the precision and the line limit refit
 * only when the value actually changes. Registered size listeners hear of each change that a refit
 * makes.
 */
package com.lordaria.tabatatimer.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;

import java.util.ArrayList;

public class AutoFitTextHelper {
    private final TextView textView;
    /**
     * Copy of the view's paint used for trial measurements, so probing sizes does not alter the
     * paint the view draws with.
     */
    private final TextPaint textPaint;
    private TextWatcher textWatcher = new TextChangeWatcher();
    private View.OnLayoutChangeListener layoutChangeListener = new LayoutChangeListener();
    private ArrayList<OnTextSizeChangeListener> listeners;

    private float minTextSize; // in px
    private float maxTextSize; // in px
    private int maxLines;
    /**
     * Width in px of the search range below which the binary search stops; 0.5 by default.
     */
    private float precision;
    /**
     * Size the view had before fitting; setEnabled(false) puts it back.
     */
    private float initialTextSize; // in px
    private boolean enabled;
    /**
     * True only while refit is running autoFit, so that setInitialTextSize can ignore calls made
     * during a fit.
     */
    private boolean autoFitting;
    private boolean useTimerFix;
    /**
     * Text length seen at the last watcher-driven refit; starting at -1 makes the first text
     * change always refit.
     */
    private int lastTextLength = -1;

    public AutoFitTextHelper(TextView textView) {
        final float scaledDensity = textView.getContext().getResources().getDisplayMetrics().scaledDensity;

        this.textView = textView;
        this.textPaint =
            this.textView.getPaint() != null ? new TextPaint(this.textView.getPaint()) : new TextPaint();

        updateInitialTextSize(textView.getTextSize());
        maxLines = getEffectiveMaxLines(textView);
        // The default lower bound is 12sp expressed in px: with a scaledDensity of 2 it is 24px.
        minTextSize = 12 * scaledDensity;
        // The view's starting size is the default upper bound of the search.
        maxTextSize = initialTextSize;
        precision = 0.5f;

        // The timer scaling applies only when the view's tag equals "timer", the app-wide flag in
        // AppUtils is on, and the device manufacturer matches.
        useTimerFix = textView.getTag() != null && AppUtils.isTimerFixEnabled() && "timer".equals(textView.getTag())
            && "Huawei".equalsIgnoreCase(Build.MANUFACTURER);
        // enabled starts false, so this call registers both listeners and runs a first refit;
        // before layout the width is 0, and that refit leaves the size alone.
        setEnabled(true);
    }

    public float getPrecision() {
        return precision;
    }

    public AutoFitTextHelper setPrecision(float precision) {
        if (this.precision != precision) {
            this.precision = precision;
            refit();
        }
        return this;
    }

    /**
     * @return the size in pixels.
     */
    public float getMinTextSize() {
        return minTextSize;
    }

    /**
     * @param unit the desired dimension unit.
     * @param size the desired size in the given units.
     */
    public AutoFitTextHelper setMinTextSize(int unit, float size) {
        Context context = textView.getContext();
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        // The unit is converted to px with the view's display metrics, or with the system metrics
        // when the view has no context; for example, 10sp at a scaledDensity of 3 gives 30px.
        updateMinTextSize(TypedValue.applyDimension(unit, size, res.getDisplayMetrics()));
        return this;
    }

    private void updateMinTextSize(float minTextSize) {
        if (minTextSize != this.minTextSize) {
            this.minTextSize = minTextSize;
            refit();
        }
    }

    /**
     * @return the size in pixels.
     */
    public float getMaxTextSize() {
        return maxTextSize;
    }

    /**
     * @param maxTextSize the size in SP.
     */
    public AutoFitTextHelper setMaxTextSize(float maxTextSize) {
        return setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, maxTextSize);
    }

    /**
     * @param unit the desired dimension unit.
     * @param size the desired size in the given units.
     */
    public AutoFitTextHelper setMaxTextSize(int unit, float size) {
        Context context = textView.getContext();
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        updateMaxTextSize(TypedValue.applyDimension(unit, size, res.getDisplayMetrics()));
        return this;
    }

    private void updateMaxTextSize(float maxTextSize) {
        if (maxTextSize != this.maxTextSize) {
            this.maxTextSize = maxTextSize;
            refit();
        }
    }

    /**
     * Set the maximum lines to fit the text into.
     *
     * @param maxLines the maximum number of lines to display.
     */
    public AutoFitTextHelper setMaxLines(int maxLines) {
        if (this.maxLines != maxLines) {
            this.maxLines = maxLines;
            refit();
        }
        return this;
    }

    public AutoFitTextHelper setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;

            if (enabled) {
                textView.addTextChangedListener(textWatcher);
                textView.addOnLayoutChangeListener(layoutChangeListener);
                refit();
            } else {
                // Both listeners are removed before the restore, so the layout change caused by
                // the new size cannot start another fit.
                textView.removeTextChangedListener(textWatcher);
                textView.removeOnLayoutChangeListener(layoutChangeListener);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, initialTextSize);
            }
        }

        return this;
    }

    public void setInitialTextSize(int unit, float size) {
        // Calls are ignored while a fit is running; otherwise the call only records the size used
        // on disable and does not refit or change maxTextSize.
        if (autoFitting) {
            return;
        }

        Context context = textView.getContext();
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        updateInitialTextSize(TypedValue.applyDimension(unit, size, res.getDisplayMetrics()));
    }

    private void updateInitialTextSize(float initialTextSize) {
        if (this.initialTextSize != initialTextSize) {
            this.initialTextSize = initialTextSize;
        }
    }

    public void refit() {
        final float textSizeBeforeDraw = textView.getTextSize();

        autoFitting = true;
        try {
            autoFit(textView, textPaint, minTextSize, maxTextSize, maxLines, precision);
        } catch (Throwable e) {
            String msg = "autoFit " + textView.toString() + ", " + textView.getText() + ", " + textSizeBeforeDraw +
                ", " + minTextSize + ", " + maxTextSize;
            Logger.error(e, msg);
            Analytics.logException(msg, e);
        }
        autoFitting = false;

        final float textSizeAfterDraw = textView.getTextSize();
        // Listeners hear only a real change, with the new size passed first and the old size
        // second.
        if (textSizeAfterDraw != textSizeBeforeDraw) {
            notifyTextSizeChanged(textSizeAfterDraw, textSizeBeforeDraw);
        }
    }

    private void notifyTextSizeChanged(float newTextSize, float oldTextSize) {
        // A null list means nothing is registered; null entries in the list are skipped.
        if (listeners == null) {
            return;
        }

        for (OnTextSizeChangeListener listener : listeners) {
            if (listener != null) {
                listener.onTextSizeChanged(newTextSize, oldTextSize);
            }
        }
    }

    private void autoFit(TextView textView, TextPaint textPaint, final float minTextSize,
            float maxTextSize, final int maxLines, final float precision) {
        // A limit of 0 or less, or of Integer.MAX_VALUE, skips fitting and keeps the current size.
        if (maxLines <= 0 || maxLines == Integer.MAX_VALUE) {
            return;
        }

        // The available width excludes padding; before the view is laid out it is 0 and the method
        // returns, leaving the layout listener to refit once bounds are set.
        int targetWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        if (targetWidth <= 0) {
            return;
        }

        CharSequence text = textView.getText();
        // The text is measured as it is displayed, after the view's transformation method has been
        // applied.
        TransformationMethod method = textView.getTransformationMethod();
        if (method != null) {
            text = method.getTransformation(text, textView);
        }

        Context context = textView.getContext();
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        DisplayMetrics displayMetrics = res.getDisplayMetrics();

        // The copy is resynced with the view's current paint on every fit, so typeface and other
        // paint settings changed since construction are used; its size is then set to the upper
        // bound.
        textPaint.set(textView.getPaint());
        textPaint.setTextSize(maxTextSize);

        // A search is done only if the text overflows at maxTextSize. The search range is 0 up to
        // maxTextSize.
        if ((maxLines == 1 && textPaint.measureText(text, 0, text.length()) > targetWidth) ||
            countLines(text, textPaint, maxTextSize, targetWidth, displayMetrics) > maxLines) {

            maxTextSize = findOptimalSize(text, textPaint, targetWidth, maxLines, 0, maxTextSize,
                precision, displayMetrics);
        }

        // minTextSize works as the lower bound of the fitted size
        if (maxTextSize < minTextSize) {
            maxTextSize = minTextSize;
        } else if (useTimerFix) {
            // slightly smaller timer text on Huawei devices
            maxTextSize *= 0.97f;
        }

        // Example with minTextSize 24: a fitted 30 stays 30 (29.1 with the timer scaling), and a
        // fitted 20 becomes 24.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
    }

    private float findOptimalSize(CharSequence text, TextPaint textPaint, float targetWidth,
            int maxLines, float low, float high, float precision, DisplayMetrics displayMetrics) {
        // Binary search in which each call lays the text out at the midpoint and recurses into the
        // matching half. More lines than allowed goes lower, fewer lines goes higher, and exactly
        // maxLines compares the widest line with targetWidth. Once high - low drops under
        // precision, the search returns low. Example with high 40: mid 20 is too narrow, so the
        // range 20..40 gives 30; 30 is too wide, so 20..30 gives 25; the halving continues until
        // the range is below 0.5.
        float mid = (low + high) / 2.0f;
        // A COMPLEX_UNIT_PX conversion returns mid unchanged, so all sizes stay in px.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid, displayMetrics));

        StaticLayout layout = null;
        int linecount = 1;
        // For a single line no layout is built and linecount stays 1, so only the measured width
        // decides the direction.
        if (maxLines != 1) {
            layout = new StaticLayout(text, textPaint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            linecount = layout.getLineCount();
        }
        float maxwidth = 0.0f;

        if (linecount > maxLines) {
            // Too many lines, search the lower half
            if ((high - low) < precision) {
                return low;
            }
            return findOptimalSize(text, textPaint, targetWidth, maxLines, low, mid, precision, displayMetrics);

        } else if (linecount < maxLines) {
            // Too few lines, search the upper half
            return findOptimalSize(text, textPaint, targetWidth, maxLines, mid, high, precision, displayMetrics);

        } else {// Just Right

            if (maxLines == 1) {
                maxwidth = textPaint.measureText(text, 0, text.length());
            } else {
                for (int i = 0; i < linecount; i++) {
                    if (layout.getLineWidth(i) > maxwidth) {
                        maxwidth = layout.getLineWidth(i);
                    }
                }
            }

            if ((high - low) < precision) {
                return low;
            }

            if (maxwidth > targetWidth) {
                // too wide, search the lower half
                return findOptimalSize(text, textPaint, targetWidth, maxLines, low, mid, precision, displayMetrics);
            }

            if (maxwidth < targetWidth) {
                // too narrow, search the upper half
                return findOptimalSize(text, textPaint, targetWidth, maxLines, mid, high, precision, displayMetrics);
            }
        }

        // Reached only when the widest line equals targetWidth exactly.
        return mid;
    }

    /**
     * Returns the number of lines the text needs at textSize when wrapped to targetWidth; autoFit
     * uses it once to decide whether a search is needed.
     */
    private int countLines(CharSequence text, TextPaint textPaint, float textSize, float targetWidth,
            DisplayMetrics displayMetrics) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, displayMetrics));
        StaticLayout layout =
            new StaticLayout(text, textPaint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return layout.getLineCount();
    }

    /**
     * A single-line transformation counts as 1 line; otherwise the view's own max-lines value is
     * used as it is.
     */
    private int getEffectiveMaxLines(TextView textView) {
        if (textView.getTransformationMethod() instanceof SingleLineTransformationMethod) {
            return 1;
        }

        return textView.getMaxLines();
    }

    /**
     * Logs a state its callers treat as unexpected and reports it to analytics, tagged with
     * methodPart.
     */
    private void logUnexpectedState(String methodPart) {
        String msg = "should never happen in method " + methodPart;
        Logger.d(msg);
        Analytics.logException("525", new Exception(msg));
    }

    class TextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Null text still triggers a refit but leaves lastTextLength unchanged.
            if (s == null) {
                logUnexpectedState("1");
                refit();
                return;
            }

            // Refits only when the length changes, so a same-length edit such as 00:09 becoming
            // 00:08 keeps the current size.
            if (lastTextLength != s.length()) {
                refit();
                lastTextLength = s.length();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    class LayoutChangeListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
                int oldTop, int oldRight, int oldBottom) {
            // Refits only when the bounds move or resize; a relayout with identical bounds is
            // ignored.
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                refit();
            }
        }
    }

    /**
     * Receives sizes in px after each refit that changed the view's size.
     */
    public interface OnTextSizeChangeListener {
        void onTextSizeChanged(float newTextSize, float oldTextSize);
    }
}
