/*
 * Takes exported JSON and turns it into workouts, sequences or a backup that have been checked and
 * repaired before import. The JSON comes either from ImportCache, where startImport puts it, or
 * from the content URI of an ACTION_VIEW intent. onCreate starts importData on a worker thread.
 * importData parses the Export header, branches on platform, type and file version, and cleans the
 * payload with validateTabatas and validateSettings. Results go through the ImportCache singleton
 * and are posted back to the main thread, where ImportFragment, or ImportErrorFragment with a
 * numeric error id, replaces the content. A resumed flag set in onResume and onPause gates every
 * fragment swap, and orientation is locked when loading starts and unlocked by whichever screen is
 * then shown.
 */
package com.lordaria.tabatatimer.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Export;
import com.lordaria.tabatatimer.model.ExportBackup;
import com.lordaria.tabatatimer.model.ExportSequence;
import com.lordaria.tabatatimer.model.ExportWorkout;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.fragment.ImportErrorFragment;
import com.lordaria.tabatatimer.ui.fragment.ImportFragment;
import com.lordaria.tabatatimer.ui.preference.RandomSoundTimePreference;
import com.lordaria.tabatatimer.util.ActivityFrameMetricsMonitor;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ImportCache;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.IoUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Holds little state: the bound toolbar and debug counter, the resumed flag that posted callbacks
 * check, and one reusable Runnable for the counter. All imported data lives in ImportCache, not in
 * fields of this activity.
 */
public class ImportActivity extends AppCompatActivity {
    /**
     * Cached text forms of the two boolean values, "true" and "false", which isBooleanText
     * compares case-insensitively.
     */
    private static final String trueText = Boolean.TRUE.toString();
    private static final String falseText = Boolean.FALSE.toString();

    /**
     * Filled by ButterKnife.bind in onCreate, so setSupportActionBar must come after the bind.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Debug-only indicator that updateCounter writes to when frame metrics report poor
     * performance.
     */
    @BindView(R.id.counter)
    TextView counter;

    /**
     * True only between onResume and onPause. Every posted UI callback checks it, so a result or
     * error that arrives while paused is not shown and is not retried.
     */
    private boolean resumed;
    /**
     * Created once and reused, so that cancelCounterUpdate removes the same Runnable instance that
     * scheduleCounterUpdate posted.
     */
    private Runnable counterUpdater;

    /**
     * Entry point for imports started inside the app. The JSON goes into the ImportCache
     * singleton, not into the Intent; the Intent carries only a boolean extra, and importData
     * tests for its presence with hasExtra. Clearing the cache first drops leftovers from an
     * earlier import. Any failure, including one in startActivity, is reported to Analytics and
     * swallowed, so the caller gets no signal.
     */
    public static void startImport(Activity from, String json) {
        try {
            ImportCache.getInstance().clear();
            ImportCache.getInstance().setJson(json);
            from.startActivity(new Intent(from, ImportActivity.class).putExtra("extra_import_json", true));
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1359", t, R.string.message_unknown_error);
        }
    }

