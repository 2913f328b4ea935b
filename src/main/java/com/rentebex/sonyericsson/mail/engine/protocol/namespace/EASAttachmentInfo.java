package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

/**
 * What an attachment element of either the Email or the AirSyncBase namespace tells about its
 * attachment.
 */
public interface EASAttachmentInfo {
    String getContentId();

    String getContentLocation();

    String getDisplayName();

    int getMethod();

    String getFileReference();

    int getEstimatedDataSize();

    boolean isInline();
}
