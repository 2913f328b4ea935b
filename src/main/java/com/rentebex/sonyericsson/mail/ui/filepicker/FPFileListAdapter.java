package com.rentebex.sonyericsson.mail.ui.filepicker;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.util.Date;

/**
 * This is class is here to adapt File[] to android ListView.
 * When constructing an instance of this class, the user should
 * specify the type(extensions can be multiple) of the most of
 * the attachments if there is .
 * 
 */
public final class FPFileListAdapter extends BaseAdapter {
	private File[] m_files;			// files in current folder, already filtered and sorted
	private Context m_context;
	private boolean m_empty;
	/**
	 * Static, so the last chosen order carries over to every new adapter and directory.
	 */
	private static int m_sort_type = 0;

	
	public FPFileListAdapter(final Context context,final File f, final String[] ext)
	{
		m_context = context;
		if (ext == null)
			m_files = f.listFiles();			// all of files
		else
		{
			// Only ext[0] decides whether to filter: an empty first entry lists everything. ext
			// must have at least one element.
			if (TextUtils.isEmpty(ext[0]))
			{
				m_files = f.listFiles();
			}
			else
			{
				m_files = f.listFiles(new FileEndWithFilter(ext));
			}
		}
		// listFiles gives null when f is not a readable directory; that is treated as empty, like
		// zero entries.
		if (m_files == null)
		{
			m_empty = true;
			Log.e("File","file is null");
		}
		else if (m_files.length == 0)
		{
			m_empty = true;
		}
		else
		{		
			FPUtil.SortFileArray(m_files, m_sort_type); // sort files firstly
			m_empty = false;
		}
	}
	
	/**
	 * Get count of the attachments under current path.
	 * @return count of the attachments under current path. if no file
	 * point to valid file, return 0.
	 */
	public int getCount()
	{
		return m_files == null ? 0 : m_files.length;
	}
	
	public Object getItem(final int position)
	{
		return position;
	}
	
	public long getItemId(final int position)
	{
		return position;
	}
	
	public View getView(final int position, final View convertView,final ViewGroup parent)
	{
		View item = null;
		// A fresh row is inflated on every call; convertView is not reused.
		if (!m_files[position].isDirectory())
		{
			item = LayoutInflater.from(m_context).inflate(R.layout.file_list_item, null);
			fillFileLayout(item,position);
		}
		else if (m_files[position].isDirectory())
		{
			item = LayoutInflater.from(m_context).inflate(R.layout.dir_list_item, null);
			fillDirLayout(item,position);
		}
		return item;
	}
	/**
	 * Sort file array.(based on utility class FPUtil)
	 * @param type -- sort type. Choosing the same sort key as the current
	 * one switches between type and type + 3.
	 * 
	 */
	
	public void Sort(int type)
	{
		// Types 0-2 are sort keys and 3-5 their paired forms. Choosing the key already in use
		// flips between the pair: with current 1, Sort(1) or Sort(4) gives 4, and the next Sort(1)
		// gives 1.
		if (type % 3 == m_sort_type % 3)
			type = _toggle_sort_type();
		m_sort_type = type;
		
		if (m_files!=null)
			FPUtil.SortFileArray(this.m_files, type);
	}
	// ----------- //
	private int _toggle_sort_type()
	{
		return (m_sort_type + 3) % 6;
	}
	
	/**
	 * Get file that selected by user.
	 * @return the file that selected by user.
	 * 
	 */
	public File getSelectFile(final int pos)
	{
		// An empty listing returns null instead of indexing the array.
		return m_empty ? null : m_files[pos];
	}
// ----------- //

	/**
	 * This is class is here to works for file listing.
	 * 
	 */
	class FileEndWithFilter implements FileFilter {
		private String[] fileType;

		public FileEndWithFilter(final String[] fileType) {
			this.fileType = fileType;
		}

		/**
		 * Directories always pass, so the user can still open them. Files pass when their absolute
		 * path ends with any listed extension, compared case-sensitively.
		 */
		public boolean accept(final File file) {
			if (file != null) {
				if (file.isDirectory()) {
					return true;
				}
				if (fileType != null) {
					for (int i = 0; i < fileType.length; i++) {
						if (file.getAbsolutePath().endsWith(fileType[i])) {
							return true;
						}
					}
					if (file.getAbsolutePath()
							.endsWith(fileType[0])) {
						return true;
					}
				}
			}

			return false;
		}
	}

	private void fillDirLayout(final View layout, final int pos)
	{
		TextView textname = (TextView)layout.findViewById(R.id.TextDirname);
		textname.setText(m_files[pos].getName());
	}
	private void fillFileLayout(final View layout, final int pos)
	{
		// fill filename
		TextView textname = (TextView)layout.findViewById(R.id.TextFilename);
		textname.setText(m_files[pos].getName());
		
		// fill date
		TextView textdate = (TextView)layout.findViewById(R.id.TextDate);
		Date date = new Date(m_files[pos].lastModified());
		// Uses the device's short date format setting.
		DateFormat df = android.text.format.DateFormat.getDateFormat(this.m_context); //get short date format
		textdate.setText(df.format(date));
		
		// fill filesize
		TextView textsize = (TextView)layout.findViewById(R.id.TextFilesize);
		textsize.setText(FPUtil.UnitConvertCapability(m_files[pos].length()));

		String name = m_files[pos].getName();
		// With no dot, i is -1 and substring(0) is the whole name.
		int i = name.lastIndexOf('.');
		Log.d("FilePeeker",name.substring(i+1)+"    "+i);
		FPUtil.getMimeType(name.substring(i+1));
	}
}
