/*
 * Supplies X509 trust managers for server connections, built from the platform's default trust
 * store and from a local key store file named KeyStore.bks in the app's private KeyStore
 * directory. initialize must run first: it loads or recreates the local store and builds the
 * default and local managers that the checks use. Both managers returned by get validate a server
 * chain against the default store first and fall back to the local store for the server's own
 * certificate. The secure manager also records each chain it sees, and internalInstallCertChain
 * can later add that chain to the local store when the all-certificates preference is set, which
 * rebuilds the local manager and rewrites the file. All state is static and shared by every
 * caller.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * This class provides a shared set of X509 trust managers.  This includes one singleton trust manager that trusts
 * certificates accepted by the system or installed locally, and one that checks them alike without keeping the chain.
 */
public final class TrustManagerFactory {

    private static final String TAG = TrustManagerFactory.class.getSimpleName();

    private static final String ALL_SSL_CERTIFICATION = "all_ssl_certification";
    private static final String SHARED_SSL = "shared_ssl";

    /**
     * Built from the local key store, rebuilt whenever certificates are added, and used only as
     * the fallback for the server's own certificate.
     */
    private static X509TrustManager mLocalTrustManager;
    private static X509TrustManager mUnsecureTrustManager;
    /**
     * Built from the platform's default trust store by initializing a factory with a null key
     * store.
     */
    private static X509TrustManager mDefaultTrustManager;
    private static KeyStore mKeyStore;
    /**
     * Chain most recently seen by the secure manager; static, so it is shared by all connections
     * and overwritten by each server check.
     */
    private static X509Certificate[] mLastCertChain = null;

    private static File mKeyStoreFile = null;

    public static void initialize(Context applicationContext) {
        // Skipped once both the store and its file are set, so later calls reuse the existing
        // managers.
        if ((mKeyStoreFile == null) || (mKeyStore == null)) {
            try {

                javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("X509");

                mKeyStoreFile = new File(
                        applicationContext.getDir("KeyStore", Context.MODE_PRIVATE).toString() + File.separator + "KeyStore.bks");
                mKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(mKeyStoreFile);
                } catch (FileNotFoundException e) {
                    //Swallow exceptions when the file does not exist: this is normal
                }
                try {
                    // With fis null this initializes a new empty store; a corrupt file throws
                    // instead and leads to the recovery in the finally block.
                    mKeyStore.load(fis, "".toCharArray());
                } catch (IOException e) {
                    Log.e(TAG, "KeyStore IOException while initializing TrustManagerFactory ", e);
                    mKeyStore = null;
                } catch (CertificateException e) {
                    Log.e(TAG, "KeyStore CertificateException while initializing TrustManagerFactory ", e);
                    mKeyStore = null;
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Unable to close KeyStore file ", e);
                        }
                    }
                    if (mKeyStore == null && mKeyStoreFile != null) {
                        //if the KeyStore exists and is bad, delete it so a new one will be created
                        mKeyStoreFile.delete();
                        mKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        mKeyStore.load(null, "".toCharArray());
                    }
                }

                // Builds the local manager from the loaded store, taking the first
                // X509TrustManager the factory offers.
                tmf.init(mKeyStore);
                TrustManager[] tms = tmf.getTrustManagers();
                if (null != tms) {
                    for (TrustManager tm : tms) {
                        if (tm instanceof X509TrustManager) {
                            mLocalTrustManager = (X509TrustManager)tm;
                            break;
                        }
                    }
                }

