/*
 * Expands an event's recurrence into UTC millisecond start times. expand reduces the start Time to
 * a day count since 1970 plus seconds into the day. It runs generate for each RRULE into one
 * sorted set, adds RDATEs, and removes what each EXRULE generates and each EXDATE. Only values in
 * [rangeStart, rangeEnd) are returned. generate walks periods, picks their days through monthDays,
 * yearDays, nthWeekDays and setPos, and turns each day back into an instant with toMillis. mUtc
 * and mLocal are scratch calendars that every helper resets, so calls on one instance must not
 * overlap.
 */
package com.rentebex.sonyericsson.mail.providers.helper;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Expands a RecurrenceSet into occurrence start times. The start Time gives the first occurrence
 * as wall-clock fields in the zone passed alongside it (its own timezone field is not used); each
 * occurrence keeps that wall-clock time of day, so it follows daylight saving in that zone.
 * Results are UTC milliseconds in ascending order.
 */
public class RecurrenceProcessor {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /** Guards against rules that never match, such as the 30th of February. */
    private static final int MAX_PERIODS = 200000;

    /**
     * Day arithmetic only: epoch day times DAY_MILLIS is UTC midnight of that day, so day counts
     * are never shifted by daylight saving.
     */
    private final GregorianCalendar mUtc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    /**
     * Set by expand to the caller's zone and read by toMillis, so generate and the helpers that
     * call toMillis depend on expand having run first.
     */
    private GregorianCalendar mLocal;

    /**
     * The start of the last occurrence, or -1 when a rule has neither COUNT nor UNTIL (the event
     * repeats for ever) or no occurrence is left.
     */
    public long getLastOccurence(Time dtstart, RecurrenceSet recur, TimeZone tz)
            throws DateException {
        // A rule with neither COUNT nor UNTIL is unbounded, so -1 is returned before expanding
        // over the whole long range.
        if (recur.rrules != null) {
            for (EventRecurrence rule : recur.rrules) {
                if (rule.count == 0 && rule.until == null) {
                    return -1;
                }
            }
        }
        // The result is ascending, so the last element is the latest start, whether it came from a
        // rule or an RDATE.
        long[] all = expand(dtstart, recur, Long.MIN_VALUE, Long.MAX_VALUE, tz);
        return all.length == 0 ? -1 : all[all.length - 1];
    }

    /**
     * Occurrences that start at or after rangeStartMillis and before rangeEndMillis. EXDATE and
     * EXRULE remove occurrences after COUNT has been applied, as RFC 2445 says.
     */
    public long[] expand(Time dtstart, RecurrenceSet recur, long rangeStartMillis,
            long rangeEndMillis, TimeZone tz) throws DateException {
        mLocal = new GregorianCalendar(tz);
        // Wall-clock date as days since 1970-01-01, e.g. 2 January 1970 is 1; 09:30:00 gives
        // secOfDay 34200.
        long startDay = epochDay(dtstart.year, dtstart.month, dtstart.monthDay);
        int secOfDay = dtstart.hour * 3600 + dtstart.minute * 60 + dtstart.second;
        // A TreeSet keeps times sorted and drops duplicates, so a time produced by two rules
        // appears once.
        TreeSet<Long> set = new TreeSet<Long>();
        if (recur.rrules != null) {
            for (EventRecurrence rule : recur.rrules) {
                generate(rule, startDay, secOfDay, rangeEndMillis, set);
            }
        }
        if (recur.rdates != null) {
            for (long rdate : recur.rdates) {
                set.add(rdate);
            }
        }
        if (recur.exrules != null) {
            for (EventRecurrence rule : recur.exrules) {
                TreeSet<Long> removed = new TreeSet<Long>();
                // The EXRULE uses the event's own start and the same range end, so its times line
                // up exactly with the RRULE times; removeAll drops only exact matches.
                generate(rule, startDay, secOfDay, rangeEndMillis, removed);
                set.removeAll(removed);
            }
        }
        if (recur.exdates != null) {
            for (long exdate : recur.exdates) {
                // Only an exact millisecond match is removed; an EXDATE one minute off removes
                // nothing.
                set.remove(exdate);
            }
        }
        // The lower bound is applied only here, because COUNT counts from dtstart and not from the
        // range start.
        List<Long> inRange = new ArrayList<Long>();
        for (long millis : set) {
            if (millis >= rangeStartMillis && millis < rangeEndMillis) {
                inRange.add(millis);
            }
        }
        long[] result = new long[inRange.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = inRange.get(i);
        }
        return result;
    }

