/*
 * Converts recurrence data in both directions between an ICS RRULE string and a fixed set of
 * recurrence_* columns. toEasRecurrence parses a rule with EventRecurrence and writes numeric
 * columns into ContentValues, and rejects rules the columns cannot express. The public
 * toGoogleRecurrence overloads and toGoogleRecurrenceByMeetingRequest read those columns from a
 * Cursor or ContentValues. They use -1 for an absent value and pass the results to one private
 * builder that assembles the RRULE text. lastDay separately works out when a rule ends. The class
 * keeps no mutable state, so the methods can be called in any order.
 */
package com.rentebex.sonyericsson.mail.providers.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.Calendar;

/**
 * Translates between ICS recurrence rules and EAS recurrence columns.
 */
public class TranslateRecurrence {
	
	/**
	 * Log tag used when a column value cannot be parsed as an integer.
	 */
	static final String TAG = TranslateRecurrence.class.getSimpleName();
    
	/**
	 * this recurrence is not support.
	 *
	 */
	public static class NoSupportRuleException extends Exception {
		/**
		 * Package-private constructor; lastDay and toEasRecurrence throw this for rules the column
		 * format cannot hold.
		 */
		NoSupportRuleException(String msg){
			super(msg);
		}
	}
	
    /**
     * Masks for recurrence_day_of_week (Sunday = 0x01 ... Saturday = 0x40)
     */
    // Weekdays (Monday to Friday)
    private static final int DAY_OF_WEEKDAY = 62;

    // Weekend Days (Sunday and Saturday)
    private static final int DAY_OF_WEEKDAYEND = 65;
    
    // Day of Last
    private static final int DAY_OF_LAST = 127;
	
	/**
	 * Calculate the last value in the recurrence rule.
	 * @throws NoSupportRuleException if the rule has neither until nor count, or count is set without a duration.
	 */
	public static Time lastDay(long startMillis,String timezone,String strRRule,String durationStr) throws NoSupportRuleException {
		EventRecurrence recurr = new EventRecurrence();
		recurr.parse(strRRule);
		
        // A count of 0 means the rule has no COUNT part.
        int count = recurr.count;
        String until = recurr.until;
        Time time = new Time(timezone);
        // Without UNTIL or COUNT the rule has no end, so no last day can be computed.
        if(until==null&&count==0){
        	throw new NoSupportRuleException("until == null && count == 0");
        }
        // COUNT takes precedence over UNTIL here, and it needs a duration to step forward from the
        // start.
        if(count!=0){
        	if(durationStr==null)throw new NoSupportRuleException("durationStr is null");
        	Duration duration= new Duration();
    		try {
    			duration.parse(durationStr);
    		} catch (DateException e) {//if duration is invalid, treat it as zero length.
    			duration.sign= 1;
    			duration.weeks= 0;
    			duration.days= 0;
    			duration.hours= 0;
    			duration.minutes= 0;
    			duration.seconds= 0;
    		}
    		
    		// The end is start plus count times the duration. For example, a one-hour duration
    		// (3,600,000 ms) with COUNT=3 gives startMillis + 10,800,000. A zeroed duration gives
    		// startMillis itself.
    		long lastTime = startMillis +duration.getMillis()*count;
    		time.set(lastTime);
    	}else{
    		// The UNTIL text is parsed into a Time created with the given timezone.
    		time.parse(until);
    	}
    	
		return time;
	}
	
