/*
 * Shows the tasks of the current folder, or of every folder, as a multiple-choice list and deletes
 * the checked tasks from the tasks provider after the user confirms. onCreate reads the folder row
 * id from default preferences and the filter and category from the launching intent, builds one
 * query cursor and passes it to a cursor adapter that draws each row. mSelectIds holds the checked
 * row ids and is kept in step with the ListView's checked state by item clicks, the
 * select/unselect buttons and a data-set observer that is attached in onResume and detached in
 * onPause. The delete runs on a separate thread behind a progress dialog, then the activity
 * finishes.
 */
package com.rentebex.sonyericsson.mail.ui.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.CategoryColorView;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * onPause, onResume and onDestroy cast mAdapter to CursorAdapter to reach its cursor, so the list
 * must stay backed by a CursorAdapter.
 */
public class TasksMultiDeleteActivity extends LockActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = TasksMultiDeleteActivity.class
			.getSimpleName();

	/**
	 * Intent extra key for the index into the task_filters array; a missing extra means index 0.
	 */
	public static final String FILTER_VALUE = "filter_value";
	public static final String CATEGORY_VALUE = "category_value";

	/**
	 * bindView looks up each column by name with getColumnIndexOrThrow, so removing one here makes
	 * binding throw; "_id" supplies the item ids that selection is tracked by.
	 */
	public static final String[] PROJECTION = { "_id", "subject",
			"complete", "importance", "utc_start_date", "utc_due_date",
			"reminder_set", "categories_index" };

	/**
	 * Passed to showDialog and dismissDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_DELETING = 0;

	private ListView mListView;
	private ListAdapter mAdapter;
	/**
	 * Row ids of the checked tasks; the delete where clause is built from it, and checked rows are
	 * restored from it.
	 */
	private List<Long> mSelectIds;
	private int mSelectedFilterIndex;
	private String mCategoryIndex;

	private SharedPreferences mPrefs;
	/**
	 * -1 means no folder filter: the query spans all folders and the title shows the all_tasks
	 * label.
	 */
	private long mCurrentFolderRid;

	private CursorObserver mCursorObserver;
	private Button mDeleteBtn;
	private Button mSelectAllBtn;
	private Button mUnselectAllBtn;

	public TasksMultiDeleteActivity() {
		mSelectIds = new ArrayList<Long>();
		mSelectedFilterIndex = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tasks_multi_delete_activity);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mCurrentFolderRid = mPrefs.getLong(
				"preference_task_current_folder", -1L);
		// Must run before getCurrentFolderCursor, which reads mSelectedFilterIndex and
		// mCategoryIndex.
		getFilterData(getIntent());

		Cursor c = getCurrentFolderCursor();
		// Created here but attached to the cursor only in onResume.
		mCursorObserver = new CursorObserver();

		mAdapter = new TasksAdapter(this,
				R.layout.tasks_multi_delete_list_item, c);

		mListView = (ListView) findViewById(R.id.delete_list);
		// The ListView tracks checked state itself; onItemClick copies that state into mSelectIds.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(mAdapter);

		mDeleteBtn = (Button) findViewById(R.id.delete);
		mSelectAllBtn = (Button) findViewById(R.id.select_all);
		mUnselectAllBtn = (Button) findViewById(R.id.unselect_all);
		mDeleteBtn.setOnClickListener(this);
		mSelectAllBtn.setOnClickListener(this);
		mUnselectAllBtn.setOnClickListener(this);

		// With mSelectIds still empty this disables delete and shows the label without a count.
		buttonGroupChangeStatus();
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * The ListView has already toggled the row when this runs, so the row's id is added or removed
	 * to match its new checked state; the contains checks keep mSelectIds free of duplicates.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Boxed to Long so remove(Object) removes this value instead of treating it as a list
		// index.
		Long itemId = id;

		if (mListView.isItemChecked(position) == false) {
			if (mSelectIds.contains(itemId)) {
				mSelectIds.remove(itemId);
			}
		} else {
			if (!mSelectIds.contains(itemId)) {
				mSelectIds.add(itemId);
			}
		}

		buttonGroupChangeStatus();
	}

	/**
	 * Builds a confirmation dialog; on OK it deletes every row whose id is in mSelectIds.
	 */
	private void deleteTask() {
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.menu_delete)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								final String where = UiUtils
										.getDatabaseWhereClause(UiUtils
												.changeLongListTolongArray(mSelectIds));

								// An empty clause skips the delete, and the activity stays open.
								if (!TextUtils.isEmpty(where)) {
									showDialog(DIALOG_DELETING);
									// The provider delete runs off the UI thread while the
									// non-cancelable progress dialog blocks input until finish().
									Thread thread = new Thread(new Runnable() {

										@Override
										public void run() {
											getContentResolver().delete(
													EasTasks.Tasks.CONTENT_URI,
													where, null);

											dismissDialog(DIALOG_DELETING);

											finish();
										}
									});

									thread.start();
								}
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.create();

		// Zero or one id uses the singular message; for example three ids use
		// tasks_will_be_deleted.
		if (mSelectIds.size() > 1) {
			dlg.setMessage(getResources()
					.getString(R.string.tasks_will_be_deleted));
		} else {
			dlg.setMessage(getResources().getString(
					R.string.task_will_be_deleted));
		}

		dlg.show();
	}

	/**
	 * A null intent keeps the constructor defaults: filter 0 and no category.
	 */
	private void getFilterData(Intent intent) {
		if (intent != null) {
			mSelectedFilterIndex = intent.getIntExtra(FILTER_VALUE, 0); // Set
																		// All
																		// tasks
																		// as
																		// default
			mCategoryIndex = intent.getStringExtra(CATEGORY_VALUE);
		}
	}

	/**
	 * Builds the selection from three optional parts joined with AND and the sort order from a
	 * preference. For example filter index 1, a category clause C and folder 7 give "complete=1
	 * AND C AND folder_rowid=7".
	 */
	private Cursor getCurrentFolderCursor() {
		Cursor c;

		Resources resources = this.getResources();
		String[] filterArray = resources.getStringArray(R.array.task_filters);
		String[] sortArray = resources.getStringArray(R.array.task_sort);

		// An index past the end of the array falls back to 0.
		if (mSelectedFilterIndex >= filterArray.length) {
			mSelectedFilterIndex = 0;
		}

		String selection = null;
		String filter = filterArray[mSelectedFilterIndex];

		// Entries are compared as strings with entries 1 and 2, so index 0 or any other entry adds
		// no completion clause.
		if (filter.equals(filterArray[1])) { // Completed tasks
			selection = "complete=1";
		} else if (filter.equals(filterArray[2])) { // In progress tasks
			selection = "complete=0";
		}

		String categorySelection = UiUtils
				.getCategoryFilterSelection(mCategoryIndex);
		if (!TextUtils.isEmpty(categorySelection)) {
			if (TextUtils.isEmpty(selection)) {
				selection = categorySelection;
			} else {
				selection += " AND " + categorySelection;
			}
		}

		// The preference stores the index as a string; "1" selects due date then subject. A
		// non-numeric value, or one past the end of the array, makes this line throw.
		String sort = sortArray[Integer.valueOf(mPrefs.getString(
				"preference_tasks_sort", String.valueOf(0)))];
		String sortOrder = null;
		// A sort entry other than 0 or 1 leaves sortOrder null, so the provider's default order
		// applies.
		if (sort.equals(sortArray[0])) {
			sortOrder = "subject COLLATE LOCALIZED ASC";
		} else if (sort.equals(sortArray[1])) {
			sortOrder = "utc_due_date ASC, subject COLLATE LOCALIZED ASC";
		}

		if (mCurrentFolderRid == -1) {
			CursorLoader cursorLoader = new CursorLoader(this,
					EasTasks.Tasks.CONTENT_URI, PROJECTION, selection, null,
					sortOrder);
			// Calling loadInBackground directly runs the query and returns the cursor at once,
			// without starting the loader.
			c = cursorLoader.loadInBackground();
		} else {
			if (selection == null) {
				selection = "folder_rowid=" + mCurrentFolderRid;
			} else {
				selection += " AND folder_rowid=" + mCurrentFolderRid;
			}

			CursorLoader cursorLoader = new CursorLoader(this,
					EasTasks.Tasks.CONTENT_URI, PROJECTION, selection, null,
					sortOrder);
			c = cursorLoader.loadInBackground();
		}

		return c;
	}

	/**
	 * Detaches the observer so cursor changes while paused do not rebuild the selection; onResume
	 * attaches it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mAdapter != null) {
			CursorAdapter ca = ((CursorAdapter) mAdapter);
			Cursor c = ca.getCursor();
			if (c != null) {
				c.unregisterDataSetObserver(mCursorObserver);
			}
		}
	}

	/**
	 * Closes the adapter's cursor, which this activity opened in getCurrentFolderCursor.
	 */
	@Override
	protected void onDestroy() {
		if (mAdapter != null) {
			Cursor c = ((CursorAdapter) mAdapter).getCursor();
			if (c != null) {
				c.close();
			}
		}
		super.onDestroy();
	}

	/**
	 * Re-checks rows whose ids are still in mSelectIds, refreshes the title, then attaches the
	 * observer.
	 */
	@Override
	protected void onResume() {
		if (mSelectIds != null) {
			for (int i = 0; i < mListView.getCount(); i++) {
				if (mSelectIds.contains(mListView.getItemIdAtPosition(i))) {
					mListView.setItemChecked(i, true);
				}
			}
		}

		setActivityTitle();

		if (mAdapter != null) {
			CursorAdapter ca = ((CursorAdapter) mAdapter);
			Cursor c = ca.getCursor();
			if (c != null) {
				c.registerDataSetObserver(mCursorObserver);
			}
		}
		super.onResume();
	}

	/**
	 * Attached to the adapter's cursor between onResume and onPause.
	 */
	private class CursorObserver extends DataSetObserver {

		/**
		 * Re-checks the rows that are still selected after the cursor
		 * changes and drops selected ids that are no longer in the list.
		 */
		@Override
		public void onChanged() {
			super.onChanged();

			setActivityTitle();

			// Surviving ids go into a new list so mSelectIds is not changed while it is read. For
			// example, selected {4, 9} with row 9 gone leaves {4}.
			List<Long> tmp_selectIds = new ArrayList<Long>();
			mListView.clearChoices();
			for (int i = 0; i < mListView.getCount(); i++) {
				long rowId = mListView.getItemIdAtPosition(i);

				if (mSelectIds.contains(rowId)) {
					mListView.setItemChecked(i, true);
					tmp_selectIds.add(rowId);
				}
			}
			mSelectIds.clear();
			mSelectIds.addAll(tmp_selectIds);
			buttonGroupChangeStatus();
		}
	}

	/**
	 * Title is edit_title formatted with the folder's display name, or the all_tasks label, plus
	 * the adapter's row count.
	 */
	private void setActivityTitle() {
		int itemCount = mAdapter.getCount();

		if (mCurrentFolderRid != -1) {
			setTitle(this.getString(R.string.edit_title, getFolderName(),
					itemCount));
		} else {
			setTitle(this.getString(R.string.edit_title,
					this.getString(R.string.all_tasks), itemCount));
		}
	}

	/**
	 * Queries the folder's display_name by row id; returns null when the cursor is null or has no
	 * row, and the finally block closes the cursor.
	 */
	private String getFolderName() {
		Cursor c = getContentResolver().query(EasTasks.Folders.CONTENT_URI,
				new String[] { "display_name" },
				"_id=" + mCurrentFolderRid, null, null);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					return c.getString(0);
				}
			} finally {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Select-all checks every row and rebuilds mSelectIds from the row ids; unselect-all clears
	 * both the ids and the checks. Each also swaps which of the two buttons is visible.
	 */
	@Override
	public void onClick(View v) {
		if (v == mDeleteBtn) {
			deleteTask();
		} else if (v == mSelectAllBtn) {
			mSelectAllBtn.setVisibility(View.GONE);
			mUnselectAllBtn.setVisibility(View.VISIBLE);
			mSelectIds.clear();
			for (int i = 0; i < mListView.getCount(); i++) {
				mListView.setItemChecked(i, true);
				mSelectIds.add(mListView.getItemIdAtPosition(i));
			}
			// On an empty list select-all leaves mSelectIds empty, so delete stays disabled.
			mDeleteBtn.setEnabled(!mSelectIds.isEmpty());
			refreshDeleteCount(mSelectIds.size());
		} else if (v == mUnselectAllBtn) {
			mSelectAllBtn.setVisibility(View.VISIBLE);
			mUnselectAllBtn.setVisibility(View.GONE);
			mDeleteBtn.setEnabled(false);
			mSelectIds.clear();
			mListView.clearChoices();
			for (int i = 0; i < mListView.getCount(); i++) {
				mListView.setItemChecked(i, false);
			}

			refreshDeleteCount(mSelectIds.size());
		}
	}

	/**
	 * Swaps to "unselect all" once every row is selected, and back to "select all" once none is;
	 * for example 5 rows with 5 ids shows unselect-all. It then updates the count label and the
	 * delete button.
	 */
	private void buttonGroupChangeStatus() {

		if (mSelectAllBtn.getVisibility() == View.VISIBLE
				&& mListView.getCount() == mSelectIds.size()) {
			mSelectAllBtn.setVisibility(View.GONE);
			mUnselectAllBtn.setVisibility(View.VISIBLE);
		}

		if (mUnselectAllBtn.getVisibility() == View.VISIBLE
				&& mSelectIds.size() == 0) {
			mSelectAllBtn.setVisibility(View.VISIBLE);
			mUnselectAllBtn.setVisibility(View.GONE);
		}

		refreshDeleteCount(mSelectIds.size());
		if (mSelectIds.isEmpty()) {
			mDeleteBtn.setEnabled(false);
		} else {
			mDeleteBtn.setEnabled(true);
		}
	}

	/**
	 * A count of 3 gives the menu_delete text followed by " (3)"; a count of 0 gives the text
	 * alone.
	 */
	void refreshDeleteCount(int checkedCount) {
		Resources res = getResources();

		if (checkedCount != 0) {
			String strCheckCnt = " (" + checkedCount + ")";
			mDeleteBtn.setText(res.getString(R.string.menu_delete)
					+ strCheckCnt);
		} else {
			mDeleteBtn.setText(res.getString(R.string.menu_delete));
		}
	}

	/**
	 * Only DIALOG_DELETING is built; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dlg = null;

		switch (id) {
		case DIALOG_DELETING:
			dlg = new ProgressDialog(this);

			dlg.setMessage(getString(R.string.deleting));
			dlg.setCancelable(false);

			break;
		default:
			break;
		}

		return dlg;
	}

	/**
	 * View holder stored as each row's tag; subjectBuf is reused on every bind, and dueDate holds
	 * the parsed due date for the expiry check.
	 */
	private static final class ItemCache {
		public TextView subjectView;
		public TextView dateView;
		public ImageView statusView;
		public ImageView importanceView;
		public ImageView reminderView;
		public CategoryColorView categoryView;
		public FrameLayout categoryLayout;
		public CharArrayBuffer subjectBuf = new CharArrayBuffer(256);
		public java.util.Date dueDate;
	}

	/**
	 * Decodes the four icons once and shares them across all rows; bindView fills a recycled row
	 * from the current cursor position.
	 */
	private class TasksAdapter extends ResourceCursorAdapter {
		private Resources mResources;
		private Bitmap mCompleteBm;
		private Bitmap mIncompleteBm;
		private Bitmap mHighImportanceBm;
		private Bitmap mLowImportanceBm;

		private DateFormat mSystemDateFormat;
		private SimpleDateFormat mTasksDateTimeFormat;
		private StringBuffer mDateBuffer;
		private java.util.Date mNowDate;

		public TasksAdapter(Context context, int layout, Cursor c) {
			// false turns off auto-requery; this activity refreshes through its own observer.
			super(context, layout, c, false);
			mResources = getResources();
			mCompleteBm = BitmapFactory.decodeResource(mResources,
					R.drawable.ic_list_tasks_complete);
			mIncompleteBm = BitmapFactory.decodeResource(mResources,
					R.drawable.ic_list_tasks_incomplete);
			mHighImportanceBm = BitmapFactory.decodeResource(mResources,
					R.drawable.ic_mail_list_priority_high);
			mLowImportanceBm = BitmapFactory.decodeResource(mResources,
					R.drawable.ic_mail_list_priority_low);

			mSystemDateFormat = UiUtils.getSystemDateFormat(context);
			// Parses provider timestamps that carry milliseconds and a literal Z; Locale.US keeps
			// parsing independent of the device locale.
			mTasksDateTimeFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

			// Shared by all binds; bindView empties it before each row.
			mDateBuffer = new StringBuffer(64);
			// Midnight of the day the adapter was built, with millis below one second removed (a
			// time ending in 123 ms loses those 123 ms). Incomplete tasks due before it show as
			// expired.
			mNowDate = new java.util.Date();
			mNowDate.setHours(0);
			mNowDate.setMinutes(0);
			mNowDate.setSeconds(0);
			mNowDate.setTime(mNowDate.getTime() - mNowDate.getTime() % 1000);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			ItemCache cache = new ItemCache();

			cache.statusView = (ImageView) view.findViewById(R.id.status_icon);
			cache.subjectView = (TextView) view.findViewById(R.id.subject);
			cache.dateView = (TextView) view.findViewById(R.id.date);
			cache.importanceView = (ImageView) view
					.findViewById(R.id.importance_icon);
			cache.reminderView = (ImageView) view
					.findViewById(R.id.reminder_icon);
			cache.categoryView = (CategoryColorView) view
					.findViewById(R.id.category_icon);
			cache.categoryLayout = (FrameLayout) view
					.findViewById(R.id.category_icon_layout);

			view.setTag(cache);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ItemCache cache = (ItemCache) view.getTag();

			// Reset so a previous row's due date cannot mark this row expired when its own date is
			// missing or fails to parse.
			cache.dueDate = null;

			mDateBuffer.delete(0, mDateBuffer.length());
			makeDisplayDate(
					cache,
					cursor.getString(cursor
							.getColumnIndexOrThrow("utc_start_date")),
					cursor.getString(cursor
							.getColumnIndexOrThrow("utc_due_date")));
			cache.dateView.setText(mDateBuffer.toString());

			// Reset to white first because recycled views may still carry the expired colour.
			cache.subjectView.setTextColor(Color.WHITE);

			boolean completed = cursor.getInt(cursor
					.getColumnIndexOrThrow("complete")) == 1;
			if (completed) {
				cache.statusView.setImageBitmap(mCompleteBm);
				// OR and AND-NOT toggle only the strike-through flag and keep the other paint
				// flags.
				cache.subjectView
						.setPaintFlags(cache.subjectView.getPaintFlags()
								| Paint.STRIKE_THRU_TEXT_FLAG);
				cache.subjectView.setTypeface(Typeface.DEFAULT);
				cache.dateView.setTypeface(Typeface.DEFAULT);
				cache.dateView.setTextColor(mResources
						.getColor(R.color.complete_date_color));
			} else {
				cache.statusView.setImageBitmap(mIncompleteBm);
				cache.subjectView
						.setPaintFlags(cache.subjectView.getPaintFlags()
								& ~Paint.STRIKE_THRU_TEXT_FLAG);
				cache.subjectView.setTypeface(null, Typeface.BOLD);
				cache.dateView.setTypeface(null, Typeface.BOLD);
				cache.dateView.setTextColor(mResources
						.getColor(R.color.inprogress_date_color));
				// Only incomplete tasks are checked for expiry.
				if (cache.dueDate != null && cache.dueDate.before(mNowDate)) {
					cache.subjectView.setTextColor(mResources
							.getColor(R.color.expired_task_color));
				}
			}

			// Copies into the reused buffer instead of allocating a String; a null or empty
			// subject copies nothing and shows no_title_label.
			cursor.copyStringToBuffer(
					cursor.getColumnIndexOrThrow("subject"),
					cache.subjectBuf);
			if (cache.subjectBuf.sizeCopied <= 0) {
				cache.subjectView.setText(R.string.no_title_label);
			} else {
				cache.subjectView.setText(cache.subjectBuf.data, 0,
						cache.subjectBuf.sizeCopied);
			}

			int importance = cursor.getInt(cursor
					.getColumnIndexOrThrow("importance"));
			// 2 shows the high icon, 0 the low icon, and any other value such as 1 hides the view.
			if (importance == 2) {
				cache.importanceView.setImageBitmap(mHighImportanceBm);
				cache.importanceView.setVisibility(View.VISIBLE);
			} else if (importance == 0) {
				cache.importanceView.setImageBitmap(mLowImportanceBm);
				cache.importanceView.setVisibility(View.VISIBLE);
			} else {
				cache.importanceView.setVisibility(View.GONE);
			}

			int reminderSet = cursor.getInt(cursor
					.getColumnIndexOrThrow("reminder_set"));
			if (reminderSet == 1) {
				cache.reminderView.setVisibility(View.VISIBLE);
			} else {
				cache.reminderView.setVisibility(View.GONE);
			}

			// Layouts without the category views skip this block.
			if (cache.categoryLayout != null) {
				if (UiUtils.getCategoryViewEnablePreference(context, 5)) {
					cache.categoryLayout.setVisibility(View.VISIBLE);
					if (cache.categoryView != null) {
						cache.categoryView
								.setColor(cursor.getString(cursor
										.getColumnIndexOrThrow("categories_index")));
					}
				} else {
					cache.categoryLayout.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Writes "start ~ due", "start ~ " or " ~ due" into mDateBuffer; a part that fails to
		 * parse prints its stack trace and is left out.
		 */
		private void makeDisplayDate(ItemCache cache, String startDateStr,
				String dueDateStr) {
			if (!TextUtils.isEmpty(startDateStr)) {
				try {
					java.util.Date startDate = UiUtils
							.convertLocalTimeZone(mTasksDateTimeFormat
									.parse(startDateStr));
					mDateBuffer.append(mSystemDateFormat.format(startDate));
					mDateBuffer.append(" ~ ");
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			if (!TextUtils.isEmpty(dueDateStr)) {
				// Empty here when the start date was missing or failed to parse, so the result
				// reads " ~ due".
				if (mDateBuffer.length() <= 0) {
					mDateBuffer.append(" ~ ");
				}

				try {
					cache.dueDate = UiUtils
							.convertLocalTimeZone(mTasksDateTimeFormat
									.parse(dueDateStr));
					mDateBuffer.append(mSystemDateFormat.format(cache.dueDate));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
