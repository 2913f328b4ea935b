/*
 * Backs a list view that shows a mail's header details followed by its attachments, using one
 * Vector whose index is the list position. Position 0 and position 2 render as section headings,
 * position 1 renders the From/To/Cc block with an optional signature icon, and every later
 * position renders an attachment row. Callers fill the list in order: addToCCInfo supplies the two
 * entries for positions 0 and 1, addAttachmentItem appends attachments, and addAttachmentInfoLabel
 * inserts the heading entry at index 2. Address taps open a contact search screen, and a tap on
 * the signature icon opens signature details or shows a network error toast.
 */
package com.rentebex.sonyericsson.mail.viewer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.smime.SignatureInfo;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.AddressView;
import com.rentebex.sonyericsson.mail.ui.common.SignatureIconView;
import com.rentebex.sonyericsson.mail.ui.contacts.ContactsSenderSearchActivity;

import java.util.Vector;

public class MessageInformationAdapter  extends BaseAdapter implements AddressView.OnAddressClickListener,SignatureIconView.OnSignClickListener{

    public static final int ATTACHMENT_DOWNLOAD_NONE = 0;
    public static final int ATTACHMENT_DOWNLOADING = 1;
    public static final int ATTACHMENT_DOWNLOAD_DONE = 2;
    private String mFrom;
    private String mTo;
    private String mCc;
    /**
     * Row model indexed by list position; entries 0 to 2 are placeholders for the heading and
     * address rows rather than attachments, so getCount includes them.
     */
    public Vector<AttachmentItems> mAttachList;
    private Context mContext;
    private Activity mActivity;
    private long mCurMailId;
    /**
     * When true, getView hides the signature icon even for a signed mail; only
     * notShowSignatureIcon sets it, and nothing in this class sets it back after construction.
     */
    private boolean mIsShowByEMLViewer = false;

    /**
     * Starts with empty From, To and Cc strings, so getView hides those address rows until the
     * setters supply non-empty text.
     */
    public MessageInformationAdapter(Activity activity, long mailId){
        this(activity, "", "", "",mailId);
        mActivity = activity;
        mIsShowByEMLViewer = false;
    }

    public MessageInformationAdapter(Activity activity, String from, String to, String cc , long mailId) {

        mContext = activity;
        mActivity = activity;
        mFrom = from;
        mTo = to;
        mCc = cc;
        // A new instance has no list yet, so this gives every adapter an empty Vector and getCount
        // returns 0 until entries are added.
        if (mAttachList == null) {
            mAttachList = new Vector<AttachmentItems>();
        }

        mCurMailId = mailId;
        mIsShowByEMLViewer = false;
    }

    @Override
    public int getCount() {
        // Counts placeholder entries too; for example, addToCCInfo, two attachments and
        // addAttachmentInfoLabel give a count of 5.
        return mAttachList != null ? mAttachList.size() : 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each row, and isEnabled answers true
        // for every position, headings included.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
            return true;
    }

    @Override
    public Object getItem(int position) {
        // Vector.get throws ArrayIndexOutOfBoundsException for a position outside 0 to size minus
        // one.
        return mAttachList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an entry's id changes when addAttachmentInfoLabel or
        // removeAttachmentInfoLabel shifts later entries.
        return position;
    }

