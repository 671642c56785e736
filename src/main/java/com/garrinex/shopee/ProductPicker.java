/*
 * Backs a product list built from category headers and product rows, both behind the PickerItem
 * interface. ProductAdapter keeps the full list in allItems and the list on screen in items. Its
 * Filter rebuilds items by matching name, code or barcode, and it keeps a header only if at least
 * one product under it matches. getView picks a row layout from each item's type and from
 * stockMode. Checkbox selections go into selectedIds, and add and edit buttons on stock rows
 * report to ProductActionListener with action codes 0 and 1.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class ProductPicker {
    /**
     * Headers return true from isHeader and a null product. Product rows return false and a null
     * category, and getType chooses their row layout in getView.
     */
    public interface PickerItem {
        String getId();

        boolean isHeader();

        Category getCategory();

        Product getProduct();

        int getType();
    }

    /**
     * Shown with its name in a disabled row; the filter clones it so that results never hold the
     * object from allItems.
     */
    public static final class CategoryHeader implements PickerItem, Cloneable {
        final String name;
        private final Category category;
        private final String code;
        private final String description;

        public CategoryHeader(String cname, Category category) {

            this.name = cname;
            this.category = category;
            this.code = "";
            this.description = "";
        }

        public final String getId() {
            return this.name;
        }

        public final boolean isHeader() {
            return true;
        }

        /**
         * Returns -1, which matches none of getView's product layouts; getView checks isHeader
         * before it checks the type.
         */
        public final int getType() {
            return -1;
        }

        public final Product getProduct() {
            return null;
        }

        public final Category getCategory() {
            return category;
        }

        /**
         * Cloneable is implemented, so super.clone does not throw here and the catch branch does
         * not run.
         */
        protected final Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    /**
     * The id is the text key given by the caller; code and name are copied from the product once,
     * when the item is built.
     */
    public static final class ProductItem implements PickerItem {
        public final String id;
        private final String code;
        private final String name;
        private final Product product;
        private final int type;

        /**
         * A null product gives empty code and name, but getProduct still returns null.
         */
        public ProductItem(String id, Product product, int type) {
            this.id = id;
            this.product = product;
            this.code = product == null ? "" : product.productCode;
            this.name = product == null ? "" : product.productName;
            this.type = type;
        }

        public final String getId() {
            return this.id;
        }

        public final boolean isHeader() {
            return false;
        }

        public final Product getProduct() {
            return this.product;
        }

        public final int getType() {
            return type;
        }

        public final Category getCategory() {
            return null;
        }
    }

    /**
     * Every call to getView inflates a new row and ignores convertView, except for an unmatched
     * type.
     */
    public static final class ProductAdapter extends BaseAdapter implements Filterable {
        private ArrayList<PickerItem> items;
        /**
         * The unfiltered source; filtering never changes it, and the filter returns it as is when
         * the constraint is empty.
         */
        private ArrayList<PickerItem> allItems;
        /**
         * When true, types 1 and 3 use the stock row with add and edit buttons instead of their
         * usual layouts.
         */
        boolean stockMode;
        /**
         * Holds the last constraint, lowercased, and is rewritten on every filter pass.
         */
        String filterText;
        MoneyFormatter priceFormatter;
        /**
         * Product ids whose checkbox is ticked, with no duplicates; it is kept across filtering
         * and redraws.
         */
        ArrayList<Integer> selectedIds;
        ProductActionListener listener;
        PickerListener selectionListener;
        private Context context;

        /**
         * Leaves context null, and getView needs a context to get its LayoutInflater.
         */
        public ProductAdapter() {
            this.items = new ArrayList();
            this.allItems = new ArrayList();
            this.stockMode = false;
            this.filterText = "";
            this.priceFormatter = new MoneyFormatter();
            this.selectedIds = new ArrayList();
            this.listener = null;
            this.selectionListener = null;
        }

        /**
         * items and allItems start as the same list object; filtering later points items at a new
         * list.
         */
        public ProductAdapter(Context ctx, ArrayList<PickerItem> items) {
            this.stockMode = false;
            this.filterText = "";
            this.priceFormatter = new MoneyFormatter();
            this.selectedIds = new ArrayList();
            this.listener = null;
            this.selectionListener = null;
            this.context = ctx;
            this.items = items;
            this.allItems = items;
        }

        /**
         * Notifies the list so that visible checkboxes redraw unticked.
         */
        public final void clearSelection() {
            selectedIds.clear();
            notifyDataSetChanged();
        }

        public final int getCount() {
            return this.items.size();
        }

        public final PickerItem getItem(int position) {
            return this.items.get(position);
        }

        /**
         * The position stands in as the id, so an id means a different item after each filter
         * pass.
         */
        public final long getItemId(int position) {
            return (long) position;
        }

        /**
         * Returns a new Filter on each call; all share this adapter's items, allItems and
         * filterText.
         */
        public final Filter getFilter() {
            return new Filter() {
                protected final FilterResults performFiltering(CharSequence constraint) {
                    // Lowercasing both sides makes the match ignore case.
                    filterText = constraint.toString().toLowerCase();
                    FilterResults filteredItems = new FilterResults();
                    // A non-empty constraint builds a new list; an empty one shows allItems again.
                    if (filterText != null && filterText.length() > 0) {
                        List list = allItems;
                        int size = list.size();
                        ArrayList filtered = new ArrayList(size);
                        // A category header is only added once one of its products matches.
                        CategoryHeader pendingHeader = null;

                        for (int i = 0; i < size; ++i) {
                            PickerItem item = (PickerItem) list.get(i);
                            Product product = item.getProduct();
                            if (item.isHeader()) {
                                // Each header replaces the one before, so a header whose products
                                // all fail to match is dropped. For example, [H1, A, H2, B] with
                                // only B matching gives [H2 copy, B].
                                pendingHeader = (CategoryHeader) ((CategoryHeader) item).clone();
                            } else if (product.productName.toLowerCase().contains(filterText) || product.productCode.toLowerCase().contains(filterText) || product.barcode.toLowerCase().contains(filterText)) {
                                // A match on any one of name, code or barcode as a substring is
                                // enough.
                                if (pendingHeader != null) {
                                    // Emits the header just before the first matching product of
                                    // its section, then clears it so that it appears only once.
                                    filtered.add(pendingHeader);
                                    pendingHeader = null;
                                }

                                filtered.add(item);
                            }
                        }

                        filteredItems.count = filtered.size();
                        filteredItems.values = filtered;
                    } else {
                        // Returns the allItems object itself, so items and allItems become the
                        // same list again.
                        filteredItems.values = allItems;
                        filteredItems.count = allItems.size();
                        synchronized (this) {
                            filteredItems.values = allItems;
                            filteredItems.count = allItems.size();
                        }
                    }

                    return filteredItems;
                }

                @SuppressWarnings("unchecked")
                protected final void publishResults(CharSequence constraint, FilterResults results) {
                    // The Filter framework calls this on the UI thread, after performFiltering has
                    // produced the results.
                    items = (ArrayList) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Headers are handled first. Type 0 then takes precedence over stockMode. Type 1 without
         * stockMode and type 3 without stockMode have their own rows, and every other case uses
         * the stock row.
         */
        public final View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (this.items.get(position).isHeader()) {
                convertView = layoutInflater.inflate(R.layout.catergory_header, parent, false);
                ((TextView) convertView.findViewById(R.id.header)).setText(((CategoryHeader) this.items.get(position)).name);
                // Disabling the header row marks it as not selectable.
                convertView.setEnabled(false);
            } else {
                final Product product = this.items.get(position).getProduct();
                // The type 0 picker row and the type 3 purchase row both fall through to the
                // quantity line, so both layouts need a qtyTxt view.
                if (this.items.get(position).getType() == 0) {
                    convertView = layoutInflater.inflate(R.layout.product_picker_item, parent, false);
                    final TextView codeTxt = (TextView) convertView.findViewById(R.id.codeTxt);
                    final TextView nameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
                    final TextView barcodeTxt = (TextView) convertView.findViewById(R.id.barcodeTxt);
                    ((TextView) convertView.findViewById(R.id.stockTxt)).setText(product.stockable ? this.priceFormatter.formatGrouped(product.stock) : "-");
                    ((TextView) convertView.findViewById(R.id.spTxt)).setText(this.priceFormatter.formatGrouped(product.finalPrice));
                    ((ImageView) convertView.findViewById(R.id.isDiscountedIc)).setVisibility(!product.discounted ? View.GONE : View.VISIBLE);
                    // Empty code, description and barcode show "-" in every layout.
                    codeTxt.setText(product.productCode.length() > 0 ? product.productCode : "-");
                    nameTxt.setText(ShopRepository.capitalize(product.productName));
                    barcodeTxt.setText(product.barcode.length() > 0 ? product.barcode : "-");
                } else if (this.items.get(position).getType() == 1 && !this.stockMode) {
                    // The management row shows getDiscountedPrice computed here, not finalPrice,
                    // and includes the visibility icon and a selection checkbox.
                    convertView = layoutInflater.inflate(R.layout.product_item, parent, false);
                    TextView codeTxt = (TextView) convertView.findViewById(R.id.codeTxt);
                    TextView nameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
                    TextView desctxt = (TextView) convertView.findViewById(R.id.desctxt);
                    TextView barcodeTxt = (TextView) convertView.findViewById(R.id.barcodeTxt);
                    ((TextView) convertView.findViewById(R.id.stockTxt)).setText(product.stockable ? this.priceFormatter.formatGrouped(product.stock) : "-");
                    if (product.discounted) {
                        ((TextView) convertView.findViewById(R.id.spTxt)).setText(this.priceFormatter.formatGrouped(product.getDiscountedPrice()));
                    } else {
                        ((TextView) convertView.findViewById(R.id.spTxt)).setText(this.priceFormatter.formatGrouped(product.sellingPrice));
                    }

                    ((ImageView) convertView.findViewById(R.id.isDiscountedIc)).setVisibility(product.discounted ? View.VISIBLE : View.GONE);
                    ((ImageView) convertView.findViewById(R.id.isVisibleIc)).setImageResource(product.visible ? R.drawable.ic_visible : R.drawable.ic_invisible);
                    codeTxt.setText(product.productCode.length() > 0 ? product.productCode : "-");
                    nameTxt.setText(ShopRepository.capitalize(product.productName));
                    desctxt.setText(product.description.length() > 0 ? product.description : "-");
                    barcodeTxt.setText(product.barcode.length() > 0 ? product.barcode : "-");
                    final int productId = product.productId;
                    final CheckBox selectChk = (CheckBox) convertView.findViewById(R.id.selectChk);
                    boolean checked = false;
                    // The tick comes from selectedIds, so it survives redraws and filtering.
                    if (selectedIds.indexOf(productId) >= 0) {
                        checked = true;
                    }

                    selectChk.setChecked(checked);
                    selectChk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // Reads the checkbox state after the click and adds the id only if it
                            // is missing, so the list never holds duplicates.
                            if (selectChk.isChecked()) {
                                if (selectedIds.indexOf(productId) < 0) {
                                    selectedIds.add(productId);
                                }
                            } else {
                                int index = selectedIds.indexOf(productId);
                                if (index >= 0) {
                                    // Removes by position, using an int index, not by the boxed id
                                    // value.
                                    selectedIds.remove(index);
                                }
                            }

                        }
                    });
                    // Returns early, so this row never sets qtyTxt.
                    return convertView;
                } else if (this.items.get(position).getType() != 2 && !this.stockMode) {
                    if (this.items.get(position).getType() != 3) {
                        // Any type other than 2 or 3, without stockMode, returns the convertView
                        // passed in, unchanged.
                        return convertView;
                    }

                    // The purchase row shows the purchase price instead of the selling price.
                    convertView = layoutInflater.inflate(R.layout.product_picker_purchase_item, parent, false);
                    final TextView codeTxt = (TextView) convertView.findViewById(R.id.codeTxt);
                    final TextView nameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
                    final TextView barcodeTxt = (TextView) convertView.findViewById(R.id.barcodeTxt);
                    ((TextView) convertView.findViewById(R.id.stockTxt)).setText(product.stockable ? this.priceFormatter.formatGrouped(product.stock) : "-");
                    ((TextView) convertView.findViewById(R.id.ppTxt)).setText(this.priceFormatter.formatGrouped(product.purchasePrice));
                    codeTxt.setText(product.productCode.length() > 0 ? product.productCode : "-");
                    nameTxt.setText(ShopRepository.capitalize(product.productName));
                    barcodeTxt.setText(product.barcode.length() > 0 ? product.barcode : "-");
                } else {
                    // Reached for type 2, or for any type other than 0 when stockMode is on. Stock
                    // is shown even for products that are not stockable.
                    convertView = layoutInflater.inflate(R.layout.stock_item, parent, false);
                    final TextView codeTxt = (TextView) convertView.findViewById(R.id.codeTxt);
                    final TextView nameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
                    final TextView desctxt = (TextView) convertView.findViewById(R.id.desctxt);
                    final TextView barcodeTxt = (TextView) convertView.findViewById(R.id.barcodeTxt);
                    ((TextView) convertView.findViewById(R.id.stockTxt)).setText(this.priceFormatter.formatGrouped(product.stock));
                    codeTxt.setText(product.productCode.length() > 0 ? product.productCode : "-");
                    nameTxt.setText(ShopRepository.capitalize(product.productName));
                    desctxt.setText(product.description.length() > 0 ? product.description : "-");
                    barcodeTxt.setText(product.barcode.length() > 0 ? product.barcode : "-");
                    ((ImageButton) convertView.findViewById(R.id.addBtn)).setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View v) {
                            if (listener != null) {
                                // Action 0 is the add button; nothing happens while no listener is
                                // set.
                                listener.onProductAction(product, 0);
                            }

                        }
                    });
                    ((ImageButton) convertView.findViewById(R.id.editBtn)).setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View v) {
                            if (listener != null) {
                                // Action 1 is the edit button.
                                listener.onProductAction(product, 1);
                            }

                        }
                    });
                    return convertView;
                }

                ((TextView) convertView.findViewById(R.id.qtyTxt)).setText(this.priceFormatter.formatGrouped(product.quantity));
            }

            // For header rows, type 0 rows and type 3 rows this is the newly inflated view.
            return convertView;
        }
    }

    /**
     * Receives the product of the row whose button was clicked, with 0 for add and 1 for edit.
     */
    public interface ProductActionListener {
        void onProductAction(Product product, int action);
    }

    /**
     * Declares no methods.
     */
    public interface PickerListener {

    }
}
