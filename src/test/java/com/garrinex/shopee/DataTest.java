/*
 * Checks CSV export and import for every kind of record, and backup and restore of the database
 * and settings, all driven from the screens' buttons. The work ends in a dialog shown later, so
 * result polls real time until a message alert or a titled alert appears, and the helpers read
 * that dialog and dismiss it. Import goes through the document chooser: the test takes the started
 * chooser intent and answers it with a file URI. Each round trip exports, checks the exact file
 * text, edits one row and appends another, then reads the table back through column.
 */
package com.garrinex.shopee;

import static com.garrinex.shopee.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CSV export and import of each kind, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * Set by each test before the helpers that answer the chooser or read the database use it.
     */
    private MainActivity main;

    private static File folder() {
        // Exports and backups land in a Shopee folder at the root of external storage.
        return new File(Environment.getExternalStorageDirectory(), "Shopee");
    }

    /** Waits for the dialog the background work ends with: a message, or an alert with a title view. */
    private static Dialog result() {
        // 400 rounds of 50 ms give the work up to 20 seconds. A ProgressDialog is also an
        // AlertDialog, so it is excluded; otherwise the progress shown during the work would be
        // taken as the result.
        for (int i = 0; i < 400; i++) {
            Dialog d = lastDialog();
            if (d.isShowing() && (d instanceof AlertDialog && !(d instanceof ProgressDialog) || d.findViewById(R.id.titleTxt) != null))
                return d;
            waitReal(50);
        }
        throw new AssertionError("no result shown");
    }

    private static String message() {
        Dialog d = result();
        String message = shadowOf((AlertDialog) d).getMessage().toString();
        // Dismissing after reading lets the next result call find the following dialog rather than
        // this one.
        d.dismiss();
        return message;
    }

    private static String alertTitle() {
        Dialog d = result();
        String title = ((TextView) d.findViewById(R.id.titleTxt)).getText().toString();
        d.dismiss();
        return title;
    }

    /** Exports from the screen's data button and returns the file written. */
    private static File export(View screen, String kind) {
        click(screen, R.id.dataBtn);
        click(dialogView(), R.id.exportBtn);
        String message = message();
        // The message is the success text, a line break, then the written file's path, so it is
        // split at the first line break.
        File file = new File(message.substring(message.indexOf('\n') + 1));
        assertEquals(app().getString(R.string.data_export_success), message.substring(0, message.indexOf('\n')));
        assertEquals(folder(), file.getParentFile());
        assertTrue(file.getName(), file.getName().matches("shopee_" + kind + "_\\d+\\.csv"));
        return file;
    }

    /** Imports the file, picked through the document chooser from the screen's data button. */
    private void importFile(View screen, File file) {
        click(screen, R.id.dataBtn);
        click(dialogView(), R.id.importBtn);
        // The import must start a chooser wrapping ACTION_OPEN_DOCUMENT. The result handed back
        // carries the file as a file URI, and idle lets the app handle it on the main looper.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private static String read(File file) throws Exception {
        // read and write both use the platform default charset, so text written and read back
        // matches.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static File write(File file, String body) throws Exception {
        Files.write(file.toPath(), body.getBytes());
        return file;
    }

    private static int listed(View screen, int listId) {
        return ((ListView) screen.findViewById(listId)).getAdapter().getCount();
    }

    @Test
    public void productsAreExportedThenImportedUpdatingOneAndAddingOne() throws Exception {
        Product p = new Product();
        p.setProductCode("P1");
        p.setProductName("cola");
        p.purchasePrice = 3;
        p.setSellingPrice(5);
        p.stock = 10;
        save("products", p.toContentValues());
        main = startMain(null);
        View products = tab(main, 0);
        // Changing ";5.0;" to ";6.5;" edits cola's selling price, and the appended bread row is
        // added; the checks below read both back.
        roundTrip(products, "products", R.string.product_header, "P1;cola;;-1;;;3.0;5.0;0.0;0;1;10.0;0.0;1;1", ";5.0;", ";6.5;",
                "P2;bread;;-1;;;1;2;0;0;0;4;0;1;1");
        assertEquals("cola:6.5 bread:2.0", column("products", "", "sp"));
        assertEquals("cola:1.0 bread:0.0", column("products", "", "isVisible"));
        assertEquals(3, listed(products, R.id.productList));

        // A file that is not CSV is refused with the CSV error message.
        importFile(products, write(new File(folder(), "notes.txt"), "x"));
        assertEquals(app().getString(R.string.data_csv_error), message());
    }

    // A text holding the separator, a quote or a line break is quoted, so the row reads back whole.
    @Test
    public void textWithSemicolonsQuotesAndLineBreaksIsImportedBackWhole() throws Exception {
        Product p = new Product();
        p.setProductCode("P1");
        p.setProductName("cola \"light\"");
        p.setDescription("sweet; cold\nno ice");
        p.setSellingPrice(5);
        save("products", p.toContentValues());
        main = startMain(null);
        View products = tab(main, 0);
        importFile(products, export(products, "products"));
        assertEquals(app().getString(R.string.data_import_success) + "\n1/1", message());
        // The description comes back exactly, with its semicolon, quotes and line break.
        assertEquals("cola \"light\":sweet; cold\nno ice", column("products", "", "description"));
        assertEquals("cola \"light\":5.0", column("products", "", "sp"));
    }

    /** Exports from the screen, checks the file, then imports it with one row edited and one added. */
    private void roundTrip(View screen, String kind, int header, String row, String from, String to, String added) throws Exception {
        File file = export(screen, kind);
        // The file must hold exactly the header line, the one row and a trailing line break.
        assertEquals(app().getString(header) + "\n" + row + "\n", read(file));
        importFile(screen, write(file, read(file).replace(from, to) + added + "\n"));
        // result is reached twice: the title is read without dismissing, then message finds the
        // same alert. 2/2 means both the edited and the added row were taken.
        assertEquals(kind, app().getString(R.string.data_import), shadowOf((AlertDialog) result()).getTitle().toString());
        assertEquals(kind, app().getString(R.string.data_import_success) + "\n2/2", message());
    }

    /** Each row as name:column, the text ones decoded. */
    private String column(String table, String where, String column) {
        // An empty where selects every row.
        Cursor c = main.database.selectWhere(table, where);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            int index = c.getColumnIndex(column);
            // Text columns go through decoded, as stored text is encoded (the backup test decodes
            // names with decodeBase64); number columns print as doubles, so 25 shows as 25.0.
            s.append(c.isFirst() ? "" : " ").append(decoded(c, "name")).append(':')
                    .append(c.getType(index) == Cursor.FIELD_TYPE_STRING ? decoded(c, column) : "" + c.getDouble(index));
        }
        return s.toString();
    }

    // Categories, services, clients and suppliers, each from its own screen.
    @Test
    public void otherKindsAreExportedThenImportedUpdatingOneAndAddingOne() throws Exception {
        Category drinks = new Category();
        drinks.setCode("D");
        drinks.setName("drinks");
        save("categories", drinks.toContentValues());
        Service repair = new Service();
        repair.setCode("S1");
        repair.setName("repair");
        repair.setSellPrice(20);
        save("services", repair.toContentValues());
        save("parties", new Party("C1", "alice", "Al", "", "", "555", 0).toContentValues());
        save("parties", new Party("S1", "acme", "", "", "", "", 1).toContentValues());
        main = startMain(null);
        View screen = tab(main, 1);
        // Replacing "drinks;" with "drinks;cold" fills the drinks description, and the food row is
        // added with none.
        roundTrip(screen, "categories", R.string.category_header, "1;D;drinks;;1", "drinks;", "drinks;cold", "0;F;food;;1");
        assertEquals("drinks:cold food:", column("categories", "", "description"));
        assertEquals(2, listed(screen, R.id.categoryList));
        screen = screen(main, R.id.nav_services, "services");
        roundTrip(screen, "services", R.string.service_header, "S1;repair;0.0;20.0;1", ";20.0;", ";25.0;", "S2;wash;1;3;1");
        assertEquals("repair:25.0 wash:3.0", column("services", "", "sp"));
        assertEquals(2, listed(screen, R.id.serviceList));
        screen = screen(main, R.id.nav_clients, "clients");
        roundTrip(screen, "clients", R.string.party_header, "C1;alice;Al;;555;;1", ";555;", ";556;", "C2;bob;;;;;1");
        // Clients and suppliers share the parties table, told apart by type 0 and 1, so each check
        // filters on type.
        assertEquals("alice:556 bob:", column("parties", "WHERE type = 0", "phone"));
        assertEquals(2, listed(screen, R.id.partyList));
        screen = screen(main, R.id.nav_suppliers, "suppliers");
        roundTrip(screen, "suppliers", R.string.party_header, "S1;acme;;;;;1", "acme;;", "acme;Joe;", "S2;bolt;;;;;0");
        assertEquals("acme:Joe bolt:", column("parties", "WHERE type = 1", "contact"));
        assertEquals(2, listed(screen, R.id.partyList));
    }

    // A row's name finds its party, else its code; a code another party of that kind holds is not taken, one held by another kind is.
    @Test
    public void partyImportKeepsTheCodeAnotherPartyOfThatKindHolds() throws Exception {
        save("parties", new Party("C1", "alice", "", "", "", "", 0).toContentValues());
        save("parties", new Party("C2", "bob", "", "", "", "", 0).toContentValues());
        save("parties", new Party("C3", "acme", "", "", "", "", 1).toContentValues());
        main = startMain(null);
        View clients = screen(main, R.id.nav_clients, "clients");
        folder().mkdirs();
        // Row one finds alice by name, but C2 is bob's, so alice keeps C1 and takes contact Al.
        // Row two finds bob by name and takes C3, held only by the supplier acme. Row three finds
        // no alicia by name, so code C1 finds alice and renames her.
        importFile(clients, write(new File(folder(), "clients.csv"), app().getString(R.string.party_header)
                + "\nC2;alice;Al;;;;1\nC3;bob;;;;;1\nC1;alicia;Al;;;;1\n"));
        assertEquals(app().getString(R.string.data_import_success) + "\n3/3", message());
        assertEquals("alicia:C1 bob:C3", column("parties", "WHERE type = 0", "code"));
        assertEquals("alicia:Al bob:", column("parties", "WHERE type = 0", "contact"));
    }

    private View settings() {
        menu(main, R.id.action_settings);
        return main.getFragmentManager().findFragmentByTag("settings").getView();
    }

    private static void company(String name) {
        app().getSharedPreferences("shopee", Context.MODE_PRIVATE).edit().putString("companyName", name).commit();
    }

    private void restore(View settings) {
        click(settings, R.id.restoreBtn);
        assertEquals(app().getString(R.string.restore_warning), shadowOf((AlertDialog) lastDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void backupZipsTheDatabaseAndSettingsUnderADatedNameAndAsTheLatest() throws Exception {
        save("parties", new Party("C1", "alice", "", "", "", "", 0).toContentValues());
        company("Chez Nour");
        main = startMain(null);
        click(settings(), R.id.backupBtn);
        assertEquals(app().getString(R.string.backup_success), alertTitle());

        // After sorting, "shopee_backup.shb" comes first because '.' sorts before '_', and the
        // dated copy comes second; both must hold the same bytes.
        String[] names = folder().list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertEquals("shopee_backup.shb", names[0]);
        assertTrue(names[1], names[1].matches("shopee_backup_\\d+\\.shb"));
        File latest = new File(folder(), names[0]);
        assertArrayEquals(Files.readAllBytes(latest.toPath()), Files.readAllBytes(new File(folder(), names[1]).toPath()));
        try (ZipFile zip = new ZipFile(latest)) {
            // The archive holds a prefs entry with the settings as JSON and a shopee.db entry with
            // the database.
            JSONObject prefs = new JSONObject(new String(zip.getInputStream(zip.getEntry("prefs")).readAllBytes()));
            assertEquals("Chez Nour", prefs.getString("companyName"));
            File db = new File(app().getCacheDir(), "copy.db");
            Files.copy(zip.getInputStream(zip.getEntry("shopee.db")), db.toPath());
            // The database is copied out to the cache folder first, because SQLite opens a file,
            // not an entry inside a zip.
            SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor c = copy.rawQuery("SELECT name FROM parties", null);
            assertTrue(c.moveToFirst());
            assertEquals("alice", ShopRepository.decodeBase64(c.getString(0)));
            copy.close();
        }
    }

    @Test
    public void restoreBringsBackTheDatabaseAndSettingsAndRestarts() throws Exception {
        save("parties", new Party("C1", "alice", "", "", "", "", 0).toContentValues());
        company("Chez Nour");
        main = startMain(null);
        View settings = settings();
        click(settings, R.id.backupBtn);
        alertTitle();
        // A party and a settings change made after the backup must both be undone by the restore.
        assertTrue(main.database.saveData("parties", new Party("C2", "bob", "", "", "", "", 0).toContentValues()));
        company("Other");

        restore(settings);
        assertEquals(app().getString(R.string.restore_success), alertTitle());
        // The restore finishes the activity; after waiting up to five seconds of real time, the
        // test goes on with the activity that follow returns.
        for (int i = 0; i < 100 && !main.isFinishing(); i++) waitReal(50);
        main = (MainActivity) follow(main);
        assertEquals(1, main.database.getAllData("parties").getCount());
        assertEquals("Chez Nour", new SettingsManager(main).getStringPref("companyName", ""));
    }

    @Test
    public void restoreWithNoBackupOrNoDatabaseInItSaysSo() throws Exception {
        main = startMain(null);
        View settings = settings();
        restore(settings);
        // With no backup file, the message names the path that was looked for.
        assertEquals(app().getString(R.string.no_restore) + ":\nShopee/shopee_backup.shb", message());

        folder().mkdirs();
        // A backup holding prefs but no shopee.db makes the restore fail.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder(), "shopee_backup.shb")))) {
            zip.putNextEntry(new ZipEntry("prefs"));
            zip.write("{}".getBytes());
        }
        restore(settings);
        assertEquals(app().getString(R.string.restore_failed), alertTitle());
    }
}
