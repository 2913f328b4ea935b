/*
 * Runs first-time account setup: a welcome screen, a simple form (email, user id, password, preset
 * server), and a detailed form (domain, server address, SSL and client-certificate options),
 * switching layouts in place with setContentView. Each Next press validates the input, builds a
 * Properties map and passes it with mResultHandler to Account.Manager.verify. The handler treats
 * what 0 as verified (then create), 2 as created (then open SyncActivity) and -1 as failed, with
 * arg1 as the status. Typed values are copied into buffer fields before each layout swap and
 * written back by refreshControls, and several of those fields are static, so they outlive a
 * single instance. A separate message loop (101 to 103) polls a background job for a license key,
 * and onResume forwards straight to SyncActivity whenever an account already exists.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.BuildOptions;
import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.ActivateDeviceJob;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.provision.ChooseLockPasswordActivity;
import com.rentebex.sonyericsson.mail.engine.provision.WrapProvisionSettings;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.common.LockTimeActivity;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Also acts as a dismiss listener that finishes the activity, and receives text changes from the
 * server address field so it can complete the host from the email domain.
 */
public class Welcome extends LockTimeActivity implements DialogInterface.OnDismissListener, ServerAddressView.OnTextChangedListener {

	public static final String TAG = Welcome.class.getSimpleName();
	
	/**
	 * Upper bound in milliseconds for the activation poll; each retry message carries the elapsed
	 * time in arg1 and adds 1000 to it per one-second delay.
	 */
	private static final int ACTIVATION_TIMEOUT = 60000;

	/**
	 * Activation message codes share mResultHandler with the account result codes 0, 2 and -1, so
	 * they must stay distinct from them.
	 */
	private static final int MSG_ACTIVATE_DEVICE_TRY = 101;
	private static final int MSG_ACTIVATE_DEVICE_OK = 102;
	private static final int MSG_ACTIVATE_DEVICE_FAIL = 103;

	/**
	 * Asset read by getLicenseMessage for the license dialog text.
	 */
	public static final String LICENSE_AGREE_ASSET_FILE_NAME = "license_asset.txt";
	public static final String PACKAGE_UNINSTALL_ASSET_FILE_NAME = "beta_uninstall_message.txt";

	/**
	 * Request code for ChooseLockPasswordActivity; a RESULT_OK reply resumes account creation in
	 * onActivityResult.
	 */
	private static final int PASSWORD_CONFIRM = 100;
	
	/**
	 * View modes pick both the layout shown and which widget fields refreshControls binds; the
	 * other mode's fields are nulled or left stale.
	 */
	private static final int SIMPLE_ACCOUNT_VIEW = 1;
	private static final int DETAIL_ACCOUNT_VIEW = 2;
	private static final int WELCOME_VIEW = 0;
	
	/**
	 * Prefixes that replaceHttpSchema strips, matched without regard to case, before a host goes
	 * into the account properties.
	 */
	private static final String HTTP_STRING = "http://";
	private static final String HTTPS_STRING = "https://";

        /**
         * Passed to every WrapProvisionSettings constructed here.
         */
        private static final boolean USE_SD_CARD = false;
	
	/**
	 * Static, so it outlives the instance; onCreate resets it to WELCOME_VIEW before choosing a
	 * layout.
	 */
	private static int mViewMode;
	
	/**
	 * Set once the activation or license dialog is built; both builders skip their work while it
	 * is non-null, so only the first of them is ever shown per instance.
	 */
	private  AlertDialog mAlertDialog;
	
	private Spinner mServerSelect;
	private EditText mEmailAddr;
	private EditText mUserId;
	private EditText mPassword;
	private TextView mEmailAddrText;
	private TextView mUserIdText;
	private EditText mDomain;
	
	/**
	 * Bound only in detail mode; refreshControls sets it to null in simple mode, and the code that
	 * reads it checks for null first.
	 */
	private ServerAddressView mServerAddr;
	
	/**
	 * Buffers keep the typed password, domain and server address across setContentView, which
	 * discards the previous widgets and their text.
	 */
	private String mPwdBuff;
	private String mDomainBuff;
	private String mServerAddrBuff;
	
	private CheckBox mUseSsl;
	/**
	 * Static SSL choice, true by default; it is copied from the checkbox whenever the detail form
	 * is left and reapplied when that form is shown again.
	 */
	private static boolean mSslChecked = true;
	private CheckBox mUseClientCertificate;
	private static boolean mClientCertificateChecked = false;

	private AlertDialog mAlertDlg;
	private AlertDialog mSslAlertDlg;
	private AlertDialog mViewCertDlg;

	/**
	 * Server certificates from a -4 failure, cast to X509Certificate[] where they are used;
	 * cleared after the user continues or cancels the warning.
	 */
	private static Object mCerts;
	/**
	 * Verified account properties from handleVerified; null until then, and MSG_ACTIVATE_DEVICE_OK
	 * treats null as activation without an account and closes the activity.
	 */
	private Properties mAccountInfo;

	/**
	 * Replaced with a new dialog whenever its message has to change (verify versus synchronizing)
	 * instead of being reused.
	 */
	private ProgressDialog mPdlg;
	
	ActivateDeviceJob mActivationJob;
	ProgressDialog mActivationProgress;
	/**
	 * Set by every cancel or No path before MSG_ACTIVATE_DEVICE_FAIL is posted; the worker thread
	 * then drops a late key and finishAndMessage picks the "not activated" toast over the failure
	 * toast.
	 */
	boolean mbCanceled = false;
	
	/**
	 * Receives every activity result in onActivityResult and is destroyed in onDestroy.
	 */
	private ClientCertificateSetupUi mClientCertificate;

	/**
	 * Static email and user id buffers keep their values across instances until initBuff or
	 * handleCreated clears them.
	 */
	private static String mEmailAddrBuff = null;
	private static String mUserIdBuff = null;
	
	/**
	 * Selectors for certElementParse, picking the CN=, O= or OU= part of a distinguished name.
	 */
	private static final int ISSUE_NAME = 0;
	private static final int ISSUE_ORGANIZATION = 1;
	private static final int ISSUE_ORGANIZATION_UNIT = 2;

