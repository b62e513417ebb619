/*
 * Shows a list of workout settings in a RecyclerView as one header row followed by one row per
 * setting. Position 0 is the header, which carries only a discard-all button; every later position
 * maps to settings[position - 1] and shows that setting's title and summary with a discard button.
 * Clicks go straight from the view holders to the OnSettingsListener, and the adapter keeps no
 * selection state. An empty list shows nothing at all, not even the header.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.WorkoutSetting;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.util.ArrayList;

public class WorkoutSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<WorkoutSetting> settings;
    private final OnSettingsListener listener;
    /**
     * Taken from the first parent seen in onCreateViewHolder and reused for inflating later rows.
     */
    private Context context;

    public WorkoutSettingsAdapter(@NonNull ArrayList<WorkoutSetting> settings, @NonNull OnSettingsListener listener) {
        this.settings = settings;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (context == null) {
            context = parent.getContext();
        }

        // Type 1 is the header. Any other type, including unknown values, falls through to a
        // settings row, and only the unknown ones are logged.
        switch (viewType) {
            case 1:
                viewHolder = new ViewHolderHeader(
                    LayoutInflater.from(context).inflate(R.layout.row_workout_settings_header, parent, false),
                    listener);
                break;

            case 2:
            default:
                if (viewType != 2) {
                    logUnknownViewType(viewType, "1");
                }
                viewHolder = new ViewHolderSetting(
                    LayoutInflater.from(context).inflate(R.layout.row_workout_setting, parent, false),
                    listener);
        }

        return viewHolder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        try {
            // Header rows need no data, so only settings rows are bound. Any exception during
            // binding, such as a bad cast or an out-of-range index, is caught and logged instead
            // of thrown.
            switch (viewHolder.getItemViewType()) {
                case 1:
                    break;

                case 2:
                default:
                    if (viewHolder.getItemViewType() != 2) {
                        logUnknownViewType(viewHolder.getItemViewType(), "2");
                    }
                    bindSetting((ViewHolderSetting) viewHolder, position);
            }
        } catch (Throwable er) {
            Analytics.logException("1134", er);
        }
    }

    private void bindSetting(@NonNull ViewHolderSetting viewHolder, int position) {
        // Shifts past the header: adapter position 1 reads settings.get(0), and position 3 reads
        // settings.get(2).
        position -= 1;
        viewHolder.title.setText(settings.get(position).title);
        viewHolder.value.setText(settings.get(position).summary);
    }

    @Override
    public int getItemCount() {
        // Adds one row for the header only when there is at least one setting: 3 settings give 4
        // rows, and 0 settings give 0 rows.
        return settings.size() > 0 ? settings.size() + 1 : 0;
    }

    @NonNull
    public ArrayList<WorkoutSetting> getSettings() {
        return settings;
    }

    /**
     * Package-level entry point so the nested view holders can log a click whose adapter position
     * is unknown.
     */
    static void reportNoClickPosition(String methodId) {
        logNoClickPosition(methodId);
    }

    private static void logNoClickPosition(String methodId) {
        final String s = "clickedPosition == RecyclerView.NO_POSITION" + " in method " + methodId;
        Logger.logDebug(s);
        Analytics.logException("1133", new Exception(s));
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0 ? 1 : 2);
    }

    private static void logUnknownViewType(int viewType, String methodId) {
        final String s = "view type " + viewType + " is not defined in method " + methodId;
        Logger.logDebug(s);
        Analytics.logException("1136", new Exception(s));
    }

    static class ViewHolderHeader extends RecyclerView.ViewHolder {
        @BindView(R.id.discardAll)
        View discardAll;

        ViewHolderHeader(@NonNull View itemView, @NonNull final OnSettingsListener listener) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            setClickListener(discardAll, listener);
        }

        private void setClickListener(View view, OnSettingsListener listener) {
            view.setOnClickListener(v -> handleClick(listener, v));
        }

        /**
         * Needs no position because the header acts on the whole list.
         */
        private static void handleClick(OnSettingsListener listener, View v) {
            listener.onDiscardAll();
        }
    }

    static class ViewHolderSetting extends RecyclerView.ViewHolder {
        @BindView(R.id.title)
        TextView title;
        @BindView(R.id.value)
        TextView value;
        @BindView(R.id.discard)
        ImageButton discard;

        /*package*/ ViewHolderSetting(@NonNull View itemView, @NonNull final OnSettingsListener listener) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            discard.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_discard));

            setClickListener(discard, listener);
        }

        private void setClickListener(View view, OnSettingsListener listener) {
            view.setOnClickListener(v -> handleClick(listener, v));
        }

        private void handleClick(OnSettingsListener listener, View v) {
            // The position passed to onDiscard is the adapter position, which counts the header
            // row, so the matching setting index is one lower, as in bindSetting. NO_POSITION, for
            // example while an adapter update awaits layout, is logged instead of reported.
            final int clickedPosition = getAdapterPosition();
            if (clickedPosition != RecyclerView.NO_POSITION) {
                listener.onDiscard(clickedPosition);
            } else {
                reportNoClickPosition("1");
            }
        }
    }

    public interface OnSettingsListener {
        void onDiscardAll();

        void onDiscard(int position);
    }

}
