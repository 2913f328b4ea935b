/*
 * Shows the details of one mail sender or recipient, given by name, address and role in the
 * launching intent, and offers the next action for that address. A ContactsSenderSearch built from
 * the address decides the layout: if a contact is found, its photo is shown and its phone numbers
 * fill a list whose rows can start a call or an SMS; if not, an add-contact button appears that
 * hands the name and address to the platform contact editor. Each action funnels through doAction,
 * which launches the chosen intent and then closes this screen. mNumbers is shared by the adapter
 * and the click listeners through getNumberList, so it must be set before the adapter is built.
 */
package com.rentebex.sonyericsson.mail.ui.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.LockTimeActivity;
import com.rentebex.sonyericsson.mail.ui.mail.Composer;

import java.util.ArrayList;

public class ContactsSenderSearchActivity extends LockTimeActivity {
    private static final boolean USE_LINK = false;
    private static final boolean USE_LOG = false;
    private static final String LOG = "ContactSearch";
    public static final String SENDER_SEARCH_NAME = "name";
    public static final String SENDER_SEARCH_EMAIL = "email";
    public static final String SENDER_SEARCH_TYPE = "type";
    private String mName;
    private String mEmailAddress;
    private ArrayList<String> mNumbers;

    private static final int MODE_CALL = 0;
    private static final int MODE_SMS = 1;
    private static final int MODE_SEND_EMAIL = 2;

    /**
     * Row view cache for the number list; one Holder is stored as the tag of each inflated row, so
     * recycled rows skip the findViewById lookups.
     */
    class Holder {
        public TextView phone;
        public ImageView sendSMS;
        public ImageView makeCall;
    }

    /**
     * Returns the live mNumbers list, not a copy, so the adapter and the click listeners always
     * read what onCreate stored.
     */
    protected ArrayList<String> getNumberList() {
        return mNumbers;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean bFound;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contacts_sender_search_detail);

        int titleId;
        // Stays 0 when there is no intent or no type extra, which selects the "unknown" title
        // below.
        int senderType = 0;
        Intent intent = getIntent();
        if (intent != null) {
            mName = intent.getStringExtra(SENDER_SEARCH_NAME);
            mEmailAddress = intent.getStringExtra(SENDER_SEARCH_EMAIL);
            senderType = intent.getIntExtra(SENDER_SEARCH_TYPE, 0);
        }

        // Maps the sender role to a title: 1 gives from, 2 gives to, 3 gives cc, and any other
        // value falls back to unknown.
        switch (senderType) {
            case 1:
                titleId = R.string.contacts_sender_search_title_from;
                break;
            case 2:
                titleId = R.string.contacts_sender_search_title_to;
                break;
            case 3:
                titleId = R.string.contacts_sender_search_title_cc;
                break;
            default:
                titleId = R.string.contacts_sender_search_title_unknown;
                break;
        }
        setTitle(titleId);

        final ListView phoneList = (ListView) findViewById(R.id.SenderSearch_Number_List);
        ImageView photoView = (ImageView) findViewById(R.id.SenderSearch_Photo);
        TextView nameView = (TextView) findViewById(R.id.SenderSearch_Name);
        TextView emailView = (TextView) findViewById(R.id.SenderSearch_Email);
        Button done = (Button) findViewById(R.id.SenderSearch_Done);
        Button addContact = (Button) findViewById(R.id.SenderSearch_Add);
        ImageButton sendEmail = (ImageButton) findViewById(R.id.SenderSearch_Send_Email);

