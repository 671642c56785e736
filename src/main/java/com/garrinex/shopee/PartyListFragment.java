/*
 * Shows the parties of one type, 0, 1 or 2 from the "type" argument, in a searchable list with
 * card, edit, add, bulk-delete and import actions. onCreate builds the repository and the adapter
 * over the shared parties list. refreshList empties that list, refills it from the repository and
 * reapplies the adapter's last filter text. Tapping a row opens a card dialog whose switch, delete
 * and duplicate listeners call back into this fragment. A long tap or the add button opens the
 * editor, whose save handler writes through the activity's database and reloads the list.
 */
package com.garrinex.shopee;

import android.content.Context;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

//
// Display the list of parties as text rows in a list view.
//

public final class PartyListFragment extends android.support.v4.app.Fragment {
	/**
	 * Created in onCreate over parties. Its selectedIds feed the clear button, and the card
	 * listeners call notifyDataSetChanged on it.
	 */
	PartyPickerAdapter adapter;
	/**
	 * Table used for saves, deletes and visibility updates, including those made by the delete and
	 * switch listeners.
	 */
	String tableName = "parties";

	private String appName = "Shopee";

	/**
	 * The adapter's backing list; refreshList clears and refills it in place, so the adapter keeps
	 * the same list object.
	 */
	private ArrayList<Party> parties = new ArrayList<>();
	/**
	 * Picks the title, the repository query, the editor type and the import kind. Any value other
	 * than 0, 1 or 2 leaves the list empty, sets no title and makes the data button do nothing.
	 */
	private int partyType = 0;
	private ShopRepository repository = null;
	private MoneyFormatter formatter = new MoneyFormatter();

	/**
	 * Fills the TextView tagged key+"Txt" and hides the LinearLayout tagged key+"Row" when text is
	 * empty. For example, key "email" with "" hides "emailRow". If either view is missing, nothing
	 * changes. text must not be null, since its length is read.
	 */
	static void setRowText(View view, String txtKey, String text) {
		TextView fieldTxt = view.findViewWithTag(txtKey + "Txt");
		LinearLayout row = view.findViewWithTag(txtKey + "Row");
		if (fieldTxt != null && row != null) {
			int visibility = View.VISIBLE;
			if (text.length() > 0) fieldTxt.setText(text);
			else {
				visibility = View.GONE;
				fieldTxt.setText(text);
			}
			row.setVisibility(visibility);
		}
	}


