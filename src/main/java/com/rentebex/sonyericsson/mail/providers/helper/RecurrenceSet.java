package com.rentebex.sonyericsson.mail.providers.helper;

import android.text.TextUtils;
import android.text.format.Time;

/**
 * The recurrence of one event: the rules that add occurrences (RRULE), single extra dates (RDATE),
 * a rule that removes occurrences (EXRULE) and removed dates (EXDATE). Dates are comma-separated
 * RFC 2445 values, such as the exrule column's "20240110T090000Z,20240117T090000Z,"; text
 * without a Z is read as UTC too.
 */
public class RecurrenceSet {

    public EventRecurrence[] rrules;
    public long[] rdates;
    public EventRecurrence[] exrules;
    public long[] exdates;

    public RecurrenceSet(String rrule) {
        this(rrule, null, null, null);
    }

    /**
     * Several rules may be given in one string, one per line.
     */
    public RecurrenceSet(String rrule, String rdate, String exrule, String exdate) {
        rrules = parseRules(rrule);
        rdates = parseDates(rdate);
        exrules = parseRules(exrule);
        exdates = parseDates(exdate);
    }

    public boolean hasRecurrence() {
        return rrules != null || rdates != null;
    }

    private static EventRecurrence[] parseRules(String rules) {
        if (TextUtils.isEmpty(rules)) {
            return null;
        }
        String[] lines = rules.split("\n");
        EventRecurrence[] result = new EventRecurrence[lines.length];
        for (int i = 0; i < lines.length; i++) {
            result[i] = new EventRecurrence();
            result[i].parse(lines[i]);
        }
        return result;
    }

    private static long[] parseDates(String dates) {
        if (TextUtils.isEmpty(dates)) {
            return null;
        }
        String[] items = dates.split(",");
        long[] result = new long[items.length];
        int n = 0;
        Time time = new Time(Time.TIMEZONE_UTC);
        for (String item : items) {
            item = item.trim();
            if (item.length() > 0) {
                time.clear(Time.TIMEZONE_UTC);
                time.parse(item);
                result[n++] = time.toMillis(false);
            }
        }
        if (n == 0) {
            return null;
        }
        long[] trimmed = new long[n];
        System.arraycopy(result, 0, trimmed, 0, n);
        return trimmed;
    }
}
