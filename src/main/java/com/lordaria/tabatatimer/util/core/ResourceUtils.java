/*
 * Reads strings, numbers, dimensions, drawables and screen facts from the application context that
 * AppUtils supplies. Every method without a context goes through getResources(), so it follows the
 * app's configuration, and the Context forms fall back to the same when given null. Colors and
 * drawables go through ContextCompat with the app context, so they resolve against that context's
 * theme rather than an activity's.
 */
package com.lordaria.tabatatimer.util.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

/**
 * Resource lookups on the app context. The forms that take a Context read that context's
 * resources (its current configuration), or the app's when it is null.
 */
public final class ResourceUtils {

    public static Resources getResources() {
        return AppUtils.getContext().getResources();
    }

    private static Resources getResources(Context context) {
        // A null context is allowed here and picks the app resources; callers can pass an activity
        // to get that activity's own configuration.
        return context != null ? context.getResources() : getResources();
    }

    public static AssetManager getAssets() {
        return AppUtils.getContext().getAssets();
    }

    public static String getString(int resId) {
        return getResources().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public static String formatString(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    public static String getFormattedString(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    public static CharSequence getText(int resId) {
        return getResources().getText(resId);
    }

    public static String getQuantityString(int resId, int quantity, Object... formatArgs) {
        return getResources().getQuantityString(resId, quantity, formatArgs);
    }

    public static String[] getStringArray(int resId) {
        return getResources().getStringArray(resId);
    }

    public static int getInteger(int resId) {
        return getResources().getInteger(resId);
    }

    public static int getInteger(Context context, int resId) {
        return getResources(context).getInteger(resId);
    }

    public static int getIntResource(int resId) {
        return getInteger(resId);
    }

    public static boolean getBoolean(int resId) {
        return getResources().getBoolean(resId);
    }

    public static boolean getBoolean(Context context, int resId) {
        return getResources(context).getBoolean(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(AppUtils.getContext(), resId);
    }

    public static int getDimension(int resId) {
        // The cast drops the fraction, so a dimension of 10.7px gives 10 here but 11 from
        // getDimensionPixelSize, which rounds.
        return (int) getResources().getDimension(resId);
    }

    public static int getDimension(Context context, int resId) {
        return (int) getResources(context).getDimension(resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    public static int getDimensionPixelSize(Context context, int resId) {
        return getResources(context).getDimensionPixelSize(resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(AppUtils.getContext(), resId);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return getResources(context).getDisplayMetrics();
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel: 8dp at density 2.75 is 22.0 and gives 22, and 5dp at
        // density 1.5 is 7.5 and gives 8.
        return Math.round(dp * getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = getResources(context);
        // Looks the height up by name among the platform's own dimension resources.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, and the height is then reported as
        // 0.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        // Any orientation other than landscape, including undefined or square, counts as portrait
        // here.
        return getResources(context).getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet() {
        // Uses the smallest width, so rotation does not change the answer; a smallest width of
        // 411dp gives false and 600dp gives true.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTablet(Activity activity) {
        // Same test against the activity's own configuration, or the app's when activity is null.
        return getResources(activity).getConfiguration().smallestScreenWidthDp >= 600;
    }
}
