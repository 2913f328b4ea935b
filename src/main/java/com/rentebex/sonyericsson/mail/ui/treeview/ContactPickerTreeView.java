/*
 * An Activity that lets the user tick Exchange contacts that have an email address and returns
 * them to the caller. onCreate sets the folder and contact queries, builds the list through the
 * base loadData, and wires the FolderListView. Row clicks and checkbox clicks both go through
 * setCheckItem, which keeps folder and contact check states in step. The Add menu item calls save.
 * save formats each checked contact as a quoted name and angle-bracketed address, sorts them and
 * returns them under KEY_EMAIL_ADDR with RESULT_OK. Discard returns RESULT_CANCELED.
 */
package com.rentebex.sonyericsson.mail.ui.treeview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasAddressHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class ContactPickerTreeView extends ContactPickerTreeUI{
    public static final String TAG = ContactPickerTreeView.class.getSimpleName();
    private static final int SAVE_MENU_ID = Menu.FIRST;
    private static final int DISCARD_MENU_ID = Menu.FIRST + 1;

    /**
     * These indexes are positions in mImgResourceList, so each value must match the order
     * drawables are added in onCreate. For example, position 4 is the outbox drawable and position
     * 5 the drafts one.
     */
    public static final int FD_IMG_DEF              = 0;
    public static final int FD_IMG_ALLBOX         = FD_IMG_DEF + 1;
    public static final int FD_IMG_INBOX             = FD_IMG_DEF + 2;
    public static final int FD_IMG_SENT              = FD_IMG_DEF + 3;
    public static final int FD_IMG_DRAFTS             = FD_IMG_DEF + 5;
    public static final int FD_IMG_OUTBOX       = FD_IMG_DEF + 4;
    public static final int FD_IMG_TRASH             = FD_IMG_DEF + 6;
    public static final int FD_IMG_DELETED          = FD_IMG_DEF + 7;
    public static final int FD_IMG_SYNC_DEF           = FD_IMG_DEF + 8;
    public static final int FD_IMG_SYNC_INBOX          = FD_IMG_DEF + 9;
    public static final int FD_IMG_SYNC_SENT           = FD_IMG_DEF + 10;
    public static final int FD_IMG_CONTACT          = FD_IMG_DEF + 11;

    public static final String KEY_EMAIL_ADDR = "email_addr";
    public static final String FILTER_EMAIL = "filter_email";

    /**
     * FILTER_EMAIL defaults to true, so the picker's empty message is used unless the caller
     * passes false explicitly. The inflated view is added over the whole content and registered as
     * the list's empty view.
     */
    public void setEmptyViewSetting(){
        Intent intent = getIntent();
        String emptyTitle = getString(R.string.empty_contact_picker);
        if (intent != null && !intent.getBooleanExtra(FILTER_EMAIL, true)) {
            emptyTitle = getString(R.string.empty_contacts);
        }

        View empty_view = LayoutInflater.from(this).inflate(R.layout.empty_contacts, null);
        if (empty_view != null)
        {
            TextView view = (TextView) empty_view.findViewById(R.id.empty_title);
            if (view != null)
            {
                view.setText(emptyTitle);
            }
        }
        addContentView(empty_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mflv.setEmptyView(empty_view);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.exchange_contacts_picker_title);
        setContentView(R.layout.foldertree_multi_list);
        // The order matters: the base loadData reads the folder name by position 1, which is
        // display_name here.
        mProjection = new String[]{"_id", "display_name", "folder_type", "unread_count", "auto_sync", "star_mark", "folder_id"};
       
        mFilterClause = getIntent().getStringExtra(KEY_FILTER_CLAUSE);
        if (TextUtils.isEmpty(mFilterClause)) {
            // loadData binds exactly one argument to this placeholder. A caller-supplied
            // KEY_FILTER_CLAUSE must therefore not add placeholders of its own.
            mFilterClause = "folder_id <> ?";   // Will not show exchange 'other Contacts' folder
        } else {
            mFilterClause = "(" + mFilterClause + ") AND folder_id <> ?";   // Will not show exchange 'other Contacts' folder
        }
        mOrderBy = "display_name COLLATE NOCASE ASC" ;

        mSubProjection = new String[]{"_id", "folder_id", "item_id", "file_as", "email1","email2","email3"};
        // Only contacts with at least one non-empty email column are queried. This matches the
        // fallback in contactLoadData.
        mSubFilterClause = "(LENGTH(" + "email1"+ ") > 0)" +
                " OR (LENGTH(" + "email2" + ") > 0)" +
                " OR (LENGTH(" + "email3" + ") > 0)";
        mSubOrderBy = "file_as COLLATE NOCASE ASC";

        mflv = (FolderListView)findViewById(android.R.id.list);
        // for empty view setting
        setEmptyViewSetting();

        loadData();
        // With no items the method returns before init, listeners and the image list are set up.
        if (mItems.isEmpty()){
            Log.v(TAG, "empty data");
            return;
        }

        mflv.setExpandDefault(false);       // Display all nodes from the beginning or not
        mflv.setFolderDepthPadding(0);
        mflv.setHiddenSubExIcon(false);
        mflv.setHiddenFolderImg(true);

        // The third argument is used for the inflater package name
        mflv.init(this, mItems, "com.rentebex.sonyericsson.mail", R.layout.foldertree_contact_item,
             R.layout.foldertree_contact_sub_item);
        mflv.setItemClickListener(onItemClick);
        mflv.setSubWidgetEventCallBack(callback);
        // Folder images, indexed by folder_img_idx
        mImgResourceList = new ArrayList<Integer>();
        // The order here defines the FD_IMG_* indexes: entry 0 is the default folder image, and
        // entry 11 is the contacts image.
        mImgResourceList.add(R.drawable.ic_list_contacts_folder);
        mImgResourceList.add(R.drawable.ic_list_mail_all_synced);
        mImgResourceList.add(R.drawable.ic_list_mail_inbox);
        mImgResourceList.add(R.drawable.ic_list_mail_sent_items);
        mImgResourceList.add(R.drawable.ic_list_mail_outbox);
        mImgResourceList.add(R.drawable.ic_list_mail_drafts);
        mImgResourceList.add(R.drawable.ic_list_mail_folder);
        mImgResourceList.add(R.drawable.ic_list_mail_deleted_items);
        mImgResourceList.add(R.drawable.ic_list_mail_folder_synced);
        mImgResourceList.add(R.drawable.ic_list_mail_inbox_synced);
        mImgResourceList.add(R.drawable.ic_list_mail_outbox_synced);
        mImgResourceList.add(R.drawable.ic_menu_my_contacts);
        mflv.setFolderImgList(this, mImgResourceList);
    }

    /**
     * Binds one row. Contact rows show the file_as name and address, and folder rows show the
     * folder name. The checkbox mirrors the list's check state, and tapping it takes the same path
     * as a row click.
     */
    private FolderListView.SubWidgetCallBack callback = new FolderListView.SubWidgetCallBack() {

        @Override
        public void SubWidgetGetView(final int pos, View convertView, ViewGroup parent) {

            TextView folderName = (TextView) convertView.findViewById(R.id.folder_name);
            TextView contactName = (TextView) convertView.findViewById(R.id.contact_name);
            TextView mailAddress = (TextView) convertView.findViewById(R.id.mail_address);
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.widget1);
            FolderItem item = (FolderItem) mflv.getItem(pos);
            cb.setVisibility(View.VISIBLE);
            cb.setChecked(mflv.isCheckItem(pos));
            cb.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    setCheckItem(pos);
                }
            });

            // A non-zero parent id together with ITEM_TYPE_ITEM identifies a contact row, so the
            // cast to SubFolderItem holds.
            if (item.getParentID() != 0 && item.item_type == ITEM_TYPE_ITEM){
                folderName.setVisibility(View.GONE);
                SubFolderItem subitem = (SubFolderItem) mflv.getItem(pos);
                String tempStr = subitem.file_as;
                if (contactName != null && !TextUtils.isEmpty(tempStr)){
                    contactName.setVisibility(View.VISIBLE);
                    contactName.setText(tempStr);
                } else{
                    contactName.setVisibility(View.GONE);
                }
                tempStr = subitem.mail_address;
                if (mailAddress != null && !TextUtils.isEmpty(tempStr)) {
                    mailAddress.setVisibility(View.VISIBLE);
                    mailAddress.setText(tempStr);
                } else{
                    mailAddress.setVisibility(View.GONE);
                }
                cb.setEnabled(true);
            } else{
                folderName.setVisibility(View.VISIBLE);
                mailAddress.setVisibility(View.GONE);
                contactName.setVisibility(View.GONE);
                // A folder with no children gets a disabled checkbox, since setCheckItem does
                // nothing for it.
                if (item.item_type == ContactPickerTreeUI.ITEM_TYPE_FOLDER && !item.getHasChild()){
                    cb.setEnabled(false);
                } else{
                    cb.setEnabled(true);
                }
            }

        }};

    private FolderListView.ItemClickListener onItemClick = new FolderListView.ItemClickListener() {
        @Override
        public void click(int pos) {
            setCheckItem(pos);
        }
    };

    /**
     * For a folder with children, the folder's state is flipped and it is expanded so its contacts
     * occupy the following positions. Each following position whose parent id equals the folder id
     * is then given the same state, and the walk stops at the first other item or at null.
     * Unchecking also collapses the folder. For a contact, unchecking also unchecks its folder.
     * Checking ticks the folder once no sibling is left unchecked: with 3 contacts and 2 already
     * ticked, ticking the third ticks the folder.
     */
    public void setCheckItem(int pos){
        FolderItem item = (FolderItem) mflv.getItem(pos);
        boolean bcheck = mflv.isCheckItem(pos);
        if (item.item_type == ContactPickerTreeUI.ITEM_TYPE_FOLDER){
            if (mflv.isHasChild(pos)){
                mflv.setCheckItem(pos, !bcheck);
                mflv.expandFolder(pos);
                int subPos = pos;
                FolderItem subitem = null;
                while ((subitem = (FolderItem) mflv.getItem(++subPos)) != null) {
                    if (item.getID() == subitem.getParentID()){
                        mflv.setCheckItem(subPos, !bcheck);
                    } else{
                        break;
                    }
                }
                if (bcheck){
                    mflv.collapseFolder(pos);
                }
            }
        } else{
            mflv.setCheckItem(pos, !bcheck);
            if (bcheck){
                // Unchecking a contact also unchecks its folder
                FolderItem uncheckitem = (FolderItem) mflv.getItem(pos);
                long uncheckitem_pid = uncheckitem.parent_id;
                int uncheck_parent_item_pos = getParentItemPos(uncheckitem_pid);
                if (uncheck_parent_item_pos != -1){
                    mflv.setCheckItem(uncheck_parent_item_pos, !bcheck);
                }
            } else {
                // The folder is checked once all its contacts are checked
                FolderItem checkitem = (FolderItem) mflv.getItem(pos);
                long checkitem_pid = checkitem.parent_id;
                if (!isUnCheckSiblingItem(checkitem_pid)){
                    int uncheck_parent_item_pos = getParentItemPos(checkitem_pid);
                    if (uncheck_parent_item_pos != -1){
                        mflv.setCheckItem(uncheck_parent_item_pos, !bcheck);
                    }
                }
            }
        }
        mflv.notifyDataSetChanged();
    }

    /**
     * Returns true at the first item under pid that is checked, scanning the list's getCount
     * positions.
     */
    private boolean isCheckSiblingItem(long pid){
        boolean bHasCheckedSiblingItem = false;
        int size = mflv.getCount();
        for (int i = 0; i < size; i++){
            FolderItem item = (FolderItem) mflv.getItem(i);
            if(item.parent_id == pid){
                if (item.multi_checked){
                    bHasCheckedSiblingItem = true;
                    break;
                }
            }
        }
        return bHasCheckedSiblingItem;
    }

    /**
     * Returns true at the first item under pid that is still unchecked, scanning the list's
     * getCount positions.
     */
    private boolean isUnCheckSiblingItem(long pid){
        boolean bHasUnCheckedSiblingItem = false;
        int size = mflv.getCount();
        for (int i = 0; i < size; i++){
            FolderItem item = (FolderItem) mflv.getItem(i);
            if(item.parent_id == pid){
                if (!item.multi_checked){
                    bHasUnCheckedSiblingItem = true;
                    break;
                }
            }
        }
        return bHasUnCheckedSiblingItem;
    }

    /**
     * Linear search for the item whose id equals pid. Returns -1 if none is found.
     */
    private int getParentItemPos(long pid){
        int position = -1;
        int size = mflv.getCount();
        for (int i = 0; i < size; i++){
            FolderItem item = (FolderItem) mflv.getItem(i);
            if(item.id == pid){
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public void specialItemAdd(Vector<FolderItem> itemList) {
        // do nothing for 'Contact picker' folder tree
    }

    @Override
    public void specialItemValueAdd(FolderItem folderItem) {
        // do nothing for 'Contact picker' folder tree
    }

    /**
     * Maps folder_type to an FD_IMG_* index, using the synced variant for inbox, sent and other
     * folders when multi_checked is set. For example, sent items (5) unchecked gives FD_IMG_SENT,
     * which is 3. Contact items carry type -1 and arrive unchecked, so they get FD_IMG_DEF, which
     * is 0.
     */
    @Override
    public int getFolderImgIdx(FolderItem folderItem) {
        int ret = 0;
        switch(folderItem.type)
        {
        case 2:     // inbox
            if (folderItem.multi_checked)
            {
                ret = (FD_IMG_SYNC_INBOX);
            } else
            {
                ret = (FD_IMG_INBOX);
            }
            break;
        case 3:     // drafts
            ret = (FD_IMG_DRAFTS);
            break;
        case 6:     // outbox
            ret = (FD_IMG_OUTBOX);
            break;

        case 5:     // sent items
            if (folderItem.multi_checked)
            {
                ret = (FD_IMG_SYNC_SENT);
            } else
            {
                ret = FD_IMG_SENT;
            }
            break;
        case 4:     // deleted items
            ret = FD_IMG_DELETED;
            break;
        case 9:     // contacts
            ret = FD_IMG_CONTACT;
            break;
        default:
            if (folderItem.multi_checked)
            {
                ret = (FD_IMG_SYNC_DEF);
            } else
            {
                ret = (FD_IMG_DEF);   // custom folder
            }
            break;
        }
        return ret;
    }

    @Override
    public boolean isExtraCondition(int type) {
        return false;
    }

    @Override
    public void refrashAdapter() {
        mflv.refreshFolder(this, mItems);
    }

    /**
     * Scans the whole list, including items hidden under collapsed folders. Only contact items
     * count, so checked folders alone do not enable Add.
     */
    private boolean hasCheckedItems(){
        boolean bHasCheckedItem = false;
        int size = mflv.getCountAtAllList();
        for (int i = 0; i < size; i++){
            FolderItem item = (FolderItem) mflv.getItemAtAllList(i);
            if(item.item_type == ITEM_TYPE_ITEM)
            {
                if (item.multi_checked){
                    bHasCheckedItem = true;
                    break;
                }
            }
        }
        return bHasCheckedItem;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Menu.NONE is group 0, so this removes the items added on the previous call and stops
        // them from piling up each time the menu is prepared.
        menu.removeGroup(0);
        MenuItem addMenu = menu.add(Menu.NONE, SAVE_MENU_ID, Menu.NONE, R.string.menu_add)   // add
                          .setIcon(R.drawable.ic_menu_add);
        if (hasCheckedItems())
            addMenu.setEnabled(true);
        else
            addMenu.setEnabled(false);
        menu.add(Menu.NONE, DISCARD_MENU_ID, Menu.NONE, R.string.menu_discard)    // discard
            .setIcon(R.drawable.ic_menu_discard);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle menu item select
     * @return true for processed menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, including ids not handled here.
        switch (item.getItemId()) {
            case SAVE_MENU_ID: {
                save();
                break;
            }
            case DISCARD_MENU_ID: {
                setResult(Activity.RESULT_CANCELED, null);
                finish();
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Walks the whole list, not just visible rows, so checked contacts in collapsed folders are
     * included. When nothing is usable the result is RESULT_OK with no Intent.
     */
    private void save() {
        ArrayList<String> contacts = new ArrayList<String>();
        int size = mflv.getCountAtAllList();
        for (int i = 0; i < size; i++){
            FolderItem item = (FolderItem) mflv.getItemAtAllList(i);   
            if(item.item_type == ITEM_TYPE_ITEM)
            {
                if (item.multi_checked){
                    String address = parseNameMail(item.name, ((SubFolderItem) item).mail_address);
                    if (address != null) {
                        contacts.add(address);
                    }
                }
            }
         }
        if(contacts.size() > 0){
            Intent intent = new Intent();
            // Strings are sorted as whole text, so entries are ordered by their leading quoted
            // name, and unnamed ones start with the angle bracket.
            Collections.sort(contacts);
            intent.putStringArrayListExtra(KEY_EMAIL_ADDR, contacts);
            setResult(Activity.RESULT_OK, intent);
        } else{
            setResult(Activity.RESULT_OK, null);
        }
        finish();
    }

    /**
     * Returns null when the checked address is empty, and save skips that contact. Without a
     * display name the result is just the address in angle brackets. Otherwise the name is wrapped
     * in double quotes and placed directly before the bracketed address, with no space between
     * them.
     */
    private String parseNameMail(String displayname, String emailaddress) {
        String address_name = null;
        String strPreEmail = EasAddressHelper.preVaildRfc822EmailCheck(emailaddress);
        if (TextUtils.isEmpty(displayname)) {
            if(!TextUtils.isEmpty(strPreEmail)) {
                address_name = "<" + strPreEmail + ">";
            }
        } else if (!TextUtils.isEmpty(strPreEmail)) {
            address_name = "\"" + displayname + "\"" + "<" + strPreEmail + ">";
        }
        return address_name;
    }

}
