/*
 * Loads and renders the detailed sales dialog that openDetails prepares. doInBackground fetches
 * product lines, discount/tax/other sub-lines and period totals through the fragment, all sharing
 * one date range, payment mode and raw SQL filter. onPostExecute fills contentView, computes the
 * section totals, wires the export and print buttons, and shows the dialog. In margin mode each
 * product total becomes its margin and tax lines are left out. When no product lines come back,
 * only the progress dialog is dismissed and the dialog is never shown.
 */
package com.garrinex.shopee;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

final class DetailsLoadTask extends AsyncTask<String, Void, StatisticsFragment.SalesData> {
    final StatisticsFragment fragment;
    final String from;
    final String to;
    /**
     * Payment filter for the queries: 1 keeps paid orders, 0 keeps unpaid ones, and any other
     * value adds no paid condition.
     */
    final int mode;
    /**
     * Raw SQL condition appended to both detail queries, or empty for none.
     */
    final String filter;
    final ProgressDialog progress;
    final View contentView;
    /**
     * Controls whether the export and print row is visible.
     */
    final boolean showActions;
    final String partyType;
    final String partyName;
    final LayoutInflater inflater;
    /**
     * True for the margin view: totals become sales minus purchase cost, unit prices show pp, and
     * taxes are excluded.
     */
    final boolean isMargin;
    final String title;
    final ViewDialogFragment viewDialog;

    DetailsLoadTask(StatisticsFragment fragment, String from, String to, int mode, String filter,
                    ProgressDialog progress, View contentView, boolean showActions,
                    String partyType, String partyName, LayoutInflater inflater,
                    boolean isMargin, String title, ViewDialogFragment viewDialog) {
        this.fragment = fragment;
        this.from = from;
        this.to = to;
        this.mode = mode;
        this.filter = filter;
        this.progress = progress;
        this.contentView = contentView;
        this.showActions = showActions;
        this.partyType = partyType;
        this.partyName = partyName;
        this.inflater = inflater;
        this.isMargin = isMargin;
        this.title = title;
        this.viewDialog = viewDialog;
    }

    @Override
    protected final StatisticsFragment.SalesData doInBackground(String... params) {
        // SalesData is a non-static inner class, so it is created through the fragment instance.
        StatisticsFragment.SalesData data = fragment.new SalesData();
        data.products = fragment.queryProductDetails(from, to, mode, filter);
        data.discounts = fragment.queryDiscountDetails(from, to, mode, filter);
        // The totals row is taken from the repository with the same date clause, mode and filter
        // as the line queries.
        data.summary = fragment.salesDb.getSalesTotals(fragment.dateRangeClause(from, to), mode, filter);
        return data;
    }

