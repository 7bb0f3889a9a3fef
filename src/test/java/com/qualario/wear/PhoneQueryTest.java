/*
 * Drives the phone's answers to watch requests from end to end. setUp fixes the default zone,
 * records the test's year and month, registers the calendar provider, pairs a node and inserts a
 * visible "Work" calendar. Each test then inserts events, opens the phone app as a paid or free
 * user and sets preferences. It sends a JSON request on a message path and reads back the reply
 * that a listener collected during settle. Month replies decode to an object keyed by day-of-month
 * strings, with an optional "holidays" object. Day replies decode to an array of events with
 * titles.
 */
package com.qualario.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.wearable.Wearable;
import com.qualario.wear.calendar.CalendarQueryService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.*;

import calendarprovider.CalendarStandInProvider;

/** Phone side: the watch's month, day and event requests, and the calendar change broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PhoneQueryTest {
    /**
     * One hour in milliseconds, used to build the end of a day request.
     */
    private static final long HOUR = 3600000L;
    private StartHost host;
    /**
     * TimeZone.setDefault is process-wide, so the zone is restored in tearDown. Without that,
     * later tests would run in whatever zone this test left behind.
     */
    private TimeZone savedZone;
    /**
     * Row id of the "Work" calendar. Most events go into it, and tests that filter by calendar use
     * it as a selected id.
     */
    private long work;
    /** Year and month of the test, fixed at setup so that a zone change does not move it. */
    private int year, month;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        // Read after the zone is set, so year and month are the current ones in Los Angeles.
        year = Calendar.getInstance().get(Calendar.YEAR);
        month = Calendar.getInstance().get(Calendar.MONTH);
        host = new StartHost(RuntimeEnvironment.getApplication());
        // Content resolver calls to the "com.android.calendar" authority reach this provider,
        // which holds the calendars and events the tests insert.
        Robolectric.setupContentProvider(CalendarStandInProvider.class, "com.android.calendar");
        // Requests in ask are sent to the node id "phone", which is paired here.
        Wearable.pairNode(host.app, "phone", "Phone", true);
        work = TestData.insertCalendar(host, "Work", true, 0xff3366cc);
    }

    @After
    public void tearDown() {
        // setPaidForTests is a static call, so the paid flag is cleared before the next test.
        BillingClient.setPaidForTests(false);
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void monthMarksLocalDaysForTimedAndUtcDaysForAllDay() throws Exception {
        // Local 10th 20:00 to 11th 01:00 is all on the 11th in UTC; the all-day 20th begins on the 19th locally.
        TestData.insertEvent(host, work, "Party", local(10, 20), local(11, 1), false);
        TestData.insertEvent(host, work, "Trip", utc(20), utc(21), true);
        // Timed events that cross into the month from the one before and out of it into the next.
        TestData.insertEvent(host, work, "Late", local(0, 20), local(2, 1), false);
        TestData.insertEvent(host, work, "Gala", local(last(), 22), local(last() + 1, 2), false);
        // true opens the app as a paid user. With false, the month and day replies come back
        // empty, as the free-user tests show.
        TestData.openPhoneApp(host, true);
        // Party is marked on the 10th and 11th because both are local days. Trip marks only the
        // 20th, its UTC day, although it starts locally on the 19th.
        assertEquals(days("1", "2", "10", "11", "20", "" + last()), keys(monthData()));
    }

    @Test
    public void selectedHolidayCalendarGoesIntoHolidays() throws Exception {
        long hol = TestData.insertCalendar(host, "Holidays", true, 0xffcc0000);
        TestData.insertEvent(host, hol, "Feast", utc(15), utc(16), true);
        // On the last day, the exclusive end falls on the next month's 1st.
        TestData.insertEvent(host, hol, "Eve", utc(last()), utc(last() + 1), true);
        TestData.openPhoneApp(host, true);
        // The preferences are committed after the app has opened, and the next request already
        // reflects them.
        prefs().putBoolean("key_mark_holiday", true).putStringSet("key_selected_holiday", set(hol)).commit();
        JSONObject data = monthData();
        assertEquals(days("15", "" + last()), keys(data.getJSONObject("holidays")));
        // Holiday days also show up as ordinary day keys; keys() drops the "holidays" entry before
        // comparing.
        assertEquals(days("15", "" + last()), keys(data));

        prefs().putBoolean("key_mark_holiday", false).commit();
        // Turning marking off removes the "holidays" object altogether rather than leaving it
        // empty.
        assertFalse(monthData().has("holidays"));
    }

    @Test
    public void monthFilteredBySelectedCalendarsWhenShowAllOffAndEmptyWhenNoneSelected() throws Exception {
        long other = TestData.insertCalendar(host, "Other", true, 0xff00cc00);
        TestData.insertEvent(host, work, "Mine", local(10, 9), local(10, 10), false);
        TestData.insertEvent(host, other, "Theirs", local(11, 9), local(11, 10), false);
        TestData.openPhoneApp(host, true);
        // With show-all off, only the selected calendars count, so Theirs on the 11th leaves no
        // mark.
        prefs().putBoolean("key_show_all", false).putStringSet("key_selected_calendar", set(work)).commit();
        assertEquals(days("10"), keys(monthData()));

        prefs().remove("key_selected_calendar").commit();
        // With show-all still off and no selection stored, nothing matches. The month reply has no
        // keys and the day reply is an empty array.
        assertEquals(0, monthData().length());
        assertEquals(0, day(10).length());
    }

    @Test
    public void monthForFreeUserIsEmpty() throws Exception {
        TestData.insertEvent(host, work, "Dinner", local(10, 20), local(10, 21), false);
        TestData.openPhoneApp(host, false);
        JSONObject reply = ask("/calendar-month", monthRequest().toString());
        // A free user still gets result "ok", with an empty object as data rather than an error.
        assertEquals("ok", reply.getString("result"));
        assertEquals("{}", reply.getString("data"));
    }

    @Test
    public void monthWithoutYearIsAnError() throws Exception {
        TestData.openPhoneApp(host, true);
        // The listener is registered before the service starts, so a reply sent during settle is
        // not missed.
        List<String> replies = listen("/calendar-month");
        // Starts the query service directly with a request's extras but without "year". settle
        // then builds the service and runs its start command.
        host.app.startService(new Intent(host.app, CalendarQueryService.class)
                .putExtra("msg_type", "req_month_events").putExtra("node_id", "phone").putExtra("month", month));
        host.settle();
        // get(0) throws if no reply came, so the test also fails when the service stays silent.
        JSONObject reply = new JSONObject(replies.get(0));
        assertEquals("err", reply.getString("result"));
        assertFalse(reply.has("data"));
    }

    @Test
    public void dayListsAllDayThenTimedEvents() throws Exception {
        // The timed one begins before the all-day one (UTC midnight of the 10th) but is listed after it.
        TestData.insertEvent(host, work, "Night shift", local(9, 15), local(10, 10), false);
        TestData.insertEvent(host, work, "Trip", utc(10), utc(11), true);
        TestData.openPhoneApp(host, true);
        // The all-day event comes first even though the timed one begins earlier.
        assertEquals(Arrays.asList("Trip", "Night shift"), titles(day(10)));
    }

    @Test
    public void dayLeavesOutAllDayEventsOfOtherDays() throws Exception {
        TestData.insertEvent(host, work, "Yesterday", utc(9), utc(10), true);
        TestData.insertEvent(host, work, "Tomorrow", utc(11), utc(12), true);
        TestData.insertEvent(host, work, "Today", utc(10), utc(11), true);
        TestData.openPhoneApp(host, true);
        // West of UTC the day's window also takes in the all-day event that begins at its end.
        assertEquals(Arrays.asList("Today"), titles(day(10)));
        // East of UTC the day's window also takes in the all-day event that ends at its start.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        // In Seoul the local day 10 starts at 15:00 UTC on the 9th. The window therefore overlaps
        // Yesterday, which ends at 00:00 UTC on the 10th, and it must still be left out.
        assertEquals(Arrays.asList("Today"), titles(day(10)));
    }

    @Test
    public void dayFilteredBySelectedAndHolidayCalendarsWithoutRepeats() throws Exception {
        long other = TestData.insertCalendar(host, "Other", true, 0xff00cc00);
        long hol = TestData.insertCalendar(host, "Holidays", true, 0xffcc0000);
        TestData.insertEvent(host, work, "Standup", local(10, 9), local(10, 10), false);
        TestData.insertEvent(host, work, "Standup", local(10, 11), local(10, 12), false);
        TestData.insertEvent(host, other, "Theirs", local(10, 13), local(10, 14), false);
        TestData.insertEvent(host, hol, "Feast", local(10, 15), local(10, 16), false);
        TestData.openPhoneApp(host, true);
        prefs().putBoolean("key_show_all", false).putStringSet("key_selected_calendar", set(work))
                .putBoolean("key_mark_holiday", true).putStringSet("key_selected_holiday", set(hol)).commit();
        // The two Work events share the title Standup and are listed once. Theirs is dropped as
        // unselected. Feast comes in through the holiday selection although its calendar is not in
        // key_selected_calendar.
        assertEquals(Arrays.asList("Standup", "Feast"), titles(day(10)));
    }

    @Test
    public void dayForFreeUserIsEmpty() throws Exception {
        TestData.insertEvent(host, work, "Standup", local(10, 9), local(10, 10), false);
        TestData.openPhoneApp(host, false);
        // A free user's day reply is an empty array.
        assertEquals("[]", ask("/calendar-day", dayRequest(10)).getString("data"));
    }

    @Test
    public void eventRequestOpensTheCalendarAppAtTheEvent() {
        // Sent to node "phone" like the watch's request. The resulting view intent targets another
        // app, so StartHost records it in otherActivities instead of building it.
        Wearable.getMessageClient(host.app).sendMessage("phone", "/calendar-event", "{\"event_id\":42}".getBytes());
        host.settle();
        Intent view = host.otherActivities.get(host.otherActivities.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.android.calendar/events/42", view.getDataString());
    }

    @Test
    public void calendarChangeBroadcastIsReceived() {
        Intent changed = new Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://com.android.calendar"));
        // Robolectric registers manifest receivers without the filter's data part, so an implicit
        // intent with data is not delivered; deliver it, as Android does, to what the manifest resolves.
        for (ResolveInfo r : host.app.getPackageManager().queryBroadcastReceivers(changed, 0)) {
            host.app.sendBroadcast(new Intent(changed).setClassName(r.activityInfo.packageName, r.activityInfo.name));
        }
        // Running the main looper delivers the broadcasts queued above, so the receiver's log line
        // exists before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("CalendarChangesReceiver").stream()
                .anyMatch(l -> l.msg.startsWith("calendar changed!")));
    }

    /** Sends a message as the watch does and returns the phone's reply on the same path, or null. */
    private JSONObject ask(String path, String json) throws Exception {
        // Listening starts before the send, because settle delivers the reply before this method
        // reads it.
        List<String> replies = listen(path);
        Wearable.getMessageClient(host.app).sendMessage("phone", path, json.getBytes());
        host.settle();
        // The last reply is used when several arrive on the path.
        return replies.isEmpty() ? null : new JSONObject(replies.get(replies.size() - 1));
    }

    /** Collects the phone's replies on the path. */
    private List<String> listen(String path) {
        List<String> replies = new ArrayList<>();
        // Keeps only texts that contain "\"res_", such as msg_type "res_month_events". Requests
        // like req_month_events on the same path are dropped.
        Wearable.getMessageClient(host.app).addListener(e -> {
            String text = new String(e.getData());
            if (e.getPath().equals(path) && text.contains("\"res_")) {
                replies.add(text);
            }
        });
        return replies;
    }

    private JSONObject monthRequest() throws Exception {
        // monthData checks that the reply carries row 3 back.
        return new JSONObject().put("msg_type", "req_month_events").put("year", year)
                .put("month", month).put("row", 3).put("col", 0);
    }

    private JSONObject monthData() throws Exception {
        JSONObject reply = ask("/calendar-month", monthRequest().toString());
        // Checks the reply's type and echoed row before the data string is parsed as its own JSON
        // object.
        assertEquals("res_month_events", reply.getString("msg_type"));
        assertEquals(3, reply.getInt("row"));
        return new JSONObject(reply.getString("data"));
    }

    private String dayRequest(int day) throws Exception {
        long begin = local(day, 0);
        // The end is one millisecond before 24 hours later. For the 10th that is local midnight
        // plus 86,399,999 ms.
        return new JSONObject().put("msg_type", "req_day_events").put("begin", begin)
                .put("end", begin + 24 * HOUR - 1).toString();
    }

    private JSONArray day(int day) throws Exception {
        return new JSONArray(ask("/calendar-day", dayRequest(day)).getString("data"));
    }

    private static List<String> titles(JSONArray events) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            out.add(events.getJSONObject(i).getString("title"));
        }
        return out;
    }

    /**
     * Removes "holidays" so that only day keys are compared with days().
     */
    private static Set<String> keys(JSONObject o) {
        Set<String> out = new HashSet<>();
        o.keys().forEachRemaining(out::add);
        out.remove("holidays");
        return out;
    }

    private static Set<String> days(String... d) {
        return new HashSet<>(Arrays.asList(d));
    }

    /**
     * Calendar ids are stored in preferences as a set of decimal strings.
     */
    private static Set<String> set(long id) {
        return days(String.valueOf(id));
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app).edit();
    }

    /** The given hour of the given day of the test's month, in the default zone. */
    private long local(int day, int hour) {
        // Uses the default zone at call time, so after the switch to Seoul the same day maps to an
        // earlier instant. Day 0 and last()+1 roll into the next or previous month leniently.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hour, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private int last() {
        // The number of days in the test's month, from 28 to 31, used for events on the month's
        // edge.
        return new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** UTC midnight of the given day of the test's month. */
    private long utc(int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, including hour and milliseconds, so the result is exactly
        // UTC midnight of that day.
        c.clear();
        c.set(year, month, day);
        return c.getTimeInMillis();
    }
}
