/*
 * Robolectric tests of start-up: the splash screen's locale and layout direction, the password
 * screen, the drawer entries and toolbar items each user type gets, the lock item and double back
 * press, and the USB permission request. saveUser writes users straight to the database before the
 * activity starts, and roleView renders a role as one string to compare. UsbRequests replaces the
 * USB manager shadow only in the test whose config names it, collecting the devices asked for in a
 * static list.
 */
package com.garrinex.shopee;

import static com.garrinex.shopee.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

/** Start-up: language, password screen, roles, lock and USB. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /** Records the permission requests, which ShadowUsbManager does not keep. */
    @Implements(UsbManager.class)
    public static class UsbRequests extends ShadowUsbManager {
        /**
         * Static so the test can read what the shadow instance, created by Robolectric, recorded.
         */
        static final List<UsbDevice> asked = new ArrayList<>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            // Only records the device; no permission result is ever delivered back.
            asked.add(device);
        }
    }

    private static User saveUser(String name, String password, int type, boolean active) {
        User u = new User();
        u.name = name;
        // The password goes in the code field, which the password screen matches against.
        u.code = password;
        u.type = type;
        u.active = active;
        ShopDatabase db = new ShopDatabase(app());
        db.saveData("users", u.toContentValues());
        // The uid is the number of stored users after the insert, for example 2 for the second
        // user saved in a fresh database.
        u.uid = new ShopRepository(db).listUsers(false).size();
        db.close();
        return u;
    }

    private static int direction(android.app.Activity activity) {
        return activity.getWindow().getDecorView().getLayoutDirection();
    }

    /** The drawer's entries, then the visible options after "|". */
    private static String roleView(MainActivity main) {
        StringBuilder s = new StringBuilder();
        ViewGroup nav = main.findViewById(R.id.nav_view);
        for (int i = 0; i < nav.getChildCount(); i++)
            if (nav.getChildAt(i) instanceof TextView) s.append(((TextView) nav.getChildAt(i)).getText()).append(',');
        s.append('|');
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) s.append(menu.getItem(i).getTitle()).append(',');
        return s.toString();
    }

    @Test
    @Config(qualifiers = "ar")
    public void launchTakesStoredLanguageElseTheSystems() throws Exception {
        activate();
        SplashActivity splash = startSplash();
        // With no stored language the splash follows the system "ar" qualifier, resolved to ar_MA
        // and laid out right to left.
        assertEquals("ar_MA", splash.getResources().getConfiguration().locale.toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, direction(splash));

        // A stored "EN" overrides the system language on the next launch.
        app().getSharedPreferences("shopee", Context.MODE_PRIVATE).edit().putString("language", "EN").commit();
        splash = startSplash();
        assertEquals("en", splash.getResources().getConfiguration().locale.toString());
        assertEquals(View.LAYOUT_DIRECTION_LTR, direction(splash));
    }

    @Test
    public void passwordOpensMainAsThatUserAndWrongOneFlashesError() throws Exception {
        activate();
        saveUser("boss", "s3cret", 2, true);
        saveUser("sam", "1234", 0, true);
        SplashActivity splash = startSplash();
        View screen = splash.findViewById(R.id.loader);
        View error = screen.findViewById(R.id.errorIc);

        // A wrong code shows the error icon and empties the field without opening anything.
        type(screen, R.id.passwdTxt, "12345");
        click(screen, R.id.confirmBtn);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("", text(screen, R.id.passwdTxt));
        // The icon stays visible after a real wait because the hide only runs once the main looper
        // is idled.
        Thread.sleep(800);
        assertEquals("the timer hands the hide to the main thread", View.VISIBLE, error.getVisibility());
        idle();
        assertEquals(View.INVISIBLE, error.getVisibility());
        assertNull(shadowOf(splash).peekNextStartedActivity());

        type(screen, R.id.passwdTxt, "1234");
        click(screen, R.id.confirmBtn);
        // The right code opens main as that user, with the name shown capitalised and, for type 0,
        // only the lock item.
        MainActivity main = (MainActivity) follow(splash);
        assertEquals("Sam", text(main.getWindow().getDecorView(), R.id.mainUserName));
        assertEquals("|Lock,", roleView(main));
    }

    @Test
    public void withoutActiveAdminMainOpensWithNoUser() throws Exception {
        activate();
        saveUser("boss", "s3cret", 2, false);
        saveUser("sam", "1234", 0, true);
        SplashActivity splash = startSplash();
        // With the only admin inactive no password fragment is shown; main opens after a real
        // delay with no current user and its user box hidden.
        assertNull(splash.getFragmentManager().findFragmentById(R.id.loader));
        waitReal(1500);
        MainActivity main = (MainActivity) follow(splash);
        assertNull(main.currentUser);
        assertEquals(View.GONE, main.findViewById(R.id.mainUserBox).getVisibility());
    }

    @Test
    public void roleSetsDrawerAndMenu() throws Exception {
        // Shared prefix: the full drawer and the separator; without a user the toolbar has no Lock
        // item.
        String full = "Checkout,Purchases,Transactions,Products,Services,Clients,Suppliers,Reports,|";
        assertEquals(full + "Settings,Printing,Users,About,", roleView(startMain(null)));
        assertEquals(full + "Lock,Settings,Printing,Users,About,", roleView(startMain(saveUser("boss", "a", 2, true))));
        // Type 1 gets a shorter drawer plus the lock, type 0 no drawer entries at all.
        assertEquals("Checkout,Purchases,Transactions,Clients,Suppliers,|Lock,", roleView(startMain(saveUser("sup", "b", 1, true))));
        assertEquals("|Lock,", roleView(startMain(saveUser("sam", "c", 0, true))));
    }

    @Test
    public void lockItemAndDoubleBackReturnToLockScreen() throws Exception {
        MainActivity main = startMain(null);
        // With no users stored, two back presses do not finish the activity.
        main.onBackPressed();
        main.onBackPressed();
        assertFalse("no users: back does not lock", main.isFinishing());

        User boss = saveUser("boss", "s3cret", 2, true);
        main = startMain(boss);
        // The lock item leads to an activity whose loader holds the password fragment.
        menu(main, R.id.action_lock);
        assertTrue(follow(main).getFragmentManager().findFragmentById(R.id.loader) instanceof PasswordFragment);

        main = startMain(boss);
        // The first press only shows a toast; after 2100 ms on the main looper it has expired, so
        // only two presses within the window finish main and start the splash again.
        main.onBackPressed();
        idle();
        assertEquals(main.getString(R.string.back_to_lock), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertFalse("the first press has expired", main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(follow(main) instanceof SplashActivity);
    }

    @Test
    @Config(shadows = UsbRequests.class)
    public void attachedUsbDeviceIsAskedForPermission() throws Exception {
        // The UsbDevice constructor with 16 parameters is hidden and takes an IUsbSerialReader, so
        // both are reached by reflection; the proxy answers every call with null.
        Class<?> reader = Class.forName("android.hardware.usb.IUsbSerialReader");
        Constructor<?> make = null;
        for (Constructor<?> c : UsbDevice.class.getDeclaredConstructors()) if (c.getParameterCount() == 16) make = c;
        make.setAccessible(true);
        UsbDevice printer = (UsbDevice) make.newInstance("/dev/bus/usb/001/004", 0x0416, 0x5011, UsbConstants.USB_CLASS_PRINTER, 1, 2, "maker",
                "printer", "1.0", new UsbConfiguration[0],
                Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[]{reader}, (proxy, method, args) -> null),
                false, false, false, false, false);
        MainActivity main = startMain(null);
        // Broadcasting the attach intent with the device must make the app request permission for
        // exactly that device.
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
        idle();
        assertEquals(List.of(printer), UsbRequests.asked);
    }
}
