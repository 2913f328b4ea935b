/*
 * Holds one sync range's editable begin, end and sync method, read from a ContentValues and
 * written back into it only when copyTempDataToRealData is called.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.content.ContentValues;

class ViewEntry {
	
	private ContentValues mValues;
	private int mBegin;
	private int mEnd;
	private int mSyncMethod;
	
	public int getBegin()
	{
		return mBegin;
	}
	public int getEnd()
	{
		return mEnd;
	}
	public int getSyncMethod()
	{
		return mSyncMethod;
	}
	public void setBegin(int begin)
	{
		mBegin = begin;
	}
	public void setEnd(int end)
	{
		mEnd = end;
	}
	public void setSyncMethod(int syncmethod)
	{
		mSyncMethod = syncmethod;
	}
	
	public ContentValues getValues()
	{
		return mValues;
	}
	/**
	 * Setter changes stay local until this copies them into the ContentValues that getValues
	 * returns.
	 */
	public void copyTempDataToRealData()
	{
		mValues.put("begin", mBegin);
		mValues.put("end", mEnd);
		mValues.put("sync_method", mSyncMethod);
	}
	ViewEntry(ContentValues values)
	{
		mValues = values;
		mBegin = mValues.getAsInteger("begin");
		mEnd = mValues.getAsInteger("end");
		mSyncMethod = mValues.getAsInteger("sync_method");
	}
}
