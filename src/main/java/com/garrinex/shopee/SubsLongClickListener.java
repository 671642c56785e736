/*
 * Removes a long-pressed sub from the order unless it is flagged isIncluded, then recomputes
 * totals, notifies the listener and refreshes the list.
 */
package com.garrinex.shopee;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

final class SubsLongClickListener  implements AdapterView.OnItemLongClickListener {
    final OrderCardFragment fragment;
    final ArrayAdapter adapter;

    SubsLongClickListener(OrderCardFragment orderCardFragment, ArrayAdapter adapter) {
        this.fragment=orderCardFragment;
        this.adapter=adapter;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Discount sub= fragment.allSubs.get(position);
        // remove(Object) takes out the first entry equal by Discount.equals.
        if (fragment.negativeSubs.contains(sub) && !sub.isIncluded) fragment.negativeSubs.remove(sub);
        else if(fragment.positiveSubs.contains(sub) && !sub.isIncluded) fragment.positiveSubs.remove(sub);
        fragment.recalculateTotals();
        if(fragment.listener!=null) fragment.listener.onSubsChanged(fragment.allSubs);
        adapter.notifyDataSetChanged();
        fragment.updateTotals();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
