/*
 * Broadcast receiver that only logs the action of each intent it receives and starts no other
 * work.
 */
package com.qualario.wear.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CalendarChangesReceiver extends BroadcastReceiver {
    private static final String TAG = CalendarChangesReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "calendar changed! " + intent.getAction());
    }
}
