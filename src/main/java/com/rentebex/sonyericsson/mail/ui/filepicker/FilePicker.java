package com.rentebex.sonyericsson.mail.ui.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rentebex.sonyericsson.mail.R;

import java.io.File;

/**
 * Lets the user browse the SD card and pick a file. For FILE_GET_BY_EXT the files shown end with
 * the extension given as the intent type, or with one of the "Ext_Extra" extensions. The picked
 * file comes back as a file Uri.
 */
public class FilePicker extends Activity implements AdapterView.OnItemClickListener {

    private FPDirList mDirList;
    private ListView mFileList;
    private FPFileListAdapter mAdapter;
    private String[] mExtensions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.file_picker_name);
        setContentView(R.layout.fp_main);

        Intent intent = getIntent();
        mExtensions = intent.getStringArrayExtra("Ext_Extra");
        if (mExtensions == null && intent.getType() != null) {
            mExtensions = new String[] { intent.getType() };
        }

        mFileList = (ListView) findViewById(R.id.LVSearch);
        mFileList.setEmptyView(findViewById(R.id.EmptyItem));
        mFileList.setOnItemClickListener(this);
        mDirList = (FPDirList) findViewById(R.id.LLDirlist);
        mDirList.init();
        ExploreDirByFile(mDirList.getCurrentDir());
    }

    /**
     * Lists the folders and matching files of the directory.
     */
    public void ExploreDirByFile(File dir) {
        mAdapter = new FPFileListAdapter(this, dir, mExtensions);
        mFileList.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = mAdapter.getSelectFile(position);
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            mDirList.addDir(file, false);
            ExploreDirByFile(file);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }

    /**
     * Back steps up one folder; at the top it closes the picker.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !mDirList.isRootFolderRemoveChild()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
