/*
 * Runs the printer settings screen, which lets the user pick the default printer, print a test
 * page, edit and save the receipt options, and print a sample receipt. onCreate must run before
 * onCreateView, because onCreateView uses settingsManager right away. The printer field holds a
 * clone of the current default device, set by updatePrinterName. The test and print buttons use
 * that field, and the picker is given it as the current choice. When a printer is picked, the
 * isDefault column is cleared across the printers table, set on rows whose address matches the
 * pick, and then the default is read back to refresh the label and the field.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public final class PrinterSettingsFragment extends android.support.v4.app.Fragment {

	// Variables
	private String appName = "Shopee";
	/**
	 * Null when no default device exists. Only updatePrinterName assigns it.
	 */
	private Printer printer = null;
	/**
	 * Used only for printing. Default-flag updates go through settingsManager.dbHelper instead.
	 */
	private ShopRepository shopRepository = new ShopRepository();
	/**
	 * Stays null until onCreate.
	 */
	private SettingsManager settingsManager = null;
	
	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get settings
		settingsManager = new SettingsManager((MainActivity)getActivity());
	}

	/**
	 * Builds the layout and wires four buttons. Each listener reads the printer field when
	 * clicked, so it sees any later change to the default.
	 */
	@Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {

		// Create view
		View rootView = inflater.inflate(R.layout.fragment_printer_manager, container, false);
		
        // Set default printer
		final TextView printerNameText = rootView.findViewById(R.id.printerNameTxt);
		// This also sets the printer field before any click, so the buttons have a target from the
		// start.
		updatePrinterName(printerNameText, settingsManager.getDefaultDevice());
		
		// Set printer callback
		Button printerButton = rootView.findViewById(R.id.printerBtn);
		printerButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				PrinterPickerFragment printerPickerFragment = PrinterPickerFragment.newInstance(printer);
				printerPickerFragment.selectListener = new PrinterPickerFragment.PrinterSelectListener() {
					@Override
					public void onSelected(Printer selectedPrinter) {
						// Mark the selected printer as default in the database
						ShopRepository repository = settingsManager.dbHelper;
						// Starts false, so a null database ends in the error dialog.
						boolean result = false;
						if (repository.database != null) {
							ContentValues values = new ContentValues();
							
							// Get number of elements
							int numRows = -1;
							if (repository.database != null) {
								// A null cursor leaves the count at 0, which skips the reset step.
								numRows = 0;
								Cursor cursor = repository.database.executeRawQuery("SELECT id FROM " + repository.printersTable);
								if (cursor != null) {
									numRows = cursor.getCount();
									cursor.close();
								}
							}	
							// Set to true so an empty table goes straight to marking the picked
							// printer.
							result = true;
								
							// Reset default column if needed (elements already in db)
							if (numRows > 0) {
								// Reset table
								values.put("isDefault", 0);
								// The result of the reset decides whether the default is written.
								// False skips marking and shows the error.
								result = repository.database.updateWhere(repository.printersTable, values, "");
							}
							// If selectedPrinter is null, result keeps the reset's value, so
							// defaults are cleared with no error.
							if (result == true) {
								// Store default value
								// Find this printer as default and update it
								if (selectedPrinter != null) {
									// The same ContentValues is reused. put replaces the earlier
									// isDefault value, so only that column is written.
									values.put("isDefault", 1);
									// Escape quotes so the address cannot break out of the SQL literal
									String filter = "address = '" + String.valueOf(selectedPrinter.address).replace("'", "''") + "'";
									// Matches on address, so every row with that address gets the
									// flag. Doubling quotes turns O'Brien into 'O''Brien'.
									result = repository.database.updateWhere(repository.printersTable, values, filter);	
								} 
							}
						}
						// Returning here leaves the label and the printer field as they were.
						if (result == false) {
							((MainActivity)getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.printer_def_set_error));
							return;
						}
						
						// Get default printer
						updatePrinterName(printerNameText, settingsManager.getDefaultDevice());
					}
				};
				printerPickerFragment.show(getFragmentManager(), "");
            }
        });
		
		// On print test button click
		Button testButton = rootView.findViewById(R.id.printerTestBtn);
		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// The printer field is null when no default was found or the last pick cleared it.
				if (printer == null) {
					((MainActivity)getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.printer_null_error));
				} else {
					shopRepository.printTest(printer, getActivity());
				}
			}
		});
		
		// Gets settings instances
		Spinner printTypeSpinner = rootView.findViewById(R.id.receiptTypeChk);
		TextView headerText = rootView.findViewById(R.id.headerTxt);
		TextView footerText = rootView.findViewById(R.id.footerTxt);
		Switch showHeaderSwitch = rootView.findViewById(R.id.showHeaderSw);
		Switch showOrderNumSwitch = rootView.findViewById(R.id.showOrderNumSw);
		Switch showDateSwitch = rootView.findViewById(R.id.showDateSw);
		Switch showClientSwitch = rootView.findViewById(R.id.showClientSw);
		Switch showFooterSwitch = rootView.findViewById(R.id.showFooterSw);
						
		// Get current configuration
		final SettingsManager.ReceiptSettings settings = settingsManager.loadReceiptSettings();
		
		// Apply settings
		headerText.setText(settings.receiptHeader);
		footerText.setText(settings.receiptFooter);
		showHeaderSwitch.setChecked(settings.showHeader);
		showOrderNumSwitch.setChecked(settings.showOrderNum);
		showDateSwitch.setChecked(settings.showDate);
		showClientSwitch.setChecked(settings.showClient);
		showFooterSwitch.setChecked(settings.showFooter);
						
		// receiptType is used as a spinner position. The save handler stores
		// getSelectedItemPosition, so the value makes the round trip.
		printTypeSpinner.setSelection(settings.receiptType);
		
		// On save settings button click
		Button validateButton = rootView.findViewById(R.id.saveBtn);
		validateButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// Read values from the form
				settings.receiptHeader = headerText.getText().toString();
				settings.receiptFooter = footerText.getText().toString();
				settings.showHeader = showHeaderSwitch.isChecked();
				settings.showOrderNum = showOrderNumSwitch.isChecked();
				settings.showDate = showDateSwitch.isChecked();
				settings.showClient = showClientSwitch.isChecked();
				settings.showFooter = showFooterSwitch.isChecked();
				// The form changes the loaded settings object in place. That object stays captured
				// across clicks.
				int selectedPrintMode = printTypeSpinner.getSelectedItemPosition();
				settings.receiptType = selectedPrintMode;
				
				// Save values, stopping at the first failure
				if (settingsManager.setStringPref("companyName", settings.companyName)
						&& settingsManager.setStringPref("receiptHeader", settings.receiptHeader)
						&& settingsManager.setStringPref("receipeFooter", settings.receiptFooter)
						&& settingsManager.setBoolPref("showHeader", settings.showHeader)
						&& settingsManager.setBoolPref("showOrderNum", settings.showOrderNum)
						&& settingsManager.setBoolPref("showDate", settings.showDate)
						&& settingsManager.setBoolPref("showClient", settings.showClient)
						&& settingsManager.setBoolPref("showFooter", settings.showFooter)) {
					// receiptType is saved only if every earlier && call returns true. companyName
					// is saved again with its loaded value, since the form has no field for it.
					// The confirmation dialog appears either way.
					settingsManager.setIntPref("receiptType", settings.receiptType);
				}
				
				// Notify the user
				((MainActivity)getActivity()).showMessageDialog(getString(R.string.action_settings), getString(R.string.receipt_saved));
			}
	    });
		
		// On print receipt button click
		Button printButton = rootView.findViewById(R.id.printBtn);
		printButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// DUMMY Cart list
				ArrayList<CartObj> cartList = new ArrayList<>();
				// The timestamp is in seconds. Dividing by 1000 turns 12,345 milliseconds into 12.
				SalesInfos salesInfo = new SalesInfos("123456", (new Date().getTime() / 1000), "", getString(R.string.receipt_dummy_client), getString(R.string.receipt_dummy_client_phone), getString(R.string.receipt_dummy_client_adr), getString(R.string.receipt_dummy_info));
				
				// Fill in list with dummy values
				cartList.add(new CartObj("", getString(R.string.receipt_dummy_1), "", 100, 123, 0.1, true, 5));
				cartList.add(new CartObj("", getString(R.string.receipt_dummy_2), "", 100, 1741.26, 0, false, 4));
				cartList.add(new CartObj("", getString(R.string.receipt_dummy_3), "", 100, 508.89, -12.0, true, 3));
				cartList.add(new CartObj("", getString(R.string.receipt_dummy_4), "", 10, 32.62, -12.0, false, 102.25));
				
				// DUMMY Discount list
				ArrayList<Discount> discountList = new ArrayList<>();
				// Each discount carries the sale's timestamp and order number, tying it to
				// salesInfo. PERC and VAL choose the amount type through typeValue.
				discountList.add(new Discount(getString(R.string.tva), 0.2, Discount.AmountType.PERC.typeValue, true, salesInfo.timestamp, salesInfo.orderNum));
				discountList.add(new Discount(getString(R.string.discount), -0.15, Discount.AmountType.PERC.typeValue, false, salesInfo.timestamp, salesInfo.orderNum));
				discountList.add(new Discount(getString(R.string.transport), 250, Discount.AmountType.VAL.typeValue, false, salesInfo.timestamp, salesInfo.orderNum));
				
				
				// Print the receipt, with DUMMY parameters
				shopRepository.printReceipt(printer, getActivity(), cartList, salesInfo, discountList);
			}
		});
		
		// Return view
        return rootView;
    }
	
	@Override
	public final void onDetach() {
		super.onDetach();
	}
	
	// Updates printer choosen name
	private void updatePrinterName(TextView text, Printer inPrinter) {
		// Get a reference to the default device
		try {
			// A clone is stored instead of the returned instance. The catch cannot run, because
			// Printer implements Cloneable.
			if (inPrinter != null) printer = (Printer) inPrinter.clone();
			else printer = null;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		// Set device name on text
		String nameString = "";
		if (printer == null) {
			nameString = getString(R.string.printer_none);
		} else {
			// An empty name shows the unnamed label instead of a blank.
			if (printer.name.length() > 0) {
				nameString = printer.name;
			} else {
				nameString = getString(R.string.printer_unnamed);
			}
		}
		
		// Update text
		text.setText(nameString);
	}
	
}
