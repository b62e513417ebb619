/*
 * Wires the four view fields of an EditSequenceAdapter.ViewHolder to the matching views of an
 * inflated row, and later drops those references again; the constructor must run before the holder
 * touches its fields, and unbind can succeed only once.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class EditSequenceAdapter$ViewHolder_ViewBinding implements Unbinder {

  private EditSequenceAdapter.ViewHolder target;

  /**
   * Each lookup throws if the row has no view with that id or the view has another type, so a
   * layout mismatch fails when the holder is built rather than on first use.
   */
  public EditSequenceAdapter$ViewHolder_ViewBinding(EditSequenceAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.card = Utils.findRequiredViewAsType(source, R.id.cardView, "field 'card'", CardView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.intervals = Utils.findRequiredViewAsType(source, R.id.intervals, "field 'intervals'", TextView.class);
    target.overflow = Utils.findRequiredViewAsType(source, R.id.overflow, "field 'overflow'", ImageButton.class);
  }

  @Override
  public void unbind() {
    EditSequenceAdapter.ViewHolder target = this.target;
    // Clearing target before the fields makes a second unbind call throw instead of silently
    // repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.card = null;
    target.title = null;
    target.intervals = null;
    target.overflow = null;
  }
}
