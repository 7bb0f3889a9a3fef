/*
 * Receives messages from a paired Wear node and acts on their path. "/calendar-event" opens the
 * given event in a calendar viewer. "/calendar-month" and "/calendar-day" forward their JSON
 * fields to CalendarQueryService together with a msg_type and the sender's node id. Other paths
 * are ignored, and malformed JSON is printed and the message dropped.
 */
package com.qualario.wear.calendar;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarListenerService extends WearableListenerService {
    private static final String TAG = "CalendarListenerService";
    private static final String FIELD_TIME = "time";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        byte[] data = messageEvent.getData();

        // Decodes the payload with the platform default charset before JSON parsing.
        String strData = new String(data);
        if (path.equals("/calendar-event")) {
            try {
                JSONObject jObj = new JSONObject(strData);
                // getLong throws JSONException if "event_id" is missing or not numeric, and the
                // catch below then drops the message.
                long eventId = jObj.getLong("event_id");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
                // Builds the events URI for this id, e.g. id 42 gives
                // CalendarContract.Events.CONTENT_URI followed by "/42".
                builder.appendPath(Long.toString(eventId));
                intent.setData(builder.build());
                // Needed because the activity is started from a service context, which has no task
                // of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (path.equals("/calendar-month")) {
            try {
                JSONObject jObj = new JSONObject(strData);
                // Forwarded so the query service can address its reply to the node that asked.
                String nodeID = messageEvent.getSourceNodeId();

                int mYear = jObj.getInt("year");
                int mMonth = jObj.getInt("month");
                int mRow = jObj.getInt("row");
                int mCol = jObj.getInt("col");

                Intent monthEvtIntent = new Intent(this, CalendarQueryService.class);
                // msg_type tells CalendarQueryService which query to run. Here it carries the
                // year, month, row and column values unchanged.
                monthEvtIntent.putExtra("msg_type", "req_month_events");
                monthEvtIntent.putExtra("node_id", nodeID);
                monthEvtIntent.putExtra("year", mYear);
                monthEvtIntent.putExtra("month", mMonth);
                monthEvtIntent.putExtra("row", mRow);
                monthEvtIntent.putExtra("col", mCol);
                monthEvtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(monthEvtIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 24시간 이벤트 요청
        else if (path.equals("/calendar-day")) {
            try {
                JSONObject jObj = new JSONObject(strData);
                String nodeID = messageEvent.getSourceNodeId();

                // The begin and end values are passed through unchanged as longs. A missing key
                // makes getLong throw and the request is dropped.
                long begin = jObj.getLong("begin");
                long end = jObj.getLong("end");

                Intent dayEvtIntent = new Intent(this, CalendarQueryService.class);
                dayEvtIntent.putExtra("msg_type", "req_day_events");
                dayEvtIntent.putExtra("node_id", nodeID);
                dayEvtIntent.putExtra("begin", begin);
                dayEvtIntent.putExtra("end", end);
                dayEvtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(dayEvtIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
