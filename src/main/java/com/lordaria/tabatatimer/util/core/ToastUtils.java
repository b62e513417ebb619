/*
 * Every overload ends in one private show, which moves itself to the main thread when needed,
 * remembers the latest toast for cancelling and stores an estimated hide time for each toast.
 * isNotShowing reads those hide times.
 */
package com.lordaria.tabatatimer.util.core;

import android.os.SystemClock;
import android.widget.Toast;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Toasts on the app context. A toast asked for off the main thread is shown from the main thread
 * (and null is returned). With cancelPrevious the last toast shown here is cancelled first.
 */
public final class ToastUtils {

    /**
     * Estimated on-screen times of a short and a long toast, used only to compute the hide times.
     */
    private static final long SHORT_MILLIS = 2000L;
    private static final long LONG_MILLIS = 3500L;

    private static Toast lastToast;
    /**
     * Weak keys let a toast be garbage-collected once no caller holds it, and its hide time goes
     * with it.
     */
    private static final Map<Toast, Long> hideTimes = new WeakHashMap<>();

    public static Toast show(int resId) {
        return show(ResourceUtils.getString(resId), false);
    }

    public static Toast show(int resId, boolean cancelPrevious) {
        return show(ResourceUtils.getString(resId), cancelPrevious);
    }

    public static Toast show(CharSequence text) {
        return show(text, false);
    }

    public static Toast show(CharSequence text, boolean cancelPrevious) {
        return show(text, cancelPrevious, Toast.LENGTH_SHORT);
    }

    public static Toast showToast(int resId) {
        return show(resId);
    }

    public static Toast showToast(int resId, boolean cancelPrevious) {
        return show(resId, cancelPrevious);
    }

    public static Toast showToast(CharSequence text) {
        return show(text);
    }

    public static Toast showLong(int resId) {
        return showLong(resId, false);
    }

    public static Toast showLong(int resId, boolean cancelPrevious) {
        return show(ResourceUtils.getString(resId), cancelPrevious, Toast.LENGTH_LONG);
    }

    public static Toast showLong(CharSequence text) {
        return show(text, false, Toast.LENGTH_LONG);
    }

    /**
     * Shown in debug builds only.
     */
    public static void showDebug(String text) {
        if (AppUtils.isDebug()) {
            show(text);
        }
    }

    /**
     * True when the toast is null or its time on screen is over.
     */
    public static boolean isNotShowing(Toast toast) {
        if (toast == null) {
            return true;
        }
        Long hideTime = hideTimes.get(toast);
        // A toast not made here has no entry and counts as not showing; a short toast shown at
        // uptime 10000 counts as showing until 12000.
        return hideTime == null || SystemClock.uptimeMillis() >= hideTime;
    }

    private static Toast show(final CharSequence text, final boolean cancelPrevious, final int duration) {
        if (!AppUtils.isMainThread()) {
            // The repost passes the same arguments, so duration and cancelPrevious are kept.
            AppUtils.post(() -> show(text, cancelPrevious, duration));
            return null;
        }
        if (cancelPrevious && lastToast != null) {
            lastToast.cancel();
        }
        Toast toast = Toast.makeText(AppUtils.getContext(), text, duration);
        toast.show();
        // Any duration other than LENGTH_LONG, LENGTH_SHORT included, gets the 2000ms estimate.
        hideTimes.put(toast, SystemClock.uptimeMillis() + (duration == Toast.LENGTH_LONG ? LONG_MILLIS : SHORT_MILLIS));
        lastToast = toast;
        return toast;
    }
}
