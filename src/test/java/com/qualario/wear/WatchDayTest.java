/*
 * Robolectric tests on a round watch screen covering the month grid's date picker, the day list
 * and the event pages, checking what each screen shows and which messages it sends. Most tests
 * prepare the phone side with phone(...), start the watch, tap views, then call host.settle() so
 * queued work runs before the asserts. openDay puts three events for the chosen day into the
 * calendar provider and opens the day view at that day's midnight. openEvent taps one of its rows,
 * and info taps the info text and answers the prompt that follows. The helpers row, cells, time
 * and date turn views and times into strings the asserts can compare.
 */
package com.qualario.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualario.wear.calendar.WDailyActivity;
import com.qualario.wear.calendar.WDetailActivity;
import com.qualario.wear.calendar.WMonthlyActivity;
import com.qualario.wear.calendar.WUtils;
import com.qualario.wear.calendar.view.DatePicker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Watch: date picker, day view, event pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch")
public class WatchDayTest extends WatchTestBase {
    /** A day in the middle of the month that is not today. */
    private final int day = today.get(Calendar.DAY_OF_MONTH) == 10 ? 12 : 10;
    /**
     * Id of the all-day "Feast" event, set by openDay. It stays 0 in tests that never call
     * openDay, and infoYesOpensTheEventOnThePhone compares it with the event_id that is sent.
     */
    private long feast;

    @Test
    public void tapADayShowsAPickerAroundItAndPickOpensThatDay() {
        phone(false);
        WMonthlyActivity months = startWatch();
        // A day other than today brings up the picker instead of opening the day view. The two
        // tests below cover the cases that skip it.
        day(months, day).performClick();

        DatePicker picker = picker(months);
        assertEquals(View.VISIBLE, picker.getVisibility());
        List<String> shown = cells(picker);
        // The picker shows the days around the tapped one, so the same weekday one week before and
        // one week after are present. With day 10 these are 3, 10 and 17.
        assertTrue(shown.containsAll(Arrays.asList("" + (day - 7), "" + day, "" + (day + 7))));
        // Every cell lies within 8 days of the tapped day. In a three-by-three window the farthest
        // cells are the corners, one row and one column away: 7 + 1 = 8 days. Because day is 10 or
        // 12, day - 8 never falls below 1.
        for (String d : shown) assertTrue(Math.abs(Integer.parseInt(d) - day) <= 8);

        // Picking a cell hides the picker and opens the day view, whose "begin" extra must equal
        // at(day + 7, 0).
        find(picker, String.valueOf(day + 7)).performClick();
        host.settle();
        assertEquals(View.GONE, picker.getVisibility());
        assertEquals(at(day + 7, 0), begin(host.top()));
    }

    @Test
    public void tapTodayOpensTheDayStraightAway() {
        phone(false);
        int now = today.get(Calendar.DAY_OF_MONTH);
        // Today's cell skips the picker even while it is switched on.
        day(startWatch(), now).performClick();
        host.settle();
        assertEquals(at(now, 0), begin(host.top()));
    }

    @Test
    public void pickerOffOnThePhoneOpensTheDayStraightAway() {
        // With the phone setting key_date_picker set to false, a tap on a day other than today
        // opens the day view directly.
        phone(false, "key_date_picker", false);
        day(startWatch(), day).performClick();
        host.settle();
        assertEquals(at(day, 0), begin(host.top()));
    }

    @Test
    public void touchOnThePageOrTappingAgainHidesThePicker() {
        phone(false);
        WMonthlyActivity months = startWatch();
        View pager = months.findViewById(R.id.pager);
        day(months, day).performClick();
        long t = SystemClock.uptimeMillis();
        // A touch-down at (2, 2) on the pager is enough to close the picker.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        assertEquals(View.GONE, picker(months).getVisibility());

        day(months, day).performClick();
        // A second tap on the same day while the picker is open only closes it, so no day view is
        // opened and the month screen stays on top.
        day(months, day).performClick();
        host.settle();
        assertEquals(View.GONE, picker(months).getVisibility());
        assertTrue(host.top() == months);
    }

