/*
 * Prints one details dialog's data on the default printer when the print button is tapped. It
 * shows an indefinite printing snackbar and builds the heading, period and party lines from the
 * DetailsLoadTask. Those lines, the products, the summary and the three sub-line lists go to a
 * PrintTaskCallback attached to a new ReceiptPrinter, and the job is then run.
 */
package com.garrinex.shopee;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.support.design.widget.Snackbar;
import android.view.View;

import java.util.ArrayList;

final class PrintClickListener implements View.OnClickListener {
    private final DetailsLoadTask task;
    private final StatisticsFragment.SalesData data;
    private final ArrayList remises;
    private final ArrayList taxes;
    private final ArrayList others;

    PrintClickListener(DetailsLoadTask task, StatisticsFragment.SalesData data, ArrayList remises, ArrayList taxes, ArrayList others) {
        this.task = task;
        this.data = data;
        this.remises = remises;
        this.taxes = taxes;
        this.others = others;
    }

    @Override
    public final void onClick(View v) {
        ShopRepository salesDb = this.task.fragment.salesDb;
        // The printer comes from the stored default-device setting.
        Printer printer = this.task.fragment.settingsManager.getDefaultDevice();
        Activity activity = this.task.fragment.getActivity();
        String heading = this.task.title;
        ArrayList<ContentValues> products = this.data.products;
        ContentValues summary = this.data.summary;
        String from = this.task.from;
        String to = this.task.to;
        // Produces a line such as "Client: Name", with the client_noname fallback for an empty
        // name.
        String partyLine = this.task.partyType + ": " + ShopRepository.capitalize(this.task.partyName.length() > 0 ? this.task.partyName : this.task.fragment.getString(R.string.client_noname));
        String printingMsg = activity.getString(R.string.print_printing);
        ((MainActivity) activity).showSnackbar(printingMsg, Snackbar.LENGTH_INDEFINITE, 2);
        Resources res = activity.getResources();
        String fromLine = res.getString(R.string.from) + ": " + from;
        String toLine = res.getString(R.string.to) + ": " + to;

        ReceiptPrinter printJob = new ReceiptPrinter(printer, activity);
        // The callback is attached before run(), so it is in place when the job runs.
        printJob.callback = new PrintTaskCallback(salesDb, activity, summary, printJob, heading,
                fromLine, toLine, partyLine, products,
                this.remises, this.taxes, this.others);
        printJob.run();
    }
}
