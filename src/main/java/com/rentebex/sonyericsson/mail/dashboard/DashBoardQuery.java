/*
 * Base for dashboard data sources that query through a shared AsyncQueryHandler, with type codes
 * naming the mail, calendar, tasks and notes sources. Subclasses implement starting and refreshing
 * their queries.
 */
package com.rentebex.sonyericsson.mail.dashboard;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;

public abstract class DashBoardQuery {
	static final int MAX_ITEMS = 3;
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_MAIL = 0;
	public static final int TYPE_CALENDAR = 1;
	public static final int TYPE_TASKS = 2;
	public static final int TYPE_NOTES = 3;
	protected AsyncQueryHandler mQueryHandler;
	protected ContentResolver mResolver;
	protected Resources mResources;	
	protected Context mContext;
	
	public DashBoardQuery(Context context, AsyncQueryHandler handler) {
		mResources = context.getResources();
		mResolver = context.getContentResolver();
		mContext = context;
		mQueryHandler = handler;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Reports whether an index has reached the MAX_ITEMS cap. With MAX_ITEMS 3, indices 0 to 2
	 * give false and 3 or more give true.
	 */
	protected boolean islimitMaxItem(int nIdx)
	{
		boolean result = false;
		if (MAX_ITEMS <= nIdx)
			result = true;
		return result;
	}

	public abstract void startQueryRentebexCursor();
	public abstract void updateRentebexCursor();
}