    @Test
    public void pickerWindowIsClampedAtTheTableEdges() {
        // August 2020: the 1st in the last column, the 31st in the sixth row.
        int[][] table = WUtils.getTable(2020, Calendar.AUGUST, Calendar.SUNDAY);
        // The picker is built on its own and fed a table from WUtils.getTable, so no activity and
        // no phone are needed.
        DatePicker picker = new DatePicker(host.app);
        picker.setDate(table, 1, d -> { });
        // The 1st sits in row 0, column 6, so the window cannot be centred on it. It is clamped to
        // rows 0 to 2 and columns 4 to 6. Row 0 holds -1, -1, 1 (the first two are hidden), then
        // come 6, 7, 8 and 13, 14, 15.
        assertEquals("[-, -, 1, 6, 7, 8, 13, 14, 15]", cells(picker).toString());
        // Hidden cells leave their places empty: the 1st stays above the 8th, in the first row.
        picker.measure(0, 0);
        // The picker is measured and laid out by hand so that the button positions below are real.
        picker.layout(0, 0, picker.getMeasuredWidth(), picker.getMeasuredHeight());
        View first = picker.findViewById(R.id.btn2), eighth = picker.findViewById(R.id.btn5);
        assertEquals(eighth.getLeft(), first.getLeft());
        assertTrue(first.getTop() < eighth.getTop());
        // This is the height of a window with three rows, taken to compare with the February case.
        int height = picker.getMeasuredHeight();
        picker.setDate(table, 31, d -> { });
        // Sunday the 30th and Monday the 31st fill row 5. The window is clamped to rows 3 to 5 and
        // columns 0 to 2, which gives 16 to 18, 23 to 25, and then 30, 31 and an empty cell.
        assertEquals("[16, 17, 18, 23, 24, 25, 30, 31, -]", cells(picker).toString());
        // February 2026 fills four rows: a picker at its end keeps an empty third row.
        picker.setDate(WUtils.getTable(2026, Calendar.FEBRUARY, Calendar.SUNDAY), 28, d -> { });
        // The 28th is in row 3, column 6. The window takes rows 2 to 4 and columns 4 to 6, and row
        // 4 has no days, so its three cells are hidden.
        assertEquals("[19, 20, 21, 26, 27, 28, -, -, -]", cells(picker).toString());
        picker.measure(0, 0);
        // A window with an empty row keeps the same height, because hidden cells still take their
        // space.
        assertEquals(height, picker.getMeasuredHeight());
    }

