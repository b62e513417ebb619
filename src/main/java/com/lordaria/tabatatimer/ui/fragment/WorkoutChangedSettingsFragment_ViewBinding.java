/*
 * Binds WorkoutChangedSettingsFragment's empty-state scroll view and text, list, snackbar
 * container and settings button. It routes debounced settings clicks to onSettingsButtonClick.
 * settingsView keeps the button so that unbind can remove the listener after clearing the
 * fragment's fields. A second unbind throws.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class WorkoutChangedSettingsFragment_ViewBinding implements Unbinder {

  private WorkoutChangedSettingsFragment target;

  private View settingsView;

  public WorkoutChangedSettingsFragment_ViewBinding(final WorkoutChangedSettingsFragment target,
      View source) {
    this.target = target;

    // Each required lookup throws IllegalStateException naming the field if the id is absent or
    // the view has another type.
    target.empty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'empty'",
        ScrollView.class);
    target.emptyText = Utils.findRequiredViewAsType(source, R.id.emptyText, "field 'emptyText'",
        TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'",
        RecyclerView.class);
    target.snackbarContainer = Utils.findRequiredViewAsType(source, R.id.snackbarContainer, "field 'snackbarContainer'",
        CoordinatorLayout.class);
    View view;
    // Looked up once, then cast to Button, so the same view is both the fragment's field and the
    // holder of the listener.
    view = Utils.findRequiredView(source, R.id.settings, "field 'settings' and method 'onSettingsButtonClick'");
    target.settings = Utils.castView(view, R.id.settings, "field 'settings'", Button.class);
    settingsView = view;
    // Debounced, so a rapid double tap calls onSettingsButtonClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSettingsButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    WorkoutChangedSettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.empty = null;
    target.emptyText = null;
    target.recyclerView = null;
    target.snackbarContainer = null;
    target.settings = null;

    // The listener captures target, so it is removed to release the fragment from the button.
    settingsView.setOnClickListener(null);
    settingsView = null;
  }
}
