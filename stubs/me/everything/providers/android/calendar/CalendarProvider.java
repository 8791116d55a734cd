// Stands in for EverythingMe's "easy content providers" library (not served): reads the calendars and their events
// from the platform calendar provider (CalendarContract) through the ContentResolver. No provider or no rows gives
// an empty list.
package me.everything.providers.android.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

import me.everything.providers.core.Data;

public class CalendarProvider {

    private final Context context;

    public CalendarProvider(Context context) {
        this.context = context;
    }

    public Data<Calendar> getCalendars() {
        List<Calendar> calendars = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME,
                        CalendarContract.Calendars.OWNER_ACCOUNT}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Calendar calendar = new Calendar();
                    calendar.id = cursor.getLong(0);
                    calendar.name = cursor.getString(1);
                    calendar.ownerAccount = cursor.getString(2);
                    calendars.add(calendar);
                }
            } finally {
                cursor.close();
            }
        }
        return new Data<>(calendars);
    }

    public Data<Event> getEvents(long calendarId) {
        List<Event> events = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
                        CalendarContract.Events.LAST_DATE, CalendarContract.Events.EVENT_LOCATION,
                        CalendarContract.Events.ACCOUNT_NAME, CalendarContract.Events.DELETED},
                CalendarContract.Events.CALENDAR_ID + " = ?", new String[]{String.valueOf(calendarId)}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Event event = new Event();
                    event.id = cursor.getLong(0);
                    event.title = cursor.getString(1);
                    event.dTStart = cursor.getLong(2);
                    event.lastDate = cursor.getLong(3);
                    event.eventLocation = cursor.getString(4);
                    event.accountName = cursor.getString(5);
                    event.deleted = cursor.getInt(6) != 0;
                    events.add(event);
                }
            } finally {
                cursor.close();
            }
        }
        return new Data<>(events);
    }
}
