/*
 * Tests client and supplier management and the party picker against a Robolectric MainActivity.
 * Parties are either seeded into the parties table before start-up with party() or created through
 * the editor dialog, whose fields fill() types before pressing validate. Results are read from
 * list rows as code/name pairs, from card rows shown or hidden by tag, and from the table through
 * stored(). Screens and pickers keep to one party kind, so most tests also check that the other
 * kind is left untouched.
 */
package com.garrinex.shopee;

import static com.garrinex.shopee.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Clients and suppliers and the party picker. */
@RunWith(RobolectricTestRunner.class)
public class PartiesTest {
    private MainActivity main;

    // Rows saved before the app starts, as an earlier session left them.
    private static void party(String code, String name, String contact, String phone, int type, boolean visible) {
        // Type 0 makes a client and 1 a supplier. A party saved hidden still lists on its own
        // screen but not in the pickers.
        Party p = new Party(code, name, contact, "", "", phone, type);
        p.isVisible = visible;
        save("parties", p.toContentValues());
    }

    private static String tagged(View root, String tag) {
        View row = root.findViewWithTag(tag + "Row");
        // A field counts as absent when its tagged row isn't visible, and is shown as -.
        return row.getVisibility() == View.VISIBLE ? ((TextView) root.findViewWithTag(tag + "Txt")).getText().toString() : "-";
    }

