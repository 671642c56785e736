/*
 * Models one discount or tax line that is either a percentage, with value as a fraction of a base,
 * or a fixed amount, chosen by the type code matched against AmountType. computeAmount caches its
 * result in computedAmount, which then travels with the object through the Parcel. Instances are
 * rebuilt from a Parcel through CREATOR, whose read order mirrors writeToParcel, or filled from a
 * database row by loadFromCursor, which decodes the stored name through ShopRepository. isSameAs
 * and toString both branch on or compare the same type code.
 */
package com.garrinex.shopee;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * Cloning is shallow, but every field is a primitive or an immutable String, so a clone can be
 * changed without touching the original.
 */
public final class Discount implements Parcelable, Cloneable {
    /**
     * CREATOR delegates to the Parcel constructor, so adding a field means changing that
     * constructor and writeToParcel in the same order.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(Parcel parcel) {
            return new Discount(parcel);
        }

        @Override
        public final Object[] newArray(int size) {
            return new Discount[size];
        }
    };
    String orderNum;
    double computedAmount;
    double value;
    boolean isEditable;
    boolean isIncluded;
    boolean isTax;
    int id;
    String name;
    int type;
    long time;
    boolean isTaxable;

    /**
     * Type 1 is VAL, so a fresh discount with value 0 computes to 0 whatever the base.
     */
    public Discount() {
        this.id = -1;
        this.name = "";
        this.value = 0.0D;
        this.type = 1;
        this.isTax = false;
        this.isTaxable = false;
        this.computedAmount = 0.0D;
        this.time = 0L;
        this.orderNum = "";
        this.isIncluded = false;
        this.isEditable = true;
    }

    public Discount(Parcel parcel) {
        this.id = -1;
        this.name = "";
        this.value = 0.0D;
        this.type = 1;
        this.isTax = false;
        this.isTaxable = false;
        this.computedAmount = 0.0D;
        this.time = 0L;
        this.orderNum = "";
        this.isIncluded = false;
        this.isEditable = true;
        // Reads must follow the exact order and types of writeToParcel, because one mismatch
        // shifts every later field. Every default set above is overwritten here.
        this.id = parcel.readInt();
        this.name = parcel.readString();
        this.value = parcel.readDouble();
        this.type = parcel.readInt();
        this.isTax = parcel.readByte() != 0;
        this.isTaxable = parcel.readByte() != 0;
        this.computedAmount = parcel.readDouble();
        this.time = parcel.readLong();
        this.orderNum = parcel.readString();
        this.isIncluded = parcel.readByte() != 0;
        this.isEditable = parcel.readByte() != 0;
    }

    /**
     * id, isTaxable, computedAmount, isIncluded and isEditable keep their defaults.
     */
    public Discount(String name, double value, int type, boolean isTax, long time, String orderNum) {
        this.id = -1;
        this.name = "";
        this.value = 0.0D;
        this.type = 1;
        this.isTax = false;
        this.isTaxable = false;
        this.computedAmount = 0.0D;
        this.time = 0L;
        this.orderNum = "";
        this.isIncluded = false;
        this.isEditable = true;
        this.id = -1;
        this.name = name;
        this.value = value;
        this.type = type;
        this.isTax = isTax;
        this.time = time;
        this.orderNum = orderNum;
    }

    /**
     * For PERC the value is a fraction, so base 200 with value 0.15 gives 30. Any other type code
     * returns value unchanged and ignores base. Either way the result is also kept in
     * computedAmount.
     */
    public final double computeAmount(double base) {
        if (this.type == AmountType.PERC.typeValue) {
            this.computedAmount = (base * this.value);
            return this.computedAmount;
        }
        this.computedAmount = this.value;
        return this.computedAmount;
    }

    /**
     * time, orderNum and computedAmount are not read, so they keep their previous values.
     */
    public final void loadFromCursor(Cursor cursor) {
        // A null or empty cursor leaves the object unchanged. Otherwise the cursor's current row
        // is read, so the caller must have moved it onto a row first.
        if ((cursor != null) && (cursor.getCount() > 0)) {
            this.id = cursor.getInt(cursor.getColumnIndex("id"));
            this.name = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("name")));
            this.value = cursor.getDouble(cursor.getColumnIndex("value"));
            this.type = cursor.getInt(cursor.getColumnIndex("type"));
            this.isTax = (cursor.getInt(cursor.getColumnIndex("isTax")) != 0);
            this.isTaxable = (cursor.getInt(cursor.getColumnIndex("isTaxable")) != 0);
            this.isIncluded = (cursor.getInt(cursor.getColumnIndex("isIncluded")) != 0);
            this.isEditable = (cursor.getInt(cursor.getColumnIndex("isEditable")) != 0);
        }
    }

    /**
     * Names compare case-insensitively, so "VIP" matches "vip". Value must be an exactly equal
     * double and the type codes must match, while id, isTax and the other flags are ignored.
     */
    public final boolean isSameAs(Discount other) {
        return (this.name.toLowerCase().equals(other.name.toLowerCase())) && (this.value == other.value) && (this.type == other.type);
    }

    protected final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public final int describeContents() {
        return 0;
    }

    public final String toString() {
        if (this.type == AmountType.PERC.typeValue) {
            // Shows the fraction as a percent with two decimals, rounded half-even:
            // 0.125 shows as "12.50%".
            BigDecimal percent = new BigDecimal(this.value * 100.0D).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            return this.name + " (" + percent.toString() + "%)";
        }
        // Non-percentage values print as the raw double, so a value of 5 shows as "Name (5.0)".
        return this.name + " (" + this.value + ")";
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.name);
        parcel.writeDouble(this.value);
        parcel.writeInt(this.type);
        parcel.writeByte((byte) (this.isTax ? 1 : 0));
        parcel.writeByte((byte) (this.isTaxable ? 1 : 0));
        parcel.writeDouble(this.computedAmount);
        parcel.writeLong(this.time);
        parcel.writeString(this.orderNum);
        parcel.writeByte((byte) (this.isIncluded ? 1 : 0));
        parcel.writeByte((byte) (this.isEditable ? 1 : 0));
    }

    /**
     * Maps each amount kind to the int code held in Discount.type and to the text code that
     * toString returns.
     */
    public enum AmountType {
        /**
         * The int codes are what Discount.type is compared against.
         */
        PERC("PERC", 0), VAL("VAL", 1);

        private String code;
        int typeValue;

        AmountType(String code, int type) {
            this.code = code;
            this.typeValue = type;
        }

        public final String toString() {
            return this.code;
        }
    }
}