    @Test
    public void dayViewListsTheDaysEventsWithCount() {
        WDailyActivity daily = openDay(true);

        // The header is the formatted date followed by the number of events in brackets.
        assertEquals(date(day) + "(3)", text(daily, R.id.dateTxt));
        ListView list = daily.findViewById(R.id.listView);
        // Rows are formatted by row() as time, title, location and time colour. The all-day event
        // shows "All day" in the all_day colour. The 9:00 event uses the am colour and the 19:00
        // event uses the pm colour.
        assertEquals("All day/Feast/Room Feast/" + host.app.getColor(R.color.all_day), row(list, 0));
        assertEquals(time(at(day, 9)) + "/Meeting/Room Meeting/" + host.app.getColor(R.color.am), row(list, 1));
        // Dinner is inserted by bareEvent rather than TestData.insertEvent, which would have set
        // the location "Room Dinner". Its location here is empty.
        assertEquals(time(at(day, 19)) + "/Dinner//" + host.app.getColor(R.color.pm), row(list, 2));
        assertEquals(View.GONE, daily.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void nextAndPreviousDayAskAgain() throws Exception {
        WDailyActivity daily = openDay(true);
        // Earlier messages are cleared so that only the request caused by the next tap is counted.
        messages.clear();

        daily.findViewById(R.id.nextBtn).performClick();
        host.settle();
        List<JSONObject> asked = sent("/calendar-day", "req_day_events");
        assertEquals(1, asked.size());
        assertEquals(at(day + 1, 0), asked.get(0).getLong("begin"));
        // The request covers the whole next day with an inclusive end: from that day's midnight up
        // to one millisecond before the following midnight.
        assertEquals(at(day + 2, 0) - 1, asked.get(0).getLong("end"));
        assertEquals(date(day + 1) + "(0)", text(daily, R.id.dateTxt));
        TextView empty = daily.findViewById(R.id.emptyView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // A paid user with no events on the day sees the empty view, but not the free-version
        // note.
        assertTrue(!host.app.getString(R.string.free_version).contentEquals(empty.getText()));

        daily.findViewById(R.id.prevBtn).performClick();
        host.settle();
        // Going back to the first day lists its three events again.
        assertEquals(date(day) + "(3)", text(daily, R.id.dateTxt));
        assertEquals(3, ((ListView) daily.findViewById(R.id.listView)).getCount());
        assertEquals(View.GONE, empty.getVisibility());

        // Next and back before the phone answers: the next day's late reply is not shown.
        daily.findViewById(R.id.nextBtn).performClick();
        daily.findViewById(R.id.prevBtn).performClick();
        host.settle();
        // After settling, the header still shows the first day and its count, not the next day's
        // count of 0.
        assertEquals(date(day) + "(3)", text(daily, R.id.dateTxt));
    }

    @Test
    public void freeVersionShowsTheEmptyViewWithItsNote() {
        WDailyActivity daily = openDay(false);
        // Unpaid, the header counts 0 and nothing is listed, even though openDay inserted three
        // events for the day.
        assertEquals(date(day) + "(0)", text(daily, R.id.dateTxt));
        assertEquals(View.VISIBLE, daily.findViewById(R.id.emptyView).getVisibility());
        assertEquals(host.app.getString(R.string.free_version), text(daily, R.id.emptyView));
    }

    @Test
    public void tappedEventOpensItsPageAndSwipeGoesToTheNext() {
        WDetailActivity detail = openEvent(1);
        // On an event page the header shows the event's position out of the day's total, here 2 of
        // 3 for the tapped row 1.
        assertEquals(date(day) + "(2/3)", text(detail, R.id.dateTxt));
        assertEquals("Meeting", text(detail, R.id.titleTxt));
        assertTrue(text(detail, R.id.timeTxt).startsWith(time(at(day, 9))));
        assertEquals("Room Meeting", text(detail, R.id.locationTxt));
        // TestData.insertEvent gives Meeting the description "About Meeting", so the description
        // view is shown.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.descView).getVisibility());

        // A forward swipe moves to the next event of the day. Dinner has no location and no
        // description, so both views are hidden.
        swipe(detail.findViewById(R.id.pager), true);
        assertEquals(date(day) + "(3/3)", text(detail, R.id.dateTxt));
        assertEquals("Dinner", text(detail, R.id.titleTxt));
        assertEquals(View.GONE, detail.findViewById(R.id.locationView).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.descView).getVisibility());

        // Recreated by the system, as after a configuration change, it shows the tapped event again.
        detail = Robolectric.buildActivity(WDetailActivity.class, detail.getIntent()).setup().recreate().get();
        host.settle();
        assertEquals("Meeting", text(detail, R.id.titleTxt));
    }

    @Test
    public void infoYesOpensTheEventOnThePhone() throws Exception {
        WDetailActivity detail = openEvent(0);
        // The all-day event shows "All day" instead of a time range.
        assertEquals("All day", text(detail, R.id.timeTxt));
        info(detail, R.id.btnYes);

        // Answering yes sends one message on /calendar-event carrying the event's id. The last
        // activity started outside the app is an ACTION_VIEW for that event in the calendar
        // provider.
        List<JSONObject> asked = sent("/calendar-event", null);
        assertEquals(1, asked.size());
        assertEquals(feast, asked.get(0).getLong("event_id"));
        Intent view = host.otherActivities.get(host.otherActivities.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.android.calendar/events/" + feast, view.getDataString());
    }

    @Test
    public void infoNoSendsNothing() throws Exception {
        WDetailActivity detail = openEvent(1);
        info(detail, R.id.btnNo);
        assertTrue(sent("/calendar-event", null).isEmpty());
        // No ACTION_VIEW must have been started at all, not only no message sent.
        for (Intent i : host.otherActivities) assertTrue(!Intent.ACTION_VIEW.equals(i.getAction()));
    }

    /** Three events on the day (all-day, morning, evening without location) and the day view. */
    private WDailyActivity openDay(boolean paid) {
        // The calendar is inserted as visible; its colour does not appear in the asserts of this
        // class.
        long work = TestData.insertCalendar(host, "Work", true, 0xff3366cc);
        feast = allDay(work, "Feast", day);
        TestData.insertEvent(host, work, "Meeting", at(day, 9), at(day, 10), false);
        bareEvent(work, "Dinner", at(day, 19), at(day, 20));
        // The events are in the provider before the phone side is set up and the watch starts.
        phone(paid);
        startWatch();
        // The day view is launched directly, with "begin" at the day's midnight, instead of going
        // through the picker.
        host.launch(WDailyActivity.class, new Intent(host.app, WDailyActivity.class).putExtra("begin", at(day, 0)));
        host.settle();
        return (WDailyActivity) host.top();
    }

    private WDetailActivity openEvent(int row) {
        ListView list = openDay(true).findViewById(R.id.listView);
        // The click passes the row's child view and its adapter id, as a real tap would.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        host.settle();
        // Messages sent while the page opened are cleared, so tests count only what happens later.
        messages.clear();
        return (WDetailActivity) host.top();
    }

    private void info(WDetailActivity detail, int button) {
        detail.findViewById(R.id.txtInfo).performClick();
        host.settle();
        // answer(...) presses the given button on the prompt that has the at_view_on_your_phone
        // text.
        answer(detail, R.string.at_view_on_your_phone, button);
    }

    /** A row of the list as "time/title/location/time colour". */
    private String row(ListView list, int i) {
        // Passing a null convertView builds a fresh row from the adapter, whether or not the list
        // has laid that row out.
        View row = list.getAdapter().getView(i, null, list);
        TextView time = row.findViewById(R.id.timeTxt);
        return time.getText() + "/" + text(row, R.id.titleTxt) + "/" + text(row, R.id.locationTxt) + "/" + time.getCurrentTextColor();
    }

    private String time(long t) {
        // Formatting through the app context gives the same locale and time format as the app
        // itself uses.
        return DateUtils.formatDateTime(host.app, t, DateUtils.FORMAT_SHOW_TIME);
    }

    private String date(int d) {
        return DateUtils.formatDateTime(host.app, at(d, 0), DateUtils.FORMAT_SHOW_DATE);
    }

    private static long begin(Activity a) {
        assertTrue(a instanceof WDailyActivity);
        // Returns -1 if the day view was started without a "begin" extra.
        return a.getIntent().getLongExtra("begin", -1);
    }

    private static DatePicker picker(Activity a) {
        ViewGroup page = (ViewGroup) ((ViewGroup) a.findViewById(R.id.pager)).getChildAt(0);
        // The picker is the last child of the pager's first page.
        return (DatePicker) page.getChildAt(page.getChildCount() - 1);
    }

    /** The picker's nine buttons in order, "-" for a hidden one. */
    private static List<String> cells(DatePicker p) {
        List<String> out = new ArrayList<>();
        // The buttons are read in order btn0 to btn8. The layout asserts above place btn2 directly
        // above btn5, so each run of three ids is one row.
        for (int id : new int[]{R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8}) {
            TextView b = p.findViewById(id);
            out.add(b.getVisibility() == View.VISIBLE ? b.getText().toString() : "-");
        }
        return out;
    }
}
