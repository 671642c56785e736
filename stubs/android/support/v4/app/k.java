// Stands in for the obfuscated Android support library's FragmentManager and hands the work to the framework's.
package android.support.v4.app;

import android.app.FragmentManager;

public class k {
    final FragmentManager m;
    int main; // the first container a transaction placed a fragment in: where p.b(f, tag) shows its screen

    public k(FragmentManager m) { this.m = m; }

    public p a() { return new p(this, m.beginTransaction()); }

    // Asynchronous, as the callers' pop loops need.
    public void b() { m.popBackStack(); }

    public int d() { return m.getBackStackEntryCount(); }
}
