package com.lordaria.tabatatimer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.ExportWorkout;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.SetupActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.StringDecryptor;
import com.lordaria.tabatatimer.util.core.IoUtils;
import com.lordaria.tabatatimer.util.inappbilling.IabHelper;
import com.lordaria.tabatatimer.util.inappbilling.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The saved workouts screen: add, edit, delete, share a workout, pick one into the setup screen, search.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutsListTest {

    @Before
    public void setUp() throws Exception {
        clearLeftovers();
    }

    @After
    public void forgetPurchase() {
        IabHelper.clearOwnedPurchasesForTest();
    }

    @Test
    public void addAndSaveWorkout() {
        onlyWorkouts();
        Recorded recorded = Recorded.mark();
        TabatasListActivity activity = openList(new Intent());
        View add = menuButton(activity.findViewById(R.id.fabMenu));
        add.performClick(); // opens the menu; the same button then adds a workout
        idle(300);
        add.performClick();
        idle(300);

        ((EditText) activity.findViewById(R.id.titleField)).setText("Morning");
        field(activity, R.id.work).setText("45");
        menu(activity, R.id.menu_done);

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
        cardMenu(activity, 1, R.id.menu_edit);

        assertEquals("Arms", ((EditText) activity.findViewById(R.id.titleField)).getText().toString());
        ((EditText) activity.findViewById(R.id.titleField)).setText("Arms and back");
        field(activity, R.id.cycles).setText("6");
        menu(activity, R.id.menu_done);

        assertEquals(List.of("Legs", "Arms and back"), cardTitles(activity));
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

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);

        assertEquals(List.of("Arms"), cardTitles(activity));
        assertNull(TabataStorage.findById(legs.id));
        assertEquals(1, TabataStorage.getCount());
        recorded.assertNoException();
    }

    @Test
    public void shareWorkoutToFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Tabata legs = workout("Legs: day 1", 20);
        onlyWorkouts(legs);
        Recorded recorded = Recorded.mark();
        TabatasListActivity activity = openList(new Intent());
        cardMenu(activity, 0, R.id.menu_share);

        Intent chooser = null;
        for (int i = 0; i < 50 && chooser == null; i++) { // the file is written on a thread of its own
            Thread.sleep(20);
            idle(0);
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.example.tabatatimer.fileprovider/external_cache/Legs%20day%201.workout", uri.toString());
        File file = new File(activity.getExternalCacheDir(), "Legs day 1.workout");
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
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
        idle(500);
        setup.get().findViewById(R.id.workoutsList).performClick();
        idle(100);
        ShadowActivity.IntentForResult request = shadowOf(setup.get()).getNextStartedActivityForResult();
        TabatasListActivity list = openList(request.intent);
        list(list).getChildAt(1).performClick();
        idle(300);

        assertTrue(list.isFinishing());
        shadowOf(setup.get()).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle(500);
        assertEquals(arms.id, AppPreferences.getId());
        assertEquals("35", field(setup.get(), R.id.work).getText().toString());
        assertTrue(((TextView) setup.get().findViewById(R.id.toolbarWorkoutInfo)).getText().toString().startsWith("Arms"));
        recorded.assertNoException();
    }

    @Test
    public void searchAndBack() {
        buyPremium(); // search is premium
        onlyWorkouts(workout("Legs", 20), workout("Arms", 30), workout("Long legs", 40));
        Recorded recorded = Recorded.mark();
        TabatasListActivity activity = openList(new Intent());
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("legs", false);
        idle(300);
        assertEquals(List.of("Legs", "Long legs"), cardTitles(activity));

        for (int i = 0; i < 2 && search.isActionViewExpanded(); i++) { // back closes the hints first, then the search
            activity.onBackPressed();
            idle(300);
        }
        assertFalse(search.isActionViewExpanded());
        assertFalse(activity.isFinishing());
        assertEquals(List.of("Legs", "Arms", "Long legs"), cardTitles(activity));
        recorded.assertNoException();
    }

    // What the tests share: workouts stored through TabataStorage, the list screen and its views.

    /**
     * Library state that one process keeps but that a test run, with a new app and new directories for each
     * test, must not carry over: ButterKnife's click debounce, reopened by a main-looper task that Robolectric
     * drops when a test ends right after a click, and FileProvider's roots, cached with the previous test's
     * directories; and a purchase another test recorded (the billing stand-in answers unpaid).
     */
    static void clearLeftovers() throws Exception {
        IabHelper.clearOwnedPurchasesForTest();
        Field debounce = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.setBoolean(null, true);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Only a test's own call records a purchase with the billing stand-in; the app's query then finds it. */
    static void buyPremium() {
        IabHelper.addOwnedPurchaseForTest(new Purchase(StringDecryptor.getStringResource(R.string.m), "order-1", false));
        idle(100);
    }

    static Tabata workout(String title, int work) {
        return new Tabata(AppPreferences.incrementUniqueId(), title, 10, work, false, 0, 0, null, null, 10, false, 0, 0,
                null, null, 4, 1, 0, 0, 2, null, 1, false, false, null, null, null);
    }

    static Tabata sequence(String title, Tabata... workouts) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Tabata t : workouts) ids.add(t.id);
        return new Tabata(AppPreferences.incrementUniqueId(), title, 3, 1, false, false, ids, false, 0, false, 0,
                null, null, null);
    }

    /** The workouts list persists in the process: it is emptied and filled through storage. */
    static void onlyWorkouts(Tabata... tabatas) {
        TabataStorage.removeAll(new ArrayList<>(TabataStorage.getTabatas()), 0);
        for (int i = tabatas.length - 1; i >= 0; i--) TabataStorage.insert(tabatas[i], 0, true);
    }

    static TabatasListActivity openList(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), TabatasListActivity.class);
        TabatasListActivity activity = Robolectric.buildActivity(TabatasListActivity.class, intent).setup().get();
        idle(500);
        return activity;
    }

    static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static List<String> cardTitles(Activity activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static EditText field(Activity activity, int setupItem) {
        return activity.findViewById(setupItem).findViewById(R.id.field);
    }

    static void menu(Activity activity, int item) {
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0));
        idle(500);
    }

    /** Taps a card's overflow button and the item of the popup menu it opens. */
    static void cardMenu(Activity activity, int card, int item) {
        list(activity).getChildAt(card).findViewById(R.id.overflow).performClick();
        idle(100);
        clickPopupItem(item);
        idle(500);
    }

    static void clickPopupItem(int id) {
        ListView popup = null;
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            ListView found = findListView(windows.getRootView(name));
            if (found != null && found.getCount() > 0 && found.getAdapter().getItem(0) instanceof MenuItem) popup = found;
        }
        assertNotNull("no popup menu", popup);
        ListAdapter items = popup.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == id) {
                popup.performItemClick(items.getView(i, null, popup), i, items.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no item " + id + " in the popup menu");
    }

    /** The title of the dialog shown last, or null when it is gone. */
    static String dialogTitle() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title != null ? title.getText().toString() : null;
    }

    static List<Integer> popupItems() {
        List<Integer> ids = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        ListView popup = null;
        for (String name : windows.getViewRootNames()) {
            ListView found = findListView(windows.getRootView(name));
            if (found != null && found.getCount() > 0 && found.getAdapter().getItem(0) instanceof MenuItem) popup = found;
        }
        for (int i = 0; i < popup.getCount(); i++) ids.add(((MenuItem) popup.getAdapter().getItem(i)).getItemId());
        return ids;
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

    /** The FAB menu's own button: the first tap opens the menu, the second adds a workout. */
    static View menuButton(FloatingActionMenu menu) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && child.getId() == View.NO_ID) return child;
        }
        throw new AssertionError("no menu button");
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
