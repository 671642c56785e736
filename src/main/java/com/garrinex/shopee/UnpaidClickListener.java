/*
 * Opens the ranked unpaid-clients list from unpaidRows, named by clientName and ranked by
 * grandTotal. Tapping a client opens details filtered on clientName with payment mode 0, so only
 * that client's unpaid sales are shown.
 */
package com.garrinex.shopee;

import android.view.View;

final class UnpaidClickListener implements View.OnClickListener {
    private final StatsLoadTask task;

    UnpaidClickListener(StatsLoadTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(View v) {
        String detailsListTitle = task.fragment.getString(R.string.total) + " " + task.fragment.getString(R.string.unpaid);
        task.fragment.showBestList(task.fragment.unpaidRows, task.fragment.getContext().getString(R.string.unpaid), "clientName", "grandTotal", "clientName", task.from, task.to, task.fragment.getString(
            R.string.client
        ), 0, detailsListTitle, false);
    }
}
