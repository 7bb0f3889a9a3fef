package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Wear data layer of Google Play services, which needs Play services and a paired
 * device. Here the phone and watch halves run in one process, so this is one in-process layer: a
 * local node, the nodes that a start or a test pairs with {@link #pairNode}, the data items, and
 * the message and data listeners. A new application (a new start or test) starts an empty layer.
 */
public class Wearable {
    static final String LOCAL_NODE_ID = "local";
    static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";

    private static Context sApp;
    private static final Map<String, Node> sPairedNodes = new LinkedHashMap<>();
    private static final Map<String, DataItem> sDataItems = new LinkedHashMap<>();
    static final List<DataClient.OnDataChangedListener> sDataListeners = new CopyOnWriteArrayList<>();
    static final List<MessageClient.OnMessageReceivedListener> sMessageListeners = new CopyOnWriteArrayList<>();
    private static final AtomicInteger sRequestId = new AtomicInteger();
    /**
     * Whether data item reads and capability lookups fail, as when Play services is unavailable;
     * only a test sets it.
     */
    static boolean sDataReadsFail;

    public static DataClient getDataClient(Context context) {
        layer(context);
        return new DataClient();
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(layer(context));
    }

    public static NodeClient getNodeClient(Context context) {
        layer(context);
        return new NodeClient();
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient(layer(context));
    }

    /**
     * Pairs a node with this device, as the starts and the tests do: nothing is paired by default.
     * runsThisApp tells whether the node has this app installed.
     */
    public static synchronized void pairNode(Context context, String id, String displayName, boolean runsThisApp) {
        layer(context);
        sPairedNodes.put(id, new Node(id, displayName, runsThisApp));
    }

    /** Makes every later data item read and capability lookup of this application's layer fail. */
    public static synchronized void failDataReadsForTests(Context context) {
        layer(context);
        sDataReadsFail = true;
    }

    /** Returns the application context, emptying the layer when the application is a new one. */
    private static synchronized Context layer(Context context) {
        Context app = context.getApplicationContext();
        if (app != sApp) {
            sApp = app;
            sPairedNodes.clear();
            sDataItems.clear();
            sDataListeners.clear();
            sMessageListeners.clear();
            sDataReadsFail = false;
        }
        return app;
    }

    static synchronized List<Node> pairedNodes() {
        return new ArrayList<>(sPairedNodes.values());
    }

    static synchronized List<DataItem> dataItems() {
        return new ArrayList<>(sDataItems.values());
    }

    static synchronized DataItem putDataItem(PutDataRequest request) {
        final DataItem item = new DataItem(Uri.parse("wear://" + LOCAL_NODE_ID + request.getPath()), request.getDataMap());
        sDataItems.put(request.getPath(), item);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (DataClient.OnDataChangedListener listener : sDataListeners) {
                listener.onDataChanged(new DataEventBuffer(new DataEvent(DataEvent.TYPE_CHANGED, item)));
            }
        });
        return item;
    }

    /**
     * Delivers the message when the node is this one or a paired node that runs this app: to every
     * message listener, and to every service that the manifest declares for the message-received
     * action, both on the main thread. A paired node without the app takes it and does nothing.
     */
    static synchronized Task<Integer> sendMessage(final Context app, String nodeId, final String path, final byte[] data) {
        Node node = sPairedNodes.get(nodeId);
        if (!LOCAL_NODE_ID.equals(nodeId) && node == null) {
            return Tasks.forException(new IllegalStateException("Node not connected: " + nodeId));
        }
        if (node == null || node.runsThisApp) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (MessageClient.OnMessageReceivedListener listener : sMessageListeners) {
                    listener.onMessageReceived(new MessageEvent(path, data, LOCAL_NODE_ID));
                }
                Intent query = new Intent(ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName());
                for (ResolveInfo info : app.getPackageManager().queryIntentServices(query, 0)) {
                    Intent intent = new Intent(ACTION_MESSAGE_RECEIVED)
                            .setClassName(info.serviceInfo.packageName, info.serviceInfo.name)
                            .putExtra(MessageEvent.EXTRA_PATH, path)
                            .putExtra(MessageEvent.EXTRA_DATA, data)
                            .putExtra(MessageEvent.EXTRA_SOURCE, LOCAL_NODE_ID);
                    app.startService(intent);
                }
            });
        }
        return Tasks.forResult(sRequestId.incrementAndGet());
    }
}
