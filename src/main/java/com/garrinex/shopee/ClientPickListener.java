package com.garrinex.shopee;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

/**
 * Opens the client picker. On a pick, it shows the name and stores it as the pending client
 * filter, which applyFilter() then Base64-encodes.
 */
final class ClientPickListener implements View.OnClickListener {
    final OrderManagerFragment fragment;
    final TextView label;
    final ContentValues pendingValues;

    ClientPickListener(OrderManagerFragment orderManagerFragment, TextView txtClient, ContentValues filterValues) {
        fragment = orderManagerFragment;
        label = txtClient;
        pendingValues = filterValues;
    }

    public final void onClick(View view) {
        PartyPickerFragment partyPickerFragment = PartyPickerFragment.newInstance(Party.PartyType.CLIENT.value, null);
        partyPickerFragment.listener = new PartyPickerFragment.OnPartySelectedListener() {
            public final void onPartySelected(Party party) {
                label.setText(party.name);
                pendingValues.put("clientName", party.name);
            }
        };
        partyPickerFragment.show(fragment.getFragmentManager(), "pp");
    }
}
