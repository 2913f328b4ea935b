/*
 * Builds the options menu for one open message, clearing group 0 and refilling it on each call
 * from the item model's folder type, message type, current folder, search state and selected
 * cursor row. Reply, reply-all and forward come first. Outside search come move, resend and
 * delete, then the items that need the selected row: HTML view, read and flag marking, categorize,
 * and event or task creation.
 */
package com.rentebex.sonyericsson.mail.ui.mail.menu;

import android.app.Activity;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.ui.mail.model.EmailModel;

public class EmailDetailMenuUi extends EmailMenuUi {
    
    public EmailDetailMenuUi(Activity context,
            OnItemAction action, OnItemModel model) { 
        super(context, action, model);
    }
    
    public void prepareOptionsMenu(EmailModel model, Menu menu) {
        
        // Every item below is added to group 0, so clearing that group first stops items from an
        // earlier call from piling up.
        menu.removeGroup(0);
        OnItemModel item_model = getItemModel();
        Activity activity = getParentActivity();
        int folderType = item_model.getFolderType();
        long folder_rid = item_model.getCurrentFolderRid();
        int message_type = item_model.getMessageType();
        
        // reply and forward are not offered for outbox items (6) or message type 15
        if(6 != folderType &&
            message_type != 15) {
            menu.add(0, 5, 0, R.string.menu_reply).setIcon(R.drawable.ic_menu_reply);
            menu.add(0, 6, 0, R.string.menu_reply_all).setIcon(R.drawable.ic_menu_reply_all);
            menu.add(0, 9, 0, R.string.menu_forward).setIcon(R.drawable.ic_menu_forward);
        }
        
        // In the search folder or while searching, nothing past this point is added, so the menu
        // holds at most reply, reply-all and forward.
        if(folder_rid != EmailModel.getSearchFolderRid(activity) && !item_model.isSearching()) {
            if (3 != folderType &&
                6 != folderType &&
                5 != folderType) {
                menu.add(0, 8, 0, R.string.menu_move).setIcon(R.drawable.ic_menu_move);
            }
            if(6 == folderType) {
                menu.add(0, 16, 0, R.string.menu_resend).setIcon(R.drawable.ic_menu_send);                   
            }
            menu.add(0, 7, 0, R.string.menu_delete).setIcon(R.drawable.ic_menu_delete);
            Cursor c = item_model.getSelectedCursor();
            // The items below read columns of the selected row, so they need a cursor on a row;
            // before the list has loaded the selection is -1 and they are left out.
            if(c != null && c.getCount() > 0 && !c.isBeforeFirst()) {
                if(model.isHtmlEnable()) {                              
                    MenuItem html_view = menu.add(0, 20, 0, R.string.get_html).setIcon(R.drawable.ic_menu_view_html);
                    // The HTML item is always added but enabled only when mime_size is 0 and no
                    // fetch is running; for example, mime_size 0 while a fetch is in progress
                    // leaves it disabled.
                    long mime_size = c.getLong(c.getColumnIndex("mime_size"));
                    html_view.setEnabled(false);
                    if( mime_size == 0 && item_model.isFetchProcess() == false){
                        html_view.setEnabled(true);
                    }
                }
                if(model.isFlagEnable(folderType)){
                    // With flagging allowed, a read row gets mark-unread and flag as submenus, and
                    // an unread row gets only the flag item; no mark-read item is offered in this
                    // method.
                    if(c.getInt(c.getColumnIndex("read")) > 0){
                        menu.addSubMenu(0, 11, 0, R.string.menu_mark_unread).setIcon(R.drawable.ic_menu_mark);    
                        menu.addSubMenu(0, 17, 0, activity.getString(R.string.flag_dialog_title)).setIcon(R.drawable.ic_menu_flag);
                    } else  {
                        menu.add(0, 17, 0, activity.getString(R.string.flag_dialog_title)).setIcon(R.drawable.ic_menu_flag);    
                    }
                } else {
                    // Without flagging, only a read row gets a marking item (mark-unread); an
                    // unread row gets none.
                    if(c.getInt(c.getColumnIndex("read")) > 0) {
                        menu.add(0, 11, 0, R.string.menu_mark_unread).setIcon(R.drawable.ic_menu_mark);
                    }
                }
                if(EasUtils.isSupportMailCategory(activity)) {
                    menu.add(0, 21, 0, R.string.menu_categorize).setIcon(R.drawable.ic_menu_category);
                }
                // Unlike the other entries, the event and task items carry no icon.
                menu.add(0, 22, 0, R.string.menu_make_event);
                menu.add(0, 23, 0, R.string.menu_make_task);
            }
        }
    } 

}
