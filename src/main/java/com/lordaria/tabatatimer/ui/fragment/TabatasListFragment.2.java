package com.lordaria.tabatatimer.ui.fragment;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.az;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.adapter.TabatasListAdapter;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.swipe.SwipeCallback;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerContract;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.decoration.SpacingItemDecoration;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import java.util.ArrayList;

public class TabatasListFragment extends Fragment implements MenuItem.OnActionExpandListener, SearchView.b_2,
		GoogleFitActivity.SignInFailureCallback, GoogleFitActivity.SignInResultCallback, TabatasListAdapter.OnItemActionListener,
		BackPressHandler, ColorPickerContract.ColorPickedListener {

	@BindView(R.id.recyclerView) RecyclerView recyclerView;

	@BindView(R.id.fabMenu) FloatingActionMenu fabMenu;

	@BindView(R.id.fabScrollToTop) FloatingActionButton fabScrollToTop;

	private View emptyView;
	private TextView typeFilterText, colorFilterText;
	private MenuItem searchMenuItem;
	private androidx.appcompat.app.a_2 actionBar;
	private TabatasListAdapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	private ItemTouchHelper itemTouchHelper;
	private SwipeCallback swipeCallback;
	private View emptyListView;
	private Runnable delayedAction;
	private boolean firstScroll = true;
	private boolean isCompact = AppPreferences.isDisableSwipeToDeleteForWorkouts();
	private int columnCount, tabatasCount, lastPosition, selectedPosition, maxSequencesCount, state;
	private int[] selectedPositions;
	private boolean selectionMode;
	private boolean hasPendingUpdate;

	private void setupRecyclerView(Bundle savedInstanceState) {
		RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();

		if (animator instanceof androidx.recyclerview.widget.u) {
			((androidx.recyclerview.widget.u) animator).a(false);
		}

		recyclerView.setHasFixedSize(true);

		// The adapter gets its own ArrayList, so changes to its items do not alter the list object
		// returned by storage.
		adapter = new TabatasListAdapter(new ArrayList<>(TabataStorage.getTabatas()), this);
		adapter.setSelectionMode(selectionMode);

		// Selected ids under key "4" are restored only in selection mode; a missing array leaves
		// the adapter's selection as it is.
		if (selectionMode && savedInstanceState != null) {
			long[] selectedIds = savedInstanceState.getLongArray("4");

			if (selectedIds != null) {
				ArrayList<Long> abc = new ArrayList<>(selectedIds.length);

				for (long id : selectedIds) {
					abc.add(id);
				}

				adapter.setSelectedIds(abc);
			}
		}

		updateEmptyState();
		recyclerView.setAdapter(adapter);

		int columnCount = ResourceUtils.getInteger(q(), R.integer.tabatas_grid_column_count);

		// One column gives a linear list; more give a staggered grid, and selectedPositions gets
		// one slot per column.
		if (columnCount == 1) {
			layoutManager = new LinearLayoutManager(q());
		} else {
			layoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
			selectedPositions = new int[columnCount];
		}

		recyclerView.setLayoutManager(layoutManager);

		int spacing = ResourceUtils.getDimension(q(), R.dimen.fragment_tatabas_list_card_margin);

		recyclerView.a(new SpacingItemDecoration(spacing));

		swipeCallback = new SwipeCallback(adapter);
		swipeCallback.setDragDirs(3);
		// Swiping is off in selection mode or when the compact preference is set; dragging is off
		// in selection mode or while any filter is active.
		swipeCallback.setSwipeEnabled(!selectionMode && !isCompact);
		swipeCallback.setDragEnabled(!selectionMode && !isFilterActive());

		// The previous helper is detached first, so running setup again never leaves two helpers
		// attached to the same RecyclerView.
		if (itemTouchHelper != null) {
			itemTouchHelper.attachToRecyclerView(null);
		}

		itemTouchHelper = new ItemTouchHelper(swipeCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		setupFabMenu();

		// On restore, a storage count above the saved tabatasCount means a workout was added
		// meanwhile, so the selection is dropped, the list jumps to the top and the new count is
		// recorded. Otherwise the saved position is restored; 0 needs no scroll.
		if (savedInstanceState != null) {
			if (TabataStorage.getTabatasCount() > tabatasCount) {
				resetSelection();
				scrollToPosition(0);
				tabatasCount = TabataStorage.getTabatasCount();
			} else if (selectedPosition > 0) {
				scrollToPosition(selectedPosition);
			}
		}

		setupFilters();

		recyclerView.a(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (firstScroll) {
					// the first callback comes during layout, so the state is updated once it has finished
					AppUtils.runOnMainThread(this::updateScrollState);
					firstScroll = false;
				} else {
					// After the first callback, each scroll stores the first visible position,
					// refreshes the scroll button and moves the tooltip.
					int position = findFirstVisiblePosition();

					saveScrollPosition(false, position);

					refreshScrollButton();

					updateTooltipPosition(position);
				}
			}

			private void updateScrollState() {
				int position = findFirstVisiblePosition();

				saveScrollPosition(false, position);

				refreshScrollButton();

				updateTooltipPosition(position);
			}
		});

		initEmptyState();

		setupTooltips();

		// The flag is cleared after one refresh, so the menu refresh with "2" runs once per
		// pending update.
		if (hasPendingUpdate) {
			refreshOptionsMenu("2");
			hasPendingUpdate = false;
		}
	}

	private void setupFabMenu() {
		fabMenu.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
		fabMenu.setClosedOnTouchOutside(true);
		fabMenu.setOnMenuButtonClickListener(this::onFabMenuClick);
		fabMenu.setMenuButtonTooltipText(ResourceUtils.getString(R.string.action_add));
		fabMenu.setFabsClickListener(this::onFabItemClick);

		fabScrollToTop.setOnClickListener(this::onScrollToTopClick);

		az.a(fabScrollToTop, ResourceUtils.getString(R.string.tooltip_compat_scroll_to_top));
	}

	private void onFabMenuClick(View v) {
		try {
			boolean addWorkout = fabMenu.b() && fabMenu.c();
			fabMenu.a(!addWorkout && fabMenu.d());
			if (addWorkout) {
				dismissUndoSnackbar();
				// The add runs on the main thread 170 ms after the click rather than inside it;
				// the undo snackbar is dismissed before that.
				AppUtils.runOnMainThread(this::addNewTabata, 170L);
			} else if (fabMenu.e()) {
				fabMenu.setMenuButtonTooltipText(null);
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("906", e, R.string.message_unknown_error);
		}
	}

	private void addNewTabata() {
		// This runs 170 ms after the click, so the fragment may no longer be attached; both
		// references are checked first.
		if (fabMenu != null && w() != null) {
			Analytics.logItemView("c_add_workout_button");
			try {
				// oldLogicUsed is false only when the legacy demo flag is set, no id and no
				// intervals are stored, and sequences exist; any other combination takes the old
				// branch.
				boolean oldLogicUsed = !(AppPreferences.isUseLegacyDemoTabataLogic() && !AppPreferences.hasId() && !AppPreferences.hasIntervals() && !hasNoSequences());
				androidx.fragment.app.i fm = w();
				long id = AppPreferences.incrementUniqueId();
				String title = ResourceUtils.getString(R.string.default_title);
				// Under the old logic each value passes through SettingsFragment.getValueOrDefault
				// with the min and max resources as bounds; otherwise the preference is used as
				// stored.
				int prepare =
						oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_prepare), AppPreferences.getPrepare(), ResourceUtils.getInteger(R.integer.prepare_min_value), ResourceUtils.getInteger(R.integer.prepare_max_value)) :
								AppPreferences.getPrepare2();
				int work = oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_work), AppPreferences.getWork2(), ResourceUtils.getInteger(R.integer.work_min_value), ResourceUtils.getInteger(R.integer.work_max_value)) :
						AppPreferences.getWork();
				boolean workRepsMode = oldLogicUsed ? AppPreferences.getWorkRepsMode() : AppPreferences.isWorkRepsMode();
				int workRepsCount =
						oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_work_reps_count), AppPreferences.getWorkRepsCount2(), ResourceUtils.getInteger(R.integer.work_reps_count_min_value), ResourceUtils.getInteger(R.integer.work_reps_count_max_value)) :
								AppPreferences.getWorkRepsCount();
				int workRepsBpm =
						oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_work_reps_bpm), AppPreferences.getWorkRepsBpm2(), ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value)) :
								AppPreferences.getWorkRepsBpm();
				String workDescription = oldLogicUsed ? AppPreferences.getWorkDescription2() : AppPreferences.getWorkDescription();
				// Images are only carried over under the new logic; the old branch always leaves
				// them null.
				String workImage = oldLogicUsed ? null : AppPreferences.getWorkImage();
				int rest = oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_rest), AppPreferences.getRest2(), ResourceUtils.getInteger(R.integer.rest_min_value), ResourceUtils.getInteger(R.integer.rest_max_value)) :
						AppPreferences.getRest();
				boolean restRepsMode = oldLogicUsed ? AppPreferences.getRestRepsMode() : AppPreferences.isRestRepsMode();
				int restRepsCount =
						oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_rest_reps_count), AppPreferences.getRestRepsCount2(), ResourceUtils.getInteger(R.integer.rest_reps_count_min_value), ResourceUtils.getInteger(R.integer.rest_reps_count_max_value)) :
								AppPreferences.getRestRepsCount();
				int restRepsBpm =
						oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_rest_reps_bpm), AppPreferences.getRestRepsBpm2(), ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value)) :
								AppPreferences.getRestRepsBpm();
				String restDescription = oldLogicUsed ? AppPreferences.getRestDescription2() : AppPreferences.getRestDescription();
				String restImage = oldLogicUsed ? null : AppPreferences.getRestImage();
				int cycles = oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_cycles), AppPreferences.getCycles2(), ResourceUtils.getInteger(R.integer.cycles_min_value), ResourceUtils.getInteger(R.integer.cycles_max_value)) :
						AppPreferences.getCycles();
				int tabatas = oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_tabatas_count), AppPreferences.getTabatasCount2(), ResourceUtils.getInteger(R.integer.tabatas_count_min_value), ResourceUtils.getInteger(R.integer.tabatas_count_max_value)) :
						AppPreferences.getTabatasCount();
				int restBetweenTabatas =
						oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_rest_between_tabatas), AppPreferences.getRestBetweenTabatas2(), ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value), ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value)) :
								AppPreferences.getRestBetweenTabatas();
				int coolDown = oldLogicUsed ? SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_cool_down), AppPreferences.getCoolDown2(), ResourceUtils.getInteger(R.integer.cool_down_min_value), ResourceUtils.getInteger(R.integer.cool_down_max_value)) :
						AppPreferences.getCoolDown();
				int colorIndex = ColorHelper.getRandomBgIndex();
				// previousTabatasCount comes from the default resource, not from the tabatas value
				// chosen above.
				int previousTabatasCount = ResourceUtils.getInteger(R.integer.tabatas_count_default_value);
				boolean noRepeatPrepare = ResourceUtils.getBoolean(R.bool.do_not_repeat_first_prepare_and_last_cool_down_default_value);
				// The last set rest is kept unless the skip preference is set.
				boolean lastRest = !AppPreferences.isSkipLastSetRest();
				FragmentHelper.replaceFragment(fm, R.id.content,
						EditTabataFragment.newInstance(new Tabata(id, title, prepare, work, workRepsMode, workRepsCount, workRepsBpm, workDescription, workImage, rest, restRepsMode, restRepsCount,
								restRepsBpm, restDescription, restImage, cycles, tabatas, restBetweenTabatas, coolDown, colorIndex, null, previousTabatasCount, noRepeatPrepare, lastRest, null, null,
								null),
								true), null, true);
			} catch (Throwable e) {
				Analytics.logExceptionWithResId("953", e, R.string.message_unknown_error);
			}
		}
	}

	private void onFabItemClick(View v) {
		try {
			if (fabMenu.b() && fabMenu.c()) {
				dismissUndoSnackbar();
				// The toolbar filters preference is cleared only when the empty list view exists.
				if (emptyListView != null) {
					AppPreferences.setToolbarFiltersShown(false);
				}
				resetSelection();
				switch (v.getId()) {
					case R.id.fabSequence:
						// A sequence needs at least two workouts; with fewer only a toast is shown
						// and the menu state is not changed.
						if (TabataStorage.getTabatasCount() >= 2) {
							Analytics.logItemView("c_add_sequence_button");
							fabMenu.c(false);
							updateFabState(true);
							int count = AppPreferences.getSequence2WorkoutsMessageShownCount();
							// The hint toast is shown at most maxSequencesCount times; the stored
							// counter grows by one per showing.
							if (count < maxSequencesCount) {
								ToastUtils.showToast(R.string.new_sequence_title_msg);
								AppPreferences.setSequence2WorkoutsMessageShownCount(null, count + 1);
							}
							// These flags are written once, the first time a sequence is started
							// from here.
							if (!AppPreferences.getCreateSequencesDialogShown()) {
								AppPreferences.setCreateSequencesDialogShown(null, true);
								AppPreferences.setNeedToShowCreateSequencesDialog(null, false);
							}
						} else {
							ToastUtils.showToast(R.string.new_sequence_not_enough_cards, true);
						}
						break;
					// An unhandled button id is logged under "536" and shown as a generic error
					// instead of being ignored.
					default:
						String message = "case for id " + v.getId() + " is not defined";
						Logger.logDebug(message);
						Analytics.logException("536", new Exception(message));
						ToastUtils.showToast(R.string.message_unknown_error);
						break;
				}
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("907", e, R.string.message_unknown_error);
		}
	}

	/**
	 * Unlike scrollToPosition, this scrolls at once without posting.
	 */
	private void onScrollToTopClick(View v) {
		if (recyclerView != null) {
			scrollToPositionSafe(0);

			if (fabScrollToTop != null) {
				fabScrollToTop.b(true);
			}
		}
	}

	/**
	 * Negative positions are reported and never scrolled to; valid ones are posted to the main
	 * thread instead of run inline.
	 */
	private void scrollToPosition(final int position) {
		if (position >= 0) {
			AppUtils.runOnMainThread(() -> scrollToPositionNow(position));
		} else {
			reportShouldNeverHappen("50");
		}
	}

	private void scrollToPositionNow(int position) {
		scrollToPositionSafe(position);
	}

	/**
	 * A position past the end is clamped to the last item, so 12 with 10 items scrolls to 9. An
	 * empty adapter scrolls nowhere, and any Throwable is logged as "765" rather than thrown.
	 */
	private void scrollToPositionSafe(int position) {
		if (position >= 0) {
			try {
				if (recyclerView != null && adapter != null && adapter.getItems() != null && adapter.getItemCount() > 0) {
					if (layoutManager != null) {
						if (position >= adapter.getItemCount()) {
							position = adapter.getItemCount() > 0 ? adapter.getItemCount() - 1 : 0;
						}
						if (layoutManager instanceof LinearLayoutManager) {
							((LinearLayoutManager) layoutManager).b(position < 0 ? 0 : position, 0);
						} else if (layoutManager instanceof StaggeredGridLayoutManager) {
							((StaggeredGridLayoutManager) layoutManager).a(position < 0 ? 0 : position, 0);
						} else {
							Logger.logDebug("Unknown type for layout manager");
							reportShouldNeverHappen("47");
						}
					} else {
						reportShouldNeverHappen("48");
					}
				}
			} catch (Throwable e) {
				Analytics.logException("765", e);
			}
		} else {
			reportShouldNeverHappen("49");
		}
	}

	private void scheduleAnimatorCheck() {
		AppUtils.runOnMainThread(this::scrollAfterAnimations);
	}

	/**
	 * While item animations run, scrolling waits for the animator's finished callback; otherwise
	 * the scroll is posted to the main thread.
	 */
	private void scrollAfterAnimations() {
		if (recyclerView != null) {
			try {
				RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();

				if (animator != null && animator.isRunning()) {
					animator.isRunning(this::scrollToTopNow);
				} else {
					scrollToPosition(0);
				}
			} catch (Throwable e) {
				Analytics.logException("780", e);
			}
		}
	}

	/**
	 * The finished callback can arrive after the view is gone, hence the null check.
	 */
	private void scrollToTopNow() {
		if (recyclerView != null) {
			scrollToPositionSafe(0);
		}
	}

}
