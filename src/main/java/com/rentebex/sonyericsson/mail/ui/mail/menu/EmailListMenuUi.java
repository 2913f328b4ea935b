/*
 * Builds the options menu for the message list and passes list-level move, delete and dialog
 * requests to the base class helpers. Group 0 is cleared and refilled on each call. Sync appears
 * only for syncable folders outside folder types 3 and 6, and edit is disabled on an empty list.
 */
package com.rentebex.sonyericsson.mail.ui.mail.menu;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.mail.model.EmailModel;

import java.util.List;

public class EmailListMenuUi extends EmailMenuUi{
    
    public EmailListMenuUi(Activity context,
            OnItemAction action, OnItemModel model) {
        super(context, action, model);
     
    }

    public void prepareOptionsMenu(EmailModel model, Menu menu)   {
      
        menu.removeGroup(0);
        OnItemModel item_model = getItemModel();
        int folderType = item_model.getFolderType();
        long folder_rid = item_model.getCurrentFolderRid();
        boolean isEmptyList = item_model.isEmptyListView();

        menu.add(0, 1, 0, R.string.menu_new_message).setIcon(R.drawable.ic_menu_new_message);
        menu.add(0, 3, 0, R.string.menu_change_folder).setIcon(R.drawable.ic_menu_change_folder);
        menu.add(0, 15, 0, R.string.menu_search).setIcon(R.drawable.ic_menu_search).setAlphabeticShortcut('s');
        if(3 != folderType &&
                6 != folderType) {
            // This starts as true so the -100 folder skips the provider check; any other folder
            // takes EmailProvider.Folders.isSyncable for its type.
            boolean is_syncable = true;
            // folder rid -100 is always treated as syncable
            if(folder_rid != -100L) {
                if(EmailProvider.Folders.isSyncable(folderType)) {
                    is_syncable = true;
                } else {
                    is_syncable= false;
                }
            }
            if(is_syncable) {
                MenuItem sync = menu.add(0, 2, 0, R.string.menu_sync_messages_ics).setIcon(R.drawable.ic_menu_sync);
                // This line is reached only when is_syncable is true, so the item is always
                // enabled.
                sync.setEnabled(is_syncable);         
            }
        }
        MenuItem edit_menu = menu.add(0, 12, 0, R.string.menu_edit).setIcon(R.drawable.ic_menu_edit);
        // Edit is still added for an empty list, only disabled.
        if(isEmptyList) {
            edit_menu.setEnabled(false);
        }
        menu.add(0, 4, 0, R.string.menu_settings).setIcon(R.drawable.ic_menu_settings);
    }
    
    public void selectFolderToMoveItems(long[] select_folder_items) {

        OnItemModel item_model = getItemModel();
        OnItemAction item_action = getItemAction();
        // A null selection does nothing; otherwise goMoveItem gets the selected ids with the
        // current folder rid, and the view then returns to list mode.
        if (select_folder_items != null) {
            goMoveItem(select_folder_items, item_model.getCurrentFolderRid());
            item_action.goListMode();
        }
    }
    
    public void messageMultiDelete() {
      
        OnItemModel item_model = getItemModel();
        OnItemAction item_action = getItemAction();
        List<Long> item_list = item_model.getCheckedItemId();
       
        // Checked ids become a long array and then a WHERE clause that goDeleteItem receives with
        // code 4; a null list deletes nothing.
        if (item_list != null) {
            String where = UiUtils.getDatabaseWhereClause(
                    UiUtils.changeLongListTolongArray(item_list));
            
            goDeleteItem(item_action, item_model, 4, where);
        }
    }
    
    public void showAlertDlg(int group) {            
    
        OnItemModel item_model = getItemModel();
        OnItemAction item_action = getItemAction();

        super.showAlertDlg(group, item_action, item_model);
    }
}
