package com.rentebex.sonyericsson.mail.ui.treeview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.common.LockTabActivity;
import com.rentebex.sonyericsson.mail.ui.mail.MainView;

/**
 * Picks the mail folder to show, from the folder tree or the favorite folders, in two tabs like
 * the move picker. The chosen folder opens in the mail list.
 */
public class ChangeTabFolderActivity extends LockTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.change_folder);

        String filterClause = getIntent().getStringExtra(FolderTreeUI.KEY_FILTER_CLAUSE);
        long folderId = getIntent().getLongExtra("FolderRowId", -1);

        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec(MoveTabFolderActivity.FOLDER_TAB_TAG_TREE)
                .setIndicator(getString(R.string.folder_tab_tree),
                        getResources().getDrawable(R.drawable.folder_tab_tree_selector))
                .setContent(new Intent(this, TreeTab.class)
                        .putExtra(FolderTreeUI.KEY_FILTER_CLAUSE, filterClause)
                        .putExtra("FolderRowId", folderId)));
        tabHost.addTab(tabHost.newTabSpec(MoveTabFolderActivity.FOLDER_TAB_TAG_FAVORITE)
                .setIndicator(getString(R.string.folder_tab_favorite),
                        getResources().getDrawable(R.drawable.folder_tab_favorite_selector))
                .setContent(new Intent(this, FavoriteTab.class)
                        .putExtra(FolderTreeUI.KEY_FILTER_CLAUSE, filterClause)
                        .putExtra("FolderRowId", folderId)));
    }

    /**
     * Opens the folder in the mail list and closes the picker.
     */
    static void showFolder(Activity tab, long folderRowId) {
        tab.startActivity(new Intent(tab, MainView.class)
                .putExtra("FolderRowId", folderRowId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        tab.finish();
    }

    /**
     * The folder tree tab.
     */
    public static class TreeTab extends MoveMailFolderTreeView {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle(R.string.change_folder);
            mflv.setItemClickListener(new FolderListView.ItemClickListener() {
                @Override
                public void click(int pos) {
                    showFolder(TreeTab.this, mflv.getItem(pos).id);
                }
            });
        }
    }

    /**
     * The favorite folders tab.
     */
    public static class FavoriteTab extends MoveMailFolderFavoriteView {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle(R.string.change_folder);
            mflv.setItemClickListener(new FolderListView.ItemClickListener() {
                @Override
                public void click(int pos) {
                    showFolder(FavoriteTab.this, mflv.getItem(pos).id);
                }
            });
        }
    }
}
