/*
 * Shows one task in detail, identified by the ItemRowId and FolderRowId extras of the launching
 * intent. onResume reads those extras and starts or restarts a CursorLoader on the task URI;
 * onLoadFinished hands the row to loadTask, which fills the views and sets the status fields. The
 * Complete and In progress buttons change only the local status and views; the change is written
 * to the provider in onPause when mCurrentStatus differs from mOriginalStatus. Edit opens
 * TasksEditActivity, Delete asks for confirmation and removes the row, and the category view or
 * menu opens a CategorySettingDialog. Stored dates are parsed with a fixed UTC-style pattern and
 * shown in the system date format.
 */
package com.rentebex.sonyericsson.mail.ui.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.CategoryColorView;
import com.rentebex.sonyericsson.mail.ui.common.CategorySettingDialog;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TasksViewActivity extends LockActivity implements View.OnClickListener,
    DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final int DIALOG_CONFIRM_DELETE = 0;
    private static final int MENU_ITEM_CATEGORY = Menu.FIRST;

    /**
     * Row id of the task; -1 means no id was supplied, which also blocks deletion.
     */
    private long mItemRid = -1;
    /**
     * Folder row id; -1 makes the title fall back to all_tasks.
     */
    private long mCurrentFolderRid = -1;
    private ImageView mStatusIconView;
    private TextView mSubjectView;
    private ImageView mImportanceView;
    private CategoryColorView mCategoryView;
    private FrameLayout mCategoryLayoutView;
    private TextView mDateView;
    private TextView mSensitivityView;
    private TextView mBody;
    private Button mCompleteBtn;
    private Button mInProgressBtn;
    private Button mEditBtn;
    private Button mDeleteBtn;
    private ImageView mReminderView;
    private DateFormat mTasksDateTimeFormat;

    /**
     * Status values are 0 for incomplete and 1 for complete. mOriginalStatus mirrors the stored
     * value; mCurrentStatus holds the user's choice and is written back in onPause when they
     * differ.
     */
    private int mOriginalStatus;
    private int mCurrentStatus;

    /**
     * Created on the UI thread, so delayed runnables from flowTitleBar run there and may touch
     * views.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.tasks_detail_view);
        super.onCreate(savedInstanceState);
        getConrolsInstance();

        mCompleteBtn.setOnClickListener(this);
        mInProgressBtn.setOnClickListener(this);
        mEditBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
        mCategoryLayoutView.setOnClickListener(this);
        // Parses the stored date strings, which have a literal T and Z; Locale.US keeps digit
        // parsing independent of the device locale.
        mTasksDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // onResume reads extras through getIntent(), so the new intent must replace the old one
        // for a reused activity to show the new task.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    private void getConrolsInstance() {
        mStatusIconView = (ImageView)findViewById(R.id.status_icon);
        mSubjectView = (TextView)findViewById(R.id.subject);
        mImportanceView = (ImageView)findViewById(R.id.importance_icon);
        mReminderView = (ImageView)findViewById(R.id.reminder_view_icon);
        mCategoryView = (CategoryColorView)findViewById(R.id.category_icon);
        mCategoryLayoutView = (FrameLayout)findViewById(R.id.category_icon_layout);
        mDateView = (TextView)findViewById(R.id.date);
        mSensitivityView = (TextView)findViewById(R.id.sensitivity);
        mBody = (TextView)findViewById(R.id.body);
        mCompleteBtn = (Button)findViewById(R.id.complete_btn);
        mInProgressBtn = (Button)findViewById(R.id.inprogress_btn);
        mEditBtn = (Button)findViewById(R.id.edit_btn);
        mDeleteBtn = (Button)findViewById(R.id.delete_btn);

    }

    @Override
    public void onClick(View view) {
        if (view == mCompleteBtn) {
            // Only the view state and mCurrentStatus change here; nothing is stored until onPause.
            mCurrentStatus = 1;
            mCompleteBtn.setVisibility(View.INVISIBLE);
            mInProgressBtn.setVisibility(View.VISIBLE);
            mStatusIconView.setImageResource(R.drawable.ic_list_tasks_complete);
            mSubjectView.setTypeface(null, Typeface.BOLD);
            mSubjectView.setPaintFlags(mSubjectView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else if (view == mInProgressBtn) {
            mCurrentStatus = 0;
            mCompleteBtn.setVisibility(View.VISIBLE);
            mInProgressBtn.setVisibility(View.INVISIBLE);
            mStatusIconView.setImageResource(R.drawable.ic_list_tasks_incomplete);
            mSubjectView.setTypeface(null, Typeface.BOLD);
            mSubjectView.setPaintFlags(mSubjectView.getPaintFlags()
                                       & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else if (view == mEditBtn) {
            // The edit screen receives the same row ids this screen was opened with.
            Intent intent = new Intent();
            intent.setClass(this, TasksEditActivity.class);
            intent.putExtra("ItemRowId", mItemRid);
            intent.putExtra("FolderRowId", mCurrentFolderRid);
            startActivity(intent);
        } else if (view == mDeleteBtn) {
            showDialog(DIALOG_CONFIRM_DELETE);
        } else if ((view == mCategoryLayoutView) && (mCategoryView.isSetColor() == true)) {
            showCategoryDialog(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes only on a real change; resetting mOriginalStatus afterwards stops a second pause
        // from writing again.
        if (mOriginalStatus != mCurrentStatus) {
            updateTaskStatus();
            mOriginalStatus = mCurrentStatus;
        }
    }

    private void updateTaskStatus() {
        ContentValues contentValues = new ContentValues();
        // Marking incomplete clears date_completed; marking complete stamps the current time
        // converted by UiUtils.convertGMTZeroTimeZone and formatted with the same pattern used for
        // reading dates.
        if (mCurrentStatus == 0) {
            contentValues.put("complete", 0);
            contentValues.putNull("date_completed");
        } else {
            contentValues.put("complete", 1);
            SimpleDateFormat i =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Locale("es,ES"));
            contentValues.put("date_completed",
                              i.format(UiUtils.convertGMTZeroTimeZone(new Date())));
        }
        // Updates the single task row addressed by its id.
        Uri taskUri = ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_URI, mItemRid);
        getContentResolver().update(taskUri, contentValues, null, null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_CONFIRM_DELETE:
                dialog =
                    new AlertDialog.Builder(this).setTitle(R.string.delete_title)
                        .setIcon(android.R.drawable.ic_dialog_alert).setMessage(
                            R.string.task_will_be_deleted).setNegativeButton(android.R.string.cancel,
                            null).setPositiveButton(android.R.string.ok, this).setCancelable(false)
                        .create();
                return dialog;
        }
        return null;
    }

    @Override
    protected void onResume () {
        super.onResume();

        Intent intent = getIntent();
        if (intent != null) {
            // Extras are reread on every resume so a task passed through onNewIntent is picked up;
            // missing extras fall back to -1.
            mItemRid = intent.getLongExtra("ItemRowId", -1);
            mCurrentFolderRid = intent.getLongExtra ("FolderRowId", -1);
        }

        // Must follow the extras read, because onCreateLoader builds its URI from mItemRid.
        refreshCursor();

        if (mCurrentFolderRid != -1) {
            setTitle(getFolderName());
        } else {
            setTitle(R.string.all_tasks);
        }

        if (mCategoryLayoutView != null) {

            // Shows or hides the category area according to a UiUtils preference check.
            if (UiUtils.getCategoryViewEnablePreference(this, 5)) {
                mCategoryLayoutView.setVisibility(View.VISIBLE);
            } else {
                mCategoryLayoutView.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showCategoryDialog (boolean isVisibleOnly) {
        CategorySettingDialog catSettingDialog = null;
        // isVisibleOnly is true from the options menu and false from tapping the color view.
        catSettingDialog = new CategorySettingDialog (this, 4,
                           mItemRid, null, isVisibleOnly);
        catSettingDialog.show();
    }

    private String getFolderName() {
        String items[] = {
            "display_name"
        };
        Cursor cursor = null;
        String folderName = null;
        cursor =
            getContentResolver().query(EasTasks.Folders.CONTENT_URI, items,
                                       "_id=" + mCurrentFolderRid, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    folderName = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return folderName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Deletes only when a task id was supplied; any exception from the provider is caught
        // here.
        if (mItemRid > -1) {
            Uri uri = ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_URI, mItemRid);
            try {
                getContentResolver().delete(uri, null, null);
            } catch (Exception e) {
            }
        }
    }

    private void loadTask(Cursor cursor) {
        int importance = 1;
        boolean reminderSet = false;
        int sensitivity = 0;
        // Taken before mOriginalStatus is overwritten, so a button choice not yet saved survives a
        // reload. Example: stored 0, user taps Complete (current 1), loader reloads: statusToggled
        // is true, mOriginalStatus becomes 0 again and current stays 1.
        boolean statusToggled = mCurrentStatus != mOriginalStatus;
        // Reset so a null cursor leaves the original status as incomplete.
        mOriginalStatus = 0;
        String startDate = null;
        String dueDate = null;
        String body = null;

        if (cursor != null) {
            // An empty result, for instance after the row has been deleted and the CursorLoader
            // reloads, closes the screen.
            if (!cursor.moveToFirst()) {
                finish();
                return;
            }

            String subject = cursor.getString(cursor.getColumnIndexOrThrow("subject"));
            if (TextUtils.isEmpty(subject)) {
                mSubjectView.setText(R.string.no_title_label);
            } else {
                mSubjectView.setText(cursor.getString(cursor.getColumnIndexOrThrow("subject")));
            }
            importance = cursor.getInt(cursor.getColumnIndexOrThrow("importance"));
            // mOriginalStatus takes the stored "complete" value. mCurrentStatus follows it unless
            // a button click changed it since the last load or save.
            mOriginalStatus = cursor.getInt(cursor.getColumnIndexOrThrow("complete"));
            if (!statusToggled) {
                mCurrentStatus = mOriginalStatus;
            }
            mCategoryView.setColor(cursor.getString(cursor
                .getColumnIndexOrThrow("categories_index")));
            sensitivity = cursor.getInt(cursor.getColumnIndexOrThrow("sensitivity"));
            startDate = cursor.getString(cursor.getColumnIndexOrThrow("utc_start_date"));
            dueDate = cursor.getString(cursor.getColumnIndexOrThrow("utc_due_date"));
            body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
            reminderSet =
                cursor.getInt(cursor.getColumnIndexOrThrow("reminder_set")) == 1
                ? true : false;
            // Start the subject marquee after a short delay.
            flowTitleBar(500);
        }

        // Importance 0 shows the low icon, 1 hides the icon, 2 shows the high icon; any other
        // value leaves the view as it was.
        switch (importance) {
            case 0:
                mImportanceView.setImageResource(R.drawable.ic_mail_list_priority_low);
                mImportanceView.setVisibility(View.VISIBLE);
                break;

            case 1:
                mImportanceView.setVisibility(View.GONE);
                break;

            case 2:
                mImportanceView.setImageResource(R.drawable.ic_mail_list_priority_high);
                mImportanceView.setVisibility(View.VISIBLE);
                break;
        }

        if (reminderSet == true) {
            mReminderView.setVisibility(View.VISIBLE);
        } else {
            mReminderView.setVisibility(View.GONE);
        }

        // Styles the status from mCurrentStatus, so a pending button choice is kept over the
        // stored value.
        if (mCurrentStatus == 0) {
            mStatusIconView.setImageResource(R.drawable.ic_list_tasks_incomplete);
            mSubjectView.setPaintFlags(mSubjectView.getPaintFlags()
                                       & ~Paint.STRIKE_THRU_TEXT_FLAG);
            mSubjectView.setTypeface(null, Typeface.BOLD);
            mCompleteBtn.setVisibility(View.VISIBLE);
            mInProgressBtn.setVisibility(View.INVISIBLE);
        } else {
            mStatusIconView.setImageResource(R.drawable.ic_list_tasks_complete);
            mSubjectView.setPaintFlags(mSubjectView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mSubjectView.setTypeface(Typeface.DEFAULT);
            mCompleteBtn.setVisibility(View.INVISIBLE);
            mInProgressBtn.setVisibility(View.VISIBLE);
        }

        // Null dates from a null cursor end up as the none label.
        displayDate(startDate, dueDate);
        // Maps sensitivity 0..3 to labels; other values leave the previous text.
        switch (sensitivity) {
            case 3:
                mSensitivityView.setText(R.string.confidential_sensitivity);
                break;

            case 1:
                mSensitivityView.setText(R.string.personal_sensitivity);
                break;

            case 0:
                mSensitivityView.setText(R.string.normal_sensitivity);
                break;

            case 2:
                mSensitivityView.setText(R.string.private_sensitivity);
                break;
        }

        mBody.setText(body);
    }

    /**
     * Selecting the TextView lets a marquee-ellipsized subject scroll; the null check guards a
     * runnable that fires after the delay.
     */
    public void flowTitleBar(int time) {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (mSubjectView != null) {
                    mSubjectView.setSelected(true);
                }
            }
        }, time);
    }

    private void displayDate(String startDateStr, String dueDateStr) {
        // The label has three shapes: start only gives "start ~ ", due only gives " ~ due", both
        // give "start ~ due". If the start date fails to parse, nothing is appended for it, so a
        // valid due date is then shown as " ~ due".
        if (TextUtils.isEmpty(startDateStr) && TextUtils.isEmpty(dueDateStr)) {
            mDateView.setText(R.string.none);
        } else {
            java.text.DateFormat dateFormat = UiUtils.getSystemDateFormat(this);

            Date date = null;
            // for date field
            // pad to 64 characters, so the StringBuffer will not resize
            StringBuffer dateTime = new StringBuffer(64);

            if (!TextUtils.isEmpty(startDateStr)) {
                try {
                    date = mTasksDateTimeFormat.parse(startDateStr);
                    // Stored dates are UTC; they are shifted by UiUtils.convertLocalTimeZone
                    // before formatting.
                    date = UiUtils.convertLocalTimeZone(date);
                    dateTime.append(dateFormat.format(date));
                    dateTime.append(" ~ ");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(dueDateStr)) {
                // A non-empty buffer already ends with the separator from the start date, so it is
                // added only when the buffer is empty.
                if (dateTime.length() > 0) {
                } else {
                    dateTime.append(" ~ ");
                }

                try {
                    date = mTasksDateTimeFormat.parse(dueDateStr);
                    date = UiUtils.convertLocalTimeZone(date);
                    dateTime.append(dateFormat.format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            mDateView.setText(dateTime);
        }
    }

    // Loads the task cursor, or reloads it if the loader already exists.
    void refreshCursor() {
        // Loader id 0 is the only loader; restartLoader on later calls makes onCreateLoader run
        // again with the current mItemRid instead of reusing the old query.
        if (getLoaderManager().getLoader(0) == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        menu.add(0, MENU_ITEM_CATEGORY, 0, R.string.menu_categorize).setIcon(
            R.drawable.ic_menu_category);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_CATEGORY:
                showCategoryDialog(true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_URI, mItemRid);
        // A null projection returns every column, which loadTask reads by name.
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // A null cursor leaves the current views unchanged.
        if (c != null) {
            loadTask(c);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
