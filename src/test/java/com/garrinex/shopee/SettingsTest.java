/*
 * Robolectric tests that drive the settings screen through the shared harness helpers and check
 * the results in the database, preferences and files. The first test adds, refuses, edits and
 * deletes default subs in the subs dialog, reads the table back with subs(), then checks that only
 * the included sub is carried into a new order. The other tests cover factory reset and the about
 * dialog. Each test assigns main first, because subs() queries main's database.
 */
package com.garrinex.shopee;

import static com.garrinex.shopee.AppHarness.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Default subs, factory reset and the about dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;

    /** Each stored sub as name/value/type/isIncluded. */
    private String subs() {
        StringBuilder s = new StringBuilder();
        // Ordering by id lists subs in the order they were added, which the expected strings
        // follow; names are stored Base64-encoded and are decoded here before printing.
        Cursor c = main.database.executeRawQuery("SELECT * FROM subs ORDER BY id");
        // Each row ends with a space, so an empty table yields "" and a filled one keeps a
        // trailing space, as the expected strings do.
        while (c.moveToNext())
            s.append(ShopRepository.decodeBase64(c.getString(c.getColumnIndex("name")))).append('/').append(c.getDouble(c.getColumnIndex("value")))
                    .append('/').append(c.getInt(c.getColumnIndex("type"))).append('/').append(c.getInt(c.getColumnIndex("isIncluded"))).append(' ');
        return s.toString();
    }

    /** Fills the sub editor (a percentage, or an amount; a discount when neg) and confirms. */
    private static void fill(View editor, String name, String value, boolean perc, boolean neg, boolean included) {
        type(editor, R.id.nameTxt, name);
        type(editor, R.id.valueTxt, value);
        ((Switch) editor.findViewById(R.id.typeSw)).setChecked(perc);
        ((Switch) editor.findViewById(R.id.isDiscountSw)).setChecked(neg);
        ((CheckBox) editor.findViewById(R.id.includedSw)).setChecked(included);
        click(editor, R.id.confirmBtn);
    }

    @Test
    public void defaultSubsAddedEditedDeletedClearedAndCarriedByTheNextOrder() throws Exception {
        main = startMain(null);
        menu(main, R.id.action_settings);
        click(main.findViewById(R.id.taxeBtn));
        // The subs dialog's view is kept before add is clicked, because dialogView() afterwards
        // returns the editor opened over it.
        View card = dialogView();
        click(card, R.id.addBtn);
        assertEquals(View.VISIBLE, dialogView().findViewById(R.id.includedSw).getVisibility());
        // A 20 typed as a percentage is stored as 0.2 with type 0; the 5 below, marked as a
        // discount, is stored as -5.0 with type 1.
        fill(dialogView(), "VAT", "20", true, false, true);
        click(card, R.id.addBtn);
        fill(dialogView(), "Promo", "5", false, true, false);
        click(card, R.id.addBtn);
        View editor = dialogView();
        // The same editor view is reused after each refused confirm; a name and value already
        // stored are refused with an alert quoting them, here as "VAT (20.00%)".
        fill(editor, "VAT", "20", true, false, false);
        assertEquals("VAT (20.00%) " + main.getString(R.string.already_exists) + " !", alert());
        fill(editor, "", "3", false, false, false);
        assertEquals(main.getString(R.string.name_empty_error), alert());
        // A zero value counts as empty and is refused; 2.5 is then accepted and stored as an
        // amount, type 1.
        fill(editor, "Fee", "0", false, false, false);
        assertEquals(main.getString(R.string.value_empty_error), alert());
        fill(editor, "Fee", "2.5", false, false, false);
        // an edit that leaves the value as shown keeps its sign
        tapRow(card, R.id.subsList, 1, false);
        // Promo was saved as not included, so the editor opened on its row shows that switch off.
        assertFalse(((Switch) dialogView().findViewById(R.id.taxableSw)).isChecked());
        type(dialogView(), R.id.nameTxt, "Promo 2");
        click(dialogView(), R.id.confirmBtn);
        assertEquals("VAT/0.2/0/1 Promo 2/-5.0/1/0 Fee/2.5/1/0 ", subs());
        tapRow(card, R.id.subsList, 2, true);
        click(withText(dialogView(), main.getString(R.string.ok_btn)));
        assertEquals("VAT/0.2/0/1 Promo 2/-5.0/1/0 ", subs());
        // Amounts are listed with their sign and one decimal, unlike the percentage shown as
        // 20.00% in the duplicate alert.
        assertEquals("Promo 2 (-5.0)", ((TextView) ((ListView) card.findViewById(R.id.subsList)).getAdapter().getView(1, null, null)).getText());

        main.onBackPressed();
        idle();
        View cart = main.cartFragment.getView();
        freeLine(cart, "cable", "10", "1");
        click(cart, R.id.confirmBtn);
        // The 10 x 1 cable line gives 10, and 20% of it is 2.00; Promo 2 is not included, so it
        // adds nothing.
        assertEquals("2.00", text(dialogView(), R.id.c_subsTxt)); // VAT only

        menu(main, R.id.action_settings);
        click(main.findViewById(R.id.taxeBtn));
        click(dialogView(), R.id.clearBtn);
        // Confirming the clear empties the subs table.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", subs());
    }

    @Test
    public void factoryResetErasesDataAndSettingsButKeepsTheLicence() throws Exception {
        main = startMain(null);
        // A stored preference and a stored sub give the reset something to erase.
        app().getSharedPreferences("shopee", Context.MODE_PRIVATE).edit().putString("companyName", "Chez Nour").commit();
        assertTrue(new ShopRepository(main.database).saveSubTotal(new Discount("VAT", 0.2, 0, true, 0, "")));
        menu(main, R.id.action_settings);
        click(main.findViewById(R.id.factoryResetBtn));
        assertEquals(main.getString(R.string.factory_reset_warning), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The database file and every preference are gone, while the shopee folder in the files
        // directory remains.
        assertFalse(app().getDatabasePath("shopee.db").exists());
        assertTrue(app().getSharedPreferences("shopee", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(new File(app().getFilesDir(), "shopee").exists());
        // The restart follows a real delay, so the test waits before following the started
        // activity, whose fresh database holds no subs.
        waitReal(1700);
        MainActivity restarted = (MainActivity) follow(main);
        assertTrue(main.isFinishing());
        assertEquals(0, restarted.database.getAllData("subs").getCount());
    }

    @Test
    public void aboutShowsTheAppName() throws Exception {
        main = startMain(null);
        menu(main, R.id.action_about);
        // The about item shows a dialog that contains the app name.
        assertTrue(lastDialog().isShowing());
        assertNotNull(withText(dialogView(), main.getString(R.string.app_name)));
    }
}
