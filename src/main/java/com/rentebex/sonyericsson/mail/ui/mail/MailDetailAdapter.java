/*
 * Binds rows of a mail cursor to list item views that show a message icon chosen by type, the
 * subject, the sender, the received date and time, and flag, attachment, importance and category
 * indicators. newView inflates the layout through ResourceCursorAdapter and stores an ItemCache of
 * child views and reusable buffers as the view's tag. bindView reads that tag on every bind,
 * including when a view is recycled, so it relies on newView having run for that view first.
 * Per-row state lives in the ItemCache, while the importance bitmaps, the date and time formats
 * and a FieldPosition are built once and shared by all rows. Tapping a non-empty category
 * indicator opens a category dialog for that row's _id and, on save, requests a delayed mail sync.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.Context;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.CategoryColorView;
import com.rentebex.sonyericsson.mail.ui.common.CategorySettingDialog;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Date;

/**
 * bindView casts each view's tag to ItemCache without a check, so it can only bind views that this
 * adapter's newView created.
 */
public class MailDetailAdapter extends ResourceCursorAdapter {

    private static final String TAG = MailDetailAdapter.class.getSimpleName();
    /**
     * Required by DateFormat.format(Date, StringBuffer, FieldPosition); one instance is shared by
     * every bind, and the position it records is never read back.
     */
    private FieldPosition mFieldPos = new FieldPosition(0);
    
    /**
     * Decoded once in the constructor and shared by all rows, so bindView only chooses between
     * them and does not decode per row.
     */
    private Bitmap mIconImportanceHigh;
    private Bitmap mIconImportanceLow;
    
    private DateFormat mSystemDateFormat;
    private DateFormat mSystemTimeFormat;

    /**
     * The constructor's context, used by the category click handler and its dialog callback, which
     * run later outside bindView.
     */
    private Context mContext;
    
