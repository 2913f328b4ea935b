package com.rentebex.sonyericsson.mail.ui.filepicker;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.rentebex.sonyericsson.mail.R;

import java.io.File;

/**
 * This is class is here to create a collection of clickable file
 * list item.
 * 
 */
public final class FPDirList extends LinearLayout {
	/**
	 * The leftmost item; isRootFolderRemoveChild never removes it.
	 */
	private FPDirListItem mRootItem;
	public FPDirList(final Context context)
	{
		super(context);
	}
	public FPDirList(final Context context,final String dir)
	{
		super(context);
	}
	public FPDirList(final Context context,final AttributeSet attrs)
	{
		super(context,attrs);
	}
	public void init()
	{
		// The external storage root becomes the root item, so this bar cannot step above it.
		File f = Environment.getExternalStorageDirectory(); // init the root dir
		this.addDir(f, true);
	}
	/**
	 * Appends f as the new last child. The old last child is recoloured as a previous folder, so
	 * only the last item shows the current colour.
	 */
	public void addDir(final File f, final boolean is_root)
	{
		FPDirListItem item = new FPDirListItem(this.getContext(),f);
		if (is_root)
		{
			mRootItem = item;	// save the root item
		}
		
		item.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				FPDirListItem item = (FPDirListItem)v;
				// Clicking an earlier item drops every item to its right and lists that directory;
				// clicking the last item only recolours it.
				if (item.equals(FPDirList.this.getLastChild()) == false)
				{
					FPDirList.this._remove_item_to_clicked(item);	// remove all dirButton on right side
				}
				item.setTextColor(getResources().getColor(R.color.current_folder));
			}
		});
		if (this.getLastChild() != null)
			this.getLastChild().setTextColor(getResources().getColor(R.color.prev_folder));
		this.addView(item);
		item.setTextColor(getResources().getColor(R.color.current_folder));
	}

	/**
	 * Check whether the current folder is the root folder or not.
	 * Just remove a child if is not root folder
	 * @return -- is current folder root folder
	 */

	public boolean isRootFolderRemoveChild()
	{
		// A back step: pops the last item and lists the new last one. At the root it changes
		// nothing and returns true.
		FPDirListItem item = (FPDirListItem)this.getLastChild();
		boolean is_root_folder = false;
		if (item.equals(mRootItem) == false)
		{
			this.removeView(item);
			(((FilePicker)this.getContext())).ExploreDirByFile(((FPDirListItem)this.getLastChild()).getFileDescription());
			((FPDirListItem)(this.getLastChild())).setTextColor(getResources().getColor(R.color.current_folder));
		}
		else
		{
			is_root_folder = true;
		}
		return is_root_folder;
	}
	/**
	 * Get current directory.
	 * @return -- current directory.
	 * 
	 */
	public File getCurrentDir()
	{
		return ((FPDirListItem)getLastChild()).getFileDescription();
	}
	
	// Utilities
	// ----------- //
	// Get last child of the FPDirList
	private FPDirListItem getLastChild()
	{
		// Children are cast to FPDirListItem; an empty bar gives null.
		return this.getChildCount() == 0 ? null : (FPDirListItem)this.getChildAt(this.getChildCount() - 1);
	}
	
	// Remove all item on the right of the param
	private void _remove_item_to_clicked(final FPDirListItem item)
	{
		// Removes items from the end until the clicked item is last, so the item must be a child
		// of this bar.
		while (true)
		{
			FPDirListItem temp = this.getLastChild();
			if (item.equals(temp) == true)
			{
				break;
			}
			else
			{
				this.removeView(temp);
			}
		}
		(((FilePicker)this.getContext())).ExploreDirByFile(item.getFileDescription());
		
	}
}
