/*
 * Tests the printer picker, the printer editor and the receipt layout screen reached from the
 * printing menu. Bluetooth is simulated through Robolectric shadows. Results are checked on the
 * main screen's printer label, in the printers table through printers(), and in the shopee shared
 * preferences. add() opens the editor and picks a connection type by spinner index, idling so the
 * choice takes effect before the fields are used.
 */
package com.garrinex.shopee;

import static com.garrinex.shopee.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Printers and the receipt layout. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {
    private MainActivity main;

    /** Each printer row as address/connection/paper size/isDefault. */
    private String printers() {
        StringBuilder s = new StringBuilder();
        // Rows come in id order, each with a trailing space, so an empty table gives an empty
        // string.
        Cursor c = main.database.executeRawQuery("SELECT * FROM printers ORDER BY id");
        while (c.moveToNext())
            s.append(c.getString(c.getColumnIndex("address"))).append('/').append(c.getString(c.getColumnIndex("typeName")))
                    .append('/').append(c.getString(c.getColumnIndex("paperSize"))).append('/').append(c.getInt(c.getColumnIndex("isDefault"))).append(' ');
        return s.toString();
    }

    private String label() {
        return ((TextView) main.findViewById(R.id.printerNameTxt)).getText().toString();
    }

    private View picker() {
        click(main.findViewById(R.id.printerBtn));
        return dialogView();
    }

    /** The printer editor from the add button, on the connection type at index type. */
    private static View add(View picker, int type) {
        click(picker, R.id.addBtn);
        View editor = dialogView();
        ((Spinner) editor.findViewById(R.id.typesList)).setSelection(type);
        // Lets the spinner's selection callback run before the editor is used.
        idle();
        return editor;
    }

    private static void tcp(View editor, String host, String port) {
        // For a TCP/IP printer the search button opens a host and port dialog, and the printer's
        // address is stored as host:port.
        click(editor, R.id.searchBtn);
        View tcpDialog = dialogView();
        type(tcpDialog, R.id.addressTxt, host);
        type(tcpDialog, R.id.portTxt, port);
        click(tcpDialog, R.id.confirmBtn);
    }

    @Test
    public void printersAddedFromSourcesPickedAsDefaultEditedAndCleared() throws Exception {
        // The Bluetooth search lists a bonded, named device on an enabled adapter.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("BT-58");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        main = startMain(null);
        menu(main, R.id.action_printing);
        assertEquals(main.getString(R.string.printer_none), label());
        View picker = picker();
        // Index 2 is TCP/IP and paper size index 1 is 80mm, as the stored row shows.
        View editor = add(picker, 2);
        ((Spinner) editor.findViewById(R.id.sizesList)).setSelection(1);
        tcp(editor, "10.0.0.5", "9100");
        type(editor, R.id.printerName, "Kitchen");
        click(editor, R.id.confirmBtn);
        assertEquals("Kitchen", label()); // the first printer becomes the default
        // Index 1 is Bluetooth. The device is picked from the search list, keeps the 58mm size and
        // is not the default.
        editor = add(picker, 1);
        click(editor, R.id.searchBtn);
        tapRow(dialogView(), R.id.printerList, 0, false);
        click(editor, R.id.confirmBtn);
        assertEquals("10.0.0.5:9100/TCP/IP/80mm/1 00:11:22:33:44:55/Bluetooth/58mm/0 ", printers());

        // A tap in the picker makes that printer the only default, and the label shows the device
        // name.
        tapRow(picker, R.id.printerList, 1, false);
        assertEquals("BT-58", label());
        assertEquals("10.0.0.5:9100/TCP/IP/80mm/0 00:11:22:33:44:55/Bluetooth/58mm/1 ", printers());
        picker = picker();
        // A long press opens the editor for the row. The rename reaches both the label and
        // SettingsManager's default device.
        tapRow(picker, R.id.printerList, 1, true);
        type(dialogView(), R.id.printerName, "Counter");
        click(dialogView(), R.id.confirmBtn);
        assertEquals("Counter", label());
        assertEquals("Counter", new SettingsManager(main).getDefaultDevice().name);

        // Clearing after confirmation empties the table and resets the label.
        click(picker, R.id.clearBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", printers());
        assertEquals(main.getString(R.string.printer_none), label());
    }

    @Test
    public void printerEditorMistakesShowTheirMessages() throws Exception {
        main = startMain(null);
        menu(main, R.id.action_printing);
        View picker = picker();
        View editor = add(picker, 2);
        tcp(editor, "10.0.0.5", "9100");
        type(editor, R.id.printerName, "Kitchen");
        click(editor, R.id.confirmBtn);
        editor = add(picker, 2);
        // An empty host is refused before the name is checked.
        tcp(editor, "", "9100");
        assertEquals(main.getString(R.string.printer_tcpip_empty), alert());
        tcp(editor, "10.0.0.5", "9100");
        click(editor, R.id.confirmBtn);
        assertEquals(main.getString(R.string.printer_name_empty), alert());
        // Another printer at the same address is refused, even under a new name.
        type(editor, R.id.printerName, "Bar");
        click(editor, R.id.confirmBtn);
        assertEquals(main.getString(R.string.printer_exists), alert());
        ((Spinner) editor.findViewById(R.id.typesList)).setSelection(0);
        idle();
        // Type index 0 has no device to search, and it shows its message followed by a space.
        click(editor, R.id.searchBtn);
        assertEquals(main.getString(R.string.printer_device_missing) + " ", alert());
        ((Spinner) editor.findViewById(R.id.typesList)).setSelection(1);
        idle();
        click(editor, R.id.searchBtn); // Bluetooth is off: the picker asks to turn it on
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
        // Only Kitchen was saved, with the default 58mm size, as the default printer.
        assertEquals("10.0.0.5:9100/TCP/IP/58mm/1 ", printers());
    }

    @Test
    public void receiptLayoutIsSavedAndShownAgain() throws Exception {
        main = startMain(null);
        SharedPreferences prefs = app().getSharedPreferences("shopee", Context.MODE_PRIVATE);
        // The company name is preset so the save can be shown to keep it.
        prefs.edit().putString("companyName", "Chez Nour").commit();
        menu(main, R.id.action_printing);
        View screen = main.findViewById(R.id.saveBtn).getRootView();
        type(screen, R.id.headerTxt, "Open 9-18");
        type(screen, R.id.footerTxt, "Merci");
        // Both switches start on and are turned off here.
        click(screen, R.id.showDateSw);
        click(screen, R.id.showClientSw);
        assertEquals(1, ((Spinner) screen.findViewById(R.id.receiptTypeChk)).getCount()); // one layout prints
        click(screen, R.id.saveBtn);
        assertEquals(main.getString(R.string.receipt_saved), alert());
        // showHeader is saved as true though untouched, and receiptType as 0, the only layout.
        assertEquals("Chez Nour|Open 9-18|Merci|false|false|true|0", prefs.getString("companyName", "") + "|" + prefs.getString("receiptHeader", "")
                + "|" + prefs.getString("receipeFooter", "") + "|" + prefs.getBoolean("showDate", true) + "|" + prefs.getBoolean("showClient", true)
                + "|" + prefs.getBoolean("showHeader", false) + "|" + prefs.getInt("receiptType", 0));

        // Leaving and reopening the screen checks that the values are read back from preferences.
        main.onBackPressed();
        idle();
        menu(main, R.id.action_printing);
        screen = main.findViewById(R.id.saveBtn).getRootView();
        assertEquals("Open 9-18", text(screen, R.id.headerTxt));
        assertEquals("Merci", text(screen, R.id.footerTxt));
        assertFalse(((Switch) screen.findViewById(R.id.showDateSw)).isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.showOrderNumSw)).isChecked());
    }
}
