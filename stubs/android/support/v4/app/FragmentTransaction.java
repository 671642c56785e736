// Stands in for the Android support library's FragmentTransaction and hands the work to the framework's.
package android.support.v4.app;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final android.app.FragmentTransaction t;

    FragmentTransaction(FragmentManager manager, android.app.FragmentTransaction t) {
        this.manager = manager;
        this.t = t;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        if (manager.main == 0) {
            manager.main = containerViewId;
        }
        t.replace(containerViewId, fragment);
        return this;
    }

    // A whole screen: it replaces the content of the manager's main container.
    public FragmentTransaction add(Fragment fragment, String tag) {
        t.replace(manager.main, fragment, tag);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        t.addToBackStack(name);
        return this;
    }

    // Asynchronous: callers commit from inside a fragment's view creation.
    public int commit() { return t.commit(); }
}
