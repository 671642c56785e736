/*
 * Limits an editable text field to decimal values inside a fixed range. Each proposed edit is
 * applied to a copy of the current text, and the result is parsed and accepted only when it lies
 * between the bounds given as strings to the constructor.
 */
package com.garrinex.shopee;

import android.text.InputFilter;
import android.text.Spanned;

public final class DoubleRangeFilter implements InputFilter {
    private Double minValue = 0.0d;
    private Double maxValue = 0.0d;

    public DoubleRangeFilter(String min, String max) {
        this.minValue = parseValue(min);
        this.maxValue = parseValue(max);
    }

    /**
     * Empty or null text parses to 0 and unparseable text to -1, so clearing the field is accepted
     * only when 0 is within the bounds.
     */
    private static double parseValue(String s) {
        if (s != null && s.length() > 0) {
            try {
                return Double.parseDouble(s);
            } catch (Exception ignored) {
                return -1;
            }
        } else return 0;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        try {
            // Remove the string out of destination that is to be replaced
            String newVal = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
            // Add the new string in
            newVal = newVal.substring(0, dstart) + source.toString() + newVal.substring(dstart, newVal.length());
            // Example with bounds "0" and "100": current text "12" plus a typed "3" at the end
            // gives 123, which exceeds 100. The empty string is returned and the keystroke is
            // dropped, while null keeps the edit as typed.
            double input = DoubleRangeFilter.parseValue(newVal);
            // Check if the result is in range
            if (input >= minValue && input <= maxValue)
                return null;
        } catch (NumberFormatException ignored) {
        }
        // If the result is not in range, return ""
        return "";
    }
}
