/*
 * Keeps password and security-policy state in the app's default SharedPreferences, plus a password
 * history table reached through a content provider. Account policy is copied into TEMP_ keys by
 * setTempPolicyInfo, and getAccoutPolicy reads those keys back when the account is not ready.
 * getDevicePolicy reads the device-side PREF_ keys instead. Passwords are stored only in encoded
 * form and are checked by encoding the candidate. All writers share one editor and commit at once,
 * and getInt supplies per-key defaults that match the PolicyProperty constructor.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.Password;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

public class PolicyPreferences {
    /**
     * Created lazily by getDefault, but the public constructor can still make separate instances
     * over the same preferences file.
     */
    private static PolicyPreferences mInst = null;
    private static final String TAG = PolicyPreferences.class.getSimpleName();

    public static final String PREF_PASSWORD_TYPE = "pref_password_type";
    public static final String PREF_POLICY_PASS_MAX_FAIL = "policy_password_fail";
    public static final String PREF_POLICY_DEVICE_LOCK_TIME = "policy_password_lock_time";
    public static final String TEMP_POLICY_PASS_TYPE = "temp_plicy_pass_type";
    public static final String TEMP_POLICY_PASS_MAX_FAIL = "temp_plicy_pass_max_fail";
    public static final String TEMP_POLICY_DEVICE_LOCK_TIME = "temp_plicy_Lock_time";
    /**
     * Count of failed attempts; clearPassword and clearDevicePolicy reset it to 0.
     */
    public static final String PREF_PASSWORD_FAIL = "pref_password_fail_count";
    public static final String TEMP_POLICY_PASS_LENGTH = "temp_plicy_pass_length";


    /**
     * Value holder for one policy snapshot. The constructor values are the fallback whenever no
     * stored data supplies a field, and getInt, clearTempPolicy and clearDevicePolicy repeat them:
     * 10 failures, length 4, and a 300-second lock time.
     */
    public static class PolicyProperty{

		public boolean use;
		/**
		 * On the device side, setPassword builds this as a bit set: bit 1 is always set, and bit 2
		 * is added when the complexity score is above 0.
		 */
		public int type;
		public int fail;
		public int complex;
		public int len;
		public int locktime;
    	public int expiretime;
    	public int history;
        /**
         * Only getDevicePolicy reads this from PREF_LOCAL_DEVICE_WIPE, so account-based snapshots
         * keep the default of true.
         */
        public boolean localwipe;
        public boolean encryptDevice;
        public boolean encryptStorage;
        public boolean recoveryEnable;

    	public PolicyProperty(){
			use = false;
			type = 0;
			fail = 10;
			complex = 0;
			len = 4;
			locktime = 300;
    		expiretime = 0;
    		history = 0;
            localwipe = true;
            encryptDevice = false;
            encryptStorage = false;
    		recoveryEnable = false;
    	}
    }


    public static final String PREF_PASSWORD_COMPLEX = "pref_password_complex";
    public static final String TEMP_POLICY_PASS_COMPLEX = "temp_plicy_pass_complex";
    public static final String PREF_PASSWROD_ENCRYPTION_STORAGE = "pref_password_encryption_storage";

    public static final String PREF_LOCAL_DEVICE_WIPE = "pref_local_device_wipe";
    public static final String PREF_PASSWORD_SET_TIME = "pref_password_set_time";
    public static final String PREF_POLICY_TEMP_KEY = "policy_temp_key";

    public static final String PREF_PASSWROD_RECOVERY = "pref_password_recovery";
    public static final String PREF_PASSWROD_HISTORY = "pref_password_history";
    public static final String TEMP_PREF_PASSWROD_RECOVERY = "temp_pref_password_recovery";
    public static final String TEMP_PREF_PASSWROD_HISTORY = "temp_pref_password_history";
    
    public static final String PREF_POLICY_LOCK_POPUP = "pref_password_lock_popup";
    public static final String PREF_PASSWORD_LOCK = "pref_password_lock";
    public static final String PREF_PASSWORD_SET = "pref_password_set";
    public static final String PREF_PASSWORD_LENGTH = "pref_password_len";
    public static final String PREF_PASSWORD = "pref_password";
    
    public static final String PREF_SCREEN_LOCK = "pref_password_scr_lock";

    public static final String PREF_SCREEN_LAST_LOCK_TIME = "pref_password_scr_lock_time";

    public static final String TEMP_POLICY_PASS_USE = "temp_plicy_pass_use";
    public static final String TEMP_POLICY_PASS_EXPIRE_TIME = "temp_plicy_pass_expire_time";
    public static final String TEMP_POLICY_ENCRYPTION_DEVICE = "temp_plicy_encryption_device";
    public static final String TEMP_POLICY_ENCRYPTION_STORAGE = "temp_plicy_encryption_storage";

    

    private SharedPreferences mPrefs;
	/**
	 * Opened once and reused by every setter. Each setter calls commit, which writes synchronously
	 * before returning.
	 */
	private SharedPreferences.Editor mEditor;
	private Context mContext;
	private ContentResolver mContentResolver;
	
	/**
	 * Each column is read by name through getColumnIndexOrThrow, so their order does not matter. A
	 * missing column throws IllegalArgumentException, which getAccoutPolicy and setTempPolicyInfo
	 * catch and turn into defaults.
	 */
	String ACCOUNT_PROJECTION[] = {
			"provision_lock",
			"password_type",
			"policy_pass_max_failedAttempts",
			"password_complex_char",
			"policy_pass_minlength",
			"policy_lock_time",
			"policy_pass_expire_time",
			"policy_encryption_device",
			"policy_encryption_storage",
			"policy_password_recovery",
			"policy_password_history",
	};

	
	public PolicyPreferences(Context context) {
		// Holding the application context keeps the shared instance from keeping the caller's
		// Activity alive.
		mContext = context.getApplicationContext();
		mPrefs	= PreferenceManager.getDefaultSharedPreferences(mContext);
		mContentResolver = context.getContentResolver();		
		mEditor = mPrefs.edit();
	}

	public static synchronized PolicyPreferences getDefault(Context context) {
		// Synchronized lazy creation: the first caller's context fixes the instance, and later
		// contexts are ignored.
		if (mInst == null) {
			mInst = new PolicyPreferences(context);
		}
		return mInst;
	}
	
    /**
     * Scores character classes, counting 0-9 as digits, A-Z and a-z as letters, and everything
     * else as symbols. With no letters the score is 0. Otherwise later checks override earlier
     * ones, giving 4 when both cases appear, else 3 with a symbol, else 2 with a digit, else 0.
     * For example, "1234" scores 0, "abc1" scores 2, "ab1!" scores 3 and "Abc1" scores 4. A null
     * argument throws NullPointerException at length().
     */
    public static int computePasswordComplexCharacter(String pass) {
        boolean digit = false;
        boolean alpha = false;
        boolean lower = false;
        boolean symbol = false;
        int alphabetic = 0;
        
        int len = pass.length();
        
        for (int i = 0; i < len; i++)
        {
            char c = pass.charAt(i);
        
            if (c >= 0x30 && c <= 0x39) {
                digit = true;
            } else if (c >= 0x41 && c <= 0x5a) {
                alpha = true;
                alphabetic++;
            }
            else if (c >= 0x61 && c <= 0x7a) {
                lower = true;
                alphabetic++;
            }
            else
            {
                symbol = true;
            }
        }
        
        int complex = 0;
        
        if (alphabetic > 0)
        {
            if (digit == true)
                complex = 2;
            if (symbol == true)
                complex = 3;
            if (alpha == true && lower == true)
                complex = 4;
        }
        
        return complex;
        
    }
    
	/**
	 * For example, "abcd" stores type 1 with complex 0, while "abc1" stores type 3 with complex 2.
	 * The encoded text, length and set time are committed together, and the set time later drives
	 * comaparePasswordSetTime.
	 */
	public void setPassword(String password) {
		
		int type = 1;

		int complex = computePasswordComplexCharacter(password);

		if (complex > 0)
			type |= 2;

		mEditor.putInt(PREF_PASSWORD_TYPE, type);
		mEditor.putInt(PREF_PASSWORD_LENGTH, password.length());
		mEditor.putInt(PREF_PASSWORD_COMPLEX, complex);
		mEditor.putString(PREF_PASSWORD, Password.encode(password));
		mEditor.putLong(PREF_PASSWORD_SET_TIME, System.currentTimeMillis());
		mEditor.commit();
		
		// A history row is added when either the device or the cached account policy asks for
		// history. Its set_time is a second clock reading, so it can differ slightly from the
		// preference timestamp.
		if (getInt(PREF_PASSWROD_HISTORY) > 0 || getInt(TEMP_PREF_PASSWROD_HISTORY) > 0) {					
			ContentValues values = new ContentValues();
			values.put("set_time", System.currentTimeMillis());
			values.put("old_password", Password.encode(password));
			mContext.getContentResolver().insert(EasSettings.PasswordHistory.CONTENT_URI, values);
		}
	}
	
	public String getPassword() {
		
		// Returns null when nothing is stored and returns an empty stored string unchanged; only a
		// non-empty value goes through Password.decode.
		String pass = mPrefs.getString(PREF_PASSWORD, null);
			
		if (TextUtils.isEmpty(pass) == false) {
			pass = Password.decode(pass);
		}
			
		return pass;
	}
	//Set Time Expire Policy
	public boolean comaparePasswordSetTime(int expireTime) {

		// expireTime is in days. The method returns false when no set time was recorded or the
		// policy has no expiry. Otherwise it returns true once set time plus the period has
		// passed. The 1000L makes the product a long: 30 days is 2,592,000,000 ms, and int
		// arithmetic would overflow beyond about 24 days.
		long time = mPrefs.getLong(PREF_PASSWORD_SET_TIME, 0);

		if (time == 0 || expireTime == 0)
			return false;

		long gap = expireTime * 1000L * 60 * 60 * 24;

		if (time+gap <= System.currentTimeMillis())
			return true;

		return false;
	}

	public boolean comparePassword(String password) {
		String pass = mPrefs.getString(PREF_PASSWORD, null);

		// With no stored password nothing matches. A match needs Password.encode to turn the
		// candidate into exactly the stored text.
		if (pass == null)
			return false;

		if (pass.equals(Password.encode(password)) == true)
			return true;

		return false;
	}

	/**
	 * Runs only when PREF_PASSWROD_HISTORY is above 0 and a current password exists, and checks
	 * rows newest first by _id. The history count is passed as the query's selection string. The
	 * finally block closes the cursor even on the early return from inside the loop.
	 */
	public boolean comparePasswordHistory(String password) {

				
		int history = getInt(PREF_PASSWROD_HISTORY);
		
		if (history <= 0)
			return false;
		
		String pass = mPrefs.getString(PREF_PASSWORD, null);
		
		if (pass == null)
			return false;
		
		Cursor cursor = mContext.getContentResolver().query(EasSettings.PasswordHistory.CONTENT_URI, 
				null, Integer.toString(history), null, 
				"_id DESC");
		
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String h_pass = cursor.getString(cursor.getColumnIndexOrThrow("old_password"));
						
					
					if (h_pass != null)						
						if (h_pass.equals(Password.encode(password))) {							
							return true;
							
						}

				} while (cursor.moveToNext());				
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return false;
	}

	public boolean isEmptyPassword() {
		// Only a missing value counts as empty. clearPassword's null put removes the key, so it
		// reads back as empty, but a stored empty string does not.
		String pass = mPrefs.getString(PREF_PASSWORD, null);

		if (pass == null)
			return true;

		return false;
	}
	
	/**
	 * Resets the password fields to the values getInt gives for missing keys and returns false in
	 * every case.
	 */
	public boolean clearPassword() {

		mEditor.putString(PREF_PASSWORD, null);

		mEditor.putInt(PREF_PASSWORD_TYPE, 0);
		mEditor.putInt(PREF_PASSWORD_LENGTH, 4);
		mEditor.putInt(PREF_PASSWORD_COMPLEX, 0);
		mEditor.putInt(PREF_PASSWORD_FAIL, 0);
		// setScreenLockTime commits the shared editor, so every put above is already saved here
		// and the commit below adds nothing new.
		setScreenLockTime(0);
		mEditor.commit();

		return false;
	}
	
	public void setScreenLock(boolean lock) {
		mEditor.putBoolean(PREF_SCREEN_LOCK, lock);
		mEditor.commit();
	}
	
	public boolean getScreenLock() {
		return mPrefs.getBoolean(PREF_SCREEN_LOCK, false);
	}
	
	public void setScreenLockTime(long time) {
		mEditor.putLong(PREF_SCREEN_LAST_LOCK_TIME, time);
		mEditor.commit();
	}
	
	public long getScreenLockTime() {
		return mPrefs.getLong(PREF_SCREEN_LAST_LOCK_TIME, 0);
	}
	
	public void setPolicyPopupLock(Boolean pop) {
		mEditor.putBoolean(PREF_POLICY_LOCK_POPUP, pop);
		mEditor.commit();
	}
	
	public boolean getPolicyPopupLock() {
		return mPrefs.getBoolean(PREF_POLICY_LOCK_POPUP, false);
	}
	
	public void setPasswordLock(boolean lock) {
		mEditor.putBoolean(PREF_PASSWORD_LOCK, lock);
		mEditor.commit();
	}
	
	public boolean getPasswordLock() {
		return mPrefs.getBoolean(PREF_PASSWORD_LOCK, false);
	}
	
	public void setPasswordUse(boolean use) {
		mEditor.putBoolean(PREF_PASSWORD_SET, use);
		mEditor.commit();
	}
	
	public boolean getPasswordUse() {
		return mPrefs.getBoolean(PREF_PASSWORD_SET, false);
	}

    public void setString(String values, String data) {
        mEditor.putString(values,data);
        mEditor.commit();
    }
    public String getString(String values) {
        return mPrefs.getString(values, null);
    }

    public void setInt(String values, int data) {
        mEditor.putInt(values, data);
        mEditor.commit();
    }
    /**
     * Picks a default only for when the key is absent: 4 for length keys, 10 for max failures, 300
     * seconds for lock time, and 0 otherwise. Unknown keys such as TEMP_POLICY_PASS_EXPIRE_TIME
     * also default to 0.
     */
    public int getInt(String values) {
    	
    	int defaultValue = 0;
    	if ((PREF_PASSWORD_TYPE.equals(values)) || TEMP_POLICY_PASS_TYPE.equals(values))
    		defaultValue = 0;
    	else if (PREF_PASSWORD_LENGTH.equals(values) || TEMP_POLICY_PASS_LENGTH.equals(values))
    		defaultValue = 4;
		else if (PREF_PASSWORD_COMPLEX.equals(values) || TEMP_POLICY_PASS_COMPLEX.equals(values))
			defaultValue = 0;
    	else if (PREF_PASSWORD_FAIL.equals(values))
    		defaultValue = 0;
    	else if (PREF_POLICY_PASS_MAX_FAIL.equals(values) || TEMP_POLICY_PASS_MAX_FAIL.equals(values))
			defaultValue = 10;
    	else if (PREF_POLICY_DEVICE_LOCK_TIME.equals(values) || TEMP_POLICY_DEVICE_LOCK_TIME.equals(values))
    		defaultValue = 300;	//5min
		else if (PREF_PASSWROD_HISTORY.equals(values) || TEMP_PREF_PASSWROD_HISTORY.equals(values)) 
			defaultValue = 0;

    	return mPrefs.getInt(values, defaultValue);
    }
    public void setBoolean(String values, boolean data) {
        mEditor.putBoolean(values, data);
        mEditor.commit();
    }
    public boolean getBoolean(String values) {
        return mPrefs.getBoolean(values, false);
    }

    public void setLong(String values, long data) {
        mEditor.putLong(values, data);
        mEditor.commit();
    }
    public long getLong(String values) {
        return mPrefs.getLong(values, 0);
    }
    
    
    /**
     * Uses the account's first row when one is available. It falls back to the TEMP_ keys when
     * Account.getDefault reports the account is not ready. It uses getDefaultAccountProperty when
     * the row set is empty or any other exception occurs, such as a missing column. A null cursor
     * leaves the constructor defaults in place.
     */
    public PolicyProperty getAccoutPolicy () {
        PolicyProperty policy = new PolicyProperty();
        
        try {
            Account account = Account.getDefault(mContext);
            Cursor cursor = account.getDatas(ACCOUNT_PROJECTION);
            
            if (cursor != null) {
            try {
                
                if (cursor.moveToFirst()) {
                	
                    // Flags count as true only when the stored integer is exactly 1.
                    policy.use = cursor.getInt(cursor.getColumnIndexOrThrow("provision_lock")) == 1 ? true : false;
                    policy.type = cursor.getInt(cursor.getColumnIndexOrThrow("password_type"));
                    policy.fail = cursor.getInt(cursor.getColumnIndexOrThrow("policy_pass_max_failedAttempts"));
                    policy.complex = cursor.getInt(cursor.getColumnIndexOrThrow("password_complex_char"));
                    policy.len = cursor.getInt(cursor.getColumnIndexOrThrow("policy_pass_minlength"));
                    policy.locktime = cursor.getInt(cursor.getColumnIndexOrThrow("policy_lock_time"));
                    policy.expiretime = cursor.getInt(cursor.getColumnIndexOrThrow("policy_pass_expire_time"));
                    policy.history = cursor.getInt(cursor.getColumnIndexOrThrow("policy_password_history"));

                    policy.encryptDevice = cursor.getInt(cursor.getColumnIndexOrThrow("policy_encryption_device")) == 1 ? true : false;
                    policy.encryptStorage = cursor.getInt(cursor.getColumnIndexOrThrow("policy_encryption_storage")) == 1 ? true : false;
                    policy.recoveryEnable = cursor.getInt(cursor.getColumnIndexOrThrow("policy_password_recovery")) == 1 ? true : false;
                    
                } else {
                	
                	policy = getDefaultAccountProperty();
                }
            } finally {
            	cursor.close();
            }
            }


		} catch (Account.AccountNotReadyException e) {
			// Reads the copy written by setTempPolicyInfo; absent keys fall back to getInt's
			// defaults or false.
			policy.use = getBoolean (TEMP_POLICY_PASS_USE);
			policy.type = getInt (TEMP_POLICY_PASS_TYPE);
			policy.fail = getInt (TEMP_POLICY_PASS_MAX_FAIL);
			policy.complex = getInt (TEMP_POLICY_PASS_COMPLEX);
			policy.len = getInt (TEMP_POLICY_PASS_LENGTH);
			policy.locktime = getInt (TEMP_POLICY_DEVICE_LOCK_TIME);
			policy.expiretime = getInt (TEMP_POLICY_PASS_EXPIRE_TIME);
			policy.history = getInt (TEMP_PREF_PASSWROD_HISTORY);

			policy.encryptDevice = getBoolean (TEMP_POLICY_ENCRYPTION_DEVICE);
			policy.encryptStorage = getBoolean (TEMP_POLICY_ENCRYPTION_STORAGE);
            policy.recoveryEnable = getBoolean (TEMP_PREF_PASSWROD_RECOVERY);

		} catch (Exception e) {
			e.printStackTrace();
			policy = getDefaultAccountProperty();
		}
        return policy;
    }
    
    /**
     * Matches the constructor values; history and localwipe are left at the constructor's 0 and
     * true.
     */
    private PolicyProperty getDefaultAccountProperty() {
    	
       	PolicyProperty policy = new PolicyProperty();
       	
		policy.use = false;
		policy.type = 0;
		policy.fail = 10;
		policy.complex = 0;
		policy.len = 4;
		policy.locktime = 5*60;	//default 5min
		policy.expiretime = 0;
		policy.encryptDevice = false;
		policy.encryptStorage = false;
		policy.recoveryEnable = false;
		
		return policy;
    }
    
    /**
     * encryptDevice comes from the TEMP_ encryption key, and expiretime is never read, so it stays
     * 0.
     */
    public PolicyProperty getDevicePolicy() {
        PolicyProperty policy = new PolicyProperty();
        	
		policy.use = getPasswordUse();
		policy.type = getInt(PREF_PASSWORD_TYPE);
		policy.fail = getInt(PREF_POLICY_PASS_MAX_FAIL);
		policy.complex = getInt(PREF_PASSWORD_COMPLEX);
		policy.len = getInt(PREF_PASSWORD_LENGTH);
		policy.locktime = getInt(PREF_POLICY_DEVICE_LOCK_TIME);
		policy.history = getInt(PREF_PASSWROD_HISTORY);
		policy.localwipe = mPrefs.getBoolean(PREF_LOCAL_DEVICE_WIPE, true);

		policy.encryptDevice = getBoolean(TEMP_POLICY_ENCRYPTION_DEVICE);
		policy.encryptStorage = getBoolean(PREF_PASSWROD_ENCRYPTION_STORAGE);
		policy.recoveryEnable = getBoolean(PREF_PASSWROD_RECOVERY);

        return policy;
    }
    
    /**
     * Copies the account's first row into the TEMP_ keys. Each setter commits on its own, so an
     * exception partway through leaves earlier keys written until clearTempPolicy resets them all.
     * An empty row set, a null cursor (failing at moveToFirst) or a missing column all end in
     * clearTempPolicy.
     */
    public void setTempPolicyInfo (Account account) {

        Cursor cursor = null;

        try {

        	cursor = account.getDatas(ACCOUNT_PROJECTION);

			if (cursor.moveToFirst()) {

				setBoolean(TEMP_POLICY_PASS_USE, cursor.getInt(cursor.getColumnIndexOrThrow("provision_lock")) == 1 ? true : false);
				setInt(TEMP_POLICY_PASS_TYPE, cursor.getInt(cursor.getColumnIndexOrThrow("password_type")));
				setInt(TEMP_POLICY_PASS_MAX_FAIL, cursor.getInt(cursor.getColumnIndexOrThrow("policy_pass_max_failedAttempts")));
				setInt(TEMP_POLICY_PASS_COMPLEX, cursor.getInt(cursor.getColumnIndexOrThrow("password_complex_char")));
				setInt(TEMP_POLICY_PASS_LENGTH, cursor.getInt(cursor.getColumnIndexOrThrow("policy_pass_minlength")));
				setInt(TEMP_POLICY_DEVICE_LOCK_TIME, cursor.getInt(cursor.getColumnIndexOrThrow("policy_lock_time")));
				setInt(TEMP_POLICY_PASS_EXPIRE_TIME, cursor.getInt(cursor.getColumnIndexOrThrow("policy_pass_expire_time")));				
				setInt(TEMP_PREF_PASSWROD_HISTORY, cursor.getInt(cursor.getColumnIndexOrThrow("policy_password_history")));

				setBoolean(TEMP_POLICY_ENCRYPTION_DEVICE, cursor.getInt(cursor.getColumnIndexOrThrow("policy_encryption_device")) == 1 ? true : false);
				setBoolean(TEMP_POLICY_ENCRYPTION_STORAGE, cursor.getInt(cursor.getColumnIndexOrThrow("policy_encryption_storage")) == 1 ? true : false);
				setBoolean(TEMP_PREF_PASSWROD_RECOVERY, cursor.getInt(cursor.getColumnIndexOrThrow("policy_password_recovery")) == 1 ? true : false);

			} else {				
				clearTempPolicy();
			}
		} catch (Exception e) {
			e.printStackTrace();
			clearTempPolicy();


		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    }
    
    /**
     * Writes the PolicyProperty defaults back, committing once per key.
     */
    public void clearTempPolicy() {

		setBoolean(TEMP_POLICY_PASS_USE, false);
		setInt(TEMP_POLICY_PASS_TYPE, 0);
		setInt(TEMP_POLICY_PASS_MAX_FAIL, 10);
		setInt(TEMP_POLICY_PASS_COMPLEX, 0);
		setInt(TEMP_POLICY_PASS_LENGTH, 4);
		setInt(TEMP_POLICY_DEVICE_LOCK_TIME, 5*60);
		setInt(TEMP_POLICY_PASS_EXPIRE_TIME, 0);
		setInt(TEMP_PREF_PASSWROD_HISTORY, 0);
		setBoolean(TEMP_POLICY_ENCRYPTION_DEVICE, false);
		setBoolean(TEMP_POLICY_ENCRYPTION_STORAGE, false);
		setBoolean(TEMP_PREF_PASSWROD_RECOVERY, false);
    }
    
    /**
     * Resets every device-side key, including a set time of 0, which makes comaparePasswordSetTime
     * return false. It also clears the TEMP_ encryption and recovery keys, including the
     * TEMP_POLICY_ENCRYPTION_DEVICE key that getDevicePolicy reads.
     */
    public void clearDevicePolicy() {
        setString(PREF_PASSWORD, null);
        setBoolean(PREF_PASSWORD_SET, false);
        setBoolean(PREF_PASSWORD_LOCK, false);
        setInt(PREF_PASSWORD_TYPE, 0);
        setInt(PREF_PASSWORD_LENGTH, 4);
        setInt(PREF_PASSWORD_COMPLEX, 0);
        setInt(PREF_PASSWORD_FAIL, 0);
        setInt(PREF_POLICY_PASS_MAX_FAIL, 10);
        setInt(PREF_POLICY_DEVICE_LOCK_TIME, 5*60);	//default 5min
        setInt(PREF_PASSWROD_HISTORY, 0);
        setLong(PREF_PASSWORD_SET_TIME, 0);
        setScreenLock(false);
        setScreenLockTime(0);
		setBoolean(PREF_LOCAL_DEVICE_WIPE, true);

		setBoolean(PREF_PASSWROD_RECOVERY, false);
		setBoolean(PREF_PASSWROD_ENCRYPTION_STORAGE, false);
		setBoolean(TEMP_POLICY_ENCRYPTION_DEVICE, false);
		setBoolean(TEMP_POLICY_ENCRYPTION_STORAGE, false);
        setBoolean(TEMP_PREF_PASSWROD_RECOVERY, false);
    }

    
}
