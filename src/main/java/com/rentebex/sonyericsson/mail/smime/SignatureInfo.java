/*
 * Shows the signature details of one mail row, whose row id comes from the "ItemRowId" intent
 * extra, and keeps that message's signature state and signing certificate in the "signature_state"
 * and "signature_cert" columns of the messages provider. When no certificate is stored, it shows a
 * spinner and asks SyncControllerService to fetch the signed message. The GET_SIGN_MIME_DONE
 * broadcast then runs NativeSMIME to extract the signer certificate into the cache directory,
 * saves it to the row, and posts the result to hRefresh. The verify button sends the stored
 * certificates for online validation, and the VALIDATE_CERT_* broadcasts drive the progress dialog
 * and the state text. mSignState is the in-memory copy of the stored state that every step reads
 * and changes.
 */
package com.rentebex.sonyericsson.mail.smime;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.ValidateCertJob;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import android.util.Base64;
import com.rentebex.sonyericsson.mail.smime.installer.Util;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SignatureInfo extends LockActivity {

	/**
	 * Values for mSignMode; MODE_GETSIGN makes back or cancel close the activity while a fetch is
	 * pending.
	 */
	private static final int MODE_NOT_GETSIGN = 0;
	private static final int MODE_GETSIGN = 1;
	private static final int MODE_VERIFY_AND_CREATE_CERT = 2;
	private static final int MODE_VIEW = 3;
	/**
	 * Message codes for hRefresh; they share numbers with the mode values but are compared only
	 * against msg.what.
	 */
	private static final int GET_SUCCESS_SIGN_CERT = 3;
	private static final int GET_FAIL_SIGN_CERT = 4;
    private static final int VERIFY_SIGN_DATA = 2;
	/**
	 * Signature states, persisted through setSignatureStateDB into the signature_state column and
	 * mirrored in mSignState.
	 */
	private static final int SIGN_STATE_NOT_DONWLOADED = 0;
	private static final int SIGN_STATE_NOT_VALID = 1;
	private static final int SIGN_STATE_VALID_SUCESS = 2;
	private static final int SIGN_STATE_EXPIRE = 3;
	private static final int SIGN_STATE_VALID_ERROR = 4;
	private static final int SIGN_STATE_CHECKING_CERT = 5;

	/**
	 * File names under the cache directory: VIRIFY_OUT_PATH is the output path handed to
	 * NativeSMIME, and SIGN_CERT_FILE_PATH is where updateSignatureCertDB expects the extracted
	 * signer certificate.
	 */
	public static final String SIGN_CERT_FILE_PATH = "out.pem";
	public static final String VIRIFY_OUT_PATH = "out";
	
	private static final String TAG = SignatureInfo.class.getSimpleName();

	private TextView mSignStateText ;
	private TextView mSigner;
	private EditText mSignerMail;
	private TextView mSignTime;
	private String mStrSigner;
	private String mStrSender;
	private String mStrTitle;

	/**
	 * Stays -1 when the intent carries no row id, which makes the DB lookups return their
	 * defaults.
	 */
	private long mItemRid = -1;
	private long mFolderRid = -1;

	private RelativeLayout mMenuLayouyt;
	private Button mViewCert;
	private Button mVerifyCert;
	private ProgressDialog _progressDialog;
	private int mSignMode = MODE_NOT_GETSIGN ;
	private ValidateCertJob mValidateCertJob;
	private boolean mValidateCertCancel;
	private AlertDialog mNotSyncDlg;
	private String mCacheFilePath;
	private int mSignState;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.signature_info);
		setContentView(R.layout.signature_info);

		// The receiver is registered before any fetch request is issued below, so result
		// broadcasts sent for this row can reach it.
		registerIntentFilter();

		Intent intent = getIntent();
		if (intent != null) {
			mItemRid = intent.getLongExtra(
					"ItemRowId", -1);
			mFolderRid = intent.getLongExtra(
					"FolderRowId", -1);
		}
		
		initUI();
		
		// getSignatureStateByDB also writes mSignState as a side effect; the return value is
		// assigned again here.
		getMailInfo(this);
		mSignState = getSignatureStateByDB(this, mItemRid);
		
		// With no stored certificate, the state is forced to NOT_DONWLOADED in memory only and a
		// fetch is started; its outcome arrives through mIntentReceiver.
		if (!checkExistSignCert()) {			
			mSignState = SIGN_STATE_NOT_DONWLOADED;
			mSignMode = MODE_GETSIGN;
			_progressDialog.show();
			SyncControllerService.requestFetchSignature(this, mItemRid);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The stored certificate is rechecked against the clock on each resume. For example, a
		// stored chain whose certificates are all past notAfter, with mSignState VALID_SUCESS,
		// gives EXPIRE and disables the verify button.
		if (checkCertExpireDate()!=true) {
			if (mSignState == SIGN_STATE_NOT_DONWLOADED) {
				setSignatureStateDB(mItemRid,SIGN_STATE_NOT_DONWLOADED);
			}else {
				mSignState = SIGN_STATE_EXPIRE;
				mVerifyCert.setEnabled(false);
			}
		}else {
			mVerifyCert.setEnabled(true);
		}
		updateUISignatureState(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		if (mIntentReceiver != null) {
			unregisterReceiver(mIntentReceiver);
			mIntentReceiver = null;
		}
		super.onDestroy();
	}


	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while fetching closes the screen. Back during an online check cancels the job and
        // sets mValidateCertCancel, so that a following VALIDATE_CERT_FAILED shows NOT_VALID
        // instead of an error code.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	if (mSignMode == MODE_GETSIGN) {
        		finish();
        	}
        	
        	if (mSignState == SIGN_STATE_CHECKING_CERT) {
				mValidateCertJob.cancel();
				mValidateCertCancel = true;
				mSignState = SIGN_STATE_NOT_VALID;
			}

        	break;
        }

        return super.onKeyDown(keyCode, event);
    }

	
	private void initUI() {

		// The cache directory holds the files the native verifier writes and updateSignatureCertDB
		// reads.
		mCacheFilePath = getCacheDir().getAbsolutePath(); 
		mSignStateText = (TextView) findViewById(R.id.sign_state);
		mSigner = (TextView) findViewById(R.id.signer);
		mSignerMail = (EditText) findViewById(R.id.signer2);
		mSignTime = (TextView) findViewById(R.id.sign_time);
		mMenuLayouyt = (RelativeLayout)findViewById(R.id.menu_layout);
		mViewCert = (Button) findViewById(R.id.view_cert);
		mViewCert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSignCertDialog(SignatureInfo.this);
			}
		});

		mVerifyCert = (Button) findViewById(R.id.verify_cert);
		mVerifyCert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Validation needs the network, so the request is not sent while offline and only
				// a toast is shown.
				if (!UiUtils.isNetworkAvailable(SignatureInfo.this)) {
					Toast.makeText(SignatureInfo.this,getString(R.string.error_network_disconnect),Toast.LENGTH_SHORT).show();
					return;
				}
				verifyCertificate();
			}
		});

		String text = getResources().getString(R.string.download_cert);
        
		// Progress dialog shown while the signing certificate is downloaded
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setMessage(text);
		_progressDialog.setCancelable(true);
		// Cancelling the spinner follows the same rules as the back key in onKeyDown.
		_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							
							if (mSignMode == MODE_GETSIGN) {
				        		finish();
				        	}
				        	
				        	if (mSignState == SIGN_STATE_CHECKING_CERT) {
								mValidateCertJob.cancel();
								mValidateCertCancel = true;
								mSignState = SIGN_STATE_NOT_VALID;
							}
							
						}
					});

	}
	
	private void registerIntentFilter() {
		IntentFilter filter;
		
		// Create a receiver to handle the results from Controller
		filter = new IntentFilter();

		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.GET_SIGN_MIME_STARTED");
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.GET_SIGN_MIME_FAILED");
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.GET_SIGN_MIME_DONE");
		
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.VALIDATE_CERT_STARTED");
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.VALIDATE_CERT_FAILED");
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.VALIDATE_CERT_DONE");
		
		registerReceiver(mIntentReceiver, filter);
	}
	
	/**
	 * statusCode is used only in the VALID_ERROR case; every other state maps straight to a fixed
	 * string, and unknown states fall back to the not-valid text.
	 */
	private void updateUISignatureState(int statusCode) {
		
		switch (mSignState) {
		case SIGN_STATE_NOT_VALID:
			mSignStateText.setText(getResources().getString(R.string.sign_state_not_valid));
			break;
		case SIGN_STATE_VALID_SUCESS:
			mSignStateText.setText(getResources().getString(R.string.valid_cert_sucess));
			break;
		case SIGN_STATE_EXPIRE:
			mSignStateText.setText(getResources().getString(R.string.sign_expire));
			break;
		case SIGN_STATE_VALID_ERROR:
			StringBuffer strBuffer = new StringBuffer(1024);
			int status = getValidateCertStatusMeaning(statusCode);
			String strError = null;
			// For example, statusCode 5 is kept by getValidateCertStatusMeaning and formatted into
			// cert_error, while 20 becomes -1 and shows unknown_status.
			if (status == -1) {
				strError = getResources().getString(R.string.unknown_status);
			} else {
				strError = getResources().getString(R.string.cert_error,status);
			}
			strBuffer.append(strError);
			mSignStateText.setText(strBuffer.subSequence(0, strBuffer.length()));
			break;
		case SIGN_STATE_CHECKING_CERT:
			mSignStateText.setText(getResources().getString(R.string.cheching_online_cert));
			break;
		case SIGN_STATE_NOT_DONWLOADED:
			mSignStateText.setText(getResources().getString(R.string.sign_state_not_valid));
			break;
		default:
			mSignStateText.setText(getResources().getString(R.string.sign_state_not_valid));
			break;
		}
	}
	
	/**
	 * Parses every certificate found in the bytes (PEM or DER) with the X.509 CertificateFactory;
	 * returns null for null input or a parse failure.
	 */
	private ArrayList<X509Certificate> getCertByBytes(byte[] bytes){
		ArrayList<X509Certificate> certs = null;
		
		if (bytes == null) {
			certs = null;
		}else {
			try {
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				certs = (ArrayList<X509Certificate>) certFactory.generateCertificates(bais);
			} catch (CertificateException e) {
				Log.w(TAG, "parseCert(): "+e);
				certs = null;
			}
		}
		return certs;
	}
	
	/**
	 * Returns true when at least one certificate in the stored data has notBefore < now <
	 * notAfter, both bounds strict, compared in epoch milliseconds. It returns false when nothing
	 * is stored or the data does not parse.
	 */
	private boolean checkCertExpireDate() {

		boolean certValidate = false;
		String certs = getSignCert();

		if (certs != null) {

			ArrayList<X509Certificate> CaCerts = getCertByBytes(certs.getBytes());
			if (CaCerts != null) {
				for (X509Certificate mailCert : CaCerts) {
					long issueOnDate = mailCert.getNotBefore().getTime();
					long expiresOnDate = mailCert.getNotAfter().getTime();
					long currentTime;

					// Get the system time in UTC timezone
					Calendar calendar = Calendar.getInstance(TimeZone
							.getTimeZone("UTC"));
					currentTime = calendar.getTimeInMillis();

					if (issueOnDate < currentTime && currentTime < expiresOnDate) {
						certValidate = true;
						break;
					}
				}
			}

		}
		return certValidate;
	}

	/*
	 * Formats the given time in milliseconds as MM-dd-yyyy.
	 */
	private String reformatCertificateDate(long time) {

		Date mDateCache = new Date();
		mDateCache.setTime(time);
		SimpleDateFormat mSystemDateFormat = new SimpleDateFormat("MM-dd-yyyy");
		StringBuffer mSb = new StringBuffer(16);
		mSb.delete(0, mSb.length());
		FieldPosition mFieldPos = new FieldPosition(0);
		mSystemDateFormat.format(mDateCache, mSb, mFieldPos);

		return mSb.toString();

	}
	
	/**
	 * Fills the signer name, signer address and received time from the message row; the row id is
	 * checked again against mItemRid before any column is read.
	 */
	private void getMailInfo(Context context) {
		
		Date date = new Date();
		DateFormat mSystemDateFormat = UiUtils.getSystemDateFormat(context);
		DateFormat mSystemTimeFormat = UiUtils.getSystemTimeFormatObject(context);
		StringBuffer dateBuffer = new StringBuffer(32);
		FieldPosition mFieldPos = new FieldPosition(0);
		final String SELECTION = "_id=" + mItemRid;
		
		Cursor cursor = getContentResolver().query(
				EasEmail.Messages.CONTENT_URI,
				new String[] { "_id", "display_from",
						"from_message", "subject",
						"date_received" }, SELECTION, null,
				null);
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int tempRowId = cursor.getInt(0);

					if (tempRowId == mItemRid) {
						mStrSigner = cursor.getString(cursor.getColumnIndexOrThrow("from_message"));
						mStrSender = cursor.getString(cursor.getColumnIndexOrThrow("display_from"));
						mStrTitle = cursor.getString(cursor.getColumnIndexOrThrow("subject"));

						date.setTime(cursor.getLong(cursor.getColumnIndex("date_received")));
						mSystemDateFormat.format(date, dateBuffer, mFieldPos);
						// The date and the time are written into one buffer with a single space
						// between them, both in the system formats.
						dateBuffer.append(' ');
						mSystemTimeFormat.format(date, dateBuffer, mFieldPos);
					}
				}
			} finally {
				cursor.close();
			}
		}

		mSigner.setText(mStrSender);
		
		// When several addresses are parsed, each one overwrites the field, so the last one is
		// shown.
		Address[] toAddr = Address.parse(mStrSigner);
		for (Address addr : toAddr) {
			mSignerMail.setText(addr.getAddress());
		}
		
		mSignTime.setText(dateBuffer.subSequence(0, dateBuffer.length()));
	}

	/**
	 * Static so it can be used without an activity instance; returns null when the row id is -1,
	 * when no row matches, or when signature_cert is null.
	 */
	public static String getSignCertByDB(Context context,long mItemRid) {
		final String SELECTION = "_id=" + mItemRid;
		String certData = null;
		String ret = null;
		
		if (mItemRid == -1) {
			ret = null;
		}else {
			
			Cursor cursor = context.getContentResolver().query(
							EasEmail.Messages.CONTENT_URI,
							new String[] { "_id",
									"signature_cert" }, SELECTION, null,
									null);
			
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int tempRowId = cursor.getInt(0);
	
						if (tempRowId == mItemRid) {
							certData = cursor.getString(cursor.getColumnIndexOrThrow("signature_cert"));
						}
					}
				} finally {
					cursor.close();
				}
			}
	
			if (certData != null) {
				ret = certData;
			}
		}
		return ret;
	}
	
	public String getSignCert() {
		String certData = getSignCertByDB(this, mItemRid);
		if (certData == null) {
			Log.d(TAG, "certData == null:");
		}
		return certData;
	}

	/**
	 * Shows the stored certificate chain in SMimeCertificateView with an empty alias and
	 * certificate name; nothing is shown when no certificate is stored or it fails to parse.
	 */
	private void showSignCertDialog(Context context) {
		
		SMimeCertificateView certView = new SMimeCertificateView(this);
		String certs = getSignCert();

		if (certs != null) {
			ArrayList<X509Certificate> CaCerts = getCertByBytes(certs.getBytes());
			if (CaCerts != null) {
				String RetrieveAlias = "";
				String SIMCertificate = "";
				CertItem certItem = new CertItem(context, RetrieveAlias,
						SIMCertificate, false);
				certView.viewCertificateDialog(null, CaCerts, certItem, false);
			}

		}
	}

	/**
	 * After a successful fetch the state becomes NOT_VALID, meaning not yet checked online, and it
	 * becomes EXPIRE when no stored certificate is inside its validity period.
	 */
	private void getSignCertSuccess() {
		setSignatureStateDB(mItemRid,SIGN_STATE_NOT_VALID);
		_progressDialog.dismiss();
		mSignMode = MODE_VIEW;
		
		if (checkCertExpireDate()!=true) {
			setSignatureStateDB(mItemRid,SIGN_STATE_EXPIRE);
		}
		updateUISignatureState(0);
	}

	/**
	 * The menu is hidden and the state is stored as EXPIRE; updateUISignatureState then replaces
	 * the text set here with the text for that state.
	 */
	private void getSignCertFail() {
		mSignStateText.setText(getResources().getString(R.string.sign_state_not_valid));
		mMenuLayouyt.setVisibility(View.GONE);
		_progressDialog.dismiss();
		setSignatureStateDB(mItemRid,SIGN_STATE_EXPIRE);
		updateUISignatureState(0);
	}
	
	/**
	 * Copies the cache file SIGN_CERT_FILE_PATH into signature_cert of this row, using a "_id IN
	 * (rid)" clause. It returns false only when the file is missing; a file that cannot be read
	 * still leads to an update call and true.
	 */
	private boolean updateSignatureCertDB(){
		boolean done = false;
		
		File signedCertFile	 = new File(mCacheFilePath, SIGN_CERT_FILE_PATH);
		if (!signedCertFile.exists()) {
			Log.w(TAG, "Not exist signedDataFile:"+signedCertFile.getAbsolutePath());
			return done; 
		}else {
			StringBuilder sb = new StringBuilder();
			String WHERE_MESSAGE_ID = "_id IN (";
			long itemRowIds[] = new long[]{mItemRid};

			sb.append(WHERE_MESSAGE_ID);
			Utils.appendAsCsv(sb, itemRowIds);
			sb.append(")");
			
			String mimeData = FileMimeDatatoString(signedCertFile);
			ContentValues values = new ContentValues();
			if (mimeData != null) {
				values.put("signature_cert", mimeData);
			}

			getContentResolver().update(EasEmail.Messages.CONTENT_URI, values,
					sb.toString(), null);
			
			done = true;
		}
		return done;
	}
		
    /**
     * Both values go through sqlEscapeString, which quotes them and doubles inner quotes. For
     * example, ("a'b", "7") gives folder_id='a''b' AND item_id='7'.
     */
    public static String getItemWhere(String folderId, String itemId) {
        return "folder_id" + "=" + DatabaseUtils.sqlEscapeString(folderId) + " AND " +
        	"item_id" + "=" + DatabaseUtils.sqlEscapeString(itemId);
    }	
	
	/**
	 * Returns null when Util.readFile gives null; otherwise it decodes the bytes with the platform
	 * default charset.
	 */
	public static String FileMimeDatatoString(File cert) {
		String strData = null;
		byte[] data = null;
		data = Util.readFile(cert);
		if (data == null) {
			strData = null;
		} else {
			strData = new String(data);
		}

		return strData;
	}

	private boolean checkExistSignCert() {
		boolean ret = true;
		String certData = getSignCertByDB(this, mItemRid);
		if (certData == null) {
			ret = false;
		} else {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Writes only when the new value differs from mSignState and then updates mSignState, so the
	 * in-memory copy and the row change together.
	 */
	private void setSignatureStateDB(long itemRid, int SignatureStatus) {
		
		if (mSignState != SignatureStatus) {
			StringBuilder sb = new StringBuilder();
			String WHERE_MESSAGE_ID = "_id IN (";
			long itemRowIds[] = new long[]{itemRid};

			sb.append(WHERE_MESSAGE_ID);
			Utils.appendAsCsv(sb, itemRowIds);
			sb.append(")");

			ContentValues values = new ContentValues();

			values.put("signature_state", SignatureStatus);

			getContentResolver().update(EasEmail.Messages.CONTENT_URI, values,
					sb.toString(), null);
			mSignState = SignatureStatus;
		}
	}

	
	/**
	 * Defaults to NOT_DONWLOADED when the row id is -1 or no matching row exists; mSignState is
	 * changed only when a row id is given.
	 */
	private int getSignatureStateByDB(Context context, long itemRid) {

		int signStatus = SIGN_STATE_NOT_DONWLOADED;
		final String SELECTION = "_id=" + itemRid;
		if (itemRid == -1) {
			signStatus = SIGN_STATE_NOT_DONWLOADED;
		} else {

			Cursor cursor = context.getContentResolver().query(
							EasEmail.Messages.CONTENT_URI,
							new String[] { "_id",
									"signature_state" }, SELECTION, null,
									null);
			
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int tempRowId = cursor.getInt(0);
	
						if (tempRowId == itemRid) {
							signStatus = cursor.getInt(cursor.getColumnIndexOrThrow("signature_state"));
						}
					}
				} finally {
					cursor.close();
				}
			}
	
			mSignState = signStatus;
		}
		
		return signStatus;
	}
	
	
	// The receiver to receive the results from Controller
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			final int statusCode = intent.getIntExtra("StatusCode", -1);
			
			// Only StatusCode 1 on VALIDATE_CERT_DONE carries a result; the first entry of the
			// "ValidateCertificate" list is passed on, and any other status code is ignored.
			if (action.equals("com.rentebex.sonyericsson.mail.intent.action.VALIDATE_CERT_STARTED")) {
				onValidateCertStarted();
			} else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.VALIDATE_CERT_DONE")) {
				if (statusCode == 1) {
					ArrayList<Integer> mCerts = intent.getIntegerArrayListExtra("ValidateCertificate");
					onValidateCertDone(mCerts.get(0));
				}
			} else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.VALIDATE_CERT_FAILED")) {
				onValidateCertFailed(statusCode);
			} else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.GET_SIGN_MIME_DONE")) {
				// The signed mail is verified into VIRIFY_OUT_PATH, which leaves its signer in SIGN_CERT_FILE_PATH
				File signedData = new File(getFilesDir(), NativeSMIME.makeFileName(mItemRid));
				// The signed message is read from the files directory under the name NativeSMIME
				// gives for this row id. The DB update runs only when the native call reports
				// SUCESS_GET_CERT, because && short-circuits.
				int status = new NativeSMIME().verifySignedDataAndGetSigningCert(signedData.getAbsolutePath(), "",
						new File(mCacheFilePath, VIRIFY_OUT_PATH).getAbsolutePath(), false);
				hRefresh.sendEmptyMessage(status == NativeSMIME.SUCESS_GET_CERT && updateSignatureCertDB()
						? GET_SUCCESS_SIGN_CERT : GET_FAIL_SIGN_CERT);
			} else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.GET_SIGN_MIME_FAILED")) {
				hRefresh.sendEmptyMessage(GET_FAIL_SIGN_CERT);
			} 
		}
	};

	// Handles the results of fetching the signing certificate
	Handler hRefresh = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_SUCCESS_SIGN_CERT:
				getSignCertSuccess();
				break;
			case GET_FAIL_SIGN_CERT:
				getSignCertFail();
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * The spinner is replaced by one showing the checking text only if a spinner reference still
	 * exists. The state and the cancel flag are reset in every case, so a cancel from an earlier
	 * run is forgotten.
	 */
	public void onValidateCertStarted() {
		
		if (_progressDialog != null) {
			String text = getResources().getString(R.string.cheching_online_cert);
	        _progressDialog.dismiss();
	        _progressDialog = null;
			
	        _progressDialog = new ProgressDialog(this);
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDialog.setMessage(text);
			_progressDialog.setCancelable(true);
			_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					if (mSignMode == MODE_GETSIGN) {
		        		finish();
		        	}
					if (mSignState == SIGN_STATE_CHECKING_CERT) {
						mValidateCertJob.cancel();
						mValidateCertCancel = true;
						mSignState = SIGN_STATE_NOT_VALID;
					}
				}
			});
			_progressDialog.show();
		}

		mSignState = SIGN_STATE_CHECKING_CERT;
		mValidateCertCancel = false;
		updateUISignatureState(0);
	}
	
	/**
	 * Success is written to the row; an error state is kept only in mSignState, so the next launch
	 * reads the earlier stored state.
	 */
	private void onValidateCertDone(int statusCode) {
		
		if (_progressDialog != null) {
			_progressDialog.dismiss();
		}
		mValidateCertCancel = false;
		
		if (statusCode == 1) {
			setSignatureStateDB(mItemRid, SIGN_STATE_VALID_SUCESS);
			onVerifyCertSucessPage();
		} else {
			mSignState = SIGN_STATE_VALID_ERROR;
			onVerifyCertFailPage(statusCode);
		}

	}
	
	/**
	 * A failure that follows a user cancel shows the not-valid text; otherwise the code is shown
	 * through the VALID_ERROR branch of updateUISignatureState.
	 */
	public void onValidateCertFailed(int statusCode) {
		
		if (_progressDialog != null) {
			_progressDialog.dismiss();
		}
		
		if (mValidateCertCancel) {
			mValidateCertCancel = false;
			mSignState = SIGN_STATE_NOT_VALID;
		} else {
			mSignState = SIGN_STATE_VALID_ERROR;
		}

		mValidateCertCancel = false;
		onVerifyCertFailPage(statusCode);
		
	}

	void onVerifyCertSucessPage() {

		updateUISignatureState(0);

	}

	void onVerifyCertFailPage(int statusCode) {

		updateUISignatureState(statusCode);
	}
	
	/**
	 * Keeps codes 2 to 17 unchanged and maps any other value, including 1 and negatives, to -1.
	 */
	int getValidateCertStatusMeaning(int statusCode) {

		switch (statusCode) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			break;
		default:
			statusCode = -1;
			break;
		}
		return statusCode;
	}
	
	/**
	 * Puts a non-cancelable dialog with the canceling text into _progressDialog, but only when a
	 * progress dialog reference already exists.
	 */
	private void showCancelingDlg() {
		if (_progressDialog != null) {
			_progressDialog = new ProgressDialog(this);
			_progressDialog.setMessage(getResources().getString(R.string.canceling));
			_progressDialog.setCancelable(false);
			_progressDialog.show();
		}
	}
	
	/**
	 * Each stored certificate is DER-encoded and Base64-encoded with flags 0 (DEFAULT), and
	 * certificates whose encoding throws are skipped. The returned job is kept so that back or
	 * cancel can stop it; without a stored certificate, an information dialog is shown instead.
	 */
	void verifyCertificate() {

		String[] certsList;
		
		String certData = getSignCertByDB(this, mItemRid);
		if (certData == null) {
			displayNotSupportDlg(this);
		} else {
		
			ArrayList<X509Certificate> CaCerts = getCertByBytes(certData.getBytes());
			ArrayList<String> base64PEM = new ArrayList<String>();
			for (X509Certificate mailCert : CaCerts) {
				byte[] cert = null;
				
				try {
					cert = mailCert.getEncoded();
				} catch (CertificateEncodingException e) {
					e.printStackTrace();
				}
				if (cert != null) {
					String certBase64 = new String(Base64.encode(cert,0));
					base64PEM.add(certBase64);
				}
			}
			
			certsList = new String[base64PEM.size()];
			base64PEM.toArray(certsList);
			if (certsList.length == 0) {
				Log.d(TAG, "certsList == null:");
			}
			
			mValidateCertJob = SyncControllerService.requestValidateCert(SignatureInfo.this, null, certsList);
		}

	}

	private void displayNotSupportDlg(Context context) {
		
		String text1 = context.getResources().getString(R.string.exist_cert);
		StringBuffer mStringBuf = new StringBuffer(1024);

		mStringBuf.append(text1);

		// Any dialog still showing is dismissed first, so mNotSyncDlg refers to a single dialog.
		dismissNotSupportDlg();
		mNotSyncDlg = new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.notice)
				.setMessage(mStringBuf.toString())
				.setNegativeButton(android.R.string.ok, null).create();
		mNotSyncDlg.show();
	}

	/**
	 * The reference is cleared only when the dialog was showing; a dialog that is already closed
	 * stays referenced until the next call.
	 */
	private void dismissNotSupportDlg() {
		if (mNotSyncDlg != null && mNotSyncDlg.isShowing()) {
			mNotSyncDlg.dismiss();
			mNotSyncDlg = null;
		}
	}


}