    /**
     * Sets up the screen and, on first creation only, starts the background import. After
     * recreation no second import thread starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Later steps, such as opening the content URI, go through AppUtils.getContext(). It is
        // therefore initialised from this activity when nothing has set it yet, before
        // super.onCreate runs.
        if (AppUtils.getContext() == null) {
            AppUtils.init(this, false);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_fragment);

        // Keeps the display awake only when the keep-screen-on preference equals the all-screens
        // value.
        if (AppPreferences.keepScreenOnAllScreens.equals(AppPreferences.getKeepScreenOn())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The bind must follow setContentView, because the bound views come from that layout, and
        // must precede setSupportActionBar, which needs the toolbar.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        App.applyToolbarFont(toolbar);

        if (savedInstanceState == null) {
            // Runs only when savedInstanceState is null, so a recreated activity neither resets
            // the cache nor starts another import.
            ImportCache.getInstance().reset();
            // Parsing and validation run off the main thread; results are posted back.
            new Thread(() -> this.importData()).start();
            // Locks orientation while the worker thread runs. Each result or error path calls
            // unlockOrientation before it swaps fragments.
            lockOrientation();
            setTitle(R.string.import_loading);
        }
    }

    /**
     * Runs on the worker thread as a chain of checks. Each failure sends a distinct code to
     * reportImportError and the matching number to showErrorScreen, then returns, so at most one
     * screen is posted per run. Codes 1 to 7 cover getting the text, 8 and 9 the Export header, 10
     * to 24 the type and version branches, and 25 any thrown exception.
     */
    private void importData() {
        try {
            Intent intent = getIntent();
            if (intent == null) {
                reportImportError("1", false);
                showErrorScreen(1);
                return;
            }

            String json;
            // In-app imports carry the flag extra and read the text back from ImportCache. Any
            // other intent must be an ACTION_VIEW intent with a data URI.
            if (intent.hasExtra("extra_import_json")) {
                json = ImportCache.getInstance().getJson();
                if (AppUtils.isEmpty(json)) {
                    reportImportError("2", false);
                    showErrorScreen(2);
                    return;
                }
            } else {
                // The checks run in a fixed order: action present, URI present, then action equal
                // to ACTION_VIEW. A null action therefore yields code 3 even when the URI is
                // missing too.
                String action = intent.getAction();
                if (action == null) {
                    reportImportError("3", false);
                    showErrorScreen(3);
                    return;
                }

                Uri data = intent.getData();
                if (data == null) {
                    reportImportError("4", false);
                    showErrorScreen(4);
                    return;
                }

                if (!Intent.ACTION_VIEW.equals(action)) {
                    // The action string is appended to the code. For example, an ACTION_SEND
                    // intent with a URI reports "5.android.intent.action.SEND".
                    reportImportError("5." + action, false);
                    showErrorScreen(5);
                    return;
                }

                // Opened through the content resolver, which handles content and file URIs alike.
                // A URI that cannot be opened throws FileNotFoundException, which reaches the
                // final catch as code 25.
                InputStream is = AppUtils.getContext().getContentResolver().openInputStream(data);
                if (is == null) {
                    reportImportError("6", false);
                    showErrorScreen(6);
                    return;
                }

                // The whole stream is read into one string before any parsing; empty content gives
                // code 7.
                json = IoUtils.readStream(is);
                if (AppUtils.isEmpty(json)) {
                    reportImportError("7", false);
                    showErrorScreen(7);
                    return;
                }
            }

            // This first parse reads only the common header: platform, type and fileVersion. The
            // matching branch below parses the full body again from the same JSON string.
            Export export = TabataStorage.parseExport(json);
            if (export == null) {
                reportImportError("8", false);
                showErrorScreen(8);
                return;
            }

            // Only platform values 1 and 2 pass; everything after this ignores which of the two it
            // was.
            switch (export.platform) {
                case 1:
                case 2:
                    break;
                default:
                    reportImportError("9", false);
                    showErrorScreen(9);
                    return;
            }

            // Type 1 carries one workout, type 2 a sequence with its workouts, and type 3 a
            // backup. Each accepts only fileVersion 1. Other versions end with code 13, 20 or 23
            // without a return and leave through the break after the inner switch.
            switch (export.type) {
                case 1:
                    switch (export.fileVersion) {
                        case 1:
                            // The body is parsed again as ExportWorkout. A null result ends with
                            // code 10, a missing workout with code 11.
                            ExportWorkout exportedWorkout = TabataStorage.parseWorkout(json);
                            if (exportedWorkout == null) {
                                reportImportError("10", false);
                                showErrorScreen(10);
                                return;
                            }

                            if (exportedWorkout.workout == null) {
                                reportImportError("11", false);
                                showErrorScreen(11);
                                return;
                            }

                            // The single workout is wrapped in a list because validateTabatas
                            // edits the list in place. If validation drops the workout, the list
                            // is empty and code 12 follows.
                            ArrayList<Tabata> workouts = new ArrayList<>();
                            workouts.add(exportedWorkout.workout);
                            validateTabatas(workouts, false);

                            if (workouts.isEmpty()) {
                                reportImportError("12", false);
                                showErrorScreen(12);
                                return;
                            }

                            // Posted to the main thread, where showImportedWorkouts stores the
                            // list in ImportCache and replaces the fragment; the lambda captures
                            // the list and the export.
                            AppUtils.post(() -> this.showImportedWorkouts(workouts, export));
                            break;
                        default:
                            reportImportError("13", false);
                            showErrorScreen(13);
                    }
                    break;

                case 2:
                    switch (export.fileVersion) {
                        case 1:
                            // A sequence export must carry the sequence and a non-empty workout
                            // list. Each missing part has its own code, from 14 to 17.
                            ExportSequence exportedSequence = TabataStorage.parseSequence(json);
                            if (exportedSequence == null) {
                                reportImportError("14", false);
                                showErrorScreen(14);
                                return;
                            }

                            if (exportedSequence.sequence == null) {
                                reportImportError("15", false);
                                showErrorScreen(15);
                                return;
                            }

                            if (exportedSequence.workouts == null) {
                                reportImportError("16", false);
                                showErrorScreen(16);
                                return;
                            }

                            if (exportedSequence.workouts.isEmpty()) {
                                reportImportError("17", false);
                                showErrorScreen(17);
                                return;
                            }

                            // Order matters: the sequence comes first, then its workouts, and
                            // validateTabatas resolves the sequence's ids against this same list.
                            // Duplicates are collapsed during validation, so a workout exported
                            // twice keeps its first position.
                            ArrayList<Tabata> workouts = new ArrayList<>();
                            workouts.add(exportedSequence.sequence);
                            workouts.addAll(exportedSequence.workouts);
                            validateTabatas(workouts, false);

                            // A sequence needs itself plus at least one surviving workout. For
                            // example, if both workouts of a two-workout sequence are dropped, one
                            // entry remains and code 18 follows.
                            if (workouts.size() < 2) {
                                reportImportError("18", false);
                                showErrorScreen(18);
                                return;
                            }

                            // Confirms that some surviving entry still references more than one
                            // workout. Without this check, a list of plain workouts whose sequence
                            // entry was dropped would pass the size check above.
                            boolean foundSequence = false;
                            for (Tabata workout : workouts) {
                                if (workout != null && workout.sequenceIds != null && workout.hasSequence() &&
                                        workout.sequenceIds.size() > 1) {
                                    foundSequence = true;
                                    break;
                                }
                            }

                            if (!foundSequence) {
                                reportImportError("19", false);
                                showErrorScreen(19);
                                return;
                            }

                            AppUtils.post(() -> this.showImportedSequences(workouts, export));
                            break;
                        default:
                            reportImportError("20", false);
                            showErrorScreen(20);
                    }
                    break;

                case 3:
                    switch (export.fileVersion) {
                        case 1:
                            // Parses the backup body; a null result gives code 21.
                            ExportBackup exportedBackup = TabataStorage.parseBackup(json);
                            if (exportedBackup == null) {
                                reportImportError("21", false);
                                showErrorScreen(21);
                                return;
                            }

                            // Code 22 is used only when all three sections are null. Sections that
                            // are present but empty pass here and are skipped below, so the import
                            // screen can open with nothing cached.
                            if (exportedBackup.workouts == null && exportedBackup.settings == null &&
                                    exportedBackup.statistics == null) {
                                reportImportError("22", false);
                                showErrorScreen(22);
                                return;
                            }

                            // Copied into an ArrayList because validateTabatas takes that type and
                            // removes entries from it in place. keepFavorites is true only here,
                            // so favourites survive a backup import. No size check follows
                            // validation, so a list that validation emptied is still cached.
                            if (exportedBackup.workouts != null && !exportedBackup.workouts.isEmpty()) {
                                ArrayList<Tabata> workouts = new ArrayList<>(exportedBackup.workouts);
                                validateTabatas(workouts, true);
                                ImportCache.getInstance().setWorkouts(workouts);
                            }

                            if (exportedBackup.settings != null && !exportedBackup.settings.isEmpty()) {
                                // Settings and statistics are cached as HashMap copies as they
                                // are; validateSettings is not applied to these maps.
                                HashMap<String, String> settings = new HashMap<>(exportedBackup.settings);
                                ImportCache.getInstance().setSettings(settings);
                            }

                            if (exportedBackup.statistics != null && !exportedBackup.statistics.isEmpty()) {
                                HashMap<String, String> statistics = new HashMap<>(exportedBackup.statistics);
                                ImportCache.getInstance().setStatistics(statistics);
                            }

                            // All backup data is already in ImportCache, so the posted call only
                            // swaps the fragment.
                            AppUtils.post(() -> this.showImportedBackup(export));
                            break;
                        default:
                            reportImportError("23", false);
                            showErrorScreen(23);
                    }
                    break;

                default:
                    reportImportError("24", false);
                    showErrorScreen(24);
            }
        } catch (Throwable t) {
            // Any exception anywhere in the chain, parsing included, lands here with its simple
            // class name appended, for example "25.NullPointerException".
            reportImportError("25." + t.getClass().getSimpleName(), false);
            showErrorScreen(25);
        }
    }

