/*
 * Robolectric tests of the two ways the purchases screen is reached. The first is from the premium
 * dialog that a premium-only settings switch opens without premium; that path then tries a
 * one-time purchase, which billing answers as unavailable. The second comes after a premium
 * purchase the test records itself. In that case the same Wear switch turns on and creates its
 * notification channels. Each test takes a Recorded mark before its job and asserts at the end
 * that the app reported no caught exception.
 */
package com.lordaria.tabatatimer;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.TwoStatePreference;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.PurchaseManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.lordaria.tabatatimer.Steps.app;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.pref;
import static com.lordaria.tabatatimer.Steps.premium;
import static com.lordaria.tabatatimer.Steps.start;
import static com.lordaria.tabatatimer.Steps.startSettings;
import static com.lordaria.tabatatimer.Steps.string;
import static com.lordaria.tabatatimer.Steps.tap;
import static com.lordaria.tabatatimer.Steps.text;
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

    /**
     * JUnit applies this rule around every test method of the class.
     */
    @Rule
    public final NewProcess process = new NewProcess();

    @Test
    public void unpaidScreenAndLockedWear() {
        idle(); // the billing setup that App.onCreate started
        Recorded recorded = Recorded.mark();

        Activity settings = startSettings();
        // Without premium, tapping the Wear switch leaves both the stored preference and the
        // checkbox off.
        tap(settings, R.string.key_android_wear);
        assertFalse(AppPreferences.isAndroidWearEnabled());
        assertFalse(((TwoStatePreference) pref(settings, R.string.key_android_wear)).isChecked());
        // The settings screen uses the platform fragment manager (android.app.DialogFragment), so
        // the Wear dialog is looked up there, not in a support manager. orElse(null) turns a
        // missing dialog into the assertNotNull failure below.
        DialogFragment wearDialog = (DialogFragment) settings.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().orElse(null);
        assertNotNull("the Wear premium dialog", wearDialog);
        // The get-premium action sits on the dialog's negative button, and its label is checked
        // before it is clicked.
        Button getPremium = ((AlertDialog) wearDialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(string(R.string.title_get_premium), getPremium.getText().toString());
        getPremium.performClick();
        idle();
        // Robolectric records the started intent instead of launching it. The test checks that it
        // targets PurchasesActivity, then starts that activity itself with the same intent.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(PurchasesActivity.class.getName(), next.getComponent().getClassName());

        AppCompatActivity purchases = start(PurchasesActivity.class, next);
        assertEquals(string(R.string.title_get_premium), purchases.getSupportActionBar().getTitle().toString());
        assertEquals(string(R.string.get_premium_message), text(purchases, R.id.freeOrThankYou));
        assertEquals(string(R.string.get_premium_choose_plan), text(purchases, R.id.paymentInfo));
        // Each plan button's text is matched case-insensitively and across lines ((?is)) against
        // "null" or "nan", so a label built from a price that has not loaded fails the test. The
        // label itself is the failure message.
        for (int plan : new int[] {R.id.month1, R.id.months3, R.id.months6, R.id.months12, R.id.oneTime}) {
            assertFalse(text(purchases, plan), text(purchases, plan).matches("(?is).*(null|nan).*"));
        }

        purchases.findViewById(R.id.oneTime).performClick();
        idle();
        // The purchase attempt ends in a toast with the billing result. Nothing changes on screen:
        // no premium, the offer text stays, and the one-time button stays enabled.
        assertEquals("IabResult: Billing unavailable (response: 3)", ShadowToast.getTextOfLatestToast());
        assertFalse(PurchaseManager.hasPremium());
        assertEquals(string(R.string.get_premium_message), text(purchases, R.id.freeOrThankYou));
        assertTrue(purchases.findViewById(R.id.oneTime).isEnabled());
        recorded.assertNoException();
    }

    @Test
    public void purchaseRecordedByTheTestMakesPremium() {
        Recorded recorded = Recorded.mark();
        premium(); // the billing setup, then the app's own inventory query

        // The grant needs no screen; the flag is already set before PurchasesActivity opens.
        assertTrue(PurchaseManager.hasPremium());
        AppCompatActivity purchases = start(PurchasesActivity.class);
        // With premium, the title and the text change, and the one-time button is disabled.
        assertEquals(string(R.string.title_purchases), purchases.getSupportActionBar().getTitle().toString());
        assertEquals(string(R.string.get_premium_thank_you), text(purchases, R.id.freeOrThankYou));
        assertFalse(purchases.findViewById(R.id.oneTime).isEnabled());

        // With premium, the same tap that was refused without it now turns Wear on.
        tap(startSettings(), R.string.key_android_wear);
        assertTrue(AppPreferences.isAndroidWearEnabled());
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Turning Wear on creates the notification channel group, and six channels are counted in
        // it by their group id.
        assertTrue(Notifications.hasWearGroup(notifications));
        assertEquals("a Wear channel for each kind of interval", 6, notifications.getNotificationChannels().stream()
                .filter(channel -> "channel_android_wear_group".equals(channel.getGroup())).count());
        recorded.assertNoException();
    }
}
