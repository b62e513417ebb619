/*
 * Export of a single sequence together with the workouts it uses, tagged TYPE_SEQUENCE with its
 * own format version.
 */
package com.lordaria.tabatatimer.model;

import java.util.ArrayList;

public class ExportSequence extends Export {
    public static final String FILE_EXTENSION = ".sequence";
    public static final int FILE_VERSION = 1;

    public Tabata sequence;
    public ArrayList<Tabata> workouts;

    public ExportSequence(Tabata sequence, ArrayList<Tabata> workouts) {
        super(TYPE_SEQUENCE, FILE_VERSION);

        this.sequence = sequence;
        this.workouts = workouts;
    }
}
