package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The ValueElement defines the EAS Value for matching in the Search namespace.
 * <p>
 * Value is used in an EAS Search request.
 * <p>
 * Internally, it is implemented as a StringElement.
 */
public final class ValueElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Value";

    /**
     * Dates are written in GMT with Locale.US so the digits and the 'Z' suffix stay fixed; the
     * epoch formats as 1970-01-01T00:00:00.000Z. One SimpleDateFormat is shared, so callers must
     * not format from several threads at once.
     */
    private static final SimpleDateFormat sReceivedDateFormat =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static {
        sReceivedDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public ValueElement(String value) {
        super(value);
    }

    public ValueElement(Date date) {
        this(sReceivedDateFormat.format(date));
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
