package com.qualario.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.wearable.Wearable;
import com.qualario.wear.calendar.WMonthlyActivity;
import com.qualario.wear.calendar.WSplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import calendarprovider.CalendarStandInProvider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch")
public class WatchMonthTest {
    private StartHost host;

    @Before
    public void setUp() {
        host = new StartHost(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(CalendarStandInProvider.class, "com.android.calendar");
        Wearable.pairNode(host.app, "phone", "Phone", true);
    }

    @After
    public void tearDown() {
        BillingClient.setPaidForTests(false);
    }

    @Test
    public void monthShowsEventMarksFromThePhone() {
        long cal = TestData.insertCalendar(host, "Work", true, 0xff3366cc);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 10);
        day.set(Calendar.HOUR_OF_DAY, 9);
        TestData.insertEvent(host, cal, "Meeting", day.getTimeInMillis(), day.getTimeInMillis() + 3600000, false);
        TestData.openPhoneApp(host, true);

        host.launch(WSplashActivity.class, new Intent(host.app, WSplashActivity.class));
        host.settle();

        WMonthlyActivity months = (WMonthlyActivity) host.top();
        TextView ten = findDay(months.getWindow().getDecorView(), "10");
        assertNotNull(ten);
        assertTrue(!(ten.getBackground() == null));
    }

    private static TextView findDay(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = findDay(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
