/*
 * Holds one user record, with id, code, name, type and active flag. It converts the record to and
 * from a database row and a Parcel. Name and code are stored Base64-encoded through ShopRepository
 * and decoded on read, while the Parcel carries them as plain strings. A uid of -1 marks a user
 * not yet read from a row.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public final class User implements Parcelable, Cloneable {
    int uid = -1;
    String name = "";
    String code = "";
    int type = 0;
    boolean active = false;

    public User() {
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Fields are read in writeToParcel's order: uid, code, name, type, active.
     */
    public User(Parcel in) {
        uid = in.readInt();
        code = in.readString();
        name = in.readString();
        type = in.readInt();
        active = in.readByte() != 0;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // The id is always included, so a new user is written with id -1.
        values.put("id", uid);
        values.put("code", ShopRepository.encodeBase64(code));
        values.put("name", ShopRepository.encodeBase64(name));
        values.put("type", type);
        values.put("isActive", (active ? 1 : 0));

        return values;
    }

    /**
     * Reads the cursor's current row, so the caller must move it to a row first. A null or empty
     * cursor leaves the fields unchanged.
     */
    public void readFromCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() <= 0) return;

        uid = cursor.getInt(cursor.getColumnIndex("id"));
        code = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("code")));
        name = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("name")));
        type = cursor.getInt(cursor.getColumnIndex("type"));
        // Only the value 1 counts as active.
        active = (cursor.getInt(cursor.getColumnIndex("isActive")) == 1 ? true : false);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeByte((byte) (active ? 1 : 0));
    }

    @Override
    public String toString() {
        return "User{uid='" + uid + "', code='" + code + "', name='" + name + "', type='" + type + "'}";
    }
}
