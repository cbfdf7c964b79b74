/*
 * A process-wide holder: init builds the one instance from the application context and getVisiter
 * hands it out. Each getter reads SharedPreferences afresh, so a value set on one screen is seen
 * by the next read anywhere.
 */
package com.tellato.net.state;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences: the box IP, the box kind (DVB boxes show TV) and
 * the remote's click sound and vibration. VLCApplication calls init before any screen starts.
 */
public class PreferencesVisiter {

	private static final String PREFERENCES_NAME = "hometv_settings";
	private static final String KEY_SERVER_IP = "server_ip";
	private static final String KEY_SHOW_TV = "show_tv";
	private static final String KEY_SOUND = "sound";
	private static final String KEY_VIBRATE = "vibrate";

	private static PreferencesVisiter mVisiter;

	private SharedPreferences mPreferences;

	private PreferencesVisiter(Context context) {
		// MODE_PRIVATE keeps the settings file to this app.
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		// The application context is kept rather than the caller's, so an activity passed in is
		// not held past its life. A second init replaces the instance.
		mVisiter = new PreferencesVisiter(context.getApplicationContext());
	}

	public static PreferencesVisiter getVisiter() {
		// Null until init has run.
		return mVisiter;
	}

	/** The saved box IP, or "" when no box was chosen yet. */
	public String getPreferServerIp() {
		return mPreferences.getString(KEY_SERVER_IP, "");
	}

	public void setPreferServerIp(String ip) {
		// apply updates the in-memory values at once and writes the file in the background, so the
		// next get already sees the new value.
		mPreferences.edit().putString(KEY_SERVER_IP, ip).apply();
	}

	public boolean isShowTV() {
		// Defaults to true, so the TV tile shows while nothing is stored.
		return mPreferences.getBoolean(KEY_SHOW_TV, true);
	}

	public boolean getSoundSet() {
		// Sound and vibration both default to on.
		return mPreferences.getBoolean(KEY_SOUND, true);
	}

	public void setSoundSet(boolean sound) {
		mPreferences.edit().putBoolean(KEY_SOUND, sound).apply();
	}

	public boolean getVibrateSet() {
		return mPreferences.getBoolean(KEY_VIBRATE, true);
	}

	public void setVibrateSet(boolean vibrate) {
		mPreferences.edit().putBoolean(KEY_VIBRATE, vibrate).apply();
	}
}
