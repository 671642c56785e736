package com.garrinex.shopee;

import android.widget.CompoundButton;
import android.widget.Switch;

final class PartySwitchListener implements CompoundButton.OnCheckedChangeListener {
	final PartyListFragment listFragment;
	final Party party;
	final int partyId;
	final Switch switchView;
	final int position;

	PartySwitchListener(PartyListFragment fragment, Party party, int partyId, Switch switchView, int position) {
		listFragment = fragment;
		this.party = party;
		this.partyId = partyId;
		this.switchView = switchView;
		this.position = position;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		// The shared party is changed before the update because toContentValues() writes every field. On
		// failure the switch is flipped back, which fires this listener again with the old value.
		party.isVisible = checked;
		boolean result = ((MainActivity)listFragment.getActivity()).database.
				updateById(listFragment.tableName, party.toContentValues(), partyId);
		if (!result) {
			((MainActivity)listFragment.getActivity()).
					showMessageDialog(listFragment.getString(R.string.error), listFragment.getString(R.string.edit_error));
			// Restore previous value.
			switchView.setChecked(!checked);
		}
		else {
			party.isVisible = checked;
			listFragment.refreshList();
			listFragment.adapter.notifyDataSetChanged();
		}
	}
}
