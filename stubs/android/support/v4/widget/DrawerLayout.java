// Stands in for the obfuscated Android support library's DrawerLayout with a framework FrameLayout.
package android.support.v4.widget;

import android.content.Context;
import android.support.v7.app.b;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

// Its first child is the content, its second (layout_gravity="start") the drawer, hidden until opened.
// It is the click listener of the toggle's navigation button.
public class DrawerLayout extends FrameLayout implements View.OnClickListener {
    public DrawerLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        a();
    }

    public void a() { getChildAt(1).setVisibility(GONE); }

    public boolean b() { return getChildAt(1).getVisibility() == VISIBLE; }

    // The toggle's icon does not follow the drawer, so it needs no drawer events.
    public void a(b toggle) {}

    @Override
    public void onClick(View view) { getChildAt(1).setVisibility(b() ? GONE : VISIBLE); }
}
