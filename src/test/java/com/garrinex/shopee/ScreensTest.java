/*
 * Robolectric tests for the intro shown at first start, the services screen and the cart's item
 * picker. The helpers confirm the number picker shown last, read the services table from its first
 * row, and save products with a fixed purchase price of 1. Each test starts its own activity,
 * drives it through AppHarness, and checks both the tables and the activity's in-memory lists.
 */
package com.garrinex.shopee;

import static com.garrinex.shopee.AppHarness.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** Sets the quantity in the number picker shown last and confirms it. */
    private static void quantity(String qty) {
        // The picker is the dialog shown last; a null quantity keeps whatever the increment
        // buttons set.
        View picker = dialogView();
        if (qty != null) type(picker, R.id.qtyTxt, qty);
        click(picker, R.id.confirmBtn);
    }

    private static Cursor services(MainActivity main) {
        Cursor c = main.database.getAllData("services");
        // The cursor is moved to the first row so callers can read columns at once; the move's
        // result is not checked, so on an empty table only getCount() is read.
        c.moveToFirst();
        return c;
    }

    private static void saveProduct(MainActivity main, String name, double sp, boolean stockable, double stock) {
        Product p = new Product();
        p.setProductName(name);
        p.purchasePrice = 1;
        p.setSellingPrice(sp);
        // Only a stockable product is capped by its stock when selling, which the picking test
        // uses.
        p.stockable = stockable;
        p.stock = stock;
        assertTrue(main.database.saveData("products", p.toContentValues()));
    }

    @Test
    public void introShowsWithoutActivationAndComesBack() {
        SplashActivity splash = startSplash();
        View intro = splash.findViewById(R.id.loader);
        assertNotNull(withText(intro, app().getString(R.string.intro_text)));
        // After next, 2.3 s of real time pass before the splash is followed to the activity it
        // started, which again shows the intro because no activation file was written.
        click(intro, R.id.nextBtn);
        waitReal(2300);
        SplashActivity again = (SplashActivity) follow(splash);
        assertTrue(splash.isFinishing());
        assertTrue(again.getFragmentManager().findFragmentById(R.id.loader) instanceof IntroFragment);
        assertFalse(AesCipher.fileExists(app()));
    }

    @Test
    public void servicesAreAddedEditedAndDeleted() throws Exception {
        MainActivity main = startMain(null);
        // A service is added, edited by long press and deleted from its card; each step is checked
        // in the table and the list, and the edit also in main.services.
        View screen = screen(main, R.id.nav_services, "services");
        click(screen, R.id.addBtn);
        View editor = dialogView();
        type(editor, R.id.codeTxt, "S1");
        type(editor, R.id.nameTxt, "repair");
        type(editor, R.id.ppTxt, "20");
        type(editor, R.id.spTxt, "50");
        click(editor, R.id.validateBtn);
        Cursor c = services(main);
        assertEquals(1, c.getCount());
        assertEquals(50.0, c.getDouble(c.getColumnIndex("sp")), 0);
        ListView list = screen.findViewById(R.id.serviceList);
        assertEquals("Repair", text(list.getAdapter().getView(0, null, list), R.id.nameTxt));

        tapRow(screen, R.id.serviceList, 0, true);
        type(dialogView(), R.id.spTxt, "60");
        click(dialogView(), R.id.validateBtn);
        c = services(main);
        assertEquals(1, c.getCount());
        assertEquals(60.0, c.getDouble(c.getColumnIndex("sp")), 0);
        assertEquals(60.0, main.services.get(0).sp, 0);

        tapRow(screen, R.id.serviceList, 0, false);
        click(dialogView(), R.id.deleteBtn);
        answer(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, services(main).getCount());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void productsPickedIntoCartStockCappedWhenSelling() throws Exception {
        MainActivity main = startMain(null);
        // Apple is stockable with 2 in stock, while bread is not stockable.
        saveProduct(main, "apple", 4, true, 2);
        saveProduct(main, "bread", 3, false, 0);
        main.loadRows();
        click(main.cartFragment.rootView, R.id.addBtn);
        View picker = dialogView();
        tapRow(picker, R.id.itemList, 1, false); // row 0 is the category header
        // Three increments on apple are capped at its stock of 2, while bread takes the typed 5
        // freely.
        for (int i = 0; i < 3; i++) click(dialogView(), R.id.incBtn);
        quantity(null);
        tapRow(picker, R.id.itemList, 2, false);
        quantity("5");
        click(picker, R.id.confirmBtn);
        assertEquals(2, main.cartFragment.cartItems.size());
        assertEquals(2.0, main.cartFragment.cartItems.get(0).quantity, 0);
        assertEquals(5.0, main.cartFragment.cartItems.get(1).quantity, 0);

        // Buying is not capped by the stock.
        nav(main, R.id.nav_purchase);
        click(main.cartFragment.rootView, R.id.addBtn);
        picker = dialogView();
        // In purchase mode the same three increments are not capped and reach 4.
        tapRow(picker, R.id.itemList, 1, false);
        for (int i = 0; i < 3; i++) click(dialogView(), R.id.incBtn);
        quantity(null);
        click(picker, R.id.confirmBtn);
        assertEquals(4.0, main.cartFragment.cartItems.get(0).quantity, 0);
    }

    @Test
    public void pickerStartsFromCartAndUpdatesItsLines() throws Exception {
        MainActivity main = startMain(null);
        saveProduct(main, "apple", 4, false, 0);
        main.loadRows();
        // Picks one row into the cart with a quantity of 2, so the picker opened next starts from
        // that line.
        pick(main.cartFragment.rootView, R.id.addBtn, 1, "2");

        click(main.cartFragment.rootView, R.id.addBtn);
        View picker = dialogView();
        ListView list = picker.findViewById(R.id.itemList);
        // The picker row shows the cart's 2.00; confirming 7 replaces the line, so the cart still
        // holds one item.
        assertEquals("2.00", text(list.getAdapter().getView(1, null, list), R.id.qtyTxt));
        tapRow(picker, R.id.itemList, 1, false);
        quantity("7");
        click(picker, R.id.confirmBtn);
        assertEquals(1, main.cartFragment.cartItems.size());
        assertEquals(7.0, main.cartFragment.cartItems.get(0).quantity, 0);
    }
}
