/*
 * A Runnable that takes thirteen strings and a Preference when built and later passes them
 * unchanged, in the same order, to WorkoutSettingsFragment.handlePreferenceChange.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.preference.Preference;

// Forwards the captured preference values to the fragment when run.
public final class WorkoutSettingsPreferenceChange implements Runnable {

    /**
     * A strong reference held for the object's whole life, so the fragment stays reachable while
     * this Runnable is queued or held.
     */
    private final WorkoutSettingsFragment fragment;

    /**
     * Passed by position: valueN in the constructor becomes the Nth argument of
     * handlePreferenceChange, so swapping two constructor arguments swaps them in that call, and
     * the compiler cannot catch it because all are Strings.
     */
    private final String value1;
    private final String value2;
    private final String value3;
    private final String value4;
    private final String value5;
    private final String value6;
    private final String value7;
    private final String value8;
    private final String value9;
    private final String value10;
    private final String value11;
    private final String value12;
    private final String value13;

    /**
     * Passed as the last argument, after the thirteen strings.
     */
    private final Preference preference;

    /**
     * Makes no checks and no copies; null values are stored and forwarded as given.
     */
    public WorkoutSettingsPreferenceChange(WorkoutSettingsFragment fragment,
                                           String value1,
                                           String value2,
                                           String value3,
                                           String value4,
                                           String value5,
                                           String value6,
                                           String value7,
                                           String value8,
                                           String value9,
                                           String value10,
                                           String value11,
                                           String value12,
                                           String value13,
                                           Preference preference) {
        this.fragment = fragment;

        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
        this.value7 = value7;
        this.value8 = value8;
        this.value9 = value9;
        this.value10 = value10;
        this.value11 = value11;
        this.value12 = value12;
        this.value13 = value13;

        this.preference = preference;
    }

    @Override
    public void run() {
        // All fields are final, so each run makes the same call with the same values.
        fragment.handlePreferenceChange(value1,
                value2,
                value3,
                value4,
                value5,
                value6,
                value7,
                value8,
                value9,
                value10,
                value11,
                value12,
                value13,
                preference);
    }

}
