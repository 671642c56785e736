/*
 * Dismisses the ViewDialogFragment it was built with when its view is clicked; showCommission
 * attaches it to the calculator's close icon.
 */
package com.garrinex.shopee;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    private final StatisticsFragment fragment;
    private final ViewDialogFragment dialog;

    CloseClickListener(StatisticsFragment fragment, ViewDialogFragment dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
