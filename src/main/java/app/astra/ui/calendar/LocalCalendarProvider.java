/*
 * Implements CalendarAdapter on the device calendar provider through ContentResolver queries.
 * Reads require READ_CALENDAR, which connect checks. Each write method checks WRITE_CALENDAR on
 * its own. Every method catches failures, logs them, and answers with an empty list or false
 * instead of throwing.
 */
package app.astra.ui.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class LocalCalendarProvider implements CalendarAdapter {
    private static final String TAG = "LocalCalendarProvider";

    @Override
    public boolean connect(Context context) {
        // Checks only the read permission. Write permission is checked separately in each write
        // method, so a true result here does not mean writes will succeed.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public List<CalendarEvent> listEvents(Context context, long startMillis, long endMillis) {
        List<CalendarEvent> events = new ArrayList<>();
        // Without read permission the result is an empty list, which callers cannot tell apart
        // from a window that has no events.
        if (!connect(context)) {
            Log.w(TAG, "No READ_CALENDAR permission");
            return events;
        }

        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // Appending the start and then the end millis to the Instances URI selects the
            // occurrences inside that window. The Instances table has one row per occurrence, so a
            // recurring event appears several times with the same id.
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, startMillis);
            ContentUris.appendId(builder, endMillis);

            String[] projection = new String[]{
                    CalendarContract.Instances.EVENT_ID,
                    CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.DESCRIPTION,
                    CalendarContract.Instances.EVENT_LOCATION,
                    CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END,
                    CalendarContract.Instances.EVENT_COLOR,
                    CalendarContract.Instances.ALL_DAY
            };

            cursor = cr.query(builder.build(), projection, null, null, CalendarContract.Instances.BEGIN + " ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Columns are read by position, so reordering the projection above would shift
                    // every read below.
                    String id = String.valueOf(cursor.getLong(0));
                    String title = cursor.getString(1);
                    String desc = cursor.getString(2);
                    String loc = cursor.getString(3);
                    long start = cursor.getLong(4);
                    long end = cursor.getLong(5);
                    int color = cursor.getInt(6);
                    // The provider stores all-day as an integer flag, and any nonzero value counts
                    // as true.
                    boolean allDay = cursor.getInt(7) != 0;

                    events.add(new CalendarEvent(id, title, desc, loc, start, end, color, allDay));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error listing events", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return events;
    }

    /**
     * Returns the first calendar, in provider order, whose access level is at least contributor.
     * If no calendar qualifies or the query fails, it returns 1.
     */
    private long getPrimaryCalendarId(Context context) {
        String[] projection = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    int access = cursor.getInt(1);
                    if (access >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
                        return id;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error querying writeable calendar ID", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return 1; // fallback
    }

    @Override
    public boolean createEvent(Context context, CalendarEvent event) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, event.start);
            values.put(CalendarContract.Events.DTEND, event.end);
            values.put(CalendarContract.Events.TITLE, event.title);
            values.put(CalendarContract.Events.DESCRIPTION, event.description);
            values.put(CalendarContract.Events.EVENT_LOCATION, event.location);
            // The calendar is looked up on every insert rather than cached.
            values.put(CalendarContract.Events.CALENDAR_ID, getPrimaryCalendarId(context));
            // The insert also carries the device's default time zone ID; the provider requires a
            // time zone when an event is created.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());

            // A null URI from the insert means the provider rejected the row, so the method
            // reports false.
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            return uri != null;
        } catch (Exception e) {
            Log.e(TAG, "Error creating event", e);
        }
        return false;
    }

    @Override
    public boolean updateEvent(Context context, CalendarEvent event) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.TITLE, event.title);
            values.put(CalendarContract.Events.DESCRIPTION, event.description);
            values.put(CalendarContract.Events.EVENT_LOCATION, event.location);
            // Only these five fields are written on update. Calendar, time zone, color and all-day
            // flag stay as they were.
            values.put(CalendarContract.Events.DTSTART, event.start);
            values.put(CalendarContract.Events.DTEND, event.end);

            // An id that is not numeric makes parseLong throw. The catch below turns that into
            // false.
            Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(event.id));
            int rows = cr.update(updateUri, values, null, null);
            return rows > 0;
        } catch (Exception e) {
            Log.e(TAG, "Error updating event", e);
        }
        return false;
    }

    @Override
    public boolean deleteEvent(Context context, String eventId) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            ContentResolver cr = context.getContentResolver();
            Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(eventId));
            // Zero deleted rows, for example when the id no longer exists, also yields false.
            int rows = cr.delete(deleteUri, null, null);
            return rows > 0;
        } catch (Exception e) {
            Log.e(TAG, "Error deleting event", e);
        }
        return false;
    }
}
