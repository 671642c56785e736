/*
 * Wraps a caller-supplied view in a dialog: the caller assigns contentView before the view is
 * built, onCreateView makes that view focusable and returns it, and onStart stretches the window
 * to full width with a transparent background.
 */
package com.garrinex.shopee;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// 客製View Alert選單
public final class ViewDialogFragment extends android.support.v4.app.DialogFragment {
    private final String appName = "Shopee";
    private Context context = null;

    /**
     * This field is package-visible so callers can set it directly; if it is left null,
     * onCreateView returns null and the dialog has no content.
     */
    View contentView = null;
    public ViewDialogFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // 讓對話方塊獲取Focus
        if (contentView != null) {
            contentView.setClickable(true);
            contentView.setFocusableInTouchMode(true);
            contentView.setFocusable(true);
        }

        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = this.getDialog();
        // Window setup is skipped when there is no dialog; setAlpha(0) acts on the decor view's
        // background drawable, which must exist.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().getDecorView().getBackground().setAlpha(0); // transparent window background
        }
    }
}
