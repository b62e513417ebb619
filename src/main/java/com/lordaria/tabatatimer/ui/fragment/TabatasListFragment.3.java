package com.lordaria.tabatatimer.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import butterknife.Unbinder;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.adapter.TabatasListAdapter;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerContract;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

/**
 * Workout list screen with search, type, color and favorites filters. The toolbar, status bar and
 * FAB colors follow the first visible workout, and a bottom hint fades in only when the list is
 * scrolled to its end.
 */
public class TabatasListFragment extends Fragment implements MenuItem.OnActionExpandListener,
    SearchView.b_2, GoogleFitActivity.SignInFailureCallback,
    GoogleFitActivity.SignInResultCallback, TabatasListAdapter.OnItemActionListener, BackPressHandler,
    ColorPickerContract.ColorPickedListener {

  @SuppressWarnings("unused")
  @BindView(R.id.fabMenu) FloatingActionMenu fabMenu;
  @SuppressWarnings("unused") @BindView(R.id.fabScrollToTop) FloatingActionButton fabScrollToTop;
  @SuppressWarnings("unused") @BindView(R.id.recyclerView) RecyclerView recyclerView;
  @SuppressWarnings("unused") @BindView(R.id.emptyState) TextView emptyState;
  @SuppressWarnings("unused") @BindView(R.id.listHint) TextView listHint;

  private Toolbar toolbar;
  private SearchView searchView;
  private TextView typeFilterText;
  private View emptyListView;
  private TextView colorFilterText;
  private ImageButton typeFilterButton;
  private ImageButton colorFilterButton;
  private ImageButton favoritesButton;
  private MenuItem searchMenuItem;
  private View emptyView;
  private Unbinder unbinder;

  private TabatasListAdapter adapter;
  private RecyclerView.LayoutManager layoutManager;
  private int lastPosition;
  private int[] selectedPositions;
  private int selectedPosition;

  private int state;
  private int columnCount;
  // 0 - all, 1 - simple, 2 - custom intervals, 3 - sequences
  private int typeFilter = 0;
  /**
   * -1 means no color filter. Any value of 0 or more is a color id, so 0 is a real filter.
   */
  private int colorFilter = -1;
  private boolean favoritesFilterOn;
  private boolean dialogsChecked;
  private boolean showIntervals = AppPreferences.isDisableHints();
  private boolean keepScreenOn = AppPreferences.isDisableWorkoutsAnimation();
  private String searchQuery;
  private boolean isCompact = AppPreferences.isDisableSwipeToDeleteForWorkouts();
  private int maxHintLines;
  private int visibleThreshold;
  private int delayMillis;
  private boolean firstScroll = true;
  private boolean selectionMode;
  private Bundle savedState;

  private Runnable fabActionRunnable;
  private ObjectAnimator pulseAnimator;
  private ValueAnimator expandAnimator;
  private ValueAnimator collapseAnimator;
  private ObjectAnimator bounceAnimator;
  private boolean hintFadingIn, hintFadingOut;
  private int expandDuration, collapseDuration;

  private Drawable originalNavIcon;

  private com.google.android.play.core.a.b_2 appUpdateManager;
  private com.google.android.play.core.install.b_2 installStateListener;

  private void updateEmptyState() {
    try {
      if (adapter == null) {
        reportNullAdapter(true, "44");
        return;
      }

      // While a filter or search is active and some workouts exist, the list stays visible even
      // with zero matches. That keeps the filtered layout in place instead of falling back to the
      // empty-storage layout.
      boolean show = adapter.getItemCount() > 0 || (isFiltered() && !TabataStorage.isEmpty());
      recyclerView.setVisibility(show ? View.VISIBLE : View.GONE);

      // The empty-state text is chosen only when there is nothing to show. With no filter active,
      // or nothing stored, the generic empty text is used.
      if (adapter.isEmpty()) {
        if (isFiltered() && !TabataStorage.isEmpty()) {
          if (favoritesFilterOn && !hasTypeFilter() && !hasColorFilter() && !hasSearchQuery()) {
            emptyState.setText(selectionMode ? R.string.tabatas_list_empty_state_no_favorites :
                R.string.tabatas_list_empty_state_no_favorites_tap);
          } else emptyState.setText(R.string.tabatas_list_empty_state_nothing_found);
        } else emptyState.setText(
            isSetupScreenEnabled() ? R.string.tabatas_list_empty_state_no_setup_screen :
            R.string.tabatas_list_empty_state);
      }

      // Shown whenever the adapter has no items, including an active filter that matches nothing.
      emptyState.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
      // Posted so the new visibility is laid out before canScrollVertically and the first visible
      // position are read.
      AppUtils.post(this::refreshScrollState);
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("182", t, R.string.message_unknown_error);
    }
  }

  private void refreshScrollState() {
    updateListHintVisibility();
    updateFabScrollToTop(getFirstVisiblePosition());
  }

  private void updateListHintVisibility() {
    // A hint with zero height has not been laid out yet, and deciding then would act on stale
    // scroll state.
    if (!showIntervals && listHint != null && listHint.getVisibility() != View.GONE &&
        listHint.getHeight() > 0 && recyclerView != null) {
      // The hint may only appear when nothing is filtered, selection mode is off, the list is
      // visible and it cannot scroll further down.
      if (selectionMode || isFiltered()) animateListHint(false);
      else if (recyclerView.getVisibility() != View.VISIBLE) animateListHint(false);
      else if (recyclerView.canScrollVertically(1)) animateListHint(false);
      else animateListHint(true);
    }
  }

  private void setupListHint() {
    if (listHint == null) return;

    if (showIntervals) listHint.setVisibility(View.GONE);
    else {
      listHint.setVisibility(View.VISIBLE);
      listHint.setText(isCompact ? R.string.tabatas_list_swipe_disabled_hint : R.string.tabatas_list_hint);
      AppUtils.runAfterLayout(listHint, true, this::adjustListHint);
    }
  }

  private void adjustListHint() {
    if (listHint == null) return;

    // Falls back to shorter texts and hides the hint if it still doesn't fit
    if (listHint.getLayout() != null && listHint.getLayout().getLineCount() > maxHintLines) {
      if (!isCompact) listHint.setText(R.string.tabatas_list_swipe_disabled_hint);
      if (listHint.getLayout() != null && listHint.getLayout().getLineCount() > maxHintLines) {
        listHint.setText(
            isCompact ? R.string.tabatas_list_swipe_disabled_hint_short : R.string.tabatas_list_hint_short);
      }
      if (listHint.getLayout() != null && listHint.getLayout().getLineCount() > maxHintLines) {
        listHint.setVisibility(View.GONE);
      }
    }

    if (listHint.getVisibility() != View.GONE) {
      if (selectionMode || isFiltered() ||
          (recyclerView != null && recyclerView.getVisibility() != View.VISIBLE)) {
        // A running fade is not overridden, so its end state still wins.
        if (!hintFadingOut) listHint.setAlpha(0f);
      } else if (recyclerView != null && !recyclerView.canScrollVertically(1) && !hintFadingIn) {
        listHint.setAlpha(1f);
      }
    }
  }

  private void updateFabScrollToTop(int firstVisiblePosition) {
    if (fabScrollToTop == null) return;

    // In compact mode the threshold doubles. For example, with visibleThreshold 5 it is 10 in
    // compact mode and 5 otherwise.
    if (!fabScrollToTop.i() &&
        firstVisiblePosition < (visibleThreshold * (adapter != null && adapter.isCompactMode() ? 2 : 1))) {
      fabScrollToTop.b(true);
      return;
    }

    // The comparison is strict, so at exactly the threshold neither branch runs and the button
    // keeps its current state.
    if (fabScrollToTop.i() && firstVisiblePosition > (visibleThreshold * (adapter == null ||
        !adapter.isCompactMode() ? 1 : 2))) {
      fabScrollToTop.a(true);
    }
  }

  private boolean isFiltered() {
    return hasFilters() || hasSearchQuery();
  }

  private boolean hasFilters() {
    return favoritesFilterOn || hasTypeFilter() || hasColorFilter();
  }

  private boolean hasSearchQuery() {
    return !AppUtils.isEmpty(searchQuery);
  }

  private boolean hasTypeFilter() {
    // 0 means all types, so only 1 to 3 count as a filter.
    return typeFilter > 0;
  }

  private boolean hasColorFilter() {
    return colorFilter >= 0;
  }

  @DrawableRes
  private int getTypeFilterIcon() {
    switch (typeFilter) {
      case 0:
        return R.drawable.ic_action_filter_all;
      case 1:
        return R.drawable.ic_action_filter_simple;
      case 2:
        return R.drawable.ic_action_filter_custom_intervals;
      case 3:
        return R.drawable.ic_action_filter_sequences;
      // Out-of-range values are reported and shown as "all" instead of throwing.
      default:
        reportShouldNeverHappen("15");
        return R.drawable.ic_action_filter_all;
    }
  }

  private String getTypeFilterLabel() {
    int label;
    switch (typeFilter) {
      case 0:
        label = R.string.type_filter_all;
        break;
      case 1:
        label = R.string.type_filter_simple;
        break;
      case 2:
        label = R.string.type_filter_custom_intervals;
        break;
      case 3:
        label = R.string.type_filter_sequences;
        break;
      default:
        reportShouldNeverHappen("16");
        label = R.string.type_filter_all;
        break;
    }

    return ResourceUtils.getString(label);
  }

  private void animateListHint(final boolean in) {
    if (listHint == null) return;

    try {
      float viewAlpha = listHint.getAlpha();

      // Skipped when the hint is already at the target alpha or fading toward it, so repeated
      // calls don't restart the fade.
      if ((in && (hintFadingIn || Float.compare(viewAlpha, 1f) == 0)) ||
          (!in && (hintFadingOut || Float.compare(viewAlpha, 0f) == 0))) return;

      // Ending the previous fade runs its onAnimationEnd, which clears both flags before the new
      // fade sets them again.
      endHintAnimation();

      // The fade starts from the current alpha, so reversing mid-fade does not jump.
      bounceAnimator = ObjectAnimator.ofFloat(listHint, "alpha", viewAlpha, in ? 1f : 0f);
      if (bounceAnimator != null) {
        bounceAnimator.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationStart(Animator animation) {
            hintFadingIn = in;
            hintFadingOut = !in;
          }

          @Override
          public void onAnimationEnd(Animator animation) {
            if (listHint != null) {
              try {
                listHint.setAlpha(in ? 1f : 0f);
              } catch (Throwable t) {
                Analytics.logException("774", t);
              }
            }

            hintFadingIn = false;
            hintFadingOut = false;
          }
        });

        bounceAnimator.setDuration(in ? expandDuration : collapseDuration);
        bounceAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        bounceAnimator.start();
      }
    } catch (Throwable t) {
      Analytics.logException("773", t);
    }
  }

  private void scheduleColorUpdate(boolean delayed) {
    // -1 makes the target the first visible position at the time the update runs.
    updateColors(delayed, -1);
  }

  private void updateColors(boolean delayed, int position) {
    if (delayed) {
      // The delayed path always forces a recolor. The direct path recolors only when the position
      // changed.
      AppUtils.post(() -> applyColorUpdate(position));
    } else {
      updateColorsForPosition(false, position);
    }
  }

  private void applyColorUpdate(int position) {
    updateColorsForPosition(true, position);
  }

  private void updateColorsForPosition(boolean force, int position) {
    if (recyclerView == null) return;

    if (adapter == null || adapter.getTabatas() == null) {
      reportNullAdapter(false, "3");
      return;
    }

    try {
      // A negative position means the first visible item.
      if (position < 0) position = getFirstVisiblePosition();

      if (selectedPosition != position || force) {
        selectedPosition = position;

        if (adapter.getItemCount() > 0) {
          // A stale position past the end, for example after filtering, is clamped to the last
          // item.
          if (selectedPosition >= adapter.getItemCount()) {
            selectedPosition = adapter.getItemCount() > 0 ? adapter.getItemCount() - 1 : 0;
          }

          Tabata tabata = adapter.getTabatas().get(selectedPosition);
          if (tabata == null) {
            reportNullTabata(false, "2");
            return;
          }

          animateColors(ColorHelper.getBgColor(tabata.colorId),
              ColorHelper.getStatusBarColor(tabata.colorId));
        } else if (hasColorFilter()) {
          animateColors(ColorHelper.getBgColor(colorFilter),
              ColorHelper.getStatusBarColor(colorFilter));
        } else animateColors(ColorHelper.primaryColor, ColorHelper.primaryDarkColor);
      }
    } catch (Throwable t) {
      Analytics.logException("624", t);
    }
  }

  private int getFirstVisiblePosition() {
    int position = 0;

    try {
      if (layoutManager != null) {
        if (layoutManager instanceof LinearLayoutManager) {
          position = ((LinearLayoutManager) layoutManager).p();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
          StaggeredGridLayoutManager gridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
          // The array is reused only when it is at least as long as the grid requires. Otherwise
          // null is passed and the call is reported.
          if (selectedPositions != null && selectedPositions.length >= gridLayoutManager.i()) {
            position = gridLayoutManager.a(selectedPositions)[0];
          } else {
            reportShouldNeverHappen("12");
            position = gridLayoutManager.a((int[]) null)[0];
          }
        } else {
          Logger.d("Unknown type for layout manager");
          reportShouldNeverHappen("13");
        }
      } else {
        reportShouldNeverHappen("14");
      }

    } catch (Throwable t) {
      Analytics.logException("776", t);
      position = 0;
    }

    // Never negative: failures and negative results fall back to 0.
    return position >= 0 ? position : 0;
  }

  private void animateColors(int bgColor, int statusColor) {
    try {
      // With keepScreenOn set, colors are applied instantly. Only the animated path needs running
      // animations ended first, so a new blend doesn't fight an old one.
      if (!keepScreenOn) endColorAnimations();

      if (toolbar == null) {
        ensureToolbar();
        reportNullActionBar(false, "5");
        if (toolbar == null) {
          reportNullActionBar(false, "6");
          return;
        }
      }

      // The background color goes on emptyView when present. The toolbar's own background is then
      // cleared so it doesn't cover it.
      View view = emptyView != null ? emptyView : toolbar;
      if (view == null) {
        reportShouldNeverHappen("8");
        return;
      }

      if (emptyView != null && toolbar != null) {
        if (toolbar.getBackground() != null) toolbar.setBackground(null);
      }

      // The background must be a ColorDrawable or null. Any other drawable throws here, and the
      // whole recolor is logged and skipped.
      ColorDrawable colorDrawable = (ColorDrawable) view.getBackground();
      if (colorDrawable != null && colorDrawable.getColor() != bgColor) {
        if (keepScreenOn) {
          view.setBackground(new ColorDrawable(bgColor));
        } else {
          pulseAnimator = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(),
              colorDrawable.getColor(), bgColor);
          if (pulseAnimator != null) {
            // All three color animations share lastPosition as their duration.
            pulseAnimator.setDuration(lastPosition);
            pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            pulseAnimator.start();
          }
        }
      }

      if (getActivity() != null) {
        // The status bar blend starts from the window's current color, not from the last requested
        // one.
        int sbColor = getActivity().getWindow().getStatusBarColor();
        if (sbColor != statusColor) {
          if (keepScreenOn) {
            setStatusBarColor(statusColor);
          } else {
            expandAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), sbColor, statusColor);

            if (expandAnimator != null) {
              expandAnimator.addUpdateListener(this::onStatusColorUpdate);
              expandAnimator.setDuration(lastPosition);
              expandAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
              expandAnimator.start();
            }
          }
        }
      }

      int fabColor = fabMenu.getMenuButtonColorNormal();

      if (fabColor != bgColor) {
        if (keepScreenOn) {
          applyFabColor(bgColor);
        } else {
          collapseAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), fabColor, bgColor);

          if (collapseAnimator != null) {
            collapseAnimator.addUpdateListener(this::onFabColorUpdate);
            collapseAnimator.addListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                applyFabColor(bgColor);
              }
            });
            collapseAnimator.setDuration(lastPosition);
            collapseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            collapseAnimator.start();
          }
        }
      }
    } catch (Throwable t) {
      Analytics.logException("531", t);
    }
  }

  private void onStatusColorUpdate(ValueAnimator animator) {
    setStatusBarColor((int) animator.getAnimatedValue());
  }

  private void onFabColorUpdate(ValueAnimator animator) {
    setFabColors((int) animator.getAnimatedValue());
  }

  private void stopColorAnimations() {
    endColorAnimations();
    endHintAnimation();
  }

  /**
   * end() rather than cancel(), so colors land on their targets instead of staying half-blended.
   */
  private void endColorAnimations() {
    try {
      if (pulseAnimator != null && pulseAnimator.isRunning()) pulseAnimator.end();
      if (expandAnimator != null && expandAnimator.isRunning()) expandAnimator.end();
      if (collapseAnimator != null && collapseAnimator.isRunning()) collapseAnimator.end();
    } catch (Throwable t) {
      Analytics.logException("532", t);
    }
  }

  private void endHintAnimation() {
    try {
      if (bounceAnimator != null && bounceAnimator.isRunning()) bounceAnimator.end();
    } catch (Throwable t) {
      Analytics.logException("609", t);
    }
  }

  private void unregisterAppUpdateListener() {
    if (installStateListener != null && appUpdateManager != null) {
      try {
        appUpdateManager.b(installStateListener);
      } catch (Throwable t) {
        Analytics.logException("1381", t);
      }
      // Cleared even if unregistering threw, so the call is not retried later.
      installStateListener = null;
      appUpdateManager = null;
    }
  }

  private void setFabColors(int color) {
    try {
      // Normal and pressed colors are set to the same value, and the existing ripple color is
      // kept.
      if (fabMenu != null) fabMenu.a(color, color, fabMenu.getMenuButtonColorRipple(), true);

      if (fabScrollToTop != null) {
        fabScrollToTop.setColorNormal(color);
        fabScrollToTop.setColorPressed(color);
        fabScrollToTop.setColorRipple(fabScrollToTop.getColorRipple());
      }
    } catch (Throwable t) {
      Analytics.logException("281", t);
    }
  }

  private void scheduleTooltips() {
    // Once dialogsChecked is set, no tooltips are scheduled.
    if (dialogsChecked) return;

    if (adapter == null || adapter.getTabatas() == null) {
      reportNullAdapter(false, "46");
      return;
    }

    boolean fab = AppPreferences.isTooltipStartWorkout();
    boolean git = AppPreferences.isTooltipEditWorkout();

    // A non-null fabActionRunnable blocks a second post while one is pending. Tooltips also need a
    // pending tooltip preference, selection mode off and at least one visible workout.
    if ((fab || git) && fabActionRunnable == null && !selectionMode && !TabataStorage.isEmpty() &&
        !adapter.isEmpty()) {
      // The preference flags are captured now. A change before the delay elapses is not seen by
      // this runnable.
      fabActionRunnable = () -> showFirstItemTooltip(fab, git);
      AppUtils.postDelayed(fabActionRunnable, delayMillis);
    }
  }
}
