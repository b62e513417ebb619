/*
 * Assigns five view fields of CustomizeIntervalsFragment, including both floating buttons and the
 * snackbar container, from the inflated layout. unbind later sets them all back to null. No click
 * listeners are set here, so any clicks must be wired by the fragment itself.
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

public class CustomizeIntervalsFragment_ViewBinding implements Unbinder {
  /**
   * Null after the first unbind; a second call throws.
   */
  private CustomizeIntervalsFragment target;

  public CustomizeIntervalsFragment_ViewBinding(CustomizeIntervalsFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or has a different view type, so the layout must
    // contain all five views.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.fabMenu = Utils.findRequiredViewAsType(source, R.id.fabMenu, "field 'fabMenu'", FloatingActionMenu.class);
    target.fabScrollToTop = Utils.findRequiredViewAsType(source, R.id.fabScrollToTop, "field 'fabScrollToTop'", FloatingActionButton.class);
    target.listHint = Utils.findRequiredViewAsType(source, R.id.listHint, "field 'listHint'", TextView.class);
    target.snackbarContainer = Utils.findRequiredViewAsType(source, R.id.snackbarContainer, "field 'snackbarContainer'", CoordinatorLayout.class);
  }

  @Override
  public void unbind() {
    CustomizeIntervalsFragment target = this.target;
    // Guards against a double unbind, which would otherwise clear fields of a fragment that may
    // have bound again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the fragment's five view fields are null until it binds again.
    target.recyclerView = null;
    target.fabMenu = null;
    target.fabScrollToTop = null;
    target.listHint = null;
    target.snackbarContainer = null;
  }
}
