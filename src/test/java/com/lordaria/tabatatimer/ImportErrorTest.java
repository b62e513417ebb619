/*
 * Feeds ImportActivity files it must refuse or partly repair, each shared with Steps.share and
 * opened as an incoming file. A refused file puts ImportErrorFragment in the content area, and
 * that screen's text is import_error_text filled in with a numeric code that each case expects. A
 * file that still imports is pressed through to storage, and the test checks what the checks
 * clamped or dropped. TabataStorage and ImportCache are read directly to confirm what the import
 * left behind.
 */
package com.lordaria.tabatatimer;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.ImportActivity;
import com.lordaria.tabatatimer.ui.fragment.ImportErrorFragment;
import com.lordaria.tabatatimer.util.ImportCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lordaria.tabatatimer.Steps.content;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.onlyWorkouts;
import static com.lordaria.tabatatimer.Steps.open;
import static com.lordaria.tabatatimer.Steps.premium;
import static com.lordaria.tabatatimer.Steps.pressImport;
import static com.lordaria.tabatatimer.Steps.share;
import static com.lordaria.tabatatimer.Steps.workoutJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Files the import refuses: the error screen, its code, and what the checks keep or drop. */
@RunWith(RobolectricTestRunner.class)
public class ImportErrorTest {

    @Rule
    public final NewProcess process = new NewProcess();

    @Test
    public void aBrokenFileShowsTheErrorScreen() throws Exception {
        idle();
        onlyWorkouts();
        // The JSON breaks off in the middle of a key, so parsing fails before any field is read.
        ImportActivity screen = open(share("broken.workout", "{\"platform\":1,\"type\":1,\"fileVers"));

        Fragment shown = content(screen);
        assertTrue(shown instanceof ImportErrorFragment);
        assertEquals(screen.getString(R.string.import_error), screen.getSupportActionBar().getTitle());
        assertEquals(screen.getString(R.string.import_error_text, 8),
                ((TextView) shown.getView().findViewById(R.id.error)).getText().toString());
        // A refused file leaves no workouts in ImportCache for a later import to pick up.
        assertNull("the cache is cleared", ImportCache.getInstance().getTabatas());

        Recorded recorded = Recorded.mark();
        // Closing the error screen finishes the activity and stores nothing.
        shown.getView().findViewById(R.id.close).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertTrue(TabataStorage.isEmpty2());
        recorded.assertNoException();
    }

    /** Header, version and content checks: each bad file ends on the error screen with its own code. */
    @Test
    public void versionAndFormatErrors() throws Exception {
        idle();
        // Each row pairs the expected code, kept as text and parsed for the check, with the file's
        // content; the first row is an empty file.
        String[][] files = {
                {"7", ""},
                {"9", "{\"platform\":3,\"type\":1,\"fileVersion\":1,\"workout\":" + workoutJson(1, "A") + "}"},
                {"24", "{\"platform\":1,\"type\":4,\"fileVersion\":1}"},
                {"13", "{\"platform\":2,\"type\":1,\"fileVersion\":2,\"workout\":" + workoutJson(1, "A") + "}"},
                {"20", "{\"platform\":1,\"type\":2,\"fileVersion\":2}"},
                {"23", "{\"platform\":1,\"type\":3,\"fileVersion\":0}"},
                {"11", "{\"platform\":1,\"type\":1,\"fileVersion\":1}"},
                {"12", "{\"platform\":1,\"type\":1,\"fileVersion\":1,\"workout\":" + workoutJson(1, "") + "}"},
                // a sequence needs two workouts that the file holds
                {"17", "{\"platform\":1,\"type\":2,\"fileVersion\":1,\"sequence\":{\"id\":3,\"title\":\"S\",\"sequenceIds\":[1,2]},"
                        + "\"workouts\":[]}"},
                {"18", "{\"platform\":1,\"type\":2,\"fileVersion\":1,\"sequence\":{\"id\":3,\"title\":\"S\",\"sequenceIds\":[1,2]},"
                        + "\"workouts\":[" + workoutJson(1, "A") + "]}"},
                {"22", "{\"platform\":1,\"type\":3,\"fileVersion\":1}"},
                // a backup whose only content is empty
                {"36", "{\"platform\":1,\"type\":3,\"fileVersion\":1,\"workouts\":[],\"settings\":{}}"},
        };
        for (String[] file : files) {
            ImportActivity screen = open(share("bad.workout", file[1]));
            Fragment shown = content(screen);
            assertTrue(file[1], shown instanceof ImportErrorFragment);
            // The file's content is the assertion message, so a failure names the row; for
            // example, the row with "" must show the text for code 7.
            assertEquals(file[1], screen.getString(R.string.import_error_text, Integer.parseInt(file[0])),
                    ((TextView) shown.getView().findViewById(R.id.error)).getText().toString());
        }
    }

    /**
     * What the checks drop from a file that still imports: a malformed per-workout setting is removed (and does not
     * end the import), out-of-range values are clamped, a sequence that names a workout the file lacks is dropped.
     */
    @Test
    public void checksKeepWhatIsSound() throws Exception {
        premium();
        onlyWorkouts();
        // Four entries: workout 1 has out-of-range work, cycles and colorId plus three settings,
        // workout 2 is valid, sequence 3 names workouts 1 and 2, and sequence 4 names a workout 9
        // that the file lacks.
        String backup = "{\"platform\":1,\"type\":3,\"fileVersion\":1,\"workouts\":["
                + "{\"id\":1,\"title\":\"A\",\"prepare\":5,\"work\":99999,\"rest\":10,\"cycles\":0,\"tabatasCount\":1,\"colorId\":99,"
                + "\"settings\":{\"workout_sound_random_work_time\":\"10\",\"workout_vibration\":\"maybe\",\"workout_minutes\":\"true\"}},"
                + workoutJson(2, "B") + ","
                + "{\"id\":3,\"title\":\"S\",\"sequenceIds\":[1,2],\"colorId\":2},"
                + "{\"id\":4,\"title\":\"T\",\"sequenceIds\":[1,9],\"colorId\":2}]}";
        ImportActivity screen = open(share("checked.backup", backup));
        pressImport(screen);

        assertTrue(screen.isFinishing());
        // Three entries remain: workouts 1 and 2 and sequence 3, while sequence 4 is dropped.
        assertEquals(3, TabataStorage.getCount());
        Tabata a = TabataStorage.getTabatas().get(0);
        assertEquals("A", a.title);
        // Work 99999 is lowered to the maximum, and cycles 0 is raised to the minimum.
        assertEquals(screen.getResources().getInteger(R.integer.work_max_value), a.work);
        assertEquals(screen.getResources().getInteger(R.integer.cycles_min_value), a.cycles);
        // colorId 99 is replaced by a smaller value.
        assertTrue(a.colorId < 99);
        // Only workout_minutes survives; the other two settings are removed without stopping the
        // import.
        assertEquals("true", a.settings.get("workout_minutes"));
        assertFalse(a.settings.containsKey("workout_sound_random_work_time"));
        assertFalse(a.settings.containsKey("workout_vibration"));
        // The surviving entries keep their order from the file, so the sequence S comes third.
        assertEquals("S", TabataStorage.getTabatas().get(2).title);
    }
}
