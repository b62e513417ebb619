/*
 * Binds the discard row holder's single Button by id on construction and nulls it on unbind; a
 * missing view or one that is not a Button throws during construction.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class CustomizeIntervalsAdapter$ViewHolderDiscardButton_ViewBinding implements Unbinder {
  private CustomizeIntervalsAdapter.ViewHolderDiscardButton target;

  public CustomizeIntervalsAdapter$ViewHolderDiscardButton_ViewBinding(
      CustomizeIntervalsAdapter.ViewHolderDiscardButton target, View source) {
    this.target = target;

    target.discard = Utils.findRequiredViewAsType(source, R.id.discard, "field 'discard'", Button.class);
  }

  @Override
  public void unbind() {
    CustomizeIntervalsAdapter.ViewHolderDiscardButton target = this.target;
    // Clearing the target before the field makes a repeated unbind throw instead of silently
    // passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.discard = null;
  }
}
