/*
 * Presents a picker list of contacts that have email addresses, drawn from either the platform
 * contacts provider or the Exchange contacts provider, and returns the choice to the caller as an
 * activity result. The intent's action sets single or multiple choice before the adapter is built,
 * and the adapter reads that mode once to show or hide each row's checkbox. In single mode a tap
 * saves at once; in multiple mode the options menu's add item saves all checked rows. Saving turns
 * each chosen row into a quoted name plus angle-bracketed address, sorts the list and finishes.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasAddressHelper;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.ui.common.LockListActivity;

import java.util.ArrayList;
import java.util.Collections;

public class ContactPicker extends LockListActivity {
	public static final String TAG = ContactPicker.class.getSimpleName();

	/**
	 * Action strings are built from this class's package name, so callers must use these constants
	 * rather than literal strings.
	 */
	private static final String ACTION_PREFIX = ContactPicker.class
			.getPackage().getName()
			+ ".intent.action";
	public static final String ACTION_SINGLE_SELECTED = ACTION_PREFIX
			+ ".single_select";
	public static final String ACTION_SINGLE_SELECTED_ID = ACTION_PREFIX
			+ ".single_select_id";

	public static final String KEY_EMAIL_ADDR = "email_addr";
	public static final String PREF_SAVED_SELECTED_ADDR = "selected_addr";
	/**
	 * Holds the same string as KEY_EMAIL_ADDR, so contact IDs and addresses travel under one extra
	 * key.
	 */
	public static final String KEY_CONTACT_ID = "email_addr";

	private static final int SAVE_MENU_ID = Menu.FIRST;
	private static final int DISCARD_MENU_ID = Menu.FIRST + 1;
	/**
	 * Wrapping the column in UPPER makes the ordering ignore letter case; GOOGLE_SORT_ORDER does
	 * the same for display names.
	 */
	private static final String SORT_ORDER = "UPPER(file_as) ASC";

	public static final String FILTER_EMAIL = "filter_email";

	public static final int CONTACTS_TYPE_GOOGLE = 0;
	public static final int CONTACTS_TYPE_RENTEBEX = 1;
	private int mContactsType;

	private static final String GOOGLE_SORT_ORDER = "UPPER(display_name) ASC";
	/**
	 * save reads columns by position, so index 1 must stay the name and index 2 the first email
	 * column in both projections.
	 */
	private static final String[] GOOGLE_CONTACTS_PROJECTION = new String[] {
			"_id", // 0
			"display_name", // 1
			"data1"
	};
	/**
	 * Exchange rows carry up to three addresses; save and the adapter take the first non-empty
	 * one, in email1, email2, email3 order.
	 */
	private static final String[] RENTEBEX_CONTACTS_PROJECTION = new String[] {
			"_id", // 0
			"file_as", // 1
			"email1", // 2
			"email2", // 3
			"email3", };

	private ListAdapter mAdapter;
	private ListView mListView;

	/**
	 * Valid only after onCreate has assigned mListView; both single-select actions map to
	 * CHOICE_MODE_SINGLE.
	 */
	public boolean isSingleMode() {
		return mListView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE;
	}

	/**
	 * Called when the activity is created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra falls back to the platform provider, and any value other than
			// CONTACTS_TYPE_GOOGLE selects the Exchange provider.
			mContactsType = intent.getIntExtra("ContactsType",
					CONTACTS_TYPE_GOOGLE);
		}

		String emptyMessage = this.getString(R.string.empty_contact_picker);
		boolean filterEmail = true;
		if (intent != null) {
			// The email filter only affects the Exchange query; the platform query always requires
			// a non-empty data1.
			filterEmail = intent.getBooleanExtra(FILTER_EMAIL, true);
			emptyMessage = this.getString(R.string.empty_contacts);
		}

		Cursor cursor = null;

		if (mContactsType == CONTACTS_TYPE_GOOGLE) {
			this.setTitle(R.string.all_contacts);
			cursor = getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					GOOGLE_CONTACTS_PROJECTION, "LENGTH(data1) > 0", null,
					GOOGLE_SORT_ORDER);
		} else {
			this.setTitle(R.string.exchange_contacts_picker_title);

			String selection = "(LENGTH(email1) > 0) OR (LENGTH(email2) > 0) OR (LENGTH(email3) > 0)";
			// With filtering off, Exchange contacts with no address at all are listed too, and
			// saving them yields nothing because parseNameMail returns null.
			if (!filterEmail) {
				selection = null;
			}
			cursor = getContentResolver().query(
					EasContacts.Contacts.CONTENT_URI,
					RENTEBEX_CONTACTS_PROJECTION, selection, null, SORT_ORDER);
		}
		cursor.setNotificationUri(getContentResolver(), Uri.parse("content://dummyUri"));
		// The activity then manages the cursor through its own lifecycle, so it is not closed
		// here.
		startManagingCursor(cursor);

		// initialize ListView
		mListView = getListView();

		final String action = getIntent().getAction();
		// An intent with no action gives multiple choice; any action other than the two
		// single-select ones leaves the list's choice mode as it was.
		if (TextUtils.isEmpty(action)) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		} else if (ACTION_SINGLE_SELECTED.equals(action)) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		} else if (ACTION_SINGLE_SELECTED_ID.equals(action)) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		}

		// The adapter must be created after the choice mode is set, because it captures
		// isSingleMode once in a field initializer.
		mAdapter = new RentebexContactsAdapter(this,
				R.layout.contact_picker_item, cursor);
		setListAdapter(mAdapter);

		View emptyView = LayoutInflater.from(this).inflate(
				R.layout.empty_contacts, null);
		if (emptyView != null) {
			TextView emptyTitle = (TextView) emptyView
					.findViewById(R.id.empty_title);
			if (emptyTitle != null) {
				emptyTitle.setText(emptyMessage);
			}
		}

		// The empty view is added as extra full-size content and shown by the ListView only while
		// the cursor has no rows.
		addContentView(emptyView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mListView.setEmptyView(emptyView);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Only single mode saves on tap; in multiple mode a tap just toggles the row's
				// checked state.
				if (mListView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
					save();
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Cancel
			setResult(RESULT_CANCELED);
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Forces onPrepareOptionsMenu to run again so the add item's enabled state matches the
			// current checks.
			invalidateOptionsMenu();
		}
		return super.onKeyDown(keyCode, event);
	}

	boolean hasCheckedItems() {
		if (!isSingleMode()) {
			// The sparse array can hold false entries for rows that were checked and then
			// unchecked, so each value is tested rather than relying on size.
			SparseBooleanArray checkedItems = mListView
					.getCheckedItemPositions();
			int size = checkedItems.size();
			for (int i = 0; i < size; i++) {
				if (checkedItems.valueAt(i)) {
					return true;
				}
			}
			return false;
		} else {
			return mListView.getCheckedItemPosition() >= 0;
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!isSingleMode()) {
			// Clearing group 0 first stops the add and discard items from being added again each
			// time the menu is prepared.
			menu.removeGroup(0);
			MenuItem addMenu = menu.add(0, SAVE_MENU_ID, 0, R.string.menu_add)
					.setIcon(R.drawable.ic_menu_add);
			if (hasCheckedItems()) {
				addMenu.setEnabled(true);
			} else {
				addMenu.setEnabled(false);
			}
			menu.add(0, DISCARD_MENU_ID, 0, R.string.menu_discard).setIcon(
					R.drawable.ic_menu_discard);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SAVE_MENU_ID:
			save();
			break;
		case DISCARD_MENU_ID:
			setResult(RESULT_CANCELED, null);
			finish();
			break;
		}
		return true;
	}


	private String parseNameMail(String name, String emailaddress) {
		String mail = null;
		String address = EasAddressHelper.preVaildRfc822EmailCheck(emailaddress);

		if (TextUtils.isEmpty(name)) {
			if (TextUtils.isEmpty(address)) {
				mail = null;
			} else {
				mail = "<" + address + ">";
			}
		} else if (!TextUtils.isEmpty(address)) {
			mail = "\"" + name + "\"" + "<" + address + ">";
		}

		return mail;
	}

	private void save() {
		int checkMode = mListView.getChoiceMode();
		ListAdapter adapter = mListView.getAdapter();

		ArrayList<String> emailAddrs = new ArrayList<String>();
		// The ID action returns the row's _id column instead of an address, in the same list
		// extra.
		if (isSingleSelectId()) {
			int position = mListView.getCheckedItemPosition();
			if (position >= 0) {
				Cursor c = (Cursor) adapter.getItem(position);
				String contactId = c.getString(0);
				if (contactId != null) {
					emailAddrs.add(contactId);
				}
			}
		} else if (checkMode == ListView.CHOICE_MODE_SINGLE) {
			int position = mListView.getCheckedItemPosition();
			if (position >= 0) {
				Cursor c = (Cursor) adapter.getItem(position);
				String name = c.getString(1);
				String email = c.getString(2);
				// As in multiple mode, the email2/email3 fallbacks are reached only for Exchange
				// rows.
				if (TextUtils.isEmpty(email)) {
					email = c.getString(3);
				}
				if (TextUtils.isEmpty(email)) {
					email = c.getString(4);
				}
				String parsedMail = parseNameMail(name, email);
				if (parsedMail != null) {
					emailAddrs.add(parsedMail);
				}
			}
		} else {
			// Positions are the sparse array's keys; each is mapped back to its cursor row through
			// the adapter.
			SparseBooleanArray checkedPositions = mListView
					.getCheckedItemPositions();

			int count = checkedPositions.size();
			for (int i = 0; i < count; i++) {
				if (checkedPositions.valueAt(i)) {
					Cursor c = (Cursor) adapter.getItem(checkedPositions
							.keyAt(i));

					String name = c.getString(1);
					String email = c.getString(2);
					if (TextUtils.isEmpty(email)) {
						email = c.getString(3);
					}
					if (TextUtils.isEmpty(email)) {
						email = c.getString(4);
					}

					String parsedMail = parseNameMail(name, email);
					if (parsedMail != null) {
						emailAddrs.add(parsedMail);
					}
				}
			}
		}

		// Sorting means the caller gets addresses in string order, not selection order; for
		// example "Bob" entries sort before "Zed" ones, and bare <...> entries sort after quoted
		// names.
		if (emailAddrs.size() > 0) {
			Intent intent = new Intent();
			Collections.sort(emailAddrs);
			intent.putStringArrayListExtra(KEY_EMAIL_ADDR, emailAddrs);
			setResult(RESULT_OK, intent);

		} else {
			// An empty selection still reports RESULT_OK, but with no data intent, so callers must
			// handle a null result.
			setResult(RESULT_OK, null);
		}
		finish();
	}

	private boolean isSingleSelectId() {
		// The action is read from the intent on every call rather than cached, so it reflects the
		// current intent.
		Intent in = getIntent();
		String action = null;
		if (in != null) {
			action = in.getAction();
		}

		return ACTION_SINGLE_SELECTED_ID.equals(action);
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	private class RentebexContactsAdapter extends ResourceCursorAdapter {
		/**
		 * One buffer is reused for every row, so bindView must clear it before getEmailAddress
		 * appends the next address.
		 */
		private StringBuffer mEmailBuf = new StringBuffer(64);
		private boolean mSingleMode = isSingleMode();

		public RentebexContactsAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = super.newView(context, cursor, parent);

			// Caching the child views in the row's tag lets bindView skip findViewById on recycled
			// rows.
			final ItemCache views = new ItemCache();
			views.nameView = (TextView) view.findViewById(R.id.contact_name);
			views.emailView = (TextView) view.findViewById(R.id.contact_email);
			views.checkView = (CheckBox) view.findViewById(R.id.CheckBox);

			view.setTag(views);

			return view;

		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			ItemCache views = (ItemCache) v.getTag();

			mEmailBuf.delete(0, mEmailBuf.length());
			String name = null;

			if (mContactsType == CONTACTS_TYPE_GOOGLE) {
				name = cursor.getString(cursor
						.getColumnIndexOrThrow("display_name"));
			} else {
				name = cursor.getString(cursor
						.getColumnIndexOrThrow("file_as"));

			}

			if (!TextUtils.isEmpty(name)) {
				views.nameView.setText(name);
			} else {
				// Rows with an empty name show the platform's unknown-name text, though save still
				// formats them without a name.
				views.nameView.setText(getText(android.R.string.unknownName));
			}

			if (mSingleMode) {
				views.checkView.setVisibility(View.GONE);

			} else {
				views.checkView.setVisibility(View.VISIBLE);

			}

			getEmailAddress(cursor);
			views.emailView.setText(mEmailBuf.toString());

		}

		/**
		 * Appends at most one address. For an Exchange row with an empty email1 and email2 x@y,
		 * only x@y is shown; a row with all three empty shows a blank line.
		 */
		private void getEmailAddress(Cursor cursor) {
			String email = null;

			if (mContactsType == CONTACTS_TYPE_GOOGLE) {

				email = cursor.getString(cursor
						.getColumnIndexOrThrow("data1"));
				if (!TextUtils.isEmpty(email)) {
					mEmailBuf.append(email);
				}
			} else {
				email = cursor.getString(cursor
						.getColumnIndexOrThrow("email1"));
				if (!TextUtils.isEmpty(email)) {
					mEmailBuf.append(email);

				} else {
					email = cursor.getString(cursor
							.getColumnIndexOrThrow("email2"));
					if (!TextUtils.isEmpty(email)) {
						mEmailBuf.append(email);

					} else {
						email = cursor.getString(cursor
								.getColumnIndexOrThrow("email3"));
						if (!TextUtils.isEmpty(email)) {
							mEmailBuf.append(email);
						}

					}
				}
			}

		}
	}

	/**
	 * This class contains all the views for a single row of the list view.
	 */
	final static class ItemCache {
		public TextView nameView;
		public TextView emailView;
		public CheckBox checkView;
	}

}