	/**
	 * Stays -1 until requestAddAccount records the spinner choice; refreshControls restores it,
	 * and the SSL Continue path indexes the preset server list with it.
	 */
	private int mServerSelectPosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);

		// With an account present nothing is laid out here; onResume forwards to SyncActivity and
		// finishes.
		if (!Account.exists(this)) {
			if( Utils.isAccountNeededForUpgrade(this)) 
			{
				Utils.saveFlagForUpgrade(this);
			}
			
			// Always start with the welcome screen
			initViewMode();

			// Cleared so an earlier cancel does not make a later activation attempt drop its key.
			mbCanceled = false;
			
			// Progress dialog for verification; it is not cancelable, so the user cannot back out
			// while a verify request is outstanding.
			mPdlg = new ProgressDialog(this);
			mPdlg.setCancelable(false);
			mPdlg.setMessage(getString(R.string.verify_account));
			
			 // Because initViewMode has just run, only the WELCOME_VIEW case is reached here; the
			 // form layouts are set later by the buttons and handlers.
			 switch (mViewMode) {
			 	case SIMPLE_ACCOUNT_VIEW:
			 		setContentView(R.layout.add_account);
			 		break;
			 		
			 	case DETAIL_ACCOUNT_VIEW:
			 		setContentView(R.layout.add_account_detail);
			 		break;

			 	case WELCOME_VIEW:
			 		setContentView(R.layout.welcome);
			 		setTitle(R.string.welcome);
					break;
			 }

			 // Builds the activation progress dialog ahead of time so showActiviation can show it
			 // without a null check failing.
			 initForActivation();
			 
			    // setContentView replaces the welcome layout, so refreshControls must run after it
			    // to bind the form widgets and their button listeners.
			    final Button nextButton = (Button) findViewById(R.id.NextButton);
			    nextButton.setOnClickListener(new View.OnClickListener() {
        				public void onClick(View v) {
        				        mViewMode = SIMPLE_ACCOUNT_VIEW;
        				        setTitle(R.string.account_label);
        					setContentView(R.layout.add_account);
        					refreshControls();
        				}
        			});
		    
		    // Created last; onActivityResult and onDestroy both depend on it.
		    mClientCertificate = new ClientCertificateSetupUi(this);
		}
	}
	
	private static void initViewMode()
	{
	     mViewMode = WELCOME_VIEW;
	}
	
	/**
	 * The Cancel button marks the attempt as canceled before posting the failure, so a key that
	 * arrives later is discarded and the "not activated" toast is shown.
	 */
	private void initForActivation() {
		Resources resources = getResources();
		mActivationProgress = new ProgressDialog(this);
		mActivationProgress.setCancelable(false);
		mActivationProgress.setMessage(resources.getString(R.string.activation_registering));
		mActivationProgress.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				resources.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mbCanceled = true;
						mResultHandler.sendEmptyMessage(MSG_ACTIVATE_DEVICE_FAIL);

					}
				});

	}

	@Override
    protected void onPause()
	{
		super.onPause();
    }
	
	@Override
	protected void onDestroy()
	{
		if (mClientCertificate != null) mClientCertificate.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	/**
	 * True when the intent was replayed from the recent-tasks list rather than delivered fresh.
	 */
	private boolean isRunningFromHistory(int flagsFromIntent) {
		return (flagsFromIntent & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) !=0;
	}
	@Override
    protected void onResume() 
	{
		super.onResume();

		// Provisioning admin check runs on every resume when WrapProvisionSettings reports SDK
		// mode, whether or not an account exists.
		if (WrapProvisionSettings.isSDK()) {
			final WrapProvisionSettings wrapProvisionSettings = new WrapProvisionSettings(this, USE_SD_CARD);
			wrapProvisionSettings.checkAdminAdmin();
		}

		if (Account.exists(this)) {

			// Forwards authenticator and HTTP status hints from the launching intent to
			// SyncActivity; -1 stands for no status extra.
			Intent curIntent = getIntent();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(this, SyncActivity.class);
			
			if (curIntent != null) {
				int httpCode = curIntent.getIntExtra("HttpStatusCode", -1);
				// An authenticator request only counts when the launch is not a replay from
				// history, so reopening from recents does not repeat it.
				if (curIntent.hasExtra("accountAuthenticatorResponse") && !this.isRunningFromHistory(curIntent.getFlags())) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("key_account_auth", true);
				}
				if (httpCode != -1) {
					intent.putExtra("HttpStatusCode", httpCode);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}
			}

            // Dismissed before finish so the dialog is not left attached to a finishing activity.
            if(mPdlg != null) {
                mPdlg.dismiss();
            }
            
			startActivity(intent);
	        finish();
	    } else {

            boolean closeApp = false;
            
            // A null brand list turns the check off; otherwise a brand outside the list gets a
            // non-cancelable dialog whose OK closes the app.
            if(BuildOptions.BRAND_ONLY_SUITABLE != null) {
                if(!checkManufacturer()) {
                    // Display Brand Name Not Equal Dialog box
                    closeApp = true;
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle(android.R.string.dialog_alert_title);
                    // The message names the first allowed brand and appends the device brand in
                    // brackets.
                    builder.setMessage(getString(R.string.model_restriction_violation_fmt, BuildOptions.BRAND_ONLY_SUITABLE[0]) 
                    		+ "[" + BuildOptions.PLATFORM_BRAND + "]");
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    });
                    
                    builder.show();
                }
            }
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only PASSWORD_CONFIRM is handled here; the result is then passed to the
		// client-certificate helper for every request code, so its own codes must not equal 100.
		switch(requestCode) {
				case PASSWORD_CONFIRM:
				{
					// Once the device password is set, finish creating the account.
					if (resultCode == Activity.RESULT_OK) {
						finishCreated();
					}
				}
				break;
		}
		mClientCertificate.doActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Compares the platform brand to each allowed brand with case-sensitive equals; false when the
	 * list is null or nothing matches.
	 */
	private boolean checkManufacturer() {

	    if(BuildOptions.BRAND_ONLY_SUITABLE != null) {
    		for(String temp : BuildOptions.BRAND_ONLY_SUITABLE ){
    			if(temp.equals(BuildOptions.PLATFORM_BRAND)) return true;
    		}
	    }
		return false;
	}
	
	/**
	 * Any dialog that uses this activity as its dismiss listener closes the activity.
	 */
	public void onDismiss(final DialogInterface dialog) {		
		finish();
	}
    
	/**
	 * Asks whether to activate. Yes shows the progress dialog (dismiss first, so it is shown again
	 * from a clean state) and posts the first TRY with arg1 0, which starts the worker thread; No
	 * posts a canceled failure; back-cancel finishes.
	 */
	private void showActiviation() {
		if (mAlertDialog == null) {
			
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			try{
				dialog.setIcon(android.R.drawable.ic_dialog_info);
				dialog.setTitle(R.string.activation_title);
				dialog.setMessage(R.string.activation_message);
				dialog.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if(mActivationProgress != null) {
									mActivationProgress.dismiss();
									mActivationProgress.show();
								}
								mbCanceled = false;
								mResultHandler.sendEmptyMessage(MSG_ACTIVATE_DEVICE_TRY);
							}
						});
				dialog.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								mbCanceled = true;
								mResultHandler.sendEmptyMessage(MSG_ACTIVATE_DEVICE_FAIL);
							}
						});
				
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						finish();
						
					}
				});
				
				mAlertDialog = dialog.create();
				// The builder's own show() displays the dialog; mAlertDialog only marks that it
				// was built.
				dialog.show();
				
			}catch(RuntimeException e)
			{
				finish();
			}

		}        
    }
    
	/**
	 * Shows the license text; Accept stores preference_license_agreement true and leaves the
	 * activity open, while Decline or back-cancel finishes it.
	 */
	private void showEula() {
		if (mAlertDialog == null) {
			
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			try{
				dialog.setIcon(android.R.drawable.ic_dialog_info);
				dialog.setTitle(R.string.license_agreement_title);
				// A failed asset read surfaces as a RuntimeException from getLicenseMessage and
				// reaches the catch below, which finishes the activity.
				dialog.setMessage(getLicenseMessage());
				dialog.setPositiveButton(R.string.license_agreement_accept_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Welcome.this).edit();
								editor.putBoolean("preference_license_agreement", true);
								editor.commit();
							}
						});
				dialog.setNegativeButton(R.string.license_agreement_cancel_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						});
				
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						finish();
						
					}
				});
				
				mAlertDialog = dialog.create();
				dialog.show();
				
			}catch(RuntimeException e)
			{
				finish();
			}

		}
	}

    /**
     * Sizes the buffer from available() and fills it with one read, then decodes it with the
     * platform default charset; an IOException is wrapped in a RuntimeException.
     */
    private String getLicenseMessage() {
        try {
            InputStream is = getAssets().open(LICENSE_AGREE_ASSET_FILE_NAME);
            int size = is.available();

            /// Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        
    }

	
	/*
	 * Display activition failed message and close app when network error or user opted
	 */
	private void finishAndMessage() {
		// Toast text depends on mbCanceled: the user-declined message versus the activation
		// failure message.
		if(mbCanceled)
			Toast.makeText(this, getString(R.string.activiation_no_message), Toast.LENGTH_LONG).show();
		else
			Toast.makeText(this, getString(R.string.activation_fail_message), Toast.LENGTH_LONG).show();
		
		finish();
	}
	
	/**
	 * Stores the activation key in default shared preferences under preference_license_activation;
	 * commit writes it synchronously.
	 */
	private void saveLicenseKey(String licenseKey) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("preference_license_activation", licenseKey);
		editor.commit();
	}

	/**
	 * Created in a field initializer, so it binds to the looper of the thread building the
	 * activity and handles messages there; the worker thread posts to it safely.
	 */
	private final Handler mResultHandler = new Handler() {

		@Override public void handleMessage(final Message msg) {
			// Messages that arrive after finish() would touch dismissed dialogs and discarded
			// widgets, so they are dropped.
			if (isFinishing()) {
				Log.w(TAG, "discard message - Activity is finishing...");
				return;
			}
			switch (msg.what) {
			 // Account results: 0 carries verified Properties in obj, 2 means created, -1 carries
			 // a status code in arg1.
			 case 0:
		        	handleVerified(msg);
		        	break;
		        case 2:
		        	handleCreated();
		        	break;
		        case -1:
		          	handleFailure(msg);
		          	break;
		        // arg1 is elapsed milliseconds. At 0 the worker thread starts and a retry is
		        // queued one second later with arg1 1000; later retries only count. The retry
		        // carrying 61000 is the first over the timeout, so failure is posted about 61
		        // seconds after the start.
		        case MSG_ACTIVATE_DEVICE_TRY:
					if(mbCanceled)
						break;
					// Polling stops as soon as a final result is queued, so the timeout cannot
					// race a success or failure already waiting.
					if(hasMessages(MSG_ACTIVATE_DEVICE_OK) || hasMessages(MSG_ACTIVATE_DEVICE_FAIL))
				      	break;
		        	if (msg.arg1 == 0) {
		        		new Thread(new Runnable() {
		            		public void run() {
		
		            			ActivateDeviceJob job = SyncControllerService.doDeviceActivation(Welcome.this);
		            			final String activationKey = job.getLicenseKey();
		            			
		            			// Checked after the blocking activation call, because the activity
		            			// may have closed while it ran.
		            			if(isFinishing())
		            				return;
		            			
		            			// A cancel during the call or a null or empty key counts as
		            			// failure even if the job finished.
		            			if(mbCanceled || TextUtils.isEmpty(activationKey)) {
		            				Log.w(TAG, "activation failed - canceled:" + mbCanceled + ", key:" + activationKey);
		            				sendEmptyMessage(MSG_ACTIVATE_DEVICE_FAIL);
		            				return;
		            			}
		            			
		            			// Removes a queued timeout failure first so it cannot be delivered
		            			// after the key is saved.
		            			removeMessages(MSG_ACTIVATE_DEVICE_FAIL);
		            			
		            			saveLicenseKey(activationKey);
		            			sendEmptyMessage(MSG_ACTIVATE_DEVICE_OK);
		            		}
		    		    }).start();
		        		sendMessageDelayed(obtainMessage(MSG_ACTIVATE_DEVICE_TRY, msg.arg1 + 1000, 0), 1000);
		        	} else {
		        		if (msg.arg1 > ACTIVATION_TIMEOUT) {
		        			Log.w(TAG, "activation timeout - elapsed:" + msg.arg1);
		        			sendEmptyMessage(MSG_ACTIVATE_DEVICE_FAIL);
		        			break;
		        		}
		        		sendMessageDelayed(obtainMessage(MSG_ACTIVATE_DEVICE_TRY, msg.arg1 + 1000, 0), 1000);
		        	}
		    	    break;
		    	    
				case MSG_ACTIVATE_DEVICE_OK :
					
					// Clears both final codes so a duplicate OK or a late FAIL does not act a
					// second time.
					removeMessages(MSG_ACTIVATE_DEVICE_OK);
					removeMessages(MSG_ACTIVATE_DEVICE_FAIL);
					
					if(mActivationProgress != null)
						mActivationProgress.dismiss();
					
					// Without verified account info there is nothing to create, so the activity
					// closes with a toast.
					if(mAccountInfo == null) {
						finishAndMessage();
						break;
					}
					
					finishCreated();
					
					break;
					
				case MSG_ACTIVATE_DEVICE_FAIL : 
					removeMessages(MSG_ACTIVATE_DEVICE_OK);
					removeMessages(MSG_ACTIVATE_DEVICE_FAIL);
					
					if(mActivationProgress != null)
						mActivationProgress.dismiss();
					
					finishAndMessage();
					break;
		      }
			super.handleMessage(msg);
		 }
	};

	
	/**
	 * Copies the current form into the buffers first, reading the EditTexts in simple mode or the
	 * TextViews and checkboxes in detail mode, so a later failure or layout swap keeps the input;
	 * then takes the verified Properties from msg.obj and starts creation.
	 */
	private void handleVerified(Message msg) {
	      if (!this.isFinishing() && mPdlg.isShowing()) mPdlg.dismiss();
	
	      if(mViewMode == SIMPLE_ACCOUNT_VIEW)
	      {
	    	  if(mEmailAddr != null && mEmailAddr.getText() != null)
	    		  mEmailAddrBuff = mEmailAddr.getText().toString();
	    	  if(mUserId != null && mUserId.getText() != null)
	    		  mUserIdBuff = mUserId.getText().toString();
	      }
	      else
	      {
	    	  if(mEmailAddrText != null && mEmailAddrText.getText() != null)
	    		  mEmailAddrBuff =  mEmailAddrText.getText().toString();
	    	  if(mUserIdText != null && mUserIdText.getText() != null)
	    		  mUserIdBuff = mUserIdText.getText().toString();
	    	  if (mUseSsl != null) mSslChecked = mUseSsl.isChecked();
	    	  if (mUseClientCertificate != null) mClientCertificateChecked = mUseClientCertificate.isChecked();
	      }

	      if(mEmailAddrBuff != null)
	      {
	         mEmailAddrBuff = mEmailAddrBuff.trim();
	      }
	      if(mUserIdBuff != null)
	      {
	    	  mUserIdBuff = mUserIdBuff.trim();
	      }
	      
	      if(mPassword != null && mPassword.getText() != null)
	    	  mPwdBuff = mPassword.getText().toString();
	      
		    mAccountInfo = (Properties)msg.obj;
		finishCreated();
	}

	/**
	 * Shows a fresh synchronizing progress dialog and asks Account.Manager to create the account
	 * from mAccountInfo, with results coming back through mResultHandler; creation is requested
	 * even when the activity is finishing.
	 */
	private void finishCreated() {
		if (!isFinishing()) {
			mPdlg = null;
			mPdlg = new ProgressDialog(this);
			mPdlg.setCancelable(false);
			mPdlg.setMessage(getString(R.string.synchronizing));
			mPdlg.show();
		}
		
		Account.Manager accountManager = new Account.Manager(getApplicationContext());
		accountManager.create(mAccountInfo, mResultHandler);
	}
	
	/**
	 * Sets the default category flags, closes this activity and resets the static buffers so a
	 * later setup starts empty, then opens SyncActivity.
	 */
	private void handleCreated() {
	    if (!this.isFinishing() && mPdlg.isShowing()) mPdlg.dismiss();

			CategoryEnableSettingsActivity.setDefaultCategoryEnable(this);
			
			finish(); 
			mViewMode = SIMPLE_ACCOUNT_VIEW;
			mUserIdBuff = null;
			mEmailAddrBuff = null;
			
		    Intent intent = new Intent(this, SyncActivity.class);
		    startActivity(intent);
	}
	
	/**
	 * Stores the form values into the buffers the same way handleVerified does, then branches on
	 * the status in arg1.
	 */
	private void handleFailure(Message msg) {
	    if (this.mPdlg.isShowing()) this.mPdlg.dismiss();

	    if(mViewMode == SIMPLE_ACCOUNT_VIEW)
	      {
	    	  if(mEmailAddr != null && mEmailAddr.getText() != null)
	    		  mEmailAddrBuff = mEmailAddr.getText().toString();
	    	  if(mUserId != null && mUserId.getText() != null)
	    		  mUserIdBuff = mUserId.getText().toString();
	      }
	      else
	      {
	    	  if(mEmailAddrText != null && mEmailAddrText.getText() != null)
	    		  mEmailAddrBuff =  mEmailAddrText.getText().toString();
	    	  if(mUserIdText != null && mUserIdText.getText() != null)
	    		  mUserIdBuff = mUserIdText.getText().toString();
	    	  if (mUseSsl != null) mSslChecked = mUseSsl.isChecked();
	    	  if (mUseClientCertificate != null) mClientCertificateChecked = mUseClientCertificate.isChecked();
	      }

	      if(mEmailAddrBuff != null)
	      {
	         mEmailAddrBuff = mEmailAddrBuff.trim();
	      }
	      if(mUserIdBuff != null)
	      {
	    	  mUserIdBuff = mUserIdBuff.trim();
	      }
	      
	      if(mPassword != null && mPassword.getText() != null)
	    	  mPwdBuff = mPassword.getText().toString();
		
		// -4: server certificate not trusted, msg.obj holds the certificates
		if (msg.arg1 == -4) 
		{
			// Kept in mCerts as well as passed on, so the warning and the certificate details
			// dialogs can reopen each other with the same array.
			mCerts = msg.obj;
			runSslAlertDialog(mCerts);
			
		}
		// -17: a device password is required by the server policy
		else if (msg.arg1 == -17)
		{
			// In SDK mode the password setup is started through WrapProvisionSettings; only the
			// other branch returns through onActivityResult with PASSWORD_CONFIRM.
			if (WrapProvisionSettings.isSDK()) {
				final WrapProvisionSettings wrapProvisionSettings = new WrapProvisionSettings(this, USE_SD_CARD);
				wrapProvisionSettings.startPasswordActivity(false);
			} else {
				Intent intent = new Intent(this, ChooseLockPasswordActivity.class);
				startActivityForResult(intent, PASSWORD_CONFIRM);
			}
		}
		else
		{
			showFailureDialog(msg.arg1);
			
			// Statuses -7 and -107 leave the current form in place; every other failure moves the
			// user to the detailed form to enter the server by hand.
			if( !(msg.arg1 == -7) && !(msg.arg1 == -107))
				changeDetailView();
		}
		
	}
	
	/**
	 * Switches to the detailed form. Domain and server text are read from the current widgets
	 * before setContentView discards them, refreshControls binds the new widgets, and the buffers
	 * are written back into them.
	 */
	private void changeDetailView()
	{
		mViewMode = DETAIL_ACCOUNT_VIEW;
		     
	      if(mDomain != null)
	    	  mDomainBuff = mDomain.getText().toString();
	      
	      if(mServerAddr != null)
	    	  mServerAddrBuff = mServerAddr.getText().toString();
	      
	      setContentView(R.layout.add_account_detail);
	      
	      refreshControls();
	      
	      if(mEmailAddrText != null)
	    	  mEmailAddrText.setText(mEmailAddrBuff);
	      if(mPassword != null)
	    	  mPassword.setText(mPwdBuff);
	      if(mDomain != null)
	    	  mDomain.setText(mDomainBuff);
	      if(mServerAddr != null)	      
	      mServerAddr.setText(mServerAddrBuff);
	      if (mUseSsl != null) mUseSsl.setChecked(mSslChecked);
	      if (mUseClientCertificate != null) mUseClientCertificate.setChecked(mClientCertificateChecked);
	      
	      String[] splits = null;
	      String[] emailAddrSplitArray= null;
	      
	      if(mUserIdBuff != null)
	      {
	    	  // Splits on the first backslash or slash only: "CORP\jdoe" gives domain "CORP" and
	    	  // user "jdoe"; "a\b\c" gives "a" and "b\c"; "jdoe" stays one part and only the user
	    	  // field is set.
	    	  splits = mUserIdBuff.split("\\\\|/", 2);
	      }
	      
	      if(splits != null)
	      {
	    	  if(splits.length > 1)
	    	  {
				  if (mDomain != null) {mDomain.setText(splits[0]);}
				  if (mUserId != null) {mUserId.setText(splits[1]); }
				  if (mUserIdText != null) {mUserIdText.setText(splits[1]); }
	    	  }
	    	  else
	    	  {
	              if (mUserIdText != null) {
	                  mUserIdText.setText(splits[0]);
	              }
	    	  }

	    	  emailAddrSplitArray = mEmailAddrBuff.split("@");	    	  
	    	  
	    	  if(mServerAddr != null)
	    	  {
	    		  if(emailAddrSplitArray.length > 1)
	    		  {		
	    			  mServerAddr.setHint(getString(R.string.server_address_hint) + emailAddrSplitArray[1]);
	    			  mServerAddr.setOnTextChangedListener(this);
	    		
	    		  }
	    		  mServerAddr.requestFocus();
	    	  }
	      }
	      
	}
	
	/**
	 * Completes the server host from the email domain. Typing a first dot at the end, right before
	 * the cursor and not at position 0, appends the domain and selects it, so "mail." becomes
	 * "mail.example.com" with "example.com" selected and ready to overwrite.
	 */
	public void onTextChanged(View v, CharSequence text) {
		final EditText serverAddrView = (EditText) v;
		final String inputStr = serverAddrView.getText().toString();
		if (inputStr.length() >= 1) {
			final char lastChar = inputStr.charAt(inputStr.length()-1);
			final int inputStrIndex = inputStr.indexOf(".");
			if (lastChar == '.' && inputStrIndex == serverAddrView.getSelectionEnd()-1 && inputStrIndex+1 == inputStr.length() && inputStrIndex != 0 && !TextUtils.isEmpty(mEmailAddrBuff)) {
				String[] emailAddrSplitArray = mEmailAddrBuff.split("@");
				if (emailAddrSplitArray.length > 1) {
					mServerAddr.append(emailAddrSplitArray[1]);
					mServerAddr.setSelection(inputStrIndex+1, mServerAddr.length());
				}
			}
			// inputStr still holds the text from before any append above; for "mail." the dot is
			// its last character, so this second block cannot run in the same call.
			final int selectOffset = mServerAddr.getSelectionStart();
			// When the text after the first dot is a proper prefix of the email domain and the
			// cursor is past the dot, the rest is appended from the cursor: "mail.ex" with the
			// cursor at 7 and the dot at 4 appends domain.substring(2) = "ample.com" and selects 7
			// to 16.
			if (inputStrIndex > 0 && inputStrIndex < (inputStr.length() - 1)) {
				String[] splitArray = inputStr.split("\\.", 2);
				if (mEmailAddrBuff != null) {
					String emailAddrSplit[] = mEmailAddrBuff.split("@");
					if ((splitArray.length >= 2) && (emailAddrSplit.length >= 2)) {
						if (!splitArray[1].equals(emailAddrSplit[1])) {
							final String match = emailAddrSplit[1].substring(0, Math.min(emailAddrSplit[1].length(), splitArray[1].length()));							
							if (splitArray[1].equals(match) && selectOffset > inputStrIndex) {
								final String append = emailAddrSplit[1].substring(selectOffset-inputStrIndex-1, emailAddrSplit[1].length());
								mServerAddr.append(append);
							    mServerAddr.setSelection(selectOffset, mServerAddr.getText().length());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * In simple mode, except for -7 and -107, only a generic message is shown; otherwise the
	 * message comes from UiUtils.getErrorMessage for the status, and a second button offers to
	 * send the event log.
	 */
	private void showFailureDialog(int status) {
		mAlertDlg = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.ok, null)
		.setMessage(R.string.verify_failure)
		.create();
		
		if (mViewMode == SIMPLE_ACCOUNT_VIEW
			&& status != -7
			&& status != -107) {
			 mAlertDlg.setMessage(getResources().getString(com.rentebex.sonyericsson.mail.R.string.verify_failure));
			 mAlertDlg.show();
		} else {
			mAlertDlg.setMessage(UiUtils.getErrorMessage(this, 0, status));
			mAlertDlg.setButton2(getString(R.string.menu_report_logs), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendEventLog();
					}
				}
			);
			mAlertDlg.show();
		}
	}

	/**
	 * Builds a report of device brand, SDK, release, model and app version, one guarded line each,
	 * appends the event log dump and opens a chooser for a mailto intent carrying it as body text.
	 */
	private void sendEventLog() {
		StringBuffer sb = new StringBuffer();
        
        sb.append("\n\n");
        try {
            sb.append(String.format("Brand : %s\n", Build.BRAND));
        } catch (NullPointerException e) {
            sb.append("Brand exception");
        }
        try {
            sb.append(String.format("SDK Version : %s\n", Build.VERSION.SDK));    
        } catch (NullPointerException e) {
            sb.append("SDK Version exception");
        }
        try {
            sb.append(String.format("Release Version : %s\n", Build.VERSION.RELEASE));
        } catch (NullPointerException e) {
            sb.append("Release Version exception");
        }
        try {
        	sb.append(String.format("Model : %s\n", Build.MODEL));
        } catch (NullPointerException e) {
            sb.append("Model exception");
        }
        try {
        	sb.append(String.format("Acme version : %s\n", getString(R.string.version)));        	
        } catch (NullPointerException e) {
            sb.append("Acme version exception");
        }
		
        EasSettings.Eventlog.dump(this, sb);
        
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@acme.example", null));
		intent.putExtra(Intent.EXTRA_SUBJECT, "[Acme Pro] Event Logs");
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * Warns about untrusted server certificates. Continue installs them and verifies again with
	 * properties rebuilt from the current widgets; View certificate opens the details dialog,
	 * whose OK reopens this one; Cancel moves to the detailed form.
	 */
	private void runSslAlertDialog(final Object certs) {
		if (mPdlg.isShowing()) mPdlg.dismiss();
		
		if (certs != null) {
		  	final Account.Manager accountManager = new Account.Manager(getApplicationContext());
			final LayoutInflater factory = LayoutInflater.from(Welcome.this);
			final View warningsView = factory.inflate(R.layout.ssl_warnings, null);

			mSslAlertDlg = new AlertDialog.Builder(Welcome.this)
			.setTitle(R.string.security_warning)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setView(warningsView)
			.setPositiveButton(
				R.string.button_continue,
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Reuses the verify progress dialog when it is already showing, and otherwise
					// shows a new one with the verify message.
					if (!mPdlg.isShowing()) {
						mPdlg = null;
						mPdlg = new ProgressDialog(Welcome.this);
						mPdlg.setCancelable(false);
						mPdlg.setMessage(getString(R.string.verify_account));
						mPdlg.show();
					}
					
					Utils.installCertificates(Welcome.this, (X509Certificate[])certs);
					Properties accountInfo = new Properties();
					
					if(mViewMode == SIMPLE_ACCOUNT_VIEW)
				      {
						String emailAddr = mEmailAddr.getText().toString();
						String userId = mUserId.getText().toString();

						if (emailAddr != null) {
							emailAddr = emailAddr.trim();
						}
						if (userId != null) {
							userId = userId.trim();
						}

						accountInfo.setProperty("email_address", emailAddr);
						accountInfo.setProperty("user_id", userId);
						accountInfo.setProperty("password", mPassword.getText().toString());

						// Host and domain from an earlier detailed form are sent too; a preset
						// server other than the literal "null" then replaces the host and forces
						// SSL, the same rule as requestAddAccount.
						if (mServerAddrBuff != null && mServerAddrBuff.length() > 0) 
						{
							accountInfo.setProperty("host", replaceHttpSchema(mServerAddrBuff));
						}
						if (mDomainBuff != null && mDomainBuff.length() > 0)
						{
							accountInfo.setProperty("domain", mDomainBuff);
						}
						final String[] serverAddrArray = getResources().getStringArray(R.array.server_address_list);
						final String presetAddr = serverAddrArray[mServerSelectPosition];
						if (!presetAddr.equals("null"))
						{
							accountInfo.setProperty("host", replaceHttpSchema(presetAddr.trim()));
							accountInfo.setProperty("use_ssl", "T");
						}
				      }
					else
					{
						String emailAddr = mEmailAddrText.getText().toString();
						String userId = mUserIdText.getText().toString();
						final String serverAddr = mServerAddr.getText().toString();
						final String domain = mDomain.getText().toString();

						if (emailAddr != null) {
							emailAddr = emailAddr.trim();
						}
						if (userId != null) {
							userId = userId.trim();
						}
						final String inputServerAddr;
						if (serverAddr != null) {
							inputServerAddr = serverAddr.trim();
						} else {
							inputServerAddr = null;
						}
						final String inputDomain;
						if (domain != null) {
							inputDomain  = domain.trim();
						} else {
							inputDomain = null;
						}
						
						accountInfo.setProperty("email_address", emailAddr);
						accountInfo.setProperty("user_id", userId);
						accountInfo.setProperty("password", mPassword.getText().toString());
						accountInfo.setProperty("host", replaceHttpSchema(inputServerAddr));
						accountInfo.setProperty("domain", inputDomain);
						// use_ssl and use_client_cert are only set to "T" when checked; when
						// unchecked the keys are absent rather than false.
						if (mUseSsl.isChecked()) accountInfo.setProperty("use_ssl", "T");
						if (mUseClientCertificate.isChecked()) accountInfo.setProperty("use_client_cert", "T");
					}
								
					accountManager.verify(accountInfo, mResultHandler);
					mCerts = null;
				}
			})
			.setNeutralButton(R.string.view_certificate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						viewCertificateDialog(certs);
					}
				}
			)
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						changeDetailView();						
						mCerts = null;
					}
				}
			)
			.create();
			if (mSslAlertDlg != null)
			{
				mSslAlertDlg.show();
			}
		
		}
		
	}
	
	
	/**
	 * Shows the certificate details in an inflated view; the fields are filled after show()
	 * through the view reference held here.
	 */
	private void viewCertificateDialog(final Object certs) 
	{
		if(certs != null)
		{
			LayoutInflater factory = LayoutInflater.from(Welcome.this);
			View certDetailView = factory.inflate(R.layout.certificate_view, null);
			
			mViewCertDlg = new AlertDialog.Builder(Welcome.this)
			.setTitle(R.string.ssl_certificate)
			.setIcon(R.drawable.ic_dialog_certificate_partially_secure)
			.setView(certDetailView)
			.setCancelable(true)
			.setPositiveButton(getResources().getString(android.R.string.ok), 
					new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	runSslAlertDialog(certs);
				        }
					}
			)
			.create();
			
			mViewCertDlg.show();
			setCertAlertMsg(certDetailView, certs);
		}
	}
	
	
	/**
	 * Loops over every certificate in the array and overwrites each field whenever that
	 * certificate yields a value, so the last certificate that has each element decides what is
	 * shown.
	 */
	private void setCertAlertMsg(View certDetailView, Object certs)
	{
		if(certs != null)
		{
			 TextView toName = (TextView)certDetailView.findViewById(R.id.to_name);
			 TextView toOrganization = (TextView)certDetailView.findViewById(R.id.to_organization);
			 TextView toOrganizationUnit = (TextView)certDetailView.findViewById(R.id.to_organization_unit);
			 
			 TextView byName = (TextView)certDetailView.findViewById(R.id.by_name);
			 TextView byOrganization = (TextView)certDetailView.findViewById(R.id.by_organization);
			 TextView byOrganizationUnit = (TextView)certDetailView.findViewById(R.id.by_organization_unit);
			 
			 TextView issuedOn = (TextView)certDetailView.findViewById(R.id.issued_on);
			 TextView expiresOn = (TextView)certDetailView.findViewById(R.id.expires_on);
			 
			for(X509Certificate cert : (X509Certificate[])certs)
			{
				String issueToName = certElementParse(cert.getSubjectDN().toString(), ISSUE_NAME);
				if(issueToName != null)
					toName.setText(issueToName);
				
				String issueToOrg = certElementParse(cert.getSubjectDN().toString(), ISSUE_ORGANIZATION);
				if(issueToOrg != null)
					toOrganization.setText(issueToOrg);
				
				String issueToOrgUnit = certElementParse(cert.getSubjectDN().toString(), ISSUE_ORGANIZATION_UNIT);
				if(issueToOrgUnit != null)
					toOrganizationUnit.setText(issueToOrgUnit);
				
				String issueByName = certElementParse(cert.getIssuerDN().toString(), ISSUE_NAME);
				if(issueByName != null)
					byName.setText(issueByName);
				
				String issueByOrg = certElementParse(cert.getIssuerDN().toString(), ISSUE_ORGANIZATION);
				if(issueByOrg != null)
					byOrganization.setText(issueByOrg);
				
				String issueByOrgUnit = certElementParse(cert.getIssuerDN().toString(), ISSUE_ORGANIZATION_UNIT);
				if(issueByOrgUnit != null)
					byOrganizationUnit.setText(issueByOrgUnit);
				
				String issueOnDate = reformatCertificateDate(cert.getNotBefore().getTime());
				if(issueOnDate != null)
					issuedOn.setText(issueOnDate);
				
				String expiresOnDate = reformatCertificateDate(cert.getNotAfter().getTime());
				if(expiresOnDate != null)
					expiresOn.setText(expiresOnDate);
			}
		}
	}
	
	
   /**
    * Formats epoch milliseconds as two-digit month, two-digit day and four-digit year joined by
    * hyphens, in the default time zone.
    */
   private String reformatCertificateDate(final long time) {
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
	 * Splits the DN on commas and returns the text after the first part holding the tag. Example:
	 * "CN=mail.example.com, O=Example Ltd, OU=IT" with ISSUE_ORGANIZATION gives "Example Ltd". The
	 * match ignores case, but the split uses the exact uppercase tag, so a lowercase tag splits
	 * into one part and the search moves on. A null input returns null.
	 */
	private String certElementParse(String original, int type)
	{
		String s = null;
		if(original != null)
		{
			String splitArray[];
			String issueContent[] = original.split(",");
			
			switch(type)
			{
			case ISSUE_NAME:
				for (String element : issueContent)
				{
					if (element.toUpperCase().contains("CN="))
					{
						splitArray = element.split("CN=");
						if(splitArray == null)
							break;
						if(splitArray.length >= 2)
						{
							s = splitArray[1];
							break;
						}
					}
				}
				break;
				
			case ISSUE_ORGANIZATION:
				for (String element : issueContent)
				{
					if (element.toUpperCase().contains("O="))
					{
						splitArray = element.split("O=");
						if(splitArray == null)
							break;
						if(splitArray.length >= 2)
						{
							s = splitArray[1];
							break;
						}
					}
				}
				break;

			case ISSUE_ORGANIZATION_UNIT:
				for (String element : issueContent)
				{
					if (element.toUpperCase().contains("OU="))
					{
						splitArray = element.split("OU=");
						if(splitArray == null)
							break;
						if(splitArray.length >= 2)
						{
							s = splitArray[1];
							break;
						}
					}
				}
				break;
			}
		}
		
		return s;
	}
	
	/**
	 * Checks the current form. Simple mode needs a non-blank email that Address.parse accepts and
	 * a non-blank user id. Detail mode needs an email and user id (failing silently) and a server
	 * address. Both need a non-empty password, which is not trimmed. The first bad field shakes
	 * and takes focus. The result is false when no password field is bound.
	 */
	private boolean inputValidation()
	{
		boolean z = false;
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		if(mViewMode == SIMPLE_ACCOUNT_VIEW)
	      {
	    	  String emailAddr = null;
	    	  String userId = null;

	    	  if(mEmailAddr != null && mEmailAddr.getText() != null)
	    		  emailAddr = mEmailAddr.getText().toString();
	    	  if(mUserId != null && mUserId.getText() != null)
	    		  userId = mUserId.getText().toString();

			  if (emailAddr != null) {
					emailAddr = emailAddr.trim();
			  }
			  if (userId != null) {
					userId = userId.trim();
			  }

	    	  if(emailAddr == null || emailAddr.length() == 0) 
	    	  {
	    		  mEmailAddr.startAnimation(shake);
	    		  showAlertDialog(mEmailAddr);
	    		  mEmailAddr.requestFocus();
	    		  return z;
	    	  }
			  else
			  {
				  if(Address.parse(emailAddr).length <= 0)
				  {
					  showAlertDialog(getResources().getString(R.string.alert_check_email_addr));
					  mEmailAddr.requestFocus();
					  return z;
				  }
			  }
	    	  
	    	  if(userId == null || userId.length() == 0) 
	    	  {
	    		  mUserId.startAnimation(shake);
	    		  showAlertDialog(mUserId);
	    		  mUserId.requestFocus();
	    		  return z;
	    	  }
	      }
	      else
	      {
	    	  String emailAddr = null;
	    	  String userId = null;
	    	  String serverAddr = null;
	    	  
	    	  if(mEmailAddrText != null && mEmailAddrText.getText() != null)
	    		  emailAddr = mEmailAddrText.getText().toString();
	    	  if(mUserIdText != null && mUserIdText.getText() != null)
	    		  userId = mUserIdText.getText().toString();
	    	  if(mServerAddr != null && mServerAddr.getText() != null)
	    		  serverAddr = mServerAddr.getText().toString();

	    	  if (emailAddr != null) {
					emailAddr = emailAddr.trim();
			  }
			  if (userId != null) {
					userId = userId.trim();
			  }
			  
			  if (serverAddr != null) {
					serverAddr = serverAddr.trim();
			  }

	    	  if(emailAddr == null || emailAddr.length() == 0 
	    			  ||userId == null || userId.length() == 0) 
	    	  {
	    		  return z;
	    	  }

	    	  if(serverAddr == null || serverAddr.length() == 0) 
	    	  {
	    		  showAlertDialog(getResources().getString(R.string.alert_input_server_addr));
	    		  return z;
	    	  }
	    	  
	      }

	      if(mPassword != null)
	      {
	    	  if(mPassword.getText() == null ||mPassword.getText().toString() == null ||mPassword.getText().toString().length() == 0)
	    	  {
	    		  mPassword.startAnimation(shake);
	    		  showAlertDialog(mPassword);
	    		  mPassword.requestFocus();
	    		  return z;
	    	  }

	    	  z = true;
	      }
	      return z;
	}
	
	/**
	 * Any view other than the user id or password field gets the email message.
	 */
	private void showAlertDialog(View view)
	{
	      int messageId;

	      if (view.equals(mUserId)) {
	          messageId = R.string.alert_check_userid;
	        }
	        else if (view.equals(mPassword)) {
	          messageId = R.string.alert_check_password;
	        }
	        else {
	          messageId = R.string.alert_check_email_addr;
	        }
	        
	    showAlertDialog(getResources().getString(messageId));
	    
	}
	
	private void showAlertDialog(String message)
	{
		mAlertDlg = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.yes, null)
		.setMessage(message)
		.create();
		mAlertDlg.show();
	}
	
	/**
	 * Must follow every setContentView: it makes a new verify progress dialog, binds the widgets
	 * of the current mode, restores buffered values, and attaches listeners to whichever buttons
	 * the layout contains, so buttons missing from a layout are skipped.
	 */
	private void refreshControls()
	{    
	      mPdlg = null;
	      mPdlg = new ProgressDialog(this);
	      mPdlg.setCancelable(false);
	      mPdlg.setMessage(getString(R.string.verify_account));

	      if(mViewMode == SIMPLE_ACCOUNT_VIEW)
	      {    
	    	  mServerSelect = (Spinner)findViewById(R.id.server_select_spinner);
	    	  if(mServerSelectPosition > -1)
	    		  mServerSelect.setSelection(mServerSelectPosition);
	    	  
	    	  mEmailAddr = (EditText)findViewById(R.id.address_edittext);
	    	  if(mEmailAddr != null )
	    		  mEmailAddr.requestFocus();
	    	    

	    	  mUserId = (EditText)findViewById(R.id.userID_editview);
	    	  mPassword = (EditText)findViewById(R.id.password_edittext);
	    	  
	    	  // Detail-only fields are nulled in simple mode so the null checks elsewhere treat
	    	  // them as absent instead of using widgets from a discarded layout.
	    	  mDomain = null;
	    	  mServerAddr = null;
	    	  mUseSsl = null;
	    	  mUseClientCertificate = null;
	    	  
	    	  if(mEmailAddrBuff != null && mEmailAddr != null)
	        	  mEmailAddr.setText(mEmailAddrBuff);
	          if(mUserId != null)
	          {
	        	  // A buffered domain is shown joined to the user id: domain "CORP" and user
	        	  // "jdoe" show as CORP\jdoe, the form changeDetailView splits again.
	        	  if(mDomainBuff != null && mDomainBuff.length() > 0)
	        		  mUserId.setText(mDomainBuff.concat("\\" + mUserIdBuff));
	        	  else
	        		  if(mUserIdBuff != null)
	        		  	 mUserId.setText(mUserIdBuff);
	          }
	          if(mPwdBuff != null && mPassword != null)
	        	  mPassword.setText(mPwdBuff);

	    	  if(mEmailAddr != null)
	    	     mEmailAddr.setOnFocusChangeListener(mAddressFocusChange);
	    	  
	    	  if(mUserId != null)
	    		 mUserId.setOnFocusChangeListener(mUserIdFocusChange);
	    	  
	      }
	      else if(mViewMode == DETAIL_ACCOUNT_VIEW)
	      {         
	    	  mEmailAddrText = (TextView)findViewById(R.id.detail_address_textview);
	    	  mUserIdText = (TextView)findViewById(R.id.detail_userID_textview);
	    	  mPassword = (EditText)findViewById(R.id.detail_password_edittext);
	    	  mDomain = (EditText)findViewById(R.id.detail_domain_edittext);
	    	  mServerAddr = (ServerAddressView)findViewById(R.id.detail_server_edittext);
	    	  mUseSsl = (CheckBox)findViewById(R.id.use_ssl);
	    	  mUseClientCertificate = (CheckBox)findViewById(R.id.use_client_certificate);
	    	  if(mEmailAddrBuff != null && mEmailAddrText != null)
	    		  mEmailAddrText.setText(mEmailAddrBuff);
	    	  if(mUserIdBuff != null && mUserIdText != null)
	    		  mUserIdText.setText(mUserIdBuff);    	  
	    	  if(mDomainBuff != null && mDomain != null)
	    		  mDomain.setText(mDomainBuff);
	    	  if (mUseSsl != null) mUseSsl.setChecked(mSslChecked);
	    	  if (mUseClientCertificate != null) mUseClientCertificate.setChecked(mClientCertificateChecked);
	    	  
	      }

	      Button next = (Button) findViewById(R.id.next);
	      if(next != null)
	      {
	    	  next.setOnClickListener(new View.OnClickListener() {
	    		
	    		public void onClick(View v) {
                    
	    		    if(!UiUtils.isNetworkAvailable(Welcome.this))
	    		    {
	    		        showAlertDialog(getResources().getString(R.string.error_network_disconnect));
	    		    }
	    		    else
	    		    {
	    		        requestAddAccount();
	    		    }		
	    		}
	    	});
	      }
	      
			Button previous = (Button) findViewById(R.id.previous);
             if(previous != null)
             {
                 previous.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	// The server text is saved before cancelCommand swaps the layout, so the
			        	// next simple-mode request still sends it as host.
			        	if(mViewMode == DETAIL_ACCOUNT_VIEW)
			        		mServerAddrBuff = mServerAddr.getText().toString();
			        	cancelCommand();
			        	
			        	// Clear the saved address and user id.
			        	initBuff();
			        }
			    });
             }
	      
          Button clientCertificateButton = (Button) findViewById(R.id.client_certificate);
          if(clientCertificateButton != null) {
              clientCertificateButton.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
              	    if (mClientCertificate != null) mClientCertificate.runClientCertificateDialog();
                  }
              });
          }
          // Client-certificate controls follow the SSL checkbox: unchecking disables them,
          // checking enables them.
          if (mUseSsl != null) {
                  mUseSsl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                  Button btn = (Button) findViewById(R.id.client_certificate);
                                  if (btn != null) {
	                  			if (isChecked) {
	                                  if (mUseClientCertificate != null) mUseClientCertificate.setEnabled(true);
	          						  btn.setEnabled(true);
		          				} else {
	                                  if (mUseClientCertificate != null) mUseClientCertificate.setEnabled(false);
		          					  btn.setEnabled(false);
		          				}
                                  }
	                      }
	             });
          }
		 
		      //change Detail Setting button
		 		  Button btnManual = (Button) findViewById(R.id.manual);
				  if(btnManual != null)
		               btnManual.setOnClickListener(new View.OnClickListener() {
					    	public void onClick(View v) {
					    		 if(!UiUtils.isNetworkAvailable(Welcome.this)) {
				    		       showAlertDialog(getResources().getString(R.string.error_network_disconnect));
				    		    } else {
				    		    	requestManualAddAccount();
				    		    }	
						    }
						});

		  }
		      
	/**
	 * Validates, copies the simple form into the buffers (trimming email and user id), then opens
	 * the detailed form prefilled from them.
	 */
	private void requestManualAddAccount() {
		if(inputValidation())
		{
			if(mEmailAddr != null && mEmailAddr.getText() != null)
	    		  mEmailAddrBuff = mEmailAddr.getText().toString();
	    	  if(mUserId != null && mUserId.getText() != null)
	    		  mUserIdBuff = mUserId.getText().toString();

	    	  if(mEmailAddrBuff != null) 
	    	  {
	    		 mEmailAddrBuff = mEmailAddrBuff.trim();
	    	  }
	    	  
	    	  if(mUserIdBuff != null) 
	    	  {
	    		 mUserIdBuff = mUserIdBuff.trim();
	    	  }
	    	  
	    	  if(mPassword != null && mPassword.getText() != null)
	    		  mPwdBuff = mPassword.getText().toString();

		      changeDetailView();
		}
	}
	
	/**
	 * Steps back one screen: the simple form closes the activity, while the detailed form saves
	 * its checkboxes, user id and domain and returns to the simple form; the welcome mode does
	 * nothing.
	 */
	private void cancelCommand()
	{   
		if(mViewMode == SIMPLE_ACCOUNT_VIEW)
	       finish();
	    else if(mViewMode == DETAIL_ACCOUNT_VIEW)
	    {     
	    	mViewMode = SIMPLE_ACCOUNT_VIEW;
	    	
	    	if (mUseSsl != null) mSslChecked = mUseSsl.isChecked();
	    	if (mUseClientCertificate != null) mClientCertificateChecked = mUseClientCertificate.isChecked();
	    	if (mUserId != null) mUserIdBuff = mUserId.getText().toString();
		    if(mDomain != null && mDomain.getText() != null) 
		    	mDomainBuff = mDomain.getText().toString();
	    	
		    setContentView(R.layout.add_account);
		    refreshControls();
	    }
	}
    	
	/**
	 * Validates, shows progress, then either jumps to handleCreated when an account has appeared
	 * meanwhile, or builds properties from the current form and sends them to
	 * Account.Manager.verify with mResultHandler.
	 */
	private void requestAddAccount() {
		
		if(inputValidation())
		{
			if ( !isFinishing() ){
		       if (!mPdlg.isShowing()) mPdlg.show();
		    }
		    if (Account.exists(this)) handleCreated();
		    else 
		    {
		    	Properties accountInfo = new Properties();
		    	
		    	if(mViewMode == SIMPLE_ACCOUNT_VIEW)
			    {
		    		String emailAddr = mEmailAddr.getText().toString();
					String userId = mUserId.getText().toString();
	
					if (emailAddr != null) {
						emailAddr = emailAddr.trim();
					}
					if (userId != null) {
						userId = userId.trim();
					}
	
					accountInfo.setProperty("email_address", emailAddr);
					accountInfo.setProperty("user_id", userId);
					accountInfo.setProperty("password", mPassword.getText().toString());

					if (mServerAddrBuff != null && mServerAddrBuff.length() > 0) 
					{
						 accountInfo.setProperty("host", replaceHttpSchema(mServerAddrBuff));
					}
					if (mDomainBuff != null && mDomainBuff.length() > 0) 
					{
						accountInfo.setProperty("domain", mDomainBuff);
					}
					
					final String[] serverAddrArray = getResources().getStringArray(R.array.server_address_list);
					// The spinner position is saved for the SSL Continue path and for
					// refreshControls; the parallel string array gives the preset host, with the
					// literal "null" meaning none.
					mServerSelectPosition = mServerSelect.getSelectedItemPosition();
					String serverAddr = serverAddrArray[mServerSelectPosition];
					if(!serverAddr.equals("null"))
					{
						if (serverAddr != null) {
							serverAddr = serverAddr.trim();
						}
						accountInfo.setProperty("host", replaceHttpSchema(serverAddr));
						accountInfo.setProperty("use_ssl", "T");
					}
				}
		    	else if(mViewMode == DETAIL_ACCOUNT_VIEW)
			    {
		    		String emailAddr = mEmailAddrText.getText().toString();
					String userId = mUserIdText.getText().toString();
					String serverAddr = mServerAddr.getText().toString();
					final String domain = mDomain.getText().toString();

					if (emailAddr != null) {
						emailAddr = emailAddr.trim();
					}
					if (userId != null) {
						userId = userId.trim();
					}
					if (serverAddr != null) {
						serverAddr = serverAddr.trim();
					}
					final String inputDomain;
					if (domain != null) {
						inputDomain  = domain.trim();
					} else {
						inputDomain = null;
					}
					accountInfo.setProperty("email_address", emailAddr);
					accountInfo.setProperty("user_id", userId);
					accountInfo.setProperty("password", mPassword.getText().toString());
					accountInfo.setProperty("host", replaceHttpSchema(serverAddr));
					accountInfo.setProperty("domain", inputDomain);
					if (mUseSsl.isChecked()) accountInfo.setProperty("use_ssl", "T");
					if (mUseClientCertificate.isChecked()) accountInfo.setProperty("use_client_cert", "T");
	
				}
		    	
			  	Account.Manager accountManager = new Account.Manager(getApplicationContext());
			  	accountManager.verify(accountInfo, mResultHandler);
		    }
			
		}
	}
		  
	private String replaceHttpSchema(final String host) {
		String strSchema = host;
		
		if(strSchema != null)
		{
			if(strSchema.length() > 0)
			{
				String tmpStr = strSchema.toLowerCase();
				if(tmpStr != null)
				{
					if(tmpStr.startsWith(HTTP_STRING))
					{
						strSchema = strSchema.substring(HTTP_STRING.length());
					} 
					else
					{
						if(tmpStr.startsWith(HTTPS_STRING))
						{
							strSchema = strSchema.substring(HTTPS_STRING.length());
						}
					}
				}
			}
		}
		return strSchema;
	}

	View.OnFocusChangeListener mAddressFocusChange = new View.OnFocusChangeListener() 
	{
		public void onFocusChange(final View v, final boolean hasFocus) {
			if (!hasFocus) {
				final String email_str = mEmailAddr.getText().toString();
				int at_index = email_str.indexOf('@');
				
				if (at_index > 0 && mUserId.getText().toString().length() == 0) {
					// Suggest the local part of the address as the user name
				    mUserId.setText(email_str.subSequence(0, at_index));
                    int len = mUserId.getText().length();
                    mUserId.setSelection(len);
				}
			}
		}
	};
	
	/**
	 * Moves the cursor to the end of the user id on focus, so typing appends to the text that may
	 * have been filled in.
	 */
	View.OnFocusChangeListener mUserIdFocusChange = new View.OnFocusChangeListener() 
	{
		public void onFocusChange(final View v, final boolean hasFocus) {
			if (hasFocus) {
				final int len = mUserId.getText().length();
				mUserId.setSelection(len);
			}		
		}
	};
	
	 /**
	  * Back in either form steps back through cancelCommand and clears the email and user id
	  * buffers; in welcome mode and for other keys the default handling applies.
	  */
	 @Override
     public boolean onKeyDown(final int keyCode, final KeyEvent event) {
			boolean result = true;

			if(keyCode == KeyEvent.KEYCODE_BACK && mViewMode != WELCOME_VIEW)
			{
				cancelCommand();
				initBuff();
			}
			else
			{
				result = super.onKeyDown(keyCode, event);
			}
			return result;
     }
	 
	 /**
	  * Only the static email and user id are cleared; password, domain, server and checkbox
	  * buffers keep their values.
	  */
	 private static void initBuff()
	 {
		 mEmailAddrBuff = null;
		 mUserIdBuff = null;
	 }
}
