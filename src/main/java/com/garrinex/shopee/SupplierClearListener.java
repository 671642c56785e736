/*
 * Clears the supplier choice in the filter dialog by emptying its label and setting the pending
 * supplierName to an empty string, leaving the active filter untouched until confirm.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

final class SupplierClearListener implements View.OnClickListener {
    final OrderManagerFragment fragment;
    final TextView label;
    final ContentValues pendingValues;

    SupplierClearListener(OrderManagerFragment orderManagerFragment, TextView txtSupplier, ContentValues filterValues) {
        fragment = orderManagerFragment;
        label = txtSupplier;
        pendingValues = filterValues;
    }

    public final void onClick(View view) {
        label.setText("");
        pendingValues.put("supplierName", "");
    }
}
