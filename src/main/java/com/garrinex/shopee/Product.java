/*
 * Holds one product record and keeps its shown price, finalPrice, in step with the selling price
 * and the discount. It loads from a database Cursor row and writes back out as ContentValues. It
 * also moves between Android components as a Parcel, and the Parcel constructor and writeToParcel
 * must read and write fields in the same order. finalPrice is derived, not stored: the setters for
 * sellingPrice, discount and discounted each recompute it through calculatePrice, and
 * loadFromCursor does so after reading a row.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public final class Product implements Parcelable, Cloneable {
    @SuppressWarnings("unused")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
    int productId;
    String productCode;
    String productName;
    String description;
    String picture;
    String color;
    int categoryId;
    int taxId;
    private int brandId;
    String barcode;
    String barcodeFormat;
    boolean includesTax;
    double purchasePrice;
    double sellingPrice;
    /**
     * Derived from sellingPrice, discounted and discountValue by calculatePrice; it is never read
     * from the database.
     */
    double finalPrice;
    double discount;
    /**
     * Copy of discount, refreshed by setDiscount and loadFromCursor; getDiscountedPrice reads this
     * copy rather than discount.
     */
    double discountValue;
    boolean discounted;
    boolean allowDiscount;
    boolean visible;
    double stock;
    double minStock;
    boolean stockable;
    private boolean favorite;
    boolean editable;
    /**
     * Carried through parcels only; toContentValues and loadFromCursor do not touch it.
     */
    double quantity;

    /**
     * Ids start at -1 and text fields at the empty string, so a new product can go straight to
     * toContentValues or getView without null text.
     */
    public Product() {
        this.productId = -1;
        this.productCode = "";
        this.productName = "";
        this.description = "";
        this.picture = "";
        this.color = "";
        this.categoryId = -1;
        this.taxId = -1;
        this.brandId = -1;
        this.barcode = "";
        this.barcodeFormat = "";
        this.includesTax = true;
        this.purchasePrice = 0;
        this.sellingPrice = 0;
        this.finalPrice = 0;
        this.discount = 0;
        this.discountValue = 0;
        this.discounted = false;
        this.allowDiscount = false;
        this.visible = true;
        this.stock = 0;
        this.minStock = 0;
        this.stockable = true;
        this.favorite = false;
        this.editable = true;
        quantity = 0;
    }

    /**
     * Sets the same defaults as the no-argument constructor, then overwrites every field from the
     * parcel.
     */
    public Product(Parcel parcel) {
        this.productId = -1;
        this.productCode = "";
        this.productName = "";
        this.description = "";
        this.picture = "";
        this.color = "";
        this.categoryId = -1;
        this.taxId = -1;
        this.brandId = -1;
        this.barcode = "";
        this.barcodeFormat = "";
        this.includesTax = true;
        this.purchasePrice = 0;
        this.sellingPrice = 0;
        this.finalPrice = 0;
        this.discount = 0;
        this.discountValue = 0;
        this.discounted = false;
        this.allowDiscount = false;
        this.visible = true;
        this.stock = 0;
        this.minStock = 0;
        this.stockable = true;
        this.favorite = false;
        this.editable = true;
        quantity = 0;
        // Must follow writeToParcel's order exactly: an int, five strings, three ints, two
        // strings, one byte flag, five doubles, three byte flags, two doubles, three byte flags,
        // then a double. Any mismatch shifts every later field.
        productId = parcel.readInt();
        productCode = parcel.readString();
        productName = parcel.readString();
        description = parcel.readString();
        picture = parcel.readString();
        color = parcel.readString();
        categoryId = parcel.readInt();
        taxId = parcel.readInt();
        brandId = parcel.readInt();
        barcode = parcel.readString();
        barcodeFormat = parcel.readString();
        includesTax = parcel.readByte() != 0;
        purchasePrice = parcel.readDouble();
        sellingPrice = parcel.readDouble();
        finalPrice = parcel.readDouble();
        discount = parcel.readDouble();
        discountValue = parcel.readDouble();
        discounted = parcel.readByte() != 0;
        allowDiscount = parcel.readByte() != 0;
        visible = parcel.readByte() != 0;
        stock = parcel.readDouble();
        minStock = parcel.readDouble();
        stockable = parcel.readByte() != 0;
        favorite = parcel.readByte() != 0;
        editable = parcel.readByte() != 0;
        quantity = parcel.readDouble();
    }

    /**
     * Uses the discounted price when a discount applies, for example selling 50 at 20% off gives a
     * finalPrice of 40, and with purchasePrice 30 the profit is 10.
     */
    public final double getProfit() {
        return finalPrice - purchasePrice;
    }

    public final void setSellingPrice(double sp) {
        this.sellingPrice = sp;
        // Recompute at once so that finalPrice never shows the old selling price.
        finalPrice = calculatePrice();
    }

    public final void loadFromCursor(Cursor c) {
        // A null or empty cursor leaves every field as it was. Otherwise the method reads whatever
        // row the cursor currently points at, so the caller must position it first.
        if (c != null && c.getCount() > 0) {
            productId = c.getInt(c.getColumnIndex("id"));
            // Code, name and description go through ShopRepository.encodeBase64 in toContentValues
            // and come back through decodeBase64 here. These columns must stay paired between the
            // two methods.
            productCode = ShopRepository.decodeBase64(c.getString(c.getColumnIndex("code"))).trim();
            productName = ShopRepository.decodeBase64(c.getString(c.getColumnIndex("name"))).trim();
            description = ShopRepository.decodeBase64(c.getString(c.getColumnIndex("description"))).trim();
            picture = c.getString(c.getColumnIndex("pic")).trim();
            color = c.getString(c.getColumnIndex("color")).trim();
            categoryId = c.getInt(c.getColumnIndex("cid"));
            barcode = c.getString(c.getColumnIndex("barcode")).trim();
            barcodeFormat = c.getString(c.getColumnIndex("barcodeFormat")).trim();
            taxId = c.getInt(c.getColumnIndex("tid"));
            includesTax = c.getInt(c.getColumnIndex("incTax")) != 0;
            purchasePrice = c.getDouble(c.getColumnIndex("pp"));
            sellingPrice = c.getDouble(c.getColumnIndex("sp"));
            // A provisional value; finalPrice is recomputed at the end once the discount flags are
            // known.
            finalPrice = sellingPrice;
            discount = c.getDouble(c.getColumnIndex("discount"));
            discountValue = discount;
            discounted = c.getInt(c.getColumnIndex("isDiscounted")) != 0;
            allowDiscount = c.getInt(c.getColumnIndex("allowDiscount")) != 0;
            visible = c.getInt(c.getColumnIndex("isVisible")) != 0;
            stock = c.getDouble(c.getColumnIndex("stock"));
            minStock = c.getDouble(c.getColumnIndex("min_stock"));
            stockable = c.getInt(c.getColumnIndex("isStockable")) != 0;
            favorite = c.getInt(c.getColumnIndex("isFavorite")) != 0;
            editable = c.getInt(c.getColumnIndex("isEditable")) != 0;
            discountValue = discount;
            // Runs last because calculatePrice needs sellingPrice, discounted and discountValue to
            // be loaded first.
            finalPrice = calculatePrice();
        }
    }

    public final void setProductCode(String code) {
        // Trims the input; a null code throws NullPointerException.
        this.productCode = code.trim();
    }

    public final void setDiscounted(boolean discounted) {
        this.discounted = discounted;
        finalPrice = calculatePrice();
    }

    /**
     * With discounted false the discount is ignored entirely, even if it is non-zero.
     */
    final double calculatePrice() {
        if (discounted) {
            return getDiscountedPrice();
        }
        return sellingPrice;
    }

    /**
     * Keeps discount and discountValue equal and refreshes finalPrice.
     */
    public final void setDiscount(double discount) {
        this.discount = discount;
        discountValue = discount;
        finalPrice = calculatePrice();
    }

    public final void setProductName(String name) {
        this.productName = name.trim();
    }

    // A negative discount is an absolute reduction, a value in [0, 1) a fractional one.
    public final double getDiscountedPrice() {
        // With a selling price of 50, a discountValue of -5 gives 45 and a discountValue of 0.2
        // gives 40.
        if (discountValue < 0) {
            return sellingPrice + discountValue;
        }
        if (discountValue >= 0 && discountValue < 1) {
            return sellingPrice * (1 - discountValue);
        }
        // A value of 1 or more falls through here and leaves the price at sellingPrice, for
        // example 50 stays 50.
        return sellingPrice;
    }

    public final void setDescription(String description) {
        this.description = description.trim();
    }

    /**
     * Object.clone makes a field-by-field copy, so the copy shares the same String instances.
     */
    protected final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Holds only the stored columns. finalPrice and discountValue are rebuilt by loadFromCursor
     * from sp, discount and isDiscounted, and booleans are stored as 1 or 0.
     */
    public final ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", productId);
        cv.put("code", ShopRepository.encodeBase64(productCode));
        cv.put("name", ShopRepository.encodeBase64(productName));
        cv.put("description", ShopRepository.encodeBase64(description));
        cv.put("pic", picture);
        cv.put("color", color);
        cv.put("cid", categoryId);
        cv.put("barcode", barcode);
        cv.put("barcodeFormat", barcodeFormat);
        cv.put("tid", taxId);
        cv.put("incTax", includesTax ? 1 : 0);
        cv.put("pp", purchasePrice);
        cv.put("sp", sellingPrice);
        cv.put("discount", discount);
        cv.put("isDiscounted", discounted ? 1 : 0);
        cv.put("allowDiscount", allowDiscount ? 1 : 0);
        cv.put("isVisible", visible ? 1 : 0);
        cv.put("stock", stock);
        cv.put("min_stock", minStock);
        cv.put("isStockable", stockable ? 1 : 0);
        cv.put("isFavorite", favorite ? 1 : 0);
        cv.put("isEditable", editable ? 1 : 0);
        return cv;
    }

    public final void setBarcode(String barcode) {
        this.barcode = barcode.trim();
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    public final int describeContents() {
        return 0;
    }

    public final void setBarcodeFormat(String barcodeFormat) {
        this.barcodeFormat = barcodeFormat.trim();
    }

    /**
     * Includes only the id, code, name, selling price and category id.
     */
    public final String toString() {
        return "Product{pid='" + productId +
                "', code='" + productCode +
                "', name='" + productName +
                "', sp='" + sellingPrice +
                "', cid='" + categoryId + "'}";
    }

    /**
     * Booleans are written as one byte each, 1 or 0, which the Parcel constructor reads back with
     * != 0.
     */
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.productId);
        dest.writeString(this.productCode);
        dest.writeString(this.productName);
        dest.writeString(this.description);
        dest.writeString(this.picture);
        dest.writeString(this.color);
        dest.writeInt(this.categoryId);
        dest.writeInt(this.taxId);
        dest.writeInt(this.brandId);
        dest.writeString(this.barcode);
        dest.writeString(this.barcodeFormat);
        dest.writeByte(includesTax ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.purchasePrice);
        dest.writeDouble(this.sellingPrice);
        dest.writeDouble(this.finalPrice);
        dest.writeDouble(this.discount);
        dest.writeDouble(this.discountValue);
        dest.writeByte(discounted ? (byte) 1 : (byte) 0);
        dest.writeByte(allowDiscount ? (byte) 1 : (byte) 0);
        dest.writeByte(visible ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.stock);
        dest.writeDouble(this.minStock);
        dest.writeByte(stockable ? (byte) 1 : (byte) 0);
        dest.writeByte(favorite ? (byte) 1 : (byte) 0);
        dest.writeByte(editable ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.quantity);
    }
}
