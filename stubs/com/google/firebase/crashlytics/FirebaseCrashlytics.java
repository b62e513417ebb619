/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics), which
 * no registry serves. It reports nothing anywhere: custom keys, log lines and recorded exceptions
 * are written to android.util.Log, and the exceptions kept in memory. getRecordedExceptions is the
 * stand-in's own, for tests to read back what was given.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final List<Throwable> exceptions = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setCustomKey(String key, boolean value) {
        Log.d(TAG, "key " + key + " = " + value);
    }

    public synchronized void log(String message) {
        Log.d(TAG, message);
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException: null");
            return;
        }
        exceptions.add(throwable);
        Log.w(TAG, "non-fatal exception", throwable);
    }

    public synchronized List<Throwable> getRecordedExceptions() {
        return Collections.unmodifiableList(new ArrayList<>(exceptions));
    }
}
