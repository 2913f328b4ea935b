/*
 * Drives the options-menu actions of a mail screen. doMenuAction turns a menu item id into one of
 * four things: starting an Activity, sending a request to the sync service, calling EmailModel, or
 * showing a confirmation dialog. The host screen supplies an OnItemModel, which reports the
 * current selection, and an OnItemAction, which refreshes the screen or switches its mode after a
 * change. Only one AlertDialog is held in mAlertDlg, and showAlertDlg dismisses the previous one
 * before building the next. A move takes two steps: goMoveItem starts the folder picker for a
 * result, and the host must pass that result to onActivityResult, which performs the move.
 */
package com.rentebex.sonyericsson.mail.ui.mail.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.calendar.EditEvent;
import com.rentebex.sonyericsson.mail.ui.common.CategorySettingDialog;
import com.rentebex.sonyericsson.mail.ui.mail.Composer;
import com.rentebex.sonyericsson.mail.ui.mail.FlagsHelper;
import com.rentebex.sonyericsson.mail.ui.mail.SettingsActivity;
import com.rentebex.sonyericsson.mail.ui.mail.model.EmailModel;
import com.rentebex.sonyericsson.mail.ui.tasks.TasksEditActivity;
import com.rentebex.sonyericsson.mail.ui.treeview.MoveTabFolderActivity;

import java.util.List;

/**
 * Subclasses supply prepareOptionsMenu to decide which items appear; everything that happens after
 * an item is chosen is shared here.
 */
public abstract class EmailMenuUi {
    private static final String TAG =
        EmailMenuUi.class.getSimpleName();

    /**
     * Menu Dialog.
     */
    public static final int DIALOG_FLAG = 0;
    /**
     * These ids pick the branch in showAlertDlg; goDeleteItem passes DIALOG_SINGLE_DELETE or
     * DIALOG_MULTI_DELETE through unchanged as delAndMoveType.
     */
    public static final int DIALOG_ENABLE_SYNC = 1;
    public static final int DIALOG_SINGLE_DELETE = 3;
    public static final int DIALOG_MULTI_DELETE = 4;
    public static final int DIALOG_SEARCH_INPUT_FAULT = 5;
    public static final int DIALOG_SEARCH_SELECT = 6;

    /**
     * Menu Request.
     */
    public static final int REQUEST_MOVE_FOLDER_CODE = 0;

    public static final int VIEW_MODE_LIST = 0;
    public static final int VIEW_MODE_EDIT = 1;

    /**
     * Menu Item.
     */
    public static final int MENU_ITEM_NEW_MESSAGE = 1;
    /**
     * doMenuAction matches these ids; an id with no case falls to the empty default and is still
     * reported as handled.
     */
    public static final int MENU_ITEM_SYNC        = 2;
    public static final int MENU_ITEM_CHANGE_FOLDER = 3;
    public static final int MENU_ITEM_SETTINGS    = 4;
    public static final int MENU_ITEM_REPLY       = 5;
    public static final int MENU_ITEM_REPLY_ALL   = 6;
    public static final int MENU_ITEM_SINGLE_DELETE   = 7;
    public static final int MENU_ITEM_SINGLE_MOVE = 8;
    public static final int MENU_ITEM_FORWARD     = 9;
    public static final int MENU_ITEM_READ        = 10;
    public static final int MENU_ITEM_UNREAD      = 11;
    public static final int MENU_ITEM_EDIT        = 12;
    public static final int MENU_ITEM_MULTI_DEL   = 13;
    public static final int MENU_ITEM_MULTI_MOVE  = 14;
    public static final int MENU_ITEM_SEARCH      = 15;
    public static final int MENU_ITEM_RESEND      = 16;
    public static final int MENU_ITEM_FLAG        = 17;
    public static final int MENU_ITEM_DELETE      = 18;
    public static final int MENU_ITEM_MOVE        = 19;
    public static final int MENU_ITEM_HTML        = 20;
    public static final int MENU_ITEM_CATEGORY    = 21;
    public static final int MENU_ITEM_MAKE_EVENT  = 22;
    public static final int MENU_ITEM_MAKE_TASK   = 23;

