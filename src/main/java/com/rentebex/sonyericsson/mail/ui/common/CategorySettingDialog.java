/*
 * Shows a dialog listing categories from the category provider for one mail, calendar, contact,
 * task or note item, or for a filter when no item is targeted. The constructor first reads the
 * item's current category ids with loadCategoryData, then initView queries every category and
 * marks those already assigned. In selection mode the user toggles checkboxes, and Select writes
 * the checked names back to the item's row and passes the checked ids to the listener. Otherwise
 * the dialog is read-only, lists only the assigned categories and offers just OK. Every button
 * press ends by dismissing the dialog.
 */
package com.rentebex.sonyericsson.mail.ui.common;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.ui.UiUtils;

import java.util.ArrayList;

public class CategorySettingDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = "CategorySettingDialog";

	private static final String[] PROJECTION = new String[] { "_id", "category_name", "category_color" };

	/**
	 * Each target except NONE maps to a content URI in both loadCategoryData and saveCategoryData,
	 * so a new target needs a case in both switches; NONE only parses the passed string and never
	 * saves.
	 */
	public static final int CATEGORY_TARGET_NONE = 0;
	public static final int CATEGORY_MAIL = 1;
	public static final int CATEGORY_CALENDAR = 2;
	public static final int CATEGORY_CONTCTS = 3;
	public static final int CATEGORY_TASKS = 4;
	public static final int CATEGORY_NOTES = 5;

	private Context mContext;
	private int mTarget;
	private long mItemRid; // RID of the item in the target table
	/**
	 * Ids read from the item's categories_index value, or from the passed string for a filter;
	 * when null, no category starts checked.
	 */
	private ArrayList<Long> mOrigianlCategories; // original categories, a list

	/**
	 * True for the editable mode with Select and Cancel, false for the read-only view with OK.
	 */
	private boolean mSelect;

	private LinearLayout mCategoryListLayout;
	private ListView mCategoryList;
	private TextView mCategoryListEmpty;

	private Button mOkBtn;
	private Button mSelectBtn; // only used in category filter scene
	private Button mCancelBtn; // only used in category filter scene

	private ArrayList<CategoryItem> mItemList;
	private CategoryListAdapter mListAdapter;

	/**
	 * loadCategoryData must run before initView, because queryCursor checks each category against
	 * the ids it loads. For CATEGORY_TARGET_NONE, origianl is the index string to preselect; for
	 * other targets it is ignored and id names the row to read and update.
	 */
	public CategorySettingDialog(Context context, int target, long id, String origianl, boolean isSelection) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.category_setting_dialog);

		mContext = context;
		mTarget = target;
		mItemRid = id;
		mSelect = isSelection;

		if (mSelect) {
			TextView tv = (TextView) findViewById(R.id.category_dialog_title);
			tv.setText(R.string.category_selection_title);
		}

		loadCategoryData(origianl);
		initView();
	}

	@Override
	public void onClick(View v) {
		// OK only notifies the listener and writes nothing.
		if (v.equals(mOkBtn)) {
			if (mListener != null) {
				mListener.onOK();
			}
		} else if (v.equals(mSelectBtn)) {
			// The row is updated before the listener is told, so onSave sees the stored value;
			// newCategroies has the "<id><id>" form that CategoryColorView.setColor(String)
			// parses, or is null when nothing is checked.
			saveCategoryData();
			if (mListener != null) {
				String newCategroies = null;
				if (mSelect) {
					newCategroies = getSelectedCategoryIndex();
				}
				mListener.onSave(newCategroies);
			}
		} else if (v.equals(mCancelBtn)) {
			if (mListener != null) {
				mListener.onCancel();
			}
		}

		// Runs for every button, including when no listener is set.
		dismiss();
	}

	public interface OnCategorySettingButtonListener {
		void onOK(); // only for OK button

		void onSave(String categories); // return new categories for save

		void onCancel();
	}

	private OnCategorySettingButtonListener mListener;

	public void setOnCategorySettingButtonListener(OnCategorySettingButtonListener listener) {
		mListener = listener;
	}

	private void initView() {
		mCategoryListLayout = (LinearLayout) findViewById(R.id.category_list_layout);
		mCategoryList = (ListView) findViewById(R.id.category_list);
		mCategoryListEmpty = (TextView) findViewById(R.id.category_list_empty);
		mOkBtn = (Button) findViewById(R.id.ok);
		mSelectBtn = (Button) findViewById(R.id.select);
		mCancelBtn = (Button) findViewById(R.id.cancel);

		mOkBtn.setOnClickListener(this);
		mSelectBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);

		if (mSelect) {
			mOkBtn.setVisibility(View.GONE);
			mSelectBtn.setVisibility(View.VISIBLE);
			mCancelBtn.setVisibility(View.VISIBLE);
		} else {
			mOkBtn.setVisibility(View.VISIBLE);
			mSelectBtn.setVisibility(View.GONE);
			mCancelBtn.setVisibility(View.GONE);
		}

		// A mail target without mail-category support hides the list and leaves mItemList null,
		// which makes a later save return without writing.
		if (mTarget == CATEGORY_MAIL && !EasUtils.isSupportMailCategory(mContext)) {
			mCategoryListLayout.setVisibility(View.GONE);
		} else {
			queryCursor();
			mListAdapter = new CategoryListAdapter(mContext, R.layout.category_setting_dialog_list_item, mItemList);
			mCategoryList.setAdapter(mListAdapter);
			mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A tap changes only the in-memory item; nothing is written until Select is
					// pressed.
					CategoryItem item = mItemList.get(position);
					item.checked = !item.checked;
					mListAdapter.notifyDataSetChanged();
				}
			});
			// An empty adapter swaps the list for the empty-message view.
			if (mListAdapter.getCount() > 0) {
				mCategoryList.setVisibility(View.VISIBLE);
				mCategoryListEmpty.setVisibility(View.GONE);
			} else {
				mCategoryList.setVisibility(View.GONE);
				mCategoryListEmpty.setVisibility(View.VISIBLE);
			}
		}
	}

	private void queryCursor() {
		if (mItemList == null) {
			mItemList = new ArrayList<CategoryItem>();
		}
		// All categories are fetched, with no selection.
		final Cursor cursor = mContext.getContentResolver().query(EasSettings.CategoryInfo.CONTENT_URI, PROJECTION, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// Clearing before the rows are added means a repeat call rebuilds the list
					// instead of appending to it.
					mItemList.clear();
					do {
						final long rid = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						final boolean checked = findCheckedInOrigialData(rid);
						// In selection mode every category is listed with its current check state;
						// in read-only mode only categories already assigned to the item appear,
						// all checked.
						if (mSelect || checked) {
							final CategoryItem item = new CategoryItem();
							item.id = rid;
							item.name = cursor.getString(cursor.getColumnIndexOrThrow("category_name"));
							item.color = cursor.getInt(cursor.getColumnIndexOrThrow("category_color"));
							item.checked = checked;
							mItemList.add(item);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Linear scan of the original ids; an id of zero or less never matches.
	 */
	private boolean findCheckedInOrigialData(long id) {
		if (id > 0 && mOrigianlCategories != null && mOrigianlCategories.size() > 0) {
			for (int i = 0; i < mOrigianlCategories.size(); ++i) {
				if (id == mOrigianlCategories.get(i)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Names of the checked items, each followed by a newline: Red and Blue checked give
	 * "Red\nBlue\n". With none checked it returns null, so the update puts a null categories
	 * value.
	 */
	private String getSelectedCategories() {
		String categories = null;
		if (mItemList != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mItemList.size(); ++i) {
				final CategoryItem item = mItemList.get(i);
				if (item.checked) {
					sb.append(item.name);
					sb.append("\n");
				}
			}
			if (sb.length() > 0) {
				categories = sb.toString();
			}
		}
		return categories;
	}

	/**
	 * Ids of the checked items in angle brackets with no separator: ids 3 and 8 give "<3><8>";
	 * null when none are checked.
	 */
	private String getSelectedCategoryIndex() {
		String categories = null;
		if (mItemList != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mItemList.size(); ++i) {
				final CategoryItem item = mItemList.get(i);
				if (item.checked) {
					sb.append("<" + item.id + ">");
				}
			}
			if (sb.length() > 0) {
				categories = sb.toString();
			}
		}
		return categories;
	}

	/**
	 * Reads the item's categories_index column; if the cursor is null or has no row,
	 * mOrigianlCategories stays null and no category starts checked.
	 */
	private void loadCategoryData(String origianl) {
		Uri uri = null;
		switch (mTarget) {
		case CATEGORY_TARGET_NONE: // select original categories for filter use
			mOrigianlCategories = UiUtils.parseCategoryIndexData(origianl);
			return;
		case CATEGORY_MAIL:
			uri = ContentUris.withAppendedId(EmailProvider.Messages.CONTENT_URI, mItemRid);
			break;
		case CATEGORY_CALENDAR:
			uri = ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, mItemRid);
			break;
		case CATEGORY_CONTCTS:
			uri = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI, mItemRid);
			break;
		case CATEGORY_TASKS:
			uri = ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_URI, mItemRid);
			break;
		case CATEGORY_NOTES:
			uri = ContentUris.withAppendedId(EasNotes.Notes.CONTENT_URI, mItemRid);
			break;
		default:
			mOrigianlCategories = null;
			return;
		}

		if (uri != null) {
			final Cursor cursor = mContext.getContentResolver().query(uri, new String[] { "categories_index" }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						final String categories = cursor.getString(0);
						mOrigianlCategories = UiUtils.parseCategoryIndexData(categories);
					}
				} finally {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Writes the checked names to the target row's categories column. Mail rows also get
	 * sync_dirty set to 1, and a calendar event also copies the names to its exception events.
	 * CATEGORY_TARGET_NONE falls to default and saves nothing, since a filter result goes back
	 * only through onSave.
	 */
	private void saveCategoryData() {
		Uri uri = null; // save categories to table
		switch (mTarget) {
		case CATEGORY_MAIL:
			uri = ContentUris.withAppendedId(EmailProvider.Messages.CONTENT_URI, mItemRid);
			break;
		case CATEGORY_CALENDAR:
			uri = ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, mItemRid);
			break;
		case CATEGORY_CONTCTS:
			uri = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI, mItemRid);
			break;
		case CATEGORY_TASKS:
			uri = ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_URI, mItemRid);
			break;
		case CATEGORY_NOTES:
			uri = ContentUris.withAppendedId(EasNotes.Notes.CONTENT_URI, mItemRid);
			break;
		default:
			mOrigianlCategories = null;
			return;
		}

		// The list was never loaded, so the stored categories are left as they are.
		if (mItemList == null) {
			return;
		}

		final ContentValues cv = new ContentValues();
		cv.put("categories", getSelectedCategories());
		if (mTarget == CATEGORY_MAIL) {
			cv.put("sync_dirty", Integer.valueOf(1));
		}
		mContext.getContentResolver().update(uri, cv, null, null);
		if (mTarget == CATEGORY_CALENDAR) {
			saveCalendarCategoryInException();
		}
	}

	/**
	 * Finds events whose original_event_id is this item's id and gives each the same names, with
	 * sync_dirty set to 0 rather than 1. Any exception from the query or updates is caught here,
	 * so saveCategoryData returns normally and onSave still runs.
	 */
	private void saveCalendarCategoryInException() {
		final ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = null;
		final ContentValues cv = new ContentValues();
		cv.put("categories", getSelectedCategories());
		cv.put("sync_dirty", Integer.valueOf(0));
		try {
			cursor = resolver.query(EasCalendar.Events.CONTENT_URI, new String[] { "_id" }, "original_event_id" + "=" + mItemRid, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					// Rows with an id of zero or less are skipped.
					if (id > 0)
						resolver.update(ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, id), cv, null, null);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * One row of the list: id, name and color come from the provider, and checked starts from the
	 * item's original ids and is flipped by taps.
	 */
	public class CategoryItem {
		public long id;
		public String name;
		public int color;
		public boolean checked;
	}

	public class CategoryListAdapter extends ArrayAdapter<CategoryItem> {
		private int mResourceId;

		public CategoryListAdapter(Context context, int textViewResourceId, ArrayList<CategoryItem> objects) {
			super(context, textViewResourceId, objects);
			mResourceId = textViewResourceId;
		}

		/**
		 * Holds the row's child views on the row through setTag, so recycled rows skip
		 * findViewById.
		 */
		class Holder {
			public CheckBox enable;
			public TextView name;
			public CategoryColorView color;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			// A recycled row already carries its Holder; only a new inflation creates one.
			if (convertView != null) {
				v = convertView;
			} else {
				v = getLayoutInflater().inflate(mResourceId, parent, false);
				Holder holder = new Holder();
				holder.enable = (CheckBox) v.findViewById(R.id.category_checked);
				holder.name = (TextView) v.findViewById(R.id.category_name);
				holder.color = (CategoryColorView) v.findViewById(R.id.category_color);
				v.setTag(holder);
			}

			final Holder holder = (Holder) v.getTag();
			if (holder != null) {
				final CategoryItem item = getItem(position);
				if (item != null) {
					holder.name.setText(item.name);
					// setColor(int) hides the swatch for a color of 0 and skips redrawing when a
					// recycled view already shows that color.
					holder.color.setColor(item.color);
					// Checkboxes appear only in selection mode; the read-only list shows just
					// names and colors.
					if (mSelect) {
						holder.enable.setVisibility(View.VISIBLE);
						holder.enable.setChecked(item.checked);
					} else {
						holder.enable.setVisibility(View.GONE);
					}
				}
			}

			return v;
		}
	}
}
