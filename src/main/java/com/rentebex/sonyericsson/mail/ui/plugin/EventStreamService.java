/*
 * Publishes this mail app into an event stream content provider and keeps its events in step with
 * the mail data. A register intent passes through onHandleIntent to onRegistPluginRequestIntent,
 * which upserts the plugin row and then the source row. The static helpers look up this app's
 * source row id through getSourceId, then insert one event per message, keyed by the message row
 * id, or delete events by message ids, by folder, by a message query, or all at once. Each helper
 * does nothing when no source row exists, because getSourceId then returns -1. startRegistPlugin
 * sends the intent that starts registration.
 */
package com.rentebex.sonyericsson.mail.ui.plugin;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.platform.EasAddressHelper;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.ui.Welcome;

public class EventStreamService extends IntentService {
    /**
     * Only _id is read, to test whether a source row exists.
     */
    private static final String[] PROJECTION_SOURCE = new String[] {
        "_id"
    };

    private static final String[] PROJECTION_PLUGIN = new String[] {
            "plugin_key"
    };

    /**
     * Only the contact id is needed to build the photo URI.
     */
    private static final String[] PRESENCE_PROJECTION = new String[] {
            ContactsContract.Data.CONTACT_ID,
    };

    /**
     * Class constructor.
     */
    public EventStreamService() {
        // IntentService handles queued intents one at a time on a worker thread with this name.
        super("EventStreamService");
    }

    /**
     * Routing operations by checking the incoming request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Only the register action is handled; other intents are dropped.
        if ("com.sonyericsson.eventstream.REGISTER_PLUGINS".equals(action)) {
            // handle the plugin regist operation
            onRegistPluginRequestIntent(intent);
        }
    }

    /**
     * Plugin regist operation and insert the plugin and source message into
     * event stream through content provider.
     * @param intent The incoming intent.
     */
    private void onRegistPluginRequestIntent(Intent intent) {
        // The command extra tells a real register request apart from a bare action.
        String serviceKey = intent.getStringExtra("TIMESCAPE_SERVICE_COMMAND");
        if ("PLUGIN_REGISTER_PLUGIN".equals(serviceKey)) {
            // 1 marks the plugin as not configured; it becomes 0 only once a default account
            // address has been read.
            int configState = 1;
            String accountName;
            try {
                // The default account's email address becomes the plugin's config text and the
                // source's account name.
                accountName = Account.getDefault(this).getString("email_address");
                configState = 0;
            } catch (Account.AccountNotReadyException | IllegalStateException e) {
                // For the case having no account, configState stays not configured and accountName is set as the registration prompt
                accountName = getResources().getString(R.string.regist_account); 
            }
            // The plugin row is written before the source row.
            insertOrUpdatePlugin(configState, accountName);
            insertOrUpdateSource(accountName);
        }
    }

    /**
     * Insert or update the source message.
     * @param accountName The account name would display in the stream.
     */
    private void insertOrUpdateSource(String accountName) {
        // Upserts the source row. If the source table has any row, every row is updated, since the
        // selection is null. If the table is empty, one row is inserted with enabled set to 1. A
        // null cursor writes nothing.
        Cursor sourceProviderCursor = null;
        try {
            ContentResolver contentResolver = getContentResolver();

            // update the value to be set to the source Provider
            ContentValues sourceRegistrationValues = new ContentValues();
            // content for timescape stream status
            sourceRegistrationValues.putNull("current_status");
            // content for timescape stream title
            sourceRegistrationValues.put("name",
                    getString(R.string.pro_app_name));
            // content for timescape icon
            Uri sourceIconUri = new Uri.Builder().scheme("android.resource")
                    .authority(getPackageName()).appendPath(Integer.toString(R.drawable.icon_rentebex))
                    .build();
            sourceRegistrationValues.put("icon_uri",
                    sourceIconUri.toString());

            // query the source table to see whether the present source is already inserted into the table or not
            sourceProviderCursor = contentResolver.query(
                    PluginConstants.EventStream.EVENTSTREAM_SOURCE_PROVIDER_URI,
                            PROJECTION_SOURCE, null, null, null);
            // if there are items in the cursor, update the existing source
            if (sourceProviderCursor != null && sourceProviderCursor.moveToFirst()
                    && sourceProviderCursor.getCount() > 0) {
                // An update leaves the existing enabled value untouched, because enabled is only
                // added on insert.
                contentResolver.update(
                        PluginConstants.EventStream.EVENTSTREAM_SOURCE_PROVIDER_URI,
                        sourceRegistrationValues, null, null);
            } else {
                // else this is the source plugin's first time being put in the
                // table
                if (sourceProviderCursor != null) {
                    // set the enable of the timescape
                    sourceRegistrationValues.put("enabled", 1);
                    // put the new source into the table
                    contentResolver.insert(
                            PluginConstants.EventStream.EVENTSTREAM_SOURCE_PROVIDER_URI,
                            sourceRegistrationValues);
                }
            }
        } finally {
            if (sourceProviderCursor != null) {
                sourceProviderCursor.close();
            }
        }
    }

