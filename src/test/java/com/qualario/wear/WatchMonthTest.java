/*
 * Robolectric tests of the watch's start path and its month screen. They cover the splash reading
 * settings from the phone, the prompt shown when the phone app is missing, the month grid's marks
 * and weekend and holiday colours, paging between months with its request cache, and the tables
 * built by WUtils.getTable. Expected dates come from Calendar.getInstance(), so weekday,
 * weekdayOf, monthStart and title follow whatever month the tests run in. Wearable.pairNode and
 * Wearable.failDataReadsForTests set up the phone connection that the app sees.
 */
package com.qualario.wear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateUtils;
import android.view.View;

import com.google.android.gms.wearable.Wearable;
import com.qualario.wear.calendar.WMonthlyActivity;
import com.qualario.wear.calendar.WSplashActivity;
import com.qualario.wear.calendar.WUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Watch: start, phone app missing, months. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch")
public class WatchMonthTest extends WatchTestBase {

    @Test
    public void startAppliesThePhoneSettings() {
        // These phone settings are stored as strings: theme 1, colour 2 and start day 1. The
        // asserts expect a light theme, a green header and Monday as the first column.
        phone(false, "key_theme", "1", "key_color", "2", "key_start_day", "1");
        WMonthlyActivity months = startWatch();

        // The splash has already finished by the time the month screen is returned.
        assertTrue(host.activities.get(1) instanceof WSplashActivity && host.activities.get(1).isFinishing());
        assertEquals(R.style.ThemeLight, months.getThemeResId());
        assertEquals(color(R.color.theme_green), ((ColorDrawable) months.findViewById(R.id.headerView).getBackground()).getColor());
        assertEquals("Mon", text(months, R.id.week0));
        assertEquals("Sun", text(months, R.id.week6));
        assertWeekendColours(months);
    }

    @Test
    public void noConnectedDeviceGoesStraightToMonthsWithTheDefaultDarkTheme() {
        // Without any phone(...) call, the splash falls back to the dark theme and only one more
        // screen, the months, is launched.
        assertEquals(R.style.ThemeDark, startWatch().getThemeResId());
        assertEquals(2, host.activities.size());
    }

    @Test
    public void failedSettingsReadShowsAnErrorAndEnds() {
        Wearable.pairNode(host.app, "phone", "Phone", true);
        // The phone is paired with its app installed, but reading its settings fails. The splash
        // shows the error toast and finishes without opening the months.
        Wearable.failDataReadsForTests(host.app);
        startWatch();
        assertEquals(host.app.getString(R.string.err_failed_to_load_data), ShadowToast.getTextOfLatestToast());
        assertTrue(host.activities.get(0) instanceof WSplashActivity && host.activities.get(0).isFinishing());
        assertEquals(1, host.activities.size());
    }

    @Test
    public void weekendMarksOffOnThePhoneLeaveWeekendsPlain() {
        phone(false, "key_mark_sun", false, "key_mark_sat", false);
        WMonthlyActivity months = startWatch();
        // weekday(20) is a Monday-to-Friday day between the 20th and the 22nd, so it is always in
        // the month. Its colour is the plain one.
        int plain = day(months, weekday(20)).getCurrentTextColor();
        // Days 1 to 7 cover each weekday exactly once, so Saturday and Sunday are among them.
        for (int d = 1; d <= 7; d++) assertEquals(plain, day(months, d).getCurrentTextColor());
    }

