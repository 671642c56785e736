// Stands in for the obfuscated Android support library's FragmentTransaction and hands the work to the framework's.
package android.support.v4.app;

import android.app.FragmentTransaction;

public class p {
    private final k manager;
    private final FragmentTransaction t;

    p(k manager, FragmentTransaction t) {
        this.manager = manager;
        this.t = t;
    }

    public p a(int containerViewId, f fragment) {
        if (manager.main == 0) {
            manager.main = containerViewId;
        }
        t.replace(containerViewId, fragment);
        return this;
    }

    // A whole screen: it replaces the content of the manager's main container.
    public p b(f fragment, String tag) {
        t.replace(manager.main, fragment, tag);
        return this;
    }

    // A call whose arguments were lost.
    public p a() { return this; }

    public p b() {
        t.addToBackStack(null);
        return this;
    }

    // Asynchronous: callers commit from inside a fragment's view creation.
    public int d() { return t.commit(); }
}
