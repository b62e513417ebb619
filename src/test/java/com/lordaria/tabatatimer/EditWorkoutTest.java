/*
 * Checks under Robolectric the workout editors reached from the workouts list: the plain editor,
 * the intervals editor it leads to, and the rules a save has to pass. The tests cover an empty
 * title, a workout over the limits, back with or without changes, and the free user's limits on
 * own workouts, copies and sequences. The last test checks that one workout's total agrees on its
 * card, in the editor, in the run and on the setup screen. addWorkout reaches the new workout
 * editor from the list's floating menu, and screen reports which fragment the list activity shows.
 * dialogTitle reads the title of the latest dialog that is still showing.
 */
package com.lordaria.tabatatimer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.fragment.EditTabataFragment;
import com.lordaria.tabatatimer.ui.fragment.TabatasListFragment;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.WorkoutManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.lordaria.tabatatimer.Steps.cardMenu;
import static com.lordaria.tabatatimer.Steps.cardTitles;
import static com.lordaria.tabatatimer.Steps.confirm;
import static com.lordaria.tabatatimer.Steps.content;
import static com.lordaria.tabatatimer.Steps.field;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.launch;
import static com.lordaria.tabatatimer.Steps.list;
import static com.lordaria.tabatatimer.Steps.menu;
import static com.lordaria.tabatatimer.Steps.menuButton;
import static com.lordaria.tabatatimer.Steps.onlyWorkouts;
import static com.lordaria.tabatatimer.Steps.openList;
import static com.lordaria.tabatatimer.Steps.pastTheDoubleTapGuard;
import static com.lordaria.tabatatimer.Steps.workout;
import static com.lordaria.tabatatimer.Steps.workoutInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The workout editors: the plain one (EditTabataFragment) and the intervals one it leads to, and the rules
 * a save must pass.
 */
@RunWith(RobolectricTestRunner.class)
public class EditWorkoutTest {

    @Rule
    public final NewProcess process = new NewProcess();

    /** The title of the dialog shown last, or null when it is gone. */
    private static String dialogTitle() {
        // The latest dialog stays reachable after it is dismissed, so isShowing tells a gone
        // dialog apart. alertTitle is AppCompat's title view, absent from untitled dialogs.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title != null ? title.getText().toString() : null;
    }

    private static TabatasListActivity addWorkout() {
        TabatasListActivity activity = openList(new Intent());
        // The same floating menu button is clicked twice, each click followed by 300 ms of idle,
        // so the second click meets the state the first one left.
        View add = menuButton(activity.findViewById(R.id.fabMenu));
        add.performClick();
        idle(300);
        add.performClick();
        idle(300);
        return activity;
    }

    private static Class<?> screen(TabatasListActivity activity) {
        return content(activity).getClass();
    }

    @Test
    public void customizeIntervals() {
        Tabata legs = workout("Legs", 20);
        onlyWorkouts(legs);
        Recorded recorded = Recorded.mark();
        TabatasListActivity activity = openList(new Intent());
        cardMenu(activity, 0, R.id.menu_edit);
        // The customize button of the plain editor leads to the intervals editor.
        activity.findViewById(R.id.customize).performClick();
        idle(500);

        // Opens the floating menu and adds a cool down; done asks for confirmation, and confirm
        // saves and returns to the list.
        menuButton(activity.findViewById(R.id.fabMenu)).performClick();
        idle(300);
        activity.findViewById(R.id.fabCoolDown).performClick();
        idle(300);
        menu(activity, R.id.menu_done);
        confirm();
        idle(500);

        assertEquals(TabatasListFragment.class, screen(activity));
        List<Integer> types = new ArrayList<>();
        for (Interval interval : TabataStorage.getById(legs.id).intervals) types.add(interval.type);
        assertEquals(List.of(0, 1, 2, 1, 2, 1, 2, 1, 4), types); // the four cycles as intervals without the last rest, and the cool down added
        assertEquals(List.of("Legs"), cardTitles(activity));
        recorded.assertNoException();
    }

