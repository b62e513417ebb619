/*
 * Fills four view fields of CustomSoundsFragment from its inflated layout and nulls them again on
 * unbind. It installs no click listeners, so unbind only resets the fields.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;
import com.github.clans.fab.FloatingActionMenu;

public class CustomSoundsFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the first unbind.
   */
  private CustomSoundsFragment target;

  public CustomSoundsFragment_ViewBinding(CustomSoundsFragment target, View source) {
    this.target = target;

    // Throws if the id is missing or the view is not of the given class; the field must be visible
    // within the package.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.emptyState = Utils.findRequiredViewAsType(source, R.id.emptyState, "field 'emptyState'", TextView.class);
    target.fabMenu = Utils.findRequiredViewAsType(source, R.id.fabMenu, "field 'fabMenu'", FloatingActionMenu.class);
    target.listHint = Utils.findRequiredViewAsType(source, R.id.listHint, "field 'listHint'", TextView.class);
  }

  @Override
  public void unbind() {
    // A local copy is kept so the fields can still be cleared after the member is nulled.
    CustomSoundsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fragment must not touch these fields after unbind, since all four become null.
    target.recyclerView = null;
    target.emptyState = null;
    target.fabMenu = null;
    target.listHint = null;
  }
}
