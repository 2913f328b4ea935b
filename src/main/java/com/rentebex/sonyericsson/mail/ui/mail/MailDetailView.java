package com.rentebex.sonyericsson.mail.ui.mail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.provision.DataEncryption;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.providers.EasLocalFileProvider;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.contacts.VCardViewActivity;
import com.rentebex.sonyericsson.mail.viewer.utils.Utility;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The mail reading pane: a gallery of message headers over a switcher that shows either the body
 * or the information list (addresses and attachments). Picking a header loads its body; tapping
 * the selected header switches between body and information. The hosts say which folder type is
 * shown and whether the protocol is EAS 12.0 or later.
 */
public abstract class MailDetailView extends LinearLayout implements
        BodyView.OnBodyStatusListener, BodyView.OnFullScreenClickListener {

    /**
     * Web addresses in plain text, turned into links when text is shown as HTML; file URLs too,
     * which the body view downloads from the document library (UNC).
     */
    public static final Pattern WEB_URL_PATTERN = Pattern.compile("(?i:file://[^\\s<>\"]+)|"
            + Patterns.WEB_URL.pattern());

    /**
     * The scheme at the start of a matched web address.
     */
    public static final Pattern WEB_URL_PROTOCOL = Pattern.compile("(?i)(http|https|rtsp|file)://");

    /**
     * What a decryption task needs to open a stored file: the viewer intent to start, and the file
     * as a path (path type 0) or a file Uri (path type 2).
     */
    public static class DecryptFileData {
        public Intent origianlIntent;
        public int pathType;
        public Uri fileUri;
        public String filePath;
        public String mimeType;
    }

    public Gallery mGallery;
    public ListView mAttachList;
    public BodyView mBodyView;

    private final Activity mActivity;
    private final View mHeader;
    private final ViewSwitcher mSwitcher;
    private final View mFetchContainer;
    private final Button mFetchButton;
    private final View mFetchProgress;
    private final MeetingRequestImpl mMeetingRequest;
    private final MeetingRequestData mMeetingData;
    private BodyLoadTask mLoadTask;
    private boolean mAttachmentsEnabled = true;

    /**
     * The activity must be an AbstractMailActivity, which marks opened mail read. Standalone is
     * true for the pane as an activity of its own (MailDetailViewActivity) rather than beside the
     * mail list; it works the same either way.
     */
    public MailDetailView(Activity activity, boolean standalone) {
        super(activity);
        mActivity = activity;
        setOrientation(VERTICAL);
        LayoutInflater.from(activity).inflate(R.layout.message_view, this, true);

        mHeader = findViewById(R.id.detail_header_layout);
        mGallery = (Gallery) findViewById(R.id.top_layout);
        mSwitcher = (ViewSwitcher) findViewById(R.id.Switcher);
        mBodyView = (BodyView) findViewById(R.id.body_container);
        mAttachList = (ListView) findViewById(R.id.attachment_listview);
        mFetchContainer = findViewById(R.id.fetch_status_container);
        mFetchButton = (Button) findViewById(R.id.fetch_button);
        mFetchProgress = findViewById(R.id.fetch_progress);

        mMeetingRequest = new MeetingRequestImpl((AbstractMailActivity) activity, this);
        mMeetingRequest.setButton();
        mMeetingData = new MeetingRequestData(activity, this);

        // The body view follows the gallery's selection and reports back through the listeners.
        mBodyView.setAdapterView(mGallery);
        mBodyView.setOnBodyStatusListener(this);
        mBodyView.setOnFullScreenListener(this);
        mBodyView.activate(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(MiscSettings.PREF_VIEWER_SCALE, "100")));

        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == mGallery.getSelectedItemPosition()) {
                    mSwitcher.setDisplayedChild(isCurrentBodyDisplayed() ? 1 : 0);
                    mBodyView.hideZoom();
                }
            }
        });
        mAttachList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows 0 to 2 are the address block and its labels.
                if (position > 2) {
                    onAttachmentClicked((AttachmentListAdapter) mAttachList.getAdapter(), position);
                }
            }
        });
        mFetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = mGallery.getSelectedItemId();
                if (!UiUtils.isNetworkAvailable(mActivity)) {
                    Toast.makeText(mActivity, R.string.error_network_disconnect,
                            Toast.LENGTH_SHORT).show();
                } else if (id != AdapterView.INVALID_ROW_ID) {
                    SyncControllerService.requestFetchItem(mActivity, id, false, true);
                    refreshFetchButton(id);
                }
            }
        });
    }

    public abstract int getFolderType();

    public abstract boolean isSupportedVersEAS_12();

    /**
     * Escapes text for an HTML page, line breaks included.
     */
    public static String escapeCharacterToDisplay(String text) {
        return Utility.textToHtml(text);
    }

    /**
     * Starts the activity for the intent; false when no activity takes it.
     */
    public static boolean viewPlay(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Lets the subject of the selected header scroll when it is too long, after the delay.
     */
    public void flowTitleBar(int delayMillis) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                View header = mGallery.getSelectedView();
                if (header != null) {
                    header.findViewById(R.id.subject).setSelected(true);
                }
                mMeetingData.flow();
            }
        }, delayMillis);
    }

    public int getPosition() {
        return mBodyView.getPosition();
    }

    public void setPosition(int position) {
        mBodyView.setPosition(position);
    }

    /**
     * Shows the mail at the position; it is loaded at once when the gallery already selects it,
     * otherwise when the selection arrives.
     */
    public void loadBody(int position) {
        if (position < 0) {
            return;
        }
        boolean selected = (mGallery.getSelectedItemPosition() == position);
        mBodyView.setPosition(position);
        if (selected) {
            startLoading(mGallery.getItemIdAtPosition(position), false);
        }
    }

    /**
     * Reads the mail from the provider in the background and shows it. A refresh (after a fetch)
     * keeps the information list if it is shown; a newly opened mail shows its body.
     */
    public void startLoading(long itemRowId, boolean isRefresh) {
        cancelLoadTask();
        mBodyView.setLoading(itemRowId);
        mLoadTask = new BodyLoadTask(itemRowId, isRefresh);
        mLoadTask.execute();
    }

    public void cancelLoadTask() {
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
            mLoadTask = null;
        }
    }

    public void hideZoom() {
        mBodyView.hideZoom();
    }

    /**
     * True while a fetch of the selected mail is queued or running.
     */
    public boolean isFetchProcess() {
        return isFetchQueued(mGallery.getSelectedItemId());
    }

    private boolean isFetchQueued(long itemRowId) {
        Cursor c = mActivity.getContentResolver().query(EasUtils.getCommandsUri(2),
                new String[] { "_id" }, "command IN (100, 701, 900, 800) AND item_rowid=?",
                new String[] { String.valueOf(itemRowId) }, null);
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    public boolean isFullScreenMode() {
        return mBodyView.isFullScreen();
    }

    public boolean isCurrentBodyDisplayed() {
        return mSwitcher.getDisplayedChild() == 0;
    }

    /**
     * Full screen hides the headers and the status bar; normal mode brings them back.
     */
    @Override
    public void onFullScreenControlClicked(boolean fullScreenMode) {
        if (fullScreenMode) {
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mHeader.setVisibility(View.GONE);
            mBodyView.setFullscreenMode();
        } else {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mHeader.setVisibility(View.VISIBLE);
            mBodyView.setNormalMode();
        }
        mBodyView.hideZoom();
    }

    public void returnNormalScreen() {
        onFullScreenControlClicked(false);
    }

    /**
     * For the selected mail: a progress while its fetch is queued, the fetch button while its body
     * is truncated, its S/MIME content can be fetched or, from EAS 12.0, its text body can be
     * fetched again as HTML; nothing otherwise.
     */
    public void refreshFetchButton(long itemRowId) {
        if (itemRowId != mGallery.getSelectedItemId()) {
            return;
        }
        ContentValues cv = EmailProvider.Messages.fetchInfo(mActivity.getContentResolver(),
                new String[] { "body_truncated", "body_type", "message_type", "smime_flags" },
                itemRowId);
        if (cv == null) {
            refreshHideFetchButton();
            return;
        }
        boolean smime = Utils.isAbleToFetchSMIME(cv.getAsInteger("message_type"),
                cv.getAsInteger("smime_flags"));
        boolean fetchable = cv.getAsInteger("body_truncated") != 0
                || (isSupportedVersEAS_12() && cv.getAsInteger("body_type") == BodyView.TEXT);
        if (isFetchQueued(itemRowId)) {
            mFetchContainer.setVisibility(View.VISIBLE);
            mFetchButton.setEnabled(false);
            mFetchProgress.setVisibility(View.VISIBLE);
        } else if (smime || fetchable) {
            mFetchContainer.setVisibility(View.VISIBLE);
            mFetchButton.setEnabled(true);
            mFetchButton.setText(smime ? R.string.fetch_smime : R.string.fetch_message_button_title);
            mFetchProgress.setVisibility(View.GONE);
        } else {
            refreshHideFetchButton();
        }
    }

    public void refreshHideFetchButton() {
        mFetchContainer.setVisibility(View.GONE);
    }

    @Override
    public void onBodyOpenRequested(int selection, long itemId) {
        startLoading(itemId, false);
    }

    @Override
    public void onBodyOpened(long id, boolean lagreMailNeedDownload, boolean wasUnread) {
        if (wasUnread) {
            ((AbstractMailActivity) mActivity).messageTempMarkRead(id, true);
        }
        refreshFetchButton(id);
    }

    /**
     * A downloaded attachment is opened; one not yet downloaded is fetched when downloads are
     * allowed.
     */
    private void onAttachmentClicked(AttachmentListAdapter adapter, int position) {
        AttachmentListAdapter.AttachmentItems item = adapter.getAttachList().get(position);
        if (item.downloadStatus == AttachmentListAdapter.ATTACHMENT_DOWNLOAD_DONE) {
            Cursor c = mActivity.getContentResolver().query(EmailProvider.Attachments.CONTENT_URI,
                    new String[] { "_data", "mime_type" }, "_id=?",
                    new String[] { String.valueOf(item.rId) }, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        openAttachment(c.getString(0), c.getString(1));
                    }
                } finally {
                    c.close();
                }
            }
        } else if (item.downloadStatus == AttachmentListAdapter.ATTACHMENT_DOWNLOAD_NONE
                && mAttachmentsEnabled) {
            if (!UiUtils.isNetworkAvailable(mActivity)) {
                Toast.makeText(mActivity, R.string.error_network_disconnect, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            item.downloadStatus = AttachmentListAdapter.ATTACHMENT_DOWNLOADING;
            adapter.notifyDataSetChanged();
            SyncControllerService.requestFetchAttachment(mActivity, item.rId);
        }
    }

    private void openAttachment(String path, String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "*/*";
        }
        if ("text/x-vcard".equalsIgnoreCase(mimeType)) {
            mActivity.startActivity(new Intent(mActivity, VCardViewActivity.class)
                    .putExtra("file_name", path));
            return;
        }
        Intent viewer = new Intent(Intent.ACTION_VIEW);
        viewer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (DataEncryption.useEnCryptionStorage() && DataEncryption.checkVerifyAPI()) {
            DecryptFileData data = new DecryptFileData();
            data.origianlIntent = viewer;
            data.pathType = DataEncryption.PATH_TYPE_FILE_NAME;
            data.filePath = path;
            data.mimeType = mimeType;
            new DecryptTask().execute(data);
        } else {
            viewer.setDataAndType(EasLocalFileProvider.constructRawUri(path, mimeType), mimeType);
            if (!viewPlay(mActivity, viewer)) {
                Toast.makeText(mActivity, R.string.could_not_open_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decrypts a stored attachment into a temporary file and opens that.
     */
    private class DecryptTask extends AsyncTask<DecryptFileData, Void, Intent> {
        @Override
        protected Intent doInBackground(DecryptFileData... params) {
            DecryptFileData data = params[0];
            String fileName = DataEncryption.getDecryptAttachment(mActivity, data.pathType,
                    data.fileUri, data.filePath);
            if (fileName == null) {
                return null;
            }
            return data.origianlIntent.setDataAndType(
                    EasLocalFileProvider.constructRawUri(fileName, data.mimeType), data.mimeType);
        }

        @Override
        protected void onPostExecute(Intent viewer) {
            if (viewer == null || !viewPlay(mActivity, viewer)) {
                Toast.makeText(mActivity, R.string.could_not_open_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * What the background load read for one mail.
     */
    private static class LoadedMail {
        String html;
        int bodyType;
        boolean truncated;
        boolean wasUnread;
        int messageType;
        String from;
        String to;
        String cc;
        boolean attachmentsEnabled;
        AttachmentListAdapter adapter;
    }

    private class BodyLoadTask extends AsyncTask<Void, Void, LoadedMail> {
        private final long mItemRowId;
        private final boolean mIsRefresh;

        BodyLoadTask(long itemRowId, boolean isRefresh) {
            mItemRowId = itemRowId;
            mIsRefresh = isRefresh;
        }

        @Override
        protected LoadedMail doInBackground(Void... params) {
            ContentResolver cr = mActivity.getContentResolver();
            String[] args = new String[] { String.valueOf(mItemRowId) };
            Cursor c = cr.query(EasEmail.Messages.CONTENT_URI, new String[] { "body", "body_type",
                    "body_truncated", "read", "message_type", "from_message", "to_message", "cc" },
                    "_id=?", args, null);
            if (c == null) {
                return null;
            }
            LoadedMail mail = new LoadedMail();
            try {
                if (!c.moveToFirst()) {
                    return null;
                }
                mail.bodyType = c.getInt(1);
                mail.truncated = c.getInt(2) != 0;
                mail.wasUnread = c.getInt(3) == 0;
                mail.messageType = c.getInt(4);
                mail.from = c.getString(5);
                mail.to = c.getString(6);
                mail.cc = c.getString(7);
                String body = c.getString(0) == null ? "" : c.getString(0);
                mail.html = (mail.bodyType == BodyView.HTML) ? body : textToLinkedHtml(body);
            } finally {
                c.close();
            }

            try {
                mail.attachmentsEnabled = Account.getDefault(mActivity)
                        .getBoolean("attachments_enabled");
            } catch (Account.AccountNotReadyException e) {
                mail.attachmentsEnabled = true;
            }
            mail.adapter = new AttachmentListAdapter(mActivity, mail.from, mail.to, mail.cc,
                    mActivity, mail.attachmentsEnabled, mItemRowId);
            // Signed mail (type 3) shows the signature icon beside the sender.
            mail.adapter.addToCCInfo(mail.messageType == 3);
            boolean hasAttachments = false;
            c = cr.query(EmailProvider.Attachments.CONTENT_URI, new String[] { "_id",
                    "_display_name", "_size", "_data", "download_ongoing", "is_inline",
                    "content_id", "mime_type" }, "message_id=?", args, "_id ASC");
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String path = c.getString(3);
                        boolean downloaded = !TextUtils.isEmpty(path) && new File(path).exists();
                        if (c.getInt(5) == 1) {
                            // Inline images are shown in the body once they are downloaded.
                            if (downloaded && !TextUtils.isEmpty(c.getString(6))) {
                                mail.html = mail.html.replace("cid:" + c.getString(6),
                                        EasLocalFileProvider.constructRawUri(path,
                                                c.getString(7)).toString());
                            }
                            continue;
                        }
                        int status = downloaded ? AttachmentListAdapter.ATTACHMENT_DOWNLOAD_DONE
                                : (c.getInt(4) != 0 ? AttachmentListAdapter.ATTACHMENT_DOWNLOADING
                                        : AttachmentListAdapter.ATTACHMENT_DOWNLOAD_NONE);
                        mail.adapter.addAttachmentItem(c.getLong(0), c.getString(1), c.getInt(2),
                                status);
                        hasAttachments = true;
                    }
                } finally {
                    c.close();
                }
            }
            if (hasAttachments) {
                mail.adapter.addAttachmentInfoLabel();
            }
            return mail;
        }

        @Override
        protected void onPostExecute(LoadedMail mail) {
            if (mLoadTask == this) {
                mLoadTask = null;
            }
            // A mail that was deleted or is no longer selected is not shown.
            if (mail == null || mGallery.getSelectedItemId() != mItemRowId) {
                return;
            }
            mAttachmentsEnabled = mail.attachmentsEnabled;
            mAttachList.setAdapter(mail.adapter);

            mMeetingRequest.setMessageID(mItemRowId);
            mMeetingRequest.setMessageType(mail.messageType);
            boolean meeting = (mail.messageType == 6 || mail.messageType == 7
                    || mail.messageType == 10) && getFolderType() != 4;
            if (meeting && mMeetingRequest.isMeetingValidation()) {
                mMeetingData.queryMeetingRequest(mItemRowId);
                mMeetingData.show();
                mMeetingRequest.setVisibility(View.VISIBLE);
            } else {
                mMeetingData.hide();
                mMeetingRequest.hide();
            }

            if (!mIsRefresh) {
                mSwitcher.setDisplayedChild(0);
            }
            mBodyView.loadData(mail.bodyType, mItemRowId, mail.html, mail.truncated,
                    mail.wasUnread);
        }
    }

    /**
     * Escapes plain text and turns its web addresses into links.
     */
    private static String textToLinkedHtml(String text) {
        String escaped = escapeCharacterToDisplay(text);
        StringBuffer sb = new StringBuffer("<html><body>");
        Matcher m = WEB_URL_PATTERN.matcher(escaped);
        while (m.find()) {
            String url = m.group();
            // The domain of a mail address stays plain text.
            if (m.start() != 0 && escaped.charAt(m.start() - 1) == '@') {
                m.appendReplacement(sb, "$0");
                continue;
            }
            Matcher proto = WEB_URL_PROTOCOL.matcher(url);
            String link = proto.find() ? proto.group().toLowerCase() + url.substring(proto.end())
                    : "http://" + url;
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    String.format("<a href=\"%s\">%s</a>", link, url)));
        }
        m.appendTail(sb);
        return sb.append("</body></html>").toString();
    }
}
