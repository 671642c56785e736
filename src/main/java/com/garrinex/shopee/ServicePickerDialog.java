/*
 * Offers the visible services for adding to a cart and reports the chosen ones through Listener.
 * onCreate loads its own Service objects, and the adapter's selectedIds records which ones are
 * picked. A row tap sets a quantity through NumberPickerDialog and marks that row as picked.
 * Confirm walks the whole loaded list, not only the filtered rows, and passes every selected
 * service to the listener before closing.
 */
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
 * The cart's service picker: the visible services with search. A checkbox picks a service with
 * quantity 1, a tap on the row asks for its quantity and picks it. Confirm hands the picked
 * services to the listener, with their quantity and their price in finalPrice.
 */
public final class ServicePickerDialog extends android.support.v4.app.DialogFragment {
    public interface Listener {
        void onServicesSelected(Collection<Service> selectedItems);
    }

    /**
     * May stay null; confirm then only closes the dialog.
     */
    Listener listener = null;
    private ArrayList<Service> services = new ArrayList<>();
    private ServiceAdapter adapter;

    public static ServicePickerDialog newInstance(int orderType) {
        ServicePickerDialog dialog = new ServicePickerDialog();
        Bundle args = new Bundle();
        args.putInt("type", orderType);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresh objects from the database, so the quantities set here stay out of MainActivity's list.
        for (Service s : new ShopRepository(((MainActivity) getActivity()).database).listServices())
            if (s.isVisible) services.add(s);
        adapter = new ServiceAdapter(getContext(), services);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.picker_dialog, container, false);
        ((TextView) v.findViewById(R.id.titleTxt)).setText(getString(R.string.services));

        ListView listView = (ListView) v.findViewById(R.id.itemList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Service service = (Service) adapter.getItem(position);
                // The picker allows 1 to 999999 and opens at the service's current quantity, so
                // tapping the row again edits the earlier choice.
                NumberPickerDialog dialog = NumberPickerDialog.newInstance(getString(R.string.quantity), 1, 999999, service.quantity);
                dialog.listener = new NumberPickerDialog.ValueListener() {
                    @Override
                    public void onValueSelected(double value) {
                        service.quantity = value;
                        // indexOf keeps the same id from being added twice when a row is tapped
                        // again.
                        if (adapter.selectedIds.indexOf(service.id) < 0) adapter.selectedIds.add(service.id);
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
                ArrayList<Service> selected = new ArrayList<>();
                // Selection is checked against the full loaded list, so a service hidden by the
                // current search still goes to the listener, in load order.
                for (Service s : services) {
                    if (adapter.selectedIds.indexOf(s.id) < 0) continue;
                    // A service picked only by checkbox never passed through the number picker.
                    // Any quantity below 1, such as 0 or 0.5, is raised to 1.
                    if (s.quantity < 1) s.quantity = 1;
                    selected.add(s);
                }
                if (listener != null) listener.onServicesSelected(selected);
                dismiss();
            }
        });
        return v;
    }
}
