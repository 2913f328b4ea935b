/*
 * Settings screen for the contacts "file as" display order, a ListPreference whose stored values
 * are the strings "0" to "10". Each stored value is used as an index into the R.array.file_as
 * string array to show the chosen format as the preference summary, both at creation and whenever
 * the shared preference changes. A change listener is registered in onCreate and removed in
 * onDestroy, onResume leaves for the contacts list when no account exists, and one options menu
 * item opens the sync screen.
 */
package com.rentebex.sonyericsson.mail.ui.contacts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.ui.SyncActivity;
import com.rentebex.sonyericsson.mail.ui.common.LockPreferenceActivity;

public class ContactsSettingActivity extends LockPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = ContactsSettingActivity.class.getSimpleName();
    private SharedPreferences mPrefs;
    private ListPreference mFileAs;
    /**
     * Eleven entry values, "0" through "10", the same indexes that ContactsUtils.getFileAs accepts
     * as its format number.
     */
    private static final String[] mFileAsValuesArray = {
            String.valueOf(0), String.valueOf(1), String.valueOf(2), String.valueOf(3),
            String.valueOf(4), String.valueOf(5), String.valueOf(6), String.valueOf(7),
            String.valueOf(8), String.valueOf(9), String.valueOf(10), };
    private static final int MENU_ITEM_GO_TO_RENTEBEX_SYNC = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.contacts_setting);

        mFileAs = (ListPreference)findPreference("file_as_key");
        // Overrides the entry values from XML so that the stored value is always a numeric index
        // string.
        mFileAs.setEntryValues(mFileAsValuesArray);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with the unregister call in onDestroy so the listener does not outlive the
        // activity.
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        // A first run has no stored value, so "0" is stored as the default before it is parsed
        // below.
        if (mFileAs.getValue() == null) {
            mFileAs.setValue(mFileAsValuesArray[0]);
        }

        String[] message = getResources().getStringArray(R.array.file_as);
        // The stored value is parsed as an int and used as an index into file_as; for example "5"
        // shows the sixth label as the summary.
        mFileAs.setSummary(message[Integer.valueOf(mFileAs.getValue())]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without any account, go back to the contacts list.
        if (!EmailProvider.Accounts.exists(this.getContentResolver())) {
            // Clearing the top and finishing keeps the user from landing back on this settings
            // screen; the extra is passed on to ContactsListActivity.
            Intent intent = new Intent(this, ContactsListActivity.class);
            intent.putExtra("DON_MOVE_WIZARD", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_GO_TO_RENTEBEX_SYNC, 0, R.string.menu_go_to_rentebex_sync).setIcon(
                R.drawable.ic_menu_gotosync);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        final String fileAs = mFileAs.getKey();
        if (key.equals(fileAs)) {
            String[] message = getResources().getStringArray(R.array.file_as);
            mFileAs.setSummary(message[Integer.valueOf(sharedPreferences.getString(fileAs,
                    mFileAsValuesArray[0]))]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPrefs != null) {
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_GO_TO_RENTEBEX_SYNC:
                Intent intent = new Intent(this, SyncActivity.class);
                // NEW_TASK with CLEAR_TOP reuses an existing sync screen instance instead of
                // stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
        // The base class result is returned for every item, including the handled sync item.
        return super.onOptionsItemSelected(item);
    }
}
