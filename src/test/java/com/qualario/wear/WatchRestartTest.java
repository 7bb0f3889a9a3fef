/*
 * Tests that the watch's screens restart when a setting is changed on the phone, and after a pause
 * of more than five minutes. setOnPhone changes one phone setting. awayFor pauses an activity,
 * advances the main looper's paused clock and resumes it. The comparisons rely on counting
 * host.activities before and after, and on isFinishing.
 */
package com.qualario.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.qualario.wear.calendar.WDailyActivity;
import com.qualario.wear.calendar.WMonthlyActivity;
import com.qualario.wear.calendar.WSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Watch: restarts on a phone setting change and after five minutes away. The app's
 * package is instrumented so that its System.currentTimeMillis() follows the paused looper clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch", instrumentedPackages = "com.qualario.wear.calendar")
public class WatchRestartTest extends WatchTestBase {

    @Test
    public void colourChangedOnThePhoneRestartsTheMonthsWithIt() {
        phone(true);
        startWatch();
        setOnPhone("key_color", "2");
        // This first restart leaves a finished month screen, which must not restart again.
        Activity months = host.top();
        // Activities launched so far, counted after the first restart.
        int built = host.activities.size();

        setOnPhone("key_color", "3");

        assertTrue(months.isFinishing());
        // Exactly two new activities appear: one splash and one month screen. The finished month
        // screen from the first restart adds no restart of its own.
        assertEquals(built + 2, host.activities.size());
        assertTrue(host.activities.get(built) instanceof WSplashActivity);
        Activity again = host.top();
        assertTrue(again instanceof WMonthlyActivity && again != months);
        // The header takes colour 3, the newest value.
        assertEquals(host.app.getColor(R.color.theme_orange),
                ((ColorDrawable) again.findViewById(R.id.headerView).getBackground()).getColor());
    }

    @Test
    public void anySettingChangeClosesTheDayAndEventScreens() {
        long cal = TestData.insertCalendar(host, "Work", true, 0xff3366cc);
        TestData.insertEvent(host, cal, "Meeting", at(10, 9), at(10, 10), false);
        phone(true);
        startWatch();
        Activity daily = host.launch(WDailyActivity.class, new Intent(host.app, WDailyActivity.class).putExtra("begin", at(10, 0)));
        host.settle();
        ListView list = daily.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle();
        // The top activity is now the event page opened from the day list.
        Activity detail = host.top();

        // Changing the Sunday mark is enough; the change does not need to affect these screens.
        setOnPhone("key_mark_sun", false);

        assertTrue(daily.isFinishing());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void backAfterMoreThanFiveMinutesRestartsFromTheSplash() {
        WMonthlyActivity months = startWatch();
        int built = host.activities.size();

        // One millisecond past five minutes is enough to restart from the splash.
        awayFor(months, Duration.ofMinutes(5).plusMillis(1));

        assertTrue(months.isFinishing());
        assertTrue(host.activities.get(built) instanceof WSplashActivity);
        assertTrue(host.top() instanceof WMonthlyActivity && host.top() != months);
    }

    @Test
    public void backAfterFiveMinutesOrLessChangesNothing() {
        WMonthlyActivity months = startWatch();
        int built = host.activities.size();

        // Exactly five minutes changes nothing, so the limit excludes its bound.
        awayFor(months, Duration.ofMinutes(5));

        assertFalse(months.isFinishing());
        assertEquals(built, host.activities.size());
    }

    @Test
    public void dayViewBackAfterMoreThanFiveMinutesClosesWithoutSplash() {
        startWatch();
        Activity daily = host.launch(WDailyActivity.class, new Intent(host.app, WDailyActivity.class).putExtra("begin", at(10, 0)));
        host.settle();
        int built = host.activities.size();

        awayFor(daily, Duration.ofMinutes(6));

        assertTrue(daily.isFinishing());
        // The day view closes, and no splash or other activity is launched.
        assertEquals(built, host.activities.size());
    }

    private void awayFor(Activity activity, Duration away) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        // The app's instrumented System.currentTimeMillis() moves with this clock, so the resumed
        // activity sees `away` of elapsed time.
        shadowOf(Looper.getMainLooper()).idleFor(away);
        instrumentation.callActivityOnResume(activity);
        // Settling runs whatever the resumed activity has queued, before the asserts.
        host.settle();
    }
}
