/*
 * Shows one global address list entry, chosen by the row id in the "ItemId" extra, and lets the
 * user act on its fields. onCreate queries EmailProvider.SearchGAL for that row and passes the
 * cursor to initializeResouces. That method fills the header text views and builds a GalInfo list
 * from the non-empty phone, email and other columns. GalArrayAdapter draws each entry with SMS,
 * call or mail buttons picked by its type, and each button's ItemClickListener starts the matching
 * intent. The add button copies the entry through Gal.GalCopyUtils and closes the screen.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;
import com.rentebex.sonyericsson.mail.ui.mail.Composer;

import java.util.ArrayList;

public class GalDetailActivity extends LockActivity implements View.OnClickListener {
    private ListView mGalList;
    /**
     * Row id of the entry being shown. A value of -1 means no id was given, and the activity
     * finishes.
     */
    private long mRawId;
    /**
     * Cursor over the single entry. It is obtained through managedQuery, so the activity manages
     * it for its lifetime.
     */
    private Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.gal_detail_activity);

        Intent intent = getIntent();
        if(intent == null) {
            finish();
        } else {
            // -1 is also the default when the extra is absent, so a missing id and an explicit -1
            // both end the activity.
            mRawId = intent.getLongExtra("ItemId", -1);
            if(mRawId == -1) {
                finish();
            } else {
                // The selection matches only the row whose _id equals mRawId, so at most one row
                // is expected.
                mCursor = managedQuery(EmailProvider.SearchGAL.CONTENT_URI, null, "_id = " + mRawId, null, null);
                if(mCursor == null) {
                    finish();
                } else {
                    initializeResouces(mCursor);
                }
            }
        }
    }

    /**
     * Reads only the first row. On an empty cursor the header views keep their layout state and
     * the list gets no entries, but both buttons are still wired.
     */
    private void initializeResouces(Cursor c) {
        ArrayList<GalInfo> data = new ArrayList<GalInfo>();
        if(c.moveToFirst()) {
            setTextCommon(c, R.id.display_name, "display_name");
            setTextCommon(c, R.id.company_name, "company");
            setTextCommon(c, R.id.title, "title");
            // The order of these calls is the order of rows in the list: mobile, home and general
            // phone, then email, then office and alias. Office and alias get no action buttons.
            addGalInfo(c, data, "mobile_phone", GalInfo.MODE_PHONE);
            addGalInfo(c, data, "home_phone", GalInfo.MODE_PHONE);
            addGalInfo(c, data, "phone", GalInfo.MODE_PHONE);
            addGalInfo(c, data, "email_address", GalInfo.MODE_EMAIL);
            addGalInfo(c, data, "office", GalInfo.MODE_UNKNOWN);
            addGalInfo(c, data, "alias", GalInfo.MODE_UNKNOWN);
        }
        mGalList = (ListView)findViewById(R.id.gal_list);
        mGalList.setAdapter(new GalArrayAdapter(this, R.layout.gal_detail_item, data));
        // The list itself does not take focus while its items can, so the image buttons inside
        // each row receive focus and clicks instead of the row.
        mGalList.setFocusable(false);
        mGalList.setFocusableInTouchMode(false);
        mGalList.setSelected(false);
        mGalList.setItemsCanFocus(true);
        
        Button okBtn = (Button) findViewById(R.id.done);
        if (okBtn != null) {
        	okBtn.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			finish();
        		}
        	});
        }
                	
        Button addBtn = (Button) findViewById(R.id.add);
        if (addBtn != null) {
            addBtn.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            	    Activity a = GalDetailActivity.this;
            	    // The toast appears only when copyToEas returns a non-null Uri. The activity
            	    // finishes either way.
            	    Uri contactUri = Gal.GalCopyUtils.copyToEas(getContentResolver(), mRawId);
            	    if (contactUri != null) {
            	        Toast.makeText(a, R.string.contacts_copied, Toast.LENGTH_LONG).show();
            	    }
            	    a.finish();
            	}
            });
        }
    }

    /**
     * Adds an entry only when the column value is non-empty, so null or blank fields produce no
     * row in the list.
     */
    private void addGalInfo(Cursor c, ArrayList<GalInfo> data, String colName, int mode) {
        int col = c.getColumnIndex(colName);
        String val = c.getString(col);
        if(!TextUtils.isEmpty(val)) {
            data.add(new GalInfo(val, mode));
        }
    }

    /**
     * Hides the view completely when the value is null or empty, so blank header fields take no
     * space. Otherwise it shows the value.
     */
    private void setTextCommon(Cursor c, int rid, String colName) {
        int col = c.getColumnIndex(colName);
        String val = c.getString(col);
        TextView text = (TextView)findViewById(rid);
        if(!TextUtils.isEmpty(val)) {
            text.setText(val);
            text.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(View.GONE);
        }
    }

    public void onClick(View v) {
    }

    private class GalArrayAdapter extends ArrayAdapter<GalInfo> {

        /**
         * Action codes given to ItemClickListener. The code decides which intent a row button
         * starts.
         */
        public static final int SMS = 0;
        public static final int CALL = 1;
        public static final int MAIL = 2;

        private int mResource;

        public GalArrayAdapter(Context context, int resource, ArrayList<GalInfo> objects) {
            super(context, resource, objects);
            mResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            Holder holder = null;
            // A recycled row already carries its Holder in its tag, and only a newly inflated row
            // looks up its child views. Both paths read the holder back from the tag below.
            if (convertView != null) {
                v = convertView;
            } else {
                v = getLayoutInflater().inflate(mResource, parent, false);
                holder = new Holder();
                holder.sendSMS = (ImageButton)v.findViewById(R.id.img_sms);
                holder.sendMail = (ImageButton)v.findViewById(R.id.img_mail);
                holder.makeCall = (ImageButton)v.findViewById(R.id.img_call);
                holder.text = (TextView)v.findViewById(R.id.text);
                v.setTag(holder);
            }
            holder = (Holder)v.getTag();
            GalInfo info = this.getItem(position);
            holder.text.setText(info.text);
            // Listeners are replaced on every bind because a recycled row may have shown a
            // different entry before.
            holder.sendSMS.setOnClickListener(new ItemClickListener(info, SMS));
            holder.makeCall.setOnClickListener(new ItemClickListener(info, CALL));
            holder.sendMail.setOnClickListener(new ItemClickListener(info, MAIL));

            // Visibility is set for all three buttons in every branch. This keeps a recycled row
            // from showing buttons left over from its previous entry's type.
            if(info.type == GalInfo.MODE_EMAIL) {
                holder.sendSMS.setVisibility(View.GONE);
                holder.sendMail.setVisibility(View.VISIBLE);
                holder.makeCall.setVisibility(View.GONE);
            } else if(info.type == GalInfo.MODE_PHONE) {
                holder.sendSMS.setVisibility(View.VISIBLE);
                holder.makeCall.setVisibility(View.VISIBLE);
                holder.sendMail.setVisibility(View.GONE);
            } else {
                holder.sendSMS.setVisibility(View.GONE);
                holder.makeCall.setVisibility(View.GONE);
                holder.sendMail.setVisibility(View.GONE);
            }
            return v;
        }

        class Holder {
            public TextView text;
            public ImageView sendSMS;
            public ImageView sendMail;
            public ImageView makeCall;
        }

        /**
         * Copies the entry text and action code at bind time, so a click acts on the value shown
         * in that row.
         */
        class ItemClickListener implements View.OnClickListener {
            private String data;
            private int type;

            public ItemClickListener(GalInfo info, int dataType) {
                this.data = info.text;
                this.type = dataType;
            }

            public void onClick(View v) {
                Intent intent = null;
                switch(type) {
                case SMS: {
                    intent= new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", data, null));
                    break;
                }
                case CALL: {
                    Uri uri = Uri.fromParts("tel", data, null);
                    // Emergency numbers open the dialer with the number filled in instead of
                    // calling directly. Other numbers use ACTION_CALL.
                    if (PhoneNumberUtils.isEmergencyNumber(data)) {
                        intent = new Intent(Intent.ACTION_DIAL, uri);
                    } else {
                        intent = new Intent(Intent.ACTION_CALL, uri);
                    }
                    break;
                }
                case MAIL: {
                    // Opens this app's Composer with the address as the only recipient in
                    // EXTRA_EMAIL.
                    intent = new Intent(GalDetailActivity.this, Composer.class);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ data });
                    break;
                }
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Pairs a field's text with its mode. The adapter uses the mode to decide which buttons the
     * row shows.
     */
    private static class GalInfo {
        public static final int MODE_PHONE = 0;
        public static final int MODE_EMAIL = 1;
        public static final int MODE_UNKNOWN = 3;

        public String text;
        public int type;

        public GalInfo(String t, int typ) {
            text = t;
            type = typ;
        }

    }

}
