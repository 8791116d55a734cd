package com.alrero.unltd.mk.projectmarko.model;

/**
 * The task the watch sends to the phone on "/create_task", as JSON: its text and the picks made
 * for it, with "" for a pick left out.
 */
public class TaskSummary {

    private String text;
    private String location;
    private String date;
    private String time;
    private String share;

    public TaskSummary(String text, String location, String date, String time, String share) {
        this.text = text;
        this.location = location;
        this.date = date;
        this.time = time;
        this.share = share;
    }

    public String getText() {
        return text;
    }

    public String getLocation() {
        return location;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getShare() {
        return share;
    }
}
