/*
 * Formats time fields as strings by prefixing each value below 10 with a zero and joining the
 * fields with String.format; the year is never padded.
 */
package com.rentebex.sonyericsson.mail.ui.common;

/**
 * Formats time values as zero-padded strings
 */
public class UtilTime {

	/**
	 * Joins two values with a colon, e.g. 9 and 5 give 09:05; values of 10 or more, such as 123,
	 * are kept whole.
	 */
	public static String timeFormat( int time1, int time2) { 
		 String strTime1 = String.valueOf(time1), strTime2 = String.valueOf(time2);
	     if( time1 < 10) {
	    	 strTime1 = "0" + strTime1;
	     }
	     if( time2 < 10) {
	    	 strTime2 = "0" + strTime2;
	     }

	     return String.format("%s:%s", strTime1, strTime2); 
	 } 
	
	/**
	 * Builds an ISO 8601 extended timestamp with fixed .000 milliseconds and a trailing Z when
	 * withZ is set; e.g. month 3, day 4, hour 5, minute 6 and second 7 give -03-04T05:06:07.000
	 * after the year.
	 */
	public static String timeFormatWithMillis( int year, int month, int monthDay, int hour, int minute, int second, boolean withZ) { 
		 String strMonth = String.valueOf(month), strMonthDay = String.valueOf(monthDay), strHour = String.valueOf(hour), strMinute = String.valueOf(minute), strSecond = String.valueOf(second);
	     if( month < 10) {
	    	 strMonth = "0" + strMonth;
	     }
	     if( monthDay < 10) {
	    	 strMonthDay = "0" + strMonthDay;
	     }
	     if( hour < 10) {
	         strHour = "0" + strHour;
	     }
	     if( minute < 10) {
	    	 strMinute = "0" + strMinute;
	     }
	     if( second < 10) {
	    	 strSecond = "0" + strSecond;
	     }
	     if( withZ) {
	         return String.format("%s-%s-%sT%s:%s:%s.000Z", String.valueOf( year), strMonth, strMonthDay, strHour, strMinute, strSecond); 
	     }
	     return String.format("%s-%s-%sT%s:%s:%s.000", String.valueOf( year), strMonth, strMonthDay, strHour, strMinute, strSecond); 
	 }	 
	 
	/**
	 * Same padding as timeFormatWithMillis but in the basic form, with no separators or
	 * milliseconds; e.g. the same fields give 0304T050607 after the year, plus Z when withZ is
	 * set.
	 */
	public static String timeFormat( int year, int month, int monthDay, int hour, int minute, int second, boolean withZ) { 
		 String strMonth = String.valueOf(month), strMonthDay = String.valueOf(monthDay), strHour = String.valueOf(hour), strMinute = String.valueOf(minute), strSecond = String.valueOf(second);
	     if( month < 10) {
	    	 strMonth = "0" + strMonth;
	     }
	     if( monthDay < 10) {
	    	 strMonthDay = "0" + strMonthDay;
	     }
	     if( hour < 10) {
	         strHour = "0" + strHour;
	     }
	     if( minute < 10) {
	    	 strMinute = "0" + strMinute;
	     }
	     if( second < 10) {
	    	 strSecond = "0" + strSecond;
	     }
	     if( withZ) {
	         return String.format("%s%s%sT%s%s%sZ", String.valueOf( year), strMonth, strMonthDay, strHour, strMinute, strSecond); 
	     }
	     return String.format("%s%s%sT%s%s%s", String.valueOf( year), strMonth, strMonthDay, strHour, strMinute, strSecond); 
	 }
}
