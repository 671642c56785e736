// Stands in for the Android support library's v7 AlertDialog and hands the work to the framework's.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {
    AlertDialog(Context context) { super(context); }

    public static class Builder {
        private final Context context;

        public Builder(Context context) { this.context = context; }

        public AlertDialog create() { return new AlertDialog(context); }
    }
}