                // A fresh factory is needed because the first is already initialized with the
                // local store; init with null selects the platform defaults.
                tmf = javax.net.ssl.TrustManagerFactory.getInstance("X509");
                tmf.init((KeyStore)null);
                tms = tmf.getTrustManagers();
                if (null != tms) {
                    for (TrustManager tm : tms) {
                        if (tm instanceof X509TrustManager) {
                            mDefaultTrustManager = (X509TrustManager)tm;
                            break;
                        }
                    }
                }

            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Unable to get X509 Trust Manager ", e);
            } catch (KeyStoreException e) {
                Log.e(TAG, "Key Store exception while initializing TrustManagerFactory ", e);
            } catch (Exception e) {
                Log.e(TAG, "Key Store exception while initializing TrustManagerFactory ", e);
            }

            // Created even when loading failed above, so get has a non-secure manager to return
            // after the first initialize call.
            mUnsecureTrustManager = new SimpleX509TrustManager();
        }
    }

    private TrustManagerFactory() {
    }

    /**
     * With secure true, returns the one shared SecureX509TrustManager after pointing it at this
     * host and context, so a later call changes them for every holder; otherwise returns the
     * manager built by initialize, which is null before initialize runs.
     */
    public static X509TrustManager get(final Context context, final String defaultHostName, boolean secure) {
        if (secure) {
            return SecureX509TrustManager.getInstance(context, defaultHostName);
        } else {
            return mUnsecureTrustManager;
        }
    }

    public static KeyStore getKeyStore() {
        return mKeyStore;
    }


    /**
     * Stores the flag that internalInstallCertChain reads before it installs anything.
     */
    public static void setUseAllSSL(Context context, boolean bUse) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_SSL, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(ALL_SSL_CERTIFICATION, bUse);
        edit.commit();
    }

    public static void setLastCertChain(Context context, X509Certificate[] cert) {
        mLastCertChain = cert;
    }

    /**
     * Adds the last recorded chain to the local store only when a context is given, the
     * all-certificates flag is set and a chain has been recorded; a write failure is printed and
     * not rethrown.
     */
    public static void internalInstallCertChain(Context context) {
        if (context != null) {
            final SharedPreferences prefs = context.getSharedPreferences(SHARED_SSL, Context.MODE_PRIVATE);
            boolean allSSLCertification = false;
            if (prefs != null) {
                allSSLCertification = prefs.getBoolean(ALL_SSL_CERTIFICATION, false);
            }
            if (allSSLCertification && mLastCertChain != null) {
                try {
                    addCertificateChain("alias", mLastCertChain);
                } catch (CertificateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static X509Certificate[] getLastCertChain() {
        return mLastCertChain;
    }

    /**
     * Each non-null certificate is stored under its subject DN string, so one whose subject is
     * already present replaces that entry. The local manager is then rebuilt from the updated
     * store and the whole store is written back to the file. File write failures surface as
     * CertificateException, while algorithm and key store errors are only logged.
     */
    public static void addCertificateChain(final String alias, final X509Certificate[] cert)
            throws CertificateException {

        if (cert != null) {
            try {
                javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("X509");
                for(X509Certificate x : cert) {
                    if ((x != null) && (x.getSubjectDN() != null)) {
                        mKeyStore.setCertificateEntry(x.getSubjectDN().toString(), x);
                    }
                }

                tmf.init(mKeyStore);
                TrustManager[] tms = tmf.getTrustManagers();
                if (null != tms) {
                    for (TrustManager tm : tms) {
                        if (tm instanceof X509TrustManager) {
                            mLocalTrustManager = (X509TrustManager)tm;
                            break;
                        }
                    }
                }

                FileOutputStream keyStoreStream = null;
                try {
                    // Overwrites the whole file with the current contents of the store.
                    keyStoreStream = new FileOutputStream(mKeyStoreFile);
                    mKeyStore.store(keyStoreStream, "".toCharArray());
                    keyStoreStream.flush();
                    keyStoreStream.close();
                } catch (final FileNotFoundException e) {
                    throw new CertificateException("Unable to write KeyStore: " + e.getMessage());
                } catch (final CertificateException e) {
                    throw new CertificateException("Unable to write KeyStore: " + e.getMessage());
                } catch (final IOException e) {
                    throw new CertificateException("Unable to write KeyStore: " + e.getMessage());
                } finally {
                    if (keyStoreStream != null) {
                        try {
                            keyStoreStream.close();
                        } catch (final IOException e) {
                            Log.e(TAG, "Unable to close KeyStore file ", e);
                        }
                    }
                }

            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Unable to get X509 Trust Manager ", e);
            } catch (KeyStoreException e) {
                Log.e(TAG, "Key Store exception while initializing TrustManagerFactory ", e);
            }
        }
    }

    /**
     * Checks the server's chain against the system's trusted certificates, then its own certificate
     * against the locally installed ones.
     */
    private static void checkServerCertificate(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Example: a self-signed server certificate the system rejects still passes if that exact
        // certificate was installed locally, because only chain[0] is checked against the local
        // store. A missing default manager is thrown and caught here as well, so the check then
        // rests on the local store alone.
        try {
            if (mDefaultTrustManager == null) {
                throw new CertificateException("Default trust manager was not found.");
            }
            mDefaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // fall back to the locally installed certificates, checking only the server certificate
            mLocalTrustManager.checkServerTrusted(new X509Certificate[] {chain[0]}, authType);
        }
    }

    /**
     * Server checks go through checkServerCertificate without recording the chain, so chains seen
     * through this manager are never installed by internalInstallCertChain.
     */
    private static class SimpleX509TrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            checkServerCertificate(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * One instance shared by all callers of get; its host and context are overwritten on each
     * getInstance call.
     */
    private static class SecureX509TrustManager implements X509TrustManager {
        private static SecureX509TrustManager me;

        private String mHost;
        private Context mContext;

        public static X509TrustManager getInstance(final Context context, final String defaultHostName) {
            if (me == null) {
                me = new SecureX509TrustManager();
            }
            me.setHost(defaultHostName);
            me.mContext = context;

            return me;
        }

        public void setHost(final String host) {
            mHost = host;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {

            // Client chains are checked against the platform defaults only, never the local store.
            if (mDefaultTrustManager == null) {
                throw new CertificateException("Default trust manager was not found.");
            }
            mDefaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {

            // Recorded before the check so a chain that is rejected is still available to
            // internalInstallCertChain.
            setLastCertChain(mContext, chain);

            checkServerCertificate(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Lists only the default store's issuers; locally installed certificates are not
            // included.
            if(null != mDefaultTrustManager) {
                return mDefaultTrustManager.getAcceptedIssuers();
            } else {
                return null;
            }
        }
    }
}
