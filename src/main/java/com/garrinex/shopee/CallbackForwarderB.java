package com.garrinex.shopee;

final class CallbackForwarderB implements DataManagerFragment.ResultCallback {
    final DataManagerFragment fragment;
    final DataManagerFragment.DataCallback callback;

    CallbackForwarderB(DataManagerFragment dataManagerFragment, DataManagerFragment.DataCallback dataCallback2) {
        fragment = dataManagerFragment;
        callback = dataCallback2;
    }

    @Override
    public void onResult(boolean result) {
        if (callback != null)
            callback.onResult(result);
    }
}
