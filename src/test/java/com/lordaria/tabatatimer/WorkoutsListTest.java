/*
 * Robolectric tests of the saved-workouts screen, TabatasListActivity. Each test seeds storage
 * with onlyWorkouts, opens the list, acts through the floating menu, a card's menu or the toolbar
 * search, then checks both the card titles on screen and TabataStorage. The pick test opens the
 * list from SetupActivity for a result and hands that result back to the setup screen by hand.
 */
package com.lordaria.tabatatimer;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.ExportWorkout;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.SetupActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.IoUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import static com.lordaria.tabatatimer.Steps.cardMenu;
import static com.lordaria.tabatatimer.Steps.cardTitles;
import static com.lordaria.tabatatimer.Steps.confirm;
import static com.lordaria.tabatatimer.Steps.controller;
import static com.lordaria.tabatatimer.Steps.field;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.list;
import static com.lordaria.tabatatimer.Steps.menu;
import static com.lordaria.tabatatimer.Steps.menuButton;
import static com.lordaria.tabatatimer.Steps.onlyWorkouts;
import static com.lordaria.tabatatimer.Steps.openList;
import static com.lordaria.tabatatimer.Steps.premium;
import static com.lordaria.tabatatimer.Steps.sharedStream;
import static com.lordaria.tabatatimer.Steps.workout;
import static com.lordaria.tabatatimer.Steps.workoutInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The saved workouts screen: add, edit, delete, share a workout, pick one into the setup screen, search.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutsListTest {

    @Rule
    public final NewProcess process = new NewProcess();

    @Test
    public void addAndSaveWorkout() {
        onlyWorkouts();
        Recorded recorded = Recorded.mark();
        TabatasListActivity activity = openList(new Intent());
        // The button of the floating action menu on the list screen.
        View add = menuButton(activity.findViewById(R.id.fabMenu));
        add.performClick(); // opens the menu; the same button then adds a workout
        // The waits let the steps the menu posts run before the next click.
        idle(300);
        add.performClick();
        idle(300);

        ((EditText) activity.findViewById(R.id.titleField)).setText("Morning");
        field(activity, R.id.work).setText("45");
        menu(activity, R.id.menu_done);

        // The screen and storage agree: one card, and the stored workout at index 0 has the title
        // and the 45 typed in.
        assertEquals(List.of("Morning"), cardTitles(activity));
        Tabata saved = TabataStorage.getTabatas().get(0);
        assertEquals("Morning", saved.title);
        assertEquals(45, saved.work);
        recorded.assertNoException();
    }

    @Test
    public void editWorkout() {
        Tabata legs = workout("Legs", 20), arms = workout("Arms", 30);
        onlyWorkouts(legs, arms);
        Recorded recorded = Recorded.mark();
        TabatasListActivity activity = openList(new Intent());
        // Index 1 is the second card, Arms.
        cardMenu(activity, 1, R.id.menu_edit);

        assertEquals("Arms", ((EditText) activity.findViewById(R.id.titleField)).getText().toString());
        ((EditText) activity.findViewById(R.id.titleField)).setText("Arms and back");
        field(activity, R.id.cycles).setText("6");
        menu(activity, R.id.menu_done);

        assertEquals(List.of("Legs", "Arms and back"), cardTitles(activity));
        // Editing keeps the workout at its place in the list.
        assertEquals(1, TabataStorage.indexOfId(arms.id));
        assertEquals("Arms and back", TabataStorage.getById(arms.id).title);
        assertEquals(6, TabataStorage.getById(arms.id).cycles);
        recorded.assertNoException();
    }

    @Test
    public void deleteWorkout() {
        Tabata legs = workout("Legs", 20), arms = workout("Arms", 30);
        onlyWorkouts(legs, arms);
        Recorded recorded = Recorded.mark();
        TabatasListActivity activity = openList(new Intent());
        cardMenu(activity, 0, R.id.menu_delete);
        assertEquals("a fresh install asks first", 2, TabataStorage.getCount());

        // Only the confirmation removes Legs, leaving Arms as the only card.
        confirm();
        idle(300);

        assertEquals(List.of("Arms"), cardTitles(activity));
        assertNull(TabataStorage.findById(legs.id));
        assertEquals(1, TabataStorage.getCount());
        recorded.assertNoException();
    }

    @Test
    public void shareWorkoutToFile() throws Exception {
        // Mounted external storage lets the share write its file to the external cache directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Tabata legs = workout("Legs: day 1", 20);
        onlyWorkouts(legs);
        Recorded recorded = Recorded.mark();
        TabatasListActivity activity = openList(new Intent());
        cardMenu(activity, 0, R.id.menu_share);

        Uri uri = sharedStream(activity);
        // The colon is dropped from the file name and the spaces are percent-encoded: "Legs: day
        // 1" becomes "Legs day 1.workout", which appears in the URI as "Legs%20day%201.workout".
        assertEquals("content://com.example.tabatatimer.fileprovider/external_cache/Legs%20day%201.workout", uri.toString());
        File file = new File(activity.getExternalCacheDir(), "Legs day 1.workout");
        // Reading the file back shows that the colon dropped from the file name stays in the
        // title.
        ExportWorkout export = TabataStorage.parseWorkout(IoUtils.readStream(new FileInputStream(file)));
        assertEquals("Legs: day 1", export.workout.title);
        assertEquals(20, export.workout.work);
        recorded.assertNoException();
    }

    @Test
    public void pickWorkoutIntoSetup() {
        Tabata legs = workout("Legs", 20), arms = workout("Arms", 35);
        onlyWorkouts(legs, arms);
        Recorded recorded = Recorded.mark();
        ActivityController<SetupActivity> setup = controller(SetupActivity.class, null);
        idle(500);
        setup.get().findViewById(R.id.workoutsList).performClick();
        idle(100);
        // The workouts button starts the list for a result; opening the list with that intent
        // makes a card click choose the workout and finish the list.
        ShadowActivity.IntentForResult request = shadowOf(setup.get()).getNextStartedActivityForResult();
        TabatasListActivity list = openList(request.intent);
        // Child 1 is Arms, whose id and work of 35 then reach the setup screen.
        list(list).getChildAt(1).performClick();
        idle(300);

        assertTrue(list.isFinishing());
        // Robolectric does not route the result itself, so the list's result code and intent are
        // handed to the setup activity here.
        shadowOf(setup.get()).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle(500);
        assertEquals(arms.id, AppPreferences.getId());
        assertEquals("35", field(setup.get(), R.id.work).getText().toString());
        assertTrue(workoutInfo(setup.get()).startsWith("Arms"));
        recorded.assertNoException();
    }

    @Test
    public void searchAndBack() {
        premium(); // search is premium
        onlyWorkouts(workout("Legs", 20), workout("Arms", 30), workout("Long legs", 40));
        Recorded recorded = Recorded.mark();
        TabatasListActivity activity = openList(new Intent());
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("legs", false);
        idle(300);
        assertEquals(List.of("Legs", "Long legs"), cardTitles(activity));

        // At most two presses, stopping as soon as the search view is collapsed.
        for (int i = 0; i < 2 && search.isActionViewExpanded(); i++) { // back closes the hints first, then the search
            activity.onBackPressed();
            idle(300);
        }
        assertFalse(search.isActionViewExpanded());
        assertFalse(activity.isFinishing());
        // Closing the search brings every workout back, in the stored order.
        assertEquals(List.of("Legs", "Arms", "Long legs"), cardTitles(activity));
        recorded.assertNoException();
    }
}
