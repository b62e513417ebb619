/*
 * Robolectric tests of SetupActivity's rules. They cover the summary line in workoutInfo, the
 * limits of the rows and of the time and sets dialogs, the intervals mode, the refused start of an
 * over-long workout, and the sound stream applied on return. Values are typed or clicked into row
 * fields through Steps helpers, with an idle after each step so the screen recomputes. Some tests
 * keep the ActivityController so they can change a preference and then run the screen through a
 * stop and a resume, or a recreate.
 */
package com.lordaria.tabatatimer;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.SetupActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.dialog.SetsCountDialog;
import com.lordaria.tabatatimer.ui.dialog.TimeDialog;
import com.lordaria.tabatatimer.ui.dialog.WorkoutTooLongDialog;
import com.lordaria.tabatatimer.util.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.lordaria.tabatatimer.Steps.app;
import static com.lordaria.tabatatimer.Steps.click;
import static com.lordaria.tabatatimer.Steps.content;
import static com.lordaria.tabatatimer.Steps.controller;
import static com.lordaria.tabatatimer.Steps.field;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.launch;
import static com.lordaria.tabatatimer.Steps.press;
import static com.lordaria.tabatatimer.Steps.text;
import static com.lordaria.tabatatimer.Steps.workoutInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the setup screen rests on: the summary, the limits of rows and dialogs, the modes, a refused start. */
@RunWith(RobolectricTestRunner.class)
public class SetupRulesTest {

    /**
     * JUnit applies this rule around every test method of the class.
     */
    @Rule
    public final NewProcess process = new NewProcess();

    /**
     * Sets a row's field text, then idles so the screen's recalculation and summary update have
     * run before the next assert.
     */
    private static void type(AppCompatActivity screen, int row, String value) {
        field(screen, row).setText(value);
        idle();
    }

    /** The screen stopped and shown again, as after a visit to the settings. */
    private static void comeBack(ActivityController<SetupActivity> controller) {
        // Runs the full stop-and-return lifecycle on the same activity instance, then idles. A
        // preference changed meanwhile is then picked up by whatever the screen does on coming
        // back.
        controller.pause().stop().restart().start().resume();
        idle();
    }

    @Test
    public void theSummaryCountsTheTimeTheRepsTheIntervalsAndTheSetsOfTheRows() throws Exception {
        AppCompatActivity screen = launch();
        type(screen, R.id.cycles, "3");
        type(screen, R.id.tabatasCount, "2");
        type(screen, R.id.restBetweenTabatas, "30");
        type(screen, R.id.coolDown, "15");
        // prepare, 3 x (work, rest), rest between sets, 3 x (work, rest) without the workout's last rest, cool down:
        // 10 + 6 x 20 + 5 x 10 + 30 + 15 s
        assertEquals("03:45 \u2022 14 intervals \u2022 2 sets", workoutInfo(screen));

        click(screen, R.id.work, R.id.repsModeButton); // work counts 10 reps, with no tempo it adds no time
        // 6 work intervals of 10 reps give 60 reps. The 120 s of work time drop out: 225 − 120 =
        // 105 s, shown as 01:45.
        assertEquals("01:45 \u2022 60 reps \u2022 14 intervals \u2022 2 sets", workoutInfo(screen));

        type(screen, R.id.restBetweenTabatas, "0"); // no rest between sets: the sets run on
        // With a rest between sets of 0, that interval and its 30 s go: 13 intervals, 75 s, shown
        // as 01:15.
        assertEquals("01:15 \u2022 60 reps \u2022 13 intervals \u2022 2 sets", workoutInfo(screen));
    }

    @Test
    public void aSelectedWorkoutNamesTheSummaryUntilAValueIsEdited() throws Exception {
        Tabata legs = new Tabata("Legs", 5, 40, false, 0, 0, null, null, 20, false, 0, 0, null, null,
                4, 1, 0, 0, 0, null, null, null);
        // The workout is stored and saved as the selected one before launch, so the screen opens
        // with it.
        TabataStorage.insert(legs, 0, false);
        TabatasListActivity.saveTabataToPreferences(legs);
        AppCompatActivity screen = launch();
        assertEquals("", screen.getSupportActionBar().getTitle().toString());
        // While the workout is selected, the title is empty and the summary starts with the
        // workout's name.
        assertEquals("Legs: 03:45 \u2022 8 intervals", workoutInfo(screen));

        type(screen, R.id.work, "30");
        // Editing a row drops the stored selected id. The title goes back to "Setup", and the
        // summary loses the name.
        assertFalse(AppPreferences.hasId());
        assertEquals("Setup", screen.getSupportActionBar().getTitle().toString());
        assertEquals("03:05 \u2022 8 intervals", workoutInfo(screen));
    }