	/**
	 * transfer ICS rule string to values which used to insert to provider.
	 * @param values recurrence content values
	 * @param strRRule a ICS rule.
	 * @throws NoSupportRuleException if some value is over limit or not support.
	 */
	public static void toEasRecurrence(ContentValues values,String strRRule) throws NoSupportRuleException{
        // Every column is set to null first, so the output always holds all eight keys. If a later
        // check throws, the columns filled before it stay filled.
        values.putNull("recurrence_day_of_month");
        values.putNull("recurrence_day_of_week");
        values.putNull("recurrence_week_of_month");
        values.putNull("recurrence_month_of_year");
        values.putNull("recurrence_occurrences");
        values.putNull("recurrence_type");
        values.putNull("recurrence_until");
        values.putNull("recurrence_interval");
		// A null rule is valid and means no recurrence: all columns stay null and no exception is
		// raised.
		if(strRRule==null)return;
        EventRecurrence recurr = new EventRecurrence();
        recurr.parse(strRRule);
        int type;
        // Maps the parsed frequency to the column's type code: DAILY 0, WEEKLY 1, MONTHLY 2,
        // YEARLY 5. Any other frequency is rejected.
        switch(recurr.freq) {
            case 7: // YEARLY
            	type = 5;
            	break;
            case 5: // WEEKLY
            	type = 1;
            	break;
            case 6: // MONTHLY
            	type = 2;
            	break;
            case 4: // DAILY
            	type = 0;
            	break;
        	default:
            	throw new NoSupportRuleException("Type["+recurr.freq+"] is not support");
        }
        // The columns have no place for BYSETPOS, so such rules are rejected.
        if(recurr.bysetposCount!=0)throw new NoSupportRuleException("SetPos is not supported");
        // Only one end condition fits in the columns, so COUNT and UNTIL together are rejected.
        if(recurr.count != 0&&recurr.until != null)throw new NoSupportRuleException("no set ( recurr.count, recurr.until) only one.");
        if(recurr.bymonthdayCount!=0){
        	// recurrence_day_of_month holds a single day, so a list of month days is rejected.
        	if(recurr.bymonthdayCount>1)throw new NoSupportRuleException("bymonthdayCount only one");
        	values.put("recurrence_day_of_month",recurr.bymonthday[0]);
        }
        if(recurr.bydayCount!=0){
            // Builds the day-of-week bit mask from the BYDAY entries. For example, MO,WE,FR gives
            // 2 + 8 + 32 = 42.
            int nRet = 0;
            for(int i = 0;i < recurr.bydayCount;i ++){
                // Values that match none of these cases add nothing to the mask.
                switch(recurr.byday[i]){
                case 65536: // SU
                	nRet += 1 ;
                	break;
                case 131072: // MO
                	nRet += 2 ;
                	break;
                case 262144: // TU
                	nRet += 4 ;
                	break;
                case 524288: // WE
                	nRet += 8 ;
                	break;
                case 1048576: // TH
                	nRet += 16 ;
                	break;
                case 2097152: // FR
                	nRet += 32 ;
                	break;
                case 4194304: // SA
                	nRet += 64 ;
                	break;
                }
            }
            
            // monthly by day becomes monthly on the nth day
            if(2 == type){
            	// Type 2 becomes 3 when days of the week are given, so MONTHLY;BYDAY=2TU is stored
            	// as type 3.
            	type = 3;
            }
            values.put("recurrence_day_of_week", nRet);
            // Only the ordinal of the first BYDAY entry is stored. An ordinal of 0 leaves
            // recurrence_week_of_month null.
            if(recurr.bydayNum[0] != 0){
            	values.put("recurrence_week_of_month",recurr.bydayNum[0]);
            }
        }
        // recurrence_month_of_year holds a single month, so more than one BYMONTH value is
        // rejected.
        if(recurr.bymonthCount!=0){
        	if(recurr.bymonthCount>1)throw new NoSupportRuleException("bymonthdayCount only one");
        	values.put("recurrence_month_of_year",recurr.bymonth[0]);
        }
        if(recurr.count!=0){
        	values.put("recurrence_occurrences",recurr.count);
        }
        // An interval of 0 is treated as unset, and the interval column stays null.
        if(recurr.interval!=0){
            // outlook interval : max 999 days(day) ; 99 weeks(week); 99 months(month); 1 years(year);
            if(0 == type&&recurr.interval>999){
                throw new NoSupportRuleException("DAILY value is not more than 999.");
            }else if(1 == type&&recurr.interval>99){
                throw new NoSupportRuleException("DAILY value is not more than 99.");
            }else if((2 == type || 3 == type)&&recurr.interval>99){
                throw new NoSupportRuleException("DAILY value is not more than 99.");
            }else if(5 == type&&recurr.interval>1){
                throw new NoSupportRuleException("DAILY value is not more than 1.");
            }
            values.put("recurrence_interval", recurr.interval);
        }
        // The UNTIL text is stored exactly as it appears in the rule.
        if(recurr.until!=null)
        	values.put("recurrence_until",recurr.until);
		
		if(values.containsKey("recurrence_day_of_month")&&(7==type)){
			type = 6;
		}
        // The type is written last because the BYDAY step above can change it from 2 to 3.
        values.put("recurrence_type",type);
	}
	
	
	/**
	 * get google recurrence by  meeting request cursor
	 * @param entries a cursor point to current message.contains all recurrence fields.
	 * @return a string used on google recurrence.
	 */
	public static String toGoogleRecurrenceByMeetingRequest(Cursor entries){
		// Looks up the column positions by name. The same eight columns are read by
		// toGoogleRecurrence(Cursor).
		int recurrenceWeekOfMonthIndex = entries
				.getColumnIndex("recurrence_week_of_month");
		int recurrenceDayOfWeekIndex = entries
				.getColumnIndex("recurrence_day_of_week");
		int recurrenceIntervalIndex = entries
				.getColumnIndex("recurrence_interval");
		int recurrenceMonthOfYearIndex = entries
				.getColumnIndex("recurrence_month_of_year");
		int recurrenceOccurrencesIndex = entries
				.getColumnIndex("recurrence_occurrences");
		int recurrenceTypeIndex = entries
				.getColumnIndex("recurrence_type");
		int recurrenceUntilIndex = entries
				.getColumnIndex("recurrence_until");
		int recurrenceDayOfMonthIndex = entries
				.getColumnIndex("recurrence_day_of_month");
		
		// With no recurrence type the row has no recurrence, and null is returned before any other
		// column is read.
		String recurrenceType = entries.getString(recurrenceTypeIndex);
		if (null == recurrenceType) {
			return null;
		} 
		
		String strRecurrenceWeekOfMonth = entries.getString(recurrenceWeekOfMonthIndex);
		String strRecurrenceDayOfWeek = entries.getString(recurrenceDayOfWeekIndex);
		String strRecurrenceInterval = entries.getString(recurrenceIntervalIndex);
		String strRecurrenceMonthOfYear = entries.getString(recurrenceMonthOfYearIndex);
		String strRecurrenceOccurrences = entries.getString(recurrenceOccurrencesIndex);
		String strRecurrenceUntil = entries.getString(recurrenceUntilIndex);
		String strRecurrenceDayOfMonth = entries.getString(recurrenceDayOfMonthIndex);
					
		// -1 marks a column that is null or empty, and the builder skips any part whose value is
		// -1.
		int recurrenceWeekOfMonth = -1;
		int recurrenceDayOfWeek = -1;
		int recurrenceInterval = -1;
		int recurrenceMonthOfYear = -1;
		int recurrenceOccurrences = -1;
		int recurrenceDayOfMonth = -1;
			
		// If any non-empty column is not a valid integer, the exception is logged and null is
		// returned for the whole row.
		try {
			if (!TextUtils.isEmpty(strRecurrenceWeekOfMonth)) {
				recurrenceWeekOfMonth = Integer.parseInt(strRecurrenceWeekOfMonth);
			}
			if (!TextUtils.isEmpty(strRecurrenceDayOfWeek)) {
				recurrenceDayOfWeek = Integer.parseInt(strRecurrenceDayOfWeek);
			}
			if (!TextUtils.isEmpty(strRecurrenceInterval)) {
				recurrenceInterval = Integer.parseInt(strRecurrenceInterval);
			}
			if (!TextUtils.isEmpty(strRecurrenceMonthOfYear)) {
				recurrenceMonthOfYear = Integer.parseInt(strRecurrenceMonthOfYear);
			}
			if (!TextUtils.isEmpty(strRecurrenceOccurrences)) {
				recurrenceOccurrences = Integer.parseInt(strRecurrenceOccurrences);
			}
			if (!TextUtils.isEmpty(strRecurrenceDayOfMonth)) {
				recurrenceDayOfMonth = Integer.parseInt(strRecurrenceDayOfMonth);
			}
		} catch(Exception e) {
			Log.e(TAG, "ERROR toRRule");
			return null;
		}
					
		// The type string is parsed here, outside the try block, so a non-numeric type throws
		// NumberFormatException to the caller instead of returning null.
		return toGoogleRecurrence(recurrenceDayOfMonth, recurrenceWeekOfMonth,
				recurrenceDayOfWeek, recurrenceInterval, recurrenceMonthOfYear,
				recurrenceOccurrences, Integer.parseInt(recurrenceType),
				strRecurrenceUntil);
	}
	
	
	/**
	 * get google recurrence by cursor
	 * @param entries a cursor point to current message.contains all recurrence fields.
	 * @return a string used on google recurrence.
	 */
	public static String toGoogleRecurrence(Cursor entries){
		// Reads the row exactly as toGoogleRecurrenceByMeetingRequest does: a null type returns
		// null, and empty columns become -1.
		int recurrenceWeekOfMonthIndex = entries
				.getColumnIndex("recurrence_week_of_month");
		int recurrenceDayOfWeekIndex = entries
				.getColumnIndex("recurrence_day_of_week");
		int recurrenceIntervalIndex = entries
				.getColumnIndex("recurrence_interval");
		int recurrenceMonthOfYearIndex = entries
				.getColumnIndex("recurrence_month_of_year");
		int recurrenceOccurrencesIndex = entries
				.getColumnIndex("recurrence_occurrences");
		int recurrenceTypeIndex = entries
				.getColumnIndex("recurrence_type");
		int recurrenceUntilIndex = entries
				.getColumnIndex("recurrence_until");
		int recurrenceDayOfMonthIndex = entries
				.getColumnIndex("recurrence_day_of_month");
		
		String recurrenceType = entries.getString(recurrenceTypeIndex);
		if (null == recurrenceType) {
			return null;
		} 
		
		String strRecurrenceWeekOfMonth = entries.getString(recurrenceWeekOfMonthIndex);
		String strRecurrenceDayOfWeek = entries.getString(recurrenceDayOfWeekIndex);
		String strRecurrenceInterval = entries.getString(recurrenceIntervalIndex);
		String strRecurrenceMonthOfYear = entries.getString(recurrenceMonthOfYearIndex);
		String strRecurrenceOccurrences = entries.getString(recurrenceOccurrencesIndex);
		String strRecurrenceUntil = entries.getString(recurrenceUntilIndex);
		String strRecurrenceDayOfMonth = entries.getString(recurrenceDayOfMonthIndex);
					
		int recurrenceWeekOfMonth = -1;
		int recurrenceDayOfWeek = -1;
		int recurrenceInterval = -1;
		int recurrenceMonthOfYear = -1;
		int recurrenceOccurrences = -1;
		int recurrenceDayOfMonth = -1;
			
		try {
			if (!TextUtils.isEmpty(strRecurrenceWeekOfMonth)) {
				recurrenceWeekOfMonth = Integer.parseInt(strRecurrenceWeekOfMonth);
			}
			if (!TextUtils.isEmpty(strRecurrenceDayOfWeek)) {
				recurrenceDayOfWeek = Integer.parseInt(strRecurrenceDayOfWeek);
			}
			if (!TextUtils.isEmpty(strRecurrenceInterval)) {
				recurrenceInterval = Integer.parseInt(strRecurrenceInterval);
			}
			if (!TextUtils.isEmpty(strRecurrenceMonthOfYear)) {
				recurrenceMonthOfYear = Integer.parseInt(strRecurrenceMonthOfYear);
			}
			if (!TextUtils.isEmpty(strRecurrenceOccurrences)) {
				recurrenceOccurrences = Integer.parseInt(strRecurrenceOccurrences);
			}
			if (!TextUtils.isEmpty(strRecurrenceDayOfMonth)) {
				recurrenceDayOfMonth = Integer.parseInt(strRecurrenceDayOfMonth);
			}
		} catch(Exception e) {
			Log.e(TAG, "ERROR toRRule");
			return null;
		}
					
		return toGoogleRecurrence(recurrenceDayOfMonth, recurrenceWeekOfMonth,
				recurrenceDayOfWeek, recurrenceInterval, recurrenceMonthOfYear,
				recurrenceOccurrences, Integer.parseInt(recurrenceType),
				strRecurrenceUntil);
	}
	
	
	/**
	 * generate google recurrence string
	 * @return  a string
	 */
	private static String toGoogleRecurrence(int recurrenceDayOfMonth,int recurrenceWeekOfMonth,
			int recurrenceDayOfWeek,int recurrenceInterval,int recurrenceMonthOfYear,
			int recurrenceOccurrences,int recurrenceType,String recurrenceUntil){
		// Appends the rule parts in a fixed order: FREQ, UNTIL or COUNT, INTERVAL, BYMONTH, BYDAY,
		// BYMONTHDAY, BYSETPOS, and last WKST. Each part before WKST ends with a semicolon.
		StringBuffer buff = new StringBuffer();
		//FREQ
		buff.append("FREQ=");
		// Reverses the type codes: 2 and 3 both become MONTHLY, and 5 and 6 both become YEARLY.
		// Any other code, including -1, gives null.
		switch (recurrenceType) {
		case 0:
			buff.append("DAILY");
			break;
		case 1:
			buff.append("WEEKLY");
			break;
		case 2:
		case 3:
			buff.append("MONTHLY");
			break;
		case 5:
		case 6:
			buff.append("YEARLY");
			break;
		default:
			return null;
		}

		buff.append(";");
		
		//UNTIL or COUNT
		if (null != recurrenceUntil) {
			buff.append("UNTIL=");
			buff.append(recurrenceUntil);
			buff.append(";");
		} else if (-1 != recurrenceOccurrences) {
			buff.append("COUNT=");
			buff.append(recurrenceOccurrences);
			buff.append(";");
		}

		//INTERVAL
		if (-1 != recurrenceInterval) {
			buff.append("INTERVAL=");
			buff.append(recurrenceInterval);
			buff.append(";");
		}
		
		//BYMONTH
		if (-1 != recurrenceMonthOfYear) {
			buff.append("BYMONTH=");
			buff.append(recurrenceMonthOfYear);
			buff.append(";");
		}

		// BYDAY
		if (-1 != recurrenceDayOfWeek) {
			// Each selected day is prefixed with the week ordinal. A week value of 5 becomes -1
			// (last), and 0 or -1 adds no prefix.
			StringBuffer buffDayOfWeek = new StringBuffer();
			String strweekOfMonth = "";
			if (-1 != recurrenceWeekOfMonth) {
				if (5 == recurrenceWeekOfMonth) {
					strweekOfMonth = "-1";
				} else if (0 == recurrenceWeekOfMonth) {
					strweekOfMonth = "";
				} else {
					// weekday/weekend/any-day sets on nth-type rules use BYSETPOS for the position
					if ((recurrenceType == 3 || recurrenceType == 6)
							&& (recurrenceDayOfWeek == DAY_OF_WEEKDAY
									|| recurrenceDayOfWeek == DAY_OF_WEEKDAYEND
									|| recurrenceDayOfWeek == DAY_OF_LAST)) {
						// The masks 62 (2+4+8+16+32, Monday to Friday), 65 (1+64, Sunday and
						// Saturday) and 127 (all seven days) on type 3 or 6 get the prefix 1,
						// because the real position goes into BYSETPOS below. Example: type 3,
						// mask 62, week 2 gives BYDAY=1MO,1TU,1WE,1TH,1FR and then BYSETPOS=2.
						strweekOfMonth = String.valueOf(1);
					} else {
						strweekOfMonth = String.valueOf(recurrenceWeekOfMonth);
					}
				}
			}

			// Each bit from 0x01 (Sunday) to 0x40 (Saturday) adds one day entry. Days are written
			// in order from Sunday to Saturday, each followed by a comma.
			if ((recurrenceDayOfWeek & 0x01) == 0x01) {
				buffDayOfWeek.append(strweekOfMonth);
				buffDayOfWeek.append("SU,");
			}
			if ((recurrenceDayOfWeek & 0x02) == 0x02) {
				buffDayOfWeek.append(strweekOfMonth);
				buffDayOfWeek.append("MO,");
			}

			if ((recurrenceDayOfWeek & 0x04) == 0x04) {
				buffDayOfWeek.append(strweekOfMonth);
				buffDayOfWeek.append("TU,");
			}

			if ((recurrenceDayOfWeek & 0x08) == 0x08) {
				buffDayOfWeek.append(strweekOfMonth);
				buffDayOfWeek.append("WE,");
			}


			if ((recurrenceDayOfWeek & 0x10) == 0x10) {
				buffDayOfWeek.append(strweekOfMonth);
				buffDayOfWeek.append("TH,");
			}

			if ((recurrenceDayOfWeek & 0x20) == 0x20) {
				buffDayOfWeek.append(strweekOfMonth);
				buffDayOfWeek.append("FR,");
			}

			if ((recurrenceDayOfWeek & 0x40) == 0x40) {
				buffDayOfWeek.append(strweekOfMonth);
				buffDayOfWeek.append("SA,");
			}

			String strDayOfWeek = buffDayOfWeek.toString();
			// If the mask has none of the seven low bits set, for example 0 or 128, the BYDAY part
			// is left out.
			if (!TextUtils.equals(strDayOfWeek, "")) {
				// Removes the comma after the last day.
				strDayOfWeek = strDayOfWeek.substring(0,
						strDayOfWeek.length() - 1);
				buff.append("BYDAY=");
				buff.append(strDayOfWeek);
				buff.append(";");
			}

		}

		// BYMONTHDAY=
		if (-1 != recurrenceDayOfMonth) {
			buff.append("BYMONTHDAY=");
			// A day-of-month value of 127 stands for the last day of the month and is written as
			// -1.
			if (DAY_OF_LAST == recurrenceDayOfMonth) {
				buff.append(-1);
			} else {
				buff.append(recurrenceDayOfMonth);
			}
			buff.append(";");
		}

		// BYSETPOS
		if ((recurrenceType == 3 ||
				recurrenceType == 6)
				&& (recurrenceDayOfWeek == DAY_OF_WEEKDAY
						|| recurrenceDayOfWeek == DAY_OF_WEEKDAYEND || recurrenceDayOfWeek == DAY_OF_LAST)
				&& -1 != recurrenceWeekOfMonth) {
			// Written only for the three day-set masks on types 3 and 6, with the week value
			// mapped to text in the same way as the BYDAY prefix.
			String strRecurrenceWeekOfMonth = "";
			if (5 == recurrenceWeekOfMonth) {
				strRecurrenceWeekOfMonth = "-1";
			} else if (0 == recurrenceWeekOfMonth) {
				strRecurrenceWeekOfMonth = "";
			} else {
				strRecurrenceWeekOfMonth = String.valueOf(recurrenceWeekOfMonth);
			}
			buff.append("BYSETPOS=");
			buff.append(strRecurrenceWeekOfMonth);
			buff.append(";");
		}

		// WKST=
		if (TextUtils.equals(buff.toString(),"")) return null;
		
		buff.append("WKST=");
		// The week start comes from the default locale's first day of the week, converted to a day
		// name through EventRecurrence.
		Calendar calendar = Calendar.getInstance();
		buff.append(EventRecurrence.day2String(EventRecurrence.calendarDay2Day(calendar.getFirstDayOfWeek())));
		
		return buff.toString();
	}
	
