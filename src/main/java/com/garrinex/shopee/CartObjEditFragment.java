/*
 * A dialog that edits a copy of one cart line and hands the edited copy to a listener on confirm.
 * newInstance packs the line and a mode into the arguments. onCreate unpacks them and clones the
 * line twice: one clone is kept as a reset snapshot and the other is edited. In mode 0,
 * onCreateView builds a price and discount editor whose text watchers and click listeners keep the
 * line's fields, the input fields and the price label in step. Any other mode builds a
 * purchase-price editor. Confirm passes the edited copy to listener, if one was set, and
 * dismisses. Reset restores the fields from the snapshot.
 */
package com.garrinex.shopee;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public final class CartObjEditFragment extends android.support.v4.app.DialogFragment {

    /**
     * Any value other than 0 selects the purchase-price layout.
     */
    private int mode = 0; //0: Remise, 1: Purchase Price

    private String appName = "Shopee";
    CartObj originalItem = null, item = null;
    MoneyFormatter formatter = new MoneyFormatter();

    /**
     * With no listener, confirm only dismisses the dialog and the edit is dropped.
     */
    OnConfirmListener listener = null;

    public interface OnConfirmListener {
        void onConfirm(CartObj updatedItem);
    }

    /**
     * The keys "obj" and "type" are the ones onCreate reads back.
     */
    public static CartObjEditFragment newInstance(CartObj item, int mode) {
        CartObjEditFragment fragment = new CartObjEditFragment();
        Bundle args = new Bundle();
        args.putParcelable("obj", item);
        args.putInt("type", mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null, empty or unparseable text gives 0, so a mistyped price or discount is never taken as
     * -1. Example: "12.5" gives 12.5 and "abc" or "2,5" gives 0.
     */
    public static double parseNumber(String value) {
        double result = 0.0f;
        if (value != null && value.length() > 0) {
            try {
                result = Double.parseDouble(value);
            } catch (Exception err) {
                return 0.0f;
            }
        }
        return result;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the dialog edits a blank line in mode 0.
        if (getArguments() != null) {
            item = getArguments().getParcelable("obj");
            mode = getArguments().getInt("type");
        }
        if (item == null) {
            item = new CartObj();
        }
        // Snapshot taken before any edit, so a reset can restore the opening values. If cloning
        // fails, a reset restores a blank item. Edits go to a copy too, so a cancelled edit
        // leaves the cart's line as it was.
        try {
            originalItem = (CartObj) item.clone();
            item = (CartObj) item.clone();
        } catch (CloneNotSupportedException err) {
            originalItem = new CartObj();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        if (mode == 0) {
            final View view = inflater.inflate(R.layout.cartobj_editor, container, false);

            final TextInputEditText fpTxt = view.findViewById(R.id.fpTxt);
            final TextInputEditText fdiscountTxt = view.findViewById(R.id.fdiscountTxt);
            final TextView priceTxt = view.findViewById(R.id.priceTxt);
            final Switch isPercChk = view.findViewById(R.id.isPercChk);
            final CheckBox isActiveChk = view.findViewById(R.id.isActiveChk);
            // The line's discount flag is captured before any view setup runs; the check box is
            // set from it at the end of setup.
            final boolean initialDiscountState = item.isDiscounted;

            fpTxt.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Text set in code while another field has focus is ignored, so only typing
                    // here changes the line.
                    if (!fpTxt.isFocused()) return;

                    // Typing a price turns the discount off and takes the typed value as
                    // finalPrice directly, leaving sp unchanged. Example: typing 80 gives
                    // finalPrice 80 with isDiscounted false.
                    double val = parseNumber(fpTxt.getText().toString());

                    if (isActiveChk.isChecked()) {
                        isActiveChk.setChecked(false);
                    }
                    item.isDiscounted = false;

                    item.finalPrice = val;
                    priceTxt.setText(formatter.formatGrouped(item.finalPrice));
                }

                public void afterTextChanged(Editable s) {
                }
            });

            fdiscountTxt.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The same focus rule applies, so filling this field from code during setup or
                    // reset changes nothing.
                    if (!fdiscountTxt.isFocused()) return;

                    double val = parseNumber(fdiscountTxt.getText().toString());

                    if (!isActiveChk.isChecked()) {
                        isActiveChk.setChecked(true);
                    }

                    item.isDiscounted = true;
                    // The typed number is converted to the fdiscount encoding. In percent mode 15
                    // becomes 0.15; in fixed mode 15 becomes -15. With sp 200 these give 170 and
                    // 185. A percent above 100 gives a value above 1, which leaves the price at
                    // sp.
                    if (isPercChk.isChecked()) {
                        item.fdiscount = val / 100.0f;
                    } else {
                        item.fdiscount = (val * -1.0f);
                    }

                    // The price field goes back to sp because the price is now derived from the
                    // discount. The price field's watcher ignores this because that field is not
                    // focused.
                    fpTxt.setText(formatter.formatPlain(item.sp));
                    item.refreshFinalPrice();
                    priceTxt.setText(formatter.formatGrouped(item.finalPrice));
                }

                public void afterTextChanged(Editable s) {
                }
            });

            fdiscountTxt.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Returning false lets every key reach the field normally.
                    return false;
                }
            });

            isPercChk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switching between percent and fixed reinterprets the number already typed
                    // and turns the discount on.
                    double val = parseNumber(fdiscountTxt.getText().toString());

                    if (!isActiveChk.isChecked()) {
                        isActiveChk.setChecked(true);
                    }

                    item.isDiscounted = true;
                    if (isPercChk.isChecked()) {
                        item.fdiscount = val / 100.0f;
                    } else {
                        item.fdiscount = (val * -1.0f);
                    }

                    fpTxt.setText(formatter.formatPlain(item.sp));
                    item.refreshFinalPrice();
                    priceTxt.setText(formatter.formatGrouped(item.finalPrice));
                }
            });

            isActiveChk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Turning the discount on moves focus to the discount field and applies its
                    // current number. Turning it off recomputes the price, which then equals sp.
                    if (isActiveChk.isChecked()) {
                        fdiscountTxt.requestFocus();

                        double val = parseNumber(fdiscountTxt.getText().toString());

                        item.isDiscounted = true;
                        if (isPercChk.isChecked()) {
                            item.fdiscount = val / 100.0f;
                        } else {
                            item.fdiscount = (val * -1.0f);
                        }

                        fpTxt.setText(formatter.formatPlain(item.sp));
                        item.refreshFinalPrice();
                    } else {
                        item.isDiscounted = false;
                        item.refreshFinalPrice();
                        fpTxt.setText(formatter.formatPlain(item.sp));
                    }
                    priceTxt.setText(formatter.formatGrouped(item.finalPrice));
                }
            });

            // Service lines (type 2) hide the discount box.
            if (item.type != 2) {
                ((LinearLayout) view.findViewById(R.id.remiseBox)).setVisibility(View.VISIBLE);
            } else {
                ((LinearLayout) view.findViewById(R.id.remiseBox)).setVisibility(View.GONE);
            }

            // A discounted line shows sp, because the discount is applied on top of it. Otherwise
            // the field shows finalPrice, which may be a price typed earlier.
            if (item.isDiscounted) {
                fpTxt.setText(formatter.formatPlain(item.sp));
            } else {
                fpTxt.setText(formatter.formatPlain(item.finalPrice));
            }

            // An fdiscount of 0 or above 1 matches neither branch, so the discount field and the
            // percent switch keep their layout defaults.
            if (item.fdiscount > 0.0f && item.fdiscount <= 1.0f) {
                fdiscountTxt.setText(formatter.formatPlain(item.fdiscount * 100.0f));
                isPercChk.setChecked(true);
            } else if (item.fdiscount < 0.0f) {
                fdiscountTxt.setText(formatter.formatPlain(item.fdiscount * -1.0f));
                isPercChk.setChecked(false);
            }

            // Setting the check box from code does not run its click listener, so the line is not
            // recalculated here.
            if (initialDiscountState) {
                isActiveChk.setChecked(true);
            } else {
                isActiveChk.setChecked(false);
            }

            priceTxt.setText(formatter.formatGrouped(item.finalPrice));

            ((Button) view.findViewById(R.id.confirmBtn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The listener receives the working copy, not the line passed to
                        // newInstance.
                        listener.onConfirm(item);
                    }

                    dismiss();
                }
            });

            ((Button) view.findViewById(R.id.clearBtn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap leaves focus in the field being typed in, so its watcher takes the
                    // new text as typing. The fields are therefore filled before the copy below
                    // replaces item. This reads discount rather than fdiscount: a negative value
                    // is shown as a positive amount, and any other value times 100 as a percent.
                    fdiscountTxt.setText(formatter.formatPlain((originalItem.discount < 0.0f ? originalItem.discount * -1.0f : originalItem.discount * 100.0f)));
                    fpTxt.setText(formatter.formatPlain(originalItem.sp));
                    try {
                        item = (CartObj) originalItem.clone();
                    } catch (CloneNotSupportedException err) {
                        item = new CartObj();
                    }
                    // Recomputing replaces the snapshot's stored finalPrice with the price that
                    // follows from its sp and discount.
                    item.refreshFinalPrice();

                    isActiveChk.setChecked(item.isDiscounted);
                    // The switch is set from the sign of discount, the same value the discount
                    // field was filled from above: negative means a fixed amount.
                    isPercChk.setChecked(!(item.discount < 0.0f));
                    priceTxt.setText(formatter.formatGrouped(item.finalPrice));
                }
            });

            return view;
        } else {
            final View view = inflater.inflate(R.layout.cartobj_purchase_editor, container, false);

            final TextInputEditText ppTxt = view.findViewById(R.id.ppTxt);
            // The field shows the value as Java prints a double, for example "12.5", which
            // parseNumber reads back unchanged.
            ppTxt.setText("" + item.pp);

            ppTxt.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // There is no focus check here, so text set by reset also updates the line.
                    double val = parseNumber(ppTxt.getText().toString());
                    // Unparseable input and negative input are both stored as 0.
                    if (val < 0.0f) {
                        val = 0.0f;
                    }
                    item.pp = val;
                }

                public void afterTextChanged(Editable s) {
                }
            });

            ((Button) view.findViewById(R.id.confirmBtn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onConfirm(item);
                    }
                    dismiss();
                }
            });

            ((Button) view.findViewById(R.id.clearBtn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the purchase price is restored; the rest of the working copy keeps any
                    // other changes.
                    item.pp = originalItem.pp;
                    ppTxt.setText("" + item.pp);
                }
            });

            return view;
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is shown embedded rather than as a dialog. When
        // there is a dialog, its window spans the full width, fits its content in height and has a
        // fully transparent background.
        if (dialog != null) {
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().getDecorView().getBackground().setAlpha(0); //transparent bg
        }
    }
}
