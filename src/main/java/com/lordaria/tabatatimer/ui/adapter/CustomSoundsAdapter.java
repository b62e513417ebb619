/*
 * Shows a list of custom sounds for a RecyclerView, behind a single header row. Row 0 is the
 * header with a remove-all control, and every later row shows one sound's name, date and formatted
 * size, read from index position minus one. Clicks go out through SoundActionListener with adapter
 * positions, which include the header offset. Bind and formatting failures are reported to
 * Analytics instead of being thrown.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.CustomSound;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CustomSoundsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Unit suffixes are read from string resources once, when the class is first loaded, and are
     * appended straight after the number with no separator.
     */
    private static final String unitByte = ResourceUtils.getString(
            R.string.custom_sounds_b);
    private static final String unitKb = ResourceUtils.getString(
            R.string.custom_sounds_kb);
    private static final String unitMb = ResourceUtils.getString(
            R.string.custom_sounds_mb);
    private static final String unitGb = ResourceUtils.getString(
            R.string.custom_sounds_gb);

    private Context context;
    private final ArrayList<CustomSound> sounds;
    private final SoundActionListener listener;

    /**
     * The list is held by reference, not copied, so the rows show whatever the caller's list holds
     * after a notify.
     */
    public CustomSoundsAdapter(ArrayList<CustomSound> sounds, SoundActionListener listener) {
        this.sounds = sounds;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }

        RecyclerView.ViewHolder result;
        // View type 1 is the header and 2 is a sound row, matching getItemViewType; any other
        // value is logged and built as a sound row.
        switch (viewType) {
            case 1: {
                result = new ViewHolderHeader(
                        LayoutInflater.from(context).inflate(R.layout.row_custom_sounds_header, parent, false), listener);
                break;
            }

            case 2: {
                result = new ViewHolderSound(
                        LayoutInflater.from(context).inflate(R.layout.row_custom_sound, parent, false), listener);
                break;
            }

            default: {
                logUnknownViewType(viewType, "1");
                result = new ViewHolderSound(
                        LayoutInflater.from(context).inflate(R.layout.row_custom_sound, parent, false), listener);
                break;
            }
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header needs no binding because its only behaviour is the click handler set in its
        // constructor.
        try {
            switch (holder.getItemViewType()) {
                case 1: {
                    break;
                }

                case 2: {
                    bindSound(((ViewHolderSound) holder), position);
                    break;
                }

                default: {
                    logUnknownViewType(holder.getItemViewType(), "2");
                    bindSound(((ViewHolderSound) holder), position);
                    break;
                }
            }
        } catch (Throwable t) {
            // Any failure while binding is reported with a fixed code and swallowed, so the list
            // keeps working.
            Analytics.logException("1806", t);
        }
    }

    private void bindSound(ViewHolderSound holder, int position) {
        // Adapter position 3 maps to sounds index 2, since row 0 is the header.
        position = position - 1; // -1 for a header row
        holder.name.setText(sounds.get(position).name);
        holder.date.setText(formatDate(sounds.get(position).date));
        holder.size.setText(formatSize(sounds.get(position).size));
    }

    private String formatDate(long date) {
        String result;
        try {
            // Formats epoch milliseconds as a two-digit day and a US-English short month, for
            // example "05 Mar"; any error gives an empty string.
            result = new SimpleDateFormat("dd MMM", Locale.US).format(date);
        } catch (Throwable t) {
            Analytics.logException("1807", t);
            result = "";
        }
        return result;
    }

    private String formatSize(long size) {
        String result;
        try {
            // Each larger unit divides the previous one by 1024 in floating point, so 1536 bytes
            // gives 1.5 in KB, about 0.0015 in MB and less again in GB.
            final float sizeKb = (float) size / 1024;
            final double sizeMb = sizeKb / 1024;
            final double sizeGb = (float) sizeMb / 1024;

            final DecimalFormat decimalFormat = new DecimalFormat("###.#", new DecimalFormatSymbols(Locale.US));
            // The largest unit whose value is strictly above 1 wins, and "###.#" keeps at most one
            // decimal: 1536 becomes "1.5" plus the KB suffix, while exactly 1024 bytes is not
            // above 1 KB and prints as "1024" with the byte suffix.
            result = sizeGb > 1 ? decimalFormat.format(sizeGb).concat(unitGb) :
                    sizeMb > 1 ? decimalFormat.format(sizeMb).concat(unitMb) :
                            sizeKb > 1 ? decimalFormat.format(sizeKb).concat(unitKb) :
                                    decimalFormat.format((double) size).concat(unitByte);
        } catch (Throwable t) {
            Analytics.logException("1808", t);
            result = "";
        }
        return result;
    }

    @Override
    public int getItemCount() {
        // An empty list shows nothing, not even the header; otherwise one extra row is counted for
        // the header.
        return sounds.size() > 0 ? sounds.size() + 1 : 0; // the header row
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 1 : 2;
    }

    public ArrayList<CustomSound> getSounds() {
        return sounds;
    }

    /**
     * Header row; its remove-all view forwards clicks to SoundActionListener.onRemoveAll without
     * needing a position.
     */
    static class ViewHolderHeader extends RecyclerView.ViewHolder {

        @BindView(R.id.removeAll)
        View removeAll;

        ViewHolderHeader(View v, SoundActionListener listener) {
            super(v);
            ButterKnife.bind(this, v);
            bindRemoveAll(removeAll, listener);
        }

        private void bindRemoveAll(View removeAll, SoundActionListener listener) {
            removeAll.setOnClickListener(v -> onRemoveAllClicked(listener, v));
        }

        private static void onRemoveAllClicked(SoundActionListener listener, View view) {
            listener.onRemoveAll();
        }
    }

    /**
     * One sound row; the constructor binds the views, sets the discard icon and installs the same
     * click handler on both the whole row and its remove button.
     */
    static class ViewHolderSound extends RecyclerView.ViewHolder {
        @BindView(R.id.name)
        TextView name;
        @BindView(R.id.date)
        TextView date;
        @BindView(R.id.size)
        TextView size;
        @BindView(R.id.remove)
        ImageButton remove;

        ViewHolderSound(View v, SoundActionListener listener) {
            super(v);
            ButterKnife.bind(this, v);
            remove.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_discard));
            bindClickListener(v, listener);
            bindClickListener(remove, listener);
        }

        private void bindClickListener(View row, SoundActionListener listener) {
            row.setOnClickListener(v -> onRowClicked(listener, v));
        }

        private void onRowClicked(SoundActionListener listener, View view) {
            // NO_POSITION comes back when the holder has no current adapter position, for example
            // while it is being removed; the click is then only logged.
            int clickedPosition = getAdapterPosition();
            if (clickedPosition != RecyclerView.NO_POSITION) {
                // One handler serves both views, so the clicked view's id decides: the remove
                // button asks for removal, and anything else counts as an item click.
                if (view.getId() == R.id.remove) {
                    listener.onRemoveClicked(clickedPosition);
                } else {
                    listener.onItemClicked(clickedPosition);
                }
            } else {
                logNoPosition("1");
            }
        }
    }

    public interface SoundActionListener {
        void onItemClicked(int position);
        void onRemoveClicked(int position);
        void onRemoveAll();
    }

    private static void logNoPosition(String where) {
        String message = "clickedPosition == RecyclerView.NO_POSITION in method " + where;
        Logger.d(message);
        Analytics.logException("1809", new Exception(message));
    }

    private static void logUnknownViewType(int type, String where) {
        String message = "view type " + type + " is not defined in method " + where;
        Logger.d(message);
        Analytics.logException("1810", new Exception(message));
    }
}
