package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

/**
 * The last reply or forward action taken on a message, and when.
 */
public interface ReplyStateInfo {
    int getReplyAction();

    String getReplyTime();
}
