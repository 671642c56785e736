/*
 * Opens a SubEditorDialog for a new sub. The saved result is filed into the fragment's negative or
 * positive list by the sign of its value, replacing an equal entry if indexOf finds one. It then
 * recomputes totals, notifies the listener and refreshes the list and totals.
 */
package com.garrinex.shopee;

import android.view.View;
import android.widget.ArrayAdapter;

final class NewSubClickListener  implements View.OnClickListener {
    final OrderCardFragment fragment;
    final ArrayAdapter adapter;

    NewSubClickListener(OrderCardFragment orderCardFragment, ArrayAdapter adapter) {
        this.fragment=orderCardFragment;
        this.adapter=adapter;
    }

    @Override
    public void onClick(View v) {

        SubEditorDialog subEditorDialog=new SubEditorDialog();
        subEditorDialog.listener=new SubEditorDialog.OnSaveListener() {
            @Override
            public void onSave(Discount sub) {
                // A value of zero counts as positive; the equality used by indexOf comes from
                // Discount.equals.
                if(sub.value<0){
                    int idx= fragment.negativeSubs.indexOf(sub);

                    if(idx<0) fragment.negativeSubs.add(sub);
                    else fragment.negativeSubs.set(idx, sub);
                }
                else{
                    int idx= fragment.positiveSubs.indexOf(sub);

                    if(idx<0) fragment.positiveSubs.add(sub);
                    else fragment.positiveSubs.set(idx, sub);
                }

                fragment.recalculateTotals();
                if(fragment.listener!=null) fragment.listener.onSubsChanged(fragment.allSubs);
                adapter.notifyDataSetChanged();
                fragment.updateTotals();
            }
        };
        subEditorDialog.show(fragment.getFragmentManager(),"sub_editor");
    }
}
