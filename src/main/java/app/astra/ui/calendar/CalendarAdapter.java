/*
 * Defines how the app reads and changes calendar events through a Context. connect reports whether
 * the calendar can be used, listEvents returns the events inside a time window, and create, update
 * and delete report success as a boolean. CalendarEvent is the mutable record passed in both
 * directions.
 */
package app.astra.ui.calendar;

import android.content.Context;

import java.util.List;

/**
 * Adapter abstraction for interfacing with calendars.
 */
public interface CalendarAdapter {
    
    /**
     * The id is kept as a String, so an implementation with numeric ids must convert it in both
     * directions.
     */
    class CalendarEvent {
        public String id;
        public String title;
        public String description;
        public String location;
        public long start;
        public long end;
        public int color;
        public boolean allDay;

        public CalendarEvent(String id, String title, String description, String location, long start, long end, int color, boolean allDay) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.location = location;
            this.start = start;
            this.end = end;
            this.color = color;
            this.allDay = allDay;
        }
    }

    boolean connect(Context context);
    List<CalendarEvent> listEvents(Context context, long startMillis, long endMillis);
    boolean createEvent(Context context, CalendarEvent event);
    boolean updateEvent(Context context, CalendarEvent event);
    boolean deleteEvent(Context context, String eventId);
}
