/*
 * Binds five view fields of EditSequenceFragment from its inflated layout and clears them on
 * unbind. No listeners are set here.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;
import com.github.clans.fab.FloatingActionButton;

public class EditSequenceFragment_ViewBinding implements Unbinder {
  /**
   * Held only between construction and unbind.
   */
  private EditSequenceFragment target;

  public EditSequenceFragment_ViewBinding(EditSequenceFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    // The field named fab is bound to the view with id fabAdd, so renaming either side must keep
    // this pair in step.
    target.fab = Utils.findRequiredViewAsType(source, R.id.fabAdd, "field 'fab'", FloatingActionButton.class);
    target.fabScrollToTop = Utils.findRequiredViewAsType(source, R.id.fabScrollToTop, "field 'fabScrollToTop'", FloatingActionButton.class);
    target.listHint = Utils.findRequiredViewAsType(source, R.id.listHint, "field 'listHint'", TextView.class);
    // Throws if the layout lacks a CoordinatorLayout with this id.
    target.snackbarContainer = Utils.findRequiredViewAsType(source, R.id.snackbarContainer, "field 'snackbarContainer'", CoordinatorLayout.class);
  }

  @Override
  public void unbind() {
    EditSequenceFragment target = this.target;
    // A repeated unbind throws instead of clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All five fields become null, so the fragment must stop using them once its view is
    // destroyed.
    target.recyclerView = null;
    target.fab = null;
    target.fabScrollToTop = null;
    target.listHint = null;
    target.snackbarContainer = null;
  }
}
