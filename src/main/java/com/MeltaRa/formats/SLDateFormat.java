/*
 * A SimpleDateFormat fixed to the US locale, with DATE_FORMAT_SCAN as the default pattern. It adds
 * helpers that take epoch milliseconds: one for plain formatting, one for relative "cute" display
 * through DateUtils, and a parser that never fails.
 */
package com.MeltaRa.formats;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Act as a wrapper class of SimpleDateFormat
 */
public class SLDateFormat extends SimpleDateFormat 
{	
	private static final String DATE_FORMAT_SCAN =				"dd MMM yyyy HH:mm z";
	public static final String DATE_FORMAT_LIVE_FEED =			"MMM/dd/yyyy HH:mm:ss z";

	public SLDateFormat()
	{
		super(DATE_FORMAT_SCAN, Locale.US);
	}
	
	public SLDateFormat(String format)
	{
		super(format, Locale.US);
	}
	
	public String format(long timemills)
	{
		Date date = new Date(timemills);
		return format(date);
	}
	
	public String formatCuteTime(Context context, long timemills) 
	{
		return formatCuteTime(context, timemills, false);
	}
	
	public String formatCuteTime(Context context, long timemills, boolean enable_seconds) 
	{
		String s;
		long now = System.currentTimeMillis();		
		// The absolute difference makes times in the future use the same ranges as times in the
		// past.
		long diff = Math.abs( now - timemills);
		// Under a day, the result is a relative span such as "5 minutes ago", at second or minute
		// granularity; under a week, it is a relative date and time; beyond that, it is an
		// absolute abbreviated date and time joined by ", ".
		if ( diff < DateUtils.DAY_IN_MILLIS) {
			if (enable_seconds) {
				s = DateUtils.getRelativeTimeSpanString(timemills, now, DateUtils.SECOND_IN_MILLIS).toString();	
			}
			else {
				s = DateUtils.getRelativeTimeSpanString(timemills, now, DateUtils.MINUTE_IN_MILLIS).toString();	
			}
		}
		else if( diff < DateUtils.WEEK_IN_MILLIS) {
			s = DateUtils.getRelativeDateTimeString(context, timemills,
					DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
		}
		else {
			String dateString = 
				DateUtils.formatDateTime(context, timemills,
						DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString();			
			String timeString = DateUtils.formatDateTime(context, timemills, DateUtils.FORMAT_SHOW_TIME).toString();
			s = dateString + ", " + timeString;
		}
		return s;
	}
	
	public long parseDateString(String string)
	{
		ParsePosition pos = new ParsePosition(0);
		// The position-based parse returns null instead of throwing; when that happens, the
		// current time is returned, so a bad string cannot be told apart from "now".
		Date date = parse(string, pos);
		long ret = date != null ? date.getTime() : System.currentTimeMillis();
		return ret;		
	}
}
