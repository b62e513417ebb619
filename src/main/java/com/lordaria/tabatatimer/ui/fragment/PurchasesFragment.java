/*
 * Shows the premium purchase screen: status texts, one button per subscription length, a one-time
 * purchase button, a cancel button and a link, all redrawn from AppPreferences flags and prices by
 * updateAllViews. The fragment registers with the PurchaseManager singleton in onStart and
 * unregisters in onStop; while registered, onPremiumStateChanged redraws the title and views.
 * onStart chooses between reusing cached state through notifyListener and querying inventory
 * again. The click handlers launch purchase flows behind a shared 500 ms double-click guard.
 * purchaseInProgress and lastClickTime survive recreation in a nested Bundle written by saveState
 * and read back in onCreate.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.dialog.CancelPremiumDialog;
import com.lordaria.tabatatimer.ui.dialog.PremiumNotSupportedDialog;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Implements PremiumStateListener so PurchaseManager can call onPremiumStateChanged; the listener
 * is set only between onStart and onStop.
 */
public class PurchasesFragment extends Fragment implements PurchaseManager.PremiumStateListener {
	/**
	 * Last bundle built by saveState. It is kept so onSaveInstanceState can still store it after
	 * the view is gone, because saveState returns early once getView() is null.
	 */
	private Bundle savedState;
	/**
	 * When true, onStart skips the cached notify path and starts a query. It is set by the cancel
	 * button and by onStart's own consistency check, and cleared once onStart has queried or
	 * notified.
	 */
	private boolean purchaseInProgress;
	private Unbinder unbinder;
	/**
	 * Time in ms of the latest click on any button or menu item. All handlers share it for the 500
	 * ms guard, and onStart also uses it as the start of a five-minute window.
	 */
	private long lastClickTime;
	// these don't need to be saved
	private Toast startToast;
	/**
	 * Toast handles are kept so that a repeated refresh does not stack a second toast while the
	 * first is still on screen; ToastUtils.isNotShowing checks them.
	 */
	private Toast finishToast;
	/**
	 * Set when a menu refresh starts a query. onPremiumStateChanged clears it and shows the finish
	 * toast only for that refresh.
	 */
	private boolean refreshing;
	@BindView(R.id.freeOrThankYou)
	TextView freeOrThankYou;
	@BindView(R.id.get_premium_wear)
	TextView wear;
	@BindView(R.id.get_premium_infinity)
	TextView infinity;
	@BindView(R.id.get_premium_sounds)
	TextView customSounds;
	@BindView(R.id.paymentInfo)
	TextView paymentInfo;
	@BindView(R.id.allDevices)
	TextView allDevices;
	@BindView(R.id.pricesTooHigh)
	TextView pricesTooHigh;
	@BindView(R.id.month1)
	Button month1;
	@BindView(R.id.months3)
	Button months3;
	@BindView(R.id.months6)
	Button months6;
	@BindView(R.id.months12)
	Button months12;
	@BindView(R.id.oldMonths12)
	TextView oldMonths12;
	@BindView(R.id.oneTime)
	Button oneTime;
	@BindView(R.id.cancelSubscription)
	Button cancelSubscription;

	/**
	 * US percent format; onCreate limits it to no fraction digits, so a ratio of 0.2 prints as
	 * 20%.
	 */
	private final NumberFormat percentFormat = NumberFormat.getPercentInstance(Locale.US);

	public static PurchasesFragment newInstance() {
		return new PurchasesFragment();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the nested bundle saved under the class's simple name. On a fresh start
		// savedState stays null, and both fields fall back to false and 0.
		if (savedInstanceState != null) {
			savedState = savedInstanceState.getBundle(getClass().getSimpleName());
		}
		purchaseInProgress = savedState != null && savedState.getBoolean("1", false);
		lastClickTime = savedState != null ? savedState.getLong("2", 0) : 0;

		percentFormat.setMaximumFractionDigits(0);
		setHasOptionsMenu(true);
		// The cast selects the Editor overload of this setter when passing null.
		AppPreferences.setGetPremiumDialogShown((SharedPreferences.Editor) null);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_purchases, container, false);
		// Binding must happen before updateAllViews, which writes to the bound fields; the
		// Unbinder is released in onDestroyView.
		unbinder = ButterKnife.bind(this, view);

		updateTitle();
		updateAllViews();

