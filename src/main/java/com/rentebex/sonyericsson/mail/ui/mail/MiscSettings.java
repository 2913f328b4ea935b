/*
 * Settings screen for mail viewing options. It loads misc_prefs, fills the viewer-scale list with
 * fixed percentages, and opens the S/MIME settings screen on click. It keeps a .nomedia marker
 * file in the account's sdcard folder in step with the exclude-attachments checkbox. On creation
 * the file is made or removed at once to match the saved state. Later checkbox changes are
 * debounced through a Handler that waits 500 ms and does the file work on a background thread.
 * Storage encryption is shown checked and locked when the account policy requires device or
 * storage encryption.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.provision.PolicyPreferences;
import com.rentebex.sonyericsson.mail.smime.SMimeSettings;
import com.rentebex.sonyericsson.mail.ui.common.LockPreferenceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Miscellaneous.
 *
 */
public class MiscSettings extends LockPreferenceActivity {
    /**
     * Preference keys
     */
    public static final String PREF_VIEWER_SCALE = "viewer_scale";
    public static final String PREF_SMIME_SETTINGS = "smime_settings";
    public static final String PREF_EXCLUDEATTACHMENTS = "exclude_attachments";
    public static final String TAG = MiscSettings.class.getSimpleName();
    private ListPreference mViewerScale;

    private static final int MESSAGE_DELAY_TIME = 500;
    private static final int MESSAGE_MAKE_FILE = 0;
    private static final int MESSAGE_REMOVE_FILE = 1;

    /**
     * Used as both the entries and the values, so the stored preference is the bare percentage
     * string.
     */
    public static final String[] viewer_scale_array = {
            "50", "75", "100", "125", "150", "200"
    };
    /**
     * Index of "100" in viewer_scale_array, used when the stored value is not in the array.
     */
    private static final int defaultScaleIdx = 2;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.misc_prefs);

        mViewerScale = (ListPreference) findPreference(PREF_VIEWER_SCALE);
        mViewerScale.setEntryValues(viewer_scale_array);
        mViewerScale.setEntries(viewer_scale_array);
        // The stored scale defaults to "100". An unknown stored value such as "90" maps to index 2
        // through getArrayIndex.
        String scale = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(PREF_VIEWER_SCALE, "100");

        int idx = getArrayIndex(viewer_scale_array, scale);
        mViewerScale.setValueIndex(idx);

        findPreference(PREF_SMIME_SETTINGS)
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(MiscSettings.this, SMimeSettings.class);
                        startActivity(i);
                        return true;
                    }
                });

        CheckBoxPreference excludeAttachments = (CheckBoxPreference) findPreference
                (PREF_EXCLUDEATTACHMENTS);
        // Returning true lets the preference store the new value; setChecked updates the box at
        // once.
        excludeAttachments.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CheckBoxPreference pref = (CheckBoxPreference) preference;
                boolean b = ((Boolean) newValue).booleanValue();
                pref.setChecked(b);

                // Pending make and remove requests are cancelled first. Rapid toggles therefore
                // run only the action for the last state, 500 ms after the final change.
                if (mFileHandler.hasMessages(MESSAGE_MAKE_FILE)) {
                    mFileHandler.removeMessages(MESSAGE_MAKE_FILE);
                }

                if (mFileHandler.hasMessages(MESSAGE_REMOVE_FILE)) {
                    mFileHandler.removeMessages(MESSAGE_REMOVE_FILE);
                }

                if (b) {
                    mFileHandler.sendEmptyMessageDelayed(MESSAGE_MAKE_FILE, MESSAGE_DELAY_TIME);
                } else {
                    mFileHandler.sendEmptyMessageDelayed(MESSAGE_REMOVE_FILE, MESSAGE_DELAY_TIME);
                }
                return true;
            }
        });

        // Matches the file to the saved setting on the calling thread each time the screen is
        // created. createNewFile returns false if the file already exists, so no text is written
        // then.
        if (excludeAttachments.isChecked() && !isNoMediaFileExsit()) {
            File file = new File(getNoMediaFilePath());
            try {
                if (file.createNewFile()) {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write("No media".getBytes());
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (!excludeAttachments.isChecked() && isNoMediaFileExsit()) {
            File file = new File(getNoMediaFilePath());
            if (file.exists()) {
                file.delete();
            }
        }

        CheckBoxPreference storageEncryption = (CheckBoxPreference) findPreference
                ("pref_password_encryption_storage");
        // When policy forces encryption, the box is checked and disabled. Otherwise its stored
        // state is left unchanged.
        PolicyPreferences.PolicyProperty pp = PolicyPreferences.getDefault(this).getAccoutPolicy();
        if (pp.encryptDevice || pp.encryptStorage) {
            storageEncryption.setChecked(true);
            storageEncryption.setEnabled(false);
        }
    }

    /**
     * Linear search for an exact string match, falling back to defaultScaleIdx. For example, "125"
     * gives 3 and "90" gives 2.
     */
    private int getArrayIndex(String[] scaleEntries, String scale) {
        int idx = 0;
        int size = scaleEntries.length;

        while (idx < size) {
            if (scaleEntries[idx].equals(scale)) {
                break;
            }
            idx++;
        }

        if (idx == size) {
            idx = defaultScaleIdx;
        }
        return idx;

    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    /**
     * Starts the mail search UI by intent action in a new task, resetting the task if needed.
     */
    private void selectSearchMethod() {
        Intent actionIntent = new Intent();
        actionIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_SEARCH_MAIL_UI");
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(actionIntent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Bound to the looper of the thread that builds the activity. handleMessage only starts worker
     * threads, so the file I/O stays off that thread.
     */
    private Handler mFileHandler = new Handler() {

        // A lock shared by every worker started from this handler, so a make thread and a remove
        // thread never touch the file at the same time. The lock does not fix which of them runs
        // first.
        private final Object syncObj = new Object();

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MESSAGE_MAKE_FILE:
                    new Thread() {

                        public void run() {
                            synchronized (syncObj) {
                                File file = new File(getNoMediaFilePath());
                                try {
                                    // Writes the marker text only when this call newly created the
                                    // file.
                                    if (file.createNewFile()) {
                                        FileOutputStream out = new FileOutputStream(file);
                                        try {
                                            out.write("No media".getBytes());
                                            out.flush();
                                        } finally {
                                            out.close();
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                    break;

                case MESSAGE_REMOVE_FILE:
                    new Thread() {

                        public void run() {
                            synchronized (syncObj) {
                                File file = new File(getNoMediaFilePath());
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                    }.start();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Creates the account folder on the sdcard if it is absent, so callers get a path whose parent
     * directory has already been requested.
     */
    public static String getNoMediaFilePath() {
        File dirs = new File(Account.getFolderOnSdcard());
        if (!dirs.exists()) {
            dirs.mkdirs();
        }

        return Account.getFolderOnSdcard() + "/" + ".nomedia";
    }

    /**
     * Goes through getNoMediaFilePath, so even this existence check can create the parent folder.
     */
    public static boolean isNoMediaFileExsit() {
        File file = new File(getNoMediaFilePath());
        return file.exists();
    }
}
