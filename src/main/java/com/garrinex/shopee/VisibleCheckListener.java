/*
 * Saves the visibility switch of an open product card by writing isVisible as 1 or 0 for the
 * product id. Only after a successful write does it update the in-memory Product and requery the
 * list.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.widget.CompoundButton;
import android.widget.Switch;

final class VisibleCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ProductsFragment fragment;
    final int productId;
    final Switch visibleSwitch;
    final Product product;
    final int position;

    VisibleCheckListener(ProductsFragment fragment, int productId, Switch visibleSwitch, Product product, int position) {
        this.fragment = fragment;
        this.productId = productId;
        this.visibleSwitch = visibleSwitch;
        this.product = product;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("isVisible", isChecked ? 1 : 0);
        if(!((MainActivity)fragment.getActivity()).database.updateById(fragment.tableName, contentValues, this.productId)) {
            ((MainActivity)fragment.getActivity()).showMessageDialog(fragment.getString(R.string.error), fragment.getString(R.string.edit_error));
            // setChecked fires this listener again with the previous value, so that value is
            // written once more.
            visibleSwitch.setChecked(!isChecked);
        }
        else {
            // Set only after the write succeeds, so a failed toggle leaves the product unchanged.
            product.visible = isChecked;
            fragment.reloadList();
        }
    }
}
