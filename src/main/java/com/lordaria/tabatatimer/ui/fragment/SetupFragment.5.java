package com.lordaria.tabatatimer.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomizeIntervalsAdapter;
import com.lordaria.tabatatimer.ui.adapter.SetupIntervalsAdapter;
import com.lordaria.tabatatimer.ui.dialog.ChannelNotificationsDialog;
import com.lordaria.tabatatimer.ui.dialog.NotificationsDialog;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.FitSessionManager;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.drag.DragStartListener;
import com.github.clans.fab.FloatingActionMenu;

public class SetupFragment extends Fragment
		implements GoogleFitActivity.SignInFailureCallback, GoogleFitActivity.SignInResultCallback,
		CustomizeIntervalsAdapter.OnIntervalClickListener, SetupItem.OnValueChangeListener, SetupItem.OnDurationChangeListener,
		SetupItem.OnRepsChangeListener, SetupItem.OnResetListener, BackPressHandler, DragStartListener {

	@BindView(R.id.prepare)
	SetupItem prepare;

	@BindView(R.id.work)
	SetupItem work;

	@BindView(R.id.rest)
	SetupItem rest;

	@BindView(R.id.cycles)
	SetupItem cycles;

	@BindView(R.id.tabatasCount)
	SetupItem tabatasCount;

	@BindView(R.id.restBetweenTabatas)
	SetupItem restBetweenTabatas;

	@BindView(R.id.coolDown)
	SetupItem coolDown;

	@BindView(R.id.fabMenu)
	FloatingActionMenu fabMenu;

	private View backgroundView;
	private TextView titleText;
	private Toolbar toolbar;
	private androidx.appcompat.app.a_2 actionBar;
	private androidx.appcompat.app.b_2 alertDialog;

	private SetupIntervalsAdapter intervalsAdapter;
	private LinearLayoutManager layoutManager;

	private int pendingRepsValue;
	private int intervalCount;

	private boolean isSoundEnabled = AppPreferences.isSoundEnabled();
	/**
	 * Starts equal to the stored preference and is the value used when computing totals.
	 */
	private boolean isSoundEnabledCurrent = isSoundEnabled;
	private boolean ignoreRest = ignoreRestSaved;
	private boolean isKeepScreenOn = AppPreferences.isKeepScreenOn();
	private boolean isBeepOn = isKeepScreenOn;
	private boolean isCustomDurations = AppPreferences.isCustomDurations();
	private String keepScreenOnMode = AppPreferences.getKeepScreenOnMode();
	private boolean doNotRepeatDefault;

	/**
	 * Reused for formatting to avoid allocating on each summary update.
	 */
	private final StringBuilder timeBuilder = new StringBuilder(8);
	private final StringBuilder descriptionBuilder = new StringBuilder(100);

	private int minSets;

	private int maxIntervalCount;
	private int maxDurationSeconds;
	private boolean isDescriptionDialogShown, isImageDialogShown;

	private boolean dialogShowing;

	private ObjectAnimator arrowAnimator;
	private ObjectAnimator hintAnimator;
	private ValueAnimator fadeAnimator;
	private ValueAnimator fadeInAnimator;

	private boolean doNotRepeatFirstAndLast;

	private int currentPosition;
	private int cycleCount;

	private boolean dialogsChecked;

	private boolean demoWorkoutDeleted;
	private boolean hintFadingOut;

	private int animatedViewId;
	private int animationDuration;

	/**
	 * -1 means no position is selected.
	 */
	private int lastSelectedPosition = -1;

    /**
     * Shows at most one notifications dialog per call, in priority order: app notifications,
     * background channel, Google Fit error channel, then the wear channels. Returns true only when
     * a dialog was shown. Any failure is logged and yields false.
     */
    private boolean showNotificationDialogIfNeeded(Bundle savedInstanceState) {
        // A restored state means the fragment is being recreated, so the dialogs are offered only
        // on a fresh start.
        if (savedInstanceState != null) {
            return false;
        }

        try {
            // This checks app-level notifications first; if they are off, the channel checks below
            // are skipped even when the user chose never to see this dialog.
            if (!androidx.core.app.l.a(AppUtils.getContext()).a()) {
                if (!AppPreferences.getNeverShowEnableNotificationsDialog()) {
                    Analytics.logItemView("c_enable_notifications_dialog_shown");
                    NotificationsDialog.newInstance().a(y(), null);
                    return true;
                }
            } else {
                // Notification channels exist only from Oreo on, so older devices stop after the
                // app-level check.
                if (AppUtils.isOreoOrLater() && q() != null) {
                    final NotificationManager notificationManager2 = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager2 != null) {
                        final NotificationChannel channelBackground = notificationManager2.getNotificationChannel("channel_background");
                        final NotificationChannel channelGoogleFit = notificationManager2.getNotificationChannel("channel_google_fit_error");

                        if (!AppPreferences.getNeverShowEnableChannelBackgroundDialog() && channelBackground != null
                                && channelBackground.getImportance() == 0) {
                            Analytics.logItemView("c_enable_channel_background_dialog_shown");
                            ChannelNotificationsDialog.newInstance("channel_background").a(y(), null);
                            return true;
                        }

                        if (!AppPreferences.getNeverShowEnableChannelGoogleFitErrorDialog() && channelGoogleFit != null
                                && channelGoogleFit.getImportance() == 0) {
                            Analytics.logItemView("c_enable_channel_google_fit_dialog_shown");
                            ChannelNotificationsDialog.newInstance("channel_google_fit_error").a(y(), null);
                            return true;
                        }

                        if (!AppPreferences.getNeverShowEnableChannelAndroidWearDialog()) {
                            if (Notifications.hasWearGroup(notificationManager2)) {
                                final NotificationChannel channelWear0 = notificationManager2.getNotificationChannel(Notifications.getWearChannelId(0));
                                final NotificationChannel channelWear3 = notificationManager2.getNotificationChannel(Notifications.getWearChannelId(3));
                                final NotificationChannel channelWear4 = notificationManager2.getNotificationChannel(Notifications.getWearChannelId(4));
                                final NotificationChannel channelWear1 = notificationManager2.getNotificationChannel(Notifications.getWearChannelId(1));
                                final NotificationChannel channelWear2 = notificationManager2.getNotificationChannel(Notifications.getWearChannelId(2));
                                final NotificationChannel channelWear5 = notificationManager2.getNotificationChannel(Notifications.getWearChannelId(5));

                                // Any one of the six wear channels being blocked is enough; a
                                // single dialog covers the whole wear group.
                                if (channelWear0 != null && channelWear0.getImportance() == 0
                                        || channelWear3 != null && channelWear3.getImportance() == 0
                                        || channelWear4 != null && channelWear4.getImportance() == 0
                                        || channelWear1 != null && channelWear1.getImportance() == 0
                                        || channelWear2 != null && channelWear2.getImportance() == 0
                                        || channelWear5 != null && channelWear5.getImportance() == 0) {
                                    Analytics.logItemView("c_enable_channel_android_wear_dialog_shown");
                                    ChannelNotificationsDialog.newInstance("channel_android_wear_group").a(y(), null);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Analytics.logException("628", e);
        }

        return false;
    }

	private void applyThemeColors() {
		if (AppPreferences.hasColorId()) {
			animateColors(ColorHelper.getBgColor(AppPreferences.getColorId()), ColorHelper.getStatusBarColor(AppPreferences.getColorId()));
		} else {
			animateColors(ColorHelper.primaryColor, ColorHelper.primaryDarkColor);
		}
	}

	private void animateColors(int bgColor, int statusColor) {
		try {
			// Running animators are cancelled first so a previous color change cannot overwrite
			// this one midway.
			cancelValueAnimators();

			// The toolbar is rebuilt once; if it is still missing, nothing is animated.
			if (toolbar == null) {
				setupToolbar();
				logActionBarNull(false, "5");

				if (toolbar == null) {
					logActionBarNull(false, "6");
					return;
				}
			}

			final View viewWithBgColor;
			if (backgroundView != null) {
				viewWithBgColor = backgroundView;
			} else {
				viewWithBgColor = toolbar;
			}

			if (viewWithBgColor == null) {
				logUnexpected("3");
				return;
			}

			// The toolbar's own background is cleared so it does not cover the color drawn on
			// backgroundView.
			if (backgroundView != null && toolbar != null && toolbar.getBackground() != null) {
				toolbar.setBackground(null);
			}

			final ColorDrawable background = (ColorDrawable) viewWithBgColor.getBackground();

			// Animation runs only when the color actually changes; an equal color starts nothing.
			if (background != null && background.getColor() != bgColor) {
				arrowAnimator = ObjectAnimator.ofObject(viewWithBgColor, "backgroundColor", new ArgbEvaluator(), background.getColor(), bgColor);
				if (arrowAnimator != null) {
					arrowAnimator.setDuration(animationDuration);
					arrowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
					arrowAnimator.start();
				}
			}

			final int currentStatusColor = t().getWindow().getStatusBarColor();
			if (currentStatusColor != statusColor) {
				fadeInAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentStatusColor, statusColor);
				if (fadeInAnimator != null) {
					fadeInAnimator.addUpdateListener(animation -> updateStatusBarColor(animation));
					fadeInAnimator.setDuration(animationDuration);
					fadeInAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
					fadeInAnimator.start();
				}
			}

			// The menu button is recolored only when intervals exist, and the final FAB colors are
			// applied once the fade ends.
			if (AppPreferences.hasIntervals()) {
				final int currentMenuButtonColor = fabMenu.getMenuButtonColorNormal();

				if (currentMenuButtonColor != bgColor) {
					fadeAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentMenuButtonColor, bgColor);
					if (fadeAnimator != null) {
						fadeAnimator.addUpdateListener(animation -> updateMenuButtonColor(animation));
						fadeAnimator.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								applyFabColors();
							}
						});
						fadeAnimator.setDuration(animationDuration);
						fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
						fadeAnimator.start();
					}
				}
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("163", e, R.string.message_unknown_error);
		}
	}

    private void updateStatusBarColor(ValueAnimator animation) {
        setStatusAndNavigationBarColor((int) animation.getAnimatedValue());
    }

	private void updateMenuButtonColor(ValueAnimator animation) {
		applyFabColor((int) animation.getAnimatedValue());
	}

	/**
	 * Recomputes total time, reps and interval count and writes the summary into the title, either
	 * from the intervals adapter or from the seven setup items.
	 */
	private void updateSummary(final boolean handleTitle) {
		if (actionBar == null) {
			setupToolbar();
			logActionBarNull(false, "1");

			if (actionBar == null) {
				logActionBarNull(false, "2");
				return;
			}
		}

		final boolean hasIntervals = AppPreferences.hasIntervals();

		int repsForText;
		int totalTime = 0;
		int totalReps = 0;
		int numberOfIntervals = 0;
		int tabatasCount = 1;
		final boolean hasId = AppPreferences.hasId();

		if (hasIntervals) {
			if (intervalsAdapter == null) {
				logAdapterNull(false, "15");

				if (titleText != null) {
					titleText.setText(ResourceUtils.getString(R.string.title_setup));

					if (handleTitle) {
						actionBar.a("");
					}
				} else {
					actionBar.a(ResourceUtils.getString(R.string.title_setup));
				}

				return;
			}

			// The adapter queries assume at least minSets cycles, so a smaller value is logged and
			// raised.
			if (cycleCount < minSets) {
				logUnexpected("10");
				cycleCount = minSets;
			}

			try {
				repsForText = intervalsAdapter.findNextInterval(cycleCount, doNotRepeatFirstAndLast, dialogShowing);
				totalTime = repsForText;

				repsForText = intervalsAdapter.findPreviousInterval(cycleCount, doNotRepeatFirstAndLast, dialogShowing);
				totalReps = repsForText;

				numberOfIntervals = intervalsAdapter.findIntervalIndex(cycleCount, doNotRepeatFirstAndLast, dialogShowing);
				tabatasCount = cycleCount;
			} catch (Throwable e) {
				Analytics.logException("896", e);
				tabatasCount = 1;
			}

            // Rest between sets is counted once per gap, not per set. For example, 3 sets with 20
            // s rest add 40 s and 2 intervals; in reps mode the reps are added instead of time.
            if (cycleCount > 1 && hasId) {
				final Tabata tabata = TabataStorage.getTabata(AppPreferences.getId());

				if (tabata != null && tabata.hasSequence() && tabata.intervalsSetsCount > 1
						&& (tabata.restBetweenWorkoutsTime > 0 || tabata.restBetweenWorkoutsRepsMode)) {
					if (tabata.restBetweenWorkoutsRepsMode) {
						totalReps = totalReps + tabata.restBetweenWorkoutsReps * (tabata.intervalsSetsCount - 1);
					} else {
						totalTime = totalTime + tabata.restBetweenWorkoutsTime * (tabata.intervalsSetsCount - 1);
					}

					numberOfIntervals = numberOfIntervals + tabata.intervalsSetsCount - 1;
				}
			}
		} else {
			final Tabata tabata;

			// The summary is built from all seven items, so if any view is missing only the plain
			// setup title is shown.
			if (prepare == null || work == null || rest == null || cycles == null
					|| this.tabatasCount == null || restBetweenTabatas == null || coolDown == null) {
				Logger.logDebug("interval field is null");
				Analytics.logException("520", new Exception("interval field is null"));

				if (titleText != null) {
					titleText.setText(ResourceUtils.getString(R.string.title_setup));

					if (handleTitle) {
						actionBar.a("");
					}
				} else {
					actionBar.a(ResourceUtils.getString(R.string.title_setup));
				}

				return;
			}

			tabata = new Tabata("",
					prepare.getValue(),
					work.getValue(),
					work.isRepsModeOn(),
					work.getRepsCount(),
					work.getBpm(),
					null, null,
					rest.getValue(),
					rest.isRepsModeOn(),
					rest.getRepsCount(),
					rest.getBpm(),
					null, null,
					cycles.getValue(),
					this.tabatasCount.getValue(),
					restBetweenTabatas.getValue(),
					coolDown.getValue(),
					0, null, null, null);

			totalTime = TabataIntervals.calculateTotalTime(tabata, isSoundEnabledCurrent, ignoreRest, isBeepOn);
			totalReps = TabataIntervals.calculateTotalReps(tabata, isSoundEnabledCurrent, ignoreRest, isBeepOn);
			numberOfIntervals = TabataIntervals.countTabataIntervals(tabata, isSoundEnabledCurrent, ignoreRest, isBeepOn);
			tabatasCount = tabata.tabatasCount;
		}

		// Keeps the totals from the last summary for the limit checks below; the time total is
		// compared to maxDurationSeconds and formatted as a duration.
		pendingRepsValue = totalTime;
		intervalCount = numberOfIntervals;
		// The builder is reused between calls, so the previous summary must be cleared first.
		descriptionBuilder.setLength(0);

		TabataIntervals.appendSummary(descriptionBuilder, totalTime, timeBuilder, totalReps, numberOfIntervals,
				tabatasCount, AppPreferences.hasTitle() ? AppPreferences.getTitle() : null, true,
				"15");

		// With a separate title view the summary goes there, and the action bar title is touched
		// only when handleTitle is set. Without one, the summary becomes the action bar title.
		if (titleText != null) {
			titleText.setText(descriptionBuilder.toString());

			if (handleTitle) {
				actionBar.a(hasId ? "" : ResourceUtils.getString(R.string.title_setup));
			}
		} else {
			actionBar.a(descriptionBuilder.toString());
		}

		// Each warning toast shows at most once while its flag stays set. Because of the else-if,
		// the interval warning is not checked in a call that shows the time warning.
		if (!isDescriptionDialogShown && pendingRepsValue > maxDurationSeconds) {
			ToastUtils.showToast(ResourceUtils.getString(R.string.dialog_message_workout_too_long_time,
					TimeFormatter.formatDuration(null, pendingRepsValue)));
			isDescriptionDialogShown = true;
		} else if (!isImageDialogShown && intervalCount > maxIntervalCount) {
			final String intervalsCount;

			// If the plural lookup fails, a plain fallback string is shown instead and the flag is
			// still set.
			try {
				intervalsCount = ResourceUtils.getQuantityString(R.plurals.intervals, numberOfIntervals, numberOfIntervals);
			} catch (Throwable e) {
				Analytics.logException("1238", e);
				ToastUtils.showToast(ResourceUtils.getString(R.string.dialog_message_workout_too_long_intervals,
						ResourceUtils.getString(R.string.intervals_fallback, numberOfIntervals)));
				isImageDialogShown = true;
				return;
			}

			ToastUtils.showToast(ResourceUtils.getString(R.string.dialog_message_workout_too_long_intervals, intervalsCount));
			isImageDialogShown = true;
		}
	}

	/**
	 * Paints backgroundView when present and clears the toolbar background; otherwise the color
	 * goes to the action bar.
	 */
	private void applyBackgroundColor(int bgColor) {
		if (actionBar == null) {
			setupToolbar();
			logActionBarNull(false, "3");

			if (actionBar == null) {
				logActionBarNull(false, "4");
				return;
			}
		}

		if (backgroundView != null) {
			backgroundView.setBackground(new ColorDrawable(bgColor));

			if (toolbar != null && toolbar.getBackground() != null) {
				toolbar.setBackground(null);
			}
		} else {
			actionBar.a(new ColorDrawable(bgColor));
		}
	}

	/**
	 * Status bar and navigation bar always get the same color.
	 */
	private void setStatusAndNavigationBarColor(int statusColor) {
		if (s() != null && s().getWindow() != null) {
			s().getWindow().setStatusBarColor(statusColor);
			s().getWindow().setNavigationBarColor(statusColor);
		}
	}

    @Override
    public void j() {
        super.j();

        // Sync runs only while dialogsChecked is false; the flag is reset at the end of this
        // method.
        if (!dialogsChecked && FitSessionManager.isSyncDue()) {
            syncGoogleFit();
        }

        loadSettings();

        // The import flag is cleared before applying, so an import is applied once even though I()
        // checks the same flag. Settings are loaded first so the import is applied on top of them.
        if (AppPreferences.isImportUpdateSetupScreen()) {
            AppPreferences.setImportUpdateSetupScreen(false);
            applyImportedSetup();
        }

        updateKeepScreenOn();
        updateShowWhenLocked();
        checkSequenceChange();

        Tabata tabata = null;
		final boolean hasId = AppPreferences.hasId();

		if (hasId) {
			tabata = TabataStorage.getTabata(AppPreferences.getId());

			// A deleted demo workout triggers one summary refresh, then the flag is cleared.
			if (demoWorkoutDeleted && tabata != null && TabataStorage.isDemo(tabata)) {
				updateSummary(false);
				demoWorkoutDeleted = false;
			}
		}

		// The checks below get tabata as null when there is no id or the stored workout is
		// missing.
		checkLastTabataChange();
		checkSoundChange(hasId, tabata);
		checkVibrationChange(hasId, tabata);
		checkTabataSettingChange(hasId, tabata);
		updateItemsEnabled(hasId, tabata, true);

        updateListHint();
        SoundPlayer2.reloadSounds();
        updateLanguage();

        if (s() != null) {
            App.applyRequestedOrientation(s());
            logStartupEvent("29");
        } else {
            logActivityNull(false, "3");
        }

        showStartupDialogs();
        dialogsChecked = false;
    }

	@Override
	public void I() {
		super.I();

		Analytics.logScreenView(s(), "s_setup_timer");

		// Whichever of j() and I() sees the flag first consumes it.
		if (AppPreferences.isImportUpdateSetupScreen()) {
			AppPreferences.setImportUpdateSetupScreen(false);
			loadSettings();
			applyImportedSetup();
		}
	}

}
