/*
 * Fills the sound row holder's four view fields from its layout in the constructor and nulls them
 * again in unbind. The constructor needs every id to be present, and unbind clears the target
 * first, so a second call throws.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class CustomSoundsAdapter$ViewHolderSound_ViewBinding implements Unbinder {
  private CustomSoundsAdapter.ViewHolderSound target;

  public CustomSoundsAdapter$ViewHolderSound_ViewBinding(CustomSoundsAdapter.ViewHolderSound target,
      View source) {
    this.target = target;

    // Each lookup also casts to the given widget class, so an id on a different view type fails
    // here rather than later in the adapter.
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
    target.size = Utils.findRequiredViewAsType(source, R.id.size, "field 'size'", TextView.class);
    target.remove = Utils.findRequiredViewAsType(source, R.id.remove, "field 'remove'", ImageButton.class);
  }

  @Override
  public void unbind() {
    CustomSoundsAdapter.ViewHolderSound target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.date = null;
    target.size = null;
    target.remove = null;
  }
}
