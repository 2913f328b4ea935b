package com.rentebex.sonyericsson.mail.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.http.SslCertificate;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.mail.HtmlConverter;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers of the screens: formats and time zones, selections for the lists, category
 * names, account settings and messages.
 */
public final class UiUtils {

    /**
     * Called when a hardware keyboard is opened while the screen is shown.
     */
    public interface OnSmartQueryListener {
        void run();
    }

    private static final Pattern NUMBER = Pattern.compile("\\d+");

    /** Last keyboard state seen by smartQwerty. */
    private static int sHardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_UNDEFINED;

    private UiUtils() {
    }

    // ---------------------------------------------------------------------------------------
    // Network and phone
    // ---------------------------------------------------------------------------------------

    public static boolean isNetworkAvailable(Context context) {
        return Utils.isNetworkConnected(context);
    }

    /**
     * True on a device that can place calls.
     */
    public static boolean callAvailable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // ---------------------------------------------------------------------------------------
    // Selections
    // ---------------------------------------------------------------------------------------

    public static long[] changeLongListTolongArray(List<Long> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * "_id IN (3,7)" for the row ids, or null when there are none.
     */
    public static String getDatabaseWhereClause(long[] rowIds) {
        if (rowIds == null || rowIds.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder("_id IN (");
        Utils.appendAsCsv(sb, rowIds);
        return sb.append(')').toString();
    }

    /**
     * Order of the mail list for the sort dialog's choice: date, sender, subject, importance.
     */
    public static String getMailSortOrder(int sortCode) {
        switch (sortCode) {
            case 1: return "display_from COLLATE LOCALIZED ASC, date_received DESC";
            case 2: return "subject COLLATE LOCALIZED ASC, date_received DESC";
            case 3: return "importance DESC, date_received DESC";
            default: return "date_received DESC";
        }
    }

    /**
     * Clause appended to the mail list selection for the filter dialog's choice: all, unread,
     * with attachments. Messages read only for the time of viewing (read=2) still count as unread.
     */
    public static String getMailsFilterCode(int filterCode) {
        switch (filterCode) {
            case 1: return " AND read<>1";
            case 2: return " AND (info_bits&2)<>0";
            default: return "";
        }
    }

    /**
     * Messages whose subject, sender or recipients contain the keyword, taken literally.
     */
    public static String getMailsFilterSelection(String keyword) {
        String like = likeContaining(keyword);
        return "(subject" + like + " OR display_from" + like + " OR from_message" + like
                + " OR display_to" + like + ")";
    }

    private static String likeContaining(String text) {
        String escaped = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return " LIKE " + DatabaseUtils.sqlEscapeString("%" + escaped + "%") + " ESCAPE '\\'";
    }

    /**
     * Contacts of the folder (-1 for all) whose name, company or e-mail contains the query, or
     * starts with it when prefix is true.
     */
    public static String getContactsFilterSelection(long folderRowId, String query, boolean prefix) {
        StringBuilder sb = new StringBuilder();
        if (folderRowId != -1) {
            sb.append("folder_rowid=").append(folderRowId);
        }
        if (!TextUtils.isEmpty(query)) {
            String escaped = query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            String like = " LIKE " + DatabaseUtils.sqlEscapeString((prefix ? "" : "%") + escaped + "%")
                    + " ESCAPE '\\'";
            if (sb.length() > 0) sb.append(" AND ");
            sb.append("(file_as").append(like).append(" OR first_name").append(like)
                    .append(" OR last_name").append(like).append(" OR nick_name").append(like)
                    .append(" OR company").append(like).append(" OR email1").append(like)
                    .append(" OR email2").append(like).append(" OR email3").append(like).append(')');
        }
        return sb.toString();
    }

    /**
     * Category ids of "<3><7>" (categories_index) or "3,7" (filter dialog), in order.
     */
    public static ArrayList<Long> parseCategoryIndexData(String data) {
        ArrayList<Long> ids = new ArrayList<Long>();
        if (data != null) {
            Matcher m = NUMBER.matcher(data);
            while (m.find()) {
                ids.add(Long.parseLong(m.group()));
            }
        }
        return ids;
    }

    /**
     * Items carrying any of the categories, or null when no category is chosen.
     */
    public static String getCategoryFilterSelection(String categories) {
        ArrayList<Long> ids = parseCategoryIndexData(categories);
        if (ids.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(" OR ");
            sb.append("categories_index LIKE '%<").append(ids.get(i)).append(">%'");
        }
        return sb.append(')').toString();
    }

    /**
     * Names of the categories in the index data, joined by "\n" as the categories column stores
     * them (forStore) or by ", " for display. Null when none is known.
     */
    public static String getCategoryNames(Context context, String indexData, boolean forStore) {
        ArrayList<Long> ids = parseCategoryIndexData(indexData);
        if (ids.isEmpty()) {
            return null;
        }
        long[] array = new long[ids.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = ids.get(i);
        }
        HashMap<Long, String> names = new HashMap<Long, String>();
        Cursor c = context.getContentResolver().query(EasSettings.CategoryInfo.CONTENT_URI,
                new String[] { "_id", "category_name" }, getDatabaseWhereClause(array), null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    names.put(c.getLong(0), c.getString(1));
                }
            } finally {
                c.close();
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            String name = names.get(id);
            if (name != null) {
                if (sb.length() > 0) sb.append(forStore ? "\n" : ", ");
                sb.append(name);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Whether categories are shown for the folder kind (2 mail, 3 contacts, 4 calendar, 5 tasks,
     * 6 notes).
     */
    public static boolean getCategoryViewEnablePreference(Context context, int folderKind) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        switch (folderKind) {
            case EasConstants.FolderKinds.MAIL:
                return prefs.getBoolean(CategoryEnableSettingsActivity.PREF_CATEGORY_VIEW_ENABLE_MAIL,
                        CategoryEnableSettingsActivity.PREF_DEFAULT_VALUE_MAIL);
            case EasConstants.FolderKinds.CONTACTS:
                return prefs.getBoolean(CategoryEnableSettingsActivity.PREF_CATEGORY_VIEW_ENABLE_CONTACTS,
                        CategoryEnableSettingsActivity.PREF_DEFAULT_VALUE_CONTACTS);
            case EasConstants.FolderKinds.CALENDAR:
                return prefs.getBoolean(CategoryEnableSettingsActivity.PREF_CATEGORY_VIEW_ENABLE_CALENDAR,
                        CategoryEnableSettingsActivity.PREF_DEFAULT_VALUE_CALENDAR);
            case EasConstants.FolderKinds.TASKS:
                return prefs.getBoolean(CategoryEnableSettingsActivity.PREF_CATEGORY_VIEW_ENABLE_TASKS,
                        CategoryEnableSettingsActivity.PREF_DEFAULT_VALUE_TASKS);
            case EasConstants.FolderKinds.NOTES:
                return prefs.getBoolean(CategoryEnableSettingsActivity.PREF_CATEGORY_VIEW_ENABLE_NOTES,
                        CategoryEnableSettingsActivity.PREF_DEFAULT_VALUE_NOTES);
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Dates and sizes
    // ---------------------------------------------------------------------------------------

    public static DateFormat getSystemDateFormat(Context context) {
        return android.text.format.DateFormat.getDateFormat(context);
    }

    public static DateFormat getSystemTimeFormatObject(Context context) {
        return android.text.format.DateFormat.getTimeFormat(context);
    }

    /**
     * Time pattern of the system's 12 or 24 hour setting.
     */
    public static String getSystemTimeFormat(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm a";
    }

    /**
     * A date read in the local zone from a UTC text (as the "...'Z'" formats do) becomes the
     * instant the text meant: its local wall time is taken as UTC wall time.
     */
    public static Date convertLocalTimeZone(Date date) {
        return moveWallTime(date, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
    }

    /**
     * The reverse of convertLocalTimeZone: formatting the result in the local zone gives the UTC
     * wall time of the date.
     */
    public static Date convertGMTZeroTimeZone(Date date) {
        return moveWallTime(date, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
    }

    private static Date moveWallTime(Date date, TimeZone from, TimeZone to) {
        Calendar source = Calendar.getInstance(from);
        source.setTime(date);
        Calendar target = Calendar.getInstance(to);
        target.clear();
        target.set(source.get(Calendar.YEAR), source.get(Calendar.MONTH),
                source.get(Calendar.DAY_OF_MONTH), source.get(Calendar.HOUR_OF_DAY),
                source.get(Calendar.MINUTE), source.get(Calendar.SECOND));
        target.set(Calendar.MILLISECOND, source.get(Calendar.MILLISECOND));
        return target.getTime();
    }

    /**
     * Density-independent value in pixels.
     */
    public static float convertToDpi(int value) {
        return value * Resources.getSystem().getDisplayMetrics().density;
    }

    // ---------------------------------------------------------------------------------------
    // Account settings
    // ---------------------------------------------------------------------------------------

    private static int getAccountInt(ContentResolver cr, String column, int defaultValue) {
        ContentValues values = EasSettings.Accounts.fetchInfo(cr, new String[] { column });
        if (values == null || values.getAsString(column) == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(values.getAsString(column));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Sync profile of the account (EasSettings.SyncProfiles), or the default without account.
     */
    public static int getSyncProfileId(ContentResolver cr, int defaultValue) {
        return getAccountInt(cr, "sync_profile_id", defaultValue);
    }

    /**
     * Polling interval in seconds.
     */
    public static int getPollingInterval(ContentResolver cr, int defaultValue) {
        return getAccountInt(cr, "polling_interval", defaultValue);
    }

    public static boolean isRequireManualSyncWhenRoamingByPolicy(Context context) {
        return getAccountInt(context.getContentResolver(), "require_manual_sync_when_roaming", 0) == 1;
    }

    /**
     * The policy's maximum mail age (EAS filter type, 0 for no limit).
     */
    public static int getEmailAgeFilterValue(Context context) {
        return getAccountInt(context.getContentResolver(), "max_email_age_filter", 0);
    }

    /**
     * The policy's maximum calendar age (EAS filter type, 0 for no limit).
     */
    public static int getCalendarAgeFilterValue(Context context) {
        return getAccountInt(context.getContentResolver(), "max_calendar_age_filter", 0);
    }

    /**
     * The policy's maximum plain text body in KB; -1 for no limit, 0 for headers only.
     */
    public static int getMaxEmailBodyTextTruncationSize(Context context) {
        int bytes = getAccountInt(context.getContentResolver(), "max_email_body_truncation_size", -1);
        return bytes > 0 ? bytes / 1024 : bytes;
    }

    // ---------------------------------------------------------------------------------------
    // Notifications and messages
    // ---------------------------------------------------------------------------------------

    /**
     * The new-mail notification covers every folder, so showing any mail list clears it.
     */
    public static void clearNewMailsNotification(Context context, long folderRowId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(EasConstants.NotificationIds.NEW_MAIL);
    }

    /**
     * Text for a failed operation. Small positive statuses are the command's own codes, read by
     * operation: 1 fetch of a message, 2 of an attachment, 8 of the MIME or S/MIME data,
     * 6 out-of-office settings, 7 mailbox search. Other statuses are read as job results.
     */
    public static String getErrorMessage(Context context, int operation, int status) {
        int id = getCommandErrorId(operation, status);
        return id != 0 ? context.getString(id) : Utils.getErrorMessage(context, status);
    }

    private static int getCommandErrorId(int operation, int status) {
        switch (operation) {
            case 1:
            case 2:
            case 8:
                switch (status) {
                    case 2: return R.string.error_protocol;
                    case 3: return R.string.exchange_server_error;
                    case 5: return R.string.error_authorization_refused;
                    case 7: return R.string.error_cannot_connect_server;
                }
                break;
            case 6:
                switch (status) {
                    case 2: return R.string.error_protocol;
                    case 3: return R.string.error_authorization_refused;
                    case 4: return R.string.error_server_connect_failed;
                    case 5:
                    case 6: return R.string.error_bad_request;
                }
                break;
            case 7:
                switch (status) {
                    case 2: return R.string.error_protocol;
                    case 3: return R.string.exchange_server_error;
                    case 10: return R.string.error_network_timeout;
                }
                break;
        }
        return 0;
    }

    /**
     * The original message as quoted text: a header block (sender, recipients, date, subject)
     * and the body with every line behind ">", wrapped to fit 72 columns.
     */
    public static String makeOrgMsgHtmltoText(Context context, String body, String from, String to,
            String cc, String bcc, String subject, long date, boolean isHtml) {
        String text = body == null ? "" : isHtml ? HtmlConverter.htmlToText(context, body) : body;
        Resources res = context.getResources();
        StringBuilder quoted = new StringBuilder(text.length() + 512);
        quoted.append("\n------------------------------\n");
        appendHeader(quoted, res.getString(R.string.message_view_from_label), from);
        appendHeader(quoted, res.getString(R.string.message_view_to_label), to);
        appendHeader(quoted, res.getString(R.string.message_view_cc_label), cc);
        appendHeader(quoted, res.getString(R.string.message_view_bcc_label), bcc);
        if (date != 0) {
            Date sent = new Date(date);
            appendHeader(quoted, res.getString(R.string.original_message_sent_label),
                    getSystemDateFormat(context).format(sent) + " "
                            + getSystemTimeFormatObject(context).format(sent));
        }
        if (!TextUtils.isEmpty(subject)) {
            quoted.append(res.getString(R.string.original_message_subject_label)).append(' ')
                    .append(subject).append("\n\n\n");
        }
        quoted.append(wrap(text, 72 - 1).replaceAll("(?m)^", ">"));
        return quoted.toString().replace("\r", "");
    }

    private static void appendHeader(StringBuilder sb, String label, String value) {
        if (!TextUtils.isEmpty(value)) {
            sb.append(label).append(' ').append(value).append('\n');
        }
    }

    /**
     * Breaks lines longer than width at their last space within it. A word longer than the width
     * (a link, say) stays whole on its own line.
     */
    public static String wrap(String text, int width) {
        StringBuilder out = new StringBuilder(text.length() + 16);
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) out.append('\n');
            String line = lines[i];
            while (line.length() > width) {
                int cut = line.lastIndexOf(' ', width);
                if (cut <= 0) {
                    cut = line.indexOf(' ', width);
                    if (cut < 0) break;
                }
                out.append(line, 0, cut).append('\n');
                line = line.substring(cut + 1);
            }
            out.append(line);
        }
        return out.toString();
    }

    /**
     * Fills R.layout.certificate_view from a server's certificate chain (X509Certificate[]); the
     * last certificate that has a field decides it, as on the welcome screen.
     */
    public static void setCertAlertMsg(View view, Object certs) {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
        for (X509Certificate cert : (X509Certificate[]) certs) {
            SslCertificate ssl = new SslCertificate(cert);
            setIfPresent(view, R.id.to_name, ssl.getIssuedTo().getCName());
            setIfPresent(view, R.id.to_organization, ssl.getIssuedTo().getOName());
            setIfPresent(view, R.id.to_organization_unit, ssl.getIssuedTo().getUName());
            setIfPresent(view, R.id.by_name, ssl.getIssuedBy().getCName());
            setIfPresent(view, R.id.by_organization, ssl.getIssuedBy().getOName());
            setIfPresent(view, R.id.by_organization_unit, ssl.getIssuedBy().getUName());
            setIfPresent(view, R.id.issued_on, format.format(cert.getNotBefore()));
            setIfPresent(view, R.id.expires_on, format.format(cert.getNotAfter()));
        }
    }

    private static void setIfPresent(View view, int id, String text) {
        if (!TextUtils.isEmpty(text)) {
            ((TextView) view.findViewById(id)).setText(text);
        }
    }

    /**
     * Runs the listener on the handler when the configuration shows that a QWERTY keyboard has
     * just been opened, e.g. to start writing a mail.
     */
    public static void smartQwerty(Activity activity, Handler handler, Configuration config,
            final OnSmartQueryListener listener) {
        int previous = sHardKeyboardHidden;
        sHardKeyboardHidden = config.hardKeyboardHidden;
        if (config.keyboard == Configuration.KEYBOARD_QWERTY
                && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
                && previous == Configuration.HARDKEYBOARDHIDDEN_YES
                && !activity.isFinishing()) {
            handler.post(new Runnable() {
                public void run() {
                    listener.run();
                }
            });
        }
    }
}
