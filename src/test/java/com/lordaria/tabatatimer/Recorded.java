package com.lordaria.tabatatimer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The app catches its own failures and reports them through Analytics to Crashlytics (a stand-in that keeps
 * them in memory). A job's test marks the count before the job and asserts that the job reported none.
 */
public final class Recorded {
    private final int mark = FirebaseCrashlytics.getInstance().getRecordedExceptions().size();

    public static Recorded mark() {
        return new Recorded();
    }

    public void assertNoException() {
        List<Throwable> all = FirebaseCrashlytics.getInstance().getRecordedExceptions();
        List<Throwable> since = all.subList(mark, all.size());
        for (Throwable t : since) t.printStackTrace();
        assertEquals("exceptions the app caught and reported: " + since, 0, since.size());
    }
}
