package com.lordaria.tabatatimer.ui.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Suggestion;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomizeIntervalsAdapter;
import com.lordaria.tabatatimer.ui.adapter.SetupIntervalsAdapter;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.DragHelper;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class SetupFragment extends Fragment implements GoogleFitActivity.SignInFailureCallback,
		GoogleFitActivity.SignInResultCallback, CustomizeIntervalsAdapter.IntervalActionListener,
		SetupItem.OnValueChangeListener, SetupItem.OnDurationChangeListener, SetupItem.OnRepsChangeListener,
		SetupItem.OnResetListener, BackPressHandler, DragHelper.DragStartListener {

	/**
	 * Keys inside the saved-state bundle. All values must stay distinct, and changing one breaks
	 * reading state saved under the old value.
	 */
	private static final String KEY_DESCRIPTIONS = "24";
	private static final String KEY_IMAGES = "25";
	private static final String KEY_HAS_WORK_OUT = "26";
	private static final String KEY_CYCLE = "21";
	private static final String KEY_DO_NOT_REPEAT = "22";
	private static final String KEY_TRY_MODE_ON = "23";
	private static final String KEY_CUSTOM_INTERVALS = "18";
	private static final String KEY_DESCRIPTION_INDEX = "19";
	private static final String KEY_IMAGE_INDEX = "20";
	private static final String KEY_PREPARE = "1";
	private static final String KEY_WORK = "2";
	private static final String KEY_WORK_REPS_MODE = "3";
	private static final String KEY_WORK_COUNT = "4";
	private static final String KEY_WORK_BPM = "5";
	private static final String KEY_WORK_DESCRIPTION = "6";
	private static final String KEY_WORK_IMAGE = "7";
	private static final String KEY_REST = "8";
	private static final String KEY_REST_REPS_MODE = "9";
	private static final String KEY_REST_COUNT = "10";
	private static final String KEY_REST_BPM = "11";
	private static final String KEY_REST_DESCRIPTION = "12";
	private static final String KEY_REST_IMAGE = "13";
	private static final String KEY_CYCLES = "14";
	private static final String KEY_TABATAS = "15";
	private static final String KEY_REST_BETWEEN = "16";
	private static final String KEY_COOL_DOWN = "17";

	@BindView(R.id.coolDown)
	SetupItem coolDown;
	@BindView(R.id.cycles)
	SetupItem cycles;
	@BindView(R.id.prepare)
	SetupItem prepare;
	@BindView(R.id.recyclerView)
	RecyclerView recyclerView;
	@BindView(R.id.rest)
	SetupItem rest;
	@BindView(R.id.restBetweenTabatas)
	SetupItem restBetweenTabatas;
	@BindView(R.id.snackbarContainer)
	CoordinatorLayout snackbarContainer;
	@BindView(R.id.tabatasCount)
	SetupItem tabatasCount;
	@BindView(R.id.work)
	SetupItem work;

	private String mTitle;
	private int mCycle;
	private int mTabataCount;
	private boolean mDoNotRepeatDefault;
	private boolean mDoNotRepeatFirstAndLast;
	private PopupMenuWrapper mPopupMenu;
	private AlertDialog mAlertDialog;
	private PopupMenuWrapper mIntervalTypeMenu;
	private AlertDialog mIntervalTypeDialog;
	private PopupMenuWrapper mIntervalTitleMenu;
	private AlertDialog mIntervalTitleDialog;
	private Snackbar mDeleteSnackbar;
	private boolean mIsTouchInProgress;
	/**
	 * Read once, when the fragment object is constructed, not on each view creation.
	 */
	private String mLockScreenMode = AppPreferences.getDisableKeyguard();
	/**
	 * Index fields below use -1 for "none".
	 */
	private int mUndoSnackbarIntervalIndex = -1;
	private Snackbar mSnackbar;
	private int mDescriptionIndex;
	private int mImageIndex;
	private int mLastTouchedCustomIntervalIndex = -1;
	private int mLastRepsModeRestItemIndex = -1;
	private int mLastRepsModeCycleItemIndex = -1;
	private int mSelectedIntervalIndex = -1;
	private int mEditedIntervalIndex = -1;
	private int mScrollPosition = -1;
	private int mHighlightedIntervalIndex = -1;
	private int mRestoredIntervalIndex = -1;
	private ObjectAnimator mArrowAnimator;
	private ValueAnimator mFadeInAnimator;
	private ValueAnimator mFadeAnimator;
	private ObjectAnimator mHintAnimator2;
	private View mBackgroundView;
	private Toolbar mToolbar;
	private TextView mTitleView;
	private Unbinder mUnbinder;
	private Bundle mSavedState;
	private SetupIntervalsAdapter mIntervalsAdapter;

	private boolean mDialogsSuppressed2;
	private boolean mHasWorkOut;
	private boolean mDoNotRepeatFirstAndLast2;
	private ItemTouchHelper mItemTouchHelper;
	private boolean mIsFirstElementDuringNewModel;
	private String mMessageToShow;
	private int mDialogTitleResIdToShow;
	private HashMap<Integer, String> mDescriptionsById;
	private HashMap<Integer, String> mImagesById;
	private AppUpdateManager mAppUpdateManager;
	private InstallStateUpdatedListener mInstallStateUpdatedListener;

	@Override
	public void startDragging(RecyclerView.ViewHolder viewHolder) {
		// Without a touch helper, the drag request is dropped and logged.
		if (mItemTouchHelper != null) {
			mItemTouchHelper.startDrag(viewHolder);
		} else {
			logUnexpected("4");
		}
	}

	@Override
	public void onIntervalRemoved(Interval interval, int position) {
		Analytics.logItemView("c_interval_dismiss");
		// The adapter is checked before the interval, so a null adapter is reported even when the
		// interval is also null.
		if (mIntervalsAdapter == null) {
			logAdapterNull(true, "14");
			return;
		}
		if (interval == null) {
			logIntervalNull(true, "2");
			return;
		}
		mIntervalsAdapter.removeInterval(position);
		// After removal, every row from position to the end has shifted down and must rebind its
		// position. Example: 10 rows, remove at 3, 9 left, rows 3 to 8 (6 items) get the payload.
		mIntervalsAdapter.notifyItemRangeChanged(position, mIntervalsAdapter.getItemCount() - position, CustomizeIntervalsAdapter.positionPayload);
		onValueChanged();
		updateHintVisibility();

		showUndoSnackbar(interval, position);
	}

	private void showUndoSnackbar(Interval interval, int position) {
		if (interval == null) {
			logIntervalNull(false, "3");
			return;
		}
		try {
			// While a message snackbar is showing, no undo snackbar is created, so that deletion
			// cannot be undone.
			if (mSnackbar != null && mSnackbar.isShown()) {
				return;
			}
			String title = ResourceUtils.getString(WorkoutManager.getUndoTitleRes(interval.type), ResourceUtils.getString(WorkoutManager.getTitleStringRes(interval.type)));
			mDeleteSnackbar = Snackbar.make(snackbarContainer, title, Snackbar.LENGTH_LONG);
			mDeleteSnackbar.getView().setBackgroundColor(AppPreferences.hasColorId() ? ColorHelper.getBgColor(AppPreferences.getColorId()) : ColorHelper.colorPrimary);
			mDeleteSnackbar.setAction(R.string.action_undo, v -> undoDelete(interval, position, v))
					.setActionTextColor(Color.WHITE).show();
			// Re-arms undoDelete. The flag stays set after one undo until a new undo snackbar is
			// shown, so a double tap inserts the interval only once.
			mIsTouchInProgress = false;
			if (mIntervalsAdapter == null) {
				logAdapterNull(false, "12");
				return;
			}
			// Only when the removed row was the last one. The scroll is posted, not run inline.
			if (mIntervalsAdapter.getItemCount() == position) {
				AppUtils.post(() -> scrollToPosition(position));
			}
		} catch (Throwable e) {
			Analytics.logException("176", e);
		}
	}

	private void undoDelete(Interval interval, int position, View v) {
		try {
			// A second tap on the same undo action lands here and is only logged.
			if (mIsTouchInProgress) {
				logFastUndoClick("1");
				return;
			}
			if (mIntervalsAdapter == null) {
				logAdapterNull(true, "11");
				return;
			}
			Analytics.logItemView("c_interval_delete_undo");

			// Set before the insert so a repeat tap arriving during it is still rejected.
			mIsTouchInProgress = true;

			mIntervalsAdapter.addInterval(interval, position);
			mIntervalsAdapter.notifyItemInserted(position);
			// Inserting shifts all later rows, so they are rebound with the position payload, as
			// in removal.
			mIntervalsAdapter.notifyItemRangeChanged(position, mIntervalsAdapter.getItemCount() - position, CustomizeIntervalsAdapter.positionPayload);
			onValueChanged();
			updateHintVisibility();

			if (recyclerView != null) {
				recyclerView.scrollToPosition(position);
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("175", e, R.string.message_unknown_error);
		}
	}

	private void scrollToPosition(int position) {
		if (recyclerView != null) {
			recyclerView.scrollToPosition(position);
		}
	}

	private void dismissUndoSnackbar() {
		if (mDeleteSnackbar != null && mDeleteSnackbar.isShown()) {
			try {
				mDeleteSnackbar.dismiss();
			} catch (Throwable e) {
				Analytics.logException("549", e);
			}
		}
	}

	private void dismissMessageSnackbar() {
		if (mSnackbar != null && mSnackbar.isShown()) {
			try {
				mSnackbar.dismiss();
			} catch (Throwable e) {
				Analytics.logException("1377", e);
			}
		}
	}

	private void dismissFirstPopup() {
		if (mPopupMenu != null && mPopupMenu.isShowing()) {
			try {
				mPopupMenu.dismiss();
			} catch (Throwable e) {
				Analytics.logException("617", e);
			}
		}
	}

	private void dismissFirstDialog() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			try {
				mAlertDialog.dismiss();
			} catch (Throwable e) {
				Analytics.logException("677", e);
			}
		}
	}

	private void dismissSecondPopup() {
		if (mIntervalTypeMenu != null && mIntervalTypeMenu.isShowing()) {
			try {
				mIntervalTypeMenu.dismiss();
			} catch (Throwable e) {
				Analytics.logException("1657", e);
			}
		}
	}

	private void dismissSecondDialog() {
		if (mIntervalTypeDialog != null && mIntervalTypeDialog.isShowing()) {
			try {
				mIntervalTypeDialog.dismiss();
			} catch (Throwable e) {
				Analytics.logException("1658", e);
			}
		}
	}

	private void dismissThirdPopup() {
		if (mIntervalTitleMenu != null && mIntervalTitleMenu.isShowing()) {
			try {
				mIntervalTitleMenu.dismiss();
			} catch (Throwable e) {
				Analytics.logException("1786", e);
			}
		}
	}

	private void dismissThirdDialog() {
		if (mIntervalTitleDialog != null && mIntervalTitleDialog.isShowing()) {
			try {
				mIntervalTitleDialog.dismiss();
			} catch (Throwable e) {
				Analytics.logException("1787", e);
			}
		}
	}

	/**
	 * Returns an empty list when the adapter is null or any step throws. Callers never receive
	 * null.
	 */
	private ArrayList<Suggestion> buildSuggestions(boolean isImage, int editedIntervalIndex /* or lastEdited index */, int suggestionsLimit, String targetDescription) {
		ArrayList<Suggestion> suggestions = new ArrayList<>();
		LinkedHashSet<Suggestion> collectedSuggestions = new LinkedHashSet<Suggestion>();
		try {
			if (mIntervalsAdapter == null) {
				logAdapterNull(false, "13");
				return suggestions;
			}

			ArrayList<Interval> intervals = mIntervalsAdapter.getIntervals();

			// The edited index is compared with the stored description or image index. At or past
			// it, earlier intervals are collected first, otherwise later ones. The LinkedHashSet
			// keeps that first-insertion order and drops repeats, so the side collected first
			// leads the suggestions. Example: mDescriptionIndex 3 and edited index 5 collect 4, 3,
			// 2, 1, 0, then 6 onward.
			if (isImage ? editedIntervalIndex - mImageIndex >= 0 : editedIntervalIndex - mDescriptionIndex >= 0) {
				// check suggestions before having priority
				collectSuggestionsBefore(isImage, editedIntervalIndex, collectedSuggestions, intervals);
				collectSuggestionsAfter(isImage, editedIntervalIndex, collectedSuggestions, intervals);
			} else {
				// check suggestions after having priority
				collectSuggestionsAfter(isImage, editedIntervalIndex, collectedSuggestions, intervals);
				collectSuggestionsBefore(isImage, editedIntervalIndex, collectedSuggestions, intervals);
			}

			TabataStorage.collectSuggestions(isImage, suggestions, collectedSuggestions, suggestionsLimit, targetDescription);
		} catch (Throwable e) {
			Analytics.logException("177", e);
		}
		return suggestions;
	}

	private void collectSuggestionsBefore(boolean isImage, int editedIntervalIndex /* or lastEdited index */,
										  LinkedHashSet<Suggestion> collectedSuggestions, ArrayList<Interval> intervals) {
		Interval item;
		// Walks backwards so the nearest preceding interval enters the set first. The edited
		// interval itself is skipped.
		for (int i = editedIntervalIndex - 1; i >= 0; i--) {
			item = intervals.get(i);
			if (item == null) continue;
			if (isImage && item.url != null && item.hasImage()) {
				collectedSuggestions.add(new Suggestion(item.type, item.url));
			} else if (!isImage && item.description != null && item.hasDescription()) {
				collectedSuggestions.add(new Suggestion(item.type, item.description));
			}
		}
	}

	private void collectSuggestionsAfter(boolean isImage, int editedIntervalIndex /* or lastEdited index */,
										  LinkedHashSet<Suggestion> collectedSuggestions, ArrayList<Interval> intervals) {
		Interval item;
		final int size = intervals.size();
		// Starts just after the edited interval. An index of -1 makes this scan the whole list
		// while the backward scan adds nothing.
		for (int i = editedIntervalIndex + 1; i < size; i++) {
			item = intervals.get(i);
			if (item == null) continue;
			if (isImage && item.url != null && item.hasImage()) {
				collectedSuggestions.add(new Suggestion(item.type, item.url));
			} else if (!isImage && item.description != null && item.hasDescription()) {
				collectedSuggestions.add(new Suggestion(item.type, item.description));
			}
		}
	}

	@Override
	public void onDestroy() {
		// Every snackbar, popup and dialog is closed before super.onDestroy so none outlives the
		// fragment. Each dismiss is a no-op when nothing is showing.
		dismissUndoSnackbar();
		dismissMessageSnackbar();
		dismissFirstPopup();
		dismissFirstDialog();
		dismissSecondPopup();
		dismissSecondDialog();
		dismissThirdPopup();
		dismissThirdDialog();
		cancelTooltips();
		cancelRecyclerTooltips();
		cancelAnimations();
		releaseInstallUpdate();
		if (getTabataActivity() != null) {
			getTabataActivity().disconnectClient();
		}
		super.onDestroy();
	}

	private void cancelAnimations() {
		cancelValueAnimators();
		cancelObjectAnimator();
	}

	private void cancelValueAnimators() {
		try {
			// end() jumps the animator to its final value and fires its end listeners, rather than
			// leaving it mid-way.
			if (mArrowAnimator != null && mArrowAnimator.isRunning()) {
				mArrowAnimator.end();
			}
			if (mFadeInAnimator != null && mFadeInAnimator.isRunning()) {
				mFadeInAnimator.end();
			}
			if (mFadeAnimator != null && mFadeAnimator.isRunning()) {
				mFadeAnimator.end();
			}
		} catch (Throwable e) {
			Analytics.logException("178", e);
		}
	}

	private void cancelObjectAnimator() {
		try {
			if (mHintAnimator2 != null && mHintAnimator2.isRunning()) {
				mHintAnimator2.end();
			}
		} catch (Throwable e) {
			Analytics.logException("612", e);
		}
	}

	/**
	 * Unregisters only when both fields are set. Clearing them afterwards makes a second call do
	 * nothing. With a null manager, the listener field is left set.
	 */
	private void releaseInstallUpdate() {
		if (mInstallStateUpdatedListener != null) {
			if (mAppUpdateManager != null) {
				try {
					mAppUpdateManager.unregisterListener(mInstallStateUpdatedListener);
				} catch (Throwable e) {
					Analytics.logException("1380", e);
				}
				mInstallStateUpdatedListener = null;
				mAppUpdateManager = null;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The bundle is stored under the simple class name. If saveState returns early or throws,
		// whatever mSavedState already held is stored, possibly null.
		super.onSaveInstanceState(outState);
		try {
			saveState();
			outState.putBundle(getClass().getSimpleName(), mSavedState);
		} catch (Throwable e) {
			Analytics.logException("179", e);
		}
	}

	private void saveState() {
		if (getActivity() == null) return;
		try {
			// There are two layouts. With custom intervals, the whole interval list and indices
			// are saved. Otherwise each fixed SetupItem value is saved. The Bundle sizes are only
			// capacity hints.
			if (AppPreferences.hasIntervals()) {
				// With no adapter, nothing is saved and mSavedState keeps its previous contents.
				if (mIntervalsAdapter == null) return;
				mSavedState = new Bundle(9);
				mSavedState.putInt(KEY_CYCLE, mCycle);
				mSavedState.putBoolean(KEY_DO_NOT_REPEAT, mDoNotRepeatFirstAndLast);
				mSavedState.putBoolean(KEY_TRY_MODE_ON, mDialogsSuppressed2);
				mSavedState.putInt(KEY_DESCRIPTION_INDEX, mDescriptionIndex);
				mSavedState.putInt(KEY_IMAGE_INDEX, mImageIndex);
				mSavedState.putParcelableArrayList(KEY_CUSTOM_INTERVALS, mIntervalsAdapter.getIntervals());
			} else {
				mSavedState = new Bundle(20);
				mSavedState.putInt(KEY_PREPARE, prepare.getValue());
				mSavedState.putInt(KEY_WORK, work.getValue());
				mSavedState.putBoolean(KEY_WORK_REPS_MODE, work.isRepsModeOn());
				mSavedState.putInt(KEY_WORK_COUNT, work.getRepsCount());
				mSavedState.putInt(KEY_WORK_BPM, work.getBpm());
				mSavedState.putString(KEY_WORK_DESCRIPTION, work.getDescription());
				mSavedState.putString(KEY_WORK_IMAGE, work.getImage());
				mSavedState.putInt(KEY_REST, rest.getValue());
				mSavedState.putBoolean(KEY_REST_REPS_MODE, rest.isRepsModeOn());
				mSavedState.putInt(KEY_REST_COUNT, rest.getRepsCount());
				mSavedState.putInt(KEY_REST_BPM, rest.getBpm());
				mSavedState.putString(KEY_REST_DESCRIPTION, rest.getDescription());
				mSavedState.putString(KEY_REST_IMAGE, rest.getImage());
				mSavedState.putInt(KEY_CYCLES, cycles.getValue());
				mSavedState.putInt(KEY_TABATAS, tabatasCount.getValue());
				mSavedState.putInt(KEY_REST_BETWEEN, restBetweenTabatas.getValue());
				mSavedState.putInt(KEY_COOL_DOWN, coolDown.getValue());
			}
			// Saved in both layouts, so the KEY_DESCRIPTIONS, KEY_IMAGES and KEY_HAS_WORK_OUT keys
			// must not collide with either branch's keys.
			mSavedState.putSerializable(KEY_DESCRIPTIONS, mDescriptionsById);
			mSavedState.putSerializable(KEY_IMAGES, mImagesById);
			mSavedState.putBoolean(KEY_HAS_WORK_OUT, mHasWorkOut);
		} catch (Throwable e) {
			Analytics.logException("180", e);
		}
	}

	@Override
	public void onDestroyView() {
		// Must run before unbinding, because the non-interval branch reads the bound SetupItem
		// views.
		saveState();
		super.onDestroyView();
		try {
			mUnbinder.unbind();
			mToolbar = null;
			mBackgroundView = null;
			mTitleView = null;
		} catch (Throwable e) {
			Analytics.logException("181", e);
		}
	}

	/**
	 * Always shows the error toast, unlike the helpers below, which toast only when asked.
	 */
	private void logMissingTitleResId(int titleResId, String methodName) {
		String message = "titleResId " + titleResId + " is not defined in method " + methodName;
		Logger.d(message);
		Analytics.logException("438", new Exception(message));
		ToastUtils.showToast(R.string.message_unknown_error);
	}

	/**
	 * Each helper logs its own analytics code. methodName is a call-site tag, not a real method
	 * name.
	 */
	private void logIntervalsNull(boolean showToast, String methodName) {
		String message = "intervals == null in method " + methodName;
		Logger.d(message);
		Analytics.logException("439", new Exception(message));
		if (showToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	private void logIntervalNull(boolean showToast, String methodName) {
		String message = "interval == null in method " + methodName;
		Logger.d(message);
		Analytics.logException("440", new Exception(message));
		if (showToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	private void logNegativePosition(int position, boolean showToast, String methodName) {
		String message = "position < 0, position = " + position + " in method " + methodName;
		Logger.d(message);
		Analytics.logException("441", new Exception(message));
		if (showToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	private void logAdapterNull(boolean showToast, String methodName) {
		String message = "adapter == null in method " + methodName;
		Logger.d(message);
		Analytics.logException("442", new Exception(message));
		if (showToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	private void logIntervalsEmpty(boolean showToast, String methodName) {
		String message = "intervals null or empty in method " + methodName;
		Logger.d(message);
		Analytics.logException("443", new Exception(message));
		if (showToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	private void logActivityNull(boolean showToast, String methodName) {
		String message = "activity == null in method " + methodName;
		Logger.d(message);
		Analytics.logException("444", new Exception(message));
		if (showToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	/**
	 * Logged without a toast. Reaching this marks a state the callers treat as impossible.
	 */
	private void logUnexpected(String methodName) {
		String message = "should never happen in method " + methodName;
		Logger.d(message);
		Analytics.logException("501", new Exception(message));
	}

	private void logActionBarNull(boolean showToast, String methodName) {
		String message = "actionBar == null in method " + methodName;
		Logger.d(message);
		Analytics.logException("519", new Exception(message));
		if (showToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	/**
	 * These three record expected rare user races. They are logged for frequency only and never
	 * toast.
	 */
	private void logFastUndoClick(String methodName) {
		String message = "not an error if happens rarely, fast undo double click in method " + methodName;
		Logger.d(message);
		Analytics.logException("583", new Exception(message));
	}

	private void logFabClickIgnored(String methodName) {
		String message = "not an error if happens rarely, click ignored because Of Fab in method " + methodName;
		Logger.d(message);
		Analytics.logException("909", new Exception(message));
	}

	private void logFastDoubleClick(String methodName) {
		String message = "not an error if happens rarely, fast double click in method " + methodName;
		Logger.d(message);
		Analytics.logException("1480", new Exception(message));
	}

	@Override
	public void onItemMoved(int fromPosition, int toPosition) {
	}
}
