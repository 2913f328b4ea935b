/*
 * Activity for composing a mail, saving it as a draft and sending it, with the form filled in
 * according to the launching intent's action. onCreate starts a background HandlerThread and calls
 * initActivity, which inflates the form, fills it from the intent or a stored draft, and starts
 * LoadMessageTask to quote the original message. Leaving the screen saves a draft in onPause
 * unless mIsDiscard was set first; the send, discard, picker and dialog paths all set that flag.
 * Sending checks address syntax and that there is a recipient, then either calls sendEmail at once
 * or, when encryption is checked, requests recipient certificates and lets the broadcast receiver,
 * resolveRecipientDone and the SMimeSendMailCmd callbacks call sendEmail later. sendEmail picks a
 * send method by action; each one stores the form through EmailProvider.Messages.saveToDraft and
 * hands the returned id to SyncControllerService.sendMail.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.MessagingException;
import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.Utility;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.engine.ResolveRecipientJob;
import com.rentebex.sonyericsson.mail.engine.SearchGALJob;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.provision.DataEncryption;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.smime.SMimeManager;
import com.rentebex.sonyericsson.mail.smime.SMimeResolveRecipient;
import com.rentebex.sonyericsson.mail.smime.SMimeSendMailCmd;
import com.rentebex.sonyericsson.mail.ui.ContactPicker;
import com.rentebex.sonyericsson.mail.ui.EmailAddressAdapterMerge;
import com.rentebex.sonyericsson.mail.ui.EmailAddressValidator;
import com.rentebex.sonyericsson.mail.ui.Gal;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.calendar.meeting.MeetingResponseMime;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;
import com.rentebex.sonyericsson.mail.viewer.ui.FullscreenButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the dismiss listener so closing the sync or memory alert can end the screen, and
 * SMimeSendMailCmd so the recipient-certificate dialog can call back with plain send, encrypted
 * send or cancel.
 */
public class Composer extends LockActivity implements DialogInterface.OnDismissListener, SMimeSendMailCmd
{
    private static final String ADDRESS_SEPARATOR = ",";
    /**
     * Id passed to showDialog from the attachment menu item and matched in onCreateDialog; it
     * shares the value 100 with GAL_SEARCH_MSG, but the two are used in separate places (dialog
     * ids and Handler message codes), so they do not clash.
     */
    private final static int DIALOG_ATTACHMENT_TYPE = 100;
    /**
     * The file and content schemes are the only ones addAttachmentByPath turns into an attachment;
     * a URI with any other scheme is skipped without an error.
     */
    private static final String ATTACHMENT_SCHEME_FILE = "file";
    private static final String ATTACHMENT_SCHEME_CONTENT = "content";
    /**
     * When true, the next onPause skips the draft save and resets this to false. It is set before
     * finishing after discard or send, before launching a picker, and while an alert dialog is
     * open.
     */
    private boolean mIsDiscard = false;
    /**
     * Dialog shared by the low-memory alert and the sync question; onDismiss compares against it
     * to tell them from other dialogs.
     */
    private AlertDialog mSyncQuestionDlg;
    /**
     * Guards against stacking a second alert while one is open; onDismiss clears it.
     */
    private boolean mIsRunSyncQuestionDlg = false;
    /**
     * Set to -2 when a dialog is shown and to -1 when the user confirms enabling sync or sync
     * turns out enabled; onDismiss finishes the screen for any value other than -1.
     */
    private int mSyncQuestionDlgKeyCode;

    /**
     * Compared with the parsed platform SDK level in createEmailAddressAdapter to choose the
     * adapter constructor.
     */
    public static final int BUILD_VERSION_GINGERBREAD = 9;

    public static final String TAG = Composer.class.getSimpleName();
    public static final String LINEFEED_STRING = "\n";
    /**
     * Message code for mDelyGalSearchHandler; each keystroke removes any pending message with this
     * code before posting a new one.
     */
    public static final int GAL_SEARCH_MSG = 100;
    /**
     * Delay in milliseconds before a GAL search starts, so only a pause of half a second in typing
     * triggers a request.
     */
    public static final long GAL_SEARCH_DELY_TIME = 500;

    /**
     * Package name plus ".intent"; each ACTION_ constant built from it appends a suffix, for
     * example the reply action ends with ".intent.reply".
     */
    private static final String ACTION_PREFIX = Composer.class.getPackage().getName() + ".intent";

    /**
     * Separator used to split the EXTRA_KEY_ATTACHMENT string into file paths in
     * initializeEncryptedForwardMessage.
     */
    public static final String RENTEBEX_MAIL_FILEPATH_SEPARATOR = "#rentebex#";
    public static final String ACTION_FEEDBACK = ACTION_PREFIX + ".feedback";
    public static final String ACTION_NORMAL = ACTION_PREFIX + ".normal_message";
    public static final String ACTION_FORWARD = ACTION_PREFIX + ".forward";
    public static final String ACTION_REPLY = ACTION_PREFIX + ".reply";
    public static final String ACTION_REPLY_ALL = ACTION_PREFIX + ".reply_all";
    public static final String ACTION_EVENT_LOG = ACTION_PREFIX + ".event_log";
    public static final String ACTION_EDIT_MESSAGE = ACTION_PREFIX + ".edit_message";
    public static final String ACTION_MEETING_RESPONSE = ACTION_PREFIX + ".meeting_response_message";
    public static final String ACTION_ENCRYPTED_FORWARD = ACTION_PREFIX + ".encrypted_forward";
    public static final String ACTION_MEETING_REPLY = "com.rentebex.sonyericsson.mail.intent.action.MEETING_REPLY";
    public static final String ACTION_MEETING_REPLY_ALL = "com.rentebex.sonyericsson.mail.intent.action.MEETING_REPLY_ALL";

    private static final Pattern WEB_URL_PROTOCOL = Pattern.compile("(?i)http|https://");

    /**
     * These keys are read from the launching intent and also reused as extra names in the intents
     * handed to saveToDraft, so both sides must agree on them.
     */
    public static final String EXTRA_KEY_FROM = "From";
    public static final String EXTRA_KEY_TO = "To";
    public static final String EXTRA_KEY_CC = "Cc";
    public static final String EXTRA_KEY_BCC = "Bcc";
    public static final String EXTRA_KEY_DATE = "Sent";
    public static final String EXTRA_KEY_SUBJECT = "Subject";
    public static final String EXTRA_KEY_BODY = "body";
    public static final String EXTRA_KEY_IMPORTANCE = "importance";
    public static final String EXTRA_KEY_ATTACHMENT = "attachment";
    public static final String EXTRA_KEY_DRAFT_MESSAGE = "draft_message";
    public static final String EXTRA_KEY_READ_REPORT = "read_report";
    public static final String EXTRA_KEY_MEETING_ITEM_RID = "meeting_item_rid";
    public static final String EXTRA_KEY_MEETING_EXCEPTION_TIME = "exception_time";
    public static final String EXTRA_KEY_MEETING_ACCEPT = "accept";
    public static final String EXTRA_KEY_MEETING_TENTATIVELY = "tentatively";
    public static final String EXTRA_KEY_MEETING_START_TIME = "meeting_start_time";
    public static final String EXTRA_KEY_MEETING_END_TIME = "meeting_end_time";
    public static final String EXTRA_KEY_MEETING_DELETE_TYPE = "meeting_delete_type";
    public static final String EXTRA_KEY_MEETING_TYPE = "meeting_type";

    /**
     * Id of a stored draft being edited; a positive value makes initializeMessage load the form
     * from the provider instead of adding a signature.
     */
    public static final String EXTRA_KEY_ITEM_RID = "item_rid";
    /**
     * Id of the message being replied to or forwarded, used when no draft id is present.
     */
    public static final String EXTRA_KEY_ORIGINAL_RID = "original_rid";
    /**
     * When true, sendEmail returns RESULT_OK to the caller before finishing.
     */
    public static final String EXTRA_KEY_IS_OUTBOX_MESSAGE = "is_outbox_message";

    /**
     * Positions in the priority spinner; getImportance maps them to stored importance values and
     * initializeMessage maps stored values back.
     */
    public static final int LOW_PRIORITY_INDEX = 0;
    public static final int NORMAL_PRIORITY_INDEX = 1;
    public static final int HIGH_PRIORITY_INDEX = 2;

    private static final int MENU_ITEM_ADD_ATTACHMENT = 1;
    private static final int MENU_ITEM_ADD_CC_BCC = 2;

    /**
     * Stored in AttachmentInfo.location: external entries carry their source URI as the "_data"
     * value, internal entries are resolved through EmailProvider.Attachments in getAttachmentInfo.
     */
    private static final int EXTERNAL_ATTACHEMNT = 0;
    private static final int INTERNAL_ATTACHMENT = 1;
    /**
     * 7 * 1024 * 1024 = 7,340,032 bytes of free internal storage are required before the
     * attachment chooser is offered.
     */
    private static final int AVAILABLE_STORAGE_SIZE_FOR_ATTACHMENT = 7 * 1024 * 1024;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; a new attachment is accepted only while the sum of all
     * sizes stays strictly below this.
     */
    private static final int MAX_ATTACHED_SIZE = 5 * 1024 * 1024;

    private MultiAutoCompleteTextView mTo;
    private MultiAutoCompleteTextView mCc;
    private MultiAutoCompleteTextView mBcc;
    private LinearLayout mCcLayout;
    private LinearLayout mBccLayout;
    private EditText mSubject;
    private EditText mBody;
    private ImageButton mToButton;
    private ImageButton mCcButton;
    private ImageButton mBccButton;
    private Spinner mPriority;
    private LinearLayout mPriorityLayout;
    /**
     * One adapter is shared by the To, Cc and Bcc fields, so filtering from any field changes the
     * suggestions of all three.
     */
    private ResourceCursorAdapter mAddressAdapter;
    private EmailAddressValidator mAddressValidator;
    private ImageView mOriBodyBar;
    private GestureFilterWebView mOriBody;
    private LinearLayout mSMimeLinearLayout;
    private CheckBox mSignCheckBox, mEncrytCheckBox;
    private ProgressBar mGalSearchProgressBarTo, mGalSearchProgressBarCc, mGalSearchProgressBarBcc;
    /**
     * Kept as fields so onDestroy can remove exactly the watchers that were added.
     */
    private ITextWatcher filterTextWatcherTo, filterTextWatcherCc, filterTextWatcherBcc;
    /**
     * Text from Intent.EXTRA_TEXT, appended to the body by initializeMessage.
     */
    private CharSequence mSharePageData;
    private LinearLayout mAttachMsgTableRow;
    private CheckBox mAttachOrgMsgchbox;
    private ScrollView mComposerLayout;
    /**
     * Static, so it is shared by every Composer instance; LoadMessageTask blocks in the background
     * while this is true and onPostExecute clears it and wakes one waiter.
     */
    private static boolean sSaveInProgress = false;
    private static final Object sSaveInProgressCondition = new Object();
    private Button mSendBtn;
    private LinearLayout mShowActionLayout;
    private Button mShowOrgMailbtn;
    private Button mShowComposerbtn;
    private FullscreenButton mFullScreenbtn;
    private FullscreenButton mDefaultScreenbtn;
    private EditText mEditFullScreenBody;
    private ImageButton mEditOrgMailHtmltoTextbtn;
    /**
     * Plain-text, quoted copy of the original message built by LoadMessageTask; the edit button
     * appends it to the body.
     */
    private String mTextOrgMsg;
    private RelativeLayout mFullScreenBodyLayout;
    private RelativeLayout mButtonGroupLayout;
    private LinearLayout mOrgMailBodyLayout;
    /**
     * True until the user pulls the original text into the body; while true and the attach
     * checkbox is checked, saves and sends use the reply or forward save action and, on send,
     * append the original header.
     */
    private boolean mIsSamrtReply = true;

    private static final int SHOW_COMPOSER_MODE = 0;
    private static final int SHOW_ORG_MAIL_MODE = 1;
    private static final int SHOW_COMPOSER_FULLSCREEN_MODE = 2;

    /**
     * Current view mode, read by onKeyDown and onPrepareOptionsMenu to decide what the back key
     * and the menu do.
     */
    private int mComposerViewMode = SHOW_COMPOSER_MODE;

    /**
     * Handler on a background HandlerThread; searchGalService posts provider deletes here so they
     * do not run on the UI thread. onDestroy quits the looper.
     */
    private Handler mHandler;
    private Looper mLooper;

    /**
     * Id returned by the last saveToDraft in this session; saveMessage reuses it so repeated
     * pauses update one draft instead of creating new ones.
     */
    private long mMessageRid;
    private AsyncTask mLoadMessageTask;
    /**
     * Attachments in the order they were added; each entry has a matching row view in
     * mPriorityLayout.
     */
    private Vector<AttachmentInfo> mAttachmentList;

    /**
     * One attachment's URI, display name, byte size, MIME type and location kind. The row built by
     * attachmentAddChild holds the instance as its tag, and removal takes it out of
     * mAttachmentList by identity.
     */
    public class AttachmentInfo
    {
        public Uri attachmentUri;
        public String fileName;
        public long fileSize;
        public String contentType;
        public int location;

        public AttachmentInfo(Uri attachmentUri, String fileName, long fileSize, String contentType,
                int location)
        {
            this.attachmentUri = attachmentUri;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.contentType = contentType;
            this.location = location;
        }
    }

    /**
     * Request codes for startActivityForResult; addToEmailAddress maps each contact code and its
     * GAL code to the same field.
     */
    private static final int PICK_CONTACT_REQUEST_BY_TO_BUTTON = 0;
    private static final int PICK_CONTACT_REQUEST_BY_CC_BUTTON = 1;
    private static final int PICK_CONTACT_REQUEST_BY_BCC_BUTTON = 2;
    private static final int PICK_ATTACHMENT = 4;

    private static final int PICK_SEARCH_GAL_BY_TO = 5;
    private static final int PICK_SEARCH_GAL_BY_CC = 6;
    private static final int PICK_SEARCH_GAL_BY_BCC = 7;

    /**
     * Localized subject prefixes loaded in initializeResource; replies prepend mRe and forwards
     * mFw, followed by ": ".
     */
    private String mRe;
    private String mFw;
    private String mFwd;

    /**
     * Created once in onCreateDialog and reused; onPause and ChooserFilter dismiss it if it is
     * showing.
     */
    private Dialog mAttachmentDlg = null;

    /**
     * Last GAL search job; cancelled when a new keystroke arrives and in onStop.
     */
    private SearchGALJob mGalService;
    // For GAL search
    public String mGalFilter;

    /**
     * Progress shown while recipient certificates are resolved; resolveRecipientStart replaces it
     * with a cancelable one.
     */
    private ProgressDialog   _progressDialog;
    /**
     * Shown when the user cancels the progress dialog before the resolve job reports its end.
     */
    private ProgressDialog   _jobEndDialog;
    private SMimeResolveRecipient mSMimeResolveRecipient;
    /**
     * Every address sent for certificate resolution, including the account's own address;
     * resolveRecipientFailed lists them all in its dialog.
     */
    private ArrayList<String> mEmailAddressList;
    /**
     * Addresses whose certificate status asked for another round; a non-empty list makes
     * resolveRecipientDone request them again.
     */
    private ArrayList<String> retryResolveRecipientMailAddr;
    /**
     * Addresses without a usable certificate; it collects failures across retry rounds and only
     * checkSMimeEmail clears it.
     */
    private ArrayList<String> mResultFailMail;
    /**
     * Number of recipient certificate files written; it is also the suffix of the next file name
     * and is passed on in the save intent.
     */
    private int mRecipientCertsCount;
    /**
     * Set once the account's address was added to Bcc, so sendEmail does not add it again.
     */
    private boolean isAddMyBcc;
    /**
     * False between the resolve STARTED broadcast and its DONE or FAILED broadcast; the progress
     * dialog's cancel handler uses it to decide whether to show the wait dialog.
     */
    private boolean mIsResolveRecipientJobEnd;
    /**
     * True while a resolve job is running; the back key and the progress dialog's cancel both
     * cancel the job while this is set.
     */
    private boolean mIsResolveRecipient;
    private ResolveRecipientJob mResolveRecipientJob;
    /**
     * True for meeting responses; onPause then skips the draft save and the menu omits the
     * attachment item.
     */
    private boolean mMeetingResponseMail=false;
    private WorkCheckSetting mWorkCheckSettings;

    /**
     * Read from the original message in the background and applied to the sign and encrypt boxes
     * in onPostExecute.
     */
    private int mOrgMessageType = 0;
    private int mOrgSmimeFlags = 0;

