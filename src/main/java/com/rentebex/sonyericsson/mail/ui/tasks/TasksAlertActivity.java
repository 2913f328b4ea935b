/*
 * Shows the tasks whose reminders are pending (reminder_state=1) in a dimmed overlay window and
 * lets the user dismiss them. On first resume, QueryHandler runs the query asynchronously.
 * onQueryComplete stores the cursor in mCursor, hands it to a TasksAdapter and enables the dismiss
 * button. Dismiss-all updates every row, while tapping a row handles only that task and opens it
 * in TasksViewActivity. mCursor stays null until the first query returns; onStop deactivates it
 * and onDestroy closes it.
 */
package com.rentebex.sonyericsson.mail.ui.tasks;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasTasks;

import java.util.ArrayList;

public class TasksAlertActivity extends Activity {

    /**
     * Column positions in PROJECTION. The first seven match these constants, while reminder_set
     * and categories_index (positions 7 and 8) are read by name in TasksAdapter.
     */
    public static final int INDEX_ID       		= 0;
    public static final int INDEX_TITLE         = 1;
    public static final int INDEX_COMPLETE      = 2;
    public static final int INDEX_IMPORTANCE    = 3;
    public static final int INDEX_UTC_START_DATE= 4;
    public static final int INDEX_UTC_DUE_DATE  = 5;
    public static final int INDEX_FOLDER_ROWID  = 6;

    private static final String[] PROJECTION = new String[] {
        "_id", "subject", "complete", "importance",
        "utc_start_date", "utc_due_date", "folder_rowid", 
        "reminder_set", "categories_index"
    };
            
