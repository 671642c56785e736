/*
 * A dialog that lists parties of one type with a search box. It hands the tapped party, or one
 * just saved in the editor, to listener and then dismisses itself. onCreate reads the type and
 * builds an adapter with its own filter over shownParties. onCreateView loads allParties, copies
 * it into shownParties, and wires the list, the new button and the search field. The filter
 * matches the lower-cased text against code and name in allParties, then refills shownParties.
 * When the arguments carry an unsaved party with some data, the editor opens on it at once.
 */
package com.garrinex.shopee;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

//
// A dialog fragment to pick a party from a searchable list.
//
public final class PartyPickerFragment extends android.support.v4.app.DialogFragment {
	/**
	 * Receives the tapped party, or the party just saved through the editor.
	 */
	public interface OnPartySelectedListener {
		void onPartySelected(Party party);
	}

	/**
	 * Built in onCreate over shownParties, so it counts and shows only the filtered rows.
	 */
	private ArrayAdapter<Party> adapter;
	private int partyType = 0;
	private ShopRepository repository = null;
	private String appName = "Shopee";
	/**
	 * The full list for the current type, which every search matches against.
	 */
	private ArrayList<Party> allParties = new ArrayList<>();
	/**
	 * The adapter's backing list, rebuilt by the filter's publishResults.
	 */
	private ArrayList<Party> shownParties = new ArrayList<>();
	private boolean showNewButton = true;

	/**
	 * May be null. A tap or save then only dismisses the picker.
	 */
	OnPartySelectedListener listener = null;