    /**
     * Runs on the main thread after a successful workout import. The workouts reach ImportCache
     * only here, so a call made while paused caches nothing, shows nothing and leaves orientation
     * locked. ImportFragment receives only the export type and reads its data from the cache,
     * which is why the store comes before the replace.
     */
    private void showImportedWorkouts(ArrayList<Tabata> workouts, Export export) {
        if (resumed) {
            try {
                unlockOrientation();
                ImportCache.getInstance().setWorkouts(workouts);
                FragmentHelper.replaceFragment(
                        getSupportFragmentManager(), R.id.content,
                        ImportFragment.newInstance(export.type), null
                );
            } catch (Throwable t) {
                Analytics.logExceptionWithResId("1409", t, R.string.message_unknown_error);
            }
        }
    }

    /**
     * Same flow as showImportedWorkouts, for a list that starts with the sequence. ImportFragment
     * tells the two cases apart by the type it is given.
     */
    private void showImportedSequences(ArrayList<Tabata> sequences, Export export) {
        if (resumed) {
            try {
                unlockOrientation();
                ImportCache.getInstance().setWorkouts(sequences);
                FragmentHelper.replaceFragment(
                        getSupportFragmentManager(), R.id.content,
                        ImportFragment.newInstance(export.type), null
                );
            } catch (Throwable t) {
                Analytics.logExceptionWithResId("1410", t, R.string.message_unknown_error);
            }
        }
    }

    /**
     * The backup was already cached on the worker thread, so only the unlock and the fragment swap
     * remain.
     */
    private void showImportedBackup(Export export) {
        if (resumed) {
            try {
                unlockOrientation();
                FragmentHelper.replaceFragment(
                        getSupportFragmentManager(), R.id.content,
                        ImportFragment.newInstance(export.type), null
                );
            } catch (Throwable t) {
                Analytics.logExceptionWithResId("1411", t, R.string.message_unknown_error);
            }
        }
    }

