/*
 * Recomputes the commission amount as a percentage is typed. Each text change parses the field and
 * writes percentage × grandTotal / 100 to the result view; for example, 5 on a total of 2000 gives
 * 100. An empty field shows 0, and the before and after hooks do nothing.
 */
package com.garrinex.shopee;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

final class PercentWatcher implements TextWatcher {
    private final StatisticsFragment fragment;
    private final TextView view;
    private final double grandTotal;

    PercentWatcher(StatisticsFragment fragment, TextView view, double grandTotal) {
        this.fragment = fragment;
        this.view = view;
        this.grandTotal = grandTotal;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
            double percentage = ShopRepository.parseDoubleSafe(s.toString());
            double result = (percentage * grandTotal) / 100.0;
            view.setText(fragment.formatter.formatGrouped(result));
        } else {
            view.setText(fragment.formatter.formatGrouped(0.0));
        }
    }

    @Override
    public final void afterTextChanged(Editable s) { }
}
