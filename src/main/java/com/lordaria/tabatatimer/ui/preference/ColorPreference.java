/*
 * Shows a preference row whose widget slot holds a filled circle in the colour stored for the
 * row's key. On each bind, onBindView finds the widget frame and builds a new ImageView. It picks
 * black when the black-colour setting is on and coloured progress is off, and otherwise passes
 * getCurrentColor through ColorHelper.getBgColor. It then puts the swatch into the frame in place
 * of any earlier child. getCurrentColor maps the key to one of six stored colours, and
 * setSwatchColor redraws the swatch created by the latest bind.
 */
package com.lordaria.tabatatimer.ui.preference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * A Preference that displays a color swatch as its widget.
 */
public class ColorPreference extends LongSummaryPreference {

	/** Size of color bitmap (and current colour view) */
	private static final int swatchSize =
			ResourceUtils.getDimensionPixelSize(R.dimen.color_pref_current_size);

	/**
	 * The ImageView built by the most recent onBindView; it is null until the first bind.
	 */
	private ImageView swatchView;

	public ColorPreference(Context context) {
		super(context);
	}

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr,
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
			final ViewGroup colorHolder = (ViewGroup) view.findViewById(android.R.id.widget_frame);
			if (colorHolder == null) {
				return;
			}

			// A new view is made on every bind because the frame is cleared below, and the field
			// is then pointed at the newest one.
			swatchView = new ImageView(getContext());
			swatchView.setAdjustViewBounds(true);

			// Example: with black colour on and coloured progress off, the swatch is Color.BLACK
			// whatever the key; every other combination uses the stored colour passed through
			// ColorHelper.getBgColor.
			final int color = AppPreferences.isUseBlackColor() &&
					!AppPreferences.isColoredProgress() ? Color.BLACK : ColorHelper.getBgColor(
					getCurrentColor());
			setSwatchColor(color);

			colorHolder.setVisibility(View.VISIBLE);
			// Zero minimums let the frame shrink to the swatch's size rather than keep any minimum
			// the layout gave it.
			colorHolder.setMinimumWidth(0);
			colorHolder.setMinimumHeight(0);
			// A rebound row still holds the swatch from its last bind, so old children are removed
			// to leave exactly one.
			if (colorHolder.getChildCount() > 0) {
				colorHolder.removeAllViews();
			}

			colorHolder.addView(swatchView);
		} catch (Throwable e) {
			// Any failure while building the swatch is reported through Analytics instead of
			// propagating out of binding.
			Analytics.logExceptionWithResId("204", e, R.string.message_unknown_error);
		}
	}

	/**
	 * Compares the key against six AppPreferences key constants in turn. An unmatched key is
	 * logged, reported and shown as an error toast, and the method returns 0, which as a colour is
	 * fully transparent.
	 */
	public int getCurrentColor() {
		final int currentColor;
		final String key = getKey();

		if (key.equals(AppPreferences.colorPrepare)) {
			currentColor = AppPreferences.getPrepareColor();
		} else if (key.equals(AppPreferences.colorWork)) {
			currentColor = AppPreferences.getWorkColor();
		} else if (key.equals(AppPreferences.colorRest)) {
			currentColor = AppPreferences.getRestColor();
		} else if (key.equals(AppPreferences.colorRestBetweenTabatas)) {
			currentColor = AppPreferences.getRestBetweenTabatasColor();
		} else if (key.equals(AppPreferences.colorCoolDown)) {
			currentColor = AppPreferences.getCoolDownColor();
		} else if (key.equals(AppPreferences.colorFinish)) {
			currentColor = AppPreferences.getFinishColor();
		} else {
			final String errorMessage = "We shouldn't be here. key = " + key;
			Logger.logDebug(errorMessage);
			Analytics.logException("117", new Exception(errorMessage));
			ToastUtils.showToast(R.string.message_unknown_error);
			currentColor = 0;
		}

		return currentColor;
	}

	/**
	 * Set the color that should be shown in the PreferenceScreen item widget.
	 *
	 * @param color A color value in the form 0xAARRGGBB.
	 */
	public void setSwatchColor(int color) {
		// Before the first bind there is no view to update, so the call has no effect.
		if (swatchView != null) {
			try {
				swatchView.setImageDrawable(createSwatchDrawable(color));
			} catch (Throwable e) {
				Analytics.logExceptionWithResId("205", e, R.string.message_unknown_error);
			}
		}
	}

	/**
	 * Returns circle-shaped {@link Drawable} with given {@code color}.
	 */
	private Drawable createSwatchDrawable(int color) {
		// ARGB_8888 keeps an alpha channel, and a new bitmap starts fully transparent, so the
		// corners outside the circle stay see-through.
		final Bitmap bitmap = Bitmap.createBitmap(swatchSize, swatchSize, Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(bitmap);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		// Centre and radius all use integer swatchSize / 2. For example, size 48 gives centre
		// (24,24) and radius 24, touching all four edges. An odd size such as 49 also gives 24,
		// leaving a one-pixel strip on the right and bottom.
		canvas.drawCircle(swatchSize / 2, swatchSize / 2, swatchSize / 2, paint);

		return new BitmapDrawable(ResourceUtils.getResources(), bitmap);
	}
}
