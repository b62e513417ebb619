/*
 * Connects a purchases layout to its PurchasesFragment. The constructor finds eight text views and
 * six buttons in the inflated view and writes them into the fragment's fields. It gives every
 * button a debounced click listener that calls one fragment method. The private View fields keep
 * the buttons so that unbind can later remove those listeners. The constructor needs the layout to
 * be inflated already, and unbind may run only once after it; a second call throws.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class PurchasesFragment_ViewBinding implements Unbinder {

  /**
   * Fragment that receives the views and the click callbacks. It is set to null by unbind, which
   * is how a repeated unbind is detected.
   */
  private PurchasesFragment target;

  /**
   * Kept only so that unbind can remove the listener set on this button. The fragment's own month1
   * field is cleared separately, and the next five fields work the same way.
   */
  private View month1View;

  private View months3View;

  private View months6View;

  private View months12View;

  private View cancelSubscriptionView;

  private View oneTimeView;

  public PurchasesFragment_ViewBinding(final PurchasesFragment target, View source) {
    this.target = target;

    // A required lookup throws IllegalStateException naming the quoted field if the id is missing
    // from source or the view has another type. A layout without R.id.paymentInfo, for example,
    // fails here rather than later with a NullPointerException.
    target.freeOrThankYou = Utils.findRequiredViewAsType(source, R.id.freeOrThankYou,
        "field 'freeOrThankYou'", TextView.class);
    target.paymentInfo = Utils.findRequiredViewAsType(source, R.id.paymentInfo,
        "field 'paymentInfo'", TextView.class);
    target.oldMonths12 = Utils.findRequiredViewAsType(source, R.id.oldMonths12,
        "field 'oldMonths12'", TextView.class);
    target.allDevices = Utils.findRequiredViewAsType(source, R.id.allDevices, "field 'allDevices'",
        TextView.class);
    target.pricesTooHigh = Utils.findRequiredViewAsType(source, R.id.pricesTooHigh,
        "field 'pricesTooHigh'", TextView.class);
    // From here the field names differ from the ids: infinity, wear and customSounds come from the
    // get_premium_* ids.
    target.infinity = Utils.findRequiredViewAsType(source, R.id.get_premium_infinity,
        "field 'infinity'", TextView.class);
    target.wear = Utils.findRequiredViewAsType(source, R.id.get_premium_wear, "field 'wear'",
        TextView.class);
    target.customSounds = Utils.findRequiredViewAsType(source, R.id.get_premium_sounds,
        "field 'customSounds'", TextView.class);
    View view;
    // The view is looked up once as a plain View because it serves both as the Button field and as
    // the listener holder; castView then checks that it is a Button.
    view = Utils.findRequiredView(source, R.id.month1, "field 'month1' and method 'onSub1MonthClick'");
    target.month1 = Utils.castView(view, R.id.month1, "field 'month1'", Button.class);
    month1View = view;
    // DebouncingOnClickListener drops clicks that arrive before its posted re-enable has run, so a
    // quick double tap calls onSub1MonthClick once. The anonymous listener captures the final
    // target, which is why unbind must remove it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSub1MonthClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.months3, "field 'months3' and method 'onSub3MonthsClick'");
    target.months3 = Utils.castView(view, R.id.months3, "field 'months3'", Button.class);
    months3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSub3MonthsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.months6, "field 'months6' and method 'onSub6MonthsClick'");
    target.months6 = Utils.castView(view, R.id.months6, "field 'months6'", Button.class);
    months6View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSub6MonthsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.months12, "field 'months12' and method 'onSub12MonthsClick'");
    target.months12 = Utils.castView(view, R.id.months12, "field 'months12'", Button.class);
    months12View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSub12MonthsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelSubscription, "field 'cancelSubscription' and method 'onCancelSubscriptionClick'");
    target.cancelSubscription = Utils.castView(view, R.id.cancelSubscription, "field 'cancelSubscription'", Button.class);
    cancelSubscriptionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancelSubscriptionClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.oneTime, "field 'oneTime' and method 'onOneTimeClick'");
    target.oneTime = Utils.castView(view, R.id.oneTime, "field 'oneTime'", Button.class);
    oneTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOneTimeClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Copied into a local before this.target is cleared. A second call sees null and throws
    // instead of nulling fields and listeners twice.
    PurchasesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Releases the fragment's references to views of a layout that may be torn down. Fragment code
    // that reads these fields afterwards gets null.
    target.freeOrThankYou = null;
    target.paymentInfo = null;
    target.oldMonths12 = null;
    target.allDevices = null;
    target.pricesTooHigh = null;
    target.infinity = null;
    target.wear = null;
    target.customSounds = null;
    target.month1 = null;
    target.months3 = null;
    target.months6 = null;
    target.months12 = null;
    target.cancelSubscription = null;
    target.oneTime = null;

    // Removing each listener cuts the path from the button back to the fragment through the
    // captured target; the stored View is then dropped as well.
    month1View.setOnClickListener(null);
    month1View = null;
    months3View.setOnClickListener(null);
    months3View = null;
    months6View.setOnClickListener(null);
    months6View = null;
    months12View.setOnClickListener(null);
    months12View = null;
    cancelSubscriptionView.setOnClickListener(null);
    cancelSubscriptionView = null;
    oneTimeView.setOnClickListener(null);
    oneTimeView = null;
  }
}