    @Test
    public void missingPhoneAppYesOpensTheStoreOnThePhoneAndEnds() {
        Wearable.pairNode(host.app, "phone", "Phone", false);
        // The last argument of pairNode is false here, and the splash asks whether to install the
        // phone app.
        Activity splash = answerInstallPrompt(R.id.btnYes);

        Intent store = host.otherActivities.get(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.qualario.calendarwear", store.getDataString());
        assertEquals(host.app.getString(R.string.msg_restart_at_finished_installing_phone_app), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // After the store opens, the splash ends and no activity of the app is left.
        assertNull(host.top());
    }

    @Test
    public void missingPhoneAppNoOpensTheMonths() {
        Wearable.pairNode(host.app, "phone", "Phone", false);
        answerInstallPrompt(R.id.btnNo);

        assertTrue(host.top() instanceof WMonthlyActivity);
        assertTrue(host.otherActivities.isEmpty());
    }

    @Test
    public void monthShowsTodaysMonthWithMarksAndHolidaysFromThePhone() {
        long work = TestData.insertCalendar(host, "Work", true, 0xff3366cc);
        long holidays = TestData.insertCalendar(host, "Holidays", true, 0xffcc0000);
        TestData.insertEvent(host, work, "Meeting", at(10, 9), at(10, 10), false);
        // weekday(12) falls between the 12th and the 14th, away from the event on the 10th and
        // from the plain day.
        int holiday = weekday(12), plain = weekday(20);
        allDay(holidays, "Feast", holiday);
        // The holiday calendar is chosen on the phone by its id, written as a string in a set.
        phone(true, "key_selected_holiday", Collections.singleton(String.valueOf(holidays)));
        WMonthlyActivity months = startWatch();

        assertEquals(title(0), text(months, R.id.monthTxt));
        assertEquals("Sun", text(months, R.id.week0));
        assertEquals(View.GONE, months.findViewById(R.id.progressBar).getVisibility());
        // A day with an event gets the blue_event_mark background, and a day without events has no
        // background.
        assertEquals(R.drawable.blue_event_mark, shadowOf(day(months, 10).getBackground()).getCreatedFromResId());
        assertNull(day(months, plain).getBackground());
        // The holiday takes the holiday colour even though it is a weekday.
        assertEquals(color(R.color.holiday), day(months, holiday).getCurrentTextColor());
        assertTrue(color(R.color.holiday) != day(months, plain).getCurrentTextColor());
        assertWeekendColours(months);

        // Recreated by the system, as after a configuration change, it shows the month again.
        months = Robolectric.buildActivity(WMonthlyActivity.class, months.getIntent()).setup().recreate().get();
        host.settle();
        assertEquals(title(0), text(months, R.id.monthTxt));
    }

    @Test
    public void swipeShowsNextMonthAndAsksOnceThenBackUsesTheCache() throws Exception {
        phone(true);
        WMonthlyActivity months = startWatch();
        View pager = months.findViewById(R.id.pager);
        // Starting the watch sends exactly one month request.
        assertEquals(1, sent("/calendar-month", "req_month_events").size());
        assertTodayCircleOnTodaysCell(months);
        messages.clear();

        swipe(pager, true);
        assertEquals(title(1), text(months, R.id.monthTxt));
        List<JSONObject> asked = sent("/calendar-month", "req_month_events");
        assertEquals(1, asked.size());
        // The request carries the next month as Calendar's year and zero-based month.
        Calendar next = monthStart(1);
        assertEquals(next.get(Calendar.YEAR), asked.get(0).getInt("year"));
        assertEquals(next.get(Calendar.MONTH), asked.get(0).getInt("month"));
        // The same path also carries one res_month_events entry for the next month.
        assertEquals(1, sent("/calendar-month", "res_month_events").size());

        messages.clear();
        swipe(pager, false);
        assertEquals(title(0), text(months, R.id.monthTxt));
        // Swiping back sends nothing, because the current month is already cached.
        assertTrue(messages.isEmpty());
        assertTodayCircleOnTodaysCell(months);
    }

    @Test
    public void twelveMonthsFromThreeBackToEightAhead() {
        phone(false);
        WMonthlyActivity months = startWatch();
        View pager = months.findViewById(R.id.pager);
        // Four swipes back stop at three months before the current one.
        for (int i = 0; i < 4; i++) swipe(pager, false);
        assertEquals(title(-3), text(months, R.id.monthTxt));
        // Twelve swipes forward from -3 would reach +9, but paging stops at +8. That gives twelve
        // months in all.
        for (int i = 0; i < 12; i++) swipe(pager, true);
        assertEquals(title(8), text(months, R.id.monthTxt));
    }

    @Test
    public void tableWithMondayStartPutsASundayFirstInColumnSix() {
        // 1 September 2024 is a Sunday.
        int[][] t = WUtils.getTable(2024, Calendar.SEPTEMBER, Calendar.MONDAY);
        // With Monday first, Sunday is column 6. The first six cells are -1 and the 1st is last in
        // row 0.
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1, -1, 1}, t[0]);
        assertArrayEquals(new int[]{2, 3, 4, 5, 6, 7, 8}, t[1]);
    }

    @Test
    public void tableOfA31DayMonthStartingOnSaturdayNeedsSixRows() {
        // 1 August 2020 is a Saturday.
        int[][] t = WUtils.getTable(2020, Calendar.AUGUST, Calendar.SUNDAY);
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1, -1, 1}, t[0]);
        // Row 0 holds only the 1st, so 31 days run into row 5: Sunday the 30th and Monday the
        // 31st.
        assertArrayEquals(new int[]{30, 31, -1, -1, -1, -1, -1}, t[5]);
    }

    private Activity answerInstallPrompt(int button) {
        // The splash is launched on its own, without phone(...), and the install prompt is then
        // answered.
        Activity splash = host.launch(WSplashActivity.class, new Intent(host.app, WSplashActivity.class));
        host.settle();
        answer(splash, R.string.at_install_phone_app, button);
        return splash;
    }

    private void assertTodayCircleOnTodaysCell(Activity months) {
        Rect circle = new Rect(), cell = new Rect();
        View overlay = months.findViewById(R.id.txtToday);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.getGlobalVisibleRect(circle);
        day(months, today.get(Calendar.DAY_OF_MONTH)).getGlobalVisibleRect(cell);
        // The today overlay must cover exactly today's cell on screen.
        assertEquals(cell, circle);
    }

    /** Sundays in the holiday colour and Saturdays in the Saturday colour, whatever the first day. */
    private void assertWeekendColours(Activity months) {
        for (int d = 1; d <= 7; d++) {
            // Days 1 to 7 cover each weekday once, so every weekend day is checked whatever the
            // first column is.
            int dow = weekdayOf(d);
            if (dow == Calendar.SUNDAY) assertEquals(color(R.color.holiday), day(months, d).getCurrentTextColor());
            if (dow == Calendar.SATURDAY) assertEquals(color(R.color.sat), day(months, d).getCurrentTextColor());
        }
    }

    /** The first Monday to Friday on or after the day. */
    private int weekday(int d) {
        while (weekdayOf(d) == Calendar.SATURDAY || weekdayOf(d) == Calendar.SUNDAY) d++;
        // Days 1 to 22 always return a date within the month.
        return d;
    }

    private int weekdayOf(int d) {
        // Weekdays are taken from the current month.
        Calendar c = monthStart(0);
        c.set(Calendar.DAY_OF_MONTH, d);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    private Calendar monthStart(int offset) {
        Calendar c = Calendar.getInstance();
        // The day is set to 1 before the offset is added, so every offset lands on the 1st of its
        // month. The time of day stays the current one.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, offset);
        return c;
    }

    private String title(int offset) {
        // Formatting without the month day gives the month-and-year text that the header shows.
        return DateUtils.formatDateTime(host.app, monthStart(offset).getTimeInMillis(), DateUtils.FORMAT_NO_MONTH_DAY);
    }

    private int color(int res) {
        return host.app.getColor(res);
    }
}
