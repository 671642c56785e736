package com.garrinex.shopee;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Shown by the splash while the install holds no activation. It tells that the app needs one and
 * hands on to the listener when the user goes on. It writes no activation itself, so without one
 * the splash comes back here.
 */
public final class IntroFragment extends android.support.v4.app.Fragment {

    IntroListener listener;

    public static interface IntroListener {
        public void onIntroFinished();
    }

    public IntroFragment() {
        super();
        listener = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_intro, container, false);
        Button nextBtn = (Button) rootView.findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onIntroFinished();
            }
        });
        return rootView;
    }
}
