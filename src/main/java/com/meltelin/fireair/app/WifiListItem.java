/*
 * Holds one Wi-Fi network entry: fixed SSID and security, plus package-visible level, summary,
 * saved flag and network id.
 */
package com.meltelin.fireair.app;

public class WifiListItem {
	private final String mSsid;
	private final int mSecurity;
	int mLevel;
	String mSummary;
	boolean mIsSaved;
	
	WifiListItem(String ssid, int security) {
		
		mSsid = ssid;
		mSecurity = security;
	}
	
	String getTitle(){
		return mSsid;
	}
	
	int getSecurity(){
		return mSecurity;
	}
	
	int mNetworkId;
}
