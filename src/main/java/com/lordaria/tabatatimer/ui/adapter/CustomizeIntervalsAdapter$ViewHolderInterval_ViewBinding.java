/*
 * Fills the interval row holder's ten view fields from a SetupInterval view in the constructor and
 * clears them all in unbind, which may run only once per binding.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class CustomizeIntervalsAdapter$ViewHolderInterval_ViewBinding implements Unbinder {
  private CustomizeIntervalsAdapter.ViewHolderInterval target;

  public CustomizeIntervalsAdapter$ViewHolderInterval_ViewBinding(
      CustomizeIntervalsAdapter.ViewHolderInterval target, View source) {
    this.target = target;

    // Every lookup is required, so the SetupInterval layout must contain all ten ids or
    // construction throws.
    target.icon = Utils.findRequiredView(source, R.id.icon, "field 'icon'");
    target.typeMenu = Utils.findRequiredView(source, R.id.typeMenu, "field 'typeMenu'");
    target.titleMenu = Utils.findRequiredView(source, R.id.titleMenu, "field 'titleMenu'");
    target.title = Utils.findRequiredView(source, R.id.title, "field 'title'");
    target.reorder = Utils.findRequiredView(source, R.id.reorder, "field 'reorder'");
    // Only position and field are cast to concrete widget types; the holder writes text into
    // position and checks focus on field.
    target.position = Utils.findRequiredViewAsType(source, R.id.position, "field 'position'", TextView.class);
    target.description = Utils.findRequiredView(source, R.id.description, "field 'description'");
    target.minutes = Utils.findRequiredView(source, R.id.minutes, "field 'minutes'");
    // The reps field is filled from the view with id repsModeText, the same id the holder's click
    // routing checks.
    target.reps = Utils.findRequiredView(source, R.id.repsModeText, "field 'reps'");
    target.field = Utils.findRequiredViewAsType(source, R.id.field, "field 'field'", EditText.class);
  }

  @Override
  public void unbind() {
    CustomizeIntervalsAdapter.ViewHolderInterval target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.typeMenu = null;
    target.titleMenu = null;
    target.title = null;
    target.reorder = null;
    target.position = null;
    target.description = null;
    target.minutes = null;
    target.reps = null;
    target.field = null;
  }
}
