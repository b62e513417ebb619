package com.lordaria.tabatatimer.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomizeIntervalsAdapter;
import com.lordaria.tabatatimer.ui.adapter.SetupIntervalsAdapter;
import com.lordaria.tabatatimer.ui.dialog.DuplicateValuesDialog;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.helper.DragStartListener;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class SetupFragment extends Fragment
				implements GoogleFitActivity.SignInFailureCallback, GoogleFitActivity.SignInResultCallback,
				CustomizeIntervalsAdapter.OnIntervalClickListener, SetupItem.OnValueChangeListener,
				SetupItem.OnDurationChangeListener, SetupItem.OnRepsChangeListener, SetupItem.OnResetListener,
				BackPressHandler, DragStartListener {

	private PopupMenuWrapper intervalTypeMenu;

	private PopupMenuWrapper intervalTitleMenu;

	private AlertDialog intervalTypeDialog;

	private AlertDialog intervalTitleDialog;

	private SetupIntervalsAdapter intervalsAdapter;

	private Snackbar snackbar;

	private Bundle savedState;

	private int lastTouchedIndex = -1;
	private int lastTabatasIndex = -1;
	private int pendingAction;
	private long lastClickTime2;
	/**
	 * Insertion index for the next new interval, or -1 when none has been requested.
	 */
	private int editIndex = -1;
	private int currentPosition;
	private int deleteMessageShownMax;
	private boolean isRepsDialogShown;
	private boolean stateFlag;
	private boolean hasErrorShown;
	private boolean hasFatalErrorShown;

	private Toolbar toolbar;
	@BindView(R.id.fabMenu) FloatingActionMenu fabMenu;

	@Override
	public void onTypeMenuRequested(int position, View view) {
		try {
			// Recovery from a missing adapter escalates. The first time, state is rebuilt from
			// savedState. The second time, handleAdapterFailure runs. After that the call only
			// returns.
			if (intervalsAdapter == null) {
				logAdapterNull(true, "10");
				if (!hasErrorShown) {
					hasErrorShown = true;
					restoreState(savedState, true);
					logAdapterRestored("22");
				} else if (!hasFatalErrorShown) {
					hasFatalErrorShown = true;
					handleAdapterFailure();
				}
				return;
			}
			final Interval interval = intervalsAdapter.getInterval(position);
			if (interval == null) {
				logIntervalNull(true, "6");
				return;
			}
			dismissUndoSnackbar();

			// ignore repeated clicks within 500 ms
			long currentTime = System.currentTimeMillis();
			// The timestamp is refreshed even on a rejected click, so steady tapping keeps
			// extending the window. For example, taps at 0, 400 and 800 ms open the menu only
			// once. The field is shared with onTitleMenuRequested, so a tap on either menu blocks
			// the other for 500 ms.
			if (lastClickTime2 > currentTime - 500) {
				lastClickTime2 = currentTime;
				logFastDoubleClick("2");
				return;
			}
			lastClickTime2 = currentTime;

			if (toolbar != null) {
				AppUtils.hideKeyboard(toolbar);
			}

			intervalTypeMenu = new PopupMenuWrapper(
							new ContextThemeWrapper(q(), R.style.AppThemeWithAppTextColor), view,
							Gravity.START);
			final Menu menu = intervalTypeMenu.getMenu();
			intervalTypeMenu.getMenuInflater().inflate(R.menu.menu_interval_types, menu);
			// The item for the interval's current type is hidden, so only a different type can be
			// picked. An id of 0 means no matching item, and nothing is hidden.
			int id = WorkoutManager.getMenuId(interval.type);
			if (id != 0) {
				MenuItem menuItem = menu.findItem(id);
				if (menuItem != null) menuItem.setVisible(false);
			}
			intervalTypeMenu.setOnMenuItemClickListener(item -> onIntervalTypeItemClick(interval, position, item));
			Analytics.logItemView("c_interval_type_actions");
			intervalTypeMenu.show();
		} catch (Throwable e) {
			Analytics.logException("174", e);
			showIntervalTypeDialog(position);
		}
	}

	private boolean onIntervalTypeItemClick(Interval interval, int position, MenuItem item) {
		dismissFirstPopup();

		// Type codes are 0 prepare, 1 work, 2 rest, 3 rest between tabatas and 4 cool down. The
		// dialog path uses the same numbers.
		switch (item.getItemId()) {
			case R.id.menu_prepare:
				setIntervalType(0, interval, position);
				return true;
			case R.id.menu_work:
				setIntervalType(1, interval, position);
				return true;
			case R.id.menu_rest:
				setIntervalType(2, interval, position);
				return true;
			case R.id.menu_rest_between_tabatas:
				setIntervalType(3, interval, position);
				return true;
			case R.id.menu_cool_down:
				setIntervalType(4, interval, position);
				return true;
			case R.id.menu_delete:
				deleteInterval(position);
				return true;
			default:
				logUnexpected("5");
				return false;
		}
	}

	private void showIntervalTypeDialog(int position) {
		try {
			if (intervalsAdapter == null) {
				logAdapterNull(true, "20");
				return;
			}
			final Interval interval = intervalsAdapter.getInterval(position);
			if (interval == null) {
				logIntervalNull(true, "10");
				return;
			}

			ArrayList<String> types = new ArrayList<>();
			types.add(ResourceUtils.getString(R.string.title_prepare));
			types.add(ResourceUtils.getString(R.string.title_work));
			types.add(ResourceUtils.getString(R.string.title_rest));
			types.add(ResourceUtils.getString(R.string.rest_between_tabatas));
			types.add(ResourceUtils.getString(R.string.cool_down));
			// Delete is never removed, so it always stays the last entry.
			types.add(ResourceUtils.getString(R.string.tabata_delete));

			switch (WorkoutManager.getMenuId(interval.type)) {
				case R.id.menu_prepare:
					// remove(Object) drops the entry equal to the current type's label, matching
					// the item hidden in the popup.
					types.remove(ResourceUtils.getString(R.string.title_prepare));
					break;
				case R.id.menu_work:
					types.remove(ResourceUtils.getString(R.string.title_work));
					break;
				case R.id.menu_rest:
					types.remove(ResourceUtils.getString(R.string.title_rest));
					break;
				case R.id.menu_rest_between_tabatas:
					types.remove(ResourceUtils.getString(R.string.rest_between_tabatas));
					break;
				case R.id.menu_cool_down:
					types.remove(ResourceUtils.getString(R.string.cool_down));
					break;
				default:
					logUnexpected("6");
					break;
			}

			final String[] items = types.toArray(new String[0]);
			intervalTypeDialog = new AlertDialog.Builder(r(),
							R.style.DialogStyleWithAppTextColor)
							.setItems(items, (d, w) -> onIntervalTypeDialogClick(items, interval,
											position, d, w)).create();
			intervalTypeDialog.show();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("676", e, R.string.message_unknown_error);
		}
	}

	private void onIntervalTypeDialogClick(String[] items, Interval interval, int position,
					DialogInterface d, int which) {
		try {
			// Items are matched by their label text, so every label must differ from the others or
			// the wrong action runs.
			String selectedItem = items[which];
			if (!AppUtils.isEmpty(selectedItem)) {
				if (selectedItem.equals(ResourceUtils.getString(R.string.title_prepare))) {
					setIntervalType(0, interval, position);
				} else if (selectedItem.equals(ResourceUtils.getString(R.string.title_work))) {
					setIntervalType(1, interval, position);
				} else if (selectedItem.equals(ResourceUtils.getString(R.string.title_rest))) {
					setIntervalType(2, interval, position);
				} else if (selectedItem
								.equals(ResourceUtils.getString(R.string.rest_between_tabatas))) {
					setIntervalType(3, interval, position);
				} else if (selectedItem.equals(ResourceUtils.getString(R.string.cool_down))) {
					setIntervalType(4, interval, position);
				} else if (selectedItem.equals(ResourceUtils.getString(R.string.tabata_delete))) {
					deleteInterval(position);
				} else {
					logUnexpected("7");
				}
			} else {
				logUnexpected("8");
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1425", e, R.string.message_unknown_error);
		}
	}

	private void setIntervalType(int type, Interval interval, int position) {
		try {
			Analytics.logViewItem("c_interval_type_action_update", String.valueOf(type));
			// The type is written to the model before the adapter check, so it stays changed even
			// when the row is not refreshed.
			interval.type = type;
			if (intervalsAdapter == null) {
				logAdapterNull(true, "21");
				return;
			}
			intervalsAdapter.notifyItemChanged(position);
			onValueChanged();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("675", e, R.string.message_unknown_error);
		}
	}

	private void deleteInterval(int position) {
		try {
			Analytics.logItemView("c_interval_type_action_delete");
			if (intervalsAdapter == null) {
				logAdapterNull(true, "18");
				return;
			}
			// List.remove(int) returns the removed element, and the undo snackbar gets it together
			// with its former position.
			Interval interval = intervalsAdapter.getIntervals().remove(position);
			if (interval == null) {
				logIntervalNull(true, "11");
				return;
			}
			intervalsAdapter.notifyItemRemoved(position);
			// Rows after the removed one move up by one, so they are rebound with positionPayload.
			// For example, with 5 items and a delete at 1, 4 remain and rows 1 to 3 (4 - 1 = 3
			// rows) are refreshed.
			intervalsAdapter.notifyItemRangeChanged(position, intervalsAdapter.getItemCount() - position,
							CustomizeIntervalsAdapter.positionPayload);
			onValueChanged();
			updateHintVisibility();
			showUndoSnackbar(interval, position);

			// hint about swipe-to-delete is shown a limited number of times
			int currentCount = AppPreferences.getSwipeToDeleteHintCount();
			// The hint is shown at most once per fragment instance, and at most
			// deleteMessageShownMax times in total as counted in preferences.
			if (currentCount < deleteMessageShownMax && !isRepsDialogShown) {
				isRepsDialogShown = true;
				ToastUtils.showLong(R.string.swipe_interval_to_delete_msg);
				AppPreferences.setSwipeToDeleteHintCount(null, currentCount + 1);
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("173", e, R.string.message_unknown_error);
		}
	}

	@Override
	public void onTitleMenuRequested(int position, View view) {
		try {
			if (intervalsAdapter == null) {
				logAdapterNull(true, "25");
				if (!hasErrorShown) {
					hasErrorShown = true;
					restoreState(savedState, true);
					logAdapterRestored("27");
				} else if (!hasFatalErrorShown) {
					hasFatalErrorShown = true;
					handleAdapterFailure();
				}
				return;
			}
			final Interval interval = intervalsAdapter.getInterval(position);
			if (interval == null) {
				logIntervalNull(true, "13");
				return;
			}
			dismissUndoSnackbar();

			// ignore repeated clicks within 500 ms
			long currentTime = System.currentTimeMillis();
			if (lastClickTime2 > currentTime - 500) {
				lastClickTime2 = currentTime;
				logFastDoubleClick("9");
				return;
			}
			lastClickTime2 = currentTime;

			if (toolbar != null) {
				AppUtils.hideKeyboard(toolbar);
			}

			intervalTitleMenu = new PopupMenuWrapper(
							new ContextThemeWrapper(q(), R.style.AppThemeWithAppTextColor), view,
							Gravity.END);
			final Menu menu = intervalTitleMenu.getMenu();
			intervalTitleMenu.getMenuInflater().inflate(R.menu.menu_interval_add, menu);
			// Tempo applies only to reps intervals with a positive count. When a bpm is already
			// set, the item shows that value with the reset icon.
			if (interval.isRepsMode && interval.reps > 0) {
				MenuItem tempoItem = menu.findItem(R.id.menu_set_tempo);
				if (tempoItem != null) {
					if (interval.bpm > 0) {
						tempoItem.setTitle(TimeFormatter.formatMetronomeBpmShort(interval.bpm));
						tempoItem.setIcon(ResourceUtils.getDrawable(R.drawable.ic_reset_tempo));
					}
					tempoItem.setVisible(true);
				}
			}

			MenuItem addImageItem = menu.findItem(R.id.menu_add_image);
			if (addImageItem != null) addImageItem.setTitle(!interval.hasImage()
							? R.string.add_image : R.string.change_image);

			// Duplicating values needs at least one other interval.
			if (intervalsAdapter.getItemCount() <= 1) {
				MenuItem duplicateItem = menu.findItem(R.id.menu_duplicate_values);
				if (duplicateItem != null) duplicateItem.setVisible(false);
			}
			intervalTitleMenu.setOnMenuItemClickListener(item -> onIntervalTitleItemClick(interval, position, item));
			Analytics.logItemView("c_interval_title_actions");
			intervalTitleMenu.show();
		} catch (Throwable e) {
			Analytics.logException("1654", e);
			showIntervalTitleDialog(position);
		}
	}

	private boolean onIntervalTitleItemClick(Interval interval, int position, MenuItem item) {
		dismissSecondPopup();

		switch (item.getItemId()) {
			case R.id.menu_set_tempo:
				showBpmDialog(interval, position);
				return true;
			case R.id.menu_add_image:
				showImageDialog(interval, position);
				return true;
			case R.id.menu_new_interval_above:
				Analytics.logItemView("c_interval_title_action_new_interval_above");
				fabMenu.b(fabMenu.d());
				// editIndex is the insertion index for the new interval, and position places it
				// above this one.
				editIndex = position;
				return true;
			case R.id.menu_new_interval_below:
				Analytics.logItemView("c_interval_title_action_new_interval_below");
				fabMenu.b(fabMenu.d());
				// position + 1 places the new interval below this one.
				editIndex = position + 1;
				return true;
			case R.id.menu_duplicate_values:
				showDuplicateValuesDialog(interval);
				return true;
			default:
				logUnexpected("19");
				return false;
		}
	}

	private void showIntervalTitleDialog(int position) {
		try {
			if (intervalsAdapter == null) {
				logAdapterNull(true, "26");
				return;
			}
			final Interval interval = intervalsAdapter.getInterval(position);
			if (interval == null) {
				logIntervalNull(true, "14");
				return;
			}

			// The entries and their conditions follow the popup built in onTitleMenuRequested.
			ArrayList<String> types = new ArrayList<>();
			if (interval.isRepsMode && interval.reps > 0) {
				types.add(ResourceUtils.getString(R.string.set_tempo));
			}
			types.add(ResourceUtils.getString(interval.hasImage()
							? R.string.change_image : R.string.add_image));
			types.add(ResourceUtils.getString(R.string.new_interval_above));
			types.add(ResourceUtils.getString(R.string.new_interval_below));
			if (intervalsAdapter.getItemCount() > 1) {
				types.add(ResourceUtils.getString(R.string.duplicate_values));
			}

			final String[] items = types.toArray(new String[0]);
			intervalTitleDialog = new AlertDialog.Builder(r(),
							R.style.DialogStyleWithAppTextColor)
							.setItems(items, (d, w) -> onIntervalTitleDialogClick(items, interval,
											position, d, w)).create();
			intervalTitleDialog.show();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1656", e, R.string.message_unknown_error);
		}
	}

	private void onIntervalTitleDialogClick(String[] items, Interval interval, int position,
					DialogInterface d, int which) {
		try {
			String selectedItem = items[which];
			if (!AppUtils.isEmpty(selectedItem)) {
				if (selectedItem.equals(ResourceUtils.getString(R.string.set_tempo))) {
					showBpmDialog(interval, position);
				} else if (selectedItem
								.equals(ResourceUtils.getString(R.string.change_image))
								|| selectedItem
								.equals(ResourceUtils.getString(R.string.add_image))) {
					showImageDialog(interval, position);
				} else if (selectedItem
								.equals(ResourceUtils.getString(R.string.new_interval_above))) {
					Analytics.logItemView("c_interval_title_action_new_interval_above");
					fabMenu.b(fabMenu.d());
					editIndex = position;
				} else if (selectedItem
								.equals(ResourceUtils.getString(R.string.new_interval_below))) {
					Analytics.logItemView("c_interval_title_action_new_interval_below");
					fabMenu.b(fabMenu.d());
					editIndex = position + 1;
				} else if (selectedItem
								.equals(ResourceUtils.getString(R.string.duplicate_values))) {
					showDuplicateValuesDialog(interval);
				} else {
					logUnexpected("20");
				}
			} else {
				logUnexpected("21");
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1655", e, R.string.message_unknown_error);
		}
	}

	private void showDuplicateValuesDialog(Interval interval) {
		try {
			if (intervalsAdapter == null) {
				logAdapterNull(true, "23");
				if (!hasErrorShown) {
					hasErrorShown = true;
					restoreState(savedState, true);
					logAdapterRestored("24");
				} else if (!hasFatalErrorShown) {
					hasFatalErrorShown = true;
					handleAdapterFailure();
				}
				return;
			}
			Analytics.logItemView("c_interval_title_action_duplicate_values");
			DuplicateValuesDialog.newInstance(interval.type, interval.time, interval.isRepsMode,
							interval.reps, interval.bpm, interval.description,
							TabataIntervals.hasDescriptions(intervalsAdapter.getIntervals()), interval.url,
							TabataIntervals.hasImages(intervalsAdapter.getIntervals()),
							TabataIntervals.hasRepsIntervals(intervalsAdapter.getIntervals()),
							TabataIntervals.hasBpmIntervals(intervalsAdapter.getIntervals()))
							.a(y(), null);
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1478", e, R.string.message_unknown_error);
		}
	}

	public void applyDuplicateValues(boolean applyTime, boolean resetRepsMode, boolean applyBpm,
					boolean applyDesc, boolean applyImage, boolean allTypes, int type, int time,
					boolean isRepsMode, int reps, int bpm, String description, String url) {
		try {
			// resetRepsMode alone does not count as a selection, because it only has an effect
			// together with applyTime.
			if (!applyTime && !applyDesc && !applyImage && !applyBpm) {
				ToastUtils.show(R.string.dialog_duplicate_values_nothing_selected);
				return;
			}
			if (intervalsAdapter == null) {
				logAdapterNull(true, "24");
				if (!hasErrorShown) {
					hasErrorShown = true;
					restoreState(savedState, true);
					logAdapterRestored("25");
				} else if (!hasFatalErrorShown) {
					hasFatalErrorShown = true;
					handleAdapterFailure();
				}
				return;
			}

			boolean hasChanges = false;
			// An empty description or url is stored as null on the targets.
			if (AppUtils.isEmpty(description)) description = null;
			if (AppUtils.isEmpty(url)) url = null;
			for (Interval interval : intervalsAdapter.getIntervals()) {
				if (interval == null) continue;
				// Without allTypes, only intervals of the source type are updated. Null entries
				// are always skipped.
				if (!allTypes && interval.type != type) continue;

				if (applyTime) {
					// A reps source switches the target to reps mode with the source count. A time
					// source converts a reps target back to time only with resetRepsMode.
					// Otherwise that target keeps its reps.
					if (isRepsMode) {
						if (!hasChanges && !interval.isRepsMode) hasChanges = true;
						interval.isRepsMode = true;
						interval.reps = reps;
					} else if (interval.isRepsMode) {
						if (resetRepsMode) {
							if (!hasChanges) hasChanges = true;
							interval.isRepsMode = false;
							interval.time = time;
						}
					} else {
						if (!hasChanges && interval.time != time) hasChanges = true;
						interval.time = time;
					}
				}

				// Bpm is copied only between reps intervals: the source and the target both need
				// reps mode with reps > 0.
				if (applyBpm && isRepsMode && reps > 0 && interval.isRepsMode && interval.reps > 0) {
					if (!hasChanges && interval.bpm != bpm) hasChanges = true;
					interval.bpm = bpm;
				}

				if (applyDesc) {
					// Null, empty and a description that hasDescription() rejects all compare as
					// "", so clearing an already empty description is not a change.
					if (!hasChanges) {
						String oldDescription = interval.description != null && interval.hasDescription()
										? interval.description : "";
						String newDescription = !AppUtils.isEmpty(description) ? description : "";
						if (!oldDescription.equals(newDescription)) hasChanges = true;
					}
					interval.description = description;
				}

				if (applyImage) {
					// Same comparison as for descriptions: a missing url and an empty url count as
					// equal.
					if (!hasChanges) {
						String oldUrl = interval.url != null && interval.hasImage()
										? interval.url : "";
						String newUrl = !AppUtils.isEmpty(url) ? url : "";
						if (!oldUrl.equals(newUrl)) hasChanges = true;
					}
					interval.url = url;
				}
			}

			// The list is rebound and onValueChanged runs only when at least one interval actually
			// differed.
			if (hasChanges) {
				intervalsAdapter.notifyDataSetChanged();
				onValueChanged();
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1479", e, R.string.message_unknown_error);
		}
	}

}