    @Test
    public void theRowsKeepTheirValuesWithinTheirLimits() throws Exception {
        AppCompatActivity screen = launch();
        type(screen, R.id.work, "0");
        // Work is kept at 1 or more: a typed 0 becomes 1, and minus at 1 stays at 1.
        assertEquals("1", text(screen, R.id.work, R.id.field));
        click(screen, R.id.work, R.id.leftButton);
        assertEquals("1", text(screen, R.id.work, R.id.field));

        type(screen, R.id.prepare, "0");
        // Prepare may be 0, and minus at 0 leaves it there.
        click(screen, R.id.prepare, R.id.leftButton);
        assertEquals("0", text(screen, R.id.prepare, R.id.field));

        type(screen, R.id.cycles, "100");
        ((TextView) screen.findViewById(R.id.cycles).findViewById(R.id.field)).append("0");
        // Appending "0" to 100 would make 1000, which is over the 999 limit checked below, so the
        // field keeps 100.
        assertEquals("100", text(screen, R.id.cycles, R.id.field));
        type(screen, R.id.cycles, "999");
        click(screen, R.id.cycles, R.id.rightButton);
        // Plus at 999 stays at 999.
        assertEquals("999", text(screen, R.id.cycles, R.id.field));
    }

    @Test
    public void theTimeDialogStepsThroughTheRowsWithinTheirLimits() throws Exception {
        AppPreferences.setMinutes(true);
        AppCompatActivity screen = launch();
        click(screen, R.id.prepare, R.id.minutes);
        // The time dialog is found by its tag in the content fragment's child manager, and its
        // pickers are read from the dialog view.
        TimeDialog dialog = (TimeDialog) content(screen).getChildFragmentManager().findFragmentByTag("tag_time_dialog");
        NumberPicker hours = dialog.getDialog().findViewById(R.id.number_picker_hours);
        NumberPicker seconds = dialog.getDialog().findViewById(R.id.number_picker_seconds);
        // Prepare is the first row, so "previous" is disabled. Its pickers allow up to 9 hours and
        // 0 seconds.
        assertFalse(dialog.getDialog().findViewById(R.id.prev).isEnabled());
        assertEquals(9, hours.getMaxValue());
        assertEquals(0, seconds.getMinValue());
        seconds.setValue(5);

        click(dialog.getDialog().findViewById(R.id.next)); // prepare is written, work is shown
        assertEquals("5 sec", text(screen, R.id.prepare, R.id.minutes));
        assertEquals(1, seconds.getMinValue()); // work lasts at least a second
        assertEquals(20, seconds.getValue());
        // Five more steps reach the last row.
        for (int i = 0; i < 5; i++) click(dialog.getDialog().findViewById(R.id.next));
        assertFalse(dialog.getDialog().findViewById(R.id.next).isEnabled()); // cool down is the last row
        ((NumberPicker) dialog.getDialog().findViewById(R.id.number_picker_minutes)).setValue(1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button writes the cool down as 1 minute, shown as "01:00".
        assertEquals("01:00", text(screen, R.id.coolDown, R.id.minutes));
        assertEquals("8", text(screen, R.id.cycles, R.id.field)); // stepping past a row leaves it as it was
    }

    @Test
    public void aTimePickedInTheTimeDialogSurvivesTheScreenBeingRecreated() {
        AppPreferences.setMinutes(true);
        ActivityController<SetupActivity> setup = controller(SetupActivity.class, null);
        click(setup.get(), R.id.prepare, R.id.minutes);
        timeDialogSeconds(setup.get()).setValue(5);

        // recreate destroys the activity and builds a new one, so the dialog and its pickers are
        // fetched again from the new screen. The picked 5 must have been carried over.
        setup.recreate();
        idle();
        assertEquals(5, timeDialogSeconds(setup.get()).getValue());
    }

    private static NumberPicker timeDialogSeconds(AppCompatActivity screen) {
        TimeDialog dialog = (TimeDialog) content(screen).getChildFragmentManager().findFragmentByTag("tag_time_dialog");
        return dialog.getDialog().findViewById(R.id.number_picker_seconds);
    }

    @Test
    public void theIntervalsModeSettingTurnsTheRowsIntoTheirIntervalListAndBack() throws Exception {
        ActivityController<SetupActivity> controller = controller(SetupActivity.class, null);
        SetupActivity screen = controller.get();

        // The preference is changed while the screen is up, and comeBack makes the screen apply
        // it.
        AppPreferences.setUseIntervalsUiByDefault(true);
        comeBack(controller);
        assertTrue(screen.findViewById(R.id.intervalsUI).isShown());
        assertFalse(screen.findViewById(R.id.simpleUI).isShown());
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(16, list.getAdapter().getItemCount());
        // The interval list holds 16 entries, matching the summary's count.
        assertEquals("04:00 \u2022 16 intervals", workoutInfo(screen));
        ((TextView) list.getChildAt(1).findViewById(R.id.field)).setText("30"); // the first work interval
        idle();
        // Setting the first work interval to 30 adds 10 s: 04:00 becomes 04:10.
        assertEquals("04:10 \u2022 16 intervals", workoutInfo(screen));

        AppPreferences.setUseIntervalsUiByDefault(false);
        comeBack(controller);
        assertTrue(screen.findViewById(R.id.simpleUI).isShown());
        // Switching back drops the stored interval list, and the cycles row shows 8 again.
        assertFalse(AppPreferences.hasIntervals());
        assertEquals("8", text(screen, R.id.cycles, R.id.field));
    }

    @Test
    public void theSetsCountDialogKeepsTheCountBetweenOneAndItsMaximum() throws Exception {
        AppPreferences.setUseIntervalsUiByDefault(true);
        AppCompatActivity screen = launch();
        // The screen gets time to settle in intervals mode before its sets-count menu item is
        // clicked.
        idle(600);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_intervals_sets_count));
        idle();
        SetsCountDialog dialog = null;
        // The dialog is taken from the content fragment's child manager; if several
        // SetsCountDialogs were found, the last one would be kept.
        for (Fragment f : content(screen).getChildFragmentManager().getFragments()) {
            if (f instanceof SetsCountDialog) dialog = (SetsCountDialog) f;
        }
        TextView count = dialog.getDialog().findViewById(R.id.countField);
        // Minus brings the count down to 1. With a single set, the skip-last-rest checkbox is
        // hidden.
        click(dialog.getDialog().findViewById(R.id.leftButton));
        assertEquals("1", count.getText().toString());
        assertFalse(dialog.getDialog().findViewById(R.id.skipLastRestInterval).isShown());

