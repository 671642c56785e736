/*
 * Writes one details dialog's sales data to a semicolon-separated file on external storage, off
 * the main thread. buildCsv writes a header block (period and party), one line per product, the
 * subtotal, optional discount, tax and other sections, then the grand total. doInBackground
 * returns either the written file's path or one of two error markers. onPostExecute turns a marker
 * into an error dialog, otherwise shows the path, and then dismisses the progress dialog that
 * publishProgress has been advancing.
 */
package com.garrinex.shopee;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

final class CsvExportTask extends AsyncTask<Void, Integer, String> {
    private final StatisticsFragment fragment;
    private final String from;
    private final String to;
    private final ContentValues summary;
    private final String partyType;
    private final String partyName;
    private final ArrayList products;
    private final ArrayList remises;
    private final ArrayList taxes;
    private final ArrayList others;
    /**
     * Shown by ExportClickListener; this task advances it during the write and dismisses it in
     * onPostExecute.
     */
    private final ProgressDialog progress;

    CsvExportTask(StatisticsFragment fragment, String from, String to,
                  ContentValues summary, String partyType, String partyName,
                  ArrayList products, ArrayList remises, ArrayList taxes,
                  ArrayList others, ProgressDialog progress) {
        this.fragment = fragment;
        this.from = from;
        this.to = to;
        this.summary = summary;
        this.partyType = partyType;
        this.partyName = partyName;
        this.products = products;
        this.remises = remises;
        this.taxes = taxes;
        this.others = others;
        this.progress = progress;
    }

