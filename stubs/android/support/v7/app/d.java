// Stands in for the obfuscated Android support library's v7 AlertDialog and hands the work to the framework's.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class d extends AlertDialog {
    d(Context context) { super(context); }

    public void a(CharSequence message) { setMessage(message); }

    // A call whose argument was lost (an icon, by its place).
    public void a() {}

    public void a(View view) { setView(view); }

    public void a(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(whichButton, text, listener);
    }

    public static class a {
        private final Context context;

        public a(Context context) { this.context = context; }

        public d a() { return new d(context); }
    }
}
