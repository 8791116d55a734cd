/*
 * Holds a task as both the local database and the backend sync see it, with its reminder fields
 * kept as strings and parsed when asked for. getDate, getTime and getReminderDate all go through
 * the private parse helper, which turns a missing or unreadable string into null, so callers need
 * only a null check. Tasks sort by placeInList and are equal by local id alone. getExtras packs
 * the text and global id for the reminder alarms.
 */
package com.alrero.unltd.mk.projectmarko.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A to-do item with its reminders: a date and time, a recurrence, a single place or a kind of
 * place. Status 1 is open, 2 reserved and 4 completed. id is the local row id, globalId the
 * backend's; the other JSON names are those the backend's task sync uses.
 */
public class Task implements Comparable<Task> {
    /**
     * The short constructor leaves this at 0. It is the only basis of equals and hashCode.
     */
    private long id;
    /**
     * The backend id; getExtras hands it to the reminder receivers as a decimal string.
     */
    private long globalId;
    private String text;
    private int status;
    private int type;
    private int radius;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("updated_at")
    private String updatedAt;
    @SerializedName("created_by")
    private int createdBy;
    @SerializedName("reserved_by")
    private int reservedBy;
    @SerializedName("completed_by")
    private int completedBy;
    @SerializedName("to_be_updated")
    private boolean toBeUpdated;
    /** yyyy-MM-dd */
    @SerializedName("date_reminder")
    private String dateReminder;
    /** HH:mm:ss */
    @SerializedName("time_reminder")
    private String timeReminder;
    @SerializedName("recurrent_reminder")
    private String recurrentReminder;
    /** 0 when the task does not recur */
    @SerializedName("recurring_time_millis")
    private long recurringTimeMillis;
    /**
     * The position in the user's list; compareTo sorts on it in ascending order.
     */
    @SerializedName("place_in_list")
    private int placeInList;
    @SerializedName("imported_from_google_cal")
    private int googleCalendarEvent;
    @SerializedName("calendar_id")
    private String calendarId;
    /**
     * Neither constructor sets placeType or place, so they stay null until the setters attach
     * them.
     */
    private PlaceType placeType;
    private Place place;
    /**
     * Starts as an empty list so callers can add to it without a null check. setUsersOnTask
     * replaces the list itself.
     */
    private List<User> usersOnTask = new ArrayList<>();

    /**
     * Sets only the core fields. The ids, timestamps, reminders and sharing fields keep their
     * defaults of 0, false or null. Note that type comes before status here.
     */
    public Task(String text, int type, int status, int radius) {
        this.text = text;
        this.type = type;
        this.status = status;
        this.radius = radius;
    }

    /**
     * Rebuilds a stored task field by field. It delegates to the short constructor, passing type
     * and status in that constructor's order.
     */
    public Task(long id, String text, int status, int type, int radius, long recurringTimeMillis, String createdAt,
                String updatedAt, long globalId, int createdBy, int reservedBy, boolean toBeUpdated,
                String dateReminder, String timeReminder, String recurrentReminder, int completedBy, int placeInList,
                int googleCalendarEvent, String calendarId) {
        this(text, type, status, radius);
        this.id = id;
        this.recurringTimeMillis = recurringTimeMillis;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.globalId = globalId;
        this.createdBy = createdBy;
        this.reservedBy = reservedBy;
        this.toBeUpdated = toBeUpdated;
        this.dateReminder = dateReminder;
        this.timeReminder = timeReminder;
        this.recurrentReminder = recurrentReminder;
        this.completedBy = completedBy;
        this.placeInList = placeInList;
        this.googleCalendarEvent = googleCalendarEvent;
        this.calendarId = calendarId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getGlobalId() {
        return globalId;
    }

    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
    }

    public int getReservedBy() {
        return reservedBy;
    }

    public void setReservedBy(int reservedBy) {
        this.reservedBy = reservedBy;
    }

    public int getCompletedBy() {
        return completedBy;
    }

    public void setCompletedBy(int completedBy) {
        this.completedBy = completedBy;
    }

    public boolean isToBeUpdated() {
        return toBeUpdated;
    }

    public void setToBeUpdated(boolean toBeUpdated) {
        this.toBeUpdated = toBeUpdated;
    }

    public String getDateReminder() {
        return dateReminder;
    }

    /**
     * The reminder date, or null when there is none.
     */
    public Date getDate() {
        // Parses dateReminder as yyyy-MM-dd in the default time zone, which gives local midnight
        // at the start of that day.
        return parse("yyyy-MM-dd", dateReminder);
    }

    /**
     * The reminder date in the given format, or null when there is none.
     */
    public String getDateReminder(String format) {
        Date date = getDate();
        // Builds a fresh formatter on each call. format is a SimpleDateFormat pattern, so
        // dd.MM.yyyy, for example, reorders the stored date.
        return date == null ? null : new SimpleDateFormat(format).format(date);
    }

