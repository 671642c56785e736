// Stands in for the Android support library's DialogFragment and hands the work to the framework's.
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

// Its view onCreateView(inflater, null) is the content of an untitled framework Dialog, shown before onStart returns.
public class DialogFragment extends Fragment {
    public void show(FragmentManager manager, String tag) { show(manager.m, tag); }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
