// Stands in for EverythingMe's "easy content providers" library (not served): one row of the platform calendar
// provider's events table, with the fields the app reads.
package me.everything.providers.android.calendar;

public class Event {
    public long id;
    public String title;
    public long dTStart;
    public long lastDate;
    public String eventLocation;
    public String accountName;
    public boolean deleted;

    @Override
    public String toString() {
        return "Event{id=" + id + ", title=" + title + ", accountName=" + accountName + ", deleted=" + deleted + "}";
    }
}
