/*
 * Builds the phone-side settings screen for a watch calendar app and pushes each changed setting
 * to paired watches through the Wearable Data Layer, with one data item path per setting.
 * onCreatePreferences loads the visible device calendars into two multi-select lists, creates the
 * DataClient, sends the premium flag, and sets which lists are enabled. The change listener is
 * registered in onResume and removed in onPause, so only changes made while the screen is resumed
 * are forwarded. Tapping the launch preference starts a chain that counts connected nodes in the
 * background. It then checks whether the watch app's capability is reachable and either opens its
 * store page on the watch or sends a launch message to each node.
 */
package com.qualario.wear.calendar.fmt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;
import com.qualario.wear.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Acts as both the preference UI and its own SharedPreferences listener, so every setting edit on
 * this screen leads straight to a Data Layer write.
 */
public class SettingsFmt extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = SettingsFmt.class.getSimpleName();

    /**
     * Assigned in onCreatePreferences before checkPremiumUser runs; every putDataItem call in this
     * class goes through it, so it must be set before any preference change is handled.
     */
    private DataClient mDataClient;
    /**
     * Written by CheckDeviceTask.doInBackground and read by its onPostExecute; AsyncTask runs the
     * two in that order, which is why a plain field is enough to pass the result.
     */
    private boolean mHasConnectedDevices = false;

    /**
     * Parallel arrays: index i of calendarEntries is the display name shown to the user and index
     * i of calendarEntryValues is the calendar ID stored when that name is picked.
     */
    private CharSequence[] calendarEntries;
    private CharSequence[] calendarEntryValues;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // initialize calendar list
        initCalendarList();

        // Inflating the XML must happen before the findPreference calls below, which look up
        // preferences declared in that resource.
        setPreferencesFromResource(R.xml.settings, rootKey);

        MultiSelectListPreference mSelectedCalendarPref = findPreference(getString(R.string.key_selected_calendar));
        mSelectedCalendarPref.setEntries(calendarEntries);
        mSelectedCalendarPref.setEntryValues(calendarEntryValues);

        // The holiday list gets the same calendars as the main list, so any visible calendar can
        // be chosen as a holiday source.
        MultiSelectListPreference mSelectedHolidayPref = findPreference(getString(R.string.key_selected_holiday));
        mSelectedHolidayPref.setEntries(calendarEntries);
        mSelectedHolidayPref.setEntryValues(calendarEntryValues);

        Preference mLaunchWearAppPref = findPreference(getString(R.string.key_launch_wear_app));
        // Returning false does not mark the click as handled, so the preference's default click
        // behaviour still runs after the launch chain starts.
        mLaunchWearAppPref.setOnPreferenceClickListener(preference -> {
            launchWearApp();
            return false;
        });

        // Created before checkPremiumUser, which uses it immediately on the next call.
        mDataClient = Wearable.getDataClient(getActivity());

        // The premium flag is sent on every creation of this screen, whether or not it changed,
        // because the change handler does not forward it.
        checkPremiumUser();

        // Brings the enabled state of both lists into line with the stored switch values on first
        // display; later switch changes are handled in onSharedPreferenceChanged.
        checkShowAllAndHoliday();
    }

    /**
     * Queries the Calendars provider for rows whose VISIBLE column equals 1, reading each row's ID
     * and display name into the two parallel arrays used by both list preferences.
     */
    private void initCalendarList() {

        String[] EVENT_PROJECTION = new String[]{
                CalendarContract.Calendars._ID,                           // 0
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME          // 1
        };

        // The single argument binds to the ? placeholder in SELECTION, which limits the result to
        // calendars marked visible.
        String[] SELECTION_ARGS = new String[]{"1"};
        String SELECTION = "(" + CalendarContract.Calendars.VISIBLE + " = ?)";

        // Submit the query and get a Cursor object back.
        Cursor cur = getActivity().getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION, SELECTION, SELECTION_ARGS, null);

        List<CharSequence> entries = new ArrayList<>();
        List<CharSequence> entryValues = new ArrayList<>();

        // Each row appends one name and one ID, which keeps the lists aligned; for rows (3,
        // "Work") and (5, "Holidays") this gives entries [Work, Holidays] and values [3, 5].
        while (cur.moveToNext()) {
            String calID = null;
            String calDisplayName = null;

            // Get the field values
            calID = cur.getString(0);
            calDisplayName = cur.getString(1);

            entries.add(calDisplayName);
            entryValues.add(calID);
        }
        cur.close();

        // With no matching rows both arrays are empty, and the two list preferences offer no
        // choices.
        calendarEntries = entries.toArray(new CharSequence[0]);
        calendarEntryValues = entryValues.toArray(new CharSequence[0]);
    }

    /**
     * Reads pref_premium, defaulting to false when it is absent, and writes it as a boolean under
     * /calendar-pref/premium; the returned Task is not observed, so this method never learns
     * whether the write succeeded.
     */
    public void checkPremiumUser() {
        boolean pref_premium = getPreferenceManager()
                .getSharedPreferences()
                .getBoolean("pref_premium", false);

        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/calendar-pref/premium");
        dataMapRequest.getDataMap().putBoolean("pref_premium", pref_premium);
        PutDataRequest request = dataMapRequest.asPutDataRequest();
        mDataClient.putDataItem(request);
    }

    /**
     * The two switches work in opposite directions: turning show-all on disables manual calendar
     * selection, while turning mark-holiday on enables the holiday calendar list.
     */
    private void checkShowAllAndHoliday() {

        SwitchPreferenceCompat mShowAllPref = findPreference(getString(R.string.key_show_all));
        MultiSelectListPreference mSelectedCalendarPref = findPreference(getString(R.string.key_selected_calendar));
        if (mShowAllPref.isChecked()) {
            mSelectedCalendarPref.setEnabled(false);
        } else {
            mSelectedCalendarPref.setEnabled(true);
        }

        SwitchPreferenceCompat mMarkHolidayPref = findPreference(getString(R.string.key_mark_holiday));
        MultiSelectListPreference mSelectedHolidayListPref = findPreference(getString(R.string.key_selected_holiday));
        if (mMarkHolidayPref.isChecked()) {
            mSelectedHolidayListPref.setEnabled(true);
        } else {
            mSelectedHolidayListPref.setEnabled(false);
        }
    }

    /**
     * Runs for each changed key while registered; it first refreshes the lists' enabled states,
     * then matches the key against string literals, which must stay equal to the keys used in the
     * settings XML, or that change is not forwarded.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged " + key);

        checkShowAllAndHoliday();

        // Changing pref_premium is deliberately not forwarded here; the only place it is sent is
        // checkPremiumUser when the screen is created.
        if (key.equals("pref_premium")) {
            // sent by checkPremiumUser()

        } else if (key.equals("key_show_all")) {
            // Each boolean branch sends a data item whose DataMap key matches the preference key;
            // the default true applies only if the key has been removed.
            boolean mKeyShowAllPref = sharedPreferences.getBoolean("key_show_all", true);
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/calendar-pref/show-all");
            dataMapRequest.getDataMap().putBoolean("key_show_all", mKeyShowAllPref);
            PutDataRequest request = dataMapRequest.asPutDataRequest();
            mDataClient.putDataItem(request);

        } else if (key.equals("key_selected_calendar")) {
            // A null set means the key has no stored value, and then nothing is sent.
            Set<String> mKeySetSingleEntries = sharedPreferences.getStringSet("key_selected_calendar", null);

            if (mKeySetSingleEntries != null) {
                // Joins the IDs with a trailing comma, for example {"3","5"} becomes "3,5,"
                // although the order follows the set's iteration and is not fixed; an empty
                // selection sends an empty string.
                String arrCalendarId = "";
                List<String> listCalendarId = new ArrayList<>(mKeySetSingleEntries);
                for (String id : listCalendarId) {
                    arrCalendarId += id + ",";
                }
                Log.d(TAG, arrCalendarId);
                PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/calendar-pref/selected-calendar");
                dataMapRequest.getDataMap().putString("key_selected_calendar", arrCalendarId);
                PutDataRequest request = dataMapRequest.asPutDataRequest();
                mDataClient.putDataItem(request);
            }

        } else if (key.equals("key_theme")) {
            // List preferences store their values as strings, so the value is parsed to an int,
            // for example "2" becomes 2; a value that is not a number throws
            // NumberFormatException.
            int keyTheme = Integer.valueOf(sharedPreferences.getString(key, "0"));
            Log.d(TAG, key + " : " + keyTheme);
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/calendar-pref/theme");
            dataMapRequest.getDataMap().putInt("key_theme", keyTheme);
            PutDataRequest request = dataMapRequest.asPutDataRequest();
            mDataClient.putDataItem(request);

        } else if (key.equals("key_color")) {
            // Same string-to-int conversion as the theme branch, sent under the color path.
            int keyColor = Integer.valueOf(sharedPreferences.getString(key, "0"));
            Log.d(TAG, key + " : " + keyColor);
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/calendar-pref/color");
            dataMapRequest.getDataMap().putInt("key_color", keyColor);
            PutDataRequest request = dataMapRequest.asPutDataRequest();
            mDataClient.putDataItem(request);

        } else if (key.equals("key_start_day")) {
            // Same string-to-int conversion, sent under the start-day path.
            int keyStartDay = Integer.valueOf(sharedPreferences.getString(key, "0"));
            Log.d(TAG, key + " : " + keyStartDay);
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/calendar-pref/start-day");
            dataMapRequest.getDataMap().putInt("key_start_day", keyStartDay);
            PutDataRequest request = dataMapRequest.asPutDataRequest();
            mDataClient.putDataItem(request);

        } else if (key.equals("key_date_picker")) {
            boolean isKeyDatePicker = sharedPreferences.getBoolean("key_date_picker", true);
            Log.d(TAG, key + " : " + isKeyDatePicker);
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/calendar-pref/date-picker");
            dataMapRequest.getDataMap().putBoolean("key_date_picker", isKeyDatePicker);
            PutDataRequest request = dataMapRequest.asPutDataRequest();
            mDataClient.putDataItem(request);

        } else if (key.equals("key_keep_screen_on")) {
            boolean isKeyKeepScreenOn = sharedPreferences.getBoolean("key_keep_screen_on", true);
            Log.d(TAG, key + " : " + isKeyKeepScreenOn);
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/calendar-pref/keep-screen-on");
            dataMapRequest.getDataMap().putBoolean("key_keep_screen_on", isKeyKeepScreenOn);
            PutDataRequest request = dataMapRequest.asPutDataRequest();
            mDataClient.putDataItem(request);

        } else if (key.equals("key_mark_sun")) {
            boolean isKeyMarkSun = sharedPreferences.getBoolean("key_mark_sun", true);
            Log.d(TAG, key + " : " + isKeyMarkSun);
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/calendar-pref/mark-sun");
            dataMapRequest.getDataMap().putBoolean("key_mark_sun", isKeyMarkSun);
            PutDataRequest request = dataMapRequest.asPutDataRequest();
            mDataClient.putDataItem(request);

        } else if (key.equals("key_mark_sat")) {
            boolean isKeyMarkSat = sharedPreferences.getBoolean("key_mark_sat", true);
            Log.d(TAG, key + " : " + isKeyMarkSat);
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/calendar-pref/mark-sat");
            dataMapRequest.getDataMap().putBoolean("key_mark_sat", isKeyMarkSat);
            PutDataRequest request = dataMapRequest.asPutDataRequest();
            mDataClient.putDataItem(request);

        } else if (key.equals("key_mark_holiday")) {
            boolean isKeyMarkHoliday = sharedPreferences.getBoolean("key_mark_holiday", true);
            Log.d(TAG, key + " : " + isKeyMarkHoliday);
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/calendar-pref/mark-holiday");
            dataMapRequest.getDataMap().putBoolean("key_mark_holiday", isKeyMarkHoliday);
            PutDataRequest request = dataMapRequest.asPutDataRequest();
            mDataClient.putDataItem(request);

        } else if (key.equals("key_selected_holiday")) {
            // Uses the same comma-joined ID format as the selected-calendar branch, so the watch
            // side can parse both in the same way.
            Set<String> mKeySetSingleEntries = sharedPreferences.getStringSet("key_selected_holiday", null);

            if (mKeySetSingleEntries != null) {
                String arrCalendarId = "";
                List<String> listCalendarId = new ArrayList<>(mKeySetSingleEntries);
                for (String id : listCalendarId) {
                    arrCalendarId += id + ",";
                }
                Log.d(TAG, arrCalendarId);
                PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/calendar-pref/selected-holiday");
                dataMapRequest.getDataMap().putString("key_selected_holiday", arrCalendarId);
                PutDataRequest request = dataMapRequest.asPutDataRequest();
                mDataClient.putDataItem(request);
            }

        }
    }

    /**
     * Starts the launch chain on a background thread, because getNodes blocks while it waits for
     * the node query.
     */
    private void launchWearApp() {
        new CheckDeviceTask().execute();
    }

    /**
     * Blocks on the connected-nodes query with Tasks.await, so it must not be called on the main
     * thread; a set removes duplicate IDs, and when the query fails it shows a toast and returns
     * the empty set.
     */
    protected Collection<String> getNodes() {
        HashSet<String> results = new HashSet<>();

        Task<List<Node>> nodeListTask = Wearable.getNodeClient(getActivity()).getConnectedNodes();

        try {
            List<Node> nodes = Tasks.await(nodeListTask);
            for (Node node : nodes) {
                results.add(node.getId());
            }

        } catch (ExecutionException exception) {
            Log.e(TAG, "Task failed: " + exception);
            // Called from a background thread, so show the Toast on the UI thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.err_no_connected_device, Toast.LENGTH_LONG).show();
                }
            });
        } catch (InterruptedException exception) {
            Log.e(TAG, "Interrupt occurred: " + exception);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.err_no_connected_device, Toast.LENGTH_LONG).show();
                }
            });
        }

        return results;
    }

    // Name of the capability of the wear app
    private static final String WEAR_APP_CAPABILITY_NAME = "calendar_wear_app";
    /**
     * Path on which the launch message is sent to each node by sendMessage.
     */
    private static final String LAUNCH_MESSAGE_PATH = "/calendar-launch";

    // ResultReceiver instance
    private final ResultReceiver mResultReceiver = new ResultReceiver (new Handler()) {
        // Receives the result of the remote intent
        @Override
        protected void onReceiveResult (int resultCode, Bundle resultData){
            super.onReceiveResult(resultCode, resultData);
            // Only RESULT_OK and RESULT_FAILED are expected; any other code throws on the
            // receiving thread.
            switch (resultCode) {
                case RemoteIntent.RESULT_OK:
                    Log.d(TAG, "RESULT - OK");
                    break;
                case RemoteIntent.RESULT_FAILED:
                    Log.d(TAG, "RESULT - FAILED");
                    break;
                default:
                    // UNKNOWN
                    throw new IllegalStateException("Unexpected result " + resultCode);
            }
        }
    };

    // Check whether the wear app is installed
    private void checkWearApp(final String... params) {
        // A map of reachable capabilities without params[0] is taken to mean the watch app is not
        // installed. Otherwise the launch message is sent.
        Wearable.getCapabilityClient(getActivity())
                .getAllCapabilities(CapabilityClient.FILTER_REACHABLE)
                .addOnSuccessListener (new OnSuccessListener<Map<String, CapabilityInfo>>() {
                    @Override
                    public void onSuccess (Map<String, CapabilityInfo> capabilityInfoMap) {
                        if (!capabilityInfoMap.containsKey(params[0])) {
                            // Open the Play Store page of the wear app on the wear device
                            Log.d(TAG, "Wear app not install");
                            Intent intent = new Intent(Intent.ACTION_VIEW)
                                    .addCategory(Intent.CATEGORY_BROWSABLE)
                                    .setData(Uri.parse("market://details?id=com.qualario.calendarwear"));

                            // Opens the store URI on the connected watch rather than on the phone;
                            // the outcome arrives in mResultReceiver.
                            RemoteIntent.startRemoteActivity(getActivity(), intent, mResultReceiver);
                        } else {
                            Log.d(TAG, "Wear app exist");
                            // The empty string becomes a zero-byte payload, so the launch message
                            // carries only its path.
                            new SendMessageTask().execute("");
                        }
                    }
                });
    }

    // Send the launch message to the given wear node
    protected void sendMessage(final String nodeId, String data) {
        // data.getBytes() uses the platform default charset, and an empty string gives an empty
        // payload.
        Task<Integer> sendMessageTask = Wearable.getMessageClient(getActivity())
                .sendMessage(nodeId, LAUNCH_MESSAGE_PATH, data.getBytes());

        try {
            // Block on a task and get the result synchronously (because this is on a background thread).
            Integer result = Tasks.await(sendMessageTask);
            Log.d(TAG, "Message sent: " + result);

        } catch (ExecutionException exception) {
            Log.e(TAG, "Task failed: " + exception);
            // Toast
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.err_fail_send_message, Toast.LENGTH_SHORT).show();
                }
            });

        } catch (InterruptedException exception) {
            Log.e(TAG, "Interrupt occurred: " + exception);
            // Toast
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.err_fail_send_message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * The first stage of the launch chain counts nodes in doInBackground, then onPostExecute
     * either shows the no-device toast or moves on to the capability check.
     */
    public class CheckDeviceTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Collection<String> nodeIds = getNodes();
            // Any node at all counts as connected, whether or not the watch app is installed on
            // it.
            mHasConnectedDevices = nodeIds.size() > 0;
            Log.d(TAG, "mHasConnectedDevices : " + mHasConnectedDevices + " - size:" + nodeIds.size());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!mHasConnectedDevices) {
                Toast.makeText(getActivity(), R.string.err_no_connected_device, Toast.LENGTH_LONG).show();
            } else {
                checkWearApp(WEAR_APP_CAPABILITY_NAME);
            }
        }
    }

    /**
     * Queries the nodes again and sends the launch message to each one in turn, with each send
     * blocking until it completes or fails.
     */
    public class SendMessageTask extends AsyncTask<String, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute, where zero means no node received
         * the message.
         */
        private int nodeCnt = 0;

        @Override
        protected Void doInBackground(String... params) {
            String data = params[0];
            Collection<String> wearNodesIDs = getNodes();
            nodeCnt = wearNodesIDs.size();

            for(String nodeID : wearNodesIDs) {
                sendMessage(nodeID, data);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // If the nodes disconnected between the two tasks the set is empty, and the user gets
            // the same no-device toast as CheckDeviceTask gives.
            if (nodeCnt == 0) {
                Toast.makeText(getActivity(), R.string.err_no_connected_device, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause pairs each registration with one removal,
        // so the fragment does not get change callbacks while it is paused.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
