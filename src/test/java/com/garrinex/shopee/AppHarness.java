/*
 * Drives the app under Robolectric for tests. Static helpers set up state before launch (the
 * activation file, and rows stored through ShopDatabase and ShopRepository), start SplashActivity
 * or MainActivity, then act on screens by clicking, typing, tapping list rows and answering
 * dialogs. Almost every action ends by idling the main looper, so posted work and newly opened
 * dialogs are in place before the next step reads them. All dialog helpers read ShadowDialog's
 * latest dialog, so order matters: each one acts on whatever the step just before it opened.
 */
package com.garrinex.shopee;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as its host would, behind the licence gate, and drives its screens. */
final class AppHarness {
    private AppHarness() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes the activation file, as an activated install has it. */
    static void activate() throws IOException {
        // MODE_PRIVATE replaces any earlier content, so calling this more than once leaves the
        // same single file.
        try (FileOutputStream out = app().openFileOutput("shopee", Context.MODE_PRIVATE)) {
            out.write("activated-install".getBytes());
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets java.util.Timer tasks and background tasks run on their real threads, then idles the main looper. */
    static void waitReal(long millis) {
        // The loop always runs at least once, even when millis is zero or negative. Idling after
        // each 20 ms sleep runs work that other threads posted to the main looper.
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it; the loop still runs until
                // the deadline.
                Thread.currentThread().interrupt();
            }
            idle();
        } while (System.currentTimeMillis() < end);
    }

    /** Saves a row before the app starts, as an earlier session left it. */
    static void save(String table, ContentValues values) {
        // Each save opens and closes its own ShopDatabase, so no connection stays open once setup
        // is done.
        ShopDatabase db = new ShopDatabase(app());
        // A failed write stops the test here, during setup, rather than surfacing later as a wrong
        // screen.
        assertTrue(db.saveData(table, values));
        db.close();
    }

    /** Saves a sub (tax, discount, charge) among the stored ones, before the app starts. */
    static void save(Discount sub) {
        ShopDatabase db = new ShopDatabase(app());
        assertTrue(new ShopRepository(db).saveSubTotal(sub));
        db.close();
    }

    /** A stored text column, decoded from its Base64. */
    static String decoded(Cursor c, String column) {
        // The column must be in the cursor's projection; the raw stored string is decoded before
        // it is returned.
        return ShopRepository.decodeBase64(c.getString(c.getColumnIndex(column)));
    }

    static SplashActivity startSplash() {
        // setup() takes the activity through create, start and resume before the looper is idled.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        return splash;
    }

