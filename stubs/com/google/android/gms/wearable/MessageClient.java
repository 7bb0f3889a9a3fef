package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the data layer's message client; see {@link Wearable#sendMessage} for delivery.
 */
public class MessageClient {
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    private final Context mApp;

    MessageClient(Context app) {
        mApp = app;
    }

    /** Fails for a node that is neither this one nor paired; the result is a request id. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return Wearable.sendMessage(mApp, nodeId, path, data);
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        Wearable.sMessageListeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(Wearable.sMessageListeners.remove(listener));
    }
}
