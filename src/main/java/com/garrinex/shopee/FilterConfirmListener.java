/*
 * Confirms the filter dialog by copying its working copy into the active filter, reloading the
 * orders and updating the date labels on the main screen before closing.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.TextView;

final class FilterConfirmListener implements View.OnClickListener {
    final OrderManagerFragment fragment;
    final ContentValues pendingValues;
    final TextInputEditText fromText;
    final TextInputEditText toText;
    final ContentValues filterValues;
    final TextView fromLabel;
    final TextView toLabel;
    final ViewDialogFragment dialog;

    FilterConfirmListener(OrderManagerFragment orderManagerFragment, ContentValues pendingValues, TextInputEditText txtFromDate, TextInputEditText txtToDate, ContentValues filters, TextView orderFromDateTxt, TextView orderToDateTxt, ViewDialogFragment viewDialogFragment) {
        fragment = orderManagerFragment;
        this.pendingValues = pendingValues;
        fromText = txtFromDate;
        toText = txtToDate;
        this.filterValues = filters;
        fromLabel = orderFromDateTxt;
        toLabel = orderToDateTxt;
        dialog = viewDialogFragment;
    }

    public final void onClick(View view) {
        // The dates are read from the text fields only now; the other listeners write into
        // pendingValues while the user changes their controls.
        pendingValues.put("from", fromText.getText().toString());
        pendingValues.put("to", toText.getText().toString());
        // putAll overwrites each key of the active filter; pendingValues started as a full copy of
        // it, so no key goes missing.
        filterValues.putAll(pendingValues);
        // applyFilter runs after the copy, so the reload uses the confirmed values.
        fragment.applyFilter();

        fromLabel.setText(filterValues.getAsString("from"));
        toLabel.setText(filterValues.getAsString("to"));

        dialog.dismiss();
    }
}
