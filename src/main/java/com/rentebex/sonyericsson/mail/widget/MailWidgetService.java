/*
 * Supplies the mail widget's collection view with a StackRemoteViewsFactoryforMail, built on the
 * application context, whenever the framework requests a factory.
 */
package com.rentebex.sonyericsson.mail.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service provides views for Mail Widget
 *
 */
public class MailWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        return new StackRemoteViewsFactoryforMail(getApplicationContext(), intent);
    }
}
