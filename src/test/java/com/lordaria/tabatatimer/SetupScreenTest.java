/*
 * Drives the launcher's setup screen as a user would, through the shared Steps helpers: it is
 * opened by its launcher intent or a controller, rows are tapped or typed into, and its toolbar
 * line, stored preferences and started intents are read back. Each test marks a Recorded point and
 * ends with assertNoException, so any exception after the mark fails the test. The defaults give
 * 10 + 8×20 + 7×10 = 240 s, and the expected totals below follow the same sum.
 */
package com.lordaria.tabatatimer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.ui.activity.SetupActivity;
import com.lordaria.tabatatimer.ui.activity.TimerActivity;
import com.lordaria.tabatatimer.ui.dialog.TimeDialog;
import com.lordaria.tabatatimer.ui.service.BackgroundService;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.WorkoutManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import static com.lordaria.tabatatimer.Steps.app;
import static com.lordaria.tabatatimer.Steps.click;
import static com.lordaria.tabatatimer.Steps.content;
import static com.lordaria.tabatatimer.Steps.field;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.launch;
import static com.lordaria.tabatatimer.Steps.press;
import static com.lordaria.tabatatimer.Steps.text;
import static com.lordaria.tabatatimer.Steps.workoutInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's setup screen: shown with its defaults, a value edited through its dialog, the start. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {

    /**
     * Per Steps, the screens and services a test starts here end with the test through this rule.
     */
    @Rule
    public final NewProcess process = new NewProcess();

    @Test
    public void startsTheAppThroughTheManifestsLauncherAndFindsTheSetupScreensRowsWithTheDefaultValues() throws Exception {
        // Marked before launch, so that exceptions raised while the screen first starts also fail
        // this test.
        Recorded recorded = Recorded.mark();
        AppCompatActivity screen = launch();

        assertEquals("Setup", screen.getSupportActionBar().getTitle().toString());
        assertEquals("04:00 \u2022 16 intervals", workoutInfo(screen));
        // The three arrays run in parallel: index i pairs a row id with its title and default
        // value.
        int[] rows = {R.id.prepare, R.id.work, R.id.rest, R.id.cycles, R.id.tabatasCount, R.id.restBetweenTabatas, R.id.coolDown};
        String[] titles = {"Prepare", "Work", "Rest", "Cycles (work + rest)", "Sets (repeat all cycles)", "Rest between sets", "Cool down"};
        String[] values = {"10", "20", "10", "8", "1", "60", "0"};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(titles[i], screen.findViewById(rows[i]).isShown());
            assertEquals(titles[i], text(screen, rows[i], R.id.title));
            assertEquals(titles[i], values[i], text(screen, rows[i], R.id.field));
        }
        assertTrue(screen.findViewById(R.id.start).isShown());
        // An empty child fragment list under the content fragment means no dialog fragment was
        // shown on the first start.
        assertTrue("a dialog over the first launch", content(screen).getChildFragmentManager().getFragments().isEmpty());
        recorded.assertNoException();
    }

    @Test
    public void tappingARowOpensItsDialogAndTheChosenValueIsShownAndStored() throws Exception {
        AppPreferences.setMinutes(true); // the rows show times, and a tap on one opens the time dialog
        AppCompatActivity screen = launch();
        Recorded recorded = Recorded.mark();

        // In minutes mode a row's minutes view takes the tap, and the dialog is found under the
        // content fragment by its tag.
        click(screen, R.id.work, R.id.minutes);
        TimeDialog dialog = (TimeDialog) content(screen).getChildFragmentManager().findFragmentByTag("tag_time_dialog");
        NumberPicker minutes = dialog.getDialog().findViewById(R.id.number_picker_minutes);
        // Work defaults to 20 s, so the minutes picker starts at 0.
        assertEquals(0, minutes.getValue());
        minutes.setValue(1); // 00:20 becomes 01:20
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("01:20", text(screen, R.id.work, R.id.minutes));
        // 10 + 8×80 + 7×10 = 720 s, shown as 12:00.
        assertEquals("12:00 \u2022 16 intervals", workoutInfo(screen));
        // Leaving the screen stores the setup (a first back press only closes the first-run hints).
        for (int i = 0; i < 3 && !screen.isFinishing(); i++) {
            // Up to three presses; the loop stops as soon as the screen is finishing.
            screen.onBackPressed();
            idle();
        }
        assertTrue(screen.isFinishing());
        // A fresh launch reads the stored setup, so the value must have been saved on leaving.
        assertEquals("01:20", text(launch(), R.id.work, R.id.minutes));
        recorded.assertNoException();
    }

    @Test
    public void theStartButtonSavesTheWorkoutStartsTheServiceAndOpensTheTimer() throws Exception {
        AppCompatActivity screen = launch();
        Recorded recorded = Recorded.mark();

        click(screen.findViewById(R.id.start));

        ArrayList<Interval> saved = WorkoutManager.getIntervals();
        // 10 + 8×20 + 7×10 = 240 s matches the stored total checked below; the rest between sets
        // is not counted with one set.
        assertEquals(17, saved.size()); // prepare, 8 work, 7 rest and the finish
        // Type 0 is the prepare interval and type 1 is work, in the order the intervals run.
        assertEquals(0, saved.get(0).type);
        assertEquals(10, saved.get(0).time);
        assertEquals(1, saved.get(1).type);
        assertEquals(20, saved.get(1).time);
        assertEquals(240, AppPreferences.getTimerStateTotalTime());
        // Robolectric records started services on the application and started activities on the
        // activity that started them.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        Intent timer = shadowOf(screen).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        recorded.assertNoException();
    }

    @Test
    public void valuesTypedIntoTheRowsSurviveTheScreenBeingRecreated() {
        // A controller is kept rather than only the activity, so that the same screen can be
        // recreated below.
        ActivityController<SetupActivity> setup = Steps.controller(SetupActivity.class, null);
        Recorded recorded = Recorded.mark();
        int[] rows = {R.id.prepare, R.id.work, R.id.rest};
        String[] values = {"5", "45", "15"};
        for (int i = 0; i < rows.length; i++) field(setup.get(), rows[i]).setText(values[i]);
        // Lets the updates queued by the text changes run before recreation.
        idle();

        // After recreation setup.get() returns the new instance, so the fields below are read from
        // the rebuilt views.
        setup.recreate();
        idle();

        for (int i = 0; i < rows.length; i++) assertEquals(values[i], field(setup.get(), rows[i]).getText().toString());
        // 5 + 8×45 + 7×15 = 470 s, shown as 07:50.
        assertEquals("07:50 \u2022 16 intervals", workoutInfo(setup.get()));
        recorded.assertNoException();
    }

    @Test
    public void theIconBesideTheWorkTitleOpensTheTitleMenu() throws Exception {
        // Set before launch so that the screen is built with the work reps mode on.
        AppPreferences.setWorkRepsMode(null, true);
        AppCompatActivity screen = launch();
        Recorded recorded = Recorded.mark();

        click(screen, R.id.work, R.id.titleMenu);

        // Exactly these two items, in this order, in the popup shown last.
        assertEquals(Arrays.asList(R.id.menu_set_tempo, R.id.menu_add_image), Steps.popupItems());
        recorded.assertNoException();
    }
}
