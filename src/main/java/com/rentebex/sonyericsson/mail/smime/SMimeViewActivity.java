/*
 * Displays an S/MIME message. The flow starts in onCreate, where checkIntent reads the intent and
 * sets the NDR, EML and non-mail flags along with the row id and folder kind that every later step
 * reads; the header is then filled from the provider row or from eml_* extras. onResume opens the
 * content or file URI as a stream and hands it to MimeParserTask. That task copies the stream to a
 * cache file, decrypts and/or verifies it through NativeSMIME (the path depends on whether
 * SMimeManager reports a user certificate), and parses the result with EmlParser. onPostExecute
 * either shows the error and finishes, or passes the Email to reloadUi, which fills the body, the
 * attachment rows and the sign and encrypt icons.
 */
package com.rentebex.sonyericsson.mail.smime;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.EmMediaScannerNotifier;
import com.rentebex.sonyericsson.mail.engine.FetchAttachmentJob;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.engine.Utils;
import org.apache.commons.codec.binary.Base64OutputStream;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.providers.EasLocalFileProvider;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;
import com.rentebex.sonyericsson.mail.ui.contacts.VCardViewActivity;
import com.rentebex.sonyericsson.mail.ui.mail.Composer;
import com.rentebex.sonyericsson.mail.ui.mail.HtmlConverter;
import com.rentebex.sonyericsson.mail.viewer.model.AttachmentList;
import com.rentebex.sonyericsson.mail.viewer.model.Email;
import com.rentebex.sonyericsson.mail.viewer.model.EmlParser;
import com.rentebex.sonyericsson.mail.viewer.ui.BodyView;
import com.rentebex.sonyericsson.mail.viewer.ui.MessageInformationAdapter;
import com.rentebex.sonyericsson.mail.viewer.utils.Utility;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.w3c.www.mime.MimeParserException;
import org.w3c.www.mime.MimeTypeFormatException;

/**
 * Fields are filled in a fixed order: onCreate and checkIntent set the mode flags, initUi and
 * initHeaderUi set the views, and the background task sets the signing and decryption flags.
 * UI-thread callbacks read the task's flags only after it finishes.
 */
public class SMimeViewActivity extends LockActivity {

    private static final String TAG = SMimeViewActivity.class.getSimpleName();
    private static final boolean SMIME_DEBUG = false;
    /**
     * Menu ids that onPrepareOptionsMenu adds in group 0 and doMenuAction switches on, so the
     * three values must stay distinct.
     */
    private static final int MENU_ITEM_REPLY = 5;
    private static final int MENU_ITEM_REPLY_ALL = 6;
    private static final int MENU_ITEM_FORWARD = 9;

    /**
     * Created in initUi and shown by onResume while the parser task runs. It is dismissed through
     * hideLoadingMessage from onPause, or when the body WebView finishes loading.
     */
    private ProgressDialog mLoadingDlg;
    /**
     * Holds the notice shown when no user certificate is installed and verification also failed.
     * Its OK button finishes the activity.
     */
    private AlertDialog mNotSyncDlg;
    private ImageView mFlag;
    private ImageView mImportance;
    private ImageView mDivider;
    private ListView mMessageInfoList;
    private ImageView mMessageIcon;
    private TextView mSubjectTextView;
    private TextView mDateTextView;
    private TextView mFromTextView;
    private ImageView mAttachmentIcon;
    private ImageView mSignIcon;
    private ImageView mEncryptIcon;
    /**
     * These drawables are loaded once in initUi. initHeaderUi then picks from them by the row's
     * flag_status and importance values.
     */
    private Drawable mIconFlagActive;
    private Drawable mIconFlagComplete;
    private Drawable mIconImportanceHigh;
    private Drawable mIconImportanceLow;

    private BodyView mBodyView;
    private LinearLayout mHeader;
    private ViewSwitcher mViewSwitcher;
    private Animation mAniPushDownIn;
    private Animation mAniPushUpOut;
    /**
     * Locale date and time formats taken from system settings in initUi. formatDate combines them
     * into one header string.
     */
    DateFormat systemDateFormat;
    DateFormat systemTimeFormat;
    /**
     * Backs the message information list. Its click handler treats positions 0 to 2 as
     * non-attachment rows and every later row as an attachment item.
     */
    private MessageInformationAdapter mAdapter;

    /**
     * The single parser task created in initUi. onResume starts it only while it is still PENDING,
     * and onDestroy cancels it and sets the field to null.
     */
    private MimeParserTask mAsyncTasks;
    /**
     * Set to the last name part of the opened URI. reloadUi uses it as the subject when neither
     * the parsed mail nor the header supplied one.
     */
    private String mFileName;
    /**
     * Set by reloadUi only when the parsed mail has attachments. The forward action joins the file
     * paths it holds.
     */
    private AttachmentList mAttachmentList;
    /**
     * Parsed from the FolderKind extra and left at 0 when that extra is absent. It is compared
     * with 6 in the menu and with DEFAULT_DELETED for the header icon.
     */
    private int mFolderType;
    private Context mContext;
    private AlertDialog mAlertDlg;
    /**
     * Provider row id, where -1 means no row. With -1, getCurrentMailCursor returns null and the
     * header falls back to intent extras.
     */
    private Long mItemId;
    /**
     * True when the header came from eml_* extras instead of a provider row. In that case the
     * adapter is told not to show the signature icon.
     */
    private Boolean mIsCallByEML;
    /**
     * Both flags are reset and set again by the background task. reloadUi reads them on the UI
     * thread once the task has finished.
     */
    private Boolean mIsSigningMail;
    private Boolean mIsDecryptionMail;
    // A class for performing SMIME API calls
    private NativeSMIME mSMIME;
    // set when no user certificate is installed and the mail could not be verified
    private boolean mNotInstalledCertificate;

    // Signature certificate ( if exist signature data )
    private String mSignatureData;
    /**
     * True when the database already holds a signing certificate for this row. It is passed to
     * every verify call, and it stops updateSignatureCertDB from storing the certificate again.
     */
    private boolean mIsExistCert;
    // Error Code
    private int mErrorCode;
    /**
     * True for SMIME_NDR_VIEW with type message/rfc822. The task then copies the input unchanged
     * instead of wrapping it, and the body request and the reply entries are skipped.
     */
    private boolean mSmimeNdr;
    /**
     * True for SMIME_BY_EML_VIEW with a pkcs type. Like the NDR mode, it suppresses the body
     * download request and the reply and forward menu entries.
     */
    private boolean mSmimeByEML;
    // not email
    private boolean mIsNotMail;

