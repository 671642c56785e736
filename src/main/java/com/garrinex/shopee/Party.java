/*
 * Holds one party record and converts it between three forms: a Parcel for passing between Android
 * components, a Cursor row when reading, and ContentValues when writing. The six text fields go
 * through ShopRepository.encodeBase64 on the way into ContentValues and through decodeBase64 on
 * the way out of a Cursor, over the same column names, so the two methods work as a pair. The
 * Parcel constructor and writeToParcel must keep the same field order.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public final class Party implements Parcelable, Cloneable {

    /**
     * Stays -1 until readFromCursor or a Parcel sets it; toContentValues writes whatever is held,
     * -1 included.
     */
    int id = -1;
    String code = "";
    String name = "";
    String contact = "";
    String address = "";
    String email = "";
    String phone = "";
    int type = 0;
    boolean isVisible = true;

    public Party() {
    }

    /**
     * Trims each string, so a null argument throws NullPointerException; id keeps -1 and isVisible
     * keeps true.
     */
    public Party(String code, String name, String contact, String address, String email, String phone, int type) {
        this.code = code.trim();
        this.name = name.trim();
        this.contact = contact.trim();
        this.address = address.trim();
        this.email = email.trim();
        this.phone = phone.trim();
        this.type = type;
    }

    /**
     * Reads in the exact order writeToParcel writes; the final byte counts as visible when it is
     * non-zero.
     */
    public Party(Parcel in) {
        id = in.readInt();
        code = in.readString();
        name = in.readString();
        contact = in.readString();
        address = in.readString();
        email = in.readString();
        phone = in.readString();
        type = in.readInt();
        isVisible = in.readByte() != 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Party createFromParcel(Parcel in) {
            return new Party(in);
        }

        @Override
        public Party[] newArray(int size) {
            return new Party[size];
        }
    };

    /**
     * Each setter trims its input, so a null argument throws NullPointerException.
     */
    public void setCode(String code) {
        this.code = code.trim();
    }

    public void setName(String name) {
        this.name = name.trim();
    }

    public void setContact(String contact) {
        this.contact = contact.trim();
    }

    public void setAddress(String address) {
        this.address = address.trim();
    }

    public void setEmail(String email) {
        this.email = email.trim();
    }

    public void setPhone(String phone) {
        this.phone = phone.trim();
    }

    /**
     * Object.clone makes a shallow copy; every field is a primitive or an immutable String.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return "Party{" +
                " id='" + this.id + "'" +
                " name='" + this.name + "'" +
                " type='" + this.type + "'";
    }

    /**
     * Reads the row at the cursor's current position without moving the cursor, so the caller must
     * position it first. A null or empty cursor leaves every field unchanged. Only a stored 1
     * reads as visible.
     */
    public void readFromCursor(Cursor cursor) {
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                id = cursor.getInt(cursor.getColumnIndex("id"));
                code = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("code")));
                name = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("name")));
                contact = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("contact")));
                email = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("email")));
                phone = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("phone")));
                address = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("address")));
                type = cursor.getInt(cursor.getColumnIndex("type"));
                isVisible = cursor.getInt(cursor.getColumnIndex("isVisible")) == 1;
            }
        }
    }


    /**
     * id and type go in as ints and isVisible as a Boolean.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("code", ShopRepository.encodeBase64(code));
        values.put("name", ShopRepository.encodeBase64(name));
        values.put("contact", ShopRepository.encodeBase64(contact));
        values.put("address", ShopRepository.encodeBase64(address));
        values.put("email", ShopRepository.encodeBase64(email));
        values.put("phone", ShopRepository.encodeBase64(phone));
        values.put("type", type);
        values.put("isVisible", isVisible);

        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(code);
        parcel.writeString(name);
        parcel.writeString(contact);
        parcel.writeString(address);
        parcel.writeString(email);
        parcel.writeString(phone);
        parcel.writeInt(type);
        parcel.writeByte((byte) (isVisible ? 1 : 0));
    }

    /**
     * Values match the int kept in type: CLIENT 0, SUPPLIER 1, PARTNERS 2. toString returns the
     * label.
     */
    public enum PartyType {
        CLIENT("CLIENT", 0),SUPPLIER("SUPPLIER", 1),PARTNERS("PARTNERS", 2);

        private String label;
        int value;

        PartyType(String label, int value){
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
