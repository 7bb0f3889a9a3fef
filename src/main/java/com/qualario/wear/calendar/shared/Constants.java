/*
 * Central set of string constants, grouped by role: preference keys, a store link, field names for
 * event records, request, response and result values, message keys, capability names, a log tag,
 * and paths for messages and for preference updates. The class holds no state and cannot be
 * instantiated, so values are read only as static fields. Several names share the same text (BEGIN
 * and KEY_BEGIN, END and KEY_END, EVENT_ID and KEY_EVENT_ID), so either name of each pair reads or
 * writes the same map entry.
 */
package com.qualario.wear.calendar.shared;

public final class Constants {
    /**
     * Private so the final class serves only as a namespace for constants and no instance is ever
     * created.
     */
    private Constants() {
    }

    /**
     * Two prefixes are in use: the content-changed and premium keys start with pref_, the rest
     * with key_. Stored values are looked up by this exact text, so changing a value leaves
     * anything saved under the old text unread.
     */
    public static final String PREF_CONTENT_CHANGED = "pref_content_changed";
    public static final String PREF_THEME = "key_theme";
    public static final String PREF_SELECTED_CALENDAR = "key_selected_calendar";
    public static final String PREF_SELECTED_HOLIDAY = "key_selected_holiday";
    public static final String PREF_COLOR = "key_color";
    public static final String PREF_SHOW_ALL = "key_show_all";
    public static final String PREF_START_DAY = "key_start_day";
    public static final String PREF_MARK_HOLIDAY = "key_mark_holiday";
    public static final String PREF_MARK_SAT = "key_mark_sat";
    public static final String PREF_MARK_SUN = "key_mark_sun";
    public static final String PREF_DATE_PICKER = "key_date_picker";
    public static final String PREF_KEEP_SCREEN_ON = "key_keep_screen_on";
    public static final String PREF_PREMIUM = "pref_premium";

    public static final String PLAY_STORE_URI = "market://details?id=com.qualario.calendarwear";

    /**
     * Field names for a single event record; BEGIN, END and EVENT_ID repeat the text of KEY_BEGIN,
     * KEY_END and KEY_EVENT_ID below, so changing one of a pair alone makes them stop matching.
     */
    public static final String ID = "id";
    public static final String EVENT_ID = "event_id";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String BEGIN = "begin";
    public static final String END = "end";
    public static final String LOCATION = "location";
    public static final String COLOR = "color";
    public static final String ALL_DAY = "all_day";

    /**
     * Request and response values come in matching month and day pairs, and a result is one of two
     * short strings.
     */
    public static final String VALUE_RES_MONTH_EVENTS = "res_month_events";
    public static final String VALUE_RES_DAY_EVENTS = "res_day_events";
    public static final String VALUE_REQ_MONTH_EVENTS = "req_month_events";
    public static final String VALUE_REQ_DAY_EVENTS = "req_day_events";
    public static final String VALUE_RESULT_OK = "ok";
    public static final String VALUE_RESULT_ERR = "err";

    public static final String KEY_MSG_TYPE = "msg_type";
    public static final String KEY_MONTH = "month";
    public static final String KEY_YEAR = "year";
    public static final String KEY_DAY= "day";
    public static final String KEY_DATA = "data";
    public static final String KEY_RESULT = "result";
    public static final String KEY_ROW = "row";
    public static final String KEY_COL = "col";
    public static final String KEY_BEGIN = "begin";
    public static final String KEY_END = "end";
    public static final String KEY_EVENT_ID = "event_id";

    public static final String CAPABILITY_WEAR_APP = "calendar_wear_app";
    public static final String CAPABILITY_PHONE_APP = "calendar_phone_app";

    public static final String TAG = "CalendarWear";
    public static final String KEY_NODE_ID = "node_id";

    /**
     * Message paths are compared as exact strings, so both ends must use the same constant.
     */
    public static final String CAL_MSG_MONTH_PATH = "/calendar-month";
    public static final String CAL_MSG_DAY_PATH = "/calendar-day";
    public static final String CAL_MSG_EVENT_PATH = "/calendar-event";
    public static final String CAL_MSG_LAUNCH_PATH = "/calendar-launch";

    /**
     * One path per preference, all under the same /calendar-pref/ prefix; every PREF_ key except
     * PREF_CONTENT_CHANGED has a counterpart here, so adding a preference means adding both a key
     * and a path to keep the pairing.
     */
    public static final String CAL_PREF_PATH_THEME = "/calendar-pref/theme";
    public static final String CAL_PREF_PATH_COLOR = "/calendar-pref/color";
    public static final String CAL_PREF_PATH_SELECTED_CALENDAR = "/calendar-pref/selected-calendar";
    public static final String CAL_PREF_PATH_SELECTED_HOLIDAY = "/calendar-pref/selected-holiday";
    public static final String CAL_PREF_PATH_SHOW_ALL = "/calendar-pref/show-all";
    public static final String CAL_PREF_PATH_START_DAY = "/calendar-pref/start-day";
    public static final String CAL_PREF_PATH_MARK_HOLIDAY = "/calendar-pref/mark-holiday";
    public static final String CAL_PREF_PATH_MARK_SAT = "/calendar-pref/mark-sat";
    public static final String CAL_PREF_PATH_MARK_SUN = "/calendar-pref/mark-sun";
    public static final String CAL_PREF_PATH_DATE_PICKER = "/calendar-pref/date-picker";
    public static final String CAL_PREF_PATH_KEEP_SCREEN_ON = "/calendar-pref/keep-screen-on";
    public static final String CAL_PREF_PATH_PREMIUM = "/calendar-pref/premium";
}
