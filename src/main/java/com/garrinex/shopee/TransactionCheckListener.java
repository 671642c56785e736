/*
 * Reacts to the transaction-type choice in the filter dialog. It shows the client box, the
 * supplier box or neither, empties the party name that no longer applies, and stores the button's
 * position as the pending transaction value, which applyFilter reads as 0, 1 or no condition.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

final class TransactionCheckListener implements RadioGroup.OnCheckedChangeListener {
    final OrderManagerFragment fragment;
    final RelativeLayout clientBox;
    final RelativeLayout supplierBox;
    final ContentValues pendingValues;

    TransactionCheckListener(OrderManagerFragment orderManagerFragment, RelativeLayout clientTxtBox, RelativeLayout supplierTxtBox, ContentValues filterValues) {
        fragment = orderManagerFragment;
        clientBox = clientTxtBox;
        supplierBox = supplierTxtBox;
        pendingValues = filterValues;
    }

    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        View radioButton = radioGroup.findViewById(checkedId);
        // The position within the group decides the case below, not the view id.
        int index = radioGroup.indexOfChild(radioButton);

        ContentValues targetValues;
        String targetKey;

        // Position 0 shows the client box and empties supplierName; 1 shows the supplier box and
        // empties clientName; any other position hides both and empties both names.
        switch (index) {
            case 0:
                clientBox.setVisibility(View.VISIBLE);
                supplierBox.setVisibility(View.GONE);

                targetValues = pendingValues;
                targetKey = "supplierName";
                break;
            case 1:
                supplierBox.setVisibility(View.VISIBLE);
                clientBox.setVisibility(View.GONE);

                targetValues = pendingValues;
                targetKey = "clientName";
                break;
            default:
                clientBox.setVisibility(View.GONE);
                supplierBox.setVisibility(View.GONE);

                // In the default case clientName is emptied here and supplierName by the shared
                // put below.
                pendingValues.put("clientName", "");

                targetValues = pendingValues;
                targetKey = "supplierName";
        }
        // After this put at most one party name is left in the pending values, so a stale name
        // from the other type cannot reach the filter.
        targetValues.put(targetKey, "");

        // The position is stored as given; for example, the third button stores 2, and applyFilter
        // then adds no type condition.
        pendingValues.put("transaction", index);
    }
}
