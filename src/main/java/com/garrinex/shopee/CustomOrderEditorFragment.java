/*
 * Shows a dialog for entering a one-off cart line (code, name, price, quantity) and passes the
 * built CartObj to a Listener. newInstance stores the order type in the arguments. onCreate copies
 * it into priceType before onCreateView runs, and onCreateView uses it to choose the price hint
 * and the field the price is written to. The validate button parses the inputs with parseAmount
 * and reports bad input through the host MainActivity. Otherwise it notifies the listener and
 * dismisses the dialog. onStart stretches the window to full width and hides its background.
 */
package com.garrinex.shopee;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public final class CustomOrderEditorFragment
        extends android.support.v4.app.DialogFragment {

    private final String logTag = "Shopee";
    /**
     * 0 stores the entered price as the selling price; any other value stores it in pp and
     * relabels the field as purchase price.
     */
    private int priceType = 0;
    MoneyFormatter formatter = new MoneyFormatter();
    /**
     * Optional; when it is null the item is still built and the dialog closes, but nothing
     * receives the item.
     */
    Listener listener = null;

    /**
     * Returns 0 for null or empty text, the parsed value otherwise, and -1 when parsing throws: ""
     * gives 0, "2.5" gives 2.5, "abc" gives -1. A typed "-1" also gives -1.
     */
    public static double parseAmount(String val) {
        double result = 0;
        if (val != null && val.length() > 0) {
            try {
                result = Double.parseDouble(val);
            }
            catch (Exception e) {
                result = -1;
            }
        }
        return result;
    }

    public static CustomOrderEditorFragment newInstance(int orderType) {
        CustomOrderEditorFragment fragment =
                new CustomOrderEditorFragment();
        Bundle args = new Bundle();
        args.putParcelable("title", null);
        // Read back in onCreate into priceType; "title" is not read anywhere in this class.
        args.putInt("type", orderType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                        ViewGroup container) {
        final View root =
                inflater.inflate(R.layout.custom_order_editor, container,
                        false);

        // priceType is already set here because onCreate runs before onCreateView.
        if (priceType != 0) {
            ((TextInputLayout) root.findViewById(R.id.co_priceTypeTxt))
                    .setHint(this.getString(R.string.purchase_price));
        }

        ((Button) root.findViewById(R.id.validateBtn))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String code =
                                ((TextInputEditText) root.findViewById(R.id.co_codeTxt))
                                        .getText().toString();
                        String name =
                                ((TextInputEditText) root.findViewById(R.id.co_nameTxt))
                                        .getText().toString();
                        // An empty price field parses to 0, which passes the check below, so the
                        // item is added at price 0.
                        double price = parseAmount(((TextInputEditText) root
                                .findViewById(R.id.co_spTxt))
                                .getText().toString());
                        // The quantity must end up above 0: an empty field (0) or unreadable text
                        // (-1) is rejected with name_qty_empty, unless the price is also negative,
                        // in which case service_incorrect is shown.
                        double qty = parseAmount(((TextInputEditText) root
                                .findViewById(R.id.co_qtyTxt))
                                .getText().toString());

                        // A price that cannot be read comes back as -1.
                        if (name.length() <= 0 || qty <= 0 || price < 0) {
                            ((MainActivity) getActivity())
                                    .showMessageDialog(getString(R.string.error),
                                            getString(price < 0 ? R.string.service_incorrect : R.string.name_qty_empty));
                            // The dialog stays open so the user can correct the fields; the
                            // activity cast requires the host to be MainActivity.
                            return;
                        }

                        CartObj item = new CartObj();

                        item.setCode(code);
                        item.setName(name);
                        item.quantity = qty;
                        // The item gets a fixed stock of 99999 and stockable false instead of
                        // values taken from a stored product.
                        item.stock = 99999;
                        item.stockable = false;

                        // Sale orders go through setSellingPrice, while other order types write
                        // the price straight into the pp field.
                        if (priceType == 0) {
                            item.setSellingPrice(price);
                        }
                        else {
                            item.pp = price;
                        }
                        if (listener != null) {
                            listener.onItemAdded(item);
                        }
                        // Dismissal happens after the listener returns, so the listener sees the
                        // item while the dialog is still attached.
                        CustomOrderEditorFragment.this.dismiss();
                    }
                });
        return root;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, priceType keeps its default of 0, which means selling price.
        Bundle args = this.getArguments();
        if (args != null) {
            this.priceType = args.getInt("type");
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            // MATCH_PARENT width with WRAP_CONTENT height; alpha 0 on the decor background leaves
            // only the layout's own background visible.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().getDecorView().getBackground().setAlpha(0);
        }
    }

    /**
     * Implemented by whoever shows this dialog and assigned to the listener field before the user
     * validates.
     */
    public interface Listener {
        void onItemAdded(CartObj item);
    }
}
