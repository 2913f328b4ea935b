/*
 * Builds a recurrence from a parsed kXML element by scanning its children once and handing each
 * known tag to the matching element factory. The eight results are kept in public final fields.
 * They are also added as children in one fixed order, whatever order the input used. Tags that are
 * not present stay null, and a factory may itself return null for bad text, such as an Occurrences
 * tag with non-numeric text.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * A recurrence of the meeting of a meeting request. Fields of absent children stay null.
 */
public final class RecurrenceElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Recurrence";

    public final TypeElement mType;
    public final IntervalElement mInterval;
    public final UntilElement mUntil;
    public final OccurrencesElement mOccurrences;
    public final WeekOfMonthElement mWeekOfMonth;
    public final DayOfMonthElement mDayOfMonth;
    public final DayOfWeekElement mDayOfWeek;
    public final MonthOfYearElement mMonthOfYear;

    private RecurrenceElement(TypeElement type, IntervalElement interval, UntilElement until,
            OccurrencesElement occurrences, WeekOfMonthElement weekOfMonth,
            DayOfMonthElement dayOfMonth, DayOfWeekElement dayOfWeek,
            MonthOfYearElement monthOfYear) {
        // addChild is called for every field, null ones included, in the order Type, Interval,
        // Until, Occurrences, WeekOfMonth, DayOfMonth, DayOfWeek, MonthOfYear.
        mType = type;
        addChild(type);
        mInterval = interval;
        addChild(interval);
        mUntil = until;
        addChild(until);
        mOccurrences = occurrences;
        addChild(occurrences);
        mWeekOfMonth = weekOfMonth;
        addChild(weekOfMonth);
        mDayOfMonth = dayOfMonth;
        addChild(dayOfMonth);
        mDayOfWeek = dayOfWeek;
        addChild(dayOfWeek);
        mMonthOfYear = monthOfYear;
        addChild(monthOfYear);
    }

    /**
     * Children are matched by tag name; unknown ones are skipped.
     */
    public static RecurrenceElement createInstance(Element element) {
        // Every local starts as null, so a tag that is absent from the input leaves its field
        // null.
        TypeElement type = null;
        IntervalElement interval = null;
        UntilElement until = null;
        OccurrencesElement occurrences = null;
        WeekOfMonthElement weekOfMonth = null;
        DayOfMonthElement dayOfMonth = null;
        DayOfWeekElement dayOfWeek = null;
        MonthOfYearElement monthOfYear = null;
        for (int i = 0, n = element.getChildCount(); i < n; i++) {
            // Every child must be an Element. A text child makes this cast throw
            // ClassCastException.
            Element child = (Element) element.getChild(i);
            String tag = child.getName();
            // If a tag appears twice, the later one overwrites the earlier. For example, two
            // Interval children keep only the second.
            if (tag.equals(TypeElement.ELEMENT_TAG)) {
                type = TypeElement.createInstance(child);
            } else if (tag.equals(IntervalElement.ELEMENT_TAG)) {
                interval = IntervalElement.createInstance(child);
            } else if (tag.equals(UntilElement.ELEMENT_TAG)) {
                until = UntilElement.createInstance(child);
            } else if (tag.equals(OccurrencesElement.ELEMENT_TAG)) {
                occurrences = OccurrencesElement.createInstance(child);
            } else if (tag.equals(WeekOfMonthElement.ELEMENT_TAG)) {
                weekOfMonth = WeekOfMonthElement.createInstance(child);
            } else if (tag.equals(DayOfMonthElement.ELEMENT_TAG)) {
                dayOfMonth = DayOfMonthElement.createInstance(child);
            } else if (tag.equals(DayOfWeekElement.ELEMENT_TAG)) {
                dayOfWeek = DayOfWeekElement.createInstance(child);
            } else if (tag.equals(MonthOfYearElement.ELEMENT_TAG)) {
                monthOfYear = MonthOfYearElement.createInstance(child);
            }
        }
        // An instance always comes back, even for an element with no children. Callers cannot
        // detect an empty recurrence by a null result; they have to check the fields.
        return new RecurrenceElement(type, interval, until, occurrences, weekOfMonth, dayOfMonth,
                dayOfWeek, monthOfYear);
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
