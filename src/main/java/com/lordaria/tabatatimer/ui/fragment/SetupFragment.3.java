package com.lordaria.tabatatimer.ui.fragment;

import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomizeIntervalsAdapter;
import com.lordaria.tabatatimer.ui.adapter.SetupIntervalsAdapter;
import com.lordaria.tabatatimer.ui.widget.SetupInterval;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.listener.DragStartListener;
import java.util.HashMap;

/**
 * Each hint here is shown at most once: its preference flag is cleared after it is displayed or
 * when building it throws. When the target view is not fully visible, the flag stays set and a
 * later pass can try again.
 */
public class SetupFragment extends Fragment implements GoogleFitActivity.SignInFailureCallback,
        GoogleFitActivity.SignInResultCallback, CustomizeIntervalsAdapter.OnIntervalClickListener, SetupItem.OnValueChangeListener,
        SetupItem.OnDurationChangeListener, SetupItem.OnRepsChangeListener, SetupItem.OnResetListener, BackPressHandler,
        DragStartListener {

    @BindView(R.id.work)
    SetupItem work;

    @BindView(R.id.rest)
    SetupItem rest;

    @BindView(R.id.cycles)
    SetupItem cycles;

    @BindView(R.id.coolDown)
    SetupItem coolDown;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;
    private SetupIntervalsAdapter intervalsAdapter;
    private boolean isFirstLaunch = AppPreferences.isDisableHints();
    private int currentPosition;
    private int lastRecyclerPosition = -1;
    private int tooltipDelay;
    private boolean dialogsChecked;

    private Runnable tooltipsRunnable;
    private Runnable recyclerTooltipsRunnable;

    /**
     * Kept in fields so cancelTooltips and cancelRecyclerTooltips can dismiss whatever is still on
     * screen.
     */
    private com.a.e addTooltip;
    private com.a.e restoreTooltip;
    private com.a.e setsCountTooltip;
    private com.a.e showListTooltip;
    private com.a.e workoutsListTooltip;
    private com.a.e repsModeTooltip;
    private com.a.e repsBpmTooltip;
    private com.a.e descriptionTooltip;
    private HashMap<Integer, String> descriptionsById;
    private HashMap<Integer, String> imagesById;

    private boolean doNotRepeatFirstAndLast;
    private boolean needsRefresh;
    private int pendingAction;
    private int coolDownDuration = -1;

    private void scheduleTooltips() {
        if (dialogsChecked) {
            return;
        }

        boolean isNewWorkout = !AppPreferences.hasId();

        // This must list the same conditions that showTooltips checks. Otherwise the post either
        // runs for nothing or a pending hint is never shown. The null check on tooltipsRunnable
        // keeps a second call from posting twice.
        if ((AppPreferences.isTooltipAddFirstWorkout() ||
                (AppPreferences.isTooltipRestoreDefaultValues() && canRestore()) ||
                (!AppPreferences.isShowListOfIntervalsButtonPressed() &&
                        AppPreferences.isTooltipShowListOfIntervalsSetupScreen()) ||
                (!AppPreferences.isWorkoutsListButtonPressed() && AppPreferences.isTooltipWorkoutsList()) ||
                (isNewWorkout && AppPreferences.isTooltipDescription()) ||
                (isNewWorkout && AppPreferences.isTooltipRepsMode()) ||
                (isNewWorkout && AppPreferences.isTooltipRepsBpm()) ||
                AppPreferences.isTooltipCycles()) &&
                tooltipsRunnable == null) {

            tooltipsRunnable = () -> showTooltips();
            // The add-first-workout hint waits five times longer. For example, a tooltipDelay of
            // 400 gives 2000 here, and 400 otherwise.
            AppUtils.postDelayed(tooltipsRunnable,
                    AppPreferences.isTooltipAddFirstWorkout() ? tooltipDelay * 5 : tooltipDelay);
        }
    }

    private void showTooltips() {
        // This runs after a delay, so s() or the bound views may already be gone.
        if (s() == null || work == null) {
            return;
        }

        boolean shown = false;

        if (AppPreferences.isTooltipAddFirstWorkout()) {
            // With a saved id, stored workouts or no G(), the hint no longer applies, so its flag
            // is cleared without showing it.
            if (AppPreferences.hasId() || !TabataStorage.isEmpty() || G() == null) {
                AppPreferences.setTooltipAddFirstWorkout(null, false);
            } else {
                try {
                    View add = G().findViewById(R.id.add);
                    if (add != null && App.isFullyVisible(add)) {
                        addTooltip = new com.a.e.a_2(add).a(true).b(true)
                                .a(ColorHelper.primaryDarkColor)
                                .b(R.dimen.default_tooltip_radius).c(48)
                                .d(R.string.tooltip_add_first_workout)
                                .e(R.dimen.text_subhead_regular).f(-1).b();
                        shown = true;
                        AppPreferences.setTooltipAddFirstWorkout(null, false);
                    }
                } catch (Throwable e) {
                    AppPreferences.setTooltipAddFirstWorkout(null, false);
                    Analytics.logException("912", e);
                }
            }
        }

        // The add hint is shown on its own. The rest wait for a later pass, since their flags are
        // untouched.
        if (shown) {
            return;
        }

        if (AppPreferences.isTooltipRestoreDefaultValues() && canRestore()) {
            try {
                View restore = s().findViewById(R.id.menu_restore);
                if (restore != null && App.isFullyVisible(restore)) {
                    restoreTooltip = new com.a.e.a_2(restore).a(true).b(true)
                            .a(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                            .b(R.dimen.default_tooltip_radius).c(80)
                            .d(R.string.action_restore)
                            .e(R.dimen.text_subhead_regular).f(-1).b();
                    shown = true;
                    AppPreferences.setTooltipRestoreDefaultValues(null, false);
                }
            } catch (Throwable e) {
                AppPreferences.setTooltipRestoreDefaultValues(null, false);
                Analytics.logException("1605", e);
            }
        }

        // This branch does not set shown, so the workouts-list hint below can still appear in the
        // same pass.
        if (!shown && !AppPreferences.isShowListOfIntervalsButtonPressed() &&
                AppPreferences.isTooltipShowListOfIntervalsSetupScreen()) {

            try {
                View showList = s().findViewById(R.id.menu_show_list_of_intervals);
                if (showList != null && App.isFullyVisible(showList)) {
                    showListTooltip = new com.a.e.a_2(showList).a(true).b(true)
                            .a(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                            .b(R.dimen.default_tooltip_radius).c(80)
                            .d(R.string.tooltip_show_list_of_intervals)
                            .e(R.dimen.text_subhead_regular).f(-1).b();
                    AppPreferences.setTooltipShowListOfIntervalsSetupScreen(null, false);
                }
            } catch (Throwable e) {
                AppPreferences.setTooltipShowListOfIntervalsSetupScreen(null, false);
                Analytics.logException("1087", e);
            }
        }

        // There is no !shown check here, so this hint can appear together with the restore or
        // show-list hint.
        if (!AppPreferences.isWorkoutsListButtonPressed() && AppPreferences.isTooltipWorkoutsList() &&
                G() != null) {
            try {
                View workouts = G().findViewById(R.id.workoutsList);
                if (workouts != null && App.isFullyVisible(workouts)) {
                    workoutsListTooltip = new com.a.e.a_2(workouts).a(true).b(true)
                            .a(ColorHelper.primaryDarkColor)
                            .b(R.dimen.default_tooltip_radius).c(48)
                            .d(AppPreferences.isWorkoutsListButtonMigration() ?
                                    R.string.tooltip_workouts_list_migration : R.string.tooltip_workouts_list)
                            .e(R.dimen.text_subhead_regular).f(-1).b();
                    shown = true;
                    AppPreferences.setTooltipWorkoutsList(null, false);
                }
            } catch (Throwable e) {
                AppPreferences.setTooltipWorkoutsList(null, false);
                Analytics.logException("1242", e);
            }
        }

        if (!shown && AppPreferences.isTooltipCycles() && cycles != null) {
            if (App.isFullyVisible(cycles)) {
                // The second argument tells the item whether coolDown is also fully visible.
                cycles.showTooltip(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor,
                        coolDown != null && App.isFullyVisible(coolDown));
                shown = true;
            } else {
                // A hidden cycles item only drops its flag in landscape. In portrait the flag
                // stays for a later pass.
                if (ResourceUtils.isLandscape()) {
                    AppPreferences.setTooltipCycles(null, false);
                }
            }
        }

        // Only for a workout without a saved id. The description, reps-mode and reps-bpm flags are
        // not cleared here.
        if (!shown && !AppPreferences.hasId() && (AppPreferences.isTooltipDescription() ||
                AppPreferences.isTooltipRepsMode() || AppPreferences.isTooltipRepsBpm())) {
            if (work != null && App.isFullyVisible(work)) {
                work.showTooltip(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor,
                        rest != null && App.isFullyVisible(rest));
            }
        }
    }

    /**
     * This only acts if showTooltips was scheduled. Each tooltip is dismissed only when its a()
     * reports true. tooltipsRunnable is left set, so scheduleTooltips will not post again
     * afterwards.
     */
    private void cancelTooltips() {
        if (tooltipsRunnable != null) {
            AppUtils.removeCallbacks(tooltipsRunnable);

            if (addTooltip != null && addTooltip.a()) {
                addTooltip.b();
            }

            if (restoreTooltip != null && restoreTooltip.a()) {
                restoreTooltip.b();
            }

            if (showListTooltip != null && showListTooltip.a()) {
                showListTooltip.b();
            }

            if (workoutsListTooltip != null && workoutsListTooltip.a()) {
                workoutsListTooltip.b();
            }

            if (cycles != null) {
                cycles.hideTooltip();
            }

            if (work != null) {
                work.hideTooltip();
            }
        }
    }

    private void scheduleRecyclerTooltips() {
        if (dialogsChecked) {
            return;
        }

        boolean isNewWorkout = !AppPreferences.hasId();

        // This must match the branches in showRecyclerTooltips. The add-first-workout and cycles
        // hints belong to the other pass and are not listed.
        if ((isNewWorkout && !AppPreferences.isSetsCountButtonPressed() && AppPreferences.isTooltipSetsCountSetupScreen()) ||
                (AppPreferences.isTooltipRestoreDefaultValues() && canRestore()) ||
                (!AppPreferences.isShowListOfIntervalsButtonPressed() && AppPreferences.isTooltipShowListOfIntervalsSetupScreen()) ||
                (!AppPreferences.isWorkoutsListButtonPressed() && AppPreferences.isTooltipWorkoutsList()) ||
                (isNewWorkout && AppPreferences.isTooltipDescription()) ||
                (isNewWorkout && AppPreferences.isTooltipRepsMode()) ||
                (isNewWorkout && AppPreferences.isTooltipRepsBpm())) {

            if (recyclerTooltipsRunnable == null) {
                recyclerTooltipsRunnable = () -> showRecyclerTooltips();
                // The wait is tripled while the workouts-list hint is pending. For example, a
                // tooltipDelay of 400 gives 1200, and 400 otherwise.
                AppUtils.postDelayed(recyclerTooltipsRunnable,
                        (!AppPreferences.isWorkoutsListButtonPressed() && AppPreferences.isTooltipWorkoutsList()) ?
                                tooltipDelay * 3 : tooltipDelay);
            }
        }
    }

    private void showRecyclerTooltips() {
        // This runs after a delay, and the list views may have been released by then.
        if (s() == null || recyclerView == null || layoutManager == null || intervalsAdapter == null) {
            return;
        }

        boolean shown = false;

        if (AppPreferences.isTooltipRestoreDefaultValues() && canRestore()) {
            try {
                View restore = s().findViewById(R.id.menu_restore);
                if (restore != null && App.isFullyVisible(restore)) {
                    restoreTooltip = new com.a.e.a_2(restore).a(true).b(true)
                            .a(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                            .b(R.dimen.default_tooltip_radius).c(80)
                            .d(R.string.action_restore)
                            .e(R.dimen.text_subhead_regular).f(-1).b();
                    shown = true;
                    AppPreferences.setTooltipRestoreDefaultValues(null, false);
                }
            } catch (Throwable e) {
                AppPreferences.setTooltipRestoreDefaultValues(null, false);
                Analytics.logException("1606", e);
            }
        }

        boolean isNewWorkout = !AppPreferences.hasId();

        // The sets-count and show-list hints exclude each other, with sets-count first. Neither
        // sets shown, so the workouts-list hint may follow in the same pass.
        if (!shown) {
            if (isNewWorkout && !AppPreferences.isSetsCountButtonPressed() &&
                    AppPreferences.isTooltipSetsCountSetupScreen()) {

                try {
                    View setsCount = s().findViewById(R.id.menu_intervals_sets_count);

                    if (setsCount != null && App.isFullyVisible(setsCount)) {
                        setsCountTooltip = new com.a.e.a_2(setsCount).a(true).b(true)
                                .a(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                                .b(R.dimen.default_tooltip_radius).c(80)
                                .d(R.string.tooltip_sets_count)
                                .e(R.dimen.text_subhead_regular).f(-1).b();
                        AppPreferences.setTooltipSetsCountSetupScreen(null, false);
                    }
                } catch (Throwable e) {
                    AppPreferences.setTooltipSetsCountSetupScreen(null, false);
                    Analytics.logException("756", e);
                }

            } else if (!AppPreferences.isShowListOfIntervalsButtonPressed() &&
                    AppPreferences.isTooltipShowListOfIntervalsSetupScreen()) {

                try {
                    View showList = s().findViewById(R.id.menu_show_list_of_intervals);

                    if (showList != null && App.isFullyVisible(showList)) {
                        showListTooltip = new com.a.e.a_2(showList).a(true).b(true)
                                .a(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                                .b(R.dimen.default_tooltip_radius).c(80)
                                .d(R.string.tooltip_show_list_of_intervals)
                                .e(R.dimen.text_subhead_regular).f(-1).b();
                        AppPreferences.setTooltipShowListOfIntervalsSetupScreen(null, false);
                    }
                } catch (Throwable e) {
                    AppPreferences.setTooltipShowListOfIntervalsSetupScreen(null, false);
                    Analytics.logException("1086", e);
                }
            }
        }

        if (!AppPreferences.isWorkoutsListButtonPressed() && AppPreferences.isTooltipWorkoutsList() &&
                G() != null) {
            try {
                View workouts = G().findViewById(R.id.workoutsList);
                if (workouts != null && App.isFullyVisible(workouts)) {
                    workoutsListTooltip = new com.a.e.a_2(workouts).a(true).b(true)
                            .a(ColorHelper.primaryDarkColor)
                            .b(R.dimen.default_tooltip_radius).c(48)
                            .d(AppPreferences.isWorkoutsListButtonMigration() ?
                                    R.string.tooltip_workouts_list_migration : R.string.tooltip_workouts_list)
                            .e(R.dimen.text_subhead_regular).f(-1).b();
                    shown = true;
                    AppPreferences.setTooltipWorkoutsList(null, false);
                }
            } catch (Throwable e) {
                AppPreferences.setTooltipWorkoutsList(null, false);
                Analytics.logException("1597", e);
            }
        }

        // At most one of description, reps mode and reps bpm is shown per pass, in that order.
        if (isNewWorkout && !shown && (AppPreferences.isTooltipDescription() ||
                AppPreferences.isTooltipRepsMode() || AppPreferences.isTooltipRepsBpm())) {

            try {
                // the second child when more than two are laid out, else the first one
                View child = layoutManager.i(layoutManager.q() > 2 ? 1 : 0);
                if (child != null && App.isFullyVisible(child)) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.b(child);
                    if (viewHolder instanceof SetupIntervalsAdapter.ViewHolder) {
                        SetupInterval interval = (SetupInterval) ((SetupIntervalsAdapter.ViewHolder) viewHolder).itemView;
                        // Returns without clearing any flag, so a later pass can retry.
                        if (interval.description == null || interval.repsModeButton == null || interval.titleMenu == null) {
                            return;
                        }

                        if (AppPreferences.isTooltipDescription()) {
                            descriptionTooltip = new com.a.e.a_2(interval.description).a(true).b(true)
                                    .a(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                                    .b(R.dimen.default_tooltip_radius).c(80)
                                    .d(R.string.tooltip_description)
                                    .e(R.dimen.text_subhead_regular).f(-1).b();
                            AppPreferences.setTooltipDescription(null, false);
                        } else if (AppPreferences.isTooltipRepsMode()) {
                            // The reps-mode hint is only built when the interval is not yet in
                            // reps mode. Its flag is cleared either way, so it is not offered
                            // again.
                            if (!interval.isRepsMode()) {
                                repsModeTooltip = new com.a.e.a_2(interval.repsModeButton).a(true).b(true)
                                        .a(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                                        .b(R.dimen.default_tooltip_radius).c(80)
                                        .d(R.string.tooltip_reps_mode_1_interval)
                                        .e(R.dimen.text_subhead_regular).f(-1).b();
                                AppPreferences.setTooltipRepsMode(null, false);
                            } else {
                                AppPreferences.setTooltipRepsMode(null, false);
                            }
                        } else {
                            // The bpm hint needs reps mode with a positive bpm. Otherwise its flag
                            // stays set for a later pass.
                            if (interval.isRepsMode() && interval.getBpm() > 0 && AppPreferences.isTooltipRepsBpm()) {
                                repsBpmTooltip = new com.a.e.a_2(interval.titleMenu).a(true).b(true)
                                        .a(AppPreferences.hasColorId() ? ColorHelper.getStatusBarColor(AppPreferences.getColorId()) : ColorHelper.primaryDarkColor)
                                        .b(R.dimen.default_tooltip_radius).c(80)
                                        .d(R.string.tooltip_reps_mode_bpm)
                                        .e(R.dimen.text_subhead_regular).f(-1).b();
                                AppPreferences.setTooltipRepsBpm(null, false);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // One failure here clears all three interval hints, not only the one being built.
                AppPreferences.setTooltipDescription(null, false);
                AppPreferences.setTooltipRepsMode(null, false);
                AppPreferences.setTooltipRepsBpm(null, false);
                Analytics.logException("916", e);
            }
        }
    }

    /**
     * This dismisses restore, show-list and workouts-list as well, because this pass can create
     * them too. recyclerTooltipsRunnable stays set, so scheduleRecyclerTooltips will not post
     * again.
     */
    private void cancelRecyclerTooltips() {
        if (recyclerTooltipsRunnable != null) {
            AppUtils.removeCallbacks(recyclerTooltipsRunnable);

            if (setsCountTooltip != null && setsCountTooltip.a()) {
                setsCountTooltip.b();
            }

            if (restoreTooltip != null && restoreTooltip.a()) {
                restoreTooltip.b();
            }

            if (showListTooltip != null && showListTooltip.a()) {
                showListTooltip.b();
            }

            if (workoutsListTooltip != null && workoutsListTooltip.a()) {
                workoutsListTooltip.b();
            }

            if (repsModeTooltip != null && repsModeTooltip.a()) {
                repsModeTooltip.b();
            }

            if (repsBpmTooltip != null && repsBpmTooltip.a()) {
                repsBpmTooltip.b();
            }

            if (descriptionTooltip != null && descriptionTooltip.a()) {
                descriptionTooltip.b();
            }
        }
    }

}
