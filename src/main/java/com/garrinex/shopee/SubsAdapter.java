package com.garrinex.shopee;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

final class SubsAdapter  extends ArrayAdapter<Discount> {
    final OrderCardFragment fragment;

    SubsAdapter(OrderCardFragment orderCardFragment, Context context, List subs) {
        super(context, 0, subs);

        this.fragment=orderCardFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.subs_item, parent, false);
        }

        // Reads fragment.allSubs by position. It matches the adapter's data because the same list
        // object was passed in.
        Discount item= fragment.allSubs.get(position);
        double amount=item.computedAmount;

        // Lookup view for data population
        TextView nameTxt = convertView.findViewById(R.id.nameTxt);
        TextView valueTxt = convertView.findViewById(R.id.valueTxt);

        // Populate the data into the template view using the data object
        nameTxt.setText(ShopRepository.capitalize(item.toString()));
        valueTxt.setText(fragment.formatter.formatGrouped(amount));

        ((amount<0)?((TextView)convertView.findViewById(R.id.valueTxt)):((TextView)convertView.findViewById(R.id.valueTxt))).setTextColor((amount<0)? Color.RED:Color.BLACK);

        // Return the completed view to render on screen
        return convertView;
    }
}
