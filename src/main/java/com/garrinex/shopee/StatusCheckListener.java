/*
 * Stores the position of the checked payment-status button as the pending status. applyFilter
 * reads 0 as paid only, 1 as unpaid only and 2 as no condition.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.view.View;
import android.widget.RadioGroup;

final class StatusCheckListener implements RadioGroup.OnCheckedChangeListener {
    final OrderManagerFragment fragment;
    final ContentValues pendingValues;

    StatusCheckListener(OrderManagerFragment orderManagerFragment, ContentValues filterValues) {
        fragment = orderManagerFragment;
        pendingValues = filterValues;
    }

    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        View radioButton = radioGroup.findViewById(checkedId);
        // The button's position within the group, not its view id, becomes the stored value.
        int index = radioGroup.indexOfChild(radioButton);

        pendingValues.put("status", index);
    }
}
