/*
 * Answers calendar requests from a paired wearable node. Each incoming intent names a month or a
 * day, the matching instances are read from the device calendar provider, and a JSON reply is sent
 * back to the requesting node as a message. onHandleIntent picks the request type, queryMonthEvent
 * or queryDayEvents builds the payload, and sendMessage blocks until the send task finishes. Both
 * queries read the same shared preferences for which calendars and holiday calendars to include,
 * and getSelection and getSelectionHolidays turn those into SQL selections. Calendar queries run
 * only when the premium flag read in onCreate is set; otherwise the data field holds an empty
 * object or array.
 */
package com.qualario.wear.calendar;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so the blocking
 * provider queries and Tasks.await stay off the main thread.
 */
public class CalendarQueryService extends IntentService {

    public static final String TAG = "CalendarQueryService";

    /**
     * Loaded once per service instance in onCreate. While it is false, replies are sent with empty
     * data and no calendar query runs.
     */
    private boolean mIsPremiumUser = false;

    public CalendarQueryService() {
        // The name passed to IntentService labels its worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key counts as not premium.
        mIsPremiumUser = pref.getBoolean("pref_premium", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        //메시지 타입을 추출한다.
        String msgType = intent.getStringExtra("msg_type");
        Log.d(TAG, msgType);
        // Month request: year and month default to -1 when absent, which yields an error reply
        // instead of a query. month goes straight into Calendar.set, so it is zero-based (0 is
        // January).
        if("req_month_events".equals(msgType)) {
            try {
                int year = intent.getIntExtra("year", -1);
                int month = intent.getIntExtra("month", -1);
                // row and col play no part in the query; they are only echoed back in the ok
                // reply.
                int row = intent.getIntExtra("row", 0);
                int col = intent.getIntExtra("col", 0);
                JSONObject json = new JSONObject();
                //메시지 타입을 결과로 리턴하는 json에 추가한다.
                json.put("msg_type", "res_month_events");
                if(year != -1 && month != -1) {
                    json.put("result", "ok");
                    if(mIsPremiumUser) {
                        String resp = queryMonthEvent(this, year, month);
                        // data holds the month result as a JSON string nested inside the reply,
                        // not as an object, so the receiver has to parse it a second time.
                        json.put("data", resp);
                    } else {
                        json.put("data", "{}");
                    }
                    json.put("row", row);
                    json.put("col", col);
                } else {
                    json.put("result", "err");
                }
                String jsonString = json.toString();
                // The reply goes to the node id carried in the request intent, and an error reply
                // is sent the same way.
                sendMessage(intent.getStringExtra("node_id"),"/calendar-month", jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if("req_day_events".equals(msgType)) {
            try {
                // Day request: begin and end are epoch milliseconds bounding the window. Unlike
                // the month branch, missing values are not rejected, and result is always ok.
                long begin = intent.getLongExtra("begin", -1);
                long end = intent.getLongExtra("end", -1);
                JSONObject json = new JSONObject();
                //메시지 타입을 결과로 리턴하는 json에 추가한다.
                json.put("msg_type", "res_day_events");
                json.put("result", "ok");
                // begin is echoed so the requester can tell which day the reply answers.
                json.put("begin", begin);
                if(mIsPremiumUser) {
                    String resp = queryDayEvents(this, begin, end);
                    json.put("data", resp);
                } else {
                    json.put("data", "[]");
                }
                String jsonString = json.toString();
                sendMessage(intent.getStringExtra("node_id"),"/calendar-day", jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Encodes the string with the platform default charset and waits for the send task. Failures
     * and interrupts are only logged, and nothing is returned, so the caller cannot tell whether
     * the reply arrived.
     */
    private void sendMessage(String nodeId, String path, String message) {
        Task<Integer> sendTask =
                Wearable.getMessageClient(this)
                        .sendMessage(nodeId, path, message.getBytes());
        try {
            // Block on a task and get the result synchronously (because this is on a background
            // thread).
            Integer result = Tasks.await(sendTask);
            Log.d(TAG, "Message sent: " + result);
        } catch (ExecutionException exception) {
            Log.e(TAG, "Task failed: " + exception);
        } catch (InterruptedException exception) {
            Log.e(TAG, "Interrupt occurred: " + exception);
        }
    }

    private static class Event {
        public long id;
        public long eventId;
        public boolean allDay;
        public long begin;
        public long end;
        public String title;
        public String description;
        public Asset ownerProfilePic;
    }

    /**
     * All month queries use this projection, so the column indexes found on the first cursor stay
     * valid on the later ones.
     */
    private final static String[] INSTANCE_PROJECTION_MONTH = {
        CalendarContract.Instances.CALENDAR_ID,
        CalendarContract.Instances.BEGIN,
        CalendarContract.Instances.END,
        CalendarContract.Instances.ALL_DAY,
    };
    /**
     * Both day queries share this projection, so the indexes taken from the all-day cursor are
     * reused for the timed cursor.
     */
    private final static String[] INSTANCE_PROJECTION_EVENTS = {
        CalendarContract.Instances._ID,
        CalendarContract.Instances.EVENT_ID,
        CalendarContract.Instances.TITLE,
        CalendarContract.Instances.BEGIN,
        CalendarContract.Instances.END,
        CalendarContract.Instances.ALL_DAY,
        CalendarContract.Instances.DESCRIPTION,
        CalendarContract.Instances.EVENT_LOCATION,
        CalendarContract.Instances.CALENDAR_COLOR,
        CalendarContract.Instances.ORGANIZER,
    };

    /**
     * Defaults to true when unset, which means no calendar filter is applied.
     */
    private static boolean isShowAll(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("key_show_all", true);
    }

    /**
     * Copies the stored calendar ids into a new list, or returns an empty list when none are
     * stored. queryDayEvents appends holiday ids to the returned list.
     */
    private static ArrayList<String> getSelectedCalendars(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> selectedSet = pref.getStringSet("key_selected_calendar", null);
        ArrayList<String> resultSet = null;
        if(selectedSet != null) {
            resultSet = new ArrayList<String>(selectedSet);
        } else {
            resultSet = new ArrayList<String>();
        }
        return resultSet;
    }

    /**
     * Holiday calendar ids, or an empty list when holiday marking is off (it defaults to on) or
     * nothing is stored.
     */
    private static ArrayList<String> getSelectedHoliday(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isMarkHoliday = pref.getBoolean("key_mark_holiday", true);
        Set<String> selectedSet = null;
        if(isMarkHoliday) {
            selectedSet = pref.getStringSet("key_selected_holiday", null);
        }
        ArrayList<String> resultSet = null;
        if(selectedSet != null) {
            resultSet = new ArrayList<String>(selectedSet);
        } else {
            resultSet = new ArrayList<String>();
        }
        return resultSet;
    }

    /**
     * Builds a JSON object whose keys are day-of-month numbers as strings, each with value 1, for
     * days that have at least one matching instance, plus an optional "holidays" object of the
     * same shape. Timed and all-day instances are queried separately. All-day times are UTC
     * midnights, so they are mapped to days by Julian day rather than by local calendar fields.
     */
    private static String queryMonthEvent(Context appContext, int year, int month) {
        boolean isShowAll = isShowAll(appContext);
        ArrayList<String> selectedCalendars = getSelectedCalendars(appContext);
        JSONObject json = new JSONObject();

        Calendar startYearMonth = Calendar.getInstance();
        // Local midnight on the 1st. Calendar.set leaves the current time's milliseconds in place,
        // so they are cleared on the next line.
        startYearMonth.set(year, month, 1, 0, 0, 0);
        startYearMonth.set(Calendar.MILLISECOND, 0);

        int maxDate = startYearMonth.getActualMaximum(Calendar.DATE);

        Calendar endYearMonth = Calendar.getInstance();
        endYearMonth.set(year, month, maxDate, 0, 0, 0);
        endYearMonth.set(Calendar.MILLISECOND, 0);

        long begin = startYearMonth.getTimeInMillis();
        // end is the last millisecond of the month. For April it is midnight on the 30th plus one
        // day minus 1 ms, which is 23:59:59.999 on the 30th.
        long end = endYearMonth.getTimeInMillis() + DateUtils.DAY_IN_MILLIS - 1;

        ContentResolver cr = appContext.getContentResolver();
        Uri calendarUri = CalendarContract.Instances.CONTENT_URI;

        Uri.Builder builder = calendarUri.buildUpon();
        // Instances URIs take the window as two appended path segments, begin then end, in epoch
        // ms.
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);

        String selection = getSelection(false, isShowAll, selectedCalendars);
        Log.d(TAG, "allday!=1 " + selection);

        // null means show-all is off and no calendar is selected, so the empty object is returned
        // without a query.
        if(selection == null) {
            return json.toString();
        }

        Cursor cursor = cr.query(builder.build(),
            INSTANCE_PROJECTION_MONTH,
            selection,
            null,
            CalendarContract.Instances.BEGIN + " ASC");

        try {
            int bi = cursor.getColumnIndex(CalendarContract.Instances.BEGIN);
            int ei = cursor.getColumnIndex(CalendarContract.Instances.END);

            Calendar bc = Calendar.getInstance();
            Calendar ec = Calendar.getInstance();
            // Timed instances mark every local day-of-month from start to end inclusive, kept
            // inside the month. Keys are day numbers as strings, and repeats just overwrite the
            // value 1.
            while (cursor.moveToNext()) {
                long beginDate = cursor.getLong(bi);
                long endDate = cursor.getLong(ei);
                bc.setTimeInMillis(beginDate);
                ec.setTimeInMillis(endDate);
                // Both ends are clamped to the month. Example for April: an instance from 22:00 on
                // March 30 to 01:00 on April 2 begins before the window, so startDay is 1 and
                // endDay is 2, marking "1" and "2".
                int startDay = beginDate < begin ? 1 : bc.get(Calendar.DAY_OF_MONTH);
                int endDay = endDate > end ? maxDate : ec.get(Calendar.DAY_OF_MONTH);
                for(int ii = startDay; ii <= endDay; ii++) {
                    json.put(String.valueOf(ii), 1);
                }
            }
            cursor.close();

            // 종일 일정 검색
            builder = calendarUri.buildUpon();
            ContentUris.appendId(builder, begin);
            ContentUris.appendId(builder, end);

            // Second pass over the same window for all-day instances only.
            selection = getSelection(true, isShowAll, selectedCalendars);
            cursor = cr.query(builder.build(),
                    INSTANCE_PROJECTION_MONTH,
                    selection,
                    null,
                    CalendarContract.Instances.BEGIN + " ASC");

            long beginDate;
            long endDate;
            // Julian day of the 1st. All-day days are counted from it and kept inside the month,
            // so an event that ends on the next month's 1st still marks the last day.
            int firstJulian = Time.getJulianDay(begin, startYearMonth.getTimeZone().getOffset(begin) / 1000);
            while (cursor.moveToNext()) {
                beginDate = cursor.getLong(bi);
                endDate = cursor.getLong(ei);

                // endDay is exclusive because an all-day end is midnight UTC of the day after the
                // last day. Example for April: an all-day event on April 3 gives startDay 3 and
                // endDay 4 and marks only "3". One spanning March 31 to April 1 gives max(1, 0) =
                // 1 and endDay 2, marking "1".
                int startDay = Math.max(1, Time.getJulianDay(beginDate, 0) - firstJulian + 1);
                int endDay = Math.min(maxDate + 1, Time.getJulianDay(endDate, 0) - firstJulian + 1);
                for (int ii = startDay; ii < endDay; ii++) {
                    json.put(String.valueOf(ii), 1);
                }
            }

            // Holiday calendars get their own query, which ignores show-all and the all-day flag,
            // so any visible instance on them marks the day under "holidays". The main day keys
            // include holiday calendars only if those calendars pass the normal selection.
            ArrayList<String> selectedHoliday = getSelectedHoliday(appContext);
            if(selectedHoliday != null && selectedHoliday.size() > 0) {
                JSONObject holidays = new JSONObject();
                // The all-day cursor is closed before the variable is reassigned. The finally
                // block closes whichever cursor is current at the end.
                cursor.close();
                builder = calendarUri.buildUpon();
                ContentUris.appendId(builder, begin);
                ContentUris.appendId(builder, end);
                selection = getSelectionHolidays(selectedHoliday);
                cursor = cr.query(builder.build(),
                        INSTANCE_PROJECTION_MONTH,
                        selection,
                        null,
                        CalendarContract.Instances.BEGIN + " ASC");
                while (cursor.moveToNext()) {
                    beginDate = cursor.getLong(bi);
                    endDate = cursor.getLong(ei);

                    int startDay = Math.max(1, Time.getJulianDay(beginDate, 0) - firstJulian + 1);
                    int endDay = Math.min(maxDate + 1, Time.getJulianDay(endDate, 0) - firstJulian + 1);
                    for (int ii = startDay; ii < endDay; ii++) {
                        holidays.put(String.valueOf(ii), 1);
                    }
                }

                json.put("holidays", holidays);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        Log.d(TAG, json.toString());
        return json.toString();
    }


    /**
     * Builds a JSON array of event objects for the window, with all-day instances first and timed
     * ones after, then drops later entries whose title repeats an earlier one. Holiday calendar
     * ids are appended to the selected calendars, so holidays are listed among the day's events
     * even when show-all is off.
     */
    private static String queryDayEvents(Context appContext, long begin, long end) {
        boolean isShowAll = isShowAll(appContext);
        ArrayList<String> selectedCalendars = getSelectedCalendars(appContext);
        selectedCalendars.addAll(getSelectedHoliday(appContext));

        JSONArray eventJsonArray = new JSONArray();
        Calendar startHour = Calendar.getInstance();
        startHour.setTimeInMillis(begin);
        Calendar endHour = Calendar.getInstance();
        endHour.setTimeInMillis(end);

        ContentResolver cr = appContext.getContentResolver();
        Uri calendarUri = CalendarContract.Instances.CONTENT_URI;

        Uri.Builder builder = calendarUri.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);

        String selection = getSelection(true, isShowAll, selectedCalendars);

        if(selection == null) {
            return eventJsonArray.toString();
        }

        Cursor cursor = cr.query(builder.build(),
                INSTANCE_PROJECTION_EVENTS,
                selection,
                null,
                CalendarContract.Instances.BEGIN + " ASC");

        try {
            int ii = cursor.getColumnIndex(CalendarContract.Instances._ID);
            int ei = cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID);
            int ti = cursor.getColumnIndex(CalendarContract.Instances.TITLE);
            int bi = cursor.getColumnIndex(CalendarContract.Instances.BEGIN);
            int ni = cursor.getColumnIndex(CalendarContract.Instances.END);
            int ai = cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY);
            int di = cursor.getColumnIndex(CalendarContract.Instances.DESCRIPTION);
            int li = cursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION);
            int oi = cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_COLOR);
            long beginDate;
            long endDate;
            Time begin_time = new Time("UTC");
            Time end_time = new Time("UTC");
            // Julian day of the requested local day, to be found between an all-day event's UTC
            // dates.
            int dayJulian = Time.getJulianDay(begin, startHour.getTimeZone().getOffset(begin) / 1000);
            while (cursor.moveToNext()) {
                JSONObject eventJson = new JSONObject();
                beginDate = cursor.getLong(bi);
                endDate = cursor.getLong(ni);
                // All-day bounds are turned into UTC dates held in UTC Time objects, so monthDay
                // is the UTC day of the month.
                begin_time.setJulianDay(Time.getJulianDay(beginDate, 0));
                end_time.setJulianDay(Time.getJulianDay(endDate, 0));

                // 요청한 날에 끝나는 종일 일정은 제외한다. West of UTC the window also takes in
                // the next day's all-day events, so those that begin after the day are left out too.
                if(end_time.monthDay != startHour.get(Calendar.DAY_OF_MONTH)
                        && Time.getJulianDay(beginDate, 0) <= dayJulian) {
                    // Example at UTC+9 for April 5: the window starts at 15:00 UTC on April 4. An
                    // all-day event on April 4 overlaps it but ends on day 5, so it is dropped.
                    // One on April 5 ends on day 6 and begins on dayJulian, so it is kept here.
                    // begin becomes midnight UTC of the start date, and end is sent as 0 instead
                    // of the provider's value.
                    beginDate = begin_time.toMillis(false);
                    eventJson.put("id", cursor.getLong(ii));
                    eventJson.put("event_id", cursor.getLong(ei));
                    eventJson.put("title", cursor.getString(ti));
                    eventJson.put("begin", beginDate);
                    eventJson.put("end", 0);
                    eventJson.put("all_day", cursor.getInt(ai));
                    eventJson.put("description", cursor.getString(di));
                    eventJson.put("location", cursor.getString(li));
                    eventJson.put("color", cursor.getInt(oi));
                    eventJsonArray.put(eventJson);
                }
            }
            cursor.close();

            builder = calendarUri.buildUpon();
            ContentUris.appendId(builder, begin);
            ContentUris.appendId(builder, end);

            // Timed instances keep the provider's raw begin and end times.
            selection = getSelection(false, isShowAll, selectedCalendars);
            cursor = cr.query(builder.build(),
                    INSTANCE_PROJECTION_EVENTS,
                    selection,
                    null,
                    CalendarContract.Instances.BEGIN + " ASC");

            while (cursor.moveToNext()) {
                JSONObject eventJson = new JSONObject();
                eventJson.put("id", cursor.getLong(ii));
                eventJson.put("event_id", cursor.getLong(ei));
                eventJson.put("title", cursor.getString(ti));
                eventJson.put("begin", cursor.getLong(bi));
                eventJson.put("end", cursor.getLong(ni));
                eventJson.put("all_day", cursor.getInt(ai));
                eventJson.put("description", cursor.getString(di));
                eventJson.put("location", cursor.getString(li));
                eventJson.put("color", cursor.getInt(oi));
                eventJsonArray.put(eventJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        // 제목이 같은 중복 일정을 제거한다
        if(eventJsonArray.length() >= 2) {
            try {
                ArrayList<Integer> remove_index_list = new ArrayList<>();
                for(int i = 0; i < eventJsonArray.length(); i++) {
                    JSONObject event1 = eventJsonArray.getJSONObject(i);
                    for(int j = i+1; j < eventJsonArray.length(); j++) {
                        JSONObject event2 = eventJsonArray.getJSONObject(j);
                        if((event1.getLong("id") != event2.getLong("id")) &&
                                event1.getString("title").equals(event2.getString("title"))) {
                            remove_index_list.add(j);
                            break;
                        }
                    }
                }

                // 인덱스가 밀리지 않도록 뒤에서부터 한 번씩 제거한다
                Collections.sort(remove_index_list, Collections.<Integer>reverseOrder());
                // An index can be marked twice. For example, A(1), A(1), A(2) marks index 2 from
                // both i=0 and i=1. After the descending sort the repeats sit next to each other,
                // and lastRemoved skips the second one.
                int lastRemoved = -1;
                for(int j = 0; j < remove_index_list.size(); j++) {
                    int i = remove_index_list.get(j);
                    if(i != lastRemoved) {
                        eventJsonArray.remove(i);
                        lastRemoved = i;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return eventJsonArray.toString();
    }

    /**
     * Returns a provider WHERE clause for visible instances that are all-day or not. Unless
     * show-all is on, it is limited to the chosen calendar ids, and it returns null when show-all
     * is off and the list is empty. Example: allDay false, show-all off and ids 3 and 7 give
     * ((visible=1) AND (allDay!=1) AND (( calendar_id=3 ) OR ( calendar_id=7 ))). Ids are pasted
     * in unquoted, so each stored value must be a plain numeric id.
     */
    private static String getSelection(boolean allDay, boolean isShowAll, ArrayList<String> selectedCalendars) {
        ArrayList<String> cals = selectedCalendars;
        String selection = null;
        if(allDay) {
            selection = "((" + CalendarContract.Instances.VISIBLE + "=1)" + " AND ("
                    + CalendarContract.Instances.ALL_DAY + "==" + 1 + ")";
        } else {
            selection = "((" + CalendarContract.Instances.VISIBLE + "=1)" + " AND ("
                    + CalendarContract.Instances.ALL_DAY + "!=" + 1 + ")";
        }
        if(!isShowAll) {
            if(cals != null && cals.size() > 0) {
                selection += " AND (";
                for (int jj = 0; jj < cals.size(); jj++) {
                    if (jj < cals.size() - 1) {
                        selection += "( " + CalendarContract.Instances.CALENDAR_ID + "=" + cals.get(jj) + " ) OR ";
                    } else {
                        selection += "( " + CalendarContract.Instances.CALENDAR_ID + "=" + cals.get(jj) + " )";
                    }
                }
                selection += ")";
            } else {
                return null;
            }
        }
        // Closes the outer parenthesis opened at the start, in both the filtered and show-all
        // cases.
        selection += ")";
        return selection;
    }

    /**
     * Same shape as getSelection but with no all-day condition and no show-all bypass: ids 5 and 9
     * give ((visible=1) AND (( calendar_id=5 ) OR ( calendar_id=9 ))). It returns null for an
     * empty list, and queryMonthEvent checks the size before calling it.
     */
    private static String getSelectionHolidays(ArrayList<String> selectedCalendars) {
        ArrayList<String> cals = selectedCalendars;
        String selection = "((" + CalendarContract.Instances.VISIBLE + "=1)" + " AND (";
        if(cals != null && cals.size() > 0) {
            for (int jj = 0; jj < cals.size(); jj++) {
                if (jj < cals.size() - 1) {
                    selection += "( " + CalendarContract.Instances.CALENDAR_ID + "=" + cals.get(jj) + " ) OR ";
                } else {
                    selection += "( " + CalendarContract.Instances.CALENDAR_ID + "=" + cals.get(jj) + " )";
                }
            }
            selection += ")";
            selection += ")";
        } else {
            return null;
        }
        return selection;
    }
}
