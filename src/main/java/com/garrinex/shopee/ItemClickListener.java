/*
 * Handles a tap on a ranked-list row by opening the details of that single client or seller. It
 * builds a raw equality condition on filterCol from the row's name. That condition goes to
 * openDetails together with the list's period, payment mode and title, with margin mode off and
 * actions shown.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

final class ItemClickListener implements AdapterView.OnItemClickListener {
    private final StatisticsFragment fragment;
    private final ArrayList rows;
    private final String nameKey;
    private final String filterCol;
    private final String from;
    private final String to;
    private final String partyLabel;
    private final int mode;
    private final String header;

    ItemClickListener(StatisticsFragment fragment, ArrayList rows, String nameKey,
                      String filterCol, String from, String to, String partyLabel,
                      int mode, String header) {
        this.fragment = fragment;
        this.rows = rows;
        this.nameKey = nameKey;
        this.filterCol = filterCol;
        this.from = from;
        this.to = to;
        this.partyLabel = partyLabel;
        this.mode = mode;
        this.header = header;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is looked up by position in the same list the adapter displays.
        String partyName = ((ContentValues) this.rows.get(position)).getAsString(this.nameKey);
        // Names are decoded with decodeBase64 when the lists are loaded, so the filter compares
        // the column against the encodeBase64 form.
        String encodedName = ShopRepository.encodeBase64(partyName);
        // An empty filterCol (the products list) or a null name makes the tap do nothing.
        if (this.filterCol.length() > 0 && partyName != null) {
            this.fragment.openDetails(this.from, this.to, this.partyLabel, partyName,
                    this.mode, this.filterCol + "='" + encodedName + "'", false, this.header, true);
        }
    }
}
