package com.garrinex.shopee;

import android.content.DialogInterface;
import android.view.View;

/**
 * Asks for confirmation, then deletes the product by id. On success it refreshes the list and
 * closes both the confirmation and the details card. On failure both stay open behind the error
 * dialog.
 */
final class DeleteClickListener implements View.OnClickListener {
    final ProductsFragment fragment;
    final int productId;
    final int position;
    final ViewDialogFragment editDialog;

    DeleteClickListener(ProductsFragment fragment, int productId, int position, ViewDialogFragment editDialog) {
        this.fragment = fragment;
        this.productId = productId;
        this.position = position;
        this.editDialog = editDialog;
    }

    @Override
    public void onClick(View view) {
        android.support.v7.app.d.a builder = new android.support.v7.app.d.a(view.getContext());
        final android.support.v7.app.d dialog = builder.a();
        dialog.setTitle(fragment.a(R.string.warning));
        dialog.a(fragment.a(R.string.perm_product_del));
        dialog.a();

        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
        dialog.a(-1, fragment.a(R.string.ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(!((MainActivity)fragment.k()).database.deleteById(fragment.tableName, productId))
                {
                    ((MainActivity)fragment.k()).showMessageDialog(fragment.a(R.string.error), fragment.a(R.string.del_error));
                }
                else
                {
                    fragment.refreshList(true);
                    editDialog.a(false);
                    dialog.cancel();
                }
            }
        });

        dialog.a(-2, fragment.a(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
