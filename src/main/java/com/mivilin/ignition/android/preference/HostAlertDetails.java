/*
 * Carries the full details of one alert for display: ids, type, group and host, event and package,
 * acknowledger, ticket reference, detail text and a self-healing flag. The constructor turns each
 * of three epoch-millisecond timestamps into a Date plus display text, using the device's date
 * format and time format joined by a space. The string getters return an empty string for any text
 * that was never built, while the other getters return the stored values as they are.
 */
package com.mivilin.ignition.android.preference;

import android.content.Context;

import com.mivilin.ignition.android.AppContext;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

public class HostAlertDetails  implements Serializable {
	
	private long id;
	private long hostId;
	private String type;
	private String groupName;
	private String hostDescription;
	private String eventName;
	private String alertPackage;
	
	private Date createDate = null;
	private String createDateString = null;
	private Date returnToNormalAt = null;
	private String returnToNormalAtString = null;
	private Date acknowledgedAt = null;
	private String acknowledgedAtString = null;

	private String acknowledgedBy;
	
	private String ticketNumber;
	private String alertDetail;
	
	private boolean selfHealing;
	
	
	
	public HostAlertDetails() {

	}
	
	public HostAlertDetails(long anId, long aHostId, String aType, String aGroupName,
			String aHostDescription, String aEventName, String aPackage,
			long aCreateDateLong, long aNormalAtLong,
			long aAcknowledgedAtLong, String anAcknowledgedBy,
			String aTicketNumber, String aDetail, boolean aSelfHealing) {
				
		id = anId;
		hostId = aHostId;
		type = aType;
		groupName = aGroupName;
		hostDescription = aHostDescription;
		eventName = aEventName;
		alertPackage = aPackage;
		
		// The formatters are fetched before any check on ctx. Each timestamp's text is built with
		// them only when ctx is non-null, otherwise it is an empty string.
		Context ctx = AppContext.getInstance().getContext();
		DateFormat df = android.text.format.DateFormat.getDateFormat(ctx);
		DateFormat dt = android.text.format.DateFormat.getTimeFormat(ctx);
		
		// A zero or negative value means the event has not happened, so the Date and its text stay
		// null. For example, an alert that is not yet acknowledged passes 0, and
		// getAcknowledgedAtString then returns "".
		if (aCreateDateLong > 0L) {
			createDate = new Date(aCreateDateLong);
			createDateString = ctx != null ? df.format(createDate) + " " + dt.format(createDate) : "";
		}
		
		if (aNormalAtLong > 0L) {
			returnToNormalAt = new Date(aNormalAtLong);
			returnToNormalAtString = ctx != null ? df.format(returnToNormalAt) + " " + dt.format(returnToNormalAt) : "";
		}

		if (aAcknowledgedAtLong > 0L) {
			acknowledgedAt = new Date(aAcknowledgedAtLong);
			acknowledgedAtString = ctx != null ? df.format(acknowledgedAt) + " " + dt.format(acknowledgedAt) : "";
		}
		
		acknowledgedBy = anAcknowledgedBy;
		ticketNumber = aTicketNumber;
		alertDetail = aDetail;
		selfHealing = aSelfHealing;
	}
	
	public String getAcknowledgedAtString() {return acknowledgedAtString != null ? acknowledgedAtString : "";}

	public String getAcknowledgedBy() {return acknowledgedBy;
	}
	
	public String getAlertDetail() {return alertDetail;
	}

	public String getAlertPackage() {return alertPackage;
	}

	public String getCreateDateString() {return createDateString != null ? createDateString : "";
	}

	public String getEventName() {return eventName;
	}
	
	public String getGroupName() {return groupName;
	}

	public String getHostDescription() {return hostDescription;
	}
	
	public long getHostID() {return hostId;
	}

	public long getID() {return id;
	}
	
	public String getReturnToNormalAtString() {return returnToNormalAtString != null ? returnToNormalAtString : "";
	}
	
	public String getTicketNumber() {return ticketNumber;
	}

	public String getType() {return type;
	}
	
	public boolean isSelfHealing() {return selfHealing;
	}

} // end of HostAlertDetails
