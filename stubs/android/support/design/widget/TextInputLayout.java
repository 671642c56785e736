// Stands in for the obfuscated Android support (design) library's TextInputLayout with a framework LinearLayout.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

// Its edit text, a child in XML, goes into an inner frame, as in the real one: its grand-parent is this layout.
public class TextInputLayout extends LinearLayout {
    private EditText editText;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText) {
            editText = (EditText) child;
            FrameLayout frame = new FrameLayout(getContext());
            frame.addView(child, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            child = frame;
        }
        super.addView(child, index, params);
    }

    public void setHint(CharSequence hint) { editText.setHint(hint); }
}
