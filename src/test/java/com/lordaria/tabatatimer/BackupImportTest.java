/*
 * Checks under Robolectric how an imported backup restores workouts, settings and statistics, and
 * how it keeps current values when a value is bad. A backup comes from a real export through the
 * settings screen or from a JSON string shared as a file with share. It is then opened in
 * ImportActivity and confirmed with pressImport. When workouts are already stored, the
 * ImportReplaceDialog child of the ImportFragment decides: the positive button replaces and the
 * negative one adds. The round-trip test changes every exported value, imports the result, and
 * exports again through BackupExportFragment.buildBackupContent to compare key by key.
 */
package com.lordaria.tabatatimer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.ImportActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.dialog.ImportReplaceDialog;
import com.lordaria.tabatatimer.ui.dialog.SoundSettingsDialog;
import com.lordaria.tabatatimer.ui.dialog.WorkoutsListShortcutDialog;
import com.lordaria.tabatatimer.ui.fragment.BackupExportFragment;
import com.lordaria.tabatatimer.ui.fragment.ImportFragment;
import com.lordaria.tabatatimer.util.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import static com.lordaria.tabatatimer.Steps.app;
import static com.lordaria.tabatatimer.Steps.content;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.onlyWorkouts;
import static com.lordaria.tabatatimer.Steps.open;
import static com.lordaria.tabatatimer.Steps.openList;
import static com.lordaria.tabatatimer.Steps.premium;
import static com.lordaria.tabatatimer.Steps.press;
import static com.lordaria.tabatatimer.Steps.pressImport;
import static com.lordaria.tabatatimer.Steps.resource;
import static com.lordaria.tabatatimer.Steps.share;
import static com.lordaria.tabatatimer.Steps.sharedStream;
import static com.lordaria.tabatatimer.Steps.start;
import static com.lordaria.tabatatimer.Steps.tap;
import static com.lordaria.tabatatimer.Steps.workoutJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** A backup comes in with its workouts, settings and statistics. */
@RunWith(RobolectricTestRunner.class)
public class BackupImportTest {

    @Rule
    public final NewProcess process = new NewProcess();

