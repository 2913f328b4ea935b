/*
 * Converts a copy of an event's ContentValues between two forms: one with UTC string times and an
 * EAS timezone string, the other with epoch milliseconds and a Java zone ID. Each public translate
 * method copies its input, fills only the values that are missing or empty, and then reconciles
 * the recurrence fields through checkRecurrence.
 */
package com.rentebex.sonyericsson.mail.platform;

import android.content.ContentValues;
import android.text.TextUtils;
import android.text.format.Time;

import com.rentebex.sonyericsson.mail.providers.helper.CalendarUtils;
import com.rentebex.sonyericsson.mail.providers.helper.TimeZoneHelper;
import com.rentebex.sonyericsson.mail.providers.helper.TranslateRecurrence;

import java.util.HashMap;
import java.util.TimeZone;

public class EasCalendarsHelper {
	
	static HashMap<String, String> sMaps = new HashMap<String, String>();
	
	/**
	 * The EAS timezone comes from the TIMEZONE_JAVA value inside values, while the start and end
	 * conversion uses the timezoneJava argument.
	 */
	public static ContentValues translateToEAS(final ContentValues values, final String timezoneJava, TimeZoneHelper timezoneHelper) {
		ContentValues cv = new ContentValues(values);
		
		timezoneToEasTimeZone(cv, timezoneHelper);
		
		timeToEasTime(cv, EasCalendar.Events.START_TIME_MILLIS, EasCalendar.Events.START_TIME, timezoneJava);
		timeToEasTime(cv, EasCalendar.Events.END_TIME_MILLIS, EasCalendar.Events.END_TIME, timezoneJava);
		checkRecurrence(cv, false);
		return cv;
	}
	
	/**
	 * Puts the timezoneJava argument into TIMEZONE_JAVA only when that key is absent or empty.
	 * timezoneHelper is not read.
	 */
	public static ContentValues translateToGoogle(ContentValues values, final String timezoneJava, TimeZoneHelper timezoneHelper) {
		ContentValues cv = new ContentValues(values);
		if (!isExistValue(cv, EasCalendar.Events.TIMEZONE_JAVA) ) {
			cv.put(EasCalendar.Events.TIMEZONE_JAVA, timezoneJava);
		}
		timeToGoogleTime(cv, EasCalendar.Events.START_TIME, EasCalendar.Events.START_TIME_MILLIS, timezoneJava);
		timeToGoogleTime(cv, EasCalendar.Events.END_TIME, EasCalendar.Events.END_TIME_MILLIS, timezoneJava);
		checkRecurrence(cv, true);
		return cv;
	}
	
	/**
	 * Only runs when the millis value is present and the string column is absent or empty; the
	 * time is set in timezoneJava, moved to UTC and formatted in RFC 2445 form.
	 */
	private static void timeToEasTime(ContentValues cv, String googleTime, String column, String timezoneJava) {
		if (isExistValue(cv, googleTime)) {
			if (true != isExistValue(cv, column)) {
				long millis = cv.getAsLong(googleTime);
				Time time = new Time(timezoneJava);
				time.set(millis);
				time.switchTimezone(Time.TIMEZONE_UTC);
				cv.put(column, time.format2445());
			}
		}
	}
	
	/**
	 * switchTimezone keeps the same instant, so the milliseconds written are the instant named by
	 * the UTC string.
	 */
	private static void timeToGoogleTime(ContentValues cv, String easTime, String column, String timezoneJava) {
		if (isExistValue(cv, easTime)) {
			if (true != isExistValue(cv, column)) {
				String strTime = cv.getAsString(easTime);
				Time time = new Time(Time.TIMEZONE_UTC);
				time.parse(strTime);
				time.switchTimezone(timezoneJava);
				cv.put(column, time.toMillis(false));
			}
		}
	}
	
	private static void timezoneToEasTimeZone(ContentValues cv, TimeZoneHelper timezoneHelper) {
		// Unknown zone IDs make TimeZone.getTimeZone return GMT instead of failing.
		if (isExistValue(cv, EasCalendar.Events.TIMEZONE_JAVA)) {
			String timezoneJava = cv.getAsString(EasCalendar.Events.TIMEZONE_JAVA);
			String timezoneEAS = timezoneHelper.getTimeZoneToUTCToString(TimeZone.getTimeZone(timezoneJava));
			cv.put(EasCalendar.Events.TIMEZONE, timezoneEAS);
		}
	}
	
	/**
	 * Returns false for a missing key, a null value or an empty string. A stored 0 becomes "0" and
	 * counts as present.
	 */
	public static boolean isExistValue(ContentValues cv, String key) {
		boolean ret = cv.containsKey(key);
		if (ret) {
			String value = cv.getAsString(key);
			if (TextUtils.isEmpty(value)) {
				return false;
			}
		}
		return ret;
	}
	
	/**
	 * With forward false, an RRULE is handed to toEasRecurrence when CalendarUtils reports no
	 * recurring event, and an unsupported rule is only printed. With forward true, RRULE is set
	 * from toGoogleRecurrence when CalendarUtils reports a recurring event and no RRULE is present,
	 * and left alone when that returns null.
	 */
	private static void checkRecurrence(ContentValues cv, boolean forward) {
		if (!forward) {
			if (cv.containsKey(EasCalendar.Events.RRULE) && !CalendarUtils.isRecurrenceEvent(cv)) {
				String recurrence = cv.getAsString(EasCalendar.Events.RRULE);
				try {
					TranslateRecurrence.toEasRecurrence(cv, recurrence);
				} catch (TranslateRecurrence.NoSupportRuleException e) {
					e.printStackTrace();
				}
			}
		} else {
			if (CalendarUtils.isRecurrenceEvent(cv) && !isExistValue(cv, EasCalendar.Events.RRULE)) {
				String exception = TranslateRecurrence.toGoogleRecurrence(cv);
				if (exception != null) {
					cv.put(EasCalendar.Events.RRULE, exception);
				}
			}
		}
	}
}
