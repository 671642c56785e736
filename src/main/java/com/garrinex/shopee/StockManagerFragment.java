/*
 * Shows the shared product list in stock mode with a search filter, and lets the user change a
 * product's stock from a number picker. Everything is built in onCreate: the repository, the
 * settings, and the adapter over MainActivity's rows list. onCreateView then binds the views to
 * that adapter, so onCreate must run first. The print button sends the current list to the default
 * printer as an inventory with a timestamp line. Changes from the picker are written to the
 * products table before the in-memory product and the list are updated.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class StockManagerFragment extends android.support.v4.app.Fragment {
    private String tag = "Shopee";
    private String param1;
    private String param2;

    private ShopRepository dbHelper = null;
    private SettingsManager settings = null;
    /**
     * Replaced in onCreate by MainActivity's own rows list, not a copy, so stock edits change the
     * products other screens see.
     */
    private ArrayList<ProductPicker.PickerItem> items = new ArrayList<>();
    private ArrayList<Category> categories = new ArrayList<>();
    private ProductPicker.ProductAdapter adapter;
    private MoneyFormatter formatter = new MoneyFormatter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_stock_manager, container, false);

        ListView listView = (ListView) v.findViewById(R.id.s_productList);
        // The adapter was created in onCreate, so it is not null here.
        listView.setAdapter(this.adapter);

        ImageButton printBtn = (ImageButton) v.findViewById(R.id.printBtn);
        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getDefaultDevice may return null when no printer is marked as default, and that
                // null is passed through to printInventory.
                dbHelper.printInventory(settings.getDefaultDevice(), getActivity(), items, getString(R.string.stock), getString(R.string.date) + ": " + new SimpleDateFormat("dd/MM/yy - HH:mm:ss").format(new Date()));
            }
        });

        // setup filter
        final TextInputEditText searchTxt = (TextInputEditText) v.findViewById(R.id.searchTxt);
        searchTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Filters on every keystroke with the whole current text.
                adapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        searchTxt.clearFocus();
        this.adapter.notifyDataSetChanged();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.param1 = getArguments().getString("param1");
            this.param2 = getArguments().getString("param2");
        }

        this.dbHelper = new ShopRepository(((MainActivity) getActivity()).database);
        this.settings = new SettingsManager(getActivity());
        this.items = ((MainActivity) getActivity()).rows;
        this.categories = ((MainActivity) getActivity()).categories;

        this.adapter = new ProductPicker.ProductAdapter(this.getContext(), this.items);
        this.adapter.stockMode = true;

        this.adapter.listener = new ProductPicker.ProductActionListener() {
            @Override
            public void onProductAction(final Product product, int action) {
                NumberPickerDialog picker;
                NumberPickerDialog.ValueListener listener;

                // Action 0 adjusts stock by a signed amount. Any other action sets the stock to
                // the chosen number outright.
                if (action == 0) {
                    // The picker is opened with -stock as its first numeric value. For stock 5, a
                    // delta of -5 brings the total to 0.
                    picker = NumberPickerDialog.newInstance(getString(R.string.quantity), -1 * product.stock, 99999999.0d, 1.0d);
                    listener = new NumberPickerDialog.ValueListener() {
                        @Override
                        public void onValueSelected(double value) {
                            // The chosen value is a delta. For example, stock 5 and a value of 3
                            // give 8.
                            double stock = product.stock + value;

                            ContentValues values = new ContentValues();
                            values.put("stock", stock);
                            // The database is updated first. On failure, an error is shown and the
                            // in-memory product is left unchanged.
                            if (!((MainActivity) getActivity()).database.updateById("products", values, product.productId)) {
                                ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.edit_error));
                                return;
                            }

                            product.stock = stock;

                            ((MainActivity) getActivity()).replaceRow(product);
                            adapter.notifyDataSetChanged();
                        }
                    };
                } else {
                    // Starts from the current stock, so confirming without a change writes the
                    // same value back.
                    picker = NumberPickerDialog.newInstance(getString(R.string.quantity), 0, 99999999, product.stock);
                    listener = new NumberPickerDialog.ValueListener() {
                        @Override
                        public void onValueSelected(double value) {
                            ContentValues values = new ContentValues();
                            values.put("stock", value);
                            if (!((MainActivity) getActivity()).database.updateById("products", values, product.productId)) {
                                ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.edit_error));
                                return;
                            }

                            product.stock = value;
                            adapter.notifyDataSetChanged();
                        }
                    };
                }

                picker.listener = listener;
                picker.show(getFragmentManager(), "stock_picker");
            }
        };
    }
}
