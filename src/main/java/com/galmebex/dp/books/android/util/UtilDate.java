/*
 * Converts between Date objects, epoch seconds and formatted strings, and measures the gap between
 * two dates in whole days or in seconds. Every method is static and builds a new SimpleDateFormat
 * on each call, so calls share no formatter state.
 */
package com.galmebex.dp.books.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilDate {
	
	private static UtilDate ourInstance = new UtilDate();
	public static UtilDate getInstance() {
		return ourInstance;
	}
	private UtilDate() {}
	
	public static long getUnixTime(Date date) {
		// Integer division drops the milliseconds, so 1500 ms gives 1 second.
		return date.getTime()/1000;
	}
	public static String formatDateAs(String format) {
		return formatDateAs(format, new Date());
	}
	public static String formatDateAs(String format, Date datetime) {
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(datetime);
	}
	public static Date parseDate(String format, String raw) {
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		Date date = null;
		try {
			// If parsing fails, the stack trace is logged and null is returned, so callers must
			// check for null.
			date = formatter.parse(raw);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	public static int getDiffBetweenDates(Date newer, Date older) {
		// Divides the difference in seconds by 86400 and truncates toward zero, so 90000 seconds
		// gives 1 day, and a newer that is earlier than older gives a negative count.
		return (int) ((getUnixTime(newer) - getUnixTime(older)) / (24*60*60));
	}
	
	public static long getDiffBetweenDatesSeconds(Date newer, Date older) {
		return getUnixTime(newer) - getUnixTime(older);
	}
	public static Date getDate(long timestamp) {
		// Reverses getUnixTime, but any milliseconds that getUnixTime dropped stay lost, so the
		// result always falls on a whole second.
		return new Date(timestamp * 1000L);
	}
}
