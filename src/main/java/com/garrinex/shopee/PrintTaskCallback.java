package com.garrinex.shopee;

import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Prints an order summary from prepared ContentValues once the printer connection result arrives.
 * A null summary prints all totals as 0.
 */
final class PrintTaskCallback implements ReceiptPrinter.PrintCallback {
    final ShopRepository repository;
    final Activity activity;
    final ContentValues summary;
    final ReceiptPrinter printer;
    final String header;
    final String clientName;
    final String clientPhone;
    final String clientAddress;
    final ArrayList items;
    final ArrayList discounts;
    final ArrayList taxes;
    final ArrayList others;

    PrintTaskCallback(ShopRepository partyRepository, Activity $activity, ContentValues $summary, ReceiptPrinter $printer, String $header, String $clientName, String $clientPhone, String $clientAddress, ArrayList $items, ArrayList $discounts, ArrayList $taxes, ArrayList $others) {
        repository = partyRepository;
        activity = $activity;
        summary = $summary;
        printer = $printer;
        header = $header;
        clientName = $clientName;
        clientPhone = $clientPhone;
        clientAddress = $clientAddress;
        items = $items;
        discounts = $discounts;
        taxes = $taxes;
        others = $others;
    }

    @Override
    public final void onResult(boolean value) {
        ((MainActivity) this.activity).snackbar.dismiss();
        if (!value) {
            String printerError = this.activity.getString(R.string.printer_error);
            ((MainActivity) this.activity).showSnackbar(printerError, -2, -1);
        } else {
            new AsyncTask<String, Void, Void>() {
                public Void doInBackground(String... strings) {
                    try {
                        // getAsDouble returns null for a missing key, and unboxing it throws.
                        // summary must hold grandTotal, subTotal, remises, taxes and others.
                        double grandTotal = summary != null ? summary.getAsDouble("grandTotal"): 0.00;
                        double subTotal = summary != null ? summary.getAsDouble("subTotal"): 0.00;
                        printer.setTitle("");
                        printer.setSubtitle("");
                        printer.addText(header);
                        printer.addLine(clientName);
                        printer.addLine(clientPhone);
                        printer.addLine(clientAddress);
                        printer.addSeparator();
                        Iterator itemsIterator = items.iterator();
                        while (itemsIterator.hasNext()) {
                            Object item = itemsIterator.next();
                            // Each item needs name, quantity, total and isDiscounted. The same
                            // rule applies to name and total in the discount, tax and other lists.
                            ContentValues saleValues = (ContentValues) item;
                            String nameIn = saleValues.getAsString("name");
                            double quantityIn = saleValues.getAsDouble("quantity");
                            double totalIn = saleValues.getAsDouble("total");
                            boolean isDiscounted = saleValues.getAsBoolean("isDiscounted");
                            printer.addItemLine(nameIn, quantityIn, totalIn, isDiscounted);
                        }
                        printer.addTotalLine(activity.getString(R.string.subTotal), subTotal);
                        printer.addSeparator();
                        double totalDiscounts = summary != null ? summary.getAsDouble("remises") : 0.00;
                        double totalTaxes = summary != null ? summary.getAsDouble("taxes") : 0.00;
                        double totalOthers = summary != null ? summary.getAsDouble("others") : 0.00;
                        // A section prints only when its list has entries. Its total line comes
                        // from summary, not from adding up the lines printed above it.
                        if (discounts.size() > 0) {
                            Iterator discountsIterator = discounts.iterator();
                            while (discountsIterator.hasNext()) {
                                Object discount = discountsIterator.next();
                                ContentValues discountValues = (ContentValues) discount;
                                String nameIn = discountValues.getAsString("name");
                                double totalIn = discountValues.getAsDouble("total");
                                printer.addAdjustmentLine(nameIn, totalIn);
                            }
                            printer.addTotalLine(activity.getString(R.string.total_discount), totalDiscounts);
                            printer.addSeparator();
                        }
                        if (taxes.size() > 0) {
                            Iterator taxesIterator = taxes.iterator();
                            while (taxesIterator.hasNext()) {
                                Object tax = taxesIterator.next();
                                ContentValues taxValues = (ContentValues) tax;
                                String nameIn = taxValues.getAsString("name");
                                double currentTotal = taxValues.getAsDouble("total");
                                double amount = currentTotal;
                                printer.addAdjustmentLine(nameIn, amount);
                            }
                            printer.addTotalLine(activity.getString(R.string.total_taxe), totalTaxes);
                            printer.addSeparator();
                        }
                        if (others.size() > 0) {
                            {
                                Iterator otherIterator = others.iterator();
                                while (otherIterator.hasNext()) {
                                    Object other = otherIterator.next();
                                    ContentValues otherValues = (ContentValues) other;
                                    String nameIn = otherValues.getAsString("name");
                                    double currentTotal = otherValues.getAsDouble("total");
                                    double amount = currentTotal;
                                    printer.addAdjustmentLine(nameIn, amount);
                                }
                            }
                            printer.addTotalLine(activity.getString(R.string.total_others), totalOthers);
                            printer.addSeparator();
                        }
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
                        String printerError = activity.getString(R.string.printer_error);
                        activity.runOnUiThread(() -> ((MainActivity) activity).showSnackbar(printerError, -2, -1));
                    }

                    return null;
                }
            }.execute("");
        }
    }
}
