/*
 * A thin wrapper over one SharedPreferences file that stages writes and removals in a single
 * lazily created Editor until commit() saves them together. Reads go two ways: getString asks the
 * live preferences, while getObject looks in the map that getAll() returned when the wrapper was
 * built.
 */
package com.rentebex.sonyericsson.mail.ui.settingskey;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SettingsPreferenceUtils {
	private final static String TAG = SettingsPreferenceUtils.class
			.getSimpleName();
	private final SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;
	private Map<String, ?> mPreferenceMap;
	
	public SettingsPreferenceUtils(SharedPreferences sp){
		this.mPreferences = sp;
		this.mEditor = null;
		this.mPreferenceMap = mPreferences.getAll();
	}
	
    public void putString(String key, String value) {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        mEditor.putString(key, value);
    }
    
    /**
     * The storage type follows the value's runtime type: Boolean goes to putBoolean, Integer to
     * putInt, and anything else is stored as its toString(), so a Long 5 becomes the String "5".
     */
    public void putObject(String key, Object value) {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        if( value instanceof Boolean )
        	mEditor.putBoolean(key, (Boolean)value);
        else if( value instanceof Integer )
        	mEditor.putInt(key, (Integer)value);
        else
        	mEditor.putString(key, value.toString());
    }

    /**
     * SharedPreferences.getString throws ClassCastException when the key holds a value that is not
     * a String, such as a Boolean.
     */
    public String getString(String key, String defValue) {
    	String ret = mPreferences.getString(key, null);
    	if(ret != null)
    		return ret;
    	else
    		return defValue;
    }
    
    public Object getObject(String key, Object defValue) {
    	Object o = null;
    	if(mPreferenceMap.containsKey(key)) {
    		o = mPreferenceMap.get(key);
    	}
    	if( o != null)
    		return o;
    	else
    		return defValue;
    }

    /**
     * Writes synchronously, then drops the editor so the next put or remove starts a new batch;
     * with nothing staged it does nothing.
     */
    public void commit() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }
    
	public static String getDefaultSharedPreferencesName(Context context) {
		return context.getPackageName() + "_preferences";
	}

	public static int getDefaultSharedPreferencesMode() {
		return Context.MODE_PRIVATE;
	}

	public void removeSharedPreferenceValue(String key) {
		if( mEditor == null ) {
			mEditor = mPreferences.edit();
		}
		mEditor.remove(key);
	}

}
