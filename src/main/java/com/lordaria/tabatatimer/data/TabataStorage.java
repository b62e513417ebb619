/*
 * Holds the app's workout list in a static in-memory list. The list is parsed lazily from a JSON
 * preference and, after each edit, written back as a JSON snapshot by a single background
 * executor, so writes happen in the order they were submitted. Edit methods change the shared
 * list, hand a copy to saveAsync, tell AppShortcuts which position or workout changed, and may
 * drop the cached suggestion sets, which are rebuilt from the list on next use. Gson converters
 * turn intervals, workouts, sequences, backups, exports and maps into JSON and back, returning
 * null instead of throwing. Other helpers locate two directories under the app's files dir, prune
 * unreferenced images, list cached files newest first, and build a demo workout whose image is
 * copied from the assets.
 */
package com.lordaria.tabatatimer.data;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Export;
import com.lordaria.tabatatimer.model.ExportBackup;
import com.lordaria.tabatatimer.model.ExportSequence;
import com.lordaria.tabatatimer.model.ExportWorkout;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Suggestion;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.IoUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All members are static, so the loaded list and the caches live for the whole process and are
 * shared by every caller.
 */
public class TabataStorage {
    /**
     * One Gson instance serves every converter below; each call builds its own TypeToken for
     * generic collection and map types, so Gson knows the element types that erasure would
     * otherwise hide.
     */
    private static final Gson gson = new Gson();
    /**
     * Null until the first load; after load() it is never null again, since a missing or
     * unparsable preference yields an empty list. Only getTabatas is synchronized; the other
     * methods read and edit this list directly.
     */
    private static List<Tabata> tabatas;
    /**
     * Created on first need; being single-threaded, it runs the background load and every save one
     * after another in submission order, so the last snapshot submitted is the last one written.
     */
    private static ExecutorService executor;
    /**
     * Number of save retries already made for the currently failing snapshot; saveTabatas resets
     * it to 0 after a successful serialization.
     */
    private static int retryCount;
    /**
     * The most recent snapshot passed to saveAsync().
     */
    private static volatile List<Tabata> lastSubmitted;
    // Cache invalidated on tabata add/update/remove.
    private static LinkedHashSet<Suggestion> descriptionSuggestions;
    /**
     * Same lifecycle as descriptionSuggestions: null means it is rebuilt from the list on next
     * use.
     */
    private static LinkedHashSet<Suggestion> imageSuggestions;
    /**
     * -1 means the described intervals have not been counted yet; hasDescriptionRoom fills it in
     * on its first call and keeps it.
     */
    private static int descriptionCount = -1;
    /**
     * Null until listCachedFileNames scans the directory; clearFileNamesCache sets it back to null
     * to force a rescan.
     */
    private static ArrayList<String> cachedFileNames;

    /*
     * Tabatas
     */

