package com.meltelin.fireair.core;

/**
 * Class that describes the available command and type in the protocol,
 * device to device.
 */
public class RemoteProtocol {
	public static final String[] DEVICE_LABELS = new String[]{"MiniMax"};
	/**
	 * Command to require the Wifi Data List of a device.
	 */
	public static final String CMD_REQUIRE_WIFI_DATA = "RequireWifiData";
	/**
	 * Type telling the device that the data is the Wifi Data List.
	 */
	public static final String TYPE_WIFI_DATA = "WifiDataList";

	/**
	 * Wifi on/off arguments, sent as the text forms of a boolean.
	 */
	public static final String ARG_WIFI_ON = "true";

	public static final String ARG_WIFI_OFF = "false";

	public static final String CMD_TOGGLE_WIFI = "ToggleWifi";

	public static final String CMD_CONNECT_AP = "ConnectAp";

	public static final String CMD_FORGET_AP = "ForgetAp";

	/**
	 * The password of the network, from the setting "fireair.password." followed by its SSID; null
	 * when none is set.
	 */
	public static String getPassWord(String ssid) {
		return System.getProperty("fireair.password." + ssid);
	}
}
