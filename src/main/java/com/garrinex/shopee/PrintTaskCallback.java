/*
 * Prints a receipt for an existing sale from values the caller gathered: heading text, three
 * lines, item rows, optional sections for discounts, taxes and other charges, and totals. onResult
 * reacts to the printer's connection outcome. On success an AsyncTask lays out the receipt in a
 * fixed order and finishes with cut and close. Every printed total is read from the summary
 * ContentValues rather than added up from the rows, so the caller must keep summary and the lists
 * consistent. Results and errors are shown through MainActivity's snackbar on the UI thread.
 */
package com.garrinex.shopee;

import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

final class PrintTaskCallback implements ReceiptPrinter.PrintCallback {
    final ShopRepository repository;
    final Activity activity;
    final ContentValues summary;
    final ReceiptPrinter printer;
    final String header;
    final String fromLine;
    final String toLine;
    final String partyLine;
    /**
     * items, discounts, taxes and others are raw lists whose elements are cast to ContentValues.
     * Items need the keys name, quantity, total and isDiscounted; the other three lists need name
     * and total.
     */
    final ArrayList items;
    final ArrayList discounts;
    final ArrayList taxes;
    final ArrayList others;

    PrintTaskCallback(ShopRepository repository, Activity activity, ContentValues summary, ReceiptPrinter printer, String header, String fromLine, String toLine, String partyLine, ArrayList items, ArrayList discounts, ArrayList taxes, ArrayList others) {
        this.repository = repository;
        this.activity = activity;
        this.summary = summary;
        this.printer = printer;
        this.header = header;
        this.fromLine = fromLine;
        this.toLine = toLine;
        this.partyLine = partyLine;
        this.items = items;
        this.discounts = discounts;
        this.taxes = taxes;
        this.others = others;
    }

    @Override
    public final void onResult(boolean connected) {
        ((MainActivity) this.activity).snackbar.dismiss();
        if (!connected) {
            String printerError = this.activity.getString(R.string.printer_error);
            ((MainActivity) this.activity).showSnackbar(printerError, Snackbar.LENGTH_INDEFINITE, -1);
        } else {
            new AsyncTask<String, Void, Void>() {
                public Void doInBackground(String... strings) {
                    try {
                        // With a null summary, every total prints as 0.00, including subTotal and
                        // the three section totals read later, while the rows still print their
                        // own amounts.
                        double grandTotal = summary != null ? summary.getAsDouble("grandTotal"): 0.00;
                        double subTotal = summary != null ? summary.getAsDouble("subTotal"): 0.00;
                        // Title and subtitle are set to empty strings; the heading is built from
                        // header and the from, to and party lines instead.
                        printer.setTitle("");
                        printer.setSubtitle("");
                        printer.addText(header);
                        printer.addLine(fromLine);
                        printer.addLine(toLine);
                        printer.addLine(partyLine);
                        printer.addSeparator();
                        Iterator itemsIterator = items.iterator();
                        while (itemsIterator.hasNext()) {
                            ContentValues saleValues = (ContentValues) itemsIterator.next();
                            String nameIn = saleValues.getAsString("name");
                            double quantityIn = saleValues.getAsDouble("quantity");
                            double totalIn = saleValues.getAsDouble("total");
                            boolean isDiscounted = saleValues.getAsBoolean("isDiscounted");
                            printer.addItemLine(nameIn, quantityIn, totalIn, isDiscounted);
                        }
                        // The subtotal comes after all item rows and before any adjustment
                        // section.
                        printer.addTotalLine(activity.getString(R.string.subTotal), subTotal);
                        printer.addSeparator();
                        // Section totals use the keys remises, taxes and others. A summary holding
                        // remises -15.0 prints -15.0 under total_discount even if the discount
                        // rows add up to something else.
                        double totalDiscounts = summary != null ? summary.getAsDouble("remises") : 0.00;
                        double totalTaxes = summary != null ? summary.getAsDouble("taxes") : 0.00;
                        double totalOthers = summary != null ? summary.getAsDouble("others") : 0.00;
                        // A section, its total line and its separator are printed only when its
                        // list is non-empty, so an empty list leaves nothing on the receipt.
                        if (discounts.size() > 0) {
                            Iterator discountsIterator = discounts.iterator();
                            while (discountsIterator.hasNext()) {
                                ContentValues discountValues = (ContentValues) discountsIterator.next();
                                String nameIn = discountValues.getAsString("name");
                                double totalIn = discountValues.getAsDouble("total");
                                printer.addAdjustmentLine(nameIn, totalIn);
                            }
                            printer.addTotalLine(activity.getString(R.string.total_discount), totalDiscounts);
                            printer.addSeparator();
                        }
                        // Taxes follow discounts and come before other charges, and the receipt
                        // shows them in that order.
                        if (taxes.size() > 0) {
                            Iterator taxesIterator = taxes.iterator();
                            while (taxesIterator.hasNext()) {
                                ContentValues taxValues = (ContentValues) taxesIterator.next();
                                String nameIn = taxValues.getAsString("name");
                                double totalIn = taxValues.getAsDouble("total");
                                printer.addAdjustmentLine(nameIn, totalIn);
                            }
                            printer.addTotalLine(activity.getString(R.string.total_taxe), totalTaxes);
                            printer.addSeparator();
                        }
                        // Other charges use the same name and total keys as discounts and taxes.
                        if (others.size() > 0) {
                            {
                                Iterator otherIterator = others.iterator();
                                while (otherIterator.hasNext()) {
                                    ContentValues otherValues = (ContentValues) otherIterator.next();
                                    String nameIn = otherValues.getAsString("name");
                                    double totalIn = otherValues.getAsDouble("total");
                                    printer.addAdjustmentLine(nameIn, totalIn);
                                }
                            }
                            printer.addTotalLine(activity.getString(R.string.total_others), totalOthers);
                            printer.addSeparator();
                        }
                        // The grand total always follows a separator: either the one after the
                        // subtotal or the one closing the last printed section.
                        printer.addTotalLine(activity.getString(R.string.grandTotal), grandTotal);
                        printer.setFooter("");
                        printer.cut();
                        printer.close();
                        String printed = activity.getString(R.string.print_printed);
                        activity.runOnUiThread(() -> ((MainActivity) activity).showSnackbar(printed, -1, 1));
                    } catch (IOException e) {
                        // A failed print releases the connection too.
                        try { printer.close(); } catch (IOException closing) {}
                        e.printStackTrace();
                        // The close above swallows its own IOException, so this message is still
                        // posted to the UI thread.
                        String printerError = activity.getString(R.string.printer_error);
                        activity.runOnUiThread(() -> ((MainActivity) activity).showSnackbar(printerError, Snackbar.LENGTH_INDEFINITE, -1));
                    }

                    return null;
                }
            }.execute("");
        }
    }
}
