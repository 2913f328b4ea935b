/*
 * Counts how many occurrences of a recurring event fall in or overlap a query window, including
 * separately tracked changed occurrences. The rule, start, time zone and duration are set at
 * construction. The exclusion rule is also set there, but setExceptionDate can replace it. Changed
 * occurrences are added with addExceptionInstance and switched on or off by id. getRecurrenceCount
 * rebuilds the recurrence set on each call and expands it with RecurrenceProcessor. It adds counts
 * from the changed-occurrence list and from isExtendPrevRecurrence, and rounds to day boundaries
 * in the caller's time zone.
 */
package com.rentebex.sonyericsson.mail.ui.calendar.helper;

import android.text.format.Time;

import com.rentebex.sonyericsson.mail.providers.helper.DateException;
import com.rentebex.sonyericsson.mail.providers.helper.Duration;
import com.rentebex.sonyericsson.mail.providers.helper.RecurrenceProcessor;
import com.rentebex.sonyericsson.mail.providers.helper.RecurrenceSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ExceptionRecurrenceHelper {

	/**
	 * Series start as epoch milliseconds, read in mTimeZone to build the Time passed to
	 * RecurrenceProcessor.
	 */
	private long mStartMillis = 0;
	private String mRRule = null;
	private String mExRule = null;
	private String mDurationStr = null;
	private TimeZone mTimeZone = null;
	/**
	 * Changed occurrences in insertion order. Ids are not unique-checked. Disabled entries stay in
	 * the list but are skipped when counting.
	 */
	ArrayList<ExceptionInstance> mExceptionInstances = new ArrayList<ExceptionInstance>();

	public ExceptionRecurrenceHelper(long startTime, TimeZone tz, String rrule, String exRule,
			String sDurationStr) {
		mStartMillis = startTime;
		mTimeZone = tz;
		mExRule = exRule;
		mDurationStr = sDurationStr;
		mRRule = rrule;
	}

	/**
	 * Sets the flag on the first entry whose id matches, then stops. An unknown id changes
	 * nothing.
	 */
	public void checkExceptionInstanceForUse(long id, boolean bEnable) {
		int nSize = mExceptionInstances.size();
		for (int i = 0; i < nSize; i++) {
			ExceptionInstance it = mExceptionInstances.get(i);
			if (it.id == id) {
				it.bEnable = bEnable;
				break;
			}
		}
	}

	public int getRecurrenceCount(long beginMsBJTime, long endMsBJTime,
			long startMSTime, long endMSTime, TimeZone myTimeZone,
			boolean isAllDay, String timezoneStr) throws DateException {
		// Returns 0 when the rule has no recurrence. Otherwise the result sums the overlapping
		// changed occurrences, at most one for an occurrence running into startMSTime, and the
		// expanded occurrences kept by the filter below.
		int nCount = 0;
		Duration duration = new Duration();
		if (mDurationStr != null) {
			duration.parse(mDurationStr);
		}
		RecurrenceSet recur = new RecurrenceSet(mRRule, null, null, mExRule);
		if (recur.hasRecurrence()) {
			Time local = new Time();
			Calendar calendar = Calendar.getInstance(mTimeZone);
			calendar.setTimeInMillis(mStartMillis);
			local.year = calendar.get(Calendar.YEAR);
			local.month = calendar.get(Calendar.MONTH);
			local.monthDay = calendar.get(Calendar.DAY_OF_MONTH);
			local.hour = calendar.get(Calendar.HOUR_OF_DAY);
			local.minute = calendar.get(Calendar.MINUTE);
			local.second = calendar.get(Calendar.SECOND);
			local.isDst = 0;
			RecurrenceProcessor rp = new RecurrenceProcessor();
			// The last occurrence caps the counted occurrences below, and -1 is treated as no cap.
			long lLastOccurenceMS = rp.getLastOccurence(local, recur, mTimeZone);
			long begin = startMSTime;
			long end = endMSTime;
			// The window is the union of both ranges, except that equal begins take endMSTime as
			// the end. Example: BJ 100–500 with MS 200–400 gives 100–500, but BJ 200–500 with MS
			// 200–400 gives 200–400.
			if (beginMsBJTime < startMSTime) {
				begin = beginMsBJTime;
			}
			if (endMsBJTime > endMSTime) {
				end = endMsBJTime;
			}
			if (beginMsBJTime == startMSTime) {
				end = endMSTime;
			}
			// Unrounded begin, kept so timed occurrences before it can still be dropped after
			// begin is moved to midnight.
			long beg = begin;
			Calendar startTime = Calendar.getInstance(myTimeZone);
			startTime.setTimeInMillis(begin);
			
			int nSize = mExceptionInstances.size();
			for (int i = 0; i < nSize; ++i) {
				ExceptionInstance it = mExceptionInstances.get(i);
				if (!it.bEnable) {
					continue;
				}
				// Comparisons are strict: an entry counts if it lies inside the window, starts
				// before and ends inside, or starts inside. An entry touching a boundary exactly,
				// or spanning the whole window, is not counted here.
				if (it.startTime > begin && it.endTime < end) {
					nCount++;
				} else if (it.startTime < begin && it.endTime > begin
						&& it.endTime < end) {
					nCount++;
				} else if (it.startTime > begin && it.startTime < end
						&& it.endTime > begin) {
					nCount++;
				}
			}
			// Expansion starts at local midnight so every occurrence on the first day is produced.
			// All-day queries also push end to the next midnight.
			begin = makeToBeginADay(begin,myTimeZone);
			if (isAllDay) {
				end = makeToEndADay(end,myTimeZone);
			}
			// beginSave becomes the later of startMSTime and beginMsBJTime.
			long beginSave = startMSTime;
			if (startMSTime < beginMsBJTime) {
				beginSave = beginMsBJTime;
			}
			
			// Wall-clock fields of beginMsBJTime in myTimeZone. Occurrences with the same fields
			// are excluded below.
			Calendar tmp = Calendar.getInstance(myTimeZone);
			tmp.setTimeInMillis(beginMsBJTime);
			
			Calendar data = Calendar.getInstance(myTimeZone);
			data.clear();
			int tmpYear = tmp.get(Calendar.YEAR);
			int tmpMonth = tmp.get(Calendar.MONTH);
			int tmpDay = tmp.get(Calendar.DAY_OF_MONTH);
			int tmpHour = tmp.get(Calendar.HOUR_OF_DAY);
			int tmpMin = tmp.get(Calendar.MINUTE);
			int tmpSec = tmp.get(Calendar.SECOND);
			
			int sYear = calendar.get(Calendar.YEAR);
			int sMonth = calendar.get(Calendar.MONTH);
			int sDay = calendar.get(Calendar.DAY_OF_MONTH);
			
			boolean bStartTimeEqual = false;
			
			// The series date is read in mTimeZone and the beginMsBJTime date in myTimeZone.
			if ((tmpYear == sYear) && (tmpMonth == sMonth) && (tmpDay == sDay)) {
				bStartTimeEqual = true;
			}
			// If no occurrence runs into startMSTime, earlier-starting changed occurrences are
			// counted instead. beginSave is passed as the expansion end.
			if (isExtendPrevRecurrence(local, startMSTime, begin, beginSave,
					duration, recur, myTimeZone, isAllDay)) {
				++nCount;
			} else {
				for (int i = 0; i < nSize; i++) {
					ExceptionInstance it = mExceptionInstances.get(i);
					if (!it.bEnable) {
						continue;
					}
					// Counts enabled entries that start before startMSTime and either end after
					// beginSave or end between startMSTime and beginSave.
					if (it.startTime < startMSTime && it.endTime > beginSave) {
						++nCount;
					} else if (it.startTime < startMSTime
							&& it.endTime < beginSave
							&& it.endTime > startMSTime) {
						++nCount;
					}
				}
			}
			// Skips expansion when the series ends at or before the rounded begin.
			if (lLastOccurenceMS == -1 || lLastOccurenceMS > begin) {
				long[] datas = rp.expand(local, recur, begin, end, mTimeZone);
				if (datas != null) {
					int inner = 0;
					for (int i = 0, dataLen = datas.length; i < dataLen; i++) {
						// Timed occurrences before the unrounded begin are dropped, while all-day
						// ones are all kept.
						if (!(datas[i] < beg && !isAllDay)) {
							data.setTimeInMillis(datas[i]);
							int tmpYearEx = data.get(Calendar.YEAR);
							int tmpMonthEx = data.get(Calendar.MONTH);
							int tmpDayEx= data.get(Calendar.DAY_OF_MONTH);
							int tmpHourEx = data.get(Calendar.HOUR_OF_DAY);
							int tmpMinEx = data.get(Calendar.MINUTE);
							int tmpSecEx = data.get(Calendar.SECOND);
							// An occurrence counts when its wall clock differs from
							// beginMsBJTime's (date only for all-day, to the second otherwise). It
							// must also not be the series start when beginMsBJTime is on the start
							// date, and must not lie after the last occurrence.
							boolean isAll = isAllDay
									&& (tmpYearEx != tmpYear
											|| tmpMonthEx != tmpMonth || tmpDayEx != tmpDay);
							boolean bNotAll = !isAllDay
									&& (tmpYearEx != tmpYear
											|| tmpMonthEx != tmpMonth
											|| tmpDayEx != tmpDay
											|| tmpHourEx != tmpHour
											|| tmpMinEx != tmpMin || tmpSec != tmpSecEx);
							boolean choose = (isAll || bNotAll);
							boolean bEx = (bStartTimeEqual && datas[i] == mStartMillis);
							boolean isSave = (lLastOccurenceMS == -1 || lLastOccurenceMS >= datas[i]);
							if (choose && !bEx
									&& isSave) {
								++inner;
							}
						}
					}
					nCount += inner;
				}
			}
		}
		return nCount;
	}

	private boolean isNotSameWithBegin(Calendar data, int tmpYear, 
			int tmpMonth, int tmpDay, 
			int tmpHour, int tmpMin,
			int tmpSec, boolean isAllDay) {
		// Milliseconds are never compared; all-day mode checks only year, month and day.
		int tmpYearEx = data.get(Calendar.YEAR);
		int tmpMonthEx = data.get(Calendar.MONTH);
		int tmpDayEx = data.get(Calendar.DAY_OF_MONTH);
		int tmpHourEx = data.get(Calendar.HOUR_OF_DAY);
		int tmpMinEx = data.get(Calendar.MINUTE);
		int tmpSecEx = data.get(Calendar.SECOND);
		
		if (!isAllDay) {
			return tmpYear != tmpYearEx
					|| tmpMonth != tmpMonthEx
					|| tmpDay != tmpDayEx
					|| tmpHour != tmpHourEx
					|| tmpMin != tmpMinEx
					|| tmpSecEx != tmpSec;
		} else {
			return tmpYear != tmpYearEx
					|| tmpMonth != tmpMonthEx
					|| tmpDay != tmpDayEx ;
		}
	}

	private long makeToBeginADay(long _beg, TimeZone myTimeZone) {
		// Moves a time back to 00:00:00 of its day in myTimeZone; a time already at 00:00:00 is
		// returned as is. Example: 14:30 on the 5th becomes 00:00 on the 5th.
		Calendar s = Calendar.getInstance(myTimeZone);
		s.setTimeInMillis(_beg);
		int nHour = s.get(Calendar.HOUR_OF_DAY);
		int nMinute = s.get(Calendar.MINUTE);
		int nSecond = s.get(Calendar.SECOND);
		if (!(nHour == 0 && nMinute == 0 && nSecond == 0)) {
			s.set(Calendar.HOUR, 0);
			s.set(Calendar.HOUR_OF_DAY, 0);
			s.set(Calendar.MINUTE, 0);
			s.set(Calendar.SECOND, 0);
			_beg = s.getTimeInMillis();
		}
		return _beg;
	}

	// 对于整天修改时间
	private long makeToEndADay(long end, TimeZone myTimeZone) {
		// Rounds up to the next midnight in myTimeZone unless already at 00:00:00. Example: 13:45
		// on the 5th becomes 00:00 on the 6th, while 00:00 on the 5th stays.
		Calendar e = Calendar.getInstance(myTimeZone);
		e.setTimeInMillis(end);
		int nHour = e.get(Calendar.HOUR_OF_DAY);
		int nMinute = e.get(Calendar.MINUTE);
		int nSecond = e.get(Calendar.SECOND);
		if (!(nHour == 0 && nMinute == 0 && nSecond == 0)) {
			e.set(Calendar.HOUR, 0);
			e.set(Calendar.HOUR_OF_DAY, 0);
			e.set(Calendar.MINUTE, 0);
			e.set(Calendar.SECOND, 0);
			e.add(Calendar.DATE, 1);// 移到下一天
			end = e.getTimeInMillis();// 结束时间
		}
		return end;
	}

	// 判断是否有更早开始的日程延续到起始时间戳之后
	private boolean isExtendPrevRecurrence(Time local,
			long beg, // 起始时间戳，是原始时间戳
			long begin, // 查询起始时间戳
			long end, // 查询结束时间戳
			Duration duration, RecurrenceSet recur,
			TimeZone myTimeZone, boolean isAll) throws DateException {
		RecurrenceProcessor rp = new RecurrenceProcessor();
		Calendar s = Calendar.getInstance(myTimeZone);
		Calendar data = Calendar.getInstance(myTimeZone);
		data.clear();
		s.setTimeInMillis(beg);
		// Expansion starts one duration early so occurrences that began before begin but may still
		// run are included. Example: with a one-hour duration, begin 09:00 expands from 08:00.
		long[] datas = rp.expand(local, recur, begin
				- duration.getMillis(), end, mTimeZone);
		if (datas == null) {
			return false;
		}
		if (datas.length == 0) {
			return false;
		}
		for (int i = 0; i < datas.length; i++) {
			data.clear();
			// Each occurrence's end is its start plus the duration.
			data.setTimeInMillis(datas[i] + duration.getMillis());
			int tmpYearEx = data.get(Calendar.YEAR);
			int tmpMonthEx = data.get(Calendar.MONTH);
			int tmpDayEx = data.get(Calendar.DAY_OF_MONTH);
			int tmpHourEx = data.get(Calendar.HOUR_OF_DAY);
			int tmpMinEx = data.get(Calendar.MINUTE);
			int tmpSecEx = data.get(Calendar.SECOND);
			boolean bEnd = isNotSameWithBegin(s, tmpYearEx, 
					tmpMonthEx, tmpDayEx, 
					tmpHourEx, tmpMinEx,tmpSecEx, isAll);
			// True once an occurrence ends strictly after beg and not at beg's own wall-clock time
			// (its date, for all-day).
			if (bEnd && s.before(data)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes effect on the next getRecurrenceCount call, which rebuilds the RecurrenceSet.
	 */
	public void setExceptionDate(String exceptionTime) {
		mExRule = exceptionTime;
	}

	public void addExceptionInstance(long id, long _s, long _e) {
		// Each call appends a new enabled entry, even for an id already present.
		ExceptionInstance it = new ExceptionInstance(id, _s, _e);
		mExceptionInstances.add(it);
	}

	// /////////////////////////////////////////////测试代码
	public void print(long begin, long end) throws DateException {
		// Expands the series over begin–end with the same start setup as getRecurrenceCount and
		// prints each occurrence to standard output.
		Time local = new Time();
		Calendar calendar = Calendar.getInstance(mTimeZone);
		calendar.setTimeInMillis(mStartMillis);
		local.year = calendar.get(Calendar.YEAR);
		local.month = calendar.get(Calendar.MONTH);
		local.monthDay = calendar.get(Calendar.DAY_OF_MONTH);
		local.hour = calendar.get(Calendar.HOUR_OF_DAY);
		local.minute = calendar.get(Calendar.MINUTE);
		local.second = calendar.get(Calendar.SECOND);
		local.isDst = 0;
		RecurrenceSet recur = new RecurrenceSet(mRRule, null, null, mExRule);
		RecurrenceProcessor rp = new RecurrenceProcessor();
		long datas[] = rp.expand(local, recur, begin, end, mTimeZone);
		for (int i = 0, dataLen = datas.length; i < dataLen; ++i) {
			System.out.println("data[" + i + "]=" + datas[i]);
		}
	}


}
