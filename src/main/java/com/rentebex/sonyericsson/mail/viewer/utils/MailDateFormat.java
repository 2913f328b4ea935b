package com.rentebex.sonyericsson.mail.viewer.utils;

import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.james.mime4j.field.datetime.parser.DateTimeParser;
import org.apache.james.mime4j.field.datetime.parser.ParseException;

/**
 * RFC 822 dates: formats "Tue, 1 Jun 2010 10:00:00 +0900" and parses the forms RFC 822 allows
 * (optional day name and seconds, two digit years, zone names).
 */
public class MailDateFormat extends SimpleDateFormat {

    private static final long serialVersionUID = 1L;

    public MailDateFormat() {
        super("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
    }

    /**
     * Parses the rest of the text from pos; on failure pos keeps its index and null is returned.
     */
    @Override
    public Date parse(String text, ParsePosition pos) {
        try {
            Date date = new DateTimeParser(new StringReader(text.substring(pos.getIndex())))
                    .parseAll().getDate();
            pos.setIndex(text.length());
            return date;
        } catch (ParseException e) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        } catch (RuntimeException e) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
    }
}
