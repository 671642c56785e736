/*
 * Clears the client choice in the filter dialog by emptying its label and setting the pending
 * clientName to an empty string. Clearing only touches the dialog's working copy of the filters.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

final class ClientClearListener implements View.OnClickListener {
    final OrderManagerFragment fragment;
    final TextView label;
    /**
     * Working copy of the filters, shared with the other dialog listeners; it reaches the active
     * filter only when the dialog is confirmed.
     */
    final ContentValues pendingValues;

    ClientClearListener(OrderManagerFragment orderManagerFragment, TextView txtClient, ContentValues filterValues) {
        fragment = orderManagerFragment;
        label = txtClient;
        pendingValues = filterValues;
    }

    public final void onClick(View view) {
        label.setText("");
        this.pendingValues.put("clientName", "");
    }
}