    /**
     * The native helper is built here so that it exists before any lifecycle callback or the
     * background task runs.
     */
    public SMimeViewActivity() {
        super();
        mNotInstalledCertificate = false;
        mSMIME = new NativeSMIME();
    }

    /**
     * Reads the whole file into a byte array sized from available() on the freshly opened stream.
     * It closes the file in the finally block, so the caller only holds an in-memory stream and
     * the temporary file can be deleted afterwards.
     */
    private static ByteArrayInputStream fullStream(String fname) throws IOException {

        FileInputStream fis = new FileInputStream(fname);
        DataInputStream dis = new DataInputStream(fis);
        try {
            byte[] bytes = new byte[dis.available()];
            dis.readFully(bytes);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            return bais;
        } finally {
            dis.close();
        }
    }

    /**
     * Called from the background task, so the dialog is built on the UI thread through
     * runOnUiThread on the given activity. Any earlier notice is dismissed first, and pressing OK
     * finishes this activity.
     */
    public void displayNotSupportDlg(SMimeViewActivity mainView) {
        mainView.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String text1 = mContext.getResources().getString(R.string.not_exist_user_cert);
                final StringBuffer mStringBuf = new StringBuffer(1024);
                mStringBuf.append(text1);

                // Dismisses any notice that is still showing, so that repeated failures do not
                // stack several dialogs.
                dismissNotSupportDlg();
                mNotSyncDlg = new AlertDialog.Builder(mContext)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.notice).setMessage(mStringBuf.toString())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
                mNotSyncDlg.show();
            }
        });
    }

    /**
     * The field is cleared only when the dialog was showing. A dialog that was created but is not
     * visible stays referenced until it is next replaced.
     */
    public void dismissNotSupportDlg() {
        if (mNotSyncDlg != null) {
            if (mNotSyncDlg.isShowing()) {
                mNotSyncDlg.dismiss();
                mNotSyncDlg = null;

            }
        }
    }

    /**
     * Runs on the worker thread. It logs the native result code and keeps it in mErrorCode, and
     * onPostExecute turns that code into status text in the failure toast.
     */
    private void SMIME_ERR_Print(Context context, int errValue) {
        Log.e(TAG, "SMIME_ERR_Print errValue:" + errValue);
        // for display error message
        mErrorCode = errValue;
    }

    /**
     * The verify step is expected to leave the signing certificate next to its output, named after
     * it with .pem appended: for example smime_verify_out123.tmp gives
     * smime_verify_out123.tmp.pem. A missing file is only logged. SignatureInfo's text form of the
     * file is stored in this row's signature_cert column and kept in mSignatureData.
     */
    private void updateSignatureCertDB(File verifyFile) {
        // get signature cert path
        String signedCertPath = verifyFile.getAbsolutePath() + ".pem";

        // get signature cert
        File signedCertFile = new File(signedCertPath);
        if (!signedCertFile.exists()) {
            Log.w(TAG, "Not exist signedDataFile:" + signedCertFile.getAbsolutePath());
        }

        // update signature cert to db
        StringBuilder sb = new StringBuilder();
        // Builds a where clause of the form _id IN (...) that holds only the current row id.
        long[] itemRowIds = {
                mItemId
        };
        sb.append("_id IN (");
        Utils.appendAsCsv(sb, itemRowIds);
        sb.append(")");

        String mimeData = SignatureInfo.FileMimeDatatoString(signedCertFile);
        ContentValues values = new ContentValues();
        // The database and mSignatureData change only when SignatureInfo returns text. A null
        // result leaves both untouched.
        if (null != mimeData) {
            values.put("signature_cert", mimeData);
            getContentResolver().update(EasEmail.Messages.CONTENT_URI, values, sb.toString(), null);
            mSignatureData = mimeData;
        }
        // The .pem file is deleted in every case, so it never outlives this call in the cache
        // directory.
        signedCertFile.delete();
    }

    /**
     * Runs on the UI thread from onPostExecute, after the task has set mIsSigningMail and
     * mIsDecryptionMail.
     */
    private void reloadUi(final Email email) {
        // LinkWebViewClient sends link taps to a chooser. Its onPageFinished hides the loading
        // dialog and applies the user's colours.
        mBodyView.loadBody(email, new LinkWebViewClient());

        // Display item info
        if ((email.getSubject() == null) && (mSubjectTextView.getText().length() == 0)) {
            mSubjectTextView.setText(mFileName);
        }

        // Request body downloading
        if (!mSmimeNdr && !mSmimeByEML) {
            String orgMsg = "";
            try {
                orgMsg = HtmlConverter.htmlToText(this, email.getBody());
            } catch (RuntimeException ex) {
                Toast.makeText(this, getString(R.string.error_body_loading), Toast.LENGTH_SHORT)
                        .show();
            }

            SyncControllerService.requestBodyItems(getApplicationContext(), new long[] {
                mItemId
            }, orgMsg);
        }

        // Display attachment
        if (email.hasAttachment()) {
            mAttachmentList = email.getAttachmentList();
        }
        mAttachmentIcon.setVisibility(email.hasAttachment() ? View.VISIBLE : View.GONE);
        // The callback feeds the adapter. begin clears the old attachment rows and re-adds the
        // to/cc rows with the signing state, action adds one row per attachment, and end shows the
        // attachment label only if action ran at least once, then refreshes the list.
        email.showAttachment(new AttachmentList.CallbackAttachment() {

            boolean isInfoDisplay = false;

            @Override
            public void action(AttachmentList.Attachment attachment) {
                mAdapter.addAttachmentItem(attachment.filename, attachment.filePath,
                        attachment.fileSize, attachment.downloadStatus);
                isInfoDisplay = true;

            }

            @Override
            public void begin() {
                mAdapter.clearAttachmentList();
                if (mIsSigningMail) {
                    mAdapter.addToCCInfo(true);
                } else {
                    mAdapter.addToCCInfo(false);
                }
            }

            @Override
            public void end() {
                if (isInfoDisplay) {
                    mAdapter.addAttachmentInfoLabel();
                } else {
                    mAdapter.removeAttachmentInfoLabel();
                }
                mAdapter.notifyDataSetChanged();
            }
        });

        // The icons are only switched on here, never off. initHeaderUi hid both before parsing
        // began.
        if (mIsSigningMail) {
            mSignIcon.setVisibility(View.VISIBLE);
        }

        if (mIsDecryptionMail) {
            mEncryptIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Produces the locale date text, a space, then the locale time text, all for the same instant.
     */
    private String formatDate(Date date) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(systemDateFormat.format(date));
        buffer.append(" ");
        buffer.append(systemTimeFormat.format(date));
        return buffer.toString();
    }

    /**
     * Does nothing when the dialog is missing or not showing. It is called from onPause and from
     * every page finish in the body view.
     */
    public void hideLoadingMessage() {
        if ((mLoadingDlg != null) && mLoadingDlg.isShowing()) {
            mLoadingDlg.dismiss();
        }
    }

    /**
     * The order matters: the flags and the -1 row id are reset before checkIntent, and checkIntent
     * runs before initUi, because initUi passes mItemId to the adapter and initHeaderUi reads
     * mItemId and mFolderType.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this hook runs first.
        requireFeature();
        mContext = this;
        // onResume starts the cookie sync, which needs the manager made first.
        CookieSyncManager.createInstance(this);
        mAlertDlg = null;
        mIsSigningMail = false;
        mIsExistCert = false;
        mErrorCode = 0;
        mSmimeNdr = false;
        mSmimeByEML = false;
        // -1 is the "no provider row" value that getCurrentMailCursor checks.
        mItemId = (long) -1;
        mNotSyncDlg = null;

        setContentView(R.layout.eml_main);
        final Intent intent = getIntent();

        if (!checkIntent(intent)) {
            Toast.makeText(this, R.string.could_not_open_file, Toast.LENGTH_SHORT).show();
        } else {
            // initUi must come first, because initHeaderUi writes into views and into the adapter
            // that initUi creates.
            initUi();
            initHeaderUi();

            // check cert is exist or not
            String CertData = SignatureInfo.getSignCertByDB(mContext, mItemId);
            // A stored certificate sets mIsExistCert, so the background task will not write the
            // signing certificate to the database again.
            if (CertData != null) {
                mIsExistCert = true;
            }
        }
    }

    /**
     * Runs each time the menu opens. Removing group 0 first stops the reply entries from being
     * added more than once.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = false;
        menu.removeGroup(0);

        // NDR views, EML views and non-mail items get no reply or forward
        if (mSmimeNdr || mSmimeByEML || mIsNotMail) {
            result = super.onPrepareOptionsMenu(menu);
        } else {
            // Folder kind 6 gets no reply, reply-all or forward entries. Every other kind gets all
            // three.
            if (6 != mFolderType) {
                menu.add(0, MENU_ITEM_REPLY, 0, R.string.menu_reply).setIcon(R.drawable.ic_menu_reply);
                menu.add(0, MENU_ITEM_REPLY_ALL, 0, R.string.menu_reply_all).setIcon(
                        R.drawable.ic_menu_reply_all);
                menu.add(0, MENU_ITEM_FORWARD, 0, R.string.menu_forward).setIcon(R.drawable.ic_menu_forward);
            }

            result = super.onPrepareOptionsMenu(menu);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The base handler runs first. The return value is always doMenuAction's result, which is true
     * for every item.
     */
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        return doMenuAction(item);
    }

    /**
     * Each action re-queries the current row through getCurrentMailCursor and closes the cursor
     * afterwards. When mItemId is -1 the cursor is null and nothing starts. Unknown ids still
     * return true.
     */
    public boolean doMenuAction(final MenuItem item) {
        final int itemId = item.getItemId();

        Cursor c;
        switch (itemId) {
            case MENU_ITEM_REPLY:
                c = getCurrentMailCursor();
                if (c != null) {
                    // moveToFirst returns false on an empty cursor, so a row that no longer exists
                    // starts no composer.
                    if (c.moveToFirst() && !c.isBeforeFirst()) {
                        final Intent reply = new Intent(this, Composer.class);
                        reply.setAction(Composer.ACTION_REPLY);
                        reply.putExtra("original_rid",
                                c.getLong(c.getColumnIndexOrThrow("_id")));
                        reply.putExtra("Subject",
                                c.getString(c.getColumnIndex("subject")));

                        // The To value prefers reply_to and falls back to from_message through
                        // getReplyTo. It is left out when both give nothing.
                        String replyTo = getReplyTo(c.getLong(c
                                .getColumnIndexOrThrow("_id")));
                        if (replyTo != null && replyTo.length() > 0) {
                            reply.putExtra("To", replyTo);
                        }

                        startActivity(reply);
                    }
                    c.close();
                }
                break;
            case MENU_ITEM_REPLY_ALL:
                c = getCurrentMailCursor();
                if (c != null) {
                    if (c.moveToFirst() && !c.isBeforeFirst()) {
                        // Reply-all copies the row's to_message as To, the reply address as From,
                        // the cc column as Cc, and the subject. All of these come from columns in
                        // getCurrentMailCursor's projection.
                        final Intent replyAll = new Intent(this, Composer.class);
                        replyAll.setAction(Composer.ACTION_REPLY_ALL);
                        replyAll.putExtra("To",
                                c.getString(c.getColumnIndexOrThrow("to_message")));
                        replyAll.putExtra(
                                "From",
                                getReplyTo(c.getLong(c
                                        .getColumnIndexOrThrow("_id"))));
                        replyAll.putExtra("Cc",
                                c.getString(c.getColumnIndexOrThrow("cc")));
                        replyAll.putExtra("Subject",
                                c.getString(c.getColumnIndexOrThrow("subject")));
                        replyAll.putExtra("original_rid",
                                c.getLong(c.getColumnIndexOrThrow("_id")));
                        startActivity(replyAll);
                    }
                    c.close();
                }
                break;
            case MENU_ITEM_FORWARD:
                c = getCurrentMailCursor();
                if (c != null) {
                    if (c.moveToFirst() && !c.isBeforeFirst()) {
                        final Intent forward = new Intent(this, Composer.class);
                        // Forward uses the encrypted-forward action. It passes the subject, the
                        // row id and the importance value, the last read as a string.
                        forward.setAction(Composer.ACTION_ENCRYPTED_FORWARD);

                        forward.putExtra("Subject",
                                c.getString(c.getColumnIndexOrThrow("subject")));

                        forward.putExtra("original_rid",
                                c.getLong(c.getColumnIndexOrThrow("_id")));
                        forward.putExtra("importance",
                                c.getString(c.getColumnIndexOrThrow("importance")));
                        // Attachment paths are joined with "#rentebex#" after each entry, e.g. two
                        // files give "a#rentebex#b#rentebex#". The extra is omitted when no attachment
                        // list was parsed.
                        StringBuffer attachlistBuf = new StringBuffer(2048);
                        if (mAttachmentList != null) {
                            for (int i = 0; i < mAttachmentList.Size(); i++) {
                                AttachmentList.Attachment attach = mAttachmentList.getAttachmentByIndex(i);
                                attachlistBuf.append(attach.filePath);
                                attachlistBuf.append("#rentebex#");
                            }
                            forward.putExtra("attachment", attachlistBuf.toString());
                        }

                        startActivity(forward);
                    }
                    c.close();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Gets the Reply-To or From address for a message
     *
     * @param messageRid Reference to message
     * @return From or Reply-To
     */
    private String getReplyTo(final long messageRid) {
        // Non-positive ids, such as the -1 no-row value, return null without querying the
        // provider.
        if (messageRid <= 0) {
            return null;
        }

        // Appends the id to the messages URI, so row 42 is addressed as CONTENT_URI/42.
        final Uri messageUri = ContentUris.withAppendedId(EasEmail.Messages.CONTENT_URI, messageRid);
        final Cursor c1 = getContentResolver().query(messageUri,
                new String[] {
                        "from_message", "reply_to"
                }, null, null, null);

        if (c1 != null) {
            try {
                if (c1.moveToFirst()) {
                    String replyTo = c1.getString(c1.getColumnIndexOrThrow("reply_to"));
                    // An empty or null reply_to falls back to from_message, which may itself be
                    // null.
                    if (replyTo == null || replyTo.length() <= 0) {
                        replyTo = c1.getString(c1.getColumnIndexOrThrow("from_message"));
                    }
                    return replyTo;
                }
            } finally {
                // The finally block closes the cursor on every path, including the early return
                // from inside the try.
                c1.close();
            }
        }

        return null;
    }

    /**
     * Handles only request code 1 with RESULT_OK. The returned intent is re-tagged with action
     * SMIME_MSG_MOVE and passed up as this activity's own result, then the activity finishes.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 1:
                    final Intent intent = data;
                    intent.setAction("SMIME_MSG_MOVE");
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the message from the smime_make_fail text followed by the number, so code -10 appends
     * "-10". Any earlier alert is dismissed first, and Cancel has no listener, so it only closes
     * the dialog.
     */
    public void displayOpenSSLErrDlg(final int errorCode) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String text1 = getString(R.string.smime_make_fail);
                final StringBuffer mStringBuf = new StringBuffer(1024);
                mStringBuf.append(text1);
                mStringBuf.append(Integer.toString(errorCode));

                dismissAlertDlg();
                mAlertDlg = new AlertDialog.Builder(mContext)
                        .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.notice)
                        .setMessage(mStringBuf.toString())
                        .setNegativeButton(android.R.string.cancel, null).create();
                mAlertDlg.show();
            }
        });
    }

    /**
     * The field is cleared only when the alert was showing, in the same way as
     * dismissNotSupportDlg.
     */
    private void dismissAlertDlg() {
        if (mAlertDlg != null) {
            if (mAlertDlg.isShowing()) {
                mAlertDlg.dismiss();
                mAlertDlg = null;

            }
        }
    }

    /**
     * Returns null when there is no row. Otherwise it selects the single row whose _id equals
     * mItemId; the cursor may be empty, and the caller must close it.
     */
    private Cursor getCurrentMailCursor() {
        Cursor c = null;
        if (mItemId != -1) {
            c = getContentResolver().query(
                    EasEmail.Messages.CONTENT_URI,
                    new String[] {
                            "_id", "folder_type", "display_from",
                            "display_to", "to_message", "from_message",
                            "cc", "bcc", "subject",
                            "body_truncated", "body_type",
                            "date_received", "importance", "info_bits",
                            "sync_dirty", "message_type", "read",
                            "flag_status", "mime_size", "folder_rowid",
                    }, "_id=" + mItemId, null, null);
        }
        return c;
    }

    /**
     * Hook for window features requested before the content view is set; none are needed.
     */
    private void requireFeature() {
    }

    /**
     * Clears the fullscreen window flag, swaps the body's control icon back, and shows the header
     * again.
     */
    public void returnNormalScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (mBodyView != null) {
            mBodyView.setDefaultScreenIcon();
        }
        mHeader.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the fullscreen window flag, switches the body's control icon, and hides the header so
     * the body fills the screen.
     */
    public void returnFullscreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (mBodyView != null) {
            mBodyView.setFullScreenIcon();
        }
        mHeader.setVisibility(View.GONE);
    }

    /**
     * The first Back press while the body is shown and fullscreen only leaves fullscreen, and the
     * key is consumed. Back in any other state, and any repeat presses, take the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && isCurrentBodyDisplayed()) {
            if (mBodyView.isFullScreen()) {
                returnNormalScreen();
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Accepts two groups of actions. SMIME_VIEW and SMIME_BY_EML_VIEW need a type containing
     * "pkcs", for example application/pkcs7-mime. SMIME_NDR_VIEW needs exactly message/rfc822. A
     * missing ItemRowId marks the item as not mail and leaves mItemId at -1. Any other action
     * leaves every mode flag false.
     */
    private boolean checkIntent(final Intent intent) {
        mIsNotMail = false;
        // SMIME VIEW
        if ((intent.getAction() != null)
                && ((intent.getAction().equals("com.rentebex.sonyericsson.mail.intent.action.SMIME_VIEW")) || (intent
                        .getAction().equals("com.rentebex.sonyericsson.mail.intent.action.SMIME_BY_EML_VIEW")))) {
            if (intent.getType() != null) {
                if (intent.getType().indexOf("pkcs") >= 0) {
                    if (intent.getAction()
                            .equals("com.rentebex.sonyericsson.mail.intent.action.SMIME_BY_EML_VIEW")) {
                        mSmimeByEML = true;

                    } else {
                        // mSmimeNdr is already false from onCreate; this only makes the SMIME_VIEW
                        // mode explicit.
                        mSmimeNdr = false;
                    }

                    final String strItemId = intent.getStringExtra("ItemRowId");
                    if (strItemId != null) {
                        mItemId = Long.valueOf(strItemId);
                    } else {
                        mIsNotMail = true;
                    }
                    final String folderType = intent.getStringExtra("FolderKind");

                    if (folderType != null) {
                        mFolderType = Integer.valueOf(folderType);
                    }
                }
            }
        // SMIME NDR VIEW
        } else if ((intent.getAction() != null)
                && (intent.getAction().equals("com.rentebex.sonyericsson.mail.intent.action.SMIME_NDR_VIEW"))
                && (intent.getType() != null)) {
            if ("message/rfc822".equals(intent.getType())) {
                mSmimeNdr = true;

                final String strItemId = intent.getStringExtra("ItemRowId");

                if (strItemId != null) {
                    mItemId = Long.valueOf(strItemId);
                } else {
                    mIsNotMail = true;
                }

                final String folderType = intent.getStringExtra("FolderKind");
                if (folderType != null) {
                    mFolderType = Integer.valueOf(folderType);
                }
            }
        }
        return true;
    }

    /**
     * Toggles fullscreen based on the body view's current state.
     */
    public void onFullScreenControlClicked() {
        if (mBodyView.isFullScreen()) {
            returnNormalScreen();
        } else {
            returnFullscreen();
        }
    }

    /**
     * Enters fullscreen only when the body is not already fullscreen and backScreen is true. Every
     * other combination returns to the normal screen.
     */
    public void onFullScreenControlClicked(boolean backScreen) {
        if (!mBodyView.isFullScreen() && backScreen) {
            returnFullscreen();
        } else {
            returnNormalScreen();
        }
    }

    /**
     * Child 0 of the switcher is the body; the other child shows the message information list.
     */
    private boolean isCurrentBodyDisplayed() {
        return mViewSwitcher.getDisplayedChild() == 0;
    }

    /**
     * With rollUp true, the switcher goes back to the body with the push-up-out animation and the
     * spread icon. With false, it moves to the info list with push-down-in and the folding icon.
     * Both animations are cleared afterwards, so later child changes are not animated.
     */
    private void setHeaderShowAnimation(boolean rollUp) {
        if (rollUp) {
            mViewSwitcher.setOutAnimation(mAniPushUpOut);
            mViewSwitcher.showPrevious();
            mDivider.setImageResource(R.drawable.ic_spread);
        } else {
            mDivider.setImageResource(R.drawable.ic_folding);
            mViewSwitcher.setInAnimation(mAniPushDownIn);
            mViewSwitcher.showNext();
        }

        mViewSwitcher.setInAnimation(null);
        mViewSwitcher.setOutAnimation(null);
    }

    /**
     * Must run after setContentView and after checkIntent, because the adapter is built with
     * mItemId. It also creates the one-shot parser task and the loading dialog.
     */
    private void initUi() {
        mBodyView = (BodyView) findViewById(R.id.body_view);
        mHeader = (LinearLayout) findViewById(R.id.detail_header_layout);
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.detailview_switcher);
        mAniPushDownIn = AnimationUtils.loadAnimation(this, R.anim.push_down_in);
        mAniPushUpOut = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
        mFlag = (ImageView) findViewById(R.id.is_flag);
        mImportance = (ImageView) findViewById(R.id.importance);
        mMessageInfoList = (ListView) findViewById(R.id.message_info_listview);

        mDivider = (ImageView) findViewById(R.id.divider);
        final Resources resources = getResources();
        mIconImportanceHigh = resources.getDrawable(R.drawable.ic_mail_list_priority_high);
        mIconImportanceLow = resources.getDrawable(R.drawable.ic_mail_list_priority_low);
        mIconFlagActive = resources.getDrawable(R.drawable.ic_mail_list_flag);
        mIconFlagComplete = resources.getDrawable(R.drawable.ic_mail_list_flag_complete);

        // The body's fullscreen control toggles between fullscreen and normal view.
        mBodyView.initView(new BodyView.OnClickListener() {

            @Override
            public void onClick(int buttonGroupId) {
                onFullScreenControlClicked();
            }
        });
        // Tapping the header switches between the body and the info list.
        mHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isCurrentBodyDisplayed()) {
                    setHeaderShowAnimation(false);
                } else {
                    setHeaderShowAnimation(true);
                }
            }

        });

        systemDateFormat = android.text.format.DateFormat.getDateFormat(this);
        systemTimeFormat = android.text.format.DateFormat.getTimeFormat(this);
        // Cancelable means Back can close the dialog, but no cancel listener is set, so the parser
        // task keeps running.
        mLoadingDlg = new ProgressDialog(this);
        mLoadingDlg.setCancelable(true);
        mAsyncTasks = new MimeParserTask();

        mMessageIcon = (ImageView) findViewById(R.id.message_icon);
        mSubjectTextView = (TextView) findViewById(R.id.subject);
        mDateTextView = (TextView) findViewById(R.id.date);
        mFromTextView = (TextView) findViewById(R.id.from);
        mAttachmentIcon = (ImageView) findViewById(R.id.is_attachment);
        mSignIcon = (ImageView) findViewById(R.id.is_sign);
        mEncryptIcon = (ImageView) findViewById(R.id.is_encrypt);

        mAdapter = new MessageInformationAdapter(this, mItemId);
        mMessageInfoList.setAdapter(mAdapter);
        // The first three rows are not attachments and are ignored. Any later row is cast to
        // AttachmentItems and opened through viewPlay.
        mMessageInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if ((position != 0) && (position != 1) && (position != 2)) {
                    final MessageInformationAdapter.AttachmentItems items = (MessageInformationAdapter.AttachmentItems) parent
                            .getItemAtPosition(position);
                    if (items != null) {
                        viewPlay(items);
                    }
                }
            }
        });
    }

    /**
     * The header comes from the provider row when a cursor exists, and from eml_* extras
     * otherwise. The defaults, importance 1 and flag 0, hide both the importance and the flag
     * icons. An empty cursor leaves every text null and mIsCallByEML false.
     */
    private void initHeaderUi() {
        mIsCallByEML = false;
        Cursor c = null;
        String subject = null;
        String from = null;
        String to = null;
        String cc = null;
        int flag = 0;
        int importance = 1;
        int messageType = 0;
        String date = null;

        if ((c = getCurrentMailCursor()) != null) {
            try {
                if (c.moveToFirst()) {
                    from = c.getString(c.getColumnIndexOrThrow("from_message"));
                    subject = c.getString(c.getColumnIndexOrThrow("subject"));
                    to = c.getString(c.getColumnIndexOrThrow("to_message"));
                    cc = c.getString(c.getColumnIndexOrThrow("cc"));
                    importance = c.getInt(c.getColumnIndexOrThrow("importance"));
                    flag = c.getInt(c.getColumnIndexOrThrow("flag_status"));
                    messageType = c.getInt(c.getColumnIndexOrThrow("message_type"));
                    Date getdate = new Date();
                    // date_received is treated as milliseconds since the epoch and passed to
                    // Date.setTime before formatting.
                    getdate.setTime(c.getLong(c.getColumnIndexOrThrow("date_received")));
                    date = formatDate(getdate);
                }
            } finally {
                c.close();
            }
        } else {
            Intent intent = getIntent();

            subject = intent.getStringExtra("eml_subject");
            from = intent.getStringExtra("eml_from");
            to = intent.getStringExtra("eml_to");
            cc = intent.getStringExtra("eml_cc");
            importance = intent.getIntExtra("eml_importance", 1);
            messageType = intent.getIntExtra("eml_messagetype", 0);
            date = intent.getStringExtra("eml_date");
            mIsCallByEML = true;
        }
        if (true == mIsCallByEML) {
            mAdapter.notShowSignatureIcon();
        }
        if (subject != null) {
            mSubjectTextView.setText(subject);
            mSubjectTextView.setSelected(true);
        }
        // The date text is set only together with a non-null sender.
        if (from != null) {
            mFromTextView.setText(from);
            mDateTextView.setText(date);
        }

        // A flag_status of 1 shows the complete-flag drawable, 2 shows the active-flag drawable,
        // and any other value hides the flag.
        switch (flag) {
            case 1:
                mFlag.setVisibility(View.VISIBLE);
                mFlag.setImageDrawable(mIconFlagComplete);
                break;
            case 2:
                mFlag.setVisibility(View.VISIBLE);
                mFlag.setImageDrawable(mIconFlagActive);
                break;
            default:
                mFlag.setVisibility(View.GONE);
                break;
        }

        // Importance 1 hides the icon, 2 shows the high drawable, and 0 shows the low drawable.
        // Any other value shows the view with whatever drawable it already had.
        if (importance == 1) {
            mImportance.setVisibility(View.GONE);
        } else {
            if (importance == 2) {
                mImportance.setImageDrawable(mIconImportanceHigh);
            } else if (importance == 0) {
                mImportance.setImageDrawable(mIconImportanceLow);
            }

            mImportance.setVisibility(View.VISIBLE);
        }

        mAdapter.setFrom(from);
        mAdapter.setTo(to);
        mAdapter.setCc(cc);
        // Both icons start hidden here. reloadUi switches them on again after parsing, based on
        // what the task found.
        mSignIcon.setVisibility(View.GONE);
        mEncryptIcon.setVisibility(View.GONE);

        if (mFolderType == EasConstants.FolderTypes.DEFAULT_DELETED) {
            mMessageIcon.setImageResource(R.drawable.ic_list_mail_delete_read);

        }

        // Message type 3 shows the sign icon, and type 2 shows the encrypt icon. Type 2 also shows
        // the sign icon only when mIsSigningMail is already true, which it is not on first
        // creation because onCreate sets it false.
        if (messageType == 3) {
            mSignIcon.setVisibility(View.VISIBLE);
        } else if (messageType == 2) {
            mEncryptIcon.setVisibility(View.VISIBLE);
            if (mIsSigningMail) {
                mSignIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The attachment is media-scanned first. A URI from the scanner is viewed directly; otherwise
     * the path decides the handler. Paths containing smime.p7m reopen this activity in EML mode,
     * vCards go to VCardViewActivity, and everything else goes to a chooser with read permission.
     * If no activity is found, nothing happens.
     */
    public void viewPlay(final MessageInformationAdapter.AttachmentItems attachment) {
        Utility.mediaScan(getApplicationContext(), attachment.path,
                new EmMediaScannerNotifier.EmMediaScanCompleteListener() {

                    @Override
                    public void onScanComplete(String path, Uri uri, Object extra) {
                        try {
                            if (uri != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                if (path.indexOf("smime.p7m") >= 0) {
                                    Uri mUri;
                                    String mimeType;

                                    // The type "pkcs" passes checkIntent's substring test, so the
                                    // new instance takes the SMIME_BY_EML_VIEW branch. With no
                                    // ItemRowId extra, it is marked as not mail.
                                    mimeType = "pkcs";
                                    mUri = EasLocalFileProvider.constructRawUri(
                                            attachment.path, mimeType);

                                    // Invoke a new activity for SMIME
                                    intent.setClass(mContext, SMimeViewActivity.class);
                                    intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SMIME_BY_EML_VIEW");
                                    intent.setDataAndType(mUri, mimeType);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    mContext.startActivity(intent);
                                } else {
                                    // Resolve the mime type from the attachment name
                                    final String mimeType = FetchAttachmentJob.getMimeType(
                                            "application/octet-stream", attachment.name);
                                    Uri mUri = EasLocalFileProvider.constructRawUri(
                                            attachment.path,
                                            mimeType == null ? "*/*" : mimeType);

                                    // For this spreadsheet type, the provider URI is replaced by a
                                    // plain file URI of the same path.
                                    if ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                                            .equals(mimeType)) {
                                        mUri = Uri.fromFile(new File(attachment.path));
                                    }

                                    // vCards are passed by file path in an extra instead of a URI,
                                    // and no chooser is shown.
                                    if ((mimeType != null) && (mimeType.equalsIgnoreCase("text/x-vcard"))) {
                                        intent = new Intent(SMimeViewActivity.this,
                                                VCardViewActivity.class);
                                        intent.putExtra("file_name", attachment.path);
                                        startActivity(intent);
                                    }
                                    else {
                                        final String intentType = mimeType == null ? "*/*" : mimeType;

                                        intent.setDataAndType(mUri, intentType);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(Intent.createChooser(intent, null));
                                    }
                                }
                            }
                        } catch (ActivityNotFoundException ex) {
                        }
                    }
                }, null);
    }

    @Override
    protected void onPause() {
        // Hides the loading dialog before the window goes into the background.
        hideLoadingMessage();
        super.onPause();
    }

    /**
     * Every resume first checks for a ready default account. If none is ready, the sync setup
     * screen is started unless DON_MOVE_WIZARD is true, and the activity finishes either way.
     */
    @Override
    public void onResume() {
        super.onResume();

        final Intent intent = getIntent();
        if (intent != null) {
            try {
                Account.getDefault(this);
            } catch (Account.AccountNotReadyException e) {
                boolean dontMoveWizard = false;
                if (intent != null) {
                    dontMoveWizard = intent.getBooleanExtra("DON_MOVE_WIZARD", false);
                }
                if (!dontMoveWizard) {
                    EasUtils.startSyncActivity(this);
                }
                finish();
                return;
            }
            // A content URI is opened through the resolver, and its last path segment is split on
            // "/" to get the name, so "a/b.p7m" gives "b.p7m". A file URI is opened directly. Any
            // other scheme leaves the stream null, so nothing is parsed.
            Uri uri = intent.getData();

            InputStream workIs;
            try {
                workIs = null;
                if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    ContentResolver cr = getContentResolver();
                    workIs = cr.openInputStream(uri);
                    String[] name = uri.getLastPathSegment().split("/");
                    int filename_idx = name.length - 1;
                    mFileName = name[filename_idx];
                } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                    String path = uri.getPath();
                    final File file = new File(path);
                    mFileName = file.getName();
                    workIs = new FileInputStream(file);
                }

                // The task can run only once. On later resumes the freshly opened stream is closed
                // unused, for example when returning from an attachment viewer.
                if (isAbleToExecuteTasks() && (workIs != null)) {
                    mLoadingDlg.setMessage(getString(R.string.loading_messages));
                    mLoadingDlg.show();
                    mAsyncTasks.execute(workIs);
                } else if (workIs != null) {
                    try {
                        workIs.close();
                    } catch (IOException e) {
                    }
                }
            } catch (FileNotFoundException e) {
                Toast.makeText(this, R.string.could_not_open_file, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                finish();
            }

            CookieSyncManager.getInstance().startSync();
        }
    }

    /**
     * True only before the first execute. An AsyncTask cannot be executed a second time.
     */
    private boolean isAbleToExecuteTasks() {
        return (mAsyncTasks != null) && (mAsyncTasks.getStatus() == AsyncTask.Status.PENDING);
    }

    /**
     * cancel(true) interrupts the worker. When the worker returns, its finally block still deletes
     * the temporary files, and onPostExecute is not called for a cancelled task.
     */
    @Override
    protected void onDestroy() {
        if (mAsyncTasks != null) {
            mAsyncTasks.cancel(true);
            mAsyncTasks = null;
        }

        super.onDestroy();
    }

    /**
     * Reads the background and text colours from the default preferences, which default to white
     * and black. Each colour becomes #rrggbb by dropping the first two hex digits (the alpha), so
     * 0xFF336699 gives "ff336699" and then "#336699". The script runs only when the pair is not
     * white on black, and it recolours the first body, div and table elements.
     */
    private void setWebViewSettingColor(WebView webview) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SMimeViewActivity.this);
        int webview_bg_color = prefs.getInt("webview_background_color", Color.WHITE);
        int webview_text_color = prefs.getInt("webview_text_color", Color.BLACK);
        String bgColor = "#" + Integer.toHexString(webview_bg_color).substring(2);
        String textColor = "#" + Integer.toHexString(webview_text_color).substring(2);
        webview.setBackgroundColor(webview_bg_color);

        if (!((webview_bg_color == Color.WHITE) && (webview_text_color == Color.BLACK))) {
            String tempStr = "javascript:(function() { " +
                    "document.getElementsByTagName('body')[0].style.color = '" + textColor + "'; " +
                    "document.getElementsByTagName('body')[0].style.backgroundColor = '" + bgColor + "'; " +
                    "document.getElementsByTagName('div')[0].style.color = '" + textColor + "'; " +
                    "document.getElementsByTagName('div')[0].style.backgroundColor = '" + bgColor + "'; " +
                    "document.getElementsByTagName('table')[0].style.color = '" + textColor + "'; " +
                    "document.getElementsByTagName('table')[0].style.backgroundColor = '" + bgColor + "'; " +
                    "})()";
            webview.loadUrl(tempStr);
            webview.invalidate();
        }
    }

    /**
     * Sends links in the message body to external apps instead of loading them in the body view.
     */
    class LinkWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean result = false;
            Uri uri;

            try {
                uri = Uri.parse(url);
            } catch (IllegalArgumentException ex) {
                // An unparsable URL returns false, which leaves loading to the WebView.
                return result;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Returns true once a chooser was started. Otherwise the base client decides.
            result = viewPlay(SMimeViewActivity.this, intent) ? true : super.shouldOverrideUrlLoading(view, url);
            return result;
        }

        /**
         * Wraps the intent in a chooser. Returns false when no activity can handle it.
         */
        public boolean viewPlay(Context context, Intent intent) {
            boolean result = false;

            try {
                context.startActivity(Intent.createChooser(intent, null));
                result = true;
            } catch (ActivityNotFoundException ex) {
            }

            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The loading dialog is hidden only when the body page has finished, and the colours
            // are applied afterwards so they override the page's own styles.
            hideLoadingMessage();
            super.onPageFinished(view, url);

            setWebViewSettingColor(view);

        }
    }

    /**
     * Runs the decrypt, verify and parse work off the UI thread. It shares the mode flags,
     * mErrorCode and mNotInstalledCertificate with the activity, and onPostExecute reads them
     * after doInBackground returns.
     */
    public class MimeParserTask extends AsyncTask<InputStream, Void, Email> {

        @Override
        protected Email doInBackground(InputStream... params) {

            Email result = null;
            if (params.length <= 0) {
                result = null;

            } else {
                final InputStream workIo = params[0];
                File smimeFile = null;
                File outFile = null;
                File outVerifyFile = null;
                InputStream mimeIs = null;
                int decryptResult = 0;
                // Both flags are reset on the worker thread before any native call. reloadUi reads
                // them only after this method returns.
                mIsSigningMail = false;
                mIsDecryptionMail = false;

                try {
                    // Three cache files hold the input, the decrypted output and the verified
                    // output. The finally block deletes all three, on success and on failure.
                    smimeFile = File.createTempFile("smime", null, getCacheDir());
                    outFile = File.createTempFile("smime_out", null, getCacheDir());
                    outVerifyFile = File
                            .createTempFile("smime_verify_out", null, getCacheDir());

                    // NDR input is already a MIME message and is copied unchanged. Other input is
                    // raw data that prepareMIME wraps in an S/MIME header.
                    if (mSmimeNdr) {
                        prepareSMIME_NDR(smimeFile, workIo);
                    } else {
                        prepareMIME(smimeFile, workIo);
                    }

                    mNotInstalledCertificate = false;
                    // Without a user certificate, only verification is possible. A -30 result
                    // triggers one generateEMLFile into outFile and one retry; 0 or 1 counts as
                    // signed, and the verified output is parsed.
                    if (!(SMimeManager.getInstance().existUserCertificate(mContext))) {
                        // check the message is signature mail?
                        decryptResult = mSMIME.verifySignedDataAndGetSigningCert(
                                smimeFile.getAbsolutePath(), "",
                                outVerifyFile.getAbsolutePath(), mIsExistCert);

                        if ((decryptResult == -30)
                                && (mSMIME.generateEMLFile(mContext, outFile))) {
                            Log.d("NativeSMIME", "generateEMLFile");
                            decryptResult = mSMIME.verifySignedDataAndGetSigningCert(
                                    smimeFile.getAbsolutePath(), "",
                                    outVerifyFile.getAbsolutePath(), mIsExistCert);
                        }

                        if ((decryptResult == 0) || (decryptResult == 1)) {
                            mIsSigningMail = true;
                            if (!mIsExistCert) {
                                updateSignatureCertDB(outVerifyFile);
                            }
                            mimeIs = fullStream(outVerifyFile.getAbsolutePath());
                        } else {
                            // Any other result shows the certificate notice and sets
                            // mNotInstalledCertificate. mimeIs stays null, so no Email is produced
                            // and onPostExecute shows nothing more.
                            displayNotSupportDlg(SMimeViewActivity.this);
                            mNotInstalledCertificate = true;
                        }
                    } else {
                        // With a certificate, decryption comes first, using the current
                        // certificate PEM path.
                        String certPEMPath = SMimeManager.getInstance()
                                .getCurCertPEMPath(SMimeViewActivity.this);
                        decryptResult = mSMIME.decryptMailByCMS(certPEMPath,
                                smimeFile.getAbsolutePath(),
                                outFile.getAbsolutePath());

                        // After a successful decryption, the decrypted output is verified. The -30
                        // retry passes the certificate path, unlike the other retries. A signed
                        // result is parsed from the verified output; otherwise the decrypted
                        // output is parsed unsigned.
                        if (decryptResult == 0) {
                            mIsDecryptionMail = true;
                            decryptResult = mSMIME.verifySignedDataAndGetSigningCert(
                                    outFile.getAbsolutePath(), "",
                                    outVerifyFile.getAbsolutePath(), mIsExistCert);

                            if ((decryptResult == -30)
                                    && (mSMIME.generateEMLFile(mContext, outFile))) {
                                Log.d("NativeSMIME", "generateEMLFile");
                                decryptResult = mSMIME.verifySignedDataAndGetSigningCert(
                                        outFile.getAbsolutePath(), certPEMPath,
                                        outVerifyFile.getAbsolutePath(), mIsExistCert);
                            }

                            if ((decryptResult == 0) || (decryptResult == 1)) {
                                mIsSigningMail = true;
                                if (!mIsExistCert) {
                                    updateSignatureCertDB(outVerifyFile);
                                }
                                mimeIs = fullStream(outVerifyFile.getAbsolutePath());
                            } else {
                                mIsSigningMail = false;
                                mimeIs = fullStream(outFile.getAbsolutePath());
                            }
                        } else if (decryptResult == -10) {
                            decryptResult = mSMIME.verifySignedDataAndGetSigningCert(
                                    smimeFile.getAbsolutePath(), "",
                                    outVerifyFile.getAbsolutePath(), mIsExistCert);

                            if ((decryptResult == -30)
                                    && (mSMIME.generateEMLFile(mContext, outFile))) {
                                Log.d("NativeSMIME", "generateEMLFile");
                                decryptResult = mSMIME.verifySignedDataAndGetSigningCert(
                                        smimeFile.getAbsolutePath(), "",
                                        outVerifyFile.getAbsolutePath(), mIsExistCert);
                            }

                            if ((decryptResult == 0) || (decryptResult == 1)) {
                                mIsSigningMail = true;
                                if (!mIsExistCert) {
                                    updateSignatureCertDB(outVerifyFile);
                                }
                                mimeIs = fullStream(outVerifyFile.getAbsolutePath());

                                // check the message is decryption mail?
                                decryptResult = mSMIME.decryptMailByCMS(certPEMPath,
                                        outVerifyFile.getAbsolutePath(),
                                        outFile.getAbsolutePath());

                                if (decryptResult == 0) {
                                    mIsDecryptionMail = true;
                                    mimeIs = fullStream(outFile.getAbsolutePath());
                                }
                            } else {
                                // Failing codes are recorded for the toast. mimeIs stays null, so
                                // the result is null.
                                SMIME_ERR_Print(mContext, decryptResult);
                            }
                        } else {
                            SMIME_ERR_Print(mContext, decryptResult);
                        }
                    }

                    // The parser runs only when a stream was obtained. It is created over the
                    // account's SD-card folder with attachments enabled, so attachment files are
                    // produced while parsing.
                    if (mimeIs != null) {
                        EmlParser parser = EmlParser.createMIME(
                                Account.getFolderOnSdcard(), false);
                        parser.useAttachment(true);
                        parser.parse(mimeIs);

                        result = parser.getResult();
                    }
                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                    result = null;
                } catch (final MimeTypeFormatException e) {
                    e.printStackTrace();
                    result = null;
                } catch (final MimeParserException e) {
                    e.printStackTrace();
                    result = null;
                } catch (final IOException e) {
                    e.printStackTrace();
                    result = null;
                } finally {
                    if (smimeFile != null) {
                        smimeFile.delete();
                    }
                    if (outFile != null) {
                        outFile.delete();
                    }
                    if (outVerifyFile != null) {
                        outVerifyFile.delete();
                    }
                    if (mimeIs != null) {
                        try {
                            mimeIs.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Email result) {
            // When the certificate notice is already up, no toast is shown and the activity is not
            // finished here; the notice's OK button finishes it.
            if (!mNotInstalledCertificate) {
                // A null result shows the smime_make_fail text followed by NativeSMIME's status
                // text for the last recorded code, then finishes the activity.
                if (null == result) {
                    // return error message for smime
                    String text1 = getString(R.string.smime_make_fail);
                    final StringBuffer mStringBuf = new StringBuffer(1024);
                    mStringBuf.append(text1);
                    mStringBuf.append(NativeSMIME.getErrStatus(mErrorCode));
                    Toast.makeText(SMimeViewActivity.this, mStringBuf.toString(),
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    reloadUi(result);
                }
            }
        }

        /**
         * Copies the input to the cache file unchanged, then closes both streams.
         */
        private void prepareSMIME_NDR(File smimeFile, InputStream workIo) throws IOException {

            FileOutputStream fos = new FileOutputStream(smimeFile);
            IOUtils.copy(workIo, fos);
            fos.flush();
            fos.close();
            workIo.close();
        }

        /**
         * Writes fixed MIME headers ending in a blank CRLF line, then the input base64-encoded
         * through Commons Codec. A 3-byte input, for example, becomes 4 base64 characters. Closing
         * base64Out writes the final padded block, which is why it must close before the file
         * stream.
         */
        private void prepareMIME(File smimeFile, InputStream workIo) throws IOException {

            FileOutputStream fos = new FileOutputStream(smimeFile);
            // Wrap the raw data in an S/MIME header and base64-encode it

            StringBuffer buff = new StringBuffer();
            buff.append("MIME-Version: 1.0").append("\r\n");
            buff.append("Content-Disposition: attachment; filename=\"smime.p7m\"").append("\r\n");
            buff.append(
                    "Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"")
                    .append("\r\n");
            buff.append("Content-Transfer-Encoding: base64").append("\r\n\r\n");

            byte[] bytes = buff.toString().getBytes("UTF-8");
            fos.write(bytes);

            Base64OutputStream base64Out = new Base64OutputStream(fos);
            IOUtils.copy(workIo, base64Out);

            base64Out.close();

            fos.flush();
            fos.close();
            workIo.close();
        }
    }
}
