/*
 * A dialog fragment lets the user edit one description string, picking from suggestions that are
 * filtered and ranked as they type, and hands the trimmed text to whichever parent opened it.
 * Factory methods store the title resource, optional set and interval indexes, the starting text
 * and the suggestions in the arguments, and the getters near the end read them back.
 * onCreateDialog binds the views, restores unsaved text and builds an AlertDialog with OK, Cancel
 * and Reset buttons. Edits run through valueChanged into SuggestionFilter, and saveDescription
 * chooses the parent's setter by its runtime type.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Suggestion;
import com.lordaria.tabatatimer.ui.adapter.DescriptionSuggestionsAdapter;
import com.lordaria.tabatatimer.ui.fragment.CustomizeIntervalsFragment;
import com.lordaria.tabatatimer.ui.fragment.EditTabataFragment;
import com.lordaria.tabatatimer.ui.fragment.SetupFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;

public class DescriptionDialog extends DialogFragment implements Filterable,
        DescriptionSuggestionsAdapter.OnItemClickListener {
    /**
     * Read once at class initialisation. It sets the threshold at which the counter appears and
     * caps the cursor position in onItemClick.
     */
    private static final int maxDescriptionLength = ResourceUtils.getInteger(R.integer.max_interval_description_length);

    /**
     * Full, unfiltered list copied from the arguments in onCreateDialog. The filter always
     * searches this list, while the adapter holds its own copy of whatever is currently shown.
     */
    private final ArrayList<Suggestion> suggestions = new ArrayList<>();
    /**
     * A single filter instance is reused for every keystroke. android.widget.Filter runs
     * performFiltering on a worker thread and publishResults on the main thread.
     */
    private final SuggestionFilter suggestionFilter = new SuggestionFilter();

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.descriptionField)
    EditText descriptionField;

    @BindView(R.id.symbolsCount)
    TextView symbolsCount;

    private DescriptionSuggestionsAdapter suggestionsAdapter;
    /**
     * Remembers whether the counter is visible, so updateSymbolsCount hides it only on a
     * transition and not on every keystroke.
     */
    private boolean symbolsCountShown;

    /**
     * Bundle keys: "1" is the title resource, which also serves as the dialog type; "2" is the
     * interval index; "3" is the set index; "4" is the starting text; "5" holds the suggestions.
     * This variant stores neither index, so both getters return -1.
     */
    public static DescriptionDialog newInstance(int dialogTitleResId, String description, ArrayList<Suggestion> suggestions) {
        DescriptionDialog dialog = new DescriptionDialog();

        Bundle args = new Bundle(3);
        args.putInt("1", dialogTitleResId);
        args.putString("4", description);
        args.putParcelableArrayList("5", suggestions);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * The interval index is left out and reads back as -1. The set index prefixes the title and
     * selects the interval setter in saveDescription.
     */
    public static DescriptionDialog newInstanceWithSetIndex(int dialogTitleResId, int setIndex, String description, ArrayList<Suggestion> suggestions) {
        DescriptionDialog dialog = new DescriptionDialog();

        Bundle args = new Bundle(4);
        args.putInt("1", dialogTitleResId);
        args.putInt("3", setIndex);
        args.putString("4", description);
        args.putParcelableArrayList("5", suggestions);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Both indexes are stored. They are passed to ShowListOfIntervalsDialog, and the interval
     * index also fills the title format for the set-description title.
     */
    public static DescriptionDialog newInstanceWithIndexes(int dialogTitleResId, int intervalIndex, int setIndex, String description,
            ArrayList<Suggestion> suggestions) {
        DescriptionDialog dialog = new DescriptionDialog();

        Bundle args = new Bundle(5);
        args.putInt("1", dialogTitleResId);
        args.putInt("2", intervalIndex);
        args.putInt("3", setIndex);
        args.putString("4", description);
        args.putParcelableArrayList("5", suggestions);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated with a null parent because the AlertDialog built below hosts it
        // through setView.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.description_dialog, null);
        final DescriptionDialog dialog = this;

        // Binding fills the three view fields and attaches the text and editor listeners, so it
        // must come before any view is touched below.
        ButterKnife.bind(dialog, view);

        // Clearing first stops a recreated dialog from appending a second copy of the suggestions.
        suggestions.clear();
        suggestions.addAll(getSuggestionsArgument());

        // allow multiline
        if (AppPreferences.isDescriptionMultiline()) {
            // OR-ing keeps the existing input flags. setImeOptions replaces the previous options,
            // so Enter inserts new lines instead of sending an action.
            descriptionField.setInputType(descriptionField.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            descriptionField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }

        // restore description
        String descriptionRestored;
        // Unsaved text stored by onSaveInstanceState takes priority over the argument, so text
        // typed before a configuration change survives it.
        if (savedInstanceState != null && savedInstanceState.containsKey("6")) {
            descriptionRestored = savedInstanceState.getString("6", getInitialDescription());
        } else {
            descriptionRestored = getInitialDescription();
        }
        // setText fires the bound text watcher, so valueChanged runs here. Because
        // suggestionsAdapter is still null at this point, no filtering happens yet.
        descriptionField.setText(descriptionRestored);
        
        // Passing true lets the counter be hidden on first display even though symbolsCountShown
        // starts false.
        updateSymbolsCount(true);

        recyclerView.setHasFixedSize(false);
        // The adapter gets its own copy, so the filtered lists it receives later never change the
        // master suggestions list.
        suggestionsAdapter = new DescriptionSuggestionsAdapter(new ArrayList<>(suggestions), this);
        recyclerView.setAdapter(suggestionsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The height is only known after layout, so the cap is applied in this callback.
        AppUtils.runAfterLayout(recyclerView, true, new Runnable() {
            @Override
            public void run() {
                dialog.adjustRecyclerHeight();
            }
        });

        // AlertDialog dismisses itself after any of these button clicks. The neutral button,
        // labelled reset, clears the field and saves the empty description.
        AlertDialog alertDialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
                .setTitle(getDialogTitle())
                .setView(view)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialog.onOkClicked(dialogInterface, id);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialog.onCancelClicked(dialogInterface, id);
                    }
                })
                .setNeutralButton(R.string.dialog_reset_statistics_reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialog.onResetClicked(dialogInterface, id);
                    }
                })
                .create();
        // Touches outside the dialog do not close it, so typed text is lost only through Cancel or
        // Back.
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    private void adjustRecyclerHeight() {
        try {
            int recyclerHeight = recyclerView.getHeight();
            int statusBarHeight = ResourceUtils.getStatusBarHeight(getContext());
            // Caps the list at the usable screen height divided by 3.6. For example, a display of
            // 2000 px with an 80 px status bar gives (2000 - 80) / 3.6 = 533 px. The list is only
            // ever shrunk, never grown.
            int maxHeight = (int) ((ResourceUtils.getDisplayMetrics(getContext()).heightPixels - statusBarHeight) / 3.6f);

            if (recyclerHeight > maxHeight) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
                layoutParams.height = maxHeight;
                recyclerView.setLayoutParams(layoutParams);
            }
        } catch (Throwable t) {
            // A failure here, such as layout params of another type, is only logged, and the list
            // keeps its natural height.
            Analytics.logException("521", t);
        }
    }

    @SuppressWarnings("unused")
    private void onOkClicked(DialogInterface dialog, int which) {
        // Only saves the text; the AlertDialog button closes the dialog itself.
        saveDescription();
    }

    @SuppressWarnings("unused")
    private void onCancelClicked(DialogInterface dialog, int which) {
        try {
            // Cancel discards the edit without saving and only hides the keyboard.
            AppUtils.hideKeyboard(descriptionField);
        } catch (Throwable t) {
            Analytics.logException("1420", t);
        }
    }

    @SuppressWarnings("unused")
    private void onResetClicked(DialogInterface dialog, int which) {
        // clear the description and save it
        if (descriptionField != null) {
            // setText(null) empties the field, so saveDescription sends an empty string. If the
            // starting text was already empty, nothing is sent.
            descriptionField.setText(null);
            saveDescription();
        }
    }

    @OnTextChanged(R.id.descriptionField)
    @SuppressWarnings("unused")
    void valueChanged(CharSequence s) {
        // For null text the case is reported without a toast, and the counter is still refreshed.
        if (s == null) {
            reportUnexpectedCase("1", false);
            updateSymbolsCount(false);
            return;
        }

        updateSymbolsCount(false);

        // The adapter receives the query before filtering starts. With five or fewer suggestions
        // the full list stays unfiltered.
        if (suggestionsAdapter != null && shouldShowSuggestions()) {
            suggestionsAdapter.setQuery(s.toString());
            getFilter().filter(s);
        }
    }

    private void updateSymbolsCount(boolean isDialogJustShown) {
        if (descriptionField != null && symbolsCount != null) {
            // For example, if the maximum were 100, the counter would appear at 80 characters as
            // "80 of 100" and disappear again at 79.
            if (descriptionField.length() >= maxDescriptionLength - 20) { // show when 20 or fewer symbols are left
                symbolsCount.setText(ResourceUtils.getString(R.string.description_dialog_symbols_count, descriptionField.length(), maxDescriptionLength));
                symbolsCount.setVisibility(View.VISIBLE);
                symbolsCountShown = true;
            } else if ((symbolsCountShown || isDialogJustShown) && descriptionField.length() < maxDescriptionLength - 20) {
                symbolsCount.setVisibility(View.GONE);
                symbolsCountShown = false;
            }
        }
    }

    private boolean shouldShowSuggestions() {
        return suggestions.size() > 5;
    }

    @OnEditorAction(R.id.descriptionField)
    @SuppressWarnings({"unused"})
    boolean onEditorAction(int actionId) {
        // DONE saves and then dismisses explicitly, because this path does not go through an
        // AlertDialog button. Returning true consumes the action; other actions return false and
        // get their default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveDescription();
            try {
                dismiss(); // close the dialog
            } catch (Throwable t) {
                Analytics.logException("1158", t);
            }
            return true;
        }

        return false;
    }

    @Override
    public Filter getFilter() {
        return suggestionFilter;
    }

    private void saveDescription() {
        try {
            String oldDescription = getInitialDescription();
            // The text is trimmed, so a field holding only spaces counts as empty.
            String newDescription = descriptionField.getText().toString().trim();

            // Nothing is sent when both values are empty or the trimmed text equals the starting
            // one. If the starting text is null, equals returns false.
            if ((AppUtils.isEmpty(newDescription) && AppUtils
                    .isEmpty(oldDescription)) || newDescription.equals(oldDescription)) {
                // no changes in description
                AppUtils.hideKeyboard(descriptionField);
                return;
            }

            // The setter is picked by the parent's runtime type. An unrecognised or null parent is
            // logged and shown as a toast, and the keyboard is still hidden.
            Fragment parent = getParentFragment();

            if (parent instanceof CustomizeIntervalsFragment) {
                ((CustomizeIntervalsFragment) parent).setIntervalDescription(getSetIndex(), newDescription);
            } else if (parent instanceof SetupFragment) {
                // A set index of -1, coming from newInstance, means the title description is being
                // edited, and the title resource tells the parent which one.
                if (getSetIndex() >= 0) {
                    ((SetupFragment) parent).setIntervalDescription(getSetIndex(), newDescription);
                } else {
                    ((SetupFragment) parent).setTitleDescription(getDialogType(), newDescription);
                }
            } else if (parent instanceof EditTabataFragment) {
                ((EditTabataFragment) parent).setDescriptionForTitle(getDialogType(), newDescription);
            } else if (parent instanceof ShowListOfIntervalsDialog) {
                ((ShowListOfIntervalsDialog) parent).setSetDescription(getSetIndex(), getIntervalIndex(), newDescription);
            } else {
                String message = "case for " + (parent != null ? parent.getClass() : "null") + " is not defined";
                Logger.d(message);
                Analytics.logException("29", new Exception(message));
                ToastUtils.show(R.string.message_unknown_error);
            }

            AppUtils.hideKeyboard(descriptionField);
        } catch (Throwable t) {
            // Any exception while saving is logged together with the unknown-error message
            // resource.
            Analytics.logExceptionWithResId("30", t, R.string.message_unknown_error);
        }
    }

    @Override
    public void onItemClick(int position) {
        try {
            // if the user clicked on a suggestion, we need to add it to existing text
            if (suggestionsAdapter == null) {
                reportUnexpectedCase("2", true);
                return;
            }

            // The position indexes the adapter's current, possibly filtered, list and not the
            // master list.
            Suggestion suggestion = suggestionsAdapter.getSuggestions().get(position);
            if (suggestion == null || suggestion.suggestion == null) {
                reportUnexpectedCase("3", true);
                return;
            }

            String existing = descriptionField.getText().toString();
            int newCursorPosition;

            // An empty field simply becomes the suggestion, with the cursor placed at its end.
            if (TextUtils.isEmpty(existing)) {
                descriptionField.setText(suggestion.suggestion);
                newCursorPosition = suggestion.suggestion.length();
            } else {
                // selected text will be replaced
                int start = descriptionField.getSelectionStart();
                int end = descriptionField.getSelectionEnd();

                // getSelectionStart returns -1 when the field has no selection.
                boolean isSelectionBeforeText = start < 0;
                // Min and max put a reversed selection in order, and the clamp turns -1 into 0.
                int selectionStart = Math.max(0, Math.min(start, end));
                int selectionEnd = Math.max(0, Math.max(start, end));
                boolean isTextSelected = !isSelectionBeforeText && selectionStart != selectionEnd
                        && selectionEnd - selectionStart > 0;

                // A partial entry is completed instead of inserted into. For example, "push" with
                // no selection and the suggestion "Push-ups" becomes "Push-ups". A suggestion
                // equal to the text, ignoring case, falls through to insertion at the cursor.
                if (!isTextSelected && suggestion.suggestion.toLowerCase().contains(existing.toLowerCase())
                        && !suggestion.suggestion.toLowerCase().equals(existing.toLowerCase())) {
                    descriptionField.setText(suggestion.suggestion);
                    newCursorPosition = suggestion.suggestion.length();
                } else {
                    // Inserts at the cursor or replaces the selection. For example, "Squat jumps"
                    // with "jumps" selected (6 to 11) and the suggestion "lunges" gives "Squat
                    // lunges", with the cursor at 6 + 6 = 12.
                    String newText =
                            existing.substring(0, selectionStart) + suggestion.suggestion +
                                    existing.substring(isTextSelected ? selectionEnd : selectionStart);
                    descriptionField.setText(newText);
                    newCursorPosition = selectionStart + suggestion.suggestion.length();
                }
            }

            // The cursor never goes past maxDescriptionLength. setSelection throws if the index
            // passes the end of the text, and that lands in the fallback below.
            newCursorPosition =
                    newCursorPosition > maxDescriptionLength ? maxDescriptionLength : newCursorPosition;
            descriptionField.setSelection(newCursorPosition);
        } catch (Throwable t) {
            // As a fallback, the whole text is replaced with the suggestion, with the cursor
            // placed at its end.
            Analytics.logException("31", t);

            // replace existing text with a suggestion
            try {
                Suggestion suggestion = suggestionsAdapter.getSuggestions().get(position);
                descriptionField.setText(suggestion.suggestion);
                descriptionField.setSelection(suggestion.suggestion.length());
            } catch (Throwable t2) {
                Analytics.logExceptionWithResId("32", t2, R.string.message_unknown_error);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The orientation handling here is paired with the reapply step in onStop(), and both
        // apply only to Samsung devices.
        if (App.isSamsungDevice()) {
            App.applyOrientationForDevice(requireActivity());
        }

        DescriptionDialog dialog = this;
        // The 16 ms delay, about one frame at 60 Hz, makes the keyboard request run after onStart
        // has returned and the dialog window has been shown.
        AppUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.showKeyboard();
            }
        }, 16L);
    }

    private void showKeyboard() {
        // The field is null once the views are unbound, for example if the delayed call arrives
        // after the dialog has gone.
        if (descriptionField != null) {
            AppUtils.showKeyboard(descriptionField);
        }
    }

    @Override
    public void onStop() {
        // The Samsung orientation is reapplied before super.onStop() runs.
        if (App.isSamsungDevice()) {
            App.reapplyRequestedOrientation(requireActivity());
        }

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Typed but unsaved text is stored under "6" only while the dialog exists, and
        // onCreateDialog reads it back.
        try {
            // keep the text that the user entered but hasn't saved yet
            final Dialog dialog = getDialog();
            // The text is saved only while a dialog exists, so there is no saved value for the
            // field when getDialog() returns null.
            if (dialog != null) {
                savedInstanceState.putString("6", descriptionField.getText().toString());
            }
        } catch (Throwable t) {
            Analytics.logException("687", t);
        }
    }

    /**
     * The title resource id doubles as the type passed to the parents' title setters; it is 0 when
     * no arguments are present.
     */
    private int getDialogType() {
        int dialogType = 0;

        if (getArguments() != null) {
            dialogType = getArguments().getInt("1", 0);
        }

        return dialogType;
    }

    private String getDialogTitle() {
        String dialogTitle = "";

        if (getArguments() != null) {
            int dialogType = getDialogType();

            if (dialogType != 0) {
                // This title is a format that takes the interval index. An index of 0 or below is
                // reported with a toast but is still formatted.
                if (dialogType == R.string.show_list_of_intervals_set_description) {
                    int intervalIndex = getIntervalIndex();
                    if (intervalIndex <= 0) {
                        reportUnexpectedCase("5", true);
                    }
                    dialogTitle = ResourceUtils.getString(dialogType, intervalIndex);
                } else {
                    dialogTitle = ResourceUtils.getString(dialogType);

                    int setIndex = getSetIndex();
                    if (setIndex >= 0) {
                        // Evaluation goes left to right, so setIndex + 1 is added as integers
                        // first. For example, set index 2 gives "3. " followed by the title.
                        dialogTitle = setIndex + 1 + ". " + dialogTitle;
                    }
                }
            }
        }

        return dialogTitle;
    }

    private int getIntervalIndex() {
        int intervalIndex = -1;

        if (getArguments() != null) {
            intervalIndex = getArguments().getInt("2", -1);
        }

        return intervalIndex;
    }

    public int getSetIndex() {
        int setIndex = -1;

        if (getArguments() != null) {
            setIndex = getArguments().getInt("3", -1);
        }

        return setIndex;
    }

    private String getInitialDescription() {
        String description = null;

        if (getArguments() != null) {
            description = getArguments().getString("4");
        }

        return description;
    }

    private ArrayList<Suggestion> getSuggestionsArgument() {
        ArrayList<Suggestion> argument = null;

        if (getArguments() != null) {
            argument = getArguments().getParcelableArrayList("5");
        }

        // An empty list is returned in place of null, so the addAll call in onCreateDialog needs
        // no null check.
        return argument == null ? new ArrayList<>() : argument;
    }

    /**
     * The code identifies the call site. Each report is logged as an exception, and the toast is
     * optional.
     */
    private void reportUnexpectedCase(String code, boolean showToast) {
        String message = "should never happen in method " + code;
        Logger.d(message);
        Analytics.logException("524", new Exception(message));

        if (showToast) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    class SuggestionFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // This runs on the filter's worker thread and reads the shared suggestions list.
            filterResults.values = filterSuggestions(constraint.toString());
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            final Dialog dialog = getDialog();

            // check that dialog is still showing and adapter exists
            if (dialog == null || !dialog.isShowing() || suggestionsAdapter == null) {
                return;
            }

            if (filterResults != null && filterResults.values != null) {
                try {
                    // Scrolling to position 0 keeps the best-ranked match in view after the list
                    // is replaced.
                    suggestionsAdapter.updateSuggestions((ArrayList<Suggestion>) filterResults.values);
                    if (recyclerView != null) {
                        recyclerView.scrollToPosition(0);
                    }
                } catch (Throwable t) {
                    Analytics.logException("274", t);
                }
            } else {
                reportUnexpectedCase("4", false);
            }
        }

        /**
         * Finds suggestions which contain (case insensitive) the constraint. In the result list,
         * the suggestions which start with the constraint come first, then those with a word that
         * starts with it, then the rest. All suggestions are returned when the constraint is empty
         * or nothing matches.
         *
         * @param constraint the string used to match the suggestions
         * @return the filtered suggestions
         */
        private ArrayList<Suggestion> filterSuggestions(String constraint) {
            if (AppUtils.isEmpty(constraint)) {
                return new ArrayList<>(suggestions);
            }

            ArrayList<Suggestion> suggested = new ArrayList<>();
            ArrayList<Suggestion> startsWith = new ArrayList<>();
            ArrayList<Suggestion> wordStartsWith = new ArrayList<>();
            ArrayList<Suggestion> contains = new ArrayList<>();

            try {
                String filter = constraint.toLowerCase();
                boolean match;

                for (Suggestion suggestion : suggestions) {
                    if (suggestion == null || suggestion.suggestion == null) {
                        continue;
                    }

                    final String item = suggestion.suggestion.toLowerCase();
                    // A suggestion equal to the query, ignoring case, lands in none of the three
                    // groups.
                    if (item.startsWith(filter) && !item.equals(filter)) {
                        startsWith.add(suggestion);
                    } else if (item.contains(filter) && !item.equals(filter)) {
                        match = false;
                        // For example, with the filter "up", "push ups" splits into "push" and
                        // "ups"; "ups" starts with "up", so it joins wordStartsWith. "setup" has
                        // no such word and goes to contains.
                        if (item.trim().contains(" ")) {
                            String[] items = TextUtils.split(item, " ");
                            if (items != null && items.length > 0) {
                                for (String word : items) {
                                    if (word != null && word.startsWith(filter)) {
                                        wordStartsWith.add(suggestion);
                                        match = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!match) {
                            contains.add(suggestion);
                        }
                    }
                }

                // Add matched suggestions: first those that start with the 'constraint',
                // then those with a word starting with it, then the ones that contain it.
                if (!startsWith.isEmpty()) {
                    suggested.addAll(startsWith);
                }
                if (!wordStartsWith.isEmpty()) {
                    suggested.addAll(wordStartsWith);
                }
                if (!contains.isEmpty()) {
                    suggested.addAll(contains);
                }
            } catch (Throwable t) {
                Analytics.logException("1448", t);
            }

            // When nothing matched, including when the only match was exact or an exception
            // stopped the loop, the full list is shown.
            if (suggested.isEmpty()) {
                suggested.addAll(suggestions);
            }

            return suggested;
        }
    }
}
