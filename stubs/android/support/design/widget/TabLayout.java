// Stands in for the Android support (design) library's TabLayout with a framework LinearLayout.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

// Its tabs are its XML children (TextViews or Buttons) in order; the chosen one is selected (setSelected), the first at
// start, and underlined in the theme's accent colour.
public class TabLayout extends LinearLayout {
    private final Paint indicator = new Paint();
    private OnTabSelectedListener listener;
    private int selected;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray theme = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        indicator.setColor(theme.getColor(0, 0xFF000000));
        theme.recycle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = getChildAt(selected);
        canvas.drawRect(tab.getLeft(), getHeight() - 2 * getResources().getDisplayMetrics().density, tab.getRight(),
                getHeight(), indicator);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(view -> select(position));
        }
        getChildAt(0).setSelected(true);
    }

    private void select(int position) {
        if (position == selected) {
            return;
        }
        getChildAt(selected).setSelected(false);
        getChildAt(position).setSelected(true);
        selected = position;
        invalidate();
        Tab tab = new Tab();
        tab.position = position;
        listener.onTabSelected(tab);
    }

    // 1 is the fixed mode: the tabs share the width.
    public void setTabMode(int mode) {
        if (mode == 1) {
            for (int i = 0; i < getChildCount(); i++) {
                LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
                params.width = 0;
                params.weight = 1;
            }
            requestLayout();
        }
    }

    // No event for the initial tab.
    public void addOnTabSelectedListener(OnTabSelectedListener listener) { this.listener = listener; }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);
    }

    public static class Tab {
        public int position;
    }
}
