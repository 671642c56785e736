/*
 * Screen for managing categories: a searchable list, a detail card with a visibility switch plus
 * delete and duplicate, an editor for adding and changing, bulk deletion of checked rows, and a
 * data dialog. The data belongs to MainActivity: onCreate takes its database and its categories
 * list, every change is written through that database, and refresh(true) then asks MainActivity to
 * reload before re-running the adapter's current filter. onCreate must run before onCreateView,
 * because it builds the adapter the list is bound to.
 */
package com.garrinex.shopee;

import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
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

public class CategoryManagerFragment extends android.support.v4.app.Fragment {

    public interface CategoryManagerCallback {
    }
    private CategoryManagerCallback callback = null;

    /**
     * Table targeted by the save, update and delete calls on this screen.
     */
    String tableName;
    // Data & database managers
    private ArrayList<Category> categories;
    private ArrayList<Category> allCategories;
    /**
     * Wraps MainActivity's database and is used here only for the editor's duplicate lookup.
     */
    ShopRepository categoryDao;
    // Views
    private CategoryAdapter adapter;
    private MoneyFormatter formatter;
    private String title;

    public CategoryManagerFragment() {
        tableName = "categories";
        title = "Shopee";
        categories = new ArrayList<Category>();
        allCategories = new ArrayList<Category>();
        categoryDao = null;
        adapter = null;
        formatter = new MoneyFormatter();
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is bound to the activity's own categories list object, not to a copy.
        categoryDao = new ShopRepository(((MainActivity)getActivity()).database);
        categories = ((MainActivity)getActivity()).categories;
        adapter = new CategoryAdapter(getContext(), categories);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container) {
        // Wires every control; the final refresh(false) applies any saved filter text without
        // reading the database again.
        View v = inflater.inflate(R.layout.fragment_category_manager, container, false);

        // Category list
        ListView listView = (ListView) v.findViewById(R.id.categoryList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // getItem reads the shown list, so the position maps to the filtered row that was
                // tapped.
                final Category category = (Category) adapter.getItem(position);

                if (category != null) {
                    final ViewDialogFragment cardDialog = new ViewDialogFragment();
                    View cardView = LayoutInflater.from(view.getContext()).inflate(R.layout.category_card, null);

                    // Code
                    TextView codeTxt = cardView.findViewById(R.id.codeTxt);
                    codeTxt.setText(category.code);
                    // Name
                    TextView nameTxt = cardView.findViewById(R.id.nameTxt);
                    nameTxt.setText(category.name);
                    // Description
                    TextView descTxt = cardView.findViewById(R.id.descTxt);
                    descTxt.setText(category.description);
                    // Visibility
                    final int categoryId = category.categoryId;
                    Switch visibleSw = cardView.findViewById(R.id.isVisibleChk);
                    visibleSw.setChecked(category.visible);
                    // Only the isVisible column is written, and at once; on failure the switch
                    // flips back to match the stored value, and on success the in-memory category
                    // is updated and the list reloaded.
                    visibleSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ContentValues cv = new ContentValues();
                            cv.put("isVisible", (isChecked ? 1 : 0));
                            if (!((MainActivity)getActivity()).database.updateById(tableName, cv, categoryId)) {
                                ((MainActivity)getActivity()).showMessageDialog(getString(R.string.error),
                                        getString(R.string.edit_error));
                                buttonView.setChecked(!isChecked);
                            }
                            else {
                                category.visible = isChecked;
                                reload();
                            }
                        }
                    });
                    // Delete
                    final Button deleteBtn = cardView.findViewById(R.id.deleteBtn);
                    // Deletion asks for confirmation first; only a successful delete refreshes the
                    // list and closes both the card and the prompt, while a failure shows an error
                    // and leaves the card open.
                    deleteBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(v.getContext()).create();
                            alertDialog.setTitle(getString(R.string.warning));
                            alertDialog.setMessage(getString(R.string.perm_category_del));
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_btn),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            if (!((MainActivity)getActivity()).database.deleteById(tableName, categoryId)) {
                                                ((MainActivity)getActivity()).showMessageDialog(getString(R.string.error),
                                                        getString(R.string.del_error));
                                            }
                                            else {
                                                refresh(true);
                                                cardDialog.dismiss();
                                                alertDialog.cancel();
                                            }
                                        }
                                    });
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.cancel();
                                        }
                                    });
                            alertDialog.show();
                        }
                    });
                    // Duplicate
                    final Button duplicateBtn = cardView.findViewById(R.id.duplicateBtn);
                    duplicateBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                // The copy keeps every field but gets id -1, so showEditor handles
                                // it as a new category and reports it as added. Because the name
                                // is copied too, saving it unchanged matches the original in the
                                // duplicate check and is refused until the name, and any nonempty
                                // code, differ.
                                Category c = (Category) category.clone();
                                c.categoryId = -1;
                                showEditor(v, c);
                            }
                            catch (CloneNotSupportedException e) {}
                        }
                    });

                    cardDialog.contentView = cardView;
                    cardDialog.show(getFragmentManager(), "");
                }
                else {
                    ((MainActivity)getActivity()).showMessageDialog(getString(R.string.error),
                            getString(R.string.category_incorrect));
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Category category = (Category) adapter.getItem(position);
                // A long press opens the editor filled with that category.
                showEditor(view, category);
                return true;
            }
        });

        // Add button
        final ImageButton addBtn = (ImageButton) v.findViewById(R.id.addBtn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Null opens an empty editor for a new category.
                showEditor(v, null);
            }
        });
        // Clear button
        ImageButton clearBtn = (ImageButton) v.findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The ids and whether any are checked are captured now, so the prompt and the
                // delete act on the selection as it was when pressed; ids 3 and 7 give id IN
                // (3,7).
                final String ids = TextUtils.join(",", adapter.selectedIds);
                final boolean hasSelection = adapter.selectedIds.size() > 0;
                String message = hasSelection
                        ? getString(R.string.perm_clear_selection)
                        : getString(R.string.perm_clear_list);
                final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(v.getContext()).create();
                alertDialog.setTitle(getString(R.string.warning));
                alertDialog.setMessage(message);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // With nothing checked, deleteRows gets an empty where string.
                                String where = "";
                                if (!hasSelection)
                                    ((MainActivity)getActivity()).database.deleteRows(tableName, where);
                                else {
                                    where = "id IN (" + ids + ")";
                                    ((MainActivity)getActivity()).database.deleteRows(tableName, where);
                                }
                                // Emptied after deleting so no removed id stays checked;
                                // cancelling empties it too.
                                adapter.clearSelection();
                                refresh(true);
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
        // Data button
        ImageButton dataBtn = (ImageButton) v.findViewById(R.id.dataBtn);
        dataBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataManagerFragment dataFragment = DataManagerFragment.newInstance("categories");
                // Whatever the data dialog did, onResult reloads the list from the database.
                dataFragment.callback = new DataManagerFragment.DataCallback() {
                    @Override
                    public void onResult(boolean isImport) {
                        refresh(true);
                    }
                    @Override
                    public void onDone() {}
                };
                dataFragment.show(getFragmentManager(), "");
            }
        });

        // Search field
        final TextInputEditText searchTxt = (TextInputEditText) v.findViewById(R.id.searchTxt);
        searchTxt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke re-filters; the adapter keeps the text so refresh can apply it
                // again.
                adapter.getFilter().filter(s.toString());
            }
        });
        // Hide keyboard on show app
        searchTxt.clearFocus();

        refresh(false);

        return v;
    }

    /**
     * A null category opens an empty editor, and any other category prefills code, name and
     * description. Validation runs only when validate is pressed: the name must not be empty, the
     * code and name must not belong to another category, and only then is the row saved and the
     * list refreshed. Every failure shows a message and keeps the dialog open, so the typed values
     * survive.
     */
    public void showEditor(View v, final Category category) {
        final ViewDialogFragment editorDialog = new ViewDialogFragment();

        final View editorView = LayoutInflater.from(v.getContext()).inflate(R.layout.fragment_category_editor, null);
        // If modification mode
        if (category != null) {
            ((TextInputEditText) editorView.findViewById(R.id.codeTxt)).setText(category.code);
            ((TextInputEditText) editorView.findViewById(R.id.nameTxt)).setText(category.name);
            ((TextInputEditText) editorView.findViewById(R.id.descTxt)).setText(category.description);
        }
        // Validate button
        Button validateBtn = (Button) editorView.findViewById(R.id.validateBtn);
        validateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A missing category, or one with id -1 like a duplicated copy, gives -1, which
                // later picks the added message instead of the edited one.
                final int categoryId = category != null && category.categoryId != -1 ? category.categoryId : -1;
                final String code = ((TextInputEditText) editorView.findViewById(R.id.codeTxt)).getText().toString().trim();
                final String name = ((TextInputEditText) editorView.findViewById(R.id.nameTxt)).getText().toString().trim();
                final String description = ((TextInputEditText) editorView.findViewById(R.id.descTxt)).getText().toString().trim();
                // Only the name is required; code and description may be empty after trimming.
                if (name.length() <= 0) {
                    ((MainActivity)getActivity()).showMessageDialog(getString(R.string.error),
                            getString(R.string.cat_name_empty));
                    return;
                }

                // An edit starts from the category, so what the editor does not show is kept
                Category edited = new Category();
                try { if (category != null) edited = (Category) category.clone(); } catch (CloneNotSupportedException e) {}
                edited.categoryId = categoryId;
                edited.setCode(code);
                edited.setName(name);
                edited.setDescription(description);

                // Look for another category with the same code or name
                Cursor cursor = null;
                // Code and name are encoded with encodeBase64 because toContentValues stores them
                // that way, so the comparison works on stored text. The length checks stop rows
                // with an empty stored code or name from matching, and when editing, the id clause
                // keeps the category from matching its own row: editing id 5, still named Drinks,
                // matches only if another category has that name or code. Without a repository
                // database the check is skipped and the save goes ahead.
                boolean exists = categoryDao.database != null
                        && (cursor = categoryDao.database.selectWhere(categoryDao.categoriesTable,
                                "WHERE ((code = '" + ShopRepository.encodeBase64(edited.code)
                                + "' AND length(code) > 0 ) OR (name = '" + ShopRepository.encodeBase64(edited.name)
                                + "' AND length(name) > 0)) "
                                + (edited.categoryId > 0 ? " AND id <> '" + edited.categoryId + "'" : ""))) != null
                        && cursor.getCount() > 0;
                // The cursor is assigned inside the condition, so it is closed here whether or not
                // rows were found.
                if (cursor != null) cursor.close();
                if (exists){
                    ((MainActivity)getActivity()).showMessageDialog(getString(R.string.category),
                            getString(R.string.name_or_code_exists));
                    return;
                }

                // saveData gets the full row from toContentValues, including id -1 for a new
                // category.
                if (((MainActivity)getActivity()).database.saveData(tableName, edited.toContentValues())) {
                    if (categoryId == -1)
                        ((MainActivity)getActivity()).showSnackbar(getString(R.string.cat_added), -1, 1);
                    else
                        ((MainActivity)getActivity()).showSnackbar(getString(R.string.cat_edited), -1, 1);

                    // Only a successful save closes the editor and reloads.
                    editorDialog.dismiss();
                    refresh(true);
                }
                else {
                    ((MainActivity)getActivity()).showMessageDialog(getString(R.string.category),
                            getString(R.string.cat_add_error));
                }
            }
        });

        editorDialog.contentView = editorView;
        editorDialog.show(getFragmentManager(), "");
    }

    /**
     * Reload the category list from database.
     */
    public void reload() {
        // Called by the visibility switch after a successful update.
        refresh(true);
    }

    /**
     * Refresh data.
     * @param reload  If true, reload data from database.
     */
    public void refresh(boolean reload) {
        // Both loads go through MainActivity, which owns the data.
        if (reload) {
            ((MainActivity)getActivity()).loadCategories();
            ((MainActivity)getActivity()).loadRows();
        }
        adapter.notifyDataSetChanged();
        // The shown list may be a filtered copy built before the reload, so the filter is run
        // again from filterText to rebuild it from the refreshed data; with an empty filter the
        // full list is shown.
        adapter.getFilter().filter(adapter.filterText);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
