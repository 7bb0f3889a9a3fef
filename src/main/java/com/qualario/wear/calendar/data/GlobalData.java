/*
 * Keeps process-wide settings and selection state in static fields. WSplashActivity fills the
 * settings from data items, and the chosen day's events are collected in one shared list.
 */
package com.qualario.wear.calendar.data;

import java.util.ArrayList;

public class GlobalData {
    public static boolean isPremiumUser = false;
    public static int firstDayOfWeek = 0;    // Calendar.SUNDAY - 일요일, Calendar.MONDAY - 월요일
    public static long selectedDay;     // 선택한 날자
    public static boolean enableDatePicker = true;
    public static boolean keepScreenOn = true;

    public static boolean markSun = true;
    public static boolean markSat = true;
    public static boolean markHoliday = true;

    /**
     * getSelectedDayEvents returns this same list, so callers see and change the shared contents;
     * clear it before adding a new day's events.
     */
    private static ArrayList<Event> mSelectedDayEvents = new ArrayList<>();
    public static int selectedEventPosition = 0;

    public static void clearSelectedDayEvents() {
        mSelectedDayEvents.clear();
    }

    public static void addSelectedDayEvent(Event event) {
        mSelectedDayEvents.add(event);
    }

    public static ArrayList<Event> getSelectedDayEvents() {
        return mSelectedDayEvents;
    }
}
