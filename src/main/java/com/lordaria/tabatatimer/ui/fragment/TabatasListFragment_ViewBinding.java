/*
 * Binds six views of the tabatas list layout into TabatasListFragment's fields, with no click
 * handling. unbind therefore only clears references. The constructor throws if any id is missing
 * or has the wrong type, and unbind throws if it is called twice.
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
import com.github.clans.fab.FloatingActionMenu;

public class TabatasListFragment_ViewBinding implements Unbinder {

  private TabatasListFragment target;

  /**
   * target is not final here because no anonymous listener captures it.
   */
  public TabatasListFragment_ViewBinding(TabatasListFragment target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException naming the field when the id is missing or the type
    // does not match.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'",
        RecyclerView.class);
    target.emptyState = Utils.findRequiredViewAsType(source, R.id.emptyState, "field 'emptyState'",
        TextView.class);
    target.fabMenu = Utils.findRequiredViewAsType(source, R.id.fabMenu, "field 'fabMenu'",
        FloatingActionMenu.class);
    target.fabScrollToTop = Utils.findRequiredViewAsType(source, R.id.fabScrollToTop, "field 'fabScrollToTop'",
        FloatingActionButton.class);
    target.listHint = Utils.findRequiredViewAsType(source, R.id.listHint, "field 'listHint'",
        TextView.class);
    target.snackbarContainer = Utils.findRequiredViewAsType(source, R.id.snackbarContainer, "field 'snackbarContainer'",
        CoordinatorLayout.class);
  }

  @Override
  public void unbind() {
    // The null check on the field detects a repeated unbind before anything is changed.
    TabatasListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the fragment's view references; reads after unbind return null.
    target.recyclerView = null;
    target.emptyState = null;
    target.fabMenu = null;
    target.fabScrollToTop = null;
    target.listHint = null;
    target.snackbarContainer = null;
  }
}
