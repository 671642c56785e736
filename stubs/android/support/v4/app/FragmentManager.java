// Stands in for the Android support library's FragmentManager and hands the work to the framework's.
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager m;
    int main; // the first container a transaction placed a fragment in: where add(fragment, tag) shows its screen

    public FragmentManager(android.app.FragmentManager m) { this.m = m; }

    public FragmentTransaction beginTransaction() { return new FragmentTransaction(this, m.beginTransaction()); }

    // Asynchronous, as the callers' pop loops need.
    public void popBackStack() { m.popBackStack(); }

    public int getBackStackEntryCount() { return m.getBackStackEntryCount(); }
}
