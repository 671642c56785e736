/*
 * Prints a stock list of products picked in a ProductPicker after the printer's connection result
 * arrives in onResult. On success an AsyncTask prints two text lines and a column header, then
 * walks the picker items. Group headers become spaced title lines, and products become numbered
 * rows with their stock. The task cuts and closes the printer when done and reports success or
 * failure through MainActivity's snackbar on the UI thread.
 */
package com.garrinex.shopee;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

final class ProductListCallback implements ReceiptPrinter.PrintCallback {
    final ShopRepository repository;
    final Activity activity;
    final ReceiptPrinter printer;
    final String topText;
    final String bottomText;
    /**
     * Raw list whose elements are cast to ProductPicker.PickerItem; any other element type fails
     * the cast.
     */
    final ArrayList items;

    ProductListCallback(ShopRepository repository, Activity activity, ReceiptPrinter printer, String topText, String bottomText, ArrayList items) {
        this.repository = repository;
        this.activity = activity;
        this.printer = printer;
        this.topText = topText;
        this.bottomText = bottomText;
        this.items = items;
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
                        printer.setTitle("");
                        printer.addText(topText);
                        printer.addLine(bottomText);
                        printer.addSeparator();
                        String productLabel = activity.getString(R.string.product);
                        String quantityLabel = activity.getString(R.string.qty);
                        // The column header bypasses the printer's line helpers and goes straight
                        // to its output, laid out by formatColumns against lineWidth.
                        printer.output.write(printer.formatColumns("# " + productLabel, quantityLabel, printer.lineWidth));
                        // Numbering starts at 1 and advances only for printed products, so headers
                        // do not reset it: header, A, B, header, C prints A as 1, B as 2 and C as
                        // 3.
                        int counter = 1;
                        Iterator itemsIterator = items.iterator();
                        while (itemsIterator.hasNext()) {
                            ProductPicker.PickerItem pickerItem = (ProductPicker.PickerItem) itemsIterator.next();
                            // A header item gets a blank feed line before its capitalized id, so
                            // each group stands apart from the rows above.
                            if (pickerItem.isHeader()) {
                                printer.output.feed(1);
                                printer.addText(ShopRepository.capitalize(pickerItem.getId()));
                            } else {
                                Product product = pickerItem.getProduct();
                                // Items without a product are skipped and do not use up a number.
                                if (product != null) {
                                    String productName = ShopRepository.capitalize(product.productName);
                                    int index = counter;
                                    counter = index + 1;
                                    // The running number and the product's stock take the two
                                    // numeric slots that PrintTaskCallback fills with quantity and
                                    // total; the discount flag is always false.
                                    printer.addItemLine(productName, index, product.stock, false);
                                }
                            }
                        }
                        printer.setFooter("");
                        printer.cut();
                        printer.close();
                        String printed = activity.getString(R.string.print_printed);
                        activity.runOnUiThread(() -> ((MainActivity) activity).showSnackbar(printed, -1, 1));
                    } catch (IOException e) {
                        // A failed print releases the connection too.
                        try { printer.close(); } catch (IOException closing) {}
                        String printerError = activity.getString(R.string.printer_error);
                        activity.runOnUiThread(() -> ((MainActivity) activity).showSnackbar(printerError, Snackbar.LENGTH_INDEFINITE, -1));
                    }

                    return null;
                }
            }.execute("");
        }
    }
}
