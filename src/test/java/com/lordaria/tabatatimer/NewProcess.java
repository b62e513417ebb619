package com.lordaria.tabatatimer;

import android.app.Service;

import androidx.core.content.FileProvider;

import butterknife.internal.DebouncingOnClickListener;
import com.google.android.gms.fitness.FitnessRecords;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.util.inappbilling.IabHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every test class uses this rule: each test then starts as a new process of a fresh install would, whatever ran
 * before it in the JVM. Robolectric gives each test a new application, preferences and files, but the static state
 * of app and library classes lives on, and so do threads, services and screens a test left running. When a test
 * ends, the rule ends the screens and services it started through {@link Steps}, waits for the app's own threads,
 * and drops what a new process would not have: the loaded workout list (so the next start adds the demo workout as
 * a fresh install does), ButterKnife's click debouncer left off (a click turns it off and a main-looper task, which
 * is dropped when a test ends, turns it on), FileProvider's roots cached with this test's folders, and the memory of
 * the stand-ins (the account's purchases, Fit's sessions).
 */
public final class NewProcess extends ExternalResource {

    private static final String APP_CODE = "com.lordaria.tabatatimer.";
    private static final List<Object> running = new ArrayList<>();

    /** An activity or service the test started: ended with the test unless the test ends it ({@link #end}). */
    static <T> T track(T controller) {
        running.add(controller);
        return controller;
    }

    static void end(ServiceController<? extends Service> service) {
        running.remove(service);
        service.destroy();
    }

    @Override
    protected void after() {
        try {
            for (int i = running.size() - 1; i >= 0; i--) {
                Object controller = running.get(i);
                if (controller instanceof ActivityController) ((ActivityController<?>) controller).close();
                else ((ServiceController<?>) controller).destroy();
            }
        } finally {
            running.clear();
            awaitAppThreads(10_000);
            ReflectionHelpers.setStaticField(TabataStorage.class, "tabatas", null);
            ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
            ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
            IabHelper.clearOwnedPurchasesForTest();
            FitnessRecords.clear();
        }
    }

    /**
     * Waits until no other thread runs the app's code (its classes are in the subpackages): its executors' tasks and
     * its own threads, which would otherwise go on into the next test's application, or lag behind a clock that the
     * test moves on faster than real time.
     */
    static void awaitAppThreads(long atMostMillis) {
        long end = System.currentTimeMillis() + atMostMillis;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            quiet = appThreadRunning() ? 0 : quiet + 1;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(APP_CODE)) {
                    if (frame.getClassName().indexOf('.', APP_CODE.length()) > 0) return true;
                }
            }
        }
        return false;
    }
}
