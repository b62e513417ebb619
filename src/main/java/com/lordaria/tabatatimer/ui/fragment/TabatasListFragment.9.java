package com.lordaria.tabatatimer.ui.fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.adapter.TabatasListAdapter;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.FitSessionManager;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerContract;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerDialog;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ThreadUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TabatasListFragment extends Fragment implements MenuItem.OnActionExpandListener,
      SearchView.OnQueryTextListener, GoogleFitActivity.SignInFailureCallback, GoogleFitActivity.SignInResultCallback,
      TabatasListAdapter.OnItemActionListener, BackPressHandler, ColorPickerContract.ColorPickedListener {

   @BindView(R.id.recyclerView) RecyclerView recyclerView;
   @BindView(R.id.snackbarContainer) CoordinatorLayout snackbarContainer;
   private TabatasListAdapter adapter;
   private View emptyView;
   private SearchView searchView;
   private MenuItem searchMenuItem;
   private com.a.e actionMode;
   private PopupMenuWrapper overflowHintOverlay;
   private int selectedPosition;
   private Snackbar undoSnackbar;
   private Snackbar infoSnackbar;
   private androidx.appcompat.app.b_2 confirmDialog;
   private boolean dialogPending;
   private PopupMenuWrapper popup;
   private ColorPickerDialog colorPicker;
   private int state;
   private boolean hasPendingUpdate;
   private androidx.appcompat.app.b_2 infoDialog;
   private boolean isPaused;
   private Runnable fabActionRunnable;
   private long lastMenuClickTime;
   private long lastClickTime;
   private long lastBackPressTime;
   private Toast exitToast;
   private int tabatasCount;
   private com.a.e enterAnimator;
   private com.a.e doneTooltip;
   private boolean undoPending;
   private boolean dialogsChecked;
   private boolean adapterDirty;
   private int columnCount;
   private boolean demoWorkoutStarted;
   private long lastClickTime2;
   private com.google.android.play.core.a.b_2 appUpdateManager;
   private com.google.android.play.core.install.b_2 installStateListener;
   private TextView typeFilterText;

   @Override public void onItemRemoved(Tabata tabata, int position, int index) {
      try {

         Analytics.logItemView("c_workout_dismiss");

         tabatasCount = TabataStorage.getCount();
         // A count of 0 means the last stored workout was just removed. While filtering, the empty
         // view is shown instead of refreshing the menu.
         if (tabatasCount == 0 && searchView != null) {
            if (isFiltering()) {
               showEmptyView();
            } else {
               refreshOptionsMenu("11");
            }
         }

         if (tabata == null) {
            reportNullTabata(true, "7");
            return;
         }

         // Without an adapter no undo snackbar is shown, so the sequence and selection cleanup
         // that showUndoSnackbar would do is done here directly.
         if (adapter == null) {
            reportNullAdapter(true, "29");
            removeFromSequences(tabata.id);
            applySelectedTabata(tabata.id);
            return;
         }

         adapter.removeItem(position);
         showUndoSnackbar(tabata, position, index);
         updateEmptyView();

         updateTabatasCount();
         // While filtering, the adapter list is rebuilt from storage so the removal is reflected
         // in the filtered view.
         if (isFiltering()) {
            if (adapter != null) {
               adapter.setTabatas(getFilteredTabatas(), true);
               updateRecyclerView(true);
               updateTabatasCount();
            } else {
               reportNullAdapter(false, "30");
            }
         } else if (position == selectedPosition) {
            updateRecyclerView(true);
         }
      } catch (Throwable t) {
         Analytics.logExceptionWithResId("685", t, R.string.message_unknown_error);
      }
   }

   @Override public void onItemMoved(int from, int to) {
      // Rebinds the list only when the move touches the row stored in selectedPosition, so that
      // row's look follows its new place.
      if (from == selectedPosition || to == selectedPosition) {
         updateRecyclerView(true);
      }
   }

   private void showUndoSnackbar(Tabata tabata, int position, int index) {
      if (tabata == null) {
         reportNullTabata(false, "8");
         return;
      }

      // This cleanup runs before the snackbar exists. Undo later re-inserts only the workout
      // itself: ids removed from sequences, dropped sequences and the cleared selection are not
      // put back.
      removeFromSequences(tabata.id);
      applySelectedTabata(tabata.id);

      try {
         // When infoSnackbar.h() is true, no undo snackbar is offered, yet the cleanup above has
         // already run.
         if (infoSnackbar != null && infoSnackbar.h()) {
            return;
         }

         undoSnackbar = Snackbar
               .a(snackbarContainer,
                     ResourceUtils.getString(R.string.tabata_undo_title, tabata.title), Snackbar.LENGTH_LONG);
         undoSnackbar.e().setBackgroundColor(ColorHelper.getColor(tabata.colorId));
         undoSnackbar.a(R.string.action_undo, v -> undoDelete(position, index, tabata, v))
               .e(Color.WHITE)
               .f();
         // Each new snackbar re-arms undo. undoDelete sets this to true on the first click, so a
         // second click on the same action is reported and ignored.
         undoPending = false;

         if (adapter == null) {
            reportNullAdapter(false, "48");
            return;
         }

         // the removed item was the last one: scroll to the end of the list
         if (adapter.getItemCount() > 0 && adapter.getItemCount() == position) {
            // Posted so the scroll happens after the current pass. Here position equals the new
            // item count, the index just past the end of the list.
            ThreadUtils.post(() -> scrollToPosition2(position));
         }
      } catch (Throwable t) {
         Analytics.logException("185", t);
      }
   }

   private void undoDelete(int position, int index, Tabata tabata, View v) {
      try {
         if (undoPending) {
            reportFastUndoDoubleClick("1");
            return;
         }
         if (adapter == null || adapter.getTabatas() == null) {
            reportNullAdapter(true, "47");
            return;
         }

         Analytics.logItemView("c_workout_delete_undo");

         undoPending = true;
         // Clamps the old adapter position to the current end of the list. For example, position 4
         // with 3 rows left becomes 3 and the item is appended.
         if (position > adapter.getItemCount()) {
            position = adapter.getItemCount() > 0 ? adapter.getItemCount() : 0;
         }
         // Clamps the storage index the same way. A negative value is inserted at 0 below.
         if (index > TabataStorage.getCount()) {
            index = TabataStorage.getCount() > 0 ? TabataStorage.getCount() : 0;
         }

         // Storage is updated first so that tabatasCount and the filter pass below see the
         // restored workout.
         TabataStorage.insert(tabata, index < 0 ? 0 : index, true);
         tabatasCount = TabataStorage.getCount();

         adapter.getTabatas().add(position >= 0 ? position : 0, tabata);
         adapter.notifyItemInserted(position >= 0 ? position : 0);
         updateEmptyView();

         updateTabatasCount();
         // A count of 1 right after the insert means the list was empty before this undo.
         if (tabatasCount == 1 && searchView != null) {
            if (isFiltering()) {
               showEmptyView();
            } else {
               refreshOptionsMenu("21");
            }
         }

         if (isFiltering()) {
            adapter.setTabatas(getFilteredTabatas(), true);
            updateRecyclerView(true);
            updateTabatasCount();
         } else if (position == selectedPosition) {
            updateRecyclerView(true);
         }
         if (recyclerView != null) {
            // Uses the same non-negative position the item was inserted at.
            recyclerView.d(position < 0 ? 0 : position);
         }
      } catch (Throwable t) {
         Analytics.logExceptionWithResId("184", t, R.string.message_unknown_error);
      }
   }

   private void scrollToPosition2(int position) {
      if (recyclerView != null) {
         recyclerView.d(position);
      }
   }

   private void dismissUndoSnackbar() {
      // The dismiss helpers act only when their target is present and showing. A failure is logged
      // and not rethrown, so one of them failing does not stop the caller.
      if (undoSnackbar != null && undoSnackbar.h()) {
         try {
            undoSnackbar.g();
         } catch (Throwable t) {
            Analytics.logException("550", t);
         }
      }
   }

   private void dismissInfoSnackbar() {
      if (infoSnackbar != null && infoSnackbar.h()) {
         try {
            infoSnackbar.g();
         } catch (Throwable t) {
            Analytics.logException("1405", t);
         }
      }
   }

   private void dismissPopup() {
      if (popup != null && popup.isShowing()) {
         try {
            popup.dismiss();
         } catch (Throwable t) {
            Analytics.logException("616", t);
         }
      }
   }

   private void dismissConfirmDialog() {
      if (confirmDialog != null && confirmDialog.isShowing()) {
         try {
            confirmDialog.dismiss();
         } catch (Throwable t) {
            Analytics.logException("678", t);
         }
      }
   }

   private void dismissSecondPopup() {
      if (overflowHintOverlay != null && overflowHintOverlay.isShowing()) {
         try {
            overflowHintOverlay.dismiss();
         } catch (Throwable t) {
            Analytics.logException("1619", t);
         }
      }
   }

   private void dismissInfoDialog() {
      if (infoDialog != null && infoDialog.isShowing()) {
         try {
            infoDialog.dismiss();
         } catch (Throwable t) {
            Analytics.logException("1620", t);
         }
      }
   }

   /**
    * Strips the deleted id from every sequence in storage. A sequence left with fewer than 2 ids
    * is deleted as a whole. One that still has 2 or more is saved back at its own storage index.
    * Storage is walked by index, so the index i passed to update matches the list that was read.
    */
   private void removeFromSequences(long id) {
      try {

         List<Tabata> sequences = new ArrayList<>();
         List<Tabata> storageTabatas = TabataStorage.getTabatas();
         int storageCount = storageTabatas.size();
         int firstStorageIndex = Integer.MAX_VALUE;
         boolean updated = false;
         for (int i = 0; i < storageCount; i++) {
            Tabata sequence = storageTabatas.get(i);
            if (sequence != null && sequence.sequenceIds != null
                  && sequence.hasSequence() && sequence.sequenceIds.contains(id)) {
               // removeAll with a singleton list drops every copy of the id, not just the first,
               // when a sequence holds it more than once.
               sequence.sequenceIds.removeAll(Collections.singletonList(id));
               // For example, a sequence [3, 7] losing 7 keeps one id and is removed. A sequence
               // [3, 7, 9] keeps [3, 9] and stays.
               if (sequence.sequenceIds.size() < 2) {
                  sequences.add(sequence);
                  // firstStorageIndex starts at Integer.MAX_VALUE but is only read when sequences
                  // is non-empty, so by then it holds the smallest real storage index among the
                  // dropped sequences.
                  firstStorageIndex = Math.min(i, firstStorageIndex);
                  applySelectedTabata(sequence.id);
               } else {
                  // the changed sequence is the selected workout
                  if (AppPreferences.hasId() && AppPreferences.getId() == sequence.id) {
                     TabataIntervals.saveSequenceIntervals(sequence, "14");
                     if (s() != null) {
                        ((TabatasListActivity) s()).trySilentSignIn();
                     } else {
                        reportNullActivity(false, "7");
                     }
                  }

                  TabataStorage.update(sequence, i, false, false);

                  if (adapter != null && adapter.getTabatas() != null) {
                     // indexOf finds the adapter's entry by equality with the storage object. If
                     // no entry matches, the adapter list is left as it was.
                     int idx = adapter.getTabatas().indexOf(sequence);
                     if (idx >= 0) {
                        adapter.getTabatas().set(idx, sequence);
                     }
                  }
               }
               updated = true;
            }
         }
         if (!sequences.isEmpty()) {
            TabataStorage.removeAll(sequences, firstStorageIndex);

            if (adapter != null && adapter.getTabatas() != null) {
               for (Tabata tabata : sequences) {
                  adapter.getTabatas().remove(tabata);
               }
            }

            tabatasCount = TabataStorage.getCount();
            updateTabatasCount();
            if (tabatasCount == 0 && searchView != null) {
               if (isFiltering()) {
                  showEmptyView();
               } else {
                  refreshOptionsMenu("17");
               }
            }
         }
         if (updated) {
            if (adapter != null) {
               adapter.notifyDataChanged();
               if (isFiltering()) {
                  adapter.setTabatas(getFilteredTabatas(), true);
               }
               updateRecyclerView(true);
               updateTabatasCount();
               updateEmptyView();
            }

            // The second toast is shown only when at least one sequence was dropped entirely, not
            // just shortened.
            ToastUtils.showToast(R.string.workout_deleted_from_sequences, true);
            if (!sequences.isEmpty()) {
               ToastUtils.showToast(R.string.one_workout_sequences_deleted, true);
            }
         }

      } catch (Throwable t) {
         Analytics.logException("544", t);
      }
   }

   // Resets the current workout settings when the removed workout was the selected one.
   private void applySelectedTabata(long id) {
      final boolean isSelected = AppPreferences.getId() == id;
      if (isSelected) {
         try {
            final SharedPreferences.Editor editor = AppPreferences.newEditor();
            AppPreferences.clearId(editor);
            AppPreferences.clearTitle(editor);
            AppPreferences.resetColorId(editor);
            // Each numeric setting goes through PreferenceValidator.getValueOrDefault with its
            // resource min and max bounds before it is written back.
            AppPreferences.setPrepare(editor, PreferenceValidator.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_prepare),
                  AppPreferences.getPrepare(),
                  ResourceUtils.getInteger(R.integer.prepare_min_value),
                  ResourceUtils.getInteger(R.integer.prepare_max_value)));
            AppPreferences.setWork(editor, PreferenceValidator.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_work),
                  AppPreferences.getWork2(),
                  ResourceUtils.getInteger(R.integer.work_min_value),
                  ResourceUtils.getInteger(R.integer.work_max_value)));
            AppPreferences.setWorkRepsMode(editor, AppPreferences.getWorkRepsMode());
            AppPreferences.setWorkRepsCount(editor, PreferenceValidator.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_work_reps_count),
                  AppPreferences.getWorkRepsCount2(),
                  ResourceUtils.getInteger(R.integer.work_reps_count_min_value),
                  ResourceUtils.getInteger(R.integer.work_reps_count_max_value)));
            AppPreferences.setWorkRepsBpm(editor, PreferenceValidator.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_work_reps_bpm),
                  AppPreferences.getWorkRepsBpm2(),
                  ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value),
                  ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value)));
            AppPreferences.setWorkDescription(editor, AppPreferences.getWorkDescription2());
            // Images and set descriptions are cleared to null rather than carried over.
            AppPreferences.setWorkImage(editor, null);

            AppPreferences.setRest(editor, PreferenceValidator.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_rest),
                  AppPreferences.getRest2(),
                  ResourceUtils.getInteger(R.integer.rest_min_value),
                  ResourceUtils.getInteger(R.integer.rest_max_value)));
            AppPreferences.setRestRepsMode(editor, AppPreferences.getRestRepsMode());
            AppPreferences.setRestRepsCount(editor, PreferenceValidator.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_rest_reps_count),
                  AppPreferences.getRestRepsCount2(),
                  ResourceUtils.getInteger(R.integer.rest_reps_count_min_value),
                  ResourceUtils.getInteger(R.integer.rest_reps_count_max_value)));
            AppPreferences.setRestRepsBpm(editor, PreferenceValidator.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_rest_reps_bpm),
                  AppPreferences.getRestRepsBpm2(),
                  ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value),
                  ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value)));
            AppPreferences.setRestDescription(editor, AppPreferences.getRestDescription2());
            AppPreferences.setRestImage(editor, null);
            AppPreferences.setCycles(editor, PreferenceValidator.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_cycles),
                  AppPreferences.getCycles2(),
                  ResourceUtils.getInteger(R.integer.cycles_min_value),
                  ResourceUtils.getInteger(R.integer.cycles_max_value)));

            AppPreferences.setTabatasCount(editor, PreferenceValidator.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_tabatas_count),
                  AppPreferences.getTabatasCount2(),
                  ResourceUtils.getInteger(R.integer.tabatas_count_min_value),
                  ResourceUtils.getInteger(R.integer.tabatas_count_max_value)));
            AppPreferences.setRestBetweenTabatas(editor, PreferenceValidator.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_rest_between_tabatas),
                  AppPreferences.getRestBetweenTabatas2(),
                  ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value),
                  ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value)));
            AppPreferences.setCoolDown(editor, PreferenceValidator.getValueOrDefault(
                  ResourceUtils.getString(R.string.key_cool_down),
                  AppPreferences.getCoolDown2(),
                  ResourceUtils.getInteger(R.integer.cool_down_min_value),
                  ResourceUtils.getInteger(R.integer.cool_down_max_value)));
            AppPreferences.setSetDescriptions(editor, null);
            AppPreferences.setSetImages(editor, null);
            AppPreferences.resetIntervals(editor);
            // If newEditor returns null, nothing is applied, but the activity call below still
            // runs.
            if (editor != null) {
               editor.apply();
            }

            if (s() != null) {
               // This id combined with the legacy flag being off calls notifySignInFailure. Every
               // other id calls trySilentSignIn.
               if (id == 2147483647L && !AppPreferences.isUseLegacyDemoTabataLogic()) {
                  ((TabatasListActivity) s()).notifySignInFailure();
               } else {
                  ((TabatasListActivity) s()).trySilentSignIn();
               }
            } else {
               reportNullActivity(true, "2");
            }
         } catch (Throwable t) {
            Analytics.logException("186", t);
         }
      }
   }

   @Override public void j() {
      super.j();

      // The sync is only considered while dialogsChecked is false. The flag is reset to false at
      // the end of this method.
      if (!dialogsChecked && FitSessionManager.isSyncDue()) {
         syncGoogleFit();
      }

      try {
         // The window mode is only set when it differs from the wanted combination, which avoids a
         // redundant setSoftInputMode call.
         if (t().getWindow().getAttributes().softInputMode != (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
               | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)) {
            t().getWindow()
                  .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
         }
      } catch (Throwable t) {
         Analytics.logException("1535", t);
      }

      refreshFilters();

      // Changes recorded while away are applied once, and then the flag is cleared.
      if (adapterDirty && adapter != null) {
         adapter.notifyDataChanged();
         adapterDirty = false;
      }

      // If the selected workout is a demo, its selection is reset. The flag is cleared either way,
      // so the check runs once per start.
      if (demoWorkoutStarted) {
         if (AppPreferences.hasId()) {
            Tabata tabata = TabataStorage.getById(AppPreferences.getId());
            if (tabata != null && TabataStorage.isDemo(tabata)) {
               applySelectedTabata(tabata.id);
            }
         }
         demoWorkoutStarted = false;
      }

      updateCardsLayout();
      updateFabVisibility();
      updateSearchState();
      updateSortOrder();
      updateTabataMenu();
      updateTitleBar();
      if (searchView != null) {
         searchView.setOnQueryTextListener(this);
      }
      // The deferred menu and favorites refresh runs once, and then the flag is cleared.
      if (dialogPending) {
         refreshOptionsMenu("10");
         if (adapter != null) {
            adapter.refreshFavorites();
         }
         dialogPending = false;
      }

      SoundPlayer2.reloadSounds();
      restoreFilterState();
      if (s() != null) {
         App.applyRequestedOrientation(s());
      } else {
         reportNullActivity(false, "16");
      }

      showPendingDialogs();
      dialogsChecked = false;

      // The picker is looked up by tag because a picker dialog may outlive an earlier instance of
      // this fragment. This instance is set as its listener again.
      colorPicker =
            (ColorPickerDialog) FragmentHelper.findFragmentByTag(y(), "tag_color_picker");
      if (colorPicker != null) {
         colorPicker.setColorPickedListener(this);
      }
   }

}
