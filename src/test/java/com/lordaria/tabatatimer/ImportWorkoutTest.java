/*
 * Shares a stored workout from the list screen, then opens the resulting content URI in
 * ImportActivity as an incoming file. The first test imports it as a premium user and compares the
 * copy with the original. The second test opens files as a free user and follows them to the
 * premium dialogs. In both tests TabataStorage shows whether anything was added.
 */
package com.lordaria.tabatatimer;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.ImportActivity;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.dialog.GetPremiumGeneralDialog;
import com.lordaria.tabatatimer.ui.dialog.ImportPremiumDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

import static com.lordaria.tabatatimer.Steps.clickPopupItem;
import static com.lordaria.tabatatimer.Steps.content;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.list;
import static com.lordaria.tabatatimer.Steps.onlyWorkouts;
import static com.lordaria.tabatatimer.Steps.open;
import static com.lordaria.tabatatimer.Steps.premium;
import static com.lordaria.tabatatimer.Steps.pressImport;
import static com.lordaria.tabatatimer.Steps.resource;
import static com.lordaria.tabatatimer.Steps.share;
import static com.lordaria.tabatatimer.Steps.sharedStream;
import static com.lordaria.tabatatimer.Steps.start;
import static com.lordaria.tabatatimer.Steps.workoutJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A workout goes out through the list's share action and comes back in as Android hands a file to the app: a
 * VIEW intent on the shared content URI, resolved through the manifest's filters.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportWorkoutTest {

    @Rule
    public final NewProcess process = new NewProcess();

    @Test
    public void importsASharedWorkout() throws Exception {
        premium();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starts with a single stored workout parsed from the sample.workout resource, which is
        // the workout that gets shared.
        onlyWorkouts(TabataStorage.parseWorkout(resource("sample.workout")).workout);

        Recorded recorded = Recorded.mark();
        TabatasListActivity list = start(TabatasListActivity.class);
        // The overflow button on the first row opens the popup, and the idle lets it appear before
        // a menu item is clicked.
        list(list).getChildAt(0).findViewById(R.id.overflow).performClick();
        idle();
        clickPopupItem(R.id.menu_share);
        idle();
        // The content URI taken from the share intent the list activity fired.
        Uri shared = sharedStream(list);

        ImportActivity screen = open(shared);
        assertEquals(list.getString(R.string.import_workout), screen.getSupportActionBar().getTitle());
        pressImport(screen);

        assertTrue(screen.isFinishing());
        List<Tabata> stored = TabataStorage.getTabatas();
        // The original plus the imported copy; the copy is stored first.
        assertEquals(2, stored.size());
        Tabata copy = stored.get(0), original = stored.get(1);
        assertEquals("Morning tabata", copy.title);
        // The copy gets a new id instead of reusing the original's.
        assertNotEquals(original.id, copy.id);
        // These values come from sample.workout and must survive the round trip unchanged.
        assertEquals(20, copy.work);
        assertEquals(8, copy.cycles);
        assertEquals("Squats", copy.workDescription);
        assertFalse("a shared workout comes in without the favourite mark", copy.isFavorite);
        recorded.assertNoException();
    }

    /**
     * Free users (the billing stand-in answers unpaid, no import trials left) reach the premium dialogs, and
     * nothing is stored.
     */
    @Test
    public void freeUsersMeetThePremiumLimit() throws Exception {
        idle();
        onlyWorkouts();
        ImportActivity screen = open(share("free.workout", resource("sample.workout")));
        Fragment preview = pressImport(screen);
        // The import-limit dialog is the first child fragment of the preview fragment.
        ImportPremiumDialog limit = (ImportPremiumDialog) preview.getChildFragmentManager().getFragments().get(0);
        AlertDialog dialog = (AlertDialog) limit.getDialog();
        assertEquals(screen.getString(R.string.dialog_message_import_limit_reached),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button leads to PurchasesActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PurchasesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TabataStorage.isEmpty2());

        // A backup that holds one workout and a global work setting.
        String backup = "{\"platform\":1,\"type\":3,\"fileVersion\":1,\"workouts\":[" + workoutJson(5, "A") + "],"
                + "\"settings\":{\"work\":\"45\"}}";
        screen = open(share("free.backup", backup));
        preview = pressImport(screen);
        // For the backup, a GetPremiumGeneralDialog appears second in the parent fragment manager.
        assertTrue(preview.getParentFragmentManager().getFragments().get(1) instanceof GetPremiumGeneralDialog);
        assertTrue(TabataStorage.isEmpty2());
        // The import screen stays open behind the dialog.
        assertFalse(screen.isFinishing());
    }
}