    @Override
    protected final void onPostExecute(StatisticsFragment.SalesData data) {
        // With no product lines nothing is shown, even if sub-lines exist.
        if (data.products.size() == 0) {
            progress.dismiss();
            return;
        }

        LinearLayout actionsLayout = (LinearLayout) contentView.findViewById(R.id.actions);
        actionsLayout.setVisibility(showActions ? View.VISIBLE : View.GONE);

        ((TextView) contentView.findViewById(R.id.fromTxt)).setText(from);
        ((TextView) contentView.findViewById(R.id.toTxt)).setText(to);
        ((TextView) contentView.findViewById(R.id.partyTypeTxt)).setText(partyType);
        ((TextView) contentView.findViewById(R.id.partyTxt)).setText(ShopRepository.capitalize(partyName.length() > 0 ? partyName : fragment.getString(R.string.client_noname)));

        LinearLayout productList = (LinearLayout) contentView.findViewById(R.id.productList);

        double productsGrandTotal = 0;

        // In margin mode total becomes sales minus cost. For example, quantity 3 at pp 40 and fp
        // 50 gives 150 − 120 = 30, and the unit price column switches to pp.
        for (ContentValues row : data.products) {
            View rowView = this.inflater.inflate(R.layout.statistic_product_item, null);
            double total = row.getAsDouble("total");
            double totalP = row.getAsDouble("totalP");
            if (isMargin) {
                total -= totalP;
            }
            double price = row.getAsDouble(isMargin ? "pp" : "fp");
            ((TextView) rowView.findViewById(R.id.codeTxt)).setText(row.getAsString("code"));
            ((TextView) rowView.findViewById(R.id.nameTxt)).setText(row.getAsString("name"));
            ((TextView) rowView.findViewById(R.id.qtyTxt)).setText(this.fragment.formatter.formatGrouped(row.getAsDouble("quantity")));
            ((TextView) rowView.findViewById(R.id.prixTxt)).setText(this.fragment.formatter.formatGrouped(price));
            ((TextView) rowView.findViewById(R.id.totalTxt)).setText(this.fragment.formatter.formatGrouped(total));
            ((ImageView) rowView.findViewById(R.id.isDiscountedIc)).setVisibility(row.getAsBoolean("isDiscounted") ? View.VISIBLE : View.GONE);
            productList.addView(rowView);

            // Sums the totals as displayed, so the subtotal matches the rows in both modes.
            productsGrandTotal += total;
        }

        LinearLayout remiseList = (LinearLayout) contentView.findViewById(R.id.remiseList);
        LinearLayout taxList = (LinearLayout) contentView.findViewById(R.id.taxList);
        LinearLayout otherList = (LinearLayout) contentView.findViewById(R.id.otherList);

        double remiseTotal = 0;
        double otherTotal = 0;
        double taxTotal = 0;

        ArrayList<ContentValues> remiseRows = new ArrayList<>();
        ArrayList<ContentValues> taxRows = new ArrayList<>();
        ArrayList<ContentValues> otherRows = new ArrayList<>();

        for (ContentValues row : data.discounts) {

            View rowView = this.inflater.inflate(R.layout.subs_item, null);
            double total = row.getAsDouble("total");
            boolean isTax = row.getAsBoolean("isTax");

            // Percentage-type lines store value as a fraction, so 0.15 is multiplied to 15 before
            // formatting inside the parentheses. Fixed amounts get no suffix.
            String percentSuffix = row.getAsInteger("type") == Discount.AmountType.PERC.typeValue ? "(" + this.fragment.formatter.formatGrouped(row.getAsDouble("value") * 100) + "%)" : "";

            // The row is rewritten in place: name gains the suffix, value becomes the bare percent
            // text (empty for fixed amounts), and type is dropped. These rewritten rows are what
            // the export and print listeners receive.
            row.put("name", ShopRepository.capitalize(row.getAsString("name")) + " " + percentSuffix);
            row.put("value", percentSuffix.replace("(", "").replace(")", ""));
            row.remove("type");

            ((TextView) rowView.findViewById(R.id.nameTxt)).setText(row.getAsString("name"));

            TextView valueTxt = (TextView) rowView.findViewById(R.id.valueTxt);
            // Negative amounts are shown in red.
            if (total < 0) {
                valueTxt.setTextColor(this.fragment.getResources().getColor(R.color.red));
            }
            valueTxt.setText(this.fragment.formatter.formatGrouped(total));

            // Non-tax lines split by sign: negative totals are discounts, and zero or positive
            // ones go under others. Tax lines are listed and counted only outside margin mode.
            if (total < 0 && !isTax) {
                remiseList.addView(rowView);
                remiseRows.add(row);
                remiseTotal += total;
            } else if (total >= 0 && !isTax) {
                otherList.addView(rowView);
                otherRows.add(row);
                otherTotal += total;
            } else if (!isMargin) {
                taxList.addView(rowView);
                taxRows.add(row);
                taxTotal += total;
            }
        }

        // Storing the section totals in the summary lets CsvExportTask write the same figures the
        // dialog shows.
        data.summary.put("remises", Double.valueOf(remiseTotal));
        data.summary.put("others", Double.valueOf(otherTotal));
        data.summary.put("taxes", Double.valueOf(taxTotal));
        // Outside margin mode the repository's grandTotal is shown. In margin mode the figure is
        // the margin subtotal plus the negative discounts, e.g. 300 + (−20) = 280.
        double finalTotal = !isMargin ? (data.summary != null ? data.summary.getAsDouble("grandTotal").doubleValue() : 0.0D) : (productsGrandTotal + remiseTotal);
        ((TextView) this.contentView.findViewById(R.id.subTotalTxt)).setText(this.fragment.formatter.formatGrouped(productsGrandTotal));
        ((TextView) this.contentView.findViewById(R.id.remiseTotalTxt)).setText(this.fragment.formatter.formatGrouped(remiseTotal));
        ((TextView) this.contentView.findViewById(R.id.otherTotalTxt)).setText(this.fragment.formatter.formatGrouped(otherTotal));
        ((TextView) this.contentView.findViewById(R.id.taxTotalTxt)).setText(this.fragment.formatter.formatGrouped(taxTotal));
        ((TextView) this.contentView.findViewById(R.id.grandTotalTxt)).setText(this.fragment.formatter.formatGrouped(finalTotal));
        ((LinearLayout) this.contentView.findViewById(R.id.main)).setVisibility(View.VISIBLE);

        Button exportBtn = (Button) this.contentView.findViewById(R.id.exportBtn);
        // Export and print share the same SalesData and the three sorted row lists built above.
        exportBtn.setOnClickListener(new ExportClickListener(this, data, remiseRows, taxRows, otherRows));


        Button printBtn = (Button) this.contentView.findViewById(R.id.printBtn);
        printBtn.setOnClickListener(new PrintClickListener(this, data, remiseRows, taxRows, otherRows));

        // The dialog is shown only after its content is fully filled, then the spinner is removed.
        this.viewDialog.show(this.fragment.getFragmentManager(), "");
        this.progress.dismiss();
    }
}
