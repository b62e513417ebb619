package com.lordaria.tabatatimer.util;

import android.content.SharedPreferences;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

/**
 * Decides when to offer premium to users of the free version.
 */
public class PromoPolicy {

    public static boolean shouldShowPromo() {
        // Premium is checked inside isPromoDue, before the workout count is read.
        return isPromoDue() && hasEnoughWorkouts();
    }

    /**
     * Marks the promo so that it is not shown again.
     */
    public static void resetPromoState() {
        AppPreferences.setGetPremiumDialogShown((SharedPreferences.Editor) null);
    }

    /**
     * @return true if the promo is due, false otherwise
     */
    private static boolean isPromoDue() {
        // Once the shown flag is set, no later check is made, including the premium check.
        if (AppPreferences.getGetPremiumDialogShown()) {
            return false;
        }
        final boolean hasPremium = PurchaseManager.hasPremium();

        if (hasPremium) {
            // Premium users get the flag set here, so later calls return at the first check.
            AppPreferences.setGetPremiumDialogShown((SharedPreferences.Editor) null);
            return false;
        }

        // 86,400,000 ms is one day. The resource values are day counts, for example 3 gives
        // 259,200,000 ms. Multiplying by a long literal avoids int overflow.
        final long firstShowDaysDelay = 86400000L * ResourceUtils.getInteger(R.integer.sdf);
        final long nextShowDaysDelay = 86400000L * ResourceUtils.getInteger(R.integer.xcn);

        final long currentTimestamp = System.currentTimeMillis();
        // Both delays must pass: one counted from install and one from the last update.
        return (currentTimestamp > AppPreferences.getAppInstallTimestamp() + firstShowDaysDelay) && (currentTimestamp > AppPreferences.getAppUpdateTimestamp() + nextShowDaysDelay);
    }

    private static boolean hasEnoughWorkouts() {
        final int minWorkoutsForPromo = ResourceUtils.getInteger(R.integer.xpk);
        return AppPreferences.getFinishedTabatasCount() >= minWorkoutsForPromo;
    }
}
