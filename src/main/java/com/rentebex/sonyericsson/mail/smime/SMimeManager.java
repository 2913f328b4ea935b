/*
 * Manages S/MIME credentials through one shared instance: the default shared preferences hold a
 * "/"-separated list of installed certificate names, and the first entry is the one in use. Each
 * name is matched by files in a fixed keystore folder whose names come from
 * getKeyNameByCredentialsType. NativeSMIME writes those files from a PKCS#12 file, and lookups
 * read them back through the standard X.509 and RSA factories. makeSMIMEfile signs, encrypts, or
 * does both with the selected PEM file and with recipient PEM files staged in the cache folder,
 * then deletes the recipient files.
 */
package com.rentebex.sonyericsson.mail.smime;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.smime.installer.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class SMimeManager {
	
	static String TAG =  SMimeManager.class.getSimpleName();

	public static final boolean FEATRE_PATH_TEST = true; 

	/**
	 * Created lazily by getInstance; because that method is synchronized and static, threads share
	 * a single instance.
	 */
	private static SMimeManager sInstance;

	/** Preference key of the "/"-separated list of installed cert names */
	public static final String KEY_NAME = "KEY_NAME_";
	/** Folder Path to use Smime */
	public static final String CERT_KEYSTORE_FILE_FULL_PATH = "/data/data/com.rentebex.sonyericsson.mail/cert_keystore/";
	/** Folder Path for Test */
	public static final String CERT_KEYSTORE_FILE_COPYED_FULL_PATH = "/data/com.rentebex.sonyericsson.mail/cert_file/";

	public static final String PKCS12                       = "PKCS12";
	
	public static final String VPN                          = "VPN_";
	public static final String WIFI                         = "WIFI_";
	public static final String PUBLIC_KEY                   = "KEY";
	public static final String PRIVATE_KEY                  = "PKEY";
	public static final String CA_CERTIFICATE               = "CACERT_";
	public static final String USER_CERTIFICATE             = "USRCERT_";
	public static final String USER_PRIVATE_KEY             = "USRPKEY_";
	
	public static final String CERTIFICATE                  = "CERT";

	// handler: input keyname,  output : bytes
	public static final String PREF_SMIME_ENCRYPT = "preference_smime_encrypt";
	public static final String PREF_SMIME_KEY = "preference_smime_key";
	/**
	 * Credential type codes that getKeyNameByCredentialsType turns into file names. For the name
	 * work: 1 gives work.key, 2 gives work.crt, 4 gives work.pem, and 0 or 3 leave the bare name
	 * work.
	 */
	public static final int PREF_CERT_NAME      = 0;		// use get
	public static final int PREF_CERT_KEY       = 1;        // use get
	public static final int PREF_CERTIFICATE    = 2;        // use get
	public static final int PREF_CA_CERTIFICATE = 3;        // use get
	public static final int PREF_CERT_PEM       = 4;        // use get. PEM format Cert
	
	public final static String INSTALL_ACTION = "settings.INSTALL";

	/**
	 * Signer material handed out unchanged by the getCur* getters; mCaCerts starts as an empty
	 * list and the other two start as null.
	 */
	private X509Certificate mUserCert = null;
    private List<X509Certificate> mCaCerts = new ArrayList<X509Certificate>();
    private PrivateKey mKey = null;
    
    private SMimeManager() {}
    
    /**
     * The whole method is synchronized on the class, so two threads calling it at once cannot
     * build two instances.
     */
    public synchronized static SMimeManager getInstance() {
    	if (sInstance == null)
    		sInstance = new SMimeManager();
    	
    	return sInstance;
    }
    
    public boolean addCertificate() {
    	return false;
    }

    // true : encrypt all outgoing mail
	public static boolean getUseEncryptAllMail(Context context) {
		// An unset preference reads as false, so encryption is off until setUseEncryptAllMail
		// stores true.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SMIME_ENCRYPT, false);
	}
	public static void setUseEncryptAllMail(Context context, boolean isUseEncrypt) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(PREF_SMIME_ENCRYPT, isUseEncrypt);
		editor.commit();		
	}

	// true : sign all outgoing mail
	public static boolean getUseSignAllMail(Context context) {
		// Read from PREF_SMIME_KEY, which is a different preference from the encrypt flag above;
		// an unset value reads as false.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SMIME_KEY, false);
	}
	public static void setUseSignAllMail(Context context, boolean isUseSign) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(PREF_SMIME_KEY, isUseSign);
		editor.commit();		
	}

    /**
     * select a CertName Key as the used one
    */
	public boolean selectCertificate(Context context, String certName) {
		// The existence check also guarantees that the stored list is non-null, which
		// setPrefChangeCertName relies on because getPrefCertNames returns null when the list is
		// unset.
		if (!ExistKeyName(context, certName)) {
			Log.e(TAG, "Not exitst certName:"+certName);
			return false;
		}
		// delete list, add first and then load remain list
		setPrefChangeCertName(context, certName);
		return true;
	}

	/**
	 * delete a CertName Key, certName list in Preference
	*/
	public boolean deleteCertificate(Context context, String certName) {

		if (!ExistKeyName(context, certName)) {
			Log.e(TAG, "Not exitst certName:"+certName);
			return false;
		}

		// Files are deleted before the name is dropped from the list. If a file delete fails, the
		// name stays listed, so the list never loses an entry whose files remain.
		if (deleteCertificateKey(certName)) {
			if (setPrefDeleteCertName(context, certName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * delete all CertName Key, certName list in Preference
	 */
	public boolean deleteCertificateAll(Context context) {
		String keyNameList = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NAME, null);

		// With no stored list there is nothing to delete, and that counts as success.
		if (keyNameList == null) {
			return true;
		}

		String[] certNames = keyNameList.split("/");
		int count = certNames.length;
		// Walks the names from last to first. A failed file delete is not logged and does not stop
		// the loop, so the list is cleared even if some files remain.
		for (int i=count-1; i>=0; i--) {
			if (deleteCertificateKey(certNames[i])) {
				Log.e(TAG, "delete certNames:" + certNames[i]);
			}
		}

		// Success needs both the clear and a follow-up ExistKey check that finds no list left.
		if (setPrefDeleteCertAll(context)) {
			if (ExistKey(context) == false) {
				return true;
			}
		}

		return false;
	}

	/**  for smime  */
	public boolean existUserCertificate(Context context) {
		// Only the first list entry is checked; existence of its files on disk is not.
		String keyName = getPrefUsedKeyName(context);
		if (keyName == null) {
			return false;
		}
		return true;
	}

/** 
* get current private key
*/
	public PrivateKey getCurPrivateKey() {
		return mKey;
	}

/** 
* get current user certfication
*/
	public X509Certificate getCurUserCertificate() {
		return mUserCert;
	}

/** 
* get current ca certficate
*/
    public List<X509Certificate> getCurCACertificate() {
    	return mCaCerts;
    }	
	
	
	
	/**
	 * add Preference CertNames
	 */
	public boolean setPrefNewCertName(Context context, String Name) {
		// Prepends the new name, so the most recently added certificate becomes the one in use.
		// For example, adding c to "a/b" stores "c/a/b". The code does not check for an existing
		// entry, so a name added twice appears twice.
		String keyNameList = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NAME, null);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (keyNameList == null) {
			editor.putString(KEY_NAME, Name);
		} else {
			editor.putString(KEY_NAME, Name + "/" + keyNameList);
		}
		editor.commit();		
		return true;
	}

	/**
	 * move a Preference CertName to the front (used key)
	 */
	public boolean setPrefChangeCertName(Context context, String Name) {
		// Rebuilds the list with Name first and the rest in their old order: selecting b in
		// "a/b/c" stores "b/a/c". List.remove drops only the first equal entry.
		List<String> certLists = getPrefCertNames(context);
		certLists.remove(Name);

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		String keyNameList = Name;
		for (String sName : certLists) {
			keyNameList += "/" + sName;
		}
		if (keyNameList != null)
			editor.putString(KEY_NAME, keyNameList);
		editor.commit();
		return true;
	}

	/**
	 * clear all Preference CertNames
	 */
	public boolean setPrefDeleteCertAll(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Storing null through the editor removes the key, so later reads fall back to the null
		// default.
		editor.putString(KEY_NAME, null);
		editor.commit();
		return true;
	}

	/**
	 * remove a Preference CertName
	 */
	public boolean setPrefDeleteCertName(Context context, String Name) {
		String keyNameList = null;
		List<String> certLists = getPrefCertNames(context);
		// If Name is not in the list, nothing is removed and the same list is written back.
		certLists.remove(Name);

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String sName : certLists) {
        	// keyNameList stays null when no names remain, so deleting the only name, as with a in
        	// "a", removes the key rather than storing an empty string.
        	if (keyNameList == null) {
        		keyNameList = sName;
        	} else {
        		keyNameList += "/" + sName;
        	}
        }
        editor.putString(KEY_NAME, keyNameList);
        editor.commit();
		return true;
	}
	
	
	
	/**
	 * get Preference CertNames
	 */
	public List<String> getPrefCertNames(Context context) {
		List<String> retList = new ArrayList<String>();
		String keyNameList = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NAME, null);
		
		// Returns null rather than an empty list when nothing is stored, so callers must check for
		// null before iterating.
		if (keyNameList == null) {
			retList = null;
		} else {
			String[] certNames = keyNameList.split("/");
			for (int i=0; i<certNames.length; i++) {
				retList.add(certNames[i]);
			}
		}
		return retList;
	}
	
	/**
	 * get Preference Certificate name
	 */
	public String getPrefUsedKeyName(Context context) {

		String keyName = null;

		String keyNameList = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NAME, null);
		if (keyNameList != null) {
			String[] certNames = keyNameList.split("/");

			// A stored empty string splits into one empty entry, which is reported as having no
			// key in use.
			if (certNames[0].length() == 0) {
				return null;
			}

			return certNames[0]; // first is used key
		}
		return keyName;
	}
	
	/**
	 * exit key ?
	 */
	public boolean ExistKey(Context context) {

		boolean result = false;

		String keyNameList = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NAME, null);
		if (keyNameList != null) {
			String[] certNames = keyNameList.split("/");
			// Any non-null stored string makes this true; setPrefDeleteCertAll stores null, which
			// is what turns it false.
			if (certNames.length > 0) {
				result = true;
			}
		}

		return result;
	}	

    public boolean ExistKeyName(Context context, String name) {

    	boolean result = false;

    	String keyNameList = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NAME, null);
    	if (keyNameList != null) {
    		String[] certNames = keyNameList.split("/");

    		for (int i=0; i<certNames.length; i++) {
    			// Matching is an exact, case-sensitive comparison against each whole entry, so
    			// partial names never match.
    			if (certNames[i].equals(name)) {
    				return true;
    			}
    		}
    	}
    	return result;
}
    
	/**
	 * check installed cert count
	 */
	public int getInstalledCertCount(Context context) {

		int count = 0;
		
        String keyNameList = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NAME, null);
        // An unset list counts as zero; otherwise the count is the number of "/"-separated
        // entries, for example 3 for "a/b/c".
        if (keyNameList == null) {
        	count = 0;
        } else {
    		String[] certNames = keyNameList.split("/");
    		count = certNames.length;
        }
    	return count;
	}
	
	/**
	 * Reads the whole file named packageName in the keystore folder as text. A missing file, and
	 * any read error, comes out as FileKeyErrorException.
	 */
	public static String getKeyCode(String packageName) throws FileKeyErrorException{
		String keyCode = null;
		try {

			File PassWorkFile = new File(CERT_KEYSTORE_FILE_FULL_PATH, packageName);
			if (!PassWorkFile.exists()) {
				throw new FileKeyErrorException();
			}
			FileInputStream fis = new FileInputStream(PassWorkFile);
			try {
				keyCode = IOUtils.toString(fis);
			} finally {
				IOUtils.closeQuietly(fis);
			}
			
		} catch (Exception e) {
			throw new FileKeyErrorException();
		}
		return keyCode;
	}

	/**
	 * save a cert or key file into the keystore folder
	 */
	public void saveCertificateKey(String name, byte[] buff, int credentials_type) throws IOException {
		// Creates the keystore folder if needed. A failed mkdirs is not reported here and would
		// surface later when the file is opened.
		File dir = new File(CERT_KEYSTORE_FILE_FULL_PATH);
		if (!dir.isDirectory()) {
			if (dir.mkdirs())
				Log.e(TAG, "success create dir - path:" + dir.getAbsolutePath());
		}

	    // The file name is name plus the suffix for credentials_type, the same mapping that
	    // getCertificateOrKey and deleteCertificateKey use.
	    File file = new File(dir, getKeyNameByCredentialsType(name, credentials_type));
	    if (!file.exists()) {
	        try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(buff));
		// FileOutputStream truncates an existing file, so saving again under the same name and
		// type replaces the old content.
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		// Copies buff in 1024-byte chunks; the finally block closes both streams even when a write
		// throws.
		try {
	    byte[] buffer = new byte[1024];
	    int len;
	    while ((len = in.read(buffer,0,1024)) != -1) {
	    	out.write(buffer, 0, len);
	    }
	    out.flush();
		} finally {
	    out.close();
	    in.close();
		}
	}

	/**
	 * delete all cert and key files of a cert name
	 */
	public boolean deleteCertificateKey(String name) {
		File dir = new File(CERT_KEYSTORE_FILE_FULL_PATH);
		if (!dir.isDirectory()) {
			Log.e(TAG, "not exist - dir" + dir.getAbsolutePath());
			return false;
		}

		// Tries types 1 to 4, that is the .key file, the .crt file, the bare-name CA file and the
		// .pem file. Missing files are skipped, and the method returns false at the first delete
		// that fails, leaving any later files in place.
		for (int i = PREF_CERT_KEY; i <= PREF_CERT_PEM; i++) {
			File file = new File(dir, getKeyNameByCredentialsType(name, i));
			if (!file.exists()) {
				Log.e(TAG, "file exist - file" + file.getAbsolutePath());
			}
			if (file.exists() && !Util.deleteFile(file)) {
				Log.e(TAG, "fail delete cert - " + file.getAbsolutePath());
				return false;
			}
		}
		return true;
	}

	/**
	 * install a PKCS12 file as key, cert, CA cert and PEM files
	 */
	public boolean installPKCS12(String PfxFullPath, String password, String name) throws IOException {
		File dir = new File(CERT_KEYSTORE_FILE_FULL_PATH);
		if (!dir.isDirectory()) {
			if (dir.mkdirs())
				Log.e(TAG, "success create dir - path:" + dir.getAbsolutePath());
		}

		// The PEM file is created in advance, while the key, certificate and CA paths are only
		// passed to the native call.
		File pemfile = new File(dir, getKeyNameByCredentialsType(name, PREF_CERT_PEM));
		if (!pemfile.exists()) {
			try {
				pemfile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		File keyfile = new File(dir, getKeyNameByCredentialsType(name, PREF_CERT_KEY));
		File certfile = new File(dir, getKeyNameByCredentialsType(name, PREF_CERTIFICATE));
		File caCertfile = new File(dir, getKeyNameByCredentialsType(name, PREF_CA_CERTIFICATE));

		NativeSMIME mSMIME = new NativeSMIME();
		// NativeSMIME reports success with status 0, and any other value makes this method return
		// false.
		int status = mSMIME.installPKCS12(PfxFullPath, password, keyfile.getAbsolutePath(), certfile.getAbsolutePath(),
				caCertfile.getAbsolutePath(), pemfile.getAbsolutePath());
		return (status == 0);
	}

	/**
	 * convert a PKCS12 file to a PEM file
	 */
	public boolean setCertPEM(String PfxFullPath, String password, String name) throws IOException {
		File dir = new File(CERT_KEYSTORE_FILE_FULL_PATH);
		if (!dir.isDirectory()) {
			if (dir.mkdirs())
				Log.e(TAG, "success create dir - path:" + dir.getAbsolutePath());
		}

		File file = new File(dir, getKeyNameByCredentialsType(name, PREF_CERT_PEM));
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Writes only the PEM form of the PKCS#12 file to name.pem; status 0 means success.
		NativeSMIME mSMIME = new NativeSMIME();
		int status = mSMIME.createPKCS12toPEM(PfxFullPath, password, file.getAbsolutePath());
		return (status == 0);
	}

	/**
	 * build the S/MIME mail file.
	 * smimeType : 1 sign, 2 encrypt, 3 sign and encrypt
	 */
	public boolean makeSMIMEfile(Context context, int smimeType, File bodyFile, File headFile, File outFile, int recipientCertsCount) {
		
		NativeSMIME mSMIME = new NativeSMIME();
		String outFilePath = outFile.getAbsolutePath();
		int ret = 0;
		// The header file is decoded with the platform default charset and trimmed before it goes
		// to the native calls.
		String top = getMimeDataByFile(headFile);
		String header = top.trim();
		
		// Type 1 signs with the PEM file of the certificate currently selected in preferences.
		if (smimeType == 1) {
			String certPEMPath = getCurCertPEMPath(context);
			ret = mSMIME.signingMailbyCMSaddHead(certPEMPath,bodyFile.getAbsolutePath(), outFilePath, header);
	   		if (ret == 0) {
	   			Log.e(TAG, "Sucess create smime mail");
	   		}
		} else if (smimeType == 2) {
			// Encryption receives the recipient base path and the count of recipient certificates,
			// which matches the indexed files removed at the end.
			String recipientPEMPath = getPEMRecipientFilePath(context); // Recipient(receive) PEM Cert
			ret = mSMIME.encryptSMIMEbyCMSaddHead(bodyFile.getAbsolutePath(), outFilePath, header, recipientPEMPath, recipientCertsCount);
	   		if (ret == 0) {
	   			Log.e(TAG, "Sucess create smime mail");
	   		}
		} else if (smimeType == 3) {
			// Type 3 first signs into a temporary file in the cache folder, then encrypts that
			// file, and deletes it whether or not either step succeeded.
			File signedFile = null;
			try {
				signedFile = File.createTempFile("rfc822SignedText", null, context.getCacheDir());
			} catch (IOException e1) {
				EasSettings.Eventlog.e(context, TAG, e1.toString());
				e1.printStackTrace();
				// This early return skips the shared cleanup below, so recipient files are removed
				// here as well.
				if (recipientCertsCount > 0)
					deletePEMRecipientFiles(context, recipientCertsCount);
				return false;
			}
			String certPEMPath = getCurCertPEMPath(context); // Send Email Singer Cert
			ret = mSMIME.signingMailbyCMS(certPEMPath, bodyFile.getAbsolutePath(), signedFile.getAbsolutePath());
	   		if (ret == 0) {
				Log.d(TAG, "Sucess signing mail");
		   		String recipientPEMPath = getPEMRecipientFilePath(context); // Recipient(receive) PEM Cert
				ret = mSMIME.encryptSMIMEbyCMSaddHead(signedFile.getAbsolutePath(), outFilePath, header, recipientPEMPath, recipientCertsCount);
		   		if (ret == 0) {
					Log.d(TAG, "Sucess encrypt mail");
		   		}
	        }
			signedFile.delete();
		}
		
		// 사용된 recipient Cert들 삭제
		if (recipientCertsCount > 0)
			deletePEMRecipientFiles(context, recipientCertsCount);
		
		// Any smimeType other than 1, 2 or 3 runs no native call, leaving ret at 0 so the method
		// returns true.
		return (ret==0);
	}
	
    private String getMimeDataByFile(File cert) {
    	// Reads the whole file and decodes it with the platform default charset.
    	byte[] data = Util.readFile(cert);
    	return new String(data);
	}
	
    public void displaySMIMEFailDlg(Context context, int status) {
		Log.e(TAG, "status:" + status);
		// Shows the localized failure text followed by NativeSMIME's description of the status
		// code.
		String text1 = context.getResources().getString(R.string.smime_make_fail);
        StringBuffer mStringBuf = new StringBuffer(1024);
        mStringBuf.append(text1);
        mStringBuf.append(NativeSMIME.getErrStatus(status));
        Toast.makeText(context, mStringBuf.toString(), Toast.LENGTH_SHORT).show();
	}


    /**
     * Wraps a base64 certificate string in PEM header and footer lines, with at most 64 characters
     * per body line. For a 130-character string, the body lines hold characters 0-63, 64-127 and
     * 128-129; an empty string gives only the two marker lines.
     */
    public String makePemByCertificate(String cert) {
    	StringBuffer pem_data = new StringBuffer();
    	pem_data.append(PEM_START_LINE_STR);
    	pem_data.append("\n");
    	for (int i=0; i<cert.length(); i++) {
    		int end = i+64;
    		// Clamps the last slice to the end of the string, so the final line may be shorter
    		// than 64 characters.
    		if (end > (cert.length() - 1))
    			end = cert.length();
    		CharSequence base64line = cert.subSequence(i, end);

    		// Together with the loop's i++, this advances i by exactly 64, to the start of the
    		// next line.
    		i += 64 - 1;
    		pem_data.append(base64line);
    		pem_data.append("\n");
    	}
		pem_data.append(PEM_END_LINE_STR);	
		return pem_data.toString();
    }
    
    private static final String PEM_START_LINE_STR = "-----BEGIN CERTIFICATE-----";
    private static final String PEM_END_LINE_STR = "-----END CERTIFICATE-----\n";
    
	public static final String RECIPIENT_CERT_FILE_NAME = "recipientCert";    
    
    public String getRecipientFileDirPath(Context context) {
    	// /data/data/com.rentebex.sonyericsson.mail/cache/
		String filePath = context.getCacheDir().getAbsolutePath();
		return filePath;
    }
    
    public String getPEMRecipientFilePath(Context context) {
    	String cacheDir = getRecipientFileDirPath(context);
    	// Base path for recipient certificates; the actual files add an index, such as
    	// recipientCert0 and recipientCert1.
    	return cacheDir + "/" + RECIPIENT_CERT_FILE_NAME ; 
    }

    public String getPEMRecipientFileName() {
    	return RECIPIENT_CERT_FILE_NAME; 
    }

    public void deletePEMRecipientFiles(Context context, int recipientCertsCount) {
    	// Deletes recipientCert0 up to recipientCert(count-1). A failure is only logged and does
    	// not stop the loop.
    	for (int i=0; i<recipientCertsCount; i++) {
        	String filePath = getPEMRecipientFilePath(context) + Integer.toString(i) ;
        	File pemFile = new File(filePath);
        	if (!Util.deleteFile(pemFile)) {
    			Log.e(TAG, "delete Fail:" + pemFile.getAbsolutePath());
    		}
    	}
    }
    
    public String getCurCertPEMPath(Context context) {
		// With no name selected, keyName is null and string concatenation yields the file name
		// null.pem.
		String keyName = getPrefUsedKeyName(context);
		String retPath = getKeyNameByCredentialsType(keyName, PREF_CERT_PEM);
		
		return CERT_KEYSTORE_FILE_FULL_PATH + retPath;
	}

    
	public String getCurCertificatePath(Context context) {
		// Same lookup as getCurCertPEMPath, but for the .crt file of the selected name.
		String keyName = getPrefUsedKeyName(context);
		String retPath = getKeyNameByCredentialsType(keyName, PREF_CERTIFICATE);
		return CERT_KEYSTORE_FILE_FULL_PATH + retPath;
	}
	
	public byte[] getCertificateOrKey(String name, int credentials_type) {
		byte[] data = null;

		File certKeyFile = new File(CERT_KEYSTORE_FILE_FULL_PATH, getKeyNameByCredentialsType(name, credentials_type));

		// Returns null only when the path is absent; otherwise the file is read whole into an
		// array sized by its length.
		if (!certKeyFile.exists() && !certKeyFile.isDirectory()) {
			Log.e(TAG, "Not Exist key:" + name + ", credentials_type:" + credentials_type);
			return null;
		}

		try {
			data = new byte[(int) certKeyFile.length()];
			FileInputStream fis = new FileInputStream(certKeyFile);
			fis.read(data);
			fis.close();
		} catch (Exception e) {
			Log.e(TAG, "cert file read error: " + e);
			return null;
		}
		return data;
	}
	
	/**
	 * Types outside 1, 2 and 4 add no suffix, so PREF_CERT_NAME and PREF_CA_CERTIFICATE both map
	 * to the bare name.
	 */
	private String getKeyNameByCredentialsType(String name, int credentials_type) {
		String keyName = name;
		switch (credentials_type) {
			case PREF_CERT_KEY:			// private key
				keyName += ".key";
				break;
			case PREF_CERTIFICATE:		// public cert
				keyName += ".crt";
				break;
			case PREF_CERT_PEM:			// PEM format
				keyName += ".pem";
				break;				
		}
		return keyName;
	}
	
	/**
	 * get Private Key from PKCS8 encoded bytes
	 */
	PrivateKey getPrivateKeyByBytes(byte[] bytes) {
		try {
			// Expects PKCS#8-encoded RSA key bytes. Any failure, including a non-RSA key, is
			// logged and rethrown unchecked, so callers get no checked exception.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PrivateKey UserKey = keyFactory.generatePrivate(
			new PKCS8EncodedKeySpec(bytes));
			return UserKey;
		} catch (Exception e) {
			Log.w(TAG, "setPrivateKey(): " + e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * get a SMIME UserCertificate
	 */
	public X509Certificate getUserCertficateByName(Context context, String name) throws FileKeyErrorException {
		// A missing .crt file throws FileKeyErrorException, while bytes that fail to parse come
		// back as null from getCertByBytes.
		byte[] uesrCert = getCertificateOrKey(name, PREF_CERTIFICATE);
		if (uesrCert == null) {
			Log.w(TAG, "fail - getCurUserCertficate()");
			throw new FileKeyErrorException();
		}
		X509Certificate userCert = getCertByBytes(uesrCert);
		return userCert;
    }

	/**
	 * get a SMIME CACertificate
	 */
    public List<X509Certificate> getCACertficatesByName(Context context, String name) {
    	// The CA file uses the bare name and holds a serialized ArrayList of DER byte arrays,
    	// which installer Util.fromBytes restores.
    	byte[] Certs = getCertificateOrKey(name, PREF_CA_CERTIFICATE);
    	if (Certs == null) {
			Log.w(TAG, "fail - getCurCACertficate()");
			return null;
		}
		
    	@SuppressWarnings("unchecked")
		ArrayList<byte[]> certs = (ArrayList<byte[]>) com.rentebex.sonyericsson.mail.smime.installer.Util.fromBytes(Certs);
		List<X509Certificate> CaCerts = new ArrayList<X509Certificate>();
    	for (byte[] cert : certs) {
    		// An entry that fails to parse is added as null, because getCertByBytes returns null
    		// instead of throwing.
    		CaCerts.add(getCertByBytes(cert));
    	}
    	
    	// An empty CA list is reported as null, the same as a missing file.
    	if (CaCerts.size() == 0)
    		return null;
    	return CaCerts;

    }	

    /**
     * get a SMIME Certficate by Preference name of User/Smime Setting
     */
	public List<X509Certificate> getCertficateByName(Context context, String name) throws FileKeyErrorException {
		Log.d(TAG, "getCertficateByName name:" + name);
		List<X509Certificate> userCerts = new ArrayList<X509Certificate>();
		// Wraps the single user certificate in a one-element list. The null check turns an
		// unparsable certificate into FileKeyErrorException as well.
		X509Certificate userCert = getUserCertficateByName(context, name);
		if (userCert == null) {
			Log.w(TAG, "fail - getCurUserCertficate()");
			throw new FileKeyErrorException();
		}
		userCerts.add(userCert);
		Log.d(TAG, "got a cert");
		return userCerts;
	}
	
    /**
     * Parses one X.509 certificate; a null input or a parse error gives null.
     */
    private X509Certificate getCertByBytes(byte[] bytes) {
    	if (bytes == null) {
    		return null;
    	}
    	try {
    		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
    		return (X509Certificate) certFactory.generateCertificate(
    				new ByteArrayInputStream(bytes));
    	} catch (CertificateException e) {
    		Log.w(TAG, "parseCert(): " + e);
    		return null;
    	}
    }

    public boolean put(byte[] buffName, byte[] buff) throws IOException {

    	// Both the name and the data are limited to 65535 bytes; larger or null input returns
    	// false without touching disk.
    	if (buffName == null || buffName.length > 65535)
    		return false;
    	if (buff == null || buff.length > 65535)
    		return false;

		File dir = new File(CERT_KEYSTORE_FILE_FULL_PATH);
		if (!dir.isDirectory()) {
			if (dir.mkdirs())
				Log.e(TAG, "success create dir - path:" + dir.getAbsolutePath());
		} 
		
	    // The file name is the UTF-8 decoding of buffName, so get must be called with the same
	    // bytes to find the file.
	    File file = new File(dir, toString(buffName));
	    if (!file.exists()) {
	        try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(buff));
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
	    byte[] buffer = new byte[1024];
	    int len;
	    while ((len = in.read(buffer,0,1024)) != -1) {
	    	out.write(buffer, 0, len);
	    	out.flush();
	    }
	    out.close();
	    in.close();
    	return true;
    }

    /**
     * get from cert & key
	 */
    public byte[] get(byte[] buffName) throws IOException {
        byte[] data = null;
        // Looks up the file written by put under the UTF-8 decoding of buffName; a missing file
        // gives null.
        File certKeyFile = new File(CERT_KEYSTORE_FILE_FULL_PATH, toString(buffName));

        if (!certKeyFile.exists() && !certKeyFile.isDirectory()) {
        	return null;
        }

		try {
			data = new byte[(int) certKeyFile.length()];
			FileInputStream fis = new FileInputStream(certKeyFile);
			fis.read(data);
			fis.close();
			Log.e(TAG, "data length:" + data.length);
		} catch (Exception e) {
			Log.w(TAG, "cert file read error: " + e);
			return null;
		}
    	return data;
    }
    
    /**
     * Checked error for a certificate or key file that is missing or cannot be read.
     */
    public static class FileKeyErrorException extends Exception {

		private static final long serialVersionUID = -5584446082272581964L;

	}
  
	private static byte[] getBytes(String string) {
		try {
			// UTF-8 is always supported on Java platforms, so the wrapped exception is not
			// expected to occur.
			return string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static String toString(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}	

	
	// save data as a file in the cache folder
	public void createFileByByteBuf(Context context, String fileName, byte[] data) {
		
		String cacheDir = getRecipientFileDirPath(context);
		// create File
        File mCertFile = new File(cacheDir, fileName);
        Log.w(TAG, "mCertFile:" + mCertFile.getAbsolutePath()); 
        
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(data));
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(mCertFile));
		    byte[] buffer = new byte[1024];
		    int len;
		    while ((len = in.read(buffer,0,1024)) != -1) {
		    	out.write(buffer, 0, len);
		    	out.flush();
		    }		
		    
		    out.close();
		    in.close();
            
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the output quietly here as well, since an exception in the try skips the
			// explicit close.
			IOUtils.closeQuietly(out);
		}
	}

	public void printCertNames(Context context) {
		
		Log.e(TAG, "printCertNames ------------------------- [");
		String keyNameList = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NAME, null);
		// The closing marker line is logged only when a list exists.
		if (keyNameList != null) {
			for (String certName : keyNameList.split("/")) {
				Log.e(TAG, certName);
			}
			Log.e(TAG, "printCertNames ------------------------- ]");
		}
	}
	
}
