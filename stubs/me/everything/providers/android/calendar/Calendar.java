// Stands in for EverythingMe's "easy content providers" library (not served): one row of the platform calendar
// provider's calendars table, with the fields the app reads.
package me.everything.providers.android.calendar;

public class Calendar {
    public long id;
    public String name;
    public String ownerAccount;
}
