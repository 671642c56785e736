/*
 * Restores the default filter from the filter dialog, reloads the orders, shows the new date range
 * on the main screen and closes the dialog.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

final class FilterClearListener implements View.OnClickListener {
    final OrderManagerFragment fragment;
    final TextView fromLabel;
    final ContentValues filterValues;
    final TextView toLabel;
    final ViewDialogFragment dialog;

    FilterClearListener(OrderManagerFragment orderManagerFragment, TextView orderFromDateTxt, ContentValues filters, TextView orderToDateTxt, ViewDialogFragment viewDialogFragment) {
        fragment = orderManagerFragment;
        fromLabel = orderFromDateTxt;
        filterValues = filters;
        toLabel = orderToDateTxt;
        dialog = viewDialogFragment;
    }

    public final void onClick(View view) {
        // resetFilter must run before applyFilter because applyFilter reads filterValues; the
        // dialog's working copy is not touched, since the dialog is closed here.
        fragment.resetFilter();
        fragment.applyFilter();
        fromLabel.setText(filterValues.getAsString("from"));
        toLabel.setText(filterValues.getAsString("to"));
        dialog.dismiss();
    }
}
