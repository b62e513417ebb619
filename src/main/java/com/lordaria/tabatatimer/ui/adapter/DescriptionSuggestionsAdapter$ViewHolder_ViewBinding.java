/*
 * Copies the suggestion row's TextView into a DescriptionSuggestionsAdapter.ViewHolder when it is
 * built, and clears that field on unbind. Unbind works only once, because the second call finds
 * the holder reference already cleared and throws.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class DescriptionSuggestionsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private DescriptionSuggestionsAdapter.ViewHolder holder;

  public DescriptionSuggestionsAdapter$ViewHolder_ViewBinding(DescriptionSuggestionsAdapter.ViewHolder holder, View source) {
    this.holder = holder;

    // This throws if the inflated layout has no R.id.suggestion view.
    holder.suggestion = Utils.findRequiredViewAsType(source, R.id.suggestion, "field 'suggestion'", TextView.class);
  }

  @Override
  public void unbind() {
    DescriptionSuggestionsAdapter.ViewHolder holder = this.holder;
    if (holder == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.holder = null;

    holder.suggestion = null;
  }
}
