package com.garrinex.shopee;

import static com.garrinex.shopee.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.TcpPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    private static final String CUT = "\u001dVB\u0000";
    private File file;
    private TcpPrinter standIn;
    private MainActivity main;
    // The app's background tasks, held until settle() runs them.
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    @Before
    public void setUp() throws Exception {
        file = File.createTempFile("printer", ".bin");
        standIn = new TcpPrinter(0, file);
        main = startMain(null);
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    @After
    public void tearDown() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(null);
        standIn.stop();
        file.delete();
    }

    /** Runs the held tasks, each on a thread of its own while the main thread waits, then lets the main thread run. */
    private void settle() throws InterruptedException {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            Object shown = main.snackbar;
            Thread t = new Thread(task);
            t.start();
            t.join();
            assertSame("the task's snackbar waits for the main thread", shown, main.snackbar);
        }
        waitReal(20);
    }

    /** Saves the stand-in as the default printer in the printers table, as the printer picker does. */
    private void defaultPrinter(String paperSize) {
        Printer p = new Printer("127.0.0.1:" + standIn.port(), "Stand-in", paperSize, "TCP/IP", "ESC/POS");
        p.isDefault = true;
        assertTrue(new SettingsManager(main).saveDevice(p));
    }

    /** What the stand-in received, once a whole print (ending with the cut) is in. */
    private String printed() throws Exception {
        String out = "";
        for (int i = 0; i < 250 && !out.endsWith(CUT); i++) {
            settle();
            out = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        }
        return out;
    }

    /** The line of the print, less its ESC/POS commands (ESC @, ESC or GS with one letter and one value), that starts with start. */
    private static String line(String out, String start) {
        for (String line : out.replaceAll("\u001b@|[\u001b\u001d]..", "").split("\n")) if (line.startsWith(start)) return line;
        throw new AssertionError("no line " + start + " in " + out);
    }

    @Test
    public void paidOrderPrintsItsReceipt() throws Exception {
        defaultPrinter("58mm");
        new SettingsManager(main).setStringPref("companyName", "Corner Shop");
        sell(main.cartFragment.getView(), "Widget", "100", "3");
        String out = printed();
        assertTrue(out.contains("Corner Shop\n"));
        assertEquals("3 Widget" + " ".repeat(18) + "300.00", line(out, "3 Widget"));
        assertTrue(line(out, "Grand total").endsWith(" 300.00"));
        assertTrue(out.endsWith(CUT));
        // again from the order list: long press, then print
        Files.write(file.toPath(), new byte[0]);
        nav(main, R.id.nav_orders);
        tapRow((ListView) main.findViewById(R.id.orderList), 0, true);
        click(withText(dialogView(), main.getString(R.string.print)));
        assertEquals(out, printed());
    }

    @Test
    public void purchaseReprintsAtPurchasePrice() throws Exception {
        defaultPrinter("58mm");
        Product p = new Product();
        p.setProductName("ink");
        p.purchasePrice = 3;
        p.setSellingPrice(5);
        assertTrue(main.database.saveData("products", p.toContentValues()));
        main.loadRows();
        nav(main, R.id.nav_purchase);
        pick(main.cartFragment.getView(), R.id.addBtn, 1, "10");
        click(payment(main.cartFragment.getView()), R.id.payBtn);
        nav(main, R.id.nav_orders);
        tapRow((ListView) main.findViewById(R.id.orderList), 0, true);
        click(withText(dialogView(), main.getString(R.string.print)));
        String out = printed();
        assertTrue(line(out, "10 ").endsWith(" 30.00"));
        assertTrue(line(out, "Grand total").endsWith(" 30.00"));
    }

    @Test
    public void sampleReceiptComputesSubsOnWideRoll() throws Exception {
        defaultPrinter("80mm");
        menu(main, R.id.action_printing);
        click(main.findViewById(R.id.printBtn));
        String out = printed();
        assertEquals(48, line(out, "4 Sample item 2").length());
        assertTrue(out.contains("-".repeat(48) + "\n"));
        // negatives on the sub-total, positives on the sub-total plus the negatives
        double sub = amount(line(out, "Subtotal"));
        assertEquals(sub * 0.85 * 1.2 + 250, amount(line(out, "Grand total")), 0.01);
        assertTrue(out.endsWith(CUT));
    }

    private static double amount(String line) {
        return Double.parseDouble(line.substring(line.lastIndexOf("  ") + 2).replace(" ", ""));
    }

    @Test
    public void testPrintFromPrinterSettings() throws Exception {
        defaultPrinter("58mm");
        menu(main, R.id.action_printing);
        click(main.findViewById(R.id.printerTestBtn));
        String out = printed();
        assertTrue(out.contains(main.getString(R.string.app_name) + "\n"));
        assertTrue(out.contains("Client: " + main.getString(R.string.receipt_dummy_client) + "\n"));
        assertTrue(out.contains(main.getString(R.string.receipt_dummy_footer) + "\n"));
        assertTrue(out.endsWith(CUT));
    }

    @Test
    public void stockListPrintsFromStockTab() throws Exception {
        defaultPrinter("58mm");
        Product p = new Product();
        p.productName = "apples";
        p.stock = 12;
        assertTrue(main.database.saveData("products", p.toContentValues()));
        main.loadRows();
        click(tab(main, 2), R.id.printBtn);
        String out = printed();
        assertEquals("# Product" + " ".repeat(20) + "Qty", line(out, "# Product"));
        assertEquals("1 Apples" + " ".repeat(19) + "12.00", line(out, "1 Apples"));
        assertTrue(out.endsWith(CUT));
    }

    @Test
    public void statisticsDetailsPrintFromDetailsDialog() throws Exception {
        defaultPrinter("58mm");
        sell(main.cartFragment.getView(), "Widget", "100", "3");
        printed();
        Files.write(file.toPath(), new byte[0]);
        nav(main, R.id.nav_reports);
        click(main.findViewById(R.id.detailsBtn));
        for (int i = 0; i < 250 && dialogView().findViewById(R.id.printBtn) == null; i++) settle();
        click(dialogView(), R.id.printBtn);
        String out = printed();
        assertEquals("3 Widget" + " ".repeat(18) + "300.00", line(out, "3 Widget"));
        assertTrue(line(out, "Grand total").endsWith(" 300.00"));
        assertTrue(out.endsWith(CUT));
    }

    @Test
    public void bluetoothPrinterReceivesTheTestPrint() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(device)));
        Printer p = new Printer("00:11:22:33:44:55", "Stand-in", "58mm", "Bluetooth", "ESC/POS");
        p.isDefault = true;
        assertTrue(new SettingsManager(main).saveDevice(p));
        // the shadow hands out one socket for all; its pipe is read as the printer would, while printing
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        FutureTask<byte[]> received = new FutureTask<>(sink::readAllBytes);
        new Thread(received).start();
        menu(main, R.id.action_printing);
        click(main.findViewById(R.id.printerTestBtn));
        awaitSnackbar(R.string.print_printed);
        String out = new String(received.get(5, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1);
        assertTrue(out.contains(main.getString(R.string.receipt_dummy_footer) + "\n"));
        assertTrue(out.endsWith(CUT));
    }

    @Test
    public void missingOrUnreachablePrinterShowsPrinterError() throws Exception {
        View stock = tab(main, 2);
        click(stock, R.id.printBtn);
        awaitSnackbar(R.string.printer_error);
        defaultPrinter("58mm");
        standIn.stop();
        click(stock, R.id.printBtn);
        awaitSnackbar(R.string.printer_error);
    }

    private void awaitSnackbar(int text) throws Exception {
        String shown = "";
        for (int i = 0; i < 250 && !shown.equals(main.getString(text)); i++) {
            settle();
            shown = ((TextView) ((ViewGroup) main.snackbar.getView()).getChildAt(0)).getText().toString();
        }
        assertEquals(main.getString(text), shown);
    }
}
