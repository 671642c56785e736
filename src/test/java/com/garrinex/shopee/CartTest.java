/*
 * Exercises the cart screen end to end through its dialogs: line editing, paying for a sale,
 * purchases from a new supplier, choosing a party, order-level subs, and error messages. Each test
 * saves rows before startMain, drives the views, then checks the totals shown as two-decimal text
 * and the rows written to the database. A grand total is the sum of quantity times final price
 * over the lines, plus subs that are either a percentage of the subtotal or a fixed value. Each
 * expected figure can be traced by hand from the values typed.
 */
package com.garrinex.shopee;

import static com.garrinex.shopee.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CartTest {
    private static void product(String name, double sp, double stock, double minStock) {
        Product p = new Product();
        p.setProductName(name);
        // Every product gets purchase price 1, which is the price a purchase line starts with and
        // comes back to after clearing.
        p.purchasePrice = 1;
        p.setSellingPrice(sp);
        p.stock = stock;
        p.minStock = minStock;
        save("products", p.toContentValues());
    }

    private static void sub(String name, double value, int type, boolean included) {
        Discount d = new Discount(name, value, type, false, 0, "");
        // isIncluded is set after construction; included subs are the ones the tests see applied
        // to an order on their own and kept when others are removed.
        d.isIncluded = included;
        save(d);
    }

    /** Types as the user does, into the focused field (the editors only take focused typing). */
    private static void typeFocused(View root, int id, String text) {
        root.findViewById(id).requestFocus();
        type(root, id, text);
    }

    /**
     * Asserts the table's row count and leaves the cursor on the first row, so callers can read
     * columns straight away.
     */
    private static Cursor row(MainActivity main, String table, int count) {
        Cursor c = main.database.getAllData(table);
        assertEquals(count, c.getCount());
        c.moveToFirst();
        return c;
    }

    private static double num(Cursor c, String column) {
        return c.getDouble(c.getColumnIndex(column));
    }

    @Test
    public void linesTakeQuantityDiscountPriceAndAreDeleted() throws Exception {
        product("apple", 4, 5, 0);
        Service repair = new Service();
        repair.setName("repair");
        repair.setSellPrice(10);
        save("services", repair.toContentValues()); // id 1, as the apple's
        MainActivity main = startMain(null);
        View cart = main.cartFragment.getView();

        // A free line: a discount, the editor's reset, then a typed final price.
        freeLine(cart, "cable", "2.5", "4");
        // A discount of 1 is typed and then cleared; the reset brings the price back to the 2.50
        // the line was given.
        tapRow(cart, R.id.productList, 0, true);
        View editor = dialogView();
        typeFocused(editor, R.id.fdiscountTxt, "1");
        click(editor, R.id.clearBtn);
        assertEquals("2.50", text(editor, R.id.priceTxt));
        // A final price of 2 replaces the line's 2.5.
        typeFocused(editor, R.id.fpTxt, "2");
        click(editor, R.id.confirmBtn);
        tapRow(cart, R.id.productList, 0, true);
        typeFocused(dialogView(), R.id.fpTxt, "2,5"); // unreadable: no price, not -1
        assertEquals("0.00", text(dialogView(), R.id.priceTxt));
        lastDialog().cancel(); // a cancelled edit leaves the line as it was
        // Adds two apples from row 1 of the product picker and two repairs from row 0 of the
        // service picker.
        pick(cart, R.id.addBtn, 1, "2");
        pick(cart, R.id.addServiceBtn, 0, "2");
        assertEquals("36.00", text(cart, R.id.grandTotalTxt)); // apple 2 x 4, cable 4 x 2, repair 2 x 10

        // The stock caps the apple's quantity; 1 off its price.
        tapRow(cart, R.id.productList, 0, false);
        // Four increments from 2 would reach 6, but the quantity stops at 5.0, the apple's stock.
        for (int i = 0; i < 4; i++) click(dialogView(), R.id.incBtn);
        assertEquals("5.0", text(dialogView(), R.id.qtyTxt));
        click(dialogView(), R.id.confirmBtn);
        tapRow(cart, R.id.productList, 0, true);
        // A discount of 1 takes the apple from 4 to 3 a unit.
        typeFocused(dialogView(), R.id.fdiscountTxt, "1");
        click(dialogView(), R.id.confirmBtn);
        // The service's quantity and final price stay its own.
        tapRow(cart, R.id.productList, 2, false);
        // Quantity 3 and final price 8 on the repair: 47 = apple 5 x 3 (15) + cable 4 x 2 (8) +
        // repair 3 x 8 (24).
        type(dialogView(), R.id.qtyTxt, "3");
        click(dialogView(), R.id.confirmBtn);
        tapRow(cart, R.id.productList, 2, true);
        typeFocused(dialogView(), R.id.fpTxt, "8");
        click(dialogView(), R.id.confirmBtn);
        assertEquals("47.00", text(cart, R.id.grandTotalTxt));

        ListView list = cart.findViewById(R.id.productList);
        // The delete button lives in the row view the adapter builds, so that row is built and
        // clicked directly. Deleting row 1 removes the cable (8), leaving 39, and repair moves up
        // to row 1.
        click(list.getAdapter().getView(1, null, list), R.id.delBtn);
        click(withText(dialogView(), app().getString(R.string.ok_btn)));
        assertEquals("39.00", text(cart, R.id.grandTotalTxt)); // apple 5 x 3, repair 3 x 8
        assertEquals("repair", ((CartObj) list.getAdapter().getItem(1)).name);
    }

    @Test
    public void salePaidInCashWritesOrderLowersStockAndAlerts() throws Exception {
        // Prefix F- and size 4 pad order 7 to F-0007; once the sale is paid the number advances to
        // F-0008.
        app().getSharedPreferences("shopee", Context.MODE_PRIVATE).edit()
                .putString("receiptPrefix", "F-").putInt("receiptSize", 4).putInt("orderNum", 7).commit();
        product("apple", 4, 5, 3);
        sub("vat", 0.1, Discount.AmountType.PERC.typeValue, true);
        sub("promo", -2, Discount.AmountType.VAL.typeValue, false);
        MainActivity main = startMain(null);
        View cart = main.cartFragment.getView();
        assertEquals("F-0007", text(cart, R.id.orderNumTxt));
        // Four apples at 4 give a subtotal of 16. The included 10% vat adds 1.60 and the
        // unincluded promo adds nothing, making 17.60, and 20 paid leaves 2.40 change.
        pick(cart, R.id.addBtn, 1, "4");

        click(cart, R.id.confirmBtn);
        View card = dialogView();
        assertEquals("1.60", text(card, R.id.c_subsTxt)); // the included vat only
        assertEquals("17.60", text(card, R.id.c_grandTotalTxt));
        click(card, R.id.confirmBtn);
        View pay = dialogView();
        type(pay, R.id.paidTxt, "20");
        assertEquals(app().getString(R.string.pay_change), text(pay, R.id.resteTitle));
        assertEquals("2.40", text(pay, R.id.resteTxt));
        click(pay, R.id.payBtn);

        Cursor c = row(main, "sales_info", 1);
        assertEquals("F-0007", c.getString(c.getColumnIndex("orderNum")));
        assertEquals(1, (int) num(c, "isPaid"));
        assertEquals(17.6, num(c, "grandTotal"), 1e-9);
        c = row(main, "sales", 1);
        assertEquals("apple", decoded(c, "name"));
        assertEquals(4, num(c, "quantity"), 0);
        c = row(main, "sales_sub", 1);
        assertEquals("vat", decoded(c, "name"));
        assertEquals(1.6, num(c, "total"), 1e-9);
        // Stock falls from 5 by the 4 sold to 1, under the minimum of 3, which raises the
        // low-stock notification checked below.
        assertEquals(1, num(row(main, "products", 1), "stock"), 0);

        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("shopee_01", n.getChannelId());
        assertEquals("Apple (1.0) < 3.0\n", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("F-0008", text(cart, R.id.orderNumTxt));
        // A paid sale also empties the cart.
        assertEquals(0, main.cartFragment.cartItems.size());
    }

    @Test
    public void purchaseFromNewSupplierSavedUnpaidThenPaidRaisesStock() throws Exception {
        product("nails", 4, 5, 0);
        MainActivity main = startMain(null);
        nav(main, R.id.nav_purchase);
        View cart = main.cartFragment.getView();
        // The purchase screen numbers orders as A- plus six digits, apart from the sale numbering.
        assertEquals("A-000001", text(cart, R.id.orderNumTxt));
        click(cart, R.id.clientBtn);
        assertEquals(app().getString(R.string.suppliers), text(dialogView(), R.id.titleTxt));
        click(dialogView(), R.id.newClientBtn);
        View editor = dialogView();
        type(editor, R.id.p_nameTxt, "acme");
        ((CheckBox) editor.findViewById(R.id.saveSw)).setChecked(true);
        click(editor, R.id.validateBtn);
        assertEquals("Acme", text(cart, R.id.partyTxt));
        assertEquals(1, (int) num(row(main, "parties", 1), "type"));

        pick(cart, R.id.addBtn, 1, "10");
        ListView lines = cart.findViewById(R.id.productList);
        // A purchase line shows no discount icon.
        assertEquals(View.GONE, lines.getAdapter().getView(0, null, lines).findViewById(R.id.isDiscountedIc).getVisibility());
        tapRow(cart, R.id.productList, 0, true);
        type(dialogView(), R.id.ppTxt, "0.7");
        click(dialogView(), R.id.clearBtn); // back to the price the line came with
        assertEquals("1.0", text(dialogView(), R.id.ppTxt));
        type(dialogView(), R.id.ppTxt, "0.5");
        // Ten units at a purchase price of 0.5 make the 5.00 total.
        click(dialogView(), R.id.confirmBtn);
        assertEquals("5.00", text(cart, R.id.grandTotalTxt));
        View pay = payment(cart);
        assertEquals("acme", text(pay, R.id.partyTxt));
        // Saving without paying writes the order unpaid and leaves stock at 5; only the paid
        // purchase of 2 below raises it, to 7.
        click(pay, R.id.saveBtn);
        Cursor c = row(main, "sales_info", 1);
        assertEquals(0, (int) num(c, "isPaid"));
        assertEquals("acme", decoded(c, "clientName"));
        assertEquals(5, num(row(main, "products", 1), "stock"), 0);

        assertEquals("A-000002", text(cart, R.id.orderNumTxt));
        pick(cart, R.id.addBtn, 1, "2");
        click(payment(cart), R.id.payBtn);
        assertEquals(7, num(row(main, "products", 1), "stock"), 0);
    }

    @Test
    public void clientChosenClearedAdHocThenCartEmptiedAndReset() throws Exception {
        // Two clients (type 0) and one supplier (type 1); the client picker lists only the two
        // clients.
        save("parties", new Party("C1", "alice", "", "", "", "", 0).toContentValues());
        save("parties", new Party("C2", "bob", "", "", "", "", 0).toContentValues());
        save("parties", new Party("S1", "acme", "", "", "", "", 1).toContentValues());
        MainActivity main = startMain(null);
        View cart = main.cartFragment.getView();
        click(cart, R.id.clientBtn);
        View picker = dialogView();
        assertEquals(2, ((ListView) picker.findViewById(R.id.partyList)).getAdapter().getCount());
        // Searching "bo" leaves bob as the only first row to tap.
        type(picker, R.id.searchTxt, "bo");
        tapRow(picker, R.id.partyList, 0, false);
        assertEquals("Bob", text(cart, R.id.partyTxt));
        click(cart, R.id.clientClearBtn);
        assertEquals("", text(cart, R.id.partyTxt));
        click(cart, R.id.clientBtn);
        click(dialogView(), R.id.newClientBtn);
        // Save is left unchecked, so the walk-in party is not stored: the table still holds only
        // the three saved at the start.
        type(dialogView(), R.id.p_nameTxt, "walk-in");
        click(dialogView(), R.id.validateBtn);
        assertEquals("Walk-in", text(cart, R.id.partyTxt));
        assertEquals(3, main.database.getAllData("parties").getCount());

        // Emptying keeps the order and its party; a reset starts a new one.
        freeLine(cart, "cable", "3", "2");
        // The clear button offers Empty, which asks for confirmation and keeps the order and
        // party, and Reset, which drops lines and party and returns to the first order number.
        click(cart, R.id.clearBtn);
        click(withText(dialogView(), app().getString(R.string.empty)));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0.00", text(cart, R.id.grandTotalTxt));
        assertEquals("Walk-in", text(cart, R.id.partyTxt));
        freeLine(cart, "cable", "3", "2");
        click(cart, R.id.clearBtn);
        click(withText(dialogView(), app().getString(R.string.raz)));
        assertEquals(0, main.cartFragment.cartItems.size());
        assertEquals("", text(cart, R.id.partyTxt));
        assertEquals("000001", text(cart, R.id.orderNumTxt));
    }

    @Test
    public void orderCardSubsAddedCreatedEditedRemovedAndReset() throws Exception {
        // vat is 20% and included; rebate is -10% and not included.
        sub("vat", 0.2, Discount.AmountType.PERC.typeValue, true);
        sub("rebate", -0.1, Discount.AmountType.PERC.typeValue, false);
        MainActivity main = startMain(null);
        View cart = main.cartFragment.getView();
        freeLine(cart, "cable", "10", "1");
        click(cart, R.id.confirmBtn);
        View card = dialogView();
        click(card, R.id.c_subsBtn);
        View subs = dialogView();
        click(subs, R.id.addBtn);
        View stored = dialogView();
        // The store offers only the rebate, as the included vat is already on the order.
        assertEquals(1, ((ListView) stored.findViewById(R.id.subsList)).getAdapter().getCount());
        tapRow(stored, R.id.subsList, 0, false);
        // rebate on the subtotal (-1), vat on what is left (9 x 0.2)
        assertEquals("0.80", text(card, R.id.c_subsTxt));
        Dialog shown = lastDialog();
        tapRow(subs, R.id.subsList, 0, false); // a stored sub opens no editor
        assertSame(shown, lastDialog());
        // A new fixed fee of 3, then edited to 5 at row 2: 15.80 = 10 - 1 + 1.80 + 5.
        click(subs, R.id.newBtn);
        type(dialogView(), R.id.nameTxt, "fee");
        type(dialogView(), R.id.valueTxt, "3");
        click(dialogView(), R.id.confirmBtn);
        tapRow(subs, R.id.subsList, 2, false);
        type(dialogView(), R.id.valueTxt, "5");
        click(dialogView(), R.id.confirmBtn);
        assertEquals("15.80", text(card, R.id.c_grandTotalTxt));
        // The first tap removes the rebate at row 0; the second lands on vat, now at row 0, which
        // stays: 17.00 = 10 + vat 2 + fee 5.
        tapRow(subs, R.id.subsList, 0, true);
        tapRow(subs, R.id.subsList, 0, true); // vat is included: it stays
        assertEquals("17.00", text(card, R.id.c_grandTotalTxt));
        for (int i = 0; i < 2; i++) { // two subs on the order match the stored rebate
            click(subs, R.id.newBtn);
            type(dialogView(), R.id.nameTxt, "rebate");
            type(dialogView(), R.id.valueTxt, "10");
            ((Switch) dialogView().findViewById(R.id.typeSw)).setChecked(true);
            ((Switch) dialogView().findViewById(R.id.isDiscountSw)).setChecked(true);
            click(dialogView(), R.id.confirmBtn);
        }
        click(subs, R.id.addBtn);
        assertEquals(0, ((ListView) dialogView().findViewById(R.id.subsList)).getAdapter().getCount());
        // Clearing leaves only the included vat: 12.00 = 10 + 2. The saved order then has one
        // sales_sub row with a total of 2.
        click(subs, R.id.clearBtn);
        assertEquals("12.00", text(card, R.id.c_grandTotalTxt));

        type(card, R.id.c_infosTxt, "by friday");
        click(card, R.id.confirmBtn);
        click(dialogView(), R.id.saveBtn);
        Cursor c = row(main, "sales_info", 1);
        assertEquals("by friday", decoded(c, "infos"));
        assertEquals(12, num(c, "grandTotal"), 1e-9);
        assertEquals(2, num(row(main, "sales_sub", 1), "total"), 1e-9);
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        // A stored purchase already holds number 000001, the number the sale cart shows. Paying is
        // refused with purchase_num_exists, nothing is written and the number stays.
        SalesInfos purchase = new SalesInfos();
        purchase.orderNum = "000001";
        purchase.type = 1;
        save("sales_info", purchase.toValuesWithoutId());
        MainActivity main = startMain(null);
        View cart = main.cartFragment.getView();
        click(cart, R.id.confirmBtn);
        assertEquals(app().getString(R.string.empty_cart_error), message());
        // An empty name is refused before any line is added.
        freeLine(cart, "", "3", "1");
        assertEquals(app().getString(R.string.name_qty_empty), message());
        freeLine(cart, "cable", "2,5", "1"); // a comma is no decimal point here
        assertEquals(app().getString(R.string.service_incorrect), message());
        freeLine(cart, "cable", "3", "1");
        click(payment(cart), R.id.payBtn);
        assertEquals(app().getString(R.string.purchase_num_exists), message());
        assertEquals(1, main.database.getAllData("sales_info").getCount());
        assertEquals(0, main.database.getAllData("sales").getCount());
        assertEquals("000001", text(cart, R.id.orderNumTxt));
    }
}
