/*
 * Shows an S/MIME certificate in an alert dialog and fills its detail view from the X.509 subject,
 * issuer and validity fields. viewCertificateDialog stores the command target and certificate name
 * in fields, builds one of three button layouts, shows the dialog and then fills the inflated view
 * through setCertsAlertMsg. The delete and select listeners and selectCert read those fields only
 * when a button is pressed, so a later call changes what the buttons of an earlier dialog act on.
 * Name fields come from certElementParse, which scans the distinguished-name string, and dates
 * come from reformatCertificateDate.
 */
package com.rentebex.sonyericsson.mail.smime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;

import java.security.cert.X509Certificate;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SMimeCertificateView {

	public static String TAG = SMimeCertificateView.class.getSimpleName();
	Context mContext;
	/**
	 * Set on each viewCertificateDialog call that gets a non-null list, and read only when a
	 * dialog button is clicked.
	 */
	private CertificateCmds mSettingsViewCmds;
	private String mCertName;

    /**
     * Selectors for certElementParse; SIG_ALG_NAME has no case there, so passing it falls to the
     * default and yields null.
     */
    private static final int ISSUE_NAME = 0;
    private static final int ISSUE_ORGANIZATION = 1;
    private static final int ISSUE_ORGANIZATION_UNIT = 2;
    private static final int SIG_ALG_NAME = 3;
	
	/**
	 * Replaced on each call to viewCertificateDialog; a dialog shown earlier is not dismissed
	 * here.
	 */
	private AlertDialog mViewCertDlg;

    public SMimeCertificateView(Context context) {
    	mContext = context;
	}
    
    /**
     * Does nothing when certs is null; otherwise certItem must be non-null because its name is
     * read first. With isCheckBtn false only Cancel is offered. With isCheckBtn true, Cancel and
     * Delete are offered, and Select is added only when the item is not the certificate in use.
     */
    public void viewCertificateDialog(CertificateCmds certCmds, List<X509Certificate> certs,CertItem certItem, boolean isCheckBtn){
    	if(certs != null){
    		mSettingsViewCmds = certCmds;
    		mCertName = certItem.getCertName();

    		// Inflated without a parent and handed to the dialog; this same instance is filled
    		// below once the dialog is shown.
    		View certDetailView = LayoutInflater.from(mContext).inflate(R.layout.certificate_view, null);

    		if(isCheckBtn){
    			if(certItem.isUsedCert()){
    				mViewCertDlg = new AlertDialog.Builder(mContext)
    				.setTitle(R.string.ssl_certificate)
    				.setIcon(R.drawable.ic_dialog_certificate_partially_secure)
					.setView(certDetailView)
					.setNegativeButton(mContext.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.e(TAG, "cancel");
							}
    				})
    				.setNeutralButton(mContext.getResources().getString(R.string.menu_delete), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.e(TAG, "delete");
							// Passes whatever name the field holds at click time, which a later
							// viewCertificateDialog call may have replaced.
							mSettingsViewCmds.execRemoveCert(mCertName);
						}
					})
    				.create();
    			}else{
    				mViewCertDlg = new AlertDialog.Builder(mContext)
    				.setTitle(R.string.ssl_certificate)
    				.setIcon(R.drawable.ic_dialog_certificate_partially_secure)
					.setView(certDetailView)
					.setNegativeButton(mContext.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.e(TAG, "cancel");
						}
					})
					.setNeutralButton(mContext.getResources().getString(R.string.menu_delete), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.e(TAG, "delete");
							mSettingsViewCmds.execRemoveCert(mCertName);
						}
					})
    				.setCancelable(true)
					.setPositiveButton(mContext.getResources().getString(R.string.select), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.e(TAG, "select");
							// selectCert tells the caller only when the selection succeeded.
							selectCert();
						}
					})
					.create();
    			}

    		}else{
				mViewCertDlg = new AlertDialog.Builder(mContext)
				.setTitle(R.string.ssl_certificate)
				.setIcon(R.drawable.ic_dialog_certificate_partially_secure)
				.setView(certDetailView)
				.setNegativeButton(mContext.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.e(TAG, "cancel");
					}
				})
				.create();
    		}
    		// The dialog is shown before its fields are filled; setCertsAlertMsg writes into the
    		// view the dialog already holds, so the text appears in the open dialog.
    		mViewCertDlg.show();
    		setCertsAlertMsg(certDetailView, certs);
    	}

    }

    /**
     * Returns the first certificate's notAfter date as MM-dd-yyyy. Because reformatCertificateDate
     * never returns null, the loop always stops at the first element. An empty list gives null,
     * and a null list throws NullPointerException.
     */
    public String getCertexpiresOnDate(List<X509Certificate> certs){
    	for(X509Certificate x509Cert: certs){
    		String expiresOnDate = reformatCertificateDate(x509Cert.getNotAfter().getTime());
    		if(expiresOnDate != null){
    			return expiresOnDate;
    		}else{
    			continue;
    		}
    	}
   		return null;
    }
    
    /**
     * Every certificate in the list is written into the same text views, so the last certificate
     * that has a given field wins. Earlier values stay only where later certificates lack that
     * field. Example: for the list [leaf, issuer], the dialog ends up showing the issuer
     * certificate's subject, issuer and dates.
     */
    private void setCertsAlertMsg(View certDetailView, List<X509Certificate> certs){
    	if(certs != null){
			TextView toName = (TextView)certDetailView.findViewById(R.id.to_name);
			TextView toOrganization = (TextView)certDetailView.findViewById(R.id.to_organization);
			TextView toOrganizationUnit = (TextView)certDetailView.findViewById(R.id.to_organization_unit);
			
			TextView byName = (TextView)certDetailView.findViewById(R.id.by_name);
			TextView byOrganization = (TextView)certDetailView.findViewById(R.id.by_organization);
			TextView byOrganizationUnit = (TextView)certDetailView.findViewById(R.id.by_organization_unit);
			
			TextView issuedOn = (TextView)certDetailView.findViewById(R.id.issued_on);
			TextView expiresOn = (TextView)certDetailView.findViewById(R.id.expires_on);            			
			
			//parse cert
        	for(X509Certificate x509Cert: certs){
        		
            	// The subject DN string is parsed again for each field; a null result leaves the
            	// view's current text unchanged.
            	String issueToName = certElementParse(x509Cert.getSubjectDN().toString(),ISSUE_NAME);
            	if(issueToName != null)
            		toName.setText(issueToName);
            	
            	String issueToOrg = certElementParse(x509Cert.getSubjectDN().toString(),ISSUE_ORGANIZATION);
            	if(issueToOrg != null)
            		toOrganization.setText(issueToOrg);
            	
            	String issueToOrgUnit = certElementParse(x509Cert.getSubjectDN().toString(),ISSUE_ORGANIZATION_UNIT);
            	if(issueToOrgUnit != null)
            		toOrganizationUnit.setText(issueToOrgUnit);

            	String issueByName = certElementParse(x509Cert.getIssuerDN().toString(),ISSUE_NAME);
            	if(issueByName != null)
            		byName.setText(issueByName);
            	
            	String issueByOrg = certElementParse(x509Cert.getIssuerDN().toString(),ISSUE_ORGANIZATION);
            	if(issueByOrg != null)
            		byOrganization.setText(issueByOrg);
            	
            	String issueByOrgUnit = certElementParse(x509Cert.getIssuerDN().toString(),ISSUE_ORGANIZATION_UNIT);
            	if(issueByOrgUnit != null)
            		byOrganizationUnit.setText(issueByOrgUnit);
            	
            	// Dates never come back null, so both date views always take this certificate's
            	// values.
            	String issueOnDate = reformatCertificateDate(x509Cert.getNotBefore().getTime());
            	if(issueOnDate != null)
            		issuedOn.setText(issueOnDate);
            	
            	String expiresOnDate = reformatCertificateDate(x509Cert.getNotAfter().getTime());
            	if(expiresOnDate != null)
            		expiresOn.setText(expiresOnDate);

        	}
    	}
    }
    /**
     * Fills the same views as setCertsAlertMsg from a single certificate passed as Object. The
     * argument is cast to X509Certificate, so any other type throws ClassCastException.
     */
    private void setCertAlertMsg(View certDetailView, Object objCert) {
    	if(objCert != null){
			TextView toName = (TextView)certDetailView.findViewById(R.id.to_name);
			TextView toOrganization = (TextView)certDetailView.findViewById(R.id.to_organization);
			TextView toOrganizationUnit = (TextView)certDetailView.findViewById(R.id.to_organization_unit);
			
			TextView byName = (TextView)certDetailView.findViewById(R.id.by_name);
			TextView byOrganization = (TextView)certDetailView.findViewById(R.id.by_organization);
			TextView byOrganizationUnit = (TextView)certDetailView.findViewById(R.id.by_organization_unit);
			
			TextView issuedOn = (TextView)certDetailView.findViewById(R.id.issued_on);
			TextView expiresOn = (TextView)certDetailView.findViewById(R.id.expires_on);            			
			X509Certificate x509Cert=(X509Certificate)objCert;
			//parse cert

            	String issueToName = certElementParse(x509Cert.getSubjectDN().toString(),ISSUE_NAME);
            	if(issueToName != null)
            		toName.setText(issueToName);
            	
            	String issueToOrg = certElementParse(x509Cert.getSubjectDN().toString(),ISSUE_ORGANIZATION);
            	if(issueToOrg != null)
            		toOrganization.setText(issueToOrg);
            	
            	String issueToOrgUnit = certElementParse(x509Cert.getSubjectDN().toString(),ISSUE_ORGANIZATION_UNIT);
            	if(issueToOrgUnit != null)
            		toOrganizationUnit.setText(issueToOrgUnit);

            	String issueByName = certElementParse(x509Cert.getIssuerDN().toString(),ISSUE_NAME);
            	if(issueByName != null)
            		byName.setText(issueByName);
            	
            	String issueByOrg = certElementParse(x509Cert.getIssuerDN().toString(),ISSUE_ORGANIZATION);
            	if(issueByOrg != null)
            		byOrganization.setText(issueByOrg);
            	
            	String issueByOrgUnit = certElementParse(x509Cert.getIssuerDN().toString(),ISSUE_ORGANIZATION_UNIT);
            	if(issueByOrgUnit != null)
            		byOrganizationUnit.setText(issueByOrgUnit);
            	
            	String issueOnDate = reformatCertificateDate(x509Cert.getNotBefore().getTime());
            	if(issueOnDate != null)
            		issuedOn.setText(issueOnDate);
            	
            	String expiresOnDate = reformatCertificateDate(x509Cert.getNotAfter().getTime());
            	if(expiresOnDate != null)
            		expiresOn.setText(expiresOnDate);

    	}
    	
    }
    
    /**
     * Splits the DN string on commas and returns the text after the key in the first segment whose
     * upper-cased form contains the wanted key (CN=, O= or OU=). Example: "CN=Alice, O=Example,
     * C=US" with ISSUE_ORGANIZATION reaches " O=Example", splits it into [" ", "Example"] and
     * returns "Example". Returns null for a null string, an unknown selector or no match.
     */
    private String certElementParse(String certName, int nPara) {
        String strRet = null;
        if (certName != null) {
            String [] strings = certName.split(",");
            switch (nPara) {
                case ISSUE_NAME:
                {
                    for (String s: strings) {
                        // The containment test ignores case but the split below does not. A
                        // segment whose split gives fewer than two parts, such as "CN=" with an
                        // empty value, is skipped and the search moves on.
                        if (s.toUpperCase().contains("CN=")) {
                            String[] tmp = s.split("CN=");
                            if(tmp == null){
                            	break;
                            }
                            if (tmp.length >= 2) {
                                strRet = tmp[1];
                                // This break leaves only the for loop; the case's own break
                                // follows after the block.
                                break;
                            }
                        }
                    }
                }
                break;
                case ISSUE_ORGANIZATION:
                {
                    for (String s: strings) {
                        // "OU=" does not contain "O=", so organization-unit segments are not taken
                        // as the organization.
                        if (s.toUpperCase().contains("O=")) {
                            String[] tmp = s.split("O=");
                            if(tmp == null){
                            	break;
                            }
                            if (tmp.length >= 2) {
                                strRet = tmp[1];
                                break;
                            }
                        }
                    }
                }
                break;
                case ISSUE_ORGANIZATION_UNIT:
                {
                    for (String s: strings) {
                        if (s.toUpperCase().contains("OU=")) {
                            String[] tmp = s.split("OU=");
                            if(tmp == null){
                            	break;
                            }
                            if (tmp.length >= 2) {
                                strRet = tmp[1];
                                break;
                            }
                        }
                    }
                }
                break;
                default:
                break;
            }
        }
        return strRet;
    }
    
    /**
     * Formats epoch milliseconds as two-digit month, two-digit day and four-digit year in the
     * default time zone. For example, 0 gives "01-01-1970" when that zone is UTC. A new formatter
     * and buffer are made on each call, and the result is never null.
     */
    private String reformatCertificateDate(long date) {
        Date mDateCache = new Date();
        SimpleDateFormat mSystemDateFormat = new SimpleDateFormat("MM-dd-yyyy");
        StringBuffer mSb = new StringBuffer(16);
        FieldPosition mFieldPos = new FieldPosition(0);
    	mDateCache.setTime(date);
 		mSb.delete(0, mSb.length());
 		mSystemDateFormat.format(mDateCache, mSb, mFieldPos);
        return mSb.toString();
    }

    /**
     * Asks SMimeManager to select the stored certificate name. On failure, a toast with the
     * failure text is shown first. The toast with the bare name appears in both outcomes.
     */
    private void selectCert() {
    	SMimeManager mSMimeManager = SMimeManager.getInstance();
    	boolean selected = mSMimeManager.selectCertificate(mContext, mCertName);
    	if (!selected) {
    		Toast.makeText(mContext, "fail select cert:"+mCertName, Toast.LENGTH_SHORT).show();
    	}
    	Toast.makeText(mContext, mCertName, Toast.LENGTH_SHORT).show();
    	if (selected) {
    		mSettingsViewCmds.execSelectCert(mCertName);
    	}
    }

}
