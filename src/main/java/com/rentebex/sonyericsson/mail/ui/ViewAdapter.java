/*
 * Backs the list of one day's sync time ranges. Each range is a ViewEntry whose begin and end are
 * minutes since midnight, and an end of 1440 stands for the end of the day. Each row has start,
 * end and delete buttons, and their clicks come back to this adapter. A start or end click records
 * which entry was picked and opens a TimePickerDialog; the shared time-set listener then checks
 * the picked minute against the neighbouring ranges before writing it into that entry. Removed
 * entries move into a second list, and both lists are the caller's own objects, so every change is
 * visible to it directly.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TimePicker;

import com.rentebex.sonyericsson.mail.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Adapter for the list of sync time ranges of one day.
 */
class ViewAdapter extends BaseAdapter implements View.OnClickListener , CompoundButton.OnCheckedChangeListener{

	/**
	 * Row holder kept as the row view's tag; entry is the ViewEntry last bound to the row, so
	 * click handlers can reach their data from the clicked button's ancestors.
	 */
	static class ViewCache {
		ViewEntry entry;
		public Button syncStartSelector;
		public Button syncEndSelector;
		public ImageButton deleteSyncTime;
	}

	protected Context mContext;
	protected LayoutInflater mInflater;
	protected ArrayList<ViewEntry> mSections;
	/**
	 * Receives each entry taken out by remove(int), so the caller can see which ranges were
	 * deleted.
	 */
	protected ArrayList<ViewEntry> mRemovedSections;
	/**
	 * The picker currently open, or null; it is cleared on cancel and after a time is set.
	 */
	public TimePickerDialog mTimePickerDialog = null;
	/**
	 * Index in mSections of the entry whose button was clicked last; the neighbour checks and
	 * setters used by the time-set listener all read it.
	 */
	private int  mCurrentSelectPosition;
	private int mSyncDayIndex;
	/**
	 * Tells the shared time-set listener whether the open picker edits a begin (true) or an end
	 * (false).
	 */
	private boolean mIsBeginButton;
	/**
	 * Smallest allowed length of a range in minutes, also used as the least gap before the next
	 * range's begin.
	 */
	private static final int mTimeGab = 1;//1min
	
	ViewAdapter(Context ctx, ArrayList<ViewEntry> secs,
			ArrayList<ViewEntry> removedsecs, int synDayIndex) {
		
		this.mContext = ctx;
		this.mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.mSections = secs;
		mRemovedSections = removedsecs;
		mSyncDayIndex = synDayIndex;
	}

	/**
	 * Cancels the open picker, if any, and forgets it.
	 */
	public void removeTimePickerDialog()
	{
		if(mTimePickerDialog != null)
		{
			mTimePickerDialog.cancel();
			mTimePickerDialog = null;
		}
	}
	private void add(ViewEntry entry)
	{
		mSections.add(entry);
		notifyDataSetChanged();			
	}

	/**
	 * Appends a one-hour range that starts where the last range ends, or at 0 when the list is
	 * empty, with sync method 1. For a last end of 1400 the new range is 1400 to 1440, capped at
	 * the end of the day. When the last end is 1440 the begin would be past 1439, so nothing is
	 * added and false is returned.
	 */
	public boolean addNewEntry()
	{
		if(getNewBeginTime() > 1439)
			return false;
		else {			
			this.add(new ViewEntry(getNewSyncProfileValues(-1, getNewBeginTime(), 
					getNewEndTime(), 1, mSyncDayIndex)));			
			return true;
		}
	}
	
	/**
	 * Accepts stored values only if begin is at most 1439 and the range is at least mTimeGab
	 * minutes long; the "begin" and "end" keys must be present.
	 */
	public boolean addNewEntry(ContentValues values)
	{
		if(values.getAsInteger("begin") > 1439 || 
				(values.getAsInteger("end") - values.getAsInteger("begin")) < mTimeGab)
			return false;
		else {			
			this.add(new ViewEntry(values));				
			return true;
		}
	}

	/**
	 * Same checks as the ContentValues overload, applied to explicit arguments; profile_id is not
	 * placed in the values.
	 */
	public boolean addNewEntry(int profile_id, int begin, int end, int syncMethod, int syncDayIndex)
	{
		if(begin > 1439 || (end - begin) < mTimeGab)
			return false;
		else {			
			this.add(new ViewEntry(getNewSyncProfileValues(profile_id, begin, 
					end, syncMethod, syncDayIndex)));	

			return true;
		}
	}

