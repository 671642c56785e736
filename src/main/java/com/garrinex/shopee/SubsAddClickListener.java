/*
 * Opens a picker of stored subs that the order does not yet have and adds the picked one to the
 * order. Stored subs come from repository.listSubs(false), minus any for which isSameAs matches a
 * sub already in allSubs. A pick reaches the callback through SubPickerClickListener, which files
 * it by sign into negativeSubs or positiveSubs and refreshes totals and the order's list.
 */
package com.garrinex.shopee;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;

final class SubsAddClickListener implements View.OnClickListener {
    final OrderCardFragment fragment;
    final ArrayAdapter adapter;
    final View card;

    SubsAddClickListener(OrderCardFragment orderCardFragment, ArrayAdapter adapter, View card) {
        this.fragment=orderCardFragment;
        this.adapter=adapter;
        this.card=card;
    }

    @Override
    public void onClick(final View v) {

        final OrderCardFragment.SubSelectCallback callback=new OrderCardFragment.SubSelectCallback(){

            @Override
            public void onSubSelected(Discount pickedSub) {
                // Zero counts as positive, and an equal entry found by indexOf is replaced rather
                // than duplicated.
                if(pickedSub.value<0){
                    int idx= fragment.negativeSubs.indexOf(pickedSub);

                    if(idx<0) fragment.negativeSubs.add(pickedSub);
                    else fragment.negativeSubs.set(idx, pickedSub);
                }
                else{
                    int idx= fragment.positiveSubs.indexOf(pickedSub);

                    if(idx<0) fragment.positiveSubs.add(pickedSub);
                    else fragment.positiveSubs.set(idx, pickedSub);
                }

                fragment.recalculateTotals();
                if(fragment.listener!=null) fragment.listener.onSubsChanged(fragment.allSubs);
                // This is the order's sub list adapter passed to the constructor, not pickerAdapter
                // declared below.
                adapter.notifyDataSetChanged();
                fragment.updateTotals();
            }
        };

        ViewDialogFragment dialog = new ViewDialogFragment();
        // card only supplies a Context for inflation; the picker is a separate dialog.
        View cardView=LayoutInflater.from(card.getContext()).inflate(R.layout.subs_card,null);
        final ArrayList<Discount> storedSubs=fragment.repository.listSubs(false);

        Iterator<Discount> iterator= storedSubs.iterator();
        while(iterator.hasNext()){
            Discount storedSub= iterator.next();
            // Removal goes through the iterator, since removing from storedSubs directly inside
            // the loop would throw ConcurrentModificationException. The inner break stops after
            // the first match.
            for (Discount sub: fragment.allSubs) if(sub.isSameAs(storedSub)) { iterator.remove(); break; }
        }

        final ListView subsListView = (ListView) cardView.findViewById(R.id.subsList);
        final ArrayAdapter<Discount> pickerAdapter= new SubPickerAdapter(fragment,fragment.getContext(), storedSubs, storedSubs);
        subsListView.setAdapter(pickerAdapter);
        subsListView.setOnItemClickListener(new SubPickerClickListener(fragment,callback, storedSubs, dialog));

        // The picker reuses the subs_card layout, so its add, new and clear buttons are hidden.
        ImageButton btn;
        (btn=(ImageButton) cardView.findViewById(R.id.addBtn)).setVisibility(View.INVISIBLE);
        btn=(ImageButton) cardView.findViewById(R.id.newBtn);btn.setVisibility(View.INVISIBLE);
        btn=(ImageButton) cardView.findViewById(R.id.clearBtn);btn.setVisibility(View.INVISIBLE);

        dialog.contentView=cardView;
        dialog.show(fragment.getFragmentManager(), "");
    }
}
