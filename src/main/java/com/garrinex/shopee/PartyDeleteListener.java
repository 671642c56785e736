package com.garrinex.shopee;

import android.content.DialogInterface;
import android.view.View;

final class PartyDeleteListener implements View.OnClickListener {
	final PartyListFragment listFragment;
	final int partyId;
	final int position;
	final ViewDialogFragment dialog;

	PartyDeleteListener(PartyListFragment fragment, int partyId, int position, ViewDialogFragment dialog) {
		listFragment = fragment;
		this.partyId = partyId;
		this.position = position;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		// Asks for confirmation before deleting the one party. On success the list is reloaded and
		// both this dialog and the party card dialog are closed. On failure both stay open, so the
		// user can retry or cancel.
		final android.support.v7.app.d confirmDlg = new android.support.v7.app.d.a(view.getContext()).a();
		confirmDlg.setTitle(listFragment.a(R.string.warning));
		confirmDlg.a(listFragment.a(R.string.element_del));
		confirmDlg.a();

		confirmDlg.a(DialogInterface.BUTTON_POSITIVE, listFragment.a(R.string.ok_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						boolean result = ((MainActivity)listFragment.k()).
								database.deleteById(listFragment.tableName, partyId);
						if (!result) {
							((MainActivity)listFragment.k()).
									showMessageDialog(listFragment.a(R.string.error), listFragment.a(R.string.del_error));
						}
						else {
							listFragment.refreshList();
							listFragment.adapter.notifyDataSetChanged();
							dialog.a(false);
							confirmDlg.cancel();
						}
					}
				}
		);
		confirmDlg.a(DialogInterface.BUTTON_NEGATIVE, listFragment.a(R.string.cancel_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						confirmDlg.cancel();
					}
				}
		);

		confirmDlg.show();
	}
}
