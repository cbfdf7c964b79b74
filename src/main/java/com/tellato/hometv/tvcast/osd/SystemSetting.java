/*
 * Wraps the Android audio and system-settings calls for media volume, screen brightness,
 * brightness mode and auto rotation. Volume goes through AudioManager on the music stream.
 * Brightness is read from the global Settings.System value but setBrightness writes only the given
 * activity's window, while saveBrightness writes the global value and notifies its observers. The
 * Settings.System writes need the app to hold write-settings permission.
 */
package com.tellato.hometv.tvcast.osd;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.tellato.util.LogUtil;

public class SystemSetting {

	private static final String TAG = "Settings";
	private AudioManager mAudioManager;

	public SystemSetting(Context context) {
		mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Writes ACCELEROMETER_ROTATION directly, where 1 turns auto rotation on and 0 turns it off.
	 */
	public void setScreenOritation(Context context, int screenStatus) {
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, screenStatus);
	}

	/**
	 * Sets the stream index with flags 0, so no volume UI or sound is shown; the value counts in
	 * steps from 0 to getStreamMaxVolume, not percent.
	 */
	public void setVolum(int volum) {
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volum, 0);

	}

	/**
	 * Returns the raw index; the maximum is read only for the log line.
	 */
	public int getVolum() {
		int maxVolum = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolum = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		LogUtil.setTAG("OSD");
		LogUtil.d("OSD", "max Volum " + maxVolum + " Current " + currentVolum);
		return currentVolum;
	}

	/**
	 * Gives false when the mode setting cannot be found.
	 */
	public boolean isAutoBrightness(ContentResolver aContentResolver) {
		boolean automicBrightness = false;
		try {
			automicBrightness = Settings.System.getInt(aContentResolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return automicBrightness;
	}

	/**
	 * Gives 0 when the lookup fails; the system value normally runs from 0 to 255.
	 */
	public int getScreenBrightness(Activity activity) {
		int nowBrightnessValue = 0;
		ContentResolver resolver = activity.getContentResolver();
		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(
					resolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Screen Brightness "+ nowBrightnessValue);
		return nowBrightnessValue;
	}

	public void setBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// 0.003921569 is 1/255, mapping 0..255 onto 0.0..1.0; for example 128 becomes about 0.502.
		lp.screenBrightness = Float.valueOf(brightness) * 0.003921569F;
		activity.getWindow().setAttributes(lp);
	}

	public void stopAutoBrightness(Activity activity) {
		Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	public void startAutoBrightness(Activity activity) {
		Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	public void saveBrightness(ContentResolver resolver, int brightness) {
		Uri uri = Settings.System
				.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS,
				brightness);
		// Notifies the brightness URI so content observers see the new value.
		resolver.notifyChange(uri, null);
	}
}