    private Cursor mCursor;        
    private QueryHandler mQueryHandler;
    private ContentResolver mResolver;
    private TasksAdapter mAdapter;
    private ListView mListView;
    private Button mSnoozeAllButton;
    private Button mDismissAllButton;
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    public static final long SNOOZE_DELAY = 5 * 60 * 1000;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.alert_activity);

        // -1, -1 asks for full width and height. The window is translucent, and the content behind
        // it is blurred and dimmed to half by dimAmount.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(-1, -1, WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.TRANSLUCENT);
               lp.dimAmount = 0.5f;
               getWindow().setAttributes(lp);

       mResolver = getContentResolver();
       mQueryHandler = new QueryHandler(mResolver);
       // mCursor is still null here; the adapter receives its cursor in onQueryComplete.
       mAdapter = new TasksAdapter(this, R.layout.tasks_list_item, mCursor);
       
       mListView = (ListView) findViewById(R.id.alert_container);
       mListView.setItemsCanFocus(true);
       mListView.setAdapter(mAdapter);
       mListView.setOnItemClickListener(mViewListener);
       
       mSnoozeAllButton = (Button) findViewById(R.id.snooze_all);
       mDismissAllButton = (Button) findViewById(R.id.dismiss_all);
       mDismissAllButton.setOnClickListener(mDismissAllListener);
       mSnoozeAllButton.setVisibility(View.GONE);
       // Dismiss is enabled only in onQueryComplete, after a cursor exists.
       mDismissAllButton.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume starts the asynchronous query; later resumes requery the cursor that
        // onStop deactivated.
        if (null == mCursor) {
            Uri uri = EasTasks.Tasks.CONTENT_URI;
            String where = "reminder_state=1";
            mQueryHandler.startQuery(0, null, uri, PROJECTION, where, null, null);
        } else {
            mCursor.requery();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCursor != null) {
            mCursor.deactivate();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCursor != null) {
            mCursor.close();
        }
    }    
    
    /**
     * Reads mCursor directly, so it relies on the query having completed.
     */
    public boolean isEmpty() {
        return mCursor.getCount() == 0;
    }

    /**
     * Dismisses all pending task reminders.
     */
    private View.OnClickListener mDismissAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {    
            // The notification is canceled even if no cursor has loaded; the row updates and
            // finish need a cursor.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(EasConstants.NotificationIds.TASKS_ALERT);
            if (mCursor != null) {
            	// Rewinding to before the first row lets the moveToNext loop visit every row,
            	// whatever position the adapter left it at.
            	mCursor.moveToPosition(-1);
            	ContentResolver resolver = getContentResolver();
            	ArrayList<Integer> alarmMins = new ArrayList<Integer>();
            	alarmMins.add(new Integer(-1));
            	ContentValues v = new ContentValues();
            	long taskId;
            	// The count is taken before the loop; the broadcast below goes out only when there
            	// was at least one row to update.
            	int addAlarmCount = mCursor.getCount();
            	while( mCursor.moveToNext() ) {
            		taskId = mCursor.getLong(INDEX_ID);
            		v.clear();  
            		// Moving reminder_state from 1 to 2 drops the task from this activity's query.
            		// Each write also clears reminder_set and sets sync_dirty, through
            		// CONTENT_SERVER_URI.
            		v.put("reminder_state", 2);
            		v.put("reminder_set", 0);            	
            		v.put("sync_dirty", 1);
            		resolver.update(ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_SERVER_URI, taskId), v, null, null);
            	}
            	if (addAlarmCount > 0) {
            		Intent intent = new Intent();
            		intent.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
            		// FolderKind 5 matches SelectTasksActivity.getFolderKind.
            		intent.putExtra("FolderKind", 5);
            		sendBroadcast(intent);
            	}
            	finish();
            }
        }
    };

    /**
     * Dismisses the reminder of the clicked task and opens the task.
     */
    private AdapterView.OnItemClickListener mViewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Activity act = TasksAlertActivity.this;
            Cursor c = getItemForView(view);

            // The count is read before this row is updated, so a count of one means the tapped
            // task is the last pending reminder, and only then is the notification canceled.
            if (mCursor != null && mCursor.getCount() <= 1) {
            	NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
            	nm.cancel(EasConstants.NotificationIds.TASKS_ALERT);
            }

            // c is null when the tapped view has no list position; the activity still finishes
            // below.
            if (c != null) {
            	ContentValues v = new ContentValues();
            	ContentResolver cr = getContentResolver();
            	
            	long taskId = c.getLong(INDEX_ID);
            	// Unlike dismiss-all, this only moves reminder_state to 2 and sets sync_dirty,
            	// leaving reminder_set unchanged.
            	v.put("reminder_state", 2);
            	v.put("sync_dirty", 1);
            	cr.update(ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_SERVER_URI, taskId), v, null, null);

            	// Open single tasks view
            	Intent i = new Intent(act, TasksViewActivity.class);
            	// NEW_TASK lets the view start outside this alert's task, and SINGLE_TOP reuses an
            	// instance already on top. FolderRowId -1 is the all-tasks id used in
            	// SelectTasksActivity.
            	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            	i.putExtra("ItemRowId", taskId);
            	i.putExtra("FolderRowId", -1L);
            	startActivity(i);
            }
        	finish();

        }
    };

    /**
     * Maps a row view to its list position and returns null when the position is negative.
     * Otherwise the adapter's getItem returns the shared cursor moved to that row, so the caller
     * must read it before the cursor moves again.
     */
    public Cursor getItemForView(View view) {
        int index = mListView.getPositionForView(view);
        if (index < 0) {
            return null;
        }
        return (Cursor) mListView.getAdapter().getItem(index);
    }

    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {
            super(cr);            
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        	// A cursor that arrives after finishing has begun is closed here, because nothing else
        	// will hold it. Otherwise changeCursor closes any cursor the adapter held before.
        	if (!isFinishing()) {
        		mCursor = cursor;
        		mAdapter.changeCursor(cursor);
        		mSnoozeAllButton.setEnabled(true);
        		mDismissAllButton.setEnabled(true);
	        } else {
	            cursor.close();
	        }
        }
    }
}
