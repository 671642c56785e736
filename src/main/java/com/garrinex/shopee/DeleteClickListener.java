/*
 * Asks for confirmation before deleting one product from its details card. One listener is built
 * per card and holds the product id and the open details dialog. On OK the row is deleted through
 * the activity's database; only when that succeeds is the list requeried and both the details
 * dialog and the confirmation closed. When the delete fails, an error dialog appears and the
 * details card stays open.
 */
package com.garrinex.shopee;

import android.content.DialogInterface;
import android.view.View;

final class DeleteClickListener implements View.OnClickListener {
    final ProductsFragment fragment;
    final int productId;
    final int position;
    final ViewDialogFragment detailsDialog;

    DeleteClickListener(ProductsFragment fragment, int productId, int position, ViewDialogFragment detailsDialog) {
        this.fragment = fragment;
        this.productId = productId;
        this.position = position;
        this.detailsDialog = detailsDialog;
    }

    @Override
    public void onClick(View view) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(view.getContext());
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.setTitle(fragment.getString(R.string.warning));
        dialog.setMessage(fragment.getString(R.string.perm_product_del));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // deleteById reports the outcome as a boolean, and the list is refreshed only when
                // it is true, meaning the row is gone.
                if(!((MainActivity)fragment.getActivity()).database.deleteById(fragment.tableName, productId))
                {
                    ((MainActivity)fragment.getActivity()).showMessageDialog(fragment.getString(R.string.error), fragment.getString(R.string.del_error));
                }
                else
                {
                    fragment.refreshList(true);
                    // The details card is closed because the product it shows no longer exists in
                    // the table.
                    detailsDialog.dismiss();
                    dialog.cancel();
                }
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, fragment.getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
