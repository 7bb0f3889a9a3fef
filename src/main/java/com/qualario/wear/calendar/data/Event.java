/*
 * A plain holder for one calendar event's text, time span, all-day flag, color and ids.
 */
package com.qualario.wear.calendar.data;

public class Event {
    public long id;
    public String title;
    public long begin;
    public long end;
    public boolean allDay;
    public String location;
    public String description;
    public int color;

    public long eventId;    // Android Calendar Provider DB에서의 Event Id
}
