// Stands in for the obfuscated Android support library's Fragment and hands the work to the framework's.
package android.support.v4.app;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// A framework DialogFragment underneath, so that e can extend it: placed in a container, it shows no dialog.
// The framework calls its own names here, which hand on to the obfuscated hooks below.
public class f extends DialogFragment {
    public Bundle q, q_2; // the arguments, under both names
    public k B; // the manager it is in
    public android.support.v7.app.e C; // the host, null when detached

    public Activity k() { return getActivity(); }

    public Context j() { return getContext(); }

    public Resources l() { return getResources(); }

    public String a(int resId) { return getString(resId); }

    public void e(Bundle args) {
        setArguments(args);
        q = q_2 = args;
    }

    public void a(Context context) {}

    public void a(Bundle savedInstanceState) {}

    public View a(LayoutInflater inflater, ViewGroup container) { return null; }

    public void e() {}

    public void d() {}

    public void a(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        q = q_2 = getArguments();
        C = (android.support.v7.app.e) getActivity();
        B = C.d();
        a(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container);
    }

    @Override
    public void onStart() {
        super.onStart();
        e();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        d();
        C = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }
}
