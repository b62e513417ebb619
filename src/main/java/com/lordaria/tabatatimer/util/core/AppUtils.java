package com.lordaria.tabatatimer.util.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.webkit.URLUtil;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app context, the main-thread handler, background running and the device and build checks.
 * The context is set once by {@link #init} (App.onCreate, or a component started before it).
 */
public final class AppUtils {

    private static Context context;
    private static long initTime;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Keeps the application context of the given one. An already set context is replaced only
     * when replace is true.
     */
    public static void init(Context context, boolean replace) {
        if (context != null && (AppUtils.context == null || replace)) {
            AppUtils.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            initTime = SystemClock.elapsedRealtime();
            PreferenceHelper.init(AppUtils.context);
        }
    }

    /**
     * True in the first seconds after the app process set up its context: a cold start.
     */
    public static boolean isFreshLaunch() {
        return SystemClock.elapsedRealtime() - initTime < 3000L;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isInitialized() {
        return context != null;
    }

    public static Handler getHandler() {
        return handler;
    }

    /**
     * Hidden strings stay hidden: there is no key.
     */
    public static String getDecryptKey() {
        return "";
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    private static PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e);
            return null;
        }
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : "";
    }

    /**
     * The package that installed the app, or null when unknown.
     */
    public static String getInstallerName() {
        try {
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Updates can be checked only for an install from the Play Store.
     */
    public static boolean isPlayStoreAvailable() {
        return "com.android.vending".equals(getInstallerName());
    }

    public static String getSessionIdPrefix() {
        return getPackageName() + ":";
    }

    public static boolean isDebug() {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Forced auto finish would override the premium rule of the timer screen, so it is never on.
     */
    public static boolean isAutoFinishForced() {
        return false;
    }

    public static boolean isTimerFixEnabled() {
        return true;
    }

    public static boolean canShowAds() {
        return isOnline();
    }

    public static boolean isEmpty(CharSequence s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * The field (an EditText) is missing or holds no text.
     */
    public static boolean isEmpty(TextView field) {
        return field == null || TextUtils.isEmpty(field.getText());
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNetworkUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    /*
     * Threads
     */

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Queues the runnable on the main thread, also when called from it.
     */
    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    /**
     * Runs the runnable at once on the main thread, or queues it there from another thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Runs the runnable on the app's background thread, one task after another.
     */
    public static void runInBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Gives the calling worker thread a Looper if it has none.
     */
    public static void prepareLooper() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
    }

    /**
     * Runs the action after the next layout of the view; with once set, only after that one.
     */
    public static void runAfterLayout(final View view, final boolean once, final Runnable action) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (once) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                action.run();
            }
        });
    }

    /*
     * Keyboard
     */

    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static void showKeyboard(View view) {
        if (view != null) {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /*
     * Device state
     */

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * The screen is on and not locked.
     */
    public static boolean isUserPresent() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return (pm == null || pm.isInteractive()) && (km == null || !km.isKeyguardLocked());
    }

    public static boolean isLowRamDevice() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    public static boolean hasTelephony() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowPermissionRationale(Activity activity, String[] permissions) {
        if (activity != null) {
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * API levels
     */

    public static boolean isLollipopOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Also the level of View foregrounds, which the coloured intervals list needs.
     */
    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAtLeastNougatMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isOreoMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    public static boolean isPieOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * From Android 10 apps cannot start activities from the background.
     */
    public static boolean hasBackgroundActivityStartRestrictions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * From Android 10 the hidden NumberPicker fields are out of reach.
     */
    public static boolean isApiRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
