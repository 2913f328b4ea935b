/*
 * Runs the mail screen as one activity that switches between four modes: a message list, a
 * single-message pager, a multi-select edit list and a search list. All four read from one cursor
 * loader over the messages provider. Menu and key actions either start other activities (composer,
 * folder pickers, event and task editors) or ask SyncControllerService to read, move, sync, send
 * or fetch items, then refresh the list and the title. The service reports progress through
 * broadcasts; the receiver built in registerIntentFilter routes them to handlers that update the
 * pager, the search state or requery the list. Shared fields such as mCurrentFolderRid,
 * mPreviousFolderRid, mFolderType and mViewMode tie this together; after onCreate only switchView
 * assigns mViewMode. onPause saves folder and mode to preferences and onResume reads them back,
 * while a background HandlerThread takes database work off the UI thread.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.engine.SearchMailboxJob;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.calendar.EditEvent;
import com.rentebex.sonyericsson.mail.ui.common.CategorySettingDialog;
import com.rentebex.sonyericsson.mail.ui.common.FilterSelectDialog;
import com.rentebex.sonyericsson.mail.ui.tasks.TasksEditActivity;
import com.rentebex.sonyericsson.mail.ui.treeview.ChangeTabFolderActivity;
import com.rentebex.sonyericsson.mail.ui.treeview.MoveTabFolderActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import junit.framework.Assert;

public class MainView extends AbstractMailActivity {
    /**
     * Mode values are also compared with ViewSwitcher child indexes in switchView. LIST (0) and
     * DETAIL (1) match their child indexes, but EDIT (2) and SEARCH (3) both display child 0, so
     * the early-return check there can never fire for those two modes.
     */
    public static final int VIEW_MODE_LIST = 0;
    public static final int VIEW_MODE_DETAIL = 1;
    public static final int VIEW_MODE_EDIT = 2;
    public static final int VIEW_MODE_SEARCH = 3;
    /**
     * Action strings read from the result of a REQUEST_SMIME_VIEW activity; onActivityResult
     * deletes the message for MSG_DELETE and performs a folder move for MSG_MOVE.
     */
    public static final String MSG_DELETE = "SMIME_MSG_DELETE";
    public static final String MSG_MOVE = "SMIME_MSG_MOVE";
    /**
     * Request code used by selectFolderToMoveItems; onActivityResult reads the chosen FolderRowId
     * and the ItemRowIds bundle from the result and moves the items.
     */
    public static final int REQUEST_MOVE_FOLDER_CODE = 1;
    public static final int REQUEST_SMIME_VIEW = 4;

    public static final String TAG = MainView.class.getSimpleName();

    // Request Codes
    private static final int REQUEST_COMPOSER_RETURN_LIST_MODE = 3;

    // Cursor Update Check
    private static final int CURSOR_DIRTY_FOLDER_CHANGED = 1;
    private static final int CURSOR_DIRTY_ITEMS_CHANGED = 2;

    // Threshold for UI refresh handling
    static private final int REFRESH_PROGRESS_THRESHOLD_FOR_UNDERLING_ITEMS = 500;
    static private final int REFRESH_PROGRESS_THRESHOLD_FOR_CHANGED_ITEMS = 5;

    // Menu Items
    private static final int MENU_ITEM_NEW_MESSAGE = Menu.FIRST;
    private static final int MENU_ITEM_SYNC = Menu.FIRST + 1;
    private static final int MENU_ITEM_CHANGE_FOLDER = Menu.FIRST + 2;
    private static final int MENU_ITEM_SETTINGS = Menu.FIRST + 3;

    private static final int MENU_ITEM_REPLY = Menu.FIRST + 4;
    private static final int MENU_ITEM_REPLY_ALL = Menu.FIRST + 5;
    private static final int MENU_ITEM_SINGLE_DELETE = Menu.FIRST + 6;
    private static final int MENU_ITEM_SINGLE_MOVE = Menu.FIRST + 7;
    private static final int MENU_ITEM_FORWARD = Menu.FIRST + 8;
    private static final int MENU_ITEM_READ = Menu.FIRST + 9;
    private static final int MENU_ITEM_UNREAD = Menu.FIRST + 10;

    private static final int MENU_ITEM_EDIT = Menu.FIRST + 11;
    private static final int MENU_ITEM_MULTI_DEL = Menu.FIRST + 12;
    private static final int MENU_ITEM_MULTI_MOVE = Menu.FIRST + 13;

    private static final int MENU_ITEM_SEARCH = Menu.FIRST + 14;
    private static final int MENU_ITEM_RESEND = Menu.FIRST + 15;

    private static final int MENU_ITEM_FLAG = Menu.FIRST + 16;

    private static final int MENU_ITEM_DELETE = Menu.FIRST + 17;
    private static final int MENU_ITEM_MOVE = Menu.FIRST + 18;

    private static final int MENU_ITEM_HTML = Menu.FIRST + 22;

    private static final int MENU_ITEM_SORTING = Menu.FIRST + 23;
    private static final int MENU_ITEM_FILTER = Menu.FIRST + 24;

    private static final int MENU_ITEM_CATEGORY = Menu.FIRST + 25;
    private static final int MENU_ITEM_MAKE_EVENT = Menu.FIRST + 26;
    private static final int MENU_ITEM_MAKE_TASK = Menu.FIRST + 27;

    private static final int MENU_ITEM_DOWNLOAD_MANAGER = Menu.FIRST + 28;

    // Edit Group of Menu Items
    private static final int EDIT_MODE_DELETE = 0;
    private static final int EDIT_MODE_MOVE = 1;
    private static final int EDIT_MODE_MARK_READ = 2;

    /**
     * The search button rejects shorter keywords with DIALOG_SEARCH_INPUT_FAULT, so a one-letter
     * keyword never starts a search.
     */
    private static final int SEARCH_TEXT_MIN_LENGTH = 2;

    // Dialogs
    private static final int DIALOG_PROGRESS_LOADING = 1;
    private static final int DIALOG_PROGRESS_REFRESHING = 2;
    private static final int DIALOG_PROGRESS_SEARCHING = 3;
    private static final int DIALOG_PROGRESS_SEARCH_CANCEL = 4;
    private static final int DIALOG_SEARCH_INPUT_FAULT = 5;
    private static final int DIALOG_SEARCH_SELECT = 6;

    private static final int DIALOG_FILTER = 8;

    static private final int DIALOG_FLAG = 0;
    static private final int DIALOG_ENABLE_SYNC = 1;
    static private final int DIALOG_SINGLE_DELETE = 3;
    static private final int DIALOG_MULTI_DELETE = 4;

    static private final int DIALOG_ENOUGHT_INTERNAL_MEMORY = 9;

    private static final int DIALOG_SORTING_SELECT = 7;

    // For preference information
    public static final String PREF_MAIL_SORT = "preference_mail_sort";
    public static final String PREF_MAIL_SORT_FLAG_SAVE = "preference_mail_sort_flag_save";
    public static final String PREF_SELECTED_RIDS = "preference_selected_rids";
    public static final String PREF_EDIT_MODE = "preference_edit_mode";

    private static final int DIALOG_CATEGORY = 10;

    /**
     * With no chosen edit mode the edit bar shows its buttons by folder type instead of a single
     * action.
     */
    private static final int NOT_SELECTED_EDIT_MODE = -1;

    // Sorting Code
    private int mSortCode = 0;

    // Filter Code
    private int mFilterCode = 0;

    // Category Code
    private String mCategoryCode = null;

    // Cache of applied projection
    private static final String[] sProjection = { "_id", "folder_type",
            "display_from", "display_to", "to_message", "from_message", "cc",
            "bcc", "subject", "body_truncated", "body_type", "date_received",
            "read", "importance", "info_bits", "sync_dirty", "message_type",
            "flag_status", "mime_size", "folder_rowid", "delete_sync_on_server", "categories_index", "reply_action"};

    /**
     * Set in onResume to the opposite of mIsFlagSupported; only when true does the detail options
     * menu offer the get-HTML item.
     */
    private boolean mIsConvertHtmlViewSupported = false;

    // Parameters
    private boolean mIsVisible;
    /**
     * Bound to the background HandlerThread's looper; onDestroy sets it to null, which makes
     * refreshSyncProgress skip posting.
     */
    private Handler mHandler;
    private Looper mLooper;
    /**
     * Registered once in onCreate and unregistered in onDestroy, so broadcasts also arrive while
     * the activity is paused.
     */
    private BroadcastReceiver mIntentReceiver;

    /**
     * Child 0 is a FrameLayout holding the mail list and its empty view, child 1 is the detail
     * pager; switchView selects children by these indexes.
     */
    private ViewSwitcher mViewSwitcher;
    private MailListView mListView; // View Mode: LIST
    private DetailView mDetailView; // View Mode: DETAIL

    /**
     * The loader hands the same cursor to both adapters, so a list position and a pager position
     * refer to the same row.
     */
    private MailListAdapter mListAdapter;
    private MailDetailAdapter mDetailAdapter;

    /**
     * Holds both the regular empty placeholder and the search-empty placeholder, which
     * SearchController shows and hides.
     */
    private View mEmptyView;
    private EditModeController mEditController;

    /**
     * mLoadingDlg is built once in onCreate and reused for both loading and refreshing messages;
     * the two search dialogs are built on first use.
     */
    private ProgressDialog mLoadingDlg;
    private ProgressDialog mSearchingDlg;
    private ProgressDialog mSearchCancelDlg;
    private AlertDialog mAlertDlg;
    private AlertDialog mEditActionDlg;
    private FilterSelectDialog mFilterDlg;
    private CategorySettingDialog mCategoryDlg;

    private SearchController mSearchController;

    /**
     * Labels of the flag dialog currently shown; its click handler compares the chosen label with
     * string resources to decide which flag action to run.
     */
    private String[] mFlagMenuItems;
    /**
     * Wraps the list and the pager; a refresh() result of zero or less is treated by callers as an
     * empty list.
     */
    private CursorAdapterRefreshHelper mListRefrehHelper;

    /**
     * -1 right after onCreate and -100 for the all box. While the search folder is shown,
     * mPreviousFolderRid keeps the folder being searched; otherwise both fields hold the same id.
     */
    private long mCurrentFolderRid;
    private long mPreviousFolderRid;
    /**
     * Refreshed from the folder row by setCurrentFolder and startAsyncQuery; set to -100 for the
     * all box by setCurrentFolder and to 2 by startAsyncQuery when the current id is negative.
     */
    private int mFolderType;
    private int mViewMode;
    private SharedPreferences mPrefs;

    /**
     * Set when the search-cancel dialog appears; the search done and failed handlers read it to
     * tell a cancelled search from a finished one and then clear it.
     */
    private boolean mIsCancelMode = false;
    private boolean mIsFlagSupported = false;
    /**
     * Passed as forceDisplay when switchView queries in list mode, so the first list query after
     * start shows a dialog. Cleared at the end of onResume and set again when the is_sync_need
     * preference is found.
     */
    private boolean mIsNewStart = true;

    /**
     * Snapshot of the delete_sync_on_server preference; onResume requeries and updates the
     * snapshot when the stored preference differs from it.
     */
    private boolean mbDeleteSyncOnServer = false;
    private int mEditMode = NOT_SELECTED_EDIT_MODE;
    /**
     * Pending choice in the sorting dialog; it becomes mSortCode only when OK is pressed.
     */
    private int mWhich;

    /**
     * Formats the start and end buttons of online search.
     */
    private DateFormat mSystemDateFormat;

    /**
     * Turns every message with read=2 into read=1 through the server URI. It runs on the
     * background handler when leaving the pager with Back, and from startAsyncQuery in every mode
     * but DETAIL. Disk-I/O and disk-full errors are printed and swallowed, leaving those rows at
     * 2.
     */
    public void changeTempSeenToSeen(ContentResolver cr) {
        
         try {
             ContentValues value = new ContentValues();
             value.put("read", 1);

             cr.update(EasEmail.Messages.CONTENT_SERVER_URI, value, "read=2",
                     null);
         } catch (SQLiteDiskIOException e) {
             e.printStackTrace();
         } catch(SQLiteFullException e) {
             e.printStackTrace();
         }
        
    }

    /**
     * Queried again on each call rather than cached; setCurrentFolder treats a result of -1 as no
     * search folder.
     */
    private long getSearchFolderRid() {
        return SearchMailboxJob.getSearchFolderRowId(getContentResolver());
    }

    /**
     * Returns the all-box label when either folder id is -100. Otherwise it returns the
     * display_name of the current folder, or of the previous folder while the search folder is
     * shown, and null when that row is missing; updateTitle treats null as a vanished folder.
     */
    private String getCurrentFolderName() {
        String s = null;
        Cursor c = null;

        // Checking the previous id too means a search started from the all box (current = search
        // folder, previous = -100) still shows the all-box label.
        if (mCurrentFolderRid == -100 || mPreviousFolderRid == -100) {
            return getResources().getString(R.string.all_mail_box);
        }

        // The search folder's own name is never shown; the name of the folder being searched is
        // used instead.
        if (mCurrentFolderRid != getSearchFolderRid()) {
            c = getContentResolver().query(
                    EasEmail.Folders.CONTENT_URI,
                    new String[] { "display_name" },
                    "_id=" + mCurrentFolderRid, null, null);
        } else {
            c = getContentResolver().query(
                    EasEmail.Folders.CONTENT_URI,
                    new String[] { "display_name" },
                    "_id=" + mPreviousFolderRid, null, null);
        }

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    s = c.getString(0);
                }
            } finally {
                c.close();
            }
        }

        return s;
    }

    /**
     * Stores the new intent so that onResume, which runs next, reads its extras; onResume then
     * calls setIntent(null) so the same intent is not applied on a later resume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Checks on the background thread whether any folder of kind 2 is synchronizing, then shows or
     * hides the title-bar spinner on the UI thread.
     */
    private void refreshSyncProgress(final Intent intent) {
        // mHandler is null after onDestroy, when its looper has been quit.
        if(mHandler != null){
            mHandler.post(new Runnable() {
    
                public void run() {
                    final boolean q = EasUtils.isFolderSynchronizing(
                            getContentResolver(), 2);
    
                    runOnUiThread(new Runnable() {
    
                        public void run() {
                            setProgressBarIndeterminateVisibility(q);
                        }
                    });
                }
            });
        }
    }

    /**
     * Single dispatcher for every options-menu and context-menu id, reached from
     * onMenuItemSelected and the context-menu callback. Row-based actions read the row at
     * getCurrentPosition() through getItemCursor, which picks the adapter from mViewMode. It
     * returns true for every id, including unknown ones.
     */
    public boolean doMenuAction(MenuItem item) {
      Cursor cursor;
      switch (item.getItemId()) {
          case MENU_ITEM_NEW_MESSAGE:
              startActivity(new Intent(this, Composer.class).setAction(Composer.ACTION_NORMAL));
              break;

          // Without a network only a toast is shown and no sync request is sent.
          case MENU_ITEM_SYNC:
              if (!UiUtils.isNetworkAvailable(MainView.this)) {
                  Toast.makeText(
                          MainView.this,
                          getString(R.string.error_network_disconnect),
                          Toast.LENGTH_SHORT).show();
                  break;
              }

              // The all box (-100) is not a real folder row, so the request carries only the
              // folder kind and no FolderRowId.
              if (mCurrentFolderRid == -100) {
                  Intent svc = new Intent(
                          "com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
                  svc.putExtra("FolderKind", 2);
                  svc.putExtra("RunImmediately", true);

                  startService(svc);
              } else {
                  Intent svc = new Intent(
                          "com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
                  svc.putExtra("FolderKind", 2);
                  svc.putExtra("FolderRowId", mCurrentFolderRid);
                  svc.putExtra("RunImmediately", true);

                  startService(svc);
              }
              break;

          // The picker is limited to folder kinds 2 and 1 and opened with the current folder; it
          // is started without waiting for a result.
          case MENU_ITEM_CHANGE_FOLDER: {
              Intent i = new Intent(this, ChangeTabFolderActivity.class);
              i.putExtra("FILTER_CLAUSE", "folder_kind=2 OR folder_kind=1");
              i.putExtra("FolderRowId", mCurrentFolderRid);
              startActivity(i);
          }
              break;

          case MENU_ITEM_SETTINGS:
              startActivity(new Intent(this, SettingsActivity.class));
              break;

          // isBeforeFirst guards against a cursor that was not moved to the requested row. The To
          // address comes from getReplyTo, which prefers reply_to and falls back to the sender; an
          // empty result leaves To out.
          case MENU_ITEM_REPLY:
              cursor = getItemCursor(getCurrentPosition());
              if (cursor != null && !cursor.isBeforeFirst()) {
                  Intent intent = new Intent(this, Composer.class);
                  intent.setAction(Composer.ACTION_REPLY);

                  intent.putExtra("original_rid", cursor.getLong(cursor
                          .getColumnIndexOrThrow("_id")));
                  intent.putExtra("Subject", cursor
                          .getString(cursor
                          .getColumnIndex("subject")));
                  String replyTo = getReplyTo(cursor.getLong(cursor
                          .getColumnIndexOrThrow("_id")));
                  if (replyTo != null && replyTo.length() > 0) {
                      intent.putExtra("To", replyTo);
                  }

                  startActivity(intent);
              }
              break;

          // Reply-all sends the original To list, the Cc list, and the reply address as From, for
          // the composer to combine.
          case MENU_ITEM_REPLY_ALL:
              cursor = getItemCursor(getCurrentPosition());
              if (cursor != null && !cursor.isBeforeFirst()) {
                  Intent intent = new Intent(this, Composer.class);
                  intent.setAction(Composer.ACTION_REPLY_ALL);

                  intent.putExtra("To", cursor
                          .getString(cursor
                          .getColumnIndexOrThrow("to_message")
                          ));
                  intent.putExtra("From", getReplyTo(cursor
                          .getLong(cursor
                          .getColumnIndexOrThrow("_id")
                          )));
                  intent.putExtra("Cc", cursor
                          .getString(cursor
                          .getColumnIndexOrThrow("cc")
                          ));
                  intent.putExtra("Subject", cursor
                          .getString(cursor
                          .getColumnIndexOrThrow("subject")
                          ));
                  intent.putExtra("original_rid", cursor
                    .getLong(cursor
                    .getColumnIndexOrThrow("_id")
                    ));

                  startActivity(intent);
              }
              break;

          // getCurrentItemId returns Long.MIN_VALUE when no row is under the current position;
          // messageSingleDelete deletes directly only for a real id.
          case MENU_ITEM_SINGLE_DELETE:
              messageSingleDelete(getCurrentItemId());
              break;

          // In the all box the source folder is taken from the row's folder_rowid, because -100 is
          // not a folder; when that lookup finds no row (Long.MIN_VALUE) nothing happens.
          case MENU_ITEM_SINGLE_MOVE:
              long currentItemId = getCurrentItemId();
              if (mCurrentFolderRid == -100) {
                  long currentFolderId = getCurrentFolderItemId();
                  if (currentFolderId != Long.MIN_VALUE) {
                      long[] rids = new long[] { currentItemId };
                      selectFolderToMoveItems(rids, currentFolderId);
                  }
              } else {
                  long[] rids = new long[] { currentItemId };
                  selectFolderToMoveItems(rids, mCurrentFolderRid);

              }
              break;

          // Forward passes the subject, the original row id and the importance value read as a
          // string.
          case MENU_ITEM_FORWARD:
              cursor = getItemCursor(getCurrentPosition());
              if (cursor != null && !cursor.isBeforeFirst()) {
                  Intent intent = new Intent(this, Composer.class);
                  intent.setAction(Composer.ACTION_FORWARD);

                  intent.putExtra("Subject", cursor
                          .getString(cursor
                          .getColumnIndexOrThrow("subject")
                          ));
                  intent.putExtra("original_rid", cursor
                          .getLong(cursor
                          .getColumnIndexOrThrow("_id")
                          ));
                  intent.putExtra("importance", cursor
                          .getString(cursor
                          .getColumnIndexOrThrow("importance")
                      ));

                  startActivity(intent);
              }
              break;

          // Both read and unread go through the single-id messageMarkRead, which keeps the current
          // mode.
          case MENU_ITEM_READ:
              messageMarkRead(getCurrentItemId(), true);
              break;

          case MENU_ITEM_UNREAD:
              messageMarkRead(getCurrentItemId(), false);
              break;

          // Opens the chooser that then calls switchView into EDIT with delete, move or mark-read.
          case MENU_ITEM_EDIT:
              showEditActionDlg();
              break;

          case MENU_ITEM_MULTI_DEL:
              messageMultiDelete();
              break;

          // Moves every id checked in edit mode, always from the current folder.
          case MENU_ITEM_MULTI_MOVE: {
              long[] rids = UiUtils.changeLongListTolongArray(mEditController.mCheckedIds);
              selectFolderToMoveItems(rids, mCurrentFolderRid);
              break;
          }

          case MENU_ITEM_SEARCH:
              selectSearchMethod();
              break;

          // In the pager the resend is followed by a return to the list; in the list the mode
          // stays.
          case MENU_ITEM_RESEND:
              if (mViewMode == VIEW_MODE_LIST) {
                  reSendMessages(getCurrentItemId());

              } else {
                  reSendMessages(getCurrentItemId());
                  switchView(VIEW_MODE_LIST, NOT_SELECTED_EDIT_MODE);

              }
              break;

          case MENU_ITEM_FLAG:
              showAlertDlg(DIALOG_FLAG);
              break;

          // Enters edit mode directly with the delete button, skipping the chooser dialog.
          case MENU_ITEM_DELETE:
              switchView(MainView.VIEW_MODE_EDIT, EDIT_MODE_DELETE);
              break;

          case MENU_ITEM_MOVE:
              switchView(MainView.VIEW_MODE_EDIT, EDIT_MODE_MOVE);
              break;

          // Without a network only a toast is shown.
          case MENU_ITEM_HTML:
              if (!UiUtils.isNetworkAvailable(MainView.this)) {
                  Toast.makeText(
                          MainView.this,
                          getString(R.string.error_network_disconnect),
                          Toast.LENGTH_SHORT).show();
                  break;
              }

              cursor = getItemCursor(getCurrentPosition());
              if (cursor != null && !cursor.isBeforeFirst()) {
                  long itemRowId = cursor.getLong(cursor
                          .getColumnIndexOrThrow("_id"));
                  long mimeSize = cursor
                          .getLong(cursor
                          .getColumnIndexOrThrow("mime_size")
                          );
                  // A fetch is requested only when the row's mime_size is 0, with noMetaInfo and
                  // mimeOnly set; its progress comes back as FETCH_MIME_ITEM broadcasts handled
                  // below.
                  if (mimeSize == 0) {
                      if (itemRowId != -1) {
                          SyncControllerService.requestFetchItem(this,
                                  itemRowId, true /* noMetaInfo */,
                                  true /* mimeOnly */);
                      }
                      mDetailView.refreshFetchButton(itemRowId);
                  }
              }
              break;

          case MENU_ITEM_SORTING:
              showAlertDlg(DIALOG_SORTING_SELECT);
              break;

          case MENU_ITEM_FILTER:
              showAlertDlg(DIALOG_FILTER);
              break;

          case MENU_ITEM_CATEGORY:
              showAlertDlg(DIALOG_CATEGORY);
              break;

          // Proposes an event from now to one hour later (60 * 60 * 1000 = 3,600,000 ms) in the
          // saved calendar folder, or -1 when none is saved, and passes the mail id so the editor
          // can start from it.
          case MENU_ITEM_MAKE_EVENT: {
              Intent intent;
              long beginMillis;
              long endMillis;
              long currentFolderRid = mPrefs.getLong(
                      "preference_current_calendar_folder", -1);

              beginMillis = System.currentTimeMillis();
              endMillis = beginMillis + 60 * 60 * 1000;

              cursor = getItemCursor(getCurrentPosition());
              if (cursor != null && !cursor.isBeforeFirst()) {
                  intent = new Intent(this, EditEvent.class);
                  intent.setAction(Intent.ACTION_VIEW);

                  intent.putExtra("beginTime", beginMillis);
                  intent.putExtra("endTime", endMillis);
                  intent.putExtra("FolderRowId", currentFolderRid);
                  intent.putExtra("is_make_event", true);
                  intent
                          .putExtra(
                                  "make_event_mail_id",
                                  cursor
                                          .getLong(cursor
                                          .getColumnIndexOrThrow("_id")));
                  startActivity(intent);
              }
          }
              break;
              
          // Like the event case, opens the task editor with the saved task folder (-1 when none)
          // and the mail id.
          case MENU_ITEM_MAKE_TASK: {
              Intent intent;
              long currentTasksFolderRid = mPrefs.getLong(
                      "preference_task_current_folder", -1);

              cursor = getItemCursor(getCurrentPosition());
              if (cursor != null && !cursor.isBeforeFirst()) {
                  intent = new Intent(this, TasksEditActivity.class);

                  intent.putExtra("FolderRowId", currentTasksFolderRid);
                  intent.putExtra("is_make_task", true);
                  intent.putExtra("make_task_mail_id", cursor.getLong(
                      cursor.getColumnIndexOrThrow("_id")));
                  startActivity(intent);
              }
          }
              break;

          // Opens the download manager screen; the item is only listed when mIsFlagSupported is
          // true.
          case MENU_ITEM_DOWNLOAD_MANAGER: {
              Intent intent = new Intent(this, UNCDownloadManagerActivity.class);
              startActivity(intent);
          }
              break;
      }

      return true;	
    }

    /**
     * Collects the id of every row in the list and marks them all read through the array overload,
     * which also returns to list mode.
     */
    public void readAllMessages() {

		List<Long> mCheckedIds = new ArrayList<Long>();
		for(int i=0; i<mListView.getCount(); i++) {
		mCheckedIds.add(mListView.getItemIdAtPosition(i));
		}
		
	    messageMarkRead(UiUtils.changeLongListTolongArray(mCheckedIds), true);
		mCheckedIds.clear();
	
	}
    
    /**
     * Picks one of two service calls by the read_sync_on_server preference, then refreshes the
     * list, re-lays the pager title bar in detail mode, updates the title and broadcasts a widget
     * update.
     */
    public void messageMarkRead(long messageId, boolean read) {
		if (mPrefs.getBoolean("read_sync_on_server", false)) {	
			 long messageIds[] = {messageId};
		     SyncControllerService.requestReadItemsDontSyncOnServer(getApplicationContext(), messageIds, read);
		} else {
	        SyncControllerService.requestReadItems(getApplicationContext(), new long[] { messageId }, read);	
		}
		mListRefrehHelper.refresh();
		
		if (mViewMode == VIEW_MODE_DETAIL)
            mDetailView.flowTitleBar(500);
        updateTitle("messageMarkRead()");
        Intent intent = new Intent();
        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
        sendBroadcast(intent);
		
    }

    /**
     * Same as the single-id version, except it always switches back to list mode afterwards; used
     * for edit-mode batches and readAllMessages.
     */
    private void messageMarkRead(long[] messageIds, boolean read) {
       if (mPrefs.getBoolean("read_sync_on_server", false)) {

            SyncControllerService.requestReadItemsDontSyncOnServer(getApplicationContext(), messageIds, read);
	  } else { 
	 	SyncControllerService.requestReadItems(getApplicationContext(), messageIds, read);
	  }
        mListRefrehHelper.refresh();
        switchView(VIEW_MODE_LIST, NOT_SELECTED_EDIT_MODE);
        updateTitle("messageMarkRead()");
        Intent intent = new Intent();
        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
        sendBroadcast(intent);
    }
    
    /**
     * Marks every id checked in edit mode.
     */
    private void messageMultiMarkRead(boolean read) {
       messageMarkRead(UiUtils.changeLongListTolongArray(mEditController.mCheckedIds), read);
    }

    /**
     * Asks the service to move the rows, then refreshes the list and title.
     */
    private void messagesMove(long[] itemRowIds, long folderRowId) {
        SyncControllerService.requestMoveItems(MainView.this, itemRowIds,
                folderRowId);
        mListRefrehHelper.refresh();
        updateTitle("messageMove");
    }

    /**
     * Deletes through CONTENT_SERVER_URI, unlike messageDelete, which uses CONTENT_URI. When the
     * refresh finds no rows left the view falls back to list mode, because the pager would have
     * nothing to show.
     */
    private void messageLocalDelete(final String where, final String[] selectionArgs) {
	     getContentResolver()
	             .delete(EasEmail.Messages.CONTENT_SERVER_URI, where, selectionArgs);
			             
	     if(mListRefrehHelper != null) {	
	      if (mListRefrehHelper.refresh() <= 0) {
	          switchView(VIEW_MODE_LIST, NOT_SELECTED_EDIT_MODE);
	      }
        }
         updateTitle("messageLocalDelete");
         Utils.notifiyLastEmail(this, 2);	     
    }
    
    /**
     * Marks the matching rows with delete_sync_on_server=1 instead of deleting them and broadcasts
     * a widget update; the caller, messageDelete, does the list refresh.
     */
    private void messageDeleteDontSyncOnServer(final String where, final String[] selectionArgs) {
      ContentValues values = new ContentValues();
      values.put("delete_sync_on_server", 1);

      getContentResolver().update(EasEmail.Messages.CONTENT_URI,values,where,selectionArgs);
      Intent intent = new Intent();
      intent.setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
      sendBroadcast(intent);
  }
  
   //Delete Messages
   private void messageDelete(final String where, final String[] selectionArgs) {
 
      // The delete_sync_on_server preference (default false) chooses between marking and deleting.
      if (mPrefs.getBoolean("delete_sync_on_server", false)) {
	       messageDeleteDontSyncOnServer(where,selectionArgs);
      } else {
	        getContentResolver().delete(EasEmail.Messages.CONTENT_URI, where, selectionArgs);
      }
     
	  // A refresh result of zero or less means nothing is left to show, so a pager in DETAIL mode
	  // would be empty; the view falls back to list.
	  if (mListRefrehHelper.refresh() <= 0) {
	           switchView(VIEW_MODE_LIST, NOT_SELECTED_EDIT_MODE);
	  }
	  updateTitle("messageDelete");
	  Utils.notifiyLastEmail(this, 2);
  }

    /**
     * The ids travel in a bundle under KEY_SHARED_DATA; onActivityResult expects the result intent
     * to carry that bundle back along with the chosen FolderRowId.
     */
    private void selectFolderToMoveItems(long[] itemRowIds, long folderRid) {
        Intent intent = new Intent(this, MoveTabFolderActivity.class);
        intent.putExtra("FILTER_CLAUSE", "folder_kind=2 OR folder_kind=1");
        intent.putExtra("FolderRowId", folderRid);

        Bundle b = new Bundle();
        b.putLongArray("ItemRowIds", itemRowIds);
        intent.putExtra("KEY_SHARED_DATA", b);

        startActivityForResult(intent, REQUEST_MOVE_FOLDER_CODE);
    }

    /**
     * In the deleted-items folder, or when the ask_delete preference is on (default true), a
     * confirmation dialog is shown; otherwise a valid id is deleted at once.
     */
    private void messageSingleDelete(long itemRowId) {
        if(mFolderType == EasConstants.FolderTypes.DEFAULT_DELETED) {
            showAlertDlg(DIALOG_SINGLE_DELETE);
        } else if (mPrefs.getBoolean("ask_delete", true)) {
            showAlertDlg(DIALOG_SINGLE_DELETE);
        } else if (itemRowId != Long.MIN_VALUE) {
            messageDelete("_id=" + itemRowId, null);
        }
    }

    /**
     * Same choice as single delete; without confirmation the checked ids become a where clause, an
     * empty clause deletes nothing, and the view returns to list mode either way.
     */
    private void messageMultiDelete() {
        if(mFolderType == EasConstants.FolderTypes.DEFAULT_DELETED) {
            showAlertDlg(DIALOG_MULTI_DELETE);
        } else if (mPrefs.getBoolean("ask_delete", true)) {
            showAlertDlg(DIALOG_MULTI_DELETE);
        } else {
           String whereClause = UiUtils.getDatabaseWhereClause(
               UiUtils.changeLongListTolongArray(mEditController.mCheckedIds));
            if (!TextUtils.isEmpty(whereClause)) {
                messageDelete(whereClause, null);
            }
            switchView(VIEW_MODE_LIST, NOT_SELECTED_EDIT_MODE);
        }
    }

    /**
     * Fields are reset before super.onCreate, and the background HandlerThread is started before
     * it. Without an account the activity hands over to sync setup and ends. Views are then built
     * in the order switchView relies on: the list frame as child 0, the pager as child 1. The
     * loader starts last, after the current folder is set, because onCreateLoader reads
     * mCurrentFolderRid.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mIsVisible = false;
        mIntentReceiver = null;

        mSearchingDlg = null;

        mViewMode = VIEW_MODE_LIST;

        mSearchCancelDlg = null;
        mAlertDlg = null;
        mFilterDlg = null;

        mIsCancelMode = false;

        mIsFlagSupported = false;
        mIsNewStart = true;

        mCurrentFolderRid = -1;
        mPreviousFolderRid = -1;

        // Dropping the saved view_mode makes a fresh start open in list mode instead of a mode
        // left over from an earlier run.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = prefs.edit();
        e.remove("view_mode");
        e.commit();

        // Background-priority thread used by mHandler for database work posted from the UI.
        HandlerThread handlerThread = new HandlerThread(TAG,
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mLooper = handlerThread.getLooper();
        mHandler = new Handler(mLooper);

        super.onCreate(savedInstanceState);

        // Returning right after finish() skips all view setup; onDestroy null-checks mDetailView
        // and mIntentReceiver for this path.
        if (!EasSettings.Accounts.exists(getContentResolver())) {
            EasUtils.startSyncActivity(this);

            finish();
            return;
        }

        if(Utils.isProvisionLock(this)){
            // notify provison lock
            Utils.notifyProvisionMessage(this);
        }

        // Window features must be requested before setContentView; this one is what
        // refreshSyncProgress toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main_view);

        mListView = new MailListView(this);
        mDetailView = new DetailView(this);

        // init refresh helper with list-view and detail-view
        mListRefrehHelper = new CursorAdapterRefreshHelper(
                getContentResolver(),
                mListView, mDetailView.mGallery);

        // Both adapters start with no cursor; the loader fills them in onLoadFinished.
        mListAdapter = new MailListAdapter(this, R.layout.email_list_item,
                null);
        mDetailAdapter = new MailDetailAdapter(this,
                R.layout.message_view_header, null);

        mListView.setAdapter(mListAdapter);
        mDetailView.mGallery.setAdapter(mDetailAdapter);

        // setting view switcher
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);

        // Single taps open messages in this mode; switchView changes it to multiple choice for
        // EDIT.
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // Register a context menu for the list view.
        registerForContextMenu(mListView);

        // setting empty view - mail list is empty.
        mEmptyView = LayoutInflater.from(this).inflate(
                R.layout.empty_mailbox, null);

        // The list and the empty view share one frame so setEmptyView can swap between them
        // without changing the switcher children.
        FrameLayout frame = new FrameLayout(this);
        frame.addView(mListView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(mEmptyView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
 
        mListView.setEmptyView(mEmptyView);
        mListView.setFastScrollEnabled(true);

        mViewSwitcher.addView(frame, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
                ));
        mViewSwitcher.addView(mDetailView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
                ));

        // Shared by the loading and refreshing messages; the user may dismiss it with Back.
        mLoadingDlg = new ProgressDialog(this);
        mLoadingDlg.setCancelable(true);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mEditController = new EditModeController();

        mSystemDateFormat = UiUtils.getSystemDateFormat(this);
        mSearchController = new SearchController();

        // Without a saved folder, the inbox-type mail folder looked up by type is used.
        long savedFolder = mPrefs.getLong("preference_current_folder", EasUtils
                .getFolderRowIdByType(getContentResolver(), EasConstants.FolderKinds.MAIL, EasConstants.FolderTypes.DEFAULT_INBOX));

        // Must run before initMailListLoader, since it sets mCurrentFolderRid and mFolderType,
        // which the loader query reads.
        mListView.setCurrentFolder(savedFolder);

        // Snapshot compared against the preference on each onResume.
        mbDeleteSyncOnServer = mPrefs.getBoolean("delete_sync_on_server", false);

        registerIntentFilter();

        mListView.initMailListLoader();
    }

    /**
     * The manifest must route configuration changes here for this to run; in the pager the title
     * bar is laid out again.
     */
    @Override
    public void onConfigurationChanged(
            Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mViewMode == VIEW_MODE_DETAIL) {
            mDetailView.flowTitleBar(200);
        }
    }
    
   /**
    * Same intent as the reply-all menu action; used by the keyboard callback in the broadcast
    * receiver.
    */
   private void goReplyAll() {
      Cursor cursor = getItemCursor(getCurrentPosition());
      if(cursor != null && !cursor.isBeforeFirst()) {
         Intent intent = new Intent(this,Composer.class);
         intent.setAction(Composer.ACTION_REPLY_ALL);
         
         intent.putExtra("To", cursor.getString(cursor.getColumnIndexOrThrow("to_message")));
         intent.putExtra("From", getReplyTo(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
         intent.putExtra("Cc", cursor.getString(cursor.getColumnIndexOrThrow("cc")));
         intent.putExtra("Subject", cursor.getString(cursor.getColumnIndexOrThrow("subject")));
         intent.putExtra("original_rid", cursor
                 .getLong(cursor
                 .getColumnIndexOrThrow("_id")
                 ));
                  
         startActivity(intent);
      }
   }

   /**
    * Used by the keyboard callback in list mode.
    */
   private void goNewMail() {
        startActivity(new Intent(this, Composer.class).setAction(Composer.ACTION_NORMAL));
   }

    /**
     * Cancels pager loading, unregisters the receiver and quits the background looper; the nulled
     * fields make the null checks in later callbacks skip their work.
     */
    @Override
    protected void onDestroy() {
        if (mDetailView != null) {
            mDetailView.cancelLoadTask();
        }

        if (mIntentReceiver != null) {
            unregisterReceiver(mIntentReceiver);
            mIntentReceiver = null;
        }

        if (mLooper != null) {
            mLooper.quit();
        }

        mHandler = null;

        mListView = null;
        mDetailView = null;
        mListRefrehHelper = null;
        mEditController = null;
        mSearchController = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Restores the saved check marks before super.onStart in edit mode, reading what onPause
     * stored.
     */
    @Override
    protected void onStart() {
        if (mViewMode == VIEW_MODE_EDIT) {
            setCheckSelectItems();
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * In edit mode the selection is saved first; the list and pager positions are then aligned
     * before the folder and mode are written.
     */
    @Override
    protected void onPause() {
        mIsVisible = false;
        if (mViewMode == VIEW_MODE_EDIT) {
            saveSelectItems();
        }

        syncCurrentPosition();

        SharedPreferences.Editor e = mPrefs.edit();
        // The previous id is saved, not the current one, so the search folder is never restored on
        // resume: while searching inside folder 12 the current id is the search folder and 12 is
        // saved.
        e.putLong("preference_current_folder", mPreviousFolderRid);
        e.putInt("view_mode", mViewMode);
        e.commit();

        super.onPause();
    }

    /**
     * Only when no folder was ever saved does it pick the kind-2, type-2 folder by lookup.
     */
    private void setFolderByPrefIfNoSet() {
        if (!mPrefs.contains("preference_current_folder")) {
            long savedFolder = EasUtils.getFolderRowIdByType(
                    getContentResolver(), 2, 2);

            mListView.setCurrentFolder(savedFolder);
        }
    }

    /**
     * True when the launch flags contain FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY.
     */
    private boolean isRunningFromHistory(int flags) {
        return ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
    }

    /**
     * Forgets the folder, marks items dirty, drops the search filter, clears the saved folder and
     * mode, resets the search panel and closes every alert and progress dialog.
     */
    private void initMainViewForShowInboxOnCreate() {
        mCurrentFolderRid = -1;
        mPreviousFolderRid = -1;

        mListView.setCursorDirty(false);
        mListView.setQueryFilter(null);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = prefs.edit();
        e.remove("preference_current_folder");
        e.remove("view_mode");
        e.commit();

        mSearchController.removeDatePickerDialog();
        mSearchController.setSearchLayoutVisibility(false);
        mSearchController.resetSearchControls();

        dismissAlertDlg();
        dismissProgressDlg(DIALOG_PROGRESS_SEARCHING);
        dismissProgressDlg(DIALOG_PROGRESS_SEARCH_CANCEL);
        dismissProgressDlg(DIALOG_PROGRESS_LOADING);
    }

    /**
     * Order matters: the account check may finish the activity, then alerts, then the intent
     * decides the folder, then dirty handling resets sort and filter, and only then switchView
     * builds the chosen mode.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A null intent means a previous resume already consumed it.
        Intent intent = getIntent();
        String action = "";
        if (intent != null) {
            action = intent.getAction();
        }

        // Restore view mode from SharedPreferences
        int viewMode = mPrefs.getInt("view_mode", VIEW_MODE_LIST);

        // From here broadcast handlers may update progress and refresh the list.
        mIsVisible = true;

        // Check EAS version and show FLAG menu if protocol version is EAS 12
        try {
            // Flags are supported when the protocol version compares at or above 12.0; HTML
            // conversion is offered only when they are not.
            mIsFlagSupported = Account.getDefault(MainView.this)
                    .getProtocolVersion().compareTo(EASVersion.EAS_12_0) >= 0 ? true : false;
            mIsConvertHtmlViewSupported = !mIsFlagSupported ? true : false;
        } catch (Account.AccountNotReadyException e) {
            // The sync wizard is started unless the intent carries DON_MOVE_WIZARD=true; the
            // activity finishes either way.
            boolean skipWizard = false;
            if (intent != null) {
                skipWizard = intent
                        .getBooleanExtra("DON_MOVE_WIZARD", false);
            }

            if (skipWizard == false) {
                EasUtils.startSyncActivity(this);
            }

            finish();
            return;
        } catch (RuntimeException e) {
            // Any other runtime failure while reading the account also restarts setup and
            // finishes.
            EasUtils.startSyncActivity(this);

            finish();
            return;
        }

        // Check if sync for email kind is enabled
        boolean bSyncEnabled = EasSettings.SyncSettings.isSyncEnabled(
                getContentResolver(), 2);
        // The memory alert takes precedence; the enable-sync prompt appears only when memory is
        // sufficient, and cancelling either one finishes the activity.
        boolean bEnoughInternalMemory = Utils.isEnoughInternalMemory();
        
        if(!bEnoughInternalMemory) {
            showAlertDlg(DIALOG_ENOUGHT_INTERNAL_MEMORY);
        }
        
        if (!bSyncEnabled && bEnoughInternalMemory) {

            showAlertDlg(DIALOG_ENABLE_SYNC);
        }

        if (intent != null) {
            // A launcher start keeps the saved folder and only fills one in when none was saved.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                setFolderByPrefIfNoSet();
            } else {
                // An explicit FolderRowId marks items dirty and switches folder, defaulting to the
                // all box (-100) when the extra holds no long.
                if (intent.hasExtra("FolderRowId")) {
                    mListView.setCursorDirty(false);

                    long folderRid = intent.getLongExtra(
                            "FolderRowId", -100);
                    if (folderRid != mCurrentFolderRid) {
                        mListView.setCurrentFolder(folderRid);
                    }
                }

                // This action always opens the all box at the top in list mode with no search
                // filter; the alert is dismissed only when neither the memory nor the sync alert
                // was just shown.
                if ("com.rentebex.sonyericsson.mail.intent.action.START_MAIL_UI".equals(action)) {
                    if (bSyncEnabled && bEnoughInternalMemory) {
                        dismissAlertDlg();
                    }
                    dismissProgressDlg(DIALOG_PROGRESS_SEARCHING);
                    dismissProgressDlg(DIALOG_PROGRESS_SEARCH_CANCEL);
                    mListView.setCurrentFolder(-100);
                    mListView.setCursorDirty(false);

                    viewMode = VIEW_MODE_LIST;
                    mListView.setPosition(0);
                    mListView.setQueryFilter(null);
                }

            }

            // Clearing the intent stops the next resume from reapplying its folder or action.
            setIntent(null);
        } else {
            setFolderByPrefIfNoSet();
        }

        refreshSyncProgress(null);

        // Edit mode reopens at the top with the edit action saved by onPause.
        if (viewMode == VIEW_MODE_EDIT) {
            mListView.setPosition(0);
            mEditMode = mPrefs.getInt(PREF_EDIT_MODE, NOT_SELECTED_EDIT_MODE);
        }

        // A one-shot flag in a separate private preferences file: it is cleared as soon as it is
        // read, and it forces an item requery with a dialog.
        SharedPreferences preferences = getSharedPreferences("is_sync_need", MODE_PRIVATE);
        boolean bCursorDirty = preferences.getBoolean("is_sync_need", false);
        if(bCursorDirty){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("is_sync_need", false);
            editor.commit();

            mListView.mCursorDirty = CURSOR_DIRTY_ITEMS_CHANGED;
            mIsNewStart = true;
        }

        // Whenever a requery is pending, the filter and category reset; the sort code resets too
        // unless sort saving is on, in which case the saved code is reloaded.
        if (mListView.mCursorDirty != 0) {
            // init Filtering code/ category filter / sorting code
            mFilterCode = 0;

            // init Sorting code with preference, if sort save is true
            boolean isSortSave = mPrefs.getBoolean(PREF_MAIL_SORT_FLAG_SAVE, false);
            mSortCode = isSortSave?mPrefs.getInt(PREF_MAIL_SORT, 0):0;

            mCategoryCode = null;
        }

        // Only edit mode needs the restored edit action.
        if (viewMode == VIEW_MODE_EDIT) {
            switchView(viewMode, mEditMode);
        } else {
            switchView(viewMode, NOT_SELECTED_EDIT_MODE);
        }

        // With finished online search results showing, the result list is requeried; otherwise
        // only a changed delete_sync_on_server preference triggers a requery.
        if (viewMode == VIEW_MODE_SEARCH && !mSearchController.isBeforeSearch() &&
            mSearchController.mSearchMode == SearchController.ONLINE_SEARCH_MODE) {
            mListView.startAsyncQuery(
                    400,
                    false, "onResume", false);
        } else {

	boolean bDeleteSyncOnServer = mPrefs.getBoolean("delete_sync_on_server",
                    false);


        if (bDeleteSyncOnServer != mbDeleteSyncOnServer) {
		mListView.setCursorDirty(false);
		mListView.startAsyncQuery(
			400,
			false, "onResume", false);
		mbDeleteSyncOnServer = bDeleteSyncOnServer;
        }
  
        }

        // Re-checks rows whose ids survived in the checked list; rows not loaded yet are handled
        // again in onLoadFinished.
        if (mEditController.mCheckedIds != null && viewMode == VIEW_MODE_EDIT) {
            final int count = mListView.getCount();
            for (int i = 0; i < count; ++i) {
                if (mEditController.mCheckedIds.contains(mListView
                        .getItemIdAtPosition(i))) {
                    mListView.setItemChecked(i, true);
                }
            }
        }

       
        // From now on list queries show a dialog only when they are forced.
        mIsNewStart = false;
        
    }

    /**
     * Gaining focus in list mode clears the new-mail notification for the current folder.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && mViewMode == VIEW_MODE_LIST) {
            UiUtils.clearNewMailsNotification(this, mCurrentFolderRid);
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The assert makes a second registration fail. Actions are matched in order, and each one goes
     * to one handler; the same actions are added to the filter below.
     */
    private void registerIntentFilter() {
        Assert.assertNull(mIntentReceiver);
        mIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if ("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_STARTED".equals(action)) {
                    onSyncItemsStarted(intent);
                } else if ("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_DONE"
                        .equals(action)) {
                    onSyncItemsDone(intent);
                } else if ("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_FAILED"
                        .equals(action)) {
                    onSyncItemsFailed(intent);
                } else if ("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_DONE"
                        .equals(action)) {
                    onSyncFoldersDone(intent);
                } else if ("com.rentebex.sonyericsson.mail.intent.action.FOLDER_CHANGES_OCCURRED"
                        .equals(action)) {
                    onFolderChangesOccurred(intent);
                } else if ("com.rentebex.sonyericsson.mail.intent.action.ITEM_CHANGES_OCCURRED"
                        .equals(action)) {
                    onItemChangesOccurred(intent);

                } else if (action
                        .equals("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_STARTED")) {
                    onAttDownloadStarted(intent);

                } else if (action
                        .equals("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_DONE")) {
                    onAttDownloadDone(intent);

                } else if (action
                        .equals("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_FAILED")) {
                    onAttDownloadFailed(intent);

                } else if (action
                        .equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_STARTED")) {
                    onFetchMimeItemStarted(intent);

                } else if (action
                        .equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_DONE")) {
                    onFetchMimeItemDone(intent);

                } else if (action
                        .equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_FAILED")) {
                    onFetchMimeItemFailed(intent);

                } else if (action
                        .equals("com.rentebex.sonyericsson.mail.intent.action.SEARCH_MAILBOX_STARTED")) {
                    // The search controller is null after onDestroy, so search broadcasts are
                    // ignored then.
                    if(mSearchController != null)
                        mSearchController.setOnlineSearchStarted(intent);
                } else if (action
                        .equals("com.rentebex.sonyericsson.mail.intent.action.SEARCH_MAILBOX_FAILED")) {
                    if(mSearchController != null)
                        mSearchController.setOnlineSearchFailed(intent);
                } else if (action
                        .equals("com.rentebex.sonyericsson.mail.intent.action.SEARCH_MAILBOX_DONE")) {
                    if(mSearchController != null)
                        mSearchController.setOnlineSearchDone(intent);
                } else if (action
                        .equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_STARTED")) {
                    onFetchItemStarted(intent);
                } else if (action
                        .equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_DONE")) {
                    onFetchItemDone(intent);
                } else if (action
                        .equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_FAILED")) {
                    onFetchItemFailed(intent);
                } else if (action
                        .equals("com.rentebex.sonyericsson.mail.intent.action.MEETING_RESPONSES_DONE")) {
                    onMeetingResponseDone(intent);
                } else if (action
                        .equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_STARTED")) {
                    onFetchSMimeItemStarted(intent);
                } else if (action
                        .equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_DONE")) {
                    onFetchSMimeItemDone(intent);
                } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_FAILED")) {
                    onFetchSMimeItemFailed(intent);
                } else if (action.equals("android.intent.action.CONFIGURATION_CHANGED")) {
                    // Do not handle the configuration request if the view is
                    // not visible
                    if (mIsVisible) {
                        // The new configuration is handed to UiUtils.smartQwerty with a callback
                        // that opens reply-all in the pager or a new message in the list.
                        Configuration newConfig = getResources()
                                .getConfiguration();
                        UiUtils.smartQwerty(MainView.this, mHandler,
                                newConfig,
                                new UiUtils.OnSmartQueryListener() {
                                    public void run() {
                                        if(mViewMode == VIEW_MODE_DETAIL) {
                                            goReplyAll();
                                        } else if(mViewMode == VIEW_MODE_LIST) {
                                            goNewMail();
                                        }
                                    }
                                });
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();

        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_STARTED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_FAILED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_DONE");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_DONE");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_STARTED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_FAILED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_DONE");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_MAILBOX_STARTED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_MAILBOX_FAILED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_MAILBOX_DONE");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.ITEM_CHANGES_OCCURRED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_STARTED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_DONE");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_FAILED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_STARTED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_DONE");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_FAILED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.MEETING_RESPONSES_DONE");
        filter.addAction("android.intent.action.CONFIGURATION_CHANGED");

        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FOLDER_CHANGES_OCCURRED");

        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_STARTED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_DONE");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_FAILED");
        // From API 33 on the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mIntentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mIntentReceiver, filter);
        }
    }

    /**
     * In LIST mode it reads the list's adapter; in every other mode, including EDIT and SEARCH, it
     * reads the pager's adapter, which the loader gives the same cursor. Any exception, such as a
     * missing adapter or a position out of range, yields null.
     */
    private Cursor getItemCursor(int position) {
        Cursor c = null;

        try {
            AdapterView<?> v = (mViewMode == VIEW_MODE_LIST) ? mListView : mDetailView.mGallery;
            CursorAdapter ca = (CursorAdapter) v.getAdapter();
            c = (Cursor) ca.getItem(position);
        } catch (Exception e) {
        }

        return c;
    }

    private long getCurrentFolderItemId() {
        return getFolderItemId(getCurrentPosition());
    }

    /**
     * Returns the row's folder_rowid, or Long.MIN_VALUE when there is no positioned row; used for
     * moves out of the all box.
     */
    private long getFolderItemId(int position) {
        long id = Long.MIN_VALUE;
        Cursor c = getItemCursor(position);
        if (c != null && !c.isBeforeFirst()) {
            id = c.getLong(c
                    .getColumnIndex("folder_rowid"));
        }

        return id;
    }

    private long getCurrentItemId() {
        return getItemId(getCurrentPosition());
    }

    /**
     * Returns the row's _id, or Long.MIN_VALUE when no positioned row exists; callers test for
     * that sentinel before acting.
     */
    private long getItemId(int position) {
        Cursor c = getItemCursor(position);
        long messageRowId = Long.MIN_VALUE;
        if (c != null && !c.isBeforeFirst()) {
            messageRowId = c.getLong(c
                          .getColumnIndex("_id"));
        }
        return messageRowId;
    }

    /**
     * The pager's position in DETAIL mode, the list's in every other mode.
     */
    private int getCurrentPosition() {
        int position = 0;
        if (mViewMode == VIEW_MODE_DETAIL) {
            position = mDetailView.getPosition();
        } else {
            position = mListView.getPosition();
        }
        return position;
    }

    /**
     * Copies the active view's position to the other one so switching modes after resume lands on
     * the same row.
     */
    private void syncCurrentPosition() {
        int position = getCurrentPosition();
        if (mViewMode == VIEW_MODE_DETAIL) {
            mListView.setPosition(position);
        } else {
            mDetailView.setPosition(position);
        }
    }

    /**
     * Reads flag_status for one message, 0 when the row is missing; the flag dialog uses 0, 1 and
     * 2 to pick its two choices.
     */
    private int getFlagStatus(long id) {
        int status = 0;
        Cursor cursor = getContentResolver().query(EasEmail.Messages.CONTENT_URI,
                new String[] { "flag_status" }, "_id=" + id, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    status = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        return status;
    }

    /**
     * Ids are joined with a trailing comma, e.g. [5, 9] becomes "5,9,"; an empty selection stores
     * null. The edit mode is stored in both cases.
     */
    private void saveSelectItems() {
        SharedPreferences.Editor editor = mPrefs.edit();

        int arraySize = mEditController.mCheckedIds.size();
        if(arraySize > 0){
            String selectIdsStr = new String();

            for(int i = 0; i < arraySize; i++) {
                selectIdsStr = selectIdsStr.concat(String.valueOf(mEditController.mCheckedIds.get(i)) + ",");
            }
            editor.putInt(PREF_EDIT_MODE, mEditMode);
            editor.putString(PREF_SELECTED_RIDS, selectIdsStr);
            editor.commit();
        }
        else {
            editor.putInt(PREF_EDIT_MODE, mEditMode);
            editor.putString(PREF_SELECTED_RIDS, null);
            editor.commit();
        }
    }

    /**
     * Needs a stored string containing a comma. Splitting "5,9," gives "5" and "9" because split
     * drops the trailing empty part. Each id is checked in the list when its row is loaded, and
     * every id is kept in mCheckedIds; onLoadFinished later drops ids with no row.
     */
    private void setCheckSelectItems(){
        if(mPrefs != null){
            String selectedIdsStr = mPrefs.getString(PREF_SELECTED_RIDS, null);
            if(selectedIdsStr != null && selectedIdsStr.indexOf(",") >= 0 ) {

                String[] selectItems = selectedIdsStr.split(",");

                mEditController.mCheckedIds.clear();

                for(String selectItem : selectItems) {
                    final int count = mListView.getCount();
                    for (int listIndex = 0; listIndex < count; ++listIndex) {
                        if (mListView.getItemIdAtPosition(listIndex) == Long.valueOf(selectItem)) {
                            mListView.setItemChecked(listIndex, true);
                            break;
                        }
                    }
                    mEditController.mCheckedIds.add(Long.valueOf(selectItem));
                }
            }
        }
    }

    /**
     * No context menu is built in DETAIL mode. The assert expects the long-click listener to have
     * stored the pressed position before the menu is created. The header is the subject, or a
     * no-title string when it is empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

        AdapterView<?> adapterView;
        if (mViewMode == VIEW_MODE_DETAIL) {
            return;
        } else {
            FrameLayout frame = (FrameLayout) mViewSwitcher.getCurrentView();
            adapterView = (AdapterView<?>) frame.getChildAt(0);
        }

        CursorAdapter adapter = (CursorAdapter) adapterView.getAdapter();
        if(adapter != null) {
            Cursor c = (Cursor) adapter.getItem(acmi.position);

            if (c != null) {
                Assert.assertTrue(acmi.position == getCurrentPosition());
                String title = c.getString(c.getColumnIndex("subject"));
                int messageType = c.getInt(c
                        .getColumnIndexOrThrow("message_type"));

                if (title != null) {
                    if (title.length() <= 0) {
                        menu.setHeaderTitle((CharSequence) getResources()
                                .getString(R.string.context_menu_no_title));
                    } else {
                        menu.setHeaderTitle(title);
                    }
                } else {
                    menu.setHeaderTitle(c.getString(c
                              .getColumnIndex("subject")));
                }

                // show with popup menu
                switch (mViewMode) {
                // Folder type and message type decide which items the list menu offers; the flag
                // item depends on isFlagEnable and the category item on category support.
                case MainView.VIEW_MODE_LIST:
                    // folder types: 3 drafts, 5 sent, 6 outbox; message type 15 meeting request
                    if (3 != mFolderType
                            && 6 != mFolderType
                            && 15 != messageType) {
                        menu.add(0, MENU_ITEM_REPLY, 0, R.string.menu_reply);
                        menu.add(0, MENU_ITEM_REPLY_ALL, 0,
                                R.string.menu_reply_all);
                        menu.add(0, MENU_ITEM_FORWARD, 0,
                                R.string.menu_forward);
                    }
                    menu.add(0, MENU_ITEM_SINGLE_DELETE, 0,
                            R.string.menu_delete);
                    if (6 != mFolderType &&
                            5 != mFolderType &&
                            3 != mFolderType) {
                        menu.add(0, MENU_ITEM_SINGLE_MOVE, 0,
                                R.string.menu_move);
                    }

                    if (6 == mFolderType) {
                        menu.add(0, MENU_ITEM_RESEND, 0, R.string.menu_resend);
                    }

                    if (3 != mFolderType &&
                            6 != mFolderType) {
                        if (c.getInt(c.getColumnIndex("read")) == 0) {
                                 menu.add(0, MENU_ITEM_READ, 0, R.string.menu_mark_read);
                        } else {
                            menu.add(0, MENU_ITEM_UNREAD, 0, R.string.menu_mark_unread);
                        }
                    }

                    if (isFlagEnable()) {
                        menu.add(0, MENU_ITEM_FLAG, 0,
                                (CharSequence) getString(R.string.flag_dialog_title))
                                .setIcon(R.drawable.ic_menu_flag);
                    }

                    if (6 != mFolderType &&
                            3 != mFolderType) {
                        if (EasUtils.isSupportMailCategory(this)) {
                            menu.add(0, MENU_ITEM_CATEGORY, 0,
                                    getString(R.string.menu_categorize));
                        }
                        menu.add(0, MENU_ITEM_MAKE_EVENT, 0,
                                getString(R.string.menu_make_event));
                        menu.add(0, MENU_ITEM_MAKE_TASK, 0,
                                getString(R.string.menu_make_task));
                    }
                    break;
                // Search results offer only reply, reply-all and forward, under the same folder
                // and message-type limits.
                case MainView.VIEW_MODE_SEARCH:
                    if (3 != mFolderType &&
                            6 != mFolderType &&
                            15 != messageType) {
                        menu.add(0, MENU_ITEM_REPLY, 0, R.string.menu_reply);
                        menu.add(0, MENU_ITEM_REPLY_ALL, 0,
                                R.string.menu_reply_all);
                        menu.add(0, MENU_ITEM_FORWARD, 0,
                                R.string.menu_forward);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * With bNoRefreshAndMove true it only returns to list mode; otherwise it refreshes and returns
     * to list only when no rows are left, then updates the title.
     */
    @Override
    public void onForceChangeListMode(boolean bNoRefreshAndMove)
    {
        if(bNoRefreshAndMove) {
            switchView(VIEW_MODE_LIST, NOT_SELECTED_EDIT_MODE);
        } else {
            if (mListRefrehHelper.refresh() <= 0) {
                switchView(VIEW_MODE_LIST, NOT_SELECTED_EDIT_MODE);
            }
            updateTitle("onForceChangeListMode");
        }
    }

    /**
     * Items are rebuilt on every preparation: removing group NONE drops the previous set, since
     * onCreateOptionsMenu adds none.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.removeGroup(Menu.NONE);

        switch (mViewMode) {
        case MainView.VIEW_MODE_LIST:

             menu.add(Menu.NONE, MENU_ITEM_NEW_MESSAGE, 0,
                    R.string.menu_new_message).setIcon(
                    R.drawable.ic_menu_new_message);

             menu.add(Menu.NONE, MENU_ITEM_CHANGE_FOLDER, 0,
                    R.string.menu_change_folder).setIcon(
                    R.drawable.ic_menu_change_folder);

            menu.add(Menu.NONE, MENU_ITEM_SEARCH, 0,
                    R.string.menu_search).setIcon(
                    R.drawable.ic_menu_search).setAlphabeticShortcut('s');

            // Folder types 6 and 3 get no sync item; the all box always gets it, and other folders
            // only when EmailProvider.Folders.isSyncable accepts their type.
            if (6 != mFolderType &&
                    3 != mFolderType) {
                boolean isSyncFolder = true;

                // All box: Always sync
                if (mCurrentFolderRid != -100) {
                    isSyncFolder = EmailProvider.Folders.isSyncable(mFolderType) ? true : false;
                }
                if (isSyncFolder) {
                    MenuItem syncMenu = menu.add(Menu.NONE, MENU_ITEM_SYNC, 0,
                            R.string.menu_sync_messages_ics).setIcon(
                            R.drawable.ic_menu_sync);
                    syncMenu.setEnabled(isSyncFolder);
                }
            }

            // Edit is listed but disabled when the list is empty, since there would be nothing to
            // select.
            MenuItem edit_menu = menu.add(Menu.NONE, MENU_ITEM_EDIT, 0,
                    R.string.menu_edit).setIcon(R.drawable.ic_menu_edit);
                if (mListView.getCount() <= 0) {
                    edit_menu.setEnabled(false);
                } else {
                    edit_menu.setEnabled(true);
            }

            if (6 != mFolderType &&
                    3 != mFolderType) {
                menu.add(Menu.NONE, MENU_ITEM_SORTING, 0, R.string.mail_sort)
                        .setIcon(R.drawable.ic_menu_sort);
                menu.add(Menu.NONE, MENU_ITEM_FILTER, 0,
                        getString(R.string.filter)).setIcon(
                        R.drawable.ic_menu_sort);
            }

            // Listed whenever flags are supported, that is for protocol 12.0 or higher.
            if(mIsFlagSupported) {
                menu.add(Menu.NONE, MENU_ITEM_DOWNLOAD_MANAGER, 0, R.string.title_download_manager)
                    .setIcon(R.drawable.ic_menu_download_manager);
            }

            menu.add(Menu.NONE, MENU_ITEM_SETTINGS, 0,
                    R.string.menu_settings).setIcon(
                    R.drawable.ic_menu_settings);

            break;
        case MainView.VIEW_MODE_DETAIL:
            // The selected row's message_type is read defensively; when the read fails it stays 0
            // and the reply items are shown.
            Cursor c = (Cursor) mDetailView.mGallery.getSelectedItem();

            if (6 != mFolderType) {
                int messageType = 0;
                if (c != null && !c.isBeforeFirst()) {
                    try {
                        messageType = c.getInt(c.getColumnIndexOrThrow("message_type"));
                    } catch (Exception e) {
                    }
                }
                if (15 != messageType) {
                    menu.add(Menu.NONE, MENU_ITEM_REPLY, 0, R.string.menu_reply)
                        .setIcon(R.drawable.ic_menu_reply);
                    menu.add(Menu.NONE, MENU_ITEM_REPLY_ALL, 0,
                       R.string.menu_reply_all).setIcon(R.drawable.ic_menu_reply_all);
                    menu.add(Menu.NONE, MENU_ITEM_FORWARD, 0,
                       R.string.menu_forward).setIcon(R.drawable.ic_menu_forward);
                }
            }

            // outside of search results, show move, delete, read/unread, flag and category actions
            if (mCurrentFolderRid != getSearchFolderRid() && mSearchController.isBeforeSearch()) {
                if (3 != mFolderType &&
                        6 != mFolderType &&
                        5 != mFolderType) {
                    menu.add(Menu.NONE, MENU_ITEM_SINGLE_MOVE, 0,
                            R.string.menu_move).setIcon(R.drawable.ic_menu_move);
                }

                if (6 == mFolderType) {
                    menu.add(Menu.NONE, MENU_ITEM_RESEND, 0, R.string.menu_resend)
                            .setIcon(R.drawable.ic_menu_send);
                }

                // Delete is always offered outside search results, whatever the folder type.
                menu.add(Menu.NONE, MENU_ITEM_SINGLE_DELETE, 0,
                        R.string.menu_delete).setIcon(R.drawable.ic_menu_delete);

                // The HTML item is added disabled and enabled only when mime_size is 0 and the
                // pager is not fetching already.
                if (c != null) {
                    if(mIsConvertHtmlViewSupported)
                    {
                       MenuItem htmlItemMenu = menu.add(Menu.NONE, MENU_ITEM_HTML, 0, 
                                   R.string.get_html).setIcon(
                                   R.drawable.ic_menu_view_html);
                              long mimeSize = c.getLong(c
                                      .getColumnIndex("mime_size"));
                              
                       htmlItemMenu.setEnabled(false); 
                              if (mimeSize == 0 && !mDetailView.isFetchProcess()) {
                     htmlItemMenu.setEnabled(true);
                       }       
                   }
                    // With flags, a read message gets unread and flag as submenus, an unread one
                    // only the flag item; there is no mark-read item in the pager menu.
                    if (isFlagEnable()) {

                        if (c.getInt(c.getColumnIndex("read")) > 0) {

                            menu.addSubMenu(Menu.NONE, MENU_ITEM_UNREAD, 0, R.string.menu_mark_unread)
                            .setIcon(R.drawable.ic_menu_mark);
                            menu.addSubMenu(Menu.NONE, MENU_ITEM_FLAG, 0, (CharSequence) getString(
                                   R.string.flag_dialog_title)).setIcon(R.drawable.ic_menu_flag);

                        } else {
                            menu.add(Menu.NONE, MENU_ITEM_FLAG, 0,
                                    (CharSequence) getString(R.string.flag_dialog_title))
                                    .setIcon(R.drawable.ic_menu_flag);
                        }
                    } else {
                        if (c.getInt(c.getColumnIndex("read")) > 0) {
                            menu.add(Menu.NONE, MENU_ITEM_UNREAD, 0,
                                  R.string.menu_mark_unread).setIcon(
                                  R.drawable.ic_menu_mark);
                        }
                    }

                    if (EasUtils.isSupportMailCategory(this)) {
                        menu.add(Menu.NONE, MENU_ITEM_CATEGORY, 0,
                                getString(R.string.menu_categorize)).setIcon(
                                R.drawable.ic_menu_category);
                    }
                }

                // Event and task creation are offered in every folder type outside search results.
                menu.add(Menu.NONE, MENU_ITEM_MAKE_EVENT, 0,
                        getString(R.string.menu_make_event)).setIcon(
                        R.drawable.ic_menu_make_event);
                menu.add(Menu.NONE, MENU_ITEM_MAKE_TASK, 0,
                        getString(R.string.menu_make_task)).setIcon(
                        R.drawable.ic_menu_make_task);
            }

            if(mIsFlagSupported) {
                menu.add(Menu.NONE, MENU_ITEM_DOWNLOAD_MANAGER, 0, R.string.title_download_manager)
                    .setIcon(R.drawable.ic_menu_download_manager);
            }
            break;
        default:
            break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // DO NOTHING!
        // menu items will be prepared at onPrepareOptionsMenu()

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Lets the base class handle the item first, then always returns doMenuAction's true.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        return doMenuAction(item);
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    /**
     * Back is consumed here when it changes mode; otherwise, and for unhandled keys, the event
     * goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        Cursor cursor = null;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mViewMode == VIEW_MODE_DETAIL) {

                // Back in the pager first leaves full-screen mode; only when full-screen was not
                // active does it leave the pager.
                mDetailView.hideZoom();
                if (mDetailView.isFullScreenMode()) {
                    mDetailView.onFullScreenControlClicked(false);
                    mDetailView.mBodyView.mIsFullScreenMode = false;
                    result = true;
                } else {
                    // Temporarily read messages become read on the background thread, and the list
                    // refresh then runs on the UI thread.
                    mHandler.post(new Runnable() { 
                         public void run() { 
  
                         ContentResolver cr = getContentResolver();        
                         changeTempSeenToSeen(cr); 
         
                     runOnUiThread(new Runnable() { 
                         public void run() { 
                         if (mListRefrehHelper != null) {
                              mListRefrehHelper.refresh(); 
                          } 
                         } 
                     }); 
                 } 
         });

                    // Returns to search results when a search has run, otherwise to the plain
                    // list.
                    if (!mSearchController.isBeforeSearch()) {
                        switchView(VIEW_MODE_SEARCH, NOT_SELECTED_EDIT_MODE);
                    } else {
                        switchView(VIEW_MODE_LIST, NOT_SELECTED_EDIT_MODE);
                    }
                    result = true;
                }
            } else if (mViewMode == VIEW_MODE_EDIT) {
                // Edit mode always ends; Back is consumed only when the cursor has rows, so with
                // an empty list the default handling also runs.
                cursor = getCursor();

                mEditController.mIsAllSelected = false;

                switchView(VIEW_MODE_LIST, NOT_SELECTED_EDIT_MODE);

                if (cursor != null && cursor.getCount() > 0) {
                    result = true;
                }
            } else if (mViewMode == VIEW_MODE_SEARCH) {
                // Leaving search restores the folder that was searched: the previous id when the
                // search folder is showing, else the current one.
                mListView.setCursorDirty(false);
                mListView.setQueryFilter(null);
                if(mCurrentFolderRid == getSearchFolderRid()) {
                    mListView.setCurrentFolder(mPreviousFolderRid);
                } else {
                    mListView.setCurrentFolder(mCurrentFolderRid);
                }
                switchView(VIEW_MODE_LIST, NOT_SELECTED_EDIT_MODE);
                result = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // The search key opens the search chooser only in list mode; in other modes it falls
            // through to the default handling.
            if (mViewMode == VIEW_MODE_LIST) {
                selectSearchMethod();
                return true;
            }
        } else if(keyCode == KeyEvent.KEYCODE_MENU) {
            if(mViewMode == VIEW_MODE_LIST) {
                this.invalidateOptionsMenu();
            }
        }

        if (!result) {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Sync start, finish and failure all just refresh the spinner, and only while visible.
     */
    private void onSyncItemsStarted(Intent intent) {
        if (mIsVisible) {
            refreshSyncProgress(intent);
        }
    }

    private void onSyncItemsDone(Intent intent) {
        if (mIsVisible) {
            refreshSyncProgress(intent);
        }
    }

    private void onSyncItemsFailed(Intent intent) {
        if (mIsVisible) {
            refreshSyncProgress(intent);
        }
    }

    /**
     * A false result means the current folder's row is gone after a folder sync; updateTitle has
     * already set the current id to -100, and here the all box is marked folder-changed and the
     * list reloaded.
     */
    private void onSyncFoldersDone(Intent intent) {
        if (!updateTitle(null)) {
            mCurrentFolderRid = -100;
            mListView.setCursorDirty(true);

            switchView(VIEW_MODE_LIST, NOT_SELECTED_EDIT_MODE);
        }
    }

    private void onFolderChangesOccurred(Intent intent) {
        updateTitle(null);
        
    }

    /**
     * Only folder kinds 2 and 1 are considered, and only changes to the shown folder or any change
     * while the all box is shown. The cursor is marked dirty even when not visible, so a later
     * switchView or resume requeries.
     */
    private void onItemChangesOccurred(Intent intent) {
        int folderKind = intent.getIntExtra("FolderKind", -1);

	    if (folderKind == 2 || folderKind == 1) {
            final long folderRid = intent.getLongExtra("FolderRowId",
                    -100);
            if (((mCurrentFolderRid == -100) || (mCurrentFolderRid == folderRid))
                    && mListView != null) {
                mListView.setCursorDirty(false);

                if (mIsVisible) {
                    if (mViewMode == VIEW_MODE_LIST || mViewMode == VIEW_MODE_SEARCH) {
                        // Example: a 600-row list always gets the dialog; a 40-row list gets it
                        // only when a broadcast reports 5 or more changes.
                        final int count = mListAdapter.getCount();
                        boolean bShowProgress = false;

                        // Show progress dialog if the loading count is
                        // high enough
                        if (count >= REFRESH_PROGRESS_THRESHOLD_FOR_UNDERLING_ITEMS) {
                            bShowProgress = true;
                        }

                        if (bShowProgress == false
                                && (intent.getIntExtra(
                                        "nAddedItems", 0)
                                        + intent.getIntExtra(
                                                "nUpdatedItems", 0) + intent
                                        .getIntExtra(
                                                "nDeletedItems", 0)) >= REFRESH_PROGRESS_THRESHOLD_FOR_CHANGED_ITEMS) {
                            bShowProgress = true;
                        }
                        // In search mode the requery waits until a search has run, so an empty
                        // search screen is not filled.
                        if(mViewMode != VIEW_MODE_SEARCH || !mSearchController.isBeforeSearch()) {
                            mListView.startAsyncQuery(1200,
                                    bShowProgress, "onItemChangesOccurred", true);
                        }
                    }
                }
            }
        }
    }

    private void onAttDownloadStarted(Intent intent) {
    }

    /**
     * Updates the attachment row only while a pager page is displayed and its attachment list has
     * an adapter.
     */
    private void onAttDownloadDone(Intent intent) {
        long itemRowId = intent.getLongExtra(
                "AttachmentRowId", -1);
        if (itemRowId > 0) {
            if (mDetailView != null) {
                View view = mDetailView.mGallery.getSelectedView();
                if (view != null) {
                    ListView list = mDetailView.mAttachList;
                    AttachmentListAdapter adapter = (AttachmentListAdapter) list.getAdapter();
                    if (adapter != null) {
                        adapter.updateList(itemRowId);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A missing attachment row counts as not inline, so the error toast is shown.
     */
    private void onAttDownloadFailed(Intent intent) {
        long rId = intent.getLongExtra(
                "AttachmentRowId", -1);
        int statusCode = intent.getIntExtra(
                "StatusCode", -1);
        boolean is_inline = false;

        // if attachment is inline, does not show popup about error message
        Uri uri = ContentUris.withAppendedId(EmailProvider.Attachments.CONTENT_URI,
                rId);
        Cursor c = getContentResolver().query(uri,
                new String[] { "is_inline" }, null, null,
                null);
        try {
            if (c != null && c.moveToFirst()) {
                is_inline = (c.getInt(0) == 1) ? true : false;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (!is_inline) {
            Toast.makeText(this,
                    UiUtils.getErrorMessage(this, 2, statusCode),
                    Toast.LENGTH_SHORT).show();
        }

        if (rId > 0) {
            if (mDetailView != null) {
                View view = mDetailView.mGallery.getSelectedView();
                if (view != null) {
                    ListView list = mDetailView.mAttachList;
                    AttachmentListAdapter adapter = (AttachmentListAdapter) list.getAdapter();
                    if (adapter != null) {
                        adapter.updateList(rId);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Acts only when the pager's selected message is the first id in the broadcast; other ids in
     * the array are not checked.
     */
    private void onFetchMimeItemStarted(Intent intent) {
        long[] itemRowIds = intent.getLongArrayExtra("ItemRowIds");
        if (mDetailView != null) {
            long itemId = mDetailView.mGallery.getSelectedItemId();

            if(itemRowIds != null && itemId == itemRowIds[0]) {
                mDetailView.refreshFetchButton(itemRowIds[0]);
            }
        }
    }

    /**
     * For the selected message: refresh the fetch button, refresh the list lightly, re-lay the
     * title bar in DETAIL mode, then reload the body.
     */
    private void onFetchMimeItemDone(Intent intent) {
        long[] itemRowIds = intent.getLongArrayExtra("ItemRowIds");
        if (mDetailView != null) {
            long itemId = mDetailView.mGallery.getSelectedItemId();
            if(itemRowIds != null && itemId == itemRowIds[0]) {
                mDetailView.refreshFetchButton(itemRowIds[0]);
                mListRefrehHelper.lightRefresh();

                if (mViewMode == VIEW_MODE_DETAIL)
                    mDetailView.flowTitleBar(500);
                mDetailView.startLoading(itemRowIds[0], true);
            }
        }
    }

    /**
     * The error toast appears even when another message is selected; the fetch button is hidden
     * only for the matching one.
     */
    private void onFetchMimeItemFailed(Intent intent) {
        long[] itemRowIds = intent.getLongArrayExtra("ItemRowIds");
        if (mDetailView != null) {
            long itemId = mDetailView.mGallery.getSelectedItemId();
            final int statusCode = intent.getIntExtra(
                    "StatusCode", -1);
            Toast.makeText(this,
                    UiUtils.getErrorMessage(this, 8, statusCode),
                    Toast.LENGTH_SHORT).show();
            if(itemRowIds != null && itemId == itemRowIds[0]) {
                mDetailView.refreshHideFetchButton();
            }
        }
    }
 
    /**
     * Same matching rule as the MIME handlers, for S/MIME fetches.
     */
    private void onFetchSMimeItemStarted(Intent intent) {
        long[] itemRowIds = intent.getLongArrayExtra("ItemRowIds");
        if (mDetailView != null) {
            long itemId = mDetailView.mGallery.getSelectedItemId();

            if(itemRowIds != null && itemId == itemRowIds[0]) {
                mDetailView.refreshFetchButton(itemRowIds[0]);
            }
        }
    }

    /**
     * Same sequence as onFetchMimeItemDone: button, light list refresh, title bar, then body
     * reload.
     */
    private void onFetchSMimeItemDone(Intent intent) {
        long[] itemRowIds = intent.getLongArrayExtra("ItemRowIds");
        if (mDetailView != null) {
            long itemId = mDetailView.mGallery.getSelectedItemId();
            if(itemRowIds != null && itemId == itemRowIds[0]) {
                mDetailView.refreshFetchButton(itemRowIds[0]);
                mListRefrehHelper.lightRefresh();

                if (mViewMode == VIEW_MODE_DETAIL)
                    mDetailView.flowTitleBar(500);
                mDetailView.startLoading(itemRowIds[0], true);
            }
        }
    }

    /**
     * Shows the error for any message but, unlike the MIME case, refreshes rather than hides the
     * fetch button of the matching one.
     */
    private void onFetchSMimeItemFailed(Intent intent) {
        long[] itemRowIds = intent.getLongArrayExtra("ItemRowIds");
        if (mDetailView != null) {
            long itemId = mDetailView.mGallery.getSelectedItemId();
            final int statusCode = intent.getIntExtra(
                    "StatusCode", -1);
            Toast.makeText(this,
                    UiUtils.getErrorMessage(this, 8, statusCode),
                    Toast.LENGTH_SHORT).show();
            if(itemRowIds != null && itemId == itemRowIds[0]) {
                mDetailView.refreshFetchButton(itemRowIds[0]);
            }
        }
    }

    /**
     * Refreshes the fetch button of the selected message when it is the first id reported.
     */
    private void onFetchItemStarted(Intent intent) {
        long[] itemRowIds = intent.getLongArrayExtra("ItemRowIds");
        if (mDetailView != null) {
            long itemId = mDetailView.mGallery.getSelectedItemId();

            if(itemRowIds != null && itemId == itemRowIds[0]) {
                mDetailView.refreshFetchButton(itemRowIds[0]);
            }
        }
    }

    /**
     * Refreshes the button and reloads the body without touching the list.
     */
    private void onFetchItemDone(Intent intent) {
        long[] itemRowIds = intent.getLongArrayExtra("ItemRowIds");
        if (mDetailView != null) {
            long itemId = mDetailView.mGallery.getSelectedItemId();
            if(itemRowIds != null && itemId == itemRowIds[0]) {
                mDetailView.refreshFetchButton(itemRowIds[0]);
                mDetailView.startLoading(itemRowIds[0], true);
            }
        }
    }

    /**
     * After a meeting response, the request message is removed locally through messageLocalDelete;
     * -1 means no row id was sent.
     */
    private void onMeetingResponseDone(Intent intent) {
        long itemRId = intent.getLongExtra("ItemRowId", -1);
        if( itemRId != -1){
           messageLocalDelete("_id=" + itemRId, null);
        }
    }

    /**
     * Uses operation code 1 for the error message; the fetch button is refreshed only for the
     * matching message.
     */
    private void onFetchItemFailed(Intent intent) {
        long[] itemRowIds = intent.getLongArrayExtra("ItemRowIds");
        long itemId = mDetailView.mGallery.getSelectedItemId();

        final int statusCode = intent.getIntExtra(
                "StatusCode", -1);
        Toast.makeText(this,
                UiUtils.getErrorMessage(this, 1 /* operation */, statusCode),
                Toast.LENGTH_SHORT).show();
        if(itemRowIds != null && itemId == itemRowIds[0]) {
            mDetailView.refreshFetchButton(itemRowIds[0]);
        }
    }

    /**
     * After a search the title shows the result count and keyword. Otherwise it counts unread mail
     * over all auto-sync folders (all box) or the current folder and posts the title to the UI
     * thread. It returns false only when the folder name is missing, after resetting the current
     * id to -100.
     */
    private boolean updateTitle(String caller) {
        boolean updated = true;
        if(mSearchController != null) {
            if(!mSearchController.isBeforeSearch()){
                setTitle(getString(R.string.search_result_title,
                    mListAdapter.getCount(), mSearchController.mSearchKeyword));
            }
            else {
                int unreadMessages = 0;
                if(mCurrentFolderRid == -100) {
                    long[] allBoxRids = getAllSyncFolders();
                    // With no folder list at all the title is left unchanged and true is returned.
                    if(allBoxRids == null) {
                        Log.w(TAG,"allBoxRids is null");
                        return true;
                    }
                    unreadMessages = EmailProvider.Folders.getUnreadMessagesCount(
                        this, allBoxRids);
                } else {
                    unreadMessages = EmailProvider.Folders.getUnreadMessagesCount(
                          this, new long[] {mCurrentFolderRid});
                }
                final String folderName = getCurrentFolderName();
                final int unreadCount = unreadMessages;

                if (folderName == null) {
                    updated = false;
                    mCurrentFolderRid = -100;
                } else {
                    // The title is posted to the UI thread so the method can be called from any
                    // thread; SEARCH mode has no branch because the search panel sets its own
                    // title.
                    runOnUiThread(new Runnable() {
                        public void run() {		
                            if(mViewMode == VIEW_MODE_LIST) {
                               setTitle(getResources().getString(R.string.item_count_title,
                                    folderName, unreadCount));
                            } else if (mViewMode == VIEW_MODE_EDIT) {
                                 setTitle(getString(R.string.edit_title, folderName, unreadCount));
                            } else if (mViewMode == VIEW_MODE_DETAIL) {
                              setTitle(getResources().getString(R.string.item_count_title,
                                  folderName, unreadCount));
                            }
                        }
                    });
                }
            }
        }

        return updated;
    }

    /**
     * Opened for rows tapped in folder type 3, with the row id, the original message it refers to,
     * and a result request so the return can reset the saved mode.
     */
    private void startDraftOrOutboxMessage(long messageRowId) {
        Intent intent = new Intent(this, Composer.class);
        intent.setAction(Composer.ACTION_EDIT_MESSAGE);	
        intent.putExtra("item_rid", messageRowId);
        intent.putExtra("is_outbox_message", true);
        intent.putExtra("original_rid", EmailProvider.Messages
          .getOriginalItemRid(this, messageRowId));

        startActivityForResult(intent, REQUEST_COMPOSER_RETURN_LIST_MODE);
    }

    /**
     * Ids of 0 or less, including the Long.MIN_VALUE sentinel, return null without a query;
     * otherwise reply_to is used, with from_message when it is null or empty.
     */
    private String getReplyTo(long messageRowId) {
        String replyTo = null;
        if (messageRowId > 0) {
            Uri uri = ContentUris.withAppendedId(
                    EasEmail.Messages.CONTENT_URI, messageRowId);
            Cursor c = getContentResolver().query(uri,
                    new String[] { "from_message", "reply_to"},
                    null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        replyTo = c.getString(c
                                .getColumnIndexOrThrow("reply_to"));
                        if (replyTo == null || replyTo.length() <= 0) {
                            replyTo = c
                                    .getString(c
                                    .getColumnIndexOrThrow("from_message"));
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }

        return replyTo;
    }

    /**
     * Returns early when the requested mode is already shown and either nothing is dirty or the
     * target is DETAIL; e.g. DETAIL to DETAIL with a dirty cursor only reapplies full-screen and
     * focus. Otherwise it updates mode and title, clears notifications on a real change, leaves
     * full-screen, sets up the mode and rebuilds the menu.
     */
    private void switchView(int mode, int editMode) {

        if (mViewMode == mode && mViewSwitcher != null
                && mViewSwitcher.getDisplayedChild() == mViewMode
                && (mListView.mCursorDirty == 0 || (mListView.mCursorDirty != 0 && mode == VIEW_MODE_DETAIL))) {
            Log.w(TAG, "same viewMode with no cursorDirty");
            if (mViewSwitcher != null && mViewMode == VIEW_MODE_DETAIL) {

                if (mDetailView.isFullScreenMode())
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                         WindowManager.LayoutParams.FLAG_FULLSCREEN);

                mViewSwitcher.requestFocus();
            }

            return;
        }

        int oldViewMode = mViewMode;
        // Read before mViewMode changes, because getCurrentPosition picks its view by the old
        // mode.
        int targetPos = getCurrentPosition();

        // A pager with no cursor or no rows cannot be shown, so DETAIL becomes LIST.
        if(mode == VIEW_MODE_DETAIL
           && (mDetailAdapter.getCursor() == null || mDetailAdapter.getCount() < 1)) {
            Log.w(TAG, "DetailView's cursor is invalid. change to listview...");
            mode = VIEW_MODE_LIST;
        }

        mViewMode = mode;
        updateTitle("switchView()");

        if (oldViewMode != mViewMode) {
            UiUtils.clearNewMailsNotification(this, mCurrentFolderRid);
        }

        if(mDetailView.isFullScreenMode() && mViewMode != VIEW_MODE_DETAIL) {
            mDetailView.onFullScreenControlClicked(false);
            mDetailView.mBodyView.mIsFullScreenMode = false;
        }

        switch (mViewMode) {
        // Clears every edit-mode trace and re-attaches the adapter so the normal row layout takes
        // effect, then queries (a no-op when clean) and restores the position.
        case VIEW_MODE_LIST:
            mEditController.stopEditMode();
            mEditController.mCheckedIds.clear();
            mEditController.mIsAllSelected = false;
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mListAdapter.setViewResource(R.layout.email_list_item);
            mListView.setAdapter(mListAdapter);

            mSearchController.setSearchLayoutVisibility(false);
            mSearchController.resetSearchControls();

            mListView.startAsyncQuery(
                    400,
                    mIsNewStart, "switchView",false);
            // Coming back from edit or search the list restarts at the top instead of the old
            // position.
            if (oldViewMode == VIEW_MODE_EDIT || oldViewMode == VIEW_MODE_SEARCH) {
                targetPos = 0;
            }
            mListView.setPosition(targetPos);

            mViewSwitcher.setDisplayedChild(0);

            break;

        // Only moves the pager to the list's row; no query runs, since the pager shares the list's
        // cursor.
        case VIEW_MODE_DETAIL:
            mEditController.stopEditMode();
            mSearchController.setSearchLayoutVisibility(false);

            mDetailView.setPosition(targetPos);
            mViewSwitcher.setDisplayedChild(1);

            break;

        // Multiple choice plus the edit row layout; the query runs without a forced dialog and the
        // list starts at the top.
        case VIEW_MODE_EDIT:
            mEditController.setSelectedMode(editMode);
            mEditController.startEditMode();
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mListAdapter.setViewResource(R.layout.email_edit_list_item);
            mListView.setAdapter(mListAdapter);

            mListView.startAsyncQuery(
                    400,
                    false, "switchView",false);
            mListView.setPosition(0);
            break;

        // Before any search the list is emptied so only results appear; the panel is made visible
        // before the keyboard is requested, since showSoftInputforSearchEditText needs the
        // inflated panel.
        case VIEW_MODE_SEARCH:
            mEditController.stopEditMode();

            mListAdapter.setViewResource(R.layout.email_list_item);
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);

            if(mSearchController.isBeforeSearch()) {
                mListAdapter.changeCursor(null);
            }
            mListView.setAdapter(mListAdapter);

            //
            // Search layout is visible first.
            //
            mSearchController.setSearchLayoutVisibility(true);

            mListView.setPosition(targetPos);
            mViewSwitcher.setDisplayedChild(0);

            mSearchController.showSoftInputforSearchEditText();

            break;

        default:
            break;
        }

        invalidateOptionsMenu();
    }

    /**
     * Returns the cursor of the list (LIST mode) or of the pager (all other modes), or null when
     * there is no adapter.
     */
    private Cursor getCursor() {
        AdapterView<?> view = (mViewMode == VIEW_MODE_LIST) ? mListView : mDetailView.mGallery;

        Cursor c = null;
        if (view != null) {
            CursorAdapter ca = (CursorAdapter) view.getAdapter();
            if (ca != null) {
                c = ca.getCursor();
            }
        }

        return c;
    }

    /**
     * Ids of folders with auto_sync=1 and folder_kind=2; an empty array when none match, and null
     * only when the query itself returns null.
     */
    private long[] getAllSyncFolders() {
        long[] alldirs = null;

        String filterClause = "auto_sync=1 AND folder_kind=2";
        Cursor c = getContentResolver().query(EasEmail.Folders.CONTENT_URI,
                new String[] { "_id" }, filterClause, null, null);
        try {
            if (c != null) {
                alldirs = new long[c.getCount()];
                int i = 0;
                if (c.moveToFirst()) {
                    do {
                        alldirs[i++] = c.getLong(0);
                    } while (c.moveToNext());
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if(alldirs == null) {
            Log.w(TAG,"getAllSyncFolders() returns null");
        }
        
        return alldirs;
    }

    /**
     * Joins the ids with commas, e.g. {3, 7, 9} gives "3,7,9"; null when the folder query failed.
     */
    private String getAllBoxSelectionStr() {
        String allBoxStr = null;
        long[] allRids = getAllSyncFolders();

        if(allRids == null)
            return allBoxStr;

        allBoxStr = new String();
        for(int i = 0 ; i < allRids.length; i++) {
            allBoxStr = allBoxStr.concat(Long.toString(allRids[i]));
            if(i != allRids.length - 1) {
                allBoxStr = allBoxStr.concat(",");
            }
        }
        return allBoxStr;
    }

    /**
     * Only RESULT_OK results are handled, and each request code is checked on its own.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if( requestCode == REQUEST_MOVE_FOLDER_CODE) {
                // Saving list mode makes the onResume that follows this result leave edit or
                // detail mode.
                SharedPreferences.Editor e = mPrefs.edit(); 
                e.putInt("view_mode", VIEW_MODE_LIST);
                e.commit();

                if(data != null) {
                    long folderRowId = data.getLongExtra("FolderRowId", -1);
                    Bundle b = data.getBundleExtra("KEY_SHARED_DATA");
                    if(b != null) {
                        long[] itemIds = b.getLongArray("ItemRowIds");
                        if(itemIds != null && itemIds.length > 0) {
                            messagesMove(itemIds, folderRowId);
                        }
                    }
                }
            }
            if (requestCode == REQUEST_COMPOSER_RETURN_LIST_MODE) {
                if (mViewMode == VIEW_MODE_DETAIL) {
                    SharedPreferences.Editor e = mPrefs.edit();
                    // Change to VIEW_MODE_LIST
                    e.putInt("view_mode", VIEW_MODE_LIST);
                    e.commit();
                }
            }
            // The S/MIME viewer's result action decides between deleting the message it names and
            // moving the items it returns.
            if (requestCode == REQUEST_SMIME_VIEW) {
                if (data != null) {
                    if (data.getAction() != null) {
                        if (MSG_DELETE.equals(data.getAction())) {
                              long msgId = data.getLongExtra("ItemRowId", -1);
                              messageDelete("_id=" + msgId, null);
                        } else if (MSG_MOVE.equals(data.getAction())) {
                            SharedPreferences.Editor e = mPrefs.edit(); 
                            e.putInt("view_mode", VIEW_MODE_LIST);
                            e.commit();

                            if(data != null) {
                                long folderRowId = data.getLongExtra("FolderRowId", -1);
                                Bundle b = data.getBundleExtra("KEY_SHARED_DATA");
                                if(b != null) {
                                    long[] itemIds = b.getLongArray("ItemRowIds");
                                    if(itemIds != null && itemIds.length > 0) {
                                        messagesMove(itemIds, folderRowId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Always resets to before-search. Protocol versions below 12.0, or a folder type that is not
     * syncable, go straight to local search and return true; otherwise the local/online chooser
     * opens and false is returned.
     */
    private boolean selectSearchMethod() {
        mSearchController.mIsBeforeSearch = true;

        try {
            if (Account.getDefault(MainView.this).getProtocolVersion()
                    .compareTo(EASVersion.EAS_12_0) < 0
                    || EmailProvider.Folders.isSyncable(mFolderType) == false) {
                mSearchController.setSearchMode(SearchController.LOCAL_SEARCH_MODE);
                switchView(VIEW_MODE_SEARCH, NOT_SELECTED_EDIT_MODE);

                return true;
            }  else {
                showAlertDlg(DIALOG_SEARCH_SELECT);
            }

        } catch (Account.AccountNotReadyException e) {
            // Without a ready account no search starts and false is returned.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sends only for a real row id, not the Long.MIN_VALUE sentinel.
     */
    private void reSendMessages(long messageId) {
        if (messageId != Long.MIN_VALUE) {
            SyncControllerService.sendMail(MainView.this, messageId);
        }
    }

    /**
     * Flags need protocol 12.0 or higher and a folder type other than 3, 6 and 4.
     */
    private boolean isFlagEnable() {
      // not for drafts (3), outbox (6) and deleted items (4)
      return (mIsFlagSupported &&
              3 != mFolderType &&
              6 != mFolderType &&
              4 != mFolderType) ? true : false;
    }

    /**
     * Nothing is shown once the activity is finishing. Loading and refreshing share one dialog,
     * which is dismissed and shown again so the new message takes effect.
     */
    private void showProgressDlg(int dialogId) {
        if(isFinishing()) {
            Log.w(TAG,"Show progress dialog discarded - Activity is finishing...");
            return;
        }

        if (dialogId == DIALOG_PROGRESS_LOADING) {
            if(mLoadingDlg.isShowing()) {
                mLoadingDlg.dismiss();
            }
            mLoadingDlg.setMessage(getString(R.string.loading_messages));

            mLoadingDlg.show();

        } else if (dialogId == DIALOG_PROGRESS_REFRESHING) {
            if(mLoadingDlg.isShowing()) {
                mLoadingDlg.dismiss();
            }
            mLoadingDlg.setMessage(getString(R.string.refreshing_messages));

            mLoadingDlg.show();

        } else if (dialogId == DIALOG_PROGRESS_SEARCHING) {
            // The searching dialog ignores Back; its Cancel button cancels the dialog, which
            // cancels the search job and shows the canceling dialog.
            if (mSearchingDlg == null) {
                mSearchingDlg = new ProgressDialog(this);
                mSearchingDlg.setCancelable(false);
                mSearchingDlg.setMessage(getString(R.string.searching));
                mSearchingDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getResources().getString(android.R.string.cancel),
                        new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.cancel();
                            }
                        });
                mSearchingDlg
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                mSearchController.searchCancel();
                                showProgressDlg(DIALOG_PROGRESS_SEARCH_CANCEL);
                            }
                        });
            }

            if(mSearchingDlg.isShowing()) {
                mSearchingDlg.dismiss();
            }
            mSearchingDlg.show();

        } else if (dialogId == DIALOG_PROGRESS_SEARCH_CANCEL) {
            if (mSearchCancelDlg == null) {
                mSearchCancelDlg = new ProgressDialog(this);
                mSearchCancelDlg.setCancelable(true);
                mSearchCancelDlg.setMessage(getString(R.string.canceling));
            }

            if(mSearchCancelDlg.isShowing()) {
                mSearchCancelDlg.dismiss();
            }
            mSearchCancelDlg.show();
            // Marks the next search result or failure as the end of a cancelled search.
            mIsCancelMode = true;
        }

        return;
    }

    /**
     * There is no branch for the refreshing id: that dialog is the same object as the loading one
     * and is closed with the loading id.
     */
    private void dismissProgressDlg(int dialogId) {
        if (dialogId == DIALOG_PROGRESS_LOADING) {
            if (mLoadingDlg != null && 
                mLoadingDlg.isShowing()) {
                mLoadingDlg.dismiss();
            }
        } else if (dialogId == DIALOG_PROGRESS_SEARCHING) {
            if (mSearchingDlg != null && 
                mSearchingDlg.isShowing()) {
                mSearchingDlg.dismiss();
            }
        }
        else if (dialogId ==  DIALOG_PROGRESS_SEARCH_CANCEL) {
            if (mSearchCancelDlg != null
                    && mSearchCancelDlg.isShowing()) {
                mSearchCancelDlg.dismiss();
            }
        }
    }

    /**
     * Uses the id of the row at the current position.
     */
    private void showAlertDlg(int dialogId) {
        showAlertDlg(dialogId, getCurrentItemId());
    }

    private void showAlertDlg(int dialogId, final long itemId) {

        // Any open alert, filter or category dialog is closed first, so only one is open at a
        // time.
        dismissAlertDlg();

        if (dialogId == DIALOG_FLAG) {
            // Status 0 offers set and complete, 1 offers set and clear, 2 offers complete and
            // clear; any other value is treated like 0.
            switch (getFlagStatus(itemId)) {
            case 0:
                mFlagMenuItems = new String[] {
                        getString(R.string.flag_set),
                        getString(R.string.flag_complete) };
                break;
            case 1:
                mFlagMenuItems = new String[] {
                        getString(R.string.flag_set),
                        getString(R.string.flag_clear) };
                break;
            case 2:
                mFlagMenuItems = new String[] {
                        getString(R.string.flag_complete),
                        getString(R.string.flag_clear) };
                break;
            default:
                mFlagMenuItems = new String[] {
                        getString(R.string.flag_set),
                        getString(R.string.flag_complete) };
                break;
            }

            mAlertDlg = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.flag_dialog_title))
                    .setItems(mFlagMenuItems,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    // The row is read again at click time, not when the dialog was
                                    // built; after the flag change the list refreshes and a
                                    // delayed mail sync is requested.
                                    Cursor cursor = getItemCursor(getCurrentPosition());

                                    if (mFlagMenuItems[which].compareTo(getString(R.string.flag_set)) == 0) {
                                        FlagsHelper.flagSet(MainView.this, cursor);
                                    } else if (mFlagMenuItems[which].compareTo(getString(R.string.flag_complete)) == 0) {
                                        FlagsHelper.flagChangeToComplete(MainView.this, cursor);
                                    } else if (mFlagMenuItems[which].compareTo(getString(R.string.flag_clear)) == 0) {
                                        FlagsHelper.flagClear(MainView.this, cursor);
                                    }

                                    mListRefrehHelper.refresh();

                                    if (mViewMode == VIEW_MODE_DETAIL) {
                                        mDetailView.flowTitleBar(500);
                                    }
                                    SyncControllerService.requestMailSyncDealyed(MainView.this);

                                }
                            }).create();
        } else if (dialogId == DIALOG_ENABLE_SYNC) {
            // OK enables sync for kind 2 and starts a sync; Cancel or Back cancels the dialog, and
            // cancelling finishes the activity.
            int stringId;

                stringId = R.string.popup_enter_mailview_with_disabled_sync;

            mAlertDlg = new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(stringId)
                .setPositiveButton(android.R.string.ok,
                   new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                         EasSettings.SyncSettings.setSyncEnablePlatform(
                                MainView.this, 2, true);

                         Intent svc = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
                         svc.putExtra("FolderKind", 2);
                         startService(svc);
                      }
                   })
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel,
                   new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                         dialog.cancel();
                      }
                   }).create();

            mAlertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    MainView.this.finish();
                }
            });
        } else if(dialogId == DIALOG_ENOUGHT_INTERNAL_MEMORY) {

            // OK also cancels the dialog, so dismissing the memory alert in any way ends the
            // activity.
            mAlertDlg = new AlertDialog.Builder(this)
            .setTitle(android.R.string.dialog_alert_title)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.out_of_memory_error)
            .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
             }
            }).create();

            mAlertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            MainView.this.finish();
                 }
            });
        } else if (dialogId == DIALOG_SINGLE_DELETE) {
            // The id passed in when the dialog was built is deleted, not the row current at click
            // time. The message text depends on the folder and the ask_delete preference.
            mAlertDlg = new AlertDialog.Builder(MainView.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.menu_delete)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (itemId != Long.MIN_VALUE) {
                                     mDetailView.onFullScreenControlClicked(false);
                                     mDetailView.mBodyView.mIsFullScreenMode = false;
                                    messageDelete("_id=" + itemId, null);
                                }
                            }
                        })
                    .setNegativeButton(android.R.string.cancel, null).create();
                    if(mFolderType == EasConstants.FolderTypes.DEFAULT_DELETED){
                       mAlertDlg.setMessage(getResources().getString(R.string.forever_delete_message));
                    } else if (mPrefs.getBoolean("ask_delete", true)) {
                    mAlertDlg.setMessage(getResources().getString(R.string.message_will_be_deleted));
                }
        } else if (dialogId == DIALOG_MULTI_DELETE) {
            // The where clause is built from the checked ids at click time; the message uses the
            // plural text when more than one id is checked.
            mAlertDlg = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.menu_delete)
                    .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            String where = UiUtils.getDatabaseWhereClause(UiUtils.changeLongListTolongArray(mEditController.mCheckedIds));
                            if(!TextUtils.isEmpty(where)) {
                                messageDelete(where, null);	
                            }
                            switchView(VIEW_MODE_LIST, NOT_SELECTED_EDIT_MODE);
                        }
                    }).setNegativeButton(android.R.string.cancel, null)
                    .create();
                    if(mFolderType == EasConstants.FolderTypes.DEFAULT_DELETED){
                       if(mEditController.mCheckedIds.size() > 1){
                          mAlertDlg.setMessage(getResources().getString(R.string.forever_delete_messages));
                       } else {
        	           mAlertDlg.setMessage(getResources().getString(R.string.forever_delete_message));
	               }
                    } else if (mPrefs.getBoolean("ask_delete", true)) {
                    if(mEditController.mCheckedIds.size() > 1){
                        mAlertDlg.setMessage(getResources().getString(R.string.messages_will_be_deleted));
                    } else {
        	        mAlertDlg.setMessage(getResources().getString(R.string.message_will_be_deleted));
	            }
                }
        } else if (dialogId == DIALOG_SEARCH_INPUT_FAULT) {

            mAlertDlg = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.search_input_fault_title)
                    .setMessage(R.string.search_input_fault_message)
                    .setPositiveButton(android.R.string.ok,
                    null).create();

        } else if (dialogId == DIALOG_SEARCH_SELECT) {
            // Choice 0 is local search; choice 1 is online search, which also sets the default
            // date range before the search view opens.
            mAlertDlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.search_selection)
                    .setItems(
                            new String[] {
                                    getString(R.string.local_search),
                                    getString(R.string.online_search) },
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    if(which == 0) {
                                        mSearchController.setSearchMode(SearchController.LOCAL_SEARCH_MODE);
                                    } else {
                                        mSearchController.setSearchMode(SearchController.ONLINE_SEARCH_MODE);
                                        mSearchController.initSearchDate();
                                    }
                                    switchView(VIEW_MODE_SEARCH, NOT_SELECTED_EDIT_MODE);
                                }
                            }).create();
        } else if (dialogId == DIALOG_SORTING_SELECT) {
            // The checkbox starts from the saved keep-sort flag and the list from the current sort
            // code.
            String[] mMenuItems = new String[] {getString(R.string.date), getString(R.string.from_label),
                                                getString(R.string.what_label), getString(R.string.priority_label)};

            final boolean isSortSave = mPrefs.getBoolean(PREF_MAIL_SORT_FLAG_SAVE, false);

            View sortingLayout = LayoutInflater.from(this).inflate(R.layout.sorting_select_view, null);
            final CheckBox checkBox = (CheckBox) sortingLayout.findViewById(R.id.sort_save_option);
            checkBox.setText(R.string.sort_save_option);
            checkBox.setChecked(isSortSave);

            mWhich = mSortCode;
            mAlertDlg = new AlertDialog.Builder(this)
                                       .setTitle(getString(R.string.mail_sort))
                                       .setSingleChoiceItems(mMenuItems, mSortCode, new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog, int button) {
                                               mWhich = button;
                                           }
                                       })
                                       .setView(sortingLayout)
                                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog, int button) {
                                               // Preferences are written on the background thread;
                                               // mSortCode is set there too, and the requery runs
                                               // on the UI thread.
                                               mHandler.post(new Runnable() {
                                                   public void run() {
                                                       SharedPreferences.Editor e = mPrefs.edit();
                                                       e.putInt(PREF_MAIL_SORT, mWhich);
                                                       e.commit();
                                                       
                                                       boolean isChecked = checkBox.isChecked();
                                                       e.putBoolean(PREF_MAIL_SORT_FLAG_SAVE, isChecked);
                                                       e.commit();
                                                       
                                                       mSortCode = mWhich;

                                                       runOnUiThread(new Runnable() {
                                                           public void run() {
                                                               mListView.setCursorDirty(false);
                                                               mListView.startAsyncQuery(200, true, "onSorting", false);
                                                           }
                                                       });	
                                                   }
                                               });
                                           }
                                       })
                                       .setNegativeButton(android.R.string.cancel, null)
                                       .create();
        } else if (dialogId == DIALOG_FILTER) {
            // The filter dialog is a separate class; its saved filter and category replace the
            // current ones and trigger a requery. The early return skips mAlertDlg, which no
            // branch here built.
            mFilterDlg = new FilterSelectDialog(MainView.this, 0,
                                                mCategoryCode,mFilterCode);

            mFilterDlg.setOnFilterButtonListener(new FilterSelectDialog.OnFilterButtonListener() {
                public void onSave(int filter, String category) {
                    mFilterCode = filter;
                    mCategoryCode = category;

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mListView.setCursorDirty(false);
                                    mListView.startAsyncQuery(200, true, "onFiltering", false);
                                }
                            });
                        }
                    });
                }

                public void onCancel() {
                }
            });

            mFilterDlg.show();
            return;
        } else if (dialogId == DIALOG_CATEGORY) {
            // Sets categories for the current row; saving refreshes the list, re-lays the title
            // bar and requests a delayed sync.
            mCategoryDlg = new CategorySettingDialog(MainView.this, 1, getCurrentItemId(), null, true);
            mCategoryDlg.setOnCategorySettingButtonListener(new CategorySettingDialog.OnCategorySettingButtonListener() {
                public void onSave(String category) {
                    mListRefrehHelper.refresh();

                    if (mViewMode == VIEW_MODE_DETAIL)
                        mDetailView.flowTitleBar(500);
                    SyncControllerService.requestMailSyncDealyed(MainView.this);
                }

                public void onOK() {
                }

                public void onCancel() {
                }
            });

            mCategoryDlg.show();
            return;
        }

        // Reached only by the branches that built mAlertDlg.
        mAlertDlg.show();
    }

    /**
     * Uses operation code 7 for the error text; OK only closes the dialog.
     */
    private void showSearchFailedDlg(int statusCode) {

        dismissAlertDlg();

        mAlertDlg = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.search_fail)
                .setMessage(
                        UiUtils.getErrorMessage(this,
                                7, statusCode))
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        }).create();
        mAlertDlg.show();
    }

    /**
     * Each dialog reference is cleared only when that dialog was showing.
     */
    private void dismissAlertDlg() {
        if (mAlertDlg != null && mAlertDlg.isShowing()) {
            mAlertDlg.dismiss();
            mAlertDlg = null;
        }
        if( (mFilterDlg != null) && (mFilterDlg.isShowing())){
            mFilterDlg.dismiss();
            mFilterDlg = null;
        }
        if((mCategoryDlg != null) && (mCategoryDlg.isShowing())){
            mCategoryDlg.dismiss();
            mCategoryDlg = null;
        }
    }

    /**
     * The all box offers delete and mark-read, folder types 6 and 3 only delete, and every other
     * folder delete, move and mark-read.
     */
    private void showEditActionDlg() {
        dismissEditActionDlg();

        final CharSequence[] ITEMS_ALL_BOX = { getString(R.string.menu_delete),
        getString(R.string.menu_mark_read) };

        final CharSequence[] ITEMS_OUTBOX_DRAFT = { getString(R.string.menu_delete) };

        final CharSequence[] ITEMS_COMMON = { getString(R.string.menu_delete),
                getString(R.string.menu_move), getString(R.string.menu_mark_read) };

        final CharSequence[] items;

        if (mCurrentFolderRid == -100) {
            items = ITEMS_ALL_BOX;
        } else if (6 == mFolderType || 3 == mFolderType) {
            items = ITEMS_OUTBOX_DRAFT;
        } else {
            items = ITEMS_COMMON;
        }

        AlertDialog.Builder builder =
            new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The chosen label is matched against each string resource to find the action;
                    // mEditMode is set after switchView, which takes the mode as an argument.
                    if (items[which].toString().matches(getString(R.string.menu_delete))) {
                        switchView(VIEW_MODE_EDIT, EDIT_MODE_DELETE);
                        mEditMode = EDIT_MODE_DELETE;
                    } else if (items[which].toString().matches(getString(R.string.menu_move))) {
                        switchView(VIEW_MODE_EDIT, EDIT_MODE_MOVE);
                        mEditMode = EDIT_MODE_MOVE;
                    } else if (items[which].toString().matches(getString(R.string.menu_mark_read))) {
                        switchView(VIEW_MODE_EDIT, EDIT_MODE_MARK_READ);
                        mEditMode = EDIT_MODE_MARK_READ;
                    }

                    Toast.makeText(getApplicationContext(), items[which].toString(),
                                   Toast.LENGTH_LONG).show();
                }
            });

        mEditActionDlg = builder.setTitle(getString(R.string.menu_edit)).create();
        mEditActionDlg.show();
    }

    private void dismissEditActionDlg() {
        if (mEditActionDlg != null && mEditActionDlg.isShowing()) {
            mEditActionDlg.dismiss();
            mEditActionDlg = null;
        }
    }

    /**
     * Does nothing before the refresh helper exists or after onDestroy; otherwise it follows
     * messageMarkRead but uses the temporary-read service calls.
     */
    @Override
    public void messageTempMarkRead(long messageId, boolean read) {
        if (mListRefrehHelper != null) {
            if (mPrefs.getBoolean("read_sync_on_server", false)) {
                SyncControllerService.requestTempReadItemsDontSyncOnServer(getApplicationContext(),
                        new long[] { messageId }, read);
            } else {
                SyncControllerService.requestTempReadItems(getApplicationContext(),
                        new long[] { messageId }, read);
            }
            mListRefrehHelper.refresh();

            if (mViewMode == VIEW_MODE_DETAIL)
                mDetailView.flowTitleBar(500);
            updateTitle("messageTempMarkRead()");
            Intent intent = new Intent();
            intent.setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
            sendBroadcast(intent);
        }
    }

    /**
     * Keeps the search state: mode, keyword, date range, paging indexes and the panels inflated
     * from view stubs. mIsBeforeSearch stays true until doQuerySearch runs and returns to true
     * through resetSearchControls or selectSearchMethod.
     */
    private class SearchController {
        private static final int LOCAL_SEARCH_MODE = 0;
        private static final int ONLINE_SEARCH_MODE = 1;
        /**
         * UP shows the date row with the up arrow; DOWN hides the date row and shows the down
         * arrow.
         */
        private static final int BUTTON_STATUS_UP = 0; // UP ARROW
        private static final int BUTTON_STATUS_DOWN = 1; // DOWN ARROW

        private String mSearchKeyword;

        private int mSearchMode;
        private Date mSearchStartDate;
        private Date mSearchEndDate;

        private DateClickListener mStartDateClicklistener;
        private DateClickListener mEndDateClicklistener;

        private int mArrowBtnStatus;

        /**
         * Many MainView methods branch on this to tell an empty search screen from shown results.
         */
        private boolean mIsBeforeSearch = true;
        private View mSearchPanel = null;
        private View mMorePanel = null;
        /**
         * Job returned by the last online search request; searchCancel cancels it.
         */
        private SearchMailboxJob mSearchService;

        /**
         * Inclusive result range per request: the first page is 0 to 24, and each "more" adds 25
         * (25 to 49, and so on); the previous range is kept for a rollback after cancel.
         */
        private int mSearchStartIndex;
        private int mSearchEndIndex;
        private int mSearchTotalCount;
        private int mPrevStartIndex;
        private int mPrevEndIndex;

        /**
         * Closes any open start or end date picker.
         */
        public void removeDatePickerDialog() {
            if ( mStartDateClicklistener != null) {
                mStartDateClicklistener.removeDatePickerDialog();
            }

            if ( mEndDateClicklistener != null) {
                mEndDateClicklistener.removeDatePickerDialog();
            }
        }

        private SearchController() {
        }

    /**
     * Marks the search as run even when the network check stops an online search.
     */
    private void doQuerySearch() {
        mIsBeforeSearch = false;

        // Online search shows the search folder, starts paging at 0 to 24 with an unknown total,
        // hides "more" and sends a new-text request before querying.
        if(mSearchMode == ONLINE_SEARCH_MODE) {
            if (!UiUtils.isNetworkAvailable(MainView.this)) {
                Toast.makeText(
                        MainView.this,
                        getString(R.string.error_network_disconnect),
                        Toast.LENGTH_SHORT).show();
            } else {
                mListView.setCurrentFolder(getSearchFolderRid());

                mListView.setQueryFilter(null);
                mSearchStartIndex = 0;
                mSearchEndIndex = 24;
                mPrevStartIndex = mSearchStartIndex;
                mPrevEndIndex = mSearchEndIndex;
                mSearchTotalCount = -1;

                hideMorePanel();
                doOnlineSearchCommand(true);
                mListView.startAsyncQuery(
                        400,
                        false, "doQuerySearch", false);
            }
        } else {
            // Local search filters the folder being searched with the keyword selection, prefixed
            // by " AND " because the loader appends it after the folder clause.
            mListView.setCursorDirty(false);
            mListView.setCurrentFolder(mPreviousFolderRid);
            mListView.setQueryFilter(" AND " + UiUtils.getMailsFilterSelection(mSearchKeyword));

            mListView.startAsyncQuery(
                    400,
                    true, "doQuerySearch", false);

            // This placeholder sits inside the empty view, so it is seen only when the search
            // returns no rows.
            LinearLayout placeholder = (LinearLayout) mEmptyView
                    .findViewById(R.id.empty_search);
            placeholder.setVisibility(View.VISIBLE);
        }
    }

        /**
         * The default range ends now and starts at UTC midnight 30 days earlier. For an
         * auto-syncing folder, or the all box, both ends move back by the sync filter period.
         * Example: filter 3 gives a range from 37 days ago to 7 days ago.
         */
        private void initSearchDate() {
            Calendar startCal;
            Calendar endCal;

            // Used when there is no sync settings row for kind 2.
            int syncEmailPeriod = 2;
            boolean isAutoSyncFolder = false;

            endCal = Calendar.getInstance();
            endCal.setTimeZone(TimeZone.getTimeZone("UTC"));
            endCal.setTimeInMillis(System.currentTimeMillis());
            int year = endCal.get(Calendar.YEAR);
            int month = endCal.get(Calendar.MONTH);
            int day = endCal.get(Calendar.DAY_OF_MONTH);
            startCal = Calendar.getInstance();
            startCal.setTimeZone(TimeZone.getTimeZone("UTC"));
            startCal.set(year, month, day, 0, 0, 0);
            startCal.add(Calendar.DATE, -30);

            ContentValues values = EasSettings.SyncSettings
                    .fetchInfo(getContentResolver(),
                            new String[] { "filter" },
                            2);

            // A folder that is not syncable, or whose row is missing, keeps isAutoSyncFolder
            // false, so the range is not shifted.
            if (mPreviousFolderRid != -100L) {
                ContentValues folderValues = EasUtils.fetchFolderInfo(
                        getContentResolver(), 2,
                        new String[] { "folder_type",
                                "auto_sync" },
                        "_id=" + mPreviousFolderRid, null);
                if ((folderValues != null)
                        && EmailProvider.Folders.isSyncable(folderValues
                                .getAsInteger("folder_type"))) {
                    isAutoSyncFolder = (folderValues
                            .getAsInteger("auto_sync") == 1 ? true
                            : false);
                }
            } else {
                // just_prev_folder is all-box folder
                isAutoSyncFolder = true;
            }

            if (values != null) {
                syncEmailPeriod = values.getAsInteger("filter");
            }

            if (isAutoSyncFolder) {
                switch (syncEmailPeriod) {
                case 1: // 1 day
                    endCal.add(Calendar.DATE, -1);
                    startCal.add(Calendar.DATE, -1);
                    break;
    
                case 2: // 3 days
                    endCal.add(Calendar.DATE, -3);
                    startCal.add(Calendar.DATE, -3);
                    break;
    
                case 3: // 1 week
                    endCal.add(Calendar.DATE, -7);
                    startCal.add(Calendar.DATE, -7);
                    break;
    
                case 4: // 2 weeks
                    endCal.add(Calendar.DATE, -14);
                    startCal.add(Calendar.DATE, -14);
                    break;
    
                case 5: // 1 month
                    endCal.add(Calendar.MONTH, -1);
                    startCal.add(Calendar.MONTH, -1);
                    break;
                }
            }

            // New Date objects replace the old ones, which is why importOrVisibleSearchStub
            // re-points the date listeners.
            mSearchStartDate = startCal.getTime();
            mSearchEndDate = endCal.getTime();
        }

        /**
         * Sends the start as stored. The end date is changed in place: today gets the current time
         * of day, any other day 23:59:59, before UiUtils.convertLocalTimeZone. The paging indexes
         * and the new-text flag are added as well.
         */
        private void putSearchStartTime(Intent intent, boolean isNewText) {
            intent.putExtra("SearchStartDate", mSearchStartDate.getTime());

            Date now = new Date();
            if ( mSearchEndDate.getYear() == now.getYear()  && mSearchEndDate.getMonth() == now.getMonth() && mSearchEndDate.getDate() == now.getDate()) {                
               mSearchEndDate.setHours(now.getHours());    
               mSearchEndDate.setMinutes(now.getMinutes());    
               mSearchEndDate.setSeconds(now.getSeconds());
           } else {
               mSearchEndDate.setHours(23);
               mSearchEndDate.setMinutes(59);   
               mSearchEndDate.setSeconds(59);   
           }

            intent.putExtra("SearchEndDate", (UiUtils.convertLocalTimeZone(mSearchEndDate)).getTime());

            intent.putExtra("SearchNewText", isNewText);
            intent.putExtra("SearchStartIndex", mSearchStartIndex);
            intent.putExtra("SearchEndIndex", mSearchEndIndex);
        }

        /**
         * True when the list of sync folders for kind 2 contains the all-box id -100.
         */
        private boolean isSyncFolderIsAllBox() {
            long[] syncFolders = EmailProvider.Folders.getSyncFolderRids(
                    getContentResolver(), 2, false);
            if (syncFolders != null) {
                for (long lo : syncFolders) {
                    if (lo == -100) return true;
                }
            }

            return false;
        }

        /**
         * A real previous folder is searched as is; from the all box, -100 is sent when the sync
         * list holds it, otherwise the kind-2, type-2 folder found by lookup.
         */
        private void doOnlineSearchCommand(boolean isNewText) {
            Intent intent = new Intent();
            long searchRid;
            if( mPreviousFolderRid != -100) {
                searchRid = mPreviousFolderRid;
            } else if (isSyncFolderIsAllBox() == true) {
                searchRid = mPreviousFolderRid;
            } else  {
                searchRid = EasUtils.getFolderRowIdByType(
                        getContentResolver(), 2, 2);
            }
            intent.putExtra("FolderRowIds",
                    new long[] { searchRid });
            intent.putExtra("SearchQuery", mSearchKeyword);
            putSearchStartTime(intent, isNewText);

            mSearchService = SyncControllerService.requestSearchMailbox(MainView.this, intent);
        }

        /**
         * Any online search start shows the cancellable searching dialog.
         */
        private void setOnlineSearchStarted(Intent intent) {
            showProgressDlg(DIALOG_PROGRESS_SEARCHING);
        }

        /**
         * Ignored once search mode was left. After a cancel, the "more" panel hides and the total
         * is unknown; otherwise the total comes from the broadcast. setSearchLayoutVisibility then
         * shows "more" while the end index is below total - 1; e.g. a total of 60 with end 24
         * shows it, while end 74 after two pages hides it.
         */
        private void setOnlineSearchDone(Intent intent) {
            if (mViewMode != VIEW_MODE_SEARCH) {
               Log.w(TAG, "searchView finished already.");
               return;
            }

            dismissProgressDlg(DIALOG_PROGRESS_SEARCHING);

            boolean wasCanceled = mIsCancelMode;
            if (mIsCancelMode) {
                mIsCancelMode = false;
                dismissProgressDlg(DIALOG_PROGRESS_SEARCH_CANCEL);
                hideMorePanel();
                mSearchTotalCount = -1;
            }

           if (mSearchMode == ONLINE_SEARCH_MODE) {
            if (!wasCanceled) {
                mSearchTotalCount = intent
                        .getIntExtra("SearchTotalCount", -1);
            }
            // A total of zero or less, or unknown after a cancel, shows the empty-search
            // placeholder.
            if(mSearchTotalCount <= 0) {
                LinearLayout placeholder = (LinearLayout) mEmptyView
                        .findViewById(R.id.empty_search);
                placeholder.setVisibility(View.VISIBLE);
            }

            // The down button appear when search successful
            mArrowBtnStatus = BUTTON_STATUS_DOWN;
        }

           // Change search view layout
            setSearchLayoutVisibility(true);

            updateTitle(null);
        }

        /**
         * Ignored once search mode was left. A cancelled search that reports status -99 after a
         * search ran requeries the results; a failure that was not cancelled shows the failure
         * dialog.
         */
        private void setOnlineSearchFailed(Intent intent) {
            if (mViewMode != VIEW_MODE_SEARCH) {
                Log.w(TAG, "searchView finished already.");
                return;
            }

            int statusCode = intent.getIntExtra(
                        "StatusCode", -1);
            if (mIsCancelMode) {
                mIsCancelMode = false;

                dismissProgressDlg(DIALOG_PROGRESS_SEARCH_CANCEL);

                if (statusCode == -99 && mViewMode == VIEW_MODE_SEARCH && !mIsBeforeSearch) {
                    mListView.setCursorDirty(false);
                    mListView.startAsyncQuery(
                            1200,
                            false, "onOnlineSearchFailed", false);
                    // Past the first page the previous range is restored and "more" stays, so the
                    // next "more" requests that page again; on the first page "more" hides and the
                    // total resets.
                    if(mSearchMode == ONLINE_SEARCH_MODE) {
                        // Set up indexes for "more" click
                        if(mSearchStartIndex > 0) {
                            importOrVisibleMoreStub();
                            mSearchStartIndex = mPrevStartIndex;
                            mSearchEndIndex = mPrevEndIndex;
                        } else {
                            hideMorePanel();
                            mSearchTotalCount = -1;
                        }
                    }
                }
            } else {
                 showSearchFailedDlg(statusCode);

                 // Status 12 also drops paging.
                 if (statusCode == 12) {
                         hideMorePanel();
                         mSearchTotalCount = -1;
                 }
            }

            updateTitle(null);
            dismissProgressDlg(DIALOG_PROGRESS_SEARCHING);

            // keep showing search view...
            setSearchLayoutVisibility(true);
        }

        /**
         * Returns to before-search and empties the keyword box once the panel exists.
         */
        private void resetSearchControls() {
        mIsBeforeSearch = true;

        if (mSearchPanel != null) {
            EditText searchKeywordView = (EditText) mSearchPanel
                    .findViewById(R.id.search_keyword_view);

           searchKeywordView.setText("");
            }
        }

        private void searchCancel() {
            if(mSearchService != null) {
                mSearchService.cancel();
            }
        }

        /**
         * The first call inflates the panel and wires the keyword, search, arrow and date
         * controls; later calls only show it and point the date listeners at the current Date
         * objects.
         */
        private void importOrVisibleSearchStub() {
            if (mSearchPanel != null) {
                mSearchPanel.setVisibility(View.VISIBLE);

                mStartDateClicklistener.setDate(mSearchStartDate);
                mEndDateClicklistener.setDate(mSearchEndDate);
            } else {
                mSearchPanel = ((ViewStub) findViewById(R.id.search_layout_stub)).inflate();
                mSearchPanel.setVisibility(View.VISIBLE);

                final EditText searchKeywordView = (EditText) mSearchPanel.findViewById(R.id.search_keyword_view);

                // Any key in the box, while "more" is visible and the text length differs from the
                // searched keyword, hides "more" and resets the total; only lengths are compared.
                searchKeywordView.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v,int keyCode, KeyEvent event) {
                        if (mMorePanel != null && mMorePanel.getVisibility() == View.VISIBLE
                            && mSearchKeyword.length() != searchKeywordView.getText().toString().length()) {
                            hideMorePanel();
                            mSearchTotalCount = -1;
                        }
                        return false;
                    }
                });

                ImageButton searchButton = (ImageButton) mSearchPanel.findViewById(R.id.search_button);
                searchButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        mSearchKeyword = searchKeywordView.getText().toString();

                        // Shorter keywords open the input-fault dialog; valid ones hide the
                        // keyboard and then run doQuerySearch on the UI thread.
                        if (mSearchKeyword.length() < SEARCH_TEXT_MIN_LENGTH) {
                            showAlertDlg(DIALOG_SEARCH_INPUT_FAULT);
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null) {
                                            IBinder binder = searchKeywordView.getWindowToken();
                                            if (binder != null)
                                                imm.hideSoftInputFromWindow(binder, 0);
                                        }
                                    } catch (RuntimeException e) {
                                    }
                                    doQuerySearch();
                                }
                            });
                        }
                    }
                });

                // The down arrow expands the date row and the up arrow collapses it.
                ImageButton downArrowBtn = (ImageButton) mSearchPanel.findViewById(R.id.down_button);
                downArrowBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mArrowBtnStatus = BUTTON_STATUS_UP;
                        changeSearchDateLayoutVisibility();
                    }
                });

                ImageButton upArrowBtn = (ImageButton) mSearchPanel.findViewById(R.id.up_button);
                upArrowBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                         mArrowBtnStatus = BUTTON_STATUS_DOWN;
                         changeSearchDateLayoutVisibility();
                    }
                });

                Button searchStartDateBtn = (Button) mSearchPanel.findViewById(R.id.start_date);
                Button searchEndDateBtn = (Button) mSearchPanel.findViewById(R.id.end_date);

                // Each listener seeds its picker from the Date it holds.
                mStartDateClicklistener = new DateClickListener(mSearchStartDate);
                mEndDateClicklistener = new DateClickListener(mSearchEndDate);

                searchStartDateBtn.setOnClickListener(mStartDateClicklistener);
                searchEndDateBtn.setOnClickListener(mEndDateClicklistener);
            }
        }


        /**
         * Requires the panel to be inflated. The focus and keyboard request is posted 100 ms later
         * on a Handler bound to the calling thread's looper.
         */
        private void showSoftInputforSearchEditText(){
             EditText searchKeywordView =
                      (EditText) mSearchPanel.findViewById(R.id.search_keyword_view);
             searchKeywordView.setFocusable(true);
            
             Handler handler = new Handler();
             handler.postDelayed(new Runnable() {
                 public void run() {

                 EditText searchKeywordView =
                     (EditText) mSearchPanel.findViewById(R.id.search_keyword_view);
                 searchKeywordView.requestFocus();
                 InputMethodManager imm =
                     (InputMethodManager) getSystemService(
                     Context.INPUT_METHOD_SERVICE);
                 imm.showSoftInput(searchKeywordView,
                     InputMethodManager.SHOW_IMPLICIT);
             }
             }, 100);
         }

        /**
         * The first call inflates and wires the panel. "More" saves the current range, moves both
         * ends forward by 25 (0-24 becomes 25-49), and requests the next page without new text.
         */
        private void importOrVisibleMoreStub() {
            if(mMorePanel != null) {
                mMorePanel.setVisibility(View.VISIBLE);
            }
            else {
                mMorePanel = ((ViewStub) findViewById(R.id.more_layout_stub)).inflate();
                mMorePanel.setVisibility(View.VISIBLE);

                Button more = (Button) mMorePanel.findViewById(R.id.more);
                more.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mPrevStartIndex = mSearchStartIndex;
                        mPrevEndIndex = mSearchEndIndex;

                        mSearchStartIndex = mSearchStartIndex + 25;
                        mSearchEndIndex = mSearchEndIndex + 25;
                        doOnlineSearchCommand(false);
                    }
                });
            }
        }

        /**
         * Safe to call before the panel is inflated.
         */
        private void hideMorePanel() {
           if(mMorePanel != null) {
              mMorePanel.setVisibility(View.GONE);
           }
        }

        /**
         * Showing swaps the regular empty placeholder for the search panel, sets the hint, and
         * shows dates only for online search. Hiding restores the placeholder and hides the panel
         * and "more".
         */
        private void setSearchLayoutVisibility(boolean visible) {
            LinearLayout placeholder = (LinearLayout) mEmptyView.findViewById(R.id.empty_layout);
            LinearLayout searchPlaceholder = (LinearLayout) mEmptyView.findViewById(R.id.empty_search);

            if (visible) {
                importOrVisibleSearchStub();

                placeholder.setVisibility(View.GONE);

                setSearchKeywordViewHint();

                if(mSearchMode == ONLINE_SEARCH_MODE) {
                    changeSearchDateLayoutVisibility();
                    updateTimeControls();

                } else {
                    LinearLayout searcDatehLayout = (LinearLayout) mSearchPanel.findViewById(R.id.search_date_layout);

                    ImageButton upArrowBtn = (ImageButton) mSearchPanel.findViewById(R.id.up_button);
                    ImageButton downArrowBtn = (ImageButton) mSearchPanel.findViewById(R.id.down_button);

                    searcDatehLayout.setVisibility(View.GONE);
                    upArrowBtn.setVisibility(View.GONE);
                    downArrowBtn.setVisibility(View.GONE);
                }

                // Before a search the title names the search type; after one the "more" panel
                // follows the paging rule, and updateTitle shows the result title.
                if (mIsBeforeSearch == true) {
                    searchPlaceholder.setVisibility(View.GONE);
                    if (mSearchMode == ONLINE_SEARCH_MODE) {
                       setTitle(R.string.online_search);
                    } else {
                       setTitle(R.string.local_search);
                    }
                } else {
                    if(mSearchMode == ONLINE_SEARCH_MODE) {
                        if(mSearchEndIndex < mSearchTotalCount - 1) {
                            importOrVisibleMoreStub();
                        } else {
                            hideMorePanel();
                        }
                    }
                }
            } else {
                placeholder.setVisibility(View.VISIBLE);
                searchPlaceholder.setVisibility(View.GONE);

                if(mSearchPanel != null) {
                    mSearchPanel.setVisibility(View.GONE);
                }
                hideMorePanel();
            }
        }

        /**
         * Online mode starts with the date row expanded.
         */
        private void setSearchMode(int searchMode) {
            mSearchMode = searchMode;
            if(mSearchMode == ONLINE_SEARCH_MODE) {
               mArrowBtnStatus = BUTTON_STATUS_UP;
            }
        }

        /**
         * Writes both dates to their buttons with the system date format.
         */
        private void updateTimeControls() {
            Button searchStartDateBtn = (Button) mSearchPanel.findViewById(R.id.start_date);
            Button searchEndDateBtn = (Button) mSearchPanel.findViewById(R.id.end_date);

            searchStartDateBtn.setText(mSystemDateFormat.format(mSearchStartDate));
            searchEndDateBtn.setText(mSystemDateFormat.format(mSearchEndDate));
        }

        /**
         * Applies mArrowBtnStatus to both arrows and the date row.
         */
        private void changeSearchDateLayoutVisibility() {
            LinearLayout searcDatehLayout = (LinearLayout) mSearchPanel.findViewById(R.id.search_date_layout);

            ImageButton upArrowBtn = (ImageButton) mSearchPanel.findViewById(R.id.up_button);
            ImageButton downArrowBtn = (ImageButton) mSearchPanel.findViewById(R.id.down_button);

            if (mArrowBtnStatus == BUTTON_STATUS_UP) {
                upArrowBtn.setVisibility(View.VISIBLE);
                downArrowBtn.setVisibility(View.GONE);

                searcDatehLayout.setVisibility(View.VISIBLE);
            } else {
                upArrowBtn.setVisibility(View.GONE);
                downArrowBtn.setVisibility(View.VISIBLE);

                searcDatehLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Handles a picked date for whichever button opened the picker. The picker's month is
         * 0-based like Date's, and a picked year y is stored as y - 1900 because Date keeps years
         * that way. Only the date fields change; the time of day stays.
         */
        private class DateListener implements DatePickerDialog.OnDateSetListener {
            View mView;

            public DateListener( View view) {
                this.mView = view;
            }

            public void onDateSet(DatePicker view, int year, int month,
                    int monthDay) {

                Date now = new Date();
                Button searchStartDateBtn =
                    (Button) mSearchPanel.findViewById(R.id.start_date);

                // The view passed to the constructor is compared with the start button to tell
                // which date was picked.
                if (mView == searchStartDateBtn) {

                    // Changing a date after a search resets the total and refreshes the panel,
                    // which hides "more".
                    if (mIsBeforeSearch == false &&
                            (mSearchStartDate.getYear() != year - 1900 ||
                            mSearchStartDate.getMonth()  != month ||
                            mSearchStartDate.getDate() != monthDay)) {
                        mSearchTotalCount = -1;
                        setSearchLayoutVisibility(true);
                    }

                    mSearchStartDate.setYear(year - 1900);
                    mSearchStartDate.setMonth(month);
                    mSearchStartDate.setDate(monthDay);

                    // A start later than now pulls both dates to today; a start after the end
                    // moves the end to the start's day.
                    if(mSearchStartDate.after(now)) {
                        mSearchStartDate.setYear(now.getYear());
                        mSearchStartDate.setMonth(now.getMonth());
                        mSearchStartDate.setDate(now.getDate());

                        mSearchEndDate.setYear(now.getYear());
                        mSearchEndDate.setMonth(now.getMonth());
                        mSearchEndDate.setDate(now.getDate());
                    } else if (mSearchStartDate.after(mSearchEndDate)) {
                        mSearchEndDate.setYear(mSearchStartDate.getYear());
                        mSearchEndDate.setMonth(mSearchStartDate.getMonth());
                        mSearchEndDate.setDate(mSearchStartDate.getDate());
                    }
                }
                else {
                    // The end date follows the same rules: reset paging after a search, then clamp
                    // to today or pull the start back to the end's day.
                    if (mIsBeforeSearch == false &&
                        (mSearchEndDate.getYear() != year - 1900 ||
                        mSearchEndDate.getMonth()  != month ||
                        mSearchEndDate.getDate() != monthDay)) {
                        mSearchTotalCount = -1;
                        setSearchLayoutVisibility(true);
                    }

                    mSearchEndDate.setYear(year - 1900);
                    mSearchEndDate.setMonth(month);
                    mSearchEndDate.setDate(monthDay);

                    if(mSearchEndDate.after(now)) {
                        mSearchEndDate.setYear(now.getYear());
                        mSearchEndDate.setMonth(now.getMonth());
                        mSearchEndDate.setDate(now.getDate());
                    } else if(mSearchEndDate.before(mSearchStartDate)){
                        mSearchStartDate.setYear(mSearchEndDate.getYear());
                        mSearchStartDate.setMonth(mSearchEndDate.getMonth());
                        mSearchStartDate.setDate(mSearchEndDate.getDate());
                    }
                }

                // Refreshes both buttons, since either date may have changed.
                updateTimeControls();
            }
        }

        /**
         * Opens a date picker seeded from the Date it holds, adding 1900 back to Date's year;
         * removeDatePickerDialog closes the last one opened.
         */
        private class DateClickListener implements View.OnClickListener {
            private Date mDate;

            private DatePickerDialog mDatePickerDialog;

            public DateClickListener(Date date) {
                mDate = date;
            }

            public void setDate(Date date) {
                this.mDate = date;
            }

            public void removeDatePickerDialog() {
                if (mDatePickerDialog != null) {
                    mDatePickerDialog.dismiss();
                    mDatePickerDialog = null;
                }
            }

            public void onClick(View v) {
                mDatePickerDialog = new DatePickerDialog(MainView.this, new DateListener(v),
                        mDate.getYear() + 1900, mDate.getMonth(), mDate.getDate());
                mDatePickerDialog.show();
            }
        }

        /**
         * The hint names the folder being searched, using the same lookup as the title.
         */
        private void setSearchKeywordViewHint() {
            EditText searchKeywordView = (EditText) mSearchPanel.findViewById(R.id.search_keyword_view);
            searchKeywordView.setHint(getString(R.string.search_hint, getCurrentFolderName()));
        }

        /**
         * Read by MainView to tell an untouched search screen from shown results.
         */
        private boolean isBeforeSearch() {
            return mIsBeforeSearch;
        }
    }

    /**
     * Pager subclass that gives the base view the activity's folder type and flag support.
     */
    class DetailView extends MailDetailView {
        public DetailView(MainView context) {
            super(context, false);
        }

        @Override
        public int getFolderType() {
             return mFolderType;
        }

        @Override
        public boolean isSupportedVersEAS_12() {
            return mIsFlagSupported;
        }
    }

    /**
     * Owns the edit bar and the list of checked row ids that delete, move and mark-read act on.
     */
    private class EditModeController {
        // Edit mode chosen in the edit action dialog
        int mSelectedMode;

        public EditModeController() {
        }

        public void setSelectedMode(int edit_mode) {
            mSelectedMode = edit_mode;
        }

        /**
         * True between startEditMode and stopEditMode; refreshButtons asserts it.
         */
        boolean mIsStarted = false;

        /**
         * Cached by startEditMode after the bar is inflated; refreshCheckCnt writes their labels.
         */
        View mBtnSelectAll = null;
        View mBtnDeselectAll = null;
        View mBtnDelete = null;
        View mBtnMove = null;
        View mBtnReadMark = null;
        View mBtnCancel = null;

        /**
         * Row ids in the order they were checked, without duplicates; onLoadFinished drops ids
         * whose rows are gone after a requery.
         */
        final List<Long> mCheckedIds = new ArrayList<Long>();

        /**
         * Set by select-all and cleared by unselect-all, by Back and by returning to list mode;
         * setEditButtonVisibility reads it.
         */
        boolean mIsAllSelected = false;

        /**
         * The bar is made visible (inflating it on first use) before the buttons are looked up,
         * since they live inside it.
         */
        public void startEditMode() {
            setEditButtonBarVisibility(View.VISIBLE);

            if (mBtnSelectAll == null) {
                View editButtonContainer = findViewById(R.id.edit_mode_button_bar);
                mBtnSelectAll = (Button) editButtonContainer.findViewById(R.id.select_all);
                mBtnDeselectAll = (Button) editButtonContainer.findViewById(R.id.unselect_all);
                mBtnDelete = (Button) editButtonContainer.findViewById(R.id.delete);
                mBtnMove = (Button) editButtonContainer.findViewById(R.id.move);
                mBtnReadMark = (Button) editButtonContainer.findViewById(R.id.read_mark);
            }

            int size = 0;
            if(mCheckedIds != null) {
               size = mCheckedIds.size();
            }

            refreshCheckCnt(size);

            mIsStarted = true;
        }

        /**
         * Hides the bar but keeps the checked ids; switchView clears them separately for list
         * mode.
         */
        public void stopEditMode() {
            setEditButtonBarVisibility(View.GONE);

            mIsStarted = false;
        }

        /**
         * The first VISIBLE call inflates the stub and wires the buttons; later ones only apply
         * the mode's button layout. Hiding before the first inflate does nothing.
         */
        private void setEditButtonBarVisibility(int visibility) {
            View editButtonContainer = findViewById(R.id.edit_mode_button_bar);
            if (visibility == View.VISIBLE) {
                if (editButtonContainer == null) {
                    ViewStub stub = (ViewStub) findViewById(R.id.edit_mode_button_container_stub);
                    editButtonContainer = stub.inflate();
                    if (editButtonContainer != null) {
                        initEditButtonBar(editButtonContainer);
                    }
                } else {
                    setEditButtonVisibility(editButtonContainer);
                }
            }

            if (editButtonContainer != null) {
                editButtonContainer.setVisibility(visibility);
            }
        }

        /**
         * Without a chosen mode only the move button changes: hidden for folder types 3, 5 and 6.
         * A chosen mode shows only its own button.
         */
        private void setEditButtonVisibility(View editButtonContainer) {
            Button delete_btn = (Button) editButtonContainer.findViewById(R.id.delete);
            Button select_all_btn = (Button) editButtonContainer.findViewById(R.id.select_all);
            Button unselect_all_btn = (Button) editButtonContainer.findViewById(R.id.unselect_all);
            Button move_btn = (Button) editButtonContainer.findViewById(R.id.move);
            Button read_mark_btn = (Button) editButtonContainer.findViewById(R.id.read_mark);

           if (mSelectedMode == NOT_SELECTED_EDIT_MODE) {
                switch (mFolderType) {
                    case 3:
                    case 5:
                    case 6:
                        move_btn.setVisibility(View.GONE);
                        break;
                    default:
                        move_btn.setVisibility(View.VISIBLE);
                        break;
                }
           } else if (mSelectedMode == EDIT_MODE_DELETE) {
                delete_btn.setVisibility(View.VISIBLE);
                move_btn.setVisibility(View.GONE);
                read_mark_btn.setVisibility(View.GONE);
           } else if (mSelectedMode == EDIT_MODE_MOVE) {
                delete_btn.setVisibility(View.GONE);
                move_btn.setVisibility(View.VISIBLE);
                read_mark_btn.setVisibility(View.GONE);
           } else if (mSelectedMode == EDIT_MODE_MARK_READ) {
                delete_btn.setVisibility(View.GONE);
                move_btn.setVisibility(View.GONE);
                read_mark_btn.setVisibility(View.VISIBLE);
           }

            // Enabled states are set only for all selected or none checked; a partial selection
            // leaves them as refreshButtons last set them.
            if (mEditController.mIsAllSelected) {
                delete_btn.setEnabled(true);
                move_btn.setEnabled(true);
                read_mark_btn.setEnabled(true);
                select_all_btn.setVisibility(View.GONE);
                unselect_all_btn.setVisibility(View.VISIBLE);
            } else if (mEditController.mCheckedIds.size() <= 0) {
                delete_btn.setEnabled(false);
                move_btn.setEnabled(false);
                read_mark_btn.setEnabled(false);
                select_all_btn.setVisibility(View.VISIBLE);
                unselect_all_btn.setVisibility(View.GONE);
            }
        }

        /**
         * Wires select-all, unselect-all and the three action buttons; the action buttons act on
         * mCheckedIds.
         */
        private void initEditButtonBar(View editButtonContainer) {
            Button delete_btn = (Button) editButtonContainer.findViewById(R.id.delete);
            Button select_all_btn = (Button) editButtonContainer.findViewById(R.id.select_all);
            Button unselect_all_btn = (Button) editButtonContainer.findViewById(R.id.unselect_all);
            Button move_btn = (Button) editButtonContainer.findViewById(R.id.move);			
            Button read_mark_btn = (Button) editButtonContainer.findViewById(R.id.read_mark);			

            setEditButtonVisibility(editButtonContainer);

            select_all_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Button select_all_btn = (Button) findViewById(R.id.select_all);
                    Button unselect_all_btn = (Button) findViewById(R.id.unselect_all);
                    Button delete_btn = (Button) findViewById(R.id.delete);
                    Button move_btn = (Button) findViewById(R.id.move);
                    Button read_mark_btn = (Button) findViewById(R.id.read_mark);

		            select_all_btn.setVisibility(View.GONE);
                    unselect_all_btn.setVisibility(View.VISIBLE);

                	// Rebuilds the id list from scratch, so ids already checked are not added
                	// twice.
                	mEditController.mCheckedIds.clear();

                	for(int i=0; i<mListView.getCount(); i++) {
                        mListView.setItemChecked(i, true);
                        mEditController.mCheckedIds.add(mListView.getItemIdAtPosition(i));
                	}

                    mEditController.mIsAllSelected = true;

                    delete_btn.setEnabled(true);
                    move_btn.setEnabled(true);
                    read_mark_btn.setEnabled(true);
                    refreshCheckCnt(mEditController.mCheckedIds.size());
                }
            });

            unselect_all_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Button select_all_btn = (Button) findViewById(R.id.select_all);
                    Button unselect_all_btn = (Button) findViewById(R.id.unselect_all);
                    Button delete_btn = (Button) findViewById(R.id.delete);
                    Button move_btn = (Button) findViewById(R.id.move);
                    Button read_mark_btn = (Button) findViewById(R.id.read_mark);

                    select_all_btn.setVisibility(View.VISIBLE);		
                    unselect_all_btn.setVisibility(View.GONE);		
                    delete_btn.setEnabled(false);
                    move_btn.setEnabled(false);
                    read_mark_btn.setEnabled(false);
                    mEditController.mIsAllSelected = false;

                    mEditController.mCheckedIds.clear();

                    // clearChoices alone already clears the list's check state; every row is also
                    // unchecked explicitly.
                    mListView.clearChoices();
                    for (int i = 0 ; i < mListView.getCount(); i++) {
                        mListView.setItemChecked(i, false);
                    }
                    
                    refreshCheckCnt(0);
                }
            });

            // Moves only when something is checked, always from the current folder.
            move_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    long[] itemRowIds = 
                          UiUtils.changeLongListTolongArray(mEditController.mCheckedIds);
                    if(itemRowIds != null && itemRowIds.length > 0) {
                        selectFolderToMoveItems(itemRowIds, mCurrentFolderRid);
                    }
                }
            });

            delete_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    messageMultiDelete();
                    
                }
            });

            read_mark_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {                    
                    messageMultiMarkRead(true);
                    
                }
            });
        }

        /**
         * Asserts a non-empty list in edit mode. Select-all hides and deselect-all shows when
         * every row is checked, e.g. 3 of 3; the action buttons enable for any count above zero.
         */
        private void refreshButtons(int nSelectCount) {
            ListView lv = mListView;
            int totalCount = lv.getCount();

            Assert.assertTrue(totalCount > 0);
            Assert.assertTrue(mIsStarted == true);

           mBtnSelectAll.setVisibility((nSelectCount == totalCount) ? View.GONE
                    : View.VISIBLE);
           mBtnDeselectAll.setVisibility((nSelectCount == totalCount) ? View.VISIBLE
                    : View.GONE);
           mBtnDelete.setEnabled(nSelectCount > 0);
           mBtnMove.setEnabled(nSelectCount > 0);
           mBtnReadMark.setEnabled(nSelectCount > 0);

            refreshCheckCnt(nSelectCount);
        }

        /**
         * A non-zero count is appended to each action label as " (n)", e.g. " (2)"; zero restores
         * the plain labels.
         */
        public void refreshCheckCnt(int nSelectCount) {
            Resources res = getResources();

            if (nSelectCount != 0) {
                String text = " (" + nSelectCount + ")";
                ((Button) mBtnDelete).setText(res
                        .getString(R.string.menu_delete) + text);
                ((Button) mBtnMove).setText(res.getString(R.string.menu_move)
                        + text);
               ((Button) mBtnReadMark).setText(res.getString(R.string.menu_mark_read)
                       + text);
            } else {
               ((Button) mBtnDelete).setText(res.getString(R.string.menu_delete));
               ((Button) mBtnMove).setText(res.getString(R.string.menu_move));
               ((Button) mBtnReadMark).setText(res.getString(R.string.menu_mark_read));
            }
        }
    }

    /**
     * The mail list is its own click, selection and long-click listener; it tracks the current
     * position, the dirty flag and the search filter, and owns the loader callbacks.
     */
    private class MailListView extends ListView implements AdapterView.OnItemClickListener,
            AdapterView.OnItemSelectedListener, AdapterView.OnItemLongClickListener {
        private Context mContext;

        /**
         * One of 0, CURSOR_DIRTY_FOLDER_CHANGED or CURSOR_DIRTY_ITEMS_CHANGED; cleared by
         * startAsyncQuery.
         */
        private int mCursorDirty;

        private int mPosition;

        /**
         * Extra selection text appended verbatim after the folder clause, so it has to start with
         * " AND ".
         */
        private String mQueryFilter;

        public MailListView(Context context) {
            super(context);

            mContext = context;

            setOnItemClickListener(this);
            setOnItemSelectedListener(this);
            setOnItemLongClickListener(this);

            setSelected(true);

            mCursorDirty = 0;

            mPosition = 0;

            mQueryFilter = null;
        }

        /**
         * Loader id 0 is the only loader; startAsyncQuery restarts that same id.
         */
        public void initMailListLoader() {
            getLoaderManager().initLoader(0, null, new ListLoaderCallback());
        }

        /**
         * true marks a folder change, false marks changed items.
         */
        public void setCursorDirty(boolean folderChanged) {
            if (folderChanged) {
                this.mCursorDirty = CURSOR_DIRTY_FOLDER_CHANGED;
            } else {
                this.mCursorDirty = CURSOR_DIRTY_ITEMS_CHANGED;
            }
        }

        public void setQueryFilter(String queryFilter) {
            mQueryFilter = queryFilter;
        }

        /**
         * Clamps to the last row: with 10 rows, 15 becomes 9; with no rows the position becomes
         * -1.
         */
        public void setPosition(int position) {
            mPosition = Math.min(position, getCount() - 1);
            setSelection(mPosition);
        }

        /**
         * Clamps again because the row count can shrink after a requery.
         */
        public int getPosition() {
            mPosition = Math.min(mPosition, getCount() - 1);
            return mPosition;
        }

        /**
         * An id of -1 is treated as the all box (-100), and a request for the folder already shown
         * is ignored. When the target is the search folder, or no search folder exists (id -1)
         * while in search mode, the previous folder becomes the folder being left, unless that folder is already the
         * search folder. Any other target becomes both current and previous. Example: from folder
         * 12 into search folder 50 gives current 50 and previous 12; from 50 to folder 30 gives 30
         * and 30.
         */
        public void setCurrentFolder(long folderRowId) {
            if (folderRowId == -1) {
                folderRowId = -100;
            }

            // Requesting the folder already shown logs a warning and changes nothing.
            if (folderRowId != mCurrentFolderRid) {
                mCursorDirty = CURSOR_DIRTY_FOLDER_CHANGED;

                long inboxRid = getSearchFolderRid();

                if (inboxRid == folderRowId || (inboxRid == -1 && mViewMode == VIEW_MODE_SEARCH)) {
                    if (mCurrentFolderRid != inboxRid) {
                       mPreviousFolderRid = mCurrentFolderRid;
                    }
                } else {
                    mPreviousFolderRid = folderRowId;
                }

                mCurrentFolderRid = folderRowId;

                // Reads folder_type from the folder row; when the row is missing mFolderType keeps
                // its old value.
                if (mCurrentFolderRid != -100) {
                    Cursor c = getContentResolver().query(
                       EasEmail.Folders.CONTENT_URI,
                       new String[] { "folder_type", "display_name" },
                       "_id=" + mCurrentFolderRid, null, null);
                            
                    if( c != null ) {
                        try {
                            if(c.moveToFirst()) {
                                mFolderType = c.getInt(0);
                            }
                        } finally {
                            c.close();
                        }
                    }
                } else {
                    mFolderType = -100;
                }

            } else {
                Log.w(TAG, "setCurrentFolder discarded - same folder requested - "
                        + folderRowId);
            }
        }

        /**
         * Returns false when nothing is dirty and a cursor is loaded, or when bMustRefresh is set
         * in DETAIL mode; the dirty flag is cleared before that DETAIL check. Otherwise it picks
         * the dialog, reads the folder type and restarts loader 0, returning true.
         */
        public boolean startAsyncQuery(long nDelayMillis, boolean forceDisplay,
                final String caller, boolean bMustRefresh) {

            boolean bShowLoading = forceDisplay;

            if (mCursorDirty == 0) {
                if (mListAdapter.getCursor() == null) {
                    bShowLoading = true;
                } else {
                    return false;
                }
            }

            // Outside search a folder change empties both adapters, so the old folder's rows are
            // not shown while the new query runs.
            if (mCursorDirty == CURSOR_DIRTY_FOLDER_CHANGED &&
                    MainView.this.mViewMode != MainView.VIEW_MODE_SEARCH) {
                bShowLoading = true;

                mListAdapter.changeCursor(null);
                mDetailAdapter.changeCursor(null);

            }
            if (bShowLoading) {
                if (mCursorDirty == CURSOR_DIRTY_FOLDER_CHANGED) {
                    showProgressDlg(DIALOG_PROGRESS_LOADING);
                } else if(mCursorDirty == CURSOR_DIRTY_ITEMS_CHANGED){
                    showProgressDlg(DIALOG_PROGRESS_REFRESHING);
                }
            }

            mCursorDirty = 0;

            if (bMustRefresh && MainView.this.mViewMode == MainView.VIEW_MODE_DETAIL) {
                Log.w(TAG, "AsyncQuery discarded - View mode is DETAIL...");
                return false;
            }

            // Temporarily read messages become read before each query except in DETAIL mode.
            ContentResolver cr = getContentResolver();
            if (mViewMode != VIEW_MODE_DETAIL) {
                changeTempSeenToSeen(cr);
            }

            // Real folders read their folder_type; the all box, or any negative id, uses type 2.
            if (mCurrentFolderRid >= 0) {
               Cursor cursor = cr.query(
                      EasEmail.Folders.CONTENT_URI,
                      new String[] { "folder_type" },
                      "_id=" + mCurrentFolderRid, null, null);

               if (cursor != null) {
                  try
                  {
                     if(cursor.moveToFirst()) {
                        mFolderType = cursor.getInt(0);
                     }
                  }
                  finally
                  {
                     cursor.close();
                  }
               }
               
            } else {
                mFolderType = 2;
            }
            

            MainView.this.getLoaderManager()
                   .restartLoader(0, null, new ListLoaderCallback());

            return true;
        }

        /**
         * The position is stored first so menus and the pager open at the tapped row.
         */
        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
            mPosition = position;
            int choiceMode = mListView.getChoiceMode();
            if (ListView.CHOICE_MODE_NONE == choiceMode) {
               // Rows in folder type 3 open in the composer instead of the pager.
               if(3 == mFolderType) {
                   startDraftOrOutboxMessage(id);
               } else {
                   switchView(VIEW_MODE_DETAIL, NOT_SELECTED_EDIT_MODE);
               }
            } else if (ListView.CHOICE_MODE_MULTIPLE == choiceMode) {
                // The list toggles the check state before calling this listener, so isItemChecked
                // already shows the new state and mCheckedIds is synced to it.
                Long itemId = Long.valueOf(id);

                if (!mListView.isItemChecked(position)) {
                    if (mEditController.mCheckedIds.contains(itemId)) {
                        mEditController.mCheckedIds.remove(itemId);
                    }
                } else {
                    if(!mEditController.mCheckedIds.contains(itemId)){
                        mEditController.mCheckedIds.add(itemId);
                    }
                }

                int checkedSize = mEditController.mCheckedIds.size();
                mEditController.refreshButtons(checkedSize);
            }
        }

        /**
         * Keyboard or trackball selection moves the remembered position too.
         */
        public void onItemSelected(AdapterView<?> av, View view, int position, long id) {
            mPosition = position;
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }

        /**
         * Stores the position for onCreateContextMenu and returns false so the context menu still
         * opens.
         */
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
            mPosition = position;
            return false;
        }

        private class ListLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
                String sortOrder = "date_received DESC";
                String filter = null;
                String categoryFilter = null;

                int code = -1;
                if(mViewMode != MainView.VIEW_MODE_SEARCH) {
                    code = mSortCode;
                    sortOrder = UiUtils.getMailSortOrder(mSortCode);
                    filter = UiUtils.getMailsFilterCode(mFilterCode);
                    categoryFilter =  UiUtils.getCategoryFilterSelection(mCategoryCode);
                }

                if(mListAdapter != null) {
                    mListAdapter.setSortType(code);
                }

                String selection = null;
                // Example: folder 12 with a local keyword gives "folder_rowid=12 AND ..." using
                // the keyword selection from doQuerySearch.
                if (mCurrentFolderRid >= 0) {
                    selection = "folder_rowid=" + mCurrentFolderRid;
                    if(!TextUtils.isEmpty(mQueryFilter)) {
                        selection += mQueryFilter;
                    }
                    if (!TextUtils.isEmpty(filter)) {
                        selection += filter;
                    }
                    if (!TextUtils.isEmpty(categoryFilter)) {
                        selection += " AND " + categoryFilter;
                    }
                 } else {
                     // The all box lists its auto-sync folders with IN (...); when the folder
                     // query fails, the category selection alone (or nothing) is used.
                     String selectionStr = getAllBoxSelectionStr();
                     if (selectionStr != null) {
                         selection = "folder_rowid IN  ("
                                        + selectionStr + ")";
                         if(!TextUtils.isEmpty(mQueryFilter)) {
                             selection += mQueryFilter;
                         }
                        if (!TextUtils.isEmpty(filter)) {
                            selection += filter;
                        }
                     }

                     if (!TextUtils.isEmpty(categoryFilter)) {
                         if (!TextUtils.isEmpty(selection)) {
                             selection += " AND " + categoryFilter;
                         } else {
                             selection = categoryFilter;
                         }
                    }
                 }

                return new CursorLoader(
                          mContext, EasEmail.Messages.CONTENT_URI, sProjection,
                          selection, null ,sortOrder);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        mListAdapter.swapCursor(null);
                    } else {
                        mListAdapter.swapCursor(cursor);
                        mDetailAdapter.swapCursor(cursor);

                        // For a real, non-search folder of a type other than 4, a toast notes that
                        // a syncable folder has auto_sync turned off.
                        if (mCurrentFolderRid != -100 &&
                            mCurrentFolderRid != getSearchFolderRid() &&
                            4 != mFolderType){

                            ContentValues folderValues = EasUtils.fetchFolderInfo(
                                getContentResolver(), 2,
                                new String[] { "folder_type",
                                "auto_sync" },
                                "_id=" + mCurrentFolderRid, null);

                            if(folderValues != null){
                                int folderType = folderValues.getAsInteger("folder_type");
                                if(EmailProvider.Folders.isSyncable(folderType) &&
                                        folderValues.getAsInteger("auto_sync") != 1){
                                    Toast.makeText(mContext,getString(R.string.do_not_automatically_syncronize_toast_message), Toast.LENGTH_LONG).show();
                                }
                            }
                         }
                    }

                    updateTitle("onLoadFinished");

                    // The refresh helper must exist; after onDestroy it is null and this tail is
                    // skipped.
                    if(mListRefrehHelper != null) {
                        mListRefrehHelper.disconnectNotification();

                        // A pager with no list rows left returns to the list.
                        if (mViewMode == VIEW_MODE_DETAIL) {
                            if (mListAdapter.isEmpty())
                                switchView(VIEW_MODE_LIST, NOT_SELECTED_EDIT_MODE);
                        } else if (mViewMode == VIEW_MODE_EDIT) {
                           // Re-checks rows whose ids are still loaded and drops ids with no
                           // matching row, so later batch actions see only loaded rows.
                           List<Long> tmp_selectIds = new ArrayList<Long>();
                           mListView.clearChoices();

                           for (int i = 0; i < mListView.getCount(); i++) {
                               Long rowId = mListView.getItemIdAtPosition(i);

                               if (mEditController.mCheckedIds.contains(rowId)) {
                                   mListView.setItemChecked(i, true);

                                  tmp_selectIds.add(rowId);
                               }
                           }

                          mEditController.mCheckedIds.clear();
                          mEditController.mCheckedIds.addAll(tmp_selectIds);
                       }

                        // Also closes the refreshing message, which uses the same dialog.
                        dismissProgressDlg(DIALOG_PROGRESS_LOADING);
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> arg0) {
                mListAdapter.swapCursor(null);
                mDetailAdapter.swapCursor(null);
            }
        }
    }
}