    private void generate(EventRecurrence r, long startDay, int secOfDay, long rangeEnd,
            TreeSet<Long> out) throws DateException {
        // Relies on the frequency constants being ordered from SECONDLY to YEARLY, as the HOURLY
        // comparison below does too.
        if (r.freq < EventRecurrence.SECONDLY || r.freq > EventRecurrence.YEARLY) {
            throw new DateException("No frequency in rule " + r);
        }
        // An interval of 0 or less is read as 1.
        int interval = r.interval > 0 ? r.interval : 1;
        long dtstartMillis = toMillis(startDay, secOfDay);
        long untilMillis = Long.MAX_VALUE;
        long untilDay = Long.MAX_VALUE;
        if (r.until != null) {
            try {
                Time t = new Time(Time.TIMEZONE_UTC);
                t.parse(r.until);
                // A date-only UNTIL limits by whole days, so every occurrence on that date is
                // kept, whatever its time.
                if (t.allDay) {
                    untilDay = epochDay(t.year, t.month, t.monthDay);
                } else if (r.until.endsWith("Z")) {
                    untilMillis = t.toMillis(false);
                } else {
                    // UNTIL without Z is a floating local time, converted through the event's zone
                    // like the occurrences themselves.
                    untilMillis = toMillis(epochDay(t.year, t.month, t.monthDay),
                            t.hour * 3600 + t.minute * 60 + t.second);
                }
            } catch (RuntimeException e) {
                // Parse failures surface as DateException.
                throw new DateException("Bad UNTIL " + r.until);
            }
        }
        long end = Math.min(rangeEnd, untilMillis);
        int emitted = 0;

        // Seconds, minutes and hours step through wall-clock seconds since 1970, e.g. HOURLY with
        // interval 2 steps 7200; floorDiv keeps times before 1970 on the right day.
        if (r.freq <= EventRecurrence.HOURLY) {
            int step = interval * (r.freq == EventRecurrence.HOURLY ? 3600
                    : r.freq == EventRecurrence.MINUTELY ? 60 : 1);
            long local = startDay * 86400 + secOfDay;
            for (int p = 0; p < MAX_PERIODS; p++, local += step) {
                long day = Math.floorDiv(local, 86400L);
                long millis = toMillis(day, (int) (local - day * 86400));
                // Values only grow, so the first one past the range end or UNTIL ends the rule;
                // COUNT ends it below.
                if (millis > end || day > untilDay) {
                    return;
                }
                out.add(millis);
                if (r.count > 0 && ++emitted >= r.count) {
                    return;
                }
            }
            return;
        }

        int startYear = fieldOf(startDay, Calendar.YEAR);
        int startMonth = fieldOf(startDay, Calendar.MONTH);
        int startDom = fieldOf(startDay, Calendar.DAY_OF_MONTH);
        int wkst = r.wkst != 0 ? EventRecurrence.day2TimeDay(r.wkst) : Time.MONDAY;
        // Moves the start back to the first day of its week, e.g. a Wednesday (3) with Monday (1)
        // as week start: floorMod(3 - 1, 7) = 2, so two days back.
        long weekStart = startDay - Math.floorMod(weekDay(startDay) - wkst, 7);

        // Each p is one period; its candidate days are collected, sorted and deduplicated, and
        // filtered by BYSETPOS before times are emitted.
        for (int p = 0; p < MAX_PERIODS; p++) {
            List<Long> days = new ArrayList<Long>();
            long periodStart;
            switch (r.freq) {
                case EventRecurrence.DAILY: {
                    long day = startDay + (long) p * interval;
                    periodStart = day;
                    // For DAILY, BYMONTH, BYDAY and BYMONTHDAY only narrow the days.
                    if (monthMatches(day, r) && weekDayMatches(day, r)
                            && monthDayMatches(day, r)) {
                        days.add(day);
                    }
                    break;
                }
                case EventRecurrence.WEEKLY: {
                    periodStart = weekStart + 7L * p * interval;
                    for (int i = 0; i < 7; i++) {
                        long day = periodStart + i;
                        // WEEKLY without BYDAY repeats on the start's weekday.
                        boolean dayOk = r.bydayCount > 0 ? weekDayMatches(day, r)
                                : weekDay(day) == weekDay(startDay);
                        if (dayOk && monthMatches(day, r)) {
                            days.add(day);
                        }
                    }
                    break;
                }
                case EventRecurrence.MONTHLY: {
                    // Months counted from the start, e.g. start month 10 (November) with p = 2
                    // gives 12, which is January of the next year.
                    int months = startMonth + p * interval;
                    int year = startYear + Math.floorDiv(months, 12);
                    int month = Math.floorMod(months, 12);
                    periodStart = epochDay(year, month, 1);
                    if (monthMatches(periodStart, r)) {
                        monthDays(year, month, r, startDom, days);
                    }
                    break;
                }
                default: {
                    int year = startYear + p * interval;
                    periodStart = epochDay(year, 0, 1);
                    yearDays(year, r, startMonth, startDom, days);
                    break;
                }
            }
            // A period starting past the end stops the rule; a period with no matching day before
            // the end does not.
            if (toMillis(periodStart, 0) > end || periodStart > untilDay) {
                return;
            }
            // BYSETPOS indexes into the period's days in ascending order, so they are sorted and
            // deduplicated first.
            days = setPos(new ArrayList<Long>(new TreeSet<Long>(days)), r);
            for (long day : days) {
                long millis = toMillis(day, secOfDay);
                // Days of the first period before dtstart, such as earlier days of the start week,
                // are skipped and do not count towards COUNT.
                if (millis < dtstartMillis) {
                    continue;
                }
                if (millis > end || day > untilDay) {
                    return;
                }
                out.add(millis);
                if (r.count > 0 && ++emitted >= r.count) {
                    return;
                }
            }
        }
    }

