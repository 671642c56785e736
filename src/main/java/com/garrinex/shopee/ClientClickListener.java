/*
 * Opens the ranked clients dialog for the period StatsLoadTask loaded, naming rows by clientName
 * and ranking them by grandTotal. Tapping a client opens details filtered on the clientName column
 * for paid orders (mode 1), and no commission button is requested.
 */
package com.garrinex.shopee;

import android.view.View;

final class ClientClickListener implements View.OnClickListener {
    private final StatsLoadTask task;

    ClientClickListener(StatsLoadTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(View v) {
        String detailsListTitle = task.fragment.getString(R.string.total_sales) + " " + task.fragment.getString(R.string.client);
        task.fragment.showBestList(task.fragment.clientRows, task.fragment.getContext().getString(R.string.clients), "clientName", "grandTotal", "clientName", task.from, task.to, task.fragment.getString(
            R.string.client
        ), 1, detailsListTitle, false);
    }
}
