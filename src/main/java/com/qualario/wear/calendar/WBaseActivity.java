/*
 * Base for the watch screens: it applies the shared theme and keep-screen-on setting, listens for
 * Wearable data changes for the whole activity lifetime, and closes a screen that comes back after
 * more than five minutes in the background. It also gives subclasses a blocking way to list
 * connected nodes and send them a message. SendMessageTask runs this off the main thread:
 * doInBackground gets the node ids and sends the same path and payload to each one, and
 * onPostExecute reports when none were connected. Subclasses must assign mClassName in their own
 * onCreate, because onResume compares it.
 */
package com.qualario.wear.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.qualario.wear.R;
import com.qualario.wear.calendar.data.GlobalData;
import com.qualario.wear.calendar.data.ThemeConfig;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

public abstract class WBaseActivity extends Activity implements
        MessageClient.OnMessageReceivedListener,
        DataClient.OnDataChangedListener {

    private static String TAG = "WBaseActivity";
    /**
     * Set by each subclass to its simple class name; onResume calls equals on it, so it must be
     * non-null by the first resume.
     */
    public String mClassName;

    /**
     * Stays zero until the first onPause, which keeps the timeout check in onResume from firing on
     * the first resume after creation.
     */
    private long pauseTime = 0;

    /**
     * 5 * 60 * 1000 = 300000 ms, or five minutes.
     */
    private static final long LIMIT_TIME = (5 * 60 * 1000);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeConfig.themeRes);
        super.onCreate(savedInstanceState);

        if(GlobalData.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Wearable.getDataClient(this).addListener(this);

        Log.d(TAG, getLocalClassName() + " onCreate");
    }

    @Override
    protected void onPause() {
        super.onPause();

        pauseTime = System.currentTimeMillis();

        Log.d(TAG, getLocalClassName() + " onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, getLocalClassName() + " onResume");

        long now = System.currentTimeMillis();
        long timePast = now - pauseTime;

        Log.d(TAG, "time dist " + timePast);

        // Example: a screen paused at t and resumed at t + 300001 ms gets timePast 300001 >
        // 300000, so it finishes; if it is the monthly screen, the splash activity is started in
        // its place.
        if(pauseTime != 0 && timePast > LIMIT_TIME) {
            finish();
            if(mClassName.equals(WMonthlyActivity.class.getSimpleName())) {
                startActivity(new Intent(this, WSplashActivity.class));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Wearable.getDataClient(this).removeListener(this);
        Log.d(TAG, getLocalClassName() + " onDestroy");
    }

    /**
     * Blocks until the send completes, so it must run off the main thread, as SendMessageTask
     * does; failures are logged and reported with a short toast posted to the UI thread.
     */
    protected void sendMessage(String nodeId, final String path, String msg) {
        Task<Integer> sendMessageTask =
                Wearable.getMessageClient(this).sendMessage(nodeId, path, msg.getBytes());

        try {
            // Block on a task and get the result synchronously (because this is on a background thread).
            Integer result = Tasks.await(sendMessageTask);
            Log.d(TAG, "Message sent: " + result);

        } catch (ExecutionException exception) {
            Log.e(TAG, "Task failed: " + exception);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.err_failed_to_load_data,
                            Toast.LENGTH_SHORT).show();
                }
            });

        } catch (InterruptedException exception) {
            Log.e(TAG, "Interrupt occurred: " + exception);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.err_failed_to_load_data,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns the ids of the currently connected nodes, deduplicated by the set; if the lookup
     * fails or is interrupted it shows a toast and returns an empty set, so callers see zero
     * nodes.
     */
    protected Collection<String> getNodes() {
        HashSet<String> results = new HashSet<>();

        Task<List<Node>> nodeListTask =
                Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();

        try {
            // Block on a task and get the result synchronously (because this is on a background thread).
            List<Node> nodes = Tasks.await(nodeListTask);

            for (Node node : nodes) {
                results.add(node.getId());
            }

        } catch (ExecutionException exception) {
            Log.e(TAG, "Task failed: " + exception);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.err_no_connected_device,
                            Toast.LENGTH_LONG).show();
                }
            });

        } catch (InterruptedException exception) {
            Log.e(TAG, "Interrupt occurred: " + exception);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.err_no_connected_device,
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        return results;
    }

    public class SendMessageTask extends AsyncTask<String,String,Void> {
        private int nodeCnt = 0;
        protected Void doInBackground(String... params) {
            String path = params[0];
            String msg = params[1];

            // nodeCnt is written here on the worker thread and read in onPostExecute on the UI
            // thread; AsyncTask makes the write visible there.
            Collection<String> nodes = getNodes();
            nodeCnt = nodes.size();

            for (String node : nodes) {
                sendMessage(node, path, msg);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(nodeCnt == 0) {
                Toast.makeText(getApplicationContext(), R.string.err_no_connected_device,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
