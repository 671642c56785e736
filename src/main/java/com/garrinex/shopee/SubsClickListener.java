/*
 * Opens an editor for a tapped sub of the order and puts the edited copy back in its place, then
 * refreshes totals, the listener and the list.
 */
package com.garrinex.shopee;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

final class SubsClickListener  implements AdapterView.OnItemClickListener {
    final OrderCardFragment fragment;
    final ArrayAdapter adapter;

    SubsClickListener(OrderCardFragment orderCardFragment, ArrayAdapter adapter) {
        this.fragment=orderCardFragment;
        this.adapter=adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes allSubs, the list SubsAdapter shows, with negatives first and then
        // positives.
        final Discount sub= fragment.allSubs.get(position);

        // Subs flagged isIncluded are never edited.
        if(sub.isIncluded) return;

        // subs matching a stored entry are not editable
        ShopRepository repository=fragment.repository;
        // A sub whose id, name, value and type all match a stored row is left unedited.
        if(repository.database!=null && sub.id!=-1 && repository.database.selectWhere(repository.subsTable,
                "WHERE id == " + sub.id + " AND name ='" + ShopRepository.encodeBase64(sub.name) + "' AND value = '" + sub.value + "' AND type = '" + sub.type + "' ").getCount()>0){
            return;
        }

        SubEditorDialog subEditorDialog=SubEditorDialog.newInstance(sub,false);
        subEditorDialog.listener=new SubEditorDialog.OnSaveListener() {
            @Override
            public void onSave(Discount editedSub) {
                // The original sub, not the edited one, is looked up, so the edit replaces it in
                // whichever sign list holds it. A sub whose value changes sign stays in its old
                // list until replaceSubs runs again.
                if (fragment.negativeSubs.contains(sub) && !sub.isIncluded) fragment.negativeSubs.set(fragment.negativeSubs.indexOf(sub), editedSub);
                else if(fragment.positiveSubs.contains(sub) && !sub.isIncluded) fragment.positiveSubs.set(fragment.positiveSubs.indexOf(sub), editedSub);
                fragment.recalculateTotals();
                if(fragment.listener!=null) fragment.listener.onSubsChanged(fragment.allSubs);
                adapter.notifyDataSetChanged();
                fragment.updateTotals();
            }
        };
        subEditorDialog.show(fragment.getFragmentManager(),"sub_editor");
    }
}