    View.OnFocusChangeListener mOnFocusChangeRecipient = new View.OnFocusChangeListener()
    {
        // Moves the cursor to the end of a recipient field when it gains focus, so picked or typed
        // addresses append after the existing ones.
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus)
            {
                MultiAutoCompleteTextView tv = (MultiAutoCompleteTextView)v;
                tv.setSelection(tv.getText().length());
            }
        }
    };

    View.OnFocusChangeListener mOnFocusChangeAttachment = new View.OnFocusChangeListener()
    {
        // An attachment row passes its focus to its last child, the remove image, so keyboard
        // focus lands on the clickable part.
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus)
            {
                if (v != null)
                {
                    LinearLayout row = (LinearLayout)v;
                    ImageView imageBtn = (ImageView)row.getChildAt(row.getChildCount() - 1);
                    imageBtn.requestFocus();
                }
            }
        }
    };

    private final View.OnClickListener addContactClickListener = new View.OnClickListener()
    {
        // The To, Cc or Bcc button that opened the chooser, remembered because the dialog callback
        // only receives the list index.
        private View mView;

        public void onClick(final View v)
        {
            mView = v;
            // Launching a picker pauses this activity; the flag makes that pause skip the draft
            // save.
            mIsDiscard = true;
            String[] items = new String[] {
                    getString(R.string.all_contacts), getString(R.string.composer_selection_gal)
            };

            new AlertDialog.Builder(Composer.this).setTitle(R.string.composer_search_selection)
                    .setItems(items, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Item 0 opens the contact picker, item 1 the GAL search screen; the
                            // request code records both the source and the target field.
                            if (which == 0)
                            {
                                Intent i = new Intent(Composer.this, ContactPicker.class);
                                i.putExtra("ContactsType", 0);

                                if (mView.equals(mToButton))
                                {
                                    startActivityForResult(i, PICK_CONTACT_REQUEST_BY_TO_BUTTON);
                                }
                                else if (mView.equals(mCcButton))
                                {
                                    startActivityForResult(i, PICK_CONTACT_REQUEST_BY_CC_BUTTON);
                                }
                                else if (mView.equals(mBccButton))
                                {
                                    startActivityForResult(i, PICK_CONTACT_REQUEST_BY_BCC_BUTTON);
                                }
                            }
                            else if (which == 1)
                            {
                                final Intent i = new Intent(Composer.this, Gal.class);
                                i.putExtra("mode_gal", 0);

                                if (mView.equals(mToButton))
                                {
                                    startActivityForResult(i, PICK_SEARCH_GAL_BY_TO);
                                }
                                else if (mView.equals(mCcButton))
                                {
                                    startActivityForResult(i, PICK_SEARCH_GAL_BY_CC);
                                }
                                else if (mView.equals(mBccButton))
                                {
                                    startActivityForResult(i, PICK_SEARCH_GAL_BY_BCC);
                                }
                            }
                        }
                    }).create().show();
        }
    };

    private final View.OnClickListener mSendButtonClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Checks happen in a fixed order: address syntax, then that at least one recipient
            // field is non-empty, then the encryption path.
            if (!checkEmailAddressValid())
            {
                new AlertDialog.Builder(Composer.this)
                        .setTitle(R.string.invalid_address)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.enter_valid_address)
                        .setPositiveButton(android.R.string.ok, null).create().show();
            }
            else
            {
                // checkSMimeEmail returns true when encryption is checked and a certificate lookup
                // was started, so sendEmail runs here only for unencrypted mail; encrypted mail is
                // sent later from cmdSendSMimeMail or cmdSendNormalMail.
                if (isSendingDataValidationCheck() && !checkSMimeEmail())
                    sendEmail();
            }

        }
    };

    private final View.OnClickListener mRemoveButtonClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Set before finish so the pause that follows does not store the discarded text as a
            // draft.
            mIsDiscard = true;
            finish();
        }
    };

    private View.OnClickListener mFullScreenbtnListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The selection is copied along with the text; the indices stay valid because the
            // full-screen editor gets exactly the same string.
            int selectStart = mBody.getSelectionStart();
            int selectEnd = mBody.getSelectionEnd();
            mEditFullScreenBody.setText(mBody.getText().toString());
            mEditFullScreenBody.requestFocus();
            mEditFullScreenBody.setSelection(selectStart, selectEnd);
            mFullScreenbtn.setVisible(false, true);
            // Restarts the hide timer so the button fades out after the standard control timeout.
            mFullScreenbtn.dismissControlsDelayed(FullscreenButton.SCREEN_CONTROLS_TIMEOUT);
            changeComposerViewMode(SHOW_COMPOSER_FULLSCREEN_MODE);
        }
    };

    private View.OnClickListener mDefaultScreenbtnListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The reverse copy keeps edits made in full-screen mode and places the cursor where it
            // was.
            int selectStart = mEditFullScreenBody.getSelectionStart();
            int selectEnd = mEditFullScreenBody.getSelectionEnd();
            mBody.setText(mEditFullScreenBody.getText().toString());
            mBody.requestFocus();
            mBody.setSelection(selectStart, selectEnd);
            mDefaultScreenbtn.setVisible(false, true);
            mDefaultScreenbtn.dismissControlsDelayed(FullscreenButton.SCREEN_CONTROLS_TIMEOUT);
            changeComposerViewMode(SHOW_COMPOSER_MODE);
        }
    };

    private View.OnClickListener mEditOrgMailHtmltoTextbtnListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Only acts when LoadMessageTask produced quoted text; before loading finishes, or
            // when the original could not be read, the button does nothing.
            if (!TextUtils.isEmpty(mTextOrgMsg))
            {
                // Clearing this makes saves and sends use the normal save action with no extra
                // header, since the quoted original is now part of the body.
                mIsSamrtReply = false;

                mBody.append(mTextOrgMsg);
                mShowActionLayout.setVisibility(View.GONE);
                mAttachMsgTableRow.setVisibility(View.GONE);
                changeComposerViewMode(SHOW_COMPOSER_MODE);
            }

        }
    };

    private View.OnClickListener mShowOrgMailbtnListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            changeComposerViewMode(SHOW_ORG_MAIL_MODE);
        }
    };

    private View.OnClickListener mShowComposerbtnListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            changeComposerViewMode(SHOW_COMPOSER_MODE);
        }
    };

    public Runnable galSearchRunnable = new Runnable()
    {
        // Starts a GAL search for the current mGalFilter directly, without the delay handler,
        // passing 0 as the extra parameter.
        public void run()
        {
            mGalService = SyncControllerService.requestSearchGAL(Composer.this, mGalFilter, 0);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without an account the screen hands over to the account setup activity and closes; no
        // background thread or form is created in that case.
        if (EasSettings.Accounts.exists(getContentResolver()))
        {
            // Background-priority thread whose looper backs mHandler for provider work triggered
            // by typing.
            HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            mLooper = thread.getLooper();
            mHandler = new Handler(mLooper);

            initActivity();
        }
        else
        {
            EasUtils.startSyncActivity(this);
            finish();
        }
    }

    private void initializeFromMailTo(String mailToString)
    {
        int queryIndex = mailToString.indexOf("?");
        // Length of "mailto" plus one for the colon, so substring(length) starts right after
        // "mailto:".
        int length = "mailto".length() + 1;
        String addToString;
        try
        {
            if (queryIndex == -1)
            {
                addToString = mailToString.substring(length);
            }
            else
            {
                addToString = mailToString.substring(length, queryIndex);
            }
            addToString = decode(addToString);
            if (!TextUtils.isEmpty(addToString))
            {
                // A comma is appended so the next address typed or picked starts a new token.
                mTo.append(addToString);
                mTo.append(",");
            }
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e(TAG, e.getMessage() + " while decoding '" + mailToString + "'");
        }

        // getQueryParameter is not supported on opaque URIs such as mailto:, so a dummy
        // hierarchical scheme is prefixed to let Uri parse the query part.
        Uri uri = Uri.parse("foo://" + mailToString);

        final String replyCc = uri.getQueryParameter("cc");
        if (!TextUtils.isEmpty(replyCc))
        {
            mCc.append(replyCc);
            mCc.append(",");
        }

        final String replyBcc = uri.getQueryParameter("bcc");
        if (!TextUtils.isEmpty(replyBcc))
        {
            mBcc.append(replyBcc);
            mBcc.append(",");
        }

        // Only the first subject and the first body parameter are used; later repeats are ignored.
        final List<String> subjects = uri.getQueryParameters("subject");
        if (subjects.size() > 0)
        {
            mSubject.setText(subjects.get(0));
        }

        final List<String> bodies = uri.getQueryParameters("body");
        if (bodies.size() > 0)
        {
            mBody.setText(bodies.get(0));
        }
    }

    private String decode(String s) throws UnsupportedEncodingException
    {
        // Decodes percent escapes as UTF-8 and turns "+" into a space.
        return URLDecoder.decode(s, "UTF-8");
    }

    private void initializeReplyAllMessageByGoogle()
    {
        // Reply-all variant that compares the original sender with the account's address to decide
        // who goes into To and Cc.
        Intent intent = getIntent();
        String fromAddr = intent.getStringExtra(EXTRA_KEY_FROM);
        String toAddr = intent.getStringExtra(EXTRA_KEY_TO);
        String ccAddr = intent.getStringExtra(EXTRA_KEY_CC);

        String myMailAddress = null;
        ContentValues cv = EasSettings.Accounts.fetchInfo(getContentResolver(),
                new String[] {
                    "email_address"
                });
        if (cv != null)
            myMailAddress = cv.getAsString("email_address");

        String originalFromMailAddress = null;
        Address[] fromAddrs = Address.parse(fromAddr);
        // Only the first parsed sender address is used, lowercased for comparison.
        if (fromAddrs.length != 0)
        {
            originalFromMailAddress = fromAddrs[0].getAddress().toLowerCase();
        }

        // The sender is lowercased but the account address is compared as stored, so they match
        // only when the stored address is already lowercase. If the user sent the original, the
        // reply goes to the original To and Cc lists unchanged.
        if (myMailAddress != null && TextUtils.equals(originalFromMailAddress, myMailAddress))
        {
            mTo.setText(toAddr);
            if (!TextUtils.isEmpty(toAddr))
                mTo.append(",");
            mCc.setText(ccAddr);
            if (!TextUtils.isEmpty(ccAddr))
                mCc.append(",");
        }
        else
        {
            // Otherwise the original sender becomes To, and the original To and Cc together become
            // Cc without the sender and the account's own address.
            mTo.setText(fromAddr);
            if (fromAddr != null)
            {
                if (fromAddr.length() > 0)
                    mTo.append(",");
            }

            // Example: To "a@x" and Cc "b@x" give "a@x,b@x," before duplicates are removed.
            StringBuffer sendMailList = new StringBuffer();
            if (!TextUtils.isEmpty(toAddr))
            {
                sendMailList.append(toAddr);
                sendMailList.append(",");
            }

            if (!TextUtils.isEmpty(ccAddr))
            {
                sendMailList.append(ccAddr);
                sendMailList.append(",");
            }

            String sendAddr = sendMailList.toString();
            if (!TextUtils.isEmpty(sendAddr))
            {
                // The result ends with a comma and its order follows HashMap iteration, not the
                // original order.
                sendAddr = getAddreesDuplicate(sendAddr, originalFromMailAddress, myMailAddress);
                mCc.setText(sendAddr);
            }
        }

        try
        {
            String temp = intent.getStringExtra(EXTRA_KEY_SUBJECT);
            StringBuffer buff = new StringBuffer();
            buff.append(mRe);
            buff.append(": ");
            // Remove "Re:" from subject of original message (if there is any)
            buff.append(removePrefixFromSubject(temp));
            mSubject.setText(buff.toString());
        }
        catch (NullPointerException e)
        {
            // ignored
        }
    }

    /**
     * Maps each lowercased address to its full token text, for example "bob <b@x>" keyed by "b@x",
     * so duplicates that differ only in case or display name collapse.
     */
    private HashMap<String, String> makeAddressHashMap(String sendMailList)
    {
        HashMap<String, String> addressHashMap = new HashMap<String, String>();

        Rfc822Tokenizer tokenizer = new Rfc822Tokenizer();
        String strAddress;

        if (!TextUtils.isEmpty(sendMailList))
        {
            int recipientStart, pos;

            // Walks the list from its end to its start one Rfc822 token at a time; the loop ends
            // when the token start reaches 0. Because later puts win and tokens are visited
            // backwards, the earliest token of a duplicate address is the one kept.
            for (pos = sendMailList.length(); pos > 0; pos = recipientStart)
            {
                recipientStart = tokenizer.findTokenStart(sendMailList, pos);
                int end = tokenizer.findTokenEnd(sendMailList, recipientStart);
                CharSequence recipientText = sendMailList.subSequence(recipientStart, end);
                Address[] addresses = Address.parse(recipientText.toString());
                // Tokens that parse to no address, such as empty pieces between commas, are
                // dropped.
                if (addresses.length != 0)
                {
                    strAddress = addresses[0].getAddress().toLowerCase();
                    addressHashMap.put(strAddress, recipientText.toString());
                }
            }
        }
        return addressHashMap;
    }

    @Override
    protected void onPause()
    {
        if (EasSettings.Accounts.exists(getContentResolver()))
        {
            // Autosave on every pause unless the pause was announced by the discard flag; the else
            // branch resets the flag so the next pause saves again.
            if (!mIsDiscard && !mMeetingResponseMail)
            {
                saveMessage();
                Toast.makeText(this, getString(R.string.mail_save_draft), Toast.LENGTH_SHORT).show();
            }
            else
                mIsDiscard = false;
        }

        if (mAttachmentDlg != null)
            if (mAttachmentDlg.isShowing())
                mAttachmentDlg.dismiss();

        // Cancelling stops a quote load that would otherwise update views of a screen in the
        // background.
        if (mLoadMessageTask != null)
        {
            mLoadMessageTask.cancel(true);
        }

        mSMimeResolveRecipient.dismissAlertDlg();

        // Paired with registerIntentFilter at the start of onResume, which runs before any early
        // return so this unregister always has a matching registration.
        unregisterReceiver(mIntentReceiver);

        super.onPause();
    }

    private CharSequence initSharePageDataFromIntent(Intent intent)
    {
        return intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Only the shared alert dialog matters here; any dismissal other than the confirmed path,
        // which sets -1, closes the screen.
        if ((mSyncQuestionDlg == dialog) && (mSyncQuestionDlgKeyCode != -1))
        {
            mIsDiscard = true;
            finish();
        }
        // Cleared on every dismissal so the next onResume may show an alert again.
        mIsRunSyncQuestionDlg = false;
    }

    private void showEnoughInternalMemoryAlertDlg()
    {
        // Shows the low-memory alert at most once at a time; dismissing it finishes the screen
        // because the key code stays -2.
        if (!mIsRunSyncQuestionDlg)
        {
            mSyncQuestionDlg = new AlertDialog.Builder(this)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.out_of_memory_error)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.cancel();
                        }
                    }).create();

            mSyncQuestionDlgKeyCode = -2; // default cancel key code
            mSyncQuestionDlg.setOnDismissListener(this);
            mSyncQuestionDlg.show();
            // Prevents the pause caused by finishing from saving a draft while memory is short.
            mIsDiscard = true;
            mIsRunSyncQuestionDlg = true;
        }
    }

    private void runSyncQuestiongDialog()
    {
        // Asks to turn mail sync on; OK enables it, starts the sync service and rebuilds the form,
        // while Cancel leaves the key code at -2 so onDismiss finishes the screen.
        if (!mIsRunSyncQuestionDlg)
        {
            int stringId = R.string.popup_enter_mailview_with_disabled_sync;
            mSyncQuestionDlg = new AlertDialog.Builder(this)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(stringId)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Marks the confirmed path so the dismissal that follows the click
                            // does not finish the screen.
                            mSyncQuestionDlgKeyCode = -1;
                            // turn on sync mail
                            EasSettings.SyncSettings.setSyncEnablePlatform(Composer.this, 2, true);
                            // start syncing mail
                            Intent svc = new Intent(
                                    "com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
                            svc.putExtra("FolderKind", 2);
                            startService(svc);
                            // initActivity inflates a fresh layout and fills it again from the
                            // launching intent.
                            initActivity();
                            checkSMimeUse();
                            mIsDiscard = false;
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create();

            mSyncQuestionDlgKeyCode = -2; // default cancel key code
            mSyncQuestionDlg.setOnDismissListener(this);
            mSyncQuestionDlg.show();
            mIsDiscard = true;
            mIsRunSyncQuestionDlg = true;
        }
    }

    public void cancelTask(AsyncTask task)
    {
        // Null or already finished tasks are left alone, so callers may pass a task that was never
        // started.
        if ((task == null) || task.getStatus() == AsyncTask.Status.FINISHED)
        {
            return;
        }
        
        task.cancel(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Registered before the account and memory checks so the unregister in onPause always has
        // a matching registration.
        registerIntentFilter();

        if (!EasSettings.Accounts.exists(getContentResolver()))
        {
            EasUtils.startSyncActivity(this);
            finish();
            return;
        }

        // A low-memory state shows the alert and stops here, so neither the sync check nor the
        // sign and encrypt visibility update runs.
        boolean bEnoughInternalMemory = Utils.isEnoughInternalMemory();
        if (!bEnoughInternalMemory)
        {
            showEnoughInternalMemoryAlertDlg();
            return;
        }

        // Cancels any sync check still running from an earlier resume before starting a new one.
        cancelTask(mWorkCheckSettings);
        mWorkCheckSettings = new WorkCheckSetting();
        mWorkCheckSettings.execute();
        // Shows or hides the sign and encrypt row according to whether a user certificate exists,
        // clearing both boxes when it does not.
        checkSMimeUse();
    }

    private void initActivity()
    {
        // Must run first: every step below uses the view fields this looks up.
        initializeResource();
        // Applies the user's default sign and encrypt choices; a stored draft or the original
        // message may change them afterwards.
        checkSMimeSetting();

        mAttachmentList = new Vector<AttachmentInfo>();

        boolean bIsFirstLine = false;
        Intent intent = getIntent();
        String action = intent.getAction();
        mEmailAddressList = new ArrayList<String>();
        retryResolveRecipientMailAddr = new ArrayList<String>();
        mResultFailMail = new ArrayList<String>();
        mSMimeResolveRecipient = new SMimeResolveRecipient(Composer.this);

        if (ACTION_REPLY.equals(action))
        {
            // Populate the fields with the stuff from the original message.
            initializeReplyMessage();
            mBody.requestFocus();
        }

        else if (ACTION_REPLY_ALL.equals(action))
        {
            // Populate the fields with the stuff from the original message.
            initializeReplyAllMessageByGoogle();
            mBody.requestFocus();
        }

        else if (ACTION_MEETING_REPLY_ALL.equals(action))
        {
            // Populate the fields with the stuff from the original message.
            initializeReplyAllMessage();
            mBody.requestFocus();
            // Meeting replies and responses place the cursor at the start of the body, above the
            // signature added later by initializeMessage.
            bIsFirstLine = true;
        }

        else if (ACTION_MEETING_REPLY.equals(action))
        {
            // Populate the fields with the stuff from the original message.
            initializeReplyMessage();
            mBody.requestFocus();
            bIsFirstLine = true;
        }

        else if (ACTION_MEETING_RESPONSE.equals(action))
        {
            // Populate the fields with the stuff from the original message.
            initializeMeetingResponse();
            mBody.requestFocus();
            mMeetingResponseMail = true;
            bIsFirstLine = true;
        }

        else if (ACTION_FORWARD.equals(action))
        {
            // Populate the fields with the stuff from the original message.
            initializeForwardMessage();
        }
        else if (ACTION_ENCRYPTED_FORWARD.equals(action))
        {
            // Populate the fields with the stuff from the original message.
            initializeEncryptedForwardMessage();
        }
        else if (Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action))
        {
            // Effectively the same as SEND
            actionNewMessage();
            mSubject.requestFocus();
        }
        else if (Intent.ACTION_SEND.equals(action))
        {
            // A share without a stream yields null, which addAttachmentByPath accepts without
            // adding anything.
            Uri streamUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
            addAttachmentByPath(streamUri, EXTERNAL_ATTACHEMNT);
            initializeSendMessage();
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action))
        {
            Bundle extras = intent.getExtras();
            try
            {
                if (extras.containsKey(Intent.EXTRA_STREAM))
                {
                    ArrayList<Parcelable> list = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                    if (list != null)
                    {
                        for (Parcelable parcelable : list)
                        {
                            Uri uri = (Uri)parcelable;
                            // addAttachmentByPath returns false only when the size limit is
                            // exceeded, so adding stops at the first file that would pass the
                            // limit.
                            if (!addAttachmentByPath(uri, EXTERNAL_ATTACHEMNT))
                            {
                                break;
                            }
                        }
                    }
                }
                initializeSendMessage();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        else if (ACTION_EVENT_LOG.equals(action))
        {
            actionEventLogsMessage();
            mSubject.requestFocus();
        }

        // Read after the action-specific setup so initializeMessage appends the shared text to
        // whatever body that setup produced.
        mSharePageData = initSharePageDataFromIntent(getIntent());
        initializeMessage();
        initializeOriginalMessage();

        if (bIsFirstLine)
        {
            mBody.setSelection(0);
        }

        // Reset so that sendEmail adds the account's address to Bcc unless visibilityCcBcc already
        // did.
        isAddMyBcc = false;
        // The Cc and Bcc rows are shown only when one of them was prefilled; otherwise the menu
        // item reveals them.
        if (mCc.length() > 0 || mBcc.length() > 0)
        {
            visibilityCcBcc();
        }

        // Both progress dialogs are created here so the resolve callbacks can dismiss or replace
        // them.
        createResolveRecipientProgress();
        createJobEndDlg();
    }

    private void actionNewMessage()
    {
        // Fills To, Cc, Bcc and subject from the standard extras first, so mailto data can then be
        // appended to those fields.
        initializeSendMessage();

        if (getIntent().getData() != null)
        {
            Uri uri = getIntent().getData();
            if (uri != null)
            {
                try
                {
                    // Only mailto URIs are parsed; any exception while parsing leaves the fields
                    // as the extras set them.
                    if ("mailto".equalsIgnoreCase(uri.getScheme()))
                    {
                        initializeFromMailTo(uri.toString());
                    }
                }
                catch (Exception e)
                {
                    // ignored
                }
            }
        }
    }

    private void actionEventLogsMessage()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            String initialTo = intent.getStringExtra(EXTRA_KEY_TO);
            if (initialTo != null)
            {
                mTo.append(initialTo);
            }

            String initialSubject = intent.getStringExtra(EXTRA_KEY_SUBJECT);
            if (initialSubject != null)
            {
                mSubject.append(initialSubject);
            }

            String initialBody = intent.getStringExtra(EXTRA_KEY_BODY);
            if (initialBody != null)
            {
                mBody.append(initialBody);
            }
        }
    }

    private void addSignature()
    {
        // The signature comes from preferences with a resource default; null or empty skips it.
        String signature = getSignature();
        if (signature != null && signature.length() > 0)
        {
            // Two blank lines separate the signature, and the cursor goes back to 0 so typing
            // starts above it.
            mBody.append("\n\n");
            mBody.append(signature);
            mBody.setSelection(0);
        }
    }

    private ResourceCursorAdapter createEmailAddressAdapter()
    {
        // Stays 0 if the SDK string cannot be parsed, which selects the older constructor.
        int sdkVersion = 0;
        try
        {
            sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        }
        catch (Exception e)
        {
            // ignored
        }

        if (sdkVersion < BUILD_VERSION_GINGERBREAD)
        {
            return new EmailAddressAdapterMerge(this);
        }
        else
        {
            return new EmailAddressAdapterMerge(this, false);
        }
    }

    private void checkSMimeSetting()
    {
        mEncrytCheckBox.setChecked(SMimeManager.getUseEncryptAllMail(this));
        mSignCheckBox.setChecked(SMimeManager.getUseSignAllMail(this));
    }

    private void initializeReplyMessage()
    {
        Intent intent = getIntent();
        // The To extra is used as given; the caller supplies the reply target.
        mTo.setText(intent.getStringExtra(EXTRA_KEY_TO));
        if (mTo.getText().length() > 0)
        {
            mTo.append(",");
        }

        try
        {
            String temp = intent.getStringExtra(EXTRA_KEY_SUBJECT);
            StringBuffer buff = new StringBuffer();
            buff.append(mRe);
            buff.append(": ");
            // Remove "Re:" from subject of original message (if there is any)
            buff.append(removePrefixFromSubject(temp));
            mSubject.setText(buff.toString());
        }
        catch (NullPointerException e)
        {
            // ignored
        }
    }

    private void initializeMeetingResponse()
    {
        Intent intent = getIntent();
        mTo.setText(intent.getStringExtra(EXTRA_KEY_TO));
        if (mTo.getText().length() > 0)
        {
            mTo.append(",");
        }

        try
        {
            String temp = intent.getStringExtra(EXTRA_KEY_SUBJECT);
            // A meeting response keeps the subject unchanged, without a reply prefix.
            mSubject.setText(temp);
        }
        catch (NullPointerException e)
        {
            // ignored
        }
    }

    private void initializeReplyAllMessage()
    {
        Intent intent = getIntent();
        String fromAddr = intent.getStringExtra(EXTRA_KEY_FROM);
        // The original sender goes first in To, followed by the original To list cleaned of the
        // sender and the account's own address.
        mTo.setText(fromAddr);
        if (fromAddr != null)
        {
            if (fromAddr.length() > 0)
                mTo.append(",");
        }

        String toAddr = intent.getStringExtra(EXTRA_KEY_TO);
        String originalFromMailAddress = null;
        Address[] fromAddrs = Address.parse(fromAddr);
        if (fromAddrs.length != 0)
        {
            originalFromMailAddress = fromAddrs[0].getAddress().toLowerCase();
        }

        String myMailAddress = null;
        ContentValues cv = EasSettings.Accounts.fetchInfo(getContentResolver(),
                new String[] {
                    "email_address"
                });
        if (cv != null)
            myMailAddress = cv.getAsString("email_address");

        // getAddreesDuplicate returns "" when nothing remains, so nothing is appended to To then.
        toAddr = getAddreesDuplicate(toAddr, originalFromMailAddress, myMailAddress);
        if (toAddr != null && toAddr.length() > 0)
            mTo.append(toAddr);

        String ccAddr = intent.getStringExtra(EXTRA_KEY_CC);
        ccAddr = getAddreesDuplicate(ccAddr, originalFromMailAddress, myMailAddress);
        // Cc gets the original Cc list with the sender and the account address removed; an empty
        // result clears the field.
        mCc.setText(ccAddr);

        try
        {
            String temp = intent.getStringExtra(EXTRA_KEY_SUBJECT);
            StringBuffer buff = new StringBuffer();
            buff.append(mRe);
            buff.append(": ");
            // Remove "Re:" from subject of original message (if there is any)
            buff.append(removePrefixFromSubject(temp));
            mSubject.setText(buff.toString());
        }
        catch (NullPointerException e)
        {
            // ignored
        }

    }

    /**
     * Example: sendAddr "Ann <a@x>, Bob <b@x>", sender "b@x", own "Me@X" gives "Ann <a@x>,". The
     * own address is lowercased here because keys are lowercase; the sender must already be
     * lowercase, as the callers pass it.
     */
    private String getAddreesDuplicate(String sendAddr, String originalFromMailAddress,
            String myMailAddress)
    {
        HashMap<String, String> addressHash = makeAddressHashMap(sendAddr);
        if (!TextUtils.isEmpty(originalFromMailAddress))
            addressHash.remove(originalFromMailAddress);
        if (!TextUtils.isEmpty(myMailAddress))
            addressHash.remove(myMailAddress.toLowerCase());

        Set<String> addressSet = addressHash.keySet();
        Iterator<String> iterator = addressSet.iterator();
        StringBuffer buffer = new StringBuffer();
        while (iterator.hasNext())
        {
            String mailAddr = iterator.next();
            String findStr = addressHash.get(mailAddr);
            buffer.append(findStr);
            buffer.append(",");
        }
        return buffer.toString();
    }

    private String joinEmail(String[] emails)
    {
        // Example: {"a@x", "", "b@x"} gives "a@x, b@x, "; empty and null entries are skipped and
        // every kept address is followed by ", ".
        StringBuffer buffer = new StringBuffer();

        for (String oneAddress : emails)
        {
            if (!TextUtils.isEmpty(oneAddress))
            {
                buffer.append(oneAddress);
                buffer.append(", ");
            }
        }

        return buffer.toString();
    }

    private void initializeSendMessage()
    {
        Intent intent = getIntent();
        String to = "";
        String cc = "";
        String bcc = "";

        if (intent != null)
        {
            String[] extraStrings = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
            if (extraStrings != null)
            {
                to = joinEmail(extraStrings);
            }

            extraStrings = intent.getStringArrayExtra(Intent.EXTRA_CC);
            if (extraStrings != null)
            {
                cc = joinEmail(extraStrings);
            }

            extraStrings = intent.getStringArrayExtra(Intent.EXTRA_BCC);
            if (extraStrings != null)
            {
                bcc = joinEmail(extraStrings);
            }

            // All three fields are overwritten, with "" when an extra is absent, so this must run
            // before anything that appends to them.
            mTo.setText(to);
            mCc.setText(cc);
            mBcc.setText(bcc);

            if (intent.hasExtra(Intent.EXTRA_SUBJECT))
            {
                String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                mSubject.setText(subject);
            }
        }
    }

    private void initializeForwardMessage()
    {
        Intent intent = getIntent();
        try
        {
            String temp = intent.getStringExtra(EXTRA_KEY_SUBJECT);
            StringBuffer buff = new StringBuffer();
            buff.append(mFw);
            buff.append(": ");
            // Remove "Fw:" from subject of original message (if there is any)
            buff.append(removePrefixFromSubject(temp));
            mSubject.setText(buff.toString());
        }
        catch (NullPointerException e)
        {
            // ignored
        }

        // The importance string is parsed as an integer and applied only when it is a valid
        // spinner position from 0 to 2.
        if (intent.getStringExtra(EXTRA_KEY_IMPORTANCE) != null)
        {
            int value = Integer.valueOf(intent.getStringExtra(EXTRA_KEY_IMPORTANCE));
            if (value >= 0 && value < 3)
            {
                mPriority.setSelection(value);
            }
        }
    }

    private void initializeEncryptedForwardMessage()
    {
        Intent intent = getIntent();
        try
        {
            String temp = intent.getStringExtra(EXTRA_KEY_SUBJECT);
            StringBuffer buff = new StringBuffer();

            buff.append(mFw);
            buff.append(": ");
            buff.append(removePrefixFromSubject(temp));
            mSubject.setText(buff.toString());
        }
        catch (NullPointerException e)
        {
            // ignored
        }

        if (intent.getStringExtra(EXTRA_KEY_IMPORTANCE) != null)
        {
            int value = Integer.valueOf(intent.getStringExtra(EXTRA_KEY_IMPORTANCE));
            if (value >= 0 && value < 3)
            {
                mPriority.setSelection(value);
            }
        }

        // The attachment extra holds file paths joined by the separator; each becomes a file URI
        // and goes through the same duplicate and size checks as picked files.
        if (intent.getStringExtra(EXTRA_KEY_ATTACHMENT) != null)
        {

            String[] attach_info_buffer = null;
            String attachment_info = intent.getStringExtra(EXTRA_KEY_ATTACHMENT);
            attach_info_buffer = attachment_info.split(RENTEBEX_MAIL_FILEPATH_SEPARATOR);

            for (int cnt = 0; cnt < attach_info_buffer.length; cnt++)
            {
                File tempfile = new File(attach_info_buffer[cnt]);
                Uri uri = Uri.fromFile(tempfile);
                addAttachmentByContentUri(uri, EXTERNAL_ATTACHEMNT);
            }
        }
    }

    private void initializeMessage()
    {
        String textBody = null;
        // A positive draft id means an existing draft is edited: its stored fields replace the
        // form and no signature is added.
        long localMessageId = getIntent().getLongExtra(EXTRA_KEY_ITEM_RID, -1);

        if (mSharePageData != null)
        {
            // For a draft, the setText on the body below replaces this shared text.
            mBody.append(mSharePageData);
        }

        // edit previous drafted mail, do not add user signature
        if (localMessageId > 0)
        {
            Uri uri = ContentUris.withAppendedId(EmailProvider.Messages.CONTENT_URI, localMessageId);
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            if (c != null)
            {
                try
                {
                    if (c.moveToFirst())
                    {
                        mTo.setText(c.getString(c.getColumnIndexOrThrow("to_message")));
                        mCc.setText(c.getString(c.getColumnIndexOrThrow("cc")));
                        mBcc.setText(c.getString(c.getColumnIndexOrThrow("bcc")));
                        mSubject.setText(c.getString(c.getColumnIndexOrThrow("subject")));
                        textBody = c.getString(c.getColumnIndexOrThrow("body"));
                        mBody.setText(textBody);
                        int priority = c.getInt(c.getColumnIndexOrThrow("importance"));
                        // Stored importance 2 selects high, 0 selects low, and any other value
                        // selects normal.
                        if (priority == 2)
                        {
                            mPriority.setSelection(HIGH_PRIORITY_INDEX);
                        }
                        else if (priority == 0)
                        {
                            mPriority.setSelection(LOW_PRIORITY_INDEX);
                        }
                        else
                        {
                            mPriority.setSelection(NORMAL_PRIORITY_INDEX);
                        }
                    }
                }
                finally
                {
                    c.close();
                }
            }
            int signcheckValue = EmailProvider.Messages.getSMimeType(Composer.this,
                    localMessageId);
            // setSMimeType only turns boxes on for types 1 to 3, so both are cleared first to make
            // the stored type decide. Example: stored 1 with encryption on by default leaves only
            // sign checked.
            setSMimeType(0);
            setSMimeType(signcheckValue);
            // Adds the draft's stored attachments as internal entries, without the size limit.
            addAttachmentsOfMessage();
        }
        else
        {
            // use user signature when mail new mail or reply mail.
            addSignature();
        }
    }

    private void initializeOriginalMessage()
    {
        long originalMessageId = getIntent().getLongExtra(EXTRA_KEY_ITEM_RID, -1);

        // For a draft the original id is looked up from the draft; otherwise it comes from the
        // intent. -1 makes LoadMessageTask return null after its wait.
        if (originalMessageId > 0)
        {
            originalMessageId = EmailProvider.Messages.getOriginalItemRid(this, originalMessageId);
        }
        else
        {
            originalMessageId = getIntent().getLongExtra(EXTRA_KEY_ORIGINAL_RID, -1);
        }

        mLoadMessageTask = new LoadMessageTask().execute(originalMessageId);

        // The original message view stays hidden until onPostExecute has loaded it.
        mOriBodyBar.setVisibility(View.GONE);
        mOriBody.setVisibility(View.GONE);
    }

    private void sendNewMessage()
    {
        long originalMessageId = getIntent().getLongExtra(EXTRA_KEY_ITEM_RID, -1);
        Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.SAVE_NORMAL_MAIL");
        // Line breaks in recipient fields become spaces so the stored lists stay on one line.
        intent.putExtra(EXTRA_KEY_TO, mTo.getText().toString().replace(LINEFEED_STRING, " "));
        intent.putExtra(EXTRA_KEY_CC, mCc.getText().toString().replace(LINEFEED_STRING, " "));
        intent.putExtra(EXTRA_KEY_BCC, mBcc.getText().toString().replace(LINEFEED_STRING, " "));
        intent.putExtra(EXTRA_KEY_SUBJECT, mSubject.getText().toString());
        intent.putExtra("Body", mBody.getText().toString());
        intent.putExtra("Attachments", getAttachmentInfo());
        intent.putExtra("Importance",
                getImportance(mPriority.getSelectedItemPosition()));
        int signcheckValue = getSMimeType();
        intent.putExtra("SMimeType", signcheckValue);
        int recipeCertsCount = getRecipientCertsCount();
        intent.putExtra("RecipientCertsCount", recipeCertsCount);
        // With no draft id (-1) saveToDraft creates a new message; with one it stores over that
        // draft. The returned id is what gets sent.
        long messageId = EmailProvider.Messages.saveToDraft(Composer.this, intent,
                originalMessageId);

        SyncControllerService.sendMail(this, messageId);
        // finish follows in sendEmail; this makes that pause skip a second save.
        mIsDiscard = true;
    }

    private void sendForwardMessage()
    {
        Intent intent = getIntent();
        long localMessageId = intent.getLongExtra(EXTRA_KEY_ITEM_RID, -1);
        long originalMessageId;

        if (localMessageId > 0)
        {
            originalMessageId = EmailProvider.Messages.getOriginalItemRid(this, localMessageId);
        }
        else
        {
            originalMessageId = intent.getLongExtra(EXTRA_KEY_ORIGINAL_RID, -1);
        }

        Intent mailIntent;

        // While the original was not pulled into the body and the user asked to include it, the
        // forward save action is used and the original header is appended after the user's text.
        if (mIsSamrtReply && mAttachOrgMsgchbox.isChecked())
        {
            mailIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.SAVE_FORWARD_MAIL");
            mailIntent.putExtra("Body", mBody.getText().toString()
                    + getOriginalMessageHeader(originalMessageId));
        }
        else
        {
            mailIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.SAVE_NORMAL_MAIL");
            mailIntent.putExtra("Body", mBody.getText().toString());
        }

        mailIntent.putExtra(EXTRA_KEY_TO, mTo.getText().toString().replace(LINEFEED_STRING, " "));
        mailIntent.putExtra(EXTRA_KEY_CC, mCc.getText().toString().replace(LINEFEED_STRING, " "));
        mailIntent.putExtra(EXTRA_KEY_BCC, mBcc.getText().toString().replace(LINEFEED_STRING, " "));
        mailIntent.putExtra(EXTRA_KEY_SUBJECT, mSubject.getText().toString());
        mailIntent.putExtra("Attachments", getAttachmentInfo());
        mailIntent.putExtra("Importance",
                getImportance(mPriority.getSelectedItemPosition()));
        mailIntent.putExtra("OriginalItemRid",
                originalMessageId);
        mailIntent.putExtra("SMimeType", getSMimeType());
        mailIntent.putExtra("RecipientCertsCount",
                getRecipientCertsCount());
        long messageId = EmailProvider.Messages.saveToDraft(Composer.this, mailIntent,
                localMessageId);

        SyncControllerService.sendMail(this, messageId);
        mIsDiscard = true;
    }

    private String getOrginalMessageBody(long originalMessageId)
    {
        StringBuffer buff = new StringBuffer();
        // Returns the stored body of the given message, or "" when no row matches.
        Cursor cursor = getContentResolver().query(EmailProvider.Messages.CONTENT_URI,
                new String[] {
                        "_id",
                        "body"
                }, "_id=" + originalMessageId, null, null);
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            buff.append(cursor.getString(cursor.getColumnIndex("body")));
        }

        cursor.close();
        return buff.toString();
    }

    /**
     * Text block appended after the user's text on reply and forward: three blank lines, a break
     * line, From, To, Cc only when non-empty, Sent date and time, Subject, and three more
     * newlines. Returns "" when the message is not found.
     */
    private String getOriginalMessageHeader(long originalMessageId)
    {
        StringBuffer buff = new StringBuffer();
        DateFormat mDateFormat = UiUtils.getSystemDateFormat(Composer.this);
        SimpleDateFormat mTimeFormat = new SimpleDateFormat(UiUtils.getSystemTimeFormat(Composer.this));
        FieldPosition fieldPos = new FieldPosition(0);
        StringBuffer dateBuffer = new StringBuffer(32);
        Cursor cursor = getContentResolver().query(EmailProvider.Messages.CONTENT_URI,
                new String[] {
                        "_id",
                        "from_message",
                        "to_message",
                        "cc",
                        "subject",
                        "date_received"
                }, "_id=" + originalMessageId, null, null);

        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            buff.append("\n");
            buff.append("\n");
            buff.append("\n");
            buff.append(getResources().getString(R.string.original_message_break));
            buff.append("\n");
            buff.append(getResources().getString(R.string.original_message_from_label));
            buff.append(" ");
            buff.append(cursor.getString(cursor.getColumnIndex("from_message")));
            buff.append("\n");
            buff.append(getResources().getString(R.string.original_message_to_label));
            buff.append(" ");
            buff.append(cursor.getString(cursor.getColumnIndex("to_message")));
            buff.append("\n");

            String strCC = cursor.getString(cursor.getColumnIndex("cc"));
            if (strCC != null && strCC.length() > 0)
            {
                buff.append(getResources().getString(R.string.original_message_cc_label));
                buff.append(" ");
                buff.append(cursor.getString(cursor.getColumnIndex("cc")));
                buff.append("\n");
            }

            Date date = new Date();
            date.setTime(cursor.getLong(cursor.getColumnIndex("date_received")));
            // Date and time are written into one buffer separated by a space; the same
            // FieldPosition is reused because only the appended text matters.
            mDateFormat.format(date, dateBuffer, fieldPos);
            dateBuffer.append(' ');
            mTimeFormat.format(date, dateBuffer, fieldPos);
            buff.append(getResources().getString(R.string.original_message_sent_label));
            buff.append(" ");
            buff.append(dateBuffer.toString());
            buff.append("\n");
            buff.append(getResources().getString(R.string.original_message_subject_label));
            buff.append(" ");
            buff.append(cursor.getString(cursor.getColumnIndex("subject")));
            buff.append("\n");
            buff.append("\n");
            buff.append("\n");
        }

        cursor.close();

        return buff.toString();
    }

    private void sendMeetingMessage()
    {
        Intent intent = getIntent();
        long originalMessageId = intent.getLongExtra(EXTRA_KEY_MEETING_ITEM_RID, -1);
        String exceptionTime = intent.getStringExtra(EXTRA_KEY_MEETING_EXCEPTION_TIME);
        boolean isAccept = intent.getBooleanExtra(EXTRA_KEY_MEETING_ACCEPT, false);
        boolean isTentatively = intent.getBooleanExtra(EXTRA_KEY_MEETING_TENTATIVELY, false);
        long meetingStartTime = intent.getLongExtra(EXTRA_KEY_MEETING_START_TIME, -1);
        long meetingEndTime = intent.getLongExtra(EXTRA_KEY_MEETING_END_TIME, -1);
        int meetingDeleteType = intent.getIntExtra(EXTRA_KEY_MEETING_DELETE_TYPE, -1);
        int meetingType = intent.getIntExtra(EXTRA_KEY_MEETING_TYPE, -1);
        // Without these extras no response can be built; the mail is marked discarded and
        // sendEmail still finishes the screen.
        if (originalMessageId == -1 || meetingStartTime == -1 || meetingEndTime == -1
                || meetingType == -1)
        {
            mIsDiscard = true;
            return;
        }

        MeetingResponseMime mailBuilder;

        // Meeting type 1 builds from the calendar event with its times and exception time; other
        // types build from the meeting mail.
        if (meetingType == 1)
        {
            mailBuilder = MeetingResponseMime.createCalendarBuilder(Composer.this,
                    originalMessageId, exceptionTime, meetingStartTime, meetingEndTime);
        }
        else
        {
            mailBuilder = MeetingResponseMime.createMailBuilder(Composer.this, originalMessageId,
                    null);
        }

        mailBuilder.setUiAction(meetingDeleteType, isAccept, isTentatively);
        mailBuilder.setSubject(mSubject.getText().toString());
        mailBuilder.setTo(mTo.getText().toString().replace(LINEFEED_STRING, " "));
        mailBuilder.setCc(mCc.getText().toString().replace(LINEFEED_STRING, " "));
        mailBuilder.setBcc(mBcc.getText().toString().replace(LINEFEED_STRING, " "));
        mailBuilder.setBody(mBody.getText().toString());
        mailBuilder.setImportance(getImportance(mPriority.getSelectedItemPosition()));
        // The response is built and sent directly, without the saveToDraft and sendMail path used
        // by the other send methods.
        mailBuilder.buildAndSend();

        mIsDiscard = true;
    }

    private void sendReplyMessage()
    {
        Intent intent = getIntent();
        long localMessageId = intent.getLongExtra(EXTRA_KEY_ITEM_RID, -1);
        long originalMessageId;

        if (localMessageId > 0)
        {
            originalMessageId = EmailProvider.Messages.getOriginalItemRid(this, localMessageId);
        }
        else
        {
            originalMessageId = intent.getLongExtra(EXTRA_KEY_ORIGINAL_RID, -1);
        }

        Intent mailIntent;

        // Same choice as in sendForwardMessage, using the reply save action.
        if (mIsSamrtReply && mAttachOrgMsgchbox.isChecked())
        {
            mailIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.SAVE_REPLY_MAIL");
            mailIntent.putExtra("Body", mBody.getText().toString()
                    + getOriginalMessageHeader(originalMessageId));
        }
        else
        {
            mailIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.SAVE_NORMAL_MAIL");
            mailIntent.putExtra("Body", mBody.getText().toString());
        }

        mailIntent.putExtra(EXTRA_KEY_TO, mTo.getText().toString().replace(LINEFEED_STRING, " "));
        mailIntent.putExtra(EXTRA_KEY_CC, mCc.getText().toString().replace(LINEFEED_STRING, " "));
        mailIntent.putExtra(EXTRA_KEY_BCC, mBcc.getText().toString().replace(LINEFEED_STRING, " "));
        mailIntent.putExtra(EXTRA_KEY_SUBJECT, mSubject.getText().toString());
        mailIntent.putExtra("Attachments", getAttachmentInfo());
        mailIntent.putExtra("Importance",
                getImportance(mPriority.getSelectedItemPosition()));
        mailIntent.putExtra("OriginalItemRid",
                originalMessageId);
        mailIntent.putExtra("SMimeType", getSMimeType());
        mailIntent.putExtra("RecipientCertsCount",
                getRecipientCertsCount());
        long messageId = EmailProvider.Messages.saveToDraft(Composer.this, mailIntent,
                localMessageId);

        SyncControllerService.sendMail(this, messageId);
        mIsDiscard = true;
    }

    private boolean saveMessage()
    {
        long localMessageId = -1;
        // Reuse the id saved earlier in this session; otherwise the draft id from the intent, or
        // -1 to create a new draft.
        if (mMessageRid > 0)
        {
            // if message has already been saved once during this editing session
            localMessageId = mMessageRid;
        }
        else
        {
            // otherwise, get the rid from the intent,
            // which could be valid if this message was a previously unsent draft
            localMessageId = getIntent().getLongExtra(EXTRA_KEY_ITEM_RID, -1);
        }

        long originalMessageId = -1;
        // The original link follows the draft when there is one, else the intent's original id.
        if (localMessageId > 0)
        {
            originalMessageId = EmailProvider.Messages.getOriginalItemRid(this, localMessageId);
        }
        else
        {
            originalMessageId = getIntent().getLongExtra(EXTRA_KEY_ORIGINAL_RID, -1);
        }

        Intent intent = new Intent();
        intent.putExtra(EXTRA_KEY_TO, mTo.getText().toString().replace(LINEFEED_STRING, " "));
        intent.putExtra(EXTRA_KEY_CC, mCc.getText().toString().replace(LINEFEED_STRING, " "));
        intent.putExtra(EXTRA_KEY_BCC, mBcc.getText().toString().replace(LINEFEED_STRING, " "));
        intent.putExtra(EXTRA_KEY_SUBJECT, mSubject.getText().toString());
        intent.putExtra("Body", mBody.getText().toString());
        intent.putExtra("Importance",
                getImportance(mPriority.getSelectedItemPosition()));
        intent.putExtra("OriginalItemRid",
                originalMessageId);
        int signcheckValue = getSMimeType();
        intent.putExtra("SMimeType", signcheckValue);
        int recipeCertsCount = getRecipientCertsCount();
        intent.putExtra("RecipientCertsCount", recipeCertsCount);

        // Only the actions listed in these branches store a draft; any other action, for example
        // ACTION_SEND_MULTIPLE or the meeting actions, falls through and only returns true.
        if (getIntent().getAction().equals(ACTION_NORMAL)
                || getIntent().getAction().equals(ACTION_FEEDBACK)
                || getIntent().getAction().equals(Intent.ACTION_SENDTO)
                || getIntent().getAction().equals(Intent.ACTION_SEND)
                || getIntent().getAction().equals(Intent.ACTION_VIEW)
                || getIntent().getAction().equals(ACTION_EVENT_LOG))
        {
            intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SAVE_NORMAL_MAIL");
            mMessageRid = EmailProvider.Messages.saveToDraft(Composer.this, intent, localMessageId);
        }
        else if (getIntent().getAction().equals(ACTION_FORWARD)
                || getIntent().getAction().equals(ACTION_ENCRYPTED_FORWARD))
        {
            if (mIsSamrtReply && mAttachOrgMsgchbox.isChecked())
                intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SAVE_FORWARD_MAIL");
            else
                intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SAVE_NORMAL_MAIL");
            mMessageRid = EmailProvider.Messages.saveToDraft(Composer.this, intent, localMessageId);
        }
        else if (getIntent().getAction().equals(ACTION_REPLY)
                || getIntent().getAction().equals(ACTION_REPLY_ALL))
        {
            if (mIsSamrtReply && mAttachOrgMsgchbox.isChecked())
                intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SAVE_REPLY_MAIL");
            else
                intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SAVE_NORMAL_MAIL");
            mMessageRid = EmailProvider.Messages.saveToDraft(Composer.this, intent, localMessageId);
        }
        else if (getIntent().getAction().equals(ACTION_EDIT_MESSAGE))
        {
            // For an edited draft the stored sending type chooses the save action: 0 normal, 1
            // forward, 2 reply, matching the send dispatch in sendEmail.
            int sendType = EmailProvider.Messages.getSendingType(Composer.this, localMessageId);
            switch (sendType)
            {
                case 0:
                {
                    intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SAVE_NORMAL_MAIL");
                    mMessageRid = EmailProvider.Messages.saveToDraft(Composer.this, intent, localMessageId);
                    break;
                }
                case 1:
                {
                    if (mIsSamrtReply && mAttachOrgMsgchbox.isChecked())
                        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SAVE_FORWARD_MAIL");
                    else
                        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SAVE_NORMAL_MAIL");
                    mMessageRid = EmailProvider.Messages.saveToDraft(Composer.this, intent, localMessageId);
                    break;
                }
                case 2:
                {
                    if (mIsSamrtReply && mAttachOrgMsgchbox.isChecked())
                        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SAVE_REPLY_MAIL");
                    else
                        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SAVE_NORMAL_MAIL");
                    mMessageRid = EmailProvider.Messages.saveToDraft(Composer.this, intent, localMessageId);
                    break;
                }
                default:
                    break;
            }
        }
        return true;
    }

    private boolean isSendingDataValidationCheck()
    {
        boolean retCode = true;

        // One non-empty recipient field is enough; only when all three are empty does the To field
        // shake and the alert appear.
        if (mTo.getText().toString().length() <= 0 && 
                mCc.getText().toString().length() <= 0 && 
                mBcc.getText().toString().length() <= 0)
        {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            findViewById(R.id.composer_to).startAnimation(shake);
            
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, null)
                    .setMessage(R.string.composer_no_recipient_alert)
                    .create().show();
            
            mTo.requestFocus();
            retCode = false;
        }
            
        return retCode;
    }

    private void visibilityCcBcc()
    {
        mCcLayout.setVisibility(View.VISIBLE);
        mBccLayout.setVisibility(View.VISIBLE);

        // Revealing the Cc and Bcc rows also adds the account's address to Bcc when the always-Bcc
        // preference is on.
        if (getAlwaysBccValue())
        {
            try
            {
                addAlwaysMyBcc();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private void addAddresses(MultiAutoCompleteTextView view, Address[] addresses)
    {
        if (addresses == null)
        {
            return;
        }
        for (Address address : addresses)
        {
            addAddress(view, address);
        }
    }

    private void addAddress(MultiAutoCompleteTextView view, Address address)
    {
        // Each address is written through its string form followed by a comma.
        view.append(address + ",");
    }

    private String getSignature()
    {
        SharedPreferences prefs = getSharedPreferences("preference_signature", Context.MODE_PRIVATE);
        // Reads the signature from its own private preference file, falling back to the resource
        // default when none was saved.
        return prefs.getString("preference_signature_content",
                getResources().getString(R.string.account_settings_signature));
    }

    private int getImportance(int position)
    {
        // Example: position 0 gives 0, position 2 gives 2, and position 1 or any other value gives
        // 1.
        int importance;

        switch (position)
        {
            case LOW_PRIORITY_INDEX:
                importance = 0;
                break;
            case HIGH_PRIORITY_INDEX:
                importance = 2;
                break;
            default:
                importance = 1;
                break;
        }

        return importance;
    }

    private boolean getAlwaysBccValue()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Always-Bcc preference from the default preferences; false when it was never set.
        return prefs.getBoolean("always_bcc", false);
    }

    private void addAlwaysMyBcc()
    {
        try
        {
            // Set before the lookup so sendEmail does not try again even if adding fails.
            isAddMyBcc = true;

            ContentValues cv = EasSettings.Accounts.fetchInfo(getContentResolver(),
                    new String[] {
                        "email_address"
                    });
            if (cv != null)
            {
                String myAddress = cv.getAsString("email_address");
                if (myAddress != null)
                {
                    // The substring check is case-sensitive; when the address already appears
                    // exactly, nothing is added.
                    if (mBcc.getText().toString().indexOf(myAddress) < 0)
                    {
                        addToEmailAddress(myAddress + ",", PICK_CONTACT_REQUEST_BY_BCC_BUTTON);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void addAttachmentsOfMessage()
    {
        long localMessageId = -1;

        localMessageId = getIntent().getLongExtra(EXTRA_KEY_ITEM_RID, -1);

        // Only called for drafts; a missing id leaves the list empty.
        if (localMessageId == -1)
            return;

        Uri uri = EmailProvider.Attachments.getFilteredAttachmentsUri(localMessageId);
        String data = null;
        Cursor c = getContentResolver().query(uri, new String[] {
                "_id", "_data"
        }, null, null, null);

        if (c != null)
        {
            try
            {
                if (c.moveToFirst())
                {
                    for (int cnt = 0; cnt < c.getCount(); cnt++)
                    {
                        data = c.getString(c.getColumnIndexOrThrow("_data"));
                        // Rows with no stored data are skipped, and an exception on one row skips
                        // only that row.
                        if (data != null)
                        {
                            try
                            {
                                uri = ContentUris.withAppendedId(
                                        EmailProvider.Attachments.CONTENT_URI, c.getLong(c
                                                .getColumnIndexOrThrow("_id")));

                                if (uri != null)
                                {
                                    String fileName = getFileName(uri);
                                    long fileSize = getFileSize(uri);
                                    String contentType = getContentResolver().getType(uri);

                                    AttachmentInfo attachmentInfo = new AttachmentInfo(uri,
                                            fileName, fileSize, contentType, INTERNAL_ATTACHMENT);
                                    mAttachmentList.add(attachmentInfo);
                                    attachmentAddChild(attachmentInfo, fileName, fileSize);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        c.moveToNext();
                    }
                }
            }
            finally
            {
                c.close();
                c = null;
            }
        }
    }

    private void addAttachmentByContentUri(Uri uri, int type)
    {
        String contentType;
        
        if (uri != null)
        {
            // A URI already in the list is ignored silently.
            if (!isDuplicateList(uri))
            {
                String fileName = getFileName(uri);
                long fileSize = getFileSize(uri);
                long totalFileSize = getTotalFileSize();

                // Example: 4 MiB already attached plus a 1 MiB file gives 5,242,880 bytes, which
                // is not below the limit, so the alert is shown and nothing is added.
                if ((fileSize + totalFileSize) < MAX_ATTACHED_SIZE)
                {
                    contentType = getContentResolver().getType(uri);

                    AttachmentInfo attachmentInfo = new AttachmentInfo(uri, fileName, fileSize,
                            contentType, type);
                    mAttachmentList.add(attachmentInfo);
                    attachmentAddChild(attachmentInfo, fileName, fileSize);                    
                }
                else
                {
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null)
                            .setMessage(R.string.composer_attachment_limitation).create().show();
                }
            }
        }
    }

    private boolean addAttachmentByPath(Uri uri, int type)
    {
        String contentType;
        boolean retCode = false;
        
        // Returns true for a null or duplicate URI, a file inside the app's data directory and an
        // unknown scheme, so callers looping over several URIs stop only when the size limit is
        // hit.
        if (uri == null)
            return true;
        
        if (isDuplicateList(uri))
            return true;

        if (ATTACHMENT_SCHEME_FILE.equals(uri.getScheme()) && isApplicationDataFile(uri))
            return true;
        
        String fileName = getFileName(uri);
        long fileSize = getFileSize(uri);
        long totalFileSize = getTotalFileSize();

        // For file URIs the type comes from the file extension, for example ".jpg" gives
        // "image/jpeg"; for content URIs it comes from the provider.
        if (uri.getScheme().equals(ATTACHMENT_SCHEME_FILE))
            contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        else if (uri.getScheme().equals(ATTACHMENT_SCHEME_CONTENT))            
            contentType = getContentResolver().getType(uri);
        else
            return true;

        if ((fileSize + totalFileSize) < MAX_ATTACHED_SIZE)
        {
            AttachmentInfo attachmentInfo = new AttachmentInfo(uri, fileName, fileSize, contentType,
                    type);
            mAttachmentList.add(attachmentInfo);
            attachmentAddChild(attachmentInfo, fileName, fileSize);
            retCode = true;
        }
        else
        {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null)
                    .setMessage(R.string.composer_attachment_limitation).create().show();
            retCode = false;
        }
            
        return retCode;
    }

    private boolean isApplicationDataFile(Uri uri)
    {
        // A missing path or a failure to resolve it is treated as inside the data directory, so
        // such a URI is skipped.
        String path = uri.getPath();
        if (path == null)
            return true;
        try
        {
            // Canonical paths resolve ".." and symbolic links before the comparison.
            String filePath = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // The separator is appended so "/data/data/app" matches "/data/data/app/x" but not a
            // sibling such as "/data/data/app2".
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        }
        catch (IOException e)
        {
            return true;
        }
    }

    private ContentValues[] getAttachmentInfo()
    {
        ContentValues[] attachmentArray = null;

        // Returns null when there are no attachments.
        if (mAttachmentList.size() > 0)
        {
            attachmentArray = new ContentValues[mAttachmentList.size()];

            for (int cnt = 0; cnt < mAttachmentList.size(); cnt++)
            {
                attachmentArray[cnt] = new ContentValues();

                AttachmentInfo attachmentInfo = mAttachmentList.get(cnt);

                attachmentArray[cnt].put(OpenableColumns.DISPLAY_NAME, attachmentInfo.fileName);
                attachmentArray[cnt].put(OpenableColumns.SIZE, attachmentInfo.fileSize);
                attachmentArray[cnt].put("mime_type",
                        attachmentInfo.contentType);

                // External entries store their source URI string; internal ones store the file URI
                // resolved from the attachment id.
                if (attachmentInfo.location == EXTERNAL_ATTACHEMNT)
                {
                    attachmentArray[cnt].put("_data",
                            attachmentInfo.attachmentUri.toString());
                }
                else
                {
                    Uri attachmentUri = EmailProvider.Attachments.getAttachmentFileUri(this, attachmentInfo.attachmentUri);
                    attachmentArray[cnt].put("_data",
                            attachmentUri.toString());
                }
            }
        }

        return attachmentArray;
    }

    private boolean isDuplicateList(Uri uri)
    {
        AttachmentInfo attachmentInfo;
        // A null URI counts as a duplicate, so callers skip it.
        boolean retValue = true;

        if (uri != null)
        {
            retValue = false;
            for (int cnt = 0; cnt < mAttachmentList.size(); cnt++)
            {
                attachmentInfo = mAttachmentList.get(cnt);
                if (attachmentInfo.attachmentUri.equals(uri))
                {
                    retValue = true;
                    break;
                }
            }
        }

        return retValue;
    }

    private String getFileName(Uri attachmentUri)
    {
        String fileName = null;

        // For a file URI the name is the last path segment, for example "/sdcard/a.txt" gives
        // "a.txt"; a path whose only slash is at index 0 yields null, shown later as unknown.
        if (attachmentUri.getScheme().equals(ATTACHMENT_SCHEME_FILE))
        {
            String uriStr = attachmentUri.getPath();
            if (uriStr.lastIndexOf('/') > 0)
            {
                fileName = uriStr.substring(uriStr.lastIndexOf('/') + 1);
            }
        }
        else
        {
            String[] proj = new String[] {
                OpenableColumns.DISPLAY_NAME
            };
            // Content URIs ask the provider for the display name; a null cursor or no row leaves
            // the name null.
            Cursor cursor = getContentResolver().query(attachmentUri, proj, null, null, null);

            if (cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        fileName = cursor.getString(cursor
                                .getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    }
                }
                catch (IllegalArgumentException e)
                {
                    // A provider without the display name column falls back to the last path
                    // segment.
                    String uriStr = attachmentUri.getPath();
                    if (uriStr.lastIndexOf('/') > 0)
                    {
                        fileName = uriStr.substring(uriStr.lastIndexOf('/') + 1);
                    }
                }
                finally
                {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        return fileName;
    }

    private long getFileSize(Uri attachmentUri)
    {
        long attachmentSize = 0;
        InputStream is = null;

        try
        {
            is = getContentResolver().openInputStream(attachmentUri);
            // File streams give their size from the channel; any other stream is read to the end
            // one byte at a time to count its length.
            if (is instanceof FileInputStream)
            {
                FileInputStream fileInputStream = (FileInputStream)is;

                if (fileInputStream.getChannel() != null)
                {
                    attachmentSize = (int)fileInputStream.getChannel().size();
                }
            }
            else
            {
                while (-1 != is.read())
                {
                    attachmentSize++;
                }
            }
        }
        catch (FileNotFoundException fnfe)
        {

        }
        catch (IOException ioe)
        {

        }
        catch (Exception ex)
        {

        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
            }
            catch (IOException ioe)
            {

            }
        }

        return attachmentSize;
    }

    private long getTotalFileSize()
    {

        long totalFileSize = 0;
        AttachmentInfo attachmentInfo;

        for (int cnt = 0; cnt < mAttachmentList.size(); cnt++)
        {
            attachmentInfo = mAttachmentList.get(cnt);
            // Sums the stored sizes of all current attachments; the size limit checks compare
            // against this.
            totalFileSize += attachmentInfo.fileSize;
        }

        return totalFileSize;
    }

    private void attachmentAddChild(AttachmentInfo attachmentInfo, String fileName, long fileSize)
    {
        // The row keeps its AttachmentInfo as tag so the remove handler can take that exact entry
        // out of the list.
        LinearLayout layout = new LinearLayout(this);
        layout.setTag(attachmentInfo);
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setBackgroundResource(R.drawable.ic_attachment_bg);
        layout.setFocusable(true);
        layout.setClickable(false);

        ImageView removeView = new ImageView(this);
        Locale.getDefault().getLanguage();

        LinearLayout infoLayout = new LinearLayout(this);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoParams.width = 0;
        infoParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Width 0 with weight 1 lets the name column take all space the remove image does not
        // need.
        infoParams.weight = 1.0f;
        infoParams.gravity = Gravity.CENTER_VERTICAL;
        infoLayout.setLayoutParams(infoParams);

        TextView nameView = new TextView(this);
        nameView.setText(fileName == null ? getString(R.string.composer_attachment_unknown) : fileName);
        nameView.setPadding(5, 0, 0, 0);
        nameView.setTextColor(Color.BLACK);
        infoLayout.addView(nameView);

        // A size of 0, from an unknown or unreadable file, shows only the name.
        if (fileSize != 0)
        {
            TextView sizeView = new TextView(this);
            sizeView.setText(getSize(fileSize));
            sizeView.setPadding(5, 5, 0, 0);
            sizeView.setTextColor(Color.BLACK);
            infoLayout.addView(sizeView);
        }
        layout.addView(infoLayout);

        removeView.setImageResource(R.drawable.remove_background);
        LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        removeParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        removeView.setLayoutParams(removeParams);
        removeView.setFocusable(true);
        removeView.setClickable(true);
        layout.addView(removeView);

        layout.setOnFocusChangeListener(mOnFocusChangeAttachment);
        mPriorityLayout.addView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // the remove button keeps its row, the row keeps its attachment info
        removeView.setTag(layout);
        removeView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                View row = (View)v.getTag();
                // Vector.remove uses equals, which for AttachmentInfo is identity, so only this
                // row's entry is removed.
                mAttachmentList.remove(row.getTag());
                mPriorityLayout.removeView(row);
            }
        });
    }

    private String getSize(long estimatedDataSize)
    {
        // Integer division truncates: 1,536 bytes show as 1 KB, 1,023 bytes in bytes, and
        // 5,767,168 bytes as 5 MB.
        if (estimatedDataSize >= 1024 && estimatedDataSize < 1024 * 1024)
        {
            return getString(R.string.attachment_size_kb, estimatedDataSize / 1024);
        }
        else if (estimatedDataSize >= 1024 * 1024)
        {
            return getString(R.string.attachment_size_mb, estimatedDataSize / (1024 * 1024));
        }
        else
        {
            return getString(R.string.attachment_size_byte, estimatedDataSize);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        getApplicationContext();

        switch (id)
        {
            case DIALOG_ATTACHMENT_TYPE:
            {
                // The dialog object is created once and reused when the activity asks for this id
                // again.
                if (mAttachmentDlg == null)
                    mAttachmentDlg = new Dialog(this);

                dialog = mAttachmentDlg;
                // The title feature must be requested before the content view is set.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mAttachmentDlg.setContentView(R.layout.attachments_type);

                ImageView imageview = (ImageView)mAttachmentDlg.findViewById(R.id.attment_image);
                ImageView videoview = (ImageView)mAttachmentDlg.findViewById(R.id.attment_video);
                ImageView audioview = (ImageView)mAttachmentDlg.findViewById(R.id.attment_audio);
                ImageView etcview = (ImageView)mAttachmentDlg.findViewById(R.id.attment_etc);

                imageview.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Each icon opens the chooser with one MIME filter; the last one accepts
                        // any type.
                        ChooserFilter("image/*");
                    }
                });

                videoview.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        ChooserFilter("video/*");
                    }
                });

                audioview.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        ChooserFilter("audio/*");
                    }
                });

                etcview.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        ChooserFilter("*/*");
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
                break;
        }

        return dialog;
    }

    void ChooserFilter(final String filter)
    {
        // Dismiss the menu when one of its items are selected
        if (mAttachmentDlg != null)
            if (mAttachmentDlg.isShowing())
                mAttachmentDlg.dismiss();

        // force hide soft keyboard, so that it cannot block attachment picker
        final View view = Composer.this.getCurrentFocus();
        // When an EditText has focus the keyboard is hidden first, so it does not cover the
        // chooser; called on the UI thread, runOnUiThread runs the block at once.
        if (view != null && view instanceof EditText)
        {
            Composer.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                        {
                            IBinder binder = view.getWindowToken();
                            if (binder != null)
                                imm.hideSoftInputFromWindow(binder, 0);
                        }
                    }
                    catch (final RuntimeException ex)
                    {
                        // ignored
                    }

                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType(filter);
                    // The chooser result comes back to onActivityResult as PICK_ATTACHMENT.
                    startActivityForResult(Intent.createChooser(i, null), PICK_ATTACHMENT);
                }
            });
        }
        else
        {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(filter);
            startActivityForResult(Intent.createChooser(i, null), PICK_ATTACHMENT);
        }
        // The pause caused by the chooser then skips the draft save; onPause resets the flag.
        mIsDiscard = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case PICK_CONTACT_REQUEST_BY_TO_BUTTON:
            case PICK_CONTACT_REQUEST_BY_CC_BUTTON:
            case PICK_CONTACT_REQUEST_BY_BCC_BUTTON:
                if (resultCode == RESULT_OK && data != null)
                {
                    // Example: ["a@x", "b@x"] is joined as "a@x, b@x," before being added to the
                    // field that launched the picker.
                    ArrayList<String> contact_pick_list = data.getExtras().getStringArrayList(
                            "email_addr");
                    StringBuffer recipient_list = new StringBuffer();
                    for (int i = 0; i < contact_pick_list.size(); i++)
                    {
                        if (i == 0)
                        {
                            recipient_list.append(contact_pick_list.get(i));
                            recipient_list.append(",");
                        }
                        else
                        {
                            recipient_list.append(" ");
                            recipient_list.append(contact_pick_list.get(i));
                            recipient_list.append(",");
                        }
                    }
                    addToEmailAddress(recipient_list.toString(), requestCode);
                }
                break;

            case PICK_SEARCH_GAL_BY_TO:
            case PICK_SEARCH_GAL_BY_CC:
            case PICK_SEARCH_GAL_BY_BCC:
                if (resultCode == RESULT_OK && data != null)
                {
                    // The GAL screen returns one selected entry under "keySelectItem".
                    addToEmailAddress(data.getStringExtra("keySelectItem"), requestCode);
                }
                break;

            case PICK_ATTACHMENT:
                if (resultCode == RESULT_OK && data != null)
                {
                    Uri pickedUri = data.getData();
                    // Files inside the app's own data directory are not attached; any other result
                    // goes through the duplicate and size checks.
                    if (pickedUri != null && ATTACHMENT_SCHEME_FILE.equals(pickedUri.getScheme())
                            && isApplicationDataFile(pickedUri))
                        break;
                    addAttachmentByContentUri(pickedUri, EXTERNAL_ATTACHEMNT);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Checks To, then Cc, then Bcc. Each field is walked from its end one token at a time; empty
     * tokens are cut out of the text in place, and the first invalid one is selected and focused
     * before returning false. Empty fields pass.
     */
    private boolean checkEmailAddressValid()
    {
        Editable text = mTo.getText();
        int pos;
        int start;
        int end;
        Rfc822Tokenizer tokenizer = new Rfc822Tokenizer();

        if (text != null)
        {
            pos = text.length();
            // The loop ends when findTokenStart reaches 0; for "a@x, bad" the token "bad" is
            // checked first.
            for (start = pos; pos > 0; pos = start)
            {
                start = tokenizer.findTokenStart(text, pos);
                end = tokenizer.findTokenEnd(text, start);
                CharSequence tempToEmail = text.subSequence(start, end).toString();
                tempToEmail = tempToEmail.toString().replace(LINEFEED_STRING, " ");

                if (TextUtils.isEmpty(tempToEmail))
                {
                    // Removes the empty token together with its separator, from its start to the
                    // current position.
                    text.replace(start, pos, "");
                }
                else if (!mAddressValidator.isValid(tempToEmail))
                {
                    mTo.requestFocus();
                    mTo.setSelection(start, end);
                    return false;
                }
            }
        }

        text = mCc.getText();
        if (text != null)
        {
            pos = text.length();
            for (start = pos; pos > 0; pos = start)
            {
                start = tokenizer.findTokenStart(text, pos);
                end = tokenizer.findTokenEnd(text, start);
                CharSequence tempCcEmail = text.subSequence(start, end).toString();
                tempCcEmail = tempCcEmail.toString().replace(LINEFEED_STRING, " ");

                if (TextUtils.isEmpty(tempCcEmail))
                {
                    text.replace(start, pos, "");
                }
                else if (!mAddressValidator.isValid(tempCcEmail))
                {
                    mCc.requestFocus();
                    mCc.setSelection(start, end);
                    return false;
                }
            }
        }

        text = mBcc.getText();
        if (text != null)
        {
            pos = text.length();
            for (start = pos; pos > 0; pos = start)
            {
                start = tokenizer.findTokenStart(text, pos);
                end = tokenizer.findTokenEnd(text, start);
                CharSequence tempBccEmail = text.subSequence(start, end).toString();
                tempBccEmail = tempBccEmail.toString().replace(LINEFEED_STRING, " ");

                if (TextUtils.isEmpty(tempBccEmail))
                {
                    text.replace(start, pos, "");
                }
                else if (!mAddressValidator.isValid(tempBccEmail))
                {
                    mBcc.requestFocus();
                    mBcc.setSelection(start, end);
                    return false;
                }
            }
        }
        return true;
    }

    private String getPrefixString(String orgString)
    {
        // The whole subject must be a word, a colon and no whitespace. Example: "Re:Hello" gives
        // "Re", while "Re: Hello" gives null because of the space.
        String regEx = "^(.*?):\\S*";
        Pattern rentebexPage = Pattern.compile(regEx);
        Matcher m = rentebexPage.matcher(orgString);
        if (m.matches())
            return m.group(1);

        return null;
    }

    private String removePrefixFromSubject(String orgSubject)
            throws NullPointerException
    {
        String strRemovePrefixString;

        // A null subject becomes "", so the reply and forward builders get an empty remainder.
        if (orgSubject == null)
        {
            orgSubject = "";
        }

        // Removes one listed prefix only: three characters for the Re, Fw, Aw and Wg forms, four
        // for Fwd, then trims. Example: "RE: Re: Plan" gives "Re: Plan"; "rE:" is not a listed
        // form and stays.
        if (orgSubject.startsWith("Re:") || orgSubject.startsWith("RE:")
                || orgSubject.startsWith("re:")
                || orgSubject.startsWith("Fw:") || orgSubject.startsWith("FW:")
                || orgSubject.startsWith("fw:"))
        {
            strRemovePrefixString = orgSubject.substring("Re:".length());
        }
        else if (orgSubject.startsWith("FWD:") || orgSubject.startsWith("Fwd:")
                || orgSubject.startsWith("fwd:"))
        {
            strRemovePrefixString = orgSubject.substring("FWD:".length());
        }
        else if (orgSubject.startsWith("Aw:") || orgSubject.startsWith("AW:")
                || orgSubject.startsWith("aw:")
                || orgSubject.startsWith("Wg:")
                || orgSubject.startsWith("WG:")
                || orgSubject.startsWith("wg:"))
        {
            strRemovePrefixString = orgSubject.substring("Aw:".length());
        }
        else
        {
            strRemovePrefixString = orgSubject;
        }

        strRemovePrefixString = strRemovePrefixString.trim();
        return strRemovePrefixString;
    }

    private void addToEmailAddress(String gal_pick, int request_id)
    {
        final MultiAutoCompleteTextView cur_tv;
        // Request codes pick the field; an unknown code adds nothing.
        switch (request_id)
        {
            case PICK_CONTACT_REQUEST_BY_TO_BUTTON:
            case PICK_SEARCH_GAL_BY_TO:
                cur_tv = mTo;
                break;
            case PICK_CONTACT_REQUEST_BY_CC_BUTTON:
            case PICK_SEARCH_GAL_BY_CC:
                cur_tv = mCc;
                break;
            case PICK_CONTACT_REQUEST_BY_BCC_BUTTON:
            case PICK_SEARCH_GAL_BY_BCC:
                cur_tv = mBcc;
                break;
            default:
                return;
        }
        String recipient_list = cur_tv.getText().toString();
        if (recipient_list != null)
        {
            // Trailing spaces are removed one at a time and written back to the field, with the
            // cursor moved to the end.
            while (recipient_list.length() > 0)
            {
                int space_pos = recipient_list.lastIndexOf(" ");
                if (space_pos == recipient_list.length() - 1)
                {
                    recipient_list = recipient_list.substring(0, space_pos);
                    cur_tv.setText(recipient_list);
                    cur_tv.setSelection(recipient_list.length());
                }
                else
                    break;
            }
        }

        if (recipient_list != null)
        {
            if (recipient_list.length() > 0)
            {
                // A field ending in text gets ", " and one ending in a comma or semicolon gets a
                // space, so the new address starts as a separate token.
                if (recipient_list.charAt(recipient_list.length() - 1) != ','
                        && recipient_list.charAt(recipient_list.length() - 1) != ';')
                {
                    cur_tv.append(", ");
                }
                else
                {
                    if (recipient_list.charAt(recipient_list.length() - 1) != ' ')
                    {
                        cur_tv.append(" ");
                    }
                }
            }
        }

        if (gal_pick != null)
        {
            if (gal_pick.length() > 0)
            {
                // The picked value is normalized the same way so the field ends with ", " after
                // it.
                if (gal_pick.charAt(gal_pick.length() - 1) != ','
                        && gal_pick.charAt(gal_pick.length() - 1) != ';')
                {
                    gal_pick += ", ";
                }
                else
                {
                    if (gal_pick.charAt(gal_pick.length() - 1) != ' ')
                    {
                        gal_pick += " ";
                    }
                }
            }
        }

        boolean bFindValue = false;
        if (gal_pick != null)
        {
            if (gal_pick.length() > 0)
            {
                // With angle brackets the duplicate check uses the text from "<" up to, but not
                // including, ">": "Ann <a@x>" searches for "<a@x". Without brackets the whole
                // picked value is searched.
                int start = gal_pick.indexOf('<');
                int end = gal_pick.indexOf('>');
                String addr = gal_pick;
                if (start != -1 && end != -1)
                {
                    addr = gal_pick.substring(start, end);
                }

                if (!TextUtils.isEmpty(addr.toString()))
                {
                    String findStr = cur_tv.getText().toString();
                    bFindValue = findStr.contains(addr);
                }
            }
        }

        // Example: field "b@x " becomes "b@x, " and pick "a@x" becomes "a@x, ", giving "b@x, a@x,
        // "; a value already contained in the field is not appended again.
        if (!bFindValue)
            cur_tv.append(gal_pick); // append selected value such as email
    }

    private void changeComposerViewMode(int newViewMode)
    {

        // Each mode shows one of the composer, original mail and full-screen layouts and hides the
        // others; the button bar is visible only in composer mode.
        if (newViewMode == SHOW_COMPOSER_MODE)
        {
            mComposerLayout.setVisibility(View.VISIBLE);
            mOrgMailBodyLayout.setVisibility(View.GONE);
            mButtonGroupLayout.setVisibility(View.VISIBLE);
            mFullScreenBodyLayout.setVisibility(View.GONE);
            mFullScreenbtn.setVisible(false, true);
            mDefaultScreenbtn.setVisible(false, true);
        }
        else if (newViewMode == SHOW_ORG_MAIL_MODE)
        {
            mOrgMailBodyLayout.setVisibility(View.VISIBLE);
            mComposerLayout.setVisibility(View.GONE);
            mButtonGroupLayout.setVisibility(View.GONE);
            mFullScreenBodyLayout.setVisibility(View.GONE);
        }
        else if (newViewMode == SHOW_COMPOSER_FULLSCREEN_MODE)
        {
            mOrgMailBodyLayout.setVisibility(View.GONE);
            mComposerLayout.setVisibility(View.GONE);
            mButtonGroupLayout.setVisibility(View.GONE);
            mFullScreenBodyLayout.setVisibility(View.VISIBLE);

            mFullScreenbtn.setVisible(false, true);
            mDefaultScreenbtn.setVisible(false, true);
        }

        // Stored so the back key and the options menu know which mode is active.
        mComposerViewMode = newViewMode;
    }

    private void setAlpaImageBtn(ImageButton imageBtn)
    {
        // 120 of 255 makes both the image and its background about half transparent.
        imageBtn.setAlpha(120);
        Drawable imgDrawable = imageBtn.getBackground();
        if (imgDrawable != null)
            imgDrawable.setAlpha(120);
    }

    private void initializeResource()
    {
        setTitle(R.string.composer_title);
        // The layout is set before any lookup; calling this again replaces all views with fresh,
        // empty ones.
        setContentView(R.layout.composer);

        mTo = (MultiAutoCompleteTextView)findViewById(R.id.composer_to);
        mCcLayout = (LinearLayout)findViewById(R.id.composer_cc_layout);
        mCc = (MultiAutoCompleteTextView)findViewById(R.id.composer_cc);
        mBccLayout = (LinearLayout)findViewById(R.id.composer_bcc_layout);
        mBcc = (MultiAutoCompleteTextView)findViewById(R.id.composer_bcc);
        mSubject = (EditText)findViewById(R.id.composer_subject);
        mBody = (EditText)findViewById(R.id.composer_body);

        mToButton = (ImageButton)findViewById(R.id.composer_add_to);
        mCcButton = (ImageButton)findViewById(R.id.composer_add_cc);
        mBccButton = (ImageButton)findViewById(R.id.composer_add_bcc);
        mPriority = (Spinner)findViewById(R.id.composer_spinner);

        mOriBodyBar = (ImageView)findViewById(R.id.composer_original_bar);
        mOriBody = (GestureFilterWebView)findViewById(R.id.composer_original_body);
        mSMimeLinearLayout = (LinearLayout)findViewById(R.id.CheckButtonGroupLayout);
        mSignCheckBox = (CheckBox)findViewById(R.id.sign_btn);
        mEncrytCheckBox = (CheckBox)findViewById(R.id.encrypt_btn);

        mGalSearchProgressBarTo = (ProgressBar)findViewById(R.id.progress_small_to);
        mGalSearchProgressBarCc = (ProgressBar)findViewById(R.id.progress_small_cc);
        mGalSearchProgressBarBcc = (ProgressBar)findViewById(R.id.progress_small_bcc);

        mComposerLayout = (ScrollView)findViewById(R.id.composer_layout);
        mOrgMailBodyLayout = (LinearLayout)findViewById(R.id.org_mail_body_layout);
        mFullScreenBodyLayout = (RelativeLayout)findViewById(R.id.fullscreen_body_edit_layout);
        mButtonGroupLayout = (RelativeLayout)findViewById(R.id.ButtonGroupLayout);
        mEditFullScreenBody = (EditText)findViewById(R.id.fullscreen_body_edit);
        mShowActionLayout = (LinearLayout)findViewById(R.id.show_action_layout);
        mShowOrgMailbtn = (Button)findViewById(R.id.show_down_btn);
        mShowComposerbtn = (Button)findViewById(R.id.show_up_btn);
        mEditOrgMailHtmltoTextbtn = (ImageButton)findViewById(R.id.edit_html);
        mFullScreenbtn = (FullscreenButton)findViewById(R.id.fullscreen_btn);
        mDefaultScreenbtn = (FullscreenButton)findViewById(R.id.default_screen_btn);
        // Called after both body editors are looked up, since it attaches touch listeners to them.
        setDelayFullScreenButton();

        mAttachOrgMsgchbox = (CheckBox)findViewById(R.id.attch_msg_cb);
        mAttachMsgTableRow = (LinearLayout)findViewById(R.id.attach_msg_tablerow);

        setAlpaImageBtn(mFullScreenbtn);
        setAlpaImageBtn(mDefaultScreenbtn);
        setAlpaImageBtn(mEditOrgMailHtmltoTextbtn);

        mFullScreenbtn.setOnClickListener(mFullScreenbtnListener);
        mDefaultScreenbtn.setOnClickListener(mDefaultScreenbtnListener);
        mEditOrgMailHtmltoTextbtn.setOnClickListener(mEditOrgMailHtmltoTextbtnListener);
        mShowOrgMailbtn.setOnClickListener(mShowOrgMailbtnListener);
        mShowComposerbtn.setOnClickListener(mShowComposerbtnListener);

        mPriorityLayout = (LinearLayout)findViewById(R.id.priority_table);
        mAddressAdapter = createEmailAddressAdapter();
        mAddressValidator = new EmailAddressValidator();
        mTo.setAdapter(mAddressAdapter);
        // Each field gets its own RFC 822 tokenizer so suggestions apply to the token at the
        // cursor.
        mTo.setTokenizer(new Rfc822Tokenizer());
        mCc.setAdapter(mAddressAdapter);
        mCc.setTokenizer(new Rfc822Tokenizer());
        mBcc.setAdapter(mAddressAdapter);
        mBcc.setTokenizer(new Rfc822Tokenizer());

        mToButton.setOnClickListener(addContactClickListener);
        mCcButton.setOnClickListener(addContactClickListener);
        mBccButton.setOnClickListener(addContactClickListener);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.priority, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPriority.setAdapter(adapter);
        // New mail starts at normal priority; forwards and drafts may change it afterwards.
        mPriority.setSelection(NORMAL_PRIORITY_INDEX);

        // Setup send and discard button click listeners
        mSendBtn = (Button)findViewById(R.id.composer_send_btn);
        mSendBtn.setOnClickListener(mSendButtonClick);
        findViewById(R.id.composer_discard_btn).setOnClickListener(mRemoveButtonClick);

        mTo.setOnFocusChangeListener(mOnFocusChangeRecipient);
        mCc.setOnFocusChangeListener(mOnFocusChangeRecipient);
        mBcc.setOnFocusChangeListener(mOnFocusChangeRecipient);

        filterTextWatcherTo = new ITextWatcher(mTo);
        filterTextWatcherCc = new ITextWatcher(mCc);
        filterTextWatcherBcc = new ITextWatcher(mBcc);

        mTo.addTextChangedListener(filterTextWatcherTo);
        mCc.addTextChangedListener(filterTextWatcherCc);
        mBcc.addTextChangedListener(filterTextWatcherBcc);

        // Localized prefixes used when building reply and forward subjects.
        mRe = getString(R.string.reply_string);
        mFw = getString(R.string.fw_string);
        mFwd = getString(R.string.fwd_string);

    }

    public void setDelayFullScreenButton()
    {
        mBody.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (mFullScreenbtn != null)
                {
                    // A touch on the body shows the full-screen button after 600 ms when hidden;
                    // moving while it is visible restarts its hide timer.
                    if (mFullScreenbtn.getVisibility() != View.VISIBLE)
                        mFullScreenbtn.visibleControlsDelayed(600);
                    else if (event.getAction() == MotionEvent.ACTION_MOVE)
                        mFullScreenbtn
                                .dismissControlsDelayed(FullscreenButton.SCREEN_CONTROLS_TIMEOUT);
                }
                // Returning false lets the EditText still handle the touch for cursor placement
                // and scrolling.
                return false;
            }
        });

        mEditFullScreenBody.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (mDefaultScreenbtn != null)
                {
                    if (mDefaultScreenbtn.getVisibility() != View.VISIBLE)
                        mDefaultScreenbtn.visibleControlsDelayed(600);
                    else if (event.getAction() == MotionEvent.ACTION_MOVE)
                        mDefaultScreenbtn
                                .dismissControlsDelayed(FullscreenButton.SCREEN_CONTROLS_TIMEOUT);
                }
                return false;
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is rebuilt each time it opens, so items reflect the current mode and field
        // visibility.
        menu.removeGroup(Menu.NONE);

        // Outside composer mode the menu is left empty.
        if (mComposerViewMode != SHOW_COMPOSER_MODE)
            return super.onPrepareOptionsMenu(menu);

        if (!mMeetingResponseMail)
        {
            menu
                    .add(Menu.NONE, MENU_ITEM_ADD_ATTACHMENT, Menu.NONE,
                            R.string.attachment_title_add).setIcon(R.drawable.ic_menu_attachments);
        }

        MenuItem cc_bcc_additem = menu.add(Menu.NONE, MENU_ITEM_ADD_CC_BCC, Menu.NONE,
                R.string.menu_add_cc_bcc).setIcon(R.drawable.ic_menu_add_cc_bcc);
        // Once Cc and Bcc are visible the item stays but is disabled.
        if (mCcLayout.getVisibility() == View.VISIBLE)
            cc_bcc_additem.setEnabled(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_ITEM_ADD_ATTACHMENT:
            {
                // The chooser is not offered with less than 7 MiB of free internal storage; a
                // warning is shown instead.
                if (Utility.getFreeInternalStorageSpace() < AVAILABLE_STORAGE_SIZE_FOR_ATTACHMENT)
                {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.composer_low_storage_space_warning)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.composer_low_storage_space_message))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();

                    break;
                }

                showDialog(DIALOG_ATTACHMENT_TYPE);
            }
                break;

            case MENU_ITEM_ADD_CC_BCC:
                visibilityCcBcc();
                break;
            default:
                break;
        }

        return true;
    }

    public class ITextWatcher implements TextWatcher
    {
        /**
         * The recipient field this watcher belongs to; its id is used to match GAL broadcasts to
         * the field.
         */
        protected View mView;

        public ITextWatcher(View v)
        {
            mView = v;
        }

        public void afterTextChanged(Editable s)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Each change schedules a delayed GAL search for the field and filters the local
            // suggestions.
            searchGalService(mView.getId(), s);
            setAdapterFilter(s);
        }
    }

    private void registerIntentFilter()
    {
        // Three GAL search broadcasts and three certificate resolution broadcasts, all handled by
        // mIntentReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_STARTED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_DONE");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_FAILED");

        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.RESOLVE_RECIPIENTS_DONE");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.RESOLVE_RECIPIENTS_FAILED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.RESOLVE_RECIPIENTS_STARTED");

        registerReceiver(mIntentReceiver, filter);
    }

    private void selectSearchMethod()
    {
        Intent composerIntent = new Intent();
        composerIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_SEARCH_MAIL_UI");
        // Starts the search screen as a new task, resetting that task if needed.
        composerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(composerIntent);
    }

    @Override
    public boolean onSearchRequested()
    {
        return super.onSearchRequested();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && mComposerViewMode != SHOW_COMPOSER_MODE)
        {
            // In full-screen mode, back performs the restore button's click so the edited text is
            // copied back into the body.
            if (mComposerViewMode == SHOW_COMPOSER_FULLSCREEN_MODE)
                mDefaultScreenbtn.performClick();
            else
                changeComposerViewMode(SHOW_COMPOSER_MODE);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && mIsResolveRecipient)
        {
            // While certificates are being resolved, back cancels the job and then falls through
            // to the default handling.
            mIsResolveRecipient = false;
            mResolveRecipientJob.cancel();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        if (mTo != null)
            mTo.removeTextChangedListener(filterTextWatcherTo);
        if (mCc != null)
            mCc.removeTextChangedListener(filterTextWatcherCc);
        if (mBcc != null)
            mBcc.removeTextChangedListener(filterTextWatcherBcc);

        // Open dialogs are dismissed so they are not left attached to a destroyed window.
        if (_progressDialog != null) {
           _progressDialog.dismiss();
          _progressDialog = null;
         }

         if (_jobEndDialog != null) {
            _jobEndDialog.dismiss();
           _jobEndDialog = null;
          }

        cancelTask(mWorkCheckSettings);

        if (mLooper != null)
        {
            // Quitting the looper ends the background thread; runnables still queued there are
            // dropped.
            mLooper.quit();
        }

        mHandler = null;

        super.onDestroy();
    }

    public void setAdapterFilter(CharSequence s)
    {
        String filter = s.toString();

        // Only the text after the last comma is used, trimmed. Example: "a@x, jo" filters on "jo".
        final String[] strTemp = TextUtils.split(filter, ",");

        if (strTemp.length > 0)
        {
            filter = strTemp[strTemp.length - 1].trim();
        }

        // Filtering starts at two characters.
        if (filter.length() >= 2)
        {
            mAddressAdapter.getFilter().filter(filter);
        }
    }

    public void searchGalService(final int vId, CharSequence s)
    {
        // Progress bars are hidden and any running search cancelled on each keystroke; a new
        // search sets them again when it starts.
        mGalSearchProgressBarTo.setVisibility(View.GONE);
        mGalSearchProgressBarCc.setVisibility(View.GONE);
        mGalSearchProgressBarBcc.setVisibility(View.GONE);

        if (mGalService != null)
            mGalService.cancel();

        String filter = s.toString();

        final String[] strTemp = TextUtils.split(filter, ",");

        if (strTemp.length > 0)
        {
            filter = strTemp[strTemp.length - 1].trim();
        }

        final String serachFilter = filter;

        mHandler.post(new Runnable()
        {
            public void run()
            {
                // remove all data exist on DB
                getContentResolver().delete(EmailProvider.SearchGAL.CONTENT_URI, null, null);

                // No search without network or with fewer than two characters.
                if (!UiUtils.isNetworkAvailable(Composer.this) || serachFilter.length() < 2)
                    return;

                mGalFilter = serachFilter;

                // start the GAL search after a short delay
                mDelyGalSearchHandler.removeMessages(GAL_SEARCH_MSG);
                Message msg = new Message();
                msg.what = GAL_SEARCH_MSG;
                // The field id travels with the message so the search, and its broadcasts, can be
                // matched to that field.
                msg.arg1 = vId;
                mDelyGalSearchHandler.sendMessageDelayed(msg, GAL_SEARCH_DELY_TIME);
            }
        });
    }

    /**
     * Created during construction on the main thread, so its messages are handled there; the
     * search request itself runs on a new thread.
     */
    private Handler mDelyGalSearchHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Messages that arrive after the screen began finishing are dropped.
            if (isFinishing())
            {
                Log.w(TAG, "discard message - Activity is finishing...");
                return;
            }

            switch (msg.what)
            {
                case GAL_SEARCH_MSG:
                    // An id of 0 does not start a search.
                    if (msg.arg1 != 0)
                    {
                        final int param = msg.arg1;
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!isFinishing())
                                {
                                    mGalService = SyncControllerService.requestSearchGAL(
                                            Composer.this, mGalFilter, param);
                                }
                            }
                        }).start();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onStop()
    {
        super.onStop();

        // Stops a delayed search that has not started yet, then cancels one that is running.
        if (mDelyGalSearchHandler != null)
            mDelyGalSearchHandler.removeMessages(GAL_SEARCH_MSG);

        if (mGalService != null)
            mGalService.cancel();

        mGalSearchProgressBarTo.setVisibility(View.GONE);
        mGalSearchProgressBarCc.setVisibility(View.GONE);
        mGalSearchProgressBarBcc.setVisibility(View.GONE);
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts that arrive while finishing are ignored.
            if (isFinishing())
            {
                return;
            }

            String action = intent.getAction();
            int statusCode = intent.getIntExtra("StatusCode", -1);
            // The field id echoed back with the search broadcasts; 0 when the extra is missing.
            int viewid = intent.getIntExtra("ExtraParam", 0);

            if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_STARTED"))
            {
                // Only the focused field that started the search shows its progress bar.
                if (mTo.isFocused() && mTo.getId() == viewid)
                {
                    mGalSearchProgressBarTo.setVisibility(View.VISIBLE);
                }
                else if (mCc.isFocused() && mCc.getId() == viewid)
                {
                    mGalSearchProgressBarCc.setVisibility(View.VISIBLE);
                }
                else if (mBcc.isFocused() && mBcc.getId() == viewid)
                {
                    mGalSearchProgressBarBcc.setVisibility(View.VISIBLE);
                }
            }
            else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_DONE"))
            {
                // A finished search re-filters the shared adapter with that field's text and opens
                // its drop-down, provided the field still has focus and text.
                if (mTo.isFocused() && !TextUtils.isEmpty(mTo.getText().toString())
                        && mTo.getId() == viewid)
                {
                    setAdapterFilter(mTo.getText().toString());
                    mTo.showDropDown();
                }
                else if (mCc.isFocused() && !TextUtils.isEmpty(mCc.getText().toString())
                        && mCc.getId() == viewid)
                {
                    setAdapterFilter(mCc.getText().toString());
                    mCc.showDropDown();
                }
                else if (mBcc.isFocused() && !TextUtils.isEmpty(mBcc.getText().toString())
                        && mBcc.getId() == viewid)
                {
                    setAdapterFilter(mBcc.getText().toString());
                    mBcc.showDropDown();
                }
                mGalSearchProgressBarTo.setVisibility(View.GONE);
                mGalSearchProgressBarCc.setVisibility(View.GONE);
                mGalSearchProgressBarBcc.setVisibility(View.GONE);
            }
            else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_FAILED"))
            {
                mGalSearchProgressBarTo.setVisibility(View.GONE);
                mGalSearchProgressBarCc.setVisibility(View.GONE);
                mGalSearchProgressBarBcc.setVisibility(View.GONE);
            }
            else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.RESOLVE_RECIPIENTS_STARTED"))
            {
                mIsResolveRecipientJobEnd = false;
                resolveRecipientStart();
            }
            else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.RESOLVE_RECIPIENTS_DONE"))
            {
                mIsResolveRecipientJobEnd = true;
                // Status 1 counts as success; any other status is handled as a failure.
                if (statusCode == 1)
                    resolveRecipientDone();
                else
                    resolveRecipientFailed();
            }
            else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.RESOLVE_RECIPIENTS_FAILED"))
            {
                mIsResolveRecipientJobEnd = true;
                resolveRecipientFailed();
            }

        }
    };

    private int getSMimeType()
    {
        // Sign alone gives 1, encrypt alone 2, both 3 and neither 0.
        int retSmimeType = 0;
        if (mSignCheckBox.isChecked())
        {
            retSmimeType = 1;
        }
        if (mEncrytCheckBox.isChecked())
        {
            if (retSmimeType == 1)
            {
                retSmimeType = 3;
            }
            else
            {
                retSmimeType = 2;
            }
        }
        return retSmimeType;
    }

    private void setSMimeType(int smimeType)
    {
        // 0 clears both boxes; 1 to 3 only check boxes and leave the others as they are; any other
        // value changes nothing.
        if (smimeType == 0)
        {
            mSignCheckBox.setChecked(false);
            mEncrytCheckBox.setChecked(false);
        }
        if (smimeType == 1)
            mSignCheckBox.setChecked(true);
        if (smimeType == 2)
            mEncrytCheckBox.setChecked(true);
        if (smimeType == 3)
        {
            mSignCheckBox.setChecked(true);
            mEncrytCheckBox.setChecked(true);
        }
    }

    private int getRecipientCertsCount()
    {
        return mRecipientCertsCount;
    }

    private boolean checkSMimeEmail()
    {
        // Returns false when encryption is off, so the send click sends at once.
        if (!mEncrytCheckBox.isChecked())
        {
            return false;
        }

        // State from an earlier attempt is reset before a new lookup.
        mRecipientCertsCount = 0;
        mEmailAddressList.clear();
        mResultFailMail.clear();

        String tempToEmail = mTo.getText().toString();
        tempToEmail = tempToEmail.replace(LINEFEED_STRING, " ");
        String tempCcEmail = mCc.getText().toString();
        tempCcEmail = tempCcEmail.replace(LINEFEED_STRING, " ");
        String tempBccEmail = mBcc.getText().toString();
        tempBccEmail = tempBccEmail.replace(LINEFEED_STRING, " ");

        // Addresses from all three fields are collected; the same address in two fields is listed
        // twice.
        for (Address addr : Address.parse(tempToEmail))
        {
            mEmailAddressList.add(addr.getAddress());
        }

        for (Address addr : Address.parse(tempCcEmail))
        {
            mEmailAddressList.add(addr.getAddress());
        }

        for (Address addr : Address.parse(tempBccEmail))
        {
            mEmailAddressList.add(addr.getAddress());
        }

        try
        {
            ContentValues cv = EasSettings.Accounts.fetchInfo(getContentResolver(),
                    new String[] {
                        "email_address"
                    });
            if (cv != null)
            {
                String myAddress = cv.getAsString("email_address");
                // The account's own address is added unless already listed with the same case.
                if (myAddress != null && !mEmailAddressList.contains(myAddress))
                    mEmailAddressList.add(myAddress);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Returns true so the send click waits; the receiver and resolveRecipientDone continue
        // from here.
        mResolveRecipientJob = SyncControllerService.requestResolveRecipient(this , mEmailAddressList);

        return true;
    }

    private class LoadMessageTask extends AsyncTask<Long, Void, String>
    {
        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);

            // Runs on the UI thread when the background steps call publishProgress after a
            // failure.
            Toast.makeText(getBaseContext(),
                    getString(R.string.error_body_loading), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(Long... messageIds)
        {
            // Blocks while the static flag is set, so loading waits until onPostExecute of another
            // task clears it and notifies.
            synchronized (sSaveInProgressCondition)
            {
                while (sSaveInProgress)
                {
                    try
                    {
                        sSaveInProgressCondition.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }

            // A negative id means no original; returning null makes onPostExecute only clear the
            // flag.
            if (messageIds[0] < 0)
            {
                return null;
            }

            Cursor cursor = getContentResolver().query(EmailProvider.Messages.CONTENT_URI,
                    new String[] {
                            "_id",
                            "body_type",
                            "body",
                            "from_message",
                            "to_message",
                            "cc",
                            "bcc",
                            "date_received",
                            "subject",
                            "message_type",
                            "smime_flags"
                    }, "_id=" + messageIds[0], null, null);

            if (cursor == null)
            {
                return null;
            }

            String message = null;
            String msgFrom = null;
            String msgTo = null;
            String msgCc = null;
            String msgBcc = null;
            long msgDate = 0;
            String msgSubject = null;
            int bodyType = -1;

            try
            {
                if (cursor.moveToFirst())
                {
                    bodyType = cursor.getInt(cursor
                            .getColumnIndexOrThrow("body_type"));

                    // The stored body is passed through DataEncryption before use.
                    message = DataEncryption.transDecryptBodyData(cursor.getString(cursor
                            .getColumnIndexOrThrow("body")));
                    msgFrom = cursor.getString(cursor
                            .getColumnIndexOrThrow("from_message"));
                    msgTo = cursor.getString(cursor
                            .getColumnIndexOrThrow("to_message"));
                    msgCc = cursor.getString(cursor
                            .getColumnIndexOrThrow("cc"));
                    msgBcc = cursor.getString(cursor
                            .getColumnIndexOrThrow("bcc"));
                    msgDate = cursor.getLong(cursor
                            .getColumnIndexOrThrow("date_received"));
                    msgSubject = cursor.getString(cursor
                            .getColumnIndexOrThrow("subject"));

                    mOrgMessageType = cursor.getInt(cursor
                            .getColumnIndexOrThrow("message_type"));

                    mOrgSmimeFlags = cursor.getInt(cursor
                            .getColumnIndexOrThrow("smime_flags"));
                }
            }
            catch (Exception e)
            {
                // A read failure logs and shows the loading error toast; fields not yet read stay
                // null or 0.
                Log.e("Error", e.getMessage());
                publishProgress();
            }
            finally
            {
                cursor.close();
            }

            // plain text body
            if (1 == bodyType)
            {
                // Plain text is turned into HTML so the WebView can show it with links.
                message = translateTextToHtml(message);
            }

            if (message != null)
            {
                // Builds the plain-text quote from the same message for the edit button.
                makeOrgMsgHtmltoText(message, msgFrom, msgTo, msgCc, msgBcc, msgSubject, msgDate);
            }

            return message;
        }

        private void makeOrgMsgHtmltoText(String message, String msgFrom, String msgTo,
                String msgCc, String msgBcc, String msgSubject, long msgDate)
        {

            Resources res = getResources();
            // Starts empty so a conversion failure still leaves a header block without body text.
            mTextOrgMsg = "";
            if (message != null)
            {
                try
                {
                    mTextOrgMsg = HtmlConverter.htmlToText(Composer.this, message);
                }
                catch (RuntimeException e)
                {
                    publishProgress();
                }

                // Capacity is the text length plus 512 characters for the header lines.
                StringBuilder quotedText = new StringBuilder(mTextOrgMsg.length() + 512);
                quotedText.append("\n------------------------------\n");
                // Header lines are added only for non-empty values, each as label, space and
                // value.
                if (!TextUtils.isEmpty(msgFrom))
                    quotedText.append(res.getString(R.string.message_view_from_label) + " " + msgFrom + "\n");

                if (!TextUtils.isEmpty(msgTo))
                    quotedText.append(res.getString(R.string.message_view_to_label) + " " + msgTo + "\n");

                if (!TextUtils.isEmpty(msgCc))
                    quotedText.append(res.getString(R.string.message_view_cc_label) + " " + msgCc + "\n");

                if (!TextUtils.isEmpty(msgBcc))
                    quotedText.append(res.getString(R.string.message_view_bcc_label) + " " + msgBcc + "\n");

                // A date of 0 means none was read, so the Sent line is left out.
                if (msgDate != 0)
                {
                    DateFormat mDateFormat = UiUtils.getSystemDateFormat(Composer.this);
                    DateFormat mTimeFormat = UiUtils.getSystemTimeFormatObject(Composer.this);
                    Date date = new Date();
                    StringBuffer dateBuffer = new StringBuffer(32);
                    FieldPosition fieldPos = new FieldPosition(0);
                    date.setTime(msgDate);

                    mDateFormat.format(date, dateBuffer, fieldPos);
                    dateBuffer.append(' ');
                    mTimeFormat.format(date, dateBuffer, fieldPos);
                    quotedText.append(res.getString(R.string.original_message_sent_label) + " "+ dateBuffer.subSequence(0, dateBuffer.length()) + "\n");
                }

                if (!TextUtils.isEmpty(msgSubject))
                {
                    // The subject line ends with three newlines to separate the header from the
                    // quoted body.
                    quotedText.append(res.getString(R.string.original_message_subject_label) + " " + msgSubject + "\n\n\n");
                }

                // 72 columns minus one for ">" gives a wrap width of 71, so quoted lines fit in
                // 72.
                int quoteWidth = 72 - ">".length();
                String wrappedText = UiUtils.wrap(mTextOrgMsg, quoteWidth);
                String quoteString = ">";
                // Backslash and dollar have meaning in replacement strings; they are escaped here,
                // and ">" has neither so it is unchanged.
                String escapedPrefix = quoteString.replaceAll("(\\\\|\\$)", "\\\\$1");
                // The multiline "^" matches the start of every line, so "Hi\nBye" becomes
                // ">Hi\n>Bye".
                quotedText.append(wrappedText.replaceAll("(?m)^", escapedPrefix));
                // Removes every carriage return from the finished quote.
                mTextOrgMsg = quotedText.toString().replaceAll("\\\r", "");
            }
        }

        @Override
        protected void onPostExecute(String message)
        {
            // The flag is cleared and one waiter woken before the null check, so a waiting load
            // proceeds even when this one found nothing.
            synchronized (sSaveInProgressCondition)
            {
                sSaveInProgress = false;
                sSaveInProgressCondition.notify();
            }

            if (message == null || message.length() <= 0)
            {
                return;
            }

            // For these three stored message types the original's sign and encrypt markers are
            // carried over to the boxes.
            if (mOrgMessageType == 16
                    || mOrgMessageType == 3
                    || mOrgMessageType == 2)
            {
                if (mOrgMessageType == 3)
                    mSignCheckBox.setChecked(true);
                if (mOrgMessageType == 2)
                    mEncrytCheckBox.setChecked(true);

                // Bit 1 of the flags checks sign and bit 4 checks encrypt.
                if ((mOrgSmimeFlags & 1) != 0)
                    mSignCheckBox.setChecked(true);
                if ((mOrgSmimeFlags & 4) != 0)
                    mEncrytCheckBox.setChecked(true);

                boolean isSMimeExist = SMimeManager.getInstance().existUserCertificate(
                        getBaseContext());
                // Without a user certificate both boxes are cleared again, whatever the original
                // had.
                if (!isSMimeExist)
                {
                    mEncrytCheckBox.setChecked(false);
                    mSignCheckBox.setChecked(false);
                }
            }

            Intent intent = getIntent();
            String action = intent.getAction();

            // The original is shown only for replies, forwards and draft edits; other actions keep
            // it hidden.
            if (ACTION_REPLY.equals(action) || ACTION_REPLY_ALL.equals(action)
                    || ACTION_FORWARD.equals(action) || ACTION_ENCRYPTED_FORWARD.equals(action)
                    || ACTION_EDIT_MESSAGE.equals(action))
            {
                mAttachMsgTableRow.setVisibility(View.VISIBLE);
                mShowActionLayout.setVisibility(View.VISIBLE);
                mOriBodyBar.setVisibility(View.VISIBLE);
                mOriBody.setVisibility(View.VISIBLE);
                // Loaded with a "mailto:" base URL as HTML in UTF-8.
                mOriBody.loadDataWithBaseURL("mailto:", message, "text/html", "utf-8", null);
            }
        }

        private String translateTextToHtml(String text)
        {
            if (text != null && text.length() > 0)
            {
                // escape the text and turn web addresses into hyperlinks
                final StringBuffer buffer = new StringBuffer("<html><body>");
                if (text != null)
                {
                    text = MailDetailView.escapeCharacterToDisplay(text);
                    Matcher m = MailDetailView.WEB_URL_PATTERN.matcher(text);

                    while (m.find())
                    {
                        int start = m.start();
                        // A match preceded by "@" belongs to a mail address, so "$0" puts the
                        // matched text back unchanged.
                        if (start != 0 && text.charAt(start - 1) == '@')
                        {
                            m.appendReplacement(buffer, "$0");
                        }
                        else
                        {
                            String urlString = m.group();
                            Matcher proto = MailDetailView.WEB_URL_PROTOCOL.matcher(urlString);
                            String completeUrl;
                            if (proto.find())
                            {
                                String protocol = proto.group().toLowerCase();
                                completeUrl = protocol + urlString.substring(proto.end());
                            }
                            else
                            {
                                completeUrl = "http://" + urlString;
                            }

                            // The visible link text stays the URL as written; only the href is
                            // completed.
                            String link = String.format("<a href=\"%s\">%s</a>",
                                    completeUrl, urlString);
                            m.appendReplacement(buffer, link);
                        }
                    }
                    // Copies the text after the last match into the buffer.
                    m.appendTail(buffer);
                }
                buffer.append("</body></html>");
                text = buffer.toString();
            }
            return text;
        }
    }

    private void createResolveRecipientProgress()
    {
        // Non-cancelable spinner; resolveRecipientStart replaces it with a cancelable one on the
        // first round.
        _progressDialog = new ProgressDialog(this);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        String text1 = getResources().getString(R.string.cheching_online_cert);
        _progressDialog.setMessage(text1);
        _progressDialog.setCancelable(false);
    }
    
    private void createJobEndDlg()
    {
        // Placeholder that showJobEndDlg replaces with the verify message when needed.
        _jobEndDialog = new ProgressDialog(this);
        _jobEndDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        String text1 = getResources().getString(R.string.cheching_online_cert);
        _jobEndDialog.setMessage(text1);
        _jobEndDialog.setCancelable(false);
    }

    private void showJobEndDlg()
    {
        Log.e(TAG, "showJobEndDlg");
        // Replaces the dialog with a new one showing the verify message; nothing happens when
        // onDestroy has already cleared it.
        if (_jobEndDialog != null) {
            _jobEndDialog.dismiss();
            _jobEndDialog = null;
            _jobEndDialog = new ProgressDialog(this);
            _jobEndDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            String text1 = getResources().getString(R.string.verify_certificate);
            _jobEndDialog.setMessage(text1);
            _jobEndDialog.setCancelable(false);
            if (_jobEndDialog != null)
                _jobEndDialog.show();
        }    
    }
    
    private void resolveRecipientStart()
    {
        mIsResolveRecipient = true;
        // Send stays disabled until the lookup ends in done or failed.
        mSendBtn.setEnabled(false);

        // Only the first round creates a new progress dialog; retry rounds keep the one already
        // open.
        if (_progressDialog != null && retryResolveRecipientMailAddr.size() == 0) {
            _progressDialog.dismiss();
            _progressDialog = null;
            _progressDialog = new ProgressDialog(this);
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            String text1 = getResources().getString(R.string.cheching_online_cert);
            _progressDialog.setMessage(text1);
            _progressDialog.setCancelable(true);
            _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (mIsResolveRecipient)
                    {
                        mIsResolveRecipient = false;
                        mResolveRecipientJob.cancel();
                    }
                    
                    // The job was cancelled but has not reported its end, so the wait dialog
                    // covers the time until the DONE or FAILED broadcast dismisses it.
                    if (!mIsResolveRecipient && !mIsResolveRecipientJobEnd)
                        showJobEndDlg();
                }
            });

            if (_progressDialog != null)
                _progressDialog.show();
        }
    }

    private void resolveRecipientDone()
    {
        mIsResolveRecipient = false;
        ArrayList<ResolveRecipientJob.ResolveRecipients> resultRRList = mResolveRecipientJob
                .getAddressCheckResult();
        // Cleared before this round's results are sorted; failures in mResultFailMail keep
        // building up.
        retryResolveRecipientMailAddr.clear();

        for (final ResolveRecipientJob.ResolveRecipients result : resultRRList)
        {
            ArrayList<ResolveRecipientJob.Recipient> results = result.getRecipient();

            // A result without recipients counts as failed only when its status is not 1.
            if (results == null)
            {
                if (result.getStatus() != 1)
                {
                    mResultFailMail.add(result.getToAddress());
                }
                continue;
            }

            if (results.size() == 0)
            {
                mResultFailMail.add(result.getToAddress());
                continue;
            }
            
            // Only the first certificate of the first recipient is examined for each address.
            final ResolveRecipientJob.Certificate cert = (ResolveRecipientJob.Certificate)(results.get(0).getCertificates().get(0));
            if (cert != null)
            {
                Log.w(TAG, "cert.status:" + cert.getStatus());
                // Certificate status 8 puts the address on the retry list for another request.
                if (cert.getStatus() == 8)
                {
                    retryResolveRecipientMailAddr.add(result.getToAddress());
                }
                else if (result.getStatus() == 1 && cert.getStatus() == 1)
                {
                    ArrayList<String> certs_list = cert.certificate;
                    StringBuffer pem_data = new StringBuffer();
                    for (String data : certs_list)
                    {
                        pem_data.append(SMimeManager.getInstance().makePemByCertificate(data));
                    } 
                    
                    String penFileName = SMimeManager.getInstance().getPEMRecipientFileName() + mRecipientCertsCount;
                    SMimeManager.getInstance().createFileByByteBuf(Composer.this, penFileName, pem_data.toString().getBytes());
                    mRecipientCertsCount++;
                }
                else
                {
                    mResultFailMail.add(result.getToAddress());
                }
            }
            
        }

        // Retries go first; sending happens only with no failures and at least one certificate.
        // Example: three recipients with two certificates and one failure open the dialog listing
        // one address with count 2.
        if (retryResolveRecipientMailAddr.size() > 0) {
            mResolveRecipientJob = SyncControllerService.requestResolveRecipient(this, retryResolveRecipientMailAddr);
        } else if (mResultFailMail.size() == 0 && mRecipientCertsCount > 0)
        {
            cmdSendSMimeMail(mRecipientCertsCount);
        }
        else 
            if (!mSMimeResolveRecipient.isCertDlgShowing())
            mSMimeResolveRecipient.viewCertificateDialog(Composer.this, mResultFailMail, mRecipientCertsCount);
            
        // The progress dialog stays open while a retry is pending.
        if (_progressDialog != null && retryResolveRecipientMailAddr.size() == 0)
            _progressDialog.dismiss();

        if (_jobEndDialog != null)
            _jobEndDialog.dismiss();

        mSendBtn.setEnabled(true);
    }

    
    private void resolveRecipientFailed()
    {
        Log.e(TAG, "resolveRecipientFailed");
        mIsResolveRecipient = false;
        if (_progressDialog != null)
            _progressDialog.dismiss();

        if (_jobEndDialog != null)
            _jobEndDialog.dismiss();

        // Deletes the certificate files written so far, then resets the count.
        SMimeManager.getInstance().deletePEMRecipientFiles(
                Composer.this, mRecipientCertsCount);
        mRecipientCertsCount = 0;

        if (mEmailAddressList.size() != 0)
        {
            // The dialog lists every address sent for lookup, with a certificate count of 0.
            if (!mSMimeResolveRecipient.isCertDlgShowing())
                mSMimeResolveRecipient.viewCertificateDialog(Composer.this, mEmailAddressList, mRecipientCertsCount);
        }

        mSendBtn.setEnabled(true);
    }

    void sendEmail()
    {
        try
        {
            Intent intent = getIntent();
            String action = intent.getAction();

            // Adds the account's address to Bcc once per screen when the preference is on and it
            // was not added yet.
            if (!isAddMyBcc && getAlwaysBccValue()) {
                addAlwaysMyBcc();
            }

            try
            {
                // Dispatch by action: new mail and shares send as new, forwards as forward,
                // replies as reply, meeting responses through the meeting builder, meeting replies
                // as new, and draft edits by their stored sending type.
                if (ACTION_NORMAL.equals(action)
                        || ACTION_FEEDBACK.equals(action)
                        || ACTION_EVENT_LOG.equals(action)
                        || Intent.ACTION_SENDTO.equals(action)
                        || Intent.ACTION_SEND.equals(action)
                        || Intent.ACTION_SEND_MULTIPLE.equals(action)
                        || Intent.ACTION_VIEW.equals(action))
                {
                    sendNewMessage();
                }
                else if (ACTION_FORWARD.equals(action) || ACTION_ENCRYPTED_FORWARD.equals(action))
                {
                    sendForwardMessage();
                }
                else if (ACTION_REPLY.equals(action))
                {
                    sendReplyMessage();
                }
                else if (ACTION_MEETING_RESPONSE.equals(action))
                {
                    sendMeetingMessage();
                }
                else if (ACTION_MEETING_REPLY.equals(action)
                        || ACTION_MEETING_REPLY_ALL.equals(action))
                {
                    sendNewMessage();
                }
                else if (ACTION_REPLY_ALL.equals(action))
                {
                    sendReplyMessage();
                }
                else if (ACTION_EDIT_MESSAGE.equals(action))
                {
                    long localMessageId = intent.getLongExtra(EXTRA_KEY_ITEM_RID, -1);
                    int sendType = EmailProvider.Messages.getSendingType(Composer.this,
                            localMessageId);
                    switch (sendType)
                    {
                        case 0:
                        {
                            sendNewMessage();
                            break;
                        }
                        case 1:
                        {
                            sendForwardMessage();
                            break;
                        }
                        case 2:
                        {
                            sendReplyMessage();
                            break;
                        }
                        default:
                            break;
                    }
                }
                else
                {
                    // An unknown action is logged through the catch below and the screen still
                    // closes.
                    throw new MessagingException("Unknown Composer action:" + action);
                }
            }
            catch (final Exception ex)
            {
                ex.getStackTrace();
                Log.w(TAG, ex.toString());
            }
            finally
            {
                // The finally block runs for every action. If a send method fails before setting
                // the discard flag, the pause caused by finish saves the form as a draft, unless
                // it is a meeting response.
                if (getIntent().getBooleanExtra(EXTRA_KEY_IS_OUTBOX_MESSAGE, false))
                {
                    Intent result = new Intent();
                    setResult(Composer.RESULT_OK, result);
                }
                finish();
            }
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
    }

    private void checkSMimeUse()
    {

        // The sign and encrypt row is shown only when a user certificate exists; otherwise it is
        // hidden and both boxes are cleared.
        if (SMimeManager.getInstance().existUserCertificate(this))
            mSMimeLinearLayout.setVisibility(View.VISIBLE);
        else
        {
            mSMimeLinearLayout.setVisibility(View.GONE);
            setSMimeType(0);
        }
    }

    @Override
    public void cmdSendNormalMail(final int recipientCertCount)
    {
        Log.d(TAG, "cmdSendNormalMail");
        // Clearing both boxes makes the saved mail type 0 before sending.
        mSignCheckBox.setChecked(false);
        mEncrytCheckBox.setChecked(false);
        SMimeManager.getInstance().deletePEMRecipientFiles(this, recipientCertCount);
        sendEmail();
    }
    
    @Override
    public void cmdSendSMimeMail(final int recipientCertCount)
    {
        // The certificate files are already written; the save intent passes their count through
        // getRecipientCertsCount.
        Log.d(TAG, "cmdSendSMimeMail - recipientCertCount:" + recipientCertCount);
        sendEmail();
    }
    
    @Override
    public void cmdSMimeMailCancel(final int recipientCertCount)
    {
        Log.d(TAG, "cmdSMimeMailCancel");
        // Deletes the certificate files and closes the dialog; the composer stays open with the
        // form unchanged.
        SMimeManager.getInstance().deletePEMRecipientFiles(this, recipientCertCount);
        if (mSMimeResolveRecipient != null)
            mSMimeResolveRecipient.cancelDlg();
    }


    private class WorkCheckSetting extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Reads the sync setting in the background and passes the result to onPostExecute.
            if (EasSettings.SyncSettings
                    .isSyncEnabled(getContentResolver(), 2))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isSyncEnabled)
        {
            if (!isSyncEnabled)
            {
                // Sync is off, so the user is asked to enable it.
                runSyncQuestiongDialog();
            }
            else
            {
                if (mIsRunSyncQuestionDlg)
                {
                    // Sync is now on while the question is open: marking the confirmed path and
                    // dismissing keeps the screen open.
                    mSyncQuestionDlgKeyCode = -1;
                    mIsDiscard = false;
                    mSyncQuestionDlg.dismiss();
                }
            }
        }
    }
}
