/*
 * Opens the product editor on a copy of the tapped product. The copy's id of -1 makes the editor
 * treat it as new, so the editor's code-or-name check also matches the source product.
 */
package com.garrinex.shopee;

import android.view.View;

final class DuplicateClickListener implements View.OnClickListener {
    final ProductsFragment fragment;
    final Product product;

    DuplicateClickListener(ProductsFragment fragment, Product product) {
        this.fragment = fragment;
        this.product = product;
    }

    @Override
    public void onClick(View view) {
        try {
            Product duplicate = (Product) product.clone();
            duplicate.productId = -1;
            fragment.showProductEditor(view, duplicate);
        } catch (CloneNotSupportedException e) {}
    }
}