	/**
	 * party may be null. onCreateView opens the editor only for a non-null party with id <= 0 and
	 * some text.
	 */
	public static PartyPickerFragment newInstance(int partyType, Party party) {
		PartyPickerFragment fragment = new PartyPickerFragment();
		// Supply the party type and party as arguments.
		Bundle args = new Bundle();
		args.putInt("type", partyType);
		args.putParcelable("party", party);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Uses the same row rule as the list fragment: empty text hides the tagged row, and text must
	 * not be null.
	 */
	public static void setRowText(View view, String txtKey, String text) {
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

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container) {

		// The last two arguments ensure LayoutParams are inflated properly.
		View rootView = inflater.inflate(R.layout.fragment_party_picker, container, false);
		ListView partyListView = rootView.findViewById(R.id.partyList);
		partyListView.setAdapter(adapter);
		partyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
				// shownParties is the adapter's backing list, so position indexes the filtered rows.
				if (listener != null) listener.onPartySelected(shownParties.get(position));
				// The picker closes after a tap whether or not a listener is set.
				dismiss();
			}
		});

		// When showNewButton is false, the new-party button is hidden and gets no listener.
		if (!showNewButton) ((ImageButton)rootView.findViewById(R.id.newClientBtn)).setVisibility(View.GONE);
		else {
			((ImageButton) rootView.findViewById(R.id.newClientBtn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The saved party goes straight to listener and the picker closes; the list is
					// not reloaded.
					final PartyEditorFragment editor = PartyEditorFragment.newInstance(partyType, new Party(), true);
					editor.savedListener = new PartyEditorFragment.PartySavedListener() {
						@Override
						public void onPartySaved(Party newParty) {
							if (listener != null) listener.onPartySelected(newParty);
							dismiss();
						}
					};
					editor.show(getFragmentManager(), "party_editor");
				}
			});
		}

		// The picker passes true to listParties, where the list fragment passes false.
		if (partyType == 0) {
			((TextView)rootView.findViewById(R.id.titleTxt)).setText(getString(R.string.clients));

			allParties.clear();
			shownParties.clear();
			for (Party p : repository.listParties(true, 0))
				allParties.add(p);
			// shownParties starts as a full copy, so every party shows before any search.
			shownParties.addAll(allParties);
			adapter.notifyDataSetChanged();
		}
		else if (partyType == 1) {
			((TextView)rootView.findViewById(R.id.titleTxt)).setText(getString(R.string.suppliers));

			allParties.clear();
			shownParties.clear();
			for (Party p : repository.listParties(true, 1))
				allParties.add(p);
			shownParties.addAll(allParties);
			adapter.notifyDataSetChanged();
		}
		else if (partyType == 2) {
			((TextView)rootView.findViewById(R.id.titleTxt)).setText(getString(R.string.partners));

			// Type 2 empties both lists, so no partners are ever listed here.
			allParties.clear();
			shownParties.clear();
			adapter.notifyDataSetChanged();
		}

		TextInputEditText searchTxt = rootView.findViewById(R.id.searchTxt);
		searchTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke refilters with the whole current text.
				adapter.getFilter().filter(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		searchTxt.clearFocus();

		// Open the editor directly for a new party that already carries data.
		if (getArguments() != null && getArguments().getParcelable("party") != null) {
			Party party = (Party)getArguments().getParcelable("party");
			// True only when all six text fields are empty. Any null field would throw here.
			boolean isEmpty = (party.code.length() <= 0 && party.name.length() <= 0 &&
							party.contact.length() <= 0 && party.email.length() <= 0 && party.phone.length() <= 0 &&
							party.address.length() <= 0);
			// id <= 0 marks an unsaved party. For example, id -1 with name "x" opens the editor,
			// while id 5 or an all-empty party shows just the list.
			if (party.id <= 0 && !isEmpty) {
				final PartyEditorFragment editor = PartyEditorFragment.newInstance(partyType, party, true);
				editor.savedListener = new PartyEditorFragment.PartySavedListener() {
					@Override
					public void onPartySaved(Party newParty) {
						if (listener != null) listener.onPartySelected(newParty);
						dismiss();
					}
				};
				editor.show(getFragmentManager(), "party_editor");
			}
		}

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
		repository = new ShopRepository(((MainActivity)getActivity()).database);

		// The layout id 0 is never used, because getView inflates party_picker_item itself.
		adapter = new ArrayAdapter<Party>(getActivity(), 0, shownParties) {
			// One filter for every keystroke: texts run in turn on its one worker, so the last one shows last.
			private Filter filter = null;

			@Override
			public Filter getFilter() {
				// Built once on first use and reused for every later search.
				if (filter == null) filter = new Filter() {

					@Override
					protected FilterResults performFiltering(CharSequence filterText) {
						// The text is lower-cased, and null becomes "". For example, "Ab" becomes
						// "ab", which matches code "XAB1" or name "Abbey".
						CharSequence filterable = filterText == null ? "" : filterText.toString().toLowerCase();
						FilterResults results = new FilterResults();
						// filterable is never null at this point, so only the length decides
						// between matching and showing all.
						if (filterable != null && filterable.toString().length() > 0) {
							ArrayList<Party> matches = new ArrayList<>();

							Party party;
							int cnt = allParties.size();
							for (int i = 0; i < cnt; i++) {
								party = allParties.get(i);
								if (party.code.toLowerCase().contains(filterable) || party.name.toLowerCase().contains(filterable))
									matches.add(party);
							}

							results.count = matches.size();
							results.values = matches;
						}
						else {
							// No filter: pass the full list to the result.
							synchronized (this) {
								// An empty search returns allParties itself, not a copy.
								results.values = allParties;
								results.count = allParties.size();
							}
						}

						return results;
					}

					@Override
					protected void publishResults(CharSequence constraints, FilterResults results) {
						// Runs on the UI thread. partyList may be allParties itself.
						ArrayList<Party> partyList = (ArrayList<Party>)results.values;

						// Let the adapter know about the updated list.
						notifyDataSetChanged();
						// clear and add change shownParties, the adapter's own list. allParties is
						// a separate list, so it keeps its rows even when partyList is allParties.
						clear();
						for (int i = 0, cnt = partyList.size(); i < cnt; i++)
							add(partyList.get(i));
						// Invalidates after refilling, so the list view redraws every row from the
						// new contents.
						notifyDataSetInvalidated();
					}
				};
				return filter;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;

				// Check if an existing view is being reused, otherwise inflate the view.
				if (view == null) {
					view = LayoutInflater.from(getContext()).inflate(R.layout.party_picker_item, parent, false);
				}

				// Reads the same list the adapter counts, so position always lines up with a shown
				// row.
				final Party party = shownParties.get(position);

				((TextView)view.findViewById(R.id.codeTxt)).setText(party.code);
				((TextView)view.findViewById(R.id.nameTxt)).setText(ShopRepository.capitalize(party.name));

				setRowText(view, "contact", party.contact);
				setRowText(view, "email", party.email);
				setRowText(view, "phone", party.phone);
				setRowText(view, "address", party.address);

				CheckBox chk = view.findViewById(R.id.selectChk);
				// The picker has no multi-select, so each row's checkbox is hidden.
				chk.setVisibility(View.GONE);

				return view;
			}
		};

	}

	@Override
	public final void onDetach() {
		super.onDetach();
	}

	@Override
	public final void onStart() {
		super.onStart();

		// getDialog returns null when the fragment is not shown as a dialog, and the window sizing
		// is then skipped.
		Dialog dialog = getDialog();
		if (dialog != null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			// The dialog window is stretched to fill the screen in both directions.
			dialog.getWindow().setLayout(width, height);
			// Alpha 0 makes the window background fully transparent, so only the inflated layout
			// is visible.
			dialog.getWindow().getDecorView().getBackground().setAlpha(0);
		}
	}
}
