package com.lordaria.tabatatimer;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.inappbilling.IabHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The application's start (util.App.onCreate) on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private static Recorded recorded;

    /**
     * Runs in the sandbox before Robolectric creates this test's application (with empty preferences and files): what
     * earlier tests in this JVM left in the app's static state is dropped, as a new process starts without it, and
     * the account holds no purchase.
     */
    @BeforeClass
    public static void newProcess() {
        ReflectionHelpers.setStaticField(TabataStorage.class, "tabatas", null);
        IabHelper.clearOwnedPurchasesForTest();
        recorded = Recorded.mark();
    }

    @Test
    public void onAFreshInstallTheStartRunsToItsEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What it leaves to the background thread and to the main thread's queue.
        CountDownLatch background = new CountDownLatch(1);
        AppUtils.runInBackground(background::countDown);
        assertTrue(background.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        int defaults = 0;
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
        assertTrue(defaults > 100);
        assertFalse(AppPreferences.getDeviceModel().isEmpty());

        assertEquals(1, TabataStorage.getCount());
        assertTrue(TabataStorage.hasDemo());
        assertFalse(AppPreferences.isNeedToAddDemoTabata());
        File demoImage = TabataStorage.getCachedFile("demo.jpg", "test");
        for (int i = 0; i < 50 && (demoImage == null || demoImage.length() == 0); i++) {
            Thread.sleep(100); // its own thread copies it from the assets
            demoImage = TabataStorage.getCachedFile("demo.jpg", "test");
        }
        assertTrue(demoImage != null && demoImage.length() > 0);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("channel_background"));
        assertNotNull(notifications.getNotificationChannel("channel_google_fit_error"));

        boolean billingReceiver = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            billingReceiver |= w.getIntentFilter().hasAction("com.android.vending.billing.PURCHASES_UPDATED");
        }
        assertTrue("the billing stand-in was not set up", billingReceiver);
        assertFalse(PurchaseManager.hasPremium());

        recorded.assertNoException();
    }
}