	/**
	 * Out-of-range indexes are ignored, including -1 from indexOf for an entry that is not in the
	 * list. The entry is added to mRemovedSections before it leaves mSections.
	 */
	public void remove(int i)
	{
		if (i < 0 || i >= this.getCount())
			return;
		mRemovedSections.add(mSections.get(i));
		this.mSections.remove(i);
		notifyDataSetChanged();
	}

	public void remove(ViewEntry entry)
	{
		int index = this.mSections.indexOf(entry);
		remove(index);
	}
	
	public final int getCount() {
		return mSections.size();
	}

	public final Object getItem(int i) {
		return mSections.get(i);
	}

	private ViewEntry getEntryItem(int i) {
		return (ViewEntry) this.getItem(i);
	}

	/**
	 * Item ids are simply positions.
	 */
	public final long getItemId(int i) {
		return i;
	}

	/**
	 * Reuses the recycled row when one is given, otherwise inflates a row and attaches a new
	 * ViewCache with its listeners; in both cases bindView writes the entry's times and stores the
	 * entry in the cache.
	 */
	public View getView(int i, View v, ViewGroup parent) {
		View view = v;

		if (i >= 0) {
			if (view == null) {
				view = mInflater.inflate(R.layout.sync_profile_setting_element, parent, false);
				ViewCache vc = newViewCache(view);
				view.setTag(vc);
			} else {
				ViewCache vc = (ViewCache) v.getTag();
			}

			bindView(view, getEntryItem(i));
		}
		return view;
	}

	protected View newView(int i, ViewGroup p) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Listeners are set only once per inflated row, so a recycled row keeps them.
	 */
	private ViewCache newViewCache(View view)
	{
		ViewCache vc = new ViewCache();
		
		vc.syncStartSelector = (Button)view.findViewById(R.id.sync_start_selector);
		vc.syncEndSelector = (Button)view.findViewById(R.id.sync_end_selector);
		vc.deleteSyncTime = (ImageButton) view.findViewById(R.id.delete_sync_time);
		vc.syncStartSelector.setOnClickListener(this);
		vc.syncEndSelector.setOnClickListener(this);
		vc.deleteSyncTime.setOnClickListener(this);
		
		return vc;
	}
	
