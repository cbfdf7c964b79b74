/*
 * Parses the present-event payload once, in the constructor, into a start time and a name that
 * stay fixed afterwards, and toString joins them back with ';'.
 */
package com.tellato.program;

import java.nio.charset.Charset;

/**
 * The present event of the current program (frame 9). The payload is UTF-8 "HH:MM:SS;name", like
 * the "time;name" entries of the EPG list. The empty state has "" for both.
 */
public class ShortEPG {

	private String mPEpgTime = "";
	private String mPEpgName = "";

	public ShortEPG() {
	}

	public ShortEPG(byte[] data) {
		String epg = new String(data, Charset.forName("UTF-8"));
		// Only the first ';' splits, so "20:15:00;News; late" gives time "20:15:00" and name
		// "News; late"; with no ';' the whole text is the time and the name stays "".
		int split = epg.indexOf(';');
		if (split < 0) {
			mPEpgTime = epg;
		} else {
			mPEpgTime = epg.substring(0, split);
			mPEpgName = epg.substring(split + 1);
		}
	}

	public boolean isEmpty() {
		return mPEpgTime.length() == 0;
	}

	public String getPEpgTime() {
		return mPEpgTime;
	}

	public String getPEpgName() {
		return mPEpgName;
	}

	@Override
	public String toString() {
		return mPEpgTime + ";" + mPEpgName;
	}
}
