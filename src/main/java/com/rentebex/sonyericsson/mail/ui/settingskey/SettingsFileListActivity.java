/*
 * Lists the saved settings files and restores one chosen by the user. onResume reloads the list
 * from SettingsFileManager.SETTINGS_FILE_PATH on a background task, showing a non-cancelable
 * progress dialog. A tap runs SettingsImportManager on another background task and reports the
 * outcome in a toast. Files can be deleted one at a time from the context menu or all at once from
 * the options menu, and each deletion reloads the list. One progress dialog is shared by loading
 * and importing.
 */
package com.rentebex.sonyericsson.mail.ui.settingskey;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsFileListActivity extends LockActivity implements AdapterView.OnItemClickListener{
    /**
     * One list row: the name shown and the File used for import and deletion.
     */
    public static class FileInfo {
        public String filename = "";
        public File file = null;
    }

    /**
     * Caches the row's TextView in the view tag so recycled rows skip findViewById.
     */
    public static class FileInfoHolder {
        public TextView tv;
    }

    public class FileListAdapter extends ArrayAdapter<FileInfo> {

        public FileListAdapter(Context context, int textViewResourceId,
                List<FileInfo> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // mArrayList is set in onCreate before the adapter is created, so the branch using the
            // superclass view only runs if that field is null.
            if (mArrayList != null) {
                if (convertView != null) {
                    // I intentionally don't check the pattern of the View,
                    // because assume only one type View is returned in this activity
                    v = convertView;
                } else {
                    // Rows are inflated from simple_list_item_1, not the single-choice layout
                    // passed to the constructor, so no radio button is shown.
                    v = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);

                    FileInfoHolder holder = new FileInfoHolder();
                    holder.tv = (TextView)v.findViewById(android.R.id.text1);
                    v.setTag(holder);
                }
                FileInfoHolder holder = (FileInfoHolder)v.getTag();

                FileInfo fileinfo = mArrayList.get(position);
                holder.tv.setText(fileinfo.filename);
            } else {
                v = super.getView(position, convertView, parent);
            }
            return v;
        }
    }

    private static final int MENU_DELETE_ALL = 0;
    private static final int CONTEXT_MENU_DELETE = 1;

    /**
     * Backing list shared with the adapter; it is changed only on the UI thread, in onPostExecute,
     * and positions from clicks and context menus index into it.
     */
    private ArrayList<FileInfo> mArrayList;
    private FileListAdapter mArrayAdapter;
    private ListView mListView;
    /**
     * Position of the row whose context menu was opened last; -1 means no menu has been opened
     * yet.
     */
    private int mSelectedPosition = -1;
    private ProgressDialog mProgressDlg;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_file_listactivity);
        setTitle(R.string.settings_import);

        mArrayList = new ArrayList<FileInfo>();
        mArrayAdapter = new FileListAdapter(this, android.R.layout.simple_list_item_single_choice, mArrayList);
        mListView = (ListView)findViewById(R.id.list);
        mListView.setAdapter(mArrayAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        registerForContextMenu(mListView);
        mProgressDlg = new ProgressDialog(this);
        LinearLayout emptyView = (LinearLayout)findViewById(R.id.empty_list);
        if (emptyView != null) {
            mListView.setEmptyView(emptyView);
        }
    }
    @Override
    protected void onResume()
    {
        // The list is reloaded on every resume, so files saved by an export or removed elsewhere
        // show up when the screen returns.
        loadFileList(new File(SettingsFileManager.SETTINGS_FILE_PATH));
        super.onResume();
    }
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(Menu.NONE, MENU_DELETE_ALL, Menu.NONE, R.string.settings_delete_all);
        return super.onCreateOptionsMenu(menu);
    }
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        switch (item.getItemId()) {
        case MENU_DELETE_ALL:
            // Deletes every file currently listed; results of delete are not checked, and the
            // reload then shows whatever is still on disk.
            for (FileInfo fileinfo : mArrayList) {
                fileinfo.file.delete();
            }
            // reload the file list
            loadFileList(new File(SettingsFileManager.SETTINGS_FILE_PATH));
            break;
        }
        return super.onMenuItemSelected(featureId, item);
    }
    /**
     * Runs on the import task's background thread; if the file cannot be read, restoreFile returns
     * an empty string, which is still passed to the importer.
     */
    private int importJobJsonFile(int index) {
        FileInfo restoreInfo = mArrayList.get(index);
        String settingJsonString = SettingsFileManager.restoreFile(restoreInfo.file);
        // convert to value - write to preference
        SettingsImportManager importMgr = new SettingsImportManager();
        return importMgr.importSettingsValueJsonToPreference(SettingsFileListActivity.this ,settingJsonString);
    }

    private void loadFileList(File fileRoot) {
        mProgressDlg.setCancelable(false);
        mProgressDlg.setMessage(getString(R.string.loading));
        // The dialog stays up until the task's onPostExecute dismisses it; setCancelable(false)
        // keeps the user from acting on a half-loaded list.
        mProgressDlg.show();
        new loadFileListAsyncTask().execute(fileRoot);
    }

    private class loadFileListAsyncTask extends AsyncTask<File, Void, Boolean> {

        /**
         * Entries are collected off the UI thread into this task-local list and only copied into
         * the adapter's list in onPostExecute.
         */
        private final ArrayList<FileInfo> mLoadedList = new ArrayList<FileInfo>();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (mProgressDlg != null
                        && mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                }
            } catch (final Exception e) {
                // pass not acrtivity exception
            }
            // The adapter's list is cleared and refilled even when the load found nothing, so
            // stale rows disappear.
            if (mArrayAdapter != null) {
                mArrayList.clear();
                mArrayList.addAll(mLoadedList);
                mArrayAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Boolean doInBackground(File... arg0) {
            File fileRoot = arg0[0];
            // The existence check reads the activity field from the background thread; the field
            // itself is not changed here.
            if (mArrayList == null) {
                return false;
            }
            File filelist[] = null;
            // listFiles returns null for a non-directory or on an I/O error; subdirectories are
            // listed along with files.
            if (fileRoot.isDirectory()) {
                filelist = fileRoot.listFiles();
            }
            if (filelist != null) {
                for (File file : filelist) {
                    FileInfo fileinfo = new FileInfo();
                    fileinfo.filename = file.getName();
                    fileinfo.file = file;
                    mLoadedList.add(fileinfo);
                }
                // The boolean only tells whether anything was found; onPostExecute does not look
                // at it.
                if (!mLoadedList.isEmpty()) {
                    return true;
                }
            }
            return false;
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Remembers the long-pressed row so onContextItemSelected knows which file to delete.
        mSelectedPosition = info.position;
        menu.add(Menu.NONE, CONTEXT_MENU_DELETE, Menu.NONE, R.string.delete_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case CONTEXT_MENU_DELETE:
            if (mSelectedPosition != -1) {
                FileInfo fileinfo = mArrayList.get(mSelectedPosition);
                fileinfo.file.delete();
                loadFileList(new File(SettingsFileManager.SETTINGS_FILE_PATH));
            }
            break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position,
                                         long id) {
        mProgressDlg.setCancelable(false);
        mProgressDlg.setMessage(getString(R.string.settings_import));
        mProgressDlg.show();
        // Only the first argument, the row position, is read by doInBackground.
        new ImportAsyncTask().execute(position, null, null);
    }
    private class ImportAsyncTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onProgressUpdate(Integer... values) {
        };

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if (mProgressDlg != null
                        && mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                }
            } catch (final Exception e) {
                // pass not acrtivity exception
            }
            // Any positive value from the importer counts as success; zero or a negative value
            // shows the failure toast.
            if (result > 0) {
                Toast.makeText(SettingsFileListActivity.this , R.string.settings_import_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SettingsFileListActivity.this , R.string.settings_import_failed, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected Integer doInBackground(Integer... arg0) {
            return importJobJsonFile(arg0[0]);
        }
    }
}
