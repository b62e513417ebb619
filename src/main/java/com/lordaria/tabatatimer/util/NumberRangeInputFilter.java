/*
 * Rejects any edit to an Android text field whose resulting text does not parse as an integer
 * inside an inclusive range, by returning an empty replacement instead of the typed characters.
 */
package com.lordaria.tabatatimer.util;

import android.text.InputFilter;
import android.text.Spanned;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.core.AppUtils;

public class NumberRangeInputFilter implements InputFilter {
    private int minValue;
    private int maxValue;

    public NumberRangeInputFilter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String emptyString = "";

        try {
            int input;
            // Builds the text as it would read after the edit: the replaced span dstart..dend is
            // cut from dest, then the whole source is inserted at dstart; e.g. dest "15", dstart
            // 1, dend 2, source "9" gives "1", then "19".
            String newVal = dest.toString().substring(0, dstart) + dest.toString().substring(dend);
            newVal = newVal.substring(0, dstart) + source.toString() + newVal.substring(dstart);

            // Empty text counts as 0, so clearing the field is allowed only when 0 lies in the
            // range.
            if (!AppUtils.isEmpty(newVal)) {
                input = Integer.parseInt(newVal);
            } else {
                input = 0;
            }

            if (isInRange(minValue, maxValue, input)) {
                // Null tells the framework to keep the edit as typed.
                return null;
            }
        } catch (NumberFormatException ex) {
            // silently restrict input by returning string.empty
        } catch (Throwable ex) {
            Analytics.logExceptionWithResId("307", ex, R.string.message_unknown_error);
        }

        // Reached when the value is out of range, is not numeric, or overflows int (e.g.
        // "99999999999" throws NumberFormatException); the empty string drops the inserted
        // characters.
        return emptyString;
    }

    private boolean isInRange(int min, int max, int value) {
        // Bounds may come in either order and are inclusive; e.g. min 10, max 1 still accepts 5,
        // and equal bounds accept only that one value.
        return max > min ? value >= min && value <= max : value >= max && value <= min;
    }
}
