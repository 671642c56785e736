/*
 * Bridges DataManagerFragment.ResultCallback to a DataCallback, forwarding each boolean result as
 * is to the callback given at construction.
 */
package com.garrinex.shopee;

final class RestoreResultForwarder implements DataManagerFragment.ResultCallback {
    final DataManagerFragment fragment;
    final DataManagerFragment.DataCallback callback;

    RestoreResultForwarder(DataManagerFragment dataManagerFragment, DataManagerFragment.DataCallback dataCallback) {
        fragment = dataManagerFragment;
        callback = dataCallback;
    }

    @Override
    public void onResult(boolean result) {
        // Guards against a null DataCallback, in which case the outcome is simply discarded.
        if (callback != null)
            callback.onResult(result);
    }
}
