/*
 * Renders mail rows: the first line shows the sender's display name, the second the subject, and a
 * marker shows when the message is unread. Five status bitmaps are decoded once at construction
 * and reused on every bind. The per-row holder adds views for the flag, attachment and importance
 * icons. DrawItem reads the subject, read state and sender from fixed column positions and the
 * status values by column name, so the cursor must supply both.
 */
package com.rentebex.sonyericsson.mail.dashboard;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.R;

public class DashBoardAdapterMail extends DashBoardAdapter
{
	@SuppressWarnings("unused")
	public static final String TAG = DashBoardAdapterMail.class.getSimpleName();
	private Bitmap mIconFlag;
	private Bitmap mIconFlagComplete;
	private Bitmap mIconAttach;
	private Bitmap mIconImportanceHigh;
	private Bitmap mIconImportanceLow;
	
	/**
	 * Mail holder; importanceIconBm keeps the bitmap last chosen for this row's importance icon.
	 */
	static class ItemCacheMail extends ItemCache
	{
		public ImageView attach_icon;
		public ImageView importance_icon;
		public ImageView flags_icon;
		public Bitmap importanceIconBm;
	}

	public DashBoardAdapterMail(Context context, int layout) {

		super(context, layout);
		init();
	}

	public DashBoardAdapterMail(Context context, int layout, Cursor curosr) {
		super(context, layout, curosr);
		init();
	}
	
	/**
	 * Both constructors call this after super, because getResource only works once the base
	 * constructor has stored the Resources.
	 */
	void init()
	{
		mIconFlag = BitmapFactory.decodeResource(getResource(), R.drawable.ic_mail_list_flag);
		mIconFlagComplete = BitmapFactory.decodeResource(getResource(), R.drawable.ic_mail_list_flag_complete);
		mIconAttach = BitmapFactory.decodeResource(getResource(), R.drawable.ic_mail_list_attachment);
		mIconImportanceHigh = BitmapFactory.decodeResource(getResource(), R.drawable.ic_mail_list_priority_high);
		mIconImportanceLow = BitmapFactory.decodeResource(getResource(), R.drawable.ic_mail_list_priority_low);
	}
	
	@Override
	ItemCache createCache(View view)
	{
		ItemCacheMail result = new ItemCacheMail();
		result.mUnread1 = (ImageView) view.findViewById(R.id.unread1);		
		result.mSender1 = (TextView) view.findViewById(R.id.sender1);
		result.mSubject1 = (TextView) view.findViewById(R.id.subject1);
		result.attach_icon = (ImageView) view.findViewById(R.id.attachment_icon);
        result.importance_icon = (ImageView) view.findViewById(R.id.importance_icon);
        result.flags_icon = (ImageView) view.findViewById(R.id.flags_icon);
		return result;
	}

	@Override
	void DrawItemHeader(ItemCache mMailCache) 
	{
	}

	@Override
	void DrawItem(View view, Context context, Cursor cursor, int nIdx)
	{
		ItemCacheMail pCache = (ItemCacheMail) view.getTag();
		
		cursor.getString(1);
		String subJect = cursor.getString(2);
		
		// Any non-zero read value hides the unread marker at the end of this method; zero shows
		// it.
		int read = cursor.getInt(3);
		String from = cursor.getString(4);
		String fromName = setAddreses(from);
		
		// Place the flag icon: 1 = complete, 2 = flagged.
        int flagState = cursor.getInt(cursor.getColumnIndexOrThrow("flag_status"));
        
        // Every branch sets visibility, so a recycled row never keeps the previous message's flag.
        switch (flagState) {
            case 1:
            	pCache.flags_icon.setVisibility(View.VISIBLE);
            	pCache.flags_icon.setImageBitmap(mIconFlagComplete);                
                break;
            case 2:
            	pCache.flags_icon.setVisibility(View.VISIBLE);
            	pCache.flags_icon.setImageBitmap(mIconFlag);
                break;
            default:
            	pCache.flags_icon.setVisibility(View.GONE);
                break;
        }
        
        // Show attachment icon.
        int infoBits = cursor.getInt(cursor.getColumnIndexOrThrow("info_bits"));
        // Bit value 2 of info_bits marks an attachment. For example, infoBits 3 or 6 show the
        // icon, while 1 or 4 hide it.
        if ((infoBits & 2) > 0)
        {
        	pCache.attach_icon.setVisibility(View.VISIBLE);
        	pCache.attach_icon.setImageBitmap(mIconAttach);
        }
        else
        	pCache.attach_icon.setVisibility(View.GONE);
        
        
        // Show importance icon: 0 = low, 1 = normal, 2 = high.
        int importance = cursor.getInt(cursor.getColumnIndexOrThrow("importance"));
        // Value 1 hides the icon, so a recycled row drops any earlier badge. Other values show it
        // with the bitmap stored in the holder.
        if (importance != 1) {
        	pCache.importance_icon.setVisibility(View.VISIBLE);
            if (importance == 2) {
                pCache.importanceIconBm = mIconImportanceHigh;
            } else if (importance == 0) {
                pCache.importanceIconBm = mIconImportanceLow;
            }
            
            pCache.importance_icon.setImageBitmap(pCache.importanceIconBm);
        } else {
        	pCache.importance_icon.setVisibility(View.GONE);
        }
        
		pCache.mSender1.setText(fromName);
		pCache.mSubject1.setText(subJect);
		// INVISIBLE rather than GONE keeps the marker's space in the layout for read messages.
		pCache.mUnread1.setVisibility(read != 0 ? View.INVISIBLE : View.VISIBLE);
	}

    /**
     * Parses an address list and returns the display name of the last parsed entry, falling back
     * to that entry's bare address when the name is empty. With no parsed entries it returns null.
     * For example, an entry named "Sales" followed by an entry with no name yields the second
     * entry's address.
     */
    public String setAddreses(String addreses)
    {
        String result = null;
        Address[] from = Address.parse(addreses);
        int nFromCount = from.length;
        if (nFromCount > 0)
        {
            for (int i = 0; i < nFromCount; i++)
            {
                String personal = from[i].getPersonal();
                String address = from[i].getAddress();
                if (TextUtils.isEmpty(personal)) {
                    personal = address;
                }
                result = personal;
            }
        }
        return result;
    }

}