        count.setText("99");
        // Plus at 99 stays at 99. With more than one set, the checkbox shows.
        click(dialog.getDialog().findViewById(R.id.rightButton));
        assertEquals("99", count.getText().toString());
        assertTrue(dialog.getDialog().findViewById(R.id.skipLastRestInterval).isShown());
        // a long press steps at once and then on its own; letting go adds no extra step
        count.setText("1");
        View plus = dialog.getDialog().findViewById(R.id.rightButton);
        // A down event, an idle of exactly the long-press timeout, and then an up event. The count
        // moves from 1 to 2 once, so neither the long press nor the release adds a second step.
        long down = SystemClock.uptimeMillis();
        plus.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        plus.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertEquals("2", count.getText().toString());
        // The count is set to 2 and confirmed with the positive button.
        count.setText("2");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // the second set starts without the prepare: 16 + 15 intervals
        assertEquals("07:50 \u2022 31 intervals \u2022 2 sets", workoutInfo(screen));
    }

    @Test
    public void aWorkoutOverTheTimeLimitIsNotStarted() throws Exception {
        AppCompatActivity screen = launch();
        type(screen, R.id.work, "35999"); // 8 x 10 hours
        // Start on an over-long workout shows the refusal dialog and starts neither a service nor
        // an activity.
        click(screen.findViewById(R.id.start));

        boolean refused = false;
        for (Fragment f : content(screen).getChildFragmentManager().getFragments()) refused |= f instanceof WorkoutTooLongDialog;
        assertTrue(refused);
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aChangedSoundStreamIsAppliedWhenTheScreenComesBack() throws Exception {
        ActivityController<SetupActivity> controller = controller(SetupActivity.class, null);
        Recorded recorded = Recorded.mark();
        // The stream is changed while the screen is up. After comeBack, the activity's volume keys
        // control the alarm stream.
        AppPreferences.setSoundStream(AppPreferences.VALUE_SOUND_STREAM_ALARM);
        comeBack(controller);
        assertEquals(AudioManager.STREAM_ALARM, controller.get().getVolumeControlStream());
        recorded.assertNoException();
    }
}
