/*
 * Turns rows of the shop's SQLite tables into model objects and back, building WHERE clauses and
 * raw SQL as strings around a ShopDatabase. Party, printer and sub-total names are stored
 * Base64-encoded, so the save and lookup methods here encode and the readers here decode. Each
 * query method opens its own cursor, reads it from the first row and closes it before returning.
 * Order numbers tie sales_info, sales and sales_sub together; cancelOrder and clearSalesTables
 * restock products from unpaid sales before deleting those rows. The printing methods show a
 * snackbar, attach a callback to a ReceiptPrinter and call run, and the callback does the work
 * once the connection result arrives.
 */
package com.garrinex.shopee;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Data access for parties, products, users, printers, order sub-totals and sales. Every query
 * method returns an empty or default result when no database is attached, so the no-argument
 * constructor yields a repository that reads nothing and saves nothing.
 */
public final class ShopRepository {
    private String appName = "Shopee";
    /**
     * Null when built with the no-argument constructor. The query and save methods check it first
     * and return their empty or false result.
     */
    ShopDatabase database = null;
    /**
     * Package-visible table names used to build every query. The raw SQL in cancelOrder,
     * clearSalesTables and the totals methods also qualifies columns with them, so they must match
     * the schema's table names.
     */
    String productsTable = "products";
    String categoriesTable = "categories";
    String servicesTable = "services";
    private String partiesTable = "parties";
    private String usersTable = "users";
    String subsTable = "subs";
    String salesInfoTable = "sales_info";
    String salesSubTable = "sales_sub";
    String salesTable = "sales";
    String printersTable = "printers";

    public ShopRepository() {
    }

    public ShopRepository(ShopDatabase database) {
        this.database = database;
    }

    /**
     * Upper-cases only the first character, so "shop" becomes "Shop". An empty string is returned
     * as is, and null throws.
     */
    public static String capitalize(String input) {
        if (input.length() > 0) {
            return input.substring(0, 1).toUpperCase() + input.substring(1);
        } else {
            return input;
        }
    }

    /**
     * Null or empty input gives 0 and unparseable text gives -1, so "" and "abc" come back as
     * different values.
     */
    public static double parseDoubleSafe(String input) {
        double value;
        if (input == null || input.length() <= 0) {
            value = 0;
        } else {
            try {
                // Double.parseDouble ignores leading and trailing whitespace and accepts forms
                // such as "1e3" and "NaN", so " 2.5 " gives 2.5. The text "-1" also returns -1,
                // the same value a parse failure gives.
                value = Double.parseDouble(input);
            } catch (Exception ex) {
                value = -1;
            }
        }
        return value;
    }

    /**
     * Same rules as parseDoubleSafe: null or empty gives 0, and text that is not an integer
     * (including "1.5" or out-of-range digits) gives -1.
     */
    public static int parseIntSafe(String input) {
        int value;
        if (input == null || input.length() <= 0) {
            value = 0;
        } else {
            try {
                // Integer.parseInt takes an optional sign but no whitespace, so " 5" gives -1 here
                // while parseDoubleSafe would give 5.0.
                value = Integer.parseInt(input);
            } catch (Exception ex) {
                value = -1;
            }
        }
        return value;
    }

    /**
     * Private alias of listProducts, used by groupProductsByCategory; each call returns a freshly
     * built list.
     */
    private ArrayList<Product> allProducts() {
        return listProducts();
    }

    /**
     * Names are stored in this form, so any lookup by name must encode with the same flags.
     * Base64.DEFAULT wraps lines and appends a newline.
     */
    public static String encodeBase64(String input) {
        String encoded;
        try {
            // A null input makes getBytes throw, and the catch turns that into "" too, so a null
            // name is saved in the same form a failed encoding gives.
            encoded = Base64.encodeToString(input.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
            encoded = "";
        }
        return encoded;
    }

    /**
     * Collects every id from the categories table in cursor order. groupProductsByCategory only
     * needs membership, which it tests with indexOf.
     */
    private ArrayList<Integer> categoryIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        if (database == null) {
            return ids;
        }
        Cursor cursor = database.getAllData(categoriesTable);
        // The count check keeps moveToFirst from running on an empty cursor. The cursor is closed
        // after the loop whether or not it had rows; the other readers here follow the same
        // pattern.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                ids.add(id);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return ids;
    }

