/*
 * Edits a copy of a Discount: its name, amount, whether it is a percentage or fixed value, whether
 * it is a discount, and its tax flags. It hands the result to OnSaveListener. The copy travels in
 * the fragment arguments, and confirming converts the form back into a fraction or amount with the
 * right sign before saving. The discount and tax switches clear each other, and turning tax on
 * clears and disables the taxable switch. The dialog closes on save, or later through
 * setLoading(false) when dismissOnSave is false.
 */
package com.garrinex.shopee;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

public final class SubEditorDialog extends android.support.v4.app.DialogFragment {
    private final String tag = "Shopee";
    /**
     * Replaced in onCreateView by the copy from the arguments. The confirm handler writes into
     * this object and passes it to the listener.
     */
    private Discount sub = new Discount();
    /**
     * When false, the dialog stays open after onSave, and the caller closes it through
     * setLoading(false).
     */
    boolean dismissOnSave = true;
    OnSaveListener listener = null;

    /**
     * A clone is parceled so the caller's Discount is not changed by editing. If cloning fails,
     * "sub" is never set, and onCreateView falls back to a new Discount.
     */
    public static SubEditorDialog newInstance(Discount sub, boolean edit) {
        SubEditorDialog dialog = new SubEditorDialog();
        Bundle args = new Bundle();
        try {
            args.putParcelable("sub", (Discount) sub.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        args.putBoolean("isEdit", edit);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        final View v = inflater.inflate(R.layout.sub_editor, container, false);

        final EditText nameTxt = (EditText) v.findViewById(R.id.nameTxt);
        final EditText valueTxt = (EditText) v.findViewById(R.id.valueTxt);
        final Switch typeSw = (Switch) v.findViewById(R.id.typeSw);
        final Switch isDiscountSw = (Switch) v.findViewById(R.id.isDiscountSw);
        final Switch taxeSw = (Switch) v.findViewById(R.id.taxeSw);
        final Switch taxableSw = (Switch) v.findViewById(R.id.taxableSw);
        final CheckBox includedSw = (CheckBox) v.findViewById(R.id.includedSw);

        if (getArguments() != null) {
            boolean edit = getArguments().getBoolean("isEdit");
            // The included checkbox is shown only when editing an existing entry.
            if (edit) includedSw.setVisibility(View.VISIBLE);

            sub = (Discount) getArguments().getParcelable("sub");
            if (sub == null) sub = new Discount();

            MoneyFormatter formatter = new MoneyFormatter();

            nameTxt.setText(sub.name);
            // Percentages are stored as fractions and shown times 100, so 0.15 appears as 15. The
            // sign is shown by the discount switch alone, as confirming applies it again.
            valueTxt.setText(formatter.formatPlain(Math.abs(sub.type == Discount.AmountType.PERC.typeValue ? sub.value * 100.0 : sub.value)));
            typeSw.setChecked(sub.type == Discount.AmountType.PERC.typeValue ? true : false);
            // The discount switch reflects a negative stored value.
            isDiscountSw.setChecked(sub.value < 0 ? true : false);
            taxeSw.setChecked(sub.isTax);
            taxableSw.setChecked(sub.isTaxable);
            includedSw.setChecked(sub.isIncluded);
        }

        // Turning on discount clears tax, and the next listener does the reverse, so only one of
        // the two can be on.
        isDiscountSw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (taxeSw.isChecked()) {
                    taxeSw.setChecked(false);
                }
            }
        });

        taxeSw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDiscountSw.isChecked()) {
                    isDiscountSw.setChecked(false);
                }
            }
        });

        Button confirmBtn = (Button) v.findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameTxt.getText().toString();
                double value = ShopRepository.parseDoubleSafe(valueTxt.getText().toString());
                boolean perc = typeSw.isChecked();
                boolean valNeg = isDiscountSw.isChecked();
                int type = Discount.AmountType.VAL.typeValue;

                // For a percentage, a typed 15 becomes 0.15, and with the discount switch on it
                // becomes -0.15.
                if (perc) {
                    value = value / 100.0;
                    type = Discount.AmountType.PERC.typeValue;
                }

                if (valNeg) {
                    value = value * -1.0;
                }

                // The flags are written to sub before the checks below. A rejected confirm leaves
                // them set, while name, value and type stay as they were.
                sub.isTax = taxeSw.isChecked();
                sub.isTaxable = taxableSw.isChecked();
                sub.isIncluded = includedSw.isChecked();

                if (name.length() <= 0) {
                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.name_empty_error));
                    return;
                }

                // A zero value, or text that parseDoubleSafe reads as zero, is rejected.
                if (value == 0) {
                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.value_empty_error));
                    return;
                }

                sub.name = name;
                sub.value = value;
                sub.type = type;

                if (listener != null) {
                    listener.onSave(sub);
                }

                if (dismissOnSave) dismiss();
            }
        });

        // This listener is added after the initial setChecked calls, so loading a tax entry does
        // not clear its taxable flag.
        taxeSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                taxableSw.setChecked(false);
                taxableSw.setEnabled(!isChecked);
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            // Widens the dialog to full width and makes the window background transparent, so the
            // layout's own background shows.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().getDecorView().getBackground().setAlpha(0);
        }
    }

    // Called with false once the caller's save is done. The editor has no progress view, so
    // ending the loading state closes it.
    void setLoading(boolean loading) {
        if (!loading) dismiss();
    }

    public interface OnSaveListener {
        void onSave(Discount item);
    }
}
