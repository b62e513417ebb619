package com.lordaria.tabatatimer.util.colorpicker;

/**
 * What ColorPickerDialog answers with. A screen with one picker takes the colour alone; a screen
 * with several pickers also gets the tag the picker was created with.
 */
public interface ColorPickerContract {

    interface OnColorPickedListener {
        void onColorSelected(int color, String tag);
    }

    interface ColorPickedListener extends OnColorPickedListener {
        void onColorSelected(int color);

        @Override
        default void onColorSelected(int color, String tag) {
            onColorSelected(color);
        }
    }
}
