/*
 * Manages the attendee (recipient) field of a calendar event editor: it fills the field from
 * stored attendee rows, merges picked contacts and directory results into it, validates and
 * compares its addresses, and writes the differences back to the attendee table. The caller must
 * construct it, call initUi once the activity's views exist, and register and unregister the
 * broadcast receiver around use. Typing flows through filterTextWatcher into a local adapter
 * filter and a 500 ms debounced directory search. The search's start, done and failed broadcasts
 * come back into mIntentReceiver, which drives the progress bar and dropdown. save keeps rows
 * still listed, deletes the rest into mDeleteAttendees and inserts new addresses.
 */
package com.rentebex.sonyericsson.mail.ui.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.engine.SearchGALJob;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.ui.ContactPicker;
import com.rentebex.sonyericsson.mail.ui.EmailAddressAdapterMerge;
import com.rentebex.sonyericsson.mail.ui.EmailAddressValidator;
import com.rentebex.sonyericsson.mail.ui.Gal;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.calendar.meeting.MeetingRequestMimeBuilderOnEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class AttendeesUI {
	/**
	 * Appended after each address added to the field and used to split the text when finding the
	 * fragment being typed; only ',' is split on, although ';' is also accepted as an existing
	 * trailing separator.
	 */
	public static final String ADDRESS_SEPARATOR = ",";
	/**
	 * Request codes for startActivityForResult; doActivityResult switches on the same values to
	 * route the picked addresses back into the field.
	 */
	private static final int PICK_CONTACT_REQUEST_BY_TO_BUTTON = 0;
	private static final int PICK_SEARCH_GAL_BY_TO = 5;

	private MultiAutoCompleteTextView mTo;
	private ImageButton mToButton;

	private Activity mActivity;
	private LinearLayout mLayout;
	private SearchGALJob mGalService;
	private ResourceCursorAdapter mAddressAdapter;
	private EmailAddressValidator mAddressValidator;
	private ProgressBar mSearchGalProgressBarTo;
	/**
	 * Attendees removed by the last save call; cleared at the start of each visible save and
	 * exposed through getDeleteAttendee.
	 */
	private Vector<Attendee> mDeleteAttendees;
	public static final String REQUEST_METHOD = "REQUEST";
	public static final String CANCEL_METHOD = "CANCEL";

	private static final String TAG = AttendeesUI.class.getSimpleName();
	public String mGalFilter;
	/**
	 * Debounce delay in milliseconds between the last keystroke and the directory search request.
	 */
	public static final long GAL_SEARCH_DELY_TIME = 500;
	private Handler mDelyGalSearchHandler = new Handler();
	/**
	 * False while the attendee layout is hidden, making save a no-op that returns false.
	 */
	private boolean bSaveAble = true;
	public static final int BUILD_VERSION_GINGERBREAD = 9;

	public AttendeesUI(Activity activity) {
		mActivity = activity;
		mAddressAdapter = createEmailAddressAdapter();
		mAddressValidator = new EmailAddressValidator();
		mDeleteAttendees = new Vector<Attendee>();
	}

	/**
	 * Build.VERSION.SDK is a string, so it is parsed; if parsing fails the version stays 0 and the
	 * single-argument constructor is used, the same as on releases below API level 9.
	 */
	private ResourceCursorAdapter createEmailAddressAdapter() {
		int nSdkVersion = 0;
		try {
			nSdkVersion = Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception e) {
		}
		if (nSdkVersion < BUILD_VERSION_GINGERBREAD) {
			return new EmailAddressAdapterMerge(mActivity);
		} else {
			return new EmailAddressAdapterMerge(mActivity, false);
		}
	}

	/**
	 * All view fields are null until this runs, so it must be called after the activity's content
	 * view is set and before any method that touches mTo, mLayout or the progress bar.
	 */
	public void initUi() {
		mTo = (MultiAutoCompleteTextView) mActivity.findViewById(R.id.composer_to);
		mToButton = (ImageButton) mActivity.findViewById(R.id.composer_add_to);
		mLayout = (LinearLayout) mActivity.findViewById(R.id.attendees_container);
		mSearchGalProgressBarTo = (ProgressBar) mActivity.findViewById(R.id.progress_small_to);
		mTo.setAdapter(mAddressAdapter);
		mTo.setTokenizer(new Rfc822Tokenizer());
		mTo.setOnFocusChangeListener(mOnFocusChangeRecipient);
		mTo.addTextChangedListener(filterTextWatcher);
		mToButton.setOnClickListener(addContactClickListener);
	}

	/**
	 * Only the two known request codes are accepted. Other values are logged and ignored before
	 * the field is touched.
	 */
	private void addToEmailAddress(String address, int buttonType) {
		String strEmailAddrs;
		if (buttonType == PICK_CONTACT_REQUEST_BY_TO_BUTTON || buttonType == PICK_SEARCH_GAL_BY_TO) {
			strEmailAddrs = mTo.getText().toString();
		} else {
			Log.v(TAG, "Unknown recipient type");
			return;
		}
		// Strip trailing spaces from the current recipient text
		if (strEmailAddrs != null) {
			while (strEmailAddrs.length() > 0) {
				int index = strEmailAddrs.lastIndexOf(" ");
				if (index == strEmailAddrs.length() - 1) {
					strEmailAddrs = strEmailAddrs.substring(0, index);
					mTo.setText(strEmailAddrs);
					mTo.setSelection(strEmailAddrs.length());
				} else {
					break;
				}
			}
		}
		if (strEmailAddrs != null && strEmailAddrs.length() > 0) {
			if (strEmailAddrs.charAt(strEmailAddrs.length() - 1) != ',' && strEmailAddrs.charAt(strEmailAddrs.length() - 1) != ';') {
				mTo.append(ADDRESS_SEPARATOR + " ");
			} else {
				if (strEmailAddrs.charAt(strEmailAddrs.length() - 1) != ' ') {
					mTo.append(" ");
				}
			}
		}
		if (address != null && address.length() > 0) {
			if (address.charAt(address.length() - 1) != ',' && address.charAt(address.length() - 1) != ';') {
				address += ADDRESS_SEPARATOR + " ";
			} else {
				if (address.charAt(address.length() - 1) != ' ') {
					address += " ";
				}
			}
		}
		// Skip the address if its bracketed part is already in the recipient text
		boolean bDuplicate = false;
		if (address != null && address.length() > 0) {
			int nStart = address.indexOf('<');
			int nEnd = address.indexOf('>');
			if (nStart >= 0 && nEnd > nStart) {
				String strAddress = address.substring(nStart, nEnd);
				if (!TextUtils.isEmpty(strAddress)) {
					String strContents = mTo.getText().toString();
					bDuplicate = strContents.contains(strAddress);
				}
			}
		}
		if (bDuplicate == false) {
			mTo.append(address);
		}
	}

	/**
	 * Called from the host activity's onActivityResult. Directory results arrive as a single
	 * string; contact-picker results arrive as a list.
	 */
	public void doActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_SEARCH_GAL_BY_TO:
			if (resultCode == Activity.RESULT_OK && data != null) {
				addToEmailAddress(data.getStringExtra("keySelectItem"), 5);
			}
			break;
		case PICK_CONTACT_REQUEST_BY_TO_BUTTON:
			if (resultCode == Activity.RESULT_OK && data != null) {
				ArrayList<String> contact_pick_list = data.getExtras().getStringArrayList("email_addr");
				StringBuffer recipient_list = new StringBuffer();
				// Joins the picked list so ["a@x", "b@y"] becomes "a@x, b@y,". The trailing comma
				// makes addToEmailAddress add only a space after it.
				for (int i = 0; i < contact_pick_list.size(); i++) {
					if (i == 0) {
						recipient_list.append(contact_pick_list.get(i));
						recipient_list.append(",");
					} else {
						recipient_list.append(" ");
						recipient_list.append(contact_pick_list.get(i));
						recipient_list.append(",");
					}
				}
				addToEmailAddress(recipient_list.toString(), 0);
			}
			break;
		}
	}

	public void setEmailAddresses(String addresses) {
		mTo.setText(addresses);
	}

	/**
	 * Rebuilds the field text from the stored rows of one event, replacing whatever it held.
	 */
	public void initCursor(String nEventId) {
		ContentResolver cr = mActivity.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(EasCalendar.EasAttendees.CONTENT_URI, new String[] {
					"name", "email" },
					"event_id=" + nEventId, null, null);
			if (c != null && c.moveToFirst()) {
				StringBuffer attno = new StringBuffer();
				do {
					String tempName = c.getString(0);
					String tempEmail = c.getString(1);
					String itemAttendee = tempEmail;
					// Apostrophes are stripped from names. A name that is empty or equal to the
					// email is dropped, so ("Ann", "a@x") gives "\"Ann\" <a@x>," and (null, "a@x")
					// gives "a@x,".
					if (tempName != null) {
						tempName = tempName.replace("'", "");
						if (!(tempName.equals(tempEmail)) && !TextUtils.isEmpty(tempName)) {
							itemAttendee = "\"" + tempName + "\" <" + tempEmail + ">";
						}
					}
					attno.append(itemAttendee);
					attno.append(",");
				} while (c.moveToNext());
				setEmailAddresses(attno.toString());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public Vector<Attendee> getDeleteAttendee() {
		return mDeleteAttendees;
	}

	/**
	 * Returns true when the event had attendee rows before saving or at least one address was
	 * inserted. The result is true even if every existing row was deleted.
	 */
	public boolean save(Context context, ContentResolver cr, long nEventId) {
		boolean bMeetingStatus = false;
		if(!bSaveAble){
			return bMeetingStatus;
		}
		// Visibility is checked on mTo, not on mLayout, which hideUi changes. A gone field leaves
		// the table untouched and only reports whether rows exist.
		if (mTo.getVisibility() == View.GONE) {
			bMeetingStatus = isHasAttendees(cr, nEventId);
		} else {
			String toAttendees = mTo.getText().toString();

			// Duplicates are removed before matching, so the same address typed twice yields at
			// most one insert. The returned array can contain trailing nulls, which the loops
			// below skip.
			Address[] addresses = duplicationRemove(Address.parse(toAttendees));
			Vector<Address> vecAddress = new Vector<Address>(Arrays.asList(addresses));
			Cursor c = null;
			mDeleteAttendees.clear();
			try {
				c = cr.query(EasCalendar.EasAttendees.CONTENT_URI,
						new String[] { "eas_attendees._id", "email",
								"name", "type" }, "event_id=" + nEventId, null, null);
				if (c != null && c.moveToFirst()) {
					bMeetingStatus = true;
					do {
						String email = c.getString(1);
						String name = c.getString(2);
						int type = c.getInt(3);
						long id = c.getLong(0);
						// A stored row whose email still appears in the field is kept, and that
						// address is taken out of vecAddress so it is not inserted again.
						// Unmatched rows are remembered and deleted one by one by id.
						if (removedAndIfExist(vecAddress, email) == false) {
							mDeleteAttendees.add(new Attendee(email, name, type));
							Uri uri = ContentUris.withAppendedId(EasCalendar.EasAttendees.CONTENT_URI, id);
							cr.delete(uri, null, null);
						}
					} while (c.moveToNext());
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
			// Whatever remains in vecAddress is new. Each is inserted with type 1, and the name
			// falls back to the bare address when the address has no personal part.
			if (vecAddress.isEmpty() == false) {
				ContentValues values = new ContentValues();
				for (int i = 0; i < vecAddress.size(); i++) {
					Address addr = vecAddress.get(i);
					values.clear();
					if (addr != null) {
						values.put("email", addr.getAddress());
						String name = addr.getPersonal();
						if (TextUtils.isEmpty(name)) {
							values.put("name", addr.getAddress());
						} else {
							values.put("name", name);
						}
						values.put("event_id", nEventId);
						values.put("type", 1);
						cr.insert(EasCalendar.EasAttendees.CONTENT_URI, values);
						bMeetingStatus = true;
					}
				}
			}
		}
		return bMeetingStatus;
	}

	/**
	 * Rows whose stored email does not parse into at least one Address are left out of the result.
	 */
	public Vector<Attendee> getAttendees(ContentResolver cr, long nEventId) {
		Cursor c = null;
		Vector<Attendee> attendeesList = new Vector<Attendee>();
		try {
			c = cr.query(EasCalendar.EasAttendees.CONTENT_URI,
					new String[] { "eas_attendees._id", "email",
							"name", "type" }, "event_id=" + nEventId, null, null);
			if (c != null && c.moveToFirst()) {
				do {
					String email = c.getString(1);
					String name = c.getString(2);
					Address[] attendeesAddrs = Address.parse(email);
					if (attendeesAddrs != null && attendeesAddrs.length != 0) {
						int nType = c.getInt(3);
						attendeesList.add(new Attendee(email, name, nType));
					}
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return attendeesList;
	}

	/**
	 * Returns true as soon as the query yields one row, and false for no rows or a null cursor.
	 */
	public boolean isHasAttendees(ContentResolver cr, long nEventId) {
		Cursor c = null;
		try {
			c = cr.query(EasCalendar.EasAttendees.CONTENT_URI,
					new String[] { "eas_attendees._id", "email" },
					"event_id=" + nEventId, null, null);
			if (c != null && c.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static void sendAttendeeMail(Context cnx, long nEventId, String strExceptionTime, String strMethodType) {
		MeetingRequestMimeBuilderOnEvent builder = new MeetingRequestMimeBuilderOnEvent(cnx, nEventId, strExceptionTime, strMethodType);
		builder.buildAndSend();
	}

	/**
	 * Same as the overload above, but hands the builder an explicit attendee list before sending.
	 */
	public static void sendAttendeeMail(Context cnx, long nEventId, String strExceptionTime, Vector<Attendee> vecAttendees, String strMethodType) {
		MeetingRequestMimeBuilderOnEvent builder = new MeetingRequestMimeBuilderOnEvent(cnx, nEventId, strExceptionTime, strMethodType);
		builder.setAttendees(vecAttendees);
		builder.buildAndSend();
	}

	/**
	 * Removes only the first entry whose address equals email exactly (case-sensitive), and
	 * reports whether one was found.
	 */
	private boolean removedAndIfExist(Vector<Address> vecAddress, String email) {
		boolean bRemoved = false;
		for (int i = 0; i < vecAddress.size(); i++) {
			Address addr = vecAddress.get(i);
			if (addr != null && addr.getAddress().equals(email)) {
				vecAddress.remove(i);
				bRemoved = true;
				break;
			}
		}
		return bRemoved;
	}

	/**
	 * Only ever sets meeting_status to 1. With an empty field the values are left unchanged rather
	 * than reset.
	 */
	public void setValueMeetingRequest(ContentValues values) {
		String attendees = mTo.getText().toString();
		if (!TextUtils.isEmpty(attendees)) {
			values.put("meeting_status", 1);
		}
	}

	/**
	 * Keeps the first occurrence of each address, preserving order, in an array the same length as
	 * the input. Unused slots at the end stay null, and the inner scan stops at the first null.
	 * For example, [a, b, a] gives [a, b, null].
	 */
	public Address[] duplicationRemove(Address[] addresses) {
		int nIndex = 0;
		Address[] duplicationRemoveArray = new Address[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			if (nIndex != 0) {
				boolean bok = false;
				for (int j = 0; j < duplicationRemoveArray.length; j++) {
					if (duplicationRemoveArray[j] == null) {
						break;
					}

					if (addresses[i].getAddress().equals(duplicationRemoveArray[j].getAddress())) {
						bok = true;
						break;
					}
				}
				if (bok == false) {
					duplicationRemoveArray[nIndex] = addresses[i];
					nIndex++;
				}
			} else {
				duplicationRemoveArray[nIndex] = addresses[nIndex];
				nIndex++;
			}
		}
		return duplicationRemoveArray;
	}

	/**
	 * True only when meeting_status is present and equal to 1. An absent key means not a meeting.
	 */
	public boolean isMeeting(ContentValues cv) {
		boolean meeting = false;
		if (cv.containsKey("meeting_status")) {
			int meetingStatus = cv.getAsInteger("meeting_status").intValue();
			meeting = (meetingStatus == 1);
		}
		return meeting;
	}

	/**
	 * Plain holder for one attendee row. save inserts new rows with type 1.
	 */
	public static class Attendee {
		public String email;
		public String name;
		public int type;

		public Attendee(String email, String name, int type) {
			this.email = email;
			this.name = name;
			this.type = type;
		}
	}

	/**
	 * Moves the caret to the end of the text when the field gains focus, so typing continues after
	 * existing addresses.
	 */
	View.OnFocusChangeListener mOnFocusChangeRecipient = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				MultiAutoCompleteTextView mAutoComplete = (MultiAutoCompleteTextView) v;
				mAutoComplete.setSelection(mAutoComplete.getText().length());
			}
		}
	};

	/**
	 * Shows a two-item chooser: item 0 opens the contact picker and item 1 opens the directory
	 * search. The clicked view is kept in mView so the dialog callback starts an activity only
	 * when the click came from mToButton.
	 */
	private final View.OnClickListener addContactClickListener = new View.OnClickListener() {
		private View mView;

		public void onClick(View v) {
			mView = v;
			String[] items = new String[2];
			items[0] = mActivity.getString(R.string.all_contacts);
			items[1] = mActivity.getString(R.string.composer_selection_gal);
			new AlertDialog.Builder(mActivity).setTitle(R.string.composer_search_selection).setItems(items, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (whichButton == 0) {
								Intent intent = new Intent(mActivity, ContactPicker.class);
								intent.putExtra("ContactsType", 0);
								if (mView.equals(mToButton)) {
									mActivity.startActivityForResult(intent, PICK_CONTACT_REQUEST_BY_TO_BUTTON);
								} 
							} else if (whichButton == 1) {
								Intent intent = new Intent(mActivity, Gal.class);
								intent.putExtra("mode_gal", 0);
								if (mView.equals(mToButton)) {
									mActivity.startActivityForResult(intent, PICK_SEARCH_GAL_BY_TO);
								} 
							}

						}
					}).create().show();

		}
	};
	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Every edit both schedules a directory search and filters the local address adapter on
		// the fragment being typed.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			searchGalService(s);
			setAdapterFilter(s);
		}
	};

	public void showUi() {
		mLayout.setVisibility(View.VISIBLE);
		bSaveAble = true;
	}

	public void hideUi() {
		mLayout.setVisibility(View.GONE);
		bSaveAble = false;
	}

	/**
	 * Scans tokens from the end of the text backwards. Empty tokens are deleted from the Editable
	 * in place. The first invalid token found from the end is selected, focus is requested and
	 * false is returned. A hidden layout always counts as valid.
	 */
	public boolean checkEmailAddressValid() {
		if (mLayout.getVisibility() == View.GONE)
			return true;
		Editable text = mTo.getText();
		final Rfc822Tokenizer tokenizer = new Rfc822Tokenizer();
		if (text != null) {
			int end = text.length();
			while (end > 0) {
				int start = tokenizer.findTokenStart(text, end);
				int tokenEnd = tokenizer.findTokenEnd(text, start);
				CharSequence subText = text.subSequence(start, tokenEnd);
				if (TextUtils.isEmpty(subText)) {
					text.replace(start, end, "");
				} else if (mAddressValidator.isValid(subText)) {
				} else {
					mTo.requestFocus();
					mTo.setSelection(start, tokenEnd);
					return false;
				}
				end = start;
			}
		}
		return true;
	}

	/**
	 * Compares the typed addresses with the stored rows as sets of emails, ignoring order. A
	 * different count means changed. Otherwise every typed address must match some stored email
	 * exactly. For example, stored [a@x, b@y] and typed [b@y, c@z] have equal counts, but c@z has
	 * no match, so the result is true.
	 */
	public boolean isChangedAttendee(ContentResolver cr, long nEventId) {
		Vector<Attendee> oldAttendees = getAttendees(cr, nEventId);
		String attendees = mTo.getText().toString();
		Vector<Address> newAttendees = new Vector<Address>();

		final Rfc822Tokenizer tokenizer = new Rfc822Tokenizer();
		if (attendees != null) {
			int end = attendees.length();
			while (end > 0) {
				int start = tokenizer.findTokenStart(attendees, end);
				int tokenEnd = tokenizer.findTokenEnd(attendees, start);
				CharSequence subText = attendees.subSequence(start, tokenEnd);
				// Only tokens that pass the validator are counted, and only the first address
				// parsed from each token is kept.
				if (!TextUtils.isEmpty(subText) && mAddressValidator.isValid(subText)) {
					Address[] attendeeList = Address.parse(subText.toString());
					if (attendeeList.length != 0) {
						newAttendees.add(attendeeList[0]);
					}
				}
				end = start;
			}
		}

		boolean bChanged = false;
		int nOldLen = oldAttendees.size();
		int nNewLen = newAttendees.size();
		if (nOldLen != nNewLen) {
			bChanged = true;
		} else if (nOldLen == 0 && nNewLen == 0) {
			bChanged = false;
		} else {
			for (int i = 0; i < nNewLen; i++) {
				String strNewAddr = newAttendees.get(i).getAddress();
				if (TextUtils.isEmpty(strNewAddr)) {
					continue;
				}
				int nOldIndex = 0;
				for (nOldIndex = 0; nOldIndex < nOldLen; nOldIndex++) {
					Attendee oldAttendee = oldAttendees.get(nOldIndex);
					if (TextUtils.isEmpty(oldAttendee.email)) {
						continue;
					}
					if (oldAttendee.email.equals(strNewAddr)) {
						break;
					}
				}
				if (nOldIndex == nOldLen) {
					bChanged = true;
					break;
				}
			}
		}
		return bChanged;
	}

	public void setAdapterFilter(CharSequence s) {
		String chars = s.toString();
		String[] addresses = TextUtils.split(chars, ADDRESS_SEPARATOR);
		if (addresses.length > 0)
			chars = addresses[addresses.length - 1].trim();
		final int N = 2;
		if (chars.length() >= N) {
			mAddressAdapter.getFilter().filter(chars);
		}
	}

	/**
	 * Each keystroke hides the progress bar, cancels any running search and clears the stored
	 * search results. This happens before the network check, so stale results are cleared even
	 * when offline.
	 */
	public void searchGalService(CharSequence s) {
		mSearchGalProgressBarTo.setVisibility(View.GONE);
		if (mGalService != null) {
			mGalService.cancel();
		}
		String chars = s.toString();
		String[] addresses = TextUtils.split(chars, ADDRESS_SEPARATOR);
		if (addresses.length > 0)
			chars = addresses[addresses.length - 1].trim();
		ContentResolver cr = mActivity.getContentResolver();
		cr.delete(EmailProvider.SearchGAL.CONTENT_URI, null, null);
		if (!UiUtils.isNetworkAvailable(mActivity)) {
			return;
		}

		final int N = 2;
		if (chars.length() >= N) {
			mGalFilter = chars;

			// Removing the pending runnable before posting restarts the 500 ms delay, so only the
			// last fragment typed within that window is searched. mGalFilter carries that fragment
			// to the runnable.
			mDelyGalSearchHandler.removeCallbacks(galSearchRunnable);
			mDelyGalSearchHandler.postDelayed(galSearchRunnable, GAL_SEARCH_DELY_TIME);
		}
	}

	public Runnable galSearchRunnable = new Runnable() {
		public void run() {
			// Passes mTo's view id as the tag that the result broadcasts return in ExtraParam, and
			// keeps the job so later keystrokes or activityStop can cancel it.
			mGalService = SyncControllerService.requestSearchGAL(mActivity, mGalFilter, mTo.getId());
		}
	};

	/**
	 * Must be balanced by unregisterReceiver on the same activity.
	 */
	public void registerIntentFilter() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_STARTED");
		iFilter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_DONE");
		iFilter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_FAILED");
		mActivity.registerReceiver(mIntentReceiver, iFilter);
	}

	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		// Broadcasts are ignored once the activity is finishing. Start and done only affect the UI
		// when they carry mTo's id and mTo has focus, but done and failed always hide the progress
		// bar.
		public void onReceive(Context context, final Intent intent) {
			if (mActivity.isFinishing()) {
				return;
			}
			final String action = intent.getAction();
			final int viewId = intent.getIntExtra("ExtraParam", 0);

			if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_STARTED")) {
				if (mTo.isFocused() && mTo.getId() == viewId) {
					mSearchGalProgressBarTo.setVisibility(View.VISIBLE);
				}
			} else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_DONE")) {
				// Re-runs the local filter on the current text and opens the dropdown so the list
				// is refreshed after the search completes.
				if (mTo.isFocused() && mTo.getId() == viewId && !TextUtils.isEmpty(mTo.getText().toString())) {
					setAdapterFilter(mTo.getText().toString());
					mTo.showDropDown();
				}
				mSearchGalProgressBarTo.setVisibility(View.GONE);
			} else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_FAILED")) {
				mSearchGalProgressBarTo.setVisibility(View.GONE);
			}
		}
	};

	public void unregisterReceiver() {
		mActivity.unregisterReceiver(mIntentReceiver);
	}

	/**
	 * Only detaches the text watcher; the receiver must still be unregistered separately.
	 */
	public void destory() {
		mTo.removeTextChangedListener(filterTextWatcher);
	}

	/**
	 * Stops both a search still waiting out the debounce delay and one already running, so no
	 * result arrives for a stopped activity.
	 */
	public void activityStop() {
		if (mDelyGalSearchHandler != null) {
			mDelyGalSearchHandler.removeCallbacks(galSearchRunnable);
		}
		if (mGalService != null) {
			mGalService.cancel();
		}
		mSearchGalProgressBarTo.setVisibility(View.GONE);
	}
}
