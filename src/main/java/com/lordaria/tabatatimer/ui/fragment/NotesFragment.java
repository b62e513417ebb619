/*
 * Shows and edits the notes of one stored workout, looked up by the id passed in the arguments. It
 * switches between an edit mode and a read-only mode, where a search action highlights matches.
 * onCreate loads the workout and restores the mode and query from a nested bundle. onCreateView
 * binds the views, colors the toolbar and fills the text, then setEditMode swaps the key listener,
 * keyboard, counter and menu. Saving trims the text and writes only on change; onSaveInstanceState
 * and onDestroyView snapshot the state into savedState.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.KeyListener;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTextChanged;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.dialog.SaveNotesDialog;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class NotesFragment extends Fragment implements MenuItem.OnActionExpandListener,
		SearchView.OnQueryTextListener, BackPressHandler {

	/**
	 * Once the notes reach this length minus 100 in edit mode, the title switches to a symbols
	 * counter.
	 */
	private static final int maxNotesLength = ResourceUtils.getInteger(R.integer.max_tabata_notes_length);

	@SuppressWarnings("ConstantConditions")
	private static final int highlightColor = ResourceUtils.getColor(R.color.highlighted_text_light);

	/**
	 * Captured from the EditText after the text is set, then given back on entering edit mode;
	 * read-only mode sets a null listener so typing has no effect.
	 */
	private KeyListener notesKeyListener;
	private Unbinder unbinder;
	private Tabata tabata;
	private ActionBar actionBar;
	/**
	 * Nested bundle kept under the class simple name, with keys "1" for the notes text, "2" for
	 * edit mode and "3" for the search query.
	 */
	private Bundle savedState;
	private SearchView searchView;
	private String searchQuery;
	private boolean editMode = true;
	/**
	 * True while the title shows the counter, so the workout title is put back only once.
	 */
	private boolean notesOverLimit;
	/**
	 * Set when the menu was prepared before the views were bound; setNotesText then invalidates
	 * the menu again.
	 */
	private boolean menuRefreshPending;

	@BindView(R.id.scrollView) ScrollView scrollView;
	@BindView(R.id.notes) EditText notes;

	public static NotesFragment newInstance(long tabataId) {
		NotesFragment fragment = new NotesFragment();
		Bundle bundle = new Bundle(1);
		bundle.putLong("arg_tabata_id", tabataId);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Gives -1 when there are no arguments, and callers treat any negative id as no workout.
	 */
	private long getTabataId() {
		return getArguments() != null ? getArguments().getLong("arg_tabata_id", -1L) : -1L;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			savedState = savedInstanceState.getBundle(getClass().getSimpleName());
		}
		setHasOptionsMenu(true);

		if (getTabataId() >= 0) {
			// The preference flag is consumed here, and the activity closes if the workout is no
			// longer in storage.
			if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
				AppPreferences.setImportUpdateWorkoutEditScreen(false);
				if (TabataStorage.findById(getTabataId()) == null) {
					try {
						requireActivity().finish();
						return;
					} catch (Throwable t) {
						Analytics.logExceptionWithResId("1530", t, R.string.message_unknown_error);
					}
				}
			}
			tabata = TabataStorage.getById(getTabataId());
			if (tabata == null) {
				reportNullTabata("1");
				try {
					requireActivity().finish();
					return;
				} catch (Throwable t) {
					Analytics.logExceptionWithResId("1538", t, R.string.message_unknown_error);
				}
			}
			// A restored bundle wins and defaults to true when key "2" is missing; a fresh open
			// starts read-only when the workout already has notes.
			editMode = savedState != null ? savedState.getBoolean("2", true) : !tabata.hasNotes();
			if (savedState != null) {
				searchQuery = savedState.getString("3");
			}
		} else {
			reportNullTabata("2");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.logScreenView(getActivity(), "s_notes");
		// Repeats the onCreate check on each resume, so a flag set while the screen was hidden
		// still closes it.
		if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
			AppPreferences.setImportUpdateWorkoutEditScreen(false);
			if (getTabataId() >= 0 && TabataStorage.findById(getTabataId()) == null) {
				try {
					requireActivity().finish();
				} catch (Throwable t) {
					Analytics.logExceptionWithResId("1531", t, R.string.message_unknown_error);
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Writes the mode only when it differs: adjust-resize plus state-hidden, so the
			// keyboard stays closed when the screen starts.
			if (requireActivity().getWindow().getAttributes().softInputMode != (
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
							| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)) {
				requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		} catch (Throwable t) {
			Analytics.logException("1536", t);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (tabata == null) {
			reportNullTabata("3");
			return null;
		}

		View view = inflater.inflate(R.layout.fragment_notes, container, false);
		// Must run before setNotesText, which writes into the bound notes field.
		unbinder = ButterKnife.bind(this, view);

		setupActionBar();
		updateToolbar(tabata.title, tabata.colorId);
		setNotesText(savedState);

		return view;
	}

	private void setupActionBar() {
		if (getActivity() != null) {
			//noinspection ConstantConditions
			actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		}
	}

	private void updateToolbar(String title, int colorId) {
		if (getActivity() == null) {
			return;
		}
		// Tries once more to fetch the action bar, logging both the retry and a second failure.
		if (actionBar == null) {
			setupActionBar();
			reportNullActionBar(false, "1");
			//noinspection ConstantConditions
			if (actionBar == null) {
				reportNullActionBar(false, "2");
				return;
			}
		}

		//noinspection ConstantConditions
		actionBar.setTitle(ResourceUtils.getString(R.string.tabata_notes_title, title));
		notesOverLimit = false;
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(ColorHelper.getBgColor(colorId)));
		// The status and navigation bars get the color picked for the workout.
		setWindowColors(ColorHelper.getStatusBarColor(colorId));

		//noinspection ConstantConditions
		if (getActivity().findViewById(R.id.toolbarWithWorkoutInfo) != null) {
			//noinspection ConstantConditions
			View workoutInfoView = getActivity().findViewById(R.id.toolbarWorkoutInfo);
			if (workoutInfoView != null && workoutInfoView.getVisibility() != View.GONE) {
				workoutInfoView.setVisibility(View.GONE);
			}
			View filtersView = getActivity().findViewById(R.id.toolbarFilters);
			if (filtersView != null && filtersView.getVisibility() != View.GONE) {
				filtersView.setVisibility(View.GONE);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void setWindowColors(int colorId) {
		if (getActivity() == null) {
			return;
		}
		if (getActivity().getWindow() == null) {
			return;
		}
		//noinspection AndroidLintNewApi
		getActivity().getWindow().setStatusBarColor(colorId);
		//noinspection AndroidLintNewApi
		getActivity().getWindow().setNavigationBarColor(colorId);
	}

	private void setNotesText(Bundle savedState) {
		if (tabata == null) {
			reportNullTabata("4");
			return;
		}

		String notesStr;
		// Restored text may hold unsaved edits; a fresh view shows the stored notes.
		notesStr = savedState != null ? savedState.getString("1") : tabata.notes;

		notes.setText(notesStr);
		notesKeyListener = notes.getKeyListener();
		setEditMode(editMode);

		if (menuRefreshPending) {
			invalidateMenu("2");
			menuRefreshPending = false;
		}
	}

	private void setEditMode(boolean editMode) {
		// Only logs; execution goes on and sets a null key listener.
		if (editMode && notesKeyListener == null) {
			reportImpossibleState("1.true");
		}

		if (notes == null) {
			reportImpossibleState("2." + editMode);
			return;
		}

		notes.setKeyListener(editMode ? notesKeyListener : null);

		if (editMode) {
			notes.setFocusable(true);
			notes.setFocusableInTouchMode(true);
			notes.setTextIsSelectable(true);
		}
		notes.setCursorVisible(editMode);

		if (editMode) {
			notes.requestFocus();

			int start = notes.getSelectionStart();
			int end = notes.getSelectionEnd();
			// Normalizes a reversed or missing selection: start 5 and end 2 give 2..5, which is
			// kept. With no selection (-1, -1) the cursor moves to the end of the text.
			int selectionStart = Math.max(0, Math.min(start, end));
			int selectionEnd = Math.max(0, Math.max(start, end));
			boolean hasSelection = start >= 0 && start != end && selectionEnd - selectionStart > 0;
			if (!hasSelection) {
				notes.setSelection(notes.length());
			}

			// Posts the keyboard request 16 ms later rather than at once; showKeyboard checks that
			// notes is still bound.
			AppUtils.postDelayed(this::showKeyboard, 16L);
		} else {
			AppUtils.hideKeyboard(notes);
		}

		// The field is updated before updateNotesCounter and invalidateMenu, which both read it.
		this.editMode = editMode;

		updateNotesCounter();
		invalidateMenu("1");
	}

	private void showKeyboard() {
		if (notes != null) AppUtils.showKeyboard(notes);
	}

	@SuppressWarnings("unused")
	@OnTextChanged(R.id.notes)
	void valueChanged(CharSequence notes) {
		updateNotesCounter();
	}

	// Shows the symbols counter in the title while the notes are close to the length limit.
	private void updateNotesCounter() {
		if (tabata == null) {
			reportNullTabata("5");
			return;
		}
		if (notes == null) {
			reportImpossibleState("4");
			return;
		}
		if (actionBar == null) {
			setupActionBar();
			reportNullActionBar(false, "3");
			//noinspection ConstantConditions
			if (actionBar == null) {
				reportNullActionBar(false, "4");
				return;
			}
		}

		// For example, with a limit of 1000 the counter appears from 900 characters, but only
		// while editing.
		if (editMode && notes.length() >= maxNotesLength - 100) {
			actionBar.setTitle(ResourceUtils.getString(R.string.tabata_notes) + " "
					+ ResourceUtils.getString(R.string.description_dialog_symbols_count, notes.length(),
					maxNotesLength));
			notesOverLimit = true;

		} else if (notesOverLimit && (!editMode || notes.length() < maxNotesLength - 100)) {
			//noinspection ConstantConditions
			actionBar.setTitle(ResourceUtils.getString(R.string.tabata_notes_title, tabata.title));
			notesOverLimit = false;
		}
	}

	private void invalidateMenu(String failCode) {
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		} else {
			reportNullActivity(false, "2." + failCode);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_notes, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			MenuItem searchView = menu.findItem(R.id.menu_search);
			if (searchView != null) {
				// Search is offered only in read-only mode for notes of at least 2 characters,
				// matching the minimum in highlightQuery.
				boolean notEmptyNotes = !editMode && tabata != null && tabata.notes != null
						&& tabata.notes.length() >= 2;
				searchView.setVisible(notEmptyNotes);
				if (notEmptyNotes) {
					// If the views aren't bound yet, setup waits for setNotesText to refresh the
					// menu.
					if (notes != null && unbinder != null) {
						setupSearchView(searchView);
					} else {
						menuRefreshPending = true;
					}
				}
			}
			MenuItem editItem = menu.findItem(R.id.menu_edit);
			if (editItem != null) {
				editItem.setVisible(!editMode);
			}
			MenuItem doneItem = menu.findItem(R.id.menu_done);
			if (doneItem != null) {
				doneItem.setVisible(editMode);
			}
		}
	}

	private void setupSearchView(MenuItem menuItem) {
		if (menuItem == null) {
			return;
		}
		try {
			searchView = (SearchView) menuItem.getActionView();
			if (searchView != null) {
				menuItem.setOnActionExpandListener(this);
				searchView.setQueryHint(ResourceUtils.getString(R.string.hint_search_notes));
				// After a restore, this re-expands the search, puts back the query and reapplies
				// the highlight.
				if (savedState != null && hasSearchQuery()) {
					if (notes != null && tabata != null && tabata.hasNotes()) {
						menuItem.expandActionView();
						searchView.setQuery(searchQuery, false);
						notes.setText(highlightQuery(tabata.notes));
						searchView.clearFocus();
					} else {
						reportImpossibleState("6");
					}
				}
				// The listener is attached after setQuery, so restoring the query does not trigger
				// onQueryTextChange a second time.
				searchView.setOnQueryTextListener(this);
			}
		} catch (Throwable t) {
			Analytics.logException("1701", t);
		}
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Collapsing the search clears the query and puts back the plain text.
		clearSearch();
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (searchView != null) {
			try {
				searchView.clearFocus();
			} catch (Throwable t) {
				Analytics.logException("1702", t);
			}
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (notes == null || tabata == null) {
			reportImpossibleState("7");
			return true;
		}
		searchQuery = newText;
		// The text is rebuilt from the stored notes, so spans from the previous query are dropped.
		notes.setText(highlightQuery(tabata.notes));
		return true;
	}

	private boolean hasSearchQuery() {
		return !AppUtils.isEmpty(searchQuery);
	}

	private void clearSearch() {
		if (!hasSearchQuery()) {
			return;
		}
		try {
			if (searchView != null) {
				// Clearing through the SearchView lets its query listener reset searchQuery and
				// the text.
				searchView.setQuery(null, true);
			} else if (notes != null && tabata != null) {
				searchQuery = null;
				notes.setText(tabata.notes);
			} else {
				reportImpossibleState("8");
			}
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("1703", t, R.string.message_unknown_error);
		}
	}

	private CharSequence highlightQuery(String text) {
		// Returns plain text in edit mode, or when the query or text is shorter than 2 characters.
		if (editMode || !hasSearchQuery() || AppUtils.isEmpty(text)
				|| searchQuery.length() < 2 || text.length() < 2) {
			return text;
		}
		try {
			// The match ignores case by lowercasing both strings; the min calls keep each span
			// inside the text.
			String query = searchQuery.toLowerCase();
			String textLowerCase = text.toLowerCase();
			int index = textLowerCase.indexOf(query);
			if (index < 0) {
				return text;
			}
			// Scrolls only to the first match.
			scrollToMatch(index);
			Spannable spannableString = new SpannableString(text);
			while (index >= 0) {
				BackgroundColorSpan span = new BackgroundColorSpan(highlightColor);
				int spanEnd = Math.min(index + query.length(), text.length());
				spannableString.setSpan(span, Math.min(index, text.length()),
						spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The search resumes at the end of the last match, so matches never overlap: "aa"
				// in "aaaa" highlights 0..2 and 2..4.
				index = textLowerCase.indexOf(query, spanEnd);
			}
			return spannableString;
		} catch (Throwable t) {
			Analytics.logException("1704", t);
			return text;
		}
	}

	private void scrollToMatch(int index) {
		if (scrollView == null || notes == null) {
			return;
		}
		// Posted, so the line lookup runs after the new text has a layout.
		scrollView.post(() -> scrollToLine(index));
	}

	private void scrollToLine(int position) {
		if (scrollView == null || notes == null || notes.getLayout() == null) {
			return;
		}
		try {
			int line = notes.getLayout().getLineForOffset(position);
			int y = notes.getLayout().getLineTop(line);
			scrollView.smoothScrollTo(0, y);
		} catch (Throwable t) {
			Analytics.logException("1705", t);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_edit:
				clearSearch();
				setEditMode(true);
				return true;

			case R.id.menu_done:
				// Empty notes save and exit while still in edit mode. Otherwise a selection
				// collapses to its end, the screen turns read-only, and it saves without leaving.
				boolean saveAndExit = false;
				if (notes != null) {
					saveAndExit = AppUtils.isEmpty(notes);
					if (!saveAndExit) {
						int start = notes.getSelectionStart();
						int end = notes.getSelectionEnd();
						int selectionStart = Math.max(0, Math.min(start, end));
						int selectionEnd = Math.max(0, Math.max(start, end));
						boolean hasSelection = start >= 0 && start != end
								&& selectionEnd - selectionStart > 0;
						if (hasSelection) {
							notes.setSelection(selectionEnd);
						}
					}
				} else {
					reportImpossibleState("3");
				}
				if (!saveAndExit) {
					setEditMode(false);
				}
				saveNotes(saveAndExit);
				return true;

			case android.R.id.home:
				// Hides the keyboard first, then routes through the activity's back handling.
				AppUtils.hideKeyboard(notes);
				if (getActivity() != null) {
					getActivity().onBackPressed();
				} else {
					reportNullActivity(true, "1");
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void saveNotes(boolean exit) {
		try {
			if (tabata == null) {
				reportNullTabata("6");
				return;
			}

			String notesStr = notes.getText().toString().trim();
			boolean emptyNotes = AppUtils.isEmpty(notesStr);

			// Unchanged when both sides are empty or the trimmed text equals the stored notes:
			// stored "abc" and field "abc  " cause no write.
			boolean changed = !((emptyNotes && !tabata.hasNotes()) || notesStr.equals(tabata.notes));
			if (changed) {
				// Empty notes are stored as null.
				tabata.notes = emptyNotes ? null : notesStr;
				TabataStorage.updateById(tabata, tabata.id, false, false);
			}

			if (exit) {
				// Exiting pops the back stack, back to the workouts list.
				getFragmentManager().popBackStack();
			}
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("1527", t, R.string.message_unknown_error);
		}
	}

	@Override
	public boolean handleBackPress() {
		if (tabata == null) {
			reportNullTabata("7");
			return false;
		}
		if (notes == null) {
			reportImpossibleState("5");
			return false;
		}

		String notesStr = notes.getText().toString().trim();
		boolean emptyNotes = AppUtils.isEmpty(notesStr);
		boolean changed = !((emptyNotes && !tabata.hasNotes()) || notesStr.equals(tabata.notes));
		if (changed) {
			// Editing existing notes asks through a dialog; any other change is saved and the
			// screen is left. True consumes the back press, and false leaves it to the default.
			if (editMode && tabata.hasNotes()) {
				showDiscardDialog();
			} else {
				saveNotes(true);
			}
			return true;
		}

		return false;
	}

	private void showDiscardDialog() {
		try {
			SaveNotesDialog.newInstance().show(getChildFragmentManager(), null);
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("1526", t, R.string.message_unknown_error);
		}
	}

	/**
	 * Leaves the screen without saving: pops the back stack.
	 */
	public void hideKeyboard() {
		getFragmentManager().popBackStack();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			saveStateToBundle();
			// Stored under the same key that onCreate reads back.
			outState.putBundle(getClass().getSimpleName(), savedState);
		} catch (Throwable t) {
			Analytics.logException("1532", t);
		}
	}

	private void saveStateToBundle() {
		if (getView() != null) {
			try {
				savedState = new Bundle(3);
				// Read-only mode saves the stored notes; edit mode saves the widget's text, edits
				// included.
				savedState.putString("1", !editMode && tabata != null ? tabata.notes : notes.getText().toString());
				savedState.putBoolean("2", editMode);
				// Without a search view, key "3" is left out and a restore leaves searchQuery
				// null.
				if (searchView != null) {
					savedState.putString("3", hasSearchQuery() ? searchQuery : null);
				}
			} catch (Throwable t) {
				Analytics.logException("1533", t);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Runs before unbinding because it reads notes; the snapshot feeds onCreateView when the
		// view is recreated.
		saveStateToBundle();
		super.onDestroyView();
		try {
			if (unbinder != null) {
				unbinder.unbind();
				// Cleared so a later onDestroyView skips unbind, which throws on a second call.
				unbinder = null;
			}
		} catch (Throwable t) {
			Analytics.logException("1528", t);
		}
	}

	/**
	 * The report helpers log to debug and analytics with a per-call code. Only the null-workout
	 * report always shows an error toast.
	 */
	private void reportNullActivity(boolean hasToast, String code) {
		String message = "activity == null in method " + code;
		Logger.debug(message);
		Analytics.logException("1525", new Exception(message));
		if (hasToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	private void reportNullTabata(String code) {
		String message = "tabata == null in method " + code;
		Logger.debug(message);
		Analytics.logException("1529", new Exception(message));
		ToastUtils.showToast(R.string.message_unknown_error);
	}

	private void reportNullActionBar(boolean hasToast, String code) {
		String message = "actionBar == null in method " + code;
		Logger.debug(message);
		Analytics.logException("1534", new Exception(message));
		if (hasToast) {
			ToastUtils.showToast(R.string.message_unknown_error);
		}
	}

	private void reportImpossibleState(String code) {
		String message = "should never happen in method " + code;
		Logger.debug(message);
		Analytics.logException("1537", new Exception(message));
	}
}
