/*
 * Declares a service that does no work, and whose onBind returns null so binding yields no
 * interface.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service which does nothing
 */
public class EmptyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
