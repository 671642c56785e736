/*
 * Feeds a ListView with category rows, narrowed by a case-insensitive search on name or code. It
 * keeps allCategories, the list it was given, and categories, the list shown, which the filter
 * swaps for either a new filtered list or allCategories again. Checked rows are recorded by
 * category id in selectedIds, which the managing screen reads for bulk deletion.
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

public class CategoryAdapter extends BaseAdapter implements Filterable {
    /**
     * getCount, getItem and getView all index into this list, so positions refer to the filtered
     * rows.
     */
    private ArrayList<Category> categories;
    /**
     * Filtering always starts from this list, so changes the caller makes to that same list show
     * up on the next filter run.
     */
    private ArrayList<Category> allCategories;
    private ArrayList<Integer> pendingIds;

    /**
     * Lowercased last search text, kept so refresh can run the same filter again.
     */
    String filterText;
    /**
     * Holds category ids rather than positions, so a checked category stays checked when filtering
     * moves its row.
     */
    ArrayList<Integer> selectedIds;

    private Context context;
    private CategoryAdapterCallback listener;

    public interface CategoryAdapterCallback {}

    public CategoryAdapter(Context ctx, ArrayList<Category> categoryList) {
        pendingIds = new ArrayList<Integer>();
        filterText = "";							// Filter content
        selectedIds = new ArrayList<Integer>();     // Ids of checked categories
        context = ctx;
        categories = categoryList;
        allCategories = categories;
        listener = null;
    }

    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    /**
     * performFiltering runs off the main thread, and publishResults swaps the shown list on the
     * main thread.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraints, FilterResults results) {
                categories = (ArrayList<Category>)results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraints) {
                // Example: "DR" becomes "dr" and keeps a category named "Drinks" or coded "dr-01".
                filterText = constraints.toString().toLowerCase();
                FilterResults results = new FilterResults();

                if(filterText != null && filterText.length() > 0) {
                    List<Category> source = allCategories;
                    int count = source.size();
                    ArrayList<Category> filtered = new ArrayList<Category>(count);

                    for(int i = 0; i < count; i++) {
                        Category c = source.get(i);
                        if(c.name.toLowerCase().contains(filterText) || c.code.toLowerCase().contains(filterText))
                            filtered.add(c);
                    }
                    results.values = filtered;
                    results.count = filtered.size();
                } else {
                    // An empty search shows the original list itself, not a copy.
                    results.values = allCategories;
                    results.count = allCategories.size();
                    synchronized (this) {
                        results.values = allCategories;
                        results.count = allCategories.size();
                    }
                }
                return results;
            }
        };
    }

    @Override
    public Object getItem(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions, not category ids; the id is in the Category.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so the description visibility and checkbox state are set on every
        // call, not only at inflation.
        View itemView = convertView;

        if(itemView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.category_item, parent, false);
        }
        Category category = categories.get(position);

        TextView codeTxt = (TextView) itemView.findViewById(R.id.codeTxt);
        codeTxt.setText(category.code.length() > 0 ? category.code : "-");

        TextView nameTxt = (TextView) itemView.findViewById(R.id.nameTxt);
        nameTxt.setText(category.name);

        TextView desctxt = (TextView) itemView.findViewById(R.id.desctxt);
        if(category.description.length() > 0) {
            desctxt.setText(category.description);
            desctxt.setVisibility(View.VISIBLE);
        }
        else
            desctxt.setVisibility(View.GONE);

        ImageView visibleIc = (ImageView) itemView.findViewById(R.id.isVisibleIc);
        visibleIc.setImageResource(category.visible ? R.drawable.ic_visible : R.drawable.ic_invisible);

        final int categoryId = category.categoryId;
        final CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.selectChk);
        // A recycled checkbox still holds the previous row's state and listener, so both are
        // replaced for this category.
        checkBox.setChecked(selectedIds.indexOf(categoryId) >= 0);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add or remove category from selected
                if (checkBox.isChecked()) {
                    if (selectedIds.indexOf(categoryId) < 0) {
                        selectedIds.add(categoryId);
                    }
                } else {
                    // Removes by the index from indexOf; passing categoryId straight to remove
                    // would pick the int overload and treat the id as a position.
                    int index = selectedIds.indexOf(categoryId);
                    if (index >= 0) {
                        selectedIds.remove(index);
                    }
                }
            }
        });

        return itemView;
    }
}