		return view;
	}

	/**
	 * The get-premium title is used when there is no premium and the getNeedToShowRate and
	 * isRateDone flags are not both set. The same condition picks the analytics names in onResume
	 * and the refresh menu, and the mode check in onStart.
	 */
	private void updateTitle() {
		final androidx.appcompat.app.ActionBar actionBar =
				((androidx.appcompat.app.AppCompatActivity) requireActivity())
						.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(
					!AppPreferences.hasPremium()
							&& (!AppPreferences.getNeedToShowRate() || !AppPreferences.isRateDone())
							? R.string.title_get_premium : R.string.title_purchases);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Maps the preference flags to a state for showStatusTexts. No premium and no
	 * getNeedToShowRate gives 0. Premium with that flag gives 4, and premium without it gives 3.
	 * Otherwise the state is 1 when isRateDone is set and 2 when it is not. All plan buttons are
	 * first drawn as not current, then updateUpgradeButtons redraws the one matching rateStep as
	 * current and disabled, so this order matters.
	 */
	private void updateAllViews() {
		final boolean hasPremium = AppPreferences.hasPremium();
		final boolean updatePurchase = AppPreferences.getNeedToShowRate();
		final boolean subscribed = AppPreferences.isRateDone();
		// rateStep is read only when isRateDone is set; otherwise 0 keeps the upgrade redraw and
		// the old-price row inactive.
		final int rateStep = subscribed ? AppPreferences.getRateStep() : 0;
		final boolean isPortrait = ResourceUtils.isPortrait(getContext());

		int state;
		if (!hasPremium && !updatePurchase) state = 0;
		else if (hasPremium && updatePurchase) state = 4;
		else if (hasPremium && !updatePurchase) state = 3;
		else if (updatePurchase && subscribed) state = 1;
		else state = 2;

		showStatusTexts(state, subscribed);

		updateMonth1Button(updatePurchase, subscribed, false, isPortrait);
		updateMonths3Button(updatePurchase, subscribed, false, isPortrait);
		updateMonths6Button(updatePurchase, subscribed, false, isPortrait);
		updateMonths12Button(updatePurchase, subscribed, false, isPortrait, rateStep);

		updateUpgradeButtons(updatePurchase, subscribed, rateStep, isPortrait);

		// The cancel button is shown only when getNeedToShowRate and isRateDone are both set.
		cancelSubscription.setVisibility(!updatePurchase || !subscribed ? View.GONE : View.VISIBLE);

		updateOneTimeButton(hasPremium, isPortrait);
	}

	/**
	 * Turns part of the prices-too-high text into a link that opens PricesTooHighFragment. The
	 * text is cleared first, so a failure anywhere below leaves it empty rather than stale. If the
	 * clickable part does not occur in the full string, indexOf returns -1, no span is set and the
	 * text stays empty.
	 */
	private void setupPricesTooHighLink() {
		try {
			pricesTooHigh.setText("");
			final String fullText = ResourceUtils.getString(R.string.get_premium_prices_too_high);
			final String clickable =
					ResourceUtils.getString(R.string.get_premium_prices_too_high_clickable_part);
			final SpannableString spannableString = new SpannableString(fullText);
			final int start = fullText.indexOf(clickable);
			if (start >= 0) {
				final ClickableSpan clickableSpan = new ClickableSpan() {
					@Override
					public void onClick(final View widget) {
						try {
							FragmentHelper.replaceFragment(
									getParentFragmentManager(), R.id.content, PricesTooHighFragment.newInstance(), null,
									R.anim.open_enter, 0, R.anim.close_enter,
									0,
									true);
						} catch (Throwable throwable) {
							Analytics.logExceptionWithResId(
									"1549", throwable, R.string.message_unknown_error);
						}
					}
				};
				spannableString.setSpan(
						clickableSpan, start, start + clickable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				pricesTooHigh.setText(spannableString, TextView.BufferType.SPANNABLE);
				// LinkMovementMethod routes taps to the ClickableSpan. A highlight color of 0 is
				// fully transparent, so the tapped span is not tinted.
				pricesTooHigh.setMovementMethod(LinkMovementMethod.getInstance());
				pricesTooHigh.setHighlightColor(0);
			} else {
				logShouldNeverHappen("2");
			}
		} catch (Throwable e) {
			Analytics.logException("1548", e);
		}
	}

	/**
	 * Fills four status texts per state, and states 1, 3 and 4 use the thank-you texts. In state 4
	 * the payment line depends on subscribed. The sounds and wear lines are set after the switch,
	 * whatever the state.
	 */
	private void showStatusTexts(int state, boolean subscribed) {
		switch (state) {
			case 0:
				freeOrThankYou.setText(R.string.get_premium_message);
				infinity.setText(R.string.get_premium_infinity);
				paymentInfo.setText(R.string.get_premium_choose_plan);
				allDevices.setText(R.string.get_premium_all_devices_if_you_buy);
				break;
			case 1:
				freeOrThankYou.setText(R.string.get_premium_thank_you);
				infinity.setText(R.string.get_premium_infinity_premium);
				paymentInfo.setText(R.string.get_premium_subscription_update);
				allDevices.setText(R.string.get_premium_all_devices);
				break;
			case 2:
				freeOrThankYou.setText(R.string.get_premium_message);
				infinity.setText(R.string.get_premium_infinity);
				paymentInfo.setText(R.string.get_premium_subscription_canceled);
				allDevices.setText(R.string.get_premium_all_devices_if_you_buy);
				break;
			case 3:
				freeOrThankYou.setText(R.string.get_premium_thank_you);
				infinity.setText(R.string.get_premium_infinity_premium);
				paymentInfo.setText(R.string.get_premium_donate);
				allDevices.setText(R.string.get_premium_all_devices);
				break;
			case 4:
				freeOrThankYou.setText(R.string.get_premium_thank_you);
				infinity.setText(R.string.get_premium_infinity_premium);
				paymentInfo.setText(
						subscribed ? R.string.get_premium_both : R.string.get_premium_donate);
				allDevices.setText(R.string.get_premium_all_devices);
				break;
			default:
				logUnknownState(state, "1");
		}
		customSounds.setText(R.string.get_premium_sounds);
		// The wear line switches to its try text only when wear is off and the promo counter has
		// reached 5.
		wear.setText(
				!AppPreferences.isAndroidWearEnabled()
						&& AppPreferences.getWearPromoCounter() >= 5
								? R.string.get_premium_wear_try : R.string.get_premium_wear);
	}

	/**
	 * Each plan button has three text variants: current when the third argument is true, upgrade
	 * when both flags are set, and plain otherwise. Only the current variant disables the button.
	 * The one-month upgrade text uses one resource for both orientations.
	 */
	private void updateMonth1Button(
			boolean updatePurchase, boolean subscribed, boolean monthCurrentSub, boolean isPortrait) {
		if (monthCurrentSub) {
			final int resId = isPortrait ? R.string.get_premium_subscription_1_month_current
					: R.string.get_premium_subscription_1_month_current_landscape;
			final String text = ResourceUtils.getString(resId, AppPreferences.getPrice1Month());
			month1.setText(text);
		} else if (updatePurchase && subscribed) {
			month1.setText(ResourceUtils.getString(R.string.get_premium_subscription_1_month_upgrade,
					AppPreferences
							.getPrice1Month()));
		} else {
			final int resId = isPortrait ? R.string.get_premium_subscription_1_month
					: R.string.get_premium_subscription_1_month_landscape;
			month1.setText(ResourceUtils.getString(resId, AppPreferences.getPrice1Month()));
		}
		month1.setEnabled(!monthCurrentSub);
	}

	private void updateMonths3Button(
			boolean updatePurchase, boolean subscribed, boolean months3CurrentSub,
			boolean isPortrait) {
		if (months3CurrentSub) {
			final int resId = isPortrait ? R.string.get_premium_subscription_3_months_current
					: R.string.get_premium_subscription_3_months_current_landscape;
			// The saving shown is 1 minus (3-month amount / 3) / 1-month amount. With amounts 12
			// and 5: 12 / 3 = 4, 4 / 5 = 0.8, and 1 - 0.8 = 0.2, which prints as 20%. The 3F
			// literal keeps the division in floating point.
			final String text = ResourceUtils.getString(resId, AppPreferences.getPrice3Months(),
					percentFormat.format(1 - AppPreferences.getPrice3MonthsAmount() / 3F
							/ AppPreferences.getPrice1MonthAmount()));
			months3.setText(text);
		} else if (updatePurchase && subscribed) {
			final int resId = isPortrait ? R.string.get_premium_subscription_3_months_upgrade
					: R.string.get_premium_subscription_3_months_upgrade_landscape;
			months3.setText(ResourceUtils.getString(resId, AppPreferences.getPrice3Months(),
					percentFormat.format(1 - AppPreferences.getPrice3MonthsAmount() / 3F
							/ AppPreferences.getPrice1MonthAmount())));
		} else {
			final int resId = isPortrait ? R.string.get_premium_subscription_3_months
					: R.string.get_premium_subscription_3_months_landscape;
			months3.setText(ResourceUtils.getString(resId, AppPreferences.getPrice3Months(),
					percentFormat.format(1 - AppPreferences.getPrice3MonthsAmount() / 3F
							/ AppPreferences.getPrice1MonthAmount())));
		}
		months3.setEnabled(!months3CurrentSub);
	}

	private void updateMonths6Button(
			boolean updatePurchase, boolean subscribed, boolean months6CurrentSub,
			boolean isPortrait) {
		if (months6CurrentSub) {
			final int resId = isPortrait ? R.string.get_premium_subscription_6_months_current
					: R.string.get_premium_subscription_6_months_current_landscape;
			months6.setText(ResourceUtils.getString(resId, AppPreferences.getPrice6Months(),
					percentFormat.format(1 - AppPreferences.getPrice6MonthsAmount() / 6F
							/ AppPreferences.getPrice1MonthAmount())));
		} else if (updatePurchase && subscribed) {
			final int resId = isPortrait ? R.string.get_premium_subscription_6_months_upgrade
					: R.string.get_premium_subscription_6_months_upgrade_landscape;
			months6.setText(ResourceUtils.getString(resId, AppPreferences.getPrice6Months(),
					percentFormat.format(1 - AppPreferences.getPrice6MonthsAmount() / 6F
							/ AppPreferences.getPrice1MonthAmount())));
		} else {
			final int resId = isPortrait ? R.string.get_premium_subscription_6_months
					: R.string.get_premium_subscription_6_months_landscape;
			months6.setText(ResourceUtils.getString(resId, AppPreferences.getPrice6Months(),
					percentFormat.format(1 - AppPreferences.getPrice6MonthsAmount() / 6F
							/ AppPreferences.getPrice1MonthAmount())));
		}
		months6.setEnabled(!months6CurrentSub);
	}

	private void updateMonths12Button(
			boolean updatePurchase, boolean subscribed, boolean months12CurrentSub, boolean isPortrait,
			int rateStep) {
		// The asterisk and the oldMonths12 row appear only when the 12-month plan is current and
		// rateStep is exactly 4. A rateStep of 5 draws the same current text without them.
		final boolean showOldMonths12 =
				months12CurrentSub && subscribed && rateStep == 4;

		if (months12CurrentSub) {
			if (showOldMonths12) {
				final int resId = isPortrait ? R.string.get_premium_subscription_12_months_current
						: R.string.get_premium_subscription_12_months_current_landscape;
				months12.setText(ResourceUtils.getString(resId, AppPreferences.getPrice12Months() + "*",
						percentFormat.format(1 - AppPreferences.getPrice12MonthsAmount() / 12F
								/ AppPreferences.getPrice1MonthAmount())));
			} else {
				final int resId = isPortrait ? R.string.get_premium_subscription_12_months_current
						: R.string.get_premium_subscription_12_months_current_landscape;
				months12.setText(ResourceUtils.getString(resId, AppPreferences.getPrice12Months(),
						percentFormat.format(1 - AppPreferences.getPrice12MonthsAmount() / 12F
								/ AppPreferences.getPrice1MonthAmount())));
			}
		} else if (subscribed && updatePurchase) {
			final int resId = isPortrait ? R.string.get_premium_subscription_12_months_upgrade
					: R.string.get_premium_subscription_12_months_upgrade_landscape;
			months12.setText(ResourceUtils.getString(resId, AppPreferences.getPrice12Months(),
					percentFormat.format(1 - AppPreferences.getPrice12MonthsAmount() / 12F
							/ AppPreferences.getPrice1MonthAmount())));
		} else {
			final int resId = isPortrait ? R.string.get_premium_subscription_12_months
					: R.string.get_premium_subscription_12_months_landscape;
			months12.setText(ResourceUtils.getString(resId, AppPreferences.getPrice12Months(),
					percentFormat.format(1 - AppPreferences.getPrice12MonthsAmount() / 12F
							/ AppPreferences.getPrice1MonthAmount())));
		}
		months12.setEnabled(!months12CurrentSub);
		oldMonths12.setVisibility(showOldMonths12 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Runs only when both flags are set, and redraws the current plan's button with its current
	 * text. rateStep 1, 2 and 3 pick the 1-, 3- and 6-month buttons. Steps 4 and 5 both pick the
	 * 12-month button, and rateStep is passed on so updateMonths12Button can tell them apart. A
	 * rateStep of 0 or above 5 is only logged.
	 */
	private void updateUpgradeButtons(
			boolean updatePurchase, boolean subscribed, int rateStep, boolean isPortrait) {
		if (updatePurchase && subscribed) {
			switch (rateStep) {
				case 0:
					logShouldNeverHappen("1");
					break;
				case 1:
					updateMonth1Button(updatePurchase, subscribed, true, isPortrait);
					break;
				case 2:
					updateMonths3Button(updatePurchase, subscribed, true, isPortrait);
					break;
				case 3:
					updateMonths6Button(updatePurchase, subscribed, true, isPortrait);
					break;
				case 4:
				case 5:
					updateMonths12Button(updatePurchase, subscribed, true, isPortrait, rateStep);
					break;
				default:
					logUnknownState(rateStep, "2");
			}
		}
	}

	/**
	 * Once premium is held, the one-time button shows its current text and is disabled.
	 */
	private void updateOneTimeButton(boolean hasPremium, boolean isPortrait) {
		if (hasPremium) {
			final int resId = isPortrait ? R.string.get_premium_one_time_current
					: R.string.get_premium_one_time_current_landscape;
			oneTime.setText(ResourceUtils.getString(resId, AppPreferences.getPriceOneTime()));
		} else {
			final int resId = isPortrait ? R.string.get_premium_one_time
					: R.string.get_premium_one_time_landscape;
			oneTime.setText(ResourceUtils.getString(resId, AppPreferences.getPriceOneTime()));
		}
		oneTime.setEnabled(!hasPremium);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The listener is registered before notifyListener or queryInventory can run below.
		PurchaseManager.getInstance().setListener(this);

		// Outside get-premium mode, updateAllViews disables the one-time button or a current plan
		// button, unless rateStep is 0 or out of range. If all five buttons are still enabled, the
		// drawn state is treated as stale and purchaseInProgress forces a query. The null checks
		// cover a start with no bound views.
		if (month1 != null && months3 != null && months6 != null && months12 != null && oneTime != null) {
			final boolean isGetPremium = !AppPreferences.hasPremium()
					&& (!AppPreferences.getNeedToShowRate() || !AppPreferences.isRateDone());
			final boolean notProcessed = month1.isEnabled()
					&& months3.isEnabled()
					&& months6.isEnabled()
					&& months12.isEnabled()
					&& oneTime.isEnabled();
			if (!isGetPremium && notProcessed) {
				purchaseInProgress = true;
			}
		}
		// 300000 ms = 5 minutes
		if (!purchaseInProgress && AppPreferences.hasPricesBeenSet()
				&& (
				!AppPreferences.isRateShowAgainLater()
						|| System.currentTimeMillis()
						<= lastClickTime + 300000L)) {
			// Cached path: no pending purchase, prices stored, and either isRateShowAgainLater is
			// off or the last click was less than five minutes ago. For example, a click at t
			// followed by a start at t + 240000 ms stays on this path.
			PurchaseManager.getInstance().notifyListener();
		} else {
			// A fresh query is started unless one is already running; in that case the cached
			// state is pushed instead.
			if (!PurchaseManager.getInstance().isAsyncInProgress()) {
				// 86400000 ms = 1 day
				final boolean forceRefresh = !AppPreferences.hasPricesBeenSet()
						|| System.currentTimeMillis()
						> AppPreferences.getRateError() + 86400000L;
				// forceRefresh is true when prices were never stored or more than a day has passed
				// since getRateError. For example, with a stored time t, a current time of t +
				// 90000000 ms exceeds t + 86400000, so the query is forced.
				PurchaseManager.getInstance().queryInventory(forceRefresh, "6");
			} else {
				logAsyncInProgress("1");
				PurchaseManager.getInstance().notifyListener();
			}
			// Cleared on both branches so the next start can take the cached path again.
			purchaseInProgress = false;
		}

		// The link is rebuilt on every start because onStop blanks it.
		setupPricesTooHighLink();
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.logScreenView(getActivity(),
				!AppPreferences.hasPremium()
						&& (!AppPreferences.getNeedToShowRate() || !AppPreferences.isRateDone())
						? "s_get_premium"
						: "s_purchases");
	}

	@Override
	public void onStop() {
		// Pairs with setListener(this) in onStart.
		PurchaseManager.getInstance().setListener(null);
		if (pricesTooHigh != null) pricesTooHigh.setText("");
		super.onStop();
	}

	// PremiumStateListener

	@Override
	public void onPremiumStateChanged() {
		if (freeOrThankYou != null) { // null once the views are unbound
			try {
				updateTitle();
				updateAllViews();

				// Only a refresh started from the menu sets this flag, so other state changes show
				// no finish toast.
				if (refreshing) {
					refreshing = false;
					if (ToastUtils.isNotShowing(finishToast)) {
						finishToast = ToastUtils.show(R.string.refresh_finished);
					}
				}
			} catch (Throwable e) {
				Analytics.logException("636", e);
			}
		}
	}

	// buttons

	@OnClick(R.id.month1)
	void onSub1MonthClick() {
		// Double-click guard shared by all handlers. A click within 500 ms of the previous one is
		// dropped, but it still moves lastClickTime, so a burst of clicks keeps being dropped. For
		// example, with clicks at 1000, 1300 and 1700 ms, 1300 is dropped since 1000 > 800, and
		// 1700 is dropped too since 1300 > 1200.
		final long clickTimeMillis = System.currentTimeMillis();
		if (lastClickTime > clickTimeMillis - 500l) {
			lastClickTime = clickTimeMillis;
			logDoubleClick("1");
			return;
		}
		lastClickTime = clickTimeMillis;

		// The async flag is reset, then checked again. The else branch runs only if the flag is
		// still set after the reset, and it shows a connection or no-internet toast.
		if (PurchaseManager.getInstance().isAsyncInProgress()) {
			PurchaseManager.getInstance().resetAsyncInProgress();
		}

		if (!PurchaseManager.getInstance().isAsyncInProgress()) {
			if (canStartSubscription()) {
				// The 1-, 3-, 6- and 12-month handlers pass indexes 1, 2, 3 and 5. A time is
				// recorded through updateRateErrorTime only while online.
				PurchaseManager.getInstance().launchSubscriptionFlowByIndex(requireActivity(), 1);
				if (AppUtils.isOnline()) {
					AppPreferences.updateRateErrorTime();
				}
			}
		} else {
			logAsyncInProgress("2");
			ToastUtils.show(
					AppUtils.isOnline() ? R.string.message_cant_connect_to_google
							: R.string.message_no_internet, true);
		}
	}

	@OnClick(R.id.months3)
	void onSub3MonthsClick() {
		final long clickTimeMillis = System.currentTimeMillis();
		if (lastClickTime > clickTimeMillis - 500l) {
			lastClickTime = clickTimeMillis;
			logDoubleClick("2");
			return;
		}
		lastClickTime = clickTimeMillis;

		if (PurchaseManager.getInstance().isAsyncInProgress()) {
			PurchaseManager.getInstance().resetAsyncInProgress();
		}

		if (!PurchaseManager.getInstance().isAsyncInProgress()) {
			if (canStartSubscription()) {
				PurchaseManager.getInstance().launchSubscriptionFlowByIndex(requireActivity(), 2);
				if (AppUtils.isOnline()) {
					AppPreferences.updateRateErrorTime();
				}
			}
		} else {
			logAsyncInProgress("3");
			ToastUtils.show(
					AppUtils.isOnline() ? R.string.message_cant_connect_to_google
							: R.string.message_no_internet, true);
		}
	}

	@OnClick(R.id.months6)
	void onSub6MonthsClick() {
		final long clickTimeMillis = System.currentTimeMillis();
		if (lastClickTime > clickTimeMillis - 500l) {
			lastClickTime = clickTimeMillis;
			logDoubleClick("3");
			return;
		}
		lastClickTime = clickTimeMillis;

		if (PurchaseManager.getInstance().isAsyncInProgress()) {
			PurchaseManager.getInstance().resetAsyncInProgress();
		}

		if (!PurchaseManager.getInstance().isAsyncInProgress()) {
			if (canStartSubscription()) {
				PurchaseManager.getInstance().launchSubscriptionFlowByIndex(requireActivity(), 3);
				if (AppUtils.isOnline()) {
					AppPreferences.updateRateErrorTime();
				}
			}
		} else {
			logAsyncInProgress("4");
			ToastUtils.show(
					AppUtils.isOnline() ? R.string.message_cant_connect_to_google
							: R.string.message_no_internet, true);
		}
	}

	@OnClick(R.id.months12)
	void onSub12MonthsClick() {
		final long clickTimeMillis = System.currentTimeMillis();
		if (lastClickTime > clickTimeMillis - 500l) {
			lastClickTime = clickTimeMillis;
			logDoubleClick("4");
			return;
		}
		lastClickTime = clickTimeMillis;

		if (PurchaseManager.getInstance().isAsyncInProgress()) {
			PurchaseManager.getInstance().resetAsyncInProgress();
		}

		if (!PurchaseManager.getInstance().isAsyncInProgress()) {
			if (canStartSubscription()) {
				// The 12-month plan is launched with index 5, not 4.
				PurchaseManager.getInstance().launchSubscriptionFlowByIndex(requireActivity(), 5);
				if (AppUtils.isOnline()) {
					AppPreferences.updateRateErrorTime();
				}
			}
		} else {
			logAsyncInProgress("5");
			ToastUtils.show(
					AppUtils.isOnline() ? R.string.message_cant_connect_to_google
							: R.string.message_no_internet, true);
		}
	}

	/**
	 * With isRateDone set, an existing subscription is required; otherwise the store must support
	 * subscriptions. If the check fails, the not-supported dialog is shown, with true for the
	 * first case, and false is returned. Any exception also yields false.
	 */
	private boolean canStartSubscription() {
		try {
			if (AppPreferences.isRateDone()) {
				if (!PurchaseManager.getInstance().isSubscribed()) {
					Analytics.logEvent("e_sub_update_not_supported");
					PremiumNotSupportedDialog.newInstance(true).show(getChildFragmentManager(), null);
					return false;
				}
			} else if (!PurchaseManager.getInstance().isSubscriptionSupported()) {
				Analytics.logEvent("e_sub_not_supported");
				PremiumNotSupportedDialog.newInstance(false).show(getChildFragmentManager(), null);
				return false;
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("466", e, R.string.message_unknown_error);
			return false;
		}
		return true;
	}

	@OnClick(R.id.cancelSubscription)
	void onCancelSubscriptionClick() {
		final long clickTimeMillis = System.currentTimeMillis();
		if (lastClickTime > clickTimeMillis - 500l) {
			lastClickTime = clickTimeMillis;
			logDoubleClick("5");
			return;
		}
		lastClickTime = clickTimeMillis;

		Analytics.logItemView("c_cancel_subscription_button");
		purchaseInProgress = true; // forces a refresh on resume
		try {
			FragmentHelper.replaceFragment(
					getParentFragmentManager(), R.id.content, CancelSubscriptionFragment.newInstance(), null, R.anim.open_enter,
					0, R.anim.close_enter, 0, true);
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("952", e, R.string.message_unknown_error);
		}
	}

	@OnClick(R.id.oneTime)
	void onOneTimeClick() {
		// Unlike the other handlers, this one has the guard inside the try. With isRateDone set,
		// the cancel-premium dialog is shown instead of a purchase.
		try {
			final long clickTimeMillis = System.currentTimeMillis();
			if (lastClickTime > clickTimeMillis - 500l) {
				lastClickTime = clickTimeMillis;
				logDoubleClick("6");
				return;
			}
			lastClickTime = clickTimeMillis;

			if (AppPreferences.isRateDone()) {
				CancelPremiumDialog.newInstance().show(getChildFragmentManager(), null);
			} else {
				purchaseOneTime();
			}
		} catch (Throwable e) {
			Analytics.logException("645", e);
		}
	}

	/**
	 * Public, and follows the same reset-then-check pattern as the plan handlers.
	 */
	public void purchaseOneTime() {
		if (PurchaseManager.getInstance().isAsyncInProgress()) {
			PurchaseManager.getInstance().resetAsyncInProgress();
		}

		if (!PurchaseManager.getInstance().isAsyncInProgress()) {
			PurchaseManager.getInstance().launchPurchaseFlow(requireActivity());
			if (AppUtils.isOnline()) {
				AppPreferences.updateRateErrorTime();
			}
		} else {
			logAsyncInProgress("6");
			ToastUtils.show(
					AppUtils.isOnline() ? R.string.message_cant_connect_to_google
							: R.string.message_no_internet, true);
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.menu_purchases, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Menu items share the double-click guard; a dropped click still returns true, so the item
		// counts as handled.
		final long clickTimeMillis = System.currentTimeMillis();
		if (lastClickTime > clickTimeMillis - 500l) {
			lastClickTime = clickTimeMillis;
			logDoubleClick("7");
			return true;
		}
		lastClickTime = clickTimeMillis;

		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			if (getActivity() != null) {
				getActivity().onBackPressed();
			} else {
				logNoActivity(true, "1");
			}
			return true;
		} else if (itemId == R.id.menu_refresh) {
			// A second refresh while one is pending is ignored.
			if (refreshing) return true;

			final boolean isGetPremium = !AppPreferences.hasPremium()
					&& (!AppPreferences.getNeedToShowRate() || !AppPreferences.isRateDone());
			Analytics.logViewItem("c_purchases_refresh_menu",
					isGetPremium ? "s_get_premium"
							: "s_purchases");

			if (!AppUtils.isOnline()) {
				ToastUtils.show(R.string.message_no_internet, true);
				return true;
			}

			// refreshing is set only when a query actually starts. If a query is already running,
			// cached state is pushed and no finish toast follows.
			if (!PurchaseManager.getInstance().isAsyncInProgress()) {
				PurchaseManager.getInstance().queryInventory(false, "7");
				refreshing = true;
				if (ToastUtils.isNotShowing(startToast)) {
					startToast = ToastUtils.show(R.string.refresh_started);
				}
			} else {
				logAsyncInProgress("7");
				ToastUtils.show(R.string.message_cant_connect_to_google, true);
				PurchaseManager.getInstance().notifyListener();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// If saveState returns early because the view is gone, the bundle built in onDestroyView
		// is the one stored.
		super.onSaveInstanceState(outState);
		try {
			saveState();
			outState.putBundle(getClass().getSimpleName(), savedState);
		} catch (Throwable e) {
			Analytics.logException("669", e);
		}
	}

	private void saveState() {
		if (getView() == null) return;

		try {
			// Capacity 2 matches the two keys that onCreate reads back.
			savedState = new Bundle(2);
			savedState.putBoolean("1", purchaseInProgress);
			savedState.putLong("2", lastClickTime);
		} catch (Throwable e) {
			Analytics.logException("668", e);
		}
	}

	@Override
	public void onDestroyView() {
		// State is captured while the view still exists, since saveState does nothing once
		// getView() is null.
		saveState();
		super.onDestroyView();
		try {
			// Unbinding sets the bound views to null, which onStart and onPremiumStateChanged
			// check before touching them.
			unbinder.unbind();
		} catch (Throwable e) {
			Analytics.logException("626", e);
		}
	}

	// for debug and analytics

	private void logUnknownState(int state, String method) {
		// Each log helper writes to Logger and reports a new, unthrown exception with its own
		// code, so the event reaches analytics without interrupting the caller.
		final String message = "state " + state + " is not defined in method " + method;
		Logger.d(message);
		Analytics.logException("637", new Exception(message));
	}

	private void logShouldNeverHappen(String method) {
		final String message = "should never happen in method " + method;
		Logger.d(message);
		Analytics.logException("638", new Exception(message));
	}

	private void logAsyncInProgress(String method) {
		final String message =
				"not an error if happens rarely, async in progress in method " + method;
		Logger.d(message);
		Analytics.logException("643", new Exception(message));
	}

	private void logNoActivity(boolean showToast, String method) {
		final String message = "activity == null in method " + method;
		Logger.d(message);
		Analytics.logException("1236", new Exception(message));
		// Of the log helpers, only this one can also show a toast.
		if (showToast) {
			ToastUtils.show(R.string.message_unknown_error);
		}
	}

	private void logDoubleClick(String method) {
		final String message =
				"not an error if happens rarely, fast double click in method " + method;
		Logger.d(message);
		Analytics.logException("1495", new Exception(message));
	}
}
