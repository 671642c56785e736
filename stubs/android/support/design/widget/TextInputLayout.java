// Stands in for the Android support (design) library's TextInputLayout with a framework LinearLayout.
package android.support.design.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

// Its edit text, a child in XML, goes into an inner frame, as in the real one: its grand-parent is this layout.
// Above it a small label holds the edit text's hint, shown once the field has text, as the real one floats it.
public class TextInputLayout extends LinearLayout {
    private EditText editText;
    private TextView label;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText) {
            editText = (EditText) child;
            label = new TextView(getContext());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setText(editText.getHint());
            super.addView(label, index, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            if (index >= 0) index++;
            editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    showLabel();
                }
            });
            showLabel();
            FrameLayout frame = new FrameLayout(getContext());
            frame.addView(child, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            child = frame;
        }
        super.addView(child, index, params);
    }

    // Invisible rather than gone, so the field does not move when the label shows.
    private void showLabel() {
        label.setVisibility(editText.length() == 0 ? INVISIBLE : VISIBLE);
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
        label.setText(hint);
    }
}
