/*
 * Keeps the launcher's app shortcuts in step with the stored workouts. One shortcut with id -1
 * opens the workouts list, and each other shortcut opens one workout, keyed by the workout id as a
 * string. Public event hooks post delayed callbacks through AppUtils, and those callbacks hand the
 * ShortcutManager work to one shared single-thread executor. Rebuilds, single-shortcut updates,
 * pinned refreshes and usage reports therefore run one after another on that executor thread.
 * Static fields cache the launcher's shortcut limit, whether pinning is supported and the one
 * pending rebuild task, and failures are sent to Analytics rather than thrown to callers.
 */
package com.lordaria.tabatatimer.util;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;

import androidx.core.app.TaskStackBuilder;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.SetupActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A static-only helper with no instances. Most public entry points return at once when enabled is
 * false.
 */
public class AppShortcuts {

    /**
     * True only from API 25, where ShortcutManager exists. When it is false, the hooks and
     * background workers return without touching the system service.
     */
    public static final boolean enabled = AppUtils.isAtLeastNougatMr1();

    /**
     * Created lazily on the first background request and never shut down. Because it has a single
     * thread, queued shortcut jobs run in the order they were submitted.
     */
    private static ExecutorService executor;
    /**
     * One Runnable reused for every debounced rebuild. Keeping a single instance lets each new
     * schedule cancel the previous post before reposting.
     */
    private static Runnable pendingUpdate;
    /**
     * -1 means the limit has not been read yet. Both rebuildDynamicShortcuts and
     * getMaxShortcutCount overwrite it with the launcher's per-activity limit.
     */
    private static int maxShortcutCount = -1;
    /**
     * Only ever set to true. A false result is queried again on the next call to
     * isPinShortcutSupported.
     */
    private static boolean pinSupported;

    public static void updateDynamicShortcutsDelayed() {
        if (!enabled) {
            return;
        }

        // A 15-second debounce. A later schedule call replaces this delay instead of adding a
        // second rebuild.
        scheduleDynamicShortcutsUpdate(15 * 1000L);
    }

    /**
     * Passes the size to scheduleUpdateIfShown, which compares it with the shortcut limit to
     * decide whether a rebuild gets scheduled.
     */
    public static void onListChanged(int size) {
        if (!enabled) {
            return;
        }

        scheduleUpdateIfShown(size);
    }

    /**
     * Like onListChanged but for a move, so a rebuild is scheduled if either the old or the new
     * size passes the limit test.
     */
    public static void onListItemMoved(int previousListSize, int currentListSize) {
        if (!enabled) {
            return;
        }

        scheduleUpdateIfEitherShown(previousListSize, currentListSize);
    }

    /**
     * A negative id is logged as an error rather than treated as the list shortcut. Otherwise the
     * matching shortcut is refreshed after 3 seconds, and a full rebuild may also be scheduled.
     */
    public static void onWorkoutChanged(long id, int size) {
        if (!enabled) {
            return;
        }

        if (id < 0) {
            logTabataNull("1");
        } else {
            updateShortcutLater(id, 3000L);
            scheduleUpdateIfShown(size);
        }
    }

    /**
     * Refreshes only the shortcut with this id, after 1 second, without rebuilding the dynamic
     * set.
     */
    public static void onWorkoutUpdated(long id) {
        if (!enabled) {
            return;
        }

        if (id < 0) {
            logTabataNull("2");
        } else {
            updateShortcutLater(id, 1000L);
        }
    }

    /**
     * Posts the report 15 seconds later, then moves it onto the executor so the system call runs
     * on the executor thread.
     */
    public static void reportShortcutUsedLater(long id) {
        if (!enabled) {
            return;
        }

        AppUtils.postDelayed(() -> {
            reportShortcutUsedInBackground(id);
        }, 15 * 1000);
    }