    /**
     * Insert or update the plugin message.
     * @param configState The application configuration state
     * @param accountName The account name would display in the stream.
     */
    private void insertOrUpdatePlugin(int configState, String accountName) {
        // Upserts the plugin row the same way: it updates every row when any exist and inserts
        // when the query returns an empty cursor.
        Cursor pluginProviderCursor = null;
        try {
            ContentResolver cr = getContentResolver();

            // Short component name of the Welcome screen, given as the plugin's configuration
            // screen.
            String configActivity = new ComponentName(getPackageName(),
                    Welcome.class.getName()).flattenToShortString();
            Uri.Builder builder = new Uri.Builder();
            Uri iconUri =
                builder.scheme("android.resource")
                    .authority(getPackageName())
                    .appendPath(
                            Integer.toString(R.drawable.icon_rentebex)).build();

            ContentValues cv = new ContentValues();
            cv.put("api_version", 1);
            cv.put("config_activity", configActivity);
            cv.put("config_text", accountName);
            cv.put("config_state", configState);
            cv.put("icon_uri", iconUri.toString());
            cv.put("name", getString(R.string.pro_app_name));
            // Fixed key that identifies this app's plugin row.
            cv.put("plugin_key", "com.rentebex.sonyericsson.mail.timescaple.plugin");
            cv.put("status_support", 0);

            int i = 0;
            pluginProviderCursor = cr.query(
                    PluginConstants.EventStream.EVENTSTREAM_PLUGIN_PROVIDER_URI, PROJECTION_PLUGIN,
                    null, null, null);
            // The loop runs at most once; it stores the cursor's row count when at least one row
            // exists.
            while (pluginProviderCursor != null && pluginProviderCursor.moveToNext()) {
                i = pluginProviderCursor.getCount();
                break;
            }

            if (i > 0) {
                cr.update(PluginConstants.EventStream.EVENTSTREAM_PLUGIN_PROVIDER_URI, cv, null, null);
            } else {
                if (pluginProviderCursor != null) {
                    cr.insert(PluginConstants.EventStream.EVENTSTREAM_PLUGIN_PROVIDER_URI, cv);
                }
            }
            
        } finally {
            if (pluginProviderCursor != null) {
                pluginProviderCursor.close();
            }
        }
    }
    
    /**
     * Returns the _id of the first source row, or -1 when the cursor is null or empty; callers
     * treat a negative value as not registered.
     */
    public static long getSourceId(ContentResolver resolver) {
        long sourceId = -1;
        Cursor c = null;
        try {
            c = resolver.query(
                    PluginConstants.EventStream.EVENTSTREAM_SOURCE_PROVIDER_URI,
                    new String[] {"_id"},
                    null,
                    null,
                    null);
            if (c != null && c.moveToFirst() && c.getCount() > 0) {
                sourceId = c.getLong(c.getColumnIndexOrThrow("_id"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return sourceId;
    }

    /**
     * The selection and args filter the email folders table; events are removed for the messages
     * of each matching folder.
     */
    public static void removeMessageByFolder(Context context, String selection, String[] args) {
        ContentResolver resolver = context.getContentResolver();
        long sourceId = getSourceId(resolver);
        if (sourceId >= 0)
        {
            Cursor c = resolver.query(
                    EasEmail.Folders.CONTENT_URI,
                    new String[] { "_id" },
                    selection,
                    args,
                    null);

            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            long folderId = c.getLong(0);
                            removeMessages(resolver, folderId, sourceId);
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

    /**
     * Joins the ids into a comma list, for example {3, 7, 9} becomes "3,7,9", and deletes with
     * "source_id=12 and event_key in (3,7,9)" when the source id is 12. A null or empty array does
     * nothing.
     */
    public static void removeMessagesById(Context context, long[] messageIds) {
        if (messageIds != null && messageIds.length > 0) {
            ContentResolver resolver = context.getContentResolver();
            long sourceId = getSourceId(resolver);
            if (sourceId >= 0) {
                StringBuffer buf = new StringBuffer();
                int count = messageIds.length;
                for (int i = 0; i < count; ++i) {
                    buf.append(messageIds[i]);
                    if (i != count - 1) {
                        buf.append(",");
                    }
                }
                String items = buf.toString();
                if (!TextUtils.isEmpty(items)) {
                    resolver.delete(
                            PluginConstants.EventStream.EVENTSTREAM_EVENT_PROVIDER_URI,
                            "source_id="
                            + sourceId + " and " + "event_key" + " in (" + items + ")",
                            null);
                }
            }
        }
    }

    /**
     * The where clause filters the messages table; the events of the matching message ids are
     * deleted, and nothing is deleted when no message matches.
     */
    public static void removeMessages(Context context, String where, String[] args) {
        ContentResolver resolver = context.getContentResolver();
        long sourceId = getSourceId(resolver);

        if (sourceId >= 0)
        {
            Cursor c = resolver.query(
                    EasEmail.Messages.CONTENT_URI,
                    new String[] { "_id" },
                    where,
                    args,
                    null);
            StringBuffer buf = new StringBuffer();
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        // A comma is added only when another row follows, so the list has no
                        // trailing comma.
                        while (true) {
                            long id = c.getLong(0);
                            buf.append(id);
                            if (!c.moveToNext()) {
                                break;
                            }
                            buf.append(",");
                        }
                    }
                } finally {
                    c.close();
                }
            }

            String deleteItems = buf.toString();
            if (!TextUtils.isEmpty(deleteItems)) {
                resolver.delete(
                        PluginConstants.EventStream.EVENTSTREAM_EVENT_PROVIDER_URI,
                        "source_id="
                        + sourceId + " and " + "event_key" + " in (" + deleteItems + ")",
                        null);
            }
        }
    }

    /**
     * Collects the ids of every message whose folder_rowid equals folderId and deletes their
     * events for this source.
     */
    private static void removeMessages(ContentResolver resolver, long folderId, long sourceId) {
        Cursor c = resolver.query(
                EasEmail.Messages.CONTENT_URI,
                new String[] { "_id" },
                "folder_rowid=" + folderId,
                null,
                null);
        StringBuffer buf = new StringBuffer();
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    while (true) {
                        long id = c.getLong(0);
                        buf.append(id);
                        if (!c.moveToNext()) {
                            break;
                        }
                        buf.append(",");
                    }
                }
            } finally {
                c.close();
            }
        }

        String items = buf.toString();
        if (!TextUtils.isEmpty(items)) {
            resolver.delete(
                    PluginConstants.EventStream.EVENTSTREAM_EVENT_PROVIDER_URI,
                    "source_id="
                    + sourceId + " and " + "event_key" + " in (" + items + ")",
                    null);
        }
    }

