package com.lordaria.tabatatimer;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lordaria.tabatatimer.ui.activity.SetupActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.dialog.WhatsNewDialog;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppRater;
import com.lordaria.tabatatimer.util.PromoPolicy;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.inappbilling.IabHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.lordaria.tabatatimer.Steps.app;
import static com.lordaria.tabatatimer.Steps.content;
import static com.lordaria.tabatatimer.Steps.controller;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.premiumPurchase;
import static com.lordaria.tabatatimer.Steps.start;
import static com.lordaria.tabatatimer.Steps.string;
import static android.text.format.DateUtils.DAY_IN_MILLIS;
import static android.text.format.DateUtils.HOUR_IN_MILLIS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What the app offers on its own at start: the rate prompt and the premium promo once their days have passed,
 * and What's new once after an update.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumPromptsTest {

    @Rule
    public final NewProcess process = new NewProcess();

    private static SharedPreferences stored() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static WhatsNewDialog whatsNew(FragmentActivity activity) {
        return (WhatsNewDialog) content(activity).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WhatsNewDialog).findFirst().orElse(null);
    }

    @Test
    public void ratePromptAndPremiumPromoWaitForTheirDays() {
        idle();
        // the framework's clock (DateUtils.isToday) starts at 1970 under Robolectric; the app reads the wall clock
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AppPreferences.setFinishedTabatasCount(null, 5);
        SharedPreferences stored = stored();
        long now = System.currentTimeMillis();

        assertFalse("two days after the update", AppRater.shouldShowRate());
        // as an update two and a half days ago left them; the install time is the one this start stored
        stored.edit().putLong("app_update_timestamp", now - 60 * HOUR_IN_MILLIS).commit();
        assertFalse("three days after the install", AppRater.shouldShowRate());
        stored.edit().putLong("app_install_timestamp", now - 84 * HOUR_IN_MILLIS).commit();
        assertTrue(AppRater.shouldShowRate());
        AppRater.onRateShown();
        assertFalse("once a day", AppRater.shouldShowRate());

        assertFalse("seven days after the update", PromoPolicy.shouldShowPromo());
        stored.edit().putLong("app_update_timestamp", now - 8 * DAY_IN_MILLIS).commit();
        assertTrue(PromoPolicy.shouldShowPromo());

        IabHelper.addOwnedPurchaseForTest(premiumPurchase(false));
        PurchaseManager.getInstance().queryInventory(false, "7");
        idle();
        assertFalse(PromoPolicy.shouldShowPromo());
    }

    @Test
    public void whatsNewShowsOnceAfterAnUpdate() {
        idle();
        Recorded recorded = Recorded.mark();
        ActivityController<SetupActivity> firstStart = controller(SetupActivity.class, null);
        assertNull("nothing is new on a fresh install", whatsNew(firstStart.get()));
        firstStart.close();

        // as an install of the version before this one left it
        stored().edit().putInt("whats_new_latest_version_code", 0).commit();
        ActivityController<SetupActivity> afterUpdate = controller(SetupActivity.class, null);
        WhatsNewDialog dialog = whatsNew(afterUpdate.get());
        assertNotNull(dialog);
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        assertEquals(string(R.string.whats_new_text), message.getText().toString());
        afterUpdate.close();

        // the workouts list makes the same check and finds the update already told
        assertNull(whatsNew(start(TabatasListActivity.class)));
        recorded.assertNoException();
    }
}