    /**
     * Repairs the list in place. It collapses duplicates, then for each tabata truncates text,
     * clears invalid URLs, clamps numbers to ranges from resources, checks sequence references and
     * prunes per-set texts. Finally it rebuilds the intervals to enforce the total-time and count
     * limits. Tabatas that cannot be repaired go into a set and are removed after the loop,
     * because removing them during the for-each would throw ConcurrentModificationException.
     * isFavorite is cleared unless keepFavorites is true.
     */
    private void validateTabatas(ArrayList<Tabata> workouts, boolean keepFavorites) {
        // A null or empty list is only logged with code 26 and returned unchanged; callers check
        // the list size themselves.
        if (workouts == null || workouts.isEmpty()) {
            reportImportError("26", false);
            return;
        }

        LinkedHashSet<Tabata> workoutsToRemove = new LinkedHashSet<>();
        // All limits are read from integer resources once per call, so changing a range means
        // editing the resource, not this method.
        int MAX_TABATA_TITLE_LENGTH = ResourceUtils.getInteger(R.integer.max_tabata_title_length);
        int MAX_INTERVAL_DESCRIPTION_LENGTH = ResourceUtils.getInteger(R.integer.max_interval_description_length);
        int MAX_INTERVAL_URL_LENGTH = ResourceUtils.getInteger(R.integer.max_interval_url_length);
        int MAX_TABATA_NOTES_LENGTH = ResourceUtils.getInteger(R.integer.max_tabata_notes_length);
        int PREPARE_MIN_VALUE = ResourceUtils.getInteger(R.integer.prepare_min_value);
        int PREPARE_MAX_VALUE = ResourceUtils.getInteger(R.integer.prepare_max_value);
        int WORK_MIN_VALUE = ResourceUtils.getInteger(R.integer.work_min_value);
        int WORK_MAX_VALUE = ResourceUtils.getInteger(R.integer.work_max_value);
        int WORK_REPS_COUNT_MIN_VALUE = ResourceUtils.getInteger(R.integer.work_reps_count_min_value);
        int WORK_REPS_COUNT_MAX_VALUE = ResourceUtils.getInteger(R.integer.work_reps_count_max_value);
        int WORK_REPS_BPM_MIN_VALUE = ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value);
        int WORK_REPS_BPM_MAX_VALUE = ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value);
        int REST_MIN_VALUE = ResourceUtils.getInteger(R.integer.rest_min_value);
        int REST_MAX_VALUE = ResourceUtils.getInteger(R.integer.rest_max_value);
        int REST_REPS_COUNT_MIN_VALUE = ResourceUtils.getInteger(R.integer.rest_reps_count_min_value);
        int REST_REPS_COUNT_MAX_VALUE = ResourceUtils.getInteger(R.integer.rest_reps_count_max_value);
        int REST_REPS_BPM_MIN_VALUE = ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value);
        int REST_REPS_BPM_MAX_VALUE = ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value);
        int CYCLES_MIN_VALUE = ResourceUtils.getInteger(R.integer.cycles_min_value);
        int CYCLES_MAX_VALUE = ResourceUtils.getInteger(R.integer.cycles_max_value);
        int TABATAS_COUNT_MIN_VALUE = ResourceUtils.getInteger(R.integer.tabatas_count_min_value);
        int TABATAS_COUNT_MAX_VALUE = ResourceUtils.getInteger(R.integer.tabatas_count_max_value);
        int REST_BETWEEN_TABATAS_MIN_VALUE = ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value);
        int REST_BETWEEN_TABATAS_MAX_VALUE = ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value);
        int COOL_DOWN_MIN_VALUE = ResourceUtils.getInteger(R.integer.cool_down_min_value);
        int COOL_DOWN_MAX_VALUE = ResourceUtils.getInteger(R.integer.cool_down_max_value);
        int COLORS_LENGTH = ColorHelper.getBgColors().length;
        int MAX_WORKOUT_TOTAL_TIME = ResourceUtils.getInteger(R.integer.max_workout_total_time);
        int MAX_WORKOUT_INTERVALS_COUNT = ResourceUtils.getInteger(R.integer.max_workout_intervals_count);
        // Colour ids index the background palette, so the valid range is 0 to its length minus
        // one. With a 12-colour palette, a colorId of 15 becomes 11 and a negative one becomes 0.
        int MAX_COLOR_ID_VALUE = COLORS_LENGTH - 1;

        // Duplicates are judged by Tabata's equals and hashCode. The LinkedHashSet keeps the first
        // occurrence in the original order, so [A, B, A] becomes [A, B], with one log entry and
        // one toast. A list with a single entry skips this step.
        if (workouts.size() > 1) {
            LinkedHashSet<Tabata> workoutsWithoutDuplicates = new LinkedHashSet<>(new ArrayList<>(workouts));
            if (workouts.size() > workoutsWithoutDuplicates.size()) {
                logWorkoutsToRemove("1");
                ToastUtils.showToast(R.string.import_error_workout_deleted);
            }
            workouts.clear();
            workouts.addAll(workoutsWithoutDuplicates);
        }

        // Labelled so that the interval loop can jump straight to the next tabata once it finds a
        // null interval.
        tabataLoop:
        for (Tabata tabata : workouts) {
            // Null entries are recorded as null. The set accepts null, so the final removeAll
            // removes every null in the list.
            if (tabata == null) {
                workoutsToRemove.add(null);
                continue;
            }

            // A tabata without a title cannot be repaired and is dropped. An overlong title is cut
            // instead: a 60-character title with a limit of 50 keeps its first 50 characters.
            if (AppUtils.isEmpty(tabata.title)) {
                workoutsToRemove.add(tabata);
                continue;
            } else if (tabata.title.length() > MAX_TABATA_TITLE_LENGTH) {
                tabata.title = tabata.title.substring(0, MAX_TABATA_TITLE_LENGTH);
            }

            // Overlong work and rest descriptions are cut to the shared description limit; they
            // never cause removal.
            if (tabata.workDescription != null && tabata.hasWorkDescription()) {
                if (tabata.workDescription.length() > MAX_INTERVAL_DESCRIPTION_LENGTH) {
                    tabata.workDescription = tabata.workDescription.substring(0, MAX_INTERVAL_DESCRIPTION_LENGTH);
                }
            }

            if (tabata.restDescription != null && tabata.hasRestDescription()) {
                if (tabata.restDescription.length() > MAX_INTERVAL_DESCRIPTION_LENGTH) {
                    tabata.restDescription = tabata.restDescription.substring(0, MAX_INTERVAL_DESCRIPTION_LENGTH);
                }
            }

            // An image URL must pass URLUtil.isNetworkUrl, meaning http or https, and must match
            // Patterns.WEB_URL. A URL that fails either test is cleared and the workout is kept. A
            // valid but overlong URL is cut to the limit, and the shortened string is not checked
            // again.
            if (tabata.workUrl != null && tabata.hasWorkImage()) {
                if (!URLUtil.isNetworkUrl(tabata.workUrl) || !Patterns.WEB_URL.matcher(tabata.workUrl).matches()) {
                    tabata.workUrl = null;
                } else if (tabata.workUrl.length() > MAX_INTERVAL_URL_LENGTH) {
                    tabata.workUrl = tabata.workUrl.substring(0, MAX_INTERVAL_URL_LENGTH);
                }
            }

            if (tabata.restUrl != null && tabata.hasRestImage()) {
                if (!URLUtil.isNetworkUrl(tabata.restUrl) || !Patterns.WEB_URL.matcher(tabata.restUrl).matches()) {
                    tabata.restUrl = null;
                } else if (tabata.restUrl.length() > MAX_INTERVAL_URL_LENGTH) {
                    tabata.restUrl = tabata.restUrl.substring(0, MAX_INTERVAL_URL_LENGTH);
                }
            }

            // clamp forces every numeric field into its range and logs each change to Analytics.
            // An out-of-range value never causes removal on its own.
            tabata.prepare = clamp(tabata.prepare, PREPARE_MIN_VALUE, PREPARE_MAX_VALUE);
            tabata.work = clamp(tabata.work, WORK_MIN_VALUE, WORK_MAX_VALUE);
            tabata.workReps = clamp(tabata.workReps, WORK_REPS_COUNT_MIN_VALUE, WORK_REPS_COUNT_MAX_VALUE);
            tabata.workBpm = clamp(tabata.workBpm, WORK_REPS_BPM_MIN_VALUE, WORK_REPS_BPM_MAX_VALUE);
            tabata.rest = clamp(tabata.rest, REST_MIN_VALUE, REST_MAX_VALUE);
            tabata.restReps = clamp(tabata.restReps, REST_REPS_COUNT_MIN_VALUE, REST_REPS_COUNT_MAX_VALUE);
            tabata.restBpm = clamp(tabata.restBpm, REST_REPS_BPM_MIN_VALUE, REST_REPS_BPM_MAX_VALUE);
            tabata.cycles = clamp(tabata.cycles, CYCLES_MIN_VALUE, CYCLES_MAX_VALUE);
            tabata.tabatasCount = clamp(tabata.tabatasCount, TABATAS_COUNT_MIN_VALUE, TABATAS_COUNT_MAX_VALUE);
            tabata.restBetweenTabatas = clamp(tabata.restBetweenTabatas, REST_BETWEEN_TABATAS_MIN_VALUE, REST_BETWEEN_TABATAS_MAX_VALUE);
            tabata.coolDown = clamp(tabata.coolDown, COOL_DOWN_MIN_VALUE, COOL_DOWN_MAX_VALUE);
            tabata.colorId = clamp(tabata.colorId, 0, MAX_COLOR_ID_VALUE);

            // Interval limits are read only for tabatas that actually have custom intervals.
            if (tabata.intervals != null && tabata.hasIntervals()) {
                int INTERVAL_MIN_VALUE = ResourceUtils.getInteger(R.integer.interval_min_value);
                int INTERVAL_MAX_VALUE = ResourceUtils.getInteger(R.integer.interval_max_value);
                int INTERVAL_REPS_COUNT_MIN_VALUE = ResourceUtils.getInteger(R.integer.interval_reps_count_min_value);
                int INTERVAL_REPS_COUNT_MAX_VALUE = ResourceUtils.getInteger(R.integer.interval_reps_count_max_value);
                int INTERVAL_REPS_BPM_MIN_VALUE = ResourceUtils.getInteger(R.integer.interval_reps_bpm_min_value);
                int INTERVAL_REPS_BPM_MAX_VALUE = ResourceUtils.getInteger(R.integer.interval_reps_bpm_max_value);

                for (Interval interval : tabata.intervals) {
                    // A null interval drops the whole tabata. The labelled continue skips every
                    // later check for it, including the intervalsSetsCount clamp.
                    if (interval == null) {
                        workoutsToRemove.add(tabata);
                        continue tabataLoop;
                    }

                    // Interval types are limited to 0 through 4, so an unknown type snaps to the
                    // nearer end: 7 becomes 4 and -1 becomes 0.
                    interval.type = clamp(interval.type, 0, 4);
                    interval.time = clamp(interval.time, INTERVAL_MIN_VALUE, INTERVAL_MAX_VALUE);
                    interval.reps = clamp(interval.reps, INTERVAL_REPS_COUNT_MIN_VALUE, INTERVAL_REPS_COUNT_MAX_VALUE);
                    interval.bpm = clamp(interval.bpm, INTERVAL_REPS_BPM_MIN_VALUE, INTERVAL_REPS_BPM_MAX_VALUE);

                    if (interval.description != null && interval.hasDescription()) {
                        if (interval.description.length() > MAX_INTERVAL_DESCRIPTION_LENGTH) {
                            interval.description = interval.description.substring(0, MAX_INTERVAL_DESCRIPTION_LENGTH);
                        }
                    }

                    if (interval.url != null && interval.hasImage()) {
                        if (!URLUtil.isNetworkUrl(interval.url) || !Patterns.WEB_URL.matcher(interval.url).matches()) {
                            interval.url = null;
                        } else if (interval.url.length() > MAX_INTERVAL_URL_LENGTH) {
                            interval.url = interval.url.substring(0, MAX_INTERVAL_URL_LENGTH);
                        }
                    }

                    // Runtime-only fields are reset so that imported data cannot preset them.
                    interval.workoutTitle = null;
                    interval.setDescription = null;
                    interval.setUrl = null;
                    interval.sequenceSetDescription = null;
                    interval.sequenceSetUrl = null;
                    interval.addSet = false;
                    interval.cycle = -1;
                    interval.cyclesCount = -1;
                    interval.tabata = -1;
                    interval.tabatasCount = -1;
                }
            }
            // The set count uses the same range as tabatasCount and is clamped for every tabata
            // that gets this far, with or without intervals.
            tabata.intervalsSetsCount = clamp(tabata.intervalsSetsCount, TABATAS_COUNT_MIN_VALUE, TABATAS_COUNT_MAX_VALUE);

            if (tabata.sequenceIds != null && tabata.hasSequence()) {
                // A sequence must reference at least two workouts; fewer drops it.
                if (tabata.sequenceIds.size() < 2) {
                    workoutsToRemove.add(tabata);
                    continue;
                }

                boolean hasAbsentWorkout = false;
                // Every id must equal the id of some non-null entry in the same list, the sequence
                // itself included. A null or unmatched id marks the sequence for removal. The loop
                // goes on after a miss, but the set records the tabata only once.
                for (Long id : tabata.sequenceIds) {
                    if (id == null) {
                        hasAbsentWorkout = true;
                        workoutsToRemove.add(tabata);
                    } else {
                        boolean workoutExist = false;
                        for (Tabata candidate : workouts) {
                            if (candidate != null && candidate.id == id) {
                                workoutExist = true;
                                break;
                            }
                        }
                        if (!workoutExist) {
                            hasAbsentWorkout = true;
                            workoutsToRemove.add(tabata);
                        }
                    }
                }
                if (hasAbsentWorkout) {
                    continue;
                }
            }

            // Rest between workouts reuses the ordinary rest ranges for both time and reps.
            tabata.restBetweenWorkoutsTime = clamp(tabata.restBetweenWorkoutsTime, REST_MIN_VALUE, REST_MAX_VALUE);
            tabata.restBetweenWorkoutsReps = clamp(tabata.restBetweenWorkoutsReps, REST_REPS_COUNT_MIN_VALUE, REST_REPS_COUNT_MAX_VALUE);

            // An empty per-workout settings map becomes null. A non-empty map has invalid and
            // unknown keys removed in place by validateSettings.
            if (tabata.settings != null) {
                if (tabata.settings.isEmpty()) {
                    tabata.settings = null;
                } else {
                    validateSettings(tabata.settings);
                }
            }

            if (tabata.setDescriptions != null) {
                if (tabata.setDescriptions.isEmpty()) {
                    tabata.setDescriptions = null;
                } else {
                    // Which count limits the set keys depends on the structure: sequences and
                    // tabatas with custom intervals use intervalsSetsCount, plain tabatas use
                    // tabatasCount. With one set or fewer, no per-set text is kept.
                    int setsCount = tabata.hasSequence() || tabata.hasIntervals() ? tabata.intervalsSetsCount : tabata.tabatasCount;
                    if (setsCount > 1) {
                        HashMap<Integer, String> descriptions = new HashMap<>(setsCount);
                        // Keys above setsCount are dropped, there is no lower bound on keys, and
                        // null values or values rejected by AppUtils.isEmpty are skipped. With
                        // setsCount 3, {1: "Warm up", 2: null, 5: "Extra"} becomes {1: "Warm up"}.
                        for (Map.Entry<Integer, String> setDescription : tabata.setDescriptions.entrySet()) {
                            if (setDescription != null && setDescription.getKey() != null &&
                                    setDescription.getKey() <= setsCount) {
                                String text = setDescription.getValue();
                                if (text != null && !AppUtils.isEmpty(text)) {
                                    if (text.length() > MAX_INTERVAL_DESCRIPTION_LENGTH) {
                                        text = text.substring(0, MAX_INTERVAL_DESCRIPTION_LENGTH);
                                    }
                                    descriptions.put(setDescription.getKey(), text);
                                }
                            }
                        }
                        // A map left empty is stored as null, the same as an empty map that
                        // arrived that way.
                        if (descriptions.isEmpty()) {
                            descriptions = null;
                        }
                        tabata.setDescriptions = descriptions;
                    } else {
                        tabata.setDescriptions = null;
                    }
                }
            }

            if (tabata.setUrls != null) {
                if (tabata.setUrls.isEmpty()) {
                    tabata.setUrls = null;
                } else {
                    int setsCount = tabata.hasSequence() || tabata.hasIntervals() ? tabata.intervalsSetsCount : tabata.tabatasCount;
                    if (setsCount > 1) {
                        HashMap<Integer, String> urls = new HashMap<>(setsCount);
                        // Pruned like set descriptions, plus the isNetworkUrl and Patterns.WEB_URL
                        // checks. An invalid URL is skipped on its own rather than clearing the
                        // whole map.
                        for (Map.Entry<Integer, String> setUrl : tabata.setUrls.entrySet()) {
                            if (setUrl != null && setUrl.getKey() != null && setUrl.getKey() <= setsCount) {
                                String text = setUrl.getValue();
                                if (text != null && !AppUtils.isEmpty(text) && URLUtil.isNetworkUrl(text) &&
                                        Patterns.WEB_URL.matcher(text).matches()) {
                                    if (text.length() > MAX_INTERVAL_URL_LENGTH) {
                                        text = text.substring(0, MAX_INTERVAL_URL_LENGTH);
                                    }
                                    urls.put(setUrl.getKey(), text);
                                }
                            }
                        }
                        if (urls.isEmpty()) {
                            urls = null;
                        }
                        tabata.setUrls = urls;
                    } else {
                        tabata.setUrls = null;
                    }
                }
            }

            // Single workouts and sequences always arrive unfavourited; only backups keep the
            // flag.
            if (!keepFavorites) {
                tabata.isFavorite = false;
            }

            if (tabata.notes != null && tabata.hasNotes()) {
                if (tabata.notes.length() > MAX_TABATA_NOTES_LENGTH) {
                    tabata.notes = tabata.notes.substring(0, MAX_TABATA_NOTES_LENGTH);
                }
            }

            // Second sequence check: each referenced workout must be found and must have a title.
            // A miss is logged by findTabataById and drops the sequence. When the earlier sequence
            // check ran, no id here can be null, because a null id already skipped this tabata.
            if (tabata.hasSequence()) {
                for (int i = 0, size = tabata.sequenceIds.size(); i < size; i++) {
                    Long workoutId = tabata.sequenceIds.get(i);
                    Tabata workout = findTabataById(workoutId, workouts);
                    if (workout == null || AppUtils.isEmpty(workout.title)) {
                        workoutsToRemove.add(tabata);
                        break;
                    }
                }
            }

            // Builds the runtime interval list from the whole workout list, the tabata and its own
            // skip-rest and legacy rest-between-sets preferences. A null or empty result means the
            // tabata cannot run, and it is dropped.
            ArrayList<Interval> intervals = WorkoutManager.buildIntervalsFromTabata(
                    workouts, tabata, AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata),
                    AppPreferences.isSkipLastSetRest(tabata), AppPreferences.isLegacyRestBetweenSetsFor(tabata)
            );
            if (intervals == null || intervals.isEmpty()) {
                workoutsToRemove.add(tabata);
            } else {
                // Drops workouts over the total-time or interval-count limit. The count compared
                // is the list size minus one, so 501 built intervals count as 500 and pass a limit
                // of 500.
                int totalTime = TabataIntervals.calculateIntervalsTime(intervals, 1, false, false);
                int intervalsCount = intervals.size() - 1;
                if (totalTime > MAX_WORKOUT_TOTAL_TIME || intervalsCount > MAX_WORKOUT_INTERVALS_COUNT) {
                    workoutsToRemove.add(tabata);
                }
            }
        }

        // Removal happens once, after the loop, with one log entry and one toast however many
        // tabatas were dropped. removeAll removes every occurrence, nulls included.
        if (!workoutsToRemove.isEmpty()) {
            workouts.removeAll(workoutsToRemove);
            logWorkoutsToRemove("2");
            ToastUtils.showToast(R.string.import_error_workout_deleted);
        }
    }

    /**
     * Returns value limited to the range from min to max and logs each change with the old value
     * and both bounds. For example, clamp(500, 1, 300) logs "Changed to max value; old 500, min 1,
     * max 300" and returns 300. A value already in range is returned without logging.
     */
    private int clamp(int value, int min, int max) {
        if (value < min) {
            Analytics.logViewItem("c_import_validation_value_changed",
                    "Changed to min value; old " + value + ", min " + min + ", max " + max);
            return min;
        }

        if (value > max) {
            Analytics.logViewItem("c_import_validation_value_changed",
                    "Changed to max value; old " + value + ", min " + min + ", max " + max);
            return max;
        }

        return value;
    }

    /**
     * Checks each entry of a per-workout settings map against the kind of value its key allows.
     * The four kinds are boolean text, a member of a string-array resource, an int within resource
     * bounds, and the two-range text checked by RandomSoundTimePreference. Failing keys, null keys
     * and unknown keys are collected and removed after the loop, so the HashMap is never changed
     * while it is being iterated.
     */
    private void validateSettings(HashMap<String, String> settings) {
        if (settings == null || settings.isEmpty()) {
            reportImportError("27", false);
            return;
        }

        LinkedHashSet<String> keysToRemove = new LinkedHashSet<>();
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            if (setting == null) {
                continue;
            }

            String key = setting.getKey();
            String value = setting.getValue();

            // A null key matches no preference and is removed.
            if (key == null) {
                keysToRemove.add(null);
            } else if (key.equals(AppPreferences.workoutSkipLastRestBeforeRestBetweenSets)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSkipLastRest)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.KEY_WORKOUT_USE_LEGACY_REST_BETWEEN_SETS_LOGIC)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutMinutes)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutBackground)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutDontShowIntervalName)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutDontShowIntervalNumber)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutDisableIntervalsClick)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutHideIntervalsList)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutTimerSize)) {
                // A list-type setting is valid only if its text exactly matches one entry of the
                // matching entry-values array. The match is case-sensitive.
                if (!isInArray(R.array.entry_values_timer_size, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutUseCondensedFont)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutElapsedTime)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutElapsedTotalTime)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutElapsedReps)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.KEY_WORKOUT_TOP_LEFT_BUTTON)) {
                if (!isInArray(R.array.entry_values_top_left_button, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.KEY_WORKOUT_TOP_RIGHT_BUTTON)) {
                if (!isInArray(R.array.entry_values_top_right_button, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.KEY_WORKOUT_BOTTOM_LEFT_BUTTON)) {
                if (!isInArray(R.array.entry_values_bottom_left_button, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.KEY_WORKOUT_BOTTOM_RIGHT_BUTTON)) {
                if (!isInArray(R.array.entry_values_bottom_right_button, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.KEY_WORKOUT_TAP_ON_SCREEN_ACTION)) {
                if (!isInArray(R.array.entry_values_tap_on_screen_action, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutLongPress)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutLockNotificationButtons)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutPauseAfterEachInterval)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutPrevNextDelay)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutPrevNextDelayTime)) {
                // A numeric setting stored as text must parse as an int within the resource
                // bounds, inclusive at both ends.
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.prev_next_delay_time_min_value),
                        ResourceUtils.getInteger(R.integer.prev_next_delay_time_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutPrevNextDelayIgnoreReps)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutPrevNextDelayCountdown)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutCyclesForCustomIntervals)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.KEY_WORKOUT_CANCEL_TABATA_DIALOG)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutShowProgressBar)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutOpenTimerScreenAfterFinish)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSound)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundPrepare)) {
                if (!isInArray(R.array.entry_values_sound_prepare, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundWork)) {
                if (!isInArray(R.array.entry_values_sound_work, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.WORKOUT_SOUND_REST_KEY)) {
                if (!isInArray(R.array.entry_values_sound_rest, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundRestBetweenTabatas)) {
                if (!isInArray(R.array.entry_values_sound_rest_between_tabatas, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundCoolDown)) {
                if (!isInArray(R.array.entry_values_sound_cool_down, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundPrevNext)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundFinish)) {
                if (!isInArray(R.array.entry_values_sound_finish, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundLastSecondsEach)) {
                if (!isInArray(R.array.entry_values_sound_last_seconds, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundLastSecondsEachTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundLastSecondsWork)) {
                if (!isInArray(R.array.entry_values_sound_last_seconds, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundLastSecondsWorkTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutSoundHalfwayEachKey)) {
                if (!isInArray(R.array.entry_values_sound_halfway, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutSoundHalfwayWorkKey)) {
                if (!isInArray(R.array.entry_values_sound_halfway, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundTimeLeftEach)) {
                if (!isInArray(R.array.entry_values_sound_halfway, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundTimeLeftEachTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_time_left_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_left_each_time_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundTimeLeftWork)) {
                if (!isInArray(R.array.entry_values_sound_halfway, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundTimeLeftWorkTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_time_left_work_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_left_work_time_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundTimeEveryEach)) {
                if (!isInArray(R.array.entry_values_sound_halfway, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundTimeEveryEachTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_time_every_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_every_each_time_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundTimeEveryWork)) {
                if (!isInArray(R.array.entry_values_sound_halfway, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundTimeEveryWorkTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_time_every_work_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_every_work_time_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutSoundRandomEachKey)) {
                if (!isInArray(R.array.entry_values_sound_random, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutSoundRandomEachTime)) {
                // Random sound timing holds two ranges, each with its own min and max resource,
                // and RandomSoundTimePreference.isValidRange checks them together.
                if (!RandomSoundTimePreference.isValidRange(value,
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_1_min_value),
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_1_max_value),
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_2_min_value),
                        ResourceUtils.getInteger(R.integer.sound_random_each_time_2_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutSoundRandomWork)) {
                if (!isInArray(R.array.entry_values_sound_random, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutSoundRandomWorkTime)) {
                if (!RandomSoundTimePreference.isValidRange(value,
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_1_min_value),
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_1_max_value),
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_2_min_value),
                        ResourceUtils.getInteger(R.integer.sound_random_work_time_2_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutSoundMetronomeEach)) {
                if (!isInArray(R.array.entry_values_sound_metronome, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutSoundMetronomeEachBpm)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_min_value),
                        ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutSoundMetronomeWork)) {
                if (!isInArray(R.array.entry_values_sound_metronome, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutSoundMetronomeWorkBpm)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_min_value),
                        ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutSoundMetronomeFast)) {
                if (!isInArray(R.array.entry_values_sound_metronome_fast, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutSoundMetronomeVolumePercent)) {
                if (!isInArray(R.array.entry_values_sound_media_stream_percent, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundEverySecondEach)) {
                if (!isInArray(R.array.entry_values_sound_every_second, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutSoundEverySecondWorkKey)) {
                if (!isInArray(R.array.entry_values_sound_every_second, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutSoundPause)) {
                if (!isInArray(R.array.entry_values_sound_halfway, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutSoundVoice)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceTts)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceCurrentInterval)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceCurrentIntervalNumber)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutVoiceCurrentIntervalTime)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutVoiceCurrentIntervalDescription)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceCurrentIntervalDontPronounceName)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceCurrentIntervalAnnounceOnlyIfHasDescription)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceCurrentIntervalWorkoutTitle)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceCurrentIntervalSetDescription)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceCurrentSet)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceCurrentCycle)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceLastCycle)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoicePrevNext)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceFinish)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceNextInterval)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceNextIntervalNumber)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceNextIntervalTime)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceNextIntervalDescription)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceNextIntervalDontPronounceName)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceNextIntervalAnnounceOnlyIfHasDescription)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceNextIntervalWorkoutTitle)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceNextIntervalSetDescription)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceNextIntervalUpNextTime)) {
                if (!isInArray(R.array.entry_values_voice_next_interval_up_next_time, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceNextIntervalAddNextWork)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceLastSecondsEach)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceLastSecondsEachTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value),
                        ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_max_value_tts))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceLastSecondsWork)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceLastSecondsWorkTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value),
                        ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_max_value_tts))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceHalfwayEach)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceHalfwayWork)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.WORKOUT_VOICE_TIME_LEFT_EACH_KEY)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.WORKOUT_VOICE_TIME_LEFT_EACH_TIME_KEY)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.voice_time_left_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.voice_time_left_each_time_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.WORKOUT_VOICE_TIME_LEFT_WORK_KEY)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.WORKOUT_VOICE_TIME_LEFT_WORK_TIME_KEY)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.voice_time_left_work_time_min_value),
                        ResourceUtils.getInteger(R.integer.voice_time_left_work_time_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceTimeEveryEach)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceTimeEveryEachTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.voice_time_every_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.voice_time_every_each_time_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.WORKOUT_VOICE_TIME_EVERY_WORK_KEY)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceTimeEveryWorkTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.voice_time_every_work_time_min_value),
                        ResourceUtils.getInteger(R.integer.voice_time_every_work_time_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceEverySecondEach)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceEverySecondWork)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceCountRepsEach)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoiceCountRepsWork)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVoicePause)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVibration)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVibrationStates)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVibrationPrevNext)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVibrationFinish)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVibrationLastSecondsEach)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVibrationLastSecondsEachTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_min_value),
                        ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVibrationLastSecondsWork)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVibrationLastSecondsWorkTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_min_value),
                        ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVibrationHalfwayEach)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVibrationHalfwayWork)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutVibrationTimeLeftEach)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutVibrationTimeLeftEachTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVibrationTimeLeftWork)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutVibrationTimeLeftWorkTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_min_value),
                        ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutVibrationTimeEveryEach)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutVibrationTimeEveryEachTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutVibrationTimeEveryWork)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.keyWorkoutVibrationTimeEveryWorkTime)) {
                if (!isIntInRange(value, ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_min_value),
                        ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_max_value))) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVibrationEverySecondEach)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVibrationEverySecondWork)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutVibrationPause)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutMusic)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutMusicPrepare)) {
                if (!isInArray(R.array.entry_values_music_prepare, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutMusicWork)) {
                if (!isInArray(R.array.entry_values_music_work, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutMusicRest)) {
                if (!isInArray(R.array.entry_values_music_rest, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutMusicRestBetweenTabatas)) {
                if (!isInArray(R.array.entry_values_music_rest, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutMusicCoolDown)) {
                if (!isInArray(R.array.entry_values_music_rest, value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutAndroidWear)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutGoogleFitKey)) {
                if (!isBooleanText(value)) {
                    keysToRemove.add(key);
                }
            } else if (key.equals(AppPreferences.workoutGoogleFitActivityKey)) {
                if (!isInArray(R.array.entry_values_google_fit_activity, value)) {
                    keysToRemove.add(key);
                }
            } else {
                // An unknown key is logged and removed rather than kept unchecked.
                logUndefinedSetting(key, "1");
                keysToRemove.add(key);
            }
        }

        // Each removed key is logged separately, but the user sees one toast.
        if (!keysToRemove.isEmpty()) {
            for (String key : keysToRemove) {
                settings.remove(key);
                logRemovedWorkoutPref(key, "1");
            }
            ToastUtils.showToast(R.string.import_error_workout_setting_deleted);
        }
    }

    /**
     * Accepts only "true" or "false" in any letter case: "TRUE" and "False" pass, while "1" or
     * "yes" fail. Text that AppUtils.isEmpty rejects is refused before any comparison.
     */
    public static boolean isBooleanText(String text) {
        if (AppUtils.isEmpty(text)) {
            return false;
        }

        return trueText.equalsIgnoreCase(text) || falseText.equalsIgnoreCase(text);
    }

    /**
     * True only when text exactly equals one of the array's strings. The resource array is loaded
     * again on every call.
     */
    public static boolean isInArray(int arrayId, String text) {
        if (AppUtils.isEmpty(text)) {
            return false;
        }

        String[] array = ResourceUtils.getStringArray(arrayId);
        return Arrays.asList(array).contains(text);
    }

    /**
     * Uses Integer.parseInt, so surrounding spaces, decimals and numbers beyond int range fail and
     * are logged to Analytics. With bounds 5 and 30, "12" passes, while "40" and " 12" fail. Both
     * bounds are inclusive.
     */
    public static boolean isIntInRange(String intString, int min, int max) {
        if (AppUtils.isEmpty(intString)) {
            return false;
        }

        int intValue;
        try {
            intValue = Integer.parseInt(intString);
        } catch (NumberFormatException e) {
            Logger.error(e);
            Analytics.logException("1312", e);
            return false;
        }

        return intValue >= min && intValue <= max;
    }

    /**
     * Linear search that returns the first non-null entry with a matching id. If none matches, it
     * logs a not-found event and returns null. A caller holding a Long unboxes it in the call, so
     * that value must not be null.
     */
    public static Tabata findTabataById(long id, ArrayList<Tabata> workouts) {
        for (Tabata tabata : workouts) {
            if (tabata != null && tabata.id == id) {
                return tabata;
            }
        }

        logTabataNotFound("1");
        return null;
    }

    /**
     * Callable from the worker thread: it clears the cache at once and posts the error fragment to
     * the main thread. If the activity is paused when the post runs, showErrorFragment shows
     * nothing.
     */
    public void showErrorScreen(final int errorId) {
        ImportCache.getInstance().clear();
        AppUtils.post(() -> this.showErrorFragment(errorId));
    }

    /**
     * Unlocks orientation and shows ImportErrorFragment with the numeric code from importData.
     * Nothing happens when the activity is not resumed.
     */
    private void showErrorFragment(int errorId) {
        if (resumed) {
            try {
                unlockOrientation();
                FragmentHelper.replaceFragment(
                        getSupportFragmentManager(), R.id.content,
                        ImportErrorFragment.newInstance(errorId), null
                );
            } catch (Throwable t) {
                Analytics.logExceptionWithResId("1408", t, R.string.message_unknown_error);
            }
        }
    }

    /**
     * In debug builds with frame monitoring enabled, the first counter check runs after five
     * seconds. resumed becomes true only after super.onResume has run.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ActivityFrameMetricsMonitor.isEnabled() && AppUtils.isDebug()) {
            scheduleCounterUpdate(5000);
        }
        resumed = true;
    }

    /**
     * resumed is cleared before super.onPause, so callbacks that run later skip fragment
     * transactions. Pending counter checks are cancelled as well.
     */
    @Override
    protected void onPause() {
        resumed = false;
        cancelCounterUpdate();
        super.onPause();
    }

    /**
     * Posts the counter check after the given delay unless the frame-metrics sample is already
     * full, which ends the polling.
     */
    private void scheduleCounterUpdate(long millis) {
        if (!ActivityFrameMetricsMonitor.isSampleFull()) {
            if (counterUpdater == null) {
                counterUpdater = () -> this.updateCounter();
            }
            AppUtils.postDelayed(counterUpdater, millis);
        }
    }

    /**
     * When frame metrics report poor performance, writes the marker text and checks again after 80
     * ms; otherwise checks again after 30 seconds. Polling stops once the sample is full or the
     * view is null.
     */
    private void updateCounter() {
        if (counter != null) {
            boolean shouldShowText = ActivityFrameMetricsMonitor.isPerformancePoor();
            if (shouldShowText) {
                counter.setText("1");
            }
            scheduleCounterUpdate(shouldShowText ? 80 : 30000);
        }
    }

    /**
     * Removes pending posts of the shared Runnable. There is nothing to remove if it was never
     * created.
     */
    private void cancelCounterUpdate() {
        if (counterUpdater != null) {
            AppUtils.removeCallbacks(counterUpdater);
        }
    }

    /**
     * SCREEN_ORIENTATION_LOCKED keeps the current orientation. A failure is logged, not thrown, so
     * loading goes on.
     */
    private void lockOrientation() {
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } catch (Throwable t) {
            Analytics.logException("1428", t);
        }
    }

    /**
     * SCREEN_ORIENTATION_UNSPECIFIED hands orientation back to the system; called before each
     * fragment swap.
     */
    private void unlockOrientation() {
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Throwable t) {
            Analytics.logException("1412", t);
        }
    }

    /**
     * Callable from the worker thread, since the logging and optional toast are posted to the main
     * thread. Every caller in this activity passes false, so only the log entry and the Analytics
     * report happen.
     */
    public static void reportImportError(final String errorCode, final boolean showErrorToast) {
        AppUtils.post(() -> logImportError(errorCode, showErrorToast));
    }

    /**
     * Wraps the code in an Exception, so Analytics records a message such as "import error in
     * method 8".
     */
    private static void logImportError(String errorCode, boolean showErrorToast) {
        String message = "import error in method " + errorCode;
        Logger.logDebug(message);
        Analytics.logException("1229", new Exception(message));
        if (showErrorToast) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    /**
     * This helper and the three after it each build a message with their method tag, write it to
     * the debug log and report it to Analytics as a new Exception under their own tag.
     */
    private static void logTabataNotFound(String method) {
        String message = "tabata not found in method " + method;
        Logger.logDebug(message);
        Analytics.logException("1267", new Exception(message));
    }

    private static void logUndefinedSetting(String key, String method) {
        String message = "workout setting with key " + key + " is not defined in method " + method;
        Logger.logDebug(message);
        Analytics.logException("1313", new Exception(message));
    }

    private static void logWorkoutsToRemove(String method) {
        String message = "has workouts to remove in method " + method;
        Logger.logDebug(message);
        Analytics.logException("1316", new Exception(message));
    }

    private static void logRemovedWorkoutPref(String key, String method) {
        String message = "workout pref with key " + key + " removed in method " + method;
        Logger.logDebug(message);
        Analytics.logException("1317", new Exception(message));
    }
}
