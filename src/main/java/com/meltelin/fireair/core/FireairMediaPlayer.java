/*
 * Process-wide holder for media playback to the selected target device: it keeps the media
 * provider, the player controller and a reference to the running DlnaPlayerService. enterPlay
 * first checks for a provider and for a renderer component on DeviceManager's current target. It
 * then either starts DlnaPlayerService or, once a service has been handed in through
 * setPlayerService, calls that service's enterPlay directly. exitPlay follows the same split.
 * Listener registration and lookup share one lock.
 */
package com.meltelin.fireair.core;

import android.content.Context;
import android.content.Intent;
import android.softwinner.fireair.FireairDevice;
import android.util.Log;

import java.util.ArrayList;

public class FireairMediaPlayer {
	private static final String TAG = "FireairMediaPlayer";
	private final Context mContext;
	private DlnaMediaProvider mMediaProvider;
	private DlnaPlayerController mPlayerController;
	private DlnaPlayerService mPlayerService;
	private final ArrayList<MediaChangedListener> mMediaChangedListeners = new ArrayList<MediaChangedListener>();
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static FireairMediaPlayer mInstance;

	private FireairMediaPlayer(Context context) {
		// Keeps the application context so the singleton does not hold on to whatever Activity or
		// Service called getInstance.
		mContext = context.getApplicationContext();
	}

	/**
	 * Only the first caller's context is used; contexts passed on later calls are ignored.
	 */
	public static FireairMediaPlayer getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new FireairMediaPlayer(context);
		}
		return mInstance;
	}

	public void setMediaProvider(DlnaMediaProvider provider) {
		mMediaProvider = provider;
	}

	public DlnaMediaProvider getMediaProvider() {
		return mMediaProvider;
	}

	public FireairDevice getMediaRenderer() {
		PhysicalDevice target = DeviceManager.getInstance(mContext)
				.getTargetIntelligent();
		// component type 8 is the media renderer
		return target == null ? null : target.getComponent(String
				.valueOf(8));
	}

	public boolean enterPlay() {

		if (mMediaProvider == null || getMediaRenderer() == null) {
			Log.e("info", "Mediaprovider is null");
			return false;
		}
		PhysicalDevice t = DeviceManager.getInstance(
				mContext.getApplicationContext()).getTargetIntelligent();
		Log.e("info", "Target is null " + (t == null));
		if (t == null
				|| t.getComponent(String.valueOf(8)).getDeviceState() == 2) {
			return false;
		}
		// With no service registered, this only asks the system to start one. Playback begins when
		// a service is passed to setPlayerService, which calls its enterPlay, so true means the
		// request was issued.
		if (mPlayerService == null) {
			Log.i("info", "Start Service ");
			mContext.startService(new Intent(mContext, DlnaPlayerService.class));
		} else {
			mPlayerService.enterPlay();
		}
		return true;
	}

	public void exitPlay() {

		// Without a registered service, stopService is the only way to reach a running instance;
		// otherwise the service's own exitPlay handles teardown.
		if (mPlayerService == null) {
			mContext.stopService(new Intent(mContext, DlnaPlayerService.class));
		} else {
			mPlayerService.exitPlay();
		}
	}

	public void setPlayerController(DlnaPlayerController controller) {
		mPlayerController = controller;
	}

	DlnaPlayerController getPlayerController() {
		return mPlayerController;
	}

	void setPlayerService(DlnaPlayerService service) {
		mPlayerService = service;
		// Passing null clears the reference, so the next enterPlay starts the service again
		// instead of calling it.
		if (mPlayerService != null)
			mPlayerService.enterPlay();
	}

	public DlnaPlayerService getPlayerService() {
		return mPlayerService;
	}

	public synchronized void registerMediaChangedListener(
			MediaChangedListener listener) {
		// Null and duplicate listeners are dropped, so each listener is held once.
		if (listener != null && !mMediaChangedListeners.contains(listener)) {
			mMediaChangedListeners.add(listener);
		}
	}

	public synchronized void deregisterMediaChangedListener(
			MediaChangedListener listener) {
		// Removing a listener that is not present leaves the list unchanged.
		mMediaChangedListeners.remove(listener);
	}

	synchronized ArrayList<MediaChangedListener> getMediaChangedListeners() {
		// Returns the live list, not a copy, so later register and deregister calls change what
		// the caller holds.
		return mMediaChangedListeners;
	}

	public interface MediaChangedListener {
		void updateMediaSelected(int type, int index, boolean selected);
	}
}
