package com.garrinex.shopee;

import android.view.View;

/**
 * Sellers ranking with the commission button. Rows open that seller's paid sales for the same
 * range.
 */
final class SellerClickListener implements View.OnClickListener {
    private final StatsLoadTask task;

    SellerClickListener(StatsLoadTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(View v) {
        String detailsListTitle = task.fragment.a(R.string.total_sales) + " " + task.fragment.a(R.string.seller);
        task.fragment.showBestList(task.fragment.sellerRows, task.fragment.j().getString(R.string.sellers), "userName", "grandTotal", "userName", task.from, task.to, task.fragment.a(
            R.string.seller
        ), 1, detailsListTitle, true);
    }
}
