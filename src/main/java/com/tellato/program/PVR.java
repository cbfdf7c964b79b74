/*
 * Holds one recording entry's name, time, date and duration as strings. The constructor sets them
 * once, and there are no setters.
 */
package com.tellato.program;

public class PVR {
	
	private String mName;
	private String mTime;
	private String mDate;
	private String mDuration;
	private boolean mIsEmpty;
	
	/**
	 * Stores the four strings exactly as given, with no parsing or null checks.
	 */
	public PVR(String name, String time, String date, String duration){
		mName = name;
		mTime = time;
		mDate = date;
		mDuration = duration;
	}
	
	public String getmName() {
		return mName;
	}
	public String getmTime() {
		return mTime;
	}
	public String getmDate() {
		return mDate;
	}
	public String getmDuration() {
		return mDuration;
	}
	public boolean ismIsEmpty() {
		return mIsEmpty;
	}
	
}
