/*
 * Shows an e-mail message file handed to the activity by an intent. It parses the file off the UI
 * thread, then fills a header, a body view and an information list of addresses and attachments.
 * onCreate checks the intent's MIME type and builds the views. onResume opens the intent's content
 * or file URI and hands the stream to a one-shot parser task, whose result drives reloadUi on the
 * UI thread. That finished task is read again when an S/MIME attachment is opened, so the header
 * values can travel as intent extras. Tapping an attachment row starts a media scan and then picks
 * a viewer by file name, and links in the body open outside the app through a chooser.
 */
package com.rentebex.sonyericsson.mail.viewer;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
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

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.EmMediaScannerNotifier;
import com.rentebex.sonyericsson.mail.engine.FetchAttachmentJob;
import com.rentebex.sonyericsson.mail.providers.EasLocalFileProvider;
import com.rentebex.sonyericsson.mail.smime.SMimeSettings;
import com.rentebex.sonyericsson.mail.smime.SMimeViewActivity;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;
import com.rentebex.sonyericsson.mail.ui.contacts.VCardViewActivity;
import com.rentebex.sonyericsson.mail.viewer.model.AttachmentList;
import com.rentebex.sonyericsson.mail.viewer.model.Email;
import com.rentebex.sonyericsson.mail.viewer.model.EmlParser;
import com.rentebex.sonyericsson.mail.viewer.ui.BodyView;
import com.rentebex.sonyericsson.mail.viewer.ui.MessageInformationAdapter;
import com.rentebex.sonyericsson.mail.viewer.utils.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.w3c.www.mime.MimeParserException;
import org.w3c.www.mime.MimeTypeFormatException;

/**
 * Activity for one message: the views are bound once in initUi, and every later step reads the
 * fields it sets, so callers must not touch the UI fields before initUi has run.
 */
public class EmlViewActivity extends LockActivity  {

    /**
     * Intent extra keys that setEmlHeaderData fills when an S/MIME attachment is forwarded to
     * SMimeViewActivity; date, subject, from, to and cc carry strings, and importance and message
     * type carry ints.
     */
    public static final String EML_HEADER_SUBJECT = "eml_subject";
    public static final String EML_HEADER_DATE = "eml_date";
    public static final String EML_HEADER_FROM = "eml_from";
    public static final String EML_HEADER_TO = "eml_to";
    public static final String EML_HEADER_CC = "eml_cc";
    public static final String EML_HEADER_IMPORTANCE = "eml_importance";
    public static final String EML_HEADER_MESSAGEYTYPE = "eml_messagetype";

    private Context mContext;
    private LinearLayout mHeader;
    private BodyView mBodyView;
    private ViewSwitcher mViewSwitcher;
    private Animation mAniPushDownIn;
    private Animation mAniPushUpOut;
    private ProgressDialog mLoadingDlg;
    /**
     * Single parser task for this activity instance; an AsyncTask runs at most once, so onResume
     * only executes it while still PENDING, and setEmlHeaderData later calls get() on it to reuse
     * the parsed Email.
     */
    private MimeParserTask mAsyncTasks;
    private TextView mSubjectTextView;
    private TextView mDateTextView;
    private TextView mFromTextView;
    private ImageView mAttachmentIcon;
    private ImageView mImportance;
    private ImageView mDivider;
    private Bitmap mIconImportanceHigh;
    private Bitmap mIconImportanceLow;
    private MessageInformationAdapter mAdapter;
    private ListView mMessageInfoList;

    /**
     * Locale-aware formats from android.text.format.DateFormat, set in initUi and combined by
     * formatDate.
     */
    DateFormat systemDateFormat;
    DateFormat systemTimeFormat;

