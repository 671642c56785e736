/*
 * Opens the ranked sellers dialog from sellerRows, named by userName and ranked by grandTotal.
 * Rows open details filtered on userName for paid orders (mode 1), and the commission button is
 * requested for each seller.
 */
package com.garrinex.shopee;

import android.view.View;

final class SellerClickListener implements View.OnClickListener {
    private final StatsLoadTask task;

    SellerClickListener(StatsLoadTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(View v) {
        String detailsListTitle = task.fragment.getString(R.string.total_sales) + " " + task.fragment.getString(R.string.seller);
        task.fragment.showBestList(task.fragment.sellerRows, task.fragment.getContext().getString(R.string.sellers), "userName", "grandTotal", "userName", task.from, task.to, task.fragment.getString(
            R.string.seller
        ), 1, detailsListTitle, true);
    }
}
