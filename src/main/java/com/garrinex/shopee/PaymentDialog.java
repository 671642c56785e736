/*
 * Shows a payment summary for one sales order and lets the user pick a pay method, then pay or
 * save. onCreate loads the order from the arguments before onCreateView fills the date, order
 * number, party, label and grand total from it. As the paid amount is typed, the dialog shows
 * either the remaining amount or the change, in red while money is still owed. Pay and Save both
 * read the chosen method from the checked radio button's tag, report it to the listener and
 * dismiss.
 */
package com.garrinex.shopee;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public final class PaymentDialog extends android.support.v4.app.DialogFragment
{
    private SalesInfos order = new SalesInfos();
    private MoneyFormatter formatter = new MoneyFormatter();
    /**
     * Must be set before the view is created to hide the Save button.
     */
    boolean showSave = true;

    public PaymentDialog() { super();  }

    public static PaymentDialog newInstance(SalesInfos order)
    {
        PaymentDialog dialog = new PaymentDialog();
        Bundle args = new Bundle();
        args.putParcelable("infos", order);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Unlike NumberPickerDialog.parseValue, unparsable text gives 0, so "abc" counts as nothing
     * paid.
     */
    private static double parseAmount(String amount)
    {
        if (amount == null || amount.length() <= 0) return 0;
        double value;
        try { value = Double.parseDouble(amount); }catch(Exception e){ value = 0; }
        return value;
    }

    public interface Listener
    {
        void onPay(int payMethod);
        void onSave(int payMethod);
    }

    Listener listener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        final View v = inflater.inflate(R.layout.fragment_order_pay, container, false);
        TextView tv = (TextView) v.findViewById(R.id.dateTxt);
        // The timestamp is multiplied by 1000 because SimpleDateFormat formats milliseconds, so it
        // is held in seconds.
        tv.setText(new SimpleDateFormat("dd/MM/yy - HH:mm:ss").format(order.timestamp * 1000L));
        tv = (TextView)v.findViewById(R.id.orderNumTxt);
        tv.setText(order.orderNum);
        tv = (TextView)v.findViewById(R.id.partyTxt);
        tv.setText(order.clientName);
        tv = (TextView)v.findViewById(R.id.grandTotalTxt);
        tv.setText(formatter.formatGrouped(order.grandTotal));

        tv = order.type == 0 ? (TextView)v.findViewById(R.id.partyTypeTxt) : (TextView)v.findViewById(R.id.partyTypeTxt);
        // Type 0 is labelled as a client, any other type as a supplier.
        tv.setText(getString(order.type == 0 ? R.string.client : R.string.supplier));

        final TextView restTxt = (TextView)v.findViewById(R.id.resteTxt);
        final TextView restTitleTxt = (TextView)v.findViewById(R.id.resteTitle);
        ((ImageView)v.findViewById(R.id.closeBtn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { PaymentDialog.this.dismiss(); }
        });

        final TextInputEditText paidTxt = (TextInputEditText)v.findViewById(R.id.paidTxt);
        // Taken before any red is applied, so the original color can be restored once the amount
        // is covered.
        final int defColor = restTxt.getCurrentTextColor();

        paidTxt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Cleared input shows the whole grand total as remaining.
                if (s.length() <= 0)
                {
                    restTitleTxt.setText(getString(R.string.pay_remain));
                    restTxt.setText(formatter.formatGrouped(order.grandTotal));
                    return;
                }

                // Negative means still owed: with a grand total of 100, typing "80" gives -20 and
                // "150" gives 50.
                double balance = parseAmount(s.toString()) - order.grandTotal;
                if (balance >= 0) restTitleTxt.setText(getString(R.string.pay_change));
                else restTitleTxt.setText(getString(R.string.pay_remain));

                // Show the absolute amount, in red while something is still owed
                restTxt.setText(formatter.formatGrouped(balance));
                if (balance < 0)
                {
                    // The sign is dropped for display, so -20 shows as 20 under the remaining
                    // title.
                    restTxt.setText(formatter.formatGrouped(balance * -1));
                    restTxt.setTextColor(Color.RED);
                }
                else
                {
                    restTxt.setText(formatter.formatGrouped(balance));
                    restTxt.setTextColor(defColor);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        final RadioGroup payMethodGroup = (RadioGroup)v.findViewById(R.id.payMethodChk);

        // order.payMethod is used as a child index of the radio group, so it must lie within its
        // children.
        payMethodGroup.check(payMethodGroup.getChildAt(order.payMethod).getId());

        ((Button) v.findViewById(R.id.payBtn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                RadioButton checkedButton = (RadioButton)v.findViewById(payMethodGroup.getCheckedRadioButtonId());
                // The method comes from the checked button's tag, not its position; negative
                // results are replaced by 0.
                int payMethod = ShopRepository.parseIntSafe(checkedButton.getTag().toString());
                if (payMethod < 0) payMethod = 0;

                if (listener != null) listener.onPay(payMethod);
                PaymentDialog.this.dismiss();
            }
        });

        Button saveBtn = (Button)v.findViewById(R.id.saveBtn);
        if (!showSave) saveBtn.setVisibility(View.GONE);
        saveBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same method lookup as Pay, but reported through onSave.
                RadioButton checkedButton = (RadioButton)v.findViewById(payMethodGroup.getCheckedRadioButtonId());
                int payMethod = ShopRepository.parseIntSafe(checkedButton.getTag().toString());
                if (payMethod < 0) payMethod = 0;

                if (listener != null) listener.onSave(payMethod);
                PaymentDialog.this.dismiss();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context ctx)
    {
        super.onAttach(ctx);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null)
            order = args.getParcelable("infos");

        // Falls back to an empty order when the arguments hold none, so onCreateView always has an
        // order to read.
        if (order == null) order = new SalesInfos();
        // Back presses and outside touches do not close the dialog; only Close, Pay and Save
        // dismiss it.
        setCancelable(false);
    }

    @Override
    public void onDetach() { super.onDetach(); }
}
