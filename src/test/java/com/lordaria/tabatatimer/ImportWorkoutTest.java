package com.lordaria.tabatatimer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;

import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.ImportActivity;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.dialog.GetPremiumGeneralDialog;
import com.lordaria.tabatatimer.ui.dialog.ImportPremiumDialog;
import com.lordaria.tabatatimer.ui.fragment.ImportFragment;
import com.lordaria.tabatatimer.util.inappbilling.IabHelper;
import com.lordaria.tabatatimer.util.inappbilling.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A workout goes out through the list's share action and comes back in as Android hands a file to the app: a
 * VIEW intent on the shared content URI, resolved through the manifest's filters. The helpers here are shared by
 * the other import and backup tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportWorkoutTest {

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    @After
    public void forgetPurchases() {
        IabHelper.clearOwnedPurchasesForTest();
    }

    @Test
    public void importsASharedWorkout() throws Exception {
        premium();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        keepOnly(TabataStorage.parseWorkout(resource("sample.workout")).workout);

        Recorded recorded = Recorded.mark();
        TabatasListActivity list = Robolectric.setupActivity(TabatasListActivity.class);
        idle();
        RecyclerView cards = list.findViewById(R.id.recyclerView);
        cards.getChildAt(0).findViewById(R.id.overflow).performClick();
        idle();
        clickMenuRow(list.getString(R.string.action_share));
        Uri shared = sharedStream(list);

        ImportActivity screen = open(shared);
        ImportFragment preview = (ImportFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content);
        assertEquals(list.getString(R.string.import_workout), screen.getSupportActionBar().getTitle());
        preview.getView().findViewById(R.id.importBtn).performClick();
        idle();

        assertTrue(screen.isFinishing());
        List<Tabata> stored = TabataStorage.getTabatas();
        assertEquals(2, stored.size());
        Tabata copy = stored.get(0), original = stored.get(1);
        assertEquals("Morning tabata", copy.title);
        assertNotEquals(original.id, copy.id);
        assertEquals(20, copy.work);
        assertEquals(8, copy.cycles);
        assertEquals("Squats", copy.workDescription);
        assertFalse("a shared workout comes in without the favourite mark", copy.isFavorite);
        recorded.assertNoException();
    }

    /**
     * Free users (the billing stand-in answers unpaid, no import trials left) reach the premium dialogs, and
     * nothing is stored.
     */
    @Test
    public void freeUsersMeetThePremiumLimit() throws Exception {
        idle();
        keepOnly();
        ImportActivity screen = open(share("free.workout", resource("sample.workout")));
        Fragment preview = screen.getSupportFragmentManager().findFragmentById(R.id.content);
        preview.getView().findViewById(R.id.importBtn).performClick();
        idle();
        ImportPremiumDialog limit = (ImportPremiumDialog) preview.getChildFragmentManager().getFragments().get(0);
        AlertDialog dialog = (AlertDialog) limit.getDialog();
        assertEquals(screen.getString(R.string.dialog_message_import_limit_reached),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PurchasesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TabataStorage.isEmpty2());

        String backup = "{\"platform\":1,\"type\":3,\"fileVersion\":1,\"workouts\":[" + workout(5, "A") + "],"
                + "\"settings\":{\"work\":\"45\"}}";
        screen = open(share("free.backup", backup));
        preview = screen.getSupportFragmentManager().findFragmentById(R.id.content);
        preview.getView().findViewById(R.id.importBtn).performClick();
        idle();
        assertTrue(preview.getParentFragmentManager().getFragments().get(1) instanceof GetPremiumGeneralDialog);
        assertTrue(TabataStorage.isEmpty2());
        assertFalse(screen.isFinishing());
    }

    // ---- helpers shared by the import and backup tests ----

    /**
     * Static state of libraries outlives the test that set it, as one process would not: FileProvider keeps the
     * folders of the first test in a static cache (each test has its own), and ButterKnife's debounced clicks stay
     * off when a test ends before the click's re-enable ran. A fresh provider and clicks on stand for a new process.
     */
    static void freshProcess() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.example.tabatatimer.fileprovider", PackageManager.GET_META_DATA));
        Field clicks = DebouncingOnClickListener.class.getDeclaredField("enabled");
        clicks.setAccessible(true);
        clicks.setBoolean(null, true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Only a test may record a purchase; the app's own inventory query then finds it at start. */
    static void premium() {
        IabHelper.addOwnedPurchaseForTest(new Purchase("", "test", false));
        idle();
    }

    /** Storage is static and lives on between tests: this brings it to the given workouts, in the app's own way. */
    static void keepOnly(Tabata... workouts) {
        TabataStorage.removeAll(new ArrayList<>(TabataStorage.getTabatas()), 0);
        for (int i = 0; i < workouts.length; i++) {
            TabataStorage.insert(workouts[i], i, true);
        }
    }

    static String workout(long id, String title) {
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"prepare\":5,\"work\":20,\"rest\":10,\"cycles\":2,"
                + "\"tabatasCount\":1,\"colorId\":1}";
    }

    static String resource(String name) throws Exception {
        try (InputStream in = ImportWorkoutTest.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A file in the app's share folder, handed out as the share action hands its files: a FileProvider URI. */
    static Uri share(String name, String text) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalCacheDir();
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.example.tabatatimer.fileprovider", file);
    }

    /** The text of a file shared from the app's share folder. */
    static String read(Uri shared) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), shared.getLastPathSegment());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Opens the file as Android does: a VIEW intent whose type the content resolver gives, matched against the
     * manifest's filters; then waits until the import screen shows its result (the file is read on a worker).
     */
    static ImportActivity open(Uri uri) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        view.setDataAndType(uri, view.resolveType(RuntimeEnvironment.getApplication().getContentResolver()));
        view.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertNotNull("no filter answers " + view, info);
        assertEquals(ImportActivity.class.getName(), info.activityInfo.name);
        return start(view.setClassName(RuntimeEnvironment.getApplication(), info.activityInfo.name));
    }

    static ImportActivity start(Intent intent) throws Exception {
        ImportActivity screen = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
        for (int i = 0; i < 500 && screen.getSupportFragmentManager().findFragmentById(R.id.content) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull("the import screen showed nothing", screen.getSupportFragmentManager().findFragmentById(R.id.content));
        return screen;
    }

    /** The stream of the share chooser the activity started, once the file is written (on a worker). */
    static Uri sharedStream(Activity activity) throws Exception {
        Intent chooser = null;
        for (int i = 0; i < 500 && chooser == null; i++) {
            Thread.sleep(10);
            idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("nothing was shared", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    static void press(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle();
    }

    static void press(android.app.DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle();
    }

    /** Clicks the row of a preference screen, as a tap on the list would. */
    static void clickRow(PreferenceFragment screen, int keyRes) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        String key = screen.getString(keyRes);
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                list.performItemClick(null, i, rows.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Clicks the row with this title in the popup menu that is showing. */
    static void clickMenuRow(String title) {
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView rows = find(window, ListView.class);
            if (rows == null) continue;
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView text = find(rows.getChildAt(i), TextView.class, title);
                if (text != null) {
                    rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
