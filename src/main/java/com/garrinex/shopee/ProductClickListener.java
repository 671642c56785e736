/*
 * Opens the ranked products dialog from productRows, named by name and ranked by total. Its empty
 * filter column makes row taps do nothing, and no commission button is requested.
 */
package com.garrinex.shopee;

import android.view.View;

final class ProductClickListener implements View.OnClickListener {
    private final StatsLoadTask task;

    ProductClickListener(StatsLoadTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(View v) {
        task.fragment.showBestList(task.fragment.productRows, task.fragment.getContext().getString(R.string.products), "name", "total", "", task.from, task.to, task.fragment.getString(
            R.string.client
        ), 1, "", false);
    }
}
