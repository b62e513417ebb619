/*
 * Binds RateView's title and two buttons from a source hierarchy. It routes the buttons' clicks to
 * onPositiveClick and onNegativeClick through debouncing listeners. unbind clears the fields and
 * the listeners, and it can run only once per binding.
 */
package com.lordaria.tabatatimer.ui.widget;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class RateView_ViewBinding implements Unbinder {

  private RateView target;

  /**
   * Kept so that unbind can remove the listener it installed.
   */
  private View likeView;

  private View doNotLikeView;

  public RateView_ViewBinding(RateView target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.rateTitle, "field 'title'", AutoFitRobotoTextView.class);
    View view = Utils.findRequiredView(source, R.id.rateLike, "field 'rateLike' and method 'onPositiveClick'");
    target.rateLike = Utils.castView(view, R.id.rateLike, "field 'rateLike'", Button.class);
    likeView = view;
    // The debouncing listener drops a second click arriving before the first finishes, so a double
    // tap in DO_YOU_LIKE cannot move to LIKE and then share at once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPositiveClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rateDoNotLike, "field 'rateDoNotLike' and method 'onNegativeClick'");
    target.rateDoNotLike = Utils.castView(view, R.id.rateDoNotLike, "field 'rateDoNotLike'", Button.class);
    doNotLikeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNegativeClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    RateView target = this.target;
    // target is null after the first unbind, so a second call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.rateLike = null;
    target.rateDoNotLike = null;

    likeView.setOnClickListener(null);
    likeView = null;
    doNotLikeView.setOnClickListener(null);
    doNotLikeView = null;
  }
}
