package com.qualario.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.CalendarContract.Events;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.wearable.Wearable;
import com.qualario.wear.calendar.WMonthlyActivity;
import com.qualario.wear.calendar.WSplashActivity;
import com.qualario.wear.calendar.data.GlobalData;
import com.qualario.wear.calendar.data.ThemeConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import calendarprovider.CalendarStandInProvider;

/** Shared set-up of the watch tests: a fresh data layer, reset statics, a log of every message. */
abstract class WatchTestBase {
    StartHost host;
    /** Every message (requests and replies): path, payload. */
    final List<String[]> messages = new ArrayList<>();
    final Calendar today = Calendar.getInstance();

    @Before
    public void setUpWatch() {
        host = new StartHost(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(CalendarStandInProvider.class, "com.android.calendar");
        GlobalData.isPremiumUser = false;
        GlobalData.firstDayOfWeek = Calendar.SUNDAY;
        GlobalData.enableDatePicker = GlobalData.keepScreenOn = true;
        GlobalData.markSun = GlobalData.markSat = GlobalData.markHoliday = true;
        GlobalData.clearSelectedDayEvents();
        GlobalData.selectedEventPosition = 0;
        ThemeConfig.isRound = false;
        ThemeConfig.themeRes = ThemeConfig.mainColor = ThemeConfig.holidayColor = ThemeConfig.satColor = 0;
        Wearable.getMessageClient(host.app).addListener(
                e -> messages.add(new String[]{e.getPath(), new String(e.getData())}));
    }

    @After
    public void tearDownWatch() {
        BillingClient.setPaidForTests(false);
    }

    /** Pairs a phone with the app, opens its settings screen and changes settings there. */
    void phone(boolean paid, Object... kv) {
        Wearable.pairNode(host.app, "phone", "Phone", true);
        TestData.openPhoneApp(host, paid);
        setOnPhone(kv);
    }

    /** Changes settings on the phone while its settings screen is open: key, value, ... */
    @SuppressWarnings("unchecked")
    void setOnPhone(Object... kv) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(host.app).edit();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Boolean) e.putBoolean((String) kv[i], (Boolean) kv[i + 1]);
            else if (kv[i + 1] instanceof Set) e.putStringSet((String) kv[i], (Set<String>) kv[i + 1]);
            else e.putString((String) kv[i], (String) kv[i + 1]);
        }
        e.apply();
        host.settle();
    }

    WMonthlyActivity startWatch() {
        host.launch(WSplashActivity.class, new Intent(host.app, WSplashActivity.class));
        host.settle();
        return (WMonthlyActivity) host.top();
    }

    /** Sent messages on the path with the msg_type (null: any). */
    List<JSONObject> sent(String path, String msgType) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String[] m : messages) {
            JSONObject o = new JSONObject(m[1].isEmpty() ? "{}" : m[1]);
            if (m[0].equals(path) && (msgType == null || msgType.equals(o.optString("msg_type")))) out.add(o);
        }
        return out;
    }

    /** Local time on a day of the current month. */
    long at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), day, hour, 0);
        return c.getTimeInMillis();
    }

    /** An all-day event stored as the provider stores it: UTC midnights, end exclusive. */
    long allDay(long cal, String title, int day) {
        Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        u.clear();
        u.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), day);
        return TestData.insertEvent(host, cal, title, u.getTimeInMillis(), u.getTimeInMillis() + 86400000L, true);
    }

    /** A timed event with neither location nor description. */
    long bareEvent(long cal, String title, long begin, long end) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, cal);
        v.put(Events.TITLE, title);
        v.put(Events.DTSTART, begin);
        v.put(Events.DTEND, end);
        v.put(Events.ALL_DAY, 0);
        return ContentUris.parseId(host.app.getContentResolver().insert(Events.CONTENT_URI, v));
    }

    /** A vertical swipe on the view: finger up shows the next row. */
    void swipe(View v, boolean up) {
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f, to = y + (up ? -1 : 1) * v.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, to, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, to, 0));
        host.settle();
    }

    /** The first shown TextView with the text, leaving out the today overlay. */
    static TextView find(View v, String text) {
        if (v instanceof TextView && v.getId() != R.id.txtToday && v.isShown()
                && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Answers the open yes/no prompt of the caller with the button and hands back the result. */
    void answer(Activity caller, int msg, int button) {
        Activity alert = host.top();
        assertEquals(host.app.getString(msg), text(alert, R.id.txtMsg));
        alert.findViewById(button).performClick();
        assertTrue(alert.isFinishing());
        shadowOf(caller).receiveResult(alert.getIntent(), shadowOf(alert).getResultCode(), null);
        host.settle();
    }

    static TextView day(Activity a, int day) {
        return find(a.findViewById(R.id.pager), String.valueOf(day));
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
