package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the data layer's listener service. The in-process layer starts it with the message
 * in the intent, and it turns that back into onMessageReceived.
 */
public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Wearable.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            onMessageReceived(new MessageEvent(intent.getStringExtra(MessageEvent.EXTRA_PATH),
                    intent.getByteArrayExtra(MessageEvent.EXTRA_DATA),
                    intent.getStringExtra(MessageEvent.EXTRA_SOURCE)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