    /**
     * Deletes every event of this source; the source and plugin rows remain.
     */
    public static void clearEventStreamByRemoveAccount(Context context) {
        ContentResolver resolver = context.getContentResolver();
        long sourceId = getSourceId(resolver);
        if (sourceId >= 0) {
            resolver.delete(
                    PluginConstants.EventStream.EVENTSTREAM_EVENT_PROVIDER_URI,
                    "source_id="
                    + sourceId, null);
        }
    }

    /**
     * Maps one message's values to an event row. event_key is the decimal string of the id so the
     * receiver can parse it back. The message preview, received date and subject fill the body,
     * time and title. An image URI is added only when the sender's address matches a contact with
     * a photo.
     */
    public static void addMessage(Context context, ContentValues cv, long id) {
        ContentResolver resolver = context.getContentResolver();
        long sourceId = getSourceId(resolver);
        if (sourceId >= 0)
        {
            ContentValues values = new ContentValues();
            values.put(
                    "event_key",
                    Long.toString(id));
            values.put(
                    "message",
                    cv.getAsString("preview_body"));
            values.put(
                    "outgoing",
                    0);
            values.put(
                    "personal",
                    0);
            values.put(
                    "published_time",
                    cv.getAsLong("date_received"));
            values.put(
                    "source_id",
                    Long.valueOf(sourceId));
            values.put(
                    "title",
                    cv.getAsString("subject"));

            String sender = cv.getAsString("from_message");

            if(!TextUtils.isEmpty(sender))
            {
                // The address part is extracted from the sender field before the contact lookup.
                sender = EasAddressHelper.extractAddressPart(sender);
                String image = getImageUriByEmail(resolver, sender);
                if(!TextUtils.isEmpty(image))
                {
                    values.put(
                            "image_uri",
                            image);
                }
            }
            // The insert is made whether or not an image was found.
            resolver.insert(PluginConstants.EventStream.EVENTSTREAM_EVENT_PROVIDER_URI, values);
        }
    }

    private static String getImageUriByEmail(ContentResolver resolver, String address) {
        String image = null;
        Cursor c = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                PRESENCE_PROJECTION,
                ContactsContract.CommonDataKinds.Email.DATA + " IN (?) and " + ContactsContract.Data.PHOTO_ID + " is not null",
                new String[] {address},
                null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    long contactId = c.getLong(0);
                    Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                    Uri person = Uri.withAppendedPath(personUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    image = person.toString();
                }
            } finally {
                c.close();
            }
        }
        return image;
    }

    /**
     * This method sends a message to the EventStreamService to start the
     * plugin registration process.
     * @param context
     */
    public static void startRegistPlugin(Context context) {
        // get the service intent
                Intent service = new Intent("com.sonyericsson.eventstream.REGISTER_PLUGINS");
                // set the component name
                service.setComponent(new ComponentName(context, EventStreamService.class));
                // the service command to be identified in the service
                service.putExtra("TIMESCAPE_SERVICE_COMMAND",
                        "PLUGIN_REGISTER_PLUGIN");
                // start the service as plugin register request
                context.startService(service);
    }
}
