/*
 * Binds ImportFragment's list and its settings text view, and wires the import button to
 * onImportClick. unbind clears both fields and removes the button's listener. The button itself
 * lives only in this class, kept for that removal.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class ImportFragment_ViewBinding implements Unbinder {
  private ImportFragment target;

  private View importButtonView;

  public ImportFragment_ViewBinding(final ImportFragment target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    // The field settingsView maps to the id settings, and the view there must be a TextView or the
    // lookup throws.
    target.settingsView = Utils.findRequiredViewAsType(source, R.id.settings, "field 'settingsView'", TextView.class);
    // Throws if the layout lacks importBtn; the message names the handler.
    view = Utils.findRequiredView(source, R.id.importBtn, "method 'onImportClick'");
    importButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onImportClick();
      }
    });
  }

  @Override
  public void unbind() {
    ImportFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before the fields are cleared, so a repeated call throws.
    this.target = null;

    target.recyclerView = null;
    target.settingsView = null;

    // The listener is removed through the stored view, because the fragment holds no field for
    // this button.
    importButtonView.setOnClickListener(null);
    importButtonView = null;
  }
}
