/*
 * Represents an event's recurrence pattern, built two ways. createInstance from strings turns
 * stored values into typed child elements; it requires a valid recurrence type and passes that
 * type to the day-of-week and day-of-month factories. createInstance from an Element fills any of
 * eleven fields it finds in a parsed response. Both end in the private constructor, which stores
 * each part in a public final field and calls addChild in one fixed order. Calendar type, leap
 * month and first day of week are set only from parsed input.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The recurrence of an event. Fields of absent or unparsable children stay null.
 */
public final class RecurrenceElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Recurrence";

    /**
     * Readers get each part straight from these public final fields, and any of them can be null
     * on the parsed path.
     */
    public final RecurrenceTypeElement mType;
    public final RecurrenceOccurrencesElement mOccurrences;
    public final RecurrenceIntervalElement mInterval;
    public final RecurrenceWeekOfMonthElement mWeekOfMonth;
    public final RecurrenceDayOfWeekElement mDayOfWeek;
    public final RecurrenceMonthOfYearElement mMonthOfYear;
    public final RecurrenceUntilElement mUntil;
    public final RecurrenceDayOfMonthElement mDayOfMonth;
    public final CalendarTypeElement mCalendarType;
    public final IsLeapMonthElement mIsLeapMonth;
    public final FirstDayOfWeekElement mFirstDayOfWeek;

    /**
     * Parameters and addChild calls share one order, which differs from the string factory's
     * argument order. Here week of month comes before day of week; in the string factory it comes
     * after day of month. Any change to either list must keep the constructor call in the string
     * factory matched argument by argument.
     */
    private RecurrenceElement(RecurrenceTypeElement type, RecurrenceOccurrencesElement occurrences,
            RecurrenceIntervalElement interval, RecurrenceWeekOfMonthElement weekOfMonth,
            RecurrenceDayOfWeekElement dayOfWeek, RecurrenceMonthOfYearElement monthOfYear,
            RecurrenceUntilElement until, RecurrenceDayOfMonthElement dayOfMonth,
            CalendarTypeElement calendarType, IsLeapMonthElement isLeapMonth,
            FirstDayOfWeekElement firstDayOfWeek) {
        mType = type;
        addChild(type);
        mOccurrences = occurrences;
        addChild(occurrences);
        mInterval = interval;
        addChild(interval);
        mWeekOfMonth = weekOfMonth;
        addChild(weekOfMonth);
        mDayOfWeek = dayOfWeek;
        addChild(dayOfWeek);
        mMonthOfYear = monthOfYear;
        addChild(monthOfYear);
        mUntil = until;
        addChild(until);
        mDayOfMonth = dayOfMonth;
        addChild(dayOfMonth);
        mCalendarType = calendarType;
        addChild(calendarType);
        mIsLeapMonth = isLeapMonth;
        addChild(isLeapMonth);
        mFirstDayOfWeek = firstDayOfWeek;
        addChild(firstDayOfWeek);
    }

    /**
     * Builds a recurrence from stored values. Without a valid type there is no recurrence and the
     * result is null. Day of week and day of month are kept only for the types they belong to.
     */
    public static RecurrenceElement createInstance(String type, String occurrences,
            String interval, String dayOfWeek, String dayOfMonth, String weekOfMonth,
            String monthOfYear, String until) {
        // The type is parsed first because it both gates the whole result and decides which day
        // fields are kept.
        RecurrenceTypeElement recurrenceType = RecurrenceTypeElement.createInstance(type);
        // When the type factory yields null, the remaining strings are not parsed at all.
        if (recurrenceType == null) {
            return null;
        }
        return new RecurrenceElement(recurrenceType,
                RecurrenceOccurrencesElement.createInstance(occurrences),
                RecurrenceIntervalElement.createInstance(interval),
                RecurrenceWeekOfMonthElement.createInstance(weekOfMonth),
                RecurrenceDayOfWeekElement.createInstance(recurrenceType, dayOfWeek),
                RecurrenceMonthOfYearElement.createInstance(monthOfYear),
                RecurrenceUntilElement.createInstance(until),
                RecurrenceDayOfMonthElement.createInstance(recurrenceType, dayOfMonth),
                null, null, null);
    }

    /**
     * Children are matched by tag name; unknown ones are skipped.
     */
    public static RecurrenceElement createInstance(Element element) {
        // Every field starts null, so a child that never appears leaves its field null in the
        // result.
        RecurrenceTypeElement type = null;
        RecurrenceOccurrencesElement occurrences = null;
        RecurrenceIntervalElement interval = null;
        RecurrenceWeekOfMonthElement weekOfMonth = null;
        RecurrenceDayOfWeekElement dayOfWeek = null;
        RecurrenceMonthOfYearElement monthOfYear = null;
        RecurrenceUntilElement until = null;
        RecurrenceDayOfMonthElement dayOfMonth = null;
        CalendarTypeElement calendarType = null;
        IsLeapMonthElement isLeapMonth = null;
        FirstDayOfWeekElement firstDayOfWeek = null;
        for (int i = 0, n = element.getChildCount(); i < n; i++) {
            // The cast takes every child to be an element node; unlike the Autodiscover parsers,
            // there is no node type check here.
            Element child = (Element) element.getChild(i);
            String tag = child.getName();
            // A repeated tag overwrites the earlier value; for example, with two Interval children
            // the second one is kept.
            if (tag.equals(RecurrenceTypeElement.ELEMENT_TAG)) {
                type = RecurrenceTypeElement.createInstance(child);
            } else if (tag.equals(RecurrenceOccurrencesElement.ELEMENT_TAG)) {
                occurrences = RecurrenceOccurrencesElement.createInstance(child);
            } else if (tag.equals(RecurrenceIntervalElement.ELEMENT_TAG)) {
                interval = RecurrenceIntervalElement.createInstance(child);
            } else if (tag.equals(RecurrenceWeekOfMonthElement.ELEMENT_TAG)) {
                weekOfMonth = RecurrenceWeekOfMonthElement.createInstance(child);
            } else if (tag.equals(RecurrenceDayOfWeekElement.ELEMENT_TAG)) {
                // No recurrence type is passed here, unlike the string factory. The day value
                // therefore does not depend on whether a Type child is present or where it
                // appears.
                dayOfWeek = RecurrenceDayOfWeekElement.createInstance(child);
            } else if (tag.equals(RecurrenceMonthOfYearElement.ELEMENT_TAG)) {
                monthOfYear = RecurrenceMonthOfYearElement.createInstance(child);
            } else if (tag.equals(RecurrenceUntilElement.ELEMENT_TAG)) {
                until = RecurrenceUntilElement.createInstance(child);
            } else if (tag.equals(RecurrenceDayOfMonthElement.ELEMENT_TAG)) {
                dayOfMonth = RecurrenceDayOfMonthElement.createInstance(child);
            } else if (tag.equals(CalendarTypeElement.ELEMENT_TAG)) {
                calendarType = CalendarTypeElement.createInstance(child);
            } else if (tag.equals(IsLeapMonthElement.ELEMENT_TAG)) {
                isLeapMonth = IsLeapMonthElement.createInstance(child);
            } else if (tag.equals(FirstDayOfWeekElement.ELEMENT_TAG)) {
                firstDayOfWeek = FirstDayOfWeekElement.createInstance(child);
            }
        }
        // Unlike the string factory, this path returns an element even when Type is missing,
        // leaving mType null.
        return new RecurrenceElement(type, occurrences, interval, weekOfMonth, dayOfWeek,
                monthOfYear, until, dayOfMonth, calendarType, isLeapMonth, firstDayOfWeek);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
