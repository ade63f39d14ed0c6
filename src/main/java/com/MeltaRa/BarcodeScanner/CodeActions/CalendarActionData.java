/*
 * Holds a calendar event read from property nodes: summary, location and attendee as text, and
 * start and end as Dates built in UTC from the yr, mon, dat, hr and min attributes. Parsing passes
 * true so that date properties with an empty body still reach processXmlProperty.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class CalendarActionData extends ActionData {
	// Node properties
	private static final String XML_PROP_CALENDAR_SUMMARY    = "summary";
	private static final String XML_PROP_CALENDAR_START_TIME = "startdate";
	private static final String XML_PROP_CALENDAR_END_TIME   = "enddate";
	private static final String XML_PROP_CALENDAR_LOCATION   = "location";
	private static final String XML_PROP_CALENDAR_ATTENDEE   = "attendee";
	
	
	/**
	 * Text fields start as empty strings, so their getters never return null. The dates stay null
	 * when they are absent or cannot be parsed.
	 */
	private String summary = "", location = "", attendee = "";
	private Date enddate, startdate;
	
	
	public CalendarActionData(NodeList properties) {
		this.actionType = ACTION_TYPE_CALENDAR;
		this.parseXmlProperties(properties, true);
	}
	
	public String getCalendarSummary() {
		return summary;
	}

	/**
	 * Null when the startdate property is absent or any of its five attributes is missing or not a
	 * number.
	 */
	public Date getStartDateTime() {
		return startdate;
	}
	
	public Date getEndDateTime() {
		return enddate;
	}

	public String getLocation() {
		return location;
	}

	public String getAttendee() {
		return attendee;
	}

	@Override
	protected void processXmlProperty(NamedNodeMap attributes, String name, String value) {
		if (XML_PROP_CALENDAR_SUMMARY.equals(name)) {
			this.summary = value;
		}
		else if (XML_PROP_CALENDAR_START_TIME.equals(name)) {
			// A missing attribute throws NullPointerException and a non-numeric one throws
			// NumberFormatException. Both are caught, leaving startdate unchanged.
			try {
				int yr = Integer.parseInt(attributes.getNamedItem("yr").getNodeValue());
				int mo = Integer.parseInt(attributes.getNamedItem("mon").getNodeValue());
				int dy = Integer.parseInt(attributes.getNamedItem("dat").getNodeValue());
				int hr = Integer.parseInt(attributes.getNamedItem("hr").getNodeValue());
				int mn = Integer.parseInt(attributes.getNamedItem("min").getNodeValue());
				
				// The lenient Calendar rolls out-of-range values over, so mon=13 lands in January
				// of the following year.
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// Calendar months are 0-11, so shift the 1-12 month down by one
				c.set(yr, mo - 1, dy, hr, mn, 0);
				this.startdate = c.getTime();
			}
			catch (Exception e) {
				// Do nothing, assume the start date wasn't provided
			}
		}
		else if (XML_PROP_CALENDAR_END_TIME.equals(name)) {
			// Parsed the same way as the start date. A later enddate property overwrites an
			// earlier one.
			try {
				int yr = Integer.parseInt(attributes.getNamedItem("yr").getNodeValue());
				int mo = Integer.parseInt(attributes.getNamedItem("mon").getNodeValue());
				int dy = Integer.parseInt(attributes.getNamedItem("dat").getNodeValue());
				int hr = Integer.parseInt(attributes.getNamedItem("hr").getNodeValue());
				int mn = Integer.parseInt(attributes.getNamedItem("min").getNodeValue());
				
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// Calendar months are 0-11, so shift the 1-12 month down by one
				c.set(yr, mo - 1, dy, hr, mn, 0);
				this.enddate = c.getTime();
			}
			catch (Exception e) {
				// Do nothing, assume the end date wasn't provided
			}
		}
		else if (XML_PROP_CALENDAR_LOCATION.equals(name)) {
			this.location = value;
		}
		else if (XML_PROP_CALENDAR_ATTENDEE.equals(name)) {
			this.attendee = value;
		}
	}
}
