/*
 * A plain data holder for one media entry, filled field by field from provider cursor rows.
 */
package com.meltelin.fireair.provider;

public class LocalMediaInfo {
	public String mPath;
	public int mKey;
	public int mType;
	public String mName;
	public long mSize;
	public int mDuration;
	
	public int mWidth;
	public int mHeight;
	
	public int mNum;
	public int mBookmark; // the last play position
	public int mMediaInfoGetted;
}
