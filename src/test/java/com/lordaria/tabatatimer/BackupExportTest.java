/*
 * Drives the backup rows of the settings screen under Robolectric and checks what backups are
 * written and what can be read back. Each test starts SettingsActivity, taps the export or import
 * row and then a destination row. It then answers the options dialog (tag tag_export_options)
 * through chooseAndExport, or drops sections first with untick. Finally it inspects the started
 * intent, the shared file or the latest toast. Steps helpers grant premium, replace the stored
 * workouts and start activities. Without premium, every export and import row is expected to show
 * the tag_get_premium offer instead.
 */
package com.lordaria.tabatatimer;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.ui.activity.ImportActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.util.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.lordaria.tabatatimer.Steps.app;
import static com.lordaria.tabatatimer.Steps.content;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.importScreen;
import static com.lordaria.tabatatimer.Steps.onlyWorkouts;
import static com.lordaria.tabatatimer.Steps.open;
import static com.lordaria.tabatatimer.Steps.premium;
import static com.lordaria.tabatatimer.Steps.press;
import static com.lordaria.tabatatimer.Steps.pressImport;
import static com.lordaria.tabatatimer.Steps.resource;
import static com.lordaria.tabatatimer.Steps.settle;
import static com.lordaria.tabatatimer.Steps.sharedStream;
import static com.lordaria.tabatatimer.Steps.start;
import static com.lordaria.tabatatimer.Steps.startedActivity;
import static com.lordaria.tabatatimer.Steps.tap;
import static com.lordaria.tabatatimer.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backups written from the settings, to a file the user picks or to share, and read back. */
@RunWith(RobolectricTestRunner.class)
public class BackupExportTest {

    @Rule
    public final NewProcess process = new NewProcess();

    /** The text of a file shared from the app's share folder. */
    private static String read(Uri shared) throws Exception {
        // Resolves the shared Uri by its last path segment alone, so it holds only when the shared
        // file lies directly in the external cache directory.
        File file = new File(app().getExternalCacheDir(), shared.getLastPathSegment());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void exportsToStorageAndReadsItBack() throws Exception {
        premium();
        onlyWorkouts(TabataStorage.parseWorkout(resource("sample.workout")).workout);
        // Work is set to 45 before the export and to 30 before the import, so reading 45 at the
        // end can only come from the backup.
        AppPreferences.setWork("45");

        // The mark is taken before the settings screen starts, so an exception anywhere in the
        // export and import round trip fails the test.
        Recorded recorded = Recorded.mark();
        SettingsActivity settings = start(SettingsActivity.class);
        tap(settings, R.string.key_backup_export);
        tap(settings, R.string.key_backup_export_to_storage);
        chooseAndExport(settings);
        Intent create = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested file name must be TabataTimer_, a four-digit year with two-digit month and
        // day, an underscore, anything, then .backup.
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).matches("TabataTimer_\\d{4}-\\d\\d-\\d\\d_.*\\.backup"));
        // The test creates a file in the cache directory under the suggested name and returns its
        // file Uri as the picked document.
        File picked = new File(settings.getCacheDir(), create.getStringExtra(Intent.EXTRA_TITLE));
        picked.createNewFile();
        shadowOf(settings).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // waitFor polls until both the file holds bytes and the latest toast is the export success
        // text, since neither is certain when receiveResult returns.
        waitFor("the backup written", () -> picked.length() > 0
                && settings.getString(R.string.export_success).equals(ShadowToast.getTextOfLatestToast()));

