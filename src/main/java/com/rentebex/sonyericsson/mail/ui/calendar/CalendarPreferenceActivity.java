/*
 * Shows the calendar preference screen and keeps the calendar sync date limit in step with the
 * filter stored through EasSettings.SyncSettings. onCreate loads the preferences XML, picks up the
 * alert controls and builds the date-limit list before any preference change can arrive. A limit
 * that differs from the stored filter is written back and marks the private "is_sync_need" flag.
 * onPause reads and clears that flag and then starts the sync service. Static helpers let other
 * classes read the folder id, time gap and start day from default shared preferences without
 * opening this screen.
 */
package com.rentebex.sonyericsson.mail.ui.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.view.Menu;
import android.view.MenuItem;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.Email;
import com.rentebex.sonyericsson.mail.ui.SyncActivity;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.LockPreferenceActivity;

import java.util.ArrayList;

/**
 * This activity handles the preferences of calendar 
 */
public class CalendarPreferenceActivity extends LockPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
	
    static final String KEY_ALERTS_TYPE = "preferences_alerts_type";
    static final String KEY_ALERTS_VIBRATE = "preferences_alerts_vibrate";
    static final String KEY_ALERTS_RINGTONE = "preferences_alerts_ringtone";
    static final String KEY_HIDE_DECLINED = "preferences_hide_declined";
    static final String KEY_START_DAY = "preferences_start_day";
    static final String KEY_VIEW_COLOR = "preferences_view_color";
    public static final String PREF_SYNC_LIMITATION = "preferences_sync_limit" ;
    static final String KEY_TIME_GAP_TYPE = "preferences_time_gap_type";
    
    static final String KEY_DEFAULT_REMINDER = "preferences_default_reminder";
    static final String KEY_START_VIEW = "startView";
    static final String KEY_DETAILED_VIEW = "preferredDetailedView";
    /**
     * Entry values for the sync-limit list, index-aligned with the preferences_sync_limit_labels
     * array; the "0" at index 0 is offered only when the age cap from UiUtils is 0.
     */
    public static final String[] data_limit_array = new String[] { String.valueOf(0),String.valueOf(4), String.valueOf(5), 
    			String.valueOf(6), String.valueOf(7)};
    
    /**
     * Alert type values as stored by the mAlertType list; only ALERT_TYPE_OFF is compared in this
     * class.
     */
    static final String ALERT_TYPE_ALERTS = "0";
    static final String ALERT_TYPE_STATUS_BAR = "1";
    static final String ALERT_TYPE_OFF = "2";

    String[] mDateLimitArray;
    ListPreference mAlertType;
    CheckBoxPreference mVibrate;
    RingtonePreference mRingtone;
    ListPreference mDateLimitation;
    private static final int MENU_ITEM_GO_TO_RENTEBEX_SYNC = 1;
    
    static final String DEFAULT_START_VIEW = Email.ACTIVITY_NAMES[0];
    static final String DEFAULT_DETAILED_VIEW = Email.ACTIVITY_NAMES[2];
    
    /**
     * Returns 0 when the key was never written; defaultFolderId writes -1 to the same key.
     */
    public static long getCurrentCalendarRID(Context context) {
    	
    	long rid = PreferenceManager.getDefaultSharedPreferences (context).
					getLong( "preference_current_calendar_folder", 0);
		return rid; 	
    }
    
	/**
	 * The value is stored as a string and defaults to "1"; a stored string that is not an integer
	 * makes parseInt throw NumberFormatException.
	 */
	public static int getCalendarTimeGap(Context context){
		
    	SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
    	String gap_str = sh.getString(KEY_TIME_GAP_TYPE, String.valueOf(1) );  					    	
    	return Integer.parseInt(gap_str); 
    }
	
    public static int getCalendarStartDay(Context context){
		
    	SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
    	String start_day = sh.getString(KEY_START_DAY, String.valueOf(1) );  					    	
    	return Integer.parseInt(start_day); 
    }
	
    @Override
    protected void onResume() {
        super.onResume();

        // If we arrive here w/ no account, redirect to the wizard.
        if (!EasSettings.Accounts.exists(getContentResolver())) {
        	// With no account the screen hands off to LaunchActivity with DON_MOVE_WIZARD set and
        	// finishes itself; CLEAR_TOP removes activities above an existing LaunchActivity
        	// instance.
        	Intent move_wizard_intent = new Intent(this, LaunchActivity.class);
        	move_wizard_intent.putExtra("DON_MOVE_WIZARD", true);
        	move_wizard_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	this.startActivity(move_wizard_intent); 	
        	this.finish(); 	
          }
    }

	@Override
	protected void onPause(){

		// The flag lives in its own private preferences file, and only setDateLimitation sets it,
		// when the chosen limit differs from the stored filter.
		SharedPreferences sh_is_sync_need = getSharedPreferences("is_sync_need",MODE_PRIVATE);
	     
		boolean is_sync_need = sh_is_sync_need.getBoolean("is_sync_need", false);
		if ( is_sync_need ){
			
			// The flag is cleared before the service starts, so a later pause with no new change
			// does not request another sync.
			SharedPreferences.Editor sync_editor = sh_is_sync_need.edit();
			sync_editor.putBoolean("is_sync_need", false);
			sync_editor.commit(); 	
			
			Intent it = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
			it.putExtra("FolderKind", 4);
			this.startService(it);  
		}	
		super.onPause();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If we arrive here w/ no account, bail out
        if (EasSettings.Accounts.exists(getContentResolver())) {
	        // Preferences are only loaded when an account exists; otherwise the screen stays empty
	        // and onResume redirects.
	        addPreferencesFromResource(R.xml.preferences);
			PreferenceScreen preferences = getPreferenceScreen();
	        // Only changes to KEY_ALERTS_TYPE are acted on by this listener (see
	        // onSharedPreferenceChanged).
	        preferences.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	        mAlertType = (ListPreference) preferences.findPreference(KEY_ALERTS_TYPE);
	        mVibrate = (CheckBoxPreference) preferences.findPreference(KEY_ALERTS_VIBRATE);
	        mRingtone = (RingtonePreference) preferences.findPreference(KEY_ALERTS_RINGTONE); 
			
	        // The alert fields must be assigned before updateChildPreferences, which dereferences
	        // mAlertType, mVibrate and mRingtone.
	        initializeDateLimitationPreference();
	        updateChildPreferences();
        }
     }

    private void initializeDateLimitationPreference() {
		
		// With no stored row the filter is taken as 0.
		ContentValues ret_values = EasSettings.SyncSettings.fetchInfo(this.getContentResolver(),new String[] {"filter"},4);
		int filter_type = 0; 
		if(  ret_values != null ){
			filter_type = ret_values.getAsInteger("filter");
		}
		
		mDateLimitation = (ListPreference)  findPreference(PREF_SYNC_LIMITATION);
         
		mDateLimitArray = getResources().getStringArray(R.array.preferences_sync_limit_labels);
		String[] dateLimitEntry = getResources().getStringArray(R.array.preferences_sync_limit_labels);
		int calendarAgeFilter = UiUtils.getCalendarAgeFilterValue(this);
		// A nonzero cap keeps only values from index 1 up that do not exceed it; for example, a
		// cap of 5 leaves values {"4","5"} with labels 1 and 2.
		if (calendarAgeFilter == 0) {
			mDateLimitation.setEntries(dateLimitEntry);
			mDateLimitation.setEntryValues(data_limit_array);
		} else {
			ArrayList<String> entryValues = new ArrayList<String>();
			ArrayList<String> entry = new ArrayList<String>();
			for (int i=1; i<data_limit_array.length; i++) {
				if (Integer.valueOf(data_limit_array[i]) <= calendarAgeFilter) {
					entry.add(dateLimitEntry[i]);
					entryValues.add(data_limit_array[i]);
				}
			}
			mDateLimitation.setEntries(entry.toArray(new String[]{}));
			mDateLimitation.setEntryValues(entryValues.toArray(new String[]{}));
		}
		
		// getArrayIndex clamps its result, so idx is never negative here. For example, stored
		// filter 0 with entries {"4","5"} finds no match and gives index 1. setDateLimitation("5")
		// then differs from 0, writes 5 as the filter and flags a sync.
		int idx = getArrayIndex(filter_type);
		if( idx >= 0 ){
             
    	    mDateLimitation.setValueIndex(idx);
    	    setDateLimitation(mDateLimitation.getEntryValues()[idx].toString());
    	    if( mDateLimitArray != null ){

    	    	mDateLimitation.setSummary(mDateLimitation.getEntries()[idx]);
    	    }
   		
    		// Returning true lets the ListPreference persist the new value after the filter has
    		// been written.
    		mDateLimitation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    		@Override
    		public boolean onPreferenceChange(Preference preference, Object newValue) {
    			String value = newValue.toString();
    				setDateLimitation(value);
	                 		           
    			return true;
    		}
        });  
    		
    	}
	}
    
   /**
    * Re-reads the stored filter and compares it with the chosen value. It writes the filter and
    * sets the sync flag only on a change, then updates the summary to the matching label. Nothing
    * happens when no stored row exists.
    */
   private void setDateLimitation( String value ){
		
		ContentValues ret_values = EasSettings.SyncSettings.fetchInfo(this.getContentResolver(),new String[] {"filter"},4);

		if(  ret_values != null ){
			int filter_type = ret_values.getAsInteger("filter");	
		
	   	    if( Integer.valueOf(value) != filter_type ){
	 
	   		   EasSettings.SyncSettings.setFilter(this, EasConstants.FolderKinds.CALENDAR, Integer.valueOf(value));
	   		   
	   		   SharedPreferences sh_is_sync_need = getSharedPreferences("is_sync_need",MODE_PRIVATE);

			   SharedPreferences.Editor sync_editor = sh_is_sync_need.edit();
			   sync_editor.putBoolean("is_sync_need", true);
			   sync_editor.commit();    
	   	    }
	   	    // The summary index is looked up through the same clamping search used at setup.
	   	    int idx = getArrayIndex(Integer.valueOf(value).intValue());
	   	    mDateLimitation.setSummary(mDateLimitation.getEntries()[idx]);
		}
		
	}
    
    /**
     * Linear search over the current entry values for filter_type. A miss returns the last index,
     * and an empty list returns 0; for example, 7 over {"4","5"} gives 1.
     */
    private int getArrayIndex(int filter_type){
    	
		int i, len;
		for (i = 0, len = mDateLimitation.getEntryValues().length; i < len; ++i) {  
             if (Integer.parseInt(mDateLimitation.getEntryValues()[i].toString()) == filter_type) {  
                 break;  
             }  
         } 
		// The loop ends with i == len when nothing matched, so this falls back to the last entry.
		if( i >= len ) i = len - 1; 
		if( i < 0 ) i = 0;
		return i;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(KEY_ALERTS_TYPE)) {
            updateChildPreferences();
        }
    }

    private void updateChildPreferences() {
        // When alerts are off, vibrate is also unchecked so its stored value is false, and both
        // child controls are disabled; any other alert type re-enables them without restoring
        // vibrate.
        if (mAlertType.getValue().equals(ALERT_TYPE_OFF)) {
            // Clear vibrate if no notifications
            mVibrate.setChecked( false );
            mVibrate.setEnabled( false );
            mRingtone.setEnabled( false );
        } else {
            mVibrate.setEnabled( true );
            mRingtone.setEnabled( true );
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Adds the single item that opens the sync screen.
    	menu.add(0, MENU_ITEM_GO_TO_RENTEBEX_SYNC, 0, R.string.menu_go_to_rentebex_sync)
    		.setIcon(R.drawable.ic_menu_gotosync);
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case MENU_ITEM_GO_TO_RENTEBEX_SYNC:
    		Intent intent = new Intent(this, SyncActivity.class);
    		// NEW_TASK with CLEAR_TOP reuses an existing SyncActivity instance rather than
    		// stacking a new one; the event still goes on to the superclass.
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
    				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		break;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    /**
     * Writes -1 as the current folder id, so getCurrentCalendarRID returns -1 afterwards, and
     * returns the same -1.
     */
    public static long defaultFolderId (Context context) {
	  	SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences (context);
    	SharedPreferences.Editor editor = sh.edit();
    	editor.putLong( "preference_current_calendar_folder", -1);
    	editor.commit();
    	return -1;
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The color entry only launches SelectCalendarsColorActivity; every click still reaches
		// the superclass.
		if(preference.getKey().equalsIgnoreCase(KEY_VIEW_COLOR)){		
			
			Intent intent = new Intent(this, SelectCalendarsColorActivity.class);
		    startActivity(intent);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);		
	}
    
}
