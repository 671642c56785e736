/*
 * Holds one cart line: an item's identity, prices, discount and stock figures, built from a
 * catalog product (type 1), a service (type 2), a database cursor row, a Parcel, or the
 * eight-argument constructor. The unit price charged, finalPrice, is derived from sp, isDiscounted
 * and fdiscount by computeFinalPrice. Direct writes to those inputs do not update it, so callers
 * follow them with setSellingPrice or refreshFinalPrice. The Parcel constructor reads fields back
 * in the same order writeToParcel writes them, so a new field has to be added to both in the same
 * position.
 */
package com.garrinex.shopee;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public final class CartObj implements Parcelable, Cloneable {
    /**
     * Both stay -1 unless a source supplies them; the eight-argument constructor sets them to -1
     * explicitly.
     */
    int id = -1, cid = -1;
    /**
     * The factories set 1 for a catalog product and 2 for a service; a line built any other way
     * keeps 0.
     */
    int type = 0;
    String code = "", name = "", pic = "", color = "", cname = "", oname = "";
    double oval = 0.0f, tval = 0.0f;

    boolean incTax = true;
    String barcode = "";
    String barcodeFormat = "";

    /**
     * pp is the unit purchase price and sp the unit selling price. finalPrice is the unit price
     * after discount. fdiscount is the value the price computation reads, while discount is kept
     * alongside it and is what the editor's reset reads.
     */
    double pp = 0.0f, sp = 0.0f, finalPrice = 0.0f, discount = 0.0f, fdiscount = 0.0f;
    boolean isDiscounted = false, allowDiscount = false;
    double stock = 0.0f, minStock = 0.0f;
    boolean stockable = true, editable = true;
    double quantity = 0.0f;

    public CartObj() {

    }

    /**
     * code, name and cname are trimmed, so none of them may be null. fdiscount is copied from
     * discount before finalPrice is computed, so the discount passed in uses the fdiscount
     * encoding. Example: sp 100, discount 0.1 and isDiscounted true give finalPrice 90.
     */
    public CartObj(String code, String name, String cname, double pp, double sp, double discount, boolean isDiscounted, double quantity) {
        this.id = -1;

        this.code = code.trim();
        this.name = name.trim();
        this.cid = -1;

        this.cname = cname.trim();

        this.tval = 0;
        this.incTax = false;

        this.sp = sp;
        this.pp = pp;
        this.discount = discount;
        this.isDiscounted = isDiscounted;

        this.allowDiscount = false;
        this.stock = 1.0f;
        this.minStock = 0.0f;
        this.stockable = true;
        this.quantity = quantity;
        this.fdiscount = discount;

        // This runs last because it reads sp, isDiscounted and fdiscount, which must already be
        // set.
        this.finalPrice = computeFinalPrice();
    }

    public CartObj(Parcel in) {
        this.id = in.readInt();
        this.type = in.readInt();
        this.code = in.readString();
        this.name = in.readString();
        this.pic = in.readString();
        this.color = in.readString();
        this.cid = in.readInt();

        this.cname = in.readString();
        this.oname = in.readString();
        this.oval = in.readDouble();
        this.tval = in.readDouble();

        this.incTax = in.readByte() != 0;
        this.barcode = in.readString();
        this.barcodeFormat = in.readString();

        this.pp = in.readDouble();

        this.sp = in.readDouble();
        this.finalPrice = in.readDouble();
        this.discount = in.readDouble();

        this.fdiscount = in.readDouble();
        this.isDiscounted = in.readByte() != 0;
        this.allowDiscount = in.readByte() != 0;

        this.stock = in.readDouble();
        this.minStock = in.readDouble();
        this.stockable = in.readByte() != 0;
        this.editable = in.readByte() != 0;

        this.quantity = in.readDouble();
    }

    /**
     * Android looks up a static field named CREATOR to rebuild Parcelable objects, and it
     * delegates to the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {

        public final Object createFromParcel(Parcel in) {
            return new CartObj(in);
        }

        public final Object[] newArray(int size) {
            return new CartObj[size];
        }
    };

    /**
     * Reads the cursor's current row. A null or empty cursor leaves this object unchanged.
     * allowDiscount, minStock and editable are not loaded and keep their previous values.
     */
    public final void loadFromCursor(final Cursor cursor) {
        // Only the row count is checked; the cursor is never moved, so the caller must position it
        // on a row first.
        if (cursor == null || cursor.getCount() <= 0) {
            return;
        }

        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.type = cursor.getInt(cursor.getColumnIndex("type"));
        // code, name, cname and oname are stored Base64-encoded and are decoded here. pic, color
        // and the barcode fields are read as stored.
        this.code = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("code")));
        this.name = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("name")));
        this.pic = cursor.getString(cursor.getColumnIndex("pic"));
        this.color = cursor.getString(cursor.getColumnIndex("color"));
        this.cid = cursor.getInt(cursor.getColumnIndex("cid"));
        this.cname = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("cname")));
        this.oname = ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("oname")));
        this.oval = cursor.getDouble(cursor.getColumnIndex("oval"));
        this.tval = cursor.getDouble(cursor.getColumnIndex("tval"));

        this.incTax = cursor.getInt(cursor.getColumnIndex("incTax")) != 0;
        this.barcode = cursor.getString(cursor.getColumnIndex("barcode"));
        this.barcodeFormat = cursor.getString(cursor.getColumnIndex("barcodeFormat"));

        this.pp = cursor.getDouble(cursor.getColumnIndex("pp"));

        this.sp = cursor.getDouble(cursor.getColumnIndex("sp"));
        // The stored "fp" column is taken as is and not recomputed, so a saved price is kept even
        // if it no longer follows from sp and fdiscount.
        this.finalPrice = cursor.getDouble(cursor.getColumnIndex("fp"));
        this.discount = cursor.getDouble(cursor.getColumnIndex("discount"));

        this.fdiscount = cursor.getDouble(cursor.getColumnIndex("fdiscount"));
        this.isDiscounted = cursor.getInt(cursor.getColumnIndex("isDiscounted")) != 0;
        this.stock = cursor.getDouble(cursor.getColumnIndex("stock"));
        this.stockable = false;
        this.quantity = cursor.getDouble(cursor.getColumnIndex("quantity"));
    }

    /**
     * allowDiscount, minStock, stockable and editable are copied from the product's fields of the
     * same names.
     */
    public static CartObj fromCatalogItem(Product srcObj) {
        CartObj targetObj = new CartObj();
        targetObj.id = srcObj.productId;
        targetObj.type = 1;
        // Every string field read from the product is trimmed, so none of them may be null.
        targetObj.setCode(srcObj.productCode.trim());
        targetObj.setName(srcObj.productName.trim());
        targetObj.setPic(srcObj.picture.trim());
        targetObj.setColor(srcObj.color.trim());
        targetObj.cid = srcObj.categoryId;
        targetObj.incTax = srcObj.includesTax;
        targetObj.setBarcode(srcObj.barcode.trim());
        targetObj.barcodeFormat = srcObj.barcodeFormat.trim();
        targetObj.pp = srcObj.purchasePrice;
        // This computes finalPrice with isDiscounted still false, giving sp. The product's own
        // finalPrice then overwrites it a few lines below.
        targetObj.setSellingPrice(srcObj.sellingPrice);
        targetObj.discount = srcObj.discount;
        targetObj.fdiscount = srcObj.discount;
        targetObj.fdiscount = srcObj.discountValue;
        targetObj.isDiscounted = srcObj.discounted;
        targetObj.allowDiscount = srcObj.allowDiscount;
        targetObj.finalPrice = srcObj.finalPrice;

        targetObj.stock = srcObj.stock;
        targetObj.minStock = srcObj.minStock;
        targetObj.stockable = srcObj.stockable;
        targetObj.editable = srcObj.editable;
        targetObj.quantity = srcObj.quantity;
        return targetObj;
    }

    /**
     * Service lines leave cid, discount, fdiscount and isDiscounted at their defaults. stockable
     * is forced false.
     */
    public static CartObj fromSaleItem(Service srcObj) {
        CartObj targetObj = new CartObj();
        targetObj.id = srcObj.id;
        // Service lines are type 2; the editor hides the discount box for this type.
        targetObj.type = 2;
        targetObj.setCode(srcObj.code.trim());
        targetObj.setName(srcObj.name.trim());
        targetObj.setPic(srcObj.pic.trim());
        targetObj.setColor(srcObj.color.trim());
        targetObj.incTax = srcObj.incTax;
        targetObj.setBarcode(srcObj.barcode.trim());
        targetObj.barcodeFormat = srcObj.barcodeFormat.trim();
        targetObj.pp = srcObj.pp;
        targetObj.setSellingPrice(srcObj.sp);
        // This replaces the finalPrice that setSellingPrice computed from sp.
        targetObj.finalPrice = srcObj.finalPrice;

        targetObj.quantity = srcObj.quantity;
        // Stock is fixed at 99999 rather than taken from the service.
        targetObj.stock = 99999;
        targetObj.stockable = false;
        return targetObj;
    }

    /**
     * Both totals are per-unit price times quantity. Example: quantity 3 and finalPrice 12.5 give
     * a final total of 37.5.
     */
    public final double getPurchaseTotal() {
        return quantity * pp;
    }

    public final double getFinalTotal() {
        return quantity * finalPrice;
    }

    public final void setCode(String code) {
        this.code = code.trim();
    }

    public final void setName(String name) {
        this.name = name.trim();
    }

    private void setPic(String pic) {
        this.pic = pic.trim();
    }

    private void setColor(String color) {
        this.color = color.trim();
    }

    private void setBarcode(String barcode) {
        this.barcode = barcode.trim();
    }

    /**
     * Changing sp always recomputes finalPrice, so a discounted line keeps its discount applied to
     * the new price.
     */
    public final void setSellingPrice(double price) {
        this.sp = price;
        this.finalPrice = computeFinalPrice();
    }

    /**
     * Used after isDiscounted or fdiscount has been written directly, as the editor does.
     */
    public final void refreshFinalPrice() {
        this.finalPrice = computeFinalPrice();
    }

    private double computeFinalPrice() {
        if (isDiscounted) {
            return computeDiscountedPrice();
        } else {
            return this.sp;
        }
    }

    /**
     * fdiscount is read in three ranges. A negative value is a fixed amount off: sp 200 and -15
     * give 185. A value from 0 to 1 is a fraction off: sp 200 and 0.25 give 150. Anything above 1
     * leaves sp unchanged.
     */
    private double computeDiscountedPrice() {
        if (this.fdiscount < 0.0f) {
            return (this.sp + this.fdiscount);
        } else if (this.fdiscount >= 0.0f && this.fdiscount <= 1.0f) {
            return (this.sp * (1.0f - this.fdiscount));
        }
        return this.sp;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public final String toString() {
        return "CartObj{" +
                "id='" + id + "', " +
                "code='" + code + "', " +
                "name='" + name + "', " +
                "qty='" + quantity + "', " +
                "pp='" + pp + "', " +
                "sp='" + sp + "', " +
                "fp='" + finalPrice + "'" +
                '}';
    }

    @Override
    public final int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int flags) {
        // The order here is the read order of the Parcel constructor; both must change together.
        parcel.writeInt(this.id);
        parcel.writeInt(this.type);
        parcel.writeString(this.code);
        parcel.writeString(this.name);
        parcel.writeString(this.pic);
        parcel.writeString(this.color);
        parcel.writeInt(this.cid);
        parcel.writeString(this.cname);
        parcel.writeString(this.oname);
        parcel.writeDouble(this.oval);
        parcel.writeDouble(this.tval);

        parcel.writeInt((byte) (this.incTax ? 1 : 0));
        parcel.writeString(this.barcode);
        parcel.writeString(this.barcodeFormat);
        parcel.writeDouble(this.pp);
        parcel.writeDouble(this.sp);
        parcel.writeDouble(this.finalPrice);

        parcel.writeDouble(this.discount);
        parcel.writeDouble(this.fdiscount);
        parcel.writeByte((byte) (this.isDiscounted ? 1 : 0));
        parcel.writeByte((byte) (this.allowDiscount ? 1 : 0));
        parcel.writeDouble(this.stock);

        parcel.writeDouble(this.minStock);
        parcel.writeByte((byte) (this.stockable ? 1 : 0));
        parcel.writeByte((byte) (this.editable ? 1 : 0));
        parcel.writeDouble(this.quantity);
    }
}