    /**
     * The setters only store the text; nothing here calls notifyDataSetChanged, so the address row
     * shows the new value the next time getView runs.
     */
    public void setFrom(String from) {
        mFrom = from;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public void setCc(String cc) {
        mCc = cc;
    }

    /**
     * Must run on an empty list so that its two entries land at positions 0 and 1; only the second
     * entry carries the sign flag, because getView reads isSignMail at position 1.
     */
    public void addToCCInfo(boolean isSign) {
        AttachmentItems to_info = new AttachmentItems();
        mAttachList.add(to_info);
        AttachmentItems cc_info = new AttachmentItems();
        cc_info.isSignMail = isSign;
        mAttachList.add(cc_info);
    }

    /**
     * Appends at the end. A size of 0 hides the size label, and downloadStatus true draws the row
     * in black with the open icon, while false draws it grey with the download icon.
     */
    public void addAttachmentItem(String name, String path, long size,
                                  boolean downloadStatus) {
        AttachmentItems attachmentItem = new AttachmentItems();
        attachmentItem.name = name;
        attachmentItem.size = size;
        attachmentItem.downloadStatus = downloadStatus;
        attachmentItem.path = path;
        mAttachList.add(attachmentItem);
    }

    /**
     * Returns the same Vector the adapter draws from, so changes a caller makes to it show up in
     * the list.
     */
    public Vector<AttachmentItems> getAttachList() {
        return mAttachList;
    }

    /**
     * Also removes the placeholder entries, so addToCCInfo must run again before the list is
     * shown.
     */
    public void clearAttachmentList(){
        if(mAttachList != null){
            mAttachList.clear();
        }

    }

    /**
     * Inserts at index 2 and shifts everything after it; for example, [heading, address, A, B]
     * becomes [heading, address, label, A, B]. Vector.add throws if the list has fewer than two
     * entries.
     */
    public void addAttachmentInfoLabel() {
        AttachmentItems sum_info = new AttachmentItems();
        mAttachList.add(2, sum_info);
    }
    /**
     * Appends a signed entry at the end; because getView reads the sign flag only at position 1,
     * the icon appears only if this entry ends up at index 1.
     */
    public void addViewSignatureLabel() {
        AttachmentItems sign_info = new AttachmentItems();
        sign_info.isSignMail = true;
        mAttachList.add(sign_info); 
    }
    
    /**
     * Removes whatever entry sits at index 2, which is the attachments heading when
     * addAttachmentInfoLabel ran; the size check leaves a list of two or fewer entries untouched.
     */
    public void removeAttachmentInfoLabel() {
        if (mAttachList.size() > 2) {
            mAttachList.remove(2);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        AttachmentListItem item = null;
        // Even with a recycled view, each branch inflates a fresh layout and only reuses the
        // holder object from the tag, re-pointing its fields at the new layout's views.
        if (convertView != null) {
            item = (AttachmentListItem)convertView.getTag();
            // headerview
           if (position == 0 || position == 2){
               v = LayoutInflater.from(mContext).inflate(
                       R.layout.detail_view_separator, parent, false);
               item.info = (TextView)v.findViewById(R.id.impormation);
               v.setTag(item);
           }else if (position == 1) {//to,cc
                v = LayoutInflater.from(mContext).inflate(
                        R.layout.detail_view_to_display_item, parent, false);
                v.setBackgroundColor(Color.WHITE);
                item.to = (AddressView)v.findViewById(R.id.to_item);
                item.cc = (AddressView)v.findViewById(R.id.cc_item);
                item.to_label = (TextView)v.findViewById(R.id.to_label);
                item.cc_label = (TextView)v.findViewById(R.id.cc_label);
                item.from = (AddressView)v.findViewById(R.id.from_item);
                item.from_label = (TextView)v.findViewById(R.id.from_label);
                item.sign_icon = (SignatureIconView)v.findViewById(R.id.sign_layout);
                
                // address types: 1 = from, 2 = to, 3 = cc
                item.to.setType(2);
                item.cc.setType(3);
                item.from.setType(1);
                v.setTag(item);
            } else {
                v = LayoutInflater.from(mContext).inflate(
                        R.layout.eml_attachment_item, parent, false);
                item.icon = (ImageView)v.findViewById(R.id.attachment_icon);
                item.name = (TextView)v.findViewById(R.id.attachment_name);
                item.size = (TextView)v.findViewById(R.id.attachment_size);
                item.status = (ImageView)v.findViewById(R.id.attachment_status);
                item.progress = (ProgressBar)v.findViewById(R.id.progress_small);
                v.setTag(item);
            }
        } else {
            if (position == 0 || position == 2){
                v = LayoutInflater.from(mContext).inflate(
                        R.layout.detail_view_separator, parent, false);
                item = new AttachmentListItem();
                item.info = (TextView)v.findViewById(R.id.impormation);
                v.setTag(item);
            } else if (position == 1) {//to,cc
                // to,cc item view,include signature information
                v = LayoutInflater.from(mContext).inflate(
                        R.layout.detail_view_to_display_item, parent, false);
                item = new AttachmentListItem();
                item.to = (AddressView)v.findViewById(R.id.to_item);
                item.cc = (AddressView)v.findViewById(R.id.cc_item);
                item.to_label = (TextView)v.findViewById(R.id.to_label);
                item.cc_label = (TextView)v.findViewById(R.id.cc_label);
                item.sign_icon = (SignatureIconView)v.findViewById(R.id.sign_layout);
                item.from = (AddressView)v.findViewById(R.id.from_item);
                item.from_label = (TextView)v.findViewById(R.id.from_label);
                // These are the same type codes as in the recycled branch; onClick receives them
                // back and passes them on as the "type" extra.
                item.to.setType(2);
                item.cc.setType(3);
                item.from.setType(1);
                v.setTag(item);
            } else {
                v = LayoutInflater.from(mContext).inflate(
                        R.layout.eml_attachment_item, parent, false);
                item = new AttachmentListItem();
                item.icon = (ImageView)v.findViewById(R.id.attachment_icon);
                item.name = (TextView)v.findViewById(R.id.attachment_name);
                item.size = (TextView)v.findViewById(R.id.attachment_size);
                item.status = (ImageView)v.findViewById(R.id.attachment_status);
                item.progress = (ProgressBar)v.findViewById(R.id.progress_small);
                v.setTag(item);
            }
        }

        // Binding uses the holder filled above; positions 0 and 2 differ only in the heading
        // string they show.
        if (position == 0 || position == 2){
             if (item != null) {
                 if (position == 0) {
                     item.info.setText(R.string.message_view_Information);
                 } else {
                     item.info.setText(R.string.message_view_attachments);
                 }
             }
        }else if (position == 1) {
            if (item != null) {
                // The From row appears only for non-empty text, and the signature icon
                // additionally needs the entry at position 1 flagged as signed and the EML viewer
                // flag unset.
                if (mFrom != null && mFrom.length() > 0) {
                    item.from.setVisibility(View.VISIBLE);
                    item.from_label.setVisibility(View.VISIBLE);
                    item.from.setAddreses(mFrom);
                    item.from.setOnAddressClickListener(this);
                    
                    if (mAttachList.get(position).isSignMail && !mIsShowByEMLViewer) {
                        item.from.setSignMargin();
                        item.sign_icon.setVisibility(View.VISIBLE);
                        item.sign_icon.setAddreses("    "); //only show signature icon.
                        item.sign_icon.setOnSignClickListener(this);
                    } else {
                        item.sign_icon.setVisibility(View.GONE);
                    }
                } else {
                    item.from.setVisibility(View.GONE);
                    item.from_label.setVisibility(View.GONE);
                }

                // The To row follows the same rule: shown with a click listener when the text is
                // non-empty, hidden together with its label otherwise.
                if (mTo != null && mTo.length() > 0) {
                    item.to.setVisibility(View.VISIBLE);
                    item.to_label.setVisibility(View.VISIBLE);
                    item.to.setAddreses(mTo);
                    item.to.setOnAddressClickListener(this);
                } else {
                    item.to.setVisibility(View.GONE);
                    item.to_label.setVisibility(View.GONE);
                }
                if (mCc != null && mCc.length() > 0) {
                    item.cc.setVisibility(View.VISIBLE);
                    item.cc.setOnAddressClickListener(this);
                    item.cc.setAddreses(mCc);
                } else {
                    item.cc.setVisibility(View.GONE);
                    item.cc_label.setVisibility(View.GONE);
                }
            }
        } else {
            // An attachment row reads its own index directly, so position 3 shows
            // mAttachList.get(3).
            if (item != null) {
                item.icon.setImageResource(R.drawable.ic_list_mail_attachment);
                item.name.setText(mAttachList.get(position).name);
                long size = mAttachList.get(position).size;
                if (size == 0) {
                    item.size.setVisibility(View.GONE);
                } else {
                    item.size.setText(getSize(size));
                    item.size.setVisibility(View.VISIBLE);
                }
                if (mAttachList.get(position).downloadStatus) {
                    item.name.setTextColor(Color.BLACK);
                    item.size.setTextColor(Color.BLACK);
                    item.status.setImageResource(R.drawable.ic_attach_open);
                    item.progress.setIndeterminate(false);
                    item.progress.setVisibility(View.GONE);
                } else {
                    // 0xff666666 is an opaque grey that marks attachments not yet downloaded.
                    item.name.setTextColor(0xff666666);
                    item.size.setTextColor(0xff666666);
                    if (!mAttachList.get(position).downloadStatus) {
                        item.status
                                .setImageResource(R.drawable.ic_attach_download);
                        item.progress.setIndeterminate(false);
                        item.progress.setVisibility(View.GONE);
                    } else {
                        item.status.setVisibility(View.GONE);
                        item.progress.setVisibility(View.VISIBLE);
                        item.progress.setIndeterminate(true);
                    }
                }
            }
        }
        return v;
    }

    /**
     * Holds one row's data; attachment rows use name, path, size and downloadStatus, while the
     * address row uses only isSignMail.
     */
    public class AttachmentItems {
        public String name;
        public String path;
        public long size;
        public boolean downloadStatus;
        public boolean isSignMail = false;

        AttachmentItems() {
        }

        public boolean isSigningMail(){
             return isSignMail;
        }
    }

    /**
     * Picks a unit by range and truncates with integer division: 500 gives the byte string with
     * 500, 1536 gives 1 KB because 1536 / 1024 = 1, and 3145728 gives 3 MB; 2097151 shows as 1 MB.
     */
    private String getSize(long estimatedDataSize) {
        String size;
        if (estimatedDataSize < 1024 || estimatedDataSize >= 1048576) {
            if (estimatedDataSize < 1048576) {
                size = mContext.getString(R.string.attachment_size_byte, estimatedDataSize);
            } else {
                size = mContext.getString(R.string.attachment_size_mb,
                        estimatedDataSize / 1048576);
            }
        } else {
            size = mContext.getString(R.string.attachment_size_kb,
                    estimatedDataSize / 1024);
        }
        return size;
    }

    /**
     * A single view holder type serves all three row layouts and is stored as the view's tag; each
     * layout sets only the fields it needs.
     */
    static final class AttachmentListItem {
        TextView info;
        TextView name;
        TextView size;
        ImageView icon;
        ImageView status;
        ProgressBar progress;
        AddressView to;
        AddressView cc;
        TextView to_label;
        TextView cc_label;
        View ccLayout;
        View toLayout;
        AddressView from;
        TextView from_label;
        SignatureIconView sign_icon;
    }

    @Override
    public void onClick(int type, String personName, String emailAddress) {
        Intent intent = new Intent(
                mActivity, ContactsSenderSearchActivity.class);
        intent.putExtra("name", personName);
        intent.putExtra("email", emailAddress);
        intent.putExtra("type", type);
        mActivity.startActivity(intent);
    }

    @Override
    public void onLongClick(int type, String personName, String emailAddress) {
        
    }

    @Override
    public void onSignClick() {
        String subjectInfo = SignatureInfo.getSignCertByDB(mActivity,
              mCurMailId);
        if (null == subjectInfo && !UiUtils.isNetworkAvailable(mActivity)) {
            Toast.makeText(mActivity,mActivity.getString(R.string.error_network_disconnect), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(mActivity, SignatureInfo.class);
            intent.putExtra("ItemRowId", mCurMailId);
            mActivity.startActivity(intent);
        }   
        
    }

    /**
     * Only sets the flag; rows already on screen keep their icon until getView runs again.
     */
    public void notShowSignatureIcon() {
        mIsShowByEMLViewer = true;
    }
}
