package com.garrinex.shopee;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Fragment for adding and editing parties
 */
public final class PartyEditorFragment extends android.support.v4.app.DialogFragment {

    private final String appName = "Shopee";
    private String tableName = "parties";
    private int partyType = 0;
    private Party party = new Party();
    boolean closeOnSave = true;
    private ShopRepository repository = null;

    MoneyFormatter formatter = new MoneyFormatter();

    /**
     * A callback for party saved
     */
    public interface PartySavedListener {
        public void onPartySaved(Party party);
    }

    PartySavedListener savedListener = null;

    /**
     * The values are stored under the keys "type", "party" and "editable", and are read back by
     * those exact names.
     */
    public static PartyEditorFragment newInstance(int type, Party party, boolean editable) {
        PartyEditorFragment fragment = new PartyEditorFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putParcelable("party", party);
        args.putBoolean("editable", editable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(R.layout.party_editor, container, false);

        // Prefills the form, so editing an existing party starts from its current values.
        if (party != null) {
            ((TextInputEditText) view.findViewById(R.id.p_codeTxt)).setText(party.code);
            ((TextInputEditText) view.findViewById(R.id.p_nameTxt)).setText(party.name);
            ((TextInputEditText) view.findViewById(R.id.p_contactTxt)).setText(party.contact);
            ((TextInputEditText) view.findViewById(R.id.p_emailTxt)).setText(party.email);
            ((TextInputEditText) view.findViewById(R.id.p_phoneTxt)).setText(party.phone);
            ((TextInputEditText) view.findViewById(R.id.p_addressTxt)).setText(party.address);
        }

        // In editable mode, code, contact and email start hidden and the save box is shown.
        // Ticking the box reveals those three fields, and unticking hides them again.
        if (getArguments() != null && getArguments().getBoolean("editable")) {
            final TextInputEditText codeInput = (TextInputEditText) view.findViewById(R.id.p_codeTxt);
            final TextInputEditText contactInput = (TextInputEditText) view.findViewById(R.id.p_contactTxt);
            final TextInputEditText emailInput = (TextInputEditText) view.findViewById(R.id.p_emailTxt);

            ((TextInputLayout) codeInput.getParent().getParent()).setVisibility(View.GONE);
            ((TextInputLayout) contactInput.getParent().getParent()).setVisibility(View.GONE);
            ((TextInputLayout) emailInput.getParent().getParent()).setVisibility(View.GONE);

            final CheckBox saveCheckBox = (CheckBox) view.findViewById(R.id.saveSw);
            saveCheckBox.setVisibility(View.VISIBLE);
            saveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int visibility = isChecked ? View.VISIBLE : View.GONE;
                    ((TextInputLayout) codeInput.getParent().getParent()).setVisibility(visibility);
                    ((TextInputLayout) contactInput.getParent().getParent()).setVisibility(visibility);
                    ((TextInputLayout) emailInput.getParent().getParent()).setVisibility(visibility);
                }
            });
        }

        Button validateBtn = (Button) view.findViewById(R.id.validateBtn);
        validateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = ((TextInputEditText) view.findViewById(R.id.p_codeTxt)).getText().toString();
                String name = ((TextInputEditText) view.findViewById(R.id.p_nameTxt)).getText().toString();
                String contact = ((TextInputEditText) view.findViewById(R.id.p_contactTxt)).getText().toString();
                String email = ((TextInputEditText) view.findViewById(R.id.p_emailTxt)).getText().toString();
                String phone = ((TextInputEditText) view.findViewById(R.id.p_phoneTxt)).getText().toString();
                String address = ((TextInputEditText) view.findViewById(R.id.p_addressTxt)).getText().toString();

                Party newParty;

                // Name is the only required field; the other texts may be empty.
                if (name.length() > 0) {
                    // The edits are written into the same Party instance before the duplicate
                    // check, so the object is changed even if that check rejects it.
                    party.setCode(code);
                    party.setName(name);
                    party.setContact(contact);
                    party.setEmail(email);
                    party.setPhone(phone);
                    party.setAddress(address);
                    party.type = partyType;

                    // Runs before either path, so no listener is told about a party whose name or
                    // code already exists.
                    if (repository.partyExists(party)) {
                        ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error),
                                getString(R.string.name_or_code_exists));
                        return;
                    }

                    CheckBox saveCheckBox = (CheckBox) view.findViewById(R.id.saveSw);

                    // When ticked, the party is persisted first and listeners are notified only on
                    // success. They get the row just inserted (the highest id, as a name alone may
                    // be another kind's), or the edited object if that lookup finds nothing. After
                    // a save, dismiss() always runs; on the unsaved path it runs only when
                    // closeOnSave is true.
                    if (saveCheckBox.isChecked()) {
                        if (((MainActivity) getActivity()).database
                                .saveData(tableName, party.toContentValues())) {
                            newParty = repository.findPartyWhere("id = (SELECT MAX(id) FROM " + tableName + ")");
                            Party result = (newParty != null) ? newParty : party;
                            if (savedListener != null) {
                                savedListener.onPartySaved(result);
                            }
                            dismiss();
                        } else {
                            ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error),
                                    getString(R.string.add_or_edit_error));
                        }
                    } else {
                        if (savedListener != null) {
                            savedListener.onPartySaved(party);
                        }
                        if (closeOnSave) {
                            dismiss();
                        }
                    }

                } else {
                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error),
                            getString(R.string.name_empty_error));
                }
            }
        });
        return view;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            partyType = getArguments().getInt("type");
            // The presence of the key decides this. Without it, a fresh Party of the requested
            // type is used.
            if (getArguments().containsKey("party")) {
                party = getArguments().getParcelable("party");
            } else {
                party = new Party();
                party.type = partyType;
            }
        }
        // The validate handler calls this repository, so it must be set before any click.
        repository = new ShopRepository(((MainActivity) getActivity()).database);
    }

    @Override
    public final void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            // The dialog takes the full width but only the height of its content. A zero alpha on
            // the decor background leaves only the layout's own background visible.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().getDecorView().getBackground().setAlpha(0);
        }
    }
}
