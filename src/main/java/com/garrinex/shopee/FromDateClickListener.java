/*
 * Opens a date picker for the dialog's from field, starting on the date already typed there, and
 * writes the picked day back as dd/MM/yyyy. The text written here is later read by
 * FilterConfirmListener and parsed by applyFilter with the same pattern.
 */
package com.garrinex.shopee;

import android.app.DatePickerDialog;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

final class FromDateClickListener implements View.OnClickListener {
    final OrderManagerFragment fragment;
    final TextInputEditText dateField;

    FromDateClickListener(OrderManagerFragment orderManagerFragment, TextInputEditText textFromDate) {
        fragment = orderManagerFragment;
        dateField = textFromDate;
    }

    public final void onClick(View view) {
        Calendar calendar = Calendar.getInstance();

        // An empty field leaves the calendar at the current moment, and so does text that fails to
        // parse, with only a printed stack trace.
        try {
            String dateString = dateField.getText().toString();
            if (dateString.length() > 0) {
                calendar.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(dateString));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public final void onDateSet(DatePicker datePicker, int year, int month, int day) {
                StringBuilder sb = new StringBuilder();
                // Days below 10 get a leading zero: day 7 gives "07/".
                sb.append(day < 10 ? "0" + String.valueOf(day) : Integer.valueOf(day)).append("/");
                // The picker reports months from 0, so 2 becomes 3 and is written as "03".
                month += 1;
                sb.append(month < 10 ? "0" + month : Integer.valueOf(month)).append("/").append(year);

                dateField.setText(sb.toString());
                // Focus is cleared once the date is written.
                dateField.clearFocus();
            }
        };

        // Calendar.MONTH also counts from 0, which is the form the picker expects, so no
        // adjustment is needed here.
        new DatePickerDialog(fragment.getContext(), dateSetListener,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
