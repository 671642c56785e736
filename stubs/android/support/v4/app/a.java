// Stands in for the obfuscated Android support library's ActivityCompat and hands the work to the framework.
package android.support.v4.app;

import android.app.Activity;

public class a {
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
