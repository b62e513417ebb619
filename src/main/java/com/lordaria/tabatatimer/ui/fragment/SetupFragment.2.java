package com.lordaria.tabatatimer.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomizeIntervalsAdapter;
import com.lordaria.tabatatimer.ui.adapter.SetupIntervalsAdapter;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.drag.DragStartListener;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class SetupFragment extends Fragment implements GoogleFitActivity.SignInFailureCallback,
        GoogleFitActivity.SignInResultCallback, CustomizeIntervalsAdapter.IntervalActionListener, SetupItem.OnValueChangeListener, SetupItem.OnDurationChangeListener,
        SetupItem.OnRepsChangeListener, SetupItem.OnResetListener, BackPressHandler, DragStartListener {

    @BindView(R.id.fabMenu)
    FloatingActionMenu fabMenu;

    @BindView(R.id.fabScrollToTop)
    FloatingActionButton fabScrollToTop;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.listHint)
    TextView listHint;

    private LinearLayoutManager layoutManager;
    private SetupIntervalsAdapter intervalsAdapter;

    private ObjectAnimator hintAnimator;

    private ArrayList<Interval> intervals;
    private Snackbar snackbar;
    private Snackbar deleteSnackbar;
    private int pendingAction;
    private boolean hasChanges;
    private int editIndex = -1;
    /**
     * Read once when the fragment object is created. Later changes to the preference are not seen
     * by this field.
     */
    private boolean isFirstLaunch = AppPreferences.isDisableHints();
    private String descriptionText;
    private int currentPosition;
    private boolean hintFadingIn;
    private boolean hintFadingOut;
    private int lastTouchedIndex = -1;
    private int cycleCount;

    private int intervalCount;
    private int maxIntervalCount;
    private int maxIntervalsForSmoothScroll;
    private int hintMaxLines;

    private int fastAnimationStep;
    private int fastAnimationDuration;
    private int fabScrollThreshold;

    private void initFabListeners() {
        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setOnMenuButtonClickListener(this::onFabMenuClick);
        fabMenu.setMenuButtonTooltipText(ResourceUtils.getString(R.string.tooltip_compat_new_interval));
        fabMenu.setFabsClickListener(this::onFabItemClick);
        fabScrollToTop.setOnClickListener(this::onScrollToTopClick);
        TooltipCompat.setTooltipText(fabScrollToTop, ResourceUtils.getString(R.string.tooltip_compat_scroll_to_top));
    }

    private void onFabMenuClick(View v) {
        // Any failure is caught and logged here, so a broken add never escapes the click handler.
        try {
            boolean shouldCloseMenuButton = fabMenu.b() && fabMenu.c();
            if (!shouldCloseMenuButton) {
                AppUtils.hideKeyboard(recyclerView);
            }

            fabMenu.a(!shouldCloseMenuButton && fabMenu.d());
            if (!shouldCloseMenuButton) {
                // Leaving editIndex set would make the next add insert in the middle of the list.
                editIndex = -1;
                dismissUndoSnackbar();

                if (fabMenu.e()) {
                    fabMenu.setMenuButtonTooltipText(null);
                }
                return;
            }

            // Without an adapter nothing can be inserted. The case is logged and the click is
            // ignored.
            if (intervalsAdapter == null) {
                logAdapterNull(true, "1");
                return;
            }

            int type, time, reps, bpm;
            boolean isRepsMode;
            String description, url;

            // a work and a rest interval are added together
            if (intervalCount > (maxIntervalCount - 2)) {
                String tooMuchIntervalsText;

                // A plural lookup failure is logged, and a plain formatted count is used instead,
                // so the limit message is still shown.
                try {
                    tooMuchIntervalsText = ResourceUtils.getQuantityString(R.plurals.intervals, intervalCount, intervalCount);
                } catch (Throwable t) {
                    Analytics.logException("1796", t);
                    tooMuchIntervalsText = ResourceUtils.getString(R.string.intervals_fallback, intervalCount);
                }

                ToastUtils.show(ResourceUtils.getString(R.string.dialog_message_workout_too_long_intervals,
                        tooMuchIntervalsText));
                return;
            }

            // A non-negative editIndex inserts at that index and shifts the later items down.
            // Otherwise the new items are appended at the end.
            int position = editIndex >= 0 ? editIndex : intervalsAdapter.getItemCount();

            // type 1 is work
            Interval interval = intervalsAdapter.findClosestInterval(1, position);
            if (interval != null) {
                time = interval.time;
                isRepsMode = interval.isRepsMode;
                reps = interval.reps;
                bpm = interval.bpm;
                description = interval.description;
                url = interval.url;
            } else {
                time = AppPreferences.getWork();
                // The saved reps mode is kept only if isPositionValid accepts this type. When it
                // is dropped, reps and bpm below also become 0.
                isRepsMode = AppPreferences.isWorkRepsMode() && intervalsAdapter.isPositionValid(1);
                reps = isRepsMode ? AppPreferences.getWorkRepsCount() : 0;
                // bpm is only meaningful with a positive rep count. Otherwise it is stored as 0.
                bpm = isRepsMode && reps > 0 ? AppPreferences.getWorkRepsBpm() : 0;
                description = AppPreferences.getWorkDescription();
                url = AppPreferences.getWorkImage();

                // A saved description or image is kept only if the adapter's title checks accept
                // it. Otherwise it is cleared to null.
                if (!AppUtils.isEmpty(description)
                        && !intervalsAdapter.matchesTitleAt(1, description)) {
                    description = null;
                }
                if (!AppUtils.isEmpty(url)
                        && !intervalsAdapter.matchesTitleAfter(1, url)) {
                    url = null;
                }
            }
            // A stored time of 0 is replaced by the type's default, so an interval is never added
            // with zero time.
            if (time == 0) {
                time = CustomizeIntervalsFragment.getDefaultIntervalValue(1);
            }

            type = 1;
            intervalsAdapter.addInterval(new Interval(type, time, isRepsMode, reps, bpm, description, url), position);
            // The rest interval goes directly after the work interval just inserted.
            position++;

            // type 2 is rest
            interval = intervalsAdapter.findClosestInterval(2, position);
            if (interval != null) {
                time = interval.time;
                isRepsMode = interval.isRepsMode;
                reps = interval.reps;
                bpm = interval.bpm;
                description = interval.description;
                url = interval.url;
            } else {
                time = AppPreferences.getRest();
                isRepsMode = AppPreferences.isRestRepsMode() && intervalsAdapter.isPositionValid(2);
                reps = isRepsMode ? AppPreferences.getRestRepsCount() : 0;
                bpm = isRepsMode && reps > 0 ? AppPreferences.getRestRepsBpm() : 0;
                description = AppPreferences.getRestDescription();
                url = AppPreferences.getRestImage();

                if (!AppUtils.isEmpty(description)
                        && !intervalsAdapter.matchesTitleAt(2, description)) {
                    description = null;
                }
                if (!AppUtils.isEmpty(url)
                        && !intervalsAdapter.matchesTitleAfter(2, url)) {
                    url = null;
                }
            }
            if (time == 0) {
                time = CustomizeIntervalsFragment.getDefaultIntervalValue(2);
            }

            type = 2;
            intervalsAdapter.addInterval(new Interval(type, time, isRepsMode, reps, bpm, description, url), position);

            // This steps back to the work interval's index, so the range notify covers both items.
            // For example, editIndex 3 puts work at 3 and rest at 4, and the notify is (3, 2).
            position--;

            intervalsAdapter.notifyItemRangeInserted(position, 2);

            if (editIndex >= 0) {
                // Every item from editIndex to the end moved down. For example, 10 items after
                // inserting at 3 gives a range of 7 (3..9), rebound with the position payload.
                intervalsAdapter.notifyItemRangeChanged(editIndex, intervalsAdapter.getItemCount() - position,
                        CustomizeIntervalsAdapter.positionPayload);
            }

            onValueChanged();
            updateHintVisibility();
            Analytics.logViewItem("c_fab_add_interval", "Work and rest");

            if (recyclerView != null) {
                int positionForScroll = editIndex >= 0 ? editIndex
                        : intervalsAdapter.getItemCount() - 1;
                // The target scroll position is compared with layoutManager.p(). For example, with
                // a limit of 20, a target of 50 and p() of 10, the distance is 40 and the first
                // call is used. Small targets or nearby jumps use the second call.
                if (positionForScroll > maxIntervalsForSmoothScroll
                        && layoutManager != null
                        && Math.abs(layoutManager.p() - positionForScroll) > maxIntervalsForSmoothScroll) {
                    recyclerView.b(positionForScroll);
                } else {
                    recyclerView.d(positionForScroll);
                }
            }

            // Reset so the next add appends again instead of inserting at the old edit index.
            editIndex = -1;
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("157", t, R.string.message_unknown_error);
        }
    }

    private void onFabItemClick(View v) {
        try {
            // Nothing is added unless both fabMenu.b() and fabMenu.c() hold.
            if (!fabMenu.b() || !fabMenu.c()) {
                return;
            }

            fabMenu.c(false);

            int type, time, reps, bpm;
            boolean isRepsMode;
            String description, url;

            switch (v.getId()) {
                case R.id.fabWork:
                    type = 1;
                    time = AppPreferences.getWork();
                    isRepsMode = AppPreferences.isWorkRepsMode();
                    reps = isRepsMode ? AppPreferences.getWorkRepsCount() : 0;
                    bpm = isRepsMode && reps > 0 ? AppPreferences.getWorkRepsBpm() : 0;
                    description = AppPreferences.getWorkDescription();
                    url = AppPreferences.getWorkImage();

                    Analytics.logViewItem("c_fab_add_interval", "Work");
                    break;
                case R.id.fabRest:
                    type = 2;
                    time = AppPreferences.getRest();
                    isRepsMode = AppPreferences.isRestRepsMode();
                    reps = isRepsMode ? AppPreferences.getRestRepsCount() : 0;
                    bpm = isRepsMode && reps > 0 ? AppPreferences.getRestRepsBpm() : 0;
                    description = AppPreferences.getRestDescription();
                    url = AppPreferences.getRestImage();

                    Analytics.logViewItem("c_fab_add_interval", "Rest");
                    break;
                case R.id.fabRestBetweenTabatas:
                    type = 3;
                    time = AppPreferences.getRestBetweenTabatas();
                    isRepsMode = false;
                    reps = 0;
                    bpm = 0;
                    description = null;
                    url = null;

                    Analytics.logViewItem("c_fab_add_interval", "Rest between sets");
                    break;
                case R.id.fabPrepare:
                    type = 0;
                    time = AppPreferences.getPrepare2();
                    isRepsMode = false;
                    reps = 0;
                    bpm = 0;
                    description = null;
                    url = null;

                    Analytics.logViewItem("c_fab_add_interval", "Prepare");
                    break;
                case R.id.fabCoolDown:
                    type = 4;
                    time = AppPreferences.getCoolDown();
                    isRepsMode = false;
                    reps = 0;
                    bpm = 0;
                    description = null;
                    url = null;

                    Analytics.logViewItem("c_fab_add_interval", "Cool down");
                    break;
                // An unknown button id sets type and time to -1, so the check below skips
                // insertion entirely.
                default:
                    type = -1;
                    time = -1;
                    isRepsMode = false;
                    reps = 0;
                    bpm = 0;
                    description = null;
                    url = null;

                    String error = "case for id " + v.getId() + " is not defined";
                    Logger.log(error);
                    Analytics.logException("158", new Exception(error));
                    ToastUtils.show(R.string.message_unknown_error);
                    break;
            }

            if (type >= 0 && time >= 0) {
                if (intervalsAdapter == null) {
                    logAdapterNull(true, "5");
                    return;
                }
                // Only one interval is inserted on this path, so adding is refused once the count
                // has reached the maximum (count > max - 1).
                if (intervalCount > (maxIntervalCount - 1)) {
                    String tooMuchIntervalsText;

                    try {
                        tooMuchIntervalsText = ResourceUtils.getQuantityString(R.plurals.intervals, intervalCount, intervalCount);
                    } catch (Throwable t) {
                        Analytics.logException("1797", t);
                        tooMuchIntervalsText = ResourceUtils.getString(R.string.intervals_fallback, intervalCount);
                    }

                    ToastUtils.show(ResourceUtils.getString(R.string.dialog_message_workout_too_long_intervals,
                            tooMuchIntervalsText));
                    return;
                }

                int position = editIndex >= 0 ? editIndex : intervalsAdapter.getItemCount();

                Interval interval = intervalsAdapter.findClosestInterval(type, position);
                if (interval != null) {
                    time = interval.time;
                    isRepsMode = interval.isRepsMode;
                    reps = interval.reps;
                    bpm = interval.bpm;
                    description = interval.description;
                    url = interval.url;
                } else {
                    // This applies only when no interval of this type exists. The saved reps mode
                    // is revoked if isPositionValid rejects the type, and reps and bpm are then
                    // zeroed with it.
                    if (isRepsMode) {
                        isRepsMode = intervalsAdapter.isPositionValid(type);
                        if (!isRepsMode) {
                            reps = 0;
                            bpm = 0;
                        }
                    }

                    if (!AppUtils.isEmpty(description)
                            && !intervalsAdapter.matchesTitleAt(type, description)) {
                        description = null;
                    }
                    if (!AppUtils.isEmpty(url)
                            && !intervalsAdapter.matchesTitleAfter(type, url)) {
                        url = null;
                    }
                }
                if (time == 0) {
                    time = CustomizeIntervalsFragment.getDefaultIntervalValue(type);
                }

                intervalsAdapter.addInterval(new Interval(type, time, isRepsMode, reps, bpm, description, url), position);

                // A single item was inserted, unlike the paired work/rest path, which notifies a
                // range of 2.
                intervalsAdapter.notifyItemInserted(position);

                if (editIndex >= 0) {
                    intervalsAdapter.notifyItemRangeChanged(editIndex, intervalsAdapter.getItemCount() - position,
                            CustomizeIntervalsAdapter.positionPayload);
                }

                onValueChanged();
                updateHintVisibility();

                if (recyclerView != null) {
                    int positionForScroll = editIndex >= 0 ? editIndex
                            : intervalsAdapter.getItemCount() - 1;
                    if (positionForScroll > maxIntervalsForSmoothScroll
                            && layoutManager != null
                            && Math.abs(layoutManager.p() - positionForScroll) > maxIntervalsForSmoothScroll) {
                        recyclerView.b(positionForScroll);
                    } else {
                        recyclerView.d(positionForScroll);
                    }
                }

                editIndex = -1;
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("159", t, R.string.message_unknown_error);
        }
    }

    private void onScrollToTopClick(View v) {
        if (recyclerView != null) {
            recyclerView.b(0);
            if (fabScrollToTop != null) {
                fabScrollToTop.b(true);
            }
        }
    }

    private void applyFabColors() {
        try {
            int colorId = AppPreferences.getColorId();
            int color;
            // The default color is used when no color id has been saved. This path passes false as
            // the last argument, while applyFabColor passes true.
            if (AppPreferences.hasColorId()) {
                color = ColorHelper.getBgColor(colorId);
            } else {
                color = ColorHelper.defaultColor;
            }

            if (fabMenu != null) {
                fabMenu.a(color, color, fabMenu.getMenuButtonColorRipple(), false);
            }

            if (fabScrollToTop != null) {
                fabScrollToTop.setColorNormal(color);
                fabScrollToTop.setColorPressed(color);
                fabScrollToTop.setColorRipple(fabScrollToTop.getColorRipple());
            }
        } catch (Throwable t) {
            Analytics.logException("160", t);
        }
    }

    private void applyFabColor(int color) {
        try {
            if (fabMenu != null) {
                fabMenu.a(color, color, fabMenu.getMenuButtonColorRipple(), true);
            }

            if (fabScrollToTop != null) {
                fabScrollToTop.setColorNormal(color);
                fabScrollToTop.setColorPressed(color);
                fabScrollToTop.setColorRipple(fabScrollToTop.getColorRipple());
            }
        } catch (Throwable t) {
            Analytics.logException("161", t);
        }
    }

    private void updateHintVisibility() {
        // Nothing is animated before the hint is laid out (height 0), once it has been hidden as
        // too long, or when the view or adapter is missing.
        if (isFirstLaunch
                || listHint == null
                || listHint.getVisibility() == View.GONE
                || listHint.getHeight() <= 0
                || recyclerView == null
                || intervalsAdapter == null) {
            return;
        }

        // The hint is visible only when the list is non-empty and already scrolled to the bottom.
        // An empty list or one that can still scroll down fades it out.
        if (intervalsAdapter.getItemCount() == 0) {
            animateHintAlpha(false);
        } else if (recyclerView.canScrollVertically(1)) {
            animateHintAlpha(false);
        } else {
            animateHintAlpha(true);
        }
    }

    private void showListHint() {
        if (listHint == null) {
            return;
        }

        if (isFirstLaunch) {
            listHint.setVisibility(View.GONE);
        } else {
            listHint.setVisibility(View.VISIBLE);
            listHint.setText(AppPreferences.hasId() ? R.string.main_screen_edit_workout_hint
                    : R.string.intervals_list_hint);
            // The line count below needs a finished layout, so the check runs after layout rather
            // than immediately.
            AppUtils.runOnLayout(listHint, true, this::updateHintAlpha);
        }
    }

    private void updateHintAlpha() {
        if (listHint == null) {
            return;
        }

        // fall back to the short text, and hide the hint if even that does not fit
        if (listHint.getLayout() != null && listHint.getLayout().getLineCount() > hintMaxLines) {
            listHint.setText(AppPreferences.hasId() ? R.string.main_screen_edit_workout_hint_short
                    : R.string.intervals_list_hint_short);
            if (listHint.getLayout() != null && listHint.getLayout().getLineCount() > hintMaxLines) {
                listHint.setVisibility(View.GONE);
            }
        }

        // Alpha is set directly only when no fade is running toward the opposite value, so a
        // running animation is not overridden.
        if (listHint.getVisibility() != View.GONE) {
            if (intervalsAdapter != null && intervalsAdapter.getItemCount() == 0) {
                if (!hintFadingOut) {
                    listHint.setAlpha(0);
                }
            } else if (recyclerView != null
                    && !recyclerView.canScrollVertically(1)
                    && !hintFadingIn) {
                listHint.setAlpha(1);
            }
        }
    }

    private void animateHintAlpha(boolean show) {
        if (listHint == null) {
            return;
        }

        try {
            float alpha = listHint.getAlpha();
            // Returns if the hint is already at the requested alpha or already fading toward it,
            // so repeated scroll events do not restart the animation.
            if (show && (hintFadingIn || Float.compare(alpha, 1) == 0)
                    || !show && (hintFadingOut || Float.compare(alpha, 0) == 0)) {
                return;
            }

            cancelObjectAnimator();
            // Starting from the current alpha lets an interrupted fade reverse smoothly, without
            // jumping to 0 or 1 first.
            hintAnimator = ObjectAnimator.ofFloat(listHint, "alpha",
                    alpha, !show ? 0 : 1);

            if (hintAnimator != null) {
                hintAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        hintFadingIn = show;
                        hintFadingOut = !show;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (listHint != null) {
                            try {
                                listHint.setAlpha(show ? 1 : 0);
                            } catch (Throwable t) {
                                Analytics.logException("772", t);
                            }
                        }

                        hintFadingIn = false;
                        hintFadingOut = false;
                    }
                });
                // Showing uses fastAnimationDuration and hiding uses fastAnimationStep, so the two
                // directions can run at different speeds.
                hintAnimator.setDuration(show ? fastAnimationDuration : fastAnimationStep);
                hintAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                hintAnimator.start();
            }
        } catch (Throwable t) {
            Analytics.logException("771", t);
        }
    }

    private void updateScrollToTopFab() {
        if (fabScrollToTop == null || layoutManager == null) {
            return;
        }

        // When p() equals fabScrollThreshold neither branch runs, so the button keeps its current
        // state at the boundary.
        if (!fabScrollToTop.i()
                && layoutManager.p() < fabScrollThreshold) {
            fabScrollToTop.b(true);
        } else if (fabScrollToTop.i()
                && layoutManager.p() > fabScrollThreshold) {
            fabScrollToTop.a(true);
        }
    }

    private void scrollToPosition(final int position) {
        // Negative positions are logged rather than scrolled to. Valid ones are posted, so the
        // scroll runs after the current pass.
        if (position >= 0) {
            AppUtils.post(() -> scrollToPositionNow(position));
        } else {
            logNegativePosition(position, false, "1");
        }
    }

    private void scrollToPositionNow(int position) {
        if (recyclerView != null) {
            recyclerView.b(position);
        }
    }
}
