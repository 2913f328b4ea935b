/*
 * Asks a server for application information and, when a newer version is offered, hands the
 * package URL to the Task callbacks to download under a fixed APK name. Callers call isExecuteAble
 * first: it checks free storage and reads the installed version name and code. onPreExecute
 * shortens the version name and shows the UI, and doInBackground queries the server with
 * params[0]. onPostExecute then hides the UI and either starts the download or shows a toast for
 * an error, or for no update. The Task interface supplies every UI action.
 */
package com.rentebex.sonyericsson.mail.updater;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.Utility;

import java.io.File;

public class GetUpdatePackageTask extends AsyncTask<String, Void, ServerCommunication.ApplicationInfo> 
{
    /**
     * One fixed name in the files directory is used by startDownload, checkApkFile and deleteFile,
     * so each download replaces the previous package file.
     */
    private static final String FILENAME_TEMP_FOR_UPGRADE = "temp_upgrade_files.apk";

    private static final String TAG = GetUpdatePackageTask.class.getSimpleName();

    /**
     * Use during mVersion access.
     */
    private final Object mLock = new Object();

    /** The package version of local. */
    private int mVersionCode = 0;
    /**
     * Set by isExecuteAble from the installed package and possibly shortened in onPreExecute;
     * getVersion hands it to isUpdateVersion.
     */
    private String  mVersion = null;

    private Context mContext;
    private Task mTask;

    /**
     * UI hooks driven by this task: create and show before the query, hide or destroy afterwards,
     * showToast for messages and startDownload to fetch the package.
     */
    public interface Task
    {
        public void create();
        public void destroy();
        public void show();
        public void hide();
        public boolean isFinishing();
        public void showToast(String msg);
        public void startDownload(String url, String fileName);
    }

    public GetUpdatePackageTask(final Context context, Task task) 
    {
        mContext = context;
        mTask = task;
    }

    /**
     * Return true if the task may be executed.
     */
    public boolean isExecuteAble() 
    {
        // At least 5 MB of free internal storage is required.
        if (Utility.getFreeInternalStorageSpace() < 5242880L) 
        {
            // After the toast the method returns false, and the version fields stay unread.
            mTask.showToast(mContext.getString(R.string.composer_low_storage_space_message));
        } 
        else 
        {
            PackageManager pm = mContext.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
                if (pi != null) 
                {
                    mVersion = pi.versionName;
                    mVersionCode = pi.versionCode;
                }
                // A versionCode of 0 counts as unreadable, so true needs both a version name and a
                // nonzero code.
                if (mVersion != null && mVersionCode != 0) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A failed package lookup falls through to return false.
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Return true when the task is completed and installer is started.
     */
    private boolean checkApkFile(final PackageManager pm) 
    {
        try {
            final String filePath = mContext.getFilesDir().getAbsolutePath() + "/" + FILENAME_TEMP_FOR_UPGRADE;
            File fi = new File(filePath);
            if(fi.exists()) 
            {
                PackageInfo pi = pm.getPackageArchiveInfo(filePath, 0);
                if(pi != null) 
                {
                    // Example: installed code 12 and archive code 13 launch the installer and
                    // return true; an archive code of 12 or 0 returns false and leaves the file in
                    // place.
                    if (pi.versionCode != 0 && pi.versionCode > mVersionCode) 
                    {
                        Intent intent = Utils.makeIntentForPackageInstaller(mContext, FILENAME_TEMP_FOR_UPGRADE);
                        mContext.startActivity(intent);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception here, including one from launching the installer, is logged and ends
            // in false.
            Log.w(TAG, "no update file(apk)");
        }
        return false;
    }

    @Override
    public void onPreExecute() 
    {
        if (mVersion != null) 
        {
            // The split is on literal dots, and only names with more than three parts are rebuilt
            // from their first three parts.
            String[] verions = mVersion.split("\\.");
            if(verions.length > 3) {
                StringBuffer tmpVersion = new StringBuffer();
                for(int n = 0; n < 3; n++) {
                    tmpVersion.append(verions[n]);
                }
                mVersion = tmpVersion.toString();
            }
        }

        mTask.create();
        mTask.show();
    }

    String getVersion() 
    {
        synchronized (mLock) 
        {
            return mVersion;
        }
    }

    @Override
    public void onCancelled() 
    {
        mTask.destroy();
        mTask.hide();
    }

    @Override
    public void onPostExecute(final ServerCommunication.ApplicationInfo result) 
    {
        // While the host is finishing, only destroy runs and the result is ignored.
        if (mTask.isFinishing()) 
        {
            mTask.destroy();
        } 
        else 
        {
            mTask.hide();
            // A download starts only for a successful reply that isUpdateVersion accepts for the
            // local version and that carries a non-empty URL; otherwise this branch does nothing.
            if (result != null && result.isSuccess() && result.isUpdateVersion(getVersion())) 
            {
                if (!TextUtils.isEmpty(result.imageFullUrl)) 
                {
                    mTask.startDownload(result.imageFullUrl, FILENAME_TEMP_FOR_UPGRADE);
                }
            } 
            else if (result != null && result.isError()) 
            {
                // This is the message for any code not matched below; for example, code 2 keeps
                // the network-disconnect text.
                int stringId = R.string.error_network_disconnect;

                switch (result.errorCode) 
                {
                    case 3:
                        stringId = R.string.error_server_not_found;
                        break;
                    case 7:
                        stringId = R.string.error_eas_client_error;
                        break;
                    case 6:
                        stringId = R.string.error_protocol;
                        break;
                    case 1:
                        stringId = R.string.error_network_timeout;
                        break;
                    default:
                }
                mTask.showToast(mContext.getString(stringId));
            } 
            else 
            {
                // check Version
                mTask.showToast(mContext.getString(R.string.no_package_update, mContext.getString(R.string.version)));
            }
        }
    }

    private void deleteFile(final String fileName) 
    {
        // The path is built the same way as in checkApkFile, so it points at the same
        // files-directory entry.
        File f = new File(mContext.getFilesDir().getAbsolutePath() + "/" + fileName);
        try {
            if (f.isFile() && f.exists()) 
            {
                f.delete();
            }
        } catch (Exception e) {}
    }

    @Override
    protected ServerCommunication.ApplicationInfo doInBackground(final String... params) 
    {
        // params[0] must be present; an empty argument list throws ArrayIndexOutOfBoundsException
        // on the background thread.
        ServerCommunication sc = new ServerCommunication("", "", params[0]);
        ServerCommunication.ApplicationInfo result = sc.getApplicationInfo("YOUR_APP_KEY");
        return result;
    }
}
