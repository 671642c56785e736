/*
 * Shows a list of Service rows with code, name, grouped sell price, a visibility icon and a
 * selection checkbox, and narrows the list by a text query. allItems holds the full list and items
 * holds the list on screen. The Filter builds a new matching list from allItems, and
 * publishResults swaps it into items. Selection is kept as service ids in selectedIds, so checks
 * follow the service rather than its row position across filtering and view reuse.
 */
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class ServiceAdapter extends BaseAdapter implements Filterable {
    private Context context;
    /**
     * Both lists start as the caller's list. Filtering replaces items with a new list and never
     * changes allItems.
     */
    private ArrayList<Service> items = new ArrayList<>();
    private ArrayList<Service> allItems = new ArrayList<>();
    private ArrayList<Integer> pendingIds = new ArrayList<>();
    private MoneyFormatter formatter = new MoneyFormatter();
    private OnSelectionListener listener;
    String lastQuery = "";
    // One filter for every call: queries run in turn on its one worker, so the last one shows last.
    private Filter filter = null;
    ArrayList<Integer> selectedIds = new ArrayList<>();

    public ServiceAdapter(Context context, ArrayList<Service> services) {
        this.context = context;
        this.items = services;
        this.allItems = services;
        this.listener = null;
    }

    public final void clearSelection() {
        this.selectedIds.clear();
        // Redraws the rows so every visible checkbox shows as unchecked.
        notifyDataSetChanged();
    }

    public final int getCount() {
        return this.items.size();
    }

    public final Filter getFilter() {
        if (filter == null) filter = new Filter() {

            // Matching ignores case and looks for the query anywhere in name or code. The query
            // "Cut" becomes "cut" and matches a name "Haircut".
            protected final FilterResults performFiltering(CharSequence charSequence) {
                lastQuery = charSequence == null ? "" : charSequence.toString().toLowerCase();
                FilterResults results = new FilterResults();
                if ((lastQuery != null) && (lastQuery.length() > 0)) {
                    List source = allItems;
                    int count = source.size();
                    ArrayList filtered = new ArrayList(count);
                    for (int j = 0; j < count; j++) {
                        Service service = (Service) source.get(j);
                        if ((service.name.toLowerCase().contains(lastQuery)) || (service.code.toLowerCase().contains(lastQuery))) {
                            filtered.add(service);
                        }
                    }
                    results.count = filtered.size();
                    results.values = filtered;
                } else {
                    // A null or empty query restores the full list.
                    results.values = allItems;
                    results.count = allItems.size();
                    synchronized (this) {
                        results.values = allItems;
                        results.count = allItems.size();
                    }
                }
                return results;
            }

            protected final void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the shown list with the filter's result, which is either a new list or
                // allItems itself.
                items = (ArrayList) filterResults.values;
                notifyDataSetChanged();
            }
        };
        return filter;
    }

    public final Object getItem(int i) {
        return items.get(i);
    }

    /**
     * The id is the row position, so it changes when filtering changes the list.
     */
    public final long getItemId(int i) {
        return i;
    }

    public final View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A recycled view is reused as it is, so every field and the click listener below are
            // set again on each call.
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.service_item, viewGroup, false);
        }
        Service service = items.get(position);
        TextView codeTxt = (TextView) view.findViewById(R.id.codeTxt);
        TextView nameTxt = (TextView) view.findViewById(R.id.nameTxt);
        TextView spTxt = (TextView) view.findViewById(R.id.spTxt);
        spTxt.setText(formatter.formatGrouped(service.sp));
        ImageView isVisibleIc = (ImageView) view.findViewById(R.id.isVisibleIc);
        isVisibleIc.setImageResource(service.isVisible ? R.drawable.ic_visible : R.drawable.ic_invisible);
        codeTxt.setText(service.code);
        nameTxt.setText(ShopRepository.capitalize(service.name));
        final int id = service.id;
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.selectChk);
        // Check state comes from the service id, so a reused row never shows another service's
        // state.
        checkBox.setChecked(this.selectedIds.indexOf(id) >= 0);

        checkBox.setOnClickListener( new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                // By the time onClick runs the checkbox has already toggled, so isChecked gives
                // the new state. Adding skips ids that are already present.
                if (checkBox.isChecked()) {
                    if (selectedIds.indexOf(id) < 0) {
                        selectedIds.add(id);
                    }
                } else {
                    int index = selectedIds.indexOf(id);
                    if (index >= 0) {
                        // Removal uses the index found through indexOf, because remove with an int
                        // argument removes by position, not by value.
                        selectedIds.remove(index);
                    }
                }
            }
        });

        return view;
    }

    public interface OnSelectionListener {
    }
}
