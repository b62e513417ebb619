/*
 * After normal measuring, caps the image's maximum height from its measured width, scaled by the
 * user's image-size preference. It then stores that height in one of four preferences. The
 * preference is picked by two boolean style attributes. Widths outside the accepted range leave
 * both the cap and the stored values unchanged.
 */
package com.lordaria.tabatatimer.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;

public class MaxHeightImageView extends AppCompatImageView {

    /**
     * Read from preferences at the first qualifying measure and cached; later preference changes
     * are not seen by this instance.
     */
    private String imageSize;
    private boolean fitToWidth;
    private boolean fitToHeight;

    private boolean sizeWarningLogged;
    private boolean drawErrorLogged;

    /**
     * No attributes are read here, so both fit flags stay false and measures write the
     * preview-dialog landscape value.
     */
    public MaxHeightImageView(Context context) {
        super(context);
    }

    public MaxHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0, 0);
    }

    public MaxHeightImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr, 0);
    }

    public MaxHeightImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr, defStyleRes);
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        try {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    R.styleable.MaxHeightImageView, defStyleAttr, defStyleRes);

            // Styleable index 1 feeds fitToWidth and index 0 feeds fitToHeight; both default to
            // true when the attribute is absent.
            this.fitToWidth = typedArray.getBoolean(1, true);
            this.fitToHeight = typedArray.getBoolean(0, true);

            typedArray.recycle();
        } catch (Throwable t) {
            Analytics.logException("1112", t);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set the imageView's max-height to the same calculated value as the max-width for the defined aspect ratio
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The starting cap is square: the maximum height equals the measured width.
        int imageMaxHeight = getMeasuredWidth();
        // Widths of 150px or less and 5000px or more skip all of the work below.
        if (imageMaxHeight > 150 && imageMaxHeight < 5000) {
            if (imageSize == null) {
                imageSize = AppPreferences.getImageSize();
            }

            if (!AppPreferences.imageSizeBigValue.equals(imageSize)) {
                if (AppPreferences.imageSizeMediumValue.equals(imageSize)) {
                    // Medium divides by 4/3 for a 3:4 box; a width of 1080 gives 810, while small
                    // gives 540 and big keeps 1080.
                    imageMaxHeight = (int) (imageMaxHeight / 1.3333334f);
                } else if (AppPreferences.valueImageSizeSmall.equals(imageSize)) {
                    imageMaxHeight = imageMaxHeight / 2;
                } else if (!sizeWarningLogged) {
                    sizeWarningLogged = true;

                    final String msg = "imageSize value " + imageSize + " is not defined";
                    Logger.d(msg);
                    Analytics.logException("1717", new IllegalStateException(msg));
                }
            }

            setMaxHeight(imageMaxHeight);

            // Each of the four flag combinations writes its own preference, and only when the
            // value differs, so repeated measure passes do not rewrite storage.
            if (fitToWidth) {
                if (fitToHeight) {
                    if (AppPreferences.getTimerScreenMaxImageHeightPortrait() != imageMaxHeight) {
                        AppPreferences.setTimerScreenMaxImageHeightPortrait(null, imageMaxHeight);
                    }
                } else {
                    if (AppPreferences.getTimerScreenMaxImageHeightLandscape() != imageMaxHeight) {
                        AppPreferences.setTimerScreenMaxImageHeightLandscape(null, imageMaxHeight);
                    }
                }
            } else {
                if (fitToHeight) {
                    if (AppPreferences.getPreviewDialogMaxImageHeightPortrait() != imageMaxHeight) {
                        AppPreferences.setPreviewDialogMaxImageHeightPortrait(null, imageMaxHeight);
                    }
                } else {
                    if (AppPreferences.getPreviewDialogMaxImageHeightLandscape() != imageMaxHeight) {
                        AppPreferences.setPreviewDialogMaxImageHeightLandscape(null, imageMaxHeight);
                    }
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Throwable t) {
            if (!drawErrorLogged) {
                drawErrorLogged = true;
                Analytics.logException("1733", t);
            }
        }
    }
}
