package com.garrinex.shopee;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The cart's product picker: the visible products under their category headers, as sale rows
 * (stock, final price) in sales mode and purchase rows (purchase price) otherwise, with search.
 * A tap asks for the quantity, capped by the stock when selling a stockable product. The rows
 * start with the quantities already in the cart (the Bundle maps the product id as text to it);
 * confirm hands every product with a quantity above 0 to the listener.
 */
public final class ProductPickerDialog extends android.support.v4.app.DialogFragment {
    public interface Listener {
        void onProductsSelected(Collection<Product> selectedItems);
    }

    Listener listener = null;
    boolean salesMode = true;
    private ArrayList<ProductPicker.PickerItem> items = new ArrayList<>();
    private ProductPicker.ProductAdapter adapter;

    public static ProductPickerDialog newInstance(Bundle selectedProds, int orderType) {
        ProductPickerDialog dialog = new ProductPickerDialog();
        Bundle args = new Bundle();
        args.putBundle("selected", selectedProds);
        args.putInt("type", orderType);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Copies of MainActivity's rows, so the quantities set here stay out of its products. A
        // header is kept only once one of its products is.
        Bundle selected = getArguments().getBundle("selected");
        items.clear();
        ProductPicker.PickerItem header = null;
        for (ProductPicker.PickerItem row : ((MainActivity) getActivity()).rows) {
            if (row.isHeader()) {
                header = row;
                continue;
            }
            try {
                Product copy = (Product) row.getProduct().clone();
                if (!copy.visible) continue;
                copy.quantity = selected.getDouble(copy.productId + "", 0);
                if (header != null) items.add(header);
                header = null;
                items.add(new ProductPicker.ProductItem("", copy, salesMode ? 0 : 3));
            } catch (CloneNotSupportedException e) {}
        }
        adapter = new ProductPicker.ProductAdapter(getContext(), items);

        View v = inflater.inflate(R.layout.picker_dialog, container, false);
        ((TextView) v.findViewById(R.id.titleTxt)).setText(getString(R.string.products));

        ListView listView = (ListView) v.findViewById(R.id.itemList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Product product = adapter.getItem(position).getProduct();
                if (product == null) return;
                // 0 leaves the product out; a new pick starts at 1.
                double max = (salesMode && product.stockable) ? product.stock : 999999;
                NumberPickerDialog dialog = NumberPickerDialog.newInstance(getString(R.string.quantity), 0, max,
                        product.quantity > 0 ? product.quantity : 1);
                dialog.listener = new NumberPickerDialog.ValueListener() {
                    @Override
                    public void onValueSelected(double value) {
                        product.quantity = value;
                        adapter.notifyDataSetChanged();
                    }
                };
                dialog.show(getFragmentManager(), "numberPicker");
            }
        });

        ((TextInputEditText) v.findViewById(R.id.searchTxt)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s.toString());
            }
        });

        ((Button) v.findViewById(R.id.confirmBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ArrayList<Product> picked = new ArrayList<>();
                for (ProductPicker.PickerItem item : items)
                    if (!item.isHeader() && item.getProduct().quantity > 0) picked.add(item.getProduct());
                if (listener != null) listener.onProductsSelected(picked);
                dismiss();
            }
        });
        return v;
    }
}
