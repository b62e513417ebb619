/*
 * Thin wrappers over android.util.Log that all write under the TAG constant; the aliases fall
 * through to d at debug level or to error.
 */
package com.lordaria.tabatatimer.util.core;

import android.util.Log;

/**
 * Writes the app's log lines to Logcat under one tag.
 */
public final class Logger {

    private static final String TAG = "TabataTimer";

    public static void d(String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        d(message);
    }

    public static void log(String message) {
        d(message);
    }

    public static void logDebug(String message) {
        d(message);
    }

    public static void verbose(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(Throwable t) {
        // The throwable's toString is the message, and its stack trace follows in the log entry.
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void error(Throwable t, String message) {
        Log.e(TAG, String.valueOf(message), t);
    }

    public static void logError(String message) {
        error(message);
    }
}
