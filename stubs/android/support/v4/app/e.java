// Stands in for the obfuscated Android support library's DialogFragment and hands the work to the framework's.
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

// Shown with a(k, tag), its view a(inflater, null) is the content of an untitled framework Dialog, shown before e().
public class e extends f {
    public Dialog f, f_3; // the dialog, under both names

    public void a(k manager, String tag) { show(manager.m, tag); }

    public void a(boolean allowStateLoss) { dismiss(); }

    public void b(boolean cancelable) { setCancelable(cancelable); }

    // A style call whose arguments were lost; the dialogs here are untitled already.
    public void c() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        f = f_3 = super.onCreateDialog(savedInstanceState);
        f.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return f;
    }
}