    @Test
    public void editorValidation() throws InterruptedException {
        onlyWorkouts();
        TabatasListActivity activity = addWorkout();
        EditText title = activity.findViewById(R.id.titleField);

        // an empty title is refused
        title.setText("");
        menu(activity, R.id.menu_done);
        assertEquals(activity.getString(R.string.error_empty_title), ShadowToast.getTextOfLatestToast());
        assertEquals(EditTabataFragment.class, screen(activity));

        // so is a workout over the limits (999 cycles: more than 1000 intervals)
        pastTheDoubleTapGuard();
        title.setText("Long");
        field(activity, R.id.cycles).setText("999");
        menu(activity, R.id.menu_done);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // WorkoutTooLongDialog
        assertEquals(EditTabataFragment.class, screen(activity));
        ShadowDialog.getLatestDialog().dismiss();

        // back on a new workout asks first (once the editor's hints are closed); discarding stores nothing
        activity.onBackPressed();
        idle(300);
        activity.onBackPressed();
        idle(300);
        assertEquals(activity.getString(R.string.dialog_discard_changes_discard),
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm();
        idle(500);
        assertEquals(TabatasListFragment.class, screen(activity));
        assertEquals(0, TabataStorage.getCount());

        // back on a changed saved workout saves it
        Tabata legs = workout("Legs", 20);
        onlyWorkouts(legs);
        activity = openList(new Intent());
        cardMenu(activity, 0, R.id.menu_edit);
        // Changing rest to 15 on a saved workout and pressing back saves it without a dialog.
        field(activity, R.id.rest).setText("15");
        activity.onBackPressed();
        idle(500);
        assertEquals(TabatasListFragment.class, screen(activity));
        assertEquals(15, TabataStorage.getById(legs.id).rest);
    }

    @Test
    public void freeUserLimits() {
        // a free user keeps two workouts of their own; the demo does not count
        Tabata demo = workout("Demo", 20);
        // This workout gets id Integer.MAX_VALUE, and the count of 3 below shows it was not
        // counted against the free limit.
        demo.id = 2147483647L;
        Tabata legs = workout("Legs", 20);
        onlyWorkouts(demo, legs);
        TabatasListActivity activity = addWorkout();
        ((EditText) activity.findViewById(R.id.titleField)).setText("Arms");
        menu(activity, R.id.menu_done);
        // Arms is saved, making three workouts. Core is then refused with the premium offer, and
        // the count stays 3.
        assertEquals(3, TabataStorage.getCount());

        activity = addWorkout();
        ((EditText) activity.findViewById(R.id.titleField)).setText("Core");
        menu(activity, R.id.menu_done);
        assertEquals(activity.getString(R.string.title_get_premium), dialogTitle());
        assertEquals(3, TabataStorage.getCount());

        // copying is held to the same count
        activity = openList(new Intent());
        // Copying the first card is refused the same way.
        cardMenu(activity, 0, R.id.menu_copy);
        assertEquals(activity.getString(R.string.title_get_premium), dialogTitle());
        assertEquals(3, TabataStorage.getCount());

        // and making a sequence is premium
        onlyWorkouts(legs, workout("Arms", 30));
        activity = openList(new Intent());
        menuButton(activity.findViewById(R.id.fabMenu)).performClick();
        idle(300);
        activity.findViewById(R.id.fabSequence).performClick();
        idle(300);
        list(activity).getChildAt(0).performClick();
        list(activity).getChildAt(1).performClick();
        menu(activity, R.id.menu_done);
        assertEquals(activity.getString(R.string.title_get_premium), dialogTitle());
        assertEquals(2, TabataStorage.getCount());
    }

    @Test
    public void aWorkoutsTotalIsTheSameInTheEditorOnItsCardOnTheSetupScreenAndInTheRun() throws Exception {
        Tabata hiit = workout("Morning HIIT", 40);
        hiit.cycles = 6;
        onlyWorkouts(hiit);
        Recorded recorded = Recorded.mark();
        TabatasListActivity activity = openList(new Intent());
        // 05:00 and 12 intervals must appear on the card, at the start of the editor's info and on
        // the setup screen.
        assertTrue(cardText(activity, 0), cardText(activity, 0).endsWith("Total: 05:00 \u2022 12 intervals"));
        cardMenu(activity, 0, R.id.menu_edit);
        assertTrue(workoutInfo(activity), workoutInfo(activity).startsWith("05:00 \u2022 12 intervals"));
        menu(activity, R.id.menu_done);

        // Called before the start tap, right after the editor's done.
        pastTheDoubleTapGuard();
        list(activity).getChildAt(0).findViewById(R.id.start).performClick();
        idle(300);
        assertEquals(13, WorkoutManager.getIntervals().size()); // and the finish
        // 300 matches the 05:00 shown, read as seconds.
        assertEquals(300, AppPreferences.getTimerStateTotalTime());
        assertTrue(workoutInfo(launch()), workoutInfo(launch()).contains("05:00 \u2022 12 intervals"));
        recorded.assertNoException();
    }

    static String cardText(Activity activity, int card) {
        // Reads the R.id.intervals text of the given card; the first test checks that it ends with
        // the total and interval count.
        return ((TextView) list(activity).getChildAt(card).findViewById(R.id.intervals)).getText().toString();
    }
}