	/**
	 * get google recurrence by content values
	 * @param values recurrence content values
	 * @return a string used on google recurrence.
	 */
	public static String toGoogleRecurrence(ContentValues values){
		// Keys that are missing or hold null keep the -1 sentinel, or null for the UNTIL text.
		int recurrenceWeekOfMonth = -1;
		int recurrenceDayOfWeek = -1;
		int recurrenceInterval = -1;
		int recurrenceMonthOfYear = -1;
		int recurrenceOccurrences = -1;
		int recurrenceDayOfMonth = -1;
		// If the type is missing, it stays -1 and the builder returns null.
		int recurrenceType = -1;
		String recurrenceUntil = null;
		
		if (values.containsKey("recurrence_occurrences")
				&& null != values.getAsInteger("recurrence_occurrences")) {
			recurrenceOccurrences = values.getAsInteger("recurrence_occurrences");
		}

		if (values.containsKey("recurrence_day_of_month")
				&& null != values.getAsInteger("recurrence_day_of_month")) {
			recurrenceDayOfMonth = values.getAsInteger("recurrence_day_of_month");
		}
		
		if (values.containsKey("recurrence_day_of_week")
				&& null != values.getAsInteger("recurrence_day_of_week")) {
			recurrenceDayOfWeek = values.getAsInteger("recurrence_day_of_week");
		}
		
		if (values.containsKey("recurrence_month_of_year")
				&& null != values.getAsInteger("recurrence_month_of_year")) {
			recurrenceMonthOfYear = values.getAsInteger("recurrence_month_of_year");
		}
		
		if (values.containsKey("recurrence_week_of_month")
				&& null != values.getAsInteger("recurrence_week_of_month")) {
			recurrenceWeekOfMonth = values.getAsInteger("recurrence_week_of_month");
		}
		
		if (values.containsKey("recurrence_type")
				&& null != values.getAsInteger("recurrence_type")) {
			recurrenceType = values.getAsInteger("recurrence_type");
		}
		
		if (values.containsKey("recurrence_until")
				&& null != values.getAsString("recurrence_until")) {
			recurrenceUntil = values.getAsString("recurrence_until");
		}
		
		if (values.containsKey("recurrence_interval")
				&& null != values.getAsInteger("recurrence_interval")) {
			recurrenceInterval = values.getAsInteger("recurrence_interval");
		}
		
		// Uses the same builder as the Cursor versions, so rows and ContentValues with equal
		// fields give identical rule strings.
		return toGoogleRecurrence(recurrenceDayOfMonth, recurrenceWeekOfMonth, recurrenceDayOfWeek,
				recurrenceInterval, recurrenceMonthOfYear, recurrenceOccurrences,
				recurrenceType, recurrenceUntil);
	}
}