    /** The main screen as the splash starts it for this user (null: no lock). */
    static MainActivity startMain(User user) throws IOException {
        // The file is written before the activity is built, so it already exists when onCreate
        // runs.
        activate();
        Bundle extras = new Bundle();
        // A null user is stored as a null parcelable under "user".
        extras.putParcelable("user", user);
        Intent intent = new Intent(app(), MainActivity.class).putExtras(extras);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /** The activity an activity started last, built and started as Android would. */
    static Activity follow(Activity from) {
        // Robolectric removes the intent from its queue, so a second call gets the next started
        // activity or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type;
        try {
            // Needs an explicit intent; an implicit one has no component, and this line would
            // throw.
            type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into a test failure.
            throw new AssertionError(e);
        }
        Activity started = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return started;
    }

    /** Picks a drawer entry the way the navigation view hands it on. */
    static void nav(MainActivity main, int itemId) {
        // Builds a bare RoboMenuItem carrying itemId and passes it straight to the activity's
        // listener.
        main.onNavigationItemSelected(new org.robolectric.fakes.RoboMenuItem(itemId));
        idle();
    }

    /** The view of the screen a drawer entry shows under tag. */
    static View screen(MainActivity main, int itemId, String tag) {
        nav(main, itemId);
        // A wrong tag gives a null fragment, and this line throws.
        return main.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The view of tab index (products, categories, stock) of the drawer's products entry. */
    static View tab(MainActivity main, int index) {
        nav(main, R.id.nav_products);
        // The tab is chosen by child position under R.id.tabs: 0 products, 1 categories, 2 stock.
        click(((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(index));
        // Returns whichever fragment sits in viewContainer after the tab click.
        return main.getFragmentManager().findFragmentById(R.id.viewContainer).getView();
    }

    static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static void click(View root, int id) {
        click(root.findViewById(id));
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
        // Idles after setText so that text watchers and any work they post have run.
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps (or long-presses) row pos of the list, handing on the row's view as the list does. */
    static void tapRow(ListView list, int pos, boolean longPress) {
        // The row view comes fresh from the adapter, with no recycled view, so getView must build
        // a row from scratch.
        View row = list.getAdapter().getView(pos, null, list);
        // Calls the long-click listener directly, with the id equal to the position; if no
        // listener is set this throws.
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, pos, pos);
        else list.performItemClick(row, pos, pos);
        idle();
    }

    static void tapRow(View root, int listId, int pos, boolean longPress) {
        tapRow((ListView) root.findViewById(listId), pos, longPress);
    }

    /** A custom line typed into the cart's line editor. */
    static void freeLine(View cart, String name, String price, String qty) {
        click(cart, R.id.newBtn);
        // The line editor is the dialog that the newBtn click just opened.
        View editor = dialogView();
        type(editor, R.id.co_nameTxt, name);
        type(editor, R.id.co_spTxt, price);
        type(editor, R.id.co_qtyTxt, qty);
        click(editor, R.id.validateBtn);
    }

    /** Picks row with qty in the cart's product (addBtn) or service (addServiceBtn) picker. */
    static void pick(View cart, int button, int row, String qty) {
        click(cart, button);
        View picker = dialogView();
        // Tapping a row opens a quantity dialog above the picker, and that dialog becomes the
        // latest one.
        tapRow(picker, R.id.itemList, row, false);
        type(dialogView(), R.id.qtyTxt, qty);
        click(dialogView(), R.id.confirmBtn);
        // The picker's own confirm is reached through the reference saved earlier, because the
        // latest dialog is no longer the picker.
        click(picker, R.id.confirmBtn);
    }

    /** Confirms the cart and opens the payment dialog from the order card. */
    static View payment(View cart) {
        click(cart, R.id.confirmBtn);
        // The cart's confirm opens the order card; its confirm opens the payment dialog, which is
        // then returned.
        click(dialogView(), R.id.confirmBtn);
        return dialogView();
    }

    /** Sells one custom line in cash, through the cart, the order card and the payment dialog. */
    static void sell(View cart, String name, String price, String qty) {
        freeLine(cart, name, price, qty);
        click(payment(cart), R.id.payBtn);
    }

    static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The content of the dialog shown last. */
    static View dialogView() {
        // The decor view covers the dialog's whole content, so findViewById reaches every field in
        // it.
        return lastDialog().getWindow().getDecorView();
    }

    /** Sets the date in the date dialog the field opens, and confirms it. */
    static void pickDate(View root, int field, Calendar date) {
        click(root, field);
        DatePickerDialog dialog = (DatePickerDialog) lastDialog();
        // Calendar months are zero-based, and updateDate takes them the same way, so they pass
        // through unchanged.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        click(dialog.getButton(DatePickerDialog.BUTTON_POSITIVE));
    }

    /** The message of the alert shown last. */
    static String message() {
        return shadowOf((AlertDialog) lastDialog()).getMessage().toString();
    }

    /** The message of the alert shown last (null when it is not showing), which is then closed. */
    static String alert() {
        AlertDialog dialog = (AlertDialog) lastDialog();
        // The message is read only while the alert shows, but the dialog is dismissed either way.
        String message = dialog.isShowing() ? message() : null;
        dialog.dismiss();
        return message;
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE ...) of the alert shown last. */
    static void answer(int button) {
        click(((AlertDialog) lastDialog()).getButton(button));
    }

    /** The first view under root whose text is text. */
    static View withText(View root, String text) {
        // Depth-first search: root is checked before its children. contentEquals compares
        // characters, so styled text still matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View v = withText(group.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