    /** Days of one month that the rule picks; a month lacking defaultDom gives none. */
    private void monthDays(int year, int month, EventRecurrence r, int defaultDom, List<Long> out) {
        long first = epochDay(year, month, 1);
        // month + 1 = 12 rolls over to January of the next year, since the calendar is lenient by
        // default.
        int length = (int) (epochDay(year, month + 1, 1) - first);
        if (r.bymonthdayCount > 0) {
            for (int i = 0; i < r.bymonthdayCount; i++) {
                int md = r.bymonthday[i];
                // Negative values count from the month's end, e.g. -2 in a 30-day month is the
                // 29th.
                int d = md > 0 ? md : length + md + 1;
                if (d >= 1 && d <= length && weekDayMatches(first + d - 1, r)) {
                    out.add(first + d - 1);
                }
            }
        } else if (r.bydayCount > 0) {
            nthWeekDays(first, first + length - 1, r, out);
        } else if (defaultDom <= length) {
            out.add(first + defaultDom - 1);
        }
    }

    private void yearDays(int year, EventRecurrence r, int startMonth, int startDom,
            List<Long> out) {
        if (r.bymonthCount > 0) {
            for (int i = 0; i < r.bymonthCount; i++) {
                // BYMONTH is 1-based and the calendar's months are 0-based.
                monthDays(year, r.bymonth[i] - 1, r, startDom, out);
            }
        } else if (r.bymonthdayCount > 0) {
            for (int month = 0; month < 12; month++) {
                monthDays(year, month, r, startDom, out);
            }
        } else if (r.bydayCount > 0) {
            nthWeekDays(epochDay(year, 0, 1), epochDay(year + 1, 0, 1) - 1, r, out);
        } else {
            monthDays(year, startMonth, r, startDom, out);
        }
    }

