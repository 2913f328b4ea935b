/*
 * Requires mail screens built on LockActivity to provide a list-mode change hook and a temporary
 * read-mark hook.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

public abstract class AbstractMailActivity extends LockActivity {
    public abstract void onForceChangeListMode(boolean sync);
    public abstract void messageTempMarkRead(long messageId, boolean isRead);
}
