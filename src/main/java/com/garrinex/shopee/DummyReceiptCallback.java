/*
 * Prints a fixed sample receipt once onResult reports whether the printer connected. A failed
 * connection only replaces the waiting snackbar with an indefinite error snackbar. A success
 * starts an AsyncTask that turns on every optional receipt field, fills the receipt from string
 * resources and hard-coded amounts, then cuts and closes the printer. Feedback from the background
 * thread goes back through runOnUiThread to MainActivity's snackbar, so the activity passed in
 * must be a MainActivity.
 */
package com.garrinex.shopee;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

final class DummyReceiptCallback implements ReceiptPrinter.PrintCallback {
    final ShopRepository repository;
    final Activity activity;
    final ReceiptPrinter printer;

    DummyReceiptCallback(ShopRepository repository, Activity activity, ReceiptPrinter printer) {
        this.repository = repository;
        this.activity = activity;
        this.printer = printer;
    }

    @Override
    public final void onResult(boolean connected) {
        ((MainActivity) this.activity).snackbar.dismiss();
        if (!connected) {
            String printerError = this.activity.getString(R.string.printer_error);
            ((MainActivity) this.activity).showSnackbar(printerError, Snackbar.LENGTH_INDEFINITE, -1);
        } else {
            // Printing runs in doInBackground, off the UI thread; the string passed to execute is
            // never read.
            new AsyncTask<String, Void, Void>() {
                public Void doInBackground(String... strings) {
                    try {
                        // turn on every optional part of the sample receipt
                        printer.options.showDate = true;
                        printer.options.showClient = true;
                        printer.options.showPhone = true;
                        printer.options.showAddress = true;
                        printer.options.showInfo = true;
                        // The option flags above are set before any content is added, so every
                        // call below sees them switched on.
                        printer.setTitle(activity.getString(R.string.app_name));
                        printer.setSubtitle(activity.getString(R.string.receipt_dummy_header));
                        // The timestamp is in seconds: milliseconds are divided by 1000 with long
                        // division, so 5,999 ms becomes 5.
                        SalesInfos info = new SalesInfos("123456", (new Date().getTime()) / 1000, "", activity.getString(R.string.receipt_dummy_client), activity.getString(R.string.receipt_dummy_client_phone), activity.getString(R.string.receipt_dummy_client_adr), activity.getString(R.string.receipt_dummy_info));
                        printer.addSalesInfo(info);
                        ArrayList<CartObj> items = new ArrayList<>();
                        items.add(new CartObj("", activity.getString(R.string.receipt_dummy_1), "", 100.00, 123.00, 1 * 0.1, true, 5.00));
                        items.add(new CartObj("", activity.getString(R.string.receipt_dummy_2), "", 1000.00, 1741.26, 0 * 0.0, false, 4.00));
                        items.add(new CartObj("", activity.getString(R.string.receipt_dummy_3), "", 100.00, 508.89, -12.0, true, 3.00));
                        items.add(new CartObj("", activity.getString(R.string.receipt_dummy_4), "", 10.00, 32.62, -12.0, false, 102.25));
                        printer.addSaleItems(items);
                        ArrayList<Discount> discounts = new ArrayList<>();
                        // Each adjustment carries the sample sale's timestamp and order number, so
                        // it belongs to the same sale that is passed to addDiscounts. Two
                        // adjustments use the PERC type with the fractions 0.2 and -0.15, and one
                        // uses VAL with 250.00.
                        discounts.add(new Discount(activity.getString(R.string.tva), 0.2, Discount.AmountType.PERC.typeValue, true, info.timestamp, info.orderNum));
                        discounts.add(new Discount(activity.getString(R.string.discount), -0.15, Discount.AmountType.PERC.typeValue, false, info.timestamp, info.orderNum));
                        discounts.add(new Discount(activity.getString(R.string.transport), 250.00, Discount.AmountType.VAL.typeValue, false, info.timestamp, info.orderNum));
                        printer.addDiscounts(info, discounts);
                        printer.setFooter(activity.getString(R.string.receipt_dummy_footer));
                        // Close comes last, after cut, so the cut is sent before the printer is
                        // released.
                        printer.cut();
                        printer.close();
                        String printed = activity.getString(R.string.print_printed);
                        activity.runOnUiThread(() -> ((MainActivity) activity).showSnackbar(printed, -1, 1));
                    } catch (IOException e) {
                        // A failed print releases the connection too.
                        try { printer.close(); } catch (IOException closing) {}
                        // The close above swallows its own IOException, so this error message is
                        // still posted.
                        String printerError = activity.getString(R.string.printer_error);
                        activity.runOnUiThread(() -> ((MainActivity) activity).showSnackbar(printerError, Snackbar.LENGTH_INDEFINITE, -1));
                    }

                    return null;
                }
            }.execute("");
        }
    }
}
