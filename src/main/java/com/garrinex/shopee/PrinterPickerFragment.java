/*
 * Shows the saved printers in a dialog list and lets the user pick, add, edit or clear them.
 * onCreate builds a SettingsManager and an adapter over the shared printers list, and
 * reloadPrinters refills that list from the store. onCreateView wires a tap to selectListener, a
 * long press and the add button to showEditor, and the clear button to a confirm dialog.
 * showEditor keeps a working copy in selectedPrinter, which its spinners, name field and search
 * button all read and replace; the search button goes through showSourceList to a USB or Bluetooth
 * device list or to a TCP/IP host and port form. Each finished edit comes back through a
 * PrinterCallback that checks the address with isAddressTaken, saves it and reloads.
 */
package com.garrinex.shopee;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * State lives in printers (the rows shown) and selectedPrinter (the editor's working copy); the
 * static helpers reach both through their fragment argument.
 */
public final class PrinterPickerFragment  extends android.support.v4.app.DialogFragment {
    /**
     * Built over the printers list itself, so reloadPrinters can refill that list in place and
     * only needs to notify; it is created in onCreate, so reloadPrinters must not run before that.
     */
    private ArrayAdapter<Printer> printerAdapter;
    /**
     * Supplies the saved printers and the USB and Bluetooth device lists, and exposes the dbHelper
     * used by the clear button; it stays null until onCreate.
     */
    SettingsManager printerStore = null;
    private String appTag = "Shopee";
    /**
     * Only cleared and refilled, never replaced, because printerAdapter is bound to this instance
     * and isAddressTaken and the click handlers read it by position.
     */
    private ArrayList<Printer> printers = new ArrayList<Printer>();
    /**
     * Set to a clone of the printer being edited or of the picked device, and set to null when the
     * connection type changes; while it is null, confirm only closes the editor.
     */
    Printer selectedPrinter = null;

    /**
     * Receives the printer the app should use: a tapped row, a newly added first printer, an
     * edited default printer, or null after the list is cleared.
     */
    public interface PrinterSelectListener {
        void onSelected(Printer p);
    }

    /**
     * Optional; each of the four places that call it checks for null first.
     */
    PrinterSelectListener selectListener = null;

    /**
     * The adapter is notified only after the copy, so it redraws with the store's current
     * contents.
     */
    private void reloadPrinters()
    {
        printers.clear();
        printers.addAll(this.printerStore.getAllDevices());
        printerAdapter.notifyDataSetChanged();
    }

    /**
     * The given printer is stored in the arguments under the key "printer".
     */
    public static PrinterPickerFragment newInstance(Printer selected) {
        PrinterPickerFragment dialog = new PrinterPickerFragment();
        Bundle args = new Bundle();
        args.putParcelable("printer", selected);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Passes a finished printer to the next step: showSourceList feeds the search forwarder in
     * showEditor, and the editor's confirm button feeds the callback from onCreateView.
     */
    interface PrinterCallback {
        void onPicked(Printer p);
    }

    /**
     * With fillSpinners true it first writes the three spinner choices into the printer:
     * connection from the types spinner, location from the protocol spinner and type from the
     * sizes spinner. The labels then show what the spinners say. For example, a device picked from
     * a Bluetooth list while the protocol and sizes spinners sit on their second entries gets
     * those two entries as its location and type.
     */
    private static void fillForm(View parentView, Printer printer, boolean fillSpinners)
    {
        EditText nameTxt = parentView.findViewById(R.id.printerName);
        if(printer != null){
            if(fillSpinners){
                Spinner spinner = parentView.findViewById(R.id.typesList);
                printer.setConnection(spinner.getSelectedItem().toString());

                spinner = parentView.findViewById(R.id.protocolList);
                printer.setLocation(spinner.getSelectedItem().toString());

                spinner = parentView.findViewById(R.id.sizesList);
                printer.setType(spinner.getSelectedItem().toString());


            }

            // The name can only be typed while there is a printer to hold it, because the text
            // watcher writes into selectedPrinter only when it is non-null.
            nameTxt.setEnabled(true);

            nameTxt.setText(printer.name);
            ((TextView) parentView.findViewById(R.id.printerType)).setText(printer.connection);
            ((TextView) parentView.findViewById(R.id.printerAdr)).setText(printer.address);
            ((TextView) parentView.findViewById(R.id.printerProtocol)).setText(printer.location);
            ((TextView) parentView.findViewById(R.id.printerPaperSize)).setText(printer.type);
        }
        else
        {
            nameTxt.setEnabled(false);
            nameTxt.setText("");
            ((TextView) parentView.findViewById(R.id.printerType)).setText("");
            ((TextView) parentView.findViewById(R.id.printerAdr)).setText("");
            ((TextView) parentView.findViewById(R.id.printerProtocol)).setText("");
            ((TextView) parentView.findViewById(R.id.printerPaperSize)).setText("");

        }
    }

    /**
     * Opens the add/edit dialog for selected, or for a new printer when selected is null, and
     * calls callback only when confirm is pressed with a printer and a non-empty name. The
     * caller's printer is not changed here; all edits go to the clone in fragment.selectedPrinter.
     */
    private static void showEditor(final PrinterPickerFragment fragment, final View parentView, final Printer selected, final PrinterCallback callback)
    {
        // Reset first so that a working copy from an earlier editor cannot carry into this one; if
        // clone throws, the field stays null and the form opens empty.
        fragment.selectedPrinter = null;
        if(selected != null) {
            try {
                fragment.selectedPrinter = (Printer)selected.clone();
            } catch (CloneNotSupportedException e) {}
        }

        // Inflated without a parent because the view becomes the content of a separate
        // ViewDialogFragment.
        View view = LayoutInflater .from(parentView.getContext()) .inflate(R.layout.printer_editor, null);

        final ViewDialogFragment dialog = new ViewDialogFragment();

        Spinner protocolSpinner = view.findViewById(R.id.protocolList);
        final Spinner typeSpinner = view.findViewById(R.id.typesList);
        Spinner paperSizeSpinner = view.findViewById(R.id.sizesList);

// Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> printerTypes = ArrayAdapter.createFromResource(fragment.getContext(),
                R.array.printerTypes, android.R.layout.simple_spinner_item);
// Specify the layout to use when the list of choices appears
        printerTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        typeSpinner.setAdapter(printerTypes);

// Create an ArrayAdapter using the string array and a default spinner layout
        final ArrayAdapter<CharSequence> printerProtocol = ArrayAdapter.createFromResource(
                fragment.getContext(),
                R.array.protocols,
                android.R.layout.simple_spinner_item);
// Specify the layout to use when the list of choices appears
        printerProtocol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        protocolSpinner.setAdapter(printerProtocol);

// Create an ArrayAdapter using the string array and a default spinner layout
        final ArrayAdapter<CharSequence> paperSizes = ArrayAdapter.createFromResource(fragment.getContext(),
                R.array.paperSizes, android.R.layout.simple_spinner_item);
// Specify the layout to use when the list of choices appears
        paperSizes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        paperSizeSpinner.setAdapter(paperSizes);

        // These stay empty for a new printer; for an existing one the spinners start at its stored
        // connection, location (protocol) and type (paper size).
        String currentProtocol = "";
        String currentPaperSize = "";
        String currentType = "";

        Printer p = fragment.selectedPrinter;
        if(p != null) {
            currentProtocol = p.location;
            currentPaperSize = fragment.selectedPrinter.type;
            currentType = fragment.selectedPrinter.connection;
        }

        final EditText nameTxt = view.findViewById(R.id.printerName);
        // Keeps the working copy's name in step with each text change, so the search button and
        // confirm see the typed name without reading the field.
        nameTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(fragment.selectedPrinter != null)
                 fragment.selectedPrinter.setName(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A device found for one connection type does not fit another, so the copy is dropped;
        // fillForm then blanks the form and the user must search again.
        typeSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {

                // a different connection type invalidates the printer being edited
                if(fragment.selectedPrinter != null &&
                        !typeSpinner.getSelectedItem().toString().equals(fragment.selectedPrinter.connection))
                {
                    fragment.selectedPrinter = null;
                }

                // If the copy is kept, fillForm(true) writes the new spinner values into it; if it
                // was dropped, the form is cleared and the name field disabled.
                PrinterPickerFragment.fillForm(view, fragment.selectedPrinter, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Protocol and paper-size changes only rewrite the working copy's location and type
        // through fillForm; unlike the type spinner, they never drop it.
        protocolSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {

                PrinterPickerFragment.fillForm(view, fragment.selectedPrinter, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        paperSizeSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                PrinterPickerFragment.fillForm(view, fragment.selectedPrinter, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // This button opens the device list for the connection type currently in typeSpinner.
        // It passes the edited clone so the name and id carry over.
        Button search = view.findViewById(R.id.searchBtn);
        search.setVisibility(View.VISIBLE);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clones the picked device so later edits leave the object built by the source
                // list alone, then refills the form, where the spinners overwrite its connection,
                // location and type.
                PrinterCallback forwarder = new PrinterCallback() {
                    @Override
                    public void onPicked(Printer p) {
                        try {
                            fragment.selectedPrinter = (Printer)p.clone();
                        }catch(CloneNotSupportedException e) { e.printStackTrace();}

                        PrinterPickerFragment.fillForm(view, fragment.selectedPrinter, true);
                    }
                };

                int selIndex = typeSpinner.getSelectedItemPosition();
                PrinterPickerFragment.showSourceList(fragment, view, typeSpinner.getSelectedItem().toString(), forwarder, fragment.selectedPrinter);
            }
        });

        // Without a printer the dialog gets dismiss() and no callback is made. With an empty name
        // an error is shown and nothing else happens. Only a named printer reaches callback.
        Button confirm = view.findViewById(R.id.confirmBtn);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fragment.selectedPrinter == null) {
                    dialog.dismiss();
                    return;
                }

                // Checks the field rather than the working copy's name; the text watcher keeps the
                // two equal.
                if(nameTxt.length() > 0)
                {
                    // Only this callback saves anything; the editor itself never writes to the
                    // store.
                    if(callback != null) callback.onPicked(fragment.selectedPrinter);
                    dialog.dismiss();

                    return;
                }
                else
                {
                    ((MainActivity)fragment.getActivity()).showMessageDialog(
                            fragment.getString(R.string.error),
                            fragment.getString(R.string.printer_name_empty));
                }

            }
        });

        // Runs after the listeners are attached. ArrayAdapter.getPosition returns -1 for a value
        // that is not in its array.
        typeSpinner.setSelection(printerTypes.getPosition(currentType));
        protocolSpinner.setSelection(printerProtocol.getPosition(currentProtocol));
        paperSizeSpinner.setSelection(paperSizes.getPosition(currentPaperSize));

        // Locks the connection when editing, so a user change in the type spinner cannot drop the
        // working copy of an existing printer.
        if(fragment.selectedPrinter != null) {
            typeSpinner.setEnabled(false);
        }

        // fillSpinners is false here, so the stored values are shown as saved rather than being
        // overwritten by the spinners' current positions.
        PrinterPickerFragment.fillForm(view, fragment.selectedPrinter, false);

        dialog.contentView = view;
        dialog.show(fragment.getFragmentManager(), "");
    }

    /**
     * True when another stored printer, with a different id, already uses exactly the same address
     * string, so re-saving a printer with its own address passes. For example, with stored
     * printers 1 and 2 at addresses A and B, saving id 1 with A is allowed and saving id 1 with B
     * is rejected. compareTo is case-sensitive, so addresses that differ only in letter case do
     * not match.
     */
    private static boolean isAddressTaken(PrinterPickerFragment fragment, Printer p)
    {
        for(Printer it:fragment.printers) {
            if (it.address.compareTo(p.address) == 0 && it.id != p.id)
                return true;
        }

        return false;
    }


    /**
     * Lets the user choose a device for the given connection type and passes it to callback,
     * carrying over the name, isDefault and id of currentPrinter when there is one. USB and
     * Bluetooth show a list from printerStore, and TCP/IP shows a host and port form. Any other
     * type leaves the list empty and so ends in the error message at the bottom.
     */
    private static void showSourceList(final   PrinterPickerFragment fragment, final  View parentView,
                                       final String type, final PrinterCallback callback,
                                       final Printer currentPrinter)
    {
        ArrayList<Printer> printers = new ArrayList<Printer>();

        if(type.compareTo("USB") == 0)
        {
            ArrayList<Printer> found = new ArrayList<Printer>(fragment.printerStore.listUsbDevices());
            printers.addAll(found);
        }
        else if(type.compareTo("Bluetooth") == 0)
        {
            ArrayList<Printer> found = new ArrayList<Printer>(fragment.printerStore.listBluetoothDevices());
            printers.addAll(found);
        }
        else if(type.compareTo("TCP/IP") == 0)
        {

            // Wraps callback so the OK button can call it without a null check.
            PrinterCallback forwarder = new PrinterCallback() {
                @Override
                public void onPicked(Printer p) {
                    if(callback != null) callback.onPicked(p);
                }
            };


            // Built fresh and filled field by field from currentPrinter, so the form works on a
            // separate object; with no current printer it starts as a default Printer.
            final Printer printer = new Printer();

            if(currentPrinter != null)
            {
                printer.id = currentPrinter.id;
                printer.setAddress(currentPrinter.address);
                printer.setName(currentPrinter.name);
                printer.setConnection(currentPrinter.connection);
                printer.setType(currentPrinter.type);
                printer.setLocation(currentPrinter.location);
                printer.isDefault = currentPrinter.isDefault;
            }

            final ViewDialogFragment dialog = new ViewDialogFragment();

            View view = LayoutInflater .from(parentView.getContext()) .inflate(R.layout.printer_tcpip, null);

            final TextInputEditText addressTxt = (TextInputEditText)view.findViewById(R.id.addressTxt);

            final TextInputEditText portTxt = (TextInputEditText)view.findViewById(R.id.portTxt);

            if(currentPrinter != null)
            {
                // A stored address such as "host:9100" splits into host and "9100". An address
                // without a colon leaves both fields empty, and one with more colons fills them
                // from its first two parts only.
                String[] hostPort = currentPrinter.address.split(":");
                if(hostPort.length >= 2){
                    addressTxt.setText(hostPort[0]);
                    portTxt.setText(hostPort[1]);
                }
            }

            Button ok = (Button)view.findViewById(R.id.confirmBtn);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Both fields are required; after the error the form stays open so the user
                    // can correct it.
                    if(addressTxt.length() <= 0 ||
                       portTxt.length() <= 0)
                    {
                        ((MainActivity)fragment.getActivity()).showMessageDialog(
                                fragment.getString(R.string.error),
                                fragment.getString(R.string.printer_tcpip_empty));
                        return;
                    }

                    // Stored as host:port, the same shape that the prefill above splits apart.
                    printer.setAddress(addressTxt.getText().toString() + ":" + portTxt.getText().toString());

                    if(forwarder != null) forwarder.onPicked(printer);
                    dialog.dismiss();
                }
            });

            dialog.contentView = view;
            dialog.show(fragment.getFragmentManager(), "");

            return;
        }

        // Only USB, Bluetooth and unknown types reach this point, since TCP/IP returned above. An
        // empty result shows an error instead of an empty list dialog, and for Bluetooth the
        // message gets a second line from printer_check_bt.
        if(printers.size() > 0) {
            final ViewDialogFragment dialog = new ViewDialogFragment();
            final View view = LayoutInflater.from(parentView.getContext()).inflate(R.layout.printer_list, null);

            ((TextView) view.findViewById(R.id.titleTxt)).setText(type);
            final ListView printerList = (ListView) view.findViewById(R.id.printerList);
            // Rows use the platform two-line item, with the name on the first line and the address
            // on the second; a convertView passed in is reused rather than inflated again.
            ArrayAdapter<Printer> foundAdapter = new ArrayAdapter<Printer>(view.getContext(), 0, printers) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // Check if an existing view is being reused, otherwise inflate the view
                    if (convertView == null) {
                        LayoutInflater inflater = LayoutInflater.from(getContext());
                        convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);

                    }

                    // Lookup view for data population
                    Printer p = printers.get(position);

                    TextView nameTxt = (TextView) convertView.findViewById(android.R.id.text1);
                    nameTxt.setText(p.name);

                    TextView addressTxt = (TextView) convertView.findViewById(android.R.id.text2);
                    addressTxt.setText(p.address);

                    return convertView;
                }
            };
            printerList.setAdapter(foundAdapter);
            printerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The printer is cloned so the list entry stays untouched. When editing,
                        // the name, isDefault and id of the current printer are kept, so only the
                        // device details change. If cloning fails, the callback is skipped but
                        // dialog.dismiss() still runs.
                        Printer printer = (Printer) printers.get(position).clone();
                        if(currentPrinter != null)
                        {
                            printer.setName(currentPrinter.name);
                            printer.isDefault = currentPrinter.isDefault;
                            printer.id = currentPrinter.id;
                        }
                        if(callback != null) callback.onPicked(printer);
                    }catch(CloneNotSupportedException ex) { ex.printStackTrace();}

                    dialog.dismiss();
                }
            });

            dialog.contentView = view;
            dialog.show(fragment.getFragmentManager(), "");
        }else{
            ((MainActivity)fragment.getActivity()).showMessageDialog(
                    fragment.getString(R.string.error),
                    fragment.getString(R.string.printer_device_missing) + " " + (type.compareTo("Bluetooth") == 0 ? "\n"+fragment.getString(R.string.printer_check_bt):""));
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // printerStore and printerAdapter must both exist before reloadPrinters runs, which is why
        // it comes last. The activity is cast to MainActivity, so this fragment needs that
        // activity as its host.
        super.onCreate(savedInstanceState);

        printerStore = new SettingsManager((MainActivity)getActivity());

        // Each row shows all five printer fields; the isDefault view is colored with the accent
        // color for the default printer and light gray otherwise.
        printerAdapter =
                new ArrayAdapter<Printer>(getContext(), 0, printers) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        // Check if an existing view is being reused, otherwise inflate the view
                        if (convertView == null) {
                            convertView = LayoutInflater.from(getContext()).inflate(R.layout.printer_item, parent, false);

                        }

                        // Lookup view for data population
                        Printer printer = printers.get(position);

                        TextView nameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
                        nameTxt.setText(printer.name);

                        TextView addressTxt = (TextView) convertView.findViewById(R.id.addressTxt);
                        addressTxt.setText(printer.address);

                        TextView typeTxt = (TextView) convertView.findViewById(R.id.typeTxt);
                        typeTxt.setText(printer.connection);

                        TextView protocolTxt = (TextView) convertView.findViewById(R.id.protocolTxt);
                        protocolTxt.setText(printer.location);

                        TextView paperTxt = (TextView) convertView.findViewById(R.id.papaerSizeTxt);
                        paperTxt.setText(printer.type);

                        View view = convertView.findViewById(R.id.isDefault);
                        view.setBackgroundColor((printer.isDefault) ? getResources().getColor(R.color.colorAccent) : Color.LTGRAY);

                        return convertView;
                    }
                };


        reloadPrinters();
    }


    /**
     * Each handler looks up printers by position at the moment it runs, after any reload that came
     * before.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_printer_picker, container, false);

        final ListView list =root.findViewById(R.id.printerList);

        list.setAdapter(printerAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Tapping a row picks it and closes the picker without changing the store.
                if(selectListener != null) selectListener.onSelected(printers.get(position));
                dismiss();
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Runs when the editor confirms; a taken address stops it with an error before
                // anything is saved.
                PrinterPickerFragment.PrinterCallback callback = new PrinterPickerFragment.PrinterCallback() {
                    @Override
                    public void onPicked(Printer printer) {
                        if(printer != null){

                            if(isAddressTaken(PrinterPickerFragment.this,printer)) {
                                ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.printer_exists));
                                return;
                            }

                            // Forces the id of the long-pressed row, so the saved printer carries
                            // that row's id whatever id the editor returned.
                            printer.id = printers.get(position).id;

                            printerStore.saveDevice(printer);

                            reloadPrinters();

                            // selectListener is told only when the edited printer is the default,
                            // and it receives the object that was just saved.
                            if(printer.isDefault && selectListener != null) selectListener.onSelected(printer);
                        }
                    }
                };

                // The row's printer is passed as it is; showEditor clones it, so closing the
                // editor without confirming leaves the list unchanged.
                PrinterPickerFragment.showEditor(PrinterPickerFragment.this,root, printers.get(position),callback);

                // Returning true consumes the long press, so the item click handler does not also
                // fire and dismiss the picker.
                return true;
            }
        });

        ImageButton add = root.findViewById(R.id.addBtn);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrinterCallback callback =
                        new PrinterCallback() {
                            @Override
                            public void onPicked(Printer p) {
                                if(p == null) return;

                                if(isAddressTaken(PrinterPickerFragment.this,p)){
                                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.printer_exists));
                                    return;
                                }

                                // Computed before saving. An empty list means this is the first
                                // printer, so it is made the default and reported to
                                // selectListener at once; for example, with 0 rows p becomes the
                                // default and is selected, and with 2 rows it is only saved.
                                boolean isFirst = printers.size() <= 0;
                                if(isFirst) p.isDefault = true;
                                printerStore.saveDevice(p);
                                if(isFirst){
                                    if(selectListener != null) selectListener.onSelected(p);
                                }
                                reloadPrinters();
                            }
                        };
                showEditor(PrinterPickerFragment.this, root, null, callback);
            }
        });

        ImageButton clearList = root.findViewById(R.id.clearBtn);
        clearList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks for confirmation before deleteRows runs on the printers table; only the
                // positive button touches the store.
                final android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(v.getContext()).create();
                alert.setTitle(getString(R.string.warning));
                alert.setMessage(getString(R.string.perm_clear_list));

                alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ShopRepository helper = printerStore.dbHelper;
                                // With no open database, or when deleteRows reports failure, an
                                // error is shown and the list and listener are left as they were.
                                if(helper.database != null && helper.database.deleteRows(helper.printersTable, ""))
                                {
                                    reloadPrinters();

                                    if(selectListener != null){
                                        selectListener.onSelected(null);
                                    }

                                }else{
                                    ((MainActivity)getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.del_error));
                                }
                                alert.cancel();
                            }
                        });

                alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alert.cancel();
                            }
                        });
                alert.show();
            }

        });

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Runs at each start, so the window sizing is applied again whenever the dialog returns to the
     * foreground.
     */
    @Override
    public void onStart() {
        super.onStart();


        // Only when getDialog() is non-null is the window stretched to full width and content height, with
        // its decor background set to alpha 0.
        Dialog dlg = this.getDialog();
        if (dlg != null) {
            dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dlg.getWindow().getDecorView().getBackground().setAlpha(0);
        }
    }
}
