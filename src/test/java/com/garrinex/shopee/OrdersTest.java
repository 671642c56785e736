/*
 * Exercises the orders screen end to end: the order list, its date, status, type and party filter,
 * the read-only order card, editing an unpaid sale in the cart, paying from the list, and single,
 * ticked and whole-table deletes. Each test either seeds sales_info rows with chosen timestamps or
 * builds orders through the cart with order(). Results are read from the screen through rows() and
 * text(), and from the sales_info, sales, sales_sub and products tables. The shop() state is
 * shared by every test, so each total and stock figure asserted here derives from its two products
 * and its vat.
 */
package com.garrinex.shopee;

import static com.garrinex.shopee.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    private MainActivity main;

    /**
     * Purchase price 1 and stock 10 hold for every product. The picture, the name plus .png, later
     * identifies the product's lines in the sales table. Saved first and second, apple and pear
     * are read back by stock() as ids 1 and 2.
     */
    private static void product(String name, double sp) {
        Product p = new Product();
        p.setProductName(name);
        p.purchasePrice = 1;
        p.setSellingPrice(sp);
        p.picture = name + ".png";
        p.stock = 10;
        save("products", p.toContentValues());
    }

    /** apple (4, row 1 of the picker) and pear (3, row 2), 10 of each, 1 to buy; vat 10 % on every order. */
    @Before
    public void shop() throws Exception {
        product("apple", 4);
        product("pear", 3);
        // A percentage of 0.1, included and taxable, stored as one sales_sub row per order. An
        // 8.00 line thus gets 0.80 of subs and 8.80 in all.
        Discount vat = new Discount("vat", 0.1, Discount.AmountType.PERC.typeValue, false, 0, "");
        vat.isIncluded = true;
        vat.isTaxable = true; // taxable
        save(vat);
        // The last argument is the party kind: 0 makes alice the only client and 1 makes acme the
        // only supplier the pickers can offer.
        save("parties", new Party("C1", "alice", "", "", "", "", 0).toContentValues());
        save("parties", new Party("S1", "acme", "", "", "", "", 1).toContentValues());
    }

    /** An order made in the cart (type 0 sale, 1 purchase) of qty of picker row, paid or saved unpaid. */
    private void order(int type, int row, String qty, boolean paid) {
        // Sales and purchases share main.cartFragment and differ only by the navigation item. The
        // paid flag chooses between paying and saving unpaid in the payment dialog.
        nav(main, type == 0 ? R.id.nav_cart : R.id.nav_purchase);
        View cart = main.cartFragment.getView();
        pick(cart, R.id.addBtn, row, qty);
        click(payment(cart), paid ? R.id.payBtn : R.id.saveBtn);
    }

    private View orders() {
        return screen(main, R.id.nav_orders, "transactions");
    }

    /** The order numbers the list shows. */
    private static String rows(View orders) {
        // An empty list gives an empty string, which the wipe test compares against.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ((ListView) orders.findViewById(R.id.orderList)).getCount(); i++)
            sb.append(i > 0 ? " " : "").append(text(row(orders, i), R.id.orderNumTxt));
        return sb.toString();
    }

    private static View row(View orders, int pos) {
        ListView list = orders.findViewById(R.id.orderList);
        // A fresh row view from the adapter with no recycled view, so each call reflects the
        // current data.
        return list.getAdapter().getView(pos, null, list);
    }

    /** Long-presses an order and picks choice (delete, pay) in the menu. */
    private static void choose(View orders, int pos, int choice) {
        // A long press opens the row's menu, and the menu item is found by its text.
        tapRow(orders, R.id.orderList, pos, true);
        click(withText(dialogView(), app().getString(choice)));
    }

    private int count(String table) {
        return main.database.getAllData(table).getCount();
    }

    private double stock(int id) {
        // Assumes the product row exists: the result of moveToFirst is not checked before reading
        // stock.
        Cursor c = main.database.selectAll("products", "WHERE id = " + id);
        c.moveToFirst();
        return c.getDouble(c.getColumnIndex("stock"));
    }

    private static Calendar day(int offset) {
        // Today shifted by offset days, keeping the current time of day, which the seeding order()
        // then overwrites.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return c;
    }

    private static void order(String num, int type, boolean paid, String client, int dayOffset, int hour, int minute) {
        SalesInfos info = new SalesInfos();
        info.orderNum = num;
        info.type = type;
        info.isPaid = paid;
        info.clientName = client;
        Calendar c = day(dayOffset);
        // Sets the given hour and minute with seconds at 0. The milliseconds left from now are
        // dropped by the division by 1000, so the timestamp is in whole seconds.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
        info.timestamp = c.getTimeInMillis() / 1000;
        save("sales_info", info.toValuesWithoutId());
    }

    private static void seedOrderList() {
        // S1 is today, S2 yesterday, S3 three days back, S4 two days back at 00:30, P1 today and
        // P2 five days back. With the default yesterday-to-today range only S1, S2 and P1 show.
        order("S1", 0, true, "alice", 0, 12, 0);
        order("S2", 0, false, "bob", -1, 12, 0);
        order("S3", 0, true, "alice", -3, 12, 0);
        order("S4", 0, false, "alice", -2, 0, 30);
        order("P1", 1, false, "acme", 0, 12, 0);
        order("P2", 1, true, "zed", -5, 12, 0);
    }

    @Test
    public void orderListShowsYesterdayToTodayFiltersByNumberAndTogglesFilterBox() throws Exception {
        seedOrderList();
        main = startMain(null);
        View orders = orders();
        assertEquals("S1 S2 P1", rows(orders));
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("dd/MM/yyyy");
        assertEquals(dateFormat.format(day(-1).getTime()), text(orders, R.id.fromTxt));
        assertEquals(dateFormat.format(day(0).getTime()), text(orders, R.id.toTxt));
        View first = row(orders, 0);
        // The list capitalises the party name, which was saved as alice.
        assertEquals("Alice", text(first, R.id.partyNameTxt));
        assertEquals(app().getString(R.string.paid), text(first, R.id.isPaidTxt));
        // Only unpaid orders offer the edit button: S1 is paid and S2 is not.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.editBtn).getVisibility());
        assertEquals(View.VISIBLE, row(orders, 1).findViewById(R.id.editBtn).getVisibility());

        // The number filter ignores case: p matches only P1.
        type(orders, R.id.orderFilterTxt, "p");
        assertEquals("P1", rows(orders));
        type(orders, R.id.orderFilterTxt, "");
        assertEquals("S1 S2 P1", rows(orders));

        View box = orders.findViewById(R.id.searchBox);
        click(orders, R.id.statsToggleBtn);
        // The box animates its height, so the main looper is run 300 ms forward before the tag and
        // height are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("expanded", box.getTag());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, box.getLayoutParams().height);
        click(orders, R.id.statsToggleBtn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, box.getLayoutParams().height);
    }

    @Test
    public void filterDialogNarrowsByDatesStatusTypeAndPartyThenClears() throws Exception {
        seedOrderList();
        main = startMain(null);
        View orders = orders();
        click(orders, R.id.searchBtn);
        View filter = dialogView();
        // Party boxes stay hidden until a transaction type is chosen.
        assertEquals(View.GONE, filter.findViewById(R.id.clientBox).getVisibility());
        pickDate(filter, R.id.fromDateTxt, day(-4));
        pickDate(filter, R.id.toDateTxt, day(-3));
        click(filter, R.id.confirmBtn);
        assertEquals("S3", rows(orders)); // S4, at 00:30 the next day, stays out
        assertEquals(text(filter, R.id.toDateTxt), text(orders, R.id.toTxt));

        click(orders, R.id.searchBtn);
        filter = dialogView();
        // Clearing the dates removes the range altogether, so the unpaid filter below spans every
        // day: S2, S4 and P1.
        click(filter, R.id.dateClearBtn);
        assertEquals("", text(filter, R.id.fromDateTxt));
        click(filter, R.id.statusUnpaid);
        click(filter, R.id.confirmBtn);
        assertEquals("S2 S4 P1", rows(orders));

        click(orders, R.id.searchBtn);
        filter = dialogView();
        // Filter choices persist between openings. Unpaid is still set, so sales plus alice (row
        // 0, the only client) leaves S4.
        click(filter, R.id.transactionSales);
        assertEquals(View.VISIBLE, filter.findViewById(R.id.clientBox).getVisibility());
        click(filter, R.id.clientBtn);
        tapRow(dialogView(), R.id.partyList, 0, false);
        click(filter, R.id.confirmBtn);
        assertEquals("S4", rows(orders)); // unpaid sales to alice

        click(orders, R.id.searchBtn);
        filter = dialogView();
        // Back to all statuses. Choosing purchases hides the client box, and supplier row 0 is
        // acme, which matches only P1.
        click(filter, R.id.statusAll);
        click(filter, R.id.transactionPurchases);
        assertEquals(View.GONE, filter.findViewById(R.id.clientBox).getVisibility());
        click(filter, R.id.supplierBtn);
        tapRow(dialogView(), R.id.partyList, 0, false);
        click(filter, R.id.confirmBtn);
        assertEquals("P1", rows(orders));

        click(orders, R.id.searchBtn);
        filter = dialogView();
        // Clearing only the supplier keeps the purchase type, giving both purchases whatever their
        // date or status.
        click(filter, R.id.supplierClearBtn);
        click(filter, R.id.confirmBtn);
        assertEquals("P1 P2", rows(orders));

        click(orders, R.id.searchBtn);
        // The dialog's clear button resets everything, including the yesterday-to-today range.
        click(dialogView(), R.id.clearBtn);
        assertEquals("S1 S2 P1", rows(orders));
    }

    @Test
    public void orderCardShowsLinesSubsAndNotesReadOnly() throws Exception {
        main = startMain(null);
        View cart = main.cartFragment.getView();
        // Alice is client row 0. Two apples at 4 make the 8.00 line asserted on the card.
        click(cart, R.id.clientBtn);
        tapRow(dialogView(), R.id.partyList, 0, false);
        pick(cart, R.id.addBtn, 1, "2");
        // Confirm opens a notes dialog, and its confirm leads to the payment dialog, where the
        // order is saved unpaid.
        click(cart, R.id.confirmBtn);
        type(dialogView(), R.id.c_infosTxt, "gift wrap");
        click(dialogView(), R.id.confirmBtn);
        click(dialogView(), R.id.saveBtn);

        tapRow(orders(), R.id.orderList, 0, false);
        View card = dialogView();
        assertEquals("000001", text(card, R.id.c_orderNumTxt));
        assertEquals("Alice", text(card, R.id.c_partyTxt));
        ListView lines = card.findViewById(R.id.c_productList);
        View line = lines.getAdapter().getView(0, null, lines);
        assertEquals("Apple", text(line, R.id.nameTxt));
        assertEquals("8.00", text(line, R.id.totalTxt));
        assertEquals("0.80", text(card, R.id.c_subsTxt));
        assertEquals("8.80", text(card, R.id.c_grandTotalTxt));
        assertEquals("gift wrap", text(card, R.id.c_infosTxt));
        // A saved order's card is read-only: the notes can't be focused, confirm is hidden, and
        // the subs list shows the one vat row with no add button.
        assertFalse(card.findViewById(R.id.c_infosTxt).isFocusable());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.confirmBtn).getVisibility());
        click(card, R.id.c_subsBtn);
        View subs = dialogView();
        assertEquals(1, ((ListView) subs.findViewById(R.id.subsList)).getAdapter().getCount());
        assertEquals(View.INVISIBLE, subs.findViewById(R.id.addBtn).getVisibility());
    }

    @Test
    public void unpaidSaleEditedInCartIsRewrittenWithStockTakenAgain() throws Exception {
        main = startMain(null);
        order(0, 1, "3", false); // 000001: apple 3
        order(0, 2, "2", false); // 000002: pear 2
        // With the subs table empty, the edited order's vat can only come from the sales_sub row
        // saved with it.
        main.database.deleteRows("subs", ""); // no default vat left: the reopened order keeps its own

        click(row(orders(), 0), R.id.editBtn);
        View cart = main.cartFragment.getView();
        assertEquals("000001", text(cart, R.id.orderNumTxt));
        // Adds four pears (picker row 2), then sets the first cart line, apple, to 5.
        pick(cart, R.id.addBtn, 2, "4");
        tapRow(cart, R.id.productList, 0, false);
        type(dialogView(), R.id.qtyTxt, "5");
        click(dialogView(), R.id.confirmBtn);
        assertEquals("32.00", text(cart, R.id.grandTotalTxt)); // apple 5 x 4, pear 4 x 3
        click(payment(cart), R.id.saveBtn);

        // Apple 10 - 5 = 5: the 3 taken at the first save don't stay taken on top of the new 5.
        // Pear 10 - 2 - 4 = 4.
        assertEquals(5, stock(1), 0);
        assertEquals(4, stock(2), 0);
        Cursor c = main.database.selectAll("sales_info", "WHERE orderNum = '000001'");
        c.moveToFirst();
        // 32 plus 10 % vat of 3.2 gives the stored 35.2. The order keeps its number and has two
        // lines, one of them apple.
        assertEquals(35.2, c.getDouble(c.getColumnIndex("grandTotal")), 1e-9);
        assertEquals(2, main.database.selectAll("sales", "WHERE orderNum = '000001'").getCount());
        assertEquals(1, main.database.selectAll("sales", "WHERE orderNum = '000001' AND pic = 'apple.png'").getCount());
        // One taxable sub per order: the rewritten 000001 and the untouched 000002.
        assertEquals(2, count("sales_sub"));
        assertEquals(2, main.database.selectAll("sales_sub", "WHERE isTaxable = 1").getCount());
        // After saving, the cart moves on to the next number.
        assertEquals("000003", text(cart, R.id.orderNumTxt));
        orders();
        nav(main, R.id.nav_cart); // the cart's view is built again: a new order, not the saved one
        assertEquals("000003", text(main.cartFragment.getView(), R.id.orderNumTxt));
        assertEquals(0, main.cartFragment.cartItems.size());
    }

    @Test
    public void unpaidPurchasePaidFromListAddsStockAndSalePaysAsIs() throws Exception {
        main = startMain(null);
        // Purchase numbers carry the A- prefix and their own counter. Five apples at purchase
        // price 1 plus 10 % come to 5.50.
        order(1, 1, "5", false); // A-000001: apple 5 at 1, plus vat
        order(0, 2, "2", false); // 000001: pear 2
        View orders = orders();
        choose(orders, 0, R.string.pay);
        View pay = dialogView();
        // Paying from the list offers no save button.
        assertEquals(View.GONE, pay.findViewById(R.id.saveBtn).getVisibility());
        type(pay, R.id.paidTxt, "2");
        assertEquals(app().getString(R.string.pay_remain), text(pay, R.id.resteTitle));
        // 5.50 minus the 2 paid leaves 3.50.
        assertEquals("3.50", text(pay, R.id.resteTxt));
        // The card method is what is stored as payMethod 1 below.
        click(pay, R.id.payCard);
        click(pay, R.id.payBtn);
        // Paying the purchase adds its 5 apples: 10 + 5 = 15.
        assertEquals(15, stock(1), 0);
        Cursor c = main.database.selectAll("sales_info", "WHERE orderNum = 'A-000001'");
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndex("isPaid")));
        assertEquals(1, c.getInt(c.getColumnIndex("payMethod")));
        assertEquals(app().getString(R.string.paid), text(row(orders, 0), R.id.isPaidTxt));
        tapRow(orders, R.id.orderList, 0, true);
        assertNull(withText(dialogView(), app().getString(R.string.pay))); // paid: no second pay
        lastDialog().dismiss();
        choose(orders, 1, R.string.pay);
        click(dialogView(), R.id.payBtn);
        assertEquals(8, stock(2), 0); // a sale took its stock when saved
        assertEquals(2, main.database.selectAll("sales_info", "WHERE isPaid = 1").getCount());
    }

    @Test
    public void deletedUnpaidSaleGivesStockBackPaidOneDoesNot() throws Exception {
        main = startMain(null);
        order(0, 1, "3", false);
        order(0, 1, "2", true);
        View orders = orders();
        choose(orders, 0, R.string.delete);
        assertEquals(app().getString(R.string.perm_del), message());
        // Cancelling the confirmation keeps both orders.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("000001 000002", rows(orders));
        choose(orders, 0, R.string.delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.del_success), message());
        assertEquals("000002", rows(orders));
        // Deleting the unpaid sale gives its 3 apples back: 10 - 3 - 2 + 3 = 8. Its line and its
        // sub row go with it.
        assertEquals(8, stock(1), 0);
        assertEquals(1, count("sales"));
        assertEquals(1, count("sales_sub"));
        choose(orders, 0, R.string.delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The paid sale's stock stays taken, and removing it empties all three tables.
        assertEquals(8, stock(1), 0);
        assertEquals(0, count("sales_info") + count("sales") + count("sales_sub"));
    }

    private static void tick(View orders, int... positions) {
        // Each tick clicks the checkbox on a freshly built row view.
        for (int pos : positions) click(row(orders, pos), R.id.selectChk);
    }

    @Test
    public void tickedOrdersDeletedAfterConfirmCancelDropsTheTicks() throws Exception {
        main = startMain(null);
        order(0, 1, "3", false);
        order(0, 2, "1", true);
        order(1, 1, "5", false);
        View orders = orders();
        tick(orders, 0, 2);
        // With ticks, clear asks about the selection. Cancelling drops the ticks, so the next
        // clear asks about the whole list instead.
        click(orders, R.id.clearBtn);
        assertEquals(app().getString(R.string.perm_clear_selection), message());
        answer(AlertDialog.BUTTON_NEGATIVE);
        click(orders, R.id.clearBtn);
        assertEquals(app().getString(R.string.perm_clear_list), message());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, count("sales_info"));

        tick(orders, 0, 2);
        click(orders, R.id.clearBtn);
        // Deletes 000001 and A-000001. Apple is back at 10 because the unpaid sale's 3 return, and
        // only the paid pear sale's line and sub remain.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("000002", rows(orders));
        assertEquals(10, stock(1), 0);
        assertEquals(1, count("sales"));
        assertEquals(1, count("sales_sub"));
    }

    private void wipe(View orders, int choice) {
        // With nothing ticked, confirming the clear opens a second dialog asking what to delete,
        // answered by item text.
        click(orders, R.id.clearBtn);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.what_to_delete), text(dialogView(), R.id.msgTxt));
        click(withText(dialogView(), app().getString(choice)));
    }

    @Test
    public void salesWipedWithTheirSubsAndStockThenAll() throws Exception {
        main = startMain(null);
        order(0, 1, "3", false);
        order(0, 2, "1", true);
        order(1, 1, "5", false);
        View orders = orders();
        // Wiping sales leaves the purchase, whose line and sub stay in sales and sales_sub. Apple
        // stock returns to 10 from the unpaid sale.
        wipe(orders, R.string.sales);
        assertEquals("A-000001", rows(orders));
        assertEquals(10, stock(1), 0);
        assertEquals(1, count("sales"));
        assertEquals(1, count("sales_sub"));
        wipe(orders, R.string.all);
        assertEquals("", rows(orders));
        assertEquals(0, count("sales_info") + count("sales") + count("sales_sub"));
    }
}
