/*
 * Reads and writes the app's "shopee" SharedPreferences file, and builds receipt settings, order
 * and purchase numbers, and JSON export and import on top of it. It also lists attached USB
 * devices and bonded Bluetooth devices as Printer entries, and finds the platform device again
 * from a stored address. Saved printers are read and written through a ShopRepository over
 * MainActivity's database, so the activity passed in must be a MainActivity. Each preference call
 * opens the file through the application context, so no SharedPreferences handle is held between
 * calls.
 */
package com.garrinex.shopee;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsManager {
    private Activity activity = null;
    private UsbManager usbManager = null;
    ShopRepository dbHelper = null;

    private String tag = "Shopee";

    SettingsManager(Activity activity) {
        this.activity = activity;
        this.usbManager = (UsbManager) (this.activity.getSystemService(Context.USB_SERVICE));
        // The cast fails with ClassCastException for any activity that is not a MainActivity.
        this.dbHelper = new ShopRepository(((MainActivity) activity).database);
    }

    public boolean hasPref(String name) {
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("shopee", Context.MODE_PRIVATE);

        return sp.contains(name);
    }

    public String getStringPref(String name, String defaultVal) {
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("shopee", Context.MODE_PRIVATE);

        return sp.getString(name, defaultVal);
    }

    /**
     * If the key holds a non-int value, getInt throws. The catch then overwrites the key with the
     * default and reads it back, so a stored string is replaced by defaultVal for good.
     */
    public int getIntPref(String name, int defaultVal) {
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("shopee", Context.MODE_PRIVATE);

        int value = 0;
        try{
            value = sp.getInt(name, defaultVal);
        } catch (Exception e){
            setIntPref(name, defaultVal);
            value = sp.getInt(name, defaultVal);
        }

        return value;
    }

    /**
     * A missing key reads as true, so receipt flags that were never saved default to shown.
     */
    private boolean getBoolPref(String name) {
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("shopee", Context.MODE_PRIVATE);

        return sp.getBoolean(name, true);
    }

    /**
     * commit writes at once and returns whether the write succeeded. That result is passed back to
     * the caller.
     */
    public boolean setStringPref(String name, String value) {
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("shopee", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString(name, value);
        return editor.commit();
    }

    public boolean setIntPref(String name, int value) {
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("shopee", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putInt(name, value);
        return editor.commit();
    }

    public boolean setBoolPref(String name, boolean value) {
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("shopee", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(name, value);
        return editor.commit();
    }

    /**
     * Missing text keys give empty strings, and missing flags give true through getBoolPref.
     * receiptType falls back to 0.
     */
    public ReceiptSettings loadReceiptSettings() {
        ReceiptSettings settings = new ReceiptSettings(getStringPref("companyName", ""), getStringPref("receiptHeader", ""), getStringPref("receipeFooter", ""));
        settings.showHeader = getBoolPref("showHeader");
        settings.showOrderNum = getBoolPref("showOrderNum");
        settings.showDate = getBoolPref("showDate");
        settings.showClient = getBoolPref("showClient");
        settings.showFooter = getBoolPref("showFooter");
        settings.receiptType = getIntPref("receiptType", 0);

        return settings;
    }

    /**
     * Fetches the UsbManager again on each call and returns the current map of attached devices.
     */
    private HashMap<String, UsbDevice> getUsbDevices() {
        this.usbManager = (UsbManager) (this.activity.getSystemService(Context.USB_SERVICE));
        return this.usbManager.getDeviceList();
    }

    /**
     * address must have the "productId:vendorId" form that listUsbDevices stores, for example
     * "1234:5678". Returns null when no attached device matches. A null address throws on
     * compareTo.
     */
    public UsbDevice findUsbDevice(String address) {
        for (UsbDevice d : this.getUsbDevices().values()) {
            if (address.compareTo(d.getProductId() + ":" + d.getVendorId()) == 0) return d;
        }

        return null;
    }

    /**
     * Never returns null. When there is no adapter or Bluetooth is off, the list is empty. When
     * Bluetooth is off, the user is also asked to turn it on.
     */
    private ArrayList<BluetoothDevice> getBondedBluetoothDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

        BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
        if (blueAdapter == null) {
            return devices;
        }

        if (!blueAdapter.isEnabled()) {
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivity(enableBT);
            return devices;
        }

        for (BluetoothDevice d : blueAdapter.getBondedDevices()) {
            devices.add(d);
        }

        return devices;
    }

    /**
     * Each Printer gets "pid:vid" as its address, which findUsbDevice can match later. The type is
     * "USB", and the remaining fields are empty.
     */
    public ArrayList<Printer> listUsbDevices() {
        usbManager = (UsbManager) (activity.getSystemService(Context.USB_SERVICE));
        ArrayList<Printer> list = new ArrayList<>();
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();

        for (UsbDevice d : devices.values()) {
            String name = "USB [" + d.getProductId() + ":" + d.getVendorId() + "]";
            // getProductName exists only from API 21. Older devices, and those without a product
            // name, keep the "USB [pid:vid]" label.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && d.getProductName() != null) {
                name = d.getProductName();
            }
            Printer p = new Printer(d.getProductId() + ":" + d.getVendorId(), name, "", "USB", "");
            list.add(p);
        }

        return list;
    }

    /**
     * Empty when there is no adapter or Bluetooth is off, since getBondedBluetoothDevices returns
     * an empty list then.
     */
    public ArrayList<Printer> listBluetoothDevices() {
        ArrayList<Printer> list = new ArrayList<>();
        ArrayList<BluetoothDevice> devices = getBondedBluetoothDevices();

        for (BluetoothDevice d : devices) {
            Printer p = new Printer(d.getAddress(), d.getName(), "", "Bluetooth", "");
            list.add(p);
        }

        return list;
    }

    /**
     * Only printers whose connection equals "bluetooth", in any letter case, are searched. The MAC
     * address must match exactly. Returns null otherwise, and also while Bluetooth is off.
     */
    public BluetoothDevice findBluetoothDevice(Printer dev) {
        if (dev.connection.toLowerCase().compareTo("bluetooth") != 0) return null;

        for (BluetoothDevice d : getBondedBluetoothDevices()) {
            if (d.getAddress().compareTo(dev.address) == 0) {
                return d;
            }
        }

        return null;
    }

    /**
     * If several rows are flagged as default, the first one the repository returns wins. Returns
     * null when none is flagged.
     */
    public Printer getDefaultDevice() {
        ArrayList<Printer> devs = dbHelper.listPrinters("WHERE isDefault = 1");
        if (devs.size() > 0) {
            return devs.get(0);
        }

        return null;
    }

    public ArrayList<Printer> getAllDevices() {
        return dbHelper.listPrinters("");
    }

    public boolean saveDevice(Printer device) {
        return dbHelper.savePrinter(device);
    }

    /**
     * Reads the counter without incrementing it. A missing key is created with 1, so the first
     * number is 1. Type 0 uses "orderNum" and type 1 uses "purchaseNum".
     */
    public int getCounter(int type) {
        String name = "";
        switch (type) {
            case 0:
                name = "orderNum";
                break;
            case 1:
                name = "purchaseNum";
        }

        int num = 1;
        boolean exists = hasPref(name);

        if (exists) {
            num = getIntPref(name, num);
        } else {
            setIntPref(name, num);
        }

        return num;
    }

    /**
     * Rejects any type other than 0 or 1 and returns false without writing.
     */
    public boolean setCounter(int num, int type) {
        String name = "";
        switch (type) {
            case 0:
                name = "orderNum";
                break;
            case 1:
                name = "purchaseNum";
                break;
            default:
                return false;
        }
        return setIntPref(name, num);
    }

    /**
     * Type 0 reads the "receiptSize"/"receiptPrefix" keys with no default prefix. Type 1 reads the
     * "purchase" keys with the default prefix "A-". For example, size 6, prefix "A-" and counter
     * 42 give "A-000042", and size 0 gives "A-42".
     */
    public String formatNumber(int type) {
        String name = "";
        switch (type) {
            case 0:
                name = "receipt";
                break;
            case 1:
                name = "purchase";
        }

        int size = getIntPref(name + "Size", 6);
        String prefix = getStringPref(name + "Prefix", ((type == 0) ? "" : "A-"));

        int num = getCounter(type);

        // Size sets the zero-pad width in the format string, so a number wider than size is
        // printed in full.
        return (size > 0) ? prefix + String.format("%0" + size + "d", num) : prefix + num;
    }

    /**
     * Dumps every preference as a flat JSON object, keeping each value's own type, so
     * importSettings can read it back.
     */
    public String exportSettings() {
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("shopee", Context.MODE_PRIVATE);

        JSONObject object = new JSONObject();

        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            try {
                object.put(e.getKey().toString(), e.getValue());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return object.toString();
    }

    /**
     * Returns false only when the text is not a JSON object. Strings, ints, booleans and longs are
     * each written with a separate commit. Other JSON values, such as doubles, arrays or nested
     * objects, are skipped. Earlier keys stay written even if a later one is skipped.
     */
    public boolean importSettings(String val) {
        final JSONObject object;

        try {
            object = new JSONObject(val);
        } catch (JSONException e) {
            return false;
        }


        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object value;
            try {
                value = object.get(key);
                if (value instanceof String) {
                    setStringPref(key, (String) value);
                } else if (value instanceof Integer) {
                    setIntPref(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    setBoolPref(key, (Boolean) value);
                } else if (value instanceof Long) {
                    SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("shopee", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong(key, (Long) value);
                    editor.commit();
                }
            } catch (JSONException e) {

            }
        }

        return true;
    }

    /**
     * Holds the receipt header, footer and visibility flags, and passes them between components as
     * a Parcelable.
     */
    public static final class ReceiptSettings implements Parcelable, Cloneable {
        public static final Creator CREATOR = new Creator() {
            @Override
            public ReceiptSettings createFromParcel(Parcel in) {
                return new ReceiptSettings(in);
            }

            @Override
            public ReceiptSettings[] newArray(int size) {
                return new ReceiptSettings[size];
            }
        };

        String companyName = "";
        String receiptHeader = "";
        String receiptFooter = "";
        boolean showHeader = true;
        boolean showOrderNum = true;
        boolean showDate = true;
        boolean showClient = true;
        boolean showFooter = true;
        int receiptType = 0;

        ReceiptSettings() {
        }

        ReceiptSettings(String name, String header, String footer) {
            // Only the company name is trimmed. Header and footer keep their spacing, and a null
            // name throws.
            companyName = name.trim();
            receiptHeader = header;
            receiptFooter = footer;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them, so both methods must
         * change together.
         */
        public ReceiptSettings(Parcel in) {
            companyName = in.readString();
            receiptHeader = in.readString();
            receiptFooter = in.readString();
            showHeader = in.readByte() != 0;
            showOrderNum = in.readByte() != 0;
            showDate = in.readByte() != 0;
            showClient = in.readByte() != 0;
            showFooter = in.readByte() != 0;
            receiptType = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(companyName);
            dest.writeString(receiptHeader);
            dest.writeString(receiptFooter);

            dest.writeByte((byte) (showHeader ? 1 : 0));
            dest.writeByte((byte) (showOrderNum ? 1 : 0));
            dest.writeByte((byte) (showDate ? 1 : 0));
            dest.writeByte((byte) (showClient ? 1 : 0));
            dest.writeByte((byte) (showFooter ? 1 : 0));
            dest.writeInt(receiptType);
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
