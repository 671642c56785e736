// Stands in for the Android support library's ActionBarDrawerToggle with the framework Toolbar's button.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

public class ActionBarDrawerToggle {
    private final DrawerLayout drawer;
    private final Toolbar toolbar;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawer, Toolbar toolbar) {
        this.drawer = drawer;
        this.toolbar = toolbar;
    }

    // The navigation button opens the drawer, or closes it when open.
    public void syncState() {
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
        toolbar.setNavigationOnClickListener(drawer);
    }
}
