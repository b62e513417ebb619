package com.lordaria.tabatatimer.ui.fragment;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.adapter.TabatasListAdapter;
import com.lordaria.tabatatimer.ui.dialog.BackgroundRestrictedDialog;
import com.lordaria.tabatatimer.ui.dialog.ChannelNotificationsDialog;
import com.lordaria.tabatatimer.ui.dialog.NotificationsDialog;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerContract;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.Logger;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;

/**
 * Fragment that lists workouts and reacts to item taps, the selection mode, the first-run dialogs,
 * tooltips and the in-app update snackbar.
 */
@SuppressWarnings("ConstantConditions")
public class TabatasListFragment extends Fragment
        implements MenuItem.OnActionExpandListener, SearchView.b_2,
                   GoogleFitActivity.SignInFailureCallback, GoogleFitActivity.SignInResultCallback,
                   TabatasListAdapter.OnItemActionListener, BackPressHandler, ColorPickerContract.ColorPickedListener {
    private Snackbar infoSnackbar;

    @BindView(R.id.snackbarContainer)
    CoordinatorLayout snackbarContainer;

    private boolean hasPendingUpdate;
    private com.google.android.play.core.a.b_2 appUpdateManager;
    private boolean updateRequested;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.fabMenu)
    FloatingActionMenu fabMenu;

    private TabatasListAdapter adapter;
    private RecyclerView.i layoutManager;
    private View appBar;
    private Toolbar toolbar;
    private SearchView searchView;
    private int[] pickerColors;
    private com.a.e enterAnimator;
    private com.a.e actionMode;
    private com.a.e doneTooltip;
    private Runnable fabActionRunnable;
    private boolean isPaused;
    private boolean selectionMode;
    private long lastClickTime2;
    private int lastPosition;
    private int scrollOffset;
    private int columnCount;
    /**
     * These four fields are read from AppPreferences once, when the fragment is constructed, so
     * later preference changes are not seen by this instance.
     */
    private boolean flagFeedback = AppPreferences.isLegacyRestBetweenSets();
    private boolean showIntervals = AppPreferences.isDisableHints();
    private boolean keepScreenOn = AppPreferences.isDisableWorkoutsAnimation();
    private String languageCode = AppPreferences.getSoundStream();

    private void showUpdateSnackbar() {
        // The show time is stored before the guard below, so it is updated even when the method
        // returns without showing anything.
        AppPreferences.setUpdateAppDialogNextShowTimestamp(System.currentTimeMillis());

        if ((appUpdateManager == null) || !C()) {
            return;
        }

        try {
            // Any other snackbar, pending tooltip and selection are cleared first, so the update
            // snackbar is the only thing on screen.
            dismissUndoSnackbar();
            dismissInfoSnackbar();
            cancelTooltips();
            clearSelection();

            // take the snackbar color from the app bar, or from the toolbar when there is none
            int color = ColorHelper.primaryColor;
            View colorSource = (appBar != null) ? appBar : toolbar;
            if (colorSource != null) {
                // A background that is not a ColorDrawable throws here, and the catch below then
                // skips the whole snackbar.
                ColorDrawable background = (ColorDrawable) colorSource.getBackground();
                if (background != null) {
                    color = background.getColor();
                }
            }

            infoSnackbar =
                    Snackbar.make(
                            snackbarContainer, R.string.app_update_snackbar, Snackbar.LENGTH_INDEFINITE);
            infoSnackbar
                    .e()
                    .setBackgroundColor(color);
            infoSnackbar
                    .setAction(R.string.app_update_snackbar_button, view -> onUpdateSnackbarButtonClick(view))
                    .e(Color.WHITE)
                    .a(
                            new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);

                                    // swiped away: remind again in 10 minutes
                                    if (event == DISMISS_EVENT_SWIPE) {
                                        AppPreferences.setUpdateAppDialogNextShowTimestamp(
                                                System.currentTimeMillis() + 600000L);
                                    }
                                }
                            })
                    .f();
            // Reset for each new snackbar, so its button starts one update request.
            updateRequested = false;

            Analytics.logViewItem("c_update_app_snackbar_shown", AppUtils.getAnalyticsValue());
        } catch (Throwable t) {
            Analytics.logException("1404", t);
        }
    }

    /**
     * Two weeks in milliseconds: 14 × 86,400,000 = 1,209,600,000.
     */
    private void onUpdateSnackbarButtonClick(View view) {
        try {
            // postpone the next reminder by two weeks
            AppPreferences.setUpdateAppDialogNextShowTimestamp(
                    System.currentTimeMillis() + 1209600000L);

            // A second tap after a request only pushes the timestamp again and is reported,
            // without starting another request.
            if (updateRequested) {
                reportFastUndoDoubleClick("2");
                return;
            }

            // The flag is set only after this call returns; if the call throws, it stays false and
            // the next tap tries again.
            appUpdateManager.b();
            updateRequested = true;

            Analytics.logViewItem("c_update_app_snackbar_positive_button", AppUtils.getAnalyticsValue());
        } catch (Throwable t) {
            Analytics.logException("1383", t);
        }
    }

    /**
     * Runs only on a fresh start (no saved state) and on API 28+, where isBackgroundRestricted
     * exists. Returns true only when the dialog was shown.
     */
    private boolean showBackgroundRestrictedDialogIfNeeded(Bundle savedInstanceState) {
        if (savedInstanceState == null
                && AppUtils.isPieOrHigher()
                && !AppPreferences.getNeverShowBackgroundRestrictedDialog()) {
            try {
                ActivityManager activityManager =
                        (ActivityManager) t().getSystemService(Context.ACTIVITY_SERVICE);

                if ((activityManager != null) && activityManager.isBackgroundRestricted()) {
                    Analytics.logItemView("c_background_restricted_dialog_shown");
                    BackgroundRestrictedDialog.newInstance().a(y(), null);
                    return true;
                }
            } catch (Throwable t) {
                Analytics.logException("1698", t);
            }
        }

        return false;
    }

    /**
     * Shows at most one dialog per call, in this order: notifications off for the app, the
     * background channel, the Google Fit error channel, then the wear group. Returns true only
     * when a dialog was shown. Any exception is logged and gives false.
     */
    private boolean showNotificationDialogIfNeeded(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            try {
                if (!NotificationManagerCompat.from(AppUtils.getContext()).areNotificationsEnabled()) {
                    // When app notifications are off and this dialog was opted out of, no channel
                    // is checked and the method returns false.
                    if (!AppPreferences.getNeverShowEnableNotificationsDialog()) {
                        Analytics.logItemView("c_enable_notifications_dialog_shown");
                        NotificationsDialog.newInstance().a(y(), null);
                        return true;
                    }
                } else if (AppUtils.isOreoOrHigher() && (q() != null)) {
                    NotificationManager notificationManager =
                            (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);

                    if (notificationManager != null) {
                        NotificationChannel channelBackground =
                                notificationManager.getNotificationChannel("channel_background");
                        NotificationChannel channelGoogleFitError =
                                notificationManager.getNotificationChannel("channel_google_fit_error");

                        // A channel that does not exist yet (null) counts as enabled.
                        if (!AppPreferences.getNeverShowEnableChannelBackgroundDialog()
                                && (channelBackground != null)
                                && (channelBackground.getImportance() == NotificationManager.IMPORTANCE_NONE)) {
                            Analytics.logItemView("c_enable_channel_background_dialog_shown");
                            ChannelNotificationsDialog.newInstance("channel_background")
                                    .a(y(), null);
                            return true;
                        } else if (!AppPreferences.getNeverShowEnableChannelGoogleFitErrorDialog()
                                && (channelGoogleFitError != null)
                                && (channelGoogleFitError.getImportance()
                                        == NotificationManager.IMPORTANCE_NONE)) {
                            Analytics.logItemView("c_enable_channel_google_fit_dialog_shown");
                            ChannelNotificationsDialog.newInstance("channel_google_fit_error")
                                    .a(y(), null);
                            return true;
                        } else if (!AppPreferences.getNeverShowEnableChannelAndroidWearDialog()
                                && Notifications.hasWearGroup(notificationManager)) {
                            // All six wear channels, ids 0 to 5, are checked. Any one of them at
                            // IMPORTANCE_NONE shows one dialog for the whole group. The fetch
                            // order does not change the result.
                            NotificationChannel wearChannel0 =
                                    notificationManager.getNotificationChannel(Notifications.getWearChannelId(0));
                            NotificationChannel wearChannel3 =
                                    notificationManager.getNotificationChannel(Notifications.getWearChannelId(3));
                            NotificationChannel wearChannel4 =
                                    notificationManager.getNotificationChannel(Notifications.getWearChannelId(4));
                            NotificationChannel wearChannel1 =
                                    notificationManager.getNotificationChannel(Notifications.getWearChannelId(1));
                            NotificationChannel wearChannel2 =
                                    notificationManager.getNotificationChannel(Notifications.getWearChannelId(2));
                            NotificationChannel wearChannel5 =
                                    notificationManager.getNotificationChannel(Notifications.getWearChannelId(5));

                            if (((wearChannel0 != null)
                                            && (wearChannel0.getImportance() == NotificationManager.IMPORTANCE_NONE))
                                    || ((wearChannel3 != null)
                                            && (wearChannel3.getImportance()
                                                    == NotificationManager.IMPORTANCE_NONE))
                                    || ((wearChannel4 != null)
                                            && (wearChannel4.getImportance()
                                                    == NotificationManager.IMPORTANCE_NONE))
                                    || ((wearChannel1 != null)
                                            && (wearChannel1.getImportance()
                                                    == NotificationManager.IMPORTANCE_NONE))
                                    || ((wearChannel2 != null)
                                            && (wearChannel2.getImportance() == NotificationManager.IMPORTANCE_NONE))
                                    || ((wearChannel5 != null)
                                            && (wearChannel5.getImportance()
                                                    == NotificationManager.IMPORTANCE_NONE))) {
                                Analytics.logItemView("c_enable_channel_android_wear_dialog_shown");
                                ChannelNotificationsDialog.newInstance("channel_android_wear_group")
                                        .a(y(), null);
                                return true;
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                Analytics.logException("1007", t);
            }
        }

        return false;
    }

    /**
     * Nothing is dismissed unless a tooltip runnable was scheduled. The runnable is removed first,
     * so a queued tooltip cannot appear after this cancel. fabActionRunnable itself keeps its
     * value.
     */
    private void cancelTooltips() {
        if (fabActionRunnable != null) {
            AppUtils.removeCallbacks(fabActionRunnable);

            if (enterAnimator != null) {
                if (enterAnimator.a()) {
                    enterAnimator.b();
                }
            }

            if (actionMode != null) {
                if (actionMode.a()) {
                    actionMode.b();
                }
            }

            if (doneTooltip != null) {
                if (doneTooltip.a()) {
                    doneTooltip.b();
                }
            }
        }
    }

    /**
     * This toggles isPaused. When isPaused is already true, the result is false and isPaused is
     * cleared. So while a tooltip is showing, two calls in a row return true and then false.
     */
    private boolean hasTooltipShowing() {
        isPaused =
                !isPaused
                        && (fabActionRunnable != null)
                        && ((enterAnimator != null) && enterAnimator.a()
                                || (actionMode != null) && actionMode.a()
                                || (doneTooltip != null) && doneTooltip.a());
        return isPaused;
    }

    @Override
    public void onItemClicked(int position) {
        // The adapter or its list can still be null, for example before the list is loaded.
        if ((adapter == null) || (adapter.getTabatas() == null)) {
            reportNullAdapter(true, "28");
            return;
        }

        try {
            // A position outside the list throws here and ends up in the catch at the end, which
            // logs it with the unknown-error message.
            Tabata tabata = (Tabata) adapter.getTabatas().get(position);
            if (tabata == null) {
                reportNullTabata(true, "3");
                return;
            }

            // Selection mode takes precedence over both configured tap actions.
            if (selectionMode) {
                adapter.updateSelection(
                        position, tabata.id, !adapter.isSelected(tabata.id)); // invert selection
                updateSelectionState();

                // The done tooltip is scheduled only when exactly two items are selected and the
                // preference flag is still set.
                if ((adapter.getSelectedCount() == 2) && AppPreferences.isTooltipDoneSequence()) {
                    scheduleDoneTooltip();
                }
            } else if (isWorkoutsListActionAvailable()
                    && (AppPreferences.isUseLegacyNoMainScreenActionLogic()
                            || AppPreferences.valueWorkoutsListActionOpenMain.equals(
                                    AppPreferences.getWorkoutsListAction()))) {
                // The no-main-screen action replaces the configured open-main action here, or
                // replaces every action when the legacy logic is on.
                String action = AppPreferences.getWorkoutsListNoMainScreenAction();
                Analytics.logViewItem("c_workout", action);

                if (AppPreferences.WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_START_WORKOUT_VALUE.equals(
                        action)) {
                    Analytics.logItemView("c_workouts_list_action_start_workout");
                    onStartClicked(position);
                } else if (AppPreferences.workoutsListNoMainScreenActionMenu.equals(action)) {
                    // The menu path needs the row to be laid out. A row whose view, holder or
                    // overflow button is missing is ignored without a report.
                    if (layoutManager == null) {
                        return;
                    }

                    View itemView = layoutManager.c(position);

                    if (itemView == null) {
                        return;
                    }

                    RecyclerView.x viewHolder = recyclerView.b(itemView);

                    if (!(viewHolder instanceof TabatasListAdapter.ViewHolder)) {
                        return;
                    }

                    ImageButton overflow = ((TabatasListAdapter.ViewHolder) viewHolder).overflow;

                    if (overflow == null) {
                        return;
                    }

                    onOverflowClicked(position, overflow);
                } else if (AppPreferences.WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_NO_VALUE.equals(action)) {
                    // leave empty
                } else {
                    // This is a 500 ms debounce shared with the other branch. The time is stored
                    // even when a tap is rejected. For example, with taps at 0, 400 and 800 ms,
                    // both later taps are dropped. Start and menu actions are not debounced.
                    long currentTime = System.currentTimeMillis();

                    if (lastClickTime2 > (currentTime - 500L)) {
                        lastClickTime2 = currentTime;
                        reportFastDoubleClick("6");
                        return;
                    } else {
                        lastClickTime2 = currentTime;
                    }

                    if (AppPreferences.WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_EDIT_WORKOUT_VALUE.equals(
                            action)) {
                        closeFabMenu(false);

                        // If fabMenu is null, or c() still returns true after closing, the tap is
                        // dropped and reported.
                        if ((fabMenu == null) || fabMenu.c()) {
                            reportIgnoredFabClick("16");
                            return;
                        }

                        editTabata(position);
                    } else if (AppPreferences.WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_PREVIEW_WORKOUT_VALUE.equals(
                            action)) {
                        closeFabMenu(false);

                        if ((fabMenu == null) || fabMenu.c()) {
                            reportIgnoredFabClick("17");
                            return;
                        }

                        previewTabata(position);
                    } else {
                        Logger.d("action value " + action + " is not defined");
                        reportShouldNeverHappen("69");
                    }
                }
            } else {
                String action = AppPreferences.getWorkoutsListAction();
                Analytics.logViewItem("c_workout", action);

                if (AppPreferences.valueWorkoutsListActionOpenMain.equals(action)) {
                    // Open-main path. The workout is handed to the sounds, the speech, the
                    // preferences and the sign-in first, and the activity is finished last. A host
                    // that is not a TabatasListActivity throws on the cast and lands in the catch.
                    if (s() == null) {
                        reportNullActivity(true, "1");
                        return;
                    }

                    closeFabMenu(false);

                    if ((fabMenu == null) || fabMenu.c()) {
                        reportIgnoredFabClick("1");
                        return;
                    }

                    SoundPlayer2.updateSounds(tabata);
                    TextToSpeechManager.getInstance().onTabataChanged(tabata);
                    TabatasListActivity.saveTabataToPreferences(tabata);
                    ((TabatasListActivity) s()).trySilentSignIn();

                    if (searchView != null) {
                        AppUtils.hideKeyboard(searchView);
                    }

                    s().finish();
                } else if (AppPreferences.workoutsListActionStartWorkout.equals(action)) {
                    Analytics.logItemView("c_workouts_list_action_start_workout");
                    onStartClicked(position);
                } else if (AppPreferences.valueWorkoutsListActionMenu.equals(action)) {
                    if (layoutManager == null) {
                        return;
                    }

                    View itemView = layoutManager.c(position);

                    if (itemView == null) {
                        return;
                    }

                    RecyclerView.x viewHolder = recyclerView.b(itemView);

                    if (!(viewHolder instanceof TabatasListAdapter.ViewHolder)) {
                        return;
                    }

                    ImageButton overflow = ((TabatasListAdapter.ViewHolder) viewHolder).overflow;

                    if (overflow == null) {
                        return;
                    }

                    onOverflowClicked(position, overflow);
                } else if (AppPreferences.WORKOUTS_LIST_ACTION_NO_VALUE.equals(action)) {
                    // leave empty
                } else {
                    // Same 500 ms debounce as above, sharing lastClickTime2, so a tap in either
                    // branch blocks the other.
                    long currentTime = System.currentTimeMillis();

                    if (lastClickTime2 > (currentTime - 500L)) {
                        lastClickTime2 = currentTime;
                        reportFastDoubleClick("7");
                        return;
                    } else {
                        lastClickTime2 = currentTime;
                    }

                    if (AppPreferences.valueWorkoutsListActionEditWorkout.equals(action)) {
                        closeFabMenu(false);

                        if ((fabMenu == null) || fabMenu.c()) {
                            reportIgnoredFabClick("18");
                            return;
                        }

                        editTabata(position);
                    } else if (AppPreferences.valueWorkoutsListActionPreviewWorkout.equals(action)) {
                        closeFabMenu(false);

                        if ((fabMenu == null) || fabMenu.c()) {
                            reportIgnoredFabClick("19");
                            return;
                        }

                        previewTabata(position);
                    } else {
                        Logger.d("action value " + action + " is not defined");
                        reportShouldNeverHappen("70");
                    }
                }
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("759", t, R.string.message_unknown_error);
        }
    }

    /**
     * The runnable is kept in fabActionRunnable so that cancelTooltips can remove it before it
     * runs. Scheduling again replaces the earlier reference.
     */
    private void scheduleDoneTooltip() {
        fabActionRunnable = () -> showDoneTooltip();
        AppUtils.post(fabActionRunnable);
    }

    private void showDoneTooltip() {
        // Selection mode is checked again because it may have ended between posting and running.
        if (selectionMode && (recyclerView != null) && (s() != null)) {
            try {
                View view = s().findViewById(R.id.menu_done);

                // An early return here leaves the preference flag set, so the tooltip is tried
                // again the next time the count reaches two.
                if ((view == null) || !App.isFullyVisible(view)) {
                    return;
                }

                int color = ColorHelper.primaryDarkColor;

                // The tooltip uses the status bar color, or the dark primary color when there is
                // no window.
                if (s().getWindow() != null) {
                    color = s().getWindow().getStatusBarColor();
                }

                doneTooltip =
                        new com.a.e.a_2(view)
                                .a(true)
                                .b(true)
                                .a(color)
                                .b(R.dimen.default_tooltip_radius)
                                .c(Gravity.BOTTOM)
                                .d(R.string.tooltip_done)
                                .e(R.dimen.text_subhead_regular)
                                .f(Color.WHITE)
                                .b();
                // The flag is cleared both after showing and after a failure, so the tooltip is
                // attempted at most once after it gets this far.
                AppPreferences.setTooltipDoneSequence(null, false);
            } catch (Throwable t) {
                AppPreferences.setTooltipDoneSequence(null, false);
                Analytics.logException("1622", t);
            }
        }
    }

}
