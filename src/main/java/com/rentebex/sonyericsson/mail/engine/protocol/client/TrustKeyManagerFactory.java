/*
 * Manages one client certificate, a PKCS12 file kept as client.pfx in the app's files directory,
 * and turns it into KeyManagers that can present that certificate on TLS connections. save copies
 * a chosen file into place and records its password under KEY_PASSWORD in the PREF_KEYMANAGER
 * preferences, passed through Password.encode when non-empty. getKeyManager later reads both back
 * and builds the managers through setupKeyManager. The built array is cached in the shared
 * singleton and rebuilt only after clearKeyManager or removeKeyManager sets it to null.
 * validateCert and getCertName read the same kind of file without touching that cache.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.rentebex.sonyericsson.mail.engine.Password;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.io.IOUtils;

// SSL証明書の登録をするクラス
public class TrustKeyManagerFactory {
    /**
     * Created lazily by getInstance; the method is static and synchronized, so concurrent first
     * calls still create only one instance.
     */
    private static TrustKeyManagerFactory sKeyManager = null;
    /**
     * Cached result of the last successful setupKeyManager; null means nothing is loaded yet or
     * the cache was cleared, and getKeyManager then tries the stored file again.
     */
    private KeyManager[] keyManagers;
    private final static String TAG = "TrustKeyManagerFactory";

    public synchronized static TrustKeyManagerFactory getInstance() {
        if (sKeyManager == null) {
            sKeyManager = new TrustKeyManagerFactory();
        }
        return sKeyManager;
    }

    /**
     * Loads the stream as a PKCS12 store and unlocks both the store and its keys with the same
     * password, using the platform's default key manager algorithm. Any failure, a null password
     * included, returns false and leaves the cached managers as they were; the caller owns and
     * closes the stream.
     */
    public synchronized boolean setupKeyManager(final InputStream is, final String password) {
        try {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(is, password.toCharArray());
            final String kmfa = KeyManagerFactory.getDefaultAlgorithm();
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(kmfa);
            kmf.init(keyStore, password.toCharArray());
            keyManagers = kmf.getKeyManagers();
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the cached managers when present; otherwise, when client.pfx exists, loads it with
     * the stored password and caches the result. Returns null when no file exists, when loading
     * fails, or when the file is gone between the existence check and the open.
     */
    public synchronized KeyManager[] getKeyManager(final Context context) {
        if (keyManagers == null) {
            if (isSetupKeyManager(context)) {
                final SharedPreferences prefs = context.getSharedPreferences("PREF_KEYMANAGER", Context.MODE_PRIVATE);
                try {
                    final InputStream is = getKeyInputStream(context);
                    final String password = getPassword(prefs);
                    final boolean result;
                    try {
                        result = setupKeyManager(is, password);
                    } finally {
                        // Closed here whether or not loading succeeded, because setupKeyManager
                        // never closes the stream it is given.
                        IOUtils.closeQuietly(is);
                    }
                    if (result) {
                        return keyManagers;
                    } else {
                        // Loading failed, so the cache is reset and null is returned.
                        clearKeyManager();
                        return keyManagers;
                    }
                } catch (final FileNotFoundException e) {
                    clearKeyManager();
                }
            }
        }
        return keyManagers;
    }

    /**
     * An empty stored value is returned unchanged; only a non-empty one goes through
     * Password.decode, matching save, which stores an empty password without encoding it.
     */
    private String getPassword(final SharedPreferences prefs) {
        String passwd = prefs.getString("KEY_PASSWORD", "");
        if (!TextUtils.isEmpty(passwd)) {
            passwd = Password.decode(passwd);
        }
        return passwd;
    }
    public String getPassword(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("PREF_KEYMANAGER", Context.MODE_PRIVATE);
        return getPassword(prefs);
    }

    private InputStream getKeyInputStream(final Context context) throws FileNotFoundException {
        return new FileInputStream(getFile(context));
    }
    /**
     * Same location as getFile, given as an absolute path string.
     */
    public String getPath(final Context context) {
        final File file = context.getFilesDir();
        return file.getAbsolutePath() + "/client.pfx";
    }
    private File getFile(final Context context) {
        return new File(context.getFilesDir(), "client.pfx");
    }

    public boolean isSetupKeyManager(final Context context) {
        final File file = getFile(context);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Checks only that the file opens as PKCS12 with this password; any error, a null password
     * included, gives false. Nothing is cached or saved.
     */
    public boolean validateCert(final File file, final String password) {
        InputStream is = null;
        try {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            is = new FileInputStream(file);
            keyStore.load(is, password.toCharArray());
        } catch (Exception e) {
            Log.w(TAG, "no validate cert");
            return false;
        } finally {
            IOUtils.closeQuietly(is);
        }
        return true;
    }

    public synchronized void clearKeyManager() {
        keyManagers = null;
    }

    /**
     * Copies the file into client.pfx through client.pfx.tmp, then stores the password. If the
     * file already is client.pfx, only the password is updated. On success the source file is
     * deleted, on any failure the temporary copy is. The cached managers are not cleared here, so
     * getKeyManager keeps returning earlier ones until clearKeyManager runs.
     */
    public boolean save(final Context context, final File file, final String password) throws IOException {
        final SharedPreferences prefs = context.getSharedPreferences("PREF_KEYMANAGER", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();

        File newFile = new File(context.getFilesDir(), "client.pfx");
        if (newFile.equals(file)) {
            edit.putString("KEY_PASSWORD", TextUtils.isEmpty(password) ? password : Password.encode(password));
            edit.commit();
            return true;
        }

        File tmpFile = new File(context.getFilesDir(), "client.pfx.tmp");
        BufferedOutputStream out = null;
        InputStream is = null;
        boolean isDeleteOrgFile = false;
        try {
            // Writing to a temporary file first leaves any existing client.pfx untouched until the
            // copy is complete and renamed over it.
            out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            is = new BufferedInputStream(new FileInputStream(file));
            int size = IOUtils.copy(is, out);
            // An empty source returns false, and the finally block then deletes the empty
            // temporary file.
            if (size > 0) {
                out.flush();
            } else {
                return false;
            }
            // Closed and nulled before the rename so the data is written out and the finally block
            // does not close the stream a second time.
            out.close();
            out = null;
            if (!tmpFile.renameTo(newFile)) {
                return false;
            }
            edit.putString("KEY_PASSWORD", TextUtils.isEmpty(password) ? password : Password.encode(password));
            edit.commit();
            // Set only after both the rename and the password commit, which decides whether the
            // finally block removes the source or the temporary file.
            isDeleteOrgFile = true;
            return true;
        } catch (final IOException e) {
            return false;
        } finally {
            if (out != null) {
                out.close();
            }
            if (is != null) {
                is.close();
            }
            if (isDeleteOrgFile) {
                file.delete();
            } else {
                tmpFile.delete();
            }
        }
    }

    /**
     * Each X509 certificate found overwrites the name, so the one enumerated last wins. Returns
     * its subject CN values joined with colons, Unknown when the store loads but no CN is found,
     * and an empty string when no file exists or it does not load as PKCS12 with the stored
     * password.
     */
    public String getCertName(Context context) {
        if (isSetupKeyManager(context)) {
            final SharedPreferences prefs = context.getSharedPreferences("PREF_KEYMANAGER", Context.MODE_PRIVATE);
            try {
                final InputStream is = getKeyInputStream(context);
                final String password = getPassword(prefs);
                String certName = "";
                try {
                    final KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    keyStore.load(is, password.toCharArray());
                    Enumeration<String> enums = keyStore.aliases();
                    while (enums.hasMoreElements()) {
                        String alias = (String) enums.nextElement();
                        Certificate cert = keyStore.getCertificate(alias);
                        if (cert != null) {
                            if (cert instanceof X509Certificate) {
                                X509Certificate x509Cert = (X509Certificate)cert;
                                // Holds the subject DN, not the issuer's; certName returns null
                                // when it has no CN, and the isEmpty check below turns that into
                                // Unknown.
                                String issuerDN = x509Cert.getSubjectDN().getName();
                                certName = certName(issuerDN);
                            }
                        }
                    }
                    if (TextUtils.isEmpty(certName)) {
                        certName = "Unknown";
                    }
                } catch (Exception e) {
                    // 証明書がpkcs12では無い時に例外が発生するので
                    certName = "";
                } finally {
                    IOUtils.closeQuietly(is);
                }
                return certName;
            } catch (FileNotFoundException e) {
                // ファイルが存在しないから無いはず
            }
        }
        return "";
    }

    // 引数 issuerDN に "CN=test002.example, OU=test unit, O=test org, L=Tokyo, C=JP"が入っている場合、
    // "CN=" の部分のみを抽出して使う test002.exampleを抽出する
    // "CN="が複数ある場合は全て使う : を付けて後方に連結する
    private String certName(String original) {
        // Example: "CN=a, OU=u, CN=b" splits on commas into "CN=a", " OU=u" and " CN=b"; the two
        // CN parts yield "a" and "b", joined as "a:b". Returns null for null input or when no CN
        // value is found.
        if (original == null) {
            return null;
        }

        String []issueContent = original.split(",");

        StringBuffer ret = new StringBuffer();
        String []strs;

        for (String element : issueContent) {
            // The match ignores case but the split below does not, so a lowercase "cn=x" splits
            // into a single piece and is skipped by the length check.
            if (element.toUpperCase().contains("CN=")) {
                strs = element.split("CN=");
                if (strs == null) {
                    return null;
                }

                if (strs.length < 2) {
                    continue;
                }
                // Keeps the piece after the first CN=; any further pieces in the same element are
                // dropped.
                ret.append(strs[1]);
                ret.append(":");
            }
        }

        // Removes the colon left after the last appended value.
        if (ret.length() > 0) {
            int checkPosition = ret.length() - 1;
            if (ret.charAt(checkPosition) == ':') {
                ret.deleteCharAt(checkPosition);
            }

            return ret.toString();
        } else {
            return null;
        }
    }

    // 証明書削除
    public void removeKeyManager(Context context) {
        // Deletes the certificate file, blanks the stored password and drops the cache, so once
        // the file is gone isSetupKeyManager returns false and getKeyManager returns null.
        File file = getFile(context);
        if (file != null) {
            file.delete();
        }
        final SharedPreferences prefs = context.getSharedPreferences("PREF_KEYMANAGER", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString("KEY_PASSWORD", "");
        edit.commit();
        clearKeyManager();
    }
}
