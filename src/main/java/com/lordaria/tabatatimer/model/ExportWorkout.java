/*
 * Export of a single workout, tagged TYPE_WORKOUT with its own format version.
 */
package com.lordaria.tabatatimer.model;

public class ExportWorkout extends Export {
    public static final String FILE_EXTENSION = ".workout";
    public static final int FILE_VERSION = 1;

    public Tabata workout;

    public ExportWorkout(Tabata workout) {
        super(TYPE_WORKOUT, FILE_VERSION);

        this.workout = workout;
    }
}
