/*
 * Lists subs in a picker as plain one-line rows showing each Discount's toString text.
 */
package com.garrinex.shopee;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class SubPickerAdapter extends ArrayAdapter<Discount> {
    final OrderCardFragment fragment;
    final ArrayList items;

    SubPickerAdapter(OrderCardFragment orderCardFragment, Context context, List subs,ArrayList items) {
        super(context, 0, subs);

        this.fragment=orderCardFragment;
        this.items=items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        // Rows are read from items, not from the list given to super, so the two must match in
        // order, and the count from super must not exceed the size of items. SubsAddClickListener
        // passes the same list for both.
        Discount item=(Discount)(this.items.get(position));

        final TextView txt=(TextView)convertView.findViewById(android.R.id.text1);
        txt.setText(item.toString());

        // Return the completed view to render on screen
        return convertView;
    }
}
