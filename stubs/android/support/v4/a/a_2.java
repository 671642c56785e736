// Stands in for the obfuscated Android support library's ContextCompat and hands the work to the framework.
package android.support.v4.a;

import android.content.Context;

public class a_2 {
    public static int a(Context context, String permission) { return context.checkSelfPermission(permission); }
}
