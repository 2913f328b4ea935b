package com.rentebex.sonyericsson.mail.ui.plugin;

import android.net.Uri;

/**
 * The content providers of the event-stream host app that this plug-in registers with and posts
 * new mails to.
 */
public class PluginConstants {

    public static class EventStream {
        private static final String EVENTSTREAM_AUTHORITY = "com.sonyericsson.eventstream";

        /** One row per plug-in: its key, name, icon and configuration state. */
        public static final Uri EVENTSTREAM_PLUGIN_PROVIDER_URI =
                Uri.parse("content://" + EVENTSTREAM_AUTHORITY + "/plugin");

        /** One row per stream source of the plug-in; events point at it by source_id. */
        public static final Uri EVENTSTREAM_SOURCE_PROVIDER_URI =
                Uri.parse("content://" + EVENTSTREAM_AUTHORITY + "/source");

        /** The stream's events, one per new mail. */
        public static final Uri EVENTSTREAM_EVENT_PROVIDER_URI =
                Uri.parse("content://" + EVENTSTREAM_AUTHORITY + "/event");
    }
}