    /**
     * Returns "" when the value cannot be decoded, so a corrupt stored name reads back as empty
     * instead of failing the load.
     */
    public static String decodeBase64(String value) {
        String decoded;
        try {
            byte[] data = Base64.decode(value, Base64.DEFAULT);
            decoded = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            decoded = "";
        }
        return decoded;
    }

    // doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeQuotes(String value) {
        // Example: O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Sums line totals of sub-totals that belong to paid sales only (type 0, isPaid 1). SQLite
     * TOTAL yields 0.0 when nothing matches.
     */
    public final double getSalesGrandTotal(String timeFilter, String searchQuery) {
        if (database == null) {
            return 0;
        }
        // Both filters are raw SQL conditions and must not be null, since length() is called on
        // them. Example: timeFilter "timestamp > 100" with an empty searchQuery gives " WHERE
        // sales_info.timestamp > 100". A filter that already says sales_info.timestamp would be
        // qualified twice, so it must use the bare name.
        String sql = "SELECT TOTAL(total) FROM " + salesSubTable + " ";
        sql += "INNER JOIN " + salesInfoTable + " ON " + salesInfoTable + ".orderNum = " + salesSubTable + ".orderNum  AND " + salesInfoTable + ".type = 0 ";
        sql += "AND " + salesInfoTable + ".isPaid = 1 ";
        String where = " WHERE ";
        //if time filter is empty, all records from
        //the beginning of time is returned
        if (timeFilter.length() > 0) {
            // Both joined tables carry a timestamp column, so the bare name in the filter is
            // qualified to the sales_info one to keep the column unambiguous.
            timeFilter = timeFilter.replace("timestamp", salesInfoTable + ".timestamp");
            where += timeFilter;
            if (searchQuery.length() > 0) where += " AND ";
        }
        //searchQuery
        where += searchQuery;
        //drop an empty WHERE clause
        if (where.endsWith("WHERE ")) {
            where = where.replace("WHERE", "");
        }
        // With both filters empty, replace strips the keyword and leaves only spaces, so the query
        // totals every paid sale.
        sql += where;
        Cursor cursor = database.executeRawQuery(sql);
        double total = 0;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // TOTAL always yields one row, so index 0 holds the sum. The 0 default only covers a
            // null or empty cursor.
            total = cursor.getDouble(0);
        }
        if (cursor != null) cursor.close();
        return total;
    }

    /**
     * Returns subTotal and grandTotal over sales (type 0). isPaid 1 or 0 filters on payment, and
     * any other value includes both. With no database or no row, both keys are 0.
     */
    public final ContentValues getSalesTotals(String timeFilter, int isPaid, String searchQuery) {
        // Without a database the returned ContentValues has no keys at all, so getAsDouble on
        // either key would give null.
        if (database == null) {
            return new ContentValues();
        }
        String sql = "SELECT TOTAL(subTotal), TOTAL(grandTotal) FROM " + salesInfoTable;
        sql += " ";
        String clause = "";
        List<String> clauses = new ArrayList<>();
        //sales or refunds
        clause = salesInfoTable + ".type = 0 ";
        clauses.add(clause);
        //isPaid
        if (isPaid == 1) {
            clause = salesInfoTable + ".isPaid = 1 ";
            clauses.add(clause);
        } else if (isPaid == 0) {
            clause = salesInfoTable + ".isPaid = 0 ";
            clauses.add(clause);
        }
        if (timeFilter.length() > 0) {
            timeFilter = timeFilter.replace("timestamp", salesInfoTable + ".timestamp");
            timeFilter = " " + timeFilter;
            clauses.add(timeFilter);
        }
        // The type clause is always added, so a WHERE is always present and the search text below
        // is joined with AND.
        if (clauses.size() > 0) {
            sql += "WHERE ";
            sql += TextUtils.join(" AND ", clauses);
        }
        if (searchQuery.length() > 0) {
            if (sql.contains("WHERE")) {
                sql += " AND ";
            } else {
                sql += "WHERE ";
            }
            sql += searchQuery;
        }
        Cursor cursor = database.executeRawQuery(sql);
        ContentValues values = new ContentValues();
        // These defaults remain only when the cursor is null or empty. When a row comes back,
        // values is rebuilt from the query.
        values.put("subTotal", 0);
        values.put("grandTotal", 0);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            values = new ContentValues();
            //note the column name returned from the database is like this
            double total = cursor.getDouble(cursor.getColumnIndex("TOTAL(subTotal)"));
            values.put("subTotal", total);
            total = cursor.getDouble(cursor.getColumnIndex("TOTAL(grandTotal)"));
            values.put("grandTotal", total);
        }
        if (cursor != null) cursor.close();
        return values;
    }

    /**
     * Returns an empty Product when there is no database but null when no barcode matches, so
     * callers must handle both.
     */
    public final Product findProductByBarcode(String barcode) {
        if (database == null) {
            return new Product();
        }
        // The barcode is quote-escaped before it goes into the literal. If several products share
        // a barcode, only the first row is returned.
        Cursor cursor = database.selectWhere(productsTable, "WHERE barcode ='" + escapeQuotes(barcode) + "'");
        Product product;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            product = new Product();
            product.loadFromCursor(cursor);
        } else {
            product = null;
        }
        if (cursor != null) cursor.close();
        return product;
    }

    /**
     * Loads every product row in cursor order; selectAll receives an empty condition.
     */
    public final ArrayList<Product> listProducts() {
        ArrayList<Product> products = new ArrayList<>();
        if (database == null) {
            return products;
        }
        Cursor cursor = database.selectAll(productsTable, "");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int catId = cursor.getInt(cursor.getColumnIndex("cid"));
                Product product = new Product();
                product.loadFromCursor(cursor);
                products.add(product);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return products;
    }

    /**
     * With activeOnly, any nonzero isActive counts as active.
     */
    public final ArrayList<User> listUsers(boolean activeOnly) {
        ArrayList<User> users = new ArrayList<>();
        if (database == null) {
            return users;
        }
        Cursor cursor = database.getAllData(usersTable);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Without activeOnly every row is added and isActive is never read.
                boolean addMe = !activeOnly;
                if (activeOnly) {
                    int isActive = cursor.getInt(cursor.getColumnIndex("isActive"));
                    if (isActive != 0) {
                        addMe = true;
                    }
                }
                if (addMe) {
                    User user = new User();
                    user.readFromCursor(cursor);
                    users.add(user);
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return users;
    }

    /**
     * type is filtered in SQL; visibility (any nonzero isVisible) is filtered row by row here.
     */
    public final ArrayList<Party> listParties(boolean visibleOnly, int type) {
        ArrayList<Party> parties = new ArrayList<>();
        if (database == null) {
            return parties;
        }
        // type is concatenated as a number, so type 2 gives WHERE type = 2. Visibility is then
        // checked per row below.
        Cursor cursor = database.selectAll(partiesTable, "WHERE type = " + type);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                boolean addMe = !visibleOnly;
                if (visibleOnly) {
                    int isVisible = cursor.getInt(cursor.getColumnIndex("isVisible"));
                    if (isVisible != 0) {
                        addMe = true;
                    }
                }
                if (addMe) {
                    Party party = new Party();
                    party.readFromCursor(cursor);
                    parties.add(party);
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return parties;
    }

    /**
     * run() connects first, and the receipt is only written from the callback once the connection
     * result is known. The writing happens in a background task so the blocking printer I/O stays
     * off the calling thread.
     */
    public final void printReceipt(final Printer printer, final Activity activity, final ArrayList<CartObj> items, final SalesInfos info, final ArrayList<Discount> discounts) {
        String printing = activity.getString(R.string.print_printing);
        String printError = activity.getString(R.string.printer_error);
        ((MainActivity) activity).showSnackbar(printing, Snackbar.LENGTH_INDEFINITE, 2);
        final ReceiptPrinter receiptPrinter = new ReceiptPrinter(printer, activity);
        final MainActivity mainActivity = (MainActivity) activity;
        receiptPrinter.callback = new ReceiptPrinter.PrintCallback() {
            @Override
            public void onResult(boolean connected) {
                mainActivity.snackbar.dismiss();
                if (!connected) {
                    String printerError = activity.getString(R.string.printer_error);
                    mainActivity.showSnackbar(printerError, Snackbar.LENGTH_INDEFINITE, -1);
                    return;
                }
                // The task starts only after a successful connection. Its UI work goes through
                // runOnUiThread because doInBackground runs off the main thread.
                new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... params) {
                        try {
                            // Sections are written in receipt order: title and subtitle, the sale
                            // info, the items, the discounts together with the sale info, then the
                            // footer.
                            receiptPrinter.setTitle("");
                            receiptPrinter.setSubtitle("");
                            receiptPrinter.addSalesInfo(info);
                            receiptPrinter.addSaleItems(items);
                            receiptPrinter.addDiscounts(info, discounts);
                            receiptPrinter.setFooter("");
                            // The cut has to go out before close, or it never reaches the printer.
                            receiptPrinter.cut();
                            receiptPrinter.close();
                            String receiptPrinted = activity.getString(R.string.print_printed);
                            mainActivity.runOnUiThread(() -> mainActivity.showSnackbar(receiptPrinted, -1, 1));
                        } catch (IOException e) {
                            // A failed print releases the connection too.
                            try { receiptPrinter.close(); } catch (IOException closing) {}
                            String printerError = activity.getString(R.string.printer_error);
                            mainActivity.runOnUiThread(() -> mainActivity.showSnackbar(printerError, Snackbar.LENGTH_INDEFINITE, -1));
                        }
                        return null;
                    }
                }.execute("");
            }
        };
        receiptPrinter.run();
    }

    /**
     * Starts like printReceipt, but the connection result goes to DummyReceiptCallback, which
     * receives this repository, the activity and the printer.
     */
    public final void printTest(Printer printer, Activity activity) {
        ((MainActivity) activity).showSnackbar(activity.getString(R.string.print_printing), Snackbar.LENGTH_INDEFINITE, 2);
        ReceiptPrinter receiptPrinter = new ReceiptPrinter(printer, activity);
        receiptPrinter.callback = new DummyReceiptCallback(this, activity, receiptPrinter);
        receiptPrinter.run();
    }

    /**
     * Same pattern as printTest. top, bottom and the picker items are handed to
     * ProductListCallback, and this method itself writes nothing to the printer before run.
     */
    public final void printInventory(Printer printer, Activity activity, ArrayList<ProductPicker.PickerItem> items, String top, String bottom) {
        ((MainActivity) activity).showSnackbar(activity.getString(R.string.print_printing), Snackbar.LENGTH_INDEFINITE, 2);
        ReceiptPrinter receiptPrinter = new ReceiptPrinter(printer, activity);
        receiptPrinter.callback = new ProductListCallback(this, activity, receiptPrinter, top, bottom, items);
        receiptPrinter.run();
    }

    /**
     * Field-to-column pairing (connection in typeName, type in paperSize, location in protocol)
     * must match what listPrinters reads back. The name is Base64-encoded here and decoded there.
     */
    public final boolean savePrinter(Printer printer) {
        if (database == null) {
            return false;
        }
        ContentValues printerValues = new ContentValues();
        printerValues.put("id", printer.id);
        printerValues.put("address", printer.address);
        String name = encodeBase64(printer.name);
        printerValues.put("name", name);
        printerValues.put("typeName", printer.connection);
        printerValues.put("paperSize", printer.type);
        printerValues.put("protocol", printer.location);
        // isDefault goes in as a boolean; listPrinters reads any nonzero stored value back as
        // true.
        printerValues.put("isDefault", printer.isDefault);
        return database.saveData(printersTable, printerValues);
    }

    /**
     * isTaxable is stored in its column and the name is Base64-encoded.
     */
    public final boolean saveSubTotal(Discount sub) {
        if (database == null) {
            return false;
        }
        ContentValues subValues = new ContentValues();
        // Writes to the subs table that listSubs and subExists read, not to the per-order
        // sales_sub rows that listOrderSubs reads.
        subValues.put("id", sub.id);
        String name = encodeBase64(sub.name);
        subValues.put("name", name);
        subValues.put("value", sub.value);
        subValues.put("type", sub.type);
        subValues.put("isTax", sub.isTax);
        subValues.put("isTaxable", sub.isTaxable);
        subValues.put("isIncluded", sub.isIncluded);
        subValues.put("isEditable", sub.isEditable);
        return database.saveData(subsTable, subValues);
    }

    /**
     * True when another party of the same type already uses this code or this name, compared in
     * encoded form. The length checks keep rows with an empty stored code or name from matching.
     * For a saved party (id > 0) its own row is excluded, so editing it does not count as a clash.
     */
    public final boolean partyExists(Party party) {
        if (database == null) {
            return false;
        }
        // Example: a party with id 5 and type 1 gives WHERE ((code = '<encoded code>' AND
        // length(code) > 0 ) OR (name = '<encoded name>' AND length(name) > 0)) AND type = 1 AND
        // id <> '5'. Any matching row makes the result true.
        String where = "WHERE ";
        where += "((";
        where += "code = '" + encodeBase64(party.code) + "' AND length(code) > 0 ";
        where += ") OR (";
        where += "name = '" + encodeBase64(party.name) + "' AND length(name) > 0";
        where += ")) ";
        where += " AND type = " + party.type + " ";
        where += party.id > 0 ? " AND id <> '" + party.id + "'" : "";
        Cursor cursor = database.selectWhere(partiesTable, where);
        boolean exists = cursor != null && cursor.getCount() > 0;
        if (cursor != null) cursor.close();
        return exists;
    }

    /**
     * orderNum must not be null, since length() is called on it. The order number and type are
     * handed to hasDuplicate as the values to look for, and its result is returned unchanged.
     */
    public final boolean salesInfoExists(String orderNum, int type) {
        if (database == null) {
            return false;
        }
        // An empty order number is rejected before anything is stored.
        if (orderNum.length() <= 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("orderNum", orderNum);
        values.put("type", type);
        return database.hasDuplicate(salesInfoTable, values, false, true);
    }

    /**
     * Puts sold quantities back into stock, then deletes the order's rows. The stock step must run
     * first because it finds the quantities through the sales rows.
     */
    public final boolean cancelOrder(String orderNum, boolean deleteSalesInfo) {
        if (database == null) {
            return false;
        }
        // Escaped once and reused by the restock query and all three deletes.
        String safeOrderNum = escapeQuotes(orderNum);
        // Only sales lines (sales.type 1) of stockable products in an unpaid sale (type 0) are
        // restocked. Products are matched by both code and name.
        String sql = "SELECT " + productsTable + ".id, " + productsTable + ".stock, " + salesTable + ".quantity FROM ";
        sql += salesTable;
        sql += " INNER JOIN " + productsTable + " ON ";
        sql += productsTable + ".code = " + salesTable + ".code AND ";
        sql += productsTable + ".name = " + salesTable + ".name ";
        sql += "INNER JOIN " + salesInfoTable + " ON ";
        sql += salesInfoTable + ".orderNum = " + salesTable + ".orderNum AND ";
        sql += salesInfoTable + ".isPaid = '0' AND ";
        sql += salesInfoTable + ".type = '0' ";
        sql += "WHERE " + salesTable + ".orderNum = '" + safeOrderNum + "' ";
        sql += "AND " + salesTable + ".type = '1' AND " + productsTable + ".isStockable = '1'";
        // The SELECT order fixes the positions read below: 0 is the product id, 1 its stock and 2
        // the quantity on the sales line.
        Cursor cursor = database.executeRawQuery(sql);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            ContentValues values = new ContentValues();
            while (!cursor.isAfterLast()) {
                // One ContentValues is reused and cleared for each row, so only stock is written
                // to each product.
                values.clear();
                // Example: stock 8 with 2 on the order becomes 10.
                double stock = cursor.getDouble(1) + cursor.getDouble(2);
                values.put("stock", stock);
                int id = cursor.getInt(0);
                database.updateById(productsTable, values, id);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        // Each delete returns false at the first failure, leaving the tables after it untouched.
        // sales_info is kept when deleteSalesInfo is false.
        if (deleteSalesInfo && !database.deleteWhere(salesInfoTable, "orderNum = '" + safeOrderNum + "'")) {
            return false;
        }
        // sales_sub and sales rows are deleted even when sales_info is kept.
        if (!database.deleteWhere(salesSubTable, "orderNum = '" + safeOrderNum + "'")) {
            return false;
        }
        if (!database.deleteWhere(salesTable, "orderNum = '" + safeOrderNum + "'")) {
            return false;
        }
        return true;
    }

    /**
     * No database gives an empty Party, an empty name gives null, and no match also gives null.
     * The name is compared in its stored Base64 form.
     */
    public final Party findPartyByName(String name){
        if(database == null)
        {
            return new Party();
        }
        // name must not be null. When several parties share the name, only the first matching row
        // is returned.
        if(name.length()<= 0){
            return null;
        }
        Cursor cursor = database.selectAll(partiesTable,"WHERE name = '" + encodeBase64(name) + "'");
        Party party;
        if(cursor != null && cursor.getCount()>0){
            cursor.moveToFirst();
            party = new Party();
            party.readFromCursor(cursor);
        }
        else {
            party = null;
        }
        if (cursor != null) cursor.close();
        return party;
    }

    /**
     * With includedOnly, isIncluded must equal exactly 1.
     */
    public final ArrayList<Discount> listSubs(boolean includedOnly) {
        ArrayList<Discount> subs = new ArrayList<>();
        if (database == null) {
            return subs;
        }
        Cursor cursor = database.getAllData(subsTable);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Without includedOnly every row is loaded. With it, a value such as 2 is skipped
                // just like 0.
                boolean addMe = !includedOnly;
                if (includedOnly) {
                    int isIncluded = cursor.getInt(cursor.getColumnIndex("isIncluded"));
                    if (isIncluded == 1) {
                        addMe = true;
                    }
                }
                if (addMe) {
                    Discount sub = new Discount();
                    sub.loadFromCursor(cursor);
                    subs.add(sub);
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return subs;
    }

    /**
     * Products whose category id is 0 or more but is not in the categories table are grouped under
     * -1. Negative ids are kept as they are. Example: cid 7 with no category 7 goes to key -1.
     */
    public final HashMap<Integer, ArrayList<Product>> groupProductsByCategory() {
        HashMap<Integer, ArrayList<Product>> groups = new HashMap<>();
        if (database == null) {
            return groups;
        }
        ArrayList<Product> products = allProducts();
        // Categories are loaded once, so the check for each product is a list lookup rather than a
        // query.
        ArrayList<Integer> catIds = categoryIds();
        for (Product product : products) {
            int catId = product.categoryId;
            int index = catIds.indexOf(catId);
            if (catId >= 0 && index < 0) {
                catId = -1;
            }
            ArrayList<Product> currentProducts;
            // Each key's list is put into the map once and then filled through the same reference.
            if (groups.containsKey(catId)) {
                currentProducts = groups.get(catId);
            } else {
                currentProducts = new ArrayList<>();
                groups.put(catId, currentProducts);
            }
            currentProducts.add(product);
        }
        return groups;
    }

    /**
     * A duplicate is another row (different id) with the same encoded name, value and type.
     */
    public final boolean subExists(Discount sub) {
        if (database == null) {
            return false;
        }
        // names are stored Base64-encoded
        String where = "WHERE id <> " + sub.id + " AND name ='" + encodeBase64(sub.name) + "' AND value = '" + sub.value + "' AND type = '" + sub.type + "'";
        Cursor cursor = database.selectWhere(subsTable, where);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * where is a bare condition; the WHERE keyword is added here.
     */
    public final Party findPartyWhere(String where){
        if(database == null)
        {
            return new Party();
        }
        if(where.length() < 0){
            return null;
        }
        // Only the first matching row becomes the Party, and no match gives null.
        Cursor cursor = database.selectWhere(partiesTable,"WHERE " + where);
        Party party;
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            party = new Party();
            party.readFromCursor(cursor);
        }
        else {
            party = null;
        }
        if (cursor != null) cursor.close();
        return party;
    }

    /**
     * Loads every category row in cursor order through Category.loadFromCursor.
     */
    public final ArrayList<Category> listCategories() {
        ArrayList<Category> categories = new ArrayList<>();
        if (database == null) {
            return categories;
        }
        Cursor cursor = database.getAllData(categoriesTable);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Category category = new Category();
                category.loadFromCursor(cursor);
                categories.add(category);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return categories;
    }

    /**
     * Returns null when no row has this order number, or an empty SalesInfos when there is no
     * database.
     */
    public final SalesInfos findSalesInfo(String orderNum) {
        if (database == null) {
            return new SalesInfos();
        }
        // If several rows share the order number, only the first is returned.
        Cursor cursor = database.selectAll(salesInfoTable, "WHERE orderNum = '" + escapeQuotes(orderNum) + "'");
        SalesInfos info;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            info = new SalesInfos();
            info.loadFromCursor(cursor);
        } else {
            info = null;
        }
        if (cursor != null) cursor.close();
        return info;
    }

    /**
     * Builds new Service objects on every call, so a caller such as the service picker can change
     * them without affecting other lists.
     */
    public final ArrayList<Service> listServices() {
        ArrayList<Service> services = new ArrayList<>();
        if (database == null) {
            return services;
        }
        Cursor cursor = database.getAllData(servicesTable);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Service service = new Service();
                service.loadFromCursor(cursor);
                services.add(service);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return services;
    }

    /**
     * Turns the sub-total rows stored for one order into Discount objects. An empty order number
     * returns an empty list without querying.
     */
    public final ArrayList<Discount> listOrderSubs(String orderNum) {
        ArrayList<Discount> subs = new ArrayList<>();
        if (database == null) {
            return subs;
        }
        if (orderNum.length() <= 0) {
            return subs;
        }
        // Unlike listSubs, the fields here are read column by column from sales_sub rows and not
        // through Discount.loadFromCursor. The stored name is decoded, and any nonzero isTax or
        // isTaxable counts as true.
        Cursor cursor = database.selectAll(salesSubTable, "WHERE orderNum = '" + escapeQuotes(orderNum) + "'");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Discount sub = new Discount();
                if (cursor != null && cursor.getCount() > 0) {
                    sub.id = cursor.getInt(cursor.getColumnIndex("id"));
                    sub.name = decodeBase64(cursor.getString(cursor.getColumnIndex("name")));
                    sub.value = cursor.getDouble(cursor.getColumnIndex("value"));
                    sub.type = cursor.getInt(cursor.getColumnIndex("type"));
                    int isTax = cursor.getInt(cursor.getColumnIndex("isTax"));
                    sub.isTax = isTax != 0;
                    int isTaxable = cursor.getInt(cursor.getColumnIndex("isTaxable"));
                    sub.isTaxable = isTaxable != 0;
                    // total holds the amount computed for this order.
                    sub.computedAmount = cursor.getDouble(cursor.getColumnIndex("total"));
                    sub.time = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    sub.orderNum = cursor.getString(cursor.getColumnIndex("orderNum"));
                }
                subs.add(sub);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return subs;
    }

    /**
     * Also false without a database, since countActiveUsers then returns 0.
     */
    public final boolean hasActiveUser() {
        int actives = countActiveUsers();
        return actives > 0;
    }

    /**
     * Counts users whose type is 2 and whose isActive is 1.
     */
    public final int countActiveUsers() {
        if (database == null) {
            return 0;
        }
        String where = "WHERE type = '2' AND isActive ='1'";
        Cursor cursor = database.selectWhere(usersTable, where);
        // The count is the number of matching rows; a null cursor counts as 0.
        int count = cursor != null ? cursor.getCount() : 0;
        if (cursor != null) cursor.close();
        return count;
    }

    /**
     * Loads the sales lines of one order in cursor order. Unlike listOrderSubs, there is no early
     * return on an empty order number; it is queried like any other.
     */
    public final ArrayList<CartObj> listSalesByOrder(String orderNum) {
        ArrayList<CartObj> items = new ArrayList<>();
        if (database == null) {
            return items;
        }
        Cursor cursor = database.selectAll(salesTable, "WHERE orderNum = '" + escapeQuotes(orderNum) + "'");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CartObj item = new CartObj();
                item.loadFromCursor(cursor);
                items.add(item);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return items;
    }

    /**
     * where goes to selectAll unchanged, so it must include its own WHERE keyword or be "".
     */
    public final ArrayList<Printer> listPrinters(String where) {
        ArrayList<Printer> printers = new ArrayList<>();
        if (database == null) {
            return printers;
        }
        Cursor cursor = database.selectAll(printersTable, where);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Printer printer = new Printer();
                if (cursor != null && cursor.getCount() > 0) {
                    printer.id = cursor.getInt(cursor.getColumnIndex("id"));
                    printer.address = cursor.getString(cursor.getColumnIndex("address"));
                    printer.name = decodeBase64(cursor.getString(cursor.getColumnIndex("name")));
                    printer.connection = cursor.getString(cursor.getColumnIndex("typeName"));
                    printer.type = cursor.getString(cursor.getColumnIndex("paperSize"));
                    printer.location = cursor.getString(cursor.getColumnIndex("protocol"));
                    // Any nonzero isDefault counts as the default printer.
                    int isDefault = cursor.getInt(cursor.getColumnIndex("isDefault"));
                    printer.isDefault = isDefault != 0;
                }
                printers.add(printer);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return printers;
    }

    /**
     * Sets isActive to "0" through updateWhere with an empty condition, so no user row is singled
     * out. The result of updateWhere is returned as is.
     */
    public final boolean deactivateUsers() {
        if (database == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("isActive", "0");
        String where = "";
        return database.updateWhere(usersTable, values, where);
    }

    /**
     * Restocks items from unpaid sales, then deletes all sales (type 0) with their lines and
     * sub-totals. Refunds are left untouched.
     */
    public final boolean clearSalesTables() {
        if (database == null) {
            return false;
        }
        //restore stock of stockable items in unpaid sales orders
        String sql = "SELECT " + productsTable + ".id, " + productsTable + ".stock, " + salesTable + ".quantity FROM ";
        sql += salesTable;
        sql += " INNER JOIN " + productsTable + " ON ";
        sql += productsTable + ".code = " + salesTable + ".code AND ";
        sql += productsTable + ".name = " + salesTable + ".name ";
        sql += "INNER JOIN " + salesInfoTable + " ON ";
        sql += salesInfoTable + ".orderNum = " + salesTable + ".orderNum AND ";
        sql += salesInfoTable + ".isPaid = '0' AND ";
        sql += salesInfoTable + ".type = '0'";
        // Unlike cancelOrder there is no order-number filter, so every unpaid sale is restocked.
        sql += "WHERE " + salesTable + ".type = '1' AND " + productsTable + ".isStockable = '1'";
        Cursor cursor = database.executeRawQuery(sql);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            ContentValues values = new ContentValues();
            while (!cursor.isAfterLast()) {
                values.clear();
                // Example: stock 8 with 2 on an unpaid order becomes 10. Paid orders are not
                // joined, so their quantities stay out of stock.
                double stock = cursor.getDouble(1) + cursor.getDouble(2);
                values.put("stock", stock);
                int id = cursor.getInt(0);
                database.updateById(productsTable, values, id);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        // Sales and sub rows are deleted before sales_info because this filter reads their order
        // numbers from sales_info. && stops at the first delete that fails.
        String where = "orderNum IN (SELECT orderNum FROM " + salesInfoTable + " WHERE type = 0)";
        return database.deleteRows(salesTable, where) && database.deleteRows(salesSubTable, where) && database.deleteRows(salesInfoTable, "type = 0");
    }

    /**
     * Returns false without a database, or at the first of the three deletes that fails.
     */
    public final boolean clearRefundTables() {
        if (database == null) {
            return false;
        }
        // Deletes refunds (type 1) and their lines. No stock is adjusted, and the order of deletes
        // matters as in clearSalesTables.
        String where = "orderNum IN (SELECT orderNum FROM " + salesInfoTable + " WHERE type = 1)";
        return database.deleteRows(salesTable, where) && database.deleteRows(salesSubTable, where) && database.deleteRows(salesInfoTable, "type = 1");
    }
}
