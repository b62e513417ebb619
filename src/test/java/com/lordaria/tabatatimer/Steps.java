package com.lordaria.tabatatimer;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.ImportActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.ui.activity.SetupActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.activity.TimerActivity;
import com.lordaria.tabatatimer.ui.fragment.ImportFragment;
import com.lordaria.tabatatimer.ui.service.BackgroundService;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.StringDecryptor;
import com.lordaria.tabatatimer.util.inappbilling.IabHelper;
import com.lordaria.tabatatimer.util.inappbilling.Purchase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do to the app, as a person and Android would: start its screens by their intents, tap their views,
 * let time pass on the main looper; and the workouts, purchase and files a test sets up through the app's own paths.
 * Screens and services started here end with the test ({@link NewProcess}).
 */
final class Steps {

    private Steps() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String string(int id) {
        return app().getString(id);
    }

    // ---- time ----

    /** Runs what is due on the main looper now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much time pass on the main looper. */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        idle();
    }

    /**
     * Lets the seconds pass one by one, as a running timer sees them. Each tick's work that the app hands to its
     * background threads ends within the second, as it does in real time however fast the test moves the clock.
     */
    static void seconds(int seconds) {
        for (int i = 0; i < seconds; i++) second();
    }

    private static void second() {
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        NewProcess.awaitAppThreads(5000);
        idle();
    }

    /** Lets the app's background threads end, and runs what they handed to the main looper. */
    static void settle() {
        NewProcess.awaitAppThreads(10_000);
        idle();
    }

    /**
     * Lets the app's background threads and the main looper run until the condition holds (it is asked once per
     * round); fails after 10 s of wall-clock time.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Screens ignore a second tap within 500 ms of wall-clock time. */
    static void pastTheDoubleTapGuard() throws InterruptedException {
        Thread.sleep(600);
    }

    // ---- screens and services ----

    static <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        ActivityController<T> controller = NewProcess.track(Robolectric.buildActivity(type, intent).setup());
        idle();
        return controller;
    }

    static <T extends Activity> T start(Class<T> type) {
        return controller(type, null).get();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return controller(type, intent).get();
    }

    /** Starts the activity that the manifest names for the launcher, as Android does. */
    static AppCompatActivity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app(), launcher.activityInfo.name);
        return (AppCompatActivity) start(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent);
    }

    static SettingsActivity startSettings() {
        SettingsActivity settings = start(SettingsActivity.class);
        idle(100);
        return settings;
    }

    static ServiceController<BackgroundService> startService(Intent intent) {
        return NewProcess.track(Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1));
    }

    /** Android ends the service. */
    static void stop(ServiceController<BackgroundService> service) {
        NewProcess.end(service);
    }

    /** A workout started with the setup screen's start button, with the service and the timer screen it asks for. */
    static final class Run {
        final ActivityController<SetupActivity> setup = controller(SetupActivity.class, null);
        ServiceController<BackgroundService> service;
        ActivityController<TimerActivity> timer;

        Run start() {
            click(setup.get().findViewById(R.id.start));
            Intent serviceIntent = shadowOf(app()).getNextStartedService();
            assertEquals(BackgroundService.class.getName(), serviceIntent.getComponent().getClassName());
            service = startService(serviceIntent);
            timer = controller(TimerActivity.class, shadowOf(setup.get()).getNextStartedActivity());
            return this;
        }

        /** Lets the seconds pass until the service stops itself at the workout's end. */
        void toTheEnd(int atMostSeconds) {
            for (int s = 0; s < atMostSeconds && !shadowOf(service.get()).isStoppedBySelf(); s++) second();
        }

        /** The user leaves: Android ends the stopped service and the screens. */
        void leave() {
            stop(service);
            timer.close();
            setup.close();
        }
    }

    static Fragment content(FragmentActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** Clicks a view of a row of the setup screen. */
    static void click(Activity screen, int row, int view) {
        click(screen.findViewById(row).findViewById(view));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int row, int view) {
        return ((TextView) screen.findViewById(row).findViewById(view)).getText().toString();
    }

    static EditText field(Activity screen, int row) {
        return screen.findViewById(row).findViewById(R.id.field);
    }

    /** The toolbar's line under the title: the workout's time, intervals and sets. */
    static String workoutInfo(Activity screen) {
        return ((TextView) screen.findViewById(R.id.toolbarWorkoutInfo)).getText().toString();
    }

    static void press(androidx.fragment.app.DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle();
    }

    static void press(android.app.DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle();
    }

    /** Presses OK on the dialog shown last. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Clicks the item of the popup menu that is showing. */
    static void clickPopupItem(int id) {
        ListView popup = popup();
        ListAdapter items = popup.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == id) {
                popup.performItemClick(items.getView(i, null, popup), i, items.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no item " + id + " in the popup menu");
    }

    static List<Integer> popupItems() {
        ListView popup = popup();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < popup.getCount(); i++) ids.add(((MenuItem) popup.getAdapter().getItem(i)).getItemId());
        return ids;
    }

    /** The popup menu shown last. */
    private static ListView popup() {
        ListView popup = null;
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            ListView found = findListView(windows.getRootView(name));
            if (found != null && found.getCount() > 0 && found.getAdapter().getItem(0) instanceof MenuItem) popup = found;
        }
        assertNotNull("no popup menu", popup);
        return popup;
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

    // ---- preference screens (the settings) ----

    /** The preference screen shown in the activity. */
    static PreferenceFragment screen(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    static Preference pref(Activity activity, int keyRes) {
        return pref(activity, string(keyRes));
    }

    static Preference pref(Activity activity, String key) {
        return screen(activity).findPreference(key);
    }

    static CharSequence summary(Activity activity, int keyRes) {
        return summary(activity, string(keyRes));
    }

    static CharSequence summary(Activity activity, String key) {
        return String.valueOf(pref(activity, key).getSummary());
    }

    static void tap(Activity activity, int keyRes) {
        tap(activity, string(keyRes));
    }

    /** Taps the row of the preference in the screen's list, and lets the screen's follow-ups (32 ms) run. */
    static void tap(Activity activity, String key) {
        ListView list = screen(activity).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref(activity, key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle(100);
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    static void choose(Activity activity, int keyRes, String value) {
        choose(activity, string(keyRes), value);
    }

    /** Taps a list preference and the entry of the value in its dialog (and OK where it has one). */
    static void choose(Activity activity, String key, String value) {
        ListPreference preference = (ListPreference) pref(activity, key);
        tap(activity, key);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        int index = preference.findIndexOfValue(value);
        dialog.getListView().performItemClick(null, index, index);
        if (dialog.isShowing()) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** Taps a text preference, types the text and presses OK. */
    static void type(Activity activity, int keyRes, String text) {
        EditTextPreference preference = (EditTextPreference) pref(activity, keyRes);
        tap(activity, keyRes);
        preference.getEditText().setText(text);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** What Activity.onBackPressed does with a sub-screen on the back stack (Robolectric's shadow only finishes). */
    static void back(Activity activity) {
        activity.getFragmentManager().popBackStackImmediate();
        idle(100);
    }

    // ---- the workouts list ----

    static TabatasListActivity openList(Intent intent) {
        intent.setClass(app(), TabatasListActivity.class);
        TabatasListActivity activity = start(TabatasListActivity.class, intent);
        idle(500);
        return activity;
    }

    /** The cards. */
    static RecyclerView list(Activity activity) {
        return laidOut(activity.findViewById(R.id.recyclerView));
    }

    /** The list laid out on a phone-sized screen, so that it has its rows. */
    static RecyclerView laidOut(RecyclerView list) {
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

    /** Taps a card's overflow button and the item of the popup menu it opens. */
    static void cardMenu(Activity activity, int card, int item) {
        list(activity).getChildAt(card).findViewById(R.id.overflow).performClick();
        idle(100);
        clickPopupItem(item);
        idle(500);
    }

    /** Taps an item of the toolbar's menu. */
    static void menu(Activity activity, int item) {
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0));
        idle(500);
    }

    /** The FAB menu's own button: the first tap opens the menu, the second adds a workout. */
    static View menuButton(FloatingActionMenu menu) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && child.getId() == View.NO_ID) return child;
        }
        throw new AssertionError("no menu button");
    }

    // ---- workouts and the purchase ----

    static Tabata workout(String title, int work) {
        return new Tabata(AppPreferences.incrementUniqueId(), title, 10, work, false, 0, 0, null, null, 10, false, 0, 0,
                null, null, 4, 1, 0, 0, 2, null, 1, false, false, null, null, null);
    }

    /** Brings the stored workouts to these, in this order, through the app's storage. */
    static void onlyWorkouts(Tabata... tabatas) {
        TabataStorage.removeAll(new ArrayList<>(TabataStorage.getTabatas()), 0);
        for (int i = tabatas.length - 1; i >= 0; i--) TabataStorage.insert(tabatas[i], 0, true);
    }

    /** The premium SKU as the app reads it (a hidden string, which ships empty). */
    static Purchase premiumPurchase(boolean autoRenewing) {
        return new Purchase(StringDecryptor.getStringResource(R.string.m), "order-1", autoRenewing);
    }

    /** Only a test may record a purchase; the app's own inventory query at start then finds it. */
    static void premium() {
        IabHelper.addOwnedPurchaseForTest(premiumPurchase(false));
        idle();
    }

    // ---- files in and out ----

    private static final String FILE_PROVIDER = "com.example.tabatatimer.fileprovider";

    static String resource(String name) throws Exception {
        try (InputStream in = Steps.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A workout as a file holds it. */
    static String workoutJson(long id, String title) {
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"prepare\":5,\"work\":20,\"rest\":10,\"cycles\":2,"
                + "\"tabatasCount\":1,\"colorId\":1}";
    }

    /** A file in the app's share folder, handed out as the share action hands its files: a FileProvider URI. */
    static Uri share(String name, String text) throws Exception {
        File dir = app().getExternalCacheDir();
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return FileProvider.getUriForFile(app(), FILE_PROVIDER, file);
    }

    /** The stream of the share chooser the activity started, once the file is written (on a worker). */
    static Uri sharedStream(Activity activity) throws Exception {
        Intent chooser = startedActivity(activity, "the share chooser");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Opens the file as Android does: a VIEW intent whose type the content resolver gives, matched against the
     * manifest's filters.
     */
    static ImportActivity open(Uri uri) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        view.setDataAndType(uri, view.resolveType(app().getContentResolver()));
        view.setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(view, 0);
        assertNotNull("no filter answers " + view, info);
        assertEquals(ImportActivity.class.getName(), info.activityInfo.name);
        return importScreen(view.setClassName(app(), info.activityInfo.name));
    }

    /** Starts the import screen and waits until it shows its result (the file is read on a worker). */
    static ImportActivity importScreen(Intent intent) throws Exception {
        ImportActivity screen = start(ImportActivity.class, intent);
        waitFor("what the import screen shows", () -> content(screen) != null);
        return screen;
    }

    /** Presses "Import" under the import screen's preview of the file. */
    static ImportFragment pressImport(ImportActivity screen) {
        ImportFragment preview = (ImportFragment) content(screen);
        click(preview.getView().findViewById(R.id.importBtn));
        return preview;
    }

    /** The next activity the activity starts, once its background work has started it. */
    static Intent startedActivity(Activity activity, String what) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(what, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
