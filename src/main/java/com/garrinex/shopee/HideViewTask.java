package com.garrinex.shopee;

import android.view.View;
import android.widget.ImageView;

import java.util.TimerTask;

final class HideViewTask extends TimerTask {
    final PasswordFragment fragment;
    final ImageView view;

    HideViewTask(PasswordFragment fragment, ImageView v) {
        super();
        this.fragment = fragment;
        view = v;
    }

    @Override
    public void run() {
        // Timer threads may not touch views, so the change is posted to the main thread. With
        // View.INVISIBLE the image keeps its layout space while hidden.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        });
    }
}
