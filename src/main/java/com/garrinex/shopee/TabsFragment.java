package com.garrinex.shopee;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class TabsFragment extends android.support.v4.app.f {

    @Override
    public View a(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_tabs, container, false);

        TabLayout tabs = (TabLayout) v.findViewById(R.id.tabs);
        // fixed tab mode
        tabs.setTabMode(1);
        tabs.a(new TabLayout.b() {
            @Override
            public void a(TabLayout.f tab) {
                // The cases must stay in step with the tab order in fragment_tabs. Any other value
                // leaves the current content in place.
                switch (tab.e) {
                    case 0:
                        // A new fragment is built on every switch, so no state carries over
                        // between visits.
                        showFragment(new ProductsFragment());
                        break;
                    case 1:
                        showFragment(new CategoryManagerFragment());
                        break;
                    case 2:
                        showFragment(new StockManagerFragment());
                        break;
                }
            }
        });

        // Shows the first tab's content at start, since no selection event fires for the initial
        // tab.
        showFragment(new ProductsFragment());
        return v;
    }

    @Override
    public void d() {
        super.d();
    }

    @Override
    public void a(Context context) {
        super.a(context);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    private void showFragment(android.support.v4.app.f fragment) {
        android.support.v4.app.p ft = ((MainActivity) k()).d().a();
        ft.a(R.id.viewContainer, fragment);
        ft.d();
    }
}
