/*
 * Robolectric tests for the products screen's three tabs: products, categories and stock. start()
 * seeds categories and products straight into the database before the activity starts, so its
 * first load shows them, and then returns the products tab. The helpers read each list the way it
 * is drawn (a category header or a product name per row), open dialogs by tapping rows, and read
 * rows back by id through cursors. Each test drives the UI through AppHarness (click, type,
 * answer, dialogView) and then checks both what the screen shows and what the tables hold.
 */
package com.garrinex.shopee;

import static com.garrinex.shopee.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Products, categories and stock: the drawer's products entry and its three tabs. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
    /**
     * Set only by start(), so the database helpers below need start() to have run first.
     */
    private MainActivity main;

    // Categories 1 Drinks (code D) and 2 Food (hidden); products 1 cola, 2 bread (hidden), 3 loose (no category).
    private View start() throws Exception {
        // Insert order gives the ids the tests rely on, so stored(1) is cola, stored(2) is bread
        // and the next saved product becomes id 4.
        category("D", "Drinks", true);
        category("", "Food", false);
        // Cola's numbers feed the card test: margin 5 - 3 = 2, total margin 2 * 10 = 20, and the
        // -1 discount is used once the product is marked discounted.
        product("C1", "cola", 1, 3, 5, -1, 10, "12345", true);
        product("B7", "bread", 2, 1, 2.5, 0, 4, "", false);
        // A category id of -1 places the product under the "Others" header, which the lists show
        // first.
        product("", "loose", -1, 0, 1, 0, 0, "", true);
        main = startMain(null);
        return tab(main, 0);
    }

    /**
     * Writes the row through AppHarness's save without starting any screen; Food's empty code
     * leaves D as the only taken category code.
     */
    private static void category(String code, String name, boolean visible) {
        Category c = new Category();
        c.setCode(code);
        c.setName(name);
        c.visible = visible;
        save("categories", c.toContentValues());
    }

    /**
     * Builds a Product with its setters and public fields and saves its content values; pp and sp
     * are the purchase and selling prices.
     */
    private static void product(String code, String name, int categoryId, double pp, double sp, double discount, double stock,
                                String barcode, boolean visible) {
        Product p = new Product();
        p.setProductCode(code);
        p.setProductName(name);
        p.categoryId = categoryId;
        p.purchasePrice = pp;
        p.setSellingPrice(sp);
        p.setDiscount(discount);
        p.stock = stock;
        p.setBarcode(barcode);
        // A barcode format is set only when there is a barcode, so the products without a barcode
        // also have an empty format.
        p.setBarcodeFormat(barcode.isEmpty() ? "" : "CODE_128");
        p.visible = visible;
        save("products", p.toContentValues());
    }

    /** The rows as the screen shows them: headers and names, comma-joined. */
    private static String rows(ListView list) {
        // Rows are drawn fresh through the adapter, so header and product rows come out in display
        // order, e.g. "Others,Loose,Drinks,Cola,Food,Bread".
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(name(list, i));
        return String.join(",", names);
    }

    private static String name(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        // A header row is read from its header text and any other row from nameTxt; names show
        // capitalised ("cola" is drawn as "Cola").
        TextView t = row.findViewById(R.id.header) != null ? row.findViewById(R.id.header) : row.findViewById(R.id.nameTxt);
        return t.getText().toString();
    }

    private static int pos(ListView list, String name) {
        // The first row whose shown text equals name wins; a missing row fails the test with that
        // name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (name.equals(name(list, i))) return i;
        throw new AssertionError("no row " + name);
    }

    private static View row(ListView list, String name) {
        // The view is newly drawn with no recycled view, so its texts match the adapter's data at
        // the time of the call.
        return list.getAdapter().getView(pos(list, name), null, list);
    }

    /** Taps (or long-presses) the row of that name and returns the dialog it opens. */
    private static View open(ListView list, String name, boolean longPress) {
        // A tap opens the product or category card, while a long press opens the editor straight
        // away; either way the dialog shown last is returned.
        tapRow(list, pos(list, name), longPress);
        return dialogView();
    }

    /** Selects the first item of the spinner that starts with item. */
    private static void select(View root, int spinnerId, String item) {
        Spinner spinner = root.findViewById(spinnerId);
        // Every item that matches calls setSelection, and idle() follows so the change is handled
        // before the next step.
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).toString().startsWith(item)) spinner.setSelection(i);
        idle();
    }

    private Product stored(int id) {
        // A missing row gives null, which is how the delete tests check a removal.
        Cursor c = main.database.selectWhere("products", "WHERE id = " + id);
        if (!c.moveToFirst()) return null;
        Product p = new Product();
        p.loadFromCursor(c);
        return p;
    }

    private Category storedCategory(int id) {
        Cursor c = main.database.selectWhere("categories", "WHERE id = " + id);
        if (!c.moveToFirst()) return null;
        Category cat = new Category();
        cat.loadFromCursor(c);
        return cat;
    }

    private int count(String table) {
        return main.database.getAllData(table).getCount();
    }

    @Test
    public void listGroupsByCategoryAndSearchesNameCodeOrBarcode() throws Exception {
        // The search matches the code ("b7" against B7), part of the barcode ("345") or the name
        // ("LOO"), whatever the case, and keeps the matching product's category header.
        View products = start();
        ListView list = products.findViewById(R.id.productList);
        assertEquals("Others,Loose,Drinks,Cola,Food,Bread", rows(list));
        type(products, R.id.searchTxt, "b7");
        assertEquals("Food,Bread", rows(list));
        type(products, R.id.searchTxt, "345");
        assertEquals("Drinks,Cola", rows(list));
        type(products, R.id.searchTxt, "LOO");
        assertEquals("Others,Loose", rows(list));
    }

    // Prices, margin, stock value (total margin), discounted and visible switches.
    @Test
    public void cardShowsPricesAndMarginsAndItsSwitchesWrite() throws Exception {
        ListView list = start().findViewById(R.id.productList);
        View card = open(list, "Cola", false);
        // Cola is not yet discounted, so the discount shows "-" and the margins use the full
        // price: 5 - 3 = 2.00 and 2 * 10 = 20.00.
        assertEquals("3.00,5.00,10.00,-,2.00,20.00", String.join(",", text(card, R.id.ppTxt), text(card, R.id.spTxt),
                text(card, R.id.stockTxt), text(card, R.id.discountTxt), text(card, R.id.margeTxt), text(card, R.id.totalMargeTxt)));
        assertTrue(text(card, R.id.discountLbl).endsWith("(-1.00)"));
        // Ticking applies the -1 discount: 5 - 1 = 4.00, margin 4 - 3 = 1.00, total 1 * 10 =
        // 10.00; the list row's price follows at 4.00.
        click(card, R.id.isDiscountedChk);
        assertEquals("4.00,1.00,10.00", String.join(",", text(card, R.id.discountTxt), text(card, R.id.margeTxt), text(card, R.id.totalMargeTxt)));
        assertTrue(stored(1).discounted);
        assertEquals("4.00", text(row(list, "Cola"), R.id.spTxt));
        // Unticking visibility is written at once, and the list row swaps to the invisible icon.
        click(card, R.id.isVisibleChk);
        assertFalse(stored(1).visible);
        ImageView icon = row(list, "Cola").findViewById(R.id.isVisibleIc);
        assertEquals(R.drawable.ic_invisible, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    // Duplicate, delete.
    @Test
    public void cardDuplicatesAndDeletes() throws Exception {
        ListView list = start().findViewById(R.id.productList);
        View card = open(list, "Bread", false);
        // Duplicate opens an editor filled with bread's values; only the name and code change, so
        // the copy (id 4) keeps category 2, price 2.5 and stock 4.
        click(card, R.id.duplicateBtn);
        View editor = dialogView();
        assertEquals("bread", text(editor, R.id.nameTxt));
        type(editor, R.id.nameTxt, "rye");
        type(editor, R.id.codeTxt, "B8");
        click(editor, R.id.validateBtn);
        Product copy = stored(4);
        assertEquals("rye B8 2 2.5 4.0", copy.productName + " " + copy.productCode + " " + copy.categoryId + " " + copy.sellingPrice + " " + copy.stock);
        assertEquals("Others,Loose,Drinks,Cola,Food,Bread,Rye", rows(list));
        // Deleting from the card waits for the confirmation, then removes row 2, redraws the list
        // and closes the card.
        click(card, R.id.deleteBtn);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(stored(2));
        assertEquals("Others,Loose,Drinks,Cola,Food,Rye", rows(list));
        assertFalse(lastDialog().isShowing());
    }

    // Editing a hidden product keeps it hidden.
    @Test
    public void editorAddsAProductAndEditingKeepsItHidden() throws Exception {
        View products = start();
        ListView list = products.findViewById(R.id.productList);
        // With the percent box ticked, a discount of 25 is stored as 0.25, so the row shows 4 * (1
        // - 0.25) = 3.00.
        click(products, R.id.addBtn);
        View editor = dialogView();
        type(editor, R.id.codeTxt, "J1");
        type(editor, R.id.nameTxt, "juice");
        select(editor, R.id.catList, "Food");
        type(editor, R.id.barcodeTxt, "555");
        select(editor, R.id.barcodeFormatList, "CODE_39");
        type(editor, R.id.ppTxt, "2");
        type(editor, R.id.spTxt, "4");
        type(editor, R.id.discountTxt, "25");
        click(editor, R.id.isPercChk);
        click(editor, R.id.isDiscountedChk);
        click(editor, R.id.isStockableChk);
        type(editor, R.id.stockTxt, "12");
        type(editor, R.id.minStockTxt, "3");
        click(editor, R.id.validateBtn);
        Product p = stored(4);
        assertEquals("J1 juice 2 555 CODE_39 2.0 4.0 0.25 true true 12.0 3.0", String.join(" ", p.productCode, p.productName,
                "" + p.categoryId, p.barcode, p.barcodeFormat, "" + p.purchasePrice, "" + p.sellingPrice, "" + p.discount,
                "" + p.discounted, "" + p.stockable, "" + p.stock, "" + p.minStock));
        assertEquals("3.00", text(row(list, "Juice"), R.id.spTxt));
        // A long press on bread opens the editor directly; saving a new price leaves its hidden
        // flag false.
        editor = open(list, "Bread", true);
        type(editor, R.id.spTxt, "3");
        click(editor, R.id.validateBtn);
        assertEquals(3, stored(2).sellingPrice, 0);
        assertFalse(stored(2).visible);
    }

    // The editor's checks, in the order it runs them.
    @Test
    public void editorRefusesEmptyNameTakenNameOrCodeAndBarcodeFaults() throws Exception {
        // Each failed save leaves the editor open with its message, so fixing one field moves on
        // to the next check.
        View products = start();
        click(products, R.id.addBtn);
        View editor = dialogView();
        click(editor, R.id.validateBtn);
        assertEquals(app().getString(R.string.name_empty_error), message());
        type(editor, R.id.nameTxt, "cola");
        click(editor, R.id.validateBtn);
        assertEquals(app().getString(R.string.name_or_code_exists), message());
        type(editor, R.id.nameTxt, "tea");
        type(editor, R.id.codeTxt, "B7");
        click(editor, R.id.validateBtn);
        assertEquals(app().getString(R.string.name_or_code_exists), message());
        type(editor, R.id.codeTxt, "T1");
        type(editor, R.id.barcodeTxt, "12345");
        click(editor, R.id.validateBtn);
        assertEquals(app().getString(R.string.barcode_format_empty), message());
        select(editor, R.id.barcodeFormatList, "EAN_13");
        click(editor, R.id.validateBtn);
        assertEquals(app().getString(R.string.barecode_exists), message());
        type(editor, R.id.barcodeTxt, "");
        // A comma decimal fails to parse, so the save is refused and the product count stays at
        // the seeded 3.
        type(editor, R.id.spTxt, "12,5"); // a price that does not parse
        click(editor, R.id.validateBtn);
        assertEquals(app().getString(R.string.add_or_edit_error), message());
        assertEquals(3, count("products"));
        // The edited product's own name, code and barcode are not taken.
        click(open(products.findViewById(R.id.productList), "Cola", true), R.id.validateBtn);
        assertFalse(lastDialog().isShowing());
    }

    @Test
    public void clearDeletesTheTickedProductsThenAll() throws Exception {
        View products = start();
        ListView list = products.findViewById(R.id.productList);
        // With rows ticked, clear asks about the selection and deletes only those; Others and
        // Drinks vanish once they have no products left.
        click(row(list, "Cola"), R.id.selectChk);
        click(row(list, "Loose"), R.id.selectChk);
        click(products, R.id.clearBtn);
        assertEquals(app().getString(R.string.perm_clear_selection), message());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Food,Bread", rows(list));
        assertEquals(1, count("products"));
        // With nothing ticked, the same button asks about the whole list and empties the table.
        click(products, R.id.clearBtn);
        assertEquals(app().getString(R.string.perm_clear_list), message());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, count("products"));
    }

    // List, search, editor and its checks; editing keeps a hidden category hidden.
    @Test
    public void categoryEditorAddsAndEditsKeepingItHiddenAndTheProductListFollows() throws Exception {
        start();
        View categories = tab(main, 1);
        ListView list = categories.findViewById(R.id.categoryList);
        assertEquals("Drinks,Food", rows(list));
        // The category search also ignores case: "OO" matches Food.
        type(categories, R.id.searchTxt, "OO");
        assertEquals("Food", rows(list));
        type(categories, R.id.searchTxt, "");
        click(categories, R.id.addBtn);
        View editor = dialogView();
        click(editor, R.id.validateBtn);
        assertEquals(app().getString(R.string.cat_name_empty), message());
        type(editor, R.id.nameTxt, "Snacks");
        // Code D is Drinks', so the new category is refused until its code changes; it is then
        // stored as id 3.
        type(editor, R.id.codeTxt, "D");
        click(editor, R.id.validateBtn);
        assertEquals(app().getString(R.string.name_or_code_exists), message());
        type(editor, R.id.codeTxt, "S");
        click(editor, R.id.validateBtn);
        assertEquals("Snacks S", storedCategory(3).name + " " + storedCategory(3).code);
        // Renaming Food to Snacks, the new category's name, is refused; renaming it to Bakery is
        // saved and keeps the category hidden.
        editor = open(list, "Food", true);
        type(editor, R.id.nameTxt, "Snacks");
        click(editor, R.id.validateBtn);
        assertEquals(app().getString(R.string.name_or_code_exists), message());
        type(editor, R.id.nameTxt, "Bakery");
        click(editor, R.id.validateBtn);
        assertEquals("Bakery", storedCategory(2).name);
        assertFalse(storedCategory(2).visible);
        assertEquals("Drinks,Bakery,Snacks", rows(list));
        // The products tab shows the new header, so both lists read the renamed category.
        assertEquals("Others,Loose,Drinks,Cola,Bakery,Bread", rows(tab(main, 0).findViewById(R.id.productList)));
    }

    // Card, delete ticked or all; products fall back to Others.
    @Test
    public void categoryCardHidesDuplicatesAndDeletesThenTickedAndAll() throws Exception {
        start();
        View categories = tab(main, 1);
        ListView list = categories.findViewById(R.id.categoryList);
        View card = open(list, "Drinks", false);
        // The card writes visibility at once; the duplicate made from it is saved as id 3 under
        // the new name.
        click(card, R.id.isVisibleChk);
        assertFalse(storedCategory(1).visible);
        click(card, R.id.duplicateBtn);
        View editor = dialogView();
        type(editor, R.id.nameTxt, "Sodas");
        type(editor, R.id.codeTxt, "SO");
        click(editor, R.id.validateBtn);
        assertEquals("Sodas", storedCategory(3).name);
        // Deleting Drinks leaves cola without its category, and the clears then remove the ticked
        // category and then the rest.
        click(card, R.id.deleteBtn);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(storedCategory(1));
        assertEquals("Food,Sodas", rows(list));
        click(row(list, "Food"), R.id.selectChk);
        click(categories, R.id.clearBtn);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Sodas", rows(list));
        click(categories, R.id.clearBtn);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count("categories"));
        // With no categories left, every product is listed under Others.
        assertEquals("Others,Cola,Bread,Loose", rows(tab(main, 0).findViewById(R.id.productList)));
    }

    // PrintingTest prints from this tab.
    @Test
    public void stockTabAddsToAStockOrSetsIt() throws Exception {
        start();
        ListView list = tab(main, 2).findViewById(R.id.s_productList);
        assertEquals("Others,Loose,Drinks,Cola,Food,Bread", rows(list));
        // The add button adds the typed amount to the stock, so -3 takes cola from 10 to 7.
        click(row(list, "Cola"), R.id.addBtn);
        type(dialogView(), R.id.qtyTxt, "-3");
        click(dialogView(), R.id.confirmBtn);
        assertEquals(7, stored(1).stock, 0);
        assertEquals("7.00", text(row(list, "Cola"), R.id.stockTxt));
        // The edit button starts from the current stock (4.0) and replaces it, here with 2.5; the
        // products tab shows the new stock as well.
        click(row(list, "Bread"), R.id.editBtn);
        assertEquals("4.0", text(dialogView(), R.id.qtyTxt));
        type(dialogView(), R.id.qtyTxt, "2.5");
        click(dialogView(), R.id.confirmBtn);
        assertEquals(2.5, stored(2).stock, 0);
        assertEquals("7.00", text(row(tab(main, 0).findViewById(R.id.productList), "Cola"), R.id.stockTxt));
    }
}
