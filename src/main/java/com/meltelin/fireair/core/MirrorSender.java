/*
 * Process-wide switch for sending the screen mirror to the selected target's mirror sink.
 * startSendMirror reports a missing sink through MirrorStateUpdater and returns false. Otherwise
 * it tells FireairMirrorServer's sending listener and either starts MirrorService or calls
 * startMirrorSend on the already registered instance. MirrorService registers itself through
 * setMirrorService in onCreate, which starts sending at once, and clears the reference in
 * onDestroy.
 */
package com.meltelin.fireair.core;

import android.content.Context;
import android.content.Intent;
import android.softwinner.fireair.FireairDevice;

import com.meltelin.fireair.mirror.FireairMirrorServer;

public class MirrorSender {
	private final Context mContext;
	private static MirrorSender mInstance;
	private MirrorStateUpdater mStateUpdater;
	private MirrorService mMirrorService;
	
	public static MirrorSender getInstance(Context context){
		if(mInstance == null){
			mInstance = new MirrorSender(context);
		}
		return mInstance;
	}
	
	private MirrorSender(Context context){
		mContext = context.getApplicationContext();
	}
	
	public FireairDevice getMirrorSink() {
		PhysicalDevice target = DeviceManager.getInstance(mContext).getTargetIntelligent();
		// component type 256 is the mirror sink
		return target == null ? null : target.getComponent(String.valueOf(256));
	}
	
	public boolean isSendingMirror(){
		// True from the service's onCreate until its onDestroy, whether or not frames are actually
		// flowing.
		return mMirrorService != null;
	}

	public boolean startSendMirror(){
		boolean success = true;
		if (getMirrorSink() == null) {
			if (mStateUpdater != null)
				mStateUpdater.onMirrorSinkUnavailable();
			success = false;
		} else {
			FireairMirrorServer.OnSendingMirrorListener listener = 
					FireairMirrorServer.getInstance(mContext).getOnSendingMirrorListener();
			// The listener hears true before the service has tried to send; if the sink is gone by
			// then, MirrorService reports onMirrorSinkUnavailable and stops itself.
			if(listener != null)
				listener.onSendingMirror(true);
			if(mMirrorService == null){
				mContext.startService(new Intent(mContext, MirrorService.class));
			} else {
				mMirrorService.startMirrorSend();
			}
		}
		return success;
	}
	
	public FireairMirrorServer.OnSendingMirrorListener getOnSendingMirrorListener(){
		return FireairMirrorServer.getInstance(mContext).getOnSendingMirrorListener();
	}
	
	public void stopSendMirror(){
		// The listener below is told false on both paths, even if no service was running.
		if(mMirrorService == null) {
			mContext.stopService(new Intent(mContext, MirrorService.class));
		} else {
			mMirrorService.stopMirrorSend();
		}
		FireairMirrorServer.OnSendingMirrorListener listener = 
				FireairMirrorServer.getInstance(mContext).getOnSendingMirrorListener();
		if(listener != null)
			listener.onSendingMirror(false);
	}
	
	public void setMirrorStateUpdater(MirrorStateUpdater updater){
		mStateUpdater = updater;
	}
	
	MirrorStateUpdater getMirrorStateUpdater(){
		return mStateUpdater;
	}
	
	void setMirrorService(MirrorService service){
		mMirrorService = service;
		// A null service only clears the reference, so the next startSendMirror starts the service
		// again.
		if(mMirrorService != null)
			mMirrorService.startMirrorSend();
	}
	
	public MirrorService getMirrorService(){
		return mMirrorService;
	}
}
