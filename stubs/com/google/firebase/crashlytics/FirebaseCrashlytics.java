/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics), which
 * no registry serves. It reports nothing anywhere: custom keys, log lines and recorded exceptions
 * are kept in memory and written to android.util.Log. The getRecorded* methods are the
 * stand-in's own, for tests to read back what was given.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Map<String, Object> keys = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setCustomKey(String key, boolean value) {
        keys.put(key, value);
        Log.d(TAG, "key " + key + " = " + value);
    }

    public synchronized void log(String message) {
        logs.add(message);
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

    public synchronized Map<String, Object> getRecordedKeys() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(keys));
    }

    public synchronized List<String> getRecordedLogs() {
        return Collections.unmodifiableList(new ArrayList<>(logs));
    }

    public synchronized List<Throwable> getRecordedExceptions() {
        return Collections.unmodifiableList(new ArrayList<>(exceptions));
    }
}