    /** The rows as the list shows them: code/name, space-joined. */
    private static String rows(View root, int listId) {
        ListView list = root.findViewById(listId);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View rowView = list.getAdapter().getView(i, null, list);
            // Names show capitalised in lists while they are stored as typed.
            s.append(i > 0 ? " " : "").append(text(rowView, R.id.codeTxt)).append('/').append(text(rowView, R.id.nameTxt));
        }
        return s.toString();
    }

    private static View row(View root, int pos) {
        ListView list = root.findViewById(R.id.partyList);
        return list.getAdapter().getView(pos, null, list);
    }

    /** Taps (or long-presses) a row and returns the dialog it opens. */
    private static View open(View root, int pos, boolean longPress) {
        tapRow(root, R.id.partyList, pos, longPress);
        return dialogView();
    }

    private static void fill(View editor, String code, String name, String contact, String email, String phone) {
        type(editor, R.id.p_codeTxt, code);
        type(editor, R.id.p_nameTxt, name);
        type(editor, R.id.p_contactTxt, contact);
        type(editor, R.id.p_emailTxt, email);
        type(editor, R.id.p_phoneTxt, phone);
        click(editor, R.id.validateBtn);
    }

    /** The message of the alert shown last, which is then confirmed. */
    private static String confirm() {
        AlertDialog dialog = (AlertDialog) lastDialog();
        // Null when the alert has already closed. The positive button is clicked either way.
        String message = dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        return message;
    }

    private Party stored(int id) {
        // Null when no row has that id. Ids follow insert order, so seeded rows come first.
        Cursor c = main.database.selectWhere("parties", "WHERE id = " + id);
        if (!c.moveToFirst()) return null;
        Party p = new Party();
        p.readFromCursor(c);
        return p;
    }

    @Test
    public void clientsAreAddedShownHiddenDuplicatedEditedAndSearched() throws Exception {
        // Acme takes id 1, so the first client added gets id 2 and its duplicate id 3.
        party("S1", "acme", "", "", 1, true);
        main = startMain(null);
        View clients = screen(main, R.id.nav_clients, "clients");
        assertEquals(app().getString(R.string.clients), text(clients, R.id.titleTxt));
        click(clients, R.id.addBtn);
        fill(dialogView(), "C1", "alice", "Al", "a@x.org", "555");
        assertFalse(lastDialog().isShowing());
        assertEquals("C1/Alice", rows(clients, R.id.partyList));

        View card = open(clients, 0, false);
        assertEquals("C1 alice Al a@x.org 555 -", text(card, R.id.codeTxt) + " " + text(card, R.id.nameTxt) + " "
                + tagged(card, "contact") + " " + tagged(card, "email") + " " + tagged(card, "phone") + " " + tagged(card, "address"));
        // The visibility checkbox on the card is written to the table at once.
        click(card, R.id.isVisibleChk);
        assertFalse(stored(2).isVisible);
        click(card, R.id.duplicateBtn);
        View editor = dialogView();
        assertEquals("alice", text(editor, R.id.p_nameTxt));
        type(editor, R.id.p_nameTxt, "alma");
        type(editor, R.id.p_codeTxt, "C2");
        click(editor, R.id.validateBtn);
        Party copy = stored(3);
        // The duplicate copies contact, phone, hidden state and kind from the card, and takes only
        // the new name and code.
        assertEquals("alma C2 Al 555 false 0", copy.name + " " + copy.code + " " + copy.contact + " " + copy.phone + " " + copy.isVisible + " " + copy.type);

        // A long press opens the editor on the existing row, so validating updates id 2 rather
        // than adding a row.
        fill(open(clients, 0, true), "C1", "alice", "Al", "a@x.org", "556");
        assertEquals("556", stored(2).phone);
        assertEquals("C1/Alice C2/Alma", rows(clients, R.id.partyList));
        // Search matches code or name regardless of case.
        type(clients, R.id.searchTxt, "c2");
        assertEquals("C2/Alma", rows(clients, R.id.partyList));
        type(clients, R.id.searchTxt, "ALI");
        assertEquals("C1/Alice", rows(clients, R.id.partyList));
        assertEquals("S1/Acme", rows(screen(main, R.id.nav_suppliers, "suppliers"), R.id.partyList));
    }

    // Deleting one, the ticked ones, then all of one kind.
    @Test
    public void partiesAreDeletedOneTickedOrAllLeavingTheOtherKind() throws Exception {
        party("C1", "alice", "", "", 0, true);
        party("C2", "bob", "", "", 0, true);
        party("C3", "carl", "", "", 0, false);
        party("S1", "acme", "", "", 1, true);
        main = startMain(null);
        View clients = screen(main, R.id.nav_clients, "clients");
        // The card's delete asks for confirmation with the element_del message. Hidden C3 still
        // lists on this screen.
        click(open(clients, 0, false), R.id.deleteBtn);
        assertEquals(app().getString(R.string.element_del), confirm());
        assertEquals("C2/Bob C3/Carl", rows(clients, R.id.partyList));
        click(row(clients, 0), R.id.selectChk);
        click(clients, R.id.clearBtn);
        assertEquals(app().getString(R.string.perm_clear_selection), confirm());
        assertEquals("C3/Carl", rows(clients, R.id.partyList));
        // With no tick left, clear offers to empty the whole client list, and suppliers are
        // spared.
        click(clients, R.id.clearBtn);
        assertEquals(app().getString(R.string.perm_clear_list), confirm());
        assertEquals("", rows(clients, R.id.partyList));
        assertEquals("S1/Acme", rows(screen(main, R.id.nav_suppliers, "suppliers"), R.id.partyList));
    }

    @Test
    public void editorRefusesAnEmptyNameAndATakenNameOrCodeOfTheSameKind() throws Exception {
        party("C1", "alice", "", "", 0, true);
        party("S1", "acme", "", "", 1, true);
        main = startMain(null);
        View clients = screen(main, R.id.nav_clients, "clients");
        click(clients, R.id.addBtn);
        View editor = dialogView();
        // Each refused entry leaves the editor open after the alert, so it is filled again in
        // place.
        fill(editor, "C9", "", "", "", "");
        assertEquals(app().getString(R.string.name_empty_error), confirm());
        fill(editor, "C9", "alice", "", "", "");
        assertEquals(app().getString(R.string.name_or_code_exists), confirm());
        fill(editor, "C1", "zoe", "", "", "");
        assertEquals(app().getString(R.string.name_or_code_exists), confirm());
        // Names and codes only clash within a kind, so S1/acme is accepted as a client.
        fill(editor, "S1", "acme", "", "", "");
        assertEquals("C1/Alice S1/Acme", rows(clients, R.id.partyList));
    }

    // From the order filter: visible parties of one kind, searched, picked.
    @Test
    public void pickerListsSearchesAndPicksClientsAndSuppliersForTheOrderFilter() throws Exception {
        party("C1", "alice", "Al", "555", 0, true);
        party("C2", "bob", "", "", 0, true);
        party("C3", "carl", "", "", 0, false);
        party("S1", "acme", "", "", 1, true);
        main = startMain(null);
        click(screen(main, R.id.nav_orders, "transactions"), R.id.searchBtn);
        // The sales type is checked before the client button is used, since the filter's party
        // boxes depend on the transaction type.
        View filter = dialogView();
        ((RadioGroup) filter.findViewById(R.id.transactionChk)).check(R.id.transactionSales);
        click(filter, R.id.clientBtn);
        View picker = dialogView();
        assertEquals(app().getString(R.string.clients), text(picker, R.id.titleTxt));
        // Hidden C3 is left out of the picker.
        assertEquals("C1/Alice C2/Bob", rows(picker, R.id.partyList));
        assertEquals("Al 555 -", tagged(row(picker, 0), "contact") + " " + tagged(row(picker, 0), "phone") + " " + tagged(row(picker, 0), "address"));
        type(picker, R.id.searchTxt, "c2");
        assertEquals("C2/Bob", rows(picker, R.id.partyList));
        open(picker, 0, false);
        // Picking a row closes the picker and writes the party name into the filter.
        assertEquals("bob", text(filter, R.id.partyTxt));
        assertFalse(lastDialog().isShowing());

        ((RadioGroup) filter.findViewById(R.id.transactionChk)).check(R.id.transactionPurchases);
        click(filter, R.id.supplierBtn);
        picker = dialogView();
        assertEquals(app().getString(R.string.suppliers) + " S1/Acme", text(picker, R.id.titleTxt) + " " + rows(picker, R.id.partyList));
        open(picker, 0, false);
        assertEquals("Acme", text(filter, R.id.supplierTxt));
    }

    // The "new" button saves the client and picks that row, even when a supplier has its name.
    @Test
    public void pickerNewButtonSavesAndPicksTheNewClient() throws Exception {
        party("S1", "acme", "Joe", "777", 1, true);
        main = startMain(null);
        View cart = main.cartFragment.getView();
        click(cart, R.id.clientBtn);
        click(dialogView(), R.id.newClientBtn);
        View editor = dialogView();
        // The code field's grandparent is the row that the save switch shows or hides.
        View codeRow = (View) editor.findViewById(R.id.p_codeTxt).getParent().getParent();
        assertEquals(View.GONE, codeRow.getVisibility());
        ((CheckBox) editor.findViewById(R.id.saveSw)).setChecked(true);
        assertEquals(View.VISIBLE, codeRow.getVisibility());
        fill(editor, "C7", "acme", "", "", "111");
        // Saving a new client picks it into the cart, even though a supplier already has the same
        // name.
        assertEquals("Acme", text(cart, R.id.partyTxt));
        assertEquals(2, main.database.getAllData("parties").getCount());

        // The cart hands its party back to the picker it opens.
        click(cart, R.id.clientBtn);
        // The cart passes its current party to the picker as the parcelable party argument.
        Party picked = main.getFragmentManager().findFragmentByTag("client_picker").getArguments().getParcelable("party");
        assertEquals("C7 111 0", picked.code + " " + picked.phone + " " + picked.type);
        // Only clients list, so acme the supplier is absent.
        assertEquals("C7/Acme", rows(dialogView(), R.id.partyList));
    }
}