        done.setText(getString(android.R.string.ok));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The email button always targets the address from the intent, whether or not a contact
        // was found.
        sendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAction(mEmailAddress, MODE_SEND_EMAIL);
            }
        });

        // Name and address come from optional extras, so each view is filled only when its value
        // is present.
        if (mName != null) {
            nameView.setText(mName);
        }
        if (mEmailAddress != null) {
            emailView.setText(mEmailAddress);
        }

        // With USE_LINK false the list itself never takes focus, while setItemsCanFocus(true)
        // still lets the SMS and call buttons inside each row receive focus and clicks.
        phoneList.setFocusable(USE_LINK);
        phoneList.setFocusableInTouchMode(USE_LINK);
        phoneList.setSelected(false);
        phoneList.setItemsCanFocus(true);

        // The search runs synchronously here on the address from the intent; isFound decides
        // between the contact layout and the add-contact layout.
        ContactsSenderSearch process = new ContactsSenderSearch(this, mEmailAddress);
        bFound = process.isFound();
        if (bFound) {
            Bitmap bitmap = process.getPhotoData();
            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
            }
            // mNumbers must be set before the adapter is created, because the adapter's
            // constructor reads getNumberList to back its items.
            mNumbers = process.getNumberData();

            phoneList.setAdapter(new ContactArrayAdapter(this,
                    R.layout.contacts_sender_search_detail_list_item));
        } else {
            // Only the not-found case makes the add-contact button visible.
            addContact.setVisibility(View.VISIBLE);
        }

        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acting only when no contact was found, the add flow opens the platform
                // insert-or-edit screen prefilled with the decoded address and the name, then
                // closes this screen.
                if (!bFound) {
                    Activity activity;
                    activity = ContactsSenderSearchActivity.this;

                    Intent addIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    addIntent.putExtra(Contacts.Intents.Insert.EMAIL, Uri.decode(mEmailAddress));
                    addIntent.putExtra(Contacts.Intents.Insert.NAME, mName);
                    addIntent.setType(Contacts.People.CONTENT_ITEM_TYPE);
                    // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET lets the contact editor be cleared from
                    // the task when the task is reset.
                    addIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    activity.startActivity(addIntent);

                    activity.finish();
                }
            }
        });
    }

    /**
     * Launches the intent for mode on data and finishes this activity; a null data does nothing,
     * and an unknown mode returns without launching or finishing.
     */
    private void doAction(String data, int mode) {
        if (data != null) {
            Intent action;
            switch (mode) {
                case MODE_CALL:
                    Uri telnumProv = Uri.fromParts("tel", data, null);
                    // Emergency numbers get ACTION_DIAL, which only opens the dialer with the
                    // number filled in, while other numbers get ACTION_CALL, which places the call
                    // directly.
                    if (PhoneNumberUtils.isEmergencyNumber(data)) {
                        action = new Intent(Intent.ACTION_DIAL, telnumProv);
                    } else {
                        action = new Intent(Intent.ACTION_CALL, telnumProv);
                    }
                    break;
                case MODE_SMS:
                    action = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", data, null));
                    break;
                case MODE_SEND_EMAIL:
                    // Email goes to the app's own Composer as an ACTION_SEND with the address as
                    // the single recipient in EXTRA_EMAIL.
                    action = new Intent(ContactsSenderSearchActivity.this, Composer.class);
                    action.setAction(Intent.ACTION_SEND);
                    action.putExtra(Intent.EXTRA_EMAIL, new String[] {
                        data
                    });
                    break;
                default:
                    return;
            }
            // The screen is closed after any launched action, so returning from the call, SMS or
            // composer does not come back here.
            startActivity(action);
            finish();
        }
    }

    /**
     * Array adapter over the phone numbers that inflates a custom row layout with a number, an SMS
     * button and a call button.
     */
    private class ContactArrayAdapter extends ArrayAdapter<String> {
        private int mResource;

        public ContactArrayAdapter(Context context, int resource) {
            super(context, resource, getNumberList());
            mResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            View rowView;

            ArrayList<String> numberList = getNumberList();
            // An empty list falls back to the base ArrayAdapter row rather than the custom layout.
            if (numberList.size() <= 0) {
                rowView = super.getView(position, convertView, parent);
            } else {
                // A recycled row already carries its Holder tag; only a fresh inflation builds and
                // attaches one.
                if (convertView != null) {
                    rowView = convertView;
                } else {
                    LayoutInflater inflater = getLayoutInflater();
                    rowView = inflater.inflate(mResource, parent, false);

                    holder = new Holder();
                    holder.sendSMS = (ImageButton) rowView.findViewById(R.id.SenderSearch_Sms);
                    holder.makeCall = (ImageButton) rowView.findViewById(R.id.SenderSearch_Call);
                    holder.phone = (TextView) rowView.findViewById(R.id.SenderSearch_Number_Item);

                    rowView.setTag(holder);
                }

                holder = (Holder) rowView.getTag();

                holder.phone.setText(numberList.get(position));

                // Listeners are rebound on every call because a recycled row may now show a
                // different position; when calling is unavailable both buttons are hidden instead.
                if (UiUtils.callAvailable(ContactsSenderSearchActivity.this)) {
                    holder.sendSMS.setOnClickListener(new PhoneNumberClickListener(position,
                            MODE_SMS));
                    holder.makeCall.setOnClickListener(new PhoneNumberClickListener(position,
                            MODE_CALL));

                    holder.sendSMS.setVisibility(View.VISIBLE);
                    holder.makeCall.setVisibility(View.VISIBLE);
                } else {
                    holder.sendSMS.setVisibility(View.GONE);
                    holder.makeCall.setVisibility(View.GONE);
                }
            }

            return rowView;
        }

    }

    /**
     * Records a row position and an action mode at bind time, and looks up the number only at
     * click time through getNumberList.
     */
    private class PhoneNumberClickListener implements View.OnClickListener {
        private int mPosition;
        private int mMode;

        private PhoneNumberClickListener(int position, int mode) {
            mPosition = position;
            mMode = mode;
        }

        @Override
        public void onClick(View view) {
            // A negative position is ignored so nothing is launched.
            if (mPosition >= 0) {
                doAction(getNumberList().get(mPosition), mMode);
            }
        }
    }

}
