/*
 * Decides how the watch app starts and then loads its settings. onCreate runs CheckDeviceTask,
 * which blocks on a worker thread for the connected node ids via getNodes. Its onPostExecute
 * either goes straight to loadConf, when there is no node, or calls checkPhoneApp, which looks for
 * a reachable phone capability. If the capability is missing, the user is asked through
 * WAlertActivity whether to open the phone's store page. The RemoteIntent result then arrives in
 * mResultReceiver. loadConf reads every data item into GlobalData and ThemeConfig, then opens
 * WMonthlyActivity and finishes this screen.
 */
package com.qualario.wear.calendar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.wearable.view.ConfirmationOverlay;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;
import com.qualario.wear.R;
import com.qualario.wear.calendar.data.GlobalData;
import com.qualario.wear.calendar.data.ThemeConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class WSplashActivity extends Activity {
    private static String TAG = "WSplashActivity";
    /**
     * Written only by CheckDeviceTask on its worker thread and read later in onPostExecute; it can
     * only turn true, never back to false.
     */
    private boolean mHasConnectedDevices = false;

    /**
     * Lets onActivityResult recognise the answer coming back from the install prompt in
     * WAlertActivity.
     */
    private static final int REQ_INSTALL_PHONE_APP = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Every later step of startup is chained from this task's onPostExecute, so nothing else
        // starts here.
        CheckDeviceTask t = new CheckDeviceTask();
        t.execute();
    }

    private void loadConf() {
        // Fetches all data items stored in the Wearable data layer for this app. The listener
        // below runs on the main thread, so it may show toasts and start activities.
        Task<DataItemBuffer> task = Wearable.getDataClient(this).getDataItems();
        task.addOnCompleteListener(new OnCompleteListener<DataItemBuffer>() {
            @Override
            public void onComplete(Task<DataItemBuffer> task) {
                // A failed task has no buffer, so it takes the failure path too.
                DataItemBuffer dataItems = task.isSuccessful() ? task.getResult() : null;
                if (dataItems != null && dataItems.getStatus().isSuccess()) {
                    Log.d(TAG, "dataItems size : " + dataItems.getCount());
                    // These defaults stay in effect for any key that no data item carries.
                    int selectedTheme = 0;  // 0 - dark, 1 - light theme
                    int selectedColor = 0;      // 0 - blue, 1 - purple, 2 - green, 3- orange
                    int theme_first_day = 0;    // 0 - Sun, 1 - Mon
                    boolean date_picker = true; // true - use date picker
                    boolean keep_screen_on = true;

                    // Each matching key overwrites the local value, so when two items hold the
                    // same key, the item visited last wins. For example, if one item holds
                    // key_theme 0 and a later one holds 1, the light theme is used.
                    for (DataItem dataItem : dataItems) {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                        DataMap dataMap = dataMapItem.getDataMap();
                        Log.d(TAG, dataMap.toString());

                        if (dataMap.containsKey("key_theme")) {
                            selectedTheme = dataMap.getInt("key_theme", 0);
                        }

                        if (dataMap.containsKey("key_color")) {
                            selectedColor = dataMap.getInt("key_color", 0);
                        }

                        if (dataMap.containsKey("key_start_day")) {
                            theme_first_day = dataMap.getInt("key_start_day", 0);
                        }

                        if (dataMap.containsKey("key_date_picker")) {
                            date_picker = dataMap.getBoolean("key_date_picker", true);
                        }

                        if (dataMap.containsKey("key_keep_screen_on")) {
                            keep_screen_on = dataMap.getBoolean("key_keep_screen_on", true);
                        }

                        // Unlike the theme values, these flags go straight into static GlobalData
                        // fields. If no item holds the key, the field keeps whatever value it
                        // already had in this process.
                        if (dataMap.containsKey("pref_premium")) {
                            GlobalData.isPremiumUser = dataMap.getBoolean("pref_premium", false);
                            Log.d(TAG, "isPremiumUser : " + GlobalData.isPremiumUser);
                        }

                        if (dataMap.containsKey("key_mark_sun")) {
                            GlobalData.markSun = dataMap.getBoolean("key_mark_sun", true);
                        }

                        if (dataMap.containsKey("key_mark_sat")) {
                            GlobalData.markSat = dataMap.getBoolean("key_mark_sat", true);
                        }

                        if (dataMap.containsKey("key_mark_holiday")) {
                            GlobalData.markHoliday = dataMap.getBoolean("key_mark_holiday", true);
                        }
                    }

                    // Raw numbers are passed unchecked; initTheme's own switch maps values it does
                    // not list to its defaults.
                    ThemeConfig.initTheme(WSplashActivity.this, selectedTheme, selectedColor);

                    // Any value other than 0 or 1 matches no case and leaves
                    // GlobalData.firstDayOfWeek unchanged.
                    switch (theme_first_day) {
                        case 1:
                            GlobalData.firstDayOfWeek = Calendar.MONDAY;
                            break;
                        case 0:
                            GlobalData.firstDayOfWeek = Calendar.SUNDAY;
                            break;
                    }

                    GlobalData.enableDatePicker = date_picker;
                    GlobalData.keepScreenOn = keep_screen_on;

                    // Reached only when the buffer loaded successfully; this replaces the splash
                    // screen with the monthly view.
                    startMonthlyView();
                } else {
                    // On failure the app closes without opening the monthly view.
                    Toast.makeText(WSplashActivity.this, R.string.err_failed_to_load_data, Toast.LENGTH_LONG).show();
                    finish();
                }
                // The buffer, when there is one, is released on both the success and the failure
                // path.
                if (dataItems != null) {
                    dataItems.release();
                }
            }
        });
    }

    private void startMonthlyView() {
        Intent intent = new Intent(WSplashActivity.this, WMonthlyActivity.class);
        // Suppresses the transition animation between the splash screen and the monthly view.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Finishing removes the splash screen from the back stack, so pressing Back in the monthly
        // view does not return here.
        finish();
    }

    /**
     * A map of reachable capabilities without the given name is treated as "phone app not
     * installed" and leads to the install prompt. Otherwise, or when the lookup fails, startup
     * continues to loadConf.
     */
    private void checkPhoneApp(final String... capabilityNames) {
        // Uses Capability API to get info about the connected nodes that offer the specified
        // app capability names.
        Task<Map<String, CapabilityInfo>> task =
                Wearable.getCapabilityClient(this).getAllCapabilities(
                        CapabilityClient.FILTER_REACHABLE);
        // Only the first capability name is checked, and only as a key of the reachable-capability
        // map. For example, checkPhoneApp("calendar_phone_app") prompts for installation when no
        // reachable node advertises that name.
        task.addOnSuccessListener(new OnSuccessListener<Map<String, CapabilityInfo>>() {
            @Override
            public void onSuccess(Map<String, CapabilityInfo> capabilityToCapabilityInfo) {
                if (!capabilityToCapabilityInfo.containsKey(capabilityNames[0])) {
                    // no nodes or capable nodes
                    alertInstallPhoneApp();
                } else {
                    loadConf();
                }
            }
        });
        // A failed lookup does not block startup: it skips the install prompt and goes straight to
        // the settings load.
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                loadConf();
            }
        });
    }

    /**
     * Logs and shows the names of the connected nodes that offer the capability.
     *
     * @param nodes connected nodes providing the same capability
     */
    private void showDiscoveredNodes(Set<Node> nodes) {
        // An empty node set gives the "not installed" toast, and a non-empty one gives the
        // comma-joined display names.
        List<String> nodeNames = new ArrayList<>();
        for (Node node : nodes) {
            nodeNames.add(node.getDisplayName());
        }

        Log.d(TAG, "Connected Nodes: "
                        + (nodeNames.isEmpty()
                        ? "No connected device was found for the given capabilities"
                        : TextUtils.join(",", nodeNames)));

        String installMessage;
        if (!nodeNames.isEmpty()) {
            installMessage = "nodes: " + TextUtils.join(", ", nodeNames);
        } else {
            installMessage = "not installed";
        }
        Toast.makeText(this, installMessage, Toast.LENGTH_LONG).show();
    }

    private void alertInstallPhoneApp() {
        Log.d(TAG, "alertInstallPhoneApp");

        // The prompt text is passed in the "msg" extra, and the user's choice comes back through
        // onActivityResult under REQ_INSTALL_PHONE_APP.
        Intent intent = new Intent(WSplashActivity.this, WAlertActivity.class);
        intent.putExtra("msg", getString(R.string.at_install_phone_app));
        startActivityForResult(intent, REQ_INSTALL_PHONE_APP);
    }

    private void requestInstallPhoneApp() {
        Log.d(TAG, "requestInstallPhoneApp");
        // A browsable VIEW intent with a market URI opens the app's store page on the phone. Its
        // outcome is delivered to mResultReceiver, not to onActivityResult.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse("market://details?id=com.qualario.calendarwear"));
        RemoteIntent.startRemoteActivity(getApplicationContext(), intent, mResultReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_INSTALL_PHONE_APP) {
            // Only RESULT_OK sends the store request. Any other result, including RESULT_CANCELED
            // from pressing Back, continues with the normal settings load.
            if (resultCode == RESULT_OK) {
                // requested app installation to phone
                requestInstallPhoneApp();
            } else {
                loadConf();
            }
        }
    }

    /**
     * Receives the result of the remote request that opens the phone app's store page.
     */
    private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler()) {
        // The Handler is created when the activity is built, so it binds to the main looper and
        // this callback runs on the main thread.
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // On success the activity ends without loading settings, and the user is told to
            // restart once the phone install finishes. On failure, the failure animation plays and
            // startup continues with loadConf.
            switch (resultCode) {
                case RemoteIntent.RESULT_OK:
                    new ConfirmationOverlay().showOn(WSplashActivity.this);
                    Toast.makeText(WSplashActivity.this,
                            getString(R.string.msg_restart_at_finished_installing_phone_app),
                            Toast.LENGTH_LONG)
                            .show();
                    finish();
                    break;

                case RemoteIntent.RESULT_FAILED:
                    new ConfirmationOverlay()
                            .setType(ConfirmationOverlay.FAILURE_ANIMATION)
                            .showOn(WSplashActivity.this);
                    loadConf();
                    break;

                default:
                    loadConf();
                    throw new IllegalStateException("Unexpected result " + resultCode);
            }
        }
    };

    /**
     * Blocks on Tasks.await, so it must run off the main thread, where await throws. It returns
     * the set of connected node ids. When the task fails or is interrupted, it shows a toast and
     * returns an empty set, which CheckDeviceTask treats as no device.
     */
    protected Collection<String> getNodes() {
        // A set keeps each node id once.
        HashSet<String>results = new HashSet<>();

        Task<List<Node>> nodeListTask =
                Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();

        try {
            // Block on a task and get the result synchronously (because this is on a background
            // thread).
            List<Node> nodes = Tasks.await(nodeListTask);

            for (Node node : nodes) {
                results.add(node.getId());
            }

        } catch (ExecutionException exception) {
            Log.e(TAG, "Task failed: " + exception);
            // The toast is posted to the UI thread because this code runs on the AsyncTask's
            // worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.err_no_connected_device, Toast.LENGTH_LONG).show();
                }
            });

        } catch (InterruptedException exception) {
            Log.e(TAG, "Interrupt occurred: " + exception);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.err_no_connected_device, Toast.LENGTH_LONG).show();
                }
            });
        }

        return results;
    }

    public class CheckDeviceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Collection<String> connections = getNodes();
            // An empty collection, whether there were no nodes or the lookup failed, leaves the
            // flag false.
            if (connections.size() > 0) {
                mHasConnectedDevices = true;
            }
            Log.d(TAG, "mHasConnectedDevices : " + mHasConnectedDevices + " - size:" + connections.size());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With no connected device the capability check is skipped, and settings are read
            // straight from the local data layer.
            if (!mHasConnectedDevices) {
                loadConf();
            } else {
                checkPhoneApp("calendar_phone_app");
            }
        }
    }
}
