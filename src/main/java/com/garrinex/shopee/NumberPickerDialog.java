/*
 * Shows a number-entry dialog with a title, an editable value field, plus and minus buttons and a
 * confirm button. newInstance packs the title, bounds and start value into the fragment arguments,
 * onCreate reads them back and clamps the start value, and onCreateView builds the view from those
 * fields. The buttons step the typed text by 1 within the bounds. Confirm hands the parsed text to
 * the listener, if one is set, and closes the dialog.
 */
package com.garrinex.shopee;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class NumberPickerDialog extends android.support.v4.app.DialogFragment
{
    private final String appName = "Shopee";

    private String title;
    /**
     * Filled only in onCreate from the arguments; they stay 0.0 when no arguments were set.
     */
    private double min, max, step, value;
    public interface ValueListener { void onValueSelected(double value); }

    DecimalFormatSymbols symbols = null;
    DecimalFormat moneyFormat = null;
    DecimalFormat intFormat = null;
    DecimalFormat decimalFormat = null;
    /**
     * Package-visible so the caller can set it before showing the dialog; when null, confirm only
     * dismisses.
     */
    ValueListener listener = null;

    public NumberPickerDialog()
    {
        super();
    }

    /**
     * The values go into the arguments Bundle instead of fields, so they survive the fragment
     * being recreated. Step is always stored as 1.
     */
    public static NumberPickerDialog newInstance(String title, double min, double max, double value)
    {
        NumberPickerDialog dialog = new NumberPickerDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putDouble("min", min);
        args.putDouble("max", max);
        args.putDouble("step", 1);
        args.putDouble("value", value);
        dialog.setArguments(args);
        return dialog;
    }

    // Empty input counts as 0, unparsable input as -1
    public static double parseValue(String value)
    {
        if (value == null || value.length() <= 0) return 0;
        double parsed;
        try { parsed = Double.parseDouble(value); } catch (Exception e) { parsed = -1;}
        return parsed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        View contentView = inflater.inflate(R.layout.number_picker, container, false);

        ((TextView) contentView.findViewById(R.id.titleTxt)).setText(title);

        // Bounds reach DoubleRangeFilter as strings built by concatenation, so 5.0 arrives as
        // "5.0".
        final EditText qtyTxt = (EditText) contentView.findViewById(R.id.qtyTxt);
        qtyTxt.setFilters(new InputFilter[]{new DoubleRangeFilter(min + "", max + "")});
        qtyTxt.setText(value + "");
        // The signed flag is added only when negative values are allowed.
        if (min < 0) qtyTxt.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);

        ((Button) contentView.findViewById(R.id.incBtn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Unparsable text parses to -1, so pressing plus on it gives 0. The result is
                // capped at max: with max 10 and text "9.5" the sum 10.5 is replaced by "10.0".
                double increased = parseValue(qtyTxt.getText().toString()) + 1;
                qtyTxt.setText(increased > max ? max + "" : String.valueOf(increased));
            }
        });

        ((Button) contentView.findViewById(R.id.decBtn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Mirrors the plus button but floors at min: with min 1 and text "1.5" the
                // difference 0.5 is below 1, so "1.0" is shown.
                double decreased = parseValue(qtyTxt.getText().toString()) - 1;
                qtyTxt.setText(decreased >= min ? String.valueOf(decreased) : min + "");
            }
        });

        ((Button) contentView.findViewById(R.id.confirmBtn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The value passed on is not clamped here, so unparsable text reaches the listener
                // as -1.
                if (listener != null) listener.onValueSelected(parseValue(qtyTxt.getText().toString()));
                NumberPickerDialog.this.dismiss();
            }
        });

        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null)
        {
            title = args.getString("title");
            min = args.getDouble("min");
            max = args.getDouble("max");
            step = args.getDouble("step");
            value = args.getDouble("value");

            // Keeps the start value inside the bounds: with min 1, max 5 and value 8 the field
            // starts at 5.0.
            if (value < min) value = min;
            else if (value > max) value = max;
        }

        symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(',');
        symbols.setDecimalSeparator('.');
        moneyFormat = new DecimalFormat("MAD #,##0.00", symbols);
        intFormat = new DecimalFormat("#,##0", symbols);
        decimalFormat = new DecimalFormat("#,##0.00", symbols);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Make the dialog window background fully transparent
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, hence the check.
        if (dialog != null) dialog.getWindow().getDecorView().getBackground().setAlpha(0);
    }

}
