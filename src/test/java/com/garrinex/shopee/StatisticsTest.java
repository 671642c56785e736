/*
 * Robolectric tests of the reports screen. seed() writes five sales straight into the sales,
 * sales_sub and sales_info tables; the tests then open the screen, search a March 2025 range and
 * read the dashboard totals, the best-of cards, the ranking dialogs, the details and margins
 * dialogs, the CSV export, the commission dialog and the stats sheet. The screen loads on pool
 * threads behind progress dialogs, so every step that reloads is followed by settle(). The default
 * time zone is set before each test and restored after it.
 */
package com.garrinex.shopee;

import static com.garrinex.shopee.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private MainActivity main;
    /**
     * Read when JUnit creates the instance for a test, before paris() changes it, so restoreZone()
     * puts back the original default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /** A zone whose clocks go forward on 30/03/2025, within the seeded month. */
    @Before
    public void paris() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static List<String> texts(View root, int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(text(root, id));
        return out;
    }

    private static boolean busy() {
        // Any progress dialog still showing means a task has not finished.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    /** Waits until the tasks (run on pool threads) have closed their progress dialogs. */
    private static void settle() {
        // Polls at most 250 times every 20 ms of real time, about 5 seconds, then fails if a task
        // is still running.
        for (int i = 0; i < 250 && busy(); i++) waitReal(20);
        assertFalse(busy());
    }

    private static long at(int day, int hour, int minute) {
        // The calendar keeps the current milliseconds, but dividing by 1000 drops them, giving
        // whole seconds for that local time in the default zone.
        Calendar c = Calendar.getInstance();
        c.set(2025, Calendar.MARCH, day, hour, minute, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static ContentValues line(String name, double quantity, double pp, double fp) {
        // A product line with one price in both sp and fp; pp is the purchase price the margins
        // subtract.
        ContentValues values = new ContentValues();
        values.put("type", 0);
        // The code is the upper-cased name, so pen shows as code PEN in the details.
        values.put("code", ShopRepository.encodeBase64(name.toUpperCase()));
        values.put("name", ShopRepository.encodeBase64(name));
        values.put("pp", pp);
        values.put("sp", fp);
        values.put("fp", fp);
        values.put("quantity", quantity);
        return values;
    }

    private static ContentValues sub(String name, double value, int type, boolean isTax, double total) {
        ContentValues values = new ContentValues();
        values.put("name", ShopRepository.encodeBase64(name));
        values.put("value", value);
        values.put("type", type);
        values.put("isTax", isTax);
        values.put("total", total);
        return values;
    }

    /** One sale stored as OrderCardFragment.confirmOrder stores it: its lines in sales, its subs in sales_sub. */
    private void order(String num, long timestamp, String client, String seller, boolean paid, ContentValues... rows) {
        // The header's totals are summed from the rows given, so they always agree with the stored
        // lines and subs.
        SalesInfos info = new SalesInfos();
        info.orderNum = num;
        info.timestamp = timestamp;
        info.clientName = client;
        info.userName = seller;
        info.isPaid = paid;
        for (ContentValues row : rows) {
            // Only product lines carry fp, which tells them from subs.
            boolean isLine = row.containsKey("fp");
            if (isLine) info.subTotal += row.getAsDouble("quantity") * row.getAsDouble("fp");
            // Lines count quantity times price, subs their total; order A gives 2 x 30 + 1.5 x 20
            // = 90 of subtotal and 90 + 9 - 6 + 2 = 95 of grand total.
            info.grandTotal += isLine ? row.getAsDouble("quantity") * row.getAsDouble("fp") : row.getAsDouble("total");
            row.put("orderNum", num);
            row.put("timestamp", timestamp);
            // Every row is tagged with the order number and timestamp that tie it to the header
            // saved below.
            assertTrue(main.database.saveData(isLine ? "sales" : "sales_sub", row));
        }
        assertTrue(main.database.saveData("sales_info", info.toValuesWithoutId()));
    }

    /**
     * March 2025. In 10-19/03: A paid 95 (lines 60 + 30, subs 9 - 6 + 2), B unpaid 45, D paid 14 with no client.
     * Around it: C paid 100 on 05/03 (previous period), E paid 1000 on 20/03 00:30 (after the range).
     */
    private void seed() {
        order("A", at(10, 0, 30), "alice", "bob", true, line("pen", 2, 18, 30), line("ink", 1.5, 8, 20),
                sub("vat", 0.1, 0, true, 9), sub("promo", -6, 1, false, -6), sub("delivery", 2, 1, false, 2));
        order("B", at(15, 12, 0), "carol", "bob", false, line("pen", 1, 18, 45));
        order("D", at(19, 23, 30), "", "eve", true, line("pen", 1, 10, 14));
        order("C", at(5, 10, 0), "alice", "dan", true, line("cup", 10, 5, 10));
        order("E", at(20, 0, 30), "zed", "dan", true, line("cup", 100, 5, 10));
    }

    private View reports() {
        nav(main, R.id.nav_reports);
        // Opening the screen starts its loading tasks, so it settles before returning the view.
        settle();
        return main.findViewById(R.id.dynamic_fragment_frame_layout);
    }

    /** A range of March 2025, picked and searched. */
    private static void search(View screen, int fromDay, int toDay) {
        pickDate(screen, R.id.fromDateTxt, new GregorianCalendar(2025, Calendar.MARCH, fromDay));
        pickDate(screen, R.id.toDateTxt, new GregorianCalendar(2025, Calendar.MARCH, toDay));
        // Searching reloads on pool threads, hence the settle before any value is read.
        click(screen, R.id.dateSrchBtn);
        settle();
    }

    private static String card(View screen, int card) {
        View v = screen.findViewById(card);
        return text(v, R.id.nameTxt) + " " + text(v, R.id.valueTxt);
    }

    /** The ranking dialog a card opens, as its rows: name, total, share. */
    private static ListView ranking(View screen, int card) {
        click(screen, card);
        return dialogView().findViewById(R.id.list);
    }

    private static String row(ListView list, int i) {
        View rowView = list.getAdapter().getView(i, null, list);
        return String.join(" ", texts(rowView, R.id.nameTxt, R.id.totalTxt, R.id.ratioTxt));
    }

    /** Taps a ranking row and returns the party and grand total of the details it opens. */
    private static String drill(ListView list, int i) {
        // The tap opens a details dialog filled by a task, so it settles before reading that
        // dialog.
        tapRow(list, i, false);
        settle();
        return String.join(" ", texts(dialogView(), R.id.partyTxt, R.id.grandTotalTxt));
    }

    private static List<String> productRows(View details) {
        List<String> out = new ArrayList<>();
        ViewGroup list = details.findViewById(R.id.productList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row gives code, name, quantity, price and total.
            out.add(String.join(" ", texts(list.getChildAt(i), R.id.codeTxt, R.id.nameTxt, R.id.qtyTxt, R.id.prixTxt, R.id.totalTxt)));
        }
        return out;
    }

    @Test
    public void dashboardComparesWithThePreviousPeriodAndClearsToMonthToDate() throws Exception {
        User seller = new User();
        seller.name = "zoe";
        // The user set here becomes the seller of the sale made just below.
        main = startMain(seller);
        // Sold now for 2.5 x 4 = 10; the default range runs from the first of the month to today,
        // so this sale is all it shows.
        sell(main.cartFragment.getView(), "cable", "2.5", "4");
        seed();
        View screen = reports();
        assertEquals("10.00", text(screen, R.id.totalSalesTxt));
        assertEquals("Zoe 10.00", card(screen, R.id.bsSeller));

        search(screen, 10, 19);
        // 109 is A's 95 plus D's 14, B being unpaid; taxes 9, discounts -6, other 2; the previous
        // nine days hold only C with 100, so the change is (109 - 100) / 100 = 9%.
        assertEquals(Arrays.asList("10/03/2025", "19/03/2025", "109.00", "9.00", "-6.00", "2.00", "100.00", "9.00%", "(9 jours)"),
                texts(screen, R.id.fromDateTxt, R.id.toDateTxt, R.id.totalSalesTxt, R.id.taxesTotalTxt, R.id.remiseTotalTxt,
                        R.id.otherTotalTxt, R.id.lastTotalSalesTxt, R.id.ratioTxt, R.id.daysDiffTxt));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ratioArrow).getVisibility());
        // A rise leaves the arrow at rotation 0.
        assertEquals(0f, screen.findViewById(R.id.ratioArrow).getRotation(), 0);
        // paid sales only: bob's unpaid 45 counts in the unpaid card alone; the unnamed client gives way to a named one
        assertEquals(Arrays.asList("Pen 74.00", "Alice 95.00", "Bob 95.00", "Total 45.00"),
                Arrays.asList(card(screen, R.id.bsProduct), card(screen, R.id.bsClient), card(screen, R.id.bsSeller), card(screen, R.id.dueTotal)));

        // no sale in 21-31/03 (10 days across the clock change); the previous 10 days, from 10/03 01:00, hold D and E
        search(screen, 21, 31);
        // With nothing sold the total shows -.-- and the change is -100%; the previous 1 014 is
        // D's 14 plus E's 1 000.
        assertEquals(Arrays.asList("-.--", "1 014.00", "-100.00%", "(10 jours)"),
                texts(screen, R.id.totalSalesTxt, R.id.lastTotalSalesTxt, R.id.ratioTxt, R.id.daysDiffTxt));
        // A fall turns the arrow to 180.
        assertEquals(180f, screen.findViewById(R.id.ratioArrow).getRotation(), 0);

        click(screen, R.id.dateClearBtn);
        settle();
        // Clearing resets the range to the first of the current month, so only today's sale counts
        // again.
        assertEquals(new java.text.SimpleDateFormat("01/MM/yyyy").format(new java.util.Date()), text(screen, R.id.fromDateTxt));
        assertEquals("10.00", text(screen, R.id.totalSalesTxt));
    }

    @Test
    public void rankingsShowSharesAndOpenTheTappedPartysDetails() throws Exception {
        main = startMain(null);
        seed();
        View screen = reports();
        search(screen, 10, 19);

        ListView products = ranking(screen, R.id.bsProduct);
        // Shares are of the paid product total 104: 74 / 104 = 71.15% and 30 / 104 = 28.85%.
        assertEquals("Pen 74.00 71.15%", row(products, 0));
        assertEquals("Ink 30.00 28.85%", row(products, 1));
        Dialog shown = lastDialog();
        // A product row opens nothing, so the last dialog is still the ranking.
        tapRow(products, 0, false);
        assertSame(shown, lastDialog());

        ListView clients = ranking(screen, R.id.bsClient);
        // Client shares are of 109, so the unnamed 14 is 12.84%; it ranks second, after the client
        // with 95.
        assertEquals("No name 14.00 12.84%", row(clients, 1));
        assertEquals("Alice 95.00", drill(clients, 0));
        ListView sellers = ranking(screen, R.id.bsSeller);
        // 95 / 109 = 87.16%.
        assertEquals("Bob 95.00 87.16%", row(sellers, 0));
        assertEquals("Eve 14.00", drill(sellers, 1));
        ListView unpaid = ranking(screen, R.id.dueTotal);
        // Only the unpaid order's client is listed.
        assertEquals(1, unpaid.getCount());
        assertEquals("Carol 45.00", drill(unpaid, 0));
    }

    @Test
    public void detailsListEachPriceAndSubLineAndMarginsSubtractPurchaseCost() throws Exception {
        main = startMain(null);
        seed();
        View screen = reports();
        search(screen, 10, 19);

        click(screen, R.id.detailsBtn);
        settle();
        View details = dialogView();
        // Lines of one product at different prices stay apart, and D's line comes first.
        assertEquals(Arrays.asList("PEN pen 1.00 14.00 14.00", "INK ink 1.50 20.00 30.00", "PEN pen 2.00 30.00 60.00"), productRows(details));
        assertNotNull(withText(details.findViewById(R.id.taxList), "Vat (10.00%)"));
        // Subtotal 60 + 30 + 14 = 104 and grand total 104 - 6 + 9 + 2 = 109; the 0.1 percentage
        // sub is labelled 10.00%.
        assertEquals(Arrays.asList("104.00", "-6.00", "9.00", "2.00", "109.00"),
                texts(details, R.id.subTotalTxt, R.id.remiseTotalTxt, R.id.taxTotalTxt, R.id.otherTotalTxt, R.id.grandTotalTxt));

        click(screen, R.id.margeBtn);
        settle();
        View margins = dialogView();
        // The price column shows the purchase price and the total the margin: (14 - 10) x 1 = 4,
        // (20 - 8) x 1.5 = 18, (30 - 18) x 2 = 24.
        assertEquals(Arrays.asList("PEN pen 1.00 10.00 4.00", "INK ink 1.50 8.00 18.00", "PEN pen 2.00 18.00 24.00"), productRows(margins));
        // margin: 46 on the products less the 6 of discounts; taxes and extras stay out
        assertEquals(Arrays.asList("46.00", "0.00", "40.00"), texts(margins, R.id.subTotalTxt, R.id.taxTotalTxt, R.id.grandTotalTxt));
        // The margins dialog hides its action buttons.
        assertEquals(View.GONE, margins.findViewById(R.id.actions).getVisibility());
    }

    @Test
    public void exportWritesTheDetailsToCsvOrTellsTheFolderCannotBeMade() throws Exception {
        main = startMain(null);
        seed();
        View screen = reports();
        search(screen, 10, 19);
        click(screen, R.id.detailsBtn);
        settle();
        View details = dialogView();

        File folder = new File(Environment.getExternalStorageDirectory(), "Shopee");
        // A plain file where the export folder belongs keeps the folder from being made, which the
        // export reports as an error.
        assertTrue(folder.createNewFile());
        click(details, R.id.exportBtn);
        settle();
        assertEquals(main.getString(R.string.data_dir_error), message());

        assertTrue(folder.delete());
        click(details, R.id.exportBtn);
        settle();
        // On success the message carries the written file's path on its second line.
        String[] message = message().split("\n");
        assertEquals(main.getString(R.string.data_export_success), message[0]);
        List<String> csv = Files.readAllLines(new File(message[1]).toPath());
        // Fields are separated by semicolons; the header gives the range and the client, unnamed
        // here.
        assertEquals(Arrays.asList("From;10/03/2025", "To;19/03/2025", "Client;No name"), csv.subList(0, 3));
        assertTrue(csv.containsAll(Arrays.asList("INK;ink;1.50;20.00;30.00;No", ";;;Subtotal;104.00",
                ";Total discounts;-6.00", "Vat (10.00%);10.00%;9.00", ";Total taxes;9.00", ";Total other charges;2.00", ";Grand total;109.00")));
    }

    @Test
    public void sellerCommissionFollowsThePercentageTyped() throws Exception {
        main = startMain(null);
        seed();
        View screen = reports();
        search(screen, 10, 19);
        // Only seller rows offer a commission button.
        assertEquals(View.GONE, ranking(screen, R.id.bsClient).getAdapter().getView(0, null, null).findViewById(R.id.commissionBtn).getVisibility());

        ListView sellers = ranking(screen, R.id.bsSeller);
        View bob = sellers.getAdapter().getView(0, null, sellers);
        click(bob, R.id.commissionBtn);
        View commission = dialogView();
        assertEquals("95.00", text(commission, R.id.grandTotalTxt));
        type(commission, R.id.percentageTxt, "12");
        // 12% of 95 is 11.40; an emptied field counts as zero and gives 0.00.
        assertEquals("11.40", text(commission, R.id.calculatedTxt));
        type(commission, R.id.percentageTxt, "");
        assertEquals("0.00", text(commission, R.id.calculatedTxt));
        Dialog dialog = lastDialog();
        click(commission, R.id.closeBtn);
        // The close button dismisses the commission dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void statsSheetOpensOverTheTotalsAndClosesBelowThem() throws Exception {
        main = startMain(null);
        View screen = reports();
        View sheet = screen.findViewById(R.id.statsSheet);
        click(screen, R.id.statsToggleBtn);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sheet.getLayoutParams();
        // Expanded, the sheet drops its BELOW rule and sits 40 from the top, over the totals;
        // collapsed, it goes back below the main block with a margin of 5.
        assertEquals(Arrays.asList("expanded", 40, 0), Arrays.asList(sheet.getTag(), lp.topMargin, lp.getRule(RelativeLayout.BELOW)));
        click(screen, R.id.statsToggleBtn);
        lp = (RelativeLayout.LayoutParams) sheet.getLayoutParams();
        assertEquals(Arrays.asList("collapsed", 5, R.id.main), Arrays.asList(sheet.getTag(), lp.topMargin, lp.getRule(RelativeLayout.BELOW)));
    }
}
