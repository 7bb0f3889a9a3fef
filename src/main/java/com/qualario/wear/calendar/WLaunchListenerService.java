package com.qualario.wear.calendar;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Watch side of "/calendar-launch": the phone's "launch watch app" setting sends it, and the start
 * screen opens in a new task. Any other path is ignored.
 */
public class WLaunchListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals("/calendar-launch")) {
            Intent intent = new Intent(this, WSplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
