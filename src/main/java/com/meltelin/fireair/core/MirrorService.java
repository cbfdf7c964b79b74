/*
 * Started service that owns one mirror-send session through FireairManager. onCreate notifies the
 * MirrorStateUpdater and then registers with MirrorSender, which calls startMirrorSend. That
 * method sends to the current mirror sink, or reports a missing sink and stops the service. The
 * session ends on stopMirrorSend, on a state-8 event from the sink, or when no sink exists.
 * onDestroy stops sending, drops the device listener and clears MirrorSender's reference.
 */
package com.meltelin.fireair.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.softwinner.fireair.FireairDevice;
import android.softwinner.fireair.FireairManager;
import android.softwinner.fireair.OnDeviceStateListener;

import java.util.ArrayList;

public class MirrorService extends Service implements OnDeviceStateListener {
	private static final String TAG = "MirrorService";
	private MirrorSender mMirrorSender;
	private FireairManager mFireairManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; callers reach the service only through startService, stopService and
		// MirrorSender's direct reference.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mMirrorSender = MirrorSender.getInstance(this);
		MirrorStateUpdater updater = mMirrorSender.getMirrorStateUpdater();
		if (updater != null)
			updater.onMirrorStart(this);
		// Must follow onMirrorStart, because setMirrorService starts sending immediately.
		mMirrorSender.setMirrorService(this);
	}

	@Override
	public void onDestroy() {
		// The manager stays null if sending never started because no sink was found, so there is
		// nothing to stop or unregister.
		if (mFireairManager != null) {
			mFireairManager.stopMirrorSend();
			mFireairManager.unregisterDeviceStateListener(this);
			mFireairManager = null;
		}
		mMirrorSender.setMirrorService(null);
		MirrorStateUpdater updater = mMirrorSender.getMirrorStateUpdater();
		if (updater != null){
			updater.onMirrorStop();
			// The sending listener is told false only when an updater is set.
			if (mMirrorSender.getOnSendingMirrorListener() != null)
				mMirrorSender.getOnSendingMirrorListener().onSendingMirror(false);
		}
		mMirrorSender = null;
		super.onDestroy();
	}

	private FireairManager getFireairManager() {
		if (mFireairManager == null) {
			// The state listener is registered only once, together with the manager, and onDestroy
			// undoes both.
			mFireairManager = FireairManager.getInstance(this);
			mFireairManager.registerDeviceStateListener(this);
		}
		return mFireairManager;
	}

	void startMirrorSend() {
		FireairDevice target = mMirrorSender.getMirrorSink();
		if (target == null) {

			MirrorStateUpdater updater = mMirrorSender.getMirrorStateUpdater();
			if (updater != null)
				updater.onMirrorSinkUnavailable();
			// stopSelf leads to onDestroy, so the updater also receives onMirrorStop after
			// onMirrorSinkUnavailable.
			stopSelf();
		} else {

			ArrayList<FireairDevice> list = new ArrayList<FireairDevice>();
			list.add(target);
			getFireairManager().setSendMirrorDevices(list);
			// Safe to use the field directly because getFireairManager on the previous line
			// assigned it.
			mFireairManager.startMirrorSend();
		}
	}

	public void stopMirrorSend() {
		if (mFireairManager != null) {
			mFireairManager.stopMirrorSend();
		}
		stopSelf();
	}

	@Override
	public void OnDeviceStateChanged(FireairDevice device, int state) {
		// A null device is handled the same as the mirror sink.
		if (device == null || device.equals(mMirrorSender.getMirrorSink())) {
			// state 8 on the mirror sink ends the mirror session
			if (state == 8) {
				stopSelf();
			}
		}
	}
}
