/*
 * Holds the details of one host alert, passed in as raw values through a single constructor and
 * afterwards only read. Three timestamps are turned once, at construction, into Date objects and
 * display strings formatted with the device's date and time formats taken from the main
 * controller's context. The string getters for those times never return null.
 */
package com.mivilin.ignition.android.model;

import android.content.Context;

import app.controller.MainController;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * Stores the details of one host alert.
 */
@SuppressWarnings("serial")
public class HostAlertDetails implements Serializable {
    public HostAlertDetails() {
    }
    
    /**
     * Timestamps are milliseconds since the epoch; zero or negative means no such event, leaving
     * its Date and string null so the matching getter returns an empty string.
     */
    public HostAlertDetails(long id, long hostID, String type, String groupName, String hostDescription, String eventName,
            String alertPackage, long createTimestamp, long returnToNormalTimestamp, long acknowledgedAtTimestamp, String acknowledgedBy,
            String ticketNumber, String alertDetail, boolean selfHealing) {
        this.id = id;
        this.hostId = hostID;
        this.type = type;
        this.groupName = groupName;
        this.hostDescription = hostDescription;
        this.eventName = eventName;
        this.alertPackage = alertPackage;

        Context ctx = MainController.getInstance().getContext(); 
        
        // The name is fully qualified because java.text.DateFormat is imported under the same
        // simple name. The returned formats follow the device's locale and time settings.
        // Without a context no formats are built; the strings below then stay empty.
        DateFormat dateFormat = (ctx != null) ? android.text.format.DateFormat.getDateFormat(ctx) : null;
        DateFormat timeFormat = (ctx != null) ? android.text.format.DateFormat.getTimeFormat(ctx) : null;
        
        if (createTimestamp > 0) {
            this.createDate = new Date(createTimestamp);
            // Each string is the date text, one space, then the time text, both in the device's
            // format.
            this.createDateString = (ctx != null) ? dateFormat.format(this.createDate) + " " + timeFormat.format(this.createDate) : "";
        }
        
        // The three timestamps are checked independently, so any subset of them can be present.
        if (returnToNormalTimestamp > 0) {
            this.returnToNormalDate = new Date(returnToNormalTimestamp);
            this.returnToNormalString = (ctx != null) ? dateFormat.format(this.returnToNormalDate) + " " + timeFormat.format(this.returnToNormalDate) : "";
        }
        
        if (acknowledgedAtTimestamp > 0) {
            this.acknowledgedAt = new Date(acknowledgedAtTimestamp);
            this.acknowledgedAtString = (ctx != null) ? dateFormat.format(this.acknowledgedAt) + " " + timeFormat.format(this.acknowledgedAt): "";
        }
        
        this.acknowledgedBy = acknowledgedBy;
        this.ticketNumber = ticketNumber;
        this.alertDetail = alertDetail;        
        this.selfHealing = selfHealing;
    }

    public long getID() {
        return this.id;
    }

    public String getHostDescription() {
        return this.hostDescription;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public String getType() {
        return this.type;
    }

    public String getEventName() {
        return this.eventName;
    }

    public String getAlertPackage() {
        return alertPackage;
    }

    public long getHostID() {
        return this.hostId;
    }
    
    /**
     * Empty when the timestamp was not positive or no Context was available; the same holds for
     * the return-to-normal and acknowledged strings.
     */
    public String getCreateDateString() {
        return this.createDateString != null ? this.createDateString : "";
    }

    public String getReturnToNormalAtString() {
        return this.returnToNormalString != null ? this.returnToNormalString : "";
    }

    public String getAcknowledgedAtString() {
        return this.acknowledgedAtString != null ? this.acknowledgedAtString : "";
    }
    
    public String getAcknowledgedBy() {
        return acknowledgedBy;
    }

    public String getTicketNumber() {
        return this.ticketNumber;
    }
    
    public String getAlertDetail() {
        return this.alertDetail;
    }

    public boolean isSelfHealing() {
        return this.selfHealing;
    }

    private long id;
    private long hostId;
    private String type;    
    private String groupName;
    private String hostDescription;
    private String eventName;
    private String alertPackage;
    
    private String ticketNumber;
    private String acknowledgedBy;
    private String alertDetail;
    private boolean selfHealing;

    // date and time to display
    private Date createDate = null;
    /**
     * Formatted once in the constructor, so later changes to the device's locale or time settings
     * do not show up here.
     */
    private String createDateString = null;

    private Date returnToNormalDate = null;
    private String returnToNormalString = null;
    
    private Date acknowledgedAt = null;
    private String acknowledgedAtString = null;
}
