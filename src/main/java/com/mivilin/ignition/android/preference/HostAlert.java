/*
 * Holds one host alert: id, event name, description and an optional timestamp. The constructor
 * formats a nonzero timestamp once into text, using the device's date and time formats joined by a
 * space. A zero timestamp or a missing Android context leaves no text, and getDateString then
 * returns an empty string.
 */
package com.mivilin.ignition.android.preference;

import android.content.Context;

import com.mivilin.ignition.android.AppContext;

import java.io.Serializable;
import java.util.Date;

/**
 * Holds data on an alert occured on a host.
 */
public class HostAlert implements Serializable {

	private Date date = null;
	private String dateString = null;
	private long id;
	private String eventName;
	private String description;

	public HostAlert() {

	}

	public HostAlert(long anId, String aEventName, long aDate, String aDescription) {
		id = anId;
		eventName = aEventName;
		// Zero means no date: date and dateString then stay null.
		if (aDate != 0) {
			date = new Date(aDate);
			Context ctx = AppContext.getInstance().getContext();
			dateString = ctx != null ? android.text.format.DateFormat.getDateFormat(ctx).format(date) + " " + android.text.format.DateFormat.getTimeFormat(ctx).format(date) : "";
		}
		description = aDescription;
	}

	public String getDateString() {
		return dateString != null ? dateString : "";
	}

	public String getDescription() {
		return description;
	}

	public String getEventName() {
		return eventName;
	}

	public long getID() {
		return id;
	}

} // end of HostAlert
