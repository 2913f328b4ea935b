/*
 * Holds shared constants for the viewer: an intent extra key, a default save directory, header
 * names, size units and two body type codes.
 */
package com.rentebex.sonyericsson.mail.viewer.model;

public class EmlModel {

    public final static String EXTRA_ATTACHMENT = "extra_attachment";
    public final static String SAVE_PATH = "/sdcard/eml";
    public static final String SUBJECT = "subject";
    public static final String CC = "cc";
    public static final String TO = "to";
    public static final String FROM = "from";
    public static final String BCC = "bcc";

    public static final int ATTACHMENT_1KB = 1024;
    /**
     * 1024 × 1024 = 1048576 bytes.
     */
    public static final int ATTACHMENT_1MB = ATTACHMENT_1KB * ATTACHMENT_1KB;
    public static int TEXT = 0;
    public static int HTML = 1;

    public EmlModel() {
    }
}
