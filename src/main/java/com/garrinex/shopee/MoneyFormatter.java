/*
 * Formats amounts with a space as thousands separator and a point for decimals, in grouped,
 * ungrouped and optional-decimal styles.
 */
package com.garrinex.shopee;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class MoneyFormatter {
    private DecimalFormatSymbols symbols = null;
    private DecimalFormat madFormat = null;
    private DecimalFormat plainFormat = null;
    private DecimalFormat groupedFormat = null;
    private DecimalFormat flexibleFormat = null;

    /**
     * For 1234.5, formatGrouped gives "1 234.50", formatPlain "1234.50" and formatFlexible "1
     * 234.5", each rounded to two decimals.
     */
    public MoneyFormatter() {
        symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        madFormat = new DecimalFormat("MAD #,##0.00", symbols);
        plainFormat = new DecimalFormat("###0.00", symbols);
        groupedFormat = new DecimalFormat("#,##0.00", symbols);
        flexibleFormat = new DecimalFormat("#,###.##", symbols);
    }

    public String formatPlain(double val) {
        return plainFormat.format(val);
    }

    public String formatGrouped(double val) {
        return groupedFormat.format(val);
    }

    public String formatFlexible(double val) {
        return flexibleFormat.format(val);
    }

    /**
     * Exactly zero is shown as a dash placeholder instead of "0.00".
     */
    public String formatOrDash(double val) {
        return val == 0 ? "-.--" : groupedFormat.format(val);
    }
}
