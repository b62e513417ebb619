/*
 * Robolectric tests of how premium follows the app's inventory queries, and of what the purchases
 * screen offers a subscriber. Each test sets up billing state through the Steps helpers or the
 * IabHelper test hooks, then opens PurchasesActivity. It drives the screen by menu items and
 * clicks, idling the main looper after each one. The asserts check the texts, the enabled buttons,
 * the fragments shown and the intents started. A Recorded mark taken before the job lets the test
 * check that the app reported no caught exception while the job ran.
 */
package com.lordaria.tabatatimer;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.dialog.PremiumNotSupportedDialog;
import com.lordaria.tabatatimer.ui.fragment.CancelSubscriptionFragment;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.inappbilling.IabHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lordaria.tabatatimer.Steps.content;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.pastTheDoubleTapGuard;
import static com.lordaria.tabatatimer.Steps.premium;
import static com.lordaria.tabatatimer.Steps.premiumPurchase;
import static com.lordaria.tabatatimer.Steps.start;
import static com.lordaria.tabatatimer.Steps.string;
import static com.lordaria.tabatatimer.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules premium rests on: how the app's inventory queries grant and revoke it, and what a subscriber's
 * screen offers.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * JUnit applies this rule around every test method of the class.
     */
    @Rule
    public final NewProcess process = new NewProcess();

    /**
     * Runs one more inventory query from the screen's refresh menu item, then idles so that the
     * query's answer reaches the views. clickMenuItem returns whether the item was handled, so the
     * assertTrue fails if the screen has no handled refresh entry. pastTheDoubleTapGuard is called
     * before the click because a test may refresh twice in a row.
     */
    private static void refresh(AppCompatActivity purchases) throws InterruptedException {
        pastTheDoubleTapGuard();
        assertTrue(shadowOf(purchases).clickMenuItem(R.id.menu_refresh));
        idle();
    }

    @Test
    public void premiumOutlivesOneEmptyInventoryOnly() throws Exception {
        // Premium is granted first, so the screen opens in its thank-you state.
        premium();
        Recorded recorded = Recorded.mark();
        AppCompatActivity purchases = start(PurchasesActivity.class);
        assertEquals(string(R.string.get_premium_thank_you), text(purchases, R.id.freeOrThankYou));

        // From here on, the owned purchases that later queries return no longer include the
        // premium purchase.
        IabHelper.clearOwnedPurchasesForTest();
        refresh(purchases);
        // After the first query that misses the purchase, both the flag and the thank-you text are
        // still there.
        assertTrue("kept through one query that misses the purchase", PurchaseManager.hasPremium());
        assertEquals(string(R.string.get_premium_thank_you), text(purchases, R.id.freeOrThankYou));

        // A second query that misses the purchase revokes premium. The screen goes back to the
        // offer text, and the one-time button can be bought again.
        refresh(purchases);
        assertFalse(PurchaseManager.hasPremium());
        assertEquals(string(R.string.get_premium_message), text(purchases, R.id.freeOrThankYou));
        assertTrue(purchases.findViewById(R.id.oneTime).isEnabled());
        recorded.assertNoException();
    }

    @Test
    public void subscriberManagesTheSubscription() throws Exception {
        // The subscription is owned before the activity starts, and idling lets the app's own
        // query pick it up.
        IabHelper.addOwnedPurchaseForTest(premiumPurchase(true));
        idle();
        Recorded recorded = Recorded.mark();
        AppCompatActivity purchases = start(PurchasesActivity.class);
        assertEquals(string(R.string.get_premium_both), text(purchases, R.id.paymentInfo));
        // A subscriber sees the plan they already hold as a disabled button, and the cancel entry
        // is shown.
        assertFalse("the current plan", purchases.findViewById(R.id.month1).isEnabled());
        assertTrue(purchases.findViewById(R.id.cancelSubscription).isShown());

        // changing plans needs subscription updates, which the stand-in's store does not support
        purchases.findViewById(R.id.months3).performClick();
        // Idling lets the dialog the click opened commit to the content fragment's child manager,
        // where the next assert looks for it.
        idle();
        assertTrue(content(purchases).getChildFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof PremiumNotSupportedDialog));

        // A second click follows soon after the first, so this step runs before the click.
        pastTheDoubleTapGuard();
        purchases.findViewById(R.id.cancelSubscription).performClick();
        idle();
        // Cancel swaps the content for its own fragment and changes the action bar title.
        assertTrue(content(purchases) instanceof CancelSubscriptionFragment);
        assertEquals(string(R.string.get_premium_manage_subscriptions), purchases.getSupportActionBar().getTitle().toString());
        purchases.findViewById(R.id.openSubscriptions).performClick();
        idle();
        // Robolectric records started activities instead of launching them. The manage button's
        // intent is read back here: a VIEW action on the subscriptions link string.
        Intent store = shadowOf(purchases).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(string(R.string.get_premium_subscriptions_link)), store.getData());
        recorded.assertNoException();
    }
}
