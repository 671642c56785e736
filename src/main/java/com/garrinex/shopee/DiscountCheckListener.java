/*
 * Saves the discount switch of an open product card and then updates that card in place. Each
 * toggle writes the isDiscounted column for the product id and sets the same flag on the in-memory
 * Product. If the write fails, the switch is turned back. If it succeeds, the card's discount and
 * profit labels are rewritten and the list is requeried.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

final class DiscountCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ProductsFragment fragment;
    final int productId;
    final Product product;
    final Switch discountSwitch;
    final View card;
    final double discountedPrice;
    final int position;

    DiscountCheckListener(ProductsFragment fragment, int productId, Product product, Switch discountSwitch, View card, double discountedPrice, int position) {
        this.fragment = fragment;
        this.productId = productId;
        this.product = product;
        this.discountSwitch = discountSwitch;
        this.card = card;
        this.discountedPrice = discountedPrice;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("isDiscounted", isChecked ? 1 : 0);
        boolean updated = ((MainActivity)fragment.getActivity()).database.updateById(fragment.tableName, contentValues, this.productId);
        // The flag is set on the product before the write's result is known, so a failed write
        // relies on the revert below to undo it.
        product.setDiscounted(isChecked);
        if(!updated) {
            ((MainActivity)fragment.getActivity()).showMessageDialog(fragment.getString(R.string.error), fragment.getString(R.string.edit_error));
            // setChecked fires this listener again with the previous value, so the update and
            // setDiscounted run once more with that value.
            discountSwitch.setChecked(!isChecked);
        } else {
            ((TextView) this.card.findViewById(R.id.discountTxt)).setText(isChecked ? fragment.priceFormatter.formatGrouped(this.discountedPrice) : "-");
            ((TextView) this.card.findViewById(R.id.margeTxt)).setText(fragment.priceFormatter.formatGrouped(product.getProfit()));
            ((TextView) this.card.findViewById(R.id.totalMargeTxt)).setText(product.stockable ? fragment.priceFormatter.formatGrouped(product.getProfit() * product.stock) : "-");

            // Quick scroll
            ((ScrollView) card.findViewById(R.id.scrollView)).setScrollY(9999);
            // Requeries through the fragment so the list row reflects the new discount state.
            fragment.reloadList();
        }
    }
}
