/*
 * Wraps one row of the accounts content provider, the default row, as a process-wide singleton
 * that getDefault creates lazily and nullifyInstance drops after closing its mailbox database. The
 * constructor reads the row once to derive the mailbox database and attachment paths, which it
 * keeps in a small cache. Apart from those paths, each typed getter re-queries the row and each
 * setter updates it, so values are never held in memory. A Mailbox is attached or created on
 * demand and shared by the delete helpers. The nested Manager runs verify, create and modify
 * against SyncControllerService on background threads and reports each outcome to a Handler:
 * Message.what carries one of the status constants and arg1 carries the service's raw code.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.TrustManagerFactory;
import com.rentebex.sonyericsson.mail.engine.provision.PolicyPreferences;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class Account {

    /**
     * Status codes that Manager writes into Message.what; any raw service result other than 1 is
     * reported as FAILURE.
     */
    public static final int VERIFIED = 0;
    public static final int ACTIVATED = 1;
    public static final int CREATED = 2;
    public static final int MODIFIED = 3;
    public static final int REMOVED = 4;
    public static final int FAILURE = -1;

    private static final String TAG = Account.class.getSimpleName();

    public final Context mContext;
    private final ContentResolver mCr;
    /**
     * Accounts CONTENT_URI with the row id appended; every getter and setter queries or updates
     * only this one row.
     */
    private final Uri mAccountUri;
    /**
     * Filled once by the constructor; the path getters read it without touching the provider
     * again.
     */
    private AccountInfoCache mCache;
    /**
     * Stays null until getMailbox creates a mailbox or attachMailbox supplies one; closeDatabase
     * and the delete helpers do nothing while it is null.
     */
    private Mailbox mMailbox;

    private static Account sInst = null;

    /**
     * getDefaultRowId returns -1 when no default account exists, so any other id counts as
     * present.
     */
    public static boolean exists(Context context) {
        long currentAcctId = EasSettings.Accounts.getDefaultRowId(context.getContentResolver());
        return currentAcctId != -1;
    }

    /**
     * Closes the mailbox database before dropping the reference, so the next getDefault builds a
     * fresh Account for whichever row is default at that time.
     */
    static synchronized void nullifyInstance() {
        if (Account.sInst != null) {
            Account.sInst.closeDatabase();
            Account.sInst = null;
        }
    }

    private void closeDatabase() {
        if (mMailbox != null) {
            mMailbox.closeDatabase();
        }
    }

    /**
     * The first instance is cached; later calls return it even if the default row has changed,
     * until nullifyInstance clears it.
     */
    public static synchronized Account getDefault(Context context) throws AccountNotReadyException {
        if (Account.sInst == null) {
            long currentAcctId = EasSettings.Accounts.getDefaultRowId(context.getContentResolver());
            if(currentAcctId == -1){
                EasSettings.Eventlog.w(context, TAG, "No default account found.");
                throw new AccountNotReadyException();
            }
            Account.sInst = new Account(context, currentAcctId);
        }
        return Account.sInst;
    }

    /**
     * A missing row or a null cursor raises the unchecked IllegalStateException, so getDefault can
     * throw it as well as AccountNotReadyException.
     */
    private Account(Context context, long accountId) throws IllegalStateException {
        this.mContext = context;
        this.mCr = context.getContentResolver();
        this.mAccountUri = ContentUris.withAppendedId(EasSettings.Accounts.CONTENT_URI, accountId);
        this.mMailbox = null;

        Cursor c = this.mCr.query(this.mAccountUri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    mCache = new AccountInfoCache();
                    // getString issues its own query on the same row, separate from the cursor
                    // opened above.
                    String uid = getString("account_uuid");
                    // Example: a uuid of abc gives the app's database path for abc with .db
                    // appended.
                    mCache.mailboxPath = mContext.getDatabasePath(uid).getAbsolutePath() + ".db";
                    String path = Environment.getExternalStorageDirectory().getPath();
                    // Attachments go into a per-account folder named after the uuid under external
                    // storage; the readable path repeats the same folder under a display label in
                    // place of the absolute storage root.
                    mCache.attachmentPath = path + "/" + "RentebexMail/" + uid;
                    mCache.attachmentReadAblePath = "SD Card" + "/" + "RentebexMail/" + uid;

                    File attDir = new File(mCache.attachmentPath);
                    if (!attDir.exists()) { // Make sure attachment directory exists
                        // A failed mkdirs is only logged; construction continues and the paths are
                        // still cached.
                        if (!attDir.mkdirs()) {
                            try {
                                EasSettings.Eventlog.w(context, TAG,"Failed to create attachment directory on your SDCard:"
							    + mCache.attachmentPath); 
                            } catch (SQLiteFullException e) {
                                Log.e(TAG, "err : memory full");
                            }
                        }
                    }
                } else {
                    throw new IllegalStateException("Account not ready");
                }
            } finally {
                c.close();
            }
        } else {
            throw new IllegalStateException("Account not ready");
        }
    }

    public static class AccountNotReadyException extends Exception {

        private static final long serialVersionUID = 1L;

        public AccountNotReadyException() {
            super("Activated account not found.");
        }
    }

    /**
     * Returns one shared folder under external storage rather than a per-account folder.
     */
    public static String getFolderOnSdcard() {
        String path = Environment.getExternalStorageDirectory().getPath();
        return path + "/" + "RentebexMail/" + "mailbox";
    }

    /**
     * Sets the mailbox that getMailbox and the delete helpers will use, replacing any mailbox
     * already held.
     */
    public void attachMailbox(Mailbox mailbox) {
        this.mMailbox = mailbox;
    }

    /**
     * Creates the mailbox on the first call and keeps it even if its database then proves null or
     * closed, so a later call repeats only the database check.
     */
    public synchronized Mailbox getMailbox() throws Mailbox.MailboxNotReadyException {

        if (mMailbox == null) {
            Mailbox mb = new Mailbox(this);
            mMailbox = mb;
        }
        SQLiteDatabase db = mMailbox.getDb();
        if (db == null || !db.isOpen()) {
            throw new Mailbox.MailboxNotReadyException();
        }
        return mMailbox;
    }

    /**
     * Does nothing if no mailbox exists yet. Any exception from the delete or the reopen is logged
     * and swallowed, so the caller cannot tell that it failed.
     */
    public synchronized void deleteAllSyncData(boolean reCreateMailbox) {
        if (mMailbox != null) {
            try {
                mMailbox.delete();
                if (reCreateMailbox) {
                    mMailbox.openOrCreateDatabase();
                }
            } catch (Exception e) {
                EasSettings.Eventlog.e(mContext, TAG, e.toString());
            }
        }
    }

    /**
     * Works like deleteAllSyncData but calls deleteOnlyData on the mailbox; errors are likewise
     * logged and swallowed.
     */
    public synchronized void deleteAllSyncOnlyData(boolean reCreateMailbox) {
        if (mMailbox != null) {
            try {
                mMailbox.deleteOnlyData();
                if (reCreateMailbox) {
                    mMailbox.openOrCreateDatabase();
                }
            } catch (Exception e) {
                EasSettings.Eventlog.e(mContext, TAG, e.toString());
            }
        }
    }

    // *************** Getters and setters

    public String getString(String key) throws IllegalStateException {
        // Opens a fresh cursor on each call. Only the password column is passed through
        // Password.decode; every other key is returned as stored. An unknown column makes
        // getColumnIndexOrThrow throw IllegalArgumentException, and a missing row or null cursor
        // gives IllegalStateException.
        Cursor c = this.mCr.query(this.mAccountUri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    if ("password".equals(key)) {
                        String encryptedPassword = c.getString(c.getColumnIndexOrThrow(key));
                        return Password.decode(encryptedPassword);
                    } else {
                        return c.getString(c.getColumnIndexOrThrow(key));
                    }
                }
            } finally {
                c.close();
            }
        }
        throw new IllegalStateException("record not found:" + key);
    }

    public int getInt(String key) throws IllegalStateException {
        // Re-queries the row on each call, with the same failure rules as getString.
        Cursor c = this.mCr.query(this.mAccountUri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getInt(c.getColumnIndexOrThrow(key));
                }
            } finally {
                c.close();
            }
        }
        throw new IllegalStateException("record not found:" + key);
    }

    public long getLong(String key) throws IllegalStateException {
        // Re-queries the row on each call, with the same failure rules as getString.
        Cursor c = this.mCr.query(this.mAccountUri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getLong(c.getColumnIndexOrThrow(key));
                }
            } finally {
                c.close();
            }
        }
        throw new IllegalStateException("record not found:" + key);
    }

    public boolean getBoolean(String key) throws IllegalStateException {
        Cursor c = this.mCr.query(this.mAccountUri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // Booleans are stored as integers, and only 1 reads as true; 0, 2 or any other
                    // value reads as false.
                    return 1 == c.getInt(c.getColumnIndexOrThrow(key));
                }
            } finally {
                c.close();
            }
        }
        throw new IllegalStateException("record not found:" + key);
    }

    /**
     * Returns an open cursor that the caller must close. A null field array throws instead of
     * selecting all columns.
     */
    public Cursor getDatas(String[] field) throws IllegalStateException {
        if (field != null) {
            Cursor c = this.mCr.query(this.mAccountUri, field, null, null, null);
            if (c != null) {
                return c;
            }
        }
        throw new IllegalStateException("no datas");
    }

    /**
     * Each setter returns true when the update touched at least one row. The value is written as
     * given, with no encoding even for the password key that getString decodes.
     */
    public boolean setString(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        int rows = this.mCr.update(this.mAccountUri, cv, null, null);
        return rows > 0;
    }

    public boolean setInt(String key, int value) {
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        int rows = this.mCr.update(this.mAccountUri, cv, null, null);
        return rows > 0;
    }

    public boolean setLong(String key, long value) {
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        int rows = this.mCr.update(this.mAccountUri, cv, null, null);
        return rows > 0;
    }

    public boolean setBoolean(String key, boolean value) {
        ContentValues cv = new ContentValues();
        // Writes 1 or 0, which matches the rule getBoolean uses when reading.
        cv.put(key, value ? 1 : 0);
        int rows = this.mCr.update(this.mAccountUri, cv, null, null);
        return rows > 0;
    }

    /**
     * The path getters return values fixed at construction and do not reflect a later change to
     * account_uuid.
     */
    public String getAttachmentReadAbleDirPath() {
        return mCache.attachmentReadAblePath;
    }

    public String getAttachmentDirPath() {
        return mCache.attachmentPath;
    }

    String getMailboxDbPath() {
        return mCache.mailboxPath;
    }

    /**
     * Returns null when the stored version string cannot be parsed, so callers must handle a null
     * result.
     */
    public EASVersion getProtocolVersion() {
        EASVersion result = null;
        try {
            result = EASVersion.getInstance(getString("protocol_version"));
        } catch (EASVersionException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds connection settings with nine provider queries. Flags are written as T or F; for
     * example, use_ssl stored as 1 gives UseSSL=T. The password is the decoded value from
     * getString. Domain, X-MS-PolicyKey and DeviceType are added only when non-empty.
     */
    Properties getProperties(boolean useProxy) {
        Properties properties = new Properties();
        properties.setProperty("Host", getString("host"));
        properties.setProperty("EmailAddress", getString("email_address"));
        properties.setProperty("User", getString("user_id"));
        properties.setProperty("Password", getString("password"));
        properties.setProperty("MS-ASProtocolVersion", getString("protocol_version"));
        properties.setProperty("UseSSL", getBoolean("use_ssl") ? "T" : "F");
        properties.setProperty("UseClientCertificate", getBoolean("use_client_cert") ? "T" : "F");
        properties.setProperty("UseProxy", useProxy ? "T" : "F");

        String domain = getString("domain");
        if (!TextUtils.isEmpty(domain)) {
            properties.setProperty("Domain", domain);
        }
        String policyKey = getString("policy_key");
        if (!TextUtils.isEmpty(policyKey)) {
            properties.setProperty("X-MS-PolicyKey", policyKey);
        }

        String deviceType = getDeviceTypePreference(mContext);
        if (!TextUtils.isEmpty(deviceType)) {
            properties.setProperty("DeviceType", deviceType);
        }
        return properties;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // SETTINGS
    // ///////////////////////////////////////////////////////////////////////////////
    public void setPasswordLock(Context context, String strPolicyKey) {
        // Enable password lock and keep the policy key aside
        PolicyPreferences prfs = PolicyPreferences.getDefault(context);
        prfs.setPasswordLock(true);
        // The key is stored under temp_policy_key, not policy_key, so getProperties does not send
        // it.
        setString("temp_policy_key", strPolicyKey);

    }

    // ///////////////////////////////////////////////////////////////////////////////
    // EAS DEVICE ID RELATED
    // ///////////////////////////////////////////////////////////////////////////////
    final public static String USER_DEVICE_TYPE = "user_device_type";

    public static String getDeviceTypePreference(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.rentebex.sonyericsson.mail", Context.MODE_PRIVATE);
        // Falls back to Android when no device type has been saved.
        return preferences.getString(USER_DEVICE_TYPE, "Android");
    }

    public static void setDeviceTypePreference(Context context, String strDeviceType) {
        SharedPreferences preferences = context.getSharedPreferences("com.rentebex.sonyericsson.mail", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USER_DEVICE_TYPE, strDeviceType);
        // commit writes synchronously and returns only after the preference is stored.
        editor.commit();
    }

    public static void updateDeviceTypePreference(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.rentebex.sonyericsson.mail", Context.MODE_PRIVATE);
        String strDeviceType = preferences.getString(USER_DEVICE_TYPE, "");

        // Writes the fixed default only when the stored value is missing or empty, so an existing
        // choice is kept.
        if (TextUtils.isEmpty(strDeviceType)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(USER_DEVICE_TYPE, "RentebexAndroid");
            editor.commit();
        }
    }

    private static class AccountInfoCache {

        public String attachmentPath;
        public String attachmentReadAblePath;
        public String mailboxPath;
    }

    public interface ResultHandler {

        public void process(boolean result);
    }

    public static class Manager {

        private final Context mContext;

        public Manager(Context context) {
            this.mContext = context;
        }

        /**
         * Runs verifyAccount on a new thread. A result of 1 sends VERIFIED with the given
         * properties in obj. A result of -4 sends FAILURE with the last certificate chain from
         * TrustManagerFactory in obj. Other codes carry only arg1.
         */
        public void verify(final Properties accountInfo, final Handler resultHandler) {
            new Thread() {

                @Override
                public void run() {
                    final int rst = SyncControllerService.verifyAccount(mContext, accountInfo);
                    if (resultHandler != null) {
                        Message msg = new Message();
                        msg.what = rst == 1 ? Account.VERIFIED : Account.FAILURE;
                        msg.arg1 = rst;
                        if (rst == 1) {
                            msg.obj = accountInfo;
                        } else if (rst == -4) {
                            msg.obj = TrustManagerFactory.getLastCertChain();
                        }
                        resultHandler.sendMessage(msg);
                    }
                }
            }.start();
        }

        public void create(final Properties accountInfo, final Handler resultHandler) {
            String user = accountInfo.getProperty("email_address");
            String pass = accountInfo.getProperty("password");
            String strVersion = accountInfo.getProperty("protocol_version");

            // A version string that is not numeric falls back to 2.5.
            double version = 2.5;
            try {
                version = Double.valueOf(strVersion);
            } catch (NumberFormatException e) {
            }

            final Bundle options = new Bundle();
            options.putString("username", user);
            options.putString("password", pass);
            options.putBoolean("enabled_sync", false);
            options.putDouble("eas_version", version);

            // Remove all existing accounts of this type before adding the new one
            for (final android.accounts.Account oldAccount : AccountManager.get(mContext).getAccountsByType("com.rentebex.sonyericsson.mail")) {
                // removeAccount is started without a callback, and its completion is not awaited
                // before addAccount below.
                AccountManager.get(mContext).removeAccount(oldAccount, null, null);
            }

            // Start to create
            AccountManager.get(mContext).addAccount("com.rentebex.sonyericsson.mail", null, null, options, null, new AccountManagerCallback<Bundle>() {
                // Runs once the platform addAccount finishes. On success, createAccount runs on a
                // new thread. Result 1 sends CREATED and calls notifiyAccount, -4 attaches the
                // certificate chain, and any exception sends FAILURE with arg1 -100.
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        Bundle bundle = future.getResult();
                        bundle.keySet();
                        new Thread() {

                            @Override
                            public void run() {
                                try {
                                    final int rst = SyncControllerService.createAccount(mContext, accountInfo);
                                    if (resultHandler != null) {
                                        Message msg = new Message();
                                        msg.what = rst == 1 ? Account.CREATED : Account.FAILURE;
                                        msg.arg1 = rst;
                                        if (rst == -4) {
                                            msg.obj = TrustManagerFactory.getLastCertChain();
                                        }
                                        if (rst == 1) {
                                            Utils.notifiyAccount(mContext, true);
                                        }
                                        resultHandler.sendMessage(msg);
                                    }
                                } catch (Exception e) {
                                    if (resultHandler != null) {
                                        Message msg = new Message();
                                        msg.what = Account.FAILURE;
                                        msg.arg1 = -100;
                                        resultHandler.sendMessage(msg);
                                    }
                                }
                            }
                        }.start();
                        // Returning here skips the failure message below, which only the three
                        // caught exceptions reach.
                        return;
                    } catch (OperationCanceledException e) {
                        Log.d(TAG, "addAccount was canceled");
                    } catch (AuthenticatorException e) {
                        Log.d(TAG, "addAccount failed: " + e);
                    } catch (IOException e) {
                        Log.d(TAG, "addAccount failed: " + e);
                    }

                    // arg1 -100 marks a failure in the platform account step or an exception,
                    // rather than a code returned by the service.
                    if (resultHandler != null) {
                        Message msg = new Message();
                        msg.what = Account.FAILURE;
                        msg.arg1 = -100;
                        resultHandler.sendMessage(msg);
                    }
                }
            }, null);
        }

        /**
         * Runs modifyAccount on a new thread and sends MODIFIED when the result is 1, otherwise
         * FAILURE, always with the raw code in arg1.
         */
        public void modify(Account account, final Properties accountInfo, final Handler resultHandler) {
            new Thread() {

                @Override
                public void run() {
                    final int rst = SyncControllerService.modifyAccount(mContext, accountInfo);
                    if (resultHandler != null) {
                        Message msg = new Message();
                        msg.what = rst == 1 ? Account.MODIFIED : Account.FAILURE;
                        msg.arg1 = rst;
                        resultHandler.sendMessage(msg);
                    }
                }
            }.start();
        }
    }

}
