/*
 * Checks the app's launcher shortcuts end to end: a workout gets a dynamic shortcut published by
 * background work, a pinned one is made from a card's overflow menu, and each shortcut's last
 * intent is started the way the launcher would start it. The helpers here poll ShortcutManager by
 * advancing simulated seconds, turn a shortcut into a started screen, and find a workout card by
 * its title. Starting from a shortcut is judged by what the opened screen starts next and by the
 * id and title it stores in AppPreferences.
 */
package com.lordaria.tabatatimer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.SetupActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.activity.TimerActivity;
import com.lordaria.tabatatimer.ui.dialog.ShortcutActionDialog;
import com.lordaria.tabatatimer.ui.service.BackgroundService;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.WorkoutManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.lordaria.tabatatimer.Steps.app;
import static com.lordaria.tabatatimer.Steps.clickPopupItem;
import static com.lordaria.tabatatimer.Steps.content;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.list;
import static com.lordaria.tabatatimer.Steps.onlyWorkouts;
import static com.lordaria.tabatatimer.Steps.openList;
import static com.lordaria.tabatatimer.Steps.seconds;
import static com.lordaria.tabatatimer.Steps.start;
import static com.lordaria.tabatatimer.Steps.startService;
import static com.lordaria.tabatatimer.Steps.stop;
import static com.lordaria.tabatatimer.Steps.string;
import static com.lordaria.tabatatimer.Steps.workout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launcher shortcuts as the app publishes and pins them, and what their intents start when the launcher sends
 * them back.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    /**
     * Per Steps, the screens and services a test starts here end with the test through this rule.
     */
    @Rule
    public final NewProcess process = new NewProcess();

    private static ShortcutManager shortcutManager() {
        return app().getSystemService(ShortcutManager.class);
    }

    /** Lets the app's delayed, background shortcut work run until a workout's shortcut is published. */
    private static ShortcutInfo publishedShortcut(long workoutId) {
        // Polls for up to 100 simulated seconds. Each second advances the main looper by 1000 ms
        // and waits for the app's threads, so delayed publishing gets the chance to run.
        for (int i = 0; i < 100; i++) {
            seconds(1);
            for (ShortcutInfo info : shortcutManager().getDynamicShortcuts()) {
                // A workout's shortcut id is its numeric id written as a string, for example id 7
                // gives "7".
                if (info.getId().equals(String.valueOf(workoutId))) return info;
            }
        }
        throw new AssertionError("not published: " + shortcutManager().getDynamicShortcuts());
    }

    /** The launcher starts a shortcut's intents as one task; the last one is the screen that opens. */
    private static Activity launch(ShortcutInfo shortcut) {
        Intent[] intents = shortcut.getIntents();
        Intent intent = intents[intents.length - 1];
        // Any target other than the setup screen is started as the workouts list.
        Class<? extends Activity> target = intent.getComponent().getClassName().equals(SetupActivity.class.getName())
                ? SetupActivity.class : TabatasListActivity.class;
        return start(target, intent);
    }

    private static View card(Activity screen, String title) {
        // list() first lays the RecyclerView out at 1080×1920, so only the cards that fit that
        // size are searched.
        RecyclerView cards = list(screen);
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView shown = cards.getChildAt(i).findViewById(R.id.title);
            if (shown != null && title.contentEquals(shown.getText())) return cards.getChildAt(i);
        }
        throw new AssertionError("no card " + title);
    }

    @Test
    public void workoutShortcutStartsItsWorkout() throws Exception {
        // Steps.workout draws a fresh id from AppPreferences, so legs.id is unique in the store.
        Tabata legs = workout("Legs", 4);
        onlyWorkouts(legs);
        Recorded recorded = Recorded.mark();

        // Opening the setup screen from this shortcut makes it start the workout itself, as the
        // assertions below show.
        Activity setup = launch(publishedShortcut(legs.id));

        Intent timer = shadowOf(setup).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        assertEquals(legs.id, AppPreferences.getId());
        assertEquals("Legs", AppPreferences.getTitle());
        assertFalse(WorkoutManager.getIntervals().isEmpty());
        // The service is created and given one start command from the recorded intent; the second
        // of idle then lets the workout begin.
        ServiceController<BackgroundService> running = startService(service);
        idle(1000);
        assertTrue(WorkoutManager.isProcessing());
        // Stops the service through NewProcess, as Android would end it.
        stop(running); // the workout ends with its service
        recorded.assertNoException();
    }

    @Test
    public void pinnedShortcutOpensItsWorkoutUntilItIsDeleted() throws Exception {
        Tabata legs = workout("Legs", 4), arms = workout("Arms", 4);
        onlyWorkouts(legs, arms);
        Recorded recorded = Recorded.mark();
        // A bare intent is enough: openList sets the class itself and idles 500 ms.
        TabatasListActivity list = openList(new Intent());
        card(list, "Arms").findViewById(R.id.overflow).performClick();
        idle();
        clickPopupItem(R.id.menu_shortcut);
        idle();

        // the first pin asks what the shortcut does: "Choose a workout" opens it on the setup screen
        DialogFragment ask = (DialogFragment) content(list).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ShortcutActionDialog).findFirst().get();
        AlertDialog dialog = (AlertDialog) ask.getDialog();
        // Position 0 selects the first entry, and OK then confirms it.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<ShortcutInfo> pinned = shortcutManager().getPinnedShortcuts();
        assertEquals(1, pinned.size());
        // The pinned id and label come from the Arms workout and not from Legs, so the card lookup
        // chose the right row.
        assertEquals(String.valueOf(arms.id), pinned.get(0).getId());
        assertEquals("Arms", pinned.get(0).getShortLabel().toString());

        Activity setup = launch(pinned.get(0));
        // Nothing was started, so the screen only opened the workout while storing its id and
        // title.
        assertNull("opened, not started", shadowOf(setup).getNextStartedActivity());
        assertEquals(arms.id, AppPreferences.getId());
        assertEquals("Arms", AppPreferences.getTitle());

        // a second pin asks no more
        list = openList(new Intent());
        card(list, "Legs").findViewById(R.id.overflow).performClick();
        idle();
        clickPopupItem(R.id.menu_shortcut);
        idle();
        // The count rises to 2 without any dialog step in between.
        assertEquals(2, shortcutManager().getPinnedShortcuts().size());

        recorded.assertNoException();

        // the shortcut of a deleted workout says so instead of opening anything
        TabataStorage.remove(arms, TabataStorage.indexOfId(arms.id));
        // Launches the same pinned shortcut as before, which now points to a workout that no
        // longer exists.
        launch(pinned.get(0));
        assertEquals(string(R.string.shortcut_workout_deleted), ShadowToast.getTextOfLatestToast());
    }
}
