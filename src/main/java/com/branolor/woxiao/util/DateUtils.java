/*
 * Parses and formats dates with a new SimpleDateFormat on each call, so no formatter is shared
 * between threads. Each parsing method returns the current time instead of failing when the text
 * does not match. The two-argument string methods first turn a compact yyyyMMdd prefix into
 * yyyy-MM-dd before parsing.
 */
package com.branolor.woxiao.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	public static String getCurrentDateTime(String formatStr) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(formatStr);
		return sDateFormat.format(new java.util.Date());
	}

	public static Date getStringToDate(String sDate) {

		// A SimpleDateFormat built with no arguments uses the default locale's short date-time
		// pattern, so the accepted input depends on the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat();
		Date date;
		try {

			date = sdf.parse(sDate.trim());
		} catch (ParseException e) {
			e.printStackTrace();
			// Falls back to the current time, so callers cannot tell a failed parse from the
			// present moment.
			date = new Date();
		}
		return date;
	}

	public static Date getNowDate() {
		Calendar calendar = Calendar.getInstance();
		return calendar.getTime();
	}

	public static String getDateToString(Date date, String formatString) {
		SimpleDateFormat sdf = new SimpleDateFormat(formatString);
		return sdf.format(date);
	}

	public static Date getStringToShortDate(String sDate) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date;
		try {
			date = sdf.parse(sDate.trim());
		} catch (ParseException e) {
			// Same fallback as above, but without printing the stack trace.
			date = new Date();
		}
		return date;
	}

	public static Date getStringToDate(String sDate, String formatString) {

		String str;
		// A dash anywhere after the first character means the text is already separated. Otherwise
		// at least eight characters are needed or substring throws. Text shaped as "yyyyMMdd
		// HH:mm:ss" becomes "yyyy-MM-dd HH:mm:ss", with everything after index 8 appended
		// unchanged.
		if (sDate.indexOf("-") > 0) {
			str = sDate;
		} else {
			str = sDate.substring(0, 4) + "-";
			str += sDate.substring(4, 6) + "-";
			str += sDate.substring(6, 8);
			str += sDate.substring(8, sDate.length());
		}
		SimpleDateFormat sdf = new SimpleDateFormat(formatString);
		Date date;
		try {
			date = sdf.parse(str.trim());
		} catch (ParseException e) {
			e.printStackTrace();
			date = new Date();
		}
		return date;
	}

	public static String getDateToString(String sDate, String formatString) {

		String str;
		if (sDate.indexOf("-") > 0) {
			str = sDate;
		} else {
			str = sDate.substring(0, 4) + "-";
			str += sDate.substring(4, 6) + "-";
			str += sDate.substring(6, 8);
			str += sDate.substring(8, sDate.length());
		}
		SimpleDateFormat sdf = new SimpleDateFormat(formatString);
		String s;
		try {
			// Parsing and then formatting with the same pattern normalizes the text; for example,
			// a month written as 3 comes back as 03. On failure the current time is formatted
			// instead.
			s = sdf.format(sdf.parse(str));
		} catch (ParseException e) {
			e.printStackTrace();
			s = sdf.format(new Date());
		}
		return s;
	}
}
