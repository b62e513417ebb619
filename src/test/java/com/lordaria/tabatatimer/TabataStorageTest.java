package com.lordaria.tabatatimer;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.lordaria.tabatatimer.WorkoutsListTest.cardMenu;
import static com.lordaria.tabatatimer.WorkoutsListTest.cardTitles;
import static com.lordaria.tabatatimer.WorkoutsListTest.clickPopupItem;
import static com.lordaria.tabatatimer.WorkoutsListTest.idle;
import static com.lordaria.tabatatimer.WorkoutsListTest.list;
import static com.lordaria.tabatatimer.WorkoutsListTest.menu;
import static com.lordaria.tabatatimer.WorkoutsListTest.menuButton;
import static com.lordaria.tabatatimer.WorkoutsListTest.onlyWorkouts;
import static com.lordaria.tabatatimer.WorkoutsListTest.openList;
import static com.lordaria.tabatatimer.WorkoutsListTest.popupItems;
import static com.lordaria.tabatatimer.WorkoutsListTest.workout;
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

    @Before
    public void setUp() throws Exception {
        WorkoutsListTest.clearLeftovers();
    }

    @Test
    public void saveUpdateRemoveById() throws Exception {
        Tabata legs = workout("Legs", 20), arms = workout("Arms", 30), core = workout("Core", 40);
        onlyWorkouts(legs, arms, core);

        Tabata changed = workout("Arms, longer", 45);
        changed.id = arms.id;
        TabataStorage.updateById(changed, arms.id, true, true);
        assertEquals(1, TabataStorage.indexOfId(arms.id));
        assertSame(changed, TabataStorage.getById(arms.id));

        // an unknown id changes nothing, and is reported
        int reported = FirebaseCrashlytics.getInstance().getRecordedExceptions().size();
        TabataStorage.updateById(workout("Nobody", 10), 12345L, false, false);
        assertEquals(3, TabataStorage.getCount());
        assertNull(TabataStorage.findById(12345L));
        assertTrue(FirebaseCrashlytics.getInstance().getRecordedExceptions().size() > reported);

        // removal matches the id, not the object
        Tabata sameAsLegs = workout("Legs", 20);
        sameAsLegs.id = legs.id;
        assertTrue(TabataStorage.remove(sameAsLegs, 0));
        assertFalse(TabataStorage.remove(sameAsLegs, 0));
        assertTrue(TabataStorage.move(0, 1));
        List<String> titles = new ArrayList<>();
        for (Tabata t : TabataStorage.getTabatas()) titles.add(t.title);
        assertEquals(List.of("Core", "Arms, longer"), titles);

        // every change is written, on the store's own thread, as JSON in the preferences
        ArrayList<Tabata> stored = null;
        for (int i = 0; i < 100 && (stored == null || stored.size() != 2 || stored.get(0).id != core.id); i++) {
            Thread.sleep(10);
            stored = TabataStorage.tabatasFromJson(AppPreferences.getTabatasListInitialized());
        }
        assertEquals(List.of(core.id, arms.id), List.of(stored.get(0).id, stored.get(1).id));
        assertEquals(45, stored.get(1).work);
    }

    @Test
    public void idsAreUnique() {
        onlyWorkouts();
        TabatasListActivity activity = openList(new Intent());
        menuButton(activity.findViewById(R.id.fabMenu)).performClick();
        idle(300);
        menuButton(activity.findViewById(R.id.fabMenu)).performClick();
        idle(300);
        ((android.widget.EditText) activity.findViewById(R.id.titleField)).setText("New");
        menu(activity, R.id.menu_done);
        cardMenu(activity, 0, R.id.menu_copy);

        assertEquals(2, TabataStorage.getCount());
        Set<Long> ids = new HashSet<>();
        for (Tabata t : TabataStorage.getTabatas()) {
            ids.add(t.id);
            assertSame(t, TabataStorage.getById(t.id));
        }
        assertEquals(2, ids.size());
    }

    @Test
    public void demoWorkout() throws Exception {
        // a fresh install: no list stored, and the process starts with none loaded. Saves run in order on the
        // store's thread, so once the empty list is written no earlier save is left to write after the clear.
        onlyWorkouts(workout("Legs", 20));
        onlyWorkouts();
        for (int i = 0; i < 100 && !"[]".equals(AppPreferences.getTabatasListInitialized()); i++) Thread.sleep(10);
        AppPreferences.setTabatasListInitialized(null);
        Field loaded = TabataStorage.class.getDeclaredField("tabatas");
        loaded.setAccessible(true);
        loaded.set(null, null);
        TabatasListActivity activity = openList(new Intent());
        String title = activity.getString(R.string.demo_workout_title_start);
        assertEquals(List.of(title), cardTitles(activity));
        Tabata demo = TabataStorage.getTabatas().get(0);
        assertTrue(TabataStorage.isDemo(demo));
        assertEquals(0, TabataStorage.getUserCount());
        assertTrue(TabataStorage.isEmptyOrDemoOnly());

        // added once: a second start of the process loads it from the preferences
        for (int i = 0; i < 100 && AppPreferences.getTabatasListInitialized() == null; i++) Thread.sleep(10);
        loaded.set(null, null);
        assertEquals(1, TabataStorage.getCount());

        // its first start renames it
        activity = openList(new Intent());
        list(activity).getChildAt(0).findViewById(R.id.start).performClick();
        idle(500);
        assertEquals(activity.getString(R.string.demo_workout_title_delete), TabataStorage.getTabatas().get(0).title);

        // its menu has no favourite, copy, share or shortcut; it can be deleted, and does not come back
        activity = openList(new Intent());
        list(activity).getChildAt(0).findViewById(R.id.overflow).performClick();
        idle(100);
        List<Integer> items = popupItems();
        for (int hidden : new int[]{R.id.menu_favorites, R.id.menu_copy, R.id.menu_share, R.id.menu_shortcut}) {
            assertFalse(items.contains(hidden));
        }
        clickPopupItem(R.id.menu_delete);
        idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(0, TabataStorage.getCount());
        for (int i = 0; i < 100 && !"[]".equals(AppPreferences.getTabatasListInitialized()); i++) Thread.sleep(10);
        loaded.set(null, null);
        assertEquals(0, TabataStorage.getCount());
    }
}
