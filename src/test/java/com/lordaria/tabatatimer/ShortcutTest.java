package com.lordaria.tabatatimer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

    @Before
    public void butterKnifeClicksEnabled() throws Exception {
        new PurchasesTest().butterKnifeClicksEnabled();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShortcutManager shortcutManager() {
        return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
    }

    private static Tabata workout(String title) {
        return new Tabata(AppPreferences.incrementUniqueId(), title, 3, 4, false, 0, 0, null, null, 2, false, 0, 0, null,
                null, 2, 1, 0, 0, 2, null, 1, false, false, null, null, null);
    }

    private static void onlyWorkouts(Tabata... tabatas) {
        TabataStorage.removeAll(new ArrayList<>(TabataStorage.getTabatas()), 0);
        for (int i = tabatas.length - 1; i >= 0; i--) TabataStorage.insert(tabatas[i], 0, true);
    }

    /** Lets the app's delayed, background shortcut work run until a workout's shortcut is published. */
    private static ShortcutInfo publishedShortcut(long workoutId) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            for (ShortcutInfo info : shortcutManager().getDynamicShortcuts()) {
                if (info.getId().equals(String.valueOf(workoutId))) return info;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not published: " + shortcutManager().getDynamicShortcuts());
    }

    /** The launcher starts a shortcut's intents as one task; the last one is the screen that opens. */
    private static Activity launch(ShortcutInfo shortcut) {
        Intent[] intents = shortcut.getIntents();
        Intent intent = intents[intents.length - 1];
        Class<? extends Activity> target = intent.getComponent().getClassName().equals(SetupActivity.class.getName())
                ? SetupActivity.class : TabatasListActivity.class;
        Activity activity = Robolectric.buildActivity(target, intent).setup().get();
        idle();
        return activity;
    }

    private static TabatasListActivity openList() {
        TabatasListActivity list = Robolectric.buildActivity(TabatasListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabatasListActivity.class)).setup().get();
        idle();
        return list;
    }

    private static View card(Activity list, String title) {
        RecyclerView cards = list.findViewById(R.id.recyclerView);
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 1920);
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView shown = cards.getChildAt(i).findViewById(R.id.title);
            if (shown != null && title.contentEquals(shown.getText())) return cards.getChildAt(i);
        }
        throw new AssertionError("no card " + title);
    }

    private static void clickPopupItem(int id) {
        for (View root : rootViews()) {
            ListView list = findListView(root);
            if (list == null || list.getAdapter() == null || !(list.getAdapter().getItem(0) instanceof MenuItem)) continue;
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (((MenuItem) adapter.getItem(i)).getItemId() == id) {
                    list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + id);
    }

    private static List<View> rootViews() {
        List<View> roots = new ArrayList<>();
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) roots.add(windows.getRootView(name));
        return roots;
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void workoutShortcutStartsItsWorkout() throws Exception {
        Tabata legs = workout("Legs");
        onlyWorkouts(legs);
        Recorded recorded = Recorded.mark();

        Activity setup = launch(publishedShortcut(legs.id));

        Intent timer = shadowOf(setup).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        assertEquals(legs.id, AppPreferences.getId());
        assertEquals("Legs", AppPreferences.getTitle());
        assertFalse(WorkoutManager.getIntervals().isEmpty());
        ServiceController<BackgroundService> running = Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(WorkoutManager.isProcessing());
        running.destroy(); // the workout ends with its service
        recorded.assertNoException();
    }

    @Test
    public void pinnedShortcutOpensItsWorkoutUntilItIsDeleted() throws Exception {
        Tabata legs = workout("Legs"), arms = workout("Arms");
        onlyWorkouts(legs, arms);
        Recorded recorded = Recorded.mark();
        TabatasListActivity list = openList();
        card(list, "Arms").findViewById(R.id.overflow).performClick();
        idle();
        clickPopupItem(R.id.menu_shortcut);

        // the first pin asks what the shortcut does: "Choose a workout" opens it on the setup screen
        Fragment content = list.getSupportFragmentManager().findFragmentById(R.id.content);
        DialogFragment ask = (DialogFragment) content.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ShortcutActionDialog).findFirst().get();
        AlertDialog dialog = (AlertDialog) ask.getDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<ShortcutInfo> pinned = shortcutManager().getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(String.valueOf(arms.id), pinned.get(0).getId());
        assertEquals("Arms", pinned.get(0).getShortLabel().toString());

        Activity setup = launch(pinned.get(0));
        assertNull("opened, not started", shadowOf(setup).getNextStartedActivity());
        assertEquals(arms.id, AppPreferences.getId());
        assertEquals("Arms", AppPreferences.getTitle());

        // a second pin asks no more
        list = openList();
        card(list, "Legs").findViewById(R.id.overflow).performClick();
        idle();
        clickPopupItem(R.id.menu_shortcut);
        assertEquals(2, shortcutManager().getPinnedShortcuts().size());

        recorded.assertNoException();

        // the shortcut of a deleted workout says so instead of opening anything
        TabataStorage.remove(arms, TabataStorage.indexOfId(arms.id));
        launch(pinned.get(0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.shortcut_workout_deleted),
                ShadowToast.getTextOfLatestToast());
    }
}
