package com.lordaria.tabatatimer.ui.fragment;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.activity.TimerActivity;
import com.lordaria.tabatatimer.ui.adapter.TabatasListAdapter;
import com.lordaria.tabatatimer.ui.dialog.FinishCurrentWorkoutDialog;
import com.lordaria.tabatatimer.ui.dialog.WorkoutTooLongDialog;
import com.lordaria.tabatatimer.ui.service.BackgroundService;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.WorkoutTooLongBecauseOfIntervalsCountException;
import com.lordaria.tabatatimer.util.WorkoutTooLongBecauseOfIntervalsImageCountException;
import com.lordaria.tabatatimer.util.WorkoutTooLongBecauseOfTotalTimeException;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerContract;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.github.clans.fab.FloatingActionMenu;
import java.util.ArrayList;

/**
 * Workouts list screen. It starts a workout from a card, builds each card's overflow menu (with a
 * plain dialog as fallback), and acts as the listener for search, Google Fit sign-in, color
 * picking and back press.
 */
public class TabatasListFragment extends Fragment implements MenuItem.OnActionExpandListener,
        SearchView.OnQueryTextListener, GoogleFitActivity.SignInFailureCallback,
        GoogleFitActivity.SignInResultCallback, TabatasListAdapter.OnItemActionListener,
        BackPressHandler, ColorPickerContract.ColorPickedListener {
    @BindView(R.id.fabMenu)
    FloatingActionMenu fabMenu;
    private SearchView searchView;
    private TabatasListAdapter adapter;
    private int columnCount;
    private boolean selectionMode;
    private com.a.e actionMode;
    /**
     * Start clicks and overflow clicks keep separate timestamps, so tapping one and then the other
     * at once is not dropped.
     */
    private long lastClickTime2;
    private long lastMenuClickTime;
    private PopupMenuWrapper popup;
    private AlertDialog confirmDialog;
    private boolean adapterDirty;
    private boolean demoWorkoutStarted;
    private int lastPosition;
    private int state;
    /**
     * Read once when the fragment is constructed, so preference changes made later do not reach
     * this instance.
     */
    private boolean isCompact = AppPreferences.isDisableSwipeToDeleteForWorkouts();

    @Override
    public void onStartClicked(final int position) {
        // ignore a repeated click within 500 ms
        long currentTimeMillis = System.currentTimeMillis();
        // A rejected click also moves the window forward. With taps at 0, 400 and 800 ms only the
        // first runs, because each later tap falls within 500 ms of the one before.
        if (lastClickTime2 > currentTimeMillis - 500) {
            lastClickTime2 = currentTimeMillis;
            reportFastDoubleClick("3");
            return;
        }

        // Recorded before the checks below, so a click that returns early still opens a new 500 ms
        // window.
        lastClickTime2 = currentTimeMillis;

        // While a workout is already processing and has state listeners, the finish dialog is
        // shown instead of starting a second workout.
        if (showCurrentWorkoutDialog()) {
            return;
        }

        if (adapter == null || adapter.getTabatas() == null) {
            reportNullAdapter(true, "27");
            return;
        }

        // Starting from a card is refused in selection mode, and selection mode is cleared so the
        // list becomes usable again.
        if (selectionMode) {
            reportShouldNeverHappen("37");
            ToastUtils.showToast(R.string.message_unknown_error);
            setSelectionMode(false);
            return;
        }

        try {
            final Tabata tabata = adapter.getTabatas().get(position);
            if (tabata == null) {
                reportNullTabata(true, "16");
                return;
            }

            if (getActivity() == null) {
                reportNullActivity(true, "10");
                return;
            }

            closeFabMenu(false);

            if (fabMenu == null || fabMenu.c()) {
                reportIgnoredFabClick("2");
                return;
            }

            // These run before the intervals are built. If the start later aborts (no intervals,
            // too long), sounds, speech and the saved tabata already point at this workout.
            SoundPlayer2.updateSounds(tabata);
            TextToSpeechManager.getInstance().onTabataChanged(tabata);
            TabatasListActivity.saveTabataToPreferences(tabata);
            ((TabatasListActivity) getActivity()).trySilentSignIn();

            if (searchView != null) {
                AppUtils.hideKeyboard(searchView);
            }

            final boolean advancedEnabled = AppPreferences.hasIntervals();
            ArrayList<Interval> intervals;
            // A sequence needs the sequence itself, advanced intervals and AppPreferences.hasId().
            // It starts from an empty list, which is why the emptiness check below skips
            // sequences.
            final boolean sequenceEnabled =
                    tabata.hasSequence() && advancedEnabled && AppPreferences.hasId();
            if (sequenceEnabled) {
                intervals = new ArrayList<>();
            } else if (advancedEnabled) {
                if (tabata.intervals != null && tabata.hasIntervals()) {
                    intervals = TabataIntervals.copyIntervals(tabata.intervals, false);
                } else {
                    // The tabata has no intervals of its own, so the interval JSON kept in
                    // preferences is used. If that is empty too, intervals stay null and the start
                    // aborts.
                    reportEmptyIntervals(false, "8");
                    String intervalsJson = AppPreferences.getIntervals();
                    if (!AppUtils.isEmpty(intervalsJson)) {
                        intervals = TabataStorage.intervalsFromJson(intervalsJson);
                    } else {
                        reportEmptyIntervals(false, "4");
                        intervals = null;
                    }
                }
            } else {
                // Simple mode derives the intervals from the tabata's own fields, with the skip
                // and legacy rest flags read for this tabata.
                intervals = TabataIntervals.createIntervals(
                        tabata,
                        AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata),
                        AppPreferences.isSkipLastSetRest(tabata),
                        AppPreferences.isLegacyRestBetweenSetsFor(tabata),
                        true);
            }

            // Null aborts in every mode. An empty list aborts only when no sequence is used.
            if (intervals == null) {
                reportEmptyIntervals(true, "1");
                return;
            }

            if (!sequenceEnabled && intervals.isEmpty()) {
                reportEmptyIntervals(true, "2");
                return;
            }

            // Taken before the demo rename below, so the analytics at the end still treat this
            // start as a demo.
            boolean isDemo = TabataStorage.isDemo(tabata);
            try {
                // Throws the too-long exceptions whose messages carry a number. For total time it
                // is seconds, e.g. "5430" is logged as round(90.5) = 91 minutes. For the interval
                // count it is the count itself.
                WorkoutManager.saveWorkout(
                        intervals,
                        AppPreferences.getIntervalsSetsCount(),
                        AppPreferences.getDoNotRepeatFirstPrepareAndLastCoolDown(),
                        AppPreferences.getIntervalsSkipLastRest(),
                        true,
                        isVoiceEnabled(),
                        true,
                        tabata.setDescriptions,
                        tabata.setUrls,
                        isDemo);

                // The skip flag doubles as the mark that this demo was already renamed, so this
                // runs only on the first start of a demo tabata. A failure here is logged but does
                // not stop the start.
                if (isDemo && !tabata.skipPrepareAndCoolDownBetweenWorkouts) {
                    try {
                        tabata.title =
                                ResourceUtils.getString(R.string.demo_workout_title_delete);
                        tabata.skipPrepareAndCoolDownBetweenWorkouts = true;
                        TabataStorage.updateById(tabata,
                                tabata.id,
                                true,
                                false);
                        AppPreferences.setTitle(null, tabata.title);
                        adapterDirty = true;
                        // The adapter entry is replaced in place and adapterDirty is set, so the
                        // list is refreshed later. If indexOf finds no match, nothing is replaced.
                        int idx = adapter.getTabatas().indexOf(tabata);
                        if (idx >= 0) {
                            adapter.getTabatas().set(idx, tabata);
                        }
                    } catch (Throwable e) {
                        Analytics.logException("1545", e);
                    }
                }
            } catch (WorkoutTooLongBecauseOfTotalTimeException e) {
                Analytics.logEventWithName(
                        "e_workout_too_long",
                        ResourceUtils.getString(
                                R.string.event_workout_too_long, Boolean.TRUE));
                Analytics.logEventWithName(
                        "e_workout_too_long_duration_minutes",
                        String.valueOf(Math.round(Integer.parseInt(e.getMessage()) / 60f)));
                WorkoutTooLongDialog
                        .newInstance(true, Integer.parseInt(e.getMessage()))
                        .show(getFragmentManager(), null);
                return;
            } catch (WorkoutTooLongBecauseOfIntervalsCountException e) {
                Analytics.logEventWithName(
                        "e_workout_too_long",
                        ResourceUtils.getString(
                                R.string.event_workout_too_long, Boolean.FALSE));
                Analytics.logEventWithName(
                        "e_workout_too_long_number_intervals", e.getMessage());
                WorkoutTooLongDialog
                        .newInstance(false, Integer.parseInt(e.getMessage()))
                        .show(getFragmentManager(), null);
                return;
            } catch (WorkoutTooLongBecauseOfIntervalsImageCountException e) {
                Analytics.logEventWithName(
                        "e_workout_too_long_images", e.getMessage());
                // The image count limit gives the dialog no number, so -1 is passed.
                WorkoutTooLongDialog.newInstance(false, -1).show(getFragmentManager(), null);
                return;
            } catch (Throwable e) {
                Analytics.logExceptionWithResId("904", e, R.string.message_unknown_error);
                return;
            }

            // One trial workout is used only by non-premium users who still have trials left. The
            // decrement runs 3000 ms after the start.
            if (AppPreferences.isAndroidWearEnabledFor(tabata)
                    && AppPreferences.getAndroidWearTrialWorkouts() > 0
                    && !PurchaseManager.hasPremium()) {
                AppUtils.postDelayed(AppPreferences::decrementAndroidWearTrialWorkouts,
                        3 * 1000);
            }

            // All three values go into one editor applied once. When no editor is returned, none
            // of them is written.
            SharedPreferences.Editor editor = AppPreferences.newEditor();
            AppPreferences.setGoogleFitSessionIdentifier(editor, null);
            AppPreferences.setStartedTabatasCount(editor,
                    AppPreferences.getStartedTabatasCount() + 1);
            AppPreferences.setStartedTabatasCountInternal(editor,
                    AppPreferences.getStartedTabatasCountInternal() + 1);
            if (editor != null) {
                editor.apply();
            }

            // Volume is checked only when some kind of audio is on for this tabata.
            if (AppPreferences.getSound(tabata)
                    || AppPreferences.isVoice(tabata)
                    || AppPreferences.getMusic(tabata)) {
                SoundPlayer2.checkVolume();
            }

            if (isDemo && !AppPreferences.isUseLegacyDemoTabataLogic()) {
                demoWorkoutStarted = true;
            }

            // The service is started before the timer screen opens.
            BackgroundService.startService();
            TimerActivity.start(getActivity());

            Analytics.logItemView("c_start_workout");
            if (isDemo) {
                Analytics.logItemView("c_start_demo_workout_button");
            } else {
                Analytics.logEventWithName(
                        "e_start_workout_type",
                        sequenceEnabled ? "Sequence"
                                : (advancedEnabled ? "Custom intervals" : "Simple"));
                Analytics.logEventWithName(
                        "e_start_workout_duration_minutes",
                        String.valueOf(
                                Math.round(AppPreferences.getTimerStateTotalTime() / 60f)));
                ArrayList<Interval> workoutIntervals = WorkoutManager.getIntervals();
                if (workoutIntervals != null && !workoutIntervals.isEmpty()) {
                    Analytics.logEventWithName(
                            "e_start_workout_number_of_intervals",
                            String.valueOf(workoutIntervals.size() - 1));
                }
            }

            AppShortcuts.reportUsage(tabata.id);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("901", e, R.string.message_unknown_error);
        }
    }

    /**
     * Returns true only when the dialog was actually shown. If showing it throws, the caller goes
     * ahead with the start.
     */
    private boolean showCurrentWorkoutDialog() {
        if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
            try {
                Analytics.logViewItem("c_finish_current_workout_dialog_shown", "4");
                FinishCurrentWorkoutDialog.newInstance().show(getFragmentManager(), null);
                return true;
            } catch (Throwable e) {
                Analytics.logException("1015", e);
                return false;
            }
        }
        return false;
    }

    @Override
    public void onOverflowClicked(final int position, final View anchor) {
        try {
            // ignore a repeated click within 500 ms
            long currentTimeMillis = System.currentTimeMillis();
            if (lastMenuClickTime > currentTimeMillis - 500) {
                lastMenuClickTime = currentTimeMillis;
                reportFastDoubleClick("2");
                return;
            }

            lastMenuClickTime = currentTimeMillis;

            if (selectionMode) {
                reportShouldNeverHappen("32");
                ToastUtils.showToast(R.string.message_unknown_error);
                setSelectionMode(false);
                return;
            }

            closeFabMenu(false);

            // After closing the fab menu, the click is dropped when fabMenu is missing or c()
            // returns true.
            if (fabMenu == null || fabMenu.c()) {
                reportIgnoredFabClick("4");
                return;
            }

            popup = new PopupMenuWrapper(
                    new ContextThemeWrapper(anchor.getContext(),
                            R.style.AppThemeWithAppTextColor),
                    anchor,
                    Gravity.END);
            popup.getMenuInflater().inflate(R.menu.menu_card, popup.getMenu());

            // These default to false when the adapter or tabata is missing, so the menu still
            // opens, with shuffle hidden.
            boolean isFavorite = false;
            boolean canShuffle = false;
            boolean isDemo = false;
            if (adapter != null && adapter.getTabatas() != null) {
                Tabata tabata = adapter.getTabatas().get(position);
                if (tabata != null) {
                    isDemo = TabataStorage.isDemo(tabata);
                    // Shuffling needs a sequence or more than one interval, since a single
                    // interval has nothing to reorder.
                    canShuffle = tabata.hasSequence() || (tabata.hasIntervals() && tabata.intervals != null && tabata.intervals.size() > 1);
                    isFavorite = tabata.isFavorite;
                } else {
                    reportNullTabata(true, "24");
                }
            } else {
                reportNullAdapter(true, "21");
            }

            // A demo hides favorites, copy, shuffle, share and shortcut. The other entries stay
            // visible.
            if (isDemo) {
                MenuItem item = popup.getMenu().findItem(R.id.menu_favorites);
                if (item != null) {
                    item.setVisible(false);
                } else {
                    reportShouldNeverHappen("71");
                }

                item = popup.getMenu().findItem(R.id.menu_copy);
                if (item != null) {
                    item.setVisible(false);
                } else {
                    reportShouldNeverHappen("72");
                }

                item = popup.getMenu().findItem(R.id.menu_shuffle);
                if (item != null) {
                    item.setVisible(false);
                } else {
                    reportShouldNeverHappen("73");
                }

                item = popup.getMenu().findItem(R.id.menu_share);
                if (item != null) {
                    item.setVisible(false);
                } else {
                    reportShouldNeverHappen("74");
                }

                item = popup.getMenu().findItem(R.id.menu_shortcut);
                if (item != null) {
                    item.setVisible(false);
                } else {
                    reportShouldNeverHappen("75");
                }
            } else {
                MenuItem item = popup.getMenu().findItem(R.id.menu_favorites);
                if (item != null) {
                    // Favorites are for premium users only.
                    if (PurchaseManager.hasPremium()) {
                        item.setIcon(ResourceUtils.getDrawable(isFavorite
                                ? R.drawable.ic_favorite_remove
                                : R.drawable.ic_favorite_add));
                        item.setTitle(isFavorite
                                ? R.string.tabata_remove_from_favorites
                                : R.string.tabata_add_to_favorites);
                    } else {
                        item.setVisible(false);
                    }
                } else {
                    reportShouldNeverHappen("33");
                }

                item = popup.getMenu().findItem(R.id.menu_shuffle);
                if (item != null) {
                    item.setVisible(canShuffle);
                } else {
                    reportShouldNeverHappen("65");
                }

                if (!AppShortcuts.isPinSupported()) {
                    item = popup.getMenu().findItem(R.id.menu_shortcut);
                    if (item != null) {
                        item.setVisible(false);
                    } else {
                        reportShouldNeverHappen("34");
                    }
                }
            }

            // The action uses the index captured when the popup opened.
            popup.setOnMenuItemClickListener(item -> handleMenuItem(position, item));
            popup.show();
        } catch (Throwable e) {
            Analytics.logException("535", e);
            // If building or showing the popup fails, the same actions are offered in a plain list
            // dialog.
            showItemDialog(position);
        }
    }

    /**
     * Closes the fab menu and popup before dispatching. Returns false for ids it does not handle.
     */
    private boolean handleMenuItem(int position, MenuItem item) {
        closeFabMenu(false);
        dismissPopup();

        if (fabMenu == null || fabMenu.c()) {
            reportIgnoredFabClick("3");
            return false;
        }

        switch (item.getItemId()) {
            case R.id.menu_favorites:
                toggleFavorite(position);
                return true;
            case R.id.menu_notes:
                openNotes(position);
                return true;
            case R.id.menu_settings:
                openSettings(position);
                return true;
            case R.id.menu_edit:
                editTabata(position);
                return true;
            case R.id.menu_shuffle:
                shuffleTabata(position);
                return true;
            case R.id.menu_copy:
                copyTabata(position);
                return true;
            case R.id.menu_share:
                shareWorkout(position, true);
                return true;
            case R.id.menu_shortcut:
                createShortcut(position);
                return true;
            case R.id.menu_delete:
                deleteWorkout(position);
                return true;
            case R.id.menu_show_list_of_intervals:
                previewTabata(position);
                return true;
            default:
                reportShouldNeverHappen("35");
                return false;
        }
    }

    /**
     * Follows the popup's visibility rules: demo, premium, shuffle and pin support decide which
     * entries appear.
     */
    private void showItemDialog(final int position) {
        try {
            final boolean isFavorite;
            final boolean isDemo;
            final boolean canShuffle;
            String title = null;
            if (adapter != null && adapter.getTabatas() != null) {
                Tabata tabata = adapter.getTabatas().get(position);
                if (tabata != null) {
                    title = tabata.title;
                    isDemo = TabataStorage.isDemo(tabata);
                    canShuffle = tabata.hasSequence() || (tabata.hasIntervals() && tabata.intervals != null && tabata.intervals.size() > 1);
                    isFavorite = tabata.isFavorite;
                } else {
                    reportNullTabata(true, "25");
                    isFavorite = false;
                    isDemo = false;
                    canShuffle = false;
                }
            } else {
                reportNullAdapter(true, "45");
                isFavorite = false;
                isDemo = false;
                canShuffle = false;
            }

            // The first four entries always appear and delete is always last. A demo gets 5
            // entries, other workouts up to 10.
            ArrayList<String> itemsList = new ArrayList<>();
            itemsList.add(ResourceUtils.getString(R.string.tabata_edit));
            itemsList.add(ResourceUtils.getString(R.string.action_show_list_of_intervals));
            itemsList.add(ResourceUtils.getString(R.string.action_settings));
            itemsList.add(ResourceUtils.getString(R.string.tabata_notes));

            if (!isDemo) {
                if (PurchaseManager.hasPremium()) {
                    itemsList.add(isFavorite
                            ? ResourceUtils.getString(R.string.tabata_remove_from_favorites)
                            : ResourceUtils.getString(R.string.tabata_add_to_favorites));
                }
                itemsList.add(ResourceUtils.getString(R.string.tabata_copy));
                if (canShuffle) {
                    itemsList.add(ResourceUtils.getString(R.string.tabata_shuffle));
                }
                itemsList.add(ResourceUtils.getString(R.string.action_share));
                if (AppShortcuts.isPinSupported()) {
                    itemsList.add(ResourceUtils.getString(R.string.tabata_shortcut));
                }
            }

            itemsList.add(ResourceUtils.getString(R.string.tabata_delete));
            final String[] items = itemsList.toArray(new String[0]);

            // The list length varies, so "which" alone does not identify an action. The items
            // array is passed along with it.
            confirmDialog = new AlertDialog.Builder(
                    getContext(), R.style.DialogStyleWithAppTextColor)
                    .setTitle(title)
                    .setItems(items, (dialog, which) ->
                            onMenuItemSelected(items, position, dialog, which))
                    .create();
            confirmDialog.show();
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("679", e, R.string.message_unknown_error);
        }
    }
}
