// Stands in for the Android support (design) library's NavigationView with a framework LinearLayout.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

// Its XML children (a header) come first; the menu's items follow as rows that hand the chosen item to the listener.
public class NavigationView extends LinearLayout {
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void inflateMenu(int menuRes) {
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.inflate(menuRes);
        addRows(popup.getMenu());
    }

    private void addRows(Menu menu) {
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setCompoundDrawablePadding(pad);
            row.setPadding(pad, pad, pad, pad);
            row.setGravity(Gravity.CENTER_VERTICAL);
            addView(row);
            if (item.hasSubMenu()) {
                addRows(item.getSubMenu());
            } else {
                row.setOnClickListener(view -> listener.onNavigationItemSelected(item));
            }
        }
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) { this.listener = listener; }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }
}
