/*
 * Shows the rows of the EasSettings category table, each with its name and color, and lets the
 * user change a color. Tapping a row opens a ColorPickerDialog seeded with that row's color, and
 * saving writes the new color back to that row by its id. A ContentObserver on the cursor
 * requeries it whenever the data changes, and updateCursor switches between the list and an empty
 * view depending on the row count. The observer is registered in onResume and removed in onPause
 * or onDestroy; onPause also deactivates the cursor, which the requery in onResume brings back.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.calendar.ColorPickerDialog;
import com.rentebex.sonyericsson.mail.ui.common.CategoryColorView;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

public class CategoryColorSettingsActivity extends LockActivity implements OnItemClickListener{
    public static final String TAG = CategoryColorSettingsActivity.class.getSimpleName();
    /**
     * bindView and onItemClick look these columns up by name with getColumnIndexOrThrow, so
     * dropping one from the projection makes them throw.
     */
    private static final String[] PROJECTION =
    {
    	BaseColumns._ID,
    	"category_name",
    	"category_color",
    };
    
    private Cursor mCursor; 
    private ListView mCategoryList; 
    private CategoryListAdpater mListApdater;
    /**
     * Guards unregistering, so onPause followed by onDestroy removes the observer only once.
     */
    private boolean mObserverRegistered;
	/**
	 * Stays -1 until a row is tapped; the save listener uses it to find which row's id to update.
	 */
	private int mSelectedPosition = -1;
	private ColorPickerDialog mColorPickerDialog;
	private LinearLayout mEmtpty;
	

	/**
	 * newView finds the child views once and keeps them in an ItemCache tag; bindView then fills
	 * them from the cursor's current row, so recycled views skip the lookups.
	 */
	public class CategoryListAdpater extends ResourceCursorAdapter {
		public CategoryListAdpater(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
		    View view = super.newView(context, cursor, parent);
		    ItemCache cache = new ItemCache();
		    cache.color = (CategoryColorView)view.findViewById(R.id.category_color);
		    cache.name = (TextView)view.findViewById(R.id.category_name);
		    view.setTag(cache);
		    return view;
		}

		@Override
        public void bindView(View view, Context context, Cursor cursor) {
			ItemCache cache = (ItemCache) view.getTag();
			int color = cursor.getInt(cursor.getColumnIndexOrThrow("category_color"));
			String name = cursor.getString(cursor.getColumnIndexOrThrow("category_name"));
			cache.color.setColor(color);
			cache.name.setText(name);
		}
	}
    
    static final class ItemCache {
        public TextView name;
        public CategoryColorView color;
    }
    
    /**
     * Because self-notifications are delivered, updates made by saveCategoryColor also refresh the
     * list; the closed check skips the requery once onDestroy has closed the cursor.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
			if (mCursor != null && !mCursor.isClosed()) {
				updateCursor();
			}
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_settings_activity); 
		// The query asks for every category row, with no selection and the provider's default sort
		// order.
		mCursor = getContentResolver().query(EasSettings.CategoryInfo.CONTENT_URI, PROJECTION, null, null, null); 
		mListApdater = new CategoryListAdpater(this, R.layout.category_settings_activity_list_item, mCursor); 

		mCategoryList = (ListView) findViewById(R.id.list); 
		mCategoryList.setAdapter(mListApdater);
		mCategoryList.setOnItemClickListener(this); 
		mEmtpty = (LinearLayout) findViewById(R.id.empty_category);
		// The dialog returns only a color, so the listener moves the cursor back to the tapped
		// position to read that row's id before saving.
		mColorDialogSaveListner = new ColorPickerDialog.OnColorSaveListener() {
			@Override
			public void saveColor(int color) {
				mCursor.moveToPosition(mSelectedPosition);
				long id = mCursor.getLong(mCursor.getColumnIndexOrThrow(BaseColumns._ID));
				saveCategoryColor(id, color);
			}
		};
	}

	@Override
	protected void onResume() {
	 super.onResume(); 
	 mObserverRegistered = true;
	 // Registering here and requerying right away restores a cursor that onPause deactivated, and
	 // it picks up changes made while the activity was paused.
	 mCursor.registerContentObserver(mObserver);
	 updateCursor(); 
	}
	@Override
	protected void onPause() {
	 super.onPause(); 
	 if (mCursor != null) {
		 if (mObserverRegistered) { 
			 mObserverRegistered = false; 
			 mCursor.unregisterContentObserver(mObserver); 
		 } 
		 // Deactivating releases the cursor's data while the activity is paused; updateCursor in
		 // onResume requeries it.
		 mCursor.deactivate(); 
	 }
	 // The dialog is dismissed so that it is not left open over a paused activity.
	 if(mColorPickerDialog != null && mColorPickerDialog.isShowing()) {
		 mColorPickerDialog.dismiss();
	 }
	} 
	@Override
	protected void onDestroy() {
		super.onDestroy(); 
		if (mCursor != null) { 
			if (mObserverRegistered) { 
				mCursor.unregisterContentObserver(mObserver); 
				mObserverRegistered = false; 
			} 
			// The cursor is closed only here, because onPause merely deactivates it.
			mCursor.close(); 
		} 
	}
	
	private ColorPickerDialog.OnColorSaveListener mColorDialogSaveListner;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mSelectedPosition = position;
		mCursor.moveToPosition(position);
		int color = mCursor.getInt(mCursor.getColumnIndexOrThrow("category_color"));
		mColorPickerDialog = new ColorPickerDialog(this, color, mColorDialogSaveListner);
		mColorPickerDialog.show();
	}
	
	/**
	 * Updates one row by appending its id to the content URI; for id 7 the URI becomes
	 * CONTENT_URI/7, and only that row's category_color changes.
	 */
	public void saveCategoryColor(long id, int color) {
		ContentValues cv = new ContentValues();
		cv.put("category_color", color);
		getContentResolver().update(ContentUris.withAppendedId(EasSettings.CategoryInfo.CONTENT_URI, id), cv, null, null);
	}
	
	private void updateCursor(){
		if (mCursor != null) {
			mCursor.requery();
			if (mListApdater != null) {
				mListApdater.notifyDataSetChanged();
			}
			
			// With zero rows, the list is hidden and the empty-category layout is shown in its
			// place.
			if(mCursor.getCount() > 0){
				mCategoryList.setVisibility(View.VISIBLE);
				mEmtpty.setVisibility(View.GONE);
			} else {
				mCategoryList.setVisibility(View.GONE);
				mEmtpty.setVisibility(View.VISIBLE);
			}
		} 
	}
}
