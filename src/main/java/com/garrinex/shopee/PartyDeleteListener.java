/*
 * Asks for confirmation before deleting one party row from its card. The OK button deletes the row
 * by id through the activity's database. On failure it shows an error and leaves both dialogs
 * open. On success it reloads the fragment's list, then closes the card dialog and the
 * confirmation.
 */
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
		// The clicked view's context is used, so the confirmation opens over the card that holds
		// the button.
		final android.support.v7.app.AlertDialog confirmDlg = new android.support.v7.app.AlertDialog.Builder(view.getContext()).create();
		confirmDlg.setTitle(listFragment.getString(R.string.warning));
		confirmDlg.setMessage(listFragment.getString(R.string.element_del));

		confirmDlg.setButton(DialogInterface.BUTTON_POSITIVE, listFragment.getString(R.string.ok_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						boolean result = ((MainActivity)listFragment.getActivity()).
								database.deleteById(listFragment.tableName, partyId);
						// A false result leaves the card and the confirmation up, so the user can
						// try again or cancel.
						if (!result) {
							((MainActivity)listFragment.getActivity()).
									showMessageDialog(listFragment.getString(R.string.error), listFragment.getString(R.string.del_error));
						}
						else {
							// The list is reloaded before the card closes, so the deleted row is
							// already gone when the list shows again.
							listFragment.refreshList();
							listFragment.adapter.notifyDataSetChanged();
							dialog.dismiss();
							confirmDlg.cancel();
						}
					}
				}
		);
		confirmDlg.setButton(DialogInterface.BUTTON_NEGATIVE, listFragment.getString(R.string.cancel_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						confirmDlg.cancel();
					}
				}
		);

		confirmDlg.show();
	}
}
