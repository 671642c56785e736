// Stands in for the Android support library's Fragment and hands the work to the framework's.
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// A framework DialogFragment underneath, so that DialogFragment can extend it: placed in a container, it shows no
// dialog. Its view comes from onCreateView(inflater, container).
public class Fragment extends android.app.DialogFragment {
    public AppCompatActivity mHost; // null when detached

    public View onCreateView(LayoutInflater inflater, ViewGroup container) { return null; }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mHost = (AppCompatActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mHost = null;
    }
}
