package com.lordaria.tabatatimer;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.dialog.PremiumNotSupportedDialog;
import com.lordaria.tabatatimer.ui.fragment.CancelSubscriptionFragment;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.inappbilling.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.lordaria.tabatatimer.PurchasesTest.idle;
import static com.lordaria.tabatatimer.PurchasesTest.premiumPurchase;
import static com.lordaria.tabatatimer.PurchasesTest.string;
import static com.lordaria.tabatatimer.PurchasesTest.text;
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

    @Before
    public void butterKnifeClicksEnabled() throws Exception {
        new PurchasesTest().butterKnifeClicksEnabled();
    }

    @Before
    @After
    public void forgetPurchases() {
        IabHelper.clearOwnedPurchasesForTest();
    }

    /** The screen ignores a second tap within 500 ms of wall-clock time. */
    private static void pastTheDoubleTapGuard() throws InterruptedException {
        Thread.sleep(600);
    }

    private static void refresh(AppCompatActivity purchases) throws InterruptedException {
        pastTheDoubleTapGuard();
        assertTrue(shadowOf(purchases).clickMenuItem(R.id.menu_refresh));
        idle();
    }

    @Test
    public void premiumOutlivesOneEmptyInventoryOnly() throws Exception {
        IabHelper.addOwnedPurchaseForTest(premiumPurchase(false));
        idle();
        Recorded recorded = Recorded.mark();
        AppCompatActivity purchases = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
        idle();
        assertEquals(string(R.string.get_premium_thank_you), text(purchases, R.id.freeOrThankYou));

        IabHelper.clearOwnedPurchasesForTest();
        refresh(purchases);
        assertTrue("kept through one query that misses the purchase", PurchaseManager.hasPremium());
        assertEquals(string(R.string.get_premium_thank_you), text(purchases, R.id.freeOrThankYou));

        refresh(purchases);
        assertFalse(PurchaseManager.hasPremium());
        assertEquals(string(R.string.get_premium_message), text(purchases, R.id.freeOrThankYou));
        assertTrue(purchases.findViewById(R.id.oneTime).isEnabled());
        recorded.assertNoException();
    }

    @Test
    public void subscriberManagesTheSubscription() throws Exception {
        IabHelper.addOwnedPurchaseForTest(premiumPurchase(true));
        idle();
        Recorded recorded = Recorded.mark();
        AppCompatActivity purchases = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
        idle();
        assertEquals(string(R.string.get_premium_both), text(purchases, R.id.paymentInfo));
        assertFalse("the current plan", purchases.findViewById(R.id.month1).isEnabled());
        assertTrue(purchases.findViewById(R.id.cancelSubscription).isShown());

        // changing plans needs subscription updates, which the stand-in's store does not support
        purchases.findViewById(R.id.months3).performClick();
        idle();
        assertTrue(purchases.getSupportFragmentManager().findFragmentById(R.id.content).getChildFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof PremiumNotSupportedDialog));

        pastTheDoubleTapGuard();
        purchases.findViewById(R.id.cancelSubscription).performClick();
        idle();
        Fragment shown = purchases.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(shown instanceof CancelSubscriptionFragment);
        assertEquals(string(R.string.get_premium_manage_subscriptions), purchases.getSupportActionBar().getTitle().toString());
        purchases.findViewById(R.id.openSubscriptions).performClick();
        idle();
        Intent store = shadowOf(purchases).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(string(R.string.get_premium_subscriptions_link)), store.getData());
        recorded.assertNoException();
    }
}
