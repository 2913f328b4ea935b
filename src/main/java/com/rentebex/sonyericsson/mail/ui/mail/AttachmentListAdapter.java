/*
 * Backs the message detail list with a fixed row scheme keyed by position: row 0 is the
 * Information separator, row 1 shows From/To/Cc addresses with an optional signature icon, row 2
 * is the Attachments separator, and every later row is an attachment. Callers build mAttachList in
 * that order with addToCCInfo, then addAttachmentInfoLabel, then addAttachmentItem, because
 * getView picks a layout from the position alone and never from the entry. updateList refreshes
 * one attachment's download state from the email provider. Address or signature taps open contact
 * search, or signature details for mCurMailId.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.smime.SignatureInfo;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.AddressView;
import com.rentebex.sonyericsson.mail.ui.common.SignatureIconView;
import com.rentebex.sonyericsson.mail.ui.contacts.ContactsSenderSearchActivity;

import java.io.File;
import java.util.Vector;

/**
 * Acts as the click listener for the address views and the signature icon it binds in row 1.
 */
public class AttachmentListAdapter extends BaseAdapter implements
		AddressView.OnAddressClickListener, SignatureIconView.OnSignClickListener {

    private final static String TAG = AttachmentListAdapter.class.getSimpleName();
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Public and also returned by getAttachList, so callers and the adapter share this one Vector;
     * entries with rId -1 are placeholders for the separators and the address row.
     */
    public Vector<AttachmentItems> mAttachList;
    /**
     * One holder type serves all three row layouts; only the fields found in the layout inflated
     * for that position are set, and the rest stay null or keep views from an earlier layout.
     */
    static final class AttachmentListItem {
        TextView info;
        AddressView from;
        TextView from_label;
        AddressView to;
        TextView to_label;
        AddressView cc;
        TextView cc_label;
        View toLayout;
        View ccLayout;
        ImageView icon;
        TextView name;
        TextView size;
        ImageView status;
        ProgressBar progress;
        SignatureIconView sign_icon;
    }
    private String mFrom;
    private String mTo;
    private String mCc;
    private Activity mActivity;
    /**
     * When false, attachments that are not downloaded show a not-available icon instead of a
     * download icon or spinner.
     */
    private boolean mEnableAttachmentDownload = true;
    /**
     * Row id of the shown message, read only by onSignClick to look up its signing certificate, so
     * setItemId must follow when the adapter is reused for another message.
     */
    private long mCurMailId;
    
    /**
     * Download states kept in AttachmentItems.downloadStatus; getView treats any value other than
     * DONE or NONE as in progress.
     */
    public static final int ATTACHMENT_DOWNLOAD_NONE = 0;
    public static final int ATTACHMENT_DOWNLOADING = 1;
    public static final int ATTACHMENT_DOWNLOAD_DONE = 2;
    
    /**
     * One list entry: either a real attachment (provider row id, display name, size in bytes,
     * download state) or a placeholder with rId -1.
     */
    public class AttachmentItems {
        public long rId;
        public String name;
        public long size;
        public int downloadStatus;
        /**
         * Read only for the entry at index 1, where it toggles the signature icon beside the
         * sender.
         */
        public boolean isSignMail = false;

        AttachmentItems() {
        }

        public boolean isSigningMail() {
            return isSignMail;
        }
    }
    
	public AttachmentListAdapter(Context context, String from, String to,
			String cc, Activity actitity, boolean enableAttachmentDownload, long mailId) {
		super();
		mContext = context;
		mFrom = from;
        mTo = to;
		mCc = cc;
		if (mAttachList == null) {
		    mAttachList = new Vector<AttachmentItems>();
		}
        mActivity = actitity;
        mEnableAttachmentDownload = enableAttachmentDownload;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCurMailId = mailId;
	}
	
	public void setItemId(long id) {
	    mCurMailId = id;
	}
    
    @Override
	public int getCount() {
		return mAttachList != null ? mAttachList.size() : 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Returns the position itself, not the entry; the entry is reached through getAttachList.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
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
	 * Appends the two placeholders for rows 0 and 1; only the second carries the sign flag,
	 * because getView reads isSignMail at position 1. It must run on an empty list, before any
	 * other add, so the placeholders land at indices 0 and 1.
	 */
	public void addToCCInfo(boolean isSign) {
	    AttachmentItems itemInfo = new AttachmentItems();
	    itemInfo.rId = -1;
	    mAttachList.add(itemInfo);
	    itemInfo = new AttachmentItems();
	    itemInfo.rId = -1;
	    itemInfo.isSignMail = isSign;
	    mAttachList.add(itemInfo);
	}
	
	public void addAttachmentItem(long rId, String name, int size, int downloadStatus) {
	    AttachmentItems itemInfo = new AttachmentItems();
	    itemInfo.rId = rId;
	    itemInfo.name = name;
	    itemInfo.size = size;
	    itemInfo.downloadStatus = downloadStatus;
	    mAttachList.add(itemInfo);
	}
	/**
	 * @return the mAttachList
	 */
	public Vector<AttachmentItems> getAttachList() {
		return mAttachList;
	}
	
	public void clearAttachmentList() {
	    if (mAttachList != null) {
	        mAttachList.clear();
	    }
	}

	/**
	 * Inserts the Attachments separator at index 2 and shifts the attachments down one; Vector.add
	 * throws ArrayIndexOutOfBoundsException when fewer than two entries exist, so addToCCInfo must
	 * come first.
	 */
	public void addAttachmentInfoLabel(){
		AttachmentItems itemInfo = new AttachmentItems();
		itemInfo.rId = -1;
		mAttachList.add(2, itemInfo);
	}

	/**
	 * Removes whatever entry sits at index 2 when more than two exist; that entry is the separator
	 * only if addAttachmentInfoLabel put it there.
	 */
	public void removeAttachmentInfoLabel(){
		if (mAttachList.size() > 2) {
			mAttachList.remove(2);
		}
	}

    /**
     * Appends a placeholder with the sign flag set; getView consults that flag only for the entry
     * at position 1.
     */
    public void addViewSignatureLabel() {
        AttachmentItems itemInfo = new AttachmentItems();
        itemInfo.rId = -1;
        itemInfo.isSignMail = true;
        mAttachList.add(itemInfo);
    }
	
	/**
	 * Refreshes the first entry whose rId matches by querying that attachment's provider row for
	 * its file path and size; no redraw is triggered here.
	 */
	public void updateList(long rId) {
	    if (mAttachList != null) {
	        for (int i = 0; i < mAttachList.size(); i++) {
	            AttachmentItems item = mAttachList.get(i);
	            if (item.rId == rId) {
	                Uri uri = ContentUris.withAppendedId(EmailProvider.Attachments.CONTENT_URI, rId);
	                Cursor cursor = mContext.getContentResolver().query(uri,
	                        new String[] { "_data", "_size" }, null, null, null);
	                if (cursor != null) {
	                    try {
	                        // An empty cursor leaves the entry's status and size untouched.
	                        if (cursor.moveToFirst()) {
	                            String contentUri = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
	                            if (!TextUtils.isEmpty(contentUri)) {
	                                File file = new File(contentUri);
	                                // A path whose file exists gives DONE with the provider's
	                                // _size; a missing file or an empty path falls back to NONE,
	                                // so the download icon comes back.
	                                if (file.exists()) {
	                                    item.downloadStatus = ATTACHMENT_DOWNLOAD_DONE;
	                                    item.size = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
	                                } else {
	                                    item.downloadStatus = ATTACHMENT_DOWNLOAD_NONE;
	                                }
	                            } else {
	                                item.downloadStatus = ATTACHMENT_DOWNLOAD_NONE;
	                            }
	                        }
	                    } finally {
	                        cursor.close();
	                    }
	                }
	                
	                // Stops at the first match, so later entries with the same rId are never
	                // refreshed.
	                break;
	            }
	        }
	    }
	}

	/**
	 * Chooses the layout by position alone; even when convertView carries a holder, a fresh layout
	 * is inflated and that holder is pointed at the new views, so the holder is reused but the
	 * view is not.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AttachmentListItem item = null;
		View view = convertView;
		if (convertView != null && null != convertView.getTag()) {
			item = (AttachmentListItem) convertView.getTag();
			if (position == 0 || position == 2) {
				view = mInflater.inflate(R.layout.detail_view_separator, parent, false);
	            item.info = (TextView) view.findViewById(R.id.impormation);
                view.setTag(item);
			} else if (position == 1) {
			    view = mInflater.inflate(R.layout.detail_view_to_display_item, parent, false);
			    view.setBackgroundColor(Color.WHITE);
			    item.from = (AddressView) view.findViewById(R.id.from_item);
			    item.to = (AddressView) view.findViewById(R.id.to_item);
			    item.cc = (AddressView) view.findViewById(R.id.cc_item);
			    item.from_label = (TextView) view.findViewById(R.id.from_label);
			    item.to_label = (TextView) view.findViewById(R.id.to_label);
			    item.cc_label = (TextView) view.findViewById(R.id.cc_label);
			    item.sign_icon = (SignatureIconView) view.findViewById(R.id.sign_layout);
			    
			    // Type codes 1, 2 and 3 are set on the from, to and cc views; onClick forwards
			    // whatever type it receives as the type extra.
			    item.to.setType(2);
		        item.cc.setType(3);
		        item.from.setType(1);
			    view.setTag(item);
			} else {
			    view = mInflater.inflate(R.layout.attachment_list, parent, false);
	            item.icon = (ImageView) view.findViewById(R.id.attachment_icon);
	            item.name = (TextView) view.findViewById(R.id.attachment_name);
	            item.size = (TextView) view.findViewById(R.id.attachment_size);
	            item.status = (ImageView) view.findViewById(R.id.attachment_status);
	            item.progress = (ProgressBar) view.findViewById(R.id.progress_small);
	            view.setTag(item);
			}
		} else {
			// No reusable holder: build a new one for the layout this position needs.
			if (position == 0 || position == 2) {
				view = mInflater.inflate(R.layout.detail_view_separator, parent, false);
				item = new AttachmentListItem();
				item.info = (TextView) view.findViewById(R.id.impormation);
				view.setTag(item);
			} else if (position == 1) {
                view = mInflater.inflate(R.layout.detail_view_to_display_item, parent, false);
                
                item = new AttachmentListItem();
                item.from = (AddressView) view.findViewById(R.id.from_item);
                item.to = (AddressView) view.findViewById(R.id.to_item);
                item.cc = (AddressView) view.findViewById(R.id.cc_item);
                item.from_label = (TextView) view.findViewById(R.id.from_label);
                item.to_label = (TextView) view.findViewById(R.id.to_label);
                item.cc_label = (TextView) view.findViewById(R.id.cc_label);
                item.sign_icon = (SignatureIconView) view.findViewById(R.id.sign_layout);
                
                item.to.setType(2);
                item.cc.setType(3);
                item.from.setType(1);
                view.setTag(item);
            } else {
                view = mInflater.inflate(R.layout.attachment_list, parent, false);
                item = new AttachmentListItem();
                item.icon = (ImageView) view.findViewById(R.id.attachment_icon);
                item.name = (TextView) view.findViewById(R.id.attachment_name);
                item.size = (TextView) view.findViewById(R.id.attachment_size);
                item.status = (ImageView) view.findViewById(R.id.attachment_status);
                item.progress = (ProgressBar) view.findViewById(R.id.progress_small);
                view.setTag(item);
            }
        }
		// Bind phase: fill the holder prepared above with this position's data.
		if (position == 0 || position == 2) {
            if (item != null) {
				if (position == 0) {
					item.info.setText(R.string.message_view_Information);
				} else {
					item.info.setText(R.string.message_view_attachments);
				}
			}
		} else if (position == 1) {
			if (item != null) {
                // Each address block, with its label, is hidden when its string is null or empty.
                if (mFrom != null && mFrom.length() > 0) {
                    item.from.setVisibility(View.VISIBLE);
                    item.from_label.setVisibility(View.VISIBLE);
                    item.from.setAddreses(mFrom);
                    item.from.setOnAddressClickListener(this);
                    // The sign flag comes from entry 1, set by addToCCInfo; the icon gets four
                    // spaces as its address text and this adapter as its click listener.
                    if (mAttachList.get(position).isSignMail) {
                        item.from.setSignMargin();
                        item.sign_icon.setVisibility(View.VISIBLE);
                        item.sign_icon.setAddreses("    ");
                        item.sign_icon.setOnSignClickListener(this);
                    } else {
                        item.sign_icon.setVisibility(View.GONE);
                    }
                } else {
                    item.from.setVisibility(View.GONE);
                    item.from_label.setVisibility(View.GONE);
                }
                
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
                    item.cc.setAddreses(mCc);
                    item.cc.setOnAddressClickListener(this);
                } else {
                    item.cc.setVisibility(View.GONE);
                    item.cc_label.setVisibility(View.GONE);
                }
			}
		} else {
		    if (item != null) {
		        // Attachment rows take name and size from the entry at this position, and its
		        // download state picks the text colour, the trailing icon and the spinner.
		        item.icon.setImageResource(R.drawable.ic_list_mail_attachment);
		        item.name.setText(mAttachList.get(position).name);
		        item.size.setText(getSize(mAttachList.get(position).size));
		        // Downloaded: black text, open icon, spinner hidden.
		        if (mAttachList.get(position).downloadStatus == ATTACHMENT_DOWNLOAD_DONE) {
		            item.name.setTextColor(Color.BLACK);
		            item.size.setTextColor(Color.BLACK);
		            changelayoutParamOnAttachmentName(item.name, false);
		            item.status.setImageResource(R.drawable.ic_attach_open);
		            item.progress.setIndeterminate(false);
		            item.progress.setVisibility(View.GONE);
		        } else {
		            // Not downloaded: grey text, and the icon then depends on whether downloads
		            // are enabled and on the state.
		            item.name.setTextColor(0xFF666666);
                    item.size.setTextColor(0xFF666666);
                    if (!mEnableAttachmentDownload) {
                        changelayoutParamOnAttachmentName(item.name, false);
                        item.status.setImageResource(R.drawable.ic_attach_download_na);
                        item.progress.setIndeterminate(false);
                        item.progress.setVisibility(View.GONE);
                    } else {
                        if (mAttachList.get(position).downloadStatus == ATTACHMENT_DOWNLOAD_NONE) {
                            changelayoutParamOnAttachmentName(item.name, false);
                            item.status.setImageResource(R.drawable.ic_attach_download);
                            item.progress.setIndeterminate(false);
                            item.progress.setVisibility(View.GONE);
                        } else {
                            changelayoutParamOnAttachmentName(item.name, true);
                            item.status.setVisibility(View.GONE);
                            item.progress.setVisibility(View.VISIBLE);
                            item.progress.setIndeterminate(true);
                        }
                    }
		        }
		    }
		}

		return view;
	}
	
	/**
	 * Re-anchors the name view beside whichever trailing widget is visible, using rule verb 0
	 * (RelativeLayout.LEFT_OF); its params must be RelativeLayout.LayoutParams or the cast throws,
	 * and a null name or null params are ignored.
	 */
	private void changelayoutParamOnAttachmentName(TextView name, boolean bProcessIcon) {
	    if (name != null) {
	        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) name.getLayoutParams();
	        if (layoutParams != null) {
	            // Place the name to the left of the progress bar or the status icon
	            layoutParams.addRule(0, bProcessIcon ?
	                    R.id.progress_small : R.id.attachment_status);
	            name.setLayoutParams(layoutParams);
	        }
	    }
	}
	
	/**
	 * Formats a byte count with integer division, so values truncate: 512 uses the byte string,
	 * 1536 gives 1 KB, 5000000 gives 4 MB; anything below 1024, negatives included, uses the byte
	 * string.
	 */
	private String getSize(long size) {
		if (size >= 1024 && size < 1024 * 1024) {
			return mContext.getString(R.string.attachment_size_kb,
					size / 1024);
		} else if (size >= 1024 * 1024) {
			return mContext.getString(R.string.attachment_size_mb,
					size / (1024 * 1024));
		} else {
			return mContext.getString(R.string.attachment_size_byte, size);
		}
	}

	/**
	 * Address tap: opens contact search prefilled with the tapped name, the address and the view's
	 * type.
	 */
	@Override
	public void onClick(int type, String name, String address) {
		Intent intent = new Intent(mActivity, ContactsSenderSearchActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("email", address);
        intent.putExtra("type", type);
        mActivity.startActivity(intent);
	}

	@Override
	public void onLongClick(int type, String name, String address) {
		
	}

    /**
     * Signature tap: opens SignatureInfo for mCurMailId only when a certificate is stored for it;
     * otherwise it shows a toast, a fetch warning when the network is up or a disconnect error
     * when it is down.
     */
    @Override
    public void onSignClick() {

        Intent signDetails = null;
        String msg = SignatureInfo.getSignCertByDB(mActivity, mCurMailId);
        if (msg == null) {
            if (UiUtils.isNetworkAvailable(mActivity)) {
                Toast.makeText(mActivity, mActivity.getString(R.string.warning_should_be_fetch_smime),
                        Toast.LENGTH_SHORT).show();
                return;
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.error_network_disconnect),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        signDetails = new Intent(mActivity, SignatureInfo.class);
        signDetails.putExtra("ItemRowId", mCurMailId);
        mActivity.startActivity(signDetails);
    }
}
