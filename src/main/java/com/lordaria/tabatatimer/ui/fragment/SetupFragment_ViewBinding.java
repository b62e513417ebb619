/*
 * Connects the setup layout to SetupFragment. Fifteen views are found with type checks and written
 * into fragment fields. Two MaterialButtons become both fields and debounced click sources, and
 * the start view is only wired to a click handler. The three kept View fields let unbind detach
 * those listeners after it clears the fragment's fields. A second unbind throws.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.button.MaterialButton;

public class SetupFragment_ViewBinding implements Unbinder {

  /**
   * Null after unbind, which makes a repeated unbind throw IllegalStateException.
   */
  private SetupFragment target;

  private View workoutsListView;

  private View addWorkoutView;

  private View startView;

  public SetupFragment_ViewBinding(final SetupFragment target, View source) {
    this.target = target;

    // Both the simpleUI and intervalsUI groups and both snackbar containers are required. The
    // inflated layout must therefore hold all of them, or the constructor throws naming the first
    // one missing.
    target.simpleUI = Utils.findRequiredViewAsType(source, R.id.simpleUI, "field 'simpleUI'",
        ScrollView.class);
    // The seven SetupItem lookups only check that the view is an instance of SetupItem; the values
    // they show are left to the fragment.
    target.prepare = Utils.findRequiredViewAsType(source, R.id.prepare, "field 'prepare'",
        SetupItem.class);
    target.work = Utils.findRequiredViewAsType(source, R.id.work, "field 'work'",
        SetupItem.class);
    target.rest = Utils.findRequiredViewAsType(source, R.id.rest, "field 'rest'",
        SetupItem.class);
    target.cycles = Utils.findRequiredViewAsType(source, R.id.cycles, "field 'cycles'",
        SetupItem.class);
    target.tabatasCount = Utils.findRequiredViewAsType(source, R.id.tabatasCount, "field 'tabatasCount'",
        SetupItem.class);
    target.restBetweenTabatas = Utils.findRequiredViewAsType(source, R.id.restBetweenTabatas, "field 'restBetweenTabatas'",
        SetupItem.class);
    target.coolDown = Utils.findRequiredViewAsType(source, R.id.coolDown, "field 'coolDown'",
        SetupItem.class);
    target.intervalsUI = Utils.findRequiredViewAsType(source, R.id.intervalsUI, "field 'intervalsUI'",
        RelativeLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'",
        RecyclerView.class);
    target.fabMenu = Utils.findRequiredViewAsType(source, R.id.fabMenu, "field 'fabMenu'",
        FloatingActionMenu.class);
    target.fabScrollToTop = Utils.findRequiredViewAsType(source, R.id.fabScrollToTop, "field 'fabScrollToTop'",
        FloatingActionButton.class);
    target.listHint = Utils.findRequiredViewAsType(source, R.id.listHint, "field 'listHint'",
        TextView.class);
    target.snackbarContainer = Utils.findRequiredViewAsType(source, R.id.snackbarContainer, "field 'snackbarContainer'",
        CoordinatorLayout.class);
    target.snackbarContainerSimpleUI = Utils.findRequiredViewAsType(source, R.id.snackbarContainerSimpleUI, "field 'snackbarContainerSimpleUI'",
        CoordinatorLayout.class);
    View view;
    // Found once as a plain View, then cast so that the same object serves as the fragment's
    // MaterialButton and as the listener holder.
    view = Utils.findRequiredView(source, R.id.workoutsList, "field 'workoutsList' and method 'onWorkoutListClick'");
    target.workoutsList = Utils.castView(view, R.id.workoutsList, "field 'workoutsList'", MaterialButton.class);
    workoutsListView = view;
    // Debounced, so taps that arrive before the listener's re-enable post has run are dropped and
    // onWorkoutListClick fires once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onWorkoutListClick();
      }
    });
    // The id is R.id.add but the field is addWorkout, so error messages for this view report
    // 'addWorkout'.
    view = Utils.findRequiredView(source, R.id.add, "field 'addWorkout' and method 'onAddWorkoutClick'");
    target.addWorkout = Utils.castView(view, R.id.add, "field 'addWorkout'", MaterialButton.class);
    addWorkoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddWorkoutClick();
      }
    });
    // The start view has no fragment field and no type check beyond View. startView is the only
    // reference to it, kept for removing the listener in unbind.
    view = Utils.findRequiredView(source, R.id.start, "method 'onStartClick'");
    startView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onStartClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Read into a local first so that this.target is null before any cleanup, making a second call
    // fail fast.
    SetupFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every bound field so the fragment no longer holds views that may belong to a
    // destroyed layout.
    target.simpleUI = null;
    target.prepare = null;
    target.work = null;
    target.rest = null;
    target.cycles = null;
    target.tabatasCount = null;
    target.restBetweenTabatas = null;
    target.coolDown = null;
    target.intervalsUI = null;
    target.recyclerView = null;
    target.fabMenu = null;
    target.fabScrollToTop = null;
    target.listHint = null;
    target.snackbarContainer = null;
    target.snackbarContainerSimpleUI = null;
    target.workoutsList = null;
    target.addWorkout = null;

    // The three listeners capture target, so they are removed before the View references are
    // dropped. The start button is included even though the fragment never held it.
    workoutsListView.setOnClickListener(null);
    workoutsListView = null;
    addWorkoutView.setOnClickListener(null);
    addWorkoutView = null;
    startView.setOnClickListener(null);
    startView = null;
  }
}
