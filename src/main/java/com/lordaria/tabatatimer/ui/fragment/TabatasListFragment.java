package com.lordaria.tabatatimer.ui.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.adapter.TabatasListAdapter;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerContract;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerDialog;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.drag.DragHelper;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;
import com.tooltip.Tooltip;

public class TabatasListFragment extends Fragment
		implements MenuItem.OnActionExpandListener, SearchView.b_2, GoogleFitActivity.SignInResultCallback,
		GoogleFitActivity.SignInFailureCallback, TabatasListAdapter.OnItemActionListener, BackPressHandler,
		ColorPickerContract.ColorPickedListener {
	@BindView(R.id.recyclerView)
	RecyclerView recyclerView;
	@BindView(R.id.listHint)
	TextView listHint;
	@BindView(R.id.emptyState)
	TextView emptyState;
	@BindView(R.id.fabMenu)
	FloatingActionMenu fabMenu;
	@BindView(R.id.fabScrollToTop)
	FloatingActionButton fabScrollToTop;
	@BindView(R.id.snackbarContainer)
	CoordinatorLayout snackbarContainer;
	private Unbinder unbinder;
	private TextView typeFilterText;
	private TextView colorFilterText;
	private ImageButton colorFilterButton;
	private ImageButton favoritesButton;
	private ImageButton expandCollapseButton;
	private Toolbar toolbar;
	private ActionBar actionBar;
	private Drawable originalNavIcon;
	private View emptyView;
	private View emptyListView;
	private SearchView searchView;
	private MenuItem searchMenuItem;
	private MenuItem actionMenuItem;
	private Bundle savedState;
	private TabatasListAdapter adapter;
	private RecyclerView.i layoutManager;
	private androidx.recyclerview.widget.i itemTouchHelper;
	private DragHelper dragHelper;
	private Snackbar undoSnackbar;
	private Snackbar infoSnackbar;
	private AlertDialog confirmDialog;
	private AlertDialog infoDialog;
	private ColorPickerDialog colorPicker;
	private Tooltip hintTooltip;
	private Tooltip filterTooltip;
	private Tooltip menuTooltip;
	private PopupMenuWrapper popup;
	private PopupMenuWrapper overflowHintOverlay;
	private Toast exitToast;
	private ObjectAnimator pulseAnimator;
	private ValueAnimator expandAnimator;
	private ValueAnimator collapseAnimator;
	private ObjectAnimator bounceAnimator;
	private Runnable fabActionRunnable;
	private long lastClickTime;
	private long lastClickTime2;
	private long lastMenuClickTime;
	private long lastBackPressTime;
	private int state;
	private int columnCount;
	private int maxIntervalsBeforeImageCheck;
	private int maxImagesCount;
	private int lastPosition;
	private int showFavorites;
	private int animationDuration;
	private int animationStep;
	private int listHintMaxLines;
	private int scrollThreshold;
	private int scrollToTopIndex;
	private int maxSequencesCount;
	private int selectedPosition;
	private int tabatasCount;
	private int typeFilter = 0;
	private int colorFilter = -1;
	private int[] selectedPositions;

	private boolean isPaused;
	private boolean updateRequested;
	private boolean dialogsChecked;
	private boolean firstScroll = true;
	private boolean selectionMode;
	private boolean adapterDirty;
	private boolean demoWorkoutStarted;
	private boolean searchExpanded;
	private boolean hintShown;
	private boolean isSequenceMode;
	private boolean favoritesFilterOn;
	private boolean dialogPending;
	private boolean hasPendingUpdate;
	private boolean undoPending;
	private boolean showTooltipsPending;
	private boolean legacyWhatsNew = AppPreferences.isLegacySkipLastRest();
	private boolean legacyRating = AppPreferences.isSkipLastSetRest();
	private boolean legacyPromo = AppPreferences.isSkipLastRestBeforeRestBetweenSets();
	private boolean legacyFeedback = AppPreferences.isLegacyRestBetweenSets();
	private boolean legacyRemote = AppPreferences.isLegacyEnableBluetoothEvents();
	private boolean legacyASunset = AppPreferences.isLegacyShowAllBluetoothValues();
	private String languageCode = AppPreferences.getSoundStream();
	private boolean legacyPinTip = AppPreferences.isLegacyPinTipShown();
	private String sortOrderKey = AppPreferences.getKeepScreenOn();
	private String sortOrderName = AppPreferences.getDisableKeyguard();
	private String searchQuery;

	private com.google.android.play.core.a.b_2 appUpdateManager;
	private com.google.android.play.core.install.b_2 installStateListener;

	/**
	 * The three flags are read back by isAddToSequenceRequest, isFromSetupScreen and
	 * isNoSetupScreen under the same keys.
	 */
	public static TabatasListFragment newInstance(boolean addToSequenceRequest, boolean fromSetupScreen, boolean noSetupScreen) {
		TabatasListFragment fragment = new TabatasListFragment();
		Bundle args = new Bundle(3);
		args.putBoolean("arg_add_to_sequence_request", addToSequenceRequest);
		args.putBoolean("arg_from_setup_screen", fromSetupScreen);
		args.putBoolean("arg_no_setup_screen", noSetupScreen);
		fragment.g(args);
		return fragment;
	}

	public void setDialogsChecked() {
		dialogsChecked = true;
	}

	/**
	 * False both when n() returns null and when the flag was never set.
	 */
	private boolean isAddToSequenceRequest() {
		return n() != null && n().getBoolean("arg_add_to_sequence_request");
	}

	private boolean isFromSetupScreen() {
		return n() != null && n().getBoolean("arg_from_setup_screen");
	}

	private boolean isNoSetupScreen() {
		return n() != null && n().getBoolean("arg_no_setup_screen");
	}

	/**
	 * Restored values live in a nested bundle keyed by the class simple name. Keys "1" to "10" (no
	 * "4") must match the keys used when saving. A colorFilter of -1 matches the field's default.
	 */
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		loadConstants();
		if (savedInstanceState != null) {
			savedState = savedInstanceState.getBundle(getClass().getSimpleName());
		}
		if (savedState != null) {
			selectedPosition = savedState.getInt("1", 0);
			selectionMode = savedState.getBoolean("2");
			tabatasCount = savedState.getInt("3", 0);
			searchQuery = savedState.getString("5");
			typeFilter = savedState.getInt("6", 0);
			colorFilter = savedState.getInt("7", -1);
			favoritesFilterOn = savedState.getBoolean("8");
			hintShown = savedState.getBoolean("9");
			isSequenceMode = savedState.getBoolean("10");
		} else {
			// A fresh add-to-sequence request opens directly in selection mode.
			if (isAddToSequenceRequest()) {
				selectionMode = true;
			}
			// Snapshot of the stored count; applyToolbarColors compares against it to notice
			// workouts added later.
			tabatasCount = TabataStorage.getCount();
		}
		c(true);
	}

	private void loadConstants() {
		state = ResourceUtils.getInteger(R.integer.max_workout_total_time);
		columnCount = ResourceUtils.getInteger(R.integer.max_workout_intervals_count);
		maxIntervalsBeforeImageCheck = ResourceUtils.getInteger(R.integer.max_workout_intervals_count_with_images);
		maxImagesCount = ResourceUtils.getInteger(R.integer.max_intervals_images_and_descriptions_length);
		// Tablets use twice the smooth-scroll limit and three times the scroll-to-top index; a
		// resource value of 10 gives 20 and 30.
		scrollThreshold = ResourceUtils.getInteger(R.integer.max_tabatas_count_for_smooth_scroll)
				* (ResourceUtils.isTablet() ? 2 : 1);
		scrollToTopIndex = ResourceUtils.getInteger(R.integer.tabata_index_to_show_scroll_to_top)
				* (ResourceUtils.isTablet() ? 3 : 1);
		lastPosition = ResourceUtils.getInteger(R.integer.argb_fast_animation_duration);
		showFavorites = ResourceUtils.getInteger(R.integer.show_tooltips_delay_in_millis);
		animationDuration = ResourceUtils.getInteger(R.integer.argb_fast_animation_duration);
		// Integer division: a 200 ms duration gives a 10 ms step, and anything under 20 ms gives
		// 0.
		animationStep = animationDuration / 20;
		listHintMaxLines = ResourceUtils.getInteger(R.integer.list_hint_text_max_lines);
		maxSequencesCount = ResourceUtils.getInteger(R.integer.max_sequence_2_workouts_message_shown_count);
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tabatas_list, container, false);
		// Views must be bound before the toolbar and recycler setup that reads them.
		unbinder = ButterKnife.bind(this, view);
		initToolbarViews();
		applyToolbarColors();
		// The list is set up from the bundle restored in a(Bundle), while handleSavedState gets
		// the raw instance state.
		setupRecyclerView(savedState);
		// The import update flag is cleared on every view creation.
		if (AppPreferences.isImportUpdateWorkoutsList()) {
			AppPreferences.setImportUpdateWorkoutsList(false);
		}
		handleSavedState(savedInstanceState);
		return view;
	}

	private void initToolbarViews() {
		if (s() != null) {
			actionBar = ((AppCompatActivity) s()).getSupportActionBar();
			toolbar = (Toolbar) s().findViewById(R.id.toolbar);
			emptyView = s().findViewById(R.id.toolbarWithWorkoutInfo);
			if (emptyView != null) {
				colorFilterText = (TextView) s().findViewById(R.id.toolbarWorkoutInfo);
				if (colorFilterText != null && colorFilterText.getVisibility() != View.GONE) {
					colorFilterText.setVisibility(View.GONE);
				}
				emptyListView = s().findViewById(R.id.toolbarFilters);
				if (emptyListView != null) {
					final boolean show = AppPreferences.isToolbarFiltersShown();
					// The filters row needs stored workouts and premium, and then shows if it was
					// shown before or any filter is active. The preference is rewritten to match,
					// so an active filter keeps the row visible on later screens.
					final boolean shouldShow = !TabataStorage.isEmpty() && PurchaseManager.hasPremium()
							&& (show || hasActiveFilter());
					if (shouldShow && !show) {
						AppPreferences.setToolbarFiltersShown(true);
					} else if (!shouldShow && show) {
						AppPreferences.setToolbarFiltersShown(false);
					}
					emptyListView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
					if (shouldShow) {
						// The filter controls are looked up and wired only when the row is
						// visible; otherwise their fields are left as they are.
						initFilterViews();
					}
				} else {
					reportShouldNeverHappen("17");
				}
			}
		}
	}

	private void initFilterViews() {
		if (s() != null) {
			typeFilterText = (TextView) s().findViewById(R.id.typeFilter);
			colorFilterButton = (ImageButton) s().findViewById(R.id.colorFilter);
			favoritesButton = (ImageButton) s().findViewById(R.id.favoritesFilter);
			expandCollapseButton = (ImageButton) s().findViewById(R.id.expandCards);
			// All four controls must be found or none get icons or listeners.
			if (typeFilterText != null && colorFilterButton != null &&
					favoritesButton != null && expandCollapseButton != null) {
				typeFilterText.setCompoundDrawablesWithIntrinsicBounds(
						ResourceUtils.getDrawable(getTypeFilterIcon()), null, null, null);
				typeFilterText.setText(getTypeFilterLabel());
				TooltipCompat.setTooltipText(typeFilterText, ResourceUtils.getString(R.string.action_type_filter));
				final boolean hasColorFilter = isColorFilterOn();
				colorFilterButton.setImageDrawable(ResourceUtils.getDrawable(hasColorFilter
						? R.drawable.ic_action_color : R.drawable.ic_action_color_outline));
				TooltipCompat.setTooltipText(colorFilterButton, ResourceUtils.getString(hasColorFilter
						? R.string.action_reset_color_filter : R.string.action_color_filter));
				favoritesButton.setImageDrawable(ResourceUtils.getDrawable(favoritesFilterOn
						? R.drawable.ic_action_favorite : R.drawable.ic_action_favorite_outline));
				TooltipCompat.setTooltipText(favoritesButton, ResourceUtils.getString(favoritesFilterOn
						? R.string.action_reset_favorites_filter : R.string.action_favorites_filter));
				// Small cards show the expand-more icon, so the button offers the opposite of the
				// current card size.
				final boolean isExpanded = AppPreferences.isSmallCards();
				expandCollapseButton.setImageDrawable(ResourceUtils.getDrawable(isExpanded
						? R.drawable.ic_action_expand_more : R.drawable.ic_action_expand_less));
				TooltipCompat.setTooltipText(expandCollapseButton, ResourceUtils.getString(isExpanded
						? R.string.action_expand_more : R.string.action_expand_less));
				typeFilterText.setOnClickListener(v -> onTypeFilterClick(v));
				colorFilterButton.setOnClickListener(v -> onColorFilterClick(v));
				favoritesButton.setOnClickListener(v -> onFavoritesClick(v));
				expandCollapseButton.setOnClickListener(v -> onExpandClick(v));
			} else {
				reportShouldNeverHappen("18");
			}
		}
	}

	private void onTypeFilterClick(View v) {
		showTypeFilterMenu();
	}

	private void onColorFilterClick(View v) {
		showColorFilterMenu();
	}

	private void onFavoritesClick(View v) {
		toggleFavoritesFilter();
	}

	private void onExpandClick(View v) {
		toggleExpandCollapse();
	}

	/**
	 * Any Throwable is logged under "762" so a coloring failure cannot stop view creation.
	 */
	private void applyToolbarColors() {
		try {
			// The bar may be looked up late; one retry through initToolbarViews happens before
			// giving up.
			if (actionBar == null) {
				initToolbarViews();
				reportNullActionBar(false, "1");
				if (actionBar == null) {
					reportNullActionBar(false, "2");
					return;
				}
			}
			actionBar.a(!isNoSetupScreen());
			// A selectedPosition outside storage falls back to primary colors; with empty storage
			// any position, including 0, takes this path.
			if (TabataStorage.getCount() <= selectedPosition) {
				applyActionBarColors(actionBar, ColorHelper.primaryColor, ColorHelper.primaryDarkColor);
				return;
			}
			int color;
			// When storage has grown past the count captured at creation or restore, the toolbar
			// takes the color of the workout at index 0 rather than the one at selectedPosition.
			if (TabataStorage.getCount() > tabatasCount) {
				final Tabata tabata = TabataStorage.getTabata(0);
				if (tabata == null) {
					reportNullTabata(false, "14");
					applyActionBarColors(actionBar, ColorHelper.primaryColor, ColorHelper.primaryDarkColor);
					return;
				}
				color = tabata.colorId;
			} else {
				final Tabata tabata = TabataStorage.getTabata(selectedPosition);
				if (tabata == null) {
					reportNullTabata(false, "1");
					applyActionBarColors(actionBar, ColorHelper.primaryColor, ColorHelper.primaryDarkColor);
					return;
				}
				color = tabata.colorId;
			}
			// Only on a fresh start from the setup screen: the bar first gets the stored color, or
			// primary if none, and the workout's color is then passed to applyColorPair.
			if (savedState == null && isFromSetupScreen()) {
				if (AppPreferences.hasColorId()) {
					int savedColor = AppPreferences.getColorId();
					applyActionBarColors(actionBar, ColorHelper.getBgColor(savedColor),
							ColorHelper.getStatusBarColor(savedColor));
				} else {
					applyActionBarColors(actionBar, ColorHelper.primaryColor, ColorHelper.primaryDarkColor);
				}
				applyColorPair(ColorHelper.getBgColor(color), ColorHelper.getStatusBarColor(color));
			} else {
				// A type filter without a color filter uses primary colors; with both, the bar
				// shows the filter color instead of the workout's.
				if (hasTypeFilter()) {
					if (!isColorFilterOn()) {
						applyActionBarColors(actionBar, ColorHelper.primaryColor, ColorHelper.primaryDarkColor);
						return;
					}
					color = colorFilter;
				}
				applyActionBarColors(actionBar, ColorHelper.getBgColor(color), ColorHelper.getStatusBarColor(color));
			}
		} catch (Throwable t) {
			Analytics.logException("762", t);
		}
	}

	private void updateTitle() {
		if (actionBar == null) {
			initToolbarViews();
			reportNullActionBar(false, "3");
			if (actionBar == null) {
				reportNullActionBar(false, "4");
				return;
			}
		}
		String title;
		if (selectionMode) {
			if (adapter != null) {
				final int count = adapter.getSelectedCount();
				if (count > 0) {
					title = String.valueOf(count);
					// typeFilterText is only assigned when the filters row is shown, so a null
					// here means the type filter has no visible control and its label goes into
					// the title instead. A selection of 3 with a color filter reads "3 • " plus
					// the color filter string.
					if (typeFilterText == null && shouldShowTypeFilterLabel()) {
						title += " \u2022 " + getTypeFilterLabel();
					}
					if (isColorFilterOn()) {
						title += " \u2022 " +
								ResourceUtils.getString(R.string.color_filter);
					}
					if (favoritesFilterOn) {
						title += " \u2022 " +
								ResourceUtils.getString(R.string.favorites_filter);
					}
				} else {
					title = ResourceUtils.getString(!isAddToSequenceRequest() ?
							R.string.new_sequence_title : R.string.add_to_sequence_title);
				}
			} else {
				reportNullAdapter(false, "41");
				title = ResourceUtils.getString(!isAddToSequenceRequest() ?
						R.string.new_sequence_title : R.string.add_to_sequence_title);
			}
		} else if (adapter != null && hasActiveFilter()) {
			title = ResourceUtils.getFormattedString(R.string.title_tabatas_list_found,
					adapter.a());
			if (typeFilterText == null && shouldShowTypeFilterLabel()) {
				title += " \u2022 " + getTypeFilterLabel();
			}
			if (isColorFilterOn()) {
				title += " \u2022 " +
						ResourceUtils.getString(R.string.color_filter);
			}
			if (favoritesFilterOn) {
				title += " \u2022 " +
						ResourceUtils.getString(R.string.favorites_filter);
			}
		} else if (TabataStorage.getCount() > 0) {
			title = ResourceUtils.getFormattedString(R.string.title_tabatas_list_new_count,
					TabataStorage.getCount());
		} else {
			title = ResourceUtils.getString(R.string.title_tabatas_list_new);
		}
		actionBar.a(title);
	}

	private void applyActionBarColors(final ActionBar actionBar, final int color, final int statusBarColor) {
		if (actionBar != null) {
			// With the custom toolbar container present, the color goes on the container and the
			// toolbar's own background is removed so it does not cover it.
			if (emptyView != null) {
				emptyView.setBackground(new ColorDrawable(color));
				if (toolbar != null && toolbar.getBackground() != null) {
					toolbar.setBackground(null);
				}
			} else {
				actionBar.a(new ColorDrawable(color));
			}
			// Status bar and navigation bar share one color, and the FABs follow the bar color.
			setWindowColors(statusBarColor);
			setFabColors(color);
		} else {
			reportShouldNeverHappen("51");
		}
	}

	/**
	 * Skipped while no activity or window is available.
	 */
	private void setWindowColors(final int statusBarColor) {
		if (s() != null && s().getWindow() != null) {
			s().getWindow().setStatusBarColor(statusBarColor);
			s().getWindow().setNavigationBarColor(statusBarColor);
		}
	}

	private void setFabColors(final int color) {
		// FAB coloring failures are logged under "537" and do not propagate.
		try {
			if (fabMenu != null) {
				fabMenu.a(color, color, fabMenu.getMenuButtonColorRipple(), false);
			}
			if (fabScrollToTop != null) {
				fabScrollToTop.setColorNormal(color);
				fabScrollToTop.setColorPressed(color);
				fabScrollToTop.setColorRipple(fabScrollToTop.getColorRipple());
			}
		} catch (Throwable t) {
			Analytics.logException("537", t);
		}
	}
}