	/**
	 * The type travels in the arguments bundle so it survives fragment re-creation; onCreate reads
	 * it back.
	 */
	public static PartyListFragment newInstance(int partyType) {
		PartyListFragment fragment = new PartyListFragment();
		// Supply the party type as argument.
		Bundle args = new Bundle();
		args.putInt("type", partyType);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container) {

		// The last two arguments ensure LayoutParams are inflated properly.
		View rootView = inflater.inflate(R.layout.fragment_party_manager, container, false);
		ListView partyListView = rootView.findViewById(R.id.partyList);
		partyListView.setAdapter(adapter);
		partyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
				// The row's party is read from the adapter. A null result shows a service error
				// instead of a card.
				final Party party = (Party)adapter.getItem(position);
				if (party != null) {
					ViewDialogFragment cardDialog = new ViewDialogFragment();

					View cardView = LayoutInflater.from(view.getContext()).inflate(R.layout.party_card, null);
					((TextView)cardView.findViewById(R.id.codeTxt)).setText(party.code);
					((TextView)cardView.findViewById(R.id.nameTxt)).setText(party.name);

					setRowText(cardView, "contact", party.contact);
					setRowText(cardView, "email", party.email);
					setRowText(cardView, "phone", party.phone);
					setRowText(cardView, "address", party.address);

					// The id is captured once for the switch and delete listeners, which update or
					// delete the row by it.
					final int id = party.id;
					Switch toggleChk = cardView.findViewById(R.id.isVisibleChk);
					toggleChk.setChecked(party.isVisible);
					// Toggling the switch writes the visibility to the database at once, not when
					// the card closes.
					toggleChk.setOnCheckedChangeListener(new PartySwitchListener(PartyListFragment.this, party, id, toggleChk, position));

					Button deleteBtn = cardView.findViewById(R.id.deleteBtn);
					deleteBtn.setOnClickListener(new PartyDeleteListener(PartyListFragment.this, id, position, cardDialog));

					Button dupBtn = cardView.findViewById(R.id.duplicateBtn);
					dupBtn.setOnClickListener(new PartyDuplicateListener(PartyListFragment.this, party));

					// The card view is handed to the dialog before it is shown.
					cardDialog.contentView = cardView;
					cardDialog.show(getFragmentManager(), "");
				}
				else
					((MainActivity)getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.service_incorrect));
			}
		});

		partyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long rowId) {
				// A long tap edits the row's own party rather than a copy. Returning true consumes
				// the event, so the plain item click does not also fire.
				final Party party = (Party)adapter.getItem(position);
				showPartyEditor(party);
				return true;
			}
		});

		ImageButton addBtn = rootView.findViewById(R.id.addBtn);
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Launch the party editor to add a new party.
				showPartyEditor(new Party());
			}
		});

		ImageButton clearBtn = rootView.findViewById(R.id.clearBtn);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty selection clears the whole list of this type. Otherwise only the selected
				// ids are deleted, joined as for example "3,7,12" into the IN clause.
				ArrayList<Integer> ids = adapter.selectedIds;
				final boolean hasSelection = (ids.size() > 0);
				final String idStr = TextUtils.join(",", ids);

				// The warning text tells whether only the selection or the whole list of this type
				// will go.
				String msg = (hasSelection)? getString(R.string.perm_clear_selection) : getString(R.string.perm_clear_list);
				final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(view.getContext()).create();
				dialog.setTitle(getString(R.string.warning));
				dialog.setMessage(msg);

				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_btn),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// With no selection, every row of this type is deleted, including
								// rows the current search hides.
								if (!hasSelection)
									((MainActivity)getActivity()).database.deleteRows(tableName, "type = " + partyType);
								else
									((MainActivity)getActivity()).database.deleteRows(tableName, "id IN ("+idStr+")");
								// The selection is cleared on both OK and cancel, so a later clear
								// never reuses stale ids.
								adapter.clearSelection();
								refreshList();
								dialog.cancel();
							}
						}
				);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								adapter.clearSelection();
								dialog.cancel();
							}
						}
				);

				dialog.show();
			}
		});

		ImageButton dataBtn = rootView.findViewById(R.id.dataBtn);
		dataBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String itemType;
				// Maps the type to the kind name the data manager expects. Other types return
				// before any dialog is built.
				if (partyType == 0) itemType = "clients";
				else if (partyType == 1) itemType = "suppliers";
				else if (partyType == 2) itemType = "partners";
				else return;

				DataManagerFragment dataManager = DataManagerFragment.newInstance(itemType);
				dataManager.callback = new DataManagerFragment.DataCallback() {
					// onDone is ignored. onResult reloads the list whatever dataAdded says.
					@Override
					public void onDone() {}
					@Override
					public void onResult(boolean dataAdded) {
						refreshList();
					}
				};
				dataManager.show(getFragmentManager(), "");
			}
		});

		if (partyType == 0) ((TextView)rootView.findViewById(R.id.titleTxt)).setText(getString(R.string.clients));
		else if (partyType == 1) ((TextView)rootView.findViewById(R.id.titleTxt)).setText(getString(R.string.suppliers));
		else if (partyType == 2) ((TextView)rootView.findViewById(R.id.titleTxt)).setText(getString(R.string.partners));

		TextInputEditText searchTxt = rootView.findViewById(R.id.searchTxt);
		searchTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke refilters the adapter with the whole current text.
				adapter.getFilter().filter(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		searchTxt.clearFocus();

		// Loads the rows after the listeners are wired. The adapter is already attached, so the
		// rows appear as soon as it is notified.
		refreshList();

		return rootView;
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, partyType stays 0.
		if (getArguments() != null) partyType = getArguments().getInt("type");
		// The host must be MainActivity. Its database backs both the repository reads and the
		// direct writes in this class.
		repository = new ShopRepository(((MainActivity)getActivity()).database);
		// The adapter wraps parties by reference, which is why refreshList refills that same list.
		adapter = new PartyPickerAdapter(getContext(), parties);
	}

	/**
	 * The handler below dismisses the editor only after a successful write. On a duplicate or
	 * failed save it shows a message and does not dismiss it, so the input stays.
	 */
	public void showPartyEditor(final Party party) {
		final PartyEditorFragment editor = PartyEditorFragment.newInstance(partyType, party, false);
		editor.closeOnSave = false;
		editor.savedListener = new PartyEditorFragment.PartySavedListener() {
				@Override
				public void onPartySaved(Party newParty) {
					// The title word follows the type. 0 and any unknown type use the client
					// title.
					String title = getString(R.string.client);
					if (partyType == 1) title = getString(R.string.supplier);
					else if (partyType == 2) title = getString(R.string.partner);
					// Only new parties (id -1) are checked with repository.partyExists. Edits of
					// an existing id skip the check.
					if (newParty.id == -1 && repository.partyExists(newParty)) {
						((MainActivity) getActivity()).showMessageDialog(title, getString(R.string.name_or_code_exists));
						return;
					}

					// All fields go through toContentValues. The id is then used only to pick the
					// add or edit message.
					boolean result = ((MainActivity) getActivity()).database.saveData(tableName, newParty.toContentValues());
					if (result) {
						if (newParty.id == -1) ((MainActivity) getActivity()).showSnackbar(getString(R.string.add_success), -1, 1);
						else ((MainActivity) getActivity()).showSnackbar(getString(R.string.edit_success), -1, 1);

						editor.dismiss();
						// Reloads after dismissing, so the saved row shows with the current search
						// still applied.
						refreshList();
					}
					else ((MainActivity) getActivity()).showMessageDialog(title, getString(R.string.add_or_edit_error));
				}
			};

		// Display dialog editor.
		editor.show(getFragmentManager(), "party_editor");
	}

	/**
	 * For type 1, for example, the list becomes listParties(false, 1). The filter is then rerun
	 * with adapter.filterText, so an active search still narrows the new rows.
	 */
	public void refreshList() {
		parties.clear();
		// The three branches equal listParties(false, partyType) for types 0 to 2. Other types
		// leave the list empty.
		if (partyType == 0) parties.addAll(repository.listParties(false, 0));
		else if (partyType == 1) parties.addAll(repository.listParties(false, 1));
		else if (partyType == 2) parties.addAll(repository.listParties(false, 2));

		// Notify the adapter that the underlying data has changed.
		adapter.notifyDataSetChanged();
		// Reapply current filter to new array.
		adapter.getFilter().filter(adapter.filterText);

	}

	@Override
	public final void onDetach() {
		super.onDetach();
	}
}
