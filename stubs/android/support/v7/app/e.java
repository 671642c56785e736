// Stands in for the obfuscated Android support library's AppCompatActivity and hands the work to the framework's.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.support.v4.app.f;
import android.support.v4.app.k;
import android.support.v7.widget.Toolbar;

// Also its own delegate (e()) and its fragments' host (f.C).
public class e extends Activity {
    private k manager;

    public k d() {
        if (manager == null) {
            manager = new k(getFragmentManager());
        }
        return manager;
    }

    // As the support library's activity does (and Robolectric's shadow of the framework's does not): back pops the
    // fragment back stack first.
    @Override
    public void onBackPressed() {
        FragmentManager m = getFragmentManager();
        if (m.isStateSaved() || !m.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    public e e() { return this; }

    public void a(Toolbar toolbar) { setActionBar(toolbar); }

    // The result comes back to the fragment's a(int, int, Intent).
    public void a(f fragment, Intent intent, int requestCode) { fragment.startActivityForResult(intent, requestCode); }
}
