// Stands in for the Android support library's AppCompatActivity and hands the work to the framework's.
package android.support.v7.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

// Also its own delegate (getDelegate()) and its fragments' host (Fragment.mHost).
public class AppCompatActivity extends Activity {
    private FragmentManager manager;

    public FragmentManager getSupportFragmentManager() {
        if (manager == null) {
            manager = new FragmentManager(getFragmentManager());
        }
        return manager;
    }

    // As the support library's activity does (and Robolectric's shadow of the framework's does not): back pops the
    // fragment back stack first.
    @Override
    public void onBackPressed() {
        android.app.FragmentManager m = getFragmentManager();
        if (m.isStateSaved() || !m.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    public AppCompatActivity getDelegate() { return this; }

    public void setSupportActionBar(Toolbar toolbar) { setActionBar(toolbar); }

    // The result comes back to the fragment's onActivityResult.
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }
}