	/**
	 * Checked maps to sync method 1 and unchecked to 2; the entry is found through the tag two
	 * parents above the button.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{	
		try {
			ViewCache vc = (ViewCache)((View)buttonView.getParent().getParent()).getTag();
			ViewEntry entry = this.getEntryFromCache(vc);
			entry.setSyncMethod(isChecked ? 1 : 2);
		} catch (NullPointerException e) {
		}
	}
	
	protected void bindView(View view, ViewEntry entry) {
		
		// Handle view stuff		
		ViewCache vc = (ViewCache)view.getTag();
		boolean bIs24Hour = false;
		
		try {
			// A TIME_12_24 value of "24" selects 24-hour display; any failure while reading it
			// leaves 12-hour display.
			bIs24Hour = Settings.System.getString(mContext.getContentResolver(), Settings.System.TIME_12_24).compareTo("24") == 0 ? true : false;     	
		} catch (Exception e) {
		}
		
		if(bIs24Hour)
		{
			vc.syncStartSelector.setText(String.format("%02d:%02d", entry.getBegin() / 60, entry.getBegin() % 60));
			// The end of the day (1440) is shown as 00:00, not 24:00.
			if(entry.getEnd() == 1440)
				vc.syncEndSelector.setText("00:00");
			else
				vc.syncEndSelector.setText(String.format("%02d:%02d", entry.getEnd() / 60, entry.getEnd() % 60));
		}
		else {
			if(entry.getBegin() == 0)
				vc.syncStartSelector.setText("12:00"+ DateUtils.getAMPMString(Calendar.AM));
			else {
				int hour = entry.getBegin() / 60;
				// Converts to a 12-hour clock: 780 minutes gives hour 13, shown as 01:00 with the
				// PM string, while hour 12 stays 12 and is PM.
				vc.syncStartSelector.setText(String.format("%02d:%02d%s", hour > 12 ? hour-12 : (hour == 0 ? 12 : hour), entry.getBegin()%60,
						DateUtils.getAMPMString(hour >= 12 ? Calendar.PM : Calendar.AM)));
			}
			
			if(entry.getEnd() == 1440)
				vc.syncEndSelector.setText("12:00" + DateUtils.getAMPMString(Calendar.AM));
			else
			{
				int hour = entry.getEnd() / 60;
				vc.syncEndSelector.setText(String.format("%02d:%02d%s", hour > 12 ? hour-12 : (hour == 0 ? 12 : hour), entry.getEnd()%60, 
						DateUtils.getAMPMString(hour < 12 ? Calendar.AM : Calendar.PM)));
			}
		}
		// Storing the entry lets clicks on this possibly recycled row reach the data bound last.
		vc.entry = entry;  
	}

	private ViewEntry getEntry(ArrayList<ViewEntry> mSections, int position) {
		ViewEntry v = null;
		v = mSections.get(position);
		return v;
	}
	/**
	 * A new begin is accepted only if it is at most 1440, not before the previous range's end and
	 * at least mTimeGab minutes before the next range's begin. Otherwise an alert is shown and
	 * false is returned.
	 */
	private boolean enableSetBegin(int time)
	{
		boolean result = false;
		//error time
		if(time > 1440)
		{
			new AlertDialog.Builder(mContext)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(String.format(getString(R.string.sync_time_error_earlier_than_start_time), mTimeGab))
			.setPositiveButton(mContext.getString(android.R.string.ok), null).create().show();
		}
		else if(!isFirstData() && time < getPrevEndTime())
		{
			new AlertDialog.Builder(mContext)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(getString(R.string.sync_time_error_later_than_start_time))
			.setPositiveButton(mContext.getString(android.R.string.ok), null).create().show();
		}		
		else if(!isLastData() && getNextBeginTime() - time < mTimeGab)
		{
			new AlertDialog.Builder(mContext)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(getString(R.string.sync_time_error_earlier_than_next_time))
			.setPositiveButton(mContext.getString(android.R.string.ok), null).create().show();
		}
		else{
			result = true;
		}
		return result;
	}
	/**
	 * A new end must be at least mTimeGab after the current begin and not after the next range's
	 * begin. With begin 600 and next begin 720, ends from 601 to 720 pass.
	 */
	private boolean enableSetEnd(int time)
	{
		boolean result = false;
		if(time - getCurrentBeginTime() < mTimeGab)
		{
			new AlertDialog.Builder(mContext)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(String.format(getString(R.string.sync_time_error_end_time_later_than_start_time), mTimeGab))
			.setPositiveButton(mContext.getString(android.R.string.ok), null).create().show();
		}		
		else if(!isLastData() && time > getNextBeginTime())
		{
			new AlertDialog.Builder(mContext)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(getString(R.string.sync_time_error_earlier_than_next_time))
			.setPositiveButton(mContext.getString(android.R.string.ok), null).create().show();
		}
		else{
			result = true;
		}
		return result;
	}
	/**
	 * A start or end click opens a picker seeded with the entry's time and sets mIsBeginButton.
	 * The listener only runs after the user picks, by which time the last line here has set
	 * mCurrentSelectPosition.
	 */
	public void onClick(View view) {
		ViewEntry entry = null;
		boolean bIs24Hour = false;
		try {
			bIs24Hour = Settings.System.getString(mContext.getContentResolver(), Settings.System.TIME_12_24).compareTo("24") == 0 ? true : false;     	
		} catch (Exception e) {
		}
		
		switch (view.getId()) {
		case R.id.sync_start_selector:
			ViewCache vc = (ViewCache)((View)view.getParent().getParent()).getTag();
			entry = getEntryFromCache(vc);
			if(entry != null)
			{
				mIsBeginButton = true;
				mTimePickerDialog = new TimePickerDialog(mContext, mTimeSetListener, entry.getBegin() / 60, 
						entry.getBegin() % 60, bIs24Hour);
				mTimePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						if(mTimePickerDialog != null)
						{
							mTimePickerDialog.dismiss();
							mTimePickerDialog = null;
						}							
					}
				});
				mTimePickerDialog.show();
			}
			else {
				return;
			}
			break;
		case R.id.sync_end_selector:
			ViewCache vce = (ViewCache)((View)view.getParent().getParent()).getTag();
			entry = getEntryFromCache(vce);
			mIsBeginButton = false;
			// An end of 1440 would give hour 24, so the picker starts at 0:00 instead; the
			// listener turns a picked 0:00 back into 1440.
			if(entry.getEnd() / 60 == 24)
			{
				mTimePickerDialog = new TimePickerDialog(mContext, mTimeSetListener, 0, 0, bIs24Hour);
				mTimePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						if(mTimePickerDialog != null)
						{
							mTimePickerDialog.dismiss();
							mTimePickerDialog = null;
						}							
					}
				});
				mTimePickerDialog.show();
			}else
			{
				mTimePickerDialog = new TimePickerDialog(mContext, mTimeSetListener, entry.getEnd() / 60, entry.getEnd() % 60,bIs24Hour);
				mTimePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						if(mTimePickerDialog != null)
						{
							mTimePickerDialog.dismiss();
							mTimePickerDialog = null;
						}							
					}
				});
				mTimePickerDialog.show();
			}				
			break;
		case R.id.delete_sync_time:
			// For the delete button, the holder tag is one parent up, not two as for the
			// selectors.
			ViewCache vcd = (ViewCache)((View)view.getParent()).getTag();
			entry = getEntryFromCache(vcd);
			remove(entry);
			// When the last range is gone, the context, a GeneralSettings, is told the profile is
			// empty.
			if(isEmpty())
			{
				((GeneralSettings)mContext).setSyncTimeProfileEmpty(true);
			}
			break;
		default:
			break;
		}
		// Remembers the clicked entry's index for the time-set listener; after a delete it is -1
		// because the entry has left the list.
		mCurrentSelectPosition = getCurrentSelectPositionByEntry(entry);
	}
	
	private ViewEntry getEntryFromCache(ViewCache vc)
	{
		return vc == null ? null : vc.entry;
	}
	
	private int getCurrentSelectPositionByEntry(ViewEntry entry)
	{
		return mSections.indexOf(entry);
	}
	/**
	 * The first and last checks keep the neighbour lookups within the list's bounds.
	 */
	private boolean isLastData()
	{
		return mCurrentSelectPosition == getCount() - 1;
	}
	private boolean isFirstData()
	{
		return mCurrentSelectPosition == 0;
	}
	private void setCurrentBeginTime(int begin)
	{
		setBeginTime(mCurrentSelectPosition, begin);
	}
	
	private void setCurrentEndTime(int end)
	{
		setEndTime(mCurrentSelectPosition, end);		
	}
	
	private void setBeginTime(int position, int begin)
	{
		getEntryItem(position).setBegin(begin);
	}

	private void setEndTime(int position, int end)
	{
		getEntryItem(position).setEnd(end);		
	}

	private int getBeginTime(int position)
	{		
		return getEntryItem(position).getBegin();
	}
	
	private int getEndTime(int position)
	{
		return getEntryItem(position).getEnd();
	}

	private int getCurrentBeginTime()
	{
		return getBeginTime(mCurrentSelectPosition);
	}
	
	private int getCurrentEndTime()
	{
		return getEndTime(mCurrentSelectPosition);
	}
	
	private int getNextBeginTime()
	{
		return getBeginTime(mCurrentSelectPosition+1);
	}
	
	private int getNextEndTime()
	{
		return getEndTime(mCurrentSelectPosition+1);
	}
	
	private int getPrevBeginTime()
	{
		return getBeginTime(mCurrentSelectPosition-1);
	}
	
	private int getPrevEndTime()
	{
		return getEndTime(mCurrentSelectPosition-1);
	}
	/**
	 * A new range begins where the last one ends.
	 */
	public int getNewBeginTime()
	{
		return getCount() > 0 ? getEndTime(mSections.size()-1) : 0;
	}
	public int getNewEndTime()
	{
		// Capped at 1440, so a new range never runs past the end of the day.
		return getNewBeginTime() + 60 > 1440 ? 1440 : getNewBeginTime()+60;
	}
	
    /**
     * Turns the picked hour and minute into minutes, validates them, then writes them into the
     * selected entry and refreshes the list. If a new begin leaves less than mTimeGab before the
     * current end, the end is pushed to begin plus mTimeGab; for example, begin 700 with end 650
     * gives end 701.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener=new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	    	int time = hourOfDay * 60 + minute;
			if(mIsBeginButton)
			{
				if(!enableSetBegin(time))
				{
					return;
				} 
				else {
					setCurrentBeginTime(time);
					if(getCurrentEndTime() - getCurrentBeginTime() < mTimeGab)
						setCurrentEndTime(getCurrentBeginTime()+mTimeGab);
				}
			}
			else {								
				// midnight as end time means the end of the day
				if(time == 0)
					time = 24*60;
				if(!enableSetEnd(time))
					return;
				setCurrentEndTime(time);	
			}
			
			notifyDataSetChanged();
			mTimePickerDialog = null;
	    }
	  };

	
	public boolean isEmpty() {
		return getCount() == 0 ? true : false;
	}

	/**
	 * The keys match the ones ViewEntry reads. profile_id is accepted but not stored.
	 */
	public ContentValues getNewSyncProfileValues(int profile_id, int begin, int end, int syncmethod, int syncDayindex)
	{
		ContentValues values = new ContentValues();
		values.put("begin", begin);
		values.put("end", end);
		values.put("sync_method", syncmethod);
		values.put("sync_day_id", syncDayindex);
		return values;
	}

	/**
	 * Resolves a resource string through the adapter's context.
	 */
	private String getString(int id)
	{
		return mContext.getResources().getString(id);
	}
}
