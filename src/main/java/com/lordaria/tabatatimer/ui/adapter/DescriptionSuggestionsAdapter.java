/*
 * Shows text suggestions in a RecyclerView and highlights where the current lowercase query occurs
 * in each row. setQuery stores the query and redraws only short lists. updateSuggestions refills
 * the shared list in place, using a DiffUtil diff when both lists have at most 12 items and a full
 * refresh otherwise. A row click passes its adapter position to the listener. Errors during
 * binding, highlighting or updating are logged to Analytics instead of being thrown.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Suggestion;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.util.ArrayList;

public class DescriptionSuggestionsAdapter
    extends RecyclerView.Adapter<DescriptionSuggestionsAdapter.ViewHolder> {
  /**
   * Resolved once when the class loads, so every span uses the same highlight color.
   */
  private static final int highlightColor = ResourceUtils.getColor(R.color.highlighted_text_light);
  /**
   * Taken from the first parent seen in onCreateViewHolder and reused for every later inflation.
   */
  private Context context;
  private final OnItemClickListener listener;
  /**
   * The caller's list is stored as given; updateSuggestions clears and refills this same object.
   */
  private final ArrayList<Suggestion> suggestions;
  /**
   * Set lowercased by setQuery; while it is null or empty, rows show plain text.
   */
  private String query;

  public DescriptionSuggestionsAdapter(ArrayList<Suggestion> suggestions, OnItemClickListener listener) {
    this.suggestions = suggestions;
    this.listener = listener;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (context == null) context = parent.getContext();

    // Passing false for attachToRoot lets RecyclerView add the row itself while the row still gets
    // the parent's layout params.
    View rowView = LayoutInflater.from(context).inflate(R.layout.row_suggestion, parent, false);
    return new ViewHolder(rowView, listener);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, final int position) {
    // Any failure here is logged, and the row keeps whatever text it already had.
    try {
      holder.suggestion.setText(highlightQuery(suggestions.get(position).suggestion));
    } catch (Throwable t) {
      Analytics.logException("641", t);
    }
  }

  /**
   * Matching is case-insensitive because the suggestion is lowercased, but spans go on the
   * original text so its casing is kept. For example, query "ab" on "Abs and Abbey" marks 0-2 and
   * 8-10.
   */
  private CharSequence highlightQuery(String suggestion) {
    if (AppUtils.isEmpty(query) || suggestion == null) {
      return suggestion;
    }

    try {
      int length;
      final String suggestionLowerCase = suggestion.toLowerCase();
      // A suggestion equal to the query is returned without a highlight.
      if (suggestionLowerCase.equals(query)) {
        return suggestion;
      }

      final int queryLength;
      int innerIndex = suggestionLowerCase.indexOf(query);
      if (innerIndex < 0) {
        return suggestion;
      } else {
        queryLength = query.length();
      }
      Spannable spannable = new SpannableString(suggestion);
      while (innerIndex >= 0) {
        length = suggestion.length();
        // Clamping keeps start and end inside the original string even if its lowercase copy is
        // longer.
        int start = Math.min(innerIndex, length);
        int end = Math.min(innerIndex + queryLength, length);

        spannable.setSpan(new BackgroundColorSpan(highlightColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // a single-character query highlights only its first occurrence
        if (queryLength < 2) {
          break;
        } else {
          // The search resumes from the end of the last match, so matches never overlap: "aa" in
          // "aaa" highlights only 0-2.
          innerIndex = suggestionLowerCase.indexOf(query, end);
        }
      }

      return spannable;
    } catch (Throwable t) {
      Analytics.logException("1449", t);
      return suggestion;
    }
  }

  @Override
  public int getItemCount() {
    return suggestions.size();
  }

  /**
   * Returns the live list, so changes made by a caller affect the adapter directly.
   */
  public ArrayList<Suggestion> getSuggestions() {
    return suggestions;
  }

  public void setQuery(String query) {
    this.query = query.toLowerCase();

    // With more than 12 items no redraw is issued here, so the new highlight appears only when
    // rows are bound again.
    if (getItemCount() <= 12) {
      notifyDataSetChanged();
    }
  }

  public void updateSuggestions(ArrayList<Suggestion> newList) {
    // A null list is treated as empty, which removes every row.
    if (newList == null) {
      newList = new ArrayList<Suggestion>();
    }

    try {
      // If either side has more than 12 items, the diff is skipped and everything is redrawn;
      // going from 5 to 20 suggestions takes this path.
      if (getItemCount() > 12 || newList.size() > 12) {
        suggestions.clear();
        suggestions.addAll(newList);
        notifyDataSetChanged();
      } else {
        // The diff must be computed before the clear, because the callback reads this same list as
        // its old list.
        final DiffUtil.DiffResult diffResult =
            DiffUtil.calculateDiff(new SuggestionsDiffCallback(suggestions, newList));
        suggestions.clear();
        suggestions.addAll(newList);
        // Dispatching after the refill lets any rebinding read the new contents.
        diffResult.dispatchUpdatesTo(this);
      }
    } catch (Throwable t) {
      Analytics.logException("1447", t);
    }
  }

  public interface OnItemClickListener {
    void onItemClick(int position);
  }

  /**
   * Items are matched by Suggestion.equals, and contents are always reported unchanged, so matched
   * items are kept or moved but never rebound by the diff.
   */
  static class SuggestionsDiffCallback extends DiffUtil.Callback {
    private final ArrayList<Suggestion> oldList;
    private final ArrayList<Suggestion> newList;

    SuggestionsDiffCallback(ArrayList<Suggestion> oldList, ArrayList<Suggestion> newList) {
      this.oldList = oldList;
      this.newList = newList;
    }

    @Override
    public int getOldListSize() {
      return oldList != null ? oldList.size() : 0;
    }

    @Override
    public int getNewListSize() {
      return newList != null ? newList.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
      // A null old entry never matches any new item.
      return oldList.get(oldItemPosition) != null
          && oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
      return true;
    }
  }

  static class ViewHolder
      extends RecyclerView.ViewHolder {
    @BindView(R.id.suggestion) TextView suggestion;

    ViewHolder(View itemView, OnItemClickListener listener) {
      super(itemView);
      ButterKnife.bind(this, itemView);
      bindClickListener(itemView, listener);
    }

    private void bindClickListener(final View itemView, final OnItemClickListener listener) {
      itemView.setOnClickListener(view -> onItemClicked(listener, view));
    }

    private void onItemClicked(OnItemClickListener listener, View view) {
      // While the adapter data is changing, the position can be NO_POSITION; such clicks are
      // reported rather than forwarded.
      final int position = getAdapterPosition();

      if (position != RecyclerView.NO_POSITION) {
        listener.onItemClick(position);
      } else {
        reportMissingPosition("1");
      }
    }
  }

  /**
   * Writes the message to the debug log and sends it to Analytics as an exception that names the
   * calling method's id.
   */
  private static void reportMissingPosition(String id) {
    String message = "clickedPosition == RecyclerView.NO_POSITION in method " + id;

    Logger.debug(message);
    Analytics.logException("408", new Exception(message));
  }
}
