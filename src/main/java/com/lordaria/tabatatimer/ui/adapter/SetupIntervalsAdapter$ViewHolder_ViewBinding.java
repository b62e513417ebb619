/*
 * Binds the child views of one row in the interval setup list to the fields of
 * SetupIntervalsAdapter.ViewHolder by resource id, and later clears them. The constructor fills
 * every field from source. unbind may run only once after that, because a second call throws.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class SetupIntervalsAdapter$ViewHolder_ViewBinding implements Unbinder {

  private SetupIntervalsAdapter.ViewHolder target;

  public SetupIntervalsAdapter$ViewHolder_ViewBinding(SetupIntervalsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredView throws if source has no view with the id, so every id listed here must
    // exist in the row layout. Note that reps is looked up under repsModeText.
    target.icon = Utils.findRequiredView(source, R.id.icon, "field 'icon'");
    target.typeMenu = Utils.findRequiredView(source, R.id.typeMenu, "field 'typeMenu'");
    target.titleMenu = Utils.findRequiredView(source, R.id.titleMenu, "field 'titleMenu'");
    target.title = Utils.findRequiredView(source, R.id.title, "field 'title'");
    target.reorder = Utils.findRequiredView(source, R.id.reorder, "field 'reorder'");
    target.position =
        Utils.findRequiredViewAsType(source, R.id.position, "field 'position'", TextView.class);
    target.description = Utils.findRequiredView(source, R.id.description, "field 'description'");
    target.minutes = Utils.findRequiredView(source, R.id.minutes, "field 'minutes'");
    target.reps = Utils.findRequiredView(source, R.id.repsModeText, "field 'reps'");
    target.field = Utils.findRequiredViewAsType(source, R.id.field, "field 'field'", EditText.class);
  }

  @Override
  public void unbind() {
    SetupIntervalsAdapter.ViewHolder target = this.target;
    // A null target means unbind already ran, and nulling target first makes any repeated call
    // fail here.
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