    /**
     * Returns the new file's path on success. It returns "ERR_DIR" when the Shopee folder is
     * missing and cannot be created, or "ERR_FILE" when any IOException occurs while creating or
     * writing the file.
     */
    private String buildCsv() {
        String fullPath = null;

        File dir = new File(Environment.getExternalStorageDirectory(), "Shopee");
        if (!dir.exists() && !dir.mkdirs()) {
            return "ERR_DIR";
        } else {
            // Slashes are stripped from the period strings so they fit in a file name. The current
            // Unix time in seconds is appended, so repeated exports of the same period get
            // distinct names.
            File createdFile = new File(dir, "shopee_" +
                    fragment.getString(R.string.sales).toLowerCase() + "_" +
                    this.from.replaceAll("/", "") + "_" +
                    this.to.replaceAll("/", "") + "_" +
                    new Date().getTime() / 1000L + ".csv");
            // Product count used as the denominator for progress percentages. The loop below only
            // divides by it when at least one product exists.
            int totalSize = this.products.size();
            MoneyFormatter formatter = new MoneyFormatter();

            FileOutputStream fOut = null;
            try {
                createdFile.createNewFile();
                fOut = new FileOutputStream(createdFile);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                // A null summary gives zero totals instead of failing.
                double grandTotal = summary != null ? summary.getAsDouble("grandTotal") : 0.0D;
                double subTotal = summary != null ? summary.getAsDouble("subTotal") : 0.0D;

                myOutWriter.write(fragment.getString(R.string.from) + ";" + this.from + "\n");
                myOutWriter.write(fragment.getString(R.string.to) + ";" + this.to + "\n");
                myOutWriter.write(this.partyType + ";" + this.partyName + "\n");
                // A row made only of separators, used as a blank spacer line in spreadsheet
                // viewers.
                myOutWriter.write(";;\n");

                myOutWriter.write(fragment.getString(R.string.sales_header) + "\n");
                int counter = 0;

                // counter advances in the for update, after publishProgress, so four products
                // report 0, 25, 50 and 75.
                for (Iterator<Object> iterator = products.iterator(); iterator.hasNext(); ++counter) {
                    ContentValues row = (ContentValues) iterator.next();
                    myOutWriter.write(
                            row.getAsString("code") + ";" +
                            row.getAsString("name") + ";" +
                            formatter.formatGrouped(row.getAsDouble("quantity")) + ";" +
                            formatter.formatGrouped(row.getAsDouble("fp")) + ";" +
                            formatter.formatGrouped(row.getAsDouble("total")) + ";" +
                            (row.getAsBoolean("isDiscounted") ? fragment.getString(R.string.yes) : fragment.getString(R.string.no)) + "\n");
                    this.publishProgress(counter * 100 / totalSize);
                }

                // These section totals are the remises, taxes and others keys that DetailsLoadTask
                // writes into the summary after sorting the sub-lines.
                double totalRemise = summary != null ?
                        summary.getAsDouble("remises") : 0.0D;
                double totalTaxes = summary != null ?
                        summary.getAsDouble("taxes") : 0.0D;
                double totalAutre = summary != null ?
                        summary.getAsDouble("others") : 0.0D;
                myOutWriter.write("\n;;;" + fragment.getString(R.string.subTotal) + ";" + formatter.formatGrouped(subTotal) + "\n");

                // Each section is written only when its list has rows, so an export without
                // discounts has no empty discount block.
                if (!this.remises.isEmpty()) {
                    myOutWriter.write(";;\n;;\n");
                    myOutWriter.write(fragment.getString(R.string.subs_discount_header) + "\n");

                    // Each row's name already carries the percent suffix and its value holds the
                    // bare percent text, both rewritten by DetailsLoadTask.
                    for (ContentValues row : (ArrayList<ContentValues>) this.remises) {
                        myOutWriter.write(row.get("name") + ";" + row.getAsString("value") + ";" + formatter.formatGrouped(row.getAsDouble("total")) + "\n");
                    }

                    myOutWriter.write("\n;" + fragment.getString(R.string.total_discount) +
                            ";" + formatter.formatGrouped(totalRemise) + "\n");
                }

                if (!this.taxes.isEmpty()) {
                    myOutWriter.write(";;\n;;\n");
                    myOutWriter.write(fragment.getString(R.string.subs_discount_header) + "\n");

                    for (ContentValues row : (ArrayList<ContentValues>) this.taxes) {
                        myOutWriter.write(row.get("name") + ";" + row.getAsString("value") + ";" + formatter.formatGrouped(row.getAsDouble("total")) + "\n");
                    }

                    myOutWriter.write("\n;" + fragment.getString(R.string.total_taxe) +
                            ";" + formatter.formatGrouped(totalTaxes) + "\n");
                }

                if (!this.others.isEmpty()) {
                    myOutWriter.write(";;\n;;\n");
                    myOutWriter.write(fragment.getString(R.string.subs_discount_header) + "\n");

                    for (ContentValues row : (ArrayList<ContentValues>) this.others) {
                        myOutWriter.write(row.get("name") + ";" + row.getAsString("value") + ";" + formatter.formatGrouped(row.getAsDouble("total")) + "\n");
                    }

                    myOutWriter.write("\n;" + fragment.getString(R.string.total_others) +
                            ";" + formatter.formatGrouped(totalAutre) + "\n");
                }

                myOutWriter.write(";;\n;;\n");
                myOutWriter.write(";" + fragment.getString(R.string.grandTotal) +
                        ";" + formatter.formatGrouped(grandTotal) + "\n");
                // Closing the writer first pushes its buffered characters into the stream before
                // the stream itself is flushed and closed.
                myOutWriter.close();
                fOut.flush();
                fOut.close();
                // fullPath is only set after every write has succeeded.
                fullPath = createdFile.getPath();
            } catch (IOException e) {
                // On failure the stream is closed quietly to release the file before the error
                // marker is returned.
                try { if (fOut != null) fOut.close(); } catch (IOException ignored) { }
                return "ERR_FILE";
            }
        }

        return fullPath;
    }

    @Override
    protected final String doInBackground(Void... params) {
        return this.buildCsv();
    }

    @Override
    protected final void onPostExecute(String output) {
        // Maps the string result to a small code: 0 and 1 for the two markers, -1 for anything
        // else.
        byte errorType = -1;
        switch(output) {
            case "ERR_DIR":
                errorType = 0;
                break;
            case "ERR_FILE":
                errorType = 1;
        }

        // Both error codes show the same data_dir_error message. Any other non-empty output is
        // taken as the saved path and shown after the success text.
        switch(errorType) {
            case 0:
            case 1:
                ((MainActivity) this.fragment.getActivity()).showMessageDialog(this.fragment.getString(R.string.error), this.fragment.getString(R.string.data_dir_error));
                break;
            default:
                if (output.length() > 0) {
                    ((MainActivity) this.fragment.getActivity()).showMessageDialog(fragment.getString(R.string.data_export), this.fragment.getString(R.string.data_export_success) + "\n" + output);
                }
        }

        progress.dismiss();
    }

    @Override
    protected final void onProgressUpdate(Integer[] values) {
        // values[0] is the 0–100 percentage published from the product loop.
        progress.setProgress(values[0]);
    }
}
