package com.lordaria.tabatatimer.util;

import com.lordaria.tabatatimer.model.Tabata;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands the data of one import from ImportActivity, which parses it on a worker thread, to
 * ImportFragment, which shows and saves it. The JSON of an import started inside the app is kept
 * here too, so the intent does not have to carry it.
 */
public class ImportCache {

    private static final ImportCache instance = new ImportCache();

    private String json;
    private ArrayList<Tabata> workouts;
    private HashMap<String, String> settings;
    private HashMap<String, String> statistics;

    private ImportCache() {
    }

    public static ImportCache getInstance() {
        return instance;
    }

    public synchronized String getJson() {
        return json;
    }

    public synchronized void setJson(String json) {
        this.json = json;
    }

    public synchronized ArrayList<Tabata> getTabatas() {
        return workouts;
    }

    public synchronized void setWorkouts(ArrayList<Tabata> workouts) {
        this.workouts = workouts;
    }

    public synchronized HashMap<String, String> getSettings() {
        return settings;
    }

    public synchronized void setSettings(HashMap<String, String> settings) {
        this.settings = settings;
    }

    public synchronized HashMap<String, String> getStatistics() {
        return statistics;
    }

    public synchronized void setStatistics(HashMap<String, String> statistics) {
        this.statistics = statistics;
    }

    /**
     * Drops the results of an earlier parse but keeps the JSON, which startImport puts here before
     * the import screen starts.
     */
    public synchronized void reset() {
        workouts = null;
        settings = null;
        statistics = null;
    }

    public synchronized void clear() {
        reset();
        json = null;
    }
}
