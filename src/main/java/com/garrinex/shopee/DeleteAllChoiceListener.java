/*
 * Handles the answer to the delete-all dialog. Sales calls clearSalesTables, purchases calls
 * clearRefundTables, and any other choice calls both.
 */
package com.garrinex.shopee;

final class DeleteAllChoiceListener implements AlertDialogFragment.OnButtonClickListener {
    final OrderManagerFragment fragment;

    DeleteAllChoiceListener(OrderManagerFragment orderManagerFragment) {
        fragment = orderManagerFragment;
    }

    public final void onButtonClick(String choice) {
        boolean result;

        if (choice.equals(fragment.getString(R.string.sales))) {
            result = fragment.orderRepo.clearSalesTables();
        } else if (choice.equals(fragment.getString(R.string.purchases))) {
            result = fragment.orderRepo.clearRefundTables();
        } else {
            ShopRepository orderRepo = fragment.orderRepo;
            // Clearing refunds is tried only if clearing sales succeeds, and a null database skips
            // both and counts as a failure.
            result = orderRepo.database != null && orderRepo.clearSalesTables() && orderRepo.clearRefundTables();
        }

        // On success the list reloads with an empty where clause, which shows every order, and the
        // ticked selection is dropped.
        if (result) {
            fragment.loadOrders("");
            fragment.clearSelection();
        } else {
            ((MainActivity) fragment.getActivity()).showMessageDialog(fragment.getString(R.string.error), fragment.getString(R.string.del_error));
        }
    }
}
