/*
 * Shows a dialog titled from encryption_problem that lists mail addresses and offers three
 * buttons. Each button reports the stored recipient certificate count to the hosting activity
 * through SMimeSendMailCmd and then dismisses the dialog. The content view and button listeners
 * are set up once in the constructor. viewCertificateDialog updates the count, the address text
 * and the Continue button state before showing the dialog.
 */
package com.rentebex.sonyericsson.mail.smime;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;

import java.util.List;

public class SMimeResolveRecipient {

	public static String TAG = SMimeCertificateView.class.getSimpleName();
	private SMimeSendMailCmd mCmds;


	private AlertDialog mViewCertDlg;
	private View mCertDetailView;
	private Activity mActivity;
	List<String> mMailAddressList;
	private Button normailSendBtn;
	private Button continueBtn;
	private Button cancelBtn;
	private TextView  mToName;
	/**
	 * Set by viewCertificateDialog and read when any of the three buttons is clicked.
	 */
	private int		mRecipientCertCount;
    /**
     * The activity must implement SMimeSendMailCmd, or the cast throws ClassCastException.
     */
    public SMimeResolveRecipient(Activity Context) {
    	mActivity = Context;
    	mCmds = (SMimeSendMailCmd)Context;
    	mViewCertDlg = null;
    	mCertDetailView = LayoutInflater.from(mActivity).inflate(R.layout.smime_resolve_recipiet, null);
    	normailSendBtn = (Button)mCertDetailView.findViewById(R.id.normail_send);
    	continueBtn = (Button)mCertDetailView.findViewById(R.id.next_step);
    	cancelBtn = (Button)mCertDetailView.findViewById(R.id.cancel_mail);
        mToName = (TextView)mCertDetailView.findViewById(R.id.fail_email);
    	normailSendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCmds.cmdSendNormalMail(mRecipientCertCount);
				SMimeResolveRecipient.this.destoryAlertDlg();
			}
		});
    	continueBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCmds.cmdSendSMimeMail(mRecipientCertCount);
				SMimeResolveRecipient.this.destoryAlertDlg();
			}
		});
    	cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCmds.cmdSMimeMailCancel(mRecipientCertCount);
				SMimeResolveRecipient.this.destoryAlertDlg();
				
			}
		});
	}
    
    public void viewCertificateDialog(SMimeSendMailCmd cmds, List<String> mailAddresss,int recipientCertCount){
    	mMailAddressList = mailAddresss;
    	mRecipientCertCount = recipientCertCount;
		// With no recipient certificates, Continue is disabled, leaving only plain send or cancel.
		if(mRecipientCertCount == 0){
			continueBtn.setEnabled(false);
			continueBtn.setFocusable(false);
		}else{
			continueBtn.setEnabled(true);
			continueBtn.setFocusable(true);
		}
		// destoryAlertDlg dismisses but keeps the reference, so the dialog is built once and later
		// calls reuse it along with its content view.
		destoryAlertDlg();
		if (mViewCertDlg == null) {
				mViewCertDlg = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.encryption_problem)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setView(mCertDetailView)
				.create();
		}

        setCertsAlertMsg(mailAddresss);
        if(mViewCertDlg != null){
			mViewCertDlg.show();
        }
 
    }
    
    /**
     * Each address is followed by a newline, so ["a@x", "b@y"] shows a@x and b@y on separate
     * lines. An empty list clears the text, and a null list throws NullPointerException.
     */
    private void setCertsAlertMsg( List<String> emailAddress){
    	String issueToName = "";
    	for(String mail: emailAddress){
    		issueToName += mail;
    		issueToName += "\n";
    	}
    	if(issueToName != null)
    		mToName.setText(issueToName);
   		
    }

    
    
    public boolean isCertDlgShowing(){
    	return (mViewCertDlg != null)? mViewCertDlg.isShowing():false ;
    }
    /**
     * Unlike dismissAlertDlg, this calls dismiss without first checking isShowing.
     */
    public void destoryAlertDlg() {
		if (mViewCertDlg != null) {
			mViewCertDlg.dismiss();
		}
    }
    public void dismissAlertDlg() {
    	if (mViewCertDlg != null && mViewCertDlg.isShowing()) {
    		mViewCertDlg.dismiss();
    	}
    }
    public void cancelDlg(){
    	dismissAlertDlg();
    }
    



}
