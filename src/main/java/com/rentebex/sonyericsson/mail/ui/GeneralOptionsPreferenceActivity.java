/*
 * Builds the general options screen from R.xml.general_options and attaches click handlers that
 * open sub-screens or dialogs. The web view color picker and both widget filter dialogs read their
 * current values from the default shared preferences and write the user's choices back there.
 * After saving, the widget filters also broadcast an APPWIDGET_UPDATE action. Export writes the
 * settings to JSON and reports the result with a toast, while import opens a file list screen.
 * Dialogs are kept in fields so onPause can dismiss any that are showing, and onResume leaves the
 * screen when no account exists.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.ui.common.FilterSelectDialog;
import com.rentebex.sonyericsson.mail.ui.common.LockPreferenceActivity;
import com.rentebex.sonyericsson.mail.ui.mail.ColorPickerDialogforWebView;
import com.rentebex.sonyericsson.mail.ui.settingskey.SettingsExportManager;
import com.rentebex.sonyericsson.mail.ui.settingskey.SettingsFileListActivity;

import org.json.JSONException;

public class GeneralOptionsPreferenceActivity extends LockPreferenceActivity {

    /**
     * Each key must match a preference in R.xml.general_options, because onCreate calls
     * setOnPreferenceClickListener directly on every findPreference result.
     */
    private static final String PREF_ENABLE_CATEGORY_VIEW_ = "enable_category_view";
    private static final String PREF_CHANGE_CATEGORY_COLOR = "change_categories_color";
    public static final String PREF_IMPORT_SETTINGS_KEY = "import_settings_key";
    public static final String PREF_EXPORT_SETTINGS_KEY = "export_settings_key";
    /**
     * Shared preference keys that hold the message view background and text colors as ARGB ints.
     */
    public static final String PREF_WEBVIEW_BG_COLOR = "webview_background_color";
    public static final String PREF_WEBVIEW_TEXT_COLOR = "webview_text_color";
    public static final String PREF_WEBVIEW_CHANGE_COLOR = "webview_change_color";
    public static final String PREF_WIDGET_MAIL_FILTER_KEY = "widget_mail_filter_key";
    public static final String PREF_WIDGET_TASK_FILTER_KEY = "widget_tasks_filter_key";
    public static final String TAG = GeneralOptionsPreferenceActivity.class.getSimpleName();
	/**
	 * Kept as fields so onPause can dismiss them. Each click replaces the field with a new dialog.
	 */
	private ColorPickerDialogforWebView mColorPickerDialog;
    private ColorPickerDialogforWebView.OnColorSaveforWebViewListener mColorDialogSaveListner;

    SharedPreferences mPrefs ;
    private FilterSelectDialog mMailFilterforWidgetDialog;
	private FilterSelectDialog mTaskFilterforWidgetDialog;
    @Override
    protected void onResume () {
        super.onResume ();
        
        // Checked on every resume. When no account exists, the sync setup activity starts and this
        // screen closes.
        if (!EasSettings.Accounts.exists(this.getContentResolver())) {
            EasUtils.startSyncActivity(this);
           finish(); 
        }
    }

    @Override
    protected void onPause () {
        super.onPause ();
        // Any dialog still showing is dismissed on pause, so it does not stay attached to this
        // activity's window.
        if (mColorPickerDialog != null ){
            if(mColorPickerDialog.isShowing()){
                mColorPickerDialog.dismiss();
            }
        }
        if (mMailFilterforWidgetDialog != null ){
            if(mMailFilterforWidgetDialog.isShowing()){
            	mMailFilterforWidgetDialog.dismiss();
            }
        }
        if (mTaskFilterforWidgetDialog != null ){
            if(mTaskFilterforWidgetDialog.isShowing()){
            	mTaskFilterforWidgetDialog.dismiss();
            }
        }
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.general_options);
        
        mPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        findPreference(PREF_CHANGE_CATEGORY_COLOR).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(GeneralOptionsPreferenceActivity.this, CategoryColorSettingsActivity.class);
                        startActivity(i);
                        return true;
                    }
                });

        findPreference(PREF_WEBVIEW_CHANGE_COLOR).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(
                            Preference preference) {
                    	// Defaults used before anything is saved: 0xFFFFFFFF is opaque white and
                    	// 0xFF000000 is opaque black in Android's ARGB format.
                    	int webview_bg_color = mPrefs.getInt(PREF_WEBVIEW_BG_COLOR, 0xFFFFFFFF);
                    	int webview_text_color = mPrefs.getInt(PREF_WEBVIEW_TEXT_COLOR, 0xFF000000);
                    	
                       // mColorDialogSaveListner is read when the preference is clicked, which is
                       // after onCreate has assigned it further down. So the dialog gets the
                       // listener even though the assignment comes later in the source.
                       mColorPickerDialog = new ColorPickerDialogforWebView(GeneralOptionsPreferenceActivity.this, 
                    		   webview_bg_color,
                    		   webview_text_color,
                    		   mColorDialogSaveListner);
                        mColorPickerDialog.show();
                        return true;
                    }
                });

        mColorDialogSaveListner=new ColorPickerDialogforWebView.OnColorSaveforWebViewListener(){

			@Override
			public void saveColor(int bgcolor,int textcolor) {
                // Both colors are saved together with a synchronous commit, so the next time the
                // picker opens it reads the new pair.
                final SharedPreferences.Editor editor = mPrefs.edit();

                editor.putInt(PREF_WEBVIEW_BG_COLOR,bgcolor);
                editor.putInt(PREF_WEBVIEW_TEXT_COLOR,textcolor);
                editor.commit();
			}
        };
        
        findPreference(PREF_ENABLE_CATEGORY_VIEW_).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(GeneralOptionsPreferenceActivity.this, CategoryEnableSettingsActivity.class);
                        startActivity(i);
                        return true;
                    }
                });

        findPreference(PREF_WIDGET_MAIL_FILTER_KEY).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                    	// Filter index and category selection are stored under separate keys.
                    	// Index 0 is the default, and the category string stays null until it is
                    	// first saved.
                    	int selectedFilterIndex = mPrefs.getInt("widget_mail_filter_option", 0);
                    	String categoryIndex =  mPrefs.getString("widget_mail_category_option", null);
                        // The tasks handler below follows the same flow with its own preference
                        // keys and 6 in place of 5.
                        mMailFilterforWidgetDialog = new FilterSelectDialog(GeneralOptionsPreferenceActivity.this, 5, categoryIndex, selectedFilterIndex);
                        mMailFilterforWidgetDialog.setOnFilterButtonListener(new FilterSelectDialog.OnFilterButtonListener() {
							@Override
							public void onCancel() {
							}
							@Override
							public void onSave(int filterIndex, String selectedItems) {
		                        final SharedPreferences.Editor editor = mPrefs.edit();
		                        editor.putInt("widget_mail_filter_option", filterIndex);
		                        editor.putString("widget_mail_category_option", selectedItems);
		                        editor.commit();
		                        
		                        // The broadcast is sent only after commit, so any receiver of this
		                        // action that reads these preferences finds the new values.
		                        Intent intent = new Intent();
								intent.setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
								sendBroadcast(intent);
							}
                        });
                        mMailFilterforWidgetDialog.show();
                        return true;
                    }
                });
        findPreference(PREF_WIDGET_TASK_FILTER_KEY).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                    	int selectedFilterIndex = mPrefs.getInt("widget_tasks_filter_option", 0);
                    	String categoryIndex =  mPrefs.getString("widget_tasks_category_option", null);
                        mTaskFilterforWidgetDialog = new FilterSelectDialog(GeneralOptionsPreferenceActivity.this, 6, categoryIndex, selectedFilterIndex);
                        mTaskFilterforWidgetDialog.setOnFilterButtonListener(new FilterSelectDialog.OnFilterButtonListener() {
							@Override
							public void onCancel() {
							}
							@Override
							public void onSave(int filterIndex, String selectedItems) {
		                        // Saved under the tasks keys, then the same update action is
		                        // broadcast as in the mail filter handler.
		                        final SharedPreferences.Editor editor = mPrefs.edit();
		                        editor.putInt("widget_tasks_filter_option", filterIndex);
		                        editor.putString("widget_tasks_category_option", selectedItems);
		                        editor.commit();
		                        
		                        Intent intent = new Intent();
								intent.setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
								sendBroadcast(intent);
							}
                        });
                        mTaskFilterforWidgetDialog.show();
                        return true;
                    }
                });
        
        findPreference(PREF_EXPORT_SETTINGS_KEY).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                    	// Export runs synchronously inside the click. The handler returns true
                    	// only when export completes, and a JSONException shows the failure toast
                    	// instead.
                    	SettingsExportManager settingExportMgr = new SettingsExportManager();
                    	boolean result = false;
						try {
							settingExportMgr.exportSettingsValuesPreferenceToJson(GeneralOptionsPreferenceActivity.this);
							Toast.makeText(GeneralOptionsPreferenceActivity.this, R.string.settings_export_success, Toast.LENGTH_SHORT).show();
							result = true;
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(GeneralOptionsPreferenceActivity.this, R.string.settings_export_failed, Toast.LENGTH_SHORT).show();
						}
                        return result;
                    }
                });
        
        findPreference(PREF_IMPORT_SETTINGS_KEY).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(GeneralOptionsPreferenceActivity.this, SettingsFileListActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
                        // SettingsFileListActivity in this task, so no second copy is stacked.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        return true;
                    }
                });
    }
}
