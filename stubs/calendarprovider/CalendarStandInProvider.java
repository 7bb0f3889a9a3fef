// Stand-in for the device's calendar provider (android.provider.CalendarContract, authority
// com.android.calendar), which Robolectric lacks: in-memory SQLite, no recurrence.
package calendarprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

/**
 * Holds calendars and events in an in-memory database and answers the calendar, event insert
 * and instance queries the app makes. Each event is one instance spanning dtstart to dtend.
 *
 * <p>Registered by the starts and tests with
 * {@code Robolectric.setupContentProvider(CalendarStandInProvider.class, "com.android.calendar")};
 * the app's manifest does not declare it.
 */
public class CalendarStandInProvider extends ContentProvider {

    private static final String TABLE_CALENDARS = "Calendars";
    private static final String TABLE_EVENTS = "Events";
    /** A view with the Instances columns: one row per event, joined to its calendar. */
    private static final String VIEW_INSTANCES = "InstancesView";

    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int INSTANCES_WHEN = 3;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        URI_MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        // instances/when/<begin>/<end>, both in epoch milliseconds.
        URI_MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES_WHEN);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database that lives as long as this helper.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE_CALENDARS + " ("
                        + Calendars._ID + " INTEGER PRIMARY KEY, "
                        + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
                        + Calendars.VISIBLE + " INTEGER, "
                        + Calendars.CALENDAR_COLOR + " INTEGER)");
                db.execSQL("CREATE TABLE " + TABLE_EVENTS + " ("
                        + Events._ID + " INTEGER PRIMARY KEY, "
                        + Events.CALENDAR_ID + " INTEGER, "
                        + Events.TITLE + " TEXT, "
                        + Events.DESCRIPTION + " TEXT, "
                        + Events.EVENT_LOCATION + " TEXT, "
                        + Events.DTSTART + " INTEGER, "
                        + Events.DTEND + " INTEGER, "
                        + Events.ALL_DAY + " INTEGER, "
                        + Events.ORGANIZER + " TEXT)");
                // begin and end are quoted because they are SQL keywords.
                db.execSQL("CREATE VIEW " + VIEW_INSTANCES + " AS SELECT "
                        + "e." + Events._ID + " AS " + Instances._ID + ", "
                        + "e." + Events._ID + " AS " + Instances.EVENT_ID + ", "
                        + "e." + Events.DTSTART + " AS \"" + Instances.BEGIN + "\", "
                        + "e." + Events.DTEND + " AS \"" + Instances.END + "\", "
                        + "e." + Events.TITLE + " AS " + Instances.TITLE + ", "
                        + "e." + Events.DESCRIPTION + " AS " + Instances.DESCRIPTION + ", "
                        + "e." + Events.EVENT_LOCATION + " AS " + Instances.EVENT_LOCATION + ", "
                        + "c." + Calendars.CALENDAR_COLOR + " AS " + Instances.CALENDAR_COLOR + ", "
                        + "e." + Events.ORGANIZER + " AS " + Instances.ORGANIZER + ", "
                        + "e." + Events.ALL_DAY + " AS " + Instances.ALL_DAY + ", "
                        + "e." + Events.CALENDAR_ID + " AS " + Instances.CALENDAR_ID + ", "
                        + "c." + Calendars.VISIBLE + " AS " + Instances.VISIBLE
                        + " FROM " + TABLE_EVENTS + " e JOIN " + TABLE_CALENDARS + " c"
                        + " ON e." + Events.CALENDAR_ID + " = c." + Calendars._ID);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Only one version exists.
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case CALENDARS:
                return db.query(TABLE_CALENDARS, projection, selection, selectionArgs,
                        null, null, sortOrder);
            case INSTANCES_WHEN: {
                // Path: instances/when/<begin>/<end>.
                String windowBegin = uri.getPathSegments().get(2);
                String windowEnd = uri.getPathSegments().get(3);
                // An instance overlaps the window when it begins by the window's end and ends
                // at or after the window's begin. The caller's selection is kept as given.
                String where = "\"" + Instances.BEGIN + "\" <= CAST(? AS INTEGER) AND \""
                        + Instances.END + "\" >= CAST(? AS INTEGER)";
                if (selection != null) {
                    where += " AND (" + selection + ")";
                }
                // The app's instance selections take no arguments of their own.
                String[] args = {windowEnd, windowBegin};
                return db.query(VIEW_INSTANCES, projection, where, args, null, null, sortOrder);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (URI_MATCHER.match(uri)) {
            case CALENDARS:
                table = TABLE_CALENDARS;
                break;
            case EVENTS:
                table = TABLE_EVENTS;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = helper.getWritableDatabase().insert(table, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Nothing updates calendar data. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** Nothing deletes calendar data. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
