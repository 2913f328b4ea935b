/*
 * A modal dialog that lets the user pick a filter position from a spinner and a set of categories
 * from a checklist, and hands both back through OnFilterButtonListener. The constructor runs
 * loadFilterData first, which chooses the spinner labels for the dialog type. It then runs
 * initView, which wires the views, reads the category table and pre-checks the ids found in the
 * comma-separated string it was given. The adapter and the item-click handler share mItemList and
 * change it in place. On Select, the checked ids are joined into a new string and passed to onSave
 * with the spinner position; on Cancel, onCancel is called; either button then dismisses the
 * dialog.
 */
package com.rentebex.sonyericsson.mail.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasUtils;

import java.util.ArrayList;

public class FilterSelectDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = "FilterSelectDialog";
	
    /**
     * These type values decide which spinner labels loadFilterData sets and whether initView hides
     * the mail category list.
     */
    public static final int CATEGORY_MAIL = 0;
    public static final int CATEGORY_CALENDAR = 1;
    public static final int CATEGORY_CONTCTS = 2;
    public static final int CATEGORY_TASKS = 3;
    public static final int CATEGORY_NOTES = 4;
    public static final int CATEGORY_MAIL_WIDGET = 5;
    public static final int CATEGORY_TASKS_WIDGET = 6;
    
	public static final String KEY_CATEGORIES_MAIL = "preferredCategiries_mail";
	public static final String KEY_CATEGORIES_CALENDER = "preferredCategiries_calender";
	public static final String KEY_CATEGORIES_CONTACTS = "preferredCategiries_contact";
	public static final String KEY_CATEGORIES_TASKS = "preferredCategiries_task";
	public static final String KEY_CATEGORIES_NOTES = "preferredCategiries_note";
	
	/**
	 * onSave receives the spinner position and a comma-separated id string such as "3,7", or null
	 * when no category is checked.
	 */
	public static interface OnFilterButtonListener {
		public void onSave(int selectedFilter, String selectedCategories);
		public void onCancel();
	}

	/**
	 * loadFolder-style index reads are not used here; queryCursor looks columns up by name, so
	 * their order does not matter.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id",
        "category_name",
        "category_color",
    };

	private Context mContext;
	private OnFilterButtonListener mListener;
	private int mType;
    /**
     * Holds comma-separated category ids, used to pre-check list rows; on Select it is replaced
     * with the user's new selection.
     */
    private String mOrigianlCategories;
    /**
     * Starts as the constructor's value and is updated by the spinner listener whenever the user
     * picks another entry.
     */
    private int mSelectedfilter;

    private LinearLayout  mCategoryShowLayout;
    private LinearLayout  mCategoryListLayout;
    private Spinner       mCategorySpinner;
    private ListView      mCategoryList;
    private TextView      mCategoryListEmpty;
    private Button        mSelect;
	private Button        mCancel;
	private CategoryListAdapter mListAdapter;
	private ArrayList<CategoryItem> mItemList;
    private String mSpinnerMenuItems[] = null;

    /**
     * One checklist row; checked starts false and is flipped by a list click.
     */
    public class CategoryItem{
    	public CategoryItem() {
    		checked = false;
    	}
    	public long Id;
    	public String Name;
    	public boolean checked;
    }
	
	/**
	 * setContentView must come before initView, because findViewById needs the inflated layout;
	 * loadFilterData must come before initView, because initView reads mSpinnerMenuItems.
	 */
	public FilterSelectDialog(Context context,int type, String OrigialCategory, int selectFilter) {
		super(context);
		setTitle(R.string.filter);
		setContentView(R.layout.filter_select_dialog);
		
		mContext = context;
		mType  = type;
		mOrigianlCategories = OrigialCategory;
		mSelectedfilter = selectFilter;
		loadFilterData();
		initView();
	}

	@Override
	public void onClick(View v) {
		if(v.equals(mSelect)) {
			// The selection is stored back into the field before the callback, so the listener and
			// any later pre-check see the same value.
			mOrigianlCategories = getSelectedCategories();
			saveFilterData();
			if (mListener != null)
				mListener.onSave(mSelectedfilter,
						         mOrigianlCategories);
		} else if (v.equals(mCancel)) {
			if (mListener != null)
				mListener.onCancel();
		}
		// Both buttons close the dialog, whatever the listener did.
		dismiss();
	}

	public void setOnFilterButtonListener(OnFilterButtonListener listener) {
		mListener = listener;
	}

    private void initView () {
    	mCategoryShowLayout = (LinearLayout) findViewById (R.id.category_show_layout);
    	mCategoryListLayout = (LinearLayout) findViewById (R.id.category_list_layout);
    	mCategorySpinner = (Spinner) findViewById(R.id.category_spinner);
    	mCategoryList = (ListView) findViewById (R.id.category_list);
    	mCategoryListEmpty = (TextView) findViewById (R.id.category_list_empty);
    	mSelect = (Button) findViewById(R.id.select);
    	mCancel = (Button)  findViewById(R.id.cancel);
    	mSelect.setOnClickListener(this);
    	mCancel.setOnClickListener(this);
		//Hide the category list for mail when the server has no mail categories
		if (mType == CATEGORY_MAIL && !EasUtils.isSupportMailCategory(mContext)) {
			// On this path queryCursor never runs, so mItemList stays null and
			// getSelectedCategories returns null on Select.
			mCategoryListLayout.setVisibility(View.GONE);
		} else {
			queryCursor();
			mListAdapter = new CategoryListAdapter(mContext, R.layout.filter_select_dialog_list_item, mItemList);
			mCategoryList.setAdapter(mListAdapter);
			mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CategoryItem item = mItemList.get(position);
					// The flag is flipped in the shared list, and notifyDataSetChanged makes
					// getView redraw the checkbox from it.
					item.checked = !item.checked;
					mListAdapter.notifyDataSetChanged();
				}
			});
			// An empty category table shows the empty-text view instead of the list.
			if( mListAdapter.getCount() > 0) {
				mCategoryList.setVisibility(View.VISIBLE);
				mCategoryListEmpty.setVisibility(View.GONE);
			}else {
				mCategoryList.setVisibility(View.GONE);
				mCategoryListEmpty.setVisibility(View.VISIBLE);
			}
		}
    	
		// Only the mail, tasks, mail widget and tasks widget types get labels, so the spinner row
		// is hidden for calendar, contacts and notes.
		if(mSpinnerMenuItems != null && mSpinnerMenuItems.length > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, mSpinnerMenuItems);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCategorySpinner.setAdapter(adapter);
			// The saved position is used as an index into mSpinnerMenuItems; after that, the
			// listener keeps mSelectedfilter in sync.
			mCategorySpinner.setSelection(mSelectedfilter);
			mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						                    int pos, long id) {
					mSelectedfilter = pos;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			mCategoryShowLayout.setVisibility(View.VISIBLE);
		} else {
			mCategoryShowLayout.setVisibility(View.GONE);
		}
    }

	private void queryCursor() {
		// The list is created once and reused, because the adapter holds this same instance.
		if (mItemList == null) {
			mItemList = new ArrayList<CategoryItem>();
		}
		
		Cursor cursor = mContext.getContentResolver().query(
				EasSettings.CategoryInfo.CONTENT_URI,
				PROJECTION, null, null, null);

		if (cursor != null)
			try {
				if (cursor.moveToFirst()) {
					// The list is cleared only when the query returns rows; an empty result leaves
					// the list as it was.
					mItemList.clear();
					do {
						CategoryItem item = new CategoryItem();
						item.Id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						item.Name = cursor.getString(cursor.getColumnIndexOrThrow("category_name"));
						// A row starts checked when its id appears in the original string.
						item.checked = findCheckedInOrigialData(item.Id);
						mItemList.add(item);
					} while (cursor.moveToNext());
				}
			} finally {
				// The finally block closes the cursor even if getColumnIndexOrThrow throws on a
				// missing column.
				cursor.close();
			}
	}

	private boolean findCheckedInOrigialData(long id) {
		boolean ret = false;
		// Ids of zero or below, and a null or empty string, give false. Example: with "3,7", id 7
		// matches and id 5 does not. A token that is not a plain integer, such as " 7" with a
		// space, makes Long.parseLong throw NumberFormatException.
		if (id > 0 && !TextUtils.isEmpty(mOrigianlCategories)) {
			String mOIndex[] = mOrigianlCategories.split(",");
			for(int index = 0; index < mOIndex.length; index++) {
				long categoryid = Long.parseLong(mOIndex[index]);
				if (id == categoryid) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Joins the checked ids in list order, for example rows 3 (checked), 5 (unchecked) and 7
	 * (checked) give "3,7". It returns null when nothing is checked or the list was never built.
	 */
	private String getSelectedCategories() {
		String ret = null;
		if (mItemList != null) {
			StringBuilder list = new StringBuilder();
			for (int index = 0; index < mItemList.size(); index ++) {
				CategoryItem item = mItemList.get(index);
				if (item.checked) {
					if(list.length() > 0)
						list.append(",");
					list.append(String.valueOf(item.Id));
				}
			}
			if (list.length() > 0)
				ret = list.toString();
		}
		return ret;
	}
	
	private void loadFilterData() {
    	PreferenceManager.getDefaultSharedPreferences(mContext);
    	switch (mType) {
    	case CATEGORY_MAIL:
	      	// The spinner position indexes these labels, so mail has positions 0 to 2 and the mail
	      	// widget has 0 to 1.
	      	mSpinnerMenuItems = new String[]{mContext.getString(R.string.all_item), mContext.getString(R.string.unread), mContext.getString(R.string.message_view_attachments)};
	      	break;
    	case CATEGORY_TASKS:
   	      	mSpinnerMenuItems = mContext.getResources().getStringArray(R.array.task_filters);
	      	break;
    	case CATEGORY_CALENDAR:    		
	      	break;
    	case CATEGORY_CONTCTS:
	      	break;
    	case CATEGORY_NOTES:
	      	break;
    	case CATEGORY_MAIL_WIDGET:
	      	mSpinnerMenuItems = new String[]{mContext.getString(R.string.all_item), mContext.getString(R.string.unread)};
	      	break;
    	case CATEGORY_TASKS_WIDGET:
   	      	mSpinnerMenuItems = mContext.getResources().getStringArray(R.array.task_filters);
	      	break;
       	default:
       		// An unknown type clears the original categories, so no row is pre-checked.
       		mOrigianlCategories = null;
       		break;
	     }
	}
    
	private void saveFilterData() {
		SharedPreferences.Editor editor   = PreferenceManager.getDefaultSharedPreferences(mContext).edit(); 
		switch (mType) {
		case CATEGORY_MAIL:
		case CATEGORY_MAIL_WIDGET:
		case CATEGORY_CALENDAR:
		case CATEGORY_CONTCTS:
		case CATEGORY_TASKS:
		case CATEGORY_TASKS_WIDGET:
   	    case CATEGORY_NOTES:
   	    	editor.commit();
	      	break;
	    default:
       		mOrigianlCategories = null;
           	break;
	     }
	}

	public static void clearFilterData(Context c) {
 	}
	
    /**
     * Renders the shared mItemList as checkbox rows, reading the checked state from each item.
     */
    public class CategoryListAdapter extends ArrayAdapter<CategoryItem> {
    	private int mResourceId;
    	public CategoryListAdapter(Context context, int resourceId, ArrayList<CategoryItem> objects) {
			super(context, resourceId, objects);
			mResourceId = resourceId;
		}
    	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// A recycled row already carries its Holder in its tag, so the child views are looked
			// up only when a row is first inflated.
			if (convertView != null) {
				view = convertView;
			} else
			{
				view = getLayoutInflater().inflate(mResourceId, parent, false);
				Holder item = new Holder();
				item.enable = (CheckBox) view.findViewById(R.id.category_checked);
				item.name = (TextView) view.findViewById(R.id.category_name);
				view.setTag(item);
			}
			
			// The tag is read in both branches, so recycled and new rows are filled the same way.
			Holder item = (Holder) view.getTag();
			if (item != null)
			{
				CategoryItem i = (CategoryItem) getItem(position);
			   	if (i != null) {
					item.enable.setChecked(i.checked);
					item.name.setText(i.Name);
			   	}
			}
			return view;
		}
		
	    class Holder
	    {
		    public CheckBox enable;
		    public TextView name;
	    }
    }
}
