/*
 * Describes one sellable item with code, name, picture, color, barcode, purchase and sell prices,
 * tax and visibility flags, plus per-use finalPrice and quantity. Stored columns come from
 * toContentValues and come back through loadFromCursor, with code and name Base64-encoded through
 * ShopRepository. The Parcel path carries every field, finalPrice and quantity included, in one
 * fixed order. setSellPrice and loadFromCursor both keep finalPrice equal to sp whenever they set
 * the price.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public final class Service implements Parcelable, Cloneable {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(Parcel parcel) {
            return new Service(parcel);
        }

        @Override
        public final Object[] newArray(int size) {
            return new Service[size];
        }
    };
    String barcode = "";
    String barcodeFormat = "";
    String code = "";
    String pic = "";
    String color = "";
    double quantity;
    double finalPrice;
    /**
     * Defaults are id -1 and tid -1, with incTax and isVisible both true.
     */
    int id = -1;
    boolean incTax = true;
    boolean isVisible = true;
    String name = "";
    private int tid = -1;
    double pp = 0.0D;
    double sp = 0.0D;

    public Service() {
    }

    /**
     * Reads must follow the order of writeToParcel: isVisible comes after finalPrice, and quantity
     * comes last.
     */
    public Service(Parcel parcel) {
        boolean visible = true;
        this.quantity = 0.0D;
        this.id = parcel.readInt();
        this.code = parcel.readString();
        this.name = parcel.readString();
        this.pic = parcel.readString();
        this.color = parcel.readString();
        this.tid = parcel.readInt();
        this.barcode = parcel.readString();
        this.barcodeFormat = parcel.readString();
        this.incTax = (parcel.readByte() != 0);
        this.pp = parcel.readDouble();
        this.sp = parcel.readDouble();
        this.finalPrice = parcel.readDouble();
        if (parcel.readByte() == 0) {
            visible = false;
        }
        this.isVisible = visible;
        this.quantity = parcel.readDouble();
    }

    /**
     * finalPrice and quantity are not stored. loadFromCursor resets them to sp and 0.
     */
    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", Integer.valueOf(this.id));
        values.put("code", ShopRepository.encodeBase64(this.code));
        values.put("name", ShopRepository.encodeBase64(this.name));
        // pic, color and the barcode fields are stored as plain strings, and only code and name go
        // through Base64.
        values.put("pic", this.pic);
        values.put("color", this.color);
        values.put("barcode", this.barcode);
        values.put("barcodeFormat", this.barcodeFormat);
        values.put("tid", Integer.valueOf(this.tid));
        // Flags are written as 1 or 0. loadFromCursor reads incTax as true for any nonzero value,
        // but isVisible only for exactly 1.
        values.put("incTax", Integer.valueOf(this.incTax ? 1 : 0));
        values.put("pp", Double.valueOf(this.pp));
        values.put("sp", Double.valueOf(this.sp));
        values.put("isVisible", Integer.valueOf(this.isVisible ? 1 : 0));
        return values;
    }

    /**
     * Setting sp also resets finalPrice, so a price set here replaces any earlier finalPrice.
     * After setSellPrice(12.5), both fields hold 12.5.
     */
    public final void setSellPrice(double price) {
        this.sp = price;
        this.finalPrice = price;
    }

    public final void loadFromCursor(Cursor cursor) {
        // A null or empty cursor changes nothing. Otherwise the cursor's current row is read, so
        // the cursor must be positioned first.
        if ((cursor != null) && (cursor.getCount() > 0)) {
            this.id = cursor.getInt(cursor.getColumnIndex("id"));
            this.code = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("code")));
            this.name = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("name")));
            this.pic = cursor.getString(cursor.getColumnIndex("pic"));
            this.color = cursor.getString(cursor.getColumnIndex("color"));
            this.barcodeFormat = cursor.getString(cursor.getColumnIndex("barcodeFormat"));
            this.barcode = cursor.getString(cursor.getColumnIndex("barcode"));
            this.tid = cursor.getInt(cursor.getColumnIndex("tid"));
            this.incTax = (cursor.getInt(cursor.getColumnIndex("incTax")) != 0);
            this.pp = cursor.getDouble(cursor.getColumnIndex("pp"));
            this.sp = cursor.getDouble(cursor.getColumnIndex("sp"));
            this.isVisible = (cursor.getInt(cursor.getColumnIndex("isVisible")) == 1);
            this.quantity = 0.0D;
            this.finalPrice = this.sp;
        }
    }

    /**
     * Surrounding spaces are dropped, so " A1 " is stored as "A1". ServiceAdapter's filter
     * searches this trimmed code.
     */
    public final void setCode(String code) {
        this.code = code.trim();
    }

    public final void setName(String name) {
        this.name = name.trim();
    }

    protected final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public final int describeContents() {
        return 0;
    }

    public final String toString() {
        // sid is the id field and fp is finalPrice, not sp.
        return "Service{sid='" + this.id + "', code='" + this.code + "', name='" + this.name + "', fp='" + this.finalPrice + "'}";
    }

    /**
     * The write order is the format the Parcel constructor reads back.
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.code);
        parcel.writeString(this.name);
        parcel.writeString(this.pic);
        parcel.writeString(this.color);
        parcel.writeInt(this.tid);
        parcel.writeString(this.barcode);
        parcel.writeString(this.barcodeFormat);
        parcel.writeByte((byte) (this.incTax ? 1 : 0));
        parcel.writeDouble(this.pp);
        parcel.writeDouble(this.sp);
        parcel.writeDouble(this.finalPrice);
        parcel.writeByte((byte) (this.isVisible ? 1 : 0));
        parcel.writeDouble(this.quantity);
    }
}
