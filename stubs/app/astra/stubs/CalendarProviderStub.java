/*
 * Routes each URI through the matcher to an in-memory SQLite database with one owner-access
 * calendar, an events table and an instances view.
 */
package app.astra.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Stand-in for the device's calendar provider (CalendarContract.AUTHORITY), which Robolectric
 * lacks. It keeps its rows in SQLite and serves only what LocalCalendarProvider calls: one owned
 * calendar, event insert, update and delete, and the instances that overlap a time range.
 */
public class CalendarProviderStub extends ContentProvider {

    private static final int CALENDARS = 1, EVENTS = 2, EVENT_ID = 3, INSTANCES = 4;
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        String a = CalendarContract.AUTHORITY;
        matcher.addURI(a, "calendars", CALENDARS);
        matcher.addURI(a, "events", EVENTS);
        matcher.addURI(a, "events/#", EVENT_ID);
        matcher.addURI(a, "instances/when/#/#", INSTANCES);
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_access_level INTEGER)");
                d.execSQL("INSERT INTO calendars (calendar_access_level) VALUES ("
                        + CalendarContract.Calendars.CAL_ACCESS_OWNER + ")");
                d.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                        + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                        + " eventTimezone TEXT, eventColor INTEGER, allDay INTEGER DEFAULT 0)");
                // Gives one instance per event with no recurrence expansion, unlike the Android
                // provider, which yields one instance per occurrence of a repeating event.
                d.execSQL("CREATE VIEW instances AS SELECT _id AS event_id, title, description, eventLocation,"
                        + " dtstart AS begin, dtend AS end, eventColor, allDay FROM events");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
            case CALENDARS:
                return db.query("calendars", projection, selection, selectionArgs, null, null, sortOrder);
            case INSTANCES:
                String begin = uri.getPathSegments().get(2);
                String end = uri.getPathSegments().get(3);
                return db.query("instances", projection, "begin <= ? AND end >= ?", new String[]{end, begin},
                        null, null, CalendarContract.Instances.BEGIN + " ASC");
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != EVENTS) throw new IllegalArgumentException("Unsupported URI: " + uri);
        // Values go in unchecked, unlike the Android provider, which rejects an event without a
        // start time or time zone.
        long id = db.insert("events", null, values);
        return id < 0 ? null : ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != EVENT_ID) throw new IllegalArgumentException("Unsupported URI: " + uri);
        return db.update("events", values, "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != EVENT_ID) throw new IllegalArgumentException("Unsupported URI: " + uri);
        return db.delete("events", "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