    /**
     * the menu DialogInterface.
     */
    private AlertDialog mAlertDlg;
    /**
     * Rebuilt each time the flag dialog is built, because its entries depend on the message's
     * current flag status; the click listener indexes into it with the clicked position.
     */
    private String[] mFlagMenuItems;

    /**
     * Serves as the context for every intent, dialog and toast, and as the activity that calls
     * startActivityForResult, so the folder picker's result arrives in that activity.
     */
    private final Activity mParentActivity;
    private OnItemAction mAction;
    private OnItemModel mModel;

    /**
     * Callbacks into the host screen. Methods here call them after changing data so the list,
     * title and mode stay in step; resend passes REASON_RESEND to runOutAt.
     */
    public interface OnItemAction {
        static final int REASON_NO_EXIST_FOLDER = 0;
        static final int REASON_RESEND = 1;

        boolean refreshUi();
        void lightRefreshUi();
        void refreshByItemChange(Intent intent);
        void refreshFetchButton(long itemRowId);
        boolean updateTitle();
        void flowTitle();
        void goListMode();
        void goEditMode();
        void goSearchMode();
        void goDeleteMode();
        void goMoveMode();
        void runOutAt(int reason);
    }

    /**
     * Read again at each action rather than cached, so every menu choice sees the host's selection
     * as it is at that moment.
     */
    public interface OnItemModel {
        long getSelecteItemId();
        Cursor getSelectedCursor();
        int getFolderType();
        long getCurrentFolderRid();
        List<Long> getCheckedItemId();
        int getMessageType();
        boolean isEmptyListView();
        boolean isFetchProcess();
        boolean isSearching();
        boolean isAskDelete();
        boolean isDontSyncOnServer();
        void setToNormalScreenMode();
    }


    /**
     * mAlertDlg starts as null, so the first dismissAlertDlg call does nothing.
     */
    public EmailMenuUi(final Activity context,
            final OnItemAction action, final OnItemModel model) {
        super();
        mParentActivity = context;
        mAction = action;
        mModel = model;
        mAlertDlg = null;
    }

    /**
     * Returns true when the cursor is non-null and not positioned before its first row; callers
     * read columns only when it returns true.
     */
    private boolean invalidateCursor(final Cursor c) {
        return c != null && !c.isBeforeFirst();
    }

    /**
     * The row ids travel inside a Bundle under KEY_SHARED_DATA. onActivityResult reads them back
     * from the result intent under the same keys, together with FolderRowId as the target folder.
     * REQUEST_MOVE_FOLDER_CODE selects that branch there.
     */
    public void goMoveItem(final long[] selectedRids, long currentFolderRid) {
        Intent intent = new Intent(mParentActivity,
                MoveTabFolderActivity.class);

        intent.putExtra("FILTER_CLAUSE", "folder_kind=2 OR folder_kind=1");
        // Gives the picker the folder the messages are in now.
        intent.putExtra("FolderRowId", currentFolderRid);

        Bundle shareData = new Bundle();
        shareData.putLongArray("ItemRowIds", selectedRids);
        intent.putExtra("KEY_SHARED_DATA", shareData);
        mParentActivity.startActivityForResult(intent, REQUEST_MOVE_FOLDER_CODE);
    }

