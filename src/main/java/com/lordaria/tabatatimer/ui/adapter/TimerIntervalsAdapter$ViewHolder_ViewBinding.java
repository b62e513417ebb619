/*
 * Connects a TimerIntervalsAdapter.ViewHolder to the views of an inflated row. The constructor
 * looks up the row's views by id and stores them in the holder's fields, and unbind() clears those
 * fields again. The layout and image views are optional and may stay null, while the description
 * view is required.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.devspark.robototextview.widget.RobotoTextView;
import com.lordaria.tabatatimer.R;

public class TimerIntervalsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private TimerIntervalsAdapter.ViewHolder target;

  @UiThread
  public TimerIntervalsAdapter$ViewHolder_ViewBinding(TimerIntervalsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.layout = Utils.findOptionalViewAsType(source, R.id.layout, "field 'layout'", ViewGroup.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", RobotoTextView.class);
    target.image = Utils.findOptionalViewAsType(source, R.id.image, "field 'image'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TimerIntervalsAdapter.ViewHolder target = this.target;
    // A second unbind() call throws, because target was already set to null by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout = null;
    target.description = null;
    target.image = null;
  }
}
