package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

/**
 * Stand-in for the wearable support library's remote intent. The paired device is this process
 * here, so a paired node opens the intent with startActivity; with none the request fails.
 */
public class RemoteIntent {
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver) {
        List<Node> nodes = Wearable.getNodeClient(context).getConnectedNodes().getResult();
        if (nodes.isEmpty()) {
            resultReceiver.send(RESULT_FAILED, null);
            return;
        }
        context.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        resultReceiver.send(RESULT_OK, null);
    }
}
