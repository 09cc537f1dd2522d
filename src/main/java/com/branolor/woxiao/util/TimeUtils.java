/*
 * Formats timestamps for display, either with fixed patterns or as relative labels. getMessageTime
 * and getTimestamp compare today and the given date field by field: year, month and day of month,
 * each on its own. They pick a label from those differences; getMessageTime always appends HH:mm,
 * while getTimestamp returns only the label. The string variants first parse through DateUtils
 * with the yyyy-MM-dd HH:mm:ss pattern.
 */
package com.branolor.woxiao.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

	public static String getTime(long time) {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
		return format.format(new Date(time));
	}
	public static String getHourAndMin(long time) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return format.format(new Date(time));
	}

	public static Date getString2Date(String sdate) {
		return DateUtils.getStringToDate(sdate, "yyyy-MM-dd HH:mm:ss");
	}

	public static String getShortTime(String sdate) {
		// getStringToDate falls back to the current time when parsing fails, so unparseable input
		// shows as today's HH:mm.
		return TimeUtils.getTimestamp(DateUtils.getStringToDate(sdate, "yyyy-MM-dd HH:mm:ss"));
	}

	public static String getMessageTime(Date date) {
		SimpleDateFormat yearFormmat = new SimpleDateFormat("yyyy");
		SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd");

		Date today = new Date(System.currentTimeMillis());
		// Offsets are differences between single calendar fields, not elapsed time. If today is
		// the 1st and the date is the 28th of the previous month, monthOffset is 1 and the
		// full-date branch is taken.
		int yearOffset = Integer.valueOf(yearFormmat.format(today))
				- Integer.valueOf(yearFormmat.format(date));
		int monthOffset = Integer.valueOf(monthFormat.format(today))
				- Integer.valueOf(monthFormat.format(date));
		int dayOffset = Integer.valueOf(dayFormat.format(today))
				- Integer.valueOf(dayFormat.format(date));
		String result;
		if (yearOffset > 0) {
			SimpleDateFormat generalFormatter = new SimpleDateFormat(
					"yyyy/MM/dd");
			result = generalFormatter.format(date);
		} else if (monthOffset > 0) {
			SimpleDateFormat generalFormatter = new SimpleDateFormat(
					"yyyy/MM/dd");
			result = generalFormatter.format(date);
		} else if (dayOffset == 0) {
			result = "今天";
		} else if (dayOffset > 0 && dayOffset < 2) {
			result = "昨天";
		} else if (dayOffset > 1 && dayOffset < 7) {
			SimpleDateFormat generalFormatter = new SimpleDateFormat("EEEE");
			result = generalFormatter.format(date);
		} else {
			SimpleDateFormat generalFormatter = new SimpleDateFormat(
					"yyyy/MM/dd");
			result = generalFormatter.format(date);
		}
		// Every branch gets the time appended; for example, today the 10th and a date on the 9th
		// at 20:15 gives "昨天 20:15".
		result += " ";
		SimpleDateFormat generalFormatter = new SimpleDateFormat("HH:mm");
		result += generalFormatter.format(date);

		return result;
	}

	public static String getTimestamp(Date date) {
		SimpleDateFormat yearFormmat = new SimpleDateFormat("yyyy");
		SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd");

		Date today = new Date(System.currentTimeMillis());
		int yearOffset = Integer.valueOf(yearFormmat.format(today))
				- Integer.valueOf(yearFormmat.format(date));
		int monthOffset = Integer.valueOf(monthFormat.format(today))
				- Integer.valueOf(monthFormat.format(date));
		int dayOffset = Integer.valueOf(dayFormat.format(today))
				- Integer.valueOf(dayFormat.format(date));
		String result;
		if (yearOffset > 0) {
			SimpleDateFormat generalFormatter = new SimpleDateFormat(
					"yyyy/MM/dd");
			result = generalFormatter.format(date);
		} else if (monthOffset > 0) {
			SimpleDateFormat generalFormatter = new SimpleDateFormat(
					"yyyy/MM/dd");
			result = generalFormatter.format(date);
		} else if (dayOffset == 0) {
			SimpleDateFormat generalFormatter = new SimpleDateFormat("HH:mm");
			result = generalFormatter.format(date);
		} else if (dayOffset > 0 && dayOffset < 2) {
			result = "昨天";
		} else if (dayOffset > 1 && dayOffset < 7) {
			SimpleDateFormat generalFormatter = new SimpleDateFormat("EEEE");
			result = generalFormatter.format(date);
		} else {
			SimpleDateFormat generalFormatter = new SimpleDateFormat(
					"yyyy/MM/dd");
			result = generalFormatter.format(date);
		}

		return result;
	}

}
