/*
 * Static helpers for Firebase Analytics and Crashlytics. init must run first: it gets both
 * instances, records the premium status on each, and installs a default uncaught-exception handler
 * that wraps the previous one. Until init runs, firebaseAnalytics is null and every event helper
 * does nothing except write a debug log. Event calls pass through logViewItem or logEventWithName
 * into logEventInternal, which cuts event names to 40 characters, while item fields are cut to
 * 100. Each helper catches Throwable, and logException sends errors on through logNonFatal.
 */
package com.lordaria.tabatatimer.util;

import android.app.Activity;
import android.os.Bundle;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/*
 * Utils for Firebase Analytics and Crashlytics.
 */
public class Analytics {
    /**
     * Null until init runs; every event helper checks it before logging.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    private static FirebaseCrashlytics crashlytics;
    private static final boolean DEBUG = AppUtils.isDebug();

    public static void init() {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(AppUtils.getContext());
            // Premium status is stored as the user property "premium" or "free" and as a boolean
            // custom key in Crashlytics.
            final boolean isPremium = PurchaseManager.hasPremium();

            if (firebaseAnalytics != null) {
                firebaseAnalytics.setUserProperty("has_premium", isPremium ? "premium" : "free");

            } else if (DEBUG) {
                Logger.d("firebase == null");
            }

            crashlytics = FirebaseCrashlytics.getInstance();

            if (crashlytics != null) {
                // This nested try means a Crashlytics failure does not skip installing the crash
                // handler.
                try {
                    crashlytics.setCustomKey("has_premium", isPremium);
                } catch (Throwable error) {
                    Logger.error(error);
                }
            }

            installCrashHandler();

        } catch (Throwable error) {
            logException("286", error);
        }
    }

    /**
     * Logs a screen view event with the screen name cut to 36 characters.
     */
    public static void logScreenView(Activity activity, String screenName) {
        // The activity is only checked for null and is not passed on. The screen name becomes the
        // item name of a screen_view event, so a 40-character name keeps its first 36 characters.
        // A null name throws, and the error is logged under tag "287".
        try {
            final boolean canTrack = firebaseAnalytics != null && activity != null;

            if (canTrack) {

                logEventWithName(FirebaseAnalytics.Event.SCREEN_VIEW, screenName.length() > 36 ? screenName.substring(0, 36) : screenName);

            } else if (DEBUG) {
                Logger.d(firebaseAnalytics == null ? "firebase == null" : "activity == null");
            }

        } catch (Throwable error) {
            logException("287", error);
        }
    }

    public static void logItemView(String itemId) {
        logViewItem(itemId, null);
    }

    /**
     * The item id is required, because a null id throws and is logged under tag "288"; the item
     * name is added only when it is non-null. Both are cut to 100 characters.
     */
    public static void logViewItem(String itemId, String itemName) {
        try {

            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId.length() > 100 ? itemId.substring(0, 100) : itemId);

                if (itemName != null) {
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName.length() > 100 ? itemName.substring(0, 100) : itemName);
                }

