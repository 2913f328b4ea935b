/*
 * Models a task recurrence as a container of up to eleven typed child elements, built either from
 * raw strings or from a parsed element tree. The string factory runs each value through its own
 * element class's createInstance, then applies two cross-field rules before building. The Element
 * factory dispatches each child by tag name and builds without those checks. Children that were
 * absent or failed to parse stay null, both in the public fields and in the arguments passed to
 * addChild.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The RecurrenceElement is defined as the container for the
 * microsoft recurrence types received in the sync response.
 */
public final class RecurrenceElement extends ContainerElement
    implements TargetNamespace {

    final static public String ELEMENT_TAG = "Recurrence";

    /**
     * These final public fields give direct access to each part, and any of them may be null.
     */
    public final RecurrenceTypeElement mType;
    public final RecurrenceOccurrencesElement mOccurrences;
    public final RecurrenceIntervalElement mInterval;
    public final RecurrenceDayOfWeekElement mDayOfWeek;
    public final RecurrenceDayOfMonthElement mDayOfMonth;
    public final RecurrenceWeekOfMonthElement mWeekOfMonth;
    public final RecurrenceMonthOfYearElement mMonthOfYear;
    public final RecurrenceStartElement mStart;
    public final RecurrenceUntilElement mUntil;
    public final RecurrenceDeadOccurElement mDeadOccur;
    public final RecurrenceRegenerateElement mRegenerate;

    private RecurrenceElement(RecurrenceTypeElement type,
			     RecurrenceOccurrencesElement occurrences,
			     RecurrenceIntervalElement interval,
			     RecurrenceDayOfWeekElement dayofweek,
			     RecurrenceDayOfMonthElement dayofmonth,
			     RecurrenceWeekOfMonthElement weekofmonth,
			     RecurrenceMonthOfYearElement monthofyear,
			     RecurrenceStartElement start,
			     RecurrenceUntilElement until,
			     RecurrenceDeadOccurElement deadoccur,
			     RecurrenceRegenerateElement regenerate)
    {
	// Fields are assigned and added as children in this sequence, which differs from the parameter
	// order: regenerate and dead-occur come first, then type, start, until, occurrences, interval
	// and the day, week and month values.
	mRegenerate = regenerate;
        addChild(regenerate);

	mDeadOccur = deadoccur;
        addChild(deadoccur);

	mType = type;
        addChild(type);

	mStart = start;
        addChild(start);

	mUntil = until;
        addChild(until);

	mOccurrences = occurrences;
        addChild(occurrences);

	mInterval = interval;
        addChild(interval);

	mDayOfWeek = dayofweek;
        addChild(dayofweek);

	mDayOfMonth = dayofmonth;
        addChild(dayofmonth);

	mWeekOfMonth = weekofmonth;
        addChild(weekofmonth);

	mMonthOfYear = monthofyear;
        addChild(monthofyear);
    }

    static public RecurrenceElement
    createInstance(String type_string,
                   String occurrences_string,
                   String interval_string,
                   String dayOfWeek_string,
                   String dayOfMonth_string,
                   String weekOfMonth_string,
                   String monthOfYear_string,
                   String start_string,
                   String until_string,
                   String deadOccur_string,
                   String regenerate_string) {
        // This stays null unless both validation checks pass, so every failure path returns null
        // after logging.
        RecurrenceElement recurrence_element = null;
        RecurrenceTypeElement type =
            RecurrenceTypeElement.createInstance(type_string);
        RecurrenceIntervalElement interval =
            RecurrenceIntervalElement.createInstance(interval_string);
        // Type and interval are required. If either is missing or unparsable, such as a type of
        // "4" which has no mapping, the optional fields are never parsed.
        if (type == null || interval == null) {
            System.err.println(String.format(
                    "Required: RecurrenceType[%s], RecurrenceInterval[%s]",
                    type_string, interval_string));
        }
        else {
            // Optional values that fail to parse become null; their own factory prints the reason,
            // and construction still goes ahead.
            RecurrenceOccurrencesElement occurrences =
                RecurrenceOccurrencesElement.createInstance(occurrences_string);
            RecurrenceDayOfWeekElement dayOfWeek =
                RecurrenceDayOfWeekElement.createInstance(dayOfWeek_string);
            RecurrenceDayOfMonthElement dayOfMonth =
                RecurrenceDayOfMonthElement.createInstance(dayOfMonth_string);
            RecurrenceWeekOfMonthElement weekOfMonth =
                RecurrenceWeekOfMonthElement.createInstance(weekOfMonth_string);
            RecurrenceMonthOfYearElement monthOfYear =
                RecurrenceMonthOfYearElement.createInstance(monthOfYear_string);
            RecurrenceStartElement start =
                RecurrenceStartElement.createInstance(start_string);
            RecurrenceUntilElement until =
                RecurrenceUntilElement.createInstance(until_string);
            RecurrenceDeadOccurElement deadOccur =
                RecurrenceDeadOccurElement.createInstance(deadOccur_string);
            RecurrenceRegenerateElement regenerate =
                RecurrenceRegenerateElement.createInstance(regenerate_string);
            // Occurrences and until are mutually exclusive, so passing "10" with a non-null until
            // string logs both and returns null. If either one ends up null, for example an
            // occurrences value of "abc", construction proceeds.
            if (occurrences != null && until != null) {
                System.err.println(String.format(
                        "Exclusive: RecurrenceOccurrences[%s], RecurrenceUntil[%s]",
                        occurrences_string, until_string));
            }
            else {
                recurrence_element =
                    new RecurrenceElement(type, occurrences, interval,
                                          dayOfWeek, dayOfMonth,
                                          weekOfMonth, monthOfYear,
                                          start, until, deadOccur, regenerate);
            }
        }
        return recurrence_element;
    }

    static public RecurrenceElement
    createInstance(Element e) {
	// Each local stays null unless a matching child appears.
	RecurrenceTypeElement type = null;
	RecurrenceOccurrencesElement occur = null;
	RecurrenceIntervalElement intv = null;
	RecurrenceDayOfWeekElement dayofweek = null;
	RecurrenceDayOfMonthElement dayofmonth = null;
	RecurrenceWeekOfMonthElement weekofmonth = null;
	RecurrenceMonthOfYearElement monthofyear = null;
	RecurrenceStartElement start = null;
	RecurrenceUntilElement until = null;
	RecurrenceDeadOccurElement deadoccur = null;
	RecurrenceRegenerateElement regenerate = null;
	// Every child is cast to Element, so the container is expected to hold only element children.
	// A later child with the same tag overwrites an earlier one, and unknown tags are skipped.
	for (int i = 0, j = e.getChildCount(); i < j; ++i) {
	    Element next = (Element)e.getChild(i);
	    String next_tag = next.getName();

	    if (next_tag.equals(RecurrenceTypeElement.ELEMENT_TAG)) {
		type = RecurrenceTypeElement.createInstance(next);
	    } else if (next_tag.equals(RecurrenceOccurrencesElement.ELEMENT_TAG)) {
		occur = RecurrenceOccurrencesElement.createInstance(next);
	    } else if (next_tag.equals(RecurrenceIntervalElement.ELEMENT_TAG)) {
		intv = RecurrenceIntervalElement.createInstance(next);
	    } else if (next_tag.equals(RecurrenceDayOfWeekElement.ELEMENT_TAG)) {
		dayofweek = RecurrenceDayOfWeekElement.createInstance(next);
	    } else if (next_tag.equals("RecurrenceDayOfMonth")) {
		dayofmonth = RecurrenceDayOfMonthElement.createInstance(next);
	    } else if (next_tag.equals(RecurrenceWeekOfMonthElement.ELEMENT_TAG)) {
		weekofmonth = RecurrenceWeekOfMonthElement.createInstance(next);
	    } else if (next_tag.equals(RecurrenceMonthOfYearElement.ELEMENT_TAG)) {
		monthofyear = RecurrenceMonthOfYearElement.createInstance(next);
	    } else if (next_tag.equals(RecurrenceStartElement.ELEMENT_TAG)) {
		start = RecurrenceStartElement.createInstance(next);
	    } else if (next_tag.equals(RecurrenceUntilElement.ELEMENT_TAG)) {
		until = RecurrenceUntilElement.createInstance(next);
	    } else if (next_tag.equals(RecurrenceDeadOccurElement.ELEMENT_TAG)) {
		deadoccur = RecurrenceDeadOccurElement.createInstance(next);
	    } else if (next_tag.equals(RecurrenceRegenerateElement.ELEMENT_TAG)) {
		regenerate = RecurrenceRegenerateElement.createInstance(next);
	    }
	}
	// No required-field or exclusivity check runs here, so a result is returned even when type or
	// interval is missing or when both occurrences and until are present.
	return new RecurrenceElement(type, occur, intv,
				     dayofweek, dayofmonth, weekofmonth, monthofyear,
				     start, until, deadoccur, regenerate);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }

    public String tagName() { return ELEMENT_TAG; }

}
