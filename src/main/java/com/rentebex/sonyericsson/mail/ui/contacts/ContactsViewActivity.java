/*
 * Shows one contact row from the EAS contacts provider. onCreate queries that row by the row id
 * passed in the intent. dataChanged copies its columns into the header views and into seven
 * section lists, which ViewAdapter flattens into the list. A ContentObserver, registered in
 * onResume and removed in onPause, onDestroy or before a delete, re-runs dataChanged whenever the
 * row changes; if the row is gone the activity finishes. The options menu starts the edit screen,
 * confirms and deletes the contact, shares it as a vCard through Composer, or opens the category
 * dialog, and tapping a list row launches that entry's intent.
 */
package com.rentebex.sonyericsson.mail.ui.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.pim.vcard.VCardException;
import com.rentebex.sonyericsson.mail.pim.vcard.VCardManager;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.CategoryColorView;
import com.rentebex.sonyericsson.mail.ui.common.CategorySettingDialog;
import com.rentebex.sonyericsson.mail.ui.common.LockListActivity;
import com.rentebex.sonyericsson.mail.ui.mail.Composer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * View a single eas contact.
 */
public class ContactsViewActivity extends LockListActivity implements
		View.OnCreateContextMenuListener, DialogInterface.OnClickListener {
	private static final String TAG = "ViewContact";

	/**
	 * Passed to the adapter constructor and to every getEntry call, so position lookups and the
	 * adapter always agree on whether separator rows exist.
	 */
	private static final boolean SHOW_SEPARATORS = false;

	/**
	 * Id given to showDialog and matched in onCreateDialog to build the delete confirmation.
	 */
	private static final int DIALOG_CONFIRM_DELETE = 1;

	/**
	 * Item ids shared by the options menu and the context menu; onOptionsItemSelected and
	 * onContextItemSelected switch on them.
	 */
	public static final int MENU_ITEM_DELETE = 1;
	public static final int MENU_ITEM_EDIT = 2;
	public static final int MENU_ITEM_MAKE_DEFAULT = 3;
	public static final int MENU_ITEM_EXPORT = 6;
	public static final int MENU_ITEM_SHARE = 7;
	public static final int MENU_ITEM_CATEGORY = 8;

	private TextView mNameView;
	private TextView mCompanyView;
	private TextView mTitleView;
	private ImageView mPhotoView;
	private CategoryColorView mCategoryView;
	private FrameLayout mCategoryLayoutView;

	private Cursor mCursor;
	private ViewAdapter mAdapter;
	/**
	 * Incremented once for each non-empty phone number that buildPhoneEntries finds.
	 */
	private int mNumPhoneNumbers = 0;

	/**
	 * Stays -1 when the intent has no extra; it is used for the query URI, the delete, the share
	 * URI and the category dialog.
	 */
	private long mItemRid = -1;
	private long mCurrentFolderRid = -1;

	ArrayList<ViewEntry> mPhoneEntries = new ArrayList<ViewEntry>();
	ArrayList<ViewEntry> mSmsEntries = new ArrayList<ViewEntry>();
	ArrayList<ViewEntry> mEmailEntries = new ArrayList<ViewEntry>();
	ArrayList<ViewEntry> mPostalEntries = new ArrayList<ViewEntry>();
	ArrayList<ViewEntry> mImEntries = new ArrayList<ViewEntry>();
	ArrayList<ViewEntry> mOrganizationEntries = new ArrayList<ViewEntry>();
	ArrayList<ViewEntry> mOtherEntries = new ArrayList<ViewEntry>();
	/**
	 * Holds the seven entry lists in display order; onCreate fills it once, and dataChanged clears
	 * and refills the inner lists in place, so the adapter keeps seeing the same list objects.
	 */
	ArrayList<ArrayList<ViewEntry>> mSections = new ArrayList<ArrayList<ViewEntry>>();

	private int mNoPhotoResource;

	private ContentResolver mResolver;
	private Uri mUri;
	private boolean mObserverRegistered;

	/**
	 * The Handler is created while the activity is constructed, so onChange is posted to the UI
	 * thread and may touch views directly.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			// Returning true lets changes this activity makes itself, such as the primary_phone
			// update, also refresh the screen.
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			// A notification can still arrive after onClick or onDestroy has closed the cursor;
			// requerying a closed cursor would fail, so it is skipped.
			if (mCursor != null && !mCursor.isClosed()) {
				dataChanged();
			}
		}
	};

	/**
	 * Positive-button handler of the delete confirmation. The observer is removed and the cursor
	 * closed and nulled first, so the delete's change notification cannot run dataChanged, and
	 * onPause and onDestroy skip the cursor afterwards.
	 */
	public void onClick(DialogInterface dialog, int button) {
		if (mCursor != null) {
			if (mObserverRegistered) {
				mCursor.unregisterContentObserver(mObserver);
				mObserverRegistered = false;
			}
			mCursor.close();
			mCursor = null;
		}

		// The user confirmed that they want to delete this contact.
		Uri uri = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI,
				mItemRid);
		// Deletes by the same row id the screen was opened with, then closes the screen because
		// nothing is left to show.
		getContentResolver().delete(uri, null, null);
		finish();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.view_contact);
		this.getListView().setOnCreateContextMenuListener(this);

		mNameView = (TextView) findViewById(R.id.name);
		mCompanyView = (TextView) findViewById(R.id.company);
		mTitleView = (TextView) findViewById(R.id.job_title);
		mPhotoView = (ImageView) findViewById(R.id.photo);
		mCategoryView = (CategoryColorView) findViewById(R.id.category_icon);
		mCategoryLayoutView = (FrameLayout) findViewById(R.id.category_icon_layout);

		mNoPhotoResource = com.rentebex.sonyericsson.mail.R.drawable.contact_default_img;

		// Ask for a cursor
		Intent intent = getIntent();
		if (intent != null) {
			// Both extras default to -1 when absent; the folder id is only forwarded to the edit
			// screen.
			mItemRid = intent.getLongExtra("ItemRowId", -1);
			mCurrentFolderRid = intent.getLongExtra("FolderRowId", -1);
		}
		mUri = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI,
				mItemRid);
		mResolver = getContentResolver();

		// This add order, not the order of the build calls in dataChanged, decides the section
		// order on screen: phone, SMS, email, IM, postal, organization, other.
		mSections.add(mPhoneEntries);
		mSections.add(mSmsEntries);
		mSections.add(mEmailEntries);
		mSections.add(mImEntries);
		mSections.add(mPostalEntries);
		mSections.add(mOrganizationEntries);
		mSections.add(mOtherEntries);

		// The projection fixes the column positions that dataChanged and the build methods read by
		// number, such as 5 for the photo and 6 to 17 for phones.
		mCursor = mResolver.query(mUri,
				ContactsEntryAdapter.CONTACT_PROJECTION, null, null, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set before registering so that onPause and onDestroy know to unregister.
		// dataChanged then requeries the cursor that onPause deactivated.
		mObserverRegistered = true;
		mCursor.registerContentObserver(mObserver);
		dataChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCursor != null) {
			if (mObserverRegistered) {
				mObserverRegistered = false;
				mCursor.unregisterContentObserver(mObserver);
			}
			// Deactivating drops the cursor's data while paused; the requery in dataChanged,
			// reached from onResume, restores it.
			mCursor.deactivate();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCursor != null) {
			if (mObserverRegistered) {
				mCursor.unregisterContentObserver(mObserver);
				mObserverRegistered = false;
			}
			mCursor.close();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CONFIRM_DELETE:
			// Not cancelable, so only a button closes it; Cancel just dismisses, and OK calls this
			// activity's onClick.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.delete_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.contacts_delete_message)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, this).setCancelable(
							false).create();
			break;
		}
		return dialog;
	}

	private void dataChanged() {
		// Requery is needed both after onPause's deactivate and after any change to the row.
		mCursor.requery();
		// An empty result means the row no longer exists, for example after it was deleted
		// elsewhere, so the else branch finishes the activity.
		if (mCursor.moveToFirst()) {
			// FileAs - Name
			String name = mCursor.getString(mCursor
					.getColumnIndexOrThrow("file_as"));
			if (!TextUtils.isEmpty(name)) {
				mNameView.setText(name);
			} else {
				mNameView.setText(getText(android.R.string.unknownName));
			}

			// Photo
			byte[] photoData = mCursor.getBlob(5);
			Bitmap photoBitmap = null;
			if (photoData != null) {
				photoBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(photoData));
			}
			
			if (photoBitmap != null) {
				mPhotoView.setImageBitmap(photoBitmap);
			} else {
				mPhotoView.setImageResource(mNoPhotoResource);
			}
			
			// Company
			String company = mCursor.getString(36);
			mCompanyView.setText(company);

			// Title
			String title = mCursor.getString(38);
			mTitleView.setText(title);

			// Category
			if (mCategoryLayoutView != null) {
				// When the preference is off, the whole category frame is hidden and its click
				// listener is left as it was.
				if (UiUtils.getCategoryViewEnablePreference(this, 3)) {
					mCategoryLayoutView.setVisibility(View.VISIBLE);
					// The click listener is attached only when the color string produced a color;
					// otherwise it is cleared, so an empty badge does nothing when tapped.
					mCategoryView.setColor(mCursor.getString(49));
					if (mCategoryView.isSetColor()) {
						mCategoryLayoutView.setOnClickListener(
								new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showCategoryDialog(false);
							}
						});
					} else {
						mCategoryLayoutView.setOnClickListener(null);
					}
				} else {
					mCategoryLayoutView.setVisibility(View.GONE);
				}
			}

			// Lists are cleared before rebuilding, otherwise every refresh would append duplicate
			// entries.
			int n = mSections.size();
			for (int i = 0; i < n; i++) {
				mSections.get(i).clear();
			}

			// Add the actions for the data
			buildPhoneEntries(mCursor);
			buildEmailEntries(mCursor);
			buildIMEntries(mCursor);
			buildPostalEntries(mCursor);
			buildOrganization(mCursor);
			buildOther(mCursor);
			// The first pass creates and installs the adapter; later passes hand it the refilled
			// sections.
			if (mAdapter == null) {
				mAdapter = new ViewAdapter(this, mSections);
				setListAdapter(mAdapter);
			} else {
				mAdapter.setSections(mSections, false);
			}
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The intent is attached to the menu item, so the framework starts the edit screen without
		// going through onOptionsItemSelected.
		Intent editIntent = new Intent(this, ContactsSimpleEditActivity.class);
		editIntent.putExtra("ItemRowId", mItemRid);
		editIntent.putExtra("FolderRowId", mCurrentFolderRid);

		menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit_contacts).setIcon(
				R.drawable.ic_menu_edit_contact).setIntent(editIntent);

		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete_contacts)
				.setIcon(R.drawable.ic_menu_delete);

		menu.add(0, MENU_ITEM_SHARE, 0, R.string.share).setIcon(R.drawable.ic_menu_share_contact);
		
		menu.add(0, MENU_ITEM_CATEGORY, 0, R.string.menu_categorize).setIcon(R.drawable.ic_menu_category);

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case MENU_ITEM_DELETE: {
			showDialog(DIALOG_CONFIRM_DELETE);
			handled = true;
		} break;

		case MENU_ITEM_SHARE: {
        	// The contact's vCard URI is the contacts URI plus the row id plus "/vcard", for
        	// example row 12 gives ".../12/vcard", sent to Composer as an ACTION_SEND stream.
        	Uri outboundMessage =
        		Uri.parse(EasContacts.Contacts.CONTENT_URI + "/" + mItemRid + "/vcard");
        	Intent share = new Intent(this, Composer.class);
			share.setAction(Intent.ACTION_SEND);
        	share.putExtra(Intent.EXTRA_STREAM, outboundMessage);
        	startActivity(share);
		} break;
		
		case MENU_ITEM_EXPORT: {
			exportToVcard(this, mCursor);
		} break;
		
		case MENU_ITEM_CATEGORY: {
			showCategoryDialog(true);
		} break;
		}

		// Only the delete case sets handled; the other cases still return whatever the superclass
		// returns.
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_ITEM_MAKE_DEFAULT: {
			// Set the current phone number of this data element to be the
			// default that is used when showing a summary list of contacts.
			AdapterView.AdapterContextMenuInfo info;
			try {
				// Returns without changes if the menu info is not an adapter info, since the
				// position is needed.
				info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			} catch (ClassCastException e) {
				break;
			}

			ViewEntry entry = ContactsEntryAdapter.getEntry(mSections,
					info.position, SHOW_SEPARATORS);

			ContentValues values = new ContentValues(1);
			// Stores the chosen entry's id in the contact's primary_phone column; dataChanged then
			// rebuilds the list to reflect it.
			values.put("primary_phone", Long.valueOf(entry.id));
			getContentResolver().update(mUri, values, null, null);

			// Update the display list to show this entry as the default.
			dataChanged();
			handled = true;
		}
			break;
		}
		return handled ? handled : super.onContextItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// signalError is reached when the position maps to no entry, the entry has no intent, or
		// no activity accepts the intent.
		ViewEntry entry = ViewAdapter.getEntry(mSections, position,
				SHOW_SEPARATORS);
		if (entry == null) {
			signalError();
			return;
		}

		Intent intent = entry.intent;
		if (intent != null) {
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "No activity found for intent: " + intent);
				signalError();
			}
		} else {
			signalError();
		}
	}

	private void signalError() {
	}

	/**
	 * activateFlag is passed straight to the dialog: the menu passes true, and tapping the
	 * category badge passes false.
	 */
	private void showCategoryDialog(boolean activateFlag) {
		CategorySettingDialog dialog = (CategorySettingDialog)
				new CategorySettingDialog(this, 3, mItemRid, null, activateFlag);
		dialog.show();
	}

	/**
	 * Renders two row layouts: separators and regular entries with a label, data text and action
	 * icon.
	 */
	private static final class ViewAdapter extends
			ContactsEntryAdapter<ViewEntry> {

		ViewAdapter(Context context,
				ArrayList<ArrayList<ViewEntry>> sections) {
			super(context, sections, SHOW_SEPARATORS);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ViewCache views;
			ViewEntry entry = getEntry(mSections, position, SHOW_SEPARATORS);
			// Separator entries are drawn with their own layout
			if (entry.kind == -3) {
				TextView tv;
				v = tv = (TextView) mInflater.inflate(
						R.layout.list_separator, parent, false);
				tv.setText(entry.data);
			} else {
				// Regular rows reuse convertView and read back the ViewCache stored in its tag,
				// which avoids repeated findViewById calls.
				if (convertView != null) {
					v = convertView;
					views = (ViewCache) v.getTag();
				} else {
					v = mInflater.inflate(R.layout.list_item_text_icons,
							parent, false);
					views = new ViewCache();
					views.label = (TextView) v.findViewById(android.R.id.text1);
					views.data = (TextView) v.findViewById(android.R.id.text2);
					views.actionIcon = (ImageView) v.findViewById(R.id.icon1);
					v.setTag(views);
				}
				views.entry = entry;
				bindView(v, entry);
			}
			return v;
		}

		@Override
		protected View newView(int position, ViewGroup parent) {
			// This is never used because we override getView() and handle the
			// view recycling directly.
			throw new UnsupportedOperationException();
		}

		@Override
		protected void bindView(View view, ViewEntry entry) {
			Resources res = mContext.getResources();
			ViewCache views = (ViewCache) view.getTag();

			TextView label = views.label;
			setMaxLines(label, entry.maxLabelLines);
			label.setText(entry.label);

			TextView data = views.data;
			if (data != null) {
				data.setText(entry.data);
				setMaxLines(data, entry.maxLines);
			}

			ImageView action = views.actionIcon;
			if (entry.actionIcon != -1) {
				action.setImageDrawable(res.getDrawable(entry.actionIcon));
				action.setVisibility(View.VISIBLE);
			} else {
				// Things should still line up as if there was an icon, so make
				// it invisible when there's no icon.
				action.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * 1 gives a single line ending in an ellipsis, -1 gives no limit (notes, web, other), and
		 * any other value caps the lines, for example 4 for postal addresses and 2 for IM.
		 */
		private void setMaxLines(TextView textView, int maxLines) {
			if (maxLines == 1) {
				textView.setSingleLine(true);
				textView.setEllipsize(TextUtils.TruncateAt.END);
			} else if (maxLines == -1) {
				textView.setSingleLine(false);
				textView.setEllipsize(null);
			} else {
				textView.setSingleLine(false);
				textView.setMaxLines(maxLines);
				textView.setEllipsize(null);
			}
		}

		/**
		 * Holder stored as the row's tag so bindView can reach the child views without looking
		 * them up again.
		 */
		static class ViewCache {
			ViewEntry entry;
			public TextView label;
			public TextView data;
			public ImageView actionIcon;
		}
	}

	/**
	 * Helper class to for representing data in view contact.
	 */
	static final class ViewEntry extends ContactsEntryAdapter.Entry {
		/**
		 * Defaults to -1 like actionIcon.
		 */
		public int primaryIcon = -1;
		/**
		 * If not null, this intent can be used to launch an activity that
		 * manages this entry.
		 */
		public Intent intent;
		/** If not null, this intent can be used to open another activity. */
		public Intent auxIntent;
		/** If not -1, it indicates the icon resource for the entry. */
		public int actionIcon = -1;
		/** Maximum number of lines for the label. */
		public int maxLabelLines = 1;

		public ViewEntry() {
			auxIntent = null;
		}
	}

	/**
	 * Needs a cursor on a contact row. The vCard text is written with a trailing newline to a file
	 * whose name comes from VCardManager, and the stream is closed in finally even if a write
	 * fails. A null vCard, an IOException and a VCardException each choose a different toast
	 * message, while a null or empty cursor gives the no-contact toast.
	 */
	public static void exportToVcard(Context ctx, Cursor c) {
		if (c != null && c.moveToFirst()) {
			int message;
			try {
				String vcard = VCardManager.exportContactsToVCard(c);
				if (vcard != null) {
					String name = VCardManager.getVCardFileName(c);
					FileOutputStream target = new FileOutputStream(new File("/sdcard/" + name));
					try {
						target.write(vcard.getBytes());
						target.write("\n".getBytes());
					} finally {
						target.close();
					}
					message = R.string.export_complete;
				} else {
					message = R.string.fail_get_database_information;
				}
			} catch (IOException e) {
				message = R.string.could_not_open_file;
				e.printStackTrace();
			} catch (VCardException e) {
				message = R.string.error_during_export;
				e.printStackTrace();
			}
			Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(ctx, R.string.no_exportable_contact, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Build up the entries to display on the screen.
	 *
	 * @param c the Contact Cursor.
	 */
	private final void buildPhoneEntries(Cursor c) {
		// Build the phone entries
		String phoneStr = null;
		// Each case sets both phoneStr and typeStr, so values from the previous slot never leak
		// into the next.
		String typeStr = null;
		// Create an entry for each type of phone.
		for (int i = 0; i < 12; i++) {
			switch (i) {
				case 0:
					phoneStr = c.getString(6);
					typeStr = getResources().getString(R.string.mobile);
					break;
				case 1:
					phoneStr = c.getString(7);
					typeStr = getResources().getString(R.string.home1);
					break;
				case 2:
					phoneStr = c.getString(8);
					typeStr = getResources().getString(R.string.home2);
					break;
				case 3:
					phoneStr = c.getString(9);
					typeStr = getResources().getString(R.string.work1);
					break;
				case 4:
					phoneStr = c.getString(10);
					typeStr = getResources().getString(R.string.work2);
					break;
				case 5:
					phoneStr = c.getString(11);
					typeStr = getResources().getString(R.string.home_fax);
					break;
				case 6:
					phoneStr = c.getString(12);
					typeStr = getResources().getString(R.string.work_fax);
					break;
				case 7:
					phoneStr = c.getString(13);
					typeStr = getResources().getString(R.string.car_phone);
					break;
				case 8:
					phoneStr = c.getString(14);
					typeStr = getResources().getString(R.string.radio_phone);
					break;
				case 9:
					phoneStr = c.getString(15);
					typeStr = getResources().getString(R.string.company_phone);
					break;
				case 10:
					phoneStr = c.getString(16);
					typeStr = getResources().getString(R.string.pager);
					break;
				case 11:
					phoneStr = c.getString(17);
					typeStr = getResources().getString(R.string.assistant);
					break;
			}

			// Add an entry if the phone number is not empty.
			if (!TextUtils.isEmpty(phoneStr)) {
				Uri telUri = Uri.fromParts("tel", phoneStr, null);

				mNumPhoneNumbers++;
				ViewEntry entry = new ViewEntry();
				// When calling is available, each number yields a call entry in the phone section
				// and a text entry in the SMS section; otherwise only a plain labelled entry with
				// no intent is added, so tapping it reaches signalError.
				if (UiUtils.callAvailable(this)) {
					// The type is lowercased and substituted into the action string resource.
					entry.label = buildActionString(R.string.actionCall, typeStr, true);
					entry.data = PhoneNumberUtils.formatNumber(phoneStr);
					entry.uri = telUri;
					// Emergency numbers get ACTION_DIAL, which opens the dialer for the user to
					// confirm, instead of ACTION_CALL, which places the call directly.
					if (PhoneNumberUtils.isEmergencyNumber(phoneStr)) {
						entry.intent = new Intent(Intent.ACTION_DIAL, entry.uri);
					} else {
						entry.intent = new Intent(Intent.ACTION_CALL, entry.uri);
					}
					entry.auxIntent = new Intent(Intent.ACTION_SENDTO, Uri
							.fromParts("sms", phoneStr, null));
					entry.kind = 5;
					entry.actionIcon = R.drawable.sym_action_call;
					mPhoneEntries.add(entry);

					ViewEntry smsEntry = new ViewEntry();
					smsEntry.label = buildActionString(R.string.actionText, typeStr, true);
					smsEntry.data = PhoneNumberUtils.formatNumber(phoneStr);
					smsEntry.uri = telUri;
					// The SMS entry reuses the same SENDTO intent object that the call entry holds
					// as auxIntent.
					smsEntry.intent = entry.auxIntent;
					smsEntry.kind = -2;
					smsEntry.actionIcon = R.drawable.sym_action_sms;
					mSmsEntries.add(smsEntry);
				} else {
					entry.label = typeStr;
					entry.data = PhoneNumberUtils.formatNumber(phoneStr);
					entry.kind = 5;
					entry.actionIcon = R.drawable.sym_action_call;
					mPhoneEntries.add(entry);
				}
			}
		}
	}

	/**
	 * This method builds the entries to call contact's email address
	 *
	 * @param c the Contact Cursor.
	 */
	private final void buildEmailEntries(Cursor c) {
		// Build email entries
		String emailStr = null;
		String typeStr = getResources().getString(R.string.email);
		// Three address slots in columns 18 to 20 share one label; each non-empty one becomes a
		// mailto SENDTO entry.
		for (int i = 0; i < 3; i++) {
			switch (i) {
				case 0:
					emailStr = c.getString(18);
					break;
				case 1:
					emailStr = c.getString(19);
					break;
				case 2:
					emailStr = c.getString(20);
					break;
			}

			// Add an entry if the email address is not empty.
			if (!TextUtils.isEmpty(emailStr)) {
				ViewEntry entry = new ViewEntry();
				entry.label = typeStr;
				entry.data = emailStr;
				entry.intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailStr, null));
				entry.kind = 1;
				entry.actionIcon = R.drawable.sym_action_email;
				mEmailEntries.add(entry);
			}

		}
	}

	/**
	 * This method builds the entries to lookup contact's address
	 *
	 * @param c the Contact Cursor.
	 */
	private final void buildPostalEntries(Cursor c) {
		String streetStr = null;
		String cityStr = null;
		String stateStr = null;
		String zipStr = null;
		String countryStr = null;
		String typeStr = null;
		Resources r = getResources();

		// Three address groups of five columns each: 21 to 25 for work, 26 to 30 for home and 31
		// to 35 for other, each in the order street, city, state, zip, country.
		for (int i = 0; i < 3; i++) {
			switch (i) {
				case 0:
					streetStr = c.getString(21);
					cityStr = c.getString(22);
					stateStr = c.getString(23);
					zipStr = c.getString(24);
					countryStr = c.getString(25);
					typeStr = r.getString(R.string.work) + " " + r.getString(R.string.address);
					break;
				case 1:
					streetStr = c.getString(26);
					cityStr = c.getString(27);
					stateStr = c.getString(28);
					zipStr = c.getString(29);
					countryStr = c.getString(30);
					typeStr = r.getString(R.string.home) + " " + r.getString(R.string.address);
					break;
				case 2:
					streetStr = c.getString(31);
					cityStr = c.getString(32);
					stateStr = c.getString(33);
					zipStr = c.getString(34);
					countryStr = c.getString(35);
					typeStr = r.getString(R.string.other) + " " + r.getString(R.string.address);
					break;
				}

			// Add an entry if the postal is not empty.
			if (!(TextUtils.isEmpty(streetStr) && TextUtils.isEmpty(cityStr) &&
						TextUtils.isEmpty(stateStr) && TextUtils.isEmpty(zipStr) &&
						TextUtils.isEmpty(countryStr))) {
				ViewEntry entry = new ViewEntry();
				entry.label = typeStr;
				entry.data = makePostalData(streetStr, cityStr, stateStr, zipStr, countryStr);
				entry.maxLines = 4;
				entry.actionIcon = R.drawable.sym_action_map;
				// The joined address text is URI-encoded into the query parameter.
				entry.uri = Uri.parse("http://maps.google.com/?q=" + Uri.encode(entry.data));
				entry.intent = new Intent(Intent.ACTION_VIEW, entry.uri);
                entry.intent.setData(entry.uri);
                // The explicit component means that, if that maps app is absent, startActivity
                // throws ActivityNotFoundException, which onListItemClick catches.
                entry.intent.setComponent(new ComponentName(
                		"com.google.android.apps.maps",
                		"com.google.android.maps.MapsActivity"));
				mPostalEntries.add(entry);
			}
		}
	}

	/**
	 * Build a string for the postal address. Union of street, city, state, zip and country
	 */
	private String makePostalData(String streetStr, String cityStr,
			String stateStr, String zipStr, String countryStr) {

		// Joins the non-empty parts with ", ", except that zip follows a present state with a
		// single space. Example: street "1 Main", city empty, state "CA", zip "94000", country
		// "US" gives "1 Main, CA 94000, US"; with state empty it gives "1 Main, 94000, US".
		StringBuilder postalAddr = new StringBuilder();
		if (!TextUtils.isEmpty(streetStr)) {
			postalAddr.append(streetStr);
		}
		if (!TextUtils.isEmpty(cityStr)) {
			if (!TextUtils.isEmpty(postalAddr)) {
				postalAddr.append(", ");
			}
			postalAddr.append(cityStr);
		}
		if (!TextUtils.isEmpty(stateStr)) {
			if (!TextUtils.isEmpty(postalAddr)) {
				postalAddr.append(", ");
			}
			postalAddr.append(stateStr);
		}
		if (!TextUtils.isEmpty(zipStr)) {
			if (!TextUtils.isEmpty(postalAddr)) {
				if (TextUtils.isEmpty(stateStr)) {
					postalAddr.append(", ");
				} else {
					postalAddr.append(" ");
				}
			}
			postalAddr.append(zipStr);
		}
		if (!TextUtils.isEmpty(countryStr)) {
			if (!TextUtils.isEmpty(postalAddr)) {
				postalAddr.append(", ");
			}
			postalAddr.append(countryStr);
		}
		return postalAddr.toString();
	}

	/**
	 * This method builds the organization entries
	 *
	 * @param c the Contact Cursor.
	 */
	private final void buildOrganization(Cursor c) {
		// Reads column 37, then the assistant and manager names from columns 46 and 47; none of
		// these entries has an intent.
		String department = c.getString(37);
		// Add an entry if the department is not empty.
		if (!TextUtils.isEmpty(department)) {
			ViewEntry entry = new ViewEntry();
			entry.label = c.getString(37);
			entry.data = department;
			entry.actionIcon = R.drawable.sym_action_organization;
			mOrganizationEntries.add(entry);
		}
		String assistantName = c.getString(46);
		if (!TextUtils.isEmpty(assistantName)) {
			ViewEntry entry = new ViewEntry();
			entry.label = getResources().getString(R.string.assistant);
			entry.data = assistantName;
			entry.actionIcon = R.drawable.sym_action_organization;
			mOrganizationEntries.add(entry);
		}
		String managerName = c.getString(47);
		if (!TextUtils.isEmpty(managerName)) {
			ViewEntry entry = new ViewEntry();
			entry.label = getResources().getString(R.string.manager);
			entry.data = managerName;
			entry.actionIcon = R.drawable.sym_action_organization;
			mOrganizationEntries.add(entry);
		}
	}

	/**
	 * This method builds the other entries
	 *
	 * @param c the Contact Cursor.
	 */
	private final void buildOther(Cursor c) {
		// Reads note, nickname, spouse and web page from columns 43, 44, 45 and 48; only the web
		// entry gets an intent, a VIEW of the parsed text.
		String note = c.getString(43);
		if (!TextUtils.isEmpty(note)) {
			// Carriage returns are stripped so CRLF line breaks show as single newlines in the
			// multi-line view.
			note = note.replace("\r", "");
			ViewEntry entry = new ViewEntry();
			entry.label = getString(R.string.notes_label);
			entry.data = note;
			entry.id = 0;
			entry.kind = -1;
			entry.uri = null;
			entry.intent = null;
			entry.maxLines = -1;
			entry.actionIcon = R.drawable.sym_note;
			mOtherEntries.add(entry);
		}
		String nickName = c.getString(44);
		if (!TextUtils.isEmpty(nickName)) {
			ViewEntry entry = new ViewEntry();
			entry.label = getString(R.string.nick_name);
			entry.data = nickName;
			entry.id = 0;
			entry.kind = -1;
			entry.uri = null;
			entry.intent = null;
			entry.maxLines = -1;
			entry.actionIcon = R.drawable.sym_action_nick;
			mOtherEntries.add(entry);
		}
		String spouse = c.getString(45);
		if (!TextUtils.isEmpty(spouse)) {
			ViewEntry entry = new ViewEntry();
			entry.label = getString(R.string.spouse);
			entry.data = spouse;
			entry.id = 0;
			entry.kind = -1;
			entry.uri = null;
			entry.intent = null;
			entry.maxLines = -1;
			entry.actionIcon = R.drawable.sym_action_spouse;
			mOtherEntries.add(entry);
		}
		String web = c.getString(48);
		if (!TextUtils.isEmpty(web)) {
			ViewEntry entry = new ViewEntry();
			entry.label = getString(R.string.web_page);
			entry.data = web;
			entry.id = 0;
			entry.kind = -1;
			entry.uri = null;
			entry.intent = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
			entry.maxLines = -1;
			entry.actionIcon = R.drawable.sym_action_web;
			mOtherEntries.add(entry);
		}
	}

    /**
	 * This method builds the entries for chatting
	 *
	 * @param c the Contact Cursor.
	 */
	private final void buildIMEntries(Cursor c) {
		String imAddress = null;
		String typeStr = getResources().getString(R.string.im_address);
		// Three IM slots in columns 39 to 41, each shown as up to two lines with no intent.
		for (int i = 0; i < 3; i++) {
			switch (i) {
				case 0:
					imAddress = c.getString(39);
					break;
				case 1:
					imAddress = c.getString(40);
					break;
				case 2:
					imAddress = c.getString(41);
					break;
			}

			// Add an entry if the im address is not empty.
			if (!TextUtils.isEmpty(imAddress)) {
				ViewEntry entry = new ViewEntry();
				entry.label = typeStr;
				entry.data = imAddress;
				entry.maxLines = 2;
				entry.actionIcon = R.drawable.sym_action_sms;
				mImEntries.add(entry);
			}
		}
	}

	/**
	 * A null type becomes an empty string before formatting, so the format argument is never null.
	 * Example: type "Mobile" with lowerCase true is passed to the action string resource as
	 * "mobile".
	 */
	String buildActionString(int actionResId, CharSequence type,
			boolean lowerCase) {
		if (type == null) {
			type = "";
		}
		return lowerCase ? getString(actionResId, type.toString()
						.toLowerCase()) : getString(actionResId, type
						.toString());
	}

}
