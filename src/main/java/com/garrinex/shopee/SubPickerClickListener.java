/*
 * Hands a copy of the tapped sub to the callback and then closes the picker dialog.
 */
package com.garrinex.shopee;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

final class SubPickerClickListener implements AdapterView.OnItemClickListener {
    final OrderCardFragment fragment;
    final OrderCardFragment.SubSelectCallback callback;
    final ArrayList items;
    final ViewDialogFragment dialog;

    SubPickerClickListener(OrderCardFragment orderCardFragment, OrderCardFragment.SubSelectCallback callback, ArrayList items, ViewDialogFragment dialog) {
        this.fragment=orderCardFragment;
        this.callback=callback;
        this.items=items;
        this.dialog=dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {

            // A clone is passed, so the order gets its own Discount object rather than the list
            // entry. If cloning throws, the callback is skipped but the dialog still closes.
            if(callback!=null) callback.onSubSelected((Discount) ((Discount)(items.get(position))).clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }
}