    /** BYDAY within [first, last]: "2TU" is the second Tuesday, "-1FR" the last Friday. */
    private void nthWeekDays(long first, long last, EventRecurrence r, List<Long> out) {
        for (int i = 0; i < r.bydayCount; i++) {
            int wd = EventRecurrence.day2TimeDay(r.byday[i]);
            int num = r.bydayNum == null ? 0 : r.bydayNum[i];
            List<Long> matches = new ArrayList<Long>();
            // The first matching weekday lies floorMod(wd - weekDay(first), 7) days in, e.g. a
            // Tuesday (2) after a Thursday first day (4) is 5 days later.
            for (long day = first + Math.floorMod(wd - weekDay(first), 7); day <= last; day += 7) {
                matches.add(day);
            }
            if (num == 0) {
                out.addAll(matches);
            } else if (num > 0 && num <= matches.size()) {
                out.add(matches.get(num - 1));
            } else if (num < 0 && -num <= matches.size()) {
                out.add(matches.get(matches.size() + num));
            }
        }
    }

    private static List<Long> setPos(List<Long> days, EventRecurrence r) {
        if (r.bysetposCount == 0) {
            return days;
        }
        TreeSet<Long> picked = new TreeSet<Long>();
        for (int i = 0; i < r.bysetposCount; i++) {
            int pos = r.bysetpos[i];
            // -1 picks the last day; 0, or a position beyond the list, is out of range and
            // skipped.
            int index = pos > 0 ? pos - 1 : days.size() + pos;
            if (index >= 0 && index < days.size()) {
                picked.add(days.get(index));
            }
        }
        return new ArrayList<Long>(picked);
    }

    private boolean monthMatches(long day, EventRecurrence r) {
        if (r.bymonthCount == 0) {
            return true;
        }
        // Calendar months are 0-based, BYMONTH is 1-based.
        int month = fieldOf(day, Calendar.MONTH) + 1;
        for (int i = 0; i < r.bymonthCount; i++) {
            if (r.bymonth[i] == month) {
                return true;
            }
        }
        return false;
    }

    private boolean monthDayMatches(long day, EventRecurrence r) {
        if (r.bymonthdayCount == 0) {
            return true;
        }
        int dom = fieldOf(day, Calendar.DAY_OF_MONTH);
        int length = fieldOfMax(day);
        for (int i = 0; i < r.bymonthdayCount; i++) {
            int md = r.bymonthday[i];
            // -1 in February 2024 matches day 29 + (-1) + 1 = 29.
            if (md == dom || (md < 0 && length + md + 1 == dom)) {
                return true;
            }
        }
        return false;
    }

    private static boolean weekDayMatches(long day, EventRecurrence r) {
        if (r.bydayCount == 0) {
            return true;
        }
        int wd = weekDay(day);
        for (int i = 0; i < r.bydayCount; i++) {
            if (EventRecurrence.day2TimeDay(r.byday[i]) == wd) {
                return true;
            }
        }
        return false;
    }

    /** Sunday is 0, as in Time.weekDay; 1 January 1970 was a Thursday. */
    private static int weekDay(long epochDay) {
        // floorMod keeps days before 1970 in 0..6, e.g. day -1 gives 3, a Wednesday.
        return (int) Math.floorMod(epochDay + 4, 7L);
    }

    private long epochDay(int year, int month, int monthDay) {
        mUtc.clear();
        mUtc.set(year, month, monthDay);
        // floorDiv puts dates before 1970 on their own day rather than the next one.
        return Math.floorDiv(mUtc.getTimeInMillis(), DAY_MILLIS);
    }

    private int fieldOf(long epochDay, int field) {
        mUtc.setTimeInMillis(epochDay * DAY_MILLIS);
        return mUtc.get(field);
    }

    private int fieldOfMax(long epochDay) {
        mUtc.setTimeInMillis(epochDay * DAY_MILLIS);
        return mUtc.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** The UTC time of a wall-clock day and time of day in the expansion's zone. */
    private long toMillis(long epochDay, int secOfDay) {
        // The UTC calendar only turns the day number into year, month and day; the time of day is
        // then set in the zone, so 09:00 keeps its wall-clock time while its UTC value moves with
        // daylight saving.
        mUtc.setTimeInMillis(epochDay * DAY_MILLIS);
        mLocal.clear();
        mLocal.set(mUtc.get(Calendar.YEAR), mUtc.get(Calendar.MONTH),
                mUtc.get(Calendar.DAY_OF_MONTH), secOfDay / 3600, (secOfDay / 60) % 60,
                secOfDay % 60);
        return mLocal.getTimeInMillis();
    }
}
