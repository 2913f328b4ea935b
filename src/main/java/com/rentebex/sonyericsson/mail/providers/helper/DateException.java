/*
 * Checked date error; updateCalendarValues catches it and stores a null last_time.
 */
package com.rentebex.sonyericsson.mail.providers.helper;

public class DateException extends Exception {
    public DateException(String str) {
        super(str);
    }
}
