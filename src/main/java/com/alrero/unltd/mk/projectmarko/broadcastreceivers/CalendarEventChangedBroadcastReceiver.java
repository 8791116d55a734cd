/*
 * Mirrors device calendar events into tasks whenever a calendar-change broadcast arrives and the
 * import preference is on. Each calendar is read through CalendarProvider, skipping those whose
 * name contains Birthdays, Holidays, Contacts or Phone. Every event's start time is turned into a
 * reminder 35 minutes earlier. The event is then matched to a task by the key accountName_eventId:
 * deleted events complete their task, and live events either create a new task or overwrite the
 * text and reminder of the existing one. All writes go through TaskManager.
 */
package com.alrero.unltd.mk.projectmarko.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alrero.unltd.mk.projectmarko.dao.TaskManager;
import com.alrero.unltd.mk.projectmarko.model.Task;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.everything.providers.android.calendar.CalendarProvider;
import me.everything.providers.android.calendar.Event;

import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.MarkoDatabaseHelper;

public class CalendarEventChangedBroadcastReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("calendar in onReceive");
        // The sync runs only when the user has turned on calendar import.
        if (AppPreferences.getInstance(context).isImportCalendarEvents()) {
            try {
                syncCalendarEvents(context);
            }catch (NoSuchFieldError e){
                Logger.log("Calendar integration noSuchFieldError catched in CalendarEventChangedBroadcastReceiver inOnReceive " +
                    "error = " + e.getMessage());
            }catch (Exception e){
                Logger.log("Calendar integration Exception catched in CalendarEventChangedBroadcastReceiver inOnReceive " +
                        "error = " + e.getMessage());
            }
            Logger.log("calendar after get tasks");
        }

    }

    /**
     * Formats in the device's default time zone; getReminderDateTime parses the result back
     * together with millisToDateString.
     */
    private String millisToTimeString(long millis) {
        DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date(millis);
        Logger.log("time in millisToString " + formatter.format(date));
        return formatter.format(date);
    }

    private String millisToDateString(long millis) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(millis);
        return formatter.format(date);
    }

    private Long getCurrentMillis() {
        Date date = new Date();
        long millis = date.getTime();
        return millis;
    }

    /**
     * Joins the date and time, moves the result 35 minutes earlier and returns "yyyy-MM-dd
     * H:mm:00". A 10:20:00 start gives 9:45:00, and 00:10 gives 23:35:00 on the previous day. On a
     * parse failure the inputs come back unchanged.
     */
    private String getReminderDateTime(String time, String date) {
        String newDate = date;
        String newTime = time;
        Logger.log("timeMinusThirtyFiveMin");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String reminderDate = newDate + " " + newTime;
        long milliseconds = 0;
        try {
            Date d = dateFormat.parse(reminderDate);
            milliseconds = d.getTime(); // get 35 mins before event time
            milliseconds = milliseconds - (60 * 35 * 1000);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(milliseconds);
            // Month, day and minute are zero-padded; the hour is not, and the seconds are always
            // 00.
            String month = c.get(Calendar.MONTH) + 1 < 10 ? "0" + (c.get(Calendar.MONTH) + 1) : "" + (c.get(Calendar
                    .MONTH) + 1);
            String day = c.get(Calendar.DATE) < 10 ? "0" + c.get(Calendar.DATE) : "" + c.get(Calendar.DAY_OF_MONTH);
            String minutes = c.get(Calendar.MINUTE) < 10 ? "0" + c.get(Calendar.MINUTE) : "" + c.get(Calendar.MINUTE);
            String hours = c.get(Calendar.HOUR_OF_DAY) + "";
            newDate = c.get(Calendar.YEAR) + "-" + month + "-" + day;
            newTime = hours + ":" + minutes + ":00";
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Logger.log("date " + newDate);
        Logger.log("time " + newTime);
        return newDate + " " + newTime;
    }

    /**
     * Reads every calendar and its events, and saves or completes tasks one event at a time.
     */
    private void syncCalendarEvents(Context c){
        CalendarProvider calendarProvider = new CalendarProvider(c);

        List<me.everything.providers.android.calendar.Calendar> calendars = calendarProvider.getCalendars().getList();
        for (int i = 0; i < calendars.size(); i++) {
            me.everything.providers.android.calendar.Calendar calendar = calendars.get(i);
            if (calendar.name != null) {
                // A calendar with a null name is never skipped.
                if (calendar.name.contains("Birthdays") || calendar.name.contains("Holidays") || calendar.name.contains
                        ("Contacts") || calendar.name.contains("Phone")) continue;
            }
            List<Event> events = calendarProvider.getEvents(calendars.get(i).id).getList();
            if (!events.isEmpty()) {
                for (int j = 0; j < events.size(); j++) {
                    Event event = events.get(j);
                    Logger.log("event in changedBroadcastReceiver " + event);
                    String title = event.title;
                    // The date and time both come from dTStart.
                    String dateTimeStr = getReminderDateTime(millisToTimeString(event.dTStart),
                            millisToDateString(event.dTStart));
                    // The first part is the date and the second the time, matching the single
                    // space inserted by getReminderDateTime.
                    String[] arr = dateTimeStr.split(" ");
                    String dateReminder = arr[0];
                    String timeReminder = arr[1];
                    String place = event.eventLocation;
                    Long eventId = event.id;
                    Task taskFromDb = MarkoDatabaseHelper.getInstance(c).getTaskDao().getTaskByCalendarId
                            (event.accountName + "_" + eventId);
                    // A deleted event completes its task unless the status is already 4. Otherwise
                    // only events that are not deleted and whose lastDate is now or later, or that
                    // repeat for ever (no lastDate, 0), create or update a task.
                    if (event.deleted && taskFromDb != null && taskFromDb.getStatus() != 4) {
                        TaskManager.startCompleteTask(c, taskFromDb.getId());
                        Logger.log("event deleted " + taskFromDb);
                    }else if(!event.deleted && (event.lastDate == 0 || event.lastDate >= getCurrentMillis())) {
                        Logger.log("task id in eventchangedbroadcastreceiver " + eventId);
                        if (title != null && title.length() > 0) {
                            if (taskFromDb == null) {
                                Logger.log("taskFromDB is null");
                                // Marked as a calendar event with no place or recurrence; only the
                                // title, reminder date and time come from the event.
                                Task taskFromEvent = new Task(title, 0, 1, 200);
                                if (timeReminder != null) {
                                    taskFromEvent.setTimeReminder(timeReminder);
                                } else {
                                    taskFromEvent.setTimeReminder(null);
                                }
                                if (dateReminder != null) {
                                    taskFromEvent.setDateReminder(dateReminder);
                                } else {
                                    taskFromEvent.setDateReminder(null);
                                }
                                taskFromEvent.setRecurrentReminder(null);
                                taskFromEvent.setRecurringTimeMillis(0L);
                                taskFromEvent.setPlace(null);
                                taskFromEvent.setPlaceType(null);
                                taskFromEvent.setGoogleCalendarEvent(1);
                                taskFromEvent.setCalendarId(event.accountName + "_" + eventId);
                                TaskManager.startSaveTask(c, taskFromEvent);
                            } else {
                                // Only the text and the reminder date and time are replaced;
                                // status, place and recurrence stay as stored.
                                Logger.log("taskFromDb is not null " + taskFromDb);
                                Logger.log("taskFromDb status " + taskFromDb.getStatus());
                                taskFromDb.setText(title);
                                if (timeReminder != null) {
                                    taskFromDb.setTimeReminder(timeReminder);
                                } else {
                                    taskFromDb.setTimeReminder(null);
                                }
                                if (dateReminder != null) {
                                    taskFromDb.setDateReminder(dateReminder);
                                } else {
                                    taskFromDb.setDateReminder(null);
                                }
                                TaskManager.startSaveTask(c, taskFromDb);
                            }
                        }
                    }
                }
            }
        }

    }
}
