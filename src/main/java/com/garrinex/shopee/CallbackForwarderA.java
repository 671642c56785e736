package com.garrinex.shopee;

final class CallbackForwarderA implements DataManagerFragment.ResultCallback {
    final DataManagerFragment fragment;
    final DataManagerFragment.DataCallback callback;

    CallbackForwarderA(DataManagerFragment dataManagerFragment, DataManagerFragment.DataCallback dataCallback2) {
        fragment = dataManagerFragment;
        callback = dataCallback2;
    }

    @Override
    public void onResult(boolean result) {
        if (callback != null)
            callback.onResult(result);
    }
}
