/*
 * Starts a CSV export of one details dialog's data when the export button is tapped. It gathers
 * the period, party and lists captured by DetailsLoadTask and shows a non-cancelable horizontal
 * progress dialog starting at 0. Both are then handed to a new CsvExportTask, which advances and
 * dismisses that dialog.
 */
package com.garrinex.shopee;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.view.View;

import java.util.ArrayList;

final class ExportClickListener implements View.OnClickListener {
    private final DetailsLoadTask task;
    private final StatisticsFragment.SalesData data;
    private final ArrayList remises;
    private final ArrayList taxes;
    private final ArrayList others;

    ExportClickListener(DetailsLoadTask task, StatisticsFragment.SalesData data, ArrayList remises, ArrayList taxes, ArrayList others) {
        this.task = task;
        this.data = data;
        this.remises = remises;
        this.taxes = taxes;
        this.others = others;
    }

    @Override
    public final void onClick(View v) {
        StatisticsFragment fragment = this.task.fragment;
        ArrayList<ContentValues> products = this.data.products;
        ContentValues summary = this.data.summary;
        String from = this.task.from;
        String to = this.task.to;
        String partyType = this.task.partyType;
        // An empty party name falls back to the client_noname string before capitalizing, the same
        // fallback the dialog uses.
        String partyName = ShopRepository.capitalize(this.task.partyName.length() > 0 ?
                this.task.partyName :
                this.task.fragment.getString(R.string.client_noname));

        ProgressDialog progress = new ProgressDialog(fragment.getContext());
        progress.setTitle(fragment.getString(R.string.data_export));
        progress.setMessage(fragment.getString(R.string.processing));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCancelable(false);
        progress.setProgress(0);
        progress.show();

        // A new task is built on each click because an AsyncTask instance can only be executed
        // once.
        new CsvExportTask(fragment, from, to, summary, partyType, partyName, products, remises, taxes, others, progress).execute(new Void[0]);
    }
}
