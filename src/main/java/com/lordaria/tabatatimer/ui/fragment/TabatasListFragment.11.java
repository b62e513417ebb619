package com.lordaria.tabatatimer.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.BaseActivity;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.ui.adapter.TabatasListAdapter;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerDialog;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.github.clans.fab.FloatingActionMenu;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tabatas and tabata sequences.
 */
public class TabatasListFragment extends Fragment implements MenuItem.OnActionExpandListener,
        SearchView.OnQueryTextListener, BaseActivity.Callbacks, BaseActivity.Listener,
        TabatasListAdapter.Listener, BackPressHandler, ColorPickerDialog.OnColorSelectedListener {

    private int state;
    private ActionBar actionBar;
    private View emptyView;
    private TextView emptyText;
    private View filtersView;
    private TextView typeFilterText;
    private ImageButton colorFilterButton;
    private ImageButton favoritesFilterButton;
    private ImageButton resetFiltersButton;
    private Unbinder unbinder;
    private Bundle savedState;
    private int selectedPosition;
    private SearchView searchView;
    private TabatasListAdapter adapter;
    private boolean selectionMode;
    private String searchQuery;
    private boolean searchExpanded;
    private boolean favoritesFilterOn;
    private boolean dialogPending;
    private boolean viewCreated;
    private int lastPosition;
    private boolean needsRefresh;
    private Runnable pendingRunnable;
    private com.a.e actionMode;
    private com.a.e doneTooltip;
    private long lastClickTime;
    @BindView(R.id.fabMenu)
    FloatingActionMenu fabMenu;
    private int scrollOffset;
    private int typeFilter = 0;
    private int colorFilter = -1;

    /**
     * Sets up the search action view and, when restoring saved state with a ready list, re-applies
     * the query, filters and toolbar colours. Failures are logged and swallowed, so the listener
     * may stay unregistered.
     */
    private void setupSearchView(MenuItem searchItem) {
        if (searchItem == null) {
            return;
        }
        try {
            searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                // Set before expandActionView below so that the restore also runs
                // onMenuItemActionExpand and sets searchExpanded.
                searchItem.setOnActionExpandListener(this);
                searchView.setQueryHint(ResourceUtils.getString(R.string.hint_search));
                if (savedState != null && isListReady()) {
                    if (adapter != null) {
                        // Read before expanding, because expanding changes the search state.
                        boolean isSearchExpandedBeforeInflate = isSearching();
                        if (isSearchExpandedBeforeInflate) {
                            searchItem.expandActionView();
                            searchView.setQuery(searchQuery, false);
                        }
                        final ArrayList<Tabata> result = getFilteredTabatas();
                        adapter.setTabatas(result, true);
                        updateEmptyState();
                        updateToolbar();
                        updateFilterFabState();
                        dismissUndoSnackbar();
                        // Bounds check on the restored selection, because the filtered list can be
                        // shorter than when the state was saved. Colour precedence is the selected
                        // card, then the active colour filter, then the defaults.
                        if (actionBar != null && result != null && selectedPosition < result.size()
                                && result.get(selectedPosition) != null) {
                            int colorId = result.get(selectedPosition).colorId;
                            setActionBarColors(actionBar, ColorHelper.getColor(colorId), ColorHelper.getDarkColor(colorId));
                        } else if (actionBar != null && isColorFilterEnabled()) {
                            setActionBarColors(actionBar, ColorHelper.getColor(colorFilter), ColorHelper.getDarkColor(colorFilter));
                        } else {
                            applyDefaultColors(true);
                        }
                        if (isSearchExpandedBeforeInflate) {
                            searchView.clearFocus();
                        }
                    } else {
                        reportNullAdapter(false, "7");
                    }
                }
                // The query listener is registered only after the saved query is restored, so
                // setQuery above does not go through onQueryTextChange, which would reset colours
                // and scroll to the top.
                searchView.setOnQueryTextListener(this);
            }
        } catch (Throwable e) {
            Analytics.logException("763", e);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null) {
            boolean hasSearchQuery = AppUtils.isNotEmpty(newText);
            // True only when both the previous and the new query are non-empty, i.e. an existing
            // search is being refined. In that case the scroll and animator check below are
            // skipped.
            boolean didSearchQueryChange = AppUtils.isNotEmpty(searchQuery) && hasSearchQuery;
            closeFabMenu(false);
            boolean adapterWasEmptyBeforeChange = adapter.isEmpty();
            // Must be stored before getFilteredTabatas, which reads searchQuery.
            searchQuery = newText;
            adapter.setTabatas(getFilteredTabatas(), isListReady());
            applyDefaultColors(true);
            updateEmptyState();
            updateToolbar();
            updateFilterFabState();
            dismissUndoSnackbar();
            if (!didSearchQueryChange) {
                // Jumps to the top only when a search starts or changes to a non-empty query and
                // the list had items to scroll.
                if (!adapterWasEmptyBeforeChange && hasSearchQuery) {
                    scrollToPositionSafe(0);
                }
                scheduleAnimatorCheck();
            }
        } else {
            reportNullAdapter(false, "22");
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (searchView != null) {
            try {
                searchView.clearFocus();
            } catch (Throwable e) {
                Analytics.logException("778", e);
            }
        }
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        Analytics.logItemView("c_filter_workouts_by_text_menu");
        searchExpanded = true;
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing the search field also clears the query and the list it filtered.
        searchExpanded = false;
        resetSearch();
        return true;
    }

    /**
     * Always applies the type filter; filterTabatas(false) is the variant that ignores it.
     */
    private ArrayList<Tabata> getFilteredTabatas() {
        return filterTabatas(true);
    }

    /**
     * Builds the visible list from storage: filters first, then a ranked text search. Null entries
     * are skipped. On any failure it falls back to a copy of the full list.
     */
    private ArrayList<Tabata> filterTabatas(boolean honorTypeFilter) {
        boolean applyTypeFilter = honorTypeFilter && isTypeFilterEnabled();
        boolean isColorFilterEnabled = isColorFilterEnabled();
        boolean isFiltering = isFiltering();
        boolean isSearching = isSearching();
        if (!isFiltering && !isSearching) {
            // A new list, so the adapter never holds the storage's own list object.
            return new ArrayList<>(TabataStorage.getTabatas());
        }
        try {
            final ArrayList<Tabata> filteredResult = new ArrayList<>();
            if (isFiltering) {
                for (Tabata tabata : TabataStorage.getTabatas()) {
                    if (tabata == null) {
                        continue;
                    }
                    // Each active filter must match; a disabled filter passes every tabata.
                    boolean matchesColor = !isColorFilterEnabled || tabata.colorId == this.colorFilter;
                    boolean matchesFavorites = !favoritesFilterOn || tabata.isFavorite;
                    // A sequence can pass the type filter only with value 3. Non-sequences are
                    // split by whether they have intervals.
                    boolean matchesType = !applyTypeFilter;
                    // 3 - sequences, 2 - workouts with intervals, 1 - workouts without intervals
                    if (applyTypeFilter && ((typeFilter == 3 && tabata.hasSequence())
                            || (!tabata.hasSequence()
                            && ((typeFilter == 2 && tabata.hasIntervals())
                                    || (typeFilter == 1 && !tabata.hasIntervals()))))) {
                        matchesType = true;
                    }
                    if (matchesColor && matchesFavorites && matchesType) {
                        filteredResult.add(tabata);
                    }
                }
            }
            // With no search, the filter result is final. When filters match nothing, searching
            // cannot add entries, so the empty list is returned without scanning.
            if (!isSearching || (isFiltering && filteredResult.isEmpty())) {
                return filteredResult;
            }
            ArrayList<Tabata> otherMatches = new ArrayList<>();
            ArrayList<Tabata> exactMatches = new ArrayList<>();
            ArrayList<Tabata> prefixMatches = new ArrayList<>();
            ArrayList<Tabata> wordMatches = new ArrayList<>();
            ArrayList<Tabata> containsMatches = new ArrayList<>();
            // Matching is case-insensitive: both the query and the fields are lower-cased with the
            // default locale.
            final String lowerSearchQuery = searchQuery.toLowerCase();
            // The search narrows the filter result when filters are on, otherwise it scans all
            // stored tabatas.
            List<Tabata> source = isFiltering ? filteredResult : TabataStorage.getTabatas();
            for (Tabata tabata : source) {
                if (tabata == null) {
                    continue;
                }
                // A null title is treated as empty, so it can only match an empty query.
                String lowerTitle = tabata.title != null ? tabata.title.toLowerCase() : "";
                if (lowerTitle.equals(lowerSearchQuery)) {
                    exactMatches.add(tabata);
                } else if (lowerTitle.startsWith(lowerSearchQuery)) {
                    prefixMatches.add(tabata);
                } else if (lowerTitle.contains(lowerSearchQuery)) {
                    boolean matchesWordStart = false;
                    // first try to split by spaces
                    if (lowerTitle.trim().contains(" ")) {
                        String[] words = TextUtils.split(lowerTitle, " ");
                        if (words != null && words.length > 0) {
                            for (String word : words) {
                                if (word != null && word.startsWith(lowerSearchQuery)) {
                                    wordMatches.add(tabata);
                                    matchesWordStart = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!matchesWordStart) {
                        containsMatches.add(tabata);
                    }
                } else if (tabata.sequenceIds != null && tabata.hasSequence()) {
                    if (tabata.notes != null && tabata.hasNotes() && tabata.notes.toLowerCase().contains(lowerSearchQuery)) {
                        otherMatches.add(tabata);
                    } else {
                        for (Long tabataId : tabata.sequenceIds) {
                            if (tabataId != null) {
                                Tabata tabataById = TabataStorage.getTabata(tabataId);
                                if (tabataById != null) {
                                    if (matchesQuery(tabataById, lowerSearchQuery)) {
                                        otherMatches.add(tabata);
                                        break;
                                    }
                                } else {
                                    // Member ids that no longer resolve are reported and skipped;
                                    // the other members are still checked.
                                    reportNullTabata(false, "15");
                                }
                            } else {
                                reportShouldNeverHappen("11");
                            }
                        }
                    }
                } else if (matchesQuery(tabata, lowerSearchQuery)) {
                    otherMatches.add(tabata);
                }
            }
            // Each list is inserted at index 0 in turn, so the last one inserted ends up first.
            // The final order is exact, prefix, word-start, contains, then other matches (notes,
            // descriptions, sequence members), each keeping storage order.
            if (!containsMatches.isEmpty()) {
                otherMatches.addAll(0, containsMatches);
            }
            if (!wordMatches.isEmpty()) {
                otherMatches.addAll(0, wordMatches);
            }
            if (!prefixMatches.isEmpty()) {
                otherMatches.addAll(0, prefixMatches);
            }
            if (!exactMatches.isEmpty()) {
                otherMatches.addAll(0, exactMatches);
            }
            return otherMatches;
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("779", e, R.string.message_unknown_error);
            // A search error shows the whole list rather than an empty one.
            return new ArrayList<>(TabataStorage.getTabatas());
        }
    }

    /**
     * Text match for a single workout (not a sequence) against title, notes and descriptions.
     * lowerQuery must already be lower-case.
     */
    private boolean matchesQuery(Tabata tabata, String lowerQuery) {
        if (tabata == null || lowerQuery == null || tabata.hasSequence()) {
            reportShouldNeverHappen("19." + (tabata == null) + "," + (lowerQuery == null) + ","
                    + tabata.hasSequence());
            return false;
        }
        if (tabata.title != null && tabata.title.toLowerCase().contains(lowerQuery)) {
            return true;
        }
        if (tabata.notes != null && tabata.hasNotes() && tabata.notes.toLowerCase().contains(lowerQuery)) {
            return true;
        }
        // Workouts with intervals search only interval descriptions, and only when storage allows
        // it. Work and rest descriptions are searched only for workouts without intervals.
        if (tabata.intervals != null && tabata.hasIntervals()) {
            if (TabataStorage.canSearchIntervals()) {
                for (Interval interval : tabata.intervals) {
                    if (interval != null && interval.description != null && interval.hasDescription()
                            && interval.description.toLowerCase().contains(lowerQuery)) {
                        return true;
                    }
                }
            }
        } else {
            if (tabata.workDescription != null && tabata.hasWorkDescription()
                    && tabata.workDescription.toLowerCase().contains(lowerQuery)) {
                return true;
            }
            if (tabata.restDescription != null && tabata.hasRestDescription()
                    && tabata.restDescription.toLowerCase().contains(lowerQuery)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Only these items are debounced: those that open a screen, the type popup (when there is
        // no filter row) or the colour picker (when no colour filter is set). Toggles such as
        // favourites and expand are not.
        if (id == R.id.menu_get_premium
                || id == R.id.menu_done
                || (id == R.id.menu_type_filter && filtersView == null)
                || (id == R.id.menu_color_filter && !isColorFilterEnabled())
                || id == R.id.menu_settings) {
            final long now = System.currentTimeMillis();
            // Debounce: the difference is negative for time that has passed, so a value above -500
            // means the previous guarded tap was less than 500 ms ago. Example: last tap at 10000,
            // now 10300, diff -300, so the tap is dropped. The timestamp is updated even for
            // dropped taps, so steady tapping keeps being ignored. A clock that moved backwards
            // gives a positive diff and is dropped too.
            final long diffMillis = lastClickTime - now;
            if (diffMillis > -500) {
                lastClickTime = now;
                reportFastDoubleClick("1");
                return true;
            } else {
                lastClickTime = now;
            }
        }

        switch (id) {
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                } else {
                    reportNullActivity(true, "3");
                }
                return true;
            case R.id.menu_color_filter:
                // Filter and expand items are not expected on an empty list. The menu is rebuilt
                // to resync it.
                if (TabataStorage.isEmpty()) {
                    reportShouldNeverHappen("27");
                    ToastUtils.show(R.string.message_unknown_error);
                    refreshOptionsMenu("5");
                    return true;
                }
                if (adapter == null) {
                    reportNullAdapter(true, "17");
                    return true;
                }
                closeFabMenu(false);
                if (fabMenu != null && !fabMenu.isOpened()) {
                    Analytics.logItemView("c_filter_workouts_by_color_menu");
                    if (isColorFilterEnabled()) {
                        // Pressing the colour item while a filter is set clears it, with no
                        // picker. Otherwise the picker is opened to choose one.
                        resetColorFilter();
                        item.setIcon(ResourceUtils.getDrawable(R.drawable.ic_action_color_outline));
                        item.setTitle(R.string.action_color_filter);
                    } else {
                        showColorFilterPicker();
                    }
                } else {
                    reportIgnoredFabClick("7");
                    return true;
                }
                return true;
            case R.id.menu_done:
                // The done item belongs to selection mode; outside it the menu is stale and gets
                // rebuilt.
                if (selectionMode) {
                    if (isEditingSequence()) {
                        Analytics.logItemView("c_save_new_sequence_menu");
                        saveEditedSequence();
                    } else if (AppPreferences.isSequenceSavingAllowed()) {
                        if (adapter == null || adapter.getTabatas() == null) {
                            reportNullAdapter(true, "20");
                            return true;
                        }
                        final ArrayList<Long> selectedIds = adapter.getSelectedIds();
                        if (selectedIds == null) {
                            reportShouldNeverHappen("31");
                            ToastUtils.show(R.string.message_unknown_error);
                            return true;
                        }
                        Analytics.logViewItem("c_save_new_sequence_menu", String.valueOf(selectedIds.size()));
                        // A new sequence needs at least two selected cards.
                        if (selectedIds.size() < 2) {
                            ToastUtils.show(R.string.new_sequence_not_enough_selected_cards, true);
                            return true;
                        }
                        createSequenceFromSelected();
                    } else {
                        showGetPremiumDialog();
                    }
                } else {
                    reportShouldNeverHappen("30");
                    ToastUtils.show(R.string.message_unknown_error);
                    refreshOptionsMenu("8");
                    return true;
                }
                return true;
            case R.id.menu_expand:
                if (TabataStorage.isEmpty()) {
                    reportShouldNeverHappen("29");
                    ToastUtils.show(R.string.message_unknown_error);
                    refreshOptionsMenu("7");
                    return true;
                }
                if (adapter == null) {
                    reportNullAdapter(true, "19");
                    return true;
                }
                closeFabMenu(false);
                if (fabMenu != null && !fabMenu.isOpened()) {
                    Analytics.logItemView("c_expand_collapse_cards_menu");
                    // Toggles the stored preference, then reads it back so the icon and title
                    // match what was saved.
                    AppPreferences.setCardsCollapsed(!AppPreferences.areCardsCollapsed());
                    adapter.refreshCompactMode();
                    AppUtils.post(this::updateListPadding);
                    boolean isDetailsHidden = AppPreferences.areCardsCollapsed();
                    item.setIcon(ResourceUtils.getDrawable(isDetailsHidden ? R.drawable.ic_action_expand_more : R.drawable.ic_action_expand_less));
                    item.setTitle(isDetailsHidden ? R.string.action_expand_more : R.string.action_expand_less);
                } else {
                    reportIgnoredFabClick("6");
                    return true;
                }
                return true;
            case R.id.menu_favorites_filter:
                if (TabataStorage.isEmpty()) {
                    reportShouldNeverHappen("28");
                    ToastUtils.show(R.string.message_unknown_error);
                    refreshOptionsMenu("6");
                    return true;
                }
                if (adapter == null) {
                    reportNullAdapter(true, "18");
                    return true;
                }
                closeFabMenu(false);
                if (fabMenu != null && !fabMenu.isOpened()) {
                    Analytics.logItemView("c_filter_workouts_by_favorites_menu");
                    // Favourites toggles: the second press clears the filter. The icon and title
                    // below follow the new state.
                    if (favoritesFilterOn) {
                        resetFavoritesFilter();
                    } else {
                        favoritesFilterOn = true;
                        adapter.setTabatas(getFilteredTabatas(), true);
                        applyDefaultColors(true);
                        updateEmptyState();
                        updateToolbar();
                        updateFilterFabState();
                        dismissUndoSnackbar();
                        scheduleAnimatorCheck();
                    }
                    item.setIcon(ResourceUtils.getDrawable(favoritesFilterOn
                            ? R.drawable.ic_action_favorite
                            : R.drawable.ic_action_favorite_outline));
                    item.setTitle(favoritesFilterOn
                            ? R.string.action_reset_favorites_filter
                            : R.string.action_favorites_filter);
                } else {
                    reportIgnoredFabClick("8");
                    return true;
                }
                return true;
            case R.id.menu_get_premium:
                closeFabMenu(false);
                if (fabMenu != null && !fabMenu.isOpened()) {
                    Analytics.logViewItem("c_get_premium_menu",
                            ResourceUtils.getString(R.string.event_started_tabatas_count,
                                    AppPreferences.getStartedTabatasCount()));
                    dialogPending = true;
                    PurchasesActivity.start(t());
                } else {
                    reportIgnoredFabClick("5");
                    return true;
                }
                return true;
            case R.id.menu_settings:
                closeFabMenu(false);
                if (fabMenu != null && !fabMenu.isOpened()) {
                    Analytics.logItemView("c_settings_menu");
                    dialogPending = true;
                    SettingsActivity.start(t());
                } else {
                    reportIgnoredFabClick("15");
                    return true;
                }
                return true;
            case R.id.menu_type_filter:
                if (TabataStorage.isEmpty()) {
                    reportShouldNeverHappen("22");
                    ToastUtils.show(R.string.message_unknown_error);
                    refreshOptionsMenu("4");
                    return true;
                }
                if (adapter == null) {
                    reportNullAdapter(true, "16");
                    return true;
                }
                closeFabMenu(false);
                if (fabMenu != null && !fabMenu.isOpened()) {
                    // Without a filter row the item opens a popup anchored to the menu item's
                    // view. With a filter row it shows or hides that row.
                    if (filtersView == null) {
                        Analytics.logItemView("c_filter_workouts_by_type_menu");
                        if (getActivity() != null) {
                            View typeFilterView = getActivity().findViewById(R.id.menu_type_filter);
                            if (typeFilterView != null) {
                                showTypeFilterPopup(typeFilterView);
                            } else {
                                reportShouldNeverHappen("23");
                                ToastUtils.show(R.string.message_unknown_error);
                            }
                        } else {
                            reportNullActivity(false, "15");
                        }
                    } else {
                        Analytics.logItemView("c_filters_workouts_expand_collapse_menu");
                        boolean isShowing = !AppPreferences.areFiltersVisible();
                        AppPreferences.setFiltersVisible(isShowing);
                        filtersView.setVisibility(isShowing ? View.VISIBLE : View.GONE);
                        if (typeFilterText == null) {
                            // The filter row's child views are bound only on first use.
                            bindFilterViews();
                        }
                        AppUtils.post(this::updateListPadding);
                        // Hiding the filter row also clears any active filter, so no hidden filter
                        // keeps narrowing the list.
                        if (!isShowing && isFiltering()) {
                            // With no search in progress, everything is reset at once. Otherwise
                            // each filter is reset on its own so the search query is kept.
                            if (!searchExpanded && !isSearching()) {
                                resetAllFilters();
                            } else {
                                if (isTypeFilterEnabled()) {
                                    resetTypeFilter();
                                    if (typeFilterText != null) {
                                        typeFilterText.setCompoundDrawablesWithIntrinsicBounds(
                                                ResourceUtils.getDrawable(getTypeFilterIcon()), null, null, null);
                                        typeFilterText.setText(getTypeFilterTitle());
                                    } else {
                                        reportShouldNeverHappen("24");
                                    }
                                }

                                if (isColorFilterEnabled()) {
                                    resetColorFilter();
                                    if (colorFilterButton != null) {
                                        colorFilterButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_action_color_outline));
                                        TooltipCompat.setTooltipText(colorFilterButton,
                                                ResourceUtils.getString(R.string.action_color_filter));
                                    } else {
                                        reportShouldNeverHappen("25");
                                    }
                                }

                                if (favoritesFilterOn) {
                                    resetFavoritesFilter();
                                    if (favoritesFilterButton != null) {
                                        favoritesFilterButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_action_favorite_outline));
                                        TooltipCompat.setTooltipText(favoritesFilterButton,
                                                ResourceUtils.getString(R.string.action_favorites_filter));
                                    } else {
                                        reportShouldNeverHappen("26");
                                    }
                                }
                            }
                        }
                        item.setIcon(ResourceUtils.getDrawable(isShowing
                                ? R.drawable.ic_action_filters_hide
                                : R.drawable.ic_action_filters_show));
                        item.setTitle(isShowing
                                ? R.string.action_filters_hide
                                : R.string.action_filters_show);
                    }
                } else {
                    reportIgnoredFabClick("9");
                    return true;
                }
                return true;
            default:
                closeFabMenu(false);
                if (fabMenu != null && !fabMenu.isOpened()) {
                    // Unhandled items reach the superclass only when the FAB menu is closed.
                    return super.onOptionsItemSelected(item);
                }
                return true;
        }
    }

    /**
     * Rebuilds the options menu so item visibility matches the current state. secondId is only
     * appended to the report tag.
     */
    private void refreshOptionsMenu(String secondId) {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        } else {
            reportNullActivity(false, "8." + secondId);
        }
    }

}
