/*
 * Builds one list entry from a saved configuration or a scan result, then merges more scans and
 * the current connection into it through the two update methods. It holds the strongest signal
 * seen; Integer.MAX_VALUE marks no reading, which makes getLevel -1 and sorts the entry after
 * those in range. generateOpenNetworkConfig gives an unsaved open network a configuration to
 * connect with.
 */
package com.meltelin.fireair.core;

import android.content.Context;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * A Wi-Fi network that the phone has saved, sees in a scan, or both. Security is 0 none, 1 WEP,
 * 2 PSK, 3 EAP, as the box reports it. Sorted with the connected network first, then those in
 * range by signal, then by name.
 */
class AccessPoint implements Comparable<AccessPoint> {
	private static final int LEVELS = 5;

	String ssid;
	int security;
	/** The saved network's id, -1 when the phone has not saved it. */
	int networkId = -1;

	private WifiConfiguration mConfig;
	/**
	 * Integer.MAX_VALUE means no signal has been seen; a saved network stays there until a scan or
	 * the connection gives one.
	 */
	private int mRssi = Integer.MAX_VALUE;
	private DetailedState mState;

	AccessPoint(Context context, WifiConfiguration config) {
		ssid = config.SSID == null ? "" : removeDoubleQuotes(config.SSID);
		security = getSecurity(config);
		networkId = config.networkId;
		mConfig = config;
	}

	AccessPoint(Context context, ScanResult result) {
		ssid = result.SSID;
		security = getSecurity(result);
		mRssi = result.level;
	}

	/** Takes the phone's connection if it is to this saved network. */
	void update(WifiInfo info, DetailedState state) {
		// A network that is not saved never counts as connected, since its networkId stays -1.
		if (info != null && networkId != -1 && networkId == info.getNetworkId()) {
			mRssi = info.getRssi();
			mState = state;
		} else {
			mState = null;
		}
	}

	/** Takes a scan result of this network, keeping the stronger signal; false if it is another network. */
	boolean update(ScanResult result) {
		// A scan matches on both name and security, so a PSK network and an open network with the
		// same name stay separate entries.
		if (!ssid.equals(result.SSID) || security != getSecurity(result)) {
			return false;
		}
		if (mRssi == Integer.MAX_VALUE || WifiManager.compareSignalLevel(result.level, mRssi) > 0) {
			mRssi = result.level;
		}
		return true;
	}

	String getTitle() {
		return ssid;
	}

	int getSecurity() {
		return security;
	}

	/** The signal level 0..4, or -1 when the network is out of range. */
	int getLevel() {
		return mRssi == Integer.MAX_VALUE ? -1 : WifiManager.calculateSignalLevel(mRssi, LEVELS);
	}

	WifiConfiguration getConfig() {
		return mConfig;
	}

	void generateOpenNetworkConfig() {
		mConfig = new WifiConfiguration();
		mConfig.SSID = convertToQuotedString(ssid);
		mConfig.allowedKeyManagement.set(KeyMgmt.NONE);
	}

	static String convertToQuotedString(String string) {
		return "\"" + string + "\"";
	}

	private static String removeDoubleQuotes(String string) {
		int length = string.length();
		return length > 1 && string.charAt(0) == '"' && string.charAt(length - 1) == '"'
				? string.substring(1, length - 1) : string;
	}

	private static int getSecurity(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
			return 2;
		}
		if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
			return 3;
		}
		return config.wepKeys[0] != null ? 1 : 0;
	}

	private static int getSecurity(ScanResult result) {
		String capabilities = result.capabilities == null ? "" : result.capabilities;
		// WEP is checked first, so capabilities that name both WEP and PSK count as 1.
		return capabilities.contains("WEP") ? 1 : capabilities.contains("PSK") ? 2 : capabilities.contains("EAP") ? 3 : 0;
	}

	@Override
	public int compareTo(AccessPoint other) {
		// Entries with a connection state come first. Among the rest, those in range come before
		// those out of range, stronger levels come first (level 4 before 2, as 2 - 4 is negative),
		// and then names in order, ignoring case.
		if ((mState != null) != (other.mState != null)) {
			return mState != null ? -1 : 1;
		}
		if ((getLevel() >= 0) != (other.getLevel() >= 0)) {
			return getLevel() >= 0 ? -1 : 1;
		}
		if (getLevel() != other.getLevel()) {
			return other.getLevel() - getLevel();
		}
		return ssid.compareToIgnoreCase(other.ssid);
	}
}
