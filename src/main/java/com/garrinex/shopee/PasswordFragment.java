package com.garrinex.shopee;

import android.support.design.widget.TextInputEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * A fragment for getting user password
 *
 */
public final class PasswordFragment extends android.support.v4.app.Fragment {

    PasswordListener listener;
    View rootView;

    /**
     * A callback for password
     */
    public static interface PasswordListener {
        public void onPasswordEntered(String password);
    }

    public PasswordFragment() {
        super();
        rootView = null;
        listener = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching to the container; the kept root is what the click handler
        // searches for the password field.
        rootView = inflater.inflate(R.layout.fragment_access, container, false);

        Button confirmBtn = (Button) rootView.findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while no listener is set. The field is read only at click
                // time, so the listener gets the text as it stands when confirm is pressed.
                if (listener != null) {
                    String password = ((TextInputEditText) rootView.findViewById(R.id.passwdTxt)).getText().toString();
                    listener.onPasswordEntered(password);
                }
            }
        });
        return rootView;
    }
}
