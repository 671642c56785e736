/*
 * Lets the user browse and maintain the services table through one list object that MainActivity
 * owns. onCreate binds a ServiceAdapter to that list. Every change made here (save, delete,
 * visibility toggle, clear, import) first writes through MainActivity's database and then calls
 * refresh. refresh asks MainActivity to reload the same list and reapplies the adapter's last
 * search, so rows are never edited in memory. A tap opens showCard; a long press or the add button
 * opens showEditor, and the card's duplicate button reuses showEditor with a copied service. The
 * listeners cast getActivity() to MainActivity, so they need the fragment to be attached to one.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Services screen: the list is MainActivity's services list, with search, a card (visibility,
 * delete, duplicate) on tap, the editor on long press, clearing, and CSV import/export.
 */
public final class ServiceListFragment extends android.support.v4.app.Fragment {

    /**
     * Table that every write on this screen targets: deleteRows, updateById, deleteById and
     * saveData all receive it. The data button passes its own "services" literal instead.
     */
    String tableName = "services";
    /**
     * onCreate replaces this with the list object MainActivity owns, so the adapter sees each
     * reload without being handed a new list.
     */
    private ArrayList<Service> services = new ArrayList<>();
    private ServiceAdapter adapter;
    /**
     * Shared by the card, which shows the selling price with grouping, and the editor, which fills
     * its price fields in plain form for parseValue to read back on save.
     */
    private MoneyFormatter formatter = new MoneyFormatter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter wraps MainActivity's list, which loadServices clears and refills.
        services = ((MainActivity) getActivity()).services;
        adapter = new ServiceAdapter(getContext(), services);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_service_manager, container, false);

        ListView listView = (ListView) v.findViewById(R.id.serviceList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showCard(view, (Service) adapter.getItem(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so Android does not also deliver a tap
                // and open the card on top of the editor.
                showEditor(view, (Service) adapter.getItem(position));
                return true;
            }
        });

        ((ImageButton) v.findViewById(R.id.addBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A null service puts showEditor in add mode, so the new row gets id -1 and the
                // add_success message.
                showEditor(v, null);
            }
        });

        ((ImageButton) v.findViewById(R.id.clearBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing selected clears the whole table, otherwise only the selected ids.
                final boolean hasSelection = adapter.selectedIds.size() > 0;
                // hasSelection and ids are captured when the button is pressed, so the dialog
                // deletes exactly what was selected then. Example: selected ids 3 and 7 join to
                // "3,7", which gives the condition id IN (3,7).
                final String ids = TextUtils.join(",", adapter.selectedIds);
                final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(v.getContext()).create();
                alertDialog.setTitle(getString(R.string.warning));
                alertDialog.setMessage(hasSelection ? getString(R.string.perm_clear_selection) : getString(R.string.perm_clear_list));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) getActivity()).database.deleteRows(tableName, hasSelection ? "id IN (" + ids + ")" : "");
                                // The selection is cleared before refresh, so ids of deleted rows
                                // do not stay selected. The cancel button clears it as well.
                                adapter.clearSelection();
                                refresh();
                                dialog.cancel();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                adapter.clearSelection();
                                dialog.cancel();
                            }
                        });
                alertDialog.show();
            }
        });

        ((ImageButton) v.findViewById(R.id.dataBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The data manager works on the "services" table. onResult reloads after both
                // import and export, and onDone does nothing here.
                DataManagerFragment dataFragment = DataManagerFragment.newInstance("services");
                dataFragment.callback = new DataManagerFragment.DataCallback() {
                    @Override
                    public void onResult(boolean isImport) {
                        refresh();
                    }
                    @Override
                    public void onDone() {}
                };
                dataFragment.show(getFragmentManager(), "");
            }
        });

        final TextInputEditText searchTxt = (TextInputEditText) v.findViewById(R.id.searchTxt);
        searchTxt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters the adapter. After a reload, refresh passes
                // adapter.lastQuery back to the filter.
                adapter.getFilter().filter(s.toString());
            }
        });
        searchTxt.clearFocus();

        return v;
    }

    /**
     * Fills the category_card layout with the code, the name and the grouped selling price. Every
     * action on the card writes to the database and then reloads the list; the service object the
     * card was opened with is not changed.
     */
    private void showCard(View v, final Service service) {
        final ViewDialogFragment cardDialog = new ViewDialogFragment();
        View card = LayoutInflater.from(v.getContext()).inflate(R.layout.category_card, null);
        ((TextView) card.findViewById(R.id.codeTxt)).setText(service.code);
        ((TextView) card.findViewById(R.id.nameTxt)).setText(service.name);
        ((TextView) card.findViewById(R.id.descTxt)).setText(formatter.formatGrouped(service.sp));

        Switch visibleSw = (Switch) card.findViewById(R.id.isVisibleChk);
        visibleSw.setChecked(service.isVisible);
        visibleSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ContentValues cv = new ContentValues();
                cv.put("isVisible", (isChecked ? 1 : 0));
                // If the update fails, the switch is set back to its previous state so it matches
                // the stored value. On success, the list is reloaded from the database instead of
                // changing service.isVisible.
                if (!((MainActivity) getActivity()).database.updateById(tableName, cv, service.id)) {
                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.edit_error));
                    buttonView.setChecked(!isChecked);
                } else refresh();
            }
        });

        ((Button) card.findViewById(R.id.deleteBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(v.getContext()).create();
                alertDialog.setTitle(getString(R.string.warning));
                alertDialog.setMessage(getString(R.string.element_del));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The card and the confirm dialog close only after a successful
                                // delete. On failure the error message is shown and the card stays
                                // open.
                                if (!((MainActivity) getActivity()).database.deleteById(tableName, service.id)) {
                                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.del_error));
                                } else {
                                    refresh();
                                    cardDialog.dismiss();
                                    alertDialog.cancel();
                                }
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                alertDialog.cancel();
                            }
                        });
                alertDialog.show();
            }
        });

        ((Button) card.findViewById(R.id.duplicateBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The copy gets id -1, so showEditor saves it as a new row and does not
                    // overwrite the original. If clone throws, the button does nothing and the
                    // card stays as it was.
                    Service copy = (Service) service.clone();
                    copy.id = -1;
                    showEditor(v, copy);
                } catch (CloneNotSupportedException e) {}
            }
        });

        cardDialog.contentView = card;
        cardDialog.show(getFragmentManager(), "");
    }

    /**
     * A null service means add mode; a service with id -1 (a duplicate) is saved as a new row.
     */
    public void showEditor(View v, final Service service) {
        final ViewDialogFragment editorDialog = new ViewDialogFragment();
        final View editorView = LayoutInflater.from(v.getContext()).inflate(R.layout.service_editor, null);
        // In add mode the fields stay empty. For an edit or a duplicate they are filled from the
        // service, with the prices in plain form.
        if (service != null) {
            ((TextInputEditText) editorView.findViewById(R.id.codeTxt)).setText(service.code);
            ((TextInputEditText) editorView.findViewById(R.id.nameTxt)).setText(service.name);
            ((TextInputEditText) editorView.findViewById(R.id.ppTxt)).setText(formatter.formatPlain(service.pp));
            ((TextInputEditText) editorView.findViewById(R.id.spTxt)).setText(formatter.formatPlain(service.sp));
        }
        ((Button) editorView.findViewById(R.id.validateBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String name = ((TextInputEditText) editorView.findViewById(R.id.nameTxt)).getText().toString();
                // Only the name is required. A name of only whitespace is rejected, but the
                // untrimmed text is what gets saved. The code may be left empty.
                if (name.trim().length() <= 0) {
                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.name_empty_error));
                    return;
                }
                Service edited = new Service();
                // edited is a new object, so the list and the card's service stay unchanged until
                // refresh reloads them. The id is taken from the source service, so an edit
                // targets its own row and both add and duplicate carry -1.
                edited.id = service == null ? -1 : service.id;
                edited.setCode(((TextInputEditText) editorView.findViewById(R.id.codeTxt)).getText().toString());
                edited.setName(name);
                edited.pp = NumberPickerDialog.parseValue(((TextInputEditText) editorView.findViewById(R.id.ppTxt)).getText().toString());
                edited.setSellPrice(NumberPickerDialog.parseValue(((TextInputEditText) editorView.findViewById(R.id.spTxt)).getText().toString()));
                // New services start visible. Edits and duplicates keep the visibility of the
                // service they came from.
                edited.isVisible = service == null || service.isVisible;

                if (((MainActivity) getActivity()).database.saveData(tableName, edited.toContentValues())) {
                    ((MainActivity) getActivity()).showSnackbar(getString(edited.id == -1 ? R.string.add_success : R.string.edit_success), -1, 1);
                    editorDialog.dismiss();
                    refresh();
                } else {
                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.add_or_edit_error));
                }
            }
        });
        editorDialog.contentView = editorView;
        editorDialog.show(getFragmentManager(), "");
    }

    /**
     * Reloads the services from the database and reapplies the current search.
     */
    public void refresh() {
        ((MainActivity) getActivity()).loadServices();
        // The adapter is notified after loadServices has refilled the shared list. Filtering again
        // afterwards keeps the shown rows matching the current search instead of the whole
        // reloaded list.
        adapter.notifyDataSetChanged();
        adapter.getFilter().filter(adapter.lastQuery);
    }
}
