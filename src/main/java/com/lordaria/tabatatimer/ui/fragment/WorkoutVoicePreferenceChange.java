/*
 * A Runnable that stores twenty-six strings, one Object and a Preference when built and, when run,
 * passes them in the same order to WorkoutVoiceFragment.applyPreferenceChange. It computes nothing
 * itself; what the values mean is decided by that method. The constructor and run must keep the
 * same argument order.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.preference.Preference;

// Forwards the captured preference values to the fragment when run.
public final class WorkoutVoicePreferenceChange implements Runnable {

    /**
     * A strong reference held for the object's whole life, so the fragment stays reachable while
     * this Runnable is queued or held.
     */
    private final WorkoutVoiceFragment fragment;

    /**
     * value1 to value26 map one to one onto the first twenty-six parameters of
     * applyPreferenceChange; since all are Strings, a swap between two of them compiles and
     * silently changes which value the fragment receives.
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
    private final String value14;
    private final String value15;
    private final String value16;
    private final String value17;
    private final String value18;
    private final String value19;
    private final String value20;
    private final String value21;
    private final String value22;
    private final String value23;
    private final String value24;
    private final String value25;
    private final String value26;

    /**
     * The only value not typed as String; it is kept as Object, so whatever runtime type the
     * caller passed reaches applyPreferenceChange unchanged.
     */
    private final Object value27;

    /**
     * Passed as the last argument, after value27.
     */
    private final Preference preference;

    /**
     * Takes twenty-eight values after the fragment: twenty-six Strings, one Object and the
     * Preference. Call sites must follow this order exactly, because neighbouring String
     * parameters cannot be told apart by type.
     */
    public WorkoutVoicePreferenceChange(WorkoutVoiceFragment fragment,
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
                                        String value14,
                                        String value15,
                                        String value16,
                                        String value17,
                                        String value18,
                                        String value19,
                                        String value20,
                                        String value21,
                                        String value22,
                                        String value23,
                                        String value24,
                                        String value25,
                                        String value26,
                                        Object value27,
                                        Preference preference) {
        // Nothing is checked or copied; nulls, including a null fragment, are stored as given, and
        // a null fragment would only fail once run is called.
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
        this.value14 = value14;
        this.value15 = value15;
        this.value16 = value16;
        this.value17 = value17;
        this.value18 = value18;
        this.value19 = value19;
        this.value20 = value20;
        this.value21 = value21;
        this.value22 = value22;
        this.value23 = value23;
        this.value24 = value24;
        this.value25 = value25;
        this.value26 = value26;

        // Stored apart from the strings because it is the one argument whose type the compiler
        // does not pin down.
        this.value27 = value27;

        this.preference = preference;
    }

    @Override
    public void run() {
        // All fields are final, so each run repeats the same call with the same values and the
        // same Preference.
        fragment.applyPreferenceChange(value1,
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
                value14,
                value15,
                value16,
                value17,
                value18,
                value19,
                value20,
                value21,
                value22,
                value23,
                value24,
                value25,
                value26,
                value27,
                preference);
    }

}