    @Test
    public void importsABackupWithItsSettings() throws Exception {
        premium();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        onlyWorkouts(TabataStorage.parseWorkout(resource("sample.workout")).workout);
        AppPreferences.setWork("45");
        AppPreferences.setMinutes(true);
        // Three distinct values set before the export and reset below; the import must bring back
        // work 45, minutes on and 12 cycles.
        AppPreferences.setTotalCyclesCount(null, 12);

        Recorded recorded = Recorded.mark();
        SettingsActivity settings = start(SettingsActivity.class);
        tap(settings, R.string.key_backup_export);
        tap(settings, R.string.key_backup_export_file_to_send);
        // The settings screen's dialogs are framework android.app.DialogFragment instances, unlike
        // the androidx ones of the import preview, hence the full class name.
        press((android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag("tag_export_options"), DialogInterface.BUTTON_POSITIVE);
        android.app.DialogFragment notice = (android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag("tag_share_local_files");
        if (notice != null) press(notice, DialogInterface.BUTTON_POSITIVE);
        Uri backup = sharedStream(settings);
        assertTrue(backup.getPath().endsWith(".backup"));

        AppPreferences.setWork("30");
        AppPreferences.setMinutes(false);
        AppPreferences.setTotalCyclesCount(null, 0);
        // A stored workout (id 50) makes the import ask whether to replace or add. The positive
        // press below replaces it, leaving only the backup's workout.
        onlyWorkouts(TabataStorage.parseWorkout("{\"workout\":" + workoutJson(50, "Other") + "}").workout);

        ImportActivity screen = open(backup);
        assertEquals(screen.getString(R.string.import_backup), screen.getSupportActionBar().getTitle());
        // Nothing was unticked at export, so the preview names settings, statistics and workouts
        // together.
        assertEquals(screen.getString(R.string.import_settings_statistics_workouts),
                ((TextView) content(screen).getView().findViewById(R.id.settings)).getText().toString());
        ImportFragment preview = pressImport(screen);
        press((ImportReplaceDialog) preview.getChildFragmentManager().getFragments().get(0), DialogInterface.BUTTON_POSITIVE);

        assertTrue(screen.isFinishing());
        assertEquals(1, TabataStorage.getCount());
        assertEquals("Morning tabata", TabataStorage.getTabatas().get(0).title);
        assertEquals("45", AppPreferences.getWork2());
        assertTrue(AppPreferences.isMinutes());
        assertEquals(12, AppPreferences.getTotalCyclesCount());
        recorded.assertNoException();
    }

    /**
     * Every setting and statistic a backup carries comes back under its own key: a backup whose every flag is
     * flipped, every number moved and every list value changed to the list's next one is restored, and exporting
     * again gives the same values.
     */
    @Test
    public void restoresEverySettingItCarries() throws Exception {
        premium();
        onlyWorkouts();
        Gson gson = new Gson();
        Context context = app();
        // The backup text the export would build; only its settings and statistics sections are
        // changed and compared.
        JsonObject file = gson.fromJson(BackupExportFragment.buildBackupContent(false, true, true), JsonObject.class);
        Map<String, String> wanted = new TreeMap<>();
        int changed = 0;
        for (String section : Arrays.asList("settings", "statistics")) {
            JsonObject values = file.getAsJsonObject(section);
            for (String key : values.keySet()) {
                String value = values.get(key).isJsonNull() ? null : values.get(key).getAsString();
                // A key with an array resource entry_values_<key> is a list setting and moves to
                // the list's next entry, wrapping at the end. For entries [a, b, c], c becomes a.
                // A value missing from the list has index -1 and becomes the first entry.
                int choices = context.getResources().getIdentifier("entry_values_" + key, "array", context.getPackageName());
                if (choices != 0) {
                    List<String> entries = Arrays.asList(context.getResources().getStringArray(choices));
                    value = entries.get((entries.indexOf(value) + 1) % entries.size());
                } else if ("true".equals(value) || "false".equals(value)) {
                    value = String.valueOf(!Boolean.parseBoolean(value));
                } else if (value != null && value.matches("\\d+")) {
                    value = String.valueOf(Integer.parseInt(value) + (Integer.parseInt(value) > 1 ? -1 : 1));
                }
                if (!java.util.Objects.equals(value, values.get(key).isJsonNull() ? null : values.get(key).getAsString())) changed++;
                values.addProperty(key, value);
                wanted.put(section + "/" + key, value);
            }
        }
        // More than 200 changed values shows the mutation reached most of the file, so a pass
        // below is not a matter of values left alone.
        assertTrue(changed > 200);

        ImportActivity screen = open(share("changed.backup", gson.toJson(file)));
        // The mark follows opening the preview, so only exceptions from the import itself are
        // checked.
        Recorded recorded = Recorded.mark();
        pressImport(screen);
        assertTrue(screen.isFinishing());
        recorded.assertNoException();

        // Each key of the new export takes its expected value out of wanted, and mismatches are
        // kept with both values. Anything left in wanted was carried by the file but missing from
        // the new export.
        JsonObject again = gson.fromJson(BackupExportFragment.buildBackupContent(false, true, true), JsonObject.class);
        Map<String, String> notRestored = new TreeMap<>();
        for (String section : Arrays.asList("settings", "statistics")) {
            JsonObject values = again.getAsJsonObject(section);
            for (String key : values.keySet()) {
                String value = values.get(key).isJsonNull() ? null : values.get(key).getAsString();
                String want = wanted.remove(section + "/" + key);
                if (!java.util.Objects.equals(want, value)) notRestored.put(section + "/" + key, value + " instead of " + want);
            }
        }
        assertEquals("carried but not written again", new TreeMap<>(), wanted);
        assertEquals(new TreeMap<>(), notRestored);
    }

    /**
     * A value that fails its check keeps the current setting (wrong type, not one of the list's values, a malformed
     * random time), while the sound values of the same file and its workouts are still taken.
     */
    @Test
    public void badSettingValuesKeepTheCurrentOnes() throws Exception {
        premium();
        onlyWorkouts();
        String keepScreenOn = AppPreferences.getKeepScreenOn();
        // Each bad value fails a different check: text for a number, "yes" for a flag, a value
        // outside keep_screen_on's list, and a malformed random time. rest 25 is valid and must be
        // taken.
        String backup = "{\"platform\":1,\"type\":3,\"fileVersion\":1,\"workouts\":[" + workoutJson(5, "A") + "],\"settings\":{"
                + "\"work\":\"abc\",\"minutes\":\"yes\",\"keep_screen_on\":\"sometimes\",\"sound_random_work_time\":\"10\","
                + "\"rest\":\"25\"}}";
        ImportActivity screen = open(share("bad-values.backup", backup));
        pressImport(screen);

        assertTrue("no error screen", screen.isFinishing());
        assertEquals("A", TabataStorage.getTabatas().get(0).title);
        assertEquals("25", AppPreferences.getRest2());
        // Work and minutes are expected at their resource defaults, so the bad values "abc" and
        // "yes" left them untouched.
        assertEquals(String.valueOf(screen.getResources().getInteger(R.integer.work_default_value)), AppPreferences.getWork2());
        assertEquals(screen.getResources().getBoolean(R.bool.minutes_default_value), AppPreferences.isMinutes());
        assertEquals(keepScreenOn, AppPreferences.getKeepScreenOn());
        // Only that "10" was not taken is checked, not which value remains.
        assertNotEquals("10", AppPreferences.getSoundRandomWorkTime());
    }

    /**
     * Imported workouts always get new ids, so ids the file shares with stored workouts clash with nothing: "add"
     * keeps the stored ones and points the imported sequence at the imported workouts, "replace" leaves only the
     * backup's.
     */
    @Test
    public void replaceOrKeepOnDuplicateIds() throws Exception {
        premium();
        onlyWorkouts(TabataStorage.parseWorkout("{\"workout\":" + workoutJson(5, "X") + "}").workout,
                TabataStorage.parseWorkout("{\"workout\":" + workoutJson(6, "Y") + "}").workout);
        // The file reuses ids 5 and 6 of the stored X and Y, and adds a sequence S with id 7 whose
        // sequenceIds point at 5 and 6.
        String backup = "{\"platform\":1,\"type\":3,\"fileVersion\":1,\"workouts\":[" + workoutJson(5, "A") + "," + workoutJson(6, "B")
                + ",{\"id\":7,\"title\":\"S\",\"sequenceIds\":[5,6],\"colorId\":2}]}";

        // Adding (negative button) lists the imported A, B and S before the stored X and Y. S
        // points at the new ids of A and B, X and Y keep ids 5 and 6, and all five ids differ.
        importBackup(backup, DialogInterface.BUTTON_NEGATIVE);
        List<Tabata> stored = TabataStorage.getTabatas();
        assertEquals(Arrays.asList("A", "B", "S", "X", "Y"), titles());
        assertEquals(Arrays.asList(stored.get(0).id, stored.get(1).id), stored.get(2).sequenceIds);
        assertEquals(5, stored.get(3).id);
        assertEquals(6, stored.get(4).id);
        assertEquals(5, stored.stream().mapToLong(t -> t.id).distinct().count());

        // Replacing (positive button) leaves only A, B and S, with S still pointing at the new A
        // and B.
        importBackup(backup, DialogInterface.BUTTON_POSITIVE);
        stored = TabataStorage.getTabatas();
        assertEquals(Arrays.asList("A", "B", "S"), titles());
        assertEquals(Arrays.asList(stored.get(0).id, stored.get(1).id), stored.get(2).sequenceIds);
    }

    @Test
    public void aBackupCarriesTheWorkoutsListShortcutOfferToTheList() throws Exception {
        premium();
        onlyWorkouts();
        AppPreferences.setStartedTabatasCount(null, 20); // the list offers its shortcut to a user of many workouts
        String backup = "{\"platform\":1,\"type\":3,\"fileVersion\":1,\"workouts\":[" + workoutJson(5, "A") + ","
                + workoutJson(6, "B") + "],\"statistics\":{\"need_to_show_create_workouts_list_shortcut_dialog\":\"false\"}}";
        pressImport(open(share("offered.backup", backup)));

        // Six openings of the list. The sound settings dialog showing among them means the list
        // got to where the offer would come, and the offer itself must be absent.
        List<Class<?>> shown = dialogsOfTheList(6);
        assertTrue(shown.toString(), shown.contains(SoundSettingsDialog.class)); // the offer's turn came
        assertFalse(shown.toString(), shown.contains(WorkoutsListShortcutDialog.class));
    }

    /** Opens the list again and again, closing the dialog that each opening shows; returns what they were. */
    private static List<Class<?>> dialogsOfTheList(int openings) {
        // Each opening records and dismisses every child fragment of the list's content, assuming
        // all of them are DialogFragments. It idles before the next opening so the dismissals
        // complete.
        List<Class<?>> shown = new ArrayList<>();
        for (int i = 0; i < openings; i++) {
            TabatasListActivity list = openList(new Intent());
            for (Fragment dialog : content(list).getChildFragmentManager().getFragments()) {
                shown.add(dialog.getClass());
                ((DialogFragment) dialog).dismiss();
            }
            idle();
        }
        return shown;
    }

    private static void importBackup(String backup, int button) throws Exception {
        ImportActivity screen = open(share("ids.backup", backup));
        ImportFragment preview = pressImport(screen);
        // The replace dialog is taken as the preview's first child fragment; button selects add
        // (negative) or replace (positive).
        press((ImportReplaceDialog) preview.getChildFragmentManager().getFragments().get(0), button);
        assertTrue(screen.isFinishing());
    }

    private static List<String> titles() {
        // Titles in the order getTabatas returns them, which the assertions above depend on.
        return TabataStorage.getTabatas().stream().map(t -> t.title).collect(Collectors.toList());
    }
}
