/*
 * Holds one alert entry with an id, event name, description and optional timestamp, and formats
 * the date and time text once, when it is built, using the device's formats.
 */
package com.mivilin.ignition.android.model;

import android.content.Context;
import android.text.format.DateFormat;

import app.controller.MainController;

import java.io.Serializable;
import java.util.Date;

/**
 * The class that can store one host alert item.
 */
@SuppressWarnings("serial")
public class HostAlert implements Serializable {
    public HostAlert() {    
    }

    /**
     * A timestamp of 0 leaves the date and both strings null; with no Context both strings become
     * empty.
     */
    public HostAlert(long id, String eventName, long timeStamp, String description) {
        this.id = id;
        this.eventName = eventName;
        if (timeStamp != 0) {
            this.date = new Date(timeStamp);
            
            Context ctx = MainController.getInstance().getContext();
            
            dateString = (ctx != null) ? DateFormat.getDateFormat(ctx).format(this.date) : "";
            timeString = (ctx != null) ? DateFormat.getTimeFormat(ctx).format(this.date) : "";
        }
        this.description = description;
    }

    public long getID() {
        return this.id;
    }

    public String getEventName() {
        return this.eventName;
    }

    public Date getDate() {
        return this.date;
    }

    public String getDateString() {
        return (dateString != null) ? dateString : "";
    }

    public String getTimeString() {
        return (timeString != null) ? timeString : "";
    }

    /**
     * Returns "" unless both strings exist; with a timestamp but no Context it returns a single
     * space.
     */
    public String getDateTimeString() {
        if ((dateString != null) && (timeString != null)) {
            return dateString + " " + timeString;
        }

        return "";
    }

    public String getDescription() {
        return this.description;
    }

    private long id;
    private String eventName;
    private Date date = null;
    private String dateString = null;
    private String timeString = null;
    private String description;
}
