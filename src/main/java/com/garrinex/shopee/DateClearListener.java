/*
 * Resets the date range in the filter dialog. The from field is emptied, so applyFilter uses no
 * lower bound, and the to field gets today's date.
 */
package com.garrinex.shopee;

import android.support.design.widget.TextInputEditText;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

final class DateClearListener implements View.OnClickListener {
    final OrderManagerFragment fragment;
    final TextInputEditText fromText;
    final TextInputEditText toText;

    DateClearListener(OrderManagerFragment orderManagerFragment, TextInputEditText textFromDate, TextInputEditText textToDate) {
        fragment = orderManagerFragment;
        fromText = textFromDate;
        toText = textToDate;
    }

    public final void onClick(View view) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

        this.fromText.setText("");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 0);
        // Only the day reaches the text, because the formatter has no time fields, so the 23:59:59
        // set here never shows in the field.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

        toText.setText(formatter.format(calendar.getTime()));
    }
}
