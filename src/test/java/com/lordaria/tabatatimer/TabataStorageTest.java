/*
 * Exercises TabataStorage through its static API and through the list screen. onlyWorkouts seeds
 * the store, calls change the in-memory list, and settle() waits for the writes to the
 * preferences, which are then read back as JSON. Clearing the static tabatas field with
 * ReflectionHelpers makes the next call load from the preferences, as a new process would, so the
 * tests can check what was persisted.
 */
package com.lordaria.tabatatimer;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.util.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.lordaria.tabatatimer.Steps.cardMenu;
import static com.lordaria.tabatatimer.Steps.cardTitles;
import static com.lordaria.tabatatimer.Steps.clickPopupItem;
import static com.lordaria.tabatatimer.Steps.confirm;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.list;
import static com.lordaria.tabatatimer.Steps.menu;
import static com.lordaria.tabatatimer.Steps.menuButton;
import static com.lordaria.tabatatimer.Steps.onlyWorkouts;
import static com.lordaria.tabatatimer.Steps.openList;
import static com.lordaria.tabatatimer.Steps.popupItems;
import static com.lordaria.tabatatimer.Steps.settle;
import static com.lordaria.tabatatimer.Steps.workout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The store of workouts (Gson JSON in preferences) and the rules the list builds on it: lookups by id, unique
 * ids, the demo workout.
 */
@RunWith(RobolectricTestRunner.class)
public class TabataStorageTest {

    @Rule
    public final NewProcess process = new NewProcess();

    @Test
    public void saveUpdateRemoveById() throws Exception {
        Tabata legs = workout("Legs", 20), arms = workout("Arms", 30), core = workout("Core", 40);
        onlyWorkouts(legs, arms, core);

        // Same id as Arms but a new title and work of 45; updateById must keep it in Arms' place
        // at index 1.
        Tabata changed = workout("Arms, longer", 45);
        changed.id = arms.id;
        TabataStorage.updateById(changed, arms.id, true, true);
        assertEquals(1, TabataStorage.indexOfId(arms.id));
        assertSame(changed, TabataStorage.getById(arms.id));

        // an unknown id changes nothing, and is reported
        int reported = FirebaseCrashlytics.getInstance().getRecordedExceptions().size();
        // An id outside the store: the count stays 3 and findById returns null rather than
        // throwing.
        TabataStorage.updateById(workout("Nobody", 10), 12345L, false, false);
        assertEquals(3, TabataStorage.getCount());
        assertNull(TabataStorage.findById(12345L));
        assertTrue(FirebaseCrashlytics.getInstance().getRecordedExceptions().size() > reported);

        // removal matches the id, not the object
        Tabata sameAsLegs = workout("Legs", 20);
        sameAsLegs.id = legs.id;
        // Matches the stored Legs by id even though it is another object; the second call finds
        // nothing and returns false.
        assertTrue(TabataStorage.remove(sameAsLegs, 0));
        assertFalse(TabataStorage.remove(sameAsLegs, 0));
        // After the removal the list is Arms, Core; moving index 0 to 1 gives Core, Arms.
        assertTrue(TabataStorage.move(0, 1));
        List<String> titles = new ArrayList<>();
        for (Tabata t : TabataStorage.getTabatas()) titles.add(t.title);
        assertEquals(List.of("Core", "Arms, longer"), titles);

        // every change is written, on the store's own thread, as JSON in the preferences
        settle();
        // Read back after settle(): both the new order and the updated work of 45 reached the
        // preferences.
        ArrayList<Tabata> stored = TabataStorage.tabatasFromJson(AppPreferences.getTabatasListInitialized());
        assertEquals(List.of(core.id, arms.id), List.of(stored.get(0).id, stored.get(1).id));
        assertEquals(45, stored.get(1).work);
    }

    @Test
    public void idsAreUnique() {
        // Starts from an empty store, so the list holds only what the steps below create.
        onlyWorkouts();
        TabatasListActivity activity = openList(new Intent());
        // Two presses of the menu button with a pause after each, then a title and Done, add one
        // workout; the copy on card 0 adds a second.
        menuButton(activity.findViewById(R.id.fabMenu)).performClick();
        idle(300);
        menuButton(activity.findViewById(R.id.fabMenu)).performClick();
        idle(300);
        ((EditText) activity.findViewById(R.id.titleField)).setText("New");
        menu(activity, R.id.menu_done);
        cardMenu(activity, 0, R.id.menu_copy);

        assertEquals(2, TabataStorage.getCount());
        Set<Long> ids = new HashSet<>();
        for (Tabata t : TabataStorage.getTabatas()) {
            ids.add(t.id);
            // Each id must resolve to its own instance, so a shared id fails either here or on the
            // size of the set.
            assertSame(t, TabataStorage.getById(t.id));
        }
        assertEquals(2, ids.size());
    }

    @Test
    public void demoWorkout() throws Exception {
        // a fresh install: the start added the demo workout
        TabatasListActivity activity = openList(new Intent());
        String title = activity.getString(R.string.demo_workout_title_start);
        assertEquals(List.of(title), cardTitles(activity));
        Tabata demo = TabataStorage.getTabatas().get(0);
        assertTrue(TabataStorage.isDemo(demo));
        assertEquals(0, TabataStorage.getUserCount());
        // The demo counts for getCount but not for getUserCount.
        assertTrue(TabataStorage.isEmptyOrDemoOnly());

        // added once: a second start of the process loads it from the preferences
        settle();
        // With the in-memory list dropped, getCount reloads from the preferences; a count of 1
        // shows the start did not add a second demo.
        ReflectionHelpers.setStaticField(TabataStorage.class, "tabatas", null);
        assertEquals(1, TabataStorage.getCount());

        // its first start renames it
        activity = openList(new Intent());
        // Presses start on the demo card, the only card in the list.
        list(activity).getChildAt(0).findViewById(R.id.start).performClick();
        idle(500);
        assertEquals(activity.getString(R.string.demo_workout_title_delete), TabataStorage.getTabatas().get(0).title);

        // its menu has no favourite, copy, share or shortcut; it can be deleted, and does not come back
        activity = openList(new Intent());
        list(activity).getChildAt(0).findViewById(R.id.overflow).performClick();
        idle(100);
        List<Integer> items = popupItems();
        // None of these four items may appear in the demo card's popup.
        for (int hidden : new int[]{R.id.menu_favorites, R.id.menu_copy, R.id.menu_share, R.id.menu_shortcut}) {
            assertFalse(items.contains(hidden));
        }
        clickPopupItem(R.id.menu_delete);
        idle(300);
        // Confirms the deletion dialog.
        confirm();
        idle(300);
        assertEquals(0, TabataStorage.getCount());
        settle();
        // Reloading after the delete still gives 0, so the removal was persisted and loading does
        // not add the demo again.
        ReflectionHelpers.setStaticField(TabataStorage.class, "tabatas", null);
        assertEquals(0, TabataStorage.getCount());
    }
}
