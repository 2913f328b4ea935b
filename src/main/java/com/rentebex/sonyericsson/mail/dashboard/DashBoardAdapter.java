/*
 * Base list adapter for the dashboard: it inflates each row from a layout resource, caches the
 * row's child views once in a holder stored as the view tag, and hands every bind to a subclass's
 * DrawItem. Subclasses supply createCache and DrawItem, and DrawItem casts the tag back to the
 * holder type that createCache made.
 */
package com.rentebex.sonyericsson.mail.dashboard;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

public abstract class DashBoardAdapter extends ResourceCursorAdapter
{
	public static final String TAG = DashBoardAdapter.class.getSimpleName();
	private Context mContext;
	private Resources mResources;
	
	/**
	 * Holder for a row's unread marker and two text lines; subclasses extend it with their own
	 * views.
	 */
	static class ItemCache
	{
		public ImageView mUnread1;
		public TextView mSender1;
		public TextView mSubject1;
	}

	DashBoardAdapter(Context context, int layout)
	{
		super(context, layout, null);
		mContext = context;
		mResources = context.getResources();
	}

	DashBoardAdapter(Context context, int layout, Cursor curosr)
	{
		super(context, layout, curosr);
		mContext = context;
		mResources = context.getResources();
	}
	
	public Resources getResource() 
	{
		return mResources;
	}
	
	public Context getContext()
	{
		return mContext;
	}
	
	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View v = super.newView(context, cursor, parent);
        // DrawItem reads back the tag set here, so every bound view must have passed through this
        // method first.
        ItemCache icb = createCache(v);
        v.setTag(icb);
        return v;
    }
	
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		DrawItem(view, context, cursor, 0);
	}
	
	boolean islimitMaxItem(int nIdx)
	{
		boolean result = false;
		if (0 <= nIdx)
			result = true;
		return result;
	}
	
	abstract void DrawItem(View view, Context context, Cursor cursor, int nIdx);
	abstract void DrawItemHeader(ItemCache mMailCache);
	abstract ItemCache createCache(View v);
}
