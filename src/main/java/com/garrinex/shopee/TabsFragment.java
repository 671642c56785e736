/*
 * Hosts a tab bar whose first three positions swap ProductsFragment, CategoryManagerFragment and
 * StockManagerFragment into the activity's viewContainer. The products tab is shown first when the
 * view is created. Each selection creates a new fragment instance.
 */
package com.garrinex.shopee;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class TabsFragment extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_tabs, container, false);

        TabLayout tabs = (TabLayout) v.findViewById(R.id.tabs);
        // fixed tab mode
        tabs.setTabMode(1);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions other than 0 to 2 do nothing.
                switch (tab.position) {
                    case 0:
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

        showFragment(new ProductsFragment());
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Uses MainActivity's support fragment manager, not this fragment's child manager, so the host
     * must be a MainActivity with a viewContainer view.
     */
    private void showFragment(android.support.v4.app.Fragment fragment) {
        android.support.v4.app.FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.viewContainer, fragment);
        ft.commit();
    }
}