    public static void refresh() {
        // When the list is not loaded yet, the parse runs on the executor so the caller is not
        // blocked, and loadInBackground does the follow-up work afterwards; otherwise the same
        // follow-up runs here straight away.
        if (tabatas == null) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            if (executor != null) executor.execute(TabataStorage::loadInBackground);
        } else {
            AppShortcuts.updateDynamicShortcutsDelayed();
            Notifications.checkTtsLanguage();
        }
    }

    /**
     * Runs on the executor thread: getTabatas loads the list there, then shortcuts are refreshed,
     * and the TTS language check is posted through AppUtils only while the app is in the
     * foreground.
     */
    private static void loadInBackground() {
        getTabatas();
        AppShortcuts.updateDynamicShortcutsDelayed();
        if (AppUtils.isAppInForeground()) AppUtils.post(Notifications::checkTtsLanguage);
    }

    /**
     * Synchronized so two threads asking at first use do not both parse the JSON. It returns the
     * live list, not a copy, so changes made through the returned list are only written when a
     * later edit method saves a snapshot.
     */
    public static synchronized List<Tabata> getTabatas() {
        // The global tabatas list is loaded lazily
        if (tabatas == null) {
            load();
        }
        return tabatas;
    }

    public static int getCount() {
        return getTabatas().size();
    }

    /**
     * The demo workout is not counted: with five stored workouts of which one is the demo, the
     * result is 4.
     */
    public static int getUserCount() {
        return getCount() - (hasDemo() ? 1 : 0);
    }

    public static boolean isEmpty2() {
        return getTabatas().isEmpty();
    }

    public static boolean isEmptyOrDemoOnly() {
        if (tabatas == null) getTabatas();
        // && binds tighter than ||, so this is true for an empty list or for a list holding only
        // the demo workout, e.g. [] or [demo], but false for [demo, A].
        return tabatas.isEmpty() || tabatas.size() == 1 && isDemo(tabatas.get(0));
    }

    /**
     * Scans all entries, skipping nulls, so the demo is found at any position, not only at index
     * 0.
     */
    public static boolean hasDemo() {
        if (tabatas == null) getTabatas();
        for (Tabata tabata : tabatas) {
            if (tabata != null && isDemo(tabata)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasSequences() {
        if (tabatas == null) getTabatas();
        for (Tabata tabata : tabatas) {
            if (tabata != null && tabata.hasSequence()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An index outside 0..size-1 throws inside the try; the error is reported, a toast is shown,
     * and null is returned, the same result as for a null entry.
     */
    public static Tabata getTabata(int position) {
        if (tabatas == null) getTabatas();
        Tabata tabata = null;
        try {
            tabata = tabatas.get(position);
        } catch (Throwable t) {
            Analytics.logException("1", t);
            ToastUtils.show(R.string.tabatas_storage_get_error);
        }
        if (tabata == null) logNotFound("1");
        return tabata;
    }

    /**
     * Linear scan for the first entry with this id; a miss is reported to Analytics as not found
     * before null is returned.
     */
    public static Tabata getById(long id) {
        if (tabatas == null) getTabatas();
        for (Tabata tabata : tabatas) {
            if (tabata != null && tabata.id == id) {
                return tabata;
            }
        }
        logNotFound("2");
        return null;
    }

    /**
     * Same lookup as getById, but a miss returns null without any report, for callers where
     * absence is expected.
     */
    public static Tabata findById(long id) {
        if (tabatas == null) getTabatas();
        for (Tabata tabata : tabatas) {
            if (tabata != null && tabata.id == id) {
                return tabata;
            }
        }
        return null;
    }

    public static void insert(Tabata tabata, int position, boolean updateCachedSuggestions) {
        if (tabatas == null) getTabatas();

        // A null workout is rejected with a report and a toast; the list and the saved data stay
        // unchanged.
        if (tabata == null) {
            logNullTabata(true, "1");
            return;
        }

        try {
            // position may range from 0 to size; any other value throws from add and lands in the
            // catch, so nothing is saved. The copy handed to saveAsync lets the executor serialize
            // a stable snapshot while this thread keeps editing the live list.
            tabatas.add(position, tabata);
            saveAsync(new ArrayList<>(tabatas));
            AppShortcuts.onListChanged(position);
            // load() passes false when adding the demo; both suggestion builders skip demo
            // workouts anyway.
            if (updateCachedSuggestions) clearSuggestionCaches();
        } catch (Throwable t) {
            Analytics.logException("3", t);
            ToastUtils.show(R.string.tabatas_storage_update_error);
        }
    }

    public static void insertAll(ArrayList<Tabata> list, int position) {
        if (tabatas == null) getTabatas();
        // An empty list is reported the same way as a null one, and nothing is inserted or saved.
        if (list == null || list.isEmpty()) {
            logNullTabata(true, "4");
            return;
        }

        try {
            // The whole batch is inserted in order starting at position and then saved once; e.g.
            // inserting [X, Y] at 1 into [A, B] gives [A, X, Y, B].
            tabatas.addAll(position, list);
            saveAsync(new ArrayList<>(tabatas));
            AppShortcuts.onListChanged(position);
            clearSuggestionCaches();
        } catch (Throwable t) {
            Analytics.logException("1251", t);
            ToastUtils.show(R.string.tabatas_storage_update_error);
        }
    }

    public static boolean remove(Tabata tabata, int position) {
        if (tabatas == null) getTabatas();

        if (tabata == null) {
            logNullTabata(true, "2");
            return false;
        }

        boolean removed = false;
        try {
            // Removal uses equals on the workout and takes the first match; position is used only
            // to inform the shortcuts. The snapshot is saved and the caches are cleared even when
            // nothing matched.
            removed = tabatas.remove(tabata);
            saveAsync(new ArrayList<>(tabatas));
            AppShortcuts.onWorkoutChanged(tabata.id, position);
            clearSuggestionCaches();

            // This inner try keeps a failure while resetting playback state from reaching the
            // outer catch and its update-error toast after the list change was already saved.
            try {
                // Loaded sounds and music ids are reset only when the player currently holds the
                // workout being removed, matched by id.
                if (SoundPlayer2.getCurrentTabata() != null && SoundPlayer2.getCurrentTabata().id == tabata.id) {
                    SoundPlayer2.loadCurrentSounds((Tabata) null);
                    SoundPlayer2.loadMusicIds();
                }
                // Drops the TTS manager's reference to the removed workout, matched by id, so it
                // is not used again.
                if (TextToSpeechManager.currentTabata != null && TextToSpeechManager.currentTabata.id == tabata.id) {
                    TextToSpeechManager.currentTabata = null;
                }
                // The cached voice flag is cleared whenever the removed workout had TTS voice
                // turned on, even if it was not the current workout.
                if (TextToSpeechManager.voiceEnabled != null
                        && tabata.settings != null && !tabata.settings.isEmpty()
                        && tabata.settings.containsKey(AppPreferences.workoutVoiceTts)
                        && Boolean.parseBoolean(tabata.settings.get(AppPreferences.workoutVoiceTts))) {
                    TextToSpeechManager.voiceEnabled = null;
                }
            } catch (Throwable t) {
                Analytics.logException("1152", t);
            }
        } catch (Throwable t) {
            Analytics.logException("547", t);
            ToastUtils.show(R.string.tabatas_storage_update_error);
        }

        if (!removed) logNotFound("4");
        return removed;
    }

    public static void removeAll(List<Tabata> list, int position) {
        if (tabatas == null) getTabatas();

        if (list == null) {
            logNullTabata(true, "3");
            return;
        }

        // Each element goes through remove, so each one triggers its own save, shortcut update and
        // cache clear, and the same position is passed for all of them.
        for (Tabata tabata : list) {
            remove(tabata, position);
        }
    }

    public static boolean move(int fromPosition, int toPosition) {
        if (tabatas == null) getTabatas();
        try {
            // toPosition is read as an index after the removal: moving 0 to 2 in [A, B, C] removes
            // A, leaving [B, C], then inserts it at 2 for [B, C, A]. An out-of-range index throws
            // into the catch.
            tabatas.add(toPosition, tabatas.remove(fromPosition));
            saveAsync(new ArrayList<>(tabatas));
            AppShortcuts.onListItemMoved(fromPosition, toPosition);
            return true;
        } catch (Throwable t) {
            Analytics.logException("5", t);
            ToastUtils.show(R.string.tabatas_storage_update_error);
        }
        // Reached only after an exception; the failure is also reported as not found before false
        // is returned.
        logNotFound("5");
        return false;
    }

    public static void update(Tabata tabata, int position, boolean timestampChanged, boolean updateCachedSuggestions) {
        // A negative position, including the -1 that indexOfId returns for an unknown id, is
        // rejected here with a report and a toast.
        if (tabata == null || position < 0) {
            Logger.d("tabata == null || position < 0");
            Analytics.logException("406", new Exception("tabata == null || position < 0"));
            ToastUtils.show(R.string.tabatas_storage_update_error);
            return;
        }

        if (tabatas == null) getTabatas();
        try {
            // set replaces the entry in place; a position at or past the end throws into the
            // catch. Shortcuts are told only when timestampChanged is true.
            tabatas.set(position, tabata);
            saveAsync(new ArrayList<>(tabatas));
            if (timestampChanged) AppShortcuts.onWorkoutUpdated(tabata.id);
            if (updateCachedSuggestions) clearSuggestionCaches();
        } catch (Throwable t) {
            Analytics.logException("6", t);
            ToastUtils.show(R.string.tabatas_storage_update_error);
        }
    }

    public static void updateById(Tabata tabata, long id, boolean timestampChanged, boolean updateCachedSuggestions) {
        // Negative ids are rejected before the lookup; an id not in the list becomes -1 from
        // indexOfId and is then rejected by update.
        if (tabata == null || id < 0) {
            Logger.d("tabata == null || position < 0");
            Analytics.logException("196", new Exception("tabata == null || position < 0"));
            ToastUtils.show(R.string.tabatas_storage_update_error);
            return;
        }
        update(tabata, indexOfId(id), timestampChanged, updateCachedSuggestions);
    }

    public static int indexOfId(long id) {
        if (tabatas == null) getTabatas();
        // Returns the index of the first entry with the id, or -1 after reporting a miss.
        int size = tabatas.size();
        for (int i = 0; i < size; i++) {
            Tabata tabata = tabatas.get(i);
            if (tabata != null && tabata.id == id)
                return i;
        }
        logNotFound("6");
        return -1;
    }

    private static void load() {
        // A null value skips parsing and leads to the empty list below.
        String json = AppPreferences.getTabatasListInitialized();
        if (json != null) {
            try {
                TypeToken<Collection<Tabata>> typeToken = new TypeToken<Collection<Tabata>>() {};
                // Gson builds an ArrayList for a Collection target; on a parse error the field
                // stays null and the fallback below takes over.
                tabatas = gson.fromJson(json, typeToken.getType());
            } catch (Throwable t) {
                Analytics.logException("7", t);
                ToastUtils.show(R.string.tabatas_storage_get_error);
            }
        }

        // Reached when nothing was stored, the stored JSON held no list, or parsing failed.
        if (tabatas == null) {
            tabatas = new ArrayList<>();

            if (AppPreferences.isNeedToAddDemoTabata()) {
                try {
                    // The flag is cleared before the insert, so the demo is offered at most once
                    // even if creating or inserting it fails.
                    AppPreferences.setNeedToAddDemoTabata(null, false);
                    // insert finds tabatas already set to the new empty list, so it does not call
                    // load again; off the main thread the demo insert is posted through AppUtils
                    // and reported as unexpected.
                    if (AppUtils.isMainThread()) {
                        insert(createDemoTabata(), 0, false);
                    } else {
                        logImpossible("12");
                        AppUtils.post(TabataStorage::insertDemo);
                    }
                } catch (Throwable ignored) {
                    Analytics.logException("1543", ignored);
                }
            }
        }
    }

    private static void insertDemo() {
        insert(createDemoTabata(), 0, false);
    }

    private static void saveAsync(List<Tabata> list) {
        // Records the newest snapshot by identity so retrySave can drop retries of older ones.
        lastSubmitted = list;
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        if (executor != null) executor.execute(() -> saveTabatas(list));
    }

    /**
     * If serialization fails, the same snapshot is retried up to 3 times, unless a newer snapshot
     * was submitted meanwhile. Each retry is posted to
     * the main thread after 500 ms and resubmitted. After the third failed retry the error is
     * reported and shown. retryCount returns to 0 after any successful toJson.
     */
    private static void saveTabatas(List list) {
        // json stays null on failure, so the check below leaves the stored value untouched.
        String json = null;
        try {
            TypeToken<Collection<Tabata>> typeToken = new TypeToken<Collection<Tabata>>() {};
            json = gson.toJson(list, typeToken.getType());
            retryCount = 0;
        } catch (Throwable t) {
            if (retryCount < 3) {
                // Worked example: the first failure, with retryCount 0, schedules a retry and
                // retrySave raises the count to 1; failures at counts 1 and 2 retry again, and at
                // count 3 the next failure is reported instead.
                AppUtils.postDelayed(() -> retrySave(list), 500L);
            } else {
                Analytics.logException("8", t);
                ToastUtils.show(R.string.tabatas_storage_update_error);
            }
        }

        // Don't overwrite the prefs value with an empty value
        if (!AppUtils.isEmpty(json)) {
            AppPreferences.setTabatasListInitialized(json);
        }
    }

    private static void retrySave(List list) {
        // Identity comparison: if another edit submitted a newer list in the meantime, this stale
        // snapshot is dropped, since the newer one will be saved anyway.
        if (list != lastSubmitted) return;
        retryCount = retryCount + 1;
        saveAsync(list);
    }

    /*
     * Converters
     */

    public static String intervalsToJson(ArrayList<Interval> list) {
        // Returns null for a null or empty list, which is reported as unexpected, and for a
        // serialization error.
        String json = null;
        if (list != null && !list.isEmpty()) {
            try {
                TypeToken<Collection<Interval>> typeToken = new TypeToken<Collection<Interval>>() {};
                json = gson.toJson(list, typeToken.getType());
            } catch (Throwable t) {
                Analytics.logExceptionWithResId("9", t, R.string.message_unknown_error);
            }
        } else logImpossible("1");
        return json;
    }

    public static ArrayList<Interval> intervalsFromJson(String json) {
        ArrayList<Interval> list = null;
        // Empty input is reported and returns null without calling Gson; malformed JSON is
        // reported and also yields null.
        if (!AppUtils.isEmpty(json)) {
            try {
                TypeToken<Collection<Interval>> typeToken = new TypeToken<Collection<Interval>>() {};
                list = gson.fromJson(json, typeToken.getType());
            } catch (Throwable t) {
                Analytics.logExceptionWithResId("10", t, R.string.message_unknown_error);
            }
        } else logImpossible("2");
        return list;
    }

    public static Export parseExport(String json) {
        // Parses the top-level export wrapper; the result is null on empty input or a parse
        // failure, so callers must check it before use.
        Export export = null;
        if (!AppUtils.isEmpty(json)) {
            try {
                export = gson.fromJson(json, Export.class);
            } catch (Throwable t) {
                Analytics.logException("1230", t);
            }
        } else logImpossible("3");
        return export;
    }

    public static String workoutToJson(Tabata tabata) {
        String json = null;
        try {
            // The workout is wrapped in ExportWorkout and that object is serialized; a failure is
            // reported and null is returned.
            json = gson.toJson(new ExportWorkout(tabata));
        } catch (Throwable t) {
            Analytics.logException("1226", t);
        }
        return json;
    }

    public static ExportWorkout parseWorkout(String json) {
        ExportWorkout export = null;
        if (!AppUtils.isEmpty(json)) {
            try {
                export = gson.fromJson(json, ExportWorkout.class);
            } catch (Throwable t) {
                Analytics.logException("1227", t);
            }
        } else logImpossible("4");
        return export;
    }

    public static String sequenceToJson(Tabata tabata, ArrayList<Tabata> tabatas) {
        String json = null;
        try {
            // Serializes the given workout together with the given list as one ExportSequence
            // document; parseSequence reads the same shape back.
            json = gson.toJson(new ExportSequence(tabata, tabatas));
        } catch (Throwable t) {
            Analytics.logException("1264", t);
        }
        return json;
    }

    public static ExportSequence parseSequence(String json) {
        ExportSequence export = null;
        if (!AppUtils.isEmpty(json)) {
            try {
                export = gson.fromJson(json, ExportSequence.class);
            } catch (Throwable t) {
                Analytics.logException("1265", t);
            }
        } else logImpossible("5");
        return export;
    }

    public static String backupToJson(ArrayList<Tabata> tabatas, HashMap<String, String> settings, HashMap<String, String> statistics) {
        String json = null;
        try {
            // Bundles workouts, settings and statistics into one ExportBackup document;
            // parseBackup reads the same shape back.
            json = gson.toJson(new ExportBackup(tabatas, settings, statistics));
        } catch (Throwable t) {
            Analytics.logException("1303", t);
        }
        return json;
    }

    public static ExportBackup parseBackup(String json) {
        ExportBackup export = null;
        if (!AppUtils.isEmpty(json)) {
            try {
                export = gson.fromJson(json, ExportBackup.class);
            } catch (Throwable t) {
                Analytics.logException("1304", t);
            }
        } else logImpossible("7");
        return export;
    }

    public static String tabatasToJson(ArrayList<Tabata> list) {
        // Uses the same Collection<Tabata> type as saveTabatas, so the output has the format of
        // the stored list.
        String json = null;
        try {
            TypeToken<Collection<Tabata>> typeToken = new TypeToken<Collection<Tabata>>() {};
            json = gson.toJson(list, typeToken.getType());
        } catch (Throwable t) {
            Analytics.logException("1250", t);
        }
        return json;
    }

    public static ArrayList<Tabata> tabatasFromJson(String json) {
        ArrayList<Tabata> list = null;
        if (!AppUtils.isEmpty(json)) {
            try {
                TypeToken<Collection<Tabata>> typeToken = new TypeToken<Collection<Tabata>>() {};
                // Gson builds an ArrayList for the Collection type, matching the declared return
                // type; null on empty input or a parse error.
                list = gson.fromJson(json, typeToken.getType());
            } catch (Throwable t) {
                Analytics.logException("1249", t);
            }
        } else logImpossible("6");
        return list;
    }

    public static String mapToJson(HashMap<String, String> map) {
        String json = null;
        try {
            // Keys and values are both written as JSON strings; mapFromJson reads them back as a
            // string map.
            TypeToken<HashMap<String, String>> typeToken = new TypeToken<HashMap<String, String>>() {};
            json = gson.toJson(map, typeToken.getType());
        } catch (Throwable t) {
            Analytics.logException("1310", t);
        }
        return json;
    }

    public static HashMap<String, String> mapFromJson(String json) {
        HashMap<String, String> map = null;
        if (!AppUtils.isEmpty(json)) {
            try {
                TypeToken<HashMap<String, String>> typeToken = new TypeToken<HashMap<String, String>>() {};
                map = gson.fromJson(json, typeToken.getType());
            } catch (Throwable t) {
                Analytics.logException("1311", t);
            }
        } else logImpossible("8");
        return map;
    }

    public static String idMapToJson(HashMap<Integer, String> map) {
        String json = null;
        try {
            // Gson writes the Integer keys as JSON member names, which are strings, and
            // idMapFromJson turns them back into Integer keys.
            TypeToken<HashMap<Integer, String>> typeToken = new TypeToken<HashMap<Integer, String>>() {};
            json = gson.toJson(map, typeToken.getType());
        } catch (Throwable t) {
            Analytics.logException("1514", t);
        }
        return json;
    }

    public static HashMap<Integer, String> idMapFromJson(String json) {
        HashMap<Integer, String> map = null;
        if (!AppUtils.isEmpty(json)) {
            try {
                TypeToken<HashMap<Integer, String>> typeToken = new TypeToken<HashMap<Integer, String>>() {};
                map = gson.fromJson(json, typeToken.getType());
            } catch (Throwable t) {
                Analytics.logException("1515", t);
            }
        } else logImpossible("11");
        return map;
    }

    public static String idMapToJsonLegacy(HashMap<Integer, String> map) {
        String json = null;
        try {
            // Same conversion as idMapToJson with its own error tag; deleteUnusedImages reads the
            // set-images preference through idMapFromJsonLegacy.
            TypeToken<HashMap<Integer, String>> typeToken = new TypeToken<HashMap<Integer, String>>() {};
            json = gson.toJson(map, typeToken.getType());
        } catch (Throwable t) {
            Analytics.logException("1757", t);
        }
        return json;
    }

    public static HashMap<Integer, String> idMapFromJsonLegacy(String json) {
        HashMap<Integer, String> map = null;
        if (!AppUtils.isEmpty(json)) {
            try {
                TypeToken<HashMap<Integer, String>> typeToken = new TypeToken<HashMap<Integer, String>>() {};
                map = gson.fromJson(json, typeToken.getType());
            } catch (Throwable t) {
                Analytics.logException("1758", t);
            }
        } else logImpossible("13");
        return map;
    }

    /*
     * Suggestions
     */

    public static void collectSuggestions(boolean isImages, ArrayList<Suggestion> outUnused, LinkedHashSet<Suggestion> outUsed,
                                               int usedOrder, String usedText) {
        // Both output containers must be supplied; a null one is reported and nothing is
        // collected.
        if (outUnused == null) {
            logImpossible("9");
            return;
        }

        if (outUsed == null) {
            logImpossible("10");
            return;
        }

        // Fill the set from the cached suggestions
        if (isImages && outUsed.size() < 1000) {
            // outUsed is only filled from the cache while it holds fewer than 1000 entries; being
            // a set, it keeps a single copy of any suggestion already present.
            outUsed.addAll(buildImageSuggestions());
        } else if (!isImages && outUsed.size() < 1000) {
            outUsed.addAll(buildDescriptionSuggestions());
        }
        if (!AppUtils.isEmpty(usedText)) {
            // The text currently in use is removed by equality with a new Suggestion, so it is not
            // offered back as its own suggestion.
            outUsed.remove(new Suggestion(usedText));
        }

        // Suggestions of the same type will be first
        addSuggestionsOfType(isImages, outUnused, outUsed, usedOrder);
        // After the group matching usedOrder, the remaining types follow in a fixed order per
        // case; e.g. usedOrder 2 yields types 2, 3, 0, 4, 1 and usedOrder 0 yields 0, 4, 2, 3, 1,
        // so each of the five types appears once.
        switch (usedOrder) {
            case 0:
                addSuggestionsOfType(isImages, outUnused, outUsed, 4);
                addSuggestionsOfType(isImages, outUnused, outUsed, 2);
                addSuggestionsOfType(isImages, outUnused, outUsed, 3);
                addSuggestionsOfType(isImages, outUnused, outUsed, 1);
                break;
            case 1:
                addSuggestionsOfType(isImages, outUnused, outUsed, 2);
                addSuggestionsOfType(isImages, outUnused, outUsed, 3);
                addSuggestionsOfType(isImages, outUnused, outUsed, 0);
                addSuggestionsOfType(isImages, outUnused, outUsed, 4);
                break;
            case 2:
                addSuggestionsOfType(isImages, outUnused, outUsed, 3);
                addSuggestionsOfType(isImages, outUnused, outUsed, 0);
                addSuggestionsOfType(isImages, outUnused, outUsed, 4);
                addSuggestionsOfType(isImages, outUnused, outUsed, 1);
                break;
            case 3:
                addSuggestionsOfType(isImages, outUnused, outUsed, 2);
                addSuggestionsOfType(isImages, outUnused, outUsed, 0);
                addSuggestionsOfType(isImages, outUnused, outUsed, 4);
                addSuggestionsOfType(isImages, outUnused, outUsed, 1);
                break;
            case 4:
                addSuggestionsOfType(isImages, outUnused, outUsed, 0);
                addSuggestionsOfType(isImages, outUnused, outUsed, 2);
                addSuggestionsOfType(isImages, outUnused, outUsed, 3);
                addSuggestionsOfType(isImages, outUnused, outUsed, 1);
                break;
            default:
                // An unknown usedOrder is reported, and outUnused then holds only entries of that
                // type, if any.
                logUndefinedState(usedOrder, "1");
        }
    }

    private static void addSuggestionsOfType(boolean isImages, ArrayList<Suggestion> outUnused, LinkedHashSet<Suggestion> outUsed, int type) {
        // The 1000 limit is checked once before the pass; within the pass, every entry of the type
        // is appended in the set's insertion order.
        if (outUnused.size() < 1000) {
            for (Suggestion s : outUsed) {
                if (s != null && s.type == type) {
                    outUnused.add(s);
                }
            }
        }
    }

    public static boolean hasDescriptionRoom() {
        // The first call counts described intervals across non-sequence workouts, stopping at
        // 20000, and keeps the count for later calls; unlike the suggestion builders, the demo
        // workout is counted too.
        if (descriptionCount == -1) {
            descriptionCount = 0;
            if (tabatas == null) getTabatas();
            for (Tabata t : tabatas) {
                if (t != null && !t.hasSequence() && descriptionCount < 20000) {
                    if (t.intervals != null && t.hasIntervals()) {
                        for (Interval i : t.intervals) {
                            if (i != null && i.hasDescription() && descriptionCount < 20000) {
                                descriptionCount++;
                            }
                        }
                    }
                }
            }
        }
        // True while fewer than 20000 described intervals were counted.
        return descriptionCount < 20000;
    }

    private static LinkedHashSet<Suggestion> buildDescriptionSuggestions() {
        // Built once and reused until clearSuggestionCaches. Workouts are visited in list order
        // and the LinkedHashSet keeps the first occurrence of each suggestion, so entries from
        // earlier workouts come first.
        if (descriptionSuggestions == null) {
            descriptionSuggestions = new LinkedHashSet<>();
            if (tabatas == null) getTabatas();
            for (Tabata t : tabatas) {
                // Demo workouts are skipped, and no further workouts are visited once 1000 entries
                // are collected.
                if (t != null && !isDemo(t) && descriptionSuggestions.size() < 1000) {
                    // Sequence workouts contribute only their set descriptions, added below.
                    if (!t.hasSequence()) {
                        // Workouts with intervals use each interval's type; the others fall back
                        // to their work text as type 1 and rest text as type 2.
                        if (t.intervals != null && t.hasIntervals()) {
                            for (Interval i : t.intervals) {
                                if (i != null && i.description != null && i.hasDescription() && descriptionSuggestions.size() < 1000) {
                                    // order matters
                                    descriptionSuggestions.add(new Suggestion(i.type, i.description));
                                }
                            }
                        } else {
                            if (t.workDescription != null && t.hasWorkDescription()) {
                                descriptionSuggestions.add(new Suggestion(1, t.workDescription));
                            }
                            if (t.restDescription != null && t.hasRestDescription()) {
                                descriptionSuggestions.add(new Suggestion(2, t.restDescription));
                            }
                        }
                    }
                    // Set descriptions are added as type 1 for every non-demo workout, sequences
                    // included.
                    if (t.setDescriptions != null && t.hasSetDescriptions()) {
                        for (String s : t.setDescriptions.values()) {
                            if (s != null && !AppUtils.isEmpty(s) && descriptionSuggestions.size() < 1000) {
                                descriptionSuggestions.add(new Suggestion(1, s));
                            }
                        }
                    }
                }
            }
        }
        return descriptionSuggestions;
    }

    private static LinkedHashSet<Suggestion> buildImageSuggestions() {
        // Mirrors buildDescriptionSuggestions, collecting image file names instead of description
        // text, with the same types, order and 1000-entry cap.
        if (imageSuggestions == null) {
            imageSuggestions = new LinkedHashSet<>();
            if (tabatas == null) getTabatas();
            for (Tabata t : tabatas) {
                if (t != null && !isDemo(t) && imageSuggestions.size() < 1000) {
                    if (!t.hasSequence()) {
                        if (t.intervals != null && t.hasIntervals()) {
                            for (Interval i : t.intervals) {
                                if (i != null && i.url != null && i.hasImage() && imageSuggestions.size() < 1000) {
                                    // order matters
                                    imageSuggestions.add(new Suggestion(i.type, i.url));
                                }
                            }
                        } else {
                            if (t.workUrl != null && t.hasWorkImage()) {
                                imageSuggestions.add(new Suggestion(1, t.workUrl));
                            }
                            if (t.restUrl != null && t.hasRestImage()) {
                                imageSuggestions.add(new Suggestion(2, t.restUrl));
                            }
                        }
                    }
                    if (t.setUrls != null && t.hasSetImages()) {
                        for (String s : t.setUrls.values()) {
                            if (s != null && !AppUtils.isEmpty(s) && imageSuggestions.size() < 1000) {
                                imageSuggestions.add(new Suggestion(1, s));
                            }
                        }
                    }
                }
            }
        }
        return imageSuggestions;
    }

    private static void clearSuggestionCaches() {
        descriptionSuggestions = null;
        imageSuggestions = null;
    }

    /*
     * Image cache
     */

    public static void cleanupImageCacheIfDue() {
        // At most once a day
        if (System.currentTimeMillis() > AppPreferences.getDeleteUnusedImagesTimestamp() + 86400000L) {
            // The timestamp is stored before the work starts, so a second call within 24 hours
            // returns at once whether or not the deletion succeeds.
            AppPreferences.updateDeleteUnusedImagesTimestamp();
            try {
                List<Tabata> list = new ArrayList<>(getTabatas());
                new Thread(() -> deleteUnusedImages(list)).start();
            } catch (Throwable t) {
                Analytics.logException("1792", t);
            }
        }
    }

    /**
     * Deletes every file in the images dir whose name no one references. References come from
     * workouts (interval, work, rest and set images) and from the global work, rest, interval and
     * set image preferences. Stored url values are compared directly with file names, so they must
     * be bare names such as "demo.jpg". Runs on its own thread, over a copy of the list taken on the
     * caller's thread, where the list is edited.
     */
    private static void deleteUnusedImages(List<Tabata> list) {
        try {
            File cacheDir = getImagesDir("11");
            // A missing directory or an empty listing means there is nothing to delete.
            if (cacheDir != null && cacheDir.exists()) {
                File[] files = cacheDir.listFiles();
                if (files != null && files.length > 0) {
                    HashSet<String> savedUrls = new HashSet<>();
                    for (Tabata t : list) {
                        if (t != null) {
                            // Sequence workouts reference only set images, handled below.
                            if (!t.hasSequence()) {
                                if (t.intervals != null && t.hasIntervals()) {
                                    for (Interval i : t.intervals) {
                                        if (i != null && i.url != null && i.hasImage()) {
                                            savedUrls.add(i.url);
                                        }
                                    }
                                }
                                // Work and rest images are kept even for workouts with intervals,
                                // unlike the suggestion builders, which read them only for
                                // workouts without intervals.
                                if (t.workUrl != null && t.hasWorkImage()) savedUrls.add(t.workUrl);
                                if (t.restUrl != null && t.hasRestImage()) savedUrls.add(t.restUrl);
                            }
                            if (t.setUrls != null && t.hasSetImages()) {
                                for (String s : t.setUrls.values()) {
                                    if (s != null && !AppUtils.isEmpty(s)) {
                                        savedUrls.add(s);
                                    }
                                }
                            }
                        }
                    }

                    // Images referenced from the preferences
                    String workImage = AppPreferences.getWorkImage();
                    // The global work and rest image preferences protect their files as well.
                    if (!AppUtils.isEmpty(workImage)) {
                        savedUrls.add(workImage);
                    }
                    String restImage = AppPreferences.getRestImage();
                    if (!AppUtils.isEmpty(restImage)) {
                        savedUrls.add(restImage);
                    }

                    String intervalsJson = AppPreferences.getIntervals();
                    if (!AppUtils.isEmpty(intervalsJson)) {
                        // The intervals preference holds JSON in the form intervalsToJson writes;
                        // a parse failure returns null and simply adds nothing.
                        ArrayList<Interval> intervals = intervalsFromJson(intervalsJson);
                        if (intervals != null && !intervals.isEmpty()) {
                            for (Interval i : intervals) {
                                if (i != null && i.url != null && i.hasImage()) {
                                    savedUrls.add(i.url);
                                }
                            }
                        }
                    }
                    String setImagesJson = AppPreferences.getSetImages();
                    if (!AppUtils.isEmpty(setImagesJson)) {
                        // The set images preference is read with the legacy id-map parser.
                        HashMap<Integer, String> idMap = idMapFromJsonLegacy(setImagesJson);
                        if (idMap != null && !idMap.isEmpty()) {
                            for (String s : idMap.values()) {
                                if (s != null && !AppUtils.isEmpty(s)) {
                                    savedUrls.add(s);
                                }
                            }
                        }
                    }

                    for (File f : files) {
                        // Any file whose name is absent from savedUrls is deleted and the result
                        // of delete is ignored; an exception anywhere ends the pass and is
                        // reported.
                        if (f != null && !savedUrls.contains(f.getName())) {
                            f.delete();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Analytics.logException("1793", t);
        }
    }

    public static File getCachedFile(String fileName, String taskName) {
        File imageFile = null;
        // An empty name returns null before touching the file system.
        if (AppUtils.isEmpty(fileName)) return imageFile;

        try {
            File cacheDir = getImagesDir(taskName);
            // Returns a File for the name inside the images dir without checking that the file
            // itself exists; null when the dir is missing or an error occurs.
            imageFile = cacheDir == null || !cacheDir.exists() ? null : new File(cacheDir, fileName);
        } catch (Throwable t) {
            Analytics.logException("1894." + taskName, t);
        }

        return imageFile;
    }

    public static File getImagesDir(String taskName) {
        File cacheDir = null;
        try {
            File rootDir = AppUtils.getContext().getFilesDir();
            // The "i" subdirectory is returned even when it does not exist yet, so callers check
            // exists or create it; taskName only tags the error report.
            cacheDir = rootDir == null || !rootDir.exists() ? null : new File(rootDir, "i");
        } catch (Throwable ignored) {
            Analytics.logException("1895." + taskName, ignored);
        }
        return cacheDir;
    }

    /*
     * File cache list
     */

    public static ArrayList<String> listCachedFileNames() {
        // The first call scans the directory and keeps the result; later calls return the same
        // list object until clearFileNamesCache, so a missing directory caches an empty list too.
        if (cachedFileNames == null) {
            cachedFileNames = new ArrayList<>();

            try {
                File cacheDir = getCacheListDir("11");
                if (cacheDir == null) {
                    logImpossible("17");
                    return cachedFileNames;
                }
                if (!cacheDir.exists()) return cachedFileNames;
                File[] files = cacheDir.listFiles();
                if (files != null && files.length > 0) {
                    // Newest files first
                    Arrays.sort(files, (lhs, rhs) -> {
                        // Comparing the long timestamps directly, instead of subtracting them,
                        // avoids int overflow; e.g. times 200 and 100 sort with 200 first.
                        if (rhs.lastModified() > lhs.lastModified()) {
                            return 1;
                        } else if (rhs.lastModified() < lhs.lastModified()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    });

                    for (File f : files) {
                        if (f != null) {
                            // Only names are kept; getFileInDir rebuilds a File from a name.
                            cachedFileNames.add(f.getName());
                        }
                    }
                }
            } catch (Throwable t) {
                Analytics.logException("1878", t);
            }
        }
        return cachedFileNames;
    }

    public static void clearFileNamesCache() {
        cachedFileNames = null;
    }

    public static File getFileInDir(String fileName, String taskName) {
        File file = null;
        // Same contract as getCachedFile, but resolved in the "s" directory returned by
        // getCacheListDir.
        if (AppUtils.isEmpty(fileName)) return file;

        try {
            File cacheDir = getCacheListDir(taskName);
            file = cacheDir == null || !cacheDir.exists() ? null : new File(cacheDir, fileName);
        } catch (Throwable t) {
            Analytics.logException("1879." + taskName, t);
        }

        return file;
    }

    public static File getCacheListDir(String taskName) {
        File cacheDir = null;
        try {
            File rootDir = AppUtils.getContext().getFilesDir();
            // Like getImagesDir but for the "s" subdirectory; it may not exist yet.
            cacheDir = rootDir == null || !rootDir.exists() ? null : new File(rootDir, "s");
        } catch (Throwable ignored) {
            Analytics.logException("1880." + taskName, ignored);
        }
        return cacheDir;
    }

    /*
     * Demo
     */

    public static boolean isDemo(Tabata tabata) {
        // The demo is recognized by its fixed id; in legacy mode it must also carry more than 30
        // settings entries, which the demo built below has, with 36 put calls.
        if (AppPreferences.isUseLegacyDemoTabataLogic()) {
            return tabata != null && tabata.id == 2147483647L
                    && tabata.settings != null && tabata.settings.size() > 30;
        } else {
            return tabata != null && tabata.id == 2147483647L;
        }
    }

    /**
     * Builds the demo workout: intervals whose durations follow their localized description
     * length, a settings map that turns TTS voice on with most other cues off, and the fixed id
     * that isDemo checks.
     */
    private static Tabata createDemoTabata() {
        // Interval durations grow with the description length, at least 3 seconds
        ArrayList<Interval> intervals = new ArrayList<>();
        // The first interval has a fixed duration of 4 instead of a length-based one.
        intervals.add(new Interval(0, 4, false, 0, 0, ResourceUtils.getString(R.string.demo_workout_intervals_description_1), null));
        String description = ResourceUtils.getString(R.string.demo_workout_intervals_description_2);
        // Each duration is 0.085 s per character plus a per-interval offset, rounded, never below
        // 3; e.g. 60 characters give 5.1 + 0.53 = 5.63, which rounds to 6, while 20 characters
        // give 2.23, rounded to 2 and raised to 3.
        intervals.add(new Interval(1, Math.max(3, Math.round(description.length() * 85L / 1000.0F + 0.53F)), false, 0, 0, description, null));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_3);
        intervals.add(new Interval(2, Math.max(3, Math.round(description.length() * 85L / 1000.0F + -0.5F)), false, 0, 0, description, null));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_4);
        intervals.add(new Interval(1, Math.max(3, Math.round(description.length() * 85L / 1000.0F + -0.4F)), false, 0, 0, description, null));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_5);
        intervals.add(new Interval(3, Math.max(3, Math.round(description.length() * 85L / 1000.0F + -0.73F)), false, 0, 0, description, null));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_6);
        String fileName = null;
        try {
            File imagesDir = TabataStorage.getImagesDir("12");
            // The image is attached only when the images directory exists or can be created;
            // otherwise this interval gets no image.
            if (imagesDir != null
                    && (imagesDir.exists() || imagesDir.mkdirs())) {
                // Only the bare name "demo.jpg" is stored, which matches how deleteUnusedImages
                // compares names; the file is copied on another thread, so the workout can exist
                // before the file does.
                fileName = new File(imagesDir, "demo.jpg").getName();
                copyDemoImageAsync();
            }
        } catch (Throwable ignored) {
            Analytics.logException("1794", ignored);
        }
        intervals.add(new Interval(1, Math.max(3, Math.round(description.length() * 85L / 1000.0F)), false, 0, 0, description, fileName));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_7);
        intervals.add(new Interval(2, Math.max(3, Math.round(description.length() * 85L / 1000.0F + 0.5F)), false, 0, 0, description, null));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_8);
        intervals.add(new Interval(1, 4, true, 8, 120, description, null));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_9);
        intervals.add(new Interval(3, Math.max(3, Math.round(description.length() * 85L / 1000.0F + 0.53F)), false, 0, 0, description, null));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_10);
        intervals.add(new Interval(0, Math.max(3, Math.round(description.length() * 85L / 1000.0F)), false, 0, 0, description, null));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_11);
        intervals.add(new Interval(1, Math.max(3, Math.round(description.length() * 85L / 1000.0F + 0.5F)), false, 0, 0, description, null));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_12);
        intervals.add(new Interval(2, Math.max(3, Math.round(description.length() * 85L / 1000.0F)), false, 0, 0, description, null));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_13);
        intervals.add(new Interval(1, Math.max(3, Math.round(description.length() * 85L / 1000.0F)), false, 0, 0, description, null));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_14);
        intervals.add(new Interval(3, Math.max(3, Math.round(description.length() * 85L / 1000.0F + 0.1F)), false, 0, 0, description, null));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_15);
        intervals.add(new Interval(1, Math.max(3, Math.round(description.length() * 85L / 1000.0F + 0.5F)), false, 0, 0, description, null));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_16);
        intervals.add(new Interval(2, Math.max(3, Math.round(description.length() * 85L / 1000.0F + -0.6F)), false, 0, 0, description, null));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_17);
        intervals.add(new Interval(1, Math.max(3, Math.round(description.length() * 85L / 1000.0F + -0.4F)), false, 0, 0, description, null));
        description = ResourceUtils.getString(R.string.demo_workout_intervals_description_18);
        intervals.add(new Interval(4, Math.max(3, Math.round(description.length() * 85L / 1000.0F)), false, 0, 0, description, null));

        String s1 = Boolean.TRUE.toString(); // "true"
        String s0 = Boolean.FALSE.toString(); // "false"
        // Capacity hint sized to the 36 entries put below.
        HashMap<String, String> settings = new HashMap<>(36);
        settings.put(AppPreferences.keyWorkoutBackground, s1);
        settings.put(AppPreferences.workoutDontShowIntervalName, s1);
        settings.put(AppPreferences.workoutDontShowIntervalNumber, s1);
        settings.put(AppPreferences.workoutTimerSize, AppPreferences.timerSizeAlwaysBigValue);
        settings.put(AppPreferences.workoutPauseAfterEachInterval, s0);
        settings.put(AppPreferences.workoutPrevNextDelay, s0);
        settings.put(AppPreferences.workoutCyclesForCustomIntervals, s0);
        settings.put(AppPreferences.keyWorkoutSound, s0);
        settings.put(AppPreferences.workoutSoundVoice, s1);
        // With TTS voice on here, remove() clears TextToSpeechManager.voiceEnabled when the demo
        // is deleted.
        settings.put(AppPreferences.workoutVoiceTts, s1);
        settings.put(AppPreferences.workoutVoiceCurrentInterval, s1);
        settings.put(AppPreferences.workoutVoiceCurrentIntervalNumber, s0);
        settings.put(AppPreferences.keyWorkoutVoiceCurrentIntervalTime, s0);
        settings.put(AppPreferences.keyWorkoutVoiceCurrentIntervalDescription, s1);
        settings.put(AppPreferences.workoutVoiceCurrentIntervalDontPronounceName, s1);
        settings.put(AppPreferences.workoutVoiceLastCycle, s0);
        settings.put(AppPreferences.workoutVoicePrevNext, s1);
        settings.put(AppPreferences.workoutVoiceFinish, s1);
        settings.put(AppPreferences.workoutVoiceNextInterval, s0);
        settings.put(AppPreferences.workoutVoiceLastSecondsEach, s0);
        settings.put(AppPreferences.workoutVoiceLastSecondsWork, s0);
        settings.put(AppPreferences.workoutVoiceHalfwayEach, s0);
        settings.put(AppPreferences.workoutVoiceHalfwayWork, s0);
        settings.put(AppPreferences.WORKOUT_VOICE_TIME_LEFT_EACH_KEY, s0);
        settings.put(AppPreferences.WORKOUT_VOICE_TIME_LEFT_WORK_KEY, s0);
        settings.put(AppPreferences.workoutVoiceTimeEveryEach, s0);
        settings.put(AppPreferences.WORKOUT_VOICE_TIME_EVERY_WORK_KEY, s0);
        settings.put(AppPreferences.workoutVoiceEverySecondEach, s0);
        settings.put(AppPreferences.workoutVoiceEverySecondWork, s0);
        settings.put(AppPreferences.workoutVoiceCountRepsEach, s0);
        settings.put(AppPreferences.workoutVoiceCountRepsWork, s0);
        settings.put(AppPreferences.workoutVoicePause, s0);
        settings.put(AppPreferences.workoutVibration, s0);
        settings.put(AppPreferences.workoutMusic, s0);
        settings.put(AppPreferences.workoutAndroidWear, s0);
        settings.put(AppPreferences.workoutGoogleFitKey, s0);

        String workDescription = ResourceUtils.getString(R.string.demo_workout_work_description);
        String restDescription = ResourceUtils.getString(R.string.demo_workout_rest_description);
        // The first argument is the fixed id matched by isDemo; the work and rest durations use
        // the same 0.085 s per character rule, without an offset.
        return new Tabata(
                2147483647L,
                ResourceUtils.getString(R.string.demo_workout_title_start),
                4,
                Math.max(3, Math.round(workDescription.length() * 85L / 1000.0F)),
                false,
                0,
                0,
                workDescription,
                null,
                Math.max(3, Math.round(restDescription.length() * 85L / 1000.0F)),
                false,
                0,
                0,
                restDescription,
                null,
                1,
                1,
                0,
                0,
                0,
                intervals,
                1,
                false,
                true,
                null,
                false,
                0,
                false,
                0,
                settings,
                null,
                null,
                false,
                ResourceUtils.getString(R.string.demo_workout_notes)
        );
    }

    private static void copyDemoImageAsync() {
        // Each call starts a new thread for the copy, so the caller is not blocked by asset I/O.
        new Thread(TabataStorage::copyDemoImage).start();
    }

    // Copies the demo image from the assets into the images dir
    private static void copyDemoImage() {
        InputStream is = null;
        OutputStream os = null;
        File file = null;
        boolean createdFile = false;
        try {
            File cacheDir = getImagesDir("13");
            if (cacheDir == null) {
                logImpossible("14");
                return;
            }
            if (cacheDir.exists() || cacheDir.mkdirs()) {
                file = new File(cacheDir, "demo.jpg");
                // createNewFile returns false when demo.jpg already exists, so an existing copy is
                // kept untouched and the case is only reported.
                if (createdFile = file.createNewFile()) {
                    is = ResourceUtils.getAssets().open("demo.jpg");
                    os = new FileOutputStream(file);
                    // Streams the asset in 8 KB chunks until read returns -1.
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = is.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                    }
                    os.flush();
                } else {
                    logImpossible("16");
                }
            } else {
                logImpossible("15");
            }
        } catch (Throwable t) {
            // A file created by this call but left incomplete is deleted, so a later attempt can
            // create it afresh.
            if (createdFile && file != null) {
                try {
                    file.delete();
                } catch (Throwable ignored) {}
            }
            Analytics.logException("1795", t);
        } finally {
            // Both streams are closed on every path, including the early return.
            IoUtils.closeQuietly(is);
            IoUtils.closeQuietly(os);
        }
    }

    /*
     * Messages
     */

    private static void logNullTabata(boolean toast, String method) {
        // The method argument is a short tag for the calling site, put into both the debug log and
        // the Analytics report.
        String msg = "tabata == null in method " + method;
        Logger.d(msg);
        Analytics.logException("546", new Exception(msg));
        // Every caller in this class passes true.
        if (toast) {
            ToastUtils.show(R.string.tabatas_storage_update_error);
        }
    }

    private static void logNotFound(String method) {
        // Reported without a toast; callers decide what, if anything, the user sees.
        String msg = "tabata not found in method " + method;
        Logger.d(msg);
        Analytics.logException("562", new Exception(msg));
    }

    private static void logUndefinedState(int state, String method) {
        // The message includes the unhandled value, such as an unknown usedOrder from
        // collectSuggestions.
        String msg = "state " + state + " is not defined in method " + method;
        Logger.d(msg);
        Analytics.logException("1446", new Exception(msg));
    }

    private static void logImpossible(String method) {
        // Marks branches the callers treat as unreachable, so reaching one shows up in Analytics.
        String msg = "should never happen in method " + method;
        Logger.d(msg);
        Analytics.logException("1066", new Exception(msg));
    }
}
