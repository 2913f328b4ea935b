/*
 * Hosts the folder tree view and the favorite folder view as two tabs for picking a move target.
 * Each tab gets the same filter, source folder id and shared bundle, taken from this activity's
 * own intent. The tab last chosen is kept under "folder_tab_idx" in the default shared
 * preferences. It is read when the tabs are built and rewritten whenever the user switches tabs.
 */
package com.rentebex.sonyericsson.mail.ui.treeview;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TabHost;

import com.rentebex.sonyericsson.mail.R;

public class MoveTabFolderActivity extends TabActivity {

    public static final String FOLDER_TAB_TAG_TREE = "tab_tree";
    public static final String FOLDER_TAB_TAG_FAVORITE = "tab_favorite";

    /**
     * Preference key and stored values; the index numbers follow the order in which the tabs are
     * added in onCreate.
     */
    public static final String FOLDER_TAB_IDX_KEY = "folder_tab_idx";
    public static final int FOLDER_TAB_IDX_TREE = 0;
    public static final int FOLDER_TAB_IDX_FAVORITE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The feature is requested before getTabHost, which sets the content view, because window
        // features cannot be requested after that.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle(R.string.move_to_folder);

        String filterClause = getIntent().getStringExtra(
                "FILTER_CLAUSE");
        // -1 when the caller gave no source folder; the value is forwarded unchanged to both tabs.
        long mFolderId = getIntent().getLongExtra(
                "FolderRowId", -1);

        Intent intent1 = new Intent(this,
                MoveMailFolderTreeView.class);
        intent1.putExtra("FILTER_CLAUSE", filterClause);
        intent1.putExtra("FolderRowId", mFolderId);
        intent1.putExtra("KEY_SHARED_DATA",
                getIntent().getBundleExtra("KEY_SHARED_DATA"));

        Intent intent2 = new Intent(this,
                MoveMailFolderFavoriteView.class);
        intent2.putExtra("FILTER_CLAUSE", filterClause);
        intent2.putExtra("FolderRowId", mFolderId);
        intent2.putExtra("KEY_SHARED_DATA",
                getIntent().getBundleExtra("KEY_SHARED_DATA"));

        final TabHost tabHost = getTabHost();

        tabHost.addTab(tabHost
                .newTabSpec(FOLDER_TAB_TAG_TREE)
                .setIndicator(
                        getString(R.string.folder_tab_tree),
                        getResources()
                                .getDrawable(R.drawable.folder_tab_tree_selector))
                .setContent(intent1));
        tabHost.addTab(tabHost
                .newTabSpec(FOLDER_TAB_TAG_FAVORITE)
                .setIndicator(
                        getString(R.string.folder_tab_favorite),
                        getResources()
                                .getDrawable(R.drawable.folder_tab_favorite_selector))
                .setContent(intent2));
        // The saved tab is selected before the change listener is attached, so restoring it does
        // not write the preference back.
        tabHost.setCurrentTab(getCurrentTabIndex());

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The tab tag is mapped back to its stored index; an unknown tag leaves the
                // preference unchanged.
                if (tabHost.getCurrentTabTag().equals(FOLDER_TAB_TAG_TREE)) {
                    setCurrentTabIndex(FOLDER_TAB_IDX_TREE);
                } else if (tabHost.getCurrentTabTag()
                        .equals(FOLDER_TAB_TAG_FAVORITE)) {
                    setCurrentTabIndex(FOLDER_TAB_IDX_FAVORITE);
                }
            }
        });

        // dismiss the progress indicator
        setProgressBarIndeterminateVisibility(false);
    }

    private int getCurrentTabIndex() {
        // Defaults to the tree tab when nothing has been saved yet.
        return PreferenceManager
                .getDefaultSharedPreferences(MoveTabFolderActivity.this)
                .getInt(FOLDER_TAB_IDX_KEY, FOLDER_TAB_IDX_TREE);
    }

    private void setCurrentTabIndex(int index) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(MoveTabFolderActivity.this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(FOLDER_TAB_IDX_KEY, index);
        // commit writes synchronously, so the index is stored before this method returns.
        editor.commit();
    }
}
