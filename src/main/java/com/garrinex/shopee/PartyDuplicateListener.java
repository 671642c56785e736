/*
 * Opens the editor on a copy of the shown party whose id is -1, which the fragment's save handler
 * treats as a new party.
 */
package com.garrinex.shopee;

import android.view.View;

final class PartyDuplicateListener implements View.OnClickListener {
	final PartyListFragment listFragment;
	final Party party;

	PartyDuplicateListener(PartyListFragment fragment, Party party) {
		listFragment = fragment;
		this.party = party;
	}

	@Override
	public void onClick(View view) {
		try {
			Party dupParty = (Party) party.clone();
			dupParty.id = -1;
			listFragment.showPartyEditor(dupParty);
		}
		catch (CloneNotSupportedException e) {
		}
	}
}
