/*
 * Loads the dashboard figures for one period in the background and binds them to the fragment's
 * views. doInBackground refills the fragment's product, client, seller and unpaid lists and
 * fetches current-period, previous-period, tax, discount and other totals. Everything is packed
 * into a summary that has a default for every key. onPostExecute writes the summary into the
 * cards, colours the change indicator and attaches listeners that open ranked lists over the rows
 * this task just loaded.
 */
package com.garrinex.shopee;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class StatsLoadTask extends AsyncTask<String, Void, ContentValues> {
    final StatisticsFragment fragment;
    final String from;
    final String to;
    final ProgressDialog progress;

    StatsLoadTask(StatisticsFragment fragment, String from, String to, ProgressDialog progress) {
        this.fragment = fragment;
        this.from = from;
        this.to = to;
        this.progress = progress;
    }


    @Override
    protected final ContentValues doInBackground(String... params) {
        // Every key is seeded so onPostExecute finds a value even when the early return skips the
        // queries.
        ContentValues summary = new ContentValues();
        summary.put("totalTaxes", 0);
        summary.put("totalRemise", 0);
        summary.put("totalOther", 0);
        summary.put("grandTotal", 0);
        summary.put("lastGrandTotal", 0);
        summary.put("subTotal", 0);
        summary.put("lastSubTotal", 0);
        summary.put("ratioGrandTotal", 0);
        summary.put("bsProductName", "-");
        summary.put("bsProductValue", 0);
        summary.put("bsClientName", "-");
        summary.put("bsClientValue", 0);
        summary.put("bsSellerName", "-");
        summary.put("bsSellerValue", 0);
        summary.put("dueName", "-");
        summary.put("dueValue", 0);

        // Expects from, to and payment mode; loadStats always passes all three.
        if (params.length < 3) {
            return summary;
        }

        String strDateFrom = params[0];
        String strDateTo = params[1];
        int paymentMode = Integer.parseInt(params[2]);

        // These calls replace the fragment's shared lists, and the best-of picks below read them
        // right after.
        fragment.loadProductRows(strDateFrom, strDateTo, paymentMode);
        fragment.loadClientRows(strDateFrom, strDateTo, paymentMode);
        fragment.loadSellerRows(strDateFrom, strDateTo, paymentMode);
        fragment.loadUnpaidRows(strDateFrom, strDateTo);

        // Both totals calls use payment mode 1 and no extra filter; the second uses the
        // equal-length range just before the selected one.
        ContentValues newStats = fragment.salesDb.getSalesTotals(fragment.dateRangeClause(strDateFrom, strDateTo), 1, "");
        ContentValues oldStats = fragment.salesDb.getSalesTotals(fragment.getPreviousRangeClause(strDateFrom, strDateTo), 1, "");
        double taxTotal = fragment.taxTotal(strDateFrom, strDateTo);
        double remiseTotal = fragment.remiseTotal(strDateFrom, strDateTo);
        double otherTotal = fragment.otherTotal(strDateFrom, strDateTo);

        double grandTotal = 0;
        if (newStats != null) {
            grandTotal = newStats.getAsDouble("grandTotal");
        }

        double lastGrandTotal = oldStats.getAsDouble("grandTotal");

        double subTotal = 0;
        if (newStats != null) {
            subTotal = newStats.getAsDouble("subTotal");
        }

        double lastSubTotal = oldStats.getAsDouble("subTotal");

        double ratio = 0;

        // Percent change against the previous period, e.g. 1200 now against 1000 before gives 20.
        // A previous total of 0 leaves the ratio at 0 rather than dividing by it.
        if (lastGrandTotal != 0) {
            ratio = ((grandTotal - lastGrandTotal) * 100.0) / lastGrandTotal;
        }

        summary.put("totalTaxes", taxTotal);
        summary.put("totalRemise", remiseTotal);
        summary.put("totalOther", otherTotal);
        summary.put("grandTotal", grandTotal);
        summary.put("lastGrandTotal", lastGrandTotal);
        summary.put("subTotal", subTotal);
        summary.put("lastSubTotal", lastSubTotal);
        summary.put("ratioGrandTotal", ratio);

        // productRows is sorted by revenue descending, so its first row is the best seller.
        ContentValues bestProduct = StatisticsFragment.firstRow(fragment.productRows);
        summary.put("bsProductName", bestProduct != null ? bestProduct.getAsString("name") : "-");
        summary.put("bsProductValue", bestProduct != null ? bestProduct.getAsDouble("total") : 0);

        // An empty search value makes findRow prefer the top named client over an unnamed one.
        ContentValues bestClient = StatisticsFragment.findRow(fragment.clientRows, "clientName", "");
        summary.put("bsClientName", bestClient != null ? bestClient.getAsString("clientName") : "-");
        summary.put("bsClientValue", bestClient != null ? bestClient.getAsDouble("grandTotal") : 0);

        // When every client row is unnamed, the chosen name is empty and is shown as
        // client_noname; the "-" used when there are no rows is kept.
        if (summary.getAsString("bsClientName").length() <= 0) {
            summary.put("bsClientName", fragment.getString(R.string.client_noname));
        }

        ContentValues bestSeller = StatisticsFragment.findRow(fragment.sellerRows, "userName", "");
        summary.put("bsSellerName", bestSeller != null ? bestSeller.getAsString("userName") : "-");
        summary.put("bsSellerValue", bestSeller != null ? bestSeller.getAsDouble("grandTotal") : 0);

        // Same fallback for sellers, also using the client_noname string.
        if (summary.getAsString("bsSellerName").length() <= 0) {
            summary.put("bsSellerName", fragment.getString(R.string.client_noname));
        }

        double dueTotal = 0;

        // The unpaid total sums the per-client grandTotals of unpaid sales in the period.
        for (ContentValues row : fragment.unpaidRows) {
            dueTotal += row.getAsDouble("grandTotal");
        }

        summary.put("dueName", fragment.getString(R.string.unpaid));
        summary.put("dueValue", dueTotal);

        return summary;
    }

    @Override
    protected final void onPostExecute(ContentValues summary) {
        TextView totalSalesTxt = (TextView) fragment.rootView.findViewById(R.id.totalSalesTxt);
        TextView taxesTotalTxt = (TextView) fragment.rootView.findViewById(R.id.taxesTotalTxt);
        TextView remiseTotalTxt = (TextView) fragment.rootView.findViewById(R.id.remiseTotalTxt);
        TextView otherTotalTxt = (TextView) fragment.rootView.findViewById(R.id.otherTotalTxt);
        TextView lastTotalSalesTxt = (TextView) fragment.rootView.findViewById(R.id.lastTotalSalesTxt);
        TextView daysDiffTxt = (TextView) fragment.rootView.findViewById(R.id.daysDiffTxt);
        TextView ratioTxt = (TextView) fragment.rootView.findViewById(R.id.ratioTxt);
        ImageView ratioArrow = (ImageView) fragment.rootView.findViewById(R.id.ratioArrow);

        // Shows the whole days between the two period strings as computed by daysBetween.
        daysDiffTxt.setText("(" +  fragment.daysBetween(from, to) + " jours)");
        totalSalesTxt.setText(fragment.formatter.formatOrDash(summary.getAsDouble("grandTotal")));
        taxesTotalTxt.setText(fragment.formatter.formatOrDash(summary.getAsDouble("totalTaxes")));
        remiseTotalTxt.setText(fragment.formatter.formatOrDash(summary.getAsDouble("totalRemise")));
        otherTotalTxt.setText(fragment.formatter.formatOrDash(summary.getAsDouble("totalOther")));
        lastTotalSalesTxt.setText(fragment.formatter.formatOrDash(summary.getAsDouble("lastGrandTotal")));
        ratioTxt.setText(fragment.formatter.formatOrDash(summary.getAsDouble("ratioGrandTotal")) + "%");

        // A fall is shown red with the arrow turned down, a rise green with the arrow up, and no
        // change in the accent colour with the arrow hidden.
        if (summary.getAsDouble("ratioGrandTotal") < 0) {
            ratioTxt.setTextColor(fragment.getResources().getColor(R.color.red));
            ratioArrow.setVisibility(View.VISIBLE);
            ratioArrow.setRotation(180);
            ratioArrow.setColorFilter(fragment.getResources().getColor(R.color.red));
        } else if (summary.getAsDouble("ratioGrandTotal") > 0) {
            ratioTxt.setTextColor(fragment.getResources().getColor(R.color.green));
            ratioArrow.setVisibility(View.VISIBLE);
            ratioArrow.setRotation(0);
            ratioArrow.setColorFilter(fragment.getResources().getColor(R.color.green));
        } else {
            ratioTxt.setTextColor(fragment.getResources().getColor(R.color.colorAccent));
            ratioArrow.setVisibility(View.INVISIBLE);
        }



        View bsProduct = fragment.rootView.findViewById(R.id.bsProduct);
        ((TextView) bsProduct.findViewById(R.id.titleTxt)).setText(fragment.getString(R.string.best_product));
        ((TextView) bsProduct.findViewById(R.id.nameTxt)).setText(ShopRepository.capitalize(summary.getAsString("bsProductName")));
        ((TextView) bsProduct.findViewById(R.id.valueTxt)).setText(fragment.formatter.formatOrDash(summary.getAsDouble("bsProductValue")));
        // Each card's listener keeps this task, so it opens the ranked list for this task's period
        // and the rows loaded with it.
        bsProduct.setOnClickListener(new ProductClickListener(this));

        View bsClient = fragment.rootView.findViewById(R.id.bsClient);
        ((TextView) bsClient.findViewById(R.id.titleTxt)).setText(fragment.getString(R.string.best_client));
        ((TextView) bsClient.findViewById(R.id.nameTxt)).setText(ShopRepository.capitalize(summary.getAsString("bsClientName")));
        ((TextView) bsClient.findViewById(R.id.valueTxt)).setText(fragment.formatter.formatOrDash(summary.getAsDouble("bsClientValue")));
        bsClient.setOnClickListener(new ClientClickListener(this));

        View bsSeller = fragment.rootView.findViewById(R.id.bsSeller);
        ((TextView) bsSeller.findViewById(R.id.titleTxt)).setText(fragment.getString(R.string.best_seller));
        ((TextView) bsSeller.findViewById(R.id.nameTxt)).setText(ShopRepository.capitalize(summary.getAsString("bsSellerName")));
        ((TextView) bsSeller.findViewById(R.id.valueTxt)).setText(fragment.formatter.formatOrDash(summary.getAsDouble("bsSellerValue")));
        bsSeller.setOnClickListener(new SellerClickListener(this));

        View dueTotal = fragment.rootView.findViewById(R.id.dueTotal);
        ((TextView) dueTotal.findViewById(R.id.titleTxt)).setText(fragment.getString(R.string.unpaid));
        ((TextView) dueTotal.findViewById(R.id.nameTxt)).setText(fragment.getString(R.string.total));
        ((TextView) dueTotal.findViewById(R.id.valueTxt)).setText(fragment.formatter.formatOrDash(summary.getAsDouble("dueValue")));
        // Any outstanding unpaid amount is highlighted in red.
        if (summary.getAsDouble("dueValue") > 0) { ((TextView) dueTotal.findViewById(R.id.valueTxt)).setTextColor(fragment.getResources().getColor(R.color.red)); }
        dueTotal.setOnClickListener(new UnpaidClickListener(this));

        // Dismissed only after all views are bound, so the screen is never interactive with stale
        // figures.
        progress.dismiss();
    }
}
