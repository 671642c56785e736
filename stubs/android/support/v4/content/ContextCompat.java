// Stands in for the Android support library's ContextCompat and hands the work to the framework.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) { return context.checkSelfPermission(permission); }
}
