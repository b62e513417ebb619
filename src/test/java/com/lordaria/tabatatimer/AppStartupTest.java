/*
 * Checks what the application's start leaves behind on a fresh install, run under Robolectric.
 * After a fresh install it expects a stored value for every preference declared with a default in
 * the preferences XML files, the demo workout and its cached image, two notification channels, a
 * receiver for billing purchase updates, and no premium. The Recorded mark is taken in a
 * class-level hook, so it is in place before the application exists and the first test can check
 * that nothing was recorded during the start. The second test fakes settings left by an old
 * install and calls the private applyDefaultPreferences through reflection to check the result of
 * its migrations.
 */
package com.lordaria.tabatatimer;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.PurchaseManager;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.lang.reflect.Field;

import static com.lordaria.tabatatimer.Steps.app;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The application's start (util.App.onCreate) on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

    /**
     * The android namespace URI, needed to read the android:defaultValue and android:key
     * attributes from the preference XML parsers.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Rule
    public final NewProcess process = new NewProcess();

    private static Recorded recorded;

    /** Runs before Robolectric creates this test's application, so that the mark covers its start. */
    @BeforeClass
    public static void markBeforeTheStart() {
        recorded = Recorded.mark();
    }

    @Test
    public void onAFreshInstallTheStartRunsToItsEnd() throws Exception {
        Application app = app();
        // What it leaves to its background threads and to the main thread's queue.
        settle();
        idle(1000);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        int defaults = 0;
        // Parses every generated R.xml resource whose field name starts with "preferences". Each
        // start tag carrying android:defaultValue must have its key in the default
        // SharedPreferences. The key may be a string resource reference, which is resolved with
        // getString, or a literal. A result of 0 from getAttributeResourceValue selects the
        // literal.
        for (Field xml : R.xml.class.getFields()) {
            if (!xml.getName().startsWith("preferences")) continue;
            XmlResourceParser parser = app.getResources().getXml(xml.getInt(null));
            for (int e = parser.next(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG || parser.getAttributeValue(ANDROID, "defaultValue") == null) continue;
                int keyRes = parser.getAttributeResourceValue(ANDROID, "key", 0);
                String key = keyRes != 0 ? app.getString(keyRes) : parser.getAttributeValue(ANDROID, "key");
                assertTrue(xml.getName() + ": no value for " + key, prefs.contains(key));
                defaults++;
            }
        }
        // More than 100 checked defaults shows the loop did real work; with no matching file or no
        // defaults it would pass with nothing checked.
        assertTrue(defaults > 100);
        assertFalse(AppPreferences.getDeviceModel().isEmpty());

        assertEquals(1, TabataStorage.getCount());
        assertTrue(TabataStorage.hasDemo());
        assertFalse(AppPreferences.isNeedToAddDemoTabata());
        settle(); // a thread of its own copies the demo's image from the assets
        File demoImage = TabataStorage.getCachedFile("demo.jpg", "test");
        assertTrue(demoImage != null && demoImage.length() > 0);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("channel_background"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel("channel_google_fit_error").getImportance());

        // Any registered receiver whose filter carries the purchases-updated action counts; the |=
        // keeps the flag true once one is found.
        boolean billingReceiver = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            billingReceiver |= w.getIntentFilter().hasAction("com.android.vending.billing.PURCHASES_UPDATED");
        }
        assertTrue("the billing stand-in was not set up", billingReceiver);
        assertFalse(PurchaseManager.hasPremium());

        recorded.assertNoException();
    }

    @Test
    public void anUpdateRunsEveryLaterMigrationWhenAnOldSoundTimeIsEmpty() {
        Application app = app();
        settle();
        // settings as an install of an old version left them
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Setting latest_version_code to 0 makes the stored settings look like those of an old
        // install. The empty sound time and the prepare time of 3600 are the old values the update
        // has to handle.
        prefs.edit().putInt("latest_version_code", 0).putInt("rate_latest_version_code", 202000).commit();
        AppPreferences.setSoundLastSecondsEachTime("");
        AppPreferences.setPrepare(null, 3600);

        // applyDefaultPreferences is not public, so it is called by reflection. Its argument is
        // the SharedPreferences file named _has_set_default_values, opened in mode 0
        // (MODE_PRIVATE).
        ReflectionHelpers.callInstanceMethod(app, "applyDefaultPreferences",
                ClassParameter.from(SharedPreferences.class, app.getSharedPreferences("_has_set_default_values", 0)));
        // The stored 3600 comes back as 3599; only that result is asserted, not which step
        // produced it.
        assertEquals(3599, AppPreferences.getPrepare2());
    }
}
