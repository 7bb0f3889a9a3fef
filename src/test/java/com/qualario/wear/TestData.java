package com.qualario.wear;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;

import com.android.billingclient.api.BillingClient;

/**
 * Test setup shared by the tests: calendars and events in the calendar-provider stand-in, and the
 * premium state reached the way a user reaches it, through a paid billing answer on the phone.
 */
public final class TestData {
    private TestData() {
    }

    public static long insertCalendar(StartHost host, String name, boolean visible, int color) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.VISIBLE, visible ? 1 : 0);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        return ContentUris.parseId(host.app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values));
    }

    public static long insertEvent(StartHost host, long calendarId, String title, long begin, long end, boolean allDay) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, begin);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        values.put(CalendarContract.Events.EVENT_LOCATION, "Room " + title);
        values.put(CalendarContract.Events.DESCRIPTION, "About " + title);
        return ContentUris.parseId(host.app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));
    }

    /** Opens the phone app with billing answering paid and the permission granted. */
    public static MainActivity openPhoneApp(StartHost host, boolean paid) {
        BillingClient.setPaidForTests(paid);
        MainActivity activity = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
        host.settle();
        host.answerPermissions(activity, true);
        host.settle();
        return activity;
    }
}
