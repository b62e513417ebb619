/*
 * Collects frame-timing statistics for resumed activities and judges from them whether rendering
 * is poor. When registered as lifecycle callbacks and enabled, each resume attaches a
 * frame-metrics listener to the activity's window, delivered on a shared background HandlerThread,
 * and each pause removes it again. Listeners update static counters of total, slow and frozen
 * frames, which the static checks read. Once more than 2000 frames are counted, the worker thread
 * is quit, stored listeners are detached on the UI thread, and the monitor unregisters itself.
 */
package com.lordaria.tabatatimer.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.FrameMetrics;
import android.view.Window;

import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ActivityFrameMetricsMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * A frame over 16 ms counts as slow and one over 700 ms also counts as frozen; both limits are
     * in nanoseconds, the unit FrameMetrics reports.
     */
    private static final long SLOW_FRAME_NANOS = TimeUnit.MILLISECONDS.toNanos(16);
    private static final long FROZEN_FRAME_NANOS = TimeUnit.MILLISECONDS.toNanos(700);
    /**
     * Keyed by the activity's simple class name, so the pause handler can find the listener added
     * at resume.
     */
    private final Map<String, Window.OnFrameMetricsAvailableListener> listeners = new HashMap<>();
    /**
     * Static so the static checks can read the counts; written from the handler thread's frame
     * callbacks.
     */
    private static volatile int totalFrames;
    private static volatile int slowFrames;
    private static volatile int frozenFrames;
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Resets the shared counters, so creating another monitor discards earlier samples.
     */
    ActivityFrameMetricsMonitor() {
        totalFrames = 0;
        slowFrames = 0;
        frozenFrames = 0;
    }

    public static boolean isSampleFull() {
        return totalFrames > 2000;
    }

    /**
     * A full sample always returns false, so only an incomplete sample can be judged poor.
     */
    public static boolean isPerformancePoor() {
        if (isSampleFull()) {
            return false;
        }

        // Under 100 frames counts as poor, and short-circuiting keeps zero frames from reaching
        // the division. Example: 1000 frames with 460 slow gives 0.46 > 0.45, so true; 1000 frames
        // with 1 frozen gives 0.001 > 0.0008, also true.
        return (totalFrames < 100) ||
                (((float) slowFrames / totalFrames) > 0.45f) ||
                (((float) frozenFrames / totalFrames) > 0.0008f);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // No listener is attached once the sample is full.
        if (activity != null && isEnabled() && !isSampleFull()) startMonitoring(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity != null && isEnabled()) stopMonitoring(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private void startMonitoring(final Activity activity) {
        try {
            if (AppUtils.isAtLeastNougat()) {
                // Captures the activity so the callback can later detach through its window and
                // application.
                final Window.OnFrameMetricsAvailableListener listener = (window, frameMetrics, dropCount) -> onFrameMetrics(activity, window, frameMetrics, dropCount);
                if (activity.getWindow() != null) {
                    // Holds the lock while creating and using the handler, so the listener is
                    // registered with the handler just ensured.
                    synchronized (this) {
                        ensureHandlerThread();
                        activity.getWindow().addOnFrameMetricsAvailableListener(listener, handler);
                    }
                    listeners.put(activity.getClass().getSimpleName(), listener);
                }
            } else {
                reportUnexpected("1");
            }
        } catch (Throwable t) {
            Analytics.logException("1028", t);
        }
    }

    private void onFrameMetrics(final Activity activity, @SuppressWarnings("unused") Window window, FrameMetrics frameMetrics, @SuppressWarnings("unused") int dropCount) {
        if (frameMetrics == null) return;
        try {
            // The first drawn frame of a window is left out of the sample.
            if (frameMetrics.getMetric(FrameMetrics.FIRST_DRAW_FRAME) == 1L) return;

            final long frameDurationNanos = frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION);
            totalFrames++;
            if (frameDurationNanos > SLOW_FRAME_NANOS) {
                slowFrames++;
                // Nested, so a frozen frame is counted as slow too.
                if (frameDurationNanos > FROZEN_FRAME_NANOS) frozenFrames++;
            }

            // Enough frames collected: stop the worker thread and detach everything on the main thread
            if (isSampleFull()) {
                // Runs on the handler thread; quitSafely lets already due messages finish before
                // the looper exits.
                stopHandlerThread();
                AppUtils.runOnUiThread(() -> detachAllDeferred(activity));
            }
        } catch (Throwable t) {
            Analytics.logException("1031", t);
        }
    }

    private void detachAllDeferred(Activity activity) {
        detachAll(activity);
    }

    private synchronized void ensureHandlerThread() {
        // Reuses an existing pair; a thread left without a handler is quit and replaced.
        if (handlerThread != null && handler != null) return;
        if (handlerThread != null) stopHandlerThread();
        handlerThread = new HandlerThread("ActivityFrameMetrics", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private synchronized void stopHandlerThread() {
        if (AppUtils.isAtLeastNougat()) {
            if (handlerThread != null) {
                handlerThread.quitSafely();
                // Both fields are cleared together so the next start builds a new thread and
                // handler.
                handlerThread = null;
                handler = null;
            }
        }
    }

    private void stopMonitoring(final Activity activity) {
        try {
            if (AppUtils.isAtLeastNougat()) {
                final String key = activity.getClass().getSimpleName();
                final Window.OnFrameMetricsAvailableListener listener = listeners.get(key);
                if (listener != null && activity.getWindow() != null) {
                    activity.getWindow().removeOnFrameMetricsAvailableListener(listener);
                    // The map entry is dropped only when a listener was found and the window
                    // exists.
                    listeners.remove(key);
                }
            } else {
                reportUnexpected("2");
            }
        } catch (Throwable t) {
            Analytics.logException("1029", t);
        }
    }

    private void detachAll(Activity activity) {
        try {
            if (AppUtils.isAtLeastNougat()) {
                if (activity.getWindow() != null) {
                    for (final Window.OnFrameMetricsAvailableListener listener : listeners.values()) {
                        if (listener != null) activity.getWindow().removeOnFrameMetricsAvailableListener(listener);
                    }
                    listeners.clear();

                    // Unregistering stops later resumes and pauses from reaching this monitor.
                    if (activity.getApplication() != null) activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            } else {
                reportUnexpected("3");
            }
        } catch (Throwable t) {
            Analytics.logException("1030", t);
        }
    }

    private void reportUnexpected(final String code) {
        // Logs at debug level and reports the message as an exception under a fixed code.
        final String msg = "should never happen in method " + code;
        Logger.d(msg);
        Analytics.logException("1027", new Exception(msg));
    }

    // Monitoring is currently switched off
    public static boolean isEnabled() {
        return false;
    }
}
