// Stands in for the Android support library's ViewCompat and hands the work to the framework.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void setLayoutDirection(View view, int layoutDirection) { view.setLayoutDirection(layoutDirection); }
}
