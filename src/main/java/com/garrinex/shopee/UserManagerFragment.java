/*
 * Shows the rows of the users table in a list and lets the user add, edit, switch on or off,
 * select and delete them. onCreate builds the repository and the row adapter over the shared
 * userList, and onCreateView wires the list and buttons to that adapter. After every change,
 * refreshList reloads userList from the repository so the adapter redraws. Row checkboxes collect
 * uids into selectedIds, which the clear button turns into a delete of just those rows or of the
 * whole table. Adding and editing go through showUserEditor, which validates a copy of the user
 * before saving it through the activity's database.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public final class UserManagerFragment extends android.support.v4.app.Fragment {
	/**
	 * Table name used for every direct delete, update and save this fragment sends to the
	 * activity's database.
	 */
	String tableName = "users";
    private String appName = "Shopee";
    /**
     * Backing list of userAdapter; it is refilled in place and never reassigned, so the adapter
     * keeps seeing the same instance.
     */
    private ArrayList<User> userList = new ArrayList<>();
    private ArrayAdapter<User> userAdapter;
	private ShopRepository userRepository = null;
    /**
     * Uids of the checked rows, kept free of duplicates by the row checkbox listener and later
     * joined into an IN clause.
     */
    private ArrayList<Integer> selectedIds = new ArrayList<>();

    /**
     * Sets the activity's lock state, then reloads the rows and tells the adapter to redraw.
     */
    private void refreshList() {
        // With no active user found, every user is deactivated and the activity is unlocked;
        // otherwise it is locked.
        if (!userRepository.hasActiveUser()) {
            userRepository.deactivateUsers();
            ((MainActivity) getActivity()).setLocked(false);
        }else {
            ((MainActivity) getActivity()).setLocked(true);
        }

        // Cleared and refilled rather than replaced, because userAdapter was built over this exact
        // list object.
        userList.clear();
        userList.addAll(userRepository.listUsers(false));
		userAdapter.notifyDataSetChanged();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View contentView = inflater.inflate(R.layout.fragment_user_manager, container, false);
        // Set up the ListView with the custom adapter

        final ListView listView = (ListView) contentView.findViewById(R.id.usersList);
        // userAdapter is assigned only in onCreate, so that must have run first or the list gets
        // a null adapter.
        listView.setAdapter(userAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter wraps userList directly, so the clicked position indexes it one to
                // one.
                final User user = userList.get(position);
                showUserEditor(view, user);
            }
        });


        final ImageButton addBtn = (ImageButton) contentView.findViewById(R.id.addBtn);
        final ImageButton clearBtn = (ImageButton) contentView.findViewById(R.id.clearBtn);

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //---Start adding a new user. Passing a NULL parameter will reinitialize the Editor view
                showUserEditor(view, null);
            }
        });

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Both the choice and the id string are captured when the button is pressed; for
                // example, selectedIds [3, 7] gives idList "3,7" and the condition "id IN (3,7)".
                final boolean selected = selectedIds.size() > 0;
                final String idList = TextUtils.join(",", selectedIds);
                String messageTxt = selected ? getString(R.string.perm_clear_selection) : getString(R.string.perm_clear_list);

                //Asking for confirmation
                final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(view.getContext()).create();
                dialog.setTitle(getString(R.string.warning));
                dialog.setMessage(messageTxt);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // With nothing selected, deleteRows gets an empty condition
                                // string, matching the clear-list confirmation text.
                                if (!selected)
                                    ((MainActivity) getActivity()).database.deleteRows(tableName, "");
                                else
                                    ((MainActivity) getActivity()).database.deleteRows(tableName, "id IN (" + idList + ")");

                                // The selection is cleared before reloading, since the deleted
                                // uids no longer match any row.
                                clearSelection();
                                refreshList();
                                dialog.cancel();
                            }
                        });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Cancelling also drops the selection, so the checkboxes come back
                                // unchecked.
                                clearSelection();
                                dialog.cancel();
                            }
                        });
                dialog.show();
            }

        });

        // Loads the rows every time the view is created, which also sets the activity's lock
        // state.
        refreshList();

        // The inflated layout
        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



		// Requires the host activity to be a MainActivity whose database is already available when
		// onCreate runs.
		userRepository = new ShopRepository(((MainActivity) getActivity()).database);
        // Create the userAdapter to convert the data to views displayed in the ListView
        final String[] types = getResources().getStringArray(R.array.userTypes);

        // Resource id 0 is passed because getView inflates user_item itself instead of relying on
        // the adapter's default layout.
        userAdapter = new ArrayAdapter<User>(getActivity(), 0, userList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Check if an existing view is being reused, otherwise inflate the view
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.user_item, parent, false);
                }

                // Get the data item for this position
                final User user = userList.get(position);
                final TextView typeTxt = (TextView) convertView.findViewById(R.id.typeTxt);
                final TextView nameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
                final Switch activeSwitch = (Switch) convertView.findViewById(R.id.activeSw);
                
                nameTxt.setText(ShopRepository.capitalize(user.name));
                // Type is shown as a label from the userTypes array, not as its number.
                typeTxt.setText(types[user.type]);
                activeSwitch.setChecked(user.active);

                // A fresh listener is set on each bind because convertView is recycled and must
                // act on the user now shown in it.
                activeSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean success;
                        boolean state = activeSwitch.isChecked();
                        // Switching on a user of type 0 or 1 is refused while hasActiveUser
                        // reports none, and the switch is put back off.
                        if (state && user.type < 2 && !userRepository.hasActiveUser()) {

                            ((MainActivity) getActivity()).showMessageDialog(getString(R.string.warning), getString(R.string.no_admin_error));
                            activeSwitch.setChecked(false);
                            return;
                        }

                        // The in-memory user is changed before saving so toContentValues carries
                        // the new state; it is reverted if saving fails.
                        user.active = state;
                        // Switching off a type 2 user while the active count is exactly 1 first
                        // deactivates all users through the repository.
                        if (user.type == 2 && !state && (userRepository.countActiveUsers() == 1) ) {
                            success = userRepository.deactivateUsers();
                        }else {
                            success = true;
                        }

                        // The user itself is only saved once the deactivation above went through
                        if (success) {
                            success = ((MainActivity) getActivity()).database.updateById(tableName, user.toContentValues(), user.uid);
                        }

                        if (success) {
                            refreshList();
                        } else { //In case of failure we just revert back the user and the switch to their previous state
                            ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.edit_error));
                            user.active = !state;
                            activeSwitch.setChecked(!state);
                        }

                    }
                });

                final int uid = user.uid;
                final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.selectChk);
                // Checked state comes from selectedIds rather than the recycled view, so scrolling
                // doesn't carry ticks to other rows.
                boolean selected = (selectedIds.indexOf(uid) >= 0);
                checkBox.setChecked(selected);

                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkBox.isChecked()) {
                            // The indexOf check keeps each uid at most once in selectedIds.
                            if (selectedIds.indexOf(uid) < 0)
                                selectedIds.add(uid);
                        } else {
                            // The position is looked up first because remove on an int would
                            // remove by position, not by value.
                            int index = selectedIds.indexOf(uid);
                            if (index >= 0)
                                selectedIds.remove(index);
                        }
                    }
                });

                // Return the completed view to render on screen
                return convertView;
            }

        };
    }

    /**
     * A null user opens an empty form for adding; otherwise the form is prefilled and the save
     * acts on a clone of that user.
     */
    public void showUserEditor(View view, final User user) {
        final ViewDialogFragment dialog = new ViewDialogFragment();

        // No parent is given since the dialog fragment hosts this view once contentView is
        // assigned.
        final View contentView = LayoutInflater.from(view.getContext()).inflate(R.layout.fragment_user_editor, null);
        if (user != null) {
            ((TextInputEditText) contentView.findViewById(R.id.passwdTxt)).setText(user.code);
            ((TextInputEditText) contentView.findViewById(R.id.nameTxt)).setText(user.name);
            ((Spinner) contentView.findViewById(R.id.typesSp)).setSelection(user.type);
        }

        Button validateBtn = (Button) contentView.findViewById(R.id.validateBtn);
        validateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String password = ((TextInputEditText) contentView.findViewById(R.id.passwdTxt)).getText().toString().trim();
                final String name = ((TextInputEditText) contentView.findViewById(R.id.nameTxt)).getText().toString().trim();
                int type = ((Spinner) contentView.findViewById(R.id.typesSp)).getSelectedItemPosition();

                // The same rule as the row switch: saving a user of type 0 or 1 is refused while
                // hasActiveUser reports none.
                if (type < 2 && !userRepository.hasActiveUser()) {
                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.warning), getString(R.string.no_admin_error));
                    return;
                }


                User editedUser = null;
                if (user == null) {
                    editedUser = new User();
                }else {
                    try {
                        // Working on a clone means a failed validation or save leaves the listed
                        // user unchanged.
                        editedUser = (User) user.clone();
                    } catch (CloneNotSupportedException e) {
                        ((MainActivity) getActivity()).showMessageDialog(getString(R.string.user), getString(R.string.add_or_edit_error));
                        return;
                    }
                }

                editedUser.code = password.trim();
                editedUser.name = name.trim();
                editedUser.type = type;

                // An empty password is reported first, so the next branch is reached only with a
                // non-empty password and then fails only on an empty name.
                if (password.length() <= 0) {
                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.passwd_empty_error));
                    return;
                }else if ((name.length() <= 0) || (password.length() <= 0)) {
                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.name_empty_error));
                    return; // interrupt completely
                }



                //=================================================================================
                //Check for duplicate name or password
                ContentValues duplicateKeys = new ContentValues();
                // Name and code go through ShopRepository.encodeBase64 before the duplicate
                // lookup.
                if(editedUser.code.length() > 0) duplicateKeys.put("code", ShopRepository.encodeBase64(editedUser.code));
                if(editedUser.name.length() > 0) duplicateKeys.put("name", ShopRepository.encodeBase64(editedUser.name));
                // The user's own id goes along with the keys; the save message below treats a uid
                // of -1 as a newly added user.
                duplicateKeys.put("id", editedUser.uid);

                if (((MainActivity) getActivity()).database.hasDuplicate(tableName, duplicateKeys, true, false)) {
                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.user), getString(R.string.name_or_passwd_exists));
                    return;
                }
                //=================================================================================
                //Save changes
                if (((MainActivity) getActivity()).database.saveData(tableName, editedUser.toContentValues())) {
                    //---The confirmation message here
                    String message = (editedUser.uid == -1) ? getString(R.string.add_success) : getString(R.string.edit_success);
                    ((MainActivity) getActivity()).showSnackbar(message, -1, 1);
                    // The editor is closed only on success; on any failure the dialog stays open
                    // with the entered values.
                    dialog.dismiss();
                    refreshList();
                    ((MainActivity) getActivity()).refreshUserName(editedUser);
                } else {
                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.user), getString(R.string.add_or_edit_error));
                    return;
                }
            }
        });

        // Must be set before show so the dialog fragment has a view to display.
        dialog.contentView = contentView;
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Also redraws the rows so every checkbox is rebound unchecked from the now empty selectedIds.
     */
    public void clearSelection() {
        selectedIds.clear();
        userAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
