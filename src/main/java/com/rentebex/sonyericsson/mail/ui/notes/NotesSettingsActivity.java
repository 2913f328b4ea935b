/*
 * Preference screen for notes, loaded from R.xml.notes_settings. The "preference_notes_sort" list
 * is forced to entry values "0" and "1", which are indices into R.array.notes_sort. Its summary
 * shows the label at that index and is refreshed through a shared-preference listener registered
 * in onCreate and removed in onDestroy. On every resume the screen sends the user back to the
 * notes list when no account exists, and its menu opens the sync screen.
 */
package com.rentebex.sonyericsson.mail.ui.notes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.SyncActivity;
import com.rentebex.sonyericsson.mail.ui.common.LockPreferenceActivity;

public class NotesSettingsActivity extends LockPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = NotesSettingsActivity.class.getSimpleName();

    // Options menu item ids
    private static final int MENU_ITEM_GO_TO_RENTEBEX_SYNC = 1;

    // Entry values of the sort preference
    private static final String[] mTasksSortArray = {
            String.valueOf(0),
            String.valueOf(1)
    };

    private ListPreference mSortPref;
    private Resources mResources;
    private SharedPreferences mPrefs;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check whether there is an account, if not go back to the notes list
        if (!EasSettings.Accounts.exists(getContentResolver())) {
            // CLEAR_TOP returns to an existing list activity in the task instead of stacking a new
            // one above this screen, and finish then removes this screen.
            Intent newintent = new Intent(this, NotesListActivity.class);
            newintent.putExtra("DON_MOVE_WIZARD", true);
            newintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newintent);
            finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the settings from an XML resource
        addPreferencesFromResource(R.xml.notes_settings);

        mSortPref = (ListPreference)findPreference("preference_notes_sort");
        // Entry values must stay numeric indices, because the summary here and the notes list
        // query both parse them with Integer.valueOf and use them to index R.array.notes_sort.
        mSortPref.setEntryValues(mTasksSortArray);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        mResources = getResources();

        // Without a stored value the sort defaults to "0", so the summary lookup below always has
        // an index to parse.
        if (mSortPref.getValue() == null) {
            mSortPref.setValue(mTasksSortArray[0]);
        }

        mSortPref.setSummary(mResources.getStringArray(R.array.notes_sort)[
                Integer.valueOf(mSortPref.getValue())]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ITEM_GO_TO_RENTEBEX_SYNC, Menu.NONE,
                R.string.menu_go_to_rentebex_sync).setIcon(
                R.drawable.ic_menu_gotosync);

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Fires for any preference change, but only the sort key updates the summary; choosing "1",
     * for example, shows the second label of R.array.notes_sort.
     */
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        String sortKey = mSortPref.getKey();

        if (key.equals(sortKey)) {
            mSortPref.setSummary(mResources.getStringArray(R.array.notes_sort)[
                    Integer.valueOf(mSortPref.getValue())]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        if (mPrefs != null) {
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens SyncActivity; the event still goes on to the superclass afterwards.
            case MENU_ITEM_GO_TO_RENTEBEX_SYNC: {
                Intent intent = new Intent(this, SyncActivity.class);
                startActivity(intent);
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
