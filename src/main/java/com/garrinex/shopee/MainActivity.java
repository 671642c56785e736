/*
 * Hosts the main screen: a navigation drawer, the cart fragment and secondary screens, plus shared
 * dialog and snackbar helpers that fragments call. onCreate starts ServerCheckTask with the URL
 * plus the device key, reads the user from the "user" extra, and applies the language before
 * inflating the layout. It then registers the USB receiver, chooses the drawer menu by user type,
 * creates the database and repository, opens the cart, and loads categories, rows and services in
 * that order, because loadRows looks categories up. The cart stays in the frame through
 * openFragment, while other screens go through showFragment onto the back stack, and onBackPressed
 * restores currentTitle when that stack is popped.
 */
package com.garrinex.shopee;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends android.support.v7.app.AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created in onCreate and wrapped by repository; it is null before then.
     */
    public ShopDatabase database = null;
    String logTag = "Shopee";
    private Menu optionsMenu;
    /**
     * Broadcast with the USB permission action; usbReceiver listens for that same action, so the
     * answer to a requestPermission call comes back to it.
     */
    private PendingIntent   permissionIntent = null;
    private UsbManager      usbManager       = null;
    /**
     * The title restored after a back press pops a secondary screen; onCreate sets it to app_name.
     */
    private String          currentTitle     = "";
    private ShopRepository  repository       = null;
    /**
     * A flat list where each category header is followed by its products; loadRows builds it and
     * replaceRow patches single entries.
     */
    public ArrayList<ProductPicker.PickerItem> rows       = new ArrayList<>();
    public ArrayList<Category>                 categories = new ArrayList<>();
    public ArrayList<Service> services = new ArrayList<>();
    Snackbar snackbar;
    CartFragment cartFragment = null;
    /**
     * Comes from the "user" intent extra; null means no logged-in user and changes which menus and
     * drawer are shown.
     */
    User         currentUser  = null;
    /**
     * True only during the two seconds after a first back press on the root screen.
     */
    private boolean exitPending = false;

    /**
     * Sets the title, queues a pop for every back-stack entry, then adds the fragment under tag
     * without a container id and pushes this transaction so the next back press removes it.
     */
    private void showFragment(android.support.v4.app.Fragment fragment, String tag,
                              String title) {
        setTitle(title);
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction fragmentTransaction =
                fragmentManager.beginTransaction();

        // popBackStack is queued rather than run at once, so the count does not drop inside the
        // loop and one pop is queued per existing entry.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                fragmentManager.popBackStack();
            }
        }

        fragmentTransaction.add(fragment, tag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Unlike plain setTitle, this also records the title for onBackPressed to restore.
     */
    private void setCurrentTitle(String title) {
        this.setTitle(title);
        this.currentTitle = title;
    }

    /**
     * Strips every '#' from both parts and joins them: "#ab" and "#cd" give "abcd". The AES key
     * and IV are built this way here and in ServerCheckTask, so both sides derive the same values.
     */
    static String joinWithoutHash(String p1, String p2) {
        return
                p1.replace("#", "") + p2.replace("#", "");
    }

    /**
     * On API 17 and above the root view's setLayoutDirection is called directly; older versions go
     * through ViewCompat.
     */
    private void setWindowLayoutDirection(int layoutDirection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.getWindow().getDecorView().getRootView().setLayoutDirection(layoutDirection);
        }
        else {
            android.support.v4.view.ViewCompat.setLayoutDirection(this.getWindow().getDecorView().getRootView(),
                    layoutDirection);
        }
    }

    /**
     * Never returns null: ids of 0 or less, or ids not in categories, yield a freshly constructed
     * Category.
     */
    private Category findCategory(int id) {
        if (id > 0) {
            for (Category c : this.categories) {
                if (c.categoryId == id) {
                    return c;
                }
            }
        }
        // loadRows checks this fallback's categoryId for -1 and names it "others".
        return new Category();
    }

    /**
     * Same popping loop as showFragment, used when switching back to the cart, which is not on the
     * back stack.
     */
    private void clearBackStack() {
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                fragmentManager.popBackStack();
            }
        }
    }

    // Encrypts the current time, the stored "shopee" file contents and the Android id for the server check.
    private String computeDeviceKey() {
        // Builds the file contents 1024 bytes at a time using the platform default charset.
        String content = "";
        byte[] inputBuffer = new byte[1024];
        try {
            final String androidId = Settings.Secure
                    .getString(this.getContentResolver(),
                            Settings.Secure.ANDROID_ID);

            // Throws FileNotFoundException, an IOException, when the "shopee" file is absent; the
            // method then returns "" and onCreate requests the URL with an empty key.
            FileInputStream fis = openFileInput("shopee");
            int current;
            while ((current = fis.read(inputBuffer)) > 0) {
                content += new String(inputBuffer, 0, current);
            }
            fis.close();
            // The key and IV must be built exactly as in ServerCheckTask.onPostExecute, or the
            // reply cannot be decrypted there.
            AesCipher cipher = new AesCipher();
            cipher.key = joinWithoutHash(this.getString(R.string.darkBlue),
                    this.getString(R.string.darkPurple));
            cipher.iv =
                    joinWithoutHash(this.getString(R.string.darkGreen),
                            this.getString(R.string.darkRed));

            cipher.init();
            // The plaintext is milliseconds, '/', the file contents, '/', and the Android id; it
            // is encrypted and then hex-encoded for use in the URL.
            return
                    AesCipher.toHex(cipher
                            .encrypt((new Date().getTime()) + "/" +
                                    content + "/" + androidId));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Replaces the frame's content without adding to the back stack, so a back press does not undo
     * it; onCreate uses this for the cart.
     */
    public final void openFragment(android.support.v4.app.Fragment fragment,
                                   String title) {
        this.setCurrentTitle(title);
        android.support.v4.app.FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.dynamic_fragment_frame_layout,
                fragment);
        fragmentTransaction.commit();
    }

    /**
     * Only the first non-header row with a matching productId is replaced, keeping its id and
     * type; if nothing matches, rows is unchanged.
     */
    public final void replaceRow(Product p) {
        for (int i = 0; i < rows.size(); i++) {
            ProductPicker.PickerItem item = rows.get(i);
            if (!item.isHeader() &&
                    item.getProduct().productId == p.productId) {
                rows.set(i, new ProductPicker.ProductItem(item.getId(), p,
                        item.getType()));
                break;
            }
        }
    }

    /**
     * Only acts when the given user has the same uid as currentUser; it stores a clone rather than
     * the passed object, and a CloneNotSupportedException leaves currentUser as it was.
     */
    public final void refreshUserName(User user) {
        if (user != null && currentUser != null &&
                user.uid == currentUser.uid) {
            try {
                currentUser = (User) user.clone();
                TextView userName = findViewById(R.id.mainUserName);
                if (userName != null) {
                    userName.setText(ShopRepository
                            .capitalize(currentUser.name));
                }
            }
            catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Indefinite snackbars get a "Fermer" action, since they would not go away on their own. Types
     * -1, 1 and 2 each set their own background color; any other type keeps the default.
     */
    public final void showSnackbar(String text, int length, int type) {
        snackbar =
                Snackbar.make(findViewById(R.id.drawer_layout), text, length);

        if (length == Snackbar.LENGTH_INDEFINITE) {
            snackbar.setAction("Fermer", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
        }

        switch (type) {
            case -1:
                snackbar.getView().setBackgroundColor(Color.parseColor("#E21616"));
                break;

            case 1:
                snackbar.getView().setBackgroundColor(Color.parseColor("#27CA7A"));
                break;

            case 2:
                snackbar.getView().setBackgroundColor(Color.parseColor("#F8A300"));
                break;
        }

        snackbar.show();
    }

    /**
     * The single "Ok" button only cancels the dialog; there is no callback to the caller.
     */
    public final void showMessageDialog(String title, String message) {
        final android.support.v7.app.AlertDialog dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        dialog.show();
    }

    /**
     * Tapping anywhere on the layout dismisses the alert, and an empty message hides the details
     * text. A delay of more than 10 ms schedules an automatic dismiss; 10 or less leaves it until
     * tapped.
     */
    public final void showFailedAlert(String title, String message,
                                      int milliseconds) {
        final android.support.v7.app.AlertDialog failedAlert =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .create();

        View view =
                LayoutInflater.from(this)
                        .inflate(R.layout.failed_alert, null);

        // A transparent decor background leaves only the inflated layout visible.
        failedAlert.getWindow().getDecorView()
                .getBackground().setAlpha(0);

        ((RelativeLayout) view.getRootView()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failedAlert.dismiss();
            }
        });

        ((TextView) view.findViewById(R.id.titleTxt)).setText(title);
        if (message.length() > 0) {
            ((TextView) view.findViewById(R.id.detailsTxt))
                    .setText(message);
        }
        else {
            ((TextView) view.findViewById(R.id.detailsTxt))
                    .setVisibility(View.GONE);
        }

        failedAlert.setView(view);
        failedAlert.show();
        if (milliseconds > 10) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    failedAlert.dismiss();
                }
            }, milliseconds);
        }
    }

    /**
     * Matches lang case-insensitively against langs_code and falls back to "en": "FR" matches "fr"
     * and gives Locale("fr") with left-to-right layout. "ar" gets the MA country and right-to-left
     * layout. The default locale and the base context configuration are updated; restart
     * relaunches the activity after 10 ms.
     */
    public final void setLanguage(String lang, boolean restart) {
        String[] langs = this.getResources().getStringArray(R.array.langs_code);
        String id = "en";
        for (int i = 0; i < langs.length; i++) {
            if (lang.toLowerCase().compareTo(langs[i].toLowerCase()) == 0) {
                id = langs[i].toLowerCase();
                break;
            }
        }

        Configuration config =
                this.getBaseContext().getResources().getConfiguration();
        Locale currentLocale = null;

        if (id.compareTo("ar") == 0) {
            currentLocale = new Locale(id, "MA");
            this.setWindowLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        else {
            currentLocale = new Locale(id);
            this.setWindowLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        Locale.setDefault(currentLocale);
        config.locale = currentLocale;
        config.setLayoutDirection(currentLocale);
        this.getBaseContext().getResources().updateConfiguration(config,
                this.getBaseContext().getResources()
                        .getDisplayMetrics());
        if (restart) {
            this.restartActivity(10);
        }
    }

    /**
     * Shows or hides the lock action when the options menu exists; hiding it also hides the user
     * box and clears currentUser.
     */
    public final void setLocked(boolean show) {
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_lock).setVisible(show);
        }
        if (!show) {
            ((RelativeLayout) findViewById(R.id.mainUserBox))
                    .setVisibility(View.GONE);
            currentUser = null;
        }
    }

    /**
     * Cart and purchase keep the existing CartFragment, switch its order type (0 or 1) and clear
     * the back stack. The other entries push a new screen; PartyListFragment gets 0 for clients
     * and 1 for suppliers. The drawer closes in every case.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_cart:
                setCurrentTitle(getString(R.string.nav_cart));
                cartFragment.setOrderType(0);
                clearBackStack();
                break;

            case R.id.nav_orders:
                this.showFragment(new OrderManagerFragment(),
                        "transactions", this.getString(R.string.nav_transactions));
                break;

            case R.id.nav_products:
                this.showFragment(new TabsFragment(),
                        "products", this.getString(R.string.nav_products));
                break;

            case R.id.nav_services:
                this.showFragment(new ServiceListFragment(),
                        "services", this.getString(R.string.nav_services));
                break;

            case R.id.nav_clients:
                this.showFragment(PartyListFragment.newInstance(0),
                        "clients", this.getString(R.string.nav_clients));
                break;

            case R.id.nav_purchase:
                setCurrentTitle(getString(R.string.nav_purchase));
                cartFragment.setOrderType(1);
                clearBackStack();
                break;

            case R.id.nav_suppliers:
                this.showFragment(PartyListFragment.newInstance(1),
                        "suppliers", this.getString(R.string.nav_suppliers));
                break;

            case R.id.nav_reports:
                this.showFragment(new StatisticsFragment(),
                        "analytics", this.getString(R.string.nav_reports));
                break;

        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
        return true;
    }

    /**
     * Same layout handling as showFailedAlert, but it always dismisses itself after 1500 ms.
     */
    public final void showSuccessAlert(String title, String message) {
        final android.support.v7.app.AlertDialog successAlert =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .create();

        View view =
                LayoutInflater.from(this)
                        .inflate(R.layout.succes_alert, null);

        successAlert.getWindow().getDecorView()
                .getBackground().setAlpha(0);

        ((RelativeLayout) view.getRootView()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successAlert.dismiss();
            }
        });

        ((TextView) view.findViewById(R.id.titleTxt)).setText(title);
        if (message.length() > 0) {
            ((TextView) view.findViewById(R.id.detailsTxt))
                    .setText(message);
        }
        else {
            ((TextView) view.findViewById(R.id.detailsTxt))
                    .setVisibility(View.GONE);
        }

        successAlert.setView(view);
        successAlert.show();

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                successAlert.dismiss();
            }
        }, 1500);
    }

    /**
     * After the delay, starts a new MainActivity with currentUser under "user", the extra onCreate
     * reads, then finishes this instance.
     */
    public final void restartActivity(int millisecondes) {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                MainActivity activity = MainActivity.this;
                Intent intent = new Intent(activity, MainActivity.class);
                Bundle extras = new Bundle();
                extras.putParcelable("user", activity.currentUser);
                intent.putExtras(extras);
                activity.startActivity(intent);
                activity.finish();
            }
        }, millisecondes);
    }

    /**
     * Finishing this activity means returning from the lock screen goes through a fresh
     * MainActivity.
     */
    public final void goToLock() {
        startActivity(new Intent(MainActivity.this,
                SplashActivity.class));
        finish();
    }

    /**
     * Requires repository and categories to be loaded. Each group adds one header followed by its
     * products as ProductItems with an empty id and type 1; group order follows the HashMap's key
     * iteration.
     */
    public final void loadRows() {
        rows.clear();

        HashMap<Integer, ArrayList<Product>> groups =
                repository.groupProductsByCategory();
        Category category = null;
        for (int id : groups.keySet()) {
            category = findCategory(id);
            if (category.categoryId == -1) {
                category.setName(getString(R.string.others));
            }
            rows.add(new ProductPicker.CategoryHeader(category.name, category));
            for (Product p : groups.get(id)) {
                rows.add(new ProductPicker.ProductItem("", p, 1));
            }
        }
    }

    /**
     * Clears and refills the same list object, so fragments holding a reference see the new data.
     */
    public final void loadCategories() {
        this.categories.clear();
        this.categories.addAll(repository.listCategories());
    }

    /**
     * Refilled in place like categories, for the same reason.
     */
    public final void loadServices() {
        this.services.clear();
        this.services.addAll(repository.listServices());
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Order of precedence: an open drawer closes first, then a back-stack entry pops, and only
        // at the root does the lock logic run.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawers();
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            // Puts back the title that showFragment replaced.
            setTitle(currentTitle);
        }
        else {
            // when users exist, a second back press within two seconds returns to the lock screen
            if (repository.listUsers(true).size() > 0) {
                // A second press while the flag is set goes to the lock screen; the flag stays
                // true, so the branch below is skipped. When no users exist, a back press at the
                // root does nothing.
                if (this.exitPending) {
                    goToLock();
                }
                if (!this.exitPending) {
                    this.exitPending = true;
                    Toast.makeText(this, this.getString(R.string.back_to_lock),
                            Toast.LENGTH_SHORT).show();

                    // Clears the flag after 2000 ms, so presses further apart each count as a
                    // first press.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitPending = false;
                        }
                    }, 2000);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs in the background; its reply is handled later in ServerCheckTask.onPostExecute,
        // which may send the user to the lock screen.
        new ServerCheckTask(this)
                .execute(getString(R.string.c_url) +
                        this.computeDeviceKey());
        // getExtras() must be non-null, so the launching intent has to carry extras; the "user"
        // value itself may be null.
        currentUser =
                (User) getIntent().getExtras().get("user");

        SettingsManager mgr = new SettingsManager(this);
        String lang = Locale.getDefault().getLanguage();
        if (mgr.hasPref("language")) {
            lang = mgr.getStringPref("language", "en");
        }
        else {
            Log.d(logTag,
                    "onCreate: language not set using system language " + lang);
        }
        // Called before setContentView so the layout inflates with the chosen locale; restart is
        // false to avoid a relaunch loop from onCreate.
        setLanguage(lang, false);

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        permissionIntent =
                PendingIntent.getBroadcast(this, 0,
                        new Intent("com.android.example.USB_PERMISSION"), 0);
        IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Unregistered in onDestroy; the filter also covers attach and detach events.
        registerReceiver(usbReceiver, filter);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);

        if (currentUser != null && currentUser.name.length() > 0) {
            ((TextView) findViewById(R.id.mainUserName))
                    .setText(ShopRepository.capitalize(currentUser.name));
            ((RelativeLayout) findViewById(R.id.mainUserBox))
                    .setVisibility(View.VISIBLE);
        }
        else {
            ((RelativeLayout) findViewById(R.id.mainUserBox))
                    .setVisibility(View.GONE);
        }

        // The drawer is set up only with no user or a user type above 0. A non-null user with a
        // type other than 2 gets the supervisor menu; type 2 or no user gets the full menu.
        if (currentUser == null || currentUser.type > 0) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            android.support.v7.app.ActionBarDrawerToggle toggle =
                    new android.support.v7.app.ActionBarDrawerToggle(this, drawer, toolbar);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.inflateMenu(
                    (currentUser != null &&
                            currentUser.type != 2) ? R.menu
                            .activity_main_supervisor_drawer : R.menu.activity_main_drawer);
            navigationView.setNavigationItemSelectedListener(this);
        }

        // The repository must exist before the load calls below and before any fragment uses it.
        this.database = new ShopDatabase(this);
        this.repository = new ShopRepository(this.database);
        cartFragment = new CartFragment();
        this.openFragment(cartFragment,
                this.getString(R.string.nav_cart));
        // Set after openFragment recorded nav_cart, so a back press from a secondary screen
        // restores the app name.
        this.currentTitle = this.getString(R.string.app_name);

        // Categories must be loaded first, because loadRows resolves category ids through
        // findCategory.
        this.loadCategories();
        this.loadRows();
        this.loadServices();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No user or type 2 gets the full menu, with the lock item visible only when a user is
        // logged in; other users get lock_menu.
        if (currentUser == null || currentUser.type == 2) {
            getMenuInflater().inflate(R.menu.main, menu);
            optionsMenu = menu;
            setLocked((currentUser != null));
        }
        else {
            getMenuInflater().inflate(R.menu.lock_menu, menu);
            optionsMenu = menu;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            this.showFragment(new SettingsFragment()
                    , "settings", this.getString(R.string.action_settings));
            return true;
        }

        if (id == R.id.action_printing) {
            this.showFragment(new PrinterSettingsFragment()
                    , "printing", this.getString(R.string.action_printing));
            return true;
        }

        if (id == R.id.action_users) {
            this.showFragment(new UserManagerFragment()
                    , "users", this.getString(R.string.action_users));
            return true;
        }

        // The about layout is inflated here and handed to ViewDialogFragment through its
        // contentView field before it is shown.
        if (id == R.id.action_about) {
            ViewDialogFragment fragment = new ViewDialogFragment();
            fragment.contentView =
                    LayoutInflater.from(this).inflate(R.layout.about, null);
            fragment.show(getSupportFragmentManager(), "");
            return true;
        }

        if (id == R.id.action_lock) {
            this.goToLock();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(usbReceiver);
        super.onDestroy();
    }

    /**
     * When a device is attached, permission is requested for it, and the answer arrives as the
     * USB_PERMISSION broadcast handled by this same receiver.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    usbManager.requestPermission(usbDevice, permissionIntent);
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 100: {
                for (String permission : permissions) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
            }
        }
    }
}
