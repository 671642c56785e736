/*
 * Holds one product category and converts it between a Parcel, a ContentValues row for writing and
 * a Cursor row for reading. Code, name and description pass through ShopRepository's Base64
 * helpers on the way into and out of the database, while the other fields are stored unchanged.
 * Booleans become 1 or 0 in both rows and parcels.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public final class Category implements Parcelable, Cloneable {
    int categoryId;
    String code;
    String name;
    String description;
    boolean visible;

    private String picture;
    private String color;
    private int taxId;
    private String barcode;
    private boolean includeTax;
    private boolean favorite;

    public Category() {
        categoryId = -1;
        code = "";
        name = "";
        description = "";
        picture = "";
        color = "";
        barcode = "";
        taxId = -1;
        includeTax = true;
        visible = true;
        favorite = false;
    }

    public Category(Parcel in) {
        categoryId = -1;
        code = "";
        name = "";
        description = "";
        picture = "";
        color = "";
        barcode = "";
        taxId = -1;
        includeTax = true;
        visible = true;
        favorite = false;

        // Reads fields in exactly the order writeToParcel writes them; changing the order on one
        // side only shifts every later value.
        categoryId = in.readInt();
        code = in.readString();
        name = in.readString();
        description = in.readString();
        picture = in.readString();
        color = in.readString();
        barcode = in.readString();
        taxId = in.readInt();
        includeTax = in.readByte() != 0;
        visible = in.readByte() != 0;
        favorite = in.readByte() != 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    /**
     * Column names must match those loadFromCursor reads; the id is included even when it is -1.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        cv.put("id", categoryId);
        cv.put("code", ShopRepository.encodeBase64(code));
        cv.put("name", ShopRepository.encodeBase64(name));
        cv.put("description", ShopRepository.encodeBase64(description));
        cv.put("pic", picture);
        cv.put("color", color);
        cv.put("barcode", barcode);
        cv.put("tid", taxId);
        cv.put("incTax", includeTax ? 1 : 0);
        cv.put("isVisible", visible ? 1 : 0);
        cv.put("isFavorite", favorite ? 1 : 0);

        return cv;
    }

    /**
     * Reads whatever row the cursor already points at and never moves it; a null or empty cursor
     * leaves all fields as they were.
     */
    public void loadFromCursor(Cursor c) {
        if (c != null && c.getCount() > 0) {
            categoryId = c.getInt(c.getColumnIndex("id"));
            code = ShopRepository.decodeBase64(c.getString(c.getColumnIndex("code")));
            name = ShopRepository.decodeBase64(c.getString(c.getColumnIndex("name")));
            description = ShopRepository.decodeBase64(c.getString(c.getColumnIndex("description")));
            picture = c.getString(c.getColumnIndex("pic"));
            color = c.getString(c.getColumnIndex("color"));
            barcode = c.getString(c.getColumnIndex("barcode"));
            taxId = c.getInt(c.getColumnIndex("tid"));
            // incTax accepts any nonzero value while isVisible and isFavorite need exactly 1, so a
            // stored 2 gives includeTax true but visible false.
            includeTax = c.getInt(c.getColumnIndex("incTax")) != 0;
            visible = c.getInt(c.getColumnIndex("isVisible")) == 1;
            favorite = c.getInt(c.getColumnIndex("isFavorite")) == 1;
        }
    }

    /**
     * Setters trim, so "  A1 " is stored as "A1"; a null argument throws.
     */
    public void setCode(String categoryCode) {
        code = categoryCode.trim();
    }

    public void setName(String categoryName) {
        name = categoryName.trim();
    }

    public void setDescription(String categoryDescription) {
        description = categoryDescription.trim();
    }

    /**
     * Object.clone copies field by field, and every field is a primitive or an immutable String,
     * so changing the copy leaves the original untouched.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Gives "Drinks [D1]", or "Drinks " with a trailing space when the code is empty.
     */
    @Override
    public String toString() {
        String retStr = "";

        retStr = name + " "
                + ((code.length() > 0) ? "[" + code + "]" : "");

        return retStr;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(categoryId);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(picture);
        dest.writeString(color);
        dest.writeString(barcode);
        dest.writeInt(taxId);
        dest.writeByte((byte) (includeTax ? 1 : 0));
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (favorite ? 1 : 0));
    }
}
