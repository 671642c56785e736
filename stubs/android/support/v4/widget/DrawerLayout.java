// Stands in for the Android support library's DrawerLayout with a framework FrameLayout.
package android.support.v4.widget;

import android.content.Context;
import android.support.v7.app.ActionBarDrawerToggle;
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
        closeDrawers();
    }

    public void closeDrawers() { getChildAt(1).setVisibility(GONE); }

    public boolean isDrawerOpen() { return getChildAt(1).getVisibility() == VISIBLE; }

    // The toggle's icon does not follow the drawer, so it needs no drawer events.
    public void addDrawerListener(ActionBarDrawerToggle toggle) {}

    @Override
    public void onClick(View view) { getChildAt(1).setVisibility(isDrawerOpen() ? GONE : VISIBLE); }
}