    /**
     * Opens Composer in reply mode for the message at the selected cursor row; does nothing when
     * the cursor check fails.
     */
    public void goReply(OnItemAction action, OnItemModel model) {
        Cursor c = model.getSelectedCursor();
        if (invalidateCursor(c)) {
            Intent i = new Intent(mParentActivity,
                    com.rentebex.sonyericsson.mail.ui.mail.Composer.class);
            i.setAction(Composer.ACTION_REPLY);
            i.putExtra("original_rid", c.getLong(c.getColumnIndexOrThrow("_id")));
            i.putExtra("Subject", c.getString(c.getColumnIndex("subject")));

            // The reply-to address is looked up by row id, and the To extra is added only when it
            // is non-empty, so otherwise Composer receives no To extra at all.
            String replyto = EmailModel.getReplyTo(mParentActivity,
                    c.getLong(c.getColumnIndexOrThrow("_id")));
            if (replyto != null && replyto.length() > 0) {
                i.putExtra("To", replyto);
            }
            mParentActivity.startActivity(i);
        }
    }

    /**
     * Reply-all copies the original To and Cc lists from the cursor and sends the reply-to address
     * as the From extra.
     */
    public void goReplyAll(OnItemAction action, OnItemModel model) {

        Cursor c = model.getSelectedCursor();
        if (invalidateCursor(c)) {
            Intent i = new Intent(mParentActivity,
                    com.rentebex.sonyericsson.mail.ui.mail.Composer.class);
            i.setAction(Composer.ACTION_REPLY_ALL);
            i.putExtra("To", c.getString(c.getColumnIndexOrThrow("to_message")));
            // The reply-to result is passed as it is, with no null or empty check, unlike goReply.
            i.putExtra("From", EmailModel.getReplyTo(mParentActivity,
                    c.getLong(c.getColumnIndexOrThrow("_id"))));
            i.putExtra("Cc", c.getString(c.getColumnIndexOrThrow("cc")));
            i.putExtra("Subject", c.getString(c.getColumnIndexOrThrow("subject")));
            i.putExtra("original_rid", c.getLong(c.getColumnIndexOrThrow("_id")));
            mParentActivity.startActivity(i);
        }
    }

    /**
     * Forward passes only the subject, row id and importance; the recipients are left for the user
     * to enter.
     */
    public void goForward(OnItemAction action, OnItemModel model) {

        Cursor c = model.getSelectedCursor();
        if (invalidateCursor(c)) {
            Intent i = new Intent(mParentActivity,
                    com.rentebex.sonyericsson.mail.ui.mail.Composer.class);
            i.setAction(Composer.ACTION_FORWARD);
            i.putExtra("Subject", c.getString(c.getColumnIndexOrThrow("subject")));
            i.putExtra("original_rid", c.getLong(c.getColumnIndexOrThrow("_id")));
            i.putExtra("importance", c.getString(c.getColumnIndexOrThrow("importance")));
            mParentActivity.startActivity(i);
        }
    }

    /**
     * A row id of -1 means no selection, and nothing is done. isDontSyncOnServer chooses the
     * local-only variant of the mark. After the mark, the title is updated, then flowTitle runs,
     * then the UI is refreshed.
     */
    public void goReadMark(OnItemAction action, OnItemModel model, boolean readed) {
        long itemRowId = model.getSelecteItemId();
        if (invalidateId(itemRowId)) {
            if(model.isDontSyncOnServer()) {
                EmailModel
                    .messageMarkReadDontSyncOnServer(
                        mParentActivity.getApplicationContext(),
                        itemRowId, readed);
            } else {
                EmailModel
                .messageMarkRead(
                    mParentActivity.getApplicationContext(),
                    itemRowId, readed);
            }
            action.updateTitle();
            action.flowTitle();
            action.refreshUi();
        }
    }

    /**
     * Returns true for any id other than -1, so -1 is the only value treated as no selection.
     */
    private boolean invalidateId(long itemRowId) {
        return itemRowId != (long)-1;
    }

