/*
 * Adapter for the ranked-list dialog that showBestList opens. Each row shows a name, its total,
 * that total's percentage of the grand total, a progress bar for the same share and a commission
 * button. Rows are read from the rows list by position, not from the items given to the
 * superclass. showBestList passes one list as both, so the two stay in step.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class BestAdapter extends ArrayAdapter<ContentValues> {
    private final StatisticsFragment fragment;
    private final ArrayList rows;
    private final String nameKey;
    private final String totalKey;
    /**
     * Sum of totalKey over every row, computed by showBestList. Each row's share is divided by
     * this value.
     */
    private final double grandTotal;
    /**
     * When true the commission button is made visible; when false the button keeps whatever
     * visibility the layout gives it.
     */
    private final boolean hasCommission;

    BestAdapter(StatisticsFragment fragment, Context context, List<ContentValues> items,
                ArrayList rows, String nameKey, String totalKey,
                double grandTotal, boolean hasCommission) {
        super(context, 0, items);
        this.fragment = fragment;
        this.rows = rows;
        this.nameKey = nameKey;
        this.totalKey = totalKey;
        this.grandTotal = grandTotal;
        this.hasCommission = hasCommission;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        ContentValues row = (ContentValues) rows.get(position);
        String rowName = row.getAsString(nameKey);
        final double rowTotal = row.getAsDouble(totalKey);
        View itemView = view;
        // A convertView handed back by the ListView is reused, so inflation only happens when none
        // is available.
        if (itemView == null) {
            itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.detailed_best_item, parent, false);
        }
        // An empty stored name is shown as the client_noname string.
        final String name = rowName.length() > 0 ? rowName : fragment.getString(R.string.client_noname);
        ((TextView) itemView.findViewById(R.id.nameTxt)).setText(ShopRepository.capitalize(name));
        ((TextView) itemView.findViewById(R.id.totalTxt))
                .setText(fragment.formatter.formatOrDash(rowTotal));
        // Share in percent, e.g. a row total of 250 against a grand total of 1000 gives 25.0.
        double ratio = (rowTotal * 100.0) / grandTotal;
        ((TextView) itemView.findViewById(R.id.ratioTxt))
                .setText(fragment.formatter.formatOrDash(ratio) + "%");
        // The bar is floored at 1 so a tiny share still shows a sliver, e.g. a ratio of 0.4 draws
        // as 1. The int cast then truncates, so 25.7 draws as 25.
        double progressValue = ratio < 1.0 ? 1.0 : ratio;
        ((ProgressBar) itemView.findViewById(R.id.progressBar)).setProgress((int) progressValue);
        ImageButton commissionBtn = (ImageButton) itemView.findViewById(R.id.commissionBtn);
        if (hasCommission) {
            commissionBtn.setVisibility(View.VISIBLE);
        }
        // The listener captures this row's final name and total. Because a fresh listener is set
        // on every getView call, a recycled view always opens the commission for the row it
        // currently shows.
        commissionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showCommission(name, rowTotal);
            }
        });
        return itemView;
    }
}
