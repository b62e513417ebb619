/*
 * Robolectric tests of ad behaviour, driven through the Steps helpers. The first runs a short
 * workout and checks the analytics events logged after its start, that the service stopped itself,
 * and that no interstitial loaded or showed. The second goes from settings to the purchases
 * screen, adds a premium purchase, returns, and checks that the banner and interstitials are off.
 */
package com.lordaria.tabatatimer;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.util.AdManager;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.inappbilling.IabHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.lordaria.tabatatimer.Steps.app;
import static com.lordaria.tabatatimer.Steps.controller;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.premiumPurchase;
import static com.lordaria.tabatatimer.Steps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ads for free users through the ads stand-in, which never fills a request: the app must carry on along its
 * failure path, and show nothing to a premium user.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * JUnit applies a rule only from a public field.
     */
    @Rule
    public final NewProcess process = new NewProcess();

    private static List<String> events() {
        // Returns every event recorded so far, so the tests compare sublists taken from a size
        // mark.
        return FirebaseAnalytics.getInstance(app()).getRecordedEvents();
    }

    @Test
    public void workoutWithAnAdDueEndsAlongTheFailurePath() {
        idle();
        // The mark is taken before the workout settings are written, so those steps are covered by
        // the final assertNoException.
        Recorded recorded = Recorded.mark();
        // three sets: finishing them reaches the finished-workouts count from which an interstitial is due
        AppPreferences.setPrepare(null, 2);
        AppPreferences.setWork(null, 2);
        AppPreferences.setRest(null, 1);
        AppPreferences.setCycles(null, 1);
        AppPreferences.setTabatasCount(null, 3);
        AppPreferences.setCoolDown(null, 0);
        Steps.Run run = new Steps.Run().start();
        // Counted after start, so that only events from the run to the end are inspected.
        int before = events().size();
        run.toTheEnd(300);

        assertTrue("the service stopped once the ad had failed", shadowOf(run.service.get()).isStoppedBySelf());
        run.leave();
        // Each event reads as its name followed by its parameters, and the checks below match
        // those strings exactly.
        List<String> atTheEnd = events().subList(before, events().size());
        assertTrue(atTheEnd.toString(), atTheEnd.contains(
                "view_item {item_id=c_interstitial_ad_need_to_load_after_finish, item_name=need_to_load_interstitial_ad_after_finish_true_true}"));
        assertTrue(atTheEnd.toString(), atTheEnd.contains("view_item {item_id=c_interstitial_ad_load}"));
        assertFalse(AdManager.isInterstitialLoaded());
        // A partial match, so any event whose text contains the show id fails the test.
        assertFalse(atTheEnd.toString(), atTheEnd.stream().anyMatch(e -> e.contains("c_interstitial_ad_show")));
        recorded.assertNoException();
    }

    @Test
    public void bannerAndInterstitialsEndWithPremium() {
        idle();
        // Set before the mark and before the activity is built, so the screen starts with an
        // interstitial already due.
        AppPreferences.setFinishedTabatasCount(null, 5);
        Recorded recorded = Recorded.mark();
        ActivityController<SettingsActivity> controller = controller(SettingsActivity.class, null);
        SettingsActivity settings = controller.get();
        // The banner is the first child of the settings container, and the same view object is
        // checked again after premium.
        ViewGroup banner = settings.findViewById(R.id.settings);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertTrue(AdManager.shouldShowInterstitial());

        // the premium-only Wear switch leads to the purchases screen, where the test's own purchase is found
        tap(settings, R.string.key_android_wear);
        DialogFragment wearDialog = (DialogFragment) settings.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().get();
        ((AlertDialog) wearDialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent purchases = shadowOf(settings).getNextStartedActivity();
        assertEquals(PurchasesActivity.class.getName(), purchases.getComponent().getClassName());
        // The settings activity is paused and stopped before the purchase exists, as it would be
        // while the purchases screen is in front.
        controller.pause().stop();
        IabHelper.addOwnedPurchaseForTest(premiumPurchase(false));
        controller(PurchasesActivity.class, purchases).close();
        // Restarting and resuming this same activity is what must empty the kept banner view.
        controller.restart().start().resume();
        idle();

        assertEquals("the banner is gone", 0, banner.getChildCount());
        assertFalse(AdManager.shouldShowInterstitial());
        assertFalse("no interstitial is requested", AdManager.loadInterstitial(false));
        assertFalse(AdManager.isSettingsAdReady());
        recorded.assertNoException();
    }
}