    public void setDateReminder(String dateReminder) {
        this.dateReminder = dateReminder;
    }

    public String getTimeReminder() {
        return timeReminder;
    }

    /**
     * The reminder time, or null when there is none.
     */
    public Date getTime() {
        // Parses timeReminder as HH:mm:ss. The date part of the result is the epoch day, so only
        // its time fields carry meaning.
        return parse("HH:mm:ss", timeReminder);
    }

    /**
     * The reminder time in the given format, or null when there is none.
     */
    public String getTimeReminder(String format) {
        Date time = getTime();
        // Formats only the time of day, so pattern HH:mm turns a stored 14:30:00 into 14:30.
        return time == null ? null : new SimpleDateFormat(format).format(time);
    }

    public void setTimeReminder(String timeReminder) {
        this.timeReminder = timeReminder;
    }

    /**
     * When the reminder is due, in local time: the reminder date at the reminder time, or at the
     * start of the day when no time is set. Null when no date is set.
     */
    public Date getReminderDate() {
        // The date is checked first, so an unreadable date is logged once and gives null before
        // any combined string is built.
        if (parse("yyyy-MM-dd", dateReminder) == null) {
            return null;
        }
        // The time string is only validated here. When it is missing or unreadable, 00:00:00 is
        // used instead, so the reminder falls at the start of the day.
        Date time = parse("HH:mm:ss", timeReminder);
        // Joins the raw strings and parses them together. A valid date with time 09:15:00 gives
        // that day at 09:15 local time.
        return parse("yyyy-MM-dd HH:mm:ss", dateReminder + " " + (time == null ? "00:00:00" : timeReminder));
    }

    public String getRecurrentReminder() {
        return recurrentReminder;
    }

    public void setRecurrentReminder(String recurrentReminder) {
        this.recurrentReminder = recurrentReminder;
    }

    public long getRecurringTimeMillis() {
        return recurringTimeMillis;
    }

    public void setRecurringTimeMillis(long recurringTimeMillis) {
        this.recurringTimeMillis = recurringTimeMillis;
    }

    public int getPlaceInList() {
        return placeInList;
    }

    public void setPlaceInList(int placeInList) {
        this.placeInList = placeInList;
    }

    /**
     * 1 when the task was imported from a calendar event.
     */
    public int isGoogleCalendarEvent() {
        return googleCalendarEvent;
    }

    public void setGoogleCalendarEvent(int googleCalendarEvent) {
        this.googleCalendarEvent = googleCalendarEvent;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public PlaceType getPlaceType() {
        return placeType;
    }

    public void setPlaceType(PlaceType placeType) {
        this.placeType = placeType;
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public List<User> getUsersOnTask() {
        return usersOnTask;
    }

    public void setUsersOnTask(List<User> usersOnTask) {
        this.usersOnTask = usersOnTask;
    }

    /**
     * What the reminder alarms hand to their receivers.
     */
    public Map<String, String> getExtras() {
        // Builds a fresh map on each call. globalId becomes its decimal string (42 becomes "42"),
        // and a null text is stored as null.
        Map<String, String> extras = new HashMap<>();
        extras.put("taskText", text);
        extras.put("globalId", "" + globalId);
        return extras;
    }

    /**
     * Shared by every reminder getter. A null value gives null without logging, while a string
     * that does not match the format is logged as a warning and also gives null.
     */
    private static Date parse(String format, String value) {
        if (value == null) {
            return null;
        }
        try {
            // SimpleDateFormat is not thread-safe, so a new one is made for each call. Parsing
            // uses the default locale and time zone.
            return new SimpleDateFormat(format).parse(value);
        } catch (ParseException e) {
            Log.w("Task", "Unreadable reminder " + value, e);
            return null;
        }
    }

    /**
     * Tasks are ordered by their place in the list.
     */
    @Override
    public int compareTo(Task another) {
        // Sorts by placeInList in ascending order: a task at 2 comes before one at 5 because 2 - 5
        // is negative. Equal positions compare as 0, even for different tasks.
        return placeInList - another.placeInList;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the local id only, so two tasks that both still have id 0 are equal;
        // hashCode follows the same id.
        return o instanceof Task && ((Task) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "Task{id=" + id + ", globalId=" + globalId + ", text='" + text + "', status=" + status + ", type="
                + type + ", radius=" + radius + ", dateReminder='" + dateReminder + "', timeReminder='"
                + timeReminder + "', recurringTimeMillis=" + recurringTimeMillis + ", placeType=" + placeType
                + ", place=" + place + ", usersOnTask=" + usersOnTask + '}';
    }
}
