/*
 * Connects the seven views of an import-list row holder to the views found by id in the row
 * layout, and later releases them. The constructor looks up each view under source with a
 * required-view lookup that checks its type, then stores it on the holder's field. unbind clears
 * both this object's holder reference and every view field, so each binding can be unbound only
 * once.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class ImportWorkoutsAdapter$ViewHolderTabata_ViewBinding implements Unbinder {
  private ImportWorkoutsAdapter.ViewHolderTabata target;

  public ImportWorkoutsAdapter$ViewHolderTabata_ViewBinding(ImportWorkoutsAdapter.ViewHolderTabata target,
      View source) {
    this.target = target;

    target.card = Utils.findRequiredViewAsType(source, R.id.cardView, "field 'card'", CardView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.intervals = Utils.findRequiredViewAsType(source, R.id.intervals, "field 'intervals'", TextView.class);
    target.start = Utils.findRequiredViewAsType(source, R.id.start, "field 'start'", ImageButton.class);
    target.overflow = Utils.findRequiredViewAsType(source, R.id.overflow, "field 'overflow'", ImageButton.class);
    target.favorite = Utils.findRequiredViewAsType(source, R.id.favorite, "field 'favorite'", ImageView.class);
    target.checkbox = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'checkbox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    ImportWorkoutsAdapter.ViewHolderTabata target = this.target;
    // A second unbind finds target already null and fails loudly rather than silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so the holder is detached even though its fields
    // are still being nulled.
    this.target = null;

    target.card = null;
    target.title = null;
    target.intervals = null;
    target.start = null;
    target.overflow = null;
    target.favorite = null;
    target.checkbox = null;
  }
}
