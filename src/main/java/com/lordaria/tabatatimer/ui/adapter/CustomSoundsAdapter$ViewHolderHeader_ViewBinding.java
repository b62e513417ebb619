/*
 * Binds the header holder's remove-all view by id when constructed and releases that reference on
 * unbind, which may run only once.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class CustomSoundsAdapter$ViewHolderHeader_ViewBinding implements Unbinder {
  private CustomSoundsAdapter.ViewHolderHeader target;

  public CustomSoundsAdapter$ViewHolderHeader_ViewBinding(
      CustomSoundsAdapter.ViewHolderHeader target, View source) {
    this.target = target;

    // The lookup throws when the root has no R.id.removeAll view, so the field is never left null.
    target.removeAll = Utils.findRequiredView(source, R.id.removeAll, "field 'removeAll'");
  }

  @Override
  public void unbind() {
    CustomSoundsAdapter.ViewHolderHeader target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.removeAll = null;
  }
}
