/*
 * Full backup export that carries a list of workouts plus settings and statistics as string maps,
 * tagged TYPE_BACKUP with its own format version.
 */
package com.lordaria.tabatatimer.model;

import java.util.ArrayList;
import java.util.HashMap;

public class ExportBackup extends Export {
    /**
     * Format string with two positional arguments the caller fills in to build the file name.
     */
    public static final String FILE_NAME = "TabataTimer_%1$s_%2$s.backup";
    public static final int FILE_VERSION = 1;

    public ArrayList<Tabata> workouts;
    public HashMap<String, String> settings;
    public HashMap<String, String> statistics;

    public ExportBackup(ArrayList<Tabata> workouts, HashMap<String, String> settings,
                        HashMap<String, String> statistics) {
        super(TYPE_BACKUP, FILE_VERSION);

        // The list and maps are stored as given, not copied.
        this.workouts = workouts;
        this.settings = settings;
        this.statistics = statistics;
    }
}