    private static void reportShortcutUsedInBackground(long id) {
        try {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }

            if (executor != null) {
                executor.execute(() -> {
                    reportShortcutUsed(id);
                });
            }
        } catch (Throwable e) {
            Analytics.logException("981", e);
        }
    }

    /**
     * Tells the system that the shortcut with this id was used. The id string follows the same
     * format as in createShortcut, so -1 reports the list shortcut.
     */
    private static void reportShortcutUsed(long id) {
        if (!enabled) {
            return;
        }

        try {
            ShortcutManager shortcutManager = AppUtils.getContext().getSystemService(ShortcutManager.class);

            if (shortcutManager != null) {
                shortcutManager.reportShortcutUsed(String.valueOf(id));
            }
        } catch (Throwable e) {
            Analytics.logException("980", e);
        }
    }

    /**
     * Callers are expected to have checked isPinShortcutSupported first, so failing that check is
     * logged as unexpected and shown as a generic error toast.
     */
    public static void requestPinWorkoutShortcut(Tabata tabata) {
        if (!isPinShortcutSupported()) {
            logShouldNeverHappen("1");
            ToastUtils.show(R.string.message_unknown_error);
            return;
        }

        if (tabata == null) {
            logTabataNull("4");
            ToastUtils.show(R.string.message_unknown_error);
            return;
        }

        try {
            // Builds the compat shortcut with the same id, labels, icon and intents a dynamic
            // shortcut would have. This lets later updates by id through findMutableShortcut reach
            // the pinned copy.
            final ShortcutInfoCompat info = createShortcutCompat(
                    tabata.id,
                    tabata.title,
                    ResourceUtils.getString(R.string.shortcut_workout_deleted),
                    getIconResId(tabata),
                    ColorHelper.getBgColor(tabata.colorId),
                    getFallbackIconResId(tabata));
            PendingIntent receiverIntent = null;

            // Below Oreo, a broadcast PendingIntent to ShortcutPinnedReceiver carrying the workout
            // title becomes the pin callback. Request code 0 with FLAG_UPDATE_CURRENT means both
            // pin methods share one PendingIntent, whose extras are replaced by the latest
            // request.
            if (!AppUtils.isAtLeastOreo()) {
                receiverIntent = PendingIntent.getBroadcast(
                        AppUtils.getContext(),
                        0,
                        new Intent(AppUtils.getContext(), ShortcutPinnedReceiver.class)
                                .putExtra("extra_title", tabata.title),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
            }

            // On Oreo and later the IntentSender is null, so no result callback is requested
            // there.
            ShortcutManagerCompat.requestPinShortcut(
                    AppUtils.getContext(),
                    info,
                    receiverIntent != null ? receiverIntent.getIntentSender() : null);

            if (!AppUtils.isAtLeastOreo()) {
                // Go to the home screen after the pin request.
                goToHomeScreen();
            }
        } catch (Throwable e) {
            // Any failure while building or requesting the shortcut is logged and reported with
            // the generic error message resource.
            Analytics.logExceptionWithResId("990", e, R.string.message_unknown_error);
        }
    }

    /**
     * Oreo and later get adaptive drawables, which createIcon draws on the larger adaptive canvas,
     * while older versions get the plain ones. Workouts with a sequence get a different icon from
     * plain workouts.
     */
    private static int getIconResId(Tabata tabata) {
        if (AppUtils.isAtLeastOreo()) {
            return tabata.hasSequence()
                   ? R.drawable.ic_shortcut_adaptive_sequence
                   : R.drawable.ic_shortcut_adaptive_workout;
        } else {
            return tabata.hasSequence()
                   ? R.drawable.ic_fab_sequence
                   : R.drawable.ic_shortcut_workout;
        }
    }

    /**
     * Used only when createIcon returns null; the shortcut then shows this resource instead of a
     * drawn bitmap.
     */
    private static int getFallbackIconResId(Tabata tabata) {
        return tabata.hasSequence()
               ? R.drawable.ic_shortcut_sequence_fallback
               : R.drawable.ic_shortcut_workout_fallback;
    }

    /**
     * Same version split as getIconResId, applied to the list shortcut.
     */
    private static int getListIconResId() {
        return AppUtils.isAtLeastOreo()
               ? R.drawable.ic_shortcut_adaptive_workouts
               : R.drawable.ic_action_list;
    }

    /**
     * Same flow as requestPinWorkoutShortcut, but for the list shortcut with id -1. It uses the
     * app icon colour and puts no title extra on the callback intent.
     */
    public static void requestPinListShortcut() {
        if (!isPinShortcutSupported()) {
            logShouldNeverHappen("2");
            ToastUtils.show(R.string.message_unknown_error);
            return;
        }

        try {
            final ShortcutInfoCompat info = createShortcutCompat(
                    -1L,
                    ResourceUtils.getString(R.string.title_tabatas_list),
                    ResourceUtils.getString(R.string.shortcut_unavailable),
                    getListIconResId(),
                    ResourceUtils.getColor(R.color.app_icon),
                    R.drawable.ic_shortcut_list_fallback);
            PendingIntent receiverIntent = null;

            if (!AppUtils.isAtLeastOreo()) {
                receiverIntent = PendingIntent.getBroadcast(
                        AppUtils.getContext(),
                        0,
                        new Intent(AppUtils.getContext(), ShortcutPinnedReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
            }

            ShortcutManagerCompat.requestPinShortcut(
                    AppUtils.getContext(),
                    info,
                    receiverIntent != null ? receiverIntent.getIntentSender() : null);

            if (!AppUtils.isAtLeastOreo()) {
                goToHomeScreen();
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1001", e, R.string.message_unknown_error);
        }
    }

    public static void updateDynamicShortcutsSoon(boolean longDelay) {
        if (!enabled) {
            return;
        }

        // Waits 5 seconds or 1 second. Because it shares pendingUpdate with the other schedulers,
        // the delay from the last call wins.
        scheduleDynamicShortcutsUpdate(longDelay ? 5000 : 1000);
    }

    public static void updateListShortcut() {
        if (enabled) {
            // Refreshes only an existing mutable list shortcut after 1 second. If none is found,
            // nothing is created.
            updateShortcutLater(-1L, 1000L);
        }
    }

    private static void goToHomeScreen() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // FLAG_ACTIVITY_NEW_TASK lets the home activity be started from a context that is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppUtils.getContext().startActivity(intent);
    }

    public static boolean isPinShortcutSupported() {
        if (pinSupported) {
            return true;
        }

        try {
            pinSupported = ShortcutManagerCompat.isRequestPinShortcutSupported(AppUtils.getContext());
        } catch (Throwable e) {
            // Any Throwable from the query leaves the cached value false and is logged, so the
            // next call tries again.
            Analytics.logException("992", e);
        }

        return pinSupported;
    }

    static void updateListShortcutNow() {
        if (enabled) {
            // Skips the delayed post and submits the list shortcut update to the executor at once.
            updateShortcutInBackground(-1L);
        }
    }

    private static void scheduleUpdateIfShown(int size) {
        // Returns early when the limit is unknown (-1) or leaves no room for workout shortcuts.
        // With a limit of 5, sizes 0 to 2 schedule a rebuild after 5 seconds, and sizes 3 and up
        // do nothing.
        if (getMaxShortcutCount() <= 2) {
            return;
        }

        if (size < maxShortcutCount - 2) {
            scheduleDynamicShortcutsUpdate(5000);
        }
    }

    private static void scheduleUpdateIfEitherShown(int previousListSize, int currentListSize) {
        if (getMaxShortcutCount() <= 2) {
            return;
        }

        // With a limit of 5, a move from size 4 to size 2 schedules a rebuild because 2 < 3, while
        // a move from 4 to 3 does not.
        if (previousListSize < maxShortcutCount - 2 || currentListSize < maxShortcutCount - 2) {
            scheduleDynamicShortcutsUpdate(5000);
        }
    }

    /**
     * Cancels any queued run of the shared Runnable before reposting it. A burst of events
     * therefore collapses into one rebuild, fired after the delay of the last call.
     */
    private static void scheduleDynamicShortcutsUpdate(long delay) {
        if (pendingUpdate != null) {
            AppUtils.removeCallbacks(pendingUpdate);
        }
        if (pendingUpdate == null) {
            pendingUpdate = () -> {
                updateDynamicShortcutsInBackground();
            };
        }
        AppUtils.postDelayed(pendingUpdate, delay);
    }

    /**
     * Runs when the posted Runnable fires and only queues the rebuild on the executor.
     */
    private static void updateDynamicShortcutsInBackground() {
        if (!enabled) {
            return;
        }

        try {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }

            executor.execute(() -> {
                rebuildDynamicShortcuts();
            });
        } catch (Throwable e) {
            Analytics.logException("982", e);
        }
    }

    /**
     * Replaces the whole dynamic set with one list shortcut at rank 0, followed by up to limit
     * minus 2 workout shortcuts.
     */
    private static void rebuildDynamicShortcuts() {
        if (!enabled) {
            return;
        }

        try {
            // Debug-only check that this runs off the main thread. It warns but carries on.
            if (AppUtils.isDebug() && AppUtils.isMainThread()) {
                Logger.d("wrong thread");
                ToastUtils.showDebug("wrong thread");
            }

            final ShortcutManager shortcutManager = AppUtils.getContext().getSystemService(ShortcutManager.class);

            if (shortcutManager != null) {
                // Disables pinned shortcuts that refer to non-existing workouts.
                disableDeletedPinnedShortcuts(shortcutManager);

                // The pinned cleanup above runs before this rate-limit check, so deleted workouts
                // are still disabled while updates are throttled.
                if (shortcutManager.isRateLimitingActive()) {
                    logRateLimiting("1");
                    return;
                }

                // Refreshes the cached limit on every rebuild, so scheduleUpdateIfShown compares
                // against the current value.
                maxShortcutCount = shortcutManager.getMaxShortcutCountPerActivity();

                if (maxShortcutCount > 0) {
                    final List<ShortcutInfo> shortcuts = new ArrayList<>();

                    shortcuts.add(createShortcut(
                            -1L,
                            ResourceUtils.getString(R.string.title_tabatas_list),
                            ResourceUtils.getString(R.string.shortcut_unavailable),
                            getListIconResId(),
                            ResourceUtils.getColor(R.color.app_icon),
                            R.drawable.ic_shortcut_list_fallback,
                            0));

                    // At most limit minus 2 workouts are added, so the set holds at most limit
                    // minus 1 shortcuts including the list shortcut.
                    if (maxShortcutCount > 2 && !TabataStorage.isEmpty2()) {
                        final int count = Math.min(TabataStorage.getCount(), maxShortcutCount - 2);

                        // Walks the indices downward, so index count-1 gets rank 1 and index 0
                        // gets rank count. With a limit of 5 and ten workouts, count is 3 and
                        // indices 2, 1, 0 get ranks 1, 2, 3. A null entry is skipped and leaves a
                        // gap in the ranks.
                        for (int i = count - 1; i >= 0; i--) {
                            final Tabata tabata = TabataStorage.getTabata(i);

                            if (tabata == null) {
                                continue;
                            }

                            shortcuts.add(createShortcut(
                                    tabata.id,
                                    tabata.title,
                                    ResourceUtils.getString(R.string.shortcut_workout_deleted),
                                    getIconResId(tabata),
                                    ColorHelper.getBgColor(tabata.colorId),
                                    getFallbackIconResId(tabata),
                                    count - i));
                        }
                    }

                    // setDynamicShortcuts replaces every existing dynamic shortcut, so workouts
                    // outside the range drop out of the set.
                    shortcutManager.setDynamicShortcuts(shortcuts);
                }
            }
        } catch (Throwable e) {
            Analytics.logException("966", e);
        }
    }

    /**
     * Disables enabled, mutable pinned shortcuts whose numeric id is 0 or more and is no longer
     * found in TabataStorage, using the workout-deleted message. The id test skips the list
     * shortcut (-1). An id that fails to parse is logged and skipped on its own without stopping
     * the loop.
     */
    private static void disableDeletedPinnedShortcuts(ShortcutManager shortcutManager) {
        try {
            final List<String> deleted = new ArrayList<>();
            final List<ShortcutInfo> pinned = shortcutManager.getPinnedShortcuts();

            for (ShortcutInfo info : pinned) {
                if (info != null && info.isEnabled() && !info.isImmutable()) {
                    try {
                        long id = Long.parseLong(info.getId());

                        if (id >= 0 && TabataStorage.findById(id) == null) {
                            deleted.add(info.getId());
                        }
                    } catch (Throwable e) {
                        Analytics.logException("977", e);
                    }
                }
            }

            if (!deleted.isEmpty()) {
                shortcutManager.disableShortcuts(deleted, ResourceUtils.getString(R.string.shortcut_workout_deleted));
            }
        } catch (Throwable e) {
            Analytics.logException("976", e);
        }
    }

    /**
     * Builds a platform ShortcutInfo whose string id is the number, reusing the short label as the
     * long label. A null bitmap from createIcon falls back to the resource icon, while Oreo and
     * later wrap a real bitmap as adaptive. The rank orders it among the activity's dynamic
     * shortcuts.
     */
    private static ShortcutInfo createShortcut(long id
            , String shortLabel, String disabledMessage, int iconResId, int color, int fallbackIconResId, int rank) {
        final Bitmap icon = createIcon(AppUtils.isAtLeastOreo(), iconResId, color);

        return new ShortcutInfo.Builder(AppUtils.getContext(), String.valueOf(id))
                .setShortLabel(shortLabel)
                .setLongLabel(shortLabel)
                .setDisabledMessage(disabledMessage)
                .setIcon(icon != null
                         ? AppUtils.isAtLeastOreo() ? Icon.createWithAdaptiveBitmap(icon) : Icon.createWithBitmap(icon)
                         : Icon.createWithResource(AppUtils.getContext(), fallbackIconResId))
                .setIntents(createIntents(id))
                .setRank(rank)
                .build();
    }

    /**
     * Compat twin of createShortcut, used for pin requests. It sets no rank.
     */
    private static ShortcutInfoCompat createShortcutCompat(long id
            , String shortLabel, String disabledMessage, int iconResId, int color, int fallbackIconResId) {
        final Bitmap icon = createIcon(AppUtils.isAtLeastOreo(), iconResId, color);

        return new ShortcutInfoCompat.Builder(AppUtils.getContext(), String.valueOf(id))
                .setShortLabel(shortLabel)
                .setLongLabel(shortLabel)
                .setDisabledMessage(disabledMessage)
                .setIcon(icon != null
                         ? AppUtils.isAtLeastOreo() ? IconCompat.createWithAdaptiveBitmap(icon) : IconCompat.createWithBitmap(icon)
                         : IconCompat.createWithResource(AppUtils.getContext(), fallbackIconResId))
                .setIntents(createIntents(id))
                .build();
    }

    /**
     * Draws a filled circle in the given colour on a square bitmap, whose side is the adaptive or
     * plain shortcut icon dimension, then centres the icon drawable on it. It returns null only
     * when the bitmap itself cannot be created; a later failure still returns the circle, possibly
     * without the icon.
     */
    private static Bitmap createIcon(boolean adaptive, int iconResId, int color) {
        Bitmap image = null;
        final int size = ResourceUtils.getDimensionPixelSize(adaptive
                                         ? R.dimen.adaptive_dynamic_shortcut_icon_size
                                         : R.dimen.dynamic_shortcut_icon_size);

        try {
            image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            final Canvas imageCanvas = new Canvas(image);
            final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            bgPaint.setColor(color);
            bgPaint.setStyle(Paint.Style.FILL);
            // The radius is inset by 2dp from half the bitmap size. color is used directly as a
            // colour value, not as a resource id.
            imageCanvas.drawCircle(size / 2, size / 2, (size / 2) - ResourceUtils.dpToPx(2.0F), bgPaint);

            final Drawable iconDrawable = ResourceUtils.getDrawable(iconResId);

            if (iconDrawable != null) {
                // The drawable is drawn as a square of its intrinsic width, so its height is
                // ignored. With a 108-pixel canvas and a 48-pixel icon, the offset is (108 - 48) /
                // 2 = 30 on each axis. A non-positive width makes createBitmap throw, and the
                // outer catch logs it.
                final int width = iconDrawable.getIntrinsicWidth();
                final Bitmap iconBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
                final Canvas iconCanvas = new Canvas(iconBitmap);

                iconDrawable.setBounds(0, 0, width, width);
                iconDrawable.draw(iconCanvas);
                imageCanvas.drawBitmap(iconBitmap, (size - iconBitmap.getWidth()) / 2, (size - iconBitmap.getHeight()) / 2, null);
            } else {
                // The returned image then holds only the background circle.
                Logger.d("iconDrawable == null");
                Analytics.logException("964", new Exception("iconDrawable == null"));
            }
        } catch (Throwable e) {
            Analytics.logException("965", e);
        }

        return image;
    }

    /**
     * Picks the launch intents for a shortcut: -1 opens the workouts list, and any other id
     * follows the shortcut action preference. Every branch passes the id under
     * arg_shortcut_workout_id. getIntents returns the back stack in order, with the target last.
     */
    private static Intent[] createIntents(long workoutId) {
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(AppUtils.getContext());

        if (-1 == workoutId) {
            // On Oreo and later the list activity opens directly. With the no-setup preference on,
            // it is launched alone and flagged with arg_no_setup_screen; otherwise it is launched
            // with its declared parent stack. Older versions route through SetupActivity with a
            // separate action.
            if (AppUtils.isAtLeastOreo()) {
                final Intent intent = new Intent(AppUtils.getContext(), TabatasListActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .putExtra("arg_shortcut_workout_id", workoutId);
                if (AppPreferences.isNoSetupScreen()) {
                    stackBuilder.addNextIntent(intent.putExtra("arg_no_setup_screen", true));
                } else {
                    stackBuilder.addNextIntentWithParentStack(intent);
                }
            } else {
                stackBuilder.addNextIntent(new Intent(AppUtils.getContext(), SetupActivity.class)
                        .setAction("com.lordaria.tabatatimer.util.action.10")
                        .putExtra("arg_shortcut_workout_id", workoutId));
            }
        } else {
            // In start mode, SetupActivity opens with its own action. Workouts-list mode mirrors
            // the list branch, but below Oreo it marks SetupActivity with
            // extra_start_from_workouts_list_compat. Any other value opens SetupActivity with the
            // same action as the workouts-list branch.
            final String mode = AppPreferences.getShortcutAction();

            if (AppPreferences.SHORTCUT_MODE_START.equals(mode)) {
                stackBuilder.addNextIntent(new Intent(AppUtils.getContext(), SetupActivity.class)
                        .setAction("com.lordaria.tabatatimer.util.action.9")
                        .putExtra("arg_shortcut_workout_id", workoutId));
            } else if (AppPreferences.SHORTCUT_MODE_WORKOUTS_LIST.equals(mode)) {
                if (AppUtils.isAtLeastOreo()) {
                    final Intent intent = new Intent(AppUtils.getContext(), TabatasListActivity.class)
                            .setAction("com.example.tabatatimer.util.action.8")
                            .putExtra("arg_shortcut_workout_id", workoutId);
                    if (AppPreferences.isNoSetupScreen()) {
                        stackBuilder.addNextIntent(intent.putExtra("arg_no_setup_screen", true));
                    } else {
                        stackBuilder.addNextIntentWithParentStack(intent);
                    }
                } else {
                    stackBuilder.addNextIntent(new Intent(AppUtils.getContext(), SetupActivity.class)
                            .setAction("com.example.tabatatimer.util.action.8")
                            .putExtra("arg_shortcut_workout_id", workoutId)
                            .putExtra("extra_start_from_workouts_list_compat", true));
                }
            } else {
                stackBuilder.addNextIntent(new Intent(AppUtils.getContext(), SetupActivity.class)
                        .setAction("com.example.tabatatimer.util.action.8")
                        .putExtra("arg_shortcut_workout_id", workoutId));
            }
        }

        return stackBuilder.getIntents();
    }

    /**
     * Unlike scheduleDynamicShortcutsUpdate, these posts are not debounced, so each call queues
     * its own update.
     */
    private static void updateShortcutLater(long workoutId, long delay) {
        if (!enabled) {
            return;
        }

        AppUtils.postDelayed(() -> {
            postUpdateShortcut(workoutId);
        }, delay);
    }

    private static void postUpdateShortcut(long workoutId) {
        updateShortcutInBackground(workoutId);
    }

    private static void updateShortcutInBackground(long workoutId) {
        if (!enabled) {
            return;
        }

        try {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }

            executor.execute(() -> {
                runUpdateShortcut(workoutId);
            });
        } catch (Throwable e) {
            Analytics.logException("983", e);
        }
    }

    private static void runUpdateShortcut(long workoutId) {
        updateShortcut(workoutId);
    }

    /**
     * Updates one shortcut in place and keeps the rank it already has. It only touches a mutable
     * dynamic or pinned shortcut with this id; if none exists, nothing is created.
     */
    private static void updateShortcut(long workoutId) {
        if (!enabled) {
            return;
        }

        try {
            if (AppUtils.isDebug() && AppUtils.isMainThread()) {
                Logger.d("wrong thread");
                ToastUtils.showDebug("wrong thread");
            }

            final ShortcutManager shortcutManager = AppUtils.getContext().getSystemService(ShortcutManager.class);

            if (shortcutManager != null) {
                final ShortcutInfo info = findMutableShortcut(shortcutManager, workoutId);

                // Immutable shortcuts can't be updated.
                if (info == null || info.isImmutable()) {
                    return;
                }

                // -1 redraws the list shortcut with the same label, colour and icons as in
                // rebuildDynamicShortcuts. Other negative ids are logged as errors.
                if (workoutId == -1) {
                    if (shortcutManager.isRateLimitingActive()) {
                        logRateLimiting("2");
                        return;
                    }

                    shortcutManager.updateShortcuts(Collections.singletonList(createShortcut(
                            -1L,
                            ResourceUtils.getString(R.string.title_tabatas_list),
                            ResourceUtils.getString(R.string.shortcut_unavailable),
                            getListIconResId(),
                            ResourceUtils.getColor(R.color.app_icon),
                            R.drawable.ic_shortcut_list_fallback,
                            info.getRank())));
                } else if (workoutId < 0) {
                    logTabataNull("3");
                } else {
                    // A missing workout disables the shortcut even under rate limiting, because
                    // the rate check comes only before updates.
                    final Tabata tabata = TabataStorage.findById(workoutId);

                    if (tabata == null) {
                        // The workout was deleted, so its shortcut is disabled.
                        shortcutManager.disableShortcuts(Collections.singletonList(info.getId()),
                                ResourceUtils.getString(R.string.shortcut_workout_deleted));
                    } else {
                        if (shortcutManager.isRateLimitingActive()) {
                            logRateLimiting("3");
                            return;
                        }

                        shortcutManager.updateShortcuts(Collections.singletonList(createShortcut(
                                workoutId,
                                tabata.title,
                                ResourceUtils.getString(R.string.shortcut_workout_deleted),
                                getIconResId(tabata),
                                ColorHelper.getBgColor(tabata.colorId),
                                getFallbackIconResId(tabata),
                                info.getRank())));
                    }
                }
            }
        } catch (Throwable e) {
            Analytics.logException("973", e);
        }
    }

    /**
     * Searches dynamic shortcuts first, then pinned ones. It returns the first mutable match by
     * string id, or null if there is none.
     */
    private static ShortcutInfo findMutableShortcut(ShortcutManager shortcutManager, final long workoutId) {
        final String id = String.valueOf(workoutId);

        List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();

        for (ShortcutInfo shortcut : shortcuts) {
            if (shortcut != null && !shortcut.isImmutable()) {
                if (id.equals(shortcut.getId())) {
                    return shortcut;
                }
            }
        }

        shortcuts = shortcutManager.getPinnedShortcuts();

        for (ShortcutInfo shortcut : shortcuts) {
            if (shortcut != null && !shortcut.isImmutable()) {
                if (id.equals(shortcut.getId())) {
                    return shortcut;
                }
            }
        }

        return null;
    }

    public static boolean isListShortcutPinned() {
        // Checks whether a mutable pinned shortcut for the workouts list exists.

        if (!AppUtils.isAtLeastOreo()) {
            // Below Oreo this returns false without querying pinned shortcuts.
            return false;
        }

        try {
            final ShortcutManager shortcutManager = AppUtils.getContext().getSystemService(ShortcutManager.class);

            if (shortcutManager != null) {
                // The list shortcut's id string, in the same format that createShortcut and
                // createShortcutCompat give it.
                final String listId = String.valueOf(-1L);

                for (ShortcutInfo shortcut : shortcutManager.getPinnedShortcuts()) {
                    if (shortcut != null && !shortcut.isImmutable()) {
                        if (listId.equals(shortcut.getId())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Analytics.logException("1461", e);
        }

        return false;
    }

    /**
     * Reads the limit lazily and caches it. While enabled is false or the query fails, the value
     * stays -1, which both schedulers treat as no room.
     */
    private static int getMaxShortcutCount() {
        if (maxShortcutCount >= 0) {
            return maxShortcutCount;
        }

        if (enabled) {
            try {
                final ShortcutManager shortcutManager = AppUtils.getContext().getSystemService(ShortcutManager.class);

                if (shortcutManager != null) {
                    maxShortcutCount = shortcutManager.getMaxShortcutCountPerActivity();
                }
            } catch (Throwable e) {
                Analytics.logException("975", e);
            }
        }

        return maxShortcutCount;
    }

    static void refreshPinnedShortcutsLater() {
        if (enabled) {
            // Waits 5 seconds, then hands the pinned refresh to the executor.
            AppUtils.postDelayed(() -> {
                refreshPinnedShortcutsInBackground();
            }, 5000);
        }
    }

    private static void refreshPinnedShortcutsInBackground() {
        try {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }

            executor.execute(() -> {
                refreshPinnedShortcuts();
            });
        } catch (Throwable e) {
            Analytics.logException("1049", e);
        }
    }

    /**
     * Redraws every mutable pinned workout shortcut from current data, keeps each one's rank and
     * sends them all in one updateShortcuts call. Shortcuts for missing workouts are left as they
     * are here, since disableDeletedPinnedShortcuts handles those. An id that fails to parse ends
     * the whole pass in the outer catch.
     */
    private static void refreshPinnedShortcuts() {
        if (!enabled) {
            return;
        }

        try {
            if (AppUtils.isDebug() && AppUtils.isMainThread()) {
                Logger.d("wrong thread");
                ToastUtils.showDebug("wrong thread");
            }

            final ShortcutManager shortcutManager = AppUtils.getContext().getSystemService(ShortcutManager.class);

            if (shortcutManager != null) {
                if (shortcutManager.isRateLimitingActive()) {
                    logRateLimiting("4");
                    return;
                }

                final List<ShortcutInfo> shortcuts = new ArrayList<>();

                for (ShortcutInfo pinned : shortcutManager.getPinnedShortcuts()) {
                    if (pinned != null && !pinned.isImmutable()) {
                        final long id = Long.parseLong(pinned.getId());

                        if (id >= 0) {
                            final Tabata tabata = TabataStorage.findById(id);

                            if (tabata != null) {
                                shortcuts.add(createShortcut(
                                        tabata.id,
                                        tabata.title,
                                        ResourceUtils.getString(R.string.shortcut_workout_deleted),
                                        getIconResId(tabata),
                                        ColorHelper.getBgColor(tabata.colorId),
                                        getFallbackIconResId(tabata),
                                        pinned.getRank()));
                            }
                        }
                    }
                }

                if (!shortcuts.isEmpty()) {
                    shortcutManager.updateShortcuts(shortcuts);
                }
            }
        } catch (Throwable e) {
            Analytics.logException("662", e);
        }
    }

    private static void logTabataNull(String comment) {
        // The argument names the calling site inside the logged message.
        final String message = "tabata == null in method " + comment;
        Logger.d(message);
        Analytics.logException("974", new Exception(message));
    }

    private static void logRateLimiting(String comment) {
        // Logs only in debug builds; other builds return silently while rate limited.
        if (AppUtils.isDebug()) {
            final String message = "rate limiting active in method " + comment;
            Logger.d(message);
            Analytics.logException("978", new Exception(message));
        }
    }

    private static void logShouldNeverHappen(String comment) {
        // Used for checks that callers are expected to pass before calling in.
        String message = "should never happen in method " + comment;
        Logger.d(message);
        Analytics.logException("993", new Exception(message));
    }
}
