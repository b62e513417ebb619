package com.lordaria.tabatatimer.ui.fragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.Unbinder;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.adapter.TabatasListAdapter;
import com.lordaria.tabatatimer.ui.dialog.CustomIntervalsCyclesDialog;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerContract;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerDialog;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.Toasts;
import com.github.clans.fab.FloatingActionMenu;
import java.util.ArrayList;
import java.util.List;

/**
 * A workout list with type, color and favorites filters. Each filter change rebuilds the adapter
 * items from getFilteredTabatas() and then refreshes the empty view, counter, menu, FAB and filter
 * panel.
 */
public class TabatasListFragment extends Fragment implements
        MenuItem.OnActionExpandListener,
        SearchView.b_2,
        GoogleFitActivity.SignInFailureCallback,
        GoogleFitActivity.SignInResultCallback,
        TabatasListAdapter.OnItemActionListener,
        BackPressHandler,
        ColorPickerContract.ColorPickedListener {

   private static final String TAG_COLOR_PICKER = "tag_color_picker";

   // type filter values
   private static final int ALL = 0;
   private static final int SIMPLE = 1;
   private static final int CUSTOM_INTERVALS = 2;
   private static final int SEQUENCES = 3;

   @BindView(R.id.fabMenu)
   FloatingActionMenu fabMenu;

   private Unbinder unbinder;
   private Bundle savedState;

   private int state;

   private TabatasListAdapter adapter;
   private View emptyView;
   private View emptyListView;
   private TextView headerText;

   private MenuItem searchMenuItem;
   private MenuItem searchMenuItem2;
   private TextView typeFilterText;
   /**
    * One of ALL, SIMPLE, CUSTOM_INTERVALS or SEQUENCES.
    */
   private int typeFilter = ALL;

   private ImageButton colorFilterButton;
   /**
    * Stays -1 until a color is picked.
    */
   private int colorFilter = -1;
   private ColorPickerDialog colorPicker;

   private ImageButton favoritesButton;
   private boolean favoritesFilterOn;

   private ImageButton expandCollapseButton;

   private Runnable fabActionRunnable;

   private int selectedPosition;
   private int columnCount;

   private AlertDialog infoDialog;
   private PopupMenuWrapper overflowHintOverlay;

   private ActionBar actionBar;

   /**
    * Shared by the type and color filter menus for the 500 ms tap debounce.
    */
   private long lastClickTime;

   private boolean isPaused;
   private boolean hasPendingUpdate;

   private int lastPosition;

   private com.a.e guide;

   @Override
   public void onColorSelected(int color) {
      if (adapter != null) {
         closeSearch(false);

         // Stores an index from ColorHelper.indexOfBgColor, not the ARGB color.
         colorFilter = ColorHelper.indexOfBgColor(color);

         adapter.setItems(getFilteredTabatas(), true);
         updateListVisibility(true);
         updateEmptyView();
         updateCounter();
         invalidateMenu();
         updateFab();

         Drawable icon = ResourceUtils.getDrawable(R.drawable.ic_action_color);
         String label = ResourceUtils.getString(R.string.action_reset_color_filter);

         if (colorFilterButton != null) {
            colorFilterButton.setImageDrawable(icon);
            TooltipCompat.setTooltipText(colorFilterButton, label);
         } else {
            // Without the filters panel, the menu item carries the reset icon and label instead.
            // If neither exists, the panel is rebuilt when possible, and a missing menu item is
            // reported as an invalid state.
            if (searchMenuItem2 != null) {
               searchMenuItem2.setIcon(icon);
               searchMenuItem2.setTitle(label);
            } else {
               logError("20");
               if (colorFilterButton == null && emptyListView != null) {
                  setupFiltersPanel();
               }
               if (searchMenuItem2 == null) {
                  handleInvalidState("3");
               }
            }
         }

         updateFiltersState();
      } else {
         // With no adapter the selected color is dropped, and only a reload is requested.
         reloadAdapter(true, "8");
      }
   }


   private void showEnableCyclesDialog() {
      try {
         Analytics.logItemView("c_enable_cycles_for_custom_intervals_dialog_shown");

         // The preference is cleared before the dialog is shown, so a failure to show still keeps
         // it from being offered again.
         AppPreferences.setShowEnableCyclesDialog(null, false);
         CustomIntervalsCyclesDialog.newInstance().show(y(), null);
      } catch (Throwable e) {
         Analytics.logExceptionWithResId("1079", e, R.string.message_unknown_error);
      }
   }

   private void showTypeFilterMenu() {
      final long time = System.currentTimeMillis();
      // ignore repeated taps within 500 ms
      if (lastClickTime > time - 500) {
         lastClickTime = time;
         logFastClick("4");
         return;
      }
      lastClickTime = time;

      // Guards run in a fixed order: storage state first, then the adapter, then closing search. A
      // null adapter triggers a reload, and the tap is dropped.
      if (TabataStorage.isEmpty2()) {
         logError("44");
         Toasts.show(R.string.message_unknown_error);
         handleInvalidState("15");
         return;
      }

      if (adapter == null) {
         reloadAdapter(true, "34");
         return;
      }

      closeSearch(false);

      // The menu opens only when fabMenu exists and fabMenu.c() returns false. Otherwise the tap
      // is logged and ignored.
      if (fabMenu != null && !fabMenu.c()) {
         Analytics.logItemView("c_filter_workouts_by_type_menu");

         if (typeFilterText != null) {
            showTypeFilterPopup(typeFilterText);
         } else {
            logError("45");
            Toasts.show(R.string.message_unknown_error);
            if (emptyListView != null) {
               setupFiltersPanel();
            }
         }
      } else {
         logActionIgnored("11");
      }
   }

   private void showColorFilterMenu() {
      // Only turning the color filter on is debounced, so a tap that resets an active color filter
      // always goes through. The 500 ms window shares lastClickTime with the type menu.
      if (!isColorFilterOn()) {
         final long time = System.currentTimeMillis();
         // ignore repeated taps within 500 ms
         if (lastClickTime > time - 500) {
            lastClickTime = time;
            logFastClick("5");
            return;
         }
         lastClickTime = time;
      }

      if (TabataStorage.isEmpty2()) {
         logError("38");
         Toasts.show(R.string.message_unknown_error);
         handleInvalidState("12");
         return;
      }

      if (adapter == null) {
         reloadAdapter(true, "31");
         return;
      }

      closeSearch(false);

      if (fabMenu != null && !fabMenu.c()) {
         Analytics.logItemView("c_filter_workouts_by_color_menu");

         if (colorFilterButton != null) {
            // An active color filter is reset in place, and no picker opens. The outline icon
            // marks the filter as off.
            if (isColorFilterOn()) {
               resetColorFilter();
               colorFilterButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_action_color_outline));
               TooltipCompat.setTooltipText(colorFilterButton, ResourceUtils.getString(R.string.action_color_filter));
            } else {
               showColorPicker();
            }
         } else {
            logError("39");
            Toasts.show(R.string.message_unknown_error);
            if (emptyListView != null) {
               setupFiltersPanel();
            }
         }
      } else {
         logActionIgnored("7");
      }
   }

   /**
    * Unlike the type and color filters, this toggle has no tap debounce.
    */
   private void toggleFavoritesFilter() {
      if (TabataStorage.isEmpty2()) {
         logError("42");
         Toasts.show(R.string.message_unknown_error);
         handleInvalidState("14");
         return;
      }

      if (adapter == null) {
         reloadAdapter(true, "33");
         return;
      }

      closeSearch(false);

      if (fabMenu != null && !fabMenu.c()) {
         Analytics.logItemView("c_filter_workouts_by_favorites_menu");

         if (favoritesFilterOn) {
            resetFavoritesFilter();
         } else {
            favoritesFilterOn = true;

            adapter.setItems(getFilteredTabatas(), true);
            updateListVisibility(true);
            updateEmptyView();
            updateCounter();
            invalidateMenu();
            updateFab();
            updateFiltersState();
         }

         // The icon and tooltip follow favoritesFilterOn as it stands after either branch above.
         if (favoritesButton != null) {
            favoritesButton.setImageDrawable(ResourceUtils.getDrawable(
                  favoritesFilterOn ? R.drawable.ic_action_favorite : R.drawable.ic_action_favorite_outline));

            TooltipCompat.setTooltipText(favoritesButton,
                  ResourceUtils.getString(favoritesFilterOn ? R.string.action_reset_favorites_filter : R.string.action_favorites_filter));
         } else {
            logError("43");
            Toasts.show(R.string.message_unknown_error);
            if (emptyListView != null) {
               setupFiltersPanel();
            }
         }
      } else {
         logActionIgnored("8");
      }
   }

   private void toggleExpandCollapse() {
      if (TabataStorage.isEmpty2()) {
         logError("40");
         Toasts.show(R.string.message_unknown_error);
         handleInvalidState("13");
         return;
      }

      if (adapter == null) {
         reloadAdapter(true, "32");
         return;
      }

      closeSearch(false);

      if (fabMenu != null && !fabMenu.c()) {
         Analytics.logItemView("c_expand_collapse_cards_menu");

         // The name reads inverted against the code: it is true when the cards are currently
         // expanded, and it becomes the new collapsed value. When true, the button switches to
         // expand_more.
         final boolean isExpanding = !AppPreferences.isCardsCollapsed();
         AppPreferences.setCardsCollapsed(isExpanding);

         adapter.refreshCards();

         // Restoring the scroll position goes through AppUtils.post, so it runs after refreshCards
         // has returned rather than inside this handler.
         AppUtils.post(() -> restoreScrollPosition());

         if (expandCollapseButton != null) {
            expandCollapseButton.setImageDrawable(ResourceUtils.getDrawable(
                  isExpanding ? R.drawable.ic_action_expand_more : R.drawable.ic_action_expand_less));

            TooltipCompat.setTooltipText(expandCollapseButton,
                  ResourceUtils.getString(isExpanding ? R.string.action_expand_more : R.string.action_expand_less));
         } else {
            logError("41");
            Toasts.show(R.string.message_unknown_error);
            if (emptyListView != null) {
               setupFiltersPanel();
            }
         }
      } else {
         logActionIgnored("14");
      }
   }

   private void showColorPicker() {
      try {
         createColorPicker().show(y(), TAG_COLOR_PICKER);
      } catch (Throwable e) {
         Analytics.logExceptionWithResId("1430", e, R.string.message_unknown_error);
      }
   }

   private ColorPickerDialog createColorPicker() {
      // Counts come from the filtered list, so the picker shows how many items of each color
      // remain under the other active filters.
      final List<Tabata> tabatas = getFilteredTabatas();
      // allCount includes null entries and colorIds outside 0..15, so it can exceed the sum of the
      // sixteen per-color counts.
      final int allCount = tabatas.size();
      int count0 = 0;
      int count1 = 0;
      int count2 = 0;
      int count3 = 0;
      int count4 = 0;
      int count5 = 0;
      int count6 = 0;
      int count7 = 0;
      int count8 = 0;
      int count9 = 0;
      int count10 = 0;
      int count11 = 0;
      int count12 = 0;
      int count13 = 0;
      int count14 = 0;
      int count15 = 0;

      for (Tabata tabata : tabatas) {
         if (tabata == null) continue;

         switch (tabata.colorId) {
            case 0:
               count0++;
               break;
            case 1:
               count1++;
               break;
            case 2:
               count2++;
               break;
            case 3:
               count3++;
               break;
            case 4:
               count4++;
               break;
            case 5:
               count5++;
               break;
            case 6:
               count6++;
               break;
            case 7:
               count7++;
               break;
            case 8:
               count8++;
               break;
            case 9:
               count9++;
               break;
            case 10:
               count10++;
               break;
            case 11:
               count11++;
               break;
            case 12:
               count12++;
               break;
            case 13:
               count13++;
               break;
            case 14:
               count14++;
               break;
            case 15:
               count15++;
               break;
         }
      }

      // a count is shown only for colors that are in use
      String[] titles = new String[16];
      titles[0] = count0 > 0 ? String.valueOf(count0) : null;
      titles[1] = count1 > 0 ? String.valueOf(count1) : null;
      titles[2] = count2 > 0 ? String.valueOf(count2) : null;
      titles[3] = count3 > 0 ? String.valueOf(count3) : null;
      titles[4] = count4 > 0 ? String.valueOf(count4) : null;
      titles[5] = count5 > 0 ? String.valueOf(count5) : null;
      titles[6] = count6 > 0 ? String.valueOf(count6) : null;
      titles[7] = count7 > 0 ? String.valueOf(count7) : null;
      titles[8] = count8 > 0 ? String.valueOf(count8) : null;
      titles[9] = count9 > 0 ? String.valueOf(count9) : null;
      titles[10] = count10 > 0 ? String.valueOf(count10) : null;
      titles[11] = count11 > 0 ? String.valueOf(count11) : null;
      titles[12] = count12 > 0 ? String.valueOf(count12) : null;
      titles[13] = count13 > 0 ? String.valueOf(count13) : null;
      titles[14] = count14 > 0 ? String.valueOf(count14) : null;
      titles[15] = count15 > 0 ? String.valueOf(count15) : null;

      // The created dialog is kept in colorPicker as well as returned.
      colorPicker = ColorPickerDialog.newInstance(R.string.color_filter_with_count,
            allCount, ColorHelper.getBgColors(), titles, -1, 4);
      colorPicker.setListener(this);

      return colorPicker;
   }

   private void showTypeFilterPopup(View view) {
      try {
         overflowHintOverlay = new PopupMenuWrapper(
               new ContextThemeWrapper(view.getContext(), R.style.AppThemeWithAppTextColor), view, Gravity.START);
         overflowHintOverlay.getMenuInflater().inflate(R.menu.menu_type_filter, overflowHintOverlay.getMenu());

         // Counts use getTabatas(false), not getFilteredTabatas(). Nulls add to allCount but to no
         // category.
         List<Tabata> tabatas = getTabatas(false);
         int allCount = tabatas.size();
         int simpleCount = 0;
         int customIntervalsCount = 0;
         int sequencesCount = 0;

         for (Tabata tabata : tabatas) {
            if (tabata == null) continue;

            // An item with a sequence counts only as a sequence, even if it also has intervals.
            // Simple means neither.
            if (tabata.hasSequence()) {
               sequencesCount++;
               continue;
            }

            if (tabata.hasIntervals()) {
               customIntervalsCount++;
               continue;
            }

            simpleCount++;
         }

         MenuItem itemAll = overflowHintOverlay.getMenu().findItem(R.id.menu_all);
         if (itemAll != null) {
            itemAll.setTitle(ResourceUtils.getString(R.string.type_filter_all_with_count, new Object[]{allCount}));
         } else {
            logError("58");
         }

         MenuItem itemSimple = overflowHintOverlay.getMenu().findItem(R.id.menu_simple);
         if (itemSimple != null) {
            itemSimple.setTitle(ResourceUtils.getString(R.string.type_filter_simple_with_count, new Object[]{simpleCount}));
         } else {
            logError("59");
         }

         MenuItem itemCustomIntervals = overflowHintOverlay.getMenu().findItem(R.id.menu_custom_intervals);
         if (itemCustomIntervals != null) {
            itemCustomIntervals.setTitle(ResourceUtils.getString(R.string.type_filter_custom_intervals_with_count, new Object[]{customIntervalsCount}));
         } else {
            logError("60");
         }

         MenuItem itemSequences = overflowHintOverlay.getMenu().findItem(R.id.menu_sequences);
         if (itemSequences != null) {
            itemSequences.setTitle(ResourceUtils.getString(R.string.type_filter_sequences_with_count, new Object[]{sequencesCount}));
         } else {
            logError("61");
         }

         // Returns true only when an item was handled. An unknown id, or a blocked fabMenu.c()
         // check, returns false.
         overflowHintOverlay.setOnMenuItemClickListener(item -> selectTypeFilter(item));
         overflowHintOverlay.show();
      } catch (Throwable e) {
         Analytics.logException("1172", e);
         // Any failure building or showing the popup falls back to a plain list dialog with the
         // same counts.
         showTypeFilterDialog();
      }
   }

   private boolean selectTypeFilter(MenuItem item) {
      closeSearch(false);
      dismissHints();

      if (fabMenu != null && !fabMenu.c()) {
         switch (item.getItemId()) {
            case R.id.menu_all:
               setTypeFilter(ALL);
               break;
            case R.id.menu_simple:
               setTypeFilter(SIMPLE);
               break;
            case R.id.menu_custom_intervals:
               setTypeFilter(CUSTOM_INTERVALS);
               break;
            case R.id.menu_sequences:
               setTypeFilter(SEQUENCES);
               break;
            default:
               logError("62");
               return false;
         }
      } else {
         logActionIgnored("10");
         return false;
      }

      return true;
   }

   private void showTypeFilterDialog() {
      try {
         List<Tabata> tabatas = getTabatas(false);
         int allCount = tabatas.size();
         int simpleCount = 0;
         int customIntervalsCount = 0;
         int sequencesCount = 0;

         for (Tabata tabata : tabatas) {
            if (tabata == null) continue;

            if (tabata.hasSequence()) {
               sequencesCount++;
               continue;
            }

            if (tabata.hasIntervals()) {
               customIntervalsCount++;
               continue;
            }

            simpleCount++;
         }

         final ArrayList<String> items = new ArrayList<>();
         items.add(ResourceUtils.getString(R.string.type_filter_all_with_count, new Object[]{allCount}));
         items.add(ResourceUtils.getString(R.string.type_filter_simple_with_count, new Object[]{simpleCount}));
         items.add(ResourceUtils.getString(R.string.type_filter_custom_intervals_with_count, new Object[]{customIntervalsCount}));
         items.add(ResourceUtils.getString(R.string.type_filter_sequences_with_count, new Object[]{sequencesCount}));

         // The same array is passed to the click handler, so the index it receives addresses these
         // titles.
         final String[] titles = items.toArray(new String[0]);

         infoDialog = new AlertDialog.Builder(r(), R.style.DialogStyleWithAppTextColor)
               .setTitle(R.string.action_type_filter)
               .setItems(titles, (dialog, which) -> onTypeFilterDialogItem(titles, dialog, which))
               .create();

         infoDialog.show();
      } catch (Throwable e) {
         Analytics.logExceptionWithResId("1618", e, R.string.message_unknown_error);
      }
   }

   /**
    * Titles are matched back to a filter by lowercase prefix, so each type_filter_* string must be
    * a lowercase prefix of its matching *_with_count title. Checks run in order, so an earlier
    * prefix that also starts a later title wins.
    */
   private void onTypeFilterDialogItem(String[] items, DialogInterface dialog, int which) {
      try {
         // `which` is the tapped row's index in titles. toLowerCase uses the default locale.
         String selected = items[which].toLowerCase();

         if (AppUtils.isEmpty(selected)) {
            logError("57");
            return;
         }

         if (selected.startsWith(ResourceUtils.getString(R.string.type_filter_all))) {
            setTypeFilter(ALL);
         } else if (selected.startsWith(ResourceUtils.getString(R.string.type_filter_simple))) {
            setTypeFilter(SIMPLE);
         } else if (selected.startsWith(ResourceUtils.getString(R.string.type_filter_custom_intervals))) {
            setTypeFilter(CUSTOM_INTERVALS);
         } else if (selected.startsWith(ResourceUtils.getString(R.string.type_filter_sequences))) {
            setTypeFilter(SEQUENCES);
         } else {
            logError("56");
         }
      } catch (Throwable e) {
         Analytics.logExceptionWithResId("414", e, R.string.message_unknown_error);
      }
   }

   private void setTypeFilter(int filter) {
      if (adapter != null) {
         closeSearch(false);

         // Captured before the filter changes. Scrolling to the top happens only if the list had
         // items before and search is closed.
         boolean wasEmpty = adapter.isEmpty();

         this.typeFilter = filter;

         // Unlike the color and favorites paths, which always pass true, this passes
         // hasActiveFilter(), so choosing ALL with no other filter passes false.
         adapter.setItems(getFilteredTabatas(), hasActiveFilter());
         updateListVisibility(true);
         updateEmptyView();
         updateCounter();
         invalidateMenu();
         updateFab();

         Drawable icon = ResourceUtils.getDrawable(getTypeFilterIconRes());

         if (typeFilterText != null) {
            typeFilterText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            typeFilterText.setText(getTypeFilterTitle());
         } else {
            // Same fallback as the color filter: the menu item stands in when the panel's type
            // label is absent.
            if (searchMenuItem != null) {
               searchMenuItem.setIcon(icon);
               searchMenuItem.setTitle(R.string.action_type_filter);
            } else {
               logError("46");
               if (typeFilterText == null && emptyListView != null) {
                  setupFiltersPanel();
               }
               if (searchMenuItem == null) {
                  handleInvalidState("16");
               }
            }
         }

         if (!wasEmpty && !isSearchOpened()) {
            scrollToPosition(0);
         }

         updateFiltersState();
      } else {
         reloadAdapter(true, "35");
      }
   }

}