        AppPreferences.setWork("30");
        // Removing every workout means a later count of 1 and the title "Morning tabata" must come
        // from the backup. No replace dialog is pressed here, unlike imports onto stored workouts.
        onlyWorkouts();
        SettingsActivity again = start(SettingsActivity.class);
        tap(again, R.string.key_backup_import);
        tap(again, R.string.key_backup_import_from_storage);
        // Import from storage asks for a file with ACTION_GET_CONTENT. Returning the exported file
        // starts the import screen.
        Intent pick = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ImportActivity screen = importScreen(startedActivity(again, "the import screen"));
        pressImport(screen);
        assertTrue(screen.isFinishing());
        assertEquals("Morning tabata", TabataStorage.getTabatas().get(0).title);
        assertEquals(1, TabataStorage.getCount());
        assertEquals("45", AppPreferences.getWork2());
        recorded.assertNoException();
    }

    /** The options dialog picks the sections a backup carries; an empty choice or no workouts writes nothing. */
    @Test
    public void exportOptionsChooseTheSections() throws Exception {
        premium();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        onlyWorkouts(TabataStorage.parseWorkout(resource("sample.workout")).workout);
        SettingsActivity settings = start(SettingsActivity.class);
        tap(settings, R.string.key_backup_export);

        tap(settings, R.string.key_backup_export_file_to_send);
        // Unticking options 0 and 2 leaves only settings. The file keeps all three keys, but the
        // workouts array and the statistics object are empty and the settings number over 150.
        untick(settings, 0, 2);
        chooseAndExport(settings);
        Uri shared = sharedStream(settings);
        JsonObject file = new Gson().fromJson(read(shared), JsonObject.class);
        assertEquals(0, file.getAsJsonArray("workouts").size());
        assertTrue(file.getAsJsonObject("settings").size() > 150);
        assertEquals(0, file.getAsJsonObject("statistics").size());
        // The preview of a settings-only backup labels itself with the settings option text and
        // hides the workouts list.
        ImportActivity screen = open(shared);
        View preview = content(screen).getView();
        assertEquals(screen.getString(R.string.dialog_export_option_settings),
                ((TextView) preview.findViewById(R.id.settings)).getText().toString());
        assertEquals(View.GONE, preview.findViewById(R.id.recyclerView).getVisibility());

        tap(settings, R.string.key_backup_export_file_to_send);
        // With all three options unticked, pressing export gives the none-selected toast instead
        // of a file.
        untick(settings, 0, 1, 2);
        chooseAndExport(settings);
        assertEquals(settings.getString(R.string.dialog_export_none_selected), ShadowToast.getTextOfLatestToast());

        // Once the stored workouts are gone, a workouts-only export is refused with the
        // no-workouts toast. After settle, no further activity has been started.
        onlyWorkouts();
        tap(settings, R.string.key_backup_export_file_to_send);
        untick(settings, 1, 2);
        chooseAndExport(settings);
        assertEquals(settings.getString(R.string.dialog_export_no_workouts), ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    /** Without premium (the billing stand-in answers unpaid, no import trials) each backup row offers premium. */
    @Test
    public void freeUsersMeetThePremiumWall() throws Exception {
        idle();
        SettingsActivity settings = start(SettingsActivity.class);
        tap(settings, R.string.key_backup_export);
        // Each export row must bring up the premium offer rather than the options dialog. The
        // offer is dismissed and the test idles, so the fragment manager settles before it checks
        // that no options dialog was added.
        for (int row : new int[]{R.string.key_backup_export_file_to_send, R.string.key_backup_export_to_storage,
                R.string.key_backup_export_to_drive}) {
            tap(settings, row);
            DialogFragment offer = (DialogFragment) settings.getFragmentManager().findFragmentByTag("tag_get_premium");
            assertNotNull(offer);
            offer.dismiss();
            idle();
            assertNull(settings.getFragmentManager().findFragmentByTag("tag_export_options"));
        }
        // A fresh settings screen for import from storage: the offer shows and no file picker
        // intent was started.
        settings = start(SettingsActivity.class);
        tap(settings, R.string.key_backup_import);
        tap(settings, R.string.key_backup_import_from_storage);
        assertNotNull(settings.getFragmentManager().findFragmentByTag("tag_get_premium"));
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    /** Unticks these options (0 workouts, 1 settings, 2 statistics) in the options dialog, as taps on the list do. */
    private static void untick(SettingsActivity settings, int... options) {
        // The ListView is taken from the AlertDialog inside the options DialogFragment.
        // performItemClick, given the row view, its position and its id, goes through the list's
        // item-click listener as a real tap does.
        DialogFragment dialog = (DialogFragment) settings.getFragmentManager().findFragmentByTag("tag_export_options");
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        for (int option : options) {
            list.performItemClick(list.getChildAt(option), option, list.getItemIdAtPosition(option));
        }
    }

    /** Presses "export" in the options dialog, then OK on the notice about embedded files when it shows. */
    private static void chooseAndExport(SettingsActivity settings) {
        press((DialogFragment) settings.getFragmentManager().findFragmentByTag("tag_export_options"), DialogInterface.BUTTON_POSITIVE);
        // The notice about embedded files does not show for every export, so its absence is
        // allowed.
        DialogFragment notice = (DialogFragment) settings.getFragmentManager().findFragmentByTag("tag_share_local_files");
        if (notice != null) {
            press(notice, DialogInterface.BUTTON_POSITIVE);
        }
    }
}
