package com.garrinex.shopee;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Party list with checkboxes. Filtering narrows the visible list by name or code, while selections
 * are kept by party id, so they survive a change of filter.
 */
public final class PartyPickerAdapter extends BaseAdapter implements Filterable {
    private ArrayList<Party> visibleParties = new ArrayList<>();
    private ArrayList<Party> allParties = new ArrayList<>();
    private ArrayList<Integer> pendingIds = new ArrayList<>();
    String filterText = "";
    ArrayList<Integer> selectedIds = new ArrayList<>();

    private Context context;
    private ServiceAdapter.OnSelectionListener selectionListener;

    public PartyPickerAdapter(Context context, ArrayList<Party> parties) {
        this.context = context;
        // Both fields start as the passed-in list. Filtering only ever replaces visibleParties, so
        // allParties keeps the full set.
        visibleParties = parties;
        allParties = parties;
        selectionListener = null;
    }

    public final View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.party_picker_item, viewGroup, false);
        }

        // Rows are recycled, so every child is reset below, including the checkbox state and its
        // listener. This stops a reused view from showing another party's data.
        Party party = this.visibleParties.get(position);
        ((TextView) view.findViewById(R.id.codeTxt)).setText(party.code);
        ((TextView) view.findViewById(R.id.nameTxt)).setText(ShopRepository.capitalize(party.name));
        ((ImageView) view.findViewById(R.id.isVisibleIc)).setVisibility(View.VISIBLE);

        if (party.isVisible) {
            ((ImageView) view.findViewById(R.id.isVisibleIc)).setImageResource(R.drawable.ic_visible);
        } else {
            ((ImageView) view.findViewById(R.id.isVisibleIc)).setImageResource(R.drawable.ic_invisible);
        }

        bindRow(view, "contact", party.contact);
        bindRow(view, "email", party.email);
        bindRow(view, "phone", party.phone);
        bindRow(view, "address", party.address);

        final int partyId = party.id;
        final CheckBox selectBox = (CheckBox) view.findViewById(R.id.selectChk);

        // The tick comes from selectedIds rather than from the view, since a recycled row would
        // otherwise keep another party's state.
        boolean isSelected = !(this.selectedIds.indexOf(Integer.valueOf(partyId)) < 0);
        selectBox.setChecked(isSelected);

        // This listens for clicks, not checked changes, so the setChecked call above never alters
        // the selection. Each id is added or removed at most once, so the list holds no
        // duplicates.
        selectBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (selectBox.isChecked()) {
                    if (selectedIds.indexOf(partyId) < 0) {
                        selectedIds.add(partyId);
                    }
                } else {
                    int index = selectedIds.indexOf(partyId);
                    if (index >= 0) {
                        selectedIds.remove(index);
                    }
                }
            }
        });

        return view;
    }

    public int getCount() {
        return this.visibleParties.size();
    }

    public Object getItem(int position) {
        return this.visibleParties.get(position);
    }

    /**
     * This is the position, not the party id, so it changes whenever the filter changes.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Finds the row by the tags key + "Txt" and key + "Row", and does nothing if the layout
     * lacks them. An empty value hides the whole row.
     */
    private static void bindRow(View view, String key, String value) {
        TextView textView = (TextView) view.findViewWithTag(key + "Txt");
        LinearLayout row = (LinearLayout) view.findViewWithTag(key + "Row");
        if (textView == null || row == null) return;

        if (value.length() > 0) {
            textView.setText(value);
            row.setVisibility(View.VISIBLE);
        } else {
            textView.setText(value);
            row.setVisibility(View.GONE);
        }
    }

    public final void clearSelection() {
        this.selectedIds.clear();
        // Refreshes so that visible checkboxes clear at once.
        notifyDataSetChanged();
    }

    public Filter getFilter()
    {
        return new Filter()
                {
                    protected FilterResults performFiltering(CharSequence inText)
                    {
                        // The text is lowercased once and matched as a substring of the lowercased
                        // name or code. For example, "ab" matches the code "XAB1".
                        PartyPickerAdapter.this.filterText = inText.toString().toLowerCase();
                        FilterResults results = new FilterResults();
                        // Empty text restores the full list itself, not a copy.
                        if ((PartyPickerAdapter.this.filterText == null) || (PartyPickerAdapter.this.filterText.length() <= 0)) {
                            results.values = PartyPickerAdapter.this.allParties;
                            results.count = PartyPickerAdapter.this.allParties.size();
                            synchronized (this)
                            {
                                results.values = PartyPickerAdapter.this.allParties;
                                results.count = PartyPickerAdapter.this.allParties.size();
                            }
                        } else {
                            List<Party> sourceParties = allParties;
                            int partyCount = sourceParties.size();
                            // Sized to the full list, the most that can match.
                            final ArrayList<Party> matchingParties = new ArrayList<>(partyCount);

                            for (int i = 0; i < partyCount; i++) {
                                Party current = sourceParties.get(i);
                                if ((current.name.toLowerCase().contains(filterText)) || (current.code.toLowerCase().contains(filterText)))
                                    matchingParties.add(current);
                            }
                            results.values = matchingParties;
                            results.count = matchingParties.size();
                        }
                        return results;
                    }
                    protected void publishResults(CharSequence constraint, FilterResults results)
                    {
                        // Filter calls this on the UI thread, so visibleParties is only swapped
                        // there.
                        PartyPickerAdapter.this.visibleParties = ((ArrayList<Party>)results.values);
                        PartyPickerAdapter.this.notifyDataSetChanged();
                    }
                };
    }
}
