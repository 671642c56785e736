// Stands in for the obfuscated Android support library's ViewCompat and hands the work to the framework.
package android.support.v4.h;

import android.view.View;

public class s {
    public static void b(View view, int layoutDirection) { view.setLayoutDirection(layoutDirection); }
}