    /**
     * Called from onPostExecute with a non-null parsed message; it loads the body with
     * LinkWebViewClient, so link taps and page completion go through that client.
     */
    private void reloadUi(Email email) {
        mBodyView.loadBody(email, new LinkWebViewClient());

        mSubjectTextView.setText(email.getSubject());
        mSubjectTextView.setSelected(true);
        // With no Date header the date view keeps whatever text the layout gave it.
        if(email.getDate() != null) {
            mDateTextView.setText(formatDate(email.getDate()));
        }

        mFromTextView.setText(email.getFrom().toString());


        // Normal importance hides the icon; otherwise the high or low bitmap decoded in initUi is
        // shown.
        if (email.isNormalImportance()) {
            mImportance.setVisibility(View.GONE);
        } else {
            if (email.isHighImportance()) {
                mImportance.setImageBitmap(mIconImportanceHigh);
            } else if(email.isLowImportance()) {
                mImportance.setImageBitmap(mIconImportanceLow);

            }
            mImportance.setVisibility(View.VISIBLE);
        }

        // Set from the message first, but the callback below hides this icon again if it meets an
        // smime.p7s signature attachment.
        mAttachmentIcon.setVisibility(email.hasAttachment() ?
                View.VISIBLE : View.GONE);

        mAdapter.setFrom(email.getFrom().toString());

        mAdapter.setTo(toJoinAddress(email.getTo()));
        mAdapter.setCc(toJoinAddress(email.getCc()));
        /*
        List the attachments (except the S/MIME signature) in the information list
         */
        email.showAttachment(new AttachmentList.CallbackAttachment() {
            // Records whether at least one non-signature attachment reached the adapter, so end()
            // knows whether to add or remove the attachment label.
            boolean isInfoDisplay = false;
            @Override
            public void begin() {
                // Starts from an empty attachment list, so a repeated reload does not duplicate
                // rows.
                mAdapter.clearAttachmentList();
                mAdapter.addToCCInfo(false);
            }

            @Override
            public void action(AttachmentList.Attachment a) {
                // The exact name smime.p7s is matched case-sensitively; such an attachment is left
                // out of the list and the header paperclip is hidden.
                if (a.filename.equals("smime.p7s")) {
                    mAttachmentIcon.setVisibility(View.GONE);
                } else {
                    mAdapter.addAttachmentItem(a.filename, a.filePath, a.fileSize, a.downloadStatus);
                    isInfoDisplay = true;
                }
            }

            @Override
            public void end() {
                if (isInfoDisplay) {
                    mAdapter.addAttachmentInfoLabel();
                } else {
                    mAdapter.removeAttachmentInfoLabel();
                }
                // One notify after all rows and the label are in place refreshes the list once.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Joins addresses with a bare comma and no space, e.g. two addresses a and b give "a,b"; a
     * null or empty array gives "".
     */
    private String toJoinAddress(Address[] addresses) {
        String result = "";
        if (addresses != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < addresses.length; i++) {
                sb.append(addresses[i].toString());
                if (i != addresses.length - 1) {
                    sb.append(",");
                }
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Puts the date part, one space and the time part together, both in the device's formats, e.g.
     * a date string followed by a 12- or 24-hour time as the user's settings choose.
     */
    private String formatDate(Date date) {
        StringBuffer sb = new StringBuffer();
        sb.append(systemDateFormat.format(date));
        sb.append(" ");
        sb.append(systemTimeFormat.format(date));
        return sb.toString();
    }

    /**
     * Null-checked because onPause can run when initUi was skipped for a rejected intent, leaving
     * the dialog unset.
     */
    public void hideLoadingMessage() {
        if(mLoadingDlg != null && mLoadingDlg.isShowing()) {
            mLoadingDlg.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of it.
        requireFeature();
        mContext = this;
        // onResume starts the cookie sync, which needs the manager made first.
        CookieSyncManager.createInstance(this);
        setContentView(com.rentebex.sonyericsson.mail.R.layout.eml_main);
        Intent intent = getIntent();
        // A rejected intent shows a toast, and checkIntent has already called finish(); initUi is
        // skipped in that case.
        if(!checkIntent(intent)) {
            Toast.makeText(this, com.rentebex.sonyericsson.mail.R.string.could_not_open_file,Toast.LENGTH_SHORT).show();
        } else {
            initUi();
        }
    }

    private void requireFeature() {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Leaves full screen by clearing the window flag, switching the body's control icon back and
     * showing the header again.
     */
    public void returnNormalScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(mBodyView != null) {
            mBodyView.setDefaultScreenIcon();
        }
        mHeader.setVisibility(View.VISIBLE);
    }

    /**
     * Enters full screen by setting the window flag, swapping the body's control icon and hiding
     * the header so the body gets the whole screen.
     */
    public void returnFullscreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (mBodyView != null) {
            mBodyView.setFullScreenIcon();
        }
        mHeader.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press while the body page is showing is handled here: in full screen
        // it returns to the normal screen and is consumed; otherwise the default handling runs and
        // the activity closes as usual.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 &&
                isCurrentBodyDisplayed()) {
                if(!mBodyView.isFullScreen()) {
                    return super.onKeyDown(keyCode, event);
                } else {
                    returnNormalScreen();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Accepts an intent with no type or with type message/rfc822; any other type closes the
     * activity at once.
     */
    private boolean checkIntent(Intent intent) {
        if(intent.getType() == null ||
                "message/rfc822".equals(intent.getType())) {
            return true;
        } else {
            finish();
            return false;
        }
    }

    /**
     * Toggles between full and normal screen according to the body view's own state, then hides
     * its zoom controls so they do not linger over the new layout.
     */
    public void onFullScreenControlClicked() {
        if(!mBodyView.isFullScreen()) {
            returnFullscreen();
        } else {
            returnNormalScreen();
        }
        mBodyView.hideZoom();
    }

    /**
     * Child 0 of the switcher is the body page; child 1 is the message information list.
     */
    private boolean isCurrentBodyDisplayed() {
        return mViewSwitcher.getDisplayedChild() == 0;
    }

    /**
     * The argument says which page to go back to: true returns to the body with the push-up-out
     * animation, false moves on to the information list with push-down-in, and the divider icon is
     * swapped to match.
     */
    private void setHeaderShowAnimation(boolean isBodyDisplayed) {
        if(isBodyDisplayed) {
            mViewSwitcher.setOutAnimation(mAniPushUpOut);
            mViewSwitcher.showPrevious();
            mDivider.setImageResource(R.drawable.ic_spread);
        } else {
            mDivider.setImageResource(R.drawable.ic_folding);
            mViewSwitcher.setInAnimation(mAniPushDownIn);
            mViewSwitcher.showNext();
        }
        // Both animations are reset after each switch, because each branch sets only one of them;
        // otherwise the next switch would reuse the other direction's leftover animation.
        mViewSwitcher.setInAnimation(null);
        mViewSwitcher.setOutAnimation(null);
    }

    private void initUi() {
        mBodyView = (BodyView)findViewById(com.rentebex.sonyericsson.mail.R.id.body_view);
        mHeader = (LinearLayout)findViewById(R.id.detail_header_layout);
        mViewSwitcher = (ViewSwitcher)findViewById(com.rentebex.sonyericsson.mail.R.id.detailview_switcher);

        mAniPushDownIn = AnimationUtils.loadAnimation(this, com.rentebex.sonyericsson.mail.R.anim.push_down_in);
        mAniPushUpOut = AnimationUtils.loadAnimation(this, com.rentebex.sonyericsson.mail.R.anim.push_up_out);


        mImportance = (ImageView) findViewById(R.id.importance);
        mMessageInfoList = (ListView) findViewById(R.id.message_info_listview);
        mDivider = (ImageView) findViewById(R.id.divider);
        // Importance bitmaps are decoded once here and reused on every reload.
        mIconImportanceHigh =  BitmapFactory.decodeResource(getResources(), R.drawable.ic_mail_list_priority_high);
        mIconImportanceLow = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mail_list_priority_low);

        mBodyView.initView(new BodyView.OnClickListener() {

            @Override
            public void onClick(int btnId) {
                onFullScreenControlClicked();
            }
        });

        // Tapping the header flips between the body and the information list.
        mHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(isCurrentBodyDisplayed())
                    setHeaderShowAnimation(false);
                else
                    setHeaderShowAnimation(true);
                mBodyView.hideZoom();
            }
        });
        systemDateFormat = android.text.format.DateFormat.getDateFormat(this);
        systemTimeFormat = android.text.format.DateFormat.getTimeFormat(this);
        // Cancelable, so the user can dismiss the loading message; it is also hidden in onPause
        // and when the body page finishes loading.
        mLoadingDlg = new ProgressDialog(this);
        mLoadingDlg.setCancelable(true);
        mAsyncTasks = new MimeParserTask();

        mSubjectTextView = (TextView)findViewById(R.id.subject);
        mDateTextView  = (TextView)findViewById(R.id.date);
        mFromTextView  = (TextView)findViewById(R.id.from);
        mAttachmentIcon = (ImageView)findViewById(R.id.is_attachment);


        // The adapter is created empty; reloadUi fills it after parsing.
        mAdapter = new MessageInformationAdapter(this, 0L);
        mMessageInfoList.setAdapter(mAdapter);

        mMessageInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // positions 0..2 are the from/to/cc rows
                if(position != 0
                        && position != 1
                        && position != 2) {
                    // Rows past the first three are attachment rows; a null item is ignored.
                    final MessageInformationAdapter.AttachmentItems item = (MessageInformationAdapter.AttachmentItems)parent.getItemAtPosition(position);
                    if(item == null) {
                        return;
                    }
                    viewPlay(item);
                }
            }
        });

    }

    /**
     * Scans the attachment's saved file first, then in the scan callback chooses a viewer by
     * looking for substrings anywhere in the path, checked in order: smime.p7m, .vcf, .pfx or
     * .p12, then anything else. The checks are case-sensitive, so a path holding both smime.p7m
     * and .vcf goes to the S/MIME viewer. If no activity can handle the intent, the exception is
     * swallowed and nothing opens.
     */
    public void viewPlay(final MessageInformationAdapter.AttachmentItems item) {
        Utility.mediaScan(getApplicationContext(), item.path,
                new EmMediaScannerNotifier.EmMediaScanCompleteListener() {
            @Override
            public void onScanComplete(String path, Uri uri, Object extras) {
                try {
                    // A non-null URI means MediaStore indexed the file, so the generic case can
                    // hand that content URI straight to ACTION_VIEW.
                    if (uri != null) {
                        // recognized in MediaStore
                        Intent parameter = new Intent(Intent.ACTION_VIEW);
                        if(path.indexOf("smime.p7m") >=0) {
                            // An encrypted message goes to SMimeViewActivity through the local
                            // file provider with type pkcs, carrying the header extras and a read
                            // grant for that URI.
                            Uri rawuri = EasLocalFileProvider.constructRawUri(item.path, "pkcs");
                            parameter.setClass(mContext, SMimeViewActivity.class);
                            parameter.setAction("com.rentebex.sonyericsson.mail.intent.action.SMIME_BY_EML_VIEW");
                            parameter.setDataAndType(rawuri, "pkcs");
                            setEmlHeaderData(parameter);
                            parameter.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            mContext.startActivity(parameter);
                        } else if (path.indexOf(".vcf") >= 0) {
                            String mimetype = FetchAttachmentJob.getMimeType("application/octet-stream", item.name);
                            // A vCard opens only if the MIME type, looked up from
                            // application/octet-stream and the attachment name, is text/x-vcard;
                            // otherwise the tap does nothing.
                            if (mimetype != null && mimetype.equalsIgnoreCase("text/x-vcard")) {
                                Intent intent = new Intent(EmlViewActivity.this, VCardViewActivity.class);
                                intent.putExtra("file_name", item.path);
                                startActivity(intent);
                            }
                        } else if (path.indexOf(".pfx")>=0 || path.indexOf(".p12")>=0) {
                            // Certificate files open the S/MIME settings screen with the
                            // add_certificate action instead of a viewer.
                            Uri rawuri = EasLocalFileProvider.constructRawUri(item.path, "pkcs");
                            Intent intent = new Intent(mContext, SMimeSettings.class);
                            intent.setData(rawuri);
                            intent.setAction("action.add_certificate");
                            startActivity(intent);
                        } else {
                            parameter.setData(uri);
                            startActivity(parameter);
                        }
                    } else {
                        // unrecognized by MediaStore
                        Intent parameter = new Intent(Intent.ACTION_VIEW);
                        if(path.indexOf("smime.p7m") >=0) {
                            Uri rawuri =
                                    EasLocalFileProvider.constructRawUri(item.path, "pkcs");
                            parameter.setClass(mContext, SMimeViewActivity.class);
                            parameter.setAction("com.rentebex.sonyericsson.mail.intent.action.SMIME_BY_EML_VIEW");
                            parameter.setDataAndType(rawuri, "pkcs");
                            setEmlHeaderData(parameter);
                            parameter.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            mContext.startActivity(parameter);
                        } else if (path.indexOf(".vcf") >= 0) {
                            String mimetype = FetchAttachmentJob.getMimeType("application/octet-stream", item.name);
                            if (mimetype != null && mimetype.equalsIgnoreCase("text/x-vcard")) {
                                parameter = new Intent(EmlViewActivity.this, VCardViewActivity.class);
                                parameter.putExtra("file_name", item.path);
                                startActivity(parameter);
                            }
                        } else {
                            Uri rawuri;
                            String mimetype = FetchAttachmentJob.getMimeType("application/octet-stream", item.name);
                            if (mimetype == null) {
                                rawuri = EasLocalFileProvider.constructRawUri(item.path, "*/*"); 
                            } else {
                                rawuri = EasLocalFileProvider.constructRawUri(item.path, mimetype);
                            }
                            // Anything that is not a certificate file goes to a chooser with a
                            // read grant; certificate files in this branch reach S/MIME settings
                            // with a provider URI carrying the looked-up type rather than pkcs.
                            if (path.indexOf(".pfx") < 0 && path.indexOf(".p12") < 0) {
                                // xlsx: modify input file path, use new file method
                                if("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimetype)) {
                            	    // For the xlsx MIME type the viewer gets a plain file URI to
                            	    // the stored path instead of the provider URI.
                            	    rawuri = Uri.fromFile(new File(item.path));
                                }
                                if (mimetype == null) {
                                    parameter.setDataAndType(rawuri, "*/*");
                                } else {
                                    parameter.setDataAndType(rawuri, mimetype);
                                }
                                parameter.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(Intent.createChooser(parameter, null));
                            } else {
                                Intent intent = new Intent(mContext, SMimeSettings.class);
                                intent.setData(rawuri);
                                intent.setAction("action.add_certificate");
                                startActivity(intent);
                            }
                        }

                    }
                } catch (ActivityNotFoundException e) {
                    // nothing to do.
                }
            }
        }, null);
    }

    /**
     * Copies header values from the finished parser task into the intent. get() waits until the
     * task has completed, so calling this before parsing ends blocks the calling thread. If the
     * wait is interrupted or the task failed, the extras keep their starting values: null strings,
     * importance 1, message type 0.
     */
    public void setEmlHeaderData(Intent intent) {
        String subject = null;
        String from = null;
        String to = null;
        String cc = null;
        int importance = 1;
        // The message type is never read from the message; it is always sent as 0.
        int messageytype = 0;
        //Read date information
        String date = null;

        try {
            Email email = mAsyncTasks.get();
            subject = email.getSubject();
            from = email.getFrom().toString();
            to = toJoinAddress(email.getTo());
            cc = toJoinAddress(email.getCc());
            importance = email.getImportance();
            if (email.getDate() != null) {
                date = formatDate(email.getDate());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        intent.putExtra(EML_HEADER_SUBJECT, subject);
        intent.putExtra(EML_HEADER_FROM, from);
        intent.putExtra(EML_HEADER_TO, to);
        intent.putExtra(EML_HEADER_CC, cc);
        intent.putExtra(EML_HEADER_IMPORTANCE, importance);
        intent.putExtra(EML_HEADER_MESSAGEYTYPE, messageytype);
        intent.putExtra(EML_HEADER_DATE, date);
    }

    @Override
    protected void onPause() {
        // Dismissing here keeps the dialog from outliving the visible activity.
        hideLoadingMessage();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = this.getIntent();
        if(intent != null) {
            Uri uri = intent.getData();
            try {
                InputStream workIs = null;

                // Only content and file URIs are opened; any other scheme leaves the stream null.
                if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    ContentResolver cr = getContentResolver();
                    workIs = cr.openInputStream(uri);
                } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                    String path = uri.getPath();
                    File file = new File(path);
                    workIs = new FileInputStream(file);
                }

                // The task runs only on the first resume; later resumes open a new stream and
                // close it straight away, so no handle is left open.
                if (isAbleToExecuteTasks()) {
                    mLoadingDlg.setMessage(getString(R.string.loading_messages));
                    mLoadingDlg.show();
                    // From here the task owns the stream and closes it in doInBackground.
                    mAsyncTasks.execute(workIs);
                } else if (workIs != null) {
                    try {
                        workIs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }catch (FileNotFoundException e) {
                Toast.makeText(this, com.rentebex.sonyericsson.mail.R.string.could_not_open_file,Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                finish();
            }
            // Cookie sync starts on every resume with an intent, using the manager made in
            // onCreate.
            CookieSyncManager.getInstance().startSync();
        }
    }

    private boolean isAbleToExecuteTasks() {
        return (mAsyncTasks != null && mAsyncTasks.getStatus() == AsyncTask.Status.PENDING);
    }

    @Override
    protected void onDestroy() {
        if(mAsyncTasks != null) {
            // A cancelled task skips onPostExecute, so reloadUi or finish() cannot run after the
            // activity is torn down.
            mAsyncTasks.cancel(true);
            mAsyncTasks = null;
        }
        super.onDestroy();
    }

    /**
     * Applies the user's saved body colors, defaulting to white background and black text. The
     * background is always set on the view, but the script runs only when either color differs
     * from the default. It styles just the first body, div and table elements of the page.
     */
    private void setWebViewSettingColor(WebView webview) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int webview_bg_color = preferences.getInt("webview_background_color", Color.WHITE);
        int webview_text_color = preferences.getInt("webview_text_color", Color.BLACK);
        // Dropping the first two hex digits removes the alpha byte, e.g. opaque white 0xFFFFFFFF
        // gives "ffffffff" and then "#ffffff".
        String bgcolor = "#"+ Integer.toHexString(webview_bg_color).substring(2);
        String txtcolor = "#"+ Integer.toHexString(webview_text_color).substring(2);
        webview.setBackgroundColor(webview_bg_color);
        if(webview_bg_color != Color.WHITE || webview_text_color != Color.BLACK) {
            String jscript = "javascript:(function() { document.getElementsByTagName('body')[0].style.color = '" + txtcolor +
                            "'; document.getElementsByTagName('body')[0].style.backgroundColor = '" + bgcolor +
                            "'; document.getElementsByTagName('div')[0].style.color = '" + txtcolor +
                            "'; document.getElementsByTagName('div')[0].style.backgroundColor = '" + bgcolor +
                            "'; document.getElementsByTagName('table')[0].style.color = '" + txtcolor +
                            "'; document.getElementsByTagName('table')[0].style.backgroundColor = '" + bgcolor +
                            "'; })()";
            webview.loadUrl(jscript);
            // Forces a redraw after the script changes the page colors.
            webview.invalidate();
        }
    }

    class LinkWebViewClient extends WebViewClient {
        /**
         * Starts the intent through a chooser and reports whether an activity was found; a missing
         * handler yields false instead of an exception.
         */
        public boolean viewPlay(Context context, final Intent intent) {
            boolean result = false;
            try {
                context.startActivity(Intent.createChooser(intent, null));
                result = true;
            } catch (ActivityNotFoundException e) {
                // nothing to do
            }
            return result;
        }

        /**
         * Sends every parsable link out as a browsable ACTION_VIEW intent, returning true when it
         * starts so the WebView does not load it itself. A URL that Uri.parse rejects returns
         * false straight away, and when no app takes the intent the WebViewClient default decides.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = null;
            boolean result = false;
            try {
                uri = Uri.parse(url);
            } catch (java.lang.IllegalArgumentException e) {
                return result;
            }
            // send it externally
            final Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
            intent1.addCategory(Intent.CATEGORY_BROWSABLE);
            // return
            result = viewPlay(EmlViewActivity.this, intent1);
            if (! result) {
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Page completion is taken as the end of loading: the dialog goes away, and the saved
         * colors are applied once the document exists.
         */
        public void onPageFinished(WebView view, String url) {
            hideLoadingMessage();
            super.onPageFinished(view, url);
            setWebViewSettingColor(view);
        }
    }

    /**
     * Turns a stream into an Email in the background and hands it to the UI thread; a null result
     * stands for any failure.
     */
    public class MimeParserTask extends AsyncTask<InputStream, Void, Email> {

        @Override
        protected Email doInBackground(
                InputStream... fileIo) {
            Email email = null;
            // Only the first stream passed to execute is read.
            if (fileIo.length > 0) {
                InputStream workIo = fileIo[0];

                try {
                    BufferedInputStream bis = new BufferedInputStream(workIo);
                    // The parser is given the folder from Account.getFolderOnSdcard(), and
                    // attachments are enabled so reloadUi can list them.
                    EmlParser parser = EmlParser.createMIME(Account.getFolderOnSdcard(), false);
                    parser.useAttachment(true);
                    parser.parse(bis);
                    email = parser.getResult();
                } catch(FileNotFoundException fne) {
                    fne.printStackTrace();
                } catch (MimeTypeFormatException e) {
                    e.printStackTrace();
                } catch (MimeParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed here whether parsing succeeded or not, as the task owns
                    // it once executed.
                    if (workIo != null ) {
                        try {
                            workIo.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return email;
        }

        @Override
        protected void onPostExecute(Email result) {
            // A null result shows the could-not-open toast and closes the activity; otherwise the
            // views are filled.
            if(result == null) {
                Toast.makeText(EmlViewActivity.this, com.rentebex.sonyericsson.mail.R.string.could_not_open_file,Toast.LENGTH_SHORT).show();
                finish();
            } else {
                reloadUi(result);
            }

        }
    }
}