    public MailDetailAdapter(Context context, int layout, Cursor c) {
        // The false argument turns off auto-requery, so this adapter does not requery the cursor
        // when its content changes.
        super(context, layout, c, false);
        mContext = context;
        mSystemDateFormat = UiUtils.getSystemDateFormat(context);
        mSystemTimeFormat = UiUtils.getSystemTimeFormatObject(context);
        mIconImportanceHigh = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mail_list_priority_high); 
        mIconImportanceLow = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mail_list_priority_low);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // This is the ItemCache that newView attached to this same view.
        final ItemCache cache = (ItemCache) view.getTag();
        // Copies into the row's reused CharArrayBuffers instead of creating Strings.
        // getColumnIndex returns -1 for a missing column, unlike the getColumnIndexOrThrow calls
        // further down.
        cursor.copyStringToBuffer(cursor.getColumnIndex("subject"), cache.subjectBuffer);
        cursor.copyStringToBuffer(cursor.getColumnIndex("from_message"), cache.fromBuffer);
        
        final int iMessage_type = cursor.getInt(cursor.getColumnIndex("message_type"));
        final int folder_type = cursor.getInt(cursor.getColumnIndex("folder_type"));
        // Any positive read value counts as seen; zero or a negative value selects the unread icon
        // variants.
        final boolean seen = cursor.getInt(cursor.getColumnIndex("read")) > 0;
        final int reply_action = cursor.getInt(cursor.getColumnIndex("reply_action"));
        
        // This one preference decides both which flag view is used and whether the category area
        // is shown.
        boolean isCategoryEnable = UiUtils.getCategoryViewEnablePreference(context, 2);
        
        // folder types: 2 inbox, 3 drafts, 4 deleted, 5 sent, 6 outbox
        if(iMessage_type == 0 || iMessage_type == 11){
            // Types 0 and 11 share one icon table, chosen by folder first; sent items differ only
            // by read state. Example: message_type 11, folder_type 5 and read 0 give the
            // sent-unread icon.
            if(5 == folder_type){
                cache.iconBm = seen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_sent_read)
                        : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_sent_unread);
            }else if(2 == folder_type){
                // In the inbox, reply_action picks the icon: 1 gives the reply icon, 2 and 3 both
                // give the forward icon, and any other value gives the plain read or unread icon.
                if(reply_action == 1){
                    cache.iconBm = seen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read_reply)
                            : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread_reply);
                }else if(reply_action == 3){
                    cache.iconBm = seen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read_forward)
                            : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread_forward);
                }else if(reply_action == 2){
                    cache.iconBm = seen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read_forward)
                            : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread_forward);
                }else{
                    cache.iconBm = seen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read)
                            : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread);
                }
            }else if(3 == folder_type){
                // The drafts and outbox icons ignore the read state.
                cache.iconBm = ResourceCache.getBitmap(context, R.drawable.ic_list_mail_draft);
            }else if(6 == folder_type){
                cache.iconBm = ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread);
            }else if(4 == folder_type){
                cache.iconBm = seen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_delete_read)
                        : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_delete_unread);
            }else if (reply_action == 1) {
                // Folders outside 2 to 6 use the same reply_action rules as the inbox. Example:
                // folder_type 0, reply_action 2 and read 1 give the read-forward icon.
                cache.iconBm = seen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read_reply) 
                        : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread_reply);
            } else if (reply_action == 3) {
                cache.iconBm = seen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read_forward)
                        : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread_forward);
            } else if (reply_action == 2) {
                cache.iconBm = seen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read_forward)
                        : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread_forward);
            } else{
                cache.iconBm = seen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read)
                        : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread);
            }
            
        }else if(iMessage_type == 1){ 
            // Type 1 ignores the read state; only the deleted folder gets its own icon.
            if(4 == folder_type){
                cache.iconBm = ResourceCache.getBitmap(context, R.drawable.ic_list_mail_oof_deleted);              
            }else{
                cache.iconBm = ResourceCache.getBitmap(context, R.drawable.ic_list_mail_oof);
            }
        }else if(iMessage_type == 15){ 
            // Type 15 uses one icon in every folder and for every read state.
            cache.iconBm = ResourceCache.getBitmap(context, R.drawable.ic_list_rss);
        }else if(iMessage_type == 16){ 
            // Type 16 uses the plain read and unread icons, and types 2 and 3 below use their
            // secured and signed variants. In the deleted folder all three use the deleted read or
            // unread icons.
            if (4 == folder_type) {
                cache.iconBm = seen ? ResourceCache.getBitmap(context,
                        R.drawable.ic_list_mail_delete_read) : ResourceCache.getBitmap(context,
                        R.drawable.ic_list_mail_delete_unread);
            } else {
                cache.iconBm = seen ? ResourceCache.getBitmap(context,
                        R.drawable.ic_list_mail_read) : ResourceCache.getBitmap(context,
                        R.drawable.ic_list_mail_unread);
            }
        }else if(iMessage_type == 2){ 
            if (4 == folder_type) {
                cache.iconBm = seen ? ResourceCache.getBitmap(context,
                        R.drawable.ic_list_mail_delete_read) : ResourceCache.getBitmap(context,
                        R.drawable.ic_list_mail_delete_unread);
            } else {
                cache.iconBm = seen ? ResourceCache.getBitmap(context,
                        R.drawable.ic_list_mail_read_secured) : ResourceCache.getBitmap(context,
                        R.drawable.ic_list_mail_unread_secured);
            }
        }else if(iMessage_type == 3){ 
            if (4 == folder_type) {
                cache.iconBm = seen ? ResourceCache.getBitmap(context,
                        R.drawable.ic_list_mail_delete_read) : ResourceCache.getBitmap(context,
                        R.drawable.ic_list_mail_delete_unread);
            } else {
                cache.iconBm = seen ? ResourceCache.getBitmap(context,
                        R.drawable.ic_list_mail_read_signed) : ResourceCache.getBitmap(context,
                        R.drawable.ic_list_mail_unread_signed);
            }
            
        }else if(iMessage_type == 6){ 
            // Types 6 to 10 each have one icon regardless of read state, and in folder 4 they all
            // share the deleted-meeting icon. Example: message_type 10 outside folder 4 gives the
            // cancel icon, the same as type 7.
            if (4 == folder_type) {
                cache.iconBm = ResourceCache.getBitmap(context,
                        R.drawable.ic_list_calendar_meeting_deleted);
            } else {
                cache.iconBm = ResourceCache.getBitmap(context,
                        R.drawable.ic_list_calendar_meeting_request);
            }
        }else if(iMessage_type == 8){ 
            if (4 == folder_type) {
                cache.iconBm = ResourceCache.getBitmap(context,
                        R.drawable.ic_list_calendar_meeting_deleted);
            } else {   
                cache.iconBm = ResourceCache.getBitmap(context,
                        R.drawable.ic_list_calendar_meeting_accept);
            }
        }else if(iMessage_type == 7 || iMessage_type == 10){
            if (4 == folder_type) {
                cache.iconBm = ResourceCache.getBitmap(context,
                        R.drawable.ic_list_calendar_meeting_deleted);
            } else {   
                cache.iconBm = ResourceCache.getBitmap(context,
                        R.drawable.ic_list_calendar_meeting_cancel);
            }
            
        }else if(iMessage_type == 9){ 
            if (4 == folder_type) {
                cache.iconBm = ResourceCache.getBitmap(context,
                        R.drawable.ic_list_calendar_meeting_deleted);
            } else {
                cache.iconBm = ResourceCache.getBitmap(context,
                        R.drawable.ic_list_calendar_meeting_tantative);
            }
        }
        
        // If message_type matched no branch, iconBm was not assigned in this call. It still holds
        // the bitmap of the last row bound to this view, or null on a newly created view.
        cache.icon.setImageBitmap(cache.iconBm);

        final Resources r = view.getResources();

        // Only the first sizeCopied characters are valid; the array can be longer and still hold
        // text from an earlier row.
        cache.subject.setText(cache.subjectBuffer.data, 0, cache.subjectBuffer.sizeCopied);            
        cache.subject.setTextColor(r.getColorStateList(R.color.detail_view_header_color));
        cache.from.setText(cache.fromBuffer.data, 0, cache.fromBuffer.sizeCopied);
        cache.from.setTextColor(r.getColorStateList(R.color.detail_view_header_color));

        // dateview
        cache.date.setTime(cursor.getLong(cursor.getColumnIndex("date_received")));
        // The StringBuffer is reused across rows, so without this reset each bind would append to
        // the previous row's text.
        cache.dateBuffer.setLength(0);
        // date format
        mSystemDateFormat.format(cache.date, cache.dateBuffer, mFieldPos);
        // This gives the system date, then one space, then the system time.
        cache.dateBuffer.append(' ');
        // time format
        mSystemTimeFormat.format(cache.date, cache.dateBuffer, mFieldPos);

        // move text into TextView
        cache.dateView.setText(cache.dateBuffer.subSequence(0, cache.dateBuffer.length()));
        cache.dateView.setTextColor(r.getColorStateList(R.color.detail_view_header_color));

        // The sign and encryption indicators are hidden on every row; secured and signed messages
        // show through the main icon instead.
        cache.signIcon.setVisibility(View.GONE);
        cache.encryptIcon.setVisibility(View.GONE);
        
        // getColumnIndexOrThrow throws IllegalArgumentException if flag_status is missing. A value
        // of 2 shows the flag and 1 the completed flag, each in only one of the two flag views;
        // any other value hides both.
        switch (cursor.getInt(cursor.getColumnIndexOrThrow("flag_status"))) {
            case 2:
                if(isCategoryEnable){
                    cache.flagIcon_category.setVisibility(View.VISIBLE);
                    // The flag bitmap is decoded from resources on each bind, unlike the
                    // importance bitmaps, which are decoded once in the constructor.
                    cache.flagIcon_category.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mail_list_flag));
                    cache.flagIcon.setVisibility(View.GONE);
                }else{
                    cache.flagIcon.setVisibility(View.VISIBLE);
                    cache.flagIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mail_list_flag));
                    cache.flagIcon_category.setVisibility(View.GONE);
                }
                break;
            case 1:
                if(isCategoryEnable){
                    cache.flagIcon_category.setVisibility(View.VISIBLE);
                    cache.flagIcon_category.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mail_list_flag_complete));
                    cache.flagIcon.setVisibility(View.GONE);
                }else{
                    cache.flagIcon.setVisibility(View.VISIBLE);
                    cache.flagIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mail_list_flag_complete));
                    cache.flagIcon_category.setVisibility(View.GONE);
                }
                break;
            default:
                // Hiding both views keeps a recycled row from showing a flag left over from an
                // earlier row.
                cache.flagIcon_category.setVisibility(View.GONE);
                cache.flagIcon.setVisibility(View.GONE);
                break;
        }

        // Only the bit with value 2 is tested. Example: info_bits 6 gives 6 & 2 = 2, so the
        // attachment icon shows; 5 gives 0, so it is hidden.
        int info_bits = cursor.getInt(cursor.getColumnIndex("info_bits"));
        // bit 2: message has attachments
        if ((info_bits & 2) > 0) {
            cache.attachIcon.setVisibility(View.VISIBLE);
        }else{
            cache.attachIcon.setVisibility(View.GONE);
        }

        // importance: 0 low, 1 normal, 2 high
        int importance_value = cursor.getInt(cursor.getColumnIndex("importance"));
        // Low and high importance both show the icon. Values other than 0, 1 and 2 also show it
        // but leave importanceIconBm as it was for the last row bound to this view, or null on a
        // new view.
        if(importance_value != 1){
            cache.importance_icon.setVisibility(View.VISIBLE);
            if(importance_value == 2){
                cache.importanceIconBm = mIconImportanceHigh;
            }else if(importance_value == 0){
                cache.importanceIconBm = mIconImportanceLow;
            }
            cache.importance_icon.setImageBitmap(cache.importanceIconBm);
        }else{
            cache.importance_icon.setVisibility(View.GONE);
        }
        
        
        // When the preference is off, the whole category area is hidden and its click listener is
        // left unchanged.
        if(isCategoryEnable){
            cache.category_layout_all.setVisibility(View.VISIBLE);
            // setColor receives the raw string even when it is null or empty.
            String categories_index = cursor.getString(cursor.getColumnIndexOrThrow("categories_index")); 
            cache.category_icon.setColor(categories_index);
            if(TextUtils.isEmpty(categories_index) == false){
                // The row id is stored on the view rather than held by the listener, so a click
                // reads the id of whichever row is bound at that moment. A new listener is created
                // on every bind.
                cache.category_layout.setTag(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                cache.category_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This unboxes the Long that was autoboxed from getLong when the tag was
                        // set.
                        long item_rid = (Long) v.getTag();
                        CategorySettingDialog dialog = new CategorySettingDialog(mContext, 1, item_rid, null, false);
                        dialog.setOnCategorySettingButtonListener(new CategorySettingDialog.OnCategorySettingButtonListener() {
                            @Override
                            public void onSave(String category) {
                                // Saving only requests a delayed sync through the service; this
                                // adapter does not refresh its own cursor.
                                SyncControllerService.requestMailSyncDealyed(mContext);
                            }
       
                            // OK and cancel need no action here.
                            @Override
                            public void onOK() {
                            }
       
                            @Override
                            public void onCancel() {
                            }
                        });
                        dialog.show();                  
                    }              
                }); 
            }else{
                // Rows without categories get no click handling, and this removes any listener a
                // recycled view kept from an earlier row.
                cache.category_layout.setOnClickListener(null);
            }
        }else{
            cache.category_layout_all.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // super.newView inflates the layout resource passed to the constructor.
        final View view = super.newView(context, cursor, parent);

        // Looking up the children once here lets bindView reach them through the tag instead of
        // calling findViewById on every bind.
        final ItemCache cache = new ItemCache();
        cache.icon = (ImageView) view.findViewById(R.id.message_icon);
        cache.from = (TextView) view.findViewById(R.id.from);
        cache.signIcon = (ImageView) view.findViewById(R.id.is_sign);
        cache.encryptIcon = (ImageView) view.findViewById(R.id.is_encrypt);
        cache.flagIcon = (ImageView) view.findViewById(R.id.is_flag);
        cache.flagIcon_category = (ImageView) view.findViewById(R.id.is_flag_category);
        cache.attachIcon = (ImageView) view.findViewById(R.id.is_attachment);
        cache.subject = (TextView) view.findViewById(R.id.subject);
        cache.dateView = (TextView) view.findViewById(R.id.date);
        cache.importance_icon = (ImageView) view.findViewById(R.id.importance);
        cache.category_icon = (CategoryColorView) view.findViewById(R.id.category_icon);
        cache.category_layout = (FrameLayout) view.findViewById(R.id.category_icon_layout);
        cache.category_layout_all = (LinearLayout) view.findViewById(R.id.category_icon_all_layout);
        // bindView depends on this tag being set.
        view.setTag(cache);

        return view;
    }

    /**
     * Per-view holder created once in newView. It keeps child view references plus text buffers, a
     * Date and a StringBuffer that are reused on every bind. iconBm and importanceIconBm are
     * assigned only in some branches, so they keep their previous value when no branch applies.
     */
    static final class ItemCache {
        public TextView from;
        public TextView subject;
        public TextView dateView;
        /**
         * 256 is the starting array size given to copyStringToBuffer, which fills the array and
         * records how many characters it copied in sizeCopied.
         */
        public CharArrayBuffer fromBuffer = new CharArrayBuffer(256);
        public CharArrayBuffer subjectBuffer = new CharArrayBuffer(256);
        /**
         * A single mutable Date, reset with setTime on each bind.
         */
        public Date date = new Date();
        public StringBuffer dateBuffer = new StringBuffer(32);
        public ImageView icon;
        public Bitmap iconBm;
        public ImageView signIcon;
        public ImageView encryptIcon;
        public ImageView flagIcon;
        public ImageView flagIcon_category;
        public ImageView attachIcon;
        public Cursor cursor;
        public ImageView importance_icon;

        public Bitmap importanceIconBm;
        public CategoryColorView category_icon;
        public FrameLayout category_layout;
        public LinearLayout category_layout_all;
    } 
}
