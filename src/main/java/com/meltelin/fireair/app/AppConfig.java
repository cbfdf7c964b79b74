/*
 * Stores and reads the app's int, string and boolean settings in one private preferences file,
 * through a single instance made on first use. Every setter writes with apply(), so the getters
 * see a new value at once while the disk write finishes in the background.
 */
package com.meltelin.fireair.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences. A process-wide singleton on the application
 * context: once it exists, getInstance(null) returns it.
 */
public class AppConfig {
	private static AppConfig mInstance;
	private final SharedPreferences mPrefs;

	/**
	 * Synchronized so two first callers can't make two instances; the context is read only on the
	 * first call, so later calls may pass null.
	 */
	public static synchronized AppConfig getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AppConfig(context.getApplicationContext());
		}
		return mInstance;
	}

	private AppConfig(Context context) {
		mPrefs = context.getSharedPreferences("fireair_config", Context.MODE_PRIVATE);
	}

	public int getInt(String key, int defValue) {
		return mPrefs.getInt(key, defValue);
	}

	public void setInt(String key, int value) {
		mPrefs.edit().putInt(key, value).apply();
	}

	public String getString(String key, String defValue) {
		return mPrefs.getString(key, defValue);
	}

	public void setString(String key, String value) {
		mPrefs.edit().putString(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).apply();
	}
}
