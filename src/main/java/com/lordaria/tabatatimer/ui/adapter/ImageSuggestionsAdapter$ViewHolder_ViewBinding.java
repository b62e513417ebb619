/*
 * Looks up the required image view in a holder's item view and stores it in the holder's field,
 * then on unbind nulls that field and drops the holder reference.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class ImageSuggestionsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ImageSuggestionsAdapter.ViewHolder target;

  public ImageSuggestionsAdapter$ViewHolder_ViewBinding(ImageSuggestionsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
  }

  @Override
  public void unbind() {
    ImageSuggestionsAdapter.ViewHolder target = this.target;
    // A second unbind call throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
  }
}
