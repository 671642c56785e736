/*
 * Settings screen that loads the receipt and purchase numbering values and the UI language from
 * SettingsManager into text fields and a spinner, and saves them back from one button. It also
 * opens a dialog listing discounts from ShopRepository, where entries can be added, edited,
 * deleted or all cleared. Each successful change is followed by refreshList, which reloads the
 * shared discounts list. Other buttons run a database backup or restore through
 * DataManagerFragment with BackupTask or RestoreTask, and a factory reset that deletes the
 * database file, clears the shopee preferences and restarts the activity.
 */
package com.garrinex.shopee;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public final class SettingsFragment extends Fragment {

    private MoneyFormatter formatter = new MoneyFormatter();
    /**
     * This field and prefs are null until onCreate runs. onCreateView and its listeners use both
     * without null checks, so they rely on onCreate having run first.
     */
    ShopRepository discountRepo = null;
    private String appName = "Shopee";
    SettingsManager prefs = null;
    /**
     * Backing list of discountAdapter. refreshList refills this same object in place, so the adapter
     * never needs a new list.
     */
    ArrayList<Discount> discounts = new ArrayList<>();
    /**
     * Assigned again each time the discount dialog opens, and always over the same discounts list.
     */
    private ArrayAdapter<Discount> discountAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the host to MainActivity, so this fragment works only inside that activity. The
        // repository is built over the activity's own database object, which later code closes and
        // deletes.
        discountRepo = new ShopRepository(((MainActivity) getActivity()).database);
        prefs = new SettingsManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_parameters, container, false);
        TextView companyNameTxt = root.findViewById(R.id.companyNameTxt);
        // These are final because the save listener below reads them from inside an anonymous
        // class.
        final TextInputEditText receiptPrefixTxt = root.findViewById(R.id.receiptPrefixTxt), receiptSizeTxt = root.findViewById(R.id.receiptSizeTxt), currReceiptTxt = root.findViewById(R.id.receiptNumTxt), purchasePrefixTxt = root.findViewById(R.id.purchasePrefixTxt), purchaseSizeTxt = root.findViewById(R.id.purchaseSizeTxt), currPurchaseTxt = root.findViewById(R.id.purchaseNumTxt);
        final Spinner lang = root.findViewById(R.id.languages);

        // When nothing is stored, the fields show an empty company name and receipt prefix, a size
        // of 6, and A- as the purchase prefix.
        companyNameTxt.setText(prefs.getStringPref("companyName", ""));
        receiptPrefixTxt.setText(prefs.getStringPref("receiptPrefix", ""));
        receiptSizeTxt.setText(prefs.getIntPref("receiptSize", 6) + "");
        // Counter slot 0 holds the receipt number and slot 1 the purchase number. The save handler
        // writes back to the same two slots.
        currReceiptTxt.setText(prefs.getCounter(0) + "");
        purchasePrefixTxt.setText(prefs.getStringPref("purchasePrefix", "A-"));
        purchaseSizeTxt.setText(prefs.getIntPref("purchaseSize", 6) + "");
        currPurchaseTxt.setText(prefs.getCounter(1) + "");

        // A spinner position is used directly as an index into this array, so the spinner's
        // entries must be in the same order as langCodes.
        final String[] langCodes = getResources().getStringArray(R.array.langs_code);
        // A one-element array lets the anonymous listener change the flag, which a plain final
        // boolean local could not do.
        final boolean[] ignoreFirst = {true};
        // Selects the entry whose code matches the saved language, with en as the default. For
        // example, if langCodes were {"en", "fr"} and "fr" were saved, position 1 would be
        // selected.
        lang.setSelection(Arrays.asList(langCodes).indexOf(prefs.getStringPref("language", "en")));
        lang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                // the first selection is the one made while setting up the spinner
                if (ignoreFirst[0]) {
                    ignoreFirst[0] = false;
                    return;
                }

                //trouver dans le tableau la valeur correspondante de position

                if (position > langCodes.length)
                    return;

                // The code is saved before setLanguage is called with true, so the preference
                // already holds the new value when the activity applies it.
                prefs.setStringPref("language", langCodes[position]);
                ((MainActivity) getActivity()).setLanguage(langCodes[position], true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ((Button) root.findViewById(R.id.receiptSaveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty size or counter is written back as "1" before parsing, so both the
                // field and the saved value become 1.
                if (receiptSizeTxt.getText().toString().length() <= 0)
                    receiptSizeTxt.setText("1");
                if (currReceiptTxt.getText().toString().length() <= 0)
                    currReceiptTxt.setText("1");
                if (purchaseSizeTxt.getText().toString().length() <= 0)
                    purchaseSizeTxt.setText("1");
                if (currPurchaseTxt.getText().toString().length() <= 0)
                    currPurchaseTxt.setText("1");

                // The && chain stops at the first setter that returns false. Later values are then
                // not saved and the error snackbar shows, while values saved before that point
                // stay saved.
                if (prefs.setStringPref("companyName", companyNameTxt.getText().toString())
                        && prefs.setStringPref("receiptPrefix", receiptPrefixTxt.getText().toString())
                        && prefs.setIntPref("receiptSize", Integer.parseInt(receiptSizeTxt.getText().toString()))
                        && prefs.setCounter(Integer.parseInt(currReceiptTxt.getText().toString()), 0)
                        && prefs.setStringPref("purchasePrefix", purchasePrefixTxt.getText().toString())
                        && prefs.setIntPref("purchaseSize", Integer.parseInt(purchaseSizeTxt.getText().toString()))
                        && prefs.setCounter(Integer.parseInt(currPurchaseTxt.getText().toString()), 1)) {
                    ((MainActivity) getActivity()).showSnackbar(getString(R.string.saved), -1, 1);
                }
                else
                    ((MainActivity) getActivity()).showSnackbar(getString(R.string.saved_error), -1, -1);

                // hide the soft keyboard
                MainActivity activity = (MainActivity) getActivity();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusedView = activity.getCurrentFocus();
                // With nothing focused, a new unattached View is created so that getWindowToken
                // has an object to be called on.
                if (focusedView == null) {
                    focusedView = new View(activity);
                }
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        });

        ((Button) root.findViewById(R.id.taxeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog, card, adapter and set of listeners are built on each press. Only
                // the discounts list and discountRepo carry over from earlier presses.
                final ViewDialogFragment viewDialog = new ViewDialogFragment();
                // Inflated with a null parent, so the root layout parameters of the card are not
                // applied at this point.
                View subsCard = LayoutInflater.from(root.getContext()).inflate(R.layout.subs_card, null);
                ListView subsList = subsCard.findViewById(R.id.subsList);
                // This assignment is what refreshList relies on. refreshList dereferences
                // discountAdapter, so it may only run after this button has been pressed once.
                // Resource id 0 is never used, because getView inflates its own row layout.
                discountAdapter = new ArrayAdapter<Discount>(getContext(), 0, discounts) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Reuses convertView when the ListView supplies one, and inflates the
                        // platform one-line row only when it does not.
                        if (convertView == null) {
                            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                        }
                        // Reads the item straight from discounts, the same list the adapter was
                        // given, so both always agree on positions.
                        Discount discount = discounts.get(position);
                        ((TextView) convertView.findViewById(android.R.id.text1)).setText(ShopRepository.capitalize(discount.toString()));
                        return convertView;
                    }
                };
                subsList.setAdapter(discountAdapter);
                subsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View v, int position, long l) {
                        // The tapped object is handed to the editor. With dismissOnSave false the
                        // editor stays open after a save, and the listener below ends its loading
                        // state itself.
                        final Discount discount = discounts.get(position);
                        final SubEditorDialog editor = SubEditorDialog.newInstance(discount, true);
                        editor.dismissOnSave = false;
                        editor.listener = new SubEditorDialog.OnSaveListener() {
                            @Override
                            public void onSave(Discount discount) {
                                // subExists is checked before any save, so a discount the
                                // repository reports as existing is not saved, and the error names
                                // it through its toString.
                                if (discountRepo.subExists(discount)) {
                                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), discount.toString() + " " + getString(R.string.already_exists) + " !");
                                    return;
                                } else {
                                    // On success refreshList reloads every discount from the
                                    // repository, so the dialog shows the saved state rather than
                                    // the edited object.
                                    if (discountRepo.saveSubTotal(discount)) {
                                        refreshList();
                                    } else
                                        ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.add_error));
                                }


                                editor.setLoading(false);
                            }
                        };
                        editor.show(getFragmentManager(), "sub_editor");
                    }
                });
                subsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                        // The two labels become the dialog's buttons. The listener is later given
                        // the label of the pressed button, which is compared with the ok label.
                        AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(getString(R.string.delete), getString(R.string.element_del), new ArrayList<String>(Arrays.asList(getString(R.string.ok_btn), getString(R.string.cancel_btn))), 0);
                        // The discount is captured when the long press happens, so the delete uses
                        // that object's id even if the list is refreshed while the dialog is open.
                        final Discount selectedDiscount = discounts.get(position);
                        alertDialog.listener = new AlertDialogFragment.OnButtonClickListener() {
                            @Override
                            public void onButtonClick(String button) {
                                if (button == getString(R.string.ok_btn)) {
                                    // Deletion is by selectedDiscount.id. A null db is reported the
                                    // same way as a failed delete.
                                    if (discountRepo.database != null && discountRepo.database.deleteById(discountRepo.subsTable, selectedDiscount.id))
                                        refreshList();
                                    else
                                        ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.del_error));
                                }
                            }
                        };
                        alertDialog.show(getFragmentManager(), "");
                        // Returning true consumes the long press, so no ordinary item click
                        // follows it.
                        return true;
                    }
                });
                ((ImageButton) subsCard.findViewById(R.id.addBtn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Adding starts from a new, empty Discount and goes through the same
                        // existence check and save path as editing.
                        final SubEditorDialog editor = SubEditorDialog.newInstance(new Discount(), true);
                        editor.dismissOnSave = false;
                        editor.listener = new SubEditorDialog.OnSaveListener() {
                            @Override
                            public void onSave(Discount discount) {
                                if (discountRepo.subExists(discount)) {
                                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), discount.toString() + " " + getString(R.string.already_exists) + " !");
                                    return;
                                } else {
                                    if (discountRepo.saveSubTotal(discount)) {
                                        refreshList();
                                    } else
                                        ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.add_error));
                                }
                                editor.setLoading(false);
                            }
                        };
                        editor.show(getFragmentManager(), "sub_editor");
                    }
                });
                ((ImageButton) subsCard.findViewById(R.id.clearBtn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing needs a confirmation, because the positive button deletes every
                        // row of the subs table.
                        final android.support.v7.app.AlertDialog clearDialog = new android.support.v7.app.AlertDialog.Builder(view.getContext()).create();
                        clearDialog.setTitle(getString(R.string.warning));
                        clearDialog.setMessage(getString(R.string.perm_clear_list));
                        clearDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // an empty key clears the whole list
                                if (discountRepo.database != null && discountRepo.database.deleteRows(discountRepo.subsTable, "")) {
                                    refreshList();
                                } else
                                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.del_error));
                            }
                        });
                        clearDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel only closes the dialog and leaves the table untouched.
                                clearDialog.cancel();
                            }
                        });
                        clearDialog.show();
                    }
                });
                ((ImageButton) subsCard.findViewById(R.id.newBtn)).setVisibility(View.GONE);
                // Loads the discounts now that discountAdapter exists, so the dialog opens showing
                // current data.
                refreshList();
                // The card is handed over through the contentView field before show is called.
                viewDialog.contentView = subsCard;
                viewDialog.show(getFragmentManager(), "");
            }
        });

        ((Button) root.findViewById(R.id.backupBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // prepareBackup runs as soon as the button is pressed, but BackupTask is started
                // only in onDone, once DataManagerFragment calls that callback.
                final DataManagerFragment dataManager = DataManagerFragment.newInstance("undefined");
                ((MainActivity) getActivity()).database.prepareBackup();
                dataManager.callback = new DataManagerFragment.DataCallback() {
                    @Override
                    public void onDone() {
                        // The path is read when onDone runs, from the activity's current database
                        // object.
                        String databasePath = ((MainActivity) getActivity()).database.dbPath;
                        BackupResultForwarder backupListener = new BackupResultForwarder(dataManager, dataManager.callback);
                        new BackupTask(dataManager, databasePath, backupListener).execute();
                    }

                    @Override
                    public void onResult(boolean result) {
                        // Both branches end the dialog's loading state before showing their alert.
                        if (result) {
                            dataManager.setLoading(false);
                            ((MainActivity) getActivity()).showSuccessAlert(getString(R.string.backup_success), "");
                        } else {
                            dataManager.setLoading(false);
                            ((MainActivity) getActivity()).showFailedAlert(getString(R.string.backup_failed), "", 1500);
                        }
                    }
                };
                dataManager.show(getFragmentManager(), "");
            }
        });

        ((Button) root.findViewById(R.id.restoreBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final android.support.v7.app.AlertDialog restoreDialog = new android.support.v7.app.AlertDialog.Builder(root.getContext()).create();
                restoreDialog.setTitle(getString(R.string.warning));
                restoreDialog.setMessage(getString(R.string.restore_warning));
                restoreDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final DataManagerFragment dataManager = DataManagerFragment.newInstance("undefined");
                        // Restore goes ahead only when hasBackupFile reports a backup, and the
                        // error message gives the path where one is expected.
                        if (!DataManagerFragment.hasBackupFile())
                            ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.no_restore) + ":\nShopee/shopee_backup.shb");
                        else {
                            ((MainActivity) getActivity()).database.prepareRestore();
                            // The order matters: prepareRestore runs while the database is still
                            // open, and only then is the connection closed and shopee.db deleted.
                            // RestoreTask is started later, in onDone, with the database's dbPath.
                            MainActivity activity = (MainActivity) getActivity();
                            activity.database.close();
                            activity.deleteDatabase("shopee.db");
                            dataManager.callback = new DataManagerFragment.DataCallback() {
                                @Override
                                public void onDone() {
                                    String databasePath = ((MainActivity) getActivity()).database.dbPath;
                                    RestoreResultForwarder restoreListener = new RestoreResultForwarder(dataManager, dataManager.callback);
                                    new RestoreTask(dataManager, databasePath, restoreListener).execute();
                                }

                                @Override
                                public void onResult(boolean result) {
                                    // On success the activity is restarted with
                                    // restartActivity(1500). On failure the alert shows the backup
                                    // path with 4000 as its last argument.
                                    if (result) {
                                        dataManager.setLoading(false);
                                        ((MainActivity) getActivity()).showSuccessAlert(getString(R.string.restore_success), "");
                                        ((MainActivity) getActivity()).restartActivity(1500);
                                    } else {
                                        dataManager.setLoading(false);
                                        ((MainActivity) getActivity()).showFailedAlert(getString(R.string.restore_failed), "Shopee/shopee_backup.shb", 4000);
                                    }
                                }
                            };
                            dataManager.show(getFragmentManager(), "");
                        }
                    }
                });
                restoreDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        restoreDialog.cancel();
                    }
                });
                restoreDialog.show();
            }
        });

        ((Button) root.findViewById(R.id.factoryResetBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final android.support.v7.app.AlertDialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(view.getContext()).create();
                confirmDialog.setTitle(getString(R.string.warning));
                confirmDialog.setMessage(getString(R.string.factory_reset_warning));
                confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The database is closed before deleteDatabase removes shopee.db. Then
                        // every key in the shopee preferences is cleared with a synchronous
                        // commit, and restartActivity is called last.
                        MainActivity activity = (MainActivity) getActivity();
                        activity.database.close();
                        activity.deleteDatabase("shopee.db");
                        activity.getSharedPreferences("shopee", Context.MODE_PRIVATE).edit().clear().commit();
                        activity.restartActivity(1500);
                        ((MainActivity) getActivity()).showSuccessAlert(getString(R.string.done) + " !", "");
                    }
                });
                confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmDialog.cancel();
                    }
                });
                confirmDialog.show();
            }
        });

        return root;
    }

    /**
     * Clears and refills the shared list in place, then notifies the adapter. This needs
     * discountAdapter to be non-null.
     */
    final void refreshList() {
        discounts.clear();
        // listSubs(false) supplies the whole new content, and it goes into the same list object
        // the adapter already holds.
        discounts.addAll(discountRepo.listSubs(false));
        discountAdapter.notifyDataSetChanged();
    }
}
