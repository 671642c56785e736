/*
 * Resets an order's subs to those returned by repository.listSubs(true) when clicked, then
 * recomputes totals, tells the fragment's listener and refreshes the sub list and the total texts.
 */
package com.garrinex.shopee;

import android.view.View;
import android.widget.ArrayAdapter;

final class ClearSubsClickListener  implements View.OnClickListener {
    final OrderCardFragment fragment;
    final ArrayAdapter adapter;

    ClearSubsClickListener(OrderCardFragment orderCardFragment, ArrayAdapter adapter) {
        this.fragment=orderCardFragment;
        this.adapter=adapter;
    }

    @Override
    public void onClick(View v) {
        fragment.replaceSubs(fragment.repository.listSubs(true));
        fragment.recalculateTotals();

        if(fragment.listener!=null) fragment.listener.onSubsChanged(fragment.allSubs);

        adapter.notifyDataSetChanged();
        fragment.updateTotals();
    }
}
