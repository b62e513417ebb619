package com.lordaria.tabatatimer.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.Unbinder;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.adapter.TabatasListAdapter;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.FitSessionManager;
import com.lordaria.tabatatimer.util.Prefs;
import com.lordaria.tabatatimer.util.PremiumUtils;
import com.lordaria.tabatatimer.util.SoundUtils;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.app.Res;
import com.lordaria.tabatatimer.util.colorpicker.ColorPicker;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerContract;
import com.lordaria.tabatatimer.util.touch.SwipeCallback;
import com.github.clans.fab.FloatingActionMenu;
import java.util.ArrayList;

/**
 * Workout list screen with search, type, color and favorites filters, a selection mode and swipe
 * handling. It is also the sign-in callback for the Fit activity. The update and apply methods
 * below each compare a cached pref value with the live one, act only on a change, and then store
 * the new value.
 */
public class TabatasListFragment extends Fragment implements MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener,
        GoogleFitActivity.SignInFailureCallback, GoogleFitActivity.SignInResultCallback, TabatasListAdapter.OnItemActionListener,
        BackPressHandler, ColorPickerContract.ColorPickedListener {

    private int panelHeight;
    private ActionBar actionBar;
    private View emptyView;
    private TextView emptyText;
    private View filtersPanel;
    private TextView typeFilterLabel;
    private ImageButton colorFilterButton;
    private ImageButton favoritesFilterButton;
    private ImageButton expandButton;
    private Unbinder unbinder;
    private Bundle savedState;
    private int panelTargetHeight;
    private int[] viewLocation;
    private Toolbar toolbar;
    private Drawable originalNavIcon;
    private SearchView searchView;
    private MenuItem typeFilterItem;
    private MenuItem colorFilterItem;
    private TabatasListAdapter adapter;
    private SwipeCallback swipeCallback;

    private boolean selectionMode;
    private int tabatasCount;
    private String searchQuery;
    private ColorPicker colorPicker;
    private boolean favoritesFilterOn;
    private boolean pendingSearchSetup;
    private int listPaddingTop;
    private boolean hasPendingUpdate;
    private Runnable fabActionRunnable;
    private com.a.e infoHint;
    private com.a.e popupHint;
    private com.a.e confirmHint;
    private boolean isPaused;
    private long lastAddedTabataId;
    private Toast toast;
    private long lastBackPressTime;
    private long lastSearchTime;
    private long lastScrollTime;
    private boolean whatsNewDialogShown;
    private boolean canBeHighlighted;
    private com.google.android.play.core.a.b_2 updateManager;
    private com.google.android.play.core.install.b_2 installStateListener;

    @BindView(R.id.fabMenu) FloatingActionMenu fabMenu;

    private int lastScrollPosition;
    /**
     * 0 and -1 are the values the clear and reset methods restore, so they mean that no type or
     * color filter is set.
     */
    private int typeFilter = 0;
    private int colorFilter = -1;

    /**
     * Pref snapshot taken when the fragment is constructed. Each field is compared with the same
     * Prefs getter it was read from, and a change is acted on only once before the field is
     * refreshed.
     */
    private boolean flagWhatsNew = Prefs.isLegacySkipLastRest();
    private boolean flagRating = Prefs.isSkipLastSetRest();
    private boolean flagPromo = Prefs.isSkipLastRestBeforeRestBetweenSets();
    private boolean flagFeedback = Prefs.isLegacyRestBetweenSets();
    private boolean showIntervals = Prefs.isDisableHints();
    private boolean keepScreenOn = Prefs.isDisableWorkoutsAnimation();
    private String languageCode = Prefs.getSoundStream();
    private boolean isCompact = Prefs.isDisableSwipeToDeleteForWorkouts();
    private String sortOrderKey = Prefs.getKeepScreenOn();
    private String sortOrderName = Prefs.getDisableKeyguard();

    @Override
    public void I() {
        super.I();

        Analytics.logScreenView(s(), isAddingToSequence() ? "s_add_to_sequence" : "s_workouts_list");

        // reload the list when an import changed the stored workouts or settings
        if (Prefs.isImportUpdateWorkoutsList() || Prefs.isImportUpdateSettings()) {
            // The workouts-list flag is cleared up front, whichever branch follows. The settings
            // flag is cleared only on the path where the adapter exists.
            Prefs.setImportUpdateWorkoutsList(false);
            if (adapter != null) {
                try {
                    // Selection mode is left before the data is replaced, so swipe, drag and menu
                    // state match the new list.
                    if (selectionMode) {
                        setSelectionMode(false);
                    }

                    if (Prefs.isImportUpdateSettings()) {
                        Prefs.setImportUpdateSettings(false);
                    }

                    adapter.notifyDataChanged();
                    if (isSearchActive()) {
                        resetFilters(); // it will set adapter data
                    } else {
                        // A fresh ArrayList is passed, so the adapter never shares the list object
                        // returned by TabataStorage.
                        adapter.setTabatas(new ArrayList<Tabata>(TabataStorage.getTabatas()), false);
                        updateEmptyView();
                        setEmptyViewVisible(true);
                        refreshOptionsMenu("9");
                    }
                    // The count is re-read after the list is replaced, before the toolbar is
                    // refreshed.
                    tabatasCount = TabataStorage.getCount();
                    refreshToolbarState();

                    scrollToPosition(0);
                } catch (Throwable e) {
                    Analytics.logException("1269", e);
                }
            } else {
                reportNullAdapter(false, "23");
            }
        }
    }

    /**
     * Swaps the navigation icon for a close icon in selection mode and restores it afterwards. The
     * original icon is saved only once, so a repeated call cannot overwrite it with the close
     * icon.
     */
    private void updateNavigationIcon() {
        if (toolbar == null) {
            // The second report is sent only if the toolbar is still missing after
            // ensureToolbar().
            ensureToolbar();
            reportNullActionBar(false, "7");
            if (toolbar == null) {
                reportNullActionBar(false, "8");
                return;
            }
        }
        if (selectionMode) {
            if (originalNavIcon == null && !hasNavigationOverride()) {
                originalNavIcon = toolbar.getNavigationIcon();
            }
            toolbar.setNavigationIcon(Res.getDrawable(R.drawable.ic_action_close));
        } else if (originalNavIcon != null || hasNavigationOverride()) {
            // The saved icon may be null. In that case the icon is cleared rather than kept as the
            // close icon.
            toolbar.setNavigationIcon(originalNavIcon);
            originalNavIcon = null;
        }
    }

    /**
     * The adapter is refreshed when any of the four prefs differs. The cached values are not
     * touched while the adapter is null, so the change is still detected on a later call.
     */
    private void updateAdapterSettings() {
        if (adapter != null
                && (flagWhatsNew != Prefs.isLegacySkipLastRest()
                || flagRating != Prefs.isSkipLastSetRest()
                || flagPromo != Prefs.isSkipLastRestBeforeRestBetweenSets()
                || flagFeedback != Prefs.isLegacyRestBetweenSets())) {
            flagWhatsNew = Prefs.isLegacySkipLastRest();
            flagRating = Prefs.isSkipLastSetRest();
            flagPromo = Prefs.isSkipLastRestBeforeRestBetweenSets();
            flagFeedback = Prefs.isLegacyRestBetweenSets();
            adapter.notifyDataChanged();
        }
    }

    private void updateAnimationSettings() {
        if (showIntervals != Prefs.isDisableHints()) {
            showIntervals = Prefs.isDisableHints();
            updateAnimations();
        }
    }

    private void applyWakeLockSetting() {
        if (keepScreenOn != Prefs.isDisableWorkoutsAnimation()) {
            keepScreenOn = Prefs.isDisableWorkoutsAnimation();

            if (keepScreenOn) {
                // Hints are hidden only when the value turns true. Turning it off does not show
                // them again.
                hideHintsIfNeeded();
            }
        }
    }

    private void applyLanguageChange() {
        if (!languageCode.equals(Prefs.getSoundStream())) {
            languageCode = Prefs.getSoundStream();

            if (s() != null) {
                SoundUtils.setVolumeControlStream(s());
            }
        }
    }

    /**
     * Swiping is allowed only outside selection mode and while the swipe-to-delete-disabled pref
     * is off. Dragging is allowed only outside selection mode and with no active search or filter.
     * setSelectionMode and refreshFabEnabled apply the same rule, so keep all three in sync.
     */
    private void updateSwipeCallback() {
        if (isCompact != Prefs.isDisableSwipeToDeleteForWorkouts()) {
            isCompact = Prefs.isDisableSwipeToDeleteForWorkouts();
            if (swipeCallback != null) {
                swipeCallback.setSwipeEnabled(!selectionMode && !isCompact);
                swipeCallback.setDragEnabled(!selectionMode && !isSearchActive());
            } else {
                reportShouldNeverHappen("9");
            }
        }
    }

    private void applyKeepScreenOn() {
        if (!sortOrderKey.equals(Prefs.getKeepScreenOn())) {
            sortOrderKey = Prefs.getKeepScreenOn();

            if (s() != null && s().getWindow() != null) {
                // Only the all-screens value keeps the screen on. Every other value clears the
                // flag.
                if (Prefs.keepScreenOnAllScreens.equals(sortOrderKey)) {
                    s().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    s().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } else {
                reportNullActivity(false, "4");
            }
        }
    }

    private void applyShowWhenLocked() {
        if (!sortOrderName.equals(Prefs.getDisableKeyguard())) {
            sortOrderName = Prefs.getDisableKeyguard();

            if (s() != null && s().getWindow() != null) {
                if (Prefs.valueDisableKeyguardAllScreens.equals(sortOrderName)) {
                    // Activity.setShowWhenLocked exists from API 27. Older releases need the
                    // window flags instead.
                    if (AppUtils.isOreoMr1OrLater()) {
                        s().setShowWhenLocked(true);
                    } else {
                        s().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                } else {
                    if (AppUtils.isOreoMr1OrLater()) {
                        s().setShowWhenLocked(false);
                    } else {
                        s().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                }
            } else {
                reportNullActivity(false, "9");
            }
        }
    }

    @Override
    public void k() {
        // Popups, snackbars, hints and update state are torn down first. The listeners are then
        // detached so the search view and color picker cannot call back into this fragment.
        dismissUndoSnackbar();
        dismissInfoSnackbar();
        dismissFabMenu();
        dismissPopup();
        dismissConfirmDialog();
        dismissSecondPopup();
        dismissInfoDialog();
        cancelTooltips();
        clearUpdateState();
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
        }
        if (colorPicker != null) {
            colorPicker.setColorPickedListener((ColorPickerContract.ColorPickedListener) null);
        }
        if (originalNavIcon != null || hasNavigationOverride()) {
            if (toolbar == null) {
                ensureToolbar();
                reportNullActionBar(false, "9");
                if (toolbar == null) {
                    reportNullActionBar(false, "10");
                    return;
                }
            }
            // The saved navigation icon is restored here because selection mode may still be on at
            // this point.
            toolbar.setNavigationIcon(originalNavIcon);
        }
        if (getFitActivity() != null) {
            getFitActivity().disconnectClient();
        }
        super.k();
    }

    private void setSelectionMode(boolean selectionMode) {
        // The field is set first, because the swipe rules and the menu refresh below read it.
        this.selectionMode = selectionMode;

        if (fabMenu != null) {
            // The FAB is hidden for the whole time selection mode is on.
            fabMenu.setVisibility(this.selectionMode ? View.GONE : View.VISIBLE);
        }
        if (swipeCallback != null) {
            swipeCallback.setSwipeEnabled(!this.selectionMode && !isCompact);
            swipeCallback.setDragEnabled(!this.selectionMode && !isSearchActive());
        } else {
            reportShouldNeverHappen("52");
        }
        if (adapter != null) {
            adapter.setSelectionMode(selectionMode);
        } else {
            reportNullAdapter(true, "42");
        }

        refreshToolbarState();
        updateNavigationIcon();
        updateFilterLabels();

        // Runs last, so the premium, done and settings items reflect the new mode.
        refreshOptionsMenu("20");
    }

    private void clearSearchState() {
        if (!isSearchAvailable()) {
            return;
        }
        try {
            if (searchView != null) {
                // will fire an event if it was open, thus calling onQueryTextChange(null)
                searchView.setQuery(null, true);
            } else if (adapter != null) {
                // We need to preserve this as we set searchQuery to null for good.
                boolean wasNullOrEmpty = AppUtils.isNullOrEmpty(searchQuery);
                // We need to preserve this before we submit the new list to the adapter,
                // because the method has side effects.
                boolean wasEmpty = adapter.isEmpty();

                // The query is cleared before getFilteredTabatas() rebuilds the list.
                searchQuery = null;
                adapter.setTabatas(getFilteredTabatas(), isSearchActive());
                setEmptyViewVisible(true);
                refreshToolbarState();
                updateEmptyView();
                refreshFabEnabled();
                dismissUndoSnackbar();
                // If the query was already empty, nothing visible changed, so there is no scroll
                // or animator check.
                if (!wasNullOrEmpty) {
                    if (!wasEmpty) {
                        // Scrolling happens only when the list had items before the change.
                        scrollToPositionSafe(0);
                    }
                    scheduleAnimatorCheck();
                }
            } else {
                reportNullAdapter(true, "39");
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("777", e, R.string.message_unknown_error);
        }
    }

    private void clearTypeFilter() {
        if (!isTypeFilterAvailable()) {
            return;
        }
        try {
            if (adapter != null) {
                // We need to preserve this before we submit the new list to the adapter,
                // because the method has side effects.
                boolean wasEmpty = adapter.isEmpty();

                // The type filter is cleared before the list is rebuilt below.
                typeFilter = 0;
                adapter.setTabatas(getFilteredTabatas(), isSearchActive());
                setEmptyViewVisible(true);
                refreshToolbarState();
                updateEmptyView();
                refreshFabEnabled();
                dismissUndoSnackbar();
                if (!wasEmpty) {
                    scrollToPositionSafe(0);
                }
                scheduleAnimatorCheck();
            } else {
                reportNullAdapter(true, "40");
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1621", e, R.string.message_unknown_error);
        }
    }

    private void clearColorFilter() {
        if (!isColorFilterAvailable()) {
            return;
        }
        try {
            if (adapter != null) {
                // We need to preserve this before we submit the new list to the adapter,
                // because the method has side effects.
                boolean wasEmpty = adapter.isEmpty();

                // The color filter is cleared before the list is rebuilt below.
                colorFilter = -1;
                adapter.setTabatas(getFilteredTabatas(), isSearchActive());
                setEmptyViewVisible(true);
                refreshToolbarState();
                updateEmptyView();
                refreshFabEnabled();
                dismissUndoSnackbar();
                if (!wasEmpty) {
                    scrollToPositionSafe(0);
                }
                scheduleAnimatorCheck();
            } else {
                reportNullAdapter(true, "37");
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1431", e, R.string.message_unknown_error);
        }
    }

    private void clearFavoritesFilter() {
        if (!favoritesFilterOn) {
            return;
        }
        try {
            if (adapter != null) {
                // We need to preserve this before we submit the new list to the adapter,
                // because the method has side effects.
                boolean wasEmpty = adapter.isEmpty();

                // The favorites filter is cleared before the list is rebuilt below.
                favoritesFilterOn = false;
                adapter.setTabatas(getFilteredTabatas(), isSearchActive());
                setEmptyViewVisible(true);
                refreshToolbarState();
                updateEmptyView();
                refreshFabEnabled();
                dismissUndoSnackbar();
                if (!wasEmpty) {
                    scrollToPositionSafe(0);
                }
                scheduleAnimatorCheck();
            } else {
                reportNullAdapter(true, "38");
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1523", e, R.string.message_unknown_error);
        }
    }

    private void resetFilters() {
        if (!isSearchActive()) {
            return;
        }
        try {
            if (isSearchAvailable() && searchView != null) {
                // The filter fields are cleared before setQuery, so the reload it triggers sees no
                // filters at all.
                typeFilter = 0;
                colorFilter = -1;
                favoritesFilterOn = false;
                // will fire an event that reloads the list
                searchView.setQuery(null, true);
                refreshOptionsMenu("18");
            } else if (adapter != null) {
                // We need to preserve this before we submit the new list to the adapter,
                // because the method has side effects.
                boolean wasEmpty = adapter.isEmpty();

                typeFilter = 0;
                colorFilter = -1;
                favoritesFilterOn = false;
                searchQuery = null;
                // false is passed directly because every filter has just been cleared.
                adapter.setTabatas(getFilteredTabatas(), false);
                setEmptyViewVisible(true);
                refreshToolbarState();
                updateEmptyView();
                refreshFabEnabled();
                dismissUndoSnackbar();
                if (!wasEmpty) {
                    scrollToPositionSafe(0);
                }
                scheduleAnimatorCheck();

                refreshOptionsMenu("19");
            } else {
                reportNullAdapter(false, "36");
            }
        } catch (Throwable e) {
            Analytics.logException("1432", e);
        }
    }

    private void refreshFabEnabled() {
        if (swipeCallback != null) {
            // Only drag permission depends on the search state. Swipe permission is left unchanged
            // here.
            swipeCallback.setDragEnabled(!selectionMode && !isSearchActive());
        } else {
            reportShouldNeverHappen("10");
        }
    }

    /**
     * The API client is built only once. Both callbacks are registered before connectClient(), so
     * the sign-in outcome always reaches this fragment.
     */
    private void attachFitCallbacks() {
        if (getFitActivity() != null) {
            if (getFitActivity().getApiClient() == null) {
                getFitActivity().buildApiClient();
            }
            getFitActivity().setSignInResultCallback((GoogleFitActivity.SignInResultCallback) this);
            getFitActivity().setSignInFailureCallback((GoogleFitActivity.SignInFailureCallback) this);

            getFitActivity().setCanRetryConnection(true);
            getFitActivity().setShowNetworkErrorDialog(true);
            getFitActivity().connectClient();
        }
    }

    private GoogleFitActivity getFitActivity() {
        // The cast passes null through unchanged. A non-null result of another type throws
        // ClassCastException.
        return ((GoogleFitActivity) s());
    }

    @Override
    public void onSignInResult(boolean connected) {
        // The argument is ignored. Subscribing depends only on the client's own state, checked
        // through g().
        if (getFitActivity() != null && getFitActivity().getApiClient() != null
                && getFitActivity().getApiClient().g()) {
            FitSessionManager.subscribe(getFitActivity().getApiClient());
        }
    }

    @Override
    public void onSignInFailed() {
        // Reuses the result path, which subscribes only if the client turns out usable.
        onSignInResult(false);
        Analytics.logViewItem("c_google_fit_need_ui_sign_in", "s_workouts_list");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 41 is handled. The pending flag is reset for any result code.
        if (requestCode == 41) {
            hasPendingUpdate = false;
            if (resultCode == Activity.RESULT_OK) {
                Analytics.logViewItem("c_update_app_dialog_positive_button", AppUtils.getVersionName());
            } else if (resultCode != Activity.RESULT_CANCELED) {
                Analytics.logViewItem("c_update_app_dialog_result_error", String.valueOf(resultCode));
            }
            // Any result other than OK clears update state and moves the next check 14 ×
            // 86,400,000 ms = 1,209,600,000 ms ahead.
            if (resultCode != Activity.RESULT_OK) {
                clearUpdateState();
                // ask again in 14 days
                Prefs.setNextUpdateCheckTime(System.currentTimeMillis() + 1209600000L);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tabatas_list, menu);
    }

    @Override
    public void a(Menu menu) {
        // Filters exist only for premium users who have at least one workout.
        boolean isPremium = PremiumUtils.isPremium();
        boolean hasTabatas = !TabataStorage.isEmpty();
        boolean filtersShown = Prefs.isFiltersShown();
        if (filtersPanel != null) {
            // An active filter forces the panel open and saves that choice. For example, premium
            // with 5 workouts, the pref off and a color filter set: the panel is shown and the
            // pref becomes true.
            boolean showPanel = isPremium && hasTabatas && (filtersShown || isAnyListFilterActive());
            if (showPanel && !filtersShown) {
                Prefs.setFiltersShown(true);
            } else if (!showPanel && filtersShown) {
                Prefs.setFiltersShown(false);
            }
            filtersPanel.setVisibility(showPanel ? View.VISIBLE : View.GONE);
            // The panel is initialised lazily on its first show. After that, only the type label
            // and icon are refreshed.
            if (showPanel && typeFilterLabel == null) {
                initFiltersPanel();
            } else if (typeFilterLabel != null) {
                typeFilterLabel.setCompoundDrawablesWithIntrinsicBounds(Res.getDrawable(getTypeFilterIcon()), null,
                        null, null);
                typeFilterLabel.setText(getTypeFilterTitle());
            }
        }
        if (menu != null) {
            boolean filtersEnabled = isPremium && hasTabatas;
            // filter actions go to the menu only when there is no filters panel
            boolean filtersInMenu = filtersEnabled && filtersPanel == null;

            MenuItem searchItem = menu.findItem(R.id.menu_search);
            if (searchItem != null) {
                searchItem.setVisible(filtersEnabled);
                if (filtersEnabled) {
                    // The search view is set up only when the adapter and view binding exist.
                    // Otherwise pendingSearchSetup marks it as still to do.
                    if (adapter != null && unbinder != null) {
                        setupSearchView(searchItem);
                    } else {
                        pendingSearchSetup = true;
                    }
                }
            }

            typeFilterItem = menu.findItem(R.id.menu_type_filter);
            if (typeFilterItem != null) {
                typeFilterItem.setVisible(filtersEnabled);
                if (filtersEnabled) {
                    // Without a panel, this item is the type filter itself. With a panel, it shows
                    // or hides the panel.
                    if (filtersPanel == null) {
                        typeFilterItem.setIcon(Res.getDrawable(getTypeFilterIcon()));
                        typeFilterItem.setTitle(R.string.action_type_filter);
                    } else {
                        typeFilterItem.setIcon(Res.getDrawable(filtersShown
                                ? R.drawable.ic_action_filters_hide
                                : R.drawable.ic_action_filters_show));
                        typeFilterItem.setTitle(filtersShown ? R.string.action_filters_hide
                                : R.string.action_filters_show);
                    }
                }
            }

            colorFilterItem = menu.findItem(R.id.menu_color_filter);
            if (colorFilterItem != null) {
                colorFilterItem.setVisible(filtersInMenu);
                if (filtersEnabled) {
                    boolean colorFilterOn = isColorFilterAvailable();
                    Drawable drawable = Res.getDrawable(colorFilterOn
                            ? R.drawable.ic_action_color
                            : R.drawable.ic_action_color_outline);
                    String title = Res.getString(colorFilterOn
                            ? R.string.action_reset_color_filter
                            : R.string.action_color_filter);
                    // The same icon and title go either to the menu item or to the panel button,
                    // depending on where filters live.
                    if (filtersInMenu) {
                        colorFilterItem.setIcon(drawable);
                        colorFilterItem.setTitle(title);
                    } else if (colorFilterButton != null) {
                        colorFilterButton.setImageDrawable(drawable);
                        TooltipCompat.setTooltipText(colorFilterButton, title);
                    }
                }
            }

            MenuItem favoritesItem = menu.findItem(R.id.menu_favorites_filter);
            if (favoritesItem != null) {
                favoritesItem.setVisible(filtersInMenu);
                if (filtersEnabled) {
                    Drawable drawable = Res.getDrawable(favoritesFilterOn
                            ? R.drawable.ic_action_favorite
                            : R.drawable.ic_action_favorite_outline);
                    String title = Res.getString(favoritesFilterOn
                            ? R.string.action_reset_favorites_filter
                            : R.string.action_favorites_filter);
                    if (filtersInMenu) {
                        favoritesItem.setIcon(drawable);
                        favoritesItem.setTitle(title);
                    } else if (favoritesFilterButton != null) {
                        favoritesFilterButton.setImageDrawable(drawable);
                        TooltipCompat.setTooltipText(favoritesFilterButton, title);
                    }
                }
            }

            MenuItem expandItem = menu.findItem(R.id.menu_expand);
            if (expandItem != null) {
                expandItem.setVisible(filtersInMenu);
                if (filtersEnabled) {
                    boolean collapsed = Prefs.isListCollapsed();
                    Drawable drawable = Res.getDrawable(collapsed
                            ? R.drawable.ic_action_expand_more
                            : R.drawable.ic_action_expand_less);
                    String title = Res.getString(collapsed
                            ? R.string.action_expand_more
                            : R.string.action_expand_less);
                    if (filtersInMenu) {
                        expandItem.setIcon(drawable);
                        expandItem.setTitle(title);
                    } else if (expandButton != null) {
                        expandButton.setImageDrawable(drawable);
                        TooltipCompat.setTooltipText(expandButton, title);
                    }
                }
            }

            MenuItem premiumItem = menu.findItem(R.id.menu_get_premium);
            if (premiumItem != null) {
                // The premium item is also hidden in selection mode, where only done is offered.
                premiumItem.setVisible(!selectionMode && !isPremium);
            }
            MenuItem doneItem = menu.findItem(R.id.menu_done);
            if (doneItem != null) {
                doneItem.setVisible(selectionMode);
            }
            MenuItem settingsItem = menu.findItem(R.id.menu_settings);
            if (settingsItem != null) {
                settingsItem.setVisible(!selectionMode);
            }
        }
    }

}
