/*
 * Shows a dialog with a grid of round colour swatches and reports the tapped colour. The
 * newInstance methods pack the title, colours, optional titles, selected colour, column count and
 * optional tag into the fragment's arguments, and onCreateDialog rebuilds the grid from those
 * arguments alone. The listener is a plain field, not an argument, so a dialog the framework
 * recreates has no listener until setListener is called again. A tap calls the listener first,
 * then closes the dialog.
 */
package com.lordaria.tabatatimer.util.colorpicker;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;

/**
 * A grid of colour swatches. Tapping one sends its colour to the listener and closes the dialog.
 * The selected colour is marked, and a swatch may carry a short title such as a count.
 */
public class ColorPickerDialog extends DialogFragment {

    private static final String ARG_TITLE = "1";
    private static final String ARG_COLORS = "3";
    private static final String ARG_TITLES = "4";
    private static final String ARG_SELECTED = "5";
    private static final String ARG_COLUMNS = "6";
    private static final String ARG_TAG = "7";

    private ColorPickerContract.OnColorPickedListener listener;

    /**
     * selectedColor is a colour value, or -1 when none is selected. countTitles, when given, holds
     * one title (or null) per colour. totalCount is not used.
     */
    public static ColorPickerDialog newInstance(int titleResId, int totalCount, int[] colors,
                                                String[] countTitles, int selectedColor, int columns) {
        ColorPickerDialog dialog = new ColorPickerDialog();

        // The six slots cover the five values put here plus the tag that the tagged overload adds
        // afterwards.
        Bundle args = new Bundle(6);
        args.putInt(ARG_TITLE, titleResId);
        args.putIntArray(ARG_COLORS, colors);
        args.putStringArray(ARG_TITLES, countTitles);
        args.putInt(ARG_SELECTED, selectedColor);
        args.putInt(ARG_COLUMNS, columns);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * The tag comes back with the picked colour, so one listener can serve several pickers.
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor,
                                                int columns, String tag) {
        // Titles are null here, so these swatches show only the check mark on the selected colour.
        ColorPickerDialog dialog = newInstance(titleResId, -1, colors, null, selectedColor, columns);
        // getArguments returns the Bundle set above, and the tag is read only when a swatch is
        // tapped, so adding it after construction still works.
        dialog.getArguments().putString(ARG_TAG, tag);
        return dialog;
    }

    public void setListener(ColorPickerContract.OnColorPickedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int[] colors = args.getIntArray(ARG_COLORS);
        String[] titles = args.getStringArray(ARG_TITLES);
        int selectedColor = args.getInt(ARG_SELECTED, -1);

        float density = getResources().getDisplayMetrics().density;
        // Swatch size and margin are given in dp and turned into pixels; at density 2.0 that is 96
        // px and 16 px.
        int size = (int) (48 * density);
        int margin = (int) (8 * density);

        GridLayout grid = new GridLayout(requireContext());
        // A zero or negative count becomes one column; four is used only when the key is absent.
        grid.setColumnCount(Math.max(1, args.getInt(ARG_COLUMNS, 4)));
        grid.setPadding(margin * 2, margin * 2, margin * 2, 0);

        // With no colours the dialog still opens, showing just the title and Cancel.
        if (colors != null) {
            for (int i = 0; i < colors.length; i++) {
                // A final copy, so each click lambda keeps its own colour.
                final int color = colors[i];

                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(color);

                TextView swatch = new TextView(requireContext());
                swatch.setBackground(circle);
                swatch.setGravity(Gravity.CENTER);
                swatch.setTextColor(Color.WHITE);
                // The selected check comes first, so a selected swatch shows the check mark
                // instead of its title; every swatch equal to the selected colour gets marked.
                if (color == selectedColor) {
                    circle.setStroke((int) (3 * density), Color.DKGRAY);
                    swatch.setText("\u2713");
                } else if (titles != null && i < titles.length && titles[i] != null) {
                    swatch.setText(titles[i]);
                }
                swatch.setOnClickListener(v -> onColorClicked(color));

                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = size;
                params.height = size;
                params.setMargins(margin, margin, margin, margin);
                grid.addView(swatch, params);
            }
        }

        // A title resource of 0 falls back to the default picker title.
        return new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                .setTitle(getString(args.getInt(ARG_TITLE) != 0 ? args.getInt(ARG_TITLE) : R.string.color_picker_default_title))
                .setView(grid)
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }

    /**
     * The tag is null for dialogs made without one. Any Throwable from the listener or from
     * dismiss is logged instead of escaping the click handler.
     */
    private void onColorClicked(int color) {
        try {
            if (listener != null) {
                listener.onColorSelected(color, requireArguments().getString(ARG_TAG));
            }
            dismiss();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1900", t, R.string.message_unknown_error);
        }
    }
}
