/*
 * Holds one sale: its order number, totals, client details, user, payment state and a type code.
 * The same fields travel three ways. writeToParcel and the Parcel constructor copy them in one
 * fixed order, toContentValues turns them into named columns for storage, and loadFromCursor reads
 * those columns back. toString reuses the column map, and toValuesWithoutId hands that map out
 * with the id key removed.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sale record passed between components as a Parcel and stored as ContentValues. Client text
 * fields, infos and userName are Base64-encoded through ShopRepository only in stored form. The
 * parcel carries them as plain strings.
 */
public final class SalesInfos implements Parcelable, Cloneable {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(Parcel parcel) {
            return new SalesInfos(parcel);
        }

        @Override
        public final Object[] newArray(int size) {
            return new SalesInfos[size];
        }
    };
    String clientAdr = "";
    String clientId = "";
    String clientName = "";
    int clientType = 0;
    String clientPhone = "";
    /**
     * Starts at -1, and only the Parcel constructor and loadFromCursor set it to another value.
     */
    private int id = -1;
    String infos = "";
    boolean isPaid = false;
    double grandTotal = 0;
    int payMethod = 0;
    private double paid = 0.0D;
    private String payInfos = "";
    String orderNum = "";
    private int state = 0;
    /**
     * The default constructor sets this in seconds, not milliseconds.
     */
    long timestamp;
    int type;
    String userId;
    String userName;
    double subTotal = 0.0D;

    public SalesInfos() {
        this.userId = "";
        this.userName = "";
        this.type = 0;
        // Dividing by 1000 turns the millisecond clock into whole seconds and drops the remainder,
        // so 12345999 ms becomes 12345.
        this.timestamp = System.currentTimeMillis() / 1000L;
    }

    public SalesInfos(Parcel parcel) {
        boolean paidFlag = false;
        this.userId = "";
        this.userName = "";
        this.type = 0;
        // Field order and types must match writeToParcel exactly, ending with type. Reading one
        // field out of order shifts every field after it.
        this.id = parcel.readInt();
        this.timestamp = parcel.readLong();
        this.orderNum = parcel.readString();
        this.subTotal = parcel.readDouble();
        this.grandTotal = parcel.readDouble();
        this.clientId = parcel.readString();
        this.clientName = parcel.readString();
        this.clientPhone = parcel.readString();
        this.clientAdr = parcel.readString();
        this.clientType = parcel.readInt();
        this.infos = parcel.readString();
        this.userId = parcel.readString();
        this.userName = parcel.readString();
        if (parcel.readByte() != 0) {
            paidFlag = true;
        }
        this.isPaid = paidFlag;
        this.state = parcel.readInt();
        this.payMethod = parcel.readInt();
        this.payInfos = parcel.readString();
        this.paid = parcel.readDouble();
        this.type = parcel.readInt();
    }

    /**
     * Starts a sale with zero totals, id -1 and clientType 0. The user fields stay empty, and the
     * payment fields keep their declared defaults: unpaid, state 0, payMethod 0 and paid 0.
     */
    public SalesInfos(String orderNum, long timestamp, String clientId,
                     String clientName, String clientPhone,
                     String clientAdr, String infos) {
        this.userId = "";
        this.userName = "";
        this.type = 0;
        this.id = -1;
        this.orderNum = orderNum;
        this.timestamp = timestamp;
        this.subTotal = 0;
        this.grandTotal = 0;
        this.clientId = clientId;
        this.clientName = clientName;
        this.clientPhone = clientPhone;
        this.clientAdr = clientAdr;
        this.clientType = 0;
        this.infos = infos;
        this.type = 0;
    }

    /**
     * Column names here must match the ones read in loadFromCursor. Only the client fields, infos
     * and userName are encoded, while orderNum, userId and payInfos go in as given.
     */
    private ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", Integer.valueOf(this.id));
        values.put("orderNum", this.orderNum);
        values.put("timestamp", Long.valueOf(this.timestamp));
        values.put("subTotal", Double.valueOf(this.subTotal));
        values.put("grandTotal", Double.valueOf(this.grandTotal));
        values.put("clientId", ShopRepository.encodeBase64(this.clientId));
        values.put("clientName", ShopRepository.encodeBase64(this.clientName));
        values.put("clientPhone", ShopRepository.encodeBase64(this.clientPhone));
        values.put("clientAdr", ShopRepository.encodeBase64(this.clientAdr));
        values.put("clientType", Integer.valueOf(this.clientType));
        values.put("infos", ShopRepository.encodeBase64(this.infos));
        values.put("userId", this.userId);
        values.put("userName", ShopRepository.encodeBase64(this.userName));
        // Stored as a Boolean value, and loadFromCursor treats the column as true only when it
        // holds 1.
        values.put("isPaid", Boolean.valueOf(this.isPaid));
        values.put("state", Integer.valueOf(this.state));
        values.put("payMethod", Integer.valueOf(this.payMethod));
        values.put("payInfos", this.payInfos);
        values.put("paid", Double.valueOf(this.paid));
        values.put("type", Integer.valueOf(this.type));
        return values;
    }

    /**
     * Builds the full map and then drops the id key, so the result carries every column except id.
     * The object's own id field is left as it is.
     */
    public final ContentValues toValuesWithoutId() {
        ContentValues values = toContentValues();
        values.remove("id");
        return values;
    }

    public final void loadFromCursor(Cursor cursor) {
        // A null or empty cursor leaves every field unchanged. Otherwise values come from the
        // cursor's current row, which the caller must have positioned.
        if ((cursor != null) && (cursor.getCount() > 0)) {
            this.id = cursor.getInt(cursor.getColumnIndex("id"));
            this.orderNum = cursor.getString(cursor.getColumnIndex("orderNum"));
            this.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            this.subTotal = cursor.getDouble(cursor.getColumnIndex("subTotal"));
            this.grandTotal = cursor.getDouble(cursor.getColumnIndex("grandTotal"));
            // Each decode here mirrors an encode in toContentValues, so the same fields must be
            // changed together in both methods.
            this.clientId = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("clientId")));
            this.clientName = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("clientName")));
            this.clientPhone = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("clientPhone")));
            this.clientAdr = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("clientAdr")));
            this.clientType = cursor.getInt(cursor.getColumnIndex("clientType"));
            this.infos = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("infos")));
            this.userId = cursor.getString(cursor.getColumnIndex("userId"));
            this.userName = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("userName")));
            this.isPaid = cursor.getInt(cursor.getColumnIndex("isPaid")) == 1;
            this.state = cursor.getInt(cursor.getColumnIndex("state"));
            this.payMethod = cursor.getInt(cursor.getColumnIndex("payMethod"));
            this.payInfos = cursor.getString(cursor.getColumnIndex("payInfos"));
            this.paid = cursor.getDouble(cursor.getColumnIndex("paid"));
            this.type = cursor.getInt(cursor.getColumnIndex("type"));
        }
    }

    /**
     * This is a shallow copy, but all fields are primitives or Strings, so the clone shares no
     * mutable state with the original.
     */
    protected final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public final int describeContents() {
        return 0;
    }

    public final String toString() {
        // Because it prints the column map, the client fields, infos and userName appear
        // Base64-encoded here rather than as plain text.
        return "SalesInfos{ " + toContentValues().toString() + " }";
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        // The order of these writes is the format the Parcel constructor reads back, so a new
        // field must be added at the same place in both.
        parcel.writeInt(this.id);
        parcel.writeLong(this.timestamp);
        parcel.writeString(this.orderNum);
        parcel.writeDouble(this.subTotal);
        parcel.writeDouble(this.grandTotal);
        parcel.writeString(this.clientId);
        parcel.writeString(this.clientName);
        parcel.writeString(this.clientPhone);
        parcel.writeString(this.clientAdr);
        parcel.writeInt(this.clientType);
        parcel.writeString(this.infos);
        parcel.writeString(this.userId);
        parcel.writeString(this.userName);
        parcel.writeByte((byte) (this.isPaid ? 1 : 0));
        parcel.writeInt(this.state);
        parcel.writeInt(this.payMethod);
        parcel.writeString(this.payInfos);
        parcel.writeDouble(this.paid);
        parcel.writeInt(this.type);
    }
}
