/*
 * Writes a settings JSON string to a new timestamped file under the external-storage settings
 * folder, creating that folder when needed, and reads a chosen file back into a string.
 * SettingsExportManager calls saveFile after each export; SettingsFileListActivity lists the
 * folder's entries and passes the chosen File to restoreFile.
 */
package com.rentebex.sonyericsson.mail.ui.settingskey;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

/** Settings File Manager : Save , Restore file*/
public class SettingsFileManager {
    // Under the external storage root, like the app's other RentebexMail folders (engine/Account).
    public static final String SETTINGS_FILE_PATH =
            Environment.getExternalStorageDirectory().getPath() + "/RentebexMail/Settings";
    private static final String TAG = SettingsFileManager.class.getSimpleName();

    /** save file from setting json string */
    public static boolean saveFile(Context c ,String settingJson) {
        Calendar calendar = Calendar.getInstance();

        // Names the file from the current local time down to the second; Calendar.MONTH is
        // zero-based, so 1 is added and month index 0 is written as 01.
        String filename = String.format("settings_%04d%02d%02dT%02d_%02d_%02d",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND));
        // mkdirs returns false when the folder already exists, so the log line appears only when
        // it is first created.
        boolean isDirCreated = new File(SETTINGS_FILE_PATH).mkdirs();
        if (isDirCreated)  Log.i(TAG, "Dir Created : "+SETTINGS_FILE_PATH);
        File f = new File(SETTINGS_FILE_PATH, filename);
        FileWriter fw = null;
        try {
            // Two saves in the same second give the same name, and FileWriter then replaces the
            // earlier file.
            fw = new FileWriter(f);
            BufferedWriter out = new BufferedWriter(fw);
            out.write(settingJson);
            out.flush();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the underlying writer too if an exception stopped the code before out.close.
            if (fw != null) try { fw.close(); } catch (IOException ignored) { }
        }
        return false;
    }

    /** restore file and return restoredSettingJson */
    public static String restoreFile(File file) {
        // Returns an empty string when the file cannot be opened; a read error returns the empty
        // string as well, since the result is only set after the loop ends.
        StringBuffer sb = new StringBuffer();
        FileReader fileReader = null;
        String restoredSettingJson = "";
        try {
            fileReader = new FileReader(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return restoredSettingJson;
        }
        int c;
        try {
            // Reads one char at a time; the loop ends when read returns -1 at end of stream, or on
            // a zero character.
            while ((c = fileReader.read()) > 0) {
                sb.append((char)c);
            }
            fileReader.close();
            restoredSettingJson = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { fileReader.close(); } catch (IOException ignored) { }
        }

        return restoredSettingJson;
    }

}
