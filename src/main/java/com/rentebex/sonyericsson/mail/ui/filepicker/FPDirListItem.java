package com.rentebex.sonyericsson.mail.ui.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.Button;

import com.rentebex.sonyericsson.mail.R;

import java.io.File;

/**
 * This is class is here to represent one clickable dir.
 * 
 *
 */
public final class FPDirListItem extends Button {
	private File m_fd;
	private Bitmap m_foreground;
	private String m_name;				// the name of this item
	public FPDirListItem(final Context context,final File f) {
		super(context);
		setBackgroundResource(R.drawable.btn_path_normal);
		m_fd = f;
		m_foreground = null;
		// "/" is labelled "Home", and the external storage root gets the SD card icon instead of a
		// name. Any other path shows its last name segment.
		if (f.getPath().compareTo("/")==0)
		{
			m_name = "Home"; // replace the root dir
		}
		else if (f.getPath().compareTo(Environment.getExternalStorageDirectory().getPath()) == 0)
		{
			// draw an sd card for the external storage root
			this.setForegroundRes(R.drawable.ic_picker_sd);
		}
		else
		{
			m_name = f.getName();
		}
		this.setTextSize(14f);
		this.setTypeface(null, Typeface.BOLD);
		this.setText(m_name);
	}

	
    /**
     * Shows the pressed background only on ACTION_DOWN and the normal one for any other action,
     * then lets Button handle the click.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			setBackgroundResource(R.drawable.btn_path_pressed);
		}
		else
		{
			setBackgroundResource(R.drawable.btn_path_normal);
		}
		return super.onTouchEvent(event);
	}
	
	
	/**
	 * Focus gives the selected background; losing focus restores the normal one.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		if (focused)
		{
			this.setBackgroundResource(R.drawable.btn_path_selected);
		}
		else
		{
			this.setBackgroundResource(R.drawable.btn_path_normal);
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	/**
	 * The width is the background's minimum width plus the bitmap width, e.g. 40 + 24 = 64, so the
	 * icon fits.
	 */
	public void setForegroundRes(final int r)
	{
		this.m_foreground = BitmapFactory.decodeResource(this.getResources(), r);
		int w = m_foreground.getWidth();
		this.setWidth(this.getBackground().getMinimumWidth() + w );
	}
	public String getDirName()
	{
		return m_name;
	}
	
	public File getFileDescription()
	{
		return m_fd;
	}
	// Draw the foreground bitmap centred on the button
	protected void onDraw(final Canvas c)
	{
		super.onDraw(c);
		if (m_foreground != null)
		{
			// Centres the bitmap: on a 64-wide button, a 24-wide bitmap is drawn at x = 20.
			float x = (this.getWidth() - m_foreground.getWidth()) / 2;
			float y = (this.getHeight() - m_foreground.getHeight()) / 2;
			c.drawBitmap(m_foreground, x, y, this.getPaint());
		}
	}
}
