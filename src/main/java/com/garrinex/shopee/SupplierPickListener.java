/*
 * Opens the party picker for suppliers. On a pick it shows the supplier name capitalized and
 * stores it as the pending supplier filter.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

final class SupplierPickListener implements View.OnClickListener {
    final OrderManagerFragment fragment;
    final TextView label;
    final ContentValues pendingValues;

    SupplierPickListener(OrderManagerFragment orderManagerFragment, TextView txtSupplier, ContentValues filterValues) {
        fragment = orderManagerFragment;
        label = txtSupplier;
        pendingValues = filterValues;
    }

    public final void onClick(View view) {
        PartyPickerFragment partyPickerFragment = PartyPickerFragment.newInstance(Party.PartyType.SUPPLIER.value, null);
        partyPickerFragment.listener = new PartyPickerFragment.OnPartySelectedListener() {
            public final void onPartySelected(Party party) {
                label.setText(ShopRepository.capitalize(party.name));
                // The raw name from the party is stored, not the capitalized label text, so
                // applyFilter encodes exactly what the picker returned.
                pendingValues.put("supplierName", party.name);
            }
        };
        partyPickerFragment.show(fragment.getFragmentManager(), "pp");
    }
}
