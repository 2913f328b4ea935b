/*
 * Reads the save_in_sent flag and whether the protocol version is at least EAS 14.0 from the
 * default account once, at construction, and also generates unique id strings; without a default
 * account both flags stay false.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;

import java.util.UUID;

class AccountInfo {

    /**
     * Static counter shared by all instances and appended to every generated id.
     */
    private static long sequenceNum = 0;

    private boolean isSaveInSent = false;
    private boolean is14Ver = false;

    public AccountInfo(Context context) {
        try {
            Account account = Account.getDefault(context);
            isSaveInSent = account.getBoolean("save_in_sent");
            is14Ver = account.getProtocolVersion().compareTo(EASVersion.EAS_14_0) >= 0 ? true : false;
        } catch (Account.AccountNotReadyException e) {
            isSaveInSent = false;
        }
    }

    public AccountInfo() {
        isSaveInSent = false;
        is14Ver = false;
    }

    public boolean isSaveInSent() {
        return isSaveInSent;
    }

    public boolean is14Ver() {
        return is14Ver;
    }

    /**
     * Appends a random UUID and the counter, which wraps: at 998 the id ends in -998, the counter
     * reaches 999 and is reset to 0, so suffixes run from 0 to 998.
     */
    public String getUniqueId() {
        StringBuffer sb = new StringBuffer();
        UUID uid = UUID.randomUUID();
        sb.append(uid.toString());
        sb.append("-");
        sb.append(sequenceNum++);
        if (sequenceNum == 999L) {
            sequenceNum = 0;
        }
        return sb.toString();
    }
}
