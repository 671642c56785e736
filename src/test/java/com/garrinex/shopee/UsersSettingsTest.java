/*
 * Robolectric tests of the users and settings screens, both opened from the toolbar menu and found
 * by fragment tag. open() stores the fragment's view in screen, which row(), editUser(),
 * confirmClear() and users() then read, so it must run first. The tests add, edit, activate and
 * delete users, check the admin rule and the lock item, save numbering preferences and read the
 * next order numbers, and switch the language.
 */
package com.garrinex.shopee;

import static com.garrinex.shopee.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Users, numbering and language settings. */
@RunWith(RobolectricTestRunner.class)
public class UsersSettingsTest {
    private MainActivity main;
    private View screen;

    private View open(int menuItem, String tag) {
        menu(main, menuItem);
        return screen = main.getFragmentManager().findFragmentByTag(tag).getView();
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("shopee", Context.MODE_PRIVATE);
    }

    private View row(int i) {
        ListView list = screen.findViewById(R.id.usersList);
        // Robolectric does not lay out list children by itself; populating them lets getChildAt
        // return rows, and null past the last one.
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    /** Fills the user editor, opened from the add button (row -1) or a row, and confirms. */
    private void editUser(int row, String name, String password, int type) {
        if (row < 0) click(screen, R.id.addBtn);
        else ((ListView) screen.findViewById(R.id.usersList)).performItemClick(row(row), row, 0);
        idle();
        View editor = dialogView();
        type(editor, R.id.nameTxt, name);
        type(editor, R.id.passwdTxt, password);
        ((Spinner) editor.findViewById(R.id.typesSp)).setSelection(type);
        click(editor, R.id.validateBtn);
    }

    private void confirmClear() {
        // With a row selected only that user is deleted; with none selected, the whole list is
        // cleared, as the first test shows.
        click(screen, R.id.clearBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Each user as name/type/on-or-off, as the list shows them. */
    private String users() {
        StringBuilder s = new StringBuilder();
        // Stops at the first null row, just after the last user.
        for (int i = 0; row(i) != null; i++)
            s.append(((TextView) row(i).findViewById(R.id.nameTxt)).getText()).append('/')
                    .append(((TextView) row(i).findViewById(R.id.typeTxt)).getText())
                    .append(((android.widget.Switch) row(i).findViewById(R.id.activeSw)).isChecked() ? "/on " : "/off ");
        return s.toString();
    }

    private boolean lockShown() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_lock).isVisible();
    }

    private String orderNumber() {
        return ((TextView) main.findViewById(R.id.orderNumTxt)).getText().toString();
    }

    @Test
    public void usersAreAddedActivatedEditedAndDeletedWithTheLockFollowing() throws Exception {
        main = startMain(null);
        open(R.id.action_users, "users");
        editUser(-1, "boss", "s3cret", 2);
        // A new user starts switched off, so an admin alone shows no lock item until switched on.
        assertFalse(lockShown());
        click(row(0).findViewById(R.id.activeSw));
        assertTrue(lockShown());
        editUser(-1, "sam", "1234", 0);
        // Editing row 1 renames and retypes it; the list shows the name capitalised while the
        // database keeps it as typed.
        editUser(1, "samuel", "4321", 1);
        assertEquals("Boss/Administrator/on Samuel/Supervisor/off ", users());
        assertEquals("samuel", new ShopRepository(main.database).listUsers(false).get(1).name);

        click(row(1).findViewById(R.id.selectChk));
        confirmClear();
        assertEquals("Boss/Administrator/on ", users());
        confirmClear();
        assertEquals("", users());
        assertFalse(lockShown());
    }

    @Test
    public void lastActiveAdminRulesTheOthers() throws Exception {
        main = startMain(null);
        open(R.id.action_users, "users");
        editUser(-1, "sam", "1234", 0);
        // With no active admin, adding another user is refused with an alert, so this seller is
        // not stored.
        assertEquals(main.getString(R.string.no_admin_error), alert());
        editUser(-1, "boss", "s3cret", 2);
        click(row(0).findViewById(R.id.activeSw));
        editUser(-1, "sam", "1234", 0);
        click(row(1).findViewById(R.id.activeSw));
        assertEquals("Boss/Administrator/on Sam/Seller/on ", users());

        // Switching off the only active admin switches every user off and hides the lock item.
        click(row(0).findViewById(R.id.activeSw));
        assertEquals("Boss/Administrator/off Sam/Seller/off ", users());
        assertTrue(new ShopRepository(main.database).listUsers(true).isEmpty());
        assertFalse(lockShown());
        click(row(1).findViewById(R.id.activeSw));
        // A non-admin cannot be switched on while no admin is active.
        assertEquals(main.getString(R.string.no_admin_error), alert());
        assertEquals("Boss/Administrator/off Sam/Seller/off ", users());
    }

    @Test
    public void userEditorRefusesEmptyAndTakenNamesOrPasswords() throws Exception {
        main = startMain(null);
        open(R.id.action_users, "users");
        editUser(-1, "boss", "s3cret", 2);
        click(row(0).findViewById(R.id.activeSw));
        // An empty password, an empty name, a taken name and a taken password are each refused,
        // leaving only the admin stored.
        editUser(-1, "Eve", "", 1);
        assertEquals(main.getString(R.string.passwd_empty_error), alert());
        editUser(-1, "", "pw", 1);
        assertEquals(main.getString(R.string.name_empty_error), alert());
        editUser(-1, "boss", "pw", 1);
        assertEquals(main.getString(R.string.name_or_passwd_exists), alert());
        editUser(-1, "eve", "s3cret", 1);
        assertEquals(main.getString(R.string.name_or_passwd_exists), alert());
        assertEquals(1, new ShopRepository(main.database).listUsers(false).size());
    }

    @Test
    public void numberingIsSavedAndNumbersTheNextOrder() throws Exception {
        main = startMain(null);
        open(R.id.action_settings, "settings");
        assertEquals("A-", text(screen, R.id.purchasePrefixTxt)); // the default the numbering uses
        type(screen, R.id.companyNameTxt, "Chez Nour");
        type(screen, R.id.receiptPrefixTxt, "F-");
        // The size pads the counter with zeros: 17 in 4 digits gives F-0017, and 5 in 3 gives
        // B/005.
        type(screen, R.id.receiptSizeTxt, "4");
        type(screen, R.id.receiptNumTxt, "17");
        type(screen, R.id.purchasePrefixTxt, "B/");
        type(screen, R.id.purchaseSizeTxt, "3");
        type(screen, R.id.purchaseNumTxt, "5");
        // One button saves the company name and both the receipt and purchase numbering.
        click(screen, R.id.receiptSaveBtn);
        assertEquals("Chez Nour", prefs().getString("companyName", null));
        assertEquals(17, prefs().getInt("orderNum", 0));

        main.onBackPressed();
        idle();
        click(main.findViewById(R.id.clearBtn));
        // The raz choice in the cart's clear dialog starts a new order numbered from the saved
        // counter.
        click(withText(dialogView(), main.getString(R.string.raz)));
        assertEquals("F-0017", orderNumber());
        nav(main, R.id.nav_purchase);
        assertEquals("B/005", orderNumber());

        open(R.id.action_settings, "settings"); // a cleared size or counter is saved as 1
        type(screen, R.id.purchaseSizeTxt, "");
        type(screen, R.id.purchaseNumTxt, "");
        click(screen, R.id.receiptSaveBtn);
        assertEquals("1 1", prefs().getInt("purchaseSize", 0) + " " + prefs().getInt("purchaseNum", 0));
    }

    @Test
    public void languageChoiceRestartsMainInThatLocale() throws Exception {
        main = startMain(null);
        open(R.id.action_settings, "settings");
        ((Spinner) screen.findViewById(R.id.languages)).setSelection(1);
        idle();
        assertEquals("ar", prefs().getString("language", null));
        waitReal(300);
        MainActivity restarted = (MainActivity) follow(main);
        // The restarted activity uses ar_MA and a right-to-left layout.
        assertEquals("ar_MA", restarted.getResources().getConfiguration().locale.toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, restarted.getWindow().getDecorView().getLayoutDirection());
    }
}
