package com.lordaria.tabatatimer;

import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.StringDecryptor;
import com.lordaria.tabatatimer.util.inappbilling.IabHelper;
import com.lordaria.tabatatimer.util.inappbilling.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The purchases screen as the app reaches it: from a premium-only switch of the settings, a purchase attempt
 * through the billing stand-in (which answers unpaid), and a purchase that only the test records.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    @Before
    @After
    public void forgetPurchases() {
        IabHelper.clearOwnedPurchasesForTest();
    }

    /**
     * ButterKnife's click debouncer is one static flag that a post to the main looper sets again: a test that ends
     * before that post has run leaves every later ButterKnife click in the JVM ignored.
     */
    @Before
    public void butterKnifeClicksEnabled() throws Exception {
        Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The premium SKU as the app reads it (a hidden string, which ships empty). */
    static Purchase premiumPurchase(boolean autoRenewing) {
        return new Purchase(StringDecryptor.getStringResource(R.string.m), "order-1", autoRenewing);
    }

    /** Taps a row of a framework preference screen, as a finger on its list does. */
    static void clickPreference(PreferenceFragment fragment, int keyId) {
        Preference preference = fragment.findPreference(string(keyId));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // settings handle a change 32 ms later
                return;
            }
        }
        throw new AssertionError("no row for " + string(keyId));
    }

    static PreferenceFragment openSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void unpaidScreenAndLockedWear() {
        idle(); // the billing setup that App.onCreate started
        Recorded recorded = Recorded.mark();

        PreferenceFragment settings = openSettings();
        clickPreference(settings, R.string.key_android_wear);
        assertFalse(AppPreferences.isAndroidWearEnabled());
        assertFalse(((TwoStatePreference) settings.findPreference(string(R.string.key_android_wear))).isChecked());
        DialogFragment wearDialog = (DialogFragment) settings.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().orElse(null);
        assertNotNull("the Wear premium dialog", wearDialog);
        Button getPremium = ((AlertDialog) wearDialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(string(R.string.title_get_premium), getPremium.getText().toString());
        getPremium.performClick();
        idle();
        Intent next = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(PurchasesActivity.class.getName(), next.getComponent().getClassName());

        AppCompatActivity purchases = Robolectric.buildActivity(PurchasesActivity.class, next).setup().get();
        idle();
        assertEquals(string(R.string.title_get_premium), purchases.getSupportActionBar().getTitle().toString());
        assertEquals(string(R.string.get_premium_message), text(purchases, R.id.freeOrThankYou));
        assertEquals(string(R.string.get_premium_choose_plan), text(purchases, R.id.paymentInfo));

        purchases.findViewById(R.id.oneTime).performClick();
        idle();
        assertEquals("IabResult: Billing unavailable (response: 3)", ShadowToast.getTextOfLatestToast());
        assertFalse(PurchaseManager.hasPremium());
        assertEquals(string(R.string.get_premium_message), text(purchases, R.id.freeOrThankYou));
        assertTrue(purchases.findViewById(R.id.oneTime).isEnabled());
        recorded.assertNoException();
    }

    @Test
    public void purchaseRecordedByTheTestMakesPremium() {
        IabHelper.addOwnedPurchaseForTest(premiumPurchase(false));
        Recorded recorded = Recorded.mark();
        idle(); // the billing setup, then the app's own inventory query

        assertTrue(PurchaseManager.hasPremium());
        AppCompatActivity purchases = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
        idle();
        assertEquals(string(R.string.title_purchases), purchases.getSupportActionBar().getTitle().toString());
        assertEquals(string(R.string.get_premium_thank_you), text(purchases, R.id.freeOrThankYou));
        assertFalse(purchases.findViewById(R.id.oneTime).isEnabled());

        PreferenceFragment settings = openSettings();
        clickPreference(settings, R.string.key_android_wear);
        assertTrue(AppPreferences.isAndroidWearEnabled());
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(Notifications.hasWearGroup(notifications));
        assertEquals("a Wear channel for each kind of interval", 6, notifications.getNotificationChannels().stream()
                .filter(channel -> "channel_android_wear_group".equals(channel.getGroup())).count());
        recorded.assertNoException();
    }
}