                logEventInternal("view_item", bundle);

            } else if (DEBUG) {
                Logger.d("firebase == null");
            }

        } catch (Throwable error) {
            logException("288", error);
        }
    }

    public static void logEvent(String eventName) {
        logEventWithName(eventName, null);
    }

    public static void logEventWithName(String eventName, String itemName) {
        try {

            if (firebaseAnalytics != null) {
                // Without an item name the event is sent with a null bundle.
                Bundle bundle = null;

                if (itemName != null) {
                    bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName.length() > 100 ? itemName.substring(0, 100) : itemName);
                }

                logEventInternal(eventName, bundle);

            } else if (DEBUG) {
                Logger.d("firebase == null");
            }

        } catch (Throwable error) {
            logException("291", error);
        }
    }

    private static void logEventInternal(String eventName, Bundle params) {
        try {

            if (firebaseAnalytics != null) {
                // Every event goes through here, so names longer than 40 characters are cut to
                // their first 40.
                eventName = eventName.length() > 40 ? eventName.substring(0, 40) : eventName;
                firebaseAnalytics.logEvent(eventName, params);

            } else if (DEBUG) {
                Logger.d("firebase == null");
            }

        } catch (Throwable error) {
            logException("292", error);
        }
    }

    public static void logException(String exceptionDescription, Throwable error) {
        logNonFatal(exceptionDescription, error, null);
    }

    public static void logExceptionWithResId(String exceptionDescription, Throwable error, int resId) {
        // The resource text is shown to the user as a toast.
        logNonFatal(exceptionDescription, error, ResourceUtils.getText(resId));
    }

    /**
     * Runs in this order: a c_non_fatal_exception view_item event, a toast when the message is
     * non-empty, a Crashlytics log and exception record, then a debug-only toast and log. Each
     * step still runs if the Crashlytics step fails.
     */
    public static void logNonFatal(String exceptionDescription, Throwable error, CharSequence message) {
        try {
            // Log analytics.
            logViewItem("c_non_fatal_exception", exceptionDescription);

            // Tell the user about the problem.
            if (message != null && message.length() > 0) {
                ToastUtils.showToast(message);
            }

            // Give developers more details about the error.
            if (crashlytics != null) {
                try {
                    crashlytics.log(exceptionDescription);
                    crashlytics.recordException(error);
                } catch (Throwable error2) {
                    Logger.error(error2);
                }
            }

            if (DEBUG) {
                // The description and error.toString() are joined with no separator.
                ToastUtils.showToast(exceptionDescription + error.toString());
                Logger.error(error, exceptionDescription);
            }

        } catch (Throwable error2) {
            Logger.error(error2, exceptionDescription);
        }
    }

    private static void installCrashHandler() {
        try {
            // The handler in place at this moment is captured so the new one can hand crashes on
            // to it.
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                handleUncaughtException(defaultHandler, thread, error);
            });
        } catch (Throwable error) {
            logException("293", error);
        }
    }

    /**
     * On a background thread the crash is only logged as non-fatal and no other handler is called.
     * On the main thread it records a c_fatal_exception event, marks the app as crashed and logs
     * to Crashlytics. Then it either passes the crash to the previous handler or, if there was
     * none, throws.
     */
    private static void handleUncaughtException(Thread.UncaughtExceptionHandler defaultHandler, Thread thread, Throwable error) {
        if (DEBUG) {
            ToastUtils.showToast(error.toString());
        }

        // This branch never calls defaultHandler, so only main-thread crashes reach the previous
        // handler.
        if (!AppUtils.isMainThread()) {
            Logger.error(error, ResourceUtils.getString(R.string.crash_in_background_thread));
            logException(ResourceUtils.getString(R.string.crash_in_background_thread), error);

        } else {

            if (defaultHandler == null) {
                // Log analytics.
                logViewItem("c_fatal_exception", error.toString());
                // Mark that the app crashed.
                AppPreferences.setAppCrashed();

                try {
                    Logger.error(error, ResourceUtils.getString(R.string.no_default_handler));

                    if (crashlytics != null) {
                        crashlytics.log(ResourceUtils.getString(R.string.no_default_handler));
                        crashlytics.log(error.toString());
                    }
                } catch (Throwable error2) {
                    Logger.error(error2);
                }
                // Without a default handler, rethrow so that the app still crashes.
                throw new RuntimeException(ResourceUtils.getString(R.string.no_default_handler), error);

            } else {
                // Log analytics.
                logViewItem("c_fatal_exception", error.toString());
                // Mark that the app crashed.
                AppPreferences.setAppCrashed();

                try {
                    // Logging is wrapped so that a failure here still lets the previous handler
                    // run.
                    Logger.error(error);

                    if (crashlytics != null) {
                        crashlytics.log(error.toString());
                    }
                } catch (Throwable error2) {
                    Logger.error(error2);
                }
                // Call the old default handler.
                defaultHandler.uncaughtException(thread, error);
            }
        }
    }
}