    /**
     * Dispatches a menu item id to its action and returns true for every id, including ids with no
     * case.
     */
    public boolean doMenuAction(int item) {

        // Shared by the two multi-selection cases and left null for all others.
        List<Long> checkItems = null;

        switch (item) {
        case MENU_ITEM_NEW_MESSAGE:
            Intent i_comp = new Intent(mParentActivity, Composer.class)
                    .setAction(Composer.ACTION_NORMAL);
            mParentActivity.startActivity(i_comp);
            break;

        case MENU_ITEM_SYNC:
            goToSync(mAction, mModel); // mail sync
            break;

        case MENU_ITEM_CHANGE_FOLDER:
            Intent intentMailChangeFolder =
                new Intent(mParentActivity,
                    com.rentebex.sonyericsson.mail.ui.treeview
                            .ChangeTabFolderActivity.class);
            intentMailChangeFolder.putExtra("FILTER_CLAUSE",
                    "folder_kind=2 OR folder_kind=1");
            mParentActivity.startActivity(intentMailChangeFolder);
            break;
        case MENU_ITEM_SETTINGS:
            Intent i_setting =
                new Intent(mParentActivity, SettingsActivity.class);
            mParentActivity.startActivity(i_setting);
            break;

        case MENU_ITEM_REPLY:
            goReply(mAction, mModel);
            break;

        case MENU_ITEM_REPLY_ALL:
            goReplyAll(mAction, mModel);
            break;

        case MENU_ITEM_SINGLE_DELETE:
            // The single-delete where clause is built from the selected id; for example, row 42
            // gives "_id=42".
            long itemRowId2 = mModel.getSelecteItemId();
            goDeleteItem(mAction, mModel, DIALOG_SINGLE_DELETE,
                    "_id=" + itemRowId2);
            break;

        case MENU_ITEM_SINGLE_MOVE:
            // Wraps the one selected id in a one-element array, so single and multi move share
            // goMoveItem.
            goMoveItem(new long[]{ mModel.getSelecteItemId() }, mModel.getCurrentFolderRid());
            break;

        case MENU_ITEM_FORWARD:
            goForward(mAction, mModel);
            break;

        case MENU_ITEM_READ:
            goReadMark(mAction, mModel, true);
            break;

        case MENU_ITEM_UNREAD:
            goReadMark(mAction, mModel, false);
            break;

        case MENU_ITEM_EDIT:
            mAction.goEditMode();
            break;

        case MENU_ITEM_MULTI_DEL:
            // A null checked list skips the delete entirely; otherwise UiUtils turns the ids into
            // the where clause that goDeleteItem uses.
            checkItems = mModel.getCheckedItemId();
            if (null != checkItems) {
                String whereClause = UiUtils
                        .getDatabaseWhereClause(UiUtils
                        .changeLongListTolongArray(checkItems));
                goDeleteItem(mAction, mModel, DIALOG_MULTI_DELETE,
                        whereClause);
            }
            break;

        case MENU_ITEM_MULTI_MOVE:
            checkItems = mModel.getCheckedItemId();
            if (null != checkItems) {
                long[] rowIdsToMove =
                    UiUtils.changeLongListTolongArray(checkItems);
                goMoveItem(
                        rowIdsToMove,
                        mModel.getCurrentFolderRid());
            }
            // Runs even when the checked list is null, and it runs right after the picker starts,
            // before onActivityResult has moved anything.
            mAction.goListMode();
            break;
        case MENU_ITEM_SEARCH:
            mAction.goSearchMode();
            break;
        case MENU_ITEM_RESEND:
            long row = mModel.getSelecteItemId();
            // Resends by row id, then tells the host through runOutAt with REASON_RESEND.
            EmailModel.reSendMessages(mParentActivity, row);
            mAction.runOutAt(OnItemAction.REASON_RESEND);
            break;

        case MENU_ITEM_FLAG:
            showAlertDlg(DIALOG_FLAG, mAction, mModel);
            break;

        case MENU_ITEM_DELETE:
            mAction.goDeleteMode();
            break;
        case MENU_ITEM_MOVE:
            mAction.goMoveMode();
            break;
        case MENU_ITEM_HTML:
            // HTML fetch needs a network connection; without one, only a short toast is shown.
            if(!UiUtils.isNetworkAvailable(mParentActivity)) {
                Toast.makeText(mParentActivity, mParentActivity.getString(
                    com.rentebex.sonyericsson.mail.R.string
                    .error_network_disconnect), Toast.LENGTH_SHORT).show();
            }else {
                goFetchHtml(mAction, mModel);
            }
            break;
        case MENU_ITEM_CATEGORY:
            // After a save in the category dialog, a delayed mail sync is requested; OK and Cancel
            // do nothing extra.
            final CategorySettingDialog dialog = new CategorySettingDialog(mParentActivity,
                    1,
                    mModel.getSelecteItemId(), null, true);

            dialog.setOnCategorySettingButtonListener(new CategorySettingDialog.OnCategorySettingButtonListener() {

                @Override
                public void onOK() {
                }

                @Override
                public void onSave(String categoriesString) {
                    // sync to server when category have changed
                    SyncControllerService.requestMailSyncDealyed(mParentActivity);
                }

                @Override
                public void onCancel() {
                }

            });
            dialog.show();
            break;

        case MENU_ITEM_MAKE_EVENT:
            // The calendar folder comes from default preferences, with -1 when it is unset. The
            // event starts now and lasts one hour: a start of 1,000,000 ms gives an end of
            // 4,600,000 ms.
            long calendar_id = PreferenceManager.getDefaultSharedPreferences(mParentActivity)
                    .getLong("preference_current_calendar_folder", -1);
            long startMillis = System.currentTimeMillis();
            long endMillis = startMillis + DateUtils.HOUR_IN_MILLIS;

            Intent intent = new Intent(mParentActivity, EditEvent.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("beginTime", startMillis);
            intent.putExtra("endTime", endMillis);
            intent.putExtra("FolderRowId", calendar_id);
            intent.putExtra("is_make_event", true);
            // Passes the selected mail's row id with the is_make_event flag to the event editor.
            intent.putExtra("make_event_mail_id", mModel.getSelecteItemId());
            mParentActivity.startActivity(intent);
            break;

        case MENU_ITEM_MAKE_TASK:
            // The task folder comes from default preferences, with -1 when it is unset, and is
            // passed with the selected mail id to the task editor.
            long current_task_folder = PreferenceManager.getDefaultSharedPreferences(mParentActivity)
                    .getLong("preference_task_current_folder", -1);

            Intent makeTaskIntent = new Intent(mParentActivity, TasksEditActivity.class);
            makeTaskIntent.putExtra("FolderRowId", current_task_folder);
            makeTaskIntent.putExtra("is_make_task", true);
            makeTaskIntent.putExtra("make_task_mail_id", mModel.getSelecteItemId());
            mParentActivity.startActivity(makeTaskIntent);
            break;

        default:
        }

        return true;
    }

    /**
     * Acts only when the selected row's mime_size column is 0. It requests a fetch for a valid row
     * id, then refreshes the host's fetch button for that id.
     */
    private void goFetchHtml(OnItemAction action, OnItemModel model) {
        Cursor c = model.getSelectedCursor();
        if ((c != null) && !c.isBeforeFirst()) {
            long itemRowId =
                c.getLong(c.getColumnIndexOrThrow("_id"));
            if (c.getLong(c.getColumnIndexOrThrow("mime_size")) == 0) {
                if(itemRowId != -1) {
                    SyncControllerService
                        .requestFetchItem(
                                mParentActivity, itemRowId, true, true);
                }
                mAction.refreshFetchButton(itemRowId);
            }
        }
    }

    /* New Mail Sync. */
    private void goToSync(OnItemAction action, OnItemModel model) {
        // The folder id is read before the network check, and nothing is sent when the network is
        // unavailable.
        long currentFolderRid = model.getCurrentFolderRid();
        if (!UiUtils.isNetworkAvailable(mParentActivity)) {
            Toast.makeText(mParentActivity, mParentActivity.getString(
                com.rentebex.sonyericsson.mail.R.string
                .error_network_disconnect), Toast.LENGTH_SHORT).show();
        } else {
            // -100 stands for the common inbox: sync all mail folders
            if (currentFolderRid == -100L) {
                Intent intentSyncAllFolder = new Intent(
                "com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
                intentSyncAllFolder.putExtra("FolderKind",
                2);
                intentSyncAllFolder.putExtra("RunImmediately", true);
                mParentActivity.startService(intentSyncAllFolder);
            } else {
                Intent intentSyncSelectFolder = new Intent(
                "com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
                intentSyncSelectFolder.putExtra("FolderKind",
                2);
                intentSyncSelectFolder.putExtra("FolderRowId",
                currentFolderRid);
                intentSyncSelectFolder.putExtra("RunImmediately", true);
                mParentActivity.startService(intentSyncSelectFolder);
            }
        }
    }

    /**
     * In a folder of type 4, or when the model asks for confirmation, a dialog is shown. Otherwise
     * the where clause is deleted at once, and a null clause deletes nothing.
     */
    protected void goDeleteItem(OnItemAction action, OnItemModel model, int delAndMoveType, String whereClause) {
        int type = model.getFolderType();

        if (type == 4) {// folder.type_deleted == 4
            showAlertDlg(delAndMoveType, action, model);
        } else if (model.isAskDelete()) {
            showAlertDlg(delAndMoveType, action, model);
        } else {
            if (whereClause != null) {
                EmailModel.messageDelete(mParentActivity, whereClause, null);

                if (model.getFolderType() == 4) {
                    mAlertDlg.setMessage(mParentActivity.getResources()
                            .getString(R.string.forever_delete_message));
                } else if (model.isAskDelete()) {
                    mAlertDlg.setMessage(mParentActivity.getResources()
                            .getString(R.string.message_will_be_deleted));
                }
            }
        }
    }

    /**
     * Clears the reference only when the dialog is showing; a dialog that was created but is not
     * showing stays in mAlertDlg until the next one replaces it.
     */
    private void dismissAlertDlg() {
        if (null != mAlertDlg && mAlertDlg.isShowing()) {
            mAlertDlg.dismiss();
            mAlertDlg = null;
        }
    }

    /**
     * The selected id and folder type are captured when the dialog is built. So the single-delete
     * OK button deletes the message that was selected when the dialog opened, even if the
     * selection changes before it is pressed.
     */
    protected void showAlertDlg(int dlgId, final OnItemAction action, final OnItemModel model) {
        dismissAlertDlg();
        final long itemRowId = model.getSelecteItemId();
        final int folderType = model.getFolderType();
        int msgId = -1;

        switch (dlgId) {
        case DIALOG_ENABLE_SYNC:
            // OK enables sync and starts a sync. The cancel button calls dialog.cancel, which
            // fires the cancel listener. Because the dialog is also cancelable, both that button
            // and the back key finish the host activity.
            msgId = R.string.popup_enter_mailview_with_disabled_sync;

            mAlertDlg = new AlertDialog.Builder(mParentActivity)
            .setTitle(android.R.string.dialog_alert_title)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(msgId)
            .setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                    int which) {
                    // The platform sync setting is turned on before the sync service is started.
                    EasSettings.SyncSettings.setSyncEnablePlatform(
                                mParentActivity,
                            2, true);
                    Intent intentSyncAllFolder = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
                    intentSyncAllFolder.putExtra("FolderKind", 2);
                    mParentActivity.startService(intentSyncAllFolder);
                }
            })
            .setCancelable(true)
            .setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                    int which) {
                    dialog.cancel();
                }
            })
            .create();
            // This listener runs on every cancel path, so declining to enable sync always closes
            // the parent activity.
            mAlertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    mParentActivity.finish();
                }
            });
            break;

        case DIALOG_SINGLE_DELETE:
            mAlertDlg = new AlertDialog.Builder(mParentActivity)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.menu_delete)
            .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    final long itemId = itemRowId;

                    // Leaves normal screen mode before deleting; updateTitle is called only when
                    // refreshUi returns true.
                    if (itemId != Long.MIN_VALUE) {
                        model.setToNormalScreenMode();
                        String whereClause = "_id=" + itemId;
                        if (EmailModel
                        .messageDelete(mParentActivity,
                                whereClause, null)) {
                            if (action.refreshUi()) {
                                action.updateTitle();
                            }
                        }
                    }
                }
            })
            .setNegativeButton(
                    android.R.string.cancel, null).create();
            // Folder type 4 gets the forever-delete text, otherwise ask-delete gets the
            // will-be-deleted text; in any other case the dialog has a title but no message.
            if (model.getFolderType() == 4) {
                mAlertDlg.setMessage(mParentActivity.getResources()
                        .getString(R.string.forever_delete_message));
            } else if (model.isAskDelete()) {
                mAlertDlg.setMessage(mParentActivity.getResources()
                        .getString(R.string.message_will_be_deleted));
            }
            break;
        case DIALOG_MULTI_DELETE:
            // The checked ids are captured at build time. On OK the where clause is rebuilt from
            // that list, an empty clause skips the delete, and list mode is entered whether or not
            // anything was deleted.
            final List<Long> checkItems = model.getCheckedItemId();

            mAlertDlg = new AlertDialog.Builder(mParentActivity)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.menu_delete)
            .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String whereClause = UiUtils.getDatabaseWhereClause(UiUtils.changeLongListTolongArray(checkItems));

                    if (!TextUtils.isEmpty(whereClause)) {
                        if (EmailModel.messageDelete(
                        mParentActivity, whereClause, null)) {
                            mAction.refreshUi();
                        }
                    }
                    mAction.goListMode();
                }
            })
            .setNegativeButton(
                    android.R.string.cancel, null).create();
            // The text becomes plural when more than one item is checked; for example, 3 checked
            // items give the plural text and 1 gives the singular.
            if (folderType == EasConstants.FolderTypes.DEFAULT_DELETED) {
                if (checkItems.size() > 1) {
                    mAlertDlg.setMessage(mParentActivity.getResources()
                            .getString(
                                    R.string.forever_delete_messages));
                } else {
                    mAlertDlg.setMessage(mParentActivity.getResources()
                            .getString(
                            R.string.forever_delete_message));
                }
            } else if (model.isAskDelete()) {
                if (checkItems.size() > 1) {
                    mAlertDlg.setMessage(mParentActivity.getResources()
                            .getString(
                                    R.string.messages_will_be_deleted));
                } else {
                    mAlertDlg.setMessage(mParentActivity.getResources()
                            .getString(
                                    R.string.message_will_be_deleted));
                }
            }
            break;

        case DIALOG_FLAG:
            // The flag status picks two choices: 1 gives Set and Clear, 0 gives Set and Complete,
            // 2 gives Complete and Clear, and any other value gives the same choices as 0.
            int state = EmailModel.getFlagStatus(
                    mParentActivity,itemRowId);
            switch (state) {
            case 1:
                mFlagMenuItems = new String[] {
                        mParentActivity.getString(R.string.flag_set),
                        mParentActivity
                                .getString(R.string.flag_clear), };
                break;
            case 0:
                mFlagMenuItems = new String[] {
                        mParentActivity.getString(R.string.flag_set),
                        mParentActivity
                                .getString(R.string.flag_complete), };
                break;
            case 2:
                mFlagMenuItems = new String[] {
                        mParentActivity
                                .getString(R.string.flag_complete),
                        mParentActivity
                                .getString(R.string.flag_clear), };
                break;
            default:
                mFlagMenuItems = new String[] {
                        mParentActivity.getString(R.string.flag_set),
                        mParentActivity
                                .getString(R.string.flag_complete), };
            }

            mAlertDlg = new AlertDialog.Builder(mParentActivity)
                    .setTitle(
                            mParentActivity
                                    .getString(R.string.flag_dialog_title))
                    .setItems(mFlagMenuItems,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    Cursor messageCursor = model.getSelectedCursor();

                                    // The clicked entry is matched by comparing its label text
                                    // with each string resource, so the three labels must stay
                                    // distinct. The cursor is read at click time, not when the
                                    // dialog was built.
                                    if (mFlagMenuItems[which]
                                    .compareTo(mParentActivity
                                                    .getString(R.string.flag_set)) == 0) {
                                        FlagsHelper.flagSet(mParentActivity, messageCursor);//flag set
                                    } else if (mFlagMenuItems[which]
                                            .compareTo(mParentActivity
                                                    .getString(R.string.flag_complete)) == 0) {
                                        FlagsHelper.flagChangeToComplete(mParentActivity, messageCursor);// flag complete
                                    } else if (mFlagMenuItems[which]
                                            .compareTo(mParentActivity
                                                    .getString(R.string.flag_clear)) == 0) {
                                        FlagsHelper.flagClear(mParentActivity, messageCursor);// flag clear
                                    }

                                    // After any flag change, the UI and title are refreshed and a
                                    // delayed mail sync is requested to send the change.
                                    action.refreshUi();
                                    action.flowTitle();
                                    SyncControllerService.requestMailSyncDealyed(mParentActivity);
                                }
                            }).create();
            break;

        case DIALOG_SEARCH_SELECT:
            break;
        case DIALOG_SEARCH_INPUT_FAULT:
            mAlertDlg = new AlertDialog.Builder(mParentActivity)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.search_input_fault_title)
            .setMessage(R.string.search_input_fault_message)
            .setPositiveButton(android.R.string.ok, null).create();
            break;

        default:
        }
        // Shows whichever dialog the selected branch built.
        mAlertDlg.show();
    }

    /**
     * Receives only the request code and data, so the host must forward its own onActivityResult
     * here. A missing FolderRowId becomes -1, and a null or empty id array moves nothing.
     */
    public void onActivityResult(int requestCode, Intent data) {
        switch (requestCode) {
        case REQUEST_MOVE_FOLDER_CODE:
            if (null != data) {
                // folder to present where all mail will move
                long toFolderRowId = data.getLongExtra("FolderRowId", -1);

                // to get the rowIds of the mails to move
                Bundle results = data.getBundleExtra("KEY_SHARED_DATA");
                if (null != results) {
                    long[] rowIds = results.getLongArray("ItemRowIds");
                    if (rowIds != null && rowIds.length > 0) {
                        EmailModel.messagesMove(mParentActivity, rowIds, toFolderRowId);
                    }
                }
            }

            break;

        default:
        }
    }

    /**
     * Subclasses add or show the menu items that fit the given model and current state.
     */
    public abstract void prepareOptionsMenu(EmailModel emailModel, Menu menu);

    /**
     * Lets subclasses reach the callbacks, model and activity passed to the constructor.
     */
    protected OnItemAction getItemAction() {
        return mAction;
    }

    protected OnItemModel getItemModel() {
        return mModel;
    }

    protected Activity getParentActivity() {
        return mParentActivity;
    }

    /**
     * Show Alert Dialog to enable sync.
     * */
    public void showEnableSyncAlertDlg() {
        // Uses the stored model and callbacks. Cancelling this dialog finishes the parent
        // activity.
        OnItemModel model = getItemModel();
        OnItemAction action = getItemAction();
        showAlertDlg(DIALOG_ENABLE_SYNC, action, model);
    }
}
