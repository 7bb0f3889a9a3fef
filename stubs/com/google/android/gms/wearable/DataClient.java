package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the data layer's data client: items are kept by path, a later put replaces the
 * earlier one, and every put is told to the listeners on the main thread.
 */
public class DataClient {
    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    DataClient() {
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        return Tasks.forResult(Wearable.putDataItem(request));
    }

    public Task<DataItemBuffer> getDataItems() {
        if (Wearable.sDataReadsFail) {
            return Tasks.forException(new IllegalStateException("Data layer unavailable"));
        }
        return Tasks.forResult(new DataItemBuffer(Status.RESULT_SUCCESS, Wearable.dataItems()));
    }

    public Task<Void> addListener(OnDataChangedListener listener) {
        Wearable.sDataListeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(Wearable.sDataListeners.remove(listener));
    }
}
